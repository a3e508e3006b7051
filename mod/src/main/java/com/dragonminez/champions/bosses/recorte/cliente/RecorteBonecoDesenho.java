/*
 * Draws the decoy through BossGeoRenderer with RecorteBonecoModelo and an auto-glowing layer on
 * top. It uses a fixed light value in place of the world's light and builds its render type from
 * the texture alone.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.recorte.RecorteBonecoEntity;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer do boneco: brilho pleno, camada de brilho automática e sem nome
 *  flutuante. */
public final class RecorteBonecoDesenho extends BossGeoRenderer<RecorteBonecoEntity> {
    public RecorteBonecoDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new RecorteBonecoModelo());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // RecorteDesenho sets this field to zero to drop the default round shadow; here it keeps a
        // small 0.35 one.
        f_114477_ = 0.35F;
    }

    @Override
    public void m_7392_(RecorteBonecoEntity ent, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // The incoming light argument is discarded for the constant 15728880, so the decoy is lit
        // the same wherever it stands.
        super.m_7392_(ent, yaw, pt, ps, buf, 15728880);
    }

    @Override
    public boolean m_6512_(RecorteBonecoEntity ent) { return false; }

    @Override
    public RenderType getRenderType(RecorteBonecoEntity ent, ResourceLocation tex, MultiBufferSource buf, float pt) {
        return RenderType.m_110458_(tex);
    }
}
