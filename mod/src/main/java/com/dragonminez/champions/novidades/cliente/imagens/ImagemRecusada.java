package com.dragonminez.champions.novidades.cliente.imagens;

import java.io.IOException;

/**
 * Falha tipada de uma ref de imagem. Carrega se a falha e DEFINITIVA ou transitoria:
 *  - definitiva: a mesma ref falharia igual, entao nao ha nova tentativa;
 *  - transitoria: pode dar certo numa nova tentativa.
 */
public final class ImagemRecusada extends IOException {

    private final boolean definitiva;

    public ImagemRecusada(String motivo, boolean definitiva) {
        super(motivo);
        this.definitiva = definitiva;
    }

    public ImagemRecusada(String motivo, boolean definitiva, Throwable causa) {
        super(motivo, causa);
        this.definitiva = definitiva;
    }

    /** Definitiva = nova tentativa da mesma ref nunca dara certo. */
    public boolean definitiva() {
        return definitiva;
    }

    /**
     * recusa is definitive, so the ref is never retried.
     */
    public static ImagemRecusada recusa(String motivo) {
        return new ImagemRecusada(motivo, true);
    }

    /**
     * falha is transient, so obter may retry the ref once after ESPERA_NOVA_TENTATIVA_MS.
     */
    public static ImagemRecusada falha(String motivo) {
        return new ImagemRecusada(motivo, false);
    }
}
