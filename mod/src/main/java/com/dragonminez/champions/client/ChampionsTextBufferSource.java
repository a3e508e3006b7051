/*
 * Gives each thread its own buffer source, built lazily on the first acquire around a 2048-byte
 * BufferBuilder; later calls on the same thread get that same instance.
 */
package com.dragonminez.champions.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;

public final class ChampionsTextBufferSource {

    private static final int INITIAL_BUFFER_SIZE = 2048;

    private static final ThreadLocal<MultiBufferSource.BufferSource> SOURCES =
            ThreadLocal.withInitial(() -> MultiBufferSource.m_109898_(new BufferBuilder(INITIAL_BUFFER_SIZE)));

    private ChampionsTextBufferSource() {
    }

    public static MultiBufferSource.BufferSource acquire() {
        return SOURCES.get();
    }
}
