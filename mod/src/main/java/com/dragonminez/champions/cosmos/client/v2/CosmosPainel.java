package com.dragonminez.champions.cosmos.client.v2;

import com.dragonminez.champions.client.GlPixels;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Uma textura RGBA8 (ou RGBA16F, em HDR) presa a um framebuffer, onde um
 * programa pinta em tela cheia. Criada e solta sempre na render thread.
 */
final class CosmosPainel {

    final int tex;
    final int fbo;
    final int w;
    final int h;
    /** Se a textura foi criada em RGBA16F. */
    final boolean hdr;

    private CosmosPainel(int tex, int fbo, int w, int h, boolean hdr) {
        this.tex = tex;
        this.fbo = fbo;
        this.w = w;
        this.h = h;
        this.hdr = hdr;
    }

    /** Cria o painel limpo de preto, devolvendo depois o estado de GL anterior. */
    static CosmosPainel criar(int w, int h, boolean hdr) {
        RenderSystem.assertOnRenderThreadOrInit();
        // Saves the texture binding, framebuffer, viewport and clear colour, because all of them
        // are changed below and restored in finally.
        int texAntes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int fboAntes = GlStateManager.getBoundFramebuffer();
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        float[] cor = new float[4];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, cor);
        // Id handed back by GlStateManager._genTexture; it must be deleted by every failure path
        // below.
        int tex = GlStateManager._genTexture();
        // -1 até o framebuffer existir: só um id válido é apagado no erro.
        int fbo = -1;
        try {
            GlStateManager._bindTexture(tex);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Só o nível base por enquanto.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            // The value returned here is handed back in finally, even if the upload throws.
            int desempacotar = GlPixels.desempacotar(4);
            try {
                // The null buffer only allocates storage, so the contents are undefined until the
                // clear below.
                GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, hdr ? GL30.GL_RGBA16F : GL11.GL_RGBA8,
                        w, h, 0, GL11.GL_RGBA, hdr ? GL11.GL_FLOAT : GL11.GL_UNSIGNED_BYTE, (IntBuffer) null);
            } finally {
                GlPixels.devolverDesempacote(desempacotar);
            }

            fbo = GlStateManager.glGenFramebuffers();
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, tex, 0);
            int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            // An incomplete framebuffer, such as an unsupported format, throws. The catch below
            // then frees both ids.
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("framebuffer do panorama incompleto: " + status);
            }
            GL11.glViewport(0, 0, w, h);
            // A textura nova do driver pode vir com lixo: começa preta.
            GL11.glClearColor(0f, 0f, 0f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            return new CosmosPainel(tex, fbo, w, h, hdr);
        } catch (RuntimeException e) {
            // Generated ids are positive. A value of -1 means the framebuffer was never created.
            if (fbo > 0) {
                GlStateManager._glDeleteFramebuffers(fbo);
            }
            GlStateManager._deleteTexture(tex);
            // Rethrown after cleanup so the caller can mark the item as failed.
            throw e;
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboAntes);
            GlStateManager._bindTexture(texAntes);
            GL11.glViewport(vp[0], vp[1], vp[2], vp[3]);
            GL11.glClearColor(cor[0], cor[1], cor[2], cor[3]);
        }
    }

    /**
     * Frees both ids. The painel must not be used afterwards.
     */
    void soltar() {
        RenderSystem.assertOnRenderThreadOrInit();
        // Cada exclusão isolada: a falha de uma não impede a outra.
        try {
            GlStateManager._glDeleteFramebuffers(fbo);
        } catch (RuntimeException e) {
        }
        try {
            GlStateManager._deleteTexture(tex);
        } catch (RuntimeException e) {
        }
    }
}
