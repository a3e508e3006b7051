/*
 * Draws the client-side visuals of non-beam cinematic ultimates during the after-entities render
 * stage: impact flashes, the dragon rush dragon, the big bang orb, rush charge orbs and beams, and
 * a spirit orb for the remaining families, with wave 3 families handed to ChampionsWave3Effects.
 * Each frame, render reads the cinematic client state and rebuilds its static scene fields
 * whenever the session id or world epoch changes. It then picks one branch by family and
 * presentation tick. Each branch computes its matrices at once but draws later, through a closure
 * queued on PlayerEffectQueue with the squared camera distance. The sphere, kamehamehaCharge and
 * beam helpers set shader uniforms, draw a shared mesh, and reset the uniforms they changed so the
 * next draw does not inherit them.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.combat.ChampionsBeamPresentation;
import com.dragonminez.champions.combat.ChampionsChargePlacement;
import com.dragonminez.champions.combat.ChampionsDragonFistRework;
import com.dragonminez.champions.combat.ChampionsDragonPath;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateDirection;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2BeamMaterial;
import com.dragonminez.champions.combat.ChampionsWave2Presentation;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Subscribed on the client side only, so render is called for every level render stage and filters
 * the stage itself.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsAuthoredUltimateRenderer {
    /**
     * Texture pairs bound to the detailed shader's PlasmaSampler and CoronaSampler: the plasma and
     * corona pair for charges and cool beams, the final flash pair for warm beams.
     */
    private static final ResourceLocation TEX_PLASMA = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/ultimate/plasma_flow_v1.png");
    private static final ResourceLocation TEX_CORONA = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/ultimate/corona_plumes_v1.png");
    private static final ResourceLocation TEX_FF_FLOW = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/ultimate/final_flash_flow_v1.png");
    private static final ResourceLocation TEX_FF_PLUMES = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/ultimate/final_flash_plumes_v1.png");

    /**
     * Session that the cached scene fields belong to; null after clear, which forces the next
     * frame to reload the scene.
     */
    private static UUID session;
    /**
     * World epoch seen with that session; a change rebuilds the cache even if the session id stays
     * the same.
     */
    private static long epoch;
    /**
     * Scene origin and facing cached at session start; every relative call turns
     * choreography-local points into world points with them.
     */
    private static Vec3 anchor;
    private static Vec3 axis;
    /**
     * Last world point of a held or launched orb; the big bang and spirit branches move on from it
     * after release, so the orb leaves from where it was last drawn.
     */
    private static Vec3 release;
    /**
     * Dragon entity created on the first dragon rush frame that needs it and reused until clear.
     */
    private static ChampionsDragonPresentationEntity dragon;

    private ChampionsAuthoredUltimateRenderer() {}

    /**
     * Drops all cached scene state and the wave 3 effects; called when no non-beam cinematic is
     * active and before a new session's values are loaded.
     */
    public static void clear() {
        session = null;
        release = null;
        axis = null;
        anchor = null;
        dragon = null;
        ChampionsWave3Effects.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the after-entities stage draws; other stages return without touching the cache.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        // A missing level, an inactive cinematic or a beam-family cinematic each reset the cache,
        // so a later session never sees stale anchors or a stale dragon.
        if (mc.f_91073_ == null || !ChampionsCinematicClientState.isActive()
                || ChampionsCinematicClientState.isBeamFamily()) { clear(); return; }
        // A non-living attacker skips the frame but, unlike the checks above, keeps the cache.
        if (!(ChampionsCinematicClientState.attackerEntity() instanceof LivingEntity attacker)) return;
        ChampionsUltimateDefinition d = ChampionsCinematicClientState.definition();
        // Fractional presentation tick including the partial tick; every time window below
        // compares against it.
        float t = ChampionsCinematicClientState.presentationTicks(event.getPartialTick());
        // On a new session or world epoch, clear runs first, then the anchor and axis that the
        // rest of the method depends on are loaded.
        if (!ChampionsCinematicClientState.sessionId().equals(session) || epoch != ChampionsCinematicClientState.worldEpoch()) {
            clear();
            session = ChampionsCinematicClientState.sessionId();
            epoch = ChampionsCinematicClientState.worldEpoch();
            anchor = ChampionsCinematicClientState.sceneAnchor();
            axis = ChampionsCinematicClientState.sceneAxis();
        }
        Vec3 camera = event.getCamera().m_90583_();
        // When KiUltimates.substituiFeixe accepts this definition id, nothing is drawn here,
        // though the cache refresh above has already run.
        if (KiUltimates.substituiFeixe(d.id())) return;
        // Wave 3 families are drawn entirely by ChampionsWave3Effects with the same cached anchor
        // and axis.
        if (ChampionsWave3UltimateChoreography.isWave3(d.family())) {
            ChampionsWave3Effects.render(event, attacker, d, t, anchor, axis, camera);
            return;
        }
        int impact = d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        boolean wave2 = ChampionsWave2UltimateChoreography.isWave2(d.family());
        boolean warm = d.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                || d.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER;
        // The flash window starts at the climax tick and lasts 26 ticks for wave 2 families, else
        // 30 when warm, else 44; dragon rush still sets warm but is excluded from the flash below.
        int impactDuration = wave2 ? 26 : warm ? 30 : 44;
        if (t >= impact && t < impact + impactDuration
                && d.family() != ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            float age = t - impact;
            boolean bigBang = d.family() == ChampionsUltimateDefinition.Family.BIG_BANG;
            Vec3 impactLocal = ChampionsWave2UltimateChoreography.isWave2(d.family())
                    ? ChampionsWave2UltimateChoreography.blastCenter(d.family(), age)
                    : ChampionsUltimateDirection.impact(d.family());
            Vec3 p = ChampionsUltimateDefinition.relative(anchor, axis, impactLocal).m_82546_(camera);
            // Big bang takes its size directly from blastRadius. Other families use a base of 3.8
            // for wave 2, 3.4 when warm, else 12.5, multiplied by (0.12 + 0.88p) for progress p.
            // For the 12.5 base, p = 0 gives 1.5 and p = 1 gives 12.5. The growth span is 8 ticks
            // when warm and 11 otherwise.
            float size = bigBang
                    ? (float) ChampionsWave2UltimateChoreography.blastRadius(d.family(), age)
                    : (wave2 ? 3.8F : warm ? 3.4F : 12.5F)
                    * (float) (0.12 + 0.88 * ChampionsNextUltimateChoreography.progress(age, 0, warm ? 8 : 11));
            // Alpha starts at 0.55 when warm or 0.62 otherwise, and falls as progress runs from
            // age 5 (warm) or 9 up to the end of the window.
            float alpha = (warm ? 0.55F : 0.62F)
                    * (float) (1 - ChampionsNextUltimateChoreography.progress(age, warm ? 5 : 9, impactDuration));
            // The model matrix is built now from the current pose, so the deferred draw places the
            // unit sphere at the camera-relative impact point, scaled by size.
            Matrix4f blast = new Matrix4f(event.getPoseStack().m_85850_().m_252922_()).translate(
                (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_).scale(size);
            PlayerEffectQueue.addCinematicKiAttack(p.m_82556_(), (pose, projection) -> {
                // Infinity flasher uses its own palette at layer 4 even though it is warm; every
                // other family uses the default warm or cool palette.
                if (d.family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER)
                    sphere(blast, projection, t, alpha, true,
                            0xFFFFEF, 0xFFF34C, 0xEDB515, 4F);
                else sphere(blast, projection, t, alpha, warm);
            });
        }
        if (d.family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            // The fist effects draw for the whole dragon rush, but the dragon model only from tick
            // 84 up to 204.
            ChampionsDragonFistEffects.render(event, attacker, d, t, anchor, axis, camera);
            if (t < 84F || t >= 204F) return;
            // Created lazily and kept in the static field, so sample can carry the dragon's state
            // from frame to frame.
            if (dragon == null) dragon = new ChampionsDragonPresentationEntity(mc.f_91073_, attacker);
            // The path distance for this tick gives both the local point and, further down, the
            // flight direction.
            double distance = ChampionsDragonPath.distanceAt(t);
            Vec3 local = ChampionsDragonPath.point(distance);
            Vec3 point = ChampionsUltimateDefinition.relative(anchor, axis, local);
            // While fistLock is above zero, anchored pulls the dragon's point using the path
            // point, the hand socket and the flight fist point.
            if (ChampionsDragonFistRework.fistLock(t) > 0D)
                point = ChampionsDragonFistRework.anchored(t, point, ChampionsCinematicClientState
                                .handSocket(attacker, true, event.getPartialTick()),
                        ChampionsUltimateDefinition.relative(anchor, axis,
                                ChampionsDragonFistRework.flightFist(t)));
            Vec3 direction = ChampionsDragonPath.tangent(distance);
            // Relative with a zero anchor applies only the axis orientation, turning the local
            // tangent into a world direction without any offset.
            Vec3 tangent = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, direction);
            dragon.sample(t, point, tangent);
            Vec3 relative = point.m_82546_(camera);
            // The pose matrix and the current model-view matrix are copied at submission, because
            // the queued closure runs later, when the global matrices may differ.
            Matrix4f base = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
            Matrix4f submittedShaderView = new Matrix4f(RenderSystem.getModelViewMatrix());
            float partial = event.getPartialTick();
            // A local copy pins this dragon instance for the closure, so a clear before the queue
            // flushes cannot null what it draws.
            ChampionsDragonPresentationEntity presentedDragon = dragon;
            PlayerEffectQueue.addCinematicKiAttack(
                    relative.m_82556_(), (ignored, projection) -> {
                        // The closure ignores the queue's pose and rebuilds its own from the
                        // captured matrix, with the normal matrix as the inverse transpose so
                        // lighting follows the copied transform.
                        PoseStack pose = new PoseStack();
                        pose.m_85850_().m_252922_().set(base);
                        pose.m_85850_().m_252943_().set(base).invert().transpose();
                        pose.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
                        // Immediate buffer source on the shared tesselator builder; the batch ends
                        // inside the try block, so the dragon is flushed while both scoped objects
                        // are still open.
                        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(
                                Tesselator.m_85913_().m_85915_());
                        try (ScopedRenderState state = new ScopedRenderState();
                             ScopedModelView view = new ScopedModelView(submittedShaderView)) {
                            mc.m_91290_().m_114382_(presentedDragon)
                                    .m_7392_(presentedDragon, 0F, partial, pose,
                                            buffers, 0xF000F0);
                            buffers.m_109911_();
                        }
                    });
        } else if (d.family() == ChampionsUltimateDefinition.Family.BIG_BANG) {
            // Big bang orb is shown from tick 20 up to 138.
            if (t < 20F || t >= 138F) return;
            // Orb radius is sampled from the sphere.radius timeline track, with 0.18 passed as the
            // fallback.
            double radius = d.timeline().sample("sphere.radius", t, 0.18);
            int fireAt = ChampionsWave2Presentation.release(d.family());
            Vec3 localStart = ChampionsWave2UltimateChoreography.energyOrigin(d.family(), t);
            Vec3 localImpact = ChampionsWave2UltimateChoreography.impact(d.family());
            // Before the release tick the local point is the energy origin; after it, the point is
            // lerped from there toward the impact by projectileProgress.
            Vec3 local = t < fireAt ? localStart : localStart.m_165921_(localImpact,
                    ChampionsWave2UltimateChoreography.projectileProgress(t));
            Vec3 world = ChampionsUltimateDefinition.relative(anchor, axis, local);
            if (t < fireAt) {
                // While the orb is held, its world point is replaced by one in front of the palm
                // along the shoulder-to-palm line, 0.8 radii out. An arm with squared length under
                // 1e-6 uses the palm itself, so a zero vector is never normalized.
                Vec3 palm = ChampionsCinematicClientState.handSocket(attacker, true, event.getPartialTick());
                Vec3 arm = palm.m_82546_(ChampionsCinematicClientState.shoulder(
                        attacker, true, event.getPartialTick()));
                world = arm.m_82556_() < 1.0E-6 ? palm : palm.m_82549_(arm.m_82541_().m_82490_(radius * 0.80D));
                // Saved on every held frame, so the launch starts from the last held spot.
                release = world;
            } else if (release != null) {
                world = release.m_165921_(ChampionsUltimateDefinition.relative(anchor, axis, localImpact),
                        ChampionsWave2UltimateChoreography.projectileProgress(t));
            }
            Vec3 relative = world.m_82546_(camera);
            Matrix4f model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                    .translate((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_)
                    .scale((float) radius);
            // Opacity fades in over ticks 20 to 26.
            float opacity = (float) ChampionsWave2UltimateChoreography.progress(t, 20, 26);
            PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(),
                    (pose, projection) -> sphere(model, projection, t, opacity, false,
                            d.orbVisuals().coreColor(), d.orbVisuals().borderColor(),
                            d.orbVisuals().outlineColor(), 4F));
        } else if (ChampionsWave2UltimateChoreography.isRush(d.family())) {
            // Rush families draw from their charge start until the recovery tick.
            if (t < ChampionsWave2Presentation.chargeStart(d.family())
                    || t >= d.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY)) return;
            Vec3 localStart = ChampionsWave2UltimateChoreography.energyOrigin(d.family(), t);
            Vec3 localEnd = ChampionsWave2UltimateChoreography.beamTarget(d.family(), t);
            double beamProgress = ChampionsWave2UltimateChoreography.beamProgress(d.family(), t);
            Vec3 worldStart = ChampionsUltimateDefinition.relative(anchor, axis, localStart);
            // Both the charge and the beam start at the hand socket.
            worldStart = ChampionsCinematicClientState.handSocket(attacker, true, event.getPartialTick());
            int fireAt = d.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
            if (t < fireAt) {
                double begin = ChampionsWave2Presentation.chargeStart(d.family());
                // Charge radius grows from 0.07 at charge start to 0.36 at the release tick, and
                // alpha fades in over the first 5 ticks.
                double radius = 0.07 + 0.29 * ChampionsWave2UltimateChoreography.progress(t, begin, fireAt);
                float alpha = (float) ChampionsWave2UltimateChoreography.progress(t, begin, begin + 5);
                float flash = (float) ChampionsBeamPresentation.chargeFlash(d, t);
                ChampionsUltimateDefinition.RushVisuals profile = d.rushVisuals();
                // When KiUltimates.cargaDireta returns true, the orbs below are skipped for this
                // frame.
                if (KiUltimates.cargaDireta(d, t, attacker, radius, alpha, event.getPartialTick())) return;
                // One heldOrb call for each placement returned by chargeOrbs; the charge phase
                // ends the frame here, so no beam is drawn before release.
                for (ChampionsChargePlacement.Orb held : ChampionsCinematicClientState.chargeOrbs(
                        attacker, radius, warm, event.getPartialTick()))
                    heldOrb(event, camera, held, t, alpha, flash, warm,
                            profile.coreColor(), profile.borderColor(), profile.outlineColor());
                return;
            }
            Vec3 worldEnd = ChampionsUltimateDefinition.relative(anchor, axis, localEnd);
            // The beam end grows from the hand toward the target by beamProgress, so the beam's
            // length tracks how far it has travelled.
            worldEnd = worldStart.m_165921_(worldEnd, beamProgress);
            Vec3 relativeStart = worldStart.m_82546_(camera);
            Vec3 direction = worldEnd.m_82546_(worldStart);
            // Length is clamped to at least 0.1 so the scaled mesh never collapses.
            float length = (float) Math.max(0.1D, direction.m_82553_());
            // Translate to the start, yaw by atan2(x, z), pitch by minus the elevation angle, then
            // scale. The mesh's local Z, stretched by length, follows the direction, while X and Y
            // take the sampled beam radius.
            Matrix4f model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                    .translate((float) relativeStart.f_82479_, (float) relativeStart.f_82480_, (float) relativeStart.f_82481_)
                    .rotateY((float) Math.atan2(direction.f_82479_, direction.f_82481_))
                    .rotateX((float) -Math.atan2(direction.f_82480_,
                            Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)))
                    .scale((float) d.timeline().sample("beam.radius", t, d.rushVisuals().beamRadius()),
                            (float) d.timeline().sample("beam.radius", t, d.rushVisuals().beamRadius()),
                            length);
            // The beam fades out from 18 ticks after the climax until recovery.
            float opacity = (float) (1 - ChampionsWave2UltimateChoreography.progress(
                    t, d.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX) + 18,
                    d.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY)));
            float beamRadius = (float) d.timeline().sample("beam.radius", t, d.rushVisuals().beamRadius());
            float beamBoost = (float) ChampionsWave2UltimateChoreography.beamBoost(d.family(), t);
            // When KiUltimates.feixeDireto returns true, the default beam below is not queued.
            if (KiUltimates.feixeDireto(d, t, worldStart, worldEnd,
                    ChampionsUltimateDefinition.relative(anchor, axis, localEnd), beamRadius, opacity))
                return;
            PlayerEffectQueue.addCinematicKiAttack(relativeStart.m_82556_(),
                    (pose, projection) -> beam(model, projection, t, opacity, d.rushVisuals(),
                            beamRadius, length, warm, beamBoost));
        } else {
            // The remaining families draw a cool-palette spirit orb from tick 28 up to 332.
            if (t < 28F || t >= 332F) return;
            float radius = (float)d.timeline().sample("sphere.radius", t, 0.12);
            // The boolean passed to handSocket flips at tick 150, the same tick at which the orb
            // switches from held to launched.
            Vec3 hand = ChampionsCinematicClientState.handSocket(
                    attacker, t >= 150F, event.getPartialTick());
            // The orb sits 0.85 above the hand plus its own radius, so a larger orb still clears
            // the hand.
            Vec3 origin = (hand).m_82520_(0, radius + 0.85, 0);
            Vec3 launch = ChampionsUltimateDefinition.relative(
                anchor, axis, ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
            if (t < 150F) {
                // From tick 128 to 150 the held orb slides toward the launch point, and release is
                // kept at that launch point for the next phase.
                origin = origin.m_165921_(launch, ChampionsNextUltimateChoreography.progress(t, 128, 150));
                release = launch;
            } else {
                // Rebuilt here if the held phase never ran in this session, so spiritPosition
                // always gets a start point.
                if (release == null) release = ChampionsUltimateDefinition.relative(
                    anchor, axis, ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
                // After launch, spiritPosition moves the orb from release toward a point 3.4 above
                // the anchor.
                origin = ChampionsNextUltimateChoreography.spiritPosition(
                    t, release, anchor.m_82520_(0, 3.4, 0));
            }
            Vec3 relative = origin.m_82546_(camera);
            Matrix4f model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
                    .translate((float)relative.f_82479_, (float)relative.f_82480_, (float)relative.f_82481_).scale(radius);
            // Fades out over ticks 278 to 290.
            float opacity = (float)(1 - ChampionsNextUltimateChoreography.progress(t, 278, 290));
            PlayerEffectQueue.addCinematicKiAttack(relative.m_82556_(),
                (pose, projection) -> sphere(model, projection, t, opacity, false, 0xDFFFFF, 0x4FF7FF, 0x158CFF, 4F));
        }
    }

    /**
     * Queues one charge orb at its own center and radius; warm rushes draw a plain sphere at layer
     * 0, other rushes the detailed charge.
     */
    static void heldOrb(RenderLevelStageEvent event, Vec3 camera, ChampionsChargePlacement.Orb held,
                                float time, float alpha, float flash, boolean warm,
                                int core, int border, int outline) {
        // Orbs that are tiny or almost transparent are skipped rather than queued.
        if (held.radius() <= 0.01 || alpha <= 0.005) return;
        Vec3 at = held.center().m_82546_(camera);
        float r = (float) held.radius();
        Matrix4f model = new Matrix4f(event.getPoseStack().m_85850_().m_252922_()).translate(
                (float)at.f_82479_, (float)at.f_82480_, (float)at.f_82481_).scale(r);
        PlayerEffectQueue.addCinematicKiAttack(
                    at.m_82556_(),
                    (pose, projection) -> {
                        if (warm) sphere(model, projection, time, alpha, true, core, border, outline, 0F);
                        else kamehamehaCharge(model, projection, time, alpha, flash, r, core, border, outline);
                    });
    }

    /**
     * Draws a charge orb with the detailed beam shader in charge style, falling back to the ki
     * sphere at layer 4 when that shader is missing or a shader pack is in use.
     */
    static void kamehamehaCharge(Matrix4f model, Matrix4f projection, float time, float opacity,
                                         float flash, float radius, int core, int border, int outline) {
        boolean detailed = DMZShaders.ultimateBeamShader != null && !IrisCompat.isShaderPackInUse();
        if (!detailed) {
            sphere(model, projection, time, opacity, false, core, border, outline, 4F);
            return;
        }
        ShaderInstance shader = DMZShaders.ultimateBeamShader;
        try (ScopedRenderState state = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            DMZShaders.resetVanillaKiState(shader);
            // Material uniforms go in first, with radius as both radius and length, warm off and
            // zero boost; the explicit sets after them override any names they share.
            ChampionsWave2BeamMaterial.uniforms(radius, radius, time, false,
                            0D).forEach(
                    (name, value) -> {
                        if (value.length == 4) shader.m_173356_(name).m_5805_(
                                value[0], value[1], value[2], value[3]);
                        else shader.m_173356_(name).m_5985_(value[0]);
                    });
            shader.m_173356_("ultimateProfile").m_5985_(1F);
            shader.m_173356_("ultimateLayer").m_5985_(4F);
            shader.m_173356_("ultimateChargeStyle").m_5985_(1F);
            shader.m_173356_("ultimateFlash").m_5985_(flash);
            shader.m_173356_("ultimateSurgeAge").m_5985_(-1F);
            shader.m_173356_("ultimateFront").m_5985_(-1F);
            shader.m_173356_("ultimateBoost").m_5985_(0F);
            shader.m_173356_("ultimateCrownStrength").m_5985_(0F);
            shader.m_173356_("ultimateCoreScale").m_5985_(1F);
            shader.m_173356_("ultimateSurfaceWarp").m_5985_(1F);
            shader.m_173356_("ultimateBloomStrength").m_5985_(1F);
            shader.m_173356_("ultimateWarmPalette").m_5985_(0F);
            shader.m_173356_("ultimateMaterialFrame").m_5805_(radius, radius, 0F, 1F);
            // Time goes in as raw ticks here, whereas sphere divides by 20.
            shader.m_173356_("time").m_5985_(time);
            shader.m_173356_("ultimatePresentationTicks").m_5985_(time);
            shader.m_173356_("alphaMult").m_5985_(opacity);
            shader.m_173356_("texBlend").m_5985_(0F);
            shader.m_173356_("colorCore").m_5889_(channel(core, 16), channel(core, 8), channel(core, 0));
            shader.m_173356_("colorBorder").m_5889_(channel(border, 16), channel(border, 8), channel(border, 0));
            shader.m_173356_("colorOutline").m_5889_(channel(outline, 16), channel(outline, 8), channel(outline, 0));
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            shader.m_173350_("PlasmaSampler", textures.m_118506_(TEX_PLASMA).m_117963_());
            shader.m_173350_("CoronaSampler", textures.m_118506_(TEX_CORONA).m_117963_());
            shader.m_173356_("ModelViewMat").m_5679_(model);
            shader.m_173356_("ProjMat").m_5679_(projection);
            // The normal matrix is the inverse transpose of the model's 3×3 part, so scaled
            // spheres keep correctly oriented normals.
            shader.m_173356_("NormalMat").m_200759_(new Matrix3f(model).invert().transpose());
            // premultiplied alpha: ONE, ONE_MINUS_SRC_ALPHA
            RenderSystem.blendFunc(1, 771);
            VertexBuffer mesh = KiMeshFactory.getSphereMesh();
            // Binds the shared sphere mesh, then draws it with the given matrices and shader.
            mesh.m_85921_();
            mesh.m_253207_(model, projection, shader);
        } finally {
            // Try-with-resources closes the render state before this block runs. Resetting the
            // charge uniforms here keeps later users of the shared shader from inheriting them
            // even if drawing threw, and the vertex buffer is then unbound.
            shader.m_173356_("ultimateLayer").m_5985_(0F);
            shader.m_173356_("ultimateChargeStyle").m_5985_(0F);
            shader.m_173356_("ultimateFlash").m_5985_(0F);
            shader.m_173356_("ultimateProfile").m_5985_(0F);
            shader.m_173356_("shapeMode").m_5985_(0F);
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Default palettes: warm draws at layer 0, cool at layer 4.
     */
    private static void sphere(Matrix4f model, Matrix4f projection, float time, float opacity, boolean warm) {
        sphere(model, projection, time, opacity, warm, warm ? 0xFFF0A0 : 0xDFFFFF,
                warm ? 0xFFC52E : 0x4FF7FF, warm ? 0xFF6A10 : 0x158CFF, warm ? 0F : 4F);
    }

    /**
     * Draws the unit sphere mesh with the ki 3D shader; when that shader isn't loaded, nothing is
     * drawn.
     */
    static void sphere(Matrix4f model, Matrix4f projection, float time, float opacity, boolean warm,
                               int core, int border, int outline, float layer) {
        ShaderInstance shader = DMZShaders.ki3dShader;
        if (shader == null) return;
        try (ScopedRenderState state = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Spheres cull back faces, whereas beams disable culling.
            RenderSystem.enableCull();
            shader.m_173356_("ultimateProfile").m_5985_(0F);
            shader.m_173356_("shapeMode").m_5985_(0F);
            shader.m_173356_("localPosMode").m_5985_(0F);
            shader.m_173356_("ultimateLayer").m_5985_(layer);
            shader.m_173356_("zCut").m_5985_(-1F);
            shader.m_173356_("zCutFar").m_5985_(100F);
            shader.m_173356_("texBlend").m_5985_(0F);
            shader.m_173356_("colorCore").m_5889_(channel(core, 16), channel(core, 8), channel(core, 0));
            shader.m_173356_("colorBorder").m_5889_(channel(border, 16), channel(border, 8), channel(border, 0));
            shader.m_173356_("colorOutline").m_5889_(channel(outline, 16), channel(outline, 8), channel(outline, 0));
            // Presentation ticks are converted to seconds at 20 ticks per second.
            shader.m_173356_("time").m_5985_(time / 20F);
            shader.m_173356_("alphaMult").m_5985_(opacity);
            shader.m_173356_("NormalMat").m_200759_(new Matrix3f(model).invert().transpose());
            shader.m_173356_("ModelViewMat").m_5679_(model);
            shader.m_173356_("ProjMat").m_5679_(projection);
            VertexBuffer mesh = KiMeshFactory.getSphereMesh();
            mesh.m_85921_();
            mesh.m_253207_(model, projection, shader);
        } finally {
            // Only the layer is reset here; every other uniform this method uses is set on each
            // call before drawing.
            shader.m_173356_("ultimateLayer").m_5985_(0F);
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Extracts one 8-bit channel as a value from 0 to 1. For 0x336699 with shift 8, the channel is
     * 0x66 = 102, giving 0.4.
     */
    private static float channel(int color, int shift) {
        return ((color >> shift) & 0xFF) / 255F;
    }

    /**
     * Unpacks the rush visuals' three colors and forwards everything to the full beam overload.
     */
    private static void beam(Matrix4f model, Matrix4f projection, double time, float opacity,
            ChampionsUltimateDefinition.RushVisuals profile, float radius, float length,
            boolean warm, float boost) {
        beam(model, projection, time, opacity, profile.coreColor(), profile.borderColor(),
                profile.outlineColor(), radius, length, warm, boost);
    }

    /**
     * Draws the beam mesh with the detailed beam shader when it exists and no shader pack is in
     * use, otherwise with the ki 3D shader; with neither available, nothing is drawn.
     */
    static void beam(Matrix4f model, Matrix4f projection, double time, float opacity,
            int core, int border, int outline, float radius, float length,
            boolean warm, float boost) {
        boolean detailed = DMZShaders.ultimateBeamShader != null && !IrisCompat.isShaderPackInUse();
        ShaderInstance shader = detailed ? DMZShaders.ultimateBeamShader : DMZShaders.ki3dShader;
        if (shader == null) return;
        try (ScopedRenderState state = new ScopedRenderState()) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            DMZShaders.resetVanillaKiState(shader);
            shader.m_173356_("colorCore").m_5889_(channel(core, 16), channel(core, 8), channel(core, 0));
            shader.m_173356_("colorBorder").m_5889_(channel(border, 16), channel(border, 8), channel(border, 0));
            shader.m_173356_("colorOutline").m_5889_(channel(outline, 16), channel(outline, 8), channel(outline, 0));
            // The detailed shader takes raw ticks, while the ki shader takes seconds.
            shader.m_173356_("time").m_5985_((float)(detailed ? time : time / 20.0));
            shader.m_173356_("alphaMult").m_5985_(opacity);
            shader.m_173356_("ultimateProfile").m_5985_(detailed ? 1F : 0F);
            // Shape mode is 1 for beams and 0 in sphere; the finally block returns it to 0.
            shader.m_173356_("shapeMode").m_5985_(1F);
            shader.m_173356_("zCut").m_5985_(-1F);
            shader.m_173356_("zCutFar").m_5985_(2F);
            shader.m_173356_("ModelViewMat").m_5679_(model);
            shader.m_173356_("ProjMat").m_5679_(projection);
            shader.m_173356_("NormalMat").m_200759_(new Matrix3f(model).invert().transpose());
            // Detailed beams get the material uniforms and textures, plus the same ONE,
            // ONE_MINUS_SRC_ALPHA blend used for charges in place of the default blend set above.
            // The fallback only receives boost, as both boost and crown strength.
            if (detailed) { configureBeam(shader, radius, length, time, warm, boost);
                RenderSystem.blendFunc(1, 771); }
            else { shader.m_173356_("ultimateBoost").m_5985_(boost);
                shader.m_173356_("ultimateCrownStrength").m_5985_(boost); }
            VertexBuffer mesh = KiMeshFactory.getUltimateMesh();
            mesh.m_85921_(); mesh.m_253207_(model, projection, shader);
            // second pass at unit scale for the beam mouth
            if (detailed && warm) { Matrix4f mouth = new Matrix4f(model)
                    .scale(1F / radius, 1F / radius, 1F / length);
                // Only detailed warm beams get this pass. Dividing by radius and length cancels
                // the model scale, and layer 5 with its own material frame and normal matrix is
                // applied before the same bound mesh is drawn again.
                shader.m_173356_("ultimateLayer").m_5985_(5F);
                shader.m_173356_("ultimateMaterialFrame").m_5805_(radius, 0.34F, 0F, 1F);
                shader.m_173356_("NormalMat").m_200759_(new Matrix3f(mouth).invert().transpose());
                mesh.m_253207_(mouth, projection, shader); }
        } finally {
            // Resets surge age, layer, warm palette, profile and shape mode on whichever shader
            // was used, then unbinds the mesh.
            shader.m_173356_("ultimateSurgeAge").m_5985_(-1F);
            shader.m_173356_("ultimateLayer").m_5985_(0F);
            shader.m_173356_("ultimateWarmPalette").m_5985_(0F);
            shader.m_173356_("ultimateProfile").m_5985_(0F);
            shader.m_173356_("shapeMode").m_5985_(0F);
            VertexBuffer.m_85931_();
        }
    }

    /**
     * Pushes every entry of the beam material map, four-value entries as vec4 and the rest by
     * their first value. It then binds the final flash textures for warm beams or the plasma and
     * corona pair otherwise.
     */
    private static void configureBeam(ShaderInstance shader, float radius, float length, double time,
            boolean warm, float boost) {
        ChampionsWave2BeamMaterial.uniforms(
                        radius, length, time, warm, boost)
                .forEach((name, value) -> {
                    if (value.length == 4) shader.m_173356_(name).m_5805_(value[0],
                            value[1], value[2], value[3]);
                    else shader.m_173356_(name).m_5985_(value[0]);
                });
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        shader.m_173350_("PlasmaSampler", textures.m_118506_(warm
                ? TEX_FF_FLOW : TEX_PLASMA).m_117963_());
        shader.m_173350_("CoronaSampler", textures.m_118506_(warm
                ? TEX_FF_PLUMES : TEX_CORONA).m_117963_());
    }
}
