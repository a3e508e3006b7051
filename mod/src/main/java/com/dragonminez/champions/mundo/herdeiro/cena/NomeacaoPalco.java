package com.dragonminez.champions.mundo.herdeiro.cena;

/**
 * Contas puras do palco da nomeação: achar o lugar do deus e o chão, sem o mod nem o
 * mundo — o {@link Mundo} é uma interface e pode ser simulado.
 */
public final class NomeacaoPalco {

    private NomeacaoPalco() {}

    /** O mundo visto das contas. */
    public interface Mundo {
        /** O bloco está livre? */
        boolean livre(int x, int y, int z);

        /** Tem piso nesse bloco? */
        boolean piso(int x, int y, int z);
    }

    /** Distâncias tentadas pra fora. */
    public static final double[] DISTANCIAS = {3.2, 2.8, 3.6, 2.4, 4.0};

    /** Ângulos ao redor — 0 = na frente, depois varre pros lados. */
    public static final double[] ANGULOS = {0, 25, -25, 50, -50, 80, -80, 120, -120, 180};

    /** Desníveis tentados, do mesmo andar pra cima e pra baixo. */
    public static final int[] DESNIVEIS = {0, 1, -1, 2, -2};

    /** Piso sob os pés e ar livre em toda a altura do deus. */
    public static boolean cabe(Mundo mundo, int bx, int by, int bz, double altura) {
        // The god stands in block by and needs a floor block right under it.
        if (!mundo.piso(bx, by - 1, bz)) return false;
        // Height is rounded up: 1.8 needs 2 free blocks, 2.1 needs 3.
        int blocos = (int) Math.ceil(altura);
        for (int k = 0; k < blocos; k++) {
            if (!mundo.livre(bx, by + k, bz)) return false;
        }
        return true;
    }

    /** Linha livre entre os dois pontos, amostrada a cada 0.4 bloco. */
    static boolean caminhoLivre(Mundo mundo,
                                double xDeus, double yOlhos, double zDeus,
                                double xVoce, double yPeito, double zVoce) {
        double dx = xVoce - xDeus;
        double dy = yPeito - yOlhos;
        double dz = zVoce - zDeus;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Steps of at most 0.4 block. A distance of 3.2 gives 8 steps.
        int passos = (int) Math.ceil(dist / 0.4);
        // Starts at 1 and stops before passos, so both endpoints are skipped and only the points
        // between them are tested.
        for (int passo = 1; passo < passos; passo++) {
            double f = (double) passo / passos;
            int bx = (int) Math.floor(xDeus + dx * f);
            int by = (int) Math.floor(yOlhos + dy * f);
            int bz = (int) Math.floor(zDeus + dz * f);
            if (!mundo.livre(bx, by, bz)) return false;
        }
        return true;
    }

    /** Onde o deus fica: à frente do Herdeiro, com caminho livre até ele — null = nenhum lugar serve. */
    public static double[] lugarDoDeus(Mundo mundo,
                                       double xHer, double yHer, double zHer,
                                       float yawHer, double altura) {
        // The 0.001 nudge puts feet a hair below a block top onto that block: 63.9995 gives 64.
        int andar = (int) Math.floor(yHer + 1.0E-3);
        // Angle is the outer loop, then distance, then level. A spot nearer the front wins over a
        // closer spot at a wider angle, and the first fit is returned.
        for (double ang : ANGULOS) {
            double rad = Math.toRadians(yawHer + ang);
            // Yaw 0 points to +z (dx 0, dz 1).
            double dx = -Math.sin(rad);
            double dz = Math.cos(rad);
            for (double dist : DISTANCIAS) {
                int bx = (int) Math.floor(xHer + dx * dist);
                int bz = (int) Math.floor(zHer + dz * dist);
                for (int dn : DESNIVEIS) {
                    int by = andar + dn;
                    if (!cabe(mundo, bx, by, bz, altura)) continue;
                    // The sight line runs from 1.2 above the Herdeiro's feet to 1.2 above the
                    // spot's floor, at the block centre.
                    if (caminhoLivre(mundo, xHer, yHer + 1.2, zHer,
                            bx + 0.5, by + 1.2, bz + 0.5)) {
                        // Returns {x, y, z} with x and z at the block centre and y at the floor
                        // top.
                        return new double[]{bx + 0.5, by, bz + 0.5};
                    }
                }
            }
        }
        return null;
    }

    /** O primeiro chão com ar em cima, descendo até {@code abaixo} blocos; NaN se não houver. */
    public static double chao(Mundo mundo, double xPes, double yPes, double zPes, int abaixo) {
        int bx = (int) Math.floor(xPes);
        int bz = (int) Math.floor(zPes);
        int andar = (int) Math.floor(yPes + 1.0E-3);
        // k = 0 tests the feet's own block, so abaixo + 1 levels are checked.
        for (int k = 0; k <= abaixo; k++) {
            if (mundo.piso(bx, andar - 1 - k, bz) && mundo.livre(bx, andar - k, bz)) {
                return andar - k;
            }
        }
        return Double.NaN;
    }
}
