// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.blockentity;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Finds the renderer of a block entity: none is registered here. */
public class BlockEntityRenderDispatcher {
	@Nullable
	public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
		return null;
	}
}
