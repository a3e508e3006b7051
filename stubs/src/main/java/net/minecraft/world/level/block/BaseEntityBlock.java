// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
	protected BaseEntityBlock(Properties properties) {
		super(properties);
	}

	/** The ticker when the asked-for type is the block's own type, else none. */
	@javax.annotation.Nullable
	@SuppressWarnings("unchecked")
	protected static <E extends net.minecraft.world.level.block.entity.BlockEntity, A extends net.minecraft.world.level.block.entity.BlockEntity>
			net.minecraft.world.level.block.entity.BlockEntityTicker<A> m_152132_(net.minecraft.world.level.block.entity.BlockEntityType<A> asked,
			net.minecraft.world.level.block.entity.BlockEntityType<E> own, net.minecraft.world.level.block.entity.BlockEntityTicker<? super E> ticker) {
		return own == asked ? (net.minecraft.world.level.block.entity.BlockEntityTicker<A>) ticker : null;
	}

	@Override
	public RenderShape m_7514_(BlockState state) {
		return RenderShape.INVISIBLE;
	}
}
