// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public class SandBlock extends FallingBlock {
	private final int dustColor;

	public SandBlock(int dustColor, Properties properties) {
		super(properties);
		this.dustColor = dustColor;
	}

}
