/*
 * Holds the five shaders of the run, which are filled in when the client registers shaders on the
 * mod bus, and uses the ESFERA one to draw the energy sphere. The sphere is a square that faces
 * the camera, built in view space around the projected centre, and the shader fills it in from
 * uniforms set just before the draw. The draw swaps in the frame's projection and changes the
 * model-view stack. It restores both, and the default blend, in a finally block, so a failed draw
 * leaves the render state as it was.
 */
package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Os shaders da corrida (fitas claras e escuras, a esfera de energia, os sprites e o tom do HDR)
 * e o desenho da esfera: um quadrado de frente para a câmera que o shader preenche.
 */
final class AmCorridaGl {

    private AmCorridaGl() {
    }

    /**
     * Each field stays null until its registration callback runs, so every user must check for
     * null. Volatile makes the value written by the callback visible to the thread that draws.
     */
    static volatile ShaderInstance FITA;
    static volatile ShaderInstance FITA_ESC;
    static volatile ShaderInstance ESFERA;
    static volatile ShaderInstance SPRITE;
    static volatile ShaderInstance HDR;

    /**
     * Listens only on the client side and on the mod bus, where RegisterShadersEvent is posted.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {

        private Shaders() {
        }

        @SubscribeEvent
        public static void registrarAmCorridaGl(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_corrida_fita", DefaultVertexFormat.f_85818_, s -> FITA = s);
            AmPalcoGl.registrar(e, "am_corrida_fita_esc", DefaultVertexFormat.f_85818_, s -> FITA_ESC = s);
            AmPalcoGl.registrar(e, "am_corrida_esfera", DefaultVertexFormat.f_85818_, s -> ESFERA = s);
            AmPalcoGl.registrar(e, "am_corrida_sprite", DefaultVertexFormat.f_85818_, s -> SPRITE = s);
            AmPalcoGl.registrar(e, "am_corrida_hdr", DefaultVertexFormat.f_85818_, s -> HDR = s);
        }
    }

    /**
     * A esfera de centro (cx,cy,cz) e raio r no espaço do palco: τ, lado, força k e pulso pu
     * animam o shader, girando em torno do eixo; a cor é linear. No modo reduzido o quadrado
     * cobre só o raio (sem a coroa).
     */
    static void esfera(AmPalcoQuadro q, double cx, double cy, double cz, double r, double tau, double lado,
                       double k, double pu, double[] cor, boolean reduzido, double exposicao) {
        // Read the field once, so the lambda given to setShader and the null check use the same
        // instance.
        ShaderInstance s = ESFERA;
        if (s == null || r <= 0 || k <= 0.002) return;
        float[] c = new float[3];
        q.naVista(cx, cy, cz, c);
        // A centre with view z above -0.05 is behind the camera or almost on it, and its square
        // would not show.
        if (c[2] > -0.05f) return; // atrás da câmera
        // The square's half-side: with r=2 it is 3.2, a 6.4-wide square that leaves room for the
        // crown, or 2 in reduced mode.
        float h = (float) (r * (reduzido ? 1.0 : 1.6));
        ColheitaDraw.fim();
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) exposicao});
        AmPalcoGl.u(s, "Tau", new float[]{(float) tau});
        AmPalcoGl.u(s, "Lado", new float[]{(float) lado});
        AmPalcoGl.u(s, "Forca", new float[]{(float) k});
        AmPalcoGl.u(s, "Pulso", new float[]{(float) pu});
        AmPalcoGl.u(s, "Cor", cor);
        AmPalcoGl.u(s, "Hdr", new float[]{AmCorridaHdr.aberto() ? 1f : 0f});
        RenderSystem.enableBlend();
        // Factors 1,1 add the sphere's light onto what is already drawn, so black pixels of the
        // shader leave the scene unchanged.
        RenderSystem.blendFunc(1, 1);
        RenderSystem.enableDepthTest();
        // Depth testing stays on, so terrain in front still hides the sphere, but the sphere
        // writes no depth and does not hide later effects.
        RenderSystem.depthMask(false);
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // The corners are already in view space, so only the frame's projection is needed here.
        // The vertex sorting is kept so it can be restored unchanged.
        RenderSystem.setProjectionMatrix(q.proj, ordem);
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            // Corners go counter-clockwise from bottom-left, with uv 0..1 for the shader and white
            // vertex colour so the colour comes only from the Cor uniform.
            bb.m_5483_(c[0] - h, c[1] - h, c[2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 0f).m_5752_();
            bb.m_5483_(c[0] + h, c[1] - h, c[2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 0f).m_5752_();
            bb.m_5483_(c[0] + h, c[1] + h, c[2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(1f, 1f).m_5752_();
            bb.m_5483_(c[0] - h, c[1] + h, c[2]).m_85950_(1f, 1f, 1f, 1f).m_7421_(0f, 1f).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            // Runs even if the draw throws, undoing the model-view change and putting back the
            // saved projection and blend.
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
            RenderSystem.defaultBlendFunc();
        }
    }
}
