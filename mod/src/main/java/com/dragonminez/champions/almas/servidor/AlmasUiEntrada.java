package com.dragonminez.champions.almas.servidor;

import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;
import com.dragonminez.champions.almas.servidor.ui.AlmasUiPortaCore;
import com.dragonminez.champions.almas.servidor.ui.AlmasUiServico;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;

/** Fachada das ações do painel: passa a ação ao serviço e envia a resposta ao jogador. */
public final class AlmasUiEntrada {

    private AlmasUiEntrada() { }

    private static final AlmasUiServico SERVICO = new AlmasUiServico();

    /** Executa a ação e, havendo resposta, envia projeção, resultado e operação ao jogador. */
    public static void acao(ServerPlayer jogador, String acao, String campos, String operacao) {
        // With a null player, nothing runs and nothing is sent.
        if (jogador == null) return;
        // A new Core port is built for each call, bound to this player. The current time is read
        // once here and passed to the service.
        AlmasUiServico.Resposta r = SERVICO.acao(new AlmasUiPortaCore(jogador), jogador.m_20148_(),
                acao, campos, operacao, System.currentTimeMillis());
        // A null response sends nothing to the client.
        if (r != null) NetworkHandler.sendToPlayer(new AlmaProjecaoS2C(r.json(), r.resultado(), r.operacao()), jogador);
    }
}
