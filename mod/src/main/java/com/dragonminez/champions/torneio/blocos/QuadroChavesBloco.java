/*
 * Declares the bracket board as a 3-wide, 2-tall multiblock. Each piece stores its column and row
 * in its block state, and MultiblocoBloco reads and writes them through coluna, linha and naParte.
 * Only the piece that ehAncora accepts gets a QuadroChavesEntidade; every other piece has no block
 * entity.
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
 * Quadro de chaves do torneio: painel de 3 blocos de largura por 2 de altura (ver
 * {@link MultiblocoBloco}).
 */
public class QuadroChavesBloco extends MultiblocoBloco implements EntityBlock {

    /**
     * Column range 0 to 2 matches the grid width of 3, and row range 0 to 1 matches its height of
     * 2.
     */
    public static final IntegerProperty COLUNA = IntegerProperty.m_61631_("coluna", 0, 2);
    public static final IntegerProperty LINHA = IntegerProperty.m_61631_("linha", 0, 1);
    /**
     * One grid shared by every instance and passed to the parent together with the board's shapes.
     */
    public static final MultiblocoGrade GRADE = new MultiblocoGrade(3, 2, 1);

    public QuadroChavesBloco(BlockBehaviour.Properties propriedades) {
        super(propriedades, GRADE, FormasMultibloco.QUADRO);
        // Default state is the north-facing piece at column 0, row 0; every property set here must
        // be declared in m_7926_.
        this.m_49959_(m_49965_().m_61090_()
                .m_61124_(FRENTE, Direction.NORTH)
                .m_61124_(COLUNA, 0)
                .m_61124_(LINHA, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // FRENTE comes from the parent but must still be listed here, because this override
        // replaces the parent's declaration.
        b.m_61104_(new Property[]{FRENTE, COLUNA, LINHA});
    }

    @Override
    public int coluna(BlockState estado) {
        return estado.m_61143_(COLUNA);
    }

    @Override
    public int linha(BlockState estado) {
        return estado.m_61143_(LINHA);
    }

    @Override
    public BlockState naParte(BlockState estado, int coluna, int linha) {
        // Returns the same facing with only the column and row changed, so every piece of one
        // board shares its direction.
        return estado.m_61124_(COLUNA, coluna).m_61124_(LINHA, linha);
    }

    /** So a peca ancora guarda o BlockEntity. */
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState estado) {
        // Other pieces return null so the board holds one QuadroChavesEntidade.
        return ehAncora(estado) ? new QuadroChavesEntidade(pos, estado) : null;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip,
                        TooltipFlag flag) {
        // One gray translatable tooltip line for the board's item.
        tooltip.add(Component.m_237115_("block.dragonminez.torneio_quadro.dica").m_130940_(ChatFormatting.GRAY));
    }
}
