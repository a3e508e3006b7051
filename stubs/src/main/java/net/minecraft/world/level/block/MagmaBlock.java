// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public class MagmaBlock extends Block {
	public MagmaBlock(Properties properties) {
		super(properties);
	}
}
