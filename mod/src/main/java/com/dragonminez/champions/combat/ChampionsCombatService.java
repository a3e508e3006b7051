/*
 * Runs the server side of several close-combat techniques: flow combos, grabs and throws, pursuit
 * follow-ups after a launch, counter steps after a parry, air recovery, defensive vanish and
 * zanzoken. Client packets and dash intents enter through handle and handleDashIntent. Each
 * technique checks eligibility, takes a lease from ChampionsCombatCoordinator and a session from
 * ChampionsCombatEngine, and reserves stamina and energy that are charged only when the move
 * commits. Live state sits in static maps keyed by participant UUID, and onServerTick advances
 * every session. The finish methods restore gravity, physics and motion snapshots, release leases,
 * start cooldowns and push state packets to clients. Finished flows and throws open launch windows
 * that chain into pursuits, recovery or vanish, and Forge events clear an entity's state through
 * clearEntityCombat.
 */
package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.ameaca.AmeacaService;
import com.dragonminez.champions.fight.defesa.ContraRegras;
import com.dragonminez.champions.fight.defesa.GuardaJuiz;
import com.dragonminez.champions.fight.tempo.JanelaReal;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaDefenseConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import java.util.ArrayDeque;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import com.dragonminez.champions.combat.furia.FuriaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
import com.dragonminez.champions.fight.tempo.PerseguicaoElos;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaTimingConfig;
import com.dragonminez.champions.linhagem.AcaoChampions;
import net.minecraft.server.MinecraftServer;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.numeric.ChampionsPostureService;
import java.util.ArrayList;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.util.Mth;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import java.util.EnumSet;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.network.ChampionsCombatStatusS2C;
import com.dragonminez.champions.network.ChampionsCooldownSnapshotS2C;
import com.dragonminez.champions.network.ChampionsFlowTeleportS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import java.util.stream.Collectors;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.stats.techniques.TechniqueData;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * Used only when a session's tick throws; the session is then finished so its participants are
     * released rather than left frozen.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Result of handleDashIntent. Only NOT_APPLICABLE has claimsInput false. BUFFERED, ACCEPTED
     * and REJECTED all report true, so a rejected pursuit or vanish still tells the caller that
     * this service took the dash.
     */
    public enum DashIntentResult {
        NOT_APPLICABLE(false), BUFFERED(true), ACCEPTED(true), REJECTED(true);
        private final boolean claimsInput;
        DashIntentResult(boolean claimsInput) { this.claimsInput = claimsInput; }
        public boolean claimsInput() { return claimsInput; }
    }

    /**
     * A victim still in flight after finishGrab released a throw, stored in THROWS under the
     * victim. previous is the victim's position on the last tick, so tickThrow can sweep the
     * segment from there to the current position for blocks and bystanders. The two snapshots are
     * restored when the flight lands, times out or is cleaned up.
     */
    private static final class ThrowState {
        final UUID victim; final UUID holder; final ResourceKey<Level> dimension; final long startedAt;
        Vec3 previous; final Snapshot victimSnapshot; final CombatStatusSnapshot victimStatusSnapshot; final UUID sessionId;
        ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt,
                Vec3 previous, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID session) {
            this.victim = victim; this.holder = holder; this.dimension = dimension; this.startedAt = startedAt;
            this.previous = previous; this.victimSnapshot = victimSnapshot; this.victimStatusSnapshot = victimStatusSnapshot;
            // A null session is replaced by new UUID(0L, 0L), so sessionId is never null when it
            // is copied into packets.
            this.sessionId = session == null ? new UUID(0L, 0L) : session;
        }
    }

    /**
     * A dash pressed while the player held an eligible combat lease but no launch window existed
     * yet. It waits in PENDING_DASH_INTENTS until openPursuitWindow opens a window whose
     * sourceSessionId equals sourceSession, and is then replayed as a rush, a vanish or a
     * defensive vanish. When real is true, capturedAt and expiresAt are TempoCombate milliseconds
     * instead of level ticks.
     */
    private static final class PendingDashIntent {
        final UUID player; final UUID sourceSession; final boolean backwards; final ResourceKey<Level> dimension;
        final long capturedAt; final long expiresAt; final boolean real;
        PendingDashIntent(UUID player, UUID sourceSession, boolean backwards, ResourceKey<Level> dimension,
                long capturedAt, long expiresAt, boolean real) {
            this.player = player; this.sourceSession = sourceSession; this.backwards = backwards; this.dimension = dimension;
            this.capturedAt = capturedAt; this.expiresAt = expiresAt; this.real = real;
        }

        // Real-time intents compare against the tick start in milliseconds instead of the game tick.
        boolean vencido(long now) {
            long reference = real ? TempoCombate.inicioDoTickMs() : now;
            // The intent counts as expired at the expiry instant itself. With expiresAt 105, a
            // reading of 105 already returns true, so the intent is no longer replayed.
            return expiresAt <= reference;
        }

        /**
         * Turns true only strictly after expiresAt, one unit later than vencido.
         * cleanupPendingDashIntents uses this test, so with expiresAt 105 an intent stops being
         * replayed at 105 but leaves the map at 106.
         */
        boolean removivel(long now) {
            return (real ? TempoCombate.inicioDoTickMs() : now) > expiresAt;
        }
    }

    /**
     * Movement state for an air recovery or a defensive vanish, stored in AIR_RECOVERIES and
     * advanced by tickRecovery until durationTicks have passed. teleported marks a defensive
     * vanish, whose snapshot motion is not restored at the end. reactionRecovery hands movement
     * over to HitReactions. closed makes finishRecovery run only once.
     */
    private static final class RecoveryState {
        final UUID id; final UUID entity; final ResourceKey<Level> dimension; final long startedAt;
        final Snapshot snapshot; final int durationTicks;
        Vec3 destination; boolean teleported; boolean reactionRecovery; boolean closed;

        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt,
                      Snapshot snapshot, int durationTicks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // Clamped to at least 1, so a zero or negative config value still gives the recovery
            // one tick before tickRecovery ends it.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    /**
     * Flow sessions by participant. startFlow and tryNpcFlow add only the initiator, and
     * connectFlow adds the target at contact. Before contact the map therefore holds one entry for
     * the session, and isFlowVictim and claimFlowDamage find nothing for the target.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();

  /**
   * Grab sessions, stored under both holder and victim from the moment the grab starts.
   * onServerTick passes the values through distinct, so each session ticks once even though it
   * appears twice.
   */
  private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    /**
     * Victims in flight after a throw, keyed by victim. tickThrow removes the entry on landing,
     * timeout or loss of the holder.
     */
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    /**
     * Highest accepted action-packet sequence per player, read and written only by acceptSequence.
     * Logout, respawn and dimension change drop the entry, so a client that restarts its numbering
     * from 1 is accepted again.
     */
    private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();

    /**
     * Stamina and energy set aside for one action on the exact BigDecimal resource path.
     * reserveExactResources stores it unpaid after checking the balance. payResources later
     * removes the amounts and sets paid. refundResources gives them back only when paid is true.
     */
    private static final class ExactResourceReservation {
        final BigDecimal stamina;
        final BigDecimal energy;
        boolean paid;

        ExactResourceReservation(BigDecimal staminaCost, BigDecimal energyCost, boolean paid) {
            // Null or negative costs become zero, so paying a reservation can never add resources.
            this.stamina = staminaCost == null ? BigDecimal.ZERO : staminaCost.max(BigDecimal.ZERO);
            this.energy = energyCost == null ? BigDecimal.ZERO : energyCost.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

    /**
     * At most one reservation per player: a new reserve replaces the previous one. The failure
     * paths and the finish methods call clearExactReservation so a stale reservation is not paid
     * by a later action.
     */
    private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
    /**
     * Level time until which a recent block press still counts. noteBlockIntent moves it four
     * ticks ahead on every held report, startGrab accepts it as block context, and the 32-tick
     * sweep in onServerTick drops entries that have passed.
     */
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    /**
     * Players who must release block before they can grab again. finishGrab adds a holder whose
     * block input is still held when an established grab ends, and tryNpcGrab adds a player holder
     * at once. startGrab rejects while the entry exists, and a release report clears it.
     */
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    /**
     * Players whose latest block report said held. noteBlockIntent and acknowledgeBlockRelease
     * maintain it, and isBlockInputHeld reads it first.
     */
    private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
    /**
     * Server tick count, not level time, before which a new block press is refused after a grab
     * ended with block held. noteBlockIntent, finishGrab and the onServerTick sweep all read the
     * same server counter, so the comparisons stay consistent across dimensions.
     */
    private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
    private static final long BLOCK_REACTIVATION_GRACE_TICKS = 3L;
    /**
     * Each of these deadline maps is handed to ChampionsCombatCooldowns together with a cooldown
     * name. clearExpiredNpcCooldowns drops entries whose deadline has passed every 32 server
     * ticks.
     */
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
    /**
     * Resistance deadlines are kept on the victim. While the remaining time is positive,
     * startFlow, tryNpcFlow, connectFlow, startGrab and tryNpcGrab refuse to take that entity as a
     * target.
     */
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
    /**
     * Shared by applyControlRecovery under the name ChampionsControlRecovery and by the follow-up
     * end cooldown under the name ChampionsFollowup.
     */
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    /**
     * Open counter windows, keyed by the player who earned the counter. The stored attacker field
     * holds the entity that was parried, which beginCounterStep later steps toward.
     */
    private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
    /**
     * The same LaunchWindow object is stored under both attacker and victim. removeLaunchWindow
     * uses remove(key, value), so a newer window under either key survives.
     */
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    /**
     * At most one buffered dash per player. handleDashIntent keeps the first unexpired intent
     * rather than replacing it.
     */
    private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
    /**
     * Rush pursuits keyed by attacker, advanced by tickPursuit. Vanish and intercept routes never
     * enter this map.
     */
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
    /**
     * Recoveries keyed by the recovering entity.
     */
    private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
    /**
     * Counter steps keyed by the stepping player, advanced by tickCounterStep.
     */
    private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
    /**
     * Per-player time of the last cooldown snapshot sent. syncCooldownSnapshot combines it with
     * the fingerprint below to skip duplicate packets within one tick.
     */
    private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
    /**
     * Text form of the last snapshot's entries, compared to suppress a repeat in the same tick.
     */
    private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
    /**
     * Public cooldown values from the last snapshot, used to decide whether a cooldown restarted
     * or is still counting down.
     */
    private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();
    /**
     * Last map-size summary logged by the onServerTick watchdog; a change triggers an immediate
     * log line.
     */
    private static String lastWatchdogFingerprint = "";

    private static final int FLOW_MAX_TICKS = 120;
    private static final int FLOW_APPROACH_TICKS = 12;
    private static final int FLOW_EXCHANGE_TICKS = 28;
    private static final int FLOW_FINISHER_TICKS = 8;

    /**
     * Pursuit rush approach. The argument order is acceleration, maxSpeed, standoff,
     * arrivalDistance and maxDistance, as counterStepApproach reads them back. At 10 blocks,
     * approachTravelBudget gives ceil(7.6/1.35) = 6 ticks of travel plus ceil(1.35/0.32) = 5 ticks
     * of ramp plus 2, so 13 ticks.
     */
    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH = new ChampionsCombatApproach.Parameters(0.32, 1.35, 2.4, 0.12, 40.0);

    private static final double VANISH_REAR_DISTANCE = 1.3;
    private static final double VANISH_REAR_FALLBACK_DISTANCE = 1.6;
    private static final double VANISH_REAR_MAX_DISTANCE = 2.4;

    /**
     * Grab approach. Its maxDistance of 12 is also the range past which tickGrab whiffs the
     * startup, and its standoff of 0.55 is the stopping distance from the victim.
     */
    private static final ChampionsCombatApproach.Parameters GRAB_APPROACH = new ChampionsCombatApproach.Parameters(0.40, 1.15, 0.55, 0.16, 12.0);
    /**
     * Flow dash approach. Its standoff of 1.3 is the minimum stop distance in tickFlowDash, and
     * flowApproachParameters scales its acceleration and speed when the combat clock runs several
     * steps per tick.
     */
    private static final ChampionsCombatApproach.Parameters FLOW_APPROACH = new ChampionsCombatApproach.Parameters(0.30, 1.25, 1.30, 0.12, 24.0);
    /**
     * A perfect counter scales acceleration and max speed through ContraRegras.escala with
     * counterPerfectSpeed, and keeps standoff, arrival distance and max distance. With no defense
     * config, or for an ordinary counter, the shared COUNTER_STEP_APPROACH object is returned
     * unchanged.
     */
    private static ChampionsCombatApproach.Parameters counterStepApproach(boolean perfectCounter) {
        LutaDefenseConfig config = GuardaJuiz.ligada();
        if (!perfectCounter || config == null) {
            return COUNTER_STEP_APPROACH;
        }
        double scale = config.counterPerfectSpeed();
        return new ChampionsCombatApproach.Parameters(
                ContraRegras.escala(COUNTER_STEP_APPROACH.acceleration(), true, scale),
                ContraRegras.escala(COUNTER_STEP_APPROACH.maxSpeed(), true, scale),
                COUNTER_STEP_APPROACH.standoff(), COUNTER_STEP_APPROACH.arrivalDistance(),
                COUNTER_STEP_APPROACH.maxDistance());
    }
    /**
     * Declared after counterStepApproach, but it is read only when that method runs, after static
     * initialization has finished.
     */
    private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH = new ChampionsCombatApproach.Parameters(0.42, 1.40, 1.55, 0.14, 24.0);

    private static final double GRAB_CONTACT_MARGIN = 0.20;
    private static final int GRAB_ARRIVAL_GRACE_TICKS = 2;
    private static final int GRAB_VICTIM_CORRECTION_INTERVAL_TICKS = 10;

    private ChampionsCombatService() {}

    /**
     * Routes a dash press. forward below -0.5 marks a backward dash, which is offered to
     * AmeacaService first; a non-null answer from it wins. With a launch window in the player's
     * dimension, the attacker pursues (forward rush, backward vanish). The victim's backward dash
     * becomes zanzoken or a defensive vanish, and any other press by the victim is left to normal
     * handling. With no window, a player leasing an eligible combat state gets the dash buffered
     * until a window opens.
     */
    public static DashIntentResult handleDashIntent(ServerPlayer player, float strafe, float forward) {
        // A missing, dead or excluded player returns NOT_APPLICABLE before any window or lease is
        // consulted.
        if (player == null || !player.m_6084_() || player.m_5833_()) return DashIntentResult.NOT_APPLICABLE;
        // NaN or infinite axes are ignored outright, so a malformed packet cannot reach the
        // routing below.
        if (!Float.isFinite(strafe) || !Float.isFinite(forward)) return DashIntentResult.NOT_APPLICABLE;
        long gameTime = player.m_9236_().m_46467_();
        // With forward -0.6 the dash is backward; with -0.4 or any forward value it is a rush.
        boolean retroceder = forward < -0.5F;
        if (retroceder) {
            DashIntentResult amtduelo = AmeacaService.rotaDoDash(player);
            if (amtduelo != null) return amtduelo;
        }

        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
            "dash intent player=%s x=%.2f z=%.2f backwards=%s window=%s windowKind=%s active=%s",
            player.m_20148_(), strafe, forward, retroceder,
            window == null ? null : window.id,
            window == null ? null : window.kind,
            window != null && window.pursuitActive);
        // A window opened in another dimension is ignored, so the press falls through to the
        // buffering path.
        if (window != null && player.m_9236_().m_46472_().equals(window.dimension)) {
            if (window.attacker.equals(player.m_20148_())) {
                // Stagger returns NOT_APPLICABLE, leaving the input unclaimed, while a fused body
                // returns REJECTED, which claims it.
                if (ChampionsStagger.blocksOffense(player)) return DashIntentResult.NOT_APPLICABLE;
                if (FusionControls.body(player)) return DashIntentResult.REJECTED;
                // accepted feeds only the debug line. pursueLeased repeats acceptsInput with the
                // same entrada reading and decides the actual result.
                boolean accepted = window.acceptsInput(window.entrada(gameTime));
                // entityId returns -1 when the victim is not loaded in the player's level, and
                // pursueLeased treats -1 as matching any target.
                boolean triggered = pursue(player, entityId(player.m_284548_(), window.victim), retroceder);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "dash route=%s player=%s session=%s target=%s tick=%d windowAccept=%s active=%s stunned=%s result=%s",
                    retroceder ? "VANISH" : "RUSH", player.m_20148_(), window.id,
                    window.victim, gameTime, accepted, window.pursuitActive,
                    ChampionsCombatService.isDashStunned(player), triggered ? "accepted" : "rejected");
                return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
            }
            // The victim only reacts to backward dashes; a forward press falls through to the
            // VANILLA log and NOT_APPLICABLE.
            if (window.victim.equals(player.m_20148_()) && retroceder) {
                // Once the attacker is travelling or has a strike pending, the backward dash
                // becomes a ZanzokenDefense counter instead of a defensive vanish.
                if (window.pursuitActive || window.strikeReady) {
                    boolean triggered = ZanzokenDefense.defend(
                            player, living(player.m_284548_(), window.attacker), window.id);
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "dash route=ZANZOKEN player=%s session=%s attacker=%s tick=%d active=%s strike=%s result=%s",
                        player.m_20148_(), window.id, window.attacker, gameTime, window.pursuitActive,
                        window.strikeReady, triggered ? "accepted" : "rejected");
                    return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
                }
                // These two values feed only the debug line; defensiveVanish does its own window
                // check.
                boolean accepted = window.acceptsInput(window.entrada(gameTime));
                boolean stunned = ChampionsCombatService.isDashStunned(player);
                boolean triggered = ChampionsCombatService.defensiveVanish(player);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "dash route=DEFENSIVE_VANISH player=%s session=%s attacker=%s tick=%d windowAccept=%s stunned=%s result=%s",
                    player.m_20148_(), window.id, window.attacker, gameTime, accepted, stunned,
                    triggered ? "accepted" : "rejected");
                return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
            }
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                "dash route=VANILLA player=%s session=%s reason=victim_plain_r tick=%d",
                player.m_20148_(), window.id, gameTime);
            // The victim's plain press returns NOT_APPLICABLE, whose claimsInput is false.
            return DashIntentResult.NOT_APPLICABLE;
        }

        // Without a lease in one of the states listed in eligibleFollowupSource there is nothing
        // to chain from, so the dash is not buffered.
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
        if (lease == null || !eligibleFollowupSource(lease.state())) return DashIntentResult.NOT_APPLICABLE;
        PendingDashIntent existing = PENDING_DASH_INTENTS.get(player.m_20148_());
        // A second press while the first is still live keeps the original intent and its expiry,
        // and still reports BUFFERED.
        if (existing != null && !existing.vencido(gameTime)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                "dash duplicate-buffer ignored player=%s existingSession=%s newSession=%s tick=%d expires=%d",
                player.m_20148_(), existing.sourceSession, lease.session(), gameTime, existing.expiresAt);
            return DashIntentResult.BUFFERED;
        }
        // When TempoCombate.janelas is on, the intent is timed in milliseconds so that it compares
        // with real-time windows.
        boolean real = TempoCombate.janelas();
        long now = real ? TempoCombate.entradaMs() : gameTime;
        // The expiry is capture time plus the configured buffer. With a 6-tick buffer at tick 200
        // it expires at 206. In real-time mode the same 6 ticks are converted by JanelaReal.ms and
        // added to the entry milliseconds.
        PendingDashIntent pending = new PendingDashIntent(player.m_20148_(), lease.session(),
            retroceder, player.m_9236_().m_46472_(), now,
            now + (real ? JanelaReal.ms(followupInputBufferTicks(player))
                : followupInputBufferTicks(player)), real);
        PENDING_DASH_INTENTS.put(player.m_20148_(), pending);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
            "dash buffered route=%s player=%s sourceSession=%s state=%s tick=%d expires=%d",
            retroceder ? "VANISH" : "RUSH", player.m_20148_(), lease.session(),
            lease.state(), gameTime, pending.expiresAt);
        return DashIntentResult.BUFFERED;
    }

    /**
     * A negative config value becomes 0, so the intent expires at the instant it is captured.
     */
    private static int followupInputBufferTicks(ServerPlayer player) {
        return Math.max(0, ConfigManager.getCombatConfig().getChampionsCombat().followupInputBufferTicks());
    }

    /**
     * True when the player carries the STUN effect or the stats status reports stunned. A player
     * without stats counts as not stunned.
     */
    private static boolean isDashStunned(ServerPlayer player) {
        if (player == null) return false;
        return player.m_21023_(MainEffects.STUN.get()) || StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isStunned()).orElse(false);
    }

    /**
     * The six lease states a buffered dash can chain from: a super dash, a dash clash, a flow,
     * either side of a grab, or a melee clash.
     */
    private static boolean eligibleFollowupSource(ChampionsCombatCoordinator.State state) {
        return state == ChampionsCombatCoordinator.State.SUPER_DASH
                || state == ChampionsCombatCoordinator.State.DASH_CLASH
                || state == ChampionsCombatCoordinator.State.FLOW_COMBAT
                || state == ChampionsCombatCoordinator.State.GRAB_HOLDER
                || state == ChampionsCombatCoordinator.State.GRAB_VICTIM
                || state == ChampionsCombatCoordinator.State.MELEE_CLASH;
    }

    /**
     * Always 80 ticks. tickGrab scales it per pair by LinhagemServico.fatorAgarrao, while progress
     * packets and engine deadlines use the unscaled value.
     */
    private static int grabMaxTicks() {
        return Math.max(1, 80);
    }

    /**
     * The larger of the fixed cost and the percentage of max stamina, capped at Float.MAX_VALUE.
     * With a fixed cost of 20, max stamina 500 and percent 0.1 the cost is 50. Missing stats or
     * config give Float.MAX_VALUE; canPayResources already refuses null stats.
     */
    private static float flowStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return Float.MAX_VALUE;
        return Math.min(Float.MAX_VALUE, Math.max(config.flowStaminaCost(),
                data.getMaxStamina() * config.flowStaminaCostPercent()));
    }

    /**
     * Same rule as the stamina cost, applied to max energy with the flow energy settings.
     */
    private static float flowEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return Float.MAX_VALUE;
        return Math.min(Float.MAX_VALUE, Math.max(config.flowEnergyCost(),
                data.getMaxEnergy() * config.flowEnergyCostPercent()));
    }

    /**
     * Returns max × percent as an exact decimal. A null max, or a percent that is negative or
     * non-finite, gives zero, so a bad config entry removes that part of the cost instead of
     * failing. Max 1000 with percent 0.05 gives 50.
     */
    private static BigDecimal exactMaxPercent(BigDecimal max, double percent) {
        if (max == null || !Double.isFinite(percent) || percent < 0.0) return BigDecimal.ZERO;
        return max.multiply(BigDecimal.valueOf(percent));
    }

    /**
     * Exact counterpart of flowStaminaCost: the larger of the fixed cost, floored at zero, and the
     * exact percentage of max stamina. Missing data gives zero here, and reserveExactResources
     * then refuses the null stats.
     */
    private static BigDecimal exactFlowStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.flowStaminaCost()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.flowStaminaCostPercent()));
    }

    private static BigDecimal exactFlowEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.flowEnergyCost()))
                .max(exactMaxPercent(data.getMaxEnergyExact(), config.flowEnergyCostPercent()));
    }

    /**
     * Exact grab stamina: the larger of grabStaminaMinimum, floored at zero, and the exact
     * percentage of max stamina.
     */
    private static BigDecimal exactGrabStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.grabStaminaMinimum()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.grabStaminaCostPercent()));
    }

    /**
     * cm is the link cost multiplier from custoDoElo. A vanish base of 10 with cm 1.5 costs 15. A
     * negative or non-finite multiplier makes the cost zero.
     */
    private static BigDecimal exactPursuitStaminaCost(CombatConfig.ChampionsCombatConfig config,
            boolean vanish, float cm) {
        if (config == null || !Float.isFinite(cm) || cm < 0.0F) return BigDecimal.ZERO;
        double base = vanish
                ? config.followupVanishStaminaCost() : config.followupRushStaminaCost();
        return BigDecimal.valueOf(Math.max(0.0, base)).multiply(BigDecimal.valueOf(cm));
    }

    /**
     * Only the vanish route costs energy: a percentage of max energy times the link multiplier.
     * Rush pursuits return zero.
     */
    private static BigDecimal exactPursuitEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config, boolean vanish, float cm) {
        if (!vanish || data == null || config == null || !Float.isFinite(cm) || cm < 0.0F) {
            return BigDecimal.ZERO;
        }
        return exactMaxPercent(data.getMaxEnergyExact(), config.followupVanishEnergyPercent())
                .multiply(BigDecimal.valueOf(cm));
    }

    /**
     * Exact counter stamina: the larger of parryFollowupStaminaMinimum and the exact percentage of
     * max stamina.
     */
    private static BigDecimal exactCounterStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.parryFollowupStaminaMinimum()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.parryFollowupStaminaPercent()));
    }


    /**
     * Entry point for every ChampionsCombatActionC2S packet. The checks run in a fixed order:
     * nulls, sequence, cinematic, downed state, session guards, stagger, rules API, then the
     * flow-only filter. Only then is the action dispatched.
     */
    public static void handle(ServerPlayer player, ChampionsCombatActionC2S message) {
        if (player == null || message == null || message.action() == null) {
            ChampionsGrabDebug.server("packet ignored: null player/message/action");
            return;
        }
        // Checked first, so a duplicate or out-of-order packet cannot trigger any guard or action.
        if (!acceptSequence(player, message.sequence())) {
            ChampionsGrabDebug.server("packet ignored: sequence rejected player=%s action=%s sequence=%d target=%d previousOrInvalid=true", player.m_20148_(), message.action(), message.sequence(), message.targetEntityId());
            return;
        }
        // While a cinematic runs on this player every combat action is dropped, including block
        // release.
        if (ChampionsCinematicService.isActive(player)) {
            return;
        }
        // blockedByDownedState receives both downed checks and decides per action which of them
        // stops it.
        if (message.action() != null
                && message.action().blockedByDownedState(ChampionsCombatEligibility.blocksDownedOffense(player), ChampionsCombatEligibility.blocksGroundedActions(player))) {
            return;
        }

        // Each guard ends the player's flow or grab when a participant is missing, downed, no
        // longer targetable or, for grabs, immune, before the new action is read.
        FlowSession flowReference = FLOW_BY_ENTITY.get(player.m_20148_());
        if (flowReference != null) {
            guardFlowRegion(player.m_20194_(), flowReference);
        }
        GrabSession grabReference = GRAB_BY_ENTITY.get(player.m_20148_());
        if (grabReference != null) {
            guardGrabRegion(player.m_20194_(), grabReference);
        }
        // Stagger drops only the offensive actions listed; control and defensive actions still
        // run.
        if (ChampionsStagger.blocksOffense(player)) {
            switch (message.action()) {
                case FLOW_START, GRAB_ATTEMPT, GRAB_STRIKE, THROW_START, THROW_RELEASE, PURSUIT, PURSUIT_RUSH, PURSUIT_VANISH -> {
                    return;
                }
                default -> { /* Controle e ações defensivas não são bloqueadas. */ }
            }
        }
        // BLOCK_RELEASE skips the rules API, so a release always reaches acknowledgeBlockRelease
        // and clears block state even when other actions are refused.
        if (message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE
                && ChampionsRegrasApi.recusa(player, Acao.QUALQUER, message.action().name()) != null) {
            return;
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
                "packet received player=%s action=%s sequence=%d target=%d grab=%s block=%s using=%s",
                player.m_20148_(), message.action(), message.sequence(), message.targetEntityId(),
                describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                player.m_21254_(), player.m_6117_());

        // While a flow is running, only flow inputs, block release and the combat burst get
        // through. Grabs, throws and pursuits are dropped until the flow ends.
        if (isFlowActive(player)
                && message.action() != ChampionsCombatActionC2S.Action.COMBAT_BURST
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_PULSE
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_RHYTHM
                && message.action() != ChampionsCombatActionC2S.Action.FLOW_FINISHER
                && message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE) {
            return;
        }

        // PURSUIT and PURSUIT_RUSH both run the rush route, and only PURSUIT_VANISH takes the
        // vanish route. GRAB_BREAKOUT reaches the two-argument breakoutGrab, which only logs.
        switch (message.action()) {
            case FLOW_START -> startFlow(player, message.targetEntityId());
            case FLOW_PULSE -> pulseFlow(player);
            case FLOW_RHYTHM -> flowRhythm(player, message.targetEntityId());
            case FLOW_FINISHER -> flowFinisherChoice(player, message.targetEntityId());
            case GRAB_ATTEMPT -> startGrab(player, message.targetEntityId());
            case GRAB_STRIKE -> strikeGrab(player);
            case GRAB_BREAKOUT -> breakoutGrab(player, message.sequence());
            case THROW_START -> startThrowCharge(player);
            case THROW_RELEASE -> releaseThrow(player);
            case CLASH_PULSE -> SuperDashService.handleClashPulse(player, message.sequence());
            case AIR_RECOVERY -> recoverAir(player);
            case DEFENSIVE_VANISH -> defensiveVanish(player);
            case PURSUIT -> pursue(player, message.targetEntityId(), false);
            case PURSUIT_RUSH -> pursue(player, message.targetEntityId(), false);
            case PURSUIT_VANISH -> pursue(player, message.targetEntityId(), true);
            case BLOCK_RELEASE -> acknowledgeBlockRelease(player);
            // GRAB_ESCAPE_KEY carries the pressed escape key in the targetEntityId field;
            // breakoutGrab accepts only values 0 to 3.
            case COMBAT_BURST -> CombatBurstService.request(player);            case GRAB_ESCAPE_KEY -> breakoutGrab(player, message.targetEntityId(), message.sequence());
        }
    }

    /**
     * True for any mapped flow, including an initiator still dashing before contact.
     */
    public static boolean isFlowActive(Entity entity) {
        return entity != null && FLOW_BY_ENTITY.containsKey(entity.m_20148_());
    }

    /**
     * Decides whether a hit on a flow participant may land. Outside an open, contacted flow every
     * hit is allowed. Otherwise FlowRules.allowsDamage decides from the victim's role and from
     * whether the attacker is the session's other participant. The gateway case also needs a
     * positive damageAuthorizationBeat that has not yet been claimed. Claiming sets
     * gatewayClaimed, so one authorization admits one hit, and flowDamage clears both afterwards.
     */
    public static boolean claimFlowDamage(LivingEntity victim, LivingEntity attacker) {
        if (victim == null) {
            return true;
        }
        FlowSession session = FLOW_BY_ENTITY.get(victim.m_20148_());
        if (session == null || session.closed || !session.contact) {
            return true;
        }

        FlowRules.Role role = FlowRules.roleOf(victim.m_20148_(), session.first, session.second, true);
        boolean partner = attacker != null && (role == FlowRules.Role.INITIATOR ? session.second : session.first).equals(attacker.m_20148_());
        boolean initiatorGateway = role == FlowRules.Role.INITIATOR && partner
                && session.damageAuthorizationBeat > 0 && !session.gatewayClaimed;
        if (!FlowRules.allowsDamage(true, role, partner, initiatorGateway, false)) {
            return false;
        }
        if (initiatorGateway) {
            session.gatewayClaimed = true;
        }
        return true;
    }

    /**
     * Records the source of the hit that claimed the gateway. blocksFlowDamage can then recognise
     * that same object by reference and let it through the attack event.
     */
    public static void flowDamageSource(LivingEntity victim, DamageSource source) {
        FlowSession session = victim == null ? null : FLOW_BY_ENTITY.get(victim.m_20148_());
        if (session != null && session.gatewayClaimed) {
            session.damageSource = source;
        }
    }

    /**
     * Looks up the flow of the source's m_7639_ entity and asks FlowRules.allowsDamage whether its
     * hit on this victim is allowed. The gateway argument holds only when the source is the exact
     * object stored by flowDamageSource. The last argument is true when m_7640_ is null or the
     * same entity as m_7639_. Returns true, meaning cancel, when the hit is not allowed.
     */
    public static boolean blocksFlowDamage(DamageSource source, LivingEntity victim) {
        Entity direct = source == null ? null : source.m_7639_();
        FlowSession session = direct == null ? null : FLOW_BY_ENTITY.get(direct.m_20148_());
        if (session == null || session.closed || !session.contact) {
            return false;
        }
        FlowRules.Role role = FlowRules.roleOf(direct.m_20148_(), session.first, session.second, true);
        boolean partner = victim != null && (role == FlowRules.Role.INITIATOR ? session.second : session.first)
                .equals(victim.m_20148_());
        return !FlowRules.allowsDamage(true, role, partner,
                role == FlowRules.Role.INITIATOR && partner && source == session.damageSource,
                source.m_7640_() == null || source.m_7640_() == direct);
    }

    /**
     * Highest priority, so the Forge bus calls this before lower-priority LivingAttackEvent
     * listeners; a blocked flow hit is cancelled before they see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void flowAttackGate(LivingAttackEvent event) {
        // When the entity's level reports m_5776_, the event is left alone.
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        if (blocksFlowDamage(event.getSource(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only the session's second participant, after contact and while the session is open.
     */
    public static boolean isFlowVictim(Entity entity) {
        if (entity == null) {
            return false;
        }
        FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
        return session != null && entity.m_20148_().equals(session.second) && session.contact && !session.closed;
    }

    /**
     * Unlike isFlowVictim this needs no contact, so it is already true while the initiator is
     * dashing.
     */
    public static boolean isFlowInitiator(Entity entity) {
        if (entity == null) {
            return false;
        }
        FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
        return session != null && entity.m_20148_().equals(session.first) && !session.closed;
    }

    /**
     * Includes the startup phase before the holder has connected.
     */
    public static boolean isGrabActive(Entity entity) {
        return entity != null && GRAB_BY_ENTITY.containsKey(entity.m_20148_());
    }

    /**
     * Both entities must share a level, be mapped to the same session object, match the session
     * dimension and pass GrabPushPolicy.attachedPair, which also receives the connected and closed
     * flags.
     */
    public static boolean isConnectedGrabPair(Entity first, Entity second) {
        if (first == null || second == null || first.m_9236_() != second.m_9236_()) {
            return false;
        }
        GrabSession session = GRAB_BY_ENTITY.get(first.m_20148_());
        return session != null && GRAB_BY_ENTITY.get(second.m_20148_()) == session
                && first.m_9236_().m_46472_().equals(session.dimension)
                && GrabPushPolicy.attachedPair(first.m_20148_(), second.m_20148_(),
                session.holder, session.victim, session.connected, session.closed);
    }

    /**
     * Only a connected, open session makes the entity a grab victim; during startup the target is
     * not one yet.
     */
    public static boolean isGrabVictim(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
        return session != null && session.connected && session.victim.equals(entity.m_20148_()) && !session.closed;
    }

    /**
     * True for a held victim or a victim still flying from a throw.
     */
    public static boolean ownsGrabStrikeLock(LivingEntity entity) {
        return isGrabVictim(entity) || entity != null && THROWS.containsKey(entity.m_20148_());
    }

    /**
     * Requires a FOLLOW_UP window in which this entity is the victim, in the window's dimension,
     * that has not expired under its own clock. openPursuitWindow creates every window with kind
     * FOLLOW_UP, so the kind test only rejects a null window.
     */
    public static boolean isFollowUpVictim(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
        if (window == null || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || !window.victim.equals(entity.m_20148_())
                || !entity.m_9236_().m_46472_().equals(window.dimension)) {
            return false;
        }
        return !window.expired(window.leitura(entity.m_9236_().m_46467_()));
    }

    /**
     * Uses aceitaVencida, which includes the packet grace, so the window counts as open for a
     * little while after its visible end.
     */
    public static boolean hasCounterWindow(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ParryFollowup followup = PARRY_FOLLOWUPS.get(player.m_20148_());
        return followup != null && !followup.aceitaVencida(player.m_9236_().m_46467_());
    }

    /**
     * Starts the ChampionsControlRecovery cooldown for the given ticks. Zero or negative ticks, or
     * a boss immune to ATORDOAR, leave it untouched. Players get a status sync so the client sees
     * the new deadline.
     */
    public static void applyControlRecovery(LivingEntity entity, int ticks) {
        if (entity == null || ticks <= 0) {
            return;
        }
        if (BossImunidade.imune(entity, BossImunidadeRegras.Tipo.ATORDOAR)) {
            return;
        }
        long now = entity.m_9236_().m_46467_();
        ChampionsCombatCooldowns.start(entity, "ChampionsControlRecovery", ticks, CONTROL_RECOVERY, now);
        if (entity instanceof ServerPlayer player) {
            syncCombatStatus(player);
        }
    }

    /**
     * Remaining ChampionsControlRecovery ticks, 0 for a null entity.
     */
    public static int controlRecoveryRemaining(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        return ChampionsCombatCooldowns.remaining(entity, "ChampionsControlRecovery",
                CONTROL_RECOVERY, entity.m_9236_().m_46467_());
    }

    /**
     * Ordinary, non-perfect parry.
     */
    public static void openParryFollowup(LivingEntity attacker, LivingEntity defender) {
        openParryFollowup(attacker, defender, false);
    }

    /**
     * Opens a counter window for the player who parried against defender. It needs the follow-up
     * enabled and no active lease, and ArmasCompat.contraPassoCede can veto it. Without a defense
     * config the window is counted in ticks; with one it is timed in milliseconds, and a tick
     * length is kept only for the client display.
     */
    public static void openParryFollowup(LivingEntity attacker, LivingEntity defender, boolean perfect) {
        if (!(attacker instanceof ServerPlayer player)
                || defender == null || !defender.m_6084_() || attacker.m_9236_() != defender.m_9236_()) {
            return;
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.parryFollowupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return;
        }
        if (ArmasCompat.contraPassoCede(player)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // An older window for the same player is closed first, so the client receives its
        // FOLLOWUP_END before the new COUNTER_WINDOW arrives.
        ParryFollowup old = PARRY_FOLLOWUPS.get(player.m_20148_());
        if (old != null) {
            closeParryFollowup(player, old);
        }
        UUID id = UUID.randomUUID();
        // Extra window length from LinhagemServico for this pair, added in both timing modes.
        int bonus = LinhagemServico.janelaContraExtra(player, defender);

        LutaDefenseConfig defense = GuardaJuiz.ligada();
        if (defense == null) {
            // Tick mode: a 12-tick config window with a bonus of 2 expires 14 ticks after now,
            // plus the packet grace checked by aceitaVencida.
            int windowTicks = config.parryFollowupWindowTicks() + bonus;
            PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(
                    id, defender.m_20148_(), now, now + windowTicks));
            sendState(player, defender, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.COUNTER_WINDOW, windowTicks, id);
            return;
        }

        // Real-time mode: ContraRegras.janelaMs picks the parry or perfect length and adds the
        // bonus, and ticksDeTela converts it into ticks for the screen.
        long windowMs = ContraRegras.janelaMs(perfect, defense.counterParryMs(),
                defense.counterPerfectMs(), bonus);
        int screenTicks = ContraRegras.ticksDeTela(windowMs);
        // The millisecond deadline is measured from the combat clock now, and counterGraceMs
        // extends acceptance past it.
        PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(
                id, defender.m_20148_(), now, now + screenTicks,
                true, perfect, ChampionsCombatClock.nowMs() + windowMs, defense.counterGraceMs()));
        sendState(player, defender, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.COUNTER_WINDOW, screenTicks, id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "window opened session=%s perfect=%s windowMs=%d screenTicks=%d",
                id, perfect, windowMs, screenTicks);
    }

    /**
     * Turns a melee request inside an open counter window into a counter step: a short powered
     * dash toward the parried entity that ends by running the original request. It returns false
     * whenever the caller should treat the request as an ordinary attack. Resources are only
     * reserved here; tickCounterStep pays them on the first committed tick.
     */
    public static boolean beginCounterStep(ServerPlayer player, CombatAttackRequestC2S request) {
        if (player == null || request == null || ChampionsCombatEligibility.blocksDownedOffense(player)) {
            return false;
        }
        ParryFollowup followup = PARRY_FOLLOWUPS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        UUID requestedId = request.getCounterSessionId();
        if (followup == null) {
            if (requestedId != null) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "request ignored reason=no_window session=%s", requestedId);
            }
            return false;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "request player=%s session=%s requestedSession=%s %s arrival=%d combo=%d sequence=%d",
                player.m_20148_(), followup.id, requestedId, followup.prazo(now),
                CombatAttackRequestC2S.arrivalMs(request), request.getComboCount(), request.getInputSequence());
        // The request must name this exact window, and the player's held-item checks must pass;
        // otherwise it falls back to a normal attack without closing the window.
        if (requestedId == null || !followup.id.equals(requestedId)
                || !player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)) {
            if (requestedId == null || !followup.id.equals(requestedId)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "request fallback reason=session_mismatch expected=%s received=%s", followup.id, requestedId);
            }
            return false;
        }
        // Real-time windows judge the request's own arrival time against fimMs and the grace; tick
        // windows use the current tick.
        boolean expired = followup.tempoReal
                ? !followup.aceitaChegada(CombatAttackRequestC2S.arrivalMs(request))
                : followup.aceitaVencida(now);
        // A busy lease rejects without closing the window, so the counter can be retried while the
        // window lasts; only expiry closes it here.
        if (expired || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            if (expired) {
                closeParryFollowup(player, followup);
            }
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=%s", expired ? "window_expired" : "lease_busy");
            return false;
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        ServerLevel level = player.m_284548_();
        LivingEntity target = living(level, followup.attacker);
        // The target must be alive, targetable, in the same level, within the approach's
        // maxDistance (24 blocks) and in sight. Any failure closes the window.
        if (!config.parryFollowupEnabled() || target == null || !target.m_6084_()
                || !ChampionsCombatEligibility.canTarget(player, target)
                || target.m_9236_() != player.m_9236_() || (float) Math.sqrt(player.m_20280_(target))
                > counterStepApproach(followup.perfeito).maxDistance()
                || !CombatGeometry.hasLineOfSight(player, target)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=target_validation target=%s alive=%s distance=%.3f los=%s",
                    target == null ? null : target.m_20148_(), target != null && target.m_6084_(),
                    target == null ? -1.0D : (float) Math.sqrt(player.m_20280_(target)),
                    target != null && CombatGeometry.hasLineOfSight(player, target));
            closeParryFollowup(player, followup);
            return false;
        }
        // An active counter cooldown closes the window, so the request cannot wait for the
        // cooldown to end.
        if (ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now) > 0) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=cooldown remaining=%d",
                    ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now));
            closeParryFollowup(player, followup);
            return false;
        }
        // The float cost uses Float.MAX_VALUE for missing stats. The exact path reserves the exact
        // cost instead and checks only its balance.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float staminaCost = data == null ? Float.MAX_VALUE
                : Math.max(config.parryFollowupStaminaMinimum(), data.getMaxStamina() * config.parryFollowupStaminaPercent());
        if (ChampionsExactHealthService.isExact(player)
                ? !reserveExactResources(player, data, exactCounterStaminaCost(data, config), BigDecimal.ZERO)
                : !canPayResources(player, data, staminaCost, 0.0F)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=resources staminaRequired=%.3f", staminaCost);
            clearExactReservation(player.m_20148_());
            closeParryFollowup(player, followup);
            return false;
        }
        UUID session = followup.id;
        // Both players are leased under the window's id; losing this race returns false without
        // closing the window.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(player.m_20148_(), target.m_20148_()),
                ChampionsCombatCoordinator.State.COUNTER_STEP, session)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=lease_race target=%s", target.m_20148_());
            return false;
        }
        // The window is consumed only after the lease is held, so a failed acquire leaves it
        // available.
        PARRY_FOLLOWUPS.remove(player.m_20148_(), followup);
        ChampionsCombatApproach.Parameters approach = counterStepApproach(followup.perfeito);
        // The travel budget comes from the current distance and the chosen approach, and the
        // constructor clamps it to 8 to 30 ticks.
        CounterStepState state = new CounterStepState(
                session, player.m_20148_(), target.m_20148_(), level.m_46472_(), now, snapshot(player),
                request, staminaCost, approachTravelBudget((float) Math.sqrt(player.m_20280_(target)), approach),
                followup.perfeito, approach);
        // The engine session ends at now plus the travel budget. Its end callback runs
        // finishCounterStep without the follow-up, so an engine-side end cancels the step.
        if (!ChampionsCombatEngine.begin(player.m_20194_(), session, "dragonminez:counter_step",
                "TRAVEL", Map.of(player.m_20148_(), "ATTACKER", target.m_20148_(), "TARGET"),
                target.m_20148_(), now, now + state.travelBudget, now,
                outcome -> finishCounterStep(player.m_20194_(), state, false))) {
            // The window was already removed, so a failed registration also tells the client that
            // the follow-up ended.
            ChampionsCombatCoordinator.releaseSession(session);
            clearExactReservation(player.m_20148_());
            sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, session);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "request fallback reason=engine_registration session=%s", session);
            return false;
        }
        COUNTER_STEPS.put(player.m_20148_(), state);
        // Gravity is turned off and motion zeroed so the approach controls movement from the first
        // tick.
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, state.travelBudget, session);
        syncCombatStatus(player);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "started session=%s target=%s distance=%.3f travelBudget=%d",
                session, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)), state.travelBudget);
        return true;
    }

    @Deprecated
    public static boolean consumeParryFollowup(ServerPlayer player) {

        return false;
    }

    /**
     * remove(key, value) succeeds only while this exact followup is still stored, so a window that
     * was already replaced does not send a second FOLLOWUP_END.
     */
    private static void closeParryFollowup(ServerPlayer player, ParryFollowup followup) {
        if (player == null || followup == null) return;
        if (!PARRY_FOLLOWUPS.remove(player.m_20148_(), followup)) return;
        sendState(player, living(player.m_284548_(), followup.attacker),
            ChampionsCombatStateS2C.Kind.FOLLOW_UP,
            ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, followup.id);
    }

    /**
     * Public alias for clearEntityCombat.
     */
    public static void clearStaleState(LivingEntity entity) { clearEntityCombat(entity); }

    /**
     * Records a block key report and returns false when a press is refused. A release clears the
     * held set, the recent-intent deadline and the post-grab latch. A press is refused during the
     * post-grab grace and while a grab or the latch suppresses block; otherwise it refreshes the
     * recent-intent deadline.
     */
    public static boolean noteBlockIntent(ServerPlayer player, boolean held) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        if (!held) {
            BLOCK_INPUT_HELD.remove(id);
            boolean hadIntent = BLOCK_INTENT_UNTIL.remove(id) != null;
            boolean removedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
            if (hadIntent || removedLatch) {
                ChampionsGrabDebug.server("block intent released player=%s removedRecent=%s " +
                    "postGrabLatch=%s blocking=%s using=%s", id, hadIntent, removedLatch,
                    player.m_21254_(), player.m_6117_());
            }
            // Only a release that removed the latch also clears the blocking status and syncs
            // stats.
            if (removedLatch) clearBlocking(player, true);
            return true;
        }
        // Server tick counter, the same clock finishGrab uses to set
        // BLOCK_REACTIVATION_NOT_BEFORE.
        long now = player.f_8924_.m_129921_();
        Long reactivationNotBefore = BLOCK_REACTIVATION_NOT_BEFORE.get(id);
        if (reactivationNotBefore != null) {
            // A grab that ended at server tick 500 with block held sets 503; presses at 501 and
            // 502 are refused and block is cleared again.
            if (now < reactivationNotBefore) {
                ChampionsGrabDebug.server("block intent suppressed: terminal grace player=%s " +
                    "now=%d notBefore=%d grab=%s latch=%s", id, now,
                    reactivationNotBefore, describeGrab(GRAB_BY_ENTITY.get(id)),
                    BLOCK_RELEASE_REQUIRED.contains(id));
                BLOCK_INPUT_HELD.remove(id);
                BLOCK_INTENT_UNTIL.remove(id);
                clearBlocking(player, true);
                return false;
            }
            // Once the grace has passed the entry is dropped, so later presses skip this check.
            BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        }
        BLOCK_INPUT_HELD.add(id);
        // The held flag is set before this check, so isBlockInputHeld still sees the key as held
        // even while block itself is refused.
        if (isBlockSuppressed(player)) {
            ChampionsGrabDebug.server("block intent suppressed player=%s grab=%s postGrabLatch=%s",
                player.m_20148_(), describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
            clearBlocking(player, true);
            return false;
        }
        // created only decides whether to log; the deadline is refreshed on every held report.
        boolean created = !BLOCK_INTENT_UNTIL.containsKey(player.m_20148_());
        // A press reported at tick 100 counts until tick 104 inclusive, because isBlockInputHeld
        // and startGrab compare with >=.
        long expiresAt = player.m_9236_().m_46467_() + 4L;
        BLOCK_INTENT_UNTIL.put(player.m_20148_(), expiresAt);
        if (created) {
            ChampionsGrabDebug.server("block intent held player=%s expiresAt=%d blocking=%s using=%s",
                player.m_20148_(), expiresAt, player.m_21254_(), player.m_6117_());
        }
        return true;
    }

    public static boolean isBlockSuppressed(ServerPlayer player) {
        return player != null && (GRAB_BY_ENTITY.containsKey(player.m_20148_()) ||
            BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
    }

    /**
     * Clears the held flag and the latch and then the blocking status. Unlike a release through
     * noteBlockIntent, it leaves BLOCK_INTENT_UNTIL in place.
     */
    public static void acknowledgeBlockRelease(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        BLOCK_INPUT_HELD.remove(id);
        boolean removedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
        ChampionsGrabDebug.server("BLOCK_RELEASE player=%s removedLatch=%s grab=%s " +
            "blockingBefore=%s usingBefore=%s", id, removedLatch,
            describeGrab(GRAB_BY_ENTITY.get(id)), player.m_21254_(), player.m_6117_());
        clearBlocking(player, true);
    }

    /**
     * Float stamina payment. The 0.0001 margin accepts a balance a hair below the amount, such as
     * 9.99995 against 10. With the f_35937_ ability flag set nothing is removed but the call
     * succeeds. Resources are synced on every success, including a zero amount.
     */
    public static boolean consumeStamina(ServerPlayer player, float amount) {
        if (player == null || !Float.isFinite(amount) || amount < 0f) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        if (!player.m_150110_().f_35937_ &&
            stats.getResources().getCurrentStamina() + 0.0001f < amount) return false;
        if (!player.m_150110_().f_35937_ && amount > 0.0f)
            stats.getResources().removeStamina(amount);
        syncResources(player);
        return true;
    }

    /**
     * Exact stamina payment. The amount is normalized by ExactNumericPolicy first, and an amount
     * it rejects makes the call return false. It works only for players on the exact health path.
     */
    public static boolean consumeStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() < 0) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return false;
        BigDecimal exact;
        try { exact = ExactNumericPolicy.normalizeComputedDecimal(amount); }
        catch (IllegalArgumentException invalid) { return false; }
        if (!player.m_150110_().f_35937_ &&
            stats.getResources().getCurrentStaminaExact().compareTo(exact) < 0) return false;
        if (!player.m_150110_().f_35937_ && exact.signum() > 0)
            stats.getResources().removeStaminaExact(exact);
        syncResources(player);
        return true;
    }

    /**
     * Adds exact stamina back. It does nothing for zero or negative amounts, for players with the
     * f_35937_ flag, or off the exact path.
     */
    public static void refundStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() <= 0 || player.m_150110_().f_35937_) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return;
        try { stats.getResources().addStaminaExact(ExactNumericPolicy.normalizeComputedDecimal(amount)); }
        catch (IllegalArgumentException invalid) { return; }
        syncResources(player);
    }


    /**
     * Checks that current exact stamina and energy cover the normalized costs, then stores an
     * unpaid reservation without removing anything. Negative or null costs count as zero. The
     * f_35937_ flag skips the balance check, and a normalization failure returns false.
     */
    private static boolean reserveExactResources(ServerPlayer player, StatsData stats,
        BigDecimal stamina, BigDecimal energy) {
        if (player == null || stats == null || !ChampionsExactHealthService.isExact(player))
            return false;
        try {
            BigDecimal normalizedStamina = ExactNumericPolicy.normalizeComputedDecimal(
                stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO));
            BigDecimal normalizedEnergy = ExactNumericPolicy.normalizeComputedDecimal(
                energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO));
            if (!player.m_150110_().f_35937_ && (
                stats.getResources().getCurrentStaminaExact().compareTo(
                    normalizedStamina) < 0 || stats.getResources().getCurrentEnergyExact()
                        .compareTo(normalizedEnergy) < 0)) return false;
            EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(),
                new ExactResourceReservation(normalizedStamina, normalizedEnergy, false));
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }

    private static void clearExactReservation(UUID id) {
        if (id != null) EXACT_RESOURCE_RESERVATIONS.remove(id);
    }

    /**
     * Flow start for non-player attackers. It checks range up to 15 blocks, line of sight, idle
     * leases for both, config flags, cooldowns and victim resistance, then dashes the attacker
     * toward a safe point. Only the attacker is leased; connectFlow leases the victim at contact.
     */
    public static boolean tryNpcFlow(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_() ||
            attacker.m_9236_().m_5776_() || attacker.m_9236_() != victim.m_9236_() ||
            (float) Math.sqrt(attacker.m_20280_(victim)) > 15.0 ||
            !CombatGeometry.hasLineOfSight(attacker, victim)) return false;
        if (ChampionsCombatCoordinator.isBusy(attacker.m_20148_()) ||
            ChampionsCombatCoordinator.isBusy(victim.m_20148_())) return false;
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return false;
        long now = serverLevel.m_46467_();
        CombatConfig.ChampionsCombatConfig series = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!series.npcAbilitiesEnabled() || !series.flowEnabled() ||
            ChampionsCombatCooldowns.remaining(attacker, "ChampionsFlowState", FLOW_COOLDOWN, now) > 0 ||
            ChampionsCombatCooldowns.remaining(victim, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0 ||
            ChampionsStagger.resistsControl(victim)) return false;
        // The same 1.3-block safe point startFlow uses; null means no clear point, so the flow is
        // not started.
        Vec3 npcAnchor = safeCombatPoint(serverLevel, attacker, victim, 1.3, 0.0);
        if (npcAnchor == null) return false;
        UUID sessionId = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(attacker.m_20148_()), ChampionsCombatCoordinator.State.FLOW_COMBAT, sessionId)) return false;
        // NPC sessions reserve zero stamina and energy, and connectFlow pays only for player
        // initiators.
        FlowSession session = new FlowSession(sessionId, attacker.m_20148_(), victim.m_20148_(),
            serverLevel.m_46472_(), now, snapshot(attacker), null, npcAnchor, victim.m_20182_(),
            new HashMap<>(), 0, false, false, 0f, 0f, false);
        // The engine deadline is 120 ticks of flow plus 20 ticks of margin.
        if (!ChampionsCombatEngine.begin(serverLevel.m_7654_(), sessionId, "dragonminez:flow_state",
            "START", Map.of(attacker.m_20148_(), "INITIATOR", victim.m_20148_(), "TARGET"),
            victim.m_20148_(), now, now + 120L + 20L,
            now, ended -> finishFlow(serverLevel.m_7654_(), session, false))) {
            ChampionsCombatCoordinator.releaseSession(sessionId); return false; }
        beginFlowDash(session, attacker, victim);
        FLOW_BY_ENTITY.put(attacker.m_20148_(), session);
        prepareFlow(attacker, victim);
        session.presentation = FlowPresentation.start(attacker, victim, session.id);
        // NPCs pick a random finisher from FlowTimelines.FINISHERS at start, while players choose
        // theirs with the FLOW_FINISHER action.
        FlowPresentation.choose(session.presentation, serverLevel.f_46441_.m_188503_(FlowTimelines.FINISHERS.length));
        sendState(attacker, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
            20, session.id); syncCombatStatus(attacker); return true;
    }

    /**
     * Grab for non-player attackers within 3.35 blocks. Unlike startGrab, it needs no block
     * context and has no startup or approach: the session is connected at once, and the grab
     * cooldown is committed to the engine immediately.
     */
    public static boolean tryNpcGrab(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_() ||
            attacker.m_9236_().m_5776_() || attacker.m_9236_() != victim.m_9236_() ||
            (float) Math.sqrt(attacker.m_20280_(victim)) > 3.35 ||
            !CombatGeometry.hasLineOfSight(attacker, victim)) return false;
        if (ChampionsCombatCoordinator.isBusy(attacker.m_20148_()) ||
            ChampionsCombatCoordinator.isBusy(victim.m_20148_())) return false;
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return false;
        long now = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig series = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!series.npcAbilitiesEnabled() || !series.grabEnabled() ||
            ChampionsCombatCooldowns.remaining(attacker, "ChampionsCombatGrab", GRAB_COOLDOWN, now) > 0 ||
            ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0) return false;
        UUID id = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(attacker.m_20148_(), victim.m_20148_()), ChampionsCombatCoordinator.State.GRAB_HOLDER, id)) return false;
        // Both are leased as GRAB_HOLDER, then the victim is switched to GRAB_VICTIM under the
        // same session.
        ChampionsCombatCoordinator.transition(victim.m_20148_(), id, ChampionsCombatCoordinator.State.GRAB_VICTIM);
        int[] pattern = new int[8];
        // Eight escape keys drawn from the level's random source; breakoutGrab accepts keys 0 to 3
        // and advances through this sequence.
        for (int index = 0; index < pattern.length; index++) pattern[index] = serverLevel.f_46441_.m_188503_(4);
        GrabSession s = new GrabSession(id, attacker.m_20148_(), victim.m_20148_(), serverLevel.m_46472_(), now, snapshot(attacker), snapshot(victim), statusSnapshot(victim), pattern);
        s.connected = true;
        s.contactAt = now;
        if (!ChampionsCombatEngine.begin(serverLevel.m_7654_(), id, "dragonminez:combat_grab", "HOLD",
            Map.of(attacker.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(),
            now, now + grabMaxTicks() + 60L, now,
            session -> finishGrab(serverLevel.m_7654_(), s, false, null))) {
            ChampionsCombatCoordinator.releaseSession(id);
            return false;
        }
        // The session is mapped before the anchor check, so the engine cancel below finds a
        // registered session.
        GRAB_BY_ENTITY.put(attacker.m_20148_(), s); GRAB_BY_ENTITY.put(victim.m_20148_(), s);
        Vec3 anchor = safeGrabAnchor(serverLevel, attacker, victim, null);
        if (anchor == null) {
            // Cancels the engine session registered above with reason blocked, then reports
            // failure.
            ChampionsCombatEngine.cancel(serverLevel.m_7654_(), id, "blocked");
            return false;
        }
        s.lastSafeAnchor = anchor;
        // Pull the victim toward the anchor, capped at 0.75 blocks per tick
        Vec3 toAnchor = CombatGeometry.point(victim, victim.m_20182_(), anchor)
            .m_82546_(victim.m_20182_());
        // A victim 3 blocks from the anchor is scaled by 0.75/3 = 0.25 and moves 0.75 this tick;
        // at 0.5 blocks the factor is capped at 1 and the whole 0.5 is applied; a near-zero offset
        // gives zero motion.
        victim.m_20256_(toAnchor.m_82556_() < 1.0E-6 ? Vec3.f_82478_
            : toAnchor.m_82490_(Math.min(1.0, 0.75 / Math.max(0.001, toAnchor.m_82553_()))));
        victim.m_20242_(true);
        victim.f_19794_ = true;
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer grabbedPlayer) {
            syncStats(grabbedPlayer);
        }
        // A player holder still holding block gets the post-grab latch at once.
        if (attacker instanceof ServerPlayer player && isBlockInputHeld(player))
            BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
        sendState(attacker, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD, grabMaxTicks(), s.id);
        sendGrabPresentation(attacker, victim, s.id,
            GrabPresentationS2C.Event.CATCH, 0, attacker.m_146908_());
        ChampionsCombatEngine.commitCooldown(serverLevel.m_7654_(), s.id,
            serverLevel.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(serverLevel, s); syncCombatStatus(attacker); syncCombatStatus(victim); return true;
    }

    /**
     * Rejects zero, negative, repeated and older sequences. With last 57, sequence 57 is rejected
     * and 58 accepted. Wraparound is allowed only when last is above Integer.MAX_VALUE - 100 and
     * the new value is below 100, so last MAX-10 accepts 5 but rejects 150.
     */
    private static boolean acceptSequence(ServerPlayer player, int sequence) {
        if (sequence <= 0) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d reason=non_positive",
                player == null ? null : player.m_20148_(), sequence);
            return false;
        }
        // A player with no entry starts at 0, so the first positive sequence is accepted.
        int last = LAST_SEQUENCE.getOrDefault(player.m_20148_(), 0);
        // A small sequence right after one near Integer.MAX_VALUE is accepted as a wraparound
        if (sequence <= last && (last <= Integer.MAX_VALUE - 100 || sequence >= 100)) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d previous=%d reason=duplicate_or_out_of_order",
                player.m_20148_(), sequence, last);
            return false;
        }
        // Stored only after acceptance, so a rejected packet does not move the baseline.
        LAST_SEQUENCE.put(player.m_20148_(), sequence); return true;
    }
	/**
	 * Starts a player flow in a fixed order of checks: config and skill or weapon readiness, own
	 * cooldown with chat feedback, idle lease, a target within 15 blocks in sight, eligibility,
	 * target resistance and boss immunity, target lease, and a clear 1.3-block point. It then
	 * leases only the initiator, reserves resources without paying, registers the engine session
	 * and starts the dash. Payment and the target's lease happen at contact in connectFlow.
	 */
	private static void startFlow(ServerPlayer player, int targetEntityId) {

		CombatConfig.ChampionsCombatConfig config =
				ConfigManager.getCombatConfig().getChampionsCombat();

		// Parsed as not enabled, or neither base readiness nor weapon readiness, so either form of
		// readiness is enough when flows are enabled.
		if (!config.flowEnabled()
				|| !basePlayerReady(player, "flowstate")
						&& !ArmasFluxo.prontoComArma(player, "flowstate")) {
			rejectFlow(player, "unavailable");
			return;
		}

		long now = player.m_9236_().m_46467_();
		int flowCooldown = ChampionsCombatCooldowns.remaining(player, "ChampionsFlowState", FLOW_COOLDOWN, now);

		if (flowCooldown > 0) {
			feedbackCooldown(player, Component.m_237115_("skill.dragonminez.flowstate"), flowCooldown);
			// A cooldown sends the cooldown message and a REJECTED state; rejectFlow is not
			// called, so the generic feedback key is not shown.
			rejectFlowState(player);

			return;
		}

		if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			rejectFlow(player, "busy");
			return;
		}

		// target() tries the client's hinted entity first and falls back to a ray along the
		// player's look within 15 blocks.
		LivingEntity target = target(player, targetEntityId, 15.0D);

		if (target == null
				|| !CombatGeometry.hasLineOfSight(player, target)) {
			rejectFlow(player, "no_target");
			return;
		}

		if (!ChampionsCombatEligibility.canTarget(player, target)) {
			rejectFlow(player, "blocked");
			return;
		}

		int targetCooldown = ChampionsCombatCooldowns.remaining(target,
				"ChampionsFlowResistance", FLOW_RESISTANCE, now);

		// BossImunidade.bloqueia is asked about PERSEGUICAO with the player as the one acting.
		if (targetCooldown > 0
				|| ChampionsStagger.resistsControl(target)
				|| BossImunidade.bloqueia(
						target, BossImunidadeRegras.Tipo.PERSEGUICAO, player)) {
			rejectFlow(player, "target_resistant");
			return;
		}

		if (ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
			rejectFlow(player, "busy");
			return;
		}

		Vec3 safePosition = safeCombatPoint(
				player.m_284548_(),
				player,
				target,
				1.30D,
				0.0D);

		if (safePosition == null) {
			rejectFlow(player, "blocked");
			return;
		}

		UUID sessionId = UUID.randomUUID();

		// Only the initiator is leased now, so the target stays free to act until contact.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(player.m_20148_()),
				ChampionsCombatCoordinator.State.FLOW_COMBAT,
				sessionId)) {
			rejectFlow(player, "busy");
			return;
		}

		StatsData stats = StatsProvider.get(
				StatsCapability.INSTANCE,
				player).orElse(null);

		float staminaCost = flowStaminaCost(stats, config);
		float energyCost = flowEnergyCost(stats, config);
		boolean exactResources = ChampionsExactHealthService.isExact(player);
		// The exact path stores a BigDecimal reservation, and the float path only checks that the
		// costs can be met. connectFlow's payResources charges either.
		boolean resourcesReserved = exactResources
				? reserveExactResources(player, stats, exactFlowStaminaCost(stats, config),
						exactFlowEnergyCost(stats, config))
				: canPayResources(player, stats, staminaCost, energyCost);

		// After a resource failure the lease taken above is released and any stored reservation
		// dropped before rejecting.
		if (!resourcesReserved) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectFlow(player, "not_enough_resources");
			return;
		}

		// The target snapshot stays null until contact, and the anchors start as the safe point
		// and the target's current position. Zero hits, no contact and no commit are passed in.
		FlowSession session = new FlowSession(
				sessionId,
				player.m_20148_(),
				target.m_20148_(),
				player.m_9236_().m_46472_(),
				now,
				snapshot(player),
				null, safePosition, target.m_20182_(),
				new HashMap<>(),
				0, false, false, staminaCost,
				energyCost, false);

		// Ends at now + 140 ticks. If the engine ends the session, finishFlow runs without a
		// launch.
		boolean started = ChampionsCombatEngine.begin(
				player.m_20194_(),
				sessionId,
				"dragonminez:flow_state",
				"START",
				Map.of(player.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
				target.m_20148_(),
				now,
				now + 120L + 20L,
				now,
				result -> finishFlow(player.m_20194_(), session, false));

		if (!started) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectFlow(player, "cancelled");
			return;
		}
		// Captures the dash start on the combat clock and the dash direction before the session
		// becomes visible to tickFlow.
		beginFlowDash(session, player, target);

		FLOW_BY_ENTITY.put(player.m_20148_(), session);
		// Zeroes the initiator's motion and turns gravity off so the approach moves it from rest.
		prepareFlow(player, target);

		session.presentation = FlowPresentation.start(
				player,
				target,
				session.id);

		sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW,
				ChampionsCombatStateS2C.Phase.START,
				20, session.id);
		syncCombatStatus(player);

		ChampionsCombatDebug.server(
				ChampionsCombatDebug.Category.STATE,
				"flow dash start session=%s initiator=%s target=%s distance=%.2f clock=%d",
				session.id,
				player.m_20148_(),
				target.m_20148_(),
				Math.sqrt(CosmosEntityGeometry.distanceSqr(player, target)),
				session.startedClock);
	}

	/**
	 * startedClock uses ChampionsCombatClock.ticks, the same clock tickFlow and flowStatus use,
	 * not level time. dashAxis is the horizontal unit of CosmosEntityGeometry.delta(target,
	 * initiator), or null when that has no horizontal length; flowArrivalAxis falls back to it.
	 */
	private static void beginFlowDash(
			FlowSession session,
			LivingEntity initiator,
			LivingEntity target) {

		session.startedClock = ChampionsCombatClock.ticks();
		session.dashAxis = horizontalUnit(
				CosmosEntityGeometry.delta(target, initiator));
	}

	/**
	 * The beat number arrives in the packet's target field. Only the initiator of a contacted,
	 * open flow may claim it; FlowPresentation.claim receives the combat clock.
	 */
	private static void flowRhythm(ServerPlayer player, int beat) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		if (session == null
				|| session.closed
				|| !session.contact
				|| !session.first.equals(player.m_20148_())) {
			return;
		}

		ServerLevel level = player.m_284548_();
		FlowPresentation.claim(
				session.presentation,
				player,
				living(level, session.second),
				beat,
				ChampionsCombatClock.ticks());
	}

	/**
	 * The initiator may choose the finisher index at any time before the session closes, including
	 * during the dash.
	 */
	private static void flowFinisherChoice(ServerPlayer player, int index) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		if (session == null
				|| session.closed
				|| !session.first.equals(player.m_20148_())) {
			return;
		}

		FlowPresentation.choose(
				session.presentation,
				index);
	}

	private static void pulseFlow(ServerPlayer player) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		if (session == null) {
			return;
		}

		pulseFlowEntity(player, session);
	}

	/**
	 * Works only in a ServerLevel and outside the finisher phase. Pulses from one sender pass
	 * through acceptPulse's rate limit, and when either participant can no longer be found in the
	 * sender's level the flow ends without a launch.
	 */
	private static void pulseFlowEntity(LivingEntity player, FlowSession flow) {

		if (!(player.m_9236_() instanceof ServerLevel level)
				|| flow == null
				|| flow.phase == FlowPhase.FINISHER) {
			return;
		}

		long clock = level.m_46467_();

		if (!acceptPulse(flow.pulses, player.m_20148_(), clock)) {
			return;
		}

		LivingEntity first = living(level, flow.first);
		LivingEntity second = living(level,
				flow.second);

		if (first == null || second == null) {
			finishFlow(level.m_7654_(), flow, false);
			return;
		}
	}

	/**
	 * Starts a player grab. The player must already be blocking: the blocking flag, the stats
	 * status, a held block key or a recent block intent all count. The target must be within 3.35
	 * blocks and grabbable, and a safe anchor must exist. Both are leased, resources are reserved,
	 * and the session begins in startup; tickGrab approaches after grabStartupTicks and connects
	 * on contact.
	 */
	private static void startGrab(ServerPlayer player, int targetEntityId) {

		ChampionsGrabDebug.server(
				"GRAB_ATTEMPT player=%s targetHint=%d blocking=%s using=%s postGrabLatch=%s existing=%s",
				player == null ? null : player.m_20148_(),
				targetEntityId,
				player != null && player.m_21254_(),
				player != null && player.m_6117_(),
				player != null
						&& BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()),
				player == null ? "none"
						: describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())));

		CombatConfig.ChampionsCombatConfig config =
				ConfigManager.getCombatConfig().getChampionsCombat();

		// Parsed as not enabled, or neither base readiness nor weapon readiness.
		if (!config.grabEnabled()
				|| !basePlayerReady(player, "combatgrab")
						&& !ArmasFluxo.prontoComArma(player, "combatgrab")) {
			rejectGrab(player, "unavailable");
			return;
		}

		// The post-grab latch refuses a new grab until block is released once.
		if (BLOCK_RELEASE_REQUIRED.contains(player.m_20148_())) {
			rejectGrab(player, "grab_block_required");
			return;
		}

		StatsData stats = StatsProvider.get(
				StatsCapability.INSTANCE,
				player).orElse(null);

		// Any one of these counts as blocking. A block intent reported at tick 100 still qualifies
		// through tick 104.
		boolean blockContextActive = player.m_21254_()
				|| stats != null && stats.getStatus().isBlocking()
				|| BLOCK_INPUT_HELD.contains(player.m_20148_())
				|| BLOCK_INTENT_UNTIL.getOrDefault(
						player.m_20148_(), 0L)
						>= player.m_9236_().m_46467_();

		// A player with no stats is refused with the same reason as a player who is not blocking.
		if (stats == null || !blockContextActive) {
			rejectGrab(player, "grab_block_required");
			return;
		}

		long now = player.m_9236_().m_46467_();
		int cooldown = ChampionsCombatCooldowns.remaining(
				player, "ChampionsCombatGrab", GRAB_COOLDOWN, now);

		if (cooldown > 0) {
			feedbackCooldown(player, Component.m_237115_("skill.dragonminez.combatgrab"), cooldown);
			rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
			return;
		}

		if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			rejectGrab(player, "busy");
			return;
		}

		// Hinted entity first, then a narrow ray of 3.35 blocks.
		LivingEntity target = grabTarget(player, targetEntityId, 3.35D);

		if (target == null) {
			rejectGrab(player, "no_target");
			return;
		}

		if (!ChampionsCombatEligibility.canTarget(player, target)) {
			rejectGrab(player, "blocked");
			return;
		}

		// AgarraoImunidade may refuse the target even when every eligibility check passed; its
		// reason is logged.
		if (!AgarraoImunidade.podeSerAgarrado(target)) {
			ChampionsGrabDebug.server(
					"GRAB immune player=%s victim=%s motivo=%s",
					player.m_20148_(),
					target.m_20148_(),
					AgarraoImunidade.motivo(target));
			rejectGrab(player, "grab_immune");
			return;
		}

		int targetCooldown = ChampionsCombatCooldowns.remaining(target, "ChampionsGrabResistance",
				GRAB_RESISTANCE, now);

		if (targetCooldown > 0 || ChampionsStagger.resistsControl(target)) {
			rejectGrab(player, "target_resistant");
			return;
		}

		UUID sessionId = UUID.randomUUID();

		// Both are leased as GRAB_HOLDER, then the target is switched to GRAB_VICTIM under the
		// same session id.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(player.m_20148_(), target.m_20148_()),
				ChampionsCombatCoordinator.State.GRAB_HOLDER,
				sessionId)) {
			rejectGrab(player, "busy");
			return;
		}

		ChampionsCombatCoordinator.transition(
				target.m_20148_(),
				sessionId,
				ChampionsCombatCoordinator.State.GRAB_VICTIM);

		if (!(player.m_9236_() instanceof ServerLevel level)) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			rejectGrab(player, "blocked");
			return;
		}

		// No fallback anchor is given at start, so the probe must find a clear candidate now.
		GrabAnchorResult anchorResult = safeGrabAnchorResult(
				level,
				player,
				target,
				null);

		Vec3 anchor = anchorResult.point();

		if (anchor == null) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			rejectGrab(player, anchorResult.reason());
			return;
		}

		// The float reservation, stored on the session and paid by tickGrab on the first committed
		// step.
		float reservedStamina = stats == null
				? Float.MAX_VALUE
				: Math.max(config.grabStaminaMinimum(),
						stats.getMaxStamina()
								* config.grabStaminaCostPercent());
		float reservedEnergy = config.grabEnergyCost();
		boolean exactStartupResources = ChampionsExactHealthService.isExact(player);
		// The exact path reserves a BigDecimal amount now; the payment later on the first
		// committed step consumes it.
		boolean resourcesReserved = exactStartupResources
				? reserveExactResources(
						player,
						stats,
						exactGrabStaminaCost(stats, config),
						BigDecimal.valueOf(Math.max(0.0D, config.grabEnergyCost())))
				: canPayResources(
						player,
						stats,
						reservedStamina,
						reservedEnergy);

		if (!resourcesReserved) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectGrab(player, "not_enough_resources");
			return;
		}

		// Random escape key sequence the victim has to press to break out
		int[] escapeKeys = new int[8];

		for (int index = 0; index < escapeKeys.length; index++) {
			escapeKeys[index] = level.f_46441_
					.m_188503_(4);
		}

		GrabSession session = new GrabSession(
				sessionId, player.m_20148_(), target.m_20148_(), player.m_9236_().m_46472_(), now,
				snapshot(player), snapshot(target), statusSnapshot(target), escapeKeys);
		// The victim's starting box, which grabContact joins with the current box so a victim that
		// moved during the tick is still caught.
		session.previousVictimBox = target.m_20191_();
		// Baselines for startup interruption: tickGrab compares the current f_20916_ values with
		// these and whiffs when either rises.
		session.lastHolderHurtTime = player.f_20916_;
		session.lastVictimHurtTime = target.f_20916_;
		// Contact is allowed only after the startup delay; with startup 4 at tick 100 the approach
		// begins at tick 104.
		session.contactAt = now + config.grabStartupTicks();
		session.reservedStamina = reservedStamina;
		session.reservedEnergy = reservedEnergy;
		session.resourcesPaid = false;

		// The engine deadline is the fixed 80 ticks plus 60 of margin. If the engine ends the
		// session, finishGrab runs as an ordinary end.
		boolean started = ChampionsCombatEngine.begin(
				player.m_20194_(), sessionId,
				"dragonminez:combat_grab",
				"ATTEMPT",
				Map.of(player.m_20148_(), "HOLDER",
						target.m_20148_(), "VICTIM"),
				target.m_20148_(),
				now,
				now + grabMaxTicks() + 60L,
				now,
				result -> finishGrab(player.m_20194_(), session, false, null));

		if (!started) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectGrab(player, "cancelled");
			return;
		}

		GRAB_BY_ENTITY.put(player.m_20148_(), session);
		GRAB_BY_ENTITY.put(target.m_20148_(), session);
		session.lastSafeAnchor = anchor;
		// Blocking is cleared for the startup, and the recent intent is dropped, so the same press
		// cannot start a second grab.
		clearBlocking(player, true);
		BLOCK_INTENT_UNTIL.remove(player.m_20148_());
		sendState(player, target, ChampionsCombatStateS2C.Kind.GRAB,
				ChampionsCombatStateS2C.Phase.START,
				config.grabStartupTicks(), session.id);
		sendGrabProgress(level, session);
		sendGrabPresentation(player, target, session.id, GrabPresentationS2C.Event.START,
				0, player.m_146908_());
		syncCombatStatus(player);
		syncCombatStatus(target);

		ChampionsGrabDebug.server(
				"GRAB accepted session=%s holder=%s victim=%s targetHint=%d anchor=%s startedAt=%d timeout=%d blockLatch=%s",
				session.id, session.holder, session.victim,
				targetEntityId, session.lastSafeAnchor, session.startedAt,
				grabMaxTicks(),
				BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));

		player.m_9236_().m_5594_(
				null, player.m_20183_(),
				MainSounds.FIST_PUNCH.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
	}

	/**
	 * Holder strike during a connected grab. It needs the lease, no throw charging or throw in
	 * progress, fewer than 4 strikes, and 5 ticks since the last strike. Damage is not dealt here:
	 * the strike is queued 3 ticks ahead and tickGrab applies it.
	 */
	private static void strikeGrab(ServerPlayer player) {

		GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());

		if (session == null) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s reason=no_session", player.m_20148_());
			return;
		}

		if (session.closed || !session.connected) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=closed",
					player.m_20148_(), session.id);
			return;
		}

		if (!player.m_20148_().equals(
				session.holder)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=not_holder holder=%s",
					player.m_20148_(), session.id, session.holder);
			return;
		}

		if (!ChampionsCombatCoordinator.owns(
				player.m_20148_(),
				session.id)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=lease_missing",
					player.m_20148_(), session.id);
			return;
		}

		long clock = player.m_9236_().m_46467_();

		if (session.chargeStartedAt >= 0L) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=throw_charging startedAt=%d",
					player.m_20148_(), session.id, session.chargeStartedAt);
			return;
		}

		if (session.throwing()) {
			return;
		}

		if (session.strikeCount >= 4) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=max_strikes count=%d",
					player.m_20148_(), session.id, session.strikeCount);
			return;
		}

		// ChampionsCombatRules.strikeIntervalElapsed compares against a 5-tick interval;
		// lastStrikeAt starts at Long.MIN_VALUE for the first strike.
		if (!ChampionsCombatRules.strikeIntervalElapsed(
				session.lastStrikeAt, clock,
				5)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=interval last=%d now=%d count=%d",
					player.m_20148_(), session.id, session.lastStrikeAt, clock, session.strikeCount);
			return;
		}

		LivingEntity victim = living(player.m_284548_(),
				session.victim);

		if (victim == null) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=victim_missing victim=%s",
					player.m_20148_(), session.id, session.victim);
			return;
		}

		session.lastStrikeAt = clock;
		session.strikeCount++;
		ChampionsGrabDebug.server(
				"GRAB_STRIKE accepted player=%s session=%s victim=%s count=%d now=%d",
				player.m_20148_(), session.id, session.victim, session.strikeCount, clock);

		// Strike kinds 1 to 4 in order; strikeCount is capped at 4 above, so the modulo never
		// wraps.
		int kind = (session.strikeCount - 1) % 4 + 1;

		sendGrabPresentation(player, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind, player.m_146908_());
		// tickGrab runs the impact effects and 0.04 damage three ticks later, after the
		// presentation has played.
		session.pendingStrikeAt = clock + 3L;
		session.pendingStrikeKind = kind;
		sendGrabProgress(player.m_284548_(), session);
	}

	/**
	 * Rate limit for escape presses. The client sequence must rise, at most 10 presses may fall
	 * within any 20-tick span, and presses must be at least 2 ticks apart. A gap of more than 16
	 * ticks since the last accepted press resets escape progress to zero before this press counts.
	 */
	private static boolean acceptBreakout(
			GrabSession session,
			int clientSequence,
			long clock) {

		// A null session or a repeated or older sequence is refused without touching the pulse
		// queue.
		if (session == null || clientSequence <= session.lastBreakoutSequence) {
			return false;
		}

		// Rate limit: at most 10 pulses per 20 ticks, at least 2 ticks apart
		ArrayDeque<Long> pulses = session.breakoutPulses;
		// Presses 20 or more ticks old leave the window, so presses at 80 and 99 both stay when
		// the clock reads 99 and the one at 80 leaves at 100.
		while (!pulses.isEmpty() && clock - pulses.peekFirst() >= 20L) {
			pulses.removeFirst();
		}

		if (pulses.size() >= 10
				|| !pulses.isEmpty() && clock - pulses.peekLast() < 2L) {
			return false;
		}

		// Last press at 100 and this one at 117: progress falls back to 0. At 116 it is kept.
		if (session.lastBreakoutAt != Long.MIN_VALUE
				&& clock - session.lastBreakoutAt > 16L) {
			session.breakout = 0;
		}

		session.lastBreakoutSequence = clientSequence;
		session.lastBreakoutAt = clock;
		pulses.addLast(clock);
		return true;
	}

	/**
	 * Sends strike and escape progress to the holder's watchers and to the victim player. It
	 * reports strikes capped 0 to 4 with 4 remaining slots shown, escape progress capped 0 to 8
	 * out of 8, the time left out of the unscaled 80 ticks, and the next expected escape key or -1
	 * when all are matched.
	 */
	private static void sendGrabProgress(ServerLevel level, GrabSession session) {

		if (level == null || session == null || session.closed) {
			return;
		}

		LivingEntity holder = living(level,
				session.holder);
		LivingEntity victim = living(level,
				session.victim);

		// A participant missing from the level is sent as entity id -1.
		int holderId = holder == null ? -1 : holder.m_19879_();
		int victimId = victim == null ? -1 : victim.m_19879_();

		long elapsed = Math.max(0L, level.m_46467_() - session.startedAt);
		int remainingTicks = Math.max(0,
				grabMaxTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));

		ChampionsCombatProgressS2C progress = new ChampionsCombatProgressS2C(
				session.id,
				holderId,
				victimId,
				ChampionsCombatStateS2C.Kind.GRAB,
				session.connected
						? ChampionsCombatStateS2C.Phase.HOLD
						: ChampionsCombatStateS2C.Phase.START,
				Math.max(0, Math.min(4, session.strikeCount)),
				Math.max(0, Math.min(8, session.breakout)),
				4,
				Math.max(0, 4 - session.strikeCount),
				8, remainingTicks,
				session.breakout >= session.escapeKeys.length
						? -1
						: session.escapeKeys[session.breakout]);

		if (holder != null) {
			NetworkHandler.sendToTrackingEntityAndSelf(progress, holder);
		}

		// The victim gets a direct copy only when it is a player and not the holder, since the
		// holder's send already covers its watchers.
		if (victim instanceof ServerPlayer victimPlayer && victim != holder) {
			NetworkHandler.sendToPlayer(progress, victimPlayer);
		}
	}

	/**
	 * Anchor probe result. reason() falls back to no_safe_anchor, so a null reason is never
	 * reported.
	 */
	private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            return reason == null ? "no_safe_anchor" : reason;
        }
	}

	/**
	 * Flow stages: the dash toward the target, the beat exchange after contact, and the finisher
	 * leading to the launch.
	 */
	private enum FlowPhase {
		APPROACH, EXCHANGE, FINISHER
	}

  /**
   * Connection range from the holder to the victim, matching the 3.85 limit in grabContact.
   */
  private static final double GRAB_CONNECT_RANGE = 3.85D;

  /**
   * Turns a startup grab into a hold once grabContact reports contact. It rechecks both alive in
   * one level, range and sight, the holder not downed and the target still valid, and that an
   * anchor can be found with the last anchor as fallback. It then marks the session connected,
   * stops the approach visual, restores the holder's gravity and physics, and attaches and
   * suppresses the victim. It also commits the grab cooldown to the engine.
   */
  private static boolean connectGrab(ServerLevel level, GrabSession session,
      LivingEntity holder, LivingEntity victim) {
    if (level == null || session == null || holder == null || victim == null || !holder.m_6084_()
        || !victim.m_6084_() || holder.m_9236_() != victim.m_9236_()) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=range_or_los distance=%.3f",
          session == null ? null : session.id,
          holder == null || victim == null ? -1.0D
              : (double) (float) Math.sqrt(holder.m_20280_(victim)));
      return false;
    }
    if ((float) Math.sqrt(holder.m_20280_(victim)) > GRAB_CONNECT_RANGE
        || !CombatGeometry.hasLineOfSight(holder, victim)) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=range_or_los distance=%.3f",
          session.id, (double) (float) Math.sqrt(holder.m_20280_(victim)));
      return false;
    }
    if (ChampionsCombatEligibility.blocksDownedOffense(holder)
        || !ChampionsCombatEligibility.canTarget(holder, victim)) {
      return false;
    }
    GrabAnchorResult anchor = safeGrabAnchorResult(level, holder, victim, session.lastSafeAnchor);
    Vec3 contact = anchor.point();
    if (contact == null) {
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
          "connect rejected session=%s reason=%s last=%s", session.id, anchor.reason(),
          session.lastSafeAnchor);
      return false;
    }
    session.connected = true;
    session.lastSafeAnchor = contact;
    LinhagemServico.agarrado(victim, holder);
    // If the approach visual had started, the holder's velocity is replaced by
    // GrabAttachmentPolicy.contactReleaseVelocity and the client is told to stop the approach.
    if (session.visualStarted) {
      Vec3 contactVelocity =
          GrabAttachmentPolicy.contactReleaseVelocity(holder.m_20184_());
      holder.m_20256_(contactVelocity);
      holder.f_19812_ = true;
      sendApproachState(holder, session.id,
          ChampionsCombatApproachStateS2C.Presentation.GRAB,
          ChampionsCombatApproachStateS2C.Phase.STOP, contactVelocity);
      session.visualStarted = false;
    }
    // Restores the holder's gravity and physics flags while keeping its current velocity.
    restore(holder, session.holderSnapshot, false);
    attachGrabVictim(session, holder, victim, contact);
    suppressGrabVictim(victim);
    if (victim instanceof ServerPlayer target) {
      syncStats(target);
    }
    sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
        ChampionsCombatStateS2C.Phase.HOLD, grabMaxTicks(), session.id);
    sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.CATCH, 0,
        holder.m_146908_());
    ChampionsCombatEngine.commitCooldown(level.m_7654_(), session.id,
        level.m_46467_()
            + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
    sendGrabProgress(level, session);
    return true;
  }

  private static void breakoutGrab(ServerPlayer player, int sequence) {

    ChampionsGrabDebug.server(
        "legacy GRAB_BREAKOUT ignored player=%s sequence=%d",
        player.m_20148_(), sequence);
  }

  /**
   * Escape key press by a connected victim that owns the lease, ignored while the holder charges
   * or throws. The rate and sequence check runs before the key check, so an invalid key still uses
   * up its sequence number and a pulse slot. Progress moves through
   * ChampionsCombatRules.advanceEscapeSequence, and reaching 8 ends the grab as a breakout.
   */
  private static void breakoutGrab(ServerPlayer player, int key, int sequence) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s key=%d sequence=%d reason=no_session",
          player.m_20148_(), key, sequence);
      return;
    }
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.victim)
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s key=%d sequence=%d session=%s reason=not_victim_or_lease",
          player.m_20148_(), key, sequence, session.id);
      return;
    }
    if (session.chargeStartedAt >= 0L) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s reason=throw_charging",
          player.m_20148_(), session.id);
      return;
    }
    if (session.throwing()) {
      return;
    }
    if (!acceptBreakout(session, sequence, player.m_9236_().m_46467_())) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s key=%d sequence=%d reason=rate_or_sequence progress=%d",
          player.m_20148_(), session.id, key, sequence, session.breakout);
      return;
    }
    if (key < 0 || key > 3) {
      ChampionsGrabDebug.server(
          "GRAB_ESCAPE ignored player=%s session=%s reason=invalid_key key=%d",
          player.m_20148_(), session.id, key);
      return;
    }
    session.breakout =
        ChampionsCombatRules.advanceEscapeSequence(session.escapeKeys, session.breakout, key);
    ChampionsGrabDebug.server(
        "GRAB_ESCAPE accepted player=%s session=%s key=%d sequence=%d progress=%d/%d",
        player.m_20148_(), session.id, key, sequence, session.breakout,
        session.escapeKeys.length);
    sendGrabProgress(player.m_284548_(), session);
    LivingEntity holder = living(player.m_284548_(), session.holder);
    // 8 is the escape sequence length that tickGrab, startGrab and tryNpcGrab always create.
    if (session.breakout >= 8) {

      sendGrabPresentation(holder, player, session.id,
          GrabPresentationS2C.Event.BREAKOUT, 0, 0.0F);
      playGrabSound(player, MainSounds.CRITICO1.get(), 1.0F, 0.9F);
    } else {
      sendGrabPresentation(holder, player, session.id,
          GrabPresentationS2C.Event.STRUGGLE, session.breakout, 0.0F);
    }
    if (session.breakout >= 8) {
      finishGrab(player.m_20194_(), session, false, null, true);
    }
  }

  /**
   * Starts a throw charge by the connected holder that owns the lease and passes
   * ArmasFluxo.maosDoArremesso. While chargeStartedAt is set, strikes and escape presses are
   * ignored and a second start is refused.
   */
  private static void startThrowCharge(ServerPlayer player) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s reason=no_session", player.m_20148_());
      return;
    }
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.holder)
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)
        || !ArmasFluxo.maosDoArremesso(player)) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s session=%s reason=not_holder_lease_or_hands holder=%s owns=%s",
          player.m_20148_(), session.id, session.holder,
          ChampionsCombatCoordinator.owns(player.m_20148_(), session.id));
      return;
    }
    if (session.chargeStartedAt >= 0L) {
      ChampionsGrabDebug.server(
          "THROW_START ignored player=%s session=%s reason=already_charging startedAt=%d",
          player.m_20148_(), session.id, session.chargeStartedAt);
      return;
    }
    session.chargeStartedAt = player.m_9236_().m_46467_();
    sendGrabPresentation(player,
        living(player.m_284548_(), session.victim), session.id,
        GrabPresentationS2C.Event.CHARGE, 0, player.m_146908_());
    ChampionsGrabDebug.server(
        "THROW_START accepted player=%s session=%s startedAt=%d",
        player.m_20148_(), session.id, session.chargeStartedAt);
  }

  /**
   * Releases a charged throw. The victim either spins around the holder before release, or, when
   * GrabThrowSpin.pathFailure reports the spin path blocked, is tossed straight away with the
   * charge velocity. A missing victim ends the grab as an ordinary end.
   */
  private static void releaseThrow(ServerPlayer player) {
    GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
    if (session == null) {
      ChampionsGrabDebug.server(
          "THROW_RELEASE ignored player=%s reason=no_session", player.m_20148_());
      return;
    }
    if (session.closed || !session.connected
        || !player.m_20148_().equals(session.holder)
        || session.chargeStartedAt < 0L
        || !ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
      ChampionsGrabDebug.server(
          "THROW_RELEASE ignored player=%s session=%s reason=not_holder_or_not_charging holder=%s chargeStartedAt=%d owns=%s",
          player.m_20148_(), session.id, session.holder, session.chargeStartedAt,
          ChampionsCombatCoordinator.owns(player.m_20148_(), session.id));
      return;
    }
    LivingEntity victim = living(player.m_284548_(), session.victim);
    if (victim == null) {
      finishGrab(player.m_20194_(), session, false, null);
      return;
    }
    if (session.throwing()) {
      return;
    }
    long chargeReal = player.m_9236_().m_46467_();
    // Charge started at 100: release at 118 gives 18 ticks, and release at 150 is capped at 30.
    long chargeTicks = Math.min(30L, chargeReal - session.chargeStartedAt);
    float chargeYaw = player.m_146908_();
    String spinBlock = GrabThrowSpin.pathFailure(
        player.m_284548_(), player, victim, chargeYaw);
    if (spinBlock == null) {

      // CutsceneClock decides the spin clock: the real-time combat clock or level time.
      // tickGrabSpin reads the same clock.
      session.spinReal = CutsceneClock.Family.GRAB.realTime();
      session.spinStartedAt = session.spinReal
          ? ChampionsCombatClock.ticks() : chargeReal;
      session.spinLastT = -1L;
      session.spinYaw = chargeYaw;
      session.spinCharge = (int) chargeTicks;
      sendGrabPresentation(player, victim, session.id,
          GrabPresentationS2C.Event.SPIN, session.spinCharge, chargeYaw);
      playGrabSound(player, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.8F, 1.2F);
    } else {

      ChampionsGrabDebug.server(
          "THROW spin blocked session=%s reason=%s -> toss", session.id, spinBlock);
      // startGrabToss only records the toss; tickGrab releases the victim 3 ticks later.
      startGrabToss(player, victim, session,
          grabThrowVelocity(player, chargeTicks), chargeReal);
    }
    ChampionsGrabDebug.server(
        "THROW_RELEASE accepted player=%s session=%s victim=%s chargeTicks=%d spin=%s",
        player.m_20148_(), session.id, session.victim, chargeTicks, spinBlock == null);
  }

  /**
   * Opens a window without a source session, so no buffered dash is replayed.
   */
  public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind) {
    openPursuitWindow(attacker, victim, kind, null);
  }

  /**
   * Opens a follow-up window after a launch. The kind argument must be non-null, but the window is
   * always created as FOLLOW_UP. Any earlier window of either participant is removed, both keys
   * map to the new one, and the client gets PURSUIT_WINDOW. Timestamps are in milliseconds when
   * TempoCombate.janelas is on, otherwise in level ticks.
   */
  public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind, UUID sourceSession) {
    if (!ChampionsCombatEligibility.canTarget(attacker, victim)) {
      return;
    }
    if (BossImunidade.bloqueia(victim, BossImunidadeRegras.Tipo.PERSEGUICAO, null)) {
      return;
    }
    if (attacker == null
        || victim == null || !attacker.m_6084_() || !victim.m_6084_()
        || attacker.m_9236_() != victim.m_9236_() || kind == null) {
      return;
    }
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    // No window opens when follow-ups are off or the attacker's link limit is zero.
    if (!combat.followupEnabled() || elosMaximos(attacker, combat) <= 0) {
      return;
    }
    long now = attacker.m_9236_().m_46467_();
    boolean lutaViva = com.dragonminez.champions.fight.tempo.TempoCombate.janelas();
    LaunchWindow window = new LaunchWindow(
        UUID.randomUUID(), sourceSession, attacker.m_20148_(), victim.m_20148_(),
        attacker.m_9236_().m_46472_(), ChampionsCombatStateS2C.Kind.FOLLOW_UP,
        lutaViva ? TempoCombate.agoraMs() : now, combat.followupWindowTicks(),
        combat.followupPacketGraceTicks(), lutaViva);
    // removeLaunchWindow also drops pending dash intents tied to the old window's source session,
    // before the new window replays its own.
    removeLaunchWindow(LAUNCH_WINDOWS.get(attacker.m_20148_()));
    removeLaunchWindow(LAUNCH_WINDOWS.get(victim.m_20148_()));
    LAUNCH_WINDOWS.put(attacker.m_20148_(), window);
    LAUNCH_WINDOWS.put(victim.m_20148_(), window);
    sendState(attacker, victim, window.kind,
        ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
        combat.followupWindowTicks(), window.id);
    // Replays any dash pressed during the source move that matches this window's sourceSessionId.
    consumePendingDashIntent(window, attacker, victim, now);
  }

  public static void openFollowUpWindow(LivingEntity attacker, LivingEntity victim,
      ChampionsCombatStateS2C.Kind kind) {
    openPursuitWindow(attacker, victim, kind);
  }

  /**
   * Only windows opened from a session can replay buffered dashes; both participants are checked.
   */
  private static void consumePendingDashIntent(LaunchWindow window, LivingEntity attacker,
      LivingEntity victim, long tick) {
    if (window == null || window.sourceSessionId == null) {
      return;
    }
    consumePendingDashIntentFor(window, attacker, tick);
    consumePendingDashIntentFor(window, victim, tick);
  }

  /**
   * Drops the intent if it expired or was captured under another session. Otherwise it is removed
   * and replayed: the attacker pursues along the buffered route, a victim's backward dash becomes
   * a defensive vanish, and a victim's forward dash is consumed with no effect.
   */
  private static void consumePendingDashIntentFor(LaunchWindow window,
      LivingEntity entity, long tick) {
    if (!(entity instanceof ServerPlayer player)) {
      return;
    }
    PendingDashIntent intent = PENDING_DASH_INTENTS.get(player.m_20148_());
    if (intent == null) {
      return;
    }
    long now = player.m_9236_().m_46467_();
    if (intent.vencido(now) || !window.sourceSessionId.equals(intent.sourceSession)) {
      PENDING_DASH_INTENTS.remove(player.m_20148_(), intent);
      ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
          "pending intent discarded player=%s pendingSession=%s windowSource=%s now=%d expires=%d",
          player.m_20148_(), intent.sourceSession, window.sourceSessionId, tick,
          intent.expiresAt);
      return;
    }
    PENDING_DASH_INTENTS.remove(player.m_20148_(), intent);
    boolean accepted;
    String route;
    if (window.attacker.equals(player.m_20148_())) {
      route = intent.backwards ? "VANISH" : "RUSH";
      accepted = pursue(player,
          entityId(player.m_284548_(), window.victim), intent.backwards);
    } else if (window.victim.equals(player.m_20148_()) && intent.backwards) {
      route = "DEFENSIVE_VANISH";
      accepted = defensiveVanish(player);
    } else {
      route = "IGNORED";
      accepted = false;
    }
    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
        "pending intent consumed player=%s route=%s sourceSession=%s window=%s tick=%d result=%s",
        player.m_20148_(), route, intent.sourceSession, window.id, tick,
        accepted ? "accepted" : "rejected");
  }

  /**
   * Links used in the window where the player is the attacker; 0 otherwise.
   */
  public static int followUpLink(ServerPlayer attacker) {
    if (attacker == null) {
      return 0;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
    return window != null && window.attacker.equals(attacker.m_20148_())
        ? window.linksUsed : 0;
  }

  /**
   * With pursuit link tables off, the limit is followupMaxLinks. With them on,
   * PerseguicaoElos.maximo picks between the normal and fury link counts according to
   * FuriaService.ativa.
   */
  private static int elosMaximos(LivingEntity atacante,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    if (luta == null || !luta.pursuitLinksEnabled()) {
      return combat.followupMaxLinks();
    }
    boolean furia = atacante != null && FuriaService.ativa(atacante);
    return PerseguicaoElos.maximo(combat.followupMaxLinks(), true,
        luta.pursuitLinks(), luta.pursuitLinksFury(), furia);
  }

  // Keeps the resolved destination from dropping below the lower of the holder's height
  // and the nearest point on the target.
  private static ChampionsCombatApproach.Destination semAfundar(
      ChampionsCombatApproach.Destination base, boolean vanish) {
    // The flag only turns the clamp on; callers pass a config check here, not the pursuit route.
    if (!vanish) {
      return base;
    }
    return (level, holder, target) -> {
      Vec3 destination = base.resolve(level, holder, target);
      if (destination == null || holder == null || target == null) {
        return destination;
      }
      double floorY = Math.min(holder.m_20186_(),
          CosmosEntityGeometry.nearestPosition(holder, target).f_82480_);
      return destination.f_82480_ < floorY
          ? new Vec3(destination.f_82479_, floorY, destination.f_82481_)
          : destination;
    };
  }

  /**
   * True when LutaConfig timing exists and pursuit links are enabled.
   */
  private static boolean recuoSemAfundarNaPerseguicao() {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    return luta != null && luta.pursuitLinksEnabled();
  }

  /**
   * Cost multiplier for the link about to be used. The table values for links 3 and 4 are passed
   * only when the link table is on, and 0 otherwise.
   */
  private static float custoDoElo(int linksUsados,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    boolean tabela = luta != null && luta.pursuitLinksEnabled();
    return PerseguicaoElos.custo(linksUsados, combat.followupSecondCostMultiplier(),
        tabela,
        tabela ? luta.pursuitLinkCost3() : 0.0D,
        tabela ? luta.pursuitLinkCost4() : 0.0D);
  }

  /**
   * Damage multiplier for the given link count; link 3 and 4 values come from the table when it is
   * on, and default to 1 otherwise.
   */
  private static float danoDoElo(int linksUsados,
      CombatConfig.ChampionsCombatConfig combat) {
    com.dragonminez.common.config.LutaTimingConfig luta =
        com.dragonminez.common.config.LutaConfig.timing();
    boolean tabela = luta != null && luta.pursuitLinksEnabled();
    return PerseguicaoElos.dano(linksUsados,
        combat.followupFirstDamageMultiplier(),
        combat.followupSecondDamageMultiplier(), tabela,
        tabela ? luta.pursuitLinkDamage3() : 1.0D,
        tabela ? luta.pursuitLinkDamage4() : 1.0D);
  }

  /**
   * Ticks left in the attacker's window, from launchWindowRemaining; 0 when the player is not the
   * window's attacker.
   */
  public static int followUpWindowRemaining(ServerPlayer player) {
    if (player == null) {
      return 0;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    if (window == null || !window.attacker.equals(player.m_20148_())) {
      return 0;
    }
    long now = player.m_9236_().m_46467_();
    return launchWindowRemaining(window, window.leitura(now));
  }

  /**
   * Damage multiplier from danoDoElo, applied only while the attacker's strike window is open. In
   * real-time mode, golpe judges strikeStart through TempoCombate.chegadaOuTick rather than the
   * tick; outside the strike window the multiplier is 1.
   */
  public static float followUpDamageMultiplier(ServerPlayer player, long strikeStart) {
    if (player == null) {
      return 1.0F;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady) {
      return 1.0F;
    }
    long now = player.m_9236_().m_46467_();
    if (window.strikeReadyUntil < window.golpe(now, strikeStart)) {
      return 1.0F;
    }
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    return danoDoElo(window.linksUsed, combat);
  }

  public static float followUpDamageMultiplier(ServerPlayer player) {
    return followUpDamageMultiplier(player, 0L);
  }

  /**
   * Consumes the strike window after a follow-up hit. If another link is allowed, the input window
   * reopens from now; otherwise the window is removed and a ChampionsFollowup recovery equal to
   * the larger of window and recovery ticks starts. Returns false when no matching strike window
   * exists.
   */
  public static boolean completeFollowUpStrike(ServerPlayer player, LivingEntity victim,
      long strikeStart) {
    if (player == null || victim == null) {
      return false;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
    long now = player.m_9236_().m_46467_();
    CombatConfig.ChampionsCombatConfig combat =
        ConfigManager.getCombatConfig().getChampionsCombat();
    if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady
        || !window.victim.equals(victim.m_20148_()) || victim.m_9236_() != player.m_9236_()
        || window.golpe(now, strikeStart) > window.strikeReadyUntil || !victim.m_6084_()) {
      return false;
    }
    VanishFollowThrough.stop(player.m_20148_(), window.id);
    window.strikeReady = false;
    window.pursuitActive = false;
    if (window.linksUsed < elosMaximos(player, combat)) {
      window.reopenInput(window.abrir(now), combat.followupWindowTicks(),
          combat.followupPacketGraceTicks());
      sendState(player, victim, window.kind,
          ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW, combat.followupWindowTicks(),
          window.id);
    } else {
      removeLaunchWindow(window);
      ChampionsCombatCooldowns.start(player, "ChampionsFollowup",
          Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
          CONTROL_RECOVERY, now);
      sendState(player, victim, window.kind,
          ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
      syncCombatStatus(player);
    }
    return true;
  }

  public static boolean completeFollowUpStrike(ServerPlayer player, LivingEntity victim) {
    return completeFollowUpStrike(player, victim, 0L);
  }

  public static boolean hasRecoveryWindow(LivingEntity victim) {
    if (victim == null) {
      return false;
    }
    LaunchWindow window = LAUNCH_WINDOWS.get(victim.m_20148_());
    long now = victim.m_9236_().m_46467_();
    return window != null
        && window.victim.equals(victim.m_20148_())
        && !window.recoveryUsed
        && window.acceptsRecovery(window.leitura(now));
  }

    /**
     * How a pursuit or counter-step approach ended, kept only for the finish logs.
     */
    private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }

    public static void clearLaunchWindow(LivingEntity victim) {
        if (victim != null) removeLaunchWindow(LAUNCH_WINDOWS.get(victim.m_20148_()));
    }

    /**
     * Stops any vanish follow-through, unmaps the window from both participants only where it is
     * still the stored value, and drops pending intents from its source session.
     */
    private static void removeLaunchWindow(LaunchWindow window) {
        if (window == null) return;
        VanishFollowThrough.stop(window.attacker, window.id);
        LAUNCH_WINDOWS.remove(window.attacker, window);
        LAUNCH_WINDOWS.remove(window.victim, window);
        if (window.sourceSessionId != null) PENDING_DASH_INTENTS.entrySet().removeIf(entry ->
                window.sourceSessionId.equals(entry.getValue().sourceSession));
    }

    /**
     * Real-time windows convert milliseconds back into ticks through JanelaReal.ticksDe. The
     * result is clamped to 0 to 1200.
     */
    private static int launchWindowRemaining(LaunchWindow window, long currentTick) {
        if (window == null) return 0;
        return (int) Math.max(0L, Math.min(1200L, window.real ? JanelaReal.ticksDe(window.remaining(currentTick))
                : window.remaining(currentTick)));
    }

    /**
     * Wrapper that cleans up when pursueLeased throws. A pursuit created during the call is
     * finished, and a lease that differs from the one held before the call is released along with
     * its reservation. The window's pursuitActive flag is cleared when it belongs to that lease,
     * and the throwable is rethrown with any cleanup failure attached.
     */
    private static boolean pursue(ServerPlayer player, int entityId, boolean vanishRoute) {
        UUID playerId = player == null ? null : player.m_20148_();
        ChampionsCombatCoordinator.Lease activationLease =
                ChampionsCombatCoordinator.lease(playerId);
        PursuitState previous = playerId == null ? null : PURSUITS.get(playerId);
        try {
            return pursueLeased(player, entityId, vanishRoute);
        } catch (RuntimeException | Error throwable) {
            if (playerId != null) {
                try {
                    PursuitState displaced = PURSUITS.get(playerId);
                    if (displaced != null && displaced != previous)
                        finishPursuit(player.f_8924_, displaced);
                } catch (RuntimeException cleanup) {
                    throwable.addSuppressed(cleanup);
                }
                ChampionsCombatCoordinator.Lease current =
                        ChampionsCombatCoordinator.lease(playerId);
                if (current != null && !current.equals(activationLease)) {
                    ChampionsCombatCoordinator.release(
                            playerId, current.session(), current.generation());
                    clearExactReservation(playerId);
                    LaunchWindow launchWindow = LAUNCH_WINDOWS.get(playerId);
                    if (launchWindow != null && current.session().equals(launchWindow.id)) launchWindow.pursuitActive = false;
                }
            }
            throw throwable;
        }
    }

    /**
     * Starts a pursuit from the attacker's open window. It needs follow-ups on, no travel or
     * strike pending, links left, input accepted, a live target within 32 blocks in sight, and no
     * other lease. Costs are reserved under a PURSUIT lease on the window id. The vanish route
     * teleports at once, an intercept plan pays and starts immediately, and a plain rush becomes a
     * PursuitState that pays on its first committed tick.
     */
    private static boolean pursueLeased(ServerPlayer player, int entityId, boolean vanishRoute) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long currentTick = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (player == null || window == null || !window.attacker.equals(player.m_20148_()) ||
                !config.followupEnabled() || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP ||
                window.pursuitActive || window.strikeReady || window.linksUsed >= elosMaximos(player, config) ||
                !window.acceptsInput(window.entrada(currentTick))) return false;
        // -1 means the client named no target and matches any; another id must be the window's
        // victim.
        if (entityId != -1 && entityId != entityId(player.m_284548_(), window.victim)) return false;
        if (isDashStunned(player)) return false;

        ServerLevel level = player.m_284548_();
        LivingEntity target = living(level, window.victim);
        if (target == null || !target.m_6084_() || target.m_9236_() != player.m_9236_() ||
                (float) Math.sqrt(player.m_20280_(target)) > 32.0D ||
                !CombatGeometry.hasLineOfSight(player, target)) return false;
        if (!ChampionsCombatEligibility.canTarget(player, target)) return false;
        // FinisherService and PursuitIntercept are asked to yield before the lease check and the
        // acquire below.
        com.dragonminez.champions.fight.finish.FinisherService.yieldToPursuit(player);
        LinhagemServico.acaoChampions(player, vanishRoute ? AcaoChampions.VANISH : AcaoChampions.PERSEGUICAO, target);
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return false;
        com.dragonminez.champions.fight.pursuit.PursuitIntercept.yieldToPursuit(player);
        if (!ChampionsCombatCoordinator.tryAcquire(
                player.m_20148_(), ChampionsCombatCoordinator.State.PURSUIT, window.id)) return false;

        // For a first link, futureLinks is 1. A multiplier of 1.5 with a rush cost of 10 gives 15
        // stamina.
        int futureLinks = window.linksUsed + 1;
        float multiplier = custoDoElo(futureLinks, config);
        float stamina = (vanishRoute ? config.followupVanishStaminaCost()
                : config.followupRushStaminaCost()) * multiplier;
        float energy = vanishRoute
                ? statsEnergy(player) * config.followupVanishEnergyPercent() * multiplier : 0.0F;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean exactAction = ChampionsExactHealthService.isExact(player);
        // Only reserved here; a failure releases the PURSUIT lease on the window.
        if (exactAction ? !reserveExactResources(player, stats,
                exactPursuitStaminaCost(config, vanishRoute, multiplier),
                exactPursuitEnergyCost(stats, config, vanishRoute, multiplier))
                : !canPayResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            if (exactAction) clearExactReservation(player.m_20148_());
            return false;
        }
        if (vanishRoute) return relocateVanishPursuit(player, target, window, currentTick,
                stats, stamina, energy, futureLinks);
        // An intercept plan pays at once, counts the link immediately and shows a 14-tick travel;
        // PursuitIntercept then runs the movement and reports back through interceptFinished.
        var interceptPlan = com.dragonminez.champions.fight.pursuit.PursuitIntercept.plan(player, target);
        if (interceptPlan != null) {
            if (!payResources(player, stats, stamina, energy)) {
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
                clearExactReservation(player.m_20148_());
                return false;
            }
            clearExactReservation(player.m_20148_());
            window.pursuitActive = true; window.strikeReady = false; window.linksUsed++;
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                    14, window.id);
            com.dragonminez.champions.fight.pursuit.PursuitIntercept.start(
                    player, target, interceptPlan, window.linksUsed, window.id);
            return true;
        }
        // A plain rush marks the window active without counting the link; tickPursuit sets
        // linksUsed on its commit.
        window.pursuitActive = true;
        window.strikeReady = false;
        int travelBudget = approachTravelBudget((float) Math.sqrt(player.m_20280_(target)), PURSUIT_APPROACH);
        // No preferred rear direction is passed, so vanish destinations in tickPursuit fall back
        // to the victim's behind direction.
        PursuitState pursuit = new PursuitState(
                window.id, player.m_20148_(), window.victim, window.dimension, currentTick,
                snapshot(player), vanishRoute, window.linksUsed + 1, stamina, energy, travelBudget, null);
        PURSUITS.put(player.m_20148_(), pursuit);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "started session=%s route=%s attacker=%s target=%s distance=%.3f budget=%d behind=%s targetMotion=%s",
                pursuit.id, vanishRoute ? "VANISH" : "RUSH", pursuit.attacker, pursuit.victim,
                (float) Math.sqrt(player.m_20280_(target)), pursuit.travelBudget, pursuit.vanishBehind,
                target.m_20184_());
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                travelBudget, window.id);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        // The afterimage is only drawn for a vanish route, which returns earlier, so a rush never
        // reaches it.
        if (vanishRoute) afterimage(player, level, player.m_20182_());
        return true;
    }

    /**
     * Vanish pursuit: picks a rear point, pays, and teleports the attacker at once. After the move
     * it rechecks that the lease, window and target are unchanged. On success the attacker faces
     * the target's yaw, the strike window opens, the lease is released and the engine session
     * completes as arrived. It returns true even when the post-move check fails, because the
     * resources are already spent.
     */
    private static boolean relocateVanishPursuit(
            ServerPlayer player, LivingEntity target, LaunchWindow window, long currentTick,
            StatsData stats, float stamina, float energy, int futureLinks) {
        ServerLevel level = player.m_284548_();
        Vec3 behind = horizontalBehindDirection(target, player);
        boolean autonomousCapture = VanishFollowThrough.eligible(player, target);
        // Follow-through eligible vanishes land on the safe rear point; others use the intercept's rear point.
        Vec3 relocation = autonomousCapture
                ? safeVanishPoint(level, player, target, behind)
                : com.dragonminez.champions.fight.pursuit.PursuitIntercept.rearAhead(
                        level, player, target, behind);
        // If the intercept's rear point is null, the safe rear point is tried as a second option.
        if (relocation == null) relocation = safeVanishPoint(level, player, target, behind);
        if (relocation == null) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "vanish relocation rejected session=%s attacker=%s target=%s reason=no_safe_rear_point",
                    window.id, player.m_20148_(), target.m_20148_());
            return false;
        }
        // Payment comes before the teleport, so a failed payment leaves the attacker where it was.
        if (!payResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());
        Vec3 origin = player.m_20182_();
        window.pursuitActive = true;
        window.strikeReady = false;
        window.linksUsed = futureLinks;
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 1, window.id);

        // The lease is captured before CombatTeleport.move and compared afterwards; if anything
        // replaced or renewed it during the move, committed is false.
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
        boolean relocated = CombatTeleport.move(player, relocation.f_82479_, relocation.f_82480_, relocation.f_82481_);
        boolean committed = lease != null && lease.session().equals(window.id)
                && lease.equals(ChampionsCombatCoordinator.lease(player.m_20148_()));
        boolean windowStillOpen = LAUNCH_WINDOWS.get(player.m_20148_()) == window;
        // The landing must lie within 0.01 block of the chosen point, measured by m_82557_ against
        // 1.0E-4, with both entities still in the original level.
        boolean valid = relocated && !(player.m_20182_().m_82557_(relocation) > 1.0E-4D)
                && player.m_9236_() == level && target.m_9236_() == level && committed
                && windowStillOpen && window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed && ChampionsCombatEligibility.canTarget(player, target)
                && !ChampionsStagger.blocksOffense(player)
                && (!autonomousCapture || VanishFollowThrough.eligible(player, target));
        if (!valid) {
            removeLaunchWindow(window);
            if (lease != null)
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id, lease.generation());
            // The end packet and engine completion are sent only if this vanish still owned the
            // lease and the window; otherwise another system already took over.
            if (committed && windowStillOpen) {
                sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
                ChampionsCombatEngine.complete(level.m_7654_(), window.id, "relocation_rejected");
            }
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s route=VANISH terminal=REJECTED arrived=false committed=true relocated=%s owner=%s",
                    window.id, relocated, committed);
            return true;
        }
        player.m_146922_(target.m_146908_());
        player.m_5616_(target.m_146908_());
        player.f_20883_ = target.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        playNativeVanishSound(player, level, relocation);
        com.dragonminez.champions.fight.pursuit.PursuitIntercept.vanished(player, target, origin, relocation);
        window.pursuitActive = false;
        int strikeWindow = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
        window.openStrike(window.abrir(currentTick), strikeWindow);
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeWindow, window.id);
        ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
        ChampionsCombatEngine.complete(level.m_7654_(), window.id, "arrived");
        if (relocated && autonomousCapture)
            VanishFollowThrough.start(player, target, window.id, strikeWindow);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=VANISH terminal=ARRIVED arrived=true committed=true relocation=true origin=%s destination=%s target=%s distance=%.3f",
                window.id, origin, relocation, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)));
        return true;
    }

    /**
     * True only for the matching window, attacker and victim while the strike is pending, no
     * travel is active, no recovery or defensive vanish has been used, and the current reading is
     * within strikeReadyUntil.
     */
    public static boolean allowsVanishFollowThrough(
            ServerPlayer player, LivingEntity target, UUID session) {
        if (player == null || target == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        return window != null && window.id.equals(session)
                && window.attacker.equals(player.m_20148_()) && window.victim.equals(target.m_20148_())
                && window.strikeReady && !window.pursuitActive && !window.recoveryUsed && !window.defensiveUsed
                && window.leitura(player.m_9236_().m_46467_()) <= window.strikeReadyUntil;
    }

    /**
     * These wrappers route other systems' hits through hurt, which marks the stamina fraction with
     * StaminaRaiz while the hit is applied.
     */
    public static void finisherHit(LivingEntity player, LivingEntity target, double damage) {
        hurt(player, target, damage);
    }

    public static double finisherDamage(LivingEntity player) { return attackDamage(player); }
    public static BigDecimal finisherDamageExact(LivingEntity player) { return exactAttackDamage(player); }
    public static BigDecimal finisherDamageExact(LivingEntity player, LivingEntity target) {
        return exactAttackDamage(player, target);
    }
    public static double finisherDamage(LivingEntity player, LivingEntity target) { return attackDamage(player, target); }
    /**
     * Damage multiplier from danoDoElo for the given link count.
     */
    public static void interceptHit(LivingEntity player, LivingEntity target, int links) {
        hurt(player, target, danoDoElo(links, ConfigManager.getCombatConfig().getChampionsCombat()));
    }

    public static void heavyHit(LivingEntity player, LivingEntity target, double damage) { hurt(player, target, damage); }

    /**
     * Called when a PursuitIntercept ends. It releases the PURSUIT lease; a hit on a living target
     * with links left reopens the input window. Otherwise the window is removed and the follow-up
     * recovery cooldown starts. The engine session completes as intercepted or cancelled.
     */
    public static void interceptFinished(
            ServerPlayer player, LivingEntity target, UUID session, boolean hit) {
        if (player == null) return;
        ChampionsCombatCoordinator.release(player.m_20148_(), session);
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        if (window == null || !window.id.equals(session)) return;
        long currentTick = player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        window.pursuitActive = false;
        window.strikeReady = false;
        if (hit && target != null && target.m_6084_() && window.linksUsed < elosMaximos(player, config)) {
            window.reopenInput(window.abrir(currentTick), config.followupWindowTicks(),
                    config.followupPacketGraceTicks());
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW, config.followupWindowTicks(), window.id);
        } else {
            removeLaunchWindow(window);
            ChampionsCombatCooldowns.start(player, "ChampionsFollowup", Math.max(config.followupWindowTicks(),
                    config.followupRecoveryTicks()), CONTROL_RECOVERY, currentTick);
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(player);
        }
        ChampionsCombatEngine.complete(player.m_20194_(), session, hit ? "intercepted" : "cancelled");
    }

    /**
     * Accepts a zanzoken by the victim of a FOLLOW_UP window for that session, pays the defensive
     * vanish cost and marks both recovery and defensive use. A throw the victim is still flying in
     * is dropped and its status snapshot restored. Failures log through rejectDefensiveVanish and
     * return false.
     */
    public static boolean zanzokenAccept(ServerPlayer player, UUID session) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        if (player == null || window == null || session == null || !window.id.equals(session) ||
                !window.victim.equals(player.m_20148_()) || window.recoveryUsed
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || !player.m_6084_()) return rejectDefensiveVanish(player, window, "zanzoken_context");
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.followupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "zanzoken_busy");
        }
        LinhagemServico.acaoChampions(player, AcaoChampions.ZANZOKEN, null);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float cost = config.defensiveVanishStaminaCost();
        float energy = stats == null ? Float.MAX_VALUE
                : stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        // On the exact path the exact cost is reserved first, and payResources then removes that
        // reservation instead of the float amounts.
        if (ChampionsExactHealthService.isExact(player) && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, cost)), exactMaxPercent(
                        stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                        config.defensiveVanishEnergyPercent())))
            return rejectDefensiveVanish(player, window, "zanzoken_resources");
        if (!payResources(player, stats, cost, energy)) {
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "zanzoken_resources");
        }
        clearExactReservation(player.m_20148_());
        window.recoveryUsed = true;
        window.defensiveUsed = true;
        // Only the dodging victim's own throw state is cleared.
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) restoreStatus(player, throwState.victimStatusSnapshot);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "zanzoken accepted session=%s player=%s attacker=%s active=%s strike=%s",
                window.id, player.m_20148_(), window.attacker, window.pursuitActive, window.strikeReady);
        return true;
    }

    /**
     * Called when the attacker's pursuit meets a zanzoken. A live rush for the session is finished
     * as TARGET_INVALID. The window is removed and its lease released, a ChampionsFollowup
     * recovery starts, and FOLLOWUP_END goes to the attacker and former target.
     */
    public static void zanzokenWhiff(LivingEntity attacker, UUID session) {
        if (attacker == null || session == null) return;
        MinecraftServer server = attacker.m_20194_();
        PursuitState pursuit = PURSUITS.get(attacker.m_20148_());
        if (pursuit != null && session.equals(pursuit.id) && server != null) {
            pursuit.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, pursuit);
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(session)) return;
        long currentTick = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        LivingEntity formerTarget = attacker.m_9236_() instanceof ServerLevel level
                ? living(level, window.victim) : null;
        removeLaunchWindow(window);
        ChampionsCombatCoordinator.release(attacker.m_20148_(), window.id);
        ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup", Math.max(config.followupWindowTicks(),
                config.followupRecoveryTicks()), CONTROL_RECOVERY, currentTick);
        sendState(attacker, formerTarget, window.kind,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        syncCombatStatus(attacker);
        ChampionsCombatEngine.complete(server, window.id, "zanzoken");
    }
    public static void zanzokenCounterHit(LivingEntity player, LivingEntity attacker, double damage) {
        if (player != null && attacker != null) hurt(player, attacker, damage);
    }

    /**
     * Gravity flag, the f_19794_ physics flag and velocity captured before a technique takes over
     * movement; restore writes them back.
     */
    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}

    /**
     * Charges the defensive vanish cost outside a launch window. A pending throw is dropped and
     * its status restored, and the method returns whether payment succeeded.
     */
    public static boolean ameacaPagarEsquiva(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;

        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        LinhagemServico.acaoChampions(player, AcaoChampions.ZANZOKEN, null);
        StatsData player_stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float staminaCost = config.defensiveVanishStaminaCost();
        float energyCost = player_stats == null
                ? Float.MAX_VALUE
                : player_stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, player_stats,
                BigDecimal.valueOf(Math.max(0.0D, staminaCost)),
                exactMaxPercent(player_stats == null ? BigDecimal.ZERO : player_stats.getMaxEnergyExact(),
                config.defensiveVanishEnergyPercent()))) {
            return false;
        }
        if (!payResources(player, player_stats, staminaCost, energyCost)) {
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());

        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            restoreStatus(player, throwState.victimStatusSnapshot);
        }
        return true;
    }

    private static void pursue(ServerPlayer player, int dashes) {
        pursue(player, dashes, false);
    }

    /**
     * Max energy, used as the base of the vanish energy percentage; 0 when the player has no
     * stats.
     */
    private static float statsEnergy(ServerPlayer player) {
        StatsData player_stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return player_stats == null ? 0.0F : player_stats.getMaxEnergy();
    }

    // Ticks allowed for an approach: travel at max speed plus the acceleration ramp, clamped to [8, 30].
    static int approachTravelBudget(double distance, ChampionsCombatApproach.Parameters parameters) {
        // A null parameter set or a non-finite distance gives the 8-tick minimum.
        if (parameters == null || !Double.isFinite(distance))
            return 8;

        // Distance already within standoff needs no travel ticks, so the budget is ramp plus 2,
        // raised to at least 8.
        double remaining = Math.max(0.0D, distance - parameters.standoff());
        int acceleration = (int) Math.ceil(parameters.maxSpeed()
                / Math.max(1.0E-6D, parameters.acceleration()));
        long requested = (long) Math.ceil(remaining / Math.max(1.0E-6D, parameters.maxSpeed()))
                + acceleration + 2L;
        // 30 ticks is the ceiling, so a 40-block pursuit still times out 31 ticks after it starts.
        long boundedRequest = Math.max(8L, Math.min(30L, requested));
        return (int) boundedRequest;
    }

    /**
     * Air recovery by the launched victim while m_20096_ is false, before the attacker travels and
     * inside the acceptsRecovery span. It pays the recovery stamina under an AIR_RECOVERY lease
     * and marks the recovery used. A pending throw is ended with its snapshots restored, and
     * movement is then handed to HitReactions.
     */
    private static void recoverAir(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (player == null || !player.m_6084_() || player.m_5833_()
                || player.m_20096_() || window == null || window.recoveryUsed
                || !window.victim.equals(player.m_20148_())
                || window.pursuitActive
                || !window.acceptsRecovery(window.leitura(now))) return;

        // A lease held elsewhere blocks recovery silently; the window stays open for a later
        // attempt.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) return;
        boolean paid = ChampionsExactHealthService.isExact(player)
                ? consumeStaminaExact(player,
                BigDecimal.valueOf(Math.max(0.0D, config.recoveryStaminaCost())))
                : consumeStamina(player, config.recoveryStaminaCost());
        if (!paid) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return;
        }
        window.recoveryUsed = true;

        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            restore(player, throwState.victimSnapshot, false);
            restoreStatus(player, throwState.victimStatusSnapshot);
            sendGrabPresentation(living(player.m_284548_(), throwState.holder),
                    player, throwState.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        RecoveryState recoveryState = new RecoveryState(window.id,
                player.m_20148_(), window.dimension, now, snapshot(player),
                Math.max(9, window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
                ? config.followupRecoveryTicks() : 6));
        recoveryState.reactionRecovery = true;
        AIR_RECOVERIES.put(player.m_20148_(), recoveryState);
        HitReactions.recovered(player);
        ChampionsStagger.escaped(player);
    }

    /**
     * Defensive vanish by the victim of an open follow-up window. It checks the rules API,
     * follow-ups on, input accepted, no lease, and a living attacker. It then finds a clear point
     * behind the attacker, takes an AIR_RECOVERY lease and pays, and teleports the victim there
     * facing the attacker's yaw. A teleported RecoveryState keeps the victim weightless for
     * followupRecoveryTicks.
     */
    private static boolean defensiveVanish(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        if (player == null || window == null || !window.victim.equals(player.m_20148_())
                || window.recoveryUsed || window.pursuitActive
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !player.m_6084_()) {
            return rejectDefensiveVanish(player, window, "context_invalid");
        }

        if (ChampionsRegrasApi.recusa(player, Acao.ZANZOKEN, "vanish") != null)
            return rejectDefensiveVanish(player, window, "regras");

        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        long now = player.m_9236_().m_46467_();
        if (!config.followupEnabled()
                || !window.acceptsInput(window.entrada(now))) {
            return rejectDefensiveVanish(player, window, "window_expired");
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "lease_busy");
        }

        ServerLevel level = player.m_284548_();
        LivingEntity attacker = living(level, window.attacker);
        if (attacker == null || !attacker.m_6084_())
            return rejectDefensiveVanish(player, window, "attacker_invalid");
        // The point is chosen before the lease or payment, so a crowded spot costs nothing.
        Vec3 destination = safeDefensiveVanishPoint(level, player, attacker);
        if (destination == null)
            return rejectDefensiveVanish(player, window, "no_safe_point");
        LinhagemServico.acaoChampions(player, AcaoChampions.VANISH_DEFENSIVO, attacker);

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float staminaCost = config.defensiveVanishStaminaCost();
        float energyCost = stats == null ? Float.MAX_VALUE : stats.getMaxEnergy()
                * config.defensiveVanishEnergyPercent();
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return rejectDefensiveVanish(player, window, "lease_race");
        }
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, staminaCost)),
                exactMaxPercent(stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                config.defensiveVanishEnergyPercent()))) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return rejectDefensiveVanish(player, window, "resources");
        }
        if (!payResources(player, stats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "resources");
        }
        clearExactReservation(player.m_20148_());
        window.recoveryUsed = true;
        window.defensiveUsed = true;

        Vec3 departure = player.m_20182_();
        Snapshot recoverySnapshot = snapshot(player);

        // A throw the victim is still flying in is dropped here; only its status is restored,
        // because the teleport sets movement afresh.
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "defensive vanish consumed throw session=%s player=%s", throwState.sessionId,
                    player.m_20148_());
            restoreStatus(player, throwState.victimStatusSnapshot);
        }

        CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
        player.m_146922_(attacker.m_146908_());
        player.m_5616_(attacker.m_146908_());
        player.f_20883_ = attacker.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        RecoveryState recovery = new RecoveryState(window.id, player.m_20148_(),
                window.dimension, now, recoverySnapshot, config.followupRecoveryTicks());
        recovery.teleported = true;
        AIR_RECOVERIES.put(player.m_20148_(), recovery);
        ZanzokenDefense.escaped(player, attacker, departure, destination);

        player.m_20242_(true);
        player.f_19812_ = true;
        sendState(attacker, player, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                config.followupRecoveryTicks(), window.id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish accepted session=%s player=%s attacker=%s origin=%s destination=%s distance=%.3f stunned=%s",
                window.id, player.m_20148_(), attacker.m_20148_(), departure, destination,
                departure.m_82554_(destination), isDashStunned(player));
        return true;
    }

    /**
     * Logs the rejection with both positions and always returns false, so callers can return its
     * result directly.
     */
    private static boolean rejectDefensiveVanish(ServerPlayer player, LaunchWindow window, String reason) {
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish rejected player=%s session=%s attacker=%s reason=%s",
                player == null ? null : player.m_20148_(), window == null ? null : window.id,
                window == null ? null : window.attacker, reason);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish context playerPos=%s attackerPos=%s playerLevel=%s attackerLevel=%s",
                player == null ? null : player.m_20182_(),
                player == null || window == null || living(player.m_284548_(),
                window.attacker) == null ? null : living(player.m_284548_(), window.attacker)
                .m_20182_(),
                player == null ? null : player.m_9236_().m_46472_(),
                player == null || window == null || living(player.m_284548_(),
                window.attacker) == null ? null : living(player.m_284548_(), window.attacker)
                .m_9236_().m_46472_());
        return false;
    }

    /**
     * Network id of the entity with this UUID in the level, or -1 when the level, the UUID or the
     * entity is missing.
     */
    private static int entityId(ServerLevel level, UUID uuid) {
        Entity entity = level == null || uuid == null
                ? null : level.m_8791_(uuid);
        return entity == null ? -1 : entity.m_19879_();
    }

    /**
     * One tick of a rush pursuit. It ends on an invalid target, a lost lease, a blocked or invalid
     * approach, arrival or timeout. The first travelling or arrived tick before expiry pays the
     * reserved costs and counts the link.
     */
    private static void tickPursuit(MinecraftServer server, PursuitState session) {
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity attacker = living(level, session.attacker);
        LivingEntity victim = living(level, session.victim);
        if (level == null || attacker == null || victim == null || !attacker.m_6084_()
                || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            session.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, session);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(session.attacker, session.id)) {
            session.terminal = ApproachTerminal.LEASE_LOST;
            finishPursuit(server, session);
            return;
        }

        // Budget 13 with a start at 100 expires at 114, because the test is strictly greater than.
        boolean expired = level.m_46467_() - session.startedAt > session.travelBudget;
        // The destination rule is built per tick. A vanish uses a safe rear point with the stored
        // behind direction; a rush uses the standoff point, floored only when the link table is
        // on.
        ChampionsCombatApproach.Destination plan = session.vanish
                ? (current, movingEntity, targetEntity) -> safeVanishPoint(current,
                movingEntity, targetEntity, session.vanishBehind)
                : semAfundar(ChampionsCombatApproach.standoff(PURSUIT_APPROACH.standoff()),
                recuoSemAfundarNaPerseguicao());
        Vec3 destination = plan.resolve(level, attacker, victim);
        // The destination is resolved once, and the same point is passed to step, so the approach
        // and the debug log see one value. LinhagemServico.perseguicao may replace the parameters.
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, attacker, victim,
                LinhagemServico.perseguicao(attacker, PURSUIT_APPROACH),
                (current, movingEntity, targetEntity) -> destination);
        session.lastResult = result;
        session.lastDistance = (float) Math.sqrt(attacker.m_20280_(victim));
        session.lastDestination = destination;
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "tick session=%s route=%s elapsed=%d/%d source=%s target=%s destination=%s distance=%.3f velocity=%s result=%s",
                session.id, session.vanish ? "VANISH" : "RUSH", level.m_46467_() - session.startedAt,
                session.travelBudget, attacker.m_20182_(), victim.m_20182_(), destination,
                session.lastDistance, attacker.m_20184_(), result);
        if (session.previousResult != result) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.APPROACH,
                    "transition session=%s route=%s result=%s distance=%.3f destination=%s", session.id,
                    session.vanish ? "VANISH" : "RUSH", result, session.lastDistance, destination);
            session.previousResult = result;
        }
        if (result == ChampionsCombatApproach.Result.BLOCKED
                || result == ChampionsCombatApproach.Result.INVALID) {
            session.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            finishPursuit(server, session);
            return;
        }

        attacker.m_20242_(true);
        face(attacker, victim);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!session.visualStarted) {
                session.visualStarted = true;
                sendApproachState(attacker, session.id,
                        session.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
            } else {
                sendApproachState(attacker, session.id,
                        session.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        // Commits once, on the first travelling or arrived tick. An expired tick commits only if
        // it also arrived. A failed payment ends the pursuit uncommitted.
        if (!session.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING
                || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            ServerPlayer strikerPlayer = attacker instanceof ServerPlayer player ? player : null;
            if (strikerPlayer != null && !payResources(strikerPlayer,
                    StatsProvider.get(StatsCapability.INSTANCE, strikerPlayer).orElse(null),
                    session.reservedStamina, session.reservedEnergy)) {
                finishPursuit(server, session);
                return;
            }
            session.committed = true;
            LaunchWindow activeWindow = LAUNCH_WINDOWS.get(session.attacker);
            // The window's link count advances only at commit; an uncommitted pursuit leaves it
            // unchanged.
            if (activeWindow != null) activeWindow.linksUsed = session.linkIndex;
        }
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            session.arrived = true;
            session.terminal = ApproachTerminal.ARRIVED;
            if (session.vanish) afterimage(attacker, level, attacker.m_20182_());
            finishPursuit(server, session);
            return;
        }
        if (expired) {
            session.terminal = ApproachTerminal.TIMEOUT;
            finishPursuit(server, session);
        }
    }

    /**
     * Closes a pursuit once. Motion is restored only if the pursuit still owns the lease or no
     * other lease exists. A committed or arrived pursuit keeps its position with motion zeroed; an
     * uncommitted one gets its snapshot velocity back. After the lease is released, an arrived,
     * committed pursuit with both alive opens the strike window; every other ending removes the
     * window.
     */
    private static void finishPursuit(MinecraftServer server, PursuitState pursuit) {
        if (pursuit == null || pursuit.closed) {
            return;
        }
        if (pursuit.terminal == null) {
            pursuit.terminal = pursuit.arrived
                    ? ApproachTerminal.ARRIVED
                    : ApproachTerminal.INVALID;
        }
        pursuit.closed = true;
        PURSUITS.remove(pursuit.attacker, pursuit);
        // An attacker already leased by another system is not restored, so this cleanup does not
        // undo that system's movement.
        boolean shouldRestore = ChampionsCombatCoordinator.owns(pursuit.attacker, pursuit.id)
                || !ChampionsCombatCoordinator.isBusy(pursuit.attacker);
        ServerLevel level = server == null ? null : server.m_129880_(pursuit.dimension);
        LivingEntity attacker = living(level, pursuit.attacker);
        if (attacker == null && server != null) {
            // Fall back to the player list when the attacker is not in the pursuit's level.
            attacker = server.m_6846_().m_11259_(pursuit.attacker);
        }
        LivingEntity target = living(level, pursuit.victim);
        if (target == null && server != null) {
            target = server.m_6846_().m_11259_(pursuit.victim);
        }
        if (attacker != null) {
            sendApproachState(attacker, pursuit.id,
                    pursuit.vanish
                            ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                            : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                    ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        }
        if (shouldRestore) {
            if (pursuit.arrived || pursuit.committed) {
                // Keep the reached position and stop all motion.
                restore(attacker, pursuit.snapshot, false);
                if (attacker != null) {
                    attacker.m_20256_(Vec3.f_82478_);
                }
            } else {
                restore(attacker, pursuit.snapshot, true);
            }
        }
        ChampionsCombatCoordinator.release(pursuit.attacker, pursuit.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(pursuit.attacker);
        // Without a window there is no client phase to send, so the session just completes and the
        // reservation is cleared.
        if (window == null) {
            clearExactReservation(pursuit.attacker);
            ChampionsCombatEngine.complete(server, pursuit.id,
                    pursuit.arrived ? "arrived" : "cancelled");
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s terminal=%s arrived=%s committed=%s window=missing",
                    pursuit.id, pursuit.terminal, pursuit.arrived, pursuit.committed);
            return;
        }
        long now = level != null ? level.m_46467_() : pursuit.startedAt;
        if (pursuit.arrived && pursuit.committed && attacker != null && target != null
                && attacker.m_6084_() && target.m_6084_()) {
            LinhagemServico.perseguicaoChegou(attacker, target,
                    attacker.m_20182_());
            window.pursuitActive = false;
            int strikeTicks = ConfigManager.getCombatConfig()
                    .getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(window.abrir(now), strikeTicks);
            sendState(attacker, target, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeTicks, window.id);
        } else {
            removeLaunchWindow(window);
            sendState(attacker, target, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        }
        ChampionsCombatEngine.complete(server, pursuit.id,
                pursuit.arrived ? "arrived" : "cancelled");
        clearExactReservation(pursuit.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=%s terminal=%s arrived=%s committed=%s elapsed=%d/%d distance=%.3f destination=%s lastResult=%s",
                pursuit.id, pursuit.vanish ? "VANISH" : "RUSH", pursuit.terminal,
                pursuit.arrived, pursuit.committed, level == null ? -1L
                        : Math.max(0L, level.m_46467_() - pursuit.startedAt),
                pursuit.travelBudget, pursuit.lastDistance, pursuit.lastDestination,
                pursuit.lastResult);
    }

    /**
     * One tick of a counter step, with the same termination rules as tickPursuit. The first
     * travelling or arrived tick before expiry pays the reserved stamina and starts both the
     * ChampionsCounterStep cooldown and the engine cooldown.
     */
    private static void tickCounterStep(MinecraftServer server, CounterStepState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity target = living(level, state.victim);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COUNTER,
                "tick session=%s elapsed=%d attacker=%s victim=%s distance=%.3f velocity=%s committed=%s",
                state.id, level == null ? -1L : level.m_46467_() - state.startedAt,
                attacker == null ? null : attacker.m_20148_(),
                target == null ? null : target.m_20148_(),
                attacker == null || target == null ? -1.0
                        : (double) (float) Math.sqrt(attacker.m_20280_(target)),
                attacker == null ? Vec3.f_82478_ : attacker.m_20184_(),
                state.committed);
        if (level == null
                || !(attacker instanceof ServerPlayer player)
                || target == null || !attacker.m_6084_() || !target.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, target)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishCounterStep(server, state, false);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishCounterStep(server, state, false);
            return;
        }
        boolean expired = level.m_46467_() - state.startedAt > state.travelBudget;
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                level, attacker, target, state.approach,
                semAfundar(ChampionsCombatApproach.standoff(state.approach.standoff()), LutaConfig.defense() != null));
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "counter step session=%s result=%s distance=%.3f velocity=%s",
                state.id, result, (float) Math.sqrt(attacker.m_20280_(target)), attacker.m_20184_());
        if (result == ChampionsCombatApproach.Result.BLOCKED
                || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "cancel session=%s reason=%s", state.id, result);
            finishCounterStep(server, state, false);
            return;
        }
        // Gravity is off while the step travels toward the target.
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        face(attacker, target);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!state.visualStarted) {
                state.visualStarted = true;
                sendApproachState(attacker, state.id,
                        ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
            } else {
                sendApproachState(attacker, state.id,
                        ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        if (!state.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING
                || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .orElse(null);
            if (!payResources(player, stats, state.reservedStamina, 0.0F)) {
                finishCounterStep(server, state, false);
                return;
            }
            state.committed = true;
            CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig()
                    .getChampionsCombat();
            ChampionsCombatCooldowns.start(player, "ChampionsCounterStep",
                    combat.parryFollowupCooldownTicks(), COUNTER_COOLDOWN, level.m_46467_());
            ChampionsCombatEngine.commitCooldown(server, state.id,
                    level.m_46467_() + combat.parryFollowupCooldownTicks());
            // Resources and the cooldown are charged only once per step.
        }
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.terminal = ApproachTerminal.ARRIVED;
            finishCounterStep(server, state, state.committed);
            return;
        }
        if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishCounterStep(server, state, false);
        }
    }

    /**
     * Closes a counter step once. The step is restored only while it still owns the lease:
     * committed or arrived steps keep position with motion zeroed, uncommitted ones get their
     * snapshot velocity back. All leases of the session are released. On arrival it sends an
     * 8-tick FOLLOWUP_STRIKE and marks a perfect counter when configured, then runs the stored
     * melee request and sends FOLLOWUP_END.
     */
    private static void finishCounterStep(MinecraftServer server, CounterStepState state,
                                          boolean executeFollowup) {
        if (state == null || state.closed) {
            return;
        }
        if (state.terminal == null) {
            state.terminal = executeFollowup
                    ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        }
        state.closed = true;
        COUNTER_STEPS.remove(state.attacker, state);
        ServerLevel level = server == null
                ? null : server.m_129880_(state.dimension);
        // participant falls back to the server player list, so a player who left the level still
        // receives the stop packets.
        LivingEntity attacker = participant(server, level, state.attacker);
        LivingEntity target = participant(server, level, state.victim);
        if (attacker != null) {
            sendApproachState(attacker, state.id,
                    ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                    ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        }
        if (attacker != null
                && ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            if (executeFollowup || state.committed) {
                // Keep the reached position and stop all motion.
                restore(attacker, state.snapshot, false);
                attacker.m_20256_(Vec3.f_82478_);
            } else {
                // An uncommitted step is fully restored from the snapshot.
                restore(attacker, state.snapshot, true);
            }
        }
        // releaseSession frees both the stepper and the target leased under this id.
        ChampionsCombatCoordinator.releaseSession(state.id);
        if (executeFollowup) {
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, 8, state.id);
        }
        ChampionsCombatEngine.complete(server, state.id,
                executeFollowup ? "arrived" : "cancelled");
        if (executeFollowup && attacker instanceof ServerPlayer player
                && target != null && player.m_6084_()) {
            // A perfect counter marks the follow-up against this victim as unparryable for a short time.
            LutaDefenseConfig defense = GuardaJuiz.ligada();
            if (state.perfeito && defense != null
                    && defense.counterPerfectUnparryable()) {
                GuardaJuiz.marcarContraPerfeito(player.m_20148_(), target.m_20148_(),
                        ChampionsCombatClock.nowMs()
                                + defense.counterPerfectMarkMs());
            }
            // Run the counter attack with the original melee request once the step has arrived.
            ChampionsMeleeAuthority.executeCounterStep(player, state.request);
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        if (!executeFollowup) {
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "finish session=%s terminal=%s execute=%s committed=%s",
                state.id, state.terminal, executeFollowup, state.committed);
    }

    /**
     * One tick of a recovery. It ends when the entity is gone or dead, the lease is lost, or
     * durationTicks pass. Reaction recoveries only get that check. Others keep gravity off and
     * either move toward a destination in collision-checked steps or damp their current motion.
     */
    private static void tickRecovery(MinecraftServer server, RecoveryState recovery) {
        ServerLevel level = server.m_129880_(recovery.dimension);
        LivingEntity entity = living(level, recovery.entity);
        if (level == null || entity == null || !entity.m_6084_()
                || !ChampionsCombatCoordinator.owns(recovery.entity, recovery.id)
                || level.m_46467_() - recovery.startedAt > recovery.durationTicks) {
            finishRecovery(server, recovery);
            return;
        }
        if (recovery.reactionRecovery) {
            // Reaction recoveries are moved by HitReactions.
            return;
        }
        entity.m_20242_(true);
        if (recovery.destination != null) {
            // Move toward the destination in bounded, collision-checked steps.
            Vec3 delta = CombatGeometry.point(entity, entity.m_20182_(), recovery.destination).m_82546_(entity.m_20182_());
            // Within 0.12 blocks the destination is dropped and motion zeroed; later ticks damp
            // instead.
            if (delta.m_82553_() <= 0.12) {
                recovery.destination = null;
                entity.m_20256_(Vec3.f_82478_);
            } else {
                Vec3 step = ChampionsCombatApproach.boundedStep(delta, entity.m_20184_(),
                        new ChampionsCombatApproach.Parameters(0.45, 1.6, 0.0, 0.1, 16.0));
                // A blocked sweep abandons the destination rather than pushing into the collision.
                if (ChampionsCombatApproach.sweepClear(level, entity, step)) {
                    entity.m_20256_(step);
                } else {
                    recovery.destination = null;
                }
            }
        } else {
            // Without a destination the current motion is damped.
            Vec3 motion = entity.m_20184_();
            // Velocity (1, 1, 1) becomes (0.78, 0.65, 0.78) after one tick and about (0.47, 0.27,
            // 0.47) after three.
            entity.m_20334_(motion.f_82479_ * 0.78, motion.f_82480_ * 0.65,
                    motion.f_82481_ * 0.78);
        }
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) {
            player.f_19864_ = true;
        }
    }

    /**
     * Closes a recovery once. It restores only if it owns the lease or none is held: a reaction
     * recovery is cancelled in HitReactions, a teleported one keeps its position with motion
     * zeroed, and others get their snapshot velocity back. The lease is then released, and a
     * window belonging to this recovery is ended on clients and removed.
     */
    private static void finishRecovery(MinecraftServer server, RecoveryState recovery) {
        if (recovery == null || recovery.closed) {
            return;
        }
        recovery.closed = true;
        AIR_RECOVERIES.remove(recovery.entity, recovery);
        boolean shouldRestore = ChampionsCombatCoordinator.owns(recovery.entity, recovery.id)
                || !ChampionsCombatCoordinator.isBusy(recovery.entity);
        ServerLevel level = server == null ? null : server.m_129880_(recovery.dimension);
        LivingEntity entity = living(level, recovery.entity);
        if (entity == null && server != null) {
            entity = server.m_6846_().m_11259_(recovery.entity);
        }
        if (shouldRestore) {
            if (recovery.reactionRecovery) {
                // Let the reaction subsystem end its own recovery.
                HitReactions.cancelRecovery(entity);
            } else {
                restore(entity, recovery.snapshot, !recovery.teleported);
                if (recovery.teleported && entity != null) {
                    entity.m_20256_(Vec3.f_82478_);
                }
            }
        }
        ChampionsCombatCoordinator.release(recovery.entity, recovery.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(recovery.entity);
        if (window != null && recovery.id.equals(window.id)) {
            LivingEntity attacker = living(level, window.attacker);
            if (attacker == null && server != null) {
                attacker = server.m_6846_().m_11259_(window.attacker);
            }
            sendState(attacker, entity, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            removeLaunchWindow(window);
        }
    }

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		// Every 20 server ticks the map sizes are logged, immediately when they change and
		// otherwise every 200 ticks, and every online player gets a cooldown snapshot.
		if (server.m_129921_() % 20 == 0) {
			String fingerprint = GRAB_BY_ENTITY.size() + "/" + THROWS.size()
							+ "/" + BLOCK_INTENT_UNTIL.size() + "/" + BLOCK_RELEASE_REQUIRED.size()
							+ "/" + LAST_SEQUENCE.size();
			if (server.m_129921_() % 200 == 0 || !fingerprint.equals(lastWatchdogFingerprint)) {
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
						"watchdog gameTime=%d grabMap=%d throwMap=%d blockIntent=%d blockReleaseLatch=%d sequences=%d",
						server.m_129783_().m_46467_(), GRAB_BY_ENTITY.size(), THROWS.size(),
						BLOCK_INTENT_UNTIL.size(), BLOCK_RELEASE_REQUIRED.size(), LAST_SEQUENCE.size());
				lastWatchdogFingerprint = fingerprint;
			}
			for (ServerPlayer player : server.m_6846_().m_11314_()) syncCooldownSnapshot(player);
		}
		// distinct copies the values first, so finishing a session inside the loop cannot disturb
		// the iteration, and a session mapped under two participants ticks once.
		for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) {
			try { tickFlow(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Flow State session {} failed; releasing both participants", session.id, ex); finishFlow(server, session, false); }
		}
		for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) {
			try { tickGrab(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Combat Grab session {} failed; releasing holder and victim", session.id, ex); finishGrab(server, session, false, null); }
		}
		for (PursuitState session : distinct(PURSUITS.values())) {
			try { tickPursuit(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Pursuit session {} failed; releasing movement", session.id, ex); finishPursuit(server, session); }
		}
		for (CounterStepState session : distinct(COUNTER_STEPS.values())) {
			try { tickCounterStep(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Counter Step session {} failed; releasing movement", session.id, ex); finishCounterStep(server, session, false); }
		}
		for (RecoveryState session : distinct(AIR_RECOVERIES.values())) {
			try { tickRecovery(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Air recovery session {} failed; releasing movement", session.id, ex); finishRecovery(server, session); }
		}
		cleanupPendingDashIntents(server);
		for (LaunchWindow window : distinct(LAUNCH_WINDOWS.values())) {
			ServerLevel level = server.m_129880_(window.dimension);
			// A window whose dimension is not loaded is read against overworld time.
			long leitura = window.leitura(level == null ? server.m_129783_().m_46467_() : level.m_46467_());
			// Windows with an active pursuit are left alone entirely; they can neither close
			// visibly nor expire until the pursuit ends.
			if (window.pursuitActive) continue;
			// The visible end is sent once, and the window stays usable until its acceptance grace
			// expires.
			if (window.visibleExpired(leitura)) {
				sendLaunchEnd(server, window);
				window.visibleClosed = true;
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
						"input window closed visibly session=%s sourceSession=%s tick=%d acceptUntil=%d",
						window.id, window.sourceSessionId, leitura, window.inputAcceptUntil);
			}
			if (!window.expired(leitura)) continue;
			removeLaunchWindow(window);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
					"launch window removed session=%s sourceSession=%s tick=%d strike=%s",
					window.id, window.sourceSessionId, leitura, window.strikeReady);
		}
		// Iterates over a copy, because tickThrow removes entries.
		for (ThrowState state : new ArrayList<>(THROWS.values())) tickThrow(server, state);
		// Varredura periódica de cooldowns e travas de bloqueio vencidos.
		if ((server.m_129921_() & 31) == 0) {
			clearExpiredNpcCooldowns(server);
			BLOCK_INTENT_UNTIL.entrySet().removeIf(entry -> {
				ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
				return player == null || entry.getValue() <= player.m_9236_().m_46467_();
			});
			BLOCK_REACTIVATION_NOT_BEFORE.entrySet().removeIf(e -> e.getValue() <= server.m_129921_());
		}
		// Each tick the counter windows of offline players are dropped, FOLLOWUP_END is sent once
		// when a window's visible time ends, and windows past their grace are removed.
		PARRY_FOLLOWUPS.entrySet().removeIf(entry -> {
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			if (player == null) return true;
			ParryFollowup followup = entry.getValue();
			long gameTime = player.m_9236_().m_46467_();
			if (followup.visivelVencida(gameTime) && !followup.visibleClosed) {
				sendState(player, living(player.m_284548_(), followup.attacker),
						ChampionsCombatStateS2C.Kind.FOLLOW_UP, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
						0, followup.id);
				followup.visibleClosed = true;
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
						"window closed visibly session=%s player=%s %s", followup.id, player.m_20148_(),
						followup.prazo(gameTime));
			}
			return followup.aceitaVencida(gameTime);
		});
	}

	/**
	 * Sweeps all six deadline maps with the same rule.
	 */
	private static void clearExpiredNpcCooldowns(MinecraftServer server) {
		clearExpiredNpcCooldowns(server, FLOW_COOLDOWN);
		clearExpiredNpcCooldowns(server, GRAB_COOLDOWN);
		clearExpiredNpcCooldowns(server, FLOW_RESISTANCE);
		clearExpiredNpcCooldowns(server, GRAB_RESISTANCE);
		clearExpiredNpcCooldowns(server, COUNTER_COOLDOWN);
		clearExpiredNpcCooldowns(server, CONTROL_RECOVERY);
	}

	/** Remove cooldowns vencidos; sem entidade carregada, compara com o tempo de jogo do overworld. */
	private static void clearExpiredNpcCooldowns(MinecraftServer server, Map<UUID, Long> map) {
		// Every level is searched for the entry's entity, so each entity is compared with its own
		// level's time.
		if (server == null || map.isEmpty()) return;
		map.entrySet().removeIf(entry -> {
			LivingEntity entity = null;
			for (ServerLevel level : server.m_129785_()) {
				if (level.m_8791_(entry.getKey()) instanceof LivingEntity living) { entity = living; break; }
			}
			// An entity that is not loaded falls back to the overworld game time, so an expired
			// entry is still removed.
			long now = entity == null ? server.m_129783_().m_46467_() : entity.m_9236_().m_46467_();
			return entry.getValue() <= now;
		});
	}

	/** Remove dashs pendentes vencidos ou abandonados (logout, morte ou troca de dimensão). */
	private static void cleanupPendingDashIntents(MinecraftServer server) {
		// An intent is dropped when its player is offline, dead, in another dimension or past the
		// removal time, and the reason is logged in that order of priority.
		if (server == null || PENDING_DASH_INTENTS.isEmpty()) return;
		for (Map.Entry<UUID, PendingDashIntent> entry : new ArrayList<>(PENDING_DASH_INTENTS.entrySet())) {
			PendingDashIntent intent = entry.getValue();
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			boolean remover = player == null || !player.m_6084_()
					|| !intent.dimension.equals(player.m_9236_().m_46472_())
					|| intent.removivel(player.m_9236_().m_46467_());
			// remove(key, value) skips an intent that was replaced since the copy was taken.
			if (remover && PENDING_DASH_INTENTS.remove(entry.getKey(), intent))
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
						"pending dash cleared player=%s sourceSession=%s tick=%d reason=%s",
						entry.getKey(), intent.sourceSession, player == null ? -1L : player.m_9236_().m_46467_(),
						player == null ? "logout" : !player.m_6084_() ? "dead" : !intent.dimension.equals(player.m_9236_().m_46472_()) ? "dimension" : "expired");
		}
	}

	/** Avisa os clientes que a janela visível fechou, sem remover a janela interna. */
	private static void sendLaunchEnd(MinecraftServer server, LaunchWindow window) {
		// Falls back to the server player list, so a participant in another level still gets the
		// visible end.
		if (server == null || window == null) return;
		ServerLevel level = server.m_129880_(window.dimension);
		LivingEntity attacker = living(level, window.attacker);
		LivingEntity victim = living(level, window.victim);
		if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
		if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
		sendState(attacker, victim, window.kind,
				ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
	}

	/**
	 * Returns true while both participants are present, the attacker is not downed and the target
	 * is still valid. Otherwise it records the first matching exit: attacker gone, target gone,
	 * attacker downed, then ineligible. An earlier exit is kept, and the flow is finished without
	 * a launch.
	 */
	private static boolean guardFlowRegion(MinecraftServer server, FlowSession session) {
		ServerLevel level = server.m_129880_(session.dimension);
		LivingEntity attacker = living(level,session.first), target = living(level,session.second);
		if (attacker != null && target != null && !ChampionsCombatEligibility.blocksDownedOffense(attacker) && ChampionsCombatEligibility.canTarget(attacker,target)) return true;
		if (session.exit == null) session.exit = attacker == null ? FlowRules.Exit.ATTACKER_GONE : target == null ? FlowRules.Exit.TARGET_GONE
				: ChampionsCombatEligibility.blocksDownedOffense(attacker) ? FlowRules.Exit.ATTACKER_DOWNED : FlowRules.Exit.INELIGIBLE;
		finishFlow(server, session, false); return false;
	}

	/**
	 * Returns true while holder and victim are present, the holder is not downed, the target is
	 * valid and AgarraoImunidade still allows the grab; otherwise the grab is finished as an
	 * ordinary end.
	 */
	private static boolean guardGrabRegion(MinecraftServer server, GrabSession session) {
		ServerLevel level = server.m_129880_(session.dimension); LivingEntity holder = living(level,session.holder), victim = living(level,session.victim);
		if (holder != null && victim != null && !ChampionsCombatEligibility.blocksDownedOffense(holder) && ChampionsCombatEligibility.canTarget(holder,victim) && AgarraoImunidade.podeSerAgarrado(victim)) return true;
		finishGrab(server, session, false, null); return false;
	}

	/**
	 * One tick of a flow. It is skipped unless the session is still mapped under its initiator,
	 * ends when guardFlowRegion fails or FlowRules.exit reports an interruption, and otherwise
	 * runs the dash or the combo phase.
	 */
	private static void tickFlow(MinecraftServer server, FlowSession session) {
		if (FLOW_BY_ENTITY.get(session.first) != session) return;
		if (!guardFlowRegion(server, session)) return;
		ServerLevel level = server.m_129880_(session.dimension);
		LivingEntity attacker = living(level, session.first);
		LivingEntity target = living(level, session.second);
		// Flow timing uses the combat clock, the same clock as startedClock and arrivedClock.
		long now = ChampionsCombatClock.ticks();
		FlowRules.Exit interrupted = FlowRules.exit(flowStatus(level, session, attacker, target, now));
		if (interrupted != null) {
			endFlow(server, session, interrupted);
			return;
		}
		switch (session.phase) {
			case APPROACH -> tickFlowDash(server, level, session, attacker, target, now);
			case EXCHANGE, FINISHER -> tickFlowCombo(server, level, session, attacker, target, now);
			default -> {}
		}
	}

	/**
	 * Builds the input for FlowRules.exit: presence, life and level of both participants, lease
	 * ownership by each, contact, and distance across the nearest box. It also includes
	 * eligibility, the downed and interrupted state of the attacker, anchor drift for both
	 * participants after contact, and time since the dash began.
	 */
	private static FlowRules.Status flowStatus(ServerLevel level, FlowSession session,
			LivingEntity attacker, LivingEntity target, long now) {
		boolean attackerAlive = level != null && attacker != null;
		boolean targetAlive = level != null && target != null;
		boolean sameLevel = attackerAlive && targetAlive && attacker.m_9236_() == level && target.m_9236_() == level;
		double distance = sameLevel ? Math.sqrt(CosmosEntityGeometry.distanceSqr(attacker, target)) : Double.POSITIVE_INFINITY;
		double attackerAnchorDistance = attackerAlive && session.contact && session.firstAnchor != null
				? CombatGeometry.point(attacker, session.firstAnchor, attacker.m_20182_()).m_82557_(session.firstAnchor) : 0.0D;
		double targetAnchorDistance = targetAlive && session.contact && session.secondAnchor != null
				? CombatGeometry.point(target, session.secondAnchor, target.m_20182_()).m_82557_(session.secondAnchor) : 0.0D;
		return new FlowRules.Status(attackerAlive, attackerAlive && attacker.m_6084_(), targetAlive,
				targetAlive && target.m_6084_(), sameLevel, ChampionsCombatCoordinator.owns(session.first, session.id),
				ChampionsCombatCoordinator.owns(session.second, session.id), session.contact, distance,
				sameLevel && ChampionsCombatEligibility.canTarget(attacker, target), attackerAlive
						&& ChampionsCombatEligibility.blocksDownedOffense(attacker),
				attackerAlive && flowAttackerInterrupted(attacker), attackerAnchorDistance,
				targetAnchorDistance, now - session.startedClock);
	}

	/**
	 * Stagger, the STUN effect or broken posture all count as an interruption.
	 */
	private static boolean flowAttackerInterrupted(LivingEntity attacker) {
		return ChampionsStagger.blocksOffense(attacker) || attacker.m_21023_(MainEffects.STUN.get())
				|| ChampionsPostureService.isBroken(attacker);
	}

	/**
	 * One tick of the flow dash. The stop distance is the larger of 1.3 and half the summed widths
	 * plus 0.25: widths of 0.6 each give 0.85, so 1.3 is used, and widths of 2 each give 2.25.
	 * FlowRules.dash turns the approach result, box gap, sight and elapsed time into a verdict.
	 */
	private static void tickFlowDash(MinecraftServer server, ServerLevel level, FlowSession session,
			LivingEntity attacker, LivingEntity target, long now) {
		double stopDistance = Math.max(FLOW_APPROACH.standoff(), (attacker.m_20205_() + target.m_20205_()) * 0.5D + 0.25D);
		ChampionsCombatApproach.Result motion = ChampionsCombatApproach.step(level, attacker, target,
				flowApproachParameters(attacker), flowDashDestination(stopDistance));
		double gap = flowGap(attacker, target);
		boolean sight = CombatGeometry.hasLineOfSight(attacker, target);
		FlowRules.DashVerdict verdict = FlowRules.dash(motion == ChampionsCombatApproach.Result.ARRIVED,
				motion == ChampionsCombatApproach.Result.BLOCKED || motion == ChampionsCombatApproach.Result.INVALID,
				gap, sight, now - session.startedClock);
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
				"flow dash session=%s result=%s gap=%.2f sight=%s elapsed=%d verdict=%s",
				session.id, motion, gap, sight, now - session.startedClock, verdict);
		switch (verdict) {
			case TRAVEL -> {
				sendApproachState(attacker, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
						session.visualStarted ? ChampionsCombatApproachStateS2C.Phase.UPDATE : ChampionsCombatApproachStateS2C.Phase.START,
						attacker.m_20184_());
				session.visualStarted = true;
			}
			case CONTACT -> connectFlow(server, level, session, attacker, target, now);
			case WHIFF_BLOCKED -> endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
			case WHIFF_TIMEOUT -> endFlow(server, session, FlowRules.Exit.WHIFF_TIMEOUT);
			// Any other verdict ends the flow as WHIFF_LOST.
			default -> endFlow(server, session, FlowRules.Exit.WHIFF_LOST);
		}
	}

	/** Destino de standoff que nunca fica abaixo da altura da posição mais próxima do alvo. */
	private static ChampionsCombatApproach.Destination flowDashDestination(double standoff) {
		ChampionsCombatApproach.Destination anchor = ChampionsCombatApproach.standoff(standoff);
		return (level, attacker, target) -> {
			Vec3 point = anchor.resolve(level, attacker, target);
			if (point == null) return null;
			// Floors the standoff point at the height of the target's nearest position, so the
			// dash never aims below it.
			double targetY = CosmosEntityGeometry.nearestPosition(attacker, target).f_82480_;
			return point.f_82480_ < targetY ? new Vec3(point.f_82479_, targetY, point.f_82481_) : point;
		};
	}

	/**
	 * ChampionsCombatClock.steps is clamped to 1 to 3. NPC attackers multiply both acceleration
	 * and max speed; players multiply acceleration only. With 2 steps, an NPC gets 0.6 and 2.5,
	 * and a player 0.6 and 1.25.
	 */
	private static ChampionsCombatApproach.Parameters flowApproachParameters(LivingEntity attacker) {
		int multiplier = Math.max(1, Math.min(3, ChampionsCombatClock.steps()));
		if (multiplier == 1) return FLOW_APPROACH;
		if (!(attacker instanceof ServerPlayer)) return new ChampionsCombatApproach.Parameters(
				FLOW_APPROACH.acceleration() * multiplier, FLOW_APPROACH.maxSpeed() * multiplier,
				FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(), FLOW_APPROACH.maxDistance());
		return new ChampionsCombatApproach.Parameters(FLOW_APPROACH.acceleration() * multiplier,
				FLOW_APPROACH.maxSpeed(), FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(),
				FLOW_APPROACH.maxDistance());
	}

	/**
	 * Shortest gap between the attacker's box and the target's nearest box, 0 when they overlap
	 * and -1 across levels. Boxes spanning 0 to 1 and 3 to 4 on x, overlapping on y and z, give 2.
	 */
	private static double flowGap(LivingEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || attacker.m_9236_() != target.m_9236_()) return -1.0D;
		AABB first = attacker.m_20191_();
		AABB second = CosmosEntityGeometry.nearestBox(attacker, target);
		double x = Math.max(0.0D, Math.max(first.f_82288_ - second.f_82291_, second.f_82288_ - first.f_82291_));
		double y = Math.max(0.0D, Math.max(first.f_82289_ - second.f_82292_, second.f_82289_ - first.f_82292_));
		double z = Math.max(0.0D, Math.max(first.f_82290_ - second.f_82293_, second.f_82290_ - first.f_82293_));
		return Math.sqrt(x * x + y * y + z * z);
	}

    /**
     * Result of grabContact with the reason it logs.
     */
    private record GrabContactResult(boolean contact, String reason) {
    }

    /**
     * Handles the dash reaching the target. A resistant or immune target ends the flow. Otherwise
     * the target is leased and bound to the engine session, a safe arrival point is found, and the
     * initiator is snapped there. A player initiator pays at this point. The target is mapped and
     * frozen, the cooldown committed, and the exchange phase entered, with the combo ticked in the
     * same call.
     */
    private static void connectFlow(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, long now) {
        long gameTime = level.m_46467_();
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE,
                gameTime) > 0 || ChampionsStagger.resistsControl(target) ||
                BossImunidade.imune(target, BossImunidadeRegras.Tipo.PERSEGUICAO)) {
            endFlow(server, session, FlowRules.Exit.TARGET_RESISTANT);
            return;
        }
        // A lease or engine bind failure ends the flow as TARGET_BUSY; the target lease, if taken,
        // goes with the session release in finishFlow.
        if (!ChampionsCombatCoordinator.tryAcquire(target.m_20148_(), ChampionsCombatCoordinator.State.FLOW_COMBAT,
                session.id)
                || !ChampionsCombatEngine.bind(session.id, target.m_20148_())) {
            endFlow(server, session, FlowRules.Exit.TARGET_BUSY);
            return;
        }
        Vec3 axis = flowArrivalAxis(session, initiator, target);
        Vec3 arrival = flowArrivalPoint(level, initiator, target, axis);
        if (arrival == null) {
            endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
            return;
        }
        if (initiator instanceof ServerPlayer player) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // Only player initiators pay; NPC sessions pass straight to contact.
            if (!payResources(player, data, session.reservedStamina, session.reservedEnergy)) {
                endFlow(server, session, FlowRules.Exit.NO_RESOURCES);
                return;
            }
        }
        session.secondSnapshot = snapshot(target);
        session.contact = true;
        FLOW_BY_ENTITY.put(target.m_20148_(), session);
        session.resourcesPaid = initiator instanceof ServerPlayer;
        session.committed = true;
        ChampionsCombatEngine.commitCooldown(server, session.id,
                gameTime + ConfigManager.getCombatConfig().getChampionsCombat().flowCooldownTicks());
        sendApproachState(initiator, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
                ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        initiator.m_20256_(Vec3.f_82478_);
        double snap = initiator.m_20182_().m_82554_(arrival);
        // A snap under 0.01 block is skipped, so the initiator keeps its exact position.
        if (snap > 0.01d) {
            if (initiator instanceof ServerPlayer movedPlayer) {
                CombatTeleport.move(movedPlayer, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
            } else {
                initiator.m_6034_(arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
            }
        }
        target.m_20256_(Vec3.f_82478_);
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        session.firstAnchor = initiator.m_20182_();
        session.secondAnchor = target.m_20182_();
        session.flowAxis = axis;
        face(initiator, target);
        freezeAt(initiator, session.firstAnchor, target);
        freezeAt(target, session.secondAnchor, null);
        FlowPresentation.arrive(session.presentation, initiator, target, session.flowAxis, now);
        session.arrivedClock = now;
        // processedClock starts one tick before arrival, so the steps due at elapsed 0 run in the
        // tickFlowCombo call below.
        session.processedClock = now - 1L;
        enterFlowPhase(session, level, initiator, target, FlowPhase.EXCHANGE,
                ChampionsCombatStateS2C.Phase.EXCHANGE, 28);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow contact session=%s initiator=%s partner=%s dash=%d snap=%.2f axis=%s",
                session.id, session.first, session.second, now - session.startedClock, snap, axis);
        tickFlowCombo(server, level, session, initiator, target, now);
    }

    /**
     * Uses the current horizontal direction between target and initiator unless it points against
     * the dash axis (dot product not above 0), in which case the dash axis is kept. With no usable
     * current direction it falls back to the dash axis, then to +Z.
     */
    private static Vec3 flowArrivalAxis(FlowSession session, LivingEntity initiator, LivingEntity target) {
        Vec3 toInitiator = horizontalUnit(CosmosEntityGeometry.delta(target, initiator));
        if (toInitiator == null) {
            return session.dashAxis != null ? session.dashAxis : new Vec3(0.0d, 0.0d, 1.0d);
        }
        return session.dashAxis == null || toInitiator.m_82526_(session.dashAxis) > 0.0d ? toInitiator : session.dashAxis;
    }

    /**
     * Tries six candidates along the arrival axis from the target's nearest point: lifts of 0 and
     * 0.35 blocks, each at 0, +25 and -25 degrees. The gap is the larger of 1.3 and half the
     * summed widths plus 0.25. Candidates over 4 blocks from the initiator are skipped. If none is
     * safe, the current position is accepted when the box gap is at most 2.4 and it is safe
     * itself.
     */
    private static Vec3 flowArrivalPoint(ServerLevel level, LivingEntity initiator, LivingEntity target, Vec3 axis) {
        Vec3 targetPoint = CosmosEntityGeometry.nearestPosition(initiator, target);
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(initiator, target).m_82399_();
        double gap = Math.max(1.3d, (initiator.m_20205_() + target.m_20205_()) * 0.5d + 0.25d);
        Vec3 initiatorPos = initiator.m_20182_();
        for (double lift : new double[] { 0.0d, 0.35d }) {
            for (double yaw : new double[] { 0.0d, 25.0d, -25.0d }) {
                double radians = Math.toRadians(yaw);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                Vec3 aimed = new Vec3(axis.f_82479_ * cos - axis.f_82481_ * sin, 0.0d,
                        axis.f_82479_ * sin + axis.f_82481_ * cos);
                Vec3 candidate = targetPoint.m_82549_(aimed.m_82490_(gap + lift));
                if (candidate.m_82554_(initiatorPos) > 4.0d) {
                    continue;
                }
                if (flowArrivalSafe(level, initiator, candidate, targetCenter)) {
                    return candidate;
                }
            }
        }
        return flowGap(initiator, target) <= 2.4d
                && flowArrivalSafe(level, initiator, initiatorPos, targetCenter) ? initiatorPos : null;
    }

    /**
     * A candidate is safe when the origin and moved box lie inside the SpaceTechniqueBounds
     * limits, inside the world border check and in loaded chunks. The box must also fit without
     * collision, with clear block lines from the initiator's eye to the candidate eye and from
     * there to the target center.
     */
    private static boolean flowArrivalSafe(ServerLevel level, LivingEntity initiator, Vec3 candidate, Vec3 targetCenter) {
        AABB box = initiator.m_20191_().m_82383_(candidate.m_82546_(initiator.m_20182_()));
        if (!SpaceTechniqueBounds.origemValida(level, initiator.m_20191_()) ||
                SpaceTechniqueBounds.fora(level, box) ||
                !level.m_6857_().m_61935_(box) ||
                !loadedFlowAabb(level, box) ||
                !level.m_45756_(initiator, box)) {
            return false;
        }
        Vec3 eye = candidate.m_82520_(0.0d, initiator.m_20192_(), 0.0d);
        BlockHitResult ownerClip = level.m_45547_(
                new ClipContext(initiator.m_146892_(), eye, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, initiator));
        if (ownerClip.m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        BlockHitResult targetClip = level.m_45547_(
                new ClipContext(eye, targetCenter, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, initiator));
        return targetClip.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Runs every FlowRules step due between the last processed time and now, in order. Before each
     * step processedClock is set to that step's time, so a step that ends the session leaves an
     * exact record. Afterwards both participants are held at their anchors.
     */
    private static void tickFlowCombo(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, long now) {
        if (session.arrivedClock < 0L) {
            return;
        }
        long elapsed = session.processedClock - session.arrivedClock;
        long nextElapsed = now - session.arrivedClock;
        for (FlowRules.Step step : FlowRules.due(elapsed, nextElapsed)) {
            // A death between steps ends the flow with the matching dead exit before the step is
            // applied.
            if (!initiator.m_6084_() || !target.m_6084_()) {
                endFlow(server, session, initiator.m_6084_() ? FlowRules.Exit.TARGET_DEAD : FlowRules.Exit.ATTACKER_DEAD);
                return;
            }
            session.processedClock = session.arrivedClock + step.at();
            if (!applyFlowStep(server, level, session, initiator, target, step) || session.closed) {
                return;
            }
        }
        session.processedClock = now;
        freezeAt(initiator, session.firstAnchor, target);
        freezeAt(target, session.secondAnchor, null);
    }

    /**
     * Applies one step. BEAT advances the hit count and repositions. HIT authorizes one damage
     * beat at 0.05 and lifts the target's anchor on the first beat. FINISH enters the 8-tick
     * finisher phase and repositions to finisher stations. LAUNCH deals the 0.20 finisher hit and
     * ends the flow as launched. It returns false once the session must stop.
     */
    private static boolean applyFlowStep(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, FlowRules.Step step) {
        long processedBeforeStep = session.arrivedClock + step.at();
        switch (step.cue()) {
            case BEAT -> performFlowBeat(level, session, initiator, target, processedBeforeStep);
            case HIT -> {
                session.damageAuthorizationBeat = step.beat();
                if (!flowDamage(session, initiator, target, 0.05d)) {
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                if (session.closed) {
                    return false;
                }
                FlowPresentation.hit(session.presentation, initiator, target, step.beat());
                if (step.beat() == 1) {
                    session.secondAnchor = FlowPresentation.liftedAnchor(level, target, session.secondAnchor);
                }
            }
            case FINISH -> {
                enterFlowPhase(session, level, initiator, target, FlowPhase.FINISHER,
                        ChampionsCombatStateS2C.Phase.FINISHER, 8);
                repositionFlow(level, initiator, target, 6);
                if (session.closed) {
                    return false;
                }
                session.finisherApplied = true;
                FlowPresentation.finish(session.presentation, initiator, target);
            }
            case LAUNCH -> {
                // The launch hit is authorized under the current hit count so the damage gateway
                // accepts it.
                session.damageAuthorizationBeat = session.hits;
                if (!flowDamage(session, initiator, target, 0.20d)) {
                    session.damageAuthorizationBeat = 0;
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                session.damageAuthorizationBeat = 0;
                endFlow(server, session, FlowRules.Exit.LAUNCHED);
                return false;
            }
        }
        return !session.closed;
    }

    /**
     * The first exit recorded wins, and later calls keep it. The flow counts as launched only when
     * the exit is LAUNCHED and the finisher step already ran.
     */
    private static void endFlow(MinecraftServer server, FlowSession session, FlowRules.Exit exit) {
        if (session == null || session.closed) {
            return;
        }
        if (session.exit == null) {
            session.exit = exit;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow end session=%s initiator=%s partner=%s exit=%s contact=%s hits=%d elapsed=%d",
                session.id, session.first, session.second, session.exit, session.contact, session.hits,
                ChampionsCombatClock.ticks() - session.startedClock);
        finishFlow(server, session, exit == FlowRules.Exit.LAUNCHED && session.finisherApplied);
    }

    /**
     * Resends a connected grab's hold state and catch pose to one player, with the remaining hold
     * time out of the unscaled 80 ticks. It does nothing unless the entity is the holder.
     */
    public static void syncGrabPoseTo(LivingEntity entity, ServerPlayer player) {
        GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
        if (session == null || session.closed || !session.connected || !session.holder.equals(entity.m_20148_())) {
            return;
        }
        LivingEntity victim = living(player.m_284548_(), session.victim);
        if (victim == null) {
            return;
        }
        int duration = grabMaxTicks();
        int remaining = Math.max(0, duration - (int) Math.min(Integer.MAX_VALUE,
                player.m_284548_().m_46467_() - session.startedAt));
        NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(entity.m_19879_(), victim.m_19879_(),
                ChampionsCombatStateS2C.Kind.GRAB,
                ChampionsCombatStateS2C.Phase.HOLD, remaining, session.id), player);
        NetworkHandler.sendToPlayer(new GrabPresentationS2C(entity.m_19879_(), victim.m_19879_(), session.id,
                GrabPresentationS2C.Event.CATCH, -1, entity.m_146908_()), player);
    }

    /**
     * One tick of a grab. It first checks mapping, guard and leases. It then handles timeout, the
     * startup approach up to contact, the throw spin, the toss glide, and finally the hold with
     * queued strikes and automatic NPC strikes.
     */
    private static void tickGrab(MinecraftServer server, GrabSession session) {
        if (GRAB_BY_ENTITY.get(session.holder) != session) {
            return;
        }
        if (!guardGrabRegion(server, session)) {
            return;
        }
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity attacker = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        if (level == null || attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || !ChampionsCombatCoordinator.owns(session.holder, session.id)
                || !ChampionsCombatCoordinator.owns(session.victim, session.id)) {
            ChampionsGrabDebug.server(
                    "GRAB tick cleanup session=%s reason=entity_missing_dead_or_lease holder=%s victim=%s holderOwns=%s victimOwns=%s",
                    session.id, attacker == null ? null : attacker.m_20148_(), victim == null ? null : victim.m_20148_(),
                    ChampionsCombatCoordinator.owns(session.holder, session.id),
                    ChampionsCombatCoordinator.owns(session.victim, session.id));
            finishGrab(server, session, false, null);
            return;
        }
        long tick = level.m_46467_();
        long ticksSinceStart = tick - session.startedAt;
        if (ticksSinceStart == 1L || ticksSinceStart % 20L == 0L) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "GRAB tick session=%s elapsed=%d holderPos=%s victimPos=%s holderBlocking=%s holderUsing=%s victimBlocking=%s victimUsing=%s strikes=%d charge=%d breakout=%d",
                    session.id, ticksSinceStart, attacker.m_20182_(), victim.m_20182_(), attacker.m_21254_(), attacker.m_6117_(),
                    victim.m_21254_(), victim.m_6117_(), session.strikeCount, session.chargeStartedAt, session.breakout);
        }
        // The hold length is 80 ticks scaled per pair; a factor of 1.5 gives 120.
        long grabDuration = Math.round(grabMaxTicks() * LinhagemServico.fatorAgarrao(victim, attacker));
        // A timed-out startup just ends; a connected hold is tossed forward with the look
        // direction times 1.05 plus 0.12 upward.
        if (ticksSinceStart >= grabDuration && !session.throwing()) {
            Vec3 normalTossVelocity = attacker.m_20154_().m_82541_().m_82490_(1.05d).m_82520_(0.0d, 0.12d, 0.0d);
            if (!session.connected) {
                finishGrab(server, session, false, null);
                return;
            }
            ChampionsGrabDebug.server("GRAB timeout session=%s elapsed=%d action=toss velocity=%s",
                    session.id, ticksSinceStart, normalTossVelocity);
            startGrabToss(attacker, victim, session, normalTossVelocity, tick);
        }
        // Startup: any new hurt on either side, range past 12 blocks or lost sight whiffs the
        // grab. Before contactAt it only waits, and afterwards it approaches and tests contact
        // every tick.
        if (!session.connected) {
            int holderBefore = session.lastHolderHurtTime;
            int victimBefore = session.lastVictimHurtTime;
            // The stored hurt values are refreshed every startup tick, so only a rise since the
            // previous tick counts as new damage.
            boolean holderInterrupted = attacker.f_20916_ > holderBefore;
            boolean victimInterrupted = victim.f_20916_ > victimBefore;
            session.lastHolderHurtTime = attacker.f_20916_;
            session.lastVictimHurtTime = victim.f_20916_;
            double grabDistance = attacker.m_20280_(victim);
            if (holderInterrupted || victimInterrupted ||
                    (float) Math.sqrt(grabDistance) > GRAB_APPROACH.maxDistance() ||
                    !CombatGeometry.hasLineOfSight(attacker, victim)) {
                ChampionsGrabDebug.server(
                        "GRAB startup whiff session=%s elapsed=%d holderHurt=%d/%d victimHurt=%d/%d distance=%.3f reason=%s",
                        session.id, ticksSinceStart, attacker.f_20916_, holderBefore, victim.f_20916_, victimBefore,
                        (float) Math.sqrt(grabDistance),
                        holderInterrupted || victimInterrupted ? "new_damage" : "range_or_los");
                finishGrab(server, session, false, null);
                return;
            }
            // At least 1 tick, so a zero startup still waits one tick before approaching.
            long grabGapDuration = Math.max(1L, session.contactAt - session.startedAt);
            if (ticksSinceStart < grabGapDuration) {
                return;
            }
            ChampionsCombatApproach.Result approach = ChampionsCombatApproach.step(level, attacker, victim,
                    GRAB_APPROACH, ChampionsCombatApproach.standoff(GRAB_APPROACH.standoff()));
            if (approach == ChampionsCombatApproach.Result.BLOCKED ||
                    approach == ChampionsCombatApproach.Result.INVALID) {
                session.technicalFailure = true;
                finishGrab(server, session, false, null);
                return;
            }
            attacker.m_20242_(true);
            attacker.f_19812_ = true;
            if (attacker instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
            face(attacker, victim);
            if (approach == ChampionsCombatApproach.Result.TRAVELLING) {
                if (!session.visualStarted) {
                    session.visualStarted = true;
                    sendApproachState(attacker, session.id,
                            ChampionsCombatApproachStateS2C.Presentation.GRAB,
                            ChampionsCombatApproachStateS2C.Phase.START,
                            attacker.m_20184_());
                } else {
                    sendApproachState(attacker, session.id,
                            ChampionsCombatApproachStateS2C.Presentation.GRAB,
                            ChampionsCombatApproachStateS2C.Phase.UPDATE,
                            attacker.m_20184_());
                }
            }
            Vec3 displacement = attacker.m_20184_();
            GrabContactResult contact = grabContact(level, session, attacker, victim, displacement);
            boolean travelledIntoContact = contact.contact();
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "contact sample session=%s elapsed=%d result=%s distance=%.3f displacement=%s",
                    session.id, ticksSinceStart, contact.reason(), (float) Math.sqrt(attacker.m_20280_(victim)),
                    displacement);
            session.previousVictimBox = victim.m_20191_();
            // The first tick with any displacement or contact commits the grab and pays the
            // reserved costs; a failed payment ends it before connecting.
            boolean committedStep = displacement.m_82556_() > 1e-6d || travelledIntoContact;
            if (!session.resourcesPaid && committedStep) {
                if (attacker instanceof ServerPlayer player) {
                    StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                    if (!payResources(player, data, session.reservedStamina, session.reservedEnergy)) {
                        finishGrab(server, session, false, null);
                        return;
                    }
                }
                session.resourcesPaid = true;
                session.committed = true;
            }
            if (travelledIntoContact && !connectGrab(level, session, attacker, victim)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                        "contact rejected session=%s elapsed=%d reason=anchor_or_los",
                        session.id, ticksSinceStart);
                finishGrab(server, session, false, null);
                return;
            }
            // Arriving without contact arms a 2-tick grace. Arrival at tick 200 allows contact
            // through tick 201, and the grab ends at 202.
            if (!travelledIntoContact && approach == ChampionsCombatApproach.Result.ARRIVED) {
                if (session.arrivalGraceUntil == 0L) {
                    session.arrivalGraceUntil = tick + 2L;
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                            "arrival grace armed session=%s until=%d", session.id, session.arrivalGraceUntil);
                    return;
                }
                if (tick < session.arrivalGraceUntil) {
                    return;
                }
                finishGrab(server, session, false, null);
                return;
            }
            return;
        }
        if (session.spinStartedAt >= 0L) {
            tickGrabSpin(server, level, session, attacker, victim);
            return;
        }
        if (session.tossAt >= 0L) {
            // Hold the victim at the last safe anchor until the toss is released.
            suppressGrabVictim(victim);
            if (session.lastSafeAnchor != null) {
                attachGrabVictim(session, attacker, victim, session.lastSafeAnchor);
            }
            // The victim is held for 3 ticks before the toss is released: toss at 300, release at
            // 303.
            long gliding = tick - session.tossAt;
            if (gliding >= 3L) {
                playGrabSound(attacker, MainSounds.KNOCKBACK_CHARACTER.get(), 0.9f, 1.1f);
                finishGrab(server, session, true, session.tossVelocity, false);
            }
            return;
        }
        suppressGrabVictim(victim);
        GrabAnchorResult resolvedAnchor = safeGrabAnchorResult(level, attacker, victim, session.lastSafeAnchor);
        Vec3 anchor = resolvedAnchor.point();
        if (anchor == null) {
            ChampionsGrabDebug.server("GRAB cleanup session=%s elapsed=%d reason=%s lastAnchor=%s holderPos=%s victimPos=%s",
                    session.id, ticksSinceStart, resolvedAnchor.reason(), session.lastSafeAnchor,
                    attacker.m_20182_(), victim.m_20182_());
            // Up to three failed anchor probes in a row keep the victim at the last good anchor;
            // the fourth ends the grab as a technical failure, which refunds the holder.
            session.anchorFailureStreak++;
            if (session.lastSafeAnchor != null && session.anchorFailureStreak <= 3) {
                attachGrabVictim(session, attacker, victim, session.lastSafeAnchor);
                return;
            }
            session.technicalFailure = true;
            finishGrab(server, session, false, null);
            return;
        }
        session.anchorFailureStreak = 0;
        session.lastSafeAnchor = anchor;
        // A queued strike lands on its tick: effects play and 0.04 of attack damage is dealt, and
        // if that closes the session or kills the victim the tick stops.
        if (session.pendingStrikeAt >= 0L && tick >= session.pendingStrikeAt) {
            session.pendingStrikeAt = -1L;
            playGrabStrike(attacker, session.pendingStrikeKind);
            hurt(attacker, victim, 0.04d);
            if (session.closed || !victim.m_6084_()) {
                return;
            }
            sendGrabProgress(level, session);
        }
        attachGrabVictim(session, attacker, victim, anchor);
        // NPC holders are turned toward the victim each tick, while players keep their own facing.
        if (!(attacker instanceof ServerPlayer)) {
            face(attacker, victim);
        }
        face(victim, attacker);
        // Players strike through GRAB_STRIKE, so the automatic strikes below are for NPC holders
        // only.
        if (attacker instanceof ServerPlayer) {
            return;
        }
        // NPC holders strike at elapsed 8, 16, 24 and 32, and never while charging or throwing.
        if (ticksSinceStart <= 0L || ticksSinceStart % 8L != 0L || session.strikeCount >= 4 ||
                session.chargeStartedAt >= 0L || session.throwing()) {
            return;
        }
        session.strikeCount++;
        int kind = (session.strikeCount - 1) % 4 + 1;
        sendGrabPresentation(attacker, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind, attacker.m_146908_());
        session.pendingStrikeAt = level.m_46467_() + 3L;
        session.pendingStrikeKind = kind;
        sendGrabProgress(level, session);
    }

    /**
     * Records the phase and its start in level time, tells the engine the deadline at now plus
     * ticks (at least 1), and sends the phase to both participants. The exchange phase also resets
     * the next beat time to now.
     */
    private static void enterFlowPhase(
        FlowSession session,
        ServerLevel level,
        LivingEntity first,
        LivingEntity second,
        FlowPhase phase,
        ChampionsCombatStateS2C.Phase statePhase,
        int ticks
    ) {
        session.phase = phase;
        session.phaseStartedAt = level.m_46467_();
        if (phase == FlowPhase.EXCHANGE) {
            session.nextBeatAt = session.phaseStartedAt;
        }
        ChampionsCombatEngine.phase(
            level.m_7654_(),
            session.id,
            statePhase.name(),
            level.m_46467_() + Math.max(1, ticks)
        );
        sendState(first, second, ChampionsCombatStateS2C.Kind.FLOW, statePhase, ticks, session.id);
        syncCombatStatus(first);
        syncCombatStatus(second);
    }

    /**
     * Counts a beat, up to 5 per session. From the second beat on the initiator is repositioned
     * first, then the region guard runs again because the move may have broken it. The next beat
     * time comes from FlowCadencePolicy.
     */
    private static boolean performFlowBeat(ServerLevel level, FlowSession session, LivingEntity first, LivingEntity second, long gameTime) {
        if (session == null || session.closed || session.hits >= 5) return false;
        session.hits++;
        if (session.hits > 1) {
            repositionFlow(level, first, second, session.hits);
        }
        if (!guardFlowRegion(level.m_7654_(), session)) return false;
        if (session.hits == 1) face(first, second);
        FlowPresentation.beat(session.presentation, first, second, session.hits, gameTime);
        session.nextBeatAt = FlowCadencePolicy.nextBeatTick(gameTime);
        return true;
    }

    /**
     * One tick of a thrown victim's flight. The victim keeps flying until the segment since the
     * last tick hits a block or a targetable bystander, the victim lands, or 45 ticks pass.
     * Contact before timeout deals 18 percent of the holder's attack damage, at least 1, and 60
     * percent of that to a bystander. The victim's snapshots are then restored and the impact
     * presentation sent.
     */
    private static void tickThrow(MinecraftServer server, ThrowState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity victim = living(level, state.victim);
        LivingEntity holder = living(level, state.holder);
        // A missing level or a dead or missing victim only drops the state, restoring snapshots if
        // the victim entity still exists.
        if (level == null || victim == null || !victim.m_6084_()) {
            THROWS.remove(state.victim);
            if (victim != null) {
                restore(victim, state.victimSnapshot, false);
                restoreStatus(victim, state.victimStatusSnapshot);
            }
            return;
        }
        // Losing the holder, targetability or grab eligibility ends the flight without damage.
        if (holder == null || !ChampionsCombatEligibility.canTarget(holder, victim) || !AgarraoImunidade.podeSerAgarrado(victim)) {
            THROWS.remove(state.victim);
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
            sendGrabPresentation(holder, victim, state.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
            return;
        }
        Vec3 current = CombatGeometry.point(victim, state.previous, victim.m_20182_());
        // A throw started at tick 1000 times out at 1046.
        boolean timedOut = level.m_46467_() - state.startedAt > 45L;
        HitResult block = level.m_45547_(new ClipContext(state.previous, current, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        LivingEntity bystander = firstCollision(level, victim, holder, state.previous, current);
        if (bystander != null && !ChampionsCombatEligibility.canTarget(holder, bystander)) bystander = null;
        // Continues only while nothing was hit, the victim is airborne by m_20096_, and time
        // remains; previous then moves forward for the next sweep.
        if (block.m_6662_() == HitResult.Type.MISS && bystander == null && !timedOut && !victim.m_20096_()) {
            state.previous = current;
            return;
        }
        if (!timedOut && holder != null) {
            BigDecimal primary = exactAttackDamage(holder, victim);
            // The exact path runs only when both exact attack damage and exact health are
            // available for the victim. In that path a bystander without exact health takes the
            // float splash.
            if (primary != null && ChampionsExactHealthService.isExact(victim)) {
                ChampionsCombatDamageGateway.hurt(
                    holder,
                    victim,
                    primary.multiply(BigDecimal.valueOf(0.18D)).max(BigDecimal.ONE),
                    false,
                    "GRAB_THROW"
                );
                if (bystander != null && ChampionsExactHealthService.isExact(bystander)) {
                    ChampionsCombatDamageGateway.hurt(
                        holder,
                        bystander,
                        exactAttackDamage(holder, bystander).multiply(BigDecimal.valueOf(0.18D)).max(BigDecimal.ONE).multiply(BigDecimal.valueOf(0.6D)),
                        false,
                        "GRAB_THROW_SPLASH"
                    );
                } else if (bystander != null) {
                    ChampionsCombatDamageGateway.hurt(holder, bystander, (float)Math.max(1.0D, attackDamage(holder, bystander) * 0.18D) * 0.6F, false);
                }
            } else {
                // Float path: an attack damage of 20 gives 3.6 to the victim and 2.16 to a
                // bystander; an attack of 3 gives 0.54, raised to 1, and 0.6 to the bystander.
                ChampionsCombatDamageGateway.hurt(holder, victim, (float)Math.max(1.0D, attackDamage(holder, victim) * 0.18D), false);
                if (bystander != null) {
                    ChampionsCombatDamageGateway.hurt(holder, bystander, (float)Math.max(1.0D, attackDamage(holder, bystander) * 0.18D) * 0.6F, false);
                }
            }
        }
        restore(victim, state.victimSnapshot, false);
        restoreStatus(victim, state.victimStatusSnapshot);
        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
        // Impact kind: 0 = grounded or nothing hit, 1 = block hit, 2 = entity hit
        int impact = victim.m_20096_() ? 0 : bystander != null ? 2 : block.m_6662_() != HitResult.Type.MISS ? 1 : 0;
        sendGrabPresentation(
            holder,
            victim,
            state.sessionId,
            timedOut ? GrabPresentationS2C.Event.END : GrabPresentationS2C.Event.IMPACT,
            impact,
            0.0F
        );
        if (!timedOut) {
            playGrabSound(
                victim,
                impact == 1 ? MainSounds.ANCHOR_SLAM.get() : MainSounds.CHAMPIONS_GROUND_IMPACT.get(),
                1.0F,
                1.0F
            );
        }
        THROWS.remove(state.victim);
    }

    /**
     * Closes a flow once. The initiator's snapshot is restored if it still holds the lease,
     * stopping its motion after contact or keeping a quarter of it after a whiff. The target's
     * snapshot is restored only after contact. A launched contacted target gets the launch
     * velocity. The flow cooldown, target resistance and, after a launch, control recovery apply
     * only to committed sessions, and a launch with both alive opens a follow-up window.
     */
    private static void finishFlow(MinecraftServer server, FlowSession session, boolean launched) {
        if (session == null || session.closed) return;
        session.closed = true;
        FLOW_BY_ENTITY.remove(session.first, session);
        FLOW_BY_ENTITY.remove(session.second, session);
        ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
        LivingEntity first = participant(server, level, session.first);
        LivingEntity second = participant(server, level, session.second);
        if (session.exit == null) {
            session.exit = launched ? FlowRules.Exit.LAUNCHED
                : second != null && !second.m_6084_() ? FlowRules.Exit.TARGET_DEAD
                : first != null && !first.m_6084_() ? FlowRules.Exit.ATTACKER_DEAD
                : FlowRules.Exit.CLEANUP;
        }
        // A launched hit requires contact; without it the target was never frozen, so it is not
        // restored or launched.
        boolean launchedHit = session.contact;
        boolean sameLevel = first != null && second != null && first.m_9236_() == second.m_9236_();
        if (first != null) sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        if (!session.restored) {
            session.restored = true;
            if (ChampionsCombatCoordinator.owns(session.first, session.id)) {
                restore(first, session.firstSnapshot, false);
                if (first != null) first.m_20256_(launchedHit ? Vec3.f_82478_ : first.m_20184_().m_82490_(0.25D));
            }
            if (launchedHit && ChampionsCombatCoordinator.owns(session.second, session.id)) {
                restore(second, session.secondSnapshot, false);
                if (second != null) second.m_20256_(Vec3.f_82478_);
            }
        }
        // Releases the leases of both participants under this session before any launch velocity
        // is applied.
        ChampionsCombatCoordinator.releaseSession(session.id);
        if (launched && sameLevel && launchedHit) {
            second.m_20256_(FlowPresentation.launch(session.presentation, first, second));
            second.m_183634_();
            second.f_19812_ = true;
            if (second instanceof ServerPlayer player) player.f_19864_ = true;
        }
        sendState(first, launchedHit ? second : null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.END, 0, session.id);
        FlowPresentation.end(session.presentation, level, first, second, launched && sameLevel && launchedHit, FlowRules.exitCue(session.exit, launchedHit));
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // Falls back to overworld time, then to the session start, when the flow's level is gone.
        long gameTime = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
        // A flow that never reached contact gets no cooldown, so a whiffed dash can be retried at
        // once.
        int cooldown = session.committed ? config.flowCooldownTicks() : 0;
        if (first != null && cooldown > 0) ChampionsCombatCooldowns.start(first, "ChampionsFlowState", cooldown, FLOW_COOLDOWN, gameTime);
        if (second != null && session.committed) ChampionsCombatCooldowns.start(second, "ChampionsFlowResistance", config.flowTargetResistanceTicks(), FLOW_RESISTANCE, gameTime);
        if (launched && second != null && session.committed) applyControlRecovery(second, config.controlRecoveryTicks());
        syncCombatStatus(server, session.first);
        syncCombatStatus(server, session.second);
        if (launched && sameLevel && first.m_6084_() && second.m_6084_()) openPursuitWindow(first, second, ChampionsCombatStateS2C.Kind.FLOW, session.id);
        clearExactReservation(session.first);
        ChampionsCombatEngine.complete(server, session.id, launched ? "finisher" : "complete");
    }

    private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 throwVelocity) {
        finishGrab(server, session, thrown, throwVelocity, false);
    }

    /**
     * Closes a grab once. It handles the block latch, restores snapshots, refunds failed grabs,
     * and releases the leases. The victim is then thrown or let go, cooldowns and control recovery
     * start, and a throw opens a follow-up window.
     */
    private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 throwVelocity, boolean breakout) {
        if (session == null) {
            ChampionsGrabDebug.server("GRAB finish ignored reason=null_session thrown=%s breakout=%s", thrown, breakout);
            return;
        }
        if (session.closed) {
            ChampionsGrabDebug.server("GRAB finish ignored session=%s reason=already_closed thrown=%s breakout=%s", session.id, thrown, breakout);
            return;
        }
        ChampionsGrabDebug.server(
            "GRAB finish begin session=%s holder=%s victim=%s thrown=%s breakout=%s strikes=%d chargeStartedAt=%d holderMapped=%s victimMapped=%s",
            session.id,
            session.holder,
            session.victim,
            thrown,
            breakout,
            session.strikeCount,
            session.chargeStartedAt,
            GRAB_BY_ENTITY.get(session.holder) == session,
            GRAB_BY_ENTITY.get(session.victim) == session
        );
        boolean established = session.connected;
        session.closed = true;
        GRAB_BY_ENTITY.remove(session.holder, session);
        GRAB_BY_ENTITY.remove(session.victim, session);
        ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
        LivingEntity holder = participant(server, level, session.holder);
        LivingEntity victim = participant(server, level, session.victim);
        if (established) LinhagemServico.agarraoAcabou(holder, victim, thrown, breakout);
        if (holder != null) sendApproachState(holder, session.id, ChampionsCombatApproachStateS2C.Presentation.GRAB, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        // The latch and grace are set only when an established grab ends while a player holder
        // still holds block.
        boolean blockingHeldAtFinish = established
            && holder instanceof ServerPlayer player
            && isBlockInputHeld(player);
        if (holder instanceof ServerPlayer player) {
            if (blockingHeldAtFinish) BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
            else BLOCK_RELEASE_REQUIRED.remove(player.m_20148_());
        }
        clearBlocking(holder, true);
        if (holder instanceof ServerPlayer player) {
            if (blockingHeldAtFinish) {
                // A new press counts again 3 server ticks after the end: ending at 500 allows it
                // from 503.
                long mustOpen = player.f_8924_.m_129921_() + 3L;
                BLOCK_REACTIVATION_NOT_BEFORE.put(player.m_20148_(), mustOpen);
            } else {
                BLOCK_REACTIVATION_NOT_BEFORE.remove(player.m_20148_());
            }
        }
        // A holder that never connected gets its snapshot velocity back; an established holder
        // keeps its current velocity.
        if (ChampionsCombatCoordinator.owns(session.holder, session.id)) restore(holder, session.holderSnapshot, !established);
        // A thrown victim is not restored here; ThrowState carries the snapshots until the flight
        // ends.
        if (!thrown && ChampionsCombatCoordinator.owns(session.victim, session.id)) {
            restore(victim, session.victimSnapshot, true);
            restoreStatus(victim, session.victimStatusSnapshot);
        }
        // A technical failure refunds the full paid reservation once. A startup that paid but
        // never connected refunds half, as with 40 stamina returning 20, and the exact reservation
        // is halved first so that refundResources returns the same half.
        if (session.technicalFailure && holder instanceof ServerPlayer player && session.resourcesPaid && !session.resourcesRefunded) {
            refundResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null), session.reservedStamina, session.reservedEnergy);
            session.resourcesRefunded = true;
        } else if (!established && holder instanceof ServerPlayer player && session.resourcesPaid && !player.m_150110_().f_35937_) {
            ExactResourceReservation paidReservation = EXACT_RESOURCE_RESERVATIONS.get(player.m_20148_());
            if (paidReservation != null) EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), new ExactResourceReservation(
                    paidReservation.stamina.multiply(BigDecimal.valueOf(0.5D)),
                    paidReservation.energy.multiply(BigDecimal.valueOf(0.5D)), paidReservation.paid));
            refundResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null), session.reservedStamina * 0.5F, session.reservedEnergy * 0.5F);
        }
        ChampionsCombatCoordinator.releaseSession(session.id);
        // A thrown victim gets gravity and physics back with the throw velocity and is tracked in
        // THROWS from its current position.
        if (thrown && victim != null && throwVelocity != null) {
            victim.m_20242_(false);
            victim.f_19794_ = false;
            victim.m_20256_(throwVelocity);
            victim.f_19812_ = true;
            if (level != null) {
                THROWS.put(
                    victim.m_20148_(),
                    new ThrowState(victim.m_20148_(), session.holder, session.dimension, level.m_46467_(), victim.m_20182_(), session.victimSnapshot, session.victimStatusSnapshot, session.id)
                );
            }
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.THROW, 45, session.id);
            // The release yaw is derived from the throw velocity's horizontal direction.
            float throwYaw = (float)(Mth.m_14136_(-throwVelocity.f_82479_, throwVelocity.f_82481_) * 57.2957763671875);
            sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.RELEASE, 0, throwYaw);
        } else {
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.END, 0, session.id);
            if (!breakout) sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        long endTime = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // No cooldown for a technical failure or an unconnected grab; a breakout uses its own
        // cooldown length.
        int cooldown = session.technicalFailure || !established ? 0 : breakout ? config.grabBreakoutCooldownTicks() : config.grabCooldownTicks();
        if (holder != null && cooldown > 0) ChampionsCombatCooldowns.start(holder, "ChampionsCombatGrab", cooldown, GRAB_COOLDOWN, endTime);
        if (victim != null && established) ChampionsCombatCooldowns.start(victim, "ChampionsGrabResistance", config.grabTargetResistanceTicks(), GRAB_RESISTANCE, endTime);
        // The holder gets 10 ticks of control recovery after a technical failure, otherwise the
        // configured recovery, and only if the grab was established or failed technically.
        if (holder != null && (established || session.technicalFailure)) applyControlRecovery(holder, session.technicalFailure ? 10 : config.controlRecoveryTicks());
        if (victim != null && (thrown || breakout)) applyControlRecovery(victim, config.controlRecoveryTicks());
        syncCombatStatus(server, session.holder);
        syncCombatStatus(server, session.victim);
        // On breakout the holder is pushed back at 0.7 and the victim forward at 0.85 with extra
        // lift. If they overlap exactly, the holder's look direction is used as the separation
        // axis.
        if (breakout && holder != null && victim != null) {
            Vec3 separation = CosmosEntityGeometry.delta(holder, victim);
            if (separation.m_82556_() < 1.0E-6D) separation = holder.m_20154_();
            Vec3 away = separation.m_82541_();
            holder.m_20256_(away.m_82490_(-0.7D).m_82520_(0.0D, 0.12D, 0.0D));
            victim.m_20256_(away.m_82490_(0.85D).m_82520_(0.0D, 0.42D, 0.0D));
            holder.f_19812_ = true;
            victim.f_19812_ = true;
        } else if (thrown && holder != null && victim != null && victim.m_6084_()) {
            openPursuitWindow(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, session.id);
        }
        // Failed or unconnected grabs commit an engine cooldown ending now, so the engine applies
        // no extra wait.
        if (session.technicalFailure || !established) ChampionsCombatEngine.commitCooldown(server, session.id, endTime);
        ChampionsGrabDebug.server(
            "GRAB finish complete session=%s thrown=%s breakout=%s holderPresent=%s victimPresent=%s holderBlockingAfter=%s holderUsingAfter=%s victimNoGravityAfter=%s victimNoPhysicsAfter=%s cooldown=%d blockHeldAtFinish=%s blockLatch=%s",
            session.id,
            thrown,
            breakout,
            holder != null,
            victim != null,
            holder != null && holder.m_21254_(),
            holder != null && holder.m_6117_(),
            victim != null && victim.m_20068_(),
            victim != null && victim.f_19794_,
            cooldown,
            blockingHeldAtFinish,
            holder != null && BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_())
        );
        clearExactReservation(session.holder);
        ChampionsCombatEngine.complete(server, session.id, breakout ? "breakout" : thrown ? "throw" : "complete");
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ChampionsGrabDebug.server("player login id=%s", player.m_20148_());
            syncCombatStatus(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        ChampionsGrabDebug.server("player logout cleanup id=%s grab=%s throw=%s latch=%s", id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
        clearEntityCombat(event.getEntity());
        LAST_SEQUENCE.remove(id);
        clearExactReservation(id);
        BLOCK_INTENT_UNTIL.remove(id);
        PENDING_DASH_INTENTS.remove(id);
        BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        BLOCK_RELEASE_REQUIRED.remove(id);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        ChampionsGrabDebug.server("entity death cleanup id=%s grab=%s throw=%s", event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())), THROWS.containsKey(event.getEntity().m_20148_()));
        clearEntityCombat(event.getEntity());
        clearExactReservation(event.getEntity().m_20148_());
    }

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ChampionsGrabDebug.server("dimension change cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(),
				describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		ChampionsGrabDebug.server("respawn cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(),
				describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		// Only living entities, and only when the level does not report m_5776_.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) return;
		clearEntityCombat(living);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
				|| !(event.getEntity() instanceof LivingEntity living)) return;
		clearEntityCombat(living);
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		MinecraftServer server = event.getServer();
		for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) finishFlow(server, session, false);
		for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) finishGrab(server, session, false, null);
		for (PursuitState state : distinct(PURSUITS.values())) finishPursuit(server, state);
		for (CounterStepState state : distinct(COUNTER_STEPS.values())) finishCounterStep(server, state, false);
		for (RecoveryState state : distinct(AIR_RECOVERIES.values())) finishRecovery(server, state);
		for (ThrowState state : List.copyOf(THROWS.values())) {
			LivingEntity victim = living(server.m_129880_(state.dimension), state.victim);
			if (victim == null) victim = server.m_6846_().m_11259_(state.victim);
			restore(victim, state.victimSnapshot, false);
			restoreStatus(victim, state.victimStatusSnapshot);
		}
		FLOW_BY_ENTITY.clear();
		GRAB_BY_ENTITY.clear();
		THROWS.clear();
		LAUNCH_WINDOWS.clear();
		PURSUITS.clear();
		COUNTER_STEPS.clear();
		AIR_RECOVERIES.clear();
		EXACT_RESOURCE_RESERVATIONS.clear();
		LAST_SEQUENCE.clear();
		FLOW_COOLDOWN.clear();
		GRAB_COOLDOWN.clear();
		FLOW_RESISTANCE.clear();
		GRAB_RESISTANCE.clear();
		COUNTER_COOLDOWN.clear();
		CONTROL_RECOVERY.clear();
		PARRY_FOLLOWUPS.clear();
		COOLDOWN_SYNC_AT.clear();
		COOLDOWN_SYNC_FINGERPRINT.clear();
		COOLDOWN_SYNC_VALUES.clear();
		BLOCK_INTENT_UNTIL.clear();
		PENDING_DASH_INTENTS.clear();
		BLOCK_REACTIVATION_NOT_BEFORE.clear();
		BLOCK_RELEASE_REQUIRED.clear();
		BLOCK_INPUT_HELD.clear();
		ChampionsCombatCoordinator.clear();
	}

	/**
	 * Ends everything this entity takes part in: the launch window (with an END packet to both
	 * sides), flow, grab, pursuit, recovery, counter step and throw. It then drops its block,
	 * dash, counter window and cooldown-sync entries. Partners of a shared session are released
	 * through that session's finish.
	 */
	private static void clearEntityCombat(LivingEntity entity) {
		if (entity == null) return;
		MinecraftServer server = entity.m_20194_();
		UUID id = entity.m_20148_();
		ChampionsGrabDebug.server("entity cleanup begin id=%s grab=%s throw=%s launch=%s pursuit=%s recovery=%s blockIntent=%s blockLatch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
				LAUNCH_WINDOWS.containsKey(id), PURSUITS.containsKey(id), AIR_RECOVERIES.containsKey(id),
				BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
		LaunchWindow window = LAUNCH_WINDOWS.get(id);
		if (window != null) {
			ServerLevel level = server == null ? null : server.m_129880_(window.dimension);
			LivingEntity attacker = living(level, window.attacker);
			LivingEntity victim = living(level, window.victim);
			// The departing entity itself stands in when the level lookup no longer finds it.
			if (attacker == null && window.attacker.equals(id)) attacker = entity;
			if (victim == null && window.victim.equals(id)) victim = entity;
			if (server != null) {
				if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
				if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
			}
			sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.END, 0, window.id);
		}
		removeLaunchWindow(window);
		FlowSession flow = FLOW_BY_ENTITY.get(id);
		if (flow != null) finishFlow(server, flow, false);
		GrabSession grab = GRAB_BY_ENTITY.get(id);
		if (grab != null) finishGrab(server, grab, false, null);
		PursuitState pursuit = PURSUITS.get(id);
		if (pursuit != null) finishPursuit(server, pursuit);
		RecoveryState recovery = AIR_RECOVERIES.get(id);
		if (recovery != null) finishRecovery(server, recovery);
		CounterStepState counter = COUNTER_STEPS.get(id);
		if (counter != null) finishCounterStep(server, counter, false);
		ThrowState thrown = THROWS.remove(id);
		if (thrown != null) {
			restore(entity, thrown.victimSnapshot, false);
			restoreStatus(entity, thrown.victimStatusSnapshot);
		}
		BLOCK_INTENT_UNTIL.remove(id);
		PENDING_DASH_INTENTS.remove(id);
		BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
		BLOCK_RELEASE_REQUIRED.remove(id);
		BLOCK_INPUT_HELD.remove(id);
		PARRY_FOLLOWUPS.remove(id);
		COOLDOWN_SYNC_AT.remove(id);
		COOLDOWN_SYNC_FINGERPRINT.remove(id);
		COOLDOWN_SYNC_VALUES.remove(id);
		ChampionsGrabDebug.server("entity cleanup complete id=%s grab=%s throw=%s blockIntent=%s blockLatch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
				BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
	}

	/**
	 * Ready means able to act, not staggered, alive, not excluded and not in the m_20159_ or
	 * m_5803_ states. Both hands must pass the held-item checks, no ki weapon may be in use, and
	 * the stats must show a created character, no stun and a positive level in the named skill.
	 */
	private static boolean basePlayerReady(ServerPlayer player, String power) {
		return ChampionsCombatEligibility.canAct(player)
				&& !ChampionsStagger.blocksOffense(player)
				&& player != null
				&& player.m_6084_() && !player.m_5833_() && !player.m_20159_()
				&& !player.m_5803_()
				&& player.m_21205_().m_41619_()
				&& PlayerAttackHelper.segundaMaoLivre(player)
				&& !ArmasArma.armaDeKi(player)
				&& StatsProvider.get(StatsCapability.INSTANCE, player).map(data ->
				data.getStatus().isHasCreatedCharacter()
						&& !data.getStatus().isStunned()
						&& data.getSkills().getSkillLevel(power) > 0).orElse(false);
	}

	/**
	 * Uses the hinted entity if it is a valid target. Otherwise it scans living entities in the
	 * box swept along the look direction, inflated by 1, and picks the one whose nearest box,
	 * inflated by 0.35, the eye ray hits first.
	 */
	private static LivingEntity target(ServerPlayer player, int entityId, double range) {
		Entity target = entityId < 0 ? null
				: TargetHelper.resolveHittable(TargetHelper.getEntityOrPart(player.m_284548_(), entityId));
		if (target instanceof LivingEntity living && isValidTarget(player, living, range)) return living;
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		AABB volume = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0);
		LivingEntity best = null;
		double bestDistance = range * range;
		for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, volume,
				entity -> entity != player && entity.m_6084_() && entity.m_6087_()
						&& isValidTarget(player, entity, range))) {
			var hit = CosmosEntityGeometry.nearestBox(player, candidate).m_82400_(0.35).m_82371_(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.m_82557_(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * A valid hint wins; an invalid hint or no hint falls back to the narrow ray.
	 */
	private static LivingEntity grabTarget(ServerPlayer player, int entityId, double range) {
		if (player == null) return null;
		if (entityId >= 0) {
			Entity hinted = TargetHelper.resolveHittable(
					TargetHelper.getEntityOrPart(player.m_284548_(), entityId));
			LivingEntity validHint =
					hinted instanceof LivingEntity living && isValidTarget(player, living, range)
					? living : null;
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
					"target hint=%d resolved=%s valid=%s", entityId,
					hinted == null ? null : hinted.m_20148_(), validHint != null);
			if (validHint != null) return validHint;
			// Fall back to the narrow ray when the hinted entity is not a valid target.
			LivingEntity fallback = authoritativeGrabRayTarget(player, range);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
					"target hint=%d fallback=narrowRay result=%s", entityId,
					fallback == null ? null : fallback.m_20148_());
			return fallback;
		}
		LivingEntity narrow = authoritativeGrabRayTarget(player, range);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
				"target hint=-1 narrowRay result=%s",
				narrow == null ? null : narrow.m_20148_());
		return narrow;
	}

	/**
	 * Narrower than target(): the swept box and each candidate box are inflated by only 0.2, and
	 * the closest ray hit along the look direction wins. A zero look vector gives no target.
	 */
	private static LivingEntity authoritativeGrabRayTarget(ServerPlayer player, double range) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_();
		if (look.m_82556_() < 1.0E-6) return null;
		look = look.m_82541_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		AABB volume = player.m_20191_()
				.m_82369_(look.m_82490_(range))
				.m_82400_(0.2);
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity candidate : player.m_284548_().m_6249_(player, volume,
				entity -> entity instanceof LivingEntity living
						&& living.m_6084_() && living.m_6087_())) {
			if (!(candidate instanceof LivingEntity living)
					|| !isValidTarget(player, living, range)) continue;
			var hit = CosmosEntityGeometry.nearestBox(player, living)
					.m_82400_(0.2)
					.m_82371_(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.m_82557_(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = living;
			}
		}
		return best;
	}

	private static boolean isValidTarget(ServerPlayer player, LivingEntity target, double range) {
		// Reach adds half the larger width to the range: widths 0.6 and 2.0 add 1.0, so a 3.35
		// grab reaches 4.35.
		double targetReach = Math.max(player.m_20205_(), target.m_20205_()) * 0.50D;
		return target != player && target.m_6084_()
				&& target.m_9236_() == player.m_9236_()
				&& ChampionsInstanceService.canInteract(player, target)
				&& (float) Math.sqrt(player.m_20280_(target)) <= range + targetReach
				&& TargetHelper.canAttack(player, target, range + targetReach)
				&& CombatGeometry.hasLineOfSight(player, target);
	}

	/**
	 * Clears the blocking status. Players also get m_5810_ first, and sync is optional.
	 */
	private static void clearBlocking(LivingEntity entity, boolean sync) {
		if (entity == null) return;
		if (entity instanceof ServerPlayer player) player.m_5810_();
		StatsProvider.get(StatsCapability.INSTANCE, entity)
				.ifPresent((StatsData data) -> data.getStatus().setBlocking(false));
		if (sync && entity instanceof ServerPlayer player) syncStats(player);
	}

	/**
	 * Block counts as held when the key is reported held, the recent intent has not passed, the
	 * m_21254_ check is true, or the stats status is blocking.
	 */
	private static boolean isBlockInputHeld(ServerPlayer player) {
		if (player == null) return false;
		UUID id = player.m_20148_();
		if (BLOCK_INPUT_HELD.contains(id)) return true;
		Long until = BLOCK_INTENT_UNTIL.get(id);
		if (until != null && until >= player.m_9236_().m_46467_()) return true;
		if (player.m_21254_()) return true;
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map((StatsData data) -> data.getStatus().isBlocking())
				.orElse(false);
	}

	/**
	 * Like clearBlocking but without a sync, for per-tick use while the grab holds the victim.
	 */
	private static void suppressGrabVictim(LivingEntity entity) {
		if (entity == null) return;
		if (entity instanceof ServerPlayer) entity.m_5810_();
		StatsProvider.get(StatsCapability.INSTANCE, entity)
				.ifPresent((StatsData data) -> data.getStatus().setBlocking(false));
	}

	/**
	 * Keeps a grabbed victim weightless, with no physics and no fall, and stops any navigation. A
	 * player victim moves with the holder's per-tick displacement and is teleported to the anchor
	 * only on the first tick or when drift passes GrabAttachmentPolicy.playerDriftTolerance, at
	 * most every 10 ticks. Other victims are set on the anchor every tick.
	 */
	private static void attachGrabVictim(GrabSession grab, LivingEntity holder,
	                                     LivingEntity victim, Vec3 anchor) {
		if (holder == null || victim == null || anchor == null) return;
		victim.m_20242_(true);
		victim.f_19794_ = true;
		victim.f_19789_ = 0F;
		if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
		Vec3 holderVelocity = holderTickVelocity(grab, holder);
		if (victim instanceof ServerPlayer player) {
			// Move the victim with the holder's per-tick velocity; snap to the anchor
			// only when it drifts too far, at most once every 10 ticks.
			player.m_20256_(holderVelocity);
			double correction = CombatGeometry.point(player, player.m_20182_(), anchor)
					.m_82554_(player.m_20182_());
			long now = player.m_284548_().m_46467_();
			boolean initial = grab != null
					&& grab.lastVictimCorrectionAt == Long.MIN_VALUE;
			boolean binding = initial
					|| correction > GrabAttachmentPolicy.playerDriftTolerance(
					holderVelocity.m_82553_());
			boolean rateReady = grab == null || initial
					|| now - grab.lastVictimCorrectionAt >= 10L;
			// On the first tick a victim already within 0.05 of the anchor only starts the
			// correction timer, without a teleport.
			if (initial && correction <= 0.05D) {
				grab.lastVictimCorrectionAt = now;
			} else if (binding && rateReady) {
				player.f_8906_.m_9780_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0F, 0F,
						EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
				player.m_20256_(holderVelocity);
				if (grab != null) grab.lastVictimCorrectionAt = now;
				ChampionsGrabDebug.server("GRAB victim snap session=%s drift=%.3f first=%s holderSpeed=%.3f",
						grab == null ? null : grab.id, correction, initial,
						holderVelocity.m_82553_());
			}
		} else {
			victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
			victim.m_20256_(holderVelocity);
			victim.f_19812_ = true;
		}
	}


	/**
	 * The holder's displacement since the last call, reset to zero above 64 by m_82556_ so that a
	 * teleport is not copied. Without a previous position, non-player holders use their current
	 * velocity and players use zero. Non-finite results also become zero.
	 */
	private static Vec3 holderTickVelocity(GrabSession grab, LivingEntity holder) {
		Vec3 current = holder.m_20182_();
		Vec3 velocity = Vec3.f_82478_;
		if (grab != null && grab.lastHolderPosition != null) {
			velocity = CombatGeometry.point(holder, grab.lastHolderPosition, current)
					.m_82546_(grab.lastHolderPosition);
			if (velocity.m_82556_() > 64.0) {
				velocity = Vec3.f_82478_;
			}
		} else if (!(holder instanceof ServerPlayer)) {
			velocity = holder.m_20184_();
		}
		if (grab != null) {
			grab.lastHolderPosition = current;
		}
		return velocity == null
				|| !Double.isFinite(velocity.f_82479_)
				|| !Double.isFinite(velocity.f_82480_)
				|| !Double.isFinite(velocity.f_82481_)
				? Vec3.f_82478_ : velocity;
	}

	/**
	 * Charges an action's cost. LinhagemServico.fatorCustoChampions scales both amounts, and an
	 * unpaid exact reservation with them. On the exact path the stored reservation is used, or one
	 * is built from the float amounts, and it is removed and marked paid. Otherwise the float
	 * amounts are checked and removed. The f_35937_ flag skips removal but still succeeds.
	 */
	private static boolean payResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		float championsFactor = LinhagemServico.fatorCustoChampions(player);
		if (championsFactor != 1.0F) {
			stamina *= championsFactor;
			energy *= championsFactor;
			ExactResourceReservation earlyReservation = player == null ? null
					: EXACT_RESOURCE_RESERVATIONS.get(player.m_20148_());
			if (earlyReservation != null && !earlyReservation.paid) {
				EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), new ExactResourceReservation(
						earlyReservation.stamina.multiply(BigDecimal.valueOf(championsFactor)),
						earlyReservation.energy.multiply(BigDecimal.valueOf(championsFactor)),
						false));
			}
		}
		if (player != null && stats != null && ChampionsExactHealthService.isExact(player)) {
			ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.get(player.m_20148_());
			if (reservation == null) {
				if (!Float.isFinite(stamina) || !Float.isFinite(energy) || stamina < 0.0F || energy < 0.0F) {
					return false;
				}
				BigDecimal exactStamina = BigDecimal.valueOf(stamina);
				BigDecimal exactEnergy = BigDecimal.valueOf(energy);
				reservation = new ExactResourceReservation(exactStamina, exactEnergy, false);
				EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), reservation);
			}
			if (!player.m_150110_().f_35937_) {
				if (stats.getResources().getCurrentStaminaExact().compareTo(reservation.stamina) < 0
						|| stats.getResources().getCurrentEnergyExact().compareTo(reservation.energy) < 0) {
					return false;
				}
			}
			if (!player.m_150110_().f_35937_) {
				if (reservation.stamina.signum() > 0) stats.getResources().removeStaminaExact(reservation.stamina);
				if (reservation.energy.signum() > 0) stats.getResources().removeEnergyExact(reservation.energy);
			}
			reservation.paid = true;
			LinhagemServico.pagouChampions(player);
			syncResources(player);
			return true;
		}
		if (!canPayResources(player, stats, stamina, energy)) {
			return false;
		}
		if (!player.m_150110_().f_35937_) {
			if (stamina > 0.0F) stats.getResources().removeStamina(stamina);
			if (energy > 0.0F) stats.getResources().removeEnergy(energy);
		}
		LinhagemServico.pagouChampions(player);
		syncResources(player);
		return true;
	}

	/**
	 * Refuses null data and negative or non-finite costs. The f_35937_ flag always allows;
	 * otherwise ChampionsCombatRules.canPay compares the current balances.
	 */
	private static boolean canPayResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		if (player == null || stats == null || !Float.isFinite(stamina) || !Float.isFinite(energy)
				|| stamina < 0.0F || energy < 0.0F) {
			return false;
		}
		if (player.m_150110_().f_35937_) return true;
		return ChampionsCombatRules.canPay(
				stats.getResources().getCurrentStamina(),
				stats.getResources().getCurrentEnergy(),
				stamina,
				energy);
	}

	/**
	 * On the exact path only the stored reservation is refunded, and only if it was paid; the
	 * float amounts are ignored and the reservation is removed either way. Players with the
	 * f_35937_ flag are never refunded.
	 */
	private static void refundResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		if (player == null || stats == null || player.m_150110_().f_35937_) return;
		if (ChampionsExactHealthService.isExact(player)) {
			ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.remove(player.m_20148_());
			if (reservation != null && reservation.paid) {
				if (reservation.stamina.signum() > 0) stats.getResources().addStaminaExact(reservation.stamina);
				if (reservation.energy.signum() > 0) stats.getResources().addEnergyExact(reservation.energy);
				syncResources(player);
			}
			return;
		}
		if (stamina > 0.0F) stats.getResources().addStamina(stamina);
		if (energy > 0.0F) stats.getResources().addEnergy(energy);
		syncResources(player);
	}

	private static void syncResources(ServerPlayer player) {
		if (player != null) NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
	}

	private static void syncStats(ServerPlayer player) {
		if (player != null) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
	}

	/**
	 * Sends the status packet with the flow and grab cooldown deadlines and active flags, then a
	 * cooldown snapshot. Non-players are ignored.
	 */
	private static void syncCombatStatus(LivingEntity entity) {
		if (!(entity instanceof ServerPlayer player)) return;
		long now = player.m_9236_().m_46467_();
		NetworkHandler.sendToPlayer(new ChampionsCombatStatusS2C(
				now,
				ChampionsCombatCooldowns.deadline(player, "ChampionsFlowState", FLOW_COOLDOWN, now),
				ChampionsCombatCooldowns.deadline(player, "ChampionsCombatGrab", GRAB_COOLDOWN, now),
				isFlowActive(player),
				isGrabActive(player)), player);
		syncCooldownSnapshot(player);
	}

	/**
	 * Looks the player up on the server list; offline ids do nothing.
	 */
	private static void syncCombatStatus(MinecraftServer server, UUID playerId) {
		if (server == null || playerId == null) return;
		syncCombatStatus(server.m_6846_().m_11259_(playerId));
	}


	public static void syncCooldowns(ServerPlayer player) { syncCooldownSnapshot(player); }

	/**
	 * Builds the public cooldown list for the client. Keys are canonicalized and merged by
	 * maximum, sorted, limited to 32 and clamped to 72000 ticks. Each entry is flagged as a start
	 * when it is new or has risen above the previous value minus elapsed time plus 1. With an old
	 * value of 100 twenty ticks ago, 80 is a continuation and 200 a restart. An identical list
	 * already sent this tick is suppressed, and passengers of a fusion get nothing.
	 */
	private static void syncCooldownSnapshot(ServerPlayer player) {
		if (player == null) return;
		if (FusionControls.passenger(player)) return;
		long now = player.f_8924_.m_129783_().m_46467_();
		Map<String, Integer> values = StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(data -> ChampionsCombatCooldowns.entries(
						data, ConfigManager.getCombatConfig().getChampionsCombat(), now))
				.orElse(Map.of());
		List<ChampionsCooldownSnapshotS2C.Entry> entries = new ArrayList<>();
		CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
		Map<String, Integer> publicValues = new HashMap<>();
		values.forEach((key, value) -> {
			String canonical = canonicalCooldownKey(key);
			if (canonical != null && (isPublicCooldown(canonical)
					|| ChampionsRacialPassives.publicActive(canonical))) {
				publicValues.merge(canonical, value == null ? 0 : value, Math::max);
			}
		});
		Map<String, Integer> previous = COOLDOWN_SYNC_VALUES.getOrDefault(player.m_20148_(), Map.of());
		Long previousAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
		publicValues.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(32).forEach(entry -> {
			int maximum = Math.max(0, Math.min(72000,
					entry.getValue() == null ? 0 : entry.getValue()));
			if (maximum <= 0) return;
			Integer old = previous.get(entry.getKey());
			long elapsed = previousAt == null ? 0L : Math.max(0L, now - previousAt);
			boolean start = old == null || old <= 0 || maximum > Math.max(0L, old - elapsed) + 1L;
			// Technique cooldowns take their total from ChampionsRegularUlt, and others from
			// cooldownMaximum.
			entries.add(new ChampionsCooldownSnapshotS2C.Entry(entry.getKey(), maximum,
					entry.getKey().startsWith("TechniqueCooldown_")
					? StatsProvider.get(StatsCapability.INSTANCE, player).map(data ->
							ChampionsRegularUlt.totalCooldownTicks(data, entry.getKey(), maximum)).orElse(maximum)
					: cooldownMaximum(entry.getKey(), config, maximum), start));
		});
		String fingerprint = entries.stream()
				.map(entry -> entry.id() + "=" + entry.remainingTicks() + "/" + entry.maximumTicks()
						+ "/start=" + entry.start()).collect(Collectors.joining(","));
		Long lastAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
		if (lastAt != null && lastAt == now
				&& fingerprint.equals(COOLDOWN_SYNC_FINGERPRINT.get(player.m_20148_()))) {
			ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COOLDOWN,
					"snapshot suppressed reason=duplicate_tick player=%s serverTime=%d",
					player.m_20148_(), now);
			return;
		}
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN,
				"snapshot send player=%s serverTime=%d entries=%s", player.m_20148_(), now, fingerprint);
		NetworkHandler.sendToPlayer(new ChampionsCooldownSnapshotS2C(now, entries), player);
		COOLDOWN_SYNC_AT.put(player.m_20148_(), now);
		COOLDOWN_SYNC_FINGERPRINT.put(player.m_20148_(), fingerprint);
		COOLDOWN_SYNC_VALUES.put(player.m_20148_(), Map.copyOf(publicValues));
	}

	/** Cooldowns publicos sincronizados com o cliente. */
	public static boolean isPublicCooldown(String id) {
		return ChampionsRacialPassives.publicCooldown(id)
				|| "ChampionsFlowState".equals(id)
				|| "ChampionsCombatGrab".equals(id)
				|| "ChampionsSuperDash".equals(id)
				|| "ChampionsCombatBurst".equals(id)
				|| "ChampionsMeleeClash".equals(id)
				|| "ChampionsFollowup".equals(id)
				|| "ChampionsCounterStep".equals(id)
				|| "ChampionsParryFollowup".equals(id)
				|| id != null && id.startsWith("TechniqueCooldown_");
	}

	/**
	 * ChampionsParryFollowup is reported under ChampionsCounterStep, so both keys merge into one
	 * client entry.
	 */
	private static String canonicalCooldownKey(String id) {
		if (id == null) return null;
		return "ChampionsParryFollowup".equals(id) ? "ChampionsCounterStep" : id;
	}

	/**
	 * Racial passives that report a positive maximum take precedence. Otherwise the configured
	 * length for the id applies, capped at 72000 and never below the current remaining value.
	 */
	private static int cooldownMaximum(String id, CombatConfig.ChampionsCombatConfig config, int fallback) {
		int racial = ChampionsRacialPassives.cooldownMaximum(id);
		if (racial > 0) return Math.max(fallback, racial);
		int value = switch (id) {
			case "ChampionsFlowState" -> config.flowCooldownTicks();
			case "ChampionsCombatGrab" -> config.grabCooldownTicks();
			case "ChampionsSuperDash" -> config.superDashHardCooldownTicks();
			case "ChampionsCombatBurst" -> config.combatBurstCooldownTicks();
			case "ChampionsMeleeClash" -> config.meleeClashPairCooldownTicks();
			case "ChampionsFollowup" -> config.followupWindowTicks();
			case "ChampionsCounterStep" -> config.parryFollowupCooldownTicks();
			case "ChampionsParryFollowup" -> config.parryFollowupCooldownTicks();
			default -> fallback;
		};
		return Math.max(fallback, Math.min(72000, value));
	}



	/**
	 * Keeps one queue per sender of pulse times in the last 20 ticks. A pulse is accepted when
	 * fewer than the configured number per second remain in that window and at least 2 ticks have
	 * passed since the last one.
	 */
	private static boolean acceptPulse(Map<UUID, ArrayDeque<Long>> pulses, UUID id, long now) {
		ArrayDeque<Long> deque = pulses.computeIfAbsent(id, ignored -> new ArrayDeque<>());
		while (!deque.isEmpty() && now - deque.peekFirst() >= 20L) deque.removeFirst();
		int maxPerSecond = ConfigManager.getCombatConfig()
				.getChampionsCombat().acceptedInputPulsesPerSecond();
		if (deque.size() < maxPerSecond
				&& (deque.isEmpty() || now - deque.peekLast() >= 2L)) {
			deque.addLast(now);
			return true;
		}
		return false;
	}

	/**
	 * Moves the initiator to a safe station for the given beat, zeroes its motion, keeps gravity
	 * off and records the new anchor. When it actually moved, it plays the vanish sound and sends
	 * a teleport packet to players within 128 blocks who can interact with it. It returns false
	 * when no station is safe, leaving the initiator in place.
	 */
	private static boolean repositionFlow(ServerLevel level, LivingEntity flow, LivingEntity target, int beat) {
		FlowSession session = FLOW_BY_ENTITY.get(flow.m_20148_());
		if (session == null || session.closed || session.flowAxis == null) return false;
		Vec3 old = flow.m_20182_();
		Vec3 destination = safeFlowTeleport(level, session, flow, target, beat);
		if (destination == null) return false;
		flow.m_20256_(Vec3.f_82478_);
		boolean moved = old.m_82557_(destination) > 1.0E-6;
		if (moved) {
			if (flow instanceof ServerPlayer player) {
				CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
			} else {
				flow.m_6034_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
			}
		}
		flow.m_20256_(Vec3.f_82478_);
		flow.m_20242_(true);
		flow.f_19812_ = true;
		if (flow instanceof ServerPlayer player) player.f_19864_ = true;
		session.firstAnchor = flow.m_20182_();
		if (moved) playNativeVanishSound(flow, level, flow.m_20182_());
		face(flow, target);
		if (moved) {
			ChampionsFlowTeleportS2C teleport = new ChampionsFlowTeleportS2C(session.id, beat, flow.m_19879_(), flow.m_20148_(),
				flow.m_20182_(), flow.m_146908_(), flow.m_146909_());
			for (ServerPlayer watcher : level.m_6907_()) {
				if (watcher.m_20280_(flow) <= 128.0 * 128.0
						&& ChampionsInstanceService.canInteract(watcher, flow)) {
					NetworkHandler.sendToPlayer(teleport, watcher);
				}
			}
		}
		return true;
	}

	/**
	 * Beats 1 to 5 use FlowTimelines.STATIONS[beat - 1], and higher values, such as the 6 passed
	 * by the finisher step, use the chosen finisher's stations. Stations are built around the
	 * target anchor and FlowTeleportPolicy.choose picks the safe one.
	 */
	private static Vec3 safeFlowTeleport(ServerLevel level, FlowSession session, LivingEntity flow,
			LivingEntity target, int beat) {
		Vec3 previous = CombatGeometry.point(flow, flow.m_20182_(),
				session.secondAnchor != null ? session.secondAnchor : target.m_20182_());
		List<Vec3> candidates = beat <= 5
				? FlowTeleportPolicy.stations(
						session.flowAxis, previous, FlowTimelines.STATIONS[beat - 1],
						flow.m_20205_(), target.m_20205_())
				: FlowTeleportPolicy.stations(
						session.flowAxis, previous,
						FlowPresentation.finisher(session.presentation),
						flow.m_20205_(), target.m_20205_());
		return FlowTeleportPolicy.choose(candidates, flow.m_20182_(),
				destination -> isSafeFlowTeleport(level, flow, target, destination,
						CosmosEntityGeometry.nearestBox(flow, target).m_82399_()));
	}

	/**
	 * Same space, border, load and collision tests as flowArrivalSafe, plus a ban on overlapping
	 * the target box inflated by 0.05 and on unloaded chunks along the whole move. Clear block
	 * lines are required from the current eye to the new eye and from there to the target center.
	 */
	private static boolean isSafeFlowTeleport(ServerLevel level, LivingEntity flow, LivingEntity target,
			Vec3 destination, Vec3 center) {
		AABB destinationBox = flow.m_20191_().m_82383_(destination.m_82546_(flow.m_20182_()));
		if (!SpaceTechniqueBounds.origemValida(level, flow.m_20191_())
				|| SpaceTechniqueBounds.fora(level, destinationBox)
				|| !level.m_6857_().m_61935_(destinationBox)
				|| !loadedFlowAabb(level, destinationBox)
				|| !level.m_45756_(flow, destinationBox)
				|| destinationBox.m_82381_(CosmosEntityGeometry.nearestBox(flow, target).m_82400_(0.05))) {
			return false;
		}
		// The whole path between the current and destination boxes must be loaded.
		if (!loadedFlowAabb(level, destinationBox.m_82367_(flow.m_20191_()))) return false;
		Vec3 sourceEye = flow.m_146892_();
		Vec3 destinationEye = destination.m_82520_(0.0, flow.m_20192_(), 0.0);
		HitResult sourceSight = level.m_45547_(new ClipContext(
				sourceEye, destinationEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, flow));
		if (sourceSight.m_6662_() != HitResult.Type.MISS) return false;
		HitResult destinationSight = level.m_45547_(new ClipContext(
				destinationEye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, flow));
		return destinationSight.m_6662_() == HitResult.Type.MISS;
	}

	private static boolean loadedFlowAabb(ServerLevel level, AABB box) {
		return SpaceTechniqueBounds.carregado(level, box);
	}

	/**
	 * Deals one flow hit only for the session's own initiator and target, both still mapped to it,
	 * in the exchange or finisher phase, with a beat authorized. The authorization, gateway and
	 * stored source are cleared in finally, so even a throwing hit leaves nothing open for the
	 * next one.
	 */
	private static boolean flowDamage(FlowSession session, LivingEntity source, LivingEntity victim, double raw) {
		if (session == null || session.closed || source == null || victim == null
				|| (session.phase != FlowPhase.EXCHANGE && session.phase != FlowPhase.FINISHER)
				|| FLOW_BY_ENTITY.get(session.first) != session
				|| FLOW_BY_ENTITY.get(session.second) != session
				|| !session.first.equals(source.m_20148_())
				|| !session.second.equals(victim.m_20148_())
				|| session.damageAuthorizationBeat <= 0) return false;
		session.gatewayClaimed = false;
		try {
			hurt(source, victim, FlowPresentation.damageRatio(
					session.presentation, session.phase == FlowPhase.FINISHER, raw));
			return true;
		} finally {
			session.damageAuthorizationBeat = 0;
			session.gatewayClaimed = false;
			session.damageSource = null;
		}
	}

	/**
	 * Stops the entity, turns gravity off and stops navigation before the dash; non-players are
	 * also turned toward the other entity.
	 */
	private static void prepareFlow(LivingEntity entity, LivingEntity other) {
		if (entity == null) return;
		entity.m_20242_(true);
		entity.m_20256_(Vec3.f_82478_);
		entity.f_19812_ = true;
		if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
		if (!(entity instanceof ServerPlayer)) face(entity, other);
	}

	private static Vec3 safeGrabAnchor(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 anchor) {
		return safeGrabAnchorResult(level, holder, victim, anchor).point();
	}

    /**
     * Asks GrabAttachmentPolicy for the desired anchor and its candidate list, which includes the
     * fallback, and returns the first that passes anchorFailureReason. When all fail, the first
     * failure reason is reported. With no desired anchor, the fallback is returned unchecked, or
     * no_safe_anchor when there is none.
     */
    private static GrabAnchorResult safeGrabAnchorResult(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 fallback
    ) {
        Vec3 desired = GrabAttachmentPolicy.desiredAnchor(actor, other);
        if (desired == null) {
            return fallback == null
                    ? new GrabAnchorResult(null, "no_safe_anchor")
                    : new GrabAnchorResult(fallback, null);
        }
        List<Vec3> candidates = GrabAttachmentPolicy.candidateAnchors(
                desired,
                CosmosEntityGeometry.nearestPosition(actor, other),
                fallback == null ? null : CombatGeometry.point(actor, desired, fallback),
                actor.m_20154_()
        );
        String firstFailure = null;
        int collisionCount = 0;
        int losCount = 0;
        int invalidCount = 0;
        for (Vec3 candidate : candidates) {
            String failure = grabAnchorFailureReason(level, actor, other, candidate);
            if (failure == null) return new GrabAnchorResult(candidate, null);
            if (firstFailure == null) firstFailure = failure;
            switch (failure) {
                case "anchor_collision" -> collisionCount++;
                case "anchor_los" -> losCount++;
                default -> invalidCount++;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                "anchor probe failed holder=%s victim=%s desired=%s fallback=%s candidates=%d collision=%d los=%d invalid=%d first=%s holderPos=%s victimPos=%s",
                actor == null ? null : actor.m_20148_(), other == null ? null : other.m_20148_(),
                desired, fallback, candidates.size(), collisionCount, losCount, invalidCount,
                firstFailure, actor == null ? null : actor.m_20182_(), other == null ? null : other.m_20182_());
        return new GrabAnchorResult(null, firstFailure == null ? "no_safe_anchor" : firstFailure);
    }

    /**
     * Decides whether the holder's movement this tick touched the victim. It requires range 3.85,
     * sight, and the victim in front within the 0.18 dot-product cone, about 80 degrees to either
     * side. The holder's box swept by the displacement and inflated by 0.2 must meet the victim
     * box joined with last tick's box. Finally the eye ray along the sweep must hit that box, or
     * the holder's inflated box must already overlap it.
     */
    private static GrabContactResult grabContact(
            ServerLevel level, GrabSession session, LivingEntity actor, LivingEntity other, Vec3 sweep
    ) {
        if (level == null || actor == null || other == null || sweep == null
                || !actor.m_6084_() || !other.m_6084_() || actor.m_9236_() != other.m_9236_()) {
            return new GrabContactResult(false, "invalid");
        }
        if ((float) Math.sqrt(actor.m_20280_(other)) > 3.85) return new GrabContactResult(false, "distance");
        if (!CombatGeometry.hasLineOfSight(actor, other)) return new GrabContactResult(false, "line_of_sight");

        Vec3 toOther = CosmosEntityGeometry.nearestBox(actor, other).m_82399_()
                .m_82546_(actor.m_146892_());
        // An eye at the victim's center counts as contact without the cone or sweep tests.
        if (toOther.m_82556_() <= 1e-06) return new GrabContactResult(true, "overlap");

        // Only targets in front of the attacker's look direction can be grabbed.
        Vec3 look = actor.m_20154_();
        if (look.m_82556_() <= 1e-06
                || look.m_82541_().m_82526_(toOther.m_82541_()) < 0.18D) {
            return new GrabContactResult(false, "front_cone");
        }

        AABB sweptBox = actor.m_20191_().m_82369_(sweep).m_82400_(0.2D);
        AABB victimBox = CosmosEntityGeometry.nearestBox(actor, other).m_82400_(0.2D);
        if (session != null && session.previousVictimBox != null) {
            victimBox = union(victimBox, CombatGeometry.box(actor, actor.m_20182_(), session.previousVictimBox)
                    .m_82400_(0.2D));
        }
        if (!sweptBox.m_82381_(victimBox)) return new GrabContactResult(false, "swept_aabb");

        Vec3 eye = actor.m_146892_();
        boolean connected = victimBox.m_82371_(eye, eye.m_82549_(sweep)).isPresent()
                || victimBox.m_82381_(actor.m_20191_().m_82400_(0.2D));
        return new GrabContactResult(connected, connected ? "connected" : "ray");
    }

    /**
     * Smallest box containing both boxes.
     */
    private static AABB union(AABB first, AABB second) {
        return new AABB(
                Math.min(first.f_82288_, second.f_82288_),
                Math.min(first.f_82289_, second.f_82289_),
                Math.min(first.f_82290_, second.f_82290_),
                Math.max(first.f_82291_, second.f_82291_),
                Math.max(first.f_82292_, second.f_82292_),
                Math.max(first.f_82293_, second.f_82293_)
        );
    }

    private static boolean isSafeGrabPoint(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 point
    ) {
        return grabAnchorFailureReason(level, actor, other, point) == null;
    }

    private static String grabAnchorFailureReason(
            ServerLevel level, LivingEntity actor, LivingEntity other, Vec3 point
    ) {
        return GrabAttachmentPolicy.anchorFailureReason(level, actor, other, point);
    }

    /**
     * Point at the given forward distance from the other entity's nearest position, along the flat
     * direction between them, shifted sideways by lateral. It is returned only when the actor's
     * moved box fits without collision and the line from the actor's eye to the point's eye height
     * is clear.
     */
    private static Vec3 safeCombatPoint(
            ServerLevel level, LivingEntity actor, LivingEntity other, double forward, double lateral
    ) {
        Vec3 delta = CosmosEntityGeometry.delta(other, actor);
        Vec3 flat = new Vec3(delta.f_82479_, 0, delta.f_82481_);
        if (flat.m_82556_() < 1e-06) flat = new Vec3(0, 0, 1);
        Vec3 forwardDir = flat.m_82541_();
        Vec3 side = new Vec3(-forwardDir.f_82481_, 0, forwardDir.f_82479_);
        Vec3 point = CosmosEntityGeometry.nearestPosition(actor, other)
                .m_82549_(forwardDir.m_82490_(forward))
                .m_82549_(side.m_82490_(lateral));
        if (!level.m_45756_(actor, actor.m_20191_()
                .m_82383_(point.m_82546_(actor.m_20182_())))) return null;
        return level.m_45547_(new ClipContext(actor.m_146892_(),
                point.m_82520_(0, actor.m_20192_(), 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS ? point : null;
    }

    private static Vec3 safeCombatPoint3d(
            ServerLevel level, LivingEntity actor, LivingEntity other, double backDistance, double lateral
    ) {
        if (level == null || actor == null || other == null) return null;
        Vec3 actorCenter = actor.m_20191_().m_82399_();
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(actor, other).m_82399_();
        Vec3 flat = new Vec3(actorCenter.f_82479_ - targetCenter.f_82479_, 0D,
                actorCenter.f_82481_ - targetCenter.f_82481_);
        if (flat.m_82556_() < 1e-06) {
            Vec3 look = actor.m_20154_();
            flat = new Vec3(look.f_82479_, 0D, look.f_82481_).m_82490_(-1D);
        }
        if (flat.m_82556_() < 1e-06) flat = new Vec3(0D, 0D, 1D);
        Vec3 back = flat.m_82541_();
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        return safeRelocation(level, actor,
                targetCenter.m_82549_(back.m_82490_(Math.max(0.25D, backDistance))).m_82549_(side.m_82490_(lateral))
                        .m_82520_(0D, -actor.m_20206_() * 0.5D, 0D),
                targetCenter);
    }

    private static Vec3 safeVanishPoint(
            ServerLevel level, LivingEntity actor, LivingEntity enemy
    ) {
        return safeVanishPoint(level, actor, enemy, null);
    }

    /**
     * Tries distances 1.3, 1.6 and 2.4 behind the enemy center, each with lateral offsets 0,
     * -0.85, 0.85, -1.45 and 1.45, so 15 points in that order. Each is lowered by half the actor's
     * height, and the first that fits with sight to the enemy and a clear rear segment wins. The
     * preferred direction, then the behind direction, then +Z, sets what behind means.
     */
    private static Vec3 safeVanishPoint(
            ServerLevel level, LivingEntity actor, LivingEntity enemy, Vec3 preferredDirection
    ) {
        if (level == null || actor == null || enemy == null) return null;
        Vec3 enemyCenter = CosmosEntityGeometry.nearestBox(actor, enemy).m_82399_();
        Vec3 back = horizontalUnit(preferredDirection);
        if (back == null) back = horizontalBehindDirection(enemy, actor);
        if (back == null) back = new Vec3(0D, 0D, 1D);
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        for (double distance : new double[]{ 1.3D, 1.6D, 2.4D }) {
            for (double lateral : new double[]{ 0D, -0.85D, 0.85D, -1.45D, 1.45D }) {
                Vec3 candidate = safeRelocation(
                        level,
                        actor,
                        enemyCenter.m_82549_(back.m_82490_(distance)).m_82549_(side.m_82490_(lateral))
                                .m_82520_(0D, -actor.m_20206_() * 0.5D, 0D),
                        enemyCenter
                );
                if (candidate != null && rearSegmentClear(level, actor, enemyCenter, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Like safeVanishPoint but with lateral offsets of 0.75 and 1.25, and with each point set at
     * the enemy's m_20186_ height rather than its center height. The failure is logged with the
     * number of candidates tried.
     */
    private static Vec3 safeDefensiveVanishPoint(ServerLevel level, LivingEntity actor, LivingEntity enemy) {
        if (level == null || actor == null || enemy == null) return null;
        Vec3 back = horizontalBehindDirection(enemy, actor);
        if (back == null) back = new Vec3(0D, 0D, 1D);
        Vec3 side = new Vec3(-back.f_82481_, 0D, back.f_82479_);
        Vec3 enemyCenter = CosmosEntityGeometry.nearestBox(actor, enemy).m_82399_();
        int candidates = 0;
        for (double distance : new double[]{ 1.3D, 1.6D, 2.4D }) {
            for (double lateral : new double[]{ 0D, -0.75D, 0.75D, -1.25D, 1.25D }) {
                candidates++;
                Vec3 raw = enemyCenter.m_82549_(back.m_82490_(distance)).m_82549_(side.m_82490_(lateral));
                Vec3 candidate = safeRelocation(level, actor,
                        new Vec3(raw.f_82479_, enemy.m_20186_(), raw.f_82481_), enemyCenter);
                if (candidate != null && rearSegmentClear(level, actor, enemyCenter, candidate)) return candidate;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish point failed victim=%s attacker=%s candidates=%d behind=%s attackerCenter=%s victimPos=%s",
                actor.m_20148_(), enemy.m_20148_(), candidates, back, enemyCenter, actor.m_20182_());
        return null;
    }

    /**
     * Flattened unit vector, or null for null, non-finite or near-zero horizontal input.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.f_82479_) || !Double.isFinite(vector.f_82481_)) return null;
        Vec3 flat = new Vec3(vector.f_82479_, 0D, vector.f_82481_);
        return flat.m_82556_() <= 1e-06 ? null : flat.m_82541_();
    }

    /**
     * Opposite of the victim's horizontal look. If the look has no horizontal part, the direction
     * between victim and attacker is used, also reversed.
     */
    private static Vec3 horizontalBehindDirection(LivingEntity victim, LivingEntity attacker) {
        if (victim == null) return null;
        Vec3 direction = horizontalUnit(victim.m_20154_());
        if (direction == null && attacker != null) {
            Vec3 opposite = horizontalUnit(CosmosEntityGeometry.delta(victim, attacker));
            if (opposite != null) direction = opposite;
        }
        return direction == null ? null : direction.m_82490_(-1D);
    }

    /**
     * Returns the point only when the actor's moved box fits without collision and the block line
     * from the actor's current eye to lookTarget is clear; non-finite points are refused.
     */
    private static Vec3 safeRelocation(ServerLevel level, LivingEntity actor, Vec3 point, Vec3 lookTarget) {
        if (level == null || actor == null || point == null || lookTarget == null
                || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) {
            return null;
        }
        if (!level.m_45756_(actor, actor.m_20191_()
                .m_82383_(point.m_82546_(actor.m_20182_())))) return null;
        return level.m_45547_(new ClipContext(actor.m_146892_(), lookTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS
                ? point : null;
    }

    /**
     * Clear when a block line runs from the enemy center to the middle height of the landing spot.
     */
    private static boolean rearSegmentClear(ServerLevel level, LivingEntity actor, Vec3 enemyCenter, Vec3 actorTarget) {
        if (level == null || actor == null || enemyCenter == null || actorTarget == null) return false;
        Vec3 from = actorTarget.m_82520_(0D, actor.m_20206_() * 0.5D, 0D);
        return level.m_45547_(new ClipContext(enemyCenter, from, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * StaminaRaiz.marcar is given the multiplier for the duration of the hit, and the previous
     * value is put back in finally even if the hit throws.
     */
    private static void hurt(LivingEntity actor, LivingEntity other, double multiplier) {
        double previousStaminaFrac = StaminaRaiz.marcar(multiplier);
        try {
            hurtComFracao(actor, other, multiplier);
        } finally {
            StaminaRaiz.restaurar(previousStaminaFrac);
        }
    }

    /**
     * Uses exact damage when the actor has an exact value and the target is on the exact path:
     * base times multiplier, at least 1. Otherwise float damage is attack damage times the
     * multiplier floored at 0, at least 1, so 20 × 0.04 = 0.8 still deals 1.
     */
    private static void hurtComFracao(LivingEntity actor, LivingEntity other, double multiplier) {
        BigDecimal exactBase = exactAttackDamage(actor, other);
        BigDecimal exactMultiplier = finiteCoefficient(multiplier);
        if (exactBase != null && ChampionsExactHealthService.isExact(other)) {
            ChampionsCombatDamageGateway.hurt(actor, other,
                    exactBase.multiply(exactMultiplier).max(BigDecimal.ONE), true);
            return;
        }
        ChampionsCombatDamageGateway.hurt(actor, other,
                (float) Math.max(1D, attackDamage(actor, other)
                        * Math.max(0D, multiplier)), true);
    }

    private static BigDecimal exactAttackDamage(LivingEntity actor) {
        return exactAttackDamage(actor, null);
    }

    /**
     * Null for actors off the exact path. Players use their exact melee damage against the target.
     * Others use the exact melee override, or the m_21133_ attribute value raised to 1 when it is
     * finite.
     */
    private static BigDecimal exactAttackDamage(LivingEntity actor, LivingEntity target) {
        if (actor == null || !ChampionsExactHealthService.isExact(actor)) return null;
        if (actor instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return stats.getMeleeDamageExact(target);
        }
        BigDecimal override = ChampionsExactHealthService.override(actor, "melee");
        if (override != null) return override;
        double vanilla = actor.m_21133_(Attributes.f_22281_);
        return Double.isFinite(vanilla) ? BigDecimal.valueOf(Math.max(1D, vanilla)) : null;
    }

    /**
     * Non-finite or non-positive multipliers become zero, which hurtComFracao then raises to the
     * minimum of 1.
     */
    private static BigDecimal finiteCoefficient(double multiplier) {
        return Double.isFinite(multiplier) && multiplier > 0D ? BigDecimal.valueOf(multiplier)
                : BigDecimal.ZERO;
    }

    private static double attackDamage(LivingEntity actor) {
        return attackDamage(actor, null);
    }

    /**
     * Player melee damage from stats, otherwise the m_21133_ attribute value, always at least 1.
     */
    private static double attackDamage(LivingEntity actor, LivingEntity target) {
        if (actor instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return Math.max(1D, stats.getMeleeDamage(target));
        }
        return Math.max(1D, actor.m_21133_(Attributes.f_22281_));
    }

    private static void playFlowMelee(LivingEntity actor, LivingEntity other, boolean finisher, int step) {
        ChampionsInstanceService.runScoped(actor, () -> {
            String animation = finisher ? "combat.gutkick_right"
                    : ((step & 1) == 0 ? "combat.one_handed_punch_left"
                    : "combat.one_handed_punch_right");
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(actor.m_19879_(), animation, false, finisher ? 1.05f : 2f), actor);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            if (!finisher) flowImpactCue(actor, other, false, step);
        });
    }

    private static void flowImpactCue(LivingEntity actor, LivingEntity other, boolean finisher, int step) {
        ChampionsInstanceService.runScoped(actor, () -> {
            if (!(actor.m_9236_() instanceof ServerLevel level)) return;
            Vec3 point = actor.m_20191_().m_82399_()
                    .m_165921_(CosmosEntityGeometry.nearestBox(actor, other).m_82399_(), 0.75D);
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                    finisher ? MainSounds.CRITICO1.get()
                            : (step & 1) == 0 ? MainSounds.GOLPE2.get() : MainSounds.GOLPE1.get(),
                    SoundSource.PLAYERS, finisher ? 1f : 0.7f, finisher ? 0.95f : 1.08f);
            level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                    finisher ? 14 : 5, 0.35D, 0.35D, 0.35D, 0.08D);
        });
    }

    /**
     * Off-hand swing with particles and a sound per strike stage; the fourth stage sits higher, at
     * 0.9 of the actor's height instead of 0.62.
     */
    private static void playGrabStrike(LivingEntity actor, int stage) {
        if (actor == null) return;
        ChampionsInstanceService.runScoped(actor, () -> {
            actor.m_21011_(InteractionHand.OFF_HAND, true);
            if (!(actor.m_9236_() instanceof ServerLevel level)) return;
            Vec3 effect = actor.m_20182_().m_82549_(actor.m_20154_().m_82490_(0.55D))
                    .m_82520_(0D, actor.m_20206_() * (stage == 4 ? 0.9D : 0.62D), 0D);
            level.m_8767_(ParticleTypes.f_123797_, effect.f_82479_, effect.f_82480_, effect.f_82481_, 6,
                    0.18D, 0.18D, 0.18D, 0.08D);
            SoundEvent sound = switch (stage) {
                case 1 -> MainSounds.GOLPE2.get();
                case 2 -> MainSounds.GOLPE5.get();
                case 3 -> MainSounds.CRITICO1.get();
                default -> MainSounds.CRITICO2.get();
            };
            level.m_6263_(null, effect.f_82479_, effect.f_82480_, effect.f_82481_, sound,
                    SoundSource.PLAYERS, 1f, 1f);
        });
    }

    /**
     * Sent to the watchers of the actor, or of the other entity when there is no actor, and
     * separately to a player victim who is not the sender. A null id becomes new UUID(0, 0).
     */
    private static void sendGrabPresentation(
            LivingEntity actor, LivingEntity other, UUID id, GrabPresentationS2C.Event event, int index, float rotation
    ) {
        LivingEntity authority = actor != null ? actor : other;
        if (authority == null) return;
        GrabPresentationS2C message = new GrabPresentationS2C(
                actor == null ? -1 : actor.m_19879_(),
                other == null ? -1 : other.m_19879_(), id == null ? new UUID(0, 0) : id,
                event, index, rotation);
        NetworkHandler.sendToTrackingEntityAndSelf(message, authority);
        if (other instanceof ServerPlayer player && other != authority)
            NetworkHandler.sendToPlayer(message, player);
    }

    private static void playGrabSound(LivingEntity actor, SoundEvent sound, float volume, float pitch) {
        if (actor == null || !(actor.m_9236_() instanceof ServerLevel level)) return;
        ChampionsInstanceService.runScoped(actor,
                () -> level.m_6263_(null, actor.m_20185_(), actor.m_20186_(), actor.m_20189_(),
                        sound, SoundSource.PLAYERS, volume, pitch));
    }

    /**
     * Charge is clamped to 0 to 30 ticks. The fraction clamped/30 is passed with 1.1 and 2.4 to
     * Mth.m_14139_ for the forward power, and the vertical part is 0.18 plus clamped/150. At 15
     * ticks the fraction is 0.5 and the lift 0.28; at 30 ticks the lift is 0.38.
     */
    private static Vec3 grabThrowVelocity(LivingEntity actor, long heldTicks) {
        long clamped = Math.max(0L, Math.min(30L, heldTicks));
        double charge = clamped / 30.0D;
        double power = Mth.m_14139_(charge, 1.1D, 2.4D);
        return actor.m_20154_().m_82541_().m_82490_(power)
                .m_82520_(0D, 0.18D + clamped / 150.0D, 0D);
    }

    /**
     * Only records the toss time and velocity and shows TOSS; tickGrab holds the victim for 3 more
     * ticks and then releases it through finishGrab.
     */
    private static void startGrabToss(
            LivingEntity actor, LivingEntity other, GrabSession session, Vec3 tossVelocity, long tossAt
    ) {
        session.tossAt = tossAt;
        session.tossVelocity = tossVelocity;
        sendGrabPresentation(actor, other, session.id, GrabPresentationS2C.Event.TOSS, 0, actor.m_146908_());
    }

    /**
     * Status flags saved when a victim is grabbed and restored when the grab or throw ends.
     * present false, as in EMPTY for entities without stats, makes restoreStatus do nothing.
     */
    private record CombatStatusSnapshot(
            boolean present,
            boolean actionCharging,
            boolean chargingKi,
            boolean blocking,
            boolean stunEffect,
            boolean knockedDown,
            boolean strikeLocked,
            int flightMode,
            long transformationRevision
    ) {
        private static final CombatStatusSnapshot EMPTY = new CombatStatusSnapshot(false, false, false, false, false, false, false, 0, -1L);
    }

    /**
     * One tick of the throw spin. The holder is held in place while the victim is carried around
     * it by GrabThrowSpin for up to 11 ticks, and ArmasFluxo may mirror the position. A blocked
     * point releases the throw early with the stored charge. Particles start at tick 3, a whoosh
     * plays when tick 6 is crossed, and the throw is released at tick 11.
     */
    private static void tickGrabSpin(final MinecraftServer server, final ServerLevel level,
                                     final GrabSession session, final LivingEntity holder, final LivingEntity victim) {
        final long now = session.spinReal
                ? ChampionsCombatClock.ticks() : level.m_46467_();
        final long t = now - session.spinStartedAt;
        // On the first tick the previous time is taken as t - 1, so a sound keyed to crossing tick
        // 6 plays exactly once even when the clock jumps.
        final long previous = session.spinLastT < 0L ? t - 1L : session.spinLastT;
        session.spinLastT = Math.max(previous, t);
        suppressGrabVictim(victim);
        holder.m_20256_(new Vec3(0.0, holder.m_20068_() ? 0.0 : holder.m_20184_().f_82480_, 0.0));
        if (holder instanceof final Mob mob) {
            mob.m_21573_().m_26573_();
        }

        final float spinProgress = Math.min(t, 11L);
        final String blocked = GrabThrowSpin.pointFailure(level, holder, victim, session.spinYaw, spinProgress);
        if (blocked != null) {
            ChampionsGrabDebug.server("THROW spin interrupted session=%s t=%d reason=%s -> early release", session.id, t, blocked);
            finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
            return;
        }
        final Vec3 spinFeet = GrabThrowSpin.victimFeet(holder.m_20182_(), session.spinYaw,
                holder.m_20206_(), victim.m_20206_(), victim.m_20205_(), spinProgress);
        final Vec3 anchor = ArmasFluxo.refleteSe(holder, holder.m_20182_(), session.spinYaw, spinFeet);
        session.lastSafeAnchor = anchor;
        attachGrabVictim(session, holder, victim, anchor);
        if (!(victim instanceof ServerPlayer)) {
            final float victimYaw = ArmasFluxo.refleteYawSe(holder, session.spinYaw,
                    GrabThrowSpin.victimYaw(holder.m_20182_(), session.spinYaw, holder.m_20206_(), spinProgress));
            victim.m_146922_(victimYaw);
            victim.m_5616_(victimYaw);
            victim.f_20883_ = victimYaw;
        }

        if (t >= 3L) {
            ChampionsInstanceService.runScoped(holder, () -> level.m_8767_(ParticleTypes.f_123796_, anchor.f_82479_,
                    anchor.f_82480_ + victim.m_20206_() * 0.4, anchor.f_82481_, 2, 0.2, 0.1, 0.2, 0.01));
        }
        if (previous < 6L && t >= 6L) {
            playGrabSound(holder, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 1.0F, 1.45F);
        }
        if (t >= 11L) {
            playGrabSound(holder, MainSounds.KNOCKBACK_CHARACTER.get(), 1.0F, 1.0F);
            finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
        }
    }

    /**
     * Particles and the zanzoken sound at a position, run inside
     * ChampionsInstanceService.runScoped.
     */
    private static void afterimage(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> {
            afterimageParticles(level, position);
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                    MainSounds.ZANZOKEN.get(), SoundSource.PLAYERS, 0.55F, 1.2F);
        });
    }

    private static void afterimageParticles(final ServerLevel level, final Vec3 position) {
        level.m_8767_(ParticleTypes.f_123760_, position.f_82479_, position.f_82480_ + 0.9,
                position.f_82481_, 20, 0.28, 0.65, 0.28, 0.05);
    }

    private static void afterimageParticles(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> afterimageParticles(level, position));
    }

    private static void playNativeVanishSound(final LivingEntity actor, final ServerLevel level, final Vec3 position) {
        ChampionsInstanceService.runScoped(actor, () -> level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 1.0F, 1.0F));
    }

    /**
     * First living entity other than the flying owner and the ignored holder whose box, inflated
     * by 0.25, the path segment from previous to next crosses. Candidates come from the owner's
     * box swept along that segment and inflated by 0.3.
     */
    private static LivingEntity firstCollision(final ServerLevel level, final LivingEntity owner,
                                               final LivingEntity ignored, final Vec3 previous, final Vec3 next) {
        final AABB sweep = owner.m_20191_().m_82383_(previous.m_82546_(owner.m_20182_()))
                .m_82369_(next.m_82546_(previous)).m_82400_(0.3);
        return level.m_6443_(LivingEntity.class, sweep, candidate -> candidate != owner && candidate != ignored
                        && candidate.m_6084_() && candidate.m_6087_()).stream()
                .filter(candidate -> CombatGeometry.box(owner, previous, candidate.m_20191_())
                        .m_82400_(0.25).m_82371_(previous, next).isPresent())
                .findFirst().orElse(null);
    }

    /**
     * Holds an entity at its anchor. A small offset, below 0.1225 by m_82556_, just zeroes motion;
     * a larger one moves back in one bounded, collision-checked step, or stops when blocked.
     * Gravity and navigation stay off, and the entity faces receivesDirection if one is given.
     */
    private static void freezeAt(final LivingEntity entity, final Vec3 position, final LivingEntity receivesDirection) {
        if (entity == null || position == null) {
            return;
        }
        final Vec3 movement = CombatGeometry.point(entity, entity.m_20182_(), position)
                .m_82546_(entity.m_20182_());
        if (movement.m_82556_() <= 0.1225) {
            entity.m_20256_(Vec3.f_82478_);
        } else {
            final ChampionsCombatApproach.Parameters parameters = new ChampionsCombatApproach.Parameters(
                    0.28, 1.1, 0.0, 0.12, 16.0);
            final Vec3 velocity = ChampionsCombatApproach.boundedStep(movement, entity.m_20184_(), parameters);
            final boolean advanced = entity.m_9236_() instanceof ServerLevel level
                    && ChampionsCombatApproach.sweepClear(level, entity, velocity);
            entity.m_20256_(advanced ? velocity : Vec3.f_82478_);
        }
        entity.m_20242_(true);
        entity.f_19812_ = true;
        if (entity instanceof final ServerPlayer player) {
            player.f_19864_ = true;
        }
        if (entity instanceof final Mob mob) {
            mob.m_21573_().m_26573_();
        }
        face(entity, receivesDirection);
    }

    /**
     * Turns the entity's eye toward the target's nearest position raised by the target's eye
     * height, setting yaw, pitch, head and body rotation and the previous-rotation fields together
     * so the turn does not interpolate. A near-zero offset leaves rotation unchanged.
     */
    private static void face(final LivingEntity entity, final LivingEntity target) {
        if (entity == null || target == null) {
            return;
        }
        final Vec3 delta = CosmosEntityGeometry.nearestPosition(entity, target).m_82520_(0.0, target.m_20192_(), 0.0)
                .m_82546_(entity.m_146892_());
        if (delta.m_82556_() < 1.0E-6) {
            return;
        }
        final float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0F;
        final float horizontal = (float) Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        final float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
        entity.m_146922_(yaw);
        entity.m_146926_(pitch);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
        entity.f_19859_ = yaw;
        entity.f_19860_ = pitch;
    }

    /**
     * Cancels the airborne stun and releases hit reactions before capturing, so the snapshot holds
     * the entity's own gravity, physics and motion.
     */
    private static Snapshot snapshot(final LivingEntity entity) {
        ChampionsAirborneStun.cancel(entity);
        HitReactions.release(entity);
        return new Snapshot(entity.m_20068_(), entity.f_19794_, entity.m_20184_());
    }

    /**
     * EMPTY when the entity has no stats. The transformation revision is recorded only for players
     * whose selected action is FORM or STACK, and is -1 otherwise.
     */
    private static CombatStatusSnapshot statusSnapshot(final LivingEntity entity) {
        final CombatStatusSnapshot[] result = new CombatStatusSnapshot[] {CombatStatusSnapshot.EMPTY};
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            final Status status = data.getStatus();
            result[0] = new CombatStatusSnapshot(true, status.isActionCharging(), status.isChargingKi(),
                    status.isBlocking(), status.isStunEffect(), status.isKnockedDown(),
                    status.isStrikeLocked(), status.getFlightMode(),
                    entity instanceof final ServerPlayer player
                            && (status.getSelectedAction() == ActionMode.FORM
                                || status.getSelectedAction() == ActionMode.STACK)
                            ? TransformationPresentationService.chargeRevision(player) : -1L);
        });
        return result[0];
    }

    /**
     * Writes the saved flags back. For players, action charging is restored only when
     * TransformationPresentationService accepts the saved revision. Players are then synced.
     */
    private static void restoreStatus(final LivingEntity entity, final CombatStatusSnapshot snapshot) {
        if (entity == null || snapshot == null || !snapshot.present) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            final Status status = data.getStatus();
            if (!(entity instanceof final ServerPlayer player)
                    || TransformationPresentationService.canRestoreCharge(player, snapshot.transformationRevision)) {
                status.setActionCharging(snapshot.actionCharging);
            }
            status.setChargingKi(snapshot.chargingKi);
            status.setBlocking(snapshot.blocking);
            status.setStunEffect(snapshot.stunEffect);
            status.setKnockedDown(snapshot.knockedDown);
            status.setStrikeLocked(snapshot.strikeLocked);
            status.setFlightMode(snapshot.flightMode);
        });
        if (entity instanceof final ServerPlayer player) {
            syncStats(player);
        }
    }

    /**
     * Writes gravity and physics back, then the snapshot velocity or the current velocity
     * depending on the flag, and applies m_183634_ to the entity.
     */
    private static void restore(final LivingEntity entity, final Snapshot snapshot, final boolean restoreVelocity) {
        if (entity == null || snapshot == null) {
            return;
        }
        entity.m_20242_(snapshot.noGravity);
        entity.f_19794_ = snapshot.noPhysics;
        entity.m_20256_(restoreVelocity ? snapshot.motion : entity.m_20184_());
        entity.m_183634_();
        entity.f_19812_ = true;
        if (entity instanceof final ServerPlayer player) {
            player.f_19864_ = true;
        }
    }

    /**
     * The living entity with this UUID in the level, or null when either is missing or the entity
     * is not living.
     */
    private static LivingEntity living(final ServerLevel level, final UUID entityId) {
        return level != null && entityId != null
                && level.m_8791_(entityId) instanceof final LivingEntity entity ? entity : null;
    }

    /**
     * Level lookup first, then the server player list, so a player who changed level can still be
     * restored and notified.
     */
    private static LivingEntity participant(final MinecraftServer server, final ServerLevel level, final UUID entityId) {
        final LivingEntity entity = living(level, entityId);
        return entity != null || server == null || entityId == null ? entity
                : server.m_6846_().m_11259_(entityId);
    }

    /**
     * Finds the session through sessionFor.
     */
    private static void sendState(final LivingEntity first, final LivingEntity second,
                                  final ChampionsCombatStateS2C.Kind kind,
                                  final ChampionsCombatStateS2C.Phase phase, final int durationTicks) {
        sendState(first, second, kind, phase, durationTicks, sessionFor(first, second));
    }

    /**
     * Sends a state packet to the first entity's watchers and to a separate second player. For a
     * non-zero session id and phases other than END and REJECTED, it also tells
     * ChampionsCombatEngine the expected phase and its deadline of now plus the duration, at least
     * 1 tick.
     */
    private static void sendState(final LivingEntity first, final LivingEntity second,
                                  final ChampionsCombatStateS2C.Kind kind,
                                  final ChampionsCombatStateS2C.Phase phase, final int durationTicks,
                                  final UUID sessionId) {
        if (first == null && second == null) {
            return;
        }
        final int firstId = first == null ? -1 : first.m_19879_();
        final int secondId = second == null ? -1 : second.m_19879_();
        final ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(firstId, secondId, kind, phase,
                durationTicks, sessionId == null ? new UUID(0L, 0L) : sessionId);
        final UUID protocolSession = packet.sessionId();
        if ((protocolSession.getMostSignificantBits() != 0L || protocolSession.getLeastSignificantBits() != 0L)) {
            final MinecraftServer server = first != null ? first.m_20194_()
                    : second == null ? null : second.m_20194_();
            if (server != null && phase != ChampionsCombatStateS2C.Phase.END
                    && phase != ChampionsCombatStateS2C.Phase.REJECTED) {
                final long now = first != null ? first.m_9236_().m_46467_()
                        : second != null ? second.m_9236_().m_46467_() : server.m_129921_();
                final String expectedPhase = phase.name();
                ChampionsCombatEngine.phase(server, protocolSession, expectedPhase,
                        now + Math.max(1, durationTicks));
            }
        }
        if (first != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        }
        if (second instanceof final ServerPlayer player && second != first) {
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    /**
     * Sends the approach heading as a unit vector plus a strength clamped to 0 to 4. Non-finite
     * headings become zero, and strengths below 1.0E-6 send a zero direction.
     */
    private static void sendApproachState(final LivingEntity actor, final UUID sessionId,
                                          final ChampionsCombatApproachStateS2C.Presentation presentation,
                                          final ChampionsCombatApproachStateS2C.Phase phase, final Vec3 heading) {
        if (actor == null || sessionId == null || presentation == null || phase == null) {
            return;
        }
        final Vec3 direction = heading != null
                && Double.isFinite(heading.f_82479_) && Double.isFinite(heading.f_82480_)
                && Double.isFinite(heading.f_82481_) ? heading : Vec3.f_82478_;
        final double strength = Math.min(4.0, Math.max(0.0, direction.m_82553_()));
        final Vec3 unit = strength > 1.0E-6 ? direction.m_82541_() : Vec3.f_82478_;
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsCombatApproachStateS2C(
                actor.m_19879_(), sessionId, presentation, phase, (float) unit.f_82479_,
                (float) unit.f_82480_, (float) unit.f_82481_, (float) strength), actor);
    }

    /**
     * Prefers a flow, grab or counter step of the first entity that also involves the second, or
     * any of them when there is no second. It then takes the second entity's flow, grab or counter
     * step in that order. With nothing found it returns new UUID(0L, 0L).
     */
    private static UUID sessionFor(final LivingEntity first, final LivingEntity second) {
        if (first != null) {
            final FlowSession flow = FLOW_BY_ENTITY.get(first.m_20148_());
            if (flow != null && (second == null || flow.first.equals(second.m_20148_())
                    || flow.second.equals(second.m_20148_()))) {
                return flow.id;
            }
            final GrabSession grab = GRAB_BY_ENTITY.get(first.m_20148_());
            if (grab != null && (second == null || grab.holder.equals(second.m_20148_())
                    || grab.victim.equals(second.m_20148_()))) {
                return grab.id;
            }
            final CounterStepState counter = COUNTER_STEPS.get(first.m_20148_());
            if (counter != null && (second == null || counter.attacker.equals(second.m_20148_())
                    || counter.victim.equals(second.m_20148_()))) {
                return counter.id;
            }
        }
        if (second != null) {
            final FlowSession flow = FLOW_BY_ENTITY.get(second.m_20148_());
            if (flow != null) {
                return flow.id;
            } else {
                final GrabSession grab = GRAB_BY_ENTITY.get(second.m_20148_());
                if (grab != null) {
                    return grab.id;
                } else {
                    final CounterStepState counter = COUNTER_STEPS.get(second.m_20148_());
                    if (counter != null) {
                        return counter.id;
                    } else {
                        return new UUID(0L, 0L);
                    }
                }
            }
        } else {
            return new UUID(0L, 0L);
        }
    }

    private static void feedback(final ServerPlayer player, final String key) {
        if (player != null) {
            player.m_5661_(Component.m_237115_("message.dragonminez.combat." + key), true);
        }
    }

    /**
     * The three anchor failure reasons are shown to the player as the blocked message, and the
     * recent block intent is dropped so the same press cannot retry the grab.
     */
    private static void rejectGrab(final ServerPlayer player, final String key) {
        ChampionsGrabDebug.server(
                "GRAB rejected player=%s reason=%s existing=%s blocking=%s using=%s blockLatch=%s",
                player == null ? null : player.m_20148_(), key,
                player == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                player != null && player.m_21254_(), player != null && player.m_6117_(),
                player != null && BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
        final String feedbackKey = switch (key == null ? "" : key) {
            case "anchor_collision", "anchor_los", "no_safe_anchor" -> "blocked";
            default -> key;
        };
        feedback(player, feedbackKey);
        rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
        if (player != null) {
            BLOCK_INTENT_UNTIL.remove(player.m_20148_());
        }
    }

    private static void rejectFlow(final ServerPlayer player, final String key) {
        ChampionsGrabDebug.server("FLOW rejected player=%s reason=%s",
                player == null ? null : player.m_20148_(), key);
        feedback(player, key);
        rejectFlowState(player);
    }

    /**
     * A REJECTED flow state with no session, followed by a status sync.
     */
    private static void rejectFlowState(final ServerPlayer player) {
        if (player == null) {
            return;
        }
        sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW,
                ChampionsCombatStateS2C.Phase.REJECTED, 0, new UUID(0L, 0L));
        syncCombatStatus(player);
    }

    private static void rejectState(final ServerPlayer player,
                                    final ChampionsCombatStateS2C.Kind kind) {
        if (player != null) {
            sendState(player, null, kind, ChampionsCombatStateS2C.Phase.REJECTED, 0);
            syncCombatStatus(player);
        }
    }

    private static String describeGrab(final GrabSession session) {
        return session == null ? "none" : session.id + "/holder=" + session.holder
                + "/victim=" + session.victim + "/strikes=" + session.strikeCount
                + "/charge=" + session.chargeStartedAt + "/closed=" + session.closed;
    }

    /**
     * Rounds remaining ticks up to whole seconds with a minimum of 1: 1 tick shows 1 second, 21
     * ticks show 2.
     */
    private static void feedbackCooldown(final ServerPlayer player, final Component actionName,
                                         final long remainingTicks) {
        if (player == null) {
            return;
        }
        final long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
        player.m_5661_(Component.m_237110_("message.dragonminez.combat.cooldown",
                actionName, seconds), true);
    }

    /**
     * Removes duplicate values in first-seen order and returns a copy, so callers may change the
     * source map while they iterate.
     */
    private static <T> List<T> distinct(final Collection<T> values) {
        return new ArrayList<>(new LinkedHashSet<>(values));
    }

    private static Integer maxTechniqueCooldown(final Map.Entry<String, Integer> cooldown, final int max, final StatsData data) {
        final TechniqueData technique = data.getTechniques().getUnlockedTechniques().get(cooldown.getKey().substring(18));
        return technique == null ? max : Math.max(max, technique.getCooldown());
    }

    private static Map<String, Integer> allCooldowns(final StatsData data) {
        return data.getCooldowns().getAllCooldowns();
    }

    private static void suppressVictimStatus(final StatsData data) {
        data.getStatus().setBlocking(false);
        data.getStatus().setActionCharging(false);
        data.getStatus().setChargingKi(false);
        data.getStatus().setStunEffect(true);
        data.getStatus().setStrikeLocked(true);
    }

    private static Boolean isBlockingStatus(final StatsData data) {
        return data.getStatus().isBlocking();
    }

    private static void clearBlockingStatus(final StatsData data) {
        if (data.getStatus().isBlocking()) {
            data.getStatus().setBlocking(false);
        }
        if (data.getStatus().isActionCharging()) {
            data.getStatus().setActionCharging(false);
        }
    }

    private static Boolean isDashStunnedStatus(final StatsData data) {
        return data.getStatus().isStunned();
    }
    /**
     * A counter window. Tick windows compare level ticks with expiresAt plus the packet grace.
     * Real-time windows compare milliseconds with fimMs plus folgaMs through ContraRegras, while
     * expiresAt only sets the visible length in ticks. visibleClosed makes the visible end send
     * once.
     */
    private static final class ParryFollowup {
        final UUID id;
        final UUID attacker;
        final long openedAt;
        final long expiresAt;

        final boolean tempoReal;
        final boolean perfeito;
        final long fimMs;
        final long folgaMs;
        boolean visibleClosed;
        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt) {
            this(id, attacker, openedAt, expiresAt, false, false, 0L, 0L);
        }
        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt,
                      boolean tempoReal, boolean perfeito, long fimMs, long folga) {
            this.id = id;
            this.attacker = attacker;
            this.openedAt = openedAt;
            this.expiresAt = expiresAt;
            this.tempoReal = tempoReal;
            this.perfeito = perfeito;
            this.fimMs = fimMs;
            this.folgaMs = Math.max(0L, folga);
        }
        /**
         * A 20-tick window opened at 100 with a 3-tick grace still accepts at 123 and is removed
         * at 124.
         */
        long graceExpiresAt() {
            CombatConfig.ChampionsCombatConfig cfg =
                    ConfigManager.getCombatConfig().getChampionsCombat();
            return expiresAt + Math.max(0, cfg.followupPacketGraceTicks());
        }
        /**
         * The visible end uses no grace, so clients see the window close before late packets stop
         * being accepted.
         */
        boolean visivelVencida(long agora) {
            return tempoReal ? ContraRegras.removivel(inicioTickMs(), fimMs, 0L) : agora > expiresAt;
        }

        /**
         * Acceptance end: in real time, the tick-start milliseconds against fimMs plus the grace;
         * in ticks, after graceExpiresAt.
         */
        boolean aceitaVencida(long agora) {
            return tempoReal
                    ? ContraRegras.removivel(inicioTickMs(), fimMs, folgaMs)
                    : agora > graceExpiresAt();
        }

        /**
         * Judges a request by its own arrival milliseconds rather than the tick start.
         */
        boolean aceitaChegada(long agora) {
            return ContraRegras.aceita(agora, fimMs, folgaMs);
        }
        String prazo(long agora) {
            return tempoReal
                    ? String.format(Locale.ROOT, "ms now=%d tickStart=%d end=%d grace=%d perfect=%s",
                    ChampionsCombatClock.nowMs(), inicioTickMs(), fimMs, folgaMs, perfeito)
                    : String.format(Locale.ROOT, "ticks now=%d expires=%d grace=%d",
                    agora, expiresAt, graceExpiresAt());
        }
        /**
         * Start of the current tick in milliseconds from ChampionsCombatClock.spanEndNs, falling
         * back to the current time when no span is recorded.
         */
        private static long inicioTickMs() {
            long inicioNs = ChampionsCombatClock.spanEndNs();
            return inicioNs == 0L ? ChampionsCombatClock.nowMs() : inicioNs / 1_000_000L;
        }
    }
    /**
     * Flow session shared by both participants once contact is made. Times ending in Clock use the
     * combat clock, while startedAt and phaseStartedAt use level time. The anchors are where
     * freezeAt holds each side. The damage fields form the one-hit gateway between flowDamage and
     * claimFlowDamage. restored and closed make finishFlow act once.
     */
    private static final class FlowSession {
        final UUID id;
        final UUID first;
        final UUID second;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot firstSnapshot;
        Snapshot secondSnapshot;
        Vec3 firstAnchor;
        Vec3 secondAnchor;
        Vec3 flowAxis;
        FlowPresentation.Track presentation;
        long startedClock;
        long arrivedClock = -1L;
        long processedClock;
        Vec3 dashAxis;
        boolean contact;
        FlowRules.Exit exit;
        final Map<UUID, ArrayDeque<Long>> pulses;
        int hits;
        int damageAuthorizationBeat;
        boolean gatewayClaimed;
        DamageSource damageSource;
        FlowPhase phase = FlowPhase.APPROACH;
        long phaseStartedAt;

        long nextBeatAt;

        boolean finisherApplied;
        boolean restored;
        boolean closed;
        final float reservedStamina;
        final float reservedEnergy;
        boolean resourcesPaid;
        boolean committed;
        boolean visualStarted;

        FlowSession(UUID id, UUID first, UUID second,
                    ResourceKey<net.minecraft.world.level.Level> dimension,
                    long startedAt, Snapshot firstSnapshot, Snapshot secondSnapshot,
                    Vec3 firstAnchor, Vec3 secondAnchor,
                    Map<UUID, ArrayDeque<Long>> pulses, int hits, boolean contact,
                    boolean committed, float reservedStamina, float reservedEnergy,
                    boolean resourcesPaid) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.firstSnapshot = firstSnapshot;
            this.secondSnapshot = secondSnapshot;
            this.firstAnchor = firstAnchor;
            this.secondAnchor = secondAnchor;
            this.pulses = pulses;
            this.hits = hits;
            this.phaseStartedAt = startedAt;
            this.reservedStamina = Math.max(0f, reservedStamina);
            this.reservedEnergy = Math.max(0f, reservedEnergy);
            this.resourcesPaid = resourcesPaid;
        }
    }
    /**
     * Grab session shared by holder and victim. The long time fields use -1 or Long.MIN_VALUE for
     * "not set". chargeStartedAt, spinStartedAt and tossAt mark the throw stages in order. The
     * resource flags guarantee a single payment and at most one refund, and lastVictimCorrectionAt
     * limits snap corrections of a player victim.
     */
    private static final class GrabSession {
        final UUID id;
        final UUID holder;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot holderSnapshot;
        final Snapshot victimSnapshot;
        final CombatStatusSnapshot victimStatusSnapshot;
        final int[] escapeKeys;
        long lastStrikeAt = Long.MIN_VALUE;
        long lastBreakoutAt = Long.MIN_VALUE;
        int lastBreakoutSequence;
        final ArrayDeque<Long> breakoutPulses = new ArrayDeque<>();
        long chargeStartedAt = -1L;

        long contactAt;
        float reservedStamina;
        float reservedEnergy;
        boolean resourcesPaid;
        boolean connected;
        boolean committed;
        int strikeCount;
        int breakout;
        int anchorFailureStreak;
        boolean technicalFailure;
        boolean resourcesRefunded;
        boolean visualStarted;
        int lastHolderHurtTime;
        int lastVictimHurtTime;
        long arrivalGraceUntil;
        AABB previousVictimBox;
        Vec3 lastSafeAnchor;
        Vec3 lastHolderPosition;
        long lastVictimCorrectionAt = Long.MIN_VALUE;
        boolean closed;
        long spinStartedAt = -1L;
        boolean spinReal;
        long spinLastT = -1L;

        float spinYaw;
        int spinCharge;
        long tossAt = -1L;
        Vec3 tossVelocity;
        long pendingStrikeAt = -1L;
        int pendingStrikeKind;

        /**
         * True once a spin or toss has begun; strikes, escapes and the timeout toss are then
         * ignored.
         */
        boolean throwing() { return spinStartedAt >= 0L || tossAt >= 0L; }

        GrabSession(UUID id, UUID holder, UUID victim,
                    ResourceKey<net.minecraft.world.level.Level> dimension,
                    long startedAt, Snapshot holderSnapshot, Snapshot victimSnapshot,
                    CombatStatusSnapshot victimStatusSnapshot, int[] escapeKeys) {
            this.id = id;
            this.holder = holder;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.holderSnapshot = holderSnapshot;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // The keys are copied, so later changes to the caller's array do not alter the
            // sequence. An empty or null array becomes a single key 0, so the escape index always
            // has an element to read.
            this.escapeKeys = escapeKeys == null || escapeKeys.length == 0 ? new int[]{0} : escapeKeys.clone();
        }
    }
    /**
     * Follow-up window shared by attacker and victim. In real mode every time field is
     * TempoCombate milliseconds, read through the abrir, entrada, leitura and golpe helpers;
     * otherwise the fields are level ticks. The same object moves through input, travel
     * (pursuitActive), strike (strikeReady) and back to input for each link.
     */
    private static final class LaunchWindow {
        final UUID id;
        final UUID sourceSessionId;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final ChampionsCombatStateS2C.Kind kind;
        long openedAt;
        long visibleUntil;
        long inputAcceptUntil;
        boolean visibleClosed;
        int linksUsed;
        boolean pursuitActive;
        boolean strikeReady;
        long strikeReadyUntil;
        boolean recoveryUsed;
        boolean defensiveUsed;
        final boolean real;
        LaunchWindow(UUID id, UUID sourceSessionId, UUID attacker, UUID victim,
                     ResourceKey<net.minecraft.world.level.Level> dimension,
                     ChampionsCombatStateS2C.Kind kind, long openedAt,
                     int visibleTicks, int acceptTicks, boolean real) {
            this.id = id;
            this.sourceSessionId = sourceSessionId;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.kind = kind;
            this.real = real;
            reopenInput(openedAt, visibleTicks, acceptTicks);
        }

        /**
         * Converts a tick length into the window's units: milliseconds through JanelaReal.ms in
         * real mode, unchanged ticks otherwise.
         */
        long dur(int ticks) { return real ? JanelaReal.ms(ticks) : ticks; }

        /**
         * Opening time: the current milliseconds in real mode, otherwise the level tick passed in.
         */
        long abrir(long agora) { return real ? TempoCombate.agoraMs() : agora; }

        /**
         * Reading for client input: TempoCombate.entradaMs in real mode.
         */
        long entrada(long agora) { return real ? TempoCombate.entradaMs() : agora; }

        /**
         * Reading for expiry and recovery checks: the start of the current tick in milliseconds in
         * real mode.
         */
        long leitura(long agora) { return real ? TempoCombate.inicioDoTickMs() : agora; }

        /**
         * Reading for a strike: TempoCombate.chegadaOuTick of the strike start in real mode.
         */
        long golpe(long agora, long tick) { return real ? TempoCombate.chegadaOuTick(tick) : agora; }
        /**
         * Opened at 100 with 10 visible and 3 grace ticks, the window is visible until 110 and
         * accepts until 113. At least 1 visible tick and no negative grace are used. Reopening
         * clears the visible-closed flag and any pending strike.
         */
        void reopenInput(long openedAt, int visibleTicks, int acceptTicks) {
            this.openedAt = openedAt;
            this.visibleUntil = openedAt + dur(Math.max(1, visibleTicks));
            this.inputAcceptUntil = visibleUntil + dur(Math.max(0, acceptTicks));
            this.visibleClosed = false;
            this.strikeReady = false;
            this.strikeReadyUntil = 0L;
        }
        /**
         * The strike lasts at least 1 unit, and the visible input phase is marked closed so the
         * tick loop does not send a second end.
         */
        void openStrike(long now, int ticks) {
            this.strikeReady = true;
            this.strikeReadyUntil = now + dur(Math.max(1, ticks));
            this.visibleClosed = true;
        }
        /**
         * Input is refused while travelling or while a strike is pending. Real mode checks the
         * accept deadline through JanelaReal.aceita; tick mode passes the opening, visible length
         * and grace to ChampionsDashIntentPolicy.
         */
        boolean acceptsInput(long now) {
            if (real) return !pursuitActive && !strikeReady && JanelaReal.aceita(now, inputAcceptUntil);
            return !pursuitActive && !strikeReady && ChampionsDashIntentPolicy.acceptsInput(now, openedAt,
                    (int) Math.max(1L, visibleUntil - openedAt),
                    (int) Math.max(0L, inputAcceptUntil - visibleUntil));
        }
        /**
         * Recovery is allowed until the strike deadline when a strike is pending, otherwise until
         * the input deadline, and never during travel.
         */
        boolean acceptsRecovery(long now) {
            return !pursuitActive && (strikeReady ? now <= strikeReadyUntil : now <= inputAcceptUntil);
        }
        /**
         * Zero during travel; otherwise time left until the strike or input deadline, whichever
         * phase is current.
         */
        long remaining(long now) {
            if (pursuitActive) return 0L;
            return Math.max(0L, (strikeReady ? strikeReadyUntil : inputAcceptUntil) - now);
        }
        /**
         * True once past visibleUntil, and only until visibleClosed is set.
         */
        boolean visibleExpired(long now) { return !visibleClosed && now > visibleUntil; }
        /**
         * Never expires during travel, so a pursuit that is still moving keeps its window until
         * finishPursuit decides.
         */
        boolean expired(long now) {
            if (pursuitActive) return false;
            return strikeReady ? now > strikeReadyUntil : now > inputAcceptUntil;
        }
    }
    /**
     * A rush pursuit in progress. linkIndex is the link count written to the window at commit, and
     * the reserved amounts are paid at that moment. travelBudget is clamped to 8 to 30 ticks.
     * terminal and the last-result fields exist for the finish log.
     */
    private static final class PursuitState {
        final UUID id;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final boolean vanish;
        final int linkIndex;
        final float reservedStamina;
        final float reservedEnergy;
        final int travelBudget;
        final Vec3 vanishBehind;
        boolean arrived;
        boolean committed;
        boolean visualStarted;
        ApproachTerminal terminal;
        boolean closed;
        ChampionsCombatApproach.Result previousResult;
        ChampionsCombatApproach.Result lastResult;
        double lastDistance;
        Vec3 lastDestination;
        PursuitState(UUID id, UUID attacker, UUID victim,
                     ResourceKey<net.minecraft.world.level.Level> dimension,
                     long startedAt, Snapshot snapshot, boolean vanish,
                     int linkIndex, float reservedStamina, float reservedEnergy,
                     int travelBudget, Vec3 vanishBehind) {
            this.id = id;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            this.vanish = vanish;
            this.linkIndex = linkIndex;
            this.reservedStamina = Math.max(0f, reservedStamina);
            this.reservedEnergy = Math.max(0f, reservedEnergy);
            this.travelBudget = Math.max(8, Math.min(30, travelBudget));
            this.vanishBehind = vanishBehind;
        }
    }
    /**
     * A counter step in progress. It keeps the original melee request to run on arrival, the
     * stamina to pay at commit, a budget clamped to 8 to 30 ticks, and the approach chosen for a
     * perfect or ordinary counter. A null approach falls back to COUNTER_STEP_APPROACH.
     */
    private static final class CounterStepState {
        final UUID id;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final CombatAttackRequestC2S request;
        final float reservedStamina;
        final int travelBudget;
        final boolean perfeito;
        final ChampionsCombatApproach.Parameters approach;
        boolean committed;
        boolean visualStarted;
        ApproachTerminal terminal;
        boolean closed;
        CounterStepState(UUID id, UUID attacker, UUID victim,
                         ResourceKey<net.minecraft.world.level.Level> dimension,
                         long startedAt, Snapshot snapshot,
                         CombatAttackRequestC2S request,
                         float reservedStamina, int travelBudget,
                         boolean perfeito,
                         ChampionsCombatApproach.Parameters approach) {
            this.id = id;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            this.request = request;
            this.reservedStamina = Math.max(0f, reservedStamina);
            this.travelBudget = Math.max(8, Math.min(30, travelBudget));
            this.perfeito = perfeito;
            this.approach = approach == null ? COUNTER_STEP_APPROACH : approach;
        }
    }
}
