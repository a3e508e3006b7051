package com.dragonminez.champions.sagarof.cena.logica;

/**
 * Algo que a cena desenha a cada quadro.
 */
public interface Efeito {
    /**
     * Called each frame with the current shot's camera in l.
     */
    void desenhar(double tempo, Lente l, Saida s, boolean fundo);
}
