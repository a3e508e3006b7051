/*
 * Renders the main Recorte body and registers both Recorte renderers on the client. Drawing skips
 * invisible bodies, lowers the model by raizAbaixo, turns it by the client yaw and scales it
 * uniformly. It then hands off to BossGeoRenderer with yaw 0 and a fixed light. applyRotations is
 * emptied so that this turn is the only one. Both the base render type and the glow layer's type
 * pass through BossSemNevoa.tipo.
 */
package com.dragonminez.champions.bosses.recorte.cliente;

import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.recorte.RecorteEntidades;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class RecorteDesenho extends BossGeoRenderer<RecorteCorpoEntity> {
    public RecorteDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new RecorteModelo());
        // Camada de brilho, também sem névoa.
        addRenderLayer(new AutoGlowingGeoLayer<RecorteCorpoEntity>(this) {
            @Override
            protected net.minecraft.client.renderer.RenderType getRenderType(RecorteCorpoEntity t) {
                return BossSemNevoa.tipo(super.getRenderType(t));
            }
        });
        // Sem a sombra redonda padrão.
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(RecorteCorpoEntity ent, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        if (ent.m_20145_()) return; // invisível: não desenha
        // Desce a raiz até o chão.
        ps.m_85836_();
        ps.m_252880_(0f, -ent.raizAbaixo(), 0f);
        // O giro vem do yaw do cliente aqui; a super recebe yaw 0.
        ps.m_252781_(Axis.f_252436_.m_252977_(180f - (float) ent.yawCliente()));
        float esc = ent.escala();
        // The drop by raizAbaixo is applied before this uniform scale, so it stays in unscaled
        // units.
        ps.m_85841_(esc, esc, esc);
        // The finally block undoes the stack call above even if the super call throws, leaving the
        // PoseStack balanced for whatever is drawn next.
        try {
            super.m_7392_(ent, 0f, pt, ps, buf, 15728880);
        } finally {
            ps.m_85849_();
        }
    }

    @Override
    protected void applyRotations(RecorteCorpoEntity ent, PoseStack ps, float ageInTicks, float yaw, float pt) {
        // A rotação já é aplicada em m_7392_.
    }

    @Override
    public boolean m_6512_(RecorteCorpoEntity ent) { return false; }

    /** Tipo do vanilla, sem névoa. */
    @Override
    public net.minecraft.client.renderer.RenderType getRenderType(RecorteCorpoEntity ent, ResourceLocation tex, MultiBufferSource buf, float pt) {
        return BossSemNevoa.tipo(net.minecraft.client.renderer.RenderType.m_110458_(tex));
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registro {
        private Registro() {}
        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
            // Binds the body type to this renderer and the decoy type to RecorteBonecoDesenho, on
            // the mod bus and client side only.
            ev.registerEntityRenderer(RecorteEntidades.CORPO, RecorteDesenho::new);
            ev.registerEntityRenderer(RecorteEntidades.BONECO, RecorteBonecoDesenho::new);
        }
    }
}
