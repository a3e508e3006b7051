package com.dragonminez.champions.sagamotor.logica;

import java.util.ArrayList;
import java.util.List;

/**
 Geometria do palco: quadro de referência (frente horizontal de um ponto para outro), leques de
 posições à frente, e posição segura (procura em espiral pelo chão ou ar livre mais próximo).
 O mapa de blocos chega por Solido: true = bloco sólido.
 */
public final class PalcoPosicoes {

    public static final double ESPACO = 2.2;

    @FunctionalInterface
    public interface Solido { boolean solido(int x, int y, int z); }

    private PalcoPosicoes() {}

    // ── QUADRO DE REFERÊNCIA ────────────────────────────────────────────────────────────────

    /** frente = unitário horizontal de origem para destino; devolve a anterior se coincidirem. */
    public static double[] frente(double[] origem, double[] destino, double[] anterior) {
        double dx = destino[0] - origem[0], dz = destino[2] - origem[2];
        double h = Math.hypot(dx, dz);
        // Coincident points keep the previous direction, or +Z if there is none, to avoid dividing
        // by zero.
        if (h < 1e-6) return anterior == null ? new double[]{0, 0, 1} : anterior;
        return new double[]{dx / h, 0, dz / h};
    }

    /** Frente do deslocamento a partir do yaw (graus). */
    public static double[] frenteDoYaw(float yaw) {
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X.
        return new double[]{-Math.sin(r), 0, Math.cos(r)};
    }

    /** Yaw (graus) que faz olhar de origem para destino; 0 se coincidirem. */
    public static float yawPara(double[] origem, double[] destino) {
        double dx = destino[0] - origem[0], dz = destino[2] - origem[2];
        if (dx * dx + dz * dz < 1e-8) return 0f;
        // This is the inverse of frenteDoYaw. The result lies in (-270, 90], not normalized to
        // ±180.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /** Ponto do quadro: frente * avanco, lado perpendicular * lado, altura deslocada. */
    public static double[] quadro(double[] origem, double[] frente, double avanco, double subida, double lado) {
        // With frente +Z, a positive lado moves toward -X.
        return new double[]{
                origem[0] + frente[0] * avanco - frente[2] * lado,
                origem[1] + subida,
                origem[2] + frente[2] * avanco + frente[0] * lado
        };
    }

    public static double[] quadro(double[] origem, double[] frente, double[] local) {
        return quadro(origem, frente, local[0], local[1], local[2]);
    }

    // ── LEQUE ───────────────────────────────────────────────────────────────────────────────

    /**
     Índice 0 = origem; depois alternando os lados (ímpares de um lado, pares do outro), recuando
     com o quadrado do anel e afastando ESPACO por anel.
     */
    public static List<double[]> leque(double[] origem, double[] frente, int max) {
        List<double[]> pontos = new ArrayList<>(Math.max(0, max));
        // The frente argument is used as a point: the direction runs from origem toward it, and
        // coincident points give +Z.
        double[] f = frente(origem, frente, null);
        for (int i = 0; i < max; i++) {
            if (i == 0) { pontos.add(origem.clone()); continue; }
            // i = 1, 2 gives ring 1 (back 0.35, side ∓2.2); i = 3, 4 gives ring 2 (back 1.4, side
            // ∓4.4).
            int anel = (i + 1) / 2;
            double recuo = -(0.35 * anel * anel);   // o primeiro par quase sem recuo
            double lado = (i % 2 == 1 ? -1 : 1) * anel * ESPACO;
            pontos.add(quadro(origem, f, recuo, 0, lado));
        }
        return pontos;
    }

    // ── SEGURANÇA ───────────────────────────────────────────────────────────────────────────

    static final int[][] ESPIRAL = {
            {0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1},
    };

    /** Posição segura mais próxima por espiral a partir de tentativa (Y da altura do corpo). Null se nenhuma. */
    public static double[] seguro(Solido solido, double[] tentativa, boolean voa) {
        int bx = (int) Math.floor(tentativa[0]);
        int bz = (int) Math.floor(tentativa[2]);
        int yBase = (int) Math.floor(tentativa[1]);
        // The fractional offset is kept, so the result sits at the same spot within the chosen
        // block.
        double fx = tentativa[0] - bx, fz = tentativa[2] - bz;
        // Only the 3x3 neighbourhood is searched: centre, then orthogonal, then diagonal.
        for (int[] off : ESPIRAL) {
            int x = bx + off[0], z = bz + off[1];
            Integer y = voa ? arLivre(solido, x, yBase, z) : chao(solido, x, yBase, z);
            if (y != null) return new double[]{x + fx, y, z + fz};
        }
        return null;
    }

    /** Y livre para o corpo (2 blocos) sobre chão sólido, de yBase+3 descendo até yBase-4. */
    static Integer chao(Solido s, int x, int yBase, int z) {
        for (int y = yBase + 3; y >= yBase - 4; y--) {
            // The scan runs top-down, so the highest valid floor in +3..-4 wins. It needs solid
            // ground below and two free blocks.
            if (s.solido(x, y - 1, z) && !s.solido(x, y, z) && !s.solido(x, y + 1, z)) return y;
        }
        return null;
    }

    /** Primeiro Y na faixa yBase..+3 onde o corpo (2 blocos) cabe. */
    static Integer arLivre(Solido s, int x, int yBase, int z) {
        for (int y = yBase; y <= yBase + 3; y++) {
            // The scan runs bottom-up and needs no floor, only two free blocks.
            if (!s.solido(x, y, z) && !s.solido(x, y + 1, z)) return y;
        }
        return null;
    }

    /**
     Eleva a posição até o primeiro Y (no máximo +8) onde o corpo de 2 blocos cabe. Null se não há
     espaço.
     */
    public static double[] subirAteAr(Solido solido, double[] posicao) {
        int bx = (int) Math.floor(posicao[0]);
        int bz = (int) Math.floor(posicao[2]);
        int baseY = (int) Math.floor(posicao[1]);
        // Only the starting column is checked, across 9 heights.
        for (int y = baseY; y <= baseY + 8; y++) {
            if (!solido.solido(bx, y, bz) && !solido.solido(bx, y + 1, bz)) {
                return new double[]{posicao[0], y, posicao[2]};
            }
        }
        return null;
    }

    public static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1])
                + (a[2] - b[2]) * (a[2] - b[2]));
    }

    public static double distH(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }
}
