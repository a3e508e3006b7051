/*
 * Gathers the zanzoken tuning values as static constants in a holder that cannot be instantiated:
 * tick counts for the encounter timeline, counter reach and launch, stamina and ki costs, clip
 * names, sound cues per stage and effect durations in ticks. ZanzokenClient looks up SONS by an
 * uppercase stage key and FX_DUR by a lowercase effect name, and indexes CLIPE_VAZIO with a value
 * taken from the scene packet.
 */
package com.dragonminez.champions.fight.zanzoken;

import java.util.Map;

/**
 * Valores do zanzoken num lugar só: quadros da timeline do encontro, porte do contra, custos, clipes,
 * sons de cada etapa e duração dos efeitos. A animação fica em {@code ZanzokenClient}.
 */
public final class ZanzokenTimelines {

    private ZanzokenTimelines() {}

    // ===== ENCONTRO (timeline) =============================================
    public static final int PERFEITA = 4;
    public static final int ESQUIVA  = 6;
    public static final int SOME     = 1;
    public static final int PARADA   = 2;
    public static final int SEGUE    = 6;
    public static final int CONTRA   = 4;
    public static final int CONTRA_CONTATO = 5;
    public static final int CONTRA_SOLTA   = 7;
    public static final int CONTRA_FIM     = 13;
    public static final int CLIPE    = 12;
    public static final int VAZIO    = 10;
    public static final int ATORDOA  = 7;
    /**
     * ZanzokenClient.plano adds this distance along the facing direction from the appearance point
     * to place the spot its camera looks toward.
     */
    public static final double ATRAS    = 1.35; // distância da aparição atrás do alvo
    public static final double CONTRA_DANO = 1.0;
    public static final double[] CONTRA_LANCA = {1.35, 0.38};
    public static final double CEDO_ATRAS   = 1.6;
    public static final double ALCANCE_CONTRA = 6.0;
    public static final double CUSTO_STAMINA = 10.0;
    public static final double CUSTO_KI = 0.075;



    // ===== sons (cada etapa do encontro) =====================================
    public record Som(int t, String id, float volume, float tom) {}

    /**
     * Keys must match the stage strings that ZanzokenClient.sons receives, and a missing key
     * schedules nothing; each Som's t becomes the offset of its cue, and every entry here uses 0,
     * so a stage's sounds all start together. Map.of fails at class initialisation on a duplicate
     * key.
     */
    public static final Map<String, Som[]> SONS = Map.of(
            "SOME",     new Som[]{
                    new Som(0, "champions_zanzoken_tight", 0.9f, 1.05f)},
            "VAZIO",    new Som[]{new Som(0, "evasion1", 0.7f, 0.9f),
                    new Som(0, "fist_punch", 0.5f, 0.7f)},
            "APARECE",  new Som[]{new Som(0, "tp_short", 0.6f, 1.25f)},
            "CONTRA",   new Som[]{new Som(0, "critic_punch1", 1.0f, 1.0f),
                    new Som(0, "mace_slam", 0.5f, 0.9f)},
            "SOLTA",    new Som[]{new Som(0, "champions_dash_comet", 0.65f, 1.15f)},
            "CEDO",     new Som[]{new Som(0, "evasion2", 0.6f, 1.0f)},
            "ESQUIVA",  new Som[]{new Som(0, "evasion2", 0.35f, 1.3f)});

    // duração de cada efeito (ticks)
    public static final Map<String, Integer> FX_DUR = Map.of(
            "some",   6,
            "vazio",  10,
            "aparece", 5,
            "contra",  10,
            "cedo",    6);

    // ===== ENCONTRO (clipes) ===============================================
    public static final String CLIPE_CONTRA = "combat.zan_contra";
    /**
     * Indexed by the scene value in ZanzokenClient.vazio, which skips the animation unless the
     * value is 0, 1 or 2.
     */
    public static final String[] CLIPE_VAZIO = {"combat.zan_vazio_rebate", "combat.zan_vazio_crava", "combat.zan_vazio_sobe"};
    public static final double[] ENCONTRO = {1.15, 0.0};
}
