// Replacement for the core mod's API: the message that adds, replaces or removes a client waypoint.
package com.dbchampions.core.network;

import com.dbchampions.core.api.waypoint.Waypoint;

import net.minecraft.resources.ResourceLocation;

/** A null waypoint removes the id. */
public record WaypointPacket(ResourceLocation id, Waypoint waypoint) {
	public static WaypointPacket upsert(ResourceLocation id, Waypoint waypoint) {
		if (id == null || waypoint == null) throw new IllegalArgumentException("waypoint");
		return new WaypointPacket(id, waypoint);
	}

	public static WaypointPacket remove(ResourceLocation id) {
		if (id == null) throw new IllegalArgumentException("waypoint id");
		return new WaypointPacket(id, null);
	}

	public boolean removal() {
		return waypoint == null;
	}
}
