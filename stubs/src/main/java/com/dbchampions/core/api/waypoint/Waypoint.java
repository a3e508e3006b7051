// Replacement for the core mod's API: a world marker shown to a player.
package com.dbchampions.core.api.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record Waypoint(ResourceKey<Level> dimension, BlockPos position, Component label, WaypointOptions options,
		WaypointPresentation presentation) {
}
