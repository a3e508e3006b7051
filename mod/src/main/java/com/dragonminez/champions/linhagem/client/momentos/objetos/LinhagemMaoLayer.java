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

/**
 * Camada que desenha os objetos da mão no bone {@code right_hand_item} das entidades que estão em {@link #MAO}.
 */
public class LinhagemMaoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /** Objetos da mão por id de entidade: [0] com a luz do mundo, [1] em brilho máximo. */
    static final Map<Integer, LinhagemObjetos.Obj[]> MAO = new HashMap<>();
    private static boolean desligada;

    public LinhagemMaoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** Qualquer erro de render desliga SÓ esta camada. */
    public static void falhou(Throwable erro) {
        // Nothing in this class turns the layer back on.
        desligada = true;
        LogUtils.getLogger().warn("[Linhagem] camada da mão desligada: {}", erro.toString());
    }

    @Override
    public void renderForBone(PoseStack pose, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource buffers, VertexConsumer buffer,
                              float parcial, int luz, int overlay) {
        // Cheap exits first: the layer is off, no entity has hand objects, the bone is not the
        // hand bone, or the animatable is not an entity.
        if (desligada || MAO.isEmpty() || !"right_hand_item".equals(bone.getName())
                || !(animatable instanceof Entity e)) return;
        LinhagemObjetos.Obj[] o = MAO.get(e.m_19879_());
        if (o == null) return;
        float now = FightClock.now();
        // Balanced by the call in finally, which runs even when drawing fails.
        pose.m_85836_();
        try {
            // Objects are drawn relative to the hand bone's pivot.
            RenderUtils.translateToPivotPoint(pose, bone);
            LinhagemObjetos.desenharAqui(o[0], pose, buffers, luz, 1f, now);
            // 15728880 = luz máxima
            LinhagemObjetos.desenharAqui(o[1], pose, buffers, 15728880, 1f, now);
        } catch (RuntimeException | LinkageError erro) {
            falhou(erro);
        } finally {
            pose.m_85849_();
            // Volta ao buffer do render type do modelo para o resto do desenho.
            buffers.m_6299_(renderType);
        }
    }
}
