/*
 * Single query for whether a target's posture is broken. PADRAO asks ChampionsPostureApi using the
 * UUID's string form, and answers false for null or on failure.
 */
package com.dragonminez.champions.divino.racas.namekian;

import com.dragonminez.champions.api.combat.ChampionsPostureApi;

import java.util.UUID;

@FunctionalInterface
public interface LeitorPostura {

    boolean quebrada(UUID alvo);

    LeitorPostura PADRAO = alvo -> {
        try {
            return alvo != null && ChampionsPostureApi.broken(alvo.toString());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    };
}
