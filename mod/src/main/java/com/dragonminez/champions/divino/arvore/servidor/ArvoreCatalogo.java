/*
 * Resolves divine tree nodes from the built-in ids plus a bounded set of addon nodes, and holds
 * the behaviour attached to built-in nodes. On lookup, built-in ids always win over extras. Both
 * registration methods return an empty string on success or an error code otherwise.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.MecanicaNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArvoreCatalogo {

    private ArvoreCatalogo() {}


    /**
     * Kept in registration order. Iteration is wrapped in synchronized on the map itself, as a
     * synchronized map requires.
     */
    private static final Map<String, NoDivino> EXTRAS =
            Collections.synchronizedMap(new LinkedHashMap<>());


    public static final int MAX_EXTRAS = 64;


    public static NoDivino no(String id) {
        if (id == null) return null;
        // Ids are trimmed and lowercased, so " Foo " and "foo" find the same node.
        String limpo = id.trim().toLowerCase(Locale.ROOT);
        NoDivino nativo = ArvoreDivinaIds.nativo(limpo);
        if (nativo != null) return nativo;
        return EXTRAS.get(limpo);
    }


    public static boolean daRaca(NoDivino no, RacaDivina raca) {
        if (no == null || raca == null) return false;
        return no.comum() || no.raca() == raca;
    }


    public static List<NoDivino> arvoreDe(RacaDivina raca) {
        // The result lists the race's own branch first, then common nodes, then matching extras in
        // the order they were registered.
        List<NoDivino> lista = new ArrayList<>(ArvoreDivinaIds.ramoDe(raca));
        lista.addAll(ArvoreDivinaIds.comuns());
        synchronized (EXTRAS) {
            for (NoDivino extra : EXTRAS.values()) {
                if (daRaca(extra, raca)) lista.add(extra);
            }
        }
        return lista;
    }


    public static NoDivino outraDoutrina(NoDivino doutrina) {
        if (doutrina == null || doutrina.tipo() != TipoNo.DOUTRINA || doutrina.raca() == null) {
            return null;
        }
        // Returns the first other doctrine found in the same race branch, or null if the branch
        // has none.
        for (NoDivino outro : ArvoreDivinaIds.ramoDe(doutrina.raca())) {
            if (outro.tipo() == TipoNo.DOUTRINA && !outro.id().equals(doutrina.id())) {
                return outro;
            }
        }
        return null;
    }


    public static String registrarExtra(NoDivino no) {
        if (no == null) return "valor_invalido";
        String erro = no.validar();
        if (!erro.isEmpty()) return erro;
        // Checks run in order: node validation, clash with a built-in id, duplicate, then the
        // 64-node cap. A duplicate therefore reports no_repetido even when the map is full.
        if (no.nativo() || ArvoreDivinaIds.nativo(no.id()) != null) {
            return "id_de_no_nativo";
        }
        synchronized (EXTRAS) {
            if (EXTRAS.containsKey(no.id())) return "no_repetido";
            if (EXTRAS.size() >= MAX_EXTRAS) return "muitos_nos";
            EXTRAS.put(no.id(), no);
            return "";
        }
    }


    public static List<NoDivino> extras() {
        synchronized (EXTRAS) {
            return new ArrayList<>(EXTRAS.values());
        }
    }

    static void esquecerExtras() {
        EXTRAS.clear();
    }



    private static final Map<String, MecanicaNo> MECANICAS = new ConcurrentHashMap<>();


    public static String registrarMecanica(String id, MecanicaNo mecanica) {
        NoDivino no = ArvoreDivinaIds.nativo(id);
        if (no == null || mecanica == null) return "id_invalido";

        // Ultimate nodes never get an attached mechanic; for other built-in ids, a later call
        // replaces the earlier mechanic.
        if (no.tipo() == TipoNo.ULTIMATE) return "ultimate";
        MECANICAS.put(no.id(), mecanica);
        return "";
    }


    public static MecanicaNo mecanica(NoDivino no) {
        if (no == null) return null;
        // Extras carry their own mechanic, so only built-in nodes consult this registry.
        return no.nativo() ? MECANICAS.get(no.id()) : no.mecanica();
    }


    public static int mecanicasRegistradas() {
        return MECANICAS.size();
    }

    static void esquecerMecanicas() {
        MECANICAS.clear();
    }
}
