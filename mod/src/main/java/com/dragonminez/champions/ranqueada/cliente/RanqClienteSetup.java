package com.dragonminez.champions.ranqueada.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Montagem do cliente da ranqueada: as camadas da HUD e a limpeza ao sair do mundo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RanqClienteSetup {

    private RanqClienteSetup() {
    }

    @SubscribeEvent
    public static void camadas(final RegisterGuiOverlaysEvent event) {
        // These ids are registered above all overlays in this order, so moments draw over the
        // queue and the audience layer.
        event.registerAboveAll("ranqueada_fila", RanqHud::fila);          // fila + cartão da luta
        event.registerAboveAll("ranqueada_plateia", RanqHud::plateia);    // vínculo do espectador/lutador vigiado
        event.registerAboveAll("ranqueada_momentos", RanqHud::momentos);  // resultado/subida/queda/fuga/temporada
    }

    /**
     * This handler sits on the Forge event bus, not the MOD bus of the outer class, because
     * LoggingOut is a game event.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Saida {

        private Saida() {
        }

        @SubscribeEvent
        public static void saiu(final ClientPlayerNetworkEvent.LoggingOut event) {
            // Both state and HUD are cleared so a pending card or queued report never carries over
            // to the next world.
            RanqCliente.esquecer();
            RanqHud.esquecer();
        }
    }
}
