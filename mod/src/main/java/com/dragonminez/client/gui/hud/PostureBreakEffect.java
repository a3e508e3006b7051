/*
 * Builds the posture-break burst as geometry and hands each quad to a Quad callback, so the caller
 * decides how to render it. Progress runs from 0 up to just below 1: a flash over the bar comes
 * first, and unless motion is reduced, two spreading arms, tilted shards and, outside low quality,
 * diamond sparks follow. The shapes spread out as progress grows and fade away toward the end.
 */
package com.dragonminez.client.gui.hud;

public final class PostureBreakEffect {
    private PostureBreakEffect() {
    }

    public static void paint(Quad quad, float x, float y, float width, float height,
                             float progress, boolean reducedMotion, boolean qualityLow) {
        if (!Float.isFinite(progress) || progress < 0f || progress >= 1f
                || width <= 0f || height <= 0f) return;
        // attack reaches 1 after 4.5% of progress while recoil decays exponentially, so the flash
        // peaks early: at 0.045, strike is about 0.465.
        float attack = Math.min(1f, progress / 0.045f);
        float recoil = (float) Math.exp(-progress * 17.0f);
        float strike = attack * recoil;
        rect(quad, x + 1f, y + 1f, width - 2f, Math.max(1f, height - 2f),
                color(0xfff2dc, strike * 0.80f));
        // Reduced motion keeps only the flash.
        if (reducedMotion) return;

        // An ease-out cubic spread, already 0.875 at progress 0.5.
        float breakSpread = 1f - (float) Math.pow(1f - progress, 3d);
        float fade = (1f - progress) * (1f - progress);
        float cy = y + height * 0.5f, cx = x + width * 0.5f;
        // side -1 draws the left arm and +1 the right, each reaching up to 46% of the width from
        // the centre.
        for (int side = -1; side <= 1; side += 2) {
            float armX = cx + side * (width * 0.46f) * breakSpread;
            rect(quad, Math.min(cx, armX), cy - 1.1f, Math.abs(armX - cx), 0.55f,
                    color(0xffc7a4, fade * 0.40f));
            rect(quad, armX - 1f, y - 1.5f, 2f, height + 3f,
                    color(0xffe5c3, fade * 0.65f));
        }
        int shards = qualityLow ? 4 : 10;
        for (int i = 0; i < shards; i++) {
            // Shards sit at evenly spaced centres, for example 0.125, 0.375, 0.625 and 0.875 with
            // four shards, and are pushed outward from the middle.
            float portion = (i + 0.5f) / shards;
            float side = portion < 0.5f ? -1f : 1f;
            float sx = x + width * portion + side * breakSpread * (2 + (i % 3));
            float sy = cy + (i % 2 == 0 ? -1 : 1) * breakSpread * (2f + (i % 3) * 0.8f);
            float length = Math.min(4f, width / shards * 0.28f) * (1f - progress * 0.70f);
            float thickness = 0.55f * (1f - progress * 0.50f);
            float angle = (i % 2 == 0 ? 1 : -1) * (0.18f + breakSpread * 0.60f);
            float dx = (float) Math.cos(angle) * length, dy = (float) Math.sin(angle) * length;
            int shardColor = color(i % 3 == 0 ? 0xfff1dc : 0xffab88, fade * 0.75f * attack);
            // Each shard is a parallelogram: a line at angle ± a few tenths of a radian, thickened
            // vertically by thickness.
            quad.draw(sx - dx, sy - dy - thickness, sx + dx, sy + dy - thickness,
                    sx + dx, sy + dy + thickness, sx - dx, sy - dy + thickness, shardColor);

            if (!qualityLow) {
                float pixelY = cy - 1f - breakSpread * (2 + i % 4);
                float pixelX = x + width * portion + side * breakSpread * 4f;
                // sin(π·progress) peaks at mid-animation, so sparks appear after the flash and are
                // gone by the end.
                float spark = (float) Math.sin(Math.PI * progress) * fade * 0.65f;
                quad.draw(pixelX, pixelY - 0.8f, pixelX + 0.65f, pixelY,
                        pixelX, pixelY + 0.8f, pixelX - 0.65f, pixelY,
                        color(0xffead0, spark));
            }
        }
    }

    private static void rect(Quad quad, float x, float y, float w, float h, int color) {
        quad.draw(x, y, x + w, y, x + w, y + h, x, y + h, color);
    }

    private static int color(int rgb, float alpha) {
        // rgb is not masked, so it must be a 24-bit colour; every constant passed here is.
        return (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | rgb;
    }

    @FunctionalInterface
    public interface Quad {
        void draw(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int color);
    }
}
