/*
 * A champion statue three blocks tall and one wide, with LINHA recording each piece's row. Only
 * the anchor piece, as decided by ehAncora, creates an EstatuaEntidade; the other two pieces have
 * no block entity.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A estatua do campeao - um multibloco de uma coluna e tres linhas de altura.
 * So a peca ancora carrega a entidade que desenha o campeao.
 */
public class EstatuaBloco extends MultiblocoBloco implements EntityBlock {

	/**
	 * Range 0..2, matching the three rows of GRADE.
	 */
	public static final IntegerProperty LINHA = IntegerProperty.m_61631_("linha", 0, 2);

	/**
	 * One column by three rows.
	 */
	public static final MultiblocoGrade GRADE = new MultiblocoGrade(1, 3, 0);

	public EstatuaBloco(BlockBehaviour.Properties propriedades) {
		// Only one shape is passed to the parent, unlike the banner.
		super(propriedades, GRADE, FormasMultibloco.ESTATUA);
		this.m_49959_(this.f_49792_.m_61090_()
				.m_61124_(FRENTE, Direction.NORTH)
				.m_61124_(LINHA, 0));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
		b.m_61104_(FRENTE, LINHA);
	}

	@Override
	public int coluna(BlockState estado) {
		return 0; //largura 1: coluna e sempre a origem
	}

	@Override
	public int linha(BlockState estado) {
		// The row is read straight from LINHA.
		return estado.m_61143_(LINHA);
	}

	@Override
	public BlockState naParte(BlockState estado, int coluna, int linha) {
		// The column is ignored; a row outside 0..2 makes setValue throw IllegalArgumentException.
		return estado.m_61124_(LINHA, linha);
	}

	@Override
	@Nullable
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// Non-anchor pieces return null, so the whole statue has a single entity that holds the
		// champion.
		return ehAncora(state) ? new EstatuaEntidade(pos, state) : null;
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> linhas, TooltipFlag flag) {
		// Adds one gray, translated hint line under the item name.
		linhas.add(Component.m_237115_("block.dragonminez.torneio_estatua.dica")
				.m_130940_(ChatFormatting.GRAY));
	}
}
