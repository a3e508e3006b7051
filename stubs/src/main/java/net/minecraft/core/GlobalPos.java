// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> f_122633_, BlockPos f_122634_) {
	public static GlobalPos m_122643_(ResourceKey<Level> dimension, BlockPos pos) {
		return new GlobalPos(dimension, pos.m_7949_());
	}

	public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
		return m_122643_(dimension, pos);
	}

}
