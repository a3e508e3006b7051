/*
 * A position-and-colour vertex consumer that caches the vertices of one emitter pass. On the first
 * render it forwards every vertex to the real output while recording its position and packed RGBA.
 * Later renders replay the cache without calling the emitter, until reset() is called. If more
 * than LIMIT vertices arrive, the pass is still drawn, but it is not cached and is captured again
 * next time.
 */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.function.Consumer;

public final class KiAccentFrame implements VertexConsumer {
    /**
     * The cache holds at most 32,768 vertices. Starting from 1024, the arrays double to 2048, 4096
     * and so on, and stop at this cap.
     */
    private static final int LIMIT = 32_768;

    private float[] positions = new float[3 * 1024];
    private int[] colors = new int[1024];
    private int size;
    private int color;
    private float x, y, z;
    private boolean ready;
    private boolean overflow;
    private VertexConsumer target;

    public void reset() {
        size = 0;
        ready = false;
        overflow = false;
    }

    /** Replays captured vertices, or captures the emitter's vertices while forwarding them to out. */
    public void render(VertexConsumer out, Consumer<VertexConsumer> emitter) {
        // Replay sends the same sequence a capture sends: position, then the four colour bytes
        // unpacked from the int, then end-of-vertex.
        if (ready) {
            for (int i = 0; i < size; i++) {
                int c = colors[i];
                out.m_5483_(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])
                        .m_6122_(c >>> 24 & 255, c >>> 16 & 255, c >>> 8 & 255, c & 255).m_5752_();
            }
            return;
        }
        // Clears any partial cache first. ready is set only after the emitter returns, so an
        // exception thrown from the emitter leaves nothing marked as cached.
        reset();
        target = out;
        try {
            emitter.accept(this);
            ready = !overflow;
        } finally {
            // target is non-null only while the emitter runs. Vertex calls made outside render()
            // would dereference null.
            target = null;
        }
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float)x; this.y = (float)y; this.z = (float)z;
        target.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        // Packs the colour as RRGGBBAA. For example, 255, 128, 0, 64 becomes 0xFF800040. The
        // unsigned shifts with & 255 in the replay loop undo this packing.
        color = r << 24 | g << 16 | b << 8 | a;
        target.m_6122_(r, g, b, a);
        return this;
    }

    @Override
    public void m_5752_() {
        // The vertex is forwarded before the limit check, so overflow drops it only from the cache
        // and never from the output.
        target.m_5752_();
        if (size == LIMIT) {
            overflow = true;
            return;
        }
        if (size == colors.length) {
            int capacity = Math.min(LIMIT, size * 2);
            colors = Arrays.copyOf(colors, capacity);
            positions = Arrays.copyOf(positions, capacity * 3);
        }
        positions[size * 3] = x; positions[size * 3 + 1] = y; positions[size * 3 + 2] = z;
        colors[size++] = color;
    }

    /**
     * Any vertex element other than position and explicit colour is rejected. Emitters used with
     * this class must therefore write only those two.
     */
    @Override public VertexConsumer m_7421_(float u, float v) { throw new UnsupportedOperationException("POSITION_COLOR only"); }
    @Override public VertexConsumer m_7122_(int u, int v) { throw new UnsupportedOperationException("POSITION_COLOR only"); }
    @Override public VertexConsumer m_7120_(int u, int v) { throw new UnsupportedOperationException("POSITION_COLOR only"); }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { throw new UnsupportedOperationException("POSITION_COLOR only"); }
    @Override public void m_7404_(int r, int g, int b, int a) { throw new UnsupportedOperationException("Explicit color required"); }
    @Override public void m_141991_() {}
}
