/*
 * Holds the client-side state of the one main cinematic ultimate scene, built from server state
 * packets. accept checks each packet, drops late or ended sessions, and sends unrelated
 * simultaneous scenes to CenasAoRedor. For a new session it resets the presentation clock, the
 * snapshot history and the effect cursor. Each client tick, tick moves a smoothed presentationTime
 * toward the extrapolated server tick and fires timeline effects and sounds. Before drawing,
 * presentActors moves attacker and victim to poses interpolated from SNAPSHOTS, and restoreActors
 * puts back the real values saved in SWAPPED. Many static queries (presentationTicks, hand
 * sockets, aura values, camera points) read this shared state; clear tears it all down.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.bossfight.client.BossAura;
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
import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.ameaca.client.InvestidaCliente;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemAuraClient;
import com.dragonminez.champions.network.ChampionsCinematicStateS2C;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.champions.ultimates.divinas.diretor.DiretorDivino;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCliente;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.SomDaCena;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenaDivina;
import com.dragonminez.champions.ultimates.divinas.familias.cena.CenasDivinas;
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
import java.util.Iterator;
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
 * Every field and method is static and the constructor is private, so there is exactly one main
 * scene per client; neighbouring scenes live in CenasAoRedor.
 */
@OnlyIn(Dist.CLIENT)
public final class ChampionsCinematicClientState {

    /**
     * tick drops the main state with clear(false) once this many client ticks pass without an
     * accepted packet, or as soon as the level changes.
     */
    private static final int CLIENT_STALE_TIMEOUT_TICKS = 40;
    /**
     * Latest accepted packet of the main scene, or null when none; isActive, definition, cueTick
     * and almost every query read it, so clear must null it last among scene fields that depend on
     * it.
     */
    private static ChampionsCinematicStateS2C state;
    /**
     * Level in which state was accepted; tick, aoRedor, ownsPose and hidesActor compare it by
     * identity with the current client level.
     */
    private static ClientLevel stateLevel;
    /**
     * Counts calls to tick made while a player and level exist; lastPacketTick is a reading of
     * this counter, so their difference is ticks since the last accepted packet.
     */
    private static long clientTicks;
    /**
     * Scene ticks advanced per client tick; in non-real-time mode sampleSceneRate keeps it between
     * 0.25 and 1.25, in real-time mode tick copies it from CLOCK.
     */
    private static double sceneRate = 1.0;
    /**
     * Sliding window of the last eleven runtime values, newest at the highest index; rateSamples
     * says how many of them belong to the current session.
     */
    private static final double[] RATE_SAMPLES = new double[11];
    private static int rateSamples;

    // Estima el ritmo real de la escena a partir de los últimos tiempos recibidos.
    private static void sampleSceneRate(double runtime) {
        // Shifts the window one slot left and appends the new value, then waits for five samples
        // before measuring. span reaches back to the oldest valid slot: with five samples span is
        // 4 and index 6 is read, which is the first of the five pushed this session. Example:
        // runtimes 10, 11, 12, 13, 14 give measured (14 - 10) / 4 = 1.0. The rate is then smoothed
        // 80/20 and clamped: old rate 1.0 and measured 0.5 give 0.9. Ticks with no new data repeat
        // the same runtime and pull the rate down toward the 0.25 floor.
        System.arraycopy(RATE_SAMPLES, 1, RATE_SAMPLES, 0, RATE_SAMPLES.length - 1);
        RATE_SAMPLES[RATE_SAMPLES.length - 1] = runtime;
        if (rateSamples < RATE_SAMPLES.length) rateSamples++;
        if (rateSamples < 5) return;
        int span = rateSamples - 1;
        double measured = (RATE_SAMPLES[RATE_SAMPLES.length - 1] - RATE_SAMPLES[RATE_SAMPLES.length - 1 - span]) / span;
        sceneRate = Math.max(0.25, Math.min(1.25, sceneRate * 0.8 + measured * 0.2));
    }

    private static void resetSceneRate() {
        // Stale samples from the old session need no zeroing: with rateSamples at 0, only values
        // pushed after this call are ever read by the span index.
        sceneRate = 1.0;
        rateSamples = 0;
        CLOCK.reset();
    }

    /**
     * Read once at class load; it picks between the CLOCK-driven pacing and the fixed-lag,
     * sampled-rate pacing everywhere below.
     */
    private static final boolean REAL_TIME = ChampionsUltimateRealTime.enabled();
    private static final ChampionsUltimateSceneClock CLOCK = new ChampionsUltimateSceneClock();
    /**
     * In non-real-time mode the presentation trails the received server tick by this many ticks,
     * giving a margin to interpolate between snapshots.
     */
    private static final double SCENE_LAG = 2.5;

    /**
     * System.nanoTime when a snapshot with a new tick was last recorded; 0 means none yet, and
     * receivedTicks then returns its fallback.
     */
    private static long newestStateNanos;

    private static double sceneLag() {
        // Both branches return a tick count subtracted from receivedTicks to form the presentation
        // target.
        return REAL_TIME ? CLOCK.lag() : SCENE_LAG;
    }

    // Extrapola el tick del servidor desde el último estado recibido, con un máximo de cuatro ticks.
    private static double receivedTicks(double fallback) {
        // Extrapolates from the newest snapshot. 5.0E7 ns is one 50 ms game tick, scaled by
        // sceneRate: 100 ms since arrival at rate 1.0 gives 2 ticks, then paced by the family and
        // capped at 4. In non-real-time mode the result is also capped at the caller's fallback,
        // so it never runs ahead of it; real-time mode may pass it.
        Snapshot newest = SNAPSHOTS.peekLast();
        if (newest == null || newestStateNanos == 0L) return fallback;
        double since = (System.nanoTime() - newestStateNanos) / 5.0E7 * sceneRate;
        if (REAL_TIME)
            return ChampionsUltimatePacing.advance(definition().family(), newest.tick(), Math.min(4.0, since));
        return Math.min(fallback,
                ChampionsUltimatePacing.advance(definition().family(), newest.tick(), Math.min(4.0, since)));
    }

    /**
     * Set to clientTicks on every accepted packet; it is only compared while state is non-null,
     * and each accept sets both together.
     */
    private static long lastPacketTick = Long.MIN_VALUE;

    /**
     * Incremented whenever the client level object changes, including to or from null;
     * ChampionsBeamAfterimage uses it to tell worlds apart.
     */
    private static long worldEpoch;
    private static ClientLevel epochLevel;

    private ChampionsCinematicClientState() {
    }

    /**
     * Order matters: epoch check, teardown when there is no player or level, neighbour scenes,
     * stale check, promotion of a waiting neighbour, then sounds, presentation clock, timeline
     * effects and presented flags for the main scene.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Identity comparison, so even reloading into a level counts as a new epoch.
        if (minecraft.f_91073_ != epochLevel) {
            epochLevel = minecraft.f_91073_;
            worldEpoch++;
            ChampionsBeamAfterimage.onWorldEpoch(worldEpoch);
        }
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        clientTicks++;
        CenasAoRedor.tick(minecraft);
        // clear(false), unlike clear(), leaves CenasAoRedor untouched, so promover on the next
        // line can still pull a waiting neighbour scene into the main slot in the same tick.
        if (state != null && (stateLevel != minecraft.f_91073_ || clientTicks - lastPacketTick > CLIENT_STALE_TIMEOUT_TICKS)) {
            clear(false);
        }
        promover();

        // Extrapolated server tick, read once here for the sound windows; the block below reads it
        // again after the pacing state has been touched.
        int elapsedTicks = elapsedTicks();
        // The Spirit Bomb boost sound starts once inside the 234 to 277 window; boostSound stays
        // non-null until a new session or clear, so it is not started twice.
        if (isActive() && definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB && elapsedTicks >= 234 && elapsedTicks < 278 && boostSound == null) {
            boostSound = new ChampionsGenkiBoostSound(sessionId());
            minecraft.m_91106_().m_120367_(boostSound);
        }
        if (isActive()) {
            double elapsed = elapsedTicks();
            // Real-time mode takes the rate from CLOCK; otherwise the rate is measured from this
            // tick's paced runtime value.
            if (REAL_TIME) {
                sceneRate = CLOCK.rate();
            } else {
                sampleSceneRate(ChampionsUltimatePacing.runtime(definition().family(), elapsed));
            }
            // Fluid real-time scenes move presentationTime by the step worked out on the previous
            // tick, never backwards and never past durationTicks. The next step is sceneRate plus
            // a CLOCK correction toward receivedTicks minus the lag, floored at 0.
            // presentationTicks multiplies the same step by the partial tick, so rendering between
            // ticks follows the step that is about to be applied.
            if (fluida() != null && REAL_TIME) {
                presentationTime = Math.max(presentationTime, Math.min(state.durationTicks(), presentationTime + avancoDoTick));
                avancoDoTick = Math.max(0.0, sceneRate + ChampionsUltimateSceneClock.correction(presentationTime, sceneRate, receivedTicks(elapsed) - sceneLag()));
            } else {
                // While an impact hold is running, presentationTime does not move; otherwise it
                // advances by sceneRate through family pacing plus a correction. In non-real-time
                // mode the correction is 10% of the gap to the target, clamped to ±0.2: received
                // 50 gives target 47.5, and presentationTime 45 gives 0.25, clamped to 0.2. The
                // outer max keeps the value from ever going down.
                presentationTime = Math.max(presentationTime, Math.min(state.durationTicks(), System.nanoTime() < holdUntilNanos
                        ? presentationTime : ChampionsUltimatePacing.advance(definition().family(), presentationTime, sceneRate)
                        + (REAL_TIME ? ChampionsUltimateSceneClock.correction(presentationTime, sceneRate, receivedTicks(elapsed) - sceneLag())
                        : Math.max(-0.200, Math.min(0.200, (receivedTicks(elapsed) - SCENE_LAG - presentationTime) * 0.10)))));
            }
            // Effects go first so cues fire against the tick just reached; applyPresentation then
            // puts the authoritative server pose on the entities.
            advanceEffects(minecraft);
            applyPresentation(state, minecraft);
            // Release counts as presented only when both the server and the local presentation
            // have reached the RELEASE cue; cinematicImpactFrame depends on this flag.
            if (!releasePresented && state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RELEASE)
                    && presentationTicks(0.0F) >= cueTick(ChampionsUltimateTimeline.Kind.RELEASE)) {
                releasePresented = true;
            }
            // impactAt is set by accept on the first IMPACT packet; the flag makes the hold apply
            // once per session.
            if (!impactPresented && impactAt >= 0 && presentationTicks(0.0F) >= impactAt) {
                impactPresented = true;
                // Breve pausa de 75 ms al impacto, salvo en las escenas fluidas.
                if (fluida() == null)
                    holdUntilNanos = System.nanoTime() + 75_000_000L;
            }
        }
        // The charge voice plays from the CHARGE cue (wave-2 families use their own chargeStart)
        // until RELEASE, only for families that have one, and only once while chargeSound is held.
        if (isActive() && elapsedTicks >= (ChampionsWave2UltimateChoreography.isWave2(definition().family()) ? ChampionsWave2Presentation.chargeStart(definition().family()) : cueTick(ChampionsUltimateTimeline.Kind.CHARGE))
                && elapsedTicks < cueTick(ChampionsUltimateTimeline.Kind.RELEASE)
                && chargeSound == null && ChampionsCinematicChargeSound.hasChargeVoice(definition().family())) {
            chargeSound = new ChampionsCinematicChargeSound(sessionId());
            minecraft.m_91106_().m_120367_(chargeSound);
        }
    }

    /**
     * Rejects the whole packet if any field is out of range: phase longer than 48, teleportSerial
     * outside 0 to 128, duration outside 0 to 2400, elapsed more than 4 past duration, non-finite
     * vectors or angles, or a scene axis whose squared length is outside 0.5 to 1.5, roughly a
     * unit vector. An unknown definition id is also rejected, so later definition() calls on
     * accepted state find an entry.
     */
    public static void accept(ChampionsCinematicStateS2C state) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (state == null || state.session() == null || minecraft.f_91073_ == null
                || state.phase() == null || state.phase().length() > 48
                || ChampionsUltimateAttacks.definition(state.definitionId()) == null
                || state.teleportSerial() < 0 || state.teleportSerial() > 128 || !valid(state.teleportFrom())
                || state.elapsedTicks() < 0 || state.durationTicks() < 0 || state.durationTicks() > 2400
                || state.elapsedTicks() > state.durationTicks() + 4 || !valid(state.attackerPosition())
                || !valid(state.victimPosition()) || !valid(state.sceneAnchor())
                || !valid(state.sceneAxis()) || state.sceneAxis().m_82556_() < 0.5 || state.sceneAxis().m_82556_() > 1.5
                || !Float.isFinite(state.attackerYaw()) || !Float.isFinite(state.attackerPitch())
                || !Float.isFinite(state.victimYaw()) || !Float.isFinite(state.victimPitch())) return;

        // An inactive packet ends its session. The id goes into ended, where insertion order lets
        // the oldest be dropped past 128 entries. The main state is cleared when it is that
        // session or there is none, and it counts as a successful end once presentation reached
        // CLIMAX.
        if (!state.active()) {
            ended.add(state.session());
            while (ended.size() > 128) ended.remove(ended.iterator().next());
            CenasAoRedor.encerrar(state.session());
            if (ChampionsCinematicClientState.state == null || state.session().equals(ChampionsCinematicClientState.state.session()))
                clear(presentationTime >= cueTick(ChampionsUltimateTimeline.Kind.CLIMAX));
            // With the main slot now free, a waiting neighbour scene can take it.
            promover();
            return;
        }
        // Late active packets of an ended session are ignored so it cannot restart.
        if (ended.contains(state.session())) return;

        // Descarta estados desordenados o de otra definición dentro de la misma sesión.
        if (ChampionsCinematicClientState.state != null && stateLevel == minecraft.f_91073_
                && state.session().equals(ChampionsCinematicClientState.state.session())
                && (state.elapsedTicks() < ChampionsCinematicClientState.state.elapsedTicks()
                || state.teleportSerial() < ChampionsCinematicClientState.state.teleportSerial()
                || !state.definitionId().equals(ChampionsCinematicClientState.state.definitionId()))) return;

        // Neighbour scenes are shown separately and do not touch the main state.
        if (aoRedor(state)) { CenasAoRedor.receber(state); return; }
        // While the local player is locked inside the main scene, packets of any other session are
        // dropped; the lock implies state is non-null, so the session read is reached only then.
        if (isLocalControlLocked() && !state.session().equals(ChampionsCinematicClientState.state.session())) return;

        // The old session's charge voice is stopped when another session takes over.
        if (ChampionsCinematicClientState.state != null && !state.session().equals(ChampionsCinematicClientState.state.session()) && chargeSound != null) {
            minecraft.m_91106_().m_120399_(chargeSound);
            chargeSound = null;
        }

        // fresh is 1 when there is no main state or the session differs; every reset below is
        // keyed on it.
        int fresh = ChampionsCinematicClientState.state != null && state.session().equals(ChampionsCinematicClientState.state.session()) ? 0 : 1;
        // If this session was already being shown as a neighbour, tirar hands it over so
        // presentation continues from its clock and snapshots instead of restarting.
        CenasAoRedor.Cena cena = fresh != 0 ? CenasAoRedor.tirar(state.session()) : null;
        if (fresh != 0) {
            if (boostSound != null) minecraft.m_91106_().m_120399_(boostSound);
            boostSound = null;
            ChampionsCinematicNpcPose.clear();
            animationCues.clear();
            preparationPresented = false;
            lastTeleportSerial = 0;
        }

        if (fresh != 0) {
            resetSceneRate();
            // A promoted neighbour keeps its own clock, capped at the server tick; otherwise
            // presentation starts sceneLag behind the server, floored at 0.
            presentationTime = lastPresentedTime = cena != null ? Math.min(state.elapsedTicks(), cena.tempo(0.0F))
                    : Math.max(0.0, state.elapsedTicks() - sceneLag());
            impactAt = -1;
            holdUntilNanos = 0L;
            avancoDoTick = 1.0;
            victimYawShown = attackerYawShown = Float.NaN;
            localFrom = null;
            resetSceneRate();
            impactPresented = false;
            confirmedImpact = null;
            impactCameraVictim = null;
            impactCameraAttacker = null;
            handSocket = null;
            // Joining after the RELEASE cue marks release as already presented, so its impact
            // frame is not shown late.
            releasePresented = state.elapsedTicks() > ChampionsUltimateAttacks.definition(state.definitionId()).timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        }
        // Only the first IMPACT packet of a session sets impactAt, at the server's elapsed tick.
        boolean impactNow = "IMPACT".equals(state.phase()) && impactAt < 0;
        if (impactNow) impactAt = state.elapsedTicks();
        // A higher teleport serial spawns one teleport trail from teleportFrom to the attacker's
        // position, sized by the attacker's height or 1.8 if it is not loaded; INSTANT_RUSH is
        // excluded.
        if (state.teleportSerial() > lastTeleportSerial) {
            Entity entity = minecraft.f_91073_.m_6815_(state.attackerEntityId());
            ChampionsUltimateDefinition definition = ChampionsUltimateAttacks.definition(state.definitionId());
            if (definition == null || definition.family() != ChampionsUltimateDefinition.Family.INSTANT_RUSH)
                ChampionsCinematicWorldEffects.teleport(state.teleportFrom(), state.attackerPosition(), entity == null ? 1.8F : entity.m_20206_());
            lastTeleportSerial = state.teleportSerial();
        }
        // A new session drops old snapshots, and extrapolation waits for a first one of its own.
        if (fresh != 0) {
            SNAPSHOTS.clear();
            newestStateNanos = 0L;
        }
        // Una escena vecina promovida trae ya sus estados recibidos.
        if (cena != null) SNAPSHOTS.addAll(cena.estados);
        // Recorded after the promoted neighbour's snapshots, so it lands at the end when its tick
        // is not older.
        recordSnapshot(state);

        ChampionsCinematicClientState.state = state;
        CenasDivinas.emCena(state.definitionId());
        if (fresh != 0) {
            // The attacker is reported by id alone; the victim is reported only if no entity is
            // loaded for that id or its UUID matches the packet.
            CombatITClient.captured(state.attackerEntityId());
            Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(state.victimEntityId());
            if (entity == null || entity.m_20148_().equals(state.victimUuid())) CombatITClient.captured(state.victimEntityId());
        }
        stateLevel = minecraft.f_91073_;
        lastPacketTick = clientTicks;
        if (fresh != 0) {
            // A promoted neighbour keeps its cursor; a new cursor is fast-forwarded to the server
            // tick with a no-op callback.
            effectCursor = cena != null ? cena.deixas : new ChampionsUltimateTimeline.Cursor();
            // Los efectos ya pasados no se repiten al entrar a mitad de escena.
            if (cena == null)
                effectCursor.advance(definition().timeline(), state.elapsedTicks(), cue -> {
                });
        }
        if (fresh != 0 && presentedVictim() instanceof LivingEntity entity) entity.f_20916_ = entity.f_20917_ = 8;
        // At impact, camera points are frozen and the confirmed impact point is set at 64% of
        // victim height, or 1.15 if the victim is not loaded.
        if (impactNow) {
            impactCameraAttacker = attackerPosition();
            impactCameraVictim = victimPosition();
            confirmedImpact = state.victimPosition().m_82520_(0, victimEntity() == null ? 1.15 : victimEntity().m_20206_() * 0.64, 0);
        }
        // Applied at once so the entities match the packet before the next tick.
        applyPresentation(state, minecraft);
        BeamClashCinematicCamera.refresh();
    }

    // Una escena ajena simultánea que no implica al jugador local se presenta aparte.
    private static boolean aoRedor(ChampionsCinematicStateS2C incoming) {
        // A neighbour is possible only when a main scene exists in this level, has had a packet
        // within 10 ticks, the sessions differ, and bit 0x100 is set in either diretor. It is then
        // diverted if the local player is locked, there is no HUD player, or that player matches
        // neither the attacker nor the victim of the incoming scene by both id and UUID. Because
        // && binds tighter than ||, the last test needs both mismatches.
        if (state == null || incoming.session().equals(state.session()) || stateLevel != Minecraft.m_91087_().f_91073_
                || clientTicks - lastPacketTick > 10L) return false;
        if (((state.diretor() | incoming.diretor()) & 0x100) == 0) return false;
        Player player = FusionClient.hudPlayer();
        return isLocalControlLocked() || player == null
                || (incoming.attackerEntityId() != player.m_19879_() || !player.m_20148_().equals(incoming.attackerUuid()))
                && (incoming.victimEntityId() != player.m_19879_() || !player.m_20148_().equals(incoming.victimUuid()));
    }

    private static void promover() {
        // Only an empty main slot pulls from CenasAoRedor; accept then treats it as fresh and
        // takes its clock through tirar.
        ChampionsCinematicStateS2C next = state == null ? CenasAoRedor.proxima() : null;
        if (next != null) accept(next);
    }

    private static CenaDivina fluida() {
        // A scene is fluid only when active, with bit 0x80 in diretor and a DiretorDivino director
        // for its definition; the CenaDivina for that id is returned.
        if (!isActive() || (state.diretor() & 0x80) == 0) return null;
        return DiretorDivino.de(state.definitionId()) == null ? null : CenasDivinas.porId(state.definitionId());
    }

    public static float presentationTicks(float partialTick) {
        if (!isActive()) return 0.0F;
        // Fluid real-time branch: shown time is presentationTime plus partialTick times the next
        // step. Before RECOVERY it stays at most 4 ticks past the server; after that it may run to
        // durationTicks.
        if (fluida() != null && REAL_TIME) {
            double limit = presentationTime >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)
                    ? (double) state.durationTicks() : state.elapsedTicks() + 4;
            double shown = Math.max(0.0,
                    Math.min(Math.min(state.durationTicks(), limit), presentationTime + partialTick * avancoDoTick));
            // Portrait rendering gets a value but does not store it, so an extra portrait pass
            // cannot push the main timeline forward.
            if (PortraitRenderContext.active()) return (float) Math.max(lastPresentedTime, shown);
            // lastPresentedTime holds the highest value returned, so repeated calls within and
            // across frames never go back.
            lastPresentedTime = Math.max(lastPresentedTime, shown);
            return (float) lastPresentedTime;
        }
        // Other branch: partial-tick advance at sceneRate through family pacing, frozen to zero
        // during an impact hold.
        double ticks = Math.min(state.durationTicks(), ChampionsUltimatePacing.advance(definition().family(), presentationTime,
                System.nanoTime() < holdUntilNanos ? 0.0 : partialTick * sceneRate));
        // No se adelanta un teletransporte ni una liberación que el servidor aún no ha confirmado.
        for (ChampionsUltimateTimeline.Cue cue : definition().timeline().cues()) {
            // Only the first TELEPORT or RELEASE cue in the list that is past the server tick caps
            // the value, 0.001 before it: RELEASE at 120 with the server at 118 caps at 119.999.
            if ((cue.kind() == ChampionsUltimateTimeline.Kind.TELEPORT
                    || cue.kind() == ChampionsUltimateTimeline.Kind.RELEASE) && cue.tick() > state.elapsedTicks()) {
                ticks = Math.min(ticks, cue.tick() - 0.001);
                break;
            }
        }
        // Normally at most 4 paced ticks past the server; from RECOVERY on, the cap lifts to the
        // full duration.
        double ceiling = ChampionsUltimatePacing.advance(definition().family(), state.elapsedTicks(), 4.0);
        if (presentationTime >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) ceiling = state.durationTicks();
        double shown = Math.max(0.0, Math.min(ticks, ceiling));
        if (PortraitRenderContext.active()) return (float) Math.max(lastPresentedTime, shown);
        lastPresentedTime = Math.max(lastPresentedTime, shown);
        return (float) lastPresentedTime;
    }

    public static float impactPulse(float partialTick) {
        // Non-beam scenes take the pulse from their choreography, and the Wave-2 check picks its
        // source. Beam scenes decay from impactAt: age 0 gives 1, age 4 gives exp(-2.2), about
        // 0.11, and ages outside 0 to 8 give 0.
        if (isActive() && !isBeamFamily()) {
            double ticks = presentationTicks(partialTick);
            return (float) (ChampionsWave2UltimateChoreography.isWave2(definition().family())
                    ? ChampionsWave2UltimateChoreography.impactPulse(definition().family(), ticks)
                    : ChampionsNextUltimateChoreography.cameraPulse(definition().family(), ticks));
        }
        if (impactAt < 0) return 0.0F;
        double age = presentationTicks(partialTick) - impactAt;
        return !(age < 0.0) && !(age > 8.0) ? (float) Math.exp(-age * 0.55) : 0.0F;
    }

    public static boolean ownsPose(Entity entity) {
        // A neighbour scene posing the host wins. Otherwise the host must be in the main scene's
        // level, the server tick must be before RECOVERY, and the host must match attacker or
        // victim by both id and UUID.
        Entity host = ChampionsCinematicNpcPose.host(entity);
        if (outra(host) != null) return true;
        return host != null && isActive() && stateLevel == host.m_9236_()
                && state.elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)
                && (host.m_19879_() == state.attackerEntityId() && host.m_20148_().equals(state.attackerUuid())
                || host.m_19879_() == state.victimEntityId() && host.m_20148_().equals(state.victimUuid()));
    }

    public static boolean hidesActor(Entity entity, float partialTick) {
        // Order: DiretorCliente's keep-visible rule, then OwnEyesLens, then the first-person
        // camera case, then the INSTANT_RUSH attacker.
        if (DiretorCliente.corpoSempre(entity)) return false;
        if (OwnEyesLens.hides(entity, partialTick)) return true;
        if (entity == null || !isActive() || stateLevel != entity.m_9236_()) return false;
        // Al volver a primera persona, el cuerpo propio no debe tapar la cámara.
        if (entity == Minecraft.m_91087_().f_91074_ && !PortraitRenderContext.active()
                && BeamClashCinematicCamera.returnsToFirstPerson()
                && presentationTicks(partialTick) >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            // Hides the local player once the camera is within 2.4 blocks of it (5.76 squared), as
            // long as the camera check passes.
            Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
            if (camera.m_90593_() && camera.m_90583_().m_82557_(entity.m_20299_(partialTick)) < 5.76) return true;
        }
        ChampionsUltimateDefinition definition = definition();
        // Only the INSTANT_RUSH attacker, matched by id and UUID, vanishes, and only before
        // RECOVERY while ChampionsInstantRush reports it not visible.
        if (definition == null || definition.family() != ChampionsUltimateDefinition.Family.INSTANT_RUSH) return false;
        if (entity.m_19879_() != state.attackerEntityId() || !entity.m_20148_().equals(state.attackerUuid())) return false;
        double ticks = presentationTicks(partialTick);
        return ticks < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY) && !ChampionsInstantRush.attackerVisible(ticks);
    }

    public static boolean ownsAttackerPose(Entity entity) {
        // True only for the main scene's attacker. If host is null, ownsPose returns false first,
        // so the id read is never reached.
        Entity host = ChampionsCinematicNpcPose.host(entity);
        return ownsPose(host) && host.m_19879_() == state.attackerEntityId() && outra(host) == null;
    }

    // Escena vecina que posa a esta entidad, si no participa en la escena principal.
    static CenasAoRedor.Cena outra(Entity entity) {
        // Main-scene participants, matched by id and UUID, are never claimed by a neighbour scene,
        // so the main pose takes priority.
        if (entity == null || CenasAoRedor.vazio() || !isActive()) return null;
        Entity host = ChampionsCinematicNpcPose.host(entity);
        if (host.m_19879_() == state.attackerEntityId() && host.m_20148_().equals(state.attackerUuid())
                || host.m_19879_() == state.victimEntityId() && host.m_20148_().equals(state.victimUuid())) return null;
        return CenasAoRedor.posa(host);
    }

    public static void stabilizeRotations() {
        // Full step: entities take the current packet's rotations.
        stabilizeRotations(1.0F);
    }

    public static void stabilizeRotations(float partialTick) {
        // Stops at RECOVERY by server tick. Moves from the From angles that advanceRotations saved
        // toward the packet angles, t clamped to 0..1; yaw and pitch use separate Mth
        // interpolators.
        if (!isActive() || state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) return;
        float t = Mth.m_14036_(partialTick, 0.0F, 1.0F);
        rotate(attackerEntity(), Mth.m_14189_(t, attackerYawFrom, state.attackerYaw()),
                Mth.m_14179_(t, attackerPitchFrom, state.attackerPitch()));
        rotate(presentedVictim(), Mth.m_14189_(t, victimYawFrom, state.victimYaw()),
                Mth.m_14179_(t, victimPitchFrom, state.victimPitch()));
    }

    /**
     * One received state: attacker and victim pose at its elapsed tick plus the teleport serial,
     * so apresentar can tell a jump from motion.
     */
    record Snapshot(double tick, Vec3 attacker, float attackerYaw, float attackerPitch, Vec3 victim, float victimYaw, float victimPitch, int teleportSerial) {
    }

    /**
     * Kept in ascending tick order with at most one entry per tick and at most 40 entries;
     * recordSnapshot enforces all three.
     */
    private static final ArrayDeque<Snapshot> SNAPSHOTS = new ArrayDeque<>();
    // Posiciones y rotaciones reales, restauradas tras el render.
    private static final Map<Entity, double[]> SWAPPED = new IdentityHashMap<>();
    /**
     * 300 ms in nanoseconds, the same span sairDaCena divides by when easing an exit.
     */
    static final long SAIDA_NS = 300_000_000L;

    // Actores que dejaron de presentarse y vuelven suavemente a su posición real.
    private static final Map<Entity, double[]> SAIDAS = new IdentityHashMap<>();

    static Snapshot snapshot(ChampionsCinematicStateS2C c) {
        return new Snapshot(c.elapsedTicks(), c.attackerPosition(), c.attackerYaw(), c.attackerPitch(),
                c.victimPosition(), c.victimYaw(), c.victimPitch(), c.teleportSerial());
    }

    /**
     * A snapshot older than the newest is ignored. One with the same tick replaces the newest
     * without moving newestStateNanos, so extrapolation keeps counting from the first arrival of
     * that tick. CLOCK hears of every arrival, including repeats.
     */
    private static void recordSnapshot(ChampionsCinematicStateS2C c) {
        Snapshot newest = SNAPSHOTS.peekLast();
        if (newest != null && c.elapsedTicks() < newest.tick()) return;
        boolean sameTick = newest != null && c.elapsedTicks() == newest.tick();
        ChampionsUltimateDefinition definition = ChampionsUltimateAttacks.definition(c.definitionId());
        if (definition != null)
            CLOCK.arrived(ChampionsUltimatePacing.runtime(definition.family(), c.elapsedTicks()), System.nanoTime());
        if (sameTick) SNAPSHOTS.pollLast();
        SNAPSHOTS.addLast(snapshot(c));
        if (!sameTick) newestStateNanos = System.nanoTime();
        while (SNAPSHOTS.size() > 40) SNAPSHOTS.removeFirst();
    }

    public static void presentActors(float partialTick) {
        // Per frame: undo the last frame's swaps, start a new drawn set, pose the main scene, then
        // neighbour scenes, then ease out anyone drawn last frame but not this one. Render code
        // must call restoreActors after drawing or real positions stay replaced.
        restoreActors();
        DESENHADOS.clear();
        presentPrincipal(partialTick);
        CenasAoRedor.apresentar(partialTick);
        sairDaCena(partialTick);
    }

    private static void presentPrincipal(float partialTick) {
        // Beam scenes, other levels and scenes past RECOVERY get no interpolated positions, only
        // steadied rotations; the same fallback is used when apresentar finds no snapshot at or
        // before the shown tick.
        if (isActive() && !isBeamFamily() && stateLevel == Minecraft.m_91087_().f_91073_
                && state.elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            if (!apresentar(SNAPSHOTS, presentationTicks(partialTick), fluida(), state.sceneAnchor(), state.sceneAxis(),
                    attackerEntity(), presentedVictim(), !"IMPACT".equals(state.phase())))
                stabilizeRotations(partialTick);
            return;
        }
        stabilizeRotations(partialTick);
    }

    static boolean apresentar(ArrayDeque<Snapshot> snapshots, double ticks, CenaDivina divina, Vec3 anchor, Vec3 axis,
                              Entity attacker, Entity victim, boolean moveVictim) {
        // Finds the last snapshot at or before ticks and the first one after it. Without a later
        // one, the last two are used and t may reach 2, extrapolating up to one interval ahead.
        // Example: snapshots at 10 and 12 with ticks 13 give previous 10, next 12, t = 1.5. With a
        // single snapshot, previous equals next, the 1.0E-6 floor drives t to the clamp of 2, and
        // since both ends are equal nothing moves.
        Snapshot beforePrevious = null;
        Snapshot previous = null;
        Snapshot next = null;
        for (Snapshot snapshot : snapshots) {
            if (!(snapshot.tick() <= ticks)) {
                next = snapshot;
                break;
            }
            beforePrevious = previous;
            previous = snapshot;
        }
        if (previous == null) return false;
        // Sin estado posterior se extrapola a partir de los dos últimos.
        if (next == null) {
            next = previous;
            if (beforePrevious != null) previous = beforePrevious;
        }
        double t = Math.max(0.0, Math.min(2.0, (ticks - previous.tick()) / Math.max(1.0E-6, next.tick() - previous.tick())));
        // Fluid scenes follow the authored path for both actors, and the victim moves even during
        // IMPACT.
        if (divina != null) {
            presentAuthored(divina, anchor, axis, true, attacker, ticks, previous, next, t);
            presentAuthored(divina, anchor, axis, false, victim, ticks, previous, next, t);
            return true;
        }
        // A serial change between the two snapshots tells present to snap the attacker instead of
        // sweeping it through space.
        boolean teleported = previous.teleportSerial() != next.teleportSerial();
        present(attacker, previous.attacker(), next.attacker(), t, previous.attackerYaw(), next.attackerYaw(),
                previous.attackerPitch(), next.attackerPitch(), true, teleported);
        present(victim, previous.victim(), next.victim(), t, previous.victimYaw(), next.victimYaw(),
                previous.victimPitch(), next.victimPitch(), moveVictim, false);
        return true;
    }

    // Sigue la trayectoria autorada de la escena aplicando la desviación de los estados recibidos.
    private static void presentAuthored(CenaDivina divina, Vec3 anchor, Vec3 axis, boolean attacker, Entity entity,
                                        double ticks, Snapshot previous, Snapshot next, double t) {
        // Each received position is compared with the authored path at its own tick. If either
        // offset exceeds one block (squared length over 1), the plain interpolation is used.
        // Otherwise the actor follows the authored path at the shown tick plus the blended offset.
        Vec3 from = attacker ? previous.attacker() : previous.victim();
        Vec3 to = attacker ? next.attacker() : next.victim();
        Vec3 offsetFrom = from.m_82546_(autorado(divina, anchor, axis, attacker, previous.tick()));
        Vec3 offsetTo = to.m_82546_(autorado(divina, anchor, axis, attacker, next.tick()));
        float yawFrom = attacker ? previous.attackerYaw() : previous.victimYaw();
        float yawTo = attacker ? next.attackerYaw() : next.victimYaw();
        float pitchFrom = attacker ? previous.attackerPitch() : previous.victimPitch();
        float pitchTo = attacker ? next.attackerPitch() : next.victimPitch();
        if (offsetFrom.m_82556_() > 1.0 || offsetTo.m_82556_() > 1.0) {
            present(entity, from, to, t, yawFrom, yawTo, pitchFrom, pitchTo, true,
                    attacker && previous.teleportSerial() != next.teleportSerial());
            return;
        }
        // Blend stops at 1 so authored motion, not extrapolation, carries the actor past the
        // newest snapshot.
        double blend = Math.min(1.0, t);
        Vec3 position = autorado(divina, anchor, axis, attacker, ticks).m_82549_(offsetFrom.m_165921_(offsetTo, blend));
        float[] turn = giroAutorado(divina, axis, attacker, ticks);
        float[] turnFrom = giroAutorado(divina, axis, attacker, previous.tick());
        float[] turnTo = giroAutorado(divina, axis, attacker, next.tick());
        float yawOffsetFrom = Mth.m_14177_(yawFrom - turnFrom[0]);
        float yawOffsetTo = Mth.m_14177_(yawTo - turnTo[0]);
        // Yaw offsets from the authored facing are blended like positions unless either exceeds 25
        // degrees, then raw yaw is used. Example: authored yaw 90 at both ticks with received 100
        // and 104 gives offsets 10 and 14, and at blend 0.5 yaw is turn + 12.
        boolean free = Math.abs(yawOffsetFrom) > 25.0F || Math.abs(yawOffsetTo) > 25.0F;
        float yaw = free ? Mth.m_14189_((float) blend, yawFrom, yawTo)
                : turn[0] + Mth.m_14179_((float) blend, yawOffsetFrom, yawOffsetTo);
        float pitch = free ? Mth.m_14179_((float) blend, pitchFrom, pitchTo)
                : turn[1] + Mth.m_14179_((float) blend, pitchFrom - turnFrom[1], pitchTo - turnTo[1]);
        // Same start and end with t 0 places the entity exactly at the computed pose.
        present(entity, position, position, 0.0, yaw, yaw, pitch, pitch, true, false);
    }

    private static Vec3 autorado(CenaDivina divina, Vec3 anchor, Vec3 axis, boolean attacker, double ticks) {
        // Authored offsets are local to the scene and are turned into world space around anchor
        // and axis.
        return ChampionsUltimateDefinition.relative(anchor, axis, attacker ? divina.atacante(ticks) : divina.vitima(ticks));
    }

    private static float[] giroAutorado(CenaDivina divina, Vec3 axis, boolean attacker, double ticks) {
        // Converts the authored facing to Minecraft angles: yaw is atan2(z, x) in degrees minus 90
        // and pitch is minus atan2(y, horizontal). Direction (0, 0, 1) gives yaw 0 and (1, 0, 0)
        // gives yaw -90; a level direction gives pitch 0.
        Vec3 direction = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis,
                attacker ? divina.direcaoAtacante(ticks) : divina.direcaoVitima(ticks));
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        return new float[]{(float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F,
                (float) -(Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875)};
    }

    private static void present(Entity entity, Vec3 from, Vec3 to, double t, float yawFrom, float yawTo,
                                float pitchFrom, float pitchTo, boolean move, boolean jump) {
        // First presenter wins: an entity already swapped this frame, or held by InvestidaCliente,
        // is left alone.
        if (entity == null || !valid(from) || !valid(to) || SWAPPED.containsKey(entity)) return;
        if (InvestidaCliente.segura(entity)) return;
        guardar(entity);
        if (move) {
            // Interpolates unless this is a jump or the two points are more than 6 blocks apart
            // (36 squared); then it snaps to whichever end t has reached. Previous-position fields
            // are set equal so rendering does not blend back toward the real position.
            Vec3 position = !jump && !(from.m_82557_(to) > 36.0) ? from.m_165921_(to, t) : t >= 1.0 ? to : from;
            entity.m_146884_(position);
            entity.f_19854_ = entity.f_19790_ = position.f_82479_;
            entity.f_19855_ = entity.f_19791_ = position.f_82480_;
            entity.f_19856_ = entity.f_19792_ = position.f_82481_;
        }
        float blend = (float) Math.min(1.0, t);
        // A yaw change over 100 degrees, after wrapping, or a jump snaps instead of turning; pitch
        // snaps only on jumps.
        rotate(entity,
                !jump && !(Math.abs(Mth.m_14177_(yawTo - yawFrom)) > 100.0F) ? Mth.m_14189_(blend, yawFrom, yawTo) : blend >= 1.0F ? yawTo : yawFrom,
                jump ? blend >= 1.0F ? pitchTo : pitchFrom : Mth.m_14179_(blend, pitchFrom, pitchTo));
        // Records the drawn pose so sairDaCena can ease from it once the entity stops being
        // presented.
        DESENHADOS.put(entity, new double[]{entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.m_146908_(), entity.m_146909_()});
    }

    /**
     * Entities drawn this frame; DESENHADOS_ANTES holds the previous frame's, and sairDaCena swaps
     * the two maps instead of copying.
     */
    private static Map<Entity, double[]> DESENHADOS = new IdentityHashMap<>();
    private static Map<Entity, double[]> DESENHADOS_ANTES = new IdentityHashMap<>();

    static double saida(double t) {
        // Smoothstep easing: 0.5 maps to 0.5, 0.25 to 0.15625, and inputs outside 0 to 1 are
        // clamped.
        double clamped = Math.max(0.0, Math.min(1.0, t));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    static float giro(float from, float to, double t) {
        // Turns along the shortest arc: from 170 to -170 the wrapped difference is 20, so t 0.5
        // gives 180.
        return (float) (from + Mth.m_14177_(to - from) * t);
    }

    private static void sairDaCena(float partialTick) {
        // An entity drawn last frame but missing now starts an exit from its last drawn pose; a
        // new exit replaces any older one for the same entity.
        for (Map.Entry<Entity, double[]> entry : DESENHADOS_ANTES.entrySet()) {
            if (!DESENHADOS.containsKey(entry.getKey())) {
                double[] last = entry.getValue();
                SAIDAS.put(entry.getKey(), new double[]{last[0], last[1], last[2], last[3], last[4], System.nanoTime()});
            }
        }
        // Swapping and clearing leaves DESENHADOS empty and the previous-frame map filled with
        // this frame's draws.
        Map<Entity, double[]> swap = DESENHADOS_ANTES;
        DESENHADOS_ANTES = DESENHADOS;
        DESENHADOS = swap;
        DESENHADOS.clear();
        if (SAIDAS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        long now = System.nanoTime();
        Iterator<Map.Entry<Entity, double[]>> iterator = SAIDAS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Entity, double[]> entry = iterator.next();
            Entity entity = entry.getKey();
            double[] last = entry.getValue();
            // Fraction of the 300 ms exit used so far; at 1 or more the entry is dropped.
            double progress = (now - last[5]) / 3.0E8;
            // Exits end for removed entities, other levels, entities presented again this frame
            // (already in SWAPPED) or held by InvestidaCliente.
            if (entity.m_213877_() || entity.m_9236_() != minecraft.f_91073_ || progress >= 1.0
                    || SWAPPED.containsKey(entity) || InvestidaCliente.segura(entity)) {
                iterator.remove();
                continue;
            }
            double eased = saida(progress);
            LivingEntity living = entity instanceof LivingEntity livingEntity ? livingEntity : null;
            // Saved before being touched, so restoreActors next frame brings back the real pose.
            guardar(entity);
            // El jugador local sólo suaviza el cuerpo y la cabeza; su posición es la de la cámara.
            if (entity == minecraft.f_91074_) {
                if (living != null) {
                    float body = giro((float) last[3], Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_), eased);
                    float head = giro((float) last[3], Mth.m_14189_(partialTick, living.f_20886_, living.f_20885_), eased);
                    living.f_20884_ = body;
                    living.f_20883_ = body;
                    living.f_20886_ = head;
                    living.f_20885_ = head;
                }
                continue;
            }
            Vec3 real = entity.m_20318_(partialTick);
            Vec3 position = new Vec3(last[0], last[1], last[2]).m_165921_(real, eased);
            // Positions ease from the last drawn point to the real one, but only when within 6
            // blocks, so a far jump is not swept through.
            if (position.m_82557_(real) < 36.0) {
                entity.m_146884_(position);
                entity.f_19854_ = entity.f_19790_ = position.f_82479_;
                entity.f_19855_ = entity.f_19791_ = position.f_82480_;
                entity.f_19856_ = entity.f_19792_ = position.f_82481_;
            }
            float yaw = living != null ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                    : Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
            // Pitch eases linearly in value; yaw uses giro so it turns along the shortest arc.
            float pitch = (float) (last[4] + (Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()) - last[4]) * eased);
            rotate(entity, giro((float) last[3], yaw, eased), pitch);
        }
    }

    private static void guardar(Entity entity) {
        // Only the first save per frame counts. Layout: position 0 to 2, two sets of
        // previous-position fields 3 to 8, yaw and previous yaw 9 and 10, pitch and previous pitch
        // 11 and 12, then four living-entity angles 13 to 16, stored as 0 for non-living entities.
        if (SWAPPED.containsKey(entity)) return;
        LivingEntity living = entity instanceof LivingEntity livingEntity ? livingEntity : null;
        SWAPPED.put(entity, new double[]{entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                entity.f_19854_, entity.f_19855_, entity.f_19856_, entity.f_19790_, entity.f_19791_, entity.f_19792_,
                entity.m_146908_(), entity.f_19859_, entity.m_146909_(), entity.f_19860_,
                living == null ? 0.0 : living.f_20885_, living == null ? 0.0 : living.f_20886_,
                living == null ? 0.0 : living.f_20883_, living == null ? 0.0 : living.f_20884_});
    }

    public static void restoreActors() {
        // Writes back every saved field in the layout guardar uses and empties the map, so later
        // frames save fresh real values.
        if (SWAPPED.isEmpty()) return;
        for (Map.Entry<Entity, double[]> entry : SWAPPED.entrySet()) {
            Entity entity = entry.getKey();
            double[] saved = entry.getValue();
            entity.m_6034_(saved[0], saved[1], saved[2]);
            entity.f_19854_ = saved[3];
            entity.f_19855_ = saved[4];
            entity.f_19856_ = saved[5];
            entity.f_19790_ = saved[6];
            entity.f_19791_ = saved[7];
            entity.f_19792_ = saved[8];
            entity.m_146922_((float) saved[9]);
            entity.f_19859_ = (float) saved[10];
            entity.m_146926_((float) saved[11]);
            entity.f_19860_ = (float) saved[12];
            if (entity instanceof LivingEntity living) {
                living.f_20885_ = (float) saved[13];
                living.f_20886_ = (float) saved[14];
                living.f_20883_ = (float) saved[15];
                living.f_20884_ = (float) saved[16];
            }
        }
        SWAPPED.clear();
    }

    /**
     * Spirit Bomb boost sound of the current session; null when not started.
     */
    private static ChampionsGenkiBoostSound boostSound;
    /**
     * Presentation-scale tick of the first IMPACT packet, taken from its server elapsed tick; -1
     * until then.
     */
    private static int impactAt = -1;
    /**
     * System.nanoTime until which the non-fluid clock is frozen after an impact.
     */
    private static long holdUntilNanos;
    /**
     * Smoothed scene tick advanced once per client tick; it never goes down within a session and
     * never passes durationTicks.
     */
    private static double presentationTime;
    /**
     * Highest value presentationTicks has returned this session; it keeps rendering monotonic
     * across partial ticks.
     */
    private static double lastPresentedTime;
    /**
     * Camera points frozen at the impact packet so the camera does not follow a launched victim.
     */
    private static Vec3 impactCameraAttacker;
    private static Vec3 impactCameraVictim;
    private static boolean impactPresented;
    /**
     * Victim point at impact, 64% of its height up.
     */
    private static Vec3 confirmedImpact;
    /**
     * Insertion-ordered set of ended sessions, capped at 128 by dropping the oldest.
     */
    private static final LinkedHashSet<UUID> ended = new LinkedHashSet<>();

    /**
     * Highest teleport serial that has spawned a trail; reset on a new session and on clear.
     */
    private static int lastTeleportSerial;

    /**
     * Tracks which timeline cues have fired; null until a first active packet.
     */
    private static ChampionsUltimateTimeline.Cursor effectCursor;
    /**
     * Animation cues already handled this session; each cue string is acted on once.
     */
    private static final Set<String> animationCues = new HashSet<>();
    /**
     * Level game time when hands were last captured; freshHands accepts captures at most one game
     * tick old.
     */
    private static long handAt;
    private static Vec3 handActorPosition;
    private static Vec3 rightShoulder, leftShoulder, rightHand, leftHand, handSocket;

    public static void captureHands(Entity entity, Vec3 left, Vec3 right) {
        // Without shoulder positions, the fallback shoulder math applies even when the hands are
        // fresh.
        captureHands(entity, left, right, null, null);
    }

    public static void captureHands(Entity entity, Vec3 left, Vec3 right, Vec3 leftShoulderPosition,
                                    Vec3 rightShoulderPosition) {
        // Only the main scene's attacker may supply hands.
        if (!ownsAttackerPose(entity) || left == null || right == null) return;
        // The family decides how both hands combine into one energy socket.
        Vec3 socket = ChampionsNextUltimateChoreography.energySocket(definition().family(), left, right);
        // Se descartan manos demasiado lejos del cuerpo.
        if (!valid(socket) || socket.m_82557_(entity.m_20191_().m_82399_())
                > Math.pow(Math.max(4.0, entity.m_20206_() * 2.5), 2.0)) return;
        handSocket = socket;
        ChampionsCinematicClientState.leftHand = left;
        ChampionsCinematicClientState.rightHand = right;
        ChampionsCinematicClientState.leftShoulder = valid(leftShoulderPosition) ? leftShoulderPosition : null;
        ChampionsCinematicClientState.rightShoulder = valid(rightShoulderPosition) ? rightShoulderPosition : null;
        ChampionsCinematicClientState.handActorPosition = entity.m_20182_();
        handAt = entity.m_9236_().m_46467_();
    }

    public static Vec3 handSocket(Entity entity, boolean right, float partialTick) {
        // Fallback socket: beam families use the definition's visual socket, others a point at 72%
        // (right) or 110% (left) of height pushed along the view. DRAGON_RUSH, Wave 2 and Wave 3
        // then override it in that order.
        Vec3 socket;
        if (isBeamFamily()) {
            socket = definition().visuals().socket(entity.m_20318_(partialTick),
                    entity.m_146908_(), entity.m_146909_(), entity.m_20206_(), right);
        } else {
            socket = entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * (right ? 0.72 : 1.10), 0.0)
                    .m_82549_(entity.m_20252_(partialTick).m_82490_(right ? 0.65 : 0.10));
        }
        if (definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH) {
            Vec3 face = entity.m_20252_(partialTick);
            Vec3 side = new Vec3(-face.f_82481_, 0.0, face.f_82479_).m_82541_();
            socket = entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.67, 0.0)
                    .m_82549_(face.m_82490_(0.55)).m_82549_(side.m_82490_(entity.m_20205_() * 0.35));
        }
        // Wave-2 and Wave-3 sockets take the authored energy origin relative to the authored
        // attacker, scaled by height / 1.8 with a floor of 0.5, and place it around the live
        // entity along the scene axis.
        if (ChampionsWave2UltimateChoreography.isWave2(definition().family())) {
            double ticks = presentationTicks(partialTick);
            Vec3 energyLocal = ChampionsWave2UltimateChoreography.energyOrigin(definition().family(), ticks)
                    .m_82546_(ChampionsWave2UltimateChoreography.attackerPosition(definition().family(), ticks));
            socket = ChampionsUltimateDefinition.relative(entity.m_20318_(partialTick), sceneAxis(),
                    energyLocal.m_82490_(Math.max(0.5, entity.m_20206_() / 1.8)));
        }
        if (ChampionsWave3UltimateChoreography.isWave3(definition().family())) {
            double ticks = presentationTicks(partialTick);
            ChampionsUltimateDefinition.Family family = definition().family();
            Vec3 energyLocal = ChampionsWave3UltimateChoreography.energyOrigin(family, ticks)
                    .m_82546_(ChampionsWave3UltimateChoreography.attackerPosition(family, ticks));
            socket = ChampionsUltimateDefinition.relative(entity.m_20318_(partialTick), sceneAxis(),
                    energyLocal.m_82490_(Math.max(0.5, entity.m_20206_() / 1.8)));
        }
        // Captured hands from this or the last tick take priority over every computed socket.
        return freshHands(entity) ? handSocket : socket;
    }

    // Las manos capturadas sólo valen un tick y mientras el actor no se haya movido.
    private static boolean freshHands(Entity entity) {
        // A squared distance of 0.1 allows about 0.32 blocks of movement since capture.
        return handSocket != null && ownsAttackerPose(entity)
                && entity.m_9236_().m_46467_() - handAt <= 1L
                && entity.m_20182_().m_82557_(handActorPosition) <= 0.1;
    }

    public static Vec3 handSide(Entity entity, boolean right, float partialTick) {
        // Fresh captured hands are returned as they are.
        if (freshHands(entity) && leftHand != null && rightHand != null)
            return right ? rightHand : leftHand;
        // Otherwise both sides start at the right-hand socket and shift 0.30 blocks either way
        // across the scene axis; a vertical axis falls back to the z direction.
        Vec3 socket = handSocket(entity, true, partialTick);
        Vec3 face = sceneAxis();
        Vec3 side = new Vec3(-face.f_82481_, 0.0, face.f_82479_);
        return socket.m_82549_((side.m_82556_() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : side.m_82541_())
                .m_82490_(right ? 0.30 : -0.30));
    }

    public static Vec3 shoulder(Entity entity, boolean right, float partialTick) {
        // Fresh captured shoulders are used when both exist; otherwise the shoulder sits at 72% of
        // height, 0.45 × width to the side of the view direction.
        if (freshHands(entity) && leftShoulder != null && rightShoulder != null)
            return right ? rightShoulder : leftShoulder;
        Vec3 facing = entity.m_20252_(partialTick);
        Vec3 side = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        side = side.m_82556_() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        return entity.m_20318_(partialTick).m_82520_(0.0, entity.m_20206_() * 0.72, 0.0)
                .m_82549_(side.m_82490_((right ? 1 : -1) * entity.m_20205_() * 0.45));
    }

    /**
     * Without fresh hands there is a single orb at the left socket, its charge capped at 0.55.
     * Fresh hands spread the orbs from the shoulder midpoint to both hands.
     */
    public static List<ChampionsChargePlacement.Orb> chargeOrbs(Entity entity, double charge, boolean right, float partialTick) {
        if (!freshHands(entity) || leftHand == null || rightHand == null)
            return List.of(new ChampionsChargePlacement.Orb(handSocket(entity, false, partialTick),
                    Math.min(charge, 0.55)));
        Vec3 middle = shoulder(entity, false, partialTick).m_165921_(shoulder(entity, true, partialTick), 0.5);
        return ChampionsChargePlacement.place(middle, leftHand, rightHand, charge, right);
    }

    /**
     * Local player's position at the previous applyEntity call; it becomes the render-previous
     * position when within 6 blocks.
     */
    private static Vec3 localFrom;
    /**
     * Per-tick step of the fluid real-time clock, set in tick and scaled by partialTick in
     * presentationTicks.
     */
    private static double avancoDoTick = 1.0;
    private static ChampionsCinematicChargeSound chargeSound;
    /**
     * Keeps the ultimate.prepare sound to once per session.
     */
    private static boolean preparationPresented;

    public static boolean isActive() {
        // A stored state is always active in practice, since inactive packets clear instead of
        // being stored.
        return state != null && state.active();
    }

    /**
     * The HUD player must match by both id and UUID. An id matching the attacker with a different
     * UUID fails without trying the victim.
     */
    public static boolean isLocalParticipant() {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = FusionClient.hudPlayer();
        return isActive() && player != null && stateLevel == minecraft.f_91073_
                && (player.m_19879_() == state.attackerEntityId() ? player.m_20148_().equals(state.attackerUuid())
                : player.m_19879_() == state.victimEntityId() && player.m_20148_().equals(state.victimUuid()));
    }

    public static boolean isLocalAttacker() {
        if (!isLocalParticipant()) return false;
        Player player = FusionClient.hudPlayer();
        return player != null && player.m_19879_() == state.attackerEntityId();
    }

    public static int ato() {
        return isActive() ? state.ato() : 0;
    }

    /**
     * Same as participation, so the camera stays locked through recovery, unlike controls.
     */
    public static boolean isLocalCameraLocked() {
        return isLocalParticipant();
    }

    public static boolean isLocalHudHidden() {
        // Beam scenes take their HUD window from ChampionsCinematicTimeline; others hide it until
        // RECOVERY by extrapolated tick.
        if (!isLocalParticipant()) return false;
        if (isBeamFamily())
            return ChampionsCinematicTimeline.hudHidden(elapsedTicks());
        return elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY);
    }

    public static boolean isLocalControlLocked() {
        // Uses the raw server tick, so control returns exactly when the server reaches RECOVERY.
        return isLocalParticipant() && state.elapsedTicks() < cueTick(ChampionsUltimateTimeline.Kind.RECOVERY);
    }

    public static boolean isLocalMotionLocked() {
        // The second flag marks the local player as victim; it is read only when participation
        // already holds.
        return ChampionsCinematicMotion.freezesMotion(isLocalControlLocked(),
                isLocalParticipant() && Minecraft.m_91087_().f_91074_.m_19879_() == state.victimEntityId(),
                victimLaunched());
    }

    public static Entity attackerEntity() {
        // Looks up by id alone; callers that need a UUID match must check it, as presentedVictim
        // does.
        return isActive() && stateLevel != null ? stateLevel.m_6815_(state.attackerEntityId()) : null;
    }

    public static Entity victimEntity() {
        return isActive() && stateLevel != null ? stateLevel.m_6815_(state.victimEntityId()) : null;
    }

    public static Entity presentedVictim() {
        Entity entity = victimEntity();
        return entity != null && entity.m_20148_().equals(state.victimUuid()) ? entity : null;
    }

    public static int cameraOpponentId() {
        if (!isLocalParticipant()) return -1;
        Player player = FusionClient.hudPlayer();
        return player.m_19879_() == state.attackerEntityId()
                ? state.victimEntityId() : state.attackerEntityId();
    }

    public static ChampionsUltimateDefinition definition() {
        // With no state, a fixed default id is looked up so the family and timeline queries still
        // have a definition.
        return ChampionsUltimateAttacks.definition(state == null ? "teleport_kamehameha" : state.definitionId());
    }

    public static boolean isBeamFamily() {
        return definition().family() == ChampionsUltimateDefinition.Family.BEAM;
    }

    public static Vec3 sceneAnchor() {
        // Inactive defaults: origin anchor and +x axis.
        return isActive() ? state.sceneAnchor() : Vec3.f_82478_;
    }

    public static Vec3 sceneAxis() {
        return isActive() ? state.sceneAxis() : new Vec3(1, 0, 0);
    }

    public static void animationCue(Entity entity, String cue) {
        // Only the main attacker's cues count, and each cue string is handled once per session;
        // ultimate.prepare plays a quiet short sound at the entity once.
        if (!ownsAttackerPose(entity) || cue == null || !animationCues.add(cue)) return;
        if ("ultimate.prepare".equals(cue) && !preparationPresented) {
            preparationPresented = true;
            Minecraft.m_91087_().f_91073_.m_7785_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(),
                    MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 0.2F, 1.5F, false);
        }
    }

    /**
     * Tick of that kind in the current definition's timeline.
     */
    public static int cueTick(ChampionsUltimateTimeline.Kind kind) {
        return definition().timeline().at(kind);
    }

    public static boolean victimLaunched() {
        return isActive() && "IMPACT".equals(state.phase());
    }

    public static double impactAge(float partialTick) {
        // -1 before impact; afterwards never negative, even if the shown time is briefly earlier.
        return impactAt < 0 ? -1.0 : Math.max(0.0F, presentationTicks(partialTick) - impactAt);
    }

    public static double animationTime(Entity entity, float partialTick) {
        // Neighbour scenes supply their own clip time. Non-beam families take the pose tick from
        // ChampionsUltimateDirection on DiretorCliente's scene time. Beam attackers use the raw
        // tick. Beam victims hold at CLIMAX until impact, then run climax + age capped at
        // RECOVERY: climax 100 and age 5 give 105.
        CenasAoRedor.Cena cena = outra(entity);
        if (cena != null) return CenasAoRedor.tempoDoClipe(cena, ChampionsCinematicNpcPose.host(entity), partialTick);
        double ticks = presentationTicks(partialTick);
        if (!isBeamFamily())
            return ChampionsUltimateDirection.pose(definition().family(), ownsAttackerPose(entity),
                    DiretorCliente.tempoDaCena(ticks)).tick();
        if (ownsAttackerPose(entity)) return ticks;
        int climax = cueTick(ChampionsUltimateTimeline.Kind.CLIMAX);
        return impactAt < 0 ? Math.min(ticks, climax)
                : Math.min(cueTick(ChampionsUltimateTimeline.Kind.RECOVERY), climax + impactAge(partialTick));
    }

    public static String animationClip(Entity entity) {
        CenasAoRedor.Cena cena = outra(entity);
        // Uses the frame's partial tick, so clip choice matches what is drawn this frame.
        if (cena != null) return CenasAoRedor.clipe(cena, ChampionsCinematicNpcPose.host(entity), Minecraft.m_91087_().m_91296_());
        if (!isBeamFamily())
            return ChampionsUltimateDirection.pose(definition().family(), ownsAttackerPose(entity),
                    presentationTicks(Minecraft.m_91087_().m_91296_())).clip();
        // Beam families use one fixed clip per role.
        return ownsAttackerPose(entity) ? definition().attackerAnimation() : definition().victimAnimation();
    }

    public static int animationTransition(Entity entity) {
        CenasAoRedor.Cena cena = outra(entity);
        if (cena != null) return CenasAoRedor.transicao(cena, ChampionsCinematicNpcPose.host(entity), Minecraft.m_91087_().m_91296_());
        // Wave-2 transition length for the current role at the shown tick; neighbour scenes supply
        // their own.
        return ChampionsWave2Presentation.transitionTicks(definition().family(), ownsAttackerPose(entity),
                presentationTicks(Minecraft.m_91087_().m_91296_()));
    }

    public static int diretor() {
        return isActive() ? state.diretor() : 0;
    }

    public static UUID sessionId() {
        return isActive() ? state.session() : null;
    }

    public static String phase() {
        return isActive() ? state.phase() : "";
    }

    public static int elapsedTicks() {
        if (!isActive()) return 0;
        // The base is receivedTicks in real-time mode, or paced level time since startedAt. It is
        // raised by client ticks since the last packet and capped at 4 paced ticks past the
        // server, never below the server tick nor above duration. Example at 1:1 pacing: server
        // 100, two ticks since the packet and base 101 give advance 102, so the result is min(104,
        // 102) = 102.
        double base = REAL_TIME ? receivedTicks(state.elapsedTicks())
                : ChampionsUltimatePacing.authored(definition().family(), stateLevel.m_46467_() - state.startedAt());
        double advance = ChampionsUltimatePacing.advance(definition().family(), state.elapsedTicks(), Math.max(0L, clientTicks - lastPacketTick));
        return (int) Math.min(state.durationTicks(), Math.max(state.elapsedTicks(),
                Math.min(ChampionsUltimatePacing.advance(definition().family(), state.elapsedTicks(), 4.0), Math.max(base, advance))));
    }

    public static Vec3 attackerPosition() {
        Entity attacker = attackerEntity();
        // The live entity's interpolated position is preferred over the packet value, lifted 75%
        // of height, or 1.35 if the entity is not loaded.
        return isActive() ? visualPosition(attacker, state.attackerPosition()).m_82520_(0, attacker == null ? 1.35 : attacker.m_20206_() * 0.75, 0) : Vec3.f_82478_;
    }

    public static Vec3 victimPosition() {
        Entity victim = victimEntity();
        // Same for the victim, lifted 64% of height, or 1.15 if the entity is not loaded.
        return isActive() ? visualPosition(victim, state.victimPosition()).m_82520_(0, victim == null ? 1.15 : victim.m_20206_() * 0.64, 0) : Vec3.f_82478_;
    }

    public static Vec3 cameraAttackerPosition() {
        // Frozen at impact when available so the camera stays on the impact framing.
        return impactCameraAttacker == null ? attackerPosition() : impactCameraAttacker;
    }

    public static Vec3 cameraVictimPosition() {
        // Beam and Wave-2 scenes aim at the victim, frozen at impact when known; other families
        // aim at the scene anchor.
        return !isActive() || isBeamFamily()
                || ChampionsWave2UltimateChoreography.isWave2(definition().family())
                ? impactCameraVictim == null ? victimPosition() : impactCameraVictim
                : state.sceneAnchor();
    }

    // El rayo se corta contra los bloques que haya entre el origen y la víctima.
    public static Vec3 beamEndpoint(Vec3 origin, float partialTick) {
        // Non-beam scenes, inactive scenes and targets within 0.01 blocks (squared 1.0E-4) return
        // the origin. Otherwise the length from ChampionsCinematicBeam is cut at the first block
        // collider, fluids ignored, with the attacker as the clip entity.
        if (!isBeamFamily()) return origin;
        Vec3 toward = cameraVictimPosition().m_82546_(origin);
        if (!isActive() || toward.m_82556_() < 1.0E-4) return origin;
        double length = ChampionsCinematicBeam.length(definition(), presentationTicks(partialTick), toward.m_82553_());
        Vec3 end = origin.m_82549_(toward.m_82541_().m_82490_(length));
        BlockHitResult hit = stateLevel.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, attackerEntity()));
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }

    private static Vec3 visualPosition(Entity entity, Vec3 authored) {
        // Frame partial tick, so the point matches the drawn entity.
        return entity == null ? authored : entity.m_20318_(Minecraft.m_91087_().m_91296_());
    }

    public static void clear() {
        // Full teardown, also clearing neighbour scenes; the stale and ended paths use
        // clear(false) so neighbours survive.
        CenasAoRedor.limpar();
        clear(false);
    }

    private static void clear(boolean endedSuccessfully) {
        // The afterimage check must run while state is still set, because isBeamFamily reads it.
        boolean wasActive = state != null;
        if (endedSuccessfully && isBeamFamily())
            ChampionsBeamAfterimage.capture(worldEpoch);
        if (chargeSound != null) Minecraft.m_91087_().m_91106_().m_120399_(chargeSound);
        chargeSound = null;
        if (boostSound != null) Minecraft.m_91087_().m_91106_().m_120399_(boostSound);
        boostSound = null;
        // Stops scene audio and clears every renderer that keeps per-scene state before the scene
        // fields are reset.
        SomDaCena.calar();
        AuraRenderer.clearCinematicState();
        ChampionsCinematicWorldEffects.clear();
        ChampionsCinematicRadiance.clear();
        ChampionsCinematicNpcPose.clear();
        releasePresented = false;
        ChampionsAuthoredUltimateRenderer.clear();
        impactPresented = false;
        confirmedImpact = null;
        state = null;
        CenasDivinas.emCena(null);
        stateLevel = null;
        lastPacketTick = Long.MIN_VALUE;
        presentationTime = lastPresentedTime = 0.0;
        impactAt = -1;
        impactCameraVictim = impactCameraAttacker = null;
        holdUntilNanos = 0L;
        victimYawShown = attackerYawShown = Float.NaN;
        localFrom = null;
        resetSceneRate();
        // Puts the real poses back at once so no entity keeps a cinematic pose after the scene.
        restoreActors();
        SNAPSHOTS.clear();
        handSocket = null;
        rightShoulder = leftShoulder = rightHand = leftHand = null;
        lastTeleportSerial = 0;
        // The clash camera is refreshed only when a scene actually ended.
        if (wasActive) BeamClashCinematicCamera.refresh();
    }

    public static long worldEpoch() {
        return worldEpoch;
    }

    private static void applyPresentation(ChampionsCinematicStateS2C state, Minecraft minecraft) {
        // After RECOVERY, NPC poses are released and entities are left to normal movement.
        if (state.elapsedTicks() >= cueTick(ChampionsUltimateTimeline.Kind.RECOVERY)) {
            ChampionsCinematicNpcPose.clear();
            return;
        }
        // Each tick applies poses, moves the interpolation start angles, then writes the server
        // pose onto both entities.
        ChampionsCinematicNpcPose.apply(attackerEntity());
        ChampionsCinematicNpcPose.apply(presentedVictim());
        advanceRotations(state);
        applyEntity(minecraft, state.attackerEntityId(), state.attackerUuid(), state.attackerPosition(), state.attackerYaw(), state.attackerPitch());
        applyEntity(minecraft, state.victimEntityId(), state.victimUuid(), state.victimPosition(), state.victimYaw(), state.victimPitch());
    }

    private static float attackerYawShown = Float.NaN;
    private static float attackerPitchShown;
    private static float attackerYawFrom;
    private static float attackerPitchFrom;
    private static float victimYawFrom;
    private static float victimPitchFrom;
    private static boolean releasePresented;
    private static float victimYawShown = Float.NaN;
    private static float victimPitchShown;

    // Un giro mayor de 100 grados entre estados se toma como salto y no se interpola.
    private static void advanceRotations(ChampionsCinematicStateS2C state) {
        // The start angle is the last shown one unless this is the first packet (NaN) or yaw
        // jumped over 100 degrees, then the new angle is used so no spin is drawn. Pitch follows
        // the yaw NaN marker.
        attackerYawFrom = Float.isNaN(attackerYawShown) || Math.abs(Mth.m_14177_(state.attackerYaw() - attackerYawShown)) > 100.0F
                ? state.attackerYaw() : attackerYawShown;
        attackerPitchFrom = Float.isNaN(attackerYawShown) ? state.attackerPitch() : attackerPitchShown;
        victimYawFrom = Float.isNaN(victimYawShown) || Math.abs(Mth.m_14177_(state.victimYaw() - victimYawShown)) > 100.0F
                ? state.victimYaw() : victimYawShown;
        victimPitchFrom = Float.isNaN(victimYawShown) ? state.victimPitch() : victimPitchShown;
        attackerYawShown = state.attackerYaw();
        attackerPitchShown = state.attackerPitch();
        victimYawShown = state.victimYaw();
        victimPitchShown = state.victimPitch();
    }

    private static void applyEntity(Minecraft minecraft, int entityId, UUID uuid, Vec3 authored, float yaw, float pitch) {
        // The entity must be loaded and match the packet UUID.
        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        if (entity == null || uuid == null || !uuid.equals(entity.m_20148_())) return;
        rotate(entity, yaw, pitch);
        // A launched victim is rotated but keeps its own motion.
        if (entityId == state.victimEntityId() && "IMPACT".equals(state.phase())) return;
        // The local player is not moved here; its velocity is zeroed and its render-previous
        // position is set to last tick's position when within 6 blocks, so the camera moves
        // smoothly.
        if (entity == minecraft.f_91074_) {
            entity.m_20256_(Vec3.f_82478_);
            Vec3 current = entity.m_20182_();
            if (localFrom != null && localFrom.m_82557_(current) < 36.0) entity.f_19854_ = entity.f_19790_ = localFrom.f_82479_;
            if (localFrom != null && localFrom.m_82557_(current) < 36.0) entity.f_19855_ = entity.f_19791_ = localFrom.f_82480_;
            if (localFrom != null && localFrom.m_82557_(current) < 36.0) entity.f_19856_ = entity.f_19792_ = localFrom.f_82481_;
            localFrom = current;
        } else {
            // Others are placed on the authored point; beam scenes from tick 96 on snap instead of
            // blending.
            levar(entity, authored, yaw, pitch, isBeamFamily() && state.elapsedTicks() >= 96);
        }
    }

    /**
     * Package-visible helper: always rotates, and moves only when jump is set, through levar
     * without forcing a snap; the local player is never touched.
     */
    static void colocar(Entity entity, Vec3 authored, float yaw, float pitch, boolean jump) {
        if (entity == null || entity == Minecraft.m_91087_().f_91074_) return;
        rotate(entity, yaw, pitch);
        if (jump) levar(entity, authored, yaw, pitch, false);
    }

    private static void levar(Entity entity, Vec3 authored, float yaw, float pitch, boolean jump) {
        // Zeroes velocity and places the entity on the authored pose. The render-previous position
        // stays at the old point for a smooth blend, or is set to the target on a jump or a move
        // over 6 blocks so nothing is drawn sweeping across the scene.
        Vec3 from = entity.m_20182_();
        boolean snap = jump || from.m_82557_(authored) > 36.0;
        entity.m_20256_(Vec3.f_82478_);
        entity.m_6453_(authored.f_82479_, authored.f_82480_, authored.f_82481_, yaw, pitch, 0, true);
        entity.m_146884_(authored);
        Vec3 previous = snap ? authored : from;
        entity.f_19854_ = entity.f_19790_ = previous.f_82479_;
        entity.f_19855_ = entity.f_19791_ = previous.f_82480_;
        entity.f_19856_ = entity.f_19792_ = previous.f_82481_;
    }

    private static void rotate(Entity entity, float yaw, float pitch) {
        // Current and previous angles are set equal so rendering does not interpolate; living
        // entities also get all four body and head angles set to yaw.
        if (entity == null) return;
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.m_146926_(pitch);
        entity.f_19860_ = pitch;
        if (entity instanceof LivingEntity living) {
            living.f_20886_ = living.f_20885_ = living.f_20884_ = living.f_20883_ = yaw;
        }
    }

    /**
     * Rejects null and any NaN or infinite component.
     */
    private static boolean valid(Vec3 vec) {
        return vec != null && Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_);
    }

    private static void spawnTeleportTrail(Minecraft minecraft, Vec3 from, Vec3 to) {
        Entity attacker = attackerEntity();
        ChampionsCinematicWorldEffects.teleport(from, to, attacker == null ? 1.8F : attacker.m_20206_());
    }

    // Dispara los efectos y sonidos de la línea de tiempo hasta el tick presentado.
    private static void advanceEffects(Minecraft minecraft) {
        // Cues fire up to the lower of the server tick and the whole presented tick, so effects
        // never come before the server. Each cue uses the victim when its index is 1, otherwise
        // the attacker, and is skipped if that entity is not loaded.
        if (effectCursor == null) return;
        effectCursor.advance(definition().timeline(), Math.min(state.elapsedTicks(), (int) presentationTicks(0.0F)), cue -> {
            Entity entity = cue.index() == 1 ? victimEntity() : attackerEntity();
            if (entity == null) return;
            boolean wave2 = ChampionsWave2UltimateChoreography.isWave2(definition().family());
            boolean wave3 = ChampionsWave3UltimateChoreography.isWave3(definition().family());
            boolean dragonRush = definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH;
            // Wave-3 and DRAGON_RUSH cues go to their own effect classes.
            if (wave3) ChampionsWave3Effects.cue(minecraft, cue, definition());
            else if (dragonRush) ChampionsDragonFistEffects.cue(minecraft, cue);
            // Generic bursts are for non-beam scenes outside Wave 3 and DRAGON_RUSH, on CLIMAX,
            // BOOST, and Wave-2 CONTACT cues.
            if (!isBeamFamily() && !wave3 && !dragonRush && (cue.kind() == ChampionsUltimateTimeline.Kind.CLIMAX || cue.kind() == ChampionsUltimateTimeline.Kind.BOOST
                    || cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT && (dragonRush || wave2))) {
                boolean climax = cue.kind() == ChampionsUltimateTimeline.Kind.CLIMAX;
                // BOOST draws a lightning pulse instead of an explosion: around the hand for Wave
                // 2, around the sphere otherwise.
                if (cue.kind() == ChampionsUltimateTimeline.Kind.BOOST && !climax) {
                    if (wave2) spawnWave2BoostPulse(minecraft);
                    else spawnGenkiBoostPulse(minecraft);
                } else {
                    // The burst sits at the authored impact point in world space; Wave-2 CONTACT
                    // uses the authored victim point one block up.
                    Vec3 origin = ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                            dragonRush && !climax ? ChampionsUltimateDirection.dragonVictim(cue.tick()).m_82520_(0, 1.0, 0)
                                    : wave2 && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT
                                    ? ChampionsWave2UltimateChoreography.victimPosition(definition().family(), cue.tick()).m_82520_(0, 1.0, 0)
                                    : wave2 ? ChampionsWave2UltimateChoreography.impact(definition().family())
                                    : ChampionsUltimateDirection.impact(definition().family()));
                    boolean dragonBurst = dragonRush && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT;
                    // CLIMAX uses size 8.0 and a large splash; other cues use small puffs.
                    // INFINITY_FLASHER switches the tint to warm colours.
                    float size = dragonBurst ? 1.35F : wave2 && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT ? 0.58F : 0.45F;
                    Particle puf = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                            climax ? dragonRush ? 3.2 : 8.0 : size, 0.0, 0.0);
                    boolean infinity = definition().family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER;
                    if (puf != null) puf.m_107253_(dragonRush || infinity ? 1.0F : 0.18F, dragonRush ? 0.80F : infinity ? 0.65F : 0.86F,
                            dragonRush ? 0.25F : infinity ? 0.08F : 1.0F);
                    if (dragonBurst) for (int ring = 0; ring < 3; ring++) {
                        double angle = ring * Math.PI * 2.0 / 3.0 + 0.35;
                        Particle ringPuf = minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION.get(),
                                origin.f_82479_ + Math.cos(angle) * 0.42, origin.f_82480_ + (ring - 1) * 0.24,
                                origin.f_82481_ + Math.sin(angle) * 0.42, 0.72 + ring * 0.16, 0.0, 0.0);
                        if (ringPuf != null) ringPuf.m_107253_(1.0F, 0.72F, 0.16F);
                    }
                    if (minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 0.0, 0.0, 0.0) instanceof KiExplosionSplashParticle splash) {
                        splash.setSplashScale(climax ? dragonRush ? 2.6F : wave2 ? 4.2F : 6.0F : dragonBurst ? 1.15F : wave2 && cue.kind() == ChampionsUltimateTimeline.Kind.CONTACT ? 0.58F : 0.35F);
                        splash.setSplashColor(dragonRush || infinity ? 1.0F : 0.12F, dragonRush ? 0.75F : infinity ? 0.62F : 0.78F, dragonRush ? 0.20F : infinity ? 0.08F : 1.0F);
                    }
                }
            }
            // Wave-2 sounds ending in _charge are skipped here. Allowed divine Wave-3 sounds go
            // through SomDaCena, at the impact point or the cue entity.
            if (cue.kind() == ChampionsUltimateTimeline.Kind.SOUND) {
                if (wave2 && cue.sound().endsWith("_charge")) return;
                if (wave3 && ChampionsUltimateDefinition.isDivina(definition().family())
                        && SonsDivinos.permitido(cue.sound())) {
                    SomDaCena.tocar(cue,
                            SonsDivinos.noImpacto(cue.sound())
                            ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                                    ChampionsWave3UltimateChoreography.impact(definition().family())) : entity.m_146892_(),
                            isLocalParticipant());
                    return;
                }
                SoundEvent sound = ForgeRegistries.SOUND_EVENTS
                        .getValue(ResourceLocation.m_135820_(cue.sound()));
                // Unknown sound ids are dropped silently.
                if (sound == null) return;
                boolean impact = cue.sound().equals("dragonminez:ki_explosion_impact")
                        || cue.sound().equals("dragonminez:champions_ultimate_explosion");
                boolean dragonContact = definition().family() == ChampionsUltimateDefinition.Family.DRAGON_RUSH
                        && Math.abs(cue.tick() - definition().timeline().at(ChampionsUltimateTimeline.Kind.CONTACT)) <= 8;
                boolean spirit = definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB;
                // Impact sounds play at the authored impact point. Spirit Bomb cues from tick 150
                // play at the release point, and from tick 198 at the sphere 3.4 blocks up. The
                // rest play at the cue entity.
                Vec3 position = impact && wave3
                        ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                                ChampionsWave3UltimateChoreography.impact(definition().family()))
                        : impact ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                        dragonContact ? ChampionsUltimateDirection.dragonVictim(cue.tick()).m_82520_(0, 1.0, 0)
                                : wave2 ? ChampionsWave2UltimateChoreography.impact(definition().family())
                                : ChampionsUltimateDirection.impact(definition().family()))
                        : spirit && cue.tick() >= 150
                        ? ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(),
                        cue.tick() >= 198 ? new Vec3(0, 3.4, 0)
                                : ChampionsNextUltimateChoreography.SPIRIT_RELEASE)
                        : entity.m_146892_();
                // Participants hear a non-attenuated sound, scaled 0.85 for impacts and lower for
                // Spirit Bomb ticks 234 and 254; others hear it in the world at full volume for
                // impacts, 0.65 otherwise.
                float volume = cue.volume();
                float pitch = cue.pitch();
                // Los participantes oyen el sonido sin atenuación; el resto, en su posición.
                if (isLocalParticipant())
                    minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_11660_(),
                            SoundSource.PLAYERS, volume * (impact ? 0.85F
                                    : spirit && cue.tick() == 234 ? 0.4F
                                    : spirit && cue.tick() == 254 ? 0.68F : 0.8F), pitch, SoundInstance.m_235150_(), false, 0,
                            SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
                else minecraft.f_91073_.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_,
                        sound, SoundSource.PLAYERS, volume * (impact ? 1.0F : 0.65F), pitch, false);
            }
        });
    }

    private static void spawnGenkiBoostPulse(Minecraft minecraft) {
        // The sphere centre is 3.4 blocks above the anchor, and the ring turns 0.18 radians per
        // presented tick.
        Vec3 center = ChampionsUltimateDefinition.relative(sceneAnchor(), sceneAxis(), new Vec3(0, 3.4, 0));
        double turn = presentationTicks(0.0F) * 0.18;
        // Relámpagos alrededor de la esfera.
        for (int i = 0; i < 10; i++) {
            // Ten bolts: even ones turn one way, odd ones 0.8 times as fast the other way. Radius
            // is the sphere.radius curve at tick 234, with 4.8 as the last argument, scaled 1.08
            // to 1.14.
            double angle = i * Math.PI * 2.0 / 10.0 + turn * (i % 2 == 0 ? 1.0 : -0.8);
            double radius = definition().timeline().sample("sphere.radius", 234.0, 4.8) * (1.08 + 0.03 * (i % 3));
            double height = 0.30 * Math.sin(angle * 2.0 + turn);
            Vec3 pos = center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
            double speed = 0.055 + 0.012 * (i % 4);
            if (minecraft.f_91061_.m_107370_(MainParticles.KI_LIGHTNING.get(), pos.f_82479_, pos.f_82480_,
                    pos.f_82481_, Math.cos(angle) * speed, 0.012 * Math.sin(angle * 1.7), Math.sin(angle) * speed) instanceof KiLightningParticle bolt) {
                bolt.setLightningColor(0.12F, 0.82F, 1.0F);
                bolt.setLightningScale(0.42F + 0.08F * (i % 3));
            }
        }
        if (minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(), center.f_82479_,
                center.f_82480_, center.f_82481_, 0.0, 0.0, 0.0) instanceof KiExplosionSplashParticle splash) {
            splash.setSplashScale(1.60F);
            splash.setSplashColor(0.08F, 0.72F, 1.0F);
        }
    }

    private static void spawnWave2BoostPulse(Minecraft minecraft) {
        Entity attacker = attackerEntity();
        // Only rush families among Wave 2 get the pulse, centred on the right-hand socket.
        if (attacker == null || !ChampionsWave2UltimateChoreography.isRush(definition().family())) return;
        double phase = presentationTicks(0.0F);
        Vec3 center = handSocket(attacker, true, 0.0F);
        boolean infinity = definition().family() == ChampionsUltimateDefinition.Family.INFINITY_FLASHER;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI * 2.0 / 8.0 + phase * 0.045;
            double speed = 0.08 + 0.015 * (i % 3);
            if (minecraft.f_91061_.m_107370_(MainParticles.KI_LIGHTNING.get(), center.f_82479_, center.f_82480_,
                    center.f_82481_, Math.cos(angle) * speed, 0.012 * Math.sin(angle * 2.0), Math.sin(angle) * speed) instanceof KiLightningParticle bolt) {
                bolt.setLightningColor(infinity ? 1.0F : 0.12F, infinity ? 0.95F : 0.86F, infinity ? 0.30F : 1.0F);
                bolt.setLightningScale(0.38F + 0.06F * (i % 3));
            }
        }
        if (minecraft.f_91061_.m_107370_(MainParticles.KI_EXPLOSION_SPLASH.get(), center.f_82479_,
                center.f_82480_, center.f_82481_, 0.0, 0.0, 0.0) instanceof KiExplosionSplashParticle splash) {
            splash.setSplashScale(0.78F);
            splash.setSplashColor(infinity ? 1.0F : 0.08F, infinity ? 0.95F : 0.75F, infinity ? 0.30F : 1.0F);
        }
    }

    public static float auraBoost(Entity entity, float partialTick) {
        // The strongest of all aura sources wins, so overlapping scenes never cut each other's
        // glow.
        return Math.max(Math.max(Math.max(Math.max(TravessiaClient.auraBoost(entity, partialTick),
                        TransformacaoClient.auraAlfa(entity, partialTick)), auraBoostDaUltimate(entity, partialTick)),
                FastTravelClient.auraBoost(entity, partialTick)),
                BossAura.alfa(entity, partialTick));
    }

    public static float auraSize(Entity entity, float partialTick, float fallback) {
        // The first scene that claims the entity sets the base size, in FastTravel, Travessia,
        // Transformacao order; the lineage size can only raise it.
        return Math.max(auraSize0(entity, partialTick, fallback),
                LinhagemAuraClient.tamanho(entity, partialTick));
    }

    private static float auraSize0(Entity entity, float partialTick, float fallback) {
        if (FastTravelClient.inScene(entity))
            return FastTravelClient.auraTamanho(entity, partialTick);
        if (TravessiaClient.inScene(entity))
            return TravessiaClient.auraTamanho(entity, partialTick);
        if (TransformacaoClient.inScene(entity))
            return TransformacaoClient.auraTamanho(entity, partialTick);
        return fallback;
    }

    public static float auraBolts(Entity entity, float partialTick, float fallback) {
        return Math.max(auraBolts0(entity, partialTick, fallback),
                LinhagemAuraClient.raios(entity, partialTick));
    }

    /**
     * Same order as auraSize0, for bolt count.
     */
    private static float auraBolts0(Entity entity, float partialTick, float fallback) {
        if (FastTravelClient.inScene(entity))
            return FastTravelClient.auraRaios(entity, partialTick);
        if (TravessiaClient.inScene(entity))
            return TravessiaClient.auraRaios(entity, partialTick);
        if (TransformacaoClient.inScene(entity))
            return TransformacaoClient.auraRaios(entity, partialTick);
        return fallback;
    }

    public static boolean auraCharging(Entity entity) {
        // Any claiming source turns charging on.
        return auraCharging0(entity)
                || LinhagemAuraClient.carregando(entity);
    }

    private static boolean auraCharging0(Entity entity) {
        // Uses the frame's partial tick, since callers pass none.
        float partialTick = Minecraft.m_91087_().m_91296_();
        return TravessiaClient.auraCarregando(entity, partialTick)
                || FastTravelClient.auraCarregando(entity, partialTick)
                || TransformacaoClient.auraCarregando(entity, partialTick)
                || auraChargingInUltimate(entity, partialTick);
    }

    public static float auraPunch(Entity entity, float partialTick) {
        // Strongest punch pulse among the sources.
        return Math.max(Math.max(Math.max(TravessiaClient.auraPulso(entity, partialTick),
                TransformacaoClient.auraGolpe(entity, partialTick)),
                auraReleasePulse(entity, partialTick)), FastTravelClient.auraPulso(entity, partialTick));
    }

    public static float auraReleasePulse(Entity entity, float partialTick) {
        // Neighbour attackers use their own pulse and other neighbour actors get 0. The main
        // attacker's pulse is timed from the RELEASE cue, so it peaks as the attack is released.
        CenasAoRedor.Cena cena = outra(entity);
        if (cena != null)
            return CenasAoRedor.atacante(cena, entity) ? CenasAoRedor.pulso(cena, partialTick) : 0.0F;
        if (!ownsAttackerPose(entity)) return 0.0F;
        return ChampionsAuraMath.punch(presentationTicks(partialTick) - cueTick(ChampionsUltimateTimeline.Kind.RELEASE));
    }

    private static boolean auraChargingInUltimate(Entity entity, float partialTick) {
        // Charging runs from the CHARGE cue (Wave 2 uses chargeStart) until RELEASE, for families
        // with a charge voice and for INSTANT_RUSH.
        if (!ownsAttackerPose(entity)) return false;
        ChampionsUltimateDefinition.Family family = definition().family();
        if (!ChampionsCinematicChargeSound.hasChargeVoice(family)
                && family != ChampionsUltimateDefinition.Family.INSTANT_RUSH) return false;
        int start = ChampionsWave2UltimateChoreography.isWave2(family) ? ChampionsWave2Presentation.chargeStart(family)
                : cueTick(ChampionsUltimateTimeline.Kind.CHARGE);
        double ticks = presentationTicks(partialTick);
        return ticks >= start && ticks < cueTick(ChampionsUltimateTimeline.Kind.RELEASE);
    }

    public static boolean auraComet(Entity entity, float partialTick) {
        // Any of the three scene types can request the comet form.
        return TravessiaClient.auraCometa(entity, partialTick)
                || FastTravelClient.auraCometa(entity, partialTick)
                || TransformacaoClient.auraCometa(entity, partialTick);
    }

    public static float auraPower(Entity entity, float partialTick) {
        // Lineage power can only raise the value.
        return Math.max(LinhagemAuraClient.potencia(entity, partialTick),
                auraPower0(entity, partialTick));
    }

    private static float auraPower0(Entity entity, float partialTick) {
        // Travessia forces 0, Transformacao supplies its own value, and the ultimate boost is
        // otherwise clamped to 0..1.
        if (TravessiaClient.inScene(entity)) return 0.0F;
        if (TransformacaoClient.inScene(entity))
            return TransformacaoClient.auraPotencia(entity, partialTick);
        return Math.max(0.0F, Math.min(1.0F, auraBoostDaUltimate(entity, partialTick)));
    }

    private static float auraBoostDaUltimate(Entity entity, float partialTick) {
        // Neighbour attackers use their own energy; non-attackers get 0; beam attackers use
        // ChampionsCinematicPower. Wave 2 and Wave 3 read the energy curve. Others multiply a rise
        // over 24 to 44 (Spirit Bomb 234 to 244) by one minus a fall over 208 to 236 (Spirit Bomb
        // 300 to 332).
        CenasAoRedor.Cena cena = outra(entity);
        if (cena != null)
            return CenasAoRedor.atacante(cena, entity) ? CenasAoRedor.energia(cena, partialTick) : 0.0F;
        if (!ownsAttackerPose(entity) || isBeamFamily()) return ownsAttackerPose(entity)
            ? (float) ChampionsCinematicPower.aura(definition(), presentationTicks(partialTick)) : 0.0F;
        double ticks = presentationTicks(partialTick);
        boolean genki = definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB;
        if (ChampionsWave2UltimateChoreography.isWave2(definition().family())
                || ChampionsWave3UltimateChoreography.isWave3(definition().family()))
            return (float) definition().timeline().sample("energy", ticks, 0.0);
        return (float) (ChampionsNextUltimateChoreography.progress(ticks, genki ? 234.0 : 24.0, genki ? 244.0 : 44.0)
                * (1.0 - ChampionsNextUltimateChoreography.progress(ticks, genki ? 300.0 : 208.0, genki ? 332.0 : 236.0)));
    }

    public static boolean temporarySuperSaiyan(Entity entity, float partialTick) {
        // The temporary form shows only for the Spirit Bomb attacker whose packet sets the flag,
        // from tick 234 up to 332.
        double ticks = presentationTicks(partialTick);
        return ownsAttackerPose(entity) && state.temporarySsj()
                && definition().family() == ChampionsUltimateDefinition.Family.SPIRIT_BOMB
                && ticks >= 234.0 && ticks < 332.0;
    }

    public static ImpactFrame cinematicImpactFrame(float partialTick) {
        // Impact frames are for participants in beam scenes. A frame appears in the first 0.75
        // ticks, within 0.8 ticks after a presented release, within 0.8 ticks after choreography
        // time 212 while the attacker's aura boost is above 0.8, and within 1.2 ticks after
        // impact. Every window returns the same frame settings.
        if (!isLocalParticipant()) return null;
        double ticks = presentationTicks(partialTick);
        if (definition().family() == ChampionsUltimateDefinition.Family.INSTANT_RUSH) return null;
        if (!isBeamFamily()) return null;
        double afterRelease = ticks - cueTick(ChampionsUltimateTimeline.Kind.RELEASE);
        double afterEnergy = definition().choreographyTime(ticks) - 212.0;
        double afterImpact = impactAt < 0 ? -1.0 : ticks - impactAt;

        boolean start = ticks < 0.75;
        boolean release = releasePresented && afterRelease >= 0.0 && afterRelease < 0.80;
        boolean energy = auraBoost(attackerEntity(), partialTick) > 0.80
                && afterEnergy >= 0.0 && afterEnergy < 0.80;
        boolean impact = afterImpact >= 0.0 && afterImpact < 1.20;
        if (!start && !release && !energy && !impact) return null;
        return new ImpactFrame(0.55F, 0.12F, 1, false);
    }
}
