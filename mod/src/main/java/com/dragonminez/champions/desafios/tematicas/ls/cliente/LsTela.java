package com.dragonminez.champions.desafios.tematicas.ls.cliente;

/**
 * O que a tela do desafio precisa para desenhar: traduzir chaves, medir e escrever texto,
 * caixas, retângulos, títulos, esferas e o relógio.
 */
public interface LsTela {

    /** O texto traduzido da chave, com os argumentos. */
    String t(String chave, Object... args);

    /**
     * Width of texto in the same units as the coordinates used by plate, fill and texto.
     */
    int largura(String texto);

    /** Uma caixa marcada. */
    void plate(int x, int y, int w, int h, int cor, int zebra);

    /** Um retângulo de cor direta. */
    void fill(int x1, int y1, int x2, int y2, int cor);

    /** Texto na escala dada. */
    void texto(String texto, int x, int y, int cor, float escala);

    /** Um título centrado em ({@code cx}, {@code cy}) dentro da largura {@code box}. */
    void titulo(String texto, float cx, float cy, float box, int cor, float escala);

    /** Uma esfera na tela. */
    void esfera(float x, float y, float raio, int cor, float erguido, float gira, float inclina, float bandas);

    /** O tempo atual em ms. */
    long ms();
}
