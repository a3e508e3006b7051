/*
 * Holds the Porunga scene timeline: named marks in seconds, body-formation scale factors, and
 * curves given as {time, value} pairs in ascending time. Many curve keys reference the marks, so
 * changing a mark moves those keys too, while literal times stay where they are. Most curves end
 * with a key at time 999.
 */
package com.dragonminez.champions.esferas.porunga;

/**
 * Tempos e curvas do roteiro da cena do Porunga.
 */
public final class PorungaRoteiroGerado {

    /**
     * Constants only; never instantiated.
     */
    private PorungaRoteiroGerado() {
    }

    // --- Marcos da cena, em segundos.

    public static final float SOL1 = 0.780f;
    public static final float SOL2 = 2.930f;
    public static final float SOL3 = 5.880f;
    public static final float NOITE = 6.300f;
    public static final float TEMPESTADE = 8.600f;
    public static final float CARGA = 11.550f;
    public static final float COLUNA = 12.350f;
    public static final float SURTO = 16.374f;
    public static final float JUNTA = 19.323f;
    public static final float FORMA = 20.763f;
    public static final float QUADRIL = 21.947f;
    public static final float OMBROS = 22.405f;
    public static final float BRACOS_LUZ = 23.050f;
    public static final float CABECA = 23.723f;
    public static final float ERGUE = 24.128f;
    public static final float CORTE_FORMA = 24.619f;
    public static final float ERGUE_FIM = 25.653f;
    public static final float BRACOS = 29.211f;
    public static final float PUNHO = 30.400f;
    public static final float PUNHO_FIM = 32.400f;
    public static final float ESTOURO = 32.600f;
    public static final float CORTE1 = 33.693f;
    public static final float SOBE = 33.800f;
    public static final float SOBE_FIM = 38.500f;
    /**
     * Equal to SOBE_FIM, so the look starts the instant the rise ends.
     */
    public static final float OLHAR = 38.500f;
    public static final float OLHOS = 39.900f;
    public static final float OLHAR_FIM = 41.400f;
    public static final float REVELA = 41.584f;
    public static final float RUGIDO_FIM = 44.400f;
    public static final float TITULO = 44.886f;
    public static final float LARGO = 49.600f;
    public static final float DESEJOS = 54.400f;
    public static final float TRANSICAO = 57.500f;
    public static final float MENU = 60.000f;
    /**
     * Same value as TRANSICAO (57.5); CURVA_RAIOS uses it as a key.
     */
    public static final float FIM_PUBLICO = 57.500f;

    // --- Escalas da formação do corpo.
    public static final float S_CINTURA = 0.643740f;
    /**
     * S_CINTURA and S_OMBRO are the CURVA_FORMA values reached at QUADRIL and OMBROS, and G_BRACOS
     * is the value at BRACOS_LUZ.
     */
    public static final float S_OMBRO = 0.847750f;
    public static final float G_BRACOS = 0.920000f;
    public static final float O_OMBRO = 0.620000f;
    public static final float O_MAO = 0.770000f;

    // --- Curvas: pares {tempo, valor}, em ordem de tempo.
    static final float[][] CURVA_ESCURO = {
            {0.000f, 0.000f}, {SOL1, 0.000f}, {1.780f, 0.220f}, {SOL2, 0.240f},
            {3.930f, 0.500f}, {SOL3, 0.520f}, {7.280f, 1.000f}, {999f, 1.000f}
    };
    static final float[][] CURVA_NUVENS = {
            {0.000f, 0.150f}, {SOL2, 0.200f}, {SOL3, 0.350f}, {TEMPESTADE, 1.000f}, {999f, 1.000f}
    };
    /**
     * Literal times here sit at fixed offsets from marks: 12.050 and 12.550 are COLUNA (12.350)
     * minus 0.3 and plus 0.2, a dip to 0.5 then a flash to 1.6. Moving COLUNA does not move them,
     * and values may exceed 1.
     */
    static final float[][] CURVA_RAIOS = {
            {0.000f, 0.000f}, {SOL3, 0.000f}, {6.180f, 0.800f}, {TEMPESTADE, 1.100f},
            {12.050f, 0.500f}, {12.550f, 1.600f}, {13.850f, 0.700f},
            {16.174f, 0.600f}, {16.474f, 1.400f}, {17.574f, 0.700f},
            {20.463f, 0.600f}, {20.863f, 1.200f}, {CABECA, 1.000f}, {24.228f, 1.500f},
            {26.453f, 0.600f}, {29.011f, 0.600f}, {BRACOS, 1.600f},
            {30.211f, 0.500f}, {ESTOURO, 1.200f}, {33.400f, 0.400f},
            {OLHOS, 0.250f}, {41.384f, 0.200f}, {REVELA, 1.600f},
            {42.984f, 0.350f}, {FIM_PUBLICO, 0.250f}, {999f, 0.200f}
    };
    // O feixe da boca do Porunga.
    static final float[][] CURVA_FEIXE = {
            {12.340f, 0.000f}, {12.410f, 1.000f}, {13.550f, 0.720f},
            {16.324f, 0.720f}, {16.474f, 1.100f}, {17.674f, 0.780f},
            {JUNTA, 0.800f}, {19.623f, 0.950f}, {FORMA, 1.000f},
            {23.673f, 0.920f}, {23.843f, 1.150f}, {ERGUE, 0.250f},
            {24.428f, 0.000f}, {999f, 0.000f}
    };
    /**
     * Starts just below zero at FORMA and reaches 1.010 at CABECA; at QUADRIL (21.947) the key is
     * S_CINTURA, 0.64374.
     */
    static final float[][] CURVA_FORMA = {
            {FORMA, -0.020f}, {21.213f, 0.120f}, {QUADRIL, S_CINTURA},
            {OMBROS, S_OMBRO}, {BRACOS_LUZ, G_BRACOS}, {CABECA, 1.010f}, {999f, 1.010f}
    };
    /**
     * Holds 0.79342 from 39.300 to 41.574 (REVELA minus 0.01), then rises to 1.020 at 41.884,
     * REVELA plus 0.3.
     */
    static final float[][] CURVA_REVELA = {{33.790f, -0.020f}, {SOBE, 0.170f}, {39.300f, 0.79342f}, {41.574f, 0.79342f}, {41.884f, 1.020f}, {999f, 1.020f}};

    /**
     * No key before CABECA and no 999 key; the last key falls to 0 at 42.184, REVELA plus 0.6.
     */
    static final float[][] CURVA_CALOR = {
            {CABECA, 0.000f}, {ERGUE_FIM, 0.600f}, {29.011f, 0.900f}, {29.611f, 1.000f},
            {SOBE_FIM, 0.850f}, {REVELA, 0.900f}, {42.184f, 0.000f}
    };
    /**
     * Spikes to 1.9 at 40.020, just after OLHOS (39.900), settles to 1.0, spikes to 1.8 after
     * REVELA and ends at 0.75.
     */
    static final float[][] CURVA_OLHOS = {
            {39.800f, 0.000f}, {40.020f, 1.900f}, {40.700f, 1.000f},
            {REVELA, 1.000f}, {41.704f, 1.800f}, {42.884f, 0.850f},
            {999f, 0.750f}
    };

    /**
     * Rises from 0 at OLHAR to 1 at 41.534, then drops to 0 by 41.884; it has no 999 key.
     */
    static final float[][] CURVA_RACHA_ROSTO = {
            {OLHAR, 0.000f}, {OLHOS, 0.600f}, {41.534f, 1.000f},
            {41.884f, 0.000f}
    };
    /**
     * Overshoots to 1.35 at FORMA before settling back to 1 at QUADRIL.
     */
    static final float[][] CURVA_NEVOA = {
            {12.050f, 0.000f}, {12.750f, 1.000f}, {JUNTA, 1.000f},
            {FORMA, 1.350f}, {QUADRIL, 1.000f}, {999f, 1.000f}
    };
}
