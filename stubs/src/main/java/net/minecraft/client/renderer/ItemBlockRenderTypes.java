// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.FluidState;

/** Which layer blocks and fluids are drawn in: every fluid in the translucent layer. */
public class ItemBlockRenderTypes {
	private ItemBlockRenderTypes() {
	}

	public static RenderType m_109287_(FluidState fluid) {
		return RenderType.m_110466_();
	}
}
