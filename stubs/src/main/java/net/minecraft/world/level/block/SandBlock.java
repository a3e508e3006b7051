// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public class SandBlock extends FallingBlock {
	private final int dustColor;

	public SandBlock(int dustColor, Properties properties) {
		super(properties);
		this.dustColor = dustColor;
	}

	public int m_6248_(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
		return dustColor;
	}
}
