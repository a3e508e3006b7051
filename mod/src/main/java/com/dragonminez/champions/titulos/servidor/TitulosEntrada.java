/*
 * Handles menu actions sent by the client for the /titulo menu, choosing by action code between
 * equip, unequip, resend and marking titles seen, and ignoring unknown codes.
 */
package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.rede.TituloAcaoC2S;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** As ações do menu {@code /titulo} vindas do cliente. */
public final class TitulosEntrada {

    private TitulosEntrada() {}

    public static void receber(ServerPlayer jogador, TituloAcaoC2S acao) {
        if (jogador == null || acao == null) return;
        // 0 equipar, 1 desequipar, 2 reenviar, 3 marcar vistos
        switch (acao.acao()) {
            case 0 -> {
                TituloDef def = TitulosCatalogo.def(acao.id());
                // The client's id is checked against the catalog and the catalog's id is passed
                // on; on failure the player sees the nao_tem notice and their list is resent so
                // the menu matches server state.
                if (def == null || !TitulosServico.equipar(jogador.m_20148_(), def.id())) {
                    jogador.m_5661_(Component.m_237115_("titulos.aviso.nao_tem"), true);
                    TitulosServico.enviarMeus(jogador);
                }
            }
            case 1 -> {
                TitulosServico.desequipar(jogador.m_20148_());
                // Unequip always resends the list so the client menu reflects the change.
                TitulosServico.enviarMeus(jogador);
            }
            case 2 -> TitulosServico.reenviar(jogador);
            case 3 -> TitulosServico.marcarVistos(jogador);
            default -> { }
        }
    }
}
