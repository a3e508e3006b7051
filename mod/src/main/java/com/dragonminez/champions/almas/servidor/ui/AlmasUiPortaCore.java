/*
 * Implements the UI port for one player on top of the public Champions soul API. json builds the
 * UI projection and keeps it under a size cap. Each action forwards to the API and reports the
 * result code by its name.
 */
package com.dragonminez.champions.almas.servidor.ui;

import com.dbchampions.core.api.ChampionsAlmaApi;
import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dragonminez.champions.almas.servidor.AlmasExtensao;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * Implementação da porta da UI sobre a API pública do Champions.
 */
public final class AlmasUiPortaCore implements AlmasUiServico.Porta {
    /**
     * Set at construction; every call acts for this player.
     */
    private final ServerPlayer jogador;

    public AlmasUiPortaCore(ServerPlayer jogador) {
        this.jogador = jogador;
    }

    @Override
    public boolean disponivel() {
        return ChampionsAlmaApi.disponivel();
    }

    @Override
    public String json(String almaAberta) {
        AlmaView.Perfil perfil = ChampionsAlmaApi.perfil(jogador);
        if (perfil == null) {
            return "{\"indisponivel\":true}";
        }
        AlmaView.Cotacao cotacao = null;
        String perfil3d = "";
        // The quotation and the 3D profile are fetched only when the requested soul exists for
        // this player. Otherwise the projection has no quotation and an empty 3D profile, which
        // AlmasUiJson leaves out.
        if (almaAberta != null && !almaAberta.isEmpty()) {
            AlmaView.Alma almaView = ChampionsAlmaApi.alma(jogador.m_20148_(), almaAberta);
            if (almaView != null) {
                cotacao = ChampionsAlmaApi.cotacao(jogador, almaAberta);
                perfil3d = ChampionsAlmaApi.perfilNpc(almaView.definicao());
            }
        }
        JsonObject projecao = AlmasUiJson.perfil(perfil, cotacao, perfil3d);
        AlmasExtensao.preencher(jogador, projecao);
        projecao.add("balanco", new Gson().toJsonTree(AlmaRegras.balanco()));
        String json = projecao.toString();
        // The cap is 256 * 1024 = 262144 characters of the JSON string, not bytes.
        if (json.length() > 256 * 1024) {
            // Acima do teto, refaz a projeção sem perfil 3D, extensão e balanço.
            json = AlmasUiJson.perfil(perfil, cotacao, "").toString();
        }
        // If even the reduced projection is over the cap, the UI is told the service is
        // unavailable.
        return json.length() > 256 * 1024 ? "{\"indisponivel\":true}" : json;
    }

    @Override
    public String equipar(String slot, String alma, String operacao) {
        // valueOf throws IllegalArgumentException for any name that is not a SlotElo constant.
        // AlmasUiServico.executar only passes CHAMADO, ECO1 or ECO2.
        return nome(ChampionsAlmaApi.equiparElo(
                jogador, AlmaView.SlotElo.valueOf(slot), alma, operacao));
    }

    @Override
    public String despertar(String alma, int estrelaNova, String cotacao, String operacao) {
        return nome(ChampionsAlmaApi.despertar(jogador, alma, estrelaNova, cotacao, operacao));
    }

    @Override
    public String dissolver(String alma, String operacao) {
        return nome(ChampionsAlmaApi.dissolver(jogador, alma, operacao));
    }

    @Override
    public String treinar(String alma, long xp, String operacao) {
        return nome(ChampionsAlmaApi.treinar(jogador, alma, xp, operacao));
    }

    @Override
    public String vista(String alma) {
        return nome(ChampionsAlmaApi.marcarVista(jogador, alma));
    }

    @Override
    public String extensao(String acao, String campos, String operacao) {
        return AlmasExtensao.tratar(jogador, acao, campos, operacao);
    }

    private static String nome(ResultCode codigo) {
        // A null code from the API is reported as PROVIDER_UNAVAILABLE.
        return codigo == null ? ResultCode.PROVIDER_UNAVAILABLE.name() : codigo.name();
    }
}
