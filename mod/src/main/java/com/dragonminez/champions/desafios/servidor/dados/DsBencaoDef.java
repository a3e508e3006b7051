/*
 * Blessing definition read from JSON by id, with dsc.bencao text keys built from the id, icon
 * defaulting to the id, weight clamped to 0..1000, and the full object copied into parametros.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

public record DsBencaoDef(String id, String nome, String descricao, String icone, int peso,
                          JsonObject parametros) {

    public static DsBencaoDef de(String id, JsonObject o) {
        return new DsBencaoDef(id,
                DsJson.str(o, "nome", "dsc.bencao." + id),
                DsJson.str(o, "descricao", "dsc.bencao." + id + ".desc"),
                DsJson.str(o, "icone", id),
                DsJson.faixa(DsJson.i(o, "peso", 10), 0, 1000),
                DsJson.copia(o));
    }
}
