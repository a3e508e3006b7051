/*
 * Runs the server side of the super dash for players and NPCs. A request passes a chain of checks,
 * picks a target, plans a straight or arced route, charges stamina and takes a coordinator lock
 * and an engine session. Each server tick then advances every entry in DASHES. If the dash has a
 * v2 state, tickDashV2 drives it through SuperDashRegras; otherwise tickDash runs a fixed
 * windup-then-travel timeline. Both end through finish, turn into a clash held in CLASHES, or let
 * the two dashers pass each other. All state sits in static maps keyed by entity UUID, and the
 * death, logout, dimension-change, respawn and server-stop handlers purge it.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.combat.superdash.SuperDashCena;
import com.dragonminez.champions.combat.superdash.SuperDashRegras;
import com.dragonminez.champions.combat.superdash.SuperDashVoo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.fight.ameaca.AmeacaTipo;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.SuperDashFeedbackS2C;
import com.dragonminez.champions.network.SuperDashStateS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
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
import com.dragonminez.common.util.ChunkPresence;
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
import net.minecraft.sounds.SoundEvent;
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
     * At most one live dash per source UUID. The tick paths compare DASHES.get(source) with the
     * dash they hold, to notice that a call made during the tick has already ended or replaced it.
     */
    private static final Map<UUID, Dash> DASHES = new HashMap<>();

    /**
     * Source UUIDs whose current dash landed a hit. impact and contatoV2 add to it. finish removes
     * the entry and uses it to choose between the contact and whiff cooldowns, and to decide
     * whether to report a combat error.
     */
    private static final Set<UUID> DASH_IMPACTED = new HashSet<>();
    /**
     * Each clash is stored twice, once under each participant's UUID, so a lookup from either side
     * finds it. Iterations copy the values into a LinkedHashSet so each hold is visited once.
     */
    private static final Map<UUID, ClashHold> CLASHES = new HashMap<>();
    /**
     * Game time at which each UUID may super dash again, kept through ChampionsCombatCooldowns.
     * Every 20 ticks onServerTick drops expired entries and entries whose holder can no longer be
     * found.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    /**
     * On the non-v2 path, the first 10 ticks after the start hold the source in place as windup;
     * travel begins at elapsed tick 10.
     */
    private static final int WINDUP_TICKS = 10;
    /**
     * A non-v2 dash still running when more than 58 ticks have elapsed is finished as a whiff
     * unless it already hit.
     */
    private static final int MAX_DASH_TICKS = 58;
    /**
     * Radius in blocks for target search, validity and in-flight tracking. The NPC entry and
     * tickDash compare it against a float-cast square root of the squared distance.
     */
    private static final double MAX_DISTANCE = 104.0;

    /**
     * The cost is the larger of the flat cost and maxStamina times the percent, plus a hard extra
     * percent. Example: flat 20, max 500, percent 0.05 gives max(20, 25) = 25; a hard extra of
     * 0.02 adds 10, for 35. Missing data or config returns Float.MAX_VALUE, so the later consume
     * call cannot pay it.
     */
    private static float superDashStaminaCost(StatsData data, CombatConfig.ChampionsCombatConfig config, boolean hard) {
        if (data == null || config == null) return Float.MAX_VALUE;
        double cost = Math.max(config.superDashStaminaCost(), data.getMaxStamina() * config.superDashStaminaCostPercent());
        if (hard) cost += data.getMaxStamina() * config.superDashHardExtraStaminaPercent();
        return (float) Math.min(Float.MAX_VALUE, Math.max(0.0, cost));
    }

    /**
     * Exact-number twin of the float cost. The flat part is clamped to zero or more, and percent
     * coefficients go through finiteCoefficient. The sum is floored at zero and normalized by
     * ExactNumericPolicy. Missing inputs or a normalization rejection yield zero.
     */
    private static BigDecimal superDashStaminaCostExact(
            StatsData data,
            CombatConfig.ChampionsCombatConfig config,
            boolean hard
    ) {
        if (data == null || config == null) return BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.valueOf(Math.max(0.0, config.superDashStaminaCost()))
                .max(data.getMaxStaminaExact()
                        .multiply(finiteCoefficient(config.superDashStaminaCostPercent())));
        if (hard) {
            cost = cost.add(data.getMaxStaminaExact()
                    .multiply(finiteCoefficient(config.superDashHardExtraStaminaPercent())));
        }
        try {
            return ExactNumericPolicy.normalizeComputedDecimal(cost.max(BigDecimal.ZERO));
        } catch (IllegalArgumentException impossibleBound) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Only finite, strictly positive coefficients survive. NaN, infinities, zero and negatives all
     * become BigDecimal.ZERO, so a bad config value removes that term instead of corrupting the
     * product.
     */
    private static BigDecimal finiteCoefficient(double value) {
        return Double.isFinite(value) && value > 0.0
                ? BigDecimal.valueOf(value)
                : BigDecimal.ZERO;
    }

    /**
     * A whiff always uses the whiff cooldown whether hard or not; a hit picks the hard or contact
     * cooldown. Without config the defaults are 80 ticks on hit and 50 on whiff.
     */
    private static int cooldownFor(CombatConfig.ChampionsCombatConfig config, boolean hard, boolean hit) {
        if (config == null) return hit ? 80 : 50;
        if (!hit) return config.superDashWhiffCooldownTicks();
        return hard ? config.superDashHardCooldownTicks() : config.superDashContactCooldownTicks();
    }

    private SuperDashService() {
    }

    /**
     * True while the entity owns a dash or sits in a clash. Exposure after a dash is not counted
     * here; ocupado and cortaVoo add it.
     */
    public static boolean isActive(Entity entity) {
        return entity != null && (DASHES.containsKey(entity.m_20148_()) || CLASHES.containsKey(entity.m_20148_()));
    }

    /**
     * Entry point for other systems to purge this entity's dash, clash, exposure and hit-stop
     * state, using the same routine as the death and logout handlers.
     */
    public static void clearStaleState(LivingEntity entity) {
        clearEntity(entity);
    }

    /**
     * Convenience overload that never asks for the hard mode.
     */
    public static void request(ServerPlayer player, int requestedTarget, SuperDashMode requestedMode) {
        request(player, requestedTarget, requestedMode, false);
    }

    public static void request(
            ServerPlayer player,
            int requestedTarget,
            SuperDashMode requestedMode,
            boolean v2HardByDashHeld
    ) {
        // Segurar o dash pede o modo hard, exceto quando o v2 ja persegue em voo.
        boolean v2Hard = v2HardByDashHeld && !(v2().enabled() && SuperDashVoo.buscaVoando(player));
        // Rejections run from cheapest to most specific. Each one sends a SuperDashFeedbackS2C
        // with a reason and leaves no state behind, because nothing is acquired or charged until
        // the route is known.
        if (ChampionsStagger.blocksOffense(player)) {
            reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        if (ChampionsRegrasApi.recusa(player,
                Acao.SUPER_DASH, "super_dash") != null) {
            reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_())
            { reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE); return; }
        SuperDashMode mode = requestedMode == null ? SuperDashMode.STRAIGHT : requestedMode;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!config.superDashEnabled() || data == null || !data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned())
            { reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE); return; }
        // Skill level 1 unlocks the super dash; blind-side modes need level 2.
        int skill = data.getSkills().getSkillLevel("superdash");
        if (skill < 1 || mode.isBlindSide() && skill < 2)
            { reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE); return; }
        long now = player.m_9236_().m_46467_();
        // The feedback reason is BUSY only when this player already has a dash. Every other
        // blocker here — coordinator busy, the native DashActive cooldown, post-dash exposure, or
        // this service's own cooldown — is reported as COOLDOWN.
        if (DASHES.containsKey(player.m_20148_()) || ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || dataHasNativeDashCooldown(data) || exposto(player) || ChampionsCombatCooldowns.remaining(player,
                "ChampionsSuperDash", COOLDOWNS, now) > 0) {
            reject(player, DASHES.containsKey(player.m_20148_()) ? SuperDashFeedbackS2C.Reason.BUSY
                    : SuperDashFeedbackS2C.Reason.COOLDOWN);
            return;
        }

        // resolveTarget returns either a target or a failure reason. The reason is forwarded only
        // when no target was found; a found target that the region forbids is reported as
        // UNAVAILABLE.
        TargetResolution resolution = resolveTarget(player, requestedTarget, mode);
        LivingEntity target = resolution.target();
        if (target == null || !ChampionsRegionApi.isCombatAllowed(player, target)) {
            reject(player, target == null ? resolution.failure() : SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        Vec3 eye = player.m_146892_();
        destination(eye, player, target, mode);
        ArcRoute route = null;
        // Arc modes need planArc to find a clear curve, whose control point and tick count are
        // stored in the Dash. Straight modes only need a clear straight sweep to the standoff
        // point just short of the target.
        if (mode.usesArc()) {
            route = planArc((ServerLevel) player.m_9236_(), player, target, mode);
            if (route == null) {
                reject(player, SuperDashFeedbackS2C.Reason.ROUTE_BLOCKED);
                return;
            }
        } else if (!directRouteClear((ServerLevel) player.m_9236_(), player, directStandoff(eye, player, target))) {
            reject(player, SuperDashFeedbackS2C.Reason.ROUTE_BLOCKED);
            return;
        }

        // The lateral side comes from the low bit of the UUID, so a given entity always swerves
        // the same way: even gives +1.0, odd gives -1.0. requestNpc and planArc use the same rule.
        double side = (player.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        UUID sessionId = UUID.randomUUID();
        // The coordinator lock is taken after every check and before any stamina is charged. A
        // failed acquire therefore costs nothing, and each later failure must release this
        // session.
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(), ChampionsCombatCoordinator.State.SUPER_DASH, sessionId)) {
            reject(player, SuperDashFeedbackS2C.Reason.BUSY);
            return;
        }
        // With exact health the charge is a BigDecimal. The float value is still kept because the
        // refund path and non-exact players need it; toFloatSaturated clamps it to the float
        // range.
        boolean exactPayment = ChampionsExactHealthService.isExact(player);
        BigDecimal exactStaminaCost = exactPayment
                ? superDashStaminaCostExact(data, config, v2Hard) : null;
        float staminaCost = exactPayment
                ? ExactNumericPolicy.toFloatSaturated(exactStaminaCost)
                : superDashStaminaCost(data, config, v2Hard);
        if (exactPayment
                ? !ChampionsCombatService.consumeStaminaExact(player, exactStaminaCost)
                : !ChampionsCombatService.consumeStamina(player, staminaCost)) {
            // Paying failed, so the session acquired above is released before rejecting; otherwise
            // the player would stay busy with no dash.
            ChampionsCombatCoordinator.releaseSession(sessionId);
            reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // Uma arrancada nasce de input novo: reflexos anteriores no corpo sao descartados.
        ChampionsAirborneStun.cancel(player);
        HitReactions.release(player);
        // The Dash snapshots the no-gravity flag, the f_19794_ flag and the current motion so
        // finish can put them back. Player dashes are created with clashEnabled true.
        Dash dash = new Dash(
                sessionId, player.m_20148_(), target.m_20148_(), player.m_9236_().m_46472_(), now,
                player.m_20068_(), player.f_19794_, player.m_20184_(), mode, eye,
                route == null ? null : route.control(), route == null ? 0 : route.travelTicks(),
                side, true, v2Hard);
        // O estado v2 precisa existir antes do motor, que usa o prazo dele.
        prepararV2(dash, player, target, route);
        // The engine session gets a deadline of now + prazoMotor and a cooldown end of now + the
        // whiff cooldown. If it expires, the callback finishes this dash. Example: with v2 off
        // prazoMotor is 98, so the deadline is now + 98.
        if (!ChampionsCombatEngine.begin(player.m_20194_(), sessionId, "dragonminez:super_dash", "WINDUP",
                Map.of(player.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"), target.m_20148_(),
                now, now + prazoMotor(dash), now + cooldownFor(config, v2Hard, false),
                expired -> finish(player, dash))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            // The refund is skipped when the ability flag f_35937_ is set, the same flag
            // tickDashV2 reads as creative, because that branch exempts such players from the
            // charge.
            if (!player.m_150110_().f_35937_) {
                // O motor recusou a sessao: devolve a stamina cobrada.
                if (exactPayment) {
                    ChampionsCombatService.refundStaminaExact(player, exactStaminaCost);
                } else {
                    data.getResources().addStamina(staminaCost);
                }
                NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
            }
            reject(player, SuperDashFeedbackS2C.Reason.UNAVAILABLE);
            return;
        }
        // The dash is registered and the source's physics taken over only after the engine
        // accepted the session. The no-gravity flag and f_19794_ are overwritten, and the starting
        // motion is the v2 flight momentum or zero.
        DASHES.put(player.m_20148_(), dash);
        player.m_20242_(true);
        player.f_19794_ = false;
        player.m_20256_(velocidadeInicial(dash));
        player.f_19812_ = true;
        player.f_19864_ = true;
        face(player, target.m_146892_());
        comecouV2(dash, player, target);
        // Public boss encounters hear about the dash only while the bosses module is switched on.
        if (BossesChave.ligada()) EncontroPublico.acaoJogador(player, "dash");
        // The first WINDUP packet carries the vector from the eye toward the target's eye, as
        // mapped by CombatGeometry.point, so clients can aim the windup pose before any movement.
        sendState(player, SuperDashStateS2C.Phase.WINDUP, CombatGeometry.point(player, eye,
                target.m_146892_()).m_82546_(eye));
        ChampionsInstanceService.runScoped(player, () -> player.m_9236_().m_5594_(null, player.m_20183_(),
                MainSounds.AURA_START.get(), SoundSource.PLAYERS, 0.75F, 1.15F));
    }

    /**
     * Entrada de NPC: mesma rota e motor do jogador, sem custo de stamina e sem clash.
     */
    public static boolean requestNpc(
            LivingEntity source,
            LivingEntity target,
            SuperDashMode requestedMode,
            boolean hard
    ) {
        // The NPC entry runs the same region, distance, route, cooldown and lock checks as the
        // player one, but charges no stamina, ignores skills and sends no feedback: every refusal
        // is just false.
        if (!ChampionsRegionApi.isCombatAllowed(source, target)) return false;
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (source == null || target == null || !(source.m_9236_() instanceof ServerLevel level)
                || source == target || !source.m_6084_() || !target.m_6084_()
                || source.m_9236_() != target.m_9236_()
                || (float) Math.sqrt(source.m_20280_(target)) > MAX_DISTANCE
                || !config.npcAbilitiesEnabled() || !config.superDashEnabled()
                || ChampionsCombatCoordinator.isBusy(source.m_20148_())
                || DASHES.containsKey(source.m_20148_())) {
            return false;
        }
        long now = level.m_46467_();
        // NPCs share the COOLDOWNS map and the ChampionsSuperDash key with players, so an NPC
        // cannot chain dashes faster than its cooldown.
        if (ChampionsCombatCooldowns.remaining(source, "ChampionsSuperDash", COOLDOWNS, now) > 0) {
            return false;
        }
        SuperDashMode mode = requestedMode == null ? SuperDashMode.STRAIGHT : requestedMode;
        Vec3 eye = source.m_146892_();
        ArcRoute route = mode.usesArc() ? planArc(level, source, target, mode) : null;
        if (mode.usesArc() && route == null) return false;
        if (!mode.usesArc() && !directRouteClear(
                level, source, directStandoff(eye, source, target))) {
            return false;
        }
        UUID sessionId = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                source.m_20148_(), ChampionsCombatCoordinator.State.SUPER_DASH, sessionId)) {
            return false;
        }
        double side = (source.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        ChampionsAirborneStun.cancel(source);
        HitReactions.release(source);
        // NPC dashes are created with clashEnabled false. On the non-v2 path, two mutually
        // tracking dashes where either is an NPC therefore never clash; within 4.2 blocks they
        // pass each other instead.
        Dash dash = new Dash(
                sessionId, source.m_20148_(), target.m_20148_(), source.m_9236_().m_46472_(),
                now, source.m_20068_(), source.f_19794_, source.m_20184_(), mode, eye,
                route == null ? null : route.control(),
                route == null ? 0 : route.travelTicks(), side, false, hard);
        prepararV2(dash, source, target, route);
        if (!ChampionsCombatEngine.begin(level.m_7654_(), sessionId, "dragonminez:super_dash",
                "WINDUP", Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
                target.m_20148_(), now,
                now + prazoMotor(dash),
                now + cooldownFor(config, false, false), expired -> finish(source, dash))) {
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
                CombatGeometry.point(source, eye, target.m_146892_()).m_82546_(eye));
        return true;
    }

    /**
     * The native "DashActive" cooldown in the stats data blocks a super dash, so the two dash
     * systems cannot overlap.
     */
    private static boolean dataHasNativeDashCooldown(StatsData data) {
        return data.getCooldowns().hasCooldown("DashActive");
    }

    /**
     * Null players are ignored, so callers may reject before checking the player.
     */
    private static void reject(ServerPlayer player, SuperDashFeedbackS2C.Reason reason) {
        if (player != null) NetworkHandler.sendToPlayer(new SuperDashFeedbackS2C(reason), player);
    }

    /**
     * Target priority: first the requested entity, if it is a valid candidate and either aligned
     * at 0.90 or more with line of sight, or, in blind-side mode, aligned at 0.82 or more with a
     * clear back arc. Next, a requested entity that cannot be attacked means ALLY. Then the
     * closest ray hit, the nearest visible target aligned at 0.965 or more, and the last attacker
     * within 24 blocks. Last comes the best-scored visible target aligned at 0.82 or more; with
     * none, NO_TARGET.
     */
    private static TargetResolution resolveTarget(
            ServerPlayer player, int requestedTarget, SuperDashMode mode) {
        ServerLevel level = player.m_284548_();
        player.m_146892_();
        // Candidates come from the player's box inflated by MAX_DISTANCE in every direction and
        // filtered by validCandidate. The box's corners reach further than the radius, but
        // validCandidate's distance check trims them.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(MAX_DISTANCE),
                target -> target != player && validCandidate(player, target));
        // A negative id means the client sent no explicit target. TargetHelper maps multipart
        // entity pieces to their hittable owner.
        Entity requested = requestedTarget < 0
                ? null : TargetHelper.getEntityOrPart(level, requestedTarget);
        Entity hittable = requested == null ? null : TargetHelper.resolveHittable(requested);
        if (hittable instanceof LivingEntity exact && candidates.contains(exact)) {
            double alignment = alignment(player, exact);
            if (alignment >= 0.90D && CombatGeometry.hasLineOfSight(player, exact)) {
                return TargetResolution.accept(exact);
            }
            // Pelas costas o alvo pode estar fora da linha de visao, desde que o arco lateral exista.
            if (mode.isBlindSide() && alignment >= 0.82D && blindRouteSafe(player, exact)) {
                return TargetResolution.accept(exact);
            }
        }
        // An explicitly requested living entity that is in range and alive but refused by
        // canAttack produces ALLY, so the client can say why the lock failed rather than silently
        // picking someone else.
        if (hittable instanceof LivingEntity ally && ally.m_9236_() == player.m_9236_() && ally.m_6084_()
                && (float) Math.sqrt(player.m_20280_(ally)) <= MAX_DISTANCE
                && !TargetHelper.canAttack(player, ally, MAX_DISTANCE)) {
            return TargetResolution.reject(SuperDashFeedbackS2C.Reason.ALLY);
        }

        // Every later stage works only on candidates that pass the player's m_142582_ check; the
        // last-attacker stage applies that check on its own.
        List<LivingEntity> visible = candidates.stream()
                .filter(player::m_142582_).toList();
        LivingEntity byRay = rayTarget(player, visible, false);
        if (byRay != null) return TargetResolution.accept(byRay);
        LivingEntity byAim = visible.stream()
                .filter(target -> alignment(player, target) >= 0.965D)
                .min(Comparator.comparingDouble(target -> player.m_20280_(target))).orElse(null);
        if (byAim != null) return TargetResolution.accept(byAim);
        // The last attacker is matched by the entity id saved under "dmz_last_attacker_id". The
        // 576.0 bound is a squared distance, so it must be within 24 blocks.
        int lastAttackerId = player.getPersistentData().m_128451_("dmz_last_attacker_id");
        LivingEntity lastAttacker = candidates.stream()
                .filter(target -> target.m_19879_() == lastAttackerId)
                .filter(target -> player.m_20280_(target) <= 576.0).findFirst().orElse(null);
        if (lastAttacker != null && player.m_142582_(lastAttacker)) {
            return TargetResolution.accept(lastAttacker);
        }
        // Score = alignment × 2 − distance / 104. Example: A at alignment 0.90 and 52 blocks
        // scores 1.80 − 0.50 = 1.30; B at 0.85 and 10 blocks scores 1.70 − 0.096 = 1.60, so B
        // wins.
        LivingEntity fallback = visible.stream()
                .filter(target -> alignment(player, target) >= 0.82D)
                .max(Comparator.comparingDouble(target -> alignment(player, target) * 2.0
                        - (float) Math.sqrt(player.m_20280_(target)) / MAX_DISTANCE))
                .orElse(null);
        return fallback == null
                ? TargetResolution.reject(SuperDashFeedbackS2C.Reason.NO_TARGET)
                : TargetResolution.accept(fallback);
    }

    /**
     * Um alvo pelas costas so vale se o arco COSTAS inteiro estiver livre.
     */
    private static boolean blindRouteSafe(ServerPlayer player, LivingEntity target) {
        // This runs the full arc planner in BLIND_SIDE mode, so accepting a target this way costs
        // as much as planning the real route.
        return player.m_9236_() instanceof ServerLevel level
                && planArc(level, player, target, SuperDashMode.BLIND_SIDE) != null;
    }

    private static boolean validCandidate(ServerPlayer player, LivingEntity target) {
        // The same rules gate both the initial pick and, for players, every non-v2 travel tick. A
        // target that becomes unattackable, leaves the level or goes beyond 104 blocks mid-dash
        // ends the dash.
        if (!ChampionsRegionApi.isCombatAllowed(player, target)) return false;
        return target.m_6084_() && !target.m_5833_() && target.m_9236_() == player.m_9236_()
                && ChampionsInstanceService.canInteract(player, target) && !(target instanceof MastersEntity)
                && target.m_6087_() && !((float) Math.sqrt(player.m_20280_(target)) > MAX_DISTANCE)
                && ChampionsHybridNpcService.isLockable(target)
                && TargetHelper.canAttack(player, target, MAX_DISTANCE);
    }

    /**
     * Cosine between the normalized look vector and the vector from the eye to the target's
     * nearest position raised by its m_20192_. 1.0 is dead ahead and 0.0 is perpendicular; a
     * target about 45° off gives roughly 0.707 and fails every threshold here. A near-zero vector
     * counts as perfectly aligned.
     */
    private static double alignment(ServerPlayer player, LivingEntity target) {
        Vec3 toTarget = CosmosEntityGeometry.nearestPosition(player, target)
                .m_82520_(0.0, target.m_20192_(), 0.0)
                .m_82546_(player.m_146892_());
        if (toTarget.m_82556_() < 1.0E-8) return 1.0;
        return player.m_20154_().m_82541_().m_82526_(toTarget.m_82541_());
    }

    /**
     * A 104-block ray along the look direction. Unless obstructions are ignored, it is cut at the
     * first block collider. Each candidate's nearest box is inflated by 0.35 so thin mobs are
     * easier to pick, and the candidate whose entry point is nearest the eye wins.
     */
    private static LivingEntity rayTarget(
            ServerPlayer player, List<LivingEntity> candidates, boolean ignoreObstructions) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82541_().m_82490_(MAX_DISTANCE));
        if (!ignoreObstructions) {
            // O raio para no primeiro bloco: hitbox atras da parede nao e mira valida.
            BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                    eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        }
        Vec3 rayEnd = end;
        return candidates.stream()
                .map(candidate -> new RayCandidate(candidate,
                        CosmosEntityGeometry.nearestBox(player, candidate)
                                .m_82400_(0.35).m_82371_(eye, rayEnd)))
                .filter(candidate -> candidate.hit().isPresent())
                .min(Comparator.comparingDouble(candidate -> eye.m_82557_(candidate.hit().get())))
                .map(RayCandidate::entity).orElse(null);
    }

    /**
     * Clash pulses count only during CONTEST, in the clash's dimension, from one of the two
     * participants, and only with a sequence number higher than that player's last accepted one.
     * Replays and reordered packets are dropped before any stamina is spent.
     */
    public static void handleClashPulse(ServerPlayer player, int sequence) {
        if (player == null || sequence <= 0) return;
        ClashHold hold = CLASHES.get(player.m_20148_());
        if (hold == null || hold.closed || hold.phase != ChampionsCombatStateS2C.Phase.CONTEST
                || !player.m_9236_().m_46472_().equals(hold.dimension)
                || sequence <= hold.lastSequence.getOrDefault(player.m_20148_(), 0)
                || !player.m_20148_().equals(hold.first) && !player.m_20148_().equals(hold.second)) return;
        // Real-time clashes measure in milliseconds, with a 1000 window and a 100 minimum gap;
        // otherwise game ticks, with 20 and 2. Example, real time: pulses at 0, 100, …, 700 fill
        // all 8 slots, so one at 800 is dropped, and slots free up once the first is 1000 old.
        long now = hold.rt ? TempoCombate.agoraMs() : player.m_9236_().m_46467_();
        long window = hold.rt ? 1000L : 20L;
        long minimumGap = hold.rt ? 100L : 2L;
        ArrayDeque<Long> own = hold.pulses.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
        while (!own.isEmpty() && now - own.peekFirst() >= window) own.removeFirst();
        // No maximo 8 toques por janela, com intervalo minimo entre eles.
        if (own.size() >= 8 || !own.isEmpty() && now - own.peekLast() < minimumGap) return;
        // Each accepted pulse costs 1 stamina. If it cannot be paid, neither the score nor
        // lastSequence advances, so the same sequence number can still be sent later.
        if (!ChampionsCombatService.consumeStamina(player, 1.0F)) return;
        own.addLast(now);
        hold.lastSequence.put(player.m_20148_(), sequence);
        if (player.m_20148_().equals(hold.first)) hold.firstScore++; else hold.secondScore++;
        sendClashProgress(player.m_284548_(), hold);
    }

    /**
     * Relogio do clash: tempo real da cena quando ele nasceu em tempo real, senao game time.
     */
    private static long relogioDoChoque(ClashHold hold, Level level) {
        // A missing level reads as time 0, so remaining-time math stays defined while a clash is
        // torn down.
        return hold == null || !hold.rt
                ? (level == null ? 0L : level.m_46467_()) : TempoCombate.cenaAgora();
    }

    private static void sendClashProgress(ServerLevel level, ClashHold hold) {
        if (level == null || hold == null || hold.closed) return;
        Entity first = level.m_8791_(hold.first), second = level.m_8791_(hold.second);
        int firstId = first == null ? -1 : first.m_19879_(), secondId = second == null ? -1 : second.m_19879_();
        long now = relogioDoChoque(hold, level);
        // The countdown shown depends on the phase: until impactEndsAt in IMPACT, contestEndsAt in
        // CONTEST, and resolutionEndsAt otherwise. It is clamped to 0..1200 before the int cast,
        // so a negative or huge gap cannot overflow the packet.
        long remaining = hold.phase == ChampionsCombatStateS2C.Phase.IMPACT
                ? hold.impactEndsAt - now : hold.phase == ChampionsCombatStateS2C.Phase.CONTEST
                ? hold.contestEndsAt - now : hold.resolutionEndsAt - now;
        ChampionsCombatProgressS2C packet = new ChampionsCombatProgressS2C(
                hold.sessionId, firstId, secondId, ChampionsCombatStateS2C.Kind.DASH_CLASH,
                hold.phase, hold.firstScore, hold.secondScore, 30, 0, 0,
                Math.max(0, (int) Math.min(1200L, remaining)), -1);
        // The first participant and everyone tracking it get the packet; the second participant
        // gets it directly if it is a player.
        if (first instanceof LivingEntity living)
            NetworkHandler.sendToTrackingEntityAndSelf(packet, living);
        if (second instanceof ServerPlayer player) NetworkHandler.sendToPlayer(packet, player);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Both loops iterate a copy, because finish, beginClash and finishClash remove entries
        // from these maps during the loop. Each dash ticks inside its source's instance scope.
        for (Dash dash : List.copyOf(DASHES.values())) {
            try {
                LivingEntity source = findLivingEntity(server, dash.source);
                if (source == null) tickDash(server, dash);
                else ChampionsInstanceService.runScoped(source, () -> tickDash(server, dash));
            } catch (RuntimeException exception) {
                // Uma falha num dash encerra so esse dash e libera a sessao dele.
                LOGGER.error("[Champions] Super Dash tick exception: source={} target={} session={}",
                        dash.source, dash.target, dash.sessionId, exception);
                // A crash in one dash's tick is logged, and that dash is finished with the best
                // entity that can still be found (level lookup first, then the player list). The
                // source's lock and engine session are released and other dashes keep ticking.
                ServerLevel recoveryLevel = server.m_129880_(dash.dimension);
                Entity recoverySource = recoveryLevel == null
                        ? null : recoveryLevel.m_8791_(dash.source);
                if (!(recoverySource instanceof LivingEntity)) {
                    recoverySource = server.m_6846_().m_11259_(dash.source);
                }
                finish(recoverySource instanceof LivingEntity living
                        ? living : null, dash);
            }
        }
        for (ClashHold hold : new LinkedHashSet<>(CLASHES.values())) {
            LivingEntity first = findLivingEntity(server, hold.first);
            if (first == null) tickClash(server, hold);
            else ChampionsInstanceService.runScoped(first, () -> tickClash(server, hold));
        }
        tickPresas(server);
        // Cooldowns are pruned every 20 server ticks. An entry goes when its holder cannot be
        // found on any level or its end time is at or before the holder's current game time.
        if (server.m_129921_() % 20 == 0) {
            COOLDOWNS.entrySet().removeIf(entry -> {
                LivingEntity holder = findLivingEntity(server, entry.getKey());
                return holder == null || entry.getValue() <= holder.m_9236_().m_46467_();
            });
        }
    }

    /**
     * Online players are checked first as a fast path; otherwise every loaded level is scanned by
     * UUID, so a miss costs one lookup per dimension.
     */
    private static LivingEntity findLivingEntity(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        ServerPlayer player = server.m_6846_().m_11259_(uuid);
        if (player != null) return player;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(uuid) instanceof LivingEntity living) return living;
        }
        return null;
    }

    private static void tickDash(MinecraftServer server, Dash dash) {
        // The identity check skips a dash that an earlier iteration this tick already finished or
        // replaced.
        if (DASHES.get(dash.source) != dash) return;
        if (dash.estado != null) { tickDashV2(server, dash); return; }
        ServerLevel level = server.m_129880_(dash.dimension);
        Entity sourceEntity = level == null ? null : level.m_8791_(dash.source);
        Entity targetEntity = level == null ? null : level.m_8791_(dash.target);
        // The non-v2 dash ends as soon as the source or target is missing or dead, they are in
        // different levels, the region forbids combat, the target is beyond 104 blocks, or, for a
        // player, the target stops passing validCandidate.
        if (!(sourceEntity instanceof LivingEntity source) || !(targetEntity instanceof LivingEntity target)
                || !source.m_6084_() || !target.m_6084_() || source.m_9236_() != target.m_9236_()
                || !ChampionsRegionApi.isCombatAllowed(source, target)
                || (float) Math.sqrt(source.m_20280_(target)) > MAX_DISTANCE
                || source instanceof ServerPlayer player && !validCandidate(player, target)) {
            ServerPlayer onlineSource = server.m_6846_().m_11259_(dash.source);
            finish(onlineSource != null ? onlineSource
                    : sourceEntity instanceof LivingEntity living ? living : null, dash);
            return;
        }
        // Timeline on this path: elapsed 0–9 is windup, tick 10 switches the engine to TRAVEL, and
        // any tick past 58 ends the dash.
        long elapsed = level.m_46467_() - dash.startedAt;
        if (elapsed > MAX_DASH_TICKS) { finish(source, dash); return; }
        // During windup the source is pinned with zero motion and turned toward the target each
        // tick, and a WINDUP state is resent so late trackers still see the pose.
        if (elapsed < WINDUP_TICKS) {
            source.m_20256_(Vec3.f_82478_);
            source.f_19812_ = true;
            source.f_19864_ = true;
            source.m_183634_();
            face(source, target.m_146892_());
            Vec3 direction = CosmosEntityGeometry.nearestPosition(source, target)
                    .m_82520_(0.0, target.m_20192_(), 0.0)
                    .m_82546_(source.m_146892_());
            sendState(source, SuperDashStateS2C.Phase.WINDUP, direction);
            // elapsed & 3 == 0 spawns windup particles on every fourth tick only.
            if ((elapsed & 3L) == 0L)
                level.m_8767_(ParticleTypes.f_123796_, source.m_20185_(), source.m_20186_() + source.m_20206_() * 0.5,
                        source.m_20189_(), 4, 0.35, 0.5, 0.35, 0.02);
            return;
        }
        if (elapsed == WINDUP_TICKS) {
            // Fim do preparo: a sessao passa a TRAVEL.
            ChampionsCombatEngine.phase(server, dash.sessionId, "TRAVEL",
                    level.m_46467_() + Math.max(1L, MAX_DASH_TICKS - elapsed + 20L));
            level.m_5594_(null, source.m_20183_(), MainSounds.CHAMPIONS_DASH_COMET.get(),
                    SoundSource.PLAYERS, 1.15F, 1.0F);
        }

        // A clash needs the target to be dashing back at the source, with both next segments
        // converging. If both dashes allow clashing, it starts within 6.20 blocks. If either does
        // not, the two pass each other within 4.20 blocks.
        Dash opposite = DASHES.get(target.m_20148_());
        boolean mutuallyTracking = opposite != null && opposite.target.equals(source.m_20148_())
                && mutuallyDirectedSegments(level, source, target, dash, opposite, elapsed);
        boolean bothClashEnabled = mutuallyTracking && opposite.clashEnabled && dash.clashEnabled;
        double distance = (float) Math.sqrt(source.m_20280_(target));
        if (bothClashEnabled && distance <= 6.20D) {
            beginClash(level, source, target, dash, opposite);
            return;
        }
        if (mutuallyTracking && !bothClashEnabled && distance <= 4.20D) {
            passEachOther(source, target, dash, opposite);
            return;
        }

        Vec3 aim;
        long travelElapsed = elapsed - WINDUP_TICKS;
        // Arc routes follow the Bezier curve at progress (t + 1) / arcTravelTicks, capped at 0.98,
        // so the curve never claims arrival. Once arcTravelTicks have passed, the aim falls
        // through to the direct destination.
        if (dash.arcControl != null && travelElapsed < dash.arcTravelTicks) {
            Vec3 end = destination(source.m_146892_(), source, target, dash.mode);
            double progress = Math.min(0.98, (travelElapsed + 1.0) / dash.arcTravelTicks);
            aim = sampleArc(dash.origin, dash.arcControl, end, progress);
        } else if (dash.mode.isBlindSide()) {
            // Desvio lateral que some ao longo dos primeiros 18 ticks de viagem.
            Vec3 end = destination(source.m_146892_(), source, target, dash.mode);
            Vec3 toward = approachDirection(dash.origin, source, target);
            Vec3 right = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
            double taper = Math.max(0.0, 1.0 - travelElapsed / 18.0);
            aim = end.m_82549_(right.m_82490_(taper * 2.8 * dash.side));
        } else {
            aim = destination(source.m_146892_(), source, target, dash.mode);
        }
        Vec3 position = source.m_146892_();
        Vec3 remaining = CombatGeometry.point(source, position, aim).m_82546_(position);
        // Arrival means the remaining vector is shorter than about 0.003 blocks. The hit is
        // applied only if the target is within the reach around its box. The dash finishes either
        // way, and a hard hit opens a pursuit window only after finish has ended the dash.
        if (remaining.m_82556_() < 1.0E-5) {
            double impactReach = dash.mode.isBlindSide() ? 2.80D : 2.40D;
            if (segmentHitsTarget(position, position, target, impactReach))
                impact(source, target, dash.hardLaunch);
            finish(source, dash);
            if (source.m_6084_() && target.m_6084_() && dash.hardLaunch
                    && segmentHitsTarget(position, position, target, impactReach)) {
                ChampionsCombatService.openPursuitWindow(
                        source, target, ChampionsCombatStateS2C.Kind.SUPER_DASH, dash.sessionId);
            }
            return;
        }
        // Each travel tick moves at most 2.65 blocks toward the aim; closer aims are reached
        // exactly.
        Vec3 movement = remaining.m_82541_().m_82490_(Math.min(2.65, remaining.m_82553_()));
        Vec3 intendedEnd = position.m_82549_(movement);
        double impactReach = dash.mode.isBlindSide() ? 2.80D : 2.40D;
        // If this step would reach the inflated target box, the source first moves just short of
        // it and the impact happens on a later tick. The impact fires now only when less than 0.1
        // block is left or that short move is blocked.
        if (segmentHitsTarget(position, intendedEnd, target, impactReach)) {
            // Antes de bater, anda o trecho que ainda cabe ate a caixa do alvo.
            Vec3 movementBeforeImpact = movementBeforeImpact(
                    position, movement, target, impactReach);
            if (movementBeforeImpact.m_82556_() > 0.01) {
                Vec3 availableMovement = resolveObstacleMotion(
                        level, source, movementBeforeImpact);
                if (availableMovement.m_82556_() > 0.01) {
                    face(source, aim);
                    applyTravelStep(source, availableMovement);
                    sendState(source, SuperDashStateS2C.Phase.TRAVEL,
                            availableMovement);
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
        // resolveObstacleMotion is all or nothing: a blocked step returns zero and the dash ends
        // here, counted as a whiff unless it already hit.
        Vec3 availableMovement = resolveObstacleMotion(level, source, movement);
        if (availableMovement.m_82556_() < 1.0E-5) {
            finish(source, dash);
            return;
        }
        face(source, aim);
        applyTravelStep(source, availableMovement);
        sendState(source, SuperDashStateS2C.Phase.TRAVEL, availableMovement);
        // Travel particles appear on even game ticks only.
        if ((level.m_46467_() & 1L) == 0L)
            level.m_8767_(ParticleTypes.f_175830_, source.m_20185_(), source.m_20186_() + 0.8, source.m_20189_(),
                    3, 0.25, 0.25, 0.25, 0.06);
    }

    private static boolean segmentHitsTarget(
            Vec3 start, Vec3 end, LivingEntity target, double reach) {
        // The target's box comes from CombatGeometry.box relative to the start point and is
        // inflated by the reach (at least 0.10). A hit is either endpoint inside it or the segment
        // crossing it.
        AABB expandedBox = CombatGeometry.box(target, start, target.m_20191_())
                .m_82400_(Math.max(0.10D, reach));
        return expandedBox.m_82390_(start) || expandedBox.m_82390_(end)
                || expandedBox.m_82371_(start, end).isPresent();
    }

    /**
     * Parte do movimento que ainda nao entra na caixa ampliada do alvo; zero quando ja esta dentro
     * ou quando sobra menos que 0,1 bloco.
     */
    private static Vec3 movementBeforeImpact(
            Vec3 start, Vec3 movement, LivingEntity target, double reach) {
        if (movement.m_82556_() < 1.0E-8) return Vec3.f_82478_;
        AABB expandedBox = CombatGeometry.box(target, start, target.m_20191_())
                .m_82400_(Math.max(0.10D, reach));
        if (expandedBox.m_82390_(start)) return Vec3.f_82478_;
        Optional<Vec3> entry = expandedBox.m_82371_(start, start.m_82549_(movement));
        if (entry.isEmpty()) return movement;
        double length = movement.m_82553_();
        // 0.08 is subtracted so the source stops just before the boundary, and leftovers of 0.10
        // or less count as nothing. Example: a 2.65 step entering at 1.50 keeps 1.42, scaling the
        // step by 1.42/2.65 ≈ 0.536.
        double usefulMovement = start.m_82554_(entry.get()) - 0.08D;
        if (usefulMovement <= 0.10D) return Vec3.f_82478_;
        return movement.m_82490_(Math.min(1.0, usefulMovement / length));
    }

    private static boolean mutuallyDirectedSegments(
            ServerLevel level, LivingEntity source, LivingEntity target,
            Dash sourceDash, Dash targetDash, long elapsed) {
        // Both entities' next travel points are computed, then three tests must all pass: the
        // directions oppose with a cosine of −0.18 or less (more than about 100° apart), neither
        // segment hits a block collider, and the segments come within the contact radius.
        if (source == null || target == null || sourceDash == null || targetDash == null) return false;
        Vec3 sourceOrigin = source.m_146892_();
        Vec3 targetOrigin = target.m_146892_();
        Vec3 sourceEnd = nextTravelPoint(source, target, sourceDash, elapsed);
        Vec3 targetEnd = nextTravelPoint(target, source, targetDash, elapsed);
        Vec3 sourceReal = CombatGeometry.point(source, sourceOrigin, sourceEnd);
        Vec3 targetReal = CombatGeometry.point(target, targetOrigin, targetEnd);
        Vec3 sourceVector = sourceReal.m_82546_(sourceOrigin);
        Vec3 targetVector = targetReal.m_82546_(targetOrigin);
        if (sourceVector.m_82556_() < 1.0E-6 || targetVector.m_82556_() < 1.0E-6) return false;
        // Os dois precisam vir quase de frente um para o outro.
        if (sourceVector.m_82541_().m_82526_(targetVector.m_82541_()) > -0.18) return false;
        if (level != null) {
            BlockHitResult sourceClip = level.m_45547_(new ClipContext(sourceOrigin, sourceReal,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            BlockHitResult targetClip = level.m_45547_(new ClipContext(targetOrigin, targetReal,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
            if (sourceClip.m_6662_() != HitResult.Type.MISS
                    || targetClip.m_6662_() != HitResult.Type.MISS) {
                return false;
            }
        }
        // The radius is the average width plus 0.20, but never under 0.82. Example: two widths of
        // 0.6 give 0.6 + 0.2 = 0.8, so 0.82 applies; a 1.4-wide boss against a 0.6 player gives
        // 1.2.
        double radius = Math.max(0.82,
                (source.m_20205_() + target.m_20205_()) * 0.5 + 0.20);
        // The target's segment is shifted by the offset CombatGeometry.point applies between the
        // two origins, so both segments are measured in the coordinates point() gives for the
        // source.
        Vec3 relativeAtEnd = CombatGeometry.point(source, sourceOrigin, targetOrigin)
                .m_82546_(targetOrigin);
        return segmentDistanceSqr(sourceOrigin, sourceReal,
                targetOrigin.m_82549_(relativeAtEnd), targetReal.m_82549_(relativeAtEnd)) <= radius * radius;
    }

    private static Vec3 nextTravelPoint(
            LivingEntity entity, LivingEntity goal, Dash dash, long dashElapsed) {
        // For v2 dashes, the point is the rule state's current aim while its tv is positive,
        // otherwise the goal's eye. The rest mirrors the non-v2 aim choice in tickDash, with a
        // guard against zero arc ticks.
        if (dash.estado != null) {
            return dash.estado.tv > 0 ? vec(dash.estado.alvo) : goal.m_146892_();
        }
        long elapsed = Math.max(0L, dashElapsed - WINDUP_TICKS);
        if (dash.arcControl != null && elapsed < dash.arcTravelTicks) {
            Vec3 end = destination(entity.m_146892_(), entity, goal, dash.mode);
            double progress = Math.min(0.98, (elapsed + 1.0) / Math.max(1, dash.arcTravelTicks));
            return sampleArc(dash.origin, dash.arcControl, end, progress);
        }
        if (dash.mode.isBlindSide()) {
            Vec3 end = destination(entity.m_146892_(), entity, goal, dash.mode);
            Vec3 toward = approachDirection(dash.origin, entity, goal);
            Vec3 right = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
            double taper = Math.max(0.0, 1.0 - elapsed / 18.0);
            return end.m_82549_(right.m_82490_(taper * 2.8 * dash.side));
        }
        return destination(entity.m_146892_(), entity, goal, dash.mode);
    }

    /**
     * Squared distance between the closest points of two segments, with each segment's fraction
     * clamped to [0, 1]. Both degenerate gives point-to-point distance; one degenerate projects
     * onto the other. A near-zero denominator means parallel segments, so the first fraction
     * starts at 0 and the second is clamped from there.
     */
    private static double segmentDistanceSqr(Vec3 firstStart, Vec3 firstEnd,
                                             Vec3 secondStart, Vec3 secondEnd) {
        Vec3 firstVector = firstEnd.m_82546_(firstStart);
        Vec3 secondVector = secondEnd.m_82546_(secondStart);
        Vec3 separation = firstStart.m_82546_(secondStart);
        double firstLength = firstVector.m_82526_(firstVector);
        double secondLength = secondVector.m_82526_(secondVector);
        double projection = secondVector.m_82526_(separation);
        double firstFraction;
        double secondFraction;
        if (firstLength <= 1.0E-8 && secondLength <= 1.0E-8) {
            return firstStart.m_82557_(secondStart);
        } else if (firstLength <= 1.0E-8) {
            firstFraction = 0.0;
            secondFraction = Mth.m_14008_(projection / secondLength, 0.0, 1.0);
        } else {
            double firstProjection = firstVector.m_82526_(separation);
            if (secondLength <= 1.0E-8) {
                secondFraction = 0.0;
                firstFraction = Mth.m_14008_(-firstProjection / firstLength, 0.0, 1.0);
            } else {
                double crossProjection = firstVector.m_82526_(secondVector);
                double denominator = firstLength * secondLength - crossProjection * crossProjection;
                firstFraction = denominator <= 1.0E-8 ? 0.0
                        : Mth.m_14008_((crossProjection * projection - firstProjection * secondLength)
                        / denominator, 0.0, 1.0);
                secondFraction = (crossProjection * firstFraction + projection) / secondLength;
                if (secondFraction < 0.0) {
                    secondFraction = 0.0;
                    firstFraction = Mth.m_14008_(-firstProjection / firstLength, 0.0, 1.0);
                } else if (secondFraction > 1.0) {
                    secondFraction = 1.0;
                    firstFraction = Mth.m_14008_((crossProjection - firstProjection) / firstLength,
                            0.0, 1.0);
                }
            }
        }
        return firstStart.m_82549_(firstVector.m_82490_(firstFraction))
                .m_82557_(secondStart.m_82549_(secondVector.m_82490_(secondFraction)));
    }

    /**
     * Every non-v2 impact plays the strike animation.
     */
    private static void impact(LivingEntity source, LivingEntity target, boolean hard) {
        impact(source, target, hard, true);
    }

    private static void impact(LivingEntity source, LivingEntity target, boolean hard, boolean withAnimation) {
        // Marking the source as impacted is what makes finish charge the contact or hard cooldown
        // instead of the whiff one.
        DASH_IMPACTED.add(source.m_20148_());
        if (withAnimation) {
            // The animation alternates between a kick and a punch based on the parity of game time
            // plus the UUID's low bits, so one attacker does not always repeat the same move.
            String animation = ((source.m_9236_().m_46467_() + source.m_20148_().getLeastSignificantBits())
                    & 1L) == 0L ? "combat.gutkick_right" : "combat.one_handed_punch_right";
            NetworkHandler.sendToTrackingEntityAndSelf(new MeleeAnimationS2C(source.m_19879_(), animation, false, 1.25F), source);
            source.m_21011_(InteractionHand.MAIN_HAND, true);
        }

        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // Com vida exata o dano base e decimal; sem base conhecida cai no atributo da arma.
        boolean exactHealth = ChampionsExactHealthService.isExact(source);
        BigDecimal exactBaseDamage = null;
        // Exact base damage comes from the player's stats, or for non-players from an override
        // keyed "melee". Failing both, a finite weapon attribute is used, raised to at least 1.
        // The mode multiplier is then applied and the result floored at 1.
        if (exactHealth) {
            StatsData sourceData = source instanceof ServerPlayer warrior
                    ? StatsProvider.get(StatsCapability.INSTANCE, warrior).orElse(null)
                    : null;
            BigDecimal baseDamage = sourceData == null
                    ? ChampionsExactHealthService.override(source, "melee")
                    : sourceData.getMeleeDamageExact(target);
            if (baseDamage == null) {
                double attributeDamage = ChampionsWeaponDamage.attribute(source);
                if (Double.isFinite(attributeDamage)) {
                    baseDamage = BigDecimal.valueOf(Math.max(1.0, attributeDamage));
                }
            }
            if (baseDamage != null) {
                exactBaseDamage = baseDamage.multiply(finiteCoefficient(hard
                                ? (double) config.superDashHardDamageMultiplier()
                                : config.superDashContactDamageMultiplier()))
                        .max(BigDecimal.ONE);
            }
        }
        // Float path: attribute × multiplier, clamped to 1..Float.MAX_VALUE. Example: attribute 12
        // × contact 1.5 = 18; attribute 0.4 × 1.5 = 0.6 becomes 1. With an exact base this is only
        // its saturated float copy.
        float baseDamage = exactBaseDamage == null
                ? (float) Math.min(Float.MAX_VALUE, Math.max(1.0,
                ChampionsWeaponDamage.attribute(source) * (hard
                ? config.superDashHardDamageMultiplier()
                : config.superDashContactDamageMultiplier())))
                : ExactNumericPolicy.toFloatSaturated(exactBaseDamage);
        boolean damaged = exactBaseDamage != null
                ? ChampionsCombatDamageGateway.hurt(
                        source, target, exactBaseDamage, false,
                        hard ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT")
                : ChampionsCombatDamageGateway.hurt(
                        source, target, baseDamage, false,
                        hard ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT");
        // Knockback and target recovery apply only if the damage went through. A hard hit first
        // cancels any airborne stun on the target so the launch is not overridden.
        if (damaged) {
            if (hard) {
                ChampionsAirborneStun.cancel(target);
            }
            Vec3 push = CosmosEntityGeometry.delta(source, target);
            if (push.m_82556_() < 1.0E-5) push = source.m_20154_();
            double horizontal = hard ? (double) config.superDashHardKnockback() : config.superDashContactKnockback();
            double vertical = hard ? (double) config.superDashHardLift() : config.superDashContactLift();
            // Boss imune a deslocamento nao e empurrado.
            if (!BossImunidade.bloqueia(target, BossImunidadeRegras.Tipo.DESLOCAMENTO, source)) {
                target.m_20256_(push.m_82541_().m_82490_(horizontal).m_82520_(0.0, vertical, 0.0));
                target.f_19812_ = true;
                target.f_19864_ = true;
                ChampionsCombatService.applyControlRecovery(target,
                        hard ? config.controlRecoveryTicks()
                                : config.superDashContactTargetRecoveryTicks());
            }
        }
        // A contact (non-hard) hit also puts the attacker into its own recovery, whether or not
        // the damage landed.
        if (!hard) {
            ChampionsCombatService.applyControlRecovery(source,
                    config.superDashContactAttackerRecoveryTicks());
        }
        // The clash winner's strike passes withAnimation false and stops here, without particles
        // or sound.
        if (!withAnimation) return;

        ServerLevel level = (ServerLevel) source.m_9236_();
        Vec3 midpoint = center(source).m_82549_(center(target)).m_82490_(0.5);
        level.m_8767_(ParticleTypes.f_123797_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 12, 0.45, 0.45, 0.45, 0.16);
        level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 18, 0.65, 0.65, 0.65, 0.22);
        level.m_5594_(null, source.m_20183_(), MainSounds.CRITICO1.get(), SoundSource.PLAYERS,
                1.1F, 0.9F);
    }

    private static ArcRoute planArc(ServerLevel level, LivingEntity source, LivingEntity target, SuperDashMode mode) {
        // Returns null when the horizontal distance is under 1 block, the start or end box lies
        // outside or unloaded in expanded space, or no candidate curve is clear and at most 122
        // blocks long.
        Vec3 source0 = source.m_146892_();
        Vec3 target0 = destination(source0, source, target, mode);
        Vec3 horizontal = new Vec3(target0.f_82479_ - source0.f_82479_, 0.0, target0.f_82481_ - source0.f_82481_);
        double horizontalDistance = horizontal.m_82553_();
        if (horizontalDistance < 1.0) return null;
        Vec3 forward = horizontal.m_82541_();
        Vec3 flankRight = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Lateral arcs use the mode's own side and a flank offset of clamp(4.5 + 0.2 × horizontal,
        // 0, 20); a 30-block gap gives 10.5. Other arcs use no flank and try the UUID-parity side,
        // then the opposite one.
        double side = mode.isLateralArc() ? mode.lateralSign()
                : (source.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
        double[] sidePasses = mode.isLateralArc() ? new double[]{side} : new double[]{side, -side};
        double flankDistance = mode.isLateralArc()
                ? Mth.m_14008_(4.5 + horizontalDistance * 0.2, 0.0, 20.0) : 0.0;
        if (SpaceTechniqueBounds.expandido(level)) {
            AABB start = source.m_20191_();
            AABB end = start.m_82383_(target0.m_82546_(source0));
            if (!SpaceTechniqueBounds.dentro(level, start)
                    || !SpaceTechniqueBounds.dentro(level, end)
                    || !SpaceTechniqueBounds.carregado(level, start)
                    || !SpaceTechniqueBounds.carregado(level, end)) return null;
        }
        // Non-lateral arcs try apex rises of 3, 6, 10, 15 and 20 above the highest of the two
        // endpoints and the terrain apex, and accept the first clear curve. Rises that bring the
        // apex within 2 blocks of the space ceiling are skipped.
        double baseY = Math.max(Math.max(source0.f_82480_, target0.f_82480_),
                terrainApex(level, source0, target0, source));
        double[] rises = mode.isLateralArc() ? new double[]{0.0} : new double[]{3.0, 6.0, 10.0, 15.0, 20.0};
        for (double rise : rises) {
            double apexY = baseY + rise;
            if (apexY >= SpaceTechniqueBounds.maximo(level) - 2.0) continue;
            for (double sideSign : sidePasses) {
                Vec3 middle = source0.m_82549_(target0).m_82490_(0.5).m_82549_(flankRight.m_82490_(sideSign * flankDistance));
                double controlY = mode.isLateralArc()
                        ? (source0.f_82480_ + target0.f_82480_) * 0.5
                        : SuperDashArcPath.controlHeight(source0.f_82480_, target0.f_82480_, apexY);
                Vec3 control = new Vec3(middle.f_82479_, controlY, middle.f_82481_);
                if (!curvedRouteClear(level, source, source0, control, target0)) continue;
                double length = approximateArcLength(source0, control, target0);
                if (length <= 122.0) {
                    return new ArcRoute(control, SuperDashArcPath.travelTicks(length));
                }
            }
        }
        return null;
    }

    private static double terrainApex(ServerLevel level, Vec3 start, Vec3 end, LivingEntity source) {
        boolean expanded = SpaceTechniqueBounds.expandido(level);
        // In expanded space, if both endpoints are below the level's minimum build height, the
        // higher endpoint Y is returned without sampling terrain.
        if (expanded && Math.max(start.f_82480_, end.f_82480_) < level.m_141937_()) return Math.max(start.f_82480_, end.f_82480_);
        // Terrain is sampled about every 2 horizontal blocks, at least 8 intervals: a 30-block gap
        // gives ceil(15) = 15. The result is the highest sampled heightmap value plus the source's
        // height and 1.25 blocks of clearance.
        int samples = Math.max(8, Mth.m_14165_(Math.sqrt(
                (end.f_82479_ - start.f_82479_) * (end.f_82479_ - start.f_82479_)
                        + (end.f_82481_ - start.f_82481_) * (end.f_82481_ - start.f_82481_)) / 2.0));
        int maximum = Integer.MIN_VALUE;
        for (int index = 0; index <= samples; index++) {
            double progress = index / (double) samples;
            int x = Mth.m_14107_(Mth.m_14139_(progress, start.f_82479_, end.f_82479_));
            int z = Mth.m_14107_(Mth.m_14139_(progress, start.f_82481_, end.f_82481_));
            // An unready chunk in expanded space returns positive infinity. Every apex in planArc
            // then exceeds the ceiling, so no arc is planned over terrain that cannot be read.
            if (expanded && !ChunkPresence.ready(level, x >> 4, z >> 4)) {
                return Double.POSITIVE_INFINITY;
            }
            maximum = Math.max(maximum, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        }
        return maximum + source.m_20206_() + 1.25;
    }

    private static boolean directRouteClear(
            ServerLevel level, LivingEntity source, Vec3 destination) {
        Vec3 origin = source.m_146892_();
        AABB sourceBox = source.m_20191_();
        Vec3 movement = destination.m_82546_(origin);
        // In expanded space, the whole swept box must lie inside the bounds and be loaded before
        // any collision is tested.
        if (SpaceTechniqueBounds.expandido(level)) {
            AABB swept = sourceBox.m_82369_(movement);
            if (!SpaceTechniqueBounds.dentro(level, swept)
                    || !SpaceTechniqueBounds.carregado(level, swept)) return false;
        }
        BlockHitResult block = level.m_45547_(new ClipContext(origin, destination,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (block.m_6662_() != HitResult.Type.MISS) return false;
        // After the eye-to-destination ray, the source box is tested at every half block of the
        // move, at least 4 times. A 10-block move checks 20 positions.
        int samples = Math.max(4, Mth.m_14165_(movement.m_82553_() * 2.0));
        for (int index = 1; index <= samples; index++) {
            if (!level.m_45756_(source, sourceBox.m_82383_(movement.m_82490_(index / (double) samples))))
                return false;
        }
        return true;
    }

    private static boolean curvedRouteClear(
            ServerLevel level, LivingEntity source, Vec3 start, Vec3 control, Vec3 end) {
        AABB sourceBox = source.m_20191_();
        boolean expanded = SpaceTechniqueBounds.expandido(level);
        Vec3 previous = start;
        // The curve is tested at t = 1/34 … 33/34. For each sample, the box must be inside and
        // loaded, the chord from the previous sample must miss blocks, and the moved box must be
        // free.
        for (int index = 1; index < 34; index++) {
            Vec3 current = sampleArc(start, control, end, index / 34.0);
            AABB movedBox = sourceBox.m_82383_(current.m_82546_(start));
            if (expanded && (!SpaceTechniqueBounds.dentro(level, movedBox)
                    || !SpaceTechniqueBounds.carregado(
                            level, movedBox.m_82369_(previous.m_82546_(current)))))
                return false;
            BlockHitResult block = level.m_45547_(new ClipContext(previous, current,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            if (block.m_6662_() != HitResult.Type.MISS
                    || !level.m_45756_(source, movedBox)) return false;
            previous = current;
        }
        return true;
    }

    private static Vec3 resolveObstacleMotion(
            ServerLevel level, LivingEntity source, Vec3 intendedMotion) {
        Vec3 origin = source.m_146892_();
        // The probe ray runs 12% past the step, so the source does not stop with its eye flush
        // against a wall. The box check uses only the exact step.
        Vec3 intendedTarget = origin.m_82549_(intendedMotion.m_82490_(1.12D));
        if (SpaceTechniqueBounds.expandido(level)) {
            AABB swept = source.m_20191_()
                    .m_82369_(intendedTarget.m_82546_(origin));
            if (!SpaceTechniqueBounds.dentro(level, swept)
                    || !SpaceTechniqueBounds.carregado(level, swept)) return Vec3.f_82478_;
        }
        boolean blocked = level.m_45547_(new ClipContext(origin, intendedTarget,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                source)).m_6662_() != HitResult.Type.MISS
                || !level.m_45756_(source, source.m_20191_().m_82383_(intendedMotion));
        return blocked ? Vec3.f_82478_ : intendedMotion;
    }

    private static Vec3 directStandoff(Vec3 source, LivingEntity seeker, LivingEntity target) {
        Vec3 approach = approachDirection(source, seeker, target);
        // The standoff point stops short of the target's eye by the distance minus 0.25, capped at
        // 2.15. Example: at 10 blocks it stops 2.15 short; at 1 block, 0.75 short; below 0.25, at
        // the eye itself.
        double requested = Math.min(2.15, Math.max(0.0, source.m_82554_(CombatGeometry.point(
                seeker, source, target.m_146892_())) - 0.25));
        return CombatGeometry.point(seeker, source, target.m_146892_())
                .m_82546_(approach.m_82490_(requested));
    }

    private static Vec3 destination(Vec3 source, LivingEntity seeker, LivingEntity target, SuperDashMode mode) {
        Vec3 point = CombatGeometry.point(seeker, source, target.m_146892_());
        if (!mode.isBlindSide()) return point;
        // Blind-side dashes overshoot 1.85 blocks past the target along the approach line, which
        // ends the path behind it.
        return point.m_82549_(approachDirection(source, seeker, target).m_82490_(1.85));
    }

    private static Vec3 approachDirection(Vec3 source, LivingEntity seeker, LivingEntity target) {
        // The approach falls back from eye-to-eye, to the entity delta, to the seeker's look, so
        // normalizing never divides by a zero vector unless all three are zero.
        Vec3 direction = CombatGeometry.point(seeker, source, target.m_146892_()).m_82546_(source);
        if (direction.m_82556_() < 1.0E-5) direction = CosmosEntityGeometry.delta(seeker, target);
        if (direction.m_82556_() < 1.0E-5) direction = seeker.m_20154_();
        return direction.m_82541_();
    }

    private static Vec3 center(LivingEntity entity) {
        // Center of mass approximation: 52% of the entity's height above its position. The impact
        // effects and clash geometry use it.
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.52, 0.0);
    }

    /**
     * Sums 32 chords of the curve. Chords never exceed the true curve length, so the 122-block
     * limit is slightly generous.
     */
    private static double approximateArcLength(Vec3 source, Vec3 control, Vec3 destination) {
        double length = 0.0;
        Vec3 previous = source;
        for (int index = 1; index <= 32; index++) {
            Vec3 current = sampleArc(source, control, destination, index / 32.0);
            length += previous.m_82554_(current);
            previous = current;
        }
        return length;
    }

    private static Vec3 sampleArc(Vec3 a, Vec3 b, Vec3 c, double progress) {
        SuperDashArcPath.Point point = SuperDashArcPath.sample(
                new SuperDashArcPath.Point(a.f_82479_, a.f_82480_, a.f_82481_),
                new SuperDashArcPath.Point(b.f_82479_, b.f_82480_, b.f_82481_),
                new SuperDashArcPath.Point(c.f_82479_, c.f_82480_, c.f_82481_), progress);
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * The angle of the direction in the horizontal plane is converted to degrees and offset by −90
     * to match entity yaw, then written to all three rotation fields. Example: a direction along
     * +x gives 0 − 90 = −90.
     */
    private static void face(LivingEntity entity, Vec3 point) {
        Vec3 direction = CombatGeometry.point(entity, entity.m_146892_(), point)
                .m_82546_(entity.m_146892_());
        if (direction.m_82556_() < 1.0E-6) return;
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.f_20883_ = yaw;
    }

    /**
     * Each travel step sets motion directly and flags the entity for sync, so clients follow the
     * server's dash path every tick.
     */
    private static void applyTravelStep(LivingEntity entity, Vec3 motion) {
        entity.m_20256_(motion);
        entity.f_19812_ = true;
        entity.f_19864_ = true;
        entity.m_183634_();
    }

    private static void sendState(LivingEntity entity, SuperDashStateS2C.Phase phase, Vec3 motion) {
        // The direction is normalized and the speed capped at 6 for the packet. The degree field
        // is 0 unless the entity is in a v2 dash. Players also get their own copy; other entities
        // go only to trackers.
        double speed = motion.m_82556_() > 1.0E-6 ? motion.m_82553_() : 0.0;
        Vec3 direction = speed > 1.0E-6 ? motion.m_82490_(1.0 / speed) : Vec3.f_82478_;
        SuperDashStateS2C packet = new SuperDashStateS2C(entity.m_19879_(), phase, (float) direction.f_82479_,
                (float) direction.f_82480_, (float) direction.f_82481_, (float) Math.min(6.0, speed),
                degrauDe(entity));
        if (entity instanceof ServerPlayer player) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, player);
        } else {
            NetworkHandler.sendToTrackingEntity(packet, entity);
        }
    }

    private static void finish(LivingEntity source, Dash dash) {
        // The dash leaves DASHES and its threat is closed before anything else, so any code
        // reached from here already sees the dash as over.
        DASHES.remove(dash.source);
        fecharAmeaca(dash, "fim");
        // A dash that ends without a recorded impact is reported to LinhagemServico as a super
        // dash error for that source.
        boolean impacted = DASH_IMPACTED.remove(dash.source);
        if (!impacted && source != null)
            LinhagemServico.erro(source, null, ErroCombate.SUPER_DASH);
        // Read before the release below so it reflects the lock state on entry. Physics is
        // restored only if this session still owns the source or nothing else has claimed it.
        boolean exclusiveOwnership = ChampionsCombatCoordinator.owns(dash.source, dash.sessionId)
                || !ChampionsCombatCoordinator.isBusy(dash.source);
        MinecraftServer server = source == null ? null : source.m_20194_();
        if (source == null) {
            // Sem entidade nao ha fisica a restaurar nem recarga a cobrar: so libera a trava e a sessao.
            ChampionsCombatCoordinator.release(dash.source, dash.sessionId);
            ChampionsCombatEngine.complete(server, dash.sessionId, "complete");
            return;
        }
        if (exclusiveOwnership) {
            // No v2 a entidade segue com a velocidade final do motor em vez de voltar a original.
            source.m_20242_(dash.originalNoGravity);
            source.f_19794_ = dash.originalNoPhysics;
            // Non-v2 dashes get their pre-dash motion back. v2 dashes keep the final velocity
            // asked for by the FIM event, or their current motion when none was set.
            source.m_20256_(dash.estado == null ? dash.originalMotion
                    : dash.velFinal != null ? dash.velFinal : source.m_20184_());
            source.m_183634_();
            source.f_19812_ = true;
            source.f_19864_ = true;
        }
        ChampionsCombatCoordinator.release(dash.source, dash.sessionId);
        // The cooldown length comes from recargaDoFim and is stored in COOLDOWNS from the source's
        // current game time. Players then get a cooldown sync.
        ChampionsCombatCooldowns.start(source, "ChampionsSuperDash",
                recargaDoFim(ConfigManager.getCombatConfig().getChampionsCombat(), dash, impacted),
                COOLDOWNS, source.m_9236_().m_46467_());
        if (source instanceof ServerPlayer player) ChampionsCombatService.syncCooldowns(player);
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
     * Exposure and hit-stop are dropped first. The entity's own dash is finished, and so is any
     * dash owned by its target, found in DASHES under the target's UUID. Any clash is then
     * cancelled without a KO, using this entity for its slot when a level lookup misses.
     */
    private static void clearEntity(LivingEntity entity) {
        if (entity == null) return;
        EXPOSTOS.remove(entity.m_20148_());
        PRESAS.remove(entity.m_20148_());
        MinecraftServer server = entity.m_20194_();
        Dash dash = DASHES.get(entity.m_20148_());
        if (dash != null) {
            Dash opposite = DASHES.get(dash.target);
            finish(entity, dash);
            if (opposite != null) {
                ServerLevel level = server == null ? null : server.m_129880_(opposite.dimension);
                LivingEntity oppositeEntity = null;
                if ((level == null ? null : level.m_8791_(opposite.source)) instanceof LivingEntity living)
                    oppositeEntity = living;
                if (oppositeEntity == null && server != null)
                    oppositeEntity = server.m_6846_().m_11259_(opposite.source);
                finish(oppositeEntity, opposite);
            }
        }
        ClashHold clash = CLASHES.get(entity.m_20148_());
        if (clash == null) return;
        ServerLevel level = server == null ? null : server.m_129880_(clash.dimension);
        Entity first = level == null ? null : level.m_8791_(clash.first);
        Entity second = level == null ? null : level.m_8791_(clash.second);
        finishClash(level,
                first instanceof LivingEntity firstLiving ? firstLiving : entity.m_20148_().equals(clash.first) ? entity : null,
                second instanceof LivingEntity secondLiving ? secondLiving : entity.m_20148_().equals(clash.second) ? entity : null,
                clash, false);
    }

    private static void beginClash(
            ServerLevel level, LivingEntity first, LivingEntity second, Dash source, Dash target) {
        // The clash is refused before any state changes if either side is already in one, so a
        // failed start leaves both dashes running.
        if (level == null || first == null || second == null
                || CLASHES.containsKey(first.m_20148_()) || CLASHES.containsKey(second.m_20148_())) return;

        // The contact point is the midpoint of the two centers. The normal points horizontally
        // from the second toward the first, falling back to the reverse of the first's look, then
        // to +x.
        Vec3 contact = center(first).m_165921_(CombatGeometry.point(first, center(first), center(second)), 0.5);
        Vec3 normal = CombatGeometry.point(first, center(second), center(first))
                .m_82546_(center(second));
        Vec3 horizontalNormal = new Vec3(normal.f_82479_, 0.0, normal.f_82481_);
        if (horizontalNormal.m_82556_() < 1.0E-6) {
            Vec3 look = first.m_20154_();
            horizontalNormal = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        if (horizontalNormal.m_82556_() < 1.0E-6) horizontalNormal = new Vec3(1.0, 0.0, 0.0);

        horizontalNormal = horizontalNormal.m_82541_();
        // Os dois ficam frente a frente, a 0,82 bloco do ponto de contato, numa altura comum.
        double clashY = contact.f_82480_ - (first.m_20206_() + second.m_20206_()) * 0.25;
        Vec3 firstPoint = new Vec3(contact.f_82479_ + horizontalNormal.f_82479_ * 0.82, clashY,
                contact.f_82481_ + horizontalNormal.f_82481_ * 0.82);
        Vec3 secondPoint = new Vec3(contact.f_82479_ - horizontalNormal.f_82479_ * 0.82, clashY,
                contact.f_82481_ - horizontalNormal.f_82481_ * 0.82);
        // The positions are validated before any dash is torn down; unsafe positions leave both
        // dashes to keep travelling.
        if (!safeClashPositions(level, first, second, firstPoint, secondPoint)) return;

        DASHES.remove(source.source); DASHES.remove(target.source);
        fecharAmeaca(source, "clash"); fecharAmeaca(target, "clash");
        // As sessoes dos dois dashes terminam aqui; o clash abre uma sessao propria.
        ChampionsCombatCoordinator.release(source.source, source.sessionId);
        ChampionsCombatCoordinator.release(target.source, target.sessionId);
        ChampionsCombatEngine.complete(level.m_7654_(), source.sessionId, "clash");
        ChampionsCombatEngine.complete(level.m_7654_(), target.sessionId, "clash");
        UUID clashId = UUID.randomUUID();
        // The new clash session must lock both participants together. If it cannot, both dashes
        // are finished, which restores physics and applies whiff or contact cooldowns.
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(first.m_20148_(), second.m_20148_()),
                ChampionsCombatCoordinator.State.DASH_CLASH,
                clashId)) {
            finish(first, source);
            finish(second, target);
            return;
        }
        long now = level.m_46467_();
        boolean rt = TempoCombate.cenaReal(FightRealTime.Scene.SUPERDASH);
        long clk = rt ? TempoCombate.cenaAgora() : now;
        // Times in the clash's own clock: IMPACT ends at +8, CONTEST at +38, and RESOLUTION is
        // first set to end at +54, then reset to 16 after the contest closes. The engine deadline
        // is 54 + 20 game ticks.
        long duration = 54L;
        ClashHold hold = new ClashHold(clashId, first.m_20148_(), second.m_20148_(), level.m_46472_(),
                firstPoint, secondPoint, horizontalNormal, clk + 8L, clk + 8L + 30L, clk + duration,
                source, target, rt);
        if (!ChampionsCombatEngine.begin(level.m_7654_(), clashId, "dragonminez:super_dash_clash",
                "IMPACT", Map.of(first.m_20148_(), "FIRST", second.m_20148_(), "SECOND"), null, now,
                now + duration + 20L, now + duration,
                expired -> finishClash(level, first, second, hold, false))) {
            // If the engine refuses the clash, both entities get their pre-dash physics back and
            // the clash lock is released. No cooldown is applied on this path.
            restoreAfterClash(first, source, null);
            restoreAfterClash(second, target, null);
            ChampionsCombatCoordinator.releaseSession(clashId);
            return;
        }
        // Both keys point at the same hold and it is anchored once right away. A failure to pin
        // either side cancels the clash through finishClash.
        CLASHES.put(first.m_20148_(), hold); CLASHES.put(second.m_20148_(), hold);
        if (!anchorClash(level, first, second, hold)) {
            finishClash(level, first, second, hold, false);
            return;
        }
        sendState(first, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
        sendState(second, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
        sendClashState(first, second, ChampionsCombatStateS2C.Phase.IMPACT, 8, clashId);
        sendClashProgress(level, hold);
        Vec3 clashMidpoint = firstPoint.m_82549_(secondPoint).m_82490_(0.5);
        Vec3 facing = secondPoint.m_82546_(firstPoint);
        hold.presentation = DashClashPresentation.start(level, first, second, clashId,
                clashMidpoint, (float) (Mth.m_14136_(facing.f_82481_, facing.f_82479_) * 57.2957763671875) - 90.0F);
    }

    private static void tickClash(MinecraftServer server, ClashHold hold) {
        // Only the copy stored under the first participant ticks the hold, and a closed hold is
        // ignored, so the two keys never tick it twice.
        if (hold == null || hold.closed || CLASHES.get(hold.first) != hold) return;
        ServerLevel level = server.m_129880_(hold.dimension);
        Entity firstEntity = level == null ? null : level.m_8791_(hold.first);
        Entity secondEntity = level == null ? null : level.m_8791_(hold.second);
        if (!(firstEntity instanceof LivingEntity first) || !(secondEntity instanceof LivingEntity second)
                || !first.m_6084_() || !second.m_6084_() || !ChampionsRegionApi.isCombatAllowed(first, second)) {
            finishClash(level, firstEntity instanceof LivingEntity firstLiving ? firstLiving : null,
                    secondEntity instanceof LivingEntity secondLiving ? secondLiving : null, hold, false);
            return;
        }
        // Os dois continuam presos nas posicoes do clash a cada tick.
        if (!anchorClash(level, first, second, hold)) {
            finishClash(level, first, second, hold, false);
            return;
        }

        long now = level.m_46467_();
        long clashClock = relogioDoChoque(hold, level);
        // Phase machine: IMPACT becomes CONTEST at impactEndsAt. CONTEST becomes RESOLUTION at
        // contestEndsAt or once one score leads by 5; for example 9 to 4 ends it early. RESOLUTION
        // finishes with a KO when resolutionEndsAt passes.
        if (hold.phase == ChampionsCombatStateS2C.Phase.IMPACT && clashClock >= hold.impactEndsAt) {
            hold.phase = ChampionsCombatStateS2C.Phase.CONTEST;
            sendClashState(first, second, hold.phase, 30, hold.sessionId);
            sendClashProgress(level, hold);
        } else if (hold.phase == ChampionsCombatStateS2C.Phase.CONTEST
                && (clashClock >= hold.contestEndsAt || Math.abs(hold.firstScore - hold.secondScore) >= 5)) {
            hold.phase = ChampionsCombatStateS2C.Phase.RESOLUTION;
            hold.resolutionEndsAt = clashClock + 16L;
            sendClashState(first, second, hold.phase, 16, hold.sessionId);
            sendClashProgress(level, hold);
            DashClashPresentation.resolve(first, second, hold.presentation,
                    hold.firstScore, hold.secondScore);
        } else if (hold.phase == ChampionsCombatStateS2C.Phase.RESOLUTION && clashClock >= hold.resolutionEndsAt) {
            finishClash(level, first, second, hold, true);
        }
        // During CONTEST the presentation gets the current scores every tick, stamped with game
        // time rather than the clash clock.
        if (!hold.closed && hold.phase == ChampionsCombatStateS2C.Phase.CONTEST) {
            DashClashPresentation.exchange(first, second, hold.presentation,
                    hold.firstScore, hold.secondScore, now);
        }
    }

    /**
     * Se o jogador esta num clash ainda aberto.
     */
    public static boolean clashAuraOn(Player player) {
        ClashHold hold = player == null ? null : CLASHES.get(player.m_20148_());
        return hold != null && !hold.closed;
    }

    private static void finishClash(
            ServerLevel level, LivingEntity first, LivingEntity second, ClashHold hold, boolean ko) {
        // The closed flag makes this idempotent, since engine expiry, the tick and clearEntity can
        // all reach it.
        if (hold == null || hold.closed) return;
        hold.closed = true;
        CLASHES.remove(hold.first); CLASHES.remove(hold.second);
        // Physics is restored only for participants still held by this clash's session, so a side
        // already taken by another system is left alone.
        if (ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)) {
            restoreAfterClash(first, hold.firstDash, null);
        }
        if (ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)) {
            restoreAfterClash(second, hold.secondDash, null);
        }
        ChampionsCombatCoordinator.releaseSession(hold.sessionId);
        LivingEntity winner = null, loser = null;
        // On a KO the higher score wins and lands a hard, animation-free strike. The winner's
        // impact mark is removed right away so it cannot change a later dash's cooldown. A tie
        // pushes both apart at 1.15 blocks per tick with a 0.16 lift.
        if (ko && first != null && second != null) {
            if (hold.firstScore > hold.secondScore) { winner = first; loser = second; }
            else if (hold.secondScore > hold.firstScore) { winner = second; loser = first; }
            if (winner != null && loser != null) {
                impact(winner, loser, true, false);
                DASH_IMPACTED.remove(winner.m_20148_());
                LinhagemServico.clashVencido(winner, loser);
            } else {
                // Empate: os dois sao afastados em sentidos opostos.
                Vec3 separation = CosmosEntityGeometry.delta(first, second);
                if (separation.m_82556_() < 1.0E-6) {
                    separation = hold.direction;
                }
                Vec3 normalizedSeparation = separation.m_82541_();
                first.m_20256_(normalizedSeparation.m_82490_(-1.15).m_82520_(0.0, 0.16, 0.0));
                second.m_20256_(normalizedSeparation.m_82490_(1.15).m_82520_(0.0, 0.16, 0.0));
                first.f_19812_ = true;
                second.f_19812_ = true;
            }
        }
        // Both participants get the hard cooldown whatever the outcome, including cancellations.
        int hardCooldownTicks = ConfigManager.getCombatConfig().getChampionsCombat()
                .superDashHardCooldownTicks();
        if (first != null) {
            ChampionsCombatCooldowns.start(first, "ChampionsSuperDash",
                    hardCooldownTicks, COOLDOWNS, first.m_9236_().m_46467_());
        }
        if (second != null) {
            ChampionsCombatCooldowns.start(second, "ChampionsSuperDash",
                    hardCooldownTicks, COOLDOWNS, second.m_9236_().m_46467_());
        }
        if (first instanceof ServerPlayer player) ChampionsCombatService.syncCooldowns(player);
        if (second instanceof ServerPlayer player1) ChampionsCombatService.syncCooldowns(player1);
        sendClashState(first, second, ChampionsCombatStateS2C.Phase.END, 0, hold.sessionId);
        // Only a KO with a known level plays the ending; every other close cancels the
        // presentation.
        if (ko && level != null) DashClashPresentation.end(level, first, second,
                hold.presentation, winner, loser);
        else DashClashPresentation.cancel(first, second, hold.presentation);
        if (winner != null && loser != null) {
            ChampionsCombatService.openPursuitWindow(
                    winner, loser, ChampionsCombatStateS2C.Kind.DASH_CLASH, hold.sessionId);
        }
        ChampionsCombatEngine.complete(level == null ? null : level.m_7654_(),
                hold.sessionId, ko ? "resolved" : "cancelled");
    }

    private static boolean safeClashPositions(
            ServerLevel level, LivingEntity first, LivingEntity second, Vec3 firstPoint, Vec3 secondPoint) {
        // Both bodies must fit at their clash points and the eye-to-eye line must miss block
        // colliders, so neither faces a wall between them.
        if (!level.m_45756_(first, first.m_20191_().m_82383_(firstPoint.m_82546_(first.m_20182_())))
                || !level.m_45756_(second, second.m_20191_().m_82383_(secondPoint.m_82546_(second.m_20182_())))) {
            return false;
        }
        BlockHitResult block = level.m_45547_(new ClipContext(first.m_146892_(),
                CombatGeometry.point(first, first.m_146892_(), second.m_146892_()),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, first));
        return block.m_6662_() == HitResult.Type.MISS;
    }

    private static void sendClashState(
            LivingEntity first, LivingEntity second, ChampionsCombatStateS2C.Phase phase, int ticks, UUID sessionId) {
        if (first == null && second == null) return;
        ChampionsCombatStateS2C packet = new ChampionsCombatStateS2C(
                first == null ? -1 : first.m_19879_(), second == null ? -1 : second.m_19879_(),
                ChampionsCombatStateS2C.Kind.DASH_CLASH, phase, ticks, sessionId);
        // For every phase except END, the engine deadline is moved to now plus the phase's ticks
        // (at least 1), using the first available entity's game time and the server tick count as
        // a last resort.
        MinecraftServer server = first != null ? first.m_20194_() : second == null ? null
                : second.m_20194_();
        if (server != null && phase != ChampionsCombatStateS2C.Phase.END) {
            long now = first != null ? first.m_9236_().m_46467_() : second != null
                    ? second.m_9236_().m_46467_() : server.m_129921_();
            ChampionsCombatEngine.phase(server, sessionId, phase.name(), now + Math.max(1, ticks));
        }
        if (first != null) NetworkHandler.sendToTrackingEntityAndSelf(packet, first);
        // The first participant and its trackers get the packet; the second gets it directly when
        // it is a different entity and a player.
        if (second instanceof ServerPlayer player && second != first) NetworkHandler.sendToPlayer(packet, player);
    }

    /**
     * A null velocity means the pre-dash motion is restored; every call here passes null.
     */
    private static void restoreAfterClash(LivingEntity entity, Dash dash, Vec3 velocity) {
        if (entity == null || dash == null) return;
        entity.m_20242_(dash.originalNoGravity);
        entity.f_19794_ = dash.originalNoPhysics;
        entity.m_20256_(velocity == null ? dash.originalMotion : velocity);
        entity.m_183634_();
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) player.f_19864_ = true;
        sendState(entity, SuperDashStateS2C.Phase.INACTIVE, Vec3.f_82478_);
    }

    private static boolean anchorClash(
            ServerLevel level, LivingEntity first, LivingEntity second, ClashHold hold) {
        // Ownership is checked before and after moving, because the teleport in freezeClash can
        // run code that takes the lock away.
        if (!ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)
                || !ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)) return false;
        if (!safeClashPositions(level, first, second, hold.firstPosition, hold.secondPosition)) return false;
        if (!freezeClash(first, hold.firstPosition, second, hold.sessionId)
                || !freezeClash(second, hold.secondPosition, first, hold.sessionId)) return false;
        // After pinning, both must still share the clash level, be owned by its session and stand
        // within 0.01 block of their points (1.0E-4 squared). Any drift cancels the clash.
        return !hold.closed && first.m_9236_() == level && second.m_9236_() == level
                && ChampionsCombatCoordinator.owns(hold.first, hold.sessionId)
                && ChampionsCombatCoordinator.owns(hold.second, hold.sessionId)
                && first.m_20182_().m_82557_(hold.firstPosition) < 1.0E-4
                && second.m_20182_().m_82557_(hold.secondPosition) < 1.0E-4;
    }

    private static boolean freezeClash(
            LivingEntity entity, Vec3 point, LivingEntity lookTarget, UUID sessionId) {
        if (!ChampionsCombatCoordinator.owns(entity.m_20148_(), sessionId)) return false;
        Level startedLevel = entity.m_9236_();
        // The entity is teleported only when it is at least 0.01 block off its point; a refused
        // teleport fails the anchor.
        if (entity.m_20182_().m_82557_(point) >= 1.0E-4
                && !CombatTeleport.move(entity, point.f_82479_, point.f_82480_, point.f_82481_)) {
            return false;
        }
        if (entity.m_9236_() != startedLevel || !entity.m_6084_() || entity.m_213877_()
                || !ChampionsCombatCoordinator.owns(entity.m_20148_(), sessionId)) return false;
        // A frozen participant has zero motion and no gravity, and is turned to face the
        // opponent's nearest position at eye height.
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20242_(true);
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) player.f_19864_ = true;
        Vec3 toTarget = CosmosEntityGeometry.nearestPosition(entity, lookTarget)
                .m_82520_(0.0, lookTarget.m_20192_(), 0.0)
                .m_82546_(entity.m_146892_());
        if (toTarget.m_82556_() > 1.0E-6) {
            float yaw = (float) (Mth.m_14136_(toTarget.f_82481_, toTarget.f_82479_) * 57.2957763671875) - 90.0F;
            entity.m_146922_(yaw); entity.m_5616_(yaw); entity.f_20883_ = yaw;
        }
        return true;
    }

    private static void passEachOther(
            LivingEntity first, LivingEntity second, Dash firstDash, Dash secondDash) {
        // Motion is captured before finish, because finish may reset it to the pre-dash value.
        // Afterwards each side keeps its momentum, or gets 1.8 blocks per tick along its look if
        // it was standing still.
        Vec3 firstMotion = first.m_20184_();
        Vec3 secondMotion = second.m_20184_();
        finish(first, firstDash);
        finish(second, secondDash);
        // Os dois seguem no embalo que traziam, passando um pelo outro.
        first.m_20256_(firstMotion.m_82556_() > 1.0E-6 ? firstMotion
                : first.m_20154_().m_82490_(1.8));
        second.m_20256_(secondMotion.m_82556_() > 1.0E-6 ? secondMotion
                : second.m_20154_().m_82490_(1.8));
        if (first instanceof ServerPlayer player) player.f_19864_ = true;
        if (second instanceof ServerPlayer player1) player1.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Every dash and clash is finished before the maps are cleared, so locks and engine
        // sessions are released before shutdown.
        for (Dash dash : List.copyOf(DASHES.values())) {
            ServerLevel level = server.m_129880_(dash.dimension);
            Entity entity = level == null ? null : level.m_8791_(dash.source);
            finish(entity instanceof LivingEntity living ? living
                    : server.m_6846_().m_11259_(dash.source), dash);
        }
        for (ClashHold hold : new LinkedHashSet<>(CLASHES.values())) {
            ServerLevel level = server.m_129880_(hold.dimension);
            Entity first = level == null ? null : level.m_8791_(hold.first);
            Entity second = level == null ? null : level.m_8791_(hold.second);
            finishClash(level, first instanceof LivingEntity firstLiving ? firstLiving : null,
                    second instanceof LivingEntity secondLiving ? secondLiving : null, hold, false);
        }
        DASHES.clear(); DASH_IMPACTED.clear(); EXPOSTOS.clear(); PRESAS.clear(); CLASHES.clear(); COOLDOWNS.clear();
    }

    /**
     * UUID → AmeacaRelogio time when post-dash exposure ends, written by the EXPOSTO event.
     * exposto removes expired entries when it reads them.
     */
    private static final Map<UUID, Long> EXPOSTOS = new HashMap<>();

    /**
     * Targets frozen by a v2 hit-stop, keyed by UUID; tickPresas releases them.
     */
    private static final Map<UUID, Presa> PRESAS = new HashMap<>();

    /**
     * Alvo segurado pelo hit-stop ate `ate`; ao soltar recebe `empurra` e a recuperacao.
     */
    private record Presa(ResourceKey<Level> dimension, long ate, Vec3 empurra, boolean hard, int recuperacao) { }

    private static SuperDashV2Config v2() {
        // The v2 config is read on every call, so a config change takes effect on the next dash or
        // tick.
        return ConfigManager.getCombatConfig().getSuperDashV2();
    }

    /** Se a entidade ainda esta na janela de exposicao aberta pelo ultimo Super Dash. */
    public static boolean exposto(Entity entity) {
        // The client side always reads false; exposure exists only in the server's map.
        if (entity == null || entity.m_9236_().m_5776_()) return false;
        Long ate = EXPOSTOS.get(entity.m_20148_());
        if (ate == null) return false;
        if (AmeacaRelogio.agora() < ate) return true;
        EXPOSTOS.remove(entity.m_20148_());
        return false;
    }

    /**
     * Ocupado = num dash ou clash ativo, ou ainda exposto depois dele.
     */
    public static boolean ocupado(Entity entity) {
        return isActive(entity) || exposto(entity);
    }

    /**
     * Se o voo da entidade deve ser cortado: dash ou clash ativo, ou exposicao aberta.
     */
    public static boolean cortaVoo(Entity entity) {
        return isActive(entity) || exposto(entity);
    }

    /**
     * Repassa ao dash vivo do jogador se o botao continua segurado.
     */
    public static void segurar(ServerPlayer player, boolean valor) {
        // Only a live dash is updated; tickDashV2 passes this flag into each rule step for
        // players.
        if (player == null) return;
        Dash dash = DASHES.get(player.m_20148_());
        if (dash != null) dash.segurando = valor;
    }

    private static int degrauDe(LivingEntity entity) {
        Dash dash = entity == null ? null : DASHES.get(entity.m_20148_());
        // Zero for entities that are not dashing or are on the non-v2 path.
        return dash == null || dash.estado == null ? 0 : dash.estado.degrau;
    }

    private static String modoDasRegras(SuperDashMode mode) {
        // Maps each mode to the name SuperDashRegras expects; null maps as STRAIGHT.
        return switch (mode == null ? SuperDashMode.STRAIGHT : mode) {
            case STRAIGHT -> "RETO";
            case FORWARD_ARC -> "ARCO_FRENTE";
            case LEFT_ARC -> "ARCO_ESQ";
            case RIGHT_ARC -> "ARCO_DIR";
            case BLIND_SIDE -> "COSTAS";
        };
    }

    private static double[] arr(Vec3 v) { return new double[]{v.f_82479_, v.f_82480_, v.f_82481_}; }

    /**
     * A null array becomes the zero vector, so a missing vector from the rules reads as no motion.
     */
    private static Vec3 vec(double[] a) { return a == null ? Vec3.f_82478_ : new Vec3(a[0], a[1], a[2]); }

    /**
     * Monta o estado do v2 a partir do que o inicio do dash ja decidiu: modo, rota, lado e embalo do voo.
     * Com o v2 desligado nada e montado.
     */
    private static void prepararV2(
            Dash dash, LivingEntity source, LivingEntity target, ArcRoute route) {
        SuperDashV2Config cfg = v2();
        if (!cfg.enabled() || source == null || target == null) return;
        CombatConfig combat = ConfigManager.getCombatConfig();
        SuperDashRegras.Config regras = cfg.regras(combat.getFlight(),
                combat.getChampionsCombat());
        SuperDashRegras.Degraus degraus = SuperDashVoo.degraus(source, regras);
        double embalo = SuperDashVoo.embaloDoVoo(source, regras);
        SuperDashRegras.Params p = new SuperDashRegras.Params();
        p.modo = modoDasRegras(dash.mode);
        p.hard = dash.hardLaunch;
        p.s1 = degraus.s1();
        p.s2 = degraus.s2();
        p.doVoo = embalo > 0.0;
        p.olho = arr(source.m_146892_());
        p.vel = p.doVoo ? arr(SuperDashVoo.rumo(source).m_82490_(embalo)) : new double[3];
        p.lado = dash.side < 0.0 ? -1 : 1;
        p.arcoControle = route == null ? null : arr(route.control());
        p.arcoFim = arr(CombatGeometry.point(source, source.m_146892_(), target.m_146892_()));
        // The held flag comes from FightInputs only for players; NPCs always start unheld.
        p.segurando = source instanceof ServerPlayer pl && FightInputs.peek(pl, 19, 3, 0) == 1;
        dash.cfg = regras;
        dash.estado = SuperDashRegras.estadoNovo(regras, p);
        dash.segurando = p.segurando;
        dash.velIni = vec(p.vel);
    }

    /**
     * Prazo da sessao no motor: preparo + prazo + extra + freio + hit-stop, com folga de 40 ticks.
     */
    private static long prazoMotor(Dash dash) {
        // Without v2 state the engine gets a fixed 98-tick deadline. Example with v2: preparo 8,
        // prazo 40, extraMax 10, freio 6 and hitStop 4 give 8 + 40 + 10 + 6 + 4 + 40 = 108.
        if (dash == null || dash.estado == null || dash.cfg == null) return 98L;
        return (long) dash.estado.preparo + dash.cfg.prazo
                + dash.cfg.extraMax + dash.cfg.freio + dash.cfg.hitStop + 40L;
    }

    /**
     * Velocidade com que o dash nasce: o embalo do voo no v2, senao parado.
     */
    private static Vec3 velocidadeInicial(Dash dash) {
        return dash != null && dash.estado != null && dash.estado.doVoo
                ? dash.velIni : Vec3.f_82478_;
    }

    /**
     * Abre a cena de rede do dash e a ameaca contra o alvo, com o contato previsto pelo servidor.
     */
    private static void comecouV2(Dash dash, LivingEntity source, LivingEntity target) {
        if (dash == null || dash.estado == null || source == null || target == null) return;
        long agora = AmeacaRelogio.agora();
        dash.cena = new FightNet.Session(19, dash.sessionId,
                source.m_19879_(), target.m_19879_());
        // Readiness bits sent to the network scene: 1 = hard, 2 = started from flight momentum, 4
        // = button held.
        int prontidao = 0;
        if (dash.hardLaunch) prontidao |= 1;
        if (dash.estado.doVoo) prontidao |= 2;
        if (dash.segurando) prontidao |= 4;
        try {
            dash.cena.open(source, target, 0, dash.mode.networkId(), prontidao,
                    source.m_20182_(), source.m_146908_());
        } catch (RuntimeException ignored) {
            // abertura nunca decide combate
        }
        Vec3 olho = source.m_146892_();
        Vec3 pes = CombatGeometry.point(source, olho, target.m_146892_());
        // The target's velocity is its last positional change divided by the average steps per
        // tick (at least 1). Anything faster than 8 blocks per step (64 squared) is treated as a
        // teleport and zeroed.
        Vec3 velAlvo = target.m_20182_().m_82492_(target.f_19854_, target.f_19855_, target.f_19856_)
                .m_82490_(1.0 / Math.max(1.0, AmeacaRelogio.passosMedios()));
        if (velAlvo.m_82556_() > 64.0) velAlvo = Vec3.f_82478_;
        // The predicted chase speed is the larger of the first step speed and cacaMult times the
        // target's speed. The contact time is now plus the windup plus the predicted ticks to
        // reach the target radius.
        double cacaV = Math.max(dash.estado.s1,
                dash.cfg.cacaMult * velAlvo.m_82553_());
        double raioV = (dash.mode.isBlindSide() ? dash.cfg.raioCostas : dash.cfg.raio)
                + target.m_20205_() * 0.5;
        long contatoEm = agora + dash.estado.preparo
                + SuperDashRegras.ticksAteContato(SuperDashRegras.tempoContato(
                arr(olho), arr(pes), arr(velAlvo), cacaV, raioV, dash.cfg.previsaoMax));
        try {
            dash.ameaca = AmeacaApi.abrir(source, target, AmeacaTipo.SUPER_DASH,
                    contatoEm, dash.cfg.janelaPerfeita);
        } catch (RuntimeException aberturaIgnorada) {
            dash.ameaca = 0;
        }
    }

    private static void fecharAmeaca(Dash dash, String motivo) {
        if (dash == null || dash.ameaca == 0) return;
        // The id is cleared before calling fechar, so a second close, even after an exception, is
        // a no-op.
        int id = dash.ameaca;
        dash.ameaca = 0;
        try {
            AmeacaApi.fechar(id, motivo);
        } catch (RuntimeException ignored) {
            // limpeza nao decide combate
        }
    }

    private static int recargaDoFim(
            CombatConfig.ChampionsCombatConfig config, Dash dash, boolean contato) {
        // A length set by the FIM event wins. Otherwise a v2 whiff uses the v2 miss cooldown, and
        // everything else uses cooldownFor.
        if (dash.recargaFim > 0) return dash.recargaFim;
        if (dash.estado != null && !contato) return v2().missCooldownTicks();
        return cooldownFor(config, dash.hardLaunch, contato);
    }

    /**
     * Velocidade media do alvo por passo. Para jogadores usa a ultima posicao vista pelo dash e,
     * sem deslocamento, mantem a velocidade anterior.
     */
    private static Vec3 velocidadeAlvo(Dash dash, LivingEntity alvo, int passos) {
        Vec3 rpos = alvo.m_20182_();
        double rdiv = 1.0 / Math.max(1, passos);
        Vec3 velocidade;
        // For players, the dash's last seen position is used, since the previous-position fields
        // may not move between steps. A zero change keeps the last known velocity.
        if (alvo instanceof ServerPlayer && dash.alvoUltimaPos != null) {
            velocidade = rpos.m_82546_(dash.alvoUltimaPos).m_82490_(rdiv);
            if (velocidade.m_82556_() < 1.0E-6) {
                velocidade = dash.alvoVel;
            }
        } else {
            velocidade = rpos.m_82492_(alvo.f_19854_, alvo.f_19855_, alvo.f_19856_).m_82490_(rdiv);
        }
        // Velocities over 8 blocks per step are dropped as teleports.
        if (velocidade.m_82556_() > 64.0) {
            velocidade = Vec3.f_82478_;
        }
        dash.alvoUltimaPos = rpos;
        dash.alvoVel = velocidade;
        return velocidade;
    }

    /** Alvo ainda valido durante a viagem: as mesmas regras da escolha, sem a linha de visao. */
    private static boolean alvoDaViagem(ServerPlayer player, LivingEntity alvo, double distMax) {
        // Unlike validCandidate, there is no line-of-sight or distance check; only canAttack
        // limits range, using the configured distMax instead of 104.
        if (!ChampionsRegionApi.isCombatAllowed(player, alvo)) return false;
        return alvo.m_6084_() && !alvo.m_5833_()
                && alvo.m_9236_() == player.m_9236_()
                && ChampionsInstanceService.canInteract(player, alvo)
                && !(alvo instanceof MastersEntity)
                && alvo.m_6087_()
                && ChampionsHybridNpcService.isLockable(alvo)
                && TargetHelper.canAttack(player, alvo, distMax);
    }

    /**
     * Se a caixa da entidade, posta no olho dado, percorre o deslocamento sem colidir.
     */
    private static boolean livreV2(ServerLevel level, LivingEntity source, double[] olho, double[] alvo) {
        Vec3 inicio = vec(olho);
        Vec3 deslocamento = vec(alvo);
        // The source box is moved from its current eye to the given eye, then swept along the
        // offset, checked at least twice and every half block. A 3-block offset checks 6 boxes.
        // The eye-level ray must also miss block colliders.
        AABB caixa = source.m_20191_()
                .m_82383_(inicio.m_82546_(source.m_146892_()));
        int amostras = Math.max(2, Mth.m_14165_(deslocamento.m_82553_() * 2.0));
        for (int i = 1; i <= amostras; i++) {
            AABB alcance = caixa.m_82383_(deslocamento.m_82490_((double) i / amostras));
            if (!level.m_45756_(source, alcance)) return false;
        }
        return level.m_45547_(new ClipContext(inicio, inicio.m_82549_(deslocamento),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source)).m_6662_()
                == HitResult.Type.MISS;
    }

    /** Avanca a cena de rede do dash; falhas aqui nunca afetam o combate. */
    private static void cena(Dash d, LivingEntity src, LivingEntity alvo,
            int etapa, int a, int b, Vec3 pos, float yaw) {
        if (d.cena == null) return;
        try {
            d.cena.next(src, alvo, etapa, a, b, pos, yaw);
        } catch (RuntimeException ignored) {
            // cena nunca decide combate
        }
    }

    private static void tickDashV2(MinecraftServer server, Dash dash) {
        ServerLevel level = server.m_129880_(dash.dimension);
        Entity sourceEntity = level == null ? null : level.m_8791_(dash.source);
        Entity targetEntity = level == null ? null : level.m_8791_(dash.target);
        if (level == null || !(sourceEntity instanceof LivingEntity source)
                || !source.m_6084_() || source.m_9236_() != level) {
            ServerPlayer onlineSource = server.m_6846_().m_11259_(dash.source);
            finish(onlineSource != null ? onlineSource
                    : sourceEntity instanceof LivingEntity living ? living : null, dash);
            return;
        }
        // A lost lock or an active pursuit intercept ends the dash. Clearing velFinal makes finish
        // keep the entity's current motion.
        if (!ChampionsCombatCoordinator.owns(dash.source, dash.sessionId)
                || PursuitIntercept.active(source)) {
            dash.velFinal = null;
            finish(source, dash);
            return;
        }
        LivingEntity alvo = targetEntity instanceof LivingEntity vida ? vida : null;
        if (alvo != null && !ChampionsRegionApi.isCombatAllowed(source, alvo)) {
            finish(source, dash);
            return;
        }
        // The clock gives the number of rule steps for this tick; zero means nothing to do. Step k
        // is stamped base + k.
        int passos = AmeacaRelogio.passos();
        if (passos <= 0) return;
        long base = AmeacaRelogio.base();
        SuperDashRegras.Estado estado = dash.estado;
        SuperDashRegras.Config cfg = dash.cfg;
        boolean alvoValido = alvo != null && alvo.m_6084_() && alvo.m_9236_() == source.m_9236_()
                && (!(source instanceof ServerPlayer pl) || alvoDaViagem(pl, alvo, cfg.distMax));
        Vec3 alvoVel = alvo != null ? velocidadeAlvo(dash, alvo, passos) : Vec3.f_82478_;
        // Clash and pass checks run only while the rules are in VIAGEM. The opponent's velocity
        // comes from its own v2 state when it is also travelling, else from the measured target
        // velocity.
        if (alvo != null && "VIAGEM".equals(estado.fase)) {
            Dash oposto = DASHES.get(alvo.m_20148_());
            if (oposto != null && oposto.target.equals(source.m_20148_()) && mutuallyDirectedSegments(level,
                    source, alvo, dash, oposto, level.m_46467_() - dash.startedAt)) {
                double distancia = Math.sqrt(source.m_20280_(alvo));
                Vec3 minhaVel = vec(estado.dir).m_82490_(estado.v);
                Vec3 velOposta = oposto.estado != null && "VIAGEM".equals(oposto.estado.fase)
                        ? vec(oposto.estado.dir).m_82490_(oposto.estado.v) : alvoVel;
                // As regras decidem se os dois trilhos se chocam (CLASH) ou se cruzam (CRUZAM).
                String gatilho = SuperDashRegras.gatilhoClash(cfg, distancia,
                        SuperDashRegras.tempoAteEncontro(arr(center(source)), arr(minhaVel), arr(center(alvo)),
                                arr(velOposta), cfg.clashRaio) - (passos - 1),
                        oposto.clashEnabled && dash.clashEnabled);
                if ("CLASH".equals(gatilho)) {
                    beginClash(level, source, alvo, dash, oposto);
                    // After a clash attempt, the tick continues only if this dash survived, which
                    // happens when beginClash refused early.
                    if (DASHES.get(dash.source) != dash) return;
                } else if ("CRUZAM".equals(gatilho)) {
                    passEachOther(source, alvo, dash, oposto);
                    return;
                }
            }
        }
        Vec3 olho = source.m_146892_();
        StatsData data = source instanceof ServerPlayer jogador
                ? StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null) : null;
        // Without stats, as for NPCs, the ki and stamina budgets are 1E12, so the rules never stop
        // an NPC for lack of resources.
        double energia = data == null ? 1E12 : data.getResources().getCurrentEnergy();
        double stamina = data == null ? 1E12 : data.getResources().getCurrentStamina();
        Integer kiBase = ConfigManager.getCombatConfig().getBaselineFormDrain();
        boolean criativo = source instanceof ServerPlayer criador && criador.m_150110_().f_35937_;
        double maxEntrega = SuperDashVoo.maxEntrega(source, cfg);
        Vec3 alvoOlho = null;
        Vec3 alvoPes = null;
        if (alvo != null) {
            alvoOlho = CombatGeometry.point(source, olho, alvo.m_146892_());
            alvoPes = alvo.m_20182_().m_82549_(alvoOlho.m_82546_(alvo.m_146892_()));
        }
        // A one-slot array so the anonymous Mundo can read the current step's time when resolving
        // the threat.
        long[] agoraDoPasso = {base + 1L};
        SuperDashRegras.Mundo mundo = new SuperDashRegras.Mundo() {
            @Override
            public boolean livre(double[] inicio, double[] deslocamento) {
                return SuperDashService.livreV2(level, source, inicio, deslocamento);
            }

            @Override
            public String resolver() {
                // The threat id is consumed at most once: it is cleared before resolving, and any
                // failure reads as "NADA".
                int ameaca = dash.ameaca;
                dash.ameaca = 0;
                if (ameaca == 0) {
                    return "NADA";
                }
                try {
                    return AmeacaApi.resolver(ameaca, agoraDoPasso[0]).name();
                } catch (RuntimeException falha) {
                    return "NADA";
                }
            }
        };
        Vec3 velPasso = Vec3.f_82478_;
        Vec3 velTotal = Vec3.f_82478_;
        double kiGasto = 0.0;
        double staminaGasta = 0.0;
        boolean parar = false;
        for (int passo = 1; passo <= passos && !parar; passo++) {
            long agora = base + passo;
            agoraDoPasso[0] = agora;
            SuperDashRegras.Entrada entrada = new SuperDashRegras.Entrada();
            entrada.agora = agora;
            entrada.alvoValido = alvoValido;
            // A real-time scene hands the rules the full step count on each step; otherwise each
            // step counts as one.
            entrada.passos = FightRealTime.Scene.SUPERDASH.realTime() ? Math.max(1, passos) : 1;
            if (alvo != null) {
                // O alvo de cada passo e recuado pela velocidade dele ate aquele passo.
                Vec3 atraso = alvoVel.m_82490_(-(passos - passo));
                entrada.alvoOlho = arr(alvoOlho.m_82549_(atraso));
                entrada.alvoPes = arr(alvoPes.m_82549_(atraso));
                entrada.alvoVel = arr(alvoVel);
                entrada.alvoLarg = alvo.m_20205_();
                entrada.alvoAlt = alvo.m_20206_();
                entrada.alvoOlhar = arr(alvo.m_20154_());
            } else {
                entrada.alvoOlho = estado.alvo.clone();
                entrada.alvoPes = estado.alvo.clone();
                entrada.alvoVel = new double[3];
            }
            entrada.segurando = dash.segurando && source instanceof ServerPlayer;
            entrada.ki = energia - kiGasto;
            entrada.stamina = stamina - staminaGasta;
            entrada.staminaMax = data == null ? 0.0 : data.getMaxStamina();
            entrada.kiBase = kiBase == null ? 80.0 : kiBase.intValue();
            entrada.criativo = criativo;
            entrada.maxEntrega = maxEntrega;
            // Only the first step gets the real eye position; later steps continue from the
            // simulated state.
            entrada.olhoReal = passo == 1 ? arr(olho) : null;
            SuperDashRegras.Saida saida = SuperDashRegras.passo(cfg, estado, entrada, mundo);
            velPasso = vec(saida.vel);
            velTotal = velTotal.m_82549_(velPasso);
            kiGasto += saida.custoKi;
            staminaGasta += saida.custoStamina;
            // While the dash is still approaching, the threat's contact time is refreshed every
            // step from the rules' latest prediction.
            if (dash.ameaca != 0 && ("PREPARO".equals(estado.fase) || "VIAGEM".equals(estado.fase))) {
                try {
                    AmeacaApi.atualizar(dash.ameaca, agora + estado.contatoEm);
                } catch (RuntimeException ignored) {
                    // a ameaca nunca decide combate
                }
            }
            rastroV2(level, source, estado, agora);
            for (SuperDashRegras.Evento evento : saida.eventos) {
                try {
                    eventoV2(level, source, alvo, dash, evento, agora);
                } catch (RuntimeException e) {
                    LOGGER.warn("[Champions] Super Dash v2 event {} failed: {}", evento.tipo, e.toString());
                }
                // Events can finish the dash; the loop stops as soon as this dash is no longer the
                // registered one.
                if (DASHES.get(dash.source) != dash) {
                    parar = true;
                    break;
                }
            }
            if ("FIM".equals(estado.fase)) {
                parar = true;
            }
        }
        // Ki and stamina spent across all steps are charged once, after the loop, and never for
        // creative players. The resource sync sends the new values.
        if ((kiGasto > 0.0 || staminaGasta > 0.0) && source instanceof ServerPlayer pagador
                && data != null && !pagador.m_150110_().f_35937_) {
            if (kiGasto > 0.0) {
                data.getResources().removeEnergy((float) kiGasto);
            }
            if (staminaGasta > 0.0) {
                if (ChampionsExactHealthService.isExact(pagador)) {
                    ChampionsCombatService.consumeStaminaExact(pagador, BigDecimal.valueOf(staminaGasta));
                } else {
                    ChampionsCombatService.consumeStamina(pagador, (float) staminaGasta);
                }
            }
            NetworkHandler.sendToPlayer(new ResourceSyncS2C(pagador), pagador);
        }
        if (DASHES.get(dash.source) != dash || "FIM".equals(estado.fase)) return;
        // Jogadores recebem so o ultimo passo; as outras entidades integram todos os passos do tick.
        Vec3 movimento = source instanceof ServerPlayer ? velPasso : velTotal;
        // During windup without flight momentum the source faces the target; otherwise it faces
        // along the rules' travel direction when that is non-zero.
        if ("PREPARO".equals(estado.fase) && !estado.doVoo && alvo != null) {
            face(source, alvo.m_146892_());
        } else if (SuperDashRegras.len(estado.dir) > 1e-06) {
            face(source, olho.m_82549_(vec(estado.dir)));
        }
        applyTravelStep(source, movimento);
        // Rule phases map to packet phases; FIM and unknown phases send no state.
        SuperDashStateS2C.Phase fase = switch (estado.fase) {
            case "PREPARO" -> SuperDashStateS2C.Phase.WINDUP;
            case "VIAGEM" -> SuperDashStateS2C.Phase.TRAVEL;
            case "IMPACTO" -> SuperDashStateS2C.Phase.IMPACTO;
            case "FREIO" -> SuperDashStateS2C.Phase.FREIO;
            default -> null;
        };
        // A standing windup sends the aim vector, as the non-v2 path does, instead of a zero
        // motion.
        if (fase == SuperDashStateS2C.Phase.WINDUP && velPasso.m_82556_() < 1e-06 && alvo != null) {
            sendState(source, fase, CombatGeometry.point(source, olho, alvo.m_146892_()).m_82546_(olho));
        } else if (fase != null) {
            sendState(source, fase, velPasso);
        }
    }

    private static void rastroV2(ServerLevel level, LivingEntity source, SuperDashRegras.Estado estado, long agora) {
        try {
            // Particles follow the simulated eye position, with the feet estimated as the eye
            // minus m_20192_.
            double pesY = estado.olho[1] - source.m_20192_();
            if ("PREPARO".equals(estado.fase) && (agora & 3L) == 0L) {
                level.m_8767_(ParticleTypes.f_123796_, estado.olho[0], pesY + source.m_20206_() * 0.5, estado.olho[2], 4,
                        0.35, 0.5, 0.35, 0.02);
            } else if ("VIAGEM".equals(estado.fase) && (agora & 1L) == 0L) {
                level.m_8767_(ParticleTypes.f_175830_, estado.olho[0], pesY + 0.8, estado.olho[2], 3, 0.25, 0.25, 0.25,
                        0.06);
            }
        } catch (RuntimeException ignored) {
            // particulas nunca decidem combate
        }
    }

    private static void eventoV2(ServerLevel level, LivingEntity source, LivingEntity alvo, Dash dash,
            SuperDashRegras.Evento evento, long agora) {
        Vec3 pos = source.m_20182_();
        float yaw = source.m_146908_();
        // Every event is logged to the combat debug channel with speed, degree and distance to the
        // target (−1 when there is none).
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "superdash v2 %s %s num=%.2f t=%d v=%.2f degrau=%d dist=%.2f", evento.tipo,
                evento.texto == null ? "" : evento.texto, evento.num, agora, dash.estado.v, dash.estado.degrau,
                alvo == null ? -1.0 : Math.sqrt(source.m_20280_(alvo)));
        // Most events only advance the network scene. Their num is multiplied by 100 and rounded
        // to an int for the packet.
        switch (evento.tipo) {
            case "IGNICAO" -> {
                // Ignition moves the engine into TRAVEL with a fresh deadline of game time plus
                // prazoMotor.
                ChampionsCombatEngine.phase(level.m_7654_(), dash.sessionId, "TRAVEL",
                        level.m_46467_() + prazoMotor(dash));
                level.m_5594_(null, source.m_20183_(), MainSounds.CHAMPIONS_DASH_COMET.get(),
                        SoundSource.PLAYERS, 1.15F, 1.0F);
                cena(dash, source, alvo, 1, (int) Math.round(evento.num * 100.0), dash.estado.degrau, pos, yaw);
            }
            case "BARREIRA" -> cena(dash, source, alvo, 2, (int) Math.round(evento.num * 100.0), 2, pos, yaw);
            case "ESTOURO" -> cena(dash, source, alvo, 3, (int) Math.round(evento.num * 100.0), 3, pos, yaw);
            case "CACA" -> cena(dash, source, alvo, 8, (int) Math.round(evento.num * 100.0),
                    "pressa".equals(evento.texto) ? 1 : 0, pos, yaw);
            case "SEM_RECURSO" -> cena(dash, source, alvo, 9, 0, 0, pos, yaw);
            case "OBSTACULO" -> cena(dash, source, alvo, 10, "sobe".equals(evento.texto) ? 0 : 1,
                    (int) evento.num, pos, yaw);
            case "CONTATO" -> contatoV2(level, source, alvo, dash, evento, agora);
            case "VITIMA_VOO_COMBATE" -> {
                if (alvo != null) {
                    SuperDashVoo.forcarVooDeCombate(alvo, (int) evento.num);
                }
            }
            case "ERRO" -> fecharAmeaca(dash, evento.texto);
            case "FREIO" -> cena(dash, source, alvo, 5, SuperDashCena.motivo(dash.estado.fimMotivo),
                    source.m_20096_() ? 0 : 1, pos, yaw);
            case "EXPOSTO" -> {
                // evento.num e o instante em que a exposicao termina.
                int duracao = (int) Math.max(0L, (long) evento.num - agora);
                if (duracao > 0) {
                    EXPOSTOS.put(source.m_20148_(), (long) evento.num);
                    cena(dash, source, alvo, 11, duracao, 0, pos, yaw);
                }
            }
            case "FIM" -> fimV2(source, alvo, dash, evento);
            default -> {
            }
        }
    }

    private static void contatoV2(ServerLevel level, LivingEntity source, LivingEntity alvo, Dash dash,
            SuperDashRegras.Evento evento, long agora) {
        if (alvo == null) return;
        // If the player's real feet are more than 2 blocks (4 squared) from the simulated position
        // and the box fits there, the player is teleported to it, so the hit lands where the rules
        // think the dasher is.
        if (source instanceof ServerPlayer player && dash.estado != null) {
            // Traz o jogador para a posicao simulada quando ele ficou mais de 2 blocos para tras.
            Vec3 pes = new Vec3(dash.estado.olho[0], dash.estado.olho[1] - player.m_20192_(), dash.estado.olho[2]);
            if (pes.m_82557_(player.m_20182_()) > 4.0
                    && level.m_45756_(player, player.m_20191_().m_82383_(pes.m_82546_(player.m_20182_())))) {
                CombatTeleport.move(player, pes.f_82479_, pes.f_82480_, pes.f_82481_, player.m_146908_());
            }
        }
        boolean hard = evento.hard;
        boolean acertou = danoV2(source, alvo, evento.num, hard);
        if (acertou) {
            DASH_IMPACTED.add(source.m_20148_());
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (acertou) {
            if (hard) {
                ChampionsAirborneStun.cancel(alvo);
            }
            Vec3 push = CosmosEntityGeometry.delta(source, alvo);
            if (push.m_82556_() < 1.0E-5) push = source.m_20154_();
            double horizontal = hard ? (double) config.superDashHardKnockback() : config.superDashContactKnockback();
            double vertical = hard ? (double) config.superDashHardLift() : config.superDashContactLift();
            // A contact that is not a launch keeps 30% of the horizontal knockback and no lift.
            if (!evento.lancamento) {
                horizontal *= 0.3;
                vertical = 0.0;
            }
            Vec3 empurra = push.m_82541_().m_82490_(horizontal).m_82520_(0.0, vertical, 0.0);
            int recuperacao = hard ? config.controlRecoveryTicks()
                    : config.superDashContactTargetRecoveryTicks();
            if (!BossImunidade.bloqueia(alvo, BossImunidadeRegras.Tipo.DESLOCAMENTO, source)) {
                // With a hit-stop configured, the target is frozen until agora + hitStop and the
                // push is stored for tickPresas. A target already launched by HitReactions gets
                // the push at once.
                if (dash.cfg.hitStop > 0 && !HitReactions.launched(alvo)) {
                    // Hit-stop: o alvo fica parado e so recebe o empurrao ao ser solto.
                    PRESAS.put(alvo.m_20148_(), new Presa(level.m_46472_(), agora + dash.cfg.hitStop, empurra, hard,
                            recuperacao));
                    alvo.m_20256_(Vec3.f_82478_);
                    alvo.f_19812_ = true;
                    alvo.f_19864_ = true;
                } else {
                    soltarPresa(alvo, empurra, recuperacao);
                }
            }
        }
        if (!hard) {
            ChampionsCombatService.applyControlRecovery(source, config.superDashContactAttackerRecoveryTicks());
        }
        // If the victim was dashing too, its dash is ended with no final velocity, so it keeps its
        // current motion.
        Dash oposto = DASHES.get(alvo.m_20148_());
        if (oposto != null && oposto != dash) {
            oposto.velFinal = null;
            finish(alvo, oposto);
        }
        Vec3 meio = center(source).m_82549_(center(alvo)).m_82490_(0.5);
        level.m_8767_(ParticleTypes.f_123797_, meio.f_82479_, meio.f_82480_, meio.f_82481_, 12, 0.45, 0.45, 0.45, 0.16);
        level.m_8767_(ParticleTypes.f_175830_, meio.f_82479_, meio.f_82480_, meio.f_82481_, 18, 0.65, 0.65, 0.65, 0.22);
        // A guarded hit plays the impact sound at 0.75 volume instead of 1.1; the scene flags mark
        // guard (1), hard (2) and launch (4).
        level.m_5594_(null, source.m_20183_(), MainSounds.CRITICO1.get(), SoundSource.PLAYERS,
                evento.guarda ? 0.75F : 1.1F, 0.9F);
        int flags = (evento.guarda ? 1 : 0) | (hard ? 2 : 0);
        int lancamento = evento.lancamento ? 4 : 0;
        cena(dash, source, alvo, 4, SuperDashCena.golpe(evento.texto), flags | lancamento, meio, source.m_146908_());
    }

    private static boolean danoV2(LivingEntity source, LivingEntity alvo,
                                  double multiplicador, boolean hard) {
        // Same damage sourcing as impact, but the multiplier comes from the rule event. The exact
        // path floors at 1 and falls back to the float path when no exact base exists.
        String motivo = hard ? "SUPER_DASH_HARD" : "SUPER_DASH_CONTACT";
        if (ChampionsExactHealthService.isExact(source)) {
            StatsData data = source instanceof ServerPlayer sp
                    ? StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null) : null;
            BigDecimal base = data == null
                    ? ChampionsExactHealthService.override(source, "melee")
                    : data.getMeleeDamageExact(alvo);
            if (base == null) {
                double attributeDamage = ChampionsWeaponDamage.attribute(source);
                if (Double.isFinite(attributeDamage)) {
                    base = BigDecimal.valueOf(Math.max(1.0, attributeDamage));
                }
            }
            if (base != null) {
                return ChampionsCombatDamageGateway.hurt(source, alvo,
                        base.multiply(finiteCoefficient(multiplicador)).max(BigDecimal.ONE),
                        false, motivo);
            }
        }
        return ChampionsCombatDamageGateway.hurt(source, alvo,
                (float) Math.min(Float.MAX_VALUE, Math.max(1.0,
                        ChampionsWeaponDamage.attribute(source) * multiplicador)), false, motivo);
    }

    /**
     * Sets the held push as motion, flags the target for sync and starts its control recovery.
     */
    private static void soltarPresa(LivingEntity alvo, Vec3 deslocamento, int recuperacao) {
        alvo.m_20256_(deslocamento);
        alvo.f_19812_ = true;
        alvo.f_19864_ = true;
        ChampionsCombatService.applyControlRecovery(alvo, recuperacao);
    }

    private static void tickPresas(MinecraftServer server) {
        if (PRESAS.isEmpty()) return;
        // A copy is iterated because entries are removed while looping.
        for (Map.Entry<UUID, Presa> entry : List.copyOf(PRESAS.entrySet())) {
            Presa presa = entry.getValue();
            ServerLevel level = server.m_129880_(presa.dimension());
            Entity entrada = level == null ? null : level.m_8791_(entry.getKey());
            // Targets that vanished, died or were launched by another hit are dropped without the
            // stored push.
            if (!(entrada instanceof LivingEntity alvo) || !alvo.m_6084_()
                    || HitReactions.launched(alvo)) {
                // Morreu, sumiu ou outro golpe ja assumiu a fisica: larga a presa sem mexer nela.
                PRESAS.remove(entry.getKey());
                continue;
            }
            // Until the deadline the target is re-zeroed every tick; at the deadline it is removed
            // and pushed.
            if (AmeacaRelogio.agora() >= presa.ate()) {
                PRESAS.remove(entry.getKey());
                soltarPresa(alvo, presa.empurra(), presa.recuperacao());
            } else {
                alvo.m_20256_(Vec3.f_82478_);
                alvo.f_19812_ = true;
                alvo.f_19864_ = true;
            }
        }
    }

    private static void fimV2(
            LivingEntity source, LivingEntity alvo, Dash dash, SuperDashRegras.Evento e) {
        // The final velocity and cooldown must be stored before finish, because finish reads both.
        dash.velFinal = vec(e.vetor);
        dash.recargaFim = (int) e.num;
        boolean contato = "contato".equals(e.texto);
        cena(dash, source, alvo, 7,
                SuperDashCena.motivo(e.texto), (int) e.num, source.m_20182_(), source.m_146908_());
        finish(source, dash);
        // A perseguicao so abre num contato real que nao foi aparado pela guarda.
        if (contato && !dash.estado.guarda && alvo != null
                && source.m_6084_() && alvo.m_6084_()
                && (dash.hardLaunch || v2().openPursuitOnContact())) {
            ChampionsCombatService.openPursuitWindow(
                    source, alvo, ChampionsCombatStateS2C.Kind.SUPER_DASH, dash.sessionId);
        }
    }

    /**
     * Bezier control point and travel duration in ticks chosen by planArc.
     */
    private record ArcRoute(Vec3 control, int travelTicks) {
    }

    /**
     * A candidate with the optional point where the look ray enters its inflated box.
     */
    private record RayCandidate(LivingEntity entity, Optional<Vec3> hit) { }

    /**
     * Exactly one of target and failure is set; a null failure reason defaults to NO_TARGET.
     */
    private record TargetResolution(LivingEntity target, SuperDashFeedbackS2C.Reason failure) {
        static TargetResolution accept(LivingEntity target) {
            return new TargetResolution(target, null);
        }
        static TargetResolution reject(SuperDashFeedbackS2C.Reason failure) {
            return new TargetResolution(
                    null, failure == null ? SuperDashFeedbackS2C.Reason.NO_TARGET : failure);
        }
    }

    /**
     * Launch snapshot fixed at creation, plus mutable fields written by the v2 path during the
     * dash.
     */
    private static final class Dash {
        Dash(UUID sessionId, UUID source, UUID target, ResourceKey<Level> dimension, long startedAt,
             boolean originalNoGravity, boolean originalNoPhysics,
             Vec3 originalMotion, SuperDashMode mode, Vec3 origin, Vec3 control, int arcTravelTicks,
             double side, boolean clashEnabled, boolean hardLaunch) {
            this.sessionId = sessionId; this.source = source; this.target = target; this.dimension = dimension;
            this.startedAt = startedAt; this.originalNoGravity = originalNoGravity;
            this.originalNoPhysics = originalNoPhysics; this.originalMotion = originalMotion;
            this.mode = mode; this.origin = origin;
            this.arcControl = control; this.arcTravelTicks = arcTravelTicks;
            this.side = side; this.clashEnabled = clashEnabled; this.hardLaunch = hardLaunch;
        }
        final UUID sessionId, source, target; final ResourceKey<Level> dimension;
        final long startedAt; final boolean originalNoGravity, originalNoPhysics;
        final SuperDashMode mode; final Vec3 origin, arcControl, originalMotion; final int arcTravelTicks;
        final double side;
        final boolean clashEnabled;
        final boolean hardLaunch;
        /**
         * The previous target position and velocity kept between ticks by velocidadeAlvo.
         */
        Vec3 alvoUltimaPos;
        Vec3 alvoVel = Vec3.f_82478_;

        /** Estado v2; null com o v2 desligado. */
        SuperDashRegras.Estado estado;
        SuperDashRegras.Config cfg;
        /** Se o botao do dash continua segurado. */
        boolean segurando;
        /** Id da ameaca aberta contra o alvo; 0 = nenhuma. */
        int ameaca;
        /** Velocidade inicial vinda do embalo do voo. */
        Vec3 velIni = Vec3.f_82478_;
        /** Velocidade final pedida pelo motor; finish() a aplica. */
        Vec3 velFinal;
        FightNet.Session cena;
        /** Recarga que o evento FIM pediu para finish() cobrar. */
        int recargaFim;
    }

    /**
     * One object shared by both participants. Phase deadlines are in relogioDoChoque units, either
     * real-time scene clock or game ticks according to rt. The two Dash snapshots are kept so
     * physics can be restored when the clash closes.
     */
    private static final class ClashHold {
        ClashHold(UUID sessionId, UUID first, UUID second, ResourceKey<Level> dimension, Vec3 firstPosition,
                  Vec3 secondPosition, Vec3 direction, long impactEndsAt,
                  long contestEndsAt, long resolutionEndsAt, Dash firstDash, Dash secondDash, boolean rt) {
            this.rt = rt;
            this.sessionId = sessionId; this.first = first; this.second = second; this.dimension = dimension;
            this.firstPosition = firstPosition; this.secondPosition = secondPosition; this.direction = direction;
            this.impactEndsAt = impactEndsAt;
            this.contestEndsAt = contestEndsAt; this.resolutionEndsAt = resolutionEndsAt;
            this.firstDash = firstDash; this.secondDash = secondDash;
        }
        final UUID sessionId, first, second; final ResourceKey<Level> dimension;
        final Vec3 firstPosition, secondPosition, direction; final long impactEndsAt, contestEndsAt; long resolutionEndsAt;
        /**
         * Per-participant timestamps of recent accepted pulses for the rate limit, and the highest
         * accepted sequence number.
         */
        final Dash firstDash, secondDash; final Map<UUID, ArrayDeque<Long>> pulses = new HashMap<>();
        final Map<UUID, Integer> lastSequence = new HashMap<>();
        ChampionsCombatStateS2C.Phase phase = ChampionsCombatStateS2C.Phase.IMPACT;
        int firstScore, secondScore; DashClashPresentation.Track presentation; boolean closed;
        final boolean rt;
    }
}
