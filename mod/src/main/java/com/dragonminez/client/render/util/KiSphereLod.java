package com.dragonminez.client.render.util;

import org.joml.Matrix4f;

/**
 * Malha de esfera do Ki por tamanho projetado: esferas pequenas na tela usam
 * malhas mais leves.
 */
public final class KiSphereLod {

    /** Abaixo destes raios projetados (pixels da tela) a esfera usa o nivel mais barato. */
    public static final float PIXELS_ALTO = 12.0F;
    /**
     * Radii of at least 4 px but under 12 px get level 1. Anything under 4 px gets level 2.
     */
    public static final float PIXELS_MEDIO = 4.0F;

    /** Niveis 0 (full), 1 (intermediario) e 2 (minimo) via KiMeshFactory. */
    public static final int[][] MALHAS = {{32, 16}, {16, 8}, {10, 6}};

    private KiSphereLod() {}

    /**
     * Pixels por unidade de raio/distancia a partir da projecao; 0 se a projecao
     * ou a altura forem invalidas ou a projecao nao for perspectiva.
     */
    public static float pixelScale(Matrix4f projection, int screenHeight) {
        if (projection == null || screenHeight <= 0) {
            return 0.0F;
        }
        float m11 = Math.abs(projection.m11());
        // Requires m23 close to -1, which a perspective projection has. An orthographic one has 0
        // there and yields 0.
        if (m11 > 0.0F && Float.isFinite(m11) && !(Math.abs(projection.m23() + 1.0F) > 0.001F)) {
            // For a 70 degree vertical field of view, m11 ≈ 1.428; at height 1080 this gives ≈ 771
            // px per unit radius at distance 1.
            return m11 * screenHeight * 0.5F;
        }
        return 0.0F;
    }

    /**
     * Raio projetado em pixels, usando a maior escala entre os eixos da matriz e a
     * distancia da translacao. {@code pixelScale} = {@link #pixelScale(Matrix4f, int)};
     * infinito quando a escala e invalida ou a camera esta perto da esfera.
     */
    public static float pixelRadius(Matrix4f pose, float pixelScale) {
        // Written negated so that a NaN scale also gives infinity and thus level 0.
        if (!(pixelScale > 0.0F)) {
            return Float.POSITIVE_INFINITY;
        }
        float sx = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01() + pose.m02() * pose.m02());
        float sy = (float) Math.sqrt(pose.m10() * pose.m10() + pose.m11() * pose.m11() + pose.m12() * pose.m12());
        float sz = (float) Math.sqrt(pose.m20() * pose.m20() + pose.m21() * pose.m21() + pose.m22() * pose.m22());
        // Raio conservador: o maior eixo.
        float raio = Math.max(sx, Math.max(sy, sz));
        float dist = (float) Math.sqrt(pose.m30() * pose.m30() + pose.m31() * pose.m31() + pose.m32() * pose.m32());
        if (!Float.isFinite(raio) || !Float.isFinite(dist)) {
            return Float.POSITIVE_INFINITY;
        }
        // Within twice the radius the result is infinity, so level 0.
        if (dist <= raio * 2.0F) {
            // Camera perto ou dentro da esfera: usa a malha completa.
            return Float.POSITIVE_INFINITY;
        }
        // With radius 0.5 and scale 771: distance 20 gives ≈ 19.3 px (level 0), and distance 60
        // gives ≈ 6.4 px (level 1).
        return raio / dist * pixelScale;
    }

    /** Nivel de malha (0 full, 1, 2 minimo) para a matriz e a escala dada. */
    public static int level(Matrix4f pose, float pixelScale) {
        float px = pixelRadius(pose, pixelScale);
        if (px >= PIXELS_ALTO) return 0;
        if (px >= PIXELS_MEDIO) return 1;
        return 2;
    }
}
