/*
 * Defines fixed tuning numbers for engaging: step, rush, stick, brake, orbit, elevation, aim and
 * contact tolerance. It also defines a table of timed sounds keyed by move name, each entry an
 * array of Som records.
 */
package com.dragonminez.champions.fight.engage;

import java.util.Map;

/**
 * Constantes de ajuste do engajar, passo, rush, grude, freio, órbita, elevação, mira e
 * tolerâncias de contato.
 */
public final class EngageTimelines {

    public static final double ENGAJE = 1.25;
    public static final double ENGAJE_POR_ALCANCE = 0.625;
    public static final double ENGAJE_MIN = 1.20;
    public static final double ENGAJE_MAX = 2.20;

    public static final double PARA = 1.05;

    public static final double SEPARA = 0.85;

    /**
     * Each locked variant is larger than its plain twin: reach 4.6 against 3.4, speed 1.8 against
     * 1.25.
     */
    public static final double PASSO_ALCANCE = 3.4;
    public static final double PASSO_ALCANCE_TRAVADO = 4.6;
    public static final double PASSO_VEL = 1.25;
    public static final double PASSO_VEL_TRAVADO = 1.8;

    /**
     * CONE_COMBO (70) is wider than CONE (40), and TOL_CONE (80) is wider than both.
     */
    public static final double CONE = 40.0;
    public static final double CONE_COMBO = 70.0;
    public static final int COMBO_TICKS = 40;

    public static final double RUSH_ALCANCE = 9.5;
    public static final double RUSH_VEL = 2.2;
    public static final int RUSH_MAX = 6;
    public static final double RUSH_FIM = 2.6;

    public static final int GRUDA_TICKS = 10;
    public static final double GRUDA_K = 0.85;
    public static final double GRUDA_MOLA = 0.25;
    public static final double GRUDA_MAX = 1.2;
    public static final double FREIO_K = 0.50;
    public static final double FREIO_MIN = 0.12;
    public static final double FREIO_ALCANCE = 10.0;
    public static final double ORBITA_MAX = 12.0;
    public static final double ORBITA_RAIO_MIN = 0.30;

    /**
     * ELEV_COMBO (55) sits below ELEV_MAX (75).
     */
    public static final double ELEV_MAX = 75.0;
    public static final double ELEV_COMBO = 55.0;
    public static final double ELEV_VEL = 0.12;
    public static final double ELEV_VOLTA = 0.10;

    public static final double ENCARA_K = 12.0;
    public static final double ENCARA_ENTRA = 6.0;
    public static final double MIRA_K = 18.0;

    public static final double TOL_BASE = 1.0;
    public static final double TOL_VEL_TICKS = 3.0;
    public static final double TOL_MAX = 2.50;
    public static final double TOL_CONE = 80.0;
    public static final double TOL_CLIENTE = 1.0;

    /**
     * CENA and CENA_LOCK hold the same values, 5 and 6, that EngageService passes as literals to
     * FightInputs.peek and FightInputs.listen and in its FightSceneS2C packet.
     */
    public static final int CENA = 5;

    public static final int CENA_LOCK = 6;

    /**
     * The private constructor means no instances are made, so only the static members are used.
     */
    private EngageTimelines() {
    }

    /** Som agendado: instante t, id, volume e tom. */
    public record Som(int t, String id, float volume, float tom) {
    }

    /** Sons por nome de movimento. */
    public static final Map<String, Som[]> SONS = Map.of(

            "RUSH", new Som[]{new Som(0, "champions_dash_comet", 0.45f, 1.25f)},
            "PASSO_LONGO", new Som[]{new Som(0, "evasion1", 0.28f, 1.15f)}
    );
}
