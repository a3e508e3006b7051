/*
 * Client-side registry where named sources request a darkness level and a backdrop, each kept in
 * its own map capped at 16 sources. Darkness requests combine by taking the strongest.
 * externalDarkness eases one shared value towards that target using the wall-clock time between
 * its calls, so the easing speed depends on how often it is called. Backdrops are immutable
 * records built from space() and the with methods, which sanitise each field, and the most
 * recently set backdrop wins.
 */
package com.dragonminez.champions.cosmos.client;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SpaceAtmosphereApi {
    private static final int MAX_SOURCES = 16;
    private static final double EASE_SECONDS = 0.25D;

    private static final Map<String, Float> SOURCES = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Backdrop> BACKDROPS = new LinkedHashMap<>();

    /**
     * Current eased darkness and the nanoTime of the previous externalDarkness call; a zero
     * lastNanos marks that no call has happened yet.
     */
    private static float eased;
    private static long lastNanos;

    private SpaceAtmosphereApi() {}

    public static void setExternalDarkness(String source, float amount) {
        if (source == null || source.isEmpty()) return;
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            SOURCES.remove(source);
            return;
        }
        // When 16 sources exist, a new source is silently dropped, but existing sources can still
        // change their value.
        if (!SOURCES.containsKey(source) && SOURCES.size() >= MAX_SOURCES) return;
        SOURCES.put(source, Math.min(1.0F, amount));
    }

    public static void clearExternalDarkness(String source) {
        SOURCES.remove(source);
    }

    public static void clearAll() {
        SOURCES.clear();
        BACKDROPS.clear();
        eased = 0.0F;
        lastNanos = 0L;
    }

    public static float externalDarknessTarget() {
        float max = 0.0F;
        // Maximum over all sources, or 0 when there are none; for example, requests of 0.3 and 0.8
        // give 0.8.
        for (float value : SOURCES.values()) max = Math.max(max, value);
        return max;
    }

    public static float externalDarkness() {
        long now = System.nanoTime();
        // The first call after start or clearAll uses dt = 1 s and moves 1 - e^-4, about 98%, of
        // the way. Later gaps are capped at 0.25 s, so even after a stall one call moves at most 1
        // - e^-1, about 63%.
        double dt = lastNanos == 0L ? 1.0D : Math.min(EASE_SECONDS, (now - lastNanos) / 1_000_000_000.0D);
        lastNanos = now;
        float target = externalDarknessTarget();
        // Exponential easing towards the strongest requested darkness
        eased += (target - eased) * (float) (1.0D - Math.exp(-dt / EASE_SECONDS));
        // Snaps to exactly 0 once a fade-out drops below 0.002, and jumps to the target if the
        // value ever becomes non-finite.
        if (!Float.isFinite(eased) || (target == 0.0F && eased < 0.002F)) {
            eased = target == 0.0F ? 0.0F : target;
        }
        return eased;
    }

    public record Backdrop(float darkness, float tintRed, float tintGreen, float tintBlue,
                           float yawDegrees, float spinDegreesPerSecond,
                           boolean bodies, boolean dust,
                           float sunYaw, float sunPitch, float sunStrength) {
        public static Backdrop space() {
            // Neutral starting point: no darkness, white tint, no rotation or sun, dust on and
            // bodies off.
            return new Backdrop(0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, false, true, 0.0F, 0.0F, 0.0F);
        }

        public Backdrop withDarkness(float value) {
            return new Backdrop(clamp(value), tintRed, tintGreen, tintBlue, yawDegrees,
                    spinDegreesPerSecond, bodies, dust, sunYaw, sunPitch, sunStrength);
        }

        public Backdrop withTint(float red, float green, float blue) {
            return new Backdrop(darkness, tint(red), tint(green), tint(blue), yawDegrees,
                    spinDegreesPerSecond, bodies, dust, sunYaw, sunPitch, sunStrength);
        }

        public Backdrop withRotation(float yaw, float spinPerSecond) {
            return new Backdrop(darkness, tintRed, tintGreen, tintBlue, finite(yaw),
                    finite(spinPerSecond), bodies, dust, sunYaw, sunPitch, sunStrength);
        }

        public Backdrop withBodies(boolean value) {
            return new Backdrop(darkness, tintRed, tintGreen, tintBlue, yawDegrees,
                    spinDegreesPerSecond, value, dust, sunYaw, sunPitch, sunStrength);
        }

        public Backdrop withDust(boolean value) {
            return new Backdrop(darkness, tintRed, tintGreen, tintBlue, yawDegrees,
                    spinDegreesPerSecond, bodies, value, sunYaw, sunPitch, sunStrength);
        }

        public Backdrop withSun(float yaw, float pitch, float strength) {
            return new Backdrop(darkness, tintRed, tintGreen, tintBlue, yawDegrees,
                    spinDegreesPerSecond, bodies, dust, finite(yaw), finite(pitch), clamp(strength));
        }

        /**
         * clamp keeps darkness and sun strength within 0..1 and maps non-finite input to 0; tint
         * allows 0..2 and falls back to 1; finite replaces non-finite angles with 0.
         */
        private static float clamp(float v) { return Float.isFinite(v) ? Math.max(0.0F, Math.min(1.0F, v)) : 0.0F; }
        private static float tint(float v) { return Float.isFinite(v) ? Math.max(0.0F, Math.min(2.0F, v)) : 1.0F; }
        private static float finite(float v) { return Float.isFinite(v) ? v : 0.0F; }
    }

    public static void setBackdrop(String source, Backdrop backdrop) {
        if (source == null || source.isEmpty()) return;
        if (backdrop == null) {
            BACKDROPS.remove(source);
            return;
        }
        // Same cap rule as darkness: a new source is ignored once 16 exist, while a known source
        // is replaced.
        if (!BACKDROPS.containsKey(source) && BACKDROPS.size() >= MAX_SOURCES) return;
        // Re-insert so the most recently set backdrop comes last
        BACKDROPS.remove(source);
        BACKDROPS.put(source, backdrop);
    }

    public static void clearBackdrop(String source) {
        if (source != null) BACKDROPS.remove(source);
    }

    public static Backdrop backdrop() {
        Backdrop last = null;
        // Walks to the end of insertion order, which setBackdrop keeps as the most recently set;
        // returns null when no backdrop is registered.
        for (Backdrop b : BACKDROPS.values()) last = b;
        return last;
    }
}
