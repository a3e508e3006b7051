/*
 * Immutable 3D vector with arithmetic, normalisation that falls back to a given default, and yaw
 * helpers. Yaw 0 faces +z and yaw 90 faces -x, so frenteDoYaw and yawDe invert each other.
 */
package com.dragonminez.champions.fauna.espaco.chefes;

/** Vetores, geometria e matemática de ângulo dos golpes. */
public record V3(double x, double y, double z) {
    public static final V3 ZERO = new V3(0, 0, 0);
    public static final V3 CIMA = new V3(0, 1, 0);

    public V3 mais(V3 o) { return new V3(x + o.x, y + o.y, z + o.z); }

    public V3 menos(V3 o) { return new V3(x - o.x, y - o.y, z - o.z); }

    public V3 vezes(double k) { return new V3(x * k, y * k, z * k); }

    public double ponto(V3 o) { return x * o.x + y * o.y + z * o.z; }

    public V3 cruz(V3 o) { return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double tam2() { return x * x + y * y + z * z; }

    public double tam() { return Math.sqrt(tam2()); }

    public double dist(V3 o) { return menos(o).tam(); }

    public double dist2(V3 o) { return menos(o).tam2(); }

    /**
     * Vectors shorter than 1e-9 return the fallback instead of dividing by near zero; norm() falls
     * back to +z.
     */
    public V3 norm(V3 padrao) { double t = tam(); return t < 1e-9 ? padrao : new V3(x / t, y / t, z / t); }

    public V3 norm() { return norm(new V3(0, 0, 1)); }

    public V3 horizontal() { return new V3(x, 0, z); }

    public boolean finito() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }

    /** Vetor unitário horizontal da frente a partir do yaw em graus. */
    public static V3 frenteDoYaw(double yawGraus) {
        double r = Math.toRadians(yawGraus);
        // Example: yaw 90 gives (-1, 0, 0).
        return new V3(-Math.sin(r), 0, Math.cos(r));
    }

    public static double yawDe(V3 dir) {
        // A direction with no horizontal part has no yaw, so it returns 0.
        if (Math.abs(dir.x) < 1e-9 && Math.abs(dir.z) < 1e-9) return 0;
        return Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    /** Diferença angular assinada a - b em (-180, 180]. */
    public static double difAngulo(double a, double b) {
        // Example: a=10, b=350 gives (-340 + 540) % 360 - 180 = 20; a result of -180 is returned
        // as 180.
        double d = ((a - b) % 360 + 540) % 360 - 180;
        return d == -180 ? 180 : d;
    }

    /** Distância de um ponto a um segmento (hitbox de golpes de linha). */
    public static double distSegmento(V3 p, V3 a, V3 b) {
        V3 ab = b.menos(a);
        V3 ap = p.menos(a);
        double l2 = ab.tam2();
        // Projection is clamped to the segment ends; a zero-length segment measures the distance
        // to a.
        double u = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ap.ponto(ab) / l2));
        return ap.menos(ab.vezes(u)).tam();
    }
}
