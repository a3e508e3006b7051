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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Every result except NOT_APPLICABLE claims the input, so a REJECTED dash is still consumed
	 * rather than passed on.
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
	 * Null or negative amounts are stored as zero, so a reservation never holds a negative amount.
	 * Only paid can change after construction.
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

		/**
		 * A negative configured grace counts as zero, e.g. expiresAt 100 with grace 5 gives 105.
		 * Config is read on every call, so changes apply to open follow-ups.
		 */
		long graceExpiresAt() {
			CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
			return expiresAt + Math.max(0, combat.followupPacketGraceTicks());
		}
	}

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
			// A null session is replaced by a fixed UUID, so sessionId is never null.
			this.sessionId = sessionId == null ? new UUID(0, 0) : sessionId;
		}
	}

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

		CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension, long startedAt,
						 Snapshot snapshot, CombatAttackRequestC2S request, float reservedStamina, int travelBudget) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.request = request;
			this.reservedStamina = Math.max(0f, reservedStamina);
			// Travel budget is clamped to 8 through 30, e.g. 5 becomes 8 and 45 becomes 30.
			// Reserved stamina is never negative.
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
		}
	}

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

		RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot,
					  int durationTicks) {
			this.id = id;
			this.entity = entity;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			// Duration is at least one tick, even when zero or a negative value is passed.
			this.durationTicks = Math.max(1, durationTicks);
		}
	}

	/**
	 * Per-entity combat state shared across the whole server, keyed by entity UUID.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
	private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
	private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
	private static final long BLOCK_REACTIVATION_GRACE_TICKS = 3L;
	private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
	private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
	private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
	private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
	private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
	private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
	private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
	private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
	private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
	private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();
	private static String lastWatchdogFingerprint = "";

	private static final int FLOW_APPROACH_TICKS = 12;
	private static final int FLOW_EXCHANGE_TICKS = 28;
	private static final int FLOW_FINISHER_TICKS = 8;
	private static final int FLOW_MAX_TICKS = 120;
	private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH =
			new ChampionsCombatApproach.Parameters(0.32, 1.35, 2.4, 0.12, 40.0);
	private static final double VANISH_REAR_DISTANCE = 1.3;
	private static final double VANISH_REAR_FALLBACK_DISTANCE = 1.6;
	private static final double VANISH_REAR_MAX_DISTANCE = 2.4;
	private static final ChampionsCombatApproach.Parameters GRAB_APPROACH =
			new ChampionsCombatApproach.Parameters(0.4, 1.15, 0.55, 0.16, 12.0);
	private static final ChampionsCombatApproach.Parameters FLOW_APPROACH =
			new ChampionsCombatApproach.Parameters(0.30, 1.25, 1.3, 0.12, 24.0);
	private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH =
			new ChampionsCombatApproach.Parameters(0.42, 1.40, 1.55, 0.14, 24.0);
	private static final double GRAB_CONTACT_MARGIN = 0.2;
	private static final int GRAB_ARRIVAL_GRACE_TICKS = 2;
	private static final int GRAB_VICTIM_CORRECTION_INTERVAL_TICKS = 10;

	private ChampionsCombatService() {
	}

	/**
	 * Routing order matters: a reverse tap goes to Ameaca first, then any launch window in the
	 * player's dimension, and only then is it buffered against the player's coordinator lease. The
	 * first route that answers ends the call.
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
			// A non-null Ameaca result wins outright, and no launch window or buffer is consulted.
			DashIntentResult ameacaDirection = AmeacaService.rotaDoDash(player);
			if (ameacaDirection != null) {
				return ameacaDirection;
			}
		}
		LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
				"dash intent player=%s x=%.2f z=%.2f backwards=%s window=%s windowKind=%s active=%s",
				player.m_20148_(), xInput, zInput, backwards,
				window == null ? null : window.id, window == null ? null : window.kind,
				window != null && window.pursuitActive);
		// A window in another dimension is ignored, and the tap falls through to lease buffering.
		if (window != null && player.m_9236_().m_46472_().equals(window.dimension)) {
			// The attacker of an open launch window rushes or vanishes toward the victim.
			if (window.attacker.equals(player.m_20148_())) {
				// Stagger returns NOT_APPLICABLE, which leaves the input to other handlers, while
				// fusion returns REJECTED, which still consumes it. Swapping them changes who sees
				// the tap.
				if (ChampionsStagger.blocksOffense(player)) {
					return DashIntentResult.NOT_APPLICABLE;
				}
				if (FusionControls.body(player)) {
					return DashIntentResult.REJECTED;
				}
				// This value and the stun flag only feed the log line. Acceptance rests on pursue
				// alone.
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
				// Once the pursuit is running or the strike is ready, only Zanzoken is tried. The
				// defensive vanish below is reachable only before that.
				if (window.pursuitActive || window.strikeReady) {
					boolean zanzoken = ZanzokenDefense.defend(player, living(player.m_284548_(), window.attacker), window.id);
					ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
							"dash route=ZANZOKEN player=%s session=%s attacker=%s tick=%d active=%s strike=%s result=%s",
							player.m_20148_(), window.id, window.attacker, now,
							window.pursuitActive, window.strikeReady, zanzoken ? "accepted" : "rejected");
					return zanzoken ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
				}
				boolean windowAcceptedInput = window.acceptsInput(now);
				boolean reactionStunned = isDashStunned(player);
				boolean accepted = defensiveVanish(player);
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
						"dash route=DEFENSIVE_VANISH player=%s session=%s attacker=%s tick=%d windowAccept=%s stunned=%s result=%s",
						player.m_20148_(), window.id, window.attacker, now,
						windowAcceptedInput, reactionStunned, accepted ? "accepted" : "rejected");
				return accepted ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
			}
			// A window in this dimension stops the buffering path below. A player who is neither
			// its attacker nor a reverse-dashing victim gets NOT_APPLICABLE here.
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
					"dash route=VANILLA player=%s session=%s reason=victim_plain_r tick=%d",
					player.m_20148_(), window.id, now);
			return DashIntentResult.NOT_APPLICABLE;
		}

		ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
		// Without a lease in an eligible state the tap is left to other handlers.
		if (lease == null || !eligibleFollowupSource(lease.state())) {
			return DashIntentResult.NOT_APPLICABLE;
		}
		// Only the first tap is buffered until it expires; later ones do not replace it.
		PendingDashIntent current = PENDING_DASH_INTENTS.get(player.m_20148_());
		if (current != null && current.expiresAt > now) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
					"dash duplicate-buffer ignored player=%s existingSession=%s newSession=%s tick=%d expires=%d",
					player.m_20148_(), current.sourceSession, lease.session(), now, current.expiresAt);
			return DashIntentResult.BUFFERED;
		}
		// The buffer runs from now to now plus the configured ticks. With now = 200 and 6 ticks it
		// expires at 206, so taps on ticks 201 to 205 return BUFFERED and keep the first direction
		// and session. With 0 ticks, expiresAt equals now, so the next tap replaces it.
		current = new PendingDashIntent(player.m_20148_(), lease.session(), backwards,
				player.m_9236_().m_46472_(), now, now + followupInputBufferTicks(player));
		PENDING_DASH_INTENTS.put(player.m_20148_(), current);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
				"dash buffered route=%s player=%s sourceSession=%s state=%s tick=%d expires=%d",
				backwards ? "VANISH" : "RUSH", player.m_20148_(), lease.session(), lease.state(), now, current.expiresAt);
		return DashIntentResult.BUFFERED;
	}

	private static int followupInputBufferTicks(ServerPlayer player) {
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		// A negative configured buffer counts as zero ticks.
		int authoredGrace = Math.max(0, combat.followupInputBufferTicks());
		return authoredGrace;
	}

	/**
	 * A player counts as stunned through either the STUN effect or the stats flag. A missing stats
	 * capability counts as not stunned.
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
	 * Only a lease in one of these states can buffer a dash for a later follow-up.
	 */
	private static boolean eligibleFollowupSource(ChampionsCombatCoordinator.State state) {
		return state == ChampionsCombatCoordinator.State.SUPER_DASH
				|| state == ChampionsCombatCoordinator.State.DASH_CLASH
				|| state == ChampionsCombatCoordinator.State.FLOW_COMBAT
				|| state == ChampionsCombatCoordinator.State.GRAB_HOLDER
				|| state == ChampionsCombatCoordinator.State.GRAB_VICTIM
				|| state == ChampionsCombatCoordinator.State.MELEE_CLASH;
	}

	private static int grabMaxTicks() {
		// The grab limit is always 80 ticks.
		return Math.max(1, 80);
	}

	/**
	 * A missing stats or config object yields Float.MAX_VALUE, so no cost check can pass.
	 * Otherwise the cost is the larger of the flat cost and the percent of max stamina, e.g. flat
	 * 20 against 1000 × 0.05 gives 50. An infinite product is capped at Float.MAX_VALUE.
	 */
	private static float flowStaminaCost(StatsData stats, CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return Float.MAX_VALUE;
		}
		return Math.min(Float.MAX_VALUE, Math.max(combat.flowStaminaCost(),
				stats.getMaxStamina() * combat.flowStaminaCostPercent()));
	}

	private static float flowEnergyCost(StatsData stats, CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return Float.MAX_VALUE;
		}
		return Math.min(Float.MAX_VALUE, Math.max(combat.flowEnergyCost(),
				stats.getMaxEnergy() * combat.flowEnergyCostPercent()));
	}

	/**
	 * A null maximum, or a percent that is negative, NaN or infinite, gives zero rather than
	 * failing.
	 */
	private static BigDecimal exactMaxPercent(BigDecimal maximum, double percent) {
		if (maximum == null || !Double.isFinite(percent) || percent < 0.0D) {
			return BigDecimal.ZERO;
		}
		return maximum.multiply(BigDecimal.valueOf(percent));
	}

	/**
	 * Unlike the float costs, the exact costs fall back to zero when stats or config is missing.
	 * Negative flat costs are clamped to zero before the comparison, e.g. flat 20 against max 1000
	 * at 0.05 gives 50.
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
	 * Grab uses its own minimum as the floor, with the same max-of-floor-and-percent rule.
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
	 * Pursuit stamina does not scale with max stamina: it is the flat rush or vanish cost times
	 * the multiplier, e.g. 30 × 1.5 gives 45. A negative or non-finite multiplier gives zero.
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
	 * Energy is charged only for a vanish, so a rush always costs zero energy. Example: max energy
	 * 2000 at 0.1 with multiplier 1.5 gives 300.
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
	 * Counter cost follows the same rule, using the parry follow-up minimum and percent.
	 */
	private static BigDecimal exactCounterStaminaCost(StatsData stats,
													  CombatConfig.ChampionsCombatConfig combat) {
		if (stats == null || combat == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal floor = BigDecimal.valueOf(Math.max(0.0D, combat.parryFollowupStaminaMinimum()));
		return floor.max(exactMaxPercent(stats.getMaxStaminaExact(), combat.parryFollowupStaminaPercent()));
	}

}
