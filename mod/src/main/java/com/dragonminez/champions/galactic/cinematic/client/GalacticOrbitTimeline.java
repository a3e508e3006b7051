/*
 * Holds the script of two client-side cinematics as static data with a few lookups, timed in
 * seconds from each start: an orbit sequence that ends at FIM and a shorter ROMPE sequence that
 * ends at ROMPE_FIM. Each sequence is cut into contiguous half-open shots (Plano), which planoEm
 * or rompePlanoEm find by time. Each sequence also has flattened (time, value) keyframe arrays,
 * timed Som cues and a music window. The orbit sequence adds per-faction cue sets chosen by
 * sonsDaFaccao, and a beat grid starting at BOCAS that acendeBoca maps items onto.
 */
package com.dragonminez.champions.galactic.cinematic.client;

public final class GalacticOrbitTimeline {

    private GalacticOrbitTimeline() {}

    /**
     * Shot boundaries in ascending order; each one is the start of the next Plano in PLANOS, ONDA
     * falls inside the title shot, and FIM closes it.
     */
    public static final float INICIO  =  0.00f;
    public static final float PONTO   =  1.60f;
    public static final float RACHA   =  3.05f;
    public static final float RASGO   =  6.05f;
    public static final float NAVE    =  7.60f;
    public static final float DESTAQUE=  8.80f;
    public static final float BOCAS   = 11.49f;
    public static final float FILA    = 13.73f;
    public static final float TITULO  = 16.00f;
    public static final float ONDA    = 17.00f;
    public static final float FIM     = 18.50f;

    /**
     * Fixed offset that tFenda adds to a time.
     */
    public static final float DESLOC_FENDA = 1.70f;

    /**
     * Beat length for batida: beats 0 to 5 span 11.49 s to about 14.29 s, which runs past FILA at
     * 13.73 s.
     */
    public static final float BATIDA = 0.5605f;

    /**
     * Shifts a time 1.70 s later, so RACHA at 3.05 s becomes 4.75 s.
     */
    public static float tFenda(float t) { return t + DESLOC_FENDA; }

    /**
     * Time of beat k counted from BOCAS; k may be fractional, and k = 0 gives BOCAS itself.
     */
    public static float batida(float k) { return BOCAS + k * BATIDA; }

    /**
     * Spreads item o of n evenly over beats 0 to 5 and rounds to a whole beat. With n = 4 and o =
     * 1, 5/3 ≈ 1.67 rounds to 2, giving 11.49 + 2 × 0.5605 ≈ 12.61 s; o = 3 lands on beat 5.
     * Math.max keeps the divisor at least 1, so n of 1 or less does not divide by zero and the
     * beat becomes 5·o.
     */
    public static float acendeBoca(int o, int n) {
        return batida(Math.round(o * 5.0f / Math.max(1, n - 1)));
    }

    /**
     * At 20 ticks per second, 340 ticks equals ONDA (17 s) and 370 ticks equals FIM (18.5 s).
     */
    public static final int INTRO_TICKS          = 340;
    public static final int DURACAO_TICKS        = 370;
    public static final int BOCAS_INTERVALO_TICKS = 4;

    public static final double FORMACAO = 34.0;
    public static final double L        = 40.0;
    public static final double ESPACO   = 2.8;
    public static final double ANDAR    = 1.9;
    public static final double DESTAQUE_D = 15.0;
    public static final double NAVE_D   = 46.0;

    public static final int CAPSULAS     = 150;
    public static final int ESQUADROES   = 6;
    public static final int BOCAS_PADRAO = 4;

    /**
     * Shot kinds, each equal to the index of its entry in PLANOS, so PLANOS[k].tipo() == k. They
     * reuse the values 0 to 2 with the ROMPE kinds, so a tipo only means something next to the
     * table it came from.
     */
    public static final int LAR = 0, PONTO_P = 1, RACHA_P = 2, RASGO_P = 3, NAVE_P = 4,
        DESTAQUE_P = 5, BOCAS_P = 6, FILA_P = 7, TITULO_P = 8;

    /**
     * One shot, from de inclusive to ate exclusive, with its kind.
     */
    public record Plano(float de, float ate, int tipo) {}

    /**
     * Covers 0 up to FIM with no gaps, because each ate is the next de, so any time in that range
     * matches exactly one entry.
     */
    public static final Plano[] PLANOS = {
            new Plano(INICIO,   PONTO,    LAR),
            new Plano(PONTO,    RACHA,    PONTO_P),
            new Plano(RACHA,    RASGO,    RACHA_P),
            new Plano(RASGO,    NAVE,     RASGO_P),
            new Plano(NAVE,     DESTAQUE, NAVE_P),
            new Plano(DESTAQUE, BOCAS,    DESTAQUE_P),
            new Plano(BOCAS,    FILA,     BOCAS_P),
            new Plano(FILA,     TITULO,   FILA_P),
            new Plano(TITULO,   FIM,      TITULO_P),
    };

    /**
     * Linear scan for the shot that holds t. A time below 0, at or after FIM, or NaN matches
     * nothing and falls back to the last shot, TITULO_P.
     */
    public static Plano planoEm(float t) {
        for (Plano p : PLANOS) if (t >= p.de() && t < p.ate()) return p;
        return PLANOS[PLANOS.length - 1];
    }

    // Keyframes as (time, value) pairs.
    public static final float[] FX_BARRAS   = {
            INICIO, 0.00f,  INICIO + 0.5f, 1.00f,  TITULO + 1.6f, 1.00f,  FIM, 0.00f};
    /**
     * Two flashes: a 0.95 spike at RASGO that is back to zero by 6.55 s, and a weaker 0.40 spike
     * at TITULO that is gone by 16.30 s. Each has a zero key 0.02 s before its peak.
     */
    public static final float[] FX_CLARAO   = {RASGO - 0.02f, 0.00f,  RASGO, 0.95f,
            RASGO + 0.12f, 0.85f,  RASGO + 0.50f, 0.00f,
            TITULO - 0.02f, 0.00f,  TITULO, 0.40f,  TITULO + 0.30f, 0.00f};
    /**
     * Plateau at 1.0 from 6.09 s to 6.21 s, starting after the flash has already peaked.
     */
    public static final float[] FX_IMPACTO  = {RASGO + 0.02f, 0.00f,  RASGO + 0.06f, 1.00f,
            RASGO + 0.16f, 1.00f,  RASGO + 0.20f, 0.00f};

    /**
     * Shake peaks at 1.20 just after RASGO, eases to 0.15 by 6.95 s, bumps at NAVE, jumps to 0.90
     * just after TITULO and reaches zero at FIM; the times rise across all ten pairs.
     */
    public static final float[] FX_TREMOR   = {RASGO - 0.02f, 0.00f,  RASGO + 0.04f, 1.20f,
            NAVE - 0.65f, 0.15f,  NAVE, 0.30f,
            DESTAQUE - 0.20f, 0.10f,  DESTAQUE, 0.04f,
            TITULO - 0.02f, 0.04f,  TITULO + 0.05f, 0.90f,
            TITULO + 0.70f, 0.12f,  FIM, 0.00f};

    /**
     * Title rises over 16.10 to 16.50 s, holds until ONDA + 0.80 = 17.80 s, and is at zero by
     * 18.40 s, just before FIM.
     */
    public static final float[] FX_TITULO   = {TITULO + 0.10f, 0.00f,  TITULO + 0.50f, 1.00f,
            ONDA + 0.80f, 1.00f,  ONDA + 1.40f, 0.00f};

    /**
     * Darkening climbs from RACHA to 0.40 at 5.95 s and is zero again at RASGO; the 99 s key lies
     * past every shot, so the last pair is zero at both ends.
     */
    public static final float[] FX_ESCURO   = {RACHA, 0.00f,  RASGO - 0.10f, 0.40f,
            RASGO, 0.00f,  99f, 0.00f};

    /**
     * Full alert from the start until PONTO + 1.05 = 2.65 s, and zero by RACHA.
     */
    public static final float[] FX_ALERTA   = {INICIO, 1.00f,  PONTO + 1.05f, 1.00f,
            RACHA, 0.00f,  99f, 0.00f};

    /**
     * Cues in time order. From 1.40 s to 5.92 s, ki_sparks and block3 fire in pairs at the same
     * instants, with the gaps shrinking from 3.40 s on. From 2.10 s the first number of ki_sparks
     * climbs from 0.34 to 0.75 while its second falls from 1.61 to 1.26. The 6.05 s and 16.00 s
     * cues fall on RASGO and TITULO, and the 11.54 s and 13.78 s cues sit 0.05 s after BOCAS and
     * FILA.
     */
    public static final GalacticCinematicTimeline.Som[] SONS = {
            new GalacticCinematicTimeline.Som(0.05f, "champions_sun_pressure", 0.5f, 0.5f),
            new GalacticCinematicTimeline.Som(0.25f, "pip_menu", 0.55f, 0.7f),
            new GalacticCinematicTimeline.Som(0.55f, "pip_menu", 0.55f, 0.7f),
            new GalacticCinematicTimeline.Som(0.70f, "oozaru_heartbeat", 0.7f, 0.8f),

            new GalacticCinematicTimeline.Som(1.40f, "ki_sparks", 0.3f, 1.65f),
            new GalacticCinematicTimeline.Som(1.40f, "block3", 0.22f, 1.9f),
            new GalacticCinematicTimeline.Som(1.65f, "ki_sparks", 0.45f, 1.8f),
            new GalacticCinematicTimeline.Som(2.10f, "ki_sparks", 0.34f, 1.61f),
            new GalacticCinematicTimeline.Som(2.10f, "block3", 0.26f, 1.9f),
            new GalacticCinematicTimeline.Som(2.30f, "oozaru_heartbeat", 0.8f, 0.75f),
            new GalacticCinematicTimeline.Som(2.75f, "ki_sparks", 0.38f, 1.58f),
            new GalacticCinematicTimeline.Som(2.75f, "block3", 0.29f, 1.9f),
            new GalacticCinematicTimeline.Som(3.25f, "champions_orbs_converge", 0.8f, 0.7f),
            new GalacticCinematicTimeline.Som(3.40f, "ki_sparks", 0.42f, 1.54f),
            new GalacticCinematicTimeline.Som(3.40f, "block3", 0.33f, 1.9f),
            new GalacticCinematicTimeline.Som(3.90f, "ki_sparks", 0.46f, 1.51f),
            new GalacticCinematicTimeline.Som(3.90f, "block3", 0.37f, 1.9f),
            new GalacticCinematicTimeline.Som(4.35f, "ki_sparks", 0.50f, 1.47f),
            new GalacticCinematicTimeline.Som(4.35f, "block3", 0.40f, 1.9f),
            new GalacticCinematicTimeline.Som(4.65f, "ki_explosion_charge", 0.7f, 0.75f),
            new GalacticCinematicTimeline.Som(4.75f, "ki_sparks", 0.55f, 1.44f),
            new GalacticCinematicTimeline.Som(4.75f, "block3", 0.44f, 1.9f),
            new GalacticCinematicTimeline.Som(5.10f, "ki_sparks", 0.59f, 1.40f),
            new GalacticCinematicTimeline.Som(5.10f, "block3", 0.47f, 1.9f),
            new GalacticCinematicTimeline.Som(5.40f, "ki_sparks", 0.63f, 1.37f),
            new GalacticCinematicTimeline.Som(5.40f, "block3", 0.51f, 1.9f),
            new GalacticCinematicTimeline.Som(5.63f, "ki_sparks", 0.67f, 1.33f),
            new GalacticCinematicTimeline.Som(5.63f, "block3", 0.55f, 1.9f),
            new GalacticCinematicTimeline.Som(5.80f, "ki_sparks", 0.71f, 1.30f),
            new GalacticCinematicTimeline.Som(5.80f, "block3", 0.58f, 1.9f),
            new GalacticCinematicTimeline.Som(5.92f, "ki_sparks", 0.75f, 1.26f),
            new GalacticCinematicTimeline.Som(5.92f, "block3", 0.62f, 1.9f),

            new GalacticCinematicTimeline.Som(6.05f, "champions_ultimate_explosion", 1.00f, 0.7f),
            new GalacticCinematicTimeline.Som(6.60f, "ui_nave_takeoff", 0.8f, 0.7f),
            new GalacticCinematicTimeline.Som(6.90f, "champions_zanzoken_tight", 0.75f, 0.8f),
            new GalacticCinematicTimeline.Som(7.30f, "champions_zanzoken_tight", 0.6f, 0.7f),
            new GalacticCinematicTimeline.Som(11.54f, "switch_on", 0.6f, 0.6f),
            new GalacticCinematicTimeline.Som(13.78f, "aura_start", 0.55f, 0.9f),
            new GalacticCinematicTimeline.Som(16.00f, "champions_explosion_pop", 0.9f, 0.6f),
            new GalacticCinematicTimeline.Som(16.12f, "champions_fall_whoosh", 0.85f, 0.8f),
    };

    /**
     * Default faction cues; these, like the other faction sets, begin at 7.70 s, just after NAVE.
     */
    public static final GalacticCinematicTimeline.Som[] SONS_FREEZA = {
            new GalacticCinematicTimeline.Som(7.70f, "ui_nave_takeoff", 0.9f, 0.45f),
            new GalacticCinematicTimeline.Som(9.15f, "ki_charge_loop", 0.55f, 0.8f),
            new GalacticCinematicTimeline.Som(10.40f, "lockon", 0.7f, 1.0f),
            new GalacticCinematicTimeline.Som(16.20f, "entity.frieza.s.ambient", 0.9f, 1.0f),
    };

    /**
     * Five aura_start cues 0.42 s apart whose second number rises by 0.08 each time, ending just
     * before the 10.85 s impact.
     */
    public static final GalacticCinematicTimeline.Som[] SONS_GINYU = {
            new GalacticCinematicTimeline.Som(7.70f, "champions_dash_comet", 0.8f, 0.9f),
            new GalacticCinematicTimeline.Som(9.10f, "aura_start", 0.55f, 0.8f),
            new GalacticCinematicTimeline.Som(9.52f, "aura_start", 0.55f, 0.88f),
            new GalacticCinematicTimeline.Som(9.94f, "aura_start", 0.55f, 0.96f),
            new GalacticCinematicTimeline.Som(10.36f, "aura_start", 0.55f, 1.04f),
            new GalacticCinematicTimeline.Som(10.78f, "aura_start", 0.55f, 1.12f),
            new GalacticCinematicTimeline.Som(10.85f, "ki_explosion_impact", 0.8f, 0.9f),
    };

    public static final GalacticCinematicTimeline.Som[] SONS_COOLER = {
            new GalacticCinematicTimeline.Som(7.70f, "ui_nave_takeoff", 0.9f, 0.4f),
            new GalacticCinematicTimeline.Som(9.20f, "ki_burning_charge", 0.55f, 0.7f),
            new GalacticCinematicTimeline.Som(10.50f, "lockon", 0.7f, 0.85f),
            new GalacticCinematicTimeline.Som(16.20f, "champions_explosion_build", 0.8f, 0.7f),
    };

    /**
     * Exact, case-sensitive match on the two named factions. Any other string, including null,
     * gets SONS_FREEZA, because equals is called on the literal and returns false for null.
     */
    public static GalacticCinematicTimeline.Som[] sonsDaFaccao(String faccao) {
        if ("ginyu".equals(faccao)) return SONS_GINYU;
        if ("cooler".equals(faccao)) return SONS_COOLER;
        return SONS_FREEZA;
    }

    public static final String  SOM_BOCA        = "ki_disk_charge";

    /**
     * MUSICA_FIM at 21.45 s runs 2.95 s past FIM.
     */
    public static final String  MUSICA          = "dragonminez:invasao_orbita";
    public static final float   MUSICA_VOLUME   = 1.0f;
    public static final float   MUSICA_FIM      = 21.45f;
    public static final float   MUSICA_SAI      = 1.0f;

    /**
     * Marks of the second sequence; ROMPE_FASE2 is not a shot boundary but falls inside the
     * ROMPE_QUEDA_P shot, and the title, flash and shake keys are placed relative to it.
     */
    public static final float ROMPE_INICIO = 0.00f;
    public static final float ROMPE_SALTO  = 1.20f;
    public static final float ROMPE_QUEDA  = 4.30f;
    public static final float ROMPE_FASE2  = 8.25f;
    public static final float ROMPE_FIM    = 10.50f;

    /**
     * 210 ticks at 20 per second equals ROMPE_FIM's 10.5 s.
     */
    public static final int ROMPE_TICKS = 210;

    /**
     * 8.25 + 14.25 = 22.5 s, well past ROMPE_FIM.
     */
    public static final float ROMPE_PALCO_T = ROMPE_FASE2 + 14.25f;

    /**
     * Kinds for ROMPE_PLANOS, again equal to each entry's index.
     */
    public static final int ROMPE_ALERTA  = 0, ROMPE_SALTO_P = 1, ROMPE_QUEDA_P = 2;

    public static final Plano[] ROMPE_PLANOS = {
            new Plano(ROMPE_INICIO, ROMPE_SALTO, ROMPE_ALERTA),
            new Plano(ROMPE_SALTO,  ROMPE_QUEDA, ROMPE_SALTO_P),
            new Plano(ROMPE_QUEDA,  ROMPE_FIM,   ROMPE_QUEDA_P),
    };

    /**
     * Same scan as planoEm; out-of-range or NaN times fall back to ROMPE_QUEDA_P.
     */
    public static Plano rompePlanoEm(float t) {
        for (Plano p : ROMPE_PLANOS) if (t >= p.de() && t < p.ate()) return p;
        return ROMPE_PLANOS[ROMPE_PLANOS.length - 1];
    }

    /**
     * Bars are fully in by 0.4 s and fade out between 9.70 s and ROMPE_FIM.
     */
    public static final float[] FX_ROMPE_BARRAS   = {ROMPE_INICIO, 0.00f,  ROMPE_INICIO + 0.4f, 1.00f,
            ROMPE_FASE2 + 1.45f, 1.00f,  ROMPE_FIM, 0.00f};
    public static final float[] FX_ROMPE_CLARAO   = {ROMPE_SALTO - 0.02f, 0.00f,  ROMPE_SALTO, 0.75f,
            ROMPE_SALTO + 0.10f, 0.60f,  ROMPE_SALTO + 0.45f, 0.00f,
            ROMPE_FASE2 - 0.02f, 0.00f,  ROMPE_FASE2, 0.30f,  ROMPE_FASE2 + 0.30f, 0.00f};
    public static final float[] FX_ROMPE_IMPACTO  = {ROMPE_SALTO + 0.02f, 0.00f,  ROMPE_SALTO + 0.05f, 1.00f,
            ROMPE_SALTO + 0.13f, 1.00f,  ROMPE_SALTO + 0.16f, 0.00f};
    /**
     * Shake peaks at 1.0 at 1.25 s, tapers to 0.12 at ROMPE_QUEDA, spikes to 0.70 at 8.30 s and
     * reaches zero at ROMPE_FIM.
     */
    public static final float[] FX_ROMPE_TREMOR   = {ROMPE_SALTO - 0.02f, 0.00f,  ROMPE_SALTO + 0.05f, 1.00f,
            ROMPE_QUEDA - 1.90f, 0.30f,  ROMPE_QUEDA, 0.12f,
            ROMPE_FASE2 - 0.02f, 0.10f,  ROMPE_FASE2 + 0.05f, 0.70f,
            ROMPE_FASE2 + 0.70f, 0.08f,  ROMPE_FIM, 0.00f};
    /**
     * Title at 1.0 from 8.65 s to 9.95 s, and at zero outside 8.30 to 10.45 s.
     */
    public static final float[] FX_ROMPE_TITULO   = {ROMPE_FASE2 + 0.05f, 0.00f,  ROMPE_FASE2 + 0.40f, 1.00f,
            ROMPE_FASE2 + 1.70f, 1.00f,  ROMPE_FASE2 + 2.20f, 0.00f};
    /**
     * Alert holds until 4.10 s and is zero by 4.60 s.
     */
    public static final float[] FX_ROMPE_ALERTA   = {ROMPE_INICIO, 1.00f,  ROMPE_SALTO + 2.90f, 1.00f,
            ROMPE_QUEDA + 0.30f, 0.00f,  99f, 0.00f};
    /**
     * Unlike FX_ESCURO, this curve starts at 0.25 rather than zero, rising to 0.40 before
     * ROMPE_SALTO.
     */
    public static final float[] FX_ROMPE_ESCURO   = {ROMPE_INICIO, 0.25f,  ROMPE_SALTO - 0.05f, 0.40f,
            ROMPE_SALTO + 0.05f, 0.00f,  99f, 0.00f};

    /**
     * The 1.20 s and 8.25 s cues fall on ROMPE_SALTO and ROMPE_FASE2.
     */
    public static final GalacticCinematicTimeline.Som[] SONS_ROMPE = {
            new GalacticCinematicTimeline.Som(0.00f, "lockon", 0.8f, 0.7f),
            new GalacticCinematicTimeline.Som(0.15f, "pip_menu", 0.6f, 0.6f),
            new GalacticCinematicTimeline.Som(0.20f, "ki_explosion_charge", 0.6f, 0.7f),
            new GalacticCinematicTimeline.Som(0.45f, "pip_menu", 0.6f, 0.6f),

            new GalacticCinematicTimeline.Som(1.20f, "champions_ultimate_explosion", 0.9f, 0.75f),
            new GalacticCinematicTimeline.Som(1.28f, "champions_dash_comet", 0.9f, 0.7f),
            new GalacticCinematicTimeline.Som(1.70f, "ui_nave_takeoff", 0.85f, 0.55f),
            new GalacticCinematicTimeline.Som(2.80f, "champions_zanzoken_tight", 0.6f, 0.8f),
            new GalacticCinematicTimeline.Som(3.10f, "champions_zanzoken_tight", 0.5f, 0.7f),
            new GalacticCinematicTimeline.Som(4.60f, "champions_fall_whoosh", 0.85f, 0.7f),
            new GalacticCinematicTimeline.Som(8.25f, "champions_explosion_pop", 0.7f, 0.6f),
    };
    public static final String  MUSICA_ROMPE      = "dragonminez:invasao_abertura";
    /**
     * Music window from 6.55 s to 11.20 s, ending 0.70 s after ROMPE_FIM.
     */
    public static final float   MUSICA_ROMPE_DESDE = 6.55f;
    public static final float   MUSICA_ROMPE_FIM   = 11.20f;
    public static final float   MUSICA_ROMPE_SAI   = 1.60f;

    /**
     * Plain key strings with no times attached, unlike the cue tables above.
     */
    public static final String[] ESPERAS = {
            "invasao.orbita_espera_a", "invasao.orbita_espera_b", "invasao.orbita_espera_c"
    };

    public static final String[] GUARDAS = {
            "invasao.orbita_guarda_luta", "invasao.orbita_guarda_ki",
            "invasao.orbita_guarda_bracos", "invasao.orbita_guarda_aponta",
            "invasao.orbita_guarda_punho"
    };
}
