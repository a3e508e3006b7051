package com.dragonminez.champions.realidades.cliente.cena;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.LoggerFactory;

/**
 * Cópia do framebuffer principal numa textura fora de tela, que o pincel usa
 * como textura 0.
 *
 * <p>Qualquer falha desliga a captura pelo resto da sessão, com um aviso no log
 * e o framebuffer principal devolvido como alvo de escrita.
 */
@OnlyIn(Dist.CLIENT)
public final class QuadroCongelado {

    private static TextureTarget alvo;
    private static boolean pronto;
    /**
     * Nothing here resets falhou, so after one failure capturar returns immediately.
     */
    private static boolean falhou;

    private QuadroCongelado() {
    }

    /** Copia o framebuffer principal para o quadro congelado. */
    public static void capturar() {
        if (falhou) return;
        try {
            RenderSystem.assertOnRenderThread();
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget principal = mc.m_91385_();
            int w = principal.f_83915_;
            int h = principal.f_83916_;
            // A zero-size framebuffer skips the capture without touching pronto, so an earlier
            // frame stays usable.
            if (w <= 0 || h <= 0) return;
            // The target is rebuilt only when the main size changes. Otherwise it is reused
            // between captures.
            if (alvo == null || alvo.f_83915_ != w || alvo.f_83916_ != h) {
                if (alvo != null) alvo.m_83930_();
                alvo = new TextureTarget(w, h, false, Minecraft.f_91002_);
                alvo.m_83936_(GL11.GL_LINEAR);
            }
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, principal.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, alvo.f_83920_);
            // Source and target have the same size, so this is a 1:1 copy with no scaling.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // The raw binds leave framebuffer 0 bound. The call below restores the main target for
            // the rest of the frame.
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            // Devolve o framebuffer principal como alvo de escrita.
            principal.m_83947_(true);
            pronto = true;
        } catch (RuntimeException | LinkageError erro) {
            // Desliga a captura pelo resto da sessão; o aviso sai uma vez.
            falhou = true;
            pronto = false;
            LoggerFactory.getLogger("DMZ/RealidadesCenas")
                    .warn("quadro congelado desligado nesta sessão: {}", erro.toString());
            try {
                Minecraft.m_91087_().m_91385_().m_83947_(true);
            } catch (RuntimeException ainda) {
            }
        }
    }

    /** Id da textura do quadro congelado (-1 enquanto não há quadro). */
    public static int textura() {
        return pronto && alvo != null ? alvo.m_83975_() : -1;
    }

    /** Há um quadro congelado válido para o pincel usar? */
    public static boolean pronto() {
        return pronto && alvo != null;
    }

    /** Invalida o quadro; a textura fica para ser reaproveitada. */
    public static void soltar() {
        // alvo is kept, so the next capture at the same size skips allocation.
        pronto = false;
    }

    /** Invalida o quadro e libera a textura. */
    public static void liberar() {
        pronto = false;
        if (alvo != null) {
            try {
                alvo.m_83930_();
            } catch (RuntimeException ignorado) {
            }
            alvo = null;
        }
    }
}
