/*
 * Bundles the reading, view, palette, texts, animation and time for PainelRecurso.desenhar.
 */
package com.dragonminez.champions.divino.visual.logica;

public record PainelQuadro(
        PainelLeitura l,
        PainelVista v,
        PainelPaleta c,
        PainelTextos t,
        PainelAnim a,
        long agoraMs,
        boolean reduzido) {}
