package com.dragonminez.champions.client.aura;

import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ChampionsAuraMath {
    private ChampionsAuraMath() {}

    /**
     * These names are plain strings, so each entry must match the shader's uniform name exactly,
     * case included.
     */
    public static final List<String> UNIFORMS = List.of(
            "ModelViewMat", "ProjMat", "ScreenSize", "Time", "Frame", "TopMix", "Alpha", "Veil",
            "DepthMode", "Bands", "Shape", "Flow", "Glow", "Ring", "Haze", "Near", "Bg",
            "Ramp0", "Ramp1", "Ramp2", "Ramp3", "RampGlow", "EllCenter", "EllBasis");

    public static final List<String> SAMPLERS = List.of(
            "Sampler0", "Sampler1", "Sampler2", "Sampler3");

    /** Sentinel time meaning no burst has happened. */
    public static final double NO_BURST = -1E09;

    // -------- helpers --------
    public static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }

    /**
     * Requires a != b, or the division yields NaN or infinity. The Hermite curve t*t*(3-2t) gives
     * 0 at a, 1 at b and 0.5 midway.
     */
    public static float ss(float a, float b, float x) {
        float t = clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Computes 1-(1-x)^3, so x=0.5 gives 0.875.
     */
    public static float cubicOut(float x) { float t = 1f - clamp(x, 0f, 1f); return 1f - t * t * t; }

    /**
     * Starts at 0 for x=0 and ends at 1 for x=1. With c=1.7 it overshoots to about 1.10 near
     * x=0.58 before settling.
     */
    public static float backOut(float x) {
        float t = clamp(x, 0f, 1f) - 1f;
        float c = 1.7f;
        return 1f + (c + 1f) * t * t * t + c * t * t;
    }

    /** Deterministic 0..1 pseudo-random value from an integer key. */
    public static float hash(int i) {
        // Java int multiplication wraps, and >>> shifts without sign. Masking with 0xFFFFFFFFL
        // reads the bits as unsigned (0..4294967295), so the division gives 0..1 inclusive.
        int n = i * 374761393 + 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return (float) (((n ^ (n >>> 16)) & 0xFFFFFFFFL) / 4.294967295E09);
    }

    // -------- flame scale --------
    /** Body height from the model's Y scale; falls back to a default scale when it is near zero. */
    public static float bodyHeight(float modelScaleY) { return 1.92f * (modelScaleY > 0.01f ? modelScaleY : 1.25f * 0.75f); }

    /**
     * 1.8 is the fallback height from bodyHeight (1.92*1.25*0.75 = 1.8), so the fallback scale is
     * exactly 1.
     */
    public static float bodyScale(float bodyHeight) { return bodyHeight / 1.8f; }

    /** Foreshortening factor for a side card: 0.35+0.65*sqrt(1-k*k). */
    public static float foreshorten(float kk) { return 0.35f + 0.65f * (float) Math.sqrt(Math.max(0f, 1f - kk * kk)); }

    // -------- hull weighting (base/side/top) --------
    /** Fade the side-card shell near edge-on (k→1). */
    public static float sideWeight(float kk) { return 1f - ss(0.72f, 0.97f, kk); }

    /** Top ellipsoid weight: rises as the view turns toward the flame axis, scaled by crown. */
    public static float topWeight(float kk, float crown) { return ss(0.42f, 0.88f, kk) * crown; }

    /** Nearness factor from the distance to the flame center relative to the flame height. */
    public static float near(float distToCenter, float flameHeight) {
        // The 1e-4 floor prevents division by zero for a zero flame height. A ratio below 0.9
        // gives 0.35 and above 2.6 gives 1.
        return 0.35f + 0.65f * ss(0.90f, 2.6f, distToCenter / Math.max(1e-4f, flameHeight * 0.47f));
    }

    // -------- basis --------
    /** Fill a1 and a2 with unit vectors perpendicular to u (a2 = u×a1). */
    public static void perpendiculars(Vector3f u, Vector3f a1, Vector3f a2) {
        // Crosses with whichever world axis is far from parallel to u. u must be non-zero, and u
        // itself is not modified.
        if (Math.abs(u.y) < 0.9f) u.cross(0f, 1f, 0f, a1);
        else u.cross(1f, 0f, 0f, a1);
        a1.normalize();
        u.cross(a1, a2).normalize();
    }

    // -------- side card --------
    public static final class Card {
        /**
         * sideCard overwrites every field, so one instance can be reused across calls.
         */
        public final Vector3f eye = new Vector3f();
        public final Vector3f up = new Vector3f();
        public final Vector3f right = new Vector3f();
        public final Vector3f center = new Vector3f();
        public float kk, height;
    }

    /**
     * Side-card frame for the flame axis {@code u}: the eye axis points from the card center to the
     * camera, the up axis is {@code u} projected onto the plane facing the eye, and the right axis
     * completes the frame. {@code out.height} is the flame height foreshortened by {@code kk}.
     */
    public static Card sideCard(Vector3f base, Vector3f u, float flameHeight,
            Vector3f cam, Vector3f camUp, Vector3f camBack, Card out) {
        // This point, 0.46 of the way up the axis, is used only to aim the eye. out.center is
        // recomputed below along the projected up.
        Vector3f center = new Vector3f(u).mul(flameHeight * 0.46f).add(base);
        out.eye.set(cam).sub(center);
        // If the camera sits on the center, camBack is used instead, so normalize never sees a
        // zero vector.
        if (out.eye.lengthSquared() < 1e-8f) out.eye.set(camBack);
        out.eye.normalize();
        // Clamped because rounding can push |dot| past 1. kk is 0 when viewed side-on and 1 when
        // looking straight along the axis.
        out.kk = Math.min(1f, Math.abs(out.eye.dot(u)));
        // Removes the eye component from u: up = u - (u·eye)·eye.
        out.up.set(u).fma(-u.dot(out.eye), out.eye);
        // When looking along the axis the projection vanishes, so the camera's up takes over.
        if (out.up.lengthSquared() < 1e-6f) out.up.set(camUp);
        out.up.normalize();
        // right = up × eye. If camUp was parallel to the eye this is zero, and the X axis is used.
        out.up.cross(out.eye, out.right);
        if (out.right.lengthSquared() < 1e-8f) out.right.set(1f, 0f, 0f);
        out.right.normalize();
        // kk=0 keeps the full height, while kk=1 shrinks it to 0.35 of the flame height.
        out.height = flameHeight * foreshorten(out.kk);
        // The center sits halfway up the card along the projected up, so the card's lower edge
        // stays at base.
        out.center.set(out.up).mul(out.height / 2f).add(base);
        return out;
    }

    /** Card transform: columns are right*halfW, up*halfH, the normal and the center. */
    public static Matrix4f cardMatrix(Vector3f right, float halfW, Vector3f up, float halfH,
            Vector3f normal, Vector3f center, Matrix4f dest) {
        // JOML's 16-argument set is column-major, so each group of four is one column. This maps a
        // quad spanning -1..1 onto the card.
        return dest.set(
                right.x * halfW, right.y * halfW, right.z * halfW, 0f,
                up.x * halfH, up.y * halfH, up.z * halfH, 0f,
                normal.x, normal.y, normal.z, 0f,
                center.x, center.y, center.z, 1f);
    }

    // -------- top ellipsoid --------
    /** World-to-unit-sphere basis for the top ellipsoid: each axis divided by its radius. */
    public static Matrix3f ellipsoidBasis(Vector3f ax0, Vector3f ax1, Vector3f ax2,
            float r0, float r1, float r2, Matrix3f dest) {
        // The 9-argument set is column-major, so each axis/radius becomes a row. M*v then gives
        // (ax0·v/r0, ax1·v/r1, ax2·v/r2). Radii must be non-zero.
        return dest.set(
                ax0.x / r0, ax1.x / r1, ax2.x / r2,
                ax0.y / r0, ax1.y / r1, ax2.y / r2,
                ax0.z / r0, ax1.z / r1, ax2.z / r2);
    }

    // -------- burst envelopes --------
    /** Size kick after a burst: back-out over s = 0..14 plus a sine bump. */
    public static float burstKick(float s) {
        // s<=0 gives -0.45 (a dip at impact). s=7 gives about +0.29, and s>=14 gives 0, which also
        // covers a time measured from NO_BURST.
        float ex = clamp(s / 14f, 0f, 1f);
        return (1f - backOut(ex)) * -0.45f
                + (ex < 1f ? (float) Math.sin(ex * Math.PI) * 0.25f : 0f);
    }

    /** Interior flash: quadratic decay over s = 0..10; returns 1 at impact → 0. */
    public static float burstFlash(float s) {
        // For example, s=5 gives 0.25.
        float x = 1f - clamp(s / 10f, 0f, 1f);
        return x * x;
    }

    /** Shockwave travel progress 0..1 over s = 0..16. */
    public static float burstShock(float s) {
        return clamp(s / 16f, 0f, 1f);
    }

    // -------- continuous effects --------
    /** Periodic surge pulse: one 10-tick sine window somewhere in each 110-tick period. */
    public static float surge(double t) {
        // A hash of the period index puts the window start at 10..90, so the 10-tick window stays
        // inside 10..100 of each period. The amplitude is 0.6..1.0.
        double turn = java.lang.Math.floor(t / 110.0);
        int ti = (int) turn;
        double inside = t - turn * 110.0 - (10.0 + 80.0 * hash(ti * 7 + 3));
        return (inside > 0 && inside < 10)
                ? (float) (Math.sin(inside / 10.0 * Math.PI) * (0.6 + 0.4 * hash(ti * 7 + 5))) : 0f;
    }

    /** Sharp periodic beat: pow(sin, 8), one pulse every 20 ticks. */
    public static float beat(double t) {
        // The sine has a 20-tick period. Negative lobes are clipped to 0, and the 8th power
        // narrows each pulse.
        return (float) Math.pow(Math.max(0, Math.sin(t * Math.PI / 10.0)), 8);
    }

    /** Combined size factor from potential, envelopes, beat, and absorb punch. */
    public static float sizeFactor(float pot, float kick, float surge, float beat, float punch, float charge, double t) {
        // With only pot=1 and the other inputs 0, the result is 1.16.
        return 1f + 0.16f * pot + kick + 0.07f * surge + 0.05f * beat + 0.05f * punch
                + charge * 0.035f * (float) Math.sin(t * 0.38);
    }

    /** Flame brightness multiplier. */
    public static float flash(float burstFlash, float surge, float beat, float punch) {
        // A max rather than a sum, so overlapping effects never brighten past the strongest one.
        return Math.max(Math.max(burstFlash, surge * 0.4f), Math.max(beat * 0.35f, punch * 0.3f));
    }

    /** Absorb punch envelope: 1 right at impact, /e^0.7 per tick. */
    public static float punch(double sinceImpact) {
        // One tick after impact this is exp(-0.7) ≈ 0.50. A negative time gives 0.
        return sinceImpact >= 0 ? (float) Math.exp(-0.7 * sinceImpact) : 0f;
    }

    /** White-hot core mix from flash and potential past 60%, capped at 0.7. */
    public static float whiteHot(float flash, float pot) {
        // Potential adds 0 at pot=0.6 and 0.30 at pot=1.
        return clamp(0.55f * flash + 0.30f * Math.max(0f, (pot - 0.6f) / 0.4f), 0f, 0.7f);
    }

    // -------- environment --------
    /** Daylight from sky darkening: 0.2 (night) .. 1.0 (noon) → 0..1. */
    public static float daylight(float skyDarken) { return clamp((skyDarken - 0.2f) / 0.8f, 0f, 1f); }

    /** Local ambient from block and sky light; sky light is scaled by daylight. */
    public static float ambient(int skyLight, int blockLight, float daylight) {
        // Light levels 0..15 map to 0..1, and the brighter source wins.
        float light = Math.max((skyLight / 15f) * daylight, blockLight / 15f);
        return ss(0.2f, 0.8f, light);
    }

    // -------- frame strip --------
    /** Flipbook azimuth: signed angle around (a1, a2) in quarter turns (4 frames per turn). */
    public static float azimuthFrames(Vector3f eye, Vector3f a1, Vector3f a2) {
        // atan2 returns -π..π, so the result lies in -2..2.
        return (float) (java.lang.Math.atan2(eye.dot(a1), eye.dot(a2)) / (2 * Math.PI) * 4.0);
    }

    /** Azimuth blend weight: fades out as the view lines up with the flame axis. */
    public static float azimuthWeight(float kk) { return 1f - ss(0.90f, 0.99f, kk); }

    // -------- scroll --------
    /** Shader-scroll rate: tier speed, faster with higher potential. */
    public static float flowRate(float pot, float tierSpeed) { return (0.85f + 0.55f * pot) * tierSpeed; }

    /** Shader scroll clock: the flow clock wrapped to FLOW_PERIOD seconds, divided by the rate. */
    public static float shaderTime(double flowClock, float rate) {
        // Dividing by 20 turns ticks into seconds. The value jumps back at each 1800-second wrap,
        // and a negative clock gives a negative phase.
        double phase = (flowClock / 20.0) % FLOW_PERIOD;
        return (float) (phase / java.lang.Math.max(0.001f, rate));
    }

    /** Flipbook clock: frames advance continuously at the given rate, wrapped at 4096. */
    public static float shaderFrame(double frameClock, float framesPerTick) {
        // Wrapping at 4096 keeps the float precise over long sessions, at the cost of one jump per
        // wrap.
        return (float) ((frameClock * framesPerTick) % 4096.0);
    }

    /** Wrap period for the shader scroll clock, keeping it in a float-safe range. */
    public static final double FLOW_PERIOD = 1800.0;

    // -------- feixes --------
    /** Number of beam channels. */
    public static final int FEIXES = 2;


    /**
     * Beam channel i: channel 0 is steady with a small pulse, channel 1 sweeps slowly and fades in
     * and out; channel 1 is gated by tier and potential, and absorb punches brighten both.
     * @param out float[4]: three direction components and the alpha.
     */
    public static void feixe(int i, double t, int tier, float pot, float punch, float[] out) {
        // Adds a ±5% pulse, with the phase offset per channel.
        double pulse = 1.0 + Math.sin(t * 0.2 + i * 1.7) * 0.05;
        // Channel 1 repeats every 1/0.014 ≈ 71.4 ticks.
        double cycle = i == 0 ? 0 : (t * 0.014) % 1.0;
        double fades = i == 0 ? 1 : Math.sin(cycle * Math.PI);
        // Tier is clamped to 0..7, and the stronger of tier/7 and potential above 0.4 wins. Tier 0
        // with pot 0.4 gives 0.15, and tier 7 gives 1.
        float second = clamp(0.15f + 0.85f * Math.max(java.lang.Math.max(0, Math.min(7, tier)) / 7f, (pot - 0.4f) / 0.6f), 0f, 1f);
        out[0] = (float) ((i == 0 ? 0.84 : -0.92) * pulse);
        out[1] = (float) ((i == 0 ? 0.68 : 0.72) * pulse);
        // Channel 1's z drifts from -0.26 to -0.10 over each cycle.
        out[2] = (float) (i == 0 ? -0.17 : -0.26 + 0.16 * cycle);
        // On channel 1, 0.7*punch keeps impacts visible even while the sweep is faded out.
        out[3] = (float) (i == 0 ? 0.85 + 0.2 * punch : 0.6 * java.lang.Math.max(second * fades, 0.7 * punch));
    }

    // -------- ground decal --------
    /**
     * Ground decal slot i: 0 = base disc, 1..2 = two staggered expanding rings, 3 and up = shock ring.
     * @param out float[5] laid out as {radius, alpha, spin, ringX, ringY}
     */
    public static void decal(int i, float wd, float pot, double t, double pulseClock, float shock, float[] out) {
        float frW, frA, frRot;
        // Slots without a shock ring keep ringX 0 and ringY 0.001.
        float ringX = 0, ringY = 0.001f;
        if (i == 0) {
            frW = wd * 0.4f * (1f + 0.05f * (float) Math.sin(t * 0.21)) * (1f + 0.12f * pot);
            frA = 0.5f + 0.25f * pot;
            frRot = (float) ((t * 0.012) % (2 * Math.PI));
        } else if (i < 3) {
            // The two rings are half a cycle apart. p is each ring's 0..1 progress.
            double v = pulseClock + (i - 1) * 0.5;
            float p = (float) (v - java.lang.Math.floor(v));
            frW = wd * (0.12f + 0.75f * p);
            frA = (float) Math.sin(p * Math.PI) * 0.6f;
            // The spin changes with every completed cycle, so successive rings don't line up.
            frRot = (float) ((java.lang.Math.floor(v) * 2.17 + i) % (2 * Math.PI));
        } else {
            // At shock=1 the ring reaches 1.9*wd with zero alpha.
            frW = wd * (0.2f + 1.7f * cubicOut(shock));
            frA = (1f - shock) * 0.95f;
            frRot = 0.4f; ringX = 0.62f; ringY = 0.18f;
        }
        out[0] = frW; out[1] = frA; out[2] = frRot; out[3] = ringX; out[4] = ringY;
    }

    /** Ground light-pool radius: grows with potential and flash. */
    public static float lightPoolRadius(float flameWidth, float pot, float flash) {
        return flameWidth * 0.85f * (1f + 0.12f * pot + 0.1f * flash);
    }

    /** Speed lean amount: ramps in across walk-to-run, capped. */
    public static float leanAmount(float speedPerTick) { return 0.38f * ss(0.12f, 0.30f, speedPerTick); }

}
