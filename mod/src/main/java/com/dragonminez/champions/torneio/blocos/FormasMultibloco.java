package com.dragonminez.champions.torneio.blocos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Caixas e formas dos multiblocos que olham pra frente. As caixas são em pixels (1/16 de bloco). */
public final class FormasMultibloco {
    private FormasMultibloco() {}

    /** Origem da face de uma entidade de face plana, em blocos, já girada pra frente. */
    public static double[] origemFace(Direction frente, float[] area) {
        // The x is taken as 16 minus area[0] because naParte mirrors x inside the block. For the
        // hall sign facing north, (16-8, 10, 13) / 16 gives (0.5, 0.625, 0.8125) blocks.
        double[] p = girarPonto(16f - area[0], area[1], area[4], frente);
        return new double[] { p[0] / 16.0, p[1] / 16.0, p[2] / 16.0 };
    }

    /** Caixas do balcão: tampo e corpo. */
    public static final double[][] BALCAO = {
            {0, 14, 0, 48, 16, 16},     // tampo
            {0,  0, 1, 48, 14, 15.5},   // corpo
    };

    /** Caixas do quadro: pés, colunas, painel, topo e detalhe de cima. */
    public static final double[][] QUADRO = {
            {0.5, 0, 5, 5.5, 2, 11},
            {42.5, 0, 5, 47.5, 2, 11},
            {1.5, 2, 6.5, 4.5, 28.5, 9.5},
            {43.5, 2, 6.5, 46.5, 28.5, 9.5},
            {0, 4, 4, 48, 28, 7},
            {0, 27.4, 3.3, 48, 32, 10.2},
            {13.5, 26, 1.5, 34.5, 32, 2.5},
    };

    /** Caixa da placa: painel de 2x2 blocos encostado atrás. */
    public static final double[][] PLACA = {{0, 0, 12, 32, 32, 16}};

    /** Caixa da caixa de sorteio. */
    public static final double[][] CAIXA_SORTEIO = {{2, 0, 2, 14, 12.5, 14}};

    /** Estandarte: base, mastro e bandeira. */
    public static final double[][] ESTANDARTE = {
            {0.75, 0, 5.75, 4.75, 2, 9.75},
            {2, 2, 7.25, 3.5, 32, 8.75},
            {3.5, 3.5, 7.5, 15, 30.5, 8.5},
    };

    /** Estandarte sem a bandeira: só base e mastro. */
    public static final double[][] ESTANDARTE_SOLIDO = {
            {0.75, 0, 5.75, 4.75, 2, 9.75},
            {2, 2, 7.25, 3.5, 32, 8.75},
    };

    /** Estátua: pedestal e figura. */
    public static final double[][] ESTATUA = {
            {1, 0, 1, 15, 12, 15},       // pedestal
            {4, 12, 5, 12, 43, 11},      // figura
    };

    /** Caixas do multibloco que caem no bloco {@code (coluna, linha)}, recortadas e deslocadas pra origem dele. */
    public static List<double[]> naParte(double[][] caixas, int coluna, int linha) {
        // Boxes span the whole structure: each column adds 16 px in x and each row 16 px in y,
        // while depth is clipped to a single block (0..16). The QUADRO foot at x 42.5..47.5 in
        // column 2 ends up at 0.5..5.5.
        List<double[]> out = new ArrayList<>();
        for (double[] b : caixas) {
            double u0 = Math.max(b[0], 16*coluna),     u1 = Math.min(b[3], 16*coluna + 16);
            double v0 = Math.max(b[1], 16*linha),      v1 = Math.min(b[4], 16*linha + 16);
            double d0 = Math.max(b[2], 0),             d1 = Math.min(b[5], 16);
            // Boxes that only touch this block's edge clip to zero thickness and are left out.
            if (u1 <= u0 || v1 <= v0 || d1 <= d0) continue;
            // O eixo x da caixa é espelhado dentro do bloco.
            out.add(new double[] { 16 + 16*coluna - u1, v0 - 16*linha, d0, 16 + 16*coluna - u0, v1 - 16*linha, d1 });
        }
        return out;
    }

    /** Leva um ponto do referencial norte pra direção da frente. */
    public static double[] girarPonto(double x, double y, double z, Direction frente) {
        // Turns around the block centre in a 0..16 frame, so values stay inside the block. NORTH,
        // UP and DOWN leave the point unchanged. For EAST, the point (2, 0, 3) becomes (13, 0, 2).
        return switch (frente) {
            case EAST  -> new double[] { 16 - z, y, x };
            case SOUTH -> new double[] { 16 - x, y, 16 - z };
            case WEST  -> new double[] { z, y, 16 - x };
            default    -> new double[] { x, y, z };
        };
    }

    /** Gira uma caixa pra direção em que a frente aponta. */
    public static double[] girar(double[] c, Direction frente) {
        double[] a = girarPonto(c[0], c[1], c[2], frente);
        double[] b = girarPonto(c[3], c[4], c[5], frente);
        // Rotation can swap which corner is smaller, so min and max rebuild the box. Height is
        // never affected. Facing SOUTH, x 0..4 and z 12..16 become x 12..16 and z 0..4.
        return new double[] { Math.min(a[0], b[0]), c[1], Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), c[4], Math.max(a[2], b[2]) };
    }

    /** Como {@link #forma}, mas vazia quando nenhuma caixa cai no bloco {@code (coluna, linha)}. */
    public static VoxelShape formaOuVazia(double[][] caixas, int coluna, int linha, Direction frente) {
        // The check happens before calling forma because forma never returns an empty shape.
        return naParte(caixas, coluna, linha).isEmpty() ? Shapes.m_83040_()
                : forma(caixas, coluna, linha, frente);
    }

    /** Forma do bloco {@code (coluna, linha)}, em blocos, com as caixas que caem nele giradas pra frente. */
    public static VoxelShape forma(double[][] caixas, int coluna, int linha, Direction frente) {
        VoxelShape s = Shapes.m_83040_();
        for (double[] c : naParte(caixas, coluna, linha)) {
            double[] g = girar(c, frente);
            // Pixels are divided by 16 here to get block units.
            s = Shapes.m_83110_(s, Shapes.m_83048_(
                    g[0]/16, g[1]/16, g[2]/16, g[3]/16, g[4]/16, g[5]/16));
        }
        // Forma vazia vira uma laje de 1px.
        return s.m_83281_() ? Shapes.m_83048_(0, 0, 0, 1, 1/16.0, 1) : s.m_83296_();
    }
}
