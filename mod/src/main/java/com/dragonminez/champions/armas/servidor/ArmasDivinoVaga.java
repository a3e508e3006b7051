/*
 * Small helpers for divine weapon styles: a gate true only on the step into active, a
 * bounds-checked test of whether a fighter's base style is divine, and a reset of a player's melee
 * weapon lock.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mundo;
import com.dragonminez.champions.combat.MeleeCadence;

import java.util.UUID;

public final class ArmasDivinoVaga {
    private ArmasDivinoVaga() {}

    public static boolean rebaixaNaHora(boolean ativo, boolean jaAtivo, boolean libera, boolean bloqueado) {
        return ativo && !jaAtivo && libera && !bloqueado;
    }

    public static boolean baseDivino(Mundo mundo, Lutador lutador) {
        // A negative or out-of-range base index yields false rather than throwing.
        return mundo != null && lutador != null && lutador.base >= 0
                && lutador.base < mundo.estilos.size() && mundo.estilos.get(lutador.base).divino;
    }

    public static void soltarTrava(UUID uuid) {
        if (uuid == null) return;
        MeleeCadence.Schedule agenda = MeleeCadence.existing(uuid);
        if (agenda != null) agenda.weaponLock(Long.MIN_VALUE);
    }
}
