package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * After contact, both participants map to the same session.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    /**
     * The values are absolute game-time deadlines. An entry has expired once its deadline is at or
     * below the current time.
     */
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
    /**
     * The arguments are acceleration 0.30, max speed 1.25, standoff 1.30, arrival distance 0.12
     * and max distance 24.0, matching the accessors used in flowApproachParameters.
     */
    private static final ChampionsCombatApproach.Parameters FLOW_APPROACH = new ChampionsCombatApproach.Parameters(
            0.30, 1.25, 1.30, 0.12, 24.0);

    private enum FlowPhase { APPROACH, EXCHANGE, FINISHER }

    /**
     * expiresAt is compared against the game time of the player's current level.
     */
    private static final class PendingDashIntent {
        final UUID player;
        final UUID sourceSession;
        final boolean backwards;
        final ResourceKey<Level> dimension;
        final long capturedAt;
        final long expiresAt;

        PendingDashIntent(UUID player, UUID sourceSession, boolean backwards,
                          ResourceKey<Level> dimension,
                          long capturedAt, long expiresAt) {
            this.player = player;
            this.sourceSession = sourceSession;
            this.backwards = backwards;
            this.dimension = dimension;
            this.capturedAt = capturedAt;
            this.expiresAt = expiresAt;
        }
    }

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
            // entity is not found in any level, the server clock is used instead.
            long now = entity == null ? server.m_129921_()
                    : entity.m_9236_().m_46467_();
            return entry.getValue() <= now;
        });
    }

    private static void cleanupPendingDashIntents(MinecraftServer server) {
        if (server == null || PENDING_DASH_INTENTS.isEmpty()) return;
        for (Map.Entry<UUID, PendingDashIntent> entry
                : new ArrayList<>(PENDING_DASH_INTENTS.entrySet())) {
            PendingDashIntent pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            boolean invalid = player == null || !player.m_6084_()
                    || !pending.dimension.equals(player.m_9236_().m_46472_())
                    || player.m_9236_().m_46467_() > pending.expiresAt;
            // The two-argument remove drops the entry only if it still maps to this exact intent.
            // The loop iterates a copy, so entries can be removed while looping.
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

    private static void sendLaunchEnd(MinecraftServer server, LaunchWindow window) {
        if (server == null || window == null) return;
        ServerLevel level = server.m_129880_(window.dimension);
        LivingEntity attacker = living(level, window.attacker);
        LivingEntity victim = living(level, window.victim);
        // If an entity is not found in the window's dimension, the player list is searched as a
        // fallback, so the end state still reaches a player who has changed dimension.
        if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
        if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
        sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                0, window.id);
    }

    private static boolean guardFlowRegion(MinecraftServer server, FlowSession session) {
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity first = living(level, session.first);
        LivingEntity second = living(level, session.second);
        if (first == null || second == null || ChampionsCombatEligibility.blocksDownedOffense(first)
                || !ChampionsCombatEligibility.canTarget(first, second)) {
            // An exit reason recorded earlier takes priority. The chain only names a cause when
            // none is set yet, checking attacker gone, then target gone, then attacker downed,
            // then ineligible.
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

    private static void tickFlow(MinecraftServer server, FlowSession session) {
        // Only the session stored under the initiator is ticked. A session that has been replaced
        // or removed from FLOW_BY_ENTITY stops here without running guards or exits.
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
            // Both EXCHANGE and FINISHER are driven by the combo timeline. Only APPROACH dashes.
            case EXCHANGE, FINISHER -> tickFlowCombo(server, level, session, first, second, clock);
        }
    }

    private static FlowRules.Status flowStatus(ServerLevel level, FlowSession session, LivingEntity first,
                                               LivingEntity second, long clock) {
        boolean firstPresent = level != null && first != null;
        boolean secondPresent = level != null && second != null;
        boolean same = firstPresent && secondPresent
                && first.m_9236_() == level && second.m_9236_() == level;
        // The distance is infinite unless both entities are in this level.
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

    private static boolean flowAttackerInterrupted(LivingEntity first) {
        return ChampionsStagger.blocksOffense(first)
                || first.m_21023_(MainEffects.STUN.get())
                || ChampionsPostureService.isBroken(first);
    }

    private static void tickFlowDash(MinecraftServer server, ServerLevel level, FlowSession session,
                                     LivingEntity first, LivingEntity second, long clock) {
        // The standoff is never below 1.30. Two entities 0.6 wide give 0.6 + 0.25 = 0.85, so 1.30
        // is used; two entities 3.0 wide give 3.25.
        double standoff = Math.max(FLOW_APPROACH.standoff(),
                (first.m_20205_() + second.m_20205_()) * 0.5 + 0.25);
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, first,
                second, flowApproachParameters(first), flowDashDestination(standoff));
        double gap = flowGap(first, second);
        boolean sight = CombatGeometry.hasLineOfSight(first, second);
        // BLOCKED and INVALID approach results both count as blocked for the verdict.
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
            // Any remaining verdict ends the flow as lost.
            default -> endFlow(server, session, FlowRules.Exit.WHIFF_LOST);
        }
    }

    private static ChampionsCombatApproach.Destination flowDashDestination(double standoff) {
        ChampionsCombatApproach.Destination centered =
                ChampionsCombatApproach.standoff(standoff);
        return (level, source, target) -> {
            Vec3 point = centered.resolve(level, source, target);
            // A null from the centered destination is passed through unchanged.
            if (point == null) return null;
            // Never aim below the target's feet
            Vec3 feet = CosmosEntityGeometry.nearestPosition(source, target);
            return point.f_82480_ < feet.f_82480_ ? new Vec3(point.f_82479_, feet.f_82480_, point.f_82481_) : point;
        };
    }

    private static ChampionsCombatApproach.Parameters flowApproachParameters(
            LivingEntity entity) {
        // The step count is clamped to 1..3. Players scale only acceleration; other entities also
        // scale top speed. For example, with 3 steps a mob gets 0.90 acceleration and 3.75 max
        // speed, while a player gets 0.90 and 1.25.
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
     * This is the gap between the two boxes, 0 when they overlap and -1 when either entity is
     * missing or they are in different levels. Boxes apart by 1 on x and 1 on y give about 1.41.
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

    private static void connectFlow(MinecraftServer server, ServerLevel level, FlowSession session,
                                    LivingEntity first, LivingEntity second, long clock) {
        long now = level.m_46467_();
        // Order matters here. Resistance is checked before any lock is taken, the partner is
        // locked and bound before an arrival point is searched for, and resources are charged
        // last, so an earlier failure costs the player nothing.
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
        // The partner now maps to the same session as the initiator, so both UUIDs lead to one
        // FlowSession.
        FLOW_BY_ENTITY.put(second.m_20148_(), session);
        // Resources are charged only for ServerPlayer initiators, so only they are marked as paid.
        session.resourcesPaid = first instanceof ServerPlayer;
        session.committed = true;
        ChampionsCombatEngine.commitCooldown(server, session.id,
                now + ConfigManager.getCombatConfig().getChampionsCombat().flowCooldownTicks());
        sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
                ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        // Velocity is cleared before the snap, and the move is skipped when it is 0.01 blocks or
        // less. Players move through CombatTeleport, and other entities are positioned directly.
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
        // Mob navigation is stopped so an active path does not pull the mob off its anchor.
        if (second instanceof Mob mob) mob.m_21573_().m_26573_();

        // Anchors are taken after the snap, so drift is measured from the arrival spot and not
        // from where the dash ended.
        session.firstAnchor = first.m_20182_();
        session.secondAnchor = second.m_20182_();
        session.flowAxis = axis;
        face(first, second);
        freezeAt(first, session.firstAnchor, second);
        freezeAt(second, session.secondAnchor, null);
        FlowPresentation.arrive(session.presentation, first, second,
                session.flowAxis, clock);
        session.arrivedClock = clock;
        // Starting one tick back makes due() cover the window (-1, 0], so a step at offset 0 runs
        // in the tickFlowCombo call at the end of this method instead of waiting for the next
        // tick.
        session.processedClock = clock - 1L;
        enterFlowPhase(session, level, first, second, FlowPhase.EXCHANGE,
                ChampionsCombatStateS2C.Phase.EXCHANGE, 28);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow contact session=%s initiator=%s partner=%s dash=%d snap=%.2f axis=%s",
                session.id, session.first, session.second, clock - session.startedClock, snap, axis);
        tickFlowCombo(server, level, session, first, second, clock);
    }

    private static Vec3 flowArrivalAxis(FlowSession session, LivingEntity first, LivingEntity second) {
        Vec3 current = horizontalUnit(CosmosEntityGeometry.delta(second, first));
        Vec3 dash = session.dashAxis;
        // With no horizontal offset to the target, the dash axis is used, or +Z if there is no
        // dash axis.
        if (current == null) return dash != null ? dash : new Vec3(0.0, 0.0, 1.0);
        // Keep the dash direction when the current axis no longer points the same way
        return dash != null && !(current.m_82526_(dash) > 0.0) ? dash : current;
    }

    private static Vec3 flowArrivalPoint(ServerLevel level, LivingEntity first,
                                         LivingEntity second, Vec3 axis) {
        Vec3 feet = CosmosEntityGeometry.nearestPosition(first, second);
        Vec3 center = CosmosEntityGeometry.nearestBox(first, second).m_82399_();
        double standoff = Math.max(1.3, (first.m_20205_() + second.m_20205_()) * 0.5 + 0.25);
        Vec3 here = first.m_20182_();
        // Candidates go at standoff, then standoff + 0.35, each tried straight along the axis and
        // then rotated 25 degrees either way in the horizontal plane. Any candidate more than 4
        // blocks from the current position is skipped.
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
        // If no candidate works, the initiator stays where it is, but only when the boxes are
        // within 2.4 blocks and the current spot passes the same checks. Otherwise the result is
        // null.
        return flowGap(first, second) <= 2.4
                && flowArrivalSafe(level, first, here, center) ? here : null;
    }

    private static boolean flowArrivalSafe(ServerLevel level, LivingEntity first,
                                           Vec3 point, Vec3 targetCenter) {
        // The initiator's box is shifted to the candidate and must stay within build height,
        // inside the world border, in loaded chunks and free of collisions.
        AABB moved = first.m_20191_().m_82383_(point.m_82546_(first.m_20182_()));
        if (moved.f_82289_ < level.m_141937_() || moved.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61935_(moved) || !loadedFlowAabb(level, moved)
                || !level.m_45756_(first, moved)) {
            return false;
        }
        Vec3 eye = point.m_82520_(0.0, first.m_20192_(), 0.0);
        // Two block-only rays, both ignoring fluids, must be clear: one from the current eye to
        // the new eye, and one from the new eye to the target's center.
        if (level.m_45547_(new ClipContext(first.m_146892_(), eye,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                first)).m_6662_() != HitResult.Type.MISS) return false;
        return level.m_45547_(new ClipContext(eye, targetCenter,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, first)).m_6662_()
                == HitResult.Type.MISS;
    }

    private static void tickFlowCombo(MinecraftServer server, ServerLevel level,
                                      FlowSession session, LivingEntity first,
                                      LivingEntity second, long clock) {
        // Nothing runs before contact sets arrivedClock.
        if (session.arrivedClock < 0L) return;
        for (FlowRules.Step step : FlowRules.due(session.processedClock - session.arrivedClock,
                clock - session.arrivedClock)) {
            // Both entities are checked for life before every step. If both are dead, the exit is
            // reported as ATTACKER_DEAD.
            if (!first.m_6084_() || !second.m_6084_()) {
                endFlow(server, session, first.m_6084_()
                        ? FlowRules.Exit.TARGET_DEAD : FlowRules.Exit.ATTACKER_DEAD);
                return;
            }
            // processedClock advances one step at a time, so if a step ends or closes the session,
            // the steps after it stay unprocessed rather than being marked done.
            session.processedClock = session.arrivedClock + step.at();
            if (!applyFlowStep(server, level, session, first, second, step) || session.closed) return;
        }
        // After the due steps run, both entities are pinned back to their anchors for this tick.
        session.processedClock = clock;
        freezeAt(first, session.firstAnchor, second);
        freezeAt(second, session.secondAnchor, null);
    }

}
