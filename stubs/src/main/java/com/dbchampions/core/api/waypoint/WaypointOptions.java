// Replacement for the core mod's API: how a waypoint is drawn.
package com.dbchampions.core.api.waypoint;

public record WaypointOptions(int color, float opacity, float beamHeight, float arrivalRadius, double maxDistance,
		boolean pulse, boolean showLabel, boolean throughWalls, boolean showDistance) {
}
