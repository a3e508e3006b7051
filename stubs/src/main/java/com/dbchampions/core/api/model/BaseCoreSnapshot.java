// Replacement for the core mod's API: a clan base core as read at one moment.
package com.dbchampions.core.api.model;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record BaseCoreSnapshot(UUID id, UUID clanId, String dimension, BlockPos position, int level, CoreState state,
		long integrity, long maxIntegrity) {
}
