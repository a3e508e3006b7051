// Replacement for the core mod's API: the client's waypoints (plain stand-in: kept, not drawn).
package com.dbchampions.core.client.visual;

import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.network.WaypointPacket;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class WaypointRenderer {
	private static final Map<ResourceLocation, Waypoint> WAYPOINTS = new LinkedHashMap<>();

	private WaypointRenderer() {
	}

	public static synchronized void accept(WaypointPacket packet) {
		if (packet == null) return;
		if (packet.removal()) WAYPOINTS.remove(packet.id());
		else WAYPOINTS.put(packet.id(), packet.waypoint());
	}

}
