/*
 * Replaces the item-entity renderer. It draws entities that EsferasMundoFx.gerenciada accepts as a
 * bobbing 3D ball and hands all others to the standard ItemEntityRenderer. The ball's height is
 * based on the block level below the entity, plus a sine bob from flutua with a per-entity phase.
 * If EsferaModelo3D.noMundo reports that it drew nothing, the item stack is drawn spinning and
 * full-bright instead.
 */
package com.dragonminez.champions.esferas;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EsferaItemRender extends ItemEntityRenderer {

    /**
     * Kept so the fallback path can reach the item renderer.
     */
    private final EntityRendererProvider.Context ctx;

    public EsferaItemRender(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * LOWEST priority makes this handler run after higher-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registrar(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(EntityType.f_20461_, EsferaItemRender::new);
    }

    // flutuacao: sobe e desce suavemente, com fase propria por entidade
    static double flutua(ItemEntity it, float parcial) {
        // Time is in seconds from a millisecond clock. The entity id mod 17 shifts the phase in
        // steps of 0.37 s, so neighbouring items do not bob in sync.
        double t = Util.m_137550_() / 1000.0 + (it.m_19879_() % 17) * 0.37;
        // The height swings between 0.47 and 0.63 with a 2.4 s period.
        return 0.55 + 0.08 * Math.sin(t * Math.PI * 2 / 2.4);
    }

    static Vec3 centro(ItemEntity it, float parcial) {
        Vec3 p = it.m_20318_(parcial);
        // floor(y - 0.30) snaps the height to a block level. For example, y = 64.2 gives
        // floor(63.9) = 63, and at mid-bob 63 + 0.55 + 0.30 = 63.85.
        return new Vec3(p.f_82479_, Math.floor(p.f_82480_ - 0.30) + flutua(it, parcial) + 0.30, p.f_82481_);
    }

    @Override
    public void m_7392_(ItemEntity it, float yaw, float parcial, PoseStack ps, MultiBufferSource buf, int luz) {
        if (!EsferasMundoFx.gerenciada(it)) {
            // entidades nao gerenciadas usam a renderizacao padrao
            super.m_7392_(it, yaw, parcial, ps, buf, luz);
            return;
        }
        Vec3 p = it.m_20318_(parcial);
        // The same height as centro, but expressed relative to the entity's own y, because the
        // pose stack passed to an entity renderer is already at the entity.
        double y = Math.floor(p.f_82480_ - 0.30) + flutua(it, parcial) + 0.30 - p.f_82480_;
        double t = Util.m_137550_() / 1000.0;
        // Every path after this push reaches the matching pop at the end.
        ps.m_85836_();
        ps.m_85837_(0, y, 0);
        // modelo 3D da esfera, orientado em relacao a camera
        if (!EsferaModelo3D.noMundo(ps, buf, EsferasMundoFx.estrelas(it), 0.5,
                EsferaModelo3D.viradaPara(p, f_114476_.f_114358_.m_90583_(), t, EsferasMundoFx.estrelas(it)),
                1f, 1f, 1f, 1f)) {
            // fallback: item girando, se o modelo 3D nao foi desenhado
            ps.m_252781_(Axis.f_252436_.m_252977_((float) (t * 45 % 360)));
            // Shrinks the fallback item stack to 62% of its size.
            ps.m_85841_(0.62f, 0.62f, 0.62f);
            // Packed light (15, 15) draws the fallback stack at full brightness, whatever the real
            // light is.
            ctx.m_174025_().m_269128_(it.m_32055_(), ItemDisplayContext.FIXED,
                    LightTexture.m_109885_(15, 15),
                    OverlayTexture.f_118083_, ps, buf, it.m_9236_(), it.m_19879_());
        }
        ps.m_85849_();
    }
}
