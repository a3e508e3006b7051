/*
 * Generates procedural RGBA texture bytes: a sky panorama with a wavy galactic band, dust lanes
 * and three nebula patches, and a planet map holding clouds, fog and an ocean mask taken from a
 * diffuse texture. Also box-downsamples textures and picks a texture width. Both generators map
 * each pixel to a unit direction and sample 3D gradient noise there. The noise reads the
 * permutation table P, which the static block fills once; everything shared is a read-only static
 * table. Rows are filled in parallel, and each row writes only its own slice of the output.
 */
package com.dragonminez.champions.ambiente.comum;

import java.util.stream.IntStream;

public final class EspacoTexturasCalc {

    /**
     * Scales only the RGB channels in nebulosa before clamping, so any sky color value of 0.25 or
     * more already saturates to 255; alpha is stored unscaled.
     */
    public static final float GANHO = 4.0f;
    /**
     * Width is twice the height, which matches dirCeu, where u spans 2π of longitude and v spans
     * π.
     */
    public static final int NEBULOSA_W = 2048, NEBULOSA_H = 1024;

    private EspacoTexturasCalc() {}

    /**
     * Holds the 256 shuffled values twice, so lookups such as P[a + 1] in ruido need no wrap: a =
     * P[X] + Y is at most 510, so a + 1 is at most 511.
     */
    static final int[] P = new int[512];
    /**
     * These three vectors form the frame used in ceu: latitude comes from the projection onto
     * POLO_GAL, and longitude from atan2 of the projections onto E2 and E1.
     */
    static final double[] POLO_GAL;
    static final double[] E1, E2;
    /**
     * Longitude in radians of the band's brightest, thickest part; ceu measures dL from it.
     */
    static final double BOJO = 0.95;

    static {
        // Tabela de permutação do ruído, embaralhada por um LCG de semente fixa
        int[] base = new int[256];
        for (int i = 0; i < 256; i++) base[i] = i;
        // A fixed seed makes the table, and so every generated texture, identical on every run.
        long semente = 104375852384478L;
        for (int i = 255; i > 0; i--) {
            semente = semente * 6364136223846793005L + 1442695040888963407L;
            // Shifting right by 33 keeps the top 31 bits of the state; taking them modulo i + 1
            // gives j in [0, i], as a Fisher–Yates shuffle needs.
            int j = (int) ((semente >>> 33) % (i + 1));
            int tmp = base[i]; base[i] = base[j]; base[j] = tmp;
        }
        for (int i = 0; i < 512; i++) P[i] = base[i & 255];
        POLO_GAL = EspacoCeuCalc.unit(EspacoCeuCalc.dir(132.0, 34.0));
        E1 = EspacoCeuCalc.unit(EspacoCeuCalc.cruz(new double[]{0, 1, 0}, POLO_GAL));
        E2 = EspacoCeuCalc.unit(EspacoCeuCalc.cruz(POLO_GAL, E1));
    }

    /**
     * Quintic 6t⁵−15t⁴+10t³, with zero first and second derivatives at 0 and 1, so neighbouring
     * cells join without visible creases.
     */
    static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    static double grad(int h, double x, double y, double z) {
        // The low four bits select one of the improved-noise edge gradients (12 to 15 repeat
        // earlier ones); the result is ±u ± v, that gradient's dot product with the offset.
        h &= 15; double u = h < 8 ? x : y, v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return (((h & 1) == 0) ? u : -u) + (((h & 2) == 0) ? v : -v);
    }

    /**
     * 3D improved gradient noise: exactly zero at integer lattice points and roughly within [-1,
     * 1] elsewhere.
     */
    public static double ruido(double x, double y, double z) {
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        // The lattice repeats every 256 units. For example, x = -0.3 gives fx = -1, X = 255 and a
        // fractional part of 0.7.
        int X = (int) fx & 255, Y = (int) fy & 255, Z = (int) fz & 255;
        x -= fx; y -= fy; z -= fz;
        double u = fade(x), v = fade(y), w = fade(z);
        int a = P[X] + Y, aa = P[a] + Z, ab = P[a + 1] + Z;
        int b = P[X + 1] + Y, ba = P[b] + Z, bb = P[b + 1] + Z;
        return lerp(w, lerp(v, lerp(u, grad(P[aa], x, y, z), grad(P[ba], x - 1, y, z)),
                lerp(u, grad(P[ab], x, y - 1, z), grad(P[bb], x - 1, y - 1, z))),
                lerp(v, lerp(u, grad(P[aa + 1], x, y, z - 1), grad(P[ba + 1], x - 1, y, z - 1)),
                        lerp(u, grad(P[ab + 1], x, y - 1, z - 1), grad(P[bb + 1], x - 1, y - 1, z - 1))));
    }

    /**
     * Each octave halves the amplitude and multiplies the frequency by 2.03, and gets its own
     * offset. Dividing by norm keeps the sum in a single octave's range; for 4 octaves norm is
     * 1.875. With zero octaves the result is 0/0, NaN; callers here pass 3 to 7.
     */
    public static double fbm(double x, double y, double z, int oitavas) {
        double s = 0, amp = 1, norm = 0, freq = 1;
        for (int o = 0; o < oitavas; o++) {
            s += amp * ruido(x * freq + o * 17.13, y * freq - o * 9.71, z * freq + o * 4.37);
            norm += amp; amp *= 0.5; freq *= 2.03;
        }
        return s / norm;
    }

    static double lerp(double t, double a, double b) { return a + t * (b - a); }
    static double sat(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }
    /**
     * Smoothstep from e0 to e1. For example, suave(0.62, 0.80, 0.71) gives t = 0.5 and returns
     * 0.5.
     */
    static double suave(double e0, double e1, double x) {
        double t = sat((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    /**
     * Each row holds two values passed to EspacoCeuCalc.dir for the center, then an angular radius
     * in radians, R/G/B weights and a strength. centros in nebulosa is indexed in step with these
     * rows.
     */
    static final double[][] NEBULAS = {
            {205, 30, 0.20, 0.86, 0.26, 0.42, 0.05},
            {20, 18, 0.30, 0.30, 0.48, 1.00, 0.034},
            {300, 58, 0.34, 0.50, 0.36, 0.95, 0.024}
    };

    /**
     * Clamps to [0, 1] and rounds; for example, 0.5 becomes 127.5, which rounds to 128.
     */
    static byte b8(double v) { return (byte) Math.round(sat(v) * 255.0); }

    /**
     * u from 0 to 1 maps to longitude −π to π, and v to the angle from +y. So v = 0 looks straight
     * up, v = 1 straight down, and u = 0.5, v = 0.5 points along −z.
     */
    public static double[] dirCeu(double u, double v) {
        double lon = (u - 0.5) * 2.0 * Math.PI, lat = v * Math.PI, c = Math.sin(lat);
        return new double[]{c * Math.sin(lon), Math.cos(lat), -c * Math.cos(lon)};
    }

    public static byte[] nebulosa(int W, int H) {
        byte[] out = new byte[W * H * 4];
        double[][] centros = new double[NEBULAS.length][];
        for (int i = 0; i < NEBULAS.length; i++) centros[i] = EspacoCeuCalc.dir(NEBULAS[i][0], NEBULAS[i][1]);
        // The buffer px is allocated per row because ceu writes its result into it in place, and
        // rows run on several threads.
        IntStream.range(0, H).parallel().forEach(py -> {
            double[] px = new double[4];
            for (int x = 0; x < W; x++) {
                // The +0.5 samples pixel centers, so no row lands exactly on a pole.
                ceu(dirCeu((x + 0.5) / W, (py + 0.5) / H), centros, px);
                int o = (py * W + x) * 4;
                out[o] = b8(px[0] * GANHO); out[o + 1] = b8(px[1] * GANHO);
                out[o + 2] = b8(px[2] * GANHO); out[o + 3] = b8(px[3]);
            }
        });
        return out;
    }

    /**
     * Writes linear RGB and coverage for direction d into cor. The band body is built first, then
     * darkened by rifts and dust, tinted warm near the bulge, and finally the nebulae and a faint
     * floor are added.
     */
    static void ceu(double[] d, double[][] centros, double[] cor) {
        double sb = Math.max(-1, Math.min(1, EspacoCeuCalc.ponto(d, POLO_GAL)));
        double b = Math.asin(sb), l = Math.atan2(EspacoCeuCalc.ponto(d, E2), EspacoCeuCalc.ponto(d, E1));
        // IEEEremainder folds the longitude difference into [−π, π], and abs turns it into a
        // distance from BOJO in 0..π.
        double dL = Math.IEEEremainder(l - BOJO, 2.0 * Math.PI); dL = Math.abs(dL);
        double x = d[0], y = d[1], z = d[2], cl = Math.cos(l), sl = Math.sin(l);

        double banda = b + (0.020 * Math.sin(l * 2.0 + 1.3)
                + 0.045 * fbm(x * 2.2 + 4.4, y * 2.2 - 1.3, z * 2.2 + 2.6, 4));
        // The band's half-width is 0.12 rad at dL = 0 and falls toward 0.07 far from the bulge.
        double h = 0.070 + 0.050 * Math.exp(-(dL * dL) / 0.6);
        // Gaussian in the warped latitude. At banda = h, porta is e⁻¹ ≈ 0.37, while halo, whose
        // width is h·√8, is still about 0.88.
        double porta = Math.exp(-(banda * banda) / (h * h));
        double halo = Math.exp(-(banda * banda) / (h * h * 8.0));
        double vao = Math.pow(sat(0.5 + 0.5 * fbm(x * 5.0 + 2.3, y * 5.0 - 1.1, z * 5.0 + 0.7, 5) / 0.55), 1.7);
        double densidade = 1.6 * vao;
        double micro = 0.7 + 0.6 * sat(0.5 + 0.5 * fbm(x * 17.0 - 3.3, y * 17.0 + 5.1, z * 17.0 - 0.4, 4) / 0.55);
        double bojo = Math.exp(-(dL * dL) / 0.22) * Math.exp(-(banda * banda) / 0.030);

        double corpo = porta * (0.22 + 0.78 * densidade) * micro * 0.105 + halo * 0.022 * (0.6 + 0.4 * densidade);
        // Dims the far side of the band: the factor is 1 at dL = 0 and 0.5 at dL = π.
        corpo *= 0.5 + 0.5 * Math.cos(Math.min(dL, Math.PI) * 0.5);
        corpo += bojo * 0.100 * (0.7 + 0.3 * micro);

        double banda2 = 0.016 * Math.sin(l * 1.7 + 0.5) + 0.030 * fbm(cl * 1.6, sl * 1.6, b * 3.0 + 7.0, 4);
        double v2 = 0.5 + 0.5 * fbm(cl * 2.2 + 1.0, sl * 2.2, b * 6.0 - 2.0, 4) / 0.55;
        // fenda peaks where banda crosses the second wavy curve banda2, giving a thin dark rift
        // whose width grows with v2 and whose edge is jittered by noise.
        double desvio = (banda - banda2) / (0.016 + 0.030 * sat(v2)) + 0.9 * fbm(x * 9.0 + 2.0, y * 9.0, z * 9.0 - 5.0, 4);
        double fenda = Math.exp(-desvio * desvio);
        double para = sat(0.5 + 0.5 * fbm(cl * 2.0 - 4.0, sl * 2.0 + 3.0, banda * 8.0, 4) / 0.55);
        double opac = sat(0.5 + 0.5 * fbm(x * 8.0 - 6.0, y * 8.0 + 1.0, z * 8.0 + 3.0, 4) / 0.55);
        double poeira = suave(0.55, 0.85, opac) * porta;
        // Takes the stronger of rift and dust, weakened to 55% far from the bulge; corpo then
        // loses at most 72%.
        double escuro = Math.max(fenda * suave(0.30, 0.62, para), poeira * 0.6) * (0.55 + 0.45 * Math.exp(-(dL * dL) / 0.8));
        corpo *= 1.0 - 0.720 * escuro;

        // Near the bulge, red is raised and blue lowered by up to 16% and 22%.
        double quente = Math.min(1.0, bojo * 1.4 + porta * 0.12);
        double r = corpo * (0.84 + 0.16 * quente);
        double g = corpo * (0.88 + 0.02 * quente);
        double b2 = corpo * (1.0 - 0.22 * quente);
        r += corpo * escuro * 0.06;

        for (int i = 0; i < centros.length; i++) {
            double[] nb = NEBULAS[i];
            double ang = Math.acos(Math.max(-1, Math.min(1, EspacoCeuCalc.ponto(d, centros[i]))));
            // Beyond 2.6 radii the envelope is e^−6.76 ≈ 0.0012, so the noise work is skipped.
            if (ang > nb[2] * 2.6) continue;
            double env = Math.exp(-(ang * ang) / (nb[2] * nb[2]));
            double fil = fbm(x * 3.6 + i * 7.7, y * 3.6 - i * 3.1, z * 3.6 + i * 5.3, 5);
            double filamento = 0.65 + 0.35 * sat(0.5 + 0.5 * fbm(x * 12.0 + i, y * 12.0 - i, z * 12.0, 3) / 0.55);
            double neb = env * (Math.pow(sat(0.5 + 0.5 * fil / 0.55), 1.6) * filamento) * nb[6] * 1.6;
            r += nb[3] * neb; g += nb[4] * neb; b2 += nb[5] * neb;
        }

        // Adds a faint bluish floor of about 0.0025 to every pixel.
        double grao = 0.0025 * (0.6 + 0.4 * fbm(x * 1.7, y * 1.7, z * 1.7, 3));
        cor[0] = r + grao * 0.7; cor[1] = g + grao * 0.8; cor[2] = b2 + grao * 1.3;

        // Coverage follows the band body, halo and bulge, and drops by up to 70% in rifts and
        // dust.
        double cobertura = (porta * (0.4 + 0.6 * densidade) * 0.85 + halo * 0.25 + bojo * 0.6) * (1.0 - 0.70 * escuro);
        cor[3] = sat(cobertura);
    }

    /**
     * v = 0 is the north pole (0, 1, 0) and u = 0.5 points along +z, unlike dirCeu. The CICLONES
     * centers use the same formula, so their degrees line up with texture positions.
     */
    public static double[] dirCorpo(double u, double v) {
        double lon = (u - 0.5) * 2.0 * Math.PI, lat = (0.5 - v) * Math.PI, c = Math.cos(lat);
        return new double[]{c * Math.sin(lon), Math.sin(lat), c * Math.cos(lon)};
    }

    /**
     * Each row holds latitude and longitude in degrees, a radius in radians and a twist. In this
     * table the twist is positive for every northern center and negative for every southern one.
     */
    static final double[][] CICLONES = {
            {48, -35, 0.30, 2.6}, {-52, 20, 0.32, -2.8}, {41, 160, 0.26, 2.2},
            {-46, -120, 0.30, -2.4}, {58, 85, 0.24, 2.0}, {-60, 140, 0.28, -2.2},
            {16, -60, 0.10, 3.2}, {-14, 75, 0.09, -3.0}
    };

    /**
     * Reads diffuse as RGBA of W·H pixels. It returns R = clouds, G = fog, B = ocean mask and A =
     * 255.
     */
    public static byte[] terraExtra(byte[] diffuse, int W, int H) {
        int n = W * H;
        float[] oc = new float[n], desOig = new float[n], flOig = new float[n];
        // With a null diffuse every mask stays zero, blurring is skipped, fog is 0, and clouds
        // come only from latitude and noise.
        if (diffuse != null) for (int i = 0; i < n; i++) {
            int r = diffuse[i * 4] & 255, g = diffuse[i * 4 + 1] & 255, b = diffuse[i * 4 + 2] & 255;
            oc[i] = (float) oceano(r, g, b); desOig[i] = (float) deserto(r, g, b); flOig[i] = (float) (floresta(r, g, b) * (1 - oc[i]));
        }
        // Blur radii scale with width. For W = 2048, the ocean radius is 6 and the desert and
        // forest radius is 18, applied twice.
        float[] ocSuave = diffuse == null ? oc : borrar(oc, W, H, Math.max(2, W / 300));
        float[] desSec = diffuse == null ? desOig : borrar(borrar(desOig, W, H, Math.max(2, W / 110)), W, H, Math.max(2, W / 110));
        float[] flSec = diffuse == null ? flOig : borrar(borrar(flOig, W, H, Math.max(2, W / 110)), W, H, Math.max(2, W / 110));
        double[][] centros = new double[CICLONES.length][];
        for (int i = 0; i < CICLONES.length; i++) {
            double la = Math.toRadians(CICLONES[i][0]), lo = Math.toRadians(CICLONES[i][1]);
            centros[i] = new double[]{Math.sin(lo) * Math.cos(la), Math.sin(la), Math.cos(lo) * Math.cos(la)};
        }
        byte[] out = new byte[n * 4];
        IntStream.range(0, H).parallel().forEach(py -> {
            for (int x = 0; x < W; x++) {
                int i = py * W + x, o = i * 4;
                double[] d = dirCorpo((x + 0.5) / W, (py + 0.5) / H);
                double nuv = nuvens(d, centros, desSec[i], flSec[i]);
                double fog = 0;
                if (diffuse != null) {
                    int r = diffuse[o] & 255, g = diffuse[o + 1] & 255, b = diffuse[o + 2] & 255;
                    double semOceano = 1.0f - oc[i];
                    // Suppresses fog on near-white pixels, whose smallest channel is above
                    // 0.80·255.
                    double peloHue = suave(0.62, 0.80, Math.min(r, Math.min(g, b)) / 255.0);
                    double noOceano = suave(0.03, 0.40, ocSuave[i]);
                    double fino = suave(0.40, 0.72, 0.5 + 0.5 * fbm(d[0] * 16.0 + 3.1, d[1] * 16.0 - 7.7, d[2] * 16.0 + 1.9, 4) / 0.55);
                    double brilho = suave(0.50, 0.80, 0.5 + 0.5 * fbm(d[0] * 64.0 - 1.3, d[1] * 64.0 + 4.4, d[2] * 64.0 - 8.8, 3) / 0.55);
                    // Fog is full below 1.02 rad (≈58°) of latitude and gone above 1.20 rad.
                    double polar = 1.0 - suave(1.02, 1.20, Math.abs(Math.asin(d[1])));
                    fog = semOceano * (1.0 - peloHue) * (1.0 - 0.92 * desOig[i]) * (1.0 - 0.85 * desSec[i]) * (1.0 - 0.60 * flSec[i]) * polar * (0.3 + 0.7 * noOceano) * fino * (0.35 + 0.65 * brilho) * 1.8;
                }
                out[o] = b8(nuv); out[o + 1] = b8(fog); out[o + 2] = b8(oc[i]); out[o + 3] = (byte) 255;
            }
        });
        return out;
    }

    /**
     * For example, (200, 160, 100) has r−b ≈ 0.39 and a mean of 0.60, so both factors are 1 and
     * the result is 1.
     */
    public static double deserto(int r, int g, int b) { return suave(0.05, 0.16, (r - b) / 255.0) * suave(0.30, 0.50, (r + g + b) / 765.0); }
    public static double floresta(int r, int g, int b) { double a = r / 255.0, c = g / 255.0, d = b / 255.0; return suave(0.00, 0.06, c - Math.max(a, d)) * (1.0 - suave(0.40, 0.55, (a + c + d) / 3.0)); }
    /**
     * For example, (20, 60, 120): blue exceeds max(0.086, 0.216) by 0.255 and the smallest channel
     * is 0.078, so the result is 1.
     */
    public static double oceano(int r, int g, int b) { double a = r / 255.0, c = g / 255.0, d = b / 255.0; return suave(0.0, 0.07, d - Math.max(a * 1.10, c * 0.92)) * (1 - suave(0.70, 0.86, Math.min(a, Math.min(c, d)))); }

    /**
     * Separable box blur. The horizontal pass wraps around, as longitude does, and the vertical
     * pass clamps at the top and bottom rows; each pass weights 2r+1 samples, so r = 2 gives 0.2
     * each.
     */
    static float[] borrar(float[] src, int W, int H, int r) {
        float[] tmp = new float[W * H], out = new float[W * H];
        float expoente = 1f / (2 * r + 1);
        for (int y = 0; y < H; y++) {
            float s = 0; for (int x = -r; x <= r; x++) s += src[y * W + Math.floorMod(x, W)];
            // Sliding sum: after writing x, it adds the sample entering at x+r+1 and drops the one
            // leaving at x−r.
            for (int x = 0; x < W; x++) { tmp[y * W + x] = s * expoente; s += src[y * W + Math.floorMod(x + r + 1, W)] - src[y * W + Math.floorMod(x - r, W)]; }
        }
        for (int x = 0; x < W; x++) {
            float s = 0; for (int y = -r; y <= r; y++) s += tmp[Math.max(0, Math.min(H - 1, y)) * W + x];
            for (int y = 0; y < H; y++) { out[y * W + x] = s * expoente; s += tmp[Math.min(H - 1, y + r + 1) * W + x] - tmp[Math.max(0, y - r) * W + x]; }
        }
        return out;
    }

    /**
     * Latitude bands set a base coverage, land masks shift it, and cyclones swirl the direction.
     * Two stages of noise-driven warping then feed a 7-octave density that is thresholded at 1 −
     * cobertura.
     */
    static double nuvens(double[] d, double[][] ciclones, double desSuave, double flSuave) {
        double b = Math.asin(Math.max(-1, Math.min(1, d[1]))), ab = Math.abs(b);
        // The terms add cover near b = 0.09 and |b| = 0.97, and remove it near |b| = 0.45 and
        // 1.40.
        double cobertura = 0.50
                + 0.17 * Math.exp(-Math.pow((b - 0.09) / 0.10, 2))
                - 0.27 * Math.exp(-Math.pow((ab - 0.45) / 0.14, 2))
                + 0.21 * Math.exp(-Math.pow((ab - 0.97) / 0.21, 2))
                - 0.06 * Math.exp(-Math.pow((ab - 1.40) / 0.16, 2));
        cobertura += 0.16 * flSuave - 0.48 * desSuave;
        cobertura += 0.19 * fbm(d[0] * 1.6 + 11.0, d[1] * 1.6 - 3.0, d[2] * 1.6 + 7.0, 3);
        double[] dc = d;
        // Cyclones apply in sequence, each testing the already-swirled dc; the twist grows as t²,
        // so at half the radius it is 0.25 of the table value.
        for (int i = 0; i < ciclones.length; i++) {
            double ang = Math.acos(Math.max(-1, Math.min(1, EspacoCeuCalc.ponto(dc, ciclones[i])))), raio = CICLONES[i][2];
            if (ang >= raio) continue;
            double t = 1.0 - ang / raio;
            dc = EspacoCeuCalc.girar(dc, ciclones[i], CICLONES[i][3] * t * t);
        }
        // Stretches y by up to 1.45 around |b| = 0.85.
        double el = 1.0 + 0.45 * Math.exp(-Math.pow((ab - 0.85) / 0.35, 2));
        double x = dc[0], y = dc[1] * el, z = dc[2], w = 1.5;
        double qx = fbm(x * w + 5.2, y * w, z * w - 3.3, 4);
        double qy = fbm(x * w - 7.1, y * w + 2.2, z * w, 4);
        double qz = fbm(x * w, y * w - 4.4, z * w + 8.8, 4);
        double k = 0.8;
        double xw = x + k * qx, yw = y + k * qy, zw = z + k * qz;
        double w2 = 2.6;
        double hx = fbm(xw * w2 + 1.7, yw * w2 - 9.2, zw * w2 + 4.1, 4);
        double hy = fbm(xw * w2 - 3.8, yw * w2 + 6.6, zw * w2 - 2.9, 4);
        double hz = fbm(xw * w2 + 8.3, yw * w2 + 0.4, zw * w2 - 7.7, 4);
        double xh = x + 0.55 * hx, yh = y + 0.55 * hy, zh = z + 0.55 * hz;

        double escala = 3.4;
        double dens = 0.5 + 0.5 * fbm(xh * escala, yh * escala, zh * escala, 7) / 0.55;
        double limiar = 1.0 - cobertura;
        // For example, cobertura = 0.5 and dens = 0.61: the first smoothstep is 1, the second ≈
        // 0.36, so cumulos ≈ 0.63.
        double cumulos = suave(limiar - 0.09, limiar + 0.11, dens) * (0.42 + 0.58 * suave(limiar - 0.02, limiar + 0.30, dens));
        double textura = 0.8 + 0.2 * (0.5 + 0.5 * fbm(xh * escala * 3.9 + 1.1, yh * escala * 3.9 - 0.6, zh * escala * 3.9 - 2.0, 3) / 0.55);
        return sat(cumulos * textura);
    }

    /**
     * Each output pixel averages its block of source pixels. For W = 2048 and w = 512, that block
     * is 4 pixels wide.
     */
    public static byte[] reduzir(byte[] src, int W, int H, int w, int h) {
        // Returns the same array, not a copy, when neither dimension shrinks.
        if (w >= W && h >= H) return src;
        byte[] out = new byte[w * h * 4];
        IntStream.range(0, h).parallel().forEach(py -> {
            // The long arithmetic avoids int overflow in py·H, and max ensures at least one source
            // row, so k is never zero.
            int y0 = (int) ((long) py * H / h), y1 = Math.max(y0 + 1, (int) ((long) (py + 1) * H / h));
            for (int px = 0; px < w; px++) {
                int x0 = (int) ((long) px * W / w), x1 = Math.max(x0 + 1, (int) ((long) (px + 1) * W / w));
                long r = 0, g = 0, b = 0, a = 0, k = 0;
                for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
                    int o = (y * W + x) * 4;
                    r += src[o] & 255; g += src[o + 1] & 255; b += src[o + 2] & 255; a += src[o + 3] & 255; k++;
                }
                int o = (py * w + px) * 4;
                out[o] = (byte) (r / k); out[o + 1] = (byte) (g / k); out[o + 2] = (byte) (b / k); out[o + 3] = (byte) (a / k);
            }
        });
        return out;
    }

    /**
     * The result is never below 256, even if alvo is. For example, altKm = 10 gives 2240, which
     * alvo = 2048 caps to 2048; altKm = 1 rounds up to 256.
     */
    public static int larguraPara(double altKm, int alvo) {
        // Largura proporcional à circunferência, com folga de 15%, arredondada para cima em múltiplos de 64
        return Math.max(256, Math.min(alvo, (int) Math.ceil(Math.PI * (2.0 * altKm / 0.032407407407407406) * 1.15 / 64.0) * 64));
    }
}
