package com.dragonminez.champions.combat;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * All combat state lives in these maps, keyed by entity UUID. onServerStopping clears every
     * one of them, and clearEntityCombat removes one entity's entries.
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
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }

    private static final class CounterStepState {
        final UUID id, attacker, victim; final ResourceKey<Level> dimension; final long startedAt;
        final Snapshot snapshot; final CombatAttackRequestC2S request; final float reservedStamina;
        final int travelBudget;
        boolean committed, visualStarted; ApproachTerminal terminal; boolean closed;
        CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> d, long n, Snapshot s,
                         CombatAttackRequestC2S r, float reserved, int budget){
            this.id=id; this.attacker=attacker; this.victim=victim; dimension=d; startedAt=n; snapshot=s;
            // The reserved stamina is never negative.
            request=r; reservedStamina=Math.max(0F,reserved);
            // The travel budget is clamped to 8..30. For example, 40 becomes 30 and 3 becomes 8.
            travelBudget=Math.max(8, Math.min(30,budget));
        }
    }

    private static final class RecoveryState {
        final UUID id, entity; final ResourceKey<Level> dimension; final long startedAt;
        final Snapshot snapshot; final int durationTicks;
        Vec3 destination; boolean teleported, reactionRecovery, closed;
        RecoveryState(UUID id,UUID entity,ResourceKey<Level> d,long n,Snapshot s,int duration){
            this.id=id; this.entity=entity; dimension=d; startedAt=n; snapshot=s;
            // Duration is at least one tick, so 0 or a negative value becomes 1.
            durationTicks=Math.max(1,duration);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // The same session can be stored under more than one entity id, so each distinct session
        // is finished once rather than once per key.
        for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) finishFlow(server, session, false);
        for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) finishGrab(server, session, false, null);
        for (PursuitState state : distinct(PURSUITS.values())) finishPursuit(server, state);
        for (CounterStepState state : distinct(COUNTER_STEPS.values())) finishCounterStep(server, state, false);
        for (RecoveryState state : distinct(AIR_RECOVERIES.values())) finishRecovery(server, state);
        // Throws are restored from their snapshots over a copy of the values, and THROWS is only
        // cleared further down, after every restore has run.
        for (ThrowState state : List.copyOf(THROWS.values())) {
            ServerLevel level = server.m_129880_(state.dimension);
            LivingEntity victim = living(level, state.victim);
            // The victim may no longer be in the dimension the throw began in, so the server's
            // player list is searched by UUID as a fallback.
            if (victim == null) victim = server.m_6846_().m_11259_(state.victim);
            restore(victim, state.victimSnapshot, false);
            restoreStatus(victim, state.victimStatusSnapshot);
        }
        // Maps are cleared only after every finish and restore call above, so those calls still
        // see the state they need.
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

    private static void clearEntityCombat(LivingEntity entity) {
        if (entity == null) return;
        MinecraftServer server = entity.m_20194_();
        UUID id = entity.m_20148_();
        ChampionsGrabDebug.server(
                "entity cleanup begin id=%s grab=%s throw=%s launch=%s pursuit=%s recovery=%s blockIntent=%s blockLatch=%s",
                id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id), LAUNCH_WINDOWS.containsKey(id),
                PURSUITS.containsKey(id), AIR_RECOVERIES.containsKey(id), BLOCK_INTENT_UNTIL.containsKey(id),
                BLOCK_RELEASE_REQUIRED.contains(id));
        // END is sent to both sides before the window is removed. If the entity is already gone
        // from the level, it stands in for its own role in the window, and players are then looked
        // up on the server.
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
        // THROWS is keyed by the victim, so only a thrown entity gets its snapshot and status
        // restored here.
        ThrowState thrown = THROWS.remove(id);
        if (thrown != null) {
            restore(entity, thrown.victimSnapshot, false);
            restoreStatus(entity, thrown.victimStatusSnapshot);
        }
        BLOCK_INTENT_UNTIL.remove(id); PENDING_DASH_INTENTS.remove(id);
        BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        BLOCK_RELEASE_REQUIRED.remove(id); BLOCK_INPUT_HELD.remove(id); PARRY_FOLLOWUPS.remove(id);
        COOLDOWN_SYNC_AT.remove(id); COOLDOWN_SYNC_FINGERPRINT.remove(id); COOLDOWN_SYNC_VALUES.remove(id);
        // The second log records what is left after cleanup, so any remaining grab or throw entry
        // shows up here.
        ChampionsGrabDebug.server(
                "entity cleanup complete id=%s grab=%s throw=%s blockIntent=%s blockLatch=%s",
                id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
                BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
    }

    private static boolean basePlayerReady(ServerPlayer player, String skill) {
        if (!ChampionsCombatEligibility.canAct(player)) return false;
        if (ChampionsStagger.blocksOffense(player)) return false;
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_()
                || !player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)
                || ArmasArma.armaDeKi(player)) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats, no created character, being stunned or skill level 0 each refuse the
        // action.
        return data != null && data.getStatus().isHasCreatedCharacter() && !data.getStatus().isStunned()
                && data.getSkills().getSkillLevel(skill) > 0;
    }

    private static LivingEntity target(ServerPlayer source, int id, double range) {
        // A negative id means no hint was sent. A hint that fails validation falls through to the
        // look-ray scan.
        Entity raw = id < 0 ? null : TargetHelper.resolveHittable(TargetHelper.getEntityOrPart(source.m_284548_(), id));
        if (raw instanceof LivingEntity living && isValidTarget(source, living, range)) return living;
        Vec3 begin = source.m_146892_();
        Vec3 look = source.m_20154_().m_82541_();
        Vec3 end = begin.m_82549_(look.m_82490_(range));
        // The search box is swept along the look direction by the range and widened by 1 block.
        // Each candidate box is then widened by 0.35 for the ray test.
        AABB search = source.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0D);
        LivingEntity best = null;
        // Distances are compared squared, and starting at range² keeps only hits within range.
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
     * Grab tries the hinted entity first and falls back to the narrow ray, so it returns null only
     * when both find nothing.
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
        // A near-zero look vector has no direction, so no grab target is picked.
        if (look.m_82556_() < 1.0E-6D) return null;
        look = look.m_82541_();
        Vec3 end = begin.m_82549_(look.m_82490_(range));
        // This ray is narrower than the one in target: boxes are widened by 0.2 instead of 1.0 and
        // 0.35.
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

    private static boolean isValidTarget(ServerPlayer source, LivingEntity target, double range) {
        // Half the wider width widens the allowed distance. For example, widths 0.6 and 1.4 give a
        // margin of 0.7, so with a range of 3.0 the centers may be up to 3.7 apart.
        double extentMargin = Math.max(source.m_20205_(), target.m_20205_()) * 0.5D;
        // The level check compares references, so the target must be in the same level instance.
        return target != source && target.m_6084_() && target.m_9236_() == source.m_9236_()
                && ChampionsInstanceService.canInteract(source, target)
                && (float) Math.sqrt(source.m_20280_(target)) <= range + extentMargin
                && TargetHelper.canAttack(source, target, range + extentMargin)
                && CombatGeometry.hasLineOfSight(source, target);
    }

    private static void clearBlocking(LivingEntity entity, boolean sync) {
        if (entity == null) return;
        if (entity instanceof ServerPlayer player) player.m_5810_();
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            data.getStatus().setBlocking(false);
        });
        // Stats are synced only for players, and only when the caller asks for it.
        if (sync && entity instanceof ServerPlayer player) syncStats(player);
    }

    /**
     * Block input counts as held if any source reports it: the held flag, a live intent window,
     * the entity's own blocking state, or the blocking flag in stats.
     */
    private static boolean isBlockInputHeld(ServerPlayer player) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        if (BLOCK_INPUT_HELD.contains(id)) return true;
        Long intentUntil = BLOCK_INTENT_UNTIL.get(id);
        // The intent window is inclusive: an intent lasting until tick 100 still counts at tick
        // 100.
        if (intentUntil != null && intentUntil >= player.m_9236_().m_46467_()) return true;
        if (player.m_21254_()) return true;
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isBlocking()).orElse(false);
    }

    /**
     * A grabbed victim also loses ki charging and action charging, so it cannot block or charge
     * while held.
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

    private static void attachGrabVictim(GrabSession session, LivingEntity holder, LivingEntity victim, Vec3 anchor) {
        if (holder == null || victim == null || anchor == null) return;
        // Gravity is off, physics is off and fall distance is reset while held, so no fall damage
        // builds up. Mob navigation is stopped so pathing does not pull against the anchor.
        victim.m_20242_(true); victim.f_19794_ = true; victim.f_19789_ = 0F;
        if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
        Vec3 hold_velocity = holderTickVelocity(session, holder);
        if (victim instanceof ServerPlayer player) {
            // Players follow the holder by velocity; a teleport is sent only when needed.
            player.m_20256_(hold_velocity);
            double drift = CombatGeometry.point(player, player.m_20182_(), anchor).m_82554_(player.m_20182_());
            long now = player.m_284548_().m_46467_();
            // Long.MIN_VALUE marks a session that has never corrected its victim. With no session
            // this is false.
            boolean initial_attach = session != null && session.lastVictimCorrectionAt == Long.MIN_VALUE;
            boolean exceeds_tolerance = drift > GrabAttachmentPolicy.playerDriftTolerance(hold_velocity.m_82553_());
            // Without a session there is no rate limit, and a teleport can happen on every call.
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
                // Velocity is set again after the teleport so the player keeps following the
                // holder.
                player.m_20256_(hold_velocity);
                if (session != null) session.lastVictimCorrectionAt = now;
                ChampionsGrabDebug.server(
                        "GRAB victim snap session=%s drift=%.3f first=%s holderSpeed=%.3f",
                        session == null ? null : session.id, drift, initial_attach, hold_velocity.m_82553_());
            }
        } else {
            // Non-players are placed on the anchor on every call. The impulse flag pushes the new
            // motion to clients.
            victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            victim.m_20256_(hold_velocity); victim.f_19812_ = true;
        }
    }

    private static Vec3 holderTickVelocity(GrabSession session, LivingEntity holder) {
        Vec3 current = holder.m_20182_();
        Vec3 velocity = Vec3.f_82478_;
        if (session != null && session.lastHolderPosition != null) {
            velocity = CombatGeometry.point(holder, session.lastHolderPosition, current)
                    .m_82546_(session.lastHolderPosition);
            // Discard jumps of more than 8 blocks in one tick.
            if (velocity.m_82556_() > 64D) velocity = Vec3.f_82478_;
        } else if (!(holder instanceof ServerPlayer)) velocity = holder.m_20184_();
        // The position is stored on every call, so the velocity is the displacement between
        // consecutive calls.
        if (session != null) session.lastHolderPosition = current;
        // Non-finite components are replaced with zero, so a NaN or infinite displacement never
        // reaches the victim's motion.
        return velocity == null || !Double.isFinite(velocity.f_82479_)
                || !Double.isFinite(velocity.f_82480_) || !Double.isFinite(velocity.f_82481_)
                ? Vec3.f_82478_ : velocity;
    }
}
