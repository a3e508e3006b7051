/*
 * Affix definition read from JSON by id: name and description default to dsc.afixo keys built from
 * the id, icon to the id, tierMin is clamped to 1..8, weight to 0..1000, and the whole object is
 * copied into parametros.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

import java.util.List;

public record DsAfixoDef(String id, String nome, String descricao, String icone,
                         int cor, int tierMin, int peso,
                         List<String> incompativeis, JsonObject parametros) {

    public static DsAfixoDef de(String id, JsonObject j) {
        return new DsAfixoDef(
                id,
                DsJson.str(j, "nome", "dsc.afixo." + id),
                DsJson.str(j, "descricao", "dsc.afixo." + id + ".desc"),
                DsJson.str(j, "icone", id),
                DsJson.cor(j, "cor", 15451496),
                DsJson.faixa(DsJson.i(j, "tierMin", 1), 1, 8),
                DsJson.faixa(DsJson.i(j, "peso", 10), 0, 1000),
                DsJson.strs(j, "incompativeis"),
                DsJson.copia(j));
    }
}
