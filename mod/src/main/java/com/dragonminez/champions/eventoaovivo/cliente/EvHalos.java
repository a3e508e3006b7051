package com.dragonminez.champions.eventoaovivo.cliente;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Halos aditivos: quads com textura radial na cor da regra, ancorados em ossos de
 * energia (velas, pupilas, coroas de chama, alma dos olhos, esfera do corpo).
 * Todos os halos do quadro saem numa única draw.
 */
public final class EvHalos {

    private EvHalos() {}

    /** Regra: prefixo do osso, modelo e variante opcionais (null = qualquer), e a assinatura da luz. */
    record Regra(String prefixo, String modelo, String variante,
                 float r, float g, float b, float tamanho, float forca) {}

    /** Mais específicas primeiro. tamanho*raioDoModelo e forca*brilho definem o resultado. */
    static final List<Regra> REGRAS = List.of(
            new Regra("vela_chama", null, null,        1.0f, 0.70f, 0.32f, 3.6f, 0.85f),
            new Regra("pupila_", "rei_rosto", null,    1.0f, 0.66f, 0.20f, 3.8f, 1.15f),
            new Regra("coroa_chama", "rei_rosto", null, 1.0f, 0.60f, 0.18f, 3.2f, 1.0f),
            new Regra("pupila_", null, null,           1.0f, 0.62f, 0.18f, 2.6f, 0.9f),
            new Regra("coroa_chama", null, null,       1.0f, 0.55f, 0.16f, 2.4f, 0.7f),
            new Regra("alma_olhos", null, null,        0.37f, 0.96f, 1.0f, 3.0f, 0.55f),
            new Regra("lanterna_corpo", null, null,    1.0f, 0.78f, 0.38f, 2.8f, 0.8f),
            new Regra("esfera_corpo", null, null,      1.0f, 0.60f, 0.20f, 1.7f, 0.45f),
            new Regra("elo", "dragao_elo", "dourado", 1.0f, 0.80f, 0.33f, 1.7f, 0.42f));

    record Halo(float x, float y, float z, float raio, float r, float g, float b, float a) {}

    private static final List<Halo> QUADRO = new ArrayList<>();
    public static volatile boolean LIGADO = true;

    /** Primeira regra que casa com o osso, ou null. */
    static Regra regra(String osso, String modelo, String variante) {
        if (!LIGADO || osso == null) return null;
        // The first match wins. A generic rule placed above a model-specific one with the same
        // prefix would hide it, as generic pupila_ would hide the rei_rosto one.
        for (Regra r : REGRAS) {
            if (!osso.startsWith(r.prefixo())) continue;
            // A null model or variant in the rule matches anything. A non-null one never matches a
            // null argument.
            if (r.modelo() != null && !r.modelo().equals(modelo)) continue;
            if (r.variante() != null && !r.variante().equals(variante)) continue;
            return r;
        }
        return null;
    }

    /**
     * Registra o halo do osso: centro e raio levados pela pose atual. brilho escala
     * a força do halo; abaixo de 0.02 nada entra.
     */
    static void colher(Regra r, PoseStack ps, Vector3f centroModelo, float tamanhoModelo, double brilho) {
        // A brightness of 0.02 or less adds nothing. Above that, brightness scales the alpha up to
        // a 1.5 multiplier.
        if (brilho <= 0.02) return;
        Matrix4f m = ps.m_85850_().m_252922_();
        Vector4f c = m.transform(new Vector4f(centroModelo.x(), centroModelo.y(), centroModelo.z(), 1.0f));
        // Raio: comprimento transformado de tamanhoModelo ao longo de x.
        Vector4f e = m.transform(new Vector4f(centroModelo.x() + tamanhoModelo, centroModelo.y(), centroModelo.z(), 1.0f));
        // The radius is measured in the space the pose leads to. It is the length of the
        // transformed x-axis offset, times the rule's size. Example: a uniform scale of 2 and
        // tamanhoModelo 0.5 give 1.0. With vela_chama's 3.6 that becomes 3.6.
        float raio = (float) Math.sqrt((e.x - c.x) * (e.x - c.x) + (e.y - c.y) * (e.y - c.y)
                + (e.z - c.z) * (e.z - c.z)) * r.tamanho();
        // The negated comparison also drops a NaN radius. At 600 entries bone halos stop, but
        // world halos (cap 900) still get room.
        if (!(raio > 0.0001f) || QUADRO.size() > 600) return;
        // Example: forca 1.15 with brilho 2 gives 1.15 * 1.5 = 1.725, clamped to 1.2.
        float a = (float) Math.min(1.2, r.forca() * Math.min(1.5, brilho));
        QUADRO.add(new Halo(c.x, c.y, c.z, raio, r.r(), r.g(), r.b(), a));
    }

    /**
     * Halo em coordenada de mundo, levada pela matriz de vista; entra na mesma
     * lista do quadro.
     */
    static void colherMundo(double dx, double dy, double dz, float raio, float r, float g, float b, float a) {
        if (!LIGADO || QUADRO.size() > 900) return;
        Matrix4f v = EvVisual.vista;
        if (v == null) return;
        Vector4f c = v.transform(new Vector4f((float) dx, (float) dy, (float) dz, 1.0f));
        // The radius is used as given, not scaled by the view matrix, and no brightness threshold
        // applies.
        QUADRO.add(new Halo(c.x, c.y, c.z, raio, r, g, b, Math.min(1.2f, a)));
    }

    // ===== Textura: disco radial, gerado uma vez =====

    static final ResourceLocation TEXTURA = new ResourceLocation("dragonminez", "evento/halo");
    private static boolean registrada;

    /** Disco branco: alfa forte no núcleo, caindo suave até a borda. */
    static void textura() {
        if (registrada) return;
        int n = 64;
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, n, n, false);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                double dx = (x + 0.5) / n * 2.0 - 1.0;
                double dy = (y + 0.5) / n * 2.0 - 1.0;
                double d = Math.min(1.0, Math.sqrt(dx * dx + dy * dy));
                // Núcleo concentrado somado a uma queda mais larga.
                double v = 0.55 * Math.pow(1.0 - d, 6.0) + 0.45 * Math.pow(1.0 - d, 2.2);
                int a = (int) Math.round(255 * Math.max(0.0, Math.min(1.0, v)));
                img.m_84988_(x, y, (a << 24) | 0xFFFFFF);
            }
        }
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURA, new DynamicTexture(img));
        // This is set only after registration, so a failed attempt is tried again on the next
        // draw.
        registrada = true;
    }

    /** Uma draw aditiva para todos os halos do quadro; a lista é esvaziada no fim. */
    static void desenhar() {
        if (QUADRO.isEmpty()) return;
        try {
            textura();
            // State is read before any change so the finally block can restore exactly what the
            // caller had.
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean write = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            PoseStack mv = RenderSystem.getModelViewStack();
            mv.m_85836_();
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            try {
                RenderSystem.setShader(GameRenderer::m_172820_);
                RenderSystem.setShaderTexture(0, TEXTURA);
                RenderSystem.enableBlend();
                // Aditivo: SRC_ALPHA, ONE.
                RenderSystem.blendFunc(770, 1);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(515);
                // The depth test stays on so solid geometry in front hides the halos. Depth writes
                // are off so overlapping halos do not clip each other.
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                BufferBuilder b = Tesselator.m_85913_().m_85915_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                for (Halo h : QUADRO) {
                    float s = h.raio();
                    // Recua o quad na direção da câmera pelo próprio raio, para que
                    // não corte na geometria do osso que o ancora.
                    float k = (float) Math.max(0.05, 1.0
                            - s / Math.max(0.001,
                            Math.sqrt(h.x() * h.x() + h.y() * h.y() + h.z() * h.z())));
                    float x = h.x() * k;
                    float y = h.y() * k;
                    float z = h.z() * k;
                    float ss = s * k;
                    // Coordinates are already in view space and z is constant, so each quad lies
                    // across the view axis.
                    b.m_5483_(x - ss, y - ss, z).m_7421_(0f, 1f).m_85950_(h.r(), h.g(), h.b(), h.a()).m_5752_();
                    b.m_5483_(x + ss, y - ss, z).m_7421_(1f, 1f).m_85950_(h.r(), h.g(), h.b(), h.a()).m_5752_();
                    b.m_5483_(x + ss, y + ss, z).m_7421_(1f, 0f).m_85950_(h.r(), h.g(), h.b(), h.a()).m_5752_();
                    b.m_5483_(x - ss, y + ss, z).m_7421_(0f, 0f).m_85950_(h.r(), h.g(), h.b(), h.a()).m_5752_();
                }
                BufferUploader.m_231202_(b.m_231175_());
            } finally {
                mv.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.defaultBlendFunc();
                RenderSystem.depthMask(write);
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            }
        } catch (RuntimeException f) {
            EvFxRender.falhou("halos", f);
        } finally {
            // The list is cleared even after a failure, so a frame's halos never carry into the
            // next one.
            QUADRO.clear();
        }
    }
}
