package com.dragonminez.champions.almas.servidor;

import com.dragonminez.champions.almas.servidor.combate.AlmasCombate;

import net.minecraft.server.level.ServerPlayer;

/** Fachada do combate das Almas para quem está fora do pacote de combate. */
public final class AlmasCombateEntrada {

    private AlmasCombateEntrada() { }

    /** Repassa ao combate o chamado do jogador com o número de sequência recebido. */
    public static void chamar(ServerPlayer jogador, int sequencia) {
        // Passes the sequence number through unchanged; this facade does no checking of its own.
        AlmasCombate.chamar(jogador, sequencia);
    }
}
