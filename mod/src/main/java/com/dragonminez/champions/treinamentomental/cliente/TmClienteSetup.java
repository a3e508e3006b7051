/*
 * Mod-bus client setup for the mind training. It links each mind entity type to its renderer and
 * registers two overlays. The overlays, a HUD and a reward card, are drawn above all others. It
 * also queues one `FightScreen.paint` call that runs during client setup.
 */
package com.dragonminez.champions.treinamentomental.cliente;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.treinamentomental.cliente.render.AlvoMentalRenderer;
import com.dragonminez.champions.treinamentomental.cliente.render.CorpoMentalRenderer;
import com.dragonminez.champions.treinamentomental.cliente.render.VilaoMentalRenderer;
import com.dragonminez.champions.treinamentomental.comum.TmEntidades;
import com.dragonminez.champions.treinamentomental.menu.CartaoRecompensa;
import com.dragonminez.champions.treinamentomental.menu.HudTreinoMental;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TmClienteSetup {

    private TmClienteSetup() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(TmEntidades.CORPO, CorpoMentalRenderer::new);
        e.registerEntityRenderer(TmEntidades.VILAO, VilaoMentalRenderer::new);
        // The giant entity reuses the villain renderer, so both draw through the same class.
        e.registerEntityRenderer(TmEntidades.GIGANTE, VilaoMentalRenderer::new);
        e.registerEntityRenderer(TmEntidades.ALVO, AlvoMentalRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // `enqueueWork` defers the call to the main client thread instead of the parallel setup
        // thread.
        e.enqueueWork(() -> FightScreen.paint(HudTreinoMental.MANCHETES, 40, HudTreinoMental.MANCHETES));
    }

    @SubscribeEvent
    public static void camadas(RegisterGuiOverlaysEvent e) {
        // Both overlays are drawn every frame above all others; each draw method decides for
        // itself whether there is anything to show.
        e.registerAboveAll("treinamento_mental_hud", HudTreinoMental::desenhar);
        e.registerAboveAll("treinamento_mental_cartao", CartaoRecompensa::desenhar);
    }
}
