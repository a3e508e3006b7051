package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * Grab sessions are looked up by either participant's UUID, so the same session is reached
     * from both holder and victim.
     */
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    /**
     * One window is stored under both the attacker and the victim UUID, so removal must clear both
     * keys.
     */
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();

    /**
     * Returns false without changing the session when either side is dead, they are in different
     * levels, they are more than 3.85 blocks apart, there is no line of sight, or no safe anchor
     * exists. Otherwise it connects, attaches and commits the cooldown.
     */
    private static boolean connectGrab(ServerLevel level, GrabSession session, LivingEntity holder, LivingEntity victim) {
        if (level == null || session == null || holder == null || victim == null || !holder.m_6084_() || !victim.m_6084_()
                || holder.m_9236_() != victim.m_9236_() || (float) Math.sqrt(holder.m_20280_(victim)) > 3.85
                || !CombatGeometry.hasLineOfSight(holder, victim)) {
            // The logged distance is -1.0 when holder or victim is null, since the null check runs
            // first.
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "connect rejected session=%s reason=range_or_los distance=%.3f", session == null ? null : session.id,
                    holder != null && victim != null ? (double) (float) Math.sqrt(holder.m_20280_(victim)) : -1.0);
            return false;
        }
        if (ChampionsCombatEligibility.blocksDownedOffense(holder)
                || !ChampionsCombatEligibility.canTarget(holder, victim)) return false;
        // The last accepted anchor is passed in so that a new placement can fall back on it. A
        // null point means no usable position, and the hold is rejected.
        GrabAnchorResult anchorResult = safeGrabAnchorResult(level, holder, victim, session.lastSafeAnchor);
        Vec3 anchor = anchorResult.point();
        if (anchor == null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
                    "connect rejected session=%s reason=%s last=%s", session.id, anchorResult.reason(),
                    session.lastSafeAnchor);
            return false;
        }
        // The session is marked connected and keeps this anchor before the victim is attached, so
        // later checks see the hold as live.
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
            // Cleared so that the approach STOP is sent only once per session.
            session.visualStarted = false;
        }
        // The holder's saved state is restored before the victim is attached to the anchor.
        restore(holder, session.holderSnapshot, false);
        attachGrabVictim(session, holder, victim, anchor);
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer player) {
            syncStats(player);
        }
        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD,
                grabMaxTicks(), session.id);
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.CATCH, 0, holder.m_146908_());
        // The cooldown is an absolute world time. For example, tick 1000 plus 40 cooldown ticks
        // gives 1040.
        ChampionsCombatEngine.commitCooldown(level.m_7654_(), session.id,
                level.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(level, session);
        return true;
    }

    /**
     * This two-argument overload only logs. It never advances escape progress.
     */
    private static void breakoutGrab(ServerPlayer victim, int sequence) {
        ChampionsGrabDebug.server("legacy GRAB_BREAKOUT ignored player=%s sequence=%d", victim.m_20148_(), sequence);
    }

    /**
     * Only the connected victim holding the coordinator lease can struggle, and never while the
     * holder is charging or throwing.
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
        // The rate and sequence check runs before the key range check.
        if (!acceptBreakout(session, sequence, now)) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s session=%s key=%d sequence=%d reason=rate_or_sequence progress=%d",
                    victim.m_20148_(), session.id, key, sequence, session.breakout);
            return;
        }
        // Valid escape keys are 0 to 3 inclusive.
        if (key < 0 || key > 3) {
            ChampionsGrabDebug.server("GRAB_ESCAPE ignored player=%s session=%s reason=invalid_key key=%d",
                    victim.m_20148_(), session.id, key);
            return;
        }
        session.breakout = ChampionsCombatRules.advanceEscapeSequence(session.escapeKeys, session.breakout, key);
        ChampionsGrabDebug.server("GRAB_ESCAPE accepted player=%s session=%s key=%d sequence=%d progress=%d/%d",
                victim.m_20148_(), session.id, key, sequence, session.breakout, session.escapeKeys.length);
        sendGrabProgress(victim.m_284548_(), session);
        // This can be null if the holder is no longer present, and it is still passed to the
        // presentation.
        LivingEntity holderEntity = living(victim.m_284548_(), session.holder);
        // A progress of 8 triggers the escape whatever the length of escapeKeys. The BREAKOUT
        // presentation goes out before finishGrab closes the session.
        if (session.breakout >= 8) {
            sendGrabPresentation(holderEntity, victim, session.id, GrabPresentationS2C.Event.BREAKOUT, 0, 0F);
            playGrabSound(victim, MainSounds.CRITICO1.get(), 1F, 0.9F);
        } else {
            sendGrabPresentation(holderEntity, victim, session.id, GrabPresentationS2C.Event.STRUGGLE, session.breakout, 0F);
        }
        if (session.breakout >= 8) {
            finishGrab(victim.m_20194_(), session, false, null, true);
        }
    }

    /**
     * Requires the lease-owning holder of a connected session whose hands pass maosDoArremesso.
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
        // A negative value means no charge is in progress. A repeated start keeps the first start
        // tick, so the charge is not reset.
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
     * Only a holder with a charge in progress can release. If the victim is gone, the grab ends
     * with no throw.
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
        // The charge is capped at 30 ticks. A start at tick 100 gives 10 at tick 110 and 30 at
        // tick 150.
        long chargeTicks = Math.min(30L, now - session.chargeStartedAt);
        float yaw = holder.m_146908_();
        // A blocked spin path falls back to a straight toss.
        String blocked = GrabThrowSpin.pathFailure(holder.m_284548_(), holder, victim, yaw);
        if (blocked == null) {
            session.spinReal = CutsceneClock.Family.GRAB.realTime();
            // The start time is taken from the same clock the spin is timed on, either the
            // real-time combat clock or world ticks.
            session.spinStartedAt = session.spinReal ? ChampionsCombatClock.ticks() : now;
            // Reset to -1 for the new spin.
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

    public static void openFollowUpWindow(LivingEntity attacker, LivingEntity victim, ChampionsCombatStateS2C.Kind sourceKind) {
        openPursuitWindow(attacker, victim, sourceKind);
    }

    public static void openPursuitWindow(LivingEntity attacker, LivingEntity victim, ChampionsCombatStateS2C.Kind sourceKind) {
        openPursuitWindow(attacker, victim, sourceKind, null);
    }

    /**
     * sourceKind must be non-null, but the window kind is always FOLLOW_UP. Nothing opens when
     * follow-ups are disabled or max links is 0 or less.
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
        // Dash intents that arrived before this window existed are matched only when a source
        // session is given.
        consumePendingDashIntent(window, attacker, victim, now);
    }

    private static void consumePendingDashIntent(LaunchWindow window, LivingEntity attacker,
                                                 LivingEntity victim, long now) {
        if (window == null || window.sourceSessionId == null) return;
        consumePendingDashIntentFor(window, attacker, now);
        consumePendingDashIntentFor(window, victim, now);
    }

    private static void consumePendingDashIntentFor(LaunchWindow window, LivingEntity entity, long now) {
        if (!(entity instanceof ServerPlayer player)) return;
        PendingDashIntent pending = PENDING_DASH_INTENTS.get(player.m_20148_());
        if (pending == null) return;
        // An intent is dropped if it has expired (expiresAt at or before now) or belongs to a
        // different source session. remove(key, value) leaves any newer intent in place.
        if (pending.expiresAt <= now || !window.sourceSessionId.equals(pending.sourceSession)) {
            PENDING_DASH_INTENTS.remove(player.m_20148_(), pending);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "pending intent discarded player=%s pendingSession=%s windowSource=%s now=%d expires=%d",
                    player.m_20148_(), pending.sourceSession, window.sourceSessionId, now, pending.expiresAt);
            return;
        }
        // The intent is removed before routing, so each intent is used at most once, even when it
        // is ignored.
        PENDING_DASH_INTENTS.remove(player.m_20148_(), pending);
        String route = "IGNORED";
        boolean accepted = false;
        // The attacker rushes forward or vanishes when backwards. The victim acts only on a
        // backwards intent, as a defensive vanish.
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

    public static int followUpLink(ServerPlayer player) {
        if (player == null) return 0;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        // Only the attacker sees link counts. The victim gets 0, even though the window is also
        // stored under their UUID.
        return window == null || !window.attacker.equals(player.m_20148_()) ? 0 : window.linksUsed;
    }

    public static int followUpWindowRemaining(ServerPlayer player) {
        if (player == null) return 0;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        return window == null || !window.attacker.equals(player.m_20148_()) ? 0
                : launchWindowRemaining(window, player.m_9236_().m_46467_());
    }

    public static float followUpDamageMultiplier(ServerPlayer player) {
        if (player == null) return 1F;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        // A bonus applies only while a strike is armed and not past strikeReadyUntil. Otherwise
        // the multiplier is 1.
        if (window == null || !window.attacker.equals(player.m_20148_()) || !window.strikeReady
                || window.strikeReadyUntil < player.m_9236_().m_46467_()) return 1F;
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        // linksUsed of 0 or 1 uses the first multiplier. A value of 2 or more uses the second.
        return window.linksUsed <= 1 ? cfg.followupFirstDamageMultiplier() : cfg.followupSecondDamageMultiplier();
    }

    public static boolean completeFollowUpStrike(ServerPlayer attacker, LivingEntity target) {
        if (attacker == null || target == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        long now = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        // The target must be this window's victim, alive and in the same level, and the strike
        // must still be armed and in time.
        if (window == null || !window.attacker.equals(attacker.m_20148_()) || !window.strikeReady
                || !window.victim.equals(target.m_20148_()) || target.m_9236_() != attacker.m_9236_()
                || now > window.strikeReadyUntil || !target.m_6084_()) return false;
        // The follow-through is stopped and the strike disarmed before reopening or closing, so it
        // cannot complete twice.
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
            // The recovery lasts the longer of the two values. For example, a window of 20 and
            // recovery of 12 give 20 ticks.
            ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup", Math.max(
                    cfg.followupWindowTicks(), cfg.followupRecoveryTicks()), CONTROL_RECOVERY, now);
            sendState(attacker, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(attacker);
        }
        return true;
    }

    public static boolean hasRecoveryWindow(LivingEntity entity) {
        if (entity == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
        // The victim can use recovery once per window, and only while the window accepts it.
        return window != null && window.victim.equals(entity.m_20148_()) && !window.recoveryUsed
                && window.acceptsRecovery(entity.m_9236_().m_46467_());
    }

    public static void clearLaunchWindow(LivingEntity entity) {
        if (entity != null) removeLaunchWindow(LAUNCH_WINDOWS.get(entity.m_20148_()));
    }

    /**
     * remove(key, value) keeps a newer window that has replaced this one under either UUID.
     * Pending intents tied to this source session are dropped too.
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

    private static int launchWindowRemaining(LaunchWindow window, long now) {
        // Clamped to 0 to 1200 ticks before the int cast.
        return window == null ? 0 : (int) Math.max(0L, Math.min(1_200L, window.remaining(now)));
    }

    private static boolean pursue(ServerPlayer player, int targetId, boolean vanish) {
        UUID actor = player == null ? null : player.m_20148_();
        // The lease and pursuit are captured before the attempt, so rollback only undoes what the
        // failed attempt created.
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
                        // Only a pursuit created by this attempt is finished. A pursuit that
                        // existed before is left alone.
                        finishPursuit(player.f_8924_, started);
                    }
                } catch (RuntimeException cleanupFailure) {
                    // A failure during cleanup is attached to the original failure rather than
                    // replacing it.
                    failure.addSuppressed(cleanupFailure);
                }
                ChampionsCombatCoordinator.Lease leaked = ChampionsCombatCoordinator.lease(actor);
                // A lease that differs from the one held before is released by its exact session
                // and generation. The window's pursuit flag is cleared only if it belongs to that
                // lease.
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

    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            // A missing reason is reported as no_safe_anchor.
            return reason == null ? "no_safe_anchor" : reason;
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
            this.player = player; this.sourceSession = sourceSession; this.backwards = backwards;
            this.dimension = dimension; this.capturedAt = capturedAt; this.expiresAt = expiresAt;
        }
    }
}
