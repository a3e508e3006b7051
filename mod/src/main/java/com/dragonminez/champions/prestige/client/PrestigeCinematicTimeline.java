/*
 * Holds the fixed schedule of a 260-tick prestige cinematic and the functions that sample it at a
 * fractional tick. The schedule is made of scalar curves, camera position and focus keyframes, cut
 * ticks, and timed sound cues and stops. scalar() eases between neighbouring Keys with
 * smootherstep and clamps outside the keyed range. vector() eases each camera segment linearly or
 * with smootherstep, chosen by the segment's start key, and freezes on any segment whose end key
 * falls on a tick in CUTS. isCut() reports the moments just after a cut. Every key array is
 * scanned front to back, so its keys must be in ascending t.
 */
package com.dragonminez.champions.prestige.client;

import net.minecraft.world.phys.Vec3;

/** Keyframed timeline for the prestige cinematic. Scalar keys interpolate with a
 *  smootherstep curve; vector keys hold their pose across the camera cuts. */
public final class PrestigeCinematicTimeline {

    /**
     * The scalar curves all end on a key at 260 and the camera keys end at 259.99, so sampling
     * past this tick just returns each array's last value.
     */
    public static final int DURATION = 260;
    /**
     * Many curves converge on this tick: CUTS has 150, BLACK drops to 0, SHAKE jumps to 1.2,
     * REFILL starts rising and two cues fire.
     */
    public static final int REBIRTH_TICK = 150;
    /**
     * FLASH spikes to 0.4, SHAKE to 0.45 and CARD_GLOW starts rising at about this tick, and the
     * "absorb2" cue plays here.
     */
    public static final int REWARD_TICK = 218;
    /**
     * It matches the 185 camera cut, the second "champions_orbs_converge" cue and the stop of
     * "champions_ultimate_explosion".
     */
    public static final int ORB_TICK = 185;
    /**
     * SHAKE has a small 0.2 spike here and the last "champions_ground_impact" cue fires here.
     */
    public static final int LAND_TICK = 245;

    /** Tick ranges (start, end) during which the aura is shown. */
    public static final int[][] AURA_WINDOWS = {{34, 46}, {156, 232}};

    public static final float BASE_MODEL_SCALE = 0.9375F;

    // === MUSIC ===
    public static final String MUSIC_SOUND = "dragonminez:menu_music_37";
    public static final float MUSIC_MARK = 33.32F;
    public static final float MUSIC_START = 25.82F;
    public static final float MUSIC_VOLUME = 1.0F;
    public static final float MUSIC_IN = 1.0F;
    public static final float MUSIC_FADE_AT = 11.5F;
    public static final float MUSIC_OUT = 2.5F;
    public static final float MUSIC_SKIP = 1.2F;
    public static final float MUSIC_CUT = 0.3F;

    /**
     * t is a tick on the 0..DURATION scale and v is the curve value held exactly at that tick.
     */
    public record Key(float t, float v) {}
    // ease: 0 = smootherstep · 1 = linear
    public record VKey(float t, float x, float y, float z, int ease, int anchor) {}
    /**
     * volume is the per-cue level, from 0.35 up to 1.00 in SOUNDS, and several cues can share a
     * tick, such as the two at 150.
     */
    public record Cue(float t, String sound, float volume) {}
    /**
     * Each stop names a sound started by an earlier cue, for example the heartbeat cued at 72 and
     * stopped at 99.
     */
    public record Stop(float t, String sound) {}

    // === SCALAR CURVES ========================================================

    public static final Key[] BARS = {new Key(0f, 0f), new Key(12f, 1f), new Key(246f, 1f), new Key(258f, 0f)};
    /**
     * It climbs to 0.88 by 149.6 and then falls to 0 over only 0.4 ticks, so at normal frame rates
     * the drop to 0 at 150 reads as instant.
     */
    public static final Key[] BLACK = {new Key(0f, 0f), new Key(20f, 0.3f), new Key(44f, 0.32f),
            new Key(66f, 0.55f), new Key(96f, 0.66f), new Key(102f, 0.42f), new Key(138f, 0.5f),
            new Key(148f, 0.86f), new Key(149.6f, 0.88f), new Key(150f, 0f), new Key(260f, 0f)};
    /**
     * Each flash starts with a 0-valued key half a tick or less before its peak, such as 25.5 then
     * 26. That makes the rise near-instant while the fall is eased over several ticks.
     */
    public static final Key[] FLASH = {new Key(0f, 0f), new Key(25.5f, 0f), new Key(26f, 0.22f),
            new Key(32f, 0f), new Key(99.7f, 0f), new Key(100f, 0.3f), new Key(107f, 0f),
            new Key(149.5f, 0f), new Key(151.5f, 1f), new Key(153f, 0.92f), new Key(164f, 0f),
            new Key(217.5f, 0f), new Key(218f, 0.4f), new Key(226f, 0f), new Key(260f, 0f)};
    /**
     * With 0.1-tick edges at 149.4–149.5 and 151.1–151.2, it acts as a square pulse of 1 lasting
     * about 1.6 ticks.
     */
    public static final Key[] IMPACT = {new Key(0f, 0f), new Key(149.4f, 0f), new Key(149.5f, 1f),
            new Key(151.1f, 1f), new Key(151.2f, 0f), new Key(260f, 0f)};
    /**
     * Values stay near 1. They dip to 0.82 at 149.5 and overshoot to 1.16 by 151, so the swing
     * across the 150 moment happens within 1.5 ticks.
     */
    public static final Key[] FOV = {new Key(0f, 1f), new Key(40f, 1f), new Key(62f, 0.95f),
            new Key(100f, 0.93f), new Key(140f, 0.9f), new Key(149.5f, 0.82f), new Key(151f, 1.16f),
            new Key(170f, 1.06f), new Key(200f, 1f), new Key(216f, 0.96f), new Key(219f, 1.05f),
            new Key(236f, 1f), new Key(260f, 1f)};
    /**
     * It uses the same pattern as FLASH: a zero key just before each spike, for example 33.5 then
     * 34. It then settles through eased keys, as in 150 → 1.2, 168 → 0.25 and 182 → 0.
     */
    public static final Key[] SHAKE = {new Key(0f, 0f), new Key(33.5f, 0f), new Key(34f, 0.35f),
            new Key(44f, 0.1f), new Key(50f, 0f), new Key(71.9f, 0f), new Key(72f, 0.25f),
            new Key(76f, 0f), new Key(81.9f, 0f), new Key(82f, 0.3f), new Key(86f, 0f),
            new Key(99.8f, 0f), new Key(100f, 0.5f), new Key(106f, 0.08f), new Key(120f, 0.06f),
            new Key(140f, 0.12f), new Key(149.5f, 0f), new Key(150f, 1.2f), new Key(168f, 0.25f),
            new Key(182f, 0f), new Key(217.5f, 0f), new Key(218f, 0.45f), new Key(224f, 0f),
            new Key(244.8f, 0f), new Key(245f, 0.2f), new Key(249f, 0f), new Key(260f, 0f)};
    /**
     * It holds 1 from 50 to 104, then eases back to 0 by 116.
     */
    public static final Key[] LOSS = {new Key(0f, 0f), new Key(44f, 0f), new Key(50f, 1f),
            new Key(104f, 1f), new Key(116f, 0f), new Key(260f, 0f)};
    /**
     * It rises once, from 48 to 84, and then stays at 1 for the rest of the timeline.
     */
    public static final Key[] LOSS_DRAIN = {new Key(0f, 0f), new Key(48f, 0f), new Key(84f, 1f),
            new Key(260f, 1f)};
    /**
     * It stays 0 until the 150 tick, reaches 1 by 168 and holds there.
     */
    public static final Key[] REFILL = {new Key(0f, 0f), new Key(150f, 0f), new Key(168f, 1f),
            new Key(260f, 1f)};
    /**
     * It appears right after the 150 moment (151 → 156) and fades between 234 and 250.
     */
    public static final Key[] EMBLEM = {new Key(0f, 0f), new Key(151f, 0f), new Key(156f, 1f),
            new Key(234f, 1f), new Key(250f, 0f), new Key(260f, 0f)};
    public static final Key[] EMBLEM_DOCK = {new Key(0f, 0f), new Key(182f, 0f), new Key(194f, 1f),
            new Key(260f, 1f)};
    public static final Key[] CARD = {new Key(0f, 0f), new Key(204.5f, 0f), new Key(211f, 1f),
            new Key(238f, 1f), new Key(252f, 0f), new Key(260f, 0f)};
    public static final Key[] CARD_GLOW = {new Key(0f, 0f), new Key(217.5f, 0f), new Key(219f, 1f),
            new Key(232f, 0.25f), new Key(260f, 0.25f)};
    /**
     * It eases from 0 to 1 over the first 14 ticks and back to 0 between 240 and 254, then holds 0
     * to the end.
     */
    public static final Key[] CAMERA = {new Key(0f, 0f), new Key(14f, 1f), new Key(240f, 1f),
            new Key(254f, 0f), new Key(260f, 0f)};

    // === CAMERA CUTS =======================================================
    // Ticks at which the camera jumps without a transition.

    public static final float[] CUTS = {24f, 44f, 68f, 104f, 142f, 150f, 185f, 205f, 226f};

    // === CAMERA KEYFRAMES =========================================================

    // Camera position keys.
    public static final VKey[] CAM_POS = {
            new VKey(0f, 2.6f, 0.75f, -1.3f, 0, 0), new VKey(23.99f, 2.25f, 0.90f, -1.1f, 0, 0),
            new VKey(24f, 2.1f, 1.45f, 0.9f, 0, 0), new VKey(43.99f, 1.85f, 1.4f, 0.7f, 0, 0),
            new VKey(44f, 2.6f, 0.30f, 1.9f, 0, 0), new VKey(67.99f, 2.9f, 0.28f, 2.1f, 0, 0),
            new VKey(68f, 1.9f, 3.30f, -1.0f, 0, 0), new VKey(103.99f, 1.6f, 3.0f, -0.85f, 0, 0),
            new VKey(104f, 2.7713f, 0.0785f, -1.6f, 1, 0),
            new VKey(106f, 2.9064f, 0.1819f, -1.339f, 1, 0),
            new VKey(108f, 3.0169f, 0.3238f, -1.0668f, 1, 0),
            new VKey(110f, 3.1021f, 0.4552f, -0.7856f, 1, 0),
            new VKey(112f, 3.1611f, 0.5413f, -0.4977f, 1, 0),
            new VKey(114f, 3.1934f, 0.6164f, -0.2056f, 1, 0),
            new VKey(116f, 3.1988f, 0.7371f, 0.0882f, 1, 0),
            new VKey(118f, 3.1772f, 0.8538f, 0.3812f, 1, 0),
            new VKey(120f, 3.1288f, 0.9981f, 0.6711f, 1, 0),
            new VKey(122f, 3.0541f, 1.1543f, 0.9552f, 1, 0),
            new VKey(124f, 2.9536f, 1.3065f, 1.2314f, 1, 0),
            new VKey(126f, 2.8282f, 1.4388f, 1.4971f, 1, 0),
            new VKey(128f, 2.6789f, 1.5528f, 1.7502f, 1, 0),
            new VKey(130f, 2.5071f, 1.6591f, 1.9886f, 1, 0),
            new VKey(132f, 2.3141f, 1.7553f, 2.2102f, 1, 0),
            new VKey(134f, 2.1016f, 1.8389f, 2.4131f, 1, 0),
            new VKey(136f, 1.8714f, 1.9075f, 2.5957f, 1, 0),
            new VKey(138f, 1.6254f, 1.9737f, 2.7565f, 1, 0),
            new VKey(140f, 1.3657f, 2.0068f, 2.8939f, 1, 0),
            new VKey(141.99f, 1.0958f, 2.0191f, 3.0065f, 1, 0),

            new VKey(142f, 2.45f, 2.6192f, -1.3f, 1, 0),
            new VKey(144f, 2.45f, 2.6205f, -1.3f, 1, 0),
            new VKey(146f, 2.45f, 2.5920f, -1.3f, 1, 0),
            new VKey(148f, 2.45f, 2.5689f, -1.3f, 1, 0),
            new VKey(149.99f, 2.45f, 2.7054f, -1.3f, 1, 0),

            new VKey(150f, 5.0f, 0.40f, 2.4f, 0, 0),
            new VKey(184.99f, 6.2f, 0.60f, 3.2f, 0, 0),
            new VKey(185f, 3.5f, 2.3698f, 1.30f, 0, 0),
            new VKey(204.99f, 2.4f, 2.9510f, 0.75f, 0, 0),
            new VKey(205f, 2.1f, 3.051f, 0.60f, 0, 0),
            new VKey(225.99f, 1.9f, 3.1555f, 0.50f, 0, 0),
            new VKey(226f, 4.0f, 1.5f, -2.0f, 0, 0),
            new VKey(259.99f, 3.6f, 1.35f, -1.7f, 0, 0)
    };

    // Camera focus keys.
    public static final VKey[] CAM_FOCUS = {
            new VKey(0f, 0.1f, 2.2f, 0f, 0, 0), new VKey(23.99f, 0f, 1.45f, 0f, 0, 0),
            new VKey(24f, 0f, 1.25f, 0f, 0, 0), new VKey(43.99f, 0f, 1.2f, 0f, 0, 0),
            new VKey(44f, 0f, 1.75f, 0f, 0, 0), new VKey(67.99f, 0f, 2.5f, 0f, 0, 0),
            new VKey(68f, 0f, 0.45f, 0f, 0, 0), new VKey(103.99f, 0f, 0.55f, 0f, 0, 0),
            new VKey(104f, 0f, 0.7785f, 0f, 1, 0),
            new VKey(106f, 0f, 0.8819f, 0f, 1, 0),
            new VKey(108f, 0f, 1.0238f, 0f, 1, 0),
            new VKey(110f, 0f, 1.1552f, 0f, 1, 0),
            new VKey(112f, 0f, 1.2413f, 0f, 1, 0),
            new VKey(114f, 0f, 1.3164f, 0f, 1, 0),
            new VKey(116f, 0f, 1.4371f, 0f, 1, 0),
            new VKey(118f, 0f, 1.5538f, 0f, 1, 0),
            new VKey(120f, 0f, 1.6981f, 0f, 1, 0),
            new VKey(122f, 0f, 1.8543f, 0f, 1, 0),
            new VKey(124f, 0f, 2.0065f, 0f, 1, 0),
            new VKey(126f, 0f, 2.1388f, 0f, 1, 0),
            new VKey(128f, 0f, 2.2528f, 0f, 1, 0),
            new VKey(130f, 0f, 2.3591f, 0f, 1, 0),
            new VKey(132f, 0f, 2.4553f, 0f, 1, 0),
            new VKey(134f, 0f, 2.5389f, 0f, 1, 0),
            new VKey(136f, 0f, 2.6075f, 0f, 1, 0),
            new VKey(138f, 0f, 2.6737f, 0f, 1, 0),
            new VKey(140f, 0f, 2.7068f, 0f, 1, 0),
            new VKey(141.99f, 0f, 2.7191f, 0f, 1, 0),

            new VKey(142f, 0f, 2.9692f, 0f, 1, 0),
            new VKey(144f, 0f, 2.9705f, 0f, 1, 0),
            new VKey(146f, 0f, 2.9420f, 0f, 1, 0),
            new VKey(148f, 0f, 2.9189f, 0f, 1, 0),
            new VKey(149.99f, 0f, 3.0554f, 0f, 1, 0),

            new VKey(150f, 0f, 3.4575f, 0f, 0, 0),
            new VKey(184.99f, 0f, 3.7198f, 0f, 0, 0),
            new VKey(185f, 0f, 5.0198f, 0f, 0, 0),
            new VKey(204.99f, 0f, 2.8510f, 0f, 0, 0),
            new VKey(205f, 0f, 2.8010f, 0f, 0, 0),
            new VKey(225.99f, 0f, 2.8555f, 0f, 0, 0),
            new VKey(226f, 0f, 3.2055f, 0f, 0, 0),
            new VKey(259.99f, 0f, 1.20f, 0f, 0, 0)
    };

    // === SOUNDS ===

    public static final Cue[] SOUNDS = {
            new Cue(2f, "ki_sparks", 0.35f),
            new Cue(10f, "champions_orbs_converge", 0.45f),
            new Cue(26f, "absorb1", 0.50f),
            new Cue(34f, "aura_start", 0.50f),
            new Cue(46f, "transform_off", 0.50f),
            new Cue(62f, "champions_ground_impact", 0.45f),
            new Cue(72f, "oozaru_heartbeat", 1.00f),
            new Cue(95f, "champions_fall_whoosh", 0.70f),
            new Cue(100f, "champions_ground_impact", 0.70f),
            new Cue(106f, "champions_genki_charge", 0.35f),
            new Cue(138f, "ki_explosion_charge", 0.45f),
            new Cue(150f, "insta_form_on", 1.00f),
            new Cue(150f, "champions_ultimate_explosion", 0.55f),
            new Cue(185f, "champions_orbs_converge", 0.90f),
            new Cue(185f, "ki_sparks", 0.50f),
            new Cue(205f, "absorb1", 1.00f),
            new Cue(218f, "absorb2", 0.90f),
            new Cue(219f, "confirm_menu", 0.60f),
            new Cue(245f, "champions_ground_impact", 0.35f)
    };

    /**
     * Each stop comes at or before the next big event, for example the heartbeat stops at 99 and
     * the impact cue fires at 100.
     */
    public static final Stop[] STOPS = {
            new Stop(99f, "oozaru_heartbeat"),
            new Stop(150f, "champions_genki_charge"),
            new Stop(150f, "ki_explosion_charge"),
            new Stop(185f, "champions_ultimate_explosion")
    };

    // === INTERPOLATION ======================================================

    private static float smoother(float x) {
        // Clamping keeps an out-of-range progress value, such as one from t past a segment's end,
        // at 0 or 1.
        x = Math.max(0f, Math.min(1f, x));
        // This is 6x^5 − 15x^4 + 10x^3 in nested form, with zero slope and zero curvature at both
        // ends. For example, x = 0.5 gives 0.5 and x = 0.25 gives about 0.1035.
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }

    /**
     * It scans the keys linearly and needs at least one key; an empty array throws on k[0]. Any t
     * at or before the first key returns the first value.
     */
    public static float scalar(Key[] k, float t) {
        if (t <= k[0].t()) return k[0].v();
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i].t()) {
                // Example on BARS at t = 3: the first key with t ≤ its time is i = 1 (12). u =
                // 3/12 = 0.25, so the result is 0 + 1 × 0.1035 ≈ 0.10.
                float u = (t - k[i - 1].t()) / (k[i].t() - k[i - 1].t());
                return k[i - 1].v() + (k[i].v() - k[i - 1].v()) * smoother(u);
            }
        }
        // Past the last key, the last value holds.
        return k[k.length - 1].v();
    }

    /**
     * Segments are half-open, [a.t, b.t). A t exactly on the last key's time, or before the first
     * key, falls through to the clamp at the end.
     */
    public static Vec3 vector(VKey[] k, float t) {
        for (int i = 1; i < k.length; i++) {
            if (t >= k[i - 1].t() && t < k[i].t()) {
                VKey a = k[i - 1];
                VKey b = k[i];
                // Segment ending at a cut: hold the previous pose until the cut.
                for (float c : CUTS) {
                    // The camera arrays place a key at 23.99 and another at 24, so the segment
                    // that ends at a cut is only 0.01 ticks long. At t = 23.995, CAM_POS returns
                    // (2.25, 0.90, −1.1) instead of blending toward the 24 pose. The value then
                    // jumps at 24 with no visible sweep. The 0.001 tolerance absorbs float error
                    // in matching b.t against CUTS.
                    if (Math.abs(c - b.t()) < 0.001f) return new Vec3(a.x(), a.y(), a.z());
                }
                float u = (t - a.t()) / (b.t() - a.t());
                // The camera keys from 104 to 149.99 use ease 1, so the densely sampled two-tick
                // path is followed linearly. Smoothing it would make the motion stall at every
                // sample.
                float e = a.ease() == 1 ? u : smoother(u);
                return new Vec3(
                        a.x() + (b.x() - a.x()) * e,
                        a.y() + (b.y() - a.y()) * e,
                        a.z() + (b.z() - a.z()) * e
                );
            }
        }
        // Outside all segments this clamps to the first or last key, with no easing.
        VKey e = t < k[0].t() ? k[0] : k[k.length - 1];
        return new Vec3(e.x(), e.y(), e.z());
    }

    /** True during the first 0.6 ticks after any camera cut. */
    public static boolean isCut(float t) {
        // The check is forward-only: a cut at 150 gives true for 150 ≤ t < 150.6, so 150.5 is true
        // and 150.6 is false. CUTS order does not matter here.
        for (float c : CUTS) if (t >= c && t - c < 0.6f) return true;
        return false;
    }

    private PrestigeCinematicTimeline() {}
}
