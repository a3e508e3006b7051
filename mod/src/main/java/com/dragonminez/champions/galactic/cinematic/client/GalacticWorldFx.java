/*
 * Renders the invasion's world effects on the client: a rift and a tinted dome in the sky, falling
 * meteors with fire tails, pods that descend and land with a flash, a shock ring and dust, and
 * leftovers drawn after a session ends. preparar builds the rift renderer and meteor list from the
 * session plan. ceu and mundo are then called from level render stages with the session time.
 * soltar moves the plan into the leftover slot, which restos draws at the AFTER_PARTICLES stage
 * for up to 30 seconds, and limpar drops everything. The rift, meteor list, framebuffer copy and
 * reusable batches are static state shared by these calls.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.champions.galactic.cinematic.GalacticCinematicPlan;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Efeitos de mundo da invasão: fenda e cúpula no céu, meteoros com cauda de
 * fogo, pods pousando no chão (rastro, clarão, anel de choque e poeira) e os
 * restos que ficam depois que a sessão termina.
 */
public final class GalacticWorldFx {

    /**
     * Static holder only; no instances are created.
     */
    private GalacticWorldFx() {
    }

    /**
     * Null outside a session; ceu returns early while it is null.
     */
    private static GalacticRiftRenderer fenda;
    /**
     * Starts as an empty immutable list and is replaced whole, never edited in place.
     */
    private static List<GalacticRift.Meteoro> meteoros = List.of();
    /**
     * Copy of the main framebuffer color for the rift to sample; recreated when the window size
     * changes and freed by liberarFundo.
     */
    private static TextureTarget fundo;
    /**
     * Fire ribbons come in two batches, an outer wide one and an inner narrower, brighter core
     * drawn on top.
     */
    private static final GalacticDraw.Fitas fogo = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas fogoN = new GalacticDraw.Fitas();
    private static final GalacticDraw.Fitas choque = new GalacticDraw.Fitas();
    /**
     * Point glows, drawn with the last flag true in desenharMundo, unlike the dust batch.
     */
    private static final GalacticDraw.Quads luz = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads poeira = new GalacticDraw.Quads();
    private static final GalacticDraw.Quads halo = new GalacticDraw.Quads();
    /**
     * Plan kept after soltar so the ground effects can keep playing; restosDesde and restosT
     * record when that happened and the session time at that moment.
     */
    private static GalacticCinematicPlan restos;
    private static long restosDesde;
    private static float restosT;
    /**
     * Reference sky distance at which the rift is 300 units wide; a plan at 1040 gets a 600-wide
     * rift.
     */
    private static final float DIST_CEU_PADRAO = 520f;

    /** monta a fenda no céu e a lista de meteoros a partir do plano da sessão. */
    static void preparar(GalacticCinematicClient.Sessao s) {
        GalacticCinematicPlan p = s.plan;
        // Origin 1.6 above the plan center; ceu builds the same origin, so the rift's placement
        // and its drawing agree.
        double[] c = {p.centro.f_82479_, p.centro.f_82480_ + 1.6, p.centro.f_82481_};
        double[] pf = GalacticRift.posFendaCeu(c, p.azimute, p.ceuElevacao, p.ceuDistancia);
        // Basis for the rift: z points from the rift back toward the origin, x is horizontal
        // (world up crossed with z), y completes the frame.
        double[] z = GalacticRift.norm(GalacticRift.sub(c, pf));
        double[] x = GalacticRift.norm(GalacticRift.cross(GalacticRift.v(0, 1, 0), z));
        double[] y = GalacticRift.cross(z, x);
        // tamanho da fenda proporcional à distância do céu
        fenda = new GalacticRiftRenderer(pf, x, y, z, 300f * p.ceuDistancia / DIST_CEU_PADRAO,
                p.semente, s.faccao, false);
        // Meteors come from the same seed, origin and sky placement as the rift.
        meteoros = GalacticRift.meteoros(p.semente, c, p.azimute, p.ceuElevacao,
                p.ceuDistancia, 13.000000190734863, 21.9f, 120);
        restos = null; // restos antigos evaporam ao iniciar nova invasão
    }

    /**
     * Encerra a sessão guardando o plano como restos, que continuam a ser
     * desenhados no chão por até 30s; a fenda e os meteoros são descartados.
     */
    static void soltar(GalacticCinematicClient.Sessao s) {
        // With a null session only the rift, meteors and copy are dropped; any existing leftovers
        // stay.
        if (s != null) {
            restos = s.plan;
            restosDesde = System.nanoTime();
            restosT = s.t();
        }
        fenda = null;
        meteoros = List.of();
        liberarFundo();
    }

    /**
     * Unlike soltar, also discards the leftovers.
     */
    static void limpar() {
        fenda = null;
        meteoros = List.of();
        restos = null;
        liberarFundo();
    }

    private static void liberarFundo() {
        if (fundo != null) {
            apagar(fundo);
            fundo = null;
        }
    }

    /**
     * Zera as unidades de textura que ainda apontam para a cor do alvo e
     * depois destrói o alvo.
     */
    private static void apagar(TextureTarget t) {
        // Checks texture units 0 to 11 for the target's color texture id before destroying the
        // target.
        int cor = t.m_83975_();
        for (int i = 0; i < 12; i++) {
            if (RenderSystem.getShaderTexture(i) == cor) RenderSystem.setShaderTexture(i, 0);
        }
        t.m_83930_();
    }

    /** intensidade da cúpula atmosférica ao longo do tempo. */
    static float invasaoNoCeu(float t) {
        // Two ramps weighted 0.90 and 0.12: a faint early tint while the rift opens, then the main
        // build-up between 7.75s and 14.8s.
        return (float) (GalacticRift.sm(7.75, 14.8f, t) * 0.90
                + GalacticRift.sm(0.30, 2.40, t) * 0.12);
    }

    static float invasaoNoCeu(GalacticCinematicClient.Sessao s, float t) {
        // Sessions with rompe use the timeline's broken-sky curve instead of the normal ramp.
        return s.rompe ? GalacticCinematicTimeline.ceuRompido(t) : invasaoNoCeu(t);
    }

    static void ceu(RenderLevelStageEvent e, GalacticCinematicClient.Sessao s, float t, boolean espaco) {
        if (espaco || fenda == null) return;
        Minecraft mc = Minecraft.m_91087_();
        e.getCamera().m_90583_();
        GalacticCinematicPlan p = s.plan;
        PoseStack ps = e.getPoseStack();
        Matrix4f vista = ps.m_85850_().m_252922_();
        int h = mc.m_91268_().m_85442_();
        // World size of one pixel at unit distance, 2·tan(fov/2)/height; with fov 70 and a
        // 1080-pixel window, 1.4004/1080 ≈ 0.0013.
        double porPx = 2.0 * Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_() / 2.0)) / h;

        float k = invasaoNoCeu(s, t);
        // Below 0.002 the dome would be invisible, so it is skipped.
        if (k > 0.002f) cupula(vista, k, s.faccao);

        // a fenda fica a ceuDistancia; a vista é encolhida para caber no far plane
        double far = mc.f_91063_.m_172790_() * 0.8;
        double dist = p.ceuDistancia;
        // When the rift is beyond 0.8 of the far value, the view is scaled uniformly toward the
        // camera; under perspective the rift keeps its direction and apparent size. Example: far
        // 400, distance 520 gives esc ≈ 0.77; at or inside far, esc stays 1.
        double esc = Math.min(1.0, far / dist);
        double[] origem = {p.centro.f_82479_, p.centro.f_82480_ + 1.6, p.centro.f_82481_};
        Matrix4f vistaEsc = new Matrix4f(vista).scale((float) esc);
        // com shader pack do Iris a cópia do framebuffer é pulada e a fenda
        // recebe textura de fundo 0
        boolean iris = IrisCompat.isShaderPackInUse();
        // The copy is taken before the rift draws, so it holds the scene behind the rift.
        if (!iris) copiarFundo(mc.m_91385_());
        // The finally block turns this flag back off and restores GL state even if drawing throws.
        GalacticDraw.semProfundidade = true;
        try {
            // First and second rows of the view rotation, the camera's right and up axes in world
            // space, used to face sprites toward the camera.
            Vector3f dir = new Vector3f(vista.m00(), vista.m10(), vista.m20()).normalize();
            Vector3f cima = new Vector3f(vista.m01(), vista.m11(), vista.m21()).normalize();
            GalacticRiftRenderer.Quadro q = new GalacticRiftRenderer.Quadro(
                    origem, vistaEsc, dir, cima, porPx, h,
                    fundo != null && !iris ? fundo.m_83975_() : 0);
            if (s.rompe) {
                // céu rompido: halo fixo e fenda totalmente aberta
                halo.comecar(vistaEsc, dir, cima);
                // The rift's local origin in world coordinates; the halo is centered there.
                double[] c = fenda.mundo(0, 0, 0);
                // Fixed 230-unit halo at half the faction's background color and alpha 0.50.
                halo.sprite(GalacticRift.sub(c, origem), 230, 230, 0,
                        GalacticDraw.r(s.faccao.fundo()) * .50f,
                        GalacticDraw.g(s.faccao.fundo()) * .50f,
                        GalacticDraw.b(s.faccao.fundo()) * .50f, .50f);
                halo.desenhar(GalacticDraw.BRILHO, false);
                fenda.desenharAberta(t, q, 1.0f, 0.0f);
            } else {
                // Before 2.6s the rift is in its opening phase with glint and growing halo;
                // afterwards it is drawn with -1 in the last two arguments.
                if (t < 2.6f) {
                    // brilho curto da fenda por volta de 1.9s
                    float glint = (float) (GalacticRift.sm(1.75, 1.92, t)
                            * (0.6 + 0.4 * Math.exp(-Math.max(0, t - 1.9) * 3.0)));
                    // halo que cresce junto com a abertura
                    float hl = (float) GalacticRift.sm(1.70, 2.10, t) * 0.55f;
                    if (hl > .01f) {
                        halo.comecar(vistaEsc, dir, cima);
                        double[] c = fenda.mundo(0, 0, 0);
                        // Halo size grows from 150 toward 210 between 1.9s and 2.6s.
                        halo.sprite(GalacticRift.sub(c, origem),
                                150 + 60 * GalacticRift.sm(1.9, 2.6, t),
                                150 + 60 * GalacticRift.sm(1.9, 2.6, t),
                                0, GalacticDraw.r(s.faccao.fundo()) * .5f,
                                GalacticDraw.g(s.faccao.fundo()) * .5f,
                                GalacticDraw.b(s.faccao.fundo()) * .5f, hl);
                        halo.desenhar(GalacticDraw.BRILHO, false);
                    }
                    // The last argument decays with a 0.20s time constant after 1.90s; at t = 2.1
                    // it is e^-1 ≈ 0.37 of its peak.
                    fenda.desenhar(t, q, glint, 0.34f,
                            (float) GalacticRift.sm(1.85, 1.96, t) * 0.07f,
                            (float) (Math.exp(-Math.max(0, t - 1.90) / 0.20)
                                    * GalacticRift.sm(1.85, 1.90, t)));
                } else {
                    fenda.desenhar(t, q, 0, 0, -1f, -1f);
                }
            }
        } finally {
            GalacticDraw.semProfundidade = false;
            GalacticDraw.restaurar();
        }
    }

    /**
     * The dome has 8 latitude bands by 24 slices, two triangles each, 384 triangles of radius 50.
     * Vertices go only through the view matrix, without subtracting the camera position, so the
     * dome stays centered on the camera.
     */
    private static void cupula(Matrix4f vista, float k,
            GalacticCinematicTimeline.Faccao f) {
        // meia esfera sem textura em volta da câmera, mais opaca perto do topo
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Faction background color scaled by 0.9 plus a small bias, slightly stronger in blue.
        float r = GalacticDraw.r(f.fundo()) * .9f + .04f;
        float g = GalacticDraw.g(f.fundo()) * .9f + .02f;
        float bl = GalacticDraw.b(f.fundo()) * .9f + .08f;
        int AN = 8, FA = 24;
        float R = 50f;
        for (int i = 0; i < AN; i++) {
            for (int j = 0; j < FA; j++) {
                double l0 = Math.PI * .5 * i / AN, l1 = Math.PI * .5 * (i + 1) / AN;
                double o0 = Math.PI * 2 * j / FA, o1 = Math.PI * 2 * (j + 1) / FA;
                // Alpha rises with latitude: k·0.35 at the horizon up to k·0.75 at the top.
                float a0 = (float) (k * (.35 + .4 * Math.sin(l0)));
                float a1 = (float) (k * (.35 + .4 * Math.sin(l1)));
                float[][] q = {pt(l0, o0, R), pt(l1, o0, R), pt(l1, o1, R), pt(l0, o1, R)};
                float[] al = {a0, a1, a1, a0};
                // Splits each quad into triangles 0-1-2 and 0-2-3.
                for (int idx : new int[]{0, 1, 2, 0, 2, 3}) {
                    b.m_252986_(vista, q[idx][0], q[idx][1], q[idx][2])
                            .m_85950_(r, g, bl, al[idx]).m_5752_();
                }
            }
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest(); // atmosfera por CIMA do cenário
        RenderSystem.disableCull();
        // Uploads and draws the whole dome in a single call.
        BufferUploader.m_231202_(b.m_231175_());
        GalacticDraw.restaurar();
    }

    /**
     * lat 0 is the horizon and π/2 the top, with y up; lat 0, lon 0 gives (r, 0, 0).
     */
    private static float[] pt(double lat, double lon, float r) {
        return new float[]{(float) (Math.cos(lat) * Math.cos(lon) * r),
                (float) (Math.sin(lat) * r),
                (float) (Math.cos(lat) * Math.sin(lon) * r)};
    }

    /** copia a cor do framebuffer principal para a textura de fundo da fenda. */
    private static void copiarFundo(RenderTarget main) {
        // The copy is rebuilt only when missing or when the main target's size differs.
        if (fundo == null || fundo.f_83915_ != main.f_83915_
                || fundo.f_83916_ != main.f_83916_) {
            if (fundo != null) apagar(fundo);
            // Color-only target with no depth buffer.
            fundo = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
            fundo.m_83936_(GL11.GL_LINEAR);
        }
        // Blits the full color buffer from the main framebuffer into the copy at the same size.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fundo.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0,
                fundo.f_83915_, fundo.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Rebinds the main target as the write target, with its viewport, so later rendering goes
        // back to it.
        main.m_83947_(true);
    }

    static void mundo(RenderLevelStageEvent e, GalacticCinematicClient.Sessao s, float t, boolean espaco) {
        if (espaco) return;
        desenharMundo(e, s.plan, t, s.faccao, 1.0f);
    }

    /** restos da última invasão: desenhados por até 30s, só na dimensão do plano. */
    public static void restos(RenderLevelStageEvent e) {
        // Drawn only at the AFTER_PARTICLES stage, so leftovers are drawn once per frame.
        if (restos == null || e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Seconds since soltar, from nanoTime.
        float passou = (System.nanoTime() - restosDesde) / 1e9f;
        if (passou > 30f) { restos = null; return; }
        Minecraft mc = Minecraft.m_91087_();
        // Requires a loaded level whose dimension id string equals the plan's dimensao.
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().toString().equals(restos.dimensao)) return;
        // Time continues from where the session stopped. A null faction skips meteors, and alpha
        // fades to zero between 24s and 30s.
        desenharMundo(e, restos, restosT + passou, null, 1f - (float) GalacticRift.sm(24, 30, passou));
    }

    private static void desenharMundo(RenderLevelStageEvent e, GalacticCinematicPlan p,
            float t, GalacticCinematicTimeline.Faccao f, float alfa) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = e.getCamera().m_90583_();
        double[] olho = {cam.f_82479_, cam.f_82480_, cam.f_82481_};
        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.m_85850_().m_252922_();
        int h = mc.m_91268_().m_85442_();
        double porPx = 2.0 * Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_() / 2.0)) / h;
        Vector3f dir = new Vector3f(m.m00(), m.m10(), m.m20()).normalize();
        Vector3f cima = new Vector3f(m.m01(), m.m11(), m.m21()).normalize();
        // Actor buffers are shared with GalacticAtores and flushed at the end before the batches
        // draw.
        MultiBufferSource.BufferSource buffers = GalacticAtores.buffers();

        // All batches restart on each call and are drawn together at the end, so effects from
        // several pods share one draw per batch.
        fogo.comecar(m, olho, porPx);
        fogoN.comecar(m, olho, porPx);
        choque.comecar(m, olho, porPx);
        luz.comecar(m, dir, cima);
        poeira.comecar(m, dir, cima);

        // meteoros só durante a sessão (restos não têm facção)
        if (f != null) for (int i = 0; i < meteoros.size(); i++) {
            GalacticRift.Meteoro me = meteoros.get(i);
            // Normalized flight progress; start 15, duration 2 and t = 16 give u = 0.5, the
            // midpoint of de→ate.
            double u = (t - me.inicio()) / me.dur();
            if (u < 0 || u > 1) continue;
            double[] pos = GalacticRift.lerp(me.de(), me.ate(), u);
            double[] d = GalacticRift.norm(GalacticRift.sub(me.ate(), me.de()));
            // The key "met" plus the index gives each meteor its own actor; the index doubles as
            // its spin angle.
            pod(ps, buffers, "met" + i, pos, d, i, 1.8 * me.tam(), olho, t, false, 0);
            // cauda de fogo atrás do meteoro
            double[][] P = {GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 70)), olho),
                    GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 28)), olho),
                    GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 1.2)), olho)};
            fogo.fita(P, j -> new double[]{1.0, 4.0, 7.0}[j],
                    j -> new double[]{0.00, 0.32, 0.60}[j], 1f, 0.42f, 0.12f, false, false);
            fogoN.fita(P, j -> new double[]{0.3, 1.0, 1.8}[j],
                    j -> new double[]{0.00, 0.55, 1.00}[j], 1f, 0.85f, 0.55f, false, true);
            // Glow radius is 9 times the meteor size.
            luz.ponto(GalacticRift.sub(pos, olho), 1f, 0.62f, 0.25f, 1f, 9 * me.tam());
            // rastro de fumaça riscado atrás
            for (int q = 1; q <= 3; q++) {
                poeira.ponto(GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 18 * q + 6)), olho),
                        0.32f, 0.30f, 0.32f, 0.22f / q, 4 + 3 * q);
            }
        }

        Vec3 fr = p.frente();
        // Only the horizontal part of the plan's forward vector drives drift.
        double[] deriva = {fr.f_82479_, 0, fr.f_82481_};
        for (int g = 0; g < p.pousos.size(); g++) {
            GalacticCinematicPlan.Pouso po = p.pousos.get(g);
            double[] chao = {po.ponto().f_82479_, po.ponto().f_82480_, po.ponto().f_82481_};
            // Every pod starts descending at 14.5s and lands at its tick divided by 20.
            float tInicio = 14.5f;
            float tPouso = po.tick() / 20f;
            float total = tPouso - tInicio;
            if (t < tInicio) continue;
            if (t < tPouso) {
                // descendo: altura e deriva proporcionais aos ticks restantes
                double rt = (tPouso - t) * 20.0f;
                double hgt = 2.0 + rt * 1.9;
                double[] pos = GalacticRift.add(chao, GalacticRift.add(
                        GalacticRift.mul(deriva, rt * 0.35), GalacticRift.v(0, hgt, 0)));
                // Matches the path's motion: each tick the position moves by -(0.35·deriva, 1.9).
                double[] d = GalacticRift.norm(GalacticRift.v(
                        -deriva[0] * 0.35, -1.9, -deriva[2] * 0.35));
                // Drawn 1 above the path; g·1.7 gives each pod its own spin.
                pod(ps, buffers, "real" + g, GalacticRift.add(pos, GalacticRift.v(0, 1, 0)), d, g * 1.7, 1.0, olho, t, false, 0);
                // rastro de fogo atrás do pod + fumaça
                double[][] P = {GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 15)), olho),
                        GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 6)), olho),
                        GalacticRift.sub(GalacticRift.sub(pos, GalacticRift.mul(d, 0.6)), olho)};
                fogo.fita(P, j -> new double[]{1.5, 3.8, 5.5}[j],
                        j -> new double[]{0.00, 0.30, 0.60}[j], 1f, 0.36f, 0.08f, false, false);
                fogoN.fita(P, j -> new double[]{0.3, 0.9, 1.5}[j],
                        j -> new double[]{0.00, 0.50, 0.95}[j], 1f, 0.78f, 0.40f, false, true);
                luz.ponto(GalacticRift.sub(GalacticRift.add(pos, GalacticRift.v(0, 1, 0)), olho),
                        1f, 0.60f, 0.22f, 1f, 5.5);
                for (int q = 1; q <= 4; q++) {
                    poeira.ponto(GalacticRift.sub(GalacticRift.sub(
                                    GalacticRift.add(pos, GalacticRift.v(0, 1, 0)),
                                    GalacticRift.mul(d, 7 * q + 3)), olho),
                            0.30f, 0.28f, 0.30f, 0.30f / q, 2.5 + 1.6 * q);
                }
                // Skips the ground effects while the pod is still falling.
                continue;
            }
            // já no chão
            double dt = t - tPouso;
            // a porta abre 0.7s depois do pouso
            pod(ps, buffers, "real" + g, GalacticRift.add(chao, GalacticRift.v(0, 1.35, 0)),
                    GalacticRift.v(0, -1, 0), g * 1.7, 1.0, olho, t, true, dt - 0.7);
            // clarão curto do impacto
            if (dt < 0.25) luz.sprite(GalacticRift.sub(GalacticRift.add(chao, GalacticRift.v(0, 1.5, 0)), olho),
                    10 + 30 * dt, 10 + 30 * dt, 0, 1f, 0.89f, 0.69f,
                    (float) (1 - dt / 0.25) * alfa);
            if (dt < 1.6) {
                // anel de choque alargando pelo chão, poeira levantada e fumaça
                double raio = 1.5 + 10 * (1 - Math.pow(1 - Math.min(1, dt / 1.2), 2.4));
                double[][] anel = new double[36][];
                for (int a = 0; a < 36; a++) {
                    double an = a / 36.0 * Math.PI * 2;
                    anel[a] = GalacticRift.sub(GalacticRift.add(chao,
                            GalacticRift.v(Math.cos(an) * raio, 0.15, Math.sin(an) * raio)), olho);
                }
                // Ring lasts 0.5s; width grows from 0.35 to 0.50 and alpha falls from 0.7.
                if (dt < 0.5) choque.fita(anel, j -> 0.35 + 0.30 * dt,
                        j -> 0.7 * (1 - dt / 0.5), 1f, 0.92f, 0.80f, true, true);
                // 30 puffs around the ring at 0.65–1.0 of its radius, rotated by g so pods differ,
                // rising at hashed speeds.
                for (int a = 0; a < 30; a++) {
                    double an = a / 30.0 * Math.PI * 2 + g;
                    double rr = raio * (0.65 + 0.35 * hash(a, g));
                    poeira.ponto(GalacticRift.sub(GalacticRift.add(chao,
                                    GalacticRift.v(Math.cos(an) * rr, 0.5 + dt * 1.4 * hash(g, a),
                                            Math.sin(an) * rr)), olho),
                            0.52f, 0.44f, 0.36f, (float) (0.7 * (1 - dt / 1.6)) * alfa, 3 + 3 * dt);
                }
                // Six puffs near the center rising faster, within ±1 horizontally.
                for (int a = 0; a < 6; a++) {
                    poeira.ponto(GalacticRift.sub(GalacticRift.add(chao,
                                    GalacticRift.v((hash(a, 3) - .5) * 2, 1.0 + dt * 3.5 * (.6 + hash(a, 5)),
                                            (hash(a, 8) - .5) * 2)), olho),
                            0.28f, 0.26f, 0.27f, (float) (0.55 * (1 - dt / 1.6)) * alfa, 3 + 4 * dt);
                }
            }
        }

        // Actors are flushed before the translucent batches.
        buffers.m_109911_();
        fogo.desenhar();
        fogoN.desenhar();
        choque.desenhar();
        luz.desenhar(GalacticDraw.PONTO, true);
        poeira.desenhar(GalacticDraw.PONTO, false);
        GalacticDraw.restaurar();
    }

    /** orienta o pod pela direção do movimento e desenha o ator. */
    private static void pod(PoseStack ps, MultiBufferSource buffers, String chave,
            double[] pos, double[] d, double giro, double esc, double[] olho, float t,
            boolean noChao, double tPorta) {
        // One spacepod actor per key, so each meteor and pod keeps its own animation state.
        GalacticAtores.Ator a = GalacticAtores.ator(chave, "spacepod");
        // porta aberta só no chão, depois do atraso
        if (noChao && tPorta > 0) a.clipe("open", false);
        else a.clipe("", false);
        // The pod's up axis points opposite to its motion.
        double[] y = GalacticRift.mul(d, -1);
        // Switches the reference axis when y is nearly vertical, so the cross product does not
        // vanish.
        double[] ref = Math.abs(y[1]) > .9 ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0);
        double[] x = GalacticRift.norm(GalacticRift.cross(ref, y));
        double[] z = GalacticRift.cross(x, y);
        // Rotates x and z about y by giro.
        double c = Math.cos(giro), s = Math.sin(giro);
        double[] x2 = GalacticRift.add(GalacticRift.mul(x, c), GalacticRift.mul(z, s));
        double[] z2 = GalacticRift.sub(GalacticRift.mul(z, c), GalacticRift.mul(x, s));
        // On the ground, y is tilted 0.12 toward x2, then x2 and z2 are rebuilt perpendicular to
        // it.
        if (noChao) {
            // no chão: quase em pé, com leve inclinação
            double incl = .12;
            y = GalacticRift.norm(GalacticRift.add(GalacticRift.v(0, 1, 0),
                    GalacticRift.mul(x2, incl)));
            x2 = GalacticRift.norm(GalacticRift.cross(y, z2));
            z2 = GalacticRift.cross(x2, y);
        }
        GalacticAtores.desenhar(ps, buffers, a, GalacticRift.sub(pos, olho),
                x2, y, z2, (float) esc, noChao ? Math.max(0, tPorta) * 20.0 : t * 20f);
    }

    /**
     * Deterministic integer hash mapped to [0, 1]; int overflow wraps in Java, so each frame gets
     * the same dust pattern.
     */
    private static double hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return Integer.toUnsignedLong(h ^ (h >>> 16)) / 4294967295.0;
    }
}
