package com.dragonminez.champions.bosses.cliente.fx.mundo;

/**
 * Primitivas matemáticas e o sorteio determinístico compartilhados pelas cenas.
 */
public final class FxMat
{
    private FxMat()
    {
    }

    public static double clamp(double v, double a, double b)
    {
        return v < a ? a : v > b ? b : v;
    }

    public static double lerp(double a, double b, double k)
    {
        return a + (b - a) * k;
    }

    /** Satura em [0,1]. */
    public static double sat(double v)
    {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    public static double su(double u)
    {
        u = sat(u);
        return u * u * (3.0 - 2.0 * u);
    }

    /** Smoothstep entre a0 e a1. */
    public static double ss(double a0, double a1, double x)
    {
        // Requires a0 != a1, because the input is divided by (a1 - a0).
        return su((x - a0) / (a1 - a0));
    }

    /** Ease-out cúbica. */
    public static double eout(double u)
    {
        u = sat(u);
        double q = 1.0 - u;
        return 1.0 - q * q * q;
    }

    /** Ease-in cúbica. */
    public static double ein(double u)
    {
        u = sat(u);
        return u * u * u;
    }

    /**
     * Envelope ataque-decaimento: sobe linearmente de {@code t0} até
     * {@code t0+a1} e depois cai exponencialmente com constante {@code dc}.
     */
    public static double soco(double t, double t0, double a1, double dc)
    {
        if (t < t0)
        {
            return 0.0;
        }
        if (t < t0 + a1)
        {
            // Linear rise from 0 to 1 over a1. The 1e-6 floor avoids dividing by zero when a1 is
            // 0. Example: t0=0, a1=0.1, t=0.05 gives 0.5.
            return (t - t0) / Math.max(1e-6, a1);
        }
        // Decay starts at 1 at t0+a1. Example: dc=0.5 at t=0.6 with t0=0, a1=0.1 gives exp(-1),
        // about 0.37.
        return Math.exp(-(t - t0 - a1) / Math.max(1e-6, dc));
    }

    /** Curva por quadros-chave {tempo, valor}, com interpolação suave entre trechos. */
    public static double curva(double[][] kf, double t)
    {
        // kf must be non-empty and sorted by ascending time. Outside the keyframe range the first
        // or last value is held.
        if (t <= kf[0][0])
        {
            return kf[0][1];
        }
        for (int i = 1; i < kf.length; i++)
        {
            if (t <= kf[i][0])
            {
                // The 1e-6 floor keeps two keyframes at the same time from dividing by zero.
                double u = (t - kf[i - 1][0]) / Math.max(1e-6, kf[i][0] - kf[i - 1][0]);
                return kf[i - 1][1] + (kf[i][1] - kf[i - 1][1]) * su(u);
            }
        }
        return kf[kf.length - 1][1];
    }

    /** Hash determinístico → [0,1). */
    public static double hash1(double i, double s)
    {
        double v = Math.sin(i * 127.1 + s * 311.7) * 43758.5453;
        // Subtracting the floor keeps only the fractional part, so the result is in [0,1) even
        // when the sine is negative.
        return v - Math.floor(v);
    }

    /** Ruído 1D suave em [-1,1]. */
    public static double ruido1(double x)
    {
        double i = Math.floor(x);
        double f = x - i;
        // The smoothstep weight gives zero slope at each integer, so the noise has no corners
        // between lattice values.
        f = f * f * (3.0 - 2.0 * f);
        double a = hash1(i, 0.0);
        double b = hash1(i + 1.0, 0.0);
        // Blends two hashes in [0,1) and maps the result to [-1,1].
        return (lerp(a, b, f) - 0.5) * 2.0;
    }

    /**
     * Sorteio mulberry32 determinístico, com o mesmo algoritmo em qualquer JVM.
     */
    public static final class Sorteio
    {
        private int a;

        public Sorteio(int semente)
        {
            this.a = semente;
        }

        /** Amostra em [0,1). */
        public double r()
        {
            // int overflow wraps on purpose. The algorithm depends on 32-bit wraparound and on the
            // unsigned shifts (>>>).
            a += 0x6D2B79F5;
            int t = a;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            // Masking to a long reads t as unsigned. Dividing by 2^32 keeps the result strictly
            // below 1.
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        }
    }

    public static double len(double x, double y, double z)
    {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static double dist(double[] a, double[] b)
    {
        return len(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    public static double[] norm(double x, double y, double z)
    {
        double l = len(x, y, z);
        // A zero vector comes back as (0,0,0) instead of NaN.
        if (l == 0.0)
        {
            l = 1.0;
        }
        return new double[]{x / l, y / l, z / l};
    }

    public static double[] cruz(double[] a, double[] b)
    {
        return new double[]{
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    /** Ponto de uma bezier cúbica sobre quatro pontos de controle. */
    public static void bez(double[] A, double[] B, double[] C, double[] D,
                           double t, double[] out)
    {
        double u = 1 - t;
        double k0 = u * u * u;
        double k1 = 3 * u * u * t;
        double k2 = 3 * u * t * t;
        double k3 = t * t * t;
        out[0] = k0 * A[0] + k1 * B[0] + k2 * C[0] + k3 * D[0];
        out[1] = k0 * A[1] + k1 * B[1] + k2 * C[1] + k3 * D[1];
        out[2] = k0 * A[2] + k1 * B[2] + k2 * C[2] + k3 * D[2];
    }

    /**
     * Gama sRGB exata por canal (linear -> sRGB), saturada em [0,1].
     */
    public static float gama(double c)
    {
        if (c <= 0.0)
        {
            return 0f;
        }
        if (c >= 1.0)
        {
            return 1f;
        }
        // The linear segment below 0.0031308 is part of the sRGB transfer function.
        double o = (c <= 0.0031308)
            ? c * 12.92
            : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
        return (float) o;
    }

    /**
     * Curva do fator de emissão pela fração de poder: potência {@code ^0.17},
     * saturada em [0,1].
     */
    public static double fatorEmissao(double m)
    {
        if (m <= 0.0)
        {
            return 0.0;
        }
        if (m >= 1.0)
        {
            return 1.0;
        }
        // Lifts low fractions sharply. Example: 0.5 gives about 0.889, and 0.1 gives about 0.676.
        return Math.pow(m, 0.17);
    }

    /** Conversão sRGB -> linear por canal. */
    public static double linear(double c)
    {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Reads 0xRRGGBB and ignores the top byte. Example: 0xFF8000 gives roughly {1.0, 0.216, 0.0}
     * in linear values.
     */
    public static double[] hexL(int rgb)
    {
        return new double[]{
            linear(((rgb >> 16) & 0xFF) / 255.0),
            linear(((rgb >> 8) & 0xFF) / 255.0),
            linear((rgb & 0xFF) / 255.0)
        };
    }
}
