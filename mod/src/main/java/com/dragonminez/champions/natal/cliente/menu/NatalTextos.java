package com.dragonminez.champions.natal.cliente.menu;

/**
 * Fonte dos textos traduzidos do painel de Natal.
 */
public interface NatalTextos {

    /** Texto da chave dada, formatado com os argumentos. */
    String t(String chave, Object... args);

    /** Separador de milhar; por padrão '.'. */
    default char milhar() {
        // Implementations can override this for other locales; the value fits NatalTema.numero's
        // sep.
        return '.';
    }

    boolean tem(String chave);

    /** Data formatada para exibição. */
    String data(long epochSeconds);
}
