/*
 * Runs the server side of Champions close combat: Flow State combos, grabs and throws, follow-up
 * rush and vanish pursuits, parry counter steps, air recovery, defensive vanish and the
 * block-intent latch. Client packets come in through handle, handleDashIntent and noteBlockIntent.
 * Each action checks eligibility, takes a lease from ChampionsCombatCoordinator, reserves
 * resources and registers with ChampionsCombatEngine, whose callback leads back to the matching
 * finish method. Per-entity state lives in static maps keyed by UUID, and onServerTick advances
 * it. Finish methods restore saved physics and status, release leases, start cooldowns and send
 * END packets, and lifecycle events route through clearEntityCombat.
 */
package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.ameaca.AmeacaService;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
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
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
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
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.linhagem.AcaoChampions;
import net.minecraft.server.MinecraftServer;
import com.dragonminez.champions.fight.reactions.HitReactions;
import java.util.ArrayList;
import net.minecraftforge.event.TickEvent;
import com.dragonminez.common.numeric.ChampionsPostureService;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import java.util.EnumSet;
import java.util.Optional;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.network.ChampionsCombatStatusS2C;
import com.dragonminez.champions.network.ChampionsCooldownSnapshotS2C;
import com.dragonminez.champions.network.ChampionsFlowTeleportS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import com.dragonminez.champions.transformation.TransformationPresentationService;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;
import java.util.Collection;
import java.util.LinkedHashSet;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Result of a dash key press. Only NOT_APPLICABLE has claimsInput false, which tells the
	 * caller this service did not handle the dash. BUFFERED, ACCEPTED and REJECTED all claim the
	 * input, so a refused pursuit still consumes the key press.
	 */
	public enum DashIntentResult {
		NOT_APPLICABLE(false), BUFFERED(true), ACCEPTED(true), REJECTED(true);
		private final boolean claimsInput;

		DashIntentResult(boolean claimsInput) {
			this.claimsInput = claimsInput;
		}

		public boolean claimsInput() {
			return claimsInput;
		}
	}

	/**
	 * One exact-mode resource hold per player, kept in EXACT_RESOURCE_RESERVATIONS. The
	 * constructor turns null into zero and clamps negatives to zero, so stored amounts are never
	 * negative. payResources deducts these BigDecimal amounts in place of the float costs and then
	 * sets paid. refundResources returns a reservation only when paid is set, so nothing that was
	 * never charged can be refunded.
	 */
	private static final class ExactResourceReservation {
		final BigDecimal stamina;
		final BigDecimal energy;
		boolean paid;

		ExactResourceReservation(BigDecimal stamina, BigDecimal energy, boolean paid) {
			this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
			this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
			this.paid = paid;
		}
	}

	/**
	 * Counter window opened for a player defender after a parry. expiresAt ends the visible window
	 * and graceExpiresAt extends acceptance for late packets. visibleClosed records that the tick
	 * loop has already sent FOLLOWUP_END, so that packet goes out once even though the entry stays
	 * in the map until its grace ends.
	 */
	private static final class ParryFollowup {
		final UUID id;
		final UUID attacker;
		final long openedAt;
		final long expiresAt;
		boolean visibleClosed;

		ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt) {
			this.id = id;
			this.attacker = attacker;
			this.openedAt = openedAt;
			this.expiresAt = expiresAt;
		}

		// Late counter packets are still accepted for a configurable number of ticks after the window closes.
		long graceExpiresAt() {
			CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
			// Example: expiresAt 1000 with a configured grace of 3 gives 1003. A negative grace
			// counts as 0, so the result is never earlier than expiresAt.
			return expiresAt + Math.max(0, combat.followupPacketGraceTicks());
		}
	}

	/**
	 * A victim released from a grab with throw velocity. finishGrab stores it under the victim's
	 * UUID and tickThrow advances it. previous is the position sampled on the last tick, so each
	 * tick checks the segment from there to the current position for blocks and bystanders. The
	 * two snapshots restore the victim when the throw lands, expires or is cut short.
	 */
	private static final class ThrowState {
		final UUID victim;
		final UUID holder;
		final ResourceKey<Level> dimension;
		final long startedAt;
		Vec3 previous;
		final Snapshot victimSnapshot;
		final CombatStatusSnapshot victimStatusSnapshot;
		final UUID sessionId;

		ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous,
				   Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
			this.victim = victim;
			this.holder = holder;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.previous = previous;
			this.victimSnapshot = victimSnapshot;
			this.victimStatusSnapshot = victimStatusSnapshot;
			this.sessionId = sessionId == null ? new UUID(0, 0) : sessionId;
		}
	}

	/**
	 * A dash pressed during an eligible source session, before any launch window exists. It is
	 * kept until expiresAt. consumePendingDashIntentFor runs it when openPursuitWindow opens a
	 * window whose sourceSessionId equals sourceSession, and discards it on a mismatch or after
	 * expiry. dimension lets cleanupPendingDashIntents drop it after the player changes dimension.
	 */
	private static final class PendingDashIntent {
		final UUID player;
		final UUID sourceSession;
		final boolean backwards;
		final ResourceKey<Level> dimension;
		final long capturedAt;
		final long expiresAt;

		PendingDashIntent(UUID player, UUID sourceSession, boolean backwards, ResourceKey<Level> dimension,
						  long capturedAt, long expiresAt) {
			this.player = player;
			this.sourceSession = sourceSession;
			this.backwards = backwards;
			this.dimension = dimension;
			this.capturedAt = capturedAt;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Per-attacker state for a counter step, the approach a defender makes toward the attacker
	 * after a parry. reservedStamina is paid on the first valid moving tick, which sets committed.
	 * request is replayed through ChampionsMeleeAuthority on arrival. closed makes
	 * finishCounterStep run only once per step.
	 */
	private static final class CounterStepState {
		final UUID id;
		final UUID attacker;
		final UUID victim;
		final ResourceKey<Level> dimension;
		final long startedAt;
		final Snapshot snapshot;
		final CombatAttackRequestC2S request;
		final float reservedStamina;
		final int travelBudget;
		boolean committed;
		boolean visualStarted;
		ApproachTerminal terminal;
		boolean closed;
		CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension,
		                 long startedAt, Snapshot snapshot, CombatAttackRequestC2S request,
		                 float reservedStamina, int travelBudget) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.request = request;
			this.reservedStamina = Math.max(0f, reservedStamina);
			// The travel budget is clamped to 8..30 ticks. A requested 5 becomes 8 and 40 becomes
			// 30, which bounds how long tickCounterStep lets the approach run before it ends with
			// TIMEOUT.
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
		}
	}

	/**
	 * Post-launch recovery for a victim, created by recoverAir (reactionRecovery) or
	 * defensiveVanish (teleported). It holds the victim's AIR_RECOVERY lease until durationTicks
	 * pass. The two flags tell finishRecovery whether to cancel the hit reaction or restore the
	 * saved physics snapshot.
	 */
	private static final class RecoveryState {
		final UUID id;
		final UUID entity;
		final ResourceKey<Level> dimension;
		final long startedAt;
		final Snapshot snapshot;
		final int durationTicks;
		Vec3 destination;
		boolean teleported;
		boolean reactionRecovery;
		boolean closed;

        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // A duration of 0 or less becomes 1, so the timeout test elapsed > durationTicks
            // cannot fire on the starting tick.
            this.durationTicks = Math.max(1, durationTicks);
        }
	}

	/**
	 * Flow sessions by participant. Only the initiator is mapped until connectFlow makes contact;
	 * the target then maps to the same object. finishFlow removes both keys with remove(key,
	 * value), so a newer session stored under the same UUID is left alone.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    /**
     * Grab sessions, mapped under both holder and victim from the start. This is why the tick and
     * shutdown loops iterate over distinct(values): each session is then visited once, not twice.
     */
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    /**
     * Active throws keyed by victim UUID. A victim can leave this map before impact through
     * recoverAir, defensiveVanish, zanzokenAccept or ameacaPagarEsquiva; each of them restores the
     * saved status itself.
     */
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
	/**
	 * Highest packet sequence accepted per player, used by acceptSequence. It is removed on
	 * logout, dimension change and respawn, so a client counter that starts over from a low number
	 * is accepted again.
	 */
	private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
	private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
	/**
	 * Level game time until which a recent block press still counts as block intent (press tick
	 * plus 4). startGrab accepts it as evidence of blocking. Every 32 server ticks the tick loop
	 * removes entries whose player is offline or whose deadline has passed.
	 */
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	/**
	 * Latch set when a grab starts or ends while the holder still holds block. While it is set,
	 * isBlockSuppressed refuses new blocking and startGrab rejects with grab_block_required, until
	 * a block release clears it.
	 */
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	/**
	 * Players whose block key is currently down, as reported by noteBlockIntent. Cleared by a
	 * release packet, by a refused press and by acknowledgeBlockRelease.
	 */
	private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
	/**
	 * Earliest server tick, on the same counter noteBlockIntent reads as serverNow, at which block
	 * may engage again after a grab finished with block held. Unlike most deadlines here it is not
	 * measured in level game time.
	 */
	private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
	private static final long BLOCK_REACTIVATION_GRACE_TICKS = 3L;
    /**
     * Deadline maps passed to ChampionsCombatCooldowns together with a string key. Values are
     * level game times, and clearExpiredNpcCooldowns removes passed entries every 32 server ticks.
     */
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
	/**
	 * Two callers pass this map to ChampionsCombatCooldowns.start: applyControlRecovery under the
	 * key ChampionsControlRecovery, and the follow-up endings under ChampionsFollowup.
	 */
	private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
	/**
	 * Open parry counter windows per defender. An entry stays past its visible end until
	 * graceExpiresAt, and then the tick loop removes it.
	 */
	private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
    /**
     * Each launch window is stored under both attacker and victim UUIDs as one shared object, so
     * input from either side finds the same state. removeLaunchWindow clears both keys.
     */
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
	/**
	 * At most one buffered dash per player. Further taps are ignored while the stored one is still
	 * live.
	 */
	private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
	/**
	 * Travelling rush pursuits by attacker. Vanish pursuits resolve at once in
	 * relocateVanishPursuit and are not stored here.
	 */
	private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
	private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
	private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
	/**
	 * Per-player record of the last cooldown snapshot: the server tick it was sent, its text
	 * fingerprint and the canonical remaining values. syncCooldownSnapshot uses them to skip
	 * duplicate sends within a tick and to set each entry's start flag.
	 */
	private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
	private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();
    /**
     * Map sizes last logged by the watchdog. A change is logged at the next 20-tick check instead
     * of waiting for the 200-tick heartbeat.
     */
    private static String lastWatchdogFingerprint = "";

	private static final int FLOW_APPROACH_TICKS = 12;
	private static final int FLOW_EXCHANGE_TICKS = 28;
	private static final int FLOW_FINISHER_TICKS = 8;
	private static final int FLOW_MAX_TICKS = 120;
	/**
	 * Approach parameters in constructor order: acceleration, max speed, standoff, arrival
	 * distance, max distance, as flowApproachParameters reads them back. A rush stops 2.4 blocks
	 * from the victim. The same values feed approachTravelBudget and LinhagemServico.perseguicao.
	 */
	private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH =
			new ChampionsCombatApproach.Parameters(0.32, 1.35, 2.4, 0.12, 40.0);
	private static final double VANISH_REAR_DISTANCE = 1.3;
	private static final double VANISH_REAR_FALLBACK_DISTANCE = 1.6;
	private static final double VANISH_REAR_MAX_DISTANCE = 2.4;
	/**
	 * The grab approach stops 0.55 blocks away. Its max distance of 12 is the range beyond which
	 * tickGrab calls a startup whiff.
	 */
	private static final ChampionsCombatApproach.Parameters GRAB_APPROACH =
			new ChampionsCombatApproach.Parameters(0.4, 1.15, 0.55, 0.16, 12.0);
	/**
	 * Flow dash standoff of 1.3 blocks. tickFlowDash raises it for wide bodies, and
	 * flowApproachParameters scales it when the combat clock runs several steps per tick.
	 */
	private static final ChampionsCombatApproach.Parameters FLOW_APPROACH =
			new ChampionsCombatApproach.Parameters(0.30, 1.25, 1.3, 0.12, 24.0);
    /**
     * Counter step parameters. maxDistance 24 is also the range check in beginCounterStep, and the
     * standoff 1.55 is where tickCounterStep stops the step.
     */
    private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH = new ChampionsCombatApproach.Parameters(0.42, 1.40, 1.55, 0.14, 24.0);
	private static final double GRAB_CONTACT_MARGIN = 0.2;
	private static final int GRAB_ARRIVAL_GRACE_TICKS = 2;
	private static final int GRAB_VICTIM_CORRECTION_INTERVAL_TICKS = 10;

	private ChampionsCombatService() {
	}

	/**
	 * Routes a dash key press. A reverse input goes to AmeacaService first. An open launch window
	 * then decides: a rush or vanish pursuit for its attacker, Zanzoken or a defensive vanish for
	 * its victim. With no window, a dash made during an eligible coordinator state is buffered for
	 * the window that session may open. Non-finite input or a player who fails the opening checks
	 * yields NOT_APPLICABLE.
	 */
	public static DashIntentResult handleDashIntent(ServerPlayer player, float xInput, float zInput) {
		if (player == null || !player.m_6084_() || player.m_5833_()
				|| !Float.isFinite(xInput) || !Float.isFinite(zInput)) {
			return DashIntentResult.NOT_APPLICABLE;
		}
		long now = player.m_9236_().m_46467_();
		// Only a clear reverse input counts as backwards; it gives Ameaca the first claim.
		boolean backwards = zInput < -0.5F;
		if (backwards) {
			// A non-null result from AmeacaService ends routing here. A null result falls through
			// to the launch-window logic with backwards still true.
			DashIntentResult ameacaDirection = AmeacaService.rotaDoDash(player);
			if (ameacaDirection != null) {
				return ameacaDirection;
			}
		}
		// The lookup uses this player's UUID. Since each window is stored under both participants,
		// the role checks below decide which side pressed the key.
		LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
				"dash intent player=%s x=%.2f z=%.2f backwards=%s window=%s windowKind=%s active=%s",
				player.m_20148_(), xInput, zInput, backwards,
				window == null ? null : window.id, window == null ? null : window.kind,
				window != null && window.pursuitActive);
		// A window in a different dimension is treated as absent, so routing drops to the
		// lease-based buffering below.
		if (window != null && player.m_9236_().m_46472_().equals(window.dimension)) {
			// The attacker of an open launch window rushes or vanishes toward the victim.
			if (window.attacker.equals(player.m_20148_())) {
				// Stagger returns NOT_APPLICABLE and leaves the press unclaimed. Fusion body
				// control returns REJECTED and claims it.
				if (ChampionsStagger.blocksOffense(player)) {
					return DashIntentResult.NOT_APPLICABLE;
				}
				if (FusionControls.body(player)) {
					return DashIntentResult.REJECTED;
				}
				// windowAcceptedInput is only logged; pursueLeased checks acceptsInput again. The
				// target id passed to pursue comes from the window victim, not from the client.
				boolean windowAcceptedInput = window.acceptsInput(now);
				boolean accepted = pursue(player, entityId(player.m_284548_(), window.victim), backwards);
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
						"dash route=%s player=%s session=%s target=%s tick=%d windowAccept=%s active=%s stunned=%s result=%s",
						backwards ? "VANISH" : "RUSH", player.m_20148_(), window.id, window.victim, now,
						windowAcceptedInput, window.pursuitActive, isDashStunned(player),
						accepted ? "accepted" : "rejected");
				return accepted ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
			}

			// The victim may only answer with a reverse dash: Zanzoken once the pursuit is under way,
			// a defensive vanish before that.
			if (window.victim.equals(player.m_20148_()) && backwards) {
				// Once a pursuit is travelling or a strike is pending, the reverse dash becomes a
				// Zanzoken defense tied to the window id. Before that point it is a defensive
				// vanish.
				if (window.pursuitActive || window.strikeReady) {
					boolean zanzoken = ZanzokenDefense.defend(player, living(player.m_284548_(), window.attacker), window.id);
					ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
							"dash route=ZANZOKEN player=%s session=%s attacker=%s tick=%d active=%s strike=%s result=%s",
							player.m_20148_(), window.id, window.attacker, now,
							window.pursuitActive, window.strikeReady, zanzoken ? "accepted" : "rejected");
					return zanzoken ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
				}
				// These two values are computed only for the debug line. defensiveVanish makes its
				// own checks.
				boolean windowAcceptedInput = window.acceptsInput(now);
				boolean reactionStunned = isDashStunned(player);
				boolean accepted = defensiveVanish(player);
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
						"dash route=DEFENSIVE_VANISH player=%s session=%s attacker=%s tick=%d windowAccept=%s stunned=%s result=%s",
						player.m_20148_(), window.id, window.attacker, now,
						windowAcceptedInput, reactionStunned, accepted ? "accepted" : "rejected");
				return accepted ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
			}
			// Any other press by a window participant, such as the victim's forward dash, is
			// reported as unclaimed.
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
					"dash route=VANILLA player=%s session=%s reason=victim_plain_r tick=%d",
					player.m_20148_(), window.id, now);
			return DashIntentResult.NOT_APPLICABLE;
		}

		// No usable window: the press is buffered only if the player holds a coordinator lease in
		// one of the states that can lead to a launch window.
		ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
		if (lease == null || !eligibleFollowupSource(lease.state())) {
			return DashIntentResult.NOT_APPLICABLE;
		}
		// Only the first tap is buffered until it expires; later ones do not replace it.
		PendingDashIntent current = PENDING_DASH_INTENTS.get(player.m_20148_());
		// Example: a tap at tick 100 with a 6-tick buffer expires at 106. A second tap at 103
		// returns BUFFERED and changes neither the direction nor the stored session.
		if (current != null && current.expiresAt > now) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
					"dash duplicate-buffer ignored player=%s existingSession=%s newSession=%s tick=%d expires=%d",
					player.m_20148_(), current.sourceSession, lease.session(), now, current.expiresAt);
			return DashIntentResult.BUFFERED;
		}
		// The intent records the lease session id, so only a window opened by that same session
		// can consume it.
		current = new PendingDashIntent(player.m_20148_(), lease.session(), backwards,
				player.m_9236_().m_46472_(), now, now + followupInputBufferTicks(player));
		PENDING_DASH_INTENTS.put(player.m_20148_(), current);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
				"dash buffered route=%s player=%s sourceSession=%s state=%s tick=%d expires=%d",
				backwards ? "VANISH" : "RUSH", player.m_20148_(), lease.session(), lease.state(), now, current.expiresAt);
		return DashIntentResult.BUFFERED;
	}

	/**
	 * Buffer length for a pending dash: the configured followupInputBufferTicks, with negatives
	 * clamped to 0. With 0 the intent expires on its capture tick, because
	 * consumePendingDashIntentFor discards any intent whose expiresAt is not after now.
	 */
	private static int followupInputBufferTicks(ServerPlayer player) {
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		int authoredGrace = Math.max(0, combat.followupInputBufferTicks());
		return authoredGrace;
	}

	/**
	 * The player counts as stunned when the STUN effect is present or the stats capability reports
	 * stunned. A missing capability counts as not stunned on that half of the test.
	 */
	private static boolean isDashStunned(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		return player.m_21023_(MainEffects.STUN.get())
				|| StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(StatsData::isStunned)
				.orElse(false);
	}

	/**
	 * Coordinator states whose session may end by opening a launch window, so a dash pressed
	 * during them is worth buffering.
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
	 * Hold length in ticks, fixed at 80. tickGrab scales it per pair with
	 * LinhagemServico.fatorAgarrao for the timeout toss, engine registrations allow 60 ticks
	 * beyond it, and progress packets count down from it.
	 */
	private static int grabMaxTicks() {
		return Math.max(1, 80);
	}

	/**
	 * Float Flow stamina cost: the larger of the flat cost and the percentage of max stamina.
	 * Example: flat 10, percent 0.05 and max 400 give max(10, 20) = 20. Missing stats or config
	 * return Float.MAX_VALUE; canPayResources then refuses on the missing stats instead of
	 * treating Flow as free.
	 */
	private static float flowStaminaCost(StatsData stats, CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return Float.MAX_VALUE;
		}
		return Math.min(Float.MAX_VALUE, Math.max(combat.flowStaminaCost(),
				stats.getMaxStamina() * combat.flowStaminaCostPercent()));
	}

	/**
	 * Energy twin of flowStaminaCost, with the same flat-versus-percentage maximum and the same
	 * Float.MAX_VALUE result when input is missing.
	 */
	private static float flowEnergyCost(StatsData stats, CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return Float.MAX_VALUE;
		}
		return Math.min(Float.MAX_VALUE, Math.max(combat.flowEnergyCost(),
				stats.getMaxEnergy() * combat.flowEnergyCostPercent()));
	}

	/**
	 * Exact percentage of a maximum. A null maximum, or a non-finite or negative percent, yields
	 * zero instead of throwing, so callers can take max() against a flat floor.
	 */
	private static BigDecimal exactMaxPercent(BigDecimal maximum, double percent) {
		if (maximum == null || !Double.isFinite(percent) || percent < 0.0D) {
			return BigDecimal.ZERO;
		}
		return maximum.multiply(BigDecimal.valueOf(percent));
	}

	/**
	 * BigDecimal twin of flowStaminaCost. Unlike the float version it returns zero on missing
	 * input. reserveExactResources refuses null stats by itself, so this zero does not make Flow
	 * free.
	 */
	private static BigDecimal exactFlowStaminaCost(StatsData stats,
												   CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal floor = BigDecimal.valueOf(Math.max(0.0D, combat.flowStaminaCost()));
		return floor.max(exactMaxPercent(stats.getMaxStaminaExact(), combat.flowStaminaCostPercent()));
	}

	private static BigDecimal exactFlowEnergyCost(StatsData stats,
												  CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal floor = BigDecimal.valueOf(Math.max(0.0D, combat.flowEnergyCost()));
		return floor.max(exactMaxPercent(stats.getMaxEnergyExact(), combat.flowEnergyCostPercent()));
	}

	/**
	 * Exact grab stamina: grabStaminaMinimum as a floor against the configured percentage of exact
	 * max stamina.
	 */
	private static BigDecimal exactGrabStaminaCost(StatsData stats,
												   CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal floor = BigDecimal.valueOf(Math.max(0.0D, combat.grabStaminaMinimum()));
		return floor.max(exactMaxPercent(stats.getMaxStaminaExact(), combat.grabStaminaCostPercent()));
	}

	/**
	 * Exact pursuit stamina: the flat rush or vanish cost times the link multiplier. Example: a
	 * vanish cost of 12 on a second link with multiplier 1.5 gives 18. A negative or non-finite
	 * multiplier gives zero.
	 */
	private static BigDecimal exactPursuitStaminaCost(CombatConfig.ChampionsCombatConfig combat,
													  boolean vanish, float cooldownMultiplier) {
		if (combat == null || !Float.isFinite(cooldownMultiplier) || cooldownMultiplier < 0.0F) {
			return BigDecimal.ZERO;
		}
		double base = vanish
				? combat.followupVanishStaminaCost()
				: combat.followupRushStaminaCost();
		return BigDecimal.valueOf(Math.max(0.0D, base))
				.multiply(BigDecimal.valueOf(cooldownMultiplier));
	}

	/**
	 * Only vanish pursuits cost energy: a percentage of exact max energy times the link
	 * multiplier. Rushes return zero here.
	 */
	private static BigDecimal exactPursuitEnergyCost(StatsData stats,
													 CombatConfig.ChampionsCombatConfig combat,
													 boolean vanish, float cooldownMultiplier) {
		if (!vanish || stats == null || combat == null
				|| !Float.isFinite(cooldownMultiplier) || cooldownMultiplier < 0.0F) {
			return BigDecimal.ZERO;
		}
		return exactMaxPercent(stats.getMaxEnergyExact(), combat.followupVanishEnergyPercent())
				.multiply(BigDecimal.valueOf(cooldownMultiplier));
	}

	/**
	 * Exact counter step stamina, floored at parryFollowupStaminaMinimum. It matches the float
	 * formula used in beginCounterStep.
	 */
	private static BigDecimal exactCounterStaminaCost(StatsData stats,
													  CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal floor = BigDecimal.valueOf(Math.max(0.0D, combat.parryFollowupStaminaMinimum()));
		return floor.max(exactMaxPercent(stats.getMaxStaminaExact(), combat.parryFollowupStaminaPercent()));
	}


	/**
	 * Entry point for combat action packets. The gates run in order: null check, strictly
	 * increasing sequence, active cinematic, downed-state check for the action, region guards that
	 * may end a stale flow or grab, stagger for offensive actions, and a filter that admits only
	 * flow inputs during a flow. Only then is the action dispatched.
	 */
	public static void handle(ServerPlayer player, ChampionsCombatActionC2S message) {
		if (player == null || message == null || message.action() == null) {
			ChampionsGrabDebug.server("packet ignored: null player/message/action");
			return;
		}
		// The sequence is checked before every other gate, so a packet dropped by a later gate
		// still uses up its number and a replay of it is refused.
		if (!acceptSequence(player, message.sequence())) {
			ChampionsGrabDebug.server("packet ignored: sequence rejected player=%s action=%s sequence=%d target=%d previousOrInvalid=true",
					player.m_20148_(), message.action(), message.sequence(), message.targetEntityId());
			return;
		}
		if (ChampionsCinematicService.isActive(player)) {
			return;
		}
		// The action itself decides whether downed or grounded state forbids it; both flags are
		// passed in.
		if (message.action() != null && message.action().blockedByDownedState(
				ChampionsCombatEligibility.blocksDownedOffense(player),
				ChampionsCombatEligibility.blocksGroundedActions(player))) {
			return;
		}
		// The sender's own flow and grab are checked again first. A guard finishes the session
		// when a participant is missing, the initiator or holder is downed, or the pair is no
		// longer targetable, so the action below sees the cleaned-up state.
		FlowSession flow = FLOW_BY_ENTITY.get(player.m_20148_());
		if (flow != null) {
			guardFlowRegion(player.m_20194_(), flow);
		}
		GrabSession grab = GRAB_BY_ENTITY.get(player.m_20148_());
		if (grab != null) {
			guardGrabRegion(player.m_20194_(), grab);
		}
		// Stagger blocks only starts, strikes, throws and pursuits. Defensive and release actions
		// such as BLOCK_RELEASE, GRAB_ESCAPE_KEY and AIR_RECOVERY still pass.
		if (ChampionsStagger.blocksOffense(player)) {
			switch (message.action()) {
				case FLOW_START, GRAB_ATTEMPT, GRAB_STRIKE, THROW_START, THROW_RELEASE,
					 PURSUIT, PURSUIT_RUSH, PURSUIT_VANISH -> {
					return;
				}
				default -> {
				}
			}
		}
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
				"packet received player=%s action=%s sequence=%d target=%d grab=%s block=%s using=%s",
				player.m_20148_(), message.action(), message.sequence(), message.targetEntityId(),
				describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())), player.m_21254_(), player.m_6117_());
		// While a flow is running only flow inputs and block release get through.
		if (isFlowActive(player)
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_PULSE
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_RHYTHM
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_FINISHER
				&& message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE) {
			return;
		}
		// PURSUIT and PURSUIT_RUSH both rush. GRAB_ESCAPE_KEY carries the pressed key in the
		// target id field; the older GRAB_BREAKOUT form is only logged.
		switch (message.action()) {
			case FLOW_START -> startFlow(player, message.targetEntityId());
			case GRAB_ATTEMPT -> startGrab(player, message.targetEntityId());
			case GRAB_STRIKE -> strikeGrab(player);
			case THROW_START -> startThrowCharge(player);
			case THROW_RELEASE -> releaseThrow(player);
			case PURSUIT -> pursue(player, message.targetEntityId(), false);
			case PURSUIT_RUSH -> pursue(player, message.targetEntityId(), false);
			case PURSUIT_VANISH -> pursue(player, message.targetEntityId(), true);
			case FLOW_PULSE -> pulseFlow(player);
			case FLOW_RHYTHM -> flowRhythm(player, message.targetEntityId());
			case FLOW_FINISHER -> flowFinisherChoice(player, message.targetEntityId());
			case GRAB_BREAKOUT -> breakoutGrab(player, message.sequence());
			case CLASH_PULSE -> SuperDashService.handleClashPulse(player, message.sequence());
			case AIR_RECOVERY -> recoverAir(player);
			case DEFENSIVE_VANISH -> defensiveVanish(player);
			case BLOCK_RELEASE -> acknowledgeBlockRelease(player);
			case COMBAT_BURST -> CombatBurstService.request(player);
			case GRAB_ESCAPE_KEY -> breakoutGrab(player, message.targetEntityId(), message.sequence());
			default -> {
			}
		}
	}

	/**
	 * True while the entity is mapped, which includes the initiator's dash before contact.
	 * finishFlow removes closed sessions from the map.
	 */
	public static boolean isFlowActive(Entity entity) {
		return entity != null && FLOW_BY_ENTITY.containsKey(entity.m_20148_());
	}

	/**
	 * Decides whether a hit from attacker to target may go through during a flow. Entities not in
	 * an open, connected flow are allowed. The initiator's hit on its partner is authorized only
	 * while a beat is set and the gateway is unclaimed; claiming sets gatewayClaimed, so each beat
	 * authorizes one hit. FlowRules.allowsDamage decides for other roles and pairs.
	 */
	public static boolean claimFlowDamage(LivingEntity attacker, LivingEntity target) {
		if (attacker == null) return true;
		FlowSession session = FLOW_BY_ENTITY.get(attacker.m_20148_());
		if (session == null || session.closed || !session.contact) return true;
		FlowRules.Role role = FlowRules.roleOf(attacker.m_20148_(), session.first, session.second, true);
		boolean inPair = target != null && (role == FlowRules.Role.INITIATOR
				? session.second : session.first).equals(target.m_20148_());
		boolean authorized = role == FlowRules.Role.INITIATOR && inPair
				&& session.damageAuthorizationBeat > 0 && !session.gatewayClaimed;
		if (!FlowRules.allowsDamage(true, role, inPair, authorized, false)) return false;
		if (authorized) session.gatewayClaimed = true;
		return true;
	}

	/**
	 * Stores the DamageSource of the hit that claimed the gateway. blocksFlowDamage can then
	 * recognise that exact source object by identity.
	 */
	public static void flowDamageSource(LivingEntity attacker, DamageSource source) {
		FlowSession session = attacker == null ? null : FLOW_BY_ENTITY.get(attacker.m_20148_());
		if (session != null && session.gatewayClaimed) session.damageSource = source;
	}

	/**
	 * Event-level check: finds the flow of the source's actor and blocks damage that FlowRules
	 * does not allow. Only the source stored by flowDamageSource counts as authorized. direct is
	 * true when the source has no separate direct entity or that entity is the actor itself.
	 */
	public static boolean blocksFlowDamage(DamageSource source, LivingEntity target) {
		Entity actor = source == null ? null : source.m_7639_();
		FlowSession session = actor == null ? null : FLOW_BY_ENTITY.get(actor.m_20148_());
		if (session == null || session.closed || !session.contact) return false;
		FlowRules.Role role = FlowRules.roleOf(actor.m_20148_(), session.first, session.second, true);
		boolean inPair = target != null && (role == FlowRules.Role.INITIATOR
				? session.second : session.first).equals(target.m_20148_());
		boolean authorized = role == FlowRules.Role.INITIATOR && inPair && source == session.damageSource;
		boolean direct = source.m_7640_() == null || source.m_7640_() == actor;
		return !FlowRules.allowsDamage(true, role, inPair, authorized, direct);
	}

	/**
	 * Cancels the LivingAttackEvent at highest priority whenever blocksFlowDamage says so, before
	 * lower-priority listeners see it. It returns early on levels where m_5776_ is true.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void flowAttackGate(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().m_5776_() || !blocksFlowDamage(event.getSource(), event.getEntity())) return;
		event.setCanceled(true);
	}

	/**
	 * True only for the second participant, after contact, while the session is open.
	 */
	public static boolean isFlowVictim(Entity entity) {
		if (entity == null) return false;
		FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
		return session != null && entity.m_20148_().equals(session.second) && session.contact && !session.closed;
	}

	/**
	 * True for the first participant from the moment the session is mapped, before contact.
	 */
	public static boolean isFlowInitiator(Entity entity) {
		if (entity == null) return false;
		FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
		return session != null && entity.m_20148_().equals(session.first) && !session.closed;
	}

	/**
	 * True for holder and victim from the start of the grab, including the approach before
	 * connection.
	 */
	public static boolean isGrabActive(Entity entity) {
		return entity != null && GRAB_BY_ENTITY.containsKey(entity.m_20148_());
	}

	/**
	 * Both entities must share a level, map to the same grab session object and be in its
	 * dimension, and pass GrabPushPolicy.attachedPair for the session's holder, victim, connected
	 * and closed values.
	 */
	public static boolean isConnectedGrabPair(Entity first, Entity second) {
		if (first == null || second == null || first.m_9236_() != second.m_9236_()) {
			return false;
		}
		GrabSession session = GRAB_BY_ENTITY.get(first.m_20148_());
		return session != null
				&& GRAB_BY_ENTITY.get(second.m_20148_()) == session
				&& first.m_9236_().m_46472_().equals(session.dimension)
				&& GrabPushPolicy.attachedPair(first.m_20148_(), second.m_20148_(),
				session.holder, session.victim, session.connected, session.closed);
	}

	/**
	 * Requires connected, so a victim still being approached during grab startup is not treated as
	 * held.
	 */
	public static boolean isGrabVictim(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
		return session != null
				&& session.connected
				&& session.victim.equals(entity.m_20148_())
				&& !session.closed;
	}

	/**
	 * Covers both held victims and victims with a pending ThrowState.
	 */
	public static boolean ownsGrabStrikeLock(LivingEntity entity) {
		return isGrabVictim(entity) || entity != null && THROWS.containsKey(entity.m_20148_());
	}

	/**
	 * True only for the victim of an unexpired FOLLOW_UP window in the same dimension. The
	 * attacker, whose UUID maps to the same window, gets false.
	 */
	public static boolean isFollowUpVictim(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
		return window != null
				&& window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& window.victim.equals(entity.m_20148_())
				&& entity.m_9236_().m_46472_().equals(window.dimension)
				&& !window.expired(entity.m_9236_().m_46467_());
	}

	/**
	 * Includes the grace after the visible end, matching what beginCounterStep accepts.
	 */
	public static boolean hasCounterWindow(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ParryFollowup window = PARRY_FOLLOWUPS.get(player.m_20148_());
		return window != null && player.m_9236_().m_46467_() <= window.graceExpiresAt();
	}

	/**
	 * Starts the ChampionsControlRecovery cooldown for the given number of game ticks in
	 * CONTROL_RECOVERY; zero or negative ticks do nothing. Players also get a combat status sync,
	 * so their client learns of it at once.
	 */
	public static void applyControlRecovery(LivingEntity entity, int ticks) {
		if (entity == null || ticks <= 0) {
			return;
		}
		long now = entity.m_9236_().m_46467_();
		ChampionsCombatCooldowns.start(entity, "ChampionsControlRecovery",
				ticks, CONTROL_RECOVERY, now);
		if (entity instanceof ServerPlayer player) {
			syncCombatStatus(player);
		}
	}

	/**
	 * Remaining ticks of that recovery, or 0 for null.
	 */
	public static int controlRecoveryRemaining(LivingEntity entity) {
		if (entity == null) return 0;
		return ChampionsCombatCooldowns.remaining(entity, "ChampionsControlRecovery",
				CONTROL_RECOVERY, entity.m_9236_().m_46467_());
	}

	/**
	 * Opens a parry counter window for a player defender against a live attacker in the same
	 * level. It does nothing when the feature is off, the defender is busy or
	 * ArmasCompat.contraPassoCede returns true. An earlier window is first closed with
	 * FOLLOWUP_END; then a new session id is stored and COUNTER_WINDOW is sent with the window
	 * length.
	 */
	public static void openParryFollowup(LivingEntity defender, LivingEntity attacker) {
		if (!(defender instanceof ServerPlayer player) || attacker == null || !attacker.m_6084_()
				|| defender.m_9236_() != attacker.m_9236_()) {
			return;
		}
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		if (!combat.parryFollowupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			return;
		}
		if (ArmasCompat.contraPassoCede(player)) return;
		long now = player.m_9236_().m_46467_();
		ParryFollowup previous = PARRY_FOLLOWUPS.get(player.m_20148_());
		if (previous != null) {
			closeParryFollowup(player, previous);
		}
		UUID sessionId = UUID.randomUUID();
		// The window length is the configured ticks plus a lineage bonus. Example: 8 configured
		// plus 2 extra, opened at tick 500, expires at 510.
		int linhagemJanela = combat.parryFollowupWindowTicks()
				+ LinhagemServico.janelaContraExtra(player, attacker);
		PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(sessionId, attacker.m_20148_(),
				now, now + linhagemJanela));
		sendState(player, attacker, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
				ChampionsCombatStateS2C.Phase.COUNTER_WINDOW,
				linhagemJanela, sessionId);
	}

	/**
	 * Starts a counter step from a melee request that carries the counter session id. It needs an
	 * open window with that exact id, empty hands, the grace not passed, no busy lease, a valid
	 * visible target within 24 blocks, no counter cooldown and enough stamina. It then leases both
	 * entities under the window id, registers the engine session and begins the approach. Each
	 * refusal is logged with a fallback reason.
	 */
	public static boolean beginCounterStep(ServerPlayer player, CombatAttackRequestC2S request) {
		if (player == null || request == null || ChampionsCombatEligibility.blocksDownedOffense(player)) {
			return false;
		}
		ParryFollowup window = PARRY_FOLLOWUPS.get(player.m_20148_());
		long now = player.m_9236_().m_46467_();
		UUID requestedSession = request.getCounterSessionId();
		if (window == null) {
			if (requestedSession != null) {
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
						"request ignored reason=no_window session=%s", requestedSession);
			}
			return false;
		}
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
				"request player=%s session=%s requestedSession=%s now=%d expires=%d grace=%d combo=%d sequence=%d",
				player.m_20148_(), window.id, requestedSession, now, window.expiresAt,
				window.graceExpiresAt(), request.getComboCount(), request.getInputSequence());
		// A request without this window's session id never starts the step, even while the window
		// is open.
		if (requestedSession == null || !window.id.equals(requestedSession)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=session_mismatch expected=%s received=%s",
					window.id, requestedSession);
			return false;
		}
		// The counter step is unarmed only: both hands must be free.
		if (!player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)) {
			return false;
		}
		// Expiry closes the window. A busy lease leaves it open and only refuses this request.
		if (now > window.graceExpiresAt() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			if (now > window.graceExpiresAt()) {
				closeParryFollowup(player, window);
			}
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=%s",
					now > window.graceExpiresAt() ? "window_expired" : "lease_busy");
			return false;
		}
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		ServerLevel level = player.m_284548_();
		LivingEntity target = living(level, window.attacker);
		// Any target failure closes the window, so one invalid request ends this counter
		// opportunity.
		if (!combat.parryFollowupEnabled() || target == null || !target.m_6084_()
				|| !ChampionsCombatEligibility.canTarget(player, target)
				|| target.m_9236_() != player.m_9236_()
				|| (float) Math.sqrt(player.m_20280_(target)) > COUNTER_STEP_APPROACH.maxDistance()
				|| !CombatGeometry.hasLineOfSight(player, target)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=target_validation target=%s alive=%s distance=%.3f los=%s",
					target == null ? null : target.m_20148_(), target != null && target.m_6084_(),
					target == null ? -1.0D : (double) (float) Math.sqrt(player.m_20280_(target)),
					target != null && CombatGeometry.hasLineOfSight(player, target));
			closeParryFollowup(player, window);
			return false;
		}
		if (ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now) > 0) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=cooldown remaining=%d",
					ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now));
			closeParryFollowup(player, window);
			return false;
		}
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// The float stamina figure is computed even in exact mode, because CounterStepState keeps
		// it for payResources, which uses it only when no exact reservation exists.
		float stamina = stats == null ? Float.MAX_VALUE
				: Math.max(combat.parryFollowupStaminaMinimum(), stats.getMaxStamina() * combat.parryFollowupStaminaPercent());
		boolean exact = ChampionsExactHealthService.isExact(player);
		BigDecimal exactCost = exact ? exactCounterStaminaCost(stats, combat) : BigDecimal.ZERO;
		boolean resourcesAvailable = exact
				? reserveExactResources(player, stats, exactCost, BigDecimal.ZERO)
				: canPayResources(player, stats, stamina, 0.0F);
		// On failure any exact reservation is dropped and the window is closed.
		if (!resourcesAvailable) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=resources staminaRequired=%.3f", stamina);
			clearExactReservation(player.m_20148_());
			closeParryFollowup(player, window);
			return false;
		}
		UUID sessionId = window.id;
		// Attacker and target are both leased under the window id, so the counter session keeps
		// the id the client already received with COUNTER_WINDOW.
		if (!ChampionsCombatCoordinator.tryAcquire(List.of(player.m_20148_(), target.m_20148_()),
				ChampionsCombatCoordinator.State.COUNTER_STEP, sessionId)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=lease_race target=%s", target.m_20148_());
			return false;
		}
		// The window is removed only after the lease succeeds, and with remove(key, value), so a
		// newer window is not removed.
		PARRY_FOLLOWUPS.remove(player.m_20148_(), window);
		CounterStepState state = new CounterStepState(sessionId, player.m_20148_(), target.m_20148_(),
				level.m_46472_(), now, snapshot(player), request, stamina,
				approachTravelBudget((float) Math.sqrt(player.m_20280_(target)),
						COUNTER_STEP_APPROACH));
		// The engine deadline is now plus the travel budget, and its callback finishes the step
		// without executing it. If registration fails, the lease and the reservation are undone
		// and FOLLOWUP_END tells the client.
		if (!ChampionsCombatEngine.begin(player.m_20194_(), sessionId, "dragonminez:counter_step", "TRAVEL",
				Map.of(player.m_20148_(), "ATTACKER", target.m_20148_(), "TARGET"), target.m_20148_(), now,
				now + state.travelBudget, now, reason -> finishCounterStep(player.m_20194_(), state, false))) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
					ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, sessionId);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=engine_registration session=%s", sessionId);
			return false;
		}
		// From here tickCounterStep drives the step. The attacker's movement is prepared before
		// FOLLOWUP_TRAVEL announces the budget to clients.
		COUNTER_STEPS.put(player.m_20148_(), state);
		player.m_20242_(true);
		player.m_20256_(Vec3.f_82478_);
		player.f_19812_ = true;
		sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
				ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, state.travelBudget, sessionId);
		syncCombatStatus(player);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
				"started session=%s target=%s distance=%.3f travelBudget=%d",
				sessionId, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)), state.travelBudget);
		return true;
	}

    /**
      * Deprecated: never consumes a parry follow-up and always returns false.
      */
    @Deprecated
    public static boolean consumeParryFollowup(ServerPlayer player) {
        return false;
    }

    /**
     * Removes the window only if it is still the mapped one, and sends FOLLOWUP_END only then, so
     * closing the same window twice sends one packet.
     */
    private static void closeParryFollowup(ServerPlayer player, ParryFollowup window) {
        if (player == null || window == null
                || !PARRY_FOLLOWUPS.remove(player.m_20148_(), window)) return;
        LivingEntity target = living(player.m_284548_(), window.attacker);
        sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
    }

    /**
     * Public alias that runs the full per-entity cleanup.
     */
    public static void clearStaleState(LivingEntity entity) {
        clearEntityCombat(entity);
    }

    /**
     * Records block key state. A release clears the held state, recent intent and post-grab latch,
     * and clears blocking only if the latch was set. A press is refused during the post-grab grace
     * or while a grab or latch suppresses blocking; otherwise it marks the key held and extends
     * recent intent to four ticks ahead. Returns false only when a press is refused.
     */
    public static boolean noteBlockIntent(ServerPlayer player, boolean held) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        if (!held) {
            BLOCK_INPUT_HELD.remove(id);
            boolean removed = BLOCK_INTENT_UNTIL.remove(id) != null;
            boolean releasedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
            if (removed || releasedLatch) {
                ChampionsGrabDebug.server(
                        "block intent released player=%s removedRecent=%s postGrabLatch=%s blocking=%s using=%s",
                        id, removed, releasedLatch, player.m_21254_(), player.m_6117_());
            }
            if (releasedLatch) {
                clearBlocking(player, true);
            }
            return true;
        }
        // serverNow comes from the player's server counter so it can be compared with
        // BLOCK_REACTIVATION_NOT_BEFORE, which finishGrab wrote on that same counter.
        long serverNow = player.f_8924_.m_129921_();
        Long notBefore = BLOCK_REACTIVATION_NOT_BEFORE.get(id);
        if (notBefore != null) {
            if (serverNow < notBefore) {
                ChampionsGrabDebug.server(
                        "block intent suppressed: terminal grace player=%s now=%d notBefore=%d grab=%s latch=%s",
                        id, serverNow, notBefore, describeGrab(GRAB_BY_ENTITY.get(id)),
                        BLOCK_RELEASE_REQUIRED.contains(id));
                BLOCK_INPUT_HELD.remove(id);
                BLOCK_INTENT_UNTIL.remove(id);
                clearBlocking(player, true);
                return false;
            }
            // The grace has passed, so its entry is dropped and the press is handled normally.
            BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        }
        BLOCK_INPUT_HELD.add(id);
        if (isBlockSuppressed(player)) {
            ChampionsGrabDebug.server("block intent suppressed player=%s grab=%s postGrabLatch=%s",
                    player.m_20148_(), describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                    BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
            clearBlocking(player, true);
            return false;
        }
        // firstIntent only controls logging. The deadline is refreshed on every press, which keeps
        // the intent alive while packets keep arriving.
        boolean firstIntent = !BLOCK_INTENT_UNTIL.containsKey(player.m_20148_());
        long levelNow = player.m_9236_().m_46467_();
        // Example: a press at level tick 200 keeps the intent until 204, and startGrab at tick 204
        // still counts it because its test is >= now.
        BLOCK_INTENT_UNTIL.put(player.m_20148_(), levelNow + 4L);
        if (firstIntent) {
            ChampionsGrabDebug.server("block intent held player=%s expiresAt=%d blocking=%s using=%s",
                    player.m_20148_(), levelNow + 4L, player.m_21254_(), player.m_6117_());
        }
        return true;
    }

    /**
     * Block stays suppressed during any grab the player is part of, in either role, and while the
     * post-grab latch is set.
     */
    public static boolean isBlockSuppressed(ServerPlayer player) {
        if (player == null) return false;
        return GRAB_BY_ENTITY.containsKey(player.m_20148_())
                || BLOCK_RELEASE_REQUIRED.contains(player.m_20148_());
    }

    /**
     * Explicit release packet: clears the held state and the latch, then forces blocking off with
     * a stats sync even when nothing was latched.
     */
    public static void acknowledgeBlockRelease(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        BLOCK_INPUT_HELD.remove(id);
        boolean removed = BLOCK_RELEASE_REQUIRED.remove(id);
        ChampionsGrabDebug.server(
                "BLOCK_RELEASE player=%s removedLatch=%s grab=%s blockingBefore=%s usingBefore=%s",
                id, removed, describeGrab(GRAB_BY_ENTITY.get(id)), player.m_21254_(), player.m_6117_());
        clearBlocking(player, true);
    }

    /**
     * Spends float stamina. A 0.0001 tolerance lets a player pay when the balance is a rounding
     * hair short: 9.99995 pays a cost of 10. Non-finite or negative amounts are refused. With the
     * f_35937_ flag set, nothing is checked or deducted. Resources are synced on every success.
     */
    public static boolean consumeStamina(ServerPlayer player, float amount) {
        if (player == null || !Float.isFinite(amount) || amount < 0.0F) return false;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        if (!player.m_150110_().f_35937_ && stats.getResources().getCurrentStamina() + 0.0001F < amount) {
            return false;
        }
        if (!player.m_150110_().f_35937_ && amount > 0.0F) {
            stats.getResources().removeStamina(amount);
        }
        syncResources(player);
        return true;
    }

    /**
     * Exact counterpart, for players in exact mode only. The amount is normalised by
     * ExactNumericPolicy, and an IllegalArgumentException from normalisation counts as a refusal.
     */
    public static boolean consumeStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() < 0) return false;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return false;
        final BigDecimal cost;
        try {
            cost = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (!player.m_150110_().f_35937_
                && stats.getResources().getCurrentStaminaExact().compareTo(cost) < 0) {
            return false;
        }
        if (!player.m_150110_().f_35937_ && cost.signum() > 0) {
            stats.getResources().removeStaminaExact(cost);
        }
        syncResources(player);
        return true;
    }

    /**
     * Adds stamina back in exact mode only. Null, zero or negative amounts and players with the
     * f_35937_ flag are ignored, and a normalisation failure skips the refund.
     */
    public static void refundStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() <= 0 || player.m_150110_().f_35937_) return;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return;
        try {
            stats.getResources().addStaminaExact(ExactNumericPolicy.normalizeComputedDecimal(amount));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        syncResources(player);
    }

    /**
     * Checks that exact stamina and energy cover the cost and stores an unpaid reservation,
     * replacing any earlier one for the player. Nothing is deducted here; payResources charges
     * later when the action commits. Null or negative amounts become zero, and the f_35937_ flag
     * skips the balance check while still storing the reservation.
     */
    private static boolean reserveExactResources(ServerPlayer player, StatsData stats,
                                                 BigDecimal stamina, BigDecimal energy) {
        if (player == null || stats == null || !ChampionsExactHealthService.isExact(player)) {
            return false;
        }
        try {
            BigDecimal safeStamina = ExactNumericPolicy.normalizeComputedDecimal(
                    stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO));
            BigDecimal safeEnergy = ExactNumericPolicy.normalizeComputedDecimal(
                    energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO));
            if (!player.m_150110_().f_35937_
                    && (stats.getResources().getCurrentStaminaExact().compareTo(safeStamina) < 0
                    || stats.getResources().getCurrentEnergyExact().compareTo(safeEnergy) < 0)) {
                return false;
            }
            EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), new ExactResourceReservation(
                    safeStamina, safeEnergy, false));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Must follow every failed or finished action that reserved, or payResources for a later
     * action would find the old reservation and charge its amounts.
     */
    private static void clearExactReservation(UUID player) {
        if (player != null) EXACT_RESOURCE_RESERVATIONS.remove(player);
    }

    /**
     * NPC version of Flow State: range 15, a visible target, both idle, NPC abilities and Flow
     * enabled, no Flow cooldown on the source and no resistance on the target. It leases only the
     * source, reserves zero resources and otherwise starts the dash as startFlow does, choosing a
     * random finisher at the start.
     */
    public static boolean tryNpcFlow(LivingEntity source, LivingEntity target) {
        if (source == null || target == null || !source.m_6084_() || !target.m_6084_()
                || source.m_9236_().m_5776_() || source.m_9236_() != target.m_9236_()
                || (float) Math.sqrt(source.m_20280_(target)) > 15.0
                || !CombatGeometry.hasLineOfSight(source, target)
                || ChampionsCombatCoordinator.isBusy(source.m_20148_())
                || ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            return false;
        }
        if (!(source.m_9236_() instanceof ServerLevel level)) return false;
        if (!ChampionsCombatEligibility.canTarget(source, target)) return false;
        long now = level.m_46467_();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.npcAbilitiesEnabled()
                || !combat.flowEnabled()
                || ChampionsCombatCooldowns.remaining(source, "ChampionsFlowState", FLOW_COOLDOWN, now) > 0) {
            return false;
        }
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(target)) {
            return false;
        }
        // Anchor 1.30 blocks from the target with no sideways offset. null means the spot collides
        // or cannot be seen from the source's eyes.
        Vec3 sourceAnchor = safeCombatPoint(level, source, target, 1.30, 0.0);
        if (sourceAnchor == null) return false;
        UUID session = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(source.m_20148_()), ChampionsCombatCoordinator.State.FLOW_COMBAT, session)) {
            return false;
        }
        FlowSession record = new FlowSession(session, source.m_20148_(), target.m_20148_(), level.m_46472_(),
                now, snapshot(source), null, sourceAnchor, target.m_20182_(), new HashMap<>(), 0, false,
                false, 0.0F, 0.0F, false);
        // The engine deadline is 140 ticks after start (120 + 20), the same as in startFlow. Its
        // callback finishes the flow without a launch.
        if (!ChampionsCombatEngine.begin(level.m_7654_(), session, "dragonminez:flow_state", "START",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
                target.m_20148_(), now, now + 120L + 20L, now,
                outcome -> finishFlow(level.m_7654_(), record, false))) {
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        beginFlowDash(record, source, target);
        FLOW_BY_ENTITY.put(source.m_20148_(), record);
        prepareFlow(source, target);
        record.presentation = FlowPresentation.start(source, target, record.id);
        // Picks a random finisher index in 0..FINISHERS.length-1. For players the index comes from
        // flowFinisherChoice instead.
        FlowPresentation.choose(record.presentation, level.f_46441_.m_188503_(FlowTimelines.FINISHERS.length));
        sendState(source, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
                20, record.id);
        syncCombatStatus(source);
        return true;
    }

    /**
     * NPC grab: within 3.35 blocks, visible, both idle. Unlike startGrab there is no block
     * requirement, no resource cost and no approach. The session is created connected with contact
     * at start, the victim is pulled toward the anchor, and HOLD, CATCH and the cooldown commit
     * are sent at once.
     */
    public static boolean tryNpcGrab(LivingEntity holder, LivingEntity victim) {
        if (holder == null || victim == null || !holder.m_6084_() || !victim.m_6084_()
                || holder.m_9236_().m_5776_() || holder.m_9236_() != victim.m_9236_()
                || (float) Math.sqrt(holder.m_20280_(victim)) > 3.35
                || !CombatGeometry.hasLineOfSight(holder, victim)
                || ChampionsCombatCoordinator.isBusy(holder.m_20148_())
                || ChampionsCombatCoordinator.isBusy(victim.m_20148_())) {
            return false;
        }
        if (!(holder.m_9236_() instanceof ServerLevel level)) return false;
        if (!ChampionsCombatEligibility.canTarget(holder, victim)) return false;
        long now = holder.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.npcAbilitiesEnabled()
                || !combat.grabEnabled()
                || ChampionsCombatCooldowns.remaining(holder, "ChampionsCombatGrab", GRAB_COOLDOWN, now) > 0) {
            return false;
        }
        if (ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0) {
            return false;
        }
        UUID session = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(holder.m_20148_(), victim.m_20148_()),
                ChampionsCombatCoordinator.State.GRAB_HOLDER, session)) {
            return false;
        }
        // The lease was taken for both under GRAB_HOLDER; the victim's role is then switched to
        // GRAB_VICTIM under the same session.
        ChampionsCombatCoordinator.transition(
                victim.m_20148_(), session, ChampionsCombatCoordinator.State.GRAB_VICTIM);
        // Eight escape keys, each in 0..3: the sequence the victim must enter in breakoutGrab.
        int[] escapeKeys = new int[8];
        for (int index = 0; index < escapeKeys.length; index++) {
            escapeKeys[index] = level.f_46441_.m_188503_(4);
        }
        GrabSession record = new GrabSession(session, holder.m_20148_(), victim.m_20148_(), level.m_46472_(),
                now, snapshot(holder), snapshot(victim), statusSnapshot(victim), escapeKeys);
        record.connected = true;
        record.contactAt = now;
        if (!ChampionsCombatEngine.begin(level.m_7654_(), session, "dragonminez:combat_grab", "HOLD",
                Map.of(holder.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(), now,
                now + grabMaxTicks() + 60L, now,
                outcome -> finishGrab(level.m_7654_(), record, false, null))) {
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        // Both entities are mapped before the anchor probe, so a failed probe cancels through the
        // engine, whose registered callback is finishGrab.
        GRAB_BY_ENTITY.put(holder.m_20148_(), record);
        GRAB_BY_ENTITY.put(victim.m_20148_(), record);

        Vec3 anchor = safeGrabAnchor(level, holder, victim, null);
        if (anchor == null) {
            ChampionsCombatEngine.cancel(level.m_7654_(), session, "blocked");
            return false;
        }
        record.lastSafeAnchor = anchor;
        Vec3 correction = CombatGeometry.point(victim, victim.m_20182_(), anchor).m_82546_(victim.m_20182_());
        // The pull is capped at 0.75 blocks per tick. A 3-block correction is scaled by 0.75 / 3 =
        // 0.25 to length 0.75, while a 0.5-block correction is kept as is. A near-zero correction
        // gives no movement.
        victim.m_20256_(correction.m_82556_() < 1.0E-6D ? Vec3.f_82478_
                : correction.m_82490_(Math.min(1.0D, 0.75D / Math.max(0.001D, correction.m_82553_()))));
        victim.m_20242_(true);
        victim.f_19794_ = true;
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer player) syncStats(player);
        // Holding block while the grab starts arms the release latch, so block must be let go
        // after the grab before it can be used again.
        if (holder instanceof ServerPlayer player && isBlockInputHeld(player)) {
            BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
        }
        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD,
                grabMaxTicks(), record.id);
        sendGrabPresentation(holder, victim, record.id, GrabPresentationS2C.Event.CATCH, 0,
                holder.m_146908_());
        ChampionsCombatEngine.commitCooldown(level.m_7654_(), record.id,
                level.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(level, record);
        syncCombatStatus(holder);
        syncCombatStatus(victim);
        return true;
    }

    /**
     * Requires a positive sequence strictly above the last one for the player. Near the top of the
     * int range a small value counts as wrap-around: with previous 2147483600 (above MAX_VALUE -
     * 100) a sequence of 5 is accepted, but the same 5 after previous 50 is refused.
     */
    private static boolean acceptSequence(ServerPlayer player, int sequence) {
        if (sequence <= 0) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d reason=non_positive",
                    player == null ? null : player.m_20148_(), sequence);
            return false;
        }
        int previous = LAST_SEQUENCE.getOrDefault(player.m_20148_(), 0);
        // A small sequence right after one near the int limit is accepted as a wrap-around.
        if (sequence <= previous
                && !(previous > Integer.MAX_VALUE - 100 && sequence < 100)) {
            ChampionsGrabDebug.server(
                    "sequence rejected player=%s sequence=%d previous=%d reason=duplicate_or_out_of_order",
                    player.m_20148_(), sequence, previous);
            return false;
        }
        LAST_SEQUENCE.put(player.m_20148_(), sequence);
        return true;
    }

    /**
     * Anchor probe result. point is null on failure and reason names the first failing check; a
     * missing reason reads as no_safe_anchor.
     */
    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            return this.reason == null ? "no_safe_anchor" : this.reason;
        }
    }

    /**
     * Flow progression: APPROACH during the dash, EXCHANGE after contact, FINISHER from the FINISH
     * step on. pulseFlowEntity ignores pulses during FINISHER.
     */
    private enum FlowPhase {
        APPROACH,
        EXCHANGE,
        FINISHER
    }

    /**
     * Player Flow State start. Checks config and readiness (unarmed or through ArmasFluxo),
     * cooldown, busy state, a visible target within 15 blocks, eligibility, target resistance and
     * a safe starting anchor, then leases only the initiator and reserves resources. The target is
     * leased later in connectFlow at contact, so a target that becomes busy mid-dash ends the flow
     * as TARGET_BUSY.
     */
    private static void startFlow(ServerPlayer source, int targetId) {
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.flowEnabled()
                || !(basePlayerReady(source, "flowstate") || ArmasFluxo.prontoComArma(source, "flowstate"))) {
            rejectFlow(source, "unavailable");
            return;
        }

        long now = source.m_9236_().m_46467_();
        int flowCooldown = ChampionsCombatCooldowns.remaining(source, "ChampionsFlowState", FLOW_COOLDOWN, now);
        if (flowCooldown > 0) {
            feedbackCooldown(source, Component.m_237115_("skill.dragonminez.flowstate"), flowCooldown);
            rejectFlowState(source);
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(source.m_20148_())) {
            rejectFlow(source, "busy");
            return;
        }

        // target() prefers the entity id sent by the client and otherwise picks a candidate along
        // the look ray.
        LivingEntity target = target(source, targetId, 15.0);
        if (target == null || !CombatGeometry.hasLineOfSight(source, target)) {
            rejectFlow(source, "no_target");
            return;
        }
        if (!ChampionsCombatEligibility.canTarget(source, target)) {
            rejectFlow(source, "blocked");
            return;
        }
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(target)) {
            rejectFlow(source, "target_resistant");
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            rejectFlow(source, "busy");
            return;
        }

        Vec3 sourceAnchor = safeCombatPoint(source.m_284548_(), source, target,
                1.3, 0.0);
        if (sourceAnchor == null) {
            rejectFlow(source, "blocked");
            return;
        }

        UUID sessionId = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(source.m_20148_()),
                ChampionsCombatCoordinator.State.FLOW_COMBAT, sessionId)) {
            rejectFlow(source, "busy");
            return;
        }
        // The float costs are stored on the session and paid in connectFlow. In exact mode the
        // reservation holds the BigDecimal amounts, which payResources charges instead.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, source).orElse(null);
        float flowStamina = flowStaminaCost(stats, combat);
        float flowEnergy = flowEnergyCost(stats, combat);
        boolean exact = ChampionsExactHealthService.isExact(source);
        boolean affordable = exact
                ? reserveExactResources(source, stats, exactFlowStaminaCost(stats, combat),
                exactFlowEnergyCost(stats, combat))
                : canPayResources(source, stats, flowStamina, flowEnergy);
        if (!affordable) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(source.m_20148_());
            rejectFlow(source, "not_enough_resources");
            return;
        }
        // Positional arguments: no second snapshot yet, the target's current position as its
        // anchor, an empty pulse map, zero hits, mutual and finishing false, the float costs, and
        // resourcesPaid false.
        FlowSession session = new FlowSession(
                sessionId,
                source.m_20148_(),
                target.m_20148_(),
                source.m_9236_().m_46472_(),
                now,
                snapshot(source),
                null,
                sourceAnchor,
                target.m_20182_(),
                new HashMap<>(),
                0,
                false,
                false,
                flowStamina,
                flowEnergy,
                false
        );

        if (!ChampionsCombatEngine.begin(source.m_20194_(), sessionId, "dragonminez:flow_state", "START",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"), target.m_20148_(),
                now, now + 120L + 20L, now, reason -> finishFlow(source.m_20194_(), session, false))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(source.m_20148_());
            rejectFlow(source, "cancelled");
            return;
        }
        // beginFlowDash records the start clock and dash axis before the session is placed in
        // FLOW_BY_ENTITY, where the tick loop can see it.
        beginFlowDash(session, source, target);
        FLOW_BY_ENTITY.put(source.m_20148_(), session);
        prepareFlow(source, target);
        session.presentation = FlowPresentation.start(source, target, session.id);

        sendState(source, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
                20, session.id);
        syncCombatStatus(source);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow dash start session=%s initiator=%s target=%s distance=%.2f clock=%d",
                session.id, source.m_20148_(), target.m_20148_(),
                Math.sqrt(CosmosEntityGeometry.distanceSqr(source, target)), session.startedClock);
    }

    /**
     * Stores the combat clock at dash start, which flowStatus and tickFlowDash use for elapsed
     * dash time, and the horizontal unit direction between the pair at that moment, which
     * flowArrivalAxis falls back to.
     */
    private static void beginFlowDash(FlowSession session, LivingEntity source, LivingEntity target) {
        session.startedClock = ChampionsCombatClock.ticks();
        Vec3 direction = CosmosEntityGeometry.delta(target, source);
        session.dashAxis = horizontalUnit(direction);
    }

    /**
     * Rhythm input from the initiator after contact is passed with the combat clock to
     * FlowPresentation.claim. Input from other senders or before contact is ignored.
     */
    private static void flowRhythm(ServerPlayer player, int value) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        if (session == null || session.closed || !session.contact || !session.first.equals(player.m_20148_())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        FlowPresentation.claim(session.presentation, player, living(level, session.second), value,
                ChampionsCombatClock.ticks());
    }

    /**
     * The initiator may pick a finisher at any time before the session closes, including during
     * the dash.
     */
    private static void flowFinisherChoice(ServerPlayer player, int value) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        if (session != null && !session.closed && session.first.equals(player.m_20148_())) {
            FlowPresentation.choose(session.presentation, value);
        }
    }

    /**
     * Pulse from either participant. The lookup is by sender, so the target's pulses count once
     * contact has mapped it.
     */
    private static void pulseFlow(ServerPlayer player) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        if (session == null) {
            return;
        }
        pulseFlowEntity(player, session);
    }

    /**
     * Pulses pass through the acceptPulse rate limit. An accepted pulse only checks whether both
     * participants are still loaded in this level, and ends the flow if either is missing.
     */
    private static void pulseFlowEntity(LivingEntity attacker, FlowSession session) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)
                || session == null
                || session.phase == FlowPhase.FINISHER) {
            return;
        }
        long now = level.m_46467_();
        if (!acceptPulse(session.pulses, attacker.m_20148_(), now)) {
            return;
        }
        LivingEntity first = living(level, session.first);
        LivingEntity second = living(level, session.second);
        if (first != null && second != null) {
            return;
        }
        // One side of the flow is gone, so the session cannot continue.
        finishFlow(level.m_7654_(), session, false);
    }

    /**
     * Player grab start. Requires grab skill readiness, no post-grab latch, and evidence of block:
     * active blocking, blocking status, block key held or recent intent. Then cooldown, busy
     * state, a target within 3.35, eligibility, resistance, a safe anchor and resources. The
     * session begins unconnected with contact allowed after grabStartupTicks; tickGrab runs the
     * approach and connectGrab the catch.
     */
    private static void startGrab(ServerPlayer holder, int targetId) {
        ChampionsGrabDebug.server(
                "GRAB_ATTEMPT player=%s targetHint=%d blocking=%s using=%s postGrabLatch=%s existing=%s",
                holder == null ? null : holder.m_20148_(),
                targetId,
                holder != null && holder.m_21254_(),
                holder != null && holder.m_6117_(),
                holder != null && BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()),
                holder == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(holder.m_20148_())));
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.grabEnabled()
                || !(basePlayerReady(holder, "combatgrab") || ArmasFluxo.prontoComArma(holder, "combatgrab"))) {
            rejectGrab(holder, "unavailable");
            return;
        }
        if (BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_())) {
            rejectGrab(holder, "grab_block_required");
            return;
        }

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, holder).orElse(null);
        boolean blockInputHeld = BLOCK_INPUT_HELD.contains(holder.m_20148_());
        boolean recentBlockIntent = BLOCK_INTENT_UNTIL.getOrDefault(holder.m_20148_(), 0L)
                >= holder.m_9236_().m_46467_();
        // A missing stats capability is rejected here, which also keeps the stamina computation
        // below away from null stats.
        if (stats == null || !(holder.m_21254_()
                || stats.getStatus().isBlocking()
                || blockInputHeld
                || recentBlockIntent)) {
            rejectGrab(holder, "grab_block_required");
            return;
        }

        long now = holder.m_9236_().m_46467_();
        int grabCooldown = ChampionsCombatCooldowns.remaining(holder, "ChampionsCombatGrab", GRAB_COOLDOWN, now);
        if (grabCooldown > 0) {
            feedbackCooldown(holder, Component.m_237115_("skill.dragonminez.combatgrab"), grabCooldown);
            rejectState(holder, ChampionsCombatStateS2C.Kind.GRAB);
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(holder.m_20148_())) {
            rejectGrab(holder, "busy");
            return;
        }

        LivingEntity victim = grabTarget(holder, targetId, 3.35);
        if (victim == null) {
            rejectGrab(holder, "no_target");
            return;
        }
        if (!ChampionsCombatEligibility.canTarget(holder, victim)) {
            rejectGrab(holder, "blocked");
            return;
        }
        if (ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(victim)) {
            rejectGrab(holder, "target_resistant");
            return;
        }

        UUID sessionId = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(holder.m_20148_(), victim.m_20148_()),
                ChampionsCombatCoordinator.State.GRAB_HOLDER, sessionId)) {
            rejectGrab(holder, "busy");
            return;
        }
        // The victim's role is switched to GRAB_VICTIM under the same session id.
        ChampionsCombatCoordinator.transition(victim.m_20148_(), sessionId,
                ChampionsCombatCoordinator.State.GRAB_VICTIM);
        if (!(holder.m_9236_() instanceof ServerLevel level)) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            rejectGrab(holder, "blocked");
            return;
        }
        GrabAnchorResult initialAnchorResult =
                safeGrabAnchorResult(level, holder, victim, null);
        Vec3 initialAnchor = initialAnchorResult.point();
        if (initialAnchor == null) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            rejectGrab(holder, initialAnchorResult.reason());
            return;
        }

        // The float cost follows the exact formula: the larger of grabStaminaMinimum and the
        // percentage of max stamina.
        float grabStamina = stats == null
                ? Float.MAX_VALUE
                : Math.max(combat.grabStaminaMinimum(),
                        stats.getMaxStamina() * combat.grabStaminaCostPercent());
        float grabEnergy = combat.grabEnergyCost();
        boolean exact = ChampionsExactHealthService.isExact(holder);
        boolean affordable = exact
                ? reserveExactResources(holder, stats, exactGrabStaminaCost(stats, combat),
                BigDecimal.valueOf(Math.max(0.0, combat.grabEnergyCost())))
                : canPayResources(holder, stats, grabStamina, grabEnergy);
        if (!affordable) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(holder.m_20148_());
            rejectGrab(holder, "not_enough_resources");
            return;
        }

        // Random sequence of escape keys the victim must press to break out.
        int[] escapeKeys = new int[8];
        for (int index = 0; index < escapeKeys.length; index++) {
            escapeKeys[index] = level.f_46441_.m_188503_(4);
        }
        GrabSession session = new GrabSession(sessionId, holder.m_20148_(), victim.m_20148_(),
                holder.m_9236_().m_46472_(), now, snapshot(holder), snapshot(victim),
                statusSnapshot(victim), escapeKeys);
        // Hurt counters are recorded so tickGrab can detect new damage during startup and call it
        // a whiff. contactAt delays connection by grabStartupTicks, and resources stay reserved
        // until the holder moves or touches the victim.
        session.previousVictimBox = victim.m_20191_();
        session.lastHolderHurtTime = holder.f_20916_;
        session.lastVictimHurtTime = victim.f_20916_;
        session.contactAt = now + combat.grabStartupTicks();
        session.reservedStamina = grabStamina;
        session.reservedEnergy = grabEnergy;
        session.resourcesPaid = false;
        if (!ChampionsCombatEngine.begin(holder.m_20194_(), sessionId, "dragonminez:combat_grab", "ATTEMPT",
                Map.of(holder.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(), now,
                now + grabMaxTicks() + 60L, now, reason -> finishGrab(holder.m_20194_(), session, false, null))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(holder.m_20148_());
            rejectGrab(holder, "cancelled");
            return;
        }

        GRAB_BY_ENTITY.put(holder.m_20148_(), session);
        GRAB_BY_ENTITY.put(victim.m_20148_(), session);
        session.lastSafeAnchor = initialAnchor;
        // Blocking is cleared and recent intent dropped at the start, so the block used to start
        // the grab does not carry on through it.
        clearBlocking(holder, true);
        BLOCK_INTENT_UNTIL.remove(holder.m_20148_());

        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.START,
                combat.grabStartupTicks(), session.id);
        sendGrabProgress(level, session);
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.START, 0, holder.m_146908_());
        syncCombatStatus(holder);
        syncCombatStatus(victim);
        ChampionsGrabDebug.server(
                "GRAB accepted session=%s holder=%s victim=%s targetHint=%d anchor=%s startedAt=%d timeout=%d blockLatch=%s",
                session.id,
                session.holder,
                session.victim,
                targetId,
                session.lastSafeAnchor,
                session.startedAt,
                grabMaxTicks(),
                BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()));
        holder.m_9236_().m_5594_(null, holder.m_20183_(), MainSounds.FIST_PUNCH.get(), SoundSource.PLAYERS, 0.80F,
                0.8F);
    }

    /**
     * Holder strike during a connected hold. Ignored during a throw charge, spin or toss, after
     * four strikes, or within 5 ticks of the last strike. An accepted strike sends the STRIKE
     * presentation now and schedules its damage for 3 ticks later, which tickGrab applies.
     */
    private static void strikeGrab(ServerPlayer player) {
        GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
        if (session == null) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s reason=no_session", player.m_20148_());
            return;
        }
        if (session.closed || !session.connected) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=closed",
                    player.m_20148_(), session.id);
            return;
        }
        if (!player.m_20148_().equals(session.holder)) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=not_holder holder=%s",
                    player.m_20148_(), session.id, session.holder);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=lease_missing",
                    player.m_20148_(), session.id);
            return;
        }
        long now = player.m_9236_().m_46467_();
        if (session.chargeStartedAt >= 0L) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=throw_charging startedAt=%d",
                    player.m_20148_(), session.id, session.chargeStartedAt);
            return;
        }
        if (session.throwing()) {
            return;
        }
        if (session.strikeCount >= 4) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=max_strikes count=%d",
                    player.m_20148_(), session.id, session.strikeCount);
            return;
        }
        if (!ChampionsCombatRules.strikeIntervalElapsed(session.lastStrikeAt, now, 5)) {
            ChampionsGrabDebug.server(
                    "GRAB_STRIKE ignored player=%s session=%s reason=interval last=%d now=%d count=%d",
                    player.m_20148_(), session.id, session.lastStrikeAt, now, session.strikeCount);
            return;
        }
        LivingEntity victim = living(player.m_284548_(), session.victim);
        if (victim == null) {
            ChampionsGrabDebug.server(
                    "GRAB_STRIKE ignored player=%s session=%s reason=victim_missing victim=%s",
                    player.m_20148_(), session.id, session.victim);
            return;
        }
        session.lastStrikeAt = now;
        session.strikeCount++;
        ChampionsGrabDebug.server(
                "GRAB_STRIKE accepted player=%s session=%s victim=%s count=%d now=%d",
                player.m_20148_(), session.id, session.victim, session.strikeCount, now);
        // Kinds cycle 1..4: strike 1 gives kind 1 and strike 4 gives kind 4. A fifth would wrap to
        // 1, but the cap of four strikes stops first.
        int kind = (session.strikeCount - 1) % 4 + 1;
        sendGrabPresentation(player, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind,
                player.m_146908_());
        session.pendingStrikeAt = now + 3L;
        session.pendingStrikeKind = kind;
        sendGrabProgress(player.m_284548_(), session);
    }

    // Rate-limits breakout pulses: at most 10 per 20 ticks, at least 2 ticks apart.
    private static boolean acceptBreakout(GrabSession session, int sequence, long now) {
        if (session == null || sequence <= session.lastBreakoutSequence) {
            return false;
        }
        ArrayDeque<Long> times = session.breakoutPulses;
        while (!times.isEmpty() && now - times.peekFirst() >= 20L) {
            times.removeFirst();
        }
        if (times.size() >= 10 || (!times.isEmpty() && now - times.peekLast() < 2L)) {
            return false;
        }
        // More than 16 ticks since the last accepted press resets escape progress to 0. Example:
        // presses at 100 and 110 keep progress; a press at 127 starts over.
        if (session.lastBreakoutAt != Long.MIN_VALUE && now - session.lastBreakoutAt > 16L) {
            session.breakout = 0;
        }
        session.lastBreakoutSequence = sequence;
        session.lastBreakoutAt = now;
        times.addLast(now);
        return true;
    }

    /**
     * Sends holder and victim ids, strike count, escape progress, totals and remaining hold ticks
     * to the holder, its trackers and the victim player. Example: 30 ticks into a hold with 2
     * strikes and 3 correct keys gives remaining 50, strikes 2 of 4 with 2 left, progress 3 of 8
     * and current key escapeKeys[3]. A completed sequence sends key -1.
     */
    private static void sendGrabProgress(ServerLevel level, GrabSession session) {
        if (level == null || session == null || session.closed) {
            return;
        }
        LivingEntity holder = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        int holderId = holder == null ? -1 : holder.m_19879_();
        int victimId = victim == null ? -1 : victim.m_19879_();
        long elapsed = Math.max(0L, level.m_46467_() - session.startedAt);
        int remaining = Math.max(0, grabMaxTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));
        int currentKey = session.breakout >= session.escapeKeys.length ? -1
                : session.escapeKeys[session.breakout];
        ChampionsCombatProgressS2C packet = new ChampionsCombatProgressS2C(session.id, holderId, victimId,
                ChampionsCombatStateS2C.Kind.GRAB,
                session.connected ? ChampionsCombatStateS2C.Phase.HOLD : ChampionsCombatStateS2C.Phase.START,
                Math.max(0, Math.min(4, session.strikeCount)),
                Math.max(0, Math.min(8, session.breakout)),
                4,
                Math.max(0, 4 - session.strikeCount), 8,
                remaining,
                currentKey);
        if (holder != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, holder);
        }
        if (victim instanceof ServerPlayer victimPlayer && victim != holder) {
            NetworkHandler.sendToPlayer(packet, victimPlayer);
        }
    }

    /**
     * Turns a startup grab into a hold. Needs range 3.85, line of sight, a holder not downed,
     * eligibility and a safe anchor near the last one. It then stops the approach dash, restores
     * the holder's saved flags, attaches and suppresses the victim, sends HOLD and CATCH and
     * commits the grab cooldown to the engine.
     */
    private static boolean connectGrab(ServerLevel level, GrabSession session, LivingEntity holder, LivingEntity victim) {
        if (level == null || session == null || holder == null || victim == null || !holder.m_6084_() || !victim.m_6084_()
                || holder.m_9236_() != victim.m_9236_() || (float) Math.sqrt(holder.m_20280_(victim)) > 3.85
                || !CombatGeometry.hasLineOfSight(holder, victim)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "connect rejected session=%s reason=range_or_los distance=%.3f", session == null ? null : session.id,
                    holder != null && victim != null ? (double) (float) Math.sqrt(holder.m_20280_(victim)) : -1.0);
            return false;
        }
        if (ChampionsCombatEligibility.blocksDownedOffense(holder)
                || !ChampionsCombatEligibility.canTarget(holder, victim)) return false;
        GrabAnchorResult anchorResult = safeGrabAnchorResult(level, holder, victim, session.lastSafeAnchor);
        Vec3 anchor = anchorResult.point();
        if (anchor == null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "connect rejected session=%s reason=%s last=%s", session.id, anchorResult.reason(),
                    session.lastSafeAnchor);
            return false;
        }
        session.connected = true;
        session.lastSafeAnchor = anchor;
        LinhagemServico.agarrado(victim, holder);
        if (session.visualStarted) {
            // End the approach dash before the hold begins.
            Vec3 releaseVelocity = GrabAttachmentPolicy.contactReleaseVelocity(holder.m_20184_());
            holder.m_20256_(releaseVelocity);
            holder.f_19812_ = true;
            sendApproachState(holder, session.id, ChampionsCombatApproachStateS2C.Presentation.GRAB,
                    ChampionsCombatApproachStateS2C.Phase.STOP, releaseVelocity);
            session.visualStarted = false;
        }
        // restore with motion false returns the gravity and physics flags to their pre-grab values
        // while keeping the current motion.
        restore(holder, session.holderSnapshot, false);
        attachGrabVictim(session, holder, victim, anchor);
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer player) {
            syncStats(player);
        }
        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD,
                grabMaxTicks(), session.id);
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.CATCH, 0, holder.m_146908_());
        ChampionsCombatEngine.commitCooldown(level.m_7654_(), session.id,
                level.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(level, session);
        return true;
    }

    private static void breakoutGrab(ServerPlayer victim, int sequence) {
        ChampionsGrabDebug.server("legacy GRAB_BREAKOUT ignored player=%s sequence=%d", victim.m_20148_(), sequence);
    }

    /**
     * Escape press from the held victim, with the key in 0..3. The session must be connected and
     * owned by this victim, and not charging or throwing. The rate and sequence check runs before
     * key validation, so an out-of-range key still uses up its sequence number and rate budget.
     * Eight correct steps end the grab as a breakout.
     */
    private static void breakoutGrab(ServerPlayer victim, int key, int sequence) {
        GrabSession session = GRAB_BY_ENTITY.get(victim.m_20148_());
        if (session == null) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s key=%d sequence=%d reason=no_session",
                    victim.m_20148_(), key, sequence);
            return;
        }
        if (session.closed || !session.connected || !victim.m_20148_().equals(session.victim)
                || !ChampionsCombatCoordinator.owns(victim.m_20148_(), session.id)) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s key=%d sequence=%d session=%s reason=not_victim_or_lease",
                    victim.m_20148_(), key, sequence, session.id);
            return;
        }
        if (session.chargeStartedAt >= 0L) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s session=%s reason=throw_charging",
                    victim.m_20148_(), session.id);
            return;
        }
        if (session.throwing()) return;
        long now = victim.m_9236_().m_46467_();
        if (!acceptBreakout(session, sequence, now)) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s session=%s key=%d sequence=%d reason=rate_or_sequence progress=%d",
                    victim.m_20148_(), session.id, key, sequence, session.breakout);
            return;
        }
        if (key < 0 || key > 3) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s session=%s reason=invalid_key key=%d",
                    victim.m_20148_(), session.id, key);
            return;
        }
        // ChampionsCombatRules decides how the pressed key advances or resets progress against
        // escapeKeys.
        session.breakout = ChampionsCombatRules.advanceEscapeSequence(session.escapeKeys, session.breakout, key);
        ChampionsGrabDebug.server("GRAB_ESCAPE accepted player=%s session=%s key=%d sequence=%d progress=%d/%d",
                victim.m_20148_(), session.id, key, sequence, session.breakout, session.escapeKeys.length);
        sendGrabProgress(victim.m_284548_(), session);
        LivingEntity holderEntity = living(victim.m_284548_(), session.holder);
        if (session.breakout >= 8) {
            sendGrabPresentation(holderEntity, victim, session.id, GrabPresentationS2C.Event.BREAKOUT, 0, 0F);
            playGrabSound(victim, MainSounds.CRITICO1.get(), 1F, 0.9F);
        } else {
            sendGrabPresentation(holderEntity, victim, session.id, GrabPresentationS2C.Event.STRUGGLE, session.breakout, 0F);
        }
        // Eight matches the length of escapeKeys built at grab start. The breakout flag gives the
        // breakout cooldown, control recovery for the victim and the push that separates the pair.
        if (session.breakout >= 8) {
            finishGrab(victim.m_20194_(), session, false, null, true);
        }
    }

    /**
     * Starts the throw charge once: the start tick is kept and repeat presses are ignored.
     * Requires the connected holder owning the lease with hands allowed by
     * ArmasFluxo.maosDoArremesso.
     */
    private static void startThrowCharge(ServerPlayer holder) {
        GrabSession session = GRAB_BY_ENTITY.get(holder.m_20148_());
        if (session == null) {
            ChampionsGrabDebug.server("THROW_START ignored player=%s reason=no_session", holder.m_20148_());
            return;
        }
        if (session.closed || !session.connected || !holder.m_20148_().equals(session.holder)
                || !ChampionsCombatCoordinator.owns(holder.m_20148_(), session.id)
                || !ArmasFluxo.maosDoArremesso(holder)) {
            ChampionsGrabDebug.server("THROW_START ignored player=%s session=%s reason=not_holder_lease_or_hands holder=%s owns=%s",
                    holder.m_20148_(), session.id, session.holder,
                    ChampionsCombatCoordinator.owns(holder.m_20148_(), session.id));
            return;
        }
        if (session.chargeStartedAt < 0L) {
            session.chargeStartedAt = holder.m_9236_().m_46467_();
            LivingEntity victim = living(holder.m_284548_(), session.victim);
            sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.CHARGE, 0, holder.m_146908_());
            ChampionsGrabDebug.server("THROW_START accepted player=%s session=%s startedAt=%d", holder.m_20148_(), session.id,
                    session.chargeStartedAt);
        } else {
            ChampionsGrabDebug.server("THROW_START ignored player=%s session=%s reason=already_charging startedAt=%d",
                    holder.m_20148_(), session.id, session.chargeStartedAt);
        }
    }

    /**
     * Ends the charge, with charge ticks capped at 30. If GrabThrowSpin reports a clear spin path,
     * a spin starts and tickGrabSpin releases the victim later; otherwise a straight toss is
     * scheduled with velocity from the charge. A missing victim ends the grab without a throw.
     */
    private static void releaseThrow(ServerPlayer holder) {
        GrabSession session = GRAB_BY_ENTITY.get(holder.m_20148_());
        if (session == null) {
            ChampionsGrabDebug.server("THROW_RELEASE ignored player=%s reason=no_session", holder.m_20148_());
            return;
        }
        if (session.closed || !session.connected || !holder.m_20148_().equals(session.holder) || session.chargeStartedAt < 0L
                || !ChampionsCombatCoordinator.owns(holder.m_20148_(), session.id)) {
            ChampionsGrabDebug.server("THROW_RELEASE ignored player=%s session=%s reason=not_holder_or_not_charging holder=%s chargeStartedAt=%d owns=%s",
                    holder.m_20148_(), session.id, session.holder, session.chargeStartedAt,
                    ChampionsCombatCoordinator.owns(holder.m_20148_(), session.id));
            return;
        }
        LivingEntity victim = living(holder.m_284548_(), session.victim);
        if (victim == null) {
            finishGrab(holder.m_20194_(), session, false, null);
            return;
        }
        if (session.throwing()) return;
        long now = holder.m_9236_().m_46467_();
        long chargeTicks = Math.min(30L, now - session.chargeStartedAt);
        float yaw = holder.m_146908_();
        // A blocked spin path falls back to a straight toss.
        String blocked = GrabThrowSpin.pathFailure(holder.m_284548_(), holder, victim, yaw);
        if (blocked == null) {
            // A real-time spin counts ChampionsCombatClock ticks rather than level game time, and
            // tickGrabSpin reads whichever clock is chosen here.
            session.spinReal = CutsceneClock.Family.GRAB.realTime();
            session.spinStartedAt = session.spinReal ? ChampionsCombatClock.ticks() : now;
            session.spinLastT = -1L;
            session.spinYaw = yaw;
            session.spinCharge = (int) chargeTicks;
            sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.SPIN, session.spinCharge, yaw);
            playGrabSound(holder, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 0.8F, 1.2F);
        } else {
            ChampionsGrabDebug.server("THROW spin blocked session=%s reason=%s -> toss", session.id, blocked);
            startGrabToss(holder, victim, session, grabThrowVelocity(holder, chargeTicks), now);
        }
        ChampionsGrabDebug.server("THROW_RELEASE accepted player=%s session=%s victim=%s chargeTicks=%d spin=%s",
                holder.m_20148_(), session.id, session.victim, chargeTicks, blocked == null);
    }

    /**
     * Alias of openPursuitWindow without a source session, so no buffered dash can be consumed by
     * this window.
     */
    public static void openFollowUpWindow(LivingEntity attacker, LivingEntity victim, ChampionsCombatStateS2C.Kind sourceKind) {
        openPursuitWindow(attacker, victim, sourceKind);
    }

    public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim, ChampionsCombatStateS2C.Kind sourceKind) {
        openPursuitWindow(attacker, victim, sourceKind, null);
    }

    /**
     * Opens a FOLLOW_UP launch window after a launch, throw or similar: both alive, same level,
     * follow-ups enabled with at least one link. Older windows of either side are removed, the new
     * one is mapped under both UUIDs and PURSUIT_WINDOW is sent. A dash buffered during the source
     * session is then replayed.
     */
    public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim, ChampionsCombatStateS2C.Kind sourceKind,
                                         UUID sourceSession) {
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return;
        if (attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || attacker.m_9236_() != victim.m_9236_() || sourceKind == null) return;

        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!cfg.followupEnabled() || cfg.followupMaxLinks() <= 0) return;
        long now = attacker.m_9236_().m_46467_();
        LaunchWindow window = new LaunchWindow(UUID.randomUUID(), sourceSession, attacker.m_20148_(), victim.m_20148_(),
                attacker.m_9236_().m_46472_(), ChampionsCombatStateS2C.Kind.FOLLOW_UP, now, cfg.followupWindowTicks(),
                cfg.followupPacketGraceTicks());
        // Replace any earlier window held by either side.
        removeLaunchWindow(LAUNCH_WINDOWS.get(attacker.m_20148_()));
        removeLaunchWindow(LAUNCH_WINDOWS.get(victim.m_20148_()));
        LAUNCH_WINDOWS.put(attacker.m_20148_(), window);
        LAUNCH_WINDOWS.put(victim.m_20148_(), window);
        sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
                cfg.followupWindowTicks(), window.id);
        consumePendingDashIntent(window, attacker, victim, now);
    }

    private static void consumePendingDashIntent(LaunchWindow window, LivingEntity attacker,
                                                 LivingEntity victim, long now) {
        // Without a source session there is nothing to match buffered intents against.
        if (window == null || window.sourceSessionId == null) return;
        consumePendingDashIntentFor(window, attacker, now);
        consumePendingDashIntentFor(window, victim, now);
    }

    /**
     * Runs a buffered intent only if it is unexpired and belongs to this window's source session:
     * a forward or reverse pursuit for the attacker, a defensive vanish for the victim on a
     * reverse tap. A victim's forward intent is removed and ignored, and stale intents are
     * discarded.
     */
    private static void consumePendingDashIntentFor(LaunchWindow window, LivingEntity entity, long now) {
        if (!(entity instanceof ServerPlayer player)) return;
        PendingDashIntent pending = PENDING_DASH_INTENTS.get(player.m_20148_());
        if (pending == null) return;
        if (pending.expiresAt <= now || !window.sourceSessionId.equals(pending.sourceSession)) {
            PENDING_DASH_INTENTS.remove(player.m_20148_(), pending);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "pending intent discarded player=%s pendingSession=%s windowSource=%s now=%d expires=%d",
                    player.m_20148_(), pending.sourceSession, window.sourceSessionId, now, pending.expiresAt);
            return;
        }
        PENDING_DASH_INTENTS.remove(player.m_20148_(), pending);
        String route = "IGNORED";
        boolean accepted = false;
        if (window.attacker.equals(player.m_20148_())) {
            route = pending.backwards ? "VANISH" : "RUSH";
            accepted = pursue(player, entityId(player.m_284548_(), window.victim), pending.backwards);
        } else if (window.victim.equals(player.m_20148_()) && pending.backwards) {
            route = "DEFENSIVE_VANISH";
            accepted = defensiveVanish(player);
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "pending intent consumed player=%s route=%s sourceSession=%s window=%s tick=%d result=%s",
                player.m_20148_(), route, pending.sourceSession, window.id, now,
                accepted ? "accepted" : "rejected");
    }

    /**
     * Links used, reported only to the attacker; 0 for the victim or when there is no window.
     */
    public static int followUpLink(ServerPlayer player) {
        if (player == null) return 0;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        return window == null || !window.attacker.equals(player.m_20148_()) ? 0 : window.linksUsed;
    }

    /**
     * Ticks left in the window for the attacker, capped at 1200 by launchWindowRemaining.
     */
    public static int followUpWindowRemaining(ServerPlayer player) {
        if (player == null) return 0;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        return window == null || !window.attacker.equals(player.m_20148_()) ? 0
                : launchWindowRemaining(window, player.m_9236_().m_46467_());
    }

    /**
     * Damage multiplier for the pending follow-up strike. Example: after the first link linksUsed
     * is 1 and the first multiplier applies; from the second link on, the second multiplier
     * applies. Outside an open strike the multiplier is 1.
     */
    public static float followUpDamageMultiplier(ServerPlayer player) {
        if (player == null) return 1F;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady
                || window.strikeReadyUntil < player.m_9236_().m_46467_()) return 1F;
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        return window.linksUsed <= 1 ? cfg.followupFirstDamageMultiplier() : cfg.followupSecondDamageMultiplier();
    }

    /**
     * Called when the attacker's strike lands on the window victim within the strike period. It
     * stops follow-through and clears the strike. If links remain, the window reopens for input;
     * otherwise it is removed, the attacker gets the ChampionsFollowup cooldown and FOLLOWUP_END
     * is sent.
     */
    public static boolean completeFollowUpStrike(ServerPlayer attacker, LivingEntity target) {
        if (attacker == null || target == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        long now = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        if (window == null || !window.attacker.equals(attacker.m_20148_()) || !window.strikeReady
                || !window.victim.equals(target.m_20148_()) || target.m_9236_() != attacker.m_9236_()
                || now > window.strikeReadyUntil || !target.m_6084_()) return false;
        VanishFollowThrough.stop(attacker.m_20148_(), window.id);
        window.strikeReady = false;
        window.pursuitActive = false;
        // Reopen for another link while links remain; otherwise close the chain and start recovery.
        if (window.linksUsed < cfg.followupMaxLinks()) {
            window.reopenInput(now, cfg.followupWindowTicks(), cfg.followupPacketGraceTicks());
            sendState(attacker, target, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
                    cfg.followupWindowTicks(), window.id);
        } else {
            removeLaunchWindow(window);
            // Example: a 10-tick window and 16 recovery ticks give a 16-tick cooldown, the larger
            // of the two.
            ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup", Math.max(
                    cfg.followupWindowTicks(), cfg.followupRecoveryTicks()), CONTROL_RECOVERY, now);
            sendState(attacker, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(attacker);
        }
        return true;
    }

    /**
     * Victim-side check: recovery not yet used and acceptsRecovery true, which allows the input
     * grace or an open strike period.
     */
    public static boolean hasRecoveryWindow(LivingEntity entity) {
        if (entity == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
        return window != null && window.victim.equals(entity.m_20148_()) && !window.recoveryUsed
                && window.acceptsRecovery(entity.m_9236_().m_46467_());
    }

    public static void clearLaunchWindow(LivingEntity entity) {
        if (entity != null) removeLaunchWindow(LAUNCH_WINDOWS.get(entity.m_20148_()));
    }

    /**
     * Stops any follow-through, removes both keys only where they still point at this window, and
     * drops buffered intents tied to its source session.
     */
    private static void removeLaunchWindow(LaunchWindow window) {
        if (window == null) return;
        VanishFollowThrough.stop(window.attacker, window.id);
        LAUNCH_WINDOWS.remove(window.attacker, window);
        LAUNCH_WINDOWS.remove(window.victim, window);
        if (window.sourceSessionId != null) {
            PENDING_DASH_INTENTS.entrySet()
                    .removeIf(entry -> window.sourceSessionId.equals(entry.getValue().sourceSession));
        }
    }

    /**
     * Remaining ticks capped at 1200 before the cast to int.
     */
    private static int launchWindowRemaining(LaunchWindow window, long now) {
        return window == null ? 0 : (int) Math.max(0L, Math.min(1_200L, window.remaining(now)));
    }

    /**
     * Wrapper that undoes partial state if pursueLeased throws. A pursuit state created during the
     * call is finished. A lease that differs from the one held before is released together with
     * the exact reservation, and pursuitActive is cleared when that lease belongs to the window.
     * The failure is rethrown with any cleanup errors attached as suppressed.
     */
    private static boolean pursue(ServerPlayer player, int targetId, boolean vanish) {
        UUID actor = player == null ? null : player.m_20148_();
        ChampionsCombatCoordinator.Lease before = ChampionsCombatCoordinator.lease(actor);
        PursuitState stateBefore = actor == null ? null : PURSUITS.get(actor);
        try {
            return pursueLeased(player, targetId, vanish);
        } catch (RuntimeException | Error failure) {
            // Roll back any pursuit or lease the failed attempt left behind, then rethrow.
            if (actor != null) {
                try {
                    PursuitState started = PURSUITS.get(actor);
                    if (started != null && started != stateBefore) {
                        finishPursuit(player.f_8924_, started);
                    }
                } catch (RuntimeException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                ChampionsCombatCoordinator.Lease leaked = ChampionsCombatCoordinator.lease(actor);
                if (leaked != null && !leaked.equals(before)) {
                    ChampionsCombatCoordinator.release(actor, leaked.session(), leaked.generation());
                    clearExactReservation(actor);
                    LaunchWindow window = LAUNCH_WINDOWS.get(actor);
                    if (window != null && leaked.session().equals(window.id)) window.pursuitActive = false;
                }
            }
            throw failure;
        }
    }

    /**
     * Why an approach ended. finishPursuit and finishCounterStep record it for logging and fill in
     * a null value from arrived or execute.
     */
    private enum ApproachTerminal {
        ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID
    }

    /**
     * Starts a follow-up pursuit for the window attacker. A client targetId of -1 means the window
     * victim; any other id must match it. After validation it takes the PURSUIT lease under the
     * window id and reserves resources. A vanish teleports through relocateVanishPursuit; a rush
     * either follows a PursuitIntercept plan at once or creates a PursuitState for tickPursuit.
     */
    private static boolean pursueLeased(ServerPlayer player, int targetId, boolean vanish) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();

        if (player == null || window == null || !window.attacker.equals(player.m_20148_())
                || !combat.followupEnabled() || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || window.pursuitActive || window.strikeReady || window.linksUsed >= combat.followupMaxLinks()
                || !window.acceptsInput(now)
                || targetId != -1 && targetId != entityId(player.m_284548_(), window.victim))
            return false;
        if (isDashStunned(player))
            return false;
        ServerLevel level = player.m_284548_();
        LivingEntity victim = living(level, window.victim);
        if (victim == null || !victim.m_6084_() || victim.m_9236_() != player.m_9236_()
                || (float) Math.sqrt(player.m_20280_(victim)) > 32.0F
                || !CombatGeometry.hasLineOfSight(player, victim))
            return false;

        if (!ChampionsCombatEligibility.canTarget(player, victim))
            return false;
        // These two calls run before the busy check, so they happen even if the lease is refused
        // afterwards.
        FinisherService.yieldToPursuit(player);
        LinhagemServico.acaoChampions(player, vanish ? AcaoChampions.VANISH : AcaoChampions.PERSEGUICAO, victim);
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_()))
            return false;
        PursuitIntercept.yieldToPursuit(player);
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.PURSUIT, window.id))
            return false;

        // The first link costs the base price and later links multiply it. Example: rush cost 8
        // with multiplier 1.5 costs 8 on the first link and 12 on the second. A vanish also
        // charges the multiplier times a percentage of max energy.
        float multiplier = window.linksUsed == 0 ? 1.0F : combat.followupSecondCostMultiplier();
        float staminaCost = (vanish ? combat.followupVanishStaminaCost() : combat.followupRushStaminaCost())
                * multiplier;
        float energyCost = vanish ? statsEnergy(player) * combat.followupVanishEnergyPercent() * multiplier : 0.0F;
        StatsData earlyStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean exact = ChampionsExactHealthService.isExact(player);
        if (exact ? !reserveExactResources(player, earlyStats,
                exactPursuitStaminaCost(combat, vanish, multiplier),
                exactPursuitEnergyCost(earlyStats, combat, vanish, multiplier))
                : !canPayResources(player, earlyStats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            if (exact)
                clearExactReservation(player.m_20148_()); // a stale exact charge must not outlive failure
            return false;
        }
        if (vanish)
            return relocateVanishPursuit(player, victim, window, now, earlyStats, staminaCost, energyCost, window.linksUsed + 1);
        // An intercept plan pays at once and advances linksUsed immediately, while the travelling
        // path pays at commit inside tickPursuit.
        PursuitIntercept.Plan intercept = PursuitIntercept.plan(player, victim);
        if (intercept != null) {
            if (!payResources(player, earlyStats, staminaCost, energyCost)) {
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
                clearExactReservation(player.m_20148_());
                return false;
            }
            clearExactReservation(player.m_20148_());
            window.pursuitActive = true;
            window.strikeReady = false;
            window.linksUsed++;
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 14, window.id);
            PursuitIntercept.start(player, victim, intercept, window.linksUsed, window.id);
            return true;
        }

        // Travelling rush: pursuitActive keeps the tick loop from expiring the window and stops
        // acceptsInput from taking more dashes. The reservation stays until tickPursuit commits or
        // finishPursuit clears it.
        window.pursuitActive = true;
        window.strikeReady = false;
        float distance = (float) Math.sqrt(player.m_20280_(victim));
        // Example: at 10 blocks the budget is 13 ticks; approachTravelBudget shows the arithmetic.
        int budget = approachTravelBudget(distance, PURSUIT_APPROACH);
        // vanishBehind stays null. tickPursuit passes it to safeVanishPoint only for vanish
        // states, where null makes the rear direction be sampled from the victim each tick.
        Vec3 vanishBehind = null;
        PursuitState state = new PursuitState(window.id, player.m_20148_(), window.victim, window.dimension,
                now, snapshot(player), vanish, window.linksUsed + 1, staminaCost, energyCost, budget, vanishBehind);
        PURSUITS.put(player.m_20148_(), state);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "started session=%s route=%s attacker=%s target=%s distance=%.3f budget=%d behind=%s targetMotion=%s",
                state.id, vanish ? "VANISH" : "RUSH", state.attacker, state.victim, distance, state.travelBudget,
                state.vanishBehind, victim.m_20184_());
        sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, budget, window.id);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        if (vanish)
            afterimage(player, level, player.m_20182_());
        return true;
    }

    /**
     * Teleports the attacker behind the victim for a vanish pursuit and opens the strike window
     * when the arrival is still valid; otherwise closes the launch window.
     */
    private static boolean relocateVanishPursuit(ServerPlayer player, LivingEntity victim, LaunchWindow window,
                                                 long now, StatsData stats, float staminaCost,
                                                 float energyCost, int linkIndex) {
        // Destination: a safe vanish point behind the victim when VanishFollowThrough applies,
        // PursuitIntercept.rearAhead otherwise, with safeVanishPoint as the fallback either way.
        // Without a point the lease is released and false is returned before any charge.
        ServerLevel level = player.m_284548_();
        Vec3 sampledBehind = horizontalBehindDirection(victim, player);
        boolean divergent = VanishFollowThrough.eligible(player, victim);
        Vec3 destination = divergent
                ? safeVanishPoint(level, player, victim, sampledBehind)
                : PursuitIntercept.rearAhead(level, player, victim, sampledBehind);
        if (destination == null)
            destination = safeVanishPoint(level, player, victim, sampledBehind);
        if (destination == null) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "vanish relocation rejected session=%s attacker=%s target=%s reason=no_safe_rear_point",
                    window.id, player.m_20148_(), victim.m_20148_());
            return false;
        }
        // Resources are paid before the teleport, so a relocation that is rejected afterwards
        // still costs them.
        if (!payResources(player, stats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());
        Vec3 origin = player.m_20182_();
        window.pursuitActive = true;
        window.strikeReady = false;
        window.linksUsed = linkIndex;
        sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 1, window.id);

        // The lease is captured before the move so the code can tell whether the teleport changed
        // it.
        ChampionsCombatCoordinator.Lease arrivalLease = ChampionsCombatCoordinator.lease(player.m_20148_());
        boolean moved = CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
        boolean leaseCurrent = arrivalLease != null && arrivalLease.session().equals(window.id)
                && arrivalLease.equals(ChampionsCombatCoordinator.lease(player.m_20148_()));
        boolean windowCurrent = LAUNCH_WINDOWS.get(player.m_20148_()) == window;
        // Arrival requires the move to land within 0.01 blocks of the destination (squared
        // distance 0.0001) with both entities still in this level.
        boolean arrived = moved && player.m_20182_().m_82557_(destination) <= 0.0001D
                && player.m_9236_() == level && victim.m_9236_() == level;
        // The strike opens only if lease and window are unchanged, neither recovery nor defensive
        // vanish was used, the victim is still targetable, the attacker is not staggered and, for
        // a follow-through, the pair is still eligible.
        if (arrived && leaseCurrent && windowCurrent && window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed && ChampionsCombatEligibility.canTarget(player, victim)
                && !ChampionsStagger.blocksOffense(player)
                && (!divergent || VanishFollowThrough.eligible(player, victim))) {
            player.m_146922_(victim.m_146908_());
            player.m_5616_(victim.m_146908_());
            player.f_20883_ = victim.m_146908_();
            player.m_20256_(Vec3.f_82478_);
            player.m_183634_();
            player.f_19864_ = true;
            player.f_19812_ = true;
            playNativeVanishSound(player, level, destination);
            PursuitIntercept.vanished(player, victim, origin, destination);
            window.pursuitActive = false;
            int strikeWindow = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(now, strikeWindow);
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeWindow, window.id);
            // The lease is released at once since a vanish has no travel phase, and the engine
            // session completes as arrived.
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            ChampionsCombatEngine.complete(level.m_7654_(), window.id, "arrived");
            if (arrived && divergent)
                VanishFollowThrough.start(player, victim, window.id, strikeWindow);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s route=VANISH terminal=ARRIVED arrived=true committed=true relocation=true "
                            + "origin=%s destination=%s target=%s distance=%.3f",
                    window.id, origin, destination, victim.m_20148_(), (float) Math.sqrt(player.m_20280_(victim)));
            return true;
        }
        // Failure path: the window is removed and the lease released by its generation, so a newer
        // lease is not dropped. It still returns true, reporting the input as consumed after
        // payment.
        removeLaunchWindow(window);
        if (arrivalLease != null)
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id, arrivalLease.generation());
        if (leaseCurrent && windowCurrent) {
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            ChampionsCombatEngine.complete(level.m_7654_(), window.id, "relocation_rejected");
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=VANISH terminal=REJECTED arrived=false committed=true relocated=%s "
                        + "owner=%s",
                window.id, moved, leaseCurrent);
        return true;
    }

    /**
     * Whether the given window still has an open strike for this attacker and victim.
     */
    public static boolean allowsVanishFollowThrough(ServerPlayer attacker, LivingEntity victim, UUID windowId) {
        if (attacker == null || victim == null)
            return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        // Every condition must hold at the time of the call; the strike deadline is inclusive.
        return window != null && window.id.equals(windowId)
                && window.attacker.equals(attacker.m_20148_()) && window.victim.equals(victim.m_20148_())
                && window.strikeReady && !window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed
                && attacker.m_9236_().m_46467_() <= window.strikeReadyUntil;
    }

    /**
     * Finisher hit at the given ratio of attack damage, through hurt.
     */
    public static void finisherHit(LivingEntity attacker, LivingEntity victim, double ratio) {
        hurt(attacker, victim, ratio);
    }

    public static double finisherDamage(LivingEntity attacker) {
        return attackDamage(attacker);
    }

    public static BigDecimal finisherDamageExact(LivingEntity attacker) {
        return exactAttackDamage(attacker);
    }

    public static BigDecimal finisherDamageExact(LivingEntity attacker, LivingEntity target) {
        return exactAttackDamage(attacker, target);
    }

    public static double finisherDamage(LivingEntity attacker, LivingEntity target) {
        return attackDamage(attacker, target);
    }

    /**
     * Intercept hit: link 1 or less uses the first follow-up multiplier, later links the second.
     */
    public static void interceptHit(LivingEntity attacker, LivingEntity victim, int link) {
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        hurt(attacker, victim, link <= 1 ? combat.followupFirstDamageMultiplier() : combat.followupSecondDamageMultiplier());
    }

    public static void heavyHit(LivingEntity attacker, LivingEntity victim, double ratio) {
        hurt(attacker, victim, ratio);
    }

    /**
     * Result of a PursuitIntercept run. The PURSUIT lease is released first. A hit on a live
     * victim with links left reopens the window for input; otherwise the window closes with the
     * follow-up cooldown. The engine session completes as intercepted or cancelled.
     */
    public static void interceptFinished(ServerPlayer attacker, LivingEntity victim, UUID windowId, boolean hit) {
        if (attacker == null)
            return;
        ChampionsCombatCoordinator.release(attacker.m_20148_(), windowId);
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(windowId))
            return;
        long now = attacker.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        window.pursuitActive = false;
        window.strikeReady = false;
        if (hit && victim != null && victim.m_6084_() && window.linksUsed < combat.followupMaxLinks()) {
            window.reopenInput(now, combat.followupWindowTicks(), combat.followupPacketGraceTicks());
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
                    combat.followupWindowTicks(), window.id);
        } else {
            removeLaunchWindow(window);
            ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup",
                    Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
                    CONTROL_RECOVERY, now);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(attacker);
        }
        ChampionsCombatEngine.complete(attacker.m_20194_(), windowId, hit ? "intercepted" : "cancelled");
    }

    /**
     * Charges and accepts a Zanzoken defense by the window victim. Requires the matching window
     * id, unused recovery, a FOLLOW_UP window and an idle victim; exact players must reserve
     * first. Success sets recoveryUsed and defensiveUsed, which relocateVanishPursuit and
     * allowsVanishFollowThrough check, and ends any active throw by restoring the saved status.
     */
    public static boolean zanzokenAccept(ServerPlayer victim, UUID windowId) {
        LaunchWindow launch = victim == null ? null : LAUNCH_WINDOWS.get(victim.m_20148_());
        if (victim == null || launch == null || windowId == null || !launch.id.equals(windowId)
                || !launch.victim.equals(victim.m_20148_()) || launch.recoveryUsed
                || launch.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !victim.m_6084_())
            return rejectDefensiveVanish(victim, launch, "zanzoken_context");
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.followupEnabled() || ChampionsCombatCoordinator.isBusy(victim.m_20148_()))
            return rejectDefensiveVanish(victim, launch, "zanzoken_busy");
        LinhagemServico.acaoChampions(victim, AcaoChampions.ZANZOKEN, null);
        StatsData zanzokenStats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        float zanzokenStamina = combat.defensiveVanishStaminaCost();
        // Energy is a percentage of max energy. Missing stats make it Float.MAX_VALUE, so payment
        // fails.
        float zanzokenEnergy = zanzokenStats == null ? Float.MAX_VALUE
                : zanzokenStats.getMaxEnergy() * combat.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(victim)
                && !reserveExactResources(victim, zanzokenStats,
                BigDecimal.valueOf(Math.max(0.0D, zanzokenStamina)),
                exactMaxPercent(zanzokenStats == null ? java.math.BigDecimal.ZERO
                        : zanzokenStats.getMaxEnergyExact(), combat.defensiveVanishEnergyPercent())))
            return rejectDefensiveVanish(victim, launch, "zanzoken_resources");
        if (!payResources(victim, zanzokenStats, zanzokenStamina, zanzokenEnergy)) {
            clearExactReservation(victim.m_20148_());
            return rejectDefensiveVanish(victim, launch, "zanzoken_resources");
        }
        clearExactReservation(victim.m_20148_());
        launch.recoveryUsed = true;
        launch.defensiveUsed = true;
        ThrowState grab = THROWS.remove(victim.m_20148_());
        if (grab != null)
            restoreStatus(victim, grab.victimStatusSnapshot);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "zanzoken accepted session=%s player=%s attacker=%s active=%s strike=%s",
                launch.id, victim.m_20148_(), launch.attacker, launch.pursuitActive, launch.strikeReady);
        return true;
    }

    /**
     * The attacker whiffed against Zanzoken. An in-flight pursuit with this id ends as
     * TARGET_INVALID, then the window closes with lease release, the follow-up cooldown,
     * FOLLOWUP_END and engine completion as zanzoken.
     */
    public static void zanzokenWhiff(LivingEntity attacker, UUID windowId) {
        if (attacker == null || windowId == null)
            return;
        MinecraftServer server = attacker.m_20194_();
        PursuitState pursuit = PURSUITS.get(attacker.m_20148_());
        if (pursuit != null && windowId.equals(pursuit.id) && server != null) {
            pursuit.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, pursuit);
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(windowId))
            return;
        long now = attacker.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        LivingEntity victim = attacker.m_9236_() instanceof ServerLevel level
                ? living(level, window.victim) : null;
        removeLaunchWindow(window);
        ChampionsCombatCoordinator.release(attacker.m_20148_(), window.id);
        ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup",
                Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
                CONTROL_RECOVERY, now);
        sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        syncCombatStatus(attacker);
        ChampionsCombatEngine.complete(server, window.id, "zanzoken");
    }

    /**
     * The defender strikes back, so hurt is called with the roles swapped.
     */
    public static void zanzokenCounterHit(LivingEntity defender, LivingEntity attacker, double ratio) {
        if (defender == null || attacker == null)
            return;
        hurt(defender, attacker, ratio);
    }

    /**
     * Pays a dodge for AmeacaService using the defensive vanish costs, with no launch window
     * checks. Success also ends an active throw on the victim.
     */
    public static boolean ameacaPagarEsquiva(ServerPlayer victim) {
        if (victim == null || !victim.m_6084_())
            return false;
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        LinhagemServico.acaoChampions(victim, AcaoChampions.ZANZOKEN, null);
        StatsData dodgeStats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        float dodgeStamina = combat.defensiveVanishStaminaCost();
        float dodgeEnergy = dodgeStats == null ? Float.MAX_VALUE
                : dodgeStats.getMaxEnergy() * combat.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(victim)
                && !reserveExactResources(victim, dodgeStats,
                BigDecimal.valueOf(Math.max(0.0D, dodgeStamina)),
                exactMaxPercent(dodgeStats == null ? java.math.BigDecimal.ZERO
                        : dodgeStats.getMaxEnergyExact(), combat.defensiveVanishEnergyPercent())))
            return false;
        if (!payResources(victim, dodgeStats, dodgeStamina, dodgeEnergy)) {
            clearExactReservation(victim.m_20148_());
            return false;
        }
        clearExactReservation(victim.m_20148_());
        // A paid dodge releases the victim from any active throw.
        ThrowState grab = THROWS.remove(victim.m_20148_());
        if (grab != null)
            restoreStatus(victim, grab.victimStatusSnapshot);
        return true;
    }

    // Rush-only pursuit; vanish is not reachable through this overload.
    private static void pursue(ServerPlayer player, int targetId) {
        pursue(player, targetId, false);
    }

    /**
     * Max energy, not current energy, so the vanish energy cost scales with capacity; 0 without
     * stats.
     */
    private static float statsEnergy(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? 0.0F : stats.getMaxEnergy();
    }

    /**
     * Victim air recovery inside a launch window. Requires alive, m_20096_ false, recovery unused,
     * no pursuit in flight, acceptsRecovery true and an idle lease. It takes the AIR_RECOVERY
     * lease, pays flat stamina, ends any active throw with END and starts a reaction-based
     * recovery state.
     */
    private static void recoverAir(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20096_()
                || window == null || window.recoveryUsed || !window.victim.equals(player.m_20148_())
                || window.pursuitActive || !window.acceptsRecovery(now)) {
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return;
        }
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return;
        }
        boolean paidRecovery = ChampionsExactHealthService.isExact(player)
                ? consumeStaminaExact(player, BigDecimal.valueOf(Math.max(0.0D, config.recoveryStaminaCost())))
                : consumeStamina(player, config.recoveryStaminaCost());
        if (!paidRecovery) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return;
        }
        window.recoveryUsed = true;
        ThrowState thrown = THROWS.remove(player.m_20148_());
        if (thrown != null) {
            restore(player, thrown.victimSnapshot, false);
            restoreStatus(player, thrown.victimStatusSnapshot);
            sendGrabPresentation(living(player.m_284548_(), thrown.holder), player,
                    thrown.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        // The duration is at least 9 ticks. FOLLOW_UP windows use followupRecoveryTicks; other
        // kinds use 6, which the floor raises to 9.
        RecoveryState state = new RecoveryState(window.id, player.m_20148_(), window.dimension, now,
                snapshot(player), Math.max(9, window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
                ? config.followupRecoveryTicks() : 6));
        // reactionRecovery makes tickRecovery skip movement and finishRecovery cancel the
        // hit-reaction recovery instead of restoring physics.
        state.reactionRecovery = true;
        AIR_RECOVERIES.put(player.m_20148_(), state);
        HitReactions.recovered(player);
        ChampionsStagger.escaped(player);
    }

    /**
     * The victim teleports behind the attacker during a FOLLOW_UP window. Context, input window,
     * idle lease, a live attacker and a safe rear point are checked before charging. It then
     * leases AIR_RECOVERY, pays, ends any throw, moves and takes the attacker's yaw, and records a
     * teleported recovery for the configured recovery ticks.
     */
    private static boolean defensiveVanish(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        if (player == null || window == null || !window.victim.equals(player.m_20148_())
                || window.recoveryUsed || window.pursuitActive
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !player.m_6084_()) {
            return rejectDefensiveVanish(player, window, "context_invalid");
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        long now = player.m_9236_().m_46467_();
        if (!config.followupEnabled() || !window.acceptsInput(now)) {
            return rejectDefensiveVanish(player, window, "window_expired");
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "lease_busy");
        }
        ServerLevel level = player.m_284548_();
        LivingEntity attacker = living(level, window.attacker);
        if (attacker == null || !attacker.m_6084_()) {
            return rejectDefensiveVanish(player, window, "attacker_invalid");
        }
        Vec3 point = safeDefensiveVanishPoint(level, player, attacker);
        if (point == null) {
            return rejectDefensiveVanish(player, window, "no_safe_point");
        }
        LinhagemServico.acaoChampions(player, AcaoChampions.VANISH_DEFENSIVO, attacker);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float stamina = config.defensiveVanishStaminaCost();
        float energy = stats == null ? Float.MAX_VALUE : stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        // The lease is taken after the point search but before the reservation, and is released on
        // every later failure.
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return rejectDefensiveVanish(player, window, "lease_race");
        }
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, stamina)),
                exactMaxPercent(stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                        config.defensiveVanishEnergyPercent()))) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return rejectDefensiveVanish(player, window, "resources");
        }
        if (!payResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "resources");
        }
        clearExactReservation(player.m_20148_());
        window.recoveryUsed = true;
        window.defensiveUsed = true;
        Vec3 origin = player.m_20182_();
        Snapshot playerSnapshot = snapshot(player);
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "defensive vanish consumed throw session=%s player=%s", throwState.sessionId, player.m_20148_());
            restoreStatus(player, throwState.victimStatusSnapshot);
        }
        CombatTeleport.move(player, point.f_82479_, point.f_82480_, point.f_82481_);
        player.m_146922_(attacker.m_146908_());
        player.m_5616_(attacker.m_146908_());
        player.f_20883_ = attacker.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        RecoveryState state = new RecoveryState(window.id, player.m_20148_(), window.dimension, now,
                playerSnapshot, config.followupRecoveryTicks());
        state.teleported = true;
        AIR_RECOVERIES.put(player.m_20148_(), state);
        ZanzokenDefense.escaped(player, attacker, origin, point);
        player.m_20242_(true);
        player.f_19812_ = true;
        // The attacker is passed first, so its trackers receive the travel state for this window.
        sendState(attacker, player, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                config.followupRecoveryTicks(), window.id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish accepted session=%s player=%s attacker=%s origin=%s destination=%s distance=%.3f stunned=%s",
                window.id, player.m_20148_(), attacker.m_20148_(), origin, point, origin.m_82554_(point),
                isDashStunned(player));
        return true;
    }

    /**
     * Logs the reason and returns false, so callers can return its result directly.
     */
    private static boolean rejectDefensiveVanish(ServerPlayer player, LaunchWindow window, String reason) {
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish rejected player=%s session=%s attacker=%s reason=%s",
                player == null ? null : player.m_20148_(), window == null ? null : window.id,
                window == null ? null : window.attacker, reason);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish context playerPos=%s attackerPos=%s playerLevel=%s attackerLevel=%s",
                player == null ? null : player.m_20182_(),
                player == null || window == null || living(player.m_284548_(), window.attacker) == null ? null : living(player.m_284548_(), window.attacker).m_20182_(),
                player == null ? null : player.m_9236_().m_46472_(),
                player == null || window == null || living(player.m_284548_(), window.attacker) == null ? null : living(player.m_284548_(), window.attacker).m_9236_().m_46472_());
        return false;
    }

    /**
     * Network id of the entity with this UUID in the level, or -1 when it is absent.
     */
    private static int entityId(ServerLevel level, UUID id) { Entity entity = level == null || id == null ? null : level.m_8791_(id); return entity == null ? -1 : entity.m_19879_(); }

    // Estimated ticks needed to close the distance, clamped to 8..30.
    static int approachTravelBudget(double distance, ChampionsCombatApproach.Parameters parameters) {
        if (parameters == null || !Double.isFinite(distance)) return 8;
        // Example with PURSUIT_APPROACH at 10 blocks: remaining 10 - 2.4 = 7.6, ramp ceil(1.35 /
        // 0.32) = 5, cruise ceil(7.6 / 1.35) = 6, plus 2 gives 13. Counter step at 24 blocks:
        // ceil(22.45 / 1.40) = 17, plus ramp 4, plus 2 gives 23.
        double remaining = Math.max(0.0D, distance - parameters.standoff());
        int rampTicks = (int) Math.ceil(parameters.maxSpeed() / Math.max(1.0E-6D, parameters.acceleration()));
        long estimate = (long) Math.ceil(remaining / Math.max(1.0E-6D, parameters.maxSpeed())) + rampTicks + 2L;
        return (int) Math.max(8L, Math.min(30L, estimate));
    }

    /**
     * One tick of a rush pursuit: validate participants and lease, resolve the destination once,
     * step the approach, and finish on blocked, invalid, arrival or timeout. The first travelling
     * or arrived tick within the budget pays the reservation and records the link index; a failed
     * payment ends the pursuit uncommitted.
     */
    private static void tickPursuit(MinecraftServer server, PursuitState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity victim = living(level, state.victim);
        if (level == null || attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, state);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishPursuit(server, state);
            return;
        }
        long elapsed = level.m_46467_() - state.startedAt;
        boolean expired = elapsed > state.travelBudget;
        ChampionsCombatApproach.Destination destination = state.vanish
                ? (currentLevel, source, target) -> safeVanishPoint(currentLevel, source, target, state.vanishBehind)
                : ChampionsCombatApproach.standoff(PURSUIT_APPROACH.standoff());
        // The destination is resolved once per tick and wrapped in a constant lambda, so step uses
        // the same point that is logged and stored.
        Vec3 resolvedDestination = destination.resolve(level, attacker, victim);
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, attacker, victim,
                LinhagemServico.perseguicao(attacker, PURSUIT_APPROACH), (currentLevel, source, target) -> resolvedDestination);
        state.lastResult = result;
        state.lastDistance = (float) Math.sqrt(attacker.m_20280_(victim));
        state.lastDestination = resolvedDestination;
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "tick session=%s route=%s elapsed=%d/%d source=%s target=%s destination=%s distance=%.3f velocity=%s result=%s",
                state.id, state.vanish ? "VANISH" : "RUSH", level.m_46467_() - state.startedAt, state.travelBudget,
                attacker.m_20182_(), victim.m_20182_(), resolvedDestination,
                state.lastDistance, attacker.m_20184_(), result);
        if (state.previousResult != result) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.APPROACH,
                    "transition session=%s route=%s result=%s distance=%.3f destination=%s",
                    state.id, state.vanish ? "VANISH" : "RUSH", result, state.lastDistance, resolvedDestination);
            state.previousResult = result;
        }
        if (result == ChampionsCombatApproach.Result.BLOCKED || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            finishPursuit(server, state);
            return;
        }
        attacker.m_20242_(true);
        face(attacker, victim);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!state.visualStarted) {
                sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
                state.visualStarted = true;
            } else {
                sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        // An arrival on an expired tick still commits, but travelling past the budget does not.
        if (!state.committed && (result == ChampionsCombatApproach.Result.TRAVELLING || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            ServerPlayer player = attacker instanceof ServerPlayer value ? value : null;
            if (player != null && !payResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null),
                    state.reservedStamina, state.reservedEnergy)) {
                finishPursuit(server, state);
                return;
            }
            state.committed = true;
            LaunchWindow window = LAUNCH_WINDOWS.get(state.attacker);
            if (window != null) window.linksUsed = state.linkIndex;
        }
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.arrived = true;
            state.terminal = ApproachTerminal.ARRIVED;
            if (state.vanish) afterimage(attacker, level, attacker.m_20182_());
            finishPursuit(server, state);
            return;
        }
        // Reached only while still travelling, so a pursuit that arrives on its expiry tick is not
        // timed out.
        if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishPursuit(server, state);
        }
    }

    /**
     * Closes a pursuit once. Physics is restored when the attacker still owns the lease or holds
     * none: saved motion too if nothing committed, otherwise flags only with the motion cleared.
     * The lease is released; a committed arrival with both alive opens the strike window, and any
     * other ending removes the window with FOLLOWUP_END.
     */
    private static void finishPursuit(MinecraftServer server, PursuitState state) {
        if (state == null || state.closed) return;
        if (state.terminal == null) {
            state.terminal = state.arrived ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        }
        state.closed = true;
        PURSUITS.remove(state.attacker, state);
        boolean ownsLease = ChampionsCombatCoordinator.owns(state.attacker, state.id);
        boolean mayRestore = ownsLease || !ChampionsCombatCoordinator.isBusy(state.attacker);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        if (attacker == null && server != null) attacker = server.m_6846_().m_11259_(state.attacker);
        LivingEntity victim = living(level, state.victim);
        if (victim == null && server != null) victim = server.m_6846_().m_11259_(state.victim);
        if (attacker != null) sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        if (mayRestore) {
            if (!state.arrived && !state.committed) {
                restore(attacker, state.snapshot, true);
            } else {
                restore(attacker, state.snapshot, false);
                if (attacker != null) attacker.m_20256_(Vec3.f_82478_);
            }
        }
        ChampionsCombatCoordinator.release(state.attacker, state.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(state.attacker);
        // With no window left, only the reservation and the engine session are closed.
        if (window == null) {
            clearExactReservation(state.attacker);
            ChampionsCombatEngine.complete(server, state.id,
                    state.arrived ? "arrived" : "cancelled");
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s terminal=%s arrived=%s committed=%s window=missing",
                    state.id, state.terminal, state.arrived, state.committed);
            return;
        }
        long now = level != null ? level.m_46467_() : state.startedAt;
        if (state.arrived && state.committed && attacker != null && victim != null
                && attacker.m_6084_() && victim.m_6084_()) {
            LinhagemServico.perseguicaoChegou(attacker, victim, attacker.m_20182_());
            window.pursuitActive = false;
            int strikeTicks = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(now, strikeTicks);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE,
                    strikeTicks, window.id);
        } else {
            removeLaunchWindow(window);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                    0, window.id);
        }
        ChampionsCombatEngine.complete(server, state.id,
                state.arrived ? "arrived" : "cancelled");
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=%s terminal=%s arrived=%s committed=%s elapsed=%d/%d distance=%.3f destination=%s lastResult=%s",
                state.id, state.vanish ? "VANISH" : "RUSH", state.terminal, state.arrived, state.committed,
                level == null ? -1L : Math.max(0L, level.m_46467_() - state.startedAt),
                state.travelBudget, state.lastDistance, state.lastDestination, state.lastResult);
    }

    /**
     * Physics state saved before a combat action (gravity flag, physics flag, motion) and put back
     * by restore.
     */
    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}

    /**
     * One tick of a counter step. It mirrors tickPursuit with a fixed standoff destination:
     * validate, step toward 1.55 blocks from the victim, pay and start the counter cooldown on the
     * first valid moving tick, and execute on arrival.
     */
    private static void tickCounterStep(MinecraftServer server, CounterStepState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity victim = living(level, state.victim);
        ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.COUNTER,
                "tick session=%s elapsed=%d attacker=%s victim=%s distance=%.3f velocity=%s committed=%s",
                state.id,
                level == null ? -1L : level.m_46467_() - state.startedAt,
                attacker == null ? null : attacker.m_20148_(),
                victim == null ? null : victim.m_20148_(),
                attacker == null || victim == null ? -1D : (double) (float) Math.sqrt(attacker.m_20280_(victim)),
                attacker == null ? Vec3.f_82478_ : attacker.m_20184_(),
                state.committed);
        if (level == null || !(attacker instanceof ServerPlayer player) || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishCounterStep(server, state, false);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishCounterStep(server, state, false);
            return;
        }
        long elapsed = level.m_46467_() - state.startedAt;
        boolean expired = elapsed > state.travelBudget;
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                level, attacker, victim, COUNTER_STEP_APPROACH,
                ChampionsCombatApproach.standoff(COUNTER_STEP_APPROACH.standoff()));
        ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.APPROACH,
                "counter step session=%s result=%s distance=%.3f velocity=%s",
                state.id,
                result,
                (float) Math.sqrt(attacker.m_20280_(victim)),
                attacker.m_20184_());
        if (result == ChampionsCombatApproach.Result.BLOCKED || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "cancel session=%s reason=%s", state.id, result);
            finishCounterStep(server, state, false);
            return;
        }
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        face(attacker, victim);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!state.visualStarted) {
                state.visualStarted = true;
                sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.START,
                        attacker.m_20184_());
            } else {
                sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE,
                        attacker.m_20184_());
            }
        }
        if (!state.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (!payResources(player, stats, state.reservedStamina, 0.0F)) {
                finishCounterStep(server, state, false);
                return;
            }
            state.committed = true;
            CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
            // The cooldown starts at commit rather than at the request, so a step cancelled before
            // it moves costs no cooldown.
            ChampionsCombatCooldowns.start(
                    player,
                    "ChampionsCounterStep",
                    combat.parryFollowupCooldownTicks(),
                    COUNTER_COOLDOWN,
                    level.m_46467_());
            ChampionsCombatEngine.commitCooldown(
                    server,
                    state.id,
                    level.m_46467_() + combat.parryFollowupCooldownTicks());
        }
        // By this point an arrival has always committed, since the block above either pays or
        // returns.
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.terminal = ApproachTerminal.ARRIVED;
            finishCounterStep(server, state, state.committed);
        } else if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishCounterStep(server, state, false);
        }
    }

    /**
     * Closes a counter step once. The attacker is restored only while it owns the lease, then the
     * session lease is released. On execute it sends FOLLOWUP_STRIKE, completes the engine,
     * replays the stored request through ChampionsMeleeAuthority and sends FOLLOWUP_END; otherwise
     * it sends only FOLLOWUP_END.
     */
    private static void finishCounterStep(MinecraftServer server, CounterStepState state, boolean execute) {
        if (state == null || state.closed) return;
        if (state.terminal == null) state.terminal = execute ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        state.closed = true;
        COUNTER_STEPS.remove(state.attacker, state);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity attacker = participant(server, level, state.attacker);
        LivingEntity victim = participant(server, level, state.victim);
        if (attacker != null) {
            sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                    ChampionsCombatApproachStateS2C.Phase.STOP,
                    Vec3.f_82478_);
        }
        if (attacker != null && ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            if (execute || state.committed) {
                restore(attacker, state.snapshot, false);
                attacker.m_20256_(Vec3.f_82478_);
            } else {
                restore(attacker, state.snapshot, true);
            }
        }
        ChampionsCombatCoordinator.releaseSession(state.id);
        if (execute) {
            sendState(attacker, victim, ChampionsCombatStateS2C.Kind.FOLLOW_UP, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, 8, state.id);
        }
        ChampionsCombatEngine.complete(server, state.id, execute ? "arrived" : "cancelled");
        if (execute && attacker instanceof ServerPlayer player && victim != null && player.m_6084_()) {
            ChampionsMeleeAuthority.executeCounterStep(player, state.request);
            sendState(
                    attacker,
                    victim,
                    ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                    0,
                    state.id);
        }
        if (!execute) {
            // A cancelled approach still ends the follow-up visual.
            sendState(attacker, victim, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "finish session=%s terminal=%s execute=%s committed=%s",
                state.id, state.terminal, execute, state.committed);
    }

    /**
     * Recovery tick. Ends on a missing or dead entity, a lost lease or an elapsed duration.
     * Reaction recoveries only wait. Otherwise the entity either steps toward destination with
     * bounded, sweep-checked moves, dropping the goal within 0.12 blocks or on collision, or has
     * its motion damped.
     */
    private static void tickRecovery(MinecraftServer server, RecoveryState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity entity = living(level, state.entity);
        if (level == null || entity == null || !entity.m_6084_() || !ChampionsCombatCoordinator.owns(state.entity, state.id)
                || level.m_46467_() - state.startedAt > state.durationTicks) {
            finishRecovery(server, state);
            return;
        }
        if (state.reactionRecovery) return;
        entity.m_20242_(true);
        if (state.destination != null) {
            Vec3 delta = CombatGeometry.point(entity, entity.m_20182_(), state.destination).m_82546_(entity.m_20182_());
            if (delta.m_82553_() <= 0.12) {
                state.destination = null;
                entity.m_20256_(Vec3.f_82478_);
            } else {
                var step = ChampionsCombatApproach.boundedStep(
                        delta, entity.m_20184_(),
                        new ChampionsCombatApproach.Parameters(0.45, 1.60, 0.0, 0.10, 16.0));
                if (ChampionsCombatApproach.sweepClear(level, entity, step)) {
                    entity.m_20256_(step);
                } else {
                    state.destination = null;
                }
            }
        } else {
            Vec3 motion = entity.m_20184_();
            // Damping example: motion (1.0, 0.5, 1.0) becomes (0.78, 0.325, 0.78), so vertical
            // motion fades faster than horizontal.
            entity.m_20334_(motion.f_82479_ * 0.78, motion.f_82480_ * 0.65, motion.f_82481_ * 0.78);
        }
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) player.f_19864_ = true;
    }

    /**
     * Closes a recovery once: restores physics or cancels the reaction when allowed, releases the
     * lease and, if the window belongs to this recovery, sends FOLLOWUP_END and removes the
     * window.
     */
    private static void finishRecovery(MinecraftServer server, RecoveryState state) {
        if (state == null || state.closed) return;
        state.closed = true;
        AIR_RECOVERIES.remove(state.entity, state);
        boolean ownsLease = ChampionsCombatCoordinator.owns(state.entity, state.id);
        boolean mayRestore = ownsLease || !ChampionsCombatCoordinator.isBusy(state.entity);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity entity = living(level, state.entity);
        if (entity == null && server != null) entity = server.m_6846_().m_11259_(state.entity);
        if (mayRestore) {
            if (state.reactionRecovery) {
                HitReactions.cancelRecovery(entity);
            } else {
                // Teleported recoveries keep their current motion and then clear it; other
                // recoveries restore the saved motion.
                restore(entity, state.snapshot, !state.teleported);
                if (state.teleported && entity != null) entity.m_20256_(Vec3.f_82478_);
            }
        }
        ChampionsCombatCoordinator.release(state.entity, state.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(state.entity);
        if (window != null && state.id.equals(window.id)) {
            LivingEntity attacker = living(level, window.attacker);
            if (attacker == null && server != null) attacker = server.m_6846_().m_11259_(window.attacker);
            sendState(attacker, entity, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            removeLaunchWindow(window);
        }
    }

    /**
     * Runs at END phase. Every 20 ticks it logs map sizes on change or every 200 ticks, and
     * resends cooldown snapshots. It then ticks flows, grabs, pursuits, counter steps and
     * recoveries, each inside its own try so a failure finishes only that session. After that it
     * prunes buffered dashes, closes and expires windows, advances throws, prunes deadlines every
     * 32 ticks and expires parry windows.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server.m_129921_() % 20 == 0) {
            String watchdogFingerprint = GRAB_BY_ENTITY.size() + "/" + THROWS.size() + "/"
                    + BLOCK_INTENT_UNTIL.size() + "/" + BLOCK_RELEASE_REQUIRED.size()
                    + "/" + LAST_SEQUENCE.size();
            if (server.m_129921_() % 200 == 0 || !watchdogFingerprint.equals(lastWatchdogFingerprint)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                        "watchdog gameTime=%d grabMap=%d throwMap=%d blockIntent=%d blockReleaseLatch=%d sequences=%d",
                        server.m_129783_().m_46467_(), GRAB_BY_ENTITY.size(), THROWS.size(),
                        BLOCK_INTENT_UNTIL.size(), BLOCK_RELEASE_REQUIRED.size(), LAST_SEQUENCE.size());
                lastWatchdogFingerprint = watchdogFingerprint;
            }
            // Periodically resend each player's cooldown snapshot.
            for (ServerPlayer player : server.m_6846_().m_11314_()) syncCooldownSnapshot(player);
        }
        // distinct copies the values, so a session stored under two keys ticks once and finishing
        // a session inside the loop does not disturb the iteration.
        for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) {
            try { tickFlow(server, session); }
            catch (RuntimeException exception) {
                LOGGER.error("Flow State session {} failed; releasing both participants", session.id, exception);
                finishFlow(server, session, false);
            }
        }
        for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) {
            try { tickGrab(server, session); }
            catch (RuntimeException exception) {
                LOGGER.error("Combat Grab session {} failed; releasing holder and victim", session.id, exception);
                finishGrab(server, session, false, null);
            }
        }
        for (PursuitState state : distinct(PURSUITS.values())) {
            try { tickPursuit(server, state); }
            catch (RuntimeException exception) {
                LOGGER.error("Pursuit session {} failed; releasing movement", state.id, exception);
                finishPursuit(server, state);
            }
        }
        for (CounterStepState state : distinct(COUNTER_STEPS.values())) {
            try {
                tickCounterStep(server, state);
            } catch (RuntimeException exception) {
                LOGGER.error("Counter Step session {} failed; releasing movement", state.id, exception);
                finishCounterStep(server, state, false);
            }
        }
        for (RecoveryState state : distinct(AIR_RECOVERIES.values())) {
            try { tickRecovery(server, state); }
            catch (RuntimeException exception) {
                LOGGER.error("Air recovery session {} failed; releasing movement", state.id, exception);
                finishRecovery(server, state);
            }
        }
        cleanupPendingDashIntents(server);
        for (LaunchWindow window : distinct(LAUNCH_WINDOWS.values())) {
            ServerLevel windowLevel = server.m_129880_(window.dimension);
            // Each window uses its own dimension's game time, falling back to the level from
            // server.m_129783_() when that dimension is not loaded.
            long gameTime = windowLevel == null ? server.m_129783_().m_46467_() : windowLevel.m_46467_();
            // Windows with an active pursuit are not expired here.
            if (window.pursuitActive) continue;
            // The visible close is sent once visible time ends; the window still accepts input
            // until its grace ends.
            if (window.visibleExpired(gameTime)) {
                sendLaunchEnd(server, window);
                window.visibleClosed = true;
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                        "input window closed visibly session=%s sourceSession=%s tick=%d acceptUntil=%d",
                        window.id, window.sourceSessionId, gameTime, window.inputAcceptUntil);
            }
            if (window.expired(gameTime)) {
                removeLaunchWindow(window);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                        "launch window removed session=%s sourceSession=%s tick=%d strike=%s",
                        window.id, window.sourceSessionId, gameTime, window.strikeReady);
            }
        }
        // Copied because tickThrow removes entries while it runs.
        for (ThrowState state : new ArrayList<>(THROWS.values())) tickThrow(server, state);
        // The mask test runs this block on server ticks divisible by 32.
        if ((server.m_129921_() & 31) == 0) {
            clearExpiredNpcCooldowns(server);
            BLOCK_INTENT_UNTIL.entrySet().removeIf(entry -> {
                ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
                return online == null || entry.getValue() <= online.m_9236_().m_46467_();
            });
            BLOCK_REACTIVATION_NOT_BEFORE.entrySet().removeIf(entry ->
                    entry.getValue() <= server.m_129921_());
        }
        // Windows whose player is offline are dropped without sending packets.
        PARRY_FOLLOWUPS.entrySet().removeIf(entry -> {
            ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
            if (online == null) return true;
            ParryFollowup followup = entry.getValue();
            long now = online.m_9236_().m_46467_();
            // The window closes visibly at expiry; the entry is kept until its grace period ends.
            if (now > followup.expiresAt && !followup.visibleClosed) {
                LivingEntity target = living(online.m_284548_(), followup.attacker);
                sendState(online, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                        ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, followup.id);
                followup.visibleClosed = true;
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "window closed visibly session=%s player=%s expires=%d grace=%d",
                        followup.id, online.m_20148_(), followup.expiresAt, followup.graceExpiresAt());
            }
            return now > followup.graceExpiresAt();
        });
    }

    /**
     * Prunes passed deadlines from every cooldown map, so entities that never return do not keep
     * entries.
     */
    private static void clearExpiredNpcCooldowns(MinecraftServer server) {
        clearExpiredNpcCooldowns(server, FLOW_COOLDOWN);
        clearExpiredNpcCooldowns(server, GRAB_COOLDOWN);
        clearExpiredNpcCooldowns(server, FLOW_RESISTANCE);
        clearExpiredNpcCooldowns(server, GRAB_RESISTANCE);
        clearExpiredNpcCooldowns(server, COUNTER_COOLDOWN);
        clearExpiredNpcCooldowns(server, CONTROL_RECOVERY);
    }

    private static void clearExpiredNpcCooldowns(MinecraftServer server,
                                                 Map<UUID, Long> deadlines) {
        if (server == null || deadlines.isEmpty()) return;
        deadlines.entrySet().removeIf(entry -> {
            LivingEntity entity = null;
            for (ServerLevel level : server.m_129785_()) {
                Entity candidate = level.m_8791_(entry.getKey());
                if (candidate instanceof LivingEntity living) {
                    entity = living;
                    break;
                }
            }
            // Each deadline is compared against the game time of the entity's own level. If the
            // entity is not found in any level, the overworld game time is used instead.
            long now = entity == null ? server.m_129783_().m_46467_()
                    : entity.m_9236_().m_46467_();
            return entry.getValue() <= now;
        });
    }

    /**
     * Removes intents whose player logged out, died, changed dimension or passed expiry.
     * remove(key, value) keeps a newer intent stored under the same player.
     */
    private static void cleanupPendingDashIntents(MinecraftServer server) {
        if (server == null || PENDING_DASH_INTENTS.isEmpty()) return;
        for (Map.Entry<UUID, PendingDashIntent> entry
                : new ArrayList<>(PENDING_DASH_INTENTS.entrySet())) {
            PendingDashIntent pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            boolean invalid = player == null || !player.m_6084_()
                    || !pending.dimension.equals(player.m_9236_().m_46472_())
                    || player.m_9236_().m_46467_() > pending.expiresAt;
            if (invalid && PENDING_DASH_INTENTS.remove(entry.getKey(), pending)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "pending dash cleared player=%s sourceSession=%s tick=%d reason=%s",
                        entry.getKey(), pending.sourceSession,
                        player == null ? -1L : player.m_9236_().m_46467_(),
                        player == null ? "logout" : !player.m_6084_() ? "dead"
                                : !pending.dimension.equals(player.m_9236_().m_46472_())
                                        ? "dimension" : "expired");
            }
        }
    }

    /**
     * Sends FOLLOWUP_END with participants found in the window's level or in the player list, so a
     * participant in another level can still be addressed.
     */
    private static void sendLaunchEnd(MinecraftServer server, LaunchWindow window) {
        if (server == null || window == null) return;
        ServerLevel level = server.m_129880_(window.dimension);
        LivingEntity attacker = living(level, window.attacker);
        LivingEntity victim = living(level, window.victim);
        if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
        if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
        sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                0, window.id);
    }

    /**
     * Ends the flow when either participant is missing from the session level, the initiator is
     * downed, or the pair is no longer targetable; the first exit reason found is kept. Returns
     * whether the flow may continue.
     */
    private static boolean guardFlowRegion(MinecraftServer server, FlowSession session) {
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity first = living(level, session.first);
        LivingEntity second = living(level, session.second);
        if (first == null || second == null || ChampionsCombatEligibility.blocksDownedOffense(first)
                || !ChampionsCombatEligibility.canTarget(first, second)) {
            if (session.exit == null) {
                session.exit = first == null ? FlowRules.Exit.ATTACKER_GONE
                        : second == null ? FlowRules.Exit.TARGET_GONE
                                : ChampionsCombatEligibility.blocksDownedOffense(first)
                                        ? FlowRules.Exit.ATTACKER_DOWNED : FlowRules.Exit.INELIGIBLE;
            }
            finishFlow(server, session, false);
            return false;
        }
        return true;
    }

    /**
     * Grab version: a missing participant, a downed holder or lost eligibility finishes the grab
     * without a throw.
     */
    private static boolean guardGrabRegion(MinecraftServer server, GrabSession session) {
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity holder = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        if (holder == null || victim == null || ChampionsCombatEligibility.blocksDownedOffense(holder)
                || !ChampionsCombatEligibility.canTarget(holder, victim)) {
            finishGrab(server, session, false, null);
            return false;
        }
        return true;
    }

    /**
     * Ticks only through the initiator's mapping, so the shared session advances once per tick.
     * FlowRules.exit may end it from the built status; otherwise the phase selects dash or combo
     * handling.
     */
    private static void tickFlow(MinecraftServer server, FlowSession session) {
        if (FLOW_BY_ENTITY.get(session.first) != session
                || !guardFlowRegion(server, session)) return;
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity first = living(level, session.first);
        LivingEntity second = living(level, session.second);
        long clock = ChampionsCombatClock.ticks();
        FlowRules.Exit exit = FlowRules.exit(flowStatus(level, session, first, second, clock));
        if (exit != null) {
            endFlow(server, session, exit);
            return;
        }

        switch (session.phase) {
            case APPROACH -> tickFlowDash(server, level, session, first, second, clock);
            case EXCHANGE, FINISHER -> tickFlowCombo(server, level, session, first, second, clock);
        }
    }

    /**
     * Builds the FlowRules status: presence and liveness, same level, lease ownership of both,
     * contact, distance, eligibility, downed and interrupted flags, each side's squared drift from
     * its contact anchor, and combat clock elapsed since the dash. Missing entities give infinite
     * distance and zero drift.
     */
    private static FlowRules.Status flowStatus(ServerLevel level, FlowSession session, LivingEntity first,
                                               LivingEntity second, long clock) {
        boolean firstPresent = level != null && first != null;
        boolean secondPresent = level != null && second != null;
        boolean same = firstPresent && secondPresent
                && first.m_9236_() == level && second.m_9236_() == level;
        double distance = same ? Math.sqrt(CosmosEntityGeometry.distanceSqr(first, second))
                : Double.POSITIVE_INFINITY;
        // Drift values are squared distances from the contact anchors
        double firstDrift = firstPresent && session.contact && session.firstAnchor != null
                ? CombatGeometry.point(first, session.firstAnchor, first.m_20182_())
                        .m_82557_(session.firstAnchor) : 0.0;
        double secondDrift = secondPresent && session.contact && session.secondAnchor != null
                ? CombatGeometry.point(second, session.secondAnchor, second.m_20182_())
                        .m_82557_(session.secondAnchor) : 0.0;
        return new FlowRules.Status(firstPresent, firstPresent && first.m_6084_(),
                secondPresent, secondPresent && second.m_6084_(), same,
                ChampionsCombatCoordinator.owns(session.first, session.id),
                ChampionsCombatCoordinator.owns(session.second, session.id), session.contact,
                distance, same && ChampionsCombatEligibility.canTarget(first, second),
                firstPresent && ChampionsCombatEligibility.blocksDownedOffense(first),
                firstPresent && flowAttackerInterrupted(first),
                firstDrift, secondDrift, clock - session.startedClock);
    }

    /**
     * The initiator counts as interrupted when staggered, stunned or with a broken posture.
     */
    private static boolean flowAttackerInterrupted(LivingEntity first) {
        return ChampionsStagger.blocksOffense(first)
                || first.m_21023_(MainEffects.STUN.get())
                || ChampionsPostureService.isBroken(first);
    }

    /**
     * Dash tick: steps toward a standoff of at least 1.3 blocks, or half the widths plus 0.25 for
     * large bodies. FlowRules.dash turns arrival, blockage, gap, sight and elapsed clock into a
     * verdict: travel updates the client, contact connects, and the other verdicts end the flow as
     * whiffs.
     */
    private static void tickFlowDash(MinecraftServer server, ServerLevel level, FlowSession session,
                                     LivingEntity first, LivingEntity second, long clock) {
        // Example: widths 0.6 and 0.6 give 0.85, so 1.3 applies; widths 2.0 and 1.0 give 1.75.
        double standoff = Math.max(FLOW_APPROACH.standoff(),
                (first.m_20205_() + second.m_20205_()) * 0.5 + 0.25);
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, first,
                second, flowApproachParameters(first), flowDashDestination(standoff));
        double gap = flowGap(first, second);
        boolean sight = CombatGeometry.hasLineOfSight(first, second);
        FlowRules.DashVerdict verdict = FlowRules.dash(result == ChampionsCombatApproach.Result.ARRIVED,
                result == ChampionsCombatApproach.Result.BLOCKED
                        || result == ChampionsCombatApproach.Result.INVALID, gap, sight,
                clock - session.startedClock);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "flow dash session=%s result=%s gap=%.2f sight=%s elapsed=%d verdict=%s",
                session.id, result, gap, sight, clock - session.startedClock, verdict);
        switch (verdict) {
            case TRAVEL -> {
                sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
                        session.visualStarted ? ChampionsCombatApproachStateS2C.Phase.UPDATE
                                : ChampionsCombatApproachStateS2C.Phase.START,
                        first.m_20184_());
                session.visualStarted = true;
            }
            case CONTACT -> connectFlow(server, level, session, first, second, clock);
            case WHIFF_BLOCKED -> endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
            case WHIFF_TIMEOUT -> endFlow(server, session, FlowRules.Exit.WHIFF_TIMEOUT);
            default -> endFlow(server, session, FlowRules.Exit.WHIFF_LOST);
        }
    }

    /**
     * Standoff destination whose height is raised to the target's nearest feet position whenever
     * it falls below it.
     */
    private static ChampionsCombatApproach.Destination flowDashDestination(double standoff) {
        ChampionsCombatApproach.Destination centered =
                ChampionsCombatApproach.standoff(standoff);
        return (level, source, target) -> {
            Vec3 point = centered.resolve(level, source, target);
            if (point == null) return null;
            // Never aim below the target's feet
            Vec3 feet = CosmosEntityGeometry.nearestPosition(source, target);
            return point.f_82480_ < feet.f_82480_ ? new Vec3(point.f_82479_, feet.f_82480_, point.f_82481_) : point;
        };
    }

    /**
     * Compensates for several clock steps per tick, clamped to 1..3. Players get only faster
     * acceleration; NPCs also a higher top speed. Example with 2 steps: acceleration 0.60, NPC max
     * speed 2.5, player max speed unchanged at 1.25.
     */
    private static ChampionsCombatApproach.Parameters flowApproachParameters(
            LivingEntity entity) {
        int steps = Math.max(1, Math.min(3, ChampionsCombatClock.steps()));
        if (steps == 1) return FLOW_APPROACH;
        if (entity instanceof ServerPlayer) {
            return new ChampionsCombatApproach.Parameters(
                    FLOW_APPROACH.acceleration() * steps, FLOW_APPROACH.maxSpeed(),
                    FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(),
                    FLOW_APPROACH.maxDistance());
        }
        return new ChampionsCombatApproach.Parameters(
                FLOW_APPROACH.acceleration() * steps,
                FLOW_APPROACH.maxSpeed() * steps,
                FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(),
                FLOW_APPROACH.maxDistance());
    }

    /**
     * Gap between the initiator's box and the target's nearest box, with each axis clamped at
     * zero, so overlap gives 0; -1 marks different levels. Example: boxes 1 apart on x and 2 apart
     * on z give sqrt(5), about 2.24.
     */
    private static double flowGap(LivingEntity first, LivingEntity second) {
        if (first == null || second == null || first.m_9236_() != second.m_9236_()) return -1.0;
        AABB a = first.m_20191_();
        AABB b = CosmosEntityGeometry.nearestBox(first, second);
        double dx = Math.max(0.0, Math.max(a.f_82288_ - b.f_82291_, b.f_82288_ - a.f_82291_));
        double dy = Math.max(0.0, Math.max(a.f_82289_ - b.f_82292_, b.f_82289_ - a.f_82292_));
        double dz = Math.max(0.0, Math.max(a.f_82290_ - b.f_82293_, b.f_82290_ - a.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Contact: rejects resistant or busy targets, leases the target and binds it to the engine
     * session, finds a safe arrival point, then charges the initiator. Only after payment is the
     * target mapped and the session committed with the flow cooldown. The initiator snaps to the
     * arrival point, both are held facing each other, and EXCHANGE starts with one combo tick run
     * at once.
     */
    private static void connectFlow(MinecraftServer server, ServerLevel level, FlowSession session,
                                    LivingEntity first, LivingEntity second, long clock) {
        long now = level.m_46467_();
        if (ChampionsCombatCooldowns.remaining(second, "ChampionsFlowResistance",
                FLOW_RESISTANCE, now) > 0 || ChampionsStagger.resistsControl(second)) {
            endFlow(server, session, FlowRules.Exit.TARGET_RESISTANT);
            return;
        }
        if (!ChampionsCombatCoordinator.tryAcquire(second.m_20148_(),
                ChampionsCombatCoordinator.State.FLOW_COMBAT, session.id)
                || !ChampionsCombatEngine.bind(session.id, second.m_20148_())) {
            endFlow(server, session, FlowRules.Exit.TARGET_BUSY);
            return;
        }
        Vec3 axis = flowArrivalAxis(session, first, second);
        Vec3 arrival = flowArrivalPoint(level, first, second, axis);
        if (arrival == null) {
            endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
            return;
        }
        if (first instanceof ServerPlayer player && !payResources(player, StatsProvider.get(
                StatsCapability.INSTANCE, player).orElse(null),
                session.reservedStamina, session.reservedEnergy)) {
            endFlow(server, session, FlowRules.Exit.NO_RESOURCES);
            return;
        }
        session.secondSnapshot = snapshot(second);
        session.contact = true;
        FLOW_BY_ENTITY.put(second.m_20148_(), session);
        // Only player initiators are charged, so resourcesPaid is true only for them.
        session.resourcesPaid = first instanceof ServerPlayer;
        session.committed = true;
        ChampionsCombatEngine.commitCooldown(server, session.id,
                now + ConfigManager.getCombatConfig().getChampionsCombat().flowCooldownTicks());
        sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
                ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        first.m_20256_(Vec3.f_82478_);
        double snap = first.m_20182_().m_82554_(arrival);
        if (snap > 0.01) {
            if (first instanceof ServerPlayer player) {
                CombatTeleport.move(player, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
            } else {
                first.m_6034_(arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
            }
        }
        second.m_20256_(Vec3.f_82478_);
        if (second instanceof Mob mob) mob.m_21573_().m_26573_();

        session.firstAnchor = first.m_20182_();
        session.secondAnchor = second.m_20182_();
        session.flowAxis = axis;
        face(first, second);
        freezeAt(first, session.firstAnchor, second);
        freezeAt(second, session.secondAnchor, null);
        FlowPresentation.arrive(session.presentation, first, second,
                session.flowAxis, clock);
        session.arrivedClock = clock;
        // processedClock is set one tick before arrival, so the tickFlowCombo call below includes
        // steps due at offset 0.
        session.processedClock = clock - 1L;
        enterFlowPhase(session, level, first, second, FlowPhase.EXCHANGE,
                ChampionsCombatStateS2C.Phase.EXCHANGE, 28);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow contact session=%s initiator=%s partner=%s dash=%d snap=%.2f axis=%s",
                session.id, session.first, session.second, clock - session.startedClock, snap, axis);
        tickFlowCombo(server, level, session, first, second, clock);
    }

    /**
     * Current horizontal axis between the pair, or the dash axis when the current one is undefined
     * or its dot product with the dash axis is not positive. Falls back to +z when both are
     * missing.
     */
    private static Vec3 flowArrivalAxis(FlowSession session, LivingEntity first, LivingEntity second) {
        Vec3 current = horizontalUnit(CosmosEntityGeometry.delta(second, first));
        Vec3 dash = session.dashAxis;
        if (current == null) return dash != null ? dash : new Vec3(0.0, 0.0, 1.0);
        // Keep the dash direction when the current axis no longer points the same way
        return dash != null && !(current.m_82526_(dash) > 0.0) ? dash : current;
    }

    /**
     * Tries six arrival points around the partner: standoff plus 0 or 0.35 along the axis turned
     * 0, +25 and -25 degrees, skipping any more than 4 blocks from the initiator or failing
     * flowArrivalSafe. If all fail, the current position is used when the gap is at most 2.4 and
     * that spot is safe; otherwise null ends the flow as a blocked whiff.
     */
    private static Vec3 flowArrivalPoint(ServerLevel level, LivingEntity first,
                                         LivingEntity second, Vec3 axis) {
        Vec3 feet = CosmosEntityGeometry.nearestPosition(first, second);
        Vec3 center = CosmosEntityGeometry.nearestBox(first, second).m_82399_();
        double standoff = Math.max(1.3, (first.m_20205_() + second.m_20205_()) * 0.5 + 0.25);
        Vec3 here = first.m_20182_();
        for (double extra : new double[] { 0.0, 0.35 }) {
            for (double turn : new double[] { 0.0, 25.0, -25.0 }) {
                double r = Math.toRadians(turn);
                double c = Math.cos(r);
                double s = Math.sin(r);
                Vec3 dir = new Vec3(axis.f_82479_ * c - axis.f_82481_ * s, 0.0,
                        axis.f_82479_ * s + axis.f_82481_ * c);
                Vec3 point = feet.m_82549_(dir.m_82490_(standoff + extra));
                if (point.m_82554_(here) > 4.0 || !flowArrivalSafe(level, first, point, center)) {
                    continue;
                }
                return point;
            }
        }
        return flowGap(first, second) <= 2.4
                && flowArrivalSafe(level, first, here, center) ? here : null;
    }

    /**
     * A point is safe when the moved box stays within build height, the world border and loaded
     * chunks without collisions, and two block rays are clear: from the initiator's eyes to the
     * new eye point, and from there to the target's centre.
     */
    private static boolean flowArrivalSafe(ServerLevel level, LivingEntity first,
                                           Vec3 point, Vec3 targetCenter) {
        AABB moved = first.m_20191_().m_82383_(point.m_82546_(first.m_20182_()));
        if (moved.f_82289_ < level.m_141937_() || moved.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61935_(moved) || !loadedFlowAabb(level, moved)
                || !level.m_45756_(first, moved)) {
            return false;
        }
        Vec3 eye = point.m_82520_(0.0, first.m_20192_(), 0.0);
        if (level.m_45547_(new ClipContext(first.m_146892_(), eye,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                first)).m_6662_() != HitResult.Type.MISS) return false;
        return level.m_45547_(new ClipContext(eye, targetCenter,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, first)).m_6662_()
                == HitResult.Type.MISS;
    }

    /**
     * Runs every FlowRules step due between the last processed clock and now, both measured from
     * arrival, stopping on a death or an ending step. It then records progress and holds both
     * participants at their anchors.
     */
    private static void tickFlowCombo(MinecraftServer server, ServerLevel level,
                                      FlowSession session, LivingEntity first,
                                      LivingEntity second, long clock) {
        if (session.arrivedClock < 0L) return;
        for (FlowRules.Step step : FlowRules.due(session.processedClock - session.arrivedClock,
                clock - session.arrivedClock)) {
            if (!first.m_6084_() || !second.m_6084_()) {
                endFlow(server, session, first.m_6084_()
                        ? FlowRules.Exit.TARGET_DEAD : FlowRules.Exit.ATTACKER_DEAD);
                return;
            }
            // processedClock advances per step, so a step that ends the session leaves progress
            // pointing at that step.
            session.processedClock = session.arrivedClock + step.at();
            if (!applyFlowStep(server, level, session, first, second, step) || session.closed) return;
        }
        session.processedClock = clock;
        freezeAt(first, session.firstAnchor, second);
        freezeAt(second, session.secondAnchor, null);
    }

    private record GrabContactResult(boolean contact, String reason) { }

    /**
     * Returns whether the flow may continue.
     */
    private static boolean applyFlowStep(MinecraftServer server, ServerLevel level, FlowSession session,
                                         LivingEntity first, LivingEntity second, FlowRules.Step step) {
        // Step offsets are relative to the arrival clock.
        long at = session.arrivedClock + step.at();
        // HIT authorizes one beat and deals ratio 0.05 through FlowPresentation.damageRatio,
        // lifting the partner's anchor on beat 1. BEAT advances the exchange. FINISH enters the
        // finisher phase and moves to the finisher stations. LAUNCH deals ratio 0.20 and ends the
        // flow as LAUNCHED.
        switch (step.cue()) {
            case HIT -> {
                // Authorize damage for this beat only.
                session.damageAuthorizationBeat = step.beat();
                if (!flowDamage(session, first, second, 0.05)) {
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                if (session.closed) {
                    return false;
                }
                FlowPresentation.hit(session.presentation, first, second, step.beat());
                if (step.beat() == 1) {
                    session.secondAnchor = FlowPresentation.liftedAnchor(
                            level, second, session.secondAnchor);
                }
            }
            case BEAT -> performFlowBeat(level, session, first, second, at);
            case FINISH -> {
                enterFlowPhase(session, level, first, second, FlowPhase.FINISHER,
                        ChampionsCombatStateS2C.Phase.FINISHER, 8);
                // Data 6 is past the five exchange stations, so safeFlowTeleport uses the chosen
                // finisher's stations.
                repositionFlow(level, first, second, 6);
                if (session.closed) {
                    return false;
                }
                session.finisherApplied = true;
                FlowPresentation.finish(session.presentation, first, second);
            }
            case LAUNCH -> {
                session.damageAuthorizationBeat = session.hits;
                // Authorization is cleared again whether or not the launch damage succeeds.
                if (!flowDamage(session, first, second, 0.20)) {
                    session.damageAuthorizationBeat = 0;
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                session.damageAuthorizationBeat = 0;
                endFlow(server, session, FlowRules.Exit.LAUNCHED);
                return false;
            }
            default -> { }
        }
        return !session.closed;
    }

    /**
     * Records the first exit and finishes. The launch flag needs both a LAUNCHED exit and an
     * applied finisher, so a LAUNCH without a prior FINISH ends without launching.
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
                session.id, session.first, session.second, session.exit, session.contact,
                session.hits, ChampionsCombatClock.ticks() - session.startedClock);
        finishFlow(server, session, exit == FlowRules.Exit.LAUNCHED && session.finisherApplied);
    }

    /**
     * Resends a connected grab's HOLD state and a CATCH presentation with value -1 to one
     * observer, and only when target is the holder. Remaining ticks count from startedAt using the
     * observer's level time.
     */
    public static void syncGrabPoseTo(LivingEntity target, ServerPlayer observer) {
        GrabSession session = GRAB_BY_ENTITY.get(target.m_20148_());
        if (session == null || session.closed || !session.connected
                || !session.holder.equals(target.m_20148_())) {
            return;
        }
        LivingEntity victim = living(observer.m_284548_(), session.victim);
        if (victim == null) {
            return;
        }
        int remaining = Math.max(0, grabMaxTicks() - (int)Math.min(
                Integer.MAX_VALUE, observer.m_284548_().m_46467_() - session.startedAt));
        NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(
                target.m_19879_(), victim.m_19879_(), ChampionsCombatStateS2C.Kind.GRAB,
                ChampionsCombatStateS2C.Phase.HOLD, remaining, session.id), observer);
        NetworkHandler.sendToPlayer(new GrabPresentationS2C(
                target.m_19879_(), victim.m_19879_(), session.id, GrabPresentationS2C.Event.CATCH, -1,
                target.m_146908_()), observer);
    }

    /**
     * Per-tick grab driver in stages: lease and presence checks, timeout toss, then the startup
     * approach until connected, then spin, toss countdown, or the hold with pending strikes,
     * anchoring and NPC auto-strikes.
     */
    private static void tickGrab(MinecraftServer server, GrabSession session) {
        if (GRAB_BY_ENTITY.get(session.holder) != session) {
            return;
        }
        if (!guardGrabRegion(server, session)) {
            return;
        }
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity holder = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        if (level == null || holder == null || victim == null
                || !holder.m_6084_() || !victim.m_6084_()
                || !ChampionsCombatCoordinator.owns(session.holder, session.id)
                || !ChampionsCombatCoordinator.owns(session.victim, session.id)) {
            ChampionsGrabDebug.server(
                    "GRAB tick cleanup session=%s reason=entity_missing_dead_or_lease holder=%s victim=%s holderOwns=%s victimOwns=%s",
                    session.id, holder == null ? null : holder.m_20148_(),
                    victim == null ? null : victim.m_20148_(),
                    ChampionsCombatCoordinator.owns(session.holder, session.id),
                    ChampionsCombatCoordinator.owns(session.victim, session.id));
            finishGrab(server, session, false, null);
            return;
        }
        long elapsed = level.m_46467_() - session.startedAt;
        if (elapsed == 1L || elapsed % 20L == 0L) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "GRAB tick session=%s elapsed=%d holderPos=%s victimPos=%s holderBlocking=%s holderUsing=%s victimBlocking=%s victimUsing=%s strikes=%d charge=%d breakout=%d",
                    session.id, elapsed, holder.m_20182_(), victim.m_20182_(),
                    holder.m_21254_(), holder.m_6117_(), victim.m_21254_(),
                    victim.m_6117_(), session.strikeCount, session.chargeStartedAt,
                    session.breakout);
        }
        // The timeout scales the 80-tick hold by the lineage factor: with 1.25 it comes at
        // round(100) = 100 ticks. An unconnected grab simply ends; a connected one starts a toss
        // with velocity built from the holder's direction.
        if (elapsed >= Math.round(grabMaxTicks()
                * LinhagemServico.fatorAgarrao(victim, holder)) && !session.throwing()) {
            Vec3 velocity = holder.m_20154_().m_82541_().m_82490_(1.05).m_82520_(0.0, 0.12, 0.0);
            if (!session.connected) {
                finishGrab(server, session, false, null);
                return;
            }
            ChampionsGrabDebug.server(
                    "GRAB timeout session=%s elapsed=%d action=toss velocity=%s",
                    session.id, elapsed, velocity);
            startGrabToss(holder, victim, session, velocity, level.m_46467_());
        }
        // During startup, new damage on either side, distance beyond 12 or lost sight ends the
        // attempt as a whiff.
        if (!session.connected) {
            int previousHolderHurt = session.lastHolderHurtTime;
            int previousVictimHurt = session.lastVictimHurtTime;
            boolean newHolderDamage = holder.f_20916_ > previousHolderHurt;
            boolean newVictimDamage = victim.f_20916_ > previousVictimHurt;
            session.lastHolderHurtTime = holder.f_20916_;
            session.lastVictimHurtTime = victim.f_20916_;
            if (newHolderDamage || newVictimDamage
                    || (float)Math.sqrt(holder.m_20280_(victim)) > GRAB_APPROACH.maxDistance()
                    || !CombatGeometry.hasLineOfSight(holder, victim)) {
                ChampionsGrabDebug.server(
                        "GRAB startup whiff session=%s elapsed=%d holderHurt=%d/%d victimHurt=%d/%d distance=%.3f reason=%s",
                        session.id, elapsed, holder.f_20916_, previousHolderHurt,
                        victim.f_20916_, previousVictimHurt,
                        (float)Math.sqrt(holder.m_20280_(victim)),
                        newHolderDamage || newVictimDamage ? "new_damage" : "range_or_los");
                finishGrab(server, session, false, null);
                return;
            }
            // Example: grabStartupTicks 4 means movement starts at elapsed 4. max(1, ...) keeps at
            // least one tick of wait even with zero startup.
            if (elapsed < Math.max(1L, session.contactAt - session.startedAt)) {
                return;
            }
            ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                    level, holder, victim, GRAB_APPROACH,
                    ChampionsCombatApproach.standoff(GRAB_APPROACH.standoff()));
            if (result == ChampionsCombatApproach.Result.BLOCKED
                    || result == ChampionsCombatApproach.Result.INVALID) {
                // Blocked or invalid approaches are technical failures, which finishGrab refunds
                // in full.
                session.technicalFailure = true;
                finishGrab(server, session, false, null);
                return;
            }
            // Keep the holder airborne and stop any mob navigation during the approach.
            holder.m_20242_(true);
            holder.f_19812_ = true;
            if (holder instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
            face(holder, victim);
            if (result == ChampionsCombatApproach.Result.TRAVELLING) {
                if (!session.visualStarted) {
                    session.visualStarted = true;
                    sendApproachState(holder, session.id,
                            ChampionsCombatApproachStateS2C.Presentation.GRAB,
                            ChampionsCombatApproachStateS2C.Phase.START, holder.m_20184_());
                } else {
                    sendApproachState(holder, session.id,
                            ChampionsCombatApproachStateS2C.Presentation.GRAB,
                            ChampionsCombatApproachStateS2C.Phase.UPDATE, holder.m_20184_());
                }
            }
            Vec3 displacement = holder.m_20184_();
            GrabContactResult contactResult = grabContact(level, session, holder, victim, displacement);
            boolean contact = contactResult.contact();
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "contact sample session=%s elapsed=%d result=%s distance=%.3f displacement=%s",
                    session.id, elapsed, contactResult.reason(),
                    (float)Math.sqrt(holder.m_20280_(victim)), displacement);
            session.previousVictimBox = victim.m_20191_();
            // Pay the reserved resources once the holder has moved or made contact.
            if (!session.resourcesPaid && (displacement.m_82556_() > 1.0E-6 || contact)) {
                if (holder instanceof ServerPlayer player) {
                    StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                    if (!payResources(player, data, session.reservedStamina, session.reservedEnergy)) {
                        finishGrab(server, session, false, null);
                        return;
                    }
                }
                session.resourcesPaid = true;
                session.committed = true;
            }
            if (contact) {
                if (!connectGrab(level, session, holder, victim)) {
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                            "contact rejected session=%s elapsed=%d reason=anchor_or_los",
                            session.id, elapsed);
                    finishGrab(server, session, false, null);
                }
            } else if (result == ChampionsCombatApproach.Result.ARRIVED) {
                // After arriving without contact, allow two more ticks before giving up.
                if (session.arrivalGraceUntil == 0L) {
                    session.arrivalGraceUntil = level.m_46467_() + 2L;
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                            "arrival grace armed session=%s until=%d", session.id,
                            session.arrivalGraceUntil);
                } else if (level.m_46467_() >= session.arrivalGraceUntil) {
                    finishGrab(server, session, false, null);
                }
            }
            return;
        }
        // A spin replaces the normal hold until it releases the victim.
        if (session.spinStartedAt >= 0L) {
            tickGrabSpin(server, level, session, holder, victim);
            return;
        }
        // A toss keeps the victim at the last anchor for 3 ticks, then finishes as a throw with
        // the stored velocity.
        if (session.tossAt >= 0L) {
            suppressGrabVictim(victim);
            if (session.lastSafeAnchor != null) {
                attachGrabVictim(session, holder, victim, session.lastSafeAnchor);
            }
            if (level.m_46467_() - session.tossAt >= 3L) {
                playGrabSound(holder, MainSounds.KNOCKBACK_CHARACTER.get(), 0.9F, 1.1F);
                finishGrab(server, session, true, session.tossVelocity, false);
            }
            return;
        }
        suppressGrabVictim(victim);
        GrabAnchorResult anchorResult = safeGrabAnchorResult(level, holder, victim, session.lastSafeAnchor);
        Vec3 anchor = anchorResult.point();
        if (anchor == null) {
            ChampionsGrabDebug.server(
                    "GRAB cleanup session=%s elapsed=%d reason=%s lastAnchor=%s holderPos=%s victimPos=%s",
                    session.id, elapsed, anchorResult.reason(), session.lastSafeAnchor,
                    holder.m_20182_(), victim.m_20182_());
            // Tolerate a few failed anchor lookups by holding the victim at the last safe anchor.
            session.anchorFailureStreak++;
            if (session.lastSafeAnchor != null && session.anchorFailureStreak <= 3) {
                attachGrabVictim(session, holder, victim, session.lastSafeAnchor);
                return;
            }
            session.technicalFailure = true;
            finishGrab(server, session, false, null);
            return;
        }
        session.anchorFailureStreak = 0;
        session.lastSafeAnchor = anchor;
        // A scheduled strike lands: sound, ratio 0.04 through hurt, and a progress update unless
        // the hit closed the session or killed the victim.
        if (session.pendingStrikeAt >= 0L && level.m_46467_() >= session.pendingStrikeAt) {
            session.pendingStrikeAt = -1L;
            playGrabStrike(holder, session.pendingStrikeKind);
            hurt(holder, victim, 0.04);
            if (session.closed || !victim.m_6084_()) {
                return;
            }
            sendGrabProgress(level, session);
        }
        attachGrabVictim(session, holder, victim, anchor);
        // Player holders keep control of their own facing.
        if (!(holder instanceof ServerPlayer)) {
            face(holder, victim);
        }
        face(victim, holder);
        // Non-player holders strike automatically every 8 ticks, up to four strikes.
        if (!(holder instanceof ServerPlayer) && elapsed > 0L && elapsed % 8L == 0L
                && session.strikeCount < 4 && session.chargeStartedAt < 0L && !session.throwing()) {
            session.strikeCount++;
            // Strike kinds cycle through 1..4.
            int kind = ((session.strikeCount - 1) % 4) + 1;
            sendGrabPresentation(holder, victim, session.id,
                    GrabPresentationS2C.Event.STRIKE, kind, holder.m_146908_());
            session.pendingStrikeAt = level.m_46467_() + 3L;
            session.pendingStrikeKind = kind;
            sendGrabProgress(level, session);
        }
    }

    /**
     * Sets the phase and its start tick, registers it with the engine for max(1, duration) ticks,
     * tells both clients and syncs both statuses.
     */
    private static void enterFlowPhase(FlowSession session, ServerLevel level, LivingEntity first, LivingEntity second,
                                FlowPhase phase, ChampionsCombatStateS2C.Phase networkPhase, int duration) {
        session.phase = phase;
        session.phaseStartedAt = level.m_46467_();
        // The exchange phase beats immediately on entry.
        if (phase == FlowPhase.EXCHANGE) {
            session.nextBeatAt = session.phaseStartedAt;
        }
        ChampionsCombatEngine.phase(level.m_7654_(), session.id, networkPhase.name(),
                level.m_46467_() + Math.max(1, duration));
        sendState(first, second, ChampionsCombatStateS2C.Kind.FLOW, networkPhase, duration, session.id);
        syncCombatStatus(first);
        syncCombatStatus(second);
    }

    /**
     * Advances one exchange beat, up to five in total. Returns false if no beat
     * was performed or the flow left its region.
     */
    private static boolean performFlowBeat(ServerLevel level, FlowSession session, LivingEntity first,
                                           LivingEntity second, long now) {
        if (session == null || session.closed || session.hits >= 5) {
            return false;
        }
        session.hits++;
        // Reposition from the second beat onward.
        if (session.hits > 1) {
            repositionFlow(level, first, second, session.hits);
        }

        // The region guard is checked after repositioning.
        if (!guardFlowRegion(level.m_7654_(), session)) {
            return false;
        }
        if (session.hits == 1) {
            face(first, second);
        }
        FlowPresentation.beat(session.presentation, first, second, session.hits, now);

        // The next beat tick comes from FlowCadencePolicy.
        session.nextBeatAt = FlowCadencePolicy.nextBeatTick(now);
        return true;
    }

    /**
     * Advances a thrown victim each tick. A dead or missing victim only has its state restored. A
     * missing holder or lost eligibility ends the throw without damage. Otherwise the path since
     * last tick is checked; a block hit, an eligible bystander, m_20096_ or 45 elapsed ticks end
     * the throw, with damage unless it expired.
     */
    private static void tickThrow(MinecraftServer server, ThrowState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity victim = living(level, state.victim);
        LivingEntity holder = living(level, state.holder);
        if (level == null || victim == null || !victim.m_6084_()) {
            THROWS.remove(state.victim);
            if (victim != null) {
                restore(victim, state.victimSnapshot, false);
                restoreStatus(victim, state.victimStatusSnapshot);
            }
            return;
        }
        // If the holder is gone or may no longer target the victim, end the throw without damage.
        if (holder == null || !ChampionsCombatEligibility.canTarget(holder, victim)) {
            THROWS.remove(state.victim);
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
                    ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
            sendGrabPresentation(holder, victim, state.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
            return;
        }
        Vec3 current = CombatGeometry.point(victim, state.previous, victim.m_20182_());
        boolean expired = level.m_46467_() - state.startedAt > 45L;
        // Check for a block hit along this tick's path.
        HitResult block = level.m_45547_(new ClipContext(state.previous, current,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        LivingEntity collided = firstCollision(level, victim, holder, state.previous, current);
        if (collided != null && !ChampionsCombatEligibility.canTarget(holder, collided)) {
            collided = null;
        }
        if (block.m_6662_() != HitResult.Type.MISS || collided != null || expired || victim.m_20096_()) {
            if (!expired && holder != null) {
                // Damage is 0.18 of attack damage with a floor of 1; a bystander takes 0.6 of its
                // own such hit. Example: attack 50 gives 9 to the victim and 5.4 to a bystander;
                // attack 3 gives the floor of 1 and 0.6.
                BigDecimal exactBase = exactAttackDamage(holder, victim);
                if (exactBase != null && ChampionsExactHealthService.isExact(victim)) {
                    BigDecimal exactDamage = exactBase.multiply(BigDecimal.valueOf(0.18)).max(BigDecimal.ONE);
                    ChampionsCombatDamageGateway.hurt(holder, victim, exactDamage, false, "GRAB_THROW");
                    if (collided != null && ChampionsExactHealthService.isExact(collided)) {
                        ChampionsCombatDamageGateway.hurt(holder, collided,
                                exactAttackDamage(holder, collided).multiply(BigDecimal.valueOf(0.18)).max(BigDecimal.ONE).multiply(BigDecimal.valueOf(0.6)),
                                false, "GRAB_THROW_SPLASH");
                    } else if (collided != null) {
                        ChampionsCombatDamageGateway.hurt(holder, collided,
                                (float) Math.max(1.0, attackDamage(holder, collided) * 0.18) * 0.6F, false);
                    }
                } else {
                    float damage = (float) Math.max(1.0, attackDamage(holder, victim) * 0.18);
                    ChampionsCombatDamageGateway.hurt(holder, victim, damage, false);
                    if (collided != null) {
                        ChampionsCombatDamageGateway.hurt(holder, collided,
                                (float) Math.max(1.0, attackDamage(holder, collided) * 0.18) * 0.6F, false);
                    }
                }
            }
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
                    ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
            // Impact kind: 0 when m_20096_ is true, otherwise 2 for a bystander, 1 for a block
            // hit, else 0. Kind 1 plays ANCHOR_SLAM.
            int kind = victim.m_20096_() ? 0
                    : collided != null ? 2 : block.m_6662_() != HitResult.Type.MISS ? 1 : 0;
            sendGrabPresentation(holder, victim, state.sessionId,
                    expired ? GrabPresentationS2C.Event.END : GrabPresentationS2C.Event.IMPACT,
                    kind, 0.0F);
            if (!expired) {
                playGrabSound(victim, kind == 1 ? MainSounds.ANCHOR_SLAM.get()
                        : MainSounds.CHAMPIONS_GROUND_IMPACT.get(), 1.0F, 1.0F);
            }
            THROWS.remove(state.victim);
        } else {
            state.previous = current;
        }
    }

	/**
	 * Closes a flow once: unmaps both, picks an exit if none is set, stops the approach visual,
	 * restores leased participants, releases the lease, launches the partner after a finisher,
	 * sends END, applies cooldowns for committed sessions, opens a follow-up window after a launch
	 * and completes the engine.
	 */
	private static void finishFlow(MinecraftServer server, FlowSession session, boolean launch) {
		if (session == null || session.closed) return;
		session.closed = true;
		FLOW_BY_ENTITY.remove(session.first, session);
		FLOW_BY_ENTITY.remove(session.second, session);
		ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
		LivingEntity first = participant(server, level, session.first);
		LivingEntity second = participant(server, level, session.second);
		if (session.exit == null) {
			session.exit = launch ? FlowRules.Exit.LAUNCHED
					: second != null && !second.m_6084_() ? FlowRules.Exit.TARGET_DEAD
					: first != null && !first.m_6084_() ? FlowRules.Exit.ATTACKER_DEAD
					: FlowRules.Exit.CLEANUP;
		}
		boolean held = session.contact;
		boolean together = first != null && second != null && first.m_9236_() == second.m_9236_();
		if (first != null) sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
		if (!session.restored) {
			session.restored = true;
			if (ChampionsCombatCoordinator.owns(session.first, session.id)) {
				restore(first, session.firstSnapshot, false);
				// The initiator stops dead after contact; a whiffed dash keeps a quarter of its
				// motion.
				if (first != null) first.m_20256_(held
						? Vec3.f_82478_
						: first.m_20184_().m_82490_(0.25));
			}
			if (held && ChampionsCombatCoordinator.owns(session.second, session.id)) {
				restore(second, session.secondSnapshot, false);
				if (second != null) second.m_20256_(Vec3.f_82478_);
			}
		}
		ChampionsCombatCoordinator.releaseSession(session.id);

		if (launch && together && held) {
			// Launch the held target out of the flow.
			second.m_20256_(FlowPresentation.launch(session.presentation, first, second));
			second.m_183634_();
			second.f_19812_ = true;
			if (second instanceof ServerPlayer secondPlayer) secondPlayer.f_19864_ = true;
		}
		sendState(first, held ? second : null, ChampionsCombatStateS2C.Kind.FLOW,
				ChampionsCombatStateS2C.Phase.END, 0, session.id);
		FlowPresentation.end(session.presentation, level, first, second, launch && together && held,
				FlowRules.exitCue(session.exit, held));
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		long now = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
		// Cooldown applies only after commit, so a whiff before contact costs none. The partner
		// gets flow resistance and, after a launch, control recovery.
		int cooldown = session.committed ? combat.flowCooldownTicks() : 0;
		if (first != null && cooldown > 0) ChampionsCombatCooldowns.start(first, "ChampionsFlowState", cooldown, FLOW_COOLDOWN, now);
		if (second != null && session.committed) ChampionsCombatCooldowns.start(second, "ChampionsFlowResistance", combat.flowTargetResistanceTicks(), FLOW_RESISTANCE, now);
		if (launch && second != null && session.committed) applyControlRecovery(second, combat.controlRecoveryTicks());
		syncCombatStatus(server, session.first);
		syncCombatStatus(server, session.second);
		if (launch && together && first.m_6084_() && second.m_6084_())
			openPursuitWindow(first, second, ChampionsCombatStateS2C.Kind.FLOW, session.id);
		clearExactReservation(session.first);
		ChampionsCombatEngine.complete(server, session.id, launch ? "finisher" : "complete");
	}

	/**
	 * Shortcut for endings that are not breakouts.
	 */
	private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 velocity) {
		finishGrab(server, session, thrown, velocity, false);
	}

	/**
	 * Closes a grab once. Blocking is cleared and relatched if block is held. Holder and, unless
	 * thrown, victim are restored while leases remain. Technical failures refund in full; other
	 * unconnected attempts refund half. A throw creates a ThrowState and sends THROW; other
	 * endings send END. Cooldown, resistance and control recovery follow connection, breakout and
	 * failure, then the engine completes.
	 */
	private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 velocity,
			boolean breakout) {
		if (session == null) { ChampionsGrabDebug.server("GRAB finish ignored reason=null_session thrown=%s breakout=%s", thrown, breakout); return; }
		if (session.closed) { ChampionsGrabDebug.server("GRAB finish ignored session=%s reason=already_closed thrown=%s breakout=%s", session.id, thrown, breakout); return; }
		ChampionsGrabDebug.server("GRAB finish begin session=%s holder=%s victim=%s thrown=%s breakout=%s strikes=%d chargeStartedAt=%d holderMapped=%s victimMapped=%s",
				session.id, session.holder, session.victim, thrown, breakout, session.strikeCount, session.chargeStartedAt,
				GRAB_BY_ENTITY.get(session.holder) == session, GRAB_BY_ENTITY.get(session.victim) == session);
		boolean connected = session.connected;
		session.closed = true;
		GRAB_BY_ENTITY.remove(session.holder, session);
		GRAB_BY_ENTITY.remove(session.victim, session);
		ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
		LivingEntity holder = participant(server, level, session.holder);
		LivingEntity victim = participant(server, level, session.victim);

		// Linhagem is only told about grabs that connected.
		if (connected)
			LinhagemServico.agarraoAcabou(holder, victim, thrown, breakout);

		if (holder != null) sendApproachState(holder, session.id, ChampionsCombatApproachStateS2C.Presentation.GRAB, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
		// Latch blocking only when a connected grab ends with the block input still held.
		boolean blockHeldAtFinish = connected && holder instanceof ServerPlayer holderPlayer && isBlockInputHeld(holderPlayer);
		if (holder instanceof ServerPlayer holderPlayer) {
			if (blockHeldAtFinish) BLOCK_RELEASE_REQUIRED.add(holderPlayer.m_20148_());
			else BLOCK_RELEASE_REQUIRED.remove(holderPlayer.m_20148_());
		}
		clearBlocking(holder, true);
		if (holder instanceof ServerPlayer holderPlayer) {
			if (blockHeldAtFinish) {
				// Short grace of 3 server ticks before blocking may reactivate.
				long releaseGraceUntil = holderPlayer.f_8924_.m_129921_() + 3L;
				BLOCK_REACTIVATION_NOT_BEFORE.put(holderPlayer.m_20148_(), releaseGraceUntil);
			} else {
				BLOCK_REACTIVATION_NOT_BEFORE.remove(holderPlayer.m_20148_());
			}
		}
		if (ChampionsCombatCoordinator.owns(session.holder, session.id))
			restore(holder, session.holderSnapshot, !connected);
		if (!thrown && ChampionsCombatCoordinator.owns(session.victim, session.id)) {
			restore(victim, session.victimSnapshot, true);
			restoreStatus(victim, session.victimStatusSnapshot);
		}
		if (session.technicalFailure && holder instanceof ServerPlayer holderPlayer
				&& session.resourcesPaid && !session.resourcesRefunded) {
			refundResources(holderPlayer, StatsProvider.get(StatsCapability.INSTANCE, holderPlayer).orElse(null),
					session.reservedStamina, session.reservedEnergy);
			session.resourcesRefunded = true;
		} else if (!connected && holder instanceof ServerPlayer holderPlayer
				&& session.resourcesPaid && !holderPlayer.m_150110_().f_35937_) {
			// The half refund halves the stored exact reservation, which refundResources then
			// returns; float mode refunds half of the reserved floats. Example: 20 stamina paid
			// returns 10.
			ExactResourceReservation halfReservation = EXACT_RESOURCE_RESERVATIONS.get(holderPlayer.m_20148_());
			if (halfReservation != null) EXACT_RESOURCE_RESERVATIONS.put(holderPlayer.m_20148_(), new ExactResourceReservation(halfReservation.stamina.multiply(BigDecimal.valueOf(0.5)), halfReservation.energy.multiply(BigDecimal.valueOf(0.5)), halfReservation.paid));
			refundResources(holderPlayer, StatsProvider.get(StatsCapability.INSTANCE, holderPlayer).orElse(null),
					session.reservedStamina * 0.5F, session.reservedEnergy * 0.5F);
		}
		ChampionsCombatCoordinator.releaseSession(session.id);
		if (thrown && victim != null && velocity != null) {
			victim.m_20242_(false);
			victim.f_19794_ = false;
			victim.m_20256_(velocity);
			victim.f_19812_ = true;
			// Track the thrown victim so the throw can be finished later.
			if (level != null) THROWS.put(victim.m_20148_(), new ThrowState(victim.m_20148_(), session.holder, session.dimension, level.m_46467_(), victim.m_20182_(), session.victimSnapshot, session.victimStatusSnapshot, session.id));
			sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
					ChampionsCombatStateS2C.Phase.THROW, 45, session.id);
			float vyaw = (float) (Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * 57.2957763671875);
			sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.RELEASE, 0, vyaw);
		} else {
			sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
					ChampionsCombatStateS2C.Phase.END, 0, session.id);
			// A breakout sends no END presentation.
			if (!breakout)
				sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.END, 0, 0F);
		}
		long now = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		// Cooldown is 0 after a technical failure or an unconnected attempt, the breakout cooldown
		// after a breakout, and the normal grab cooldown otherwise.
		int cooldown = session.technicalFailure || !connected ? 0 : breakout
				? combat.grabBreakoutCooldownTicks() : combat.grabCooldownTicks();
		if (holder != null && cooldown > 0) ChampionsCombatCooldowns.start(holder, "ChampionsCombatGrab", cooldown, GRAB_COOLDOWN, now);
		if (victim != null && connected) ChampionsCombatCooldowns.start(victim, "ChampionsGrabResistance", combat.grabTargetResistanceTicks(), GRAB_RESISTANCE, now);
		// Holder control recovery is 10 ticks after a technical failure and the configured value
		// after a connected grab.
		if (holder != null && (connected || session.technicalFailure))
			applyControlRecovery(holder, session.technicalFailure ? 10 : combat.controlRecoveryTicks());
		if (victim != null && (thrown || breakout)) applyControlRecovery(victim, combat.controlRecoveryTicks());
		syncCombatStatus(server, session.holder);
		syncCombatStatus(server, session.victim);
		if (breakout && holder != null && victim != null) {
			// Push holder and victim apart after a breakout.
			Vec3 away = CosmosEntityGeometry.delta(holder, victim);
			if (away.m_82556_() < 1.0e-6) away = holder.m_20154_();
			away = away.m_82541_();
			// Breakout: the holder is pushed back at 0.7 with a 0.12 lift, the victim away at 0.85
			// with a 0.42 lift.
			holder.m_20256_(away.m_82490_(-0.7).m_82520_(0.0, 0.12, 0.0));
			victim.m_20256_(away.m_82490_(0.85).m_82520_(0.0, 0.42, 0.0));
			holder.f_19812_ = true;
			victim.f_19812_ = true;
		} else if (thrown && holder != null && victim != null && victim.m_6084_()) {
			openPursuitWindow(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, session.id);
		}
		// Unconnected and failed grabs commit their engine cooldown as ending now.
		if (session.technicalFailure || !connected) ChampionsCombatEngine.commitCooldown(server, session.id, now);

		ChampionsGrabDebug.server("GRAB finish complete session=%s thrown=%s breakout=%s holderPresent=%s victimPresent=%s holderBlockingAfter=%s holderUsingAfter=%s victimNoGravityAfter=%s victimNoPhysicsAfter=%s cooldown=%d blockHeldAtFinish=%s blockLatch=%s",
				session.id, thrown, breakout, holder != null, victim != null,
				holder != null && holder.m_21254_(), holder != null && holder.m_6117_(),
				victim != null && victim.m_20068_(), victim != null && victim.f_19794_,
				cooldown, blockHeldAtFinish,
				holder != null && BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()));
		clearExactReservation(session.holder);
		ChampionsCombatEngine.complete(server, session.id, breakout ? "breakout" : thrown ? "throw" : "complete");
	}

	/**
	 * Sends the current flow and grab status and the cooldown snapshot at login.
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ChampionsGrabDebug.server("player login id=%s", player.m_20148_());
			syncCombatStatus(player);
		}
	}

	/**
	 * Logout ends combat, then also removes the sequence record and exact reservation along with
	 * the input records.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		ChampionsGrabDebug.server("player logout cleanup id=%s grab=%s throw=%s latch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
		clearEntityCombat(event.getEntity());
		LAST_SEQUENCE.remove(id);
		clearExactReservation(id);
        BLOCK_INTENT_UNTIL.remove(id);
		PENDING_DASH_INTENTS.remove(id);
        BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
		BLOCK_RELEASE_REQUIRED.remove(id);
	}

	/**
	 * Death ends every session involving the entity and drops its reservation; the packet sequence
	 * stays until respawn.
	 */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		ChampionsGrabDebug.server("entity death cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
	}

	/**
	 * A dimension change ends combat and resets the packet sequence.
	 */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ChampionsGrabDebug.server("dimension change cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	/**
	 * Respawn ends combat and resets the packet sequence.
	 */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		ChampionsGrabDebug.server("respawn cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	/**
	 * Living entities leaving a level on the server side have their combat ended.
	 */
	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)) return;
		clearEntityCombat(entity);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
		// Runs last so a cancelled travel keeps the combat state.
		if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
				|| !(event.getEntity() instanceof LivingEntity entity)) return;
		clearEntityCombat(entity);
	}

    /**
     * Finishes every live session so entities get their physics and status back, restores victims
     * still in a throw, then clears all maps and the coordinator.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) finishFlow(server, session, false);
        for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) finishGrab(server, session, false, null);
        for (PursuitState state : distinct(PURSUITS.values())) finishPursuit(server, state);
        for (CounterStepState state : distinct(COUNTER_STEPS.values())) finishCounterStep(server, state, false);
        for (RecoveryState state : distinct(AIR_RECOVERIES.values())) finishRecovery(server, state);
        for (ThrowState state : List.copyOf(THROWS.values())) {
            ServerLevel level = server.m_129880_(state.dimension);
            LivingEntity victim = living(level, state.victim);
            if (victim == null) victim = server.m_6846_().m_11259_(state.victim);
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
        }
        FLOW_BY_ENTITY.clear(); GRAB_BY_ENTITY.clear(); THROWS.clear(); LAUNCH_WINDOWS.clear();
        PURSUITS.clear(); COUNTER_STEPS.clear(); AIR_RECOVERIES.clear();
        EXACT_RESOURCE_RESERVATIONS.clear();
        LAST_SEQUENCE.clear(); FLOW_COOLDOWN.clear(); GRAB_COOLDOWN.clear(); FLOW_RESISTANCE.clear();
        GRAB_RESISTANCE.clear(); COUNTER_COOLDOWN.clear(); CONTROL_RECOVERY.clear();
        PARRY_FOLLOWUPS.clear(); COOLDOWN_SYNC_AT.clear(); COOLDOWN_SYNC_FINGERPRINT.clear();
        COOLDOWN_SYNC_VALUES.clear(); BLOCK_INTENT_UNTIL.clear(); PENDING_DASH_INTENTS.clear();
        BLOCK_REACTIVATION_NOT_BEFORE.clear(); BLOCK_RELEASE_REQUIRED.clear(); BLOCK_INPUT_HELD.clear();
        ChampionsCombatCoordinator.clear();
    }

    /**
     * Per-entity teardown: sends END for its launch window and removes it, finishes any flow,
     * grab, pursuit, recovery or counter step it is in, restores an active throw, and clears its
     * input, parry and cooldown-sync records. Cooldown deadlines stay in place.
     */
    private static void clearEntityCombat(LivingEntity entity) {
        if (entity == null) return;
        MinecraftServer server = entity.m_20194_();
        UUID id = entity.m_20148_();
        ChampionsGrabDebug.server(
                "entity cleanup begin id=%s grab=%s throw=%s launch=%s pursuit=%s recovery=%s blockIntent=%s blockLatch=%s",
                id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id), LAUNCH_WINDOWS.containsKey(id),
                PURSUITS.containsKey(id), AIR_RECOVERIES.containsKey(id), BLOCK_INTENT_UNTIL.containsKey(id),
                BLOCK_RELEASE_REQUIRED.contains(id));
        LaunchWindow window = LAUNCH_WINDOWS.get(id);
        if (window != null) {
            ServerLevel level = server == null ? null : server.m_129880_(window.dimension);
            LivingEntity attacker = living(level, window.attacker), victim = living(level, window.victim);
            if (attacker == null && window.attacker.equals(id)) attacker = entity;
            if (victim == null && window.victim.equals(id)) victim = entity;
            if (server != null) {
                if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
                if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
            }
            // The entity itself stands in for its own side when it can no longer be found in the
            // level.
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.END, 0, window.id);
        }
        removeLaunchWindow(window);
        FlowSession flow = FLOW_BY_ENTITY.get(id); if (flow != null) finishFlow(server, flow, false);
        GrabSession grab = GRAB_BY_ENTITY.get(id); if (grab != null) finishGrab(server, grab, false, null);
        PursuitState pursuit = PURSUITS.get(id); if (pursuit != null) finishPursuit(server, pursuit);
        RecoveryState recovery = AIR_RECOVERIES.get(id);
        if (recovery != null) finishRecovery(server, recovery);
        CounterStepState counterStep = COUNTER_STEPS.get(id);
        if (counterStep != null) finishCounterStep(server, counterStep, false);
        ThrowState thrown = THROWS.remove(id);
        if (thrown != null) {
            restore(entity, thrown.victimSnapshot, false);
            restoreStatus(entity, thrown.victimStatusSnapshot);
        }
        BLOCK_INTENT_UNTIL.remove(id); PENDING_DASH_INTENTS.remove(id);
        BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        BLOCK_RELEASE_REQUIRED.remove(id); BLOCK_INPUT_HELD.remove(id); PARRY_FOLLOWUPS.remove(id);
        COOLDOWN_SYNC_AT.remove(id); COOLDOWN_SYNC_FINGERPRINT.remove(id); COOLDOWN_SYNC_VALUES.remove(id);
        ChampionsGrabDebug.server(
                "entity cleanup complete id=%s grab=%s throw=%s blockIntent=%s blockLatch=%s",
                id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
                BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
    }

    /**
     * Unarmed readiness: can act, not staggered, alive and clear of the other listed states, empty
     * main hand, free off hand, no ki weapon, a created character, not stunned, and the skill
     * learned.
     */
    private static boolean basePlayerReady(ServerPlayer player, String skill) {
        if (!ChampionsCombatEligibility.canAct(player)) return false;
        if (ChampionsStagger.blocksOffense(player)) return false;
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_()
                || !player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)
                || ArmasArma.armaDeKi(player)) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getStatus().isHasCreatedCharacter() && !data.getStatus().isStunned()
                && data.getSkills().getSkillLevel(skill) > 0;
    }

    /**
     * Uses the client id if it names a valid target; otherwise sweeps the look ray out to range
     * and picks the candidate whose box, grown by 0.35, is hit closest to the eyes.
     */
    private static LivingEntity target(ServerPlayer source, int id, double range) {
        Entity raw = id < 0 ? null : TargetHelper.resolveHittable(TargetHelper.getEntityOrPart(source.m_284548_(), id));
        if (raw instanceof LivingEntity living && isValidTarget(source, living, range)) return living;
        Vec3 begin = source.m_146892_();
        Vec3 look = source.m_20154_().m_82541_();
        Vec3 end = begin.m_82549_(look.m_82490_(range));
        AABB search = source.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0D);
        LivingEntity best = null;
        double best_distance = range * range;
        for (LivingEntity candidate : source.m_284548_().m_6443_(LivingEntity.class, search,
                value -> value != source && value.m_6084_() && value.m_6087_()
                        && isValidTarget(source, value, range))) {
            Optional<Vec3> athand = CosmosEntityGeometry.nearestBox(source, candidate)
                    .m_82400_(0.35D).m_82371_(begin, end);
            if (athand.isEmpty()) continue;
            double candidate_distance = begin.m_82557_(athand.get());
            if (candidate_distance < best_distance) { best = candidate; best_distance = candidate_distance; }
        }
        return best;
    }

    /**
     * The client hint comes first, then the narrow ray; isValidTarget checks both.
     */
    private static LivingEntity grabTarget(ServerPlayer source, int id, double range) {
        if (source == null) return null;
        if (id >= 0) {
            Entity raw = TargetHelper.resolveHittable(TargetHelper.getEntityOrPart(source.m_284548_(), id));
            LivingEntity result = raw instanceof LivingEntity living && isValidTarget(source, living, range) ? living : null;
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "target hint=%d resolved=%s valid=%s", id, raw == null ? null : raw.m_20148_(), result != null);
            if (result != null) return result;
            LivingEntity fallback = authoritativeGrabRayTarget(source, range);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "target hint=%d fallback=narrowRay result=%s", id, fallback == null ? null : fallback.m_20148_());
            return fallback;
        }
        LivingEntity fallback = authoritativeGrabRayTarget(source, range);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                "target hint=-1 narrowRay result=%s", fallback == null ? null : fallback.m_20148_());
        return fallback;
    }

    /**
     * Grab uses a narrow server-side entity ray as a validation fallback.
     */
    private static LivingEntity authoritativeGrabRayTarget(ServerPlayer source, double range) {
        Vec3 begin = source.m_146892_();
        Vec3 look = source.m_20154_();
        if (look.m_82556_() < 1.0E-6D) return null;
        look = look.m_82541_();
        Vec3 end = begin.m_82549_(look.m_82490_(range));
        AABB search = source.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(0.2D);
        LivingEntity best = null; double bestDistance = Double.MAX_VALUE;
        for (Entity raw : source.m_284548_().m_6249_(source, search,
                entity -> entity instanceof LivingEntity living && living.m_6084_() && entity.m_6087_())) {
            if (!(raw instanceof LivingEntity candidate) || !isValidTarget(source, candidate, range)) continue;
            Optional<Vec3> hit = CosmosEntityGeometry.nearestBox(source, candidate).m_82400_(0.2D).m_82371_(begin, end);
            if (hit.isEmpty()) continue;
            double distance = begin.m_82557_(hit.get());
            if (distance < bestDistance) { best = candidate; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Range grows by half the wider body width: range 3.35 with widths 0.6 and 1.4 allows 4.05.
     */
    private static boolean isValidTarget(ServerPlayer source, LivingEntity target, double range) {
        double extentMargin = Math.max(source.m_20205_(), target.m_20205_()) * 0.5D;
        return target != source && target.m_6084_() && target.m_9236_() == source.m_9236_()
                && ChampionsInstanceService.canInteract(source, target)
                && (float) Math.sqrt(source.m_20280_(target)) <= range + extentMargin
                && TargetHelper.canAttack(source, target, range + extentMargin)
                && CombatGeometry.hasLineOfSight(source, target);
    }

    /**
     * Forces blocking off: calls m_5810_ on players, clears the blocking status flag and
     * optionally syncs stats.
     */
    private static void clearBlocking(LivingEntity entity, boolean sync) {
        if (entity == null) return;
        if (entity instanceof ServerPlayer player) player.m_5810_();
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            data.getStatus().setBlocking(false);
        });
        if (sync && entity instanceof ServerPlayer player) syncStats(player);
    }

    /**
     * Any source counts: held key, unexpired intent, m_21254_, or the blocking status flag.
     */
    private static boolean isBlockInputHeld(ServerPlayer player) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        if (BLOCK_INPUT_HELD.contains(id)) return true;
        Long intentUntil = BLOCK_INTENT_UNTIL.get(id);
        if (intentUntil != null && intentUntil >= player.m_9236_().m_46467_()) return true;
        if (player.m_21254_()) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isBlocking()).orElse(false);
    }

    /**
     * Clears block, ki charge and action charge so the victim cannot keep them running while held.
     */
    private static void suppressGrabVictim(LivingEntity victim) {
        if (victim == null) return;
        if (victim instanceof ServerPlayer player) player.m_5810_();
        StatsProvider.get(StatsCapability.INSTANCE, victim).ifPresent(data -> {
            data.getStatus().setBlocking(false);
            data.getStatus().setChargingKi(false);
            data.getStatus().setActionCharging(false);
        });
    }

    /**
     * Holds the victim at the anchor. Players get the holder's per-tick motion, and a position
     * correction only on first attach or when drift exceeds tolerance, at most once every 10
     * ticks. NPCs are placed at the anchor every tick.
     */
    private static void attachGrabVictim(GrabSession session, LivingEntity holder, LivingEntity victim, Vec3 anchor) {
        if (holder == null || victim == null || anchor == null) return;
        victim.m_20242_(true); victim.f_19794_ = true; victim.f_19789_ = 0F;
        if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
        Vec3 hold_velocity = holderTickVelocity(session, holder);
        if (victim instanceof ServerPlayer player) {
            // Players follow the holder by velocity; a teleport is sent only when needed.
            player.m_20256_(hold_velocity);
            double drift = CombatGeometry.point(player, player.m_20182_(), anchor).m_82554_(player.m_20182_());
            long now = player.m_284548_().m_46467_();
            boolean initial_attach = session != null && session.lastVictimCorrectionAt == Long.MIN_VALUE;
            boolean exceeds_tolerance = drift > GrabAttachmentPolicy.playerDriftTolerance(hold_velocity.m_82553_());
            boolean can_correct = session == null
                    || initial_attach
                    || now - session.lastVictimCorrectionAt >= 10L;
            if (initial_attach && drift <= 0.05D) {
                // Already at the anchor on first attach: record it without teleporting.
                session.lastVictimCorrectionAt = now;
            } else if ((initial_attach || exceeds_tolerance) && can_correct) {
                // Teleport on first attach or when drift exceeds tolerance, at most once every 10 ticks.
                player.f_8906_.m_9780_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0F, 0F,
                        EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
                player.m_20256_(hold_velocity);
                if (session != null) session.lastVictimCorrectionAt = now;
                ChampionsGrabDebug.server(
                        "GRAB victim snap session=%s drift=%.3f first=%s holderSpeed=%.3f",
                        session == null ? null : session.id, drift, initial_attach, hold_velocity.m_82553_());
            }
        } else {
            victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            victim.m_20256_(hold_velocity); victim.f_19812_ = true;
        }
    }

    /**
     * Holder motion taken from its position change since the last call. On the first call NPCs use
     * their own motion and players zero.
     */
    private static Vec3 holderTickVelocity(GrabSession session, LivingEntity holder) {
        Vec3 current = holder.m_20182_();
        Vec3 velocity = Vec3.f_82478_;
        if (session != null && session.lastHolderPosition != null) {
            velocity = CombatGeometry.point(holder, session.lastHolderPosition, current)
                    .m_82546_(session.lastHolderPosition);
            // Discard jumps of more than 8 blocks in one tick.
            if (velocity.m_82556_() > 64D) velocity = Vec3.f_82478_;
        } else if (!(holder instanceof ServerPlayer)) velocity = holder.m_20184_();
        if (session != null) session.lastHolderPosition = current;
        return velocity == null || !Double.isFinite(velocity.f_82479_)
                || !Double.isFinite(velocity.f_82480_) || !Double.isFinite(velocity.f_82481_)
                ? Vec3.f_82478_ : velocity;
    }
    /**
     * Squared, because repositionFlow compares it with a squared distance: 128 blocks.
     */
    private static final double MAX_FLOW_SYNC_DISTANCE = 128.0D * 128.0D;

    /**
     * Charges a player. The lineage cost factor scales the floats and any unpaid exact
     * reservation. Exact players pay the reservation, or one built from the floats if none exists,
     * after a balance check; others go through canPayResources and lose the floats. The f_35937_
     * flag skips deduction but still reports success.
     */
    private static boolean payResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        float linhagemFator = LinhagemServico.fatorCustoChampions(p);
        if (linhagemFator != 1.0F) {
            // Example: factor 0.8 turns 20 stamina into 16.
            stamina *= linhagemFator;
            energy *= linhagemFator;
            ExactResourceReservation linhagemReserva = p == null ? null : EXACT_RESOURCE_RESERVATIONS.get(p.m_20148_());
            if (linhagemReserva != null && !linhagemReserva.paid) {
                EXACT_RESOURCE_RESERVATIONS.put(p.m_20148_(), new ExactResourceReservation(linhagemReserva.stamina.multiply(BigDecimal.valueOf(linhagemFator)), linhagemReserva.energy.multiply(BigDecimal.valueOf(linhagemFator)), false));
            }
        }
        if (p != null && d != null && ChampionsExactHealthService.isExact(p)) {
ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.get(p.m_20148_());
            if (reservation == null) {
if (!Float.isFinite(stamina) || !Float.isFinite(energy) || stamina < 0.0F || energy < 0.0F) {
                    return false;
                }
reservation = new ExactResourceReservation(BigDecimal.valueOf(stamina), BigDecimal.valueOf(energy), false);
                EXACT_RESOURCE_RESERVATIONS.put(p.m_20148_(), reservation);
            }
            if (!p.m_150110_().f_35937_ && (d.getResources().getCurrentStaminaExact().compareTo(reservation.stamina) < 0 || d.getResources().getCurrentEnergyExact().compareTo(reservation.energy) < 0)) {
                return false;
            }
            if (!p.m_150110_().f_35937_) {
if (reservation.stamina.signum() > 0) {
                    d.getResources().removeStaminaExact(reservation.stamina);
                }
                if (reservation.energy.signum() > 0) {
                    d.getResources().removeEnergyExact(reservation.energy);
                }
            }
            reservation.paid = true;
            LinhagemServico.pagouChampions(p);
            syncResources(p);
            return true;
        }
        if (!canPayResources(p, d, stamina, energy)) {
            return false;
        }
        if (!p.m_150110_().f_35937_) {
            if (stamina > 0.0F) {
                d.getResources().removeStamina(stamina);
            }
            if (energy > 0.0F) {
                d.getResources().removeEnergy(energy);
            }
        }
        LinhagemServico.pagouChampions(p);
        syncResources(p);
        return true;
    }

/**
 * Float affordability: refuses null inputs and non-finite or negative costs; the f_35937_ flag
 * passes; otherwise ChampionsCombatRules.canPay decides.
 */
private static boolean canPayResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        if (p == null || d == null || !Float.isFinite(stamina) || !Float.isFinite(energy)) {
            return false;
        }
        if (stamina < 0.0F || energy < 0.0F) {
            return false;
        }
        if (p.m_150110_().f_35937_) {
            return true;
        }
        return ChampionsCombatRules.canPay(d.getResources().getCurrentStamina(), d.getResources().getCurrentEnergy(), stamina, energy);
    }

/**
 * Refunds a player. Exact mode removes the reservation and returns it only if it was paid; float
 * mode adds back the given amounts.
 */
private static void refundResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        if (p == null || d == null) {
            return;
        }
        if (p.m_150110_().f_35937_) {
            return;
        }
        if (ChampionsExactHealthService.isExact(p)) {
            ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.remove(p.m_20148_());
            if (reservation == null || !reservation.paid) {
                return;
            }
            if (reservation.stamina.signum() > 0) {
                d.getResources().addStaminaExact(reservation.stamina);
            }
            if (reservation.energy.signum() > 0) {
                d.getResources().addEnergyExact(reservation.energy);
            }
            syncResources(p);
            return;
        }
        if (stamina > 0.0F) {
            d.getResources().addStamina(stamina);
        }
        if (energy > 0.0F) {
            d.getResources().addEnergy(energy);
        }
        syncResources(p);
    }

    private static void syncResources(ServerPlayer p) {
        if (p != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(p), p);
        }
    }

    private static void syncStats(ServerPlayer player) {
        if (player != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    /**
     * Sends the flow and grab cooldown deadlines and active flags, then the cooldown snapshot.
     */
    private static void syncCombatStatus(LivingEntity cooldownSource) {
        if (cooldownSource instanceof ServerPlayer player) {
            long now = player.m_9236_().m_46467_();
            NetworkHandler.sendToPlayer(new ChampionsCombatStatusS2C(now, ChampionsCombatCooldowns.deadline(player, "ChampionsFlowState", FLOW_COOLDOWN, now), ChampionsCombatCooldowns.deadline(player, "ChampionsCombatGrab", GRAB_COOLDOWN, now), isFlowActive(cooldownSource), isGrabActive(cooldownSource)), player);
            syncCooldownSnapshot(player);
        }
    }

    private static void syncCombatStatus(MinecraftServer server, UUID playerId) {
        if (server != null && playerId != null) {
            syncCombatStatus(server.m_6846_().m_11259_(playerId));
        }
    }


public static void syncCooldowns(ServerPlayer player) {
        syncCooldownSnapshot(player);
    }

    /**
     * Builds the public cooldowns from the capability, merges aliases by maximum, sorts by key,
     * keeps 32, clamps each to 72000 and skips zeros. Each entry gets a maximum and a start flag.
     * The snapshot is sent unless the same fingerprint already went out this tick.
     */
    private static void syncCooldownSnapshot(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (FusionControls.passenger(player)) {
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        Map<String, Integer> values = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getCooldowns().activeCooldownsView()).orElse(Map.of());
        List<ChampionsCooldownSnapshotS2C.Entry> entries = new ArrayList<>();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        Map<String, Integer> canonicalValues = new HashMap<>();
values.forEach((rawKey, rawRemaining) -> {
            String key = canonicalCooldownKey(rawKey);
            if (key == null || !isPublicCooldown(key)) {
                return;
            }
            int remaining = rawRemaining == null ? 0 : rawRemaining.intValue();
canonicalValues.merge(key, remaining, Math::max);
        });
        Map<String, Integer> previousValues = COOLDOWN_SYNC_VALUES.getOrDefault(player.m_20148_(), Map.of());
        Long previousValueAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
        canonicalValues.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(32L).forEach(entry -> {
            int remaining = Math.max(0, Math.min(72000, entry.getValue() == null ? 0 : entry.getValue().intValue()));
if (remaining <= 0) {
                return;
            }
            Integer previous = previousValues.get(entry.getKey());
            long elapsed = previousValueAt == null ? 0L : Math.max(0L, now - previousValueAt.longValue());
// start is true when a cooldown is new or longer than expected since the last sync. Example: 100
// ticks sent at tick 1000; at 1010 a value of 95 exceeds 90 + 1 and counts as a restart, while 90
// or 91 does not.
boolean start = previous == null || previous.intValue() <= 0 || remaining > Math.max(0L, previous.intValue() - elapsed) + 1L;
            entries.add(new ChampionsCooldownSnapshotS2C.Entry(entry.getKey(), remaining, entry.getKey().startsWith("TechniqueCooldown_") ? StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> Integer.valueOf(Math.max(remaining, stats.getCooldowns().getStateExact(entry.getKey()).maximum()))).orElse(Integer.valueOf(remaining)).intValue() : cooldownMaximum(entry.getKey(), combat, remaining), start));
        });
        String fingerprint = entries.stream().map(entry -> entry.id() + "=" + entry.remainingTicks() + "/" + entry.maximumTicks() + "/start=" + entry.start()).collect(Collectors.joining(","));
        Long previousAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
        if (previousAt != null && previousAt.longValue() == now && fingerprint.equals(COOLDOWN_SYNC_FINGERPRINT.get(player.m_20148_()))) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COOLDOWN, "snapshot suppressed reason=duplicate_tick player=%s serverTime=%d", player.m_20148_(), now);
            return;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN, "snapshot send player=%s serverTime=%d entries=%s", player.m_20148_(), now, fingerprint);
        NetworkHandler.sendToPlayer(new ChampionsCooldownSnapshotS2C(now, entries), player);
        COOLDOWN_SYNC_AT.put(player.m_20148_(), now);
COOLDOWN_SYNC_FINGERPRINT.put(player.m_20148_(), fingerprint);
        COOLDOWN_SYNC_VALUES.put(player.m_20148_(), Map.copyOf(canonicalValues));
    }

    /**
     * Keys the client may see: racial passives, the listed Champions keys and technique cooldowns.
     */
    public static boolean isPublicCooldown(String key) {
        return ChampionsRacialPassives.publicCooldown(key) || "ChampionsFlowState".equals(key) || "ChampionsCombatGrab".equals(key) || "ChampionsSuperDash".equals(key) || "ChampionsCombatBurst".equals(key) || "ChampionsMeleeClash".equals(key) || "ChampionsFollowup".equals(key) || "ChampionsCounterStep".equals(key) || "ChampionsParryFollowup".equals(key) || (key != null && key.startsWith("TechniqueCooldown_"));
    }

/**
 * Maps ChampionsParryFollowup onto ChampionsCounterStep so both appear as one entry.
 */
private static String canonicalCooldownKey(String key) {
        if (key == null) {
            return null;
        }
        return "ChampionsParryFollowup".equals(key) ? "ChampionsCounterStep" : key;
    }

/**
 * Maximum from racial passives first, otherwise from config per key, capped at 72000 and never
 * below remaining.
 */
private static int cooldownMaximum(String key, CombatConfig.ChampionsCombatConfig combat, int remaining) {
        int racial = ChampionsRacialPassives.cooldownMaximum(key);
        if (racial > 0) {
            return Math.max(remaining, racial);
        }
        int configured = switch (key) {
            case "ChampionsFlowState" -> combat.flowCooldownTicks();
            case "ChampionsCombatGrab" -> combat.grabCooldownTicks();
            case "ChampionsSuperDash" -> combat.superDashHardCooldownTicks();
            case "ChampionsCombatBurst" -> combat.combatBurstCooldownTicks();
            case "ChampionsMeleeClash" -> combat.meleeClashPairCooldownTicks();
            case "ChampionsFollowup" -> combat.followupWindowTicks();
            case "ChampionsCounterStep" -> combat.parryFollowupCooldownTicks();
            case "ChampionsParryFollowup" -> combat.parryFollowupCooldownTicks();
            default -> remaining;
        };
        return Math.max(remaining, Math.min(72_000, configured));
    }
/**
 * Sliding 20-tick window with a configured limit, and pulses at least 2 ticks apart.
 */
private static boolean acceptPulse(Map<UUID, ArrayDeque<Long>> pulses, UUID source, long now) {
        ArrayDeque<Long> times = pulses.computeIfAbsent(source, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= 20L) {
            times.removeFirst();
        }
        int limit = ConfigManager.getCombatConfig().getChampionsCombat().acceptedInputPulsesPerSecond();
        if (times.size() >= limit || (!times.isEmpty() && now - times.peekLast() < 2L)) {
            return false;
        }
        times.addLast(now);
        return true;
    }
/**
 * Moves the initiator to a flow station for the given beat, teleporting players and placing NPCs,
 * then re-anchors and faces the partner. If it moved, it plays the vanish sound and notifies
 * viewers within 128 blocks that can interact with it.
 */
private static boolean repositionFlow(ServerLevel level, LivingEntity attacker, LivingEntity victim, int data) {
        FlowSession session = FLOW_BY_ENTITY.get(attacker.m_20148_());
        if (session == null || session.closed || session.flowAxis == null) {
            return false;
        }
        Vec3 origin = attacker.m_20182_();
        Vec3 point = safeFlowTeleport(level, session, attacker, victim, data);
        if (point == null) {
            return false;
        }
        attacker.m_20256_(Vec3.f_82478_);
        boolean moved = origin.m_82557_(point) > 1.0E-6D;
        if (moved) {
            if (attacker instanceof ServerPlayer serverPlayer) {
                CombatTeleport.move(serverPlayer, point.f_82479_, point.f_82480_, point.f_82481_);
            } else {
                attacker.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
            }
        }
        attacker.m_20256_(Vec3.f_82478_);
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        if (attacker instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_19864_ = true;
        }
        session.firstAnchor = attacker.m_20182_();
        if (moved) {
            playNativeVanishSound(attacker, level, attacker.m_20182_());
        }
        face(attacker, victim);
        if (moved) {
            ChampionsFlowTeleportS2C packet = new ChampionsFlowTeleportS2C(session.id, data, attacker.m_19879_(), attacker.m_20148_(), attacker.m_20182_(), attacker.m_146908_(), attacker.m_146909_());
            for (ServerPlayer viewer : level.m_6907_()) {
                if (viewer.m_20280_(attacker) <= MAX_FLOW_SYNC_DISTANCE && ChampionsInstanceService.canInteract(viewer, attacker)) {
                    NetworkHandler.sendToPlayer(packet, viewer);
                }
            }
        }
        return true;
    }
/**
 * Stations around the partner's anchor: data 1..5 picks exchange stations, larger data the
 * finisher's. FlowTeleportPolicy chooses among the points that pass isSafeFlowTeleport.
 */
private static Vec3 safeFlowTeleport(ServerLevel level, FlowSession session, LivingEntity attacker, LivingEntity victim, int data) {
        Vec3 feet = CombatGeometry.point(attacker, attacker.m_20182_(), session.secondAnchor != null ? session.secondAnchor : victim.m_20182_());
        List<Vec3> points = data <= 5 ? FlowTeleportPolicy.stations(session.flowAxis, feet, FlowTimelines.STATIONS[data - 1], attacker.m_20205_(), victim.m_20205_()) : FlowTeleportPolicy.stations(session.flowAxis, feet, FlowPresentation.finisher(session.presentation), attacker.m_20205_(), victim.m_20205_());
        return FlowTeleportPolicy.choose(points, attacker.m_20182_(), point -> isSafeFlowTeleport(level, attacker, victim, point, CosmosEntityGeometry.nearestBox(attacker, victim).m_82399_()));
    }

    /**
     * Safe means within height and border, loaded, no collision, no overlap with the partner's box
     * grown by 0.05, loaded across old and new boxes, and clear block rays from old eyes to new
     * eyes and from new eyes to the contact centre.
     */
    private static boolean isSafeFlowTeleport(ServerLevel level, LivingEntity attacker, LivingEntity victim, Vec3 point, Vec3 contactCenter) {
        AABB moved = attacker.m_20191_().m_82383_(point.m_82546_(attacker.m_20182_()));
        if (moved.f_82289_ < level.m_141937_() || moved.f_82292_ > level.m_151558_() || !level.m_6857_().m_61935_(moved) || !loadedFlowAabb(level, moved)) {
            return false;
        }
        if (!level.m_45756_(attacker, moved) || moved.m_82381_(CosmosEntityGeometry.nearestBox(attacker, victim).m_82400_(0.05D))) {
            return false;
        }
        if (!loadedFlowAabb(level, moved.m_82367_(attacker.m_20191_()))) {
            return false;
        }
        Vec3 originEye = attacker.m_146892_();
        Vec3 eye = point.m_82520_(0.0D, attacker.m_20192_(), 0.0D);
        HitResult travel = level.m_45547_(new ClipContext(originEye, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        if (travel.m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        HitResult hit = level.m_45547_(new ClipContext(eye, contactCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        return hit.m_6662_() == HitResult.Type.MISS;
    }
private static boolean loadedFlowAabb(ServerLevel level, AABB box) {
        return level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_));
    }


/**
 * Deals flow damage only in EXCHANGE or FINISHER, with both still mapped, the right roles and an
 * authorized beat. The gateway flag is reset before the hit, and in finally it is cleared along
 * with authorization and source, so one authorization never outlives the call.
 */
private static boolean flowDamage(FlowSession session, LivingEntity attacker, LivingEntity victim, double ratio) {
        if (session == null || session.closed || attacker == null || victim == null || session.phase != FlowPhase.EXCHANGE && session.phase != FlowPhase.FINISHER || FLOW_BY_ENTITY.get(session.first) != session || FLOW_BY_ENTITY.get(session.second) != session || !session.first.equals(attacker.m_20148_()) || !session.second.equals(victim.m_20148_()) || session.damageAuthorizationBeat <= 0) {
            return false;
        }
        session.gatewayClaimed = false;
        try {
            hurt(attacker, victim, FlowPresentation.damageRatio(session.presentation, session.phase == FlowPhase.FINISHER, ratio));
            return true;
        } finally {
            session.damageAuthorizationBeat = 0;
            session.gatewayClaimed = false;
            session.damageSource = null;
        }
    }
/**
 * Prepares the initiator for the dash, stops mob navigation, and turns NPC initiators toward the
 * target.
 */
private static void prepareFlow(LivingEntity player, LivingEntity victim) {
        if (player == null) {
            return;
        }
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        if (player instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        if (!(player instanceof ServerPlayer)) {
            face(player, victim);
        }
    }

    private static Vec3 safeGrabAnchor(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 fallback) {
        return safeGrabAnchorResult(level, holder, victim, fallback).point();
    }

    /**
     * Tries GrabAttachmentPolicy candidates around the desired anchor and returns the first that
     * passes; failures are counted by kind for the log. With no desired anchor the fallback point
     * is returned.
     */
    private static GrabAnchorResult safeGrabAnchorResult(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 fallback) {
        Vec3 desired = GrabAttachmentPolicy.desiredAnchor(holder, victim);
        if (desired == null) return fallback == null
                ? new GrabAnchorResult(null, "no_safe_anchor")
                : new GrabAnchorResult(fallback, null);

        List<Vec3> candidates = GrabAttachmentPolicy.candidateAnchors(
                desired,
                CosmosEntityGeometry.nearestPosition(holder, victim),
                fallback == null ? null : CombatGeometry.point(holder, desired, fallback),
                holder.m_20154_());
        String firstFailure = null;
        int collisionFailures = 0;
        int losFailures = 0;
        int invalidFailures = 0;
        for (Vec3 candidate : candidates) {
            String failure = grabAnchorFailureReason(level, holder, victim, candidate);
            if (failure == null) return new GrabAnchorResult(candidate, null);
            if (firstFailure == null) firstFailure = failure;
            switch (failure) {
                case "anchor_collision" -> collisionFailures++;
                case "anchor_los" -> losFailures++;
                default -> invalidFailures++;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                "anchor probe failed holder=%s victim=%s desired=%s fallback=%s candidates=%d collision=%d los=%d invalid=%d first=%s holderPos=%s victimPos=%s",
                holder == null ? null : holder.m_20148_(),
                victim == null ? null : victim.m_20148_(),
                desired,
                fallback,
                candidates.size(),
                collisionFailures,
                losFailures,
                invalidFailures,
                firstFailure,
                holder == null ? null : holder.m_20182_(),
                victim == null ? null : victim.m_20182_());
        return new GrabAnchorResult(null, firstFailure == null ? "no_safe_anchor" : firstFailure);
    }

    /**
     * Grab contact: in range, visible, target in front (dot product at least 0.18, about 80
     * degrees), the swept holder box touching the target box, and the eye path or grown box
     * overlapping. The target box grows by 0.2 and includes last tick's victim box.
     */
    private static GrabContactResult grabContact(ServerLevel level, GrabSession session, LivingEntity holder, LivingEntity victim, Vec3 displacement) {
        if (level == null || holder == null || victim == null || displacement == null || !holder.m_6084_()
                || !victim.m_6084_() || holder.m_9236_() != victim.m_9236_()) return new GrabContactResult(false, "invalid");
        if ((float) Math.sqrt(holder.m_20280_(victim)) > 3.85D) {
            return new GrabContactResult(false, "distance");
        }
        if (!CombatGeometry.hasLineOfSight(holder, victim)) {
            return new GrabContactResult(false, "line_of_sight");
        }
        Vec3 toTarget = CosmosEntityGeometry.nearestBox(holder, victim).m_82399_().m_82546_(holder.m_146892_());
        if (toTarget.m_82556_() <= 1.0E-6D) return new GrabContactResult(true, "overlap");
        Vec3 look = holder.m_20154_();
        if (look.m_82556_() <= 1.0E-6D || look.m_82541_().m_82526_(toTarget.m_82541_()) < 0.18D) {
            return new GrabContactResult(false, "front_cone");
        }
        AABB swept = holder.m_20191_().m_82369_(displacement).m_82400_(0.20D);
        AABB targetBox = CosmosEntityGeometry.nearestBox(holder, victim).m_82400_(0.20D);
        // Also accept contact against where the victim was last tick.
        if (session != null && session.previousVictimBox != null) {
            targetBox = union(targetBox,
                    CombatGeometry.box(holder, holder.m_20182_(), session.previousVictimBox).m_82400_(0.20D));
        }
        if (!swept.m_82381_(targetBox)) return new GrabContactResult(false, "swept_aabb");
        Vec3 start = holder.m_146892_();
        Vec3 end = start.m_82549_(displacement);
        boolean hit = targetBox.m_82371_(start, end).isPresent()
                || targetBox.m_82381_(holder.m_20191_().m_82400_(0.20D));
        return new GrabContactResult(hit, hit ? "connected" : "ray");
    }

    private static AABB union(AABB first, AABB second) {
        return new AABB(
                Math.min(first.f_82288_, second.f_82288_),
                Math.min(first.f_82289_, second.f_82289_),
                Math.min(first.f_82290_, second.f_82290_),
                Math.max(first.f_82291_, second.f_82291_),
                Math.max(first.f_82292_, second.f_82292_),
                Math.max(first.f_82293_, second.f_82293_));
    }

    private static boolean isSafeGrabPoint(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 point) {
        return grabAnchorFailureReason(level, holder, victim, point) == null;
    }

    private static String grabAnchorFailureReason(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 point) {
        return GrabAttachmentPolicy.anchorFailureReason(level, holder, victim, point);
    }

    /**
     * Flat point radius along the horizontal delta between the pair from the target's nearest
     * position, shifted sideways; null if it collides or the source's eyes cannot see it.
     */
    private static Vec3 safeCombatPoint(ServerLevel level, LivingEntity source, LivingEntity target, double radius, double side) {
        Vec3 approach = CosmosEntityGeometry.delta(target, source);
        approach = new Vec3(approach.f_82479_, 0.0D, approach.f_82481_);
        if (approach.m_82556_() < 1.0E-6D) approach = new Vec3(0.0D, 0.0D, 1.0D);
        approach = approach.m_82541_();
        Vec3 lateral = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
        Vec3 candidate = CosmosEntityGeometry.nearestPosition(source, target)
                .m_82549_(approach.m_82490_(radius))
                .m_82549_(lateral.m_82490_(side));
        AABB moved = source.m_20191_().m_82383_(candidate.m_82546_(source.m_20182_()));
        if (!level.m_45756_(source, moved)) return null;

        HitResult hit = level.m_45547_(new ClipContext(source.m_146892_(), candidate.m_82520_(0.0D, source.m_20192_(), 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS ? candidate : null;
    }

    /**
     * Variant measured between box centres, falling back to the reversed look direction and then
     * +z; the result passes through safeRelocation.
     */
    private static Vec3 safeCombatPoint3d(ServerLevel level, LivingEntity source, LivingEntity target, double radius, double side) {
        if (level == null || source == null || target == null) return null;
        Vec3 sourceCenter = source.m_20191_().m_82399_();
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(source, target).m_82399_();
        Vec3 approach = new Vec3(
                sourceCenter.f_82479_ - targetCenter.f_82479_,
                0.0,
                sourceCenter.f_82481_ - targetCenter.f_82481_);
        if (approach.m_82556_() < 1.0E-6D) {
            Vec3 look = source.m_20154_();
            approach = new Vec3(look.f_82479_, 0.0, look.f_82481_).m_82490_(-1.0D);
        }
        if (approach.m_82556_() < 1.0E-6D) approach = new Vec3(0.0D, 0.0D, 1.0D);
        approach = approach.m_82541_();
        Vec3 lateral = new Vec3(-approach.f_82481_, 0.0D, approach.f_82479_);
        Vec3 center = targetCenter
                .m_82549_(approach.m_82490_(Math.max(0.25D, radius)))
                .m_82549_(lateral.m_82490_(side));
        Vec3 candidate = center.m_82520_(0.0D, -source.m_20206_() * 0.5D, 0.0D);
        return safeRelocation(level, source, candidate, targetCenter);
    }

    private static Vec3 safeVanishPoint(ServerLevel level, LivingEntity source, LivingEntity target) {
        return safeVanishPoint(level, source, target, null);
    }

    /**
     * Tries 15 rear points: distances 1.30, 1.60 and 2.40 times lateral offsets 0, ±0.85 and
     * ±1.45, with feet half the source's height below the centre. The first safe point with a
     * clear rear segment wins.
     */
    private static Vec3 safeVanishPoint(ServerLevel level, LivingEntity source, LivingEntity target, Vec3 sampledBehind) {
        if (level == null || source == null || target == null) return null;
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(source, target).m_82399_();
        Vec3 behind = horizontalUnit(sampledBehind);
        if (behind == null) behind = horizontalBehindDirection(target, source);
        if (behind == null) behind = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);

        double[] distances = {1.30D, 1.60D, 2.40D};
        double[] sides = {0.00D, -0.85D, 0.85D, -1.45D, 1.45D};
        for (double distance : distances) {
            for (double lateral : sides) {
                Vec3 center = targetCenter
                        .m_82549_(behind.m_82490_(distance))
                        .m_82549_(side.m_82490_(lateral));
                Vec3 candidate = center.m_82520_(0.0D, -source.m_20206_() * 0.5D, 0.0D);
                Vec3 safe = safeRelocation(level, source, candidate, targetCenter);
                if (safe != null && rearSegmentClear(level, source, targetCenter, safe)) return safe;
            }
        }
        return null;
    }

    /**
     * Same search behind the attacker with narrower offsets (±0.75, ±1.25) at the attacker's own
     * height; the candidate count is logged on failure.
     */
    private static Vec3 safeDefensiveVanishPoint(ServerLevel level, LivingEntity victim, LivingEntity attacker) {
        if (level == null || victim == null || attacker == null) return null;
        Vec3 behind = horizontalBehindDirection(attacker, victim);
        if (behind == null) behind = new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 side = new Vec3(-behind.f_82481_, 0.0D, behind.f_82479_);
        Vec3 attackerCenter = CosmosEntityGeometry.nearestBox(victim, attacker).m_82399_();
        double[] distances = {1.30D, 1.60D, 2.40D};
        double[] sides = {0.00D, -0.75D, 0.75D, -1.25D, 1.25D};
        int candidates = 0;
        for (double distance : distances) {
            for (double lateral : sides) {
                candidates++;
                Vec3 center = attackerCenter
                        .m_82549_(behind.m_82490_(distance))
                        .m_82549_(side.m_82490_(lateral));
                Vec3 candidate = new Vec3(center.f_82479_, attacker.m_20186_(), center.f_82481_);
                Vec3 safe = safeRelocation(level, victim, candidate, attackerCenter);
                if (safe != null && rearSegmentClear(level, victim, attackerCenter, safe)) return safe;
            }
        }
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish point failed victim=%s attacker=%s candidates=%d behind=%s attackerCenter=%s victimPos=%s",
                victim.m_20148_(),
                attacker.m_20148_(),
                candidates,
                behind,
                attackerCenter,
                victim.m_20182_());
        return null;
    }

    /**
     * Horizontal unit vector, or null when a component is not finite or the length is near zero.
     */
    private static Vec3 horizontalUnit(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.f_82479_) || !Double.isFinite(vector.f_82481_)) return null;
        Vec3 horizontal = new Vec3(vector.f_82479_, 0.0D, vector.f_82481_);
        return horizontal.m_82556_() <= 1.0E-6D ? null : horizontal.m_82541_();
    }

    /**
     * Opposite of the target's horizontal facing, falling back to the direction between target and
     * source.
     */
    private static Vec3 horizontalBehindDirection(LivingEntity target, LivingEntity source) {
        if (target == null) return null;
        Vec3 forward = horizontalUnit(target.m_20154_());
        if (forward == null && source != null) {
            Vec3 fromTarget = horizontalUnit(CosmosEntityGeometry.delta(target, source));
            if (fromTarget != null) forward = fromTarget;
        }
        return forward == null ? null : forward.m_82490_(-1.0D);
    }

    /**
     * A candidate is accepted when the moved box has no collision and the source's eyes see
     * lookAt.
     */
    private static Vec3 safeRelocation(ServerLevel level, LivingEntity source, Vec3 candidate, Vec3 lookAt) {
        if (level == null || source == null || candidate == null || lookAt == null
                || !Double.isFinite(candidate.f_82479_) || !Double.isFinite(candidate.f_82480_)
                || !Double.isFinite(candidate.f_82481_)) {
            return null;
        }
        AABB moved = source.m_20191_().m_82383_(candidate.m_82546_(source.m_20182_()));
        if (!level.m_45756_(source, moved)) return null;

        HitResult hit = level.m_45547_(new ClipContext(source.m_146892_(), lookAt,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS ? candidate : null;
    }

    /**
     * Block ray from the target centre to the candidate's centre height.
     */
    private static boolean rearSegmentClear(ServerLevel level, LivingEntity source, Vec3 targetCenter, Vec3 candidate) {
        if (level == null || source == null || targetCenter == null || candidate == null) return false;
        Vec3 candidateCenter = candidate.m_82520_(0.0D, source.m_20206_() * 0.5D, 0.0D);
        HitResult hit = level.m_45547_(new ClipContext(targetCenter, candidateCenter,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Exact damage for exact victims when an exact base exists, floored at 1; otherwise float base
     * times ratio, floored at 1. Example: base 40 at 0.05 deals 2; base 10 at 0.05 gives 0.5,
     * raised to 1.
     */
    private static void hurt(LivingEntity attacker, LivingEntity victim, double ratio) {
        BigDecimal exactBase = exactAttackDamage(attacker, victim);
        BigDecimal multiplier = finiteCoefficient(ratio);
        if (exactBase != null && ChampionsExactHealthService.isExact(victim)) {
            ChampionsCombatDamageGateway.hurt(attacker, victim,
                    exactBase.multiply(multiplier).max(BigDecimal.ONE), true);
            return;
        }
        float damage = (float) Math.max(1.0D, attackDamage(attacker, victim) * Math.max(0.0D, ratio));
        ChampionsCombatDamageGateway.hurt(attacker, victim, damage, true);
    }

    private static BigDecimal exactAttackDamage(LivingEntity attacker) {
        return exactAttackDamage(attacker, null);
    }

    /**
     * Exact base: player stats, then a melee override, then the attack attribute floored at 1.
     * null for attackers not in exact mode or a non-finite attribute.
     */
    private static BigDecimal exactAttackDamage(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || !ChampionsExactHealthService.isExact(attacker)) return null;
        if (attacker instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return stats.getMeleeDamageExact(target);
        }
        BigDecimal override = ChampionsExactHealthService.override(attacker, "melee");
        if (override != null) return override;
        double attribute = attacker.m_21133_(Attributes.f_22281_);
        return Double.isFinite(attribute) ? BigDecimal.valueOf(Math.max(1.0D, attribute)) : null;
    }

    /**
     * Non-finite or non-positive ratios become zero, which leaves only hurt's floor of 1.
     */
    private static BigDecimal finiteCoefficient(double value) {
        return Double.isFinite(value) && value > 0.0D ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
    }

    private static double attackDamage(LivingEntity attacker) {
        return attackDamage(attacker, null);
    }

    /**
     * Float base from stats for players, otherwise the attack attribute, never below 1.
     */
    private static double attackDamage(LivingEntity attacker, LivingEntity target) {
        if (attacker instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) return Math.max(1.0D, stats.getMeleeDamage(target));
        }
        return Math.max(1.0D, attacker.m_21133_(Attributes.f_22281_));
    }

    /**
     * Punches alternate by beat parity; the finisher uses a kick animation and skips the impact
     * cue.
     */
    private static void playFlowMelee(LivingEntity attacker, LivingEntity victim, boolean finisher, int beat) {
        ChampionsInstanceService.runScoped(attacker, () -> {
            var animation = finisher
                    ? "combat.gutkick_right"
                    : ((beat & 1) == 0 ? "combat.one_handed_punch_left" : "combat.one_handed_punch_right");
            NetworkHandler.sendToTrackingEntityAndSelf(new MeleeAnimationS2C(
                    attacker.m_19879_(), animation, false, finisher ? 1.05F : 2.0F), attacker);
            attacker.m_21011_(InteractionHand.MAIN_HAND, true);
            if (!finisher) flowImpactCue(attacker, victim, false, beat);
        });
    }

    /**
     * Sound and particles placed three quarters of the way from the attacker's centre toward the
     * target's.
     */
    private static void flowImpactCue(LivingEntity attacker, LivingEntity victim, boolean finisher, int beat) {
        ChampionsInstanceService.runScoped(attacker, () -> {
            if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
            var center = attacker.m_20191_().m_82399_().m_165921_(
                    CosmosEntityGeometry.nearestBox(attacker, victim).m_82399_(), 0.75D);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    finisher ? MainSounds.CRITICO1.get()
                            : ((beat & 1) == 0 ? MainSounds.GOLPE2.get() : MainSounds.GOLPE1.get()),
                    SoundSource.PLAYERS, finisher ? 1.0F : 0.70F, finisher ? 0.95F : 1.08F);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    finisher ? 14 : 5, 0.35D, 0.35D, 0.35D, 0.08D);
        });
    }

    /**
     * Off-hand swing with particles; kind 4 sits higher, and each kind picks its sound.
     */
    private static void playGrabStrike(LivingEntity attacker, int kind) {
        if (attacker == null) return;
        ChampionsInstanceService.runScoped(attacker, () -> {
            attacker.m_21011_(InteractionHand.OFF_HAND, true);
            if (!(attacker.m_9236_() instanceof ServerLevel level)) return;
            var center = attacker.m_20182_().m_82549_(attacker.m_20154_().m_82490_(0.55D))
                    .m_82520_(0.0D, attacker.m_20206_() * (kind == 4 ? 0.90D : 0.62D), 0.0D);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    6, 0.18D, 0.18D, 0.18D, 0.08D);
            var sound = switch (kind) {
                case 1 -> MainSounds.GOLPE2.get();
                case 2 -> MainSounds.GOLPE5.get();
                case 3 -> MainSounds.CRITICO1.get();
                default -> MainSounds.CRITICO2.get();
            };
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    sound, SoundSource.PLAYERS, 1.0F, 1.0F);
        });
    }

    /**
     * Sent to the holder's trackers, or the victim's when there is no holder, and separately to a
     * victim player.
     */
    private static void sendGrabPresentation(LivingEntity holder, LivingEntity victim, UUID session,
                                             GrabPresentationS2C.Event event, int value, float yaw) {
        LivingEntity source = holder != null ? holder : victim;
        if (source == null) return;
        GrabPresentationS2C packet = new GrabPresentationS2C(
                holder == null ? -1 : holder.m_19879_(),
                victim == null ? -1 : victim.m_19879_(),
                session == null ? new UUID(0L, 0L) : session,
                event, value, yaw);
        NetworkHandler.sendToTrackingEntityAndSelf(packet, source);
        if (victim instanceof ServerPlayer player && victim != source) {
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    private static void playGrabSound(LivingEntity at, SoundEvent sound, float volume, float pitch) {
        if (at == null || !(at.m_9236_() instanceof ServerLevel level)) return;
        ChampionsInstanceService.runScoped(at,
                () -> level.m_6263_(null, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch));
    }

    /**
     * Charge clamped to 0..30; lift 0.18 + charge / 150, so 0.18 at no charge and 0.38 at 30.
     */
    private static Vec3 grabThrowVelocity(LivingEntity holder, long chargeTicks) {
        final long charge = Math.max(0L, Math.min(30L, chargeTicks));
        double speed = Mth.m_14139_(charge / 30.0D, 1.10D, 2.40D);
        return holder.m_20154_().m_82541_().m_82490_(speed).m_82520_(0.0D, 0.18D + charge / 150.0D, 0.0D);
    }

    /**
     * Schedules the toss that tickGrab finishes 3 ticks later.
     */
    private static void startGrabToss(LivingEntity holder, LivingEntity victim,
                                      GrabSession session, Vec3 velocity, long now) {
        session.tossAt = now;
        session.tossVelocity = velocity;
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.TOSS, 0, holder.m_146908_());
    }

	/**
	 * Spin tick on the clock chosen at release: holds the victim on the spin path, releases early
	 * on an unsafe point, and finishes as a throw at t 11 with charge velocity.
	 */
	private static void tickGrabSpin(
			MinecraftServer server,
			ServerLevel level,
			GrabSession session,
			LivingEntity holder,
			LivingEntity victim) {
		long t = (session.spinReal ? ChampionsCombatClock.ticks() : level.m_46467_())
				- session.spinStartedAt;
		// tick anterior do giro; no primeiro tick vale t - 1
		long tAntes = session.spinLastT < 0 ? t - 1 : session.spinLastT;
		session.spinLastT = Math.max(tAntes, t);
		// mantém a vítima suprimida durante o giro
		suppressGrabVictim(victim);
		// o lançador gira parado: só o movimento vertical é mantido
		holder.m_20256_(new Vec3(0.0, holder.m_20068_() ? 0.0 : holder.m_20184_().f_82480_, 0.0));
		if (holder instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}
		// The path position is clamped at t 11, where the spin ends.
		float tt = Math.min(t, 11L);
		// ponto inseguro encerra o giro com lançamento antecipado
		String unsafe = GrabThrowSpin.pointFailure(level, holder, victim, session.spinYaw, tt);
		if (unsafe != null) {
			ChampionsGrabDebug.server(
					"THROW spin interrupted session=%s t=%d reason=%s -> early release",
					session.id, t, unsafe);
			finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
			return;
		}
		Vec3 point = ArmasFluxo.refleteSe(holder, holder.m_20182_(), session.spinYaw,
				GrabThrowSpin.victimFeet(holder.m_20182_(), session.spinYaw,
						holder.m_20206_(), victim.m_20206_(), victim.m_20205_(), tt));
		session.lastSafeAnchor = point;
		attachGrabVictim(session, holder, victim, point);
		// vítimas que não são jogadores seguem o yaw espelhado do giro
		if (!(victim instanceof ServerPlayer)) {
			float yaw = ArmasFluxo.refleteYawSe(holder, session.spinYaw,
					GrabThrowSpin.victimYaw(holder.m_20182_(), session.spinYaw, holder.m_20206_(), tt));
			victim.m_146922_(yaw);
			victim.m_5616_(yaw);
			victim.f_20883_ = yaw;
		}
		if (t >= 3) {
			ChampionsInstanceService.runScoped(holder, () -> level.m_8767_(ParticleTypes.f_123796_,
					point.f_82479_, point.f_82480_ + victim.m_20206_() * 0.4, point.f_82481_,
					2, 0.2, 0.1, 0.2, 0.01));
		}
		if (tAntes < 6 && t >= 6) {
			playGrabSound(holder, MainSounds.CHAMPIONS_FALL_WHOOSH.get(), 1.0f, 1.45f);
		}
		if (t >= 11L) {
			playGrabSound(holder, MainSounds.KNOCKBACK_CHARACTER.get(), 1.0f, 1.0f);
			finishGrab(server, session, true, grabThrowVelocity(holder, session.spinCharge), false);
		}
	}

	/**
	 * Zanzoken sound and particles at the position, run inside the source's instance scope.
	 */
	private static void afterimage(LivingEntity source, ServerLevel level, Vec3 position) {
		ChampionsInstanceService.runScoped(source, () -> {
			afterimageParticles(level, position);
			level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
					MainSounds.ZANZOKEN.get(), SoundSource.PLAYERS, 0.55f, 1.2f);
		});
	}

	private static void afterimageParticles(ServerLevel level, Vec3 position) {
		level.m_8767_(ParticleTypes.f_123760_, position.f_82479_, position.f_82480_ + 0.9,
				position.f_82481_, 20, 0.28, 0.65, 0.28, 0.05);
	}

	private static void afterimageParticles(LivingEntity source, ServerLevel level, Vec3 position) {
		ChampionsInstanceService.runScoped(source, () -> afterimageParticles(level, position));
	}

	private static void playNativeVanishSound(LivingEntity source, ServerLevel level, Vec3 destination) {
		ChampionsInstanceService.runScoped(source, () -> level.m_6263_(
				null, destination.f_82479_, destination.f_82480_, destination.f_82481_,
				MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 1.0f, 1.0f));
	}

	/** Primeira entidade viva no caminho da vítima entre start e end. */
	private static LivingEntity firstCollision(
			ServerLevel level, LivingEntity victim, LivingEntity holder, Vec3 start, Vec3 end) {
		// caixa da vítima varrida de start até end
		AABB path = victim.m_20191_()
				.m_82383_(start.m_82546_(victim.m_20182_()))
				.m_82369_(end.m_82546_(start))
				.m_82400_(0.3);
		return level.m_6443_(LivingEntity.class, path, candidate ->
				candidate != victim && candidate != holder
						&& candidate.m_6084_() && candidate.m_6087_()).stream()
				.filter(candidate -> CombatGeometry.box(victim, start, candidate.m_20191_())
						.m_82400_(0.25).m_82371_(start, end).isPresent())
				.findFirst().orElse(null);
	}

	/** Prende a entidade à posição sem gravidade e a vira para o oponente. */
	private static void freezeAt(LivingEntity entity, Vec3 position, LivingEntity opponent) {
		if (entity == null || position == null) {
			return;
		}
		Vec3 correction = CombatGeometry.point(entity, entity.m_20182_(), position)
				.m_82546_(entity.m_20182_());
		// sem teleporte: passo limitado, cancelado se houver colisão no caminho
		if (correction.m_82556_() <= 0.1225) {
			// 0.1225 is 0.35 squared, so within 0.35 blocks no correction step is taken.
			entity.m_20256_(Vec3.f_82478_);
		} else {
			ChampionsCombatApproach.Parameters lock =
					new ChampionsCombatApproach.Parameters(0.28, 1.1, 0.0, 0.12, 16.0);
			Vec3 locked = ChampionsCombatApproach.boundedStep(correction, entity.m_20184_(), lock);
			boolean clear = entity.m_9236_() instanceof ServerLevel level
					&& ChampionsCombatApproach.sweepClear(level, entity, locked);
			entity.m_20256_(clear ? locked : Vec3.f_82478_);
		}
		entity.m_20242_(true);
		entity.f_19812_ = true;
		if (entity instanceof ServerPlayer player) {
			// força o envio do movimento ao cliente
			player.f_19864_ = true;
		}
		if (entity instanceof Mob mob) {
			mob.m_21573_().m_26573_();
		}

		face(entity, opponent);
	}

	private static void face(LivingEntity source, LivingEntity target) {
		if (source == null || target == null) {
			return;
		}
		// mira a altura dos olhos do alvo no ponto mais próximo dele
		Vec3 delta = CosmosEntityGeometry
				.nearestPosition(source, target)
				.m_82520_(0, target.m_20192_(), 0)
				.m_82546_(source.m_146892_());
		if (delta.m_82556_() < 1.0e-6) {
			return;
		}
		float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0f;
		float horizontal = (float) Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
		float pitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875);
		source.m_146922_(yaw);
		source.m_146926_(pitch);
		source.m_5616_(yaw);
		source.f_20883_ = yaw;
		source.f_19859_ = yaw;
		source.f_19860_ = pitch;
	}

	private static Snapshot snapshot(LivingEntity entity) {
		ChampionsAirborneStun.cancel(entity);
		// o combate começa fora de qualquer hit reaction.
		HitReactions.release(entity);
		// The flags and motion are saved after those cancellations.
		return new Snapshot(entity.m_20068_(), entity.f_19794_, entity.m_20184_());
	}

	/**
	 * Captures status flags, flight mode and, for players charging a form or stack, the
	 * transformation charge revision. Entities without stats get EMPTY, which restoreStatus
	 * ignores.
	 */
	private static CombatStatusSnapshot statusSnapshot(LivingEntity entity) {
		CombatStatusSnapshot[] saved = {CombatStatusSnapshot.EMPTY};
		StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(capability -> {
			StatsData data = (StatsData) capability;
			Status status = data.getStatus();
			saved[0] = new CombatStatusSnapshot(true, status.isActionCharging(),
					status.isChargingKi(), status.isBlocking(), status.isStunEffect(),
					status.isKnockedDown(), status.isStrikeLocked(),
					status.getFlightMode(), entity instanceof ServerPlayer player
							&& (status.getSelectedAction() == ActionMode.FORM
							|| status.getSelectedAction() == ActionMode.STACK)
							? TransformationPresentationService.chargeRevision(player)
							: -1L);
		});
		return saved[0];
	}

	/**
	 * Writes back every saved flag, syncing players. Action charge is restored only when
	 * TransformationPresentationService allows it for the saved revision.
	 */
	private static void restoreStatus(LivingEntity entity, CombatStatusSnapshot snapshot) {
		if (entity == null || snapshot == null || !snapshot.present) {
			return;
		}
		StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(capability -> {
			StatsData data = (StatsData) capability;
			Status status = data.getStatus();
			// jogadores só recuperam a carga se a revisão da transformação ainda permitir
			if (!(entity instanceof ServerPlayer player)
					|| TransformationPresentationService.canRestoreCharge(
					player, snapshot.transformationRevision)) {
				status.setActionCharging(snapshot.actionCharging);
			}
			status.setChargingKi(snapshot.chargingKi);
			status.setBlocking(snapshot.blocking);
			status.setStunEffect(snapshot.stunEffect);
			status.setKnockedDown(snapshot.knockedDown);
			status.setStrikeLocked(snapshot.strikeLocked);
			status.setFlightMode(snapshot.flightMode);
		});
		if (entity instanceof ServerPlayer player) {
			syncStats(player);
		}
	}

	/**
	 * Puts back the gravity and physics flags. motion true also restores the saved motion; false
	 * keeps the current one.
	 */
	private static void restore(LivingEntity entity, Snapshot snapshot, boolean motion) {
		if (entity == null || snapshot == null) {
			return;
		}
		entity.m_20242_(snapshot.noGravity);
		entity.f_19794_ = snapshot.noPhysics;
		entity.m_20256_(motion ? snapshot.motion : entity.m_20184_());
		entity.m_183634_();
		entity.f_19812_ = true;
		if (entity instanceof ServerPlayer player) {
			player.f_19864_ = true;
		}
	}

	/**
	 * Living entity by UUID in the level, or null.
	 */
	private static LivingEntity living(ServerLevel level, UUID id) {
		Entity entity = level == null || id == null ? null : level.m_8791_(id);
		return entity instanceof LivingEntity living ? living : null;
	}

	/**
	 * Falls back to the server player list, so participants in another level can still be reached.
	 */
	private static LivingEntity participant(MinecraftServer server, ServerLevel level, UUID id) {
		LivingEntity entity = living(level, id);
		if (entity == null && server != null && id != null) {
			entity = server.m_6846_().m_11259_(id);
		}
		return entity;
	}

	/** Envia o estado de combate às entidades e a quem as acompanha. */
	private static void sendState(
			LivingEntity first,
			LivingEntity second,
			ChampionsCombatStateS2C.Kind kind,
			ChampionsCombatStateS2C.Phase phase,
			int duration
	) {
		sendState(first, second, kind, phase, duration, sessionFor(first, second));
	}

	/**
	 * Sends a state packet to first's trackers and to second when it is a separate player. For a
	 * non-zero session that is not END or REJECTED, it also registers the phase with the engine
	 * until now plus max(1, duration).
	 */
	private static void sendState(
			LivingEntity first,
			LivingEntity second,
			ChampionsCombatStateS2C.Kind kind,
			ChampionsCombatStateS2C.Phase phase,
			int duration,
			UUID sessionId
	) {
		if (first == null && second == null) {
			return;
		}
		int firstId = first == null ? -1 : first.m_19879_();
		int secondId = second == null ? -1 : second.m_19879_();
		ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(
				firstId, secondId, kind, phase, duration,
				sessionId == null ? new UUID(0L, 0L) : sessionId);
		UUID normalizedSession = packet.sessionId();
		if (normalizedSession.getMostSignificantBits() != 0L
				|| normalizedSession.getLeastSignificantBits() != 0L) {
			MinecraftServer server = first != null ? first.m_20194_()
					: second == null ? null : second.m_20194_();
			if (server != null && phase != ChampionsCombatStateS2C.Phase.END
					&& phase != ChampionsCombatStateS2C.Phase.REJECTED) {
				// registra a fase da sessão no engine até o fim da duração
				long now = first != null ? first.m_9236_().m_46467_()
						: second != null ? second.m_9236_().m_46467_() : server.m_129921_();
				ChampionsCombatEngine.phase(server, normalizedSession, phase.name(),
						now + Math.max(1, duration));
			}
		}
		if (first != null) {
			NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
		}
		if (second instanceof ServerPlayer player && second != first) {
			NetworkHandler.sendToPlayer(packet, player);
		}
	}

	/** Envia a direção e a velocidade da aproximação, limitadas e finitas. */
	private static void sendApproachState(
			LivingEntity source,
			UUID sessionId,
			ChampionsCombatApproachStateS2C.Presentation presentation,
			ChampionsCombatApproachStateS2C.Phase phase,
			Vec3 velocity
	) {
		if (source == null || sessionId == null || presentation == null || phase == null) {
			return;
		}

		Vec3 safeVelocity = velocity == null
				|| !Double.isFinite(velocity.f_82479_)
				|| !Double.isFinite(velocity.f_82480_)
				|| !Double.isFinite(velocity.f_82481_)
				? Vec3.f_82478_
				: velocity;
		// Speed is capped at 4 and the direction is unit length; non-finite motion becomes zero.
		double speed = Math.min(
				4.0,
				Math.max(0.0, safeVelocity.m_82553_()));
		Vec3 direction = speed > 1.0e-6
				? safeVelocity.m_82541_()
				: Vec3.f_82478_;
		ChampionsCombatApproachStateS2C packet = new ChampionsCombatApproachStateS2C(
				source.m_19879_(),
				sessionId,
				presentation,
				phase,
				(float) direction.f_82479_,
				(float) direction.f_82480_,
				(float) direction.f_82481_,
				(float) speed);
		NetworkHandler.sendToTrackingEntityAndSelf(packet, source);
	}

	/** Sessão ativa que liga as entidades; UUID zero se não houver nenhuma. */
	private static UUID sessionFor(LivingEntity first, LivingEntity second) {
		if (first != null) {
			FlowSession flow = FLOW_BY_ENTITY.get(first.m_20148_());
			if (flow != null && (second == null
					|| flow.first.equals(second.m_20148_())
					|| flow.second.equals(second.m_20148_()))) {
				return flow.id;
			}
			GrabSession grab = GRAB_BY_ENTITY.get(first.m_20148_());
			if (grab != null && (second == null
					|| grab.holder.equals(second.m_20148_())
					|| grab.victim.equals(second.m_20148_()))) {
				return grab.id;
			}
			CounterStepState counterStep = COUNTER_STEPS.get(first.m_20148_());
			if (counterStep != null && (second == null
					|| counterStep.attacker.equals(second.m_20148_())
					|| counterStep.victim.equals(second.m_20148_()))) {
				return counterStep.id;
			}
		}
		// The second side's lookup returns any session it finds without checking first.
		if (second != null) {
			FlowSession flow = FLOW_BY_ENTITY.get(second.m_20148_());
			if (flow != null) {
				return flow.id;
			}
			GrabSession grab = GRAB_BY_ENTITY.get(second.m_20148_());
			if (grab != null) {
				return grab.id;
			}
			CounterStepState counterStep = COUNTER_STEPS.get(second.m_20148_());
			if (counterStep != null) {
				return counterStep.id;
			}
		}
		return new UUID(0L, 0L);
	}

	private static void feedback(ServerPlayer player, String reason) {
		if (player != null) {
			player.m_5661_(Component.m_237115_("message.dragonminez.combat." + reason), true);
		}
	}

	/**
	 * Logs, maps anchor failures to blocked feedback, sends REJECTED and drops recent block
	 * intent.
	 */
	private static void rejectGrab(ServerPlayer player, String reason) {
		ChampionsGrabDebug.server("GRAB rejected player=%s reason=%s existing=%s blocking=%s using=%s blockLatch=%s",
				player == null ? null : player.m_20148_(),
				reason,
				player == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
				player != null && player.m_21254_(),
				player != null && player.m_6117_(),
				player != null && BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
		String feedbackReason = switch (reason == null ? "" : reason) {
			// falhas de âncora aparecem ao jogador como bloqueio
			case "anchor_collision", "anchor_los", "no_safe_anchor" -> "blocked";
			default -> reason;
		};
		feedback(player, feedbackReason);
		rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
		if (player != null) {
			BLOCK_INTENT_UNTIL.remove(player.m_20148_());
		}
	}

	private static void rejectFlow(ServerPlayer player, String reason) {
		ChampionsGrabDebug.server("FLOW rejected player=%s reason=%s",
				player == null ? null : player.m_20148_(), reason);
		feedback(player, reason);
		rejectFlowState(player);
	}

	private static void rejectFlowState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.REJECTED,
				0, new UUID(0L, 0L));
		syncCombatStatus(player);
	}

	private static void rejectState(ServerPlayer player, ChampionsCombatStateS2C.Kind kind) {
		if (player != null) {
			sendState(player, null, kind, ChampionsCombatStateS2C.Phase.REJECTED, 0);
			syncCombatStatus(player);
		}
	}

	private static String describeGrab(GrabSession session) {
		if (session == null) {
			return "none";
		}
		return session.id
				+ "/holder=" + session.holder
				+ "/victim=" + session.victim
				+ "/strikes=" + session.strikeCount
				+ "/charge=" + session.chargeStartedAt
				+ "/closed=" + session.closed;
	}

	/**
	 * Rounds up to whole seconds with a minimum of 1: 21 ticks give 2, 20 give 1, 0 give 1.
	 */
	private static void feedbackCooldown(ServerPlayer player, Component skill, long remainingTicks) {
		if (player == null) {
			return;
		}
		long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
		player.m_5661_(Component.m_237110_(
				"message.dragonminez.combat.cooldown", skill, seconds), true);
	}

	/**
	 * LinkedHashSet drops repeated objects and keeps first-seen order; the session classes define
	 * no equals, so identity decides.
	 */
	private static <T> List<T> distinct(Collection<T> values) {
		return new ArrayList<>(new LinkedHashSet<>(values));
	}

	/**
	 * present false marks EMPTY, which restoreStatus skips.
	 */
	private record CombatStatusSnapshot(boolean present, boolean actionCharging,
	                                    boolean chargingKi, boolean blocking,
	                                    boolean stunEffect, boolean knockedDown,
	                                    boolean strikeLocked,
	                                    int flightMode, long transformationRevision) {
		private static final CombatStatusSnapshot EMPTY = new CombatStatusSnapshot(false, false, false, false, false, false, false, 0, -1L);
	}

	/**
	 * Shared flow state for both participants, mutated by the tick, step and finish methods.
	 */
	private static final class FlowSession {
		final UUID id;
		final UUID first;
		final UUID second;
		final ResourceKey<Level> dimension;
		final long startedAt;
		final Snapshot firstSnapshot;
		Snapshot secondSnapshot;
		Vec3 firstAnchor;
		Vec3 secondAnchor;
		Vec3 flowAxis;
		FlowPresentation.Track presentation;
		long startedClock;
		/**
		 * -1 until contact; tickFlowCombo does nothing before then.
		 */
		long arrivedClock = -1L;
		long processedClock;
		Vec3 dashAxis;
		boolean contact;
		FlowRules.Exit exit;
		final Map<UUID, ArrayDeque<Long>> pulses;
		int hits;
		/**
		 * Beat currently allowed to deal damage; 0 means none.
		 */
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

		FlowSession(UUID id, UUID first, UUID second, ResourceKey<Level> dimension, long startedAt, Snapshot firstSnapshot, Snapshot secondSnapshot, Vec3 firstAnchor, Vec3 secondAnchor, Map<UUID, ArrayDeque<Long>> pulses, int hits, boolean mutual, boolean finishing, float reservedStamina, float reservedEnergy, boolean resourcesPaid) {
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
			this.reservedStamina = Math.max(0F, reservedStamina);
			this.reservedEnergy = Math.max(0F, reservedEnergy);
			this.resourcesPaid = resourcesPaid;
		}
	}

	/**
	 * Shared grab state; -1 and Long.MIN_VALUE mark unset times.
	 */
	private static final class GrabSession {
		final UUID id;
		final UUID holder;
		final UUID victim;
		final ResourceKey<Level> dimension;
		final long startedAt;
		final Snapshot holderSnapshot;
		final Snapshot victimSnapshot;
		final CombatStatusSnapshot victimStatusSnapshot;
		final int[] escapeKeys;
		long lastStrikeAt = Long.MIN_VALUE;
		long lastBreakoutAt = Long.MIN_VALUE;
		int lastBreakoutSequence;
		final ArrayDeque<Long> breakoutPulses = new ArrayDeque<>();
		/**
		 * -1 until a throw charge starts.
		 */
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

		boolean throwing() { return spinStartedAt >= 0L || tossAt >= 0L; }

		GrabSession(UUID id, UUID holder, UUID victim, ResourceKey<Level> dimension, long startedAt, Snapshot holderSnapshot, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, int[] escapeKeys) {
			this.id = id;
			this.holder = holder;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.holderSnapshot = holderSnapshot;
			this.victimSnapshot = victimSnapshot;
			this.victimStatusSnapshot = victimStatusSnapshot;
			this.escapeKeys = escapeKeys == null || escapeKeys.length == 0 ? new int[]{0} : escapeKeys.clone();
		}
	}

	/**
	 * Follow-up window timeline. Example: opened at 100 with 10 visible and 3 grace ticks gives
	 * visibleUntil 110 and inputAcceptUntil 113; END is sent after 110 and the window is removed
	 * after 113.
	 */
	private static final class LaunchWindow {
		final UUID id;
		final UUID sourceSessionId;
		final UUID attacker;
		final UUID victim;
		final ResourceKey<Level> dimension;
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

		LaunchWindow(UUID id, UUID sourceSessionId, UUID attacker, UUID victim, ResourceKey<Level> dimension, ChampionsCombatStateS2C.Kind kind, long openedAt, int visibleTicks, int graceTicks) {
			this.id = id;
			this.sourceSessionId = sourceSessionId;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.kind = kind;
			reopenInput(openedAt, visibleTicks, graceTicks);
		}

		/**
		 * Restarts the visible and grace periods and clears any strike.
		 */
		void reopenInput(long now, int visibleTicks, int graceTicks) {
			openedAt = now;
			visibleUntil = now + Math.max(1, visibleTicks);
			inputAcceptUntil = visibleUntil + Math.max(0, graceTicks);
			visibleClosed = false;
			strikeReady = false;
			strikeReadyUntil = 0L;
		}

		void openStrike(long now, int strikeTicks) {
			strikeReady = true;
			strikeReadyUntil = now + Math.max(1, strikeTicks);
			visibleClosed = true;
		}

		/**
		 * No input while pursuing or while a strike is pending; timing is left to
		 * ChampionsDashIntentPolicy.
		 */
		boolean acceptsInput(long now) { return !pursuitActive && !strikeReady && ChampionsDashIntentPolicy.acceptsInput(now, openedAt, (int) Math.max(1L, visibleUntil - openedAt), (int) Math.max(0L, inputAcceptUntil - visibleUntil)); }

		/**
		 * Deadline is the strike end if a strike is open, otherwise the end of input grace.
		 */
		boolean acceptsRecovery(long now) { return !pursuitActive && (strikeReady ? now <= strikeReadyUntil : now <= inputAcceptUntil); }

		long remaining(long now) {
			if (pursuitActive) return 0L;
			long deadline = strikeReady ? strikeReadyUntil : inputAcceptUntil;
			return Math.max(0L, deadline - now);
		}

		boolean visibleExpired(long now) { return !visibleClosed && now > visibleUntil; }

		/**
		 * Never expires during a pursuit; otherwise the same deadline as acceptsRecovery.
		 */
		boolean expired(long now) {
			if (pursuitActive) return false;
			return strikeReady ? now > strikeReadyUntil : now > inputAcceptUntil;
		}
	}

	/**
	 * Travelling rush state; budget clamped to 8..30 and reserved amounts never negative.
	 */
	private static final class PursuitState {
		final UUID id;
		final UUID attacker;
		final UUID victim;
		final ResourceKey<Level> dimension;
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

		PursuitState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, boolean vanish, int linkIndex, float reservedStamina, float reservedEnergy, int travelBudget, Vec3 vanishBehind) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.vanish = vanish;
			this.linkIndex = linkIndex;
			this.reservedStamina = Math.max(0F, reservedStamina);
			this.reservedEnergy = Math.max(0F, reservedEnergy);
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
			this.vanishBehind = vanishBehind;
		}
	}
}
