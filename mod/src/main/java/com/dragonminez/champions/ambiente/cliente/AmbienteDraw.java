package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Drawing helpers of the ambient renderer: camera basis for billboards, blend state
 * (additive/translucent), vertex batching and small math utilities.
 */
final class AmbienteDraw {
    private AmbienteDraw() {}

    /* ------------------------------------------------- frente as billboards */

    static final Matrix4f vista = new Matrix4f();

    /** Camera right/up/forward axes in world space, updated by {@link #quadro}. */
    static final Vector3f direita = new Vector3f();
    static final Vector3f cima = new Vector3f();
    static final Vector3f frente = new Vector3f();

    /**
     * Must run each frame before sprite(), which reads direita and cima.
     */
    static void quadro() {
        Matrix3f inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        // View rotation = inverse of the inverse view rotation.
        Matrix3f r = new Matrix3f(inv).invert();
        vista.identity().set(r);
        inv.transform(direita.set(1, 0, 0));
        inv.transform(cima.set(0, 1, 0));
        // View-space forward is -Z.
        inv.transform(frente.set(0, 0, -1));
    }

    /* ------------------------------------------------------- batch / vertex */

    private static BufferBuilder b;
    /**
     * One shared builder means batches cannot nest; every comecar needs its fim before the next
     * begins.
     */
    private static int n;

    /** Starts a textured quad batch, additive or translucent. */
    static void comecarTex(ResourceLocation tex, boolean aditivo) {
        if (aditivo) ChampionsBlend.additive(GameRenderer::m_172820_);
        else ChampionsBlend.translucent(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, tex);
        b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        n = 0;
    }

    /** Starts a position/color batch with the given primitive mode. */
    static void comecarCor(boolean aditivo, VertexFormat.Mode modo) {
        if (aditivo) ChampionsBlend.additive(GameRenderer::m_172811_);
        else ChampionsBlend.translucent(GameRenderer::m_172811_);
        b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(modo, DefaultVertexFormat.f_85815_);
        n = 0;
    }

    /** Vertex with position, texture and color. */
    static void vt(Matrix4f m, float x, float y, float z, float u, float v,
                   float r, float g, float bl, float a) {
        b.m_252986_(m, x, y, z).m_7421_(u, v).m_85950_(r, g, bl, a).m_5752_();
        n++;
    }

    /** Vertex with position and color. */
    static void vc(Matrix4f m, float x, float y, float z,
                   float r, float g, float bl, float a) {
        b.m_252986_(m, x, y, z).m_85950_(r, g, bl, a).m_5752_();
        n++;
    }

    /** Ends the batch: uploads it if it has vertices, otherwise releases it. No-op without a batch. */
    static void fim() {
        if (b == null) return;
        BufferBuilder.RenderedBuffer feito = b.m_231175_();
        // An empty batch is released instead of uploaded.
        if (n > 0) BufferUploader.m_231202_(feito);
        else feito.m_231200_();
        b = null;
        n = 0;
    }

    /** Quad centred at (x, y, z) spanned by the half-axes u*sx and v*sy. */
    static void quad(Matrix4f m, float x, float y, float z,
                     float ux, float uy, float uz, float vx, float vy, float vz,
                     float sx, float sy,
                     float u0, float v0, float u1, float v1,
                     float r, float g, float bl, float a) {
        float ax = ux * sx, ay = uy * sx, az = uz * sx;
        float bx = vx * sy, by = vy * sy, bz = vz * sy;
        // Corners go bottom-left, bottom-right, top-right, top-left. The bottom corners take v1,
        // so v0 sits at the top.
        vt(m, x - ax - bx, y - ay - by, z - az - bz, u0, v1, r, g, bl, a);
        vt(m, x + ax - bx, y + ay - by, z + az - bz, u1, v1, r, g, bl, a);
        vt(m, x + ax + bx, y + ay + by, z + az + bz, u1, v0, r, g, bl, a);
        vt(m, x - ax + bx, y - ay + by, z - az + bz, u0, v0, r, g, bl, a);
    }

    /** Camera-facing sprite rotated by {@code giro} in the view plane. */
    static void sprite(Matrix4f m, float x, float y, float z,
                       float sx, float sy, float giro,
                       float u0, float v0, float u1, float v1,
                       float r, float g, float bl, float a) {
        float c = (float) Math.cos(giro), s = (float) Math.sin(giro);
        // With giro = 0, u is the camera right axis and v is the camera up axis; a positive giro
        // turns both toward up.
        float ux = direita.x * c + cima.x * s, uy = direita.y * c + cima.y * s, uz = direita.z * c + cima.z * s;
        float vx = -direita.x * s + cima.x * c, vy = -direita.y * s + cima.y * c, vz = -direita.z * s + cima.z * c;
        quad(m, x, y, z, ux, uy, uz, vx, vy, vz, sx, sy, u0, v0, u1, v1, r, g, bl, a);
    }

    /**
     * Sky sprite placed at direction {@code d} (unit) times {@code raio}, facing the origin.
     * {@code giro} rotates it in its plane; {@code espelho} flips u.
     */
    static void ceuSprite(Matrix4f m, float dx, float dy, float dz, float raio,
                          float sx, float sy, float giro, boolean espelho,
                          float u0, float v0, float u1, float v1,
                          float r, float g, float bl, float a) {
        // Horizontal axis perpendicular to d: d = (1, 0, 0) gives u = (0, 0, -1).
        float ux = dz, uy = 0, uz = -dx;
        float l = (float) Math.sqrt(ux * ux + uz * uz);
        // When d is nearly straight up or down, u's length falls below 1e-4, and normalising it
        // would blow up.
        if (l < 1e-4f) { ux = 1; uz = 0; l = 1; } // d vertical: any horizontal axis works
        ux /= l; uz /= l;
        // Up = d × u
        float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        float c = (float) Math.cos(giro), s = (float) Math.sin(giro);
        float rx = ux * c + vx * s, ry = uy * c + vy * s, rz = uz * c + vz * s;
        float tx = -ux * s + vx * c, ty = -uy * s + vy * c, tz = -uz * s + vz * c;
        // By default u is negated; espelho keeps it, mirroring the image relative to the default.
        float k = espelho ? 1 : -1;
        quad(m, dx * raio, dy * raio, dz * raio, rx * k, ry * k, rz * k, tx, ty, tz, sx, sy, u0, v0, u1, v1, r, g, bl, a);
    }

    /* ---------------------------------------------------------------- math */

    static float clamp(float v, float a, float b) { return v < a ? a : v > b ? b : v; }
    /**
     * Smoothstep: suave(0, 1, 0.25) = 0.15625. Outside [a, b] it holds at 0 or 1.
     */
    static float suave(float a, float b, float x) { float t = clamp((x - a) / (b - a), 0, 1); return t * t * (3 - 2 * t); }
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** 1D value noise in [-1,1] for seed {@code sem}. */
    static float ruido(double x, int sem) {
        long i = (long) Math.floor(x);
        // x = 2.5 gives f = 0.5 and u = 0.5, the average of hash(2) and hash(3). At whole x the
        // value equals that point's hash exactly.
        double f = x - i, u = f * f * (3 - 2 * f);
        return (float) (hash(i, sem) * (1 - u) + hash(i + 1, sem) * u);
    }

    /** Deterministic hash in [-1,1] from a long and a seed. */
    static double hash(long i, int sem) {
        // Multiply and xor-shift mixing gives the same output for the same inputs on every run.
        long h = i * 0x9E3779B97F4A7C15L + sem * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31; h *= 0x94D049BB133111EBL; h ^= h >>> 29;
        // The top 53 bits become a double in [0, 1), which is then mapped to [-1, 1).
        return ((h >>> 11) / (double) (1L << 53)) * 2 - 1;
    }

    /** Hash in [0,1]. */
    static double h01(long i, int sem) {
        return 0.5 * hash(i, sem) + 0.5;
    }
}
