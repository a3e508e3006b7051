package com.dragonminez.champions.divino.visual.logica;

/**
 * Superfície mínima onde as peças da HUD desenham: quadriláteros com quatro cores, medida de
 * texto e texto.
 */
public interface PincelHd {
    /**
     * The four corner colours run clockwise from the top-left: nw, ne, se, sw.
     */
    void quad(float x, float y, float w, float h, float u, float v, float u2,
            float v2, int nw, int ne, int se, int sw);

    float largura(String s);

    void texto(String s, float x, float y, float escala, int cor, boolean sombra);
}
