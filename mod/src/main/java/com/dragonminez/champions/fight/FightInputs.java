package com.dragonminez.champions.fight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registro no servidor dos inputs vindos do cliente ({@link FightInputC2S}): guarda o último input por
 *  jogador e por cena, com idade máxima verificada na leitura, e notifica ouvintes por cena.
 *  Limpo no logout e ao parar o servidor. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FightInputs {

    /**
     * tick is the level tick at the time of writing; take and peek measure age against it.
     */
    private record Aperto(int value, long tick) {}

    /**
     * Plain HashMaps with no locking. The packet handler enqueues its put onto the main thread
     * before touching them.
     */
    private static final Map<UUID, Map<Integer, Aperto>> APERTOS = new HashMap<>();
    /**
     * Listeners are never removed, even on logout or server stop.
     */
    private static final Map<Integer, List<BiConsumer<ServerPlayer, Integer>>> OUVINTES = new HashMap<>();
    // Instante de chegada (nanoTime) do input que está sendo despachado aos ouvintes; 0 fora de um despacho.
    private static long dispatchNs = 0L;

    private FightInputs() {}

    /** Registra um ouvinte para uma cena de combate, chamado (na main do servidor) a cada input recebido.
     *  Cenas sem ouvinte podem ser lidas via {@link #take} ou {@link #peek}. */
    public static void listen(int scene, BiConsumer<ServerPlayer, Integer> listener) {
        // A null listener is ignored. Registering the same listener twice makes it run twice per
        // input.
        if (listener != null) OUVINTES.computeIfAbsent(scene, k -> new ArrayList<>()).add(listener);
    }

    /** Grava o último input de um jogador para uma cena, sem instante de chegada (0).
     *  Dentro de um handler de pacote preferir {@link #put(ServerPlayer, int, int, long)}. */
    public static void put(ServerPlayer player, int scene, int value) { put(player, scene, value, 0L); }

    /** Grava o último input com o instante de chegada ({@code arrivalNs}, nanoTime), que fica disponível
     *  aos ouvintes via {@link #arrivalNs()} durante o despacho. */
    public static void put(ServerPlayer player, int scene, int value, long arrivalNs) {
        if (player == null) return;
        APERTOS.computeIfAbsent(player.m_20148_(), k -> new HashMap<>())
                .put(scene, new Aperto(value, player.m_9236_().m_46467_()));
        List<BiConsumer<ServerPlayer, Integer>> l = OUVINTES.get(scene);
        if (l == null) return;
        // The outer value is saved and restored so that a nested put from a listener leaves
        // arrivalNs correct for the outer dispatch. finally also restores it if a listener throws;
        // the exception then reaches the caller and the remaining listeners are skipped.
        long antes = dispatchNs;
        dispatchNs = arrivalNs;
        try { for (BiConsumer<ServerPlayer, Integer> h : l) h.accept(player, value); }
        finally { dispatchNs = antes; }
    }

    /** Instante de chegada do input que está sendo despachado aos ouvintes (nanoTime). 0 fora de um despacho. */
    public static long arrivalNs() { return dispatchNs; }

    /** Lê e consome o último input de um jogador para uma cena. Retorna {@code fallback} se não houver
     *  input ou se ele for mais velho que {@code maxAge} ticks. A entrada é removida em qualquer caso. */
    public static int take(ServerPlayer player, int scene, int maxAge, int fallback) {
        if (player == null) return fallback;
        Map<Integer, Aperto> m = APERTOS.get(player.m_20148_());
        // The entry is removed before the age check, so a stale input is discarded as well.
        Aperto a = m == null ? null : m.remove(scene);
        // The age limit is inclusive. Stored at tick 100 with maxAge 3, the input is valid through
        // tick 103 and returns fallback at 104.
        if (a == null || player.m_9236_().m_46467_() - a.tick() > maxAge) return fallback;
        return a.value();
    }

    /** Lê o último input de um jogador para uma cena SEM consumi-lo (mesma checagem de idade de
     *  {@link #take}, mas a entrada permanece). Retorna {@code fallback} se ausente ou obsoleta. */
    public static int peek(ServerPlayer player, int scene, int maxAge, int fallback) {
        if (player == null) return fallback;
        Map<Integer, Aperto> m = APERTOS.get(player.m_20148_());
        Aperto a = m == null ? null : m.get(scene);
        // Unlike take, a stale entry stays in the map until take, logout or server stop.
        if (a == null || player.m_9236_().m_46467_() - a.tick() > maxAge) return fallback;
        return a.value();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        APERTOS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        APERTOS.clear();
    }
}
