/*
 * Draws charge energy as glowing ribbon filaments and small spark octahedra laid over an ellipsoid
 * that is radiusXY wide and radiusZ deep around centerZ. Vertices go straight into the given
 * VertexConsumer, and render returns how many it wrote. Every random choice is hashed by seed from
 * the caller's seed, an element index and a channel number, then mapped to [0,1) by unit. A given
 * seed and tick count therefore always give the same shape. Time enters only through ticks, which
 * drives the life cycles, the flow phases and the ChampionsChargeSurface displacement that strips
 * and sparks share.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsBeamPresentation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/** Deterministic, allocation-free pseudo-particles for charge energy. */
public final class ChampionsChargeEnergyEffects {
    private static final int HIGH_VERTEX_BUDGET = 800;
    private static final double TAU = Math.PI * 2.0;

    private ChampionsChargeEnergyEffects() {
    }

    /**
     * When full is false the effect is always at full strength. Otherwise it is 1 minus
     * ChampionsBeamPresentation.opening at the age, clamped to [0,1]. Negative ages count as 0,
     * and a non-finite age gives 0, which makes render draw nothing.
     */
    public static double strength(boolean full, double workAgeTicks) {
        if (!full) return 1.0;
        if (!Double.isFinite(workAgeTicks)) return 0.0;
        return clamp01(1.0 - ChampionsBeamPresentation.opening(Math.max(0.0, workAgeTicks)));
    }

    public static int render(
            VertexConsumer buffer,
            Matrix4f pose,
            String quality,
            double radiusXY,
            double radiusZ,
            double centerZ,
            double ticks,
            float fade,
            double strength,
            long seed) {
        // Any rejected input writes no vertices. This covers a null buffer or pose, radii that are
        // not finite, not positive or above 4096, non-finite centerZ, ticks or fade, and fade or
        // strength at or below zero.
        if (buffer == null
                || pose == null
                || !Double.isFinite(radiusXY)
                || radiusXY <= 0.0
                || radiusXY > 4096.0
                || !Double.isFinite(radiusZ)
                || radiusZ <= 0.0
                || radiusZ > 4096.0
                || !Double.isFinite(centerZ)
                || !Double.isFinite(ticks)
                || !Float.isFinite(fade)
                || fade <= 0.0F
                || !Double.isFinite(strength)
                || strength <= 0.0) {
            return 0;
        }
        // Both factors are clamped before multiplying. For example, fade 0.5 and strength 2 give
        // 0.5, because strength is capped at 1.
        double alphaScale = clamp01(fade) * clamp01(strength);
        if (alphaScale <= 0.0) return 0;

        // Counts for HIGH, MEDIUM and other (including null) are 720, 468 and 288 vertices. HIGH
        // is 4 filaments × 7 segments × 3 strips × 4 plus 4 sparks × 3 octahedra × 32, which is
        // 336 + 384.
        int level = qualityLevel(quality);
        int filaments = level == 2 ? 4 : level == 1 ? 3 : 2;
        int segments = level == 2 ? 7 : level == 1 ? 5 : 4;
        int sparks = level == 2 ? 4 : level == 1 ? 3 : 2;
        int vertices = 0;

        for (int filamentIndex = 0; filamentIndex < filaments; filamentIndex++) {
            // Each filament gets its own base hash, and channels 2 to 11 below draw independent
            // values from it, so changing one channel leaves the others alone.
            long base = seed(seed, filamentIndex, 1);
            double phi = unit(seed(base, filamentIndex, 2)) * TAU;
            // Elevation stays within ±0.56 rad of the equator, keeping filaments off the poles.
            double theta = (unit(seed(base, filamentIndex, 3)) - 0.5) * 1.12;
            double orbitPhase = unit(seed(base, filamentIndex, 4)) * TAU;
            double lifePhase = unit(seed(base, filamentIndex, 5)) * TAU;
            double duration = 17.0 + unit(seed(base, filamentIndex, 6)) * 14.0;
            // The cycle repeats every duration ticks (17 to 31), and the hashed start plus a fixed
            // per-index step spreads filaments so they do not fade together.
            double life = lifeEnvelope(
                    fraction(ticks / duration + unit(seed(base, filamentIndex, 7)) + filamentIndex * 0.38196601125));

            // Anchor direction a on the unit sphere, horizontal tangent t and third axis r form an
            // orthonormal frame. Rotating t and r by orbitPhase gives the direction the ribbon
            // travels (normal) and the direction of its width (side).
            double cosTheta = Math.cos(theta);
            double ax = cosTheta * Math.cos(phi);
            double ay = cosTheta * Math.sin(phi);
            double az = Math.sin(theta);
            double tx = -Math.sin(phi), ty = Math.cos(phi), tz = 0.0;
            double rx = -Math.sin(theta) * Math.cos(phi);
            double ry = -Math.sin(theta) * Math.sin(phi);
            double rz = cosTheta;
            double cosOrbit = Math.cos(orbitPhase);
            double sinOrbit = Math.sin(orbitPhase);
            double normalX = tx * cosOrbit + rx * sinOrbit;
            double normalY = ty * cosOrbit + ry * sinOrbit;
            double normalZ = tz * cosOrbit + rz * sinOrbit;
            double sideX = rx * cosOrbit - tx * sinOrbit;
            double sideY = ry * cosOrbit - ty * sinOrbit;
            double sideZ = rz * cosOrbit - tz * sinOrbit;

            // Flow advances at 0.075 to 0.13 radians per tick and modulates length, bend,
            // thickness and brightness with different factors so they do not pulse in step.
            double flow = ticks * (0.075 + 0.055 * unit(seed(base, filamentIndex, 8))) + lifePhase;
            double length = 0.66 + 0.55 * unit(seed(base, filamentIndex, 9));
            // Arc length is 0.66 to 1.21 rad and breathes down to 91% of that.
            length *= 0.91 + 0.09 * Math.sin(flow * 0.67);
            double bend = (0.075 + 0.075 * unit(seed(base, filamentIndex, 10))) * Math.sin(flow * 0.83);
            // The point where the ribbon rises most off the surface sits between 22% and 78% along
            // it.
            double launchProgress = 0.22 + 0.56 * unit(seed(base, filamentIndex, 11));
            double thicknessPulse = 0.88 + 0.12 * Math.sin(flow * 0.71 + lifePhase);
            double travelFade = 0.72 + 0.28 * (0.5 + 0.5 * Math.sin(flow * 0.59 + lifePhase));
            double maxAlpha = alphaScale * life * travelFade;

            for (int index = 0; index < segments; index++) {
                // v0 and v1 are the segment's start and end as fractions of the ribbon; for
                // example, 7 segments gives steps of 1/7.
                double v0 = (double) index / segments;
                double v1 = (double) (index + 1) / segments;
                double a0 = pathAngle(v0, length, bend, flow + lifePhase);
                double a1 = pathAngle(v1, length, bend, flow + lifePhase);
                double lift0 = surfaceLift(v0, launchProgress, flow);
                double lift1 = surfaceLift(v1, launchProgress, flow);
                double ribbonFade0 = edgeFade(v0);
                double ribbonFade1 = edgeFade(v1);

                // Three strips are drawn per segment over the same path: a wide, dim blue halo
                // (0.050 rad, alpha 0.105), a middle band (0.027 rad, alpha 0.24) and a narrow
                // near-white core (0.0105 rad, alpha 0.66). Widths shrink with thicknessPulse.
                vertices += emitStrip(
                        buffer, pose, radiusXY, radiusZ, centerZ, ticks, strength, seed,
                        ax, ay, az, normalX, normalY, normalZ, sideX, sideY, sideZ,
                        a0, a1, 0.050 * thicknessPulse, lift0, lift1,
                        0.025f, 0.300f, 0.960f,
                        (float) (maxAlpha * 0.105 * ribbonFade0),
                        (float) (maxAlpha * 0.105 * ribbonFade1));
                vertices += emitStrip(
                        buffer, pose, radiusXY, radiusZ, centerZ, ticks, strength, seed,
                        ax, ay, az, normalX, normalY, normalZ, sideX, sideY, sideZ,
                        a0, a1, 0.027 * thicknessPulse, lift0, lift1,
                        0.080f, 0.680f, 1.000f,
                        (float) (maxAlpha * 0.240 * ribbonFade0),
                        (float) (maxAlpha * 0.240 * ribbonFade1));
                vertices += emitStrip(
                        buffer, pose, radiusXY, radiusZ, centerZ, ticks, strength, seed,
                        ax, ay, az, normalX, normalY, normalZ, sideX, sideY, sideZ,
                        a0, a1, 0.0105 * thicknessPulse, lift0, lift1,
                        0.620f, 0.960f, 1.000f,
                        (float) (maxAlpha * 0.660 * ribbonFade0),
                        (float) (maxAlpha * 0.660 * ribbonFade1));
            }
        }

        for (int sparkIndex = 0; sparkIndex < sparks; sparkIndex++) {
            // Sparks use their own base channel 19, so spark values never reuse a filament's hash.
            long base = seed(seed, sparkIndex, 19);
            double direction = unit(seed(base, sparkIndex, 2)) * TAU;
            double duration = 11.0 + unit(seed(base, sparkIndex, 3)) * 13.0;
            double life = lifeEnvelope(
                    fraction(ticks / duration + unit(seed(base, sparkIndex, 4)) + sparkIndex * 0.61803398875));
            // Spark size varies from 84% to 100% of its base size of 0.036 to 0.046 of the radii.
            double pulse = 0.84 + 0.16 * (0.5 + 0.5 * Math.sin(ticks * 0.47 + direction));
            double sizeXY = (0.036 + 0.010 * unit(seed(base, sparkIndex, 7))) * pulse;
            double sizeZ = sizeXY;
            double sparkFade = life * alphaScale;
            // Azimuth and elevation drift slowly with ticks by a few hundredths of a radian, so
            // sparks wobble around their hashed spot.
            double azimuth = unit(seed(base, sparkIndex, 5)) * TAU + 0.045 * Math.sin(ticks * 0.23 + direction);
            double el = (unit(seed(base, sparkIndex, 6)) - 0.5) * 1.18
                    + 0.032 * Math.sin(ticks * 0.31 + direction * 0.73);
            double cosEl = Math.cos(el);
            double ax = cosEl * Math.cos(azimuth);
            double ay = cosEl * Math.sin(azimuth);
            double az = Math.sin(el);
            double tx = -Math.sin(azimuth), ty = Math.cos(azimuth), tz = 0.0;
            double rx = -Math.sin(el) * Math.cos(azimuth);
            double ry = -Math.sin(el) * Math.sin(azimuth);
            double rz = cosEl;
            // Sparks sit 1.8% above the same displaced surface the ribbons follow, using strength
            // as the surface style.
            double surface = ChampionsChargeSurface.radius(ax, ay, az, ticks, strength, seed);
            double x = radiusXY * ax * 1.018 * surface;
            double y = radiusXY * ay * 1.018 * surface;
            double z = centerZ + radiusZ * az * 1.018 * surface;
            // Three nested octahedra at scales 1, 0.62 and 0.28 get alphas 0.075, 0.18 and 0.78,
            // from a faint outer glow to a bright center.
            vertices += emitOctahedron(
                    buffer, pose, x, y, z, radiusXY * sizeXY, radiusZ * sizeZ,
                    tx, ty, tz, rx, ry, rz, ax, ay, az,
                    0.025f, 0.360f, 0.980f, (float) (sparkFade * 0.075));
            vertices += emitOctahedron(
                    buffer, pose, x, y, z, radiusXY * sizeXY * 0.620, radiusZ * sizeZ * 0.620,
                    tx, ty, tz, rx, ry, rz, ax, ay, az,
                    0.100f, 0.740f, 1.000f, (float) (sparkFade * 0.180));
            vertices += emitOctahedron(
                    buffer, pose, x, y, z, radiusXY * sizeXY * 0.280, radiusZ * sizeZ * 0.280,
                    tx, ty, tz, rx, ry, rz, ax, ay, az,
                    0.720f, 0.980f, 1.000f, (float) (sparkFade * 0.780));
        }

        return vertices;
    }

    /**
     * Builds one four-corner ribbon piece between arc angles a0 and a1. The centerline is the
     * great circle from b toward t, and the edges are offset by ±arcWidth toward r. Corners are
     * scaled by the lift, stretched to the ellipsoid radii and shifted by centerZ. The order a0,
     * a1, b1, b0 walks the quad's outline; the start edge takes alpha0 and the end edge alpha1.
     */
    private static int emitStrip(
            VertexConsumer buffer,
            Matrix4f pose,
            double radiusXY,
            double radiusZ,
            double centerZ,
            double ticks,
            double style,
            long seed,
            double bx,
            double by,
            double bz,
            double tx,
            double ty,
            double tz,
            double rx,
            double ry,
            double rz,
            double a0,
            double a1,
            double arcWidth,
            double lift0,
            double lift1,
            float red,
            float green,
            float blue,
            float alpha0,
            float alpha1) {
        double cos0 = Math.cos(a0), sin0 = Math.sin(a0);
        double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
        double cosWidth = Math.cos(arcWidth), sinWidth = Math.sin(arcWidth);

        double center0x = bx * cos0 + tx * sin0;
        double center0y = by * cos0 + ty * sin0;
        double center0z = bz * cos0 + tz * sin0;
        double center1x = bx * cos1 + tx * sin1;
        double center1y = by * cos1 + ty * sin1;
        double center1z = bz * cos1 + tz * sin1;

        double a0x = radiusXY * lift0 * (center0x * cosWidth - rx * sinWidth);
        double a0y = radiusXY * lift0 * (center0y * cosWidth - ry * sinWidth);
        double a0z = centerZ + radiusZ * lift0 * (center0z * cosWidth - rz * sinWidth);
        double a1x = radiusXY * lift0 * (center0x * cosWidth + rx * sinWidth);
        double a1y = radiusXY * lift0 * (center0y * cosWidth + ry * sinWidth);
        double a1z = centerZ + radiusZ * lift0 * (center0z * cosWidth + rz * sinWidth);
        double b1x = radiusXY * lift1 * (center1x * cosWidth + rx * sinWidth);
        double b1y = radiusXY * lift1 * (center1y * cosWidth + ry * sinWidth);
        double b1z = centerZ + radiusZ * lift1 * (center1z * cosWidth + rz * sinWidth);
        double b0x = radiusXY * lift1 * (center1x * cosWidth - rx * sinWidth);
        double b0y = radiusXY * lift1 * (center1y * cosWidth - ry * sinWidth);
        double b0z = centerZ + radiusZ * lift1 * (center1z * cosWidth - rz * sinWidth);

        emitSurface(buffer, pose, a0x, a0y, a0z, radiusXY, radiusZ, centerZ, ticks, style, seed, red, green, blue, alpha0);
        emitSurface(buffer, pose, a1x, a1y, a1z, radiusXY, radiusZ, centerZ, ticks, style, seed, red, green, blue, alpha0);
        emitSurface(buffer, pose, b1x, b1y, b1z, radiusXY, radiusZ, centerZ, ticks, style, seed, red, green, blue, alpha1);
        emitSurface(buffer, pose, b0x, b0y, b0z, radiusXY, radiusZ, centerZ, ticks, style, seed, red, green, blue, alpha1);
        return 4;
    }

    private static void emitSurface(
            VertexConsumer buffer,
            Matrix4f pose,
            double x,
            double y,
            double z,
            double radiusXY,
            double radiusZ,
            double centerZ,
            double ticks,
            double style,
            long seed,
            float red,
            float green,
            float blue,
            float alpha) {
        // The point is mapped back to a unit-ellipsoid direction, and the resulting radial factor
        // scales it about (0, 0, centerZ), so lift and surface noise multiply together.
        double surface = ChampionsChargeSurface.radius(
                x / radiusXY, y / radiusXY, (z - centerZ) / radiusZ, ticks, style, seed);
        emit(buffer, pose,
                x * surface,
                y * surface,
                centerZ + (z - centerZ) * surface,
                red, green, blue, alpha);
    }

    private static int emitOctahedron(
            VertexConsumer buffer,
            Matrix4f pose,
            double cx,
            double cy,
            double cz,
            double sizeXY,
            double sizeZ,
            double ux,
            double uy,
            double uz,
            double vx,
            double vy,
            double vz,
            double px,
            double py,
            double pz,
            float red,
            float green,
            float blue,
            float alpha) {
        // The x and y components of each axis scale by sizeXY and the z components by sizeZ, so
        // the octahedron stretches with the ellipsoid. The p axis gives the two poles and u and v
        // the four equator points.
        double uX = sizeXY * ux, uY = sizeXY * uy, uZ = sizeZ * uz;
        double vX = sizeXY * vx, vY = sizeXY * vy, vZ = sizeZ * vz;
        double pXX = sizeXY * px, pXY = sizeXY * py, pXZ = sizeZ * pz;
        double nx = cx + pXX, ny = cy + pXY, nz = cz + pXZ;
        double sx = cx - pXX, sy = cy - pXY, sz = cz - pXZ;
        double eux = cx + uX, euy = cy + uY, euz = cz + uZ;
        double wx = cx - uX, wy = cy - uY, wz = cz - uZ;
        double vPx = cx + vX, vPy = cy + vY, vPz = cz + vZ;
        double vMx = cx - vX, vMy = cy - vY, vMz = cz - vZ;
        int vertices = 0;
        // Four triangles fan around each pole, eight in all, giving 32 vertices per octahedron.
        vertices += triangle(buffer, pose, nx, ny, nz, eux, euy, euz, vPx, vPy, vPz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, nx, ny, nz, vPx, vPy, vPz, wx, wy, wz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, nx, ny, nz, wx, wy, wz, vMx, vMy, vMz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, nx, ny, nz, vMx, vMy, vMz, eux, euy, euz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, sx, sy, sz, vPx, vPy, vPz, eux, euy, euz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, sx, sy, sz, wx, wy, wz, vPx, vPy, vPz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, sx, sy, sz, vMx, vMy, vMz, wx, wy, wz, red, green, blue, alpha);
        vertices += triangle(buffer, pose, sx, sy, sz, eux, euy, euz, vMx, vMy, vMz, red, green, blue, alpha);
        return vertices;
    }

    private static int triangle(
            VertexConsumer buffer,
            Matrix4f pose,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            float red,
            float green,
            float blue,
            float alpha) {
        // The third corner is written twice, so each triangle fills four vertices, the same group
        // size emitStrip writes.
        emit(buffer, pose, ax, ay, az, red, green, blue, alpha);
        emit(buffer, pose, bx, by, bz, red, green, blue, alpha);
        emit(buffer, pose, cx, cy, cz, red, green, blue, alpha);
        emit(buffer, pose, cx, cy, cz, red, green, blue, alpha);
        return 4;
    }

    private static void emit(
            VertexConsumer buffer,
            Matrix4f pose,
            double x,
            double y,
            double z,
            float red,
            float green,
            float blue,
            float alpha) {
        // Only alpha is clamped to [0,1]; the colors passed in are already within range.
        buffer.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, clampFloat(alpha))
                .m_5752_();
    }

    /**
     * The arc is centered on the anchor, running from -length/2 to +length/2. The bend term is
     * scaled by sin² of πv, so it is zero at both ends and strongest mid-ribbon.
     */
    private static double pathAngle(double v, double length, double bend, double phase) {
        double taper = Math.sin(Math.PI * v);
        return (v - 0.5) * length + bend * Math.sin(TAU * v + phase) * taper * taper;
    }

    /**
     * Radial lift is 1.012 away from the launch point and rises by up to 0.043 in a Gaussian of
     * width 0.13. For example, at v equal to launchProgress with the pulse at 1, the lift is
     * 1.055.
     */
    private static double surfaceLift(double v, double launchProgress, double phase) {
        double delta = (v - launchProgress) / 0.130;
        double rootEscape = Math.exp(-delta * delta);
        double pulse = 0.58 + 0.42 * (0.5 + 0.5 * Math.sin(phase * 0.77 + v * TAU));
        return 1.012 + 0.043 * rootEscape * pulse;
    }

    private static double edgeFade(double v) {
        // Equals 0 at both ends and 1 at v = 0.5; for example, v = 0.25 gives sin π/4 = 0.707,
        // raised to 0.72, about 0.78.
        return Math.pow(Math.max(0.0, Math.sin(Math.PI * v)), 0.72);
    }

    /**
     * age is in [0,1). It fades in over the first 18% and out over the last 24%. For example, age
     * 0.09 gives smooth(0.5) = 0.5 for fade-in and 1 for fade-out, so life is 0.5.
     */
    private static double lifeEnvelope(double age) {
        double fadeIn = smooth(clamp01(age / 0.18));
        double fadeOut = smooth(clamp01((1.0 - age) / 0.24));
        return fadeIn * fadeOut;
    }

    private static double smooth(double value) {
        // Quintic ease with value 0 at 0, 1 at 1 and 0.5 at 0.5, flat at both ends.
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }

    private static double fraction(double value) {
        return value - Math.floor(value);
    }

    private static double unit(long seed) {
        // The top 53 bits fill a double's mantissa, giving an even value in [0,1).
        return (seed >>> 11) * 0x1.0p-53;
    }

    /**
     * Adds the index and channel times fixed odd constants, then scrambles the sum with xor-shift
     * and multiply steps. Nearby inputs therefore give unrelated outputs.
     */
    private static long seed(long base, int value, int channel) {
        long result = base
                + 0x9E3779B97F4A7C15L * (value + 1L)
                + -3335678366873096957L * (channel + 1L);
        result = (result ^ (result >>> 30)) * 0xBF58476D1CE4E5B9L;
        result = (result ^ (result >>> 27)) * 0x94D049BB133111EBL;
        return result ^ (result >>> 31);
    }

    private static int qualityLevel(String value) {
        // Matching ignores case, and null or any other string counts as the lowest level.
        if ("HIGH".equalsIgnoreCase(value)) return 2;
        if ("MEDIUM".equalsIgnoreCase(value)) return 1;
        return 0;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static float clampFloat(double value) {
        return (float) clamp01(value);
    }
}
