package com.dragonminez.champions.bosses.coro;

/**
 * A modelagem do coro em cubos do modelo: caixas por região, bocas e pontos avulsos.
 */
final class CoroTabela {
    /**
     * Box rows follow CoroRegiao order as minX minY minZ maxX maxY maxZ, on the side, height and
     * front axes, and FECHADO and ABERTO must both have CoroRegiao.N rows. CoroPose copies the Y
     * pair unchanged, so each row needs minY ≤ maxY. X and Z are re-sorted after rotation, so
     * their order does not matter. BOCAS rows 0-6 are the left mouths and rows 7-13 the right
     * ones.
     */
    private CoroTabela() {}

    /** Caixas fechadas, na ordem de {@link CoroRegiao}: minX, minY, minZ, maxX, maxY, maxZ. */
    static final float[][] FECHADO = {
        {-14.8F,  16.8F, -21.0F,  14.8F,  73.9F,  3.6F}, // PORTA
        {-21.3F, 112.9F, -77.2F,  -1.4F, 170.6F,  7.2F}, // BOCAS_E
        {  2.9F, 112.9F, -76.2F,  20.3F, 170.7F,  7.0F}, // BOCAS_D
        {-39.0F,  96.8F,  -9.5F, -25.7F, 143.4F,  9.6F}, // TORRE_E
        { 25.4F,  96.8F,  -8.8F,  39.3F, 143.3F,  9.9F}, // TORRE_D
        {-16.3F,  66.4F,  -8.2F,  16.3F, 169.2F, 22.6F}, // CABECA
        {-44.5F,  11.0F,-100.2F,  44.5F, 144.6F, 13.6F}, // NAVE
        {-76.3F, -23.3F, -84.2F, -19.2F,  94.6F,  3.2F}, // COSTELAS_E
        { 19.2F, -23.2F, -84.3F,  76.6F,  94.6F,  3.4F}, // COSTELAS_D
        {-66.3F,   6.0F,  -3.1F, -16.4F, 101.6F, 56.2F}, // BRACO_E
        { 16.4F,   6.0F,  -3.2F,  66.3F, 101.4F, 56.0F}, // BRACO_D
        {-33.0F,  13.0F,  39.3F,  10.7F,  80.9F, 59.9F}, // MAO_E
        {-10.7F,  13.0F,  39.1F,  33.0F,  80.8F, 60.3F}, // MAO_D
        {-14.5F,   9.1F,-151.2F,  14.5F,  49.3F,-79.5F}, // CAUDA
        {-27.5F, -12.6F, -56.4F,  27.5F,  19.8F,  1.8F}, // PERNAS
    };

    /** Caixas com as bocas abertas, na mesma ordem. */
    static final float[][] ABERTO = {
        {-14.8F,  17.7F, -21.0F,  14.9F,  73.8F,  3.5F},
        {-21.0F, 111.6F, -85.1F,  -1.9F, 171.0F, -2.3F},
        {  3.2F, 112.5F, -84.0F,  19.9F, 170.7F, -3.2F},
        {-38.9F,  97.7F, -25.7F, -25.8F, 143.9F,  9.4F},
        { 25.6F,  97.7F, -25.6F,  39.2F, 143.8F,  9.7F},
        {-16.2F,  66.9F,  -7.9F,  16.2F, 169.1F, 16.4F},
        {-44.5F,  11.4F,-100.1F,  44.5F, 144.4F, 13.5F},
        {-75.9F, -22.5F, -84.1F, -19.4F,  94.3F,  3.1F},
        { 19.4F, -22.4F, -84.1F,  76.1F,  94.4F,  3.2F},
        {-79.8F,  14.6F,  -3.8F, -19.6F, 102.9F, 81.6F},
        { 19.7F,  14.6F,  -3.8F,  79.8F, 102.8F, 81.5F},
        {-55.6F,  19.9F,  55.2F, -12.4F,  83.0F, 85.8F},
        { 12.3F,  20.5F,  55.0F,  55.5F,  82.5F, 86.1F},
        {-14.3F,   9.6F,-151.1F,  14.3F,  49.0F,-79.6F},
        {-27.5F, -12.6F, -56.4F,  27.5F,  19.8F,  1.8F},
    };

    /** Pontos das bocas (lado, altura, frente). */
    static final float[][] BOCAS = {
        {-7.9F, 145.0F,  1.4F}, // BOCAS_E  feixe 0
        {-14.1F, 134.2F, -9.9F}, // BOCAS_E  feixe 1
        {-8.1F, 153.9F, -17.8F}, // BOCAS_E  feixe 2
        {-14.1F, 128.0F, -31.6F}, // BOCAS_E  feixe 3
        {-8.0F, 142.2F, -39.3F}, // BOCAS_E  feixe 4
        {-13.8F, 127.0F, -51.3F}, // BOCAS_E  feixe 5
        {-8.0F, 129.8F, -61.5F}, // BOCAS_E  feixe 6
        {8.3F, 145.0F,  1.0F}, // BOCAS_D  feixe 0
        {14.3F, 134.2F, -9.9F}, // BOCAS_D  feixe 1
        {8.4F, 153.8F, -17.8F}, // BOCAS_D  feixe 2
        {14.6F, 127.9F, -31.3F}, // BOCAS_D  feixe 3
        {8.5F, 142.2F, -39.8F}, // BOCAS_D  feixe 4
        {14.3F, 127.0F, -51.4F}, // BOCAS_D  feixe 5
        {8.6F, 129.7F, -61.9F}, // BOCAS_D  feixe 6
    };

    /** Ponto do sino. */
    static final float SINO[] = { -0.1F, 56.2F, -10.0F };

    /** Ponto da rosa. */
    static final float ROSA[] = { 0.1F, 82.4F, 8.7F };

    /** Ponto da torre esquerda. */
    static final float TORRE_E[] = { -32.3F, 100.4F, 2.7F };
    /** Ponto da torre direita. */
    static final float TORRE_D[] = { 32.5F, 100.3F, 2.8F };
}
