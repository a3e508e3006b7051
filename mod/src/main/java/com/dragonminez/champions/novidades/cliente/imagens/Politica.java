package com.dragonminez.champions.novidades.cliente.imagens;

import java.net.URI;

/**
 * Regra de aceite de destino de uma ref de imagem.
 */
public interface Politica {

    /**
     * Destino aceito da ref.
     *
     * @throws ImagemRecusada quando o destino e recusado.
     */
    URI conferir(URI ref) throws ImagemRecusada;

    /**
     * Conferencia adicional do destino; por padrao aceita tudo.
     *
     * @throws ImagemRecusada quando o destino e recusado.
     */
    default void conferirDestino(URI ref, long ip) throws ImagemRecusada {
    }
}
