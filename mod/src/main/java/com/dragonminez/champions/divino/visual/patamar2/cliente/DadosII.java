/*
 * Caches five kinds of Phase II definitions by name, parsing each from its own VisualRecursos
 * section on first request and discarding every cached entry once VisualRecursos reports a
 * different version. Each public getter passes its map, key and parser to one synchronized helper,
 * which checks the version, looks up the key and parses only on a miss.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.patamar2.logica.AparenciaIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.CenaIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.NosIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.PecasIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaDef;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Receitas da Fase II guardadas aqui, descartadas quando a versao dos recursos muda.
 */
public final class DadosII {

    private DadosII() {}

    /**
     * Starts at -1, so the first lookup clears the maps and records the current version, unless
     * that version is itself -1.
     */
    private static int versao = -1;
    private static final Map<String, TrocaDef> TROCAS = new HashMap<>();
    private static final Map<String, PecasIIDef> PECAS = new HashMap<>();
    private static final Map<String, AparenciaIIDef> APARENCIAS = new HashMap<>();
    private static final Map<String, CenaIIDef> CENAS = new HashMap<>();
    private static final Map<String, NosIIDef> NOS = new HashMap<>();

    /**
     * Clears all five maps together, so definitions read under different resource versions are
     * never mixed; it runs only inside the lock held by de.
     */
    private static void conferir() {
        int atual = VisualRecursos.versao();
        if (atual == versao) return;
        versao = atual;
        TROCAS.clear();
        PECAS.clear();
        APARENCIAS.clear();
        CENAS.clear();
        NOS.clear();
    }

    private static synchronized <T> T de(Map<String, T> mapa, String nome, Function<String, T> ler) {
        conferir();
        T valor = mapa.get(nome);
        // Parsing happens under the lock, so concurrent callers wait. If the parser returns null,
        // null is stored and the next get returns null again, so that name is parsed again on
        // every call.
        if (valor == null) mapa.put(nome, valor = ler.apply(nome));
        return valor;
    }

    public static TrocaDef troca(String id) {
        return de(TROCAS, id, n -> TrocaDef.ler(n, VisualRecursos.secao(n, "patamar2/troca")));
    }

    public static PecasIIDef pecas(String pele) {
        return de(PECAS, pele, n -> PecasIIDef.ler(n, VisualRecursos.secao(n, "patamar2/pecas")));
    }

    /**
     * Unlike the other getters, the parser here receives only the section, not the name.
     */
    public static AparenciaIIDef aparencia(String jogador) {
        return de(APARENCIAS, jogador,
                n -> AparenciaIIDef.ler(VisualRecursos.secao(n, "patamar2/aparencia")));
    }

    public static NosIIDef nos(String pele) {
        return de(NOS, pele, n -> NosIIDef.ler(n, VisualRecursos.secao(n, "patamar2/nos")));
    }

    public static CenaIIDef cena(String pele) {
        return de(CENAS, pele, n -> CenaIIDef.ler(n, VisualRecursos.secao(n, "patamar2/cena")));
    }
}
