package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.function.DoubleUnaryOperator;

/**
 * Shared math of the transformation engine: clamps, easings, key curves, colour lookups,
 * seeded draws and small vector helpers over double[3].
 */
public final class TfBase {

    public static final double[] BRANCO = {1.0, 1.0, 1.0};
    public static final double[] PRETO = {0.0, 0.0, 0.0};

    private TfBase() {
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Smoothstep ease in and out over 0..1. */
    public static double ease(double t) {
        t = clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    public static double ein(double t) {
        t = clamp(t, 0, 1);
        return t * t * t;
    }

    public static double eout(double t) {
        t = clamp(t, 0, 1);
        double u = 1 - t;
        return 1 - u * u * u;
    }

    public static double smootherstep(double t) {
        t = clamp(t, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Easing by name: "linear", "in", "out", anything else is "inout". */
    public static DoubleUnaryOperator easing(String nome) {
        String n = nome == null ? "inout" : nome;
        switch (n) {
            case "linear":
                return t -> clamp(t, 0, 1);
            case "in":
                return TfBase::ein;
            case "out":
                return TfBase::eout;
            default:
                return TfBase::ease;
        }
    }

    /** Smooth step of x between a and b. */
    public static double passo(double a, double b, double x) {
        if (a == b) return x < a ? 0 : 1;
        return ease((x - a) / (b - a));
    }

    public static double mix(double a, double b, double k) {
        return a + (b - a) * k;
    }

    public static double[] mix(double[] a, double[] b, double k) {
        return V.lerp(a, b, k);
    }

    public static double hypot(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public static double hypot(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static double rad(double graus) {
        return graus * Math.PI / 180.0;
    }

    public static double deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /** Modulo that is never negative for a positive period. */
    public static double modulo(double v, double periodo) {
        double r = v % periodo;
        return r < 0 ? r + periodo : r;
    }

    /** Keys from a flat list of (time, value) pairs; a trailing odd value is dropped. */
    public static double[][] curva(double[] vals) {
        double[][] k = new double[vals.length / 2][];
        for (int i = 0; i < k.length; i++) k[i] = new double[]{vals[i * 2], vals[i * 2 + 1]};
        return k;
    }

    /** Linear sample of keys at t; held before the first key and after the last. */
    public static double amostra(double[][] k, double t) {
        if (k == null || k.length == 0) return 0;
        if (t <= k[0][0]) return k[0][1];
        for (int i = 1; i < k.length; i++) {
            if (t < k[i][0]) {
                double dt = k[i][0] - k[i - 1][0];
                double u = dt <= 0 ? 1 : (t - k[i - 1][0]) / dt;
                return k[i - 1][1] + (k[i][1] - k[i - 1][1]) * u;
            }
        }
        return k[k.length - 1][1];
    }

    /** Mixes a seed with a value into a new seed. */
    public static int semear(int semente, int valor) {
        int h = semente * 0x9E3779B1 + valor;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    public static Sorteio sorteio(int semente) {
        return new Sorteio(semente);
    }

    /** Colour from "#rrggbb" (or "rrggbb") as 0..1 components; padrao when it does not parse. */
    public static double[] hex(String s, double[] padrao) {
        if (s == null) return padrao;
        String h = s.startsWith("#") ? s.substring(1) : (s.startsWith("0x") ? s.substring(2) : s);
        if (h.length() != 6) return padrao;
        try {
            int c = Integer.parseInt(h, 16);
            return new double[]{((c >> 16) & 255) / 255.0, ((c >> 8) & 255) / 255.0, (c & 255) / 255.0};
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    public static double[] cor(JsonElement v, TransformacaoCenas.Ctx ctx) {
        return cor(v, ctx, null);
    }

    /**
     * Colour of a JSON value: an array of three numbers, "branco", "preto", "chao", a hex string,
     * or a reference "origem.x" / "alvo.x" (x = aura, cabelo, olhos, pele, raio) into the scene's
     * colours. padrao when none of these gives a colour.
     */
    public static double[] cor(JsonElement v, TransformacaoCenas.Ctx ctx, double[] padrao) {
        if (v == null || v.isJsonNull()) return padrao;
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            if (a.size() < 3) return padrao;
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        }
        if (!v.isJsonPrimitive()) return padrao;
        String s = v.getAsString();
        if (s.equals("branco")) return BRANCO;
        if (s.equals("preto")) return PRETO;
        if (ctx != null && s.equals("chao")) return ctx.chao() != null ? ctx.chao() : padrao;
        int ponto = s.indexOf('.');
        if (ctx != null && ponto > 0) {
            TransformacaoCenas.Cores cores = switch (s.substring(0, ponto)) {
                case "origem" -> ctx.origem();
                case "alvo" -> ctx.alvo();
                default -> null;
            };
            if (cores == null) return padrao;
            double[] c = switch (s.substring(ponto + 1)) {
                case "aura" -> cores.aura();
                case "cabelo" -> cores.cabelo();
                case "olhos" -> cores.olhos();
                case "pele" -> cores.pele();
                case "raio" -> cores.raio();
                default -> null;
            };
            return c != null ? c : padrao;
        }
        return hex(s, padrao);
    }

    /** Seeded draws in 0..1. */
    public static final class Sorteio {
        private int estado;

        Sorteio(int semente) {
            this.estado = semente;
        }

        public double next() {
            estado = semear(estado, 0x6D2B79F5);
            return Integer.toUnsignedLong(estado) / 4294967296.0;
        }

        public double entre(double a, double b) {
            return a + (b - a) * next();
        }
    }

    /** Feet helpers: horizontal directions from a yaw in degrees. */
    public static final class PES {
        private PES() {
        }

        public static double[] frente(double yaw) {
            double a = Math.toRadians(yaw);
            return new double[]{-Math.sin(a), 0.0, Math.cos(a)};
        }
    }

    /** Vector helpers over double[3]. */
    public static final class V {
        private V() {
        }

        public static double[] add(double[] a, double[] b) {
            return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
        }

        public static double[] sub(double[] a, double[] b) {
            return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        }

        public static double[] mul(double[] a, double k) {
            return new double[]{a[0] * k, a[1] * k, a[2] * k};
        }

        public static double[] lerp(double[] a, double[] b, double k) {
            return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
        }

        public static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }

        public static double[] cross(double[] a, double[] b) {
            return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }

        public static double len(double[] a) {
            return Math.sqrt(dot(a, a));
        }

        /** Unit vector; the zero vector stays zero. */
        public static double[] norm(double[] a) {
            double l = len(a);
            return l == 0 ? new double[]{0, 0, 0} : mul(a, 1.0 / l);
        }
    }
}
