package com.dragonminez.champions.natal.contador.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Desenho imediato da placa do contador: lotes de quads (4 vértices cada) em cor lisa ou com textura,
 * aditivos ou não, no espaço da placa ({@link #POSE}). Cada {@link #tex}/{@link #cor} fecha o lote
 * anterior; {@link #fim()} fecha o último.
 */
final class CtPlaca {

    private CtPlaca() {
    }

    /** Máximo de cristais de uma malha; cada cristal ocupa 7 floats. */
    static final int MAX_CRISTAIS = 260;

    /** Malha de cristais da borda da carta: os montados e a cópia visível no quadro. */
    static final class Malha {
        /** Quanto a quina chanfrada corta a borda de cima. */
        float corte;
        /** x, y, ângulo, comprimento, meia-largura, mistura da cor e limiar de revelação. */
        final float[] cristais = new float[MAX_CRISTAIS * 7];
        /** Os cristais revelados neste quadro (o 7º valor é o fator de alfa). */
        final float[] vista = new float[MAX_CRISTAIS * 7];
        int nCristais;
    }

    /** Pose da placa no quadro: os vértices passam por ela. */
    static final Matrix4f POSE = new Matrix4f();

    private static BufferBuilder lote;
    private static boolean comTextura;

    /** Abre um lote com a textura {@code textura}; {@code aditivo} soma a luz em vez de misturar. */
    static void tex(ResourceLocation textura, boolean aditivo) {
        fim();
        RenderSystem.setShaderTexture(0, textura);
        RenderSystem.setShader(GameRenderer::m_172820_);
        abrir(aditivo, true);
    }

    /** Abre um lote de cor lisa; {@code aditivo} soma a luz em vez de misturar. */
    static void cor(boolean aditivo) {
        fim();
        RenderSystem.setShader(GameRenderer::m_172811_);
        abrir(aditivo, false);
    }

    private static void abrir(boolean aditivo, boolean textura) {
        RenderSystem.enableBlend();
        if (aditivo) RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        else RenderSystem.defaultBlendFunc();
        comTextura = textura;
        lote = Tesselator.m_85913_().m_85915_();
        lote.m_166779_(VertexFormat.Mode.QUADS, textura ? DefaultVertexFormat.f_85819_ : DefaultVertexFormat.f_85815_);
    }

    /** Um vértice de cor; sem lote aberto, abre um de cor lisa. */
    static void vc(float x, float y, float z, float r, float g, float b, float a) {
        if (lote == null) cor(false);
        if (comTextura) lote.m_252986_(POSE, x, y, z).m_7421_(0.5f, 0.5f).m_85950_(r, g, b, a).m_5752_();
        else lote.m_252986_(POSE, x, y, z).m_85950_(r, g, b, a).m_5752_();
    }

    /** Quad centrado em (cx, cy) com meias-medidas {@code mw} × {@code mh} e a faixa de textura (u0, v0)-(u1, v1). */
    static void quad(float cx, float cy, float z, float mw, float mh, float u0, float v0, float u1, float v1,
                     float r, float g, float b, float a) {
        if (lote == null) cor(false);
        if (!comTextura) {
            vc(cx - mw, cy - mh, z, r, g, b, a);
            vc(cx + mw, cy - mh, z, r, g, b, a);
            vc(cx + mw, cy + mh, z, r, g, b, a);
            vc(cx - mw, cy + mh, z, r, g, b, a);
            return;
        }
        lote.m_252986_(POSE, cx - mw, cy - mh, z).m_7421_(u0, v1).m_85950_(r, g, b, a).m_5752_();
        lote.m_252986_(POSE, cx + mw, cy - mh, z).m_7421_(u1, v1).m_85950_(r, g, b, a).m_5752_();
        lote.m_252986_(POSE, cx + mw, cy + mh, z).m_7421_(u1, v0).m_85950_(r, g, b, a).m_5752_();
        lote.m_252986_(POSE, cx - mw, cy + mh, z).m_7421_(u0, v0).m_85950_(r, g, b, a).m_5752_();
    }

    /** Um rótulo pronto ({@link CtArte.Texto}) centrado em (x, y), com altura {@code altura}; nulo não desenha. */
    static void rotulo(CtArte.Texto texto, float x, float y, float altura, float alfa) {
        if (texto == null || alfa <= 0.002f) return;
        tex(texto.id(), false);
        quad(x, y, 0f, texto.aspecto() * altura * 0.5f, altura * 0.5f, 0, 0, 1, 1, 1f, 1f, 1f, alfa);
        fim();
    }

    /** Fecha e desenha o lote aberto, e volta a mistura padrão. */
    static void fim() {
        if (lote == null) return;
        BufferBuilder b = lote;
        lote = null;
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /** Hash determinístico em [0, 1) da semente com o sal. */
    static float h01(int semente, int sal) {
        int h = semente * 374761393 ^ sal * 668265263 ^ 0x5EED;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFFFF) / 16777216f;
    }

    static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
