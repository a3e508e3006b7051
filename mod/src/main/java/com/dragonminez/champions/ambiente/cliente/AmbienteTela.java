/*
 * Draws screen-space overlays after the world: a multiplying colour filter, an edge vignette,
 * lightning flashes and a warm burst when a countdown runs out. The single event handler reads
 * theme, intensity, drama and remaining time from AmbienteCliente. It installs an orthographic
 * pixel projection and calls the drawing helpers below. It then puts back the projection,
 * model-view stack, depth and cull state it changed. Each helper assumes that projection is
 * active, takes a matrix plus the screen width and height, and emits geometry through
 * AmbienteDraw.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.dragonminez.champions.ambiente.comum.ContadorCalc;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmbienteTela {

    private AmbienteTela() {}

    /** Full-screen tint, vignette and flashes, drawn after the level unless a shader pack is in use. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        // Only the AFTER_LEVEL stage draws; every other stage of this event returns at once, so
        // the overlay is drawn once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        try {
            // A runtime or linkage error from the shader-pack check is swallowed, so the overlay
            // still draws when that check cannot run.
            if (IrisCompat.isShaderPackInUse()) return;
        } catch (RuntimeException | LinkageError ignorado) {
        }

        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        long rest = AmbienteCliente.restanteMs();

        // perto is 1 only while raw drama is positive; without it the burst below is zeroed.
        float perto = AmbienteCliente.dramaBruto() > 0f ? 1f : 0f;
        // Long.MAX_VALUE means no countdown. The burst covers the 2.5 s after zero and fades as
        // exp(rest/380): rest 0 gives 1, rest -380 gives about 0.37, rest -1000 gives about 0.07.
        float estouro = (rest != Long.MAX_VALUE && rest <= 0 && rest > -2500L)
                ? (float) Math.exp(rest / 380.0) * perto : 0f;
        // Returns before any GL state is touched, so nothing needs restoring on this path.
        if ((t == null || k <= 0.001f) && estouro <= 0.01f) return;

        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();

        // Projection, sorting, model-view stack and both depth flags are captured here so the
        // finally block can put them back.
        Matrix4f projecao = RenderSystem.getProjectionMatrix();
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        boolean profundidade = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean escreve = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        // Bottom is h and top is 0, so y grows downward and every helper works in pixel
        // coordinates with the origin at the top-left.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, w, h, 0f, -1000f, 1000f), VertexSorting.f_276633_);
        // The model-view entry added here is removed in the finally block; the two calls must stay
        // paired or the stack drifts every frame.
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();

        try {
            // Depth test and depth writes are off so the overlay covers the whole view and leaves
            // the depth buffer as the level drew it.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            Matrix4f m = new Matrix4f();
            boolean reduzido = AmbienteCliente.reduzido();

            if (t != null && k > 0.001f) {
                // suave maps the cosine of the level's angle for this partial tick into dia, which
                // then scales the filter strength.
                float dia = AmbienteDraw.suave(-0.12f, 0.32f,
                        (float) Math.cos(mc.f_91073_.m_46490_(e.getPartialTick())));
                // Strength runs from 0.42k when dia is 0 up to k when dia is 1; with k = 1 and dia
                // = 0.5 it is 0.71.
                float forca = k * (0.42f + 0.58f * dia);
                filtro(m, w, h, t.filtro, forca);

                float drama = AmbienteCliente.drama();
                // The pulse stays 0 with no countdown or in reduced mode.
                float pulso = (rest == Long.MAX_VALUE || reduzido) ? 0f
                        : ContadorCalc.pulso(rest);
                // Alpha rises with drama and pulse: k = 1, drama = 1, pulse = 1 gives 0.38 + 0.30
                // + 0.18 = 0.86; with no drama it is 0.38k.
                float va = k * (0.38f + 0.30f * drama + 0.18f * drama * pulso);
                // With drama the colour moves toward dark red, by up to 0.7 of the way, and the
                // clear centre shrinks from 0.52 to 0.42.
                vinheta(m, w, h,
                        drama > 0.01f ? AmbienteCeu.mix(t.vinheta, new float[]{0.32f, 0.03f, 0.02f}, drama * 0.7f)
                                : t.vinheta, va, 0.52f - 0.10f * drama);

                if (!reduzido && AmbienteCeu.flash > 0.02f) {
                    cheia(m, w, h, t.raio, AmbienteCeu.flash * 0.16f * k, true);
                }
            }
            // The burst does not depend on a theme being set, but reduced mode suppresses it.
            if (estouro > 0.01f && !reduzido) {
                cheia(m, w, h, new float[]{1f, 0.72f, 0.38f}, estouro * 0.55f, true);
            }
        } catch (RuntimeException | LinkageError failure) {
            // A failure is reported and the frame goes on; the finally block still restores state.
            AmbienteArte.falhou("tela", failure);
        } finally {
            AmbienteDraw.fim();

            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
            // Culling is switched on unconditionally rather than returned to its earlier setting.
            RenderSystem.enableCull();
            RenderSystem.depthMask(escreve);
            if (profundidade) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            // Runs last, after the blend and depth changes made above and in the helpers.
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Multiplies the whole screen toward a tint by {@code forca}. The blend is dst * src, so
     *  white leaves the framebuffer untouched and the tint colour darkens it. */
    static void filtro(Matrix4f m, int w, int h, float[] f, float forca) {
        // Per channel the colour moves from white toward the tint: forca 0.5 with a tint channel
        // of 0.4 gives 0.7, so that channel of the framebuffer is scaled by 0.7.
        ChampionsBlend.prime(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // GL_DST_COLOR, GL_ZERO
        RenderSystem.blendFunc(774, 0);

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float r = AmbienteDraw.lerp(1f, f[0], forca);
        float g = AmbienteDraw.lerp(1f, f[1], forca);
        float bl = AmbienteDraw.lerp(1f, f[2], forca);
        // Corners go bottom-left, bottom-right, top-right, top-left, covering the full w by h
        // projection.
        b.m_252986_(m, 0, h, 0f).m_85950_(r, g, bl, 1f).m_5752_();
        b.m_252986_(m, w, h, 0f).m_85950_(r, g, bl, 1f).m_5752_();
        b.m_252986_(m, w, 0f, 0f).m_85950_(r, g, bl, 1f).m_5752_();
        b.m_252986_(m, 0f, 0f, 0f).m_85950_(r, g, bl, 1f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        // Restoring the default blend here keeps later draws from also being multiplied into the
        // framebuffer.
        RenderSystem.defaultBlendFunc();
    }

    /** Frame in {@code cor} that grows stronger toward the edges, built from rings of triangles with rising alpha. */
    static void vinheta(Matrix4f m, int w, int h, float[] cor, float a, float dentro) {
        // Each of 48 angular segments makes two bands of two triangles: from the inner ring at
        // dentro to a middle ring halfway to 1, alpha goes 0 to am; from the middle ring to the
        // screen edge, alpha goes am to a. With dentro 0.52 the middle ring is at 0.76.
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.TRIANGLES);
        int seg = 48;
        float cx = w / 2f, cy = h / 2f;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            float[] i0 = anel(cx, cy, a0, dentro), i1 = anel(cx, cy, a1, dentro);
            float[] m0 = anel(cx, cy, a0, (dentro + 1f) / 2f);
            float[] m1 = anel(cx, cy, a1, (dentro + 1f) / 2f);
            float[] o0 = borda(cx, cy, a0), o1 = borda(cx, cy, a1);
            // am is 42% of the edge alpha: with a = 0.86 it is about 0.36.
            float am = a * 0.42f;
            tri(m, i0, i1, m1, cor, 0f, 0f, am);
            tri(m, i0, m1, m0, cor, 0f, am, am);
            tri(m, m0, m1, o1, cor, am, am, a);
            tri(m, m0, o1, o0, cor, am, a, a);
        }
        AmbienteDraw.fim();
    }

    static void tri(Matrix4f m, float[] p, float[] q, float[] r, float[] c,
                    float ap, float aq, float ar) {
        AmbienteDraw.vc(m, p[0], p[1], 0f, c[0], c[1], c[2], ap == 0 && aq != 0 ? 0f : ap);
        AmbienteDraw.vc(m, q[0], q[1], 0f, c[0], c[1], c[2], aq);
        AmbienteDraw.vc(m, r[0], r[1], 0f, c[0], c[1], c[2], ar);
    }

    /**
     * Ellipse point at angle a with semi-axes 1.42 f times the half width and half height; at f =
     * 1 and 45 degrees it lands about on the screen corner.
     */
    static float[] anel(float cx, float cy, double a, float f) {
        float rx = cx * 1.42f * f, ry = cy * 1.42f * f;
        return new float[]{cx + (float) Math.cos(a) * rx, cy + (float) Math.sin(a) * ry};
    }

    static float[] borda(float cx, float cy, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // Distance along the ray to the nearer screen edge; 1e9 stands in when the ray is parallel
        // to an edge to avoid dividing by zero.
        double t = Math.min(Math.abs(c) < 1e-6 ? 1e9 : cx / Math.abs(c),
                Math.abs(s) < 1e-6 ? 1e9 : cy / Math.abs(s));
        // Pushed 2% past the edge so the outer band leaves no gap: at 1920x1080 and angle 0 the
        // point is x = 960 + 979.2 = 1939.2.
        return new float[]{cx + (float) (c * t * 1.02), cy + (float) (s * t * 1.02)};
    }

    /**
     * Full-screen quad of one colour and alpha; aditivo picks the blend mode through comecarCor.
     */
    static void cheia(Matrix4f m, int w, int h, float[] c, float a, boolean aditivo) {
        AmbienteDraw.comecarCor(aditivo, VertexFormat.Mode.QUADS);
        AmbienteDraw.vc(m, 0f, h, 0f, c[0], c[1], c[2], a);
        AmbienteDraw.vc(m, w, h, 0f, c[0], c[1], c[2], a);
        AmbienteDraw.vc(m, w, 0f, 0f, c[0], c[1], c[2], a);
        AmbienteDraw.vc(m, 0f, 0f, 0f, c[0], c[1], c[2], a);
        AmbienteDraw.fim();
    }
}
