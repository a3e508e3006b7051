package com.dragonminez.champions.bosses.leviata.cliente;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * O estouro do serpente em 21 grupos de ossos, cada um voando a partir do seu centro com rotacao propria.
 *
 * <p>O sorteio de cada grupo e deterministico e calculado uma vez so. A matriz de cada grupo para um dado
 * {@code dt} fica em cache ate o {@code dt} mudar.
 */
final class LeviataQuebra {

    private LeviataQuebra() {
    }

    /**
     * Index order here is the group number shared by OSSOS, SORTE, CACHE and
     * LeviataQuebraCentros.CENTROS, so all four must stay 21 long and in the same order.
     */
    private static final String[] NOMES = new String[]{
        "cranio", "msr", "msl", "mil", "mir", "gar", "ant_l", "ant_r",
        "v1", "v2", "v3", "b1l", "b1r", "v4", "b2l", "b2r",
        "v5", "v6", "v7", "v8", "v9"
    };

    /** Ossos de cada um dos 21 grupos, na ordem de {@link #NOMES}. */
    private static final String[][] OSSOS = new String[][]{
        {"cabeca", "olhos", "coroa"},
        {"mandibula_sup_r"},
        {"mandibula_sup_l"},
        {"mandibula_inf_l"},
        {"mandibula_inf_r"},
        {"garganta", "pescoco_interno_1", "pescoco_interno_2", "pescoco_interno_3", "pescoco_interno_4", "pescoco_interno_5",
            "mandibula_interna", "mini_mandibula_1", "mini_mandibula_2", "mini_mandibula_3"},
        {"antena_l_1", "antena_l_2", "antena_l_3", "antena_l_4", "antena_l_5", "bigode_l_1", "bigode_l_2", "bigode_l_3"},
        {"antena_r_1", "antena_r_2", "antena_r_3", "antena_r_4", "antena_r_5", "bigode_r_1", "bigode_r_2", "bigode_r_3"},
        {"vertebra_01", "vertebra_02", "vertebra_03"},
        {"vertebra_04", "vertebra_05"},
        {"vertebra_06", "vertebra_07"},
        {"braco_1_l", "antebraco_1_l", "mao_1_l"},
        {"braco_1_r", "antebraco_1_r", "mao_1_r"},
        {"vertebra_08", "vertebra_09", "vertebra_10"},
        {"braco_2_l", "antebraco_2_l", "mao_2_l"},
        {"braco_2_r", "antebraco_2_r", "mao_2_r"},
        {"vertebra_11", "vertebra_12", "vertebra_13"},
        {"vertebra_14", "vertebra_15", "vertebra_16"},
        {"vertebra_17", "vertebra_18", "vertebra_19"},
        {"vertebra_20", "vertebra_21"},
        {"vertebra_22", "vertebra_23", "vertebra_24", "mao_cauda",
            "dedo_cauda_1_1", "dedo_cauda_1_2", "dedo_cauda_1_3",
            "dedo_cauda_2_1", "dedo_cauda_2_2", "dedo_cauda_2_3",
            "dedo_cauda_3_1", "dedo_cauda_3_2", "dedo_cauda_3_3",
            "dedo_cauda_4_1", "dedo_cauda_4_2", "dedo_cauda_4_3",
            "dedo_cauda_5_1", "dedo_cauda_5_2", "dedo_cauda_5_3"},
    };

    /** osso -> indice do grupo ({@link #NOMES}). Osso sem entrada da -1 em {@link #grupoDe}. */
    private static final Map<String, Integer> GRUPO = new HashMap<>();

    /** Sorteio estavel por grupo: 6 valores em [0,1). */
    private static final double[][] SORTE = new double[NOMES.length][6];

    /** Centro a partir do qual o espalhamento e medido. */
    private static final double[] CZ = new double[]{0.0d, 3.0d, -70.0d};

    static {
        // A bone listed in two groups ends up in the later one, because put overwrites.
        for (int g = 0; g < OSSOS.length; g++) {
            for (String osso : OSSOS[g]) {
                GRUPO.put(osso, g);
            }
        }
        // hash deterministico (estilo Mulberry32): so precisa de determinismo, nao de qualidade RNG
        int semente = 0xCACA;
        // The draws depend only on the fixed seed and the loop order, so inserting or reordering a
        // group changes the draws of every group after it.
        for (int g = 0; g < NOMES.length; g++) {
            for (int k = 0; k < 6; k++) {
                semente += 0x6D2B79F5;
                int mistura = semente;
                mistura = (mistura ^ (mistura >>> 15)) * (mistura | 1);
                mistura ^= mistura + (mistura ^ (mistura >>> 7)) * (mistura | 61);
                // Masking to unsigned 32 bits and dividing by 2^32 keeps the value in [0,1), for
                // example 0xFFFFFFFF gives just under 1.
                SORTE[g][k] = ((mistura ^ (mistura >>> 14)) & 0xFFFFFFFFL) / 4294967296d;
            }
        }
    }

    static int grupoDe(String osso) {
        Integer g = GRUPO.get(osso);
        return g == null ? -1 : g;
    }

    private static final Matrix4f[] CACHE = new Matrix4f[NOMES.length];
    private static double dtCache = Double.NaN;

    /** Matriz do grupo {@code g} no tempo {@code dt}; troca de {@code dt} descarta o cache. */
    static Matrix4f matriz(int g, double dt) {
        // NaN never equals any dt, so the first call always clears the cache. Only one dt is kept
        // for all groups, so alternating between two dt values rebuilds every matrix.
        if (dt != dtCache) {
            dtCache = dt;
            Arrays.fill(CACHE, null);
        }
        // g must be 0 to 20, so a -1 from grupoDe has to be filtered out before calling. The
        // returned matrix is the cached instance, and changing it alters later results for the
        // same dt.
        Matrix4f m = CACHE[g];
        if (m != null) return m;

        double[] s = SORTE[g];
        float[] c = LeviataQuebraCentros.CENTROS[g];
        // direcao do voo: do centro da explosao ao centro do grupo, com desvio sorteado e um pouco para cima
        double[] dir = norm((c[0] - CZ[0]) + (s[0] - 0.5) * 220.0,
                (c[1] - CZ[1]) + (s[1] - 0.5) * 220.0 + 60.0,
                (c[2] - CZ[2]) + (s[2] - 0.5) * 140.0);
        String nome = NOMES[g];
        // Every name starting with "m" (the four jaws) uses 0.82, and "gar" uses 0.20, so the
        // throat barely travels.
        double kv = nome.startsWith("m") ? 0.82d : nome.equals("gar") ? 0.20d : 0.80d;
        double vel = (360.0 + s[3] * 620.0) * kv;
        // tau is 0 at dt=0 and rises toward 1/1.35≈0.74. At dt=1 it is (1-0.259)/1.35≈0.55, so the
        // outward push stops growing at about 0.74·vel px.
        double tau = (1.0 - Math.exp(-dt * 1.35)) / 1.35; // velocidade inicial que desacelera ate zero
        double dx = dir[0] * (vel * tau + dt * 16.0); // + deriva constante
        // Only y gets the falling term -0.80·dt².
        double dy = dir[1] * (vel * tau + dt * 16.0) - dt * dt * 0.80;
        double dz = dir[2] * (vel * tau + dt * 16.0);

        double[] ax = norm(s[3] - 0.5, s[4] - 0.5, s[5] - 0.5);
        // At dt=0 both the angle and the displacement are 0, so every matrix is the identity.
        double ang = (0.25 + s[0] * 0.75) * (1.2 * tau + 0.05 * dt) * (s[1] < 0.5 ? -1 : 1);

        // gira em torno do centro do grupo e desloca; px -> blocos
        float escala = 1.0f / 16.0f;
        // Applied to a vertex, the last translate runs first. It moves the group centre to the
        // origin, then rotates, then puts the centre back plus the displacement. All inputs are
        // px, and escala turns them into blocks.
        m = new Matrix4f()
            .translate((float) (c[0] + dx) * escala, (float) (c[1] + dy) * escala, (float) (c[2] + dz) * escala)
            .rotate(new Quaternionf().fromAxisAngleRad(new Vector3f((float) ax[0], (float) ax[1], (float) ax[2]), (float) ang))
            .translate(-c[0] * escala, -c[1] * escala, -c[2] * escala);
        CACHE[g] = m;
        return m;
    }

    private static double[] norm(double x, double y, double z) {
        double comp = Math.sqrt(x * x + y * y + z * z);
        // A zero-length vector falls back to straight up instead of dividing into NaN.
        if (comp < 1e-12) return new double[]{0.0, 1.0, 0.0};
        return new double[]{x / comp, y / comp, z / comp};
    }
}
