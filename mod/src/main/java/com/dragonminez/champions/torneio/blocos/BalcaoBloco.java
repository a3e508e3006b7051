/*
 * Tournament counter spanning three blocks in one row. Each piece records its column in PARTE.
 * Using any piece resolves the centre block's position and, on the server only, passes the player
 * and that position to TorneioEntrada.balcao. Only the centre piece drops the item.
 */
package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.champions.torneio.servidor.TorneioEntrada;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The tournament counter - a three-wide multiblock; using any of its pieces hands the
 * player and the central block to {@link TorneioEntrada}.
 */
public class BalcaoBloco extends MultiblocoBloco {

	/**
	 * The constant order is the column mapping: ESQUERDA is 0, CENTRO 1 and DIREITA 2.
	 */
	public static final EnumProperty<Parte> PARTE = EnumProperty.m_61587_("parte", Parte.class);

	/**
	 * Three columns by one row, matching the three PARTE values and the single row from linha.
	 */
	public static final MultiblocoGrade GRADE = new MultiblocoGrade(3, 1, 1);

	public enum Parte implements StringRepresentable {
		ESQUERDA("esquerda"), CENTRO("centro"), DIREITA("direita");

		private final String nome;

		Parte(String nome) {
			this.nome = nome;
		}

		/**
		 * These lowercase names are the values the state property serializes.
		 */
		public String m_7912_() {
			return nome;
		}
	}

	public BalcaoBloco(BlockBehaviour.Properties propriedades) {
		super(propriedades, GRADE, FormasMultibloco.BALCAO);
		// The default state faces north on the centre piece.
		this.m_49959_(this.f_49792_.m_61090_()
				.m_61124_(FRENTE, Direction.NORTH)
				.m_61124_(PARTE, Parte.CENTRO));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
		b.m_61104_(FRENTE, PARTE);
	}

	@Override
	public int coluna(BlockState estado) {
		// The column is the enum ordinal, so reordering the constants would move the pieces.
		return estado.m_61143_(PARTE).ordinal();
	}

	@Override
	public int linha(BlockState estado) {
		// The counter is one block tall, so every piece is row 0.
		return 0;
	}

	@Override
	public BlockState naParte(BlockState estado, int coluna, int linha) {
		// Inverse of coluna; a column outside 0..2 throws ArrayIndexOutOfBoundsException from the
		// values() lookup.
		return estado.m_61124_(PARTE, Parte.values()[coluna]);
	}

	@Override
	protected int colunaQueDropa() {
		return 1; //the center piece drops the item
	}

	/** The central block, from any one of the three. */
	public BlockPos centro(BlockState estado, BlockPos pos) {
		// Asks the parent for the piece at column 1, row 0 of the same structure, so all three
		// pieces resolve to the same position.
		return parte(estado, pos, 1, 0);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Skipped on the client, so the tournament logic runs only once, on the server.
		if (!level.m_5776_() && player instanceof ServerPlayer sp) {
			TorneioEntrada.balcao(sp, centro(state, pos));
		}
		// Returns a success result on either side, with the variant chosen by whether the level is
		// client side.
		return InteractionResult.m_19078_(level.m_5776_());
	}

	@Override
	public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> linhas, TooltipFlag flag) {
		// Adds one gray, translated hint line under the item name.
		linhas.add(Component.m_237115_("block.dragonminez.torneio_balcao.dica")
				.m_130940_(ChatFormatting.GRAY));
	}
}
