/*
 * Places an aura's lightning bolts as transform matrices and supplies per-bolt flicker, glow
 * strength and size limits. The seed changes every 2 game ticks while active and every 20
 * otherwise. place draws every value from a Random built on that seed, so within one seed window
 * the same bolts come back each frame; out must hold at least count matrices.
 */
package com.dragonminez.champions.client.aura;

import java.util.List;
import java.util.Random;

import org.joml.Matrix4f;

public final class ChampionsAuraLightning {

    private ChampionsAuraLightning() {
    }

    public static final List<String> UNIFORMS = List.of(
            "ModelViewMat", "ProjMat", "time", "speedModifier", "widthMul", "color1", "color2", "alp1", "glowPass");

    public static final float GLOW_WIDTH = 4.0F;
    public static final float CORE_WIDTH = 1.5F;

    public static long seed(int entityId, long gameTime, boolean active) {
        // Entity 5 at tick 41 gives 25 when active and 7 otherwise.
        return entityId + gameTime / (active ? 2L : 20L);
    }

    public static void place(long seed, int count, boolean active, boolean firstPerson,
                             float bbHeight, float maxScale, Matrix4f[] out) {
        Random random = new Random(seed);
        float spread = active ? 1.8F : 1.2F;
        for (int i = 0; i < count; i++) {
            Matrix4f m = out[i].identity();

            float y = random.nextFloat() * bbHeight;
            if (firstPerson) {
                y *= 0.4F;
                m.translate(0.0F, -0.3F, 0.6F);
            }

            float x = (random.nextFloat() - 0.5F) * spread;
            float z = (random.nextFloat() - 0.5F) * spread;
            m.translate(x, y, z);

            m.rotateY(random.nextFloat() * 360.0F * ((float) Math.PI / 180.0F));
            m.rotateZ((90.0F + (random.nextFloat() - 0.5F) * 40.0F) * ((float) Math.PI / 180.0F));

            float scale = 0.15F + random.nextFloat() * maxScale;
            m.scale(scale, scale, scale);
        }
    }

    //Piscar próprio de cada raio, pela semente e pelo índice
    public static float pisca(long seed, int i) {
        return 0.85F + 0.3F * ChampionsAuraMath.hash((int) (seed * 977L) + i * 131 + 7);
    }

    public static float glowStrength(float light) {
        // Light clamped to 0..1 moves the glow from 0.7 down to 0.35.
        return 0.7F - 0.35F * ChampionsAuraMath.clamp(light, 0.0F, 1.0F);
    }

    public static float maxScale(boolean active, float boost) {
        // Active with boost 1 gives 0.5 times 1.65, which is 0.825.
        return (active ? 0.5F : 0.25F) * (1.0F + boost * 0.65F);
    }
}
