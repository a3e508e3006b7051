package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * O passe de pós-processamento da tela do Amanhecer: a cena é copiada, o composto
 * ({@code amanhecer_tela}) lê a cópia com os parâmetros do quadro ({@link AmTela.Params}) e
 * escreve de volta na tela. Aqui também moram os alvos de 16 bits, os passes auxiliares e o
 * borrão de movimento da câmera.
 */
final class AmTelaPos {

    private AmTelaPos() {
    }

    static final String MOD = "dragonminez";
    /** Desligável pela JVM ({@code ...amanhecer.pos=false}): sem passe, o 2D de reserva. */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.pos", "true"));

    /** O composto deste quadro gravou o texto do cartão na tela. */
    static boolean gravouTexto;

    static PostPass comp;
    static RenderTarget cena;
    static int raiosW = -1, raiosH = -1;
    static boolean falhou;

    /** Alvo de cor com 16 bits por canal (luz acima de 1 não satura), sem profundidade própria. */
    static final class Alvo16 extends TextureTarget {
        Alvo16(int w, int h) {
            super(Math.max(1, w), Math.max(1, h), false, Minecraft.f_91002_);
            m_83936_(GL11.GL_LINEAR);
        }
    }

    /** Um passe de pós {@code nome} (programa do mod) lendo {@code de} e escrevendo em {@code para}. */
    static PostPass passe(String nome, RenderTarget de, RenderTarget para) throws IOException {
        return new PostPass(Minecraft.m_91087_().m_91098_(), MOD + ":" + nome, de, para);
    }

    /** Copia a cor de {@code de} para {@code para} (redimensionando {@code para} se preciso). */
    static void copiar(RenderTarget de, RenderTarget para) {
        if (para.f_83915_ != de.f_83915_ || para.f_83916_ != de.f_83916_)
            para.m_83941_(de.f_83915_, de.f_83916_, Minecraft.f_91002_);
        de.m_83947_(false);
        int fboDe = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        para.m_83947_(false);
        int fboPara = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fboDe);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fboPara);
        GL30.glBlitFramebuffer(0, 0, de.f_83915_, de.f_83916_, 0, 0, de.f_83915_, de.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        de.m_83947_(true);
    }

    /** O composto carregou e pode rodar (sem shader pack, que tem o seu próprio pós). */
    static boolean ativo() {
        return LIGADO && !falhou && comp != null && !AmJanela.shaderPack();
    }

    /** Prepara o composto e a cópia da cena no primeiro uso. */
    static void aquecer(Minecraft mc) {
        fechar();
        falhou = false;
        if (!LIGADO) return;
        try {
            RenderTarget main = mc.m_91385_();
            cena = new Alvo16(main.f_83915_, main.f_83916_);
            comp = passe("amanhecer_tela", cena, main);
        } catch (IOException | RuntimeException e) {
            falhou = true;
            AmCliente.LOG.warn("[Amanhecer] the screen pass did not load (2D fallback): {}", e.toString());
            fechar();
        }
    }

    static void fechar() {
        raiosW = raiosH = -1;
        if (comp != null) try { comp.close(); } catch (RuntimeException e) { /* tolerante */ }
        if (cena != null) try { cena.m_83930_(); } catch (RuntimeException e) { /* tolerante */ }
        comp = null;
        cena = null;
    }

    /** Roda o composto com os parâmetros do quadro, se algum efeito pede. */
    static void compor(Minecraft mc, AmTela.Params P) {
        gravouTexto = false;
        if (P == null || !ativo()) return;
        RenderTarget main = mc.m_91385_();
        if (!P.precisa() && P.texto == null) return;
        // os alvos dos raios só são refeitos quando a tela muda de tamanho
        if (main.f_83915_ != raiosW || main.f_83916_ != raiosH) {
            raiosW = main.f_83915_;
            raiosH = main.f_83916_;
            AmTelaRaios.preparar(main, raiosW, raiosH);
        }
        copiar(main, cena);
        EffectInstance e = comp.m_110074_();
        AmTelaRaios.antesDoComp(e, P);
        uniformes(e, P, main.f_83915_, main.f_83916_);
        comp.m_110065_(0f);
        main.m_83947_(true);
        gravouTexto = P.texto != null && P.textoK > 0.001;
    }

    static void u(EffectInstance e, String n, double v) { e.m_108960_(n).m_5985_((float) v); }

    static void u(EffectInstance e, String n, double[] v) {
        Uniform x = e.m_108960_(n);
        if (v.length == 2) x.m_7971_((float) v[0], (float) v[1]);
        else x.m_5889_((float) v[0], (float) v[1], (float) v[2]);
    }

    static void u(EffectInstance e, String n, float[] v) {
        Uniform x = e.m_108960_(n);
        switch (v.length) {
            case 2 -> x.m_7971_(v[0], v[1]);
            case 3 -> x.m_5889_(v[0], v[1], v[2]);
            case 4 -> x.m_5805_(v[0], v[1], v[2], v[3]);
            default -> x.m_5941_(v);
        }
    }

    static void uniformes(EffectInstance e, AmTela.Params P, int W, int H) {
        u(e, "Tela", new double[]{W, H});
        u(e, "T", P.t);
        u(e, "Quente", P.quente); u(e, "Frio", P.frio); u(e, "Vinheta", P.vinheta);
        u(e, "Preto", P.preto); u(e, "Letter", P.letter); u(e, "Aberr", P.aberr);
        u(e, "Imp", P.imp); u(e, "ImpNivel", P.impNivel); u(e, "ImpOuro", P.impOuro);
        u(e, "ImpSem", P.impSem); u(e, "ImpFase", P.impFase); u(e, "ImpVio", P.impVio); u(e, "ImpC", P.impC);
        u(e, "Flash", P.flash); u(e, "FlashCor", P.flashCor); u(e, "FlashC", P.flashC);
        e.m_108960_("Tr").m_142617_(P.tr);
        u(e, "TrK", P.trK); u(e, "TrU", P.trU); u(e, "TrT", P.trT); u(e, "TrC", P.trC); u(e, "TrCor", P.trCor);
        u(e, "GeloTr", P.geloTr);
        u(e, "Chic", P.chic); u(e, "ChicFase", P.chicFase); u(e, "ChicDir", P.chicDir);
        e.m_108960_("MbTaps").m_142617_(P.mbTaps);
        if (P.mb != null) {
            u(e, "MbM3", P.mb.m3().length == 9 ? toF(P.mb.m3()) : new float[9]);
            u(e, "MbTv", P.mb.tv()); u(e, "MbTan", P.mb.tan());
            u(e, "MbPx", P.mb.px()); u(e, "MbEsc", P.mb.esc()); u(e, "MbVc", new double[]{P.mb.vcx(), P.mb.vcy()});
        } else u(e, "MbPx", 0);
        u(e, "Gelo", P.gelo); u(e, "GeloOpac", P.geloOpac); u(e, "Racha", P.racha);
        u(e, "Respiro", P.respiro); u(e, "RespFase", P.respFase);
        u(e, "Lente", P.lente); u(e, "LenteC", P.lenteC); u(e, "Rad", P.rad); u(e, "RadC", P.radC);
        u(e, "SmS", P.smS); u(e, "SmR", P.smR); u(e, "SmW", P.smW); u(e, "SmAmp", P.smAmp); u(e, "SmLuz", P.smLuz);
        u(e, "SmC", P.smC); u(e, "SmCor", P.smCor); u(e, "Sacode", P.sacode);
        u(e, "Tn", P.tn); u(e, "TnS", P.tnS); u(e, "TnC", P.tnC); u(e, "TnCor", P.tnCor);
        u(e, "Fl", P.fl); u(e, "FlPulso", P.flPulso); u(e, "FlRaio", P.flRaio); u(e, "FlC", P.flC); u(e, "FlCor", P.flCor);
        u(e, "Ou", P.ou); u(e, "OuPo", P.ouPo); u(e, "OuC", P.ouC);
        u(e, "Ap", P.ap); u(e, "ApPulso", P.apPulso); u(e, "ApS", P.apS); u(e, "ApR", P.apR); u(e, "ApOlhos", P.apOlhos);
        u(e, "Parado", P.parado); u(e, "ParadoOuro", P.paradoOuro);
        u(e, "TextoK", P.texto == null ? 0 : P.textoK);
    }

    static float[] toF(double[] d) {
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) f[i] = (float) d[i];
        return f;
    }

    // ── borrão de movimento da câmera ──────────────────────────────

    static Matrix3f rotAntes;
    static Vec3 posAntes;

    /**
     * O borrão de movimento deste quadro a partir do giro e do passo da câmera desde o quadro
     * anterior; null quando o centro da tela anda menos de 0,75 px.
     */
    static AmTela.MBlur blur(double W, double H) {
        Matrix3f rot = new Matrix3f();
        AmTela.vista.get3x3(rot);
        Vec3 pos;
        try { pos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_(); }
        catch (RuntimeException | LinkageError e) { pos = Vec3.f_82478_; }
        Matrix3f antes = rotAntes;
        Vec3 pAntes = posAntes;
        rotAntes = rot;
        posAntes = pos;
        if (antes == null || pAntes == null) return null;
        // giro de agora para antes, no espaço da vista
        Matrix3f d = new Matrix3f(antes).mul(new Matrix3f(rot).invert());
        Vector3f frente = d.transform(new Vector3f(0f, 0f, -1f));
        Vector3f passo = rot.transform(new Vector3f((float) (pAntes.f_82479_ - pos.f_82479_),
                (float) (pAntes.f_82480_ - pos.f_82480_), (float) (pAntes.f_82481_ - pos.f_82481_)));
        Matrix4f proj = AmTela.proj;
        double fx = proj.m00(), fy = proj.m11();
        double z = Math.min(-1e-3, frente.z());
        double vcx = -frente.x() / z * fx * 0.5, vcy = -frente.y() / z * fy * 0.5;
        double px = Math.hypot(vcx * W, vcy * H);
        if (!(px >= 0.75) || px > 1e4) return null;
        double l = Math.hypot(vcx, vcy);
        double[] m3 = {d.m00(), d.m01(), d.m02(), d.m10(), d.m11(), d.m12(), d.m20(), d.m21(), d.m22()};
        return new AmTela.MBlur(m3, new double[]{passo.x(), passo.y(), passo.z()},
                new double[]{vcx / l, vcy / l}, px, 1.0, vcx, vcy);
    }

    /** Para onde o chicote varre: o ângulo do evento ("ang", graus) ou o movimento da câmera. */
    static double[] dirChicote(AmCliente.EvAtivo ev, AmTela.MBlur mb) {
        double ang = ev.e().num("ang", Double.NaN);
        if (!Double.isNaN(ang)) return new double[]{Math.cos(Math.toRadians(ang)), Math.sin(Math.toRadians(ang))};
        if (mb != null && mb.px() > 0.5) return new double[]{mb.tan()[0], mb.tan()[1]};
        return new double[]{1, 0};
    }
}
