/*
 * A banner two blocks tall and one wide. LINHA records which row each piece is. The parent
 * receives two shapes, the outline and the collision shape.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * O estandarte - um multibloco de uma coluna e duas linhas de altura, com uma forma
 * de contorno e outra de colisao.
 */
public class EstandarteBloco extends MultiblocoBloco {

	/**
	 * Range 0..1, matching the two rows of GRADE.
	 */
	public static final IntegerProperty LINHA = IntegerProperty.m_61631_("linha", 0, 1);

	/**
	 * One column by two rows.
	 */
	public static final MultiblocoGrade GRADE = new MultiblocoGrade(1, 2, 0);

	public EstandarteBloco(BlockBehaviour.Properties propriedades) {
		super(propriedades, GRADE, FormasMultibloco.ESTANDARTE, FormasMultibloco.ESTANDARTE_SOLIDO);
		// The default state faces north at the bottom row.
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
		// The column is ignored because there is only one; a row outside 0..1 makes setValue throw
		// IllegalArgumentException.
		return estado.m_61124_(LINHA, linha);
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> linhas, TooltipFlag flag) {
		// Adds one gray, translated hint line under the item name.
		linhas.add(Component.m_237115_("block.dragonminez.torneio_estandarte.dica")
				.m_130940_(ChatFormatting.GRAY));
	}
}
