package com.dragonminez.champions.bosses.luta;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Ganchos de quem estende o estado de caído: decide se levantar ou executar vale, ajusta as regras e ouve a queda, o levantar, a execução e o fim da contagem.
 */
public interface ExtensaoCaido {

    /**
     * Se quem chegou pode levantar o caído. Verdadeiro por padrão.
     */
    default boolean podeLevantar(ServerPlayer quem, ServerPlayer caido) {
        // Anyone may lift a downed player unless an extension limits it.
        return true;
    }

    /**
     * Se quem chegou pode executar o caído. Falso por padrão.
     */
    default boolean podeExecutar(ServerPlayer quem, ServerPlayer caido) {
        // Execution stays off unless an extension turns it on.
        return false;
    }

    /**
     * Chamado quando a contagem do caído termina.
     */
    void aoTerminar(ServerPlayer caido);

    /**
     * Chamado quando alguém levanta o caído.
     */
    default void aoLevantar(ServerPlayer mexeu, ServerPlayer caido) {
    }

    /**
     * Chamado quando alguém executa o caído.
     */
    default void aoExecutar(ServerPlayer mexeu, ServerPlayer caido) {
    }

    /**
     * Se esta extensão pertence a outro diretor. Falso por padrão.
     */
    default boolean deOutroDiretor() {
        return false;
    }

    /**
     * Se um golpe de PvP derruba. Falso por padrão.
     */
    default boolean pvpCai() {
        return false;
    }

    /**
     * Os ajustes das regras de caído para esta extensão; por padrão, os recebidos.
     */
    default CaidoRegras.Ajustes ajustes(CaidoRegras.Ajustes padrao) {
        // Returning the value received keeps the shared rules unchanged.
        return padrao;
    }

    /**
     * Chamado quando o jogador cai, com a fonte do dano.
     */
    default void aoCair(ServerPlayer caido, DamageSource fonte) {
    }

}
