// Replacement for the core mod's API: the extra details of a waypoint.
package com.dbchampions.core.api.waypoint;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** {@code lifetimeTicks} 0 means the waypoint stays until removed. */
public record WaypointPresentation(Component subtitle, String icon, double areaRadius, UUID entity, int priority,
		boolean focused, int lifetimeTicks) {
}
