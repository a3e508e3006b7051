/*
 * Maps ultimate ticks between authored and runtime timelines; only SPIRIT_BOMB is remapped, by
 * interpolating between paired markers, and advance steps forward in runtime ticks and maps back.
 */
package com.dragonminez.champions.combat;

/**
 * Converts between authored and runtime ticks. Spirit Bomb uses a piecewise-linear mapping
 * between the marker tables below; every other family maps one to one.
 */
public final class ChampionsUltimatePacing {
    /**
     * Markers pair by index; both rows rise strictly, since interpolation divides by the source
     * row's gaps.
     */
    private static final double[] SPIRIT_AUTH = {0, 28, 96, 128, 150, 198, 234, 254, 278, 300, 332, 360};
    private static final double[] SPIRIT_REAL = {0, 18, 60, 78, 94, 119, 143, 171, 205, 223, 242, 258};
    private ChampionsUltimatePacing() {}
    public static double authored(ChampionsUltimateDefinition.Family family, double runtime) { return convert(family, runtime, false); }
    public static double runtime(ChampionsUltimateDefinition.Family family, double authored) { return convert(family, authored, true); }
    public static double advance(ChampionsUltimateDefinition.Family family, double time, double delta) { return authored(family, runtime(family, time) + delta); }
    private static double convert(ChampionsUltimateDefinition.Family family, double time, boolean inverse) {
        if (!Double.isFinite(time)) return 0.0;
        if (family != ChampionsUltimateDefinition.Family.SPIRIT_BOMB) return time;
        double[] a = SPIRIT_AUTH, b = SPIRIT_REAL, from = inverse ? a : b, to = inverse ? b : a;
        if (time <= 0.0) return 0.0;
        // Authored 112 lies between 96 and 128, giving runtime 60 + 18·16/32 = 69.
        for (int i = 1; i < from.length; i++) if (time < from[i])
            return to[i - 1] + (to[i] - to[i - 1]) * (time - from[i - 1]) / (from[i] - from[i - 1]);
        // Times at or past the last marker clamp to 360 authored or 258 runtime.
        return to[to.length - 1];
    }
}
