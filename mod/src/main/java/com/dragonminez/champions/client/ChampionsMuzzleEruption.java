/*
 * Draws a seeded, animated cluster of glowing ribbons around the base of a beam: long plumes,
 * short roots hugging the start, and thin branches forking off plumes. render checks its inputs,
 * derives a sustained level, an opening pulse and an active span, then runs three loops that turn
 * each element into polar ribbon segments through outsideRadius, an alpha helper and emitRibbon.
 * Every random-looking value comes from seedFor and unit over the beam key and a fixed per-element
 * index, so one key yields the same layout every frame while time only drives the wobble. Branches
 * rebuild their parent plume's path from the plume index ranges, so plume and branch formulas must
 * change together.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCinematicBeamGeometry;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

final class ChampionsMuzzleEruption {
    /**
     * Ages over which releaseEnvelope falls from 1 to 0; an opening age of 2.25 gives
     * smootherstep(0.5) = 0.5, so the pulse is 0.5.
     */
    static final double RELEASE_PULSE_TICKS = 4.5;
    /**
     * Base level for plumes, roots and branches; with BOOST_SUSTAIN_ALPHA the sustained level runs
     * from 0.46 at boost 0 to 0.62 at boost 1.
     */
    static final double SUSTAINED_ALPHA = 0.46;
    static final double BOOST_SUSTAIN_ALPHA = 0.16;
    /**
     * Factor on the contoured beam radius so ribbons sit just outside the surface before their
     * width is added.
     */
    static final double CONTOUR_CLEARANCE = 1.045;
    /**
     * A front at or above this value gives a front progress of 1.
     */
    static final double FRONT_PROGRESS_MAX = 1.3;

    private static final long DEFAULT_BEAM_SEED = 0x6A09E667F3BCC909L;
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * Upper bound for emitted coordinates; outsideRadius caps at fractions of it so later sums and
     * products stay finite.
     */
    private static final double MAX_VERTEX_COORD = 1.7014117331926443E38;

    /**
     * Static helpers only; no instances.
     */
    private ChampionsMuzzleEruption() {
    }

    /**
     * Appends quads to out for one frame. A negative or non-finite openingAge turns off every
     * opening effect, leaving only the sustained, boost-scaled glow.
     */
    static void render(VertexConsumer out, Matrix4f matrix, ChampionsBeamSurfaceEffects.Profile profile,
            String quality, double radius, double length, double scale, double boost, double time, float fade,
            long beamKey, double front, double openingAge) {
        if (out == null || matrix == null || profile == null || !Double.isFinite(radius) || radius <= 0.0
                || !Double.isFinite(length) || length <= 0.1 || !Double.isFinite(scale) || scale <= 0.0
                || !Double.isFinite(boost) || !Double.isFinite(time) || !Float.isFinite(fade) || fade <= 0.0f) {
            return;
        }

        // HIGH maps to 2, MEDIUM to 1, anything else to 0; the counts below are picked from this
        // level.
        int qualityLevel = qualityLevel(quality);
        double safeScale = clamp(scale, 0.5, 3.0);
        double boostLevel = clamp(boost, 0.0, 1.0);
        double frontProgress = frontProgress(front);
        double timePhase = time;
        boolean hasOpeningAge = Double.isFinite(openingAge) && openingAge >= 0.0;
        // Pulse is 1 at opening age 0 and fades over RELEASE_PULSE_TICKS; it raises root
        // intensity, lengthens the span and feeds plume and branch impulses.
        double releasePulse = hasOpeningAge ? releaseEnvelope(openingAge) : 0.0;
        double sustained = SUSTAINED_ALPHA + BOOST_SUSTAIN_ALPHA * boostLevel;
        // Can exceed 1 (age 0, boost 0 gives 0.46 + 0.78 = 1.24); the final alpha is clamped in
        // emitPolar.
        double rootIntensity = sustained + (hasOpeningAge ? 0.78 * releasePulse : 0.0);
        // Small start offset along the beam, 0.015 at scale 1, never past the beam length.
        double rootZ = Math.min(length, Math.max(0.0, safeScale * 0.015));
        double available = Math.max(0.0, length - rootZ);
        double baseSpan = eruptionSpan(length, safeScale, boostLevel, frontProgress);
        // The pulse lengthens the span by up to 18%, but it never runs past the remaining beam
        // length.
        double activeSpan = Math.min(available, baseSpan * (1.0 + 0.18 * releasePulse));
        if (activeSpan <= 0.0001) {
            return;
        }

        // Element and segment counts rise with quality: 9/6/3 plumes down to 2 branches at the
        // lowest level.
        int plumes = qualityLevel == 2 ? 9 : qualityLevel == 1 ? 6 : 3;
        int plumeSegments = qualityLevel == 2 ? 16 : qualityLevel == 1 ? 12 : 8;
        int roots = qualityLevel == 2 ? 5 : qualityLevel == 1 ? 3 : 2;
        int rootSegments = qualityLevel == 2 ? 6 : qualityLevel == 1 ? 4 : 3;
        int branches = qualityLevel == 2 ? 5 : qualityLevel == 1 ? 3 : 2;
        int branchSegments = qualityLevel == 2 ? 6 : qualityLevel == 1 ? 4 : 3;
        // Outer ribbons take the profile tint but with floors that keep them cyan; the core colour
        // is fixed and near white.
        float cyanRed = Math.max(0.14F, profile.red() * 0.75F);
        float cyanGreen = Math.max(0.78F, profile.green());
        float cyanBlue = Math.max(0.98F, profile.blue());
        float coreRed = 0.76F;
        float coreGreen = 0.985F;
        float coreBlue = 1.0F;

        for (int plume = 0; plume < plumes; plume++) {
            // Each element kind uses its own index range 256 apart, so per-element seeds never
            // repeat within one render; the branch loop reuses the plume ranges to find its
            // parent.
            long seed = seedFor(beamKey, 28928 + plume);
            double phase = unit(seed >>> 7);
            double lifetime = 2.2 + 2.0 * unit(seed >>> 15);
            double birthDelay = 0.04 + 0.34 * unit(seed >>> 23);
            // Each plume flares once, starting 0.04 to 0.38 after opening and lasting 2.2 to 4.2;
            // outside that window life is 0.
            double life = hasOpeningAge ? oneShotEnvelope(openingAge - birthDelay, lifetime) : 0.0;
            double impulse = hasOpeningAge ? 0.62 * releasePulse + 0.58 * life : 0.0;
            // With no opening age and boost 0 this is 0.46 × 0.87 = 0.4002.
            double intensity = (sustained + impulse * (0.64 + 0.24 * unit(seed >>> 31)))
                    * (0.87 + 0.13 * boostLevel);
            // Between 82% and 112% of the active span, capped at what remains of the beam.
            double plumeSpan = plumeSpan(activeSpan, available, seed);
            if (plumeSpan <= 0.0001) {
                continue;
            }

            double baseAngle = unit(seedFor(beamKey, 29184 + plume)) * TWO_PI;
            double curvature = -0.72 + 1.44 * unit(seedFor(beamKey, 29440 + plume));
            double width = plumeWidth(safeScale, seed);
            double spread = plumeSpread(safeScale, boostLevel, seed);

            // Both ends of each segment are recomputed with the same formulas, so neighbouring
            // segments meet exactly and the ribbon is continuous.
            for (int segment = 0; segment < plumeSegments; segment++) {
                double alongA = segment / (double) plumeSegments;
                double alongB = (segment + 1) / (double) plumeSegments;
                double za = rootZ + plumeSpan * alongA;
                double zb = rootZ + plumeSpan * alongB;
                double angleA = plumeAngle(baseAngle, curvature, alongA, phase, timePhase, frontProgress, seed);
                double angleB = plumeAngle(baseAngle, curvature, alongB, phase, timePhase, frontProgress, seed);
                // The arch term is 0 at both ends, so plumes leave and rejoin near the surface and
                // bulge outward in the middle by up to spread.
                double radialA = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, za, angleA, width)
                        + spread * arch(alongA);
                double radialB = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, zb, angleB, width)
                        + spread * arch(alongB);
                double alphaA = plumeAlpha(fade, intensity, alongA, phase, timePhase, seed);
                double alphaB = plumeAlpha(fade, intensity, alongB, phase, timePhase, seed);
                // Each segment is drawn twice: a wide cyan ribbon, then a core at 32% width and
                // 92% alpha on the same path.
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width,
                        cyanRed, cyanGreen, cyanBlue, alphaA, alphaB);
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width * 0.32,
                        coreRed, coreGreen, coreBlue, alphaA * 0.92F, alphaB * 0.92F);
            }
        }

        for (int root = 0; root < roots; root++) {
            long seed = seedFor(beamKey, 29696 + root);
            // Roots are short, 22% to 32% of the active span.
            double rootSpan = Math.min(available, activeSpan * (0.22 + 0.10 * unit(seed >>> 9)));
            double angle = unit(seedFor(beamKey, 29952 + root)) * TWO_PI;
            double curve = -0.38 + 0.76 * unit(seedFor(beamKey, 30208 + root));
            double width = safeScale * (0.024 + 0.016 * unit(seed >>> 17));
            double intensity = rootIntensity * (0.84 + 0.16 * unit(seed >>> 25));
            for (int segment = 0; segment < rootSegments; segment++) {
                double alongA = segment / (double) rootSegments;
                double alongB = (segment + 1) / (double) rootSegments;
                double za = rootZ + rootSpan * alongA;
                double zb = rootZ + rootSpan * alongB;
                // Same curve plus slow sine wobble as plumes, but with a smaller curvature range
                // and a fixed 0.06 amplitude.
                double angleA = angle + curve * smootherstep(alongA)
                        + 0.06 * Math.sin(timePhase * 0.19 + alongA * 5.0 + unit(seed) * 7.0);
                double angleB = angle + curve * smootherstep(alongB)
                        + 0.06 * Math.sin(timePhase * 0.19 + alongB * 5.0 + unit(seed) * 7.0);
                // Roots lift by a fixed 0.045 × scale at their midpoint rather than a seeded
                // spread.
                double radialA = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, za, angleA, width)
                        + safeScale * 0.045 * arch(alongA);
                double radialB = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, zb, angleB, width)
                        + safeScale * 0.045 * arch(alongB);
                double alphaA = rootAlpha(fade, intensity, alongA, timePhase, seed);
                double alphaB = rootAlpha(fade, intensity, alongB, timePhase, seed);
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width,
                        cyanRed, cyanGreen, cyanBlue, alphaA, alphaB);
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width * 0.30,
                        coreRed, coreGreen, coreBlue, alphaA, alphaB);
            }
        }

        for (int branch = 0; branch < branches; branch++) {
            long seed = seedFor(beamKey, 30464 + branch);
            // Branch counts never exceed plume counts at any quality (2≤3, 3≤6, 5≤9), so each
            // branch gets a distinct parent.
            int parent = branch % plumes;
            // Anchor is 26% to 60% along the parent plume.
            double anchor = 0.26 + 0.34 * unit(seed >>> 9);
            long parentSeed = seedFor(beamKey, 28928 + parent);
            double parentSpan = plumeSpan(activeSpan, available, parentSeed);
            double branchStart = rootZ + parentSpan * anchor;
            // Smallest of the beam length left after the start, 18% to 32% of the active span, and
            // 0.42 to 0.70 times the scale.
            double branchSpan = Math.min(Math.max(0.0, length - branchStart),
                    Math.min(activeSpan * (0.18 + 0.14 * unit(seed >>> 17)),
                            safeScale * (0.42 + 0.28 * unit(seed >>> 25))));
            if (branchSpan <= 0.0001) {
                continue;
            }

            // Branches start on their parent plume's path at the anchor point.
            double parentPhase = unit(parentSeed >>> 7);
            double parentBase = unit(seedFor(beamKey, 29184 + parent)) * TWO_PI;
            double parentCurve = -0.72 + 1.44 * unit(seedFor(beamKey, 29440 + parent));
            // Repeats the plume loop's angle, width, spread and radius formulas with along =
            // anchor, so the branch starts on the parent's drawn path.
            double startAngle = plumeAngle(parentBase, parentCurve, anchor, parentPhase, timePhase, frontProgress, parentSeed);
            double parentWidth = plumeWidth(safeScale, parentSeed);
            double parentSpread = plumeSpread(safeScale, boostLevel, parentSeed);
            double parentRadial = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, branchStart,
                    startAngle, parentWidth) + parentSpread * arch(anchor);
            // One seeded bit decides whether the branch veers to lower or higher angles.
            double direction = unit(seed >>> 33) < 0.5 ? -1.0 : 1.0;
            double divergence = direction * (0.16 + 0.30 * unit(seed >>> 41));
            double width = safeScale * (0.006 + 0.004 * unit(seed >>> 49));
            double lifetime = 1.8 + 1.7 * unit(seed >>> 57);
            double life = hasOpeningAge ? oneShotEnvelope(openingAge - (0.08 + 0.25 * unit(seed >>> 5)), lifetime) : 0.0;
            double intensity = (sustained * 0.62 + (hasOpeningAge ? 0.42 * releasePulse + 0.50 * life : 0.0))
                    * (0.88 + 0.12 * boostLevel);
            for (int segment = 0; segment < branchSegments; segment++) {
                double alongA = segment / (double) branchSegments;
                double alongB = (segment + 1) / (double) branchSegments;
                double za = branchStart + branchSpan * alongA;
                double zb = branchStart + branchSpan * alongB;
                // At along 0 the sine wobble is not 0, so the first point is forced to the
                // parent's angle to keep the branch attached.
                double angleA = segment == 0 ? startAngle : startAngle + divergence * smootherstep(alongA)
                        + 0.045 * Math.sin(timePhase * 0.23 + alongA * 6.0 + unit(seed) * 8.0);
                double angleB = startAngle + divergence * smootherstep(alongB)
                        + 0.045 * Math.sin(timePhase * 0.23 + alongB * 6.0 + unit(seed) * 8.0);
                // Likewise the first radius is the parent's radius, not one computed from the
                // branch's own width and arch.
                double radialA = segment == 0 ? parentRadial : outsideRadius(radius, length, safeScale, boostLevel,
                        front, time, beamKey, za, angleA, width) + safeScale * (0.025 + 0.05 * unit(seed >>> 13)) * arch(alongA);
                double radialB = outsideRadius(radius, length, safeScale, boostLevel, front, time, beamKey, zb,
                        angleB, width) + safeScale * (0.025 + 0.05 * unit(seed >>> 13)) * arch(alongB);
                double alphaA = branchAlpha(fade, intensity, alongA, timePhase, seed);
                double alphaB = branchAlpha(fade, intensity, alongB, timePhase, seed);
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width,
                        cyanRed, cyanGreen, cyanBlue, alphaA, alphaB);
                emitRibbon(out, matrix, radialA, radialB, angleA, angleB, za, zb, width * 0.30,
                        coreRed, coreGreen, coreBlue, alphaA * 0.95F, alphaB * 0.95F);
            }
        }
    }

    /**
     * Falls smoothly from 1 at age 0 to 0 at age 4.5 and beyond; invalid ages give 0.
     */
    static double releaseEnvelope(double openingAge) {
        if (!Double.isFinite(openingAge) || openingAge < 0.0) {
            return 0.0;
        }
        return 1.0 - smootherstep(openingAge / RELEASE_PULSE_TICKS);
    }

    /**
     * A front of 0.65 gives smootherstep(0.5) = 0.5; non-positive or invalid fronts give 0.
     */
    static double frontProgress(double front) {
        if (!Double.isFinite(front) || front <= 0.0) {
            return 0.0;
        }
        return smootherstep(front / FRONT_PROGRESS_MAX);
    }

    /**
     * Takes the smaller of a scale-based length and a share of the beam length. For length 10,
     * scale 1, boost 0 and front 0, desired is 1.85 and budget 2.2, so the span is 1.85; at length
     * 5 the budget 1.1 wins.
     */
    static double eruptionSpan(double length, double scale, double boost, double frontProgress) {
        if (!Double.isFinite(length) || length <= 0.1 || !Double.isFinite(scale) || scale <= 0.0
                || !Double.isFinite(boost) || !Double.isFinite(frontProgress)) {
            return 0.0;
        }
        double safeScale = clamp(scale, 0.5, 3.0);
        double boostLevel = clamp(boost, 0.0, 1.0);
        double frontLead = clamp(frontProgress, 0.0, 1.0);
        double desired = safeScale * (1.85 + 0.52 * boostLevel + 0.16 * frontLead);
        double budget = length * (0.22 + 0.04 * frontLead);
        return Math.min(length, Math.max(0.0, Math.min(desired, budget)));
    }

    /**
     * Rises over the first edge and falls over the last edge of the lifetime; for the lifetimes
     * used here (at least 1.8) the edge is 0.30, so age 0.15 gives 0.5.
     */
    private static double oneShotEnvelope(double age, double lifetime) {
        if (!Double.isFinite(age) || !Double.isFinite(lifetime) || age < 0.0 || lifetime <= 0.0 || age >= lifetime) {
            return 0.0;
        }
        double edge = Math.min(0.30, lifetime * 0.22);
        double birth = smootherstep(age / Math.max(0.0001, edge));
        double death = smootherstep((lifetime - age) / Math.max(0.0001, edge));
        return birth * death;
    }

    private static double plumeAngle(double baseAngle, double curvature, double along, double phase, double time,
            double frontProgress, long seed) {
        // Adds a sway of at most 0.10 radians whose speed varies per seed and whose phase shifts
        // with front progress.
        double motion = 0.10 * Math.sin(time * (0.16 + 0.035 * unit(seed >>> 13))
                + phase * TWO_PI + along * 5.0 + frontProgress * 3.0);
        return baseAngle + curvature * smootherstep(along) + motion;
    }

    private static double plumeSpan(double activeSpan, double available, long seed) {
        return Math.min(available, activeSpan * (0.82 + 0.30 * unit(seed >>> 39)));
    }

    private static double plumeWidth(double scale, long seed) {
        return scale * (0.085 + 0.055 * unit(seed >>> 47));
    }

    private static double plumeSpread(double scale, double boost, long seed) {
        return scale * (0.24 + 0.32 * unit(seed >>> 55)) * (0.86 + 0.14 * boost);
    }

    // Radius just outside the beam's contoured surface at the given depth and angle.
    private static double outsideRadius(double radius, double length, double scale, double boost, double front,
            double time, long beamKey, double z, double angle, double width) {
        // A zero key is replaced the same way as in seedFor, so the contour and element seeds
        // agree.
        long contourSeed = beamKey == 0L ? DEFAULT_BEAM_SEED : beamKey;
        double contour = ChampionsCinematicBeamGeometry.radiusWithContour(radius, z, length, scale, boost, front,
                1.0, angle, time, contourSeed);
        // Invalid or negative contours fall back to a tiny positive radius so the ribbon still has
        // a valid position.
        if (!Double.isFinite(contour) || contour < 0.0) {
            contour = 0.001;
        }
        contour = Math.min(contour, MAX_VERTEX_COORD * 0.25);
        double frontLead = frontProgress(front);
        // At boost 1 and full front progress the factor is 1.045 + 0.014 + 0.012 = 1.071.
        double clearance = CONTOUR_CLEARANCE + 0.014 * boost + 0.012 * frontLead;
        return Math.min(MAX_VERTEX_COORD * 0.75, contour * clearance + Math.max(0.0001, width));
    }

    private static double plumeAlpha(float fade, double intensity, double along, double phase, double time,
            long seed) {
        // Zero at both ends, fading in over the first 18% and out over the last 22%, with a slow
        // flutter between 0.88 and 1.
        double tail = smootherstep(along / 0.18);
        double tip = smootherstep((1.0 - along) / 0.22);
        double flutter = 0.88 + 0.12 * (0.5 + 0.5 * Math.sin(time * 0.17 + phase * TWO_PI + unit(seed >>> 19) * 5.0));
        return fade * intensity * tail * tip * flutter;
    }

    private static double rootAlpha(float fade, double intensity, double along, double time, long seed) {
        // No tail fade, so roots are brightest where they leave the beam; only the last 28% fades
        // out.
        double tip = smootherstep((1.0 - along) / 0.28);
        double shimmer = 0.90 + 0.10 * (0.5 + 0.5 * Math.sin(time * 0.13 + unit(seed >>> 27) * 7.0));
        return fade * intensity * tip * shimmer;
    }

    private static double branchAlpha(float fade, double intensity, double along, double time, long seed) {
        // Fades in over the first 16% and out over the last 24%; the shimmer is wider (0.86 to 1)
        // than on plumes.
        double tail = smootherstep(along / 0.16);
        double tip = smootherstep((1.0 - along) / 0.24);
        double shimmer = 0.86 + 0.14 * (0.5 + 0.5 * Math.sin(time * 0.21 + unit(seed >>> 35) * 9.0));
        return fade * intensity * tail * tip * shimmer;
    }

    private static double arch(double along) {
        // The 0.78 power flattens the hump: 1 at along 0.5, and at along 0.25 sin is about 0.707,
        // giving about 0.763.
        return Math.pow(Math.max(0.0, Math.sin(Math.PI * clamp(along, 0.0, 1.0))), 0.78);
    }

    // Two quads per segment: a bright centre line fading out to transparent edges on both sides.
    private static void emitRibbon(VertexConsumer out, Matrix4f matrix, double radial0, double radial1, double angle0,
            double angle1, double z0, double z1, double width, float red, float green, float blue,
            double alpha0, double alpha1) {
        // Faint segments get narrower: alpha 0 keeps 15% of the width, alpha 0.25 gives 0.575,
        // alpha 1 the full width.
        double taper0 = 0.15 + 0.85 * Math.sqrt(clamp(alpha0, 0.0, 1.0));
        double taper1 = 0.15 + 0.85 * Math.sqrt(clamp(alpha1, 0.0, 1.0));
        // Converts the half-width to an angle by dividing by the radius, capped at 0.20 radians so
        // wide ribbons near small radii stay bounded.
        double angular0 = Math.min(0.20, Math.max(0.0001, width * taper0) / Math.max(0.001, radial0));
        double angular1 = Math.min(0.20, Math.max(0.0001, width * taper1) / Math.max(0.001, radial1));

        // First quad spans the lower-angle edge to the centre line, the second the centre line to
        // the higher-angle edge; only the centre vertices carry alpha.
        emitPolar(out, matrix, radial0, angle0 - angular0, z0, red, green, blue, 0.0);
        emitPolar(out, matrix, radial0, angle0, z0, red, green, blue, alpha0);
        emitPolar(out, matrix, radial1, angle1, z1, red, green, blue, alpha1);
        emitPolar(out, matrix, radial1, angle1 - angular1, z1, red, green, blue, 0.0);

        emitPolar(out, matrix, radial0, angle0, z0, red, green, blue, alpha0);
        emitPolar(out, matrix, radial0, angle0 + angular0, z0, red, green, blue, 0.0);
        emitPolar(out, matrix, radial1, angle1 + angular1, z1, red, green, blue, 0.0);
        emitPolar(out, matrix, radial1, angle1, z1, red, green, blue, alpha1);
    }

    private static void emitPolar(VertexConsumer out, Matrix4f matrix, double radial, double angle, double z,
            float red, float green, float blue, double alpha) {
        // Non-finite inputs are replaced by small or zero values so no NaN or infinity reaches the
        // vertex buffer.
        double safeRadial = Double.isFinite(radial) ? Math.min(MAX_VERTEX_COORD, Math.max(0.0001, radial)) : 0.0001;
        double safeAngle = Double.isFinite(angle) ? angle : 0.0;
        double safeZ = Double.isFinite(z) ? clamp(z, -MAX_VERTEX_COORD, MAX_VERTEX_COORD) : 0.0;
        double x = Math.cos(safeAngle) * safeRadial;
        double y = Math.sin(safeAngle) * safeRadial;
        // Position is transformed by matrix, then the clamped colour is set, then the final call
        // on out completes the vertex.
        out.m_252986_(matrix, (float) (Double.isFinite(x) ? x : 0.0), (float) (Double.isFinite(y) ? y : 0.0),
                        (float) safeZ)
                .m_85950_(clampUnit(red), clampUnit(green), clampUnit(blue), clampAlpha(alpha))
                .m_5752_();
    }

    private static float clampUnit(float value) {
        return (float) clamp(value, 0.0, 1.0);
    }

    private static float clampAlpha(double value) {
        return (float) clamp(value, 0.0, 1.0);
    }

    private static int qualityLevel(String quality) {
        // Matching ignores case; a null quality falls to level 0.
        return "HIGH".equalsIgnoreCase(quality) ? 2 : "MEDIUM".equalsIgnoreCase(quality) ? 1 : 0;
    }

    // SplitMix64-style mix of the beam key and an index into a deterministic per-element seed.
    private static long seedFor(long beamKey, int index) {
        // A zero key is swapped for a fixed seed before mixing.
        long value = beamKey == 0L ? DEFAULT_BEAM_SEED : beamKey;
        // Adding 1 keeps index 0 from multiplying to zero, so every index changes the value.
        value ^= 0x9E3779B97F4A7C15L * (index + 1);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }

    // Hashes the value and maps the top 53 bits to [0, 1).
    private static double unit(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        // The shift keeps 53 bits and the product scales them into [0, 1), so results never reach
        // 1.
        return (value >>> 11 & 0x1FFFFFFFFFFFFFL) * (1.0 / (1L << 53));
    }

    private static double smootherstep(double value) {
        double t = clamp(value, 0.0, 1.0);
        // 6t⁵ − 15t⁴ + 10t³ on the clamped input; flat at 0 and 1, and 0.5 maps to 0.5.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double clamp(double value, double min, double max) {
        // Any non-finite value, including positive infinity, returns min rather than max.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
