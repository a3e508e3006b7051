package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.UUID;

/** Um golpe pedido, com os mesmos dados que {@code ContextoDivino.golpear} recebe, para a
 * mecânica poder trocar algum deles antes de repassá-lo. */
public record Golpe(UUID alvo, double mult, TipoGolpe tipo, String id, double alcance) {

    /**
     * Keeps target, type, id and range; a NaN range stays NaN.
     */
    public Golpe comMult(double novoMult) {
        return new Golpe(alvo, novoMult, tipo, id, alcance);
    }

    /**
     * Only the multiplier and id change; target, type and range carry over.
     */
    public Golpe com(double novoMult, String novoId) {
        return new Golpe(alvo, novoMult, tipo, novoId, alcance);
    }
}
