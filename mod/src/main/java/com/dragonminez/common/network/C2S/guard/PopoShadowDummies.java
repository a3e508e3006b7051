package com.dragonminez.common.network.C2S.guard;

import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.PacketRateLimiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side lifecycle and cooldown for Popo haircut cosmetic dummies: at most one tracked
 * dummy per player, and tagged dummies the server does not track are refused when joining a
 * level.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PopoShadowDummies {

	/** Marker tag for server-spawned cosmetic dummies. */
	public static final String TAG = "dmz_popo_shadow";

	/** One Popo haircut dummy per cooldown window (per player). */
	static final long COOLDOWN_NANOS = 5_000_000_000L;

	private PopoShadowDummies() {
	}

	/** owner UUID → current tracked dummy UUID. */
	private static final Map<UUID, UUID> BY_OWNER = new HashMap<>();

	/** Per-player cooldown for spawning a haircut dummy. */
	public static boolean tryAcquire(ServerPlayer owner) {
		// 5 s per player under its own key, kept apart from other PacketRateLimiter actions.
		return PacketRateLimiter.allow(owner.m_20148_(), "f_sec1_popo_dummy", System.nanoTime(), COOLDOWN_NANOS);
	}

	/** Replaces the player's previous dummy (one per player) and starts tracking the new one. */
	public static void track(ServerPlayer owner, ShadowDummyEntity dummy) {
		// The previous dummy is discarded before the new id is recorded, which keeps one dummy per
		// player.
		discard(owner.m_20194_(), owner.m_20148_());
		// onJoin checks this tag. Together with the BY_OWNER entry, it lets this dummy join.
		dummy.getPersistentData().m_128379_(TAG, true);
		BY_OWNER.put(owner.m_20148_(), dummy.m_20148_());
	}

	/** Stops tracking the given dummy if it is still the owner's current one. */
	public static void untrack(ServerPlayer owner, ShadowDummyEntity dummy) {
		// The two-argument remove drops the mapping only if it still points at this dummy, so
		// untracking a replaced dummy leaves the newer one tracked.
		BY_OWNER.remove(owner.m_20148_(), dummy.m_20148_());
	}

	static void discard(MinecraftServer server, UUID ownerId) {
		// The mapping is removed even when the server is null or no level holds the entity.
		UUID dummyId = BY_OWNER.remove(ownerId);
		if (server == null || dummyId == null) {
			return;
		}
		for (ServerLevel level : server.m_129785_()) {
			Entity entity = level.m_8791_(dummyId);
			if (entity != null) {
				entity.m_146870_();
				return;
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			discard(player.m_20194_(), player.m_20148_());
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Dimension travel removes the player's dummy.
		if (event.getEntity() instanceof ServerPlayer player) {
			discard(player.m_20194_(), player.m_20148_());
		}
	}

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) {
			return;
		}
		if (event.getEntity() instanceof ShadowDummyEntity dummy) {
			if (!dummy.getPersistentData().m_128471_(TAG)) {
				return; // untagged shadow dummies are out of scope
			}
			// BY_OWNER is cleared on server stop, so after a restart any tagged dummy that joins
			// again is cancelled.
			if (!BY_OWNER.containsValue(dummy.m_20148_())) {
				// Tagged but not tracked by the server.
				event.setCanceled(true);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Iterate over a copy, because discard removes entries from BY_OWNER.
		for (UUID ownerId : new ArrayList<>(BY_OWNER.keySet())) {
			discard(event.getServer(), ownerId);
		}
		BY_OWNER.clear();
	}
}
