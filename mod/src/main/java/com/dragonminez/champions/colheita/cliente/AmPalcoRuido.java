package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;

/**
 * MATEMÁTICA VISUAL do palco: hash, ruído, suavização e cor.
 */
public final class AmPalcoRuido {

    /** Fator de luz usado por {@link #c(double, double)}. */
    public static final double BD = 2.72721;
    /**
     * Equals the default of AmPalcoQuadro.exposicao.
     */
    public static final double EXPOSICAO = 1.45;

    private AmPalcoRuido() {
    }

    // ---- RUÍDO ----

    public static double hash(int x, int y, int z) {
        int h = x * 374761393 ^ y * 668265263 ^ z * 1274126177;
        // Multiplications wrap in 32 bits; the output depends only on (x, y, z).
        h = (h ^ h >>> 13) * 1274126177;
        // 32 bits sem sinal → [0, 1)
        return ((h ^ h >>> 16) & 0xFFFFFFFFL) / 4294967296.0;
    }

    /** Atalho 2D ({@code z=0}). */
    public static double hash(int x, int y) {
        return hash(x, y, 0);
    }

    public static double hash(int x) {
        return hash(x, 0, 0);
    }

    /** NÚMERO → inteiro: trunca em direção ao zero e reduz mod 2^32; NaN e infinito dão 0. */
    public static int i32(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return 0;
        }
        double t = v < 0 ? Math.ceil(v) : Math.floor(v);
        // Example: 4294967297.5 truncates to 4294967297, which mod 2^32 is 1. Negative values keep
        // their sign through %, so -3.7 gives -3.
        return (int) (long) (t % 4294967296.0);
    }

    public static AmMotor.Mulberry semente(long semente) {
        return new AmMotor.Mulberry(semente);
    }

    /** Value noise 1D em [-1, 1]: hashes vizinhos misturados com smoothstep. */
    public static double ruido1(double x) {
        int i = (int) Math.floor(x);
        double f = x - Math.floor(x);
        double u = f * f * (3 - 2 * f);
        return (lerp(hash(i, 77), hash(i + 1, 77), u) * 2 - 1);
    }

    /** Value noise 2D periódico (período {@code p}): 4 cantos com smoothstep. */
    public static double ruido2(double x, double y, double p, int seed) {
        double xi = Math.floor(x), yi = Math.floor(y);
        double ux = x - xi, uy = y - yi;
        ux = ux * ux * (3 - 2 * ux);
        uy = uy * uy * (3 - 2 * uy);
        // Corners are wrapped before hashing, so cell p−1 blends into cell 0 and the noise tiles
        // with period p.
        double h00 = hh(m(xi, p), m(yi, p), seed), h10 = hh(m(xi + 1, p), m(yi, p), seed);
        double h01 = hh(m(xi, p), m(yi + 1, p), seed), h11 = hh(m(xi + 1, p), m(yi + 1, p), seed);
        return lerp(lerp(h00, h10, ux), lerp(h01, h11, ux), uy);
    }

    private static double m(double i, double p) {
        // Wraps into [0, p) for negative i too: m(-1, 4) = 3. With p 0 the result is NaN, which
        // i32 turns into 0.
        return ((i % p) + p) % p;
    }

    private static double hh(double x, double y, int seed) {
        return hash(i32(x), i32(y), seed);
    }

    /** fBm de {@link #ruido2}: cada oitava dobra a frequência e o período e corta a amplitude pela metade;
     * normalizado pela soma das amplitudes. */
    public static double fbm2(double x, double y, double p, int oitavas, int seed) {
        double v = 0, amp = 0.5, f = 1, norm = 0;
        for (int o = 0; o < oitavas; o++) {
            // Scaling p with f keeps every octave tiling over the same base period; seed + 7·o
            // gives each octave different hashes.
            v += amp * ruido2(x * f, y * f, p * f, seed + o * 7);
            norm += amp;
            amp *= 0.5;
            f *= 2;
        }
        // With oitavas ≤ 0 both sums stay 0 and the result is 0/0 = NaN.
        return v / norm;
    }

    /** {@code fract} do GLSL. */
    static double fract(double v) {
        return v - Math.floor(v);
    }

    // ---- RUÍDO 3D e fBm de 4 oitavas ----

    /** Hash 3D {@code 0..1}. */
    public static double d2h(double x, double y, double z) {
        x = fract(x * 0.3183099 + 0.1) * 17;
        y = fract(y * 0.3183099 + 0.1) * 17;
        z = fract(z * 0.3183099 + 0.1) * 17;
        return fract(x * y * z * (x + y + z));
    }

    /** Value noise 3D, 8 cantos com smoothstep. */
    public static double d2n(double x, double y, double z) {
        double ix = Math.floor(x), iy = Math.floor(y), iz = Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fy = fy * fy * (3.0 - 2.0 * fy);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = lerp(lerp(d2h(ix, iy, iz), d2h(ix + 1, iy, iz), fx),
                lerp(d2h(ix, iy + 1, iz), d2h(ix + 1, iy + 1, iz), fx), fy);
        double b = lerp(lerp(d2h(ix, iy, iz + 1), d2h(ix + 1, iy, iz + 1), fx),
                lerp(d2h(ix, iy + 1, iz + 1), d2h(ix + 1, iy + 1, iz + 1), fx), fy);
        return lerp(a, b, fz);
    }

    /** fBm de 4 oitavas sobre {@link #d2n}. */
    public static double d2fbm(double x, double y, double z) {
        double v = 0, a = 0.5;
        for (int o = 0; o < 4; o++) {
            v += a * d2n(x, y, z);
            double nx = x * 2.03 + 1.7, ny = y * 2.03 + 9.2, nz = z * 2.03 + 3.1;
            x = nx;
            y = ny;
            z = nz;
            a *= 0.5;
        }
        // Not normalized: d2n is in [0, 1) and the amplitudes sum to 0.9375, so the result is in
        // [0, 0.9375).
        return v;
    }

    // ---- SMOOTHSTEP / HELPERS DE CENA ----

    public static double clamp(double v, double min, double max) {
        return v < min ? min : v > max ? max : v;
    }

    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** smoothstep clássico (3u²−2u³). */
    public static double ss(double u) {
        u = clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    public static double sss(double a, double b, double x) {
        // With a == b the division gives ±infinity, which clamps to 1 or 0; x == a then gives NaN.
        return ss((x - a) / (b - a));
    }

    public static double eout(double u) {
        u = clamp(u, 0, 1);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    public static double ein(double u) {
        u = clamp(u, 0, 1);
        return u * u * u;
    }

    /** Pulso: sobe suave até {@code t0} e apaga exponencial a partir dele. */
    public static double pulso(double t, double t0, double subida, double queda) {
        if (t < t0 - subida) {
            return 0;
        }
        if (t < t0) {
            // subida or queda ≤ 0 become 0.001, which turns the rise into an instant step. The
            // peak is exactly 1 at t0.
            return ss((t - (t0 - subida)) / Math.max(subida, 0.001));
        }
        return Math.exp(-(t - t0) / Math.max(queda, 0.001));
    }

    // ---- COR ----

    /** Luz com o fator BD: {@code k·BD + q·BD/4}. */
    public static double c(double k, double q) {
        return k * BD + q * BD / 4;
    }

    /** OETF: linear → VISOR (0..1). */
    public static double srgb(double linear) {
        linear = clamp(linear, 0, 1);
        return linear < 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
    }

    /** sRGB (0..1) → linear. */
    public static double lin(double c) {
        // Inverse of srgb: 0.0773993808 is 1/12.92, and the other constants are 1/1.055 and
        // 0.055/1.055. Input is not clamped.
        return c < 0.04045 ? c * 0.0773993808 : Math.pow(c * 0.9478672986 + 0.0521327014, 2.4);
    }

    /** Hex da PALETA → LINEAR, escalado por {@code k}. */
    public static double[] lin(String hex, double k) {
        // Accepts the hex with or without '#'; anything else makes parseInt throw
        // NumberFormatException.
        int v = Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        return new double[]{lin(((v >> 16) & 0xFF) / 255.0) * k, lin(((v >> 8) & 0xFF) / 255.0) * k,
                lin((v & 0xFF) / 255.0) * k};
    }

    /** Mistura linear (GLSL {@code mix}). */
    public static double[] mix3(double[] a, double[] b, double k) {
        return new double[]{lerp(a[0], b[0], k), lerp(a[1], b[1], k), lerp(a[2], b[2], k)};
    }

    /**
     * LINEAR → VISOR: exposição, compressão pelo canal máximo misturada 10% com Reinhard
     * por canal, ganho 1.08. ESCREVE SRGB (0..1) em {@code saida}.
     */
    public static void tela(double r, double g, double b, double exposicao, float[] saida) {
        r = Math.max(0, r * exposicao);
        g = Math.max(0, g * exposicao);
        b = Math.max(0, b * exposicao);
        // compressão pelo canal máximo: preserva a proporção entre os canais
        double m = Math.max(r, Math.max(g, b));
        // k = 1/(1 + 0.75m) for m above 1e-4, the same for every channel. Example: m 2 gives k
        // 0.4, so (2, 1, 0) becomes (0.8, 0.4, 0).
        double k = m / (1 + 0.75 * m) / Math.max(m, 1e-4);
        double ar = r * k, ag = g * k, ab = b * k;
        // + Reinhard por canal, peso 0.1
        double lr = r / (1 + r), lg = g / (1 + g), lb = b / (1 + b);
        ar += (lr - ar) * 0.1;
        ag += (lg - ag) * 0.1;
        ab += (lb - ab) * 0.1;
        // The 1.08 gain can push values past 1; srgb clamps them.
        saida[0] = (float) srgb(ar * 1.08);
        saida[1] = (float) srgb(ag * 1.08);
        saida[2] = (float) srgb(ab * 1.08);
    }
}
// fim do AmPalcoRuido
