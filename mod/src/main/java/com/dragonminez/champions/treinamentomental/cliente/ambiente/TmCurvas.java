package com.dragonminez.champions.treinamentomental.cliente.ambiente;

public final class TmCurvas {


    private TmCurvas() {}

    public static double clamp(final double v, final double a, final double b) {
        // This assumes a ≤ b. A NaN input fails both comparisons and comes back as NaN.
        return v < a ? a : v > b ? b : v;
    }

    public static double lerp(final double a, final double b, final double k) {
        return a + (b - a) * k;
    }

    /** Interpolação suave (smoothstep) em [0,1]. */
    public static double smooth(final double x) {
        final double t = clamp(x, 0, 1);
        // For example, smooth(0.25) = 0.15625.
        return t * t * (3 - 2 * t);
    }

    /** Suavizada de dois lados (smootherstep de Perlin) — zera a curvatura nas pontas. */
    public static double smoother(final double x) {
        final double t = clamp(x, 0, 1);
        // For example, smoother(0.25) ≈ 0.1035.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Curva de easing por NOME; nome nulo ou desconhecido cai na `smooth`. */
    public static double ease(final String nome, final double u) {
        final double t = clamp(u, 0, 1);
        if (nome == null) {
            return smooth(t);
        }
        return switch (nome) {
            case "linear" -> t;
            case "in" -> t * t * t;
            case "out" -> { final double v = 1 - t; yield 1 - v * v * v; }
            case "inout" -> smoother(t);
            case "freio" -> { final double v = 1 - t; yield 1 - v * v * v * v * v; }
            // At t = 1 the value is forced to 1, because 1 - 2^-10 would stop short.
            case "expo" -> t >= 1 ? 1 : 1 - Math.pow(2, -10 * t);
            case "suave" -> smooth(t);
            default -> smooth(t);
        };
    }

    /**
     * Curva de chaves {@code [t0,v0,t1,v1,...]} amostrada pelo tempo. Antes da 1ª chave segura o
     * 1º valor, depois da última o último; entre chaves, interpola com `smooth`.
     */
    public static double curva(final double[] lista, final double t, final double padrao) {
        if (lista == null || lista.length < 2) {
            return padrao;
        }
        // A trailing odd element is ignored, and times must ascend.
        final int n = lista.length >> 1;
        if (t <= lista[0]) {
            return lista[1];
        }
        if (t >= lista[(n - 1) * 2]) {
            return lista[(n - 1) * 2 + 1];
        }
        int i = 0;
        // Stopping at n-2 keeps i+1 a valid pair.
        while (i < n - 2 && lista[(i + 1) * 2] <= t) {
            i++;
        }
        final double t0 = lista[i * 2];
        final double v0 = lista[i * 2 + 1];
        final double t1 = lista[i * 2 + 2];
        final double v1 = lista[i * 2 + 3];
        // For example, [0,0, 10,1] at t=5 gives 0.5.
        return lerp(v0, v1, smooth((t - t0) / Math.max(1e-6, t1 - t0)));
    }

    /**
     * Envelope trapezoidal: 1 dentro de [de,ate], sobe em `entra` segundos a partir de `de`,
     * desce em `sai` segundos até `ate`, 0 fora.
     */
    public static double envelope(final double t, final double de, final double ate,
            final double entra, final double sai) {
        if (t < de || t > ate) {
            return 0;
        }
        // For example, with de=0, ate=10, entra=2, sai=2: t=1 gives 0.5 and t=5 gives 1.
        final double a = entra > 0 ? smooth((t - de) / entra) : 1;
        final double b = sai > 0 ? smooth((ate - t) / sai) : 1;
        return Math.min(a, b);
    }

    /**
     * Catmull-Rom uniforme entre p1 e p2 no parâmetro `u`, com p0 e p3 de vizinhos. Passa
     * exatamente pelas chaves.
     */
    public static double[] catmull(final double[] p0, final double[] p1, final double[] p2,
            final double[] p3, final double u) {
        final double u2 = u * u;
        final double u3 = u2 * u;
        final double[] out = new double[3];
        for (int j = 0; j < 3; j++) {
            // Each point needs at least 3 components. u=0 yields p1 and u=1 yields p2.
            out[j] = 0.5 * ((2 * p1[j])
                    + (-p0[j] + p2[j]) * u
                    + (2 * p0[j] - 5 * p1[j] + 4 * p2[j] - p3[j]) * u2
                    + (-p0[j] + 3 * p1[j] - 3 * p2[j] + p3[j]) * u3);
        }
        return out;
    }

    /**
     * Uma chave do caminho: tempo, olho, foco, fov, rolo. Com {@code jogador}, olho, foco e fov
     * são trocados pelos da chave inicial na hora de amostrar.
     */
    public record Chave(double t, double[] olho, double[] foco, double fov, double rolo,
            boolean jogador) {
        /** Chave fixa, sem jogador. */
        public Chave(final double t, final double[] olho, final double[] foco, final double fov,
                final double rolo) {
            this(t, olho, foco, fov, rolo, false);
        }
    }

    /**
     * Um PLANO: início e duração em segundos, a `ancora`, o `ease` da progressão e as chaves.
     * Com {@code orbita}, o olho é interpolado em ângulo, raio e altura ao redor da origem.
     */
    public record Plano(double de, double dur, String ancora, String ease, Chave[] chaves, boolean orbita) {
        public Plano(final double de, final double dur, final String ancora, final String ease,
                final Chave[] chaves) {
            this(de, dur, ancora, ease, chaves, false);
        }
    }

    /** O quadro da câmera num instante: olho, foco, fov, rolo. */
    public record Amostra(double[] olho, double[] foco, double fov, double rolo) {}

    /** Amostra um plano no tempo local, sem chave inicial. */
    public static Amostra amostraPlano(final Plano plano, final double tLocal) {
        return amostraPlano(plano, tLocal, null);
    }

    /**
     * Amostra um plano no tempo local `tLocal` (segundos desde o início do plano). O `u` da
     * janela passa pelo `ease` e escalona o tempo até a última chave. Olho e foco saem de
     * Catmull-Rom, fov e rolo de `smooth` entre chaves; uma chave só congela. As chaves de
     * jogador tomam olho, foco e fov de `inicio`.
     */
    public static Amostra amostraPlano(final Plano plano, final double tLocal, final Chave inicio) {
        Chave[] ks = plano.chaves();
        if (inicio != null) {
            // The array is cloned, so the plan's own keys are never replaced.
            ks = ks.clone();
            for (int j = 0; j < ks.length; j++) {
                if (ks[j].jogador()) {
                    ks[j] = new Chave(ks[j].t(), inicio.olho(), inicio.foco(), inicio.fov(),
                            ks[j].rolo(), true);
                }
            }
        }
        // A null ease means linear here, unlike ease(null), which is smooth. A duration of 0 or
        // less jumps straight to the end.
        final double u = ease(plano.ease() == null ? "linear" : plano.ease(),
                plano.dur() > 0 ? tLocal / plano.dur() : 1);
        // Time scales to the last key's time. Keys must be in ascending order, and an empty key
        // array throws here.
        final double tt = u * ks[ks.length - 1].t();
        if (ks.length == 1) {
            return new Amostra(ks[0].olho().clone(), ks[0].foco().clone(), ks[0].fov(), ks[0].rolo());
        }
        int i = 0;
        while (i < ks.length - 2 && ks[i + 1].t() <= tt) {
            i++;
        }
        final Chave a = ks[i];
        final Chave b = ks[i + 1];
        final double k = clamp((tt - a.t()) / Math.max(1e-6, b.t() - a.t()), 0, 1);
        // At the ends the neighbours repeat the endpoint keys.
        final Chave A = ks[Math.max(0, i - 1)];
        final Chave B = ks[Math.min(ks.length - 1, i + 2)];
        final double[] olho;
        if (plano.orbita()) {
            // As chaves viram (ângulo, raio, altura); o ângulo é desenrolado antes da
            // interpolação pra não saltar 360°.
            final double[][] cil = new double[ks.length][];
            for (int j = 0; j < ks.length; j++) {
                final double[] o = ks[j].olho();
                double ang = Math.atan2(o[2], o[0]);
                if (j > 0) {
                    // IEEEremainder keeps each angle within π of the previous one, so 170°
                    // followed by -170° becomes 190°.
                    ang = cil[j - 1][0] + Math.IEEEremainder(ang - cil[j - 1][0], 2 * Math.PI);
                }
                cil[j] = new double[] { ang, Math.hypot(o[0], o[2]), o[1] };
            }
            final double[] c = catmull(cil[Math.max(0, i - 1)], cil[i], cil[i + 1],
                    cil[Math.min(ks.length - 1, i + 2)], k);
            // The orbit eye is relative to the XZ origin, with the third cylinder value used as
            // height.
            olho = new double[] { Math.cos(c[0]) * c[1], c[2], Math.sin(c[0]) * c[1] };
        } else {
            olho = catmull(A.olho(), a.olho(), b.olho(), B.olho(), k);
        }
        return new Amostra(
                olho,
                catmull(A.foco(), a.foco(), b.foco(), B.foco(), k),
                lerp(a.fov(), b.fov(), smooth(k)),
                lerp(a.rolo(), b.rolo(), smooth(k)));
    }

    /** O vetor FRENTE de um yaw do Minecraft (+Z no 0, -X no 90). */
    public static double[] frente(final double yaw) {
        final double r = Math.toRadians(yaw);
        // Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
        return new double[] { -Math.sin(r), 0, Math.cos(r) };
    }

    /**
     * Um ponto relativo a `origem`: `a` à frente do yaw, `s` pra direita, `y` pra cima.
     */
    public static double[] quadro(final double[] origem, final double yaw,
            final double a, final double y, final double s) {
        final double[] h = frente(yaw);
        // The right vector for yaw 0 is (-1,0,0).
        final double[] d = { -h[2], 0, h[0] };
        return new double[] {
                origem[0] + h[0] * a + d[0] * s,
                origem[1] + y,
                origem[2] + h[2] * a + d[2] * s
        };
    }

    /** O yaw/pitch que olha do olho pro foco. */
    public static double[] yawPitch(final double[] olho, final double[] foco) {
        final double dx = foco[0] - olho[0];
        final double dy = foco[1] - olho[1];
        final double dz = foco[2] - olho[2];
        return new double[] {
                Math.toDegrees(Math.atan2(dz, dx)) - 90,
                -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))
        };
    }

    /** Ângulo em [-180,180). */
    public static double wrap(final double d) {
        // Java's % keeps the sign, so adding 360 and taking a second % normalises negative values.
        // For example, 190 gives -170.
        return ((d + 180) % 360 + 360) % 360 - 180;
    }

    /** Hash 32-bits finalizado (o lowbias32) -> sem sinal. */
    public static long hash32(int x) {
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x & 0xFFFFFFFFL;
    }

    public static double h01(final int x) {
        // Dividing by 2^32 gives values in [0,1) that never reach 1.
        return hash32(x) / 4294967296.0;
    }

    /** Hash de célula inteira, em 0..1. */
    public static double hash3(final int ix, final int iy, final int iz, final int s) {
        return h01(ix * 73856093 ^ iy * 19349663 ^ iz * 83492791 ^ s * 0x9E3779B1);
    }

    /** Ruído de valor trilinear com interpolação de Hermite, em 0..1. */
    public static double ruido3(final double x, final double y, final double z, final int s) {
        final int ix = (int) Math.floor(x);
        final int iy = (int) Math.floor(y);
        final int iz = (int) Math.floor(z);
        final double fx = x - ix;
        final double fy = y - iy;
        final double fz = z - iz;
        final double ux = fx * fx * (3 - 2 * fx);
        final double uy = fy * fy * (3 - 2 * fy);
        final double uz = fz * fz * (3 - 2 * fz);
        final double x00 = lerp(hash3(ix, iy, iz, s), hash3(ix + 1, iy, iz, s), ux);
        final double x10 = lerp(hash3(ix, iy + 1, iz, s), hash3(ix + 1, iy + 1, iz, s), ux);
        final double x01 = lerp(hash3(ix, iy, iz + 1, s), hash3(ix + 1, iy, iz + 1, s), ux);
        final double x11 = lerp(hash3(ix, iy + 1, iz + 1, s), hash3(ix + 1, iy + 1, iz + 1, s), ux);
        return lerp(lerp(x00, x10, uy), lerp(x01, x11, uy), uz);
    }

    /** Oitavas de `ruido3`, renormalizadas pelo total das amplitudes -> 0..1. */
    public static double fbm3(final double x, final double y, final double z,
            final int oit, final int s) {
        double v = 0;
        double a = 0.5;
        double f = 1;
        double tot = 0;
        for (int i = 0; i < oit; i++) {
            // Each octave uses its own seed offset. The 2.03 ratio keeps octave lattices from
            // lining up.
            v += a * ruido3(x * f, y * f, z * f, s + i * 17);
            tot += a;
            a *= 0.5;
            f *= 2.03;
        }
        // With oit of 0 or less, tot is 0 and the result is NaN.
        return v / tot;
    }

    /** Semente estável por índice, em 0..1. */
    public static double semente(final int s, final int i) {
        return h01(s * 0x9E3779B1 + i * 0x632BE5AB);
    }
}
