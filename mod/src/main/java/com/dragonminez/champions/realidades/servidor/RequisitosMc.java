/*
 * Answers Nucleo fact queries through the Champions APIs by fact type. Null means unknown: no
 * player is found for the key, or the type is not recognised.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.api.saga.ChampionsSagaApi;

import java.util.UUID;

/** A ponte dos fatos do {@link Nucleo} até as APIs do Champions. Sem jogador encontrado, não sabe nada. */
public final class RequisitosMc implements Nucleo.Fatos {

    @Override
    public Boolean fato(UUID uuid, String nome, String tipo, String id, int nivel) {
        String chave = uuid != null ? uuid.toString() : nome;
        if (ApiServidor.jogador(chave) == null) return null;
        return switch (tipo == null ? "" : tipo) {
            // A positive level checks the saga step "id:nivel" by key; otherwise it checks
            // whole-saga completion by name.
            case "saga" -> nivel > 0
                    ? ChampionsSagaApi.concluida(chave, id + ":" + nivel)
                    : ChampionsMissionApi.isSagaCompleteByName(nome, id);
            case "missao" -> ChampionsMissionApi.isCompleteByName(nome, id);
            case "divino" -> ChampionsDivinoApi.temFormaDivinaPorNome(nome);
            default -> null;
        };
    }
}
