/*
 * Defines the 2x2 hall plaque as a MultiblocoBloco whose parts are told apart by the coluna and
 * linha state properties. Selection and collision both come from the PLACA panel box, which sits
 * between depths 12 and 16 pixels at the back of each block. Because the grid's pivot column is 0,
 * the block the player places is itself the anchor (0, 0), and the base class places and removes
 * the other three parts.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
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
 * Placa do hall: multibloco de 2x2. Só a âncora tem entidade.
 */
public class PlacaHallBloco extends MultiblocoBloco implements EntityBlock {

    /**
     * Both ranges are 0..1 to match the 2x2 grid, since naParte writes grid coordinates straight
     * into these properties and a value outside the range would fail.
     */
    public static final IntegerProperty COLUNA = IntegerProperty.m_61631_("coluna", 0, 1);
    public static final IntegerProperty LINHA = IntegerProperty.m_61631_("linha", 0, 1);

    /**
     * Width 2, height 2, pivot column 0, so ancoraPeloPivo returns the placed position unchanged.
     */
    public static final MultiblocoGrade GRADE = new MultiblocoGrade(2, 2, 0);

    public PlacaHallBloco(BlockBehaviour.Properties props) {
        super(props, GRADE, FormasMultibloco.PLACA);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FRENTE, Direction.NORTH)
                .m_61124_(COLUNA, 0).m_61124_(LINHA, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FRENTE, COLUNA, LINHA});
    }

    @Override
    public int coluna(BlockState estado) { return estado.m_61143_(COLUNA); }

    @Override
    public int linha(BlockState estado) { return estado.m_61143_(LINHA); }

    @Override
    public BlockState naParte(BlockState base, int coluna, int linha) {
        return base.m_61124_(COLUNA, coluna).m_61124_(LINHA, linha);
    }

    /**
     * Colocada numa face lateral, olha pra fora dessa face; senão, olha pra quem colocou.
     */
    @Override
    protected Direction frenteAoColocar(BlockPlaceContext ctx) {
        // For example, clicking the east side of a wall block gives EAST, while clicking a top or
        // bottom face falls back to the opposite of the player's facing.
        Direction f = ctx.m_43719_();
        return f.m_122434_().m_122479_() ? f : ctx.m_8125_().m_122424_();
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the (0, 0) part gets an entity; the other three parts return null.
        return ehAncora(state) ? new PlacaHallEntidade(pos, state) : null;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> linhas, TooltipFlag flag) {
        linhas.add(Component.m_237115_("block.dragonminez.torneio_placa_hall.dica")
                .m_130940_(ChatFormatting.GRAY));
    }
}
