/*
 * Computes the radius of a cinematic beam along its length: a short neck behind the hand, a
 * muzzle, a widening neck and a bulging head. It also computes a seeded, time-animated contour
 * multiplier that ripples the surface. The static functions take raw parameters and sanitize each
 * one themselves. The Profile record normalizes the parameters once and forwards them to those
 * same functions, so both paths share one formula. ShaderProfile packs the same lengths in
 * beam-radius units, and shaderRadiusNormalized recomputes that normalized radius with
 * float-rounded inputs. Numerical derivatives and biased ring sampling are built on radius and
 * contourScale.
 */
package com.dragonminez.champions.combat;

/**
 * Pure beam-shape functions for the cinematic ultimate beam.
 */
public final class ChampionsCinematicBeamGeometry {
    /**
     * Throat radius at body scale 1 and zero boost. handRadius adds 0.08 per unit of boost, so
     * full boost gives 0.32, the value of BOOST_HAND_RADIUS.
     */
    public static final double HAND_RADIUS = 0.24D;
    public static final double BOOST_HAND_RADIUS = 0.32D;
    /**
     * Length of the tapering neck behind the hand at body scale 1. backExtension multiplies it by
     * the clamped body scale and caps it at the beam length.
     */
    public static final double MAX_BACK_EXTENSION = 0.08D;
    /**
     * Body height that bodyScale maps to a scale of 1.0.
     */
    public static final double BODY_SCALE_REFERENCE = 1.8D;

    /**
     * Muzzle length per unit of body scale. muzzleLength returns no less than MUZZLE_MIN_LENGTH
     * unless the beam itself is shorter, so scale 1 gives 0.30 and scale 0.5 gives 0.24.
     */
    public static final double MUZZLE_LENGTH_SCALE = 0.30D;
    public static final double MUZZLE_MIN_LENGTH = 0.24D;

    public static final double MUZZLE_BULGE = 0.16D;

    public static final double CORE_RATIO = 0.42D;
    /**
     * Width, as a fraction of beam length, and peak relative gain of the Gaussian bump around the
     * front position. At a fraction 0.09 away from the front, the bump falls to about 37% of its
     * peak.
     */
    public static final double FRONT_PRESSURE_WIDTH = 0.09D;
    public static final double FRONT_PRESSURE_STRENGTH = 0.08D;

    /** Strength of the sine bias applied by {@link #longitudinalCoordinate(int, int)}. */
    public static final double LONGITUDINAL_EDGE_BIAS = 0.78D;

    /**
     * Floor for radii, lengths and divisors, so no step divides by zero or produces a zero-length
     * beam.
     */
    private static final double MIN_VALUE = 0.0001D;
    /**
     * Finite-difference steps for the contour derivatives, in radians and in distance units.
     */
    private static final double CONTOUR_ANGLE_STEP = 0.002D;
    private static final double CONTOUR_DISTANCE_STEP = 0.002D;
    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * Salts added to the seed so that each of the three contour phases gets its own value from the
     * same seed.
     */
    private static final long CONTOUR_PHASE_0 = 0x9E3779B97F4A7C15L;
    private static final long CONTOUR_PHASE_1 = 0xC2B2AE3D27D4EB4FL;
    private static final long CONTOUR_PHASE_2 = 0x165667B19E3779F9L;

    private ChampionsCinematicBeamGeometry() {
    }

    /**
     * Per-emission shader uniforms. {@code throatRatio} is the throat radius relative to the
     * beam radius; {@code capLengthInRadius} and {@code muzzleLengthInRadius} are lengths in
     * beam radii; {@code headLengthRatio} is a fraction of the beam length.
     */
    public record ShaderProfile(
            double throatRatio,
            double capLengthInRadius,
            double muzzleLengthInRadius,
            double headLengthRatio,
            double frontWidth) {
        /**
         * Only rejects non-finite components; unlike Profile, nothing is clamped here.
         */
        public ShaderProfile {
            if (!Double.isFinite(throatRatio)
                    || !Double.isFinite(capLengthInRadius)
                    || !Double.isFinite(muzzleLengthInRadius)
                    || !Double.isFinite(headLengthRatio)
                    || !Double.isFinite(frontWidth)) {
                throw new IllegalArgumentException("Invalid ultimate shader profile");
            }
        }
    }

    /** Immutable, normalized beam profile. */
    public record Profile(
            double beamRadius,
            double length,
            double bodyScale,
            double boost,
            double front,
            double layerRatio) {
        /**
         * Non-finite input is rejected before any clamping, because clamp would otherwise quietly
         * turn NaN or infinity into the range minimum.
         */
        public Profile {
            if (!Double.isFinite(beamRadius)
                    || !Double.isFinite(length)
                    || !Double.isFinite(bodyScale)
                    || !Double.isFinite(boost)
                    || !Double.isFinite(front)
                    || !Double.isFinite(layerRatio)) {
                throw new IllegalArgumentException("Invalid ultimate beam profile");
            }
            // The normalized ranges match the clamps that the static functions apply again, so
            // clamping twice changes nothing. front is held in [-1, 1.3], and any negative value
            // switches the front pressure and pulse off.
            beamRadius = Math.max(MIN_VALUE, beamRadius);
            length = Math.max(MIN_VALUE, length);
            bodyScale = clamp(bodyScale, 0.5D, 3.0D);
            boost = ChampionsCinematicBeamGeometry.unit(boost);
            front = clamp(front, -1.0D, 1.3D);
            layerRatio = clamp(layerRatio, 0.0D, 1.0D);
        }

        /**
         * Radius without the contour, for this profile's layer ratio. Negative distances down to
         * the back extension give the neck behind the hand.
         */
        public double radiusAt(double distance) {
            return ChampionsCinematicBeamGeometry.radius(
                    beamRadius, distance, length, bodyScale, boost, front, layerRatio);
        }

        /** Radius at the given distance, including the contour multiplier. */
        public double radiusAt(double distance, double angle, double time, long seed) {
            // Returns zero wherever the plain radius is zero, so the contour cannot bring back a
            // collapsed layer.
            return ChampionsCinematicBeamGeometry.radiusWithContour(
                    beamRadius, distance, length, bodyScale, boost, front, layerRatio,
                    angle, time, seed);
        }

        public double derivativeAt(double distance) {
            return ChampionsCinematicBeamGeometry.radiusDerivative(
                    beamRadius, distance, length, bodyScale, boost, front, layerRatio);
        }

        /**
         * Maps a coordinate in [0, 1] to a distance running from -backExtension to length.
         */
        public double distanceAt(double normalizedCoordinate) {
            return ChampionsCinematicBeamGeometry.distanceAtCoordinate(
                    normalizedCoordinate, length, bodyScale);
        }

        /**
         * Uses only radius, body scale, boost and length; front and layerRatio do not affect these
         * values.
         */
        public ShaderProfile shaderProfile() {
            return ChampionsCinematicBeamGeometry.shaderProfile(
                    beamRadius, bodyScale, boost, length);
        }
    }

    public static Profile profile(double beamRadius, double length, double bodyScale, double boost,
            double front, double layerRatio) {
        return new Profile(beamRadius, length, bodyScale, boost, front, layerRatio);
    }

    /**
     * Example: a body height of 1.8 gives 1.0 and 3.6 gives 2.0. A height of 0.6 gives 0.333,
     * which is raised to the floor of 0.5.
     */
    public static double bodyScale(double bodyHeight) {
        return clamp(bodyHeight / BODY_SCALE_REFERENCE, 0.5D, 3.0D);
    }

    /**
     * Example: scale 1 with boost 0 gives 0.24, and scale 2 with boost 1 gives 2 x 0.32 = 0.64.
     */
    public static double handRadius(double bodyScale, double boost) {
        double scale = clamp(bodyScale, 0.5D, 3.0D);
        return scale * (HAND_RADIUS + 0.08D * unit(boost));
    }

    /**
     * Radius of the beam at the point where the muzzle joins it. The last term stays zero until
     * boost passes 0.42, so boost 0 gives 0.36 x scale and boost 1 gives (0.36 + 0.12 + 0.12) =
     * 0.60 x scale.
     */
    public static double emissionRadius(double bodyScale, double boost) {
        double b = unit(boost);
        return clamp(bodyScale, 0.5D, 3.0D)
                * (0.36D + 0.12D * b + 0.12D * smootherstep((b - 0.42D) / 0.58D));
    }

    public static double backExtension(double bodyScale, double length) {
        // Short neck behind the hand, proportional to body scale and never longer than the beam.
        return Math.min(safeLength(length), MAX_BACK_EXTENSION * clamp(bodyScale, 0.5D, 3.0D));
    }

    /** Length of the neck over which the beam widens to its full radius. */
    public static double expansionLength(double beamRadius, double bodyScale, double length) {
        // Example: scale 1 and radius 2 give max(0.72, 1.56) = 1.56. A beam only 1.0 long caps
        // this at 1.0.
        double desired = Math.max(0.72D * clamp(bodyScale, 0.5D, 3.0D),
                0.78D * safeRadius(beamRadius));
        return Math.min(safeLength(length), Math.max(MIN_VALUE, desired));
    }

    /** Contour fade length: the expansion length of a unit-radius beam. */
    public static double contourFadeLength(double bodyScale, double length) {
        // With scale 1 this is max(0.72, 0.78) = 0.78. It does not depend on the real beam radius,
        // so the contour fade does not grow with thick beams.
        return expansionLength(1.0D, bodyScale, length);
    }

    public static double muzzleLength(double bodyScale, double length) {
        double scale = clamp(bodyScale, 0.5D, 3.0D);
        return Math.min(safeLength(length),
                Math.max(MUZZLE_MIN_LENGTH, MUZZLE_LENGTH_SCALE * scale));
    }

    /**
     * The head is 0.4 radii long, held within [0.45, 0.9] and capped at the beam length. Radius 2
     * gives 0.8, and radius 0.5 gives 0.45.
     */
    public static double headLength(double beamRadius, double length) {
        return Math.min(safeLength(length),
                Math.max(0.45D, Math.min(0.9D, safeRadius(beamRadius) * 0.4D)));
    }

    /** Shader uniforms for the given beam. */
    public static ShaderProfile shaderProfile(double beamRadius, double bodyScale, double boost,
            double length) {
        // Lengths are divided by the safe radius so they are in radius units, while the head is a
        // fraction of the beam length instead. The throat ratio cannot exceed 1 because the throat
        // is capped at the radius. The fixed front width 0.09 equals FRONT_PRESSURE_WIDTH.
        double radius = safeRadius(beamRadius);
        double throat = Math.min(radius, handRadius(bodyScale, boost));
        return new ShaderProfile(
                clamp(throat / radius, 0.0D, 1.0D),
                expansionLength(radius, bodyScale, length) / radius,
                muzzleLength(bodyScale, length) / radius,
                headLength(radius, length) / safeLength(length),
                0.09D);
    }

    /**
     * Example: length 10 and scale 1 give a back extension of 0.08. Then t = 0 maps to -0.08, t =
     * 1 maps to 10, and t = 0.5 maps to 4.96.
     */
    public static double distanceAtCoordinate(double normalizedCoordinate, double length, double bodyScale) {
        double totalLength = safeLength(length);
        double t = clamp(normalizedCoordinate, 0.0D, 1.0D);
        double back = backExtension(bodyScale, totalLength);
        return -back + t * (totalLength + back);
    }

    public static double radius(double beamRadius, double distance, double length, double bodyScale,
            double boost, double front, double layerRatio) {
        // Builds the radius in stages: a neck behind the hand, a muzzle ramp from throat to joined
        // radius, an expansion to the full body radius, a head bulge, then a front-pressure bump.
        // layerRatio scales the target radius of every stage.
        double body = safeRadius(beamRadius);
        double totalLength = safeLength(length);
        double layer = clamp(layerRatio, 0.0D, 1.0D);
        // A zero layer has no shell at all, so the whole profile is zero rather than just thin.
        if (layer <= 0.0D) {
            return 0.0D;
        }

        // Example: radius 2, scale 1, boost 0 and layer 1 give a throat of min(2, 0.24) = 0.24.
        double throat = Math.min(body, handRadius(bodyScale, boost) * layer);
        double back = backExtension(bodyScale, totalLength);
        // Behind the hand, the radius grows from zero at -back to the throat at distance 0. That
        // matches the muzzle value at 0, so the profile is continuous across the hand.
        if (distance < 0.0D) {
            if (back <= MIN_VALUE) {
                return 0.0D;
            }
            return throat * smootherstep((distance + back) / back);
        }

        // Distances beyond the tip are clamped, so they repeat the tip radius.
        double d = clamp(distance, 0.0D, totalLength);
        double cap = expansionLength(body, bodyScale, totalLength);
        // The muzzle is capped at the expansion length, so the expansion stage below never begins
        // before the muzzle ends.
        double muzzle = Math.min(cap, muzzleLength(bodyScale, totalLength));
        // The muzzle ramp runs over the shorter of the muzzle length and 0.30 x scale. With scale
        // 1 and a long beam, both are 0.30.
        double muzzleT = smootherstep(d / Math.max(MIN_VALUE,
                Math.min(muzzle, MUZZLE_LENGTH_SCALE * clamp(bodyScale, 0.5D, 3.0D))));
        // Example continued: min(2, 0.36 x 1.08) = 0.3888, so the radius rises from 0.24 at the
        // hand to 0.3888 at distance 0.30.
        double joinedRadius = Math.min(body * layer,
                emissionRadius(bodyScale, boost) * 1.08D * layer);
        double muzzleRadius = throat + (joinedRadius - throat) * muzzleT;

        // After the muzzle, the radius expands to the full body radius.
        double expansionT = cap - muzzle > MIN_VALUE
                ? smootherstep((d - muzzle) / (cap - muzzle))
                : (d >= cap ? 1.0D : 0.0D);
        // When cap and muzzle coincide, the expansion is a step at cap. Example continued: the
        // radius expands from 0.3888 at distance 0.30 to the full 2.0 at distance 1.56.
        double shaped = muzzleRadius + (body * layer - muzzleRadius) * expansionT;

        // The head starts no earlier than the end of the expansion, so a short beam gets a shorter
        // head or none. Example continued: length 10 with a head of 0.8 gives headStart 9.2.
        double desiredHead = headLength(body, totalLength);
        double headStart = Math.max(cap, totalLength - desiredHead);
        double actualHead = totalLength - headStart;
        if (actualHead > MIN_VALUE && d > headStart) {
            double h = clamp((d - headStart) / actualHead, 0.0D, 1.0D);
            double headT = smootherstep(h);
            // A gentle bow along the head, blunted towards the very tip.
            double bulge = 1.0D + 0.06D * Math.sin(Math.PI * headT);
            double blunt = smootherstep((h - 0.72D) / 0.28D);
            // The bulge peaks at 1.06 halfway along the head. Blunting begins past 72% of the
            // head, so the tip itself ends at 0.92 of the shaped radius.
            shaped *= bulge * (1.0D - 0.08D * blunt);
        }

        // Pressure is a Gaussian of the distance fraction around front, scaled by expansionT so
        // the neck carries no bump. When front equals the sampled fraction, the radius is
        // multiplied by 1.08. Values of front above 1 put the peak past the tip, so only its tail
        // shows.
        double fraction = d / totalLength;
        double pressure = Double.isFinite(front) && front >= 0.0D && front <= 1.3D
                ? Math.exp(-Math.pow((fraction - front) / FRONT_PRESSURE_WIDTH, 2.0D))
                        * FRONT_PRESSURE_STRENGTH * expansionT
                : 0.0D;
        return Math.max(0.0D, shaped * (1.0D + pressure));
    }

    public static double radiusWithContour(double beamRadius, double distance, double length,
            double bodyScale, double boost, double front, double layerRatio, double angle,
            double time, long seed) {
        // Skips the contour where the base radius is zero, such as for a zero layer or at the very
        // back of the neck.
        double base = radius(beamRadius, distance, length, bodyScale, boost, front, layerRatio);
        if (base <= 0.0D) {
            return 0.0D;
        }
        return base * contourScale(angle, distance, length, bodyScale, boost, front, time, seed);
    }

    public static double contourScale(double angle, double distance, double length, double bodyScale,
            double boost, double time, long seed) {
        // Passes front -1, which disables the front pulse. The contour derivatives call this
        // overload, so their results exclude the pulse.
        return contourScale(angle, distance, length, bodyScale, boost, -1.0D, time, seed);
    }

    /**
     * Deterministic contour multiplier for the given angle, distance and time, built from
     * layered sine bands, an optional front pulse and travelling pulses. The result is
     * clamped to [0.9, 1.2].
     */
    public static double contourScale(double angle, double distance, double length, double bodyScale,
            double boost, double front, double time, long seed) {
        // Inputs are rounded to float, as in shaderRadiusNormalized, so both follow the same
        // rounding; phases and sines are still evaluated in double.
        double totalLength = safeLength(length);
        float lengthUniform = (float) totalLength;
        float distanceUniform = (float) clamp(distance, 0.0D, totalLength);
        float scaleUniform = (float) clamp(bodyScale, 0.5D, 3.0D);
        float boostLevel = (float) unit(boost);
        float frontUniform = (float) front;
        float angleValue = (float) (Double.isFinite(angle) ? angle : 0.0D);
        float timeValue = (float) (Double.isFinite(time) ? time : 0.0D);
        double phase0 = contourPhase(seed, 0);
        double phase1 = contourPhase(seed, 1);
        double phase2 = contourPhase(seed, 2);

        // Example: scale 1 and length 10 give cap 0.78. The contour then fades in between
        // distances 0.351 and 0.936 and fades out over the last 0.585.
        float cap = (float) contourFadeLength(scaleUniform, lengthUniform);
        // Fade the contour in gradually after the neck.
        double bodyWeight = smootherstep((distanceUniform - cap * 0.45D)
                / Math.max(MIN_VALUE, cap * 0.75D));
        // Fade the contour out towards the tip.
        double tipWeight = smootherstep((lengthUniform - distanceUniform)
                / Math.max(MIN_VALUE, cap * 0.75D));
        // The envelope is zero near the hand and at the tip, and there the result is exactly 1.
        double envelope = bodyWeight * tipWeight;

        // Three bands with 3, 5 and 2 lobes around the beam drift at different rates in distance
        // and time. Their weights 0.55, 0.30 and 0.15 sum to 1, so their total stays within [-1,
        // 1].
        double broad = Math.sin(angleValue * 3.0D + distanceUniform * 0.95D
                - timeValue * 0.22D + phase0) * 0.55D;
        double medium = Math.sin(angleValue * 5.0D + distanceUniform * 1.70D
                - timeValue * 0.31D + phase1) * 0.30D;
        double cross = Math.cos(angleValue * 2.0D + distanceUniform * 2.70D
                - timeValue * 0.37D + phase2) * 0.15D;
        double fraction = distanceUniform / lengthUniform;
        float frontWidth = (float) FRONT_PRESSURE_WIDTH;
        // Same Gaussian as the radius front pressure but without the expansion factor; it peaks at
        // 1 where the fraction equals front. A non-finite or out-of-range front leaves it at 0.
        double pulse = Float.isFinite(frontUniform) && frontUniform >= 0.0F
                && frontUniform <= 1.3F
                ? Math.exp(-Math.pow((fraction - frontUniform)
                        / Math.max(MIN_VALUE, frontWidth), 2.0D))
                : 0.0D;
        double pulseShape = Math.sin(angleValue * 4.0D + distanceUniform * 0.05D
                - timeValue * 0.74D + phase2);
        // Boost scales the bands from 0.88 to 1.0 of their size, and the front pulse adds up to
        // 0.12 more.
        double wave = (broad + medium + cross) * (0.88D + 0.12D * boostLevel)
                + 0.12D * pulse * pulseShape;
        // Amplitude ranges from 0.025 x envelope, with no boost, body weight or pulse, up to 0.11
        // x envelope when all three are 1.
        double amplitude = (0.025D + 0.025D * bodyWeight + 0.020D * boostLevel
                + 0.020D * pulse + 0.020D * boostLevel * pulse) * envelope;
        double travelling = travelPulse(angleValue, distanceUniform, timeValue, phase0, boostLevel)
                * envelope;
        // The travelling pulses contribute 0.065 to 0.10 of their size, depending on boost. The
        // final clamp keeps the multiplier within [0.9, 1.2] whatever the sum.
        return clamp(1.0D + amplitude * wave + travelling * (0.065D + 0.035D * boostLevel),
                0.9D, 1.2D);
    }

    /** Annular pulses travelling along the beam towards increasing distance over time. */
    public static double travelPulse(double angle, double distance, double ticks, double seedPhase,
            double boost) {
        // The phase stays constant where distance / 18 = 0.05 x ticks, so each pulse moves 0.9
        // distance units per tick toward the tip. A small angular sine makes the rings wobble.
        double phase = ((float) ticks * 0.05D - (float) distance / 18.0D) * 5.463639397547467D
                + 0.18D * Math.sin(angle * 3.0D + distance * 0.11D + seedPhase);
        // Each pulse is a sharp lobe followed by a 22% dip 0.8 radians later. The second train
        // sits half a period (pi) behind and only appears with boost, at up to 0.78 of the first.
        double first = pulseLobe(phase) - 0.22D * pulseLobe(phase - 0.8D);
        double second = pulseLobe(phase + Math.PI) - 0.22D * pulseLobe(phase + Math.PI - 0.8D);
        // The last factor varies pulse strength around the beam between 0.64 and 1.0.
        return (first + 0.78D * unit(boost) * second)
                * (0.82D + 0.18D * Math.sin(angle * 2.0D + seedPhase));
    }

    /**
     * The negative half of the cosine is cut to zero, then squaring three times gives the eighth
     * power, which narrows each peak.
     */
    private static double pulseLobe(double phase) {
        double x = Math.max(0.0D, Math.cos(phase));
        x *= x;
        x *= x;
        return x * x;
    }

    /** Deterministic phase in [0, 2&pi;) for the given seed and phase index (0, 1 or 2). */
    public static double contourPhase(long seed, int phaseIndex) {
        // The phase is rounded to float before being returned as a double. Any index other than 0,
        // 1 or 2 throws.
        return (float) switch (phaseIndex) {
            case 0 -> seedPhase(seed, CONTOUR_PHASE_0);
            case 1 -> seedPhase(seed, CONTOUR_PHASE_1);
            case 2 -> seedPhase(seed, CONTOUR_PHASE_2);
            default -> throw new IllegalArgumentException("Contour phase index must be 0, 1, or 2");
        };
    }

    /**
     * CPU mirror of the shader's normalized radius, including the contour and front-pressure
     * terms.
     */
    static double shaderRadiusNormalized(double beamRadius, double normalizedDistance, double length,
            double bodyScale, double boost, double front, double angle, double presentationTicks,
            long seed) {
        // Float inputs, matching the shader uniforms.
        float radiusUniform = (float) safeRadius(beamRadius);
        float lengthUniform = (float) safeLength(length);
        float normalizedUniform = (float) clamp(normalizedDistance, 0.0D, 1.0D);
        float scaleUniform = (float) clamp(bodyScale, 0.5D, 3.0D);
        float boostUniform = (float) unit(boost);
        float frontUniform = (float) front;
        float tickUniform = (float) presentationTicks;
        // The shader profile is built from the float-rounded inputs, so its lengths carry the same
        // rounding as the other float values.
        ShaderProfile uniforms = shaderProfile(radiusUniform, scaleUniform, boostUniform, lengthUniform);
        // emissionLength holds radius over length, so dividing a length fraction by it gives a
        // distance in beam radii. Example: radius 2 and length 10 give 0.2, so a normalized
        // distance of 0.5 becomes 2.5 radii.
        float emissionLength = radiusUniform / lengthUniform;
        float throat = (float) uniforms.throatRatio();
        float capInRadius = (float) uniforms.capLengthInRadius();
        float muzzleInRadius = (float) uniforms.muzzleLengthInRadius();
        float headRatio = (float) uniforms.headLengthRatio();
        double distanceInRadius = normalizedUniform / Math.max(emissionLength, (float) MIN_VALUE);
        // Shader uniforms are float-sized, so the profile values are used as floats here too.
        double cap = (double) capInRadius;
        // Everything here is in beam radii, so the stages follow radius() divided by the beam
        // radius with layer 1. There is no back extension: normalized distance starts at the hand.
        double muzzle = Math.min(cap, Math.max(MIN_VALUE, muzzleInRadius));
        double muzzleT = smootherstep(distanceInRadius / Math.max(MIN_VALUE,
                Math.min(muzzle, MUZZLE_LENGTH_SCALE * scaleUniform / radiusUniform)));
        // Capped at 1, the full normalized radius, in the same way radius() caps the joined radius
        // at the body radius.
        double joinedRadius = Math.min(1.0D,
                emissionRadius(scaleUniform, boostUniform) * 1.08D / radiusUniform);
        double muzzleRadius = throat + (joinedRadius - throat) * muzzleT;
        double expansionT = cap - muzzle > MIN_VALUE ? smootherstep((distanceInRadius - muzzle) / (cap - muzzle))
                : (distanceInRadius >= cap ? 1.0D : 0.0D);
        double shaped = muzzleRadius + (1.0D - muzzleRadius) * expansionT;

        // Converts the end of the expansion back to a length fraction, so the head start can be
        // compared with the normalized distance.
        double capStart = capInRadius * emissionLength;
        double headStart = Math.max(capStart, 1.0D - headRatio);
        double actualHead = Math.max(0.0D, 1.0D - headStart);
        if (actualHead > MIN_VALUE && normalizedUniform > headStart) {
            double h = clamp((normalizedUniform - headStart) / actualHead, 0.0D, 1.0D);
            double headT = smootherstep(h);
            double bulge = 1.0D + 0.06D * Math.sin(Math.PI * headT);
            double blunt = smootherstep((h - 0.72D) / 0.28D);
            shaped *= bulge * (1.0D - 0.08D * blunt);
        }

        // A NaN front fails both comparisons, so it disables the pressure just as the isFinite
        // test does in radius().
        if (frontUniform >= 0.0F && frontUniform <= 1.3F) {
            double pressure = Math.exp(-Math.pow((normalizedUniform - frontUniform)
                    / uniforms.frontWidth(), 2.0D))
                    * FRONT_PRESSURE_STRENGTH * expansionT;
            shaped *= 1.0D + pressure;
        }

        // The contour repeats contourScale using the world distance, except that angle stays in
        // double here while contourScale rounds it to float.
        float contourFadeUniform = (float) contourFadeLength(scaleUniform, lengthUniform);
        double worldDistance = normalizedUniform * lengthUniform;
        double bodyWeight = smootherstep((worldDistance - contourFadeUniform * 0.45D)
                / Math.max(MIN_VALUE, contourFadeUniform * 0.75D));
        double tipWeight = smootherstep((lengthUniform - worldDistance)
                / Math.max(MIN_VALUE, contourFadeUniform * 0.75D));
        double contourEnvelope = bodyWeight * tipWeight;
        double phase0 = (float) contourPhase(seed, 0);
        double phase1 = (float) contourPhase(seed, 1);
        double phase2 = (float) contourPhase(seed, 2);
        double tick = tickUniform;
        double waveBase = 0.55D * Math.sin(angle * 3.0D + worldDistance * 0.95D
                - tick * 0.22D + phase0)
                + 0.30D * Math.sin(angle * 5.0D + worldDistance * 1.70D
                        - tick * 0.31D + phase1)
                + 0.15D * Math.cos(angle * 2.0D + worldDistance * 2.70D
                        - tick * 0.37D + phase2);
        float frontWidthUniform = (float) uniforms.frontWidth();
        double pulse = frontUniform >= 0.0F && frontUniform <= 1.3F
                ? Math.exp(-Math.pow((normalizedUniform - frontUniform)
                        / Math.max(MIN_VALUE, frontWidthUniform), 2.0D))
                : 0.0D;
        double pulseShape = Math.sin(angle * 4.0D + worldDistance * 0.05D
                - tick * 0.74D + phase2);
        double wave = waveBase * (0.88D + 0.12D * boostUniform)
                + 0.12D * pulse * pulseShape;
        double amplitude = (0.025D + 0.025D * bodyWeight + 0.020D * boostUniform
                + 0.020D * pulse + 0.020D * boostUniform * pulse) * contourEnvelope;
        double travelling = travelPulse(angle, worldDistance, tick, phase0, boostUniform)
                * contourEnvelope;
        double contour = clamp(1.0D + amplitude * wave
                + travelling * (0.065D + 0.035D * boostUniform), 0.9D, 1.2D);
        // The product is rounded to float before being returned.
        return (float) (shaped * contour);
    }

    /** Central-difference angular derivative of the contour multiplier. */
    public static double contourAngularDerivative(double angle, double distance, double length,
            double bodyScale, double boost, double time, long seed) {
        // Central difference, so the error shrinks with the square of the 0.002-radian step. It
        // uses the front-less overload.
        double h = CONTOUR_ANGLE_STEP;
        return (contourScale(angle + h, distance, length, bodyScale, boost, time, seed)
                - contourScale(angle - h, distance, length, bodyScale, boost, time, seed)) / (2.0D * h);
    }

    /**
     * Central-difference distance derivative of the contour multiplier, with the samples
     * clamped to the beam length.
     */
    public static double contourDistanceDerivative(double angle, double distance, double length,
            double bodyScale, double boost, double time, long seed) {
        double totalLength = safeLength(length);
        // The step is 0.002, or a quarter of the beam for beams shorter than 0.008.
        double h = Math.min(CONTOUR_DISTANCE_STEP, totalLength * 0.25D);
        if (h <= MIN_VALUE) {
            return 0.0D;
        }
        // Near either end one sample is clamped, which turns this into a one-sided difference over
        // a shorter span; dividing by high - low keeps the slope correct. Example: distance 0
        // samples at 0 and 0.002.
        double low = clamp(distance - h, 0.0D, totalLength);
        double high = clamp(distance + h, 0.0D, totalLength);
        if (high - low <= MIN_VALUE) {
            return 0.0D;
        }
        return (contourScale(angle, high, totalLength, bodyScale, boost, time, seed)
                - contourScale(angle, low, totalLength, bodyScale, boost, time, seed))
                / (high - low);
    }

    public static double radiusDerivative(double beamRadius, double distance, double length,
            double bodyScale, double boost, double front, double layerRatio) {
        if (!Double.isFinite(distance)) {
            return 0.0D;
        }
        double totalLength = safeLength(length);
        double lowLimit = -backExtension(bodyScale, totalLength);
        // The result is zero at and beyond both ends, including exactly at -back and at the tip.
        if (distance <= lowLimit || distance >= totalLength) {
            return 0.0D;
        }
        // The step scales with length: length 10 gives min(0.01, 0.02) = 0.01, and length 1 gives
        // 0.002.
        double h = Math.min(0.01D, Math.max(MIN_VALUE, totalLength * 0.002D));
        double low = Math.max(lowLimit, distance - h);
        double high = Math.min(totalLength, distance + h);
        if (high - low <= MIN_VALUE) {
            return 0.0D;
        }
        return (radius(beamRadius, high, totalLength, bodyScale, boost, front, layerRatio)
                - radius(beamRadius, low, totalLength, bodyScale, boost, front, layerRatio))
                / (high - low);
    }

    public static double[] sampleRadii(double beamRadius, double length, double bodyScale, double boost,
            double front, int rings) {
        // Returns rings + 1 samples, one per ring boundary, for a full-layer profile. Rings below
        // 1 are treated as 1.
        int count = Math.max(1, rings);
        double[] samples = new double[count + 1];
        fillRadii(samples, profile(beamRadius, length, bodyScale, boost, front, 1.0D));
        return samples;
    }

    /**
     * Fills {@code destination} with radii sampled at biased longitudinal coordinates and
     * returns the number of samples written.
     */
    public static int fillRadii(double[] destination, Profile profile) {
        if (destination == null || destination.length == 0 || profile == null) {
            return 0;
        }
        // The last index is count, so the first sample lies at the back of the neck, where the
        // radius is 0, and the last at the tip. A one-element array samples only coordinate 0.
        int count = destination.length - 1;
        for (int i = 0; i <= count; i++) {
            double coordinate = longitudinalCoordinate(i, count);
            destination[i] = profile.radiusAt(profile.distanceAt(coordinate));
        }
        return destination.length;
    }

    /**
     * Maps a ring index to t - 0.78 sin(2 pi t) / 2 pi, whose slope 1 - 0.78 cos(2 pi t) is 0.22
     * at both ends and 1.78 in the middle, so rings cluster near the hand and the tip. The mapping
     * stays monotonic because the bias is below 1. Example: t = 0.25 maps to about 0.126, and t =
     * 0.5 stays 0.5.
     */
    public static double longitudinalCoordinate(int index, int rings) {
        int count = Math.max(1, rings);
        double t = clamp(index / (double) count, 0.0D, 1.0D);
        double biased = t - LONGITUDINAL_EDGE_BIAS
                * Math.sin(TWO_PI * t) / TWO_PI;
        return clamp(biased, 0.0D, 1.0D);
    }

    public static double clamp(double value, double min, double max) {
        // Non-finite values, including NaN and positive infinity, map to min.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }

    /**
     * Non-finite or tiny values fall back to MIN_VALUE; safeLength behaves the same way.
     */
    private static double safeRadius(double value) {
        return Double.isFinite(value) ? Math.max(MIN_VALUE, value) : MIN_VALUE;
    }

    private static double safeLength(double value) {
        return Double.isFinite(value) ? Math.max(MIN_VALUE, value) : MIN_VALUE;
    }

    private static double unit(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    private static double smootherstep(double value) {
        double t = clamp(value, 0.0D, 1.0D);
        // Quintic smootherstep of the clamped input, with zero first and second derivatives at 0
        // and 1, so the stages join smoothly. An input of 0.5 maps to 0.5.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static double seedPhase(long seed, long salt) {
        // Mixes seed plus salt with xor-shift and multiply rounds. The top 53 bits then form a
        // fraction in [0, 1), which is scaled to an angle in [0, 2 pi).
        long mixed = seed + salt;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        mixed ^= mixed >>> 31;
        return (mixed >>> 11) * 0x1.0p-53 * TWO_PI;
    }
}
