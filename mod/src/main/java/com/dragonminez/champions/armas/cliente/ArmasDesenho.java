package com.dragonminez.champions.armas.cliente;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenho imediato de triangulos coloridos no mundo, relativos a camera, num {@link BufferBuilder}
 * dedicado entregue via {@link BufferUploader} com mistura aditiva.
 */
final class ArmasDesenho {

    private ArmasDesenho() {}

    /**
     * This state is static and shared, so only one batch can be open at a time. Calling comecar
     * again restarts it.
     */
    private static final BufferBuilder buffer = new BufferBuilder(65536);
    private static Matrix4f matriz;
    private static double cx, cy, cz;
    private static int vertices;

    /** Base da camera no batch atual. */
    static final Vector3f DIREITA = new Vector3f(), CIMA = new Vector3f(), OLHAR = new Vector3f();
    /** Posicao da camera no batch atual. */
    static double camX, camY, camZ;

    /** Abre o batch num estagio do level. */
    static void comecar(RenderLevelStageEvent e) {
        Camera cam = e.getCamera();
        Vec3 at = cam.m_90583_();
        // Vertices are emitted minus this position, keeping float coordinates small near the
        // camera.
        cx = at.f_82479_; cy = at.f_82480_; cz = at.f_82481_;
        camX = cx; camY = cy; camZ = cz;
        matriz = new Matrix4f(e.getPoseStack().m_85850_().m_252922_());
        Vector3f d = cam.m_252775_();
        DIREITA.set(-d.x(), -d.y(), -d.z());
        Vector3f u = cam.m_253028_(); CIMA.set(u.x(), u.y(), u.z());
        Vector3f l = cam.m_253058_(); OLHAR.set(l.x(), l.y(), l.z());
        // A batch still open on the buffer is ended and released before a new one begins.
        if (buffer.m_85732_()) buffer.m_231175_().m_231200_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        vertices = 0;
    }

    /** Vertice em coordenadas de mundo, emitido relativo a camera; alpha limitado a 0..1. */
    static void v(double x, double y, double z, float r, float g, float b, float a) {
        // Only alpha is clamped. The r, g and b values pass through as given.
        buffer.m_252986_(matriz, (float)(x - cx), (float)(y - cy), (float)(z - cz))
                .m_85950_(r, g, b, Math.max(0f, Math.min(1f, a))).m_5752_();
        vertices++;
    }

    /** Quad como dois triangulos, com alpha por vertice. */
    static void quad(double ax, double ay, double az, float pa,
                     double bx, double by, double bz, float pb,
                     double cx, double cy, double cz, float pc,
                     double dx, double dy, double dz, float pd,
                     float r, float g, float b) {
        // This emits a-b-c and a-c-d, so the corners must be given in order around the edge.
        // Otherwise the two triangles cross.
        v(ax, ay, az, r, g, b, pa);
        v(bx, by, bz, r, g, b, pb);
        v(cx, cy, cz, r, g, b, pc);
        v(ax, ay, az, r, g, b, pa);
        v(cx, cy, cz, r, g, b, pc);
        v(dx, dy, dz, r, g, b, pd);
    }

    /** Triangulo com alpha por vertice. */
    static void tri(double ax, double ay, double az, float pa,
                    double bx, double by, double bz, float pb,
                    double cx, double cy, double cz, float pc,
                    float r, float g, float b) {
        v(ax, ay, az, r, g, b, pa);
        v(bx, by, bz, r, g, b, pb);
        v(cx, cy, cz, r, g, b, pc);
    }

    /** Fecha o batch e desenha o que foi emitido. */
    static void terminar() {
        BufferBuilder.RenderedBuffer pronto = buffer.m_231175_();
        // An empty batch must still be ended and released, but the GL state changes and the draw
        // are skipped.
        if (vertices == 0) { pronto.m_231200_(); return; }
        RenderSystem.enableBlend();
        // SRC_ALPHA + ONE: a cor soma com o mundo, modulada pelo alpha.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Depth test is on but depth write is off. Triangles hide behind solid geometry without
        // occluding one another.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off, so triangles draw whatever their winding.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(pronto);
        // This restores cull, depth write and blending to their defaults for later rendering.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        vertices = 0;
    }

    /**
     * For example, 0xFF8040C0 gives r = 0x80/255 ≈ 0.502, g ≈ 0.251 and b ≈ 0.753. The top byte is
     * ignored.
     */
    static float r(int argb) { return ((argb >> 16) & 0xFF) / 255f; }

    static float g(int argb) { return ((argb >> 8) & 0xFF) / 255f; }

    static float b(int argb) { return (argb & 0xFF) / 255f; }
}
