package com.dragonminez.champions.arenas.item;

import com.dragonminez.champions.arenas.ArenasRegistro;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Eventos do marcador: o clique esquerdo num bloco marca o canto 1 em vez de partir o bloco, e o item é
 *  acrescentado à aba de operador no modo criativo. */
public final class MarcadorEventos {
    private MarcadorEventos() {}

    /** Último clique esquerdo (ms) por jogador, para ignorar a rajada de eventos; limpo no logout. */
    private static final Map<UUID, Long> ULTIMO = new HashMap<>();

    @Mod.EventBusSubscriber(modid = "dragonminez")
    public static final class Forge {
        private Forge() {}

        /**
         * HIGH priority cancels the event before normal-priority listeners, which by default skip
         * cancelled events.
         */
        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void bater(PlayerInteractEvent.LeftClickBlock e) {
            if (e.getLevel().m_5776_()) return;
            if (!(e.getEntity().m_21205_().m_41720_() instanceof MarcadorArenaItem)) return;
            // Cancelling comes before the action and player checks, so every click phase with the
            // marker is cancelled and the block never breaks, even when no corner is marked.
            e.setCanceled(true);
            // Only START marks a corner; the other phases of the same click are just swallowed.
            if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            long agora = System.currentTimeMillis();
            // The time is stored even for ignored clicks, so rapid clicking keeps extending the
            // window: clicks at 0, 200 and 400 ms mark only at 0.
            Long antes = ULTIMO.put(p.m_20148_(), agora);
            if (antes != null && agora - antes < 250) return; // menos de 250 ms desde o último: ignorado
            MarcadorArenaItem.baterEmBloco(p, e.getPos(), p.m_6144_());
        }

        @SubscribeEvent
        public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
            // The only place entries are removed, so the map holds at most one entry per online
            // player.
            ULTIMO.remove(e.getEntity().m_20148_());
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Abas {
        private Abas() {}

        /** Acrescenta o marcador à aba de utilitários de operador, se o jogador tem permissão. */
        @SubscribeEvent
        public static void abas(BuildCreativeModeTabContentsEvent e) {
            // Added only to this tab, and only when the event reports permissions.
            if (CreativeModeTabs.f_256837_.equals(e.getTabKey()) && e.hasPermissions()) e.accept(ArenasRegistro.MARCADOR);
        }
    }
}
