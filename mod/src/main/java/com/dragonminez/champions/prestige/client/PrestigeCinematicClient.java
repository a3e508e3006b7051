package com.dragonminez.champions.prestige.client;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.PrestigeCinematicS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Estado del cliente + HUD de la cinemática de prestigio (la cámara vive en
 * {@link PrestigeCinematicCamera}, la música en {@link PrestigeCinematicMusic}).
 *
 * Estado: por-sesión en {@link #BY_PLAYER} (desde la fase 0 hasta la fase de fin
 * o el barrido por edad) para el clip y la elevación del modelo — también para
 * otros jugadores que se ven en escena.
 * {@link #active}: la sesión del JUGADOR LOCAL — HUD, cámara y controles.
 *
 * Todo corre por el reloj real de la sesión.
 * - F1 OCULTA la UI dentro de la cinemática.
 * - Un watchdog corta la sesión local si el jugador o el mundo desaparecen, si
 *   el jugador muere o pasa a modo espíritu.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PrestigeCinematicClient {

    /**
     * One cinematic run for one player, created by a phase-0 packet. t() and age() turn elapsed
     * nanoseconds into 20-per-second ticks (5.0E7 ns = 50 ms). For example, 2.6 s elapsed gives 52
     * ticks. t() stops at 260 so the timeline holds its last frame, while age() keeps growing for
     * the timeouts.
     */
    static final class Session {
        long id;
        int playerId;
        Vec3 feet;
        float yaw;
        int level;
        float lost;
        String rewardName = "";
        int color;
        boolean hasReward;
        long startNanos;
        RawAnimation clip;
        /** Tiempo de la sesión en ticks (reloj real), con tope en 260. */
        float t() { return Math.min(260f, (System.nanoTime() - startNanos) / 5.0E7f); }
        /** Edad REAL en ticks de la sesión (sin tope) — watchdog, barrido y
         *  skip de la música. */
        float age() { return (System.nanoTime() - startNanos) / 5.0E7f; }
    }

    /**
     * Keyed by player id, so each player has at most one session. A new phase 0 for the same
     * player replaces the old one. Entries leave on a matching end packet, on the 320-tick sweep,
     * or on logout.
     */
    private static final Map<Integer, Session> BY_PLAYER = new java.util.HashMap<>();
    static Session active;        // sesión del jugador LOCAL
    private static boolean presenting; // HUD y cámara de la sesión local en curso
    /**
     * Per-player lift in blocks. It is written only by captureLift, which removes the entry once
     * the player leaves the scene.
     */
    private static final Map<Integer, Float> LIFT = new java.util.HashMap<>();

    private PrestigeCinematicClient() {}

    // region Estado

    /** Termina la sesión local y suelta la cámara (suave o de golpe). */
    static void stop(boolean smooth) {
        // Clearing active and presenting before releasing the camera means that any hook reading
        // presenting() during the release already sees the scene as over.
        active = null;
        presenting = false;
        PrestigeCinematicCamera.release(smooth);
    }

    public static RawAnimation clipFor(Player player) {
        Session s = BY_PLAYER.get(player.m_19879_());
        return s == null ? null : s.clip;
    }

    public static boolean inScene(Entity e) {
        return e != null && BY_PLAYER.containsKey(e.m_19879_());
    }

    /** Guarda cuánto eleva el CLIP el hueso "root" de este jugador, escalado por
     *  el alto real de su cuerpo. */
    public static void captureLift(Player player, BakedGeoModel model) {
        if (!inScene(player)) { LIFT.remove(player.m_19879_()); return; }
        // The root bone offset is in model units (16 per block), scaled by body height. For
        // example, posY 8 with height 0.9375 gives 0.46875 blocks. A downward offset is clamped to
        // 0, so the model is never sunk.
        float up = model.getBone("root").map(GeoBone::getPosY).orElse(0f);
        float bh = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getCharacter().getResolvedModelScaling()[1]).orElse(0.9375f);
        LIFT.put(player.m_19879_(), Math.max(0f, up / 16f * bh));
    }

    /** Bloques que se eleva el modelo durante la escena, leídos de la posición
     *  del hueso en el clip; 0 fuera de escena. */
    public static float lift(Entity e) {
        return e == null || !inScene(e) ? 0f : LIFT.getOrDefault(e.m_19879_(), 0f);
    }

    /** La sesión local se está presentando (HUD y cámara de la cinemática). */
    public static boolean presenting() { return presenting && active != null; }

    // endregion

    // region Red + ciclo de vida

    public static void accept(PrestigeCinematicS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player the packet is dropped, so a phase 0 received then never creates a
        // session.
        if (mc.f_91074_ == null) return;
        switch (packet.phase()) {
            case 0 -> {
                Session s = new Session();
                s.id = packet.id();
                s.playerId = packet.playerId();
                s.feet = new Vec3(packet.x(), packet.y(), packet.z());
                s.yaw = packet.yaw();
                s.level = packet.level();
                s.lost = packet.lost();
                s.rewardName = packet.rewardName();
                s.color = packet.rewardColor();
                s.hasReward = packet.hasReward();
                s.startNanos = System.nanoTime();
                s.clip = RawAnimation.begin().thenPlayAndHold("prestigio.ascensao");
                // Every player's session is stored, so other players in view also play the clip
                // and lift. Only the local player's session can become active.
                BY_PLAYER.put(s.playerId, s);
                // A dead or spirit-mode local player keeps the session for the model but gets no
                // HUD, camera or music.
                if (mc.f_91074_.m_19879_() == s.playerId && mc.f_91074_.m_6084_() && !spirit()) {
                    active = s;
                    presenting = true;
                    // The camera is optional by config, but music and HUD start either way.
                    if (cameraEnabled()) PrestigeCinematicCamera.begin();
                    PrestigeCinematicMusic.begin(s);
                }
            }
            // 1: fin suave (la cámara se suelta con transición).
            // 2: corte brusco (la música se detiene y la cámara se suelta de golpe).
            case 1, 2 -> {
                Session s = BY_PLAYER.get(packet.playerId());
                // The id must match, so a late end packet from an earlier run cannot remove a
                // newer session for the same player.
                if (s != null && s.id == packet.id()) BY_PLAYER.remove(packet.playerId());
                if (active != null && active.id == packet.id()) {
                    if (packet.phase() == 2) {
                        PrestigeCinematicMusic.stopAll(true);
                    } else if (active.age() < 230f) {
                        // Fin antes de la coda: la música pasa a la siguiente pista.
                        // Un final más tardío deja sonar la música.
                        PrestigeCinematicMusic.skip();
                    }
                    // Phase 1 releases the camera smoothly and phase 2 releases it at once. The
                    // music was already handled above.
                    stop(packet.phase() == 1);
                }
            }
            // Unknown phases are ignored.
            default -> { }
        }
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent e) {
        // This runs once per tick, at END only, so sweep and watchdog ages are not checked twice.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Barrido de sesiones viejas por reloj real (por si nunca llega la fase de fin).
        BY_PLAYER.values().removeIf(s -> s.age() > 320f);
        if (active == null) return;
        // Watchdog: sin jugador o mundo, jugador muerto o en modo espíritu →
        // se corta la música y se suelta la cámara.
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_() || mc.f_91074_.m_21224_() || spirit()) {
            PrestigeCinematicMusic.stopAll(true);
            stop(false);
            return;
        }
        // The local session was swept or replaced by a newer phase 0, so the scene ends smoothly
        // without touching the music.
        if (BY_PLAYER.get(active.playerId) != active) { stop(true); return; }
        // Skipping only stops presenting. active stays set, so movement remains locked until the
        // session actually ends.
        if (presenting && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
            presenting = false;
            PrestigeCinematicCamera.release(true);
            // Saltar la cinemática también salta la música (siguiente pista).
            PrestigeCinematicMusic.skip();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        PrestigeCinematicMusic.stopAll(false);
        // Everything is cleared on logout, so no session, lift or camera state carries into the
        // next world.
        BY_PLAYER.clear();
        LIFT.clear();
        active = null;
        presenting = false;
        PrestigeCinematicCamera.release(false);
    }

    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone e) {
        // The Clone event ends only a local session that is running. Other players' sessions stay
        // until swept.
        if (active != null) {
            PrestigeCinematicMusic.stopAll(false);
            stop(false);
        }
    }

    // endregion

    // region HUDs

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void hideHud(RenderGuiEvent.Pre e) {
        if (!presenting()) return;
        // The whole vanilla GUI is cancelled and replaced by the cinematic HUD. HIGH priority lets
        // this run before normal-priority handlers.
        e.setCanceled(true);
        draw(e.getGuiGraphics());
    }

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        // If this options flag is set, nothing is drawn at all, because the vanilla HUD was
        // already cancelled.
        if (mc.f_91066_.f_92062_) return;
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        // active cannot be null here, since draw is only reached while presenting() is true.
        float tt = active.t();

        float black = track(PrestigeCinematicTimeline.BLACK);
        float bars = track(PrestigeCinematicTimeline.BARS);
        float flash = track(PrestigeCinematicTimeline.FLASH);
        float impact = track(PrestigeCinematicTimeline.IMPACT);
        float loss = track(PrestigeCinematicTimeline.LOSS);
        float drain = track(PrestigeCinematicTimeline.LOSS_DRAIN);
        float emblem = track(PrestigeCinematicTimeline.EMBLEM);
        float card = track(PrestigeCinematicTimeline.CARD);
        float glow = track(PrestigeCinematicTimeline.CARD_GLOW);

        // Viñeta de oscuridad.
        if (black > 0.002f) vignette(g, w, h, black);
        // Sparkles stop at tick 236 even while the emblem is still visible.
        if (emblem > 0.01f && tt < 236f) sparkles(g, w, h, tt, emblem);
        if (emblem > 0.01f) emblem(g, w, h, tt, emblem);
        // Panel de pérdida y carta de recompensa.
        if (loss > 0.01f) lossPanel(g, w, h, tt, loss, drain);
        if (card > 0.01f) rewardCard(g, w, h, tt, card, glow);

        if (effects && flash > 0.002f)
            g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFAEC, flash * ChampionsFlash.k()));
        // Impact frame solo si ChampionsFlash cede este frame.
        if (effects && impact > 0.01f && ChampionsFlash.claimFrame()) impactFrame(g, w, h, Math.min(1f, impact));

        // Barras letterbox + indicación para saltar.
        int bh = (int) (h * 0.085f * bars);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF020306);
            g.m_280509_(0, h - bh, w, h, 0xFF020306);
            MutableComponent hint = text(Component.m_237110_("gui.dragonminez.prestige.skip",
                    mc.f_91066_.f_92090_.m_90863_()));
            str(g, mc.f_91062_, hint, w - 12 - mc.f_91062_.m_92852_(hint), h - Math.max(12, bh / 2 + 4),
                    ChampionsMenuTheme.alpha(0xFFB2BFCD, bars * 0.8f));
        }
    }

    /** Oscurecimiento con viñeta en los bordes. */
    private static void vignette(GuiGraphics g, int w, int h, float k) {
        int c = 0xFF020306;
        int edge = ChampionsMenuTheme.alpha(c, Math.min(1f, k * 0.9f));
        // Same colour with zero alpha, so gradients fade out without shifting hue.
        int none = c & 0xFFFFFF;
        g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(c, k * 0.75f));
        // Oscuridad en los LATERALES (gradiente horizontal) + arriba/abajo.
        float bw = w * 0.22f;
        int bh = (int) (h * 0.26f);
        hgrad(g, 0, 0, bw, h, edge, none);
        hgrad(g, w - bw, 0, w, h, none, edge);
        // This flush call separates the custom quads above from the built-in gradient fills below.
        g.m_280262_();
        g.m_280024_(0, 0, w, bh, edge, none);
        g.m_280024_(0, h - bh, w, h, none, edge);
    }

    /** Partículas doradas ascendiendo. */
    private static void sparkles(GuiGraphics g, int w, int h, float tt, float k) {
        for (int i = 0; i < 34; i++) {
            // A sin-based hash of the index gives fixed pseudo-random values per particle. The
            // same particle lands in the same place every frame.
            float r = frac(Math.abs((float) Math.sin(i * 12.9898) * 43758.5f));
            float r2 = frac(Math.abs((float) Math.sin(i * 78.233) * 24634.6f));
            float vy = 0.004f + r2 * 0.010f;           // lentas y desiguales
            float x = w * r;
            // frac wraps the rise, so each particle re-enters from the bottom. At tick 150 a
            // particle starts at height r2.
            float y = h * (1.0f - frac(r2 + (tt - 150f) * vy));
            float s = 0.6f + r * 1.2f;
            rect(g, x, y, x + s, y + s,
                    ChampionsMenuTheme.alpha(0xFFFF0000 | ((int) (210 + r * 40) << 8) | 0x78, k * (0.25f + r2 * 0.5f)));
        }
        g.m_280262_();
    }

    /** El EMBLEMA de poder flotando con el texto del prestigio encima. */
    private static void emblem(GuiGraphics g, int w, int h, float tt, float a) {
        PoseStack ps = g.m_280168_();
        float R = 150f;
        // Con el dock el emblema sube y encoge.
        float dock = PrestigeCinematicTimeline.scalar(PrestigeCinematicTimeline.EMBLEM_DOCK, tt);
        float cx = w / 2f;
        // As dock goes from 0 to 1, the centre rises from 0.30h to 0.20h, and the scale k below
        // drops from 1 to 0.6.
        float cy = h * (0.30f - 0.10f * dock);
        // Aparición con bote.
        float u = Mth.m_14036_((tt - R - 1f) / 6f, 0f, 1f);
        // The bounce starts at 2.7× when u = 0, dips slightly with the sine term, and settles to
        // exactly 1 when u = 1.
        float bate = 1f + 1.7f * (1 - u) * (1 - u) * (1 - u) - 0.12f * Mth.m_14031_((float) Math.PI * Math.min(1f, u * 1.6f)) * (1 - u);

        // Franja horizontal oscura detrás del título.
        float k = 1f - 0.4f * dock;
        float fy0 = cy - h * 0.24f * k, fh = h * 0.46f * k;
        int band = ChampionsMenuTheme.alpha(0xFF04050A, 0.55f * a);
        int none = 0x04050A;
        g.m_280024_(0, (int) fy0, w, (int) (fy0 + fh * 0.35f), none, band);
        g.m_280509_(0, (int) (fy0 + fh * 0.35f), w, (int) (fy0 + fh * 0.7f), band);
        g.m_280024_(0, (int) (fy0 + fh * 0.7f), w, (int) (fy0 + fh), band, none);

        // Every push here is matched by a pop, including the inner rays and numeral pushes. An
        // unmatched push would shift all later HUD drawing.
        ps.m_85836_();
        ps.m_252880_(cx, cy, 0);
        ps.m_85841_(k, k, 1f);
        // Rayos girando.
        ps.m_85836_();
        ps.m_252781_(Axis.f_252403_.m_252961_((tt - R) * 0.012f));
        int ray = ChampionsMenuTheme.alpha(0xFFFFD66E, 0.22f * a);
        float r0 = h * 0.06f;
        for (int i = 0; i < 14; i++) {
            float an = i / 14f * (float) (Math.PI * 2);
            float L = h * (i % 2 == 1 ? 0.22f : 0.30f);
            tri(g, Mth.m_14089_(an - 0.05f) * r0, Mth.m_14031_(an - 0.05f) * r0,
                    Mth.m_14089_(an) * L, Mth.m_14031_(an) * L,
                    Mth.m_14089_(an + 0.05f) * r0, Mth.m_14031_(an + 0.05f) * r0, ray);
        }
        g.m_280262_();
        ps.m_85849_();

        // Anillo expansivo blanco-cálido.
        float onda = (tt - R - 1f) / 12f;
        if (onda > 0f && onda < 1f)
            ring(g, h * (0.05f + 0.42f * Mth.m_14116_(onda)), 1f + 3f * (1 - onda),
                    ChampionsMenuTheme.alpha(0xFFFFF0C8, 0.8f * (1 - onda)));

        // Título con brillo encima del numeral.
        glowText(g, text(Component.m_237113_(spaced(I18n.m_118938_("gui.dragonminez.prestige.title")))),
                0, -h * 0.14f, h * 0.042f, ChampionsMenuTheme.alpha(0xFFFFD57A, a), ChampionsMenuTheme.alpha(0xFFFFBE50, 0.3f * a));
        // Numeral romano del nivel, con bote al aparecer.
        ps.m_85836_();
        ps.m_252880_(0, h * 0.008f, 0);
        ps.m_85841_(bate, bate, 1f);
        numeral(g, roman(active.level), h * 0.17f, a, tt - R);
        ps.m_85849_();
        if (dock < 0.99f) centered(g, text(Component.m_237115_("gui.dragonminez.prestige.subtitle")),
                0, h * 0.125f, h * 0.028f, ChampionsMenuTheme.alpha(0xFFECF0FF, 0.92f * a * (1f - dock)));

        float lw = h * 0.36f * Math.min(1f, a * 1.2f);
        float ly = h * (0.152f - 0.06f * dock);
        rect(g, -lw / 2, ly, lw / 2, ly + 1, ChampionsMenuTheme.alpha(0xFFFFD57A, 0.9f * a));
        g.m_280262_();
        ps.m_85849_();
    }

    /** Numeral dorado con halo, bandas de brillo arriba y abajo y un barrido
     *  blanco al revelarse. */
    private static void numeral(GuiGraphics g, String s, float px, float k, float since) {
        Font f = Minecraft.m_91087_().f_91062_;
        PoseStack ps = g.m_280168_();
        MutableComponent c = text(Component.m_237113_(s));
        // The text is scaled by px / 8, treating the glyph height as 8 units.
        float sc = snapped(px / 8f);
        int x = -f.m_92852_(c) / 2;
        int y = -4 + 0;
        ps.m_85836_();
        ps.m_85841_(sc, sc, 1f);
        // Halo detrás.
        int glow = ChampionsMenuTheme.alpha(0xFFFFC85A, 0.22f * k);
        // Eight offset copies at 0.45 units in font space form the halo. They are scaled together
        // with the text.
        for (float[] o : new float[][]{{0.45f, 0}, {-0.45f, 0}, {0, 0.45f}, {0, -0.45f}, {0.32f, 0.32f}, {-0.32f, 0.32f}, {0.32f, -0.32f}, {-0.32f, -0.32f}}) {
            ps.m_85836_();
            ps.m_252880_(o[0], o[1], 0);
            str(g, f, c, x, y, glow);
            ps.m_85849_();
        }
        str(g, f, c, x, y, ChampionsMenuTheme.alpha(0xFFFFD76A, k));
        // Cintas especulares: oro claro arriba, dorado intenso abajo.
        float wdt = f.m_92852_(c), hgt = 8f;
        // Scissor rectangles are in screen pixels while the text is drawn under the pose, so the
        // band corners are projected first.
        float[] tl = screen(g, x - 1, y - 1);
        float[] mid = screen(g, x + wdt + 1, y + 2.6f);
        // The upper band covers y to y + 2.6 and the lower band y + 5.4 to the bottom. The middle
        // strip keeps the base gold.
        float[] lo = screen(g, x - 1, y + 5.4f);
        float[] br = screen(g, x + wdt + 1, y + hgt + 1);
        clipped(g, tl[0], tl[1], mid[0], mid[1], () -> str(g, f, c, x, y, ChampionsMenuTheme.alpha(0xFFFFF6D6, k)));
        clipped(g, lo[0], lo[1], br[0], br[1], () -> str(g, f, c, x, y, ChampionsMenuTheme.alpha(0xFFD18F22, k)));
        // Barrido blanco de izquierda a derecha, recortado a una franja estrecha.
        float sw = (since - 8f) / 10f;
        if (sw > 0f && sw < 1f) {
            float bx = x - 3 + (wdt + 6) * sw;
            float[] b0 = screen(g, bx - 1.6f, y - 2);
            float[] b1 = screen(g, bx + 1.6f, y + hgt + 2);
            clipped(g, b0[0], b0[1], b1[0], b1[1], () -> str(g, f, c, x, y, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.9f * k)));
        }
        ps.m_85849_();
    }

    /** Panel de pérdida: barra que se vacía según lo perdido. */
    private static void lossPanel(GuiGraphics g, int w, int h, float tt, float k, float drain) {
        float lost = active.lost;
        float pw = w * 0.32f, ph = Math.max(3, h * 0.011f);
        float cx = w / 2f, py = h * 0.835f;
        // Nivel restante tras drenar la fracción perdida.
        float nivel = 1f - lost * drain;
        float x0 = cx - pw / 2, xe = x0 + pw * nivel;
        centered(g, text(Component.m_237113_(spaced(I18n.m_118938_("gui.dragonminez.prestige.release")))),
                cx, py - h * 0.03f, h * 0.026f, ChampionsMenuTheme.alpha(0xFFE6D3A6, k));
        rect(g, x0 - 1, py - 1, x0 + pw + 1, py + ph + 1, ChampionsMenuTheme.alpha(0xFF0A0C12, 0.75f * k));
        hgrad(g, x0, py, xe, py + ph, ChampionsMenuTheme.alpha(0xFFFFF3C4, k), ChampionsMenuTheme.alpha(ChampionsMenuTheme.mix(0xFFFFF3C4, 0xFFFFB84A, nivel), k));
        rect(g, xe, py, x0 + pw, py + ph, ChampionsMenuTheme.alpha(0xFFFF5A46, 0.5f * (1f - drain * 0.4f) * k));
        // Partículas que se desprenden del borde mientras drena.
        if (drain < 1f) for (int i = 0; i < 6; i++) {
            float q = frac(tt * 0.35f + i * 0.17f);
            float sx = xe + q * 7f;
            float sy = py - q * h * 0.05f + (i % 3) * 1.5f;
            rect(g, sx, sy, sx + 1, sy + 1, ChampionsMenuTheme.alpha(0xFFFFDC96, (1 - q) * 0.8f * k));
        }
        g.m_280262_();
        // The percentage is rounded from the lost fraction, so 0.275 shows as 28.
        centered(g, text(Component.m_237110_("gui.dragonminez.prestige.loss", Math.round(lost * 100f))),
                cx, py + ph + h * 0.03f, h * 0.024f, ChampionsMenuTheme.alpha(0xFFE6ECFA, 0.9f * k));
    }

    /** Carta de la recompensa de prestigio: rombo de acento + volteo de entrada. */
    private static void rewardCard(GuiGraphics g, int w, int h, float tt, float card, float glow) {
        Font f = Minecraft.m_91087_().f_91062_;
        PoseStack ps = g.m_280168_();
        Session s = active;
        int cor = s.color | 0xFF000000;
        float ch = h * 0.13f;
        // Volteo a la entrada (escala horizontal) con un leve rebote de escala.
        float flip = Mth.m_14036_(card * 1.08f, 0.02f, 1f) * (1f + 0.08f * Mth.m_14031_((float) Math.PI * Math.min(1f, card)));
        float a = Math.min(1f, card * 1.4f);
        // Ancho según el TEXTO más largo, acotado entre el 34% y el 80% de la pantalla.
        MutableComponent rotuloM = text(Component.m_237113_(spaced(I18n.m_118938_(s.hasReward ? "gui.dragonminez.prestige.reward_exclusive" : "gui.dragonminez.prestige.reward_pending"))));
        // A reward name that is a translation key is translated, and any other name is shown
        // literally. The same rule is repeated below for drawing.
        MutableComponent nomeM = text(s.hasReward ? (I18n.m_118936_(s.rewardName) ? Component.m_237115_(s.rewardName) : Component.m_237113_(s.rewardName)) : Component.m_237115_("gui.dragonminez.prestige.choose"));
        // These texts are measured with the same scales used for drawing (0.021h and 0.040h over
        // 8), so the card width fits them.
        float textos = Math.max(f.m_92852_(rotuloM) * h * 0.021f / 8f, f.m_92852_(nomeM) * h * 0.040f / 8f);
        // The card width is clamped to between 34 % and 80 % of the screen. Long texts are then
        // shrunk by the room check below.
        float cw = Mth.m_14036_(ch * 1.05f + textos + 12f, w * 0.34f, w * 0.8f);
        ps.m_85836_();
        ps.m_252880_(w / 2f, h * 0.74f, 0);
        ps.m_85841_(flip, 1f, 1f);
        // HALO del color de la recompensa detrás, en cuatro capas con alpha cayendo.
        float gr = h * (0.020f + 0.050f * glow);
        // Four layers grow outward. The outermost (i = 4) is faintest because its alpha factor is
        // 0.2, against 0.95 for i = 1.
        for (int i = 4; i >= 1; i--) {
            float e = gr * i / 4f;
            rect(g, -cw / 2 - e, -ch / 2 - e, cw / 2 + e, ch / 2 + e,
                    ChampionsMenuTheme.alpha(cor, a * 0.11f * (1.2f - i / 4f)));
        }
        // Placa de esquinas cortadas: borde de color + interior oscuro (+ tinte al
        // brillar). plate recibe enteros.
        int px0 = Math.round(-cw / 2), py0 = Math.round(-ch / 2), pw = Math.round(cw), phh = Math.round(ch);
        int cut = Math.max(3, Math.round(ch * 0.18f));
        g.m_280262_();
        ChampionsMenuTheme.plate(g, px0, py0, pw, phh, cut, ChampionsMenuTheme.alpha(cor, 0.95f * a));
        ChampionsMenuTheme.plate(g, px0 + 1, py0 + 1, pw - 2, phh - 2, cut - 1, ChampionsMenuTheme.alpha(0xFF0A0C14, 0.92f * a));
        if (glow > 0.01f)
            ChampionsMenuTheme.plate(g, px0 + 1, py0 + 1, pw - 2, phh - 2, cut - 1, ChampionsMenuTheme.alpha(cor, 0.22f * glow * a));
        // Rombo de acento a la IZQUIERDA de la carta.
        ps.m_85836_();
        ps.m_252880_(-cw / 2 + ch * 0.55f, 0, 0);
        // The diamond starts at 45° and turns from tick 205 onward. Before that the angle runs
        // backwards.
        ps.m_252781_(Axis.f_252403_.m_252961_(0.7853982f + (tt - 185f - 20f) * 0.03f)); // 45°, rota suave
        float is = ch * 0.30f;
        rect(g, -is / 2 - 1, -is / 2 - 1, is / 2 + 1, is / 2 + 1, ChampionsMenuTheme.alpha(cor, 0.35f * a));
        rect(g, -is / 2, -is / 2, is / 2, is / 2, ChampionsMenuTheme.alpha(cor, a));
        rect(g, -is / 5, -is / 5, is / 5, is / 5, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.75f * a));
        g.m_280262_();
        ps.m_85849_();
        // Textos a la derecha del rombo, encogidos para caber en el ancho que queda.
        float tx = -cw / 2 + ch * 1.05f;
        float room = cw / 2 - tx - 6f;
        MutableComponent rotulo = text(Component.m_237113_(spaced(I18n.m_118938_(s.hasReward ? "gui.dragonminez.prestige.reward_exclusive" : "gui.dragonminez.prestige.reward_pending"))));
        MutableComponent nome = text(s.hasReward
                ? (I18n.m_118936_(s.rewardName) ? Component.m_237115_(s.rewardName) : Component.m_237113_(s.rewardName))
                : Component.m_237115_("gui.dragonminez.prestige.choose"));
        // max(1, width) avoids dividing by zero on empty text. The scale is the smaller of the
        // nominal size and what fits in room.
        left(g, rotulo, tx, -ch * 0.18f, Math.min(h * 0.021f, room / Math.max(1, f.m_92852_(rotulo)) * 8f),
                ChampionsMenuTheme.alpha(cor, a));
        left(g, nome, tx, ch * 0.17f, Math.min(h * 0.040f, room / Math.max(1, f.m_92852_(nome)) * 8f),
                ChampionsMenuTheme.alpha(0xFFFFFFFF, a));

        // El BRILLO que barre la placa al revelarse, limitado al ancho de la carta.
        float sw = (tt - 218f) / 9f;
        if (sw > 0f && sw < 1f) {
            float xs = -cw / 2 + cw * sw * 1.3f - cw * 0.15f;   // sale por la derecha
            float b = cw * 0.12f;
            // l and r clip the glint to the card edges. Each half is drawn only if it has positive
            // width after clipping.
            float l = Math.max(-cw / 2, xs - b), r = Math.min(cw / 2, xs + b);
            int on = ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.35f * a);
            // White with zero alpha, so the glint fades to nothing at its edges.
            int off = 0xFFFFFF;
            if (xs > l) hgrad(g, l, -ch / 2, Math.min(xs, r), ch / 2, off, on);
            if (r > xs) hgrad(g, Math.max(xs, l), -ch / 2, r, ch / 2, on, off);
            g.m_280262_();
        }
        ps.m_85849_();
    }

    /** Impact frame: pantalla blanca con rayos negros radiales. */
    private static void impactFrame(GuiGraphics g, int w, int h, float s) {
        g.m_280509_(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFFFF, s));
        float cx = w / 2f, cy = h * 0.42f;
        // The rays reach the screen diagonal, so they always cover the corners.
        float r = (float) Math.hypot(w, h);
        float r0 = h * 0.06f;
        int c = ChampionsMenuTheme.alpha(0xFF000000, s);
        for (int i = 0; i < 22; i++) {
            float a0 = i / 22f * (float) (Math.PI * 2) + (i % 2) * 0.05f;
            float da = 0.05f + 0.06f * Math.abs(Mth.m_14031_(i * 3.7f));
            tri(g, cx + Mth.m_14089_(a0) * r0, cy + Mth.m_14031_(a0) * r0,
                    cx + Mth.m_14089_(a0 - da) * r, cy + Mth.m_14031_(a0 - da) * r,
                    cx + Mth.m_14089_(a0 + da) * r, cy + Mth.m_14031_(a0 + da) * r, c);
        }
        g.m_280262_();
    }

    // endregion

    // region Helpers

    private static float track(PrestigeCinematicTimeline.Key[] k) {
        // With no local session every track reads 0, so callers draw nothing and add no shake.
        return active == null ? 0f : PrestigeCinematicTimeline.scalar(k, active.t());
    }

    /** Componente con la fuente del menú de Champions. */
    private static MutableComponent text(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /** Dibuja el texto sin sombra; omite los colores casi transparentes. */
    private static void str(GuiGraphics g, Font f, Component c, int x, int y, int color) {
        // Colours with alpha below 4 are skipped, since they would be almost invisible.
        if ((color >>> 24) < 4) return;
        g.m_280614_(f, c, x, y, color, false);
    }

    /**
     * Upper-cases the text and puts a space between characters. For example, "abc" becomes "A B
     * C".
     */
    private static String spaced(String s) {
        String up = s.toUpperCase(java.util.Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            if (i > 0) b.append(' ');
            b.append(up.charAt(i));
        }
        return b.toString();
    }

    /** 1..3999 → romanos; fuera de rango, el número decimal. */
    static String roman(int n) {
        if (n <= 0 || n > 3999) return Integer.toString(n);
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] r = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder b = new StringBuilder();
        // Greedy subtraction over the table. For example, 1994 gives "MCMXCIV".
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { b.append(r[i]); n -= v[i]; }
        return b.toString();
    }

    /** Las escalas grandes se ajustan con {@link ChampionsTitleText#snap}, como en el título. */
    private static float snapped(float s) { return s >= 1.5f ? ChampionsTitleText.snap(s) : s; }

    // Texto centrado en (x, y) con una altura de px píxeles.
    private static void centered(GuiGraphics g, Component c, float x, float y, float px, int color) {
        Font f = Minecraft.m_91087_().f_91062_;
        PoseStack ps = g.m_280168_();
        float s = snapped(px / 8f);
        ps.m_85836_();
        ps.m_252880_(x, y, 0);
        ps.m_85841_(s, s, 1f);
        str(g, f, c, -f.m_92852_(c) / 2, 0 - 4, color);
        ps.m_85849_();
    }

    private static void left(GuiGraphics g, Component c, float x, float y, float px, int color) {
        Font f = Minecraft.m_91087_().f_91062_;
        PoseStack ps = g.m_280168_();
        float s = snapped(px / 8f);
        ps.m_85836_();
        ps.m_252880_(x, y, 0);
        ps.m_85841_(s, s, 1f);
        str(g, f, c, 0, 0 - 4, color);
        ps.m_85849_();
    }

    private static void glowText(GuiGraphics g, Component c, float x, float y, float px, int color, int glow) {
        // The glow offset is half a font unit at the final scale (px / 16).
        float o = px / 8f * 0.5f;
        for (float[] d : new float[][]{{o, 0}, {-o, 0}, {0, o}, {0, -o}})
            centered(g, c, x + d[0], y + d[1], px, glow);
        centered(g, c, x, y, px, color);
    }

    /** Proyecta una coordenada LOCAL (bajo la pose de guiGraphics) a pantalla. */
    private static float[] screen(GuiGraphics g, float x, float y) {
        org.joml.Vector4f v = g.m_280168_().m_85850_().m_252922_().transform(new org.joml.Vector4f(x, y, 0f, 1f));
        return new float[]{v.x(), v.y()};
    }

    /** Corre {@code draw} recortada a un rectángulo de PANTALLA (scissor). */
    private static void clipped(GuiGraphics g, float x0, float y0, float x1, float y1, Runnable draw) {
        // m_280262_ runs before the scissor is set and again before it is removed, so only the
        // draw call inside lands under the clip.
        g.m_280262_();
        g.m_280588_((int) Math.floor(Math.min(x0, x1)), (int) Math.floor(Math.min(y0, y1)),
                (int) Math.ceil(Math.max(x0, x1)), (int) Math.ceil(Math.max(y0, y1)));
        draw.run();
        g.m_280262_();
        g.m_280618_();
    }

    private static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
        quad(g, x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
    }

    private static void hgrad(GuiGraphics g, float x0, float y0, float x1, float y1, int cl, int cr) {
        quad(g, x0, y0, cl, x0, y1, cl, x1, y1, cr, x1, y0, cr);
    }

    private static void tri(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int c) {
        // Repeating the last vertex makes a degenerate quad that draws as a triangle.
        quad(g, x0, y0, c, x1, y1, c, x2, y2, c, x2, y2, c);
    }

    private static void ring(GuiGraphics g, float r, float thick, int c) {
        int n = 56;
        float ri = r - thick / 2, ro = r + thick / 2;
        for (int i = 0; i < n; i++) {
            float a0 = (float) i / n * (float) (Math.PI * 2), a1 = (float) (i + 1) / n * (float) (Math.PI * 2);
            quad(g, Mth.m_14089_(a0) * ri, Mth.m_14031_(a0) * ri, c, Mth.m_14089_(a0) * ro, Mth.m_14031_(a0) * ro, c,
                    Mth.m_14089_(a1) * ro, Mth.m_14031_(a1) * ro, c, Mth.m_14089_(a1) * ri, Mth.m_14031_(a1) * ri, c);
        }
        g.m_280262_();
    }

    /** Quad con el orden de vértices normalizado según el signo del área, para
     *  que el culling no lo descarte. */
    private static void quad(GuiGraphics g, float x0, float y0, int c0, float x1, float y1, int c1,
                             float x2, float y2, int c2, float x3, float y3, int c3) {
        // Twice the signed area by the shoelace formula. Its sign gives the winding on screen.
        float area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
        // Swapping vertices 1 and 3 reverses the winding and keeps the quad's shape.
        if (area > 0) { // invierte el orden de los vértices
            float tx = x1, ty = y1; int tc = c1;
            x1 = x3; y1 = y3; c1 = c3;
            x3 = tx; y3 = ty; c3 = tc;
        }
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        vc.m_252986_(m, x0, y0, 0).m_6122_(c0 >> 16 & 255, c0 >> 8 & 255, c0 & 255, c0 >>> 24).m_5752_();
        vc.m_252986_(m, x1, y1, 0).m_6122_(c1 >> 16 & 255, c1 >> 8 & 255, c1 & 255, c1 >>> 24).m_5752_();
        vc.m_252986_(m, x2, y2, 0).m_6122_(c2 >> 16 & 255, c2 >> 8 & 255, c2 & 255, c2 >>> 24).m_5752_();
        vc.m_252986_(m, x3, y3, 0).m_6122_(c3 >> 16 & 255, c3 >> 8 & 255, c3 & 255, c3 >>> 24).m_5752_();
    }

    /**
     * The result is always in [0, 1). For example, frac(-0.25) = 0.75.
     */
    private static float frac(float x) { return x - (float) Math.floor(x); }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        if (!presenting()) return;
        // La escala de cámara atenúa el temblor (0 = apagado).
        float scale = FightCamera.cameraScale();
        // A camera scale of 0 turns the shake fully off.
        if (scale <= 0f) return;
        // The peak is 1.8° yaw times track, camera weight and scale. Pitch gets 0.7 of that and
        // roll 0.35.
        float s = track(PrestigeCinematicTimeline.SHAKE) * PrestigeCinematicCamera.weight() * 1.8f * scale;
        // Three unrelated frequencies keep the shake from repeating visibly.
        double t = System.nanoTime() / 1e9;
        e.setYaw(e.getYaw() + (float) (Math.sin(t * 31.1) * s));
        e.setPitch(e.getPitch() + (float) (Math.sin(t * 37.7 + 0.7) * s * 0.7));
        e.setRoll(e.getRoll() + (float) (Math.sin(t * 23.3) * s * 0.35));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // El zoom del timeline se aplica según el peso de la cámara.
        float w = PrestigeCinematicCamera.weight();
        if (w <= 0f) return;
        // This also runs while the camera blends out after the session ends. There f = 1, so the
        // FOV is unchanged.
        float f = active == null ? 1f : track(PrestigeCinematicTimeline.FOV);
        // The zoom is blended by weight. For example, f = 0.8 at w = 0.5 multiplies the FOV by
        // 0.9.
        e.setFOV(e.getFOV() * (1f + (f - 1f) * w));
    }

    @SubscribeEvent
    public static void lockInput(MovementInputUpdateEvent e) {
        if (active == null) return;
        var in = e.getInput();
        // Movement input is zeroed for the whole active session, including after a skip.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    /** El jugador local está en modo espíritu; entonces no presencia la cinemática. */
    static boolean spirit() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
    }

    static boolean cameraEnabled() {
        return ConfigManager.getUserConfig().getTransformationCameraEnabled();
    }

    // endregion

    /** Escala del cuerpo del jugador respecto a la de serie (0.9375), acotada a
     *  [0.5, 2.5]; 1 si no es jugador o no hay stats. */
    public static float bodyScale(Entity e) {
        // 0.9375 is the default height factor. For example, 1.875 gives 2.0. The result is clamped
        // to [0.5, 2.5].
        if (e instanceof Player p)
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(s -> Mth.m_14036_(s.getCharacter().getResolvedModelScaling()[1] / 0.9375f, 0.5f, 2.5f)).orElse(1f);
        return 1f;
    }

}
