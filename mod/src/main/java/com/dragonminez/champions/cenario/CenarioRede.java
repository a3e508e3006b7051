/*
 * Sends scenario JSON from the server to one player as a SyncServerConfigS2C packet tagged with
 * CAMINHO. On the client, it keeps the parsed package and a version counter that rises on every
 * apply or clear, so render code can spot a change even when the package goes back to null.
 */
package com.dragonminez.champions.cenario;

import com.dragonminez.champions.cenario.comum.CenarioPacote;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;

import net.minecraft.server.level.ServerPlayer;

public final class CenarioRede {

    public static final String CAMINHO = "dmz-cenarios";

    public static volatile CenarioPacote noCliente;
    public static volatile int versao;

    private CenarioRede() {}

    public static void enviar(ServerPlayer jogador, String json) {
        if (jogador == null || json == null) return;
        try {
            // Send failures are swallowed, so a player whose send throws gets nothing and the
            // caller goes on.
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(CAMINHO, json, false), jogador);
        } catch (RuntimeException ignorado) {
        }
    }

    public static void aplicarNoCliente(String json) {
        noCliente = CenarioPacote.ler(json);
        versao++;
    }

    public static void limparNoCliente() {
        noCliente = null;
        versao++;
    }
}
