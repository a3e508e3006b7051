package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.Map;

/**
 * Encerramento seletivo dos estados visuais do Herdeiro: certos eventos de fim anunciam qual estado
 * encerram, por uma chave no formato {@code "fx#id"}, e o cliente apaga so esse estado.
 */
public final class HerdeiroEstados {

    private HerdeiroEstados() {}

    /** fx do evento de fim -> {fx do estado encerrado, campo do evento que traz o id}. */
    public static final Map<String, String[]> FIM_DE_ESTADO = Map.of(
            "c_broto_flor", new String[]{"c_broto", "id"},
            "c_broto_fim", new String[]{"c_broto", "id"},
            "c_vida_quebra", new String[]{"c_vida", "a"});

    /**
     * A chave ({@code "fx#id"}) do estado que este evento encerra, ou {@code null} se o fx do evento nao
     * encerra nenhum estado.
     */
    public static String encerra(HerdeiroEvento e) {
        // A null event, or an fx absent from the table, gives null before any field is read.
        String[] alvo = e == null ? null : FIM_DE_ESTADO.get(e.fx);
        // The field name comes from the table: c_vida_quebra reads field a and builds a key
        // starting with c_vida#.
        return alvo == null ? null : alvo[0] + "#" + e.s(alvo[1], String.valueOf(e.i(alvo[1], -1)));
    }

    /** A chave de estado do evento para o fx informado ({@link HerdeiroEvento#chaveDeEstado}), ou
     *  {@code null} se faltar o evento ou o fx. */
    public static String chave(HerdeiroEvento e, String fx) {
        return e != null && fx != null ? e.chaveDeEstado(fx) : null;
    }

    /** O evento so apaga o estado? Verdadeiro quando traz {@code dur} e ele e {@code <= 0}. */
    public static boolean soApaga(HerdeiroEvento e, String fx) {
        // An event with no dur is never a pure clear; dur 0 or below is.
        return fx != null && e != null && e.tem("dur") && e.d("dur", 1.0) <= 0;
    }
}
