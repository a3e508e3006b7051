/*
 * Colour, animation-timing and geometry math for the effect renderer, kept free of any drawing.
 * paletaDaCor derives every colour band from one input colour, and colunas, brilho and erupcao
 * pack four colours into 16 floats. estadoDoClipe reads an Info, where a NaN start time marks an
 * absent phase, and writes six values at the E_ indices. The Geo presets, foice and segmentoVar
 * describe the scythe and lance in a local x/y plane, which FxKiVar turns into matrices.
 */
package com.dragonminez.champions.armas.cliente.fx;

public final class FxKiCalc {
    private FxKiCalc() {}

    /**
     * Holds references to the colour bands as given, without copying them. Each 2D array is four
     * rgb triples, and the hdr values fill the w slots that colunas writes.
     */
    public static final class Paleta {
        public final double[][] rampa;
        public final double hdr;
        public final double[][] brilho;
        public final double hdrCentelha;
        public final double[][] bolha;
        public final double[][] fumaca;
        public final double hdrFumaca;
        public final double[] luz;

        public Paleta(double[][] rampa, double hdr, double[][] brilho, double hdrCentelha,
                      double[][] bolha, double[][] fumaca, double hdrFumaca, double[] luz) {
            this.rampa = rampa;
            this.hdr = hdr;
            this.brilho = brilho;
            this.hdrCentelha = hdrCentelha;
            this.bolha = bolha;
            this.fumaca = fumaca;
            this.hdrFumaca = hdrFumaca;
            this.luz = luz;
        }
    }

    /**
     * The default palette, whose smoke band paletaDaCor also reuses as the same array.
     */
    public static final Paleta AZUL = new Paleta(
            new double[][]{{1, 1, 1}, {0.627, 0.941, 0.969}, {0.435, 0.780, 0.922}, {0.369, 0.647, 0.910}},
            1.12,
            new double[][]{{0.435, 0.780, 0.922}, {0.392, 0.957, 0.961}, {1, 1, 1}, {0.204, 0.471, 0.875}},
            1.6,
            new double[][]{{0.86, 0.98, 1.0}, {0.52, 0.89, 0.97}, {0.30, 0.73, 0.94}, {0.20, 0.52, 0.85}},
            new double[][]{{1.0, 1.0, 1.0}, {0.46, 0.49, 0.54}, {0.27, 0.29, 0.34}, {0.118, 0.141, 0.188}},
            1.5,
            new double[]{0.561, 0.878, 1.0});

    public static final int PROJ_CRESCENTE = 0;
    public static final int PROJ_AGULHA = 1;
    public static final int PROJ_FOICE = 2;
    public static final int PROJ_DARDO = 3;

    /**
     * Lookups differ on unknown types: hasteComp treats anything but TIPO_LANCA as the scythe,
     * while segmentoVar treats anything but TIPO_CEIFA as the lance.
     */
    public static final int TIPO_LAMINA = 0;
    public static final int TIPO_CEIFA = 1;
    public static final int TIPO_LANCA = 2;

    /**
     * Slots of the six-element output array filled by estadoDoClipe.
     */
    public static final int E_FATOR = 0;
    public static final int E_ESTICA = 1;
    public static final int E_DISSOLVE = 2;
    public static final int E_INTENS = 3;
    public static final int E_ERUP = 4;
    public static final int E_ESFERA = 5;

    /**
     * Linear blend from a (k=0) to b (k=1) into a new array, so the preset colours are never
     * modified.
     */
    private static double[] mix(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /**
     * Scales the colour so its brightest channel is 1, then mixes it toward white B or black P by
     * fixed fractions. Example: (0.5, 0.25, 0) gives viva (1, 0.5, 0) and fundo (1, 0.625, 0.25).
     */
    public static Paleta paletaDaCor(double r, double g, double b) {
        double l = Math.max(r, Math.max(g, b));
        // A zero, negative or NaN maximum leaves the colour unscaled rather than dividing by it.
        if (!(l > 0)) l = 1;
        double[] viva = {Math.min(1, r / l), Math.min(1, g / l), Math.min(1, b / l)};
        double[] B = {1, 1, 1};
        double[] P = {0, 0, 0};
        double[] fundo = mix(viva, B, 0.25);
        double[] meio = mix(viva, B, 0.42);
        double[] claro = mix(viva, B, 0.68);
        double[] vivo = mix(viva, B, 0.30);
        return new Paleta(
                new double[][]{B, claro, meio, fundo}, 1.12,
                new double[][]{meio, vivo, B, mix(viva, P, 0.25)}, 1.6,
                new double[][]{claro, meio, fundo, mix(viva, P, 0.30)},
                AZUL.fumaca, 1.5,
                meio);
    }

    /**
     * Writes four colours as four groups of rgb plus w, so m needs 16 entries. The first group's w
     * is hdr0 and the other three are 1.
     */
    public static void colunas(double[][] cores, double hdr0, float[] m) {
        for (int i = 0; i < 4; i++) {
            m[i * 4] = (float) cores[i][0];
            m[i * 4 + 1] = (float) cores[i][1];
            m[i * 4 + 2] = (float) cores[i][2];
            m[i * 4 + 3] = i == 0 ? (float) hdr0 : 1f;
        }
    }

    public static void brilho(Paleta p, float[] m) {
        colunas(p.brilho, 1.0, m);
        // Puts the spark HDR into the w of the third group.
        m[11] = (float) p.hdrCentelha;
    }

    public static void erupcao(Paleta p, float[] m) {
        colunas(new double[][]{p.rampa[0], p.rampa[1], p.brilho[1], p.rampa[2]}, 1.4, m);
    }

    /**
     * Timing windows for one clip. Each end time is read only when its start is not NaN.
     */
    public static final class Info {
        public double nasceDe = Double.NaN, nasceAte;
        public double desfazDe = Double.NaN, desfazAte;
        public double esticaDe = Double.NaN, esticaAte, esticaFator = 1.0;
        public double erupcaoT = Double.NaN, erupcaoRaio = 2.4;
        public double cargaDe = Double.NaN, cargaAte;
        public double arrastoDe = Double.NaN, arrastoAte;
        public double renasceDe = Double.NaN, renasceAte;
        public int projForma = -1, perfura;
        public boolean volta;
        public double projComp = 2.2, projNivel2 = 1.4;
        public double[] normal;

        public boolean temNasce() { return !Double.isNaN(nasceDe); }
        public boolean temErupcao() { return !Double.isNaN(erupcaoT); }
        public boolean temArrasto() { return !Double.isNaN(arrastoDe); }
    }

    /**
     * Starts from a base size of (1+concentra)*(1+0.15*forma). Each active phase then scales fator
     * or raises erup and esfera through max, so overlapping pulses keep the strongest value. With
     * a null info only the base values are written, and every window length is floored at 0.01.
     */
    public static void estadoDoClipe(Info info, double t, double concentra, double forma,
                                     boolean comEstica, double[] o) {
        double fator = (1 + concentra) * (1 + forma * 0.15);
        double estica = 0, dissolve = 0;
        double intens = 1 + 0.25 * forma;
        double erup = 0, esfera = 0;
        if (info != null && info.temNasce()) {
            double de = info.nasceDe;
            double k = (t - de) / Math.max(info.nasceAte - de, 0.01);
            // Cubic ease-out plus a 0.18 sine bump, so at k=0.5 it is 0.875+0.18=1.055, a brief
            // overshoot. It is 0 before the window and 1 after it.
            double cresce = k <= 0 ? 0 : (k >= 1 ? 1 : 1 - Math.pow(1 - k, 3) + Math.sin(k * Math.PI) * 0.18);
            fator *= cresce;
            // Triangle pulse that peaks at nasceDe+0.5 and reaches 0 at 4.5 either side.
            erup = Math.max(0, 1 - Math.abs((t - de - 0.5) / 4.5));
            // Rises from 0 three units before nasceDe to 1 at nasceDe, then falls back to 0 three
            // units after.
            esfera = t < de ? Math.max(0, (t - (de - 3)) / 3) : Math.max(0, 1 - (t - de) / 3);
        }
        if (info != null && !Double.isNaN(info.renasceDe)) {
            double k = (t - info.renasceDe) / Math.max(info.renasceAte - info.renasceDe, 0.01);
            if (k >= 0 && k < 1) {
                // Size is held at 0 for the first 12% of the window, then eases out over the
                // remaining 88%.
                fator *= k < 0.12 ? 0 : 1 - Math.pow(1 - (k - 0.12) / 0.88, 3);
                erup = Math.max(erup, k < 0.5 ? 1 - k * 2 : 0);
            }
        }
        if (info != null && !Double.isNaN(info.desfazDe)) {
            double k = Math.min(1, Math.max(0, (t - info.desfazDe) / Math.max(info.desfazAte - info.desfazDe, 0.01)));
            dissolve = k;
            // Intensity holds until 70% of the dissolve and then drops to 0, so at k=0.85 it is
            // halved.
            intens *= 1 - Math.max(0, (k - 0.7) / 0.3);
        }
        if (comEstica && info != null && !Double.isNaN(info.esticaDe)) {
            double sobe = 1.5, desce = 2.5;
            // Ramps in over 1.5 units and out over the last 2.5. Taking the smaller ramp keeps
            // short windows below full stretch.
            double k = t < info.esticaDe || t > info.esticaAte ? 0
                    : Math.min(1, Math.min((t - info.esticaDe) / sobe, (info.esticaAte - t) / desce));
            // Smoothstep of k, so at kk=1 with esticaFator 2 the size doubles.
            double kk = k * k * (3 - 2 * k);
            fator *= 1 + (info.esticaFator - 1) * kk;
            estica = kk;
        }
        if (info != null && info.temErupcao()) {
            double d = t - info.erupcaoT;
            // Peaks one unit after erupcaoT, falling by a quarter per unit, and applies only
            // inside (-1, 5).
            if (d > -1 && d < 5) erup = Math.max(erup, 1 - Math.abs(d - 1) / 4);
        }
        if (info != null && !Double.isNaN(info.cargaDe) && t >= info.cargaDe && t <= info.cargaAte + 2) {
            // Grows over two units to a cap of 0.7 and lasts until two units after cargaAte.
            esfera = Math.max(esfera, Math.min(1, (t - info.cargaDe) / 2) * 0.7);
        }
        o[E_FATOR] = fator;
        o[E_ESTICA] = estica;
        o[E_DISSOLVE] = dissolve;
        o[E_INTENS] = intens;
        o[E_ERUP] = erup;
        o[E_ESFERA] = esfera;
    }

    /**
     * Inverse of the stretch: returns where fator/comprimento lies between 1 and esticaFator,
     * clamped to [0,1]. For example, fator 3, comprimento 2 and esticaFator 2 give 0.5.
     */
    public static double esticaDoFator(double fator, double comprimento, double esticaFator) {
        if (!(esticaFator > 1)) return 0;
        return Math.min(1, Math.max(0, (fator / Math.max(comprimento, 1e-6) - 1) / (esticaFator - 1)));
    }

    /**
     * Uses a 0.06 bump and returns 0 for k≤0; values of k above 1 are not clamped.
     */
    public static double cresceGigante(double k) {
        return k <= 0 ? 0 : 1 - Math.pow(1 - k, 3) + Math.sin(k * Math.PI) * 0.06;
    }

    public static double nasceInvocar(double k) {
        return 1 - Math.pow(1 - k, 3) + Math.sin(k * Math.PI) * 0.15;
    }

    /**
     * Ramps to 1.3 over 0.22 units, and -1 means no surge, which includes negative or NaN input.
     */
    public static double surto(double desdeS) {
        return desdeS >= 0 && desdeS < 0.22 ? desdeS / 0.22 * 1.3 : -1;
    }

    /**
     * n is given in (forward, world up, sideways) terms and defaults when null. The result is A in
     * o[0..2], the unit side vector Z×X in o[3..5] and forward in o[6..8].
     */
    public static void quadroCrescente(double vx, double vy, double vz, double[] n, double[] o) {
        double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double Xx, Xy, Xz;
        if (l < 1e-9) {
            Xx = 1;
            Xy = 0;
            Xz = 0;
        } else {
            Xx = vx / l;
            Xy = vy / l;
            Xz = vz / l;
        }
        // This horizontal perpendicular vanishes for vertical motion, so +z is used instead.
        double Yx = -Xz, Yy = 0, Yz = Xx;
        double ly = Math.sqrt(Yx * Yx + Yz * Yz);
        if (ly < 1e-9) {
            Yx = 0;
            Yz = 1;
            ly = 1;
        }
        Yx /= ly;
        Yz /= ly;
        double n0 = n == null ? -0.29 : n[0];
        double n1 = n == null ? 0.41 : n[1];
        double n2 = n == null ? -0.87 : n[2];
        double Zx = Xx * n0 + Yx * n2;
        double Zy = Xy * n0 + n1 + Yy * n2;
        double Zz = Xz * n0 + Yz * n2;
        double vx2 = Zy * Xz - Zz * Xy, vy2 = Zz * Xx - Zx * Xz, vz2 = Zx * Xy - Zy * Xx;
        double lv = Math.sqrt(vx2 * vx2 + vy2 * vy2 + vz2 * vz2);
        // When Z is nearly parallel to X, the horizontal Y stands in for the side vector.
        if (lv < 1e-4) {
            vx2 = Yx;
            vy2 = Yy;
            vz2 = Yz;
            lv = 1;
        }
        vx2 /= lv;
        vy2 /= lv;
        vz2 /= lv;
        double Fx = Xx, Fy = Xy, Fz = Xz;
        double Ax = vy2 * Fz - vz2 * Fy, Ay = vz2 * Fx - vx2 * Fz, Az = vx2 * Fy - vy2 * Fx;
        // A and the side vector are flipped together so A = side×F still holds while A points up.
        if (Ay < 0) {
            Ax = -Ax;
            Ay = -Ay;
            Az = -Az;
            vx2 = -vx2;
            vy2 = -vy2;
            vz2 = -vz2;
        }
        o[0] = Ax;
        o[1] = Ay;
        o[2] = Az;
        o[3] = vx2;
        o[4] = vy2;
        o[5] = vz2;
        o[6] = Fx;
        o[7] = Fy;
        o[8] = Fz;
    }

    /**
     * Tests a local point against a box widened by folga. f = 0.6W+0.6 pads every side, tf = W*esp
     * sets the +z limit, and the -z limit grows with B*R, Lw and tb. Example: W=1, esp=0.4 and
     * lin=0.16 give tf=0.4, f=1.2 and tb≈0.573.
     */
    public static boolean dentroCaixaCres(double cx, double cy, double cz, double R, double W,
                                          double fm, double Lw, double B, double esp, double lin, double folga) {
        double tf = W * esp, f = W * 0.6 + 0.6;
        double tb = tf * (1 + lin * 2.7);
        double loX = R * Math.cos(fm) - W - f, loY = -R * Math.sin(fm) - W - f,
                loZ = -(B * R + tb + Lw + f);
        double hiX = R + W * 1.2 + f, hiY = R * Math.sin(fm) + W + f, hiZ = tf + f;
        return cx > loX - folga && cx < hiX + folga && cy > loY - folga && cy < hiY + folga
                && cz > loZ - folga && cz < hiZ + folga;
    }

    /**
     * Builds an orthonormal frame with X along v, Y = Z×X from a world-up reference and Z = X×Y.
     * The reference switches to +x when |Xy|>0.9 so the cross product cannot collapse.
     */
    public static void quadroAgulha(double vx, double vy, double vz, double[] o) {
        double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double Xx = l < 1e-9 ? 1 : vx / l;
        double Xy = l < 1e-9 ? 0 : vy / l;
        double Xz = l < 1e-9 ? 0 : vz / l;
        double Zx = 0, Zy = 1, Zz = 0;
        if (Math.abs(Xy) > 0.9) {
            Zx = 1;
            Zy = 0;
        }
        double Yx = Zy * Xz - Zz * Xy, Yy = Zz * Xx - Zx * Xz, Yz = Zx * Xy - Zy * Xx;
        double ly = Math.sqrt(Yx * Yx + Yy * Yy + Yz * Yz);
        Yx /= ly;
        Yy /= ly;
        Yz /= ly;
        Zx = Xy * Yz - Xz * Yy;
        Zy = Xz * Yx - Xx * Yz;
        Zz = Xx * Yy - Xy * Yx;
        o[0] = Xx;
        o[1] = Xy;
        o[2] = Xz;
        o[3] = Yx;
        o[4] = Yy;
        o[5] = Yz;
        o[6] = Zx;
        o[7] = Zy;
        o[8] = Zz;
    }

    /**
     * tras is the x where the shaft starts, cabeca the head's x, and (pontaS, pontaB) the
     * full-size scythe tip; garraAng is in degrees.
     */
    public static final class Geo {
        public final double tras, cabeca, pontaS, pontaB, haste;
        public final double foiceLarg, foiceAbertura, foiceEsp;
        public final double ponteiraComp, ponteiraLarg;
        public final double garraComp, garraLarg, garraAng;

        public Geo(double tras, double cabeca, double pontaS, double pontaB, double haste,
                   double foiceLarg, double foiceAbertura, double foiceEsp,
                   double ponteiraComp, double ponteiraLarg,
                   double garraComp, double garraLarg, double garraAng) {
            this.tras = tras;
            this.cabeca = cabeca;
            this.pontaS = pontaS;
            this.pontaB = pontaB;
            this.haste = haste;
            this.foiceLarg = foiceLarg;
            this.foiceAbertura = foiceAbertura;
            this.foiceEsp = foiceEsp;
            this.ponteiraComp = ponteiraComp;
            this.ponteiraLarg = ponteiraLarg;
            this.garraComp = garraComp;
            this.garraLarg = garraLarg;
            this.garraAng = garraAng;
        }
    }

    /**
     * These presets are not final, so reassigning them changes every weapon drawn afterwards.
     */
    public static Geo CEIFA = new Geo(-7, 26, 31, -18, 0.85, 5.6, 0.82, 0.4, 0, 0, 0, 0, 0);
    public static Geo LANCA = new Geo(-6, 19, 28, 0, 0.8, 0, 0, 0, 11, 2.6, 7.6, 1.15, 36);

    /**
     * Only the lance head moves with fator. CEIFA always gives 26+7=33, while LANCA at fator 1.5
     * gives 28.5+6=34.5.
     */
    public static double hasteComp(int tipo, double fator) {
        Geo g = tipo == TIPO_LANCA ? LANCA : CEIFA;
        return (tipo == TIPO_LANCA ? g.cabeca * fator : g.cabeca) - g.tras;
    }

    /**
     * Fits an arc from the head to the tip, which slides toward (pontaS, pontaB) as fator grows,
     * with R = chord/(2 sin fm). At fator 1 the chord (5, -18) is about 18.68 long, so R is about
     * 12.8.
     */
    public static void foice(double fator, double[] o) {
        Geo g = CEIFA;
        double hx = g.cabeca, px = hx + (g.pontaS - hx) * fator, py = g.pontaB * fator;
        double cx = px - hx, cy = py, L = Math.hypot(cx, cy);
        double fm = g.foiceAbertura, R = L / (2 * Math.sin(fm));
        double ux = cx / L, uy = cy / L, bx = uy, by = -ux;
        double mx = (hx + px) / 2, my = py / 2;
        // Turns b to face the chord midpoint's side, so the centre is set back from the midpoint
        // toward the origin.
        if (bx * mx + by * my < 0) {
            bx = -bx;
            by = -by;
        }
        o[0] = bx;
        o[1] = by;
        o[2] = ux;
        o[3] = uy;
        o[4] = mx - bx * R * Math.cos(fm);
        o[5] = my - by * R * Math.cos(fm);
        o[6] = R;
    }

    /**
     * Columns and translation of the bone basis built by FxKiVar.base.
     */
    public static double[] OSSO_S = {0, 0.984808, -0.173648};
    public static double[] OSSO_B = {0, 0.173648, 0.984808};
    public static double[] OSSO_H = {0, -1.327186, 1.439327};

    /**
     * Writes (x0, y0, x1, y1). For the scythe this runs from the head to foice's tip; otherwise it
     * runs from x=2.4 to the lance tip's x.
     */
    public static void segmentoVar(int tipo, double fator, double[] o) {
        if (tipo == TIPO_CEIFA) {
            Geo g = CEIFA;
            o[0] = g.cabeca;
            o[1] = 0;
            o[2] = g.cabeca + (g.pontaS - g.cabeca) * fator;
            o[3] = g.pontaB * fator;
        } else {
            Geo g = LANCA;
            o[0] = 2.4;
            o[1] = 0;
            o[2] = g.cabeca * fator - 1.2 + g.ponteiraComp;
            o[3] = 0;
        }
    }
}
