package com.dragonminez.champions.torneio.blocos;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Bloco formado por várias partes dispostas numa {@link MultiblocoGrade}. Ao colocar, o multibloco nasce inteiro;
 * se uma parte some, as vizinhas somem junto.
 *
 * <p>Quem herda define {@link #coluna(BlockState) coluna}, {@link #linha(BlockState) linha} e
 * {@link #naParte(BlockState, int, int) o estado de cada parte}.</p>
 *
 * <p>As formas de seleção e de colisão vêm das mesmas caixas, recortadas por parte e giradas pela {@link #FRENTE}.</p>
 */
public abstract class MultiblocoBloco extends Block {

    /**
     * Every subclass must register FRENTE in its state definition. The constructor reads it for
     * every state.
     */
    public static final DirectionProperty FRENTE = BlockStateProperties.f_61374_;

    /** Forma de seleção de cada estado. */
    private final Map<BlockState, VoxelShape> formas;
    /** Forma de colisão de cada estado. */
    private final Map<BlockState, VoxelShape> colisoes;

    /** Mesmas caixas pra seleção e colisão. */
    protected MultiblocoBloco(BlockBehaviour.Properties p, MultiblocoGrade grade, double[][] caixas) {
        this(p, grade, caixas, caixas);
    }

    /** {@code caixasColisao} dá a colisão; partes onde elas não caem ficam sem colisão. */
    protected MultiblocoBloco(BlockBehaviour.Properties p, MultiblocoGrade grade, double[][] caixas, double[][] caixasColisao) {
        super(p);
        this.grade = grade;
        // coluna and linha run here, inside the superclass constructor. Overrides must not depend
        // on subclass fields, which are not yet set at this point.
        this.formas = m_152458_(s -> FormasMultibloco.forma(caixas, coluna(s), linha(s), s.m_61143_(FRENTE)));
        // The two maps are shared only when the same array is passed, which is what the
        // three-argument constructor does. With separate boxes, a part with no collision box gets
        // an empty collision, while its selection shape stays the 1 px slab.
        this.colisoes = caixasColisao == caixas ? this.formas
                : m_152458_(s -> FormasMultibloco.formaOuVazia(caixasColisao, coluna(s), linha(s), s.m_61143_(FRENTE)));
    }

    private final MultiblocoGrade grade;

    /** Grade da estrutura. */
    public final MultiblocoGrade grade() {
        return grade;
    }

    /** Coluna da parte na grade. */
    public abstract int coluna(BlockState estado);

    /** Linha da parte na grade, começando em 0 embaixo. */
    public abstract int linha(BlockState estado);

    /** Estado da parte ({@code coluna}, {@code linha}), com o resto vindo de {@code base}. */
    public abstract BlockState naParte(BlockState base, int coluna, int linha);

    /** Coluna da linha 0 cuja parte solta o item. */
    protected int colunaQueDropa() {
        return 0;
    }

    /** Frente do bloco ao ser colocado; por padrão olha pra quem colocou. */
    protected Direction frenteAoColocar(BlockPlaceContext ctx) {
        return ctx.m_8125_().m_122424_();
    }

    /** A âncora é a parte (0, 0). */
    public final boolean ehAncora(BlockState estado) {
        return coluna(estado) == 0 && linha(estado) == 0;
    }

    /** Posição da âncora. */
    public final BlockPos ancora(BlockState estado, BlockPos pos) {
        // This works from any part, because coluna and linha of the state give the offset back to
        // (0, 0).
        return grade.ancora(pos, estado.m_61143_(FRENTE), coluna(estado), linha(estado));
    }

    /** Posição da parte ({@code coluna}, {@code linha}) do multibloco a que {@code pos} pertence. */
    public final BlockPos parte(BlockState estado, BlockPos pos, int coluna, int linha) {
        return grade.parte(ancora(estado, pos), estado.m_61143_(FRENTE), coluna, linha);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The clicked position is the pivot, part (colunaPivo, 0). The anchor and every other part
        // are derived from it.
        Direction frente = frenteAoColocar(ctx);
        BlockPos pivo = ctx.m_8083_();
        Level level = ctx.m_43725_();
        BlockPos ancora = grade.ancoraPeloPivo(pivo, frente);
        BlockState base = m_49966_().m_61124_(FRENTE, frente);
        // Sem jogador, usa o contexto de colisão vazio.
        CollisionContext cc = ctx.m_43723_() == null ? CollisionContext.m_82749_()
                : CollisionContext.m_82750_(ctx.m_43723_());
        for (int l = 0; l < grade.altura; l++) {
            for (int c = 0; c < grade.largura; c++) {
                BlockPos p = grade.parte(ancora, frente, c, l);
                // O pivô já é validado pela colocação normal.
                if (p.equals(pivo)) continue;
                BlockState s = naParte(base, c, l);
                // Cada parte precisa caber: dentro do mundo e da borda, lugar substituível e sem colisão com entidades.
                if (!level.m_46739_(p) || !level.m_6857_().m_61937_(p)
                        || !level.m_8055_(p).m_60629_(ctx) || !level.m_45752_(s, p, cc)) {
                    if (level.f_46443_ && ctx.m_43723_() != null) {
                        ctx.m_43723_().m_5661_(Component.m_237110_(
                                "block.dragonminez.torneio.sem_espaco", grade.largura, grade.altura), true);
                    }
                    return null; // Não cabe: cancela a colocação.
                }
            }
        }
        // The pivot part's state is returned so that m_6402_ can locate the anchor from it.
        return naParte(base, grade.colunaPivo, 0);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity quem, ItemStack stack) {
        super.m_6402_(level, pos, state, quem, stack);
        if (level.f_46443_) return;
        // The remaining parts are placed row by row from the bottom, with the same states naParte
        // gave during the space check.
        BlockPos ancora = ancora(state, pos);
        Direction frente = state.m_61143_(FRENTE);
        for (int l = 0; l < grade.altura; l++) {
            for (int c = 0; c < grade.largura; c++) {
                BlockPos p = grade.parte(ancora, frente, c, l);
                if (p.equals(pos)) continue; // Essa parte já foi colocada.
                level.m_7731_(p, naParte(state, c, l), 3);
            }
        }
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState vizinho, LevelAccessor level, BlockPos pos, BlockPos posVizinho) {
        Direction frente = state.m_61143_(FRENTE);
        // A null result means dir is the front, the back, or outside the grid. Neighbours in those
        // directions never remove this part.
        int[] esperado = grade.vizinho(frente, coluna(state), linha(state), dir);
        if (esperado != null) {
            // Facing and position are checked as well. This stops two adjacent structures of the
            // same block from holding each other up.
            boolean bate = vizinho.m_60713_(this)
                    && vizinho.m_61143_(FRENTE) == frente
                    && coluna(vizinho) == esperado[0] && linha(vizinho) == esperado[1];
            // Each removal updates the next neighbour in turn, so the whole structure falls part
            // by part.
            if (!bate) return Blocks.f_50016_.m_49966_(); // A parte vizinha sumiu ou não bate: esta some também.
        }
        return super.m_7417_(state, dir, vizinho, level, pos, posVizinho);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // No criativo, tira antes a parte que dropa, sem soltar o item.
        if (!level.f_46443_ && player.m_7500_()) {
            // If this part were left to the neighbour cascade, it would be destroyed as an
            // ordinary block and could release the item even in creative.
            BlockPos drop = parte(state, pos, colunaQueDropa(), 0);
            // When the broken part is the drop part itself, nothing extra is done.
            if (!drop.equals(pos)) {
                BlockState s = level.m_8055_(drop);
                if (s.m_60713_(this)) {
                    level.m_7731_(drop, Blocks.f_50016_.m_49966_(), 35);
                    level.m_5898_(player, 2001, drop, Block.m_49956_(s));
                }
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    /** Gira só a frente. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        // Column and row stay as they are, because the grid is relative to the facing.
        return state.m_61124_(FRENTE, rot.m_55954_(state.m_61143_(FRENTE)));
    }

    /** Espelha a frente e inverte a coluna. */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // Mirroring swaps left and right, so the column flips. With a width of 2, column 0 becomes
        // 1.
        return naParte(state.m_61124_(FRENTE, mirror.m_54848_(state.m_61143_(FRENTE))),
                grade.largura - 1 - coluna(state), linha(state));
    }

    // Formas de seleção e de colisão, pré-calculadas por estado.
    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return formas.get(s); }

    /**
     * This may be the same map as the selection shapes.
     */
    @Override
    public VoxelShape m_5939_(BlockState s, BlockGetter g, BlockPos p, CollisionContext c) { return colisoes.get(s); }
}
