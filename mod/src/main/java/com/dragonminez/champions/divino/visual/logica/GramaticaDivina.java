/*
 * Holds shared palette, size and threshold constants, plus three helpers. Two helpers measure a
 * skin colour's contrast, one against the light sky and one against the shadow or ember tones,
 * through Cor.contraste. The third maps an intensity value to a height fraction.
 */
package com.dragonminez.champions.divino.visual.logica;

import java.util.List;

public final class GramaticaDivina {

    private GramaticaDivina() {
    }

    public static final List<String> RACAS = List.of(
            "saiyan", "human", "android", "namekian", "frostdemon",
            "bioandroid", "majin", "sphinxian", "demon", "grays");

    public static final int SOMBRA = 0x5A1A10;
    public static final int NUCLEO = 0xFFF0B0;
    public static final int BRASA = 0xFF7C34;
    public static final int BRASA_BORDA = 0xD8341A;

    public static final float NUCLEO_ESPESSURA = 0.040f;
    public static final float BRASA_PARADO = 0.200f;
    public static final float BRASA_CARGA = 0.450f;

    public static final float CHAMA_ALTURA_MAX = 1.650f;

    public static final List<String> BASE_DE_HOJE = List.of("saiyan");

    public static final List<String> CHAMA_FRIA = List.of("frostdemon");

    public static final float ALTURA_PARADO = 0.550f;
    public static final float ALTURA_CARGA = 2.100f;
    public static final float ALTURA_GOLPE = 0.600f;
    public static final float RASTRO_GOLPE = 1.500f;
    public static final float DESENHOS_PARADO = 6f;
    public static final float DESENHOS_CARGA = 12f;

    public static final int CEU_CLARO = 0x9EC9F0;
    public static final int NOITE = 0x0B1026;
    public static final int ESPACO = 0x05060A;

    public static final double CONTRASTE_DIA_MIN = 3.0;
    public static final double CONTRASTE_PELE_MIN = 2.0;

    public static final int PAINEL_W = 118;
    public static final int PAINEL_H = 36;

    public static final float PROPORCAO_MIN = 0.82f;

    public static final List<String> ANEIS = List.of("human", "demon");

    public static double contrasteDia(int rgbDaPele) {
        return Cor.contraste(rgbDaPele, CEU_CLARO);
    }

    public static double contrastePele(int rgbDaPele) {
        // Takes the better of the two contrasts, so a skin colour scores well if either the shadow
        // or the ember tone stands apart from it.
        return Math.max(Cor.contraste(SOMBRA, rgbDaPele), Cor.contraste(BRASA, rgbDaPele));
    }

    /**
     * Piecewise linear: up to 0.35 it returns altoPadrao, from 0.35 to 1 it rises linearly to 1,
     * then it rises to altoCarga at 1.35 and holds there; negative input counts as 0. With
     * altoPadrao 0.55, intensity 0.675 gives 0.55 + 0.45·0.5 = 0.775.
     */
    public static float alturaPorIntensidade(float int_, float altoPadrao, float altoCarga) {
        float i = Math.max(0f, int_);
        if (i <= 0.35f) return altoPadrao;
        if (i <= 1.00f) return altoPadrao + (1f - altoPadrao) * (i - 0.35f) / 0.65f;
        return 1f + (altoCarga - 1f) * Math.min(1f, (i - 1f) / 0.35f);
    }
}
