/*
 * Builds each cutscene on demand from a supplier registered under its id in the static block, in
 * registration order. `de` runs the supplier at most once per id: a result is kept in PRONTAS, and
 * a RuntimeException is turned into a note in MOTIVOS, so later calls return null without
 * rebuilding. `motivo` reads that note. `limpar` empties both maps and the scenery cache, so the
 * next request builds again from scratch.
 */
package com.dragonminez.champions.sagarof.cena.logica;

import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaAnel;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaBanquete;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaBillsChega;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaBlue;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaCajadoVolta;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaChampa;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaChegada;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaGolden;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaGolpeFinal;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaInfernoEpilogo;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaInfernoPrologo;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaOrbe;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaPiccolo;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaPorungaPiccolo;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaPouso;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaRebobinar;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaRecado;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaRegeneracao;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaShenlong;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaTerra;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaTraicao;
import com.dragonminez.champions.sagarof.cena.logica.cenas.CenaVegetaAssume;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A receita de cada cena do Rof — montada na hora em que a cena é pedida, uma vez só.
 */
public final class CenasRof {

    private CenasRof() {}

    /** id → a receita. A ordem do mapa é a ordem de {@link #ids()}. */
    private static final Map<String, Supplier<CenaRof>> RECEITAS =
            new LinkedHashMap<>();
    /**
     * Built scenes by id; entries stay until limpar.
     */
    private static final Map<String, CenaRof> PRONTAS = new ConcurrentHashMap<>();
    /** Cena que quebrou: o motivo fica anotado e ela não é montada de novo. */
    private static final Map<String, String> MOTIVOS = new ConcurrentHashMap<>();

    /**
     * LinkedHashMap.put on an existing id replaces the supplier but keeps the id's first position
     * in the order.
     */
    private static void receita(String id, Supplier<CenaRof> montar) {
        RECEITAS.put(id, montar);
    }

    static {
        // This registration order is the order that ids() reports.
        receita("rof_inferno_prologo", CenaInfernoPrologo::montar);
        receita("rof_orbe", CenaOrbe::montar);
        receita("rof_shenlong", CenaShenlong::montar);
        receita("rof_regeneracao", CenaRegeneracao::montar);
        receita("rof_cajado_volta", CenaCajadoVolta::montar);
        receita("rof_pouso", CenaPouso::montar);
        receita("rof_traicao", CenaTraicao::montar);
        receita("rof_recado", CenaRecado::montar);
        receita("rof_piccolo", CenaPiccolo::montar);
        receita("rof_chegada", CenaChegada::montar);
        receita("rof_blue", CenaBlue::montar);
        receita("rof_golden", CenaGolden::montar);
        receita("rof_champa", CenaChampa::montar);
        receita("rof_bills_chega", CenaBillsChega::montar);
        receita("rof_anel", CenaAnel::montar);
        receita("rof_vegeta_assume", CenaVegetaAssume::montar);
        receita("rof_terra", CenaTerra::montar);
        receita("rof_rebobinar", CenaRebobinar::montar);
        receita("rof_golpe_final", CenaGolpeFinal::montar);
        receita("rof_porunga_piccolo", CenaPorungaPiccolo::montar);
        receita("rof_banquete", CenaBanquete::montar);
        receita("rof_inferno_epilogo", CenaInfernoEpilogo::montar);
    }

    /** Os ids das cenas que TÊM receita. */
    public static Collection<String> ids() {
        // A read-only view of the key set, not a copy.
        return Collections.unmodifiableSet(RECEITAS.keySet());
    }

    public static boolean existe(String id) {
        // True for any registered id, even one whose build has already failed; check motivo for
        // that.
        return id != null && RECEITAS.containsKey(id);
    }

    /**
     * A cena de um id — montada uma vez e guardada. Falhou, responde nula e guarda o motivo.
     */
    public static CenaRof de(String id) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so null is answered
        // here first.
        if (id == null) return null;
        CenaRof pronta = PRONTAS.get(id);
        if (pronta != null) return pronta;
        // A recorded failure returns null before the supplier is reached, so a broken scene is not
        // rebuilt until limpar.
        if (MOTIVOS.containsKey(id)) return null;
        Supplier<CenaRof> montar = RECEITAS.get(id);
        if (montar == null) return null;
        try {
            // Failures from the builder surface here as RuntimeException, e.g. an act starting at
            // 10 after the previous ended at 0 fails with "buraco entre atos em 0 / 10".
            // String.valueOf stores "null" for a message-less exception, since ConcurrentHashMap
            // rejects null values.
            CenaRof cena = montar.get();
            PRONTAS.put(id, cena);
            return cena;
        } catch (RuntimeException e) {
            // Cena quebrada: fica anotado.
            MOTIVOS.put(id, String.valueOf(e.getMessage()));
            return null;
        }
    }

    public static String motivo(String id) {
        // An empty string covers null, unknown ids and scenes that built fine.
        return id == null ? "" : MOTIVOS.getOrDefault(id, "");
    }

    /** Solta tudo: cenas prontas, motivos e o cache dos cenários. */
    public static void limpar() {
        // Dropping MOTIVOS too lets scenes that failed be retried after a reload.
        PRONTAS.clear();
        MOTIVOS.clear();
        Cenario.limpar();
    }
}
