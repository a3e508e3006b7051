/*
 * Tracks, for each server player, which other server players are currently watching them, so a
 * face expression reaches exactly those watchers plus the player themself. Forge start-tracking
 * events add a watcher to the target's set, while stop-tracking and logout events remove it and
 * drop any set left empty. An entity leaving its level loses its own entry, and a server stop
 * wipes everything. `de` answers from this state with a fresh copy.
 */
package com.dragonminez.champions.rostos;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Quem "vai ver" a expressão de uma entidade: todo jogador que a recebe no tracking, mais o
 * próprio dono.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RostoObservadores {

    /**
     * Keys are compared by reference, not equals, so lookups need the exact target instance.
     */
    private static final Map<ServerPlayer, Set<ServerPlayer>> OBSERVADORES = new IdentityHashMap<>();

    private RostoObservadores() { }

    @SubscribeEvent
    public static void iniciou(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        if (!(event.getTarget() instanceof ServerPlayer alvo)) return;
        // Only player-watches-player pairs are recorded; the target's set is created on first use.
        OBSERVADORES.computeIfAbsent(alvo, ignorado -> new HashSet<>()).add(jogador);
    }

    @SubscribeEvent
    public static void terminou(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        if (!(event.getTarget() instanceof ServerPlayer)) return;
        Set<ServerPlayer> grupo = OBSERVADORES.get(event.getTarget());
        if (grupo == null) return;
        grupo.remove(jogador);
        // Dropping empty sets keeps targets nobody watches out of the map.
        if (grupo.isEmpty()) {
            OBSERVADORES.remove(event.getTarget());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes the leaving player only as a watcher, then prunes sets this emptied; its own
        // entry as a target is not removed here.
        OBSERVADORES.values().forEach(grupo -> grupo.remove(event.getEntity()));
        OBSERVADORES.values().removeIf(Set::isEmpty);
    }

    @SubscribeEvent
    public static void removido(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_) return;
        OBSERVADORES.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void servidorParou(ServerStoppedEvent event) {
        OBSERVADORES.clear();
    }

    /** Quem tem a expressão de {@code entidade} no cliente (tracking + o próprio dono). */
    static Set<ServerPlayer> de(Entity entidade) {
        if (!(entidade instanceof ServerPlayer alvo)) return Set.of();
        // A copy, so the caller can iterate while events change the map; adding the target lets
        // the owner receive its own expression even with no watchers.
        Set<ServerPlayer> resultado = new HashSet<>(OBSERVADORES.getOrDefault(alvo, Set.of()));
        resultado.add(alvo);
        return resultado;
    }
}
