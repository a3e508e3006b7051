package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.champions.torneio.servidor.TorneioEntrada;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Entidade do quadro de chaves: painel de 3x2 blocos (tres de largura por dois de altura). Avisa o
 * {@link TorneioEntrada} quando a ancora carrega e descarrega.
 */
public class QuadroChavesEntidade extends EntidadeDeFace {

    /**
     * Must match GRADE and the COLUNA/LINHA ranges of QuadroChavesBloco.
     */
    public static final int LARGURA = 3;
    public static final int ALTURA = 2;

    /** Area da face em px: X 2→46, Y 6→26, recuo de 5px. */
    public static final float FACE_X0 = 2f, FACE_X1 = 46f, FACE_Y0 = 6f, FACE_Y1 = 26f, FACE_RECUO = 5f;

    /**
     * The order here is x0, y0, x1, y1, recuo, not the declaration order. The face is 44 px wide
     * (46 - 2) and 20 px high (26 - 6) on a 48x32 px panel.
     */
    private static final float[] AREA = {FACE_X0, FACE_Y0, FACE_X1, FACE_Y1, FACE_RECUO};

    public QuadroChavesEntidade(BlockPos pos, BlockState estado) {
        super((BlockEntityType) TorneioBlocos.QUADRO_TIPO.get(), pos, estado);
    }

    @Override
    public Direction frente() {
        return super.frente();
    }

    @Override
    public boolean ancora() {
        return super.ancora();
    }

    @Override
    protected int larguraBlocos() {
        return LARGURA;
    }

    @Override
    protected int alturaBlocos() {
        return ALTURA;
    }

    @Override
    protected float[] areaFace() {
        return AREA;
    }

    @Override
    protected void avisarCarga(ServerLevel nivel, BlockPos ancora) {
        // Reports the anchor position, so every load or unload refers to the same board.
        TorneioEntrada.quadroCarregado(nivel, ancora);
    }

    @Override
    protected void avisarDescarga(ServerLevel nivel, BlockPos ancora) {
        TorneioEntrada.quadroDescarregado(nivel, ancora);
    }
}
