/*
 * Restores a paired passenger's view of its body player by resending camera and stat sync at 2, 8,
 * 20 and 60 ticks after a request. Dimension changes and the start of tracking file requests,
 * which are keyed by the passenger UUID. Each server tick checks every pending entry, drops it
 * once the pairing breaks or the body leaves the recorded dimension, and publishes when the next
 * delay is due. Logout and server stop discard entries.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionCameraRecovery {
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	// Ticks after the request at which the camera is re-sent, one per attempt.
	private static final int[] DELAYS = {2, 8, 20, 60};

	private FusionCameraRecovery() {}

	public static void request(ServerPlayer body, ServerPlayer proxy) {
		if (!FusionControls.body(body) || !FusionControls.passenger(proxy) || !FusionControls.paired(body, proxy)) return;
		String dimension = body.m_9236_().m_46472_().m_135782_().toString();
		// A repeat request for the same body and dimension keeps the running schedule instead of
		// restarting it; any other request replaces it with a fresh one timed from the current
		// server tick.
		PENDING.compute(proxy.m_20148_(), (id, old) -> old != null && old.body.equals(body.m_20148_())
				&& old.dimension.equals(dimension) ? old : new Pending(body.m_20148_(), dimension, body.f_8924_.m_129921_()));
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(FusionControls.partner(player) instanceof ServerPlayer other)) {
			return;
		}
		// Works out which of the two is the body and which the passenger; request rejects pairs
		// whose roles do not match.
		request(FusionControls.body(player) ? player : other, FusionControls.passenger(player) ? player : other);
	}

	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer proxy && event.getTarget() instanceof ServerPlayer body) {
			request(body, proxy);
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		Iterator<Map.Entry<UUID, Pending>> iterator = PENDING.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Pending> entry = iterator.next();
			Pending pending = entry.getValue();
			ServerPlayer body = server.m_6846_().m_11259_(pending.body);
			ServerPlayer proxy = server.m_6846_().m_11259_(entry.getKey());
			if (!FusionControls.paired(body, proxy) || !FusionControls.body(body) || !FusionControls.passenger(proxy)
					|| !pending.dimension.equals(body.m_9236_().m_46472_().m_135782_().toString())) {
				iterator.remove();
				continue;
			}
			// Elapsed ticks are measured from the original request, so attempt 1 with 9 ticks
			// elapsed is due (delay 8).
			if (!due(server.m_129921_() - pending.started, pending.attempt)) continue;
			// An attempt is used up even when the two are in different levels and nothing is sent.
			if (body.m_9236_() == proxy.m_9236_()) publish(body, proxy);
			// After the fourth attempt the entry is removed.
			if (++pending.attempt == DELAYS.length) iterator.remove();
		}
	}

	private static void publish(ServerPlayer body, ServerPlayer proxy) {
		// Skips players without a live connection channel; the attempt still counts.
		if (proxy.f_8906_ == null || proxy.f_8906_.f_9742_ == null || proxy.f_8906_.f_9742_.channel() == null) return;
		FusionControls.followInstance(body, proxy);
		// The passenger receives both players' stats and the body receives the passenger's, so
		// each side sees current data.
		NetworkHandler.sendToPlayer(new StatsSyncS2C(body), proxy);
		NetworkHandler.sendToPlayer(new StatsSyncS2C(proxy), proxy);
		NetworkHandler.sendToPlayer(new StatsSyncS2C(proxy), body);
		// If the camera already points at the body, resend the camera packet so the client applies
		// it again.
		if (proxy.m_8954_() != body) proxy.m_9213_(body);
		else proxy.f_8906_.m_9829_(new ClientboundSetCameraPacket(body));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		PENDING.remove(id);
		// Also drops entries whose body is the player leaving, not just the entry keyed by that
		// player.
		PENDING.values().removeIf(p -> p.body.equals(id));
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		PENDING.clear();
	}

	/**
	 * Out-of-range attempts are never due, e.g. attempt 4 always returns false.
	 */
	static boolean due(long elapsed, int attempt) {
		return attempt >= 0 && attempt < DELAYS.length && elapsed >= DELAYS[attempt];
	}

	private static final class Pending {
		final UUID body;
		final String dimension;
		final long started;
		/**
		 * Index into DELAYS of the next send.
		 */
		int attempt;

		Pending(UUID body, String dimension, long started) {
			this.body = body;
			this.dimension = dimension;
			this.started = started;
		}
	}
}
