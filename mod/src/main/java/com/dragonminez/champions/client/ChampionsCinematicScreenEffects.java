/*
 * Draws the client-side screen overlays for champion ultimate cinematics during the GUI pre-render
 * event. The overlays are fades, exposure washes, the Instant Rush flash and radial impact frame,
 * speed lines, a vignette or focus darkening, a beam edge ring with shock shards, and letterbox
 * bars. render is the only entry point: it reads the flags, time and definition from
 * ChampionsCinematicClientState, samples each timeline helper once per frame, and hands the values
 * to private helpers. Helpers that build their own triangle buffers call m_280262_ on the
 * GuiGraphics first, then set render state inside a ScopedRenderState try block and upload once.
 * The letterbox bar fills come last in render, after every other layer.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiTela;
import com.dragonminez.champions.combat.ChampionsCinematicFocus;
import com.dragonminez.champions.combat.ChampionsCinematicImpact;
import com.dragonminez.champions.combat.ChampionsCinematicTimeline;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateFlash;
import com.dragonminez.champions.combat.ChampionsUltimateScreenMotion;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.gui.hud.TechniqueChargeOverlay;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client-side Forge event bus for mod id dragonminez, so the static render
 * method below receives RenderGuiEvent.Pre.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCinematicScreenEffects {
    /**
     * Corner indexes for two triangles per grid cell: drawFocusField adds one column for corners 1
     * and 2 and one row for corners 2 and 3, so (0,1,2) and (0,2,3) cover the cell.
     */
    private static final int[] CORNERS = {0, 1, 2, 0, 2, 3};

    private ChampionsCinematicScreenEffects() {
    }

    /**
     * Time-jittered horizontal streaks for Instant Rush; k at or below 0.01 draws nothing and is
     * capped at 1. The seed is nanoTime divided by 50,000,000 ns, so the layout holds for 50 ms
     * and then jumps. The count is 26*k truncated, e.g. k=0.5 gives 13 lines.
     */
    private static void horizontalSpeedLines(GuiGraphics g, int w, int h, float k) {
        if (k <= 0.01F) return;
        k = Math.min(1F, k);
        long seed = System.nanoTime() / 50_000_000L;
        int n = (int) (26 * k);
        for (int i = 0; i < n; i++) {
            // Sine hash: the fractional part of a sine times a large constant gives a per-line
            // value in [0,1) that changes only when i or the seed changes.
            float r = fraction((float) Math.sin(i * 12.9898 + seed * 78.233) * 43758.5F);
            float r2 = fraction((float) Math.sin(i * 39.346 + seed * 11.135) * 24634.6F);
            // Rows stay between 8% and 92% of the height, e.g. h=480 and r=0.5 give y=240.
            int y = (int) (h * (0.08F + 0.84F * r));
            int len = (int) (w * (0.12F + 0.30F * r2));
            // x runs from -len up to just under w, so streaks can be partly off either edge.
            int x = (int) ((w + len) * fraction(r2 * 7.31F + seed * 0.37F)) - len;
            // Opacity lies between 25% and 70% of 255, scaled by k, e.g. k=1 and r2=0.5 give
            // round(255*0.475)=121.
            int alpha = Math.round(255F * (0.25F + 0.45F * r2) * k);
            // Every third line (i%3==0) is 2 pixels tall and the rest are 1; the colour is white
            // with the computed alpha in the top byte.
            g.m_280509_(x, y, x + len, y + (i % 3 == 0 ? 2 : 1), (alpha << 24) | 0xFFFFFF);
        }
    }

    /**
     * Returns x minus its floor, which lies in [0,1) for finite input, e.g. -0.25 gives 0.75.
     */
    private static float fraction(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * Uses a as opacity (the caller caps it at 1), so round(a*255) fits the top byte. First a
     * white full-screen fill, then 22 black spokes radiating from a small ring around (w/2,
     * 0.45h).
     */
    private static void impactFrame(GuiGraphics g, int w, int h, float a) {
        int white = Math.round(a * 255F) << 24 | 0xFFFFFF;
        int black = Math.round(a * 255F) << 24;
        g.m_280509_(0, 0, w, h, white);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc =
                g.m_280091_().m_6299_(RenderType.m_285907_());
        float cx = w / 2F, cy = h * 0.45F;
        // The screen diagonal, from any point on screen, reaches past every edge, so the far ends
        // of each spoke land off-screen.
        float far = (float) Math.hypot(w, h);
        // The inner radius is 6% of the height, e.g. 28.8 px at h=480, leaving a small clear
        // centre.
        float r0 = h * 0.06F;
        for (int i = 0; i < 22; i++) {
            // Spokes are evenly spaced, and odd-numbered ones are rotated by an extra 0.05 rad.
            double a0 = (i / 22.0) * Math.PI * 2.0 + (i % 2) * 0.05;
            // The half-width varies per spoke between 0.05 and 0.11 rad; it depends only on i, so
            // the pattern does not flicker between frames.
            double da = 0.05 + 0.06 * Math.abs(Math.sin(i * 3.7));
            float[][] p = {
                    {cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0},
                    {cx + (float) Math.cos(a0 - da) * far, cy + (float) Math.sin(a0 - da) * far},
                    {cx + (float) Math.cos(a0 + da) * far, cy + (float) Math.sin(a0 + da) * far}
            };
            // Emits four vertices per spoke, the inner point and then both far points, with point
            // 1 repeated.
            for (int k : new int[]{0, 2, 1, 1}) {
                // The RGB bytes of black are all zero; the unsigned shift keeps alpha values above
                // 127 positive.
                vc.m_252986_(m, p[k][0], p[k][1], 0F)
                        .m_6122_((black >> 16) & 255, (black >> 8) & 255, black & 255, black >>> 24)
                        .m_5752_();
            }
        }
        g.m_280262_();
    }

    /**
     * Runs at HIGHEST priority so it can cancel the event before the normal HUD handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void render(RenderGuiEvent.Pre event) {
        boolean hudHidden = ChampionsCinematicClientState.isLocalHudHidden();
        boolean cameraLocked = ChampionsCinematicClientState.isLocalCameraLocked();
        // Nothing happens unless the local player's HUD is hidden or the camera is locked.
        if (!hudHidden && !cameraLocked) return;
        // The cancel and the TechniqueChargeOverlay reset still apply even if the checks below
        // return before any overlay is drawn.
        if (hudHidden) {
            event.setCanceled(true);
            TechniqueChargeOverlay.resetPresentation();
        }
        Minecraft mc = Minecraft.m_91087_();
        // Returns before drawing if mc.f_91066_.f_92062_ is set, if mc.f_91080_ is non-null, or if
        // the user config turns cinematic screen effects off.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || !ConfigManager.getUserConfig().getCinematicScreenEffects()) {
            return;
        }

        // t, the presentation time in ticks including the partial tick, is the shared time axis
        // for every sampler below.
        float t = ChampionsCinematicClientState.presentationTicks(event.getPartialTick());
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        // When kiTela is true, the exposure wash, the non-Instant-Rush speed lines and the beam
        // vignette are skipped, and KiTela.desenhar and KiTela.barras take over near the end.
        boolean kiTela = KiTela.assume(definition, t, event.getPartialTick());

        double fade = ChampionsUltimateFlash.screenFade(definition, t);
        if (fade > 0.001) {
            // The alpha is clamped to 1..255, so any fade above 0.001 stays visible, e.g. fade 0.5
            // gives round(127.5)=128.
            int alpha = Math.max(1, Math.min(255, Math.round((float) (fade * 255.0))));
            event.getGuiGraphics().m_280509_(0, 0, width, height, alpha << 24 | 0x030710);
        }

        if (!kiTela && ConfigManager.getUserConfig().isAbilityImpactFramesEnabled()) {
            // The exposure is 255 times the washed flash strength, truncated, and is only drawn
            // when positive.
            int exposure = (int) (255F * ChampionsFlash.wash((float) ChampionsUltimateFlash.strength(definition, t,
                    ChampionsCinematicClientState.impactAge(event.getPartialTick()))));
            if (exposure > 0) {
                // The colour is the wave-3 core colour for wave-3 families, warm 0xFFF0C0 for
                // DRAGON_RUSH and INFINITY_FLASHER, and pale 0xDFFFFF otherwise.
                event.getGuiGraphics().m_280509_(0, 0, mc.m_91268_().m_85445_(),
                        mc.m_91268_().m_85446_(),
                        (exposure << 24) | (ChampionsWave3UltimateChoreography.isWave3(definition.family()) ? ChampionsWave3UltimateChoreography.coreColor(definition.family())
                                : definition.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                                || definition.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                                ? 0xFFF0C0 : 0xDFFFFF));
            }
        }

        // Instant Rush: near-white screen flash followed by the radial impact frame.
        if (definition.family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            // Reads the "screen.flash" timeline channel, defaulting to 0.0, and passes it through
            // ChampionsFlash.wash.
            double flash = ChampionsFlash.wash((float) definition.timeline().sample(
                    "screen.flash", t, 0.0));
            if (flash > 0.003) {
                event.getGuiGraphics().m_280509_(0, 0, width, height,
                        Math.max(1, Math.min(255, (int) Math.round(flash * 255.0))) << 24
                                | 0xFFFAEC);
            }
            float frame = (float) definition.timeline().sample(
                    "screen.impact_frame", t, 0.0);
            // claimFrame is only asked when frame exceeds 0.01, and the impact frame is drawn only
            // if it returns true.
            if (frame > 0.01F && ChampionsFlash.claimFrame()) {
                impactFrame(event.getGuiGraphics(), width, height, Math.min(1F, frame));
            }
        }

        // impact and screenMotion use the impact pulse, while vignette uses the impact age; all
        // three are sampled once and reused by the later layers.
        float impact = (float) ChampionsCinematicImpact.strength(definition, t,
                ChampionsCinematicClientState.impactPulse(event.getPartialTick()));
        float vignette = (float) ChampionsUltimateFlash.vignette(definition, t,
                ChampionsCinematicClientState.impactAge(event.getPartialTick()));
        ChampionsUltimateScreenMotion.Frame screenMotion = ChampionsUltimateScreenMotion.sample(definition, t,
                ChampionsCinematicClientState.impactPulse(event.getPartialTick()));
        // comfort is read from the mc.f_91066_ options; zero turns speed lines off, and otherwise
        // it scales their intensity.
        double comfort = mc.f_91066_.m_231924_().m_231551_();

        if (comfort > 0.0 && FightCamera.speedLinesOn()) {
            // Instant Rush always uses the horizontal streaks, even under kiTela; other families
            // use drawSpeedLines only when kiTela is false.
            if (definition.family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
                horizontalSpeedLines(event.getGuiGraphics(), width, height, (float)(screenMotion.speed() * comfort));
            } else if (!kiTela) {
                drawSpeedLines(event, width, height, t, screenMotion.speed() * comfort);
            }
        }

        // The beam vignette needs kiTela off and either term above its threshold. Non-beam
        // families always reach drawFocus, which makes its own early exit.
        if (ChampionsCinematicClientState.isBeamFamily()) {
            if (!kiTela && (vignette > 0.001F || impact > 0.01F)) {
                drawVignette(event, width, height, vignette, impact);
            }
        } else {
            drawFocus(event, width, height, ChampionsCinematicFocus.sample(definition.family(), t), vignette);
        }

        if (ChampionsCinematicClientState.isBeamFamily()) {
            // The envelope ramps in as t/8 goes from 0 to 1 and is scaled down by recovery
            // progress, so the edge ring fades in over about 8 ticks and fades out during
            // recovery.
            float envelope = (float) (ChampionsCinematicTimeline.smootherstep(t / 8F)
                    * (1.0 - ChampionsCinematicTimeline.recoveryProgress(t)));
            int w = width;
            int h = height;
            float alpha = envelope * (0.28F + 0.18F * ChampionsCinematicTimeline.chargeProgress(t));
            // The base alpha is envelope*(0.28+0.18*charge) plus 0.30*impact, capped at 0.68. For
            // example, envelope 1, charge 1 and impact 1 give 0.46+0.30=0.76, which is capped to
            // 0.68.
            alpha = Math.min(0.68F, alpha + impact * 0.30F);
            event.getGuiGraphics().m_280262_();
            try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = event.getGuiGraphics().m_280168_().m_85850_().m_252922_();
                // 64 segments of pi/32 each form a band from an inner ellipse at 30% of the
                // half-size out to the screen border, with two triangles per segment.
                for (int i = 0; i < 64; i++) {
                    double a = i * Math.PI / 32.0;
                    double b = (i + 1) * Math.PI / 32.0;
                    double ax = Math.cos(a), ay = Math.sin(a), bx = Math.cos(b), by = Math.sin(b);
                    // Dividing by the larger of |cos| and |sin| stretches the direction onto the
                    // square boundary, so 0.5+0.5*ax*ar hits 0 or 1. At a=pi/4, ax*ar=1, which is
                    // the corner (w,h).
                    double ar = 1.0 / Math.max(Math.abs(ax), Math.abs(ay));
                    double br = 1.0 / Math.max(Math.abs(bx), Math.abs(by));
                    float ix = (float) w * (float) (0.5 + 0.30 * ax), iy = (float) h * (float) (0.5 + 0.30 * ay);
                    float jx = (float) w * (float) (0.5 + 0.30 * bx), jy = (float) h * (float) (0.5 + 0.30 * by);
                    float ox = (float) w * (float) (0.5 + 0.50 * ax * ar), oy = (float) h * (float) (0.5 + 0.50 * ay * ar);
                    float px = (float) w * (float) (0.5 + 0.50 * bx * br), py = (float) h * (float) (0.5 + 0.50 * by * br);
                    // The inner vertices have alpha 0 and the outer ones the computed alpha, so
                    // the band grades from clear inside to opaque at the border.
                    buffer.m_252986_(matrix, ix, iy, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), 0F).m_5752_();
                    buffer.m_252986_(matrix, px, py, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), alpha).m_5752_();
                    buffer.m_252986_(matrix, ox, oy, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), alpha).m_5752_();
                    buffer.m_252986_(matrix, ix, iy, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), 0F).m_5752_();
                    buffer.m_252986_(matrix, jx, jy, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), 0F).m_5752_();
                    buffer.m_252986_(matrix, px, py, 0F).m_85950_(KiTela.esc(0F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.04F, 2), alpha).m_5752_();
                }
                // Shards are added only while the impact exceeds 0.01, into the same buffer as the
                // ring.
                if (impact > 0.01F) {
                    // Shock shards: each ray is a thin wedge from an inner point out to the rim.
                    for (int i = 0; i < 40; i++) {
                        // 40 rays spaced 9 degrees apart, each nudged by up to 0.035 rad of fixed
                        // jitter.
                        double angle = i * Math.PI * 2.0 / 40.0 + Math.sin(i * 7.3) * 0.035;
                        // The half-width cycles 0.005, 0.007, 0.009 rad, and the start radius
                        // cycles 0.20 to 0.29.
                        double half = 0.005 + (i % 3) * 0.002;
                        double inner = 0.20 + (i % 4) * 0.03;
                        float tx = (float) w * (float) (0.5 + inner * Math.cos(angle));
                        float ty = (float) h * (float) (0.5 + inner * Math.sin(angle));
                        // An outer radius of 0.78 puts the base between -0.28 and 1.28 of the
                        // screen, beyond the edges.
                        float ax = (float) w * (float) (0.5 + 0.78 * Math.cos(angle - half));
                        float ay = (float) h * (float) (0.5 + 0.78 * Math.sin(angle - half));
                        float bx = (float) w * (float) (0.5 + 0.78 * Math.cos(angle + half));
                        float by = (float) h * (float) (0.5 + 0.78 * Math.sin(angle + half));
                        // The tip is transparent and the base has alpha impact*0.85, so each shard
                        // brightens outward.
                        buffer.m_252986_(matrix, tx, ty, 0F).m_85950_(KiTela.aro(0.65F, 0, false), KiTela.aro(0.87F, 1, false), KiTela.aro(1F, 2, false), 0F).m_5752_();
                        buffer.m_252986_(matrix, bx, by, 0F).m_85950_(KiTela.aro(0.65F, 0, true), KiTela.aro(0.87F, 1, true), KiTela.aro(1F, 2, true), impact * 0.85F).m_5752_();
                        buffer.m_252986_(matrix, ax, ay, 0F).m_85950_(KiTela.aro(0.65F, 0, true), KiTela.aro(0.87F, 1, true), KiTela.aro(1F, 2, true), impact * 0.85F).m_5752_();
                    }
                }
            // One upload draws the ring and any shards, inside the scoped state.
            BufferUploader.m_231202_(buffer.m_231175_());
            }
        }

        // Letterbox bars.
        double barraMod = ChampionsCinematicFocus.letterbox(definition, t);
        // KiTela.desenhar receives the raw speed rather than speed*comfort, plus comfort and the
        // letterbox amount separately.
        if (kiTela) {
            KiTela.desenhar(event.getGuiGraphics(), width, height, t,
                    event.getPartialTick(), screenMotion.speed(), comfort, barraMod);
        }
        // The bar height is the screen height times KiTela.barras, truncated; a zero height leaves
        // both fills empty.
        int bar = (int) (height * KiTela.barras(kiTela, barraMod));
        // The top and bottom bars share 0xEE030710, the same dark colour as the fade with alpha
        // 238.
        event.getGuiGraphics().m_280509_(0, 0, width, bar, 0xEE030710);
        event.getGuiGraphics().m_280509_(0, height - bar, width, height, 0xEE030710);
    }

    /**
     * Skips below an intensity of 0.002. Depth testing, depth writes and culling are turned off,
     * so the full-screen triangles draw regardless of winding or depth.
     */
    private static void drawSpeedLines(RenderGuiEvent.Pre event, int w, int h, double tick, double intensity) {
        if (intensity < 0.002) {
            return;
        }
        event.getGuiGraphics().m_280262_();
        try (ScopedRenderState state = new ScopedRenderState()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            Matrix4f matrix = event.getGuiGraphics().m_280168_().m_85850_().m_252922_();
            // emitSpeedLines produces the geometry, and the target from KiTela.pia writes it into
            // b with the current matrix and screen size.
            ChampionsUltimateScreenMotion.emitSpeedLines(tick, intensity,
                    KiTela.pia(b, matrix, w, h));
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * Returns early only when both the lens strength and the residual are below 0.001; otherwise
     * it sets up the same state as the speed lines and draws the non-halo field.
     */
    private static void drawFocus(RenderGuiEvent.Pre event, int w, int h, ChampionsCinematicFocus.Lens lens, float residual) {
        if (lens.strength() < 0.001 && residual < 0.001) {
            return;
        }
        event.getGuiGraphics().m_280262_();
        try (ScopedRenderState state = new ScopedRenderState()) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            drawFocusField(event.getGuiGraphics(), w, h, lens, residual, false);
        }
    }

    /**
     * Builds a 40 by 24 grid with two triangles per cell (960 cells, 5760 vertices), so the alpha
     * set at each grid point is interpolated smoothly across the screen.
     */
    private static void drawFocusField(GuiGraphics gui, int w, int h, ChampionsCinematicFocus.Lens lens,
                                       float residual, boolean halo) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        Matrix4f matrix = gui.m_280168_().m_85850_().m_252922_();
        int columns = 40;
        int rows = 24;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                for (int corner : CORNERS) {
                    // u and v are the corner's normalised position, each in [0,1].
                    double u = (x + (corner == 1 || corner == 2 ? 1 : 0)) / (double) columns;
                    double v = (y + (corner >= 2 ? 1 : 0)) / (double) rows;
                    float alpha;
                    if (halo) {
                        // In halo mode the alpha comes only from lens.halo, with a fixed blue
                        // colour.
                        alpha = (float) lens.halo(u, v);
                    } else {
                        // Residual darkening ramps in toward the edge of a centred ellipse.
                        double edge = ChampionsNextUltimateChoreography.progress(Math.hypot(
                                (u - 0.5) / 0.47,
                                (v - 0.5) / 0.49), 0.48, 1.28);
                        // The input is 1.0 on an ellipse with radii 0.47 and 0.49; the corner
                        // u=v=0 gives hypot(1.064,1.020), about 1.47, which is past 1.28. The
                        // darker of the lens and the residual term wins.
                        alpha = (float) Math.max(lens.alpha(u, v), residual * edge);
                    }
                    if (halo) {
                        b.m_252986_(matrix, (float) (u * w), (float) (v * h), 0F).m_85950_(0.008F, 0.045F, 0.12F, alpha).m_5752_();
                    } else {
                        b.m_252986_(matrix, (float) (u * w), (float) (v * h), 0F).m_85950_(KiTela.esc(0.008F, 0), KiTela.esc(0.015F, 1), KiTela.esc(0.028F, 2), alpha).m_5752_();
                    }
                }
            }
        }
        // A single upload draws all grid triangles.
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * The same ring-to-border band as the beam layer, but with an inner ellipse of 0.31, a fixed
     * dark blue, and alpha capped lower.
     */
    private static void drawVignette(RenderGuiEvent.Pre event, int width, int height, float vignette, float impact) {
        event.getGuiGraphics().m_280262_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        Matrix4f matrix = event.getGuiGraphics().m_280168_().m_85850_().m_252922_();
            // The edge alpha is the vignette clamped to [0, 0.28].
            float edgeAlpha = Math.min(0.28F, Math.max(0F, vignette));
            for (int i = 0; i < 64; i++) {
                double a = i * Math.PI / 32.0;
                double b = (i + 1) * Math.PI / 32.0;
                double ax = Math.cos(a);
                double ay = Math.sin(a);
                double bx = Math.cos(b);
                double by = Math.sin(b);
                double ar = 1.0 / Math.max(Math.abs(ax), Math.abs(ay));
                double br = 1.0 / Math.max(Math.abs(bx), Math.abs(by));
                float ix = (float) width * (float) (0.5 + 0.31 * ax);
                float iy = (float) height * (float) (0.5 + 0.31 * ay);
                float jx = (float) width * (float) (0.5 + 0.31 * bx);
                float jy = (float) height * (float) (0.5 + 0.31 * by);
                float ox = (float) width * (float) (0.5 + 0.50 * ax * ar);
                float oy = (float) height * (float) (0.5 + 0.50 * ay * ar);
                float px = (float) width * (float) (0.5 + 0.50 * bx * br);
                float py = (float) height * (float) (0.5 + 0.50 * by * br);
                buffer.m_252986_(matrix, ix, iy, 0F).m_85950_(0F, 0.012F, 0.030F, 0F).m_5752_();
                buffer.m_252986_(matrix, px, py, 0F).m_85950_(0F, 0.012F, 0.030F, edgeAlpha).m_5752_();
                buffer.m_252986_(matrix, ox, oy, 0F).m_85950_(0F, 0.012F, 0.030F, edgeAlpha).m_5752_();
                buffer.m_252986_(matrix, ix, iy, 0F).m_85950_(0F, 0.012F, 0.030F, 0F).m_5752_();
                buffer.m_252986_(matrix, jx, jy, 0F).m_85950_(0F, 0.012F, 0.030F, 0F).m_5752_();
                buffer.m_252986_(matrix, px, py, 0F).m_85950_(0F, 0.012F, 0.030F, edgeAlpha).m_5752_();
            }
            if (impact > 0.01F) {
                // The rim alpha is impact*0.16, capped at 0.32, e.g. impact 1 gives 0.16 and the
                // cap is reached at 2.
                float rimAlpha = Math.min(0.32F, impact * 0.16F);
                // Shock-shard rim.
                for (int i = 0; i < 40; i++) {
                    double angle = i * Math.PI * 2.0 / 40.0 + Math.sin(i * 7.3) * 0.035;
                    double half = 0.005 + (i % 3) * 0.002;
                    double inner = 0.20 + (i % 4) * 0.03;
                    float tx = (float) width * (float) (0.5 + inner * Math.cos(angle));
                    float ty = (float) height * (float) (0.5 + inner * Math.sin(angle));
                    float ax = (float) width * (float) (0.5 + 0.78 * Math.cos(angle - half));
                    float ay = (float) height * (float) (0.5 + 0.78 * Math.sin(angle - half));
                    float bx = (float) width * (float) (0.5 + 0.78 * Math.cos(angle + half));
                    float by = (float) height * (float) (0.5 + 0.78 * Math.sin(angle + half));
                    buffer.m_252986_(matrix, tx, ty, 0F).m_85950_(KiTela.aro(0.65F, 0, false), KiTela.aro(0.87F, 1, false), KiTela.aro(1F, 2, false), 0F).m_5752_();
                    buffer.m_252986_(matrix, bx, by, 0F).m_85950_(KiTela.aro(0.65F, 0, true), KiTela.aro(0.87F, 1, true), KiTela.aro(1F, 2, true), rimAlpha).m_5752_();
                    buffer.m_252986_(matrix, ax, ay, 0F).m_85950_(KiTela.aro(0.65F, 0, true), KiTela.aro(0.87F, 1, true), KiTela.aro(1F, 2, true), rimAlpha).m_5752_();
                }
            }
            // One upload draws the ring and any rim shards, inside the scoped state.
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }
}
