/*
 * Holds a fixed catalogue of themed mechanics, each linked to one or more config blocks. A
 * mechanic counts as on only when the ".ativo" path of every one of its blocks is on, which is how
 * ChampionsDesafiosApi reads and writes them. Lookups accept loosely written ids by normalising
 * case, dashes and spaces.
 */
package com.dragonminez.champions.desafios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MecanicasTematicas {

    private MecanicasTematicas() {}

    /**
     * blocos lists config block paths. caminhosAtivo derives the switch path of each one.
     */
    public record Mecanica(String id, String descricao, String onde, List<String> blocos) {

        /**
         * Builds a new list on each call. For example, "chefes/baby.trocaCorpo" becomes
         * "chefes/baby.trocaCorpo.ativo".
         */
        public List<String> caminhosAtivo() {
            List<String> out = new ArrayList<>(blocos.size());
            for (String b : blocos) out.add(b + ".ativo");
            return out;
        }
    }

    /**
     * A LinkedHashMap keeps the insertion order, so ids() lists the mechanics in the order of the
     * static block. It is filled once during class initialisation.
     */
    private static final Map<String, Mecanica> CATALOGO = new LinkedHashMap<>();

    static {
        m("sete_estrelas", "Sete Estrelas (as fases Omega do omega_shenron só rodam com ela ligada)",
                "Last Stand 6", "laststand/sobrevivencia_6.seteEstrelas");
        m("sete_estrelas_genki", "a Genkidama das Sete Estrelas", "Last Stand 6",
                "laststand/sobrevivencia_6.seteEstrelas.genki");
        m("troca_corpo", "Troca de Corpo (Baby)", "chefe baby", "chefes/baby.trocaCorpo");
        m("um_de_cada_vez", "Um de Cada Vez (Bills)", "chefe beerus", "chefes/beerus.umDeCadaVez");
        // The only entry with two blocks, so both ".ativo" paths must be true for it to count as
        // on.
        m("paladar_whis", "Paladar de Whis (os dois blocos precisam estar ligados)",
                "chefe whis + Last Stand 7", "chefes/whis.paladar", "laststand/sobrevivencia_7.paladar");
        m("esfera_guardiao", "Esfera do Guardião", "Rift 6", "rifts/rift_6.esferaGuardiao");
        m("gomah_cresce", "Gomah Cresce", "chefe gomah", "chefes/gomah.gomahCresce");
        m("chama_deus", "Chama do Deus", "chefe goku_deus", "chefes/goku_deus.chamaDeus");
        m("destrocos", "Destroços", "Rift 7", "rifts/rift_7.destrocos");
        m("destrocos_rebate", "o rebote dos Destroços", "Rift 7", "rifts/rift_7.destrocos.rebate");
    }

    /**
     * Registering an id that is already present would replace the earlier entry.
     */
    private static void m(String id, String descricao, String onde, String... blocos) {
        CATALOGO.put(id, new Mecanica(id, descricao, onde, List.of(blocos)));
    }

    /**
     * Copies the keys, so later map changes do not show through the returned unmodifiable list.
     */
    public static List<String> ids() {
        return Collections.unmodifiableList(new ArrayList<>(CATALOGO.keySet()));
    }

    /**
     * The id is trimmed, lowercased with the ROOT locale, and has each '-' and ' ' turned into
     * '_'. For example, " Um de Cada-Vez " becomes "um_de_cada_vez". Unknown ids and null both
     * give null.
     */
    public static Mecanica de(String id) {
        if (id == null) return null;
        return CATALOGO.get(id.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
    }
}
