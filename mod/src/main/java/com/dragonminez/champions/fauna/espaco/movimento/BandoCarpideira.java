/*
 * Flies a flock of bodies around a movable centre on a tilted ring that breathes, bobs and
 * precesses, with dives, mourning and threat avoidance layered on top. Each member is an index
 * into parallel arrays (corpos, membros, estado, mergulho) that grow together and never shrink.
 * The Membro handed out for an index does nothing on its own, because the group's passo moves
 * every body. Callers add members, may register threats and start dives or luto, then call passo
 * once per tick. A threat counts only for the next passo.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.Arrays;

public final class BandoCarpideira implements Movimento.Grupo {

    public static final class Param {
        /** Raio do anel, em blocos. */
        public double raioAnel = 14;
        /** Altura do anel acima do centro, em blocos. */
        public double alturaAnel = 10;
        /** Periodo de uma volta no anel, segundos. */
        public double periodoVoltaS = 40;
        /** "Respiração": variação lenta do raio do anel (fração do raio). */
        public double respira = 0.15;
        /** Oscilação ao longo da normal do anel (blocos), na 2ª harmônica da volta. */
        public double onda = 3;
        /** Inclinação do anel em relação ao horizontal (graus). */
        public double inclinacaoGraus = 14;
        /** Período da precessão do plano do anel, segundos. */
        public double precessaoS = 90;
        /** Amplitude da subida e descida do anel (blocos). */
        public double alturaHelice = 6;
        /**
         * Period of the ring's vertical rise and fall, in seconds. vaga treats values below 1 as
         * 1.
         */
        public double periodoHeliceS = 26;
        // --- corpo ---
        public double velMax = 1.20;
        public double giroGrausS = 70;
        public double aceleracaoBps2 = 4;
        /** Rigidez de seguir a vaga. */
        public double ganho = 0.06;
        /** Meia-largura do corpo. */
        public double raioCorpo = 1.5;

        /**
         * Must copy every field, so any field added to Param also needs a line here.
         */
        public Param copia() {
            Param c = new Param();
            c.raioAnel = raioAnel;
            c.alturaAnel = alturaAnel;
            c.periodoVoltaS = periodoVoltaS;
            c.respira = respira;
            c.onda = onda;
            c.inclinacaoGraus = inclinacaoGraus;
            c.precessaoS = precessaoS;
            c.alturaHelice = alturaHelice;
            c.periodoHeliceS = periodoHeliceS;
            c.velMax = velMax;
            c.giroGrausS = giroGrausS;
            c.aceleracaoBps2 = aceleracaoBps2;
            c.ganho = ganho;
            c.raioCorpo = raioCorpo;
            return c;
        }
    }

    private Param p;
    private Limites lim;
    /**
     * Fixed limits used while mourning, independent of Param.
     */
    private Limites limLuto;
    private final double sentido;
    private final double fase0;

    private double cx;
    private double cy;
    private double cz;

    private Corpo[] corpos = new Corpo[0];
    private Movimento[] membros = new Movimento[0];
    /** 0 faina, 1 mergulho, 2 removido. */
    private byte[] estado = new byte[0];
    private Predador[] mergulho = new Predador[0];
    /**
     * Count of indexes ever handed out. Removed members keep their index and stay counted, so
     * their ring slot stays empty instead of the others closing the gap.
     */
    private int n;

    private ParamPredador paramMergulho = ParamPredador.mergulhoCarpideira();
    /**
     * Both start at Long.MIN_VALUE, so emLuto is false until luto is called, since no passo is
     * below lutoAte.
     */
    private long lutoDesde = Long.MIN_VALUE;
    private long lutoAte = Long.MIN_VALUE;

    private static final byte FAINA = 0;
    private static final byte MERGULHO = 1;
    private static final byte FORA = 2;

    /**
     * Threat spheres registered since the last passo, with nAme of them in use. Capacity doubles
     * when full.
     */
    private double[] ameX = new double[2];
    private double[] ameY = new double[2];
    private double[] ameZ = new double[2];
    private double[] ameR = new double[2];
    private int nAme;

    /**
     * Scratch buffers reused by passo for every member's slot lookups.
     */
    private final double[] slotAtual = new double[3];
    private final double[] slotSeguinte = new double[3];

    public BandoCarpideira(Param param, long semente, double centroX, double centroY, double centroZ) {
        parametros(param);
        // Mixes the seed with a multiply and an xor-shift. The low bit picks the turning
        // direction; h>>>11 scaled into 0..1 picks a starting phase in 0..2π.
        long h = semente * -7046029254386353131L;
        h ^= h >>> 31;
        this.sentido = (h & 1L) == 0L ? 1.0 : -1.0;
        this.fase0 = ((h >>> 11) * (1.0 / (1L << 53))) * 2.0 * Math.PI;
        centro(centroX, centroY, centroZ);
    }

    /** Troca os parâmetros e aplica o raio do corpo a todos os membros. */
    public void parametros(Param novo) {
        this.p = novo;
        // The speed passed to Limites is capped at 1.5 even if velMax is higher, so velMax 2.0
        // gives 1.5. In the constructor n is 0, so the loop only matters on later calls.
        this.lim = Limites.de(0.3, Math.min(1.5, novo.velMax), novo.giroGrausS, novo.aceleracaoBps2);
        this.limLuto = Limites.de(0, 1.5, 90, 8);
        for (int i = 0; i < n; i++) {
            corpos[i].raio = novo.raioCorpo;
        }
    }

    public void parametrosMergulho(ParamPredador novo) {
        this.paramMergulho = novo;
        for (Predador m : mergulho) {
            if (m != null) {
                m.parametros(novo);
            }
        }
    }

    public void centro(double x, double y, double z) {
        this.cx = x;
        this.cy = y;
        this.cz = z;
    }

    public int adicionar(double x, double y, double z) {
        if (n == corpos.length) {
            // Capacity grows to max(4, 2n): 0 to 4, then 8, then 16. All four arrays are copied
            // together so indexes stay aligned.
            int c = Math.max(4, n * 2);
            corpos = Arrays.copyOf(corpos, c);
            membros = Arrays.copyOf(membros, c);
            estado = Arrays.copyOf(estado, c);
            mergulho = Arrays.copyOf(mergulho, c);
        }
        int i = n++;
        Corpo c = new Corpo(x, y, z);
        c.raio = p.raioCorpo;
        corpos[i] = c;
        estado[i] = FAINA;
        membros[i] = new Membro(i);
        return i;
    }

    /**
     * Only marks the index as out. The body stays stored and the index is never reused.
     */
    public void remover(int i) {
        if (i >= 0 && i < n) {
            estado[i] = FORA;
        }
    }

    public Movimento membro(int i) {
        return membros[i];
    }

    public int tamanho() {
        return n;
    }

    public Corpo corpo(int i) {
        return corpos[i];
    }

    /** Registra uma esfera de ameaça para o próximo passo: os membros dentro dela fogem. */
    public void ameaca(double x, double y, double z, double raio) {
        if (nAme == ameX.length) {
            ameX = Arrays.copyOf(ameX, nAme * 2);
            ameY = Arrays.copyOf(ameY, nAme * 2);
            ameZ = Arrays.copyOf(ameZ, nAme * 2);
            ameR = Arrays.copyOf(ameR, nAme * 2);
        }
        ameX[nAme] = x;
        ameY[nAme] = y;
        ameZ[nAme] = z;
        ameR[nAme] = raio;
        nAme++;
    }

    /** Manda o membro i mergulhar no alvo; falha fora da faina, em luto ou se o ataque não puder começar. */
    public boolean mergulhar(int i, double x, double y, double z, Contexto ctx) {
        if (i < 0 || i >= n || estado[i] != FAINA || emLuto(ctx.passo)) {
            return false;
        }
        // The Predador is created on the first dive and then reused. Its home is reset to the
        // body's current position each time.
        if (mergulho[i] == null) {
            mergulho[i] = new Predador(corpos[i], paramMergulho);
        }
        Predador m = mergulho[i];
        m.alvo(x, y, z);
        m.casa(corpos[i].x, corpos[i].y, corpos[i].z);
        // If the attack cannot start, the target stays set but the member remains in the faina.
        if (!m.atacarJa(ctx)) {
            return false;
        }
        estado[i] = MERGULHO;
        return true;
    }

    public void alvoMergulho(int i, double x, double y, double z) {
        if (i >= 0 && i < n && mergulho[i] != null) {
            mergulho[i].alvo(x, y, z);
        }
    }

    public Predador mergulho(int i) {
        return i >= 0 && i < n ? mergulho[i] : null;
    }

    public boolean mergulhando(int i) {
        return i >= 0 && i < n && estado[i] == MERGULHO;
    }

    /** Inicia o luto: por {@code passos} passos os membros na faina descem girando devagar. */
    public void luto(int passos, Contexto ctx) {
        lutoDesde = ctx.passo;
        // Negative lengths become 0, which gives an empty window. For example, at passo 100 with
        // passos 60, luto covers passos 100 through 159.
        lutoAte = ctx.passo + Math.max(0, passos);
    }

    public boolean emLuto(long passo) {
        return passo >= lutoDesde && passo < lutoAte;
    }

    /**
     * Posição do slot i no tempo {@code tSeg} (segundos), escrita em {@code out3[0..2]}.
     */
    public void vaga(int i, double tSeg, double[] out3) {
        // Slots split the ring evenly by n, so with 4 members slot 1 sits a quarter turn ahead of
        // slot 0. sentido flips the turning direction and fase0 offsets every oscillation.
        int total = Math.max(1, n);
        double w = (2.0 * Math.PI / Math.max(1, p.periodoVoltaS)) * sentido;
        double phi = (2.0 * Math.PI * i / total) + w * tSeg + fase0;
        // The radius swings by the fraction respira around raioAnel with a fixed 23 s period.
        double R = p.raioAnel * (1.0 + p.respira * Math.sin(2.0 * Math.PI * tSeg / 23.0 + fase0));
        double inc = Math.toRadians(p.inclinacaoGraus);
        double psi = 2.0 * Math.PI * tSeg / Math.max(1, p.precessaoS) + fase0;
        // Unit normal of the ring plane, tilted by inclinacaoGraus and turning about the vertical
        // once per precessaoS.
        double nx = Math.sin(inc) * Math.cos(psi);
        double ny = Math.cos(inc);
        double nz = Math.sin(inc) * Math.sin(psi);
        // a is the x axis with its component along the normal removed, then normalised. b = n × a
        // completes the in-plane basis. With zero tilt, n is (0,1,0), a is (1,0,0) and b is
        // (0,0,-1), so the ring is horizontal.
        double ax = 1.0 - nx * nx;
        double ay = -nx * ny;
        double az = -nx * nz;
        double al = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        double bx = ny * az - nz * ay;
        double by = nz * ax - nx * az;
        double bz = nx * ay - ny * ax;
        double h = p.alturaAnel + p.alturaHelice * Math.sin(2.0 * Math.PI * tSeg / Math.max(1, p.periodoHeliceS) + fase0);
        // Using 2φ gives two waves of offset along the normal per lap.
        double o = p.onda * Math.sin(2.0 * phi + 0.35 * tSeg);
        double c = Math.cos(phi);
        double sn = Math.sin(phi);
        out3[0] = cx + R * (c * ax + sn * bx) + o * nx;
        out3[1] = cy + h + R * (c * ay + sn * by) + o * ny;
        out3[2] = cz + R * (c * az + sn * bz) + o * nz;
    }

    @Override
    public void passo(Contexto ctx) {
        // Seconds at 20 passos per second, matching the 50 ms per passo that Contexto.avancar
        // adds.
        double t = ctx.passo / 20.0;
        boolean luto = emLuto(ctx.passo);
        for (int i = 0; i < n; i++) {
            if (estado[i] == FORA) {
                continue;
            }
            Corpo c = corpos[i];
            if (estado[i] == MERGULHO) {
                Predador m = mergulho[i];
                m.passo(ctx);
                Predador.Estado e = m.estado();
                // Once the Predador reaches VOLTA, RONDA or ESPREITA, the dive is over. The member
                // follows its slot from the next passo.
                if (e == Predador.Estado.VOLTA || e == Predador.Estado.RONDA || e == Predador.Estado.ESPREITA) {
                    /* Mergulho acabou: volta para a faina. */
                    m.semAlvo();
                    estado[i] = FAINA;
                }
                continue;
            }
            if (luto) {
                /* Luto: descem girando devagar. */
                double giro = 2.0 * Math.PI * (ctx.passo - lutoDesde) / 60.0 + i;
                c.voar(0.18 * Math.cos(giro), -1.0, 0.18 * Math.sin(giro), 0, limLuto, ctx);
                continue;
            }
            /* Fugir das ameaças tem prioridade sobre seguir o slot. */
            double fx = 0, fy = 0, fz = 0;
            // Members that are diving or in luto never reach this loop, so threats do not affect
            // them.
            for (int k = 0; k < nAme; k++) {
                double dx = c.x - ameX[k];
                double dy = c.y - ameY[k];
                double dz = c.z - ameZ[k];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d >= ameR[k]) {
                    continue;
                }
                // A body exactly at a threat's centre is pushed straight up, which avoids dividing
                // by zero.
                if (d < 1e-6) {
                    dx = 0;
                    dy = 1;
                    dz = 0;
                    d = 1.0;
                }
                // Push strength falls linearly from 1 at the centre to 0 at the edge. Radius 10 at
                // distance 4 gives 0.6, plus 0.3 of that upward.
                double w = (ameR[k] - d) / ameR[k];
                fx += (dx / d) * w;
                fy += (dy / d) * w + 0.3 * w; /* empurra um pouco para cima */
                fz += (dz / d) * w;
            }
            if (fx * fx + fy * fy + fz * fz > 1e-9) {
                c.voar(fx, fy, fz, lim.velocidadeMax, lim, ctx);
                continue;
            }
            /* Segue o slot, mirando um pouco adiante no tempo. */
            vaga(i, t + 0.05, slotSeguinte);
            // Aims one passo (0.05 s) ahead of the slot. vSlot is the distance the slot covers in
            // that passo.
            vaga(i, t, slotAtual);
            double vSlot = Math.sqrt((slotSeguinte[0] - slotAtual[0]) * (slotSeguinte[0] - slotAtual[0])
                    + (slotSeguinte[1] - slotAtual[1]) * (slotSeguinte[1] - slotAtual[1])
                    + (slotSeguinte[2] - slotAtual[2]) * (slotSeguinte[2] - slotAtual[2]));
            c.perseguir(slotSeguinte[0], slotSeguinte[1], slotSeguinte[2], vSlot, p.ganho, lim, ctx);
        }
        // Threats are cleared after every passo, so ameaca must be called again before each passo
        // that should see them.
        nAme = 0;
    }

    private final class Membro implements Movimento {
        private final int i;

        Membro(int i) {
            this.i = i;
        }

        /**
         * Empty, because movement comes from the group's passo.
         */
        @Override
        public void passo(Contexto ctx) {
        }

        /**
         * Reads the array at call time, so it stays correct after adicionar replaces corpos with a
         * larger copy.
         */
        @Override
        public Corpo corpo() {
            return corpos[i];
        }

        @Override
        public Movimento.Grupo grupo() {
            return BandoCarpideira.this;
        }
    }
}
