/*
 * Registers a key mapping and, on each client tick, sends the server a press or release only when
 * the key's held state changes. The key counts as held only while a player exists, no screen is
 * open, DivinoCliente reports the state active and the key is down; seq increases with every
 * message sent.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.DivinoRede;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DomTecla {

    private DomTecla() { }

    public static final KeyMapping DOM = new KeyMapping(
        "key.dragonminez.dom_divino",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        85, // U
        "key.categories.dragonminez");

    /**
     * avisado is the last held state sent to the server, also exposed through segurando.
     */
    private static boolean avisado;
    private static int seq;

    /**
     * Key mappings are registered on the mod bus, apart from the game-bus tick and logout handlers
     * of the outer class.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {

        private Registro() { }

        @SubscribeEvent
        public static void teclas(RegisterKeyMappingsEvent evt) {
            evt.register(DOM);
        }
    }

    public static boolean segurando() {
        return avisado;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evt) {
        if (evt.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean agora = mc.f_91074_ != null && mc.f_91080_ == null
            && DivinoCliente.ativo() && DOM.m_90857_();
        // Only changes send a message: holding the key for many ticks sends one press, and letting
        // go sends one release.
        if (agora == avisado) return;
        avisado = agora;
        // 1 = tecla pressionada, 2 = tecla solta
        int fase = agora ? 1 : 2;
        try {
            // A direction goes only with a press, and releases carry 0; avisado is already
            // updated, so a failed send is not repeated on later ticks.
            DivinoRede.dom(fase, agora ? direcao(mc) : 0, ++seq);
        } catch (RuntimeException | LinkageError exc) {

        }
    }

    // 1 = frente, 2 = trás, 3 = esquerda, 4 = direita, 0 = parado
    private static int direcao(Minecraft mc) {
        // When several movement keys are down, the first in checked order wins, e.g. forward and
        // left together give 1.
        if (mc.f_91066_.f_92085_.m_90857_()) return 1;
        if (mc.f_91066_.f_92087_.m_90857_()) return 2;
        if (mc.f_91066_.f_92086_.m_90857_()) return 3;
        if (mc.f_91066_.f_92088_.m_90857_()) return 4;
        return 0;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evt) {
        // Clears the held flag without sending a release, and seq keeps counting across sessions.
        avisado = false;
    }
}
