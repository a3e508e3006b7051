/*
 * Abstracts reading a player's path and rung, checking whether they are already a candidate, and
 * reporting a passed trial.
 */
package com.dragonminez.champions.caminho.provacao;

import net.minecraft.server.level.ServerPlayer;

public interface ProvacaoCaminhoPonte {

    String caminho(ServerPlayer jogador);

    int degrau(ServerPlayer jogador);

    default boolean jaCandidato(ServerPlayer jogador) {
        return false;
    }

    void passouProvacao(ServerPlayer jogador);

    /**
     * Inert fallback that gives no path and rung 0, inherits the false candidacy default, and
     * ignores pass reports.
     */
    ProvacaoCaminhoPonte NENHUMA = new ProvacaoCaminhoPonte() {
        @Override public String caminho(ServerPlayer j) {
            return null;
        }

        @Override public int degrau(ServerPlayer j) {
            return 0;
        }

        @Override public void passouProvacao(ServerPlayer j) {
        }
    };
}
