/*
 * Gives time-driven values for a spirit boost effect: a volume level, and the placement, opacity
 * and width of numbered filament streaks around a sphere of a given radius. Both combine progress
 * windows from ChampionsNextUltimateChoreography over the time t.
 */
package com.dragonminez.champions.combat;

import net.minecraft.world.phys.Vec3;

/** Computes the spirit boost volume and filament geometry over the choreography timeline. */
public final class ChampionsSpiritPolish {

    private ChampionsSpiritPolish() {}

    public record Filament(Vec3 start, Vec3 end, double alpha, double width) {}

    public static double boostVolume(double t) {
        // A non-finite time gives zero volume instead of a NaN.
        if (!Double.isFinite(t)) {
            return 0.0D;
        }
        return (0.24D + 0.20D * ChampionsNextUltimateChoreography.progress(t, 234.0D, 268.0D))
                * ChampionsNextUltimateChoreography.progress(t, 234.0D, 240.0D)
                * (1.0D - ChampionsNextUltimateChoreography.progress(t, 272.0D, 278.0D));
    }

    public static Filament filament(double t, int index, double radius) {
        // A bad time or radius yields a filament with zero alpha and width, with both ends at
        // Vec3.f_82478_.
        if (!Double.isFinite(t) || !Double.isFinite(radius) || radius <= 0.0D) {
            return new Filament(Vec3.f_82478_, Vec3.f_82478_, 0.0D, 0.0D);
        }
        double boost = ChampionsNextUltimateChoreography.progress(t, 234.0D, 254.0D);
        double envelope = Math.max(
                0.40D * ChampionsNextUltimateChoreography.progress(t, 32.0D, 60.0D)
                        * (1.0D - ChampionsNextUltimateChoreography.progress(t, 138.0D, 150.0D)),
                ChampionsNextUltimateChoreography.progress(t, 234.0D, 242.0D)
                        * (1.0D - ChampionsNextUltimateChoreography.progress(t, 274.0D, 280.0D)));
        // Spreads filament directions over a sphere with a golden-angle spiral.
        double angle = index * 2.3999632297D + t * 0.014D;
        // Maps the fractional part of index*0.618 to a height in (-1, 1]. For a negative index,
        // Java's % gives a negative remainder and y exceeds 1, so the max below clamps radial to
        // 0.
        double y = 1.0D - 2.0D * ((index * 0.61803398875D) % 1.0D);
        double radial = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        Vec3 direction = new Vec3(radial * Math.cos(angle), y, radial * Math.sin(angle));
        double cycle = t * 0.045D + index * 0.371D;
        // phase is the fractional part of cycle, in [0, 1).
        double phase = cycle - Math.floor(cycle);
        // Streaks move inward as phase grows. At boost 0 the distance falls from 1.46 radii toward
        // 1.08.
        double distance = radius * (1.08D + (1.0D - phase) * (0.38D + 0.18D * boost));
        // The sin^2(pi*phase) term fades each streak in and out: it is zero at phase 0 and peaks
        // at phase 0.5.
        double alpha = envelope * Math.pow(Math.sin(Math.PI * phase), 2.0D) * (0.30D + 0.15D * boost);
        Vec3 start = direction.m_82490_(distance);
        Vec3 end = direction.m_82490_(distance + radius * (0.08D + 0.055D * boost));
        return new Filament(start, end, alpha, 0.025D + 0.035D * boost);
    }
}
