/*
 * Draws the travel stage in two ways: a 3D pass inside the world and a flat 2D fallback for the
 * GUI. In the 3D pass, render snapshots the session into a Quadro and draws far scenery, the
 * player body and near scenery. While coverage is below full, that pass is drawn into a private
 * offscreen target and blended onto the main framebuffer with coverage as alpha. Any
 * RuntimeException marks the session id as broken, which stops the 3D pass for that session and
 * makes naTela report true. Static fields hold the offscreen target and per-session failure
 * markers, and recarregou resets all of them.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.TravessiaPalcoB;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaPalco;
import com.dragonminez.champions.cosmos.travessia.TravessiaTabelas;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.effects.KiWeaponRenderer;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

public final class TravessiaPalcoRenderer {

    /**
     * Read once at class load from the JVM system property; when true, render logs a state line at
     * most once per second.
     */
    private static final boolean DEBUG_PALCO = Boolean.getBoolean("dragonminez.travessia.debug");
    /**
     * System.nanoTime of the last diagnostic line, used to space them one second apart.
     */
    private static long ultimoDiag;

    /**
     * Id of the session whose 3D stage threw, or Long.MIN_VALUE for none; render skips that
     * session and naTela reports true for it.
     */
    private static long quebradoSessao = Long.MIN_VALUE;
    private static long corpoFalhou = Long.MIN_VALUE;
    private static long semGuiFalhou = Long.MIN_VALUE;

    /**
     * Offscreen target for partially covered frames, created lazily at the main target's size and
     * released by liberar or by a resize.
     */
    private static TextureTarget alvoDissolve;

    private TravessiaPalcoRenderer() {}

    static boolean comShaderPack() {
        return IrisCompat.isShaderPackInUse();
    }

    /**
     * True when a shader pack is active or the current session's 3D stage has failed.
     */
    static boolean naTela() {
        return comShaderPack() || quebrado(TravessiaClient.sessao());
    }

    private static boolean quebrado(TravessiaClient.Sessao s) {
        return s != null && s.id == quebradoSessao;
    }

    /**
     * Skips work when there is no session, the session is broken, coverage is zero or the camera
     * entity is not a client player; coverage at 0.999 or above counts as full.
     */
    public static void render(PoseStack pose, Matrix4f proj, float partial) {
        TravessiaClient.Sessao s = TravessiaClient.sessao();
        if (s == null || quebrado(s)) return;
        float cobertura = s.cobertura(partial);
        if (cobertura <= 0f) return;

        Minecraft mc = Minecraft.m_91087_();
        if (!(mc.m_91288_() instanceof AbstractClientPlayer atual)) return;
        RenderTarget main = mc.m_91385_();
        boolean parcial = cobertura < 0.999f;
        // At full coverage the offscreen target is not needed, so it is freed right away instead
        // of being kept until the next partial frame.
        if (!parcial) liberar();
        RenderTarget alvo = main;
        try {
            TravessiaPalcoB.Quadro q = quadro(s, atual, partial, proj);
            // A partial frame is drawn offscreen so compor can fade the whole stage in at one
            // alpha, instead of each layer blending on its own.
            if (parcial) alvo = alvoParcial(main);
            alvo.m_83947_(true);
            TravessiaPalcoB.desenharFundo(pose, proj, q);
            // The check reads nanoTime before the assignment, so with the flag off no clock call
            // is made.
            if (DEBUG_PALCO && System.nanoTime() - ultimoDiag > 1_000_000_000L) {
                ultimoDiag = System.nanoTime();
                float[] cor = RenderSystem.getShaderColor();
                LogUtil.info(Env.CLIENT,
                        "Travessia palco: t={} cobertura={} fov={} cam={},{},{} vista={} cor={},{},{},{} gl={} {} alvo={}x{} parcial={}",
                        String.format(java.util.Locale.ROOT, "%.2f", s.tVisual(partial)), cobertura, q.fov(),
                        q.cam()[0], q.cam()[1], q.cam()[2], pose.m_85850_().m_252922_(),
                        cor[0], cor[1], cor[2], cor[3],
                        org.lwjgl.opengl.GL11.glGetError(), TravessiaPalcoB.diagnostico(),
                        alvo.f_83915_, alvo.f_83916_, parcial);
            }
            // The aura and sparks are drawn only at full coverage, because they render straight
            // into shared state rather than into the offscreen target.
            corpoNoMundo(mc, pose, proj, partial, s, !parcial);
            // The target is bound again because drawing the body and aura may leave a different
            // framebuffer bound.
            alvo.m_83947_(true);
            TravessiaPalcoB.desenharPerto(pose, proj, q);
        } catch (RuntimeException falha) {
            // Records the session as broken so later frames return early and the screen fallback
            // takes over until the session changes.
            quebradoSessao = s.id;
            LogUtil.error(Env.CLIENT,
                    "Travessia stage failed (simple screen stage until this travessia ends): {}",
                    falha.toString(), falha);
        } finally {
            // The main target is always bound again, even after a failure, so the rest of the
            // frame draws where the game expects.
            main.m_83947_(true);
        }
        // Composition is skipped if this frame just failed, because the offscreen target may hold
        // a half-drawn stage.
        if (parcial && !quebrado(s)) compor(alvo, cobertura);
    }

    /**
     * Builds an immutable snapshot of the session for this frame; every time-based value comes
     * from the visual time t or the curve time tf.
     */
    private static TravessiaPalcoB.Quadro quadro(TravessiaClient.Sessao s, AbstractClientPlayer corpo, float partial, Matrix4f proj) {
        double t = s.tVisual(partial);
        double tf = s.tempoCurva(partial);
        TravessiaTabelas.Fx fx = s.R.fx();
        TravessiaClient.Quadro qd = TravessiaClient.quadroPalco(s, corpo.m_20318_(partial), t);
        // The camera offset from the stage origin is projected onto the stage axes with dot
        // products, giving camera coordinates in stage space.
        Vec3 deslocamento = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(qd.o());
        double[] cam = {deslocamento.m_82526_(qd.x()), deslocamento.m_82526_(qd.y()), deslocamento.m_82526_(qd.z())};
        double fov = TravessiaPalcoB.fovDe(proj);
        double furoT = 0.0;
        // The hole radius is 0 until a threshold, then grows along an ease-out curve: on entry, at
        // t=1.86 it is 3+70*eout(0.5)=3+70*0.875=64.25, and it settles at 73; on exit it goes up
        // to 88 over 1.10 units of time.
        if (s.saida) { if (t > 3.111) furoT = 3.0 + 85.0 * eout((t - 3.111) / 1.10); }
        else { if (t > 1.36) furoT = 3.0 + 70.0 * eout((t - 1.36) / 1.00); }
        double furoR = furoT;

        boolean saida = s.saida, vacuo = s.vacuo; int lado = s.lado, semente = s.semente;
        PlanetVisualDefinition visual = s.visual; String corpoId = s.corpoId;
        // The exit shows the origin's hour and the entry shows the session's own hour.
        long hora = s.saida ? s.horaOrigem : s.hora;
        double[] ex = arr(qd.x()), ey = arr(qd.y()), ez = arr(qd.z());
        double[] posPalco = TravessiaPalco.posPalco(s.saida, t);
        int corAura = TravessiaClient.corAura(corpo);
        double amostra = TravessiaTabelas.amostra(fx.linhas, tf);
        double fogo = s.vacuo ? 0.0 : TravessiaTabelas.amostra(fx.fogo, tf);
        double nuvem = s.vacuo ? 0.0 : TravessiaTabelas.amostra(fx.nuvem, tf);
        // The entry position is sampled once, at t=1.36, which is also where the entry hole starts
        // to grow.
        double[] entradaPos = s.saida ? null : TravessiaPalco.entradaPosB(1.36);
        return new TravessiaPalcoB.Quadro(saida, vacuo, t, lado, semente, visual, corpoId, hora,
                cam, ex, ey, ez, fov, posPalco, corAura, amostra, fogo, nuvem, entradaPos, furoR, partial);
    }

    private static double[] arr(Vec3 v) { return new double[]{v.f_82479_, v.f_82480_, v.f_82481_}; }

    /**
     * Cubic ease-out on an input clamped to 0..1: 0 gives 0, 0.5 gives 0.875, 1 gives 1.
     */
    private static double eout(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
    }

    /**
     * Reuses the offscreen target while its size matches the main target and rebuilds it after a
     * resize, with linear filtering for the final blit.
     */
    private static RenderTarget alvoParcial(RenderTarget main) {
        if (alvoDissolve == null || alvoDissolve.f_83915_ != main.f_83915_ || alvoDissolve.f_83916_ != main.f_83916_) {
            if (alvoDissolve != null) soltar(alvoDissolve);
            alvoDissolve = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            alvoDissolve.m_83936_(GL11.GL_LINEAR);
        }
        // Cleared to opaque black on every call, so a partial frame never shows the previous
        // frame's stage.
        alvoDissolve.m_83931_(0f, 0f, 0f, 1f);
        alvoDissolve.m_83954_(Minecraft.f_91002_);
        return alvoDissolve;
    }

    /**
     * Safe to call when nothing is allocated.
     */
    static void liberar() {
        if (alvoDissolve == null) return;
        soltar(alvoDissolve);
        alvoDissolve = null;
    }

    /**
     * Any of the first twelve shader texture slots still holding this color texture is reset to 0
     * before the buffers are destroyed, so no slot keeps a deleted texture id.
     */
    private static void soltar(TextureTarget t) {
        int cor = t.m_83975_();
        for (int i = 0; i < 12; i++) {
            if (RenderSystem.getShaderTexture(i) == cor) RenderSystem.setShaderTexture(i, 0);
        }
        t.m_83930_();
    }

    /**
     * Frees the offscreen target and clears all three failure markers, so a session that failed
     * before can try the 3D stage again.
     */
    static void recarregou() {
        liberar();
        quebradoSessao = Long.MIN_VALUE;
        corpoFalhou = Long.MIN_VALUE;
        semGuiFalhou = Long.MIN_VALUE;
        TravessiaMundoFx.recarregou();
    }

    /**
     * Draws the offscreen color texture as one window-sized quad at the given alpha, clamped to
     * 0..1, and restores projection, sorting, model-view and texture slot 0 in finally.
     */
    private static void compor(RenderTarget alvo, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();

        // The projection is copied because the RenderSystem getter may return the live matrix that
        // setProjectionMatrix replaces.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntes = RenderSystem.getVertexSorting();
        int texAntes = RenderSystem.getShaderTexture(0);
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The orthographic projection maps window pixels with y pointing down and 0,0 at the
            // top-left.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0f, w, h, 0.0f, -1000.0f, 1000.0f),
                    VertexSorting.f_276633_);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, alvo.m_83975_());
            RenderSystem.setShaderColor(1f, 1f, 1f, Math.max(0f, Math.min(1f, alpha)));
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

            // V runs from 1 at the top of the screen to 0 at the bottom, which flips the image
            // because framebuffer textures start at the bottom row.
            buffer.m_5483_(0, h, 0).m_7421_(0, 0).m_5752_();
            buffer.m_5483_(w, h, 0).m_7421_(1, 0).m_5752_();
            buffer.m_5483_(w, 0, 0).m_7421_(1, 1).m_5752_();
            buffer.m_5483_(0, 0, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
            RenderSystem.setShaderTexture(0, texAntes);
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
        }
    }

    /**
     * Renders the chosen body at the camera entity's interpolated position, full-bright and
     * without a shadow; failures flush the buffers and are logged once per session id.
     */
    private static void corpoNoMundo(Minecraft mc, PoseStack pose, Matrix4f proj, float partial,
                                     TravessiaClient.Sessao s, boolean aura) {
        if (!(mc.m_91288_() instanceof AbstractClientPlayer atual)) return;
        AbstractClientPlayer corpo = corpo(s, atual);
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 p = atual.m_20318_(partial);
        var buffers = mc.m_91269_().m_110104_();
        net.minecraft.client.renderer.entity.EntityRenderDispatcher despachante = mc.m_91290_();
        // Shadow rendering is switched off for the stage body and switched back on in finally.
        despachante.m_114468_(false);
        try {
            despachante.m_114384_(corpo,
                    p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_,
                    Mth.m_14179_(partial, corpo.f_19859_, corpo.m_146908_()),
                    partial, pose, buffers, 0xF000F0);
            KiWeaponRenderer.processWeapons(buffers, pose);
            buffers.m_109911_();
            // The aura set is a new empty HashSet on every call, so no state from it carries over
            // between frames.
            if (aura) {
                AuraRenderer.processThirdPersonAuras(mc, pose, proj, new HashSet<>(), false, false);
                AuraRenderer.processSparks(pose, proj, false);
            }

            buffers.m_109911_();
        } catch (RuntimeException falha) {
            buffers.m_109911_();
            if (s.id != corpoFalhou) {
                corpoFalhou = s.id;
                LogUtil.error(Env.CLIENT, "Travessia stage body failed: {}", falha.toString(), falha);
            }
        } finally {
            despachante.m_114468_(true);
        }
    }

    /**
     * Runs a 2D drawing callback on the main target outside the normal HUD pass, with a GUI-style
     * projection; errors are logged once per session.
     */
    static void semGui(java.util.function.Consumer<GuiGraphics> desenho) {
        Minecraft mc = Minecraft.m_91087_();
        Window janela = mc.m_91268_();
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntes = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        try {
            mc.m_91385_().m_83947_(true);
            // Only the depth buffer is cleared, so the callback draws over the 3D image without
            // being hidden by world depth.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            float longe = ForgeHooksClient.getGuiFarPlane();
            // The width and height are divided by the GUI scale, so the callback works in scaled
            // GUI units, not in pixels.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0.0f, (float) (janela.m_85441_() / janela.m_85449_()),
                            (float) (janela.m_85442_() / janela.m_85449_()), 0.0f, 1000.0f, longe),
                    VertexSorting.f_276633_);
            mv.m_166856_();
            // The model-view shift matches the near plane of 1000 and the GUI far plane, the same
            // pairing this projection uses.
            mv.m_85837_(0.0, 0.0, 1000.0 - longe);
            RenderSystem.applyModelViewMatrix();
            Lighting.m_84931_();
            GuiGraphics g = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            desenho.accept(g);
            g.m_280262_();
        } catch (RuntimeException falha) {
            TravessiaClient.Sessao s = TravessiaClient.sessao();
            // With no session, Long.MIN_VALUE + 1 is used so the failure still differs from the
            // reset value and is logged once.
            long id = s == null ? Long.MIN_VALUE + 1 : s.id;
            if (id != semGuiFalhou) {
                semGuiFalhou = id;
                LogUtil.error(Env.CLIENT, "Travessia screen stage (outside the HUD) failed: {}",
                        falha.toString(), falha);
            }
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
        }
    }

    /**
     * 2D fallback stage: it always draws the sky background at coverage alpha, and draws the
     * player model only once coverage reaches full.
     */
    public static void renderNaTela(GuiGraphics g, float partial) {
        TravessiaClient.Sessao s = TravessiaClient.sessao();
        if (s == null) return;
        float cobertura = s.cobertura(partial);
        if (cobertura <= 0f) return;
        Minecraft mc = Minecraft.m_91087_();
        int w = g.m_280182_(), h = g.m_280206_();
        // Pending GUI draws are flushed first, so the background batch that fundo uploads goes on
        // top of them.
        g.m_280262_();
        fundo(g.m_280168_().m_85850_().m_252922_(), w, h, s, partial, cobertura);
        // the body is only drawn once the stage fully covers the screen
        if (cobertura < 0.999f) return;
        if (!(mc.m_91288_() instanceof AbstractClientPlayer atual)) return;

        AbstractClientPlayer corpo = corpo(s, atual);
        float yawAntes = corpo.f_20883_, yawAntesO = corpo.f_20884_;
        float cabeca = corpo.f_20885_, cabecaO = corpo.f_20886_;
        // The body and head yaw are set to 180 plus 25 per side unit, for example 205 for lado=1
        // and 155 for lado=-1, and restored in finally.
        float giro = 180 + 25f * s.lado;
        corpo.f_20884_ = corpo.f_20883_ = giro;
        corpo.f_20886_ = corpo.f_20885_ = giro;
        try {
            // The model is centered horizontally with its feet at 74% of the height and a scale of
            // 20% of the height, at least 20; the rotation of pi around Z follows the usual
            // inventory model setup.
            InventoryScreen.m_280432_(g, w / 2, Math.round(h * 0.74f),
                    Math.max(20, Math.round(h * 0.20f)), new Quaternionf().rotateZ((float) Math.PI), null, corpo);
        } catch (RuntimeException ignorado) {
        } finally {
            corpo.f_20883_ = yawAntes; corpo.f_20884_ = yawAntesO;
            corpo.f_20885_ = cabeca; corpo.f_20886_ = cabecaO;
        }
    }

    /**
     * Returns the session's old player in place of the current one only while the current player
     * has no created character; before returning it, the old player takes on the current one's
     * position, previous position and every rotation.
     */
    private static AbstractClientPlayer corpo(TravessiaClient.Sessao s, AbstractClientPlayer atual) {
        net.minecraft.client.player.LocalPlayer antigo = s.corpoAntigo;
        // With no old body, the same entity or ready character data, the current player is used
        // and nothing is copied.
        if (antigo == null || antigo == atual || dadosProntos(atual)) return atual;
        // Both the old-tick and current coordinates are copied, so interpolation over partial
        // ticks matches the current player.
        antigo.f_19854_ = atual.f_19854_; antigo.f_19855_ = atual.f_19855_; antigo.f_19856_ = atual.f_19856_;
        antigo.f_19790_ = atual.f_19790_; antigo.f_19791_ = atual.f_19791_; antigo.f_19792_ = atual.f_19792_;
        antigo.m_6034_(atual.m_20185_(), atual.m_20186_(), atual.m_20189_());
        antigo.f_19859_ = atual.f_19859_; antigo.m_146922_(atual.m_146908_());
        antigo.f_19860_ = atual.f_19860_; antigo.m_146926_(atual.m_146909_());
        antigo.f_20886_ = atual.f_20886_; antigo.f_20884_ = atual.f_20884_;
        antigo.f_20885_ = atual.f_20885_; antigo.f_20883_ = atual.f_20883_;
        return antigo;
    }

    /**
     * False when the stats capability is missing as well as when the character is not created.
     */
    private static boolean dadosProntos(AbstractClientPlayer p) {
        return com.dragonminez.common.stats.StatsProvider.get(
                        com.dragonminez.common.stats.StatsCapability.INSTANCE, p)
                .map(dados -> dados.getStatus().isHasCreatedCharacter()).orElse(false);
    }

    /**
     * Builds the fallback sky in one batch: a vertical gradient, stars that fade in with altitude,
     * a fire band and a cloud overlay, all scaled by coverage.
     */
    private static void fundo(Matrix4f matriz, int w, int h, TravessiaClient.Sessao s, float partial, float cobertura) {
        PlanetVisualDefinition v = s.visual;
        // Below 0.05 atmosphere strength, or with no visual at all, the planet counts as airless
        // and gets fixed dark colors with no fire or clouds.
        boolean semAr = v == null || v.atmosphereStrength() < 0.05f;
        int ar = semAr ? 0x05070C : v.atmosphereColor().packedRgb();
        TravessiaTabelas.Fx fx = s.R.fx();
        double tc = s.tempoCurva(partial);
        float alt = (float) Mth.m_14008_(TravessiaTabelas.amostra(fx.altitude, tc), 0.0, 1.0);
        // The top of the gradient darkens with altitude: at alt=0.5 the mix toward near-black is
        // 0.75.
        int alto = mistura(ar, 0x02030A, semAr ? 1f : Mth.m_14036_(0.25f + alt, 0f, 1f));
        // The bottom of the gradient runs from the lightened air color at the ground to a 60%
        // darkened air color as altitude rises, reaching at most 85% of the way.
        int baixo = semAr ? 0x0B0D12 : mistura(clarear(ar, 0.35f), mistura(ar, 0x02030A, 0.60f), alt * 0.85f);
        float alfa = Mth.m_14036_(cobertura, 0f, 1f);

        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        quad(buffer, matriz, 0, 0, w, h, alto, alto, baixo, baixo, alfa);

        // Stars fade in between altitude 0.45 and 0.85: at alt=0.65 they are at half strength;
        // airless sky always shows them fully.
        float estrelas = semAr ? 1f : Mth.m_14036_((alt - 0.45f) / 0.40f, 0f, 1f);
        if (estrelas > 0.01f) {
            // deterministic star field seeded by the session
            long r = 0x51A2L ^ s.semente;
            for (int i = 0; i < 90; i++) {
                // A 64-bit linear congruential step; bits 40 to 55 give a 16-bit fraction for the
                // x position.
                r = r * 6364136223846793005L + 1442695040888963407L;
                float x = ((r >>> 40) & 0xFFFF) / 65536f * w;
                r = r * 6364136223846793005L + 1442695040888963407L;
                // Stars stay in the top 75% of the screen, and their alpha falls with depth: at
                // y=0.75h the factor is 1-0.75/0.9, about 0.17.
                float y = ((r >>> 40) & 0xFFFF) / 65536f * h * 0.75f;
                r = r * 6364136223846793005L + 1442695040888963407L;
                float k = 0.35f + 0.65f * (((r >>> 40) & 0xFF) / 255f);
                // The brightest stars, with k above 0.9, are drawn as 1.5-pixel squares instead of
                // 1-pixel ones.
                float tam = k > 0.9f ? 1.5f : 1f;
                quad(buffer, matriz, x, y, x + tam, y + tam, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
                        alfa * estrelas * k * (1f - y / (h * 0.9f)));
            }
        }

        float fogo = (float) TravessiaTabelas.amostra(fx.fogo, tc);
        float nuvem = (float) TravessiaTabelas.amostra(fx.nuvem, tc);
        // The fire band covers the lower 65% of the screen, with hot color at its top edge and a
        // lighter edge at the bottom.
        if (!semAr && fogo > 0.01f) {
            int quente = mistura(ar, 0xFF6A1E, 0.75f);
            int borda = mistura(quente, 0xFFE2B0, 0.40f);
            quad(buffer, matriz, 0, h * 0.35f, w, h, quente, quente, borda, borda, alfa * fogo * 0.55f);
        }
        // The cloud layer covers the whole screen, with alpha capped at 0.92 of coverage.
        if (!semAr && nuvem > 0.01f) {
            quad(buffer, matriz, 0, 0, w, h, 0xF4F7FF, 0xF4F7FF, 0xFFFFFF, 0xFFFFFF, alfa * Math.min(1f, nuvem) * 0.92f);
        }

        // All quads share one buffer, so a single upload draws them in the order they were added.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * The corner colors are c0 top-left, c1 top-right, c2 bottom-left and c3 bottom-right, taking
     * y0 as the top; the alpha is rounded and clamped to 0..255.
     */
    private static void quad(BufferBuilder buffer, Matrix4f matriz, float x0, float y0, float x1, float y1,
                             int c0, int c1, int c2, int c3, float a) {
        int al = Mth.m_14045_(Math.round(a * 255f), 0, 255);
        buffer.m_252986_(matriz, x0, y1, 0).m_6122_((c2 >> 16) & 0xFF, (c2 >> 8) & 0xFF, c2 & 0xFF, al).m_5752_();
        buffer.m_252986_(matriz, x1, y1, 0).m_6122_((c3 >> 16) & 0xFF, (c3 >> 8) & 0xFF, c3 & 0xFF, al).m_5752_();
        buffer.m_252986_(matriz, x1, y0, 0).m_6122_((c1 >> 16) & 0xFF, (c1 >> 8) & 0xFF, c1 & 0xFF, al).m_5752_();
        buffer.m_252986_(matriz, x0, y0, 0).m_6122_((c0 >> 16) & 0xFF, (c0 >> 8) & 0xFF, c0 & 0xFF, al).m_5752_();
    }

    /**
     * Linear per-channel blend of two RGB colors with t clamped to 0..1; alpha bits are dropped,
     * and for example 0xFF0000 with 0x0000FF at 0.5 gives 0x800080.
     */
    private static int mistura(int cor1, int cor2, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((cor1 >> 16) & 0xFF) * (1 - t) + ((cor2 >> 16) & 0xFF) * t);
        int g = Math.round(((cor1 >> 8) & 0xFF) * (1 - t) + ((cor2 >> 8) & 0xFF) * t);
        int bl = Math.round((cor1 & 0xFF) * (1 - t) + (cor2 & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Blends toward white: k=0.35 moves each channel 35% of the way to 255.
     */
    private static int clarear(int c, float k) { return mistura(c, 0xFFFFFF, k); }
}
