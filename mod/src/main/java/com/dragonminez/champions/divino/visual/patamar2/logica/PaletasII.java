package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.RacaDivina;

import java.util.ArrayList;
import java.util.List;

/** Ids de paleta da visual II por raça e estado. */
public final class PaletasII {

    public static final String PREFIXO = "divino2_";
    public static final String LAPIDADA = "_lapidada";
    public static final String VERDADEIRO = "divino_saiyan_verdadeiro";

    private PaletasII() {}

    /** estado limitado a 0..3; 0 sem sufixo, 3 é a lapidada. */
    public static String id(String tribo, int estado) {
        int e = Math.max(0, Math.min(3, estado));
        // For example, id("saiyan", 2) gives "divino2_saiyan_2", and 3 gives
        // "divino2_saiyan_lapidada".
        return PREFIXO + tribo + (e == 0 ? "" : e == 3 ? LAPIDADA : "_" + e);
    }

    /** Ids lapidados de todas as raças. */
    public static final List<String> LAPIDADAS = lapidadas();

    private static List<String> lapidadas() {
        List<String> l = new ArrayList<>();
        // One id per race, in RacaDivina.values() order; the list cannot be modified.
        for (var raca : RacaDivina.values()) l.add(id(raca.id, 3));
        return List.copyOf(l);
    }

    /**
     * Null gives false. VERDADEIRO lacks PREFIXO, so it is not counted as II.
     */
    public static boolean ehII(String id) { return id != null && id.startsWith(PREFIXO); }
}
