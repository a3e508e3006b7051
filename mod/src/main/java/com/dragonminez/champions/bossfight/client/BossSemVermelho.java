package com.dragonminez.champions.bossfight.client;

import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Corta o clarao vermelho automatico de dano dos bosses, a menos que
 * -Ddragonminez.champions.bosses.vermelhoDano=true.
 */
public final class BossSemVermelho {
    private BossSemVermelho() {
    }

    /**
     * Cut unless the property is exactly "true".
     */
    private static final boolean SEM_VERMELHO = !"true".equals(
            System.getProperty("dragonminez.champions.bosses.vermelhoDano"));

    public static int overlay(int overlayOriginal) {
        // Every overlay passed in is replaced, not only damage ones.
        return SEM_VERMELHO ? OverlayTexture.f_118083_ : overlayOriginal;
    }

    /** Zera o valor maximo da animacao de morte quando o clarao esta cortado. */
    public static float morteMax(float maximoOriginal) {
        // With the flash cut, the death animation's maximum becomes 0.
        return SEM_VERMELHO ? 0f : maximoOriginal;
    }
}
