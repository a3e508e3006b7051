package com.dragonminez.champions.colheita.amanhecer;

/** Puro atrás da noite volumétrica: a bolha noturna, lida por curvas e
 *  estados via {@link Fonte}, e a opacidade do véu ao longo do raio
 *  câmera→ponto (1 − exp(−K·corda)). */
public final class AmNoiteVolumeCalc {
    private AmNoiteVolumeCalc() {}

    public static final int VERSAO = 1;

    /** Tetos de opacidade: terreno e céu. */
    public static final double TETO_TERRENO = 0.85;
    public static final double TETO_CEU = 0.985;
    /** Espessuras por bloco: dentro e fora da bolha. */
    public static final double K_DENTRO = 0.035;
    public static final double K_FORA = 0.06;
    /** Teto da corda fora da bolha (blocos). */
    public static final double CORDA_MAX = 900;
    /** Distância longe (blocos). */
    public static final double LONGE = 4000;

    /** Paletas: 0 violeta, 1 índigo, 2 vinho, 3 breu. */
    public static final String[] PALETAS = {"violeta", "indigo", "vinho", "breu"};
    /** [paleta][canal] = cor RGB. */
    static final double[][][] COR = {
        {{0.020, 0.006, 0.058}, {0.052, 0.014, 0.125}, {0.92, 0.80, 1.00}},
        {{0.005, 0.010, 0.044}, {0.016, 0.028, 0.105}, {0.78, 0.86, 1.00}},
        {{0.034, 0.005, 0.024}, {0.070, 0.012, 0.055}, {1.00, 0.78, 0.74}},
        {{0.0022, 0.0016, 0.005}, {0.0048, 0.0034, 0.0105}, {0.70, 0.66, 0.90}},
    };

    /** Nome → índice na paleta (−1 se ausente ou desconhecido). */
    public static int paleta(String id) {
        if (id == null) return -1;
        for (int i = 0; i < PALETAS.length; i++)
            if (PALETAS[i].equals(id)) return i;
        return -1;
    }

    /** Cor da paleta (cópia). */
    public static double[] cor(int paleta, int canal) {
        // Returns a copy so callers cannot alter the table. paleta must be 0..3 and canal 0..2, so
        // a −1 from paleta() must be resolved first.
        return COR[paleta][canal].clone();
    }

    /** Valor padrão de cada curva. */
    public static double padrao(String no) {
        // no must not be null; a switch on a null String throws.
        switch (no) {
            case "noite.bolha.estrelas":
            case "noite.bolha.ceu":
            case "ceu.eclipse.escala":
            case "noite.bolha.k":
                return 1.0;
            case "clash.pos":
                return 0.5;
            default:
                return 0.0;
        }
    }

    /** A superfície que separa regra de mundo. */
    public interface Fonte {
        double curva(String no, double padrao);
        boolean temCurva(String no);
        String estado(String no);
        /** Vetor nomeado, ou null. */
        double[] vetor(String no);
        /** Posição do ator, ou null. */
        double[] ator(String id);
        /** Posição da âncora do show, ou null. */
        double[] ancora(String nome);
        /** Diretor em palco. */
        boolean palco();
    }

    /** Estado da bolha numa frame. */
    public static final class Bolha {
        public double dens;     // densidade (0..0.85)
        public double R;        // raio de mundo já incluso o empurra
        public double borda;
        public double racha, ouro, estrelas, ceu, luz, boca;
        public double k;           // multiplicador da espessura (1 = padrão)
        public final double[] C = new double[3];
        public boolean fora;       // noite.bolha.modo
        public int paleta;         // noite.bolha.paleta, ou a do modo
        /** Espessura efetiva por bloco. */
        public double K() { return (fora ? K_FORA : K_DENTRO) * k; }
    }

    /** Curva com o padrão do nó. */
    static double cv(Fonte f, String no) {
        return f.curva(no, padrao(no));
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }

    public static double clamp01(double v) {
        return Double.isNaN(v) ? 0 : clamp(v, 0, 1);
    }

    /** Lê a bolha da frame (null = sem bolha). Com choque, o raio cresce até
     *  alcançar o ponto de choque; sem {@code choque}, ele vai de portal até
     *  a {@code boca} (ausente = âncora rei +24) pela curva clash.pos. */
    public static Bolha ler(Fonte f, double[] choque, double[] boca) {
        double dens = clamp(cv(f, "noite.bolha.densidade"), 0, 0.85);
        // Density is capped at 0.85 before the cutoff test. Below 0.002, or with the director on
        // stage, there is no bubble.
        if (dens < 0.002 || f.palco()) return null;
        double[] c = f.vetor("noite.bolha.centro");
        // Copied so the actor offset added below cannot change the array the Fonte returned.
        if (c != null) c = c.clone();
        else { double[] a = f.ancora("arena");
            // Without a centre vector or an arena anchor, the bubble sits at the origin.
            c = a != null ? a.clone() : new double[]{0, 0, 0}; }
        // centro relativo ao ator, quando houver.
        String at = f.estado("noite.bolha.ator");
        double[] ap = at != null && !at.isEmpty() ? f.ator(at) : null;
        if (ap != null) { c[0] += ap[0]; c[1] += ap[1]; c[2] += ap[2]; }
        double R = Math.max(0, cv(f, "noite.bolha.raio")
                + cv(f, "noite.bolha.empurra"));
        double kCh = clamp(cv(f, "noite.bolha.choque"), 0, 1);
        if (kCh > 0.001) {
            double[] pc = choque;
            if (pc == null) {
                double[] portalP = pontoAnc(f, "portal", 0, 0, 0);
                double[] bocaP = boca != null ? boca
                        : pontoAnc(f, "rei", 0, 24, -3);
                double u = clamp(cv(f, "clash.pos"), 0, 1);
                pc = new double[]{portalP[0] + (bocaP[0] - portalP[0]) * u,
                                  portalP[1] + (bocaP[1] - portalP[1]) * u,
                                  portalP[2] + (bocaP[2] - portalP[2]) * u};
            }
            // Blends the radius toward reaching the clash point. Example: kCh=0.5, R=10, distance
            // 30 gives 5 + 20 = 25.
            R = R * (1 - kCh) + (dist(c, pc) + R) * kCh;
        }
        boolean fora = "fora".equals(f.estado("noite.bolha.modo"));
        // In outside mode the bubble survives a near-zero radius; R is still floored at 0.01
        // below.
        if (!fora && R < 0.05) return null;
        Bolha B = new Bolha();
        B.dens = dens;
        B.R = Math.max(0.01, R);
        B.C[0] = c[0]; B.C[1] = c[1]; B.C[2] = c[2];
        B.fora = fora;
        int p = paleta(f.estado("noite.bolha.paleta"));
        // Without a known palette name, outside mode uses indigo and inside mode uses violet.
        B.paleta = p >= 0 ? p : (fora ? 1 : 0);
        B.borda = clamp(cv(f, "noite.bolha.borda"), 0, 1);
        B.racha = clamp(cv(f, "noite.bolha.racha"), 0, 1);
        B.ouro = clamp(cv(f, "noite.bolha.ouro"), 0, 1);
        B.estrelas = clamp(cv(f, "noite.bolha.estrelas"), 0, 1);
        B.ceu = clamp(cv(f, "noite.bolha.ceu"), 0, 1.15);
        B.luz = clamp(cv(f, "noite.bolha.luz"), 0, 1);
        B.boca = clamp(cv(f, "noite.bolha.boca"), 0, 1);
        // k is read only when its curve exists, and is then held to 0.05..4.
        B.k = f.temCurva("noite.bolha.k")
                ? clamp(cv(f, "noite.bolha.k"), 0.05, 4) : 1;
        return B;
    }

    /** Âncora + deslocamento (sem âncora ou "o" = o próprio deslocamento). */
    static double[] pontoAnc(Fonte f, String anc, double x, double y, double z) {
        double[] a = anc != null && !"o".equals(anc)
                ? f.ancora(anc) : null;
        return a == null ? new double[]{x, y, z}
                : new double[]{a[0] + x, a[1] + y, a[2] + z};
    }

    static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Opacidade do véu no raio de cam até P. Dentro: pela corda do raio na
     *  esfera. Fora: pela distância de P à casca mais o trecho do raio fora
     *  da esfera (capado em CORDA_MAX). Sem bolha = 0. */
    public static double opacidade(double[] P, double[] cam, Bolha B) {
        if (B == null) return 0;
        double dx = P[0] - cam[0], dy = P[1] - cam[1], dz = P[2] - cam[2];
        double tC = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A point at the camera has no direction, and this avoids dividing by zero.
        if (tC < 1e-9) return 0;
        dx /= tC; dy /= tC; dz /= tC;
        double ox = cam[0] - B.C[0], oy = cam[1] - B.C[1], oz = cam[2] - B.C[2];
        // Ray-sphere test with a unit direction: the roots t = −b ± √(b² − c0) are the entry and
        // exit distances along the ray.
        double b = ox * dx + oy * dy + oz * dz;
        double c0 = ox * ox + oy * oy + oz * oz - B.R * B.R;
        double disc = b * b - c0;
        double h = disc > 0 ? Math.sqrt(disc) : 0;
        double t0 = -b - h, t1 = -b + h;
        double K = B.K();
        double dP = dist(P, B.C) - B.R;
        // o raio cruza a esfera à frente da câmera?
        boolean cruza = disc > 0 && t1 > 0;
        // With no crossing the whole ray lies outside the sphere.
        if (B.fora) {
            // trechos do raio fora da esfera: antes da entrada e depois da saída.
            double antes = cruza ? Math.max(0, Math.min(t0, tC)) : tC;
            double depois = cruza ? Math.max(0, tC - Math.max(t1, 0)) : 0;
            // The depth of P past the shell counts fully. The outside stretches of the ray count
            // only at 0.15 and at most CORDA_MAX.
            return B.dens * (1 - Math.exp(-K * (Math.max(dP, 0)
                + 0.15 * Math.min(antes + depois, CORDA_MAX))));
        }
        // The chord is clipped to the stretch between camera and P. Example: camera at the centre,
        // R=10, P at 20 gives chord 10, so with k=1 opacity is dens·(1−e^(−0.35)) ≈ 0.295·dens.
        double corda = cruza ? Math.max(0, Math.min(t1, tC) - Math.max(t0, 0)) : 0;
        return B.dens * (1 - Math.exp(-K * corda));
    }

    /** A lua pela escala do eclipse: {tamanho, fração 0..1 acima da escala 1}. */
    public static double[] lua(Fonte f) {
        double esc = f.temCurva("ceu.eclipse.escala")
                ? cv(f, "ceu.eclipse.escala") : 1;
        // Size is 0 until the scale passes 1.001. Scale 1.25 gives size ≈ 0.094 and fraction 0.5.
        return new double[]{esc > 1.001 ? 0.075 * esc : 0,
            clamp((esc - 1) / 0.5, 0, 1)};
    }

    /** Baixa a direção do eclipse rumo ao horizonte por {@code desce} (0..1)
     *  e renormaliza. */
    public static void desce(float[] ecl, double desce) {
        double d = clamp(desce, 0, 1);
        if (d <= 0) return;
        // At desce=1 the vertical part shrinks to 54% before renormalizing. The array changes in
        // place and is left as is for d=0 or a zero vector.
        double x = ecl[0], y = ecl[1] * (1 - 0.46 * d), z = ecl[2];
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l < 1e-9) return;
        ecl[0] = (float) (x / l);
        ecl[1] = (float) (y / l);
        ecl[2] = (float) (z / l);
    }

    /** Cintilação: 0.62 + 0.38·(0.5 + 0.5·sin(t·7.33))², piso 0.62. */
    public static double pisca(double tau) {
        // The result ranges over 0.62..1.0.
        return 0.62 + 0.38 * Math.pow(0.5 + 0.5 * Math.sin(tau * 7.33), 2);
    }

    /** Raio angular da boca pela distância, preso em [0.006, 0.09]. */
    public static double raioBoca(double dist) {
        // Distance 100 gives 0.036. At or below 40 it is 0.09, and at or above 600 it is 0.006.
        return clamp(3.6 / Math.max(dist, 1e-6), 0.006, 0.09);
    }
}
