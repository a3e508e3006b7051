package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * A camada HDR da luz da corrida: entre {@link #abrir()} e {@link #fechar(double)} a luz aditiva
 * vai para um alvo de 16 bits por canal (sem saturar em 1); ao fechar, o alvo volta para a tela
 * com o tom da exposição dada.
 */
final class AmCorridaHdr {

    private AmCorridaHdr() {
    }

    /** A camada HDR: sempre ligada. */
    static final boolean HDR_JVM = true;

    static RenderTarget alvo;
    static boolean aberto;
    static int aberturas, falhas;
    static double ultimaExposicao = Double.NaN;

    /** A camada pode ser usada: ligada, com o shader de tom e sem shader pack. */
    static boolean ligado() {
        return HDR_JVM && AmCorridaGl.HDR != null && !AmPalco.shaderPack();
    }

    /** Entre abrir e fechar. */
    static boolean aberto() {
        return aberto;
    }

    /**
     * Passa a desenhar no alvo HDR (do tamanho da tela, com a profundidade da cena). Devolve se
     * abriu; só quem abriu fecha.
     */
    static boolean abrir() {
        if (aberto || !ligado()) return false;
        try {
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            if (alvo == null || alvo.f_83915_ != main.f_83915_ || alvo.f_83916_ != main.f_83916_) {
                if (alvo != null) alvo.m_83930_();
                alvo = new AmTelaPos.Alvo16(main.f_83915_, main.f_83916_);
            }
            alvo.m_83931_(0f, 0f, 0f, 0f);
            alvo.m_83954_(Minecraft.f_91002_);
            alvo.m_83945_(main);
            alvo.m_83947_(true);
            aberto = true;
            aberturas++;
            return true;
        } catch (RuntimeException | LinkageError e) {
            falhas++;
            return false;
        }
    }

    /** Volta para a tela, somando a luz do alvo HDR com o tom da exposição. */
    static void fechar(double exposicao) {
        if (!aberto) return;
        aberto = false;
        ultimaExposicao = exposicao;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        main.m_83947_(true);
        ShaderInstance s = AmCorridaGl.HDR;
        if (s == null || alvo == null) return;
        try {
            RenderSystem.setShader(() -> s);
            RenderSystem.setShaderTexture(0, alvo.m_83975_());
            AmPalcoGl.u(s, "Exposicao", new float[]{(float) exposicao});
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(1, 1);
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            bb.m_5483_(-1f, -1f, 0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 0f).m_5752_();
            bb.m_5483_(1f, -1f, 0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 0f).m_5752_();
            bb.m_5483_(1f, 1f, 0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 1f).m_5752_();
            bb.m_5483_(-1f, 1f, 0f).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 1f).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
        } catch (RuntimeException | LinkageError e) {
            falhas++;
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
        }
    }

    /** Uma linha da auditoria. */
    static String auditInfo() {
        return String.format(Locale.ROOT, "hdr %s aberto=%s alvo=%s aberturas=%d falhas=%d exp=%.2f",
                ligado() ? "on" : "off", aberto, alvo == null ? "-" : alvo.f_83915_ + "x" + alvo.f_83916_,
                aberturas, falhas, ultimaExposicao);
    }
}
