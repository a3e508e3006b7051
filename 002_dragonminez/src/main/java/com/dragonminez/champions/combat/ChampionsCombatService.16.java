package com.dragonminez.champions.combat;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	/**
	 * Every result except NOT_APPLICABLE claims the input, so a buffered or rejected dash still
	 * consumes the key press.
	 */
	public enum DashIntentResult {
		NOT_APPLICABLE(false),
		BUFFERED(true),
		ACCEPTED(true),
		REJECTED(true);

		private final boolean claimsInput;

		DashIntentResult(boolean claimsInput) { this.claimsInput = claimsInput; }

		public boolean claimsInput() { return claimsInput; }
	}

	private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}

	private static final class ExactResourceReservation {
		final BigDecimal stamina;
		final BigDecimal energy;
		boolean paid;

		ExactResourceReservation(BigDecimal stamina, BigDecimal energy, boolean paid) {
			// Null or negative amounts become zero, so a reservation never holds a negative cost.
			this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
			this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
			this.paid = paid;
		}
	}

	private record GrabContactResult(boolean contact, String reason) {}

	private record GrabAnchorResult(Vec3 point, String reason) {
		/**
		 * A missing reason is reported as "no_safe_anchor", so callers always get a non-null
		 * reason.
		 */
		public String reason() { return reason == null ? "no_safe_anchor" : reason; }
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
		 * Reads the config on every call, so a changed grace takes effect for followups that are
		 * already open. A negative grace counts as 0.
		 */
		long graceExpiresAt() {
			CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
			return expiresAt + Math.max(0, cfg.followupPacketGraceTicks());
		}
	}

	private record CombatStatusSnapshot(boolean present, boolean actionCharging, boolean chargingKi, boolean blocking,
										boolean stunEffect, boolean knockedDown, boolean strikeLocked, int flightMode, long transformationRevision) {
		/**
		 * present=false marks that no status was captured. The transformation revision is -1 and
		 * the flags are off.
		 */
		private static final CombatStatusSnapshot EMPTY = new CombatStatusSnapshot(false, false, false, false, false, false, false, 0, -1L);
	}

	private enum FlowPhase { APPROACH, EXCHANGE, FINISHER }
	private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }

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
		 * The value is -1 until arrival is recorded.
		 */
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
			// Reserved amounts are clamped to zero or more, so a refund never adds a negative
			// value.
			this.reservedStamina = Math.max(0F, reservedStamina);
			this.reservedEnergy = Math.max(0F, reservedEnergy);
			this.resourcesPaid = resourcesPaid;
		}
	}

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
		/**
		 * Long.MIN_VALUE marks "never happened", so the first strike or breakout is not blocked by
		 * a spacing check.
		 */
		long lastStrikeAt = Long.MIN_VALUE;
		long lastBreakoutAt = Long.MIN_VALUE;
		int lastBreakoutSequence;
		final ArrayDeque<Long> breakoutPulses = new ArrayDeque<>();
		/**
		 * The value is -1 while no charge is in progress.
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

		/**
		 * A value of -1 means that stage has not started. Either a spin or a pending toss counts
		 * as throwing.
		 */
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
			// Null or empty key lists fall back to a single key 0, so the array is never empty.
			// Otherwise the array is copied, and later changes by the caller do not reach the
			// session.
			this.escapeKeys = escapeKeys == null || escapeKeys.length == 0 ? new int[]{0} : escapeKeys.clone();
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

		ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
			this.victim = victim;
			this.holder = holder;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.previous = previous;
			this.victimSnapshot = victimSnapshot;
			this.victimStatusSnapshot = victimStatusSnapshot;
			// A null session id is replaced, so sessionId is never null.
			this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
		}
	}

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
		 * Restarts both windows from now and clears any ready strike. For example, now=100,
		 * visibleTicks=10, graceTicks=4 gives visibleUntil=110 and inputAcceptUntil=114. A
		 * visibleTicks of 0 still yields one tick.
		 */
		void reopenInput(long now, int visibleTicks, int graceTicks) {
			openedAt = now;
			visibleUntil = now + Math.max(1, visibleTicks);
			inputAcceptUntil = visibleUntil + Math.max(0, graceTicks);
			visibleClosed = false;
			strikeReady = false;
			strikeReadyUntil = 0L;
		}

		/**
		 * Marks the visible window closed so visibleExpired will not fire again. The strike stays
		 * open for at least one tick.
		 */
		void openStrike(long now, int strikeTicks) {
			strikeReady = true;
			strikeReadyUntil = now + Math.max(1, strikeTicks);
			visibleClosed = true;
		}

		/**
		 * Converts the stored deadlines back into a visible length (at least 1) and a grace length
		 * (at least 0) for the shared policy. Input is refused while a pursuit is running or a
		 * strike is ready.
		 */
		boolean acceptsInput(long now) { return !pursuitActive && !strikeReady && ChampionsDashIntentPolicy.acceptsInput(now, openedAt, (int) Math.max(1L, visibleUntil - openedAt), (int) Math.max(0L, inputAcceptUntil - visibleUntil)); }

		/**
		 * Unlike acceptsInput, recovery is still allowed once a strike is ready, but only until
		 * strikeReadyUntil. Before that it is allowed until inputAcceptUntil. It is never allowed
		 * during a pursuit.
		 */
		boolean acceptsRecovery(long now) { return !pursuitActive && (strikeReady ? now <= strikeReadyUntil : now <= inputAcceptUntil); }

		/**
		 * Reports 0 during a pursuit even though expired() is false then. It never goes negative.
		 */
		long remaining(long now) {
			if (pursuitActive) return 0L;
			long deadline = strikeReady ? strikeReadyUntil : inputAcceptUntil;
			return Math.max(0L, deadline - now);
		}

		/**
		 * True only strictly after visibleUntil, and only once, until reopenInput clears
		 * visibleClosed.
		 */
		boolean visibleExpired(long now) { return !visibleClosed && now > visibleUntil; }

		/**
		 * A window never expires while a pursuit is active. Otherwise the deadline is whichever of
		 * strikeReadyUntil or inputAcceptUntil currently applies, and it is exclusive.
		 */
		boolean expired(long now) {
			if (pursuitActive) return false;
			return strikeReady ? now > strikeReadyUntil : now > inputAcceptUntil;
		}
	}

	private static final class PendingDashIntent {
		final UUID player;
		final UUID sourceSession;
		final boolean backwards;
		final ResourceKey<Level> dimension;
		final long capturedAt;
		final long expiresAt;

		PendingDashIntent(UUID player, UUID sourceSession, boolean backwards, ResourceKey<Level> dimension, long capturedAt, long expiresAt) {
			this.player = player;
			this.sourceSession = sourceSession;
			this.backwards = backwards;
			this.dimension = dimension;
			this.capturedAt = capturedAt;
			this.expiresAt = expiresAt;
		}
	}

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
			// The travel budget is clamped to 8..30 ticks. For example, 50 becomes 30 and 3
			// becomes 8.
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
			this.vanishBehind = vanishBehind;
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

		CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, CombatAttackRequestC2S request, float reservedStamina, int travelBudget) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.request = request;
			this.reservedStamina = Math.max(0F, reservedStamina);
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

		RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) {
			this.id = id;
			this.entity = entity;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			// The duration is at least one tick, so a recovery always lasts a tick.
			this.durationTicks = Math.max(1, durationTicks);
		}
	}
}
