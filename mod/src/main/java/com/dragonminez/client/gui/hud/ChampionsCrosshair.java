/*
 * Draws a custom HUD crosshair that, in third person, sits where the player's aim ray first meets
 * a block or a nearby entity, and that changes colour and shape with combat state. Each client
 * tick gathers candidate entities in a box along the look direction. Each frame at the AFTER_SKY
 * stage, the handler captures the view and projection matrices and the camera position, then calls
 * aim() to pick the nearest candidate and an inverse distance. render(), called from outside with
 * a GuiGraphics, smooths that depth and projects it to the screen. It then eases the animation
 * values and calls draw(), which gathers rectangles and lines into a reusable shape pool and sends
 * them as one batch of quads: first a dark outline pass, then a coloured pass. All state is static
 * and shared between these handlers, and attack events and impact() stamp the timestamps that
 * drive the hit flash.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.armas.integracao.cliente.ArmasColeta;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.combat.it.client.CombatITHud;
import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCrosshair {

    /**
     * Reach in blocks, used both for the candidate box and for the aim ray.
     */
    static final double RANGE = 96.0;

    /**
     * Freshness window of 250 ms: if render() has not run within it, alpha restarts at zero and
     * reticle() returns null.
     */
    private static final long LIFE_NS = 250_000_000L;

    /**
     * Colours are 24-bit 0xRRGGBB values with no alpha channel; render() picks one per frame by
     * priority and the tint eases toward it.
     */
    private static final int IDLE = 0xE4EDF3;

    private static final int HOSTILE = 0xFF8E74;

    private static final int ENGAGED = 0xEC5B4E;

    private static final int NEUTRAL = 0xEBC568;

    private static final int FRIENDLY = 0x9ED7B8;

    private static final int LOCK = 0x94CFE2;

    /**
     * Outline colour, drawn grown by one pixel under every shape at 42% of that shape's alpha.
     */
    private static final int SHADE = 0x05080C;

    /**
     * Filled in place at AFTER_SKY and read later during HUD rendering by screen().
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 cameraPos = Vec3.f_82478_;
    /**
     * Time of the last matrix capture; visible() hides the third-person reticle once this is older
     * than 200 ms.
     */
    private static long capturedNanos;

    /**
     * Rebuilt at the end of every client tick and scanned by aim() every frame.
     */
    private static final List<Entity> candidates = new ArrayList<>();
    /**
     * One over the distance to the aim point, or 0 when the ray hits nothing within RANGE;
     * project() uses it directly as the homogeneous w.
     */
    private static double aimInverse;
    private static Entity aimed;
    /**
     * Null when there is no aimed entity or relation() could not classify it; a null value falls
     * through to the IDLE colour.
     */
    private static TargetHelper.Relation aimedRelation;

    /**
     * Time of the previous render() call; 0 means no frame has run yet, so the first dt is zero.
     */
    private static long lastNanos;
    /**
     * Start times of the engage, guard and gather states, captured on each rising edge to drive
     * their short "pop" animations.
     */
    private static long engagedAt;

    private static long guardAt;
    private static long hitAt;

    /**
     * Last attack, ki release or strike; impact() only flashes within 3 s of it.
     */
    private static long combatAt;
    private static long gatherAt;

    /**
     * 1 for a direct hit event and 0.7 for an impact() confirmation; it scales the hit burst
     * alpha.
     */
    private static float hitStrength;
    /**
     * Animated values in the range 0..1, each eased toward its goal by approach() on every drawn
     * frame.
     */
    private static float alpha;
    private static float tighten;
    private static float engage;
    private static float guard;
    private static float lock;
    private static float gather;
    /**
     * Last reticle position in GUI coordinates, reused when projection fails so the fade-out
     * happens in place.
     */
    private static float lastX;
    private static float lastY;
    /**
     * Smoothed copy of the aim depth that the reticle is actually drawn at.
     */
    private static double shownInverse;

    /**
     * Previous-frame flags used to detect rising edges for the timestamps above.
     */
    private static boolean wasEngaged;

    private static boolean wasGuarding;

    private static boolean wasGathering;
    /**
     * Current displayed colour, mutated in place toward the chosen target colour.
     */
    private static final float[] tint = rgb(IDLE);
    /**
     * Pool of 16-float shape records reused across frames: indices 0-7 are four corners, 8-10 are
     * RGB, 11 is always zero, 12 is alpha, 13-14 are a unit direction and 15 is 1 for lines and 0
     * for rectangles.
     */
    private static float[][] shapes = new float[48][16];
    private static int shapeCount;
    private static final float[] SHADE_RGB = rgb(SHADE);
    private static final float[] WHITE_RGB = rgb(0xFFFFFF);
    private static final float[] HOSTILE_RGB = rgb(HOSTILE);
    private static final float[] COOLDOWN_RGB = {0.30f, 0.34f, 0.40f};

    /**
     * Scratch outputs for rgbInto, lightenInto and mixedInto, so no colour arrays are allocated
     * per frame.
     */
    private static final float[] target = new float[3];
    private static final float[] dotTint = new float[3];
    private static final float[] burst = new float[3];

    /**
     * Adapts CombatITHud's pen interface to this class's shape pool. ponto draws a square of at
     * least one pixel centred on the point: for example, size 2.6 at x = 10 gives edge 3 and x0 =
     * round(8.7) = 9.
     */
    private static final CombatITHud.Pena PEN = new CombatITHud.Pena() {
        @Override
        public void linha(float x0, float y0, float x1, float y1, float width, float extend, float[] rgb, float alpha) {
            ChampionsCrosshair.line(x0, y0, x1, y1, width, extend, rgb, alpha);
        }

        @Override
        public void ponto(float x, float y, float size, float[] rgb, float alpha) {
            int edge = Math.max(1, Math.round(size));
            int x0 = Math.round(x - size / 2f);
            int y0 = Math.round(y - size / 2f);
            ChampionsCrosshair.rect(x0, y0, x0 + edge, y0 + edge, rgb, alpha);
        }
    };

    private ChampionsCrosshair() {}

    /**
     * Treated as enabled while no user config is available.
     */
    public static boolean enabled() {
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        return cfg == null || cfg.getChampionsCrosshair();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        candidates.clear();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || !enabled()) {
            aimed = null;
            aimedRelation = null;
            return;
        }
        Vec3 look = player.m_20252_(1.0F);

        AABB box = player.m_20191_().m_82369_(look.m_82490_(RANGE)).m_82400_(6.0);
        Entity vehicle = player.m_20201_();
        mc.f_91073_.m_6249_(player, box, e -> !e.m_5833_() && e.m_6087_()
                && e.m_20201_() != vehicle
                && !e.m_20177_(player)
                && !(e instanceof Player && ChampionsGhostBridge.isGhost(e.m_20148_()))
                && !DuelCinematicClient.hidden(e))
                .forEach(candidates::add);

        // Reclassifies the current target every tick so its colour follows changes even while aim
        // keeps the same entity.
        if (aimed != null) aimedRelation = relation(player, aimed);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        PROJECTION.set(event.getProjectionMatrix());
        cameraPos = event.getCamera().m_90583_();
        capturedNanos = System.nanoTime();
        aim(event.getPartialTick());
    }

    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {

        combatAt = System.nanoTime();
        if (!event.getTargets().isEmpty()) hit(1f);
    }

    @SubscribeEvent
    public static void onKiRelease(DMZClientEvent.KiAttackRelease event) {
        combatAt = System.nanoTime();
    }

    @SubscribeEvent
    public static void onStrike(DMZClientEvent.StrikeAttack event) {
        combatAt = System.nanoTime();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        candidates.clear();
        aimed = null;
        aimedRelation = null;
        shownInverse = 0;
        aimInverse = 0;
        gather = lock = guard = engage = tighten = alpha = 0f;
        lastNanos = 0;
    }

    /**
     * Confirms a hit on an entity id. It ignores fatal hits, hits more than 3 s after the last
     * combat event, and hits within 250 ms of the previous flash so that one flash is not
     * restarted. It matches the loosely aimed entity, its resolved hittable body, or the hard
     * lock-on target.
     */
    public static void impact(int targetId, boolean fatal) {
        if (fatal || !enabled()) return;
        long now = System.nanoTime();
        if (now - combatAt > 3_000_000_000L || now - hitAt < 250_000_000L) return;
        Entity loose = aimed;
        LivingEntity hard = LockOnEvent.validLockedTarget();
        boolean onTarget = (loose != null && (loose.m_19879_() == targetId
                || TargetHelper.resolveHittable(loose).m_19879_() == targetId))
                || (hard != null && hard.m_19879_() == targetId);
        if (onTarget) hit(0.7f);
    }

    private static void hit(float strength) {
        hitAt = System.nanoTime();
        hitStrength = strength;
    }

    /**
     * The ray first clips against block outlines, with fluids ignored, so limit starts at the
     * block distance or at RANGE. Each candidate's box is widened by its own margin value. If the
     * eye is inside one, that entity wins at distance 0 and the scan stops; otherwise the segment
     * is cut to the current limit and any strictly nearer hit shrinks it. On equal distances, the
     * first candidate in list order is kept.
     */
    private static void aim(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || !enabled()) {
            aimed = null;
            aimInverse = 0;
            return;
        }
        Vec3 eye = player.m_20299_(partial);
        Vec3 dir = player.m_20252_(partial);
        BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(
                eye, eye.m_82549_(dir.m_82490_(RANGE)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        boolean blocked = block.m_6662_() != HitResult.Type.MISS;
        double limit = blocked ? block.m_82450_().m_82554_(eye) : RANGE;
        Entity hit = null;
        for (Entity e : candidates) {
            if (e.m_213877_()) continue;
            AABB ray = e.m_20191_().m_82400_(e.m_6143_());
            if (ray.m_82390_(eye)) {
                hit = e;
                limit = 0;
                break;
            }
            var clip = ray.m_82371_(eye, eye.m_82549_(dir.m_82490_(limit)));
            if (clip.isEmpty()) continue;
            double d = clip.get().m_82554_(eye);
            if (d < limit) {
                limit = d;
                hit = e;
            }
        }

        // A floor of 0.3 blocks caps the value: a limit of 0 gives about 3.33, a limit of 10
        // blocks gives 0.1, and a clean miss gives 0, which means a point at infinity along the
        // look vector.
        aimInverse = (blocked || hit != null) ? 1.0 / Math.max(0.3, limit) : 0.0;
        // The relation is only recomputed when the target changes; the tick handler refreshes it
        // in between.
        if (hit != aimed) {
            aimed = hit;
            aimedRelation = hit == null ? null : relation(player, hit);
        }
    }

    /**
     * Classifies the resolved hittable body. It returns null unless that body is a LivingEntity
     * that passes both state checks, and it also maps runtime errors from getRelation to null.
     */
    private static TargetHelper.Relation relation(LocalPlayer player, Entity entity) {
        Entity body = TargetHelper.resolveHittable(entity);
        if (!(body instanceof LivingEntity living) || !living.m_6084_() || body.m_213877_()) return null;
        try {
            return TargetHelper.getRelation(player, body);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns a new {x, y} pair in GUI coordinates, or null when the crosshair is disabled, nearly
     * faded out, or has not been drawn within LIFE_NS.
     */
    public static float[] reticle() {
        if (!enabled() || alpha < 0.05f || System.nanoTime() - lastNanos > LIFE_NS) return null;
        return new float[] {lastX, lastY};
    }

    /**
     * Returns false when disabled or in the first-person case guarded below; otherwise it returns
     * true, even when it draws nothing.
     */
    public static boolean render(GuiGraphics gfx) {
        if (!enabled()) return false;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91072_ == null) return true;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        if (firstPerson && mc.f_91066_.f_92063_ && !player.m_36330_() && !mc.f_91066_.m_231824_().m_231551_()) return false;

        long now = System.nanoTime();
        // After a gap longer than LIFE_NS, the fade starts again from zero instead of resuming
        // from an old value.
        if (now - lastNanos > LIFE_NS) alpha = 0f;
        // dt is capped at 0.1 s so that a long pause cannot snap every animation in one step.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        float partial = mc.m_91296_();
        boolean visible = visible(mc, player, mc.f_91063_.m_109153_(), partial, firstPerson);
        // First person never calls screen(); forcing depth 0 there means a later switch to third
        // person eases in from far away.
        double aim = firstPerson ? 0.0 : aimInverse;
        // While faded out, the depth snaps so the reticle does not slide in from a stale distance.
        if (alpha < 0.02f) shownInverse = aim;
        // With dt = 1/60 s and rate 22, approach gives 1 - e^-0.367 ≈ 0.31, so about 31% of the
        // gap closes each frame.
        shownInverse += (aim - shownInverse) * approach(dt, 22f);
        float x = gfx.m_280182_() / 2f;
        float y = gfx.m_280206_() / 2f;
        // A failed projection hides the reticle but keeps the last position, so it fades where it
        // was.
        if (!firstPerson && visible) {
            float[] at = screen(player, partial, shownInverse, gfx.m_280182_(), gfx.m_280206_());
            if (at == null) {
                visible = false;
                x = lastX;
                y = lastY;
            } else {
                x = at[0];
                y = at[1];
            }

            // Keeps the reticle at least 8 px above the hotbar reservation, but never above y = 6.
            float hotbar = ChampionsHotbarLayout.reservation(gfx.m_280182_(), gfx.m_280206_()).y() - 8f;
            if (y > hotbar) y = Math.max(6f, hotbar);
        } else if (!firstPerson) {
            x = lastX;
            y = lastY;
        }
        lastX = x;
        lastY = y;

        alpha += ((visible ? 1f : 0f) - alpha) * approach(dt, visible ? 14f : 18f);
        // Returning here also skips the edge-flag updates below until the reticle becomes visible
        // again.
        if (alpha < 0.01f) return true;

        boolean picking = ArmasColeta.naMira();

        // Engaged is suppressed while ArmasColeta reports naMira, so the gather brackets and the
        // engage brackets never compete.
        boolean engaged = !picking && ((Minecraft_DMZ) mc).hasTargetsInReach();

        boolean guarding = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getStatus().isBlocking()).orElse(false);
        LivingEntity locked = LockOnEvent.validLockedTarget();
        TargetHelper.Relation relation = aimed != null ? aimedRelation : null;

        if (engaged && !wasEngaged) engagedAt = now;
        if (guarding && !wasGuarding) guardAt = now;
        if (picking && !wasGathering) gatherAt = now;
        wasEngaged = engaged;
        wasGuarding = guarding;
        wasGathering = picking;

        // Priority order is guarding, engaged, hard lock, then the aimed relation; guarding and
        // hard lock share the LOCK colour.
        int hex = guarding ? LOCK
                : engaged ? ENGAGED
                : locked != null ? LOCK
                : relation == TargetHelper.Relation.HOSTILE ? HOSTILE
                : relation == TargetHelper.Relation.NEUTRAL ? NEUTRAL
                : relation == TargetHelper.Relation.FRIENDLY ? FRIENDLY : IDLE;
        float[] rgb = rgbInto(hex, target);
        float kTint = approach(dt, 16f);
        for (int i = 0; i < 3; i++) tint[i] += (rgb[i] - tint[i]) * kTint;

        // Because && binds tighter than ||, this gives 0.55 for a hard lock or for any
        // non-friendly relation, 1 when engaged, and 0 otherwise.
        float tightenTo = engaged ? 1f : locked != null || relation != null && relation != TargetHelper.Relation.FRIENDLY ? 0.55f : 0f;
        tighten += (tightenTo - tighten) * approach(dt, 18f);
        // Engage appears faster (rate 20) than it fades (rate 12); gather does the opposite.
        engage += ((engaged ? 1f : 0f) - engage) * approach(dt, engaged ? 20f : 12f);
        guard += ((guarding ? 1f : 0f) - guard) * approach(dt, 18f);
        lock += ((locked != null ? 1f : 0f) - lock) * approach(dt, 10f);
        gather += ((picking ? 1f : 0f) - gather) * approach(dt, picking ? 16f : 22f);

        draw(gfx, mc, player, x, y, now);
        return true;
    }

    /**
     * The reticle is hidden in spectator mode, when the player fails either state check, when the
     * camera entity is not the player, or under any screen other than chat. It is also hidden when
     * the tab list or a cinematic hides the HUD, or when third-person matrices are older than 200
     * ms. Finally, the camera yaw and pitch must both be within 4 degrees of the player's
     * interpolated angles.
     */
    private static boolean visible(Minecraft mc, LocalPlayer player, Camera camera, float partial, boolean firstPerson) {
        if (mc.f_91072_.m_105295_() == GameType.SPECTATOR || player.m_5803_() || !player.m_6084_()) return false;
        if (mc.m_91288_() != player) return false;

        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return false;
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) return false;
        if (!firstPerson && System.nanoTime() - capturedNanos > 200_000_000L) return false;
        float yaw = Math.abs(Mth.m_14177_(camera.m_90590_() - player.m_5675_(partial)));
        float pitch = Math.abs(camera.m_90589_() - player.m_5686_(partial));
        return yaw < 4f && pitch < 4f;
    }

    /**
     * Converts NDC to GUI pixels, flipping y because NDC y points up; for example, NDC (0, 0) on a
     * 480×270 GUI maps to (240, 135). Points within 6 px of any edge are rejected.
     */
    private static float[] screen(LocalPlayer player, float partial, double inverse, int w, int h) {
        Vec3 eye = player.m_20299_(partial);
        float[] ndc = project(VIEW, PROJECTION, eye.m_82546_(cameraPos), player.m_20252_(partial), inverse);
        if (ndc == null) return null;
        float x = (ndc[0] * 0.5f + 0.5f) * w;
        float y = (0.5f - ndc[1] * 0.5f) * h;
        if (x < 6 || y < 6 || x > w - 6 || y > h - 6) return null;
        return new float[] {x, y};
    }

    /**
     * The offset is the eye relative to the camera because the captured view matrix is
     * camera-relative. A w at or near zero after projection means the point is behind the camera,
     * so null is returned.
     */
    static float[] project(Matrix4f view, Matrix4f projection, Vec3 offset, Vec3 look, double inverse) {
        // Homogeneous point scaled by w = inverse: it lies 1/inverse blocks along the look vector
        var clip = new Vector4f((float) (look.f_82479_ + offset.f_82479_ * inverse),
                (float) (look.f_82480_ + offset.f_82480_ * inverse),
                (float) (look.f_82481_ + offset.f_82481_ * inverse), (float) inverse);
        view.transform(clip);
        projection.transform(clip);
        if (clip.w < 1e-5f) return null;
        return new float[] {clip.x / clip.w, clip.y / clip.w};
    }

    /**
     * Works in framebuffer pixels: the position is multiplied by the GUI scale and rounded so
     * strokes land on whole pixels, and t is half the scale but at least 1. Shapes only collect in
     * the pool until the single flush at the end.
     */
    private static void draw(GuiGraphics gfx, Minecraft mc, LocalPlayer player, float sx, float sy, long now) {
        double gs = mc.m_91268_().m_85449_();
        int cx = Math.round((float) (sx * gs));
        int cy = Math.round((float) (sy * gs));
        int t = Math.max(1, (int) Math.round(gs * 0.5));
        float a = alpha;
        shapeCount = 0;

        // The arms vanish under guard or gather and dim with lock unless engaged: with lock 1 and
        // engage 0 the factor is 0.48, and with lock 0 it is 0.9.
        float mark = a * (1f - guard) * (1f - gather) * (0.9f - 0.42f * lock * (1f - engage));
        // At GUI scale 2, tighten 0 gives gap 6 and len 5; tighten 1 gives gap 4 and len
        // round(4.6) = 5.
        int gap = (int) Math.round((3.0 - 1.0 * tighten) * gs);
        int len = (int) Math.round((2.6 - 0.3 * tighten) * gs);
        if (mark > 0.01f) {
            // Right, left, down and up arms, each t thick and centred on the axis through t / 2.
            rect(cx + gap, cy - t / 2, cx + gap + len, cy - t / 2 + t, tint, mark);
            rect(cx - gap - len, cy - t / 2, cx - gap, cy - t / 2 + t, tint, mark);
            rect(cx - t / 2, cy + gap, cx - t / 2 + t, cy + gap + len, tint, mark);
            rect(cx - t / 2, cy - gap - len, cx - t / 2 + t, cy - gap, tint, mark);
        }
        int dot = 2 * t;
        // The centre dot is a 2t square, lightened 35% toward white so it stands out from the
        // arms.
        rect(cx - dot / 2, cy - dot / 2, cx - dot / 2 + dot, cy - dot / 2 + dot, lightenInto(tint, 0.35f, dotTint), a * 0.95f);

        // Four corner L shapes whose radius shrinks from 6.8 to 5 times the scale over 160 ms,
        // while alpha rises from 55% to full. The min/max pairs keep x0 < x1 and y0 < y1 for
        // negative signs, which rect() requires.
        if (engage > 0.02f) {
            float pop = ease(Math.min(1f, (now - engagedAt) / 160_000_000f));
            int r = (int) Math.round((5.0 + 1.8 * (1f - pop)) * gs);
            int tk = (int) Math.round(1.8 * gs);
            float g = a * engage * (0.55f + 0.45f * pop);
            for (int sX = -1; sX <= 1; sX += 2) for (int sY = -1; sY <= 1; sY += 2) {
                int bx = cx + sX * r, by = cy + sY * r;
                rect(Math.min(bx + sX * t, bx - sX * tk), Math.min(by, by + sY * t),
                     Math.max(bx + sX * t, bx - sX * tk), Math.max(by, by + sY * t), tint, g);
                rect(Math.min(bx, bx + sX * t), Math.min(by, by - sY * tk),
                     Math.max(bx, bx + sX * t), Math.max(by, by - sY * tk), tint, g);
            }
        }

        // Same corner shape as the engage brackets, but tighter and faster (150 ms), at a flat 90%
        // alpha.
        if (gather > 0.02f) {
            float pop = ease(Math.min(1f, (now - gatherAt) / 150_000_000f));
            int r = (int) Math.round((3.1 + 0.9 * (1f - pop)) * gs);
            int tk = (int) Math.round(1.25 * gs);
            float g = a * gather * 0.9f;
            for (int sX = -1; sX <= 1; sX += 2) for (int sY = -1; sY <= 1; sY += 2) {
                int bx = cx + sX * r, by = cy + sY * r;
                rect(Math.min(bx + sX * t, bx - sX * tk), Math.min(by, by + sY * t),
                     Math.max(bx + sX * t, bx - sX * tk), Math.max(by, by + sY * t), tint, g);
                rect(Math.min(bx, bx + sX * t), Math.min(by, by - sY * tk),
                     Math.max(bx, bx + sX * t), Math.max(by, by - sY * tk), tint, g);
            }
        }

        // Seven-point shield outline in GUI units that grows from 82% to full size over 180 ms.
        // Each edge is extended by half its thickness so the corners overlap without gaps.
        if (guard > 0.02f) {
            float pop = (float) gs * (0.82f + 0.18f * ease(Math.min(1f, (now - guardAt) / 180_000_000f)));
            float[][] shield = {{-2.6f, -4.4f}, {2.6f, -4.4f}, {4.0f, -3.0f}, {4.0f, 0.6f}, {0f, 4.6f}, {-4.0f, 0.6f}, {-4.0f, -3.0f}};
            for (int i = 0; i < shield.length; i++) {
                float[] p = shield[i], q = shield[(i + 1) % shield.length];
                line(cx + p[0] * pop, cy + p[1] * pop, cx + q[0] * pop, cy + q[1] * pop,
                     t, t * 0.5f, tint, a * guard * 0.9f);
            }
        }

        // A 220 ms burst; hitAt 0 means no hit yet. Four diagonal ticks move outward and fade with
        // (1 - age)^1.4, and their colour moves from white to HOSTILE, reaching it at age 0.625.
        float hitAge = (now - hitAt) / 220_000_000f;
        if (hitAt != 0 && hitAge >= 0 && hitAge < 1) {
            float out = ease(hitAge);
            float g = a * hitStrength * (float) Math.pow(1 - hitAge, 1.4);
            float r0 = (float) ((3.4 + 2.2 * out) * gs);
            float r1 = r0 + (float) ((2.8 - 0.8 * out) * gs);
            float[] hot = mixedInto(WHITE_RGB, HOSTILE_RGB, Math.min(1f, hitAge * 1.6f), burst);
            for (int i = 0; i < 4; i++) {
                float dx = (i & 1) == 0 ? 0.7071f : -0.7071f;
                float dy = (i & 2) == 0 ? 0.7071f : -0.7071f;
                line(cx + dx * r0, cy + dy * r0, cx + dx * r1, cy + dy * r1, t, 0f, hot, g);
            }
        }

        // Drawn only when the attack indicator option is CROSSHAIR and the charge is below 0.98.
        // The width is forced even with & ~1 so w / 2 centres exactly: at scale 3, 21 becomes 20.
        if (mc.f_91066_.m_232120_().m_231551_() == AttackIndicatorStatus.CROSSHAIR) {
            float charge = player.m_36403_(0.0F);
            if (charge < 0.98F) {
                int w = (int) Math.round(7.0 * gs) & ~1;
                int gy = cy + gap + len + (int) Math.round(2.4 * gs);
                rect(cx - w / 2, gy, cx + w / 2, gy + t, COOLDOWN_RGB, a * 0.45f);
                rect(cx - w / 2, gy, cx - w / 2 + Math.round(w * charge), gy + t, tint, a * 0.85f);
            }
        }

        // CombatITHud draws through PEN into the same pool, so its shapes receive the same outline
        // pass.
        CombatITHud.desenhar(PEN, cx, cy, (float) gs, t, a);

        gfx.m_280262_();
        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // The z offset of 400 lifts the batch above other GUI layers, and the 1 / scale factor
        // maps pixel coordinates back into GUI space. The pose and cull changes are undone in
        // finally even if tessellation throws.
        pose.m_252880_(0f, 0f, 400f);
        pose.m_85841_((float) (1.0 / gs), (float) (1.0 / gs), 1f);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            Matrix4f matrix = pose.m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            var shade = SHADE_RGB;
            // Outline pass first, each shape grown by one pixel in SHADE, so the coloured pass
            // drawn after it in the same buffer sits on top.
            for (int i = 0; i < shapeCount; i++) {
                var s = shapes[i];
                quad(buffer, matrix, s, 1, shade[0], shade[1], shade[2], s[12] * 0.42f);
            }
            for (int i = 0; i < shapeCount; i++) {
                var s = shapes[i];
                quad(buffer, matrix, s, 0, s[8], s[9], s[10], s[12]);
            }
            Tesselator.m_85913_().m_85914_();
        } finally {
            pose.m_85849_();
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Skips empty or inverted rectangles and near-invisible alpha; edge 0 marks the record as
     * axis-aligned for quad().
     */
    private static void rect(int x0, int y0, int x1, int y1, float[] c, float a) {
        if (x1 <= x0 || y1 <= y0 || a <= 0.005f) return;
        put(x0, y0, x1, y0, x1, y1, x0, y1, c, a, 0, 0, 0);
    }

    /**
     * Builds a quad of the given width along the segment, lengthened by extend at both ends. The
     * unit direction and edge flag 1 are stored so the outline can grow along the line's own axes.
     */
    private static void line(float x0, float y0, float x1, float y1, float width, float extend, float[] c, float a) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f || a <= 0.005f) return;
        float ux = dx / len, uy = dy / len;
        x0 -= ux * extend;
        y0 -= uy * extend;
        x1 += ux * extend;
        y1 += uy * extend;
        float px = -uy * width / 2f, py = ux * width / 2f;
        put(x0 + px, y0 + py, x1 + px, y1 + py, x1 - px, y1 - py, x0 - px, y0 - py, c, a, ux, uy, 1f);
    }

    /**
     * Emits corners in the order 0, 3, 2, 1. When growing, rectangle corners move diagonally away
     * from the centroid by grow pixels, while line corners move along and across the stored
     * direction, so rotated lines thicken evenly. Alpha is clamped to 0..1.
     */
    private static void quad(BufferBuilder buffer, Matrix4f m, float[] s, int grow, float r, float g, float b, float a) {
        float cxx = (s[0] + s[2] + s[4] + s[6]) / 4f;
        float cyy = (s[1] + s[3] + s[5] + s[7]) / 4f;
        for (int k = 0; k < 4; k++) {
            int i = (4 - k) & 3;
            float px = s[i * 2], py = s[i * 2 + 1];
            if (grow > 0) {
                if (s[15] == 0f) {
                    px += Math.signum(px - cxx) * grow;
                    py += Math.signum(py - cyy) * grow;
                } else {

                    float ux = s[13], uy = s[14];
                    float rx = px - cxx, ry = py - cyy;
                    float along = Math.signum(rx * ux + ry * uy);
                    float across = Math.signum(rx * -uy + ry * ux);
                    px += (ux * along - uy * across) * grow;
                    py += (uy * along + ux * across) * grow;
                }
            }
            buffer.m_252986_(m, px, py, 0f).m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
        }
    }

    /**
     * Appends one record, doubling the pool when it is full; slots left null by copyOf are
     * allocated on first use.
     */
    private static void put(float ax, float ay, float bx, float by, float cw, float cy2, float dx, float dy,
                            float[] c, float a, float ux, float uy, float edge) {
        if (shapeCount == shapes.length) shapes = Arrays.copyOf(shapes, shapes.length * 2);
        float[] s = shapes[shapeCount];
        if (s == null) s = shapes[shapeCount] = new float[16];
        shapeCount++;
        s[0] = ax;
        s[1] = ay;
        s[2] = bx;
        s[3] = by;
        s[4] = cw;
        s[5] = cy2;
        s[6] = dx;
        s[7] = dy;
        s[8] = c[0];
        s[9] = c[1];
        s[10] = c[2];
        s[11] = 0f;
        s[12] = a;
        s[13] = ux;
        s[14] = uy;
        s[15] = edge;
    }

    private static float[] rgbInto(int hex, float[] out) {
        out[0] = ((hex >> 16) & 0xFF) / 255f;
        out[1] = ((hex >> 8) & 0xFF) / 255f;
        out[2] = (hex & 0xFF) / 255f;
        return out;
    }

    private static float[] lightenInto(float[] c, float amount, float[] out) {
        for (int i = 0; i < 3; i++) out[i] = c[i] + (1f - c[i]) * amount;
        return out;
    }

    private static float[] mixedInto(float[] a, float[] b, float t, float[] out) {
        for (int i = 0; i < 3; i++) out[i] = a[i] + (b[i] - a[i]) * t;
        return out;
    }

    /**
     * Frame-rate-independent smoothing fraction: 0 when dt is 0, approaching 1 as dt grows.
     */
    private static float approach(float dt, float rate) {
        return 1f - (float) Math.exp(-rate * dt);
    }

    /**
     * Cubic ease-out on a clamped input, so 0.5 maps to 0.875.
     */
    private static float ease(float t) {
        float x = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /**
     * Allocating form of rgbInto, used for the static colour arrays.
     */
    private static float[] rgb(int hex) {
        return new float[] {((hex >> 16) & 0xFF) / 255f, ((hex >> 8) & 0xFF) / 255f, (hex & 0xFF) / 255f};
    }

    /**
     * Allocating counterpart of lightenInto.
     */
    private static float[] lighten(float[] c, float amount) {
        return new float[] {c[0] + (1f - c[0]) * amount, c[1] + (1f - c[1]) * amount, c[2] + (1f - c[2]) * amount};
    }

    /**
     * Allocating counterpart of mixedInto.
     */
    private static float[] mixed(float[] a, float[] b, float t) {
        return new float[] {
                a[0] + (b[0] - a[0]) * t,
                a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t
        };
    }
}
