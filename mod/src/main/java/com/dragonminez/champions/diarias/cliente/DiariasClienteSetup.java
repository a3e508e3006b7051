/*
 * Wires the daily-rewards client into Forge. The mod-bus subscriber registers DiariasAviso.render
 * as a GUI overlay drawn above the vanilla health bar. The game-bus subscriber wipes the cached
 * state and listeners on logout. Two nested classes are needed because overlay registration fires
 * on the mod bus, while logout fires on the default Forge bus.
 */
package com.dragonminez.champions.diarias.cliente;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * cliente do sistema: o overlay do AVISO temporario + limpeza do estado em cache no logout.
 */
public final class DiariasClienteSetup {

    private DiariasClienteSetup() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Mod_ {
        private Mod_() {}

        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent e) {
            // registrado acima da vida do jogador
            e.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(),
                    "champions_diarias_aviso", DiariasAviso::render);
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Forge_ {
        private Forge_() {}

        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            // Nulling the state makes the chip show "-/7" and makes DiariasMenuBotao.para request
            // a fresh sync in the next session.
            DiariasCliente.limpar();
        }
    }
}
