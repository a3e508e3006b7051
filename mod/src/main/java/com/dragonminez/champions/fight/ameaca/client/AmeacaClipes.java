package com.dragonminez.champions.fight.ameaca.client;

import com.dragonminez.champions.fight.client.FightAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Os nomes dos clipes de animação da ameaça e suas durações.
 */
public final class AmeacaClipes {

    private AmeacaClipes() {}

    public static final String DECLARA_RUSH = "combat.ulp_declara_rush";
    public static final String DECLARA_KI = "combat.ulp_declara_ki";
    public static final String INVESTIDA = "combat.ulp_investida";
    public static final String ERRO = "combat.ulp_erro";
    public static final String EXAUSTO = "combat.ulp_exausto";
    public static final String GUARDA = "combat.ulp_guarda";

    public static final String SD_PARTIDA = "combat.sd_partida";
    public static final String SD_ESTOURO = "combat.sd_estouro";
    public static final String SD_FREIO = "combat.sd_freio";
    /** Ombro, joelho, soco. */
    public static final String[] SD_GOLPE = {"combat.sd_golpe_ombro", "combat.sd_golpe_joelho", "combat.sd_golpe_soco"};

    // Durações em ticks.
    public static final int DUR_DECLARA = 14;
    public static final int DUR_ERRO = 12;
    public static final int DUR_GUARDA = 8;
    public static final int DUR_SD_PARTIDA = 8;
    public static final int DUR_SD_ESTOURO = 8;
    public static final int DUR_SD_FREIO = 12;
    public static final int DUR_SD_GOLPE = 10;

    public static final float SD_GOLPE_CONTATO = 3.0F;
    /** Hit-stop, em ticks. */
    public static final int HIT_STOP = 3;
    public static final double INVESTIDA_POSE = 4.0;

    /** Ossos animados pela pose aditiva de cansaço. */
    public static final String[] EXAUSTO_OSSOS = {"waist", "head", "right_arm", "left_arm"};

    // Rotação de cada osso no peso cheio, três valores por osso.
    public static final float[] EXAUSTO_POSE = {
            -11.0F, 0.0F, 0.0F,      // waist: inclinado para frente
            9.0F, 0.0F, 0.0F,        // head
            -8.0F, 0.0F, 9.0F,       // right_arm
            -8.0F, 0.0F, -9.0F};     // left_arm
    // Deslocamento por unidade de fôlego, em graus.
    public static final float[] EXAUSTO_FOLEGO = {
            -3.5F, 0.0F, 0.0F,
            2.5F, 0.0F, 0.0F,
            -2.0F, 0.0F, 1.5F,
            -2.0F, 0.0F, -1.5F};

    public static final float EXAUSTO_ENTRA = 3.0F;
    public static final float EXAUSTO_SAI = 4.0F;
    /** Tempo de uma respiração completa, em ticks. */
    public static final float EXAUSTO_PERIODO = 6.0F;

    /**
     * Pose aditiva de cansaço: entra, alterna o fôlego a cada meio período
     * em peso cheio e sai, com duração mínima de 8 ticks.
     */
    public static FightAnimator.Additive exausto(int dur) {
        // The minimum of 8 ticks leaves room for the 3 tick entry and the 4 tick exit.
        int d = Math.max(8, dur);
        List<float[]> ks = new ArrayList<>();

        ks.add(chave(0.0F, 0.0F, 0.0F));
        int i = 0;
        // Breath keys every 3 ticks from the entry until the exit starts, alternating breath 0 and
        // 1. With dur 14 the keys fall at 0, 3, 6, 9, 10 and 14.
        for (float t = EXAUSTO_ENTRA; t < d - EXAUSTO_SAI; t += EXAUSTO_PERIODO / 2) {
            ks.add(chave(t, 1.0F, (i++ % 2 == 0) ? 0.0F : 1.0F));
        }
        ks.add(chave(d - EXAUSTO_SAI, 1.0F, 0.0F));
        ks.add(chave(d, 0.0F, 0.0F));

        return new FightAnimator.Additive(EXAUSTO_OSSOS, ks.toArray(new float[0][]));
    }

    /** Quadro-chave: o tempo seguido das rotações de cada osso, escaladas pelo peso. */
    private static float[] chave(float t, float peso, float folego) {
        // Layout is the time followed by three rotations for each of the four bones, 13 floats in
        // all.
        float[] k = new float[1 + EXAUSTO_POSE.length];
        k[0] = t;
        for (int i = 0; i < EXAUSTO_POSE.length; i++) {
            // The weight scales both pose and breath, so weight 0 yields zero rotation on every
            // bone.
            k[i + 1] = peso * (EXAUSTO_POSE[i] + folego * EXAUSTO_FOLEGO[i]);
        }
        return k;
    }
}
