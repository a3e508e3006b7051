/*
 * Applies two full-screen shader passes to the main framebuffer: a darken, desaturate and tint
 * pass that also reads depth, and a ripple and chroma pass centred on a world point. Each pass
 * first blits main into a cached copy target. The shader reads the copy and draws a clip-space
 * quad back into main. The copy is resized on demand and freed by liberar, and the pass helpers
 * save and restore the GL state they change.
 */
package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmShaders;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class TmTela {

    private static TextureTarget copia;

    private TmTela() {
    }

    // Alvo de cópia do principal (o shader não pode ler o mesmo framebuffer em que escreve). Recriado quando o tamanho muda.
    private static TextureTarget copia(RenderTarget main) {
        if (copia == null || copia.f_83915_ != main.f_83915_ || copia.f_83916_ != main.f_83916_) {
            if (copia != null) copia.m_83930_();
            copia = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            // Stencil is mirrored so that the copy's depth attachment has the same format as
            // main's, which the depth blit requires.
            if (main.isStencilEnabled()) copia.enableStencil();
        }
        return copia;
    }

    // Libera o alvo de cópia.
    public static void liberar() {
        if (copia != null) {
            copia.m_83930_();
            copia = null;
        }
    }

    // Copia a cor (e, se pedido, a profundidade) do principal para o destino e volta a amarrar o principal para escrita.
    private static void copiar(RenderTarget main, TextureTarget destino, boolean profundidade) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destino.f_83920_);
        // GL_NEAREST is required whenever the depth bit is blitted, and it is exact here anyway
        // because both targets have the same size.
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, destino.f_83915_, destino.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT | (profundidade ? GL11.GL_DEPTH_BUFFER_BIT : 0), GL11.GL_NEAREST);
        main.m_83947_(false);
    }

    public static void escurecer(TmCinematica.Quadro quadro, Matrix4f proj) {
        ShaderInstance shader = TmShaders.tela;
        if (shader == null || quadro == null) return;
        // efeitos imperceptíveis: não vale o blit
        if (quadro.escurece < 0.002 && quadro.dessatura < 0.002 && quadro.tinta[3] < 0.002) return;

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        TextureTarget destino = copia(main);
        copiar(main, destino, true);

        float m22 = proj.m22();
        float m32 = proj.m32();
        // Recovers the near and far planes from a standard perspective matrix, where n =
        // m32/(m22-1) and f = m32/(m22+1); with n 0.05 and f 512, m22 is about -1.000195 and m32
        // about -0.10001, which gives those planes back. Fixed values are used when a denominator
        // is near zero.
        float perto = Math.abs(m22 - 1f) > 1e-6 ? m32 / (m22 - 1f) : 0.05f;
        float longe = Math.abs(m22 + 1f) > 1e-6 ? m32 / (m22 + 1f) : 512f;

        TmShaders.set(shader, "Perto", Math.max(0.01f, perto));
        // The clamps keep near positive and far at least 1 unit beyond near, so the shader's depth
        // range cannot collapse.
        TmShaders.set(shader, "Longe", Math.max(perto + 1f, longe));
        TmShaders.set(shader, "Chave", (float) quadro.chave, (float) quadro.chaveMaciez);
        TmShaders.set(shader, "Escurece", (float) quadro.escurece);
        TmShaders.set(shader, "Dessatura", (float) quadro.dessatura);
        TmShaders.set(shader, "Tinta", (float) quadro.tinta[0], (float) quadro.tinta[1], (float) quadro.tinta[2], (float) quadro.tinta[3]);

        // The copy's textures are bound instead of main's, because main is the draw target of this
        // pass.
        RenderSystem.setShaderTexture(0, destino.m_83975_());
        RenderSystem.setShaderTexture(1, destino.m_83980_());
        quadro(shader);
    }

    public static void ondular(TmCinematica.Quadro quadro, Matrix4f vista, Matrix4f proj, Vec3 cam) {
        ShaderInstance shader = TmShaders.onda;
        if (shader == null || quadro == null) return;
        // The ripple runs only while ondaU is within 0 to 1 and a world point is given; chroma
        // alone can still trigger the pass.
        boolean onda = quadro.ondaU >= 0 && quadro.ondaU <= 1 && quadro.testa != null;
        if (!onda && quadro.croma < 0.002) return;

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        float w = main.f_83915_;
        float h = main.f_83916_;

        float ox = 0.5f, oy = 0.5f, raio = 0f, alfa = 0f;
        if (onda) {
            Vector4f v = new Vector4f(
                    (float) (quadro.testa[0] - cam.f_82479_),
                    (float) (quadro.testa[1] - cam.f_82480_),
                    (float) (quadro.testa[2] - cam.f_82481_), 1f);
            // JOML's mul multiplies the matrix on the left, so this computes proj × vista × (point
            // relative to the camera).
            v.mul(vista).mul(proj);
            // A point behind or too close to the camera leaves the centre at mid-screen instead of
            // dividing by a tiny or negative w.
            if (v.w > 0.01f) {
                ox = v.x / v.w * 0.5f + 0.5f;
                oy = v.y / v.w * 0.5f + 0.5f;
            }
            // o raio cresce com o progresso e a intensidade some no fim
            double progresso = quadro.ondaU;
            raio = (float) (TmCurvas.ease("out", progresso) * 1.25);
            // Example: at progress 0.5 the intensity is 0.6; it reaches 0 at progress 1.
            alfa = (float) ((1.0 - progresso) * 1.2);
        }

        TextureTarget destino = copia(main);
        // Depth is not copied because this pass binds only the colour texture.
        copiar(main, destino, false);

        TmShaders.set(shader, "Aspecto", w / Math.max(1f, h));
        TmShaders.set(shader, "Onda", ox, oy, raio, alfa);
        TmShaders.set(shader, "Croma", (float) quadro.croma);
        RenderSystem.setShaderTexture(0, destino.m_83975_());
        quadro(shader);
    }

    // Desenha um quad de tela cheia com o shader e restaura blend, profundidade e máscara de profundidade.
    private static void quadro(ShaderInstance shader) {
        // The prior blend, depth-test and depth-mask states are read from GL so that the finally
        // block can restore them exactly; culling is always re-enabled regardless of its earlier
        // state.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean prof = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean mascara = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> shader);

            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            // The corners from -1 to 1 are given directly in clip space, so the quad covers the
            // whole viewport without any matrix.
            b.m_5483_(-1, -1, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_5752_();
            b.m_5483_(-1, 1, 0).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (prof) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            RenderSystem.depthMask(mascara);
            RenderSystem.enableCull();
        }
    }
}
