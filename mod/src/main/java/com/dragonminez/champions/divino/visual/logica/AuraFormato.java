/*
 * Fixed set of aura shapes, each with an id, a drawing engine name, a flame flag and a special
 * code; de maps text to a shape.
 */
package com.dragonminez.champions.divino.visual.logica;

import java.util.Locale;

/** Formatos de aura: id, motor que a desenha, se tem chama e o efeito especial. */
public enum AuraFormato {
    LINGUAS("linguas", "envelope", true, 0),
    ENVELOPE("envelope", "envelope", true, 0),
    /**
     * LEQUE is the only shape drawn by the "ponta" engine.
     */
    LEQUE("leque", "ponta", true, 0),
    LOBOS("lobos", "envelope", true, 0),
    PINCEL("pincel", "envelope", true, 1),
    FUMACA("fumaca", "envelope", true, 2),
    SEM_CHAMA("sem_chama", "envelope", false, 0);

    public final String id;

    public final String motor;

    public final boolean chama;

    public final int especial;

    AuraFormato(String id, String motor, boolean chama, int especial) {
        this.id = id;
        this.motor = motor;
        this.chama = chama;
        this.especial = especial;
    }

    public static AuraFormato de(String id) {
        if (id == null) {
            return null;
        }
        // Trimming and lowercasing make " Pincel " match PINCEL; Locale.ROOT keeps this
        // independent of the default locale.
        String limpo = id.trim().toLowerCase(Locale.ROOT);
        for (AuraFormato aura : values()) {
            if (aura.id.equals(limpo)) {
                return aura;
            }
        }
        // Null and unknown ids both give null, not a fallback shape, so callers must check.
        return null;
    }
}
