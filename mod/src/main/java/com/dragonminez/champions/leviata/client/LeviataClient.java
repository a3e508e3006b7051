package com.dragonminez.champions.leviata.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.cosmos.client.SpaceAtmosphereApi;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.leviata.LeviataClientView;
import com.dragonminez.champions.leviata.LeviataConfig;
import com.dragonminez.champions.leviata.LeviataMotion;
import com.dragonminez.champions.leviata.LeviataMouth;
import com.dragonminez.champions.leviata.LeviataScene;
import com.dragonminez.champions.mundo.cliente.cena.LegadoCenaCamera;
import com.dragonminez.champions.prestige.client.PrestigeCinematicCamera;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only sensory presentation of the Leviata scene: sound cues, HUD layers, fog and
 * camera effects, all sampled from the latest accepted frame.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LeviataClient {
    /** Receive-only observers of accepted scenes and of the presentation being cleared. */
    public interface Listener {
        void onScene(LeviataScene scene);
        default void onClear() {}
    }

    private static final LeviataClientView VIEW = new LeviataClientView();
    /**
     * Validated cue → the project's own ogg under assets/dragonminez. A cue with no
     * entry stays silent.
     */
    private static final Map<String, ResourceLocation> APPROVED_SOUNDS = new HashMap<>();
    private static final Map<String, Listener> LISTENERS = new LinkedHashMap<>();
    private static UUID session;
    private static LeviataScene.Phase phase;
    private static boolean jumped;
    private static long withdrawnUntil;
    private static int silenced;
    private static final List<SoundInstance> PLAYING = new ArrayList<>();
    private static final double ABYSS_TOP = LeviataConfig.defaults().triggerY();
    private static float abyss;
    private static double belowSeconds;
    private static long abyssMs = -1L;
    // Depth at which the abyss begins; learned per session, reset to the default on disconnect.
    private static double abyssTop = ABYSS_TOP;

    static {
        approvedSound("watched", ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "leviata_observed"));
        approvedSound("reveal", ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "leviata_reveal"));
        approvedSound("jumpscare", ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "leviata_jumpscare"));
    }

    private LeviataClient() {
    }

    /** Registers an observer under an id. At most four ids; an existing id may be replaced. */
    public static void registerListener(String id, Listener listener) {
        // Ids longer than 64 characters, nulls, and a fifth new id are dropped silently.
        if (id != null && listener != null && id.length() <= 64
                && (LISTENERS.containsKey(id) || LISTENERS.size() < 4)) {
            LISTENERS.put(id, listener);
        }
    }

    // Only the known cues may be bound, and only to "leviata_" sounds in this mod's namespace.
    public static void approvedSound(String cue, ResourceLocation id) {
        if (Set.of("watched", "reveal", "jumpscare").contains(cue)
                && id != null && "dragonminez".equals(id.m_135827_())
                && id.m_135815_().startsWith("leviata_")) {
            APPROVED_SOUNDS.put(cue, id);
        }
    }

    /**
     * Monotonic milliseconds, so wall-clock changes cannot stretch or cut short the timers.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static void accept(LeviataScene scene) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        if (!VIEW.accept(scene, mc.f_91074_.m_20148_(),
                mc.f_91073_.m_46472_().m_135782_().toString(), now())) {
            return;
        }
        if (scene.terminal()) {
            clearPresentation();
            // A withdrawal shows a short notice; any other ending goes silent.
            if ("withdrew".equals(scene.reason())) {
                // Notice length in now() milliseconds. The last 800 ms of it fade out.
                withdrawnUntil = now() + 3500;
            }
            return;
        }
        // A live scene always supersedes a pending withdrawal notice.
        withdrawnUntil = 0L;
        // A null current session always counts as fresh, because equals(null) is false.
        boolean fresh = !scene.session().equals(session);
        if (fresh) {
            // A new session must not compose with the presentation of a previous one.
            clearPresentation();
            session = scene.session();
            abyssTop = LeviataConfig.learnedAbyssTop(abyssTop,
                    mc.f_91074_.m_20186_());
        }
        if (fresh && !scene.terminal()) {
            sound("watched");
        }
        // The previous phase is compared, so each cue fires only on the transition. After a fresh
        // session clears it to null, arriving straight in REVEAL still plays the reveal.
        if (phase != scene.phase() && scene.phase() == LeviataScene.Phase.REVEAL) {
            sound("reveal");
        }
        // Entering COMMITTED stops all ambient, music and weather sounds already playing.
        if (phase != scene.phase() && scene.phase() == LeviataScene.Phase.COMMITTED) {
            SoundManager manager = Minecraft.m_91087_().m_91106_();
            manager.m_120386_(null, SoundSource.AMBIENT);
            manager.m_120386_(null, SoundSource.MUSIC);
            manager.m_120386_(null, SoundSource.WEATHER);
        }
        // Edge-triggered: the jumpscare cue plays once when the flag turns on, not on every scene
        // that carries it.
        if (scene.jumpscare() && !jumped) {
            sound("jumpscare");
        }
        phase = scene.phase();
        jumped = scene.jumpscare();
        // Listeners are called on a copy, so one may register or replace a listener during the
        // callback.
        for (Listener l : List.copyOf(LISTENERS.values())) {
            try {
                l.onScene(scene);
            } catch (RuntimeException ignored) {
                // isolated: one observer's fault may not break the sensory pass
            }
        }
    }

    /** Null whenever no scene is owed to this viewer, or while another cinematic owns the camera. */
    public static LeviataClientView.Frame frame() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return null;
        }
        if (ChampionsCinematicClientState.isLocalCameraLocked()) {
            // The local camera is locked by another presentation, which owns the screen.
            return null;
        } else if (DuelCinematicCamera.locksMouse() || FusionCinematicCamera.locksMouse()
                || PrestigeCinematicCamera.locksMouse() || LegadoCenaCamera.locksMouse()
                || GalacticCinematicCamera.locksMouse() || TravessiaClient.ativa()) {
            // An authored cinematic owns the screen; no sway, FOV or look is stacked on it.
            return null;
        }
        return VIEW.sample(mc.f_91074_.m_20148_(), mc.f_91073_.m_46472_().m_135782_().toString(),
                mc.f_91074_.m_6084_(), now());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // With no connection the view, presentation, notice and learned abyss top are all reset,
        // so the next server starts from defaults.
        if (Minecraft.m_91087_().m_91403_() == null) {
            VIEW.clear();
            clearPresentation();
            withdrawnUntil = 0L;
            abyssTop = ABYSS_TOP;
        } else if (frame() == null && session != null) {
            // A dead viewer keeps hearing the scream; any other loss of the frame stops it.
            LocalPlayer p = Minecraft.m_91087_().f_91074_;
            // Losing the frame while a session is held, through death, a locked camera or another
            // cinematic, ends the presentation.
            clearPresentation(p != null && !p.m_6084_());
        }
    }

    private static void clearPresentation() {
        clearPresentation(false);
    }

    private static void clearPresentation(boolean letScreamFinish) {
        // With no session and nothing playing there is nothing to stop or notify, so listeners get
        // no repeated onClear.
        if (session == null && PLAYING.isEmpty()) {
            return;
        }
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        for (SoundInstance s : PLAYING) {
            // A dead viewer must still hear the attack that finished them.
            if (letScreamFinish && s.m_7904_().m_135815_().equals("leviata_jumpscare")) {
                continue;
            }
            manager.m_120399_(s);
        }
        PLAYING.clear();
        session = null;
        phase = null;
        jumped = false;
        LeviataRenderer.clear();
        for (Listener l : List.copyOf(LISTENERS.values())) {
            try {
                l.onClear();
            } catch (RuntimeException ignored) {
                // isolated
            }
        }
    }

    private static void sound(String cue) {
        ResourceLocation id = APPROVED_SOUNDS.get(cue);
        if (id == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // No audio file on the resource path, no cue.
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
                id.m_135827_(), "sounds/" + id.m_135815_() + ".ogg");
        // The cue is skipped when the ogg is not present in the loaded resources, so a missing
        // file never plays a missing-sound event.
        if (mc.m_91098_().m_213713_(file).isEmpty()) {
            return;
        }
        SimpleSoundInstance sound = SimpleSoundInstance.m_119755_(
                SoundEvent.m_262824_(id), 1.0f, 1.0f);
        // Never more than three owned sounds; the oldest is stopped to make room.
        if (PLAYING.size() == 3) {
            mc.m_91106_().m_120399_(PLAYING.remove(0));
        }
        PLAYING.add(sound);
        mc.m_91106_().m_120367_(sound);
    }

    private static float smooth(float a, float b, float t) {
        // Smoothstep of t between a and b, clamped to 0..1. smooth(2, 20, 11) = 0.5.
        float x = Mth.m_14036_((t - a) / (b - a), 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    private static boolean noEscape(LeviataClientView.Frame f) {
        LeviataScene.Phase p = f.scene().phase();
        // In these two phases the HUD is hidden and the scene layer is drawn in its place.
        return p == LeviataScene.Phase.COMMITTED || p == LeviataScene.Phase.AFTERMATH;
    }

    /** Cancels the HUD while there is no escape and draws the scene layer instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideHud(RenderGuiEvent.Pre event) {
        LeviataClientView.Frame f = frame();
        if (f == null || !noEscape(f)) {
            return;
        }
        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_) {
            return;
        }
        // F1 hides the scene layer together with the rest of the interface.
        sceneLayer(event.getGuiGraphics(), mc, f, true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        LeviataClientView.Frame f = frame();
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        // Without a scene only the fading withdrawal notice may show.
        if (f == null) {
            withdrawnNotice(g, mc, w, h);
            return;
        }
        if (noEscape(f)) {
            return;
        }
        sceneLayer(g, mc, f, false);
    }

    private static void sceneLayer(GuiGraphics g, Minecraft mc, LeviataClientView.Frame f,
                                   boolean hudHidden) {
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
        float t = f.elapsedMs() / 1000.0f;
        boolean aftermath = f.scene().phase() == LeviataScene.Phase.AFTERMATH;
        // The vignette deepens over the scene's first seconds; the aftermath floods the screen.
        vignette(g, w, h, Mth.m_14179_(smooth(2f, 20f, t), 0.5f, 0.92f));
        // The aftermath veil ramps to 0.98 over 150 ms (0.49 at 75 ms). Otherwise the veil is 12 %
        // of the scene's blackout.
        float veil = aftermath ? 0.98f * Math.min(1f, f.phaseElapsedMs() / 150f)
                : f.scene().blackout() * 0.12f;
        if (f.scene().jumpscare() && !reduced) {
            // A single half-sine pulse over 300 ms adds at most 0.08 at 150 ms, and the total
            // stays capped at 0.98.
            veil = Math.min(0.98f, veil + 0.08f * (float) Math.sin(
                    Math.min(1.0, f.strikeElapsedMs() / 300.0) * Math.PI));
        }
        // The veil becomes the alpha byte over a near-black blue tint. For example, 0.5 gives
        // alpha 127.
        g.m_280509_(0, 0, w, h, ((int) (veil * 255.0f)) << 24 | 0x010205);
        if (f.scene().warningKey().isEmpty()) {
            return;
        }
        Component text = Component.m_237115_(f.scene().warningKey()).m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        Component escape = Component.m_237115_("leviata.warning.escape").m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        boolean flee = f.scene().withdrawalAllowed();
        // The box is the wider of the two lines plus 20 px padding, and never wider than the
        // screen minus 16 px.
        int width = Math.min(w - 16, Math.max(mc.f_91062_.m_92852_(text),
                flee ? mc.f_91062_.m_92852_(escape) : 0) + 20);
        int x = (w - width) / 2;
        int y = (int) (h * 0.28);
        // With the HUD hidden the text is drawn at its own position, outside the overlay arbitration.
        if (!hudHidden) {
            OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("leviata.warning", width,
                    flee ? 34 : 20, x, y);
            // No room granted, no text.
            if (box == null) {
                return;
            }
            x = box.x();
            y = box.y();
        }
        int center = x + width / 2;
        int top = y + 4;
        g.m_280653_(mc.f_91062_, text, center, top,
                flee ? 0xC5DFDC : 0xFF9D9A);
        if (flee) {
            g.m_280653_(mc.f_91062_, escape, center, top + 16, 0x879B9D);
        }
    }

    /** Abyss darkness: 0 outside space, rising as a viewer in space sinks below the abyss depth. */
    public static float abyssDarkness() {
        return abyss;
    }

    private static void updateAbyss() {
        updateAbyssValue();
        SpaceAtmosphereApi.setExternalDarkness("leviata", abyss);
    }

    private static void updateAbyssValue() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        long now = now();
        // Milliseconds since the previous render frame, capped at 250 ms so a stall or pause
        // cannot jump the darkness. The first sample after startup uses 0.
        double dt = abyssMs < 0L ? 0.0 : Math.min(250L, now - abyssMs) / 1000.0;
        abyssMs = now;
        boolean deep = p != null && mc.f_91073_ != null && p.m_6084_() && !p.m_5833_()
                && SpaceZeroGravity.inSpace(mc.f_91073_) && p.m_20186_() < abyssTop;
        if (!deep) {
            belowSeconds = 0.0;
            // A viewer who is alive in space but above the abyss top still eases out toward zero
            // below. Leaving space, dying or having no player or level drops the darkness to zero
            // at once.
            if (p == null || mc.f_91073_ == null || !p.m_6084_()
                    || !SpaceZeroGravity.inSpace(mc.f_91073_)) {
                abyss = 0f;
                return;
            }
        } else {
            // Time below the top is capped at 900 s so the value stays bounded however long the
            // viewer stays down.
            belowSeconds = Math.min(900.0, belowSeconds + dt);
        }
        float target = 0f;
        if (deep) {
            // Target darkness from depth below the abyss top and time spent below it.
            float d = (float) (abyssTop - p.m_20186_());
            float b = (float) belowSeconds;
            // The four weights add up to 1.09, and the sum is capped at 0.93 below. For example, d
            // = 60 and b = 12 give 0.30·0.5 + 0.40·0.5 = 0.35.
            target = 0.30f * smooth(0f, 120f, d)     // first contact with the abyss
                    + 0.25f * smooth(120f, 600f, d)  // sinking far down
                    + 0.40f * smooth(0f, 24f, b)    // lingering under the surface
                    + 0.14f * smooth(24f, 150f, b); // staying on
            target = Math.min(0.93f, target);
        }
        double tau = target > abyss ? 2.5 : 0.8;
        // Frame-rate independent easing: each frame closes the fraction 1 − e^(−dt/τ) of the gap.
        // Darkness rises with τ = 2.5 s and clears with τ = 0.8 s. At dt = 0.05 s while rising,
        // that fraction is about 0.0198.
        abyss += (target - abyss) * (float) (1.0 - Math.exp(-dt / tau));
        // Once the target is zero, a tail under 0.002 snaps to exactly zero, so the external
        // darkness reaches 0 instead of decaying forever.
        if (abyss < 0.002f && target == 0f) {
            abyss = 0f;
        }
    }

    @SubscribeEvent
    public static void frameStart(TickEvent.RenderTickEvent event) {
        // Darkness is updated once per rendered frame, before drawing, so fog and sky read a fresh
        // value.
        if (event.phase == TickEvent.Phase.START) {
            updateAbyss();
        }
    }

    /** While COMMITTED, ambient, weather, music, neutral, hostile and block sounds are dropped. */
    @SubscribeEvent
    public static void silence(PlaySoundEvent event) {
        LeviataClientView.Frame f = frame();
        SoundInstance sound = event.getSound();
        if (f == null || sound == null || f.scene().phase() != LeviataScene.Phase.COMMITTED) {
            return;
        }
        switch (sound.m_8070_()) {
            case AMBIENT, WEATHER, MUSIC, NEUTRAL, HOSTILE, BLOCKS -> {
                event.setSound(null);
                silenced++;
            }
            default -> {
            }
        }
    }

    // --- presentation effects: vignette, fog, bounded camera, smooth FOV ---

    /** A fading notice after a withdrawal, drawn only while no scene is owed. */
    private static void withdrawnNotice(GuiGraphics g, Minecraft mc, int w, int h) {
        long left = withdrawnUntil - now();
        if (left <= 0L || mc.f_91074_ == null) {
            return;
        }
        // Full strength is 0.85 until the last 800 ms, then it fades linearly. With 400 ms left,
        // alpha is 0.425.
        float alpha = Math.min(1f, left / 800f) * 0.85f;
        // The font renderer draws any colour whose alpha is below 4 fully opaque, so the fading
        // alpha is floored at 4 to keep the notice faint rather than flashing solid.
        int a = Math.max(4, (int) (alpha * 255f)) << 24;
        Component text = Component.m_237115_("leviata.warning.withdrawn").m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        Component sub = Component.m_237115_("leviata.warning.withdrawn_sub").m_130948_(
                Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
        int width = Math.min(w - 16, Math.max(mc.f_91062_.m_92852_(text),
                mc.f_91062_.m_92852_(sub)) + 20);
        OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(
                "leviata.warning", width, 34, (w - width) / 2, (int) (h * 0.28));
        if (box == null) {
            return;
        }
        int center = box.x() + box.width() / 2;
        int top = box.y() + 4;
        g.m_280653_(mc.f_91062_, text, center, top, a | 0xC5DFDC);
        g.m_280653_(mc.f_91062_, sub, center, top + 16, a | 0x829B9E);
    }

    private static void vignette(GuiGraphics g, int w, int h, float opacity) {
        if (opacity <= 0.01f) {
            return;
        }
        // Two radial rings of triangles, each quad split into two triangles, so alpha
        // ramps smoothly from the clear centre to the dark edges.
        g.m_280262_();
        // The previous render state is captured here and restored in finally, even if drawing
        // throws.
        ScopedRenderState previous = new ScopedRenderState();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES,
                    DefaultVertexFormat.f_85815_);
            Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
            // Normalized ring radius / alpha: clear window, dark frame, full cap.
            float[] radius = {0.12f, 0.63f, 1.05f};
            float[] alpha = {0.0f, 0.28f * opacity, 0.83f * opacity};
            // Scaled by √2 so that radius 1.0 reaches the screen corners.
            double rx = w * 0.5 * Math.sqrt(2.0);
            double ry = h * 0.5 * Math.sqrt(2.0);
            for (int ring = 0; ring < 2; ring++) {
                for (int i = 0; i < 64; i++) {
                    // 64 segments of π/32 each close the full circle.
                    double a0 = i * Math.PI / 32.0;
                    double a1 = (i + 1) * Math.PI / 32.0;
                    float r0 = radius[ring];
                    float r1 = radius[ring + 1];
                    float al0 = alpha[ring];
                    float al1 = alpha[ring + 1];
                    float ix = (float) (w * 0.5 + rx * r0 * Math.cos(a0));
                    float iy = (float) (h * 0.5 + ry * r0 * Math.sin(a0));
                    float jx = (float) (w * 0.5 + rx * r0 * Math.cos(a1));
                    float jy = (float) (h * 0.5 + ry * r0 * Math.sin(a1));
                    float ox = (float) (w * 0.5 + rx * r1 * Math.cos(a0));
                    float oy = (float) (h * 0.5 + ry * r1 * Math.sin(a0));
                    float px = (float) (w * 0.5 + rx * r1 * Math.cos(a1));
                    float py = (float) (h * 0.5 + ry * r1 * Math.sin(a1));
                    // Triangle one: inner a0, outer a1, outer a0. Triangle two: inner a0, inner
                    // a1, outer a1.
                    buffer.m_252986_(matrix, ix, iy, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al0).m_5752_();
                    buffer.m_252986_(matrix, px, py, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al1).m_5752_();
                    buffer.m_252986_(matrix, ox, oy, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al1).m_5752_();
                    buffer.m_252986_(matrix, ix, iy, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al0).m_5752_();
                    buffer.m_252986_(matrix, jx, jy, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al0).m_5752_();
                    buffer.m_252986_(matrix, px, py, 0.0f)
                            .m_85950_(0.0f, 0.004f, 0.012f, al1).m_5752_();
                }
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            previous.close();
        }
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        LeviataClientView.Frame f = frame();
        if (f == null) {
            return;
        }
        // A full blackout keeps 15 % of the fog colour. The small blue offset keeps a faint tint
        // instead of pure black.
        float k = 1.0f - f.scene().blackout() * 0.85f;
        event.setRed(event.getRed() * k);
        event.setGreen(event.getGreen() * k);
        event.setBlue(event.getBlue() * k + 0.006f);
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        LeviataClientView.Frame f = frame();
        if (f == null || ConfigManager.getUserConfig().isChampionsReducedMotion()
                || !ConfigManager.getUserConfig().getTransformationCameraEnabled()) {
            return;
        }
        // Shared camera scale: zero disables the motion.
        float accessibility = FightCamera.cameraScale();
        if (accessibility <= 0.0f) {
            return;
        }
        double t = f.elapsedMs() / 1000.0;
        float amplitude = f.scene().phase() == LeviataScene.Phase.COMMITTED ? 0.48f : 0.08f;
        if (f.scene().jumpscare()) {
            // The strike shake starts at 1.8 and decays with a 420 ms time constant, to about 0.66
            // at 420 ms. It replaces the phase amplitude.
            amplitude = 1.8f * (float) Math.exp(-f.strikeElapsedMs() / 420.0);
        }
        event.setRoll(event.getRoll() + (float) Math.sin(t * 5.1) * amplitude
                * accessibility);
        event.setPitch(event.getPitch() + (float) Math.sin(t * 7.7) * amplitude
                * 0.4f * accessibility);
        // A slow breathing pitch swell, stronger in later phases; none after the strike.
        if (!f.scene().jumpscare()) {
            // 0.22 Hz is a breathing period of about 4.5 s.
            event.setPitch(event.getPitch() + (float) Math.sin(t * 2.0 * Math.PI * 0.22)
                    * breath(f) * accessibility);
        }
    }

    /** While COMMITTED, the view is eased toward the leading creature over about 1.8 s. */
    private static long lastLookMs = -1L;

    private static float breath(LeviataClientView.Frame f) {
        return switch (f.scene().phase()) {
            case WATCHED -> 0.12f;
            case OMENS -> 0.20f;
            case REVEAL -> 0.30f;
            case COMMITTED -> 0.42f;
            default -> 0.0f;
        };
    }

    @SubscribeEvent
    public static void look(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        LeviataClientView.Frame f = frame();
        if (p == null || f == null || mc.m_91104_()
                || f.scene().phase() != LeviataScene.Phase.COMMITTED
                || f.scene().creatures().isEmpty()
                || ConfigManager.getUserConfig().isChampionsReducedMotion()
                || !ConfigManager.getUserConfig().getTransformationCameraEnabled()) {
            lastLookMs = -1L;
            return;
        }
        // Same camera scale as the other motion effects.
        float accessibility = FightCamera.cameraScale();
        if (accessibility <= 0.0f) {
            lastLookMs = -1L;
            return;
        }
        long now = now();
        // The frame step is capped at 100 ms so a hitch cannot snap the view. The first frame
        // after a reset moves nothing.
        double dt = lastLookMs < 0L ? 0.0 : Math.min(100L, now - lastLookMs) / 1000.0;
        lastLookMs = now;
        // Where to look: the anchor of the first creature.
        LeviataScene.Creature c = LeviataMotion.sample(f, 0);
        LeviataMouth.Vector focus = LeviataMouth.worldAnchor(c);
        // Engine conventions: yaw 0 → +Z, pitch −90 → up.
        float yaw = (float) Math.toDegrees(Math.atan2(-focus.x(), focus.z()));
        float pitch = (float) -Math.toDegrees(
                Math.atan2(focus.y() - p.m_20192_(), Math.hypot(focus.x(), focus.z())));
        // The look pull ramps in over the first 1.8 s of COMMITTED: half strength at 900 ms, full
        // at 1800 ms. A camera scale above 1 does not push it past full.
        float weight = Math.min(1.0f, f.phaseElapsedMs() / 1800.0f)
                * Math.min(1.0f, accessibility);
        // Per-frame blend toward the focus, with a 0.25 s time constant and scaled by the phase
        // weight. At dt = 16 ms and full weight, k ≈ 0.062.
        float k = (float) (1.0 - Math.exp(-dt / 0.25)) * weight;
        if (k <= 0.0f) {
            return;
        }
        // Wrapping picks the shortest turn, so a target at 170° from a heading of −170° turns 20°,
        // not 340°.
        float dy = Mth.m_14177_(yaw - p.m_146908_()) * k;
        // The target pitch is clamped to the valid ±90° range before the delta is taken.
        float dp = (Mth.m_14036_(pitch, -90.0f, 90.0f) - p.m_146909_()) * k;
        p.m_146922_(p.m_146908_() + dy);
        // The previous-tick rotations move by the same delta, so partial-tick interpolation does
        // not swing the view back between ticks.
        p.f_19859_ += dy;
        p.m_146926_(Mth.m_14036_(p.m_146909_() + dp, -90.0f, 90.0f));
        p.f_19860_ += dp;
        p.m_5616_(p.m_6080_() + dy);
        p.f_20886_ += dy;
    }

    /** FOV: a brief widening at the strike, otherwise a small breathing narrowing. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        LeviataClientView.Frame f = frame();
        if (f == null || ConfigManager.getUserConfig().isChampionsReducedMotion()
                || !ConfigManager.getUserConfig().getTransformationCameraEnabled()) {
            return;
        }
        // Scaled by the shared camera scale, so it vanishes when motion is disabled.
        float scale = Math.max(0.0f, FightCamera.cameraScale());
        if (f.scene().jumpscare()) {
            // Decays from the moment of the strike.
            event.setFOV(event.getFOV() * (1.0 + 0.08 * scale
                    * Math.exp(-f.strikeElapsedMs() / 220.0)));
            return;
        }
        double t = f.elapsedMs() / 1000.0;
        // The narrowing peaks at 3.3 % of the breath strength, about 1.4 % in COMMITTED at full
        // scale.
        event.setFOV(event.getFOV() * (1.0 - 0.033 * breath(f) * scale
                * (0.5 + 0.5 * Math.sin(t * 2.0 * Math.PI * 0.22))));
    }
}
