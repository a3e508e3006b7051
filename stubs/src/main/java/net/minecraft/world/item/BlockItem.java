// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
	}

	public Block m_40614_() {
		return block;
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		return m_40576_(new BlockPlaceContext(context));
	}

	/**
	 * Places without the game's collision check, placed-by callback, block entity data from the
	 * stack or place sound.
	 */
	public InteractionResult m_40576_(BlockPlaceContext context) {
		if (!context.m_7059_()) return InteractionResult.FAIL;
		BlockState state = block.m_5573_(context);
		BlockSnapshot replaced = new BlockSnapshot(context.m_43725_(), context.m_8083_(), context.m_43725_().m_8055_(context.m_8083_()));
		if (state == null || !context.m_43725_().m_7731_(context.m_8083_(), state, 11)) return InteractionResult.FAIL;
		// Forge posts the placement for the player and puts the replaced block back when it is cancelled.
		if (context.m_43723_() != null && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(replaced,
				context.m_43725_().m_8055_(context.m_8083_().m_121945_(context.m_43719_().m_122424_())), context.m_43723_()))) {
			context.m_43725_().m_7731_(context.m_8083_(), replaced.getReplacedBlock(), 11);
			return InteractionResult.FAIL;
		}
		if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) context.m_43722_().m_41774_(1);
		return InteractionResult.m_19078_(context.m_43725_().m_5776_());
	}

	@Override
	public String m_5524_() {
		return block.m_7705_();
	}
}
