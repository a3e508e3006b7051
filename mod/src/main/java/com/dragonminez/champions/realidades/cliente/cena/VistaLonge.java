package com.dragonminez.champions.realidades.cliente.cena;

/**
 * Receptor de pedidos de vista distante.
 *
 * <p>A instância atual fica em {@link #ATUAL} e começa como {@link #NADA}, que ignora os
 * pedidos; {@link #instalar} a troca. Implementações que não guardam nada podem ficar com o
 * {@link #soltar()} vazio.
 */
public interface VistaLonge {

    /** Faz um pedido de vista distante. */
    void pedir(String dimensao, double largura, double extensao, double centroX, double centroZ, long recortes);

    /** Libera o que foi pedido. */
    default void soltar() {}

    /** Vista que ignora todos os pedidos. */
    VistaLonge NADA = (dimensao, largura, extensao, centroX, centroZ, recortes) -> {};

    /**
     * Interface fields are final, so a one-element array lets instalar swap the instance.
     */
    VistaLonge[] ATUAL = {NADA};

    /** A vista instalada agora. */
    static VistaLonge atual() {
        return ATUAL[0];
    }

    /** Instala uma vista; {@code null} volta a {@link #NADA}. */
    static void instalar(VistaLonge vista) {
        // Null becomes NADA, so atual never returns null.
        ATUAL[0] = vista == null ? NADA : vista;
    }
}
