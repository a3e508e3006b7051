/*
 * Gift definition read from JSON by id, with dsc.dadiva text keys, icon defaulting to the id,
 * weight clamped to 0..1000, pilhasMax defaulting to 3 within 1..9, and the object copied into
 * parametros.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

public record DsDadivaDef(String id, String nome, String descricao, String icone,
                          int peso, int pilhasMax, JsonObject parametros) {

    public static DsDadivaDef de(String id, JsonObject o) {
        return new DsDadivaDef(id,
                DsJson.str(o, "nome", "dsc.dadiva." + id),
                DsJson.str(o, "descricao", "dsc.dadiva." + id + ".desc"),
                DsJson.str(o, "icone", id),
                DsJson.faixa(DsJson.i(o, "peso", 10), 0, 1000),
                DsJson.faixa(DsJson.i(o, "pilhasMax", 3), 1, 9),
                DsJson.copia(o));
    }
}
