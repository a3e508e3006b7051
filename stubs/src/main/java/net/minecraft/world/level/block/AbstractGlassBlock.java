// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public abstract class AbstractGlassBlock extends HalfTransparentBlock {
	protected AbstractGlassBlock(Properties properties) {
		super(properties);
	}
}
