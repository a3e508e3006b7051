/*
 * Base class for a scene drawn into a frame (AmPalcoQuadro) through a buffer source. Subclasses
 * supply id and desenhar and may override the other hooks, whose defaults report ready, return
 * exposure 1.45 and a near-black background, return null lighting and fog and false flags, and
 * otherwise do nothing.
 */
package com.dragonminez.champions.colheita.cliente;

import net.minecraft.client.renderer.MultiBufferSource;

public abstract class AmReino {

    public abstract String id();

    public boolean preparar() { return true; }

    public abstract void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buf);

    public double exposicao(AmPalcoQuadro q) { return 1.45; }

    public double[] fundo(AmPalcoQuadro q) { return new double[] { 0.02, 0.02, 0.04 }; }

    public double[][] luzCorpos(AmPalcoQuadro q) { return null; }

    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) { }
    public void sobreOMundo(AmPalcoQuadro q, MultiBufferSource.BufferSource buf) { }

    public boolean ceuNoMundo(AmPalcoQuadro q) { return false; }

    public boolean desenhaComPack() { return false; }

    public void liberar() { }

    public double[] nevoaNoMundo(AmPalcoQuadro q) { return null; }
}
