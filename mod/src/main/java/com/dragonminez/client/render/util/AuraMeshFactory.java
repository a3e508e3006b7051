/*
 * Builds each quad lazily on its first request and uploads it once to a static GPU vertex buffer
 * in the entity vertex format. Every later call gets back that same buffer.
 */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.LightTexture;

/**
 * The two quads the aura shader paints on: a unit billboard standing up and facing the camera
 * (x and y in -0.5..0.5), and a unit quad lying on the ground (x and z in -0.5..0.5).
 */
public final class AuraMeshFactory {
    private static VertexBuffer billboard;
    private static VertexBuffer ground;

    private AuraMeshFactory() {
    }

    public static VertexBuffer getBillboardQuad() {
        if (billboard == null) {
            // The billboard's normal points along +z, out of its face.
            billboard = upload(new float[][]{{-0.5F, -0.5F, 0F}, {0.5F, -0.5F, 0F}, {0.5F, 0.5F, 0F}, {-0.5F, 0.5F, 0F}}, 0F, 0F, 1F);
        }
        return billboard;
    }

    public static VertexBuffer getGroundQuad() {
        if (ground == null) {
            ground = upload(new float[][]{{-0.5F, 0F, -0.5F}, {-0.5F, 0F, 0.5F}, {0.5F, 0F, 0.5F}, {0.5F, 0F, -0.5F}}, 0F, 1F, 0F);
        }
        return ground;
    }

    private static VertexBuffer upload(float[][] corners, float nx, float ny, float nz) {
        // Texture v runs against y: the billboard's bottom corners get v 1 and its top corners get
        // v 0.
        float[][] uv = {{0F, 1F}, {1F, 1F}, {1F, 0F}, {0F, 0F}};
        // Room for exactly four vertices, at the entity format's vertex size in bytes.
        BufferBuilder builder = new BufferBuilder(4 * DefaultVertexFormat.f_85812_.m_86020_());
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        for (int i = 0; i < 4; i++) {
            float[] c = corners[i];
            // Every corner is opaque white and full-bright, with overlay 0.
            builder.m_5954_(c[0], c[1], c[2], 1F, 1F, 1F, 1F, uv[i][0], uv[i][1], 0, LightTexture.FULL_BRIGHT, nx, ny, nz);
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // Binds the buffer, uploads the finished mesh, then unbinds it.
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }
}
