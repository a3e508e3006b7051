package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.Arrays;

/**
 * Movimento de manada: cada corpo é um {@link #membro(int) membro} guiado por forças
 * (separação/alinhamento/coesão, vaga do filhote junto à mãe, vaga da formação, alvo,
 * fuga, faixa, remada) e desviado com antecipação. Todos os membros andam num único
 * {@code passo(ctx)} da manada.
 */
public final class Manada implements Movimento.Grupo {

    public static final byte LIDER = 0, ADULTO = 1, FILHOTE = 2;

    /** Estados do membro. */
    public static final byte LIVRE = 0, TRAVADO = 1, FORA = 2;

    /** Fonte das vagas: (número do membro na formação, contexto do passo, saída x,y,z). */
    @FunctionalInterface
    public interface Vagas {
        boolean vaga(int numero, Contexto ctx, double[] saida);
    }

    private ParamManada p;
    private final long semente;

    // === membros (SoA, crescem) ===
    private Corpo[] corpos = new Corpo[0];
    private Membro[] membros = new Membro[0];
    private byte[] papel = new byte[0];
    private byte[] modo = new byte[0];
    private int[] mae = new int[0];
    private int[] numero = new int[0];
    private double[] fase = new double[0];
    // === trava pendente por membro ===
    private double[] tx = new double[0], ty = new double[0], tz = new double[0];
    private double[] tfx = new double[0], tfy = new double[0], tfz = new double[0];
    private boolean[] temTrava = new boolean[0];
    private int n;
    private int lider = -1;
    private int adultos;
    private GradeEspacial grade;
    private double[] sx = new double[0], sy = new double[0], sz = new double[0];
    private double[] sfx = new double[0], sfy = new double[0], sfz = new double[0];
    private double[] sv = new double[0];
    // === intenção resolvida por membro ===
    private double[] ddx = new double[0], ddy = new double[0], ddz = new double[0];
    private double[] ddv = new double[0];

    // === alvo e ameaças (ameaças limpas a cada passo) ===
    private boolean temAlvo;
    private double ax, ay, az, aVel;
    private double[] ameX = new double[4], ameY = new double[4], ameZ = new double[4], ameR = new double[4];
    private int nAme;
    /**
     * These scratch buffers are shared by every desejo call. The result is copied into ddx and its
     * siblings before the next member overwrites them.
     */
    private final int[] viz = new int[64];
    private final double[] des = new double[3];
    private final double[] aux = new double[3];
    private final double[] tmp = new double[3];

    private Vagas vagas;
    private Movimento.Grupo dono = this;

    public Manada(ParamManada p, long semente) {
        this.p = p;
        this.semente = semente;
        this.grade = new GradeEspacial(Math.max(1.0, p.raioVizinho), 16);
    }

    public void parametros(ParamManada novo) {
        // The grid is rebuilt only when the neighbour radius changes.
        if (novo.raioVizinho != p.raioVizinho)
            this.grade = new GradeEspacial(Math.max(1.0, novo.raioVizinho), Math.max(16, n));
        this.p = novo;
    }

    public ParamManada parametros() { return p; }

    private void crescer() {
        // Capacity doubles from a minimum of 8. Every per-member array must be copied here, or
        // indexing past the old length fails.
        int c = Math.max(8, corpos.length * 2);
        corpos = Arrays.copyOf(corpos, c);
        membros = Arrays.copyOf(membros, c);
        papel = Arrays.copyOf(papel, c);
        modo = Arrays.copyOf(modo, c);
        mae = Arrays.copyOf(mae, c);
        numero = Arrays.copyOf(numero, c);
        fase = Arrays.copyOf(fase, c);
        tx = Arrays.copyOf(tx, c); ty = Arrays.copyOf(ty, c); tz = Arrays.copyOf(tz, c);
        tfx = Arrays.copyOf(tfx, c); tfy = Arrays.copyOf(tfy, c); tfz = Arrays.copyOf(tfz, c);
        temTrava = Arrays.copyOf(temTrava, c);
        sx = Arrays.copyOf(sx, c); sy = Arrays.copyOf(sy, c); sz = Arrays.copyOf(sz, c);
        sfx = Arrays.copyOf(sfx, c); sfy = Arrays.copyOf(sfy, c); sfz = Arrays.copyOf(sfz, c);
        sv = Arrays.copyOf(sv, c);
        ddx = Arrays.copyOf(ddx, c); ddy = Arrays.copyOf(ddy, c); ddz = Arrays.copyOf(ddz, c);
        ddv = Arrays.copyOf(ddv, c);
    }

    /**
     * Adiciona membro; devolve o índice. Um líder adicionado com outro líder ainda vivo
     * entra como adulto.
     */
    public int adicionar(byte papelMembro, int maeIndice, double x, double y, double z, double fx, double fy, double fz) {
        if (n == corpos.length) crescer();
        int i = n++;
        Corpo c = new Corpo(x, y, z).colocar(x, y, z, fx, fy, fz, 0.0);
        c.raio = papelMembro == FILHOTE ? p.raioFilhote : p.raioAdulto;
        corpos[i] = c;
        membros[i] = new Membro(i);
        byte pp = papelMembro;
        // The demotion only happens while the current leader is alive. Otherwise the new member
        // takes over the leader index.
        if (pp == LIDER && lider >= 0 && modo[lider] != FORA) pp = ADULTO; // um líder só
        papel[i] = pp;
        modo[i] = LIVRE;
        mae[i] = pp == FILHOTE ? maeIndice : -1;
        // Adult numbers only ever increase and are never reused, so removals leave gaps in the
        // formation slots. The first leader keeps number 0.
        numero[i] = pp == ADULTO ? ++adultos : 0;
        // The phase is deterministic for a given seed and index.
        fase[i] = fracao(semente * 31L + (long) i * 0x9E3779B97F4A7C15L); // phi·2^64
        if (pp == LIDER) lider = i;
        return i;
    }

    private static double fracao(long h) {
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Retira o membro. Se era o líder, escolhe o adulto de menor número (entre os ainda
     * no grupo) — único caminho de sucessão.
     */
    public void remover(int i) {
        // Indices are never reused and n never shrinks, so removal only marks the slot. A second
        // call does nothing.
        if (i < 0 || i >= n || modo[i] == FORA) return;
        modo[i] = FORA;
        temTrava[i] = false;
        if (i == lider) {
            lider = -1;
            int melhor = -1;
            // Only adults can succeed. Calves never do, and with no adult left the flock runs
            // leaderless with lider = -1.
            for (int j = 0; j < n; j++)
                if (modo[j] != FORA && papel[j] == ADULTO
                    && (melhor < 0 || numero[j] < numero[melhor])) melhor = j;
            if (melhor >= 0) { papel[melhor] = LIDER; lider = melhor; }
        }
    }

    public int tamanho() { return n; }

    public int vivos() {
        int v = 0;
        for (int i = 0; i < n; i++) if (modo[i] != FORA) v++;
        return v;
    }

    public Movimento membro(int i) { return membros[i]; }

    /** Muda o modo do membro; {@code FORA} só por {@link #remover(int)}. */
    public void modo(int i, byte novo) {
        // A member set to TRAVADO here without travar simply stops moving, with no pose applied.
        if (i < 0 || i >= n || modo[i] == FORA || novo == FORA) return;
        modo[i] = novo;
    }

    /** Trava o membro na pose dada; a trava é aplicada no próximo passo. */
    public void travar(int i, double x, double y, double z, double fx, double fy, double fz) {
        if (i < 0 || i >= n || modo[i] == FORA) return;
        modo[i] = TRAVADO; // aplicada no próximo passo; até lá, não anda
        tx[i] = x; ty[i] = y; tz[i] = z;
        tfx[i] = fx; tfy[i] = fy; tfz[i] = fz;
        temTrava[i] = true;
    }

    // ===== comportamento da manada =====

    /** Leva o líder (ou os membros sem líder) até o ponto; velocidade <= 0 usa o cruzeiro. */
    public void alvo(double x, double y, double z, double velocidade) {
        temAlvo = true; ax = x; ay = y; az = z; aVel = velocidade;
    }

    public void semAlvo() { temAlvo = false; }

    /** Ameaça válida só no próximo passo: membros dentro do raio fogem dela e aceleram. */
    public void ameaca(double x, double y, double z, double raio) {
        // Storage doubles from 4, so nAme*2 is never zero. Threats are cleared at the end of
        // passo, so one registered between steps acts only on the next step.
        if (nAme == ameX.length) {
            ameX = Arrays.copyOf(ameX, nAme * 2); ameY = Arrays.copyOf(ameY, nAme * 2);
            ameZ = Arrays.copyOf(ameZ, nAme * 2); ameR = Arrays.copyOf(ameR, nAme * 2);
        }
        ameX[nAme] = x; ameY[nAme] = y; ameZ[nAme] = z; ameR[nAme] = raio;
        nAme++;
    }

    /** Fonte externa das vagas da formação; sem ela, usa {@link FormacaoManada}. */
    public void vagas(Vagas v) { this.vagas = v; }

    /**
     * The radius follows the current role. Calves never change role, and leader and adult share
     * raioAdulto, so this matches corpos[i].raio.
     */
    private double raio(int i) {
        return papel[i] == FILHOTE ? p.raioFilhote : p.raioAdulto;
    }

    private Limites limites(int i) {
        // Limits follow the current role, so a promoted adult switches to p.lider.
        return papel[i] == LIDER ? p.lider : papel[i] == FILHOTE ? p.filhote : p.adulto;
    }

    @Override
    public void passo(Contexto ctx) {
        // 1. aplica as travas pendentes
        for (int i = 0; i < n; i++)
            if (modo[i] == TRAVADO && temTrava[i]) {
                // The lock is applied before the snapshot, so neighbours see the locked pose this
                // same step. Locked members stay TRAVADO and do not fly.
                corpos[i].travar(tx[i], ty[i], tz[i], tfx[i], tfy[i], tfz[i], ctx);
                temTrava[i] = false;
            }
        // 2. instantâneo do estado (todos leem os vizinhos do mesmo passo anterior)
        grade.limpar(n);
        for (int i = 0; i < n; i++) {
            if (modo[i] == FORA) continue;
            Corpo c = corpos[i];
            sx[i] = c.x; sy[i] = c.y; sz[i] = c.z;
            sfx[i] = c.fx; sfy[i] = c.fy; sfz[i] = c.fz; sv[i] = c.v;
            grade.inserir(i, c.x, c.y, c.z);
        }
        // 3. primeiro a intenção de todos, depois o voo de todos
        for (int i = 0; i < n; i++) if (modo[i] == LIVRE) desejo(i, ctx);
        for (int i = 0; i < n; i++) if (modo[i] == LIVRE)
            corpos[i].voar(ddx[i], ddy[i], ddz[i], ddv[i], limites(i), ctx);
        nAme = 0;
    }

    /** Calcula a intenção (direção + velocidade desejada) do membro a partir do instantâneo. */
    private void desejo(int i, Contexto ctx) {
        Corpo c = corpos[i];
        Limites lim = limites(i);
        double px = sx[i], py = sy[i], pz = sz[i];
        double ri = raio(i);
        double dx = 0, dy = 0, dz = 0;
        double vDes = lim.cruzeiro;
        // flocking sobre o instantâneo
        int q = grade.vizinhos(px, py, pz, p.raioVizinho, sx, sy, sz, i, viz);
        double sepX = 0, sepY = 0, sepZ = 0;
        double aliX = 0, aliY = 0, aliZ = 0;
        double coeX = 0, coeY = 0, coeZ = 0;
        int nv = 0;
        for (int k = 0; k < q; k++) {
            int j = viz[k];
            double ex = px - sx[j], ey = py - sy[j], ez = pz - sz[j];
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // A mother and her calf use a 0.9 spacing factor so the calf can sit closer than
            // folgaSeparacao allows.
            boolean par = (papel[i] == FILHOTE && mae[i] == j) || (papel[j] == FILHOTE && mae[j] == i);
            double rs = (ri + raio(j)) * (par ? 0.9 : p.folgaSeparacao);
            if (d < rs) {
                // The weight is 1 at full overlap and falls to 0 at distance rs. For example, rs=2
                // and d=1 give 0.5.
                double w = (rs - d) / rs;
                if (d > 1.0e-6) {
                    sepX += ex / d * w; sepY += ey / d * w; sepZ += ez / d * w;
                } else { // empilhados: espalha pelo ângulo áureo, estável pelo índice
                    double a = (i - j) * 2.399963229728653;
                    sepX += Math.cos(a) * w; sepZ += Math.sin(a) * w;
                }
            }
            aliX += sfx[j]; aliY += sfy[j]; aliZ += sfz[j];
            coeX += sx[j]; coeY += sy[j]; coeZ += sz[j];
            nv++;
        }
        dx += sepX * p.pesoSeparacao; dy += sepY * p.pesoSeparacao; dz += sepZ * p.pesoSeparacao;
        if (nv > 0) {
            double al = Math.sqrt(aliX * aliX + aliY * aliY + aliZ * aliZ);
            if (al > 1.0e-9) {
                dx += aliX / al * p.pesoAlinhamento;
                dy += aliY / al * p.pesoAlinhamento;
                dz += aliZ / al * p.pesoAlinhamento;
            }
            double cx = coeX / nv - px, cy = coeY / nv - py, cz = coeZ / nv - pz;
            // Cohesion grows with the offset and is scaled by the radius. For example,
            // pesoCoesao=1, raioVizinho=10 and a centre 5 blocks away give 0.5.
            double esc = p.pesoCoesao / Math.max(1.0, p.raioVizinho);
            dx += cx * esc; dy += cy * esc; dz += cz * esc;
        }

        // vaga do membro
        int m = mae[i];
        // The mother index is only checked here, not when the member is added. A missing or
        // removed mother drops the calf into the other branches.
        boolean temMae = papel[i] == FILHOTE && m >= 0 && m < n && modo[m] != FORA;
        if (temMae) {
            double lado = (i & 1) == 0 ? p.filhoteLado : -p.filhoteLado;
            FormacaoManada.filhote(sx[m], sy[m], sz[m], sfx[m], sfy[m], sfz[m],
                raio(m), lado, p.filhoteCima, p.filhoteTras, aux);
            double tox = aux[0] - px, toy = aux[1] - py, toz = aux[2] - pz;
            double d = Math.sqrt(tox * tox + toy * toy + toz * toz);
            if (d > 1.0e-6) { // puxa para a vaga junto à mãe
                // The pull ramps linearly until the slot is ri (at least 0.5) away, then stays at
                // 1.5·pesoVaga.
                double w = p.pesoVaga * 1.5 * Math.min(1.0, d / Math.max(0.5, ri));
                dx += tox / d * w; dy += toy / d * w; dz += toz / d * w;
            }
            // vaga à frente da mãe acelera, atrás freia
            double frente = tox * sfx[m] + toy * sfy[m] + toz * sfz[m];
            // frente is the slot offset projected on the mother's heading, so it is positive when
            // the slot is ahead.
            vDes = sv[m] + p.ganhoVaga * 2.0 * frente;
            // When the slot is more than three mother radii away, the calf runs at maximum speed.
            if (d > 3 * raio(m)) vDes = lim.velocidadeMax; // longe da mãe: corre para alcançar
        } else if (i != lider && lider >= 0 && modo[lider] != FORA && p.espaco > 0 && papel[i] != FILHOTE
            && vaga(i, ctx)) { // adulto: vaga da formação
            double tox = aux[0] - px, toy = aux[1] - py, toz = aux[2] - pz;
            double d = Math.sqrt(tox * tox + toy * toy + toz * toz);
            if (d > 1.0e-6) {
                double w = p.pesoVaga * Math.min(1.0, d / Math.max(1.0, 0.5 * p.espaco));
                dx += tox / d * w; dy += toy / d * w; dz += toz / d * w;
            }
            double frente = tox * sfx[lider] + toy * sfy[lider] + toz * sfz[lider];
            vDes = sv[lider] + p.ganhoVaga * frente;
            if (d > 2 * p.espaco) vDes = lim.velocidadeMax;
        } else if (i == lider || lider < 0 || modo[lider] == FORA) { // líder (ou sem líder): alvo ou passeio
            if (temAlvo) {
                double tox = ax - px, toy = ay - py, toz = az - pz;
                double d = Math.sqrt(tox * tox + toy * toy + toz * toz);
                if (d > 1.0e-6) {
                    double w = i == lider ? p.pesoVaga * 1.5 : p.pesoAlvo;
                    dx += tox / d * w; dy += toy / d * w; dz += toz / d * w;
                }
                double chegada = Math.max(4.0 * ri, 8.0); // desacelera ao chegar
                // Speed ramps down inside the arrival radius. For example, ri=1 gives chegada=8,
                // so at 4 blocks the member goes half speed.
                vDes = (aVel > 0 ? aVel : lim.cruzeiro) * Math.min(1.0, d / chegada);
            } else if (i == lider || lider < 0) { // sem alvo: segue em frente serpenteando de leve
                // The heading is bent sideways in xz, and the per-member phase keeps members from
                // weaving in step.
                double onda = Math.sin(ctx.passo * 0.013 + fase[i] * 6.283) * 0.35;
                dx += sfx[i] - sfz[i] * onda;
                dz += sfz[i] + sfx[i] * onda;
                dy += sfy[i] * 0.5;
            }
        }

        // fuga das ameaças do passo
        boolean fugindo = false;
        for (int k = 0; k < nAme; k++) {
            double ex = px - ameX[k], ey = py - ameY[k], ez = pz - ameZ[k];
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (d >= ameR[k]) continue;
            double w = (ameR[k] - d) / ameR[k];
            // The weight is quadratic in depth. For example, r=10 and d=5 give 0.25·4·pesoFuga,
            // which equals pesoFuga.
            w = w * w * p.pesoFuga * 4.0;
            // At the threat's exact centre the member flees along its own heading.
            if (d < 1.0e-6) { ex = sfx[i]; ey = sfy[i]; ez = sfz[i]; d = 1; }
            dx += ex / d * w; dy += ey / d * w; dz += ez / d * w;
            fugindo = true;
        }
        if (fugindo) vDes = lim.velocidadeMax;

        // faixa e inércia
        double folgaFaixa = 2.0 * ri + 2.0;
        if (py < ctx.yMin + folgaFaixa) dy += p.pesoFaixa;
        else if (py > ctx.yMax - folgaFaixa) dy -= p.pesoFaixa;
        dx += sfx[i] * p.pesoInercia; dy += sfy[i] * p.pesoInercia; dz += sfz[i] * p.pesoInercia;

        // remada: pulsa sobre a velocidade desejada, não sobre a real
        if (p.remadaAmplitude > 0) {
            double per = papel[i] == FILHOTE ? p.remadaPeriodoFilhote : p.remadaPeriodo;
            if (per > 0) vDes *= 1.0 + p.remadaAmplitude * Math.sin(6.283185307179586 * (ctx.passo / per + fase[i]));
        }

        // desvio; à frente fora da área carregada, volta para o líder (ou dá meia-volta)
        des[0] = dx; des[1] = dy; des[2] = dz;
        Desvio.desviar(c, ctx, p.antecipacao, des, -1);
        // For example, with ri=1 and v=0.5 the probe reaches 7 blocks ahead.
        double sonda = p.sondaArea > 0 ? p.sondaArea : 2.0 * ri + c.v * 10.0;
        if (!ctx.area.carregada(px + sfx[i] * sonda, pz + sfz[i] * sonda)) {
            double cx, cz;
            if (lider >= 0 && lider != i && modo[lider] != FORA) { cx = sx[lider] - px; cz = sz[lider] - pz; }
            else { cx = -sfx[i]; cz = -sfz[i]; }
            // This replaces the avoidance result and zeroes the vertical component.
            des[0] = cx; des[1] = 0; des[2] = cz;
            vDes = Math.min(vDes, lim.cruzeiro * 0.5); // chão novo com calma
        }
        // intenção resolvida; o voo vem depois, para todos
        ddx[i] = des[0]; ddy[i] = des[1]; ddz[i] = des[2];
        // The final speed is always kept within [0, velocidadeMax].
        ddv[i] = Math.max(0, Math.min(lim.velocidadeMax, vDes));
    }

    private boolean vaga(int i, Contexto ctx) {
        if (vagas != null) return vagas.vaga(numero[i], ctx, aux);
        double[] v = tmp;
        // tmp holds the slot in the leader's frame, and paraMundo writes the world position into
        // aux.
        FormacaoManada.vaga(numero[i], p.espaco, v);
        FormacaoManada.paraMundo(sx[lider], sy[lider], sz[lider], sfx[lider], sfy[lider], sfz[lider],
            v[0], v[1], v[2], aux);
        return true;
    }

    public Corpo corpo(int i) { return corpos[i]; }

    public byte papel(int i) { return papel[i]; }

    public byte modo(int i) { return modo[i]; }

    public int mae(int i) { return mae[i]; }

    /** Número do membro na formação (0 se não entrou como adulto). */
    public int numero(int i) { return numero[i]; }

    /** Índice do líder, ou -1. */
    public int lider() { return lider; }

    /** Fase da remada do membro no passo dado, em [0,1); 0 se não há período. */
    public double faseRemada(int i, long passo) {
        double per = papel[i] == FILHOTE ? p.remadaPeriodoFilhote : p.remadaPeriodo;
        if (per <= 0) return 0;
        double f = passo / per + fase[i];
        return f - Math.floor(f);
    }

    /**
     * Centroide dos membros vivos.
     * @return true se há membro vivo (e preenche {@code out3}: cx,cy,cz)
     */
    public boolean centroide(double[] out3) {
        double x = 0, y = 0, z = 0;
        int q = 0;
        for (int i = 0; i < n; i++) {
            if (modo[i] == FORA) continue;
            x += corpos[i].x; y += corpos[i].y; z += corpos[i].z;
            q++;
        }
        if (q == 0) return false;
        out3[0] = x / q; out3[1] = y / q; out3[2] = z / q;
        return true;
    }
    // Membro: a vista por membro do laço único desta Manada (índice, não objeto).

    private final class Membro implements Movimento {
        private final int i;

        Membro(int i) { this.i = i; }

        /**
         * This is intentionally empty.
         */
        @Override
        public void passo(Contexto ctx) {
            // a manada inteira anda no passo da Manada; resolver aqui seria andar duas vezes
        }

        @Override
        public Corpo corpo() { return corpos[i]; }

        @Override
        public Grupo grupo() { return dono; }
    }

    /** Grupo devolvido pelos membros; {@code null} volta à própria manada. */
    public void dono(Movimento.Grupo grupo) { this.dono = grupo == null ? this : grupo; }
}
