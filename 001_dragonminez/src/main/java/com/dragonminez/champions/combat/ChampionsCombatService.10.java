package com.dragonminez.champions.combat;

import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
/**
 * Resolves combat that moves entities during the exchange.
 */
public final class ChampionsCombatService {
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final ChampionsCombatApproach.Parameters GRAB_APPROACH = new ChampionsCombatApproach.Parameters(
            0.4, 1.15, 0.55, 0.16, 12.0);

    private enum FlowPhase {
        APPROACH, EXCHANGE, FINISHER
    }

    private record GrabContactResult(boolean contact, String reason) {
    }

    private record GrabAnchorResult(Vec3 point, String reason) {
        /**
         * A null reason is reported as no_safe_anchor, so cleanup logs always carry a reason.
         */
        public String reason() {
            return reason == null ? "no_safe_anchor" : reason;
        }
    }

    private static void connectFlow(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, long now) {
        // Checks run before the coordinator lease is taken, so a resistant or immune target never
        // holds a lease that would need releasing.
        long gameTime = level.m_46467_();
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE,
                gameTime) > 0 || ChampionsStagger.resistsControl(target) ||
                BossImunidade.imune(target, BossImunidadeRegras.Tipo.PERSEGUICAO)) {
            endFlow(server, session, FlowRules.Exit.TARGET_RESISTANT);
            return;
        }
        if (!ChampionsCombatCoordinator.tryAcquire(target.m_20148_(), ChampionsCombatCoordinator.State.FLOW_COMBAT,
                session.id)
                || !ChampionsCombatEngine.bind(session.id, target.m_20148_())) {
            endFlow(server, session, FlowRules.Exit.TARGET_BUSY);
            return;
        }
        // The arrival point is resolved before any resources are paid, so a blocked arrival ends
        // the flow without charging the initiator.
        Vec3 axis = flowArrivalAxis(session, initiator, target);
        Vec3 arrival = flowArrivalPoint(level, initiator, target, axis);
        if (arrival == null) {
            endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
            return;
        }
        if (initiator instanceof ServerPlayer player) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // Only players pay; for other initiators resourcesPaid stays false below, although the
            // session is still committed.
            if (!payResources(player, data, session.reservedStamina, session.reservedEnergy)) {
                endFlow(server, session, FlowRules.Exit.NO_RESOURCES);
                return;
            }
        }
        // The target is registered under FLOW_BY_ENTITY only after payment succeeds, so every
        // early exit above leaves it unregistered.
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
        // Below 0.01 the initiator is already at the arrival point, so no teleport or reposition
        // is issued.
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
        // Starting one tick before now makes the first tickFlowCombo window run from elapsed -1 to
        // 0 instead of being empty, so steps at offset 0 can run on the arrival tick.
        session.processedClock = now - 1L;
        enterFlowPhase(session, level, initiator, target, FlowPhase.EXCHANGE,
                ChampionsCombatStateS2C.Phase.EXCHANGE, 28);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow contact session=%s initiator=%s partner=%s dash=%d snap=%.2f axis=%s",
                session.id, session.first, session.second, now - session.startedClock, snap, axis);
        tickFlowCombo(server, level, session, initiator, target, now);
    }

    /**
     * Returns the horizontal direction from target to initiator. The dash axis replaces it when
     * the two point at 90 degrees or more apart. If that direction is degenerate, the dash axis is
     * used, or +Z when there is no dash.
     */
    private static Vec3 flowArrivalAxis(FlowSession session, LivingEntity initiator, LivingEntity target) {
        Vec3 toInitiator = horizontalUnit(CosmosEntityGeometry.delta(target, initiator));
        if (toInitiator == null) {
            return session.dashAxis != null ? session.dashAxis : new Vec3(0.0d, 0.0d, 1.0d);
        }
        return session.dashAxis == null || toInitiator.m_82526_(session.dashAxis) > 0.0d ? toInitiator : session.dashAxis;
    }

    private static Vec3 flowArrivalPoint(ServerLevel level, LivingEntity initiator, LivingEntity target, Vec3 axis) {
        Vec3 targetPoint = CosmosEntityGeometry.nearestPosition(initiator, target);
        Vec3 targetCenter = CosmosEntityGeometry.nearestBox(initiator, target).m_82399_();
        // Half the summed widths plus 0.25, never under 1.3. Widths 0.6 and 0.6 give 0.85, so 1.3
        // is used; widths 2.0 and 0.6 give 1.55.
        double gap = Math.max(1.3d, (initiator.m_20205_() + target.m_20205_()) * 0.5d + 0.25d);
        Vec3 initiatorPos = initiator.m_20182_();
        // Six candidates in order: straight out, then rotated +25 and -25 degrees about the
        // vertical axis, first at gap and then at gap + 0.35. The extra 0.35 adds horizontal
        // distance, not height, since aimed has no Y component.
        for (double lift : new double[] { 0.0d, 0.35d }) {
            for (double yaw : new double[] { 0.0d, 25.0d, -25.0d }) {
                double radians = Math.toRadians(yaw);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                Vec3 aimed = new Vec3(axis.f_82479_ * cos - axis.f_82481_ * sin, 0.0d,
                        axis.f_82479_ * sin + axis.f_82481_ * cos);
                Vec3 candidate = targetPoint.m_82549_(aimed.m_82490_(gap + lift));
                // Candidates more than 4 blocks from the initiator are skipped, which bounds how
                // far the snap can move it.
                if (candidate.m_82554_(initiatorPos) > 4.0d) {
                    continue;
                }
                if (flowArrivalSafe(level, initiator, candidate, targetCenter)) {
                    return candidate;
                }
            }
        }
        // With no candidate, staying put is allowed only within a 2.4 gap and only if the current
        // spot passes the same checks. Null ends the flow as WHIFF_BLOCKED.
        return flowGap(initiator, target) <= 2.4d
                && flowArrivalSafe(level, initiator, initiatorPos, targetCenter) ? initiatorPos : null;
    }

    private static boolean flowArrivalSafe(ServerLevel level, LivingEntity initiator, Vec3 candidate, Vec3 targetCenter) {
        // The initiator's current box is shifted by the offset to the candidate, so the checks use
        // its real size at the new spot.
        AABB box = initiator.m_20191_().m_82383_(candidate.m_82546_(initiator.m_20182_()));
        if (!SpaceTechniqueBounds.origemValida(level, initiator.m_20191_()) ||
                SpaceTechniqueBounds.fora(level, box) ||
                !level.m_6857_().m_61935_(box) ||
                !loadedFlowAabb(level, box) ||
                !level.m_45756_(initiator, box)) {
            return false;
        }
        Vec3 eye = candidate.m_82520_(0.0d, initiator.m_20192_(), 0.0d);
        // The first ray, from the current eye to the candidate eye, keeps the move from passing
        // through colliders. The second, from the candidate eye to the target centre, requires
        // sight of the target. Fluids are ignored by both.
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

    private static void tickFlowCombo(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, long now) {
        // A negative arrivedClock means contact has not happened, so no combo step may run.
        if (session.arrivedClock < 0L) {
            return;
        }
        long elapsed = session.processedClock - session.arrivedClock;
        long nextElapsed = now - session.arrivedClock;
        // Liveness is rechecked before every step, because a step applied earlier in the same tick
        // can kill either side.
        for (FlowRules.Step step : FlowRules.due(elapsed, nextElapsed)) {
            if (!initiator.m_6084_() || !target.m_6084_()) {
                endFlow(server, session, initiator.m_6084_() ? FlowRules.Exit.TARGET_DEAD : FlowRules.Exit.ATTACKER_DEAD);
                return;
            }
            // The clock is advanced to the step's own time before the step is applied, so a step
            // that closes the session leaves the clock at that step.
            session.processedClock = session.arrivedClock + step.at();
            if (!applyFlowStep(server, level, session, initiator, target, step) || session.closed) {
                return;
            }
        }
        session.processedClock = now;
        // Both anchors are reapplied every tick after the steps, including after a HIT step moved
        // the target's anchor.
        freezeAt(initiator, session.firstAnchor, target);
        freezeAt(target, session.secondAnchor, null);
    }

    private static boolean applyFlowStep(MinecraftServer server, ServerLevel level, FlowSession session,
            LivingEntity initiator, LivingEntity target, FlowRules.Step step) {
        long processedBeforeStep = session.arrivedClock + step.at();
        switch (step.cue()) {
            case BEAT -> performFlowBeat(level, session, initiator, target, processedBeforeStep);
            case HIT -> {
                // The authorised beat is set before damage is applied, so the damage call can
                // match it to this hit.
                session.damageAuthorizationBeat = step.beat();
                if (!flowDamage(session, initiator, target, 0.05d)) {
                    endFlow(server, session, FlowRules.Exit.ERROR);
                    return false;
                }
                if (session.closed) {
                    return false;
                }
                FlowPresentation.hit(session.presentation, initiator, target, step.beat());
                // Only the first hit lifts the target's anchor; later hits keep the lifted one.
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
                // Set only if the reposition did not close the session. endFlow reads it to decide
                // whether a LAUNCHED exit counts as a finisher.
                session.finisherApplied = true;
                FlowPresentation.finish(session.presentation, initiator, target);
            }
            case LAUNCH -> {
                // The launch authorises the final hit count and clears the authorisation on both
                // the failure and the success path, so no authorised beat survives the session.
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

    private static void endFlow(MinecraftServer server, FlowSession session, FlowRules.Exit exit) {
        // Repeated calls are ignored once closed. The first exit is kept in session.exit, but the
        // finisher flag below uses this call's exit.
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

    public static void syncGrabPoseTo(LivingEntity entity, ServerPlayer player) {
        GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
        // Only the holder's own entry is synced; a session reached under any other UUID is
        // skipped.
        if (session == null || session.closed || !session.connected || !session.holder.equals(entity.m_20148_())) {
            return;
        }
        LivingEntity victim = living(player.m_284548_(), session.victim);
        if (victim == null) {
            return;
        }
        int duration = grabMaxTicks();
        // Elapsed ticks are capped at Integer.MAX_VALUE before the int cast, and the result is
        // clamped at 0. A 60-tick grab that is 15 ticks old sends 45.
        int remaining = Math.max(0, duration - (int) Math.min(Integer.MAX_VALUE,
                player.m_284548_().m_46467_() - session.startedAt));
        NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(entity.m_19879_(), victim.m_19879_(),
                ChampionsCombatStateS2C.Kind.GRAB,
                ChampionsCombatStateS2C.Phase.HOLD, remaining, session.id), player);
        NetworkHandler.sendToPlayer(new GrabPresentationS2C(entity.m_19879_(), victim.m_19879_(), session.id,
                GrabPresentationS2C.Event.CATCH, -1, entity.m_146908_()), player);
    }

    private static void tickGrab(MinecraftServer server, GrabSession session) {
        // A session that is no longer the holder's current entry is stale and is not ticked.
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
        // Verbose logging runs on the first tick and then every 20 ticks.
        if (ticksSinceStart == 1L || ticksSinceStart % 20L == 0L) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB,
                    "GRAB tick session=%s elapsed=%d holderPos=%s victimPos=%s holderBlocking=%s holderUsing=%s victimBlocking=%s victimUsing=%s strikes=%d charge=%d breakout=%d",
                    session.id, ticksSinceStart, attacker.m_20182_(), victim.m_20182_(), attacker.m_21254_(), attacker.m_6117_(),
                    victim.m_21254_(), victim.m_6117_(), session.strikeCount, session.chargeStartedAt, session.breakout);
        }
        // The base duration is scaled per pair. A base of 60 with a factor of 1.5 gives 90 ticks.
        long grabDuration = Math.round(grabMaxTicks() * LinhagemServico.fatorAgarrao(victim, attacker));
        // A timeout before connection ends the grab. After connection it starts a toss along the
        // holder's look direction at speed 1.05 with 0.12 added upward.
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
        if (!session.connected) {
            int holderBefore = session.lastHolderHurtTime;
            int victimBefore = session.lastVictimHurtTime;
            // Any increase in hurt time since the previous tick counts as an interruption. The
            // baselines are refreshed every tick, so each hit is seen once.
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
            // Movement waits until the configured contact offset, and always waits at least 1
            // tick.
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
            // The victim's box is stored after the contact test, so the next tick tests against
            // this tick's box.
            session.previousVictimBox = victim.m_20191_();
            // Resources are charged on the first tick that actually moves or reaches contact. A
            // grab that never moves costs nothing. Non-players are marked paid without any charge.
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
            // Arriving without contact arms a two-tick grace, with 0 meaning not armed. Arrival at
            // tick 100 waits until tick 102 and then ends the grab if there is still no contact.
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
        // The spin takes priority over the toss; a toss glides for 3 ticks before release.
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
            // Up to 3 failures in a row reuse the last safe anchor. The fourth, or any failure
            // with no anchor yet, ends the grab as a technical failure. The streak resets below on
            // success.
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
        // Strike damage lands 3 ticks after its presentation was sent. The session is rechecked
        // afterward, because the damage can close it.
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
        if (!(attacker instanceof ServerPlayer)) {
            face(attacker, victim);
        }
        face(victim, attacker);
        // Player holders neither auto-face nor auto-strike; only mobs strike on their own.
        if (attacker instanceof ServerPlayer) {
            return;
        }
        // Mob strikes come every 8 ticks, at most 4 per grab, and pause while charging or
        // throwing.
        if (ticksSinceStart <= 0L || ticksSinceStart % 8L != 0L || session.strikeCount >= 4 ||
                session.chargeStartedAt >= 0L || session.throwing()) {
            return;
        }
        session.strikeCount++;
        // Kinds cycle 1 to 4; with at most 4 strikes, the kind equals the strike number.
        int kind = (session.strikeCount - 1) % 4 + 1;
        sendGrabPresentation(attacker, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind, attacker.m_146908_());
        session.pendingStrikeAt = level.m_46467_() + 3L;
        session.pendingStrikeKind = kind;
        sendGrabProgress(level, session);
    }

}
