package com.dragonminez.champions.fight.reactions.client;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.reactions.ReactionTimelines;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Curvas aditivas das reações a golpe, por nome: {@code leve_<zona>} (golpe leve),
 * {@code media_ar_<zona>} (golpe médio no ar ou cambaleando), {@code bloqueio} e
 * {@code leve_barriga}. Cada curva empurra o tronco, a cabeça e os braços na direção do golpe
 * e volta a zero: pico no tick 2, metade no meio, repouso no fim.
 */
public final class ReactionCurves {

    /** Ossos tocados pelas curvas, na ordem das colunas das chaves. */
    static final String[] OSSOS = {"waist", "head", "right_arm", "left_arm"};

    /** Empurrão de pico (graus x, y, z por osso) de cada zona de {@link ReactionTimelines#ZONAS}. */
    private static final Map<String, float[]> PICOS = Map.of(
            "rosto", new float[]{-6, 0, 0, -18, 0, 0, 4, 0, 0, 4, 0, 0},
            "barriga", new float[]{14, 0, 0, 6, 0, 0, 10, 0, 0, 10, 0, 0},
            "costas", new float[]{-12, 0, 0, -8, 0, 0, -6, 0, 0, -6, 0, 0},
            "flanco_esq", new float[]{0, 4, 10, 0, 0, 6, 0, 0, 8, 0, 0, 4},
            "flanco_dir", new float[]{0, -4, -10, 0, 0, -6, 0, 0, -4, 0, 0, -8},
            "queixo", new float[]{-8, 0, 0, -26, 0, 0, 6, 0, 0, 6, 0, 0},
            "cima", new float[]{6, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0});

    /** Guarda: os dois braços sobem e o tronco recua um pouco. */
    private static final float[] BLOQUEIO = {-4, 0, 0, 0, 0, 0, -25, 0, 8, -25, 0, -8};

    public static final Map<String, FightAnimator.Additive> CURVAS;

    static {
        Map<String, FightAnimator.Additive> curvas = new LinkedHashMap<>();
        for (String zona : ReactionTimelines.ZONAS) {
            float[] pico = PICOS.getOrDefault(zona, new float[OSSOS.length * 3]);
            curvas.put("leve_" + zona, curva(pico, 1.0F, 8.0F));
            // A medium hit in the air pushes harder and takes longer to settle.
            curvas.put("media_ar_" + zona, curva(pico, 1.6F, 12.0F));
        }
        curvas.put("bloqueio", curva(BLOQUEIO, 1.0F, 8.0F));
        CURVAS = Collections.unmodifiableMap(curvas);
    }

    private ReactionCurves() {}

    /** Zero, pico no tick 2, metade no meio do resto e zero em {@code fim}. */
    static FightAnimator.Additive curva(float[] pico, float escala, float fim) {
        float[][] chaves = new float[4][1 + pico.length];
        chaves[1][0] = 2.0F;
        chaves[2][0] = 2.0F + (fim - 2.0F) * 0.5F;
        chaves[3][0] = fim;
        for (int k = 0; k < pico.length; k++) {
            chaves[1][k + 1] = pico[k] * escala;
            chaves[2][k + 1] = pico[k] * escala * 0.5F;
        }
        return new FightAnimator.Additive(OSSOS, chaves);
    }
}
