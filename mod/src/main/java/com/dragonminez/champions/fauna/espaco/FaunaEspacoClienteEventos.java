package com.dragonminez.champions.fauna.espaco;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registros do cliente do espaço: registra um {@link NoopRenderer} para os tipos da fauna
 * e limpa o espelho do cliente ao sair do mundo ou trocar de jogador local.
 */
public final class FaunaEspacoClienteEventos {
    private FaunaEspacoClienteEventos() {}

    /** Eventos do jogo no cliente (conexão). */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Jogo {
        private Jogo() {}

        /** Ao sair do mundo, zera o espelho da partida. */
        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut ev) {
            // Unlike limpar, this also drops the sync, semana and semente, since the next world
            // may be another server.
            FaunaEspacoCliente.desconectou();
        }

        /** Ao trocar o jogador local (renascer ou mudar de dimensão), o espelho antigo é limpo. */
        @SubscribeEvent
        public static void trocou(ClientPlayerNetworkEvent.Clone ev) {
            // The same connection continues, so sync and server values are kept. Only the list is
            // emptied.
            FaunaEspacoCliente.limpar();
        }
    }

    /** Eventos do barramento do mod: renderers vazios para os tipos da fauna e o ponto fraco. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Modulo {
        private Modulo() {}

        /**
         * Runs before normal-priority listeners of the same event.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void desenhos(EntityRenderersEvent.RegisterRenderers ev) {
            // tipos() is filled by entity-type registration, which fires before this event. An
            // empty map registers nothing.
            for (EntityType<Mob> t : FaunaEspacoEntidades.tipos().values()) ev.registerEntityRenderer(t, NoopRenderer::new);
            // Null only if the entity registration never ran.
            if (FaunaEspacoEntidades.pontoFraco() != null)
                ev.registerEntityRenderer(FaunaEspacoEntidades.pontoFraco(), NoopRenderer::new);
        }
    }

}
