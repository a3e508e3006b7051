package com.dragonminez.champions.bosses.cliente;

import net.minecraftforge.fml.common.Mod;

/**
 * Ciclo de vida do motor no cliente: descarta a sessão ao entrar ou sair de
 * um servidor e os estados na troca de dimensão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
public final class BossesClienteEventos {

    private BossesClienteEventos() {}

    /** Encerra a sessão do motor quando o jogador sai do servidor. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void saiu(
            final net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) {
        // Guarded by ativo, so a session that never received anything skips desconectou and its
        // hooks.
        if (BossesCliente.ativo()) BossesCliente.desconectou();
    }

    /** Descarta restos de uma sessão anterior ao entrar. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void entrou(
            final net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn e) {
        // Leftovers only exist if the previous session never saw a LoggingOut.
        if (BossesCliente.ativo()) BossesCliente.desconectou();
    }

    /** Na troca de dimensão, esquece os estados recebidos. */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void trocou(
            final net.minecraftforge.client.event.ClientPlayerNetworkEvent.Clone e) {
        if (!BossesCliente.ativo()) return;
        // Compared by reference. A clone where both values are the same keeps the received states;
        // only a differing pair clears them.
        if (e.getOldPlayer().m_9236_().m_46472_() != e.getNewPlayer().m_9236_().m_46472_()) {
            BossesCliente.limpar();
        }
    }
}
