/*
 * Emits animated decoration geometry for a beam that runs along local +z: ribbons, partial rings,
 * small double-pyramid dots, a charged crown near the origin and strands near the tip. Each piece
 * is placed in polar coordinates around the axis, on the radius that
 * ChampionsCinematicBeamGeometry gives for that depth and angle. Every public render entry first
 * validates its inputs and passes the requested length through effectiveLength, which keeps
 * per-beam history in static slot arrays; only then does it call the origin, surface and head
 * builders, in that order. All variation comes from seedFor and unit, so for a given seed, visible
 * length and time the pattern is repeatable; seed 0 falls back to a fixed default seed and skips
 * length history. Colors come from Profile records held in a static registry keyed by normalized
 * ability id, and each vertex this class writes itself goes through emit or emitCartesian with
 * alpha clamped to [0, 1].
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCinematicBeamGeometry;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;

/**
 * All members are static and the constructor is private, so the profile registry and the
 * length-history arrays are shared by every caller in the process.
 */
public final class ChampionsBeamSurfaceEffects {
    /**
     * normalizeAbility strips this prefix, so "dragonminez:teleport_kamehameha" and
     * "teleport_kamehameha" resolve to the same profile.
     */
    private static final String DEFAULT_NAMESPACE = "dragonminez:";
    /**
     * Used by seedFor and contourSeed whenever the caller passes seed 0, so unseeded beams still
     * get a fixed, repeatable pattern and contour.
     */
    private static final long DEFAULT_BEAM_SEED = 7640891576956012809L;
    public static double emissionRadius(double visualRadius, double scale, double chargeFraction) {
        return ChampionsCinematicBeamGeometry.emissionRadius(scale, chargeFraction);
    }

    /**
     * The number of distinct beams whose length history can be tracked at once; when every slot is
     * taken, stateSlot reuses a stale or the oldest slot.
     */
    private static final int STATE_CAPACITY = 128;
    /**
     * The factor applied to the contour radius so that surface ribbons, rings and dots sit just
     * outside the shell; a contour radius of 2.0 becomes 2.09.
     */
    private static final double SURFACE_LIFT = 1.045D;
    /**
     * Parallel arrays indexed by slot. A key of 0 marks an empty slot, which works because
     * effectiveLength returns before touching state when the seed is 0.
     */
    private static final long[] STATE_KEYS = new long[STATE_CAPACITY];
    /**
     * The time of the last accepted update for the slot's beam; it is used for the 40-unit
     * staleness test and to detect time running backwards.
     */
    private static final double[] STATE_TIMES = new double[STATE_CAPACITY];
    /**
     * The length requested at the last update, compared with the next request to detect shrinking.
     */
    private static final double[] STATE_LENGTHS = new double[STATE_CAPACITY];
    /**
     * The cap on visible length; it stays positive infinity until the slot's beam is marked
     * shrinking.
     */
    private static final double[] STATE_LIMITS = new double[STATE_CAPACITY];
    /**
     * Once set, this flag stays true until the slot is reset for a new beam, a backwards time step
     * or a gap of more than 40 time units.
     */
    private static final boolean[] STATE_SHRINKING = new boolean[STATE_CAPACITY];

    /**
     * Accent settings for one ability: color channels in [0, 1], a positive pitch and a
     * non-negative speed; speed multiplies time to drive how fast embers and waves travel along
     * the beam.
     */
    public record Profile(float red, float green, float blue, double pitch, double speed) {
        public Profile {
            // Summing the channels checks finiteness in a single test, because a NaN or infinity
            // in any one of them makes the sum non-finite; pitch and speed are checked the same
            // way.
            if (!Float.isFinite(red + green + blue) || red < 0F || red > 1F || green < 0F || green > 1F
                    || blue < 0F || blue > 1F || !Double.isFinite(pitch + speed)
                    || pitch <= 0D || speed < 0D) {
                // Any violation throws IllegalArgumentException, so no Profile with out-of-range
                // color or non-positive pitch can exist.
                throw new IllegalArgumentException("Invalid beam accents");
            }
        }
    }

    /**
     * Keyed by normalized ability id. A ConcurrentHashMap lets register and profile run from
     * different threads without external locking.
     */
    private static final Map<String, Profile> PROFILES = new ConcurrentHashMap<>();

    static {
        // The one built-in profile, registered when the class loads; later register calls with the
        // same id replace it.
        register("teleport_kamehameha", new Profile(0.08F, 0.65F, 1.0F, 4.5D, 0.16D));
    }

    private ChampionsBeamSurfaceEffects() {}

    /**
     * Throws IllegalArgumentException for a blank id and NullPointerException for a null id or
     * profile; registering an existing id overwrites the previous profile.
     */
    public static void register(String ability, Profile profile) {
        PROFILES.put(normalizeAbility(ability), Objects.requireNonNull(profile));
    }

    /**
     * A null id returns null without throwing, but a blank id still throws through
     * normalizeAbility; an unknown id returns null, which validInput later rejects, so nothing is
     * drawn.
     */
    public static Profile profile(String ability) {
        return ability == null ? null : PROFILES.get(normalizeAbility(ability));
    }

    /**
     * Trims first, then strips a single case-sensitive namespace prefix: "  dragonminez:foo "
     * becomes "foo", while "dragonminez:" alone becomes empty and throws.
     */
    private static String normalizeAbility(String ability) {
        String normalized = Objects.requireNonNull(ability).trim();
        if (normalized.startsWith(DEFAULT_NAMESPACE)) normalized = normalized.substring(DEFAULT_NAMESPACE.length());
        if (normalized.isEmpty()) throw new IllegalArgumentException("Ability id must not be blank");
        return normalized;
    }

    /**
     * Seed 0 makes effectiveLength skip history tracking and makes every derived seed fall back to
     * DEFAULT_BEAM_SEED.
     */
    public static void render(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                              double radius, double length, double swell, double chargeFraction,
                              double time, float alphaScale) {
        render(out, matrix, profile, quality, radius, length, swell, chargeFraction, time, alphaScale, 0L);
    }

    /**
     * Draws only the surface layer: embers, energy dots, traces, filaments and waves.
     */
    public static void render(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                              double radius, double length, double swell, double chargeFraction,
                              double time, float alphaScale, long beamSeed) {
        // Invalid input returns before effectiveLength runs, so rejected calls never create or
        // change length history.
        if (!validInput(out, matrix, profile, radius, length, swell, chargeFraction, time, alphaScale)) return;
        double visibleLength = effectiveLength(beamSeed, time, length);
        // validInput already requires length > 0.1, so this check only fires when a latched shrink
        // limit has cut the visible length down to 0.1 or below.
        if (visibleLength <= 0.1D) return;
        // Passes -1 as terminalLength, the same value used by every overload that takes no
        // terminal length.
        renderSurfaceInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, -1D);
    }

    /**
     * Shortcut for the origin-only render with seed 0.
     */
    public static void renderOrigin(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                    double radius, double length, double swell, double chargeFraction,
                                    double time, float alphaScale) {
        renderOrigin(out, matrix, profile, quality, radius, length, swell, chargeFraction, time, alphaScale, 0L);
    }

    /**
     * Draws only the origin layer: the muzzle eruption, the origin filaments and, when charge is
     * high enough, the crown.
     */
    public static void renderOrigin(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                    double radius, double length, double swell, double chargeFraction,
                                    double time, float alphaScale, long beamSeed) {
        if (!validInput(out, matrix, profile, radius, length, swell, chargeFraction, time, alphaScale)) return;
        double visibleLength = effectiveLength(beamSeed, time, length);
        if (visibleLength <= 0.1D) return;
        renderOriginInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, -1D, -1D);
    }

    /**
     * Passes -1 for both terminalLength and cannonOpeningAge.
     */
    public static void renderOriginAndSurface(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                              double radius, double length, double swell, double chargeFraction,
                                              double time, float alphaScale, long beamSeed) {
        renderOriginAndSurface(out, matrix, profile, quality, radius, length, swell, chargeFraction,
                time, alphaScale, beamSeed, -1D, -1D);
    }

    /**
     * effectiveLength runs once here, so all three layers share one visible length; calling render
     * and renderOrigin separately for the same beam at the same time is absorbed by the 1e-4 time
     * tolerance in effectiveLength.
     */
    public static void renderOriginAndSurface(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                              double radius, double length, double swell, double chargeFraction,
                                              double time, float alphaScale, long beamSeed,
                                              double terminalLength) {
        if (!validInput(out, matrix, profile, radius, length, swell, chargeFraction, time, alphaScale)) return;
        double visibleLength = effectiveLength(beamSeed, time, length);
        if (visibleLength <= 0.1D) return;
        // The three layers are emitted in the order origin, surface, head; cannonOpeningAge is -1
        // in this overload.
        renderOriginInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength, -1D);
        renderSurfaceInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength);
        renderHeadInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength);
    }

    public static void renderOriginAndSurface(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                              double radius, double length, double swell, double chargeFraction,
                                              double time, float alphaScale, long beamSeed,
                                              double terminalLength, double cannonOpeningAge) {
        // Same as the previous overload, except that cannonOpeningAge reaches only the origin
        // layer, which forwards it to ChampionsMuzzleEruption.
        if (!validInput(out, matrix, profile, radius, length, swell, chargeFraction, time, alphaScale)) return;
        double visibleLength = effectiveLength(beamSeed, time, length);
        if (visibleLength <= 0.1D) return;
        renderOriginInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength, cannonOpeningAge);
        renderSurfaceInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength);
        renderHeadInternal(out, matrix, profile, quality, radius, visibleLength, swell, chargeFraction,
                time, alphaScale, beamSeed, terminalLength);
    }

    /**
     * Draws short curling strands that end exactly at the beam tip and hug the contour just
     * outside it; they appear only once the beam is long compared with its swell.
     */
    private static void renderHeadInternal(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                           double radius, double length, double swell, double chargeFraction,
                                           double time, float alphaScale, long beamSeed, double terminalLength) {
        // Maturity grows with length/swell; with swell 2 it is 0 at length 2 or less, 0.5 at
        // length 3.5, since (1.75 - 1) / 1.5 = 0.5, and 1 from length 5 on. validInput guarantees
        // swell > 0, so the division is defined.
        double maturity = smootherstep((length / swell - 1D) / 1.5D);
        if (maturity <= 0D) return;
        // Quality is compared inline here, with the same case-insensitive rule as qualityLevel; a
        // null or unknown quality gets the lowest counts.
        int strands = "HIGH".equalsIgnoreCase(quality) ? 7 : "MEDIUM".equalsIgnoreCase(quality) ? 5 : 3;
        int segments = "HIGH".equalsIgnoreCase(quality) ? 10 : 6;
        for (int index = 0; index < strands; index++) {
            // Each strand gets its own derived seed; shifting it by different amounts before
            // calling unit yields several independent-looking values from that one seed.
            long seed = seedFor(beamSeed, 0xA100 + index);
            double birth = unit(seed);
            double clock = unit(seed >>> 19) * Math.PI * 2D;
            // Each strand blinks on a cycle of 9 to 17 time units and is visible for 82 percent of
            // it.
            double life = lifetimeEnvelope(time, 9D + birth * 8D, birth, 0.82D);
            double head = length;
            // A strand reaches back from the tip by at most 16 percent of the length; with length
            // 10 and swell 2 that is min(1.6, 1.2 to 2.1).
            double reach = Math.min(length * .16D,
                    swell * (.6D + .45D * unit(seed >>> 31)));
            // Curl is the total angular twist, 0.3 to 0.8 radians, added linearly along the
            // strand.
            double curl = .3D + .5D * unit(seed >>> 41);
            for (int segment = 0; segment < segments; segment++) {
                double fraction0 = segment / (double) segments;
                double fraction1 = (segment + 1) / (double) segments;
                // z runs from head - reach at fraction 0 to the tip itself at fraction 1.
                double z0 = head - reach * (1D - fraction0);
                double z1 = head - reach * (1D - fraction1);
                double angle0 = clock + curl * fraction0
                        + .07D * Math.sin(time * .16D + birth * 7D + fraction0 * 4D);
                double angle1 = clock + curl * fraction1
                        + .07D * Math.sin(time * .16D + birth * 7D + fraction1 * 4D);
                // The contour radius is scaled by 1.035 at both ends and by up to 1.13 at the
                // middle of the strand, so the strand arches away from the surface.
                double radial0 = contourRadius(radius, length, swell, chargeFraction, z0, angle0, time,
                        beamSeed, terminalLength)
                        * (1.035D + .095D * Math.sin(Math.PI * fraction0));
                double radial1 = contourRadius(radius, length, swell, chargeFraction, z1, angle1, time,
                        beamSeed, terminalLength)
                        * (1.035D + .095D * Math.sin(Math.PI * fraction1));
                // Higher charge brightens strands from 0.60 to 0.75 of alphaScale; charge is
                // clamped to [0, 1] first.
                float chroma = (float) (alphaScale * maturity * life
                        * (.6D + .15D * clamp(chargeFraction, 0D, 1D)));
                // sin(pi * fraction) makes alpha zero at the base and near zero at the tip,
                // peaking at the middle.
                float alpha0 = chroma * (float) Math.sin(Math.PI * fraction0);
                float alpha1 = chroma * (float) Math.sin(Math.PI * fraction1);
                // Width narrows along the strand using the segment midpoint; for the last of 6
                // segments the factor is 1 - 0.7 * 0.917, about 0.36.
                double width = swell * (.020D + .012D * birth) * (1D - .7D * (fraction0 + fraction1) * .5D);
                // Two passes: a wide ribbon in the profile color, then a pale core at 30 percent
                // width and 82 percent alpha.
                emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width,
                        profile.red(), profile.green(), profile.blue(), alpha0, alpha1);
                emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width * .3D,
                        .65F, .98F, 1F, alpha0 * .82F, alpha1 * .82F);
            }
        }
    }

    /**
     * Shortcut with seed 0 and no terminal length or opening age.
     */
    public static void renderOriginAndSurface(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                              double radius, double length, double swell, double chargeFraction,
                                              double time, float alphaScale) {
        renderOriginAndSurface(out, matrix, profile, quality, radius, length, swell, chargeFraction,
                time, alphaScale, 0L);
    }

    /**
     * Charge may lie outside [0, 1], since it is clamped where it is used. Quality is not checked
     * here: a null quality falls to level 0 because equalsIgnoreCase(null) is false.
     */
    private static boolean validInput(VertexConsumer out, Matrix4f matrix, Profile profile, double radius,
                                      double length, double swell, double chargeFraction, double time,
                                      float alphaScale) {
        return out != null && matrix != null && profile != null
                && Double.isFinite(radius) && radius > 0D
                && Double.isFinite(length) && length > .1D
                && Double.isFinite(swell) && swell > 0D
                && Double.isFinite(chargeFraction) && Double.isFinite(time)
                && Float.isFinite(alphaScale) && alphaScale > 0F;
    }

    /**
     * Draws the moving surface detail, each kind spread along [0, length] and wrapped around it
     * with positiveModulo so that features travel forever without leaving the beam.
     */
    private static void renderSurfaceInternal(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                              double radius, double length, double swell, double chargeFraction,
                                              double time, float alphaScale, long beamSeed,
                                              double terminalLength) {
        // Levels 2, 1 and 0 correspond to HIGH, MEDIUM and anything else; all counts below scale
        // with the level.
        int level = qualityLevel(quality);
        int embers = level == 2 ? 12 : level == 1 ? 8 : 4;
        int traces = level == 2 ? 6 : level == 1 ? 4 : 2;
        int traceSegments = level == 2 ? 10 : level == 1 ? 8 : 6;
        int filaments = level == 2 ? 8 : level == 1 ? 5 : 3;
        int filamentSegments = level == 2 ? 5 : level == 1 ? 5 : 4;
        int waves = level == 2 ? 3 : level == 1 ? 2 : 1;
        int waveResolution = level == 2 ? 24 : level == 1 ? 18 : 12;
        int waveLayers = level == 0 ? 1 : 2;
        // Beams shorter than one unit fall to minimal detail whatever the quality, with a single
        // wave layer.
        if (length < 1D) {
            embers = Math.min(embers, 4);
            traces = Math.min(traces, 2);
            traceSegments = Math.min(traceSegments, 4);
            filaments = Math.min(filaments, 2);
            filamentSegments = Math.min(filamentSegments, 2);
            waves = Math.min(waves, 1);
            waveResolution = Math.min(waveResolution, 8);
            waveLayers = 1;
        }
        // With a profile speed of 0 the embers and wave centers stay fixed along the beam and only
        // their other animation remains.
        double propagation = time * profile.speed();

        for (int index = 0; index < embers; index++) {
            // Each ember pulses on a cycle of about 28.6 time units (1 / 0.035), with a per-index
            // phase offset so that they do not flash together.
            double life = positiveFraction(time * .035D + index * 0.61803398875D);
            // The ember position wraps within [0, length) and advances by propagation, so the
            // profile speed sets its travel rate.
            double home = positiveModulo(propagation + index * 2.399963D, length);
            double angle = index * 2.399963D + life * .45D;
            // Embers fade near both ends; with length 10 the fade zone is 0.7, so an ember at z
            // 0.35 gets terminalFade 0.5.
            double entranceFade = Math.min(.7D, length * .5D);
            double terminalFade = entranceFade <= 1.0E-4D ? 1D
                    : Math.min(1D, Math.min(home, length - home) / entranceFade);
            float chroma = (float) (Math.sin(Math.PI * life) * alphaScale * .58D * terminalFade);
            // With length 10 and swell 2 the ember half-length is min(0.25, 0.24) = 0.24.
            double halfLength = Math.min(length * .025D, Math.max(.045D * swell, .12D * swell));
            double emberTail0 = home;
            // The tail end is clamped to length, so an ember near the tip is shortened instead of
            // overshooting it.
            double emberTail1 = Math.min(length, home + halfLength * .5D);
            surfaceRibbon(out, matrix, radius, length, swell, chargeFraction, emberTail0, emberTail1,
                    angle, angle + .08D * Math.sin(life * Math.PI * 2D), .010D * swell,
                    profile.red(), profile.green(), profile.blue(), chroma, time, beamSeed, terminalLength);
        }
        // Energy dots; their helpers recompute every value from beamSeed, index, length and time,
        // so each dot's position is a pure function of those inputs.
        int constellations = level == 2 ? 4 : level == 1 ? 3 : 2;
        for (int index = 0; index < constellations; index++) {
            long seed = seedFor(beamSeed, 0x4100 + index);
            double nodeZ = energyDotDistance(beamSeed, index, length, time);
            double nodeAngle = energyDotAngle(beamSeed, index, time);
            double nodeRadius = energyDotSurfaceRadius(radius, length, swell, chargeFraction,
                    terminalLength, time, beamSeed, index);
            double nodeScale = energyDotRadius(swell, beamSeed, index);
            double intensity = energyDotLifetime(beamSeed, index, time);
            // Dots fade out when they travel close to either end of the beam.
            double edge = energyDotEdgeFade(nodeZ, length, swell);
            float chroma = (float) (alphaScale * intensity * edge
                    * (.6D + .26D * clamp(chargeFraction, 0D, 1D)));
            // An outer dot in the profile color, then a pale inner dot at 42 percent size and 78
            // percent alpha at the same center.
            emitEnergyDot(out, matrix, Math.cos(nodeAngle) * nodeRadius, Math.sin(nodeAngle) * nodeRadius,
                    nodeZ, nodeAngle, nodeScale, profile.red(), profile.green(), profile.blue(), chroma);
            emitEnergyDot(out, matrix, Math.cos(nodeAngle) * nodeRadius, Math.sin(nodeAngle) * nodeRadius,
                    nodeZ, nodeAngle, nodeScale * .42D, .74F, .98F, 1F, chroma * .78F);
            // A short streak trails behind each dot, starting 0.2 swell nearer the origin and
            // clamped to z >= 0.
            surfaceRibbon(out, matrix, radius, length, swell, chargeFraction,
                    Math.max(0D, nodeZ - .20D * swell), nodeZ,
                    nodeAngle - .025D, nodeAngle, .007D * swell,
                    .24F, .84F, 1F, chroma * .48F, time, beamSeed, terminalLength);
        }
        for (int index = 0; index < traces; index++) {
            long seed = seedFor(beamSeed, 0x1100 + index);
            // Traces advance at 0.42 to 0.5 units per time unit; the index * length / traces term
            // spreads them evenly, and a random offset of up to 18 percent of the length breaks up
            // the spacing.
            double head = positiveModulo(time * (.42D + .025D * index)
                    + index * length / traces + unit(seed) * length * .18D, length);
            // A trace is at least 0.7 long and at most 32 percent of the beam; with radius 1, odd
            // indices span 1.4 to 1.65.
            double lengthEnvelope = Math.min(length * .32D,
                    Math.max(.7D, radius * (1.05D + (index & 1) * .35D + unit(seed >>> 7) * .25D)));
            // The tail is clamped at 0, so a trace that has just wrapped around appears short near
            // the origin instead of crossing below z 0.
            double tail = Math.max(0D, head - lengthEnvelope);
            double winding = unit(seed >>> 13) * Math.PI * 2D - time * .025D;
            for (int segment = 0; segment < traceSegments; segment++) {
                double fraction0 = segment / (double) traceSegments;
                double fraction1 = (segment + 1) / (double) traceSegments;
                double z0 = tail + (head - tail) * fraction0;
                double z1 = tail + (head - tail) * fraction1;
                // The envelope uses the segment midpoint, so alpha is brightest mid-trace and dims
                // toward both ends.
                double envelope = Math.sin(Math.PI * (fraction0 + fraction1) * .5D);
                // Angle winds 0.10 radians per unit of z, giving a helix, plus a small moving
                // wobble and a slow rotation over time.
                double angle0 = winding + z0 * .10D + .10D * Math.sin(z0 * .70D - time * .16D + index);
                double angle1 = winding + z1 * .10D + .10D * Math.sin(z1 * .70D - time * .16D + index);
                surfaceRibbon(out, matrix, radius, length, swell, chargeFraction, z0, z1, angle0, angle1, .018D * swell,
                        .52F, .93F, 1F, (float) (alphaScale * .82D * envelope), time, beamSeed, terminalLength);
            }
        }
        for (int index = 0; index < filaments; index++) {
            long seed = seedFor(beamSeed, 0x2100 + index);
            // Filaments drift slowly, at 0.10 to 0.118 units per time unit, from a random starting
            // point.
            double head = positiveModulo(time * (.10D + .018D * unit(seed >>> 9))
                    + unit(seed) * length, length);
            // Span is 38 to 46 percent of the length at most, and otherwise at least one swell or
            // 1.35 to 1.7 times the radius.
            double span = Math.min(length * (.38D + .08D * unit(seed >>> 17)),
                    Math.max(1.0D * swell, radius * (1.35D + .35D * unit(seed >>> 25))));
            double tail = Math.max(0D, head - span);
            // A filament whose head sits at 0 has zero extent after the tail clamp and is skipped.
            if (head - tail <= 1.0E-4D) continue;
            double winding = unit(seed >>> 33) * Math.PI * 2D;
            // Tension is the total twist applied along the filament, between -0.65 and +0.65
            // radians.
            double tension = -.65D + 1.30D * unit(seed >>> 41);
            double width = swell * (.012D + .012D * unit(seed >>> 49));
            float chroma = (float) (alphaScale * (.40D + .30D * unit(seed >>> 57)));
            drawSurfaceFilament(out, matrix, profile, radius, length, swell, chargeFraction,
                    time, tail, head, winding, tension, width, chroma, seed,
                    beamSeed, filamentSegments, terminalLength);
        }
        for (int index = 0; index < waves; index++) {
            long seed = seedFor(beamSeed, 0x3100 + index);
            // Wave centers move at 1.05 to 1.13 times the profile propagation, so neighbouring
            // waves drift apart.
            double center = positiveModulo(propagation * (1.05D + .08D * unit(seed))
                    + unit(seed >>> 8) * length, length);
            // halfWidth is how far the wave swings up and down the beam around its center.
            double halfWidth = Math.min(length * .12D,
                    Math.max(.35D * swell, radius * (.14D + .04D * unit(seed >>> 16))));
            // Only the part of each loop below gapStart (56 to 78 percent of the turn) is kept.
            double gapStart = 0.56D + 0.22D * unit(seed >>> 24);
            double winding = unit(seed >>> 32);
            // Layer 0 is a wide ribbon in the profile color at low alpha; layer 1, drawn only
            // above level 0, is a narrow bright line over it.
            for (int layer = 0; layer < waveLayers; layer++) {
                double width = layer == 0 ? .026D * swell : .010D * swell;
                float red = layer == 0 ? profile.red() : .48F;
                float green = layer == 0 ? profile.green() : .94F;
                float blue = profile.blue();
                float chroma = (float) (alphaScale * (layer == 0 ? .36D : .70D)
                        * (.78D + .22D * unit(seed >>> (40 + layer * 5))));
                for (int sample = 0; sample < waveResolution; sample++) {
                    double fraction0 = sample / (double) waveResolution;
                    double fraction1 = (sample + 1) / (double) waveResolution;
                    // Segments past the gap start are skipped, so the wave never closes into a full ring.
                    double loop0 = positiveFraction(fraction0 + winding);
                    double loop1 = positiveFraction(fraction1 + winding);
                    // A segment is dropped only when both of its ends lie past gapStart, so the
                    // segment that straddles the gap start is still drawn.
                    if (loop0 > gapStart && loop1 > gapStart) continue;
                    // Angles sweep one full turn offset by winding, and the whole ring slowly
                    // rotates with time, slightly faster for higher indices.
                    double angle0 = fraction0 * Math.PI * 2D + winding * Math.PI * 2D
                            + time * (.012D + .004D * index);
                    double angle1 = fraction1 * Math.PI * 2D + winding * Math.PI * 2D
                            + time * (.012D + .004D * index);
                    // The wave's z oscillates around its center by up to halfWidth and is clamped
                    // to [0, length], so the ring undulates along the beam rather than lying flat.
                    double z0 = clamp(center + Math.sin(angle0 * (1.65D + .12D * index)
                            + time * .08D + unit(seed) * 6D) * halfWidth, 0D, length);
                    double z1 = clamp(center + Math.sin(angle1 * (1.65D + .12D * index)
                            + time * .08D + unit(seed) * 6D) * halfWidth, 0D, length);
                    // Radius modulation stays within 1 +/- 0.056, giving an uneven edge on the
                    // ring.
                    double modulation0 = 1D + .038D * Math.sin(angle0 * 3D + time * .07D + unit(seed) * 4D)
                            + .018D * Math.sin(angle0 * 7D - time * .05D);
                    double modulation1 = 1D + .038D * Math.sin(angle1 * 3D + time * .07D + unit(seed) * 4D)
                            + .018D * Math.sin(angle1 * 7D - time * .05D);
                    ringRibbon(out, matrix, radius, length, swell, chargeFraction, z0, z1, angle0, angle1,
                            modulation0, modulation1, width, red, green, blue, chroma,
                            time, beamSeed, terminalLength);
                }
            }
        }
    }

    /**
     * Builds the emitter end of the beam: the muzzle eruption first, then filaments that start
     * behind the origin, and, once charge passes 0.42, bridges, a crown ring and outward branches
     * at the plate depth.
     */
    private static void renderOriginInternal(VertexConsumer out, Matrix4f matrix, Profile profile, String quality,
                                             double radius, double length, double swell, double chargeFraction,
                                             double time, float alphaScale, long beamSeed,
                                             double terminalLength, double cannonOpeningAge) {
        int level = qualityLevel(quality);
        double charge = clamp(chargeFraction, 0D, 1D);
        // Crown life is 0 below charge 0.42 and reaches 1 at charge 1; charge 0.71 gives (0.29 /
        // 0.58) = 0.5, and smootherstep(0.5) = 0.5.
        double crownLife = smootherstep((charge - 0.42D) / 0.58D);
        int mainFilaments = level == 2 ? 14 : level == 1 ? 9 : 5;
        // Crown filaments (2 on HIGH, 1 otherwise) are added once crown life exceeds 0.05; their
        // alpha is later scaled by crown life.
        int filaments = mainFilaments + (crownLife > 0.05D ? (level == 2 ? 2 : 1) : 0);
        int sourceSegments = level == 2 ? 18 : level == 1 ? 12 : 8;
        // rear is how far behind the origin the geometry extends; filament tails start at negative
        // z within it.
        double rear = ChampionsCinematicBeamGeometry.backExtension(swell, length);
        // With swell 1 and length 10: min(4.2, 2.2) = 2.2, max(1, 2.2) = 2.2 and min(10, 2.2) =
        // 2.2, then scaled by 0.86 to 1.0 as crown life grows.
        double entrainmentReach = Math.min(length,
                Math.max(1.0D * swell, Math.min(4.2D * swell, length * 0.22D)));
        double reach = entrainmentReach * (0.86D + 0.14D * crownLife);

        // The eruption gets the full inputs, including cannonOpeningAge, and is emitted before the
        // filaments.
        ChampionsMuzzleEruption.render(out, matrix, profile, quality, radius, length, swell,
                chargeFraction, time, alphaScale, beamSeed, terminalLength, cannonOpeningAge);

        for (int index = 0; index < filaments; index++) {
            long seed = seedFor(beamSeed, 0x5100 + index);
            double birth = unit(seed);
            double life = 0.68D + 0.25D * unit(seed >>> 8);
            double rate = 7.5D + 5.5D * unit(seed >>> 16);
            // Each filament fades on its own cycle of 7.5 to 13 time units and is active for 68 to
            // 93 percent of it.
            double fade = lifetimeEnvelope(time, rate, birth, life);
            double length0 = reach * (0.58D + 0.38D * unit(seed >>> 24));
            if (crownLife > 0.01D) {
                length0 *= 0.78D + 0.22D * crownLife;
            }
            length0 = Math.min(length, length0);
            // Tails start between 35 and 70 percent of rear behind the origin.
            double tail = -rear * (0.35D + 0.35D * unit(seed >>> 32));
            double head = Math.min(length, tail + length0);
            // Skips filaments whose head does not clear the tail, for example when the length cap
            // pulls the head back.
            if (head <= tail + 1.0E-4D) continue;
            double winding = unit(seedFor(beamSeed, 0x5200 + index)) * Math.PI * 2D;
            double tension = -.95D + 1.90D * unit(seedFor(beamSeed, 0x5300 + index));
            double filamentWidth = swell * (.020D + .030D * unit(seedFor(beamSeed, 0x5400 + index)));
            // The fade term keeps a 14 percent floor, so a filament between blinks dims but never
            // vanishes.
            float chroma = (float) (alphaScale * (.46D + .42D * unit(seed >>> 12))
                    * (.14D + .86D * fade) * (0.88D + 0.16D * charge));
            if (index >= mainFilaments) {
                chroma *= (float) crownLife;
            }
            drawOriginFilament(out, matrix, profile, radius, length, swell, chargeFraction, time,
                    tail, head, winding, tension, filamentWidth, chroma, seed, beamSeed, sourceSegments,
                    1.065D + 0.025D * crownLife, terminalLength);
        }

        // No crown, bridges or branches are drawn until crown life is above 0.0001.
        if (crownLife <= 0.0001D) return;
        Math.max(0.001D, ChampionsCinematicBeamGeometry.radius(
                radius, 0D, length, swell, chargeFraction, -1D, 1D));
        double bodyRadius = Math.max(0.001D, radius);
        // The crown plate sits at 76 percent of the geometry's expansion length.
        double plateZ = ChampionsCinematicBeamGeometry.expansionLength(radius, swell, length) * .76D;
        // The plate radius is 12 percent outside the beam radius at that depth.
        double plateRadius = ChampionsCinematicBeamGeometry.radius(radius, plateZ, length, swell,
                chargeFraction, terminalLength, 1D) * 1.12D;
        // Ring width is swell * (0.068 to 0.094), clamped to 3.5 to 9.5 percent of the body
        // radius; with radius 2, swell 1 and full charge, 0.094 lies inside [0.07, 0.19] and is
        // kept.
        double ringWidth = clamp(swell * (0.068D + 0.026D * charge), bodyRadius * 0.035D, bodyRadius * 0.095D);
        int bridgeCount = level == 2 ? 24 : level == 1 ? 14 : 8;
        int bridgeDetail = level == 2 ? 14 : level == 1 ? 10 : 6;
        // Bridges run from the origin up to the plate and end 0.45 ring widths inside the plate
        // radius, meeting the ring's inner part.
        for (int index = 0; index < bridgeCount; index++) {
            long seed = seedFor(beamSeed, 0x6100 + index);
            double winding = unit(seed) * Math.PI * 2D;
            double tension = -.65D + 1.30D * unit(seedFor(beamSeed, 0x6200 + index));
            double intensity = alphaScale * crownLife * (.24D + .12D * unit(seed >>> 32));
            drawCrownBridge(out, matrix, profile, radius, length, swell, chargeFraction, time,
                    plateZ, plateRadius - ringWidth * .45D, winding, tension,
                    swell * (.018D + .018D * unit(seedFor(beamSeed, 0x6300 + index))),
                    (float) intensity, seed, beamSeed, bridgeDetail, terminalLength);
        }
        // The crown ring is drawn at 8 percent of alphaScale, and its own alpha is further scaled
        // by crown life.
        drawCrown(out, matrix, profile, length, swell, charge, time, alphaScale * 0.08F, beamSeed,
                crownLife, plateZ, plateRadius, ringWidth, level, terminalLength);

        int branchCount = level == 2 ? 18 : level == 1 ? 10 : 5;
        int branchSegments = level == 2 ? 8 : level == 1 ? 6 : 4;
        // Branches spring outward from the plate and arc back: z advances up to 1.8 * reach2,
        // while the radius bulges by reach2 at mid-branch.
        for (int index = 0; index < branchCount; index++) {
            long seed = seedFor(beamSeed, 0x8100 + index);
            double birth = unit(seed);
            double winding = unit(seedFor(beamSeed, 0x8200 + index)) * Math.PI * 2D;
            double fade = lifetimeEnvelope(time, 6D + birth * 5D, birth, .72D);
            double reach2 = swell * (.18D + .45D * unit(seedFor(beamSeed, 0x8300 + index)));
            for (int segment = 0; segment < branchSegments; segment++) {
                double fraction0 = segment / (double) branchSegments;
                double fraction1 = (segment + 1) / (double) branchSegments;
                double angle0 = winding + .22D * Math.sin(fraction0 * 5D + birth * 6D + time * .12D);
                double angle1 = winding + .22D * Math.sin(fraction1 * 5D + birth * 6D + time * .12D);
                double z0 = Math.min(length, plateZ + fraction0 * reach2 * 1.8D);
                double z1 = Math.min(length, plateZ + fraction1 * reach2 * 1.8D);
                double radial0 = plateRadius + reach2 * Math.sin(Math.PI * fraction0);
                double radial1 = plateRadius + reach2 * Math.sin(Math.PI * fraction1);
                // A branch is never allowed inside 1.04 times the local contour, so it cannot sink
                // into the beam.
                radial0 = Math.max(radial0, contourRadius(radius, length, swell, chargeFraction, z0, angle0, time, beamSeed, terminalLength) * 1.04D);
                radial1 = Math.max(radial1, contourRadius(radius, length, swell, chargeFraction, z1, angle1, time, beamSeed, terminalLength) * 1.04D);
                float chroma = (float) (alphaScale * crownLife * fade);
                // Alpha falls linearly to 0 at the branch tip; the second pass is a thin pale
                // core.
                emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, swell * .032D,
                        .04F, .58F, 1F, chroma * (float) (1D - fraction0), chroma * (float) (1D - fraction1));
                emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, swell * .009D,
                        .76F, .99F, 1F, chroma * (float) (1D - fraction0), chroma * (float) (1D - fraction1));
            }
        }
    }

    private static void drawMuzzleVolume(VertexConsumer out, Matrix4f matrix, Profile profile, double radius,
                                         double length, double swell, double chargeFraction, double time,
                                         float alphaScale, long beamSeed, int level, double rear,
                                         double crownLife, double terminalLength) {
        int longitudes = level == 2 ? 24 : level == 1 ? 18 : 12;
        int latitudeBands = level == 2 ? 8 : level == 1 ? 6 : 4;
        int layers = 3;
        double orbRadius = muzzleOrbRadius(swell, chargeFraction);
        double orbDepth = muzzleOrbDepthRadius(swell, chargeFraction);
        double orbCenterZ = Math.max(muzzleOrbCenterZ(swell, chargeFraction), orbDepth - rear);
        double phase = unit(seedFor(beamSeed, 0x4800)) * Math.PI * 2D;
        double wavePhase = unit(seedFor(beamSeed, 0x4810)) * Math.PI * 2D;
        double charge = smootherstep(clamp(chargeFraction, 0D, 1D));
        float outerChroma = (float) (alphaScale * (.30D + .05D * charge));
        float midChroma = (float) (alphaScale * (.43D + .05D * charge));
        float coreChroma = (float) (alphaScale * (.64D + .06D * charge));

        // Three nested shells of a closed, slightly wobbling orb.
        for (int layer = 0; layer < layers; layer++) {
            float red = layer == 2 ? .88F : layer == 1 ? .10F : profile.red();
            float green = layer == 2 ? .99F : layer == 1 ? .82F : .62F;
            float blue = 1F;
            float alpha = layer == 2 ? coreChroma : layer == 1 ? midChroma : outerChroma;
            double layerScale = layer == 0 ? 1D : layer == 1 ? .975D : .95D;
            for (int latitude = 0; latitude < latitudeBands; latitude++) {
                double t0 = -1D + 2D * latitude / latitudeBands;
                double t1 = -1D + 2D * (latitude + 1) / latitudeBands;
                double z0 = orbCenterZ + orbDepth * t0;
                double z1 = orbCenterZ + orbDepth * t1;
                double band0 = orbRadius * Math.sqrt(Math.max(0D, 1D - t0 * t0));
                double band1 = orbRadius * Math.sqrt(Math.max(0D, 1D - t1 * t1));
                for (int longitude = 0; longitude < longitudes; longitude++) {
                    double q0 = longitude * Math.PI * 2D / longitudes + phase;
                    double q1 = (longitude + 1) * Math.PI * 2D / longitudes + phase;
                    double wave00 = muzzleOrbWobble(q0, t0, wavePhase, time, chargeFraction);
                    double wave10 = muzzleOrbWobble(q0, t1, wavePhase, time, chargeFraction);
                    double wave11 = muzzleOrbWobble(q1, t1, wavePhase, time, chargeFraction);
                    double wave01 = muzzleOrbWobble(q1, t0, wavePhase, time, chargeFraction);
                    double r00 = Math.max(0D, band0 * wave00 * layerScale);
                    double r10 = Math.max(0D, band1 * wave10 * layerScale);
                    double r11 = Math.max(0D, band1 * wave11 * layerScale);
                    double r01 = Math.max(0D, band0 * wave01 * layerScale);
                    double shape00 = ChampionsCinematicBeamGeometry.contourScale(
                            q0, z0, length, swell, chargeFraction, terminalLength, time, contourSeed(beamSeed));
                    double shape10 = ChampionsCinematicBeamGeometry.contourScale(
                            q0, z1, length, swell, chargeFraction, terminalLength, time, contourSeed(beamSeed));
                    double shape11 = ChampionsCinematicBeamGeometry.contourScale(
                            q1, z1, length, swell, chargeFraction, terminalLength, time, contourSeed(beamSeed));
                    double shape01 = ChampionsCinematicBeamGeometry.contourScale(
                            q1, z0, length, swell, chargeFraction, terminalLength, time, contourSeed(beamSeed));
                    r00 *= shape00; r10 *= shape10; r11 *= shape11; r01 *= shape01;
                    emitVolumeQuad(out, matrix, r00, r10, r11, r01, q0, q1, z0, z1, red, green, blue, alpha, alpha);
                }
            }
        }
    }

    /**
     * Swell is clamped to [0.5, 3] and charge is eased; swell 2 at full charge gives 2 * 0.42 =
     * 0.84.
     */
    static double muzzleOrbRadius(double swell, double chargeFraction) {
        double safeSwell = clamp(swell, 0.50D, 3.00D);
        double charge = smootherstep(clamp(chargeFraction, 0D, 1D));
        return safeSwell * (0.32D + 0.10D * charge);
    }

    /**
     * The depth half-axis along z, 0.30 to 0.38 of the clamped swell, slightly shorter than the
     * radial half-axis.
     */
    static double muzzleOrbDepthRadius(double swell, double chargeFraction) {
        double safeSwell = clamp(swell, 0.50D, 3.00D);
        double charge = smootherstep(clamp(chargeFraction, 0D, 1D));
        return safeSwell * (0.30D + 0.08D * charge);
    }

    /**
     * The center sits one depth radius minus 0.08 swell ahead of the origin, so the orb's back
     * lies 0.08 swell behind it; swell 1 at charge 0 gives depth 0.30, center 0.22 and back at
     * -0.08.
     */
    static double muzzleOrbCenterZ(double swell, double chargeFraction) {
        double safeSwell = clamp(swell, 0.50D, 3.00D);
        return muzzleOrbDepthRadius(swell, chargeFraction) - 0.08D * safeSwell;
    }

    /**
     * The three sine weights sum to 1, so the result stays within 1 +/- 0.022; the clamp also maps
     * a non-finite result to 0.94.
     */
    private static double muzzleOrbWobble(double longitude, double latitude, double wavePhase,
                                          double time, double chargeFraction) {
        double charge = smootherstep(clamp(chargeFraction, 0D, 1D));
        double amplitude = 0.014D + 0.008D * charge;
        double undulation = 1D + amplitude * (
                .58D * Math.sin(longitude * 3D + wavePhase + latitude * 1.15D)
                + .30D * Math.sin(longitude * 5D - wavePhase * .73D + latitude * 1.90D)
                + .12D * Math.sin(longitude * 7D + time * .11D + latitude * 2.50D));
        return clamp(undulation, .94D, 1.06D);
    }


    /**
     * Dot positions share one base offset per beam and are spaced 0.382 of the length apart by
     * index, with a jitter of +/-1.75 percent and a speed of 0.5 to 0.8 units per time unit;
     * length 10, base 0.2 and index 1 start at z 5.82. Invalid length or time yields 0.
     */
    private static double energyDotDistance(long beamSeed, int index, double beamLength,
                                            double time) {
        if (!Double.isFinite(beamLength) || beamLength <= 0D || !Double.isFinite(time)) return 0D;
        // Negative indices are treated as index 0.
        int safeIndex = Math.max(0, index);
        long seed = seedFor(beamSeed, 0x4100 + safeIndex);
        double base = unit(seedFor(beamSeed, 0x4100));
        double jitter = (unit(seed >>> 9) - .5D) * .035D;
        double fraction = base + safeIndex * 0.38196601125D + jitter;
        double velocity = .50D + .30D * unit(seed >>> 21);
        return positiveModulo(beamLength * fraction + time * velocity, beamLength);
    }

    /**
     * Dots are spread about 2.4 radians apart by index and rotate slowly, at 0.018 to 0.030
     * radians per time unit, with a +/-0.045 radian wobble.
     */
    private static double energyDotAngle(long beamSeed, int index, double time) {
        int safeIndex = Math.max(0, index);
        long seed = seedFor(beamSeed, 0x4100 + safeIndex);
        double base = unit(seedFor(beamSeed, 0x4200)) * Math.PI * 2D;
        double jitter = (unit(seed >>> 13) - .5D) * .12D;
        double speed = .018D + .012D * unit(seed >>> 24);
        return base + safeIndex * 2.399963229728653D + jitter + time * speed
                + .045D * Math.sin(time * .13D + unit(seed >>> 33) * 6D);
    }

    /**
     * Recomputes distance and angle with the same pure helpers the caller used, so the radius
     * matches the dot's actual position; the center is lifted by SURFACE_LIFT plus 12 percent of
     * the dot size.
     */
    private static double energyDotSurfaceRadius(double emissionRadius, double beamLength, double swell,
                                                 double chargeFraction, double terminalLength,
                                                 double time, long beamSeed, int index) {
        double distance = energyDotDistance(beamSeed, index, beamLength, time);
        double angle = energyDotAngle(beamSeed, index, time);
        double shell = contourRadius(emissionRadius, beamLength, swell, chargeFraction,
                distance, angle, time, beamSeed, terminalLength);
        double surface = shell * SURFACE_LIFT;
        return Math.max(0.001D, surface + energyDotRadius(swell, beamSeed, index) * 0.12D);
    }

    /**
     * The size depends only on the clamped swell and the index seed; swell 2 gives 0.05 to 0.08.
     */
    private static double energyDotRadius(double swell, long beamSeed, int index) {
        int safeIndex = Math.max(0, index);
        long seed = seedFor(beamSeed, 0x4300 + safeIndex);
        return clamp(swell, 0.50D, 3.00D) * (0.025D + 0.015D * unit(seed >>> 17));
    }

    /**
     * Each dot blinks on a cycle of 15 to 24 time units and is visible for 76 to 92 percent of it;
     * non-finite time yields 0.
     */
    private static double energyDotLifetime(long beamSeed, int index, double time) {
        if (!Double.isFinite(time)) return 0D;
        int safeIndex = Math.max(0, index);
        long seed = seedFor(beamSeed, 0x4400 + safeIndex);
        double birth = unit(seed);
        double period = 15.0D + 9.0D * unit(seed >>> 11);
        double life = .76D + .16D * unit(seed >>> 27);
        return lifetimeEnvelope(time, period, birth, life);
    }

    /**
     * The fade zone is min(32 percent of length, max(0.08, 0.18 * clamped swell)); with length 10
     * and swell 1 it is 0.18, so a point at 0.09 from the nearest end gets smootherstep(0.5) =
     * 0.5. Invalid inputs yield 0.
     */
    static double energyDotEdgeFade(double pointDistance, double beamLength, double swell) {
        if (!Double.isFinite(pointDistance) || !Double.isFinite(beamLength) || beamLength <= 0D) return 0D;
        double entranceLength = Math.min(beamLength * .32D,
                Math.max(.08D, clamp(swell, .50D, 3.0D) * .18D));
        double nearestOpening = clamp(Math.min(pointDistance, beamLength - pointDistance), 0D, beamLength);
        return smootherstep(nearestOpening / Math.max(.0001D, entranceLength));
    }

    /**
     * Draws one origin filament as a chain of ribbons from startZ to endZ, twisting by tension and
     * bulging away from the surface through originSurfaceRadius.
     */
    private static void drawOriginFilament(VertexConsumer out, Matrix4f matrix, Profile profile, double radius,
                                           double length, double swell, double chargeFraction, double time,
                                           double startZ, double endZ, double baseAngle, double tension,
                                           double width, float alphaScale, long seed, long beamSeed,
                                           int segments, double exitRadiusScale, double terminalLength) {
        for (int segment = 0; segment < segments; segment++) {
            double fraction0 = segment / (double) segments;
            double fraction1 = (segment + 1) / (double) segments;
            double z0 = startZ + (endZ - startZ) * fraction0;
            double z1 = startZ + (endZ - startZ) * fraction1;
            double tendril0 = smootherstep(fraction0);
            double tendril1 = smootherstep(fraction1);
            double angle0 = baseAngle + tension * tendril0
                    + .11D * Math.sin(time * .12D + fraction0 * 5.1D + unit(seed) * 7D);
            double angle1 = baseAngle + tension * tendril1
                    + .11D * Math.sin(time * .12D + fraction1 * 5.1D + unit(seed) * 7D);
            double radial0 = originSurfaceRadius(radius, length, swell, chargeFraction, z0, angle0,
                    fraction0, time, seed, beamSeed, terminalLength) * exitRadiusScale;
            double radial1 = originSurfaceRadius(radius, length, swell, chargeFraction, z1, angle1,
                    fraction1, time, seed, beamSeed, terminalLength) * exitRadiusScale;
            // Opacity fades in over the first 12 percent and fades out from 48 percent to the end;
            // at fraction 0.74 the fade-out factor is 1 - smootherstep(0.5) = 0.5.
            double opening0 = smootherstep(fraction0 / .12D) * (1D - smootherstep((fraction0 - .48D) / .52D));
            double opening1 = smootherstep(fraction1 / .12D) * (1D - smootherstep((fraction1 - .48D) / .52D));
            // Width tapers from about full width at the tail to 18 percent at the head.
            double taperedWidth = width * (.18D + .82D * (1D - (fraction0 + fraction1) * .5D));
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, taperedWidth,
                    profile.red(), profile.green(), profile.blue(),
                    alphaScale * (float) (opening0 * .72D), alphaScale * (float) (opening1 * .72D));
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, taperedWidth * .34D,
                    .56F, .95F, 1F, alphaScale * (float) (opening0 * .65D), alphaScale * (float) (opening1 * .65D));
        }
    }

    /**
     * Draws one bridge from the origin up to plateZ; its radius eases from 1.08 times the local
     * contour at the base to spireRadius at the plate.
     */
    private static void drawCrownBridge(VertexConsumer out, Matrix4f matrix, Profile profile, double radius,
                                        double length, double swell, double chargeFraction, double time,
                                        double plateZ, double spireRadius, double baseAngle, double tension,
                                        double width, float alphaScale, long seed, long beamSeed, int segments,
                                        double terminalLength) {
        for (int segment = 0; segment < segments; segment++) {
            double fraction0 = segment / (double) segments;
            double fraction1 = (segment + 1) / (double) segments;
            double ease0 = smootherstep(fraction0);
            double ease1 = smootherstep(fraction1);
            double z0 = plateZ * fraction0;
            double z1 = plateZ * fraction1;
            // tension * sin(pi * fraction) bows the bridge sideways most at its middle and returns
            // it to baseAngle at both ends.
            double angle0 = baseAngle + tension * Math.sin(Math.PI * fraction0)
                    + .075D * Math.sin(time * .18D + fraction0 * 11D + unit(seed) * 5D);
            double angle1 = baseAngle + tension * Math.sin(Math.PI * fraction1)
                    + .075D * Math.sin(time * .18D + fraction1 * 11D + unit(seed) * 5D);
            double center0 = contourRadius(radius, length, swell, chargeFraction, z0, angle0, time, beamSeed, terminalLength);
            double center1 = contourRadius(radius, length, swell, chargeFraction, z1, angle1, time, beamSeed, terminalLength);
            double radial0 = center0 * 1.08D + (spireRadius - center0 * 1.08D) * ease0;
            double radial1 = center1 * 1.08D + (spireRadius - center1 * 1.08D) * ease1;
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width,
                    profile.red(), profile.green(), profile.blue(), alphaScale, alphaScale);
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width * .32D,
                    .60F, .97F, 1F, alphaScale * .95F, alphaScale * .95F);
        }
    }

    /**
     * Draws the crown as a closed ring at plateZ: a band of width 2 * ringWidth around an
     * irregular plate radius, rippling in z by up to 0.048 swell, with a pale narrower band on
     * top.
     */
    private static void drawCrown(VertexConsumer out, Matrix4f matrix, Profile profile, double length,
                                  double swell, double chargeFraction, double time, float alphaScale,
                                  long beamSeed, double maturity, double plateZ, double plateRadius,
                                  double ringWidth, int level, double terminalLength) {
        int resolution = level == 2 ? 64 : level == 1 ? 40 : 24;
        double phase = unit(seedFor(beamSeed, 0x7000)) * Math.PI * 2D;
        for (int sample = 0; sample < resolution; sample++) {
            double fraction0 = sample / (double) resolution;
            double fraction1 = (sample + 1) / (double) resolution;
            double angle0 = fraction0 * Math.PI * 2D;
            double angle1 = fraction1 * Math.PI * 2D;
            double profile0 = crownIrregularity(angle0, time, phase);
            double profile1 = crownIrregularity(angle1, time, phase);
            double relief0 = 0.9D + 0.1D * Math.sin(angle0 * 4D - time * 0.22D + phase * 2D);
            double relief1 = 0.9D + 0.1D * Math.sin(angle1 * 4D - time * 0.22D + phase * 2D);
            double z0 = plateZ + swell * (0.032D * Math.sin(angle0 * 2D + time * 0.16D + phase)
                    + 0.016D * Math.sin(angle0 * 5D - time * 0.11D));
            double z1 = plateZ + swell * (0.032D * Math.sin(angle1 * 2D + time * 0.16D + phase)
                    + 0.016D * Math.sin(angle1 * 5D - time * 0.11D));
            double shape0 = ChampionsCinematicBeamGeometry.contourScale(angle0, z0, length, swell,
                    chargeFraction, terminalLength, time, contourSeed(beamSeed));
            double shape1 = ChampionsCinematicBeamGeometry.contourScale(angle1, z1, length, swell,
                    chargeFraction, terminalLength, time, contourSeed(beamSeed));
            // The inner radius is floored at 0.001, so a ring width larger than the plate radius
            // cannot flip the band inside out.
            double innerRadius0 = Math.max(0.001D, (plateRadius * profile0 - ringWidth * relief0) * shape0);
            double innerRadius1 = Math.max(0.001D, (plateRadius * profile1 - ringWidth * relief1) * shape1);
            double outerRadius0 = (plateRadius * profile0 + ringWidth * relief0) * shape0;
            double outerRadius1 = (plateRadius * profile1 + ringWidth * relief1) * shape1;
            // Brightness varies between 0.78 and 1.0 around the ring with three lobes; alpha is
            // taken from the sample's first edge for both edges.
            double coolLight0 = 0.78D + 0.22D * (0.5D + 0.5D * Math.sin(angle0 * 3D + time * 0.20D + phase));
            float outerAlpha = (float) (alphaScale * maturity * coolLight0);
            emitCrownQuad(out, matrix, innerRadius0, outerRadius0, innerRadius1, outerRadius1,
                    angle0, angle1, z0, z1, profile.red(), profile.green(), profile.blue(), outerAlpha, outerAlpha);
            // The second band covers the middle 40 percent of the ring width, mixing inner and
            // outer radii 0.7/0.3.
            emitCrownQuad(out, matrix, innerRadius0 * 0.7D + outerRadius0 * 0.3D,
                    innerRadius0 * 0.3D + outerRadius0 * 0.7D, innerRadius1 * 0.7D + outerRadius1 * 0.3D,
                    innerRadius1 * 0.3D + outerRadius1 * 0.7D, angle0, angle1, z0, z1,
                    0.74F, 0.98F, 1F, outerAlpha * 0.9F, outerAlpha * 0.9F);
        }
    }

    /**
     * Returns a radius factor within 1 +/- 0.069, made of three drifting lobed waves.
     */
    private static double crownIrregularity(double angle, double time, double phase) {
        return 1D + .038D * Math.sin(angle * 3D + time * 0.17D + phase)
                + .020D * Math.sin(angle * 7D - time * 0.13D + phase * 1.7D)
                + .011D * Math.sin(angle * 11D + time * 0.09D - phase * 0.8D);
    }

    private static double muzzleWobble(double angle, double phase, double time) {
        return 1D + .028D * Math.sin(angle * 3D + time * .16D + phase * 4D)
                + .014D * Math.sin(angle * 7D - time * .10D);
    }

    /**
     * Draws one surface filament; unlike origin filaments its alpha never drops below 28 percent,
     * and its core pass keeps a constant 72 percent.
     */
    private static void drawSurfaceFilament(VertexConsumer out, Matrix4f matrix, Profile profile, double radius,
                                            double length, double swell, double chargeFraction, double time,
                                            double startZ, double endZ, double baseAngle, double tension,
                                            double width, float alphaScale, long seed, long beamSeed,
                                            int segments, double terminalLength) {
        for (int segment = 0; segment < segments; segment++) {
            double fraction0 = segment / (double) segments;
            double fraction1 = (segment + 1) / (double) segments;
            double z0 = startZ + (endZ - startZ) * fraction0;
            double z1 = startZ + (endZ - startZ) * fraction1;
            double angle0 = baseAngle + tension * smootherstep(fraction0)
                    + .12D * Math.sin(z0 * .45D - time * .10D + unit(seed) * 8D);
            double angle1 = baseAngle + tension * smootherstep(fraction1)
                    + .12D * Math.sin(z1 * .45D - time * .10D + unit(seed) * 8D);
            // surfaceRadius adds a mid-span bulge and a slow breathing to the contour, so the
            // filament arches off the surface.
            double radial0 = surfaceRadius(radius, length, swell, chargeFraction, z0, fraction0, angle0, time, seed, beamSeed, terminalLength);
            double radial1 = surfaceRadius(radius, length, swell, chargeFraction, z1, fraction1, angle1, time, seed, beamSeed, terminalLength);
            double opening0 = Math.sin(Math.PI * fraction0);
            double opening1 = Math.sin(Math.PI * fraction1);
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width,
                    profile.red(), profile.green(), profile.blue(),
                    alphaScale * (float) (.28D + .72D * opening0), alphaScale * (float) (.28D + .72D * opening1));
            emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width * .32D,
                    .48F, .94F, 1F, alphaScale * .72F, alphaScale * .72F);
        }
    }

    /**
     * entry = sin(pi * smootherstep(fraction)) is 0 at both ends and 1 at the middle, so the
     * filament leaves and rejoins the contour with a bulge of 0.16 to 0.56 swell in between, plus
     * a +/-1.8 percent breathing of the base.
     */
    private static double originSurfaceRadius(double radius, double length, double swell, double chargeFraction,
                                              double z, double angle, double fraction, double time,
                                              long seed, long beamSeed, double terminalLength) {
        double base = contourRadius(radius, length, swell, chargeFraction, z, angle, time, beamSeed, terminalLength);
        double entry = Math.sin(Math.PI * smootherstep(fraction));
        double body = (1D + .018D * Math.sin(time * .13D + fraction * 5D + unit(seed) * 8D)) * base;
        return Math.max(0.001D, body + swell * (.16D + .40D * unit(seed >>> 20)) * entry);
    }

    /**
     * The base contour breathes by 1.8 to 3.2 percent, and a bulge of 0.018 to 0.046 swell peaks
     * at mid-span.
     */
    private static double surfaceRadius(double radius, double length, double swell, double chargeFraction,
                                        double z, double fraction, double angle, double time,
                                        long seed, long beamSeed, double terminalLength) {
        double base = contourRadius(radius, length, swell, chargeFraction, z, angle, time, beamSeed, terminalLength);
        double exchange = 1D + (.018D + .014D * unit(seed >>> 28))
                * Math.sin(time * (.10D + .02D * unit(seed >>> 36)) + fraction * 6D + unit(seed) * 7D);
        double body = swell * (.018D + .028D * unit(seed >>> 44));
        double contour = body * Math.sin(Math.PI * fraction);
        return Math.max(0.001D, base * exchange + contour);
    }
    // Once a beam starts shrinking, its visible length cannot grow back until its state is reset.
    static double effectiveLength(long beam, double time, double requestedLength) {
        // Seed 0, non-finite input and non-positive lengths bypass history entirely, so unseeded
        // beams are never length-limited.
        if (beam == 0L || !Double.isFinite(time + requestedLength) || requestedLength <= 0D) return Math.max(0D, requestedLength);
        // stateSlot returns the beam's existing slot when it has one; otherwise it returns a free,
        // stale or oldest slot, and the key test below resets that slot.
        int slot = stateSlot(beam, time);
        // A slot is reset when it holds another beam, when time has gone backwards, or when more
        // than 40 time units have passed since the last update; a reset clears the limit and
        // returns the request unchanged.
        if (STATE_KEYS[slot] != beam || time < STATE_TIMES[slot] || time - STATE_TIMES[slot] > 40D) {
            STATE_KEYS[slot] = beam;
            STATE_TIMES[slot] = time;
            STATE_LENGTHS[slot] = requestedLength;
            STATE_LIMITS[slot] = Double.POSITIVE_INFINITY;
            STATE_SHRINKING[slot] = false;
            return requestedLength;
        }
        // Only a time advance above 1e-4 counts as a new step, so several calls for the same beam
        // within one frame do not count as shrinking or growth.
        if (Math.abs(time - STATE_TIMES[slot]) > 1.0E-4D) {
            // A drop of more than 0.05 latches shrinking: 10 followed by 9.9 latches, while 10
            // followed by 9.97 does not.
            if (requestedLength + .05D < STATE_LENGTHS[slot]) STATE_SHRINKING[slot] = true;
            // After latching, the limit is the minimum of all later requests, so a later request
            // of 12 still returns 9.9.
            if (STATE_SHRINKING[slot]) STATE_LIMITS[slot] = Math.min(STATE_LIMITS[slot], requestedLength);
            STATE_TIMES[slot] = time;
            STATE_LENGTHS[slot] = requestedLength;
        }
        return Math.min(requestedLength, STATE_LIMITS[slot]);
    }

    private static int stateSlot(long beam, double time) {
        // Folds the high and low halves of the seed together, clears the sign bit and takes it
        // modulo the capacity to get the probe start.
        int start = (int) (((beam ^ (beam >>> 32)) & Long.MAX_VALUE) % STATE_CAPACITY);
        int empty = -1, stale = -1, recycle = start;
        double oldest = Double.POSITIVE_INFINITY;
        // The scan covers the whole table and does not stop at an empty slot, so a beam placed
        // after a gap is still found.
        for (int probe = 0; probe < STATE_CAPACITY; probe++) {
            int slot = start + probe; if (slot >= STATE_CAPACITY) slot -= STATE_CAPACITY;
            long key = STATE_KEYS[slot];
            if (key == beam) return slot;
            if (key == 0L) { if (empty < 0) empty = slot; continue; }
            double age = time - STATE_TIMES[slot];
            // The first slot more than 40 units old, or stamped with a time later than now, counts
            // as stale.
            if (stale < 0 && (age > 40D || age < 0D)) stale = slot;
            if (STATE_TIMES[slot] < oldest) { oldest = STATE_TIMES[slot]; recycle = slot; }
        }
        // Preference order is the beam's own slot, then the first empty slot, then the first stale
        // one, then the slot with the oldest timestamp.
        return empty >= 0 ? empty : stale >= 0 ? stale : recycle;
    }

    /**
     * Draws one ribbon on the lifted contour between two (z, angle) points with the same alpha at
     * both ends.
     */
    private static void surfaceRibbon(VertexConsumer out, Matrix4f matrix, double radius, double length,
                                      double swell, double chargeFraction, double z0, double z1,
                                      double angle0, double angle1, double width,
                                      float red, float green, float blue, float alpha,
                                      double time, long beamSeed, double terminalLength) {
        double radial0 = contourRadius(radius, length, swell, chargeFraction, z0, angle0, time, beamSeed, terminalLength) * SURFACE_LIFT;
        double radial1 = contourRadius(radius, length, swell, chargeFraction, z1, angle1, time, beamSeed, terminalLength) * SURFACE_LIFT;
        emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width, red, green, blue, alpha, alpha);
    }

    /**
     * Like surfaceRibbon, but each end's radius is also multiplied by its own scale, which the
     * waves use for their uneven edge.
     */
    private static void ringRibbon(VertexConsumer out, Matrix4f matrix, double radius, double length,
                                   double swell, double chargeFraction, double z0, double z1,
                                   double angle0, double angle1, double scale0, double scale1, double width,
                                   float red, float green, float blue, float alpha,
                                   double time, long beamSeed, double terminalLength) {
        double radial0 = contourRadius(radius, length, swell, chargeFraction, z0, angle0, time, beamSeed, terminalLength)
                * SURFACE_LIFT * scale0;
        double radial1 = contourRadius(radius, length, swell, chargeFraction, z1, angle1, time, beamSeed, terminalLength)
                * SURFACE_LIFT * scale1;
        emitRibbonAt(out, matrix, radial0, radial1, angle0, angle1, z0, z1, width, red, green, blue, alpha, alpha);
    }

    private static double contourRadius(double radius, double length, double swell, double chargeFraction,
                                        double z, double angle, double time, long beamSeed) {
        return contourRadius(radius, length, swell, chargeFraction, z, angle, time, beamSeed, -1D);
    }

    /**
     * Passes 1 as the scale argument and substitutes the default seed for 0; the result is floored
     * at 0.001 so that radii derived from it stay positive.
     */
    private static double contourRadius(double radius, double length, double swell, double chargeFraction,
                                        double z, double angle, double time, long beamSeed,
                                        double terminalLength) {
        return Math.max(.001D, ChampionsCinematicBeamGeometry.radiusWithContour(
                radius, z, length, swell, chargeFraction, terminalLength, 1D,
                angle, time, contourSeed(beamSeed)));
    }

    private static long contourSeed(long beamSeed) {
        return beamSeed == 0L ? DEFAULT_BEAM_SEED : beamSeed;
    }

    /**
     * Emits one quad whose width spans the radial direction around the centerline, from (radial0,
     * angle0, z0) to (radial1, angle1, z1), so the ribbon stands outward from the surface. The
     * inner edge is floored at 0.0001 so it never crosses the axis, and the outer edge gets 68
     * percent alpha for a soft fade outward.
     */
    private static void emitRibbonAt(VertexConsumer out, Matrix4f matrix, double radial0, double radial1,
                                     double angle0, double angle1, double z0, double z1, double width,
                                     float red, float green, float blue, float alpha0, float alpha1) {
        double safeWidth = Math.max(.0001D, width);
        emit(out, matrix, Math.max(.0001D, radial0 - safeWidth), angle0, z0, red, green, blue, alpha0);
        emit(out, matrix, radial0 + safeWidth, angle0, z0, red, green, blue, alpha0 * .68F);
        emit(out, matrix, radial1 + safeWidth, angle1, z1, red, green, blue, alpha1 * .68F);
        emit(out, matrix, Math.max(.0001D, radial1 - safeWidth), angle1, z1, red, green, blue, alpha1);
    }

    /**
     * The inner edge gets full alpha and the outer edge 72 percent, shading the crown band
     * outward.
     */
    private static void emitCrownQuad(VertexConsumer out, Matrix4f matrix, double inner0, double outer0,
                                      double inner1, double outer1, double angle0, double angle1,
                                      double z0, double z1, float red, float green, float blue,
                                      float alpha0, float alpha1) {
        emit(out, matrix, inner0, angle0, z0, red, green, blue, alpha0);
        emit(out, matrix, outer0, angle0, z0, red, green, blue, alpha0 * .72F);
        emit(out, matrix, outer1, angle1, z1, red, green, blue, alpha1 * .72F);
        emit(out, matrix, inner1, angle1, z1, red, green, blue, alpha1);
    }

    /**
     * Corners run (angle0, z0), (angle0, z1), (angle1, z1), (angle1, z0), with alpha0 on the z0
     * edge and alpha1 on the z1 edge.
     */
    private static void emitVolumeQuad(VertexConsumer out, Matrix4f matrix, double r00, double r10, double r11,
                                       double r01, double angle0, double angle1, double z0, double z1,
                                       float red, float green, float blue, float alpha0, float alpha1) {
        emit(out, matrix, r00, angle0, z0, red, green, blue, alpha0);
        emit(out, matrix, r10, angle0, z1, red, green, blue, alpha1);
        emit(out, matrix, r11, angle1, z1, red, green, blue, alpha1);
        emit(out, matrix, r01, angle1, z0, red, green, blue, alpha0);
    }

    /**
     * Builds a small double pyramid: four equator points at +/-size along the radial and tangent
     * directions of alignmentAngle, with apexes 0.9 * size above and below along z; eight
     * triangular faces.
     */
    private static void emitEnergyDot(VertexConsumer out, Matrix4f matrix, double centerX, double centerY,
                                      double centerZ, double alignmentAngle, double size, float red,
                                      float green, float blue, float alpha) {
        // Size is floored at 0.004 so tiny or negative sizes still produce a visible dot.
        double safeSize = Math.max(.004D, size);
        double cosine = Math.cos(alignmentAngle);
        double sine = Math.sin(alignmentAngle);
        double radialX = cosine * safeSize;
        double radialY = sine * safeSize;
        double tangentX = -sine * safeSize;
        double tangentY = cosine * safeSize;
        double parallelSize = safeSize * .90D;
        double top = centerZ + parallelSize;
        double bottom = centerZ - parallelSize;
        emitEnergyDotFace(out, matrix, centerX, centerY, top,
                centerX + radialX, centerY + radialY, centerZ,
                centerX + tangentX, centerY + tangentY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, top,
                centerX + tangentX, centerY + tangentY, centerZ,
                centerX - radialX, centerY - radialY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, top,
                centerX - radialX, centerY - radialY, centerZ,
                centerX - tangentX, centerY - tangentY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, top,
                centerX - tangentX, centerY - tangentY, centerZ,
                centerX + radialX, centerY + radialY, centerZ, red, green, blue, alpha);
        // The lower faces list their equator corners in the reverse order of the upper faces, so
        // their winding flips along with the apex side.
        emitEnergyDotFace(out, matrix, centerX, centerY, bottom,
                centerX + tangentX, centerY + tangentY, centerZ,
                centerX + radialX, centerY + radialY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, bottom,
                centerX - radialX, centerY - radialY, centerZ,
                centerX + tangentX, centerY + tangentY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, bottom,
                centerX - tangentX, centerY - tangentY, centerZ,
                centerX - radialX, centerY - radialY, centerZ, red, green, blue, alpha);
        emitEnergyDotFace(out, matrix, centerX, centerY, bottom,
                centerX + radialX, centerY + radialY, centerZ,
                centerX - tangentX, centerY - tangentY, centerZ, red, green, blue, alpha);
    }

    /**
     * Repeats the third corner, giving four vertices per face like the other emitters, with the
     * last two coinciding so the face is a triangle.
     */
    private static void emitEnergyDotFace(VertexConsumer out, Matrix4f matrix, double x0, double y0,
                                          double z0, double x1, double y1, double z1, double x2, double y2,
                                          double z2, float red, float green, float blue, float alpha) {
        emitCartesian(out, matrix, x0, y0, z0, red, green, blue, alpha);
        emitCartesian(out, matrix, x1, y1, z1, red, green, blue, alpha);
        emitCartesian(out, matrix, x2, y2, z2, red, green, blue, alpha);
        emitCartesian(out, matrix, x2, y2, z2, red, green, blue, alpha);
    }

    /**
     * Coordinates go to the consumer as floats together with the matrix; alpha goes through
     * clampFloat, so values above 1 become 1 and NaN becomes 0, while the color channels are
     * passed as given.
     */
    private static void emitCartesian(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                                      float red, float green, float blue, float chroma) {
        out.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, clampFloat(chroma)).m_5752_();
    }

    /**
     * Converts polar to Cartesian around the beam axis: x = cos(angle) * radial, y = sin(angle) *
     * radial, z unchanged; radial 2 at angle pi/2 gives (0, 2, z).
     */
    private static void emit(VertexConsumer out, Matrix4f matrix, double radial, double angle, double z,
                             float red, float green, float blue, float alpha) {
        out.m_252986_(matrix, (float) (Math.cos(angle) * radial), (float) (Math.sin(angle) * radial), (float) z)
                .m_85950_(red, green, blue, clampFloat(alpha)).m_5752_();
    }

    /**
     * The comparison is case-insensitive; null or any other value maps to level 0.
     */
    private static int qualityLevel(String quality) {
        return "HIGH".equalsIgnoreCase(quality) ? 2 : "MEDIUM".equalsIgnoreCase(quality) ? 1 : 0;
    }

    /**
     * Derives a per-feature seed by mixing the beam seed, or the default for 0, with a multiple of
     * index + 1 through a xor-shift-multiply avalanche; the + 1 keeps index 0 from leaving the
     * beam seed unmixed.
     */
    private static long seedFor(long beamSeed, int index) {
        long value = (beamSeed == 0L ? DEFAULT_BEAM_SEED : beamSeed) ^ (0x9E3779B97F4A7C15L * (index + 1));
        value ^= value >>> 30; value *= 0xBF58476D1CE4E5B9L; value ^= value >>> 27; value *= 0x94D049BB133111EBL; return value ^ (value >>> 31);
    }

    /**
     * Mixes once more and keeps the top 53 bits scaled by 2^-53, giving a value in [0, 1); callers
     * pass the same seed shifted by different amounts to draw several values from it.
     */
    private static double unit(long seed) {
        seed ^= seed >>> 30; seed *= 0xBF58476D1CE4E5B9L; seed ^= seed >>> 27; seed *= 0x94D049BB133111EBL; seed ^= seed >>> 31;
        return ((seed >>> 11) & 0x1FFFFFFFFFFFFFL) * (1.0D / (1L << 53));
    }

    /**
     * The result lies in [0, modulus): -1 with modulus 10 gives 9. Non-finite input or a
     * non-positive modulus yields 0.
     */
    private static double positiveModulo(double value, double modulus) {
        if (!Double.isFinite(value) || !Double.isFinite(modulus) || modulus <= 0D) return 0D;
        return value - Math.floor(value / modulus) * modulus;
    }

    /**
     * Keeps the fractional part, non-negative for finite input: -0.25 gives 0.75.
     */
    private static double positiveFraction(double value) { return value - Math.floor(value); }

    /**
     * Returns 1 during the active share of each period, with 14-percent-of-cycle ramps at both
     * ends, and 0 in the rest. With period 10, phase 0.2 and active 0.8, time 3 gives fraction 0.5
     * and full strength, while time 7.5 gives fraction 0.95 and 0.
     */
    private static double lifetimeEnvelope(double time, double period, double phase, double active) {
        double fraction = positiveFraction(time / period + phase);
        if (fraction >= active) return 0D;
        double fadeIn = smootherstep(fraction / .14D);
        double fadeOut = smootherstep((active - fraction) / .14D);
        return fadeIn * fadeOut;
    }

    /**
     * Computes 6t^5 - 15t^4 + 10t^3 on the clamped input: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with
     * flat slopes at both ends.
     */
    private static double smootherstep(double value) { double t = clamp(value, 0D, 1D); return t * t * t * (t * (t * 6D - 15D) + 10D); }
    /**
     * A non-finite value returns the minimum, so NaN inputs fall to the low end of the range.
     */
    private static double clamp(double value, double minimum, double maximum) { return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : minimum; }
    /**
     * Clamps alpha to [0, 1] and maps a non-finite value to 0, so a bad alpha makes a vertex
     * transparent.
     */
    private static float clampFloat(float value) { return Float.isFinite(value) ? Math.max(0F, Math.min(1F, value)) : 0F; }
}
