/*
 * Drawing surface that the tournament widgets paint through. Implementations supply the primitives
 * (fills, plates, gradients, quads, images, text metrics, and scoped transforms that take a
 * Runnable). The default methods build pixel icons, outlines and thick lines only from fill and
 * quad. caber uses largura to cut text to a width. ESQ, CENTRO and DIR are the alignment codes
 * passed to the text methods.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

import java.util.UUID;

public interface Pincel {

    void fill(int x1, int y1, int x2, int y2, int cor);

    void plate(int x, int y, int w, int h, int raio, int cor);

    void gradV(int x1, int y1, int x2, int y2, int corTopo, int corBase);

    void gradH(int x1, int y1, int x2, int y2, int corEsq, int corDir);

    void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int cor);

    void luz(int x, int y, int w, int h, int cor);

    void halo(float cx, float cy, float rx, float ry, int cor, float forca);

    void imagem(String caminho, float x, float y, float w, float h, int tinta);

    int ESQ = 0;
    int CENTRO = 1;
    int DIR = 2;

    int largura(String texto);

    void texto(String texto, float x, float y, int cor, boolean sombra, int alinhamento);

    void textoEscala(String texto, float x, float y, float escala, int cor, boolean sombra, int alinhamento);

    void titulo(String texto, float x, float y, float escala, int cor, float espacamento, int alinhamento);

    int larguraTitulo(String texto, float escala);

    void comAlfa(float alfa, Runnable quando);

    void desloca(float dx, float dy, Runnable quando);

    void escala(float fx, float fy, float fator, Runnable quando);

    void gira(float cx, float cy, float angulo, Runnable quando);

    void recorte(int x, int y, int w, int h, Runnable quando);

    float alfa();

    long agoraMs();

    /**
     * Blocky face: a square with a top band at least 1 pixel tall, and two eyes inset s/5 just
     * above mid-height. apagado picks the dimmer set of colours.
     */
    default void rosto(UUID jogador, int x, int y, int s, boolean apagado) {
        fill(x, y, x + s, y + s, apagado ? 0xFF2A3440 : 0xFF8A6A50);
        fill(x, y, x + s, y + Math.max(1, s / 4), apagado ? 0xFF1E262E : 0xFF3A2A1E);
        int o = Math.max(1, s / 5);
        int yo = y + s / 2 - 1;
        fill(x + o, yo, x + o + Math.max(1, s / 6), yo + Math.max(1, s / 8), apagado ? 0xFF55606A : 0xFFF2F2F2);
        fill(x + s - o - Math.max(1, s / 6), yo, x + s - o, yo + Math.max(1, s / 8), apagado ? 0xFF55606A : 0xFFF2F2F2);
    }

    default void anel(int x, int y, int w, int h, int cut, int argb) {
        // The cut is clamped to between 0 and half the shorter side. The top-left and bottom-right
        // corners are bevelled by that amount, and the loop fills their diagonal one pixel per
        // step; for cut 4, steps i=1 to 3.
        int c = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        fill(x + c, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w - c, y + h, argb);
        fill(x, y + c, x + 1, y + h, argb);
        fill(x + w - 1, y, x + w, y + h - c, argb);
        for (int i = 1; i < c; i++) {
            fill(x + c - i, y + i, x + c - i + 1, y + i + 1, argb);
            fill(x + w - c + i - 1, y + h - i - 1, x + w - c + i, y + h - i, argb);
        }
    }

    default void anelTracejado(int x, int y, int w, int h, int argb) {
        // Dashes 3 long every 6 pixels across and 2 long every 5 down, kept 2 pixels clear of each
        // corner.
        for (int i = x + 2; i < x + w - 2; i += 6) {
            fill(i, y, Math.min(i + 3, x + w - 2), y + 1, argb);
            fill(i, y + h - 1, Math.min(i + 3, x + w - 2), y + h, argb);
        }
        for (int j = y + 2; j < y + h - 2; j += 5) {
            fill(x, j, x + 1, Math.min(j + 2, y + h - 2), argb);
            fill(x + w - 1, j, x + w, Math.min(j + 2, y + h - 2), argb);
        }
    }

    default void losango(int x, int y, int t, int argb) {
        // Row r is 2k+1 pixels wide with k = m - |r-m|; for t=5 the widths are 1, 3, 5, 3, 1.
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m + k + 1, y + r + 1, argb);
        }
    }

    default void losangoContorno(int x, int y, int t, int argb) {
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m - k + 1, y + r + 1, argb);
            // Tip rows have k=0, where both edges are the same pixel, so it is drawn once.
            if (k != 0) {
                fill(x + m + k, y + r, x + m + k + 1, y + r + 1, argb);
            }
        }
    }

    default void linha(float x0, float y0, float x1, float y1, float esp, int argb) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        // Lines shorter than 1e-3 are skipped, which also avoids dividing by a zero length.
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-3f) return;
        // Unit normal scaled by half the thickness; the quad is the segment pushed both ways along
        // it.
        float nx = (-dy / len) * esp / 2f;
        float ny = (dx / len) * esp / 2f;
        quad(x0 + nx, y0 + ny, x0 - nx, y0 - ny,
             x1 - nx, y1 - ny, x1 + nx, y1 + ny, argb);
    }

    /**
     * 5×6 padlock with a 3-row shackle and a body holding a fixed dark keyhole pixel.
     */
    default void cadeado(int x, int y, int c) {
        fill(x + 1, y, x + 4, y + 1, c);
        fill(x + 1, y + 1, x + 2, y + 2, c);
        fill(x + 3, y + 1, x + 4, y + 2, c);
        fill(x, y + 2, x + 5, y + 6, c);
        fill(x + 2, y + 3, x + 3, y + 5, 0xFF0B1218);
    }

    /**
     * 7×5 check mark, one pixel per column.
     */
    default void tique(int x, int y, int c) {
        fill(x, y + 2, x + 1, y + 3, c);
        fill(x + 1, y + 3, x + 2, y + 4, c);
        fill(x + 2, y + 4, x + 3, y + 5, c);
        fill(x + 3, y + 3, x + 4, y + 4, c);
        fill(x + 4, y + 2, x + 5, y + 3, c);
        fill(x + 5, y + 1, x + 6, y + 2, c);
        fill(x + 6, y, x + 7, y + 1, c);
    }

    /**
     * Returns s when it already fits. Otherwise it drops one code point at a time, so surrogate
     * pairs stay whole, until s plus "…" fits. It returns "" for null, empty or non-positive max,
     * or when "…" alone is too wide.
     */
    default String caber(String s, int max) {
        if (s == null || s.isEmpty() || max <= 0) return "";
        if (largura(s) <= max) return s;
        String v = s;
        while (!v.isEmpty() && largura(v + "…") > max) {
            v = v.substring(0, v.offsetByCodePoints(v.length(), -1));
        }
        return largura("…") > max ? "" : v.stripTrailing() + "…";
    }
}
