/*
 * Holds, on the client, the one ultimate-attack cinematic the server streams as
 * ChampionsCinematicStateS2C packets, and turns it into smooth visuals. accept checks each packet,
 * resets per-session state when a new session starts, records a snapshot and places the two
 * participants. tick runs once per client tick: it drops stale or level-mismatched scenes, moves a
 * smoothed presentation clock toward the received scene time, fires timeline cues as particles and
 * sounds, and starts the charge and boost sounds. Render code reads presentationTicks, pairs
 * presentActors with restoreActors around each frame, feeds captured hand poses and queries aura
 * values. All fields are static, so every caller shares a single scene, and clear wipes it.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.aura.ChampionsAuraMath;
import com.dragonminez.champions.combat.ChampionsChargePlacement;
import com.dragonminez.champions.combat.ChampionsCinematicBeam;
import com.dragonminez.champions.combat.ChampionsCinematicMotion;
import com.dragonminez.champions.combat.ChampionsCinematicPower;
import com.dragonminez.champions.combat.ChampionsCinematicTimeline;
import com.dragonminez.champions.combat.ChampionsInstantRush;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateDirection;
import com.dragonminez.champions.combat.ChampionsUltimatePacing;
import com.dragonminez.champions.combat.ChampionsUltimateRealTime;
import com.dragonminez.champions.combat.ChampionsUltimateSceneClock;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2Presentation;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.ameaca.client.InvestidaCliente;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemAuraClient;
import com.dragonminez.champions.network.ChampionsCinematicStateS2C;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.particles.KiExplosionSplashParticle;
import com.dragonminez.common.init.particles.KiLightningParticle;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Everything is static and client-only, so at most one cinematic is held at a time; a packet for
 * another session replaces it unless the local player is locked in the current one.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionsCinematicClientState {
    /**
     * tick clears the scene once this many client ticks pass with no accepted packet.
     */
    private static final int CLIENT_STALE_TIMEOUT_TICKS = 40;
    /**
     * accept lets elapsedTicks run past durationTicks by at most this much before it rejects a
     * packet.
     */
    private static final int PACKET_ORDER_GRACE_TICKS = 4;
    /**
     * Newest accepted packet; null means no scene. isActive also needs the packet's active flag.
     */
    private static ChampionsCinematicStateS2C state;
    /**
     * Level the state arrived in; tick clears the scene when the client level differs, and
     * ownsPose and presentActors compare against it.
     */
    private static ClientLevel stateLevel;
    /**
     * Counts only ticks in which both player and level exist; compared with lastPacketTick for
     * staleness and prediction.
     */
    private static long clientTicks;
    /**
     * Scene ticks advanced per client tick, smoothed and clamped to 0.25..1.25 by sampleSceneRate,
     * or copied from CLOCK in real-time mode.
     */
    private static double sceneRate = 1D;
    /**
     * Sliding window of the last eleven authoritative runtime samples, newest in the last slot.
     */
    private static final double[] RATE_SAMPLES = new double[11];
    /**
     * Count of filled slots in RATE_SAMPLES, capped at the array length.
     */
    private static int rateSamples;

    /**
     * Shifts the window left by one slot and appends the new sample. With fewer than five samples
     * the rate is left unchanged. Span is the sample count minus one, so the oldest filled slot is
     * always read. Example: samples 0, 0.5, 1, 1.5, 2 give a measured 0.5 per tick, and a current
     * rate of 1 becomes 1*0.8 + 0.5*0.2 = 0.9.
     */
    private static void sampleSceneRate(double authoritativeRuntime) {
        System.arraycopy(RATE_SAMPLES, 1, RATE_SAMPLES, 0, RATE_SAMPLES.length - 1);
        RATE_SAMPLES[RATE_SAMPLES.length - 1] = authoritativeRuntime;
        if (rateSamples < RATE_SAMPLES.length) rateSamples++;
        if (rateSamples < 5) return;
        int span = rateSamples - 1;
        double measured = (RATE_SAMPLES[RATE_SAMPLES.length - 1]
                - RATE_SAMPLES[RATE_SAMPLES.length - 1 - span]) / span;
        sceneRate = Math.max(0.25D, Math.min(1.25D, sceneRate * 0.8D + measured * 0.2D));
    }

    /**
     * Also resets CLOCK, so both pacing modes restart from a rate of 1.
     */
    private static void resetSceneRate() {
        sceneRate = 1D;
        rateSamples = 0;
        CLOCK.reset();
    }

    /**
     * Read once when the class loads; from then on it picks between CLOCK-driven pacing and the
     * sampled rate with the fixed lag.
     */
    private static final boolean REAL_TIME = ChampionsUltimateRealTime.enabled();
    private static final ChampionsUltimateSceneClock CLOCK = new ChampionsUltimateSceneClock();
    /**
     * In non-real-time mode the presentation aims to trail the received scene time by this many
     * ticks.
     */
    private static final double SCENE_LAG = 2.5D;
    /**
     * System.nanoTime of the last snapshot that carried a new tick; zero means none since the
     * session started.
     */
    private static long newestStateNanos;

    private static double sceneLag() {
        return REAL_TIME ? CLOCK.lag() : SCENE_LAG;
    }

    /**
     * Estimates the scene tick reached by now. It starts from the newest snapshot and adds the
     * wall time since it arrived, converted at 50 ms per tick, scaled by sceneRate and capped at
     * four ticks. Example: 100 ms at rate 1 adds 2 ticks. Without a snapshot it returns the
     * argument unchanged. In non-real-time mode the result never runs ahead of the authoritative
     * value.
     */
    private static double receivedTicks(double authoritative) {
        Snapshot newest = SNAPSHOTS.peekLast();
        if (newest == null || newestStateNanos == 0L) return authoritative;
        double since = (System.nanoTime() - newestStateNanos) / 50_000_000D * sceneRate;
        if (REAL_TIME) {
            return ChampionsUltimatePacing.advance(definition().family(), newest.tick(), Math.min(4D, since));
        }
        return Math.min(authoritative,
                ChampionsUltimatePacing.advance(definition().family(), newest.tick(), Math.min(4D, since)));
    }

    /**
     * Set to clientTicks on every accepted packet and compared against clientTicks for staleness.
     */
    private static long lastPacketTick = Long.MIN_VALUE;
    /**
     * One charge sound per session; null means none is playing, so tick starts it only once.
     */
    private static ChampionsCinematicChargeSound chargeSound;
    private static ChampionsGenkiBoostSound boostSound;
    /**
     * Smoothed scene time in ticks. It is advanced only in tick and never moves backwards within a
     * session.
     */
    private static double presentationTime;
    /**
     * Highest value presentationTicks has returned, so rendered time never steps back between
     * frames.
     */
    private static double lastPresentedTime;
    /**
     * Server elapsed tick of the first IMPACT packet in this session; -1 until then.
     */
    private static int impactAt = -1;
    /**
     * Camera points frozen when the impact packet arrives, so the camera stops tracking the moving
     * victim.
     */
    private static Vec3 impactCameraAttacker;
    private static Vec3 impactCameraVictim;
    private static boolean releasePresented;
    private static boolean impactPresented;
    /**
     * Victim position raised to chest height when impact is first seen.
     */
    private static Vec3 confirmedImpact;
    /**
     * Hit-stop deadline: while System.nanoTime is below it, presentationTime and the partial-tick
     * advance both stop.
     */
    private static long holdUntilNanos;
    private static boolean preparationPresented;
    /**
     * Highest teleport serial already shown, so each teleport effect plays once.
     */
    private static int lastTeleportSerial;
    /**
     * Walks the definition's timeline and hands each cue to advanceEffects once as time passes it.
     */
    private static ChampionsUltimateTimeline.Cursor effectCursor;
    /**
     * Cue names already handled this session; Set.add returning false makes animationCue drop
     * repeats.
     */
    private static final Set<String> animationCues = new HashSet<>();
    // Last captured hand poses of the attacker and the energy socket derived from them.
    private static Vec3 handSocket, leftHand, rightHand, leftShoulder, rightShoulder;
    /**
     * Actor position at capture time; freshHands drops the captured poses once the actor has moved
     * away from it.
     */
    private static Vec3 handActorPosition;
    /** Level time of the last hand capture. */
    private static long handAt;
    /** Level seen on the last tick; a change bumps the world epoch. */
    private static ClientLevel epochLevel;
    /** Incremented whenever the client level changes. */
    private static long worldEpoch;

    /** Records the attacker's hand positions for this frame. */
    public static void captureHands(Entity actor, Vec3 left, Vec3 right) {
        // Same capture without shoulder pivots, so shoulder later falls back to its estimate.
        captureHands(actor, left, right, null, null);
    }

    /**
     * Only the attacker while it owns its pose can record hands, and both hands must be given. The
     * socket point comes from the family's choreography. It is dropped if it lies farther than
     * max(4, 2.5 x height) from the actor's box centre; for a 1.8-tall actor that is 4.5 blocks,
     * squared 20.25. Non-finite pivots are stored as null. The level time is stored so freshHands
     * accepts the capture only for one tick.
     */
    public static void captureHands(Entity actor, Vec3 left, Vec3 right, Vec3 leftPivot, Vec3 rightPivot) {
        if (!ownsAttackerPose(actor) || left == null || right == null) return;
        Vec3 midpoint = ChampionsNextUltimateChoreography.energySocket(definition().family(), left, right);
        // Reject non-finite sockets and sockets far away from the actor.
        if (!valid(midpoint)
                || midpoint.m_82557_(actor.m_20191_().m_82399_()) > Math.pow(Math.max(4D, actor.m_20206_() * 2.5D), 2D)) {
            return;
        }
        handSocket = midpoint;
        leftHand = left;
        rightHand = right;
        leftShoulder = valid(leftPivot) ? leftPivot : null;
        rightShoulder = valid(rightPivot) ? rightPivot : null;
        handActorPosition = actor.m_20182_();
        handAt = actor.m_9236_().m_46467_();
    }

    /**
     * The anchor energy sockets pin themselves to: the captured hand socket while fresh,
     * otherwise a family-specific fallback.
     */
    public static Vec3 handSocket(Entity actor, boolean firing, float partialTick) {
        // Fallback when hands are stale. Beam families ask the definition's visuals. Others place
        // the point at 0.72 of the height and 0.65 forward while firing, or 1.1 of the height and
        // 0.1 forward while at rest.
        Vec3 fallback = isBeamFamily()
                ? definition().visuals().socket(
                actor.m_20318_(partialTick),
                actor.m_146908_(), actor.m_146909_(),
                actor.m_20206_(), firing)
                : actor.m_20318_(partialTick)
                .m_82520_(0D, actor.m_20206_() * (firing ? 0.72D : 1.1D), 0D)
                .m_82549_(actor.m_20252_(partialTick).m_82490_(firing ? 0.65D : 0.1D));
        // Dragon Rush overrides this with a point at 0.67 of the height, 0.55 forward and 0.35 of
        // the width to the right. The right vector is the horizontal perpendicular (-z, 0, x) of
        // the look direction.
        if (definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            Vec3 forward = actor.m_20252_(partialTick);
            Vec3 right = new Vec3(-forward.f_82481_, 0D, forward.f_82479_).m_82541_();
            fallback = actor.m_20318_(partialTick).m_82520_(0D, actor.m_20206_() * 0.67D, 0D)
                    .m_82549_(forward.m_82490_(0.55D)).m_82549_(right.m_82490_(actor.m_20205_() * 0.35D));
        }
        // Wave 2 offsets the actor by the choreography's energy origin minus the attacker's own
        // choreography position, turned onto the scene axis and scaled by height/1.8 (at least
        // 0.5). Example: a 3.6-tall actor doubles the offset.
        if (ChampionsWave2UltimateChoreography.isWave2(definition().family())) {
            double t = presentationTicks(partialTick);
            Vec3 offset = ChampionsWave2UltimateChoreography.energyOrigin(definition().family(), t)
                    .m_82546_(ChampionsWave2UltimateChoreography.attackerPosition(definition().family(), t));
            fallback = ChampionsUltimateDefinition.relative(actor.m_20318_(partialTick), sceneAxis(),
                    offset.m_82490_(Math.max(0.5D, actor.m_20206_() / 1.8D)));
        }
        // Wave 3 takes the same path with its own choreography; when a family matches several
        // branches, the last one wins.
        if (ChampionsWave3UltimateChoreography.isWave3(definition().family())) {
            double t = presentationTicks(partialTick);
            Vec3 offset = ChampionsWave3UltimateChoreography.energyOrigin(definition().family(), t)
                    .m_82546_(ChampionsWave3UltimateChoreography.attackerPosition(
                            definition().family(), t));
            fallback = ChampionsUltimateDefinition.relative(actor.m_20318_(partialTick), sceneAxis(),
                    offset.m_82490_(Math.max(0.5D, actor.m_20206_() / 1.8D)));
        }
        return freshHands(actor) ? handSocket : fallback;
    }

    /**
     * Fresh means captured at most one level tick ago and the actor has moved less than about 0.32
     * blocks (squared 0.1) since then.
     */
    private static boolean freshHands(Entity actor) {
        return handSocket != null && ownsAttackerPose(actor)
                && actor.m_9236_().m_46467_() - handAt <= 1L
                && actor.m_20182_().m_82557_(handActorPosition) <= 0.1D;
    }

    /** One live hand position - the honest source for oriented charge weapons. */
    public static Vec3 handSide(Entity actor, boolean right, float partialTick) {
        // Fresh captured hands are returned as they are.
        if (freshHands(actor) && leftHand != null && rightHand != null) {
            return right ? rightHand : leftHand;
        }
        // Otherwise the two sides sit 0.30 blocks either side of the firing socket, on the
        // horizontal perpendicular of the scene axis; the axis is replaced by +z when it has no
        // horizontal part.
        Vec3 center = handSocket(actor, true, partialTick);
        Vec3 axis = sceneAxis();
        Vec3 side = new Vec3(-axis.f_82481_, 0D, axis.f_82479_);
        side = side.m_82556_() < 1.0E-8D ? new Vec3(0D, 0D, 1D) : side.m_82541_();
        return center.m_82549_(side.m_82490_(right ? 0.30D : -0.30D));
    }

    /**
     * Shoulder pivot for one side: the captured pivot while fresh, otherwise an estimate from
     * the actor's look direction and size.
     */
    public static Vec3 shoulder(Entity actor, boolean right, float partialTick) {
        // Only used when both captured pivots are present and fresh; one missing pivot sends both
        // sides to the estimate.
        if (freshHands(actor) && leftShoulder != null && rightShoulder != null) {
            return right ? rightShoulder : leftShoulder;
        }
        // The estimate sits at 0.72 of the height and 0.45 of the width to each side of the look
        // direction; looking straight up or down falls back to the x axis.
        Vec3 forward = actor.m_20252_(partialTick);
        Vec3 side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        side = side.m_82556_() < 1.0E-8D ? new Vec3(1D, 0D, 0D) : side.m_82541_();
        return actor.m_20318_(partialTick).m_82520_(0D, actor.m_20206_() * 0.72D, 0D)
                .m_82549_(side.m_82490_((right ? 1D : -1D) * actor.m_20205_() * 0.45D));
    }

    /** Charge emitters for the pose the actor is actually holding - see ChampionsChargePlacement. */
    public static List<ChampionsChargePlacement.Orb> chargeOrbs(Entity actor, double radius,
                                                                boolean split, float partialTick) {
        // Needs fresh captured hands. Otherwise it returns one orb at the resting socket, with its
        // radius capped at 0.55.
        if (freshHands(actor) && leftHand != null && rightHand != null) {
            // Shoulders from the capture, not a fixed scene offset: where the energy forms
            // follows where the arms are.
            Vec3 shoulders = shoulder(actor, false, partialTick)
                    .m_165921_(shoulder(actor, true, partialTick), 0.5D);
            return ChampionsChargePlacement.place(shoulders, leftHand,
                    rightHand, radius, split);
        }
        return List.of(new ChampionsChargePlacement.Orb(
                handSocket(actor, false, partialTick), Math.min(radius, 0.55D)));
    }

    /**
     * Sessions the server has ended, in insertion order and capped at 128. Late active packets for
     * them are ignored. clear does not empty it.
     */
    private static final LinkedHashSet<UUID> ended = new LinkedHashSet<>();

    private ChampionsCinematicClientState() {
    }

    /**
     * Runs once per client tick. An epoch bump comes first so the beam afterimage is told about
     * level changes even when the scene is cleared in the same tick.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any level change opens a new world epoch.
        if (minecraft.f_91073_ != epochLevel) {
            epochLevel = minecraft.f_91073_;
            worldEpoch++;
            ChampionsBeamAfterimage.onWorldEpoch(worldEpoch);
        }
        // With no player or level the scene is cleared every tick and the tick counter stops.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        clientTicks++;
        // Staleness: the level changed since the state arrived, or 40 ticks passed without a
        // packet.
        if (state != null && (stateLevel != minecraft.f_91073_
                || clientTicks - lastPacketTick > CLIENT_STALE_TIMEOUT_TICKS)) {
            clear();
        }
        // Read after the stale check, so a scene cleared above yields zero and skips the blocks
        // below.
        int elapsed = elapsedTicks();
        if (isActive()) {
            // The Spirit Bomb boost sound starts once inside elapsed ticks 234..277; the null
            // check keeps it from restarting.
            if (definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB
                    && elapsed >= 234 && elapsed < 278 && boostSound == null) {
                boostSound = new ChampionsGenkiBoostSound(sessionId());
                minecraft.m_91106_().m_120367_(boostSound);
            }
        }
        if (isActive()) {
            double authoritative = elapsedTicks();
            // Real-time mode takes the clock's measured rate; otherwise the pacing runtime of the
            // predicted tick feeds the sliding rate sample.
            if (REAL_TIME) {
                sceneRate = CLOCK.rate();
            } else {
                sampleSceneRate(ChampionsUltimatePacing.runtime(
                        definition().family(), authoritative));
            }
            // New time is the old time advanced by sceneRate plus a correction toward the received
            // time minus the lag. In non-real-time mode the correction is a tenth of the gap,
            // clamped to ±0.2. Example: received 50, lag 2.5, presented 45 gives 0.25, clamped to
            // 0.2. During hit-stop the time holds. The result is capped at the duration and never
            // lower than before.
            presentationTime = Math.max(presentationTime, Math.min(state.durationTicks(),
                    System.nanoTime() < holdUntilNanos ? presentationTime
                            : ChampionsUltimatePacing.advance(definition().family(),
                            presentationTime, sceneRate)
                            + (REAL_TIME ? ChampionsUltimateSceneClock.correction(presentationTime, sceneRate,
                            receivedTicks(authoritative) - sceneLag())
                            : Math.max(-0.2D, Math.min(0.2D,
                            (receivedTicks(authoritative) - SCENE_LAG - presentationTime) * 0.1D)))));
            // Cues fire before entities are placed, using the time just advanced.
            advanceEffects(minecraft);
            applyPresentation(state, minecraft);
            // Release counts as presented only once both the server and the local presentation
            // have reached the RELEASE cue.
            if (!releasePresented && state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RELEASE)
                    && presentationTicks(0F) >= cueTick(ChampionsUltimateTimeline.Kind.RELEASE)) {
                releasePresented = true;
            }
            // Reaching the impact tick starts a 75 ms hit-stop, once per session.
            if (!impactPresented && impactAt >= 0 && presentationTicks(0F) >= impactAt) {
                impactPresented = true;
                holdUntilNanos = System.nanoTime() + 75_000_000L;
            }
        }
        // The charge sound plays from charge start (wave 2's own start, else the CHARGE cue) until
        // RELEASE, only for families with a charge voice, and once per session.
        if (isActive() && elapsed >= (ChampionsWave2UltimateChoreography.isWave2(definition().family())
                ? ChampionsWave2Presentation.chargeStart(definition().family())
                : cueTick(ChampionsUltimateTimeline.Kind.CHARGE))
                && elapsed < cueTick(ChampionsUltimateTimeline.Kind.RELEASE)
                && chargeSound == null && ChampionsCinematicChargeSound.hasChargeVoice(definition().family())) {
            chargeSound = new ChampionsCinematicChargeSound(sessionId());
            minecraft.m_91106_().m_120367_(chargeSound);
        }
    }

    /**
     * Ingests one server packet; the order of steps matters because later steps read fields set by
     * earlier ones.
     */
    public static void accept(ChampionsCinematicStateS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Malformed values must never reach vector or camera math.
        if (packet == null || packet.session() == null || minecraft.f_91073_ == null
                || packet.phase() == null || packet.phase().length() > 48
                || ChampionsUltimateAttacks.definition(packet.definitionId()) == null
                || packet.teleportSerial() < 0 || packet.teleportSerial() > 128
                || !valid(packet.teleportFrom())
                || packet.elapsedTicks() < 0 || packet.durationTicks() < 0
                || packet.durationTicks() > 2400 || packet.elapsedTicks() > packet.durationTicks() + PACKET_ORDER_GRACE_TICKS
                || !valid(packet.attackerPosition()) || !valid(packet.victimPosition())
                || !valid(packet.sceneAnchor())
                || !valid(packet.sceneAxis())
                || packet.sceneAxis().m_82556_() < 0.5D || packet.sceneAxis().m_82556_() > 1.5D
                || !Float.isFinite(packet.attackerYaw()) || !Float.isFinite(packet.attackerPitch())
                || !Float.isFinite(packet.victimYaw()) || !Float.isFinite(packet.victimPitch())) return;
        // The phase name is at most 48 characters, teleport serial 0..128, duration at most 2400
        // ticks, elapsed at most duration + 4, and the scene axis squared length within 0.5..1.5,
        // roughly unit length. An end packet records the session and clears the scene if it is
        // current or none is held. The beam afterimage is kept once presentation reached CLIMAX.
        if (!packet.active()) {
            ended.add(packet.session());
            while (ended.size() > 128) ended.remove(ended.iterator().next());
            if (state == null || packet.session().equals(state.session())) {
                clear(presentationTime >= cueTick(ChampionsUltimateTimeline.Kind.CLIMAX));
            }
            return;
        }
        // Active packets of a session already ended are dropped, so a late packet cannot restart
        // it.
        if (ended.contains(packet.session())) return;
        // Within one session and level, packets with a lower elapsed tick or teleport serial, or a
        // different definition, are dropped. An equal elapsed tick passes, and recordSnapshot
        // replaces the snapshot.
        if (state != null && stateLevel == minecraft.f_91073_ && packet.session().equals(state.session())
                && (packet.elapsedTicks() < state.elapsedTicks()
                || packet.teleportSerial() < state.teleportSerial()
                || !packet.definitionId().equals(state.definitionId()))) return;
        // While the local player is locked into a scene, packets for any other session are
        // ignored; being locked implies state is not null.
        if (isLocalControlLocked() && !packet.session().equals(state.session())) return;
        // Changing session stops the old charge sound so the new one can start fresh in tick.
        if (state != null && !packet.session().equals(state.session()) && chargeSound != null) {
            minecraft.m_91106_().m_120399_(chargeSound);
            chargeSound = null;
        }
        boolean newSession = state == null || !packet.session().equals(state.session());
        if (newSession) {
            if (boostSound != null) minecraft.m_91106_().m_120399_(boostSound);
            boostSound = null;
            ChampionsCinematicNpcPose.clear();
            animationCues.clear();
            preparationPresented = false;
            lastTeleportSerial = 0;
        }
        // Presentation starts one lag behind the packet, never below zero. Example: joining at
        // elapsed 100 without real time starts at 97.5.
        if (newSession) {
            resetSceneRate();
            presentationTime = Math.max(0D, packet.elapsedTicks() - sceneLag());
            lastPresentedTime = presentationTime;
            impactAt = -1;
            holdUntilNanos = 0L;
            victimYawShown = Float.NaN;
            attackerYawShown = Float.NaN;
            localFrom = null;
            resetSceneRate();
            impactPresented = false;
            confirmedImpact = null;
            impactCameraVictim = null;
            impactCameraAttacker = null;
            handSocket = null;
            // Joining after the RELEASE cue marks release as already presented, so its impact
            // frame does not replay.
            releasePresented = packet.elapsedTicks()
                    > ChampionsUltimateAttacks.definition(packet.definitionId())
                    .timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        }
        // Only the first IMPACT packet sets impactAt; later ones keep the original tick.
        boolean newImpact = "IMPACT".equals(packet.phase()) && impactAt < 0;
        if (newImpact) impactAt = packet.elapsedTicks();
        // Each higher serial plays one teleport effect from teleportFrom to the new attacker
        // position, using the attacker's height or 1.8 when it is not loaded.
        if (packet.teleportSerial() > lastTeleportSerial) {
            Entity actor = minecraft.f_91073_.m_6815_(packet.attackerEntityId());
            // Instant Rush presents its own travel, so it gets no teleport effect here.
            ChampionsUltimateDefinition rushing =
                    ChampionsUltimateAttacks.definition(packet.definitionId());
            if (rushing == null
                    || rushing.family() != ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
                ChampionsCinematicWorldEffects.teleport(packet.teleportFrom(), packet.attackerPosition(),
                        actor == null ? 1.8F : actor.m_20206_());
            }
            lastTeleportSerial = packet.teleportSerial();
        }
        // Snapshots from the previous session are cleared before the new one is recorded, so
        // interpolation never spans two sessions.
        if (newSession) {
            SNAPSHOTS.clear();
            newestStateNanos = 0L;
        }
        recordSnapshot(packet);
        // State is set here because the steps below call definition(), victimEntity() and
        // attackerPosition(), which all read it.
        state = packet;
        if (newSession) {
            CombatITClient.captured(
                    packet.attackerEntityId());
            CombatITClient.captured(
                    packet.victimEntityId());
        }
        stateLevel = minecraft.f_91073_;
        lastPacketTick = clientTicks;
        if (newSession) {
            // A fresh cursor is moved to the packet's elapsed tick with a no-op handler.
            effectCursor = new ChampionsUltimateTimeline.Cursor();
            effectCursor.advance(definition().timeline(), packet.elapsedTicks(),
                    // Cues that passed before this client joined the scene are skipped.
                    cue -> {});
        }
        // Only on session start.
        if (newSession && victimEntity() instanceof LivingEntity victim) {
            // Start the victim's hurt animation.
            victim.f_20916_ = 8;
            victim.f_20917_ = 8;
        }
        // The camera points and the confirmed hit point are frozen from where the actors are shown
        // at the impact packet.
        if (newImpact) {
            impactCameraAttacker = attackerPosition();
            impactCameraVictim = victimPosition();
            confirmedImpact = packet.victimPosition().m_82520_(0D,
                    victimEntity() == null ? 1.15D : victimEntity().m_20206_() * 0.64D, 0D);
        }
        // Entities are placed straight away, then the beam clash camera re-reads the new state.
        applyPresentation(packet, minecraft);
        BeamClashCinematicCamera.refresh();
    }

    /**
     * Gives the scene time to render at, and never returns less than an earlier frame got.
     */
    public static float presentationTicks(float partialTick) {
        if (!isActive()) return 0F;
        // presentationTime plus the partial tick scaled by sceneRate, with no partial advance
        // during hit-stop, capped at the duration.
        double time = Math.min(state.durationTicks(), ChampionsUltimatePacing.advance(
                definition().family(), presentationTime,
                System.nanoTime() < holdUntilNanos ? 0D : partialTick * sceneRate));
        // Time stops 0.001 before the first TELEPORT or RELEASE cue in cue order that the server
        // has not reached, so those beats wait for server confirmation.
        for (ChampionsUltimateTimeline.Cue cue : definition().timeline().cues()) {
            if ((cue.kind() == ChampionsUltimateTimeline.Kind.TELEPORT
                    || cue.kind() == ChampionsUltimateTimeline.Kind.RELEASE)
                    && cue.tick() > state.elapsedTicks()) {
                time = Math.min(time, cue.tick() - 0.001D);
                break;
            }
        }
        // Prediction may run four paced ticks past the last received elapsed tick. From RECOVERY
        // on it may run to the end of the scene.
        double predictionLimit = ChampionsUltimatePacing.advance(
                definition().family(), state.elapsedTicks(), 4D);
        if (presentationTime >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            predictionLimit = state.durationTicks();
        }
        double presented = Math.max(0D, Math.min(time, predictionLimit));
        // Portrait rendering reads the time without raising lastPresentedTime, so the extra render
        // pass cannot push the main view forward.
        if (PortraitRenderContext.active()) return (float) Math.max(lastPresentedTime, presented);
        lastPresentedTime = Math.max(lastPresentedTime, presented);
        return (float) lastPresentedTime;
    }

    /**
     * Beam families, or no active scene, use a decay over eight ticks after impact: age 0 gives 1,
     * age 2 gives e^-1.1, about 0.33. Before impact or past eight ticks it gives 0. Other families
     * take the pulse from their choreography.
     */
    public static float impactPulse(float partialTick) {
        if (!isActive() || isBeamFamily()) {
            if (impactAt < 0) return 0F;
            double age = presentationTicks(partialTick) - impactAt;
            return age < 0D || age > 8D ? 0F : (float) Math.exp(-age * 0.55D);
        }
        double time = presentationTicks(partialTick);
        return (float) (ChampionsWave2UltimateChoreography.isWave2(definition().family())
                ? ChampionsWave2UltimateChoreography.impactPulse(definition().family(), time)
                : ChampionsNextUltimateChoreography.cameraPulse(definition().family(), time));
    }

    public static boolean ownsPose(Entity entity) {
        entity = ChampionsCinematicNpcPose.host(entity);
        return entity != null && isActive() && stateLevel == entity.m_9236_()
                && state.elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)
                && ((entity.m_19879_() == state.attackerEntityId()
                && entity.m_20148_().equals(state.attackerUuid()))
                || (entity.m_19879_() == state.victimEntityId()
                && entity.m_20148_().equals(state.victimUuid())));
    }

    /**
     * Whether an actor's model is hidden this frame: by the own-eyes lens, for the local player
     * returning to first person after recovery, or for an Instant Rush attacker between its
     * visible beats.
     */
    public static boolean hidesActor(Entity entity, float partialTick) {
        // For the local player returning to first person after RECOVERY, the model is hidden while
        // the camera check passes and the camera is within 2.4 blocks (squared 5.76) of the
        // entity. Portrait rendering is exempt.
        if (OwnEyesLens.hides(entity, partialTick)) return true;
        if (entity == null || !isActive() || stateLevel != entity.m_9236_()) return false;
        if (entity == Minecraft.m_91087_().f_91074_
                && !PortraitRenderContext.active()
                && BeamClashCinematicCamera.returnsToFirstPerson()
                && presentationTicks(partialTick) >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
            if (camera.m_90593_() && camera.m_90583_().m_82557_(entity.m_20299_(partialTick)) < 5.76D) {
                return true;
            }
        }
        // Instant Rush hides only its attacker, matched by id and UUID, until RECOVERY whenever
        // the choreography says it is not visible.
        var definition = definition();
        if (definition == null || definition.family()
                != ChampionsUltimateDefinition.Family.INSTANT_RUSH) return false;
        if (entity.m_19879_() != state.attackerEntityId()
                || !entity.m_20148_().equals(state.attackerUuid())) return false;
        double t = presentationTicks(partialTick);
        return t < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)
                && !ChampionsInstantRush.attackerVisible(t);
    }

    /**
     * ownsPose has already checked the UUID, so comparing the id is enough to tell the attacker
     * from the victim.
     */
    public static boolean ownsAttackerPose(Entity entity) {
        entity = ChampionsCinematicNpcPose.host(entity);
        return ownsPose(entity) && entity.m_19879_() == state.attackerEntityId();
    }

    /**
     * A partial tick of 1 applies the packet's rotations fully.
     */
    public static void stabilizeRotations() {
        stabilizeRotations(1F);
    }

    /**
     * Blends each participant from the start rotations chosen in advanceRotations toward the
     * packet's rotations by the clamped partial tick, until RECOVERY.
     */
    public static void stabilizeRotations(float partialTick) {
        if (!isActive() || state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) return;
        float p = Mth.m_14036_(partialTick, 0F, 1F);
        rotate(attackerEntity(), Mth.m_14189_(p, attackerYawFrom, state.attackerYaw()),
                Mth.m_14179_(p, attackerPitchFrom, state.attackerPitch()));
        rotate(victimEntity(), Mth.m_14189_(p, victimYawFrom, state.victimYaw()),
                Mth.m_14179_(p, victimPitchFrom, state.victimPitch()));
    }

    /**
     * Received scene states. Rendering interpolates locally between two of them.
     */
    private record Snapshot(double tick,
                            Vec3 attacker, float attackerYaw, float attackerPitch,
                            Vec3 victim, float victimYaw, float victimPitch,
                            int teleportSerial) {
    }

    /**
     * Up to the 40 newest snapshots, in ascending tick order.
     */
    private static final ArrayDeque<Snapshot> SNAPSHOTS = new ArrayDeque<>();
    /**
     * Keyed by identity. Holds each presented entity's 17 real position, previous-position and
     * rotation values until restoreActors writes them back. A key also marks an entity as already
     * presented this frame.
     */
    private static final Map<Entity, double[]> SWAPPED = new IdentityHashMap<>();

    /**
     * Builds the interpolation history that presentActors reads.
     */
    private static void recordSnapshot(ChampionsCinematicStateS2C packet) {
        // Regressive frames are dropped; a repeated tick replaces the newest snapshot.
        Snapshot last = SNAPSHOTS.peekLast();
        if (last != null && packet.elapsedTicks() < last.tick()) return;
        boolean sameTick = last != null && packet.elapsedTicks() == last.tick();
        // Every arrival feeds the scene clock; only a new tick restamps the newest state time.
        ChampionsUltimateDefinition arriving = ChampionsUltimateAttacks.definition(packet.definitionId());
        // Every valid arrival, same tick or not, feeds the clock with its paced runtime and
        // arrival time.
        if (arriving != null) CLOCK.arrived(ChampionsUltimatePacing.runtime(
                arriving.family(), packet.elapsedTicks()), System.nanoTime());
        if (sameTick) SNAPSHOTS.pollLast();
        SNAPSHOTS.addLast(new Snapshot(packet.elapsedTicks(),
                packet.attackerPosition(), packet.attackerYaw(), packet.attackerPitch(),
                packet.victimPosition(), packet.victimYaw(), packet.victimPitch(),
                packet.teleportSerial()));
        if (!sameTick) newestStateNanos = System.nanoTime();
        while (SNAPSHOTS.size() > 40) SNAPSHOTS.removeFirst();
    }

    /**
     * Positions the two participants for the frame about to render. Beam scenes keep their own
     * presenter.
     */
    public static void presentActors(float partialTick) {
        // Restores last frame's swaps first, so the values saved below are the entity's real ones.
        restoreActors();
        // Beam scenes, a level mismatch or a server past RECOVERY only stabilize rotations.
        if (!isActive() || isBeamFamily() || stateLevel != Minecraft.m_91087_().f_91073_
                || state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            stabilizeRotations(partialTick);
            return;
        }
        // Finds a, the last snapshot at or before t; before, the one preceding it; and b, the
        // first snapshot after t.
        double t = presentationTicks(partialTick);
        Snapshot before = null, a = null, b = null;
        for (Snapshot s : SNAPSHOTS) {
            if (s.tick() <= t) {
                before = a;
                a = s;
            } else {
                b = s;
                break;
            }
        }
        // t lies before every snapshot, so there is nothing to interpolate from.
        if (a == null) {
            stabilizeRotations(partialTick);
            return;
        }
        // With a single snapshot a and b are the same, so the position stays put whatever u
        // becomes.
        if (b == null) {
            // Past the newest received state: extrapolate from the two newest snapshots.
            if (before == null) b = a;
            else {
                b = a;
                a = before;
            }
        }
        // u is clamped to 0..2, so movement may extrapolate up to one snapshot interval ahead.
        // Example: a at 10, b at 12, t 13 gives u = 1.5.
        double u = Math.max(0D, Math.min(2D, (t - a.tick()) / Math.max(1.0E-6D, b.tick() - a.tick())));
        // A teleport serial that differs between the two snapshots makes the attacker snap rather
        // than glide.
        boolean attackerCut = a.teleportSerial() != b.teleportSerial();
        present(attackerEntity(), a.attacker(), b.attacker(), u,
                a.attackerYaw(), b.attackerYaw(), a.attackerPitch(), b.attackerPitch(), true, attackerCut);
        // The victim is only rotated, not moved, while the phase is IMPACT.
        present(victimEntity(), a.victim(), b.victim(), u,
                a.victimYaw(), b.victimYaw(), a.victimPitch(), b.victimPitch(),
                !"IMPACT".equals(state.phase()), false);
    }

    /**
     * Saves the entity's real values, then moves and rotates it for this frame. An entity already
     * presented is skipped, so a second call cannot overwrite the real values saved first.
     */
    private static void present(Entity e, Vec3 from, Vec3 to, double u,
                                float yaw0, float yaw1, float pitch0, float pitch1, boolean move, boolean cut) {
        if (e == null || !valid(from) || !valid(to) || SWAPPED.containsKey(e)) return;
        // Leave an actor held by a detour where it is.
        if (InvestidaCliente.segura(e)) return;
        LivingEntity living = e instanceof LivingEntity l ? l : null;
        // Order: position, two previous-position triples, yaw and old yaw, pitch and old pitch,
        // then four living yaw values (zeros for non-living). restoreActors reads the same
        // indices.
        SWAPPED.put(e, new double[]{
                e.m_20185_(), e.m_20186_(), e.m_20189_(),
                e.f_19854_, e.f_19855_, e.f_19856_, e.f_19790_, e.f_19791_, e.f_19792_,
                e.m_146908_(), e.f_19859_, e.m_146909_(), e.f_19860_,
                living == null ? 0D : living.f_20885_, living == null ? 0D : living.f_20886_,
                living == null ? 0D : living.f_20883_, living == null ? 0D : living.f_20884_
        });
        // Previous positions are set equal to the new one so the renderer does not blend back
        // toward the real spot.
        if (move) {
            // Cuts and long jumps snap instead of interpolating.
            Vec3 p = cut || from.m_82557_(to) > 36D
                    ? (u >= 1D ? to : from) : from.m_165921_(to, u);
            e.m_146884_(p);
            e.f_19854_ = e.f_19790_ = p.f_82479_;
            e.f_19855_ = e.f_19791_ = p.f_82480_;
            e.f_19856_ = e.f_19792_ = p.f_82481_;
        }
        // Rotation uses u capped at 1, so it never extrapolates. Yaw gaps over 100 degrees, after
        // wrapping, snap at u = 1 instead of turning.
        float turn = (float) Math.min(1D, u);
        float yaw = cut || Math.abs(Mth.m_14177_(yaw1 - yaw0)) > 100F
                ? (turn >= 1F ? yaw1 : yaw0) : Mth.m_14189_(turn, yaw0, yaw1);
        rotate(e, yaw, cut ? (turn >= 1F ? pitch1 : pitch0)
                : Mth.m_14179_(turn, pitch0, pitch1));
    }

    /**
     * Puts back every saved value in present's order; must run after rendering so game logic never
     * sees the presented positions.
     */
    public static void restoreActors() {
        if (SWAPPED.isEmpty()) return;
        for (Map.Entry<Entity, double[]> entry : SWAPPED.entrySet()) {
            Entity e = entry.getKey();
            double[] v = entry.getValue();
            e.m_6034_(v[0], v[1], v[2]);
            e.f_19854_ = v[3]; e.f_19855_ = v[4]; e.f_19856_ = v[5];
            e.f_19790_ = v[6]; e.f_19791_ = v[7]; e.f_19792_ = v[8];
            e.m_146922_((float) v[9]); e.f_19859_ = (float) v[10];
            e.m_146926_((float) v[11]); e.f_19860_ = (float) v[12];
            if (e instanceof LivingEntity l) {
                l.f_20885_ = (float) v[13]; l.f_20886_ = (float) v[14];
                l.f_20883_ = (float) v[15]; l.f_20884_ = (float) v[16];
            }
        }
        SWAPPED.clear();
    }

    /**
     * NaN marks that no packet rotation has been shown yet this session. The pitch values count
     * only while the matching yaw is not NaN.
     */
    private static float attackerYawShown = Float.NaN, attackerPitchShown;
    private static float victimYawShown = Float.NaN, victimPitchShown;
    private static float attackerYawFrom, attackerPitchFrom, victimYawFrom, victimPitchFrom;
    /**
     * Local player's position at the previous applyEntity, used to smooth its previous-position
     * fields.
     */
    private static Vec3 localFrom;

    /**
     * Example: shown 170, new -170 wraps to a 20-degree gap, so blending starts from 170. Shown 0,
     * new 150 is a 150-degree gap, so the start becomes 150 and the turn is skipped.
     */
    private static void advanceRotations(ChampionsCinematicStateS2C packet) {
        // Start from the yaw shown so an in-flight interpolation is not hijacked by a new packet;
        // never blend across a gap of more than 100 degrees.
        attackerYawFrom = Float.isNaN(attackerYawShown) || Math.abs(Mth.m_14177_(
                packet.attackerYaw() - attackerYawShown)) > 100F ? packet.attackerYaw() : attackerYawShown;
        attackerPitchFrom = Float.isNaN(attackerYawShown) ? packet.attackerPitch() : attackerPitchShown;
        victimYawFrom = Float.isNaN(victimYawShown) || Math.abs(Mth.m_14177_(
                packet.victimYaw() - victimYawShown)) > 100F ? packet.victimYaw() : victimYawShown;
        victimPitchFrom = Float.isNaN(victimYawShown) ? packet.victimPitch() : victimPitchShown;
        attackerYawShown = packet.attackerYaw(); attackerPitchShown = packet.attackerPitch();
        victimYawShown = packet.victimYaw(); victimPitchShown = packet.victimPitch();
    }

    public static boolean isActive() {
        return state != null && state.active();
    }

    /**
     * Uses the HUD player rather than the client player, and needs both entity id and UUID to
     * match one participant in the current level.
     */
    public static boolean isLocalParticipant() {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = FusionClient.hudPlayer();
        if (!isActive() || player == null || stateLevel != minecraft.f_91073_) return false;
        if (player.m_19879_() == state.attackerEntityId())
            return player.m_20148_().equals(state.attackerUuid());
        if (player.m_19879_() == state.victimEntityId())
            return player.m_20148_().equals(state.victimUuid());
        return false;
    }

    public static boolean isLocalCameraLocked() {
        return isLocalParticipant();
    }

    /**
     * Beam scenes follow the beam timeline's HUD window at the predicted tick; others hide the HUD
     * until RECOVERY.
     */
    public static boolean isLocalHudHidden() {
        return isLocalParticipant()
                && (isBeamFamily()
                ? ChampionsCinematicTimeline.hudHidden(elapsedTicks())
                : elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY));
    }

    /**
     * Uses the server's elapsed tick, not the prediction, so control returns only once the server
     * reaches RECOVERY.
     */
    public static boolean isLocalControlLocked() {
        return isLocalParticipant()
                && state.elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY);
    }

    /**
     * ChampionsCinematicMotion decides from the control lock, whether the local player is the
     * victim, and whether the victim is launched.
     */
    public static boolean isLocalMotionLocked() {
        return ChampionsCinematicMotion.freezesMotion(isLocalControlLocked(),
                isLocalParticipant()
                        && Minecraft.m_91087_().f_91074_.m_19879_() == state.victimEntityId(),
                victimLaunched());
    }

    /**
     * Looked up by id on each call in the scene's level; null when inactive or not loaded.
     */
    public static Entity attackerEntity() {
        return isActive() && stateLevel != null
                ? stateLevel.m_6815_(state.attackerEntityId()) : null;
    }

    public static Entity victimEntity() {
        return isActive() && stateLevel != null
                ? stateLevel.m_6815_(state.victimEntityId()) : null;
    }

    /** The other cinematic participant, for a camera owned by the local player. */
    public static int cameraOpponentId() {
        if (!isLocalParticipant()) return -1;
        Player player = FusionClient.hudPlayer();
        return player.m_19879_() == state.attackerEntityId() ? state.victimEntityId()
                : state.attackerEntityId();
    }

    /**
     * With no state it asks for the teleport_kamehameha id, so timeline queries still have a
     * definition to read.
     */
    public static ChampionsUltimateDefinition definition() {
        return ChampionsUltimateAttacks.definition(state == null
                ? "teleport_kamehameha" : state.definitionId());
    }

    public static boolean isBeamFamily() {
        return definition().family() == ChampionsUltimateDefinition.Family.BEAM;
    }

    /**
     * The origin and the +x axis stand in when no scene is active.
     */
    public static Vec3 sceneAnchor() {
        return isActive() ? state.sceneAnchor() : Vec3.f_82478_;
    }

    public static Vec3 sceneAxis() {
        return isActive() ? state.sceneAxis() : new Vec3(1D, 0D, 0D);
    }

    /**
     * Each cue name counts once per session and only from the attacker that owns its pose.
     * Preparation plays a short teleport sound at the actor, volume 0.2 and pitch 1.5.
     */
    public static void animationCue(Entity actor, String cue) {
        if (!ownsAttackerPose(actor) || cue == null || !animationCues.add(cue)) return;
        if ("ultimate.prepare".equals(cue) && !preparationPresented) {
            preparationPresented = true;
            Minecraft.m_91087_().f_91073_.m_7785_(actor.m_20185_(), actor.m_20188_(), actor.m_20189_(),
                    (SoundEvent) MainSounds.TP_SHORT.get(),
                    SoundSource.PLAYERS, 0.2F, 1.5F, false);
        }
    }

    /**
     * Reads the current definition's timeline; with no state this is the fallback definition.
     */
    public static int cueTick(ChampionsUltimateTimeline.Kind kind) {
        return definition().timeline().at(kind);
    }

    public static boolean victimLaunched() {
        return isActive() && "IMPACT".equals(state.phase());
    }

    /**
     * -1 before impact, otherwise presented ticks since impact, never negative.
     */
    public static double impactAge(float partialTick) {
        return impactAt < 0 ? -1D
                : Math.max(0F, presentationTicks(partialTick) - impactAt);
    }

    /**
     * Non-beam families map time through the choreography's pose tick. A beam attacker uses raw
     * time. A beam victim holds at CLIMAX until impact, then runs from CLIMAX by the impact age,
     * capped at RECOVERY. Example: CLIMAX 120 and age 5 give 125.
     */
    public static double animationTime(Entity actor, float partialTick) {
        double time = presentationTicks(partialTick);
        if (!isBeamFamily()) {
            return ChampionsUltimateDirection.pose(definition().family(),
                    ownsAttackerPose(actor), time).tick();
        }
        if (ownsAttackerPose(actor)) return time;
        int climax = cueTick(ChampionsUltimateTimeline.Kind.CLIMAX);
        return impactAt < 0 ? Math.min(time, climax)
                : Math.min(cueTick(ChampionsUltimateTimeline.Kind.RECOVERY),
                climax + impactAge(partialTick));
    }

    /** The animation clip currently driving the actor's pose. */
    public static String animationClip(Entity actor) {
        if (isBeamFamily()) return ownsAttackerPose(actor)
                ? definition().attackerAnimation() : definition().victimAnimation();
        return ChampionsUltimateDirection.pose(definition().family(), ownsAttackerPose(actor),
                presentationTicks(Minecraft.m_91087_().m_91296_())).clip();
    }

    /**
     * Blend ticks for the actor's pose transition at the current presentation time.
     */
    public static int animationTransition(Entity actor) {
        return ChampionsWave2Presentation.transitionTicks(definition().family(),
                ownsAttackerPose(actor), presentationTicks(Minecraft.m_91087_().m_91296_()));
    }

    /**
     * Null when no active scene.
     */
    public static UUID sessionId() {
        return isActive() ? state.session() : null;
    }

    public static String phase() {
        return isActive() ? state.phase() : "";
    }

    /**
     * Predicted server tick as an int. It takes the larger of a clock estimate (received ticks in
     * real time, else paced level time since the start) and the packet advanced by client ticks
     * since it arrived. The result is capped four paced ticks ahead, never below the packet's tick
     * and never past the duration. Example: packet 100, two ticks since, clock 99 gives 102.
     */
    public static int elapsedTicks() {
        if (!isActive()) return 0;
        double clockAge = REAL_TIME
                ? receivedTicks(state.elapsedTicks())
                : ChampionsUltimatePacing.authored(definition().family(),
                stateLevel.m_46467_() - state.startedAt());
        // Prediction never runs more than four ticks past the last received state.
        double packetAge = ChampionsUltimatePacing.advance(definition().family(),
                state.elapsedTicks(), Math.max(0L, clientTicks - lastPacketTick));
        return (int) Math.min(state.durationTicks(),
                Math.max(state.elapsedTicks(),
                        Math.min(ChampionsUltimatePacing.advance(definition()
                                        .family(), state.elapsedTicks(), 4D),
                                Math.max(clockAge, packetAge))));
    }

    /**
     * Attacker aim point at 0.75 of its height, or 1.35 up when the entity is not loaded; the
     * origin when inactive.
     */
    public static Vec3 attackerPosition() {
        Entity entity = attackerEntity();
        return isActive() ? visualPosition(entity, state.attackerPosition()).m_82520_(
                0D, entity == null ? 1.35D : entity.m_20206_() * 0.75D, 0D) : Vec3.f_82478_;
    }

    /**
     * Victim aim point at 0.64 of its height, or 1.15 up when the entity is not loaded.
     */
    public static Vec3 victimPosition() {
        Entity entity = victimEntity();
        return isActive() ? visualPosition(entity, state.victimPosition()).m_82520_(
                0D, entity == null ? 1.15D : entity.m_20206_() * 0.64D, 0D) : Vec3.f_82478_;
    }

    /**
     * After impact the camera keeps the attacker point frozen by accept.
     */
    public static Vec3 cameraAttackerPosition() {
        return impactCameraAttacker == null ? attackerPosition() : impactCameraAttacker;
    }

    public static Vec3 cameraVictimPosition() {
        // Non-beam scenes outside wave 2 frame the scene anchor; the others keep the hit point
        // captured at impact.
        if (isActive() && !isBeamFamily() && !ChampionsWave2UltimateChoreography.isWave2(definition().family())) {
            return state.sceneAnchor();
        }
        return impactCameraVictim == null ? victimPosition() : impactCameraVictim;
    }

    /**
     * Beam scenes only. The length comes from ChampionsCinematicBeam for the time and the full
     * distance. The segment is then ray-cast against block colliders, ignoring fluids and the
     * attacker, and stops at the first hit. Returns the origin when inactive or the target is
     * within 0.01 blocks.
     */
    public static Vec3 beamEndpoint(Vec3 origin, float partialTick) {
        if (!isBeamFamily()) return origin;
        Vec3 delta = cameraVictimPosition().m_82546_(origin);
        if (!isActive() || delta.m_82556_() < 0.0001D) return origin;
        double length = ChampionsCinematicBeam.length(definition(),
                presentationTicks(partialTick), delta.m_82553_());
        Vec3 end = origin.m_82549_(delta.m_82541_().m_82490_(length));
        BlockHitResult hit = stateLevel.m_45547_(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attackerEntity()));
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }

    /**
     * Uses the entity's position interpolated to the current frame, or the packet's position when
     * it is not loaded.
     */
    private static Vec3 visualPosition(Entity entity, Vec3 fallback) {
        return entity == null ? fallback
                : entity.m_20318_(Minecraft.m_91087_().m_91296_());
    }

    public static void clear() {
        clear(false);
    }

    /**
     * The afterimage is captured before state is nulled, since isBeamFamily reads it. Sounds are
     * stopped and effect, radiance, pose and renderer state cleared; actors are restored. The
     * ended-session list is kept. The camera refreshes only if a scene existed.
     */
    private static void clear(boolean retainBeamAfterimage) {
        boolean changed = state != null;
        if (retainBeamAfterimage && isBeamFamily()) {
            // Keep the beam's afterimage, tied to the current world epoch.
            ChampionsBeamAfterimage.capture(worldEpoch);
        }
        if (chargeSound != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(chargeSound);
        }
        chargeSound = null;
        if (boostSound != null) Minecraft.m_91087_().m_91106_().m_120399_(boostSound);
        boostSound = null;
        AuraRenderer.clearCinematicState();
        ChampionsCinematicWorldEffects.clear();
        ChampionsCinematicRadiance.clear();
        ChampionsCinematicNpcPose.clear();
        releasePresented = false;
        ChampionsAuthoredUltimateRenderer.clear();
        impactPresented = false;
        confirmedImpact = null;
        state = null;
        stateLevel = null;
        lastPacketTick = Long.MIN_VALUE;
        presentationTime = lastPresentedTime = 0D;
        impactAt = -1;
        impactCameraVictim = null;
        impactCameraAttacker = null;
        holdUntilNanos = 0L;
        victimYawShown = attackerYawShown = Float.NaN;
        localFrom = null;
        resetSceneRate();
        restoreActors();
        SNAPSHOTS.clear();
        handSocket = null;
        rightShoulder = leftShoulder = rightHand = leftHand = null;
        lastTeleportSerial = 0;
        if (changed) {
            BeamClashCinematicCamera.refresh();
        }
    }

    /** Counter bumped on every client level change. */
    public static long worldEpoch() {
        return worldEpoch;
    }

    /**
     * Once the packet reaches RECOVERY the entities are left to normal game logic; before that,
     * NPC poses, rotation starts and placement are applied in that order.
     */
    private static void applyPresentation(ChampionsCinematicStateS2C packet, Minecraft minecraft) {
        if (packet.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            ChampionsCinematicNpcPose.clear();
            return;
        }
        ChampionsCinematicNpcPose.apply(attackerEntity());
        ChampionsCinematicNpcPose.apply(victimEntity());
        advanceRotations(packet);
        applyEntity(minecraft, packet.attackerEntityId(), packet.attackerUuid(),
                packet.attackerPosition(), packet.attackerYaw(), packet.attackerPitch());
        applyEntity(minecraft, packet.victimEntityId(), packet.victimUuid(), packet.victimPosition(),
                packet.victimYaw(), packet.victimPitch());
    }

    /**
     * The entity must be found by id with a matching UUID. Rotation is always set, but the victim
     * is not moved during IMPACT.
     */
    private static void applyEntity(Minecraft minecraft, int entityId, UUID uuid,
                                    Vec3 position, float yaw, float pitch) {
        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        if (entity == null || uuid == null || !uuid.equals(entity.m_20148_())) return;
        rotate(entity, yaw, pitch);
        if (entityId == state.victimEntityId() && "IMPACT".equals(state.phase())) return;
        if (entity == minecraft.f_91074_) {
            // Never relocate the local player: only stop its velocity and smooth its previous
            // position across short moves.
            entity.m_20256_(Vec3.f_82478_);
            Vec3 now = entity.m_20182_();
            if (localFrom != null && localFrom.m_82557_(now) < 36D) {
                entity.f_19854_ = entity.f_19790_ = localFrom.f_82479_;
                entity.f_19855_ = entity.f_19791_ = localFrom.f_82480_;
                entity.f_19856_ = entity.f_19792_ = localFrom.f_82481_;
            }
            localFrom = now;
            return;
        }
        // Non-local entities are placed at the packet position with zero velocity. Their previous
        // position stays where they were, so the move is blended, unless the move is long or the
        // beam timing calls for a snap.
        Vec3 before = entity.m_20182_();
        // Long jumps snap, and beam scenes snap from tick 96 on.
        boolean snap = before.m_82557_(position) > 36D
                || (isBeamFamily() && state.elapsedTicks() >= 96);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_6453_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch, 0, true);
        entity.m_146884_(position);
        // Snapping sets the previous position to the target, so nothing is blended.
        Vec3 from = snap ? position : before;
        entity.f_19854_ = entity.f_19790_ = from.f_82479_;
        entity.f_19855_ = entity.f_19791_ = from.f_82480_;
        entity.f_19856_ = entity.f_19792_ = from.f_82481_;
    }

    /**
     * Current and previous yaw, pitch and every living head and body yaw are set alike, so the
     * renderer shows the angle with no blend.
     */
    private static void rotate(Entity entity, float yaw, float pitch) {
        if (entity == null) return;
        entity.m_146922_(yaw); entity.f_19859_ = yaw;
        entity.m_146926_(pitch); entity.f_19860_ = pitch;
        if (entity instanceof LivingEntity living) {
            living.f_20886_ = living.f_20885_ = living.f_20884_ = living.f_20883_ = yaw;
        }
    }

    /**
     * Null or any non-finite coordinate fails, which keeps NaN and infinity out of vector math.
     */
    private static boolean valid(Vec3 position) {
        return position != null && Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_);
    }

    /**
     * Same teleport effect as accept plays, using the attacker's height or 1.8.
     */
    private static void spawnTeleportTrail(Minecraft minecraft, Vec3 position, Vec3 arrival) {
        Entity attacker = attackerEntity();
        float height = attacker == null ? 1.8F : attacker.m_20206_();
        ChampionsCinematicWorldEffects.teleport(position, arrival, height);
    }

    /**
     * Fires cues up to the lower of the server's elapsed tick and the presented tick, so effects
     * never run ahead of either. Cues with index 1 come from the victim, others from the attacker;
     * a missing source skips the cue.
     */
    private static void advanceEffects(Minecraft minecraft) {
        if (effectCursor == null) return;
        effectCursor.advance(definition().timeline(),
                Math.min(state.elapsedTicks(), (int) presentationTicks(0F)), cue -> {
            Entity source = cue.index() == 1 ? victimEntity() : attackerEntity();
            if (source == null) return;
            boolean wave2 = ChampionsWave2UltimateChoreography.isWave2(definition().family());
            boolean wave3 = ChampionsWave3UltimateChoreography.isWave3(definition().family());
            boolean dragonRework =
                    definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH;
            boolean comboHit = false;
            // Wave 3 and Dragon Rush present their cues through their own effect classes.
            if (wave3) {
                ChampionsWave3Effects.cue(minecraft, cue, definition());
            } else if (dragonRework) {
                ChampionsDragonFistEffects.cue(minecraft, cue);
            }
            // The generic burst covers non-beam families outside wave 3 and Dragon Rush, on
            // CLIMAX, BOOST, or a wave 2 CONTACT.
            if (!isBeamFamily() && !wave3 && !dragonRework && (cue.kind()
                    == ChampionsUltimateTimeline.Kind.CLIMAX
                    || comboHit
                    || cue.kind() == ChampionsUltimateTimeline.Kind.BOOST
                    || (cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT
                    && (definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                    || wave2)))) {
                boolean climax = cue.kind() == ChampionsUltimateTimeline.Kind.CLIMAX;
                boolean dragon = definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH;
                boolean boost = cue.kind() == ChampionsUltimateTimeline.Kind.BOOST;
                // BOOST cues spawn a pulse instead of a burst: the wave 2 rush pulse or the Spirit
                // Bomb ring.
                if (boost && !climax) {
                    if (wave2) spawnWave2BoostPulse(minecraft);
                    else spawnGenkiBoostPulse(minecraft);
                } else {
                    boolean wave2Contact = wave2
                            && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT;
                    // The hit point is chosen in scene space and turned onto the scene anchor and
                    // axis: a wave 2 contact follows the victim's choreography position raised one
                    // block; wave 2 otherwise uses its impact point; other families use the
                    // direction's impact point.
                    Vec3 impact = ChampionsUltimateDefinition.relative(sceneAnchor(),
                            sceneAxis(), dragon && !climax
                            ? ChampionsUltimateDirection.dragonVictim(cue.tick())
                            .m_82520_(0D, 1D, 0D)
                            : wave2Contact
                            ? ChampionsWave2UltimateChoreography.victimPosition(definition().family(), cue.tick())
                            .m_82520_(0D, 1D, 0D)
                            : wave2 ? ChampionsWave2UltimateChoreography.impact(definition().family())
                            : ChampionsUltimateDirection.impact(definition().family()));
                    boolean dragonContact = dragon && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT;
                    // The scale goes in the particle's first velocity slot: 8.0 at climax, 0.58
                    // for a wave 2 contact, 0.45 otherwise.
                    float contactScale = dragonContact ? 1.35F : wave2Contact ? 0.58F : 0.45F;
                    Particle burst = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(),
                            impact.f_82479_, impact.f_82480_, impact.f_82481_,
                            climax ? (dragon ? 3.2D : 8.0D) : contactScale, 0D, 0D);
                    // Infinity Flasher tints gold; other families tint blue.
                    boolean gold = definition().family()
                            == ChampionsUltimateDefinition.Family.INFINITY_FLASHER;
                    if (burst != null) burst.m_107253_(
                            dragon || gold ? 1F : 0.18F, dragon ? 0.8F : gold ? 0.65F : 0.86F,
                            dragon ? 0.25F : gold ? 0.08F : 1F);
                    if (dragonContact) {
                        for (int i = 0; i < 3; i++) {
                            double angle = i * Math.PI * 2.0D / 3.0D + 0.35D;
                            Particle flare = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(),
                                    impact.f_82479_ + Math.cos(angle) * 0.42D,
                                    impact.f_82480_ + (i - 1) * 0.24D,
                                    impact.f_82481_ + Math.sin(angle) * 0.42D,
                                    0.72D + 0.16D * i, 0D, 0D);
                            if (flare != null) flare.m_107253_(1F, 0.72F, 0.16F);
                        }
                    }
                    // A splash ring follows every burst, scaled and tinted like it when the
                    // particle is the splash type.
                    Particle splash = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(),
                            impact.f_82479_, impact.f_82480_, impact.f_82481_, 0D, 0D, 0D);
                    if (splash instanceof KiExplosionSplashParticle ring) {
                        ring.setSplashScale(climax ? (dragon ? 2.6F : wave2 ? 4.2F : 6F)
                                : dragonContact ? 1.15F : wave2Contact ? 0.58F : 0.35F);
                        ring.setSplashColor(dragon || gold ? 1F : 0.12F,
                                dragon ? 0.75F : gold ? 0.62F : 0.78F,
                                dragon ? 0.2F : gold ? 0.08F : 1F);
                    }
                }
            }
            // Sound cues are handled for every family, even when the burst branch was skipped.
            if (cue.kind() == ChampionsUltimateTimeline.Kind.SOUND) {
                // Wave 2 charge sounds are left to the charge loop.
                if (wave2 && cue.sound().endsWith("_charge")) return;
                // Unknown sound ids resolve to null and are skipped.
                SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                        ResourceLocation.m_135820_(cue.sound()));
                if (sound == null) return;
                // Only these two ids count as explosions for placement and volume.
                boolean explosion = cue.sound().equals("dragonminez:ki_explosion_impact")
                        || cue.sound().equals("dragonminez:champions_ultimate_explosion");
                boolean dragonContact = definition().family()
                        == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                        && Math.abs(cue.tick() - definition().timeline().at(ChampionsUltimateTimeline.Kind.CONTACT)) <= 8;
                boolean spirit = definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB;
                // Explosions play at the scene's impact point. Spirit Bomb cues from tick 150 play
                // at the release point, and from tick 198 at 3.4 above the anchor. Everything else
                // plays at the source's eye position.
                Vec3 position = explosion && wave3
                        ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                        ChampionsWave3UltimateChoreography.impact(definition().family()))
                        : explosion ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                        dragonContact ? ChampionsUltimateDirection.dragonVictim(cue.tick())
                                .m_82520_(0D, 1D, 0D)
                                : wave2 ? ChampionsWave2UltimateChoreography.impact(definition().family())
                                : ChampionsUltimateDirection.impact(definition().family()))
                        : spirit && cue.tick() >= 150
                        ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                        cue.tick() >= 198 ? new Vec3(0D, 3.4D, 0D)
                                : ChampionsNextUltimateChoreography.SPIRIT_RELEASE)
                        : source.m_146892_();
                float mix = cue.volume();
                float pitch = cue.pitch();
                // Participants hear a non-positional sound with no attenuation, scaled 0.85 for
                // explosions, 0.4 and 0.68 at Spirit Bomb ticks 234 and 254, else 0.8. Others hear
                // it at the position, scaled 1 or 0.65.
                if (isLocalParticipant()) {
                    minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(),
                            SoundSource.PLAYERS, mix * (explosion ? 0.85F
                            : spirit && cue.tick() == 234 ? 0.4F : spirit && cue.tick() == 254 ? 0.68F : 0.8F), pitch,
                            SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE,
                            0D, 0D, 0D, true));
                } else {
                    minecraft.f_91073_.m_7785_(position.f_82479_, position.f_82480_,
                            position.f_82481_, sound, SoundSource.PLAYERS,
                            mix * (explosion ? 1F : 0.65F), pitch, false);
                }
            }
        });
    }

    /**
     * Ten lightning sparks circle 3.4 above the anchor, alternating direction. The radius is the
     * timeline's sphere radius at tick 234 (default 4.8) times 1.08, 1.11 or 1.14. Example: spark
     * 2 at radius 4.8 sits at 5.472. A splash ring follows.
     */
    private static void spawnGenkiBoostPulse(Minecraft minecraft) {
        Vec3 center = ChampionsUltimateDefinition.relative(
                sceneAnchor(), sceneAxis(), new Vec3(0D, 3.4D, 0D));
        double phase = presentationTicks(0F) * 0.18D;
        for (int i = 0; i < 10; i++) {
            double angle = i * Math.PI * 2.0D / 10.0D + phase * (i % 2 == 0 ? 1D : -0.8D);
            double sphereRadius = definition().timeline().sample(
                    "sphere.radius", 234D, 4.8D);
            double radius = sphereRadius * (1.08D + 0.03D * (i % 3));
            double y = 0.30D * Math.sin(angle * 2.0D + phase);
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            double speed = 0.055D + 0.012D * (i % 4);
            Particle particle = minecraft.f_91061_.m_107370_(MainParticles.KI_LIGHTNING.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    Math.cos(angle) * speed, 0.012D * Math.sin(angle * 1.7D),
                    Math.sin(angle) * speed);
            if (particle instanceof KiLightningParticle lightning) {
                lightning.setLightningColor(0.12F, 0.82F, 1F);
                lightning.setLightningScale(0.42F + 0.08F * (i % 3));
            }
        }
        Particle ring = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(),
                center.f_82479_, center.f_82480_, center.f_82481_, 0D, 0D, 0D);
        if (ring instanceof KiExplosionSplashParticle splash) {
            splash.setSplashScale(1.6F);
            splash.setSplashColor(0.08F, 0.72F, 1F);
        }
    }

    /**
     * Rush families in wave 2 only: eight sparks fan out flat from the firing socket with a splash
     * ring, gold for Infinity Flasher, else blue.
     */
    private static void spawnWave2BoostPulse(Minecraft minecraft) {
        Entity attacker = attackerEntity();
        if (attacker == null
                || !ChampionsWave2UltimateChoreography.isRush(definition().family())) return;
        double time = presentationTicks(0F);
        // The pulse starts at the attacker's energy socket.
        Vec3 start = handSocket(attacker, true, 0F);
        Vec3 center = start;
        boolean gold = definition().family()
                == ChampionsUltimateDefinition.Family.INFINITY_FLASHER;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI * 2.0D / 8.0D + time * 0.045D;
            double speed = 0.08D + 0.015D * (i % 3);
            Particle particle = minecraft.f_91061_.m_107370_(MainParticles.KI_LIGHTNING.get(),
                    center.f_82479_, center.f_82480_, center.f_82481_, Math.cos(angle) * speed,
                    0.012D * Math.sin(angle * 2D), Math.sin(angle) * speed);
            if (particle instanceof KiLightningParticle lightning) {
                lightning.setLightningColor(gold ? 1F : 0.12F, gold ? 0.95F : 0.86F,
                        gold ? 0.30F : 1F);
                lightning.setLightningScale(0.38F + 0.06F * (i % 3));
            }
        }
        Particle ring = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(),
                center.f_82479_, center.f_82480_, center.f_82481_, 0D, 0D, 0D);
        if (ring instanceof KiExplosionSplashParticle splash) {
            splash.setSplashScale(0.78F);
            splash.setSplashColor(gold ? 1F : 0.08F, gold ? 0.95F : 0.75F, gold ? 0.30F : 1F);
        }
    }

    /** Strongest aura boost among Travessia, a transformation scene and the running ultimate. */
    public static float auraBoost(Entity actor, float partial) {
        return Math.max(Math.max(TravessiaClient.auraBoost(actor, partial),
                TransformacaoClient.auraAlfa(actor, partial)), authoritativeBoost(actor, partial));
    }

    /** Aura size; a Travessia scene takes precedence over a transformation scene. */
    public static float auraSize(Entity actor, float partial, float boost) {
        // A lineage aura size wins over the scene size when larger.
        return Math.max(auraSize0(actor, partial, boost), LinhagemAuraClient.tamanho(actor, partial));
    }

    /**
     * Without a Travessia or transformation scene the caller's boost is used as the size.
     */
    private static float auraSize0(Entity actor, float partial, float boost) {
        if (TravessiaClient.inScene(actor)) return TravessiaClient.auraTamanho(actor, partial);
        return TransformacaoClient.inScene(actor)
                ? TransformacaoClient.auraTamanho(actor, partial) : boost;
    }

    /**
     * Same precedence as size, with lineage bolts winning when larger.
     */
    public static float auraBolts(Entity actor, float partial, float boost) {
        return Math.max(auraBolts0(actor, partial, boost), LinhagemAuraClient.raios(actor, partial));
    }

    private static float auraBolts0(Entity actor, float partial, float boost) {
        if (TravessiaClient.inScene(actor)) return TravessiaClient.auraRaios(actor, partial);
        return TransformacaoClient.inScene(actor)
                ? TransformacaoClient.auraRaios(actor, partial) : boost;
    }

    /** True while any producer reports the actor charging. */
    public static boolean auraCharging(Entity actor) {
        return auraCharging0(actor) || LinhagemAuraClient.carregando(actor);
    }

    /**
     * Reads the current frame's partial tick itself, since the caller gives none.
     */
    private static boolean auraCharging0(Entity actor) {
        float partial = Minecraft.m_91087_().m_91296_();
        return TravessiaClient.auraCarregando(actor, partial)
                || TransformacaoClient.auraCarregando(actor, partial)
                || auraChargingInUltimate(actor, partial);
    }

    /**
     * Largest punch among Travessia, transformation and the ultimate's release pulse.
     */
    public static float auraPunch(Entity actor, float partial) {
        return Math.max(Math.max(TravessiaClient.auraPulso(actor, partial),
                TransformacaoClient.auraGolpe(actor, partial)), auraReleasePulse(actor, partial));
    }

    /** Aura punch following the release cue of the attacker's ultimate. */
    public static float auraReleasePulse(Entity actor, float partial) {
        // ChampionsAuraMath.punch gets ticks since the RELEASE cue, negative before it.
        if (!ownsAttackerPose(actor)) return 0F;
        return ChampionsAuraMath.punch(presentationTicks(partial) - cueTick(ChampionsUltimateTimeline.Kind.RELEASE));
    }

    /**
     * Same window as the charge sound but on presentation time; Instant Rush charges its aura even
     * without a charge voice.
     */
    private static boolean auraChargingInUltimate(Entity actor, float partial) {
        if (!ownsAttackerPose(actor)) return false;
        ChampionsUltimateDefinition.Family family = definition().family();
        if (!ChampionsCinematicChargeSound.hasChargeVoice(family)
                && family != ChampionsUltimateDefinition.Family.INSTANT_RUSH) return false;
        int start = ChampionsWave2UltimateChoreography.isWave2(family) ? ChampionsWave2Presentation.chargeStart(family)
                : cueTick(ChampionsUltimateTimeline.Kind.CHARGE);
        double t = presentationTicks(partial);
        return t >= start && t < cueTick(ChampionsUltimateTimeline.Kind.RELEASE);
    }

    public static boolean auraComet(Entity actor, float partial) {
        return TravessiaClient.auraCometa(actor, partial)
                || TransformacaoClient.auraCometa(actor, partial);
    }

    /** Aura intensity; a Travessia scene contributes none of its own. */
    public static float auraPower(Entity actor, float partial) {
        return Math.max(LinhagemAuraClient.potencia(actor, partial), auraPower0(actor, partial));
    }

    /**
     * A Travessia scene suppresses this source entirely; the ultimate's boost is clamped to 0..1.
     */
    private static float auraPower0(Entity actor, float partial) {
        if (TravessiaClient.inScene(actor)) return 0F;
        if (TransformacaoClient.inScene(actor)) return TransformacaoClient.auraPotencia(actor, partial);
        return Math.max(0F, Math.min(1F, authoritativeBoost(actor, partial)));
    }

    /** Aura boost the attacker's running ultimate contributes. */
    private static float authoritativeBoost(Entity actor, float partial) {
        if (ownsAttackerPose(actor) && !isBeamFamily()) {
            double t = presentationTicks(partial);
            boolean genki = definition().family()
                    == ChampionsUltimateDefinition.Family.SPIRIT_BOMB;
            if (ChampionsWave2UltimateChoreography.isWave2(definition().family())
                    || ChampionsWave3UltimateChoreography.isWave3(definition().family())) {
                return (float) definition().timeline().sample("energy", t, 0D);
            }
            return (float) (ChampionsNextUltimateChoreography.progress(t, genki ? 234D : 24D,
                    genki ? 244D : 44D) * (1D - ChampionsNextUltimateChoreography.progress(t,
                    genki ? 300D : 208D, genki ? 332D : 236D)));
        }
        return ownsAttackerPose(actor)
                ? (float) ChampionsCinematicPower.aura(definition(), presentationTicks(partial)) : 0F;
    }

    /** Temporary Super Saiyan look during the Spirit Bomb boost window. */
    public static boolean temporarySuperSaiyan(Entity actor, float partial) {
        // ownsAttackerPose is checked first, so state is known to be non-null before its flag is
        // read.
        double t = presentationTicks(partial);
        return ownsAttackerPose(actor) && state.temporarySsj()
                && definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB
                && t >= 234D && t < 332D;
    }

    /**
     * Impact frame shown to local participants of beam ultimates.
     */
    public static ImpactFrame cinematicImpactFrame(float partialTick) {
        // Beam families only, for local participants. A frame shows in the first 0.75 ticks,
        // within 0.8 ticks after a presented release, within 0.8 ticks of choreography time 212
        // with aura boost above 0.8, or within 1.2 ticks after impact.
        if (!isLocalParticipant()) return null;
        double time = presentationTicks(partialTick);
        if (definition().family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) return null;
        if (!isBeamFamily()) return null;
        double releaseAge = time - cueTick(ChampionsUltimateTimeline.Kind.RELEASE);
        double boostAge = definition().choreographyTime(time) - 212D;
        double hitAge = impactAt < 0 ? -1D : time - impactAt;
        boolean contact = time < 0.75D;
        boolean release = releasePresented && releaseAge >= 0D && releaseAge < 0.8D;
        boolean boost = auraBoost(attackerEntity(), partialTick) > 0.8D
                && boostAge >= 0D && boostAge < 0.8D;
        boolean hit = hitAge >= 0D && hitAge < 1.2D;
        if (!contact && !release && !boost && !hit) return null;
        return new ImpactFrame(0.55F, 0.12F, 1, false);
    }

}
