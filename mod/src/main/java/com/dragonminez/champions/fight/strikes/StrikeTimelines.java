package com.dragonminez.champions.fight.strikes;

/**
 * Dados puros do SISTEMA DE GOLPES (sem classes do jogo): constantes de tempo, vagas, zonas e a
 * timeline de variantes. A camada do cliente vive em {@code StrikeClient}.
 */
public final class StrikeTimelines {

    private StrikeTimelines() {}

    /* ---------------- tunables ---------------- */

    /** Recarga base (ticks) da timeline. */
    public static final int RECARGA = 12;

    /** Janela extra (ticks) somada à recarga para o combo. */
    public static final int JANELA_EXTRA = 30;

    /** Duração base (ticks) de cada clipe de golpe. */
    public static final int CLIPE = 14;

    public static final float CONTATO = 3.33f;
    public static final float GUARDA = 8.5f;
    public static final float SEGURA = 12f;
    public static final int TRANSICAO = 0;
    /**
     * StrikeClient reads this as CAMADA, the animator layer every strike plays on, cuts and stops
     * on.
     */
    public static final int PRIORIDADE = 6;
    public static final int APRESENTACAO = 7;

    /* ---------------- vagas ---------------- */

    /** Clipe base que ocupa cada slot do combo. */
    public static final String[] VAGAS = {
            "one_handed_punch_right", "one_handed_punch_right", "one_handed_punch_right",
            "lowkick_right", "one_handed_uppercut_right", "gutkick_right", "one_handed_uppercut_right"
    };

    /** Zona atingida por cada slot. */
    public static final String[] ZONAS = {"rosto", "rosto", "rosto", "barriga", "queixo", "barriga", "queixo"};

    /* ---------------- timeline: [chão:0/ar:1][par:0/ímpar:1][slot 0..6] ---------------- */

    public static final String[][][] VARIANTES = {
            { // CHÃO
                    {"combat.golpe_jab", "combat.golpe_direto", "combat.golpe_gancho", "combat.golpe_rasteira", "combat.golpe_upper", "combat.golpe_frontal", "combat.golpe_queixo"},
                    {"combat.golpe_cotovelo", "combat.golpe_chicote", "combat.golpe_martelo", "combat.golpe_circular", "combat.golpe_queixo", "combat.golpe_lateral", "combat.golpe_upper"}
            },
            { // AR
                    {"combat.golpe_ar_jab", "combat.golpe_ar_direto", "combat.golpe_ar_gancho", "combat.golpe_ar_joelho", "combat.golpe_ar_upper", "combat.golpe_ar_voadora", "combat.golpe_ar_lua"},
                    {"combat.golpe_ar_cotovelo", "combat.golpe_ar_chicote", "combat.golpe_ar_martelo", "combat.golpe_ar_circular", "combat.golpe_ar_lua", "combat.golpe_ar_pisao", "combat.golpe_ar_upper"}
            }
    };
}
