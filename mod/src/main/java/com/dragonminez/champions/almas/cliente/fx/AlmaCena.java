package com.dragonminez.champions.almas.cliente.fx;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.hud.AlmaChip;
import com.dragonminez.champions.almas.rede.AlmaChamadoS2C;

/**
 * A cena de uma alma solta no palco, no cliente: o cartão do chamado e, na dupla, a tela da dupla
 * no modo que o jogador escolheu.
 */
public final class AlmaCena {

    private AlmaCena() {}

    /** Um chamado chegou do servidor. */
    public static void chegou(AlmaChamadoS2C p) {
        if (p == null) return;
        AlmaChip.cartao(p);
        if (p.tipo() == AlmaChamadoS2C.DUPLA) {
            AlmaDuplaTela.comecar(p.definicao(), AlmasClienteEstado.estado.raridade(), AlmaDuplaTela.modo());
        }
    }
}
