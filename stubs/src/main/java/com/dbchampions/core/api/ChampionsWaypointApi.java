// Replacement for the core mod's API: waypoints shown to players, by id.
package com.dbchampions.core.api;

import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.client.visual.WaypointRenderer;
import com.dbchampions.core.network.WaypointPacket;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Keeps what each player is shown and delivers each change of the client's own player to the
 * client's waypoints (one process here, so the delivery is a direct hand-over).
 */
public final class ChampionsWaypointApi {
	private static final Map<UUID, Map<ResourceLocation, Waypoint>> SHOWN = new HashMap<>();

	private ChampionsWaypointApi() {
	}

	/** The player is the one this process's client plays. */
	static boolean clientsOwn(UUID player, String name) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		net.minecraft.world.entity.player.Player own = mc == null ? null : mc.f_91074_;
		return own != null && (own.m_20148_().equals(player) || own.m_36316_().getName().equals(name)
				|| own.m_20149_().equals(name));
	}

	public static synchronized void show(ServerPlayer player, ResourceLocation id, Waypoint waypoint) {
		if (player == null || id == null || waypoint == null) throw new IllegalArgumentException("waypoint");
		SHOWN.computeIfAbsent(player.m_20148_(), k -> new LinkedHashMap<>()).put(id, waypoint);
		if (clientsOwn(player.m_20148_(), null)) WaypointRenderer.accept(WaypointPacket.upsert(id, waypoint));
	}

	public static synchronized void remove(ServerPlayer player, ResourceLocation id) {
		if (player == null || id == null) return;
		Map<ResourceLocation, Waypoint> shown = SHOWN.get(player.m_20148_());
		if (shown != null) shown.remove(id);
		if (clientsOwn(player.m_20148_(), null)) WaypointRenderer.accept(WaypointPacket.remove(id));
	}

	/** Removes only a waypoint the player is being shown; true if there was one. */
	public static synchronized boolean removeIfShown(ServerPlayer player, ResourceLocation id) {
		Map<ResourceLocation, Waypoint> shown = player == null ? null : SHOWN.get(player.m_20148_());
		if (shown == null || !shown.containsKey(id)) return false;
		remove(player, id);
		return true;
	}

	/** Removes every waypoint of the namespace from the player. */
	public static synchronized int clear(ServerPlayer player, String namespace) {
		Map<ResourceLocation, Waypoint> shown = player == null ? null : SHOWN.get(player.m_20148_());
		if (shown == null) return 0;
		List<ResourceLocation> ids = shown.keySet().stream().filter(id -> id.m_135827_().equals(namespace)).toList();
		for (ResourceLocation id : ids) remove(player, id);
		return ids.size();
	}

}
