package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

/**
 * A definicao de um powerup: nome, icone, cor, duracao, peso de sorteio e os
 * parametros crus do arquivo.
 */
public record DsPowerupDef(
        String id,
        String nome,
        String descricao,
        String icone,
        int cor,
        int duracao,
        int peso,
        JsonObject parametros
) {
    /**
     * Defaults are duracao 240 within 0 to 12000 and peso 25 within 0 to 1000. Name and
     * description fall back to keys built from id.
     */
    public static DsPowerupDef de(String id, JsonObject j) {
        return new DsPowerupDef(id,
                DsJson.str(j, "nome", "dsc.powerup." + id),
                DsJson.str(j, "descricao", "dsc.powerup." + id + ".desc"),
                DsJson.str(j, "icone", id),
                DsJson.cor(j, "cor", 16766282),
                DsJson.faixa(DsJson.i(j, "duracao", 240), 0, 12000),
                DsJson.faixa(DsJson.i(j, "peso", 25), 0, 1000),
                DsJson.copia(j));
    }
}
