/*
 * Holds a single id handed in through mostrar and reports it from m_117963_ while it is positive,
 * otherwise deferring to AbstractTexture; the load, m_117964_ and close overrides do nothing.
 */
package com.dragonminez.champions.cosmos.client.v2;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

final class CosmosRetratoTextura extends AbstractTexture {
    /**
     * Starts at -1, and any value of 0 or below makes m_117963_ use the superclass result;
     * volatile so a value set on one thread is seen by another.
     */
    private volatile int frente = -1;

    void mostrar(int id) { frente = id; }

    @Override public int m_117963_() { return frente > 0 ? frente : super.m_117963_(); }

    @Override public void m_6704_(ResourceManager manager) {}

    @Override public void m_117964_() {}

    @Override public void close() {}
}
