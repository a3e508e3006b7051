package com.dragonminez.client.gui.hud;

/**
 * Colour and aura values of the portrait HUD. Plain data without Minecraft types.
 */
public record PortraitHudTheme(
        int acc,
        int acc2,
        int aura,
        float flames,     // flame intensity 0.0 (off) .. 1.0 (full)
        boolean lightning,
        int lightningColor,
        boolean divine,
        boolean transformed,
        int stack,
        String key
) {
    public static final int NEUTRAL = 0x6EC3CE;

    /** Neutral look used at base form. */
    public static final PortraitHudTheme BASE = new PortraitHudTheme(
            NEUTRAL, mix(NEUTRAL, 0xFFFFFF, 0.62f), 0x3AA7C4,
            0f, false, 0, false, false, 0, "base");

    /**
     * Builds the look from one transformation spec. The accents fall back to neutral unless
     * active; the aura takes the source colour while active or when the intensity exceeds 0.3.
     */
    public static PortraitHudTheme of(boolean active, int rgb, float intensity, boolean lightning,
                                      int lightningRgb, boolean divine, int stack, String key) {
        // Alpha bits of the input are dropped.
        int source = rgb & 0xFFFFFF;
        int acc = active ? legible(source) : NEUTRAL;
        // A NaN intensity fails the comparison, so the aura stays neutral unless active.
        int aura = active || intensity > 0.3f ? legible(source) : 0x3AA7C4;
        float flames = (Float.isFinite(intensity)) ? Math.max(0f, Math.min(1f, intensity)) : 0f;
        // A lightning colour of 0 means unset and uses the accent lightened 70%, so pure black
        // can't be chosen.
        return new PortraitHudTheme(acc, mix(acc, 0xFFFFFF, 0.62f), aura, flames,
                lightning && active, lightningRgb == 0 ? mix(acc, 0xFFFFFF, 0.70f) : legible(lightningRgb & 0xFFFFFF),
                divine && active, active, stack & 0xFFFFFF, key == null ? "" : key);
    }

    /** Keeps dark colours readable by blending them toward white. Bounded loop. */
    public static int legible(int rgb) {
        int c = rgb & 0xFFFFFF;
        // Up to 12 steps of 14% toward white until luma reaches 0.46. Pure black stops after five
        // steps at grey 135 (0x878787).
        for (int i = 0; i < 12 && luma(c) < 0.46f; i++) c = mix(c, 0xFFFFFF, 0.14f);
        return c;
    }

    public static float luma(int rgb) {
        // Rec. 601 weights, giving 0..1.
        return (0.299f * ((rgb >> 16) & 255) + 0.587f * ((rgb >> 8) & 255)
                + 0.114f * (rgb & 255)) / 255f;
    }

    /** Per-channel linear RGB blend; {@code t} is clamped to 0..1. */
    public static int mix(int a, int b, float t) {
        // A NaN t counts as 0 and returns a's colour. The result carries no alpha bits.
        float p = Float.isFinite(t) ? Math.max(0f, Math.min(1f, t)) : 0f, q = 1f - p;
        return (Math.round(((a >> 16) & 255) * q + ((b >> 16) & 255) * p) << 16)
                | (Math.round(((a >> 8) & 255) * q + ((b >> 8) & 255) * p) << 8)
                | Math.round((a & 255) * q + (b & 255) * p);
    }

    /** Blends two themes; the discrete values switch to the later theme at the halfway point. */
    public static PortraitHudTheme lerp(PortraitHudTheme a, PortraitHudTheme b, float t) {
        // Returns b when a is null even if b is also null. key always comes from b.
        if (a == null || t >= 1f) return b;
        if (b == null || t <= 0f) return a;
        PortraitHudTheme later = t < 0.5f ? a : b;
        return new PortraitHudTheme(
                mix(a.acc, b.acc, t), mix(a.acc2, b.acc2, t), mix(a.aura, b.aura, t),
                a.flames + (b.flames - a.flames) * t, later.lightning, later.lightningColor,
                later.divine, later.transformed, later.stack, b.key);
    }

    /** Lenient {@code #RRGGBB} reader. */
    public static int hex(String value, int fallback) {
        if (value == null) return fallback;
        String v = value.trim();
        if (v.startsWith("#")) v = v.substring(1);
        if (v.length() != 6) return fallback;
        // "#1a2B3c" reads as 0x1A2B3C; a length other than six characters falls back.
        try { return Integer.parseInt(v, 16) & 0xFFFFFF; } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
