/*
 * Drawing surface for scene rendering. Implementations supply the size, mode switching, coloured
 * and textured triangles, and finishing. The default methods build quads and rectangles from tri,
 * and the static helpers compose ARGB colours.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

public interface PincelCena {

    int NORMAL = 0;

    float w();

    float h();

    float px();

    boolean reduzido();

    void modo(int modo);

    void tri(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3);

    default void quad(float x1, float y1, int c1, float x2, float y2, int c2,
                      float x3, float y3, int c3, float x4, float y4, int c4) {
        tri(x1, y1, c1, x2, y2, c2, x3, y3, c3);
        tri(x1, y1, c1, x3, y3, c3, x4, y4, c4);
    }

    default void ret(float x1, float y1, float x2, float y2, int argb) {
        quad(x1, y1, argb, x2, y1, argb, x2, y2, argb, x1, y2, argb);
    }

    /**
     * Vertical gradient: both y1 corners take topo and both y2 corners take base.
     */
    default void retV(float x1, float y1, float x2, float y2, int topo, int base) {
        quad(x1, y1, topo, x2, y1, topo, x2, y2, base, x1, y2, base);
    }

    void triTex(int textura, float x1, float y1, float u1, float v1,
                float x2, float y2, float u2, float v2,
                float x3, float y3, float u3, float v3, int argb);

    void foto(int textura, String origem);

    boolean temTex(int textura);

    void fim();

    int ADITIVO = 1;
    /**
     * CONGELADO has the same value 0 as NORMAL.
     */
    int CONGELADO = 0;

    PincelRl rl();

    Textos textos();

    static int argb(double opacidade, int corRgb) {
        // Opacity is clamped to 0..1; for example 0.5 becomes round(127.5) = 128, alpha 0x80. Any
        // alpha bits in corRgb are dropped.
        int a = (int) Math.round(Math.max(0, Math.min(1, opacidade)) * 255);
        return (a << 24) | (corRgb & 0xFFFFFF);
    }

    static int mistura(int de, int para, double t) {
        t = Math.max(0, Math.min(1, t));
        int resultado = 0;
        // Only blue, green and red are mixed, so the result has alpha 0. Example: 0xFF0000 to
        // 0x0000FF at t 0.5 gives 0x800080.
        for (int canal = 0; canal <= 16; canal += 8) {
            int a = (de >> canal) & 0xFF, b = (para >> canal) & 0xFF;
            int mix = (int) Math.round(a * (1 - t) + b * t);
            resultado |= mix << canal;
        }
        return resultado;
    }
}
