/*
 * Builds per-family adapters for ultimates and keeps a process-wide record of each ultimate's act
 * tick, keyed by node id. adaptador looks up the ultimate, reads its recorded tick and picks one
 * of four adapter classes by its new family.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FamiliasDivinas {
    private FamiliasDivinas() {
    }

    /**
     * Shared across threads; an absent entry means no tick was recorded and reads as -1.
     */
    private static final Map<String, Integer> ATO_TICK = new ConcurrentHashMap<>();

    public static void definirAtoTick(String no, int tick) {
        String id = ConfigUltimatesDivinas.no(no);
        if (id != null) {
            ATO_TICK.put(id, tick);
        }
    }

    public static int atoTick(String no) {
        String id = ConfigUltimatesDivinas.no(no);
        return id == null ? -1 : ATO_TICK.getOrDefault(id, -1);
    }

    public static AdaptadorDivinoBase adaptador(String no) {
        return adaptador(no, ConfigUltimatesDivinas.get());
    }

    /**
     * Unlike no(), this lookup takes the argument as given, without trimming or lowercasing; it
     * returns null for unknown ids, for ultimates without a new family and for null settings.
     */
    public static AdaptadorDivinoBase adaptador(String idOuNo, ConfigUltimatesDivinas.Valores valores) {
        UltimatesDivinas.Ultimate u = UltimatesDivinas.porId(idOuNo);
        if (u == null || u.familiaNova() == null || valores == null) {
            return null;
        }
        int atoTick = atoTick(u.no());
        return switch (u.familiaNova()) {
            case CONTRA -> new AdaptadorContra(u, valores, atoTick);
            case CAPTURA -> new AdaptadorCaptura(u, valores, atoTick);
            case ATRASO -> new AdaptadorAtraso(u, valores, atoTick);
            case CAMPO -> new AdaptadorCampo(u, valores, atoTick);
        };
    }

    public static String nomeFamily(FamiliaDivina f) {
        return f.nomeFamily();
    }

    /**
     * Exact, case-sensitive match; null when no family has that name.
     */
    public static FamiliaDivina porNomeFamily(String nome) {
        for (FamiliaDivina f : FamiliaDivina.values()) {
            if (f.nomeFamily().equals(nome)) {
                return f;
            }
        }
        return null;
    }
}
