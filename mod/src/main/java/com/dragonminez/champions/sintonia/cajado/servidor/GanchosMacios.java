/*
 * Connects the staff's server side to the divine service. It passes the full-kit predicate and the
 * training reaction through to DivinoServico. It also installs a CaprichosDivinos source whose
 * three queries delegate, per player, to CajadoRegras, and marks three caprichos as honoured.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.servidor.CaprichosDivinos;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.cajado.Capricho;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ganchos que ligam o cajado ao serviço divino e aos caprichos divinos.
 */
final class GanchosMacios {

    private GanchosMacios() {
    }

    static void instalarKitCheio(Predicate<UUID> temPorta) {
        DivinoServico.instalarKitCheio(temPorta);
    }

    static void instalarCaprichos() {
        // The anonymous source keeps no state, and each query goes to CajadoRegras when it is
        // called.
        CaprichosDivinos.instalar(new CaprichosDivinos.Fonte() {
            @Override
            public double fatorDreno(UUID jogador) {
                return CajadoRegras.fatorDreno(jogador);
            }

            @Override
            public boolean domToqueBloqueado(UUID jogador) {
                return CajadoRegras.domToqueBloqueado(jogador);
            }

            @Override
            public boolean painelOculto(UUID jogador) {
                return CajadoRegras.painelOculto(jogador);
            }
        });
        CajadoRegras.honrar(Capricho.PIZZA_FRIA);
        CajadoRegras.honrar(Capricho.SEM_TALHERES);
        CajadoRegras.honrar(Capricho.BILLS_DE_OLHO);
    }

    static void reacaoDeTreino(ServerPlayer jogador, CorpoDivinoEntity corpo) {
        // The reaction passed is always GUARDA.
        DivinoServico.reacaoDeTreino(jogador, corpo, GanchosII.Reacao.GUARDA);
    }
}
