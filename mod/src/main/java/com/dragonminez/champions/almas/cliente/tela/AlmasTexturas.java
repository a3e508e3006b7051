package com.dragonminez.champions.almas.cliente.tela;

/**
 * A porta de achar textura pelo nome. Ler a imagem de verdade é responsabilidade de quem
 * implementa a porta.
 */
public interface AlmasTexturas {

    /**
     * Values for the versao argument of caminho.
     */
    int NORMAL = 0;
    int DUO = 1;
    /**
     * A versão escura, pro ídolo apagado.
     */
    int APAGADO = 2;

    /**
     * Se existe uma textura com esse nome.
     */
    boolean existe(String caminho);

    /**
     * O caminho da textura de {@code base} na versão pedida.
     */
    String caminho(String base, int versao, int v);
}
