/*
 * Holds fixed values for a pursuit sequence with no logic of its own: ascending integer marks from
 * SOME (2) to FIM (14), variant indices with their names and clip keys, paired vectors per
 * variant, numeric limits, damage factors, and immutable maps of sound cues and effect durations
 * read by other code.
 */
package com.dragonminez.champions.fight.pursuit;

import java.util.Map;

public final class PursuitTimelines {

    private PursuitTimelines() {}

    public static final int SOME = 2;
    public static final int GOLPE = 4;
    public static final int PARADA = 3;
    public static final int SEGUE = 5;
    public static final int CONTATO = 6;
    public static final int SOLTA = 9;
    public static final int FIM = 14;
    public static final int CLIPE = 12;
    public static final int ATRASO_MAX = 2;

    /**
     * REBATE, CRAVA and SOBE (0 to 2) index VARIANTES, CLIPE_GOLPE and the rows of ENCONTRO and
     * LANCA in the same order, so CRAVA selects "crava", "combat.per_crava" and {0.85, -0.25};
     * ATRAS is 3 and lies past the end of those three-element arrays.
     */
    public static final int REBATE = 0;
    public static final int CRAVA = 1;
    public static final int SOBE = 2;
    public static final int ATRAS = 3;

    public static final String[] VARIANTES = {"rebate", "crava", "sobe"};

    public static final String[] CLIPE_GOLPE = {
            "combat.per_rebate",
            "combat.per_crava",
            "combat.per_sobe"
    };
    public static final String CLIPE_SOME = "combat.per_some";
    public static final String CLIPE_ECO = "combat.per_eco";

    public static final int INTENCAO_SOBE = 1;
    public static final int INTENCAO_CRAVA = 2;

    public static final double[][] ENCONTRO = {
            {1.25, 0.62},
            {0.85, -0.25},
            {0.95, 1.15}
    };
    public static final double[][] LANCA = {
            {1.55, 0.32},
            {0.25, -1.55},
            {0.2, 1.3}
    };

    public static final double ALCANCE = 32.0;
    public static final double VEL_MIN = 0.12;
    public static final double ALTURA_MIN = 0.6;

    public static final double PREVE_MAX = 20.0;
    public static final double GIRO_MAX = 75.0;
    public static final boolean SEGURA_PARADA = true;

    public static final double ATRAS_ADIANTE = 3.0;
    public static final double ATRAS_DEITADA = 0.4;
    public static final double SUBIDA_MAX = 1.5;

    public static final double[] DANO = {0.85, 0.65};

    /**
     * Each cue in SONS has t set to 0, with separate volume and tom values per sound.
     */
    public record Som(int t, String id, float volume, float tom) {}

    /**
     * Map.of builds an unmodifiable map that throws on duplicate keys when the class initializes;
     * a lookup with a key that is not listed returns null.
     */
    public static final Map<String, Som[]> SONS = Map.of(
            "SOME", new Som[]{new Som(0, "champions_zanzoken_tight", 0.85f, 1.0f)},
            "APARECE", new Som[]{new Som(0, "tp_short", 0.55f, 1.20f)},
            "CONTATO", new Som[]{
                    new Som(0, "critic_punch2", 1.0f, 0.9f),
                    new Som(0, "mace_slam", 0.6f, 0.8f)
            },
            "CONTATO_crava", new Som[]{
                    new Som(0, "critic_punch2", 0.95f, 0.8f),
                    new Som(0, "anchor_slam", 0.8f, 0.85f)
            },
            "SOLTA", new Som[]{new Som(0, "champions_dash_comet", 0.7f, 1.1f)}
    );

    /**
     * Keys here are lowercase, unlike those in SONS, so the two maps cannot share lookup strings.
     */
    public static final Map<String, Integer> FX_DUR = Map.of(
            "some", 6, "aparece", 5, "impacto", 14, "atras", 5
    );
}
