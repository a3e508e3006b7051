package com.dragonminez.server.world.structure.helper;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Finds the nearest structure of a kind, the way the locate command does, for quests and placements. */
public final class StructureLocator {
	/** Search radius in chunks. */
	public static final int SEARCH_RADIUS = 100;

	private StructureLocator() {}

	/**
	 * The position of the nearest structure with this key around origin, or null when the world
	 * has no such structure or none lies within {@link #SEARCH_RADIUS} chunks. Structures not yet
	 * generated count too, from where the generator would place them.
	 */
	@Nullable
	public static BlockPos locateStructure(ServerLevel level, ResourceKey<Structure> key, BlockPos origin) {
		if (level == null || key == null || origin == null) return null;
		Optional<Holder.Reference<Structure>> holder = level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(key);
		if (holder.isEmpty()) return null;
		Pair<BlockPos, Holder<Structure>> found = level.m_7726_().m_8481_().m_223037_(level,
			HolderSet.m_205809_(holder.get()), origin, SEARCH_RADIUS, false);
		return found == null ? null : found.getFirst();
	}
}
