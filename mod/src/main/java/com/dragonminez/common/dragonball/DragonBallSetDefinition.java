package com.dragonminez.common.dragonball;

import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A set of dragon balls: where they scatter and which block is the ball of each star.
 *
 * @param id              set id ("earth", "namek", ...)
 * @param dimensions      dimension ids the balls scatter in; empty for any
 * @param scatterRadius   blocks around the spawn the balls scatter within (read when needed)
 * @param cooldownSeconds seconds before the set gathers again after a summon (read when needed)
 * @param wishes          wishes the set's dragon grants
 * @param balls           block id of the ball of each star, 1 to 7
 */
public record DragonBallSetDefinition(String id, Set<String> dimensions, IntSupplier scatterRadius,
		IntSupplier cooldownSeconds, int wishes, Map<Integer, String> balls) {

	public String getId() { return id; }

	/** The block of the ball with {@code star} stars, or null when the set or the game has none. */
	public Block getBlockForStar(int star) {
		String blockId = balls == null ? null : balls.get(star);
		ResourceLocation key = blockId == null ? null : ResourceLocation.m_135820_(blockId);
		if (key == null || !ForgeRegistries.BLOCKS.containsKey(key)) return null;
		return ForgeRegistries.BLOCKS.getValue(key);
	}

	/** The stars of the ball that {@code block} is, or null when it is none of this set's. */
	public Integer getStarForBlock(Block block) {
		if (block == null || balls == null) return null;
		ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
		if (key == null) return null;
		String blockId = key.toString();
		for (Map.Entry<Integer, String> ball : balls.entrySet()) {
			if (blockId.equals(ball.getValue())) return ball.getKey();
		}
		return null;
	}
}
