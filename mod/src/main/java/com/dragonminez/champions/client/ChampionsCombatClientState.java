/*
 * Mirrors the local player's Champions combat sessions on the client, along with their cooldowns
 * and progress, in static fields timed by a local tick counter. Server packets enter through
 * accept, acceptProgress, acceptGeneric, acceptCooldownSnapshot and acceptStatus. These drop
 * stale, mismatched or already-closed sessions before they replace the shared state. tick must run
 * each client tick to advance the counter, prune cooldowns, time out counter requests and detect a
 * change of player or dimension. Input, camera and HUD code read the state through query methods,
 * which expire a lapsed session on the spot, while the send helpers turn local input into numbered
 * action packets.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsGrabDebug;
import com.dragonminez.champions.fight.client.FightInput;
import com.dragonminez.champions.fight.reactions.client.ReactionsClient;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.champions.network.ChampionsCombatSessionS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStatusS2C;
import com.dragonminez.champions.network.ChampionsCooldownSnapshotS2C;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Every member is static and the constructor is private, so the whole class is one shared state
 * for the client process.
 */
public final class ChampionsCombatClientState {
	/**
	 * The session that names the local player as first or second entity, or null; it counts as
	 * lapsed once clientTicks passes expiresAt.
	 */
	private static ChampionsCombatStateS2C state;
	/**
	 * Local tick counter that only unpaused tick calls advance, held at Long.MAX_VALUE rather than
	 * wrapping. Every deadline in this class (session, pending, generic, counter request,
	 * cooldown) is measured on it.
	 */
	private static long clientTicks;
	/**
	 * Counter value when the last accepted cooldown snapshot arrived; tick prunes expired rows
	 * only once more than 100 ticks have passed since then.
	 */
	private static long cooldownReceiptTick;
	/**
	 * Counter value after which state counts as lapsed, derived in accept from the packet duration
	 * plus a margin.
	 */
	private static long expiresAt;
	/**
	 * Last action sequence number sent; it wraps from Integer.MAX_VALUE back to 1, and clear
	 * resets it to 0.
	 */
	private static int sequence;
	private static long flowCooldownUntil;
	private static long grabCooldownUntil;
	/**
	 * Flow and Grab activity as last reported by acceptStatus; a false value there ends a matching
	 * local session.
	 */
	private static boolean serverFlowActive;
	private static boolean serverGrabActive;
	/**
	 * Kind and deadline of an action started locally before the server has answered; any state or
	 * status packet, or the 12-tick timeout, ends it.
	 */
	private static ChampionsCombatStateS2C.Kind pendingKind;
	private static long pendingUntil;
	/**
	 * Latest progress packet; readers use it only while its session id matches state.
	 */
	private static ChampionsCombatProgressS2C progress;
	/**
	 * Latch set when the use key is physically held as a Grab starts or ends;
	 * onPhysicalBlockReleased sends BLOCK_RELEASE and clears it.
	 */
	private static boolean blockReleaseRequired;
	/**
	 * Generic ability session and its expiry, kept as metadata beside the snapshot-driven cooldown
	 * map.
	 */
	private static ChampionsCombatSessionS2C genericState;
	private static long genericExpiresAt;
	/**
	 * Generic cooldown deadline plus the ability and largest duration seen for it, so a shorter
	 * later cooldown does not shrink the known maximum.
	 */
	private static long genericCooldownUntil;
	private static String genericCooldownAbility = "";
	private static int genericCooldownMaximum;
	/**
	 * Pursuit session for which a held dash was already sent, so each session dispatches at most
	 * one.
	 */
	private static UUID heldDashIntentSession;
	/**
	 * Session whose counter request awaits a FOLLOWUP_TRAVEL confirmation, and the 12-tick
	 * deadline after which tick gives up on it.
	 */
	private static UUID counterRequestSession;
	private static long counterRequestUntil;
	/**
	 * Duration of the current state packet, at least 1; 0 means no session, and readers fall back
	 * to activeLimit.
	 */
	private static int activeMaximumTicks;
	/**
	 * Cooldown rows keyed by normalized id in snapshot order; each accepted snapshot replaces the
	 * whole content.
	 */
	private static final LinkedHashMap<String, CooldownView> COOLDOWNS = new LinkedHashMap<>();
	/**
	 * Server time and content of the last accepted snapshot, used to drop exact repeats and
	 * slightly older reordered snapshots.
	 */
	private static long lastCooldownSnapshotServerTime = Long.MIN_VALUE;
	private static String lastCooldownSnapshotFingerprint = "";
	/**
	 * Server time of the last accepted status packet; strictly older ones are dropped.
	 */
	private static long lastStatusServerGameTime = Long.MIN_VALUE;
	private static long cooldownServerAnchor = Long.MIN_VALUE;
	private static long cooldownClientAnchor;
	private static long statusServerAnchor = Long.MIN_VALUE;
	private static long statusClientAnchor;
	/**
	 * Player id and dimension bound by tick; -1 and null mean unbound, and a mismatch against them
	 * triggers a full clear.
	 */
	private static int localPlayerId = -1;
	private static ResourceKey<Level> localDimension;

	private ChampionsCombatClientState() {
	}

	public static void tick() {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer local = mc.f_91074_;
		// With no player or no level there is nothing to mirror, so all state resets, including
		// the memory of closed sessions.
		if (local == null || mc.f_91073_ == null) {
			clear();
			return;
		}
		// A player that fails either life check also wipes the combat state rather than keeping a
		// session it can no longer take part in.
		if (!local.m_6084_() || local.m_21224_()) {
			clear();
			return;
		}
		// Rebind the local identity; a different player or dimension never inherits the previous state.
		if (localPlayerId != -1 && (localPlayerId != local.m_19879_() || localDimension != mc.f_91073_.m_46472_())) {
			clear();
		}
		localPlayerId = local.m_19879_();
		localDimension = mc.f_91073_.m_46472_();
		// Countdowns and input dispatch freeze while the game is paused.
		if (mc.m_91104_()) {
			return;
		}
		// Saturating increment: at Long.MAX_VALUE the counter stops, so deadlines never wrap to
		// negative values.
		if (clientTicks != Long.MAX_VALUE) {
			clientTicks++;
		}
		// The pose state drops any pose whose entity id no longer resolves in the level or fails
		// the two entity checks in this predicate.
		ChampionsGrabPoseState.INSTANCE.tick(entityId -> {
			Entity entity = mc.f_91073_.m_6815_(entityId);
			return entity != null && entity.m_6084_() && !entity.m_213877_();
		});
		ChampionsGrabAttachmentClient.tick(mc);
		// Pruning waits for 100 ticks of snapshot silence; for example, after a snapshot at tick
		// 500, rows with until <= clientTicks are first removed at tick 601.
		if (clientTicks - cooldownReceiptTick > 100L) {
			COOLDOWNS.entrySet().removeIf(entry -> entry.getValue().until <= clientTicks);
		}
		// No FOLLOWUP_TRAVEL confirmed the counter request within 12 ticks, so the request is
		// dropped and the counter step input is ended here instead of in accept.
		if (counterRequestSession != null && clientTicks >= counterRequestUntil) {
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COUNTER,
					"counter request timeout session=%s", counterRequestSession);
			counterRequestSession = null;
			counterRequestUntil = 0L;
			ChampionsCombatInput.onCounterStepEnded();
		}
		// While the local player holds or is held in a Grab, blocking and charging are forced off
		// every tick, so input cannot switch them back on mid-hold.
		if (local != null && (isLocalHolder() || isLocalVictim())) {
			clearLocalBlocking(local);
		}
	}

	public static void accept(ChampionsCombatStateS2C next) {
		// The pose state gets every packet, including ones for other players' sessions, before the
		// local-participant filter below.
		if (next != null) {
			ChampionsGrabPoseState.INSTANCE.accept(next.firstEntityId(), next.secondEntityId(), next.sessionId(),
					next.kind(), next.phase(), next.durationTicks());
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer local = mc.f_91074_;
		long now = clientTicks;
		// && binds tighter than ||, so the packet is dropped when the player is missing or when
		// neither entity id is the local player's.
		if (next == null || local == null
				|| next.firstEntityId() != local.m_19879_() && next.secondEntityId() != local.m_19879_()) {
			return;
		}
		ChampionsGrabDebug.client(
				"state received kind=%s phase=%s session=%s first=%d second=%d duration=%d previous=%s",
				next.kind(), next.phase(), next.sessionId(), next.firstEntityId(), next.secondEntityId(),
				next.durationTicks(), describeState(state));
		// A lapsed session is cleared first, so it cannot block an unrelated new session through
		// the mismatch check below.
		if (state != null && now > expiresAt) {
			clearSession();
		}
		// A Grab that turns into a follow-up arrives under a new session id for the same pair, so
		// it is let through the mismatch check and replaces the Grab.
		boolean transition = isGrabToFollowUpContinuation(next);
		// While a session is live, packets for any other session are ignored; with state null, any
		// session the local player appears in is accepted.
		if (state != null && !sameSession(state.sessionId(), next.sessionId()) && !transition) {
			ChampionsGrabDebug.client("state ignored: session mismatch current=%s incoming=%s phase=%s",
					state.sessionId(), next.sessionId(), next.phase());
			return;
		}
		if (transition) {
			ChampionsGrabDebug.client(
					"state continuation: replacing Grab session=%s with follow-up=%s",
					state.sessionId(), next.sessionId());
			// Clearing the Grab here runs onGrabEnded and the block-release check before the
			// follow-up state is stored.
			clearSession();
		}
		// A Grab session that has already been closed is never recreated by a late or replayed packet.
		if (next.kind() == ChampionsCombatStateS2C.Kind.GRAB && CLOSED_GRAB_SESSIONS.contains(next.sessionId())) {
			ChampionsGrabDebug.client("state ignored: Grab session already closed session=%s phase=%s",
					next.sessionId(), next.phase());
			return;
		}
		// THROW is terminal for a Grab: the local Grab ends when the throw lands, and any
		// follow-up comes as its own session.
		boolean grabHit = next.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& next.phase() == ChampionsCombatStateS2C.Phase.THROW;
		boolean grabRejected = next.phase() == ChampionsCombatStateS2C.Phase.REJECTED;
		boolean followupTerminal = next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_END;
		if (grabRejected || next.phase() == ChampionsCombatStateS2C.Phase.END || followupTerminal || grabHit) {
			ChampionsGrabDebug.client("state terminal rejected=%s kind=%s phase=%s session=%s", grabRejected,
					next.kind(), next.phase(), next.sessionId());
			// A Grab that ended normally is added to the closed set, so a second terminal or a
			// late HOLD for it is dropped. A rejected Grab is not remembered and falls through to
			// the general clear below.
			if (!grabRejected && next.kind() == ChampionsCombatStateS2C.Kind.GRAB) {
				if (!rememberClosedGrab(next.sessionId())) {
					ChampionsGrabDebug.client("state terminal ignored: duplicate closed Grab session=%s",
							next.sessionId());
					return;
				}
				// The terminal clears the local session only when it is the same Grab; otherwise
				// the session id is only remembered as closed.
				if (state != null && sameSession(state.sessionId(), next.sessionId())) {
					clearSession();
				} else {
					ChampionsGrabDebug.client("state terminal ignored: no matching active Grab session=%s",
							next.sessionId());
				}
				return;
			}
			// True when the attacker's counter request for this follow-up is still unconfirmed;
			// onCounterStepEnded is then held back, and tick calls it once the request times out.
			boolean pendingCounterEnd = next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
					&& next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_END
					&& counterRequestSession != null && sameSession(counterRequestSession, next.sessionId())
					&& now < counterRequestUntil;
			// The follow-up attacker is the first entity, so only that side ends its counter step
			// input on a follow-up terminal.
			if (next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
					&& next.firstEntityId() == local.m_19879_() && !pendingCounterEnd) {
				ChampionsCombatInput.onCounterStepEnded();
			}
			clearSession();
			if (pendingCounterEnd) {
				ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COUNTER,
						"counter terminal arrived before request confirmation; retaining presentation session=%s until=%d",
						next.sessionId(), counterRequestUntil);
			}
			return;
		}
		// True when the packet continues the Grab that is already live, such as a repeated HOLD,
		// so onGrabStarted and the block-release latch below run only once per Grab.
		boolean sameCounter = state != null && state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& sameSession(state.sessionId(), next.sessionId());
		state = next;
		// A counter window expires at its own duration (at least one tick); other phases get a small margin.
		boolean instantCounterWindow = next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& next.phase() == ChampionsCombatStateS2C.Phase.COUNTER_WINDOW;
		// Example: a COUNTER_WINDOW of 0 ticks lapses at now + max(1, 0) = now + 1; a HOLD of 60
		// ticks at now + max(5, 64) = now + 64; any other phase of 0 ticks at now + 5.
		int margin = instantCounterWindow ? 0 : 4;
		expiresAt = now + Math.max(instantCounterWindow ? 1 : 5, next.durationTicks() + margin);
		activeMaximumTicks = Math.max(1, next.durationTicks());
		// A state packet from the server settles any locally pending start.
		pendingKind = null;
		pendingUntil = 0L;
		if (next.kind() == ChampionsCombatStateS2C.Kind.GRAB) {
			clearLocalBlocking(local);
			if (!sameCounter && next.phase() == ChampionsCombatStateS2C.Phase.HOLD) {
				// A use key still held when the Grab starts must be released before it counts as blocking again.
				blockReleaseRequired = physicalUseDown();
			}
			if (!sameCounter && next.phase() == ChampionsCombatStateS2C.Phase.HOLD) {
				ChampionsCombatInput.onGrabStarted();
			}
		}
		// When the pursuit window opens, a dash key that is already held is turned into a dash
		// without needing a fresh press.
		if (next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& next.phase() == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW) {
			dispatchHeldDashIntent(next);
		}
		// FOLLOWUP_TRAVEL for the requested session is the server's confirmation, which stops the
		// tick timeout from ending the counter step.
		if (next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL
				&& counterRequestSession != null && sameSession(counterRequestSession, next.sessionId())) {
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COUNTER,
					"counter request confirmed session=%s", next.sessionId());
			counterRequestSession = null;
			counterRequestUntil = 0L;
		}
		// On the attacker's strike the pending request is also dropped and the counter input
		// advances to its strike step.
		if (next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE
				&& next.firstEntityId() == local.m_19879_()) {
			counterRequestSession = null;
			counterRequestUntil = 0L;
			ChampionsCombatInput.onCounterStepStrike();
		}
	}

	public static void acceptProgress(ChampionsCombatProgressS2C next) {
		if (next != null) {
			// The pose state uses the remaining ticks here where accept passes the full duration.
			ChampionsGrabPoseState.INSTANCE.accept(next.firstEntityId(), next.secondEntityId(), next.sessionId(),
					next.kind(), next.phase(), next.remainingTicks());
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer local = mc.f_91074_;
		if (next == null || local == null
				|| next.firstEntityId() != local.m_19879_() && next.secondEntityId() != local.m_19879_()) {
			return;
		}
		// Progress for another session is ignored while one is live; with no state it is stored,
		// but readers only use it once a matching state exists.
		if (state != null && !sameSession(state.sessionId(), next.sessionId())) {
			return;
		}
		ChampionsCombatDebug.clientVerbose(ChampionsCombatDebug.Category.STATE,
				"progress received kind=%s phase=%s session=%s firstValue=%d secondValue=%d strikesRemaining=%d escapeRequired=%d remaining=%d prompt=%d",
				next.kind(), next.phase(), next.sessionId(), next.firstValue(), next.secondValue(),
				next.strikesRemaining(), next.escapeRequired(), next.remainingTicks(), next.promptKey());
		progress = next;
		// Terminal phases drop the progress so HUD readers see zero values at once.
		if (next.phase() == ChampionsCombatStateS2C.Phase.END
				|| next.phase() == ChampionsCombatStateS2C.Phase.REJECTED) {
			progress = null;
		}
	}

	/**
	 * Tracks generic ability sessions as metadata only; the cooldown map is owned by the
	 * cooldown snapshot and is never changed here.
	 */
	public static void acceptGeneric(ChampionsCombatSessionS2C next) {
		Minecraft mc = Minecraft.m_91087_();
		if (next == null || mc.f_91074_ == null) {
			return;
		}
		// The closed id is remembered before the mismatch check, so a late active packet for it is
		// dropped even when another generic session is current.
		if (!next.active()) {
			// A closed session is remembered so that late packets for it are ignored.
			rememberClosedGeneric(next.sessionId());
			// A close for a different session leaves the current one and its cooldown metadata as
			// they are.
			if (genericState != null && !genericState.sessionId().equals(next.sessionId())) {
				return;
			}
			genericState = null;
			genericExpiresAt = 0L;
			// Example: cooldown 40 gives a deadline of clientTicks + 40 and records the ability.
			// Cooldown 0 blanks the ability, so the next genericCooldownMaximumFor call returns 0.
			genericCooldownUntil =
					clientTicks + Math.max(0, next.cooldownTicks());
			genericCooldownMaximum =
					Math.max(genericCooldownMaximumFor(next.ability()), next.cooldownTicks());
			genericCooldownAbility = next.cooldownTicks() > 0
					? next.ability()
					: "";
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COOLDOWN,
					"generic terminal retained as session metadata ability=%s cooldown=%d; public map unchanged",
					next.ability(), next.cooldownTicks());
			return;
		}
		// An active packet needs both an ability and a phase to become the current session.
		if (next.ability().isBlank() || next.phase().isBlank()) {
			return;
		}
		if (CLOSED_GENERIC_SESSIONS.contains(next.sessionId())) {
			return;
		}
		// A live session with another id keeps its place until clientTicks passes its expiry;
		// after that, any new id replaces it.
		if (genericState != null && clientTicks <= genericExpiresAt
				&& !genericState.sessionId().equals(next.sessionId())) {
			return;
		}
		genericState = next;
		// Duration 0 still gives a one-tick session, so genericAbility reports it for the current
		// tick.
		genericExpiresAt = clientTicks + Math.max(1, next.durationTicks());
		genericCooldownUntil = clientTicks + Math.max(0, next.cooldownTicks());
		// Unlike the terminal path, a zero cooldown here leaves the recorded ability and maximum
		// unchanged.
		if (next.cooldownTicks() > 0) {
			genericCooldownMaximum =
					Math.max(genericCooldownMaximumFor(next.ability()), next.cooldownTicks());
			genericCooldownAbility = next.ability();
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COOLDOWN,
					"generic session retained as session metadata ability=%s cooldown=%d; public map unchanged",
					next.ability(), next.cooldownTicks());
		}
	}

	public static String genericAbility() {
		// Empty string when there is no session or it has lapsed; genericPhase follows the same
		// rule.
		return genericState != null && clientTicks <= genericExpiresAt ? genericState.ability() : "";
	}

	public static String genericPhase() {
		return genericState != null && clientTicks <= genericExpiresAt ? genericState.phase() : "";
	}

	public static int genericCooldownRemainingTicks() {
		// Capped at 72,000 ticks, the same cap the snapshot applies to its entries.
		return remaining(genericCooldownUntil, clientTicks, 72_000);
	}

	public static void acceptCooldownSnapshot(ChampionsCooldownSnapshotS2C snapshot) {
		Minecraft mc = Minecraft.m_91087_();
		if (snapshot == null || mc.f_91074_ == null) {
			return;
		}
		// The fingerprint is id=remaining/maximum/start for each non-null entry, joined by commas;
		// it is only compared when the server time repeats.
		String fingerprint = snapshot.cooldowns().stream().filter(Objects::nonNull)
				.map(entry -> entry.id() + "=" + entry.remainingTicks() + "/" + entry.maximumTicks()
						+ "/start=" + entry.start())
				.collect(Collectors.joining(","));
		ChampionsCombatDebug.clientVerbose(ChampionsCombatDebug.Category.COOLDOWN,
				"snapshot received serverTime=%d entries=%d previousServerTime=%d clientTick=%d",
				snapshot.serverGameTime(), snapshot.cooldowns().size(), lastCooldownSnapshotServerTime, clientTicks);
		// Ignore identical same-time repeats and slightly older reordered snapshots. A large backwards
		// jump in server time is treated as a clock reset and accepted.
		if (snapshot.serverGameTime() == lastCooldownSnapshotServerTime && fingerprint.equals(lastCooldownSnapshotFingerprint)) {
			ChampionsCombatDebug.clientVerbose(ChampionsCombatDebug.Category.COOLDOWN,
					"snapshot ignored reason=duplicate serverTime=%d", snapshot.serverGameTime());
			return;
		}
		// Example with a previous time of 1000: 985 is within 20 ticks and is dropped as
		// reordered, while 900 is taken as a clock reset and accepted.
		if (lastCooldownSnapshotServerTime != Long.MIN_VALUE && snapshot.serverGameTime() < lastCooldownSnapshotServerTime) {
			if (snapshot.serverGameTime() + 20L >= lastCooldownSnapshotServerTime) {
				ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COOLDOWN,
						"snapshot ignored reason=out_of_order serverTime=%d previous=%d",
						snapshot.serverGameTime(), lastCooldownSnapshotServerTime);
				return;
			}
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COOLDOWN,
					"snapshot clock reset reason=large_server_time_jump serverTime=%d previous=%d",
					snapshot.serverGameTime(), lastCooldownSnapshotServerTime);
			cooldownServerAnchor = Long.MIN_VALUE;
		}
		// The anchor pair is captured on the first snapshot and again after a reset.
		if (cooldownServerAnchor == Long.MIN_VALUE) {
			cooldownServerAnchor = snapshot.serverGameTime();
			cooldownClientAnchor = clientTicks;
		}
		lastCooldownSnapshotServerTime = snapshot.serverGameTime();
		// Recording the receipt tick postpones tick's pruning of expired rows for another 100
		// ticks.
		cooldownReceiptTick = clientTicks;
		lastCooldownSnapshotFingerprint = fingerprint;
		// The snapshot replaces the whole cooldown map; the previous map only supplies known maximums.
		Map<String, CooldownView> previous = new LinkedHashMap<>(COOLDOWNS);
		LinkedHashMap<String, CooldownView> replacement = new LinkedHashMap<>();
		for (ChampionsCooldownSnapshotS2C.Entry entry : snapshot.cooldowns()) {
			if (entry == null || entry.id() == null || entry.id().isBlank()) {
				continue;
			}
			// Aliases such as "grab" and "dragonminez:combat_grab" normalize to one key, so they
			// land in the same row.
			String id = normalizeCooldownKey(entry.id());
			if (id == null || id.isBlank()) {
				continue;
			}
			// Remaining is clamped to 0..72,000 ticks, and rows at 0 are skipped, so a zero entry
			// removes a cooldown the same way an omitted one does.
			int snappedRemaining = Math.max(0, Math.min(72_000, entry.remainingTicks()));
			if (snappedRemaining <= 0) {
				continue;
			}
			// The maximum is never below remaining: remaining 50 with maximum 30 gives 50, and a
			// maximum of 90,000 is clamped to 72,000.
			int snappedDuration = Math.max(snappedRemaining, Math.min(72_000, entry.maximumTicks()));
			// The deadline is placed on the local tick counter from the current tick, not from the
			// server time.
			long deadline = CooldownTimeline.deadline(clientTicks, snappedRemaining);
			// Keep the known maximum for an existing row unless this entry starts a new cooldown.
			if (!entry.start() && previous.containsKey(id)) {
				snappedDuration = Math.max(snappedDuration, previous.get(id).maximum);
			}
			// When two entries normalize to the same key, the later deadline wins, and on equal
			// deadlines the larger maximum wins.
			CooldownView merged = replacement.get(id);
			if (merged == null || deadline > merged.until
					|| deadline == merged.until && snappedDuration > merged.maximum) {
				replacement.put(id, new CooldownView(deadline, snappedDuration));
			}
			ChampionsCombatDebug.clientVerbose(ChampionsCombatDebug.Category.COOLDOWN,
					"snapshot entry raw=%s canonical=%s remaining=%d maximum=%d clientDeadline=%d",
					entry.id(), id, snappedRemaining, snappedDuration, deadline);
		}
		// COOLDOWNS is final, so the rows are swapped in place and holders of the map keep seeing
		// current data.
		COOLDOWNS.clear();
		COOLDOWNS.putAll(replacement);
	}

	public static int cooldownRemainingTicks(String ability) {
		// Any alias reaches the canonical row; a null or blank id, or an id without a row, gives
		// 0.
		String key = normalizeCooldownKey(ability);
		if (key == null) {
			return 0;
		}
		CooldownView view = COOLDOWNS.get(key);
		return view == null ? 0 : CooldownTimeline.remaining(view.until, clientTicks, cooldownReceiptTick, view.maximum);
	}

	public static String getActiveCooldownIds() {
		// Comma-joined ids of rows that still report time, in snapshot order; empty when none do.
		StringBuilder out = new StringBuilder();
		for (var entry : COOLDOWNS.entrySet()) {
			if (cooldownRemainingTicks(entry.getKey()) <= 0) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(',');
			}
			out.append(entry.getKey());
		}
		return out.toString();
	}

	public static int cooldownMaximumTicks(String ability) {
		String key = normalizeCooldownKey(ability);
		CooldownView view = key == null ? null : COOLDOWNS.get(key);
		return view == null ? 0 : view.maximum;
	}

	public static int cooldownMaximumTicks(ChampionsCombatStateS2C.Kind kind) {
		// Takes the largest maximum among rows that map to this kind, falling back to the fixed
		// cooldownTicks table when none has a maximum.
		int maximum = 0;
		for (var entry : COOLDOWNS.entrySet()) {
			if (kind == kindForCooldownKey(entry.getKey())) {
				maximum = Math.max(maximum, entry.getValue().maximum);
			}
		}
		return maximum > 0 ? maximum : cooldownTicks(kind);
	}

	public static void acceptStatus(ChampionsCombatStatusS2C packet) {
		Minecraft mc = Minecraft.m_91087_();
		if (packet == null || mc.f_91074_ == null) {
			return;
		}
		// Strictly older server times are dropped; an equal time is accepted again, unlike a
		// duplicate snapshot.
		if (lastStatusServerGameTime != Long.MIN_VALUE && packet.serverGameTime() < lastStatusServerGameTime) {
			return;
		}
		if (statusServerAnchor == Long.MIN_VALUE) {
			statusServerAnchor = packet.serverGameTime();
			statusClientAnchor = clientTicks;
		}
		lastStatusServerGameTime = packet.serverGameTime();
		ChampionsGrabDebug.client(
				"status received flowActive=%s grabActive=%s flowEnds=%d grabEnds=%d serverTime=%d localState=%s",
				packet.flowActive(), packet.grabActive(), packet.flowCooldownEnds(), packet.grabCooldownEnds(),
				packet.serverGameTime(), describeState(state));
		serverFlowActive = packet.flowActive();
		serverGrabActive = packet.grabActive();
		// Any accepted status settles a pending start, whatever it reports.
		pendingKind = null;
		pendingUntil = 0L;
		// A status that reports the local Flow or Grab as inactive ends the matching local session.
		if (state != null && state.kind() == ChampionsCombatStateS2C.Kind.FLOW && !serverFlowActive) {
			clearSession();
		} else if (state != null && state.kind() == ChampionsCombatStateS2C.Kind.GRAB && !serverGrabActive) {
			clearSession();
		}
	}

	public static void beginPending(ChampionsCombatStateS2C.Kind kind) {
		Minecraft mc = Minecraft.m_91087_();
		if (kind == null || mc.f_91074_ == null) {
			return;
		}
		// Opens a 12-tick window during which canBegin returns false, until a state or status
		// packet or the timeout ends it.
		pendingKind = kind;
		pendingUntil = clientTicks + 12;
	}

	public static int pendingRemainingTicks() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || pendingKind == null) {
			return 0;
		}
		// Reading the remaining time also clears an expired pending kind, so pendingKind() returns
		// null once the window ends.
		int ticks = remaining(pendingUntil, clientTicks, 12);
		if (ticks <= 0) {
			pendingKind = null;
			pendingUntil = 0L;
		}
		return ticks;
	}

	public static ChampionsCombatStateS2C.Kind pendingKind() {
		return pendingRemainingTicks() > 0 ? pendingKind : null;
	}

	public static boolean isLocalParticipant() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || state == null) {
			return false;
		}
		// This query has side effects: a lapsed session is cleared here, which can set the
		// block-release latch and run onGrabEnded. Most of the public queries below go through it.
		if (clientTicks > expiresAt) {
			clearSession();
			return false;
		}
		return isLocalParticipantAt(clientTicks);
	}

	/**
	 * Shared lock for camera and movement input: locked while the local player travels an approach,
	 * or while it takes part in a session outside its movable phases.
	 */
	public static boolean isLocalMovementLocked() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) {
			return false;
		}
		// Approach travel is checked first, so it locks movement even when there is no session.
		if (ChampionsCombatApproachClientState.isTravelling(minecraft.f_91074_.m_19879_())) {
			return true;
		}
		if (!isLocalParticipant() || state == null) {
			return false;
		}
		if (GrabAnimationClient.isLocalHolderPlanted()) {
			return true;
		}
		// The Grab holder in HOLD keeps free movement unless its holder animation is planted; all
		// other participants stay locked except in the pursuit and strike phases.
		if (state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& state.phase() == ChampionsCombatStateS2C.Phase.HOLD
				&& state.firstEntityId() == minecraft.f_91074_.m_19879_()) {
			return false;
		}
		return state.phase() != ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
				&& state.phase() != ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE;
	}

	private static boolean isLocalParticipantAt(long now) {
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		// Same test as isLocalParticipant but without clearing a lapsed session.
		if (local == null || state == null || now > expiresAt) {
			return false;
		}
		int id = local.m_19879_();
		return state.firstEntityId() == id || state.secondEntityId() == id;
	}

	public static int activeRemainingTicks() {
		if (!isLocalParticipant()) {
			return 0;
		}
		// The cap is the packet duration, or activeLimit for the kind when no duration was
		// recorded.
		return remaining(expiresAt, clientTicks,
				Math.max(1, activeMaximumTicks > 0 ? activeMaximumTicks : activeLimit(state.kind())));
	}

	public static int activeMaximumTicks() {
		return activeMaximumTicks > 0 ? activeMaximumTicks
				: state == null ? 0 : activeLimit(state.kind());
	}

	public static int cooldownRemainingTicks() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return 0;
		}
		int ticks = 0;
		// Longest remaining time among all rows, iterated over a copy of the keys; 0 when the map
		// is empty.
		for (String id : List.copyOf(COOLDOWNS.keySet())) {
			ticks = Math.max(ticks, cooldownRemainingTicks(id));
		}
		return ticks;
	}

	public static List<CooldownEntry> cooldownEntries() {
		List<CooldownEntry> entries = new ArrayList<>();
		for (var entry : COOLDOWNS.entrySet()) {
			int ticks = cooldownRemainingTicks(entry.getKey());
			if (ticks > 0) {
				// The reported maximum is at least the remaining time, so a HUD fill ratio never
				// exceeds 1.
				entries.add(new CooldownEntry(entry.getKey(), ticks,
						Math.max(ticks, entry.getValue().maximum)));
			}
		}
		return List.copyOf(entries);
	}

	public static ChampionsCombatStateS2C.Kind activeKind() {
		return isLocalParticipant() && state != null ? state.kind() : null;
	}

	public static ChampionsCombatStateS2C.Phase activePhase() {
		return isLocalParticipant() && state != null ? state.phase() : null;
	}

	public static boolean isClashParticipant() {
		return isLocalParticipant() && state != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.DASH_CLASH;
	}

	public static boolean isClashContest() {
		return isClashParticipant() && state.phase() == ChampionsCombatStateS2C.Phase.CONTEST;
	}

	public static int clashCameraOpponentId() {
		Minecraft mc = Minecraft.m_91087_();
		// The camera targets the opponent only in IMPACT, CONTEST or RESOLUTION, and only while
		// the identity bound by tick still matches; otherwise it returns -1.
		if (mc.f_91073_ == null || mc.f_91074_ == null || !mc.f_91074_.m_6084_()
				|| localDimension != mc.f_91073_.m_46472_()
				|| localPlayerId != mc.f_91074_.m_19879_()
				|| !isClashParticipant()
				|| state.phase() != ChampionsCombatStateS2C.Phase.IMPACT
				&& state.phase() != ChampionsCombatStateS2C.Phase.CONTEST
				&& state.phase() != ChampionsCombatStateS2C.Phase.RESOLUTION) {
			return -1;
		}
		// Returns whichever participant is not the local player.
		return state.firstEntityId() == Minecraft.m_91087_().f_91074_.m_19879_()
				? state.secondEntityId() : state.firstEntityId();
	}

	public static int clashFirstValue() {
		return progressMatchesCurrentSession() ? progress.firstValue() : 0;
	}

	public static int flowCameraOpponentId() {
		Minecraft mc = Minecraft.m_91087_();
		// Like the clash camera, but only for the Flow EXCHANGE and FINISHER phases.
		if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()
				|| localPlayerId != mc.f_91074_.m_19879_()
				|| localDimension != mc.f_91073_.m_46472_()
				|| !isFlowParticipant()
				|| state.phase() != ChampionsCombatStateS2C.Phase.EXCHANGE
				&& state.phase() != ChampionsCombatStateS2C.Phase.FINISHER) {
			return -1;
		}
		return state.firstEntityId() == mc.f_91074_.m_19879_()
				? state.secondEntityId() : state.firstEntityId();
	}

	public static int flowCameraVictimId() {
		// The victim is the second entity whichever side the local player is on.
		return flowCameraOpponentId() < 0 ? -1 : state.secondEntityId();
	}

	public static UUID flowCameraSessionId() {
		return flowCameraOpponentId() < 0 ? null : state.sessionId();
	}

	public static int clashSecondValue() {
		return progressMatchesCurrentSession() ? progress.secondValue() : 0;
	}

	public static int clashRemainingTicks() {
		// Prefers the server's countdown from progress, then falls back to the session's own
		// remaining time.
		if (progressMatchesCurrentSession()) {
			return progress.remainingTicks();
		}
		return isClashParticipant() ? activeRemainingTicks() : 0;
	}

	// GRAB strike progress is side-neutral so attacker and victim read the same values.
	public static int grabStrikeCount() {
		// The count is clamped to 0..4 so a malformed packet cannot push the HUD past four
		// strikes.
		return isGrabProgress() ? clampProgress(progress.firstValue(), 4) : 0;
	}

	public static int grabStrikesRemaining() {
		return isGrabProgress() ? clampProgress(progress.strikesRemaining(), 4) : 0;
	}

	// Sender-side guard for the four-strike cap.
	public static boolean grabStrikeLimitReached() {
		// Either bound stops strikes: firstValue reaching 4 or strikesRemaining reaching 0.
		return isGrabProgress() && (progress.firstValue() >= 4
				|| progress.strikesRemaining() <= 0);
	}

	public static int grabEscapeProgress() {
		// Escape counts are clamped to 0..16.
		return isGrabProgress() ? clampProgress(progress.secondValue(), 16) : 0;
	}

	public static int grabEscapeRequired() {
		return isGrabProgress() ? clampProgress(progress.escapeRequired(), 16) : 0;
	}

	public static int grabRemainingTicks() {
		return isGrabProgress() ? Math.max(0, progress.remainingTicks()) : 0;
	}

	public static int grabPromptKey() {
		// -1 means no prompt; other values are clamped to 0..3, the range sendGrabEscapeKey
		// accepts.
		return isGrabProgress() ? Math.max(-1, Math.min(3, progress.promptKey())) : -1;
	}

	private static boolean isGrabProgress() {
		// Grab progress is read only for the current session while the local player still takes
		// part in it.
		return progressMatchesCurrentSession()
				&& progress.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& isLocalParticipant();
	}

	private static boolean progressMatchesCurrentSession() {
		return progress != null && state != null && isLocalParticipant()
				&& sameSession(state.sessionId(), progress.sessionId());
	}

	private static int clampProgress(int value, int maximum) {
		return Math.max(0, Math.min(maximum, value));
	}

	public static boolean isPursuitWindow() {
		// The pursuit choice belongs to the follow-up attacker, the first entity.
		return isLocalParticipant() && state != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& state.phase() == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
				&& state.firstEntityId() == Minecraft.m_91087_().f_91074_.m_19879_();
	}

	public static boolean isCounterWindow() {
		return isLocalParticipant() && state != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& state.phase() == ChampionsCombatStateS2C.Phase.COUNTER_WINDOW
				&& state.firstEntityId() == Minecraft.m_91087_().f_91074_.m_19879_();
	}

	/** Session id of the open local counter window, or null when there is none. */
	public static UUID counterSessionId() {
		return isCounterWindow() && state.sessionId() != null && !state.sessionId().equals(new UUID(0L, 0L))
				? state.sessionId() : null;
	}

	public static void markCounterRequestSent(UUID session) {
		// The request is recorded only for the counter window that is open now; the 12-tick wait
		// ends on a FOLLOWUP_TRAVEL confirmation or at the tick timeout.
		if (session != null && isCounterWindow() && session.equals(state.sessionId())) {
			counterRequestSession = session;
			counterRequestUntil = clientTicks + 12L;
			ChampionsCombatDebug.client(ChampionsCombatDebug.Category.COUNTER,
					"counter request pending session=%s until=%d", session, counterRequestUntil);
		}
	}

	public static boolean isAirRecoveryWindow() {
		// Air recovery belongs to the follow-up defender, the second entity, during the pursuit
		// window or the strike.
		return isLocalParticipant() && state != null
				&& (state.phase() == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
				|| state.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE)
				&& state.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& state.secondEntityId() == Minecraft.m_91087_().f_91074_.m_19879_();
	}

	public static boolean isLocalFollowupDefender() {
		// The defender role covers travel and strike, but not the pursuit window.
		return isLocalParticipant() && state != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& (state.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL
				|| state.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE)
				&& state.secondEntityId() == Minecraft.m_91087_().f_91074_.m_19879_();
	}

	public static int pursuitTargetId() {
		// -1 when the local player is not the pursuit attacker.
		return isPursuitWindow() ? state.secondEntityId() : -1;
	}

	public static ChampionsCombatStateS2C.Kind cooldownKind() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return null;
		}
		int bestTicks = 0;
		ChampionsCombatStateS2C.Kind bestKind = null;
		// Flow and Grab are read first; the loop then compares every row by its kind. Because only
		// a strictly greater time replaces the choice, Flow at 30 ties with a SUPER_DASH row at 30
		// and stays FLOW.
		int flow = cooldownRemainingTicks("ChampionsFlowState");
		int grab = cooldownRemainingTicks("ChampionsCombatGrab");
		if (flow > bestTicks) {
			bestTicks = flow;
			bestKind = ChampionsCombatStateS2C.Kind.FLOW;
		}
		if (grab > bestTicks) {
			bestTicks = grab;
			bestKind = ChampionsCombatStateS2C.Kind.GRAB;
		}
		for (var entry : COOLDOWNS.entrySet()) {
			int ticks = cooldownRemainingTicks(entry.getKey());
			var kind = kindForCooldownKey(entry.getKey());
			if (kind != null && ticks > bestTicks) {
				bestTicks = ticks;
				bestKind = kind;
			}
		}
		return bestKind;
	}

	public static boolean canBegin(ChampionsCombatStateS2C.Kind kind) {
		Minecraft mc = Minecraft.m_91087_();
		// Refuses while a session is live or a start is pending; kinds without a cooldown key are
		// then allowed.
		if (kind == null || mc.f_91074_ == null || isLocalParticipant() || pendingRemainingTicks() > 0) {
			return false;
		}
		long now = clientTicks;
		String key = cooldownKey(kind);
		return key == null || cooldownRemainingTicks(key) <= 0;
	}

	public static boolean isLocalHolder() {
		Minecraft mc = Minecraft.m_91087_();
		// The holder is the first entity in a Grab HOLD, and the victim is the second.
		return isLocalParticipant() && state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& state.phase() == ChampionsCombatStateS2C.Phase.HOLD && mc.f_91074_ != null
				&& state.firstEntityId() == mc.f_91074_.m_19879_();
	}

	public static boolean isLocalVictim() {
		Minecraft mc = Minecraft.m_91087_();
		return isLocalParticipant() && state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& state.phase() == ChampionsCombatStateS2C.Phase.HOLD && mc.f_91074_ != null
				&& state.secondEntityId() == mc.f_91074_.m_19879_();
	}

	public static boolean isGrabHold() {
		return isLocalParticipant() && state != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& state.phase() == ChampionsCombatStateS2C.Phase.HOLD;
	}

	public static boolean ownsAttackInput() {
		// True while Flow, a dash clash or a Grab hold owns the attack key, so callers route
		// attacks through sendOwnedAttack.
		return isFlowParticipant() || isClashParticipant() || isGrabHold();
	}

	private static void dispatchHeldDashIntent(ChampionsCombatStateS2C next) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer local = mc.f_91074_;
		// While gameplay input is not allowed, a held key must not turn into a dash when the window opens.
		if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(mc)) {
			ChampionsGameplayInputGuard.discardPendingGameplayClicks(mc);
			return;
		}
		// Each pursuit session dispatches at most once, and only to a participant with a real
		// session id.
		if (next == null || local == null || mc.f_91066_ == null
				|| next.kind() != ChampionsCombatStateS2C.Kind.FOLLOW_UP
				|| next.phase() != ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
				|| next.sessionId() == null || next.sessionId().equals(new UUID(0L, 0L))
				|| heldDashIntentSession != null && heldDashIntentSession.equals(next.sessionId())
				|| next.firstEntityId() != local.m_19879_() && next.secondEntityId() != local.m_19879_()) {
			return;
		}
		if (!KeyBinds.isPhysicallyDown(KeyBinds.DASH_KEY)) {
			return;
		}
		// The key read here decides the backwards route; it also sets z to -1, whatever the
		// forward key says.
		boolean backwards = KeyBinds.isPhysicallyDown(mc.f_91066_.f_92087_);
		// An attacker dashes in any direction, while a defender acts only on a backwards dash.
		boolean attacker = next.firstEntityId() == local.m_19879_();
		// The defender only acts on a held dash when it is held backwards (defensive vanish).
		if (!attacker && !backwards) {
			return;
		}
		// Each of the two sideways keys adds to x with opposite signs, so holding both cancels out
		// to 0.
		float x = 0.0F;
		if (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92086_)) {
			x -= 1.0F;
		}
		if (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92088_)) {
			x += 1.0F;
		}
		float z = backwards ? -1.0F : KeyBinds.isPhysicallyDown(mc.f_91066_.f_92085_) ? 1.0F : 0.0F;
		// With no direction held, the dash goes straight: the attacker holding only the dash key
		// gets (0, 1), logged as RUSH.
		if (x == 0.0F && z == 0.0F) {
			z = backwards ? -1.0F : 1.0F;
		}
		// The session is recorded before sending, so a repeated pursuit packet for it does not
		// fire a second dash.
		heldDashIntentSession = next.sessionId();
		FightInput.beforeDash(mc);
		NetworkHandler.sendToServer(new DashC2S(x, z, false));
		ChampionsCombatDebug.client(ChampionsCombatDebug.Category.INPUT,
				"held fallback route=%s sourceSession=%s x=%.1f z=%.1f",
				backwards ? attacker ? "VANISH" : "DEFENSIVE_VANISH" : "RUSH",
				next.sessionId(), x, z);
	}

	private static boolean isGrabToFollowUpContinuation(ChampionsCombatStateS2C next) {
		// A continuation needs the same entity pair in the same order and one of the three live
		// follow-up phases.
		return state != null && next != null
				&& state.kind() == ChampionsCombatStateS2C.Kind.GRAB
				&& next.kind() == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& next.firstEntityId() == state.firstEntityId()
				&& next.secondEntityId() == state.secondEntityId()
				&& (next.phase() == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW
				|| next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE
				|| next.phase() == ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL);
	}

	public static boolean isFlowParticipant() {
		return isLocalParticipant() && state.kind() == ChampionsCombatStateS2C.Kind.FLOW;
	}

	/** Routes a local attack while FLOW, CLASH, or GRAB owns the attack input. */
	public static boolean sendOwnedAttack() {
		// A true return means the attack was consumed. Clash attacks are consumed without a
		// packet, and false comes back only outside a session or for a kind that does not own
		// attacks.
		if (!isLocalParticipant()) {
			ChampionsGrabDebug.client("owned attack ignored: local participant=false state=%s", describeState(state));
			return false;
		}
		if (isClashParticipant()) {
			ChampionsGrabDebug.client("owned attack ignored: clash routes attack to clash input");
			return true;
		}
		if (isFlowParticipant()) {
			FlowAnimationClient.attackPressed();
			return true;
		}
		// A holder at the strike limit still consumes the attack, so the click does not fall
		// through to normal combat.
		if (isLocalHolder()) {
			if (grabStrikeLimitReached()) {
				// Consume the attack without sending another strike.
				ChampionsGrabDebug.client(
						"owned attack ignored: Grab strike limit reached count=%d remaining=%d session=%s",
						grabStrikeCount(), grabStrikesRemaining(), state == null ? null : state.sessionId());
				return true;
			}
			ChampionsCombatActionC2S.Action action = ChampionsCombatActionC2S.Action.GRAB_STRIKE;
			ChampionsGrabDebug.client("owned attack sending action=%s kind=%s phase=%s", action,
					activeKind(), activePhase());
			send(action, -1);
			return true;
		}
		if (isLocalVictim()) {
			ChampionsGrabDebug.client("owned attack ignored: local victim uses escape sequence");
			return true;
		}
		return false;
	}

	public static void sendFlowRhythm(int risingHand) {
		if (isFlowParticipant()) {
			// The hand value travels in the packet's target field.
			send(ChampionsCombatActionC2S.Action.FLOW_RHYTHM, risingHand);
		}
	}

	public static void sendFlowFinisher(int sequenceIndex) {
		if (isFlowParticipant()) {
			// The finisher sequence index travels in the packet's target field.
			send(ChampionsCombatActionC2S.Action.FLOW_FINISHER, sequenceIndex);
		}
	}

	public static void sendClashPulse() {
		if (isClashContest()) {
			send(ChampionsCombatActionC2S.Action.CLASH_PULSE, -1);
		}
	}

	public static boolean sendGrabEscapeKey(int keyOrdinal) {
		// Only the victim may send, and only ordinals 0..3, matching grabPromptKey's range.
		if (!isLocalVictim() || keyOrdinal < 0 || keyOrdinal > 3) {
			return false;
		}
		send(ChampionsCombatActionC2S.Action.GRAB_ESCAPE_KEY, keyOrdinal);
		return true;
	}

	@Deprecated
	public static boolean sendPursuit() {
		// Defaults to Rush.
		return sendPursuit(false);
	}

	/** Attacker-only follow-up choice: Vanish or Rush at the pursuit target. */
	@Deprecated
	public static boolean sendPursuit(boolean vanish) {
		if (!isPursuitWindow()) {
			return false;
		}
		// The pursuit target is sent as the packet's target.
		send(vanish ? ChampionsCombatActionC2S.Action.PURSUIT_VANISH
				: ChampionsCombatActionC2S.Action.PURSUIT_RUSH, pursuitTargetId());
		return true;
	}

	@Deprecated
	public static boolean sendDefensiveVanish() {
		if (!isAirRecoveryWindow()) {
			return false;
		}
		send(ChampionsCombatActionC2S.Action.DEFENSIVE_VANISH, -1);
		return true;
	}

	/** Sends the air recovery action while the local player is the follow-up defender. */
	public static boolean sendAirRecovery() {
		if (!isAirRecoveryWindow()) {
			return false;
		}
		send(ChampionsCombatActionC2S.Action.AIR_RECOVERY, -1);
		return true;
	}

	public static boolean isAwaitingBlockRelease() {
		return blockReleaseRequired;
	}

	public static void onPhysicalBlockReleased() {
		// Sends BLOCK_RELEASE at most once per latch, and only after a Grab start or end has set
		// it.
		if (!blockReleaseRequired) {
			return;
		}
		ChampionsGrabDebug.client("physical block release acknowledged; sending BLOCK_RELEASE session=%s",
				state == null ? null : state.sessionId());
		send(ChampionsCombatActionC2S.Action.BLOCK_RELEASE, -1);
		blockReleaseRequired = false;
	}

	public static boolean isAirborneReaction(LivingEntity entity) {
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		// True only for the local player while its reaction state reports it as launched.
		return entity == local && ReactionsClient.launched(local);
	}

	public static void send(ChampionsCombatActionC2S.Action action, int targetEntityId) {
		// Drop actions that the local downed or grounded state does not allow.
		if (action != null && action.blockedByDownedState(
				ChampionsCombatEligibility.blocksDownedOffense(Minecraft.m_91087_().f_91074_),
				ChampionsCombatEligibility.blocksGroundedActions(Minecraft.m_91087_().f_91074_))) {
			return;
		}
		// Pre-increment, so the first action after clear carries sequence 1.
		sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
		ChampionsGrabDebug.client(
				"packet send action=%s target=%d sequence=%d state=%s physicalAttack=%s physicalUse=%s",
				action, targetEntityId, sequence, describeState(state),
				Minecraft.m_91087_().f_91066_ != null
						&& KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92096_),
				Minecraft.m_91087_().f_91066_ != null
						&& KeyBinds.isPhysicallyDown(Minecraft.m_91087_().f_91066_.f_92095_));
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(action, targetEntityId, sequence));
	}

	public static void clear() {
		ChampionsGrabPoseState.INSTANCE.clear();
		ChampionsGrabAttachmentClient.clear();
		// This flag only decides whether the clear is logged.
		boolean transientState = state != null
				|| blockReleaseRequired
				|| ChampionsCombatInput.isAttackReleaseRequired()
				|| flowCooldownUntil != 0L
				|| grabCooldownUntil != 0L
				|| serverFlowActive
				|| serverGrabActive
				|| pendingKind != null
				|| progress != null
				|| genericState != null
				|| genericExpiresAt != 0L
				|| genericCooldownUntil != 0L;
		if (transientState) {
			ChampionsGrabDebug.client("full client combat state clear state=%s blockRelease=%s attackLatch=%s",
					describeState(state), blockReleaseRequired, ChampionsCombatInput.isAttackReleaseRequired());
		}
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		// Blocking is released before the latch is reset, while the player is still available.
		if (local != null && blockReleaseRequired) {
			clearLocalBlocking(local);
		}
		ChampionsCombatInput.onCounterStepEnded();
		// clearSession may set the block-release latch again; the assignment below resets it
		// anyway.
		clearSession();
		flowCooldownUntil = 0L;
		grabCooldownUntil = 0L;
		serverFlowActive = false;
		serverGrabActive = false;
		pendingKind = null;
		pendingUntil = 0L;
		progress = null;
		blockReleaseRequired = false;
		genericState = null;
		genericExpiresAt = 0L;
		genericCooldownUntil = 0L;
		genericCooldownAbility = "";
		genericCooldownMaximum = 0;
		heldDashIntentSession = null;
		counterRequestSession = null;
		counterRequestUntil = 0L;
		activeMaximumTicks = 0;
		COOLDOWNS.clear();
		lastCooldownSnapshotServerTime = Long.MIN_VALUE;
		lastCooldownSnapshotFingerprint = "";
		lastStatusServerGameTime = Long.MIN_VALUE;
		cooldownServerAnchor = Long.MIN_VALUE;
		cooldownClientAnchor = 0L;
		statusServerAnchor = Long.MIN_VALUE;
		statusClientAnchor = 0L;
		// Forgetting the closed sessions lets a new world or player accept session ids seen
		// before.
		CLOSED_GENERIC_SESSIONS.clear();
		CLOSED_GRAB_SESSIONS.clear();
		sequence = 0;
		localPlayerId = -1;
		localDimension = null;
	}

	private static void clearSession() {
		// Ends only the active session, pending start and progress; cooldowns, generic state and
		// counter requests stay.
		if (state != null) {
			ChampionsGrabDebug.client("session clear kind=%s phase=%s session=%s blockReleaseBefore=%s",
					state.kind(), state.phase(), state.sessionId(), blockReleaseRequired);
		}
		if (state != null && state.kind() == ChampionsCombatStateS2C.Kind.GRAB) {
			LocalPlayer local = Minecraft.m_91087_().f_91074_;
			if (local != null) {
				clearLocalBlocking(local);
			}
			// Outside the pursuit window a use key still held at the end of a Grab must be released first.
			boolean pursuit = state.phase() == ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW;
			if (!pursuit) {
				if (!blockReleaseRequired && physicalUseDown()) blockReleaseRequired = true;
			}
			ChampionsCombatInput.onGrabEnded();
		}
		state = null;
		expiresAt = 0L;
		activeMaximumTicks = 0;
		pendingKind = null;
		pendingUntil = 0L;
		progress = null;
	}

	private static int cooldownTicks(ChampionsCombatStateS2C.Kind kind) {
		// Fallback cooldown lengths in ticks, used by cooldownMaximumTicks(Kind) when no snapshot
		// row gives a maximum.
		return switch (kind) {
			case GRAB -> 50;
			case SUPER_DASH -> 30;
			case COMBAT_BURST -> 600;
			case MELEE_CLASH -> 20;
			default -> 60;
		};
	}

	private static ChampionsCombatStateS2C.Kind genericKind(String ability) {
		// Matches only full namespaced ability ids, and returns null for anything else.
		if (ability == null) {
			return null;
		}
		return switch (ability) {
			case "dragonminez:flow_state" -> ChampionsCombatStateS2C.Kind.FLOW;
			case "dragonminez:combat_grab" -> ChampionsCombatStateS2C.Kind.GRAB;
			case "dragonminez:super_dash", "dragonminez:super_dash_clash" ->
					ChampionsCombatStateS2C.Kind.SUPER_DASH;
			case "dragonminez:combat_burst" -> ChampionsCombatStateS2C.Kind.COMBAT_BURST;
			case "dragonminez:melee_clash" -> ChampionsCombatStateS2C.Kind.MELEE_CLASH;
			case "dragonminez:counter_step" -> ChampionsCombatStateS2C.Kind.FOLLOW_UP;
			default -> null;
		};
	}

	/**
	 * The id is normalized first, so aliases such as "flow" reach ChampionsFlowState and map to
	 * FLOW.
	 */
	private static ChampionsCombatStateS2C.Kind kindForCooldownKey(String ability) {
		if (ability == null) {
			return null;
		}
		String key = normalizeCooldownKey(ability);
		if (key == null) {
			return null;
		}
		return switch (key) {
			case "ChampionsFlowState" -> ChampionsCombatStateS2C.Kind.FLOW;
			case "ChampionsCombatGrab" -> ChampionsCombatStateS2C.Kind.GRAB;
			case "ChampionsSuperDash", "super_dash_clash" -> ChampionsCombatStateS2C.Kind.SUPER_DASH;
			case "ChampionsCombatBurst" -> ChampionsCombatStateS2C.Kind.COMBAT_BURST;
			case "ChampionsMeleeClash" -> ChampionsCombatStateS2C.Kind.MELEE_CLASH;
			// Both the counter step id and the generic follow-up id map to FOLLOW_UP.
			case "ChampionsCounterStep", "ChampionsFollowup" ->
					ChampionsCombatStateS2C.Kind.FOLLOW_UP;
			// The fallback receives the raw id, so only full namespaced ids match there. For
			// example, "dragonminez:super_dash_clash" normalizes to "super_dash_clash", which is
			// listed above so it still resolves to SUPER_DASH.
			default -> genericKind(ability);
		};
	}

	private static String cooldownKey(ChampionsCombatStateS2C.Kind kind) {
		// FOLLOW_UP maps to ChampionsFollowup, not ChampionsCounterStep, so canBegin checks only
		// that row for it.
		return switch (kind) {
			case FLOW -> "ChampionsFlowState";
			case GRAB -> "ChampionsCombatGrab";
			case SUPER_DASH -> "ChampionsSuperDash";
			case COMBAT_BURST -> "ChampionsCombatBurst";
			case MELEE_CLASH -> "ChampionsMeleeClash";
			case FOLLOW_UP -> "ChampionsFollowup";
			default -> null;
		};
	}

	private static int activeLimit(ChampionsCombatStateS2C.Kind kind) {
		// Fallback session lengths in ticks, used when a state packet recorded no duration.
		if (kind == ChampionsCombatStateS2C.Kind.FLOW) {
			return 120;
		}
		if (kind == ChampionsCombatStateS2C.Kind.GRAB) {
			return 80;
		}
		return kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				? 20
				: 58;
	}

	private static int remaining(long until, long now, int cap) {
		// Example with cap 12: until 110 at now 100 gives 10, until 130 gives 12, and until 95
		// gives 0. A negative cap is treated as 0.
		long left = until - now;
		return left <= 0L ? 0 : (int) Math.min(Math.max(0, cap), left);
	}

	private static int serverRemaining(long until, long serverNow) {
		return (int) Math.max(0L, Math.min(12_000L, until - serverNow));
	}

	private static void clearLocalBlocking(LocalPlayer local) {
		// Beyond the player call, the blocking and charging flags in the stats capability are
		// cleared when that capability is present.
		if (local == null) {
			return;
		}
		local.m_5810_();
		StatsProvider.get(StatsCapability.INSTANCE, local).ifPresent(stats -> {
			stats.getStatus().setBlocking(false);
			stats.getStatus().setActionCharging(false);
		});
	}

	static boolean sameSession(UUID current, UUID incoming) {
		// Two null ids count as the same session; exactly one null never matches.
		return current != null && incoming != null ? current.equals(incoming) : current == incoming;
	}

	private static int genericCooldownMaximumFor(String ability) {
		// Returns the stored maximum only for the same ability, so a different ability starts from
		// 0.
		return ability != null && ability.equals(genericCooldownAbility) ? genericCooldownMaximum : 0;
	}

	private static String normalizeCooldownKey(String ability) {
		if (ability == null || ability.isBlank()) {
			return null;
		}
		// The namespace test ignores case, but the substring keeps the original case. For example,
		// "Champions:Flow" becomes "Flow", then "flow", which maps to ChampionsFlowState.
		String value = ability.trim();
		String lower = value.toLowerCase(Locale.ROOT);
		if (lower.startsWith("dragonminez:") || lower.startsWith("champions:")) {
			value = value.substring(value.indexOf(':') + 1);
		}
		// Underscores and hyphens are dropped before matching, so "combat_grab", "Combat-Grab" and
		// "combatgrab" all give ChampionsCombatGrab.
		String compact = value.toLowerCase(Locale.ROOT)
				.replace("_", "")
				.replace("-", "");
		return switch (compact) {
			case "flow", "flowstate", "championsflowstate" -> "ChampionsFlowState";
			case "grab", "combatgrab", "championscombatgrab" -> "ChampionsCombatGrab";
			case "superdash", "championssuperdash" -> "ChampionsSuperDash";
			case "combatburst", "championscombatburst" -> "ChampionsCombatBurst";
			case "meleeclash", "championsmeleeclash" -> "ChampionsMeleeClash";
			case "counterstep", "championscounterstep",
					"parryfollowup", "championsparryfollowup" -> "ChampionsCounterStep";
			case "followup", "championsfollowup" -> "ChampionsFollowup";
			// Unknown ids keep their namespace-stripped form.
			default -> value;
		};
	}

	/**
	 * Both closed-session sets are capped at 32 and drop their oldest entry first, because
	 * LinkedHashSet iterates in insertion order.
	 */
	private static final int MAX_CLOSED_GENERIC_SESSIONS = 32;
	private static final LinkedHashSet<UUID> CLOSED_GENERIC_SESSIONS = new LinkedHashSet<>();
	/** Closed Grab sessions are never resurrected by late or replayed packets. */
	private static final int MAX_CLOSED_GRAB_SESSIONS = 32;
	private static final LinkedHashSet<UUID> CLOSED_GRAB_SESSIONS = new LinkedHashSet<>();
	private static final int PENDING_TIMEOUT_TICKS = 12;

	/**
	 * Adding an id that is already present keeps its old position, so it is not refreshed against
	 * eviction.
	 */
	private static void rememberClosedGeneric(UUID session) {
		if (session == null) {
			return;
		}
		CLOSED_GENERIC_SESSIONS.add(session);
		while (CLOSED_GENERIC_SESSIONS.size() > MAX_CLOSED_GENERIC_SESSIONS) {
			Iterator<UUID> iterator = CLOSED_GENERIC_SESSIONS.iterator();
			iterator.next();
			iterator.remove();
		}
	}

	private static boolean physicalUseDown() {
		Minecraft mc = Minecraft.m_91087_();
		// Reads the physical key state, not the key mapping's pressed flag.
		return mc.f_91066_ != null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92095_);
	}

	private static boolean rememberClosedGrab(UUID session) {
		// Returns true only the first time a session is closed, which is how accept detects a
		// duplicate terminal.
		if (session == null || session.equals(new UUID(0L, 0L))) {
			return false;
		}
		// add() returns false when this Grab session was already closed.
		if (!CLOSED_GRAB_SESSIONS.add(session)) {
			return false;
		}
		while (CLOSED_GRAB_SESSIONS.size() > MAX_CLOSED_GRAB_SESSIONS) {
			Iterator<UUID> iterator = CLOSED_GRAB_SESSIONS.iterator();
			iterator.next();
			iterator.remove();
		}
		return true;
	}

	private static String describeState(ChampionsCombatStateS2C state) {
		// Compact kind/phase/session text for the debug logs, or "none".
		return state == null ? "none" : state.kind() + "/" + state.phase() + "/" + state.sessionId();
	}

	/**
	 * HUD view of one cooldown row: its canonical id, the remaining ticks, and a maximum that is
	 * at least the remaining value.
	 */
	public record CooldownEntry(String id, int remainingTicks, int maximumTicks) {
	}

	/**
	 * One cooldown row: its deadline on the local tick counter and its full duration in ticks.
	 */
	private static final class CooldownView {
		final long until;
		final int maximum;

		CooldownView(long until, int maximum) {
			this.until = until;
			this.maximum = maximum;
		}
	}
}
