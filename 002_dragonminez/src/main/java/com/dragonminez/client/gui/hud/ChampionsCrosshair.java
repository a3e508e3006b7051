/*
 * Draws a custom reticle that sits where the player's look ray meets the nearest entity or block
 * within 96 blocks, tinted and shaped by combat state. At the end of each client tick it gathers
 * entities near the look ray. At the AFTER_SKY level stage it captures the view and projection
 * matrices and the camera position, then runs aim(), which picks the closest candidate and stores
 * an inverse distance. render(), called by the HUD, projects that point to screen, eases alpha,
 * tint and shape toward their targets, and draw() queues quads before sending them in one shadowed
 * pass. Combat handlers and impact() stamp times that drive the engagement gate and the hit burst.
 */
package com.dragonminez.client.gui.hud;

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
import com.dragonminez.common.stats.StatsData;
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
import java.util.Optional;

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
   * Reach in blocks for both the block ray in aim() and the entity search box built each tick;
   * package-private so other classes can share it.
   */
  static final double RANGE = 96.0;

  /**
   * Colours are 0xRRGGBB with no alpha byte; rgb and rgbInto turn them into 0..1 floats.
   */
  private static final int IDLE = 0xE4EDF3;
  private static final int HOSTILE = 0xFF8E74;
  private static final int ENGAGED = 0xEC5B4E;
  private static final int NEUTRAL = 0xEBC568;
  private static final int FRIENDLY = 0x9ED7B8;
  private static final int LOCK = 0x94CFE2;
  private static final int SHADE = 0x05080C;

  /**
   * Written during the level render and read later in the GUI pass by screen(); capturedNanos lets
   * visible() reject a capture older than 200 ms.
   */
  private static final Matrix4f VIEW = new Matrix4f();
  private static final Matrix4f PROJECTION = new Matrix4f();
  private static Vec3 cameraPos = Vec3.f_82478_;
  private static long capturedNanos;

  /**
   * candidates is rebuilt each tick, while aimed and aimInverse are recomputed every frame;
   * aimInverse is 1/distance to the hit point, or 0 when the ray hits nothing.
   */
  private static final List<Entity> candidates = new ArrayList<>();
  private static double aimInverse;
  private static Entity aimed;
  private static TargetHelper.Relation aimedRelation;

  /**
   * Timestamps from System.nanoTime; hitAt == 0 means no burst has happened yet.
   */
  private static long lastNanos, engagedAt, guardAt, hitAt, combatAt;
  private static float hitStrength;
  /**
   * Smoothed animation values in 0..1 that are eased toward their targets each frame; lastX/lastY
   * hold the last drawn GUI position.
   */
  private static float alpha, tighten, engage, guard, lock, lastX, lastY;

  /**
   * Eased copy of aimInverse that is actually used for projection, so the reticle glides between
   * depths instead of jumping.
   */
  private static double shownInverse;
  private static boolean wasEngaged, wasGuarding;

  /**
   * Mutable current colour that eases toward the colour chosen for the current state each frame.
   */
  private static final float[] tint = rgb(IDLE);

  /**
   * Pool of queued quads, 16 floats per row: four corners at 0-7, RGB at 8-10, alpha at 12, a line
   * direction at 13-14 and a kind flag at 15 (0 for a rect, 1 for a line); rows are reused across
   * frames.
   */
  private static float[][] shapes = new float[48][16];
  private static int shapeCount;

    private ChampionsCrosshair() {}

    /**
     * A missing user config counts as enabled.
     */
    public static boolean enabled() {
        GeneralUserConfig c = ConfigManager.getUserConfig();
        return c == null || c.getChampionsCrosshair();
  }

  @SubscribeEvent
  public static void onClientTick(TickEvent.ClientTickEvent event) {
    // Runs once per tick, in the END phase only.
    if (event.phase != TickEvent.Phase.END) return;
    // Clearing first means any early return leaves no candidates, so aim() then finds no entity.
    candidates.clear();

    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer player = mc.f_91074_;
    if (player == null || mc.f_91073_ == null || !enabled()) {
      aimed = null;
      aimedRelation = null;
      return;
    }

    Vec3 look = player.m_20252_(1f);
    // Search box is the player's box stretched 96 blocks along the look vector and grown 6 blocks
    // each way; an entity outside it cannot be aimed at until the next tick rebuilds the list.
    AABB area = player.m_20191_().m_82369_(look.m_82490_(RANGE)).m_82400_(6.0);
    Entity ridden = player.m_20201_();
    // Besides the engine-side checks, players flagged as ghosts and entities hidden by the duel
    // cinematic are dropped, so the reticle never reacts to them.
    mc.f_91073_.m_6249_(player, area, e ->
      !e.m_5833_() && e.m_6087_() && e.m_20201_() != ridden && !e.m_20177_(player)
        && !(e instanceof Player p && ChampionsGhostBridge.isGhost(p.m_20148_()))
        && !DuelCinematicClient.hidden(e)
    ).forEach(candidates::add);

    // Refreshed every tick because a relation can change, for example becoming null when the
    // target dies, while aim() only recomputes it when the aimed entity changes.
    if (aimed != null) aimedRelation = relation(player, aimed);
  }

  @SubscribeEvent
  public static void onRenderLevel(RenderLevelStageEvent event) {
    // Capturing at AFTER_SKY gives matrices for the same frame the HUD will draw.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
    VIEW.set(event.getPoseStack().m_85850_().m_252922_());
    PROJECTION.set(event.getProjectionMatrix());
    cameraPos = event.getCamera().m_90583_();
    capturedNanos = System.nanoTime();
    // Aiming here uses the partial tick, so the ray follows the interpolated view rather than the
    // last tick's.
    aim(event.getPartialTick());
    }

    @SubscribeEvent
    public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
    // combatAt opens the 3-second window in which impact() will accept hits.
    combatAt = System.nanoTime();
    // A confirmed melee hit with at least one target plays the burst at full strength.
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
    // Setting lastNanos to 0 makes the next render use dt = 0, and alpha 0 makes the reticle fade
    // in again.
    shownInverse = aimInverse = 0;
    alpha = lock = guard = engage = tighten = lastNanos = 0;
    }

    /**
     * Turns a reported damage event into a burst of strength 0.7, but only outside healing, within
     * 3 s of the player's own combat event and at least 250 ms after the previous burst. Example:
     * combat 1 s ago and last burst 100 ms ago means the event is rejected.
     */
    public static void impact(int entityId, boolean heal) {
    if (heal || !enabled()) return;
    long now = System.nanoTime();
    if (now - combatAt > 3_000_000_000L || now - hitAt < 250_000_000L) return;
    Entity aimedEntity = aimed;
    LivingEntity lockedTarget = LockOnEvent.validLockedTarget();
    // Both the aimed entity's id and its resolved hittable id are compared, since damage may be
    // reported against either.
    boolean atAimed = aimedEntity != null && (aimedEntity.m_19879_() == entityId
      || TargetHelper.resolveHittable(aimedEntity).m_19879_() == entityId);
    if (atAimed || lockedTarget != null && lockedTarget.m_19879_() == entityId) hit(0.7f);
  }

  private static void hit(float strength) {
    hitAt = System.nanoTime();
    hitStrength = strength;
  }

  /**
   * Casts a block ray first to set the distance limit, then clips each candidate's inflated box
   * against the eye-to-limit segment. Each closer hit shrinks the limit, so later candidates are
   * tested against a shorter segment and the nearest one wins.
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
    Vec3 view = player.m_20252_(partial);
      BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(view.m_82490_(RANGE)),
        ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    boolean wallInReach = hit.m_6662_() != HitResult.Type.MISS;
    double limit = wallInReach ? hit.m_82450_().m_82554_(eye) : RANGE;

      Entity best = null;
    for (Entity candidate : candidates) {
      // Skips entities removed since the last tick, because the list only refreshes once per tick.
      if (candidate.m_213877_()) continue;
      AABB inflated = candidate.m_20191_().m_82400_(candidate.m_6143_());
        // An eye already inside the box wins at once, with distance 0.
        if (inflated.m_82390_(eye)) {
        best = candidate;
        limit = 0;
        break;
        }
      Optional<Vec3> at = inflated.m_82371_(eye, eye.m_82549_(view.m_82490_(limit)));
        if (at.isEmpty()) continue;
        double d = at.get().m_82554_(eye);
      if (d < limit) {
        limit = d;
        best = candidate;
        }
    }

    // The 0.3 floor caps the inverse at about 3.33. Example: a hit at 10 blocks gives 0.1, and an
    // eye inside a box gives 1/0.3. The value is 0 only when neither a block nor an entity was
    // hit.
    aimInverse = !wallInReach && best == null ? 0 : 1.0 / Math.max(0.3, limit);
    // The relation is recomputed here only on a change of target; the tick handler keeps it
    // current otherwise.
    if (best != aimed) {
      aimed = best;
      aimedRelation = best == null ? null : relation(player, best);
      }
    }

  /**
   * Returns null for a hittable that is not living, is dead or removed, or when getRelation throws
   * a runtime exception.
   */
  private static TargetHelper.Relation relation(LocalPlayer player, Entity entity) {
      Entity heart = TargetHelper.resolveHittable(entity);
    if (!(heart instanceof LivingEntity living) || !living.m_6084_() || heart.m_213877_()) return null;
    try {
      return TargetHelper.getRelation(player, heart);
        } catch (RuntimeException ignored) {
            return null;
        }
  }

  /**
   * Exposes the last drawn screen position while the reticle is visible and was drawn within the
   * last 250 ms; a new array is returned on each call.
   */
  public static float[] reticle() {
    if (!enabled() || alpha < 0.05f || System.nanoTime() - lastNanos > 250_000_000L) return null;
    return new float[]{lastX, lastY};
  }

  /**
   * Returns false when disabled or in the first-person case guarded by the option checks below;
   * otherwise true, even when nothing ends up drawn.
   */
  public static boolean render(GuiGraphics g) {
    if (!enabled()) return false;
    Minecraft mc = Minecraft.m_91087_();
    LocalPlayer player = mc.f_91074_;
    if (player == null || mc.f_91072_ == null) return true;
    boolean first = mc.f_91066_.m_92176_().m_90612_();

    if (first && mc.f_91066_.f_92063_ && !player.m_36330_()
      && !mc.f_91066_.m_231824_().m_231551_()) return false;

    long now = System.nanoTime();
      // After a gap of more than 250 ms the alpha restarts at zero, so the reticle fades in fresh
      // instead of resuming mid-fade.
      if (now - lastNanos > 250_000_000L) alpha = 0;
      // dt is capped at 0.1 s so a stall cannot overshoot the easing; it is 0 on the first frame.
      float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1e9f);
      lastNanos = now;
      float partial = mc.m_91296_();
      Camera cam = mc.f_91063_.m_109153_();

    boolean show = visible(mc, player, cam, partial, first);
    // First person keeps depth 0, and the position stays at screen centre because screen() is
    // never called.
    double wantedDepth = first ? 0 : aimInverse;
      // When nearly invisible the depth snaps to the target, so a fade-in does not slide from a
      // stale distance.
      if (alpha < 0.02f) {
      shownInverse = wantedDepth;
      } else {
        shownInverse += (wantedDepth - shownInverse) * approach(dt, 22f);
      }

    float x = g.m_280182_() / 2f;
    float y = g.m_280206_() / 2f;
    if (!first && show) {
      float[] pos = screen(player, partial, shownInverse, g.m_280182_(), g.m_280206_());
      // A point behind the camera or within 6 px of the edge hides the reticle but keeps the last
      // position, so it fades out in place.
      if (pos == null) {
        show = false;
        x = lastX;
        y = lastY;
        }
        else {
        x = pos[0];
        y = pos[1];
        }
        // Keeps the reticle at least 8 px above the hotbar's reserved area, and never above y = 6.
        float hotbarTop = ChampionsHotbarLayout.reservation(g.m_280182_(), g.m_280206_()).y() - 8f;
        if (y > hotbarTop) y = Math.max(6f, hotbarTop);
      } else if (!first) {
        x = lastX;
        y = lastY;
        }
        lastX = x;
        lastY = y;

    float targetAlpha = show ? 1f : 0f;
      // Fades in with rate 14 and out with rate 18, so hiding is slightly faster than showing.
      alpha += (targetAlpha - alpha) * approach(dt, targetAlpha > alpha ? 14f : 18f);
    // Below 0.01 alpha the rest is skipped, so tint and shape stop easing while hidden.
    if (alpha < 0.01f) return true;

    boolean engaged = ((Minecraft_DMZ) mc).hasTargetsInReach();
    boolean guarding = StatsProvider.get(StatsCapability.INSTANCE, player)
        .map(s -> ((StatsData) s).getStatus().isBlocking()).orElse(false);
    LivingEntity lockTarget = LockOnEvent.validLockedTarget();
    TargetHelper.Relation rel = aimed == null ? null : aimedRelation;
    // Rising-edge detection records when engaging or guarding began, for the intro animations in
    // draw().
    if (engaged && !wasEngaged) engagedAt = now;
    if (guarding && !wasGuarding) guardAt = now;
    wasEngaged = engaged;
    wasGuarding = guarding;

    // Colour priority is guarding, then engaged, then a lock-on target, then the aimed relation,
    // then idle; guarding and lock-on share the LOCK colour.
    int c = guarding ? LOCK : engaged ? ENGAGED
      : lockTarget != null ? LOCK
      : rel == TargetHelper.Relation.HOSTILE ? HOSTILE
      : rel == TargetHelper.Relation.NEUTRAL ? NEUTRAL
      : rel == TargetHelper.Relation.FRIENDLY ? FRIENDLY : IDLE;
      // Writes into the shared scratch array target instead of allocating every frame.
      float[] wanted = rgbInto(c, target);
      float cf = approach(dt, 16f);
    tint[0] += (wanted[0] - tint[0]) * cf;
    tint[1] += (wanted[1] - tint[1]) * cf;
    tint[2] += (wanted[2] - tint[2]) * cf;

    // Arms tighten fully when engaged, to 0.55 with a lock-on target or a non-friendly aimed
    // relation, and stay loose otherwise.
    float wantTight = engaged ? 1f
      : lockTarget != null || rel != null && rel != TargetHelper.Relation.FRIENDLY ? 0.55f : 0f;
    tighten += (wantTight - tighten) * approach(dt, 18f);
    engage += ((engaged ? 1f : 0f) - engage) * approach(dt, engaged ? 20f : 12f);
    guard += ((guarding ? 1f : 0f) - guard) * approach(dt, 18f);
    lock += ((lockTarget != null ? 1f : 0f) - lock) * approach(dt, 10f);

    draw(g, mc, player, x, y, now);
    return true;
  }

  /**
   * Hidden in spectator mode, while the player is in the excluded body state, when the player is
   * dead, when the camera entity is another entity, or under any screen except chat. It is also
   * hidden when the camera's yaw (wrapped) or pitch differs from the player's by 4 degrees or
   * more, for example when the camera faces the player.
   */
  private static boolean visible(Minecraft mc, LocalPlayer player, Camera cam, float partial, boolean first) {
    if (mc.f_91072_.m_105295_() == GameType.SPECTATOR) return false;
    if (player.m_5803_() || !player.m_6084_()) return false;
    if (mc.m_91288_() != player) return false;
    if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) return false;
    if (TabListGate.hidesHud()
      || ChampionsCinematicClientState.isLocalHudHidden()) return false;

    // Third person needs a matrix capture from the last 200 ms, since a stale one would project to
    // the wrong place.
    if (!first && System.nanoTime() - capturedNanos > 200_000_000L) return false;
    float yawDiff = Math.abs(Mth.m_14177_(cam.m_90590_() - player.m_5675_(partial)));
    float pitchDiff = Math.abs(cam.m_90589_() - player.m_5686_(partial));
    return yawDiff < 4f && pitchDiff < 4f;
  }

  /**
   * Converts normalized device coordinates to GUI pixels with y flipped. Example: NDC (0, 0) on a
   * 480x270 GUI gives (240, 135); points inside the 6 px border return null.
   */
  private static float[] screen(LocalPlayer player, float partial, double depth, int width, int height) {
    Vec3 eye = player.m_20299_(partial);
    float[] p = project(VIEW, PROJECTION, eye.m_82546_(cameraPos), player.m_20252_(partial), depth);
    if (p == null) return null;
    float x = (p[0] * 0.5f + 0.5f) * width;
    float y = (0.5f - p[1] * 0.5f) * height;
    return x < 6 || y < 6 || x > width - 6 || y > height - 6 ? null : new float[]{x, y};
  }

  /**
   * Builds the homogeneous point (look + rel*depth, depth), which after the divide equals rel +
   * look/depth: the point 1/depth blocks along the look ray from the eye, relative to the camera.
   * Example: depth 0.1 gives the point 10 blocks out; depth 0 gives w = 0, a direction at
   * infinity.
   */
  static float[] project(Matrix4f view, Matrix4f proj, Vec3 relativeCamera, Vec3 look, double depth) {
    Vector4f v = new Vector4f((float) (look.f_82479_ + relativeCamera.f_82479_ * depth),
      (float) (look.f_82480_ + relativeCamera.f_82480_ * depth),
      (float) (look.f_82481_ + relativeCamera.f_82481_ * depth), (float) depth);
    view.transform(v);
    proj.transform(v);
    // A w near zero or negative means the point lies at or behind the camera plane.
    if (v.w < 1e-5f) return null;
    return new float[]{v.x / v.w, v.y / v.w};
  }

  /**
   * Works in physical pixels (GUI position times the GUI scale gs) so sizes snap to whole pixels.
   * Example: with gs 3, s = 2, and the arm gap is 9 loose or 6 fully tightened. Shapes are queued
   * first and emitted at the end.
   */
  private static void draw(GuiGraphics g, Minecraft mc, LocalPlayer player, float sx, float sy, long now) {
    double gs = mc.m_91268_().m_85449_();
    int cx = Math.round((float) (sx * gs));
    int cy = Math.round((float) (sy * gs));
      int s = Math.max(1, (int) Math.round(gs * 0.5));
    float a = alpha;
    shapeCount = 0;

    // Arms vanish while guarding and dim when locked but not engaged. Example: lock 1 and engage 0
    // gives 0.48 of alpha instead of 0.9.
    float spread = a * (1f - guard) * (0.9f - 0.42f * lock * (1f - engage));
    int gap = (int) Math.round((3.0 - 1.0 * tighten) * gs);
    int len = (int) Math.round((2.6 - 0.3 * tighten) * gs);
    if (spread > 0.01f) {
      // Right, left, down and up arms; each is s thick and centred on the axis.
      rect(cx + gap, cy - s / 2, cx + gap + len, cy - s / 2 + s, tint, spread);
      rect(cx - gap - len, cy - s / 2, cx - gap, cy - s / 2 + s, tint, spread);
      rect(cx - s / 2, cy + gap, cx - s / 2 + s, cy + gap + len, tint, spread);
      rect(cx - s / 2, cy - gap - len, cx - s / 2 + s, cy - gap, tint, spread);
    }
    // Centre dot is a 2s square lightened 35% toward white.
    int dot = 2 * s;
    rect(cx - dot / 2, cy - dot / 2, cx - dot / 2 + dot, cy - dot / 2 + dot,
      lightenInto(tint, 0.35f, dotTint), a * 0.95f);

    if (engage > 0.02f) {
      // fresh rises from 0 to 1 over 160 ms after engagement, pulling the corner brackets in from
      // 6.8 to 5 gs and raising their alpha from 55% to 100%.
      float fresh = ease(Math.min(1f, (now - engagedAt) / 160_000_000f));
      int gateGap = (int) Math.round((5.0 + 1.8 * (1f - fresh)) * gs);
      int gateLen = (int) Math.round(1.8 * gs);
      float ga = a * engage * (0.55f + 0.45f * fresh);
      // Each of the four corners gets an L of two rects; min and max order the coordinates because
      // rect() rejects inverted boxes.
      for (int sxSign = -1; sxSign <= 1; sxSign += 2) {
        for (int sySign = -1; sySign <= 1; sySign += 2) {
          int gx = cx + sxSign * gateGap;
          int gy = cy + sySign * gateGap;
          rect(Math.min(gx + sxSign * s, gx - sxSign * gateLen), Math.min(gy, gy + sySign * s),
            Math.max(gx + sxSign * s, gx - sxSign * gateLen), Math.max(gy, gy + sySign * s), tint, ga);
          rect(Math.min(gx, gx + sxSign * s), Math.min(gy, gy - sySign * gateLen),
            Math.max(gx, gx + sxSign * s), Math.max(gy, gy - sySign * gateLen), tint, ga);
          }
        }
      }

    if (guard > 0.02f) {
      // The 7-point guard outline grows from 0.82 to 1.0 times gs over 180 ms; the modulo joins
      // the last point back to the first.
      float engraveEase = ease(Math.min(1f, (now - guardAt) / 180_000_000f));
      float r2 = (float) gs * (0.82f + 0.18f * engraveEase);
        float[][] rune = {{-2.6f, -4.4f}, {2.6f, -4.4f}, {4f, -3f}, {4f, 0.6f}, {0f, 4.6f}, {-4f, 0.6f}, {-4f, -3f}};
      for (int i = 0; i < rune.length; i++) {
        float[] p1 = rune[i];
        float[] p2 = rune[(i + 1) % rune.length];
        line(cx + p1[0] * r2, cy + p1[1] * r2, cx + p2[0] * r2, cy + p2[1] * r2,
          s, s * 0.5f, tint, a * guard * 0.9f);
      }
    }

      // The burst lasts 220 ms: four diagonal ticks move outward and fade, and the colour goes
      // from white to the hostile colour by age 0.625.
      float age = (now - hitAt) / 220_000_000f;
    if (hitAt != 0 && age >= 0f && age < 1f) {
      float eased = ease(age);
        float hitA = a * hitStrength * (float) Math.pow(1f - age, 1.4);
        float inner = (float) ((3.4 + 2.2 * eased) * gs);
        float outer = inner + (float) ((2.8 - 0.8 * eased) * gs);
      float[] burstColor = mixedInto(WHITE_RGB, HOSTILE_RGB, Math.min(1f, age * 1.6f), burst);
      for (int i = 0; i < 4; i++) {
          float ex = (i & 1) == 0 ? 0.7071f : -0.7071f;
          float ey = (i & 2) == 0 ? 0.7071f : -0.7071f;
        line(cx + ex * inner, cy + ey * inner, cx + ex * outer, cy + ey * outer,
          s, 0f, burstColor, hitA);
        }
      }

    // Cooldown bar shows only when the attack indicator option is set to crosshair and the charge
    // is below 0.98. Clearing the low bit keeps the width even, so both halves match; for example
    // gs 2 gives 14 px.
    if (mc.f_91066_.m_232120_().m_231551_() == AttackIndicatorStatus.CROSSHAIR) {
      float charge = player.m_36403_(0f);
      if (charge < 0.98f) {
        int barW = (int) Math.round(7.0 * gs) & ~1;
        int barY = cy + gap + len + (int) Math.round(2.4 * gs);
        rect(cx - barW / 2, barY, cx + barW / 2, barY + s, COOLDOWN_RGB, a * 0.45f);
        rect(cx - barW / 2, barY, cx - barW / 2 + Math.round(barW * charge), barY + s, tint, a * 0.85f);
        }
      }

    // Extra marks are drawn through PEN into the same shape buffer, so this must come before the
    // buffer is submitted below.
    CombatITHud.desenhar(PEN, cx, cy, (float) gs, s, a);

    g.m_280262_();
    PoseStack ps = g.m_280168_();
    // The 400 z offset draws above other HUD layers, and the 1/gs scale maps the physical-pixel
    // coordinates back onto the GUI pose.
    ps.m_85836_();
    ps.m_252880_(0, 0, 400);
    ps.m_85841_((float) (1.0 / gs), (float) (1.0 / gs), 1f);
    RenderSystem.setShaderColor(1, 1, 1, 1);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.disableCull();
    RenderSystem.setShader(GameRenderer::m_172811_);
    try {
      Matrix4f m = ps.m_85850_().m_252922_();
      BufferBuilder buf = Tesselator.m_85913_().m_85915_();
      buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      // Shadow pass: each shape is grown by 1 px in the dark shade at 42% of its alpha and emitted
      // before the colour pass, so colour sits on top.
      float[] sh = SHADE_RGB;
      for (int i = 0; i < shapeCount; i++) {
        float[] q = shapes[i];
        quad(buf, m, q, 1, sh[0], sh[1], sh[2], q[12] * 0.42f);
      }
      for (int i = 0; i < shapeCount; i++) {
        float[] q = shapes[i];
        quad(buf, m, q, 0, q[8], q[9], q[10], q[12]);
        }
        Tesselator.m_85913_().m_85914_();
    } finally {
      // The finally block pops the pose and restores culling even if building the buffer throws.
      ps.m_85849_();
      RenderSystem.enableCull();
      RenderSystem.setShaderColor(1, 1, 1, 1);
    }
  }

  /**
   * Empty or nearly transparent rects are dropped; kind 0 makes the shadow grow per axis.
   */
  private static void rect(int x0, int y0, int x1, int y1, float[] c, float a) {
    if (x1 <= x0 || y1 <= y0 || a <= 0.005f) return;
    put(x0, y0, x1, y0, x1, y1, x0, y1, c, a, 0f, 0f, 0f);
  }

  /**
   * Extends the segment by cap at both ends and builds a quad width wide around it. The unit
   * direction is stored so the shadow can grow along and across the line; zero-length or nearly
   * transparent lines are dropped.
   */
  private static void line(float x0, float y0, float x1, float y1, float width, float cap, float[] c, float a) {
    float dx = x1 - x0, dy = y1 - y0;
    float len = (float) Math.sqrt(dx * dx + dy * dy);
    if (len < 1e-3f || a <= 0.005f) return;
    dx /= len;
    dy /= len;
    x0 -= dx * cap;
    y0 -= dy * cap;
    x1 += dx * cap;
    y1 += dy * cap;
    float nx = -dy * width / 2f;
    float ny = dx * width / 2f;
    put(x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny,
      c, a, dx, dy, 1f);
  }

  /**
   * Emits corners in the order 0, 3, 2, 1. For layer > 0 a rect's corners move outward by layer on
   * each axis from the centroid, while a line's corners move along and across its stored
   * direction. Alpha is clamped to 0..1.
   */
  private static void quad(BufferBuilder buf, Matrix4f m, float[] q, int layer, float r, float gg, float b, float a) {
    float cx = (q[0] + q[2] + q[4] + q[6]) / 4f;
    float cy = (q[1] + q[3] + q[5] + q[7]) / 4f;
    for (int n = 0; n < 4; n++) {
      int i = (4 - n) & 3;
      float vx = q[2 * i], vy = q[2 * i + 1];
      if (layer > 0) {
        if (q[15] == 0f) {
          vx += Math.signum(vx - cx) * layer;
          vy += Math.signum(vy - cy) * layer;
        } else {
            float dx = q[13], dy = q[14];
          float ox = vx - cx, oy = vy - cy;
            float along = Math.signum(ox * dx + oy * dy);
            float across = Math.signum(ox * -dy + oy * dx);
          vx += (dx * along - dy * across) * layer;
          vy += (dy * along + dx * across) * layer;
          }
        }
      buf.m_252986_(m, vx, vy, 0).m_85950_(r, gg, b, Mth.m_14036_(a, 0, 1)).m_5752_();
    }
  }

  private static void put(float ax, float ay, float bx, float by, float ccx, float ccy,
                           float dx0, float dy0, float[] c, float a, float lx, float ly, float kind) {
    // Doubles the pool when full; new rows start null and are allocated on first use.
    if (shapeCount == shapes.length) shapes = Arrays.copyOf(shapes, shapes.length * 2);
    float[] q = shapes[shapeCount];
    if (q == null) {
      q = shapes[shapeCount] = new float[16];
    }
    shapeCount++;
    q[0] = ax;
    q[1] = ay;
    q[2] = bx;
    q[3] = by;
    q[4] = ccx;
    q[5] = ccy;
    q[6] = dx0;
    q[7] = dy0;
    q[8] = c[0];
    q[9] = c[1];
    q[10] = c[2];
    q[11] = 0;
    q[12] = a;
    q[13] = lx;
    q[14] = ly;
    q[15] = kind;
  }

  private static float[] rgbInto(int c, float[] out) {
    out[0] = ((c >> 16) & 255) / 255f;
    out[1] = ((c >> 8) & 255) / 255f;
    out[2] = (c & 255) / 255f;
    return out;
  }

  private static float[] lightenInto(float[] c, float f, float[] out) {
    for (int i = 0; i < 3; i++) out[i] = c[i] + (1f - c[i]) * f;
    return out;
  }

  private static float[] mixedInto(float[] a, float[] b, float t, float[] out) {
    for (int i = 0; i < 3; i++) out[i] = a[i] + (b[i] - a[i]) * t;
    return out;
  }

  /**
   * Frame-rate independent exponential smoothing factor. Example: rate 22 at dt 1/60 gives about
   * 0.31 of the remaining gap closed.
   */
  private static float approach(float dt, float rate) {
    return 1f - (float) Math.exp(-rate * dt);
  }

  /**
   * Cubic ease-out after clamping t to 0..1; t = 0.5 gives 0.875.
   */
  private static float ease(float t) {
    t = Mth.m_14036_(t, 0f, 1f);
    return 1f - (1f - t) * (1f - t) * (1f - t);
  }

  private static float[] rgb(int c) {
    return new float[]{((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f};
  }

  private static float[] lighten(float[] c, float f) {
    return new float[]{c[0] + (1f - c[0]) * f, c[1] + (1f - c[1]) * f, c[2] + (1f - c[2]) * f};
  }

  private static float[] mixed(float[] a, float[] b, float t) {
    return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
  }

  private static final float[] SHADE_RGB = rgb(SHADE);
  private static final float[] WHITE_RGB = rgb(0xFFFFFF);
  private static final float[] HOSTILE_RGB = rgb(HOSTILE);
  private static final float[] COOLDOWN_RGB = {0.3f, 0.34f, 0.4f};

  /**
   * Scratch outputs for rgbInto, lightenInto and mixedInto, overwritten each frame.
   */
  private static final float[] target = new float[3];
  private static final float[] dotTint = new float[3];
  private static final float[] burst = new float[3];

  /**
   * Adapter that lets CombatITHud queue shapes: linha forwards to line(), and ponto draws a
   * square.
   */
  private static final CombatITHud.Pena PEN = new CombatITHud.Pena() {
    @Override
    public void linha(float x0, float y0, float x1, float y1, float w, float cap, float[] cor, float a) {
      ChampionsCrosshair.line(x0, y0, x1, y1, w, cap, cor, a);
    }

    @Override
    public void ponto(float x, float y, float lado, float[] cor, float a) {
      // The square side is rounded to at least 1 px and centred on (x, y).
      int l = Math.max(1, Math.round(lado));
      int px = Math.round(x - lado / 2f);
      int py = Math.round(y - lado / 2f);
      rect(px, py, px + l, py + l, cor, a);
    }
  };

}
