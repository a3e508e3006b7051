// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public class SandBlock extends FallingBlock {
	public SandBlock(int dustColor, Properties properties) {
		super(properties);
	}

}
