package com.dragonminez.champions.lutadivina.cliente.fx;

import java.util.Locale;

/**
 * O tranco da câmera de um golpe divino, pelo peso do estilo da arma ({@code divino.peso.tranco}
 * do estilo): sacudida, empurrão de FOV e duração em ticks, para {@code FightCamera.kick}.
 *
 * <p>O peso é um nome ({@code leve}, {@code medio}, {@code pesado}) ou um número que escala o
 * médio. Golpe forte sacode mais e dura mais; quem ataca sente menos que quem apanha.
 */
final class LutaDivinaTranco {

    static final float[] LEVE = {0.5F, 0.0F, 5F};
    static final float[] MEDIO = {1.0F, 0.02F, 7F};
    static final float[] PESADO = {1.6F, 0.04F, 9F};

    private LutaDivinaTranco() {}

    /** {shake, fov, ticks} do peso dado. */
    static float[] tranco(String peso, boolean forte, boolean euAtaco) {
        float[] base = base(peso);
        float shake = base[0], fov = base[1], ticks = base[2];
        if (forte) {
            shake *= 1.4F;
            fov *= 1.25F;
            ticks += 2F;
        }
        if (euAtaco) {
            shake *= 0.7F;
            fov *= 0.5F;
        }
        return new float[] {shake, fov, ticks};
    }

    private static float[] base(String peso) {
        if (peso == null) return MEDIO;
        String p = peso.trim().toLowerCase(Locale.ROOT);
        switch (p) {
            case "leve":
            case "light":
                return LEVE;
            case "pesado":
            case "heavy":
                return PESADO;
            case "medio":
            case "médio":
            case "medium":
            case "":
                return MEDIO;
            default:
                try {
                    float k = Float.parseFloat(p);
                    if (!Float.isFinite(k) || k <= 0F) return MEDIO;
                    return new float[] {MEDIO[0] * k, MEDIO[1] * k, Math.max(1F, MEDIO[2] * (0.5F + 0.5F * k))};
                } catch (NumberFormatException e) {
                    return MEDIO;
                }
        }
    }
}
