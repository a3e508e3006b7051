/*
 * Read-only view, for other systems, of a player's flame state in their divine session, encoded as
 * int constants.
 */
package com.dragonminez.champions.divino.racas.saiyan;

import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import net.minecraft.server.level.ServerPlayer;

public final class ConsultaDeusSaiyajin {

    public static final int NENHUMA = 0;
    public static final int CHAMA = 1;
    public static final int CHAMA_PLENA = 2;
    public static final int INTERIOR = 3;
    public static final int INTERIOR_PLENA = 4;

    private ConsultaDeusSaiyajin() {
    }

    /**
     * No session, or a state other than EstadoChama, yields NENHUMA. Otherwise the phase (CHAMA or
     * INTERIOR), together with whether it is plena at DivinoServico.agora(), picks one of the four
     * remaining codes.
     */
    public static int fase(ServerPlayer jogador) {
        if (jogador == null) return NENHUMA;
        SessaoDivina sessao = DivinoServico.sessao(jogador.m_20148_());
        if (sessao == null || !(sessao.estado instanceof EstadoChama estado)) return NENHUMA;
        boolean plena = estado.plena(DivinoServico.agora());
        if (estado.fase == EstadoChama.CHAMA) return plena ? CHAMA_PLENA : CHAMA;
        return plena ? INTERIOR_PLENA : INTERIOR;
    }

    /**
     * Embers are truncated toward zero (7.9 gives 7). The value -1 means no flame state, which
     * keeps it distinct from an empty 0.
     */
    public static int brasa(ServerPlayer jogador) {
        if (jogador == null) return -1;
        SessaoDivina sessao = DivinoServico.sessao(jogador.m_20148_());
        return sessao != null && sessao.estado instanceof EstadoChama estado
                ? (int) estado.brasa : -1;
    }
}
