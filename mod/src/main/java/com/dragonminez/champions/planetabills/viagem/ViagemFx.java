package com.dragonminez.champions.planetabills.viagem;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.herdeiro.via.ViaAprendizFx;

/**
 * Os efeitos da viagem: PARTIDA, CHEGADA numa superfície, o adeus e a CORRENTE. Tudo por
 * primitivos do {@link PincelFx}.
 */
public final class ViagemFx {
    private ViagemFx() {}

    static final double[] BRANCO = {1.00, 1.00, 1.00};
    static final double[] CIANO = {0.50, 0.90, 1.00};
    static final double[] VIOLETA = {0.66, 0.52, 1.00};
    static final double[] OURO = {1.00, 0.80, 0.42};
    static final double[] BILLS = {0.74, 0.30, 0.95};
    static final double[] ROSA = {1.0, 0.52, 0.86};
    /** Cores dos fios da corrente. */
    private static final double[][] PRISMA =
            {CIANO, BRANCO, VIOLETA, ROSA, CIANO, VIOLETA};
    /** Cores dos fios na Via do Aprendiz. */
    private static final double[][] APRENDIZ_FIOS =
            {{0.80, 0.86, 1.0}, CIANO, {0.30, 0.55, 1.0}, BRANCO};

    /** Teto de pontos dos buffers estáticos. */
    private static final int MAXP = 40;
    /**
     * Shared scratch for every effect in this class. bufA holds the points of the stroke being
     * drawn, and anel overwrites rows 0 to 27 of bufB. Calls must not overlap, and a caller must
     * not keep data in bufB across a call to anel. No stroke here uses more than 28 of the MAXP
     * rows.
     */
    private static final double[][] bufA = new double[MAXP][3];
    private static final double[][] bufB = new double[MAXP][3]; // dados auxiliares por ponto
    /**
     * Output slot for single placements through q.p. Any later placement overwrites it, so read it
     * before placing the next point.
     */
    private static final double[] tmp3 = new double[3];

    public static final double BRILHO_S = 1.2;

    /** Quantidade de riscos do campo de estrelas. */
    private static final int ESTRELAS = 330;
    /** Comprimento do ciclo do campo de estrelas. */
    private static final double TUNEL = 560;
    /**
     * Width and alpha of the current star. They are set just before each star's glow call and read
     * back through E_LARG and E_ALFA.
     */
    private static double eAlfa;
    private static double eLarg;

    /** Hash barato de (índice, semente), em [0, 1). */
    private static double hash(int i, int salt) {
        // Long arithmetic wraps silently, and only the mixing matters. The last step keeps 20 bits
        // and divides by 2^20 = 1048576, so the result lies in [0, 1). The same (i, salt) always
        // gives the same value, which keeps every scattered element fixed from frame to frame.
        long x = i * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL + 0x165667B19E3779F9L;
        x = (x ^ (x >>> 29)) * 0xBF58476D1CE4E5B9L;
        return (((x ^ (x >>> 32)) >>> 11) & 0xFFFFFL) / 1048576.0;
    }

    private static double smooth(double a, double b, double x) {
        return ViagemRoteiro.ss(a, b, x);
    }

    /**
     * Unlike %, the result takes the sign of b: mod(-3, 10) = 7, where -3 % 10 = -3. It wraps
     * positions that move with time or distance.
     */
    private static double mod(double a, double b) {
        double r = a % b;
        return r < 0 ? r + b : r;
    }

    // ===================== a coluna de ki =====================

    /**
     * A coluna de energia subindo do chão. {@code base} e {@code topo} delimitam a altura
     * desenhada acima de {@code pos}.
     */
    public static void coluna(PincelFx fx, double[] pos, double intensidade,
                              double raio, double base, double topo, double tempo) {
        // Skips columns that are almost invisible or too short. This also keeps altura at 0.5 or
        // more, so the particle fade below never divides by zero.
        if (intensidade <= 0.004 || topo - base < 0.5) return;
        double altura = topo - base;
        final int hel = 14;
        final int seg = 12;

        // Espirais coloridas em volta do eixo, com os pontos mais espaçados no alto.
        for (int j = 0; j < hel; j++) {
            double ang = j * Math.PI * 2.0 / hel + tempo * 0.55;
            for (int k = 0; k < seg; k++) {
                double t = k / (double) (seg - 1);
                double h = base + altura * t * t;
                // Each strand winds further the higher it rises, and its radius narrows by 25% at
                // the top.
                double a = ang + h * 0.045;
                double r = raio * (1.0 - 0.25 * t);
                bufA[k][0] = pos[0] + Math.cos(a) * r;
                bufA[k][1] = pos[1] + h;
                bufA[k][2] = pos[2] + Math.sin(a) * r;
            }
            double[] cor = (j & 1) == 0 ? CIANO : VIOLETA;
            double I = intensidade, R = raio;
            // The 11 is seg - 1, the last index, so width and alpha reach their end values at the
            // top point. Change it together with seg.
            fx.glow(bufA, seg, t -> R * 0.42 * (1.0 - 0.55 * t / 11.0),
                    t -> I * 0.30 * Math.pow(1.0 - t / 11.0, 0.7), cor[0], cor[1], cor[2], false);
        }
        // Três espirais brancas girando no sentido oposto.
        for (int j = 0; j < 3; j++) {
            double ang = j * Math.PI * 2.0 / 3.0 - tempo * 1.9;
            for (int k = 0; k < seg; k++) {
                double t = k / (double) (seg - 1);
                double h = base + altura * t * t;
                double a = ang + h * 0.16;
                double r = raio * 0.30;
                bufA[k][0] = pos[0] + Math.cos(a) * r;
                bufA[k][1] = pos[1] + h;
                bufA[k][2] = pos[2] + Math.sin(a) * r;
            }
            // Here too, 11 is seg - 1.
            fx.nucleo(bufA, seg, t -> 0.13, t -> intensidade * 0.5 * (1.0 - t / 11.0), 1, 1, 1, false, false);
        }
        // O véu ao longo do eixo.
        final int incha = 6;
        for (int k = 0; k < incha; k++) {
            double t = k / (double) (incha - 1);
            bufA[k][0] = pos[0]; bufA[k][1] = pos[1] + base + altura * t * t; bufA[k][2] = pos[2];
        }
        // The 5 is incha - 1, so alpha reaches 0 at the top point.
        fx.veu(bufA, incha, t -> raio * 1.9 * (1.0 - 0.3 * t / 5.0),
                t -> intensidade * 0.16 * (1.0 - t / 5.0),
                0.8, 0.93, 1.0);

        // A onda de choque rasteira quando a coluna toca o chão.
        if (base < 0.6) {
            // The direction (0, 1, 0) lays the ring flat on the ground.
            anel(fx, pos[0], pos[1] + 0.07, pos[2], raio * 1.18, 0.22,
                    intensidade * 0.75, CIANO, 0, 1, 0);
        }

        // Partículas subindo e apagando conforme sobem.
        for (int i = 0; i < 36; i++) {
            // Each particle starts at a hashed height and climbs at its own speed, wrapping back
            // to base after altura. Its alpha falls linearly to 0 at the top.
            double h = base + mod(hash(i, 1) * altura + tempo * (4 + 9 * hash(i, 2)), altura);
            double a = hash(i, 3) * Math.PI * 2 + tempo * (0.4 + hash(i, 4));
            double r = raio * (0.15 + 0.8 * hash(i, 5));
            fx.ponto(pos[0] + Math.cos(a) * r, pos[1] + h, pos[2] + Math.sin(a) * r,
                    0.85, 0.97, 1.0, intensidade * 0.85 * (1.0 - (h - base) / altura), 0.07 + 0.05 * hash(i, 6));
        }
    }

    /** Um anel fino em torno do centro, perpendicular à direção (dx, dy, dz). */
    public static void anel(PincelFx fx, double cx, double cy, double cz, double raio,
                            double largura, double intensidade, double[] cor,
                            double dx, double dy, double dz) {
        if (intensidade <= 0.004 || raio <= 0.01) return;
        // base do anel perpendicular à direção
        double ux, uy = 0, uz;
        // Builds an in-plane basis u, v. For a near-vertical direction u is the x axis. Otherwise
        // u is the horizontal perpendicular (-dz, dx) / |(dx, dz)|, which needs dx or dz to be
        // non-zero.
        if (Math.abs(dy) > 0.9) { ux = 1; uz = 0; }
        else { double n = Math.hypot(dx, dz); ux = -dz / n; uz = dx / n; }
        // v = d × u. Its length is |(dx, dz)| for a horizontal direction, so pass a unit direction
        // or the ring stretches into an ellipse. For example, (0, 1, 0) gives u = (1, 0, 0) and v
        // = (0, 0, -1).
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        final int seg = 28;
        for (int k = 0; k < seg; k++) {
            double ang = k * Math.PI * 2 / seg;
            double cA = Math.cos(ang) * raio, sA = Math.sin(ang) * raio;
            bufB[k][0] = cx + ux * cA + vx * sA;
            bufB[k][1] = cy + uy * cA + vy * sA;
            bufB[k][2] = cz + uz * cA + vz * sA;
        }
        double Wd = largura, A = intensidade;
        // The colored halo is drawn wider than the white core: 2.2 against 0.5 times largura.
        fx.glow(bufB, seg, t -> Wd * 2.2, t -> A * 0.5, cor[0], cor[1], cor[2], true);
        fx.nucleo(bufB, seg, t -> Wd * 0.5, t -> A, 1, 1, 1, true, false);
    }

    // ===================== a partida =====================

    public static void partida(PincelFx fx, ViagemRoteiro.Quadro q, double t) {
        partida(fx, q, t, true);
    }

    /** @param comLuz desenha também a luz de chegada ao longe */
    public static void partida(PincelFx fx, ViagemRoteiro.Quadro q, double t, boolean comLuz) {
        double[] origem = q.p(0.5, 0.22, 0.0);

        // --- o feixe de ki descendo até o chão ---
        double sobe = smooth(0, 0.55, t);
        // some runs the ending: the main column fades with 1 - some while a second column lifts
        // off.
        double some = smooth(4.55, 5.1499999999999995, t);
        if (t < 0.75) {
            // The beam head starts 64 above the origin and reaches it at t = 0.55, while the
            // points always span up to 70. It fades out between 0.55 and 0.75, which is why
            // nothing is drawn from 0.75 on.
            double alt = 64 * (1 - sobe);
            for (int i = 0; i < 8; i++) {
                double k = i / 7.0;
                bufA[i][0] = origem[0]; bufA[i][1] = origem[1] + alt + (70 - alt) * k; bufA[i][2] = origem[2];
            }
            double alpha = (1 - smooth(0.55, 0.75, t));
            fx.glow(bufA, 8, k -> 0.9, k -> alpha * 0.6 * (1 - k / 7.0), CIANO[0], CIANO[1], CIANO[2], false);
            fx.nucleo(bufA, 8, k -> 0.22, k -> alpha * (1 - k / 7.0), 1, 1, 1, false, false);
            fx.estrela(origem[0], origem[1] + alt, origem[2], 2.2, 2.2, t * 2.0, 1, 1, 1, alpha * 0.9);
        }

        // --- a coluna tomando forma ---
        double encobre = smooth(0.45, 0.95, t) * (1 - some);
        double forma = smooth(3.80, 4.60, t);
        // As forma runs from 3.80 to 4.60, intensity goes from 0.75 to 1 and radius narrows from
        // 1.75 to 1.2. The small sine keeps the radius breathing.
        coluna(fx, origem, encobre * (0.75 + 0.25 * forma),
                1.75 - 0.55 * forma + 0.05 * Math.sin(t * 3.1),
                0.0, 46.0, t);

        // --- a coluna subindo e se desfazendo no fim ---
        if (some > 0 && some < 1) {
            double mostra = some * some;
            // Base and top rise together by 90 · some². For example, some = 0.5 places the column
            // from 22.5 to 82.5. It is drawn only while some is strictly between 0 and 1.
            coluna(fx, origem, (1 - some) * 0.9, 0.9 * (1 - 0.6 * some),
                    90.0 * mostra, 90.0 * mostra + 60.0, t);
        }

        // --- a luz de chegada ao longe ---
        if (comLuz) {
            double[] marco = q.p(0.92, 0.46, 1.30);
            // The light runs on the departure clock minus 0.70, so it flashes 0.70 after t = 0.
            chegaNaLuz(fx, marco[0], marco[1], marco[2], t - 0.70);
        }

        // --- o anel dourado no chão e o clarão ---
        double pouso = t - 3.80;
        if (pouso >= 0 && pouso < 0.90) {
            double u = pouso / 0.90;
            // Ease-out radius 0.6 + 7.5 · (1 - (1 - u)²). It grows fast at first and ends at 8.1;
            // u = 0.5 gives 6.225. Alpha fades linearly over the 0.90 window.
            anel(fx, origem[0], origem[1] + 0.08, origem[2], 0.6 + 7.5 * (1 - (1 - u) * (1 - u)),
                    0.30, (1 - u) * 0.95, OURO, 0, 1, 0);
            fx.sprite(origem[0], origem[1] + 0.30, origem[2], 5.5, 5.5, 0, 1, 0.92, 0.7,
                    0.8 * ViagemRoteiro.soco(pouso, 0, 0.04, 0.20));
        }

        // --- o clarão final da partida ---
        double cerca = ViagemRoteiro.soco(t, 4.60, 0.05, 0.30);
        if (cerca > 0.01) {
            fx.sprite(origem[0], origem[1] + 1.2, origem[2], 11.0, 11.0, 0, 0.9, 0.97, 1.0, 0.9 * cerca);
        }
    }

    // ===================== a chegada numa superfície =====================

    /**
     * A chegada: o feixe cai de cima, a coluna sobe e se espalha num anel. {@code curta} corta
     * a queda.
     */
    public static void chegada(PincelFx fx, ViagemRoteiro.Quadro q, double t, boolean curta) {
        double[] solo = q.p(0.5, 0.22, 0.0);
        // With curta the fall lasts 0, so for t ≥ 0 the beam is skipped and the column and wave
        // start at once.
        double queda = curta ? 0 : 1.25;
        if (t < queda) {
            double u = 1 - t / queda;
            // The head drops from 30 above the ground at t = 0 to the ground at t = queda. The 1.6
            // power slows it near the end.
            double alt = 30 * Math.pow(u, 1.6);
            for (int i = 0; i < 8; i++) {
                double k = i / 7.0;
                bufA[i][0] = solo[0]; bufA[i][1] = solo[1] + alt + 60 * k; bufA[i][2] = solo[2];
            }
            fx.glow(bufA, 8, k -> 1.4, k -> 0.7 * (1 - k / 7.0), CIANO[0], CIANO[1], CIANO[2], false);
            fx.nucleo(bufA, 8, k -> 0.32, k -> 1 - k / 7.0, 1, 1, 1, false, false);
            fx.estrela(solo[0], solo[1] + alt, solo[2], 3.4, 3.4, t * 3.0, 1, 1, 1, 0.95);
            fx.sprite(solo[0], solo[1] + alt, solo[2], 6, 6, 0, 0.8, 0.95, 1.0, 0.6);
        }
        double depois = t - queda;
        if (depois < 0) return;

        // A coluna sumindo aos poucos
        coluna(fx, solo, (1 - smooth(0.5, curta ? 1.6 : 2.3, depois)) * 0.9,
                1.5 + 0.5 * smooth(0, 1.5, depois), 0, 44.0, t);

        if (depois < 1.0) { // a onda rasteira
            double u = depois / 1.0;
            anel(fx, solo[0], solo[1] + 0.08, solo[2], 0.5 + 8.5 * (1 - (1 - u) * (1 - u)),
                    0.32, (1 - u) * 0.95, CIANO, 0, 1, 0);
            fx.sprite(solo[0], solo[1] + 0.8, solo[2], 9, 9, 0, 0.9, 0.97, 1.0,
                    0.85 * ViagemRoteiro.soco(depois, 0, 0.04, 0.25));
        }
    }

    // ===================== o adeus =====================

    /** O ponto brilha e some, com a coluna subindo dele; fora de [0, 1.2] nada é desenhado. */
    public static void adeus(PincelFx fx, ViagemRoteiro.Quadro q, double t) {
        if (t < 0 || t > 1.20) return;
        double[] em = q.p(0.92, 0.46, 1.20);
        someNaLuz(fx, em[0], em[1], em[2], t);
    }

    public static void someNaLuz(PincelFx fx, double x, double y, double z, double t) {
        if (t < 0 || t > 1.2) return;
        double acende = ViagemRoteiro.soco(t, 0.00, 0.06, 0.30);
        fx.sprite(x, y, z, 4.2, 4.2, 0, 0.85, 0.96, 1.0, 0.85 * acende);
        fx.estrela(x, y, z, 3.2, 3.2, 0.3, 1, 1, 1, 0.8 * acende);
        // a coluna de volta ganhando altura
        double sobe = 50 * t * t;
        for (int i = 0; i < 6; i++) {
            double k = i / 5.0;
            bufA[i][0] = x; bufA[i][1] = y - 1.2 + sobe + 14 * k; bufA[i][2] = z;
        }
        double fade = 1 - smooth(0.30, 1.20, t);
        fx.glow(bufA, 6, k -> 0.7, k -> fade * 0.6 * (1 - k / 5.0), CIANO[0], CIANO[1], CIANO[2], false);
        fx.nucleo(bufA, 6, k -> 0.16, k -> fade * (1 - k / 5.0), 1, 1, 1, false, false);
    }

    /** O ponto acende e brilha quieto. */
    public static void chegaNaLuz(PincelFx fx, double x, double y, double z, double t) {
        double soco = ViagemRoteiro.soco(t, 0.00, 0.06, 0.28);
        if (soco > 0.01) {
            fx.sprite(x, y, z, 3.6, 3.6, 0, 0.8, 0.95, 1.0, 0.8 * soco);
            fx.estrela(x, y, z, 3.0, 3.0, 0.4, 1, 1, 1, 0.7 * soco);
        }
    }

    // ===================== a corrente =====================

    /** Estado da corrente lido por {@link #fundo} e {@link #perto}. */
    public static final class Corrente {
        public ViagemRoteiro.Quadro q;
        /**
         * correnteS defaults to 20 and sets the ring spacing in faixa. When taxa is zero, the
         * passagens are skipped and faixa clamps the spacing.
         */
        public double s, dist, vel, impulso, taxa, tempo, latD, latC, correnteS = 20.0;
        public int semente;
        public boolean surfe, dentro, curta, volta, aprendiz;
        public boolean destinoBills = true;
    }

    private static double tremor(Corrente c, int i) {
        // Outside aprendiz every tremor factor is 1, leaving the effect unchanged.
        return c.aprendiz ? ViaAprendizFx.tremor(c.tempo, i) : 1.0;
    }

    /** Largura e alfa dos riscos de estrela, lidos dos campos estáticos (sem lambda por estrela). */
    private static final PincelFx.F E_LARG = i -> eLarg;
    /**
     * These read the statics at call time, so one lambda serves all 330 stars without allocating
     * per star. Point 0 gets the full alpha and the tail point 12% of it.
     */
    private static final PincelFx.F E_ALFA = i -> i == 0 ? eAlfa : eAlfa * 0.12;

    /**
     * O fundo inteiro da corrente: nuvens, luas, estrelas, poeira, fios, anéis, os horizontes
     * de ida e volta, os portões e a faixa.
     */
    public static void fundo(PincelFx fx, Corrente cor) {
        ViagemRoteiro.Quadro q = cor.q;
        double[] olho = fx.olho();

        // --- as nuvens do céu, girando com a fase ---
        for (int i = 0; i < 9; i++) {
            // Azimuth drifts with s in a hashed direction and at a hashed speed, so the clouds
            // turn as the phase advances.
            double az = (hash(i, 11) - 0.5) * 2.4
                    + (hash(i, 12) < 0.5 ? -1 : 1) * cor.s * (0.5 + 0.7 * hash(i, 13));
            double daltura = (hash(i, 14) - 0.45) * 1.3;
            q.p(Math.cos(daltura) * Math.cos(az) * 3000, Math.cos(daltura) * Math.sin(az) * 3000,
                    Math.sin(daltura) * 3000, tmp3);
            double[] tom = i % 3 == 0 ? VIOLETA : i % 3 == 1 ? CIANO : BILLS;
            // perto do fim as nuvens puxam para a cor de Bills
            double vira = cor.aprendiz && !cor.destinoBills
                    ? 0.0 : smooth(0.55, 1.0, cor.s);
            tom = new double[]{tom[0] + (BILLS[0] - tom[0]) * vira * 0.6,
                    tom[1] + (BILLS[1] - tom[1]) * vira * 0.6,
                    tom[2] + (BILLS[2] - tom[2]) * vira * 0.6};
            // The offset from the frame origin is re-added at the eye. These far points therefore
            // keep the same offset from the camera and are never reached.
            fx.halo(olho[0] + (tmp3[0] - q.ox), olho[1] + (tmp3[1] - q.oy),
                    olho[2] + (tmp3[2] - q.oz), 10 + 16 * hash(i, 15), tom[0], tom[1], tom[2],
                    0.10 + 0.10 * hash(i, 16));
        }

        // --- as luas: manchas alongadas baixas no céu ---
        for (int i = 0; i < 5; i++) {
            double az = (hash(i, 21) - 0.5) * 2.0 + (i % 2 == 0 ? -1 : 1) * cor.s * 0.9;
            double daltura = (hash(i, 22) - 0.4) * 1.0;
            q.p(Math.cos(daltura) * Math.cos(az) * 2600, Math.cos(daltura) * Math.sin(az) * 2600,
                    Math.sin(daltura) * 2600, tmp3);
            double meia = 150 + 240 * hash(i, 23);
            fx.sprite(olho[0] + (tmp3[0] - q.ox), olho[1] + (tmp3[1] - q.oy),
                    olho[2] + (tmp3[2] - q.oz), meia * 2.6, meia * 0.9, hash(i, 24) * 3.1,
                    0.75, 0.82, 1.0, 0.34);
            fx.sprite(olho[0] + (tmp3[0] - q.ox), olho[1] + (tmp3[1] - q.oy),
                    olho[2] + (tmp3[2] - q.oz), meia * 0.7, meia * 0.5, hash(i, 24) * 3.1,
                    1.0, 0.95, 0.85, 0.50);
        }

        // --- o campo de estrelas: riscos que passam pela câmera e se repetem a cada ciclo ---
        double esp = TUNEL;
        // Streak length scales with speed, clamped to [0.5, 18]; vel = 100 gives 5.
        double turbo = Math.max(0.5, Math.min(18.0, cor.vel * 0.05));
        for (int i = 0; i < ESTRELAS; i++) {
            double yaw = hash(i, 1) * Math.PI * 2;
            double raio = 5.5 + 150 * Math.pow(hash(i, 2), 1.7);
            // As dist grows, rx cycles over TUNEL = 560, from -201.6 to 358.4. The alpha window
            // fades in from -201.6 to -145.6 and out from 280 to 358.4, so a star is invisible at
            // the wrap point.
            double rx = mod(hash(i, 3) * esp - cor.dist, esp) - esp * 0.36;
            double tamH = hash(i, 4);
            // acendem ao entrar no ciclo e apagam antes de voltar ao início, sem salto visível
            double alfa = smooth(-esp * 0.36, -esp * 0.26, rx) * (1 - smooth(esp * 0.5, esp * 0.64, rx));
            if (alfa <= 0.01) continue;
            double ry = Math.cos(yaw) * raio;
            double rz = Math.sin(yaw) * raio * 0.8 + 1.2;
            double tam = turbo * (0.45 + tamH);
            q.p(rx, ry, rz, bufA[0]);
            q.p(rx + tam, ry, rz, bufA[1]);
            eLarg = 0.07 + 0.20 * tamH * tamH;
            eAlfa = alfa * (0.45 + 0.55 * tamH);
            double tomH = hash(i, 5);
            // The hash bands give about 14% gold, 16% violet, 25% cyan and the rest white.
            double[] col = tomH < 0.14 ? OURO : tomH < 0.30 ? VIOLETA : tomH < 0.55 ? CIANO : BRANCO;
            fx.glow(bufA, 2, E_LARG, E_ALFA, col[0], col[1], col[2], false);
            // Only the largest stars (tamH > 0.86) get a bright head point.
            if (tamH > 0.86) fx.ponto(bufA[0][0], bufA[0][1], bufA[0][2], 1, 1, 1, eAlfa, 0.10 + 0.10 * tamH);
        }

        // --- a poeira fina ao longe ---
        for (int i = 0; i < 110; i++) {
            double a = hash(i, 61) * Math.PI * 2 + cor.s * 0.12;
            double alt = (hash(i, 62) - 0.5) * 2.2;
            q.p(Math.cos(alt) * Math.cos(a) * 2800, Math.cos(alt) * Math.sin(a) * 2800,
                    Math.sin(alt) * 2800, tmp3);
            double b = hash(i, 63);
            fx.ponto(olho[0] + (tmp3[0] - q.ox), olho[1] + (tmp3[1] - q.oy), olho[2] + (tmp3[2] - q.oz),
                    0.85 + 0.15 * hash(i, 64), 0.90, 1.0, 0.35 + 0.6 * b, 5 + 9 * b * b);
        }

        // --- os fios ondulados em volta do túnel ---
        for (int i = 0; i < 26; i++) {
            // na Via do Aprendiz só metade dos fios
            if (cor.aprendiz && (i & 1) == 1) continue;
            double raiz = i * Math.PI * 2 / 26 + 0.25 * hash(i, 51);
            double raio = (8.5 + 7.0 * hash(i, 52)) * (cor.aprendiz ? 0.5 : 1.0),
                    incli = (hash(i, 53) < 0.5 ? -1 : 1) * 0.0024;
            double trem = tremor(cor, i);
            for (int j = 0; j < 18; j++) {
                double xc = -270 + 540 * j / 17.0;
                double an = raiz + incli * xc + 0.14 * Math.sin(xc * 0.03 + cor.dist * 0.011 + i);
                double rc = raio * (1.0 + 0.10 * Math.sin(xc * 0.021 + i * 1.3 - cor.dist * 0.008));
                q.p(xc, Math.cos(an) * rc, 1.1 + Math.sin(an) * rc * 0.86, bufA[j]);
                // pulsos de brilho correndo ao longo do fio
                double pulso = Math.max(0, Math.sin(xc * 0.035 + cor.dist * 0.05 + i * 2.1));
                double pulso3 = pulso * pulso * pulso, pulso6 = pulso3 * pulso3;
                // perto do olho o fio afina e apaga
                double ox = bufA[j][0] - olho[0];
                double oy = bufA[j][1] - olho[1];
                double oz = bufA[j][2] - olho[2];
                double fundund = Math.sqrt(ox * ox + oy * oy + oz * oz);
                // In row j of bufB, [1] is the width factor (distance / 48, clamped to [0.10, 1])
                // and [0] is the alpha. The glow lambdas read bufB when glow calls them, so both
                // must hold this fio's values then; the next fio overwrites them.
                bufB[j][1] = Math.max(0.10, Math.min(1.0, fundund / 48.0));
                // Alpha fades at both ends of the run (±270) and between 4 and 16 from the eye.
                // pulso⁶ keeps only the sharp peaks of the travelling sine.
                bufB[j][0] = (0.10 + 0.10 * hash(i, 55) + 0.42 * pulso6)
                        * smooth(-270, -200, xc) * (1 - smooth(200, 270, xc))
                        * smooth(4, 16, fundund) * trem;
            }
            // On aprendiz only even i reach this point, so i / 2 walks through APRENDIZ_FIOS in
            // order.
            double[] fio = cor.aprendiz ? APRENDIZ_FIOS[i / 2 % APRENDIZ_FIOS.length]
                    : PRISMA[i % PRISMA.length];
            double fio_larg = 0.8 + 1.5 * hash(i, 54);
            fx.glow(bufA, 18, t -> fio_larg * bufB[t][1],
                    t -> bufB[t][0], fio[0], fio[1], fio[2], false);
            if (i % 3 == 0) fx.nucleo(bufA, 18, t -> 0.11, t -> bufB[t][0] * 1.6, 1, 1, 1, false, false);
        }

        // --- os anéis grandes passando pelo túnel ---
        for (int i = 0; i < 5; i++) {
            // Rings travel at 0.6 of dist and wrap every 520 over [-260, 260), fading at both
            // ends. Alpha peaks at 0.26.
            double rx = mod(hash(i, 71) * 520 - cor.dist * 0.6, 520) - 260;
            double alfa = 0.26 * smooth(-260, -200, rx) * (1 - smooth(190, 260, rx));
            q.p(rx, 0, 1.1, tmp3);
            // The direction (q.fx, 0, q.fz) sets each ring across the line of travel. It stays
            // round only if that horizontal vector has length 1.
            anel(fx, tmp3[0], tmp3[1], tmp3[2], (11.5 + 2.5 * hash(i, 72)) * (cor.aprendiz ? 0.55 : 1.0), 0.16,
                    alfa * tremor(cor, 60 + i), (i & 1) == 0 ? CIANO : cor.aprendiz ? BRANCO : VIOLETA,
                    q.fx, 0, q.fz);
        }

        // --- a luz no horizonte à frente, apagando no fim ---
        double engole = smooth(0.78, 1.0, cor.s);
        q.p(2400, 0, 14, tmp3);
        double hx = olho[0] + (tmp3[0] - q.ox), hy = olho[1] + (tmp3[1] - q.oy),
                hz = olho[2] + (tmp3[2] - q.oz);
        // The forward light fades as engole rises over s = 0.78 to 1.0, while the destination glow
        // below grows by the same factor.
        fx.halo(hx, hy, hz, 6, 0.75, 0.93, 1.0, 0.30 * (1 - engole));
        fx.sprite(hx, hy, hz, 330, 330, 0, 0.9, 0.97, 1.0, 0.5 * (1 - engole));

        // --- a luz no horizonte de trás, sumindo com a fase ---
        q.p(-2400, 0, 14, tmp3);
        double gx = olho[0] + (tmp3[0] - q.ox), gy = olho[1] + (tmp3[1] - q.oy),
                gz = olho[2] + (tmp3[2] - q.oz);
        double[] gl = cor.volta ? BILLS : CIANO;
        // The rear light dims to half strength by s = 1.
        fx.halo(gx, gy, gz, 7, gl[0], gl[1], gl[2], 0.22 * (1 - 0.5 * cor.s));
        fx.sprite(gx, gy, gz, 300, 300, 0, 0.8, 0.9, 1.0, 0.4 * (1 - 0.5 * cor.s));

        // --- o destino crescendo à frente no fim da corrente ---
        if (engole > 0.01) {
            // The destination is cyan when heading back or on an aprendiz path not bound for
            // Bills, and BILLS otherwise.
            double[] cl = cor.volta || (cor.aprendiz && !cor.destinoBills) ? CIANO : BILLS;
            q.p(2400, 0, 20, tmp3);
            double cx = olho[0] + (tmp3[0] - q.ox), cy = olho[1] + (tmp3[1] - q.oy),
                    cz = olho[2] + (tmp3[2] - q.oz);
            fx.halo(cx, cy, cz, 5 + 30 * engole * engole, cl[0], cl[1], cl[2], 0.25 + 0.5 * engole);
            fx.sprite(cx, cy, cz, 260 + 900 * engole, 260 + 900 * engole, 0, 1, 0.9, 1.0, 0.55 * engole);
            fx.estrela(cx, cy, cz, 520 * engole, 520 * engole, cor.tempo * 0.2, 1, 1, 1, 0.8 * engole);
        }

        // --- as passagens da viagem cruzando ao lado ---
        if (!cor.curta && cor.taxa > 1e-6) {
            for (int i = 0; i < ViagemRoteiro.PASSAGENS.length; i++) {
                // a is s measured from the passage in units of taxa. Each passage is drawn for a
                // in [-0.25, 0.7], sliding from x = 120 to x = -241 past the player.
                double a = (cor.s - ViagemRoteiro.PASSAGENS[i]) / cor.taxa;
                if (a < -0.25 || a > 0.7) continue;
                double colar = (i % 2 == 0 ? -1 : 1) * (4.2 + 1.5 * hash(i, 31));
                double altura = 1.0 + 3.2 * hash(i, 32);
                double dxW = 120 - 380 * (a + 0.25);
                double alfa = smooth(-0.25, -0.10, a) * (1 - smooth(0.45, 0.70, a));
                for (int j = 0; j < 6; j++) q.p(dxW + j * 9.0, colar, altura, bufA[j]);
                double[] cg = (i % 3 == 0 && !cor.aprendiz) ? OURO : CIANO;
                // Width divides by 6 but alpha by 5, so the last of the 6 points has zero alpha.
                fx.glow(bufA, 6, t -> 1.5 * (1 - t / 6.0), t -> alfa * 0.7 * (1 - t / 5.0), cg[0], cg[1], cg[2], false);
                fx.nucleo(bufA, 6, t -> 0.35 * (1 - t / 6.0), t -> alfa * (1 - t / 5.0), 1, 1, 1, false, false);
                fx.estrela(bufA[0][0], bufA[0][1], bufA[0][2], 4.5, 4.5, cor.tempo * 4.0, 1, 1, 1, alfa);
            }
        }

        // --- a faixa de surfe ---
        if (cor.surfe && !cor.curta) faixa(fx, cor);
    }

    /** Distância à frente da câmera de um ponto da faixa a {@code dist} adiante. */
    public static double frenteDaFaixa(double dist) {
        // 1.5 plus 46 per unit, so the strip's far end at 2.6 sits 121.1 ahead.
        return 1.5 + dist * 46.0;
    }

    /** A faixa dourada seguindo o centro da corrente, com anéis a cruzar. Usa só buffers estáticos. */
    private static void faixa(PincelFx fx, Corrente cor) {
        ViagemRoteiro.Quadro q = cor.q;
        // The clamp keeps the samples spaced and the alc division finite when taxa is zero.
        double dist = Math.max(1e-5, cor.taxa);
        double[] col = OURO;
        final int N = 27;
        int n = 0;
        // Takes 27 samples, 0.1 · taxa apart in s, and draws them at forward fractions 0 to 2.6. A
        // null center breaks the strip: the run so far is drawn if it has at least 2 points, and a
        // new run starts.
        for (int i = 0; i < N; i++) {
            double f = cor.s + i * 0.1 * dist;
            double[] c = ViagemCorrentes.centro(cor.semente, f);
            if (c == null) {
                if (n >= 2) riscarFaixa(fx, n, col, cor);
                n = 0;
                continue;
            }
            q.p(frenteDaFaixa(i * 0.1), c[0], c[1] + 1.05, bufA[n]);
            // riscarFaixa reads this fraction for width, fade and dot placement. Since anel below
            // overwrites bufB, the strip must be drawn before the rings.
            bufB[n][0] = i * 0.1; // quanto à frente está o ponto
            n++;
        }
        if (n >= 2) riscarFaixa(fx, n, col, cor);

        // --- os anéis espaçados ao longo da faixa ---
        double gStep = 0.55 / Math.max(4.0, cor.correnteS);
        double gf0 = Math.ceil(cor.s / gStep) * gStep;
        for (int i = 0; i < 6; i++) {
            double f = gf0 + i * gStep;
            double alc = (f - cor.s) / dist;
            // alc uses the strip's own scale, so rings stop where the strip ends at 2.6. They fade
            // in over the first 0.25 and out from 1.8.
            if (alc > 2.6) break;
            double[] c = ViagemCorrentes.centro(cor.semente, f);
            if (c == null) continue;
            double alfa = (1 - smooth(1.8, 2.6, alc)) * smooth(0.0, 0.25, alc);
            q.p(frenteDaFaixa(alc), c[0], c[1] + 1.05, tmp3);
            anel(fx, tmp3[0], tmp3[1], tmp3[2], 1.52, 0.15, alfa * 0.95, col, q.fx, 0, q.fz);
        }
    }

    /** Desenha um trecho contínuo da faixa com os {@code n} pontos de {@code bufA}. */
    private static void riscarFaixa(PincelFx fx, int n, double[] col, Corrente cor) {
        double t = cor.tempo;
        // Outside the corrente the strip is dimmed to 62%.
        double ex = cor.dentro ? 1.0 : 0.62;
        // tubo + núcleo branco
        fx.glow(bufA, n, k -> 2.6 - 1.2 * bufB[k][0] / 2.6,
                k -> ex * 0.55 * (1 - smooth(1.7, 2.6, bufB[k][0])) * smooth(0, 0.2, bufB[k][0] + 0.1),
                col[0], col[1], col[2], false);
        fx.nucleo(bufA, n, k -> 0.42, k -> ex * 0.9 * (1 - smooth(1.7, 2.6, bufB[k][0]))
                        * (0.75 + 0.25 * Math.sin(bufB[k][0] * 9 + t * 14)),
                1, 1, 1, false, false);
        // pontos brancos correndo pela faixa
        for (int i = 0; i < 10; i++) {
            // Ten dots 0.26 apart fill the 2.6 cycle evenly and slide toward the camera at 1.6 per
            // time unit.
            double f = mod(i * 0.26 - t * 1.6, 2.6);
            // acha o segmento que contém f e interpola
            int s = -1;
            // A dot whose fraction falls outside this run is skipped.
            for (int j = 0; j < n - 1; j++) if (bufB[j][0] <= f && f <= bufB[j + 1][0]) { s = j; break; }
            if (s < 0) continue;
            // Guards against a zero-length segment.
            double u = (f - bufB[s][0]) / Math.max(1e-6, bufB[s + 1][0] - bufB[s][0]);
            fx.ponto(bufA[s][0] + (bufA[s + 1][0] - bufA[s][0]) * u,
                    bufA[s][1] + (bufA[s + 1][1] - bufA[s][1]) * u,
                    bufA[s][2] + (bufA[s + 1][2] - bufA[s][2]) * u,
                    1, 0.98, 0.9, 0.9 * (1 - smooth(1.9, 2.6, f)), 0.16);
        }
    }

    // ===================== em volta do jogador =====================

    /**
     * Os efeitos junto ao jogador: fios de ki em espiral, a estrela à frente, o rastro, os anéis
     * que ele atravessa, as faíscas e, com impulso, os riscos dourados.
     */
    public static void perto(PincelFx fx, Corrente cor) {
        ViagemRoteiro.Quadro q = cor.q;
        double[] olho = fx.olho();
        double lat = cor.latD + 0.24;
        double alt = cor.latC + 1.05;
        double t = cor.tempo;
        // ritmo scales the effects from 0.55 at rest to 1.0 at vel 120 and above.
        double ritmo = 0.55 + 0.45 * Math.min(1.0, cor.vel / 120.0);
        int fios = cor.aprendiz ? 5 : 8;
        double escala = cor.aprendiz ? 0.62 : 1.0;

        // os fios em espiral abrindo para trás
        for (int j = 0; j < fios; j++) {
            double ang = j * Math.PI * 2.0 / fios + t * 0.9;
            for (int k = 0; k < 20; k++) {
                double u = k / 19.0;
                // Strands run from 2.3 ahead to 17.2 behind. The radius opens over the first 1/2.4
                // of the length, then narrows, with a wobble that grows toward the tail.
                double x = 2.3 - 19.5 * Math.pow(u, 1.25);
                double r = (Math.pow(Math.sin(Math.PI / 2 * Math.min(1.0, u * 2.4)), 0.8) * (1.42 - 0.5 * u)
                        + 0.22 * u * Math.sin(t * 3.1 + j * 1.7 + u * 6.5)) * escala;
                double a = ang + u * 1.7;
                q.p(x, lat + Math.cos(a) * r, alt + Math.sin(a) * r * 0.94, bufA[k]);
                double dx = bufA[k][0] - olho[0];
                double dy = bufA[k][1] - olho[1];
                double dz = bufA[k][2] - olho[2];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // apaga e afina perto do olho
                bufB[k][0] = smooth(1.6, 6.5, d);
                bufB[k][1] = Math.max(0.25, Math.min(1.0, d / 9.0));
            }
            double[] tom = cor.aprendiz ? APRENDIZ_FIOS[j % APRENDIZ_FIOS.length]
                    : cor.impulso > 0.25 ? (j & 1) == 0 ? OURO : CIANO : (j & 1) == 0 ? CIANO : VIOLETA;
            double forca = ritmo * tremor(cor, 20 + j);
            double impulso = cor.impulso;
            // min(1, k / 2) fades in the first two points. Width grows toward the tail and is
            // scaled down near the eye through bufB.
            fx.glow(bufA, 20, k -> (0.3 + 0.75 * k / 19.0) * bufB[k][1],
                    k -> forca * (0.42 + 0.18 * impulso) * Math.pow(1.0 - k / 19.0, 1.1) * Math.min(1.0, k / 2.0)
                            * bufB[k][0], tom[0], tom[1], tom[2], false);
            if ((j & 1) == 0) {
                fx.nucleo(bufA, 20, k -> 0.08,
                        k -> forca * 0.75 * (1.0 - smooth(0.25, 0.6, k / 19.0)) * Math.min(1.0, k / 2.0)
                                * bufB[k][0], 1, 1, 1, false, false);
            }
        }

        // a estrela à frente (o astrolábio na Via do Aprendiz)
        q.p(2.45, lat, alt + 0.1, tmp3);
        if (cor.aprendiz) {
            ViaAprendizFx.astrolabio(fx, tmp3[0], tmp3[1], tmp3[2], 0.55, t, 0.9 * ritmo);
        } else {
            fx.estrela(tmp3[0], tmp3[1], tmp3[2], 1.9 + 0.25 * Math.sin(t * 7.0), 1.9 + 0.25 * Math.sin(t * 7.0),
                    t * 1.3, 1, 1, 1, 0.85 * ritmo);
            fx.sprite(tmp3[0], tmp3[1], tmp3[2], 3.4, 3.4, 0, 0.75, 0.94, 1.0, 0.5 * ritmo);
        }

        // o rastro largo para trás, só visível longe do olho
        for (int k = 0; k < 7; k++) {
            q.p(1.5 - k * 6.5, lat, alt, bufA[k]);
            double dx = bufA[k][0] - olho[0];
            double dy = bufA[k][1] - olho[1];
            double dz = bufA[k][2] - olho[2];
            // Trail alpha ramps from 0 within 7 of the eye to full beyond 24.
            bufB[k][0] = smooth(7.0, 24.0, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        double rastro = ritmo * tremor(cor, 30);
        double largura = cor.aprendiz ? 0.6 : 1.0;
        fx.glow(bufA, 7, k -> (2.4 + k * 0.9) * largura, k -> rastro * 0.34 * (1.0 - k / 6.0) * bufB[k][0],
                CIANO[0], CIANO[1], CIANO[2], false);

        // o brilho no jogador, só quando a câmera está longe
        q.p(0.4, lat, alt, tmp3);
        // The glow on the player appears only when the camera is 12 to 40 or more away.
        double longe = smooth(12.0, 40.0,
                Math.sqrt((tmp3[0] - olho[0]) * (tmp3[0] - olho[0]) + (tmp3[1] - olho[1]) * (tmp3[1] - olho[1])
                        + (tmp3[2] - olho[2]) * (tmp3[2] - olho[2])));
        if (longe > 0.01) {
            fx.sprite(tmp3[0], tmp3[1], tmp3[2], 9.0, 9.0, 0, 0.8, 0.95, 1.0, 0.7 * longe * ritmo);
            fx.estrela(tmp3[0], tmp3[1], tmp3[2], 5.0, 5.0, t * 0.6, 1, 1, 1, 0.8 * longe * ritmo);
        }

        // os dois anéis em volta do jogador
        q.p(0.9, lat, alt, tmp3);
        anel(fx, tmp3[0], tmp3[1], tmp3[2], 1.55 * (cor.aprendiz ? 0.75 : 1.0), 0.05, 0.16 * ritmo * tremor(cor, 40),
                CIANO, q.fx, 0, q.fz);
        q.p(-0.7, lat, alt, tmp3);
        anel(fx, tmp3[0], tmp3[1], tmp3[2], 1.42 * (cor.aprendiz ? 0.75 : 1.0), 0.05, 0.12 * ritmo * tremor(cor, 41),
                cor.aprendiz ? BRANCO : VIOLETA, q.fx, 0, q.fz);

        // faíscas passando pelo jogador
        for (int k = 0; k < 30; k++) {
            // Sparks loop over a run 26 long, from x = 5 down to -21, each at its own hashed
            // speed.
            double x = 5.0 - mod(hash(k, 41) * 26.0 + t * (30.0 + 22.0 * hash(k, 42)), 26.0);
            double a = hash(k, 43) * Math.PI * 2.0;
            double r = 1.5 + 1.2 * hash(k, 44);
            q.p(x, lat + Math.cos(a) * r, alt + Math.sin(a) * r, tmp3);
            fx.ponto(tmp3[0], tmp3[1], tmp3[2], 0.9, 0.97, 1.0, 0.7 * ritmo * (1.0 - smooth(-18.0, -21.0, x)),
                    0.05 + 0.04 * hash(k, 45));
        }

        // riscos dourados do impulso
        if (cor.impulso > 0.05) {
            for (int k = 0; k < 7; k++) {
                double a = k * Math.PI * 2.0 / 7.0 + t * 2.2;
                double r = 1.15;
                // Streaks loop over the 9 units behind x = 1.5. The tail point, 3.2 behind the
                // head, gets zero alpha, so each streak fades toward its back.
                double x = 1.5 - mod(t * 16.0 + k * 2.3, 9.0);
                q.p(x, lat + Math.cos(a) * r, alt + Math.sin(a) * r, bufA[0]);
                q.p(x - 3.2, lat + Math.cos(a + 0.25) * r * 1.05, alt + Math.sin(a + 0.25) * r * 1.05, bufA[1]);
                double impulso = cor.impulso;
                fx.glow(bufA, 2, i -> 0.16, i -> impulso * (i == 0 ? 0.75 : 0.0), OURO[0], OURO[1], OURO[2], false);
            }
        }
    }
}
