package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Movimento de bicho de bola. Ele rola sobre a superfície da pedra em que está
 * (medida pela {@link Superficie} de cada pedra) e, de uma pedra pra outra,
 * salta pelo ar.
 *
 * <p>Estados:
 * <ul>
 *   <li>{@code ROLAR} / {@code REPOUSO}: na pedra. Anda pela superfície em
 *       rota ortodrômica até o alvo, acelerando e freando perto do fim. Se não
 *       tem um alvo definido, perde velocidade e para.</li>
 *   <li>{@code SALTO}: segue uma curva de Bézier quadrática até outra pedra ou
 *       até um ponto livre. A duração é escolhida pra que o deslocamento por
 *       passo não passe de {@link Param#velSaltoMax}. Se bater em algo no
 *       caminho, desiste e fica solto.</li>
 *   <li>{@code SOLTO}: no ar sem pedra. Se há uma pedra ao alcance, salta pra
 *       ela; senão cai.</li>
 * </ul>
 */
public final class JeitoMo implements Movimento {

    public enum Modo {SOLTO, REPOUSO, ROLAR, SALTO}

    /** Tudo que modula o salto e a rolagem, mais o tamanho do bicho. */
    public static final class Param {
        /** Raio do bicho, em blocos. */
        public double raio = 1.0;
        /** Velocidade-alvo rolando (blocos/tick). */
        public double velRolar = 0.25;
        /** Idem, mas durante a caça. */
        public double velCaca = 0.42;
        /** Aceleração tangencial (blocos/tick²): quão rápido ele sai/para. */
        public double aceleracao = 0.02;
        /** Duração mínima do salto, em passos. */
        public int passosSalto = 30;
        /** Maior deslocamento por passo no ar. */
        public double velSaltoMax = 1.45;
        /** Altura do arco, como fração da distância do salto. */
        public double alturaSalto = 0.35;
        /** Distância máxima até uma pedra pra saltar quando solto. */
        public double alcanceSalto = 140.0;
        /** Alvo a esta distância de outra pedra: salta pra ela. */
        public double pertoDaPedra = 12.0;

        /**
         * Every field is copied by hand, so a new field must be added here too.
         */
        public Param copia() {
            Param c = new Param();
            c.raio = raio;
            c.velRolar = velRolar;
            c.velCaca = velCaca;
            c.aceleracao = aceleracao;
            c.passosSalto = passosSalto;
            c.velSaltoMax = velSaltoMax;
            c.alturaSalto = alturaSalto;
            c.alcanceSalto = alcanceSalto;
            c.pertoDaPedra = pertoDaPedra;
            return c;
        }
    }

    private static final Limites SOLTO_LIM = Limites.de(0.0, 1.5, 30.0, 20.0);

    private final Corpo c;
    private Param p;

    private Modo modo = Modo.SOLTO;

    // ---- onde ele está na pedra (válido em REPOUSO/ROLAR) ----
    private boolean naPedra;
    private double pcx, pcy, pcz;
    private double pr;
    private Superficie psup;
    private long pchave;
    private double nx = 0, ny = 1, nz = 0;

    // ---- objetivo + velocidade do rolar ----
    private boolean temAlvo;
    private boolean caca;
    private double awx, awy, awz; // ponto-alvo no mundo
    private double vRolo; // velocidade atual em rolagem (mag)

    // ---- parada da rolagem ----
    // Arco restante até o alvo abaixo do qual ele para.
    static final double PARAR_DE_UM_PEDACO = 0.05;

    // ---- salto atual: Bézier quadrática ----
    private double s0x, s0y, s0z, s1x, s1y, s1z, s2x, s2y, s2z;
    // normais de saída e de chegada
    private double n0x, n0y, n0z, n1x, n1y, n1z;
    private int saltoK, saltoN;
    private boolean saltoParaPedra;

    // destino (só se saltoParaPedra)
    private double dcx, dcy, dcz, dr;
    private Superficie dsup;
    private long dchave;

    // ---- giro da roda no ar ----
    private double giroNoAr;

    // passo a partir do qual pode tentar saltar de novo
    private long proximaTentativa = Long.MIN_VALUE;

    public JeitoMo(Corpo corpo, Param param) {
        this.c = corpo;
        this.p = param;
        c.raio = param.raio;
        c.roloMax = 0.0;
    }

    /**
     * The Param is held by reference, so later edits to it take effect on the next steps.
     */
    public void parametros(Param novo) {
        this.p = novo;
        c.raio = novo.raio;
    }

    // =======================================================================
    // Pousa numa pedra (ENTRA em REPOUSO). Não roda enquanto não mandarem.
    // =======================================================================

    public boolean pousar(Esferas e, int i, Contexto ctx) {
        if (i < 0 || i >= e.tamanho()) return false;
        pcx = e.x(i);
        pcy = e.y(i);
        pcz = e.z(i);
        pr = e.raio(i);
        psup = e.superficie(i);
        pchave = e.chave(i);
        double dx = c.x - pcx, dy = c.y - pcy, dz = c.z - pcz;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A body at the stone's centre gets world up as its normal.
        if (l < 1e-9) {
            nx = 0;
            ny = 1;
            nz = 0;
        } else {
            nx = dx / l;
            ny = dy / l;
            nz = dz / l;
        }
        naPedra = true;
        modo = Modo.REPOUSO;
        vRolo = 0.0;
        double[] t = tangente(c.fx, c.fy, c.fz);
        colocar(t[0], t[1], t[2], ctx);
        return true;
    }

    // =======================================================================
    // Mandados.
    // =======================================================================

    public void rolarAte(double x, double y, double z, boolean emCaca) {
        temAlvo = true;
        caca = emCaca;
        awx = x;
        awy = y;
        awz = z;
    }

    public void repousar() {
        temAlvo = false;
        caca = false;
    }

    /**
     * Despacha um salto pra um ponto livre (sem pedra no destino); ao chegar,
     * fica solto. Volta {@code false} se não houver arco livre até lá.
     */
    public boolean saltarParaPonto(double x, double y, double z, Contexto ctx) {
        double dx = c.x - x, dy = c.y - y, dz = c.z - z;
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Already at the point: no jump. The arrival normal points from the point back toward the
        // creature.
        if (l < 1e-6) return false;
        return planejar(x, y, z, dx / l, dy / l, dz / l, false, -1, ctx);
    }

    /**
     * Despacha um salto pra pedra {@code i}. Chega no lado da pedra voltado pro
     * bicho; com alvo, esse lado é puxado pro lado do alvo. Volta {@code false}
     * se não houver arco livre agora.
     */
    public boolean saltarPara(Esferas e, int i, Contexto ctx) {
        if (i < 0 || i >= e.tamanho()) return false;
        dcx = e.x(i);
        dcy = e.y(i);
        dcz = e.z(i);
        dr = e.raio(i);
        dsup = e.superficie(i);
        dchave = e.chave(i);
        double mx = c.x - dcx, my = c.y - dcy, mz = c.z - dcz;
        double ml = Math.sqrt(mx * mx + my * my + mz * mz);
        // A body at the stone's centre gives no direction to land on.
        if (ml < 1e-9) return false;
        mx /= ml;
        my /= ml;
        mz /= ml;
        // Ponto de chegada: sem alvo → lado do bicho; com alvo → soma do lado do bicho com o do alvo.
        double ux = mx, uy = my, uz = mz;
        // With a target, the landing direction is the normalized sum of the creature-side and
        // target-side unit vectors, i.e. their bisector. If the two cancel, the creature side is
        // kept.
        if (temAlvo) {
            double ox = awx - dcx, oy = awy - dcy, oz = awz - dcz;
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (ol > 1e-6) {
                ux = ox / ol + mx;
                uy = oy / ol + my;
                uz = oz / ol + mz;
                double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
                if (ul < 1e-6) {
                    ux = mx;
                    uy = my;
                    uz = mz;
                } else {
                    ux /= ul;
                    uy /= ul;
                    uz /= ul;
                }
            }
        }
        // The landing centre sits the surface radius plus the body radius out from the stone's
        // centre.
        double r1 = raioSup(dsup, dr, ux, uy, uz) + p.raio;
        return planejar(dcx + ux * r1, dcy + uy * r1, dcz + uz * r1, ux, uy, uz, true, i, ctx);
    }

    // =======================================================================
    // Passo de movimento.
    // =======================================================================

    @Override
    public void passo(Contexto ctx) {
        switch (modo) {
            case SALTO -> passoSalto(ctx);
            case ROLAR, REPOUSO -> passoPedra(ctx);
            case SOLTO -> passoSolto(ctx);
        }
    }

    /**
     * Stone data is no longer valid, so it behaves as loose this tick.
     */
    private void passoPedra(Contexto ctx) {
        if (!naPedra) {
            modo = Modo.SOLTO;
            passoSolto(ctx);
            return;
        }

        if (!temAlvo) {
            // Sem rumo: devagar e para (descansar).
            vRolo = Math.max(0.0, vRolo - 2.0 * p.aceleracao);
            if (vRolo <= 0.0) {
                modo = Modo.REPOUSO;
                c.giroRoda(0.0);
                manter(ctx);
                return;
            }
            // Continua rolando devagar, reto no plano tangente (usa a normal atual).
            double[] t = tangente(c.fx, c.fy, c.fz);
            // An infinite angle means the step is never capped by a target.
            rolarNucleo(t[0], t[1], t[2], Double.POSITIVE_INFINITY, vRolo, raioCentro(nx, ny, nz), ctx);
            return;
        }

        // Alvo perto de outra pedra: salta pra ela.
        int alvoPedra = pedraDoAlvo(ctx);
        // This skips the stone it is already on and respects the retry wait. saltarPara both plans
        // the arc and can refuse it, and the first air step runs in this same tick.
        if (alvoPedra >= 0 && ctx.esferas.chave(alvoPedra) != pchave && ctx.passo >= proximaTentativa
                && saltarPara(ctx.esferas, alvoPedra, ctx)) {
            passoSalto(ctx);
            return;
        }

        // Rota ortodrômica: direção do centro da pedra até o ponto-alvo.
        double tx = awx - pcx, ty = awy - pcy, tz = awz - pcz;
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (tl < 1e-9) {
            manter(ctx);
            return;
        }
        tx /= tl;
        ty /= tl;
        tz /= tl;
        // Rounding can push the dot product just past ±1, and acos would then return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, nx * tx + ny * ty + nz * tz));
        double ang = Math.acos(dot);
        double rc = raioCentro(nx, ny, nz);
        double arco = ang * rc;

        if (arco < PARAR_DE_UM_PEDACO) {
            vRolo = 0.0;
            modo = Modo.REPOUSO;
            c.giroRoda(0.0);
            manter(ctx);
            return;
        }

        double vAlvo = caca ? p.velCaca : p.velRolar;
        // Braking cap: at p.aceleracao per tick, a speed of sqrt(2·a·arc) slows to zero right at
        // the target. With a = 0.02 and 1.0 block of arc left, the cap is 0.2, below velRolar
        // 0.25, so braking starts there. The last term limits the speed-up to one aceleracao per
        // tick.
        double vChegada = Math.sqrt(2.0 * p.aceleracao * arco);
        vRolo = Math.min(Math.min(vAlvo, vChegada), vRolo + p.aceleracao);
        modo = Modo.ROLAR;

        // Tangente ortodrômica até o alvo (perpendicular à normal).
        double px = tx - dot * nx, py = ty - dot * ny, pz = tz - dot * nz;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        // The tangent vanishes when the target is straight through the stone (angle near pi). Any
        // great circle works then, so the current forward is projected instead.
        if (pl < 1e-6) {
            double[] t = tangente(c.fx, c.fy, c.fz);
            px = t[0];
            py = t[1];
            pz = t[2];
        } else {
            px /= pl;
            py /= pl;
            pz /= pl;
        }
        rolarNucleo(px, py, pz, ang, vRolo, rc, ctx);
    }

    // Um passo da rolagem: gira a normal um ângulo v / raioCentro, sem passar de ang.
    private void rolarNucleo(double px, double py, double pz, double ang, double v, double rc, Contexto ctx) {
        // The step angle is speed over the centre radius, capped at the remaining angle so it
        // never overshoots the target. The radius is floored at 0.1 so a tiny or zero radius
        // cannot blow the angle up.
        double passo = Math.min(ang, v / Math.max(0.1, rc));
        double cs = Math.cos(passo), sn = Math.sin(passo);
        double mx = nx * cs + px * sn, my = ny * cs + py * sn, mz = nz * cs + pz * sn;
        double ml = Math.sqrt(mx * mx + my * my + mz * mz);
        mx /= ml;
        my /= ml;
        mz /= ml;
        // The new forward is the derivative of the rotated normal. It stays tangent, perpendicular
        // to the new normal.
        double fx = -nx * sn + px * cs, fy = -ny * sn + py * cs, fz = -nz * sn + pz * cs;
        double r2 = raioCentro(mx, my, mz);
        double qx = pcx + mx * r2, qy = pcy + my * r2, qz = pcz + mz * r2;
        // If the next point's column isn't loaded, the body stops and is re-seated. The normal
        // stays as it was.
        if (!ctx.area.carregada(qx, qz)) { // coluna não carregada: para
            vRolo = 0.0;
            modo = Modo.REPOUSO;
            c.giroRoda(0.0);
            manter(ctx);
            return;
        }
        nx = mx;
        ny = my;
        nz = mz;
        c.travar(qx, qy, qz, fx, fy, fz, ctx);
        c.cima(nx, ny, nz);
        c.giroRoda(v / Math.max(0.1, p.raio));
    }

    private void passoSolto(Contexto ctx) {
        // Pedra perto: salta pra ela.
        int k = ctx.passo >= proximaTentativa ? pedraMaisPerto(ctx, p.alcanceSalto) : -1;
        if (k >= 0 && saltarPara(ctx.esferas, k, ctx)) {
            passoSalto(ctx);
            return;
        }
        // Sem pedra: cai.
        c.cima(0.0, 0.0, 0.0);
        c.voar(c.fx, c.fy, c.fz, 0.0, SOLTO_LIM, ctx);
        // While loose, the wheel spin decays by 5% per tick.
        c.giroRoda(c.giroRoda() * 0.95);
    }

    // ---- SALTO: anda pela Bézier quadrática com o parâmetro suavizado por ease(); a normal vai
    // suavemente de n0 a n1.
    private void passoSalto(Contexto ctx) {
        saltoK++;
        double x = Math.min(1.0, (double) saltoK / saltoN);
        // This must match the ease used in maiorPasso, or the duration chosen there would not
        // bound the real step sizes.
        double u = ease(x) ; // parâmetro não-uniforme da Bézier
        double a = 1 - u;

        // Centro na curva.
        double px = a * a * s0x + 2 * u * a * s1x + u * u * s2x;
        double py = a * a * s0y + 2 * u * a * s1y + u * u * s2y;
        double pz = a * a * s0z + 2 * u * a * s1z + u * u * s2z;
        double fx = 2 * a * (s1x - s0x) + 2 * u * (s2x - s1x);
        double fy = 2 * a * (s1y - s0y) + 2 * u * (s2y - s1y);
        double fz = 2 * a * (s1z - s0z) + 2 * u * (s2z - s1z);
        c.travar(px, py, pz, fx, fy, fz, ctx);

        // Normal interpolada suavemente de n0 a n1.
        double w = x * x * (3 - 2 * x);
        double ux = n0x * (1 - w) + n1x * w, uy = n0y * (1 - w) + n1y * w, uz = n0z * (1 - w) + n1z * w;
        // Opposite n0 and n1 cancel near w = 0.5, so the arrival normal is used there.
        if (ux * ux + uy * uy + uz * uz < 1e-6) {
            ux = n1x;
            uy = n1y;
            uz = n1z;
        }
        c.cima(ux, uy, uz);
        giroNoAr *= 0.97;
        c.giroRoda(giroNoAr);

        // Hitting something drops it loose mid-arc. The next tick runs passoSolto.
        if (c.barrado()) { // bateu: desiste e cai
            naPedra = false;
            modo = Modo.SOLTO;
            return;
        }

        if (saltoK >= saltoN) {
            // Aterrissagem.
            if (saltoParaPedra) {
                naPedra = true;
                pcx = dcx;
                pcy = dcy;
                pcz = dcz;
                pr = dr;
                psup = dsup;
                pchave = dchave;
                nx = n1x;
                ny = n1y;
                nz = n1z;
                vRolo = 0.0;
                // It lands at zero speed and keeps rolling only if a target is still set.
                modo = temAlvo ? Modo.ROLAR : Modo.REPOUSO;
                double[] t = tangente(c.fx, c.fy, c.fz);
                colocar(t[0], t[1], t[2], ctx);
            } else {
                naPedra = false;
                modo = Modo.SOLTO;
            }
        }
    }

    /** Ease do salto: mistura de reta e smoothstep (70/30). */
    private static double ease(double x) {
        // ease(0) = 0, ease(0.5) = 0.5, ease(1) = 1. The slope at 0 is 0.7, so the first step is
        // never zero.
        return 0.7 * x + 0.3 * x * x * (3 - 2 * x);
    }

    // ---- planejamento do salto: acha os pontos da bézier quadrática e a duração -----------

    /** Monta o arco da posição atual até (x, y, z), chegando com a normal m1. Se o arco bate em
     * algo, sobe até três vezes; sem arco livre, só tenta de novo depois de 20 passos. A duração
     * é a menor (a partir de {@code passosSalto}) em que nenhum passo anda mais que
     * {@code velSaltoMax}. */
    private boolean planejar(double x, double y, double z, double m1x, double m1y, double m1z,
                             boolean paraPedra, int destino, Contexto ctx) {
        double ax = c.x, ay = c.y, az = c.z;
        // When not on a stone, the take-off normal is world up.
        double a0x = naPedra ? nx : 0, a0y = naPedra ? ny : 1, a0z = naPedra ? nz : 0;
        double cx = x - ax, cy = y - ay, cz = z - az;
        double L = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (L < 0.001) return false;
        cx /= L;
        cy /= L;
        cz /= L;
        // P1 afastado do meio na soma das normais de saída e chegada, perpendicular à corda.
        double ux = a0x + m1x, uy = a0y + m1y, uz = a0z + m1z;
        double d = ux * cx + uy * cy + uz * cz;
        ux -= d * cx;
        uy -= d * cy;
        uz -= d * cz;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // The normals' sum is nearly along the chord, or the normals cancel. It falls back to
        // world up with its chord part removed, or the x axis when the chord is vertical.
        if (ul < 0.2) {
            ux = -cy * cx;
            uy = 1 - cy * cy;
            uz = -cy * cz;
            ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ul < 1e-6) {
                ux = 1;
                uy = 0;
                uz = 0;
                ul = 1;
            }
        }
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // The control point is set 2h from the chord midpoint, and a quadratic Bézier at u=0.5
        // reaches half that offset, so the apex is about h off the chord. For L = 20, h = 0.35·20
        // + 2 = 9.
        double h = p.alturaSalto * L + 2;
        // The take-off stone is found again by its key. At -1, nothing is ignored on the way up.
        int origem = naPedra ? ctx.esferas.indice(pchave) : -1;
        double mx = (ax + x) * .5, my = (ay + y) * .5, mz = (az + z) * .5;

        boolean ok = false;
        for (int t = 0; t < 3 && !ok; t++) { // sobe o arco até sobrar folga
            s1x = mx + ux * 2 * h;
            s1y = my + uy * 2 * h;
            s1z = mz + uz * 2 * h;
            s0x = ax;
            s0y = ay;
            s0z = az;
            s2x = x;
            s2y = y;
            s2z = z;
            ok = arcoLivre(ctx, origem, destino);
            // Tries h, 1.6h and 2.56h before giving up.
            if (!ok) h *= 1.6;
        }
        if (!ok) { // sem caminho livre agora: espera antes de tentar de novo
            // Both saltarPara callers check proximaTentativa, so a blocked jump is not re-planned
            // every tick.
            proximaTentativa = ctx.passo + 20L;
            return false;
        }
        // Duração: cresce até o maior passo caber em velSaltoMax (com teto).
        int n = Math.max(1, p.passosSalto);
        while (maiorPasso(n) > p.velSaltoMax && n < 600) n += 2;
        saltoN = n;
        saltoK = 0;
        n0x = a0x;
        n0y = a0y;
        n0z = a0z;
        n1x = m1x;
        n1y = m1y;
        n1z = m1z;
        saltoParaPedra = paraPedra;
        // The air spin starts from the larger of the current wheel spin and the rolling speed over
        // the radius. After that it decays by 3% per step.
        giroNoAr = Math.max(c.giroRoda(), vRolo / Math.max(0.1, p.raio));
        naPedra = false;
        modo = Modo.SALTO;
        return true;
    }

    /** O voo passa livre? (colisão por amostra + colunas carregadas + faixa de altura). */
    private boolean arcoLivre(Contexto ctx, int origem, int destino) {
        Esferas e = ctx.esferas;
        // Only u = 1/24 through 23/24 are sampled. The end point is checked only for a loaded
        // column.
        for (int i = 1; i < 24; i++) { // amostras internas; o fim é checado depois
            double u = i / 24.0, a = 1 - u;
            double px = a * a * s0x + 2 * u * a * s1x + u * u * s2x;
            double py = a * a * s0y + 2 * u * a * s1y + u * u * s2y;
            double pz = a * a * s0z + 2 * u * a * s1z + u * u * s2z;
            // In the first and last 20% of the arc, the stones it leaves and lands on are ignored.
            // Otherwise starting or ending against their surface would count as a hit. The 0.8
            // factor adds slack to the body radius.
            int igA = u <= 0.2 ? origem : -1; // perto da decolagem não colide com a pedra de onde saiu
            int igB = u >= 0.8 ? destino : -1;
            if (e.tamanho() > 0 && Desvio.dentro(e, px, py, pz, p.raio * 0.8, igA, igB) >= 0) return false;
            // This checks i = 4, 8, 12, 16 and 20.
            if ((i & 3) == 0 && !ctx.area.carregada(px, pz)) return false; // a cada 4 amostras
            if (py < ctx.yMin || py > ctx.yMax) return false; // fora da faixa de altura
        }
        return ctx.area.carregada(s2x, s2z); // coluna do destino carregada
    }

    /** Maior deslocamento de passo da Bézier não-uniforme com N divisões (pra caber na velocidade). */
    private double maiorPasso(int n) {
        double lx = s0x, ly = s0y, lz = s0z, mx = 0;
        for (int k = 1; k <= n; k++) {
            double u = ease(k / (double) n), a = 1 - u;
            double px = a * a * s0x + 2 * u * a * s1x + u * u * s2x;
            double py = a * a * s0y + 2 * u * a * s1y + u * u * s2y;
            double pz = a * a * s0z + 2 * u * a * s1z + u * u * s2z;
            double dx = px - lx, dy = py - ly, dz = pz - lz;
            mx = Math.max(mx, Math.sqrt(dx * dx + dy * dy + dz * dz));
            lx = px;
            ly = py;
            lz = pz;
        }
        return mx;
    }

    // =======================================================================
    // Geometria de superfície (cada pedra rola do seu jeito).
    // =======================================================================

    /**
     * Raio da superfície na direção u, limitado pelo raio envolvente; sem
     * superfície ou com valor inválido, o envolvente.
     */
    private static double raioSup(Superficie s, double env, double ux, double uy, double uz) {
        if (s == null) return env;
        double v = s.raio(ux, uy, uz);
        // NaN, infinite and non-positive radii fall back to env, and valid ones are capped at env.
        return Double.isFinite(v) && v > 0.0 ? Math.min(v, env) : env;
    }

    private double raioCentro(double ux, double uy, double uz) {
        return raioSup(psup, pr, ux, uy, uz) + p.raio;
    }

    /** Direção tangente normalizada = projeção do forward no plano tangente à normal. */
    private double[] tangente(double fx, double fy, double fz) {
        double d = fx * nx + fy * ny + fz * nz;
        double tx = fx - d * nx, ty = fy - d * ny, tz = fz - d * nz;
        double l = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // The forward is colinear with the normal. It falls back to world up projected onto the
        // tangent plane, or world x when the normal is vertical.
        if (l < 1e-6) { // forward ~ colinear à normal → qualquer tangente
            tx = -ny * nx;
            ty = 1 - ny * ny;
            tz = -ny * nz;
            l = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (l < 1e-6) {
                tx = 1 - nx * nx;
                ty = -nx * ny;
                tz = -nx * nz;
                l = Math.sqrt(tx * tx + ty * ty + tz * tz);
            }
        }
        return new double[]{tx / l, ty / l, tz / l};
    }

    /** Assenta sobre a superfície usando a normal atual, com forward tangente. */
    private void colocar(double fx, double fy, double fz, Contexto ctx) {
        double r = raioCentro(nx, ny, nz);
        c.travar(pcx + nx * r, pcy + ny * r, pcz + nz * r, fx, fy, fz, ctx);
        c.cima(nx, ny, nz);
    }

    /** Mantém a posição na pedra (recola) sem girar. */
    private void manter(Contexto ctx) {
        double[] t = tangente(c.fx, c.fy, c.fz);
        colocar(t[0], t[1], t[2], ctx);
    }

    // =======================================================================
    // Vizinhança.
    // =======================================================================

    /** Pedra mais perto do alvo, dentro de {@code pertoDaPedra}; -1 se nenhuma. */
    private int pedraDoAlvo(Contexto ctx) {
        Esferas e = ctx.esferas;
        int melhor = -1;
        double menor = p.pertoDaPedra;
        for (int i = 0; i < e.tamanho(); i++) {
            if (e.tipo(i) != 1) continue; // só pedras
            double d = e.distanciaSuperficie(i, awx, awy, awz);
            // Only stones within the starting limit qualify. On ties, the later index wins.
            if (d <= menor) {
                menor = d;
                melhor = i;
            }
        }
        return melhor;
    }

    private int pedraMaisPerto(Contexto ctx, double alcance) {
        Esferas e = ctx.esferas;
        int melhor = -1;
        double menor = alcance;
        for (int i = 0; i < e.tamanho(); i++) {
            if (e.tipo(i) != 1) continue; // só pedras
            // The stone it stands on is never a jump target.
            if (naPedra && e.chave(i) == pchave) continue;
            double d = e.distanciaSuperficie(i, c.x, c.y, c.z);
            if (d <= menor) {
                menor = d;
                melhor = i;
            }
        }
        return melhor;
    }

    // =======================================================================
    // Getters.
    // =======================================================================

    @Override
    public Corpo corpo() {
        return c;
    }

    public Modo modo() {
        return modo;
    }

    public boolean naPedra() {
        return naPedra;
    }

    public long pedra() {
        return pchave;
    }

    /**
     * out3 needs at least three slots.
     */
    public void normal(double[] out3) {
        out3[0] = nx;
        out3[1] = ny;
        out3[2] = nz;
    }

    public int saltoPassos() {
        return saltoN;
    }

    public int saltoPasso() {
        return saltoK;
    }
}
