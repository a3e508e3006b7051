/*
 * Describes one encounter type read from JSON: its objective key, point budget, duration range,
 * placement requirement, weighted events and a deep copy of the raw parameters.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

import java.util.Map;

public record DsEncontroDef(
        String tipo,
        String objetivo,
        double orcamento,
        int duracaoMin,
        int duracaoMax,
        Requisito requisito,
        Map<String, Integer> eventos,
        JsonObject parametros
) {

    public record Requisito(int slots, double distMin, int cobertura, boolean percurso) {

        /**
         * NENHUM stands in when the encounter JSON has no "requisito" key.
         */
        public static final Requisito NENHUM = new Requisito(0, 0.0, 0, false);

        public static Requisito de(JsonObject o) {
            return new Requisito(DsJson.faixa(DsJson.i(o, "slots", 0), 0, 64),
                    DsJson.faixa(DsJson.d(o, "distMin", 0.0), 0, 128),
                    DsJson.faixa(DsJson.i(o, "cobertura", 0), 0, 360),
                    DsJson.b(o, "percurso", false));
        }
    }

    /**
     * "duracao" is read as [min, max]; a single entry makes max equal min. Max is raised to at
     * least min before both are clamped to 1..3600, so [120, 30] becomes 120..120.
     */
    public static DsEncontroDef de(String tipo, JsonObject o) {
        int[] dur = DsJson.ints(o, "duracao", new int[]{60, 90});
        int min = dur.length > 0 ? dur[0] : 60;
        int max = dur.length > 1 ? dur[1] : min;
        return new DsEncontroDef(tipo,
                DsJson.str(o, "objetivo", "dsc.obj." + tipo),
                DsJson.faixa(DsJson.d(o, "orcamento", 10), 0, 500),
                DsJson.faixa(min, 1, 3600), DsJson.faixa(Math.max(min, max), 1, 3600),
                DsJson.tem(o, "requisito") ? Requisito.de(DsJson.obj(o, "requisito")) : Requisito.NENHUM,
                DsJson.pesos(o, "eventos"), DsJson.copia(o));
    }
}
