/*
 * A client-to-server request asking the server to resend numeric display data for one living
 * entity. On the server thread, handle validates the target against the requester, then
 * rate-limits each (requester, target) pair through a shared static map of last accepted game
 * times, and only then calls ChampionsNumericDisplayService.syncTo. The map is capped at
 * MAX_REQUESTS entries by evicting the oldest, and it is purged by player on logout and on
 * dimension change, and emptied entirely when the server stops.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.numeric.ChampionsNumericDisplayService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;

@Mod.EventBusSubscriber(modid = "dragonminez")
public record ChampionsNumericDisplayResyncRequestC2S(int entityId, UUID entityUuid, long knownRevision) {

    /**
     * Game time of the last accepted request per (requester, target) pair.
     */
    private static final Map<RequestKey, Long> LAST_REQUEST = new ConcurrentHashMap<>();
    /**
     * Minimum gap in game time between two accepted requests for the same pair.
     */
    private static final long REQUEST_INTERVAL = 40L;
    private static final int MAX_REQUESTS = 1024;

    public ChampionsNumericDisplayResyncRequestC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130258_());
    }

    public static void encode(ChampionsNumericDisplayResyncRequestC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.entityUuid);
        // A negative revision is written as 0.
        buffer.m_130103_(Math.max(0L, message.knownRevision));
    }

    public static void handle(ChampionsNumericDisplayResyncRequestC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is taken from the context before queueing, and the queued lambda then checks
        // it for null.
        ServerPlayer requester = context.getSender();
        context.enqueueWork(() -> {
            if (requester == null || message == null || message.entityId < 0 || message.entityUuid == null) {
                return;
            }
            Entity found = requester.m_284548_().m_6815_(message.entityId);
            if (!(found instanceof LivingEntity target)) {
                return;
            }
            // Each of these checks must pass: the sent UUID must equal the target's own, followed
            // by further level, threshold and state tests. Any failure drops the request silently
            // with no reply.
            if (!message.entityUuid.equals(target.m_20148_())
                    || found.m_9236_() != requester.m_9236_()
                    || requester.m_20280_(found) > 16384.0
                    || !found.m_6084_()) {
                return;
            }

            long now = requester.m_284548_().m_46467_();
            RequestKey key = new RequestKey(requester.m_20148_(), target.m_20148_());
            Long previous = LAST_REQUEST.get(key);
            // For example, if a request was accepted at time 100, one at 139 is dropped (gap 39 <
            // 40) and one at 140 is accepted.
            if (previous != null && now - previous < REQUEST_INTERVAL) {
                return;
            }
            // Eviction happens only when a new pair arrives and the map is already full; a linear
            // scan then removes the entry with the smallest stored time.
            if (!LAST_REQUEST.containsKey(key) && LAST_REQUEST.size() >= MAX_REQUESTS) {
                RequestKey oldest = LAST_REQUEST.entrySet().stream()
                        .min(Map.Entry.comparingByValue())
                        .map(Map.Entry::getKey)
                        .orElse(null);
                if (oldest != null) {
                    LAST_REQUEST.remove(oldest);
                }
            }
            // The time is recorded only after every check passes, so rejected requests never
            // extend the waiting window.
            LAST_REQUEST.put(key, now);

            ChampionsNumericDisplayService.syncTo(target, requester);
        });
        context.setPacketHandled(true);
    }

    /**
     * Drops every pair in which the player is either the requester or the target.
     */
    public static void clear(UUID playerUuid) {
        if (playerUuid != null) {
            LAST_REQUEST.keySet().removeIf(key ->
                    key.requester().equals(playerUuid) || key.target().equals(playerUuid));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() != null) {
            clear(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() != null) {
            clear(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LAST_REQUEST.clear();
    }

    /**
     * Pairs are keyed by the two UUIDs, so a request from A about B and one from B about A are
     * rate-limited separately.
     */
    private record RequestKey(UUID requester, UUID target) {
    }
}
