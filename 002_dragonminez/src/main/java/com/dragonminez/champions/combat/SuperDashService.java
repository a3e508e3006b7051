/*
 * Runs the Super Dash combat move on the server for players and NPCs. A request checks the user,
 * picks a target, plans a straight, arcing or blind-side route, pays stamina, claims a
 * ChampionsCombatCoordinator session, opens a ChampionsCombatEngine session and stores a Dash in
 * DASHES. Each server tick then advances every dash in one of two ways: a tick-local windup,
 * travel and impact loop, or, when prepararV2 has filled estado, a batch of SuperDashRegras steps
 * whose events this class turns into damage, sounds, network scenes and threats. Two dashes aimed
 * at each other become a scored ClashHold contest or simply pass. finish and finishClash undo the
 * movement overrides, release the session, start cooldowns and complete the engine session.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.superdash.SuperDashCena;
import com.dragonminez.champions.combat.superdash.SuperDashRegras;
import com.dragonminez.champions.combat.superdash.SuperDashVoo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.SuperDashFeedbackS2C;
import com.dragonminez.champions.network.SuperDashStateS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SuperDashV2Config;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SuperDashService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One active Dash per source entity id. Tick code compares DASHES.get(source) with the Dash it
     * holds by identity, so removing or replacing the entry stops the old dash from ticking again.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    /**
     * Ids of sources that landed a hit during their current dash. finish removes the id and uses
     * its presence to choose the contact or whiff cooldown and to decide whether to report a
     * SUPER_DASH combat error.
     */
    private static final Set<UUID> DASH_IMPACTED = new HashSet<>();
    /**
     * Each ClashHold is stored twice, once under each participant's id, so either side can look it
     * up. That is why the tick and shutdown loops put the values into a LinkedHashSet before
     * iterating.
     */
    private static final Map<UUID, ClashHold> CLASHES = new HashMap<>();
    /**
     * End tick of each entity's Super Dash cooldown, kept through ChampionsCombatCooldowns.
     * onServerTick drops entries every 20 server ticks once they have expired or the entity can no
     * longer be found.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * The tick-local path holds the source still for the first 10 ticks after startedAt; on
     * elapsed == 10 it moves the engine session to TRAVEL and plays the comet sound.
     */
    private static final int WINDUP_TICKS = 10;
    /**
     * Hard limit for the tick-local path. Minus the 10 windup ticks it leaves 48 travel ticks,
     * which at the 2.65 blocks-per-tick step cap is at most about 127 blocks.
     */
    private static final int MAX_DASH_TICKS = 58;
    /**
     * Used for the candidate search box, target validity, the aim ray length and the NPC range
     * check. Distances are compared as the float-cast square root of the squared distance.
     */
    private static final double MAX_DISTANCE = 104.0;
    /**
     * Amount the target's collision box is inflated by before contact tests on a straight or
     * arcing dash.
     */
    private static final double IMPACT_RADIUS = 2.4;
    /**
     * Blind-side dashes overshoot the target's eye by 1.85 blocks, so they use a wider contact box
     * than other modes.
     */
    private static final double BLIND_SIDE_IMPACT_RADIUS = 2.8;
    /**
     * Upper bound on how far short of the target's eye directStandoff ends the straight route that
     * directRouteClear checks.
     */
    private static final double STANDOFF_RADIUS = 2.15;

    /**
     * Float stamina cost: the larger of the flat cost and percent times max stamina, plus the
     * hard-launch extra percent. Example: flat 20, max 500, percent 0.05 gives max(20, 25) = 25; a
     * hard launch with 0.04 extra adds 20, for 45. Missing data returns Float.MAX_VALUE, so
     * payment cannot succeed.
     */
    private static float superDashStaminaCost(StatsData data, CombatConfig.ChampionsCombatConfig cfg, boolean hardLaunch) {
        if (data == null || cfg == null) return Float.MAX_VALUE;
        double cost = Math.max(cfg.superDashStaminaCost(),
                data.getMaxStamina() * cfg.superDashStaminaCostPercent());
        if (hardLaunch) {
            cost += data.getMaxStamina() * cfg.superDashHardExtraStaminaPercent();
        }
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D, cost));
    }

    /**
     * BigDecimal version of the same formula for exact-health entities. A negative flat cost
     * counts as zero, non-finite or non-positive percentages count as zero through
     * finiteCoefficient, and if ExactNumericPolicy rejects the result the cost is zero instead of
     * an exception.
     */
    private static BigDecimal superDashStaminaCostExact(StatsData data,
                                                        CombatConfig.ChampionsCombatConfig cfg,
                                                        boolean hardLaunch) {
        if (data == null || cfg == null) return BigDecimal.ZERO;
        BigDecimal base = BigDecimal.valueOf(Math.max(0.0D, cfg.superDashStaminaCost()));
        BigDecimal percent = data.getMaxStaminaExact()
                .multiply(finiteCoefficient(cfg.superDashStaminaCostPercent()));
        BigDecimal cost = base.max(percent);
        if (hardLaunch) {
            cost = cost.add(data.getMaxStaminaExact()
                    .multiply(finiteCoefficient(cfg.superDashHardExtraStaminaPercent())));
        }
        try {
            return ExactNumericPolicy.normalizeComputedDecimal(cost.max(BigDecimal.ZERO));
        } catch (IllegalArgumentException ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Turns a config multiplier into a BigDecimal, mapping NaN, infinities, zero and negatives to
     * zero so BigDecimal.valueOf never sees a non-finite value.
     */
    private static BigDecimal finiteCoefficient(double value) {
        return Double.isFinite(value) && value > 0.0D
                ? BigDecimal.valueOf(value) : BigDecimal.ZERO;
    }

    /**
     * Cooldown after a dash ends. A whiff always uses the whiff cooldown, whatever hardLaunch is.
     * Contact picks the hard or contact cooldown. Without a config it falls back to 80 ticks after
     * contact and 50 after a whiff.
     */
    private static int cooldownFor(CombatConfig.ChampionsCombatConfig cfg, boolean hardLaunch, boolean impacted) {
        if (cfg == null) return impacted ? 80 : 50;
        if (!impacted) return cfg.superDashWhiffCooldownTicks();
        return hardLaunch ? cfg.superDashHardCooldownTicks() : cfg.superDashContactCooldownTicks();
    }

    private SuperDashService() {
    }

    /**
     * True while the entity owns a running dash or sits in an open clash. ocupado and cortaVoo add
     * the exposure window on top of this.
     */
    public static boolean isActive(Entity entity) {
        return entity != null
                && (DASHES.containsKey(entity.m_20148_()) || CLASHES.containsKey(entity.m_20148_()));
    }

    public static void clearStaleState(LivingEntity entity) {
        clearEntity(entity);
    }

    public static void request(ServerPlayer source, int targetId, SuperDashMode requestedMode) {
        request(source, targetId, requestedMode, false);
    }

    /**
     * Order matters here: all cheap checks and the route check run before the coordinator session
     * is taken and stamina is paid. Every failure after that point gives back what was already
     * taken, and each refusal sends a SuperDashFeedbackS2C reason to the player.
     */
    public static void request(ServerPlayer source, int targetId, SuperDashMode requestedMode, boolean hardLaunch) {
        // hardLaunch is dropped only when v2() is enabled and SuperDashVoo.buscaVoando reports the
        // source. With v2() disabled, the request keeps its hardLaunch value.
        hardLaunch = hardLaunch && (!v2().enabled() || !SuperDashVoo.buscaVoando(source));
        if (ChampionsStagger.blocksOffense(source)) {
            reject(source, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        // The source must be present and pass four entity-state checks. Any failure here is
        // reported as UNAVAILABLE, not as a target or cooldown problem.
        if (source == null || !source.m_6084_() || source.m_5833_() || source.m_20159_()
                || source.m_5803_()) {
            reject(source, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // A missing mode falls back to STRAIGHT, so the skill checks below always have a mode to
        // test.
        SuperDashMode mode = requestedMode == null ? SuperDashMode.STRAIGHT : requestedMode;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, source).orElse(null);
        // Skill level 1 of "superdash" unlocks every mode except blind side, which needs level 2.
        // The feature flag, a created character and not being stunned are also required.
        if (!cfg.superDashEnabled()
                || stats == null
                || !stats.getStatus().isHasCreatedCharacter()
                || stats.getStatus().isStunned()
                || stats.getSkills().getSkillLevel("superdash") < 1
                || mode.isBlindSide() && stats.getSkills().getSkillLevel("superdash") < 2) {
            reject(source, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // Only an already running dash is reported as BUSY. A busy coordinator, the stats
        // "DashActive" cooldown, an open exposure window and a running Super Dash cooldown are all
        // reported to the player as COOLDOWN.
        long now = source.m_9236_().m_46467_();
        if (DASHES.containsKey(source.m_20148_())
                || ChampionsCombatCoordinator.isBusy(source.m_20148_())
                || dataHasNativeDashCooldown(stats)
                || exposto(source)
                || ChampionsCombatCooldowns.remaining(source, "ChampionsSuperDash", COOLDOWNS, now) > 0) {
            reject(source, DASHES.containsKey(source.m_20148_())
                    ? SuperDashFeedbackS2C.Reason.BUSY
                    : SuperDashFeedbackS2C.Reason.COOLDOWN);
            return;
        }

        // resolveTarget returns the entity or a reason. The region rule is checked again here
        // because it can refuse a target even when the requested id matched.
        TargetResolution resolution = resolveTarget(source, targetId, mode);
        LivingEntity target = resolution.target();
        if (target == null || !ChampionsRegionApi.isCombatAllowed(source, target)) {
            reject(source, target == null ? resolution.failure() : SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        Vec3 origin = source.m_146892_();
        // destination runs here with its result discarded. The arc and straight checks below each
        // compute their own end point.
        destination(origin, source, target, mode);
        ArcRoute arcRoute = null;
        // Arc modes need planArc to find a clear curve. Every other mode needs the straight line
        // to a point just short of the target to be free of blocks and of collisions for the
        // source's box.
        if (mode.usesArc()) {
            arcRoute = planArc((ServerLevel) source.m_9236_(), source, target, mode);
            if (arcRoute == null) {
                reject(source, SuperDashFeedbackS2C.Reason.ROUTE_BLOCKED);
                return;
            }
        } else {
            Vec3 directDestination = directStandoff(origin, source, target);
            if (!directRouteClear((ServerLevel) source.m_9236_(), source, directDestination)) {
                reject(source, SuperDashFeedbackS2C.Reason.ROUTE_BLOCKED);
                return;
            }
        }
        // Side comes from the lowest bit of the entity's id, so a given entity always bends its
        // blind-side path toward the same side.
        double side = (source.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        UUID sessionId = UUID.randomUUID();
        // The session is taken only after every refusal that costs nothing. From here on, each
        // failure path must call releaseSession or the source stays marked busy.
        if (!ChampionsCombatCoordinator.tryAcquire(
                source.m_20148_(), ChampionsCombatCoordinator.State.SUPER_DASH, sessionId)) {
            reject(source, SuperDashFeedbackS2C.Reason.BUSY);
            return;
        }
        // Exact-health entities pay the BigDecimal cost. The float value is kept as well, so a
        // refund can use the matching path.
        boolean exactHealth = ChampionsExactHealthService.isExact(source);
        BigDecimal exactStaminaCost = exactHealth
                ? superDashStaminaCostExact(stats, cfg, hardLaunch) : null;
        float staminaCost = exactHealth
                ? ExactNumericPolicy.toFloatSaturated(exactStaminaCost)
                : superDashStaminaCost(stats, cfg, hardLaunch);
        boolean staminaPaid = exactHealth
                ? ChampionsCombatService.consumeStaminaExact(source, exactStaminaCost)
                : ChampionsCombatService.consumeStamina(source, staminaCost);
        if (!staminaPaid) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            reject(source, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // Airborne stun and hit reactions are cleared so they cannot fight the dash's own movement
        // control.
        ChampionsAirborneStun.cancel(source);
        HitReactions.release(source);

        // The Dash keeps the source's current gravity flag, f_19794_ flag and motion so finish can
        // restore them. Player dashes are always created with clashEnabled set to true.
        Dash dash = new Dash(sessionId, source.m_20148_(), target.m_20148_(),
                source.m_9236_().m_46472_(), now, source.m_20068_(), source.f_19794_, source.m_20184_(),
                mode, origin, arcRoute == null ? null : arcRoute.control,
                arcRoute == null ? 0 : arcRoute.travelTicks, side, true, hardLaunch);
        // prepararV2 must run before begin so prazoMotor can size the engine deadline from estado.
        // The final argument to begin makes the engine end the dash through finish.
        prepararV2(dash, source, target, arcRoute);
        if (!ChampionsCombatEngine.begin(source.m_20194_(), sessionId, "dragonminez:super_dash", "WINDUP",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"), target.m_20148_(),
                now, now + prazoMotor(dash), now + cooldownFor(cfg, hardLaunch, false),
                reason -> finish(source, dash))) {
            // The engine refused the session, so it is released and the stamina is refunded. The
            // refund is skipped when the player's f_35937_ ability flag is set, the same flag
            // tickDashV2 treats as criativo.
            ChampionsCombatCoordinator.releaseSession(sessionId);
            if (!source.m_150110_().f_35937_) {
                if (exactHealth) {
                    ChampionsCombatService.refundStaminaExact(source, exactStaminaCost);
                } else {
                    stats.getResources().addStamina(staminaCost);
                }
                NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(source), source);
            }
            reject(source, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // The dash is committed. The source gets no-gravity, f_19794_ cleared and the starting
        // velocity, which is zero unless the SuperDashRegras state starts from flight.
        DASHES.put(source.m_20148_(), dash);
        source.m_20242_(true);
        source.f_19794_ = false;
        source.m_20256_(velocidadeInicial(dash));
        source.f_19812_ = true;
        source.f_19864_ = true;
        face(source, target.m_146892_());
        comecouV2(dash, source, target);
        // The WINDUP packet carries the direction to the target's eye as its movement, so the
        // client can aim the preview before travel starts.
        sendState(source, SuperDashStateS2C.Phase.WINDUP,
                CombatGeometry.point(source, origin, target.m_146892_()).m_82546_(origin));
        ChampionsInstanceService.runScoped(source, () -> source.m_9236_().m_5594_(
                null, source.m_20183_(), MainSounds.AURA_START.get(), SoundSource.PLAYERS, 0.75F, 1.15F));
    }

    /** Inicia um Super Dash de NPC contra o alvo. */
    public static boolean requestNpc(LivingEntity source, LivingEntity target,
                                     SuperDashMode requestedMode, boolean clashEnabled) {
        // NPC variant: no feedback is sent, no stamina is charged, no skill is checked and
        // hardLaunch is always false. It returns false on any refusal and true once the dash is
        // committed.
        if (!ChampionsRegionApi.isCombatAllowed(source, target)) return false;
        CombatConfig.ChampionsCombatConfig cfg =
                ConfigManager.getCombatConfig().getChampionsCombat();
        if (source == null || target == null || !(source.m_9236_() instanceof ServerLevel level)
                || source == target || !source.m_6084_() || !target.m_6084_()
                || source.m_9236_() != target.m_9236_()
                || (float) Math.sqrt(source.m_20280_(target)) > MAX_DISTANCE
                || !cfg.npcAbilitiesEnabled() || !cfg.superDashEnabled()
                || ChampionsCombatCoordinator.isBusy(source.m_20148_())
                || DASHES.containsKey(source.m_20148_())) return false;
        // NPCs share the "ChampionsSuperDash" cooldown map with players, so an NPC cannot chain
        // dashes faster than the whiff cooldown that begin is given.
        long now = level.m_46467_();
        if (ChampionsCombatCooldowns.remaining(source, "ChampionsSuperDash",
                COOLDOWNS, now) > 0) return false;

        SuperDashMode mode = requestedMode == null
                ? SuperDashMode.STRAIGHT : requestedMode;
        Vec3 origin = source.m_146892_();
        // The same route rules as player requests apply: no arc found, or a blocked straight line,
        // refuses the dash before any session is taken.
        ArcRoute route = mode.usesArc()
                ? planArc(level, source, target, mode) : null;
        if (mode.usesArc() && route == null) return false;
        if (!mode.usesArc() && !directRouteClear(level, source,
                directStandoff(origin, source, target))) return false;

        UUID sessionId = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(source.m_20148_(),
                ChampionsCombatCoordinator.State.SUPER_DASH, sessionId)) return false;
        double side = (source.m_20148_().getLeastSignificantBits() & 1L) == 0L
                ? 1.0D : -1.0D;
        ChampionsAirborneStun.cancel(source);
        HitReactions.release(source);
        Dash dash = new Dash(sessionId, source.m_20148_(), target.m_20148_(),
                source.m_9236_().m_46472_(), now, source.m_20068_(), source.f_19794_,
                source.m_20184_(), mode, origin,
                route == null ? null : route.control,
                route == null ? 0 : route.travelTicks, side, clashEnabled, false);
        prepararV2(dash, source, target, route);
        // Nothing was paid, so an engine refusal only needs the session released.
        if (!ChampionsCombatEngine.begin(level.m_7654_(), sessionId,
                "dragonminez:super_dash", "WINDUP",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
                target.m_20148_(), now, now + prazoMotor(dash),
                now + cooldownFor(cfg, false, false), reason -> finish(source, dash))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            return false;
        }
        DASHES.put(source.m_20148_(), dash);
        source.m_20242_(true);
        source.f_19794_ = false;
        source.m_20256_(velocidadeInicial(dash));
        source.f_19812_ = true;
        face(source, target.m_146892_());
        comecouV2(dash, source, target);
        sendState(source, SuperDashStateS2C.Phase.WINDUP,
                CombatGeometry.point(source, origin, target.m_146892_()).m_82546_(origin));
        return true;
    }

    /**
     * A running "DashActive" cooldown in the stats blocks Super Dash as well.
     */
    private static boolean dataHasNativeDashCooldown(StatsData stats) {
        return stats.getCooldowns().hasCooldown("DashActive");
    }

    private static void reject(ServerPlayer source, SuperDashFeedbackS2C.Reason reason) {
        if (source != null) {
            NetworkHandler.sendToPlayer(new SuperDashFeedbackS2C(reason), source);
        }
    }

    /**
     * Target priority: the requested entity if it is well aimed at (dot at least 0.90 with line of
     * sight, or at least 0.82 for blind side with a safe arc); then an ALLY refusal for an
     * unattackable requested entity; the first entity hit by the aim ray; the nearest target
     * within a dot of 0.965; the last attacker within 24 blocks; then the best score of alignment
     * times 2 minus distance over 104.
     */
    private static TargetResolution resolveTarget(ServerPlayer source, int requestedId, SuperDashMode mode) {
        ServerLevel level = source.m_284548_();
        source.m_146892_();
        // Candidates come from the source box grown by MAX_DISTANCE in every direction and then
        // filtered by validCandidate, so the search is a cube and distance is checked again per
        // entity.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                source.m_20191_().m_82400_(MAX_DISTANCE),
                target -> target != source && validCandidate(source, target));
        // A negative id means the client sent no choice. resolveHittable maps a hit entity part to
        // the entity that takes the hit.
        Entity requested = requestedId < 0 ? null : TargetHelper.getEntityOrPart(level, requestedId);
        requested = requested == null ? null : TargetHelper.resolveHittable(requested);
        if (requested instanceof LivingEntity candidate && candidates.contains(candidate)) {
            double requestedAlignment = alignment(source, candidate);
            if (requestedAlignment >= 0.90D && CombatGeometry.hasLineOfSight(source, candidate)) {
                return TargetResolution.accept(candidate);
            }
            if (mode.isBlindSide()
                    && requestedAlignment >= 0.82D
                    && blindRouteSafe(source, candidate)) {
                return TargetResolution.accept(candidate);
            }
        }
        // Reached only when the requested entity was not accepted above. A living entity in range
        // that TargetHelper refuses to let the source attack is reported as ALLY rather than
        // silently replaced by another target.
        if (requested instanceof LivingEntity ally
                && ally.m_9236_() == source.m_9236_()
                && ally.m_6084_()
                && (float) Math.sqrt(source.m_20280_(ally)) <= MAX_DISTANCE
                && !TargetHelper.canAttack(source, ally, MAX_DISTANCE)) {
            return TargetResolution.reject(SuperDashFeedbackS2C.Reason.ALLY);
        }
        // The aim fallbacks only consider candidates that pass the source's m_142582_ check. The
        // last-attacker branch starts from all candidates and applies the same check after
        // choosing.
        List<LivingEntity> visibleCandidates = candidates.stream()
                .filter(source::m_142582_)
                .toList();
        LivingEntity rayTarget = rayTarget(source, visibleCandidates, false);
        if (rayTarget != null) return TargetResolution.accept(rayTarget);
        LivingEntity aimTarget = visibleCandidates.stream()
                .filter(target -> alignment(source, target) >= 0.965D)
                .min(Comparator.comparingDouble(source::m_20280_))
                .orElse(null);
        if (aimTarget != null) return TargetResolution.accept(aimTarget);
        // The persistent int "dmz_last_attacker_id" is compared with the candidates' network ids;
        // a missing key reads as 0.
        int lastAttacker = source.getPersistentData().m_128451_("dmz_last_attacker_id");
        LivingEntity recentTarget = candidates.stream()
                .filter(target -> target.m_19879_() == lastAttacker)
                .filter(target -> source.m_20280_(target) <= 24.0D * 24.0D)
                .findFirst()
                .orElse(null);
        if (recentTarget != null && source.m_142582_(recentTarget)) {
            return TargetResolution.accept(recentTarget);
        }

        // Score example: dot 0.90 at 52 blocks scores 1.8 - 0.5 = 1.3, while dot 0.85 at 10.4
        // blocks scores 1.7 - 0.1 = 1.6 and wins. Below a dot of 0.82 nothing is chosen and the
        // request fails with NO_TARGET.
        LivingEntity best = visibleCandidates.stream()
                .filter(target -> alignment(source, target) >= 0.82D)
                .max(Comparator.comparingDouble(target -> alignment(source, target) * 2.0D
                        - (float) Math.sqrt(source.m_20280_(target)) / MAX_DISTANCE))
                .orElse(null);
        return best == null
                ? TargetResolution.reject(SuperDashFeedbackS2C.Reason.NO_TARGET)
                : TargetResolution.accept(best);
    }

    /**
     * A blind-side request on a less well aimed target is accepted only if the same arc planner
     * the dash uses can find a route.
     */
    private static boolean blindRouteSafe(ServerPlayer source, LivingEntity target) {
        if (!(source.m_9236_() instanceof ServerLevel level)) return false;
        return planArc(level, source, target, SuperDashMode.BLIND_SIDE) != null;
    }

    /**
     * Region, liveness, level, instance, lock and attack rules a target must meet. MastersEntity
     * is never a target, and the distance cap is MAX_DISTANCE, unlike alvoDaViagem, which uses the
     * SuperDashRegras distance.
     */
    private static boolean validCandidate(ServerPlayer source, LivingEntity target) {
        if (!ChampionsRegionApi.isCombatAllowed(source, target)) return false;
        return target.m_6084_()
                && !target.m_5833_()
                && target.m_9236_() == source.m_9236_()
                && ChampionsInstanceService.canInteract(source, target)
                && !(target instanceof MastersEntity)
                && target.m_6087_()
                && !((float) Math.sqrt(source.m_20280_(target)) > MAX_DISTANCE)
                && ChampionsHybridNpcService.isLockable(target)
                && TargetHelper.canAttack(source, target, MAX_DISTANCE);
    }

    /**
     * Cosine between the source's look vector and the line from its eye to the target's nearest
     * position raised by eye height. 1.0 is dead ahead and 0 is square to the side; a target at
     * the eye position counts as 1.0.
     */
    private static double alignment(ServerPlayer source, LivingEntity target) {
        Vec3 to = CosmosEntityGeometry.nearestPosition(source, target)
                .m_82520_(0.0D, target.m_20192_(), 0.0D)
                .m_82546_(source.m_146892_());
        if (to.m_82556_() < 1.0E-8D) return 1.0D;
        return source.m_20154_().m_82541_().m_82526_(to.m_82541_());
    }

    /**
     * Casts a MAX_DISTANCE ray along the look vector, cut at the first block unless ignoreBlocks
     * is set. Each candidate's nearest box is grown by 0.35 and the candidate whose box the ray
     * enters first is returned.
     */
    private static LivingEntity rayTarget(ServerPlayer source, List<LivingEntity> candidates, boolean ignoreBlocks) {
        Vec3 eye = source.m_146892_();
        Vec3 end = eye.m_82549_(source.m_20154_().m_82541_().m_82490_(MAX_DISTANCE));
        if (!ignoreBlocks) {
            BlockHitResult blockHit = source.m_9236_().m_45547_(new ClipContext(
                    eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                end = blockHit.m_82450_();
            }
        }
        Vec3 rayEnd = end;
        return candidates.stream()
                .map(target -> new RayCandidate(target, CosmosEntityGeometry.nearestBox(source, target)
                        .m_82400_(0.35D).m_82371_(eye, rayEnd)))
                .filter(candidate -> candidate.hit().isPresent())
                .min(Comparator.comparingDouble(candidate -> eye.m_82557_(candidate.hit().get())))
                .map(RayCandidate::entity)
                .orElse(null);
    }

    /**
     * Button pulses in a clash contest. A pulse counts only from a participant, in the CONTEST
     * phase, in the clash's dimension, with a sequence above that player's last accepted one, at
     * least 2 ticks after the previous pulse and with fewer than 8 in the last 20 ticks. Each
     * accepted pulse costs 1 stamina and adds one point.
     */
    public static void handleClashPulse(ServerPlayer source, int sequence) {
        if (source == null || sequence <= 0) return;
        ClashHold hold = CLASHES.get(source.m_20148_());
        if (hold == null || hold.closed || hold.phase != ChampionsCombatStateS2C.Phase.CONTEST
                || !source.m_9236_().m_46472_().equals(hold.dimension)
                || sequence <= hold.lastSequence.getOrDefault(source.m_20148_(), 0)
                || !source.m_20148_().equals(hold.first) && !source.m_20148_().equals(hold.second)) {
            return;
        }
        long now = source.m_9236_().m_46467_();
        ArrayDeque<Long> pulses = hold.pulses.computeIfAbsent(
                source.m_20148_(), ignored -> new ArrayDeque<>());
        while (!pulses.isEmpty() && now - pulses.peekFirst() >= 20L) pulses.removeFirst();
        if (pulses.size() >= 8 || !pulses.isEmpty() && now - pulses.peekLast() < 2L) return;
        if (!ChampionsCombatService.consumeStamina(source, 1.0F)) return;
        pulses.addLast(now);
        hold.lastSequence.put(source.m_20148_(), sequence);
        if (source.m_20148_().equals(hold.first)) hold.firstScore++;
        else hold.secondScore++;
        // Progress is resent after every accepted pulse so both sides see the score move at once.
        sendClashProgress(source.m_284548_(), hold);
    }

    /**
     * Sends the scores and the ticks left in the current phase, clamped to 0..1200. The 30 written
     * into the packet matches the 30-tick contest length that beginClash and tickClash use.
     */
    private static void sendClashProgress(ServerLevel level, ClashHold hold) {
        if (level == null || hold == null || hold.closed) return;
        Entity first = level.m_8791_(hold.first);
        Entity second = level.m_8791_(hold.second);
        int firstId = first == null ? -1 : first.m_19879_();
        int secondId = second == null ? -1 : second.m_19879_();
        long remaining = hold.phase == ChampionsCombatStateS2C.Phase.IMPACT
                ? hold.impactEndsAt - level.m_46467_()
                : hold.phase == ChampionsCombatStateS2C.Phase.CONTEST
                ? hold.contestEndsAt - level.m_46467_()
                : hold.resolutionEndsAt - level.m_46467_();
        var packet = new ChampionsCombatProgressS2C(
                hold.sessionId, firstId, secondId,
                ChampionsCombatStateS2C.Kind.DASH_CLASH, hold.phase,
                hold.firstScore, hold.secondScore, 30, 0, 0,
                Math.max(0, (int) Math.min(1200L, remaining)), -1);
        // The first side goes to every tracker and itself. The second side is sent the packet
        // directly only when it is a player, since trackers of the first side already receive it.
        if (first instanceof LivingEntity livingFirst) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, livingFirst);
        }
        if (second instanceof ServerPlayer playerSecond) {
            NetworkHandler.sendToPlayer(packet, playerSecond);
        }
    }

    /**
     * Runs once per server tick at END. Dashes and clashes are iterated over copies because
     * finish, beginClash and finishClash remove entries during the loop.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (Dash dash : List.copyOf(DASHES.values())) {
            // Each dash ticks inside its source's instance scope when the source is found. Any
            // runtime exception is logged and the dash is finished so a failing dash cannot keep
            // its coordinator session.
            try {
                LivingEntity sourceForScope = findLivingEntity(server, dash.source);
                if (sourceForScope == null) {
                    tickDash(server, dash);
                } else {
                    ChampionsInstanceService.runScoped(sourceForScope, () -> tickDash(server, dash));
                }
            } catch (RuntimeException exception) {
                LOGGER.error("[Champions] Super Dash tick exception: source={} target={} session={}",
                        dash.source, dash.target, dash.sessionId, exception);
                ServerLevel sourceLevel = server.m_129880_(dash.dimension);
                Entity resolved = sourceLevel == null ? null : sourceLevel.m_8791_(dash.source);
                if (!(resolved instanceof LivingEntity)) {
                    resolved = server.m_6846_().m_11259_(dash.source);
                }
                finish(resolved instanceof LivingEntity source ? source : null, dash);
            }
        }
        // Clash holds are stored under both ids, so the set removes the duplicate and each hold
        // ticks once per server tick.
        for (ClashHold hold : new LinkedHashSet<>(CLASHES.values())) {
            LivingEntity firstForScope = findLivingEntity(server, hold.first);
            if (firstForScope == null) {
                tickClash(server, hold);
            } else {
                ChampionsInstanceService.runScoped(firstForScope, () -> tickClash(server, hold));
            }
        }
        tickPresas(server);
        // Every 20 server ticks, cooldown entries are dropped when the entity is gone or its level
        // time has passed the stored end tick.
        if (server.m_129921_() % 20 == 0) {
            COOLDOWNS.entrySet().removeIf(entry -> {
                LivingEntity living = findLivingEntity(server, entry.getKey());
                return living == null || entry.getValue() <= living.m_9236_().m_46467_();
            });
        }
    }

    /**
     * Looks up the player list first and then each loaded level, so players are found even after
     * moving to a level other than the dash's own.
     */
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID entityId) {
        if (server == null || entityId == null) return null;
        ServerPlayer player = server.m_6846_().m_11259_(entityId);
        if (player != null) return player;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Tick-local path. The identity check stops a dash that has already been finished or replaced,
     * and a dash with estado is handed to tickDashV2 instead.
     */
    private static void tickDash(MinecraftServer server, Dash dash) {
        if (DASHES.get(dash.source) != dash) return;
        if (dash.estado != null) { tickDashV2(server, dash); return; }
        ServerLevel level = server.m_129880_(dash.dimension);
        Entity sourceEntity = level == null ? null : level.m_8791_(dash.source);
        Entity targetEntity = level == null ? null : level.m_8791_(dash.target);
        // Any broken precondition ends the dash. finish prefers the online player with the
        // source's id, so movement is restored even when the level lookup failed.
        if (!(sourceEntity instanceof LivingEntity source)
                || !(targetEntity instanceof LivingEntity target)
                || !source.m_6084_()
                || !target.m_6084_()
                || source.m_9236_() != target.m_9236_()
                || !ChampionsRegionApi.isCombatAllowed(source, target)
                || (float) Math.sqrt(source.m_20280_(target)) > MAX_DISTANCE
                || source instanceof ServerPlayer player && !validCandidate(player, target)) {
            LivingEntity living = server.m_6846_().m_11259_(dash.source);
            finish(living != null ? living : (sourceEntity instanceof LivingEntity sourceLiving ? sourceLiving : null), dash);
            return;
        }

        // Elapsed ticks since the request. Past 58 the dash ends as a whiff unless it already hit.
        long elapsed = level.m_46467_() - dash.startedAt;
        if (elapsed > MAX_DASH_TICKS) {
            finish(source, dash);
            return;
        }
        // During windup the source is held at zero motion and kept facing the target. The preview
        // vector goes out every tick, and particles every fourth tick.
        if (elapsed < WINDUP_TICKS) {
            source.m_20256_(Vec3.f_82478_);
            source.f_19812_ = true;
            source.f_19864_ = true;
            source.m_183634_();
            face(source, target.m_146892_());
            Vec3 preview = CosmosEntityGeometry.nearestPosition(source, target)
                    .m_82520_(0.0D, target.m_20192_(), 0.0D)
                    .m_82546_(source.m_146892_());
            sendState(source, SuperDashStateS2C.Phase.WINDUP, preview);
            if ((elapsed & 3L) == 0L) {
                level.m_8767_(ParticleTypes.f_123796_,
                        source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.5D,
                        source.m_20189_(), 4, 0.35D, 0.5D, 0.35D, 0.02D);
            }
            return;
        }
        // Exactly at tick 10 the engine phase becomes TRAVEL with a deadline of max(1, 58 - 10 +
        // 20) = 68 ticks ahead, and the comet sound plays once.
        if (elapsed == WINDUP_TICKS) {
            ChampionsCombatEngine.phase(server, dash.sessionId, "TRAVEL",
                    level.m_46467_() + Math.max(1L, MAX_DASH_TICKS - elapsed + 20L));
            level.m_5594_(null, source.m_20183_(),
                    MainSounds.CHAMPIONS_DASH_COMET.get(), SoundSource.PLAYERS, 1.15F, 1.0F);
        }

        // Mutual intent means the target is itself dashing at this source and the two next steps
        // pass close to each other while heading roughly toward each other.
        Dash counter = DASHES.get(target.m_20148_());
        boolean mutualIntent = counter != null
                && counter.target.equals(source.m_20148_())
                && mutuallyDirectedSegments(level, source, target, dash, counter,
                elapsed);
        boolean bothEnabled = counter != null && counter.clashEnabled && dash.clashEnabled;
        double currentDistance = (float) Math.sqrt(source.m_20280_(target));
        // With clash enabled on both dashes, a clash starts within 6.2 blocks. Otherwise the two
        // pass each other within 4.2 blocks. A mutual pair between 4.2 and 6.2 blocks with clash
        // disabled keeps travelling.
        if (mutualIntent && bothEnabled && currentDistance <= 6.2D) {
            beginClash(level, source, target, dash, counter);
            return;
        }
        if (mutualIntent && !bothEnabled && currentDistance <= 4.2D) {
            passEachOther(source, target, dash, counter);
            return;
        }

        // Goal for this tick. An arc dash follows its curve by progress (travelTicks + 1) /
        // arcTravelTicks, capped at 0.98; for example travel tick 4 of 20 samples 5/20 = 0.25.
        // Past the arc it heads straight for the live destination.
        long travelTicks = elapsed - WINDUP_TICKS;
        Vec3 goal;
        if (dash.arcControl != null && travelTicks < dash.arcTravelTicks) {
            Vec3 endpoint = destination(source.m_146892_(), source, target, dash.mode);
            double progress = Math.min(0.98D, (travelTicks + 1.0D) / dash.arcTravelTicks);
            goal = sampleArc(dash.origin, dash.arcControl, endpoint, progress);
        } else if (dash.mode.isBlindSide()) {
            Vec3 blindEnd = destination(source.m_146892_(), source, target, dash.mode);
            Vec3 forward = approachDirection(dash.origin, source, target);
            // Horizontal perpendicular to the approach. The blind-side bend starts at 2.8 blocks
            // and fades to zero over 18 travel ticks; at travel tick 9 it is 2.8 times 0.5, or 1.4
            // blocks, toward dash.side.
            Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            double bend = Math.max(0.0D, 1.0D - travelTicks / 18.0D) * 2.8D * dash.side;
            goal = blindEnd.m_82549_(lateral.m_82490_(bend));
        } else {
            goal = destination(source.m_146892_(), source, target, dash.mode);
        }

        Vec3 sourceEye = source.m_146892_();
        // The goal is mapped relative to the source by CombatGeometry.point before measuring the
        // remaining offset.
        Vec3 aimedGoal = CombatGeometry.point(source, sourceEye, goal);
        Vec3 toGoal = aimedGoal.m_82546_(sourceEye);
        // Already at the goal: impact only if the target box still contains the eye, then finish.
        // A hard launch that still touches a living target opens the pursuit window after finish
        // has released the dash.
        if (toGoal.m_82556_() < 1.0E-5D) {
            if (segmentHitsTarget(sourceEye, sourceEye, target, dash.mode.isBlindSide()
                    ? BLIND_SIDE_IMPACT_RADIUS : IMPACT_RADIUS)) {
                impact(source, target, dash.hardLaunch);
            }
            finish(source, dash);
            if (source.m_6084_() && target.m_6084_() && dash.hardLaunch
                    && segmentHitsTarget(sourceEye, sourceEye, target, dash.mode.isBlindSide()
                    ? BLIND_SIDE_IMPACT_RADIUS : IMPACT_RADIUS)) {
                ChampionsCombatService.openPursuitWindow(
                        source, target, ChampionsCombatStateS2C.Kind.SUPER_DASH, dash.sessionId);
            }
            return;
        }
        // Movement is capped at 2.65 blocks per tick along the line to the goal.
        double step = Math.min(2.65D, toGoal.m_82553_());
        Vec3 attemptedMovement = toGoal.m_82541_().m_82490_(step);
        Vec3 eyeTarget = sourceEye.m_82549_(attemptedMovement);
        double impactRadius = dash.mode.isBlindSide() ? BLIND_SIDE_IMPACT_RADIUS : IMPACT_RADIUS;
        // When this step would enter the target's box, the source first moves up to just short of
        // contact if that distance is clear and over 0.1 blocks, leaving the hit for the next
        // tick. If that move is too short or blocked, the impact happens now.
        if (segmentHitsTarget(sourceEye, eyeTarget, target, impactRadius)) {
            Vec3 reachableMovement = movementBeforeImpact(
                    sourceEye, attemptedMovement, target, impactRadius);
            if (reachableMovement.m_82556_() > 0.01D) {
                Vec3 safeReachableMovement = resolveObstacleMotion(level, source, reachableMovement);
                if (safeReachableMovement.m_82556_() > 0.01D) {
                    face(source, goal);
                    applyTravelStep(source, safeReachableMovement);
                    sendState(source, SuperDashStateS2C.Phase.TRAVEL, safeReachableMovement);
                    return;
                }
            }
            impact(source, target, dash.hardLaunch);
            finish(source, dash);
            if (dash.hardLaunch && source.m_6084_() && target.m_6084_()) {
                ChampionsCombatService.openPursuitWindow(
                        source, target, ChampionsCombatStateS2C.Kind.SUPER_DASH, dash.sessionId);
            }
            return;
        }
        // Blocks or collisions zero the movement, and a zero step ends the dash; without an
        // earlier hit this counts as a whiff.
        Vec3 movement = resolveObstacleMotion(level, source, attemptedMovement);
        if (movement.m_82556_() < 1.0E-5D) {
            finish(source, dash);
            return;
        }
        face(source, goal);
        applyTravelStep(source, movement);
        sendState(source, SuperDashStateS2C.Phase.TRAVEL, movement);
        // Travel particles on every other level tick.
        if ((level.m_46467_() & 1L) == 0L) {
            level.m_8767_(ParticleTypes.f_175830_,
                    source.m_20185_(), source.m_20186_() + 0.8D, source.m_20189_(),
                    3, 0.25D, 0.25D, 0.25D, 0.06D);
        }
    }

    /**
     * The target's box, moved by CombatGeometry.box relative to start and grown by the radius (at
     * least 0.1), counts as hit when it contains either end of the segment or the segment crosses
     * it.
     */
    private static boolean segmentHitsTarget(Vec3 start, Vec3 end, LivingEntity target, double radius) {
        AABB collisionBox = CombatGeometry.box(target, start, target.m_20191_())
                .m_82400_(Math.max(0.1D, radius));
        return collisionBox.m_82390_(start)
                || collisionBox.m_82390_(end)
                || collisionBox.m_82371_(start, end).isPresent();
    }

    /**
     * Shortens movement so it stops 0.08 blocks before the grown box. Example: a 2.65-block step
     * whose first contact is 1.5 blocks away becomes 1.42 / 2.65, about 0.536 of the step. Zero
     * comes back when already inside or when less than 0.1 block would remain.
     */
    private static Vec3 movementBeforeImpact(Vec3 start, Vec3 movement,
                                             LivingEntity target, double radius) {
        if (movement.m_82556_() < 1.0E-8D) return Vec3.f_82478_;
        AABB collisionBox = CombatGeometry.box(target, start, target.m_20191_())
                .m_82400_(Math.max(0.1D, radius));
        if (collisionBox.m_82390_(start)) return Vec3.f_82478_;
        Optional<Vec3> firstContact = collisionBox.m_82371_(start, start.m_82549_(movement));
        if (firstContact.isEmpty()) return movement;
        double totalDistance = movement.m_82553_();
        double distanceBeforeContact = start.m_82554_(firstContact.get()) - 0.08D;
        if (distanceBeforeContact <= 0.1D) return Vec3.f_82478_;
        return movement.m_82490_(Math.min(1.0D, distanceBeforeContact / totalDistance));
    }

    /**
     * Tests whether two dashes are closing on each other this tick. Both next steps must have
     * length, point at least about 100 degrees apart (dot at most -0.18), be free of blocks, and
     * come within max(0.82, average width + 0.2) blocks at their closest points. Two widths of 0.6
     * give 0.8, so the 0.82 floor applies.
     */
    private static boolean mutuallyDirectedSegments(ServerLevel level, LivingEntity first,
                                                    LivingEntity second, Dash firstDash,
                                                    Dash secondDash, long elapsed) {
        if (first == null || second == null || firstDash == null || secondDash == null) {
            return false;
        }
        Vec3 firstStart = first.m_146892_();
        Vec3 secondStart = second.m_146892_();
        Vec3 firstEnd = nextTravelPoint(first, second, firstDash, elapsed);
        Vec3 secondEnd = nextTravelPoint(second, first, secondDash, elapsed);
        firstEnd = CombatGeometry.point(first, firstStart, firstEnd);
        secondEnd = CombatGeometry.point(second, secondStart, secondEnd);
        Vec3 firstMove = firstEnd.m_82546_(firstStart);
        Vec3 secondMove = secondEnd.m_82546_(secondStart);
        if (firstMove.m_82556_() < 1.0E-6D || secondMove.m_82556_() < 1.0E-6D) {
            return false;
        }
        if (firstMove.m_82541_().m_82526_(secondMove.m_82541_()) > -0.18D) {
            return false;
        }
        if (level != null) {
            BlockHitResult firstBlocked = level.m_45547_(new ClipContext(
                    firstStart, firstEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, first));
            BlockHitResult secondBlocked = level.m_45547_(new ClipContext(
                    secondStart, secondEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, second));
            if (firstBlocked.m_6662_() != HitResult.Type.MISS
                    || secondBlocked.m_6662_() != HitResult.Type.MISS) {
                return false;
            }
        }
        double sameFrameRadius = Math.max(0.82D,
                (first.m_20205_() + second.m_20205_()) * 0.5D + 0.2D);
        // The second dash's segment is shifted by the offset CombatGeometry.point gives between
        // the two, so both segments are measured in the first entity's frame.
        Vec3 sameFrameOffset = CombatGeometry.point(first, firstStart, secondStart).m_82546_(secondStart);
        return segmentDistanceSqr(firstStart, firstEnd,
                secondStart.m_82549_(sameFrameOffset), secondEnd.m_82549_(sameFrameOffset))
                <= sameFrameRadius * sameFrameRadius;
    }

    /**
     * Predicts the point a dash is heading to this tick with the same rules tickDash uses. A
     * SuperDashRegras dash uses its stored alvo while tv is above zero and the target's eye
     * otherwise.
     */
    private static Vec3 nextTravelPoint(LivingEntity source, LivingEntity target,
                                        Dash dash, long elapsed) {
        if (dash.estado != null) {
            return dash.estado.tv > 0 ? vec(dash.estado.alvo) : target.m_146892_();
        }
        long travelTicks = Math.max(0L, elapsed - WINDUP_TICKS);
        if (dash.arcControl != null && travelTicks < dash.arcTravelTicks) {
            Vec3 endpoint = destination(source.m_146892_(), source, target, dash.mode);
            double progress = Math.min(0.98D, (travelTicks + 1.0D)
                    / Math.max(1, dash.arcTravelTicks));
            return sampleArc(dash.origin, dash.arcControl, endpoint, progress);
        }
        if (dash.mode.isBlindSide()) {
            Vec3 endpoint = destination(source.m_146892_(), source, target, dash.mode);
            Vec3 forward = approachDirection(dash.origin, source, target);
            Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            double bend = Math.max(0.0D, 1.0D - travelTicks / 18.0D)
                    * 2.8D * dash.side;
            return endpoint.m_82549_(lateral.m_82490_(bend));
        }
        return destination(source.m_146892_(), source, target, dash.mode);
    }

    /**
     * Squared distance between the closest points of two segments. s and t are clamped to 0..1,
     * and near-zero lengths or near-parallel directions take the fallback branches. Example:
     * segments (0,0,0)-(2,0,0) and (1,1,0)-(1,-1,0) meet at (1,0,0), giving 0.
     */
    private static double segmentDistanceSqr(Vec3 p1, Vec3 p2,
                                             Vec3 q1, Vec3 q2) {
        Vec3 d1 = p2.m_82546_(p1);
        Vec3 d2 = q2.m_82546_(q1);
        Vec3 r = p1.m_82546_(q1);
        double a = d1.m_82526_(d1);
        double e = d2.m_82526_(d2);
        double f = d2.m_82526_(r);
        double s;
        double t;
        if (a <= 1.0E-8D && e <= 1.0E-8D) {
            return p1.m_82557_(q1);
        }
        if (a <= 1.0E-8D) {
            s = 0.0D;
            t = Mth.m_14008_(f / e, 0.0D, 1.0D);
        } else {
            double c = d1.m_82526_(r);
            if (e <= 1.0E-8D) {
                t = 0.0D;
                s = Mth.m_14008_(-c / a, 0.0D, 1.0D);
            } else {
                double b = d1.m_82526_(d2);
                double denominator = a * e - b * b;
                s = denominator <= 1.0E-8D ? 0.0D
                        : Mth.m_14008_((b * f - c * e) / denominator, 0.0D, 1.0D);
                t = (b * s + f) / e;
                if (t < 0.0D) {
                    t = 0.0D;
                    s = Mth.m_14008_(-c / a, 0.0D, 1.0D);
                } else if (t > 1.0D) {
                    t = 1.0D;
                    s = Mth.m_14008_((b - c) / a, 0.0D, 1.0D);
                }
            }
        }
        Vec3 closestFirst = p1.m_82549_(d1.m_82490_(s));
        Vec3 closestSecond = q1.m_82549_(d2.m_82490_(t));
        return closestFirst.m_82557_(closestSecond);
    }

    /**
     * Normal contact always broadcasts the swing animation, particles and sound; only clash
     * resolution passes false.
     */
    private static void impact(LivingEntity source, LivingEntity target, boolean hardLaunch) {
        impact(source, target, hardLaunch, true);
    }

    /**
     * Marks the hit first so finish sees contact even when the damage gateway refuses. The
     * animation alternates between two swings on the parity of level time plus the id's lowest
     * bit.
     */
    private static void impact(LivingEntity source, LivingEntity target, boolean hardLaunch,
                               boolean broadcastAnimation) {
        DASH_IMPACTED.add(source.m_20148_());
        if (broadcastAnimation) {
            String animation = (source.m_9236_().m_46467_()
                    + source.m_20148_().getLeastSignificantBits() & 1L) == 0L
                    ? "combat.gutkick_right" : "combat.one_handed_punch_right";
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new MeleeAnimationS2C(source.m_19879_(), animation, false, 1.25F), source);
            source.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        // Exact-health damage starts from the player's exact melee damage, or the "melee" override
        // for non-players, then the weapon attribute (at least 1) if neither exists. It is
        // multiplied by the hard or contact multiplier and raised to at least 1; otherwise the
        // float path does the same with the weapon attribute.
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        boolean exactHealth = ChampionsExactHealthService.isExact(source);
        BigDecimal exactDamage = null;
        if (exactHealth) {
            StatsData stats = source instanceof ServerPlayer serverPlayer
                    ? StatsProvider.get(StatsCapability.INSTANCE, serverPlayer).orElse(null) : null;
            BigDecimal base = stats == null
                    ? ChampionsExactHealthService.override(source, "melee")
                    : stats.getMeleeDamageExact(target);
            if (base == null) {
                double legacy = ChampionsWeaponDamage.attribute(source);
                if (Double.isFinite(legacy)) {
                    base = BigDecimal.valueOf(Math.max(1.0D, legacy));
                }
            }
            if (base != null) {
                double multiplier = hardLaunch
                        ? cfg.superDashHardDamageMultiplier()
                        : cfg.superDashContactDamageMultiplier();
                exactDamage = base.multiply(finiteCoefficient(multiplier)).max(BigDecimal.ONE);
            }
        }
        float attackDamage = exactDamage == null
                ? (float) Math.min(Float.MAX_VALUE, Math.max(1.0D, ChampionsWeaponDamage.attribute(source)
                * (hardLaunch ? cfg.superDashHardDamageMultiplier()
                : cfg.superDashContactDamageMultiplier())))
                : ExactNumericPolicy.toFloatSaturated(exactDamage);
        boolean damaged = exactDamage != null
                ? ChampionsCombatDamageGateway.hurt(source, target, exactDamage, false,
                hardLaunch ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT")
                : ChampionsCombatDamageGateway.hurt(source, target, attackDamage, false,
                hardLaunch ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT");
        // Knockback and recovery apply only when the gateway reports that damage was dealt.
        // Direction is the source-to-target delta, or the source's look when they overlap.
        if (damaged) {
            if (hardLaunch) {
                ChampionsAirborneStun.cancel(target);
            }
            Vec3 knockback = CosmosEntityGeometry.delta(source, target);
            if (knockback.m_82556_() < 1.0E-5D) {
                knockback = source.m_20154_();
            }
            double horizontalForce = hardLaunch
                    ? cfg.superDashHardKnockback()
                    : cfg.superDashContactKnockback();
            double verticalForce = hardLaunch
                    ? cfg.superDashHardLift()
                    : cfg.superDashContactLift();
            target.m_20256_(knockback.m_82541_().m_82490_(horizontalForce)
                    .m_82520_(0.0D, verticalForce, 0.0D));
            target.f_19812_ = true;
            target.f_19864_ = true;
            ChampionsCombatService.applyControlRecovery(
                    target, hardLaunch
                            ? cfg.controlRecoveryTicks()
                            : cfg.superDashContactTargetRecoveryTicks());
        }
        // A contact hit, unlike a hard launch, always costs the attacker its contact recovery
        // ticks, even when the damage was refused.
        if (!hardLaunch) {
            ChampionsCombatService.applyControlRecovery(
                    source, cfg.superDashContactAttackerRecoveryTicks());
        }
        // Clash resolution reuses the damage and knockback but skips the particles and sound,
        // which DashClashPresentation handles.
        if (!broadcastAnimation) {
            return;
        }
        ServerLevel level = (ServerLevel) source.m_9236_();
        Vec3 center = center(source).m_82549_(center(target)).m_82490_(0.5D);
        level.m_8767_(ParticleTypes.f_123797_,
                center.f_82479_, center.f_82480_, center.f_82481_, 12, 0.45D, 0.45D, 0.45D, 0.16D);
        level.m_8767_(ParticleTypes.f_175830_,
                center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.65D, 0.65D, 0.65D, 0.22D);
        level.m_5594_(null, source.m_20183_(), MainSounds.CRITICO1.get(), SoundSource.PLAYERS, 1.1F, 0.9F);
    }

    /**
     * Finds a clear quadratic curve to the destination, or returns null. Lateral arcs try only
     * their own side, with an offset of 4.5 + 0.2 × horizontal distance capped at 20; 30 blocks
     * gives 10.5. Forward and blind arcs try apex heights 3, 6, 10, 15 and 20 above the terrain on
     * both sides, and the first clear curve of at most 122 blocks wins.
     */
    private static ArcRoute planArc(ServerLevel level, LivingEntity source, LivingEntity target, SuperDashMode mode) {
        Vec3 start = source.m_146892_();
        Vec3 end = destination(start, source, target, mode);
        Vec3 horizontal = new Vec3(end.f_82479_ - start.f_82479_, 0.0D, end.f_82481_ - start.f_82481_);
        double horizontalDistance = horizontal.m_82553_();
        // Under one block of horizontal distance there is no usable curve, so planning fails.
        if (horizontalDistance < 1.0D) return null;
        Vec3 forward = horizontal.m_82541_();
        Vec3 lateral = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double preferredSide = mode.isLateralArc() ? mode.lateralSign()
                : (source.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        double[] sides = mode.isLateralArc()
                ? new double[]{preferredSide}
                : new double[]{preferredSide, -preferredSide};
        double lateralOffset = mode.isLateralArc()
                ? Mth.m_14008_(4.5D + horizontalDistance * 0.20D, 0.0D, 20.0D) : 0.0D;
        double terrainPeak = terrainApex(level, start, end, source);
        double baseApex = Math.max(Math.max(start.f_82480_, end.f_82480_), terrainPeak);
        double[] extraApex = mode.isLateralArc()
                ? new double[]{0.0D}
                : new double[]{3.0D, 6.0D, 10.0D, 15.0D, 20.0D};
        for (double extra : extraApex) {
            double apex = baseApex + extra;
            // Apex heights within 2 blocks of the level's m_151558_ height are skipped.
            if (apex >= level.m_151558_() - 2.0D) continue;
            for (double sign : sides) {
                Vec3 middle = start.m_82549_(end).m_82490_(0.5D).m_82549_(lateral.m_82490_(sign * lateralOffset));
                double controlY = mode.isLateralArc()
                        ? (start.f_82480_ + end.f_82480_) * 0.5D
                        : SuperDashArcPath.controlHeight(start.f_82480_, end.f_82480_, apex);
                Vec3 control = new Vec3(middle.f_82479_, controlY, middle.f_82481_);
                if (!curvedRouteClear(level, source, start, control, end)) continue;
                double length = approximateArcLength(start, control, end);
                if (length <= 122.0D) return new ArcRoute(control, SuperDashArcPath.travelTicks(length));
            }
        }
        return null;
    }

    /**
     * Samples the heightmap about every 2 blocks along the straight line, at least 8 intervals,
     * and returns the highest column plus the source's height plus 1.25. The arc apex must clear
     * this.
     */
    private static double terrainApex(ServerLevel level, Vec3 start, Vec3 end, LivingEntity source) {
        int samples = Math.max(8, Mth.m_14165_(Math.sqrt(
                (end.f_82479_ - start.f_82479_) * (end.f_82479_ - start.f_82479_)
                        + (end.f_82481_ - start.f_82481_) * (end.f_82481_ - start.f_82481_)) / 2.0D));
        int highest = Integer.MIN_VALUE;
        for (int index = 0; index <= samples; index++) {
            double progress = (double) index / (double) samples;
            int x = Mth.m_14107_(Mth.m_14139_(progress, start.f_82479_, end.f_82479_));
            int z = Mth.m_14107_(Mth.m_14139_(progress, start.f_82481_, end.f_82481_));
            highest = Math.max(highest, level.m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        }
        return highest + source.m_20206_() + 1.25D;
    }

    /**
     * A block ray to the end point, then the source's box swept in steps of about half a block (at
     * least 4 samples). Each shifted box must fit without collision.
     */
    private static boolean directRouteClear(ServerLevel level, LivingEntity source, Vec3 targetPosition) {
        Vec3 start = source.m_146892_();
        BlockHitResult blocked = level.m_45547_(new ClipContext(
                start, targetPosition, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (blocked.m_6662_() != HitResult.Type.MISS) return false;
        AABB box = source.m_20191_();
        Vec3 movement = targetPosition.m_82546_(start);
        int samples = Math.max(4, Mth.m_14165_(movement.m_82553_() * 2.0D));
        for (int index = 1; index <= samples; index++) {
            if (!level.m_45756_(source, box.m_82383_(movement.m_82490_(index / (double) samples)))) return false;
        }
        return true;
    }

    /**
     * Checks the curve at progress 1/34 through 33/34. Each chord must be free of blocks and the
     * box, moved to the sample point relative to start, must fit.
     */
    private static boolean curvedRouteClear(ServerLevel level, LivingEntity source, Vec3 start, Vec3 control, Vec3 end) {
        AABB box = source.m_20191_();
        Vec3 previous = start;
        for (int index = 1; index < 34; index++) {
            Vec3 next = sampleArc(start, control, end, index / 34.0D);
            if (level.m_45547_(new ClipContext(previous, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, source)).m_6662_() != HitResult.Type.MISS) {
                return false;
            }
            if (!level.m_45756_(source, box.m_82383_(next.m_82546_(start)))) return false;
            previous = next;
        }
        return true;
    }

    /**
     * The block ray is stretched 12% past the step, so the dash stops a little before walls rather
     * than touching them.
     */
    private static Vec3 resolveObstacleMotion(ServerLevel level, LivingEntity source, Vec3 movement) {
        Vec3 start = source.m_146892_();
        Vec3 end = start.m_82549_(movement.m_82490_(1.12D));
        BlockHitResult blocked = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        boolean wallBlocked = blocked.m_6662_() != HitResult.Type.MISS;
        boolean physicallyBlocked = !level.m_45756_(source, source.m_20191_().m_82383_(movement));
        if (!wallBlocked && !physicallyBlocked) return movement;
        // Super Dash nao desliza nem sobe bloco: com colisao, nao se move.
        return Vec3.f_82478_;
    }

    /**
     * End point of the straight route check. It backs off from the target's eye by min(2.15,
     * distance - 0.25): at 10 blocks it stops 2.15 short, and at 1 block it stops 0.75 short,
     * leaving a 0.25-block step.
     */
    private static Vec3 directStandoff(Vec3 start, LivingEntity source, LivingEntity target) {
        Vec3 forward = approachDirection(start, source, target);
        Vec3 eyeGoal = CombatGeometry.point(source, start, target.m_146892_());
        double distanceToEye = start.m_82554_(eyeGoal);
        double safeTravel = Math.min(STANDOFF_RADIUS, Math.max(0.0D, distanceToEye - 0.25D));
        return CombatGeometry.point(source, start, target.m_146892_())
                .m_82546_(forward.m_82490_(safeTravel));
    }

    /**
     * Straight and arc dashes aim at the target's eye as mapped by CombatGeometry.point. Blind
     * side aims 1.85 blocks past it along the approach.
     */
    private static Vec3 destination(Vec3 start, LivingEntity source, LivingEntity target, SuperDashMode mode) {
        Vec3 eye = CombatGeometry.point(source, start, target.m_146892_());
        if (!mode.isBlindSide()) {
            return eye;
        }
        Vec3 forward = approachDirection(start, source, target);
        return eye.m_82549_(forward.m_82490_(1.85D));
    }

    /**
     * Direction from start to the target's eye. When they coincide it falls back to the entity
     * delta and then to the source's look, so the result is never a zero vector unless all three
     * are zero.
     */
    private static Vec3 approachDirection(Vec3 start, LivingEntity source, LivingEntity target) {
        Vec3 toTarget = CombatGeometry.point(source, start, target.m_146892_()).m_82546_(start);
        if (toTarget.m_82556_() < 1.0E-5D) {
            toTarget = CosmosEntityGeometry.delta(source, target);
        }
        if (toTarget.m_82556_() < 1.0E-5D) {
            toTarget = source.m_20154_();
        }
        return toTarget.m_82541_();
    }

    /**
     * A point 52% of the way up the entity, used for particles and clash placement.
     */
    private static Vec3 center(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.52D, 0.0D);
    }

    /**
     * Sums 32 chords of the curve. planArc uses it for the 122-block limit and for travel ticks.
     */
    private static double approximateArcLength(Vec3 start, Vec3 control, Vec3 end) {
        double length = 0.0D;
        Vec3 previous = start;
        for (int index = 1; index <= 32; index++) {
            Vec3 next = sampleArc(start, control, end, index / 32.0D);
            length += previous.m_82554_(next);
            previous = next;
        }
        return length;
    }

    private static Vec3 sampleArc(Vec3 start, Vec3 control, Vec3 end, double progress) {
        SuperDashArcPath.Point point = SuperDashArcPath.sample(
                new SuperDashArcPath.Point(start.f_82479_, start.f_82480_, start.f_82481_),
                new SuperDashArcPath.Point(control.f_82479_, control.f_82480_, control.f_82481_),
                new SuperDashArcPath.Point(end.f_82479_, end.f_82480_, end.f_82481_), progress);
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Yaw is the horizontal angle of the look vector in degrees (57.2957... degrees per radian)
     * minus 90. It is written to the three yaw fields so body, head and rotation agree.
     */
    private static void face(LivingEntity source, Vec3 targetEye) {
        Vec3 look = CombatGeometry.point(source, source.m_146892_(), targetEye).m_82546_(source.m_146892_());
        if (look.m_82556_() < 1.0E-6D) return;
        float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
        source.m_146922_(yaw);
        source.m_5616_(yaw);
        source.f_20883_ = yaw;
    }

    /**
     * Sets the step as velocity rather than teleporting, so the entity's own movement handles
     * collision.
     */
    private static void applyTravelStep(LivingEntity source, Vec3 movement) {
        source.m_20256_(movement);
        source.f_19812_ = true;
        source.f_19864_ = true;
        source.m_183634_();
    }

    /**
     * Direction is sent as a unit vector and speed is capped at 6. degrauDe adds the
     * SuperDashRegras degrau, or 0 for a tick-local dash.
     */
    private static void sendState(LivingEntity source, SuperDashStateS2C.Phase phase, Vec3 movement) {
        double speed = movement.m_82556_() > 1.0E-6D ? movement.m_82553_() : 0.0D;
        Vec3 unit = speed > 1.0E-6D ? movement.m_82490_(1.0D / speed) : Vec3.f_82478_;
        SuperDashStateS2C packet = new SuperDashStateS2C(source.m_19879_(), phase,
                (float) unit.f_82479_, (float) unit.f_82480_, (float) unit.f_82481_,
                (float) Math.min(6.0D, speed), degrauDe(source));
        if (source instanceof ServerPlayer player) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, player);
        } else {
            NetworkHandler.sendToTrackingEntity(packet, source);
        }
    }

    /**
     * Removing the dash first makes repeated or nested calls harmless. Movement is restored only
     * when this dash still owns the coordinator session or nothing else holds the source, so a
     * newer combat state is not overwritten. With no source entity, only the session and engine
     * are closed.
     */
    private static void finish(LivingEntity source, Dash dash) {
        DASHES.remove(dash.source);
        fecharAmeaca(dash, "fim");
        boolean impacted = DASH_IMPACTED.remove(dash.source);
        if (!impacted && source != null) {
            LinhagemServico.erro(source, null, ErroCombate.SUPER_DASH);
        }
        boolean ownsCombatSession = ChampionsCombatCoordinator.owns(dash.source, dash.sessionId);
        boolean mayMutateEntity = ownsCombatSession
                || !ChampionsCombatCoordinator.isBusy(dash.source);
        MinecraftServer server = source == null ? null : source.m_20194_();
        if (source == null) {
            ChampionsCombatCoordinator.release(dash.source, dash.sessionId);
            ChampionsCombatEngine.complete(server, dash.sessionId, "complete");
            return;
        }
        if (mayMutateEntity) {
            source.m_20242_(dash.originalNoGravity);
            source.f_19794_ = dash.originalNoPhysics;
            // A tick-local dash restores the motion from before the dash. A SuperDashRegras dash
            // keeps velFinal from the FIM event, or the current motion when velFinal was cleared.
            source.m_20256_(dash.estado == null ? dash.originalMotion
                    : dash.velFinal != null ? dash.velFinal : source.m_20184_());
            source.m_183634_();
            source.f_19812_ = true;
            source.f_19864_ = true;
        }
        ChampionsCombatCoordinator.release(dash.source, dash.sessionId);
        CombatConfig.ChampionsCombatConfig cfg =
                ConfigManager.getCombatConfig().getChampionsCombat();
        // recargaDoFim prefers the cooldown SuperDashRegras reported, so engine-driven and
        // tick-local dashes can end with different cooldowns.
        ChampionsCombatCooldowns.start(source, "ChampionsSuperDash",
                recargaDoFim(cfg, dash, impacted), COOLDOWNS, source.m_9236_().m_46467_());
        if (source instanceof ServerPlayer player) {
            ChampionsCombatService.syncCooldowns(player);
        }
        sendState(source, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
        ChampionsCombatEngine.complete(server, dash.sessionId, "complete");
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        clearEntity(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearEntity(event.getEntity());
    }
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearEntity(event.getEntity());
    }
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearEntity(event.getEntity());
    }

    /**
     * Drops exposure and hit-stop entries, finishes the entity's own dash and also its target's
     * dash, then closes any clash it is in. The counterpart is looked up in its own dimension,
     * falling back to the player list.
     */
    private static void clearEntity(LivingEntity entity) {
        if (entity == null) return;
        EXPOSTOS.remove(entity.m_20148_());
        PRESAS.remove(entity.m_20148_());
        MinecraftServer server = entity.m_20194_();
        Dash directDash = DASHES.get(entity.m_20148_());
        if (directDash != null) {
            Dash counterpart = DASHES.get(directDash.target);
            finish(entity, directDash);
            if (counterpart != null) {
                LivingEntity counterpartEntity = null;
                ServerLevel counterpartLevel = server == null
                        ? null : server.m_129880_(counterpart.dimension);
                Entity foundCounterpart = counterpartLevel == null
                        ? null : counterpartLevel.m_8791_(counterpart.source);
                if (foundCounterpart instanceof LivingEntity livingCounterpart) {
                    counterpartEntity = livingCounterpart;
                }
                if (counterpartEntity == null && server != null) {
                    counterpartEntity = server.m_6846_().m_11259_(counterpart.source);
                }
                finish(counterpartEntity, counterpart);
            }
        }
        ClashHold hold = CLASHES.get(entity.m_20148_());
        if (hold == null) return;
        ServerLevel level = server == null ? null : server.m_129880_(hold.dimension);
        Entity first = level == null ? null : level.m_8791_(hold.first);
        Entity second = level == null ? null : level.m_8791_(hold.second);
        // The entity being cleared stands in for itself when the level lookup misses it, so its
        // own movement flags are still restored.
        LivingEntity firstEntity = first instanceof LivingEntity living
                ? living : entity.m_20148_().equals(hold.first) ? entity : null;
        LivingEntity secondEntity = second instanceof LivingEntity living
                ? living : entity.m_20148_().equals(hold.second) ? entity : null;
        finishClash(level, firstEntity, secondEntity, hold, false);
    }

    /**
     * Turns two mutual dashes into a clash. Each side is placed 0.82 blocks from the midpoint
     * along the horizontal line between them, at a foot height of midpoint Y minus a quarter of
     * their combined heights (1.8 + 1.8 gives 0.9 below). Timeline: 8 ticks IMPACT, 30 CONTEST, 16
     * RESOLUTION.
     */
    private static void beginClash(ServerLevel level, LivingEntity first, LivingEntity second,
                                   Dash firstDash, Dash secondDash) {
        if (level == null || first == null || second == null
                || CLASHES.containsKey(first.m_20148_()) || CLASHES.containsKey(second.m_20148_())) {
            return;
        }
        Vec3 midpoint = center(first).m_165921_(
                CombatGeometry.point(first, center(first), center(second)), 0.5D);
        Vec3 direction = CombatGeometry.point(first, center(second), center(first)).m_82546_(center(second));
        direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (direction.m_82556_() < 1.0E-6D) {
            Vec3 look = first.m_20154_();
            direction = new Vec3(-look.f_82479_, 0.0D, -look.f_82481_);
        }
        if (direction.m_82556_() < 1.0E-6D) direction = new Vec3(1.0D, 0.0D, 0.0D);
        direction = direction.m_82541_();
        double footY = midpoint.f_82480_ - (first.m_20206_() + second.m_20206_()) * 0.25D;
        Vec3 firstPosition = new Vec3(midpoint.f_82479_ + direction.f_82479_ * 0.82D,
                footY, midpoint.f_82481_ + direction.f_82481_ * 0.82D);
        Vec3 secondPosition = new Vec3(midpoint.f_82479_ - direction.f_82479_ * 0.82D,
                footY, midpoint.f_82481_ - direction.f_82481_ * 0.82D);
        // If either spot is blocked or the two eyes cannot see each other, nothing changes and
        // both dashes keep going.
        if (!safeClashPositions(level, first, second, firstPosition, secondPosition)) return;
        // Both dash sessions are closed and released before the joint DASH_CLASH session is taken.
        // If that fails, finish still restores each dash's saved movement even though the dashes
        // are already out of DASHES.
        DASHES.remove(firstDash.source);
        DASHES.remove(secondDash.source);
        fecharAmeaca(firstDash, "clash");
        fecharAmeaca(secondDash, "clash");
        ChampionsCombatCoordinator.release(firstDash.source, firstDash.sessionId);
        ChampionsCombatCoordinator.release(secondDash.source, secondDash.sessionId);
        ChampionsCombatEngine.complete(level.m_7654_(), firstDash.sessionId, "clash");
        ChampionsCombatEngine.complete(level.m_7654_(), secondDash.sessionId, "clash");
        UUID clashSession = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(first.m_20148_(), second.m_20148_()),
                ChampionsCombatCoordinator.State.DASH_CLASH, clashSession)) {
            finish(first, firstDash);
            finish(second, secondDash);
            return;
        }
        long now = level.m_46467_();
        ClashHold hold = new ClashHold(clashSession, first.m_20148_(), second.m_20148_(),
                level.m_46472_(), firstPosition, secondPosition, direction,
                now + 8L, now + 8L + 30L, now + 8L + 30L + 16L, firstDash, secondDash);
        // The engine deadline is 20 ticks after the resolution end. Its cancel callback goes
        // through finishClash, whose closed flag stops a double close.
        if (!ChampionsCombatEngine.begin(level.m_7654_(), clashSession,
                "dragonminez:super_dash_clash", "IMPACT",
                Map.of(first.m_20148_(), "FIRST", second.m_20148_(), "SECOND"), null, now,
                hold.resolutionEndsAt + 20L, hold.resolutionEndsAt,
                reason -> finishClash(level, first, second, hold, false))) {
            restoreAfterClash(first, firstDash, null);
            restoreAfterClash(second, secondDash, null);
            ChampionsCombatCoordinator.releaseSession(clashSession);
            return;
        }
        // The hold is visible under both ids before anchoring, so a failed anchor can still be
        // cleaned up by finishClash.
        CLASHES.put(first.m_20148_(), hold);
        CLASHES.put(second.m_20148_(), hold);
        if (!anchorClash(level, first, second, hold)) {
            finishClash(level, first, second, hold, false);
            return;
        }
        sendState(first, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
        sendState(second, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
        sendClashState(first, second, ChampionsCombatStateS2C.Phase.IMPACT, 8, hold.sessionId);
        sendClashProgress(level, hold);
        // The presentation turns the pair toward each other around their midpoint, using the same
        // yaw formula as face.
        Vec3 pivot = firstPosition.m_82549_(secondPosition).m_82490_(0.5D);
        Vec3 toward = secondPosition.m_82546_(firstPosition);
        float firstYaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_)
                * 57.2957763671875) - 90.0F;
        hold.presentation = DashClashPresentation.start(level, first, second,
                clashSession, pivot, firstYaw);
    }

    /**
     * Only the hold stored under the first id ticks. Each tick re-anchors both sides, and any
     * missing, dead or region-blocked side cancels the clash without a launch.
     */
    private static void tickClash(MinecraftServer server, ClashHold hold) {
        if (hold == null || hold.closed || CLASHES.get(hold.first) != hold) return;
        ServerLevel level = server.m_129880_(hold.dimension);
        Entity first = level == null ? null : level.m_8791_(hold.first);
        Entity second = level == null ? null : level.m_8791_(hold.second);
        if (!(first instanceof LivingEntity firstEntity) || !(second instanceof LivingEntity secondEntity)
                || !firstEntity.m_6084_() || !secondEntity.m_6084_()
                || !ChampionsRegionApi.isCombatAllowed(firstEntity, secondEntity)) {
            finishClash(level, first instanceof LivingEntity e1 ? e1 : null,
                    second instanceof LivingEntity e2 ? e2 : null, hold, false);
            return;
        }
        if (!anchorClash(level, firstEntity, secondEntity, hold)) {
            finishClash(level, firstEntity, secondEntity, hold, false);
            return;
        }
        long now = level.m_46467_();
        // CONTEST starts 8 ticks in. It ends at its deadline or as soon as the scores differ by 5;
        // for example 7 to 2 ends it. resolutionEndsAt is reset to 16 ticks from that moment, so
        // an early finish also shortens the clash.
        if (hold.phase == ChampionsCombatStateS2C.Phase.IMPACT && now >= hold.impactEndsAt) {
            hold.phase = ChampionsCombatStateS2C.Phase.CONTEST;
            sendClashState(firstEntity, secondEntity, hold.phase, 30, hold.sessionId);
            sendClashProgress(level, hold);
        } else if (hold.phase == ChampionsCombatStateS2C.Phase.CONTEST
                && (now >= hold.contestEndsAt
                || Math.abs(hold.firstScore - hold.secondScore) >= 5)) {
            hold.phase = ChampionsCombatStateS2C.Phase.RESOLUTION;
            hold.resolutionEndsAt = now + 16L;
            sendClashState(firstEntity, secondEntity, hold.phase, 16, hold.sessionId);
            sendClashProgress(level, hold);
            DashClashPresentation.resolve(firstEntity, secondEntity,
                    hold.presentation, hold.firstScore, hold.secondScore);
        } else if (hold.phase == ChampionsCombatStateS2C.Phase.RESOLUTION
                && now >= hold.resolutionEndsAt) {
            finishClash(level, firstEntity, secondEntity, hold, true);
            return;
        }
        if (!hold.closed && hold.phase == ChampionsCombatStateS2C.Phase.CONTEST) {
            DashClashPresentation.exchange(firstEntity, secondEntity, hold.presentation,
                    hold.firstScore, hold.secondScore, now);
        }
    }

    /** Indica se o jogador está num dash-clash aberto. */
    public static boolean clashAuraOn(Player player) {
        ClashHold hold = player == null ? null : CLASHES.get(player.m_20148_());
        return hold != null && !hold.closed;
    }

    /**
     * Setting closed first makes the method safe to call more than once. Only sides still owned by
     * this clash session get their pre-dash movement restored. On launch the higher score wins a
     * hard, silent impact; a tie pushes both apart at 1.15 with 0.16 lift.
     */
    private static void finishClash(ServerLevel level, LivingEntity first, LivingEntity second,
                                    ClashHold hold, boolean launch) {
        if (hold == null || hold.closed) return;
        hold.closed = true;
        CLASHES.remove(hold.first);
        CLASHES.remove(hold.second);
        if (ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)) {
            restoreAfterClash(first, hold.firstDash, null);
        }
        if (ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)) {
            restoreAfterClash(second, hold.secondDash, null);
        }
        ChampionsCombatCoordinator.releaseSession(hold.sessionId);
        LivingEntity winner = null;
        LivingEntity loser = null;
        if (launch && first != null && second != null) {
            if (hold.firstScore > hold.secondScore) {
                winner = first;
                loser = second;
            } else if (hold.secondScore > hold.firstScore) {
                winner = second;
                loser = first;
            }
            if (winner != null && loser != null) {
                impact(winner, loser, true, false);
                // The winner's hit must not count as a dash contact later, so the id is removed
                // right after impact added it.
                DASH_IMPACTED.remove(winner.m_20148_());
                LinhagemServico.clashVencido(winner, loser);
            } else {
                Vec3 pushDirection = CosmosEntityGeometry.delta(first, second);
                if (pushDirection.m_82556_() < 1.0E-6D) pushDirection = hold.direction;
                pushDirection = pushDirection.m_82541_();
                first.m_20256_(pushDirection.m_82490_(-1.15D).m_82520_(0.0D, 0.16D, 0.0D));
                second.m_20256_(pushDirection.m_82490_(1.15D).m_82520_(0.0D, 0.16D, 0.0D));
                first.f_19812_ = true;
                second.f_19812_ = true;
            }
        }
        // Both sides get the hard cooldown whatever the outcome, including a cancelled clash.
        int cooldown = ConfigManager.getCombatConfig().getChampionsCombat()
                .superDashHardCooldownTicks();
        if (first != null) {
            ChampionsCombatCooldowns.start(first, "ChampionsSuperDash", cooldown,
                    COOLDOWNS, first.m_9236_().m_46467_());
        }
        if (second != null) {
            ChampionsCombatCooldowns.start(second, "ChampionsSuperDash", cooldown,
                    COOLDOWNS, second.m_9236_().m_46467_());
        }
        if (first instanceof ServerPlayer player) ChampionsCombatService.syncCooldowns(player);
        if (second instanceof ServerPlayer player) ChampionsCombatService.syncCooldowns(player);
        sendClashState(first, second, ChampionsCombatStateS2C.Phase.END, 0, hold.sessionId);
        if (launch && level != null) {
            DashClashPresentation.end(level, first, second,
                    hold.presentation, winner, loser);
        } else {
            DashClashPresentation.cancel(first, second, hold.presentation);
        }
        if (winner != null && loser != null) {
            ChampionsCombatService.openPursuitWindow(winner, loser,
                    ChampionsCombatStateS2C.Kind.DASH_CLASH, hold.sessionId);
        }
        ChampionsCombatEngine.complete(level == null ? null : level.m_7654_(), hold.sessionId,
                launch ? "resolved" : "cancelled");
    }

    /**
     * Each box, moved to its planned spot, must fit without collision, and the eye-to-eye line
     * must be free of blocks.
     */
    private static boolean safeClashPositions(ServerLevel level, LivingEntity first, LivingEntity second,
                                              Vec3 firstTarget, Vec3 secondTarget) {
        if (!level.m_45756_(first, first.m_20191_().m_82383_(firstTarget.m_82546_(first.m_20182_())))
                || !level.m_45756_(second,
                second.m_20191_().m_82383_(secondTarget.m_82546_(second.m_20182_())))) {
            return false;
        }
        Vec3 firstEye = first.m_146892_();
        Vec3 secondEye = CombatGeometry.point(first, firstEye, second.m_146892_());
        return level.m_45547_(new ClipContext(firstEye, secondEye, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, first)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Sends the clash phase to both sides and, except for END, moves the engine phase to the same
     * name with a deadline of duration ticks (at least 1) from now.
     */
    private static void sendClashState(LivingEntity first, LivingEntity second,
                                        ChampionsCombatStateS2C.Phase phase, int duration,
                                        UUID sessionId) {
        if (first == null && second == null) return;
        var packet = new ChampionsCombatStateS2C(
                first == null ? -1 : first.m_19879_(),
                second == null ? -1 : second.m_19879_(),
                ChampionsCombatStateS2C.Kind.DASH_CLASH,
                phase, duration, sessionId);
        MinecraftServer server = first != null
                ? first.m_20194_() : second == null ? null : second.m_20194_();
        if (server != null && phase != ChampionsCombatStateS2C.Phase.END) {
            long now = first != null ? first.m_9236_().m_46467_()
                    : second != null ? second.m_9236_().m_46467_() : server.m_129921_();
            ChampionsCombatEngine.phase(server, sessionId, phase.name(),
                    now + Math.max(1, duration));
        }
        if (first != null) NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        if (second instanceof ServerPlayer player && second != first) {
            NetworkHandler.sendToPlayer(packet, player);
        }
    }

    /**
     * Restores the gravity flag, f_19794_ flag and motion saved in the dash; newMotion replaces
     * the saved motion when given.
     */
    private static void restoreAfterClash(LivingEntity player, Dash dash, Vec3 newMotion) {
        if (player == null || dash == null) return;
        player.m_20242_(dash.originalNoGravity);
        player.f_19794_ = dash.originalNoPhysics;
        player.m_20256_(newMotion == null ? dash.originalMotion : newMotion);
        player.m_183634_();
        player.f_19812_ = true;
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_19864_ = true;
        }
        sendState(player, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
    }

    /**
     * Re-checks session ownership and spots, freezes both sides, then checks again, because
     * CombatTeleport can change level or ownership. Both must end within 0.01 block of their spot
     * (squared 1e-4).
     */
    private static boolean anchorClash(ServerLevel level, LivingEntity first,
                                       LivingEntity second, ClashHold hold) {
        if (!ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)
                || !ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)
                || !safeClashPositions(level, first, second,
                hold.firstPosition, hold.secondPosition)) {
            return false;
        }
        if (!freezeClash(first, hold.firstPosition, second, hold.sessionId)
                || !freezeClash(second, hold.secondPosition, first, hold.sessionId)) {
            return false;
        }
        return !hold.closed && first.m_9236_() == level && second.m_9236_() == level
                && ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)
                && ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)
                && first.m_20182_().m_82557_(hold.firstPosition) < 1.0E-4D
                && second.m_20182_().m_82557_(hold.secondPosition) < 1.0E-4D;
    }

    /**
     * Teleports the actor only when it is at least 0.01 block off its spot, then zeroes motion,
     * sets no-gravity and faces the opponent's nearest position at eye height.
     */
    private static boolean freezeClash(LivingEntity actor, Vec3 position, LivingEntity opponent, UUID sessionId) {
        if (!ChampionsCombatCoordinator.owns(actor.m_20148_(), sessionId)) return false;
        Level expectedLevel = actor.m_9236_();
        if (actor.m_20182_().m_82557_(position) >= 1.0E-4D
                && !CombatTeleport.move(actor, position.f_82479_, position.f_82480_, position.f_82481_)) {
            return false;
        }
        if (actor.m_9236_() != expectedLevel || !actor.m_6084_() || actor.m_213877_()
                || !ChampionsCombatCoordinator.owns(actor.m_20148_(), sessionId)) {
            return false;
        }
        actor.m_20256_(Vec3.f_82478_);
        actor.m_20242_(true);
        actor.f_19812_ = true;
        if (actor instanceof ServerPlayer player) player.f_19864_ = true;
        Vec3 look = CosmosEntityGeometry.nearestPosition(actor, opponent)
                .m_82520_(0.0D, opponent.m_20192_(), 0.0D)
                .m_82546_(actor.m_146892_());
        if (look.m_82556_() > 1.0E-6D) {
            float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
            actor.m_146922_(yaw);
            actor.m_5616_(yaw);
            actor.f_20883_ = yaw;
        }
        return true;
    }

    /**
     * Motion is read before finish because finish overwrites it with the saved motion. A side that
     * was standing still is sent 1.8 blocks per tick along its look.
     */
    private static void passEachOther(LivingEntity first, LivingEntity second,
                                      Dash firstDash, Dash secondDash) {
        Vec3 firstMotion = first.m_20184_();
        Vec3 secondMotion = second.m_20184_();
        finish(first, firstDash);
        finish(second, secondDash);
        first.m_20256_(firstMotion.m_82556_() > 1.0E-6D
                ? firstMotion : first.m_20154_().m_82490_(1.8D));
        second.m_20256_(secondMotion.m_82556_() > 1.0E-6D
                ? secondMotion : second.m_20154_().m_82490_(1.8D));
        if (first instanceof ServerPlayer player) player.f_19864_ = true;
        if (second instanceof ServerPlayer player) player.f_19864_ = true;
    }

    /**
     * Finishes every dash and cancels every clash so coordinator and engine sessions close before
     * the maps are cleared.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        for (Dash dash : List.copyOf(DASHES.values())) {
            ServerLevel level = server.m_129880_(dash.dimension);
            Entity resolved = level == null ? null : level.m_8791_(dash.source);
            LivingEntity source = resolved instanceof LivingEntity living
                    ? living : server.m_6846_().m_11259_(dash.source);
            finish(source, dash);
        }
        for (ClashHold hold : new LinkedHashSet<>(CLASHES.values())) {
            ServerLevel level = server.m_129880_(hold.dimension);
            Entity first = level == null ? null : level.m_8791_(hold.first);
            Entity second = level == null ? null : level.m_8791_(hold.second);
            finishClash(level,
                    first instanceof LivingEntity e1 ? e1 : null,
                    second instanceof LivingEntity e2 ? e2 : null,
                    hold, false);
        }
        DASHES.clear();
        DASH_IMPACTED.clear();
        EXPOSTOS.clear();
        PRESAS.clear();
        CLASHES.clear();
        COOLDOWNS.clear();
    }

    private record ArcRoute(Vec3 control, int travelTicks) {
    }

    private record RayCandidate(LivingEntity entity, Optional<Vec3> hit) {
    }

    /**
     * A rejection without a reason becomes NO_TARGET, so reject always has a reason to send.
     */
    private record TargetResolution(LivingEntity target, SuperDashFeedbackS2C.Reason failure) {
        static TargetResolution accept(LivingEntity target) {
            return new TargetResolution(target, null);
        }

        static TargetResolution reject(SuperDashFeedbackS2C.Reason reason) {
            return new TargetResolution(null, reason == null
                    ? SuperDashFeedbackS2C.Reason.NO_TARGET : reason);
        }
    }

    /**
     * Everything a running dash needs after the request returns. The final fields are set once at
     * creation; the fields below are filled and updated by the SuperDashRegras path.
     */
    private static final class Dash {
        final UUID sessionId;
        final UUID source;
        final UUID target;
        final ResourceKey<Level> dimension;
        final long startedAt;
        final boolean originalNoGravity;
        final boolean originalNoPhysics;
        final Vec3 originalMotion;
        final SuperDashMode mode;
        final Vec3 origin;
        final Vec3 arcControl;
        final int arcTravelTicks;
        /**
         * +1 or -1; the sign of the blind-side bend in the tick-local path, and the
         * SuperDashRegras lado.
         */
        final double side;
        final boolean clashEnabled;
        final boolean hardLaunch;

        // --- Super Dash v2 ---
        // estado != null: dash conduzido pelo motor v2; null: dash antigo.
        SuperDashRegras.Estado estado;
        /**
         * Rules config built in prepararV2 and used for every step of this dash.
         */
        SuperDashRegras.Config cfg;
        /**
         * Whether the dash key is held. segurar updates it and each step reads it, for players
         * only.
         */
        boolean segurando;
        int ameaca;           // id da ameaça aberta (0 = nenhuma)
        FightNet.Session cena;
        Vec3 velIni = Vec3.f_82478_;   // velocidade de partida vinda do voo
        Vec3 velFinal;        // velocidade deixada no fim do dash v2
        Vec3 alvoUltimaPos;   // última posição amostrada do alvo
        Vec3 alvoVel = Vec3.f_82478_;
        /**
         * Cooldown reported by the FIM event; 0 lets recargaDoFim choose instead.
         */
        int recargaFim;

        Dash(UUID sessionId, UUID source, UUID target, ResourceKey<Level> dimension, long startedAt,
             boolean originalNoGravity, boolean originalNoPhysics, Vec3 originalMotion,
             SuperDashMode mode, Vec3 origin, Vec3 arcControl, int arcTravelTicks, double side,
             boolean clashEnabled, boolean hardLaunch) {
            this.sessionId = sessionId;
            this.source = source;
            this.target = target;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.originalNoGravity = originalNoGravity;
            this.originalNoPhysics = originalNoPhysics;
            this.originalMotion = originalMotion;
            this.mode = mode;
            this.origin = origin;
            this.arcControl = arcControl;
            this.arcTravelTicks = arcTravelTicks;
            this.side = side;
            this.clashEnabled = clashEnabled;
            this.hardLaunch = hardLaunch;
        }
    }

    /**
     * State of one clash. Scores, phase, the pulse windows and closed change while it runs; the
     * placement and timeline end points are fixed except resolutionEndsAt.
     */
    private static final class ClashHold {
        final UUID sessionId;
        final UUID first;
        final UUID second;
        final ResourceKey<Level> dimension;
        final Vec3 firstPosition;
        final Vec3 secondPosition;
        final Vec3 direction;
        final long impactEndsAt;
        final long contestEndsAt;
        /**
         * Not final because tickClash moves it when CONTEST ends early.
         */
        long resolutionEndsAt;
        final Dash firstDash;
        final Dash secondDash;
        /**
         * Recent accepted pulse ticks per participant, used for the 8-per-20-ticks limit.
         */
        final Map<UUID, ArrayDeque<Long>> pulses = new HashMap<>();
        /**
         * Last accepted client sequence per participant, so repeated or old pulses are ignored.
         */
        final Map<UUID, Integer> lastSequence = new HashMap<>();
        ChampionsCombatStateS2C.Phase phase = ChampionsCombatStateS2C.Phase.IMPACT;
        int firstScore;
        int secondScore;
        DashClashPresentation.Track presentation;
        /**
         * Set once by finishClash; every tick, pulse and progress method checks it first.
         */
        boolean closed;

        ClashHold(UUID sessionId, UUID first, UUID second, ResourceKey<Level> dimension,
                  Vec3 firstPosition, Vec3 secondPosition, Vec3 direction, long impactEndsAt,
                  long contestEndsAt, long resolutionEndsAt, Dash firstDash, Dash secondDash) {
            this.sessionId = sessionId;
            this.first = first;
            this.second = second;
            this.dimension = dimension;
            this.firstPosition = firstPosition;
            this.secondPosition = secondPosition;
            this.direction = direction;
            this.impactEndsAt = impactEndsAt;
            this.contestEndsAt = contestEndsAt;
            this.resolutionEndsAt = resolutionEndsAt;
            this.firstDash = firstDash;
            this.secondDash = secondDash;
        }
    }

    // =====================================================================
    // SUPER DASH v2 — ponte com o núcleo SuperDashRegras: leitura de mundo,
    // ameaça, dano, recursos e estado de rede.
    // =====================================================================

    /** Fim da janela de exposição por entidade, no relógio de ameaça. */
    private static final java.util.Map<UUID, Long> EXPOSTOS =
            new java.util.HashMap<>();

    /** Alvo congelado em hit-stop até {@code ate}, depois empurrado. */
    private record Presa(ResourceKey<Level> dimension, long ate, Vec3 empurra,
                         boolean hard, int recuperacao) {}

    /**
     * Targets held in hit-stop, keyed by id. tickPresas zeroes their motion each tick until ate
     * and then applies the stored push.
     */
    private static final java.util.Map<UUID, Presa> PRESAS =
            new java.util.HashMap<>();

    private static SuperDashV2Config v2() {
        return ConfigManager.getCombatConfig().getSuperDashV2();
    }

    /** Se a entidade ainda está na janela de exposição (só no servidor). */
    public static boolean exposto(Entity entity) {
        // Always false on the client side. The deadline is read from AmeacaRelogio rather than
        // level time, and expired entries are removed when read.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        Long ate = EXPOSTOS.get(entity.m_20148_());
        if (ate == null) return false;
        if (AmeacaRelogio.agora() < ate) {
            return true;
        }
        EXPOSTOS.remove(entity.m_20148_());
        return false;
    }

    /** Super Dash ativo ou exposição ocupam o personagem. */
    public static boolean ocupado(Entity entity) {
        return isActive(entity) || exposto(entity);
    }

    /** Super Dash ativo ou exposição cortam o voo. */
    public static boolean cortaVoo(Entity entity) {
        return isActive(entity) || exposto(entity);
    }

    /** Guarda se a tecla do dash está segurada. */
    public static void segurar(net.minecraft.server.level.ServerPlayer player,
                               boolean segurando) {
        // Only stores the flag on a running dash; without one the call does nothing.
        if (player == null) return;
        Dash dash = DASHES.get(player.m_20148_());
        if (dash != null) dash.segurando = segurando;
    }

    /**
     * Zero for a missing dash or a tick-local dash.
     */
    private static int degrauDe(LivingEntity source) {
        Dash dash = source == null ? null : DASHES.get(source.m_20148_());
        return dash != null && dash.estado != null ? dash.estado.degrau : 0;
    }

    // ---- conversões para o núcleo SuperDashRegras ----

    private static String modoDasRegras(SuperDashMode mode) {
        // Maps each SuperDashMode to the mode string SuperDashRegras reads; null counts as
        // STRAIGHT.
        return switch (mode == null ? SuperDashMode.STRAIGHT : mode) {
            case STRAIGHT -> "RETO";
            case FORWARD_ARC -> "ARCO_FRENTE";
            case LEFT_ARC -> "ARCO_ESQ";
            case RIGHT_ARC -> "ARCO_DIR";
            case BLIND_SIDE -> "COSTAS";
        };
    }

    private static double[] arr(Vec3 v) {
        return new double[] { v.f_82479_, v.f_82480_, v.f_82481_ };
    }

    /**
     * A null array becomes the zero vector, so missing vectors from the rules state cannot cause a
     * null Vec3.
     */
    private static Vec3 vec(double[] a) {
        return a == null ? Vec3.f_82478_ : new Vec3(a[0], a[1], a[2]);
    }

    /** Estado novo do motor v2 no momento da escolha da manobra. Chamado
     * antes de ChampionsCombatEngine.begin; não cobra recurso. */
    private static void prepararV2(Dash dash, LivingEntity source, LivingEntity target,
                                   ArcRoute route) {
        // With v2() disabled estado stays null and the dash runs on the tick-local path. Otherwise
        // the parameters come from the flight state: doVoo is set when SuperDashVoo gives positive
        // momentum, and the starting velocity is that momentum along rumo.
        SuperDashV2Config v2 = v2();
        if (!v2.enabled() || source == null || target == null) return;
        CombatConfig combat = ConfigManager.getCombatConfig();
        SuperDashRegras.Config cfg = v2.regras(
                combat.getFlight(), combat.getChampionsCombat());
        SuperDashRegras.Degraus dg = SuperDashVoo.degraus(source, cfg);
        double embalo = SuperDashVoo.embaloDoVoo(source, cfg);
        SuperDashRegras.Params p = new SuperDashRegras.Params();
        p.modo = modoDasRegras(dash.mode);
        p.hard = dash.hardLaunch;
        p.s1 = dg.s1();
        p.s2 = dg.s2();
        p.doVoo = embalo > 0.0D;
        p.olho = arr(source.m_146892_());
        p.vel = p.doVoo ? arr(SuperDashVoo.rumo(source).m_82490_(embalo))
                : new double[3];
        p.lado = dash.side < 0.0 ? -1 : 1;
        p.arcoControle = route == null ? null : arr(route.control);
        p.arcoFim = arr(CombatGeometry.point(source,
                source.m_146892_(), target.m_146892_()));
        // The held flag comes from FightInputs.peek with the same scene id 19 that comecouV2 gives
        // FightNet.Session.
        p.segurando = source instanceof net.minecraft.server.level.ServerPlayer sp
                && FightInputs.peek(sp, 19, 3, 0) == 1;
        dash.cfg = cfg;
        dash.estado = SuperDashRegras.estadoNovo(cfg, p);
        dash.segurando = p.segurando;
        dash.velIni = vec(p.vel);
    }

    /**
     * Engine deadline for the dash: the windup plus the config's time limit, extra time, braking
     * and hit-stop ticks, plus 40 more. A dash without estado uses a flat 98 ticks.
     */
    private static long prazoMotor(Dash dash) {
        if (dash == null || dash.estado == null || dash.cfg == null) {
            return 98L;
        }
        return (long) dash.estado.preparo + dash.cfg.prazo + dash.cfg.extraMax
                + dash.cfg.freio + dash.cfg.hitStop + 40L;
    }

    /**
     * Non-zero only for a SuperDashRegras dash that starts from flight.
     */
    private static Vec3 velocidadeInicial(Dash dash) {
        return dash == null || dash.estado == null || !dash.estado.doVoo
                ? Vec3.f_82478_ : dash.velIni;
    }

    /** Abre a sessão de cena e a ameaça do dash, com o contato previsto. */
    private static void comecouV2(Dash dash, LivingEntity source,
                                  LivingEntity target) {
        // Scene and threat failures are swallowed so a presentation error cannot block the dash.
        // The target's speed per threat step comes from its last movement divided by the average
        // steps per tick, and anything over 8 blocks per step is treated as zero.
        if (dash == null || dash.estado == null || source == null
                || target == null) {
            return;
        }
        long agora = AmeacaRelogio.agora();
        dash.cena = new FightNet.Session(19,
                dash.sessionId, source.m_19879_(), target.m_19879_());
        int flags = (dash.hardLaunch ? 1 : 0)
                | (dash.estado.doVoo ? 2 : 0)
                | (dash.segurando ? 4 : 0);
        try {
            dash.cena.open(source, target, 0, dash.mode.networkId(), flags,
                    source.m_20182_(), source.m_146908_());
        } catch (RuntimeException ignored) {
        }
        Vec3 eye = source.m_146892_();
        Vec3 alvoOlho = CombatGeometry.point(source, eye, target.m_146892_());
        Vec3 vb = target.m_20182_().m_82492_(
                target.f_19854_, target.f_19855_, target.f_19856_)
                .m_82490_(1.0D / Math.max(1.0,
                        AmeacaRelogio.passosMedios()));
        if (vb.m_82556_() > 8.0 * 8.0) vb = Vec3.f_82478_;
        // Predicted approach speed is the larger of the first speed tier and cacaMult times the
        // target's speed. The contact radius adds half the target's width to the mode's radius.
        double s = Math.max(dash.estado.s1,
                dash.cfg.cacaMult * vb.m_82553_());
        double raio = (dash.mode.isBlindSide()
                ? dash.cfg.raioCostas : dash.cfg.raio) + target.m_20205_() * 0.5D;
        // The threat is opened with contact predicted at now plus the windup plus the ticks to
        // reach contact, and the perfect-response window from config. A failure leaves ameaca at
        // 0, which every later call treats as no threat.
        long previsto = agora + dash.estado.preparo
                + SuperDashRegras.ticksAteContato(
                        SuperDashRegras.tempoContato(
                                arr(eye), arr(alvoOlho), arr(vb), s, raio,
                                dash.cfg.previsaoMax));
        try {
            dash.ameaca = AmeacaApi.abrir(
                    source, target,
                    AmeacaTipo.SUPER_DASH,
                    previsto, dash.cfg.janelaPerfeita);
        } catch (RuntimeException ignored) {
            dash.ameaca = 0;
        }
    }

    /**
     * ameaca is zeroed before closing, so each threat is closed at most once even if fechar
     * throws.
     */
    private static void fecharAmeaca(Dash dash, String motivo) {
        if (dash == null || dash.ameaca == 0) return;
        int id = dash.ameaca;
        dash.ameaca = 0;
        try {
            AmeacaApi.fechar(id, motivo);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Order: a cooldown reported by SuperDashRegras, then the rules miss cooldown for an
     * engine-driven whiff, then the shared cooldownFor.
     */
    private static int recargaDoFim(CombatConfig.ChampionsCombatConfig combat,
                                    Dash dash, boolean impacted) {
        if (dash.recargaFim > 0) return dash.recargaFim;
        if (dash.estado != null && !impacted) {
            return v2().missCooldownTicks();
        }
        return cooldownFor(combat, dash.hardLaunch, impacted);
    }

    /** Velocidade do alvo por passo: jogador pela diferença entre amostras
     * (mantém a anterior se não mudou), demais pela posição do tick anterior. */
    private static Vec3 velocidadeAlvo(Dash dash, LivingEntity target, int passos) {
        Vec3 pos = target.m_20182_();
        double k = 1.0D / Math.max(1, passos);
        Vec3 v;
        if (target instanceof net.minecraft.server.level.ServerPlayer
                && dash.alvoUltimaPos != null) {
            v = pos.m_82546_(dash.alvoUltimaPos).m_82490_(k);
            if (v.m_82556_() < 1.0E-6D) v = dash.alvoVel;
        } else {
            v = pos.m_82492_(target.f_19854_, target.f_19855_, target.f_19856_)
                    .m_82490_(k);
        }
        if (v.m_82556_() > 8.0 * 8.0) v = Vec3.f_82478_;
        dash.alvoUltimaPos = pos;
        dash.alvoVel = v;
        return v;
    }

    /** Alvo ainda válido para continuar a viagem — como validCandidate, mas
     * com a distância máxima do motor v2. */
    private static boolean alvoDaViagem(net.minecraft.server.level.ServerPlayer source,
                                        LivingEntity target, double distMax) {
        if (!ChampionsRegionApi.isCombatAllowed(source, target)) return false;
        return target.m_6084_()
                && !target.m_5833_()
                && target.m_9236_() == source.m_9236_()
                && ChampionsInstanceService.canInteract(source, target)
                && !(target instanceof MastersEntity)
                && target.m_6087_()
                && ChampionsHybridNpcService.isLockable(target)
                && TargetHelper.canAttack(source, target, distMax);
    }

    /** Trecho de movimento sem parede (caixa da entidade + raio do olho). */
    private static boolean livreV2(ServerLevel level, LivingEntity source,
                                   double[] olhoAntes, double[] delta) {
        // The source's box is moved to olhoAntes and then swept along delta in steps of about half
        // a block (at least 2). Every step must fit, and a final block ray along delta must hit
        // nothing.
        Vec3 a = vec(olhoAntes);
        Vec3 b = vec(delta);
        net.minecraft.world.phys.AABB caixa = source.m_20191_()
                .m_82383_(a.m_82546_(source.m_146892_()));
        int n = Math.max(2, net.minecraft.util.Mth.m_14165_(b.m_82553_() * 2.0D));
        for (int i = 1; i <= n; i++) {
            if (!level.m_45756_(source, caixa.m_82383_(b.m_82490_((double) i / n)))) {
                return false;
            }
        }
        return level.m_45547_(new ClipContext(a, a.m_82549_(b),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                source)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Sends one scene event, skipped when no scene was opened; send failures are swallowed.
     */
    private static void cena(Dash dash, LivingEntity source, LivingEntity target,
                             int evento, int valor, int extra, Vec3 pos, float yaw) {
        if (dash.cena == null) return;
        try {
            dash.cena.next(source, target, evento, valor, extra, pos, yaw);
        } catch (RuntimeException ignored) {
        }
    }

    /** Um tick de servidor = k passos do motor v2. */
    private static void tickDashV2(MinecraftServer server, Dash dash) {
        ServerLevel level = server.m_129880_(dash.dimension);
        Entity sourceEntity = level == null ? null : level.m_8791_(dash.source);
        Entity targetEntity = level == null ? null : level.m_8791_(dash.target);
        if (level == null || !(sourceEntity instanceof LivingEntity source)
                || !source.m_6084_() || source.m_9236_() != level) {
            LivingEntity current = server.m_6846_().m_11259_(dash.source);
            finish(current != null ? current
                            : sourceEntity instanceof LivingEntity sl ? sl : null,
                    dash);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(dash.source, dash.sessionId)
                || PursuitIntercept.active(source)) {
            // velFinal is cleared so finish leaves the source's current motion in place rather
            // than a stored end velocity.
            dash.velFinal = null;
            finish(source, dash);
            return;
        }
        if (targetEntity instanceof LivingEntity liveTarget
                && !ChampionsRegionApi.isCombatAllowed(source, liveTarget)) {
            finish(source, dash);
            return;
        }

        int passos = AmeacaRelogio.passos();
        if (passos <= 0) return; // relógio parado: nenhum passo neste tick
        long base = AmeacaRelogio.base();
        SuperDashRegras.Estado e = dash.estado;
        SuperDashRegras.Config cfg = dash.cfg;
        LivingEntity target = targetEntity instanceof LivingEntity le ? le : null;
        // The target counts as valid while alive, in the same level and, for a player source,
        // still passing alvoDaViagem. Rules steps receive this flag and do not end the dash
        // directly.
        boolean alvoValido = target != null && target.m_6084_()
                && target.m_9236_() == source.m_9236_()
                && (!(source instanceof net.minecraft.server.level.ServerPlayer sp)
                        || alvoDaViagem(sp, target, cfg.distMax));
        Vec3 vAlvo = target != null
                ? velocidadeAlvo(dash, target, passos) : Vec3.f_82478_;

        // Dashes mútuos em viagem: decide clash ou cruzamento antes do motor.
        if (target != null && "VIAGEM".equals(e.fase)) {
            Dash counter = DASHES.get(target.m_20148_());
            if (counter != null && counter.target.equals(source.m_20148_())
                    && mutuallyDirectedSegments(level, source, target, dash, counter,
                    level.m_46467_() - dash.startedAt)) {
                double distancia = Math.sqrt(source.m_20280_(target));
                Vec3 va = vec(e.dir).m_82490_(e.v);
                Vec3 vb = counter.estado != null
                        && "VIAGEM".equals(counter.estado.fase)
                        ? vec(counter.estado.dir).m_82490_(counter.estado.v)
                        : vAlvo;
                double ttc = SuperDashRegras.tempoAteEncontro(
                        arr(center(source)), arr(va),
                        arr(center(target)), arr(vb), cfg.clashRaio);
                // tempo até o encontro contado a partir do último passo do lote
                String gatilho = SuperDashRegras.gatilhoClash(cfg, distancia,
                        ttc - (passos - 1),
                        counter.clashEnabled && dash.clashEnabled);
                if ("CLASH".equals(gatilho)) {
                    beginClash(level, source, target, dash, counter);
                    if (DASHES.get(dash.source) != dash) return; // clashou
                } else if ("CRUZAM".equals(gatilho)) {
                    passEachOther(source, target, dash, counter);
                    return;
                }
            }
        }

        Vec3 eye = source.m_146892_();
        StatsData stats = source instanceof net.minecraft.server.level.ServerPlayer sp
                ? StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null) : null;
        // Non-player sources get a huge budget of ki and stamina so they never run out; costs are
        // charged only to players below.
        double kiAgora = stats == null ? 1.0E12
                : stats.getResources().getCurrentEnergy();
        double staminaAgora = stats == null ? 1.0E12
                : stats.getResources().getCurrentStamina();
        // Falls back to 80 when the config has no baseline form drain.
        Integer drenagem = ConfigManager.getCombatConfig().getBaselineFormDrain();
        boolean criativo = source instanceof net.minecraft.server.level.ServerPlayer cp
                && cp.m_150110_().f_35937_;
        double maxEntrega = SuperDashVoo.maxEntrega(source, cfg);

        Vec3 alvoOlhoAgora = null;
        Vec3 alvoPesAgora = null;
        if (target != null) {
            alvoOlhoAgora = CombatGeometry.point(source, eye, target.m_146892_());
            alvoPesAgora = target.m_20182_().m_82549_(
                    alvoOlhoAgora.m_82546_(target.m_146892_()));
        }

        // One-element array so the anonymous Mundo can read the time of the step that is running
        // when it resolves the threat.
        long[] agoraDoPasso = { base + 1L };
        SuperDashRegras.Mundo mundo = new SuperDashRegras.Mundo() {
            @Override
            public boolean livre(double[] olho, double[] delta) {
                return livreV2(level, source, olho, delta);
            }

            @Override
            public String resolver() {
                int id = dash.ameaca;
                dash.ameaca = 0;   // a ameaça é resolvida uma única vez
                if (id == 0) return "NADA";
                try {
                    return AmeacaApi
                            .resolver(id, agoraDoPasso[0]).name();
                } catch (RuntimeException ex) {
                    return "NADA";
                }
            }
        };

        Vec3 ultimaVel = Vec3.f_82478_;
        Vec3 somaVel = Vec3.f_82478_;
        double custoKi = 0.0D;
        double custoStamina = 0.0D;
        boolean acabou = false;

        // Ki and stamina are reduced by what earlier steps of this batch already cost, because the
        // real charge happens once after the loop.
        for (int k = 1; k <= passos && !acabou; k++) {
            long t = base + k;
            agoraDoPasso[0] = t;
            SuperDashRegras.Entrada ent = new SuperDashRegras.Entrada();
            ent.agora = t;
            ent.alvoValido = alvoValido;
            // cena em tempo real recebe o lote inteiro de passos
            ent.passos = FightRealTime
                    .Scene.SUPERDASH.realTime() ? Math.max(1, passos) : 1;
            if (target != null) {
                // posição do alvo recuada para o instante deste passo
                Vec3 atras = vAlvo.m_82490_(-(double) (passos - k));
                ent.alvoOlho = arr(alvoOlhoAgora.m_82549_(atras));
                ent.alvoPes = arr(alvoPesAgora.m_82549_(atras));
                ent.alvoVel = arr(vAlvo);
                ent.alvoLarg = target.m_20205_();
                ent.alvoAlt = target.m_20206_();
                ent.alvoOlhar = arr(target.m_20154_());
            } else {
                // With no target, the rules' own stored alvo stands in for both target points and
                // the target's speed is zero.
                ent.alvoOlho = e.alvo.clone();
                ent.alvoPes = e.alvo.clone();
                ent.alvoVel = new double[3];
            }
            ent.segurando = dash.segurando && source instanceof net.minecraft.server.level.ServerPlayer;
            ent.ki = kiAgora - custoKi;
            ent.stamina = staminaAgora - custoStamina;
            ent.staminaMax = stats == null ? 0.0D : stats.getMaxStamina();
            ent.kiBase = drenagem == null ? 80.0D : drenagem;
            ent.criativo = criativo;
            ent.maxEntrega = maxEntrega;
            // só o primeiro passo recebe o olho real da entidade
            ent.olhoReal = k == 1 ? arr(eye) : null;

            SuperDashRegras.Saida s = SuperDashRegras.passo(cfg, e, ent, mundo);
            ultimaVel = vec(s.vel);
            somaVel = somaVel.m_82549_(ultimaVel);
            custoKi += s.custoKi;
            custoStamina += s.custoStamina;

            // mantém a previsão de contato da ameaça atualizada
            if (dash.ameaca != 0
                    && ("PREPARO".equals(e.fase) || "VIAGEM".equals(e.fase))) {
                try {
                    AmeacaApi.atualizar(
                            dash.ameaca, t + e.contatoEm);
                } catch (RuntimeException ignored) {
                }
            }

            rastroV2(level, source, e, t);
            for (SuperDashRegras.Evento ev : s.eventos) {
                try {
                    eventoV2(level, source, target, dash, ev, t);
                } catch (RuntimeException ex) {
                    LOGGER.warn("[Champions] Super Dash v2 event {} failed: {}",
                            ev.tipo, ex.toString());
                }
                // o evento pode ter encerrado o dash (contato/alvo sumido/...)
                if (DASHES.get(dash.source) != dash) {
                    acabou = true;
                    break;
                }
            }
            if ("FIM".equals(e.fase)) acabou = true;
        }

        // custo do lote inteiro, cobrado uma vez (criativo não paga)
        if ((custoKi > 0.0D || custoStamina > 0.0D)
                && source instanceof net.minecraft.server.level.ServerPlayer player
                && stats != null && !player.m_150110_().f_35937_) {
            if (custoKi > 0.0D) stats.getResources().removeEnergy((float) custoKi);
            if (custoStamina > 0.0D) {
                if (ChampionsExactHealthService.isExact(player)) {
                    ChampionsCombatService.consumeStaminaExact(
                            player, java.math.BigDecimal.valueOf(custoStamina));
                } else {
                    ChampionsCombatService.consumeStamina(player, (float) custoStamina);
                }
            }
            NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        }

        // --- estado do lote -> rede + movimento -------------------
        if (DASHES.get(dash.source) != dash || "FIM".equals(e.fase)) return;
        Vec3 vel = source instanceof net.minecraft.server.level.ServerPlayer
                ? ultimaVel : somaVel; // jogador: último passo | IA: o lote
        // During windup from the ground the source keeps facing the target; otherwise it faces
        // along the rules direction.
        if ("PREPARO".equals(e.fase) && !e.doVoo && target != null) {
            face(source, target.m_146892_()); // preparo encara o alvo
        } else if (SuperDashRegras.len(e.dir) > 1.0E-6D) {
            face(source, eye.m_82549_(vec(e.dir)));
        }
        applyTravelStep(source, vel);
        // FIM and any unknown phase map to null, and no state packet is sent for them.
        SuperDashStateS2C.Phase fase = switch (e.fase) {
            case "PREPARO" -> SuperDashStateS2C.Phase.WINDUP;
            case "VIAGEM" -> SuperDashStateS2C.Phase.TRAVEL;
            case "IMPACTO" -> SuperDashStateS2C.Phase.IMPACTO;
            case "FREIO" -> SuperDashStateS2C.Phase.FREIO;
            default -> null;
        };
        // A stationary windup sends the direction to the target as its vector, so the client
        // preview points at it.
        if (fase == SuperDashStateS2C.Phase.WINDUP && ultimaVel.m_82556_() < 1.0E-6D
                && target != null) {
            sendState(source, fase,
                    CombatGeometry.point(source, eye, target.m_146892_()).m_82546_(eye));
        } else if (fase != null) {
            sendState(source, fase, ultimaVel);
        }
    }

    /** Partículas de rastro do dash v2, as mesmas do dash antigo. */
    private static void rastroV2(ServerLevel level, LivingEntity source,
                                 SuperDashRegras.Estado e, long t) {
        // Feet height is derived from the rules eye position, so particles follow the simulated
        // position rather than the entity.
        try {
            double pes = e.olho[1] - source.m_20192_();
            if ("PREPARO".equals(e.fase) && (t & 3L) == 0L) {
                level.m_8767_(ParticleTypes.f_123796_,
                        e.olho[0], pes + source.m_20206_() * 0.5D, e.olho[2],
                        4, 0.35D, 0.5D, 0.35D, 0.02D);
            } else if ("VIAGEM".equals(e.fase) && (t & 1L) == 0L) {
                level.m_8767_(ParticleTypes.f_175830_,
                        e.olho[0], pes + 0.8D, e.olho[2],
                        3, 0.25D, 0.25D, 0.25D, 0.06D);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Efeito de cada evento do motor: cena, som, dano e estado. */
    private static void eventoV2(ServerLevel level, LivingEntity source,
                                 LivingEntity target, Dash dash, SuperDashRegras.Evento ev,
                                 long now) {
        Vec3 pes = source.m_20182_();
        float yaw = source.m_146908_();
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "superdash v2 %s %s num=%.2f t=%d v=%.2f degrau=%d dist=%.2f",
                ev.tipo, ev.texto == null ? "" : ev.texto, ev.num,
                now, dash.estado.v, dash.estado.degrau,
                target == null ? -1.0D : Math.sqrt(source.m_20280_(target)));
        switch (ev.tipo) {
            case "IGNICAO" -> {
                ChampionsCombatEngine.phase(level.m_7654_(), dash.sessionId,
                        "TRAVEL", level.m_46467_() + prazoMotor(dash));
                level.m_5594_(null, source.m_20183_(),
                        MainSounds.CHAMPIONS_DASH_COMET.get(),
                        SoundSource.PLAYERS, 1.15F, 1.0F);
                cena(dash, source, target, 1,
                        (int) Math.round(ev.num * 100.0), dash.estado.degrau,
                        pes, yaw);
            }
            case "BARREIRA" -> {
                cena(dash, source, target, 2,
                        (int) Math.round(ev.num * 100.0), 2, pes, yaw);
            }
            case "ESTOURO" -> {
                cena(dash, source, target, 3,
                        (int) Math.round(ev.num * 100.0), 3, pes, yaw);
            }
            case "CACA" -> cena(dash, source, target, 8,
                    (int) Math.round(ev.num * 100.0),
                    "pressa".equals(ev.texto) ? 1 : 0,
                    pes, yaw);
            case "SEM_RECURSO" -> cena(dash, source, target,
                    9, 0, 0, pes, yaw);
            case "OBSTACULO" -> {
                boolean parede = !"sobe".equals(ev.texto);
                cena(dash, source, target, 10,
                        parede ? 1 : 0, (int) ev.num, pes, yaw);
            }
            case "CONTATO" -> contatoV2(level, source, target, dash, ev, now);
            case "VITIMA_VOO_COMBATE" -> {
                if (target != null) {
                    SuperDashVoo.forcarVooDeCombate(target, (int) ev.num);
                }
            }
            case "ERRO" -> fecharAmeaca(dash, ev.texto);
            case "FREIO" -> {
                boolean noChao = source.m_20096_();
                cena(dash, source, target, 5,
                        SuperDashCena.motivo(dash.estado.fimMotivo),
                        noChao ? 0 : 1, pes, yaw);
            }
            case "EXPOSTO" -> {
                // ev.num is an absolute threat-clock tick; the exposure is stored only when it is
                // still ahead of now.
                int ticks = (int) Math.max(0L, (long) ev.num - now);
                if (ticks > 0) {
                    EXPOSTOS.put(source.m_20148_(), (long) ev.num);
                    cena(dash, source, target, 11,
                            ticks, 0, pes, yaw);
                }
            }
            case "FIM" -> fimV2(source, target, dash, ev);
            default -> {
                // evento sem efeito aqui
            }
        }
    }

    /** Contato decidido pelo núcleo: posiciona o jogador no ponto de contato,
     * aplica dano, empurrão (com hit-stop) e efeitos. */
    private static void contatoV2(ServerLevel level, LivingEntity source,
                                  LivingEntity target, Dash dash,
                                  SuperDashRegras.Evento ev, long now) {
        // A player more than 2 blocks from the rules contact point is teleported there first, but
        // only if its box fits there, so the hit lands where the rules decided.
        if (target == null) return;
        // jogador longe do ponto de contato do núcleo é levado até ele, se couber
        if (source instanceof net.minecraft.server.level.ServerPlayer sp
                && dash.estado != null) {
            Vec3 ponto = new Vec3(dash.estado.olho[0],
                    dash.estado.olho[1] - sp.m_20192_(), dash.estado.olho[2]);
            if (ponto.m_82557_(sp.m_20182_()) > 2.0D * 2.0D) {
                if (level.m_45756_(sp, sp.m_20191_()
                        .m_82383_(ponto.m_82546_(sp.m_20182_())))) {
                    CombatTeleport.move(sp, ponto.f_82479_, ponto.f_82480_,
                            ponto.f_82481_, sp.m_146908_());
                }
            }
        }

        // Only a landed hit counts as contact for the cooldown and combat-error checks.
        boolean hard = ev.hard;
        boolean atingiu = danoV2(source, target, ev.num, hard);
        if (atingiu) DASH_IMPACTED.add(source.m_20148_());

        CombatConfig.ChampionsCombatConfig combat =
                ConfigManager.getCombatConfig().getChampionsCombat();
        if (atingiu) {
            if (hard) ChampionsAirborneStun.cancel(target);
            Vec3 empurra = CosmosEntityGeometry.delta(source, target);
            if (empurra.m_82556_() < 1.0E-5D) empurra = source.m_20154_();
            double forca = hard ? combat.superDashHardKnockback()
                    : combat.superDashContactKnockback();
            double alta = hard ? combat.superDashHardLift()
                    : combat.superDashContactLift();
            // sem lançamento: empurrão reduzido e sem erguer
            if (!ev.lancamento) {
                forca *= 0.30;
                alta = 0.0;
            }
            Vec3 vel = empurra.m_82541_().m_82490_(forca).m_82520_(0.0D, alta, 0.0D);
            int recuperacao = hard ? combat.controlRecoveryTicks()
                    : combat.superDashContactTargetRecoveryTicks();
            // hit-stop: o alvo fica parado até a pausa acabar, depois é empurrado
            if (dash.cfg.hitStop > 0 && !HitReactions.launched(target)) {
                PRESAS.put(target.m_20148_(), new Presa(level.m_46472_(),
                        now + dash.cfg.hitStop, vel, hard, recuperacao));
                target.m_20256_(Vec3.f_82478_);
                target.f_19812_ = true;
                target.f_19864_ = true;
            } else {
                soltarPresa(target, vel, recuperacao);
            }
        }
        // A contact hit, unlike a hard one, always costs the attacker its contact recovery ticks.
        if (!hard) {
            ChampionsCombatService.applyControlRecovery(
                    source, combat.superDashContactAttackerRecoveryTicks());
        }
        // o golpe encerra o dash do alvo
        Dash dela = DASHES.get(target.m_20148_());
        // velFinal is cleared so the hit target keeps its current motion rather than a stored end
        // velocity.
        if (dela != null && dela != dash) {
            dela.velFinal = null;
            finish(target, dela);
        }

        Vec3 ponto = center(source).m_82549_(center(target)).m_82490_(0.5D);
        level.m_8767_(ParticleTypes.f_123797_,
                ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, 12, 0.45D, 0.45D, 0.45D, 0.16D);
        level.m_8767_(ParticleTypes.f_175830_,
                ponto.f_82479_, ponto.f_82480_, ponto.f_82481_, 18, 0.65D, 0.65D, 0.65D, 0.22D);
        level.m_5594_(null, source.m_20183_(), MainSounds.CRITICO1.get(),
                SoundSource.PLAYERS, ev.guarda ? 0.75F : 1.1F, 0.9F);

        // Scene flags: bit 1 guarded, bit 2 hard, bit 4 launch.
        int flags = (ev.guarda ? 1 : 0)
                | (hard ? 2 : 0)
                | (ev.lancamento ? 4 : 0);
        cena(dash, source, target, 4,
                SuperDashCena.golpe(ev.texto), flags, ponto, source.m_146908_());
    }

    /** Dano de contato v2 pelo gateway Champions; a escala vem do núcleo. */
    private static boolean danoV2(LivingEntity source, LivingEntity target, double escala, boolean hard) {
        String sourceType = hard ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT";
        if (ChampionsExactHealthService.isExact(source)) {
            StatsData stats = source instanceof net.minecraft.server.level.ServerPlayer sp
                    ? StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null) : null;
            java.math.BigDecimal base = stats == null
                    ? ChampionsExactHealthService.override(source, "melee")
                    : stats.getMeleeDamageExact(target);
            if (base == null) {
                double legacy = ChampionsWeaponDamage.attribute(source);
                if (Double.isFinite(legacy)) base = java.math.BigDecimal.valueOf(Math.max(1.0D, legacy));
            }
            if (base != null) {
                java.math.BigDecimal total = base.multiply(finiteCoefficient(escala)).max(java.math.BigDecimal.ONE);
                return ChampionsCombatDamageGateway.hurt(source, target, total, false, sourceType);
            }
        }
        float legacy = (float) Math.min(Float.MAX_VALUE,
                Math.max(1.0D, ChampionsWeaponDamage.attribute(source) * escala));
        return ChampionsCombatDamageGateway.hurt(source, target, legacy, false, sourceType);
    }

    /** Solta o alvo do hit-stop: aplica o empurrão e a recuperação de controle. */
    private static void soltarPresa(LivingEntity v, Vec3 vel, int recuperacao) {
        v.m_20256_(vel);
        v.f_19812_ = true;
        v.f_19864_ = true;
        ChampionsCombatService.applyControlRecovery(v, recuperacao);
    }

    /** Mantém parados os alvos em hit-stop até o fim da pausa e então os
     * solta. Chamado uma vez por tick de servidor. */
    private static void tickPresas(MinecraftServer server) {
        if (PRESAS.isEmpty()) return;
        for (java.util.Map.Entry<UUID, Presa> en : java.util.List.copyOf(PRESAS.entrySet())) {
            Presa p = en.getValue();
            ServerLevel level = server.m_129880_(p.dimension());
            Entity e = level == null ? null : level.m_8791_(en.getKey());
            if (!(e instanceof LivingEntity v) || !v.m_6084_() || HitReactions.launched(v)) {
                // sumiu, morreu ou já foi lançado: descarta
                PRESAS.remove(en.getKey());
                continue;
            }
            if (AmeacaRelogio.agora() >= p.ate()) {
                PRESAS.remove(en.getKey());
                soltarPresa(v, p.empurra(), p.recuperacao());
                continue;
            }
            // zera a velocidade a cada tick da pausa
            v.m_20256_(Vec3.f_82478_);
            v.f_19812_ = true;
            v.f_19864_ = true;
        }
    }

    /** Fim do dash v2: guarda velocidade e recarga finais, encerra e abre a
     * perseguição num contato sem guarda. */
    private static void fimV2(LivingEntity source, LivingEntity target, Dash dash,
                              SuperDashRegras.Evento ev) {
        // velFinal and recargaFim are stored before finish, which reads them for the end motion
        // and the cooldown.
        dash.velFinal = vec(ev.vetor);
        dash.recargaFim = (int) ev.num;
        boolean emContato = "contato".equals(ev.texto);
        cena(dash, source, target, 7,
                SuperDashCena.motivo(ev.texto), (int) ev.num,
                source.m_20182_(), source.m_146908_());
        finish(source, dash);
        // Pursuit opens only after an unguarded contact with both alive, and only for a hard
        // launch or when v2() allows pursuit on contact.
        if (emContato && !dash.estado.guarda && target != null && source.m_6084_()
                && target.m_6084_() && (dash.hardLaunch
                        || v2().openPursuitOnContact())) {
            ChampionsCombatService.openPursuitWindow(
                    source, target, ChampionsCombatStateS2C.Kind.SUPER_DASH,
                    dash.sessionId);
        }
    }

}
