package com.dragonminez.champions.fight.finish;

/**
 * Who should see which finisher HUD block while the break -> finisher flow plays out.
 *
 * The PLAYER actor gets the notice; a PLAYER victim gets their own finisher scene line;
 * everyone else sees VFX/sound/world only.
 *
 * Pure so the game tests exercise exactly the predicates the HUD runs.
 */
public final class FinisherHudGate {
    /** Range within which the FINALIZAR prompt is offered. */
    public static final double ALCANCE_PEDIDO = 12.0;

    private FinisherHudGate() {
    }

    /**
     * The FINALIZAR prompt for a living player (the breaker, or a fallback when no marked
     * breaker is known).
     *
     * @param breakerId marked breaker id, or a negative value when unknown
     */
    public static boolean pedido(int local, int vitima, int breakerId, double distancia) {
        // A negative local id never gets the prompt, and neither does the victim. The range is
        // exclusive: 11.9 prompts, 12.0 does not.
        if (local < 0 || local == vitima || distancia >= ALCANCE_PEDIDO) {
            return false;
        }
        // Known breaker: only that player chooses. Nobody marked: every player in range
        // except the victim is offered the prompt.
        return breakerId < 0 || local == breakerId;
    }

    /**
     * The finisher scene line for a recipient. Actor and victim only.
     */
    public static boolean cena(int local, int atk, int vit) {
        // A negative local id never matches, even when atk or vit is negative too.
        return local >= 0 && (local == atk || local == vit);
    }

    /**
     * The "weapon QUEBRA!" carimbo belongs to the breaker's own view, never the victim's.
     */
    public static boolean carimboQuebra(int local, int atkId, int vitId) {
        // When atkId equals vitId this is always false, so the victim check wins over the actor
        // check.
        return local >= 0 && local != vitId && local == atkId;
    }
}
