package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private enum FlowPhase {
        APPROACH,
        EXCHANGE,
        FINISHER
    }

    /**
     * Keyed by entity UUID. Both participants of a session map to the same session object.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
    private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();

    /**
     * In-flight state of a thrown victim, keyed in THROWS by victim UUID, until impact, landing,
     * timeout or an invalid participant ends it.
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

        ThrowState(
            UUID victim,
            UUID holder,
            ResourceKey<Level> dimension,
            long startedAt,
            Vec3 previous,
            Snapshot victimSnapshot,
            CombatStatusSnapshot victimStatusSnapshot,
            UUID sessionId
        ) {
            this.victim = victim;
            this.holder = holder;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.previous = previous;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // sessionId is never null after construction; a null argument becomes a fixed UUID.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }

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
            // The first exchange beat is due on the tick the phase starts.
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

    private static boolean performFlowBeat(ServerLevel level, FlowSession session, LivingEntity first, LivingEntity second, long gameTime) {
        // A flow has at most five beats. The counter increments before the region guard, so a beat
        // that fails the guard still counts.
        if (session == null || session.closed || session.hits >= 5) return false;
        session.hits++;
        // Only later beats reposition the pair; only the first beat turns the attacker to face the
        // target.
        if (session.hits > 1) {
            repositionFlow(level, first, second, session.hits);
        }
        if (!guardFlowRegion(level.m_7654_(), session)) return false;
        if (session.hits == 1) face(first, second);
        FlowPresentation.beat(session.presentation, first, second, session.hits, gameTime);
        session.nextBeatAt = FlowCadencePolicy.nextBeatTick(gameTime);
        return true;
    }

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
        if (holder == null || !ChampionsCombatEligibility.canTarget(holder, victim) || !AgarraoImunidade.podeSerAgarrado(victim)) {
            THROWS.remove(state.victim);
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.END, 0, state.sessionId);
            sendGrabPresentation(holder, victim, state.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
            return;
        }
        Vec3 current = CombatGeometry.point(victim, state.previous, victim.m_20182_());
        // This 45-tick limit matches the THROW duration sent when the throw starts. A timed-out
        // throw deals no damage, plays no sound and ends with END rather than IMPACT.
        boolean timedOut = level.m_46467_() - state.startedAt > 45L;
        HitResult block = level.m_45547_(new ClipContext(state.previous, current, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, victim));
        LivingEntity bystander = firstCollision(level, victim, holder, state.previous, current);
        // A bystander the holder may not target is treated as no collision, so it neither stops
        // the flight nor takes splash damage.
        if (bystander != null && !ChampionsCombatEligibility.canTarget(holder, bystander)) bystander = null;
        // The victim keeps flying only while nothing has been hit, no eligible bystander was met,
        // 45 ticks have not passed and it is still airborne. Advancing previous makes the next
        // sweep start where this one ended.
        if (block.m_6662_() == HitResult.Type.MISS && bystander == null && !timedOut && !victim.m_20096_()) {
            state.previous = current;
            return;
        }
        if (!timedOut && holder != null) {
            BigDecimal primary = exactAttackDamage(holder, victim);
            // The exact path runs only when both exact attack damage and exact health are
            // available for the victim. In that path a bystander without exact health takes no
            // splash at all.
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
                }
            } else {
                // Fallback path: an attack of 3 gives max(1, 0.54) = 1 to the victim and 0.6 to
                // any bystander.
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

    private static void finishFlow(MinecraftServer server, FlowSession session, boolean launched) {
        if (session == null || session.closed) return;
        // Setting closed first makes repeated calls no-ops, so teardown runs at most once per
        // session.
        session.closed = true;
        FLOW_BY_ENTITY.remove(session.first, session);
        FLOW_BY_ENTITY.remove(session.second, session);
        ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
        LivingEntity first = participant(server, level, session.first);
        LivingEntity second = participant(server, level, session.second);
        if (session.exit == null) {
            // An exit already chosen is kept. Otherwise precedence is launched, then target dead,
            // then attacker dead, then cleanup.
            session.exit = launched ? FlowRules.Exit.LAUNCHED
                : second != null && !second.m_6084_() ? FlowRules.Exit.TARGET_DEAD
                : first != null && !first.m_6084_() ? FlowRules.Exit.ATTACKER_DEAD
                : FlowRules.Exit.CLEANUP;
        }
        boolean launchedHit = session.contact;
        boolean sameLevel = first != null && second != null && first.m_9236_() == second.m_9236_();
        if (first != null) sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        if (!session.restored) {
            session.restored = true;
            // Snapshots are restored only while the coordinator still assigns the entity to this
            // session, so a newer session's state is not overwritten.
            if (ChampionsCombatCoordinator.owns(session.first, session.id)) {
                restore(first, session.firstSnapshot, false);
                // With contact the attacker stops dead; without it the attacker keeps a quarter of
                // its current velocity.
                if (first != null) first.m_20256_(launchedHit ? Vec3.f_82478_ : first.m_20184_().m_82490_(0.25D));
            }
            // The target was only taken over if contact was made, so only then is its snapshot
            // restored.
            if (launchedHit && ChampionsCombatCoordinator.owns(session.second, session.id)) {
                restore(second, session.secondSnapshot, false);
                if (second != null) second.m_20256_(Vec3.f_82478_);
            }
        }
        ChampionsCombatCoordinator.releaseSession(session.id);
        // Launching requires that both participants resolved in the same level, which also
        // guarantees neither is null below.
        if (launched && sameLevel && launchedHit) {
            second.m_20256_(FlowPresentation.launch(session.presentation, first, second));
            second.m_183634_();
            second.f_19812_ = true;
            if (second instanceof ServerPlayer player) player.f_19864_ = true;
        }
        sendState(first, launchedHit ? second : null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.END, 0, session.id);
        FlowPresentation.end(session.presentation, level, first, second, launched && sameLevel && launchedHit, FlowRules.exitCue(session.exit, launchedHit));
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // Time falls back from the session level, then the server's main level, then the session
        // start.
        long gameTime = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
        // Cooldown and target resistance apply only to committed flows.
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
        // Read before closed is set, because everything below branches on whether the grab ever
        // connected.
        boolean established = session.connected;
        session.closed = true;
        // The two-argument remove drops a mapping only if it still points at this session, so a
        // newer session for the same entity survives.
        GRAB_BY_ENTITY.remove(session.holder, session);
        GRAB_BY_ENTITY.remove(session.victim, session);
        ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
        LivingEntity holder = participant(server, level, session.holder);
        LivingEntity victim = participant(server, level, session.victim);
        if (established) LinhagemServico.agarraoAcabou(holder, victim, thrown, breakout);
        if (holder != null) sendApproachState(holder, session.id, ChampionsCombatApproachStateS2C.Presentation.GRAB, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        // If the holder is still pressing block when an established grab ends, blocking stays
        // latched off until the input is released. It also cannot reactivate within three ticks of
        // the current server tick. Otherwise the held input would reopen a block the moment the
        // grab closed.
        boolean blockingHeldAtFinish = established
            && holder instanceof ServerPlayer player
            && isBlockInputHeld(player);
        if (holder instanceof ServerPlayer player) {
            if (blockingHeldAtFinish) BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
            else BLOCK_RELEASE_REQUIRED.remove(player.m_20148_());
        }
        // This runs after the latch is recorded so clearing the block state cannot be mistaken for
        // a release.
        clearBlocking(holder, true);
        if (holder instanceof ServerPlayer player) {
            if (blockingHeldAtFinish) {
                long mustOpen = player.f_8924_.m_129921_() + 3L;
                BLOCK_REACTIVATION_NOT_BEFORE.put(player.m_20148_(), mustOpen);
            } else {
                BLOCK_REACTIVATION_NOT_BEFORE.remove(player.m_20148_());
            }
        }
        if (ChampionsCombatCoordinator.owns(session.holder, session.id)) restore(holder, session.holderSnapshot, !established);
        // A thrown victim is not restored here. Its snapshots are handed to the ThrowState built
        // below, and tickThrow restores them when the flight ends.
        if (!thrown && ChampionsCombatCoordinator.owns(session.victim, session.id)) {
            restore(victim, session.victimSnapshot, true);
            restoreStatus(victim, session.victimStatusSnapshot);
        }
        // A technical failure refunds the full reservation once, guarded by resourcesRefunded. A
        // grab that never connected refunds half, except when the player's abilities flag checked
        // here is set.
        if (session.technicalFailure && holder instanceof ServerPlayer player && session.resourcesPaid && !session.resourcesRefunded) {
            refundResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null), session.reservedStamina, session.reservedEnergy);
            session.resourcesRefunded = true;
        } else if (!established && holder instanceof ServerPlayer player && session.resourcesPaid && !player.m_150110_().f_35937_) {
            refundResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null), session.reservedStamina * 0.5F, session.reservedEnergy * 0.5F);
        }
        ChampionsCombatCoordinator.releaseSession(session.id);
        if (thrown && victim != null && throwVelocity != null) {
            victim.m_20242_(false);
            victim.f_19794_ = false;
            victim.m_20256_(throwVelocity);
            victim.f_19812_ = true;
            if (level != null) {
                // A ThrowState is only tracked when the level resolves. Without it the victim is
                // launched but never restored by tickThrow.
                THROWS.put(
                    victim.m_20148_(),
                    new ThrowState(victim.m_20148_(), session.holder, session.dimension, level.m_46467_(), victim.m_20182_(), session.victimSnapshot, session.victimStatusSnapshot, session.id)
                );
            }
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.THROW, 45, session.id);
            // Yaw is atan2(-x, z) converted from radians to degrees (the constant is 180/π). A
            // velocity of (0, 0, 1) gives 0°, and (-1, 0, 0) gives 90°.
            float throwYaw = (float)(Mth.m_14136_(-throwVelocity.f_82479_, throwVelocity.f_82481_) * 57.2957763671875);
            sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.RELEASE, 0, throwYaw);
        } else {
            sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.END, 0, session.id);
            // A breakout sends no END presentation; the separation push below handles that case.
            if (!breakout) sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        long endTime = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // Technical failures and unconnected grabs start no cooldown. In that case the engine
        // cooldown is committed at the end of this method instead.
        int cooldown = session.technicalFailure || !established ? 0 : breakout ? config.grabBreakoutCooldownTicks() : config.grabCooldownTicks();
        if (holder != null && cooldown > 0) ChampionsCombatCooldowns.start(holder, "ChampionsCombatGrab", cooldown, GRAB_COOLDOWN, endTime);
        if (victim != null && established) ChampionsCombatCooldowns.start(victim, "ChampionsGrabResistance", config.grabTargetResistanceTicks(), GRAB_RESISTANCE, endTime);
        // After a technical failure the holder gets a fixed 10-tick recovery instead of the
        // configured one.
        if (holder != null && (established || session.technicalFailure)) applyControlRecovery(holder, session.technicalFailure ? 10 : config.controlRecoveryTicks());
        if (victim != null && (thrown || breakout)) applyControlRecovery(victim, config.controlRecoveryTicks());
        syncCombatStatus(server, session.holder);
        syncCombatStatus(server, session.victim);
        if (breakout && holder != null && victim != null) {
            Vec3 separation = CosmosEntityGeometry.delta(holder, victim);
            // A near-zero separation cannot be normalized, so the holder's look vector is used as
            // the push axis.
            if (separation.m_82556_() < 1.0E-6D) separation = holder.m_20154_();
            Vec3 away = separation.m_82541_();
            // The holder is pushed 0.7 back with a 0.12 lift, and the victim 0.85 away with a 0.42
            // lift.
            holder.m_20256_(away.m_82490_(-0.7D).m_82520_(0.0D, 0.12D, 0.0D));
            victim.m_20256_(away.m_82490_(0.85D).m_82520_(0.0D, 0.42D, 0.0D));
            holder.f_19812_ = true;
            victim.f_19812_ = true;
        } else if (thrown && holder != null && victim != null && victim.m_6084_()) {
            openPursuitWindow(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, session.id);
        }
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
        // The input sequence, block intent, dash intent and block latch are cleared only on
        // logout, not on death.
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
}
