/*
 * Draws a large sphere around the camera, additively, with the sky web shader while the crack or
 * est value is visible. When shaders are registered, the callback stores the shader, clears the
 * failure flag and queues limpar on the client thread, so desenhar rebuilds the sphere lazily
 * through montar. desenhar checks ativa and the visibility gates, uploads the uniforms, draws with
 * the camera rotation only and restores blend state in a finally block. Any runtime or linkage
 * error sets falhou, which turns the web off until the next shader registration.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A TEIA do ceu: uma esfera grande em volta da camera, desenhada aditiva com o shader da teia
 * enquanto ha racha ou est no ceu.
 */
final class AmMundoCeuTeia {

    private AmMundoCeuTeia() {}

    /**
     * Enabled unless the system property is "false" in any case; an absent property counts as
     * enabled.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.ceu.teia", "true"));

    /**
     * Null until the registration callback runs, which keeps ativa false.
     */
    static volatile ShaderInstance TEIA;
    static VertexBuffer esfera;
    static int avisos;
    /**
     * Set by a draw failure; only the shader registration callback clears it.
     */
    static boolean falhou;

    /** Solta a esfera; ela volta a montar-se no proximo desenho. */
    static void limpar() {
        if (esfera != null) {
            esfera.close();
        }
        esfera = null;
    }

    static boolean ativa() {
        return LIGADO && TEIA != null && !falhou && !AmPalco.shaderPack();
    }

    static void montar() {
        // Built once; limpar sets it back to null to force a rebuild.
        if (esfera != null) return;
        /* esfera de raio 880 em quads de longitude x latitude */
        int W = 48, H = 24;
        // 48·24 quads with 4 vertices each at 12 bytes per vertex gives 55296 bytes.
        BufferBuilder b = new BufferBuilder(W * H * 4 * 12);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                double[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (double[] c : q) {
                    // th spans longitude 0..2π over the columns, so i+1 = W closes the seam at 2π;
                    // ph runs 0..π from the top pole (y = 880) to the bottom (y = −880).
                    double th = c[0] / W * Math.PI * 2.0, ph = c[1] / H * Math.PI;
                    b.m_5483_((float) (880.0 * Math.sin(ph) * Math.cos(th)), (float) (880.0 * Math.cos(ph)),
                            (float) (880.0 * Math.sin(ph) * Math.sin(th))).m_5752_();
                }
            }
        }
        esfera = new VertexBuffer(VertexBuffer.Usage.STATIC);
        esfera.m_85921_();
        esfera.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
    }

    /**
     * Desenha a teia; numa falha, desliga-a ate o proximo recarregamento dos shaders.
     */
    static void desenhar() {
        if (!ativa()) return;
        double racha = AmMundoCeu.racha;
        double est = AmMundoCeu.est;
        if (racha + est < 0.02) return;
        // From est 0.975 up, the web is no longer drawn.
        if (est >= 0.975) return;
        // Example: aur = 1 and noite = 0.25 give 1 − 0.75 = 0.25, which is then scaled by 1 −
        // gelo, so gelo = 1 hides the web entirely.
        double vis = AmMundo.clamp(1.0 - AmMundoCeu.aur * (1.0 - AmMundoCeu.noite), 0.0, 1.0) * (1.0 - AmMundoCeu.gelo);
        if (vis <= 0.004) return;
        try {
            montar();
            ShaderInstance s = TEIA;
            /* so a rotacao da camera: a esfera acompanha a camera */
            Matrix4f vista = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
            float[] E = AmMundoCeu.ECL;
            AmPalcoGl.u(s, "EclDir", E[0], E[1], E[2]);
            AmPalcoGl.u(s, "Racha", new float[]{(float) racha});
            AmPalcoGl.u(s, "Est", new float[]{(float) est});
            AmPalcoGl.u(s, "EclEsc",
                    new float[]{(float) Math.max(0.05, AmNoiteVolume.eclipseEscala() * AmDragao.eclipseEscala())});
            // Wrapping the clock at 3600 keeps the float time small enough to stay precise.
            AmPalcoGl.u(s, "Tempo", new float[]{(float) (AmMundo.relogio % 3600.0)});
            AmPalcoGl.u(s, "Vis", new float[]{(float) vis});

            boolean hdr = AmCorridaHdr.abrir();
            AmPalcoGl.u(s, "Hdr", new float[]{hdr ? 1f : 0f});
            try {
                RenderSystem.disableCull();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.setShader(() -> s);
                ChampionsBlend.prime(() -> s);
                RenderSystem.enableBlend();
                /* aditivo: GL_ONE, GL_ONE */
                RenderSystem.blendFunc(1, 1);
                esfera.m_85921_();
                esfera.m_253207_(vista, proj, s);
                VertexBuffer.m_85931_();
            } finally {
                // Runs even when the draw throws, so the HDR target opened above is always closed.
                if (hdr) AmCorridaHdr.fechar(1.45);
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
            }
        } catch (RuntimeException | LinkageError f) {
            falhou = true;
            // Logs the first failure and then every 600th.
            if (avisos++ % 600 == 0) {
                AmCliente.LOG.warn("[Amanhecer] a teia do céu falhou (o sprite do G2 volta até o próximo "
                        + "recarregamento): {}", f.toString());
            }
        }
    }

    /** O shader da teia. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {

        private Shaders() {}

        @SubscribeEvent
        public static void registrarTeia(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "amanhecer_ceu_teia", DefaultVertexFormat.f_85814_, s -> {
                TEIA = s;
                falhou = false;
            });
            /* a esfera e refeita na thread do cliente depois do recarregamento */
            Minecraft.m_91087_().execute(AmMundoCeuTeia::limpar);
        }
    }
}
