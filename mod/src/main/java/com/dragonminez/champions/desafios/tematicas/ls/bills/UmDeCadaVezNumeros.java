/*
 * Reads the settings of the one-at-a-time challenge from a JSON block. Each key falls back to the
 * value in PADRAO and is clamped to its own range. Time keys are given in seconds and stored as
 * ticks through seg, at 20 ticks per second.
 */
package com.dragonminez.champions.desafios.tematicas.ls.bills;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Os numeros do UM-DE-CADA-VEZ num so lugar, com padrao e limite. Tempos em tick; o
 * bloco "solo" guarda os ajustes do modo solo.
 */
public record UmDeCadaVezNumeros(
        boolean ativo, int primeiroEm, int intervalo, double raio, int teste, int aviso,
        int aberto, int afk, java.util.List<String> golpes,
        double dano, double empurra, double alto, int atordoa, int pontos, double parede,
        boolean soloSemRingue, boolean soloPausaSurto, double soloRecuo) {

    public static final UmDeCadaVezNumeros PADRAO = new UmDeCadaVezNumeros(
            true, 60, 600, 10.0, 200, 28, 100, 400,
            java.util.List.of("investida", "raio", "esfera"),
            3.0, 2.4, 0.7, 30, 200, 0.7, true, true, 8.0);

    /**
     * Identical to PADRAO except that ativo is false.
     */
    public static final UmDeCadaVezNumeros DESLIGADO = new UmDeCadaVezNumeros(
            false, 60, 600, 10.0, 200, 28, 100, 400,
            java.util.List.of("investida", "raio", "esfera"),
            3.0, 2.4, 0.7, 30, 200, 0.7, true, true, 8.0);

    /** Segundos decimais viram tempo em tick, com conta de redonda. */
    static int seg(JsonObject o, String chave, int padraoTick, double min, double max) {
        // The tick default is turned into seconds so that it can serve as the JSON fallback, for
        // example 200 ticks gives 10.0 s.
        double padraoSeg = padraoTick / 20.0;
        double segundos = DsJson.faixa(DsJson.d(o, chave, padraoSeg), min, max);
        // The value is rounded rather than truncated, so 0.93 s becomes 18.6 and then 19 ticks.
        return (int) Math.round(segundos * 20.0);
    }

    /** Chave ausente cai no PADRAO e todo valor passa pelo limite. Sem bloco, DESLIGADO. */
    public static UmDeCadaVezNumeros de(JsonObject o) {
        // A null or keyless block turns the challenge off, but any non-empty block without "ativo"
        // turns it on.
        if (o == null || o.size() == 0) return DESLIGADO;
        UmDeCadaVezNumeros d = PADRAO;
        JsonObject solo = DsJson.obj(o, "solo");
        java.util.List<String> golpes = DsJson.strs(o, "golpes");
        // teste is computed first because aviso is capped at teste - 10. At the limits, teste is 3
        // s (60 ticks) and aviso is 5 s (100 ticks), so aviso becomes min(50, 100) = 50.
        int teste = seg(o, "teste", d.teste, 3.0, 60.0);
        return new UmDeCadaVezNumeros(
                DsJson.b(o, "ativo", true),
                seg(o, "primeiroEm", d.primeiroEm, 0.0, 60.0),
                seg(o, "intervalo", d.intervalo, 5.0, 300.0),
                DsJson.faixa(DsJson.d(o, "raio", d.raio), 4.0, 30.0),
                teste,
                Math.min(teste - 10, seg(o, "aviso", d.aviso, 0.9, 5.0)),
                seg(o, "aberto", d.aberto, 1.0, 30.0),
                seg(o, "afk", d.afk, 5.0, 300.0),
                golpes.isEmpty() ? d.golpes : golpes,
                DsJson.faixa(DsJson.d(o, "dano", d.dano), 0.0, 10.0),
                DsJson.faixa(DsJson.d(o, "empurra", d.empurra), 0.0, 6.0),
                DsJson.faixa(DsJson.d(o, "alto", d.alto), 0.0, 3.0),
                seg(o, "atordoa", d.atordoa, 0.0, 5.0),
                DsJson.faixa(DsJson.i(o, "pontos", d.pontos), 0, 100_000),
                DsJson.faixa(DsJson.d(o, "parede", d.parede), 0.1, 3.0),
                DsJson.b(solo, "semRingue", d.soloSemRingue),
                DsJson.b(solo, "pausaSurto", d.soloPausaSurto),
                DsJson.faixa(DsJson.d(solo, "recuo", d.soloRecuo), 0.0, 30.0));
    }
}
