/*
 * Tables for seven finishers, each identified by one row index that every per-finisher array
 * shares: DUR and SOLTA ticks, ESPACO and SOLTA_VEL vectors, the per-tick keyframe tables ATK and
 * VIT, hits in CONTATOS, timed events in EVENTOS and camera cuts in CAMERAS, plus sound groups in
 * SONS keyed by string. The static initialiser fills ATK and VIT by calling one private builder
 * per finisher and table, and each builder returns a new literal array. The three clipe methods
 * turn an index into a clip name through IDS. Nothing else here computes anything. The tables line
 * up by tick, so keyframe lengths, hit ticks, event ticks and camera bounds have to be moved
 * together.
 */
package com.dragonminez.champions.fight.finish;

import java.util.Map;

/**
 * Static tables for seven finishers. Every per-finisher array here is indexed the same way as IDS:
 * NOMES, DUR, SOLTA, KI, ESPACO, SOLTA_VEL, ORIGEM_ATE, ORIGEM_SALTO, ATK, VIT, CONTATOS, EVENTOS
 * and CAMERAS. Adding, removing or reordering a finisher means changing all of them together. ATK
 * and VIT are also sized with a literal 7.
 */
public final class FinisherTimelines {
    public static final int CENA = 11;
    /**
     * E_MARCA to E_FIM use the codes 1 to 5, which are the same integers as APARECE to MERGULHO
     * among the Evento.tipo codes further down, so an int from one set cannot be told apart from
     * the other by its value alone.
     */
    public static final int E_MARCA = 1;
    public static final int E_MARCA_FIM = 2;
    public static final int E_INICIO = 3;
    public static final int E_CANCELA = 4;
    public static final int E_FIM = 5;

    /**
     * The private constructor with an empty body means no instance can be created from outside the
     * class, and every member is static.
     */
    private FinisherTimelines() {}

    /**
     * This order is the shared index of every per-finisher table. "zanzoken_d" (index 3) has the
     * same values as index 2 in DUR, SOLTA, ESPACO, SOLTA_VEL, both ORIGEM arrays and EVENTOS. It
     * has its own keyframes, contact directions and camera sides.
     */
    public static final String[] IDS = {
        "estomago", "lobo", "zanzoken", "zanzoken_d", "queima", "meteoro", "dragao"
    };
    /**
     * Translation keys, one per IDS entry. Indices 2 and 3 use the same key, so both show the same
     * name.
     */
    public static final String[] NOMES = {
        "gui.dragonminez.finalizacao.estomago",
        "gui.dragonminez.finalizacao.lobo",
        "gui.dragonminez.finalizacao.zanzoken",
        "gui.dragonminez.finalizacao.zanzoken",
        "gui.dragonminez.finalizacao.queima",
        "gui.dragonminez.finalizacao.meteoro",
        "gui.dragonminez.finalizacao.dragao"
    };

    /**
     * A permutation of 0..6: each finisher index must appear exactly once. Entries 2, 3 and 4 hold
     * 4, 2 and 3, so this is not the identity order.
     */
    public static final int[] POR_TECLA = {0, 1, 4, 2, 3, 5, 6};
    /**
     * Length of each finisher in ticks. ATK[f] holds DUR[f] + 1 frames, one per tick from 0 to
     * DUR[f] inclusive; for index 0 that is 36 → 37 frames. The last Corte in CAMERAS[f] ends at
     * DUR[f]. Change all three together.
     */
    public static final int[] DUR = {36, 58, 60, 60, 52, 70, 60};
    /**
     * Always below DUR[f]. VIT[f] holds SOLTA[f] + 1 frames; for index 0 that is 30 → 31. For
     * every finisher except index 0, the closing Contato falls exactly on this tick (41, 48, 48,
     * 24, 44, 38).
     */
    public static final int[] SOLTA = {30, 41, 48, 48, 24, 44, 38};
    /**
     * true only at index 4.
     */
    public static final boolean[] KI = {false, false, false, false, true, false, false};
    /**
     * Holds two values per finisher. Rows 2 and 3 are equal. The largest first value is 7.5 at
     * index 5, and the largest second value is 9.0 at index 4.
     */
    public static final double[][] ESPACO = {
        {2.4, 1.6}, {2.6, 6.5}, {4.2, 2.2}, {4.2, 2.2},
        {2.6, 9.0}, {7.5, 2.4}, {6.5, 2.0}
    };
    /**
     * {x, y, z} per finisher; z is 0 in every row.
     */
    public static final double[][] SOLTA_VEL = {
        {-0.22, -0.62, 0}, {-1.9, 0.22, 0}, {-0.55, 1.45, 0}, {-0.55, 1.45, 0},
        {-2.3, 0.35, 0}, {0, -2.6, 0}, {-0.42, 0.32, 0}
    };
    /**
     * Where ORIGEM_SALTO is false, ATK ramps linearly from 0 to its first peak over ticks 0..3. In
     * ATK[4..6] that is 1.3 / 3 ≈ 0.433 per tick; in ATK[1] it is 1.54 / 3 ≈ 0.513. Where
     * ORIGEM_SALTO is true, ATK stays at the origin until the APARECE tick. That tick equals this
     * value: 2 for index 0, and 3 for indices 2 and 3.
     */
    public static final int[] ORIGEM_ATE = {2, 3, 3, 3, 3, 3, 3};
    /**
     * true exactly for the finishers whose EVENTOS open with SOME at tick 0 (indices 0, 2 and 3).
     */
    public static final boolean[] ORIGEM_SALTO = {true, false, true, true, false, false, false};
    public static final int SAIDA = 4;

    /**
     * Builds the clip name from IDS; f = 3 gives "combat.fin_zanzoken_d_atk". An f outside 0..6
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String clipeAtk(int f) { return "combat.fin_" + IDS[f] + "_atk"; }
    /**
     * Same pattern with the "_fim" suffix, and the same index range.
     */
    public static String clipeFim(int f) { return "combat.fin_" + IDS[f] + "_fim"; }
    /**
     * Same pattern with the "_vit" suffix, and the same index range.
     */
    public static String clipeVit(int f) { return "combat.fin_" + IDS[f] + "_vit"; }

    // Per-tick keyframes of each finisher, indexed like IDS.
    public static final float[][][] ATK = new float[7][][];
    /**
     * Frames in the same four-float layout as ATK, but they end at SOLTA[f] instead of DUR[f].
     * Tick 0 is all zeros and the fourth value is 0 in every frame.
     */
    public static final float[][][] VIT = new float[7][][];

    static {
        // This block must stay below the ATK and VIT declarations. Static initialisers run in
        // textual order, and reading ATK before its declaration does not compile. Each atkN and
        // vitN call builds a new array.
        ATK[0] = atk0();
        // The seven pairs could be assigned in any order, because the builders read no static
        // fields. What matters is that every index from 0 to 6 is assigned, since new float[7][][]
        // leaves each slot null until then.
        VIT[0] = vit0();
        ATK[1] = atk1();
        VIT[1] = vit1();
        ATK[2] = atk2();
        VIT[2] = vit2();
        ATK[3] = atk3();
        // atk3 and vit3 are built separately from atk2 and vit2. So ATK[3] shares no array with
        // ATK[2] even where their rows are equal, and VIT[3] shares none with VIT[2].
        VIT[3] = vit3();
        ATK[4] = atk4();
        VIT[4] = vit4();
        ATK[5] = atk5();
        VIT[5] = vit5();
        ATK[6] = atk6();
        VIT[6] = vit6();
    }

    /**
     * One hit of a finisher, at absolute tick t on the finisher's timeline. ponto is an {x, y, z}
     * point and dir a unit vector; for the first row, 0.730² + 0.508² + 0.457² ≈ 1.00. forca takes
     * the values 0 to 2. Only the closing hit of each finisher uses forca 2 with anel true.
     */
    public record Contato(int t, float dano, String alvo, int forca, boolean anel, int parada, boolean cratera, float[] ponto, float[] dir) {}

    /**
     * Within each finisher the dano values add up to exactly 1.00. For example, index 1 has 10 ×
     * 0.04 + 0.60 and index 5 has 3 × 0.12 + 0.64. Retiming, adding or splitting a hit has to keep
     * that sum. Hits are listed in ascending t. cratera is true only on the last hit of index 6.
     * Indices 2 and 3 share hit ticks and body parts but not directions.
     */
    public static final Contato[][] CONTATOS = {
        {
            new Contato(6, 1.00f, "barriga", 2, true, 10, false, new float[]{0.078F, 1.408F, 0.000F}, new float[]{-0.730F, 0.508F, -0.457F})
        },
        {
            new Contato(5, 0.04f, "rosto", 0, false, 0, false, new float[]{0.285F, 1.553F, 0.000F}, new float[]{-0.865F, 0.502F, -0.006F}),
            new Contato(8, 0.04f, "rosto", 0, false, 0, false, new float[]{0.235F, 1.418F, -0.077F}, new float[]{-0.926F, 0.369F, -0.084F}),
            new Contato(11, 0.04f, "flanco_esq", 0, false, 0, false, new float[]{-0.243F, 0.879F, -0.258F}, new float[]{-0.898F, -0.312F, -0.311F}),
            new Contato(14, 0.04f, "flanco_dir", 0, false, 0, false, new float[]{-0.302F, 0.926F, 0.221F}, new float[]{-0.913F, -0.280F, 0.297F}),
            new Contato(17, 0.04f, "barriga", 1, false, 0, false, new float[]{-0.335F, 0.790F, -0.035F}, new float[]{-0.893F, -0.386F, -0.230F}),
            new Contato(20, 0.04f, "rosto", 0, false, 0, false, new float[]{-0.089F, 1.269F, -0.059F}, new float[]{-0.976F, 0.206F, -0.063F}),
            new Contato(23, 0.04f, "queixo", 1, false, 0, false, new float[]{-0.428F, 1.281F, -0.048F}, new float[]{-0.949F, 0.313F, -0.037F}),
            new Contato(26, 0.04f, "peito", 0, false, 0, false, new float[]{-0.751F, 1.079F, -0.046F}, new float[]{-0.998F, -0.043F, -0.050F}),
            new Contato(29, 0.04f, "rosto", 0, false, 0, false, new float[]{-0.605F, 1.418F, -0.077F}, new float[]{-0.934F, 0.347F, -0.089F}),
            new Contato(32, 0.04f, "rosto", 0, false, 0, false, new float[]{-0.725F, 1.418F, -0.077F}, new float[]{-0.926F, 0.369F, -0.084F}),
            new Contato(41, 0.60f, "peito", 2, true, 5, false, new float[]{-1.158F, 1.168F, 0.000F}, new float[]{-0.995F, 0.098F, -0.013F})
        },
        {
            new Contato(5, 0.10f, "rosto", 1, false, 2, false, new float[]{0.426F, 1.513F, -0.061F}, new float[]{-0.024F, 0.333F, 0.943F}),
            new Contato(15, 0.10f, "flanco_dir", 1, false, 2, false, new float[]{0.078F, 1.105F, 0.235F}, new float[]{0.085F, -0.254F, -0.963F}),
            new Contato(25, 0.10f, "costas", 1, false, 2, false, new float[]{-0.065F, 1.262F, -0.044F}, new float[]{0.983F, -0.006F, -0.182F}),
            new Contato(36, 0.10f, "topo", 1, false, 2, false, new float[]{0.316F, 1.924F, -0.152F}, new float[]{-0.356F, -0.925F, -0.133F}),
            new Contato(48, 0.60f, "queixo", 2, true, 5, false, new float[]{0.509F, 1.103F, -0.032F}, new float[]{-0.635F, 0.013F, -0.773F})
        },
        {
            new Contato(5, 0.10f, "rosto", 1, false, 2, false, new float[]{0.426F, 1.513F, -0.061F}, new float[]{-0.055F, 0.309F, -0.950F}),
            new Contato(15, 0.10f, "flanco_esq", 1, false, 2, false, new float[]{0.051F, 1.079F, -0.264F}, new float[]{0.040F, -0.286F, 0.957F}),
            new Contato(25, 0.10f, "costas", 1, false, 2, false, new float[]{-0.064F, 1.263F, 0.011F}, new float[]{0.991F, -0.004F, 0.131F}),
            new Contato(36, 0.10f, "topo", 1, false, 2, false, new float[]{0.316F, 1.924F, -0.152F}, new float[]{-0.356F, -0.925F, -0.133F}),
            new Contato(48, 0.60f, "queixo", 2, true, 5, false, new float[]{0.509F, 1.103F, -0.032F}, new float[]{-0.515F, 0.011F, 0.857F})
        },
        {
            new Contato(6, 0.05f, "peito", 0, false, 0, false, new float[]{0.165F, 1.388F, 0.000F}, new float[]{-0.904F, 0.429F, 0.006F}),
            new Contato(24, 0.95f, "peito", 2, true, 4, false, new float[]{0.165F, 1.388F, 0.000F}, new float[]{-0.930F, 0.369F, -0.010F})
        },
        {
            new Contato(5, 0.12f, "barriga", 1, false, 2, false, new float[]{0.140F, 0.859F, 0.000F}, new float[]{-0.797F, -0.414F, -0.440F}),
            new Contato(14, 0.12f, "costas", 1, false, 2, false, new float[]{-0.096F, 2.565F, 0.000F}, new float[]{0.670F, -0.743F, 0.000F}),
            new Contato(24, 0.12f, "queixo", 1, false, 2, false, new float[]{0.545F, 0.937F, 0.000F}, new float[]{-0.549F, -0.340F, -0.764F}),
            new Contato(44, 0.64f, "peito", 2, true, 4, false, new float[]{-0.053F, 5.679F, -0.038F}, new float[]{-0.048F, -0.999F, -0.020F})
        },
        {
            new Contato(5, 0.06f, "rosto", 0, false, 0, false, new float[]{0.008F, 1.567F, -0.115F}, new float[]{-0.863F, 0.490F, -0.121F}),
            new Contato(38, 0.94f, "costas", 2, true, 6, true, new float[]{-0.205F, 0.135F, 0.000F}, new float[]{0.342F, -0.933F, -0.114F})
        }
    };

    /**
     * ponto and dir are null except on KI_CARGA and KI_TIRO. ate is nonzero only on KI_CARGA, and
     * it equals the t of the KI_TIRO that follows (24 for index 4, 44 for index 5). Keep them
     * equal when retiming a shot. escala is 1.0 everywhere except the index 5 charge, which uses
     * 1.2.
     */
    public record Evento(int t, int tipo, float[] ponto, float[] dir, float escala, int ate) {}

    // Values of Evento.tipo.
    public static final int SOME = 0;
    /**
     * In every list SOME and APARECE alternate, and each APARECE follows a SOME. Index 0 goes 0 to
     * 2. Indices 2 and 3 are always 3 ticks apart (0 to 3, 10 to 13, up to 42 to 45). Index 5 has
     * gaps of 4, 5 and 5 (8 to 12, 17 to 22, 32 to 37).
     */
    public static final int APARECE = 1;
    /**
     * Appears at index 4 (tick 7) and index 5 (tick 38). In both lists it is followed directly by
     * a KI_TIRO, which is the last event of the list. KI is true only at index 4, so KI alone does
     * not pick out every finisher that has these events.
     */
    public static final int KI_CARGA = 2;
    /**
     * Its tick equals both the closing Contato tick and SOLTA[f]: 24 at index 4 and 44 at index 5.
     * dir is a unit vector. For index 4 it is (-1, 0, 0); for index 5, 0.036² + 0.999² + 0.019² ≈
     * 1.00.
     */
    public static final int KI_TIRO = 3;
    /**
     * Used at index 5 (tick 26) and index 6 (tick 12). In atk5, y starts climbing one tick earlier
     * (0.181 at tick 25) and reaches 5.8 at tick 32. In atk6, y climbs from 1.5 at tick 12 to 6.4
     * at tick 24.
     */
    public static final int SUBIDA = 4;
    /**
     * Only index 6 uses it, at tick 27, three ticks after the y in ATK[6] peaks at 6.4 on tick 24.
     * From there y falls to 0.598 by tick 38, which is both the tick of the closing cratera hit
     * and SOLTA[6].
     */
    public static final int MERGULHO = 5;
    /**
     * Opens the lists of indices 1, 4, 5 and 6 at tick 0. The other three lists open with SOME, so
     * every list starts at tick 0 with one or the other.
     */
    public static final int CORRE = 6;

    /**
     * Events are listed in ascending t. Every APARECE tick is also the tick where ATK jumps to a
     * new position. For index 2 these ticks are 3, 13, 23, 33 and 45; for index 5 they are 12, 22
     * and 37. Moving one of these events therefore means moving the matching jump in the
     * keyframes. Indices 2 and 3 have identical event lists.
     */
    public static final Evento[][] EVENTOS = {
        {
            new Evento(0, SOME, null, null, 1.0f, 0),
            new Evento(2, APARECE, null, null, 1.0f, 0)
        },
        {
            new Evento(0, CORRE, null, null, 1.0f, 0)
        },
        {
            new Evento(0, SOME, null, null, 1.0f, 0),
            new Evento(3, APARECE, null, null, 1.0f, 0),
            new Evento(10, SOME, null, null, 1.0f, 0),
            new Evento(13, APARECE, null, null, 1.0f, 0),
            new Evento(20, SOME, null, null, 1.0f, 0),
            new Evento(23, APARECE, null, null, 1.0f, 0),
            new Evento(30, SOME, null, null, 1.0f, 0),
            new Evento(33, APARECE, null, null, 1.0f, 0),
            new Evento(42, SOME, null, null, 1.0f, 0),
            new Evento(45, APARECE, null, null, 1.0f, 0)
        },
        {
            new Evento(0, SOME, null, null, 1.0f, 0),
            new Evento(3, APARECE, null, null, 1.0f, 0),
            new Evento(10, SOME, null, null, 1.0f, 0),
            new Evento(13, APARECE, null, null, 1.0f, 0),
            new Evento(20, SOME, null, null, 1.0f, 0),
            new Evento(23, APARECE, null, null, 1.0f, 0),
            new Evento(30, SOME, null, null, 1.0f, 0),
            new Evento(33, APARECE, null, null, 1.0f, 0),
            new Evento(42, SOME, null, null, 1.0f, 0),
            new Evento(45, APARECE, null, null, 1.0f, 0)
        },
        {
            new Evento(0, CORRE, null, null, 1.0f, 0),
            new Evento(7, KI_CARGA, new float[]{0.212F, 1.306F, 0.047F}, null, 1.0f, 24),
            new Evento(24, KI_TIRO, new float[]{0.194F, 1.306F, 0.047F}, new float[]{-1.0f, 0.0f, 0.0f}, 1.0f, 0)
        },
        {
            new Evento(0, CORRE, null, null, 1.0f, 0),
            new Evento(8, SOME, null, null, 1.0f, 0),
            new Evento(12, APARECE, null, null, 1.0f, 0),
            new Evento(17, SOME, null, null, 1.0f, 0),
            new Evento(22, APARECE, null, null, 1.0f, 0),
            new Evento(26, SUBIDA, null, null, 1.0f, 0),
            new Evento(32, SOME, null, null, 1.0f, 0),
            new Evento(37, APARECE, null, null, 1.0f, 0),
            new Evento(38, KI_CARGA, new float[]{-0.109F, 7.205F, -0.008F}, null, 1.2f, 44),
            new Evento(44, KI_TIRO, new float[]{-0.100F, 6.971F, -0.013F}, new float[]{0.036f, -0.999f, -0.019f}, 1.0f, 0)
        },
        {
            new Evento(0, CORRE, null, null, 1.0f, 0),
            new Evento(12, SUBIDA, null, null, 1.0f, 0),
            new Evento(27, MERGULHO, null, null, 1.0f, 0)
        }
    };

    /**
     * A camera cut covering ticks de to ate. olho and foco keys are {tick, x, y, z}, and fov keys
     * are {tick, value}. The tick column is absolute on the finisher's timeline, not relative to
     * de; a cut from 46 to 58 has its keys at 46 and 58. The first key of every list sits on de,
     * and some lists hold a single key.
     */
    public record Corte(int de, int ate, int olhoAncora, float[][] olho, int focoAncora, float[][] foco, float[][] fov) {}

    /**
     * The cuts of each finisher tile the timeline with no gaps. The first starts at 0, each ate
     * equals the next de, and the last ends at DUR[f]. Index 1, for example, runs 0-5, 5-35,
     * 35-41, 41-46, 46-58. Index 3 is index 2 with every olho z negated (2.2 → -2.2, 3.3 → -3.3);
     * foco and fov are unchanged.
     */
    public static final Corte[][] CAMERAS = {
        {
            new Corte(0, 5, 2, new float[][]{
                {0f, 2.6f, 1.5f, 2.2f}, {5f, 2.2f, 1.4f, 2.0f}
            }, 0, new float[][]{
                {0f, 0f, 1.1f, 0f}
            }, new float[][]{
                {0f, 1.0f}
            }),
            new Corte(5, 20, 2, new float[][]{
                {5f, 0.15f, 0.8f, -2.7f}, {20f, 0.15f, 0.85f, -2.3f}
            }, 2, new float[][]{
                {5f, 0f, 1.3f, 0.1f}, {20f, 0f, 1.25f, 0.1f}
            }, new float[][]{
                {5f, 0.86f}, {20f, 0.78f}
            }),
            new Corte(20, 36, 1, new float[][]{
                {20f, 1.9f, 1.6f, -1.7f}, {36f, 2.3f, 1.7f, -2.1f}
            }, 2, new float[][]{
                {20f, 0f, 0.95f, 0f}
            }, new float[][]{
                {20f, 1.0f}
            })
        },
        {
            new Corte(0, 5, 1, new float[][]{
                {0f, 1.9f, 1.5f, 0.7f}, {5f, 1.6f, 1.4f, 0.8f}
            }, 0, new float[][]{
                {0f, 0f, 1.2f, 0f}
            }, new float[][]{
                {0f, 1.0f}
            }),
            new Corte(5, 35, 2, new float[][]{
                {5f, 0.2f, 1.05f, 2.5f}, {35f, -0.1f, 1.0f, 2.3f}
            }, 2, new float[][]{
                {5f, 0f, 1.2f, 0f}
            }, new float[][]{
                {5f, 0.92f}, {35f, 0.88f}
            }),
            new Corte(35, 41, 0, new float[][]{
                {35f, -2.4f, 1.6f, 1.9f}, {41f, -2.2f, 1.55f, 1.8f}
            }, 1, new float[][]{
                {35f, 0f, 1.2f, 0f}
            }, new float[][]{
                {35f, 0.86f}, {41f, 0.80f}
            }),
            new Corte(41, 46, 1, new float[][]{
                {41f, -2.2f, 1.3f, 0.9f}, {46f, -2.6f, 1.3f, 1.0f}
            }, 1, new float[][]{
                {41f, 0f, 1.2f, 0f}
            }, new float[][]{
                {41f, 0.86f}
            }),
            new Corte(46, 58, 3, new float[][]{
                {46f, -2.4f, 1.6f, 4.2f}, {58f, -2.8f, 1.8f, 4.6f}
            }, 3, new float[][]{
                {46f, -4.4f, 1.0f, 0f}, {58f, -5.0f, 0.8f, 0f}
            }, new float[][]{
                {46f, 1.04f}
            })
        },
        {
            new Corte(0, 44, 0, new float[][]{
                {0f, 2.6f, 1.6f, 2.2f}, {11f, -0.4f, 1.7f, 3.3f}, {22f, -0.8f, 1.7f, 3.2f},
                {33f, -2.4f, 2.4f, -2.2f}, {44f, 1.4f, 1.6f, -2.8f}
            }, 0, new float[][]{
                {0f, 0f, 1.2f, 0f}, {33f, 0f, 1.6f, 0f}, {44f, 0f, 1.0f, 0f}
            }, new float[][]{
                {0f, 0.95f}, {44f, 0.92f}
            }),
            new Corte(44, 60, 0, new float[][]{
                {44f, 2.0f, 0.3f, -2.5f}, {60f, 2.5f, 0.5f, -2.9f}
            }, 0, new float[][]{
                {44f, 0f, 1.4f, 0f}, {48f, 0f, 1.6f, 0f}, {60f, 0f, 3.2f, 0f}
            }, new float[][]{
                {44f, 0.90f}, {60f, 1.04f}
            })
        },
        {
            new Corte(0, 44, 0, new float[][]{
                {0f, 2.6f, 1.6f, -2.2f}, {11f, -0.4f, 1.7f, -3.3f}, {22f, -0.8f, 1.7f, -3.2f},
                {33f, -2.4f, 2.4f, 2.2f}, {44f, 1.4f, 1.6f, 2.8f}
            }, 0, new float[][]{
                {0f, 0f, 1.2f, 0f}, {33f, 0f, 1.6f, 0f}, {44f, 0f, 1.0f, 0f}
            }, new float[][]{
                {0f, 0.95f}, {44f, 0.92f}
            }),
            new Corte(44, 60, 0, new float[][]{
                {44f, 2.0f, 0.3f, 2.5f}, {60f, 2.5f, 0.5f, 2.9f}
            }, 0, new float[][]{
                {44f, 0f, 1.4f, 0f}, {48f, 0f, 1.6f, 0f}, {60f, 0f, 3.2f, 0f}
            }, new float[][]{
                {44f, 0.90f}, {60f, 1.04f}
            })
        },
        {
            new Corte(0, 6, 1, new float[][]{
                {0f, 1.9f, 1.5f, 0.7f}, {6f, 1.5f, 1.4f, 0.9f}
            }, 0, new float[][]{
                {0f, 0f, 1.2f, 0f}
            }, new float[][]{
                {0f, 1.0f}
            }),
            new Corte(6, 23, 2, new float[][]{
                {6f, 0.15f, 1.4f, 2.6f}, {23f, 0.10f, 1.35f, 2.15f}
            }, 2, new float[][]{
                {6f, 0f, 1.2f, 0f}
            }, new float[][]{
                {6f, 0.86f}, {23f, 0.76f}
            }),
            new Corte(23, 52, 2, new float[][]{
                {23f, -0.4f, 1.4f, 4.0f}, {52f, -1.2f, 1.6f, 4.6f}
            }, 2, new float[][]{
                {23f, -1.2f, 1.1f, 0f}, {52f, -3.0f, 1.0f, 0f}
            }, new float[][]{
                {23f, 1.06f}
            })
        },
        {
            new Corte(0, 8, 2, new float[][]{
                {0f, 0.3f, 0.8f, 3.0f}, {8f, 0.2f, 1.0f, 3.2f}
            }, 0, new float[][]{
                {0f, 0f, 1.2f, 0f}, {8f, 0f, 1.6f, 0f}
            }, new float[][]{
                {0f, 1.0f}
            }),
            new Corte(8, 24, 0, new float[][]{
                {8f, 0.6f, 1.0f, 4.4f}, {24f, 0.6f, 0.8f, 4.2f}
            }, 0, new float[][]{
                {8f, 0f, 1.4f, 0f}, {24f, 0f, 1.0f, 0f}
            }, new float[][]{
                {8f, 1.0f}
            }),
            new Corte(24, 37, 0, new float[][]{
                {24f, 1.8f, -0.2f, 2.6f}, {30f, 1.9f, -1.2f, 2.8f}, {37f, 1.9f, -1.4f, 3.0f}
            }, 0, new float[][]{
                {24f, 0f, 1.0f, 0f}, {37f, 0f, 1.4f, 0f}
            }, new float[][]{
                {24f, 1.08f}, {37f, 1.12f}
            }),
            new Corte(37, 45, 1, new float[][]{
                {37f, 1.5f, 2.3f, 1.5f}, {45f, 1.4f, 2.2f, 1.4f}
            }, 0, new float[][]{
                {37f, 0f, 0.8f, 0f}
            }, new float[][]{
                {37f, 0.92f}, {45f, 0.88f}
            }),
            new Corte(45, 70, 3, new float[][]{
                {45f, 2.0f, 0.6f, 3.4f}, {70f, 2.4f, 0.9f, 3.8f}
            }, 3, new float[][]{
                {45f, 0f, 1.2f, 0f}, {70f, 0f, 3.0f, 0f}
            }, new float[][]{
                {45f, 1.1f}
            })
        },
        {
            new Corte(0, 12, 2, new float[][]{
                {0f, 0.2f, 1.2f, 2.6f}, {12f, 0.2f, 1.6f, 2.8f}
            }, 2, new float[][]{
                {0f, 0f, 1.4f, 0f}, {12f, 0f, 2.0f, 0f}
            }, new float[][]{
                {0f, 1.0f}
            }),
            new Corte(12, 24, 0, new float[][]{
                {12f, 1.6f, -0.3f, 3.0f}, {24f, 1.7f, -0.6f, 3.2f}
            }, 0, new float[][]{
                {12f, 0f, 1.6f, 0f}, {24f, 0f, 1.4f, 0f}
            }, new float[][]{
                {12f, 1.06f}
            }),
            new Corte(24, 30, 0, new float[][]{
                {24f, 1.5f, 0.9f, 2.6f}, {30f, 1.6f, 0.4f, 2.8f}
            }, 0, new float[][]{
                {24f, 0f, 1.0f, 0f}
            }, new float[][]{
                {24f, 1.0f}
            }),
            new Corte(30, 38, 0, new float[][]{
                {30f, 1.4f, -1.8f, 2.4f}, {38f, 1.9f, 0.35f, 2.6f}
            }, 0, new float[][]{
                {30f, 0f, 0.8f, 0f}, {38f, 0f, 0.5f, 0f}
            }, new float[][]{
                {30f, 1.12f}, {38f, 1.00f}
            }),
            new Corte(38, 60, 3, new float[][]{
                {38f, 2.6f, 1.8f, 3.4f}, {60f, 3.0f, 2.0f, 3.8f}
            }, 3, new float[][]{
                {38f, 0.6f, 0.4f, 0.4f}
            }, new float[][]{
                {38f, 1.0f}
            })
        }
    };

    /**
     * One sound of a SONS group. id is a plain string, and volume and tom are floats. Across SONS,
     * volume runs from 0.35 to 1.0 and tom runs from 0.70 to 1.6.
     */
    public record Som(int t, String id, float volume, float tom) {}

    /**
     * Keyed by strings, several of which spell the names of Evento.tipo constants. Renaming a
     * constant does not rename its key. There is no "CORRE" key, and Map.get returns null for a
     * missing key. Map.ofEntries builds an unmodifiable map and throws during class initialisation
     * on a duplicate key. Within a group, several sounds share t = 0; t never exceeds 2 here.
     */
    public static final Map<String, Som[]> SONS = Map.ofEntries(
        Map.entry("QUEBRA", new Som[]{
            new Som(0, "critic_punch2", 0.9f, 0.70f),
            new Som(0, "champions_explosion_pop", 0.7f, 1.35f),
            new Som(2, "ki_sparks", 0.6f, 0.7f)
        }),
        Map.entry("MARCA", new Som[]{
            new Som(0, "aura_start", 0.35f, 1.6f)
        }),
        Map.entry("SOME", new Som[]{
            new Som(0, "zanzoken", 0.7f, 1.05f)
        }),
        Map.entry("APARECE", new Som[]{
            new Som(0, "champions_zanzoken_tight", 0.6f, 1.10f)
        }),
        Map.entry("LEVE", new Som[]{
            new Som(0, "punch3", 0.7f, 1.15f)
        }),
        Map.entry("PESADO", new Som[]{
            new Som(0, "critic_punch1", 0.9f, 0.95f),
            new Som(0, "fist_punch", 0.8f, 0.85f)
        }),
        Map.entry("FINAL", new Som[]{
            new Som(0, "critic_punch2", 1.0f, 0.80f),
            new Som(0, "champions_explosion_pop", 0.8f, 0.90f),
            new Som(1, "champions_fall_whoosh", 0.7f, 0.90f)
        }),
        Map.entry("CRATERA", new Som[]{
            new Som(0, "champions_ground_impact", 1.0f, 0.85f),
            new Som(0, "ki_explosion_impact", 0.6f, 0.80f)
        }),
        Map.entry("KI_CARGA", new Som[]{
            new Som(0, "ki_burning_charge", 0.7f, 1.0f),
            new Som(0, "ki_sparks", 0.5f, 1.2f)
        }),
        Map.entry("KI_TIRO", new Som[]{
            new Som(0, "ki_burning_fire", 0.9f, 1.0f),
            new Som(0, "ki_explosion_impact", 0.9f, 0.9f),
            new Som(0, "champions_explosion_pop", 0.7f, 0.75f)
        }),
        Map.entry("SUBIDA", new Som[]{
            new Som(0, "champions_dash_comet", 0.6f, 1.1f)
        }),
        Map.entry("MERGULHO", new Som[]{
            new Som(0, "champions_fall_whoosh", 0.9f, 0.80f)
        })
    );

    /**
     * These fixed names use the same "combat.fin_" prefix as clipeAtk, clipeFim and clipeVit but
     * take no IDS entry, so they are the same for all seven finishers.
     */
    public static final String CLIPE_QUEBRA = "combat.fin_quebra";
    public static final String CLIPE_QUEBRADA = "combat.fin_quebrada";
    public static final boolean GUARDA_NO_LEGACY = true;
    public static final boolean SEGURA_NA_QUEBRA = true;
    public static final double ALCANCE = 4.5;
    public static final double DANO = 9.0;
    public static final double TETO_JOGADOR = 0.35;
    public static final double KI_CUSTO = 0.12;

    /**
     * Every ATK list starts at {0, 0, 0, 180} on tick 0.
     */
    private static float[][] atk0() {
        // Ticks 0 and 1 stay at the origin. At tick 2, which is ORIGEM_ATE[0] and the APARECE
        // tick, the position jumps to x 0.74, z 0.42 and holds through tick 6, the single hit. x
        // then dips to 0.716 at tick 14 and climbs to 1.14 at tick 36. The fourth value stays 180
        // through tick 28, then eases from 179.491 at tick 29 to 168.158 at tick 36. y is 0 in
        // every frame.
        return new float[][]{{0.00F, 0.000F, 0.000F, 180.000F}, {0.00F, 0.000F, 0.000F, 180.000F}, {0.74F, 0.000F, 0.420F, 180.000F}, {0.74F, 0.000F, 0.420F, 180.000F}, {0.74F, 0.000F, 0.420F, 180.000F}, {0.74F, 0.000F, 0.420F, 180.000F}, {0.74F, 0.000F, 0.420F, 180.000F}, {0.739F, 0.000F, 0.420F, 180.000F}, {0.736F, 0.000F, 0.421F, 180.000F}, {0.732F, 0.000F, 0.423F, 180.000F}, {0.728F, 0.000F, 0.424F, 180.000F}, {0.724F, 0.000F, 0.426F, 180.000F}, {0.720F, 0.000F, 0.427F, 180.000F}, {0.717F, 0.000F, 0.429F, 180.000F}, {0.716F, 0.000F, 0.429F, 180.000F}, {0.717F, 0.000F, 0.428F, 180.000F}, {0.721F, 0.000F, 0.427F, 180.000F}, {0.729F, 0.000F, 0.424F, 180.000F}, {0.740F, 0.000F, 0.420F, 180.000F}, {0.760F, 0.000F, 0.413F, 180.000F}, {0.787F, 0.000F, 0.402F, 180.000F}, {0.820F, 0.000F, 0.390F, 180.000F}, {0.856F, 0.000F, 0.377F, 180.000F}, {0.895F, 0.000F, 0.363F, 180.000F}, {0.934F, 0.000F, 0.348F, 180.000F}, {0.972F, 0.000F, 0.334F, 180.000F}, {1.006F, 0.000F, 0.321F, 180.000F}, {1.036F, 0.000F, 0.309F, 180.000F}, {1.060F, 0.000F, 0.300F, 180.000F}, {1.082F, 0.000F, 0.291F, 179.491F}, {1.099F, 0.000F, 0.283F, 178.150F}, {1.111F, 0.000F, 0.277F, 176.253F}, {1.120F, 0.000F, 0.273F, 174.079F}, {1.126F, 0.000F, 0.269F, 171.905F}, {1.131F, 0.000F, 0.265F, 170.008F}, {1.135F, 0.000F, 0.263F, 168.667F}, {1.140F, 0.000F, 0.260F, 168.158F}};
    }

    /**
     * Zero until tick 6, the tick of this finisher's only Contato. It holds from tick 6 through
     * tick 17, eases after that, and ends at SOLTA[0] = 30.
     */
    private static float[][] vit0() {
        // Only x and y move; z and the fourth value are 0 in every frame. The held pair is (-0.06,
        // 0.66). Over ticks 18 to 30, y eases down to 0.22 while x drifts to -0.10, so the last
        // frame is (-0.10, 0.22) and not zero.
        return new float[][]{{0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.06F, 0.660F, 0.000F, 0.000F}, {-0.062F, 0.639F, 0.000F, 0.000F}, {-0.064F, 0.612F, 0.000F, 0.000F}, {-0.067F, 0.579F, 0.000F, 0.000F}, {-0.071F, 0.543F, 0.000F, 0.000F}, {-0.074F, 0.503F, 0.000F, 0.000F}, {-0.078F, 0.461F, 0.000F, 0.000F}, {-0.082F, 0.419F, 0.000F, 0.000F}, {-0.086F, 0.377F, 0.000F, 0.000F}, {-0.089F, 0.337F, 0.000F, 0.000F}, {-0.093F, 0.301F, 0.000F, 0.000F}, {-0.096F, 0.268F, 0.000F, 0.000F}, {-0.098F, 0.241F, 0.000F, 0.000F}, {-0.100F, 0.220F, 0.000F, 0.000F}};
    }

    /**
     * Only x and z vary: y is 0 and the fourth value is 180 in all 59 frames (DUR[1] = 58). z is
     * nonzero only over ticks 9 to 19, where it swings between 0.2 and -0.2 (0.2 at tick 11, -0.2
     * at tick 14).
     */
    private static float[][] atk1() {
        // x peaks at 1.54 on tick 3 and drops to 1.04 by tick 5. It then falls exactly 0.04 per
        // tick to -0.04 at tick 32, across the ten light hits from tick 5 to tick 32. After a
        // small bounce (0.06 at tick 36) it reaches -0.2 at the closing hit on tick 41, bottoms
        // out at -0.231 and ends at 0.04 on tick 58.
        return new float[][]{{0.00F, 0.000F, 0.000F, 180.000F}, {0.513F, 0.000F, 0.000F, 180.000F}, {1.027F, 0.000F, 0.000F, 180.000F}, {1.54F, 0.000F, 0.000F, 180.000F}, {1.14F, 0.000F, 0.000F, 180.000F}, {1.04F, 0.000F, 0.000F, 180.000F}, {1.00F, 0.000F, 0.000F, 180.000F}, {0.96F, 0.000F, 0.000F, 180.000F}, {0.92F, 0.000F, 0.000F, 180.000F}, {0.88F, 0.000F, 0.067F, 180.000F}, {0.84F, 0.000F, 0.133F, 180.000F}, {0.80F, 0.000F, 0.200F, 180.000F}, {0.76F, 0.000F, 0.067F, 180.000F}, {0.72F, 0.000F, -0.067F, 180.000F}, {0.68F, 0.000F, -0.200F, 180.000F}, {0.64F, 0.000F, -0.080F, 180.000F}, {0.60F, 0.000F, 0.040F, 180.000F}, {0.56F, 0.000F, 0.160F, 180.000F}, {0.52F, 0.000F, 0.160F, 180.000F}, {0.48F, 0.000F, 0.160F, 180.000F}, {0.44F, 0.000F, 0.000F, 180.000F}, {0.40F, 0.000F, 0.000F, 180.000F}, {0.36F, 0.000F, 0.000F, 180.000F}, {0.32F, 0.000F, 0.000F, 180.000F}, {0.28F, 0.000F, 0.000F, 180.000F}, {0.24F, 0.000F, 0.000F, 180.000F}, {0.20F, 0.000F, 0.000F, 180.000F}, {0.16F, 0.000F, 0.000F, 180.000F}, {0.12F, 0.000F, 0.000F, 180.000F}, {0.08F, 0.000F, 0.000F, 180.000F}, {0.04F, 0.000F, 0.000F, 180.000F}, {0.00F, 0.000F, 0.000F, 180.000F}, {-0.04F, 0.000F, 0.000F, 180.000F}, {-0.022F, 0.000F, 0.000F, 180.000F}, {0.019F, 0.000F, 0.000F, 180.000F}, {0.055F, 0.000F, 0.000F, 180.000F}, {0.06F, 0.000F, 0.000F, 180.000F}, {0.008F, 0.000F, 0.000F, 180.000F}, {-0.044F, 0.000F, 0.000F, 180.000F}, {-0.096F, 0.000F, 0.000F, 180.000F}, {-0.148F, 0.000F, 0.000F, 180.000F}, {-0.2F, 0.000F, 0.000F, 180.000F}, {-0.213F, 0.000F, 0.000F, 180.000F}, {-0.222F, 0.000F, 0.000F, 180.000F}, {-0.228F, 0.000F, 0.000F, 180.000F}, {-0.231F, 0.000F, 0.000F, 180.000F}, {-0.231F, 0.000F, 0.000F, 180.000F}, {-0.227F, 0.000F, 0.000F, 180.000F}, {-0.221F, 0.000F, 0.000F, 180.000F}, {-0.212F, 0.000F, 0.000F, 180.000F}, {-0.2F, 0.000F, 0.000F, 180.000F}, {-0.18F, 0.000F, 0.000F, 180.000F}, {-0.151F, 0.000F, 0.000F, 180.000F}, {-0.117F, 0.000F, 0.000F, 180.000F}, {-0.08F, 0.000F, 0.000F, 180.000F}, {-0.043F, 0.000F, 0.000F, 180.000F}, {-0.009F, 0.000F, 0.000F, 180.000F}, {0.02F, 0.000F, 0.000F, 180.000F}, {0.04F, 0.000F, 0.000F, 180.000F}};
    }

    /**
     * Only x moves. It falls 0.04 per tick from -0.04 at tick 6 to -1.08 at tick 32, the same
     * slope as atk1. So atk1 x minus vit1 x stays 1.04 over ticks 5 to 32 (tick 20: 0.44 - (-0.60)
     * = 1.04), and changing either slope alone changes that gap. It then speeds up to -1.3 at tick
     * 36.
     */
    private static float[][] vit1() {
        // Ticks 0 to 5 are zero, so movement starts the tick after the first hit on tick 5. The
        // last six frames, ticks 36 to 41 (SOLTA[1]), all hold -1.3, which gives 42 frames.
        return new float[][]{{0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {0.00F, 0.000F, 0.000F, 0.000F}, {-0.04F, 0.000F, 0.000F, 0.000F}, {-0.08F, 0.000F, 0.000F, 0.000F}, {-0.12F, 0.000F, 0.000F, 0.000F}, {-0.16F, 0.000F, 0.000F, 0.000F}, {-0.20F, 0.000F, 0.000F, 0.000F}, {-0.24F, 0.000F, 0.000F, 0.000F}, {-0.28F, 0.000F, 0.000F, 0.000F}, {-0.32F, 0.000F, 0.000F, 0.000F}, {-0.36F, 0.000F, 0.000F, 0.000F}, {-0.40F, 0.000F, 0.000F, 0.000F}, {-0.44F, 0.000F, 0.000F, 0.000F}, {-0.48F, 0.000F, 0.000F, 0.000F}, {-0.52F, 0.000F, 0.000F, 0.000F}, {-0.56F, 0.000F, 0.000F, 0.000F}, {-0.60F, 0.000F, 0.000F, 0.000F}, {-0.64F, 0.000F, 0.000F, 0.000F}, {-0.68F, 0.000F, 0.000F, 0.000F}, {-0.72F, 0.000F, 0.000F, 0.000F}, {-0.76F, 0.000F, 0.000F, 0.000F}, {-0.80F, 0.000F, 0.000F, 0.000F}, {-0.84F, 0.000F, 0.000F, 0.000F}, {-0.88F, 0.000F, 0.000F, 0.000F}, {-0.92F, 0.000F, 0.000F, 0.000F}, {-0.96F, 0.000F, 0.000F, 0.000F}, {-1.0F, 0.000F, 0.000F, 0.000F}, {-1.04F, 0.000F, 0.000F, 0.000F}, {-1.08F, 0.000F, 0.000F, 0.000F}, {-1.133F, 0.000F, 0.000F, 0.000F}, {-1.197F, 0.000F, 0.000F, 0.000F}, {-1.258F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}, {-1.3F, 0.000F, 0.000F, 0.000F}};
    }

    /**
     * Position is held between teleports and changes only on the APARECE ticks 3, 13, 23, 33 and
     * 45 from EVENTOS[2]. Movement resumes on tick 49, after the closing hit at 48. atk3 uses the
     * same jump ticks.
     */
    private static float[][] atk2() {
        // Held positions as {x, y, z, fourth}: ticks 0-2 at the origin, 3-12 at (0.611, 0.15,
        // -0.841, -126), 13-22 at (0, 0.15, 1.2, 90), 23-32 at (-1.2, 0.15, 0.08, 0), 33-44 at
        // (0.62, 1.57, 0, 180) and 45-48 at (1.14, 0, 0.34, 180). From tick 49, y rises to 0.6 at
        // tick 56 and falls back to 0.3 at tick 60, while x ends at 1.34. That makes 61 frames for
        // DUR[2] = 60.
        return new float[][]{{0.0F, 0.0F, 0.0F, 180.0F}, {0.0F, 0.0F, 0.0F, 180.0F}, {0.0F, 0.0F, 0.0F, 180.0F},
                {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F},
                {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F},
                {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F}, {0.611F, 0.15F, -0.841F, -126.0F},
                {0.611F, 0.15F, -0.841F, -126.0F}, {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F},
                {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F},
                {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F},
                {0.0F, 0.15F, 1.2F, 90.0F}, {0.0F, 0.15F, 1.2F, 90.0F}, {-1.2F, 0.15F, 0.08F, 0.0F},
                {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F},
                {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F},
                {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F}, {-1.2F, 0.15F, 0.08F, 0.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {1.14F, 0.0F, 0.34F, 180.0F}, {1.14F, 0.0F, 0.34F, 180.0F}, {1.14F, 0.0F, 0.34F, 180.0F},
                {1.14F, 0.0F, 0.34F, 180.0F}, {1.139F, 0.052F, 0.34F, 180.0F}, {1.135F, 0.129F, 0.34F, 180.0F},
                {1.131F, 0.221F, 0.34F, 180.0F}, {1.128F, 0.319F, 0.34F, 180.0F}, {1.125F, 0.415F, 0.34F, 180.0F},
                {1.126F, 0.499F, 0.34F, 180.0F}, {1.13F, 0.564F, 0.34F, 180.0F}, {1.14F, 0.6F, 0.34F, 180.0F},
                {1.181F, 0.581F, 0.34F, 180.0F}, {1.24F, 0.487F, 0.34F, 180.0F}, {1.299F, 0.375F, 0.34F, 180.0F},
                {1.34F, 0.3F, 0.34F, 180.0F}};
    }

    /**
     * Identical to vit3.
     */
    private static float[][] vit2() {
        // Only y moves. It rises about 0.0375 per tick to 0.15 at tick 4, drifts up to 0.168 at
        // ticks 19 and 20, and comes back to 0.15 at tick 36. It then drops to 0.02 at tick 37 and
        // holds there through tick 48 = SOLTA[2], which gives 49 frames.
        return new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.038F, 0.0F, 0.0F}, {0.0F, 0.075F, 0.0F, 0.0F},
                {0.0F, 0.112F, 0.0F, 0.0F}, {0.0F, 0.15F, 0.0F, 0.0F}, {0.0F, 0.152F, 0.0F, 0.0F},
                {0.0F, 0.154F, 0.0F, 0.0F}, {0.0F, 0.156F, 0.0F, 0.0F}, {0.0F, 0.158F, 0.0F, 0.0F},
                {0.0F, 0.16F, 0.0F, 0.0F}, {0.0F, 0.161F, 0.0F, 0.0F}, {0.0F, 0.162F, 0.0F, 0.0F},
                {0.0F, 0.164F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F},
                {0.0F, 0.166F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F},
                {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.168F, 0.0F, 0.0F}, {0.0F, 0.168F, 0.0F, 0.0F},
                {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F},
                {0.0F, 0.166F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F},
                {0.0F, 0.164F, 0.0F, 0.0F}, {0.0F, 0.163F, 0.0F, 0.0F}, {0.0F, 0.161F, 0.0F, 0.0F},
                {0.0F, 0.16F, 0.0F, 0.0F}, {0.0F, 0.159F, 0.0F, 0.0F}, {0.0F, 0.157F, 0.0F, 0.0F},
                {0.0F, 0.156F, 0.0F, 0.0F}, {0.0F, 0.154F, 0.0F, 0.0F}, {0.0F, 0.152F, 0.0F, 0.0F},
                {0.0F, 0.15F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}};
    }

    /**
     * Compared with atk2, the blocks at ticks 13-22 and 23-32 are mirrored, with z and the fourth
     * value negated: (0, 0.15, -1.2, -90) and (-1.2, 0.15, -0.08, 0). The block at 33-44 is
     * identical. The blocks starting at ticks 3 and 45 differ by more than a sign: (0.643, 0.15,
     * 0.766, 130) against (0.611, 0.15, -0.841, -126), and z -0.54 against 0.34.
     */
    private static float[][] atk3() {
        // From tick 45 to tick 60, x and y match atk2 value for value: 1.14 on ticks 45-48, a y
        // peak of 0.6 at tick 56, and an end at (1.34, 0.3). Only z differs, holding -0.54
        // throughout.
        return new float[][]{{0.0F, 0.0F, 0.0F, 180.0F}, {0.0F, 0.0F, 0.0F, 180.0F}, {0.0F, 0.0F, 0.0F, 180.0F},
                {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F},
                {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F},
                {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F}, {0.643F, 0.15F, 0.766F, 130.0F},
                {0.643F, 0.15F, 0.766F, 130.0F}, {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F},
                {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F},
                {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F},
                {0.0F, 0.15F, -1.2F, -90.0F}, {0.0F, 0.15F, -1.2F, -90.0F}, {-1.2F, 0.15F, -0.08F, 0.0F},
                {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F},
                {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F},
                {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F}, {-1.2F, 0.15F, -0.08F, 0.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F}, {0.62F, 1.57F, 0.0F, 180.0F},
                {1.14F, 0.0F, -0.54F, 180.0F}, {1.14F, 0.0F, -0.54F, 180.0F}, {1.14F, 0.0F, -0.54F, 180.0F},
                {1.14F, 0.0F, -0.54F, 180.0F}, {1.139F, 0.052F, -0.54F, 180.0F}, {1.135F, 0.129F, -0.54F, 180.0F},
                {1.131F, 0.221F, -0.54F, 180.0F}, {1.128F, 0.319F, -0.54F, 180.0F}, {1.125F, 0.415F, -0.54F, 180.0F},
                {1.126F, 0.499F, -0.54F, 180.0F}, {1.13F, 0.564F, -0.54F, 180.0F}, {1.14F, 0.6F, -0.54F, 180.0F},
                {1.181F, 0.581F, -0.54F, 180.0F}, {1.24F, 0.487F, -0.54F, 180.0F}, {1.299F, 0.375F, -0.54F, 180.0F},
                {1.34F, 0.3F, -0.54F, 180.0F}};
    }

    /**
     * Holds the same numbers as vit2 row for row. Both serve finishers with SOLTA 48, so a retime
     * of one needs the same edit in the other to keep 49 frames in each.
     */
    private static float[][] vit3() {
        return new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.038F, 0.0F, 0.0F}, {0.0F, 0.075F, 0.0F, 0.0F},
                {0.0F, 0.112F, 0.0F, 0.0F}, {0.0F, 0.15F, 0.0F, 0.0F}, {0.0F, 0.152F, 0.0F, 0.0F},
                {0.0F, 0.154F, 0.0F, 0.0F}, {0.0F, 0.156F, 0.0F, 0.0F}, {0.0F, 0.158F, 0.0F, 0.0F},
                {0.0F, 0.16F, 0.0F, 0.0F}, {0.0F, 0.161F, 0.0F, 0.0F}, {0.0F, 0.162F, 0.0F, 0.0F},
                {0.0F, 0.164F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F},
                {0.0F, 0.166F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F},
                {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.168F, 0.0F, 0.0F}, {0.0F, 0.168F, 0.0F, 0.0F},
                {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F}, {0.0F, 0.167F, 0.0F, 0.0F},
                {0.0F, 0.166F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F}, {0.0F, 0.165F, 0.0F, 0.0F},
                {0.0F, 0.164F, 0.0F, 0.0F}, {0.0F, 0.163F, 0.0F, 0.0F}, {0.0F, 0.161F, 0.0F, 0.0F},
                {0.0F, 0.16F, 0.0F, 0.0F}, {0.0F, 0.159F, 0.0F, 0.0F}, {0.0F, 0.157F, 0.0F, 0.0F},
                {0.0F, 0.156F, 0.0F, 0.0F}, {0.0F, 0.154F, 0.0F, 0.0F}, {0.0F, 0.152F, 0.0F, 0.0F},
                {0.0F, 0.15F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F}, {0.0F, 0.02F, 0.0F, 0.0F},
                {0.0F, 0.02F, 0.0F, 0.0F}};
    }

    /**
     * Only x varies. y and z are 0 and the fourth value is 180 in every one of the 53 frames
     * (DUR[4] = 52).
     */
    private static float[][] atk4() {
        // x ramps to 1.3 at tick 3, steps down about 0.167 per tick to 0.8 at tick 6, and holds
        // 0.8 through tick 25. That hold covers the first hit at tick 6, the KI_CARGA at tick 7
        // and the shot at tick 24. x then sags to 0.785 at ticks 33 and 34 and rises to 1.0 at
        // tick 52.
        return new float[][]{{0.0F, 0.0F, 0.0F, 180.0F}, {0.433F, 0.0F, 0.0F, 180.0F}, {0.867F, 0.0F, 0.0F, 180.0F},
                {1.3F, 0.0F, 0.0F, 180.0F}, {1.133F, 0.0F, 0.0F, 180.0F}, {0.967F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.8F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F}, {0.798F, 0.0F, 0.0F, 180.0F},
                {0.796F, 0.0F, 0.0F, 180.0F}, {0.794F, 0.0F, 0.0F, 180.0F}, {0.792F, 0.0F, 0.0F, 180.0F},
                {0.79F, 0.0F, 0.0F, 180.0F}, {0.788F, 0.0F, 0.0F, 180.0F}, {0.786F, 0.0F, 0.0F, 180.0F},
                {0.785F, 0.0F, 0.0F, 180.0F}, {0.785F, 0.0F, 0.0F, 180.0F}, {0.787F, 0.0F, 0.0F, 180.0F},
                {0.79F, 0.0F, 0.0F, 180.0F}, {0.794F, 0.0F, 0.0F, 180.0F}, {0.8F, 0.0F, 0.0F, 180.0F},
                {0.809F, 0.0F, 0.0F, 180.0F}, {0.82F, 0.0F, 0.0F, 180.0F}, {0.833F, 0.0F, 0.0F, 180.0F},
                {0.848F, 0.0F, 0.0F, 180.0F}, {0.865F, 0.0F, 0.0F, 180.0F}, {0.882F, 0.0F, 0.0F, 180.0F},
                {0.9F, 0.0F, 0.0F, 180.0F}, {0.918F, 0.0F, 0.0F, 180.0F}, {0.935F, 0.0F, 0.0F, 180.0F},
                {0.952F, 0.0F, 0.0F, 180.0F}, {0.967F, 0.0F, 0.0F, 180.0F}, {0.98F, 0.0F, 0.0F, 180.0F},
                {0.991F, 0.0F, 0.0F, 180.0F}, {1.0F, 0.0F, 0.0F, 180.0F}};
    }

    /**
     * While ramping, x and y move together in a ratio of 0.7: (0.07, 0.1) at tick 3 and (0.14,
     * 0.2) at tick 6. z and the fourth value stay 0.
     */
    private static float[][] vit4() {
        // Ramps to (0.14, 0.2) at tick 6, the first hit, then overshoots to (0.15, 0.215) at tick
        // 7 and (0.145, 0.207) at tick 8. It holds (0.14, 0.2) from tick 9 to tick 24 = SOLTA[4].
        // With 25 frames this is the shortest VIT table.
        return new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.023F, 0.033F, 0.0F, 0.0F}, {0.047F, 0.067F, 0.0F, 0.0F},
                {0.07F, 0.1F, 0.0F, 0.0F}, {0.093F, 0.133F, 0.0F, 0.0F}, {0.117F, 0.167F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.15F, 0.215F, 0.0F, 0.0F}, {0.145F, 0.207F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F}, {0.14F, 0.2F, 0.0F, 0.0F},
                {0.14F, 0.2F, 0.0F, 0.0F}};
    }

    /**
     * After the peak of 1.3 at tick 3, the fourth value turns to 168 at tick 4 and 156 at tick 5,
     * and the position holds (1.151, 0, 0.512, 156) on ticks 7-11. At the APARECE ticks it jumps:
     * at tick 12 to (-0.85, 2.27, 0, 0), held through tick 21; at tick 22 to (1.77, 0, 0.55, 180);
     * and at tick 37 to (0.25, 6.65, 0, -180).
     */
    private static float[][] atk5() {
        // Between ticks 24 and 32, x shrinks from 1.42 to 0.35 while y climbs from 0 to 5.8. That
        // position holds over ticks 32-36, starting at the SOME on tick 32. After the jump at tick
        // 37, y holds 6.65 through tick 44, which covers the span from KI_CARGA to KI_TIRO. It
        // then creeps up to 7.25 at tick 70 = DUR[5], giving 71 frames, the longest ATK table.
        return new float[][]{{0.0F, 0.0F, 0.0F, 180.0F}, {0.433F, 0.0F, 0.0F, 180.0F}, {0.867F, 0.0F, 0.0F, 180.0F},
                {1.3F, 0.0F, 0.0F, 180.0F}, {1.125F, 0.0F, 0.212F, 168.0F}, {0.95F, 0.0F, 0.423F, 156.0F},
                {1.029F, 0.0F, 0.494F, 156.0F}, {1.151F, 0.0F, 0.512F, 156.0F}, {1.151F, 0.0F, 0.512F, 156.0F},
                {1.151F, 0.0F, 0.512F, 156.0F}, {1.151F, 0.0F, 0.512F, 156.0F}, {1.151F, 0.0F, 0.512F, 156.0F},
                {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F},
                {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F},
                {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F}, {-0.85F, 2.27F, 0.0F, 0.0F},
                {-0.85F, 2.27F, 0.0F, 0.0F}, {1.77F, 0.0F, 0.55F, 180.0F}, {1.595F, 0.0F, 0.55F, 180.0F},
                {1.42F, 0.0F, 0.55F, 180.0F}, {1.391F, 0.181F, 0.606F, 180.0F}, {1.39F, 0.463F, 0.683F, 180.0F},
                {1.32F, 0.9F, 0.75F, 180.0F}, {1.109F, 1.552F, 0.8F, 180.0F}, {0.828F, 2.359F, 0.839F, 180.0F},
                {0.6F, 3.2F, 0.85F, 180.0F}, {0.43F, 4.644F, 0.781F, 180.0F}, {0.35F, 5.8F, 0.7F, 180.0F},
                {0.35F, 5.8F, 0.7F, 180.0F}, {0.35F, 5.8F, 0.7F, 180.0F}, {0.35F, 5.8F, 0.7F, 180.0F},
                {0.35F, 5.8F, 0.7F, 180.0F}, {0.25F, 6.65F, 0.0F, -180.0F}, {0.25F, 6.65F, 0.0F, -180.0F},
                {0.25F, 6.65F, 0.0F, -180.0F}, {0.25F, 6.65F, 0.0F, -180.0F}, {0.25F, 6.65F, 0.0F, -180.0F},
                {0.25F, 6.65F, 0.0F, -180.0F}, {0.25F, 6.65F, 0.0F, -180.0F}, {0.25F, 6.65F, 0.0F, -180.0F},
                {0.25F, 6.67F, 0.0F, -180.0F}, {0.25F, 6.696F, 0.0F, -180.0F}, {0.25F, 6.727F, 0.0F, -180.0F},
                {0.25F, 6.761F, 0.0F, -180.0F}, {0.25F, 6.798F, 0.0F, -180.0F}, {0.25F, 6.838F, 0.0F, -180.0F},
                {0.25F, 6.877F, 0.0F, -180.0F}, {0.25F, 6.917F, 0.0F, -180.0F}, {0.25F, 6.955F, 0.0F, -180.0F},
                {0.25F, 6.99F, 0.0F, -180.0F}, {0.25F, 7.022F, 0.0F, -180.0F}, {0.25F, 7.05F, 0.0F, -180.0F},
                {0.25F, 7.071F, 0.0F, -180.0F}, {0.25F, 7.091F, 0.0F, -180.0F}, {0.25F, 7.11F, 0.0F, -180.0F},
                {0.25F, 7.128F, 0.0F, -180.0F}, {0.25F, 7.144F, 0.0F, -180.0F}, {0.25F, 7.16F, 0.0F, -180.0F},
                {0.25F, 7.175F, 0.0F, -180.0F}, {0.25F, 7.189F, 0.0F, -180.0F}, {0.25F, 7.202F, 0.0F, -180.0F},
                {0.25F, 7.213F, 0.0F, -180.0F}, {0.25F, 7.224F, 0.0F, -180.0F}, {0.25F, 7.234F, 0.0F, -180.0F},
                {0.25F, 7.242F, 0.0F, -180.0F}, {0.25F, 7.25F, 0.0F, -180.0F}};
    }

    /**
     * Only y moves. It is zero through tick 5, the first hit, then lifts to a peak of 1.441 at
     * tick 11. It holds 1.42 over ticks 12-14, and the second hit lands on tick 14, the last tick
     * of that hold.
     */
    private static float[][] vit5() {
        // From tick 15, y falls to 0.15 at tick 17, bottoms out at 0.009 on tick 21, and is back
        // at 0.15 on tick 24, the third hit. It then climbs to 4.641 at tick 38 and settles at 4.5
        // on ticks 43 and 44. It ends on SOLTA[5] = 44, giving 45 frames.
        return new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F},
                {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F},
                {0.0F, 0.419F, 0.0F, 0.0F}, {0.0F, 0.9F, 0.0F, 0.0F}, {0.0F, 1.114F, 0.0F, 0.0F},
                {0.0F, 1.284F, 0.0F, 0.0F}, {0.0F, 1.4F, 0.0F, 0.0F}, {0.0F, 1.441F, 0.0F, 0.0F},
                {0.0F, 1.42F, 0.0F, 0.0F}, {0.0F, 1.42F, 0.0F, 0.0F}, {0.0F, 1.42F, 0.0F, 0.0F},
                {0.0F, 0.9F, 0.0F, 0.0F}, {0.0F, 0.525F, 0.0F, 0.0F}, {0.0F, 0.15F, 0.0F, 0.0F},
                {0.0F, 0.098F, 0.0F, 0.0F}, {0.0F, 0.053F, 0.0F, 0.0F}, {0.0F, 0.021F, 0.0F, 0.0F},
                {0.0F, 0.009F, 0.0F, 0.0F}, {0.0F, 0.022F, 0.0F, 0.0F}, {0.0F, 0.067F, 0.0F, 0.0F},
                {0.0F, 0.15F, 0.0F, 0.0F}, {0.0F, 0.744F, 0.0F, 0.0F}, {0.0F, 1.6F, 0.0F, 0.0F},
                {0.0F, 2.107F, 0.0F, 0.0F}, {0.0F, 2.684F, 0.0F, 0.0F}, {0.0F, 3.244F, 0.0F, 0.0F},
                {0.0F, 3.7F, 0.0F, 0.0F}, {0.0F, 3.931F, 0.0F, 0.0F}, {0.0F, 4.126F, 0.0F, 0.0F},
                {0.0F, 4.288F, 0.0F, 0.0F}, {0.0F, 4.419F, 0.0F, 0.0F}, {0.0F, 4.522F, 0.0F, 0.0F},
                {0.0F, 4.6F, 0.0F, 0.0F}, {0.0F, 4.637F, 0.0F, 0.0F}, {0.0F, 4.641F, 0.0F, 0.0F},
                {0.0F, 4.622F, 0.0F, 0.0F}, {0.0F, 4.588F, 0.0F, 0.0F}, {0.0F, 4.55F, 0.0F, 0.0F},
                {0.0F, 4.518F, 0.0F, 0.0F}, {0.0F, 4.5F, 0.0F, 0.0F}, {0.0F, 4.5F, 0.0F, 0.0F}};
    }

    /**
     * The fourth value runs past -180 and then changes sign. -190.824 is followed by 168.69, which
     * is a step of about 0.5 when read modulo 360 (-190.824 + 360 = 169.176). Earlier, the value
     * also switches from 180 to -180 at tick 8 while the position barely moves.
     */
    private static float[][] atk6() {
        // y rises from 0 at tick 5 to a peak of 6.4 at tick 24 and falls to 0.598 at tick 38, the
        // closing hit. From tick 16 to tick 20 it stays exactly 0.5 above the y of vit6 (16: 2.9
        // against 2.4; 20: 4.7 against 4.2). After tick 38, y rises to 1.6 at tick 46 and drops
        // 0.32 per tick to 0 at tick 51. From tick 51 to tick 60 the fourth value holds 158.199,
        // giving 61 frames.
        return new float[][]{{0.0F, 0.0F, 0.0F, 180.0F}, {0.433F, 0.0F, 0.0F, 180.0F}, {0.867F, 0.0F, 0.0F, 180.0F},
                {1.3F, 0.0F, 0.0F, 180.0F}, {1.04F, 0.0F, 0.0F, 180.0F}, {0.78F, 0.0F, 0.0F, 180.0F},
                {0.717F, 0.159F, 0.0F, 180.0F}, {0.701F, 0.391F, 0.0F, 180.0F}, {0.681F, 0.645F, 0.0F, -180.0F},
                {0.647F, 0.831F, 0.0F, -180.0F}, {0.609F, 1.025F, 0.0F, -180.0F}, {0.574F, 1.243F, 0.0F, -180.0F},
                {0.55F, 1.5F, 0.0F, -180.0F}, {0.541F, 1.802F, 0.0F, -180.0F}, {0.542F, 2.141F, 0.0F, -180.0F},
                {0.547F, 2.509F, 0.0F, -180.0F}, {0.55F, 2.9F, 0.0F, -180.0F}, {0.55F, 3.355F, 0.0F, -180.0F},
                {0.55F, 3.863F, 0.0F, -180.0F}, {0.55F, 4.339F, 0.0F, -180.0F}, {0.55F, 4.7F, 0.0F, -180.0F},
                {0.547F, 4.931F, -0.028F, -180.0F}, {0.55F, 5.1F, 0.0F, -180.0F}, {0.654F, 5.816F, 0.244F, -180.0F},
                {0.6F, 6.4F, 0.45F, -180.0F}, {0.228F, 6.328F, 0.394F, -180.0F}, {-0.29F, 6.039F, 0.256F, -180.0F},
                {-0.668F, 5.745F, 0.15F, -180.0F}, {-0.762F, 5.537F, 0.128F, -180.0F},
                {-0.715F, 5.324F, 0.139F, -180.0F}, {-0.668F, 5.045F, 0.15F, -180.0F},
                {-0.668F, 4.667F, 0.15F, -180.0F}, {-0.668F, 4.223F, 0.15F, -180.0F}, {-0.668F, 3.745F, 0.15F, -180.0F},
                {-0.67F, 3.232F, 0.15F, -180.0F}, {-0.673F, 2.686F, 0.15F, -180.0F}, {-0.668F, 2.145F, 0.15F, -180.0F},
                {-0.637F, 1.372F, 0.15F, -180.0F}, {-0.606F, 0.598F, 0.15F, -180.0F},
                {-0.508F, 0.619F, 0.132F, -180.486F}, {-0.377F, 0.73F, 0.102F, -181.767F},
                {-0.222F, 0.901F, 0.065F, -183.579F}, {-0.052F, 1.102F, 0.028F, -185.655F},
                {0.124F, 1.303F, -0.003F, -187.731F}, {0.297F, 1.473F, -0.022F, -189.543F},
                {0.458F, 1.582F, -0.023F, -190.824F}, {0.6F, 1.6F, 0.0F, 168.69F}, {0.77F, 1.28F, 0.15F, 166.592F},
                {0.94F, 0.96F, 0.3F, 164.494F}, {1.11F, 0.64F, 0.45F, 162.395F}, {1.28F, 0.32F, 0.6F, 160.297F},
                {1.45F, 0.0F, 0.75F, 158.199F}, {1.495F, -0.07F, 0.787F, 158.199F}, {1.525F, -0.108F, 0.809F, 158.199F},
                {1.543F, -0.119F, 0.82F, 158.199F}, {1.551F, -0.11F, 0.823F, 158.199F},
                {1.554F, -0.088F, 0.82F, 158.199F}, {1.552F, -0.059F, 0.813F, 158.199F},
                {1.549F, -0.031F, 0.806F, 158.199F}, {1.547F, -0.009F, 0.8F, 158.199F}, {1.55F, 0.0F, 0.8F, 158.199F}};
    }

    /**
     * Only y moves. It is zero through tick 5, then climbs to a peak of 4.8 at tick 24, the same
     * tick on which the y of atk6 peaks, and comes back down.
     */
    private static float[][] vit6() {
        // The last four frames fall exactly 0.5 per tick, from 1.5 at tick 35 to 0 at tick 38 =
        // SOLTA[6], the tick of the cratera hit. This is the only VIT table whose last frame is
        // all zeros, and it has 39 frames.
        return new float[][]{{0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F},
                {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F},
                {0.0F, 0.096F, 0.0F, 0.0F}, {0.0F, 0.237F, 0.0F, 0.0F}, {0.0F, 0.4F, 0.0F, 0.0F},
                {0.0F, 0.517F, 0.0F, 0.0F}, {0.0F, 0.638F, 0.0F, 0.0F}, {0.0F, 0.789F, 0.0F, 0.0F},
                {0.0F, 1.0F, 0.0F, 0.0F}, {0.0F, 1.284F, 0.0F, 0.0F}, {0.0F, 1.625F, 0.0F, 0.0F},
                {0.0F, 2.003F, 0.0F, 0.0F}, {0.0F, 2.4F, 0.0F, 0.0F}, {0.0F, 2.855F, 0.0F, 0.0F},
                {0.0F, 3.363F, 0.0F, 0.0F}, {0.0F, 3.839F, 0.0F, 0.0F}, {0.0F, 4.2F, 0.0F, 0.0F},
                {0.0F, 4.5F, 0.0F, 0.0F}, {0.0F, 4.6F, 0.0F, 0.0F}, {0.0F, 4.738F, 0.0F, 0.0F},
                {0.0F, 4.8F, 0.0F, 0.0F}, {0.0F, 4.781F, 0.0F, 0.0F}, {0.0F, 4.719F, 0.0F, 0.0F},
                {0.0F, 4.6F, 0.0F, 0.0F}, {0.0F, 4.426F, 0.0F, 0.0F}, {0.0F, 4.196F, 0.0F, 0.0F},
                {0.0F, 3.9F, 0.0F, 0.0F}, {0.0F, 3.522F, 0.0F, 0.0F}, {0.0F, 3.078F, 0.0F, 0.0F},
                {0.0F, 2.6F, 0.0F, 0.0F}, {0.0F, 2.067F, 0.0F, 0.0F}, {0.0F, 1.5F, 0.0F, 0.0F},
                {0.0F, 1.0F, 0.0F, 0.0F}, {0.0F, 0.5F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F}};
    }
}
