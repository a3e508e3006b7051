/*
 * Draws the watchmaker boss body and its client-only ghost clone with one GeckoLib renderer,
 * telling them apart by type checks. The ghost skips the glow layer, gets a different base render
 * type and is tinted by its clamped brightness, while the body keeps the default colour. Each draw
 * wraps the model in a pushed pose: it lifts to the root height, turns half around, scales
 * uniformly, draws at full light and pops. The nested subscriber registers this renderer and the
 * bolt renderer, and queues the HUD accent colour during client setup.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroCorpoEntity;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroEntidades;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroForma;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderizador do relojoeiro e do seu fantasma: modelo escalado, camada de brilho e tipos de
 * render sem névoa.
 */
public final class RelojoeiroDesenho extends BossGeoRenderer<RelojoeiroCorpoEntity> {

  // Escala do modelo.
  private static final float ESCALA = 8.0f / 5.5f;
  // Cor do fantasma (RGB 0..1), escalada pelo brilho.
  private static final float[] FANTASMA = {0.16F, 0.54F, 0.45F};

  public RelojoeiroDesenho(EntityRendererProvider.Context ctx) {
    super(ctx, new RelojoeiroModelo());
    // The anonymous glow layer belongs to this renderer, so both of its overrides act on the same
    // entity that is being drawn.
    addRenderLayer(new AutoGlowingGeoLayer<>(this) {
      // O fantasma não recebe a camada de brilho.
      @Override
      public void render(PoseStack poses, RelojoeiroCorpoEntity animavel, BakedGeoModel modelo, RenderType tipo, MultiBufferSource fontes, VertexConsumer consumidor, float parcialD, int levD, int ovD) {
        // Only the ghost returns without drawing; every other body instance gets the normal
        // emissive pass.
        if (!(animavel instanceof RelojoeiroFantasma)) {
          super.render(poses, animavel, modelo, tipo, fontes, consumidor, parcialD, levD, ovD);
        }
      }

      @Override
      protected RenderType getRenderType(RelojoeiroCorpoEntity animavel) {
        // The layer's own type goes through the same no-fog wrapper as the main pass.
        return BossSemNevoa.tipo(super.getRenderType(animavel));
      }
    });
    // Sem sombra vanilla.
    f_114477_ = 0.0F;
  }

  // Sobe à raiz do corpo, gira 180° e escala; desenha com luz cheia.
  @Override
  public void m_7392_(RelojoeiroCorpoEntity entidade, float yaw, float parcial, PoseStack poses, MultiBufferSource fontes, int lev) {
    poses.m_85836_();
    // The root height is asked for at 0.0, so the lift is a fixed offset and does not follow any
    // animation value.
    poses.m_85837_(0, RelojoeiroForma.raizY(0.0), 0);
    poses.m_252781_(Axis.f_252436_.m_252977_(180));
    poses.m_85841_(ESCALA, ESCALA, ESCALA);
    try {
      // Yaw is passed as 0 because facing is fixed by the half turn above and applyRotations does
      // nothing. The light value 15728880 is 0xF000F0, the packed maximum for both light channels,
      // and it replaces the lev argument.
      super.m_7392_(entidade, 0, parcial, poses, fontes, 15728880);
    } finally {
      // Popping in finally keeps the pose stack balanced even if the model draw throws.
      poses.m_85849_();
    }
  }

  // Sem rotações do corpo.
  @Override
  protected void applyRotations(RelojoeiroCorpoEntity entidade, PoseStack poses, float idade, float yaw, float parcial) {
  }

  // Sem nome exibido.
  @Override
  public boolean m_6512_(RelojoeiroCorpoEntity entidade) {
    return false;
  }

  // Fantasma e corpo usam tipos distintos, ambos sem névoa.
  @Override
  public RenderType getRenderType(RelojoeiroCorpoEntity animavel, ResourceLocation textura, MultiBufferSource fontes, float parcialD) {
    RenderType tipo = animavel instanceof RelojoeiroFantasma
        ? RenderType.m_110488_(textura) : RenderType.m_110458_(textura);
    return BossSemNevoa.tipo(tipo);
  }

  // O fantasma é tingido pela sua cor, escalada pelo brilho atual.
  @Override
  public Color getRenderColor(RelojoeiroCorpoEntity animavel, float parcialD, int lev) {
    if (animavel instanceof RelojoeiroFantasma fantasma) {
      // Brightness outside 0..1 is clamped. For example, 0.5 gives (0.08, 0.27, 0.225) and 1.4
      // gives the full ghost colour; alpha stays 1.
      float b = Math.max(0.0f, Math.min(1.0f, fantasma.brilho));

      return Color.ofRGBA(FANTASMA[0] * b, FANTASMA[1] * b, FANTASMA[2] * b, 1.0f);
    }
    return super.getRenderColor(animavel, parcialD, lev);
  }

  @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
      bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Registro {

    private Registro() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers evento) {
      // Both renderer factories receive the provider context through the constructor reference.
      evento.registerEntityRenderer(RelojoeiroEntidades.CORPO, RelojoeiroDesenho::new);
      evento.registerEntityRenderer(RelojoeiroEntidades.PARAFUSO, ParafusoDesenho::new);
    }

    /**
     * The accent is set inside enqueueWork, so it is deferred to the main client thread instead of
     * running directly in the setup event handler.
     */
    @SubscribeEvent
    public static void acento(FMLClientSetupEvent evento) {
      // Cor de destaque do boss na HUD.
      evento.enqueueWork(() -> BossesHud.acento("relojoeiro", 0xFF78FAD6));
    }
  }
}
