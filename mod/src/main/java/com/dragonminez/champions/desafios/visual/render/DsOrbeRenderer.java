package com.dragonminez.champions.desafios.visual.render;

import com.dragonminez.champions.desafios.conteudo.entidade.OrbeEntity;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renderer das orbes: coluna de luz, núcleo brilhante com halo e anel no chão. A cor vem de
 * {@code cor()} ou, sem ela, do {@code tipo}.
 */
@OnlyIn(Dist.CLIENT)
public class DsOrbeRenderer extends EntityRenderer<OrbeEntity> {

    public DsOrbeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.15f;
    }

    @Override
    public ResourceLocation m_5478_(OrbeEntity e) {
        return DsMalhas.BRANCO;
    }

    /** Cor final da orbe: a do efeito se houver, caso contrário a do tipo. */
    public static int corDe(OrbeEntity e) {
        // A color of 0 or 0xFFFFFF counts as unset, so the type decides.
        int c = e.cor();
        if (c != 0 && c != 0xFFFFFF) return c;
        // "ki" and "barreira" share a color, and any other type falls back to green.
        return switch (e.tipo()) {
            case "ki" -> 0x6FA8FF;
            case "kaioken" -> 0xFF9A3C;
            case "barreira" -> 0x6FA8FF;
            case "onda_choque" -> 0xFFD54A;
            default -> 0x6FE3A1;
        };
    }

    @Override
    public void m_7392_(OrbeEntity e, float yaw, float parcial, PoseStack ps, MultiBufferSource buf, int luz) {
        // Ticks plus the partial tick, converted to seconds.
        float t = (e.f_19797_ + parcial) / 20f;
        int cor = corDe(e);
        Vec3 pos = e.m_20318_(parcial);
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();
        Vector3f dir = new Vector3f((float) (cam.f_82479_ - pos.f_82479_), (float) (cam.f_82480_ - pos.f_82480_), (float) (cam.f_82481_ - pos.f_82481_));

        VertexConsumer l = buf.m_6299_(DsDesenho.luz());
        // The stack is never pushed here, so all parts share the entity-origin matrix.
        Matrix4f m = ps.m_85850_().m_252922_();

        // coluna de luz subindo do chão
        float y = 0.6f + 0.10f * (float) Math.sin(t * 2.4);
        // The pulse swings between 0.7 and 1.0.
        float p = 0.85f + 0.15f * (float) Math.sin(t * 6f);
        // A wide, faint column to 2.6 and a narrow, brighter one to 2.2. Both fade to zero alpha
        // at the top.
        DsMalhas.linha(l, m, new float[]{0, 0, 0}, new float[]{0, 2.6f, 0}, 0.22f,
                DsDesenho.argb(0.35f, cor), DsDesenho.argb(0f, cor), dir);
        DsMalhas.linha(l, m, new float[]{0, 0, 0}, new float[]{0, 2.2f, 0}, 0.06f,
                DsDesenho.argb(0.7f, DsDesenho.mix(cor, 0xFFFFFF, 0.5f)), DsDesenho.argb(0f, cor), dir);

        // núcleo + halo de energia (dois brilhos voltados à câmera) + anel girando
        DsMalhas.brilho(l, m, 0, y, 0, 0.75f * p, DsDesenho.argb(0.32f, cor), dir);
        DsMalhas.brilho(l, m, 0, y, 0, 0.28f, DsDesenho.argb(0.95f, DsDesenho.mix(cor, 0xFFFFFF, 0.65f)), dir);
        DsMalhas.anel(l, m, y, 0.36f, 0.42f, DsDesenho.argb(0.7f, cor), DsDesenho.argb(0.2f, cor), 28, t * 2f);
        // anel no chão
        DsMalhas.anel(buf.m_6299_(DsDesenho.chaoLuz()), m, 0.04f, 0.45f, 0.6f, DsDesenho.argb(0.55f * p, cor), DsDesenho.argb(0f, cor), 28, 0);

        super.m_7392_(e, yaw, parcial, ps, buf, luz);
    }
}
