/*
 * Draws coloured screen-space overlays, a chromatic fringe and a world-space heat haze while an
 * ultimate cinematic plays. Each frame, assume reads the cached config, picks the family's colour
 * tones and sets ativo. It picks ki-data mode when the attack carries screen tracks, otherwise
 * family mode, which needs aoRenderizar to have captured the camera in the same frame. desenhar
 * then builds state (estadoKi or estadoFamilia), turns it into geometry and draws it between
 * salvar and restaurar. calor and calorLivre draw the haze from a blitted copy of the main target,
 * and aro, esc, barras and pia let other renderers reuse the active tones.
 */
package com.dragonminez.champions.client.ki;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateFlash;
import com.dragonminez.champions.combat.ChampionsUltimateScreenMotion;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Ki screen overlays drawn during ultimate cinematics: screen-space geometry in normal and
 * additive batches, a chromatic fringe and a world-space heat haze, both sampled from a copy
 * of the main render target.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class KiTela {

    private KiTela() {}

    /**
     * Subscribes on the mod bus, unlike the outer class, so it receives the shader registration
     * event.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        static ShaderInstance calor;
        static ShaderInstance franja;

        private Shaders() {}

        @SubscribeEvent
        public static void registrar(RegisterShadersEvent event) {
            // Cleared first so a registration that fails on reload leaves the field null and the
            // matching effect simply stops drawing.
            calor = null;
            franja = null;
            ResourceLocation idCalor = ResourceLocation.fromNamespaceAndPath("dragonminez", "ki_calor");
            ResourceLocation idFranja = ResourceLocation.fromNamespaceAndPath("dragonminez", "ki_franja");
            // Each shader has its own try block, so a failure with one still lets the other
            // register.
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(), idCalor,
                        DefaultVertexFormat.f_85817_), s -> calor = s);
            } catch (IOException | RuntimeException e) {
                // No shader, no heat haze.
                LogUtil.error(Env.CLIENT, "Could not register {} (no ki heat haze): {}", idCalor, e.toString());
            }
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(), idFranja,
                        DefaultVertexFormat.f_85814_), s -> franja = s);
            } catch (IOException | RuntimeException e) {
                LogUtil.error(Env.CLIENT, "Could not register {} (no ki chromatic fringe): {}", idFranja, e.toString());
            }
        }
    }

    // ---- config (read once per game tick) ----

    private static long configEm = Long.MIN_VALUE;
    /**
     * Flags filled by lerConfig. configEm starts at Long.MIN_VALUE, which forces a full read on
     * the first call.
     */
    private static boolean estiloLigado;
    private static boolean todas;
    private static boolean desligadas;
    private static boolean iris;
    private static boolean baixa;
    private static boolean efeitos;
    private static boolean quadrosDeImpacto;
    private static boolean semClarao;
    /**
     * Starts at 1.0 and is always stored clamped to 0..1, so it can scale strengths directly.
     */
    private static double conforto = 1.0;

    /**
     * Reloads the user config only when the value read from the level differs from configEm.
     * Repeated calls with the same value return at once, so assume, calor and calorLivre can all
     * call it freely.
     */
    private static void lerConfig(Minecraft mc) {
        long agora = mc.f_91073_.m_46467_();
        if (agora == configEm) return;
        configEm = agora;
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        // The style check ignores case, but the overlay and quality modes are compared
        // case-sensitively.
        estiloLigado = !"OFF".equalsIgnoreCase(cfg.getKiUltimateStyle());
        String o = cfg.getKiScreenOverlays();
        todas = "ALL".equals(o);
        desligadas = "OFF".equals(o);
        iris = IrisCompat.isShaderPackInUse(agora);
        baixa = "LOW".equals(cfg.getCinematicQuality());
        efeitos = cfg.getCinematicScreenEffects();
        quadrosDeImpacto = cfg.isAbilityImpactFramesEnabled();
        semClarao = mc.f_91066_.m_231935_().m_231551_();
        conforto = Mth.m_14008_(mc.f_91066_.m_231924_().m_231551_(), 0.0D, 1.0D);
    }

    /**
     * Both assume and desenharTela go through this, so they see the same data source.
     */
    private static KiDados dados() {
        KiDados d = KiUltimates.dados();
        // Falls back to the bundled copy when no data is loaded.
        return d != null ? d : KiDados.doJar();
    }

    // ---- state ----

    private static final KiTelaEstado T = new KiTelaEstado();
    /**
     * Slots as used in this class: 0-2 beam start or gather point, 3-5 beam mouth, 6-8 and 9-11
     * victim point, 12-14 beam direction, 15 beam length, 16 strip width scale, 17 mouth quad size
     * and 18 haze strength.
     */
    private static final double[] P = new double[20];
    /**
     * Centres fed to the geometry. centro fills slots 0-6, and slots 4 and 5 are passed to franja
     * as the fringe centre.
     */
    private static final double[] C = new double[8];
    /**
     * Rebuilt only when the screen data object changes identity, so one Geometria is reused across
     * frames.
     */
    private static KiTelaCalc.Geometria G;
    private static KiDados.Tela geometriaDe;
    /**
     * Starts at Integer.MIN_VALUE so the first frame always evaluates.
     */
    private static int estadoKiEm = Integer.MIN_VALUE;

    // family tick marks taken from the ultimate's timeline cues
    private static String marcosDe;
    private static double mCarga, mDisparo, mReforco, mClimax;

    private static boolean ativo;
    private static boolean doKi;
    /**
     * Indexed [tone][channel]. assume nulls it first, so aro and esc fall back to their defaults
     * on frames where it is not set.
     */
    private static double[][] tons;

    /** Decides whether the overlays run this frame for the given ultimate. */
    public static boolean assume(ChampionsUltimateDefinition def, float t, float partial) {
        // Reset before any check, so every early return leaves the overlays off for this frame.
        ativo = false;
        tons = null;
        Minecraft mc = Minecraft.m_91087_();
        if (def == null || mc.f_91073_ == null) return false;
        lerConfig(mc);
        if (!estiloLigado || !KiShaders.prontos() || KiUltimates.quebrado()) return false;
        KiDados d = dados();
        if (d == null || d.tela == null) return false;
        String familia = def.family().name();
        tons = d.tela.tons.get(familia);
        if (tons == null || desligadas) return false;
        // Unless the ALL mode is set, only families the screen data opts in are drawn.
        if (!todas && !d.tela.optou(familia)) return false;
        KiUltimates.preparar(partial);
        KiDados.Ataque a = KiUltimates.ataque();
        // Ki-data mode needs mode 1 plus an attack carrying screen tracks. Anything else falls to
        // family mode.
        doKi = KiUltimates.modo() == 1 && a != null && a.telaTrilhas != null;
        // Family mode needs this frame's camera capture.
        ativo = doKi || camaraEm == KiUltimates.quadroAtual();
        return ativo;
    }

    /**
     * Runs at most once per frame, even though both desenharTela and calor call it.
     */
    private static void estadoKi(KiDados.Tela tl) {
        if (estadoKiEm == KiUltimates.quadroAtual()) return;
        estadoKiEm = KiUltimates.quadroAtual();
        KiTelaCalc.avaliarTela(tl, KiUltimates.ataque(), KiUltimates.tempoDados(), T);
        // Anchors come from world points only when the ultimate context is fresh. Otherwise
        // everything centres on the screen.
        if (KiUltimates.contextoFresco()) {
            KiTelaCalc.pontos(KiUltimates.estado(), KiUltimates.contexto(), KiUltimates.ataque(), P);
            KiTelaCalc.centros(tl, T, P, KiUltimates.contexto(), C);
        } else
            centro(tl);
    }

    /** Screen-centred fallback when no world anchors are available. */
    private static void centro(KiDados.Tela tl) {
        // Centres at mid-screen (0.5, 0.5) with the clean line count. Zeroing P[17] and P[18]
        // removes the mouth quad and the haze strength that calor reads.
        C[0] = C[1] = 0.5;
        C[2] = tl.linhasLimpo;
        C[3] = 0D;
        C[4] = C[5] = 0.5;
        C[6] = 0D;
        P[17] = P[18] = 0D;
    }

    // ---- familia: tempo from the timeline cues ----

    /** Camera context captured from the level render, used in family mode. */
    private static final KiQuadro.Contexto GEN = new KiQuadro.Contexto();
    private static double camX, camY, camZ;
    private static int camaraEm = Integer.MIN_VALUE;
    private static final float[] F16 = new float[16];

    /** Captures the camera position, view and projection of the current frame. */
    @SubscribeEvent
    public static void aoRenderizar(RenderLevelStageEvent event) {
        // Only the after-entities stage is used, so the capture happens once per level render.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES)
            return;
        // Skips the shadow pass, whose camera would overwrite the real one.
        if (!ChampionsCinematicClientState.isActive() || IrisCompat.isRenderingShadowPass()) return;
        Vec3 c = event.getCamera().m_90583_();
        camX = c.f_82479_;
        camY = c.f_82480_;
        camZ = c.f_82481_;
        // Copies the pose matrix into GEN.vista through the float scratch array F16.
        event.getPoseStack().m_85850_().m_252922_().get(F16);
        for (int i = 0; i < 16; i++) GEN.vista[i] = F16[i];
        Matrix4f pr = event.getProjectionMatrix();
        // Rebuilds the vertical field of view from the projection. For example, m11 = 1.0 gives
        // 2·atan(1) = 90°, and the aspect becomes m11/m00, so m00 = 0.5625 gives about 1.78. The
        // max guards against dividing by zero.
        GEN.fov = Math.toDegrees(2.0 * Math.atan(1.0 / Math.max(pr.m11(), 1.0e-6)));
        GEN.aspecto = pr.m11() / Math.max(pr.m00(), 1.0e-6);
        // Points are already camera-relative.
        GEN.cam.set(0.0, 0.0, 0.0);
        // Stamps the frame so assume and estadoFamilia can tell whether this capture is current.
        camaraEm = KiUltimates.quadroAtual();
    }

    /**
     * Cached by ultimate id, so the cue list is scanned only when the ultimate changes.
     */
    private static void marcos(ChampionsUltimateDefinition def) {
        if (def.id().equals(marcosDe)) return;
        marcosDe = def.id();
        mCarga = -1.0;
        mReforco = -1.0;
        mDisparo = Double.NaN;
        mClimax = Double.NaN;
        List<ChampionsUltimateTimeline.Cue> cues = def.timeline().cues();
        // The first cue of each kind wins. For cues CHARGE@10, RELEASE@30, CHARGE@40 this gives
        // mCarga 10, mDisparo 30, and mReforco stays -1 because no BOOST cue exists.
        for (int i = 0; i < cues.size(); i++) {
            ChampionsUltimateTimeline.Cue c = cues.get(i);
            switch (c.kind()) {
                case CHARGE -> { if (mCarga < 0) mCarga = c.tick(); }
                case RELEASE -> { if (Double.isNaN(mDisparo)) mDisparo = c.tick(); }
                case BOOST -> { if (mReforco < 0) mReforco = c.tick(); }
                case CLIMAX -> { if (Double.isNaN(mClimax)) mClimax = c.tick(); }
                default -> {}
            }
        }
        if (Double.isNaN(mDisparo)) mDisparo = 0.0; // no release cue: released from the start
        if (Double.isNaN(mClimax)) mClimax = def.timeline().duration(); // no climax cue: runs to the end
    }

    /**
     * Family mode derives state from the timeline marks and the flash strength, then places world
     * anchors from the two cinematic entities.
     */
    private static void estadoFamilia(KiDados.Tela tl, ChampionsUltimateDefinition def,
                                      float t, float partial, double velocidade) {
        marcos(def);
        double clarao = ChampionsUltimateFlash.strength(
                def, t, ChampionsCinematicClientState.impactAge(partial));
        KiTelaCalc.avaliarTelaFamilia(tl, t, mCarga, mDisparo, mReforco, mClimax, clarao, velocidade, T);
        // Attacker's hand and victim's chest anchor the gather and the haze.
        Entity atacante = ChampionsCinematicClientState.attackerEntity();
        Entity vitima = ChampionsCinematicClientState.victimEntity();
        // Both entities and a capture from this same frame are required, because the points are
        // made relative to camX/camY/camZ.
        if (atacante == null || vitima == null
                || camaraEm != KiUltimates.quadroAtual()) {
            centro(tl); // no entities or no camera capture this frame
            return;
        }
        // Entity positions are interpolated between the previous and current values by partial, so
        // the anchors move smoothly between ticks.
        double ax = Mth.m_14139_(partial, atacante.f_19854_, atacante.m_20185_());
        double ay = Mth.m_14139_(partial, atacante.f_19855_, atacante.m_20186_());
        double az = Mth.m_14139_(partial, atacante.f_19856_, atacante.m_20189_());
        double yaw = Math.toRadians(atacante.m_5675_(partial));
        double pitch = Math.toRadians(atacante.m_5686_(partial));
        // Unit look vector from yaw and pitch. At yaw 0 and pitch 0 it is (0, 0, 1), so the gather
        // sits 0.65 blocks ahead along z at 72% of the attacker's height.
        double fx = -Math.sin(yaw) * Math.cos(pitch);
        double fy = -Math.sin(pitch);
        double fz = Math.cos(yaw) * Math.cos(pitch);
        // The gather sits slightly in front of the attacker along the look direction.
        P[0] = ax + fx * 0.65 - camX;
        P[1] = ay + atacante.m_20206_() * 0.72 + fy * 0.65 - camY;
        P[2] = az + fz * 0.65 - camZ;
        P[3] = P[0];
        P[4] = P[1];
        P[5] = P[2];
        // Victim anchor at 64% of its height, copied into slots 6-8 as well.
        P[9] = Mth.m_14139_(partial, vitima.f_19854_, vitima.m_20185_()) - camX;
        P[10] = Mth.m_14139_(partial, vitima.f_19855_, vitima.m_20186_()) + vitima.m_20206_() * 0.64 - camY;
        P[11] = Mth.m_14139_(partial, vitima.f_19856_, vitima.m_20189_()) - camZ;
        P[6] = P[9];
        P[7] = P[10];
        P[8] = P[11];
        // Fixed strip width scale used by calor's beam strip.
        P[16] = 0.6;
        // Family mode never feeds the haze: calor multiplies by P[18] and draws the mouth quad
        // only when P[17] > 0.
        P[17] = P[18] = 0D;
        KiTelaCalc.centros(tl, T, P, GEN, C);
    }

    // ---- draw ----

    public static void desenhar(GuiGraphics gui, int w, int h, float t, float partial,
                                double velocidade, double comfort, double barraMod) {
        // Does nothing unless assume enabled the overlays earlier in this frame.
        if (!ativo) return;
        try {
            desenharTela(gui, w, h, t, partial, velocidade, comfort, barraMod);
        } catch (RuntimeException | LinkageError e) {
            // A failure turns the overlays off and clears the tones until the next assume call.
            ativo = false;
            tons = null;
            // Release any builder left open by the failed draw.
            soltarConstrutor();
            KiUltimates.falhou("as sobreposi\u00e7\u00f5es de tela", e);
        }
    }

    /** Ends and releases the shared builder if it was left mid-build. */
    static void soltarConstrutor() {
        // Errors are swallowed, so cleanup inside the failure handler cannot throw a second
        // exception.
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            if (bb.m_85732_()) bb.m_231175_().m_231200_();
        } catch (RuntimeException ignorada) {
            // best effort
        }
    }

    private static void desenharTela(GuiGraphics gui, int w, int h, float t, float partial,
                                     double velocidad, double comfort, double barraMod) {
        KiDados d = dados();
        ChampionsUltimateDefinition def = ChampionsCinematicClientState.definition();
        // Zero-sized screens are skipped because the aspect ratio w/h would divide by zero.
        if (d == null || d.tela == null || def == null || w <= 0 || h <= 0) return;
        KiDados.Tela tl = d.tela;
        // The identity check catches reloaded screen data, so geometry tied to old data is never
        // reused.
        if (G == null || geometriaDe != tl) {
            G = new KiTelaCalc.Geometria(tl);
            geometriaDe = tl;
        }
        if (doKi) {
            estadoKi(tl);
            // Ki-data mode can ask to hide the overlays. Returning here skips the GL state changes
            // entirely.
            if (KiUltimates.ocultando()) return;
        } else {
            estadoFamilia(tl, def, t, partial, velocidad);
        }
        // These overrides must come after the state is computed and before geometria reads T, or
        // the disabled effects would still appear.
        if (!quadrosDeImpacto) {
            T.clarao = 0.0; // impact frames disabled
            T.franja = 0.0;
        }
        if (FightCamera.reducedMotion()) T.linhas = 0.0; // reduced motion
        double c = Mth.m_14008_(comfort, 0.0, 1.0);
        // The bar value is derived from T, so it must follow the overrides above.
        double barra = KiTelaCalc.barras(barraMod, T);

        KiTelaCalc.geometria(tl, T, tons, C, (double) w / h, c, semClarao, barra, G);
        gui.m_280262_();
        // Every GL change below is undone in finally by restaurar, even when a draw throws.
        salvar();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            Matrix4f m = gui.m_280168_().m_85850_().m_252922_();
            // Normal-blend geometry goes first and additive geometry second, so glow brightens
            // what is already on screen.
            lote(m, G.N, G.nN, w, h, false);
            lote(m, G.A, G.nA, w, h, true);

            double px = KiTelaCalc.franjaPx(tl, T, c, semClarao);
            // The fringe is skipped under shader packs and when its pixel offset is negligible.
            if (px > 0.05 && !iris)
                franja(px, C[4], C[5], (double) w / h);
        } finally {
            restaurar();
        }
    }

    /**
     * Each vertex takes 6 doubles in b: x and y as screen fractions, then r, g, b and alpha. n
     * counts vertices.
     */
    private static void lote(Matrix4f m, double[] b, int n, int w, int h, boolean aditivo) {
        if (n <= 0) return;
        // Additive mode uses SRC_ALPHA, ONE, which adds colour scaled by alpha and never darkens.
        if (aditivo)
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else
            RenderSystem.defaultBlendFunc();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int k = 0; k < n; k++) {
            // For vertex k = 2 the data sits at b[12..17]. With w = 1920, x = 0.5 maps to 960
            // pixels. Alpha is clamped to 0..1.
            int o = k * 6;
            bb.m_252986_(m, (float) (b[o] * w), (float) (b[o + 1] * h), 0F)
                    .m_85950_((float) b[o + 2], (float) b[o + 3], (float) b[o + 4],
                            (float) Mth.m_14008_(b[o + 5], 0.0, 1.0))
                    .m_5752_();
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    // ---- hooks ----

    public static double barras(boolean kiTela, double base) {
        // Leaves base untouched unless the caller asks for ki adjustment and the overlays are
        // active.
        return kiTela && ativo ? KiTelaCalc.barras(base, T) : base;
    }

    /** Rim tint: the base mixes tones 0 and 1 at 60/40. */
    public static float aro(float padrao, int canal, boolean base) {
        // For base, red comes out as 0.6·t0 + 0.4·t1, so t0 = 1.0 and t1 = 0.5 give 0.8. Otherwise
        // tone 1 is used directly.
        double[][] t = tons;
        if (t == null) return padrao;
        return (float) (base ? t[0][canal] * 0.6 + t[1][canal] * 0.4 : t[1][canal]);
    }

    public static float esc(float padrao, int canal) {
        double[][] t = tons;
        // Returns half of tone 2, but only while active. Otherwise it returns the caller's
        // default.
        return ativo && t != null ? (float) (t[2][canal] * 0.5) : padrao;
    }

    /** Shared vertex sink that tints screen-motion vertices with the active tones. */
    public static ChampionsUltimateScreenMotion.VertexSink pia(
            BufferBuilder b, Matrix4f m, int w, int h) {
        // Each call overwrites the single shared sink and resets its vertex counter, so a
        // previously returned sink now writes to the new target.
        PIA.b = b;
        PIA.m = m;
        PIA.w = w;
        PIA.h = h;
        PIA.n = 0;
        return PIA;
    }

    private static final Pia PIA = new Pia();

    private static final class Pia implements ChampionsUltimateScreenMotion.VertexSink {
        BufferBuilder b;
        Matrix4f m;
        int w;
        int h;
        int n;

        @Override
        public void vertex(double x, double y, double alpha) {
            // tone 0, except the first vertex of each triangle and every fourth triangle,
            // which take tone 1
            int k = n++;
            float r = 0.9F, g = 0.95F, bl = 1F;
            double[][] t = tons;
            if (t != null) {
                // Without tones, the fixed colour (0.9, 0.95, 1) is used.
                double[] c = (k % 3 != 0 && (k / 3) % 4 != 0) ? t[0] : t[1];
                r = (float) c[0];
                g = (float) c[1];
                bl = (float) c[2];
            }
            b.m_252986_(m, (float) (w * x), (float) (h * y), 0F).m_85950_(r, g, bl, (float) alpha).m_5752_();
        }
    }

    // ---- screen copy and shader caches ----

    private static TextureTarget copia;
    /**
     * Set on the first copy failure. Nothing in this class clears it, so the fringe and haze stay
     * off afterwards.
     */
    private static boolean copiaQuebrada;

    // uniform caches, re-resolved when the shader instance changes
    private static ShaderInstance franjaCache;
    private static Uniform franjaU;
    private static ShaderInstance calorCache;
    private static Uniform calorU;
    private static Uniform calorTela;

    /**
     * Blits the main target into copia so the shaders can sample the screen while drawing over it.
     * Returns false when disabled or when main has no size.
     */
    private static boolean copiar(RenderTarget main, int leitura) {
        if (copiaQuebrada || main == null || main.f_83915_ <= 0 || main.f_83916_ <= 0) return false;
        try {
            // Created lazily, and resized whenever the main target's dimensions change.
            if (copia == null) {
                copia = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                copia.m_83936_(9729);
            } else if (copia.f_83915_ != main.f_83915_ || copia.f_83916_ != main.f_83916_) {
                copia.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
                copia.m_83936_(9729);
            }
            GlStateManager._glBindFramebuffer(36008, leitura);
            GlStateManager._glBindFramebuffer(36009, copia.f_83920_);
            // Blits the whole area at matching size, then rebinds leitura so later draws go back
            // to it.
            GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, copia.f_83915_, copia.f_83916_, 16384, 9728);
            GlStateManager._glBindFramebuffer(36160, leitura);
            return true;
        } catch (RuntimeException e) {
            // The rebind in this handler also runs on failure, so the caller never draws into the
            // copy.
            copiaQuebrada = true;
            LogUtil.error(Env.CLIENT,
                    "Ki screen overlays: the screen copy failed (no fringe, no heat haze): {}", e.toString());
            GlStateManager._glBindFramebuffer(36160, leitura);
            return false;
        }
    }

    /**
     * Draws a full-screen pass with the fringe shader, sampling the screen copy. px, the centre
     * (cu, cv) and the aspect go into the KiFranja uniform.
     */
    private static void franja(double px, double cu, double cv, double aspecto) {
        ShaderInstance s = Shaders.franja;
        if (s == null) return;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        if (!copiar(main, main.f_83920_)) return;
        // Uniform lookups are repeated only when a new shader instance appears, such as after a
        // reload.
        if (s != franjaCache) {
            franjaCache = s;
            franjaU = s.m_173348_("KiFranja");
        }
        if (franjaU != null) franjaU.m_5805_((float) px, (float) cu, (float) cv, (float) aspecto);
        s.m_173350_("Sampler0", copia);
        s.m_173363_();
        // Blending is off because the pass writes the final pixel from the sampled copy.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // A quad spanning -1..1 on both axes.
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        bb.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        bb.m_5483_(1.0, -1.0, 0.0).m_5752_();
        bb.m_5483_(1.0, 1.0, 0.0).m_5752_();
        bb.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231209_(bb.m_231175_());
        s.m_173362_();
        // Blend is turned back on to match the state desenharTela set before calling this.
        RenderSystem.enableBlend();
    }

    // Model-view for the heat haze quads.
    private static final Matrix4f MV = new Matrix4f();

    /**
     * GL state captured by salvar and reapplied by restaurar.
     */
    private static boolean sDepth, sCull, sBlend, sMask;
    private static int sFunc, sCullFace, sSrc, sDst, sSrcA, sDstA;
    private static ShaderInstance sShader;

    /** Heat haze around the ki beam, drawn in world space from a copy of the main target. */
    public static void calor(Matrix4f vista, Matrix4f proj, float tx, float ty, float tz) {
        // Draws the beam haze for ki-data mode. It returns early unless the style, effects,
        // quality, comfort and opt-in checks all pass.
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance s = Shaders.calor;
        if (s == null || mc.f_91073_ == null || copiaQuebrada) return;
        lerConfig(mc);
        if (!estiloLigado || desligadas || !efeitos || iris || baixa || conforto <= 0.01) return;
        KiDados d = KiUltimates.dados();
        KiDados.Ataque a = KiUltimates.ataque();
        ChampionsUltimateDefinition def = ChampionsCinematicClientState.definition();
        if (d == null || d.tela == null || a == null || a.telaTrilhas == null || def == null) return;
        if (!todas && !d.tela.optou(def.family().name()) || !KiUltimates.contextoFresco()) return;
        KiDados.Tela tl = d.tela;
        estadoKi(tl);
        // For example, calor 0.5, P[18] 0.8 and conforto 1 give 0.4. Anything under 0.004 is not
        // drawn.
        double forca = T.calor * P[18] * conforto;
        if (forca < 0.004) return;
        RenderTarget main = mc.m_91385_();
        // only while the main target is the bound framebuffer
        int fbo = GL11.glGetInteger(36006);
        if (fbo != main.f_83920_) return;
        // The copy must be taken before drawing, because the shader samples copia.
        if (!copiar(main, fbo)) return;
        KiQuadro.Contexto ctx = KiUltimates.contexto();
        double[] v = ctx.vista;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The mouth quad is drawn only when P[17] is positive.
        if (P[17] > 0.0) {
            // camera-facing quad at the mouth of the beam
            double S = tl.calorBoca * P[17];
            // Entries 0, 4, 8 and 1, 5, 9 of the view array serve as the right and up axes, scaled
            // to half-size S.
            double rx = v[0] * S;
            double ry = v[4] * S;
            double rz = v[8] * S;
            double ux = v[1] * S;
            double uy = v[5] * S;
            double uz = v[9] * S;
            bb.m_5483_(P[3] - rx - ux, P[4] - ry - uy, P[5] - rz - uz).m_7421_(3.0F, -1.0F).m_5752_();
            bb.m_5483_(P[3] + rx - ux, P[4] + ry - uy, P[5] + rz - uz).m_7421_(5.0F, -1.0F).m_5752_();
            bb.m_5483_(P[3] + rx + ux, P[4] + ry + uy, P[5] + rz + uz).m_7421_(5.0F, 1.0F).m_5752_();
            bb.m_5483_(P[3] - rx + ux, P[4] - ry + uy, P[5] - rz + uz).m_7421_(3.0F, 1.0F).m_5752_();
        }
        // strip along the beam, widened perpendicular to the beam and the view direction
        double L = P[15];
        double W = tl.calorFaixa * P[16];
        // The strip runs from P[0..2] for length P[15] along direction P[12..14].
        double ex = P[0] + P[12] * L;
        double ey = P[1] + P[13] * L;
        double ez = P[2] + P[14] * L;
        double mx = (P[0] + ex) * 0.5 - ctx.cam.x;
        double my = (P[1] + ey) * 0.5 - ctx.cam.y;
        double mz = (P[2] + ez) * 0.5 - ctx.cam.z;
        // The side vector is the cross product of the beam direction and the camera-to-midpoint
        // vector. For direction (1, 0, 0) and midpoint (0, 0, 5) it is (0, -5, 0), which W/sl
        // rescales to (0, -W, 0), so the strip spans ±W vertically.
        double sx = P[13] * mz - P[14] * my;
        double sy = P[14] * mx - P[12] * mz;
        double sz = P[12] * my - P[13] * mx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A near-zero cross product means the beam lies along the view ray, so the view's up
        // vector stands in.
        if (sl < 0.0001) {
            // beam points at the camera: use the view's up vector
            sx = v[1];
            sy = v[5];
            sz = v[9];
            sl = 1.0;
        }
        // After scaling, the strip extends W to each side of the beam line.
        sx *= W / sl;
        sy *= W / sl;
        sz *= W / sl;
        bb.m_5483_(P[0] - sx, P[1] - sy, P[2] - sz).m_7421_(0.0F, -1.0F).m_5752_();
        bb.m_5483_(ex - sx, ey - sy, ez - sz).m_7421_(1.0F, -1.0F).m_5752_();
        bb.m_5483_(ex + sx, ey + sy, ez + sz).m_7421_(1.0F, 1.0F).m_5752_();
        bb.m_5483_(P[0] + sx, P[1] + sy, P[2] + sz).m_7421_(0.0F, 1.0F).m_5752_();
        // Both uniforms are re-resolved together whenever the shader instance changes.
        if (s != calorCache) {
            calorCache = s;
            calorU = s.m_173348_("KiCalor");
            calorTela = s.m_173348_("ScreenSize");
        }
        // The model-view is the given view translated by (tx, ty, tz). The shader's two matrix
        // uniforms get MV and proj when present.
        MV.set(vista).translate(tx, ty, tz);
        if (s.f_173308_ != null) s.f_173308_.m_5679_(MV);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(proj);
        if (calorTela != null) calorTela.m_7971_(main.f_83915_, main.f_83916_);
        // The KiCalor uniform receives the strength, the ultimate state's s value and the
        // configured pixel scale.
        if (calorU != null)
            calorU.m_5805_((float) forca, (float) KiUltimates.estado().s, (float) tl.calorPx, 0.0F);
        s.m_173350_("Sampler0", copia);
        s.m_173363_();
        RenderSystem.disableBlend();
        // Depth testing stays on so scene geometry can hide the haze. With the depth mask off, the
        // haze writes no depth.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferUploader.m_231209_(bb.m_231175_());
        s.m_173362_();
        // Leaves blending on with the default function after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Heat haze outside an ultimate: a camera-facing disc over {@code esfera} {x, y, z, diameter}
     * and a strip along each {@code faixas} entry {x0, y0, z0, x1, y1, z1, width} (null entries
     * skipped), in world space around {@code cam}, at strength {@code forca}.
     */
    public static void calorLivre(Matrix4f vista, Matrix4f proj, Vec3 cam, double[] esfera, double[][] faixas,
                                  float forca, double tempo) {
        // Uses the same gates and shader as calor, but the geometry and strength come from the
        // arguments instead of the ultimate state.
        Minecraft mc = Minecraft.m_91087_();
        ShaderInstance s = Shaders.calor;
        if (s == null || mc.f_91073_ == null || copiaQuebrada || cam == null) return;
        lerConfig(mc);
        if (!estiloLigado || desligadas || !efeitos || iris || baixa || conforto <= 0.01) return;
        // The strength is scaled by comfort. For example, 0.5 at comfort 0.5 gives 0.25, and
        // anything under 0.004 is skipped.
        double f = forca * conforto;
        if (f < 0.004) return;
        RenderTarget main = mc.m_91385_();
        int fbo = GL11.glGetInteger(36006);
        // Returns when the bound framebuffer is not the main target's.
        if (fbo != main.f_83920_) return;
        // Camera axes in world space, read from the view matrix rows.
        double rx = vista.m00(), ry = vista.m10(), rz = vista.m20();
        double ux = vista.m01(), uy = vista.m11(), uz = vista.m21();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        boolean algum = false;
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        if (esfera != null && esfera.length >= 4 && esfera[3] > 0) {
            // S is half the diameter, so a diameter of 2 puts the corners one unit along the right
            // and up axes from the centre.
            double S = esfera[3] * 0.5;
            double cx = esfera[0] - cam.f_82479_, cy = esfera[1] - cam.f_82480_, cz = esfera[2] - cam.f_82481_;
            bb.m_5483_(cx - (rx + ux) * S, cy - (ry + uy) * S, cz - (rz + uz) * S).m_7421_(3.0F, -1.0F).m_5752_();
            bb.m_5483_(cx + (rx - ux) * S, cy + (ry - uy) * S, cz + (rz - uz) * S).m_7421_(5.0F, -1.0F).m_5752_();
            bb.m_5483_(cx + (rx + ux) * S, cy + (ry + uy) * S, cz + (rz + uz) * S).m_7421_(5.0F, 1.0F).m_5752_();
            bb.m_5483_(cx - (rx - ux) * S, cy - (ry - uy) * S, cz - (rz - uz) * S).m_7421_(3.0F, 1.0F).m_5752_();
            algum = true;
        }
        if (faixas != null) {
            for (double[] q : faixas) {
                // Entries that are null, shorter than 7 values or have non-positive width are
                // skipped.
                if (q == null || q.length < 7 || q[6] <= 0) continue;
                double ax = q[0] - cam.f_82479_, ay = q[1] - cam.f_82480_, az = q[2] - cam.f_82481_;
                double bx = q[3] - cam.f_82479_, by = q[4] - cam.f_82480_, bz = q[5] - cam.f_82481_;
                double dx = bx - ax, dy = by - ay, dz = bz - az;
                double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
                // Widened perpendicular to the strip and to the view, as in calor.
                double sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (sl < 0.0001) {
                    sx = ux;
                    sy = uy;
                    sz = uz;
                    sl = 1.0;
                }
                // Each side gets half of q[6]. For width 0.4 that is 0.2 per side, after
                // normalising by sl.
                double W = q[6] * 0.5 / sl;
                sx *= W;
                sy *= W;
                sz *= W;
                bb.m_5483_(ax - sx, ay - sy, az - sz).m_7421_(0.0F, -1.0F).m_5752_();
                bb.m_5483_(bx - sx, by - sy, bz - sz).m_7421_(1.0F, -1.0F).m_5752_();
                bb.m_5483_(bx + sx, by + sy, bz + sz).m_7421_(1.0F, 1.0F).m_5752_();
                bb.m_5483_(ax + sx, ay + sy, az + sz).m_7421_(0.0F, 1.0F).m_5752_();
                algum = true;
            }
        }
        // When nothing was added, the builder is ended without uploading so it is not left
        // mid-build. The screen copy is also skipped.
        if (!algum) {
            bb.m_231175_();
            return;
        }
        // The copy is taken only after there is geometry to draw, and before the draw that samples
        // it.
        if (!copiar(main, fbo)) {
            bb.m_231175_();
            return;
        }
        if (s != calorCache) {
            calorCache = s;
            calorU = s.m_173348_("KiCalor");
            calorTela = s.m_173348_("ScreenSize");
        }
        MV.set(vista);
        if (s.f_173308_ != null) s.f_173308_.m_5679_(MV);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(proj);
        if (calorTela != null) calorTela.m_7971_(main.f_83915_, main.f_83916_);
        // Unlike calor, the third value is the fixed 6.0 and the second is the caller's time.
        if (calorU != null) calorU.m_5805_((float) f, (float) tempo, 6.0F, 0.0F);
        s.m_173350_("Sampler0", copia);
        s.m_173363_();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferUploader.m_231209_(bb.m_231175_());
        s.m_173362_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Holds the four shader colour components for restaurar.
     */
    private static final float[] S_COR = new float[4];
    // Reused supplier that hands back the saved shader.
    private static final Supplier<ShaderInstance> VOLTA = () -> sShader;

    /**
     * Must run before desenharTela changes any state, since restaurar replays exactly these
     * values.
     */
    private static void salvar() {
        // Save the GL state this overlay changes.
        sDepth = GL11.glIsEnabled(2929);
        sFunc = GL11.glGetInteger(2932);
        sCull = GL11.glIsEnabled(2884);
        sCullFace = GL11.glGetInteger(2885);
        sBlend = GL11.glIsEnabled(3042);
        sMask = GL11.glGetBoolean(2930);
        sSrc = GL11.glGetInteger(32969);
        sDst = GL11.glGetInteger(32968);
        sSrcA = GL11.glGetInteger(32971);
        sDstA = GL11.glGetInteger(32970);
        // The current shader is kept so VOLTA can hand it back in restaurar.
        sShader = RenderSystem.getShader();
        float[] cor = RenderSystem.getShaderColor();
        System.arraycopy(cor, 0, S_COR, 0, 4);
    }

    /**
     * Reapplies every value captured by salvar, whatever the draw left behind.
     */
    private static void restaurar() {
        // Restore the saved GL state.
        RenderSystem.depthFunc(sFunc);
        GL11.glCullFace(sCullFace);
        if (sDepth) RenderSystem.enableDepthTest();
        else RenderSystem.disableDepthTest();
        if (sCull) RenderSystem.enableCull();
        else RenderSystem.disableCull();
        RenderSystem.depthMask(sMask);
        RenderSystem.blendFuncSeparate(sSrc, sDst, sSrcA, sDstA);
        if (sBlend) RenderSystem.enableBlend();
        else RenderSystem.disableBlend();
        // VOLTA reads sShader when called, so one supplier instance serves every restore.
        RenderSystem.setShader(VOLTA);
        RenderSystem.setShaderColor(S_COR[0], S_COR[1], S_COR[2], S_COR[3]);
    }
}
