package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * Linha de câmera da chegada ao Abismo: os planos, a trajetória do corpo, os olhos que o
 * acompanham, os clipes e os sons. curta=true é a versão curta (saída da fenda e pouso).
 */
public final class ChegadaLinha {
    public static final double VEU_MIN = 0.7d;
    public static final double VEU_MAX = 6.0d;
    public static final double ABRE = 0.55d;
    // os planos
    public static final double C1 = 1.8d, C2 = 3.4d, C3 = 4.6d, C4 = 5.7d, DUR = 6.8d;
    // a viagem
    public static final double VOO_DE = 1.9d, VOO_ATE = 5.05d;
    public static final double BOCA = 4.0d;
    // a versão curta
    public static final double T1 = 1.0d, T_DUR = 2.4d;
    public static final double RESPIRO_MAX = 9.0d;
    public static final double DEVOLVE = 0.9d;
    public static final double DEVOLVE_CURTA = 0.6d;
    // o pouso
    public static final double POUSO_DE = 1.62d, POUSO_ATE = 2.5d;
    public static final double T_POUSO_DE = 0.3d, T_POUSO_ATE = 1.1d;
    // a espera alta: atrás da vaga e acima dela
    public static final double ESPERA_TRAS = 7.0d, ESPERA_ALTO = 5.0d;
    /**
     * √74 ≈ 8.60, the distance of espera() from the vaga when dFh is a unit horizontal vector.
     */
    public static final double ESPERA_DIST = Math.sqrt(ESPERA_TRAS * ESPERA_TRAS + ESPERA_ALTO * ESPERA_ALTO);
    private ChegadaLinha() {
    }

    // os cortes
    public static final int CORTE_ABERTO = 9;     // a sala inteira
    public static final int CORTE_FENDA = 10;     // a fenda no Abismo
    public static final int CORTE_VIAGEM = 11;    // a viagem
    public static final int CORTE_C2 = 12;        // o pouso de costas
    public static final int CORTE_C3 = 13;        // a grua
    public static final int CORTE_T1 = 21;        // saída da fenda (curta)
    public static final int CORTE_T2 = 22;        // pouso e ombro (curta)
    public static final int CORTE_RESPIRO = 13;   // o respiro
    public static final int CORTE_DEVOLVE = 31;   // a devolução: o ombro
    public static final double FENDA_RECUO = 70.0;
    public static final double PASSA_EM = 3.48;
    public static final double FENDA_LADO = 4.5;
    public static final int RISCOS = 7;
    public static final double RISCO_DUR = 1.7d;
    public static final double DE_PE_ATE = 3.4;

    public static double sat(double x) {
        return Math.max(0d, Math.min(1d, x));
    }

    /**
     * Needs a ≠ b. With a == b and x == a the division gives NaN, which passes through sat.
     */
    public static double ss(double a, double b, double x) {
        double t = sat((x - a) / (b - a));
        return t * t * (3d - 2d * t);
    }

    private static double[] mais(double[] p, double[] q, double k) {
        return new double[]{p[0] + q[0] * k, p[1] + q[1] * k, p[2] + q[2] * k};
    }

    private static double[] sobe(double[] p, double dy) {
        return new double[]{p[0], p[1] + dy, p[2]};
    }

    /**
     * The plane boundaries C1..C4 and DUR join end to end, so every instant from 0 to DUR falls in
     * some plane.
     */
    public static Plano[] planos(Palco p) {
        double[] D = p.vaga;
        if (p.curta) {
            return new Plano[]{
                new Plano(CORTE_T1, "saída da fenda (curta)", 0d, 1d,
                    sobe(mais(D, p.dF, -40d), 4d), sobe(mais(D, p.dF, -15d), 4d), sobe(D, 1.2), sobe(D, 1.2),
                    90d, 70d, 4d, 0d, 0.1, 2, 10d, false),
                Plano.de(CORTE_T2, "pouso e ombro, virado para o boss", 1.0, T_DUR,
                    p.v(-6d, 3d, 2d), p.v(-4.2, 2.2, 1d), sobe(D, 1.3), sobe(p.corpo, 8d),
                    62d, 70d, 1, 3d)
            };
        }
        double[] V = p.v(60d, 6d, 0d);
        double[] B = boca(p);
        ladoDaFenda(p);
        return new Plano[]{
            Plano.de(CORTE_ABERTO, "a sala inteira: os riscos cruzam o céu", 0d, C1,
                p.v(-40d, 15d, 36d), p.v(-37d, 14d, 33d), p.v(30d, 16d, -4d), p.v(30d, 15d, -4d),
                76d, 72d, 0, 10d),
            Plano.de(CORTE_FENDA, "a fenda no Abismo: o herói sai dela, grande", C1, C2,
                olhoNaFrente(p, corpo(p, C1), C1), olhoNaFrente(p, corpo(p, C2), C2),
                B, corpo(p, C2), 60d, 54d, 0, 4d),
            Plano.de(CORTE_VIAGEM, "a viagem: a praça se aproxima", C2, C3,
                olhoDaViagem(p, corpo(p, C2), C2), olhoDaViagem(p, corpo(p, C3), C3),
                sobe(D, 1.2), sobe(D, 1.2), 84d, 70d, 0, 6d).comTremor(0.12),
            Plano.de(CORTE_C2, "o pouso de costas, diante do sol negro", C3, C4,
                p.v(-4.4, 1.7, 2.7), p.v(-4d, 1.6, 2.5), p.v(30d, 6.8, -1.2), p.v(30d, 6.4, -1.2),
                54d, 50d, 1, 3d),
            Plano.de(CORTE_C3, "a grua: a praça e o escuro", C4, DUR,
                p.v(-4.5, 2.4, 1.8), p.v(-12d, 5d, 3d), p.v(30d, 6d, 0d), V,
                62d, 74d, 1, 10d)
        };
    }

    // o olho ao lado da fenda, no ponto em que o corpo passa por ela
    static double[] olhoDaFenda(Palco p, double t) {
        double[] M = corpo(p, PASSA_EM);
        double[] X = ladoDaFenda(p);
        // The side distance starts at 4.5 and shrinks by 0.4 per second, while the height rises by
        // 0.2 per second from 1 below.
        double k = FENDA_LADO - 0.4d * t;
        return new double[]{M[0] + X[0] * k, M[1] + (-1d + 0.2d * t), M[2] + X[2] * k};
    }

    // instante em que o risco i parte
    public static double riscoDe(int i) {
        // i*7%3 cycles 0,1,2, which staggers starts by 0.11. For example i=1 starts at 0.57, and
        // i=6 at 2.26, ending at 3.96.
        return 0.1d + 0.36d * i + 0.11d * (i * 7 % 3);
    }

    // pseudo-aleatório determinístico em [0, 1)
    private static double h01(int i, int salt) {
        // Each salt gives a separate stream per risco, so start, end, height and arc don't move
        // together.
        return Math.abs(Math.sin(i * 12.9898 + salt * 78.233) * 43758.5453) % 1d;
    }

    // de onde o risco sai (junto à fenda) e onde chega (em volta da praça)
    public static double[] riscoSai(Palco p, int i) {
        double[] X = ladoDaFenda(p);
        // The start spreads ±13 across the slit and ±7 in height.
        double j = (h01(i, 1) - 0.5) * 26d, k = (h01(i, 2) - 0.5) * 14d;
        return new double[]{p.fenda[0] + X[0] * j, p.fenda[1] + k, p.fenda[2] + X[2] * j};
    }

    public static double[] riscoChega(Palco p, int i) {
        // Arrival radius lies in [16, 46), and height 3 to 19 above the praça.
        double ang = h01(i, 3) * Math.PI * 2d, raio = 16d + 30d * h01(i, 4);
        return new double[]{p.praca[0] + Math.cos(ang) * raio, p.praca[1] + 3d + 16d * h01(i, 5), p.praca[2] + Math.sin(ang) * raio};
    }

    // posição do risco i no instante t (null fora da sua janela)
    public static double[] risco(Palco p, int i, double t) {
        double L = (t - riscoDe(i)) / RISCO_DUR;
        if (L < 0d || L > 1d) return null;
        // Ease-out: L=0.5 already gives s≈0.71.
        double s = 1d - Math.pow(1d - L, 1.8); // arranca rápido e desacelera
        double[] posa = Plano.mix(riscoSai(p, i), riscoChega(p, i), s);
        // arco para cima no meio do caminho
        posa[1] += Math.sin(Math.PI * s) * (6d + 8d * h01(i, 6));
        return posa;
    }

    public static double[] boca(Palco p) {
        return mais(p.fenda, p.dF, 4d);
    }

    // perpendicular horizontal à direção da fenda
    static double[] ladoDaFenda(Palco p) {
        // The vector is rotated 90° in the horizontal plane, so its dot product with dFh is zero
        // and its length equals that of dFh.
        return new double[]{-p.dFh[2], 0d, p.dFh[0]};
    }

    // direção unitária do movimento do corpo no instante t
    static double[] rumo(Palco p, double t) {
        if (!p.curta && ChegadaVoo.novo()) {
            // t is held at VOO_DE or later, so before departure the camera already faces the first
            // tangent of the flight.
            double[] v = ChegadaVoo.tangente(boca(p), p.vaga, Math.max(t, VOO_DE));
            double m = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            if (m > 1e-6) return new double[]{v[0] / m, v[1] / m, v[2] / m};
        }
        // Central difference over ±0.03 s. At the edges of the flight one sample may be clamped,
        // which shortens the step but keeps the direction.
        double[] a = corpo(p, t - 0.03), b = corpo(p, t + 0.03);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This returns p.dF itself rather than a copy, so callers must not write into the result.
        // It is the fallback whenever the body is standing still, as before VOO_DE or after
        // VOO_ATE on the old path, where caminho returns fixed endpoints.
        return m < 1e-6 ? p.dF : new double[]{dx / m, dy / m, dz / m};
    }

    // o olho atrás e ao lado do corpo durante a viagem
    public static double[] olhoDaViagem(Palco p, double[] c, double t) {
        double[] r = rumo(p, t);
        double[] X = ladoDaFenda(p);
        if (ChegadaVoo.novo()) return new double[]{
            c[0] - r[0] * 6.2 + X[0] * 3.6,
            c[1] - r[1] * 6.2 + 2d,
            c[2] - r[2] * 6.2 + X[2] * 3.6
        };
        return new double[]{
            c[0] - r[0] * 8.5 + X[0] * 1.6,
            c[1] - r[1] * 8.5 + 3d,
            c[2] - r[2] * 8.5 + X[2] * 1.6
        };
    }

    // cortes em que o foco é o corpo
    public static boolean focoNoCorpo(int id) {
        // Must stay in step with olhoQueSegue, which returns non-null only for the cuts accepted
        // in olhoNoCorpo.
        return id == CORTE_FENDA;
    }

    // cortes em que o olho acompanha o corpo
    public static boolean olhoNoCorpo(int id) {
        return id == CORTE_VIAGEM || id == CORTE_FENDA;
    }

    // o olho à frente do corpo, olhando-o vir
    public static double[] olhoNaFrente(Palco p, double[] c, double t) {
        // Up to 1.95, just after VOO_DE (1.9), the body has barely left the mouth on the old path,
        // so the slit direction stands in for rumo.
        double[] r = t < 1.95d && !ChegadaVoo.novo() ? p.dF : rumo(p, t);
        double[] X = ladoDaFenda(p);
        double k = 6.5 - (ChegadaVoo.novo() ? ChegadaVoo.empurra(t) : 0d);
        return new double[]{
            c[0] + r[0] * k + X[0] * 2.2,
            c[1] + r[1] * k + 1.4d,
            c[2] + r[2] * k + X[2] * 2.2
        };
    }

    // qual olho acompanha o corpo neste corte (null = nenhum)
    public static double[] olhoQueSegue(Palco p, int id, double[] corpo, double t) {
        if (id == CORTE_VIAGEM) return olhoDaViagem(p, corpo, t);
        if (id == CORTE_FENDA) return olhoNaFrente(p, corpo, t);
        return null;
    }

    public static Plano respiro(Palco p) {
        return Plano.de(CORTE_RESPIRO, "respiro: o escuro", 0d, RESPIRO_MAX,
            p.v(-12d, 5d, 3d), p.v(-10d, 4.4, 2.6), p.v(60d, 6d, 0d), p.v(60d, 9d, 0d),
            74d, 70d, 0, 10d);
    }

    public static Plano devolucao(Palco p, double[] a, double[] b, double fov, double dur) {
        return Plano.de(CORTE_DEVOLVE, "devolução: o ombro", 0d, dur,
            a, p.v(-3.6, 2.1, 0d), b, alvoDoJogador(p), fov, 70d, 1, 2d);
    }

    // alvo do olhar do jogador: o corpo, com a subida limitada pela distância horizontal
    public static double[] alvoDoJogador(Palco p) {
        double apport = Math.hypot(p.corpo[0] - p.vaga[0], p.corpo[2] - p.vaga[2]);
        // The rise is clamped to ±0.70 of the horizontal distance, about 35°. With the body 5
        // blocks away the eye rises at most 3.5. A body straight above the vaga gives dy = 0.
        double dy = Math.max(-0.70 * apport, Math.min(0.70 * apport, p.corpo[1] + 6d - (p.vaga[1] + 1.6)));
        return new double[]{p.corpo[0], p.vaga[1] + 1.6 + dy, p.corpo[2]};
    }

    public static double[] espera(Palco p) {
        return sobe(mais(p.vaga, p.dFh, -ESPERA_TRAS), ESPERA_ALTO);
    }

    // a posição do corpo no instante t
    public static double[] corpo(Palco p, double t) {
        if (!p.curta) return caminho(boca(p), p.vaga, t);
        double aD = T_POUSO_DE, bD = T_POUSO_ATE;
        double[] A = espera(p);
        if (t <= aD) return new double[]{A[0], A[1] + Math.sin(t * 2.4d) * 0.12d, A[2]}; // pairando
        // Returns a copy so callers can change it without touching the vaga.
        if (t >= bD) return p.vaga.clone();
        double u = (t - aD) / (bD - aD);
        // Ease-out toward the vaga, reaching it exactly at T_POUSO_ATE.
        double s = 1d - Math.pow(1d - u, 2.6);
        return Plano.mix(A, p.vaga, s);
    }

    public static double[] caminho(double[] a, double[] b, double t) {
        if (ChegadaVoo.novo()) return ChegadaVoo.caminho(a, b, t);
        if (t <= VOO_DE) return a.clone();
        if (t >= VOO_ATE) return b.clone();
        double u = (t - VOO_DE) / (VOO_ATE - VOO_DE);
        double s = u * u * (3d - 2d * u);
        double[] p = Plano.mix(a, b, s);
        // The arc peaks 5 blocks high at the middle of the flight and is zero at both ends.
        p[1] += Math.sin(Math.PI * s) * 5d; // arco do voo
        return p;
    }

    // ponto a 4 blocos de a, na direção de b
    public static double[] bocaPara(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Points closer than 0.001 apart have no direction, so a itself is returned.
        return m < 0.001 ? a.clone() : new double[]{a[0] + dx / m * 4d, a[1] + dy / m * 4d, a[2] + dz / m * 4d};
    }

    public static boolean noAr(Palco p, double t) {
        return t < (p.curta ? T_POUSO_ATE : VOO_ATE);
    }

    // pra onde o corpo aponta (null = orientação livre)
    public static double[] direcaoDoCorpo(Palco p, double t) {
        if (!p.curta && ChegadaVoo.novo())
            return ChegadaVoo.direcao(boca(p), p.vaga, t, p.dB);
        if (!p.curta) {
            // Orientation is released at 4.75, 0.3 s before VOO_ATE (5.05), so the landing clip
            // can turn the body freely.
            if (t < VOO_DE || t > 4.75d) return null;
            double[] r = rumo(p, t);
            if (t >= C2) return r;
            // antes de C2 o corpo sobe inclinado
            double dx = r[0] * 0.58, dy = 1d, dz = r[2] * 0.58;
            double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
            return new double[]{dx / m, dy / m, dz / m};
        }
        // The short version also lets go 0.3 s before landing, at 0.8.
        if (t < T_POUSO_DE || t > T_POUSO_ATE - 0.3d) return null;
        double[] A = espera(p);
        double dx = p.vaga[0] - A[0], dy = p.vaga[1] - A[1], dz = p.vaga[2] - A[2];
        double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return m < 1e-6 ? null : new double[]{dx / m, dy / m, dz / m};
    }

    // a animação do corpo no instante t
    public static String clipe(Palco p, double t) {
        if (!p.curta && ChegadaVoo.novo()) return ChegadaVoo.clipe(t);
        double fim = p.curta ? T_POUSO_ATE : VOO_ATE;
        // The checks run in order. Full version: investida before 3.4, super_flecha before 4.7,
        // landing before 5.6, then the pose. The short version skips investida: super_flecha
        // before 0.75, landing before 1.65.
        if (!p.curta && t < C2) return "voo.p.investida";
        if (t < fim - 0.35d) return "voo.p.super_flecha";
        if (t < fim + 0.55d) return "voo.pouso";
        return "duelo.pose_flutua_d";
    }

    public static double iris(double t) {
        return ss(0d, ABRE, t);
    }

    public static double dur(Palco p) {
        return p.curta ? T_DUR : DUR;
    }

    // os sons pela linha do tempo
    public static EntradaLinha.Som[] sons(Palco p) {
        // aC is the landing instant. Arrival and impact sound 0.03 before it. The fall whoosh
        // plays at 3.5 in the full version and at 0.2 in the short one.
        double aC = p.curta ? T_POUSO_ATE : VOO_ATE, bC = p.curta ? 0.3d : 3.6d;
        return new EntradaLinha.Som[]{
            new EntradaLinha.Som("halloween_portal_whoosh", p.curta ? 0d : VOO_DE - 0.1d, 0.65f, 0.90f, 0d, 0d, 0d),
            new EntradaLinha.Som("champions_fall_whoosh", Math.max(0d, bC - 0.1d), 0.85f, 1.05f, 0d, 0d, 0d),
            new EntradaLinha.Som("travessia_saida_chegada", aC - 0.03d, 0.9f, 1.0f, 0d, 0d, 0d),
            new EntradaLinha.Som("champions_ground_impact", aC - 0.03d, 0.42f, 1.20f, 0d, 0d, 0d)
        };
    }

    public static final EntradaLinha.Som[] SONS_CARTAO = {
        new EntradaLinha.Som("amanhecer_cartao", 0d, 0.60f, 1.00f, 0d, 0d, 0d),
        new EntradaLinha.Som("halloween_boom_sub", 0d, 0.50f, 1.00f, 0d, 0d, 0d),
    };

    public static final EntradaLinha.Som SOM_VEU =
        new EntradaLinha.Som("halloween_portal_loop", 0d, 0.22f, 0.80f, 0d, 0d, 0.40d);
}
