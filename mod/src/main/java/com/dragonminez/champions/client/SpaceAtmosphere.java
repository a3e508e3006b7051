package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.cosmos.client.SpaceAtmosphereApi;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side state for space presentation: a darkness value that drives the light curves, the sun
 * read from the live cosmos state (or set by a backdrop or stage), its eclipse by other bodies, a
 * colour grade and the gaze veil from looking at the sun.
 */
public final class SpaceAtmosphere {

    private SpaceAtmosphere() {
    }

    public static volatile boolean auditLegacySun;

    private static final String SUN_ID = "dragonminez:sun";

    private static long lastNanos;
    private static float darkness;

    // Sun state, read from the cosmos bodies each frame or set by a backdrop or stage.
    private static boolean hasSun;
    private static Vec3 sunPosition = Vec3.f_82478_, sunDirection = new Vec3(-1, 0, 0);
    private static double sunDistance = 1, sunRadius = 1;
    private static float sunVisibleTarget = 1, sunVisible = 1;
    private static float sunProximity;

    public static void beginFrame(Vec3 camera) {
        long now = System.nanoTime();
        // Right after reset() lastNanos is 0, so a full second is used and the eased values land
        // almost on their targets at once. For example, e^(−1/0.08) is about 4e-6.
        double dt = lastNanos == 0L ? 1.0 : Mth.m_14008_((now - lastNanos) / 1_000_000_000.0, 0.0, 0.25);
        lastNanos = now;
        float target = SpaceAtmosphereApi.externalDarkness();
        // A NaN or infinite external darkness counts as zero.
        darkness = Float.isFinite(target) ? Mth.m_14036_(target, 0.0F, 1.0F) : 0.0F;
        readSun(camera);
        float targetVisible = Float.isFinite(sunVisibleTarget) ? sunVisibleTarget : 0.0F;
        if (!Float.isFinite(sunVisible)) {
            sunVisible = targetVisible;
        } else {
            // k = 1 − e^(−dt/0.08) makes the easing independent of frame rate. At 16 ms k ≈ 0.18,
            // and two 8 ms steps give the same result as one 16 ms step.
            sunVisible += (targetVisible - sunVisible) * (float) -Math.expm1(-dt / 0.08);
        }
        grade(camera, dt);
        gaze(dt);
    }

    public static void beginBackdrop(SpaceAtmosphereApi.Backdrop backdrop, float skyYawDegrees) {
        long now = System.nanoTime();
        double dt = lastNanos == 0L ? 1.0 : Mth.m_14008_((now - lastNanos) / 1_000_000_000.0, 0.0, 0.25);
        lastNanos = now;
        float sharedDarkness = SpaceAtmosphereApi.externalDarkness();
        // A backdrop can only raise the shared darkness, never lower it.
        float target = Math.max(Float.isFinite(sharedDarkness) ? sharedDarkness : 0.0F, backdrop.darkness());
        darkness = Mth.m_14036_(target, 0.0F, 1.0F);
        gradeR = backdrop.tintRed();
        gradeG = backdrop.tintGreen();
        gradeB = backdrop.tintBlue();
        exposure = 1.0F;
        // Clearing graded makes the next beginFrame snap the grade to its target instead of easing
        // away from the backdrop tint.
        graded = false;
        hasSun = backdrop.sunStrength() > 0.0F;
        double yaw = Math.toRadians(backdrop.sunYaw());
        double pitch = Math.toRadians(backdrop.sunPitch());
        // With yaw 0 and pitch 0 this gives (0, 0, 1); positive pitch points the sun down.
        Vec3 star = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        double radians = Math.toRadians(skyYawDegrees);
        // Rotates the star direction about Y by the sky yaw, so the sun turns with the spinning
        // sky.
        sunDirection = new Vec3(star.f_82479_ * Math.cos(radians) + star.f_82481_ * Math.sin(radians),
                star.f_82480_, -star.f_82479_ * Math.sin(radians) + star.f_82481_ * Math.cos(radians));
        // A backdrop sun has a fixed strength; proximity tones use half of it.
        sunVisible = sunVisibleTarget = hasSun ? backdrop.sunStrength() : 0.0F;
        sunProximity = hasSun ? 0.5F * backdrop.sunStrength() : 0.0F;
        // A backdrop sun is treated as very far away, with no occluding bodies.
        sunDistance = 1.0e9;
        sunRadius = 1.0;
        occluder = false;
        sunAngle = 0.0;
        gaze(dt);
    }

    private static final float[] SAVED = new float[12];
    private static Vec3 savedSun = Vec3.f_82478_;
    private static boolean savedHasSun;
    private static boolean stage;

    /** Overrides darkness and sun for a stage, saving the current state on the first call. */
    public static void beginStage(float stageDarkness, Vec3 sun, float sunStrength) {
        // Only the first call saves, so repeated beginStage calls never overwrite the pre-stage
        // state that endStage restores.
        if (!stage) {
            SAVED[0] = darkness;
            SAVED[1] = gradeR;
            SAVED[2] = gradeG;
            SAVED[3] = gradeB;
            SAVED[4] = exposure;
            SAVED[5] = sunVisible;
            SAVED[6] = sunVisibleTarget;
            SAVED[7] = sunProximity;
            savedSun = sunDirection;
            savedHasSun = hasSun;
            stage = true;
        }
        darkness = Mth.m_14036_(Float.isFinite(stageDarkness) ? stageDarkness : 0.0F, 0.0F, 1.0F);
        exposure = 1.0F;
        gradeB = 1.0F;
        gradeG = 1.0F;
        gradeR = 1.0F;
        // A zero-length or null sun vector means no sun, which keeps the normalisation below off a
        // zero vector.
        hasSun = sun != null && sunStrength > 0.0F && sun.m_82556_() > 1.0e-8;
        if (hasSun) {
            sunDirection = sun.m_82541_();
        }
        sunVisible = sunVisibleTarget = hasSun ? Mth.m_14036_(sunStrength, 0.0F, 1.0F) : 0.0F;
        sunProximity = hasSun ? 0.15F : 0.0F;
    }

    /** Restores the state saved by {@link #beginStage}. */
    public static void endStage() {
        // Calling endStage without an active stage does nothing.
        if (!stage) return;
        darkness = SAVED[0];
        gradeR = SAVED[1];
        gradeG = SAVED[2];
        gradeB = SAVED[3];
        exposure = SAVED[4];
        sunVisible = SAVED[5];
        sunVisibleTarget = SAVED[6];
        sunProximity = SAVED[7];
        sunDirection = savedSun;
        hasSun = savedHasSun;
        stage = false;
    }

    // Smoothed 0-1 measure of how directly the camera looks at the sun.
    private static float gaze;

    // Nearest large body partly covering the sun, filled in by eclipse().
    private static boolean occluder;
    public static volatile boolean auditLegacyStages;
    private static double occluderX, occluderY, occluderZ, occluderAngle, sunAngle, occluderOffset;

    private static void gaze(double dt) {
        float target = 0f;
        if (hasSun && !auditLegacySun) {
            Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
            Vector3f look = camera.m_253058_();
            double gaze = look.x() * sunDirection.f_82479_ + look.y() * sunDirection.f_82480_
                    + look.z() * sunDirection.f_82481_;
            target = gazeTarget(gaze, sunVisibleTarget());
        }
        if (!Float.isFinite(gaze)) gaze = 0f;
        // Gaze rises with a 0.25 s time constant and falls more slowly, with 0.4 s.
        float k = (float) -Math.expm1(-dt / (target > gaze ? 0.25 : 0.4));
        gaze += (target - gaze) * k;
        // Tiny leftovers are snapped to zero so the veil fully clears.
        if (gaze < 1.0e-4F) gaze = 0f;
    }

    /** Converts the cosine between look and sun direction and the visible fraction into a gaze target. */
    static float gazeTarget(double cosine, float visible) {
        if (!Double.isFinite(cosine) || !Float.isFinite(visible)) return 0f;
        // The target starts rising when the look is about 40° from the sun (cos 0.766) and is full
        // within about 4° (cos 0.9976).
        float aim = smooth(0.766F, 0.9976F, (float) cosine);
        return Mth.m_14036_(aim * visible, 0f, 1f);
    }

    public static float darkness() {
        return darkness;
    }

    public static float skyLight() {
        // Example: darkness 0.5 gives 0.5^1.25 ≈ 0.42.
        return (float) Math.pow(1.0F - darkness, 1.25);
    }

    /** Starfield brightness, dimmed by darkness and by looking at the sun. */
    public static float starLight() {
        // Full darkness leaves 20% of the stars, and staring at the sun leaves 3% of that.
        return (1.0F - 0.80F * (float) Math.pow(darkness, 1.15F)) * (1.0F - 0.97F * gaze());
    }

    /** Whether a body covers part of the sun; never during a stage. */
    public static boolean occluder() {
        return occluder && hasSun && !stage;
    }
    public static double occluderX() { return occluderX; }
    public static double occluderY() { return occluderY; }
    public static double occluderZ() { return occluderZ; }
    public static double occluderAngle() { return occluderAngle; }
    public static double sunAngle() { return sunAngle; }
    public static double occluderOffset() { return occluderOffset; }

    // Gaze strength; zero during a stage.
    public static float gaze() { return stage ? 0f : Mth.m_14036_(gaze, 0f, 1f); }

    public static float bodyLight() {
        return (float) Math.pow(1.0F - darkness, 1.15F);
    }

    // Light emitters dim with the square of the remaining light.
    public static float glowLight() {
        return (1.0F - darkness) * (1.0F - darkness);
    }

    public static boolean hasSun() {
        return hasSun;
    }

    public static Vec3 sunPosition() {
        return sunPosition;
    }

    public static Vec3 sunDirection() {
        return sunDirection;
    }

    public static double sunDistance() {
        return sunDistance;
    }

    public static double sunRadius() {
        return sunRadius;
    }

    public static float sunVisible() {
        return hasSun ? Mth.m_14036_(sunVisible, 0f, 1f) : 0f;
    }

    public static float sunVisibleTarget() {
        return hasSun ? Mth.m_14036_(sunVisibleTarget, 0f, 1f) : 0f;
    }

    public static float gradeR() { return gradeR; }
    public static float gradeG() { return gradeG; }
    public static float gradeB() { return gradeB; }
    /**
     * Staring at the sun lowers exposure by up to 62%.
     */
    public static float exposure() { return exposure * (1f - 0.62f * gaze()); }
    public static float sunProximity() { return sunProximity; }

    /**
     * The live body with {@link #SUN_ID} if present, otherwise the first live star, or null.
     * Removed and destroyed bodies are skipped.
     */
    public static CosmosBodyStateS2C sun(List<CosmosBodyStateS2C> bodies) {
        CosmosBodyStateS2C nearest = null;
        // The SUN_ID body wins even when another star appears earlier in the list.
        for (var body : bodies) {
            if (body.remove() || body.state() == CosmosBodyState.DESTROYED) continue;
            if (SUN_ID.equals(body.bodyId())) return body;
            if (nearest == null && body.kind() == CosmosBodyKind.STAR) nearest = body;
        }
        return nearest;
    }

    private static void readSun(Vec3 camera) {
        var bodies = ChampionsCosmosClientState.snapshot();
        var sun = sun(bodies);
        hasSun = sun != null;
        occluder = false;
        if (sun == null) {
            sunVisibleTarget = 0f;
            return;
        }
        sunPosition = new Vec3(sun.x(), sun.y(), sun.z());
        sunRadius = Math.max(1.0, sun.radius());
        Vec3 delta = sunPosition.m_82546_(camera);
        double distance = delta.m_82553_();
        // Guards the division in the normalisation below against a zero or non-finite distance.
        if (distance <= 0.001 || !Double.isFinite(distance)) {
            sunVisibleTarget = 0f;
            return;
        }
        sunDistance = distance;
        sunDirection = delta.m_82490_(1.0 / distance);
        // Inside or at the surface of the sun: nothing visible.
        if (distance <= sunRadius * 1.05) {
            sunVisibleTarget = 0f;
            return;
        }

        sunVisibleTarget = eclipse(bodies, sun, camera, sunDirection, distance, sunRadius);
    }

    /**
     * Fraction of the sun left visible from {@code camera} after bodies between the camera and the sun
     * cover it. A camera inside a body sees nothing. Also records the large body nearest to the sun's
     * disc as the occluder.
     */
    static float eclipse(List<CosmosBodyStateS2C> bodies, CosmosBodyStateS2C sun, Vec3 camera,
            Vec3 direction, double distance, double radius) {
        // Angular radius of the sun's disc; the min keeps asin inside its domain when the ratio
        // reaches 1.
        double sunAngle = Math.asin(Math.min(1.0, radius / distance));
        SpaceAtmosphere.sunAngle = Double.isFinite(sunAngle) ? sunAngle : 0;
        var occluded = 1.0f;
        occluder = false;
        double nearest = Double.MAX_VALUE; // smallest offset picks the occluder
        for (var body : bodies) {
            if (body == sun || body.remove() || body.state() == CosmosBodyState.DESTROYED) continue;
            double x = body.x() - camera.f_82479_, y = body.y() - camera.f_82480_, z = body.z() - camera.f_82481_;
            double depth = x * direction.f_82479_ + y * direction.f_82480_ + z * direction.f_82481_;
            // Only bodies lying ahead of the camera and nearer than the sun along the sun
            // direction can cover it.
            if (depth <= 0.0 || depth >= distance) continue;
            double bodyDistance = Math.sqrt(x * x + y * y + z * z);
            // A camera inside any body sees no sun, and no occluder is reported.
            if (bodyDistance <= body.radius()) {
                occluder = false;
                return 0f;
            }
            double bodyAngle = Math.asin(Math.min(1.0, body.radius() / bodyDistance));
            double angle = Math.acos(Mth.m_14008_(depth / bodyDistance, -1.0, 1.0));
            // Only bodies whose disc is more than 1.5 times the sun's count as the occluder. The
            // offset is the gap between the body's edge and the sun's centre in sun radii,
            // negative once the centre is behind the disc, and is kept between −8 and 2.
            if (sunAngle > 1.0e-6 && bodyAngle > sunAngle * 1.5) {
                double offset = (angle - bodyAngle) / sunAngle;
                if (offset < 2 && offset > -8 && offset < nearest && Double.isFinite(offset)) {
                    nearest = offset;
                    occluder = true;
                    occluderX = x / bodyDistance;
                    occluderY = y / bodyDistance;
                    occluderZ = z / bodyDistance;
                    occluderAngle = bodyAngle;
                    occluderOffset = offset;
                }
            }
            // The discs do not overlap.
            if (angle >= bodyAngle + sunAngle) continue;
            // Overlap ramps from 0 at touching to 1 when one disc is fully inside the other. The
            // squared size ratio limits a smaller body's effect to its relative area: a body half
            // the sun's size, fully inside, leaves 0.75 visible.
            double exposed = Mth.m_14008_((bodyAngle + sunAngle - angle)
                    / (2.0 * Math.min(bodyAngle, sunAngle)), 0.0, 1.0);
            occluded *= (float) (1.0 - exposed * Math.min(1.0, (bodyAngle * bodyAngle) / (sunAngle * sunAngle)));
            // Below 1% the sun counts as hidden, and later bodies multiply a zero.
            if (occluded < 0.01f) occluded = 0f;
        }
        return Float.isFinite(occluded) ? occluded : 0f;
    }

    /** Fills four eclipse lens weights for an occluder offset measured in sun radii. */
    static void eclipseLens(double u, float[] s) {
        // A non-finite offset is handled as 50, far from every lens band.
        float v = Double.isFinite(u) ? (float) Mth.m_14008_(u, -50, 50) : 50f;
        s[0] = smooth(-4.0F, -1.0F, v) * (1.0F - smooth(0.5F, 1.6F, v));
        s[1] = smooth(-1.35F, -0.95F, v) * (1.0F - smooth(-0.55F, -0.05F, v));
        s[2] = smooth(-5.0F, -1.6F, v) * (1.0F - smooth(-1.0F, -0.35F, v));
        s[3] = smooth(-4.5F, -1.2F, v) * (1.0F - smooth(0.2F, 1.4F, v));
    }

    /** Colour grade and exposure from closeness to the sun and distance into deep space, eased over time. */
    private static void grade(Vec3 camera, double dt) {
        // Distance to the sun in sun radii.
        double angle = hasSun ? sunDistance / sunRadius : 1.0e9;
        // near is 1 within 2.2 sun radii and 0 beyond 9.
        float near = 1.0F - smooth(2.2F, 9.0F, (float) Math.min(1.0e6, angle));
        sunProximity = hasSun ? near : 0f;
        // Far from the sun (or the origin without one) the grade shifts toward deep space.
        float distanceFromCanonicalStar = (float) Math.min(1.0e9, hasSun ? sunDistance : camera.m_82553_());
        // The deep-space shift is 0 below 110,000 units and full beyond 260,000.
        float recession = smooth(110_000.0F, 260_000.0F, distanceFromCanonicalStar);
        float targetR = 1.0F + 0.10F * near - 0.16F * recession;
        float targetG = 1.0F - 0.020F * near - 0.07F * recession;
        float targetB = 1.0F - 0.13F * near + 0.04F * recession;
        float targetExposure = 1.0F + 0.12F * near - 0.16F * recession;
        // The first grade, or a NaN left in the grade state, snaps straight to the targets.
        if (!graded || !Float.isFinite(gradeR + gradeG + gradeB + exposure)) {
            gradeR = targetR;
            gradeG = targetG;
            gradeB = targetB;
            exposure = targetExposure;
            graded = true;
            return;
        }
        // Eases with a 0.6 s time constant, frame-rate independent as with sunVisible.
        float k = (float) -Math.expm1(-dt / 0.600);
        gradeR += (targetR - gradeR) * k;
        gradeG += (targetG - gradeG) * k;
        gradeB += (targetB - gradeB) * k;
        exposure += (targetExposure - exposure) * k;
    }

    private static boolean graded;
    private static float gradeR = 1.0F;
    private static float gradeG = 1.0F;
    private static float gradeB = 1.0F;
    private static float exposure = 1.0F;

    static float smooth(float edge0, float edge1, float value) {
        float x = Mth.m_14036_((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Smoothstep: a value halfway between the edges gives 0.5, and ends are flat. Reversed
        // edges give a falling curve.
        return x * x * (3.0F - 2.0F * x);
    }

    public static void reset() {
        lastNanos = 0L;
        graded = false;
        // After reset the sun starts fully visible until the next readSun says otherwise.
        sunVisibleTarget = sunVisible = 1.0F;
        darkness = 0.0F;
        gaze = 0f;
        occluder = false;
    }
}
