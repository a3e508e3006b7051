/*
 * Draws the client-side visuals of the Wave 3 ultimates during a cinematic. Each frame, render()
 * picks a per-family drawer, then adds the shared climax blast and the afterimage trails; orbs,
 * beams and ground spheres are queued on PlayerEffectQueue with their squared camera distance as
 * sort key. Positions are authored in scene-local coordinates, turned into world space through the
 * scene anchor and axis, then made camera-relative before drawing. Static fields cache values
 * sampled once per cinematic (release hands, the wolf model, the afterimage pool, the
 * particle-tick gate), and clear() resets most of them between runs. Separately, cue() spawns
 * particles for timeline cues, lightSource() gives the point a light follows, and the accents()
 * event handler draws immediate-mode rings, glows and sparks.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.combat.ChampionsBeamPresentation;
import com.dragonminez.champions.combat.ChampionsChargePlacement;
import com.dragonminez.champions.combat.ChampionsDragonFistRework;
import com.dragonminez.champions.combat.ChampionsInstantRush;
import com.dragonminez.champions.combat.ChampionsInstantRush.Ball;
import com.dragonminez.champions.combat.ChampionsInstantRush.Disc;
import com.dragonminez.champions.combat.ChampionsInstantRush.Ghost;
import com.dragonminez.champions.combat.ChampionsInstantRush.Streak;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition.Family;
import com.dragonminez.champions.combat.ChampionsUltimateDirection;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography.Afterimage;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography.Burst;
import com.dragonminez.champions.combat.ChampionsWolfFangPath;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.KiExplosionSplashParticle;
import com.dragonminez.common.init.particles.KiLightningParticle;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side presentation for the Wave 3 ultimates: orbs, beams, afterimages and the per-cue
 * particles.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsWave3Effects {

    /**
     * World position of the attacker's hand, refreshed on every Supernova frame before tick 150;
     * read once, as the first choice for building sunRelease.
     */
    private static Vec3 sunHand;
    /**
     * Scene-local centre of the Supernova orb at release, computed on the first frame at or after
     * tick 150 and then kept, so the thrown orb follows its authored path from a fixed start;
     * lightSource() also reads it.
     */
    private static Vec3 sunRelease;
    /**
     * One launch hand per Hellzone orb, in scene-local coordinates; the 24 slots match the loop
     * bound in hellzone(), and each slot is written once, on the first frame its orb is seen.
     */
    private static final Vec3[] ORB_HANDS = new Vec3[24];
    /**
     * Created lazily by wolf() and reused on every later frame until clear() drops it.
     */
    private static ChampionsWolfPresentation wolf;
    /**
     * Pool of afterimage presentations reused by index; both instantRush() and drawTrails() take
     * entries from index 0 up and grow the list as needed, so the two share the same entries.
     */
    private static final List<ChampionsAfterimagePresentation> AFTERIMAGES = new ArrayList<>();

    /**
     * Colours are packed as 0xRRGGBB and unpacked by shifting and masking in glow(), ring() and
     * ribbon().
     */
    private static final int RUSH_BLUE = 0x5AAAFF;
    private static final int RUSH_WHITE = 0xE1F0FF;

    private ChampionsWave3Effects() {
    }

    /**
     * Resets the per-cinematic caches so the next run samples fresh hands and rebuilds the wolf;
     * the afterimage pool is kept, since each entry is resampled on every frame it is used.
     */
    static void clear() {
        sunHand = null;
        sunRelease = null;
        Arrays.fill(ORB_HANDS, null);
        wolf = null;
        // No floored tick can equal Integer.MIN_VALUE, so the first rushParticles() or
        // spiritSparks() call after a reset always spawns.
        particleTick = Integer.MIN_VALUE;
    }

    /**
     * Per-frame inputs bundled so the drawers pass one value; anchor and axis define the scene
     * frame that every authored position is relative to, and camera is subtracted to make
     * positions camera-relative.
     */
    private record Scene(RenderLevelStageEvent event,
                         ChampionsUltimateDefinition definition,
                         float time,
                         float partial,
                         Vec3 anchor,
                         Vec3 axis,
                         Vec3 camera) {
        Vec3 world(Vec3 local) {
            return ChampionsUltimateDefinition.relative(anchor, axis, local);
        }

        Vec3 local(Vec3 world) {
            return ChampionsUltimateDefinition.local(anchor, axis, world);
        }

        /**
         * Passes a constant origin in place of the scene anchor, so only the rotation by axis
         * applies; suitable for headings, which must not be shifted by the anchor.
         */
        Vec3 direction(Vec3 local) {
            return ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, local);
        }

        Family family() {
            return definition.family();
        }

        int core() {
            return ChampionsWave3UltimateChoreography.coreColor(family());
        }

        int border() {
            return ChampionsWave3UltimateChoreography.borderColor(family());
        }

        int outline() {
            return ChampionsWave3UltimateChoreography.outlineColor(family());
        }

        /**
         * Samples the named timeline track at this frame's time, handing the fallback to the
         * timeline sampler.
         */
        double track(String name, double fallback) {
            return definition.timeline().sample(name, time, fallback);
        }
    }

    /**
     * Called once per frame with the presentation time. Order matters only for queueing: the
     * family's own orbs and beams are queued first, then the climax blast, then the afterimages,
     * which draw right away inside their render scope.
     */
    static void render(RenderLevelStageEvent event,
                       LivingEntity attacker,
                       ChampionsUltimateDefinition definition,
                       float time,
                       Vec3 anchor,
                       Vec3 axis,
                       Vec3 camera) {
        // The partial tick comes from the render event, so live entity positions are interpolated
        // between game ticks.
        Scene s = new Scene(event, definition, time, event.getPartialTick(), anchor, axis, camera);

        switch (definition.family()) {
            case SUPERNOVA -> supernova(s, attacker);
            case METEOR_COMBO -> meteor(s, attacker);
            case WOLF_FANG -> wolf(s);
            case HELLZONE_GRENADE -> hellzone(s, attacker);
            case POINT_BLANK_KAMEHAMEHA -> pointBlank(s, attacker);
            case INSTANT_RUSH -> instantRush(s, attacker);
            // Families without a drawer of their own still get the shared blast and afterimages
            // below.
            default -> {
            }
        }

        // Shared release blast, then the afterimage trails.
        blast(s);
        afterimages(s, attacker);
    }

    /**
     * Shows the Supernova orb between ticks 43 and 268. Before tick 150 the orb rides on the live
     * hand, lifted by its radius plus 0.35 so its underside floats 0.35 above the hand; e.g.
     * radius 1.2 puts the centre 1.55 above the hand. From tick 150 it follows the authored flight
     * from the frozen release point.
     */
    private static void supernova(Scene s, LivingEntity attacker) {
        float t = s.time();
        if (t < 43.0f || t >= 268.0f) {
            return;
        }
        double radius = ChampionsWave3UltimateChoreography.supernovaRadius(t);
        Vec3 center;
        if (t < 150.0f) {
            Vec3 hand = ChampionsCinematicClientState.handSide(attacker, true, s.partial());
            // Kept on every charging frame so the release can start from where the hand last was.
            sunHand = hand;
            center = hand.m_82520_(0, radius + 0.35, 0);
        } else {
            // Only the first frame of the release phase fills sunRelease; later frames reuse it,
            // so the path does not jump if the hand moves.
            if (sunRelease == null) {
                // Falls back to the authored hand when no live hand was sampled before the release.
                Vec3 hand = sunHand != null ? sunHand
                        : s.world(ChampionsWave3UltimateChoreography.supernovaAttacker(150.0)
                        .m_82549_(ChampionsWave3UltimateChoreography.SN_HAND));
                sunRelease = s.local(hand.m_82520_(0,
                        ChampionsWave3UltimateChoreography.supernovaRadius(150.0) + 0.35, 0));
            }
            center = s.world(ChampionsWave3UltimateChoreography.supernovaCenter(t, sunRelease));
        }
        float opacity = (float) ChampionsWave3UltimateChoreography.supernovaOpacity(t);
        // Warm orb on layer 4.0, the same layer the blast and ground spheres use.
        orb(s, center, radius, opacity, true, 4.0f);
    }

    /**
     * Two windows: the held charge from tick 100 to 156, then the beam from 156 to 216 aimed at
     * the authored target.
     */
    private static void meteor(Scene s, LivingEntity attacker) {
        float t = s.time();
        if (t >= 100.0f && t < 156.0f) {
            heldCharge(s, attacker, s.track("sphere.radius", 0.10),
                    (float) ChampionsWave3UltimateChoreography.meteorChargeOpacity(t));
        }
        if (t >= 156.0f && t < 216.0f) {
            Vec3 start = ChampionsCinematicClientState.handSocket(attacker, true, s.partial());
            Vec3 contact = s.world(ChampionsWave3UltimateChoreography.MT_BEAM_TARGET);
            float radius = (float) s.track("beam.radius", 0.35);
            float opacity = (float) ChampionsWave3UltimateChoreography.meteorBeamOpacity(t);
            // beamProgress gives how far the beam head has travelled; it is used as the blend
            // between the start and the sunk target.
            double reach = ChampionsWave3UltimateChoreography.beamProgress(s.family(), t);
            // The beam aims at a point pushed past the contact, so its rounded end sits inside the
            // target rather than stopping on its surface.
            Vec3 alvoMeteoro = sunk(start, contact, radius);
            // The authored beam is drawn only when no direct ki beam took over.
            if (!KiUltimates.feixeDireto(s.definition(), t, start, start.m_165921_(alvoMeteoro, reach),
                    alvoMeteoro, radius, opacity)) {
                beam(s, start, start.m_165921_(alvoMeteoro, reach), radius, opacity);
            }
            // Only when the beam is nearly fully extended (above 0.97) does the contact sphere
            // appear on the ground.
            if (reach > 0.97) {
                groundImpact(s, contact, radius, opacity, false);
            }
        }
    }

    /**
     * Orbs are visited by index, and the loop stops at the first orb whose shot time has not come,
     * so an orb is drawn only once every lower index has fired.
     */
    private static void hellzone(Scene s, LivingEntity attacker) {
        float t = s.time();
        for (int i = 0; i < 24; i++) {
            double shot = ChampionsWave3UltimateChoreography.hellzoneShot(i);
            if (t < shot) {
                break;
            }
            // The launch hand is fixed on the first frame the orb is seen. If that frame is within
            // two ticks of its shot, the live hand of the chosen side is used; a frame that first
            // arrives later, such as when joining mid-attack, uses the authored hand instead.
            if (ORB_HANDS[i] == null) {
                // The live hand while the orb forms; later frames fall back to the authored hand.
                ORB_HANDS[i] = t < shot + 2.0
                        ? s.local(ChampionsCinematicClientState.handSide(attacker,
                        ChampionsWave3UltimateChoreography.hellzoneRightHand(i), s.partial()))
                        : ChampionsWave3UltimateChoreography.hellzoneAuthoredHand(i);
            }
            // A null position means this orb is not shown at this time, so nothing is drawn for
            // it.
            Vec3 local = ChampionsWave3UltimateChoreography.hellzoneOrb(i, t, ORB_HANDS[i]);
            if (local != null) {
                orb(s, s.world(local), ChampionsWave3UltimateChoreography.hellzoneOrbRadius(i, t), 1.0f, true, 0.0f);
            }
        }
    }

    /**
     * Charge window from tick 118 to 164, then a fire window from 164 to 194 that draws both a
     * sphere on the victim's chest and a beam from the attacker's hand to it.
     */
    private static void pointBlank(Scene s, LivingEntity attacker) {
        float t = s.time();
        if (t >= 118.0f && t < 164.0f) {
            heldCharge(s, attacker, s.track("charge.radius", 0.10),
                    (float) ChampionsWave3UltimateChoreography.pointBlankChargeOpacity(t));
        }
        if (t >= 164.0f && t < 194.0f) {
            Vec3 chest = s.world(ChampionsWave3UltimateChoreography.pointBlankChest(t));
            orb(s, chest, s.track("sphere.radius", 0.4),
                    (float) ChampionsWave3UltimateChoreography.pointBlankFireOpacity(t), false, 4.0f);
            Vec3 start = ChampionsCinematicClientState.handSocket(attacker, true, s.partial());
            Vec3 end = start.m_165921_(chest, ChampionsWave3UltimateChoreography.beamProgress(s.family(), t));
            // The same fire opacity drives the sphere, the direct ki beam and the authored beam,
            // so whichever is shown fades in step.
            if (!KiUltimates.feixeDireto(s.definition(), t, start, end, chest,
                    s.track("beam.radius", 0.4), ChampionsWave3UltimateChoreography.pointBlankFireOpacity(t))) {
                beam(s, start, end, (float) s.track("beam.radius", 0.4),
                        (float) ChampionsWave3UltimateChoreography.pointBlankFireOpacity(t));
            }
        }
    }

    /**
     * The Instant Rush draws up to four layers per frame: a warm held charge, the beam, an orb on
     * the beam head, and the teleport ghosts.
     */
    private static void instantRush(Scene s, LivingEntity attacker) {
        float t = s.time();

        double charge = ChampionsInstantRush.chargeOpacity(t);
        // Near-zero charge opacity skips the charge entirely instead of queueing invisible orbs.
        if (charge > 0.005) {
            heldCharge(s, attacker, s.track("charge.radius", 0.05), (float) charge, true);
        }

        if (ChampionsInstantRush.beamVisible(t)) {
            Vec3 start = ChampionsCinematicClientState.handSocket(attacker, true, s.partial());
            Vec3 target = instantRushTarget(s, t);
            // Clamped to 0.02, just above the 0.01 radius cutoff in beam() and orb(), so a
            // shrinking track never silently drops the beam.
            float radius = (float) Math.max(0.02, s.track("beam.radius", 0.30));
            // From tick 160 the beam is grounded: it aims into the crater and the ground cloud can
            // appear.
            boolean grounded = t >= 160.0f;
            // Once grounded the beam sinks into the crater; before that it ends at the target.
            beam(s, start, start.m_165921_(grounded ? sunk(start, target, radius) : target,
                    ChampionsInstantRush.beamFront(t)), radius, 1.0f, true);
            // Ground cloud once the beam head is gone.
            if (grounded && !ChampionsInstantRush.beamHeadVisible(t)) {
                groundImpact(s, target, radius, 1.0f, true);
            }
        }
        if (ChampionsInstantRush.beamHeadVisible(t)) {
            // The head orb is 1.3 times the beam radius, so with the default 0.30 it is 0.39.
            orb(s, instantRushTarget(s, t), 1.3 * s.track("beam.radius", 0.30), 1.0f, true, 4.0f);
        }

        List<Ghost> ghosts = ChampionsInstantRush.ghosts(t);
        if (ghosts.isEmpty()) {
            return;
        }
        // Afterimages scale with the attacker's height relative to 1.8, floored at half size:
        // height 1.8 gives 0.9375, height 0.6 gives 0.9375 × 0.5 = 0.46875.
        float scale = (float) (0.9375 * Math.max(0.5, attacker.m_20206_() / 1.8));
        // The render scope is closed after the last ghost, including when a render call throws.
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (int i = 0; i < ghosts.size(); i++) {
                Ghost g = ghosts.get(i);
                while (AFTERIMAGES.size() <= i) AFTERIMAGES.add(new ChampionsAfterimagePresentation());
                ChampionsAfterimagePresentation ghost = AFTERIMAGES.get(i);
                ghost.sample(s.definition().attackerAnimation(), g.poseTick());
                // Each ghost is positioned camera-relative and turned by its scene-local heading
                // mapped through the axis.
                ghost.render(s.event().getPoseStack(),
                        s.world(g.position()).m_82546_(s.camera()),
                        s.direction(g.direction()),
                        scale, RUSH_BLUE, (float) g.alpha());
            }
        }
    }

    /**
     * The aim for the beam: the live victim's body before the ground phase, the authored target
     * once the victim is gone or the beam is grounded.
     */
    private static Vec3 instantRushTarget(Scene s, float t) {
        // Before tick 160, with a living victim, the beam aims at 55 % of the victim's height
        // above its interpolated feet; e.g. height 1.8 gives 0.99. Otherwise the authored target
        // is used.
        if (t < 160.0f && ChampionsCinematicClientState.victimEntity() instanceof LivingEntity victim) {
            return victim.m_20318_(s.partial()).m_82520_(0, victim.m_20206_() * 0.55, 0);
        }
        return s.world(ChampionsInstantRush.beamTarget(t));
    }

    private static void heldCharge(Scene s, LivingEntity attacker, double radius, float opacity) {
        heldCharge(s, attacker, radius, opacity, false);
    }

    /**
     * The held charge on the attacker's palms. A cool charge is skipped when a direct ki charge
     * already draws it.
     */
    private static void heldCharge(Scene s, LivingEntity attacker, double radius, float opacity, boolean warm) {
        // Warm charges are always drawn here; a cool charge returns early when cargaDireta reports
        // it has drawn the charge itself.
        if (!warm && KiUltimates.cargaDireta(s.definition(), s.time(), attacker, radius,
                opacity, s.partial())) {
            return;
        }
        // One flash value is computed per frame and shared by every palm orb.
        float flash = (float) ChampionsBeamPresentation.chargeFlash(s.definition(), s.time());
        for (ChampionsChargePlacement.Orb c : ChampionsCinematicClientState.chargeOrbs(
                attacker, radius, false, s.partial())) {
            ChampionsAuthoredUltimateRenderer.heldOrb(s.event(), s.camera(), c, s.time(),
                    opacity, flash, warm, s.core(), s.border(), s.outline());
        }
    }

    /**
     * The wolf stays hidden while its reveal track is below 0.02 and from tick 164 on; its size
     * follows the same reveal value through wolfScale.
     */
    private static void wolf(Scene s) {
        float t = s.time();
        double rise = s.track("wolf.reveal", 0.0);
        if (rise < 0.02 || t >= 164.0f) {
            return;
        }
        // Built on first use and kept until clear(), so its animation state carries across frames.
        if (wolf == null) {
            wolf = new ChampionsWolfPresentation();
        }
        wolf.sample(t);
        Vec3 paws = s.world(ChampionsWolfFangPath.position(t));
        Vec3 heading = s.direction(ChampionsWolfFangPath.direction(t));
        float scale = (float) ChampionsWave3UltimateChoreography.wolfScale(rise);
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            wolf.render(s.event().getPoseStack(), paws.m_82546_(s.camera()), heading,
                    ChampionsWolfFangPath.pitch(t), ChampionsWolfFangPath.roll(t), scale);
        }
    }

    /**
     * Family-specific afterimages; positions and headings come from the authored attacker path at
     * each trail's delayed time.
     */
    private static void afterimages(Scene s, LivingEntity attacker) {
        drawTrails(s, attacker,
                ChampionsWave3UltimateChoreography.afterimages(s.family(), s.time()),
                time -> ChampionsWave3UltimateChoreography.attackerPosition(s.family(), time),
                time -> ChampionsWave3UltimateChoreography.attackerDirection(s.family(), time),
                s.border());
    }

    /**
     * The Dragon Fist trail: animated copies of the attacker following its path with a delay.
     */
    static void dragonAfterimages(RenderLevelStageEvent event,
                                  LivingEntity attacker,
                                  ChampionsUltimateDefinition definition,
                                  float time,
                                  Vec3 anchor,
                                  Vec3 axis,
                                  Vec3 camera,
                                  int color) {
        // Same drawing path as the family trails, but every afterimage faces a fixed local +x
        // heading and takes its positions from the Dragon Fist path.
        Scene s = new Scene(event, definition, time, event.getPartialTick(), anchor, axis, camera);
        drawTrails(s, attacker,
                ChampionsWave3UltimateChoreography.trails(ChampionsDragonFistRework.TRAIL_WINDOW, time),
                ChampionsDragonFistRework::attacker,
                time2 -> new Vec3(1, 0, 0),
                color);
    }

    /**
     * Draws each afterimage where the attacker was a trail's delay ago: time 50 with delay 8
     * samples pose, position and heading at 42. Shares the pool with instantRush() by index.
     */
    private static void drawTrails(Scene s, LivingEntity attacker,
                                   List<Afterimage> trails,
                                   DoubleFunction<Vec3> position,
                                   DoubleFunction<Vec3> direction,
                                   int color) {
        if (trails.isEmpty()) {
            return;
        }
        float scale = (float) (0.9375 * Math.max(0.5, attacker.m_20206_() / 1.8));
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (int i = 0; i < trails.size(); i++) {
                Afterimage trail = trails.get(i);
                // Clamped at zero so early trails stand at the start of the path instead of
                // sampling negative time.
                double past = Math.max(0, s.time() - trail.delay());
                while (AFTERIMAGES.size() <= i) AFTERIMAGES.add(new ChampionsAfterimagePresentation());
                ChampionsAfterimagePresentation ghost = AFTERIMAGES.get(i);
                // The pose tick comes from the family's authored attacker pose at the delayed
                // time, so each ghost replays the animation from its own moment.
                ghost.sample(s.definition().attackerAnimation(),
                        ChampionsUltimateDirection.pose(s.family(), true, past).tick());
                ghost.render(s.event().getPoseStack(),
                        s.world(position.apply(past)).m_82546_(s.camera()),
                        s.direction(direction.apply(past)),
                        scale, color, (float) trail.alpha());
            }
        }
    }

    /**
     * The release blast at the climax, for every family but the Supernova; the Hellzone Grenade
     * adds its chain of bursts.
     */
    private static void blast(Scene s) {
        // The blast lasts 32 ticks from the CLIMAX mark: with the climax at 200 and time 215, age
        // is 15; before 200 or from 232 on nothing is drawn. Supernova is excluded because its orb
        // is drawn by supernova().
        Family family = s.family();
        int impact = s.definition().timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        float age = s.time() - impact;
        if (family == Family.SUPERNOVA || age < 0 || age >= 32) {
            return;
        }
        // Only the Hellzone blast is warm; the other families use the cool look.
        boolean warm = family == Family.HELLZONE_GRENADE;
        orb(s, s.world(ChampionsWave3UltimateChoreography.impact(family)),
                ChampionsWave3UltimateChoreography.blastRadius(family, age),
                (float) ChampionsWave3UltimateChoreography.blastOpacity(age), warm, 4.0f);

        if (family == Family.HELLZONE_GRENADE) {
            for (Burst chain : ChampionsWave3UltimateChoreography.hellzoneChain(s.time())) {
                orb(s, s.world(chain.center()), chain.radius(), (float) chain.opacity(), true, 4.0f);
            }
        }
    }

    /**
     * Queues a sphere of the given radius at a world point. Tiny or nearly transparent orbs are
     * skipped; otherwise the current pose matrix is copied, translated to the camera-relative
     * point and scaled uniformly, and drawing is deferred to the effect queue.
     */
    private static void orb(Scene s, Vec3 world, double radius, float opacity, boolean warm, float layer) {
        if (radius <= 0.01 || opacity <= 0.005) {
            return;
        }
        Vec3 relative = world.m_82546_(s.camera());
        // The matrix is copied so later changes to the pose stack do not move the queued orb.
        var model = new Matrix4f(s.event().getPoseStack().m_85850_().m_252922_())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .scale((float) radius);
        // Time and colours are read into locals so the deferred lambda captures plain values.
        float time = s.time();
        int core = s.core();
        int border = s.border();
        int outline = s.outline();
        // The squared camera distance is the sort key for the queued translucent effects.
        PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(), (pose, projection) ->
                ChampionsAuthoredUltimateRenderer.sphere(model, projection, time, opacity, warm,
                        core, border, outline, layer));
    }

    private static void beam(Scene s, Vec3 start, Vec3 end, float radius, float opacity) {
        beam(s, start, end, radius, opacity, false);
    }

    /**
     * Pushes the contact point 0.9 radius further along the beam, so the beam's end sinks into
     * the target. A degenerate beam keeps the contact point.
     */
    private static Vec3 sunk(Vec3 start, Vec3 contact, double radius) {
        // Example: start (0,0,0), contact (0,0,10), radius 0.5 gives (0,0,10.45). A squared length
        // under 1e-6 means start and contact coincide and there is no direction to push along.
        Vec3 direction = contact.m_82546_(start);
        return direction.m_82556_() < 1.0e-6 ? contact : contact.m_82549_(direction.m_82541_().m_82490_(radius * 0.9));
    }

    /**
     * A flattened, pulsing sphere where a beam meets the ground.
     */
    private static void groundImpact(Scene s, Vec3 contact, double radius, float opacity, boolean warm) {
        if (radius <= 0.01 || opacity <= 0.005) {
            return;
        }
        Vec3 relative = contact.m_82546_(s.camera());
        float time = s.time();
        // A ±7 % pulse over time; the sphere is stretched to 1.8 radii across and 0.85 radii tall,
        // so radius 0.35 at pulse 1 gives about 0.63 by 0.30.
        float pulse = (float) (1.0 + 0.07 * Math.sin(time * 1.9));
        float wide = (float) (radius * 1.8 * pulse);
        float tall = (float) (radius * 0.85 * pulse);
        var model = new Matrix4f(s.event().getPoseStack().m_85850_().m_252922_())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .scale(wide, tall, wide);
        int core = s.core();
        int border = s.border();
        int outline = s.outline();
        // Slightly offset sort key so it does not tie with a beam ending at the same point.
        PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_() - 0.01, (pose, projection) ->
                ChampionsAuthoredUltimateRenderer.sphere(model, projection, time, opacity, warm,
                        core, border, outline, 4.0f));
    }

    /**
     * A beam from start towards end: the model is turned along the direction and scaled to the
     * beam's radius and length.
     */
    private static void beam(Scene s, Vec3 start, Vec3 end, float radius, float opacity, boolean warm) {
        // The beam model lies along local +z: rotateY turns by the yaw atan2(x, z), rotateX tilts
        // by minus the pitch atan2(y, horizontal length), and z is scaled by the length. Example:
        // direction (0,0,5) gives no rotation and length 5; direction (0,5,0) gives a pitch of a
        // quarter turn.
        Vec3 direction = end.m_82546_(start);
        // Length is floored at 0.1 so a beam whose end meets its start still has a drawable body.
        float length = (float) Math.max(0.1, direction.m_82553_());
        if (radius <= 0.01 || opacity <= 0.005) {
            return;
        }
        Vec3 relative = start.m_82546_(s.camera());
        var model = new Matrix4f(s.event().getPoseStack().m_85850_().m_252922_())
                .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                .rotateY((float) Math.atan2(direction.f_82479_, direction.f_82481_))
                .rotateX((float) -Math.atan2(direction.f_82480_,
                        Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)))
                .scale(radius, radius, length);
        float time = s.time();
        int core = s.core();
        int border = s.border();
        int outline = s.outline();
        // The sort key is taken from the beam's start point, not its midpoint.
        PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(), (pose, projection) ->
                ChampionsAuthoredUltimateRenderer.beam(model, projection, time, opacity, core, border,
                        outline, radius, length, warm, 0.0f));
    }

    /**
     * Picks the world point a light should follow for each family, using the same tick boundaries
     * as the drawers: the hand while charging, then the projectile or beam head. Supernova falls
     * back to the authored release point when no release has been sampled yet.
     */
    static Vec3 lightSource(Entity attacker, ChampionsUltimateDefinition definition, double t, float partial) {
        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
        Vec3 axis = ChampionsCinematicClientState.sceneAxis();
        Vec3 hands = ChampionsCinematicClientState.handSocket(attacker, true, partial);
        return switch (definition.family()) {
            case SUPERNOVA -> t < 150.0
                    ? hands.m_82520_(0, ChampionsWave3UltimateChoreography.supernovaRadius(t) + 0.35, 0)
                    : ChampionsUltimateDefinition.relative(anchor, axis,
                    ChampionsWave3UltimateChoreography.supernovaCenter(t, sunRelease != null ? sunRelease
                            : ChampionsWave3UltimateChoreography.supernovaAuthoredRelease()));
            // After tick 156 the light travels from the hand towards the beam target by the beam's
            // progress.
            case METEOR_COMBO -> t < 156.0 ? hands
                    : hands.m_165921_(ChampionsUltimateDefinition.relative(anchor, axis,
                    ChampionsWave3UltimateChoreography.MT_BEAM_TARGET),
                    ChampionsWave3UltimateChoreography.beamProgress(definition.family(), t));
            case WOLF_FANG -> ChampionsUltimateDefinition.relative(anchor, axis, ChampionsWolfFangPath.head(t));
            // Hellzone switches at tick 166 from the hands to the fixed grenade centre.
            case HELLZONE_GRENADE -> t < 166.0 ? hands
                    : ChampionsUltimateDefinition.relative(anchor, axis, ChampionsWave3UltimateChoreography.HZ_CENTER);
            case INSTANT_RUSH -> t < 136.0 ? hands
                    : hands.m_165921_(ChampionsUltimateDefinition.relative(anchor, axis,
                    ChampionsInstantRush.beamTarget(t)), ChampionsInstantRush.beamFront(t));
            // The default arm serves the Point Blank Kamehameha and any other family, moving to
            // the victim's chest from tick 164.
            default -> t < 164.0 ? hands
                    : ChampionsUltimateDefinition.relative(anchor, axis,
                    ChampionsWave3UltimateChoreography.pointBlankChest(t));
        };
    }

    /**
     * Spawns particles for one timeline cue, coloured by the family's border colour unpacked to
     * 0..1 floats; a border of 0x5AAAFF, for instance, gives r ≈ 0.353, g ≈ 0.667, b = 1.0.
     */
    static void cue(Minecraft minecraft, ChampionsUltimateTimeline.Cue cue, ChampionsUltimateDefinition definition) {
        Family family = definition.family();
        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
        Vec3 axis = ChampionsCinematicClientState.sceneAxis();
        int border = ChampionsWave3UltimateChoreography.borderColor(family);
        float r = ((border >> 16) & 0xFF) / 255.0f;
        float g = ((border >> 8) & 0xFF) / 255.0f;
        float b = (border & 0xFF) / 255.0f;

        switch (cue.kind()) {
            case CONTACT -> {
                // A rush contact uses its strike index only when it falls inside the strike range;
                // other indices take the generic victim position.
                boolean rush = family == Family.INSTANT_RUSH
                        && cue.index() >= 0 && cue.index() < ChampionsInstantRush.STRIKE_COUNT;
                // Contact point by family: Supernova at the victim's hands, Point Blank on the
                // chest, rush strikes at their own contact, and everything else 1.05 above the
                // victim's authored position.
                Vec3 local = family == Family.SUPERNOVA
                        ? ChampionsWave3UltimateChoreography.supernovaVictimHands(cue.tick())
                        : family == Family.POINT_BLANK_KAMEHAMEHA
                        ? ChampionsWave3UltimateChoreography.pointBlankChest(cue.tick())
                        : rush ? ChampionsInstantRush.contact(cue.index())
                        : ChampionsWave3UltimateChoreography.victimPosition(family, cue.tick()).m_82520_(0, 1.05, 0);
                // Light hits get a small 0.38 burst instead of 0.60: Point Blank contacts 1 to 12,
                // the wolf's claw contacts, and rush barrage strikes.
                boolean light = (family == Family.POINT_BLANK_KAMEHAMEHA
                        && cue.index() >= 1 && cue.index() <= 12)
                        || (family == Family.WOLF_FANG
                        && cue.index() < ChampionsWave3UltimateChoreography.WOLF_CLAWS.length)
                        || (rush && ChampionsInstantRush.barrage(cue.index()));
                burst(minecraft, ChampionsUltimateDefinition.relative(anchor, axis, local),
                        light ? 0.38f : 0.60f, r, g, b);
                // Replays the victim's hurt animation on every contact.
                flashVictimHurt();
            }
            case IMPACT -> {
                // Impact point: Meteor's first impact at the victim, its later ones at the beam
                // target; Instant Rush at its crater; every other family at the Point Blank
                // crater.
                Vec3 local = family == Family.METEOR_COMBO
                        ? (cue.index() == 0 ? ChampionsWave3UltimateChoreography.victimPosition(family, cue.tick())
                        : ChampionsWave3UltimateChoreography.MT_BEAM_TARGET)
                        : family == Family.INSTANT_RUSH ? ChampionsInstantRush.CRATER
                        : ChampionsWave3UltimateChoreography.PB_CRATER;
                Vec3 world = ChampionsUltimateDefinition.relative(anchor, axis, local);
                // Only the first impact throws up dust.
                if (cue.index() == 0) {
                    dust(minecraft, world, 18);
                }
                // The meteor's follow-up impacts add nothing beyond the first one.
                if (family == Family.METEOR_COMBO && cue.index() != 0) {
                    break;
                }
                // The burst is lifted 0.4 above the impact point; the first impact gets 0.80,
                // later impacts of non-Meteor families get a larger 1.20.
                burst(minecraft, world.m_82520_(0, 0.4, 0), cue.index() == 0 ? 0.80f : 1.20f, r, g, b);
            }
            case CLIMAX -> {
                Vec3 world = ChampionsUltimateDefinition.relative(anchor, axis,
                        ChampionsWave3UltimateChoreography.impact(family));
                // Climax burst size per family; families not listed, such as Wolf Fang, get 3.2.
                float scale = switch (family) {
                    case SUPERNOVA -> 7.0f;
                    case METEOR_COMBO, HELLZONE_GRENADE -> 4.5f;
                    case POINT_BLANK_KAMEHAMEHA, INSTANT_RUSH -> 5.5f;
                    default -> 3.2f;
                };
                burst(minecraft, world, scale, r, g, b);
                // Ground families add 28 dust particles, 0.4 below the climax point.
                if (family == Family.METEOR_COMBO || family == Family.POINT_BLANK_KAMEHAMEHA
                        || family == Family.INSTANT_RUSH) {
                    dust(minecraft, world.m_82520_(0, -0.4, 0), 28);
                }
            }
            case MANIFEST -> {
                // The wolf manifests 0.8 above its path position; other families at their energy
                // origin.
                Vec3 local = family == Family.WOLF_FANG
                        ? ChampionsWolfFangPath.position(cue.tick()).m_82520_(0, 0.8, 0)
                        : ChampionsWave3UltimateChoreography.energyOrigin(family, cue.tick());
                burst(minecraft, ChampionsUltimateDefinition.relative(anchor, axis, local), 0.70f, r, g, b);
            }
            case BOOST -> {
                // A boost leaves a ring 0.05 above the attacker's authored position, without the
                // explosion particle.
                Vec3 local = ChampionsWave3UltimateChoreography.attackerPosition(family, cue.tick());
                ring(minecraft, ChampionsUltimateDefinition.relative(anchor, axis, local).m_82520_(0, 0.05, 0),
                        0.55f, r, g, b);
            }
            default -> {
            }
        }
    }

    /** Retriggers the victim's hurt animation. */
    private static void flashVictimHurt() {
        // Both counters are set to 6 whenever the victim is a living entity; nothing happens
        // otherwise.
        if (ChampionsCinematicClientState.victimEntity() instanceof LivingEntity hit) {
            hit.f_20917_ = 6;
            hit.f_20916_ = 6;
        }
    }

    /**
     * An explosion particle takes the scale through its first velocity argument and the colour
     * afterwards; a ring at 70 % of the scale is added under it, e.g. 0.60 gives a 0.42 ring.
     */
    private static void burst(Minecraft minecraft, Vec3 at, float scale, float r, float g, float b) {
        Particle flash = minecraft.f_91061_.m_107370_(
                MainParticles.KI_EXPLOSION.get(), at.f_82479_, at.f_82480_, at.f_82481_, scale, 0, 0);
        // The spawn call can return no particle, in which case only the ring is shown.
        if (flash != null) {
            flash.m_107253_(r, g, b);
        }
        ring(minecraft, at, scale * 0.7f, r, g, b);
    }

    /**
     * The splash is spawned without velocity, and scale and colour apply only when the returned
     * particle is a KiExplosionSplashParticle.
     */
    private static void ring(Minecraft minecraft, Vec3 at, float scale, float r, float g, float b) {
        Particle splash = minecraft.f_91061_.m_107370_(
                MainParticles.KI_EXPLOSION_SPLASH.get(), at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
        if (splash instanceof KiExplosionSplashParticle ring) {
            ring.setSplashScale(scale);
            ring.setSplashColor(r, g, b);
        }
    }

    /**
     * Spreads count particles evenly around a circle with up to 0.3 radians of jitter, moving
     * outward at 0.12–0.30 and upward at 0.08–0.20; every third one is a rock. With 18 particles
     * the base step is 20° and six are rocks.
     */
    private static void dust(Minecraft minecraft, Vec3 at, int count) {
        // Without a loaded level there is nothing to spawn into.
        if (minecraft.f_91073_ == null) {
            return;
        }
        RandomSource random = minecraft.f_91073_.f_46441_;
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2 * i / count + random.m_188500_() * 0.3;
            double speed = 0.12 + random.m_188500_() * 0.18;
            minecraft.f_91073_.m_7106_(
                    i % 3 == 0 ? MainParticles.ROCK.get() : MainParticles.DUST.get(),
                    at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                    Math.cos(angle) * speed, 0.08 + random.m_188500_() * 0.12, Math.sin(angle) * speed);
        }
    }

    /**
     * World-space accents for the non-beam Wave 3 families: the wolf's sparks, the Instant Rush
     * accents, the meteor's ground rings and the Kamehameha's glowing steps.
     */
    @SubscribeEvent
    public static void accents(RenderLevelStageEvent event) {
        // Runs once per frame after particles, only while a cinematic is active, a Wave 3 non-beam
        // family is playing and the attacker entity exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !ChampionsCinematicClientState.isActive()) {
            return;
        }
        // Beam families draw their own presentation.
        if (ChampionsCinematicClientState.isBeamFamily()) {
            return;
        }
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        Family family = definition.family();
        if (!ChampionsWave3UltimateChoreography.isWave3(family)) {
            return;
        }
        Entity attacker = ChampionsCinematicClientState.attackerEntity();
        if (attacker == null) {
            return;
        }
        // Presentation time including the partial tick, so the accents move smoothly between
        // ticks.
        float t = ChampionsCinematicClientState.presentationTicks(event.getPartialTick());
        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor();
        Vec3 axis = ChampionsCinematicClientState.sceneAxis();
        Vec3 camera = event.getCamera().m_90583_();

        // Called for every family; it returns at once unless the family is Wolf Fang.
        spiritSparks(t, anchor, axis, family);

        // The Instant Rush has its own accent set and skips the meteor and Point Blank paths
        // below.
        if (family == Family.INSTANT_RUSH) {
            rushAccents(event, t, anchor, axis, camera);
            return;
        }
        if (family == Family.METEOR_COMBO) {
            // Shock rings where the meteor beam reaches the ground.
            if (t >= 156.0f && t < 216.0f && ChampionsWave3UltimateChoreography.beamProgress(family, t) > 0.97) {
                groundRings(event,
                        world(anchor, axis, ChampionsWave3UltimateChoreography.MT_BEAM_TARGET).m_82546_(camera),
                        definition.timeline().sample("beam.radius", t, 0.35),
                        ChampionsWave3UltimateChoreography.borderColor(family), t,
                        (float) ChampionsWave3UltimateChoreography.meteorBeamOpacity(t));
            }
            return;
        }
        if (family != Family.POINT_BLANK_KAMEHAMEHA) {
            return;
        }

        int border = ChampionsWave3UltimateChoreography.borderColor(family);
        float r = ((border >> 16) & 0xFF) / 255.0f;
        float g = ((border >> 8) & 0xFF) / 255.0f;
        float b = (border & 0xFF) / 255.0f;
        // Vertices are written with the top pose matrix and camera-relative positions.
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();

        // Depth tested but without depth writes so the glows never hide what is behind them,
        // additively blended, and without culling so they show from below too.
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            ChampionsBlend.additive(GameRenderer::m_172811_);
            RenderSystem.disableCull();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // Triangles whose vertices carry only a position and a colour, as written by disc().
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

            for (int i = 0; i < ChampionsWave3UltimateChoreography.PB_STEPS.length; i++) {
                // Each lit step gets a flat disc 0.02 above its authored spot to keep it off the
                // block face; glow 1 gives radius 0.72 and centre alpha 0.55.
                double glow = ChampionsWave3UltimateChoreography.pointBlankStepGlow(i, t);
                if (glow > 0.005) {
                    disc(buffer, matrix,
                            ChampionsUltimateDefinition.relative(anchor, axis,
                                            ChampionsWave3UltimateChoreography.PB_STEPS[i])
                                    .m_82546_(camera).m_82520_(0, 0.02, 0),
                            0.60 + glow * 0.12, r, g, b, (float) (0.55 * glow));
                }
            }
            // All step discs go out in one batch.
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * The Instant Rush accents: the teleport flashes and streak, the crater rings, the impact
     * disc, the shockwave and the dust clouds over the crater and the landing.
     */
    private static void rushAccents(RenderLevelStageEvent event, float t, Vec3 anchor, Vec3 axis, Vec3 camera) {
        // Particles are gated to once per tick inside rushParticles(), while the geometry below is
        // rebuilt every frame.
        rushParticles(t, anchor, axis);

        Camera cam = event.getCamera();
        // The first camera basis vector is negated and used as the right axis, and the second as
        // up, so glow discs lie across the view.
        Vec3 right = new Vec3(cam.m_252775_()).m_82490_(-1.0);
        Vec3 up = new Vec3(cam.m_253028_());
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();

        try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            // Additive blending: each layer brightens what is behind it.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

            // Each flash or streak is null outside its time window and then drawn not at all.
            Ball appear = ChampionsInstantRush.appearFlash(t);
            if (appear != null) {
                glow(buffer, matrix, world(anchor, axis, appear.center()).m_82546_(camera),
                        right, up, appear.radius(), RUSH_WHITE, (float) appear.alpha());
            }
            Ball vanish = ChampionsInstantRush.vanishFlash(t);
            if (vanish != null) {
                glow(buffer, matrix, world(anchor, axis, vanish.center()).m_82546_(camera),
                        right, up, vanish.radius(), RUSH_BLUE, (float) vanish.alpha());
            }
            Streak rush = ChampionsInstantRush.teleportStreak(t);
            if (rush != null) {
                ribbon(buffer, matrix, world(anchor, axis, rush.start()).m_82546_(camera),
                        world(anchor, axis, rush.end()).m_82546_(camera),
                        rush.radius(), RUSH_BLUE, (float) rush.alpha());
            }

            // Two rings running outward around the crater while the grounded beam lasts.
            if (t >= 160.0f && ChampionsInstantRush.beamVisible(t)) {
                // Rings cycle every 1/0.085 ≈ 11.8 ticks, half a cycle apart, growing from 1.6 to
                // 4.8 times 0.66 while fading; at t = 170 ring 0 has phase 0.45, outer radius ≈
                // 2.01 and alpha ≈ 0.25.
                double r = 0.66;
                for (int k = 0; k < 2; k++) {
                    double phase = ((double) t * 0.085 + k * 0.5) % 1.0;
                    double outer = r * (1.6 + 3.2 * phase);
                    ring(buffer, matrix,
                            world(anchor, axis, ChampionsInstantRush.CRATER).m_82546_(camera).m_82520_(0, 0.04, 0),
                            new Vec3(0, 1, 0), outer * 0.84, outer, RUSH_WHITE, (float) (0.45 * (1.0 - phase)));
                }
            }

            // The shockwave is built around the victim's chest as authored at tick 137.
            Vec3 chest = ChampionsInstantRush.victimChest(137.0);
            Disc wave = ChampionsInstantRush.shockwave(t, chest);
            // A wave whose normal points almost straight up lies flat on the ground: it is snapped
            // onto the terrain and drawn with depth testing here, otherwise it is drawn in the
            // depth-free batch below.
            boolean groundWave = wave != null && wave.normal().f_82480_ > 0.9;
            if (groundWave) {
                ring(buffer, matrix, onGround(world(anchor, axis, wave.center())).m_82546_(camera),
                        new Vec3(0, 1, 0), wave.radius() * 0.7, wave.radius(),
                        RUSH_WHITE, (float) (0.85 * wave.alpha()));
            }

            // The first batch is flushed before depth testing is turned off, so its geometry keeps
            // the depth test.
            BufferUploader.m_231202_(buffer.m_231175_());

            // The impact flare and the airborne shockwave draw without the depth test.
            RenderSystem.disableDepthTest();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // The third camera basis vector serves as a normal, so the second shockwave ring faces
            // the camera.
            Vec3 lens = new Vec3(cam.m_253058_());

            // Stacked concentric so the center fills solid white.
            Disc hit = ChampionsInstantRush.impactDisc(t);
            if (hit != null) {
                Vec3 at = world(anchor, axis, hit.center()).m_82546_(camera);
                // The disc's local normal is turned by the scene axis only, since it is a
                // direction.
                Vec3 across = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, hit.normal());
                float a = (float) hit.alpha();
                // A soft halo at 1.9 radii, a white core at 0.75, a filled disc to the full radius
                // and a bright rim from 0.85 to 1.08.
                glow(buffer, matrix, at, right, up, hit.radius() * 1.9, RUSH_WHITE, 0.9f * a);
                glow(buffer, matrix, at, right, up, hit.radius() * 0.75, 0xFFFFFF, 1.0f * a);
                ring(buffer, matrix, at, across, 0.0, hit.radius(), RUSH_WHITE, 0.8f * a);
                ring(buffer, matrix, at, across, hit.radius() * 0.85, hit.radius() * 1.08,
                        0xFFFFFF, 0.9f * a);
            }

            // One ring in the wave's own plane, one facing the camera.
            if (wave != null && !groundWave) {
                Vec3 at = world(anchor, axis, wave.center()).m_82546_(camera);
                Vec3 across = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, wave.normal());
                float a = (float) (0.85 * wave.alpha());
                ring(buffer, matrix, at, across, wave.radius() * 0.7, wave.radius(),
                        RUSH_WHITE, a);
                // The camera-facing ring sits just inside the wave's own, from 0.8 to 0.96 radii,
                // at 60 % of its alpha.
                ring(buffer, matrix, at, lens, wave.radius() * 0.8, wave.radius() * 0.96,
                        RUSH_WHITE, 0.6f * a);
            }
            BufferUploader.m_231202_(buffer.m_231175_());

            // The dust clouds are depth tested and use normal alpha blending.
            RenderSystem.enableDepthTest();
            // Dust clouds use normal alpha blending so they darken instead of glowing; begin and
            // upload both sit inside the check, so no batch is started when neither cloud shows.
            double crater = ChampionsInstantRush.craterDust(t);
            double landing = ChampionsInstantRush.landingDust(t);
            if (crater > 0.01 || landing > 0.01) {
                RenderSystem.defaultBlendFunc();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
                if (crater > 0.01) {
                    // The crater cloud rises and widens with its amount: 1.0 lifts it 0.45 above
                    // the ground and gives radius 1.6.
                    glow(buffer, matrix,
                            onGround(world(anchor, axis, ChampionsInstantRush.CRATER))
                                    .m_82520_(0, crater * 0.45, 0).m_82546_(camera),
                            right, up, crater * 1.6, 0x8C8478, 0.6f);
                }
                if (landing > 0.01) {
                    // The landing cloud rises 0.35 and widens 1.5 per unit of its amount.
                    glow(buffer, matrix,
                            onGround(world(anchor, axis, ChampionsInstantRush.LANDING))
                                    .m_82520_(0, landing * 0.35, 0).m_82546_(camera),
                            right, up, landing * 1.5, 0x8C8478, 0.5f);
                }
                BufferUploader.m_231202_(buffer.m_231175_());
            }
        }
    }

    /**
     * Snaps a point onto the terrain top when the loaded ground lies within four blocks of it;
     * otherwise the point is kept.
     */
    static Vec3 onGround(Vec3 point) {
        // Example: a point at y 64.3 over a column topped at 65 differs by 0.7 and becomes y
        // 65.06; at y 70 it differs by 5 and is kept as is.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return point;
        }
        // Floored before the cast because the cast alone rounds towards zero and would pick the
        // wrong column for negative coordinates; the shifts by 4 give chunk coordinates, also for
        // negatives.
        int x = (int) Math.floor(point.f_82479_);
        int z = (int) Math.floor(point.f_82481_);
        // Never read a column from an unloaded chunk.
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return point;
        }
        // The top ignores leaves, so the point snaps to the solid top below a canopy.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return Math.abs(top - point.f_82480_) > 4 ? point : new Vec3(point.f_82479_, top + 0.06, point.f_82481_);
    }

    private static Vec3 world(Vec3 anchor, Vec3 axis, Vec3 local) {
        return ChampionsUltimateDefinition.relative(anchor, axis, local);
    }

    /**
     * A flat shock ring on the ground: a faint filled disc under a brighter rim.
     */
    static void groundShock(RenderLevelStageEvent event, Vec3 world, Vec3 camera,
                             double radius, int color, float alpha) {
        // Skips tiny or invisible shocks before touching any render state.
        if (radius <= 0.01 || alpha <= 0.005) {
            return;
        }
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Vec3 c = world.m_82546_(camera);
        Vec3 up = new Vec3(0, 1, 0);
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // The faint disc reaches 0.9 radii at 18 % alpha, under a rim from 0.72 radii to the
            // full radius at 80 %.
            ring(buffer, matrix, c, up, 0.0, radius * 0.9, color, alpha * 0.18f);
            ring(buffer, matrix, c, up, radius * 0.72, radius, color, alpha * 0.8f);
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * A ground glow around a beam's contact point with two rings running outward along the floor.
     */
    private static void groundRings(RenderLevelStageEvent event, Vec3 center, double radius,
                                    int color, float t, float strength) {
        // Draws a flat glow out to 2.2 radii at 32 % strength, then two rings with the same
        // 11.8-tick cycle as the Instant Rush crater rings, lifted 0.04 off the contact.
        if (strength <= 0.005 || radius <= 0.01) {
            return;
        }
        Matrix4f matrix = event.getPoseStack().m_85850_().m_252922_();
        Vec3 c = center.m_82520_(0, 0.04, 0);
        Vec3 up = new Vec3(0, 1, 0);
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // A flat glow under the contact, then the shock running out along the floor.
            ring(buffer, matrix, c, up, 0.0, radius * 2.2, color, strength * 0.32f);
            for (int k = 0; k < 2; k++) {
                // Example: t 160, k 1 gives phase (13.6 + 0.5) % 1 = 0.1, outer 1.92 radii and
                // alpha 0.54 of strength.
                double phase = ((double) t * 0.085 + k * 0.5) % 1.0;
                double outer = radius * (1.6 + 3.2 * phase);
                ring(buffer, matrix, c, up, outer * 0.84, outer, color,
                        (float) (strength * 0.6 * (1.0 - phase)));
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        }
    }

    /**
     * Last tick that spawned particles, shared by rushParticles() and spiritSparks(); only one
     * family plays at a time, so the two do not interfere within a run.
     */
    private static int particleTick = Integer.MIN_VALUE;

    /**
     * Spawns the Instant Rush particles at most once per whole tick, however often frames are
     * drawn.
     */
    private static void rushParticles(float t, Vec3 anchor, Vec3 axis) {
        // Frames inside the same whole tick return here, so particle counts do not depend on frame
        // rate.
        int tick = (int) Math.floor(t);
        if (tick == particleTick) {
            return;
        }
        particleTick = tick;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Landing dust is spawned on the tick equal to the second descent entry.
        if (tick == ChampionsInstantRush.DESCENT[1]) {
            dust(minecraft, world(anchor, axis, ChampionsInstantRush.LANDING), 14);
        }
        double radius = ChampionsInstantRush.explosionRadius(t);
        // Smoke starts at tick 172 and only while the explosion is wider than 0.2.
        if (tick < 172 || radius <= 0.2) {
            return;
        }
        RandomSource random = minecraft.f_91073_.f_46441_;
        Vec3 center = world(anchor, axis, ChampionsInstantRush.explosionCenter(t));
        // Three particles per tick before 200, two before 240, then one.
        int count = tick < 200 ? 3 : tick < 240 ? 2 : 1;
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The square root spreads points evenly over the disc instead of clustering them at
            // the centre; the disc spans 0.55 of the explosion radius.
            double r = Math.sqrt(random.m_188500_()) * radius * 0.55;
            minecraft.f_91073_.m_7106_(ParticleTypes.f_123755_,
                    center.f_82479_ + Math.cos(angle) * r, center.f_82480_ + random.m_188500_() * radius * 0.4,
                    center.f_82481_ + Math.sin(angle) * r, 0, 0.03 + random.m_188500_() * 0.03, 0);
        }
    }

    /**
     * A camera-facing disc whose edge fades to zero, so a flash reads as light rather than a
     * polygon edge.
     */
    private static void glow(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 right, Vec3 up,
                             double radius, int rgb, float alpha) {
        // A 20-segment triangle fan: the centre vertex has the full alpha and the rim zero, so the
        // colour fades linearly outward.
        if (radius <= 0.01 || alpha <= 0.005) {
            return;
        }
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float bl = (rgb & 0xFF) / 255.0f;
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            Vec3 p0 = c.m_82549_(right.m_82490_(Math.cos(a0) * radius)).m_82549_(up.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = c.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            b.m_252986_(m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, bl, alpha).m_5752_();
            b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(r, g, bl, 0.0f).m_5752_();
            b.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(r, g, bl, 0.0f).m_5752_();
        }
    }

    /**
     * A fading flat strip between two points. The side vector is perpendicular to the travel, so
     * the strip tilts with the trajectory instead of following the world axes.
     */
    private static void ribbon(BufferBuilder b, Matrix4f m, Vec3 a, Vec3 e,
                               double radius, int rgb, float alpha) {
        Vec3 along = e.m_82546_(a);
        if (along.m_82556_() < 1.0E-6 || alpha <= 0.005) {
            return;
        }
        // The points are camera-relative, so the midpoint is the view direction to the ribbon;
        // crossing the travel with it gives a side perpendicular to both, and the strip faces the
        // viewer.
        Vec3 side = along.m_82537_(a.m_82549_(e).m_82490_(0.5)).m_82541_().m_82490_(radius);
        if (!Double.isFinite(side.f_82479_)) {
            // Travel parallel to the midpoint direction: no stable side to span.
            return;
        }
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float bl = (rgb & 0xFF) / 255.0f;
        // Bright along the spine, fading to nothing at both side edges.
        Vec3[] q = {a.m_82549_(side), a, e, e.m_82549_(side), a.m_82546_(side), e.m_82546_(side)};
        tri(b, m, q[1], q[2], q[0], r, g, bl, alpha, alpha, 0.0f);
        tri(b, m, q[2], q[3], q[0], r, g, bl, alpha, 0.0f, 0.0f);
        tri(b, m, q[1], q[2], q[4], r, g, bl, alpha, alpha, 0.0f);
        tri(b, m, q[2], q[5], q[4], r, g, bl, alpha, 0.0f, 0.0f);
    }

    /**
     * Writes one triangle whose three vertices get their own alpha, so the colour blends between
     * them.
     */
    private static void tri(BufferBuilder b, Matrix4f m, Vec3 p0, Vec3 p1, Vec3 p2,
                            float r, float g, float bl, float a0, float a1, float a2) {
        b.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_85950_(r, g, bl, a0).m_5752_();
        b.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_85950_(r, g, bl, a1).m_5752_();
        b.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_).m_85950_(r, g, bl, a2).m_5752_();
    }

    /**
     * A flat ring between two radii on an arbitrary plane; with no inner radius it is a filled
     * disc, otherwise the inner edge fades out.
     */
    static void ring(BufferBuilder b, Matrix4f m, Vec3 c, Vec3 normal,
                             double inner, double outer, int rgb, float alpha) {
        // Skips tiny, invisible or normal-less rings; an in-plane basis u, v is then built from
        // the normal.
        if (outer <= 0.01 || alpha <= 0.005 || normal.m_82556_() < 1.0E-6) {
            return;
        }
        Vec3 n = normal.m_82541_();
        // Crossing with the world up axis fails when the normal is nearly vertical, so the x axis
        // is used instead once |n.y| reaches 0.9.
        Vec3 u = Math.abs(n.f_82480_) < 0.9
                ? n.m_82537_(new Vec3(0, 1, 0)).m_82541_()
                : n.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float g = ((rgb >> 8) & 0xFF) / 255.0f;
        float bl = (rgb & 0xFF) / 255.0f;
        int segments = 28;
        // With no inner radius the inner vertices share the full alpha and the ring becomes a
        // solid disc; otherwise they are transparent and the band fades inward.
        float ai = inner <= 0.0 ? alpha : 0.0f;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            Vec3 o0 = c.m_82549_(u.m_82490_(Math.cos(a0) * outer)).m_82549_(v.m_82490_(Math.sin(a0) * outer));
            Vec3 o1 = c.m_82549_(u.m_82490_(Math.cos(a1) * outer)).m_82549_(v.m_82490_(Math.sin(a1) * outer));
            Vec3 i0 = c.m_82549_(u.m_82490_(Math.cos(a0) * inner)).m_82549_(v.m_82490_(Math.sin(a0) * inner));
            Vec3 i1 = c.m_82549_(u.m_82490_(Math.cos(a1) * inner)).m_82549_(v.m_82490_(Math.sin(a1) * inner));
            // Two triangles per segment fill the quad between the inner and outer arcs; 28
            // segments close the circle.
            tri(b, m, i0, o0, o1, r, g, bl, ai, alpha, alpha);
            tri(b, m, i0, o1, i1, r, g, bl, ai, alpha, ai);
        }
    }

    /**
     * Ki lightning sparks around the wolf's body, once per tick, denser at the start and the end
     * of its run.
     */
    private static void spiritSparks(double t, Vec3 anchor, Vec3 axis, Family family) {
        // Sparks run from tick 20 to 164 of the Wolf Fang, once per whole tick through the shared
        // gate.
        if (family != Family.WOLF_FANG || t < 20.0 || t >= 164.0) {
            return;
        }
        int tick = (int) Math.floor(t);
        if (tick == particleTick) {
            return;
        }
        particleTick = tick;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The first 14 ticks and the last 14 ticks of the window flare with five larger sparks; in
        // between two smaller ones.
        boolean flare = t < 34.0 || t >= 150.0;
        int count = flare ? 5 : 2;
        RandomSource random = minecraft.f_91073_.f_46441_;
        // The sparks centre 0.9 above the wolf's path position, around its body.
        Vec3 body = ChampionsUltimateDefinition.relative(anchor, axis, ChampionsWolfFangPath.position(t))
                .m_82520_(0, 0.9, 0);
        int border = ChampionsWave3UltimateChoreography.borderColor(family);
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double speed = 0.03 + random.m_188500_() * 0.05;
            // Spawned on a 0.7 circle around the body with ±0.45 of vertical spread, drifting
            // outward at 0.03–0.08 and rising at 0.02.
            Particle spark = minecraft.f_91061_.m_107370_(MainParticles.KI_LIGHTNING.get(),
                    body.f_82479_ + Math.cos(angle) * 0.7,
                    body.f_82480_ + (random.m_188500_() - 0.5) * 0.9,
                    body.f_82481_ + Math.sin(angle) * 0.7,
                    Math.cos(angle) * speed, 0.02, Math.sin(angle) * speed);
            // Colour and scale apply only when the returned particle is a KiLightningParticle.
            if (spark instanceof KiLightningParticle lightning) {
                lightning.setLightningColor(
                        ((border >> 16) & 0xFF) / 255.0f,
                        ((border >> 8) & 0xFF) / 255.0f,
                        (border & 0xFF) / 255.0f);
                lightning.setLightningScale(flare ? 0.45f : 0.30f);
            }
        }
    }

    /**
     * A horizontal fan: only x and z vary around the centre, the centre has the full alpha and the
     * rim zero; unlike glow() it has no cutoff for tiny radius or alpha.
     */
    private static void disc(BufferBuilder b, Matrix4f m, Vec3 c, double radius,
                             float r, float g, float blue, float alpha) {
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            b.m_252986_(m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, blue, alpha).m_5752_();
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a0) * radius), (float) c.f_82480_,
                    (float) (c.f_82481_ + Math.sin(a0) * radius)).m_85950_(r, g, blue, 0.0f).m_5752_();
            b.m_252986_(m, (float) (c.f_82479_ + Math.cos(a1) * radius), (float) c.f_82480_,
                    (float) (c.f_82481_ + Math.sin(a1) * radius)).m_85950_(r, g, blue, 0.0f).m_5752_();
        }
    }
}
