/*
 * Keeps a private offscreen copy of the main render target's color and depth so aura passes can
 * sample the scene. prepare blits both at most once per frame number; markDrawn flags that the
 * screen has moved on, and refreshColor then recopies only the color. The first blit into each new
 * framebuffer and depth texture pair is checked for GL errors, and any runtime failure sets a
 * static broken flag. That flag makes available and prepare return false until destroy resets
 * every field.
 */
package com.dragonminez.champions.client.aura;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public final class ChampionsAuraDepth {

    private static TextureTarget copy;
    /**
     * Frame of the last full copy; ensure and destroy reset it so the next prepare blits again.
     */
    private static long copiedFrame = Long.MIN_VALUE;
    //A cor da cópia ficou para trás do que já foi desenhado na tela
    private static boolean colorStale;

    private static boolean broken;
    /**
     * Ids of the main framebuffer and depth texture whose blit last passed verifyBlit; -1 makes
     * the next prepare check again.
     */
    private static int checkedFbo = -1;
    private static int checkedDepth = -1;

    private ChampionsAuraDepth() {
    }

    //Sem falha anterior, sem shader pack e fora da qualidade baixa
    public static boolean available() {
        if (broken) return false;
        if (IrisCompat.isShaderPackInUse()) return false;
        return !"LOW".equals(ConfigManager.getUserConfig().getCinematicQuality());
    }

    //Copia cor e profundidade da cena no máximo uma vez por frame
    public static boolean prepare(long frame) {
        if (!available()) return false;

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return false;

        try {
            ensure(main);
            // A second call with the same frame returns true without blitting again.
            if (copiedFrame != frame) {
                //Alvo novo: confere os erros de GL do blit
                boolean check = main.f_83920_ != checkedFbo || main.m_83980_() != checkedDepth;
                // Draining first keeps errors left by earlier GL calls from being blamed on the
                // blit.
                if (check) drainGlErrors();
                blit(main, GlConst.GL_COLOR_BUFFER_BIT | GlConst.GL_DEPTH_BUFFER_BIT);
                if (check) verifyBlit(main);
                copiedFrame = frame;
                colorStale = false;
            }
            return true;
        } catch (RuntimeException e) {
            //Uma falha desliga a cópia até o próximo destroy
            broken = true;
            LogUtil.error(Env.CLIENT,
                    "Aura nova: a c\u00f3pia da cena falhou, sem volume nem calor: {}", e.toString());
            main.m_83947_(false);
            return false;
        }
    }

    //Recopia só a cor quando algo foi desenhado depois da cópia
    public static void refreshColor() {
        // Nothing happens until markDrawn has run after the last copy, and never while broken or
        // before prepare has made a copy.
        if (!colorStale || copy == null || broken) return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        //Tamanho diferente do da cópia: não copia
        if (main == null || main.f_83915_ != copy.f_83915_ || main.f_83916_ != copy.f_83916_) return;
        blit(main, GlConst.GL_COLOR_BUFFER_BIT);
        colorStale = false;
    }

    public static void markDrawn() {
        colorStale = true;
    }

    public static int depthTexture() {
        // 0 means no texture until prepare has created the copy.
        return copy != null ? copy.m_83980_() : 0;
    }

    public static int colorTexture() {
        return copy != null ? copy.m_83975_() : 0;
    }

    public static void destroy() {
        //Fora da thread de render, agenda para ela
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(ChampionsAuraDepth::destroy);
            return;
        }
        if (copy != null) copy.m_83930_();
        copy = null;
        copiedFrame = Long.MIN_VALUE;
        colorStale = false;
        // Clearing broken is the only way available can report true again after a failure.
        broken = false;
        checkedDepth = -1;
        checkedFbo = -1;
    }

    private static void ensure(RenderTarget main) {
        boolean stencil = main.isStencilEnabled();
        //Stencil diferente pede um alvo novo, não só um resize
        if (copy != null && copy.isStencilEnabled() != stencil) {
            copy.m_83930_();
            copy = null;
        }

        if (copy == null) {
            // The copy matches main's size and is created with a depth attachment, so the depth
            // blit has a destination.
            copy = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            if (stencil) copy.enableStencil();
            copy.m_83936_(GlConst.GL_LINEAR);
            // A new or resized copy holds nothing valid, so the frame marker is reset; prepare
            // calls ensure first, so it blits in that same call.
            copiedFrame = Long.MIN_VALUE;
            main.m_83947_(false);
        } else if (copy.f_83915_ != main.f_83915_ || copy.f_83916_ != main.f_83916_) {
            copy.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            copy.m_83936_(GlConst.GL_LINEAR);
            copiedFrame = Long.MIN_VALUE;
            main.m_83947_(false);
        }
    }

    private static void verifyBlit(RenderTarget main) {
        // Only one error is read; the drain before the blit means it comes from the binds and
        // blit.
        int error = GlStateManager._getError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("o blit da cena para a c\u00f3pia deu o erro de GL 0x"
                    + Integer.toHexString(error));
        }
        checkedFbo = main.f_83920_;
        checkedDepth = main.m_83980_();
    }

    private static void drainGlErrors() {
        // At most 16 reads, so a context that keeps reporting errors cannot hang the loop.
        for (int i = 0; i < 16; i++) {
            if (GlStateManager._getError() == GL11.GL_NO_ERROR) return;
        }
    }

    private static void blit(RenderTarget main, int mask) {
        GlStateManager._glBindFramebuffer(GlConst.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GlConst.GL_DRAW_FRAMEBUFFER, copy.f_83920_);
        // Source and copy have equal sizes after ensure, so nothing is scaled; GL_NEAREST is
        // required when the mask includes depth.
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, copy.f_83915_, copy.f_83916_, mask, GlConst.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GlConst.GL_FRAMEBUFFER, 0);
        main.m_83947_(false);
    }
}
