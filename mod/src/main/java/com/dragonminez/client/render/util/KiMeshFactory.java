package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.LightTexture;

/**
 * The unit spheres ki projectiles and ultimates are drawn with, built once and kept on the GPU.
 * Level 0 is the full mesh, 1 the middle and 2 the lightest; the ultimate mesh is denser still.
 */
public final class KiMeshFactory {
    /** Rings and segments of each level of detail, then of the ultimate mesh. */
    static final int[][] DETAIL = {{24, 32}, {14, 20}, {8, 12}};
    static final int[] ULTIMATE = {48, 64};

    private static final VertexBuffer[] SPHERES = new VertexBuffer[DETAIL.length];
    private static VertexBuffer ultimate;

    private KiMeshFactory() {
    }

    /** The full-detail sphere. */
    public static VertexBuffer getSphereMesh() {
        return getSphereMesh(0);
    }

    /** The sphere of a detail level, clamped to 0..2. */
    public static VertexBuffer getSphereMesh(int level) {
        int l = Math.max(0, Math.min(DETAIL.length - 1, level));
        if (SPHERES[l] == null) {
            SPHERES[l] = upload(DETAIL[l][0], DETAIL[l][1]);
        }
        return SPHERES[l];
    }

    public static VertexBuffer getUltimateMesh() {
        if (ultimate == null) {
            ultimate = upload(ULTIMATE[0], ULTIMATE[1]);
        }
        return ultimate;
    }

    /** Number of vertices a sphere of these rings and segments has: two triangles per cell. */
    static int vertexCount(int rings, int segments) {
        return rings * segments * 6;
    }

    private static VertexBuffer upload(int rings, int segments) {
        BufferBuilder builder = new BufferBuilder(vertexCount(rings, segments) * DefaultVertexFormat.f_85812_.m_86020_());
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85812_);
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                float[] a = point(r, s, rings, segments);
                float[] b = point(r + 1, s, rings, segments);
                float[] c = point(r + 1, s + 1, rings, segments);
                float[] d = point(r, s + 1, rings, segments);
                vertex(builder, a);
                vertex(builder, b);
                vertex(builder, c);
                vertex(builder, a);
                vertex(builder, c);
                vertex(builder, d);
            }
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }

    /** Point of the unit sphere at a ring and segment, with its texture coordinates: x, y, z, u, v. */
    static float[] point(int ring, int segment, int rings, int segments) {
        double theta = Math.PI * ring / rings;
        double phi = 2.0 * Math.PI * segment / segments;
        float x = (float) (Math.sin(theta) * Math.cos(phi));
        float y = (float) Math.cos(theta);
        float z = (float) (Math.sin(theta) * Math.sin(phi));
        return new float[]{x, y, z, (float) segment / segments, (float) ring / rings};
    }

    private static void vertex(BufferBuilder builder, float[] p) {
        // On a unit sphere the normal is the position itself.
        builder.m_5954_(p[0], p[1], p[2], 1.0F, 1.0F, 1.0F, 1.0F, p[3], p[4], 0, LightTexture.FULL_BRIGHT, p[0], p[1], p[2]);
    }
}
