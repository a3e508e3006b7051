/*
 * Hooks the title notice into the HUD during client mod-bus setup, drawing it through
 * TitulosAviso.render.
 */
package com.dragonminez.champions.titulos.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registra o overlay do aviso de títulos acima da saúde. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TitulosClienteSetup {

    private TitulosClienteSetup() {}

    @SubscribeEvent
    public static void overlays(RegisterGuiOverlaysEvent evento) {
        // registerAbove places this overlay right after the vanilla player-health layer, so the
        // notice is drawn over it.
        evento.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "champions_titulos_aviso", TitulosAviso::render);
    }
}
