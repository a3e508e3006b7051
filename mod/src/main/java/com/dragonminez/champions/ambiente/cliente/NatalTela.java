/*
 * Draws a full-screen pass with the TELA shader whenever NatalQuadro.frioVis exceeds 0.001. Each
 * draw copies the main framebuffer's colour into a texture target of the same size, binds the main
 * target again for writing, sets the Frio and Aspecto uniforms, and draws a quad spanning clip
 * space that samples the copy. The copy persists between frames and is rebuilt when the size
 * changes, and soltar releases it. NatalQuadro.calcular must run first so that frioVis is current.
 */
package com.dragonminez.champions.ambiente.cliente;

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

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Passe de tela do frio: copia o framebuffer principal e desenha um quad de tela cheia com o shader. */
public final class NatalTela {
    /** Cópia do framebuffer principal: o passe de tela amostra dela sem ler o próprio alvo. */
    static RenderTarget copia;

    private NatalTela() {}

    static void soltar() {
        if (copia != null) {
            copia.m_83930_();
            copia = null;
        }
    }

    static void desenhar() {
        ShaderInstance shader = NatalGl.TELA;
        double frioVis = NatalQuadro.frioVis;
        // Returns before any GL work, so no copy is made while the effect is invisible.
        if (shader == null || frioVis <= .001) return;

        Minecraft mc = Minecraft.m_91087_();
        RenderTarget alvo = mc.m_91385_();
        if (copia == null || copia.f_83915_ != alvo.f_83915_ || copia.f_83916_ != alvo.f_83916_) {
            soltar();
            // Recria a cópia sempre que o tamanho do framebuffer muda.
            copia = new TextureTarget(alvo.f_83915_, alvo.f_83916_, false, Minecraft.f_91002_);
            copia.m_83936_(GL11.GL_LINEAR);
        }

        // The blit is between equal-sized targets, so nearest filtering copies the pixels one to
        // one.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, alvo.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copia.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, alvo.f_83915_, alvo.f_83916_,
                0, 0, copia.f_83915_, copia.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Binds the main target again for the quad to draw into, now that the copy holds its old
        // contents.
        alvo.m_83947_(true);

        NatalGl.u(shader, "Frio", new float[]{(float) frioVis});
        // Width over height, with the height clamped to at least 1 to avoid dividing by zero.
        NatalGl.u(shader, "Aspecto", new float[]{(float) alvo.f_83915_ / Math.max(1, alvo.f_83916_)});
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0, copia.m_83975_());
        try {
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The corners lie at clip-space ±1 with UVs from 0 to 1, so the quad covers the screen
            // without a projection.
            b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }
}
