/*
 * Defines the podium block for one placing, 1, 2 or 3, with a horizontal facing and a solid shape
 * whose height depends on the placing. Placing, rotating or breaking it on the server keeps
 * PodiosDados in step. Entries are keyed by dimension id and position and carry the placing and
 * the facing. An entry is written on placement or on a facing change, and dropped once the
 * position holds a different block.
 */
package com.dragonminez.champions.torneio.blocos;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
 * Podio de 1°, 2° ou 3° lugar no lobby do torneio. Existe um bloco por colocacao
 * ({@link #colocacao()}), e a posicao dele no mundo vira o degrau da cena.
 * <p>
 * Ao ser colocado, girado ou quebrado, o bloco atualiza o seu registro no {@link PodiosDados}.
 * E um bloco simples, sem BlockEntity.
 */
public class PodioBloco extends HorizontalDirectionalBlock {

    /**
     * Placing index, 1 to 3; it selects the shape height and is stored in each PodiosDados entry.
     */
    private final int colocacao;
    private final VoxelShape forma;

    public PodioBloco(BlockBehaviour.Properties propriedades, int colocacao) {
        super(propriedades);
        this.colocacao = colocacao;
        // Full 16×16 footprint whose height comes from PalcoEscolha.ALTURA_PX at colocacao - 1, so
        // placing 2 reads index 1.
        this.forma = Block.m_49796_(0, 0, 0, 16, PalcoEscolha.ALTURA_PX[colocacao - 1], 16);
        // The default state faces north, and it can only be set here because f_54117_ is declared
        // in m_7926_ below.
        this.m_49959_(m_49965_().m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    public int colocacao() {
        return colocacao;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Facing is the only state property, so a state differs from another of the same block
        // only by direction.
        b.m_61104_(new Property[]{f_54117_});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces the opposite of the placer's horizontal look direction, so a player looking north
        // gets a podium whose front points south, toward them.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState estado, BlockGetter view, BlockPos pos,
                              CollisionContext ctx) {
        // Same shape for every facing, since the box spans the whole footprint.
        return forma;
    }

    @Override
    public void m_6807_(BlockState estado, Level mundo, BlockPos pos, BlockState antigo, boolean moving) {
        super.m_6807_(estado, mundo, pos, antigo, moving);
        // Registers on the server only, and skips the case where the old state was this same block
        // with the same facing. A fresh placement or a rotation writes the entry again, while an
        // update that leaves the facing unchanged does nothing.
        if (mundo instanceof ServerLevel nivel && !(antigo.m_60713_(this)
                && antigo.m_61143_(f_54117_) == estado.m_61143_(f_54117_))) {
            // Key is the dimension id string plus the position; rewriting an existing key replaces
            // the entry with the new facing.
            PodiosDados.de(nivel.m_7654_()).registrar(nivel.m_46472_().m_135782_().toString(), pos,
                    colocacao, estado.m_61143_(f_54117_));
        }
    }

    @Override
    public void m_6810_(BlockState antiga, Level mundo, BlockPos pos, BlockState nova, boolean isMoving) {
        // Removes only when the new state is another block. A rotation keeps this block in place,
        // so its entry stays and m_6807_ refreshes it.
        if (mundo instanceof ServerLevel nivel && !nova.m_60713_(this)) {
            PodiosDados.de(nivel.m_7654_()).remover(nivel.m_46472_().m_135782_().toString(), pos);
        }
        // Registry removal runs before the parent's removal logic.
        super.m_6810_(antiga, mundo, pos, nova, isMoving);
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip,
                        TooltipFlag flag) {
        // Tooltip is a single gray translatable line, and the same line shows for all three
        // placings.
        tooltip.add(Component.m_237115_("block.dragonminez.torneio_podio.dica").m_130940_(ChatFormatting.GRAY));
    }
}
