package com.dragonminez.champions.fight.heavy;

import java.util.Map;

/**
 * Tabelas de tempo e feel do ataque forte - a parte ajustável a olho, separada
 * do estado.
 */
public final class HeavyTimelines {

    private HeavyTimelines() {}

    /** Abaixo disso o toque segue leve. */
    public static final int SEGURA = 4;
    /** Limiar padrão do carregado, em ticks segurados. */
    public static final int CARREGADO = 16;
    /** Limiar do carregado em ritmo. */
    public static final int CARREGADO_RITMO = 12;
    /** Teto da carga. */
    public static final int CARGA_MAX = 60;
    public static final double CARGA_LENTO = 0.45;

    public static final int DISPARO = 2;

    public static final int CLIPE = 14;

    public static final int CLIPE_FINAL = 18;

    public static final int PARADA = 2;
    public static final int RECARGA = 10;
    public static final double INVESTIDA = 5.5;
    public static final double INVESTIDA_VEL = 2;

    /** Multiplicador de dano do forte de nível 1. */
    public static final double DANO_FORTE = 1.6;

    /** Empurrada do hit de quebra: fator horizontal e componente vertical. */
    public static final double[] EMPURRA_FORTE = {0.55, 0.12};

    /**
     * Level 2 damage is this plus DANO_POR_GOLPE per prior hit, e.g. 2 hits: 2.4 + 0.5 = 2.9.
     */
    public static final double DANO_CARREGADO = 2.4;
    /** Dano a mais por golpe anterior (teto 3 golpes). */
    public static final double DANO_POR_GOLPE = 0.25;
    /** Golpes anteriores mínimos para o final potente. */
    public static final int FINAL_MIN = 3;
    /**
     * Multiplies both launch components of every potent final.
     */
    public static final double LANCA_FINAL = 1.25;
    public static final int STAMINA = 10;

    /** Golpes anteriores mínimos, com eixos mistos, para o cine. */
    public static final int CINE_MIN = 5;
    /**
     * Stacks with LANCA_FINAL, since the cine always launches with a potent final: 1.25 * 1.15 =
     * 1.4375.
     */
    public static final double CINE_LANCA = 1.15;
    public static final double CINE_DANO = 0.8;

    public static final int COMBO_JANELA = 16;
    public static final double ENCARA_K = 18;

    /** Final do forte carregado: direção, variante potente, clipe e lançamento. */
    public record Final(String id, String nome, int dir, boolean fin, String clipe, double lancaH, double lancaV) {}

    /**
     * Finais por direção: comum e potente para reto, alto e baixo.
     */
    public static final Final[] FINAIS = {
            new Final("rebate", "REBATE", 0, false, "combat.forte_reto", 1.75, 0.3),
            new Final("explosao", "EXPLOSÃO", 0, true, "combat.forte_explosao", 1.75, 0.3),
            new Final("gancho", "GANCHO", 1, false, "combat.forte_alto", 0.25, 1.65),
            new Final("dragao", "DRAGÃO", 1, true, "combat.forte_dragao", 0.25, 1.65),
            new Final("martelo", "MARTELO", 2, false, "combat.forte_baixo", 0.35, -1.75),
            new Final("meteoro", "METEORO", 2, true, "combat.forte_meteoro", 0.35, -1.75)};

    /**
     * Order follows dir values 0, 1, 2 and matches the common clips in FINAIS.
     */
    public static final String[] CLIPE_FORTE = {"combat.forte_reto", "combat.forte_alto", "combat.forte_baixo"};
    public static final String[] CARGAS = {"combat.forte_carga", "combat.forte_carga_alto", "combat.forte_carga_baixo"};
    /**
     * One entry per CINE_PONTOS point. Each reappearance comes 2 ticks after its vanish, and the
     * hit comes 1 or 2 ticks later.
     */
    public static final int[] CINE_SOME = {4, 10, 16, 22};
    /**
     * The client ends the orbiting camera at the last entry, 24.
     */
    public static final int[] CINE_APARECE = {6, 12, 18, 24};
    /**
     * The last entry plus CINE_SOLTA (26 + 3 = 29) is when the client starts releasing the screen.
     */
    public static final int[] CINE_GOLPE = {7, 13, 19, 26};
    /**
     * After this the client camera fades over 8 ticks. A scene whose attacker is gone is dropped
     * 10 ticks after it.
     */
    public static final int CINE_FIM = 34;
    public static final int CINE_SOLTA = 3;
    public static final int CINE_CONGELA = 3;

    /** Pontos orbitais da cena: ângulo, elevação (graus) e distância. */
    public static final double[][] CINE_PONTOS = {
            {-140, 10, 1.3}, {40, 62, 1.45}, {-25, -28, 1.3}, {0, 0, 1.6}};
    /** Clipes dos três primeiros golpes do cine; o quarto usa o clipe do final. */
    public static final String[] CINE_CLIPES = {"combat.forte_cine_chute", "combat.forte_cine_cotovelo", "combat.forte_cine_joelho"};
    /** Âncora corporal correspondente a cada clipe. */
    public static final String[] CINE_IMPACTO = {"costas", "peito", "peito"};

    public static final int CENA = 7;
    public static final int CENA_CARGA = 8;
    /**
     * Map.of makes the table immutable, and an absent key yields null.
     */
    public static final Map<String, Integer> FX_DUR = Map.of(
            "carga", 10, "carregado", 8, "forte", 9, "final", 14, "explosao", 16, "dragao", 14, "meteoro", 12,
            "corte", 7);

    public record Som(int t, String id, float volume, float tom) {}

    /** Sons de cada evento do forte. */
    public static final Map<String, Som[]> SONS = Map.ofEntries(
            Map.entry("CARGA", new Som[]{new Som(0, "ki_sparks", 0.35f, 1.3f), new Som(1, "ki_charge_loop", 0.3f, 1.25f)}),
            Map.entry("CARREGADO", new Som[]{
                    new Som(0, "aura_start", 0.55f, 1.35f), new Som(0, "champions_explosion_pop", 0.25f, 1.7f)}),
            Map.entry("DISPARO", new Som[]{new Som(0, "double_axe_swing", 0.55f, 0.9f)}),
            Map.entry("FORTE", new Som[]{new Som(0, "critic_punch1", 0.75f, 1f), new Som(0, "fist_punch", 0.6f, 0.85f)}),
            Map.entry("CARREGADO_IMPACTO", new Som[]{new Som(0, "critic_punch2", 0.85f, 0.9f), new Som(0, "mace_slam", 0.45f, 0.95f),
                    new Som(1, "champions_fall_whoosh", 0.5f, 1.15f)}),
            Map.entry("EXPLOSAO", new Som[]{new Som(0, "ki_explosion_impact", 0.5f, 1.2f)}),
            Map.entry("METEORO_CHAO", new Som[]{new Som(0, "champions_ground_impact", 0.85f, 0.9f)}),
            Map.entry("CINE_SOME", new Som[]{new Som(0, "champions_zanzoken_tight", 0.55f, 1.1f)}),
            Map.entry("CINE_GOLPE", new Som[]{new Som(0, "critic_punch1", 0.7f, 1.1f), new Som(0, "punch4", 0.6f, 0.9f)}),
            Map.entry("CANCELA", new Som[]{new Som(0, "ki_sparks", 0.3f, 0.7f)}));
}
