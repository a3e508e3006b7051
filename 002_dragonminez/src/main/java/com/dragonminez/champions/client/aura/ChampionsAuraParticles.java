/*
 * Collects aura particles for one frame in a flat float buffer: build reads a Scene and runs up to
 * five emitters, each calling segment or point, which pack a 14-float record through put. Readers
 * then walk count, get and isPoint, and can expand records into camera-facing quads with side or
 * pointAxis. Records pile up until clear is called, and any beyond MAX are dropped. Every random
 * choice comes from hash of the particle index, so the output depends only on the Scene, including
 * its time t.
 */
package com.dragonminez.champions.client.aura;

import static com.dragonminez.champions.client.aura.ChampionsAuraMath.cubicOut;
import static com.dragonminez.champions.client.aura.ChampionsAuraMath.hash;

import org.joml.Vector3f;

public final class ChampionsAuraParticles {

    public static final int LINE = 0;
    public static final int EMBER = 1;
    public static final int MOTE = 2;
    public static final int DUST = 3;

    /**
     * Packs forma and a coordinate into one float, e.g. EMBER (1) with across 0.5 gives 2.5; the
     * integer part of u/2 recovers forma while across stays in [0, 2).
     */
    public static float u(int forma, float across) {
        return forma * 2 + across;
    }

    public static float v(int seed, float along) {
        return seed * 2 + along;
    }



    /**
     * Record layout: slot 0 kind (0 segment, 1 point), 1-3 first position, 4-6 second end (or giro
     * in 4 for points), 7 width, 8-10 color, 11 alpha, 12 forma, 13 seed.
     */
    public static final int STRIDE = 14;
    public static final int MAX = 512;

    /**
     * Preallocated and reused; only the first count records are meaningful.
     */
    private final float[] data = new float[MAX * STRIDE];
    private int count;

    /**
     * Resets only the counter; stale values stay in data until later records overwrite them.
     */
    public void clear() {
        count = 0;
    }

    public int count() {
        return count;
    }

    /**
     * Index is not checked against count, so callers must keep i below count() and k below STRIDE.
     */
    public float get(int i, int k) {
        return data[i * STRIDE + k];
    }

    /**
     * Kind is stored as a float 0 or 1, so the 0.5 threshold separates the two.
     */
    public boolean isPoint(int i) {
        return data[i * STRIDE] > 0.5f;
    }

    public void segment(Vector3f a, Vector3f b, float width, float r, float g, float bl, float alpha, int forma, int seed) {
        put(0, a.x, a.y, a.z, b.x, b.y, b.z, width, r, g, bl, alpha, forma, seed);
    }

    public void point(Vector3f p, float width, float r, float g, float bl, float alpha, int forma, int seed, float giro) {
        // Points reuse slot 4 for giro and zero slots 5-6.
        put(1, p.x, p.y, p.z, giro, 0, 0, width, r, g, bl, alpha, forma, seed);
    }

    private void put(int kind, float ax, float ay, float az, float bx, float by, float bz,
                     float width, float r, float g, float bl, float alpha, int forma, int seed) {
        // Drops the record when the buffer is full or alpha is at most 0.002; the negated
        // comparison also drops NaN alpha.
        if (count >= MAX || !(alpha > 0.002f)) return;
        int o = (count++) * STRIDE;
        data[o] = kind; data[o + 1] = ax; data[o + 2] = ay; data[o + 3] = az;
        data[o + 4] = bx; data[o + 5] = by; data[o + 6] = bz;
        data[o + 7] = width; data[o + 8] = r; data[o + 9] = g; data[o + 10] = bl; data[o + 11] = alpha;
        data[o + 12] = forma; data[o + 13] = seed;
    }

    // -------- scene --------

    public static final class Scene {
        public final Vector3f pes = new Vector3f();
        /**
         * u, a1 and a2 serve as the flame frame: emitters place particles at cos*a1 + sin*a2
         * around u.
         */
        public final Vector3f u = new Vector3f(0, 1, 0);
        public final Vector3f base = new Vector3f();
        public final Vector3f a1 = new Vector3f();
        public final Vector3f a2 = new Vector3f();
        public float h = 1.8f, s = 1f, flameHeight, flameWidth;
        public float pot = 0.5f, levelSparks = 1f;
        public float charge = 0f, shock = 1f, amount = 1f;
        public float fade = 1f;
        public boolean onGround;
        public double t;
        /**
         * sparks holds the ember count base, speed and size scale, in that order.
         */
        public float[] sparks = {26f, 1f, 1f};
        /**
         * Emitters read colors from ramp offsets 0-2 (highlight choice) and 16-18 (default tone).
         */
        public float[] ramp = new float[20];
    }

    public void build(Scene sc) {
        // Emitter order sets who gets slots first when MAX is reached; dust needs charge and
        // ground contact, burst runs only while shock is below 1.
        if (sc.charge > 0.01f && sc.onGround) dust(sc);
        embers(sc);
        motes(sc);
        if (sc.shock < 1f) burst(sc);
        if (sc.charge > 0.01f) streaks(sc);
    }

    // -------- world emitters --------

    private static int amount(double n, float amount) {
        // Scales and rounds a count, e.g. 16 at amount 0.5 gives 8; amount 0 emits nothing.
        return (int) Math.round(n * amount);
    }

    private static double ss(double a, double b, double x) {
        return ChampionsAuraMath.ss((float) a, (float) b, (float) x);
    }

    /** Charge dust at the character's feet: spreads outward with an ease-out and rises slightly;
     *  the color is a fixed warm tone tinted by the ramp.
     */
    void dust(Scene sc) {
        float[] c = sc.ramp;
        final float tr = 0.49600002f + c[16] * 0.2f, tg = 0.456f + c[17] * 0.2f, tb = 0.4f + c[18] * 0.2f;
        int n = amount(16, sc.amount);
        Vector3f pos = new Vector3f();
        for (int i = 0; i < n; i++) {
            // Each emitter offsets its hash keys so their random streams differ.
            double r1 = hash(i * 13 + 801), r2 = hash(i * 13 + 802), r3 = hash(i * 13 + 803), r4 = hash(i * 13 + 804);
            double life = 36 + 24 * r3;
            // Each particle loops on its own life with phase offset r1*life; e.g. t=100, life=50,
            // r1=0.2 gives cycle 2.2, so p=0.2 and turn 2, and each new turn rotates its angle.
            double cycle = (sc.t + r1 * life) / life, p = cycle - java.lang.Math.floor(cycle);
            double turn = java.lang.Math.floor(cycle);
            double ang = r2 * 2 * Math.PI + turn * 2.1;
            double radius = (0.6 + 1.8 * cubicOut((float) p)) * (0.8 + 0.4 * r4) * sc.s;
            double size = (0.5 + 0.9 * p) * (0.8 + 0.4 * r3) * sc.s;
            pos.set(
                    (float) (sc.pes.x + Math.cos(ang) * radius),
                    (float) (sc.pes.y + 0.1 * sc.s + size * 0.3 + 0.25 * p * r3 * sc.s),
                    (float) (sc.pes.z + Math.sin(ang) * radius));
            // Fades in over p 0..0.12 and out over 0.4..1, scaled by charge.
            double alpha = ss(0, 0.12, p) * (1 - ss(0.4, 1, p)) * 0.5 * sc.charge * sc.fade;
            point(pos, (float) size, tr, tg, tb, (float) alpha, DUST, i, (float) (r4 * 6.283));
        }
    }

    /** Embers rising through the flame; count, speed and size come from sparks. */
    void embers(Scene sc) {
        float[] c = sc.ramp;
        // With defaults (sparks[0]=26, pot 0.5, levelSparks 1, amount 1): 26*1.5*1.05 = 40.95,
        // rounded to 41 embers.
        int n = amount(sc.sparks[0] * 1.5 * (0.6 + 0.9 * sc.pot) * sc.levelSparks, sc.amount);
        // Speed is floored at 0.05 so life = 14 + r3*20/speed stays finite.
        double esc = sc.sparks[2] * sc.s, speed = Math.max(0.05, sc.sparks[1]);
        double H = sc.flameHeight, wd = sc.flameWidth;
        Vector3f head = new Vector3f(), tail = new Vector3f();
        for (int i = 0; i < n; i++) {
            double r1 = hash(i * 7 + 1), r2 = hash(i * 7 + 2), r3 = hash(i * 7 + 3), r4 = hash(i * 7 + 4), r5 = hash(i * 7 + 5);
            double life = 14 + r3 * 20 / speed;
            double cycle = (sc.t + r1 * life) / life, p = cycle - java.lang.Math.floor(cycle);
            int turn = (int) java.lang.Math.floor(cycle);
            double ang = r2 * 2 * Math.PI + turn * 2.39996;
            // The radius hash includes turn, so each respawn picks a new radius.
            double rad = wd * (0.06 + 0.2 * hash(i * 7 + turn * 13 + 6));
            double sway = Math.sin((sc.t + i * 7) * 0.2) * 0.05 * (0.3 + p) * sc.s;
            boolean big = r5 > 0.88;
            // Rise accelerates: at p=0.5 the inner term is 0.3375, giving height H*(0.12+0.2025) =
            // 0.3225H.
            double up = H * (0.12 + 0.6 * (0.35 * p + 0.65 * p * p));
            head.set(sc.u).mul((float) up).add(sc.base)
                    .fma((float) (Math.cos(ang) * (rad + sway)), sc.a1)
                    .fma((float) (Math.sin(ang) * (rad + sway)), sc.a2);
            double vel = H * 0.6 * (0.35 + 1.3 * p) / life;
            // The tail trails below the head along -u, longer as velocity grows; big embers (r5 >
            // 0.88) trail 1.3 times longer.
            tail.set(sc.u).mul((float) (-(0.03 + vel * 0.8) * (big ? 1.3 : 1) * esc)).add(head);
            double alpha = Math.min(1, p / 0.12) * (1 - ss(0.72, 1, p)) * (0.55 + 0.45 * r4)
                    * (0.8 + 0.2 * Math.sin(sc.t * 1.3 + i * 2.1)) * sc.fade;
            int o = big ? 0 : 16;
            segment(tail, head, (float) ((big ? 0.12 : 0.075) * esc),
                    c[o], c[o + 1], c[o + 2], (float) alpha, EMBER, i % 50);
        }
    }

    /** Slow drifting motes around the flame. */
    void motes(Scene sc) {
        float[] c = sc.ramp;
        // At pot 0.5 with unit multipliers this yields 8+7 = 15 motes.
        int n = amount((8.0 + 14.0 * sc.pot) * sc.levelSparks, sc.amount);
        double H = sc.flameHeight, wd = sc.flameWidth;
        Vector3f pos = new Vector3f();
        for (int i = 0; i < n; i++) {
            double r1 = hash(i * 5 + 901), r2 = hash(i * 5 + 902), r3 = hash(i * 5 + 903), r4 = hash(i * 5 + 904);
            double life = 50 + 40 * r3;
            double cycle = (sc.t + r1 * life) / life, p = cycle - java.lang.Math.floor(cycle);
            int turn = (int) java.lang.Math.floor(cycle);
            double ang = r2 * 2 * Math.PI + turn * 1.7 + sc.t * 0.012 * (r4 - 0.5);
            double rad = wd * (0.14 + 0.2 * hash(i * 5 + turn * 7 + 905));
            pos.set(sc.u).mul((float) (H * (0.10 + 0.7 * p))).add(sc.base)
                    .fma((float) (Math.cos(ang) * rad), sc.a1)
                    .fma((float) (Math.sin(ang) * rad), sc.a2);
            // sin(p*pi) fades each mote in and out, peaking at mid-life.
            double alpha = Math.sin(p * Math.PI) * (0.35 + 0.4 * r4)
                    * (0.7 + 0.3 * Math.sin(sc.t * 0.7 + i * 1.9)) * sc.fade;
            int o = r4 > 0.75 ? 0 : 16;
            point(pos, (float) ((0.08 + 0.07 * r3) * sc.s),
                    c[o], c[o + 1], c[o + 2], (float) alpha, MOTE, 0, 0f);
        }
    }

    /** Burst shards flying outward from the body as the shock spreads. */
    void burst(Scene sc) {
        float[] c = sc.ramp;
        int n = amount(36, sc.amount);
        Vector3f radial = new Vector3f(), center = new Vector3f(), a = new Vector3f(), b = new Vector3f();
        // cubicOut makes the shards cover most of their distance early in the shock.
        float spread = cubicOut(sc.shock);
        for (int i = 0; i < n; i++) {
            double r1 = hash(i * 5 + 501), r2 = hash(i * 5 + 502), r3 = hash(i * 5 + 503);
            // el ranges from -0.49 to 0.91, biasing directions upward before normalization.
            double ang = r1 * 2 * Math.PI, el = (r2 - 0.35) * 1.4;
            radial.set(sc.a1).mul((float) Math.cos(ang)).fma((float) Math.sin(ang), sc.a2)
                    .fma((float) el, sc.u).normalize();
            center.set(sc.u).mul((float) (sc.h * (0.35 + 0.4 * r3))).add(sc.pes);
            double d0 = (0.3 + 3.2 * spread * (0.6 + 0.4 * r3)) * sc.s;
            a.set(radial).mul((float) d0).add(center);
            // Shard length shrinks from 0.55*s at shock 0 to 0.1*s at shock 1.
            b.set(radial).mul((float) (d0 + (0.45 * (1 - sc.shock) + 0.1) * sc.s)).add(center);
            int o = r3 > 0.5 ? 0 : 16;
            segment(a, b, 0.11f * sc.s, c[o], c[o + 1], c[o + 2], (1 - sc.shock) * 0.95f * sc.fade, EMBER, i);
        }
    }

    /** Converging streaks while charging: 18 streaks pulled in to the chest, fading in and out. */
    void streaks(Scene sc) {
        float[] c = sc.ramp;
        int n = amount(18, sc.amount);
        // Streaks converge on a point 0.55 of body height above pes.
        Vector3f chest = new Vector3f(sc.u).mul(sc.h * 0.55f).add(sc.pes);
        Vector3f r0 = new Vector3f(), br = new Vector3f(), x = new Vector3f();
        double wd = sc.flameWidth;
        for (int i = 0; i < n; i++) {
            double r1 = hash(i * 9 + 701), r2 = hash(i * 9 + 702), r3 = hash(i * 9 + 703), r4 = hash(i * 9 + 704);
            double life = 16 + 10 * r3;
            double cycle = (sc.t + r1 * life) / life, pc = cycle - java.lang.Math.floor(cycle);
            int turn = (int) java.lang.Math.floor(cycle);
            double ang = r2 * 2 * Math.PI + turn * 2.4, r0d = wd * (0.5 + 0.3 * r4);
            r0.set(sc.u).mul((float) (sc.h * (0.05 + 0.9 * hash(i * 9 + turn * 5 + 705))))
                    .add(sc.pes).fma((float) (Math.cos(ang) * r0d), sc.a1)
                    .fma((float) (Math.sin(ang) * r0d), sc.a2);
            // q0 lags q to form the tail: at pc=0.5, q=0.25 and q0=(0.5-0.1-0.06)^2 = 0.1156; the
            // tail holds still until pc passes about 0.114.
            double q = pc * pc, q0 = Math.pow(Math.max(0, pc - 0.10 - 0.12 * pc), 2);
            // Both ends interpolate from the start r0 toward the chest, so the streak shortens as
            // it arrives.
            br.set(r0).lerp(chest, (float) q); x.set(r0).lerp(chest, (float) q0);
            // Fades in over the first quarter of the cycle and out over the last 15%, gated by
            // charge.
            double alpha = ss(0, 0.25, pc) * (1 - ss(0.85, 1, pc)) * sc.charge * 0.9 * sc.fade;
            segment(x, br, 0.08f * sc.s, c[16], c[17], c[18], (float) alpha, EMBER, i);
        }
    }

    // -------- ribbon math (one side vector per quad) --------

    /**
     * Side vector for a ribbon segment: normalize(cross(b-a, cam-(a+b)*0.5)) * width*0.5; returns
     * false when the segment is degenerate as seen from the camera.
     */
    public static boolean side(
            float ax, float ay, float az, float bx, float by, float bz,
            Vector3f cam, float width, Vector3f out) {
        // e is the segment direction and o points from the segment midpoint to the camera; their
        // cross product lies across the ribbon, facing the viewer.
        float ex = bx - ax, ey = by - ay, ez = bz - az;
        float ox = cam.x - (ax + bx) * 0.5f, oy = cam.y - (ay + by) * 0.5f, oz = cam.z - (az + bz) * 0.5f;
        out.set(ey * oz - ez * oy, ez * ox - ex * oz, ex * oy - ey * ox);
        float len = out.length();
        // A near-zero cross product means the segment has no length or points straight at the
        // camera, so no width direction exists.
        if (len < 1e-7f) return false;
        out.mul(width * 0.5f / len);
        return true;
    }

    /** The camera-facing axis for a point disc: camUp*cos(giro) + camRight*sin(giro), scaled by width/2. */
    public static Vector3f pointAxis(Vector3f camUp, Vector3f camRight, float giro, float width, Vector3f out) {
        // giro turns the disc axis within the camera plane; giro 0 gives camUp*width/2.
        return out.set(camUp).mul((float) Math.cos(giro)).fma((float) Math.sin(giro), camRight).mul(width * 0.5f);
    }
}
