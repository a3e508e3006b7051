/*
 * Connects the trial service to the core path API once the server is about to start. ligar
 * installs PONTE, which forwards each query and each pass report to CaminhoApi, as
 * ProvacaoServico's bridge. It then registers ProvacaoServico::iniciar with CaminhoApi as the
 * handler for trial requests.
 */
package com.dragonminez.champions.caminho.provacao;

import com.dragonminez.champions.api.CaminhoApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ProvacaoLigacaoNucleo {

    private ProvacaoLigacaoNucleo() {}

    public static final ProvacaoCaminhoPonte PONTE = new ProvacaoCaminhoPonte() {
        @Override public String caminho(ServerPlayer jogador) { return CaminhoApi.caminho(jogador); }
        @Override public int degrau(ServerPlayer jogador) { return CaminhoApi.degrau(jogador); }
        @Override public boolean jaCandidato(ServerPlayer jogador) { return CaminhoApi.candidato(jogador); }
        @Override public void passouProvacao(ServerPlayer jogador) { CaminhoApi.passouProvacao(jogador); }
    };

    public static void ligar() {
        ProvacaoServico.ponte = PONTE;
        CaminhoApi.aoPedirProvacao(ProvacaoServico::iniciar);
    }

    @SubscribeEvent
    public static void aoIniciar(ServerAboutToStartEvent evento) {
        ligar();
    }
}
