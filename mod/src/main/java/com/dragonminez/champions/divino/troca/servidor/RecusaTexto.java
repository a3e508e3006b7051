package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.troca.MotorTroca;
import com.dragonminez.champions.divino.troca.TrocaRecusa;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * O texto mostrado ao jogador quando a troca é recusada.
 */
final class RecusaTexto {

    static final String RECARGA_S = "patamar2.troca.recusa.recarga_s";
    static final String MODO_TECLA = "patamar2.troca.recusa.modo_tecla";
    private static final String TECLA = "key.dragonminez.action_key";

    private RecusaTexto() {
    }

    /** A recusa com a conta dentro: na recarga, os segundos que faltam. */
    static Component de(ServerPlayer jogador, TrocaRecusa recusa) {
        if (recusa == TrocaRecusa.RECARGA) {
            MotorTroca motor = TrocaServico.se(jogador.m_20148_());
            // Without a motor, or with no whole second left, this falls back to the plain refusal
            // key.
            int s = motor == null ? 0 : segundos(motor.recargaMs(DivinoServico.agora()));
            if (s > 0) return Component.m_237110_(RECARGA_S, s);
        }
        // a tecla vai como chave, traduzida no idioma de quem lê
        if (recusa == TrocaRecusa.MODO) return Component.m_237110_(MODO_TECLA, Component.m_237117_(TECLA));
        return Component.m_237115_(recusa.chaveTexto());
    }

    /**
     * Segundos inteiros, arredondados pra cima.
     */
    static int segundos(long ms) {
        // Adding 999 rounds up: 1 ms gives 1, 1000 gives 1, 1001 gives 2. The result is capped at
        // Integer.MAX_VALUE.
        return ms <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (ms + 999L) / 1000L);
    }
}
