package com.dragonminez.champions.npc.whis.client;

import com.dragonminez.champions.npc.whis.WhisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Vultos translúcidos do Whis.
 * <ul>
 * <li>No {@code p2_flurry}: um vulto por ponto de {@link #SPOTS}, cada um
 * aparecendo no seu instante e sumindo aos poucos.</li>
 * <li>No {@code fly_fast} sem gesto: um rastro de 3 vultos atrás dele,
 * esmaecendo com a distância.</li>
 * </ul>
 * O corpo inteiro é redesenhado com o root deslocado pro ponto do vulto e
 * restaurado depois.
 */
public class WhisFantasmas<T extends WhisEntity> extends GeoRenderLayer<T> {

    // Posições dos vultos no espaço do root durante o flurry.
    private static final float[][] SPOTS = { {0f, 0f, 0f}, {-7f, 1.0f, -5f}, {6f, 2.4f, -7f}, {-3f, 3.2f, 3f}, {5f, 0.8f, -2f} };
    /** Quando cada vulto aparece, em segundos desde o início do gesto. */
    private static final float[] SAI = {0.18f, 0.54f, 0.9f, 1.26f, 1.62f};
    /** Quanto tempo cada vulto dura, em segundos. */
    private static final float VIDA = 0.45f;

    /** Deslocamento vertical somado aos spots do flurry. */
    private static final float HOVER = 3.8000002f;

    /**
     * Per entity id, this holds the hash of the last gesture seen (null counts as 0) and the agora
     * at which it started.
     */
    private final Map<Integer, float[]> inicio = new HashMap<>();

    public WhisFantasmas(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, T whis, BakedGeoModel model, RenderType corpoOld, MultiBufferSource buffers,
            VertexConsumer corpo, float parcial, int light, int overlay) {
        String gesto = whis.gestoAtual();
        float agora = whis.f_19797_ + parcial;
        float[] inicioAtual = inicio.get(whis.m_19879_());
        int hash = gesto == null ? 0 : gesto.hashCode();
        // Any change of gesture, including to or from null, restarts the clock used by the flurry
        // timings.
        if (inicioAtual == null || Float.floatToRawIntBits(inicioAtual[0]) != hash) {
            // gesto novo: marca o instante em que ele começou
            inicioAtual = new float[] { Float.intBitsToFloat(hash), agora };
            inicio.put(whis.m_19879_(), inicioAtual);
        }
        if (inicio.size() > 64)
            inicio.clear(); // barreira contra o mapa crescer sem limite
        // Without a root bone nothing is drawn, because every ghost works by moving that bone.
        GeoBone raiz = model.getBone("root").orElse(null);
        if (raiz == null)
            return;
        if ("p2_flurry".equals(gesto)) {
            // Dividing by 20 matches SAI and VIDA, which are in seconds. For example, 11 units
            // after the start gives 0.55 s, so ghost 0 (0.18–0.63 s) and ghost 1 (from 0.54 s)
            // both show.
            float tempo = (agora - inicioAtual[1]) / 20f;
            for (int i = 0; i < SPOTS.length; i++) {
                float idade = tempo - SAI[i];
                if (idade < 0f || idade > VIDA)
                    continue;
                // Alpha falls linearly from 0.42 at birth to 0 at VIDA. Halfway, at 0.225 s, it is
                // 0.21.
                float alfa = 0.42f * (1f - idade / VIDA);
                fantasma(pose, whis, model, buffers, parcial, light, raiz,
                        SPOTS[i][0], SPOTS[i][1] + HOVER, SPOTS[i][2], alfa);
            }
        } else if ("fly_fast".equals(whis.baseAtual()) && gesto == null) {
            // Rastro do fly_fast: 3 vultos atrás dele, mais fracos quanto mais distantes.
            for (int k = 1; k <= 3; k++) {
                // Each copy sits 7 further back on Z with alpha 0.26/k, giving 0.26, 0.13 and
                // about 0.087.
                fantasma(pose, whis, model, buffers, parcial, light, raiz,
                        raiz.getPosX(), raiz.getPosY(), raiz.getPosZ() + 7f * k, 0.26f / k);
            }
        }
    }

    private void fantasma(PoseStack pose, T whis, BakedGeoModel model, MultiBufferSource buffers, float parcial,
            int light, GeoBone raiz, float x, float y, float z, float alfa) {
        // The root is moved in place for the redraw, so its position must be saved first.
        float px = raiz.getPosX(), py = raiz.getPosY(), pz = raiz.getPosZ();
        raiz.setPosX(x);
        raiz.setPosY(y);
        raiz.setPosZ(z);
        try {
            // RenderType translúcido + alpha no reRender.
            RenderType verdade = RenderType.m_110473_(getTextureResource(whis));
            // fora da aura: o vulto não deve gerar aura própria.
            WhisAuraPonte.foraDaAura(() -> getRenderer().reRender(model, pose, buffers, whis, verdade,
                    buffers.m_6299_(verdade), parcial, light, OverlayTexture.f_118083_,
                    0.72f, 0.90f, 1.00f, alfa));
        } finally {
            // This is restored in finally so that a failing redraw never leaves the root displaced
            // for the rest of the rendering.
            raiz.setPosX(px);
            raiz.setPosY(py);
            raiz.setPosZ(pz);
        }
    }
}
