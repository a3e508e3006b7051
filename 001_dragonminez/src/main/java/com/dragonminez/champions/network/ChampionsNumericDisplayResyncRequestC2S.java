/*
 * Handles a client's request to resend the exact health of one nearby living entity, with a rate
 * limit for each requester/target pair. handle checks the target on the server thread and records
 * the request tick in the shared LAST_REQUEST map. It then calls
 * ChampionsExactHealthService.syncTo. The logout and dimension-change listeners prune that map
 * through clear, and server stopping empties it.
 */
package com.dragonminez.champions.network;

import com.dragonminez.common.numeric.ChampionsExactHealthService;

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
	// Last request tick per requester/target pair, used to rate-limit resyncs.
	private static final Map<RequestKey, Long> LAST_REQUEST = new ConcurrentHashMap<>();
	/**
	 * Minimum gap in world-time units between two served requests for the same pair: a pair served
	 * at 100 is ignored until 140.
	 */
	private static final long REQUEST_INTERVAL = 40L;
	// Upper bound on tracked pairs; the oldest entry is evicted when full.
	private static final int MAX_REQUESTS = 1024;

	public ChampionsNumericDisplayResyncRequestC2S(FriendlyByteBuf buffer) {
		// Reads the fields in the same order encode writes them (entity id, UUID, revision), so
		// the two must change together.
		this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130258_());
	}

	public static void encode(ChampionsNumericDisplayResyncRequestC2S message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.entityId);
		buffer.m_130077_(message.entityUuid);
		// A negative revision is clamped to 0 before it is written.
		buffer.m_130103_(Math.max(0L, message.knownRevision));
	}

	public static void handle(ChampionsNumericDisplayResyncRequestC2S message, Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		// The sender is read before queueing the work, and the lambda runs later on the server
		// thread with that captured player.
		ServerPlayer requester = context.getSender();
		context.enqueueWork(() -> {
			if (requester == null || message == null || message.entityId < 0 || message.entityUuid == null) return;

			Entity found = requester.m_284548_().m_6815_(message.entityId);
			if (!(found instanceof LivingEntity entity)) return;
			// Target must match id and UUID, share the dimension, be within 128 blocks and be alive.
			if (!message.entityUuid.equals(entity.m_20148_())
					|| found.m_9236_() != requester.m_9236_()
					|| requester.m_20280_(found) > 128D * 128D
					|| !found.m_6084_()) return;

			long now = requester.m_284548_().m_46467_();
			RequestKey key = new RequestKey(requester.m_20148_(), entity.m_20148_());
			Long previous = LAST_REQUEST.get(key);
			// Example: previous 100, now 139 gives a gap of 39, below 40, so the request is
			// dropped without refreshing its timestamp.
			if (previous != null && now - previous < REQUEST_INTERVAL) return;
			// Eviction happens only when a new key would push the map past 1024 entries.
			// Refreshing an existing key never evicts. Finding the oldest entry is a linear scan
			// over the values.
			if (!LAST_REQUEST.containsKey(key) && LAST_REQUEST.size() >= MAX_REQUESTS) {
				RequestKey oldest = LAST_REQUEST.entrySet().stream()
						.min(Map.Entry.comparingByValue())
						.map(Map.Entry::getKey)
						.orElse(null);
				if (oldest != null) LAST_REQUEST.remove(oldest);
			}
			// The timestamp is stored before syncing, so a repeat within the interval is refused
			// even if the sync itself fails.
			LAST_REQUEST.put(key, now);

			ChampionsExactHealthService.syncTo(entity, requester);
		});
		context.setPacketHandled(true);
	}

	/** Drops request history where the player is the requester or the target. */
	public static void clear(UUID playerUuid) {
		if (playerUuid == null) return;
		// Both roles are removed, so the player can immediately request and be requested again
		// after logging out or changing dimension.
		LAST_REQUEST.keySet().removeIf(key -> key.requester().equals(playerUuid)
				|| key.target().equals(playerUuid));
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() != null) clear(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		LAST_REQUEST.clear();
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() != null) clear(event.getEntity().m_20148_());
	}

	private record RequestKey(UUID requester, UUID target) {}
}
