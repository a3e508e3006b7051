/*
 * A single-block box with a horizontal facing. It turns to face the player when placed. Its shape
 * is the CAIXA_SORTEIO area rotated to that facing. One shape per block state is built in the
 * constructor, so lookups do no geometry work.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A caixa do sorteio - um bloco simples, virado para uma direcao horizontal, com a
 * forma girada conforme essa direcao.
 */
public class CaixaSorteioBloco extends HorizontalDirectionalBlock {

	/**
	 * Holds one precomputed shape for each block state of this block.
	 */
	private final Map<BlockState, VoxelShape> formas;

	public CaixaSorteioBloco(BlockBehaviour.Properties propriedades) {
		super(propriedades);
		// The default facing is north.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
		// Runs once per possible state, reading that state's facing and building the shape of
		// column 0, row 0.
		this.formas = this.m_152458_(estado -> FormasMultibloco.forma(FormasMultibloco.CAIXA_SORTEIO, 0, 0, estado.m_61143_(f_54117_)));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
		b.m_61104_(f_54117_);
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext ctx) {
		//the front faces the player
		return this.m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
	}

	@Override
	public VoxelShape m_5940_(BlockState estado, BlockGetter getter, BlockPos pos, CollisionContext contexto) {
		// A plain map lookup; every state already has an entry from the constructor.
		return formas.get(estado);
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> linhas, TooltipFlag flag) {
		// Adds one gray, translated hint line under the item name.
		linhas.add(Component.m_237115_("block.dragonminez.torneio_caixa_sorteio.dica")
				.m_130940_(ChatFormatting.GRAY));
	}
}
