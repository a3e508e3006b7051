/*
 * Holds the keyframe tables for three fusion cutscenes, along with the functions that sample them
 * at a time t measured on the same scale as the tick constants. Each Timeline bundles camera
 * position and focus keys, cut times, scalar tracks and timed sound cues, plus a duration and fuse
 * and burst ticks. scalar eases Key tracks with smootherstep. vector eases VKey tracks but freezes
 * the segment that ends on a cut, so the shot jumps. at returns the key in force without blending.
 * Every track must be non-empty and sorted by ascending time, because each sampler indexes k[0]
 * and scans forward.
 */
package com.dragonminez.champions.fusion.client;

import net.minecraft.world.phys.Vec3;

public final class FusionCinematicTimelines {
    /**
     * These five values match the anchor field stored in VKey: POTARA_INICIO uses 1 through 4, and
     * METAMORU and POTARA use only 0.
     */
    public static final int CENTRO = 0;
    public static final int BRINCO_A = 1;
    public static final int BRINCO_B = 2;
    public static final int LARGO = 3;
    public static final int PUXAO = 4;
    /**
     * Equals the POTARA_INICIO duration and the time of its last camera key and cut.
     */
    public static final int POTARA_PULL_TICK = 48;
    /**
     * This and POTARA_RING_B line up with the POTARA_INICIO spikes at 11 and 27. Those are the
     * shake and flash bumps, the aura_start cues and the peaks of earringA and earringB
     * respectively.
     */
    public static final int POTARA_RING_A = 11;
    public static final int POTARA_RING_B = 27;
    /**
     * Matches the POTARA_INICIO cut at 37, its ki_charge_loop cue and the 0.30 shake spike one
     * tick later.
     */
    public static final int POTARA_SCARE = 37;
    public static final double METAMORU_ENTITY_OFFSET = 1.1738;
    /**
     * Runs from the METAMORU 0.35 shake and flash jump plus aura_start cue at 114 to its fuseTick
     * of 138.
     */
    public static final int METAMORU_AURA_DANCE_FROM = 114;
    public static final int METAMORU_AURA_DANCE_TO = 138;
    /**
     * Starts at the METAMORU burstTick of 156 and ends at 238, where its bars and title tracks
     * finish fading.
     */
    public static final int METAMORU_AURA_FUSED_FROM = 156;
    public static final int METAMORU_AURA_FUSED_TO = 238;
    /**
     * Spans the POTARA burstTick of 17 to the tick where its title track reaches 0 again.
     */
    public static final int POTARA_AURA_FUSED_FROM = 17;
    public static final int POTARA_AURA_FUSED_TO = 77;
    /**
     * Both colours have 0xFF as the top byte.
     */
    public static final int EARRING_YELLOW = 0xFFFFD72F;
    public static final int EARRING_GREEN = 0xFF00B85A;

    /**
     * A scalar keyframe: value v at time t.
     */
    public record Key(float t, float v) {}

    /**
     * A vector keyframe. ease picks the blend used from this key to the next: 1 is linear, 2 is
     * cubic and anything else is smootherstep. anchor is carried through unread by the samplers
     * here.
     */
    public record VKey(float t, float x, float y, float z, int ease, int anchor) {}

    /**
     * A sound id to fire at time t. Several cues may share one time, as at METAMORU 114 and 156.
     */
    public record Cue(float t, String sound) {}

    public record Timeline(int duration, int fuseTick, int burstTick, VKey[] camPos, VKey[] camFocus, float[] cuts,
                           Key[] fov, Key[] shake, Key[] flash, Key[] bars, Key[] black, Key[] impact, Key[] speed,
                           Key[] title, Key[] cameraWeight, Key[] earringA, Key[] earringB, Cue[] sounds) {}

    /**
     * A single zero key, which scalar reads as 0 at every t. METAMORU uses it for both earring
     * tracks.
     */
    private static final Key[] NONE = {new Key(0, 0)};

    /**
     * Runs 250 long with fuseTick 138 and burstTick 156. Each of the eight cuts has a camera key
     * 0.01 earlier, so the old shot holds right up to the cut. After cuts, the Key arrays follow
     * record order: fov, shake, flash, bars, black, impact, speed, title, cameraWeight, earringA,
     * earringB. Black fades 1 to 0 over 3 to 12. Flash peaks at 1 across 137 to 138.5. Title rises
     * over 176 to 184 and holds to 230.
     */
    public static final Timeline METAMORU = new Timeline(250, 138, 156,
            new VKey[]{ // posição da câmera
                    new VKey(0, 5.40f, .85f, 0, 0, 0),
                    new VKey(21.99f, 4.80f, .95f, 0, 0, 0),
                    new VKey(22, 2.70f, 1.20f, -3.40f, 0, 0),
                    new VKey(39.99f, 2.35f, 1.25f, -2.85f, 0, 0),
                    new VKey(40, 2.50f, 1.30f, 2.90f, 0, 0),
                    new VKey(57.99f, 2.15f, 1.20f, 2.05f, 0, 0),
                    new VKey(58, 1.60f, 1.25f, -.35f, 0, 0),
                    new VKey(71.99f, 1.30f, 1.30f, .25f, 0, 0),
                    new VKey(72, 3.80f, 2.10f, -2.20f, 0, 0),
                    new VKey(101.99f, 3.20f, 1.45f, -1.40f, 0, 0),
                    new VKey(102, 3.20f, .60f, 0, 0, 0),
                    new VKey(119.99f, 2.80f, .75f, 0, 0, 0),
                    new VKey(120, 3.30f, .80f, 1.50f, 0, 0),
                    new VKey(135.99f, 3.00f, 1.15f, -1.30f, 0, 0),
                    new VKey(136, 4.80f, 1.40f, 0, 0, 0),
                    new VKey(165.99f, 7.20f, 2.10f, 1.90f, 0, 0),
                    new VKey(166, 4.00f, .50f, 1.70f, 0, 0),
                    new VKey(249.99f, 1.55f, 1.58f, .45f, 0, 0)},
            new VKey[]{ // foco da câmera
                    new VKey(0, 0, 1, 0, 0, 0),
                    new VKey(21.99f, 0, 1.02f, 0, 0, 0),
                    new VKey(22, 0, 1.20f, -2.25f, 0, 0),
                    new VKey(39.99f, 0, 1.25f, -1.85f, 0, 0),
                    new VKey(40, 0, 1.25f, 1.45f, 0, 0),
                    new VKey(57.99f, 0, 1.20f, .85f, 0, 0),
                    new VKey(58, 0, 1.28f, 0, 0, 0),
                    new VKey(71.99f, 0, 1.28f, 0, 0, 0),
                    new VKey(72, 0, 1.10f, -.20f, 0, 0),
                    new VKey(101.99f, 0, 1.00f, 0, 0, 0),
                    new VKey(102, 0, .95f, 0, 0, 0),
                    new VKey(119.99f, 0, 1.00f, 0, 0, 0),
                    new VKey(120, 0, .95f, 0, 0, 0),
                    new VKey(135.99f, 0, 1.05f, 0, 0, 0),
                    new VKey(136, 0, 1.20f, 0, 0, 0),
                    new VKey(165.99f, 0, 1.35f, 0, 0, 0),
                    new VKey(166, 0, 1.10f, 0, 0, 0),
                    new VKey(249.99f, 0, 1.62f, 0, 0, 0)},
            new float[]{22, 40, 58, 72, 102, 120, 136, 166},
            new Key[]{
                    new Key(0, 1),
                    new Key(22, .95f),
                    new Key(40, .92f),
                    new Key(58, .90f),
                    new Key(72, .98f),
                    new Key(102, .95f),
                    new Key(120, .90f),
                    new Key(134, .86f),
                    new Key(137, 1.12f),
                    new Key(145, 1),
                    new Key(166, .94f),
                    new Key(220, .80f),
                    new Key(250, .80f)},
            new Key[]{
                    new Key(0, 0),
                    new Key(27, 0),
                    new Key(28, .06f),
                    new Key(30, 0),
                    new Key(33, 0),
                    new Key(34, .07f),
                    new Key(36, 0),
                    new Key(39, 0),
                    new Key(40, .06f),
                    new Key(42, 0),
                    new Key(45, 0),
                    new Key(46, .07f),
                    new Key(48, 0),
                    new Key(51, 0),
                    new Key(52, .06f),
                    new Key(54, 0),
                    new Key(57, 0),
                    new Key(58, .06f),
                    new Key(61, 0),
                    new Key(113, 0),
                    new Key(114, .35f),
                    new Key(118, .06f),
                    new Key(122, .06f),
                    new Key(134, .25f),
                    new Key(137, 1),
                    new Key(146, .35f),
                    new Key(152, .12f),
                    new Key(156, .8f),
                    new Key(162, .15f),
                    new Key(176, 0),
                    new Key(250, 0)},
            new Key[]{
                    new Key(0, 0),
                    new Key(113, 0),
                    new Key(114.5f, .35f),
                    new Key(118, .10f),
                    new Key(128, .12f),
                    new Key(134, .25f),
                    new Key(137, 1),
                    new Key(138.5f, 1),
                    new Key(144, 0),
                    new Key(155, 0),
                    new Key(156.5f, .5f),
                    new Key(163, 0),
                    new Key(250, 0)},
            new Key[]{new Key(0, 1), new Key(238, 1), new Key(250, 0)},
            new Key[]{new Key(0, 1), new Key(3, 1), new Key(12, 0), new Key(250, 0)},
            new Key[]{new Key(0, 0), new Key(250, 0)},
            new Key[]{new Key(0, 0), new Key(250, 0)},
            new Key[]{new Key(0, 0), new Key(176, 0), new Key(184, 1), new Key(230, 1), new Key(238, 0), new Key(250, 0)},
            new Key[]{new Key(0, 1), new Key(240, 1), new Key(250, 0)},
            NONE,
            NONE,
            new Cue[]{
                    new Cue(0, "aura_start"),
                    new Cue(22, "champions_fall_whoosh"),
                    new Cue(34, "champions_fall_whoosh"),
                    new Cue(46, "champions_fall_whoosh"),
                    new Cue(72, "champions_fall_whoosh"),
                    new Cue(84, "ki_sparks"),
                    new Cue(102, "champions_fall_whoosh"),
                    new Cue(114, "ki_sparks"),
                    new Cue(114, "aura_start"),
                    new Cue(118, "ki_charge_loop"),
                    new Cue(124, "champions_explosion_build"),
                    new Cue(136, "fusion"),
                    new Cue(137, "champions_ground_impact"),
                    new Cue(156, "transform_on"),
                    new Cue(156, "champions_explosion_pop"),
                    new Cue(176, "aura_start")
            });

    /**
     * fuseTick and burstTick are -1 here, while the other two timelines use real ticks. Camera
     * keys switch anchor 3, then 1 from 5, then 2 from 21, back to 3 from 37, and end on anchor 4
     * at 48. Black, impact, speed and title stay at 0 throughout. Bars and cameraWeight ramp 0 to
     * 1 over the first 4 and 3 ticks. The two earring tracks pulse in turn, A around 5 to 21 and B
     * around 21 to 37.
     */
    public static final Timeline POTARA_INICIO = new Timeline(48, -1, -1,
            new VKey[]{ // posição da câmera
                    new VKey(0, 10.20f, 1.70f, 0, 0, 3),
                    new VKey(4.99f, 9.80f, 1.68f, 0, 0, 3),
                    new VKey(5, 1.05f, .14f, .86f, 0, 1),
                    new VKey(20.99f, .80f, .10f, .64f, 0, 1),
                    new VKey(21, 1.05f, .14f, -.86f, 0, 2),
                    new VKey(36.99f, .80f, .10f, -.64f, 0, 2),
                    new VKey(37, 9.00f, 1.55f, 0, 0, 3),
                    new VKey(47.99f, 8.60f, 1.50f, 0, 0, 3),
                    new VKey(48, 9.00f, 1.70f, 0, 2, 4)},
            new VKey[]{ // foco da câmera
                    new VKey(0, 0, 1.45f, 0, 0, 3),
                    new VKey(4.99f, 0, 1.45f, 0, 0, 3),
                    new VKey(5, .02f, 0, 0, 0, 1),
                    new VKey(20.99f, 0, -.01f, 0, 0, 1),
                    new VKey(21, .02f, 0, 0, 0, 2),
                    new VKey(36.99f, 0, -.01f, 0, 0, 2),
                    new VKey(37, 0, 1.40f, 0, 0, 3),
                    new VKey(47.99f, 0, 1.40f, 0, 0, 3),
                    new VKey(48, 0, 1.20f, 0, 2, 4)},
            new float[]{5, 21, 37, 48},
            new Key[]{new Key(0, 1.12f), new Key(4.99f, 1.12f), new Key(5, .82f), new Key(20.99f, .74f), new Key(21, .82f), new Key(36.99f, .74f), new Key(37, 1.12f), new Key(48, 1.18f)},
            new Key[]{new Key(0, 0), new Key(1, .22f), new Key(4, 0), new Key(11, 0), new Key(12, .12f), new Key(15, 0), new Key(27, 0), new Key(28, .12f), new Key(31, 0), new Key(37, 0), new Key(38, .30f), new Key(41, 0), new Key(48, .028f)},
            new Key[]{new Key(0, 0), new Key(1, .28f), new Key(4, 0), new Key(11, 0), new Key(11.5f, .18f), new Key(14, 0), new Key(27, 0), new Key(27.5f, .18f), new Key(30, 0), new Key(48, 0)},
            new Key[]{new Key(0, 0), new Key(4, 1), new Key(48, 1)},
            new Key[]{new Key(0, 0), new Key(48, 0)}, new Key[]{new Key(0, 0), new Key(48, 0)},
            new Key[]{new Key(0, 0), new Key(48, 0)}, new Key[]{new Key(0, 0), new Key(48, 0)},
            new Key[]{new Key(0, 0), new Key(3, 1), new Key(48, 1)},
            new Key[]{new Key(0, 0), new Key(1, 1), new Key(4, .35f), new Key(5, .45f), new Key(8, .95f), new Key(10, .55f), new Key(11, 1), new Key(14, .60f), new Key(16, .95f), new Key(18, .60f), new Key(21, .70f), new Key(37, .75f), new Key(39, 1), new Key(48, 1)},
            new Key[]{new Key(0, 0), new Key(1, 1), new Key(4, .35f), new Key(21, .45f), new Key(24, .95f), new Key(26, .55f), new Key(27, 1), new Key(30, .60f), new Key(32, .95f), new Key(34, .60f), new Key(37, .70f), new Key(39, 1), new Key(48, 1)},
            new Cue[]{new Cue(0, "ki_sparks"), new Cue(1, "transform_on"), new Cue(11, "ki_sparks"), new Cue(11, "aura_start"), new Cue(27, "ki_sparks"), new Cue(27, "aura_start"), new Cue(37, "ki_charge_loop"), new Cue(48, "champions_fall_whoosh")});

    /**
     * Runs 85 long with fuseTick 3, burstTick 17 and a single cut at 20. Impact stays 1 until 1.6
     * and is off by 2.2, while flash climbs to 1 from 1.6 to 2.6 and holds until 6. Both earring
     * tracks fall from 1 to 0 over the first 2 ticks. Title fades in over 31 to 37 and out over 71
     * to 77.
     */
    public static final Timeline POTARA = new Timeline(85, 3, 17,
            new VKey[]{ // posição da câmera
                    new VKey(0, 4.40f, 1.35f, .80f, 0, 0),
                    new VKey(19.99f, 6.90f, 2.10f, -1.80f, 0, 0),
                    new VKey(20, 3.90f, .55f, -1.60f, 0, 0),
                    new VKey(84.99f, 1.45f, 1.58f, -.42f, 0, 0)},
            new VKey[]{ // foco da câmera
                    new VKey(0, 0, 1.20f, 0, 0, 0),
                    new VKey(19.99f, 0, 1.30f, 0, 0, 0),
                    new VKey(20, 0, 1.15f, 0, 0, 0),
                    new VKey(84.99f, 0, 1.62f, 0, 0, 0)},
            new float[]{20},
            new Key[]{new Key(0, 1.152f), new Key(1, 1.16f), new Key(8, 1), new Key(20, .94f), new Key(63, .80f), new Key(85, .80f)},
            new Key[]{new Key(0, 1), new Key(8, .30f), new Key(15, .05f), new Key(17, .70f), new Key(23, .12f), new Key(35, 0), new Key(85, 0)},
            new Key[]{new Key(0, 0), new Key(1.6f, 0), new Key(2.6f, 1), new Key(6, 1), new Key(11, 0), new Key(16, 0), new Key(17.5f, .45f), new Key(23, 0), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(73, 1), new Key(85, 0)}, new Key[]{new Key(0, 0), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(1.6f, 1), new Key(2.2f, 0), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(1, 0), new Key(85, 0)},
            new Key[]{new Key(0, 0), new Key(31, 0), new Key(37, 1), new Key(71, 1), new Key(77, 0), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(75, 1), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(2, 0), new Key(85, 0)},
            new Key[]{new Key(0, 1), new Key(2, 0), new Key(85, 0)},
            new Cue[]{new Cue(0, "fusion"), new Cue(0, "champions_ground_impact"), new Cue(17, "transform_on"), new Cue(31, "aura_start")});

    /**
     * The smootherstep curve 6x⁵−15x⁴+10x³, with zero slope at both ends, so keyframe joins do not
     * jerk.
     */
    private static float smoother(float x) {
        // Clamping keeps slightly out-of-range fractions from overshooting the 0 to 1 output.
        x = Math.max(0, Math.min(1, x));
        // Horner form of the polynomial. At x=0.5 this gives 0.125·(0.5·(3−15)+10) = 0.5, and at
        // x=0.25 it gives about 0.104.
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    /**
     * Samples a scalar track. Times before the first key or after the last hold the end value, and
     * any single-key track such as NONE is constant.
     */
    public static float scalar(Key[] k, float t) {
        if (t <= k[0].t()) return k[0].v();
        // Picks the first key at or after t and blends from the key before it. With METAMORU black
        // at t=7.5, the pair (3,1) and (12,0) gives u=0.5, so the result is 1−0.5=0.5. At t
        // exactly on a key, u=1 and that key's value is returned.
        for (int i = 1; i < k.length; i++) if (t <= k[i].t())
            return k[i - 1].v() + (k[i].v() - k[i - 1].v()) * smoother((t - k[i - 1].t()) / (k[i].t() - k[i - 1].t()));
        return k[k.length - 1].v();
    }

    /**
     * Step lookup that returns the last key whose time is at or before t. Before k[1] it returns
     * k[0] even when t precedes k[0]. This exposes the per-segment fields such as anchor, which
     * vector does not blend. For example, POTARA_INICIO camera keys at t=12 give the key at 5 with
     * anchor 1.
     */
    public static VKey at(VKey[] k, float t) {
        for (int i = 1; i < k.length; i++) if (t < k[i].t()) return k[i - 1];
        return k[k.length - 1];
    }

    /**
     * Samples a camera track within the half-open segment [a.t, b.t) that contains t.
     */
    public static Vec3 vector(VKey[] k, float[] cuts, float t) {
        for (int i = 1; i < k.length; i++) {
            // Using < on the upper bound means a time exactly on a key starts that key's segment.
            // This agrees with at.
            if (t >= k[i - 1].t() && t < k[i].t()) {
                VKey a = k[i - 1], b = k[i];
                // a segment ending on a cut holds its start value instead of interpolating
                for (float c : cuts) if (Math.abs(c - b.t()) < .001f)
                    return new Vec3(a.x(), a.y(), a.z());
                // Segment fraction, from 0 at a up to just below 1 at b.
                float u = (t - a.t()) / (b.t() - a.t());
                // The easing choice comes from the starting key a. All the interpolating keys in
                // the shown tables use 0, which gives smootherstep.
                float e = a.ease() == 1 ? u : a.ease() == 2 ? u * u * u : smoother(u);
                return new Vec3(a.x() + (b.x() - a.x()) * e, a.y() + (b.y() - a.y()) * e, a.z() + (b.z() - a.z()) * e);
            }
        }
        // Reached only when t is before the first key or at or past the last. METAMORU t=250
        // returns its 249.99 key.
        VKey e = t < k[0].t() ? k[0] : k[k.length - 1];
        return new Vec3(e.x(), e.y(), e.z());
    }

    /**
     * Static tables and helpers only, so no instances are ever created.
     */
    private FusionCinematicTimelines() {
    }
}
