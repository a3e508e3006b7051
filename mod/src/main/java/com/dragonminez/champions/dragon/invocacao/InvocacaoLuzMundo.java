package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.dragon.ShenlongRenderer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A luz da invocação projectada no mundo.
 *
 * <p>Uma passada em espaço de ecrã lê uma cópia da profundidade do mundo e
 * soma, por pixel, a luz do pilar, da névoa sobre o altar e dos elos do corpo.
 * Com um shaderpack activo não desenha. Qualquer falha desliga a luz até
 * {@link #liberar()}.
 */
public final class InvocacaoLuzMundo {

    /** Cópia do target principal: é dela que o shader lê a profundidade. */
    private static TextureTarget prof;
    /** Depois de uma falha a luz fica desligada até {@link #liberar()}. */
    private static boolean quebrado;

    private InvocacaoLuzMundo() {}

    /**
     * Desenha a luz por cima do mundo. {@code vista} é a matriz de vista da
     * câmara. Devolve {@code true} se desenhou ou se não havia luz a desenhar,
     * {@code false} se não pôde desenhar.
     */
    static boolean desenhar(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoV2.Estado e, float bolasLuz) {
        ShaderInstance s = InvocacaoShaders.LUZMUNDO;
        // A false return tells the caller the light was not drawn: there is no shader, an earlier
        // failure, or an active shaderpack.
        if (s == null || quebrado || InvocacaoCena.shaderpack()) return false;

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (main == null || main.f_83915_ <= 0) return false;

        // Força da frente, limitada a [0, 1]; a partir de 1.5 conta inteira.
        float casca = e.frente() >= 1.5f ? 1f : Math.max(0, Math.min(1, e.frente()));
        float pilar = e.pilar() * 1.25f;
        // Topo do feixe, o mesmo do InvocacaoFx.
        float topo = InvocacaoFx.topoFeixe(e);
        // The bolasLuz term only counts while the pillar is below full and the mist is at most
        // 0.02. With clarao 0.5, bolasLuz 1, pilar 0.4 and no mist: 0.65 + 0.18 = 0.83.
        float clarao = 1.3f * e.clarao() + 0.3f * bolasLuz * (1 - e.pilar()) * (e.nevoa() > 0.02f ? 0 : 1);
        float nevoa = 0.85f * e.nevoa();
        // No adeus o corpo deixa de dar luz.
        float corpo = e.adeus() ? 0f
            : 0.42f * e.corpoLuz() * casca * (1 + 0.5f * e.calor());
        // A true return here means "nothing to draw", not a failure. It comes before the bindings
        // are read, so there is nothing to restore.
        if (pilar + clarao + nevoa + corpo < 0.01f) return true; // nada visível a desenhar

        // The current bindings are saved before anything changes, so the finally block can put
        // them back even if the blit or the shader throws.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int write = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            int W = main.f_83915_, H = main.f_83916_;
            boolean st = main.isStencilEnabled();
            // O blit da profundidade só funciona entre targets com a mesma configuração de stencil.
            if (prof != null && prof.isStencilEnabled() != st) { prof.m_83930_(); prof = null; }
            if (prof == null) {
                prof = new TextureTarget(W, H, true, Minecraft.f_91002_);
                if (st) prof.enableStencil();
            } else if (prof.f_83915_ != W || prof.f_83916_ != H) {
                prof.m_83941_(W, H, Minecraft.f_91002_);
            }

            // Copia a profundidade do mundo para prof.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prof.f_83920_);
            // Depth is copied pixel for pixel at W×H on both sides, and OpenGL only allows depth
            // blits with GL_NEAREST filtering.
            GlStateManager._glBlitFrameBuffer(0, 0, W, H, 0, 0, W, H, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            main.m_83947_(true); // de volta ao target principal

            s.m_173350_("Prof", prof.m_83980_());
            // Each inverse is taken on a new Matrix4f, so invert() leaves the projection matrix
            // and vista unchanged.
            s.m_173356_("InvProj").m_5679_(new Matrix4f(RenderSystem.getProjectionMatrix()).invert());
            s.m_173356_("InvVista").m_5679_(new Matrix4f(vista).invert());
            // Câmara relativa ao altar: é o referencial do shader.
            s.m_173356_("CamAltar").m_5889_((float)(cam.f_82479_ - centro.f_82479_), (float)(cam.f_82480_ - centro.f_82480_), (float)(cam.f_82481_ - centro.f_82481_));
            s.m_173356_("Pilar").m_5805_(pilar, topo, 13f, clarao);

            // Luz da névoa, sobre o altar.
            s.m_173356_("L0").m_5805_(0f, 5.1000004f, 0f, nevoa);

            int L = ShenlongRenderer.LINKS;
            int[] elos = { 12, 32, 54, 76, 98, 118, L };
            // Lights L1 to L6 take the links elos[1] to elos[6]. The last one is the final link
            // index L.
            for (int i = 1; i <= 6; i++) {
                int bi = elos[i];
                boolean ok = corpo > 0 && InvocacaoCorpo.ELO_OK[bi];
                // A link that is missing, or a zero body light, still sets its uniform with
                // position zero and strength zero, so no value from an earlier frame stays in use.
                float[] p = ok ? InvocacaoCorpo.ELO[bi] : new float[]{0, 0, 0};
                // Só os elos que existem dão luz.
                s.m_173356_("L" + i).m_5805_(p[0], p[1], p[2], ok ? corpo / 3f : 0f);
            }

            s.m_173356_("Raios").m_7971_(11f, 24f);
            s.m_173363_();

            // A luz soma-se à cena, modulada pela cor que lá está.
            RenderSystem.enableBlend();
            // DST_COLOR, ONE gives result = source × destination + destination. The light
            // brightens each pixel in proportion to the colour already there, and black pixels
            // stay black.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ONE);
            // The quad covers the whole screen, so depth test, depth writes and culling are turned
            // off. The scene depth reaches the shader through prof instead.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            // Quad de ecrã inteiro.
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            bb.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            bb.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            bb.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            bb.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231209_(bb.m_231175_());

            s.m_173362_();
            return true;
        } catch (RuntimeException | LinkageError err) {
            // Only the first failure is logged. After that quebrado makes every call return false
            // at the top.
            if (!quebrado) LogUtil.warn(Env.CLIENT, "Invocação v3: a luz no mundo desligou na sessão: {}", err.toString());
            quebrado = true;
            return false;
        } finally {
            // Repõe os framebuffers e o estado de render, com ou sem falha.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, write);
            main.m_83947_(true);
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Liberta o target de profundidade e volta a permitir a luz. */
    public static void liberar() {
        // Off the render thread, liberar queues itself as a render call, because deleting the
        // target needs the GL context.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(InvocacaoLuzMundo::liberar);
            return;
        }
        if (prof != null) prof.m_83930_();
        prof = null;
        quebrado = false;
    }
}
