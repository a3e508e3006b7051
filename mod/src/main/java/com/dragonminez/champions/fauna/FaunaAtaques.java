/*
 * Maps each fauna archetype to the names of its attacks. ataques has an entry for every archetype,
 * while especiais gives boss moves to some archetypes and an empty array to the rest. Each call
 * builds a new array.
 */
package com.dragonminez.champions.fauna;

public final class FaunaAtaques {
    private FaunaAtaques() {
    }

    public static String[] ataques(FaunaEspecie.Arquetipo a) {
        // A switch expression with no default must cover every archetype, so adding one to the
        // enum requires a case here.
        return switch (a) {
            case HUMANOIDE -> new String[]{"attack1", "attack2", "kick", "attack3"};
            case QUADRUPEDE -> new String[]{"attack", "claw", "pounce"};
            case HEXAPODE -> new String[]{"attack", "sting", "pounce"};
            case ALADO -> new String[]{"attack", "talon"};
            case FLUTUANTE -> new String[]{"attack", "tail_slap"};
            case SERPENTE -> new String[]{"attack", "lunge", "whip"};
            case GOSMA -> new String[]{"attack", "spit"};
        };
    }

    public static String[] especiais(FaunaEspecie.Arquetipo a) {
        return switch (a) {
            case HUMANOIDE -> new String[]{"boss_stomp", "boss_throw"};
            case QUADRUPEDE -> new String[]{"boss_charge", "boss_slam"};
            case ALADO -> new String[]{"boss_dive", "boss_gust"};
            case FLUTUANTE -> new String[]{"boss_pulse"};
            case GOSMA -> new String[]{"boss_leap"};
            // HEXAPODE, SERPENTE and any other unlisted archetype get no special moves.
            default -> new String[0];
        };
    }
}
