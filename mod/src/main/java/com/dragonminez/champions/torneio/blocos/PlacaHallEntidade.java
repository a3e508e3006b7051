/*
 * Supplies the 2x2 size and the face rectangle to EntidadeDeFace, and forwards the anchor position
 * and its ServerLevel to TorneioEntrada's plaque calls.
 */
package com.dragonminez.champions.torneio.blocos;

import com.dragonminez.champions.torneio.servidor.TorneioEntrada;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Entidade da âncora da placa do hall. Avisa o torneio quando a placa carrega e descarrega.
 */
public class PlacaHallEntidade extends EntidadeDeFace {

    /**
     * Kept equal to the 2x2 size of PlacaHallBloco.GRADE.
     */
    public static final int LARGURA = 2;
    public static final int ALTURA = 2;

    // Área da face em pixels e seu recuo.
    public static final float FACE_X0 = 8f, FACE_X1 = 24f, FACE_Y0 = 10f, FACE_Y1 = 25f;
    public static final float FACE_RECUO = 13f;

    /**
     * The order is x0, y0, x1, y1, recuo, and FormasMultibloco.origemFace reads indexes 0, 1 and
     * 4. Facing north, that gives an origin of (16 - 8, 10, 13) px, which is (0.5, 0.625, 0.8125)
     * blocks.
     */
    private static final float[] AREA = { FACE_X0, FACE_Y0, FACE_X1, FACE_Y1, FACE_RECUO };

    public PlacaHallEntidade(BlockPos pos, BlockState state) {
        super(TorneioBlocos.PLACA_TIPO.get(), pos, state);
    }

    @Override public Direction frente() { return super.frente(); }
    @Override public boolean ancora() { return super.ancora(); }

    @Override protected int larguraBlocos() { return LARGURA; }
    @Override protected int alturaBlocos() { return ALTURA; }
    @Override protected float[] areaFace() { return AREA; }

    @Override
    protected void avisarCarga(ServerLevel nivel, BlockPos ancora) {
        TorneioEntrada.placaCarregada(nivel, ancora);
    }

    @Override
    protected void avisarDescarga(ServerLevel nivel, BlockPos ancora) {
        TorneioEntrada.placaDescarregada(nivel, ancora);
    }
}
