package com.dragonminez.champions.combat;

import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Grab, throw and flow state lives in static HashMaps keyed by entity UUID. All access must
 * therefore stay on one thread.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * A session is live only while the holder's entry here still points to it.
     */
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    /**
     * The map is keyed by victim, so each victim has at most one throw in flight.
     */
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final ChampionsCombatApproach.Parameters GRAB_APPROACH =
            new ChampionsCombatApproach.Parameters(0.40, 1.15, 0.55, 0.16, 12.0);

    private record GrabContactResult(boolean contact, String reason) { }
    private record GrabAnchorResult(Vec3 point, String reason) {
        public String reason() {
            // A missing reason reports as "no_safe_anchor".
            return this.reason == null ? "no_safe_anchor" : this.reason;
        }
    }

    private enum FlowPhase { APPROACH, EXCHANGE, FINISHER }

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
            // A null session id is replaced, so sessionId is never null.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }

    /**
     * Returns whether the flow may continue.
     */
    private static boolean applyFlowStep(MinecraftServer server, ServerLevel level, FlowSession session,
                                         LivingEntity first, LivingEntity second, FlowRules.Step step) {
        // Step offsets are relative to the arrival clock.
        long at = session.arrivedClock + step.at();
        switch (step.cue()) {
            case HIT -> {
                // Authorize damage for this beat only.
                session.damageAuthorizationBeat = step.beat();
                // Hit beats deal 0.05 while the launch deals 0.20. A failed damage call ends the
                // flow with ERROR.
                if (!flowDamage(session, first, second, 0.05)) {
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                // Applying damage can close the session, so nothing is presented after that.
                if (session.closed) {
                    return false;
                }
                FlowPresentation.hit(session.presentation, first, second, step.beat());
                // Only the first hit lifts the second entity's anchor.
                if (step.beat() == 1) {
                    session.secondAnchor = FlowPresentation.liftedAnchor(
                            level, second, session.secondAnchor);
                }
            }
            case BEAT -> performFlowBeat(level, session, first, second, at);
            case FINISH -> {
                enterFlowPhase(session, level, first, second, FlowPhase.FINISHER,
                        ChampionsCombatStateS2C.Phase.FINISHER, 8);
                repositionFlow(level, first, second, 6);
                if (session.closed) {
                    return false;
                }
                session.finisherApplied = true;
                FlowPresentation.finish(session.presentation, first, second);
            }
            case LAUNCH -> {
                // The launch reuses the authorization of the current hit count.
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

    private static void endFlow(MinecraftServer server, FlowSession session, FlowRules.Exit exit) {
        if (session == null || session.closed) {
            return;
        }
        // The first exit recorded is kept on the session.
        if (session.exit == null) {
            session.exit = exit;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow end session=%s initiator=%s partner=%s exit=%s contact=%s hits=%d elapsed=%d",
                session.id, session.first, session.second, session.exit, session.contact,
                session.hits, ChampionsCombatClock.ticks() - session.startedClock);
        // The finisher outcome counts only when this call ends in LAUNCHED after the finisher step
        // ran.
        finishFlow(server, session, exit == FlowRules.Exit.LAUNCHED && session.finisherApplied);
    }

    public static void syncGrabPoseTo(LivingEntity target, ServerPlayer observer) {
        GrabSession session = GRAB_BY_ENTITY.get(target.m_20148_());
        // Only the holder of an open, connected session sends a pose. This keeps the sync to one
        // send per session.
        if (session == null || session.closed || !session.connected
                || !session.holder.equals(target.m_20148_())) {
            return;
        }
        LivingEntity victim = living(observer.m_284548_(), session.victim);
        if (victim == null) {
            return;
        }
        // The elapsed ticks are capped at Integer.MAX_VALUE before the int subtraction, and the
        // result is clamped at zero. For example, with a max of 60, elapsed 25 sends 35 and
        // elapsed 100 sends 0.
        int remaining = Math.max(0, grabMaxTicks() - (int)Math.min(
                Integer.MAX_VALUE, observer.m_284548_().m_46467_() - session.startedAt));
        NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(
                target.m_19879_(), victim.m_19879_(), ChampionsCombatStateS2C.Kind.GRAB,
                ChampionsCombatStateS2C.Phase.HOLD, remaining, session.id), observer);
        NetworkHandler.sendToPlayer(new GrabPresentationS2C(
                target.m_19879_(), victim.m_19879_(), session.id, GrabPresentationS2C.Event.CATCH, -1,
                target.m_146908_()), observer);
    }

    private static void tickGrab(MinecraftServer server, GrabSession session) {
        // Identity comparison means a session whose map entry was replaced or removed stops
        // ticking silently.
        if (GRAB_BY_ENTITY.get(session.holder) != session) {
            return;
        }
        if (!guardGrabRegion(server, session)) {
            return;
        }
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity holder = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        // Both entities must still hold the coordinator lease for this session id. Otherwise the
        // grab is cleaned up as failed.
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
        // Verbose logging runs on the first tick and every 20 ticks after that.
        if (elapsed == 1L || elapsed % 20L == 0L) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "GRAB tick session=%s elapsed=%d holderPos=%s victimPos=%s holderBlocking=%s holderUsing=%s victimBlocking=%s victimUsing=%s strikes=%d charge=%d breakout=%d",
                    session.id, elapsed, holder.m_20182_(), victim.m_20182_(),
                    holder.m_21254_(), holder.m_6117_(), victim.m_21254_(),
                    victim.m_6117_(), session.strikeCount, session.chargeStartedAt,
                    session.breakout);
        }
        // The timeout scales with LinhagemServico.fatorAgarrao(victim, holder). For example, if
        // grabMaxTicks() is 60 and the factor is 1.5, the toss fires at elapsed 90. The throwing()
        // check keeps an already started toss from being restarted on every later tick.
        if (elapsed >= Math.round(grabMaxTicks()
                * LinhagemServico.fatorAgarrao(victim, holder)) && !session.throwing()) {
            // The toss velocity is the holder's normalised look vector times 1.05, plus 0.12
            // upward. For example, looking along +x gives (1.05, 0.12, 0). A grab that never
            // connected has nothing to toss and simply ends.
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
        if (!session.connected) {
            int previousHolderHurt = session.lastHolderHurtTime;
            int previousVictimHurt = session.lastVictimHurtTime;
            // A hurt counter higher than last tick's value means either side took new damage since
            // the previous tick. That whiffs the grab during startup.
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
            // Approach movement waits until the contact offset has passed, and always at least one
            // tick. For example, startedAt 100 and contactAt 104 start the approach at elapsed 4.
            if (elapsed < Math.max(1L, session.contactAt - session.startedAt)) {
                return;
            }
            ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                    level, holder, victim, GRAB_APPROACH,
                    ChampionsCombatApproach.standoff(GRAB_APPROACH.standoff()));
            if (result == ChampionsCombatApproach.Result.BLOCKED
                    || result == ChampionsCombatApproach.Result.INVALID) {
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
                // START is sent once per session, and each later travelling tick sends UPDATE.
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
            // The victim's box is stored after the contact test, so the next tick compares against
            // this tick's box.
            session.previousVictimBox = victim.m_20191_();
            // Pay the reserved resources once the holder has moved or made contact.
            if (!session.resourcesPaid && (displacement.m_82556_() > 1.0E-6 || contact)) {
                if (holder instanceof ServerPlayer player) {
                    StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                    // A failed payment ends the grab before the session counts as committed.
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
                    // A value of 0 means grace is not armed yet. For example, arriving at tick 500
                    // without contact ends the grab at tick 502.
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
        if (session.spinStartedAt >= 0L) {
            tickGrabSpin(server, level, session, holder, victim);
            return;
        }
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
            // The victim can be held at the previous anchor for at most three consecutive failed
            // lookups. The fourth failure, or any failure with no previous anchor, is treated as a
            // technical failure.
            if (session.lastSafeAnchor != null && session.anchorFailureStreak <= 3) {
                attachGrabVictim(session, holder, victim, session.lastSafeAnchor);
                return;
            }
            session.technicalFailure = true;
            finishGrab(server, session, false, null);
            return;
        }
        // A successful lookup resets the failure streak.
        session.anchorFailureStreak = 0;
        session.lastSafeAnchor = anchor;
        // A strike is announced first and only lands three ticks later, at pendingStrikeAt. The
        // hurt call can close the session or kill the victim, so both are checked before sending
        // progress.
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
        // An exchange has at most five beats.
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
        // Facing is forced only on the first beat.
        if (session.hits == 1) {
            face(first, second);
        }
        FlowPresentation.beat(session.presentation, first, second, session.hits, now);

        // The next beat time is derived from this beat's tick.
        session.nextBeatAt = FlowCadencePolicy.nextBeatTick(now);
        return true;
    }

    private static void tickThrow(MinecraftServer server, ThrowState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity victim = living(level, state.victim);
        LivingEntity holder = living(level, state.holder);
        // When the level or victim is gone, the entry is dropped without any packets, and the
        // victim is restored only if it still exists.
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
        // A throw expires after more than 45 ticks. Expiry deals no damage and sends END instead
        // of IMPACT.
        boolean expired = level.m_46467_() - state.startedAt > 45L;
        // Check for a block hit along this tick's path.
        HitResult block = level.m_45547_(new ClipContext(state.previous, current,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        // Entities the holder may not target are treated as no collision.
        LivingEntity collided = firstCollision(level, victim, holder, state.previous, current);
        if (collided != null && !ChampionsCombatEligibility.canTarget(holder, collided)) {
            collided = null;
        }
        if (block.m_6662_() != HitResult.Type.MISS || collided != null || expired || victim.m_20096_()) {
            if (!expired && holder != null) {
                BigDecimal exactBase = exactAttackDamage(holder, victim);
                if (exactBase != null && ChampionsExactHealthService.isExact(victim)) {
                    // Exact damage is 18% of the exact base, but never below 1. A collided entity
                    // takes 60% of its own such value. For example, a base of 50 deals 9 and a
                    // splash of 5.4, while a base of 3 deals 1 and a splash of 0.6.
                    BigDecimal exactDamage = exactBase.multiply(BigDecimal.valueOf(0.18)).max(BigDecimal.ONE);
                    ChampionsCombatDamageGateway.hurt(holder, victim, exactDamage, false, "GRAB_THROW");
                    if (collided != null && ChampionsExactHealthService.isExact(collided)) {
                        ChampionsCombatDamageGateway.hurt(holder, collided,
                                exactAttackDamage(holder, collided).multiply(BigDecimal.valueOf(0.18)).max(BigDecimal.ONE).multiply(BigDecimal.valueOf(0.6)),
                                false, "GRAB_THROW_SPLASH");
                    }
                } else {
                    // The float path uses the same numbers: 18%, at least 1.0, and a 0.6 splash.
                    float damage = (float) Math.max(1.0, attackDamage(holder, victim) * 0.18);
                    ChampionsCombatDamageGateway.hurt(holder, victim, damage, false);
                    if (collided != null) {
                        ChampionsCombatDamageGateway.hurt(holder, collided,
                                (float) Math.max(1.0, attackDamage(holder, collided) * 0.18) * 0.6F, false);
                    }
                }
            }
            // Every path that ends a live throw restores both of the victim's snapshots and then
            // removes the THROWS entry.
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
                    ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
            // Landing on the ground takes precedence as kind 0. Otherwise an entity hit is 2, a
            // block hit is 1, and anything else is 0. Kind 1 plays the slam sound and every other
            // kind plays the ground impact sound.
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
            // With no hit, the swept segment starts next tick from this tick's position.
            state.previous = current;
        }
    }

}
