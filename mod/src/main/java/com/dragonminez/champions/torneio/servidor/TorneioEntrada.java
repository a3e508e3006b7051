package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TorneioEntrada {

    private TorneioEntrada() {}

    /**
     * Time in ms of each player's last accepted click on the balcao.
     */
    private static final Map<UUID, Long> BALCAO_ULTIMO = new WeakHashMap<>();

    public static void receber(ServerPlayer jogador, TorneioAcaoC2S acao) {
        // torneioId -77 e o canal da partida
        if (acao != null && acao.torneioId() == -77) {
            // Only acao 5 and acao 12 are handled on this channel. Other codes are dropped and
            // never reach TorneioServico.
            if (acao.acao() == 5) {
                PartidaServico.receberAcao(jogador, acao);
                return;
            }
            if (acao.acao() == 12) ChampionsRanqueadaApi.sairAssistir(jogador);
            return;
        }
        // A null acao also ends up here.
        TorneioServico.acao(jogador, acao);
    }

    /** Clique no bloco do balcao: abre o hub no torneio oficial atual, se houver. */
    public static void balcao(ServerPlayer jogador, BlockPos balcao) {
        if (jogador == null) return;
        long agora = System.currentTimeMillis();
        Long ultimo = BALCAO_ULTIMO.get(jogador.m_20148_());
        if (ultimo != null && agora - ultimo < 500L) return; // ignora cliques repetidos em menos de 500 ms
        // Only accepted clicks update the time, so constant clicking opens the hub at most once
        // every 500 ms.
        BALCAO_ULTIMO.put(jogador.m_20148_(), agora);

        Torneio oficial = TorneioServico.oficialAtual();
        // With no official tournament, the hub still opens, with id -1.
        TorneioServico.abrirHub(jogador, oficial == null ? -1 : oficial.id);
    }

    /** Avisa a sincronizacao quando um quadro entra ou sai do mundo carregado. */
    public static void quadroCarregado(ServerLevel mundo, BlockPos pos) {
        TorneioSync.quadro(mundo, pos, true);
    }

    public static void quadroDescarregado(ServerLevel mundo, BlockPos pos) {
        TorneioSync.quadro(mundo, pos, false);
    }

    /** Avisa a sincronizacao quando uma placa entra ou sai do mundo carregado. */
    public static void placaCarregada(ServerLevel mundo, BlockPos pos) {
        TorneioSync.placa(mundo, pos, true);
    }

    public static void placaDescarregada(ServerLevel mundo, BlockPos pos) {
        TorneioSync.placa(mundo, pos, false);
    }
}
