/*
 * Computes cinematic framing for ultimate techniques as a function of elapsed runtime. letterbox
 * gives a bar size, and sample gives an elliptical vignette lens. Both are built from per-family
 * sets of timed windows, and overlapping windows combine by maximum rather than by sum. The divine
 * families take their curve from CenasDivinas. The two rush families share rushClose, whose window
 * bounds come from each family's charge, release and boost ticks. A non-finite or negative runtime
 * yields no letterbox and a centred lens of zero strength.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;

public final class ChampionsCinematicFocus {
    private ChampionsCinematicFocus() {}

    /**
     * Returns zero for a null definition or a bad runtime; otherwise the result always lies in [0,
     * 0.075].
     */
    public static double letterbox(ChampionsUltimateDefinition definition, double runtime) {
        if (definition == null || !Double.isFinite(runtime) || runtime < 0.0) {
            return 0.0;
        }
        // Most families pick the strongest of three or four windows active at this runtime.
        // Families not listed here get no per-family emphasis.
        double amount = switch (definition.family()) {
            case BIG_BANG -> Math.max(
                    Math.max(window(runtime, 16, 60, 1.0), window(runtime, 74, 88, 1.0)),
                    Math.max(window(runtime, 96, 132, 0.7), window(runtime, 172, 188, 0.8)));
            case INFINITY_FLASHER, BURST_RUSH -> rushClose(definition.family(), runtime);
            case DRAGON_RUSH -> Math.max(
                    Math.max(window(runtime, 0, 20, 0.6), window(runtime, 62, 84, 0.9)),
                    Math.max(window(runtime, 138, 150, 0.8), window(runtime, 196, 214, 0.6)));
            case SPIRIT_BOMB -> Math.max(
                    window(runtime, 60, 96, 0.6),
                    Math.max(window(runtime, 128, 150, 0.5), window(runtime, 234, 254, 0.8)));
            case BEAM -> Math.max(
                    window(runtime, 8, 30, 0.7),
                    Math.max(window(runtime, 40, 96, 1.0), window(runtime, 141, 153, 0.8)));
            case SUPERNOVA -> Math.max(
                    window(runtime, 0, 20, 0.6),
                    Math.max(window(runtime, 80, 110, 0.8), window(runtime, 196, 218, 0.6)));
            case METEOR_COMBO -> Math.max(
                    window(runtime, 0, 10, 0.6),
                    Math.max(window(runtime, 66, 76, 0.6), window(runtime, 176, 196, 0.7)));
            case WOLF_FANG -> Math.max(
                    window(runtime, 0, 12, 0.6),
                    Math.max(window(runtime, 12, 26, 0.5), window(runtime, 100, 112, 0.8)));
            case HELLZONE_GRENADE -> Math.max(
                    window(runtime, 0, 8, 0.6),
                    Math.max(
                            window(runtime, 52, 76, 0.5),
                            window(runtime, 150, 166, 0.8)));
            case POINT_BLANK_KAMEHAMEHA -> Math.max(
                    window(runtime, 14, 36, 0.9),
                    Math.max(
                            window(runtime, 118, 128, 0.7),
                            window(runtime, 157, 164, 0.9)));
            case INSTANT_RUSH -> Math.max(
                    window(runtime, 12, 19, 0.8),
                    Math.max(
                            window(runtime, 124, 132, 0.7),
                            window(runtime, 214, 280, 0.6)));
            case CONTRA, ATRASO, CAMPO, CAPTURA ->
                CenasDivinas.de(definition).foco(runtime);
            default -> 0.0;
        };
        // The envelope ramps in over ticks 0 to 8. It ramps back out between the timeline's
        // RECOVERY tick and its total duration, so the bars close before the ultimate ends.
        double globalEnvelope = ChampionsNextUltimateChoreography.progress(runtime, 0, 8)
                * (1.0 - ChampionsNextUltimateChoreography.progress(runtime,
                definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY),
                definition.timeline().duration()));
        // A zero amount still gives 0.035 times the envelope, and an amount of 1.0 gives exactly
        // the 0.075 cap. For example, amount 0.5 at full envelope gives 0.055. The upper clamp
        // only bites when an amount exceeds 1.0.
        return Math.max(0.0, Math.min(0.075, (0.035 + amount * 0.04) * globalEnvelope));
    }

    /**
     * A vignette centred at (x, y), where rx and ry are the ellipse radii used to normalise
     * distance from that centre.
     */
    public record Lens(double x, double y, double strength, double rx, double ry) {
        private double radius(double xPosition, double yPosition) {
            // Elliptical distance, where 1.0 lies on the ellipse itself. A point offset by rx
            // horizontally, for example, gives exactly 1.0.
            return Math.hypot((xPosition - x) / rx, (yPosition - y) / ry);
        }

        public double alpha(double xPosition, double yPosition) {
            // The mask follows the progress curve of the elliptical radius across 0.72 to 1.48,
            // scaled by strength. A zero strength therefore hides the mask everywhere.
            return strength * ChampionsNextUltimateChoreography.progress(radius(xPosition, yPosition), 0.72, 1.48);
        }

        public double halo(double xPosition, double yPosition) {
            return 0.0;
        }
    }

    /**
     * Picks a lens strength per family from the same kind of windows as letterbox, but on a much
     * smaller scale of roughly 0.10 to 0.15. Families outside DRAGON_RUSH, SPIRIT_BOMB and the
     * wave 2 and wave 3 sets get strength 0.
     */
    public static Lens sample(ChampionsUltimateDefinition.Family family, double runtime) {
        if (!Double.isFinite(runtime) || runtime < 0.0) {
            // A neutral lens with zero strength, so alpha is zero at every point.
            return new Lens(0.5, 0.5, 0.0, 0.5, 0.5);
        }
        double amount;
        double x = 0.5;
        double y = 0.48;
        if (family == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            amount = Math.max(
                    Math.max(window(runtime, 0, 20, 0.12), window(runtime, 62, 84, 0.14)),
                    Math.max(window(runtime, 138, 150, 0.13), window(runtime, 196, 214, 0.12)));
        } else if (family == ChampionsUltimateDefinition.Family.SPIRIT_BOMB) {
            amount = Math.max(
                    window(runtime, 60, 96, 0.13),
                    Math.max(window(runtime, 128, 148, 0.10), window(runtime, 234, 254, 0.15)));
        } else if (ChampionsWave3UltimateChoreography.isWave3(family)) {
            amount = switch (family) {
                case SUPERNOVA -> Math.max(
                        window(runtime, 0, 20, 0.12),
                        Math.max(window(runtime, 80, 110, 0.14), window(runtime, 196, 218, 0.12)));
                case METEOR_COMBO -> Math.max(window(runtime, 0, 10, 0.12), window(runtime, 176, 196, 0.13));
                case WOLF_FANG -> Math.max(window(runtime, 0, 12, 0.12), window(runtime, 100, 112, 0.14));
                case HELLZONE_GRENADE -> Math.max(
                        window(runtime, 0, 8, 0.12),
                        window(runtime, 150, 166, 0.14));
                case POINT_BLANK_KAMEHAMEHA -> Math.max(
                        window(runtime, 14, 36, 0.14),
                        Math.max(window(runtime, 118, 128, 0.12), window(runtime, 157, 164, 0.14)));
                case INSTANT_RUSH -> Math.max(
                        window(runtime, 12, 19, 0.14),
                        Math.max(window(runtime, 124, 132, 0.12), window(runtime, 214, 280, 0.12)));
                // Reuses the divine scene's focus curve from letterbox, scaled to this lens's peak
                // of 0.14.
                case CONTRA, ATRASO, CAMPO, CAPTURA ->
                    0.14 * CenasDivinas.de(family).foco(runtime);
                default -> 0.0;
            };
        } else if (ChampionsWave2UltimateChoreography.isWave2(family)) {
            amount = switch (family) {
                case BIG_BANG -> Math.max(
                        Math.max(window(runtime, 16, 60, 0.14), window(runtime, 74, 88, 0.14)),
                        Math.max(window(runtime, 96, 132, 0.12), window(runtime, 172, 188, 0.10)));
                case INFINITY_FLASHER, BURST_RUSH ->
                    0.14 * rushClose(family, runtime);
                default -> 0.0;
            };
        } else {
            amount = 0.0;
        }
        // The centre and the radii are the same for every family; only the strength varies.
        return new Lens(x, y, amount, 0.53, 0.56);
    }

    /**
     * Ramps in over the four ticks after start and out over the five ticks before end. For
     * example, (16, 60) rises over 16 to 20 and falls over 55 to 60. In a short window such as
     * (12, 19), the ramp-in (12 to 16) and the ramp-out (14 to 19) overlap between 14 and 16.
     */
    private static double window(double runtime, int start, int end, double amount) {
        return amount
                * ChampionsNextUltimateChoreography.progress(runtime, start, start + 4)
                * (1.0 - ChampionsNextUltimateChoreography.progress(runtime, end - 5.0, end));
    }

    /**
     * Combines four emphasis windows: an opening one at 0.55, one 12 to 32 ticks after the charge
     * start at 0.80, one from 52 ticks after the charge start until release, and the 28 ticks
     * before boost. For example, with a charge start of 40 the middle windows are 52 to 72 and 92
     * to release.
     */
    private static double rushClose(ChampionsUltimateDefinition.Family family, double runtime) {
        int boost = ChampionsWave2UltimateChoreography.boostStart(family);
        int charge = ChampionsWave2Presentation.chargeStart(family);
        int release = ChampionsWave2Presentation.release(family);
        return Math.max(
                window(runtime, 0, 14, 0.55),
                Math.max(
                        window(runtime, charge + 12, charge + 32, 0.80),
                        Math.max(
                                window(runtime, charge + 52, release, 1.0),
                                window(runtime, boost - 28, boost, 1.0))));
    }

    private static double beat(double runtime, double center, double halfWidth, double amount) {
        if (!Double.isFinite(runtime) || halfWidth <= 0.0) {
            return 0.0;
        }
        double normalized = Math.abs(runtime - center) / halfWidth;
        if (normalized >= 1.0) {
            return 0.0;
        }
        return amount * (1.0 - ChampionsNextUltimateChoreography.progress(normalized, 0.0, 1.0));
    }
}
