package com.dragonminez.champions.torneio.blocos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Grade de um multibloco: largura, altura e a coluna do pivô (a parte colocada pelo jogador).
 */
public final class MultiblocoGrade {

    public final int largura;
    public final int altura;
    public final int colunaPivo;

    public MultiblocoGrade(int largura, int altura, int colunaPivo) {
        // The pivot must fall inside the width. For example, (3, 1, 1) is valid and (2, 2, 2)
        // throws.
        if (largura < 1 || altura < 1 || colunaPivo < 0 || colunaPivo >= largura) {
            throw new IllegalArgumentException("grade inválida " + largura + "x" + altura
                    + " pivô " + colunaPivo);
        }
        this.largura = largura;
        this.altura = altura;
        this.colunaPivo = colunaPivo;
    }

    /** Sentido em que as colunas crescem, pra uma estrutura que olha pra {@code frente}. */
    public static Direction direita(Direction frente) {
        return frente.m_122428_();
    }

    public boolean contem(int coluna, int linha) {
        return coluna >= 0 && coluna < largura && linha >= 0 && linha < altura;
    }

    /** Posição da parte (coluna, linha), dada a âncora. */
    public BlockPos parte(BlockPos ancora, Direction frente, int coluna, int linha) {
        // The anchor is part (0, 0). Columns step toward direita(frente) and rows step up. For an
        // anchor at y 64, part (1, 1) is one block to the side at y 65.
        return ancora.m_5484_(direita(frente), coluna).m_6630_(linha);
    }

    /** Posição da âncora, dada uma parte e sua coluna e linha. */
    public BlockPos ancora(BlockPos parte, Direction frente, int coluna, int linha) {
        // This is the exact inverse of parte: anchor, then parte, then ancora returns the same
        // anchor.
        return parte.m_5484_(direita(frente), -coluna).m_6625_(linha);
    }

    /** Posição da âncora a partir do pivô. */
    public BlockPos ancoraPeloPivo(BlockPos pivo, Direction frente) {
        return ancora(pivo, frente, colunaPivo, 0);
    }

    /** Todas as posições, linha por linha, coluna por coluna. */
    public List<BlockPos> partes(BlockPos ancora, Direction frente) {
        // The order matches the placement and checking loops in MultiblocoBloco.
        List<BlockPos> out = new ArrayList<>(largura * altura);
        for (int l = 0; l < altura; l++)
            for (int c = 0; c < largura; c++) out.add(parte(ancora, frente, c, l));
        return out;
    }

    /**
     * Coluna e linha da parte vizinha de ({@code coluna}, {@code linha}) na direção {@code dir}, ou
     * {@code null} se nessa direção não há parte da grade.
     */
    public int[] vizinho(Direction frente, int coluna, int linha, Direction dir) {
        // Example on a 2x2 grid: part (1, 0) looking toward d gives column 2, which is outside the
        // grid, so the result is null.
        Direction d = direita(frente);
        int c = coluna, l = linha;
        if (dir == Direction.UP) l++;
        else if (dir == Direction.DOWN) l--;
        else if (dir == d) c++;
        else if (dir == d.m_122424_()) c--;
        else return null;
        return contem(c, l) ? new int[]{ c, l } : null;
    }
}
