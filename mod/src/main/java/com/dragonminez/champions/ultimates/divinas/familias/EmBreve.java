/*
 * Marks an ultimate as coming soon when its id is in a replaceable set of scene-less ids or its
 * config entry has emBreve true.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class EmBreve {
    /**
     * Replaced whole and never mutated, so readers see either the old set or the new one.
     */
    private static volatile Set<String> SEM_CENA = Set.of();

    private EmBreve() {
    }

    /**
     * Null clears the set; Set.copyOf rejects null elements.
     */
    public static void semCena(Collection<String> semCena) {
        SEM_CENA = semCena == null ? Set.of() : Set.copyOf(semCena);
    }

    public static boolean e(String no) {
        String id = ConfigUltimatesDivinas.no(no);
        return id != null
                && (SEM_CENA.contains(id) || ConfigUltimatesDivinas.get().emBreve(id));
    }

    /**
     * Keeps registry order.
     */
    public static List<String> todas() {
        List<String> saida = new ArrayList<>();
        for (UltimatesDivinas.Ultimate u : UltimatesDivinas.todas()) {
            if (e(u.no())) {
                saida.add(u.no());
            }
        }
        return saida;
    }
}
