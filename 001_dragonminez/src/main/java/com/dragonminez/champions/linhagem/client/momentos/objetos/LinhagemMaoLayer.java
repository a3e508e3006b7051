package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.dragonminez.champions.fight.client.FightClock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Desenha, no osso da mão direita do modelo, os objetos registrados em {@link #MAO} para a
 *  entidade, via {@link LinhagemObjetos#desenharAqui}. Qualquer falha desliga a camada. */
public class LinhagemMaoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /** Objetos da mão por id de entidade; só LIDO no render. */
    static final Map<Integer, LinhagemObjetos.Obj[]> MAO = new HashMap<>();
    /**
     * Static, so one failure turns the layer off for every renderer and entity. Nothing shown here
     * turns it back on.
     */
    private static boolean desligada;

    public LinhagemMaoLayer(GeoRenderer<T> renderer) { super(renderer); }

    public static void falhou(Throwable erro) {
        desligada = true;
        LogUtils.getLogger().warn("[Linhagem] camada da mão desligada: {}", erro.toString());
    }

    @Override
    public void renderForBone(PoseStack pose, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource buffers, VertexConsumer buffer,
                              float parcial, int luz, int overlay) {
        if (desligada || MAO.isEmpty() || !"right_hand_item".equals(bone.getName())) return;
        if (!(animatable instanceof Entity e)) return;
        // The array needs at least two entries. A shorter one throws inside the try and turns the
        // layer off.
        LinhagemObjetos.Obj[] o = MAO.get(e.m_19879_());  // lookup direto pelo id da entidade
        if (o == null) return;
        // Read once so both objects animate from the same instant.
        float now = com.dragonminez.champions.fight.client.FightClock.now();
        pose.m_85836_();
        try {
            RenderUtils.translateToPivotPoint(pose, bone);
            // o primeiro objeto usa a luz do ambiente; o segundo, luz máxima
            LinhagemObjetos.desenharAqui(o[0], pose, buffers, luz, 1.0f, now);
            LinhagemObjetos.desenharAqui(o[1], pose, buffers, 15728880, 1.0f, now);
        } catch (RuntimeException | LinkageError erro) {
            falhou(erro);
        } finally {
            // Runs even after a failure, so the pose pushed above is always popped and the stack
            // stays balanced.
            pose.m_85849_();
            // volta a pedir o buffer do tipo de render desta camada
            buffers.m_6299_(renderType);
        }
    }
}
