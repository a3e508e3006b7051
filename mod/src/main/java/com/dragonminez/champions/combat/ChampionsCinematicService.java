/*
 * Runs the server side of cinematic ultimates in two stages. A player's press first creates an
 * Opening (the declaration), which reserves and commits the ki and battle-meter cost. When
 * UltimateDeclaracao decides to capture, confirmOpening turns the Opening into a Session,
 * registers it with ChampionsCombatEngine, and advances it at the end of every server tick until
 * its timeline ends or a check fails. Beam sessions follow timeline cues and a KiWaveEntity, while
 * every other family is driven by ChampionsAuthoredUltimateExecution through a Host callback. Two
 * openings aimed at each other, or an opening met by the victim's beam, become an OpeningClash
 * whose winner goes on to a session. Static UUID maps hold all this state, thread-local permits
 * let only the scene's own hits pass the damage events, and every finish path unregisters first,
 * then refunds and restores.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition.DamageKind;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition.Family;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline.Cue;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline.Kind;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.combat.ultimate.UltimateDeclaracao;
import com.dragonminez.champions.combat.ultimate.UltimateExposto;
import com.dragonminez.champions.combat.ultimate.UltimateMotivo;
import com.dragonminez.champions.combat.ultimate.UltimateOrcamento;
import com.dragonminez.champions.combat.ultimate.UltimatePvpServico;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsCinematicStateS2C;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.MultipartTargeting;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.BeamClashStateS2C;
import com.dragonminez.common.network.S2C.TechniqueChargeSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.numeric.ChampionsAirborneStun;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.KiAttackData.Utility;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.server.events.players.combat.KnockbackHelper;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCinematicService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Default technique id for the two-argument debugPreview. Acceptance elsewhere goes through
     * ChampionsUltimateAttacks, so any registered ultimate id runs through the same paths.
     */
    public static final String TECHNIQUE_ID = "teleport_kamehameha";

    private static final int OPENING_LUNGE_TICKS = 16;
    /**
     * Recovery applied to the attacker when an opening ends while it is alive in the opening's
     * level. recoveryTicks converts it when real-time pacing is on.
     */
    private static final int OPENING_RECOVERY_TICKS = 8;

    /**
     * Viewers who are not participants get no state packets when they are farther than this from
     * the point 0.85 above the victim. broadcast compares squared distance, so 96 becomes 9216.
     */
    private static final double VIEW_RADIUS = 96.0;
    /**
     * The total cost is base cost × 1.5 × the player's ki cost modifier. With base 200 and
     * modifier 0.8 the reservation is 240 energy.
     */
    private static final double TOTAL_COST_MULTIPLIER = 1.5;
    /**
     * Set in place of the full technique cooldown when an opening is refunded (policy ESTORNO) or
     * a session ends in a refundable way, so a failed attempt can be retried after 60 ticks.
     */
    private static final int FAILED_ATTEMPT_COOLDOWN_TICKS = 60;
    private static final int VICTIM_CAPTURE_PROTECTION_TICKS = 40;

    /**
     * Live sessions by id. A player session takes the id of the opening it came from, while an NPC
     * session gets a fresh random id. cleanup removes an entry only if it still maps to the same
     * instance.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Maps both the attacker's and the victim's UUID to their session id. Entries can outlive the
     * session: activeSession drops a link whose id no longer resolves, and releaseCombat removes
     * both links before the session itself ends.
     */
    private static final Map<UUID, UUID> BY_PARTICIPANT = new HashMap<>();
    /**
     * Holds at most one opening per attacker UUID. confirmOpening moves the opening out once the
     * session is registered, and finishOpening removes it by identity.
     */
    private static final Map<UUID, Opening> OPENINGS = new HashMap<>();
    /**
     * One clash is stored under both the attacker's and the opponent's UUID, so a lookup from
     * either side finds it. finishOpeningClash removes both entries by identity.
     */
    private static final Map<UUID, OpeningClash> OPENING_CLASHES = new HashMap<>();
    /**
     * Per-player reservation created by ensureEntryCostReserved. A session keeps its own
     * reference, so removing the map entry does not lose the later refund.
     */
    private static final Map<UUID, CostReservation> COST_RESERVATIONS = new HashMap<>();
    /**
     * Expiry per victim UUID, read against protectionClock. It is written by applySuccessfulExit,
     * pruned lazily in isCaptureProtected, and pruned every tick in onServerTick.
     */
    private static final Map<UUID, Long> CINEMATIC_CAPTURE_PROTECTION = new HashMap<>();
    /**
     * Set only while a beam's damage action runs in applyAuthorizedWaveDamage and removed in
     * finally. Only hits raised synchronously inside that call can see it.
     */
    private static final ThreadLocal<ImpactPermit> IMPACT_PERMIT = new ThreadLocal<>();
    /**
     * Set around each Host.damage call. The previous value is saved and put back afterwards, so a
     * hit nested inside a damage call restores the outer permit instead of clearing it.
     */
    private static final ThreadLocal<AuthoredImpactPermit> AUTHORED_IMPACT_PERMIT = new ThreadLocal<>();

    /**
     * GameTest hook: whether the ultimate corrections are on for the cases being run. The
     * "_antigo" cases set it to false before casting.
     */
    public static volatile boolean testeCorrecoesUltimate = true;

    private ChampionsCinematicService() {
    }

    /**
     * Registra o aperto do atacante na cena atual (o primeiro aperto de cada cena); false sem
     * cena do jogador em curso, para a vítima ou para um aperto repetido.
     */
    public static boolean apertoNaCena(ServerPlayer player, long agoraMs) {
        // Only the session's attacker can register a press. A victim, or a player with no live
        // session, gets false.
        if (player == null) return false;
        UUID sessionId = BY_PARTICIPANT.get(player.m_20148_());
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null || !player.m_20148_().equals(session.attackerId)) return false;
        // Long.MIN_VALUE marks that no press has been made yet. Only the first press in a session
        // stores its time; later presses return false without overwriting it.
        if (session.apertoMs != Long.MIN_VALUE) return false;
        session.apertoMs = agoraMs;
        return true;
    }

    /**
     * Takes the ki formula at charge 1.0, raises it by a flat 1.1 and by the configured
     * per-technique ultimate multiplier, then normalizes. With a configured multiplier of 2.0, a
     * formula result X becomes X × 2.2 before normalization.
     */
    static BigDecimal calculateUltimateDamageExact(KiAttackData attack, BigDecimal base) {
        return TechniqueDispatcher.normalizeComputedDamage(
                TechniqueDispatcher.calculateKiDamageExact(attack, base, 1.0f)
                        .multiply(BigDecimal.valueOf(1.1))
                        .multiply(BigDecimal.valueOf(ConfigManager.getTechniqueConfig()
                                .getUltimateDamageMultiplier(attack.getId()))));
    }

    /**
     * Config switch that beginOpeningInterno, ensureEntryCostReserved and startNpcUltimate all
     * read; each refuses while it is off.
     */
    public static boolean isEnabled() {
        return ConfigManager.getCombatConfig().getChampionsCombat().cinematicSkillsEnabled();
    }

    /** Whether an ultimate cancelled before its climax still pays the remaining damage: never. */
    public static boolean ultimatePayOnCancel() {
        return false;
    }

    /**
     * True for any attack whose id ChampionsUltimateAttacks lists as an ultimate, not only
     * TECHNIQUE_ID. A null attack gives false.
     */
    public static boolean isTeleportKamehameha(KiAttackData attack) {
        return attack != null && ChampionsUltimateAttacks.isUltimate(attack.getId());
    }

    /**
     * A body counts as busy while it has a live session (as attacker or victim), an opening as
     * attacker, or a clash on either side.
     */
    public static boolean isActive(Entity entity) {
        return entity != null && (activeSession(entity.m_20148_()) != null
                || OPENINGS.containsKey(entity.m_20148_())
                || OPENING_CLASHES.containsKey(entity.m_20148_()));
    }

    /**
     * Inside a session, ChampionsCinematicMotion decides, given whether this entity is the victim
     * and whether the victim was launched. Outside a session, an opening or a clash always locks
     * motion.
     */
    public static boolean isMotionLocked(Entity entity) {
        if (entity == null) {
            return false;
        }
        Session session = activeSession(entity.m_20148_());
        if (session == null) {
            return isOpening(entity) || OPENING_CLASHES.containsKey(entity.m_20148_());
        }
        return ChampionsCinematicMotion.freezesMotion(true,
                session.victimId.equals(entity.m_20148_()), session.victimLaunched);
    }

    public static boolean isOpening(Entity entity) {
        return entity != null && OPENINGS.containsKey(entity.m_20148_());
    }

    /**
     * First stage of the cost. It builds a CostReservation checked against current energy and
     * holds its sequence at the battle meter, but removes no energy; commitConfirmation takes the
     * energy later. It returns false when the feature is disabled, the attack is not an ultimate,
     * the region bars combat, the cost is invalid or unaffordable, or the meter refuses.
     */
    public static boolean ensureEntryCostReserved(
            ServerPlayer player, StatsData stats, KiAttackData attack) {
        if (player == null || stats == null || !isTeleportKamehameha(attack) || !isEnabled()) {
            return false;
        }
        if (!ChampionsRegionApi.isCombatAllowed(player)) {
            return false;
        }
        // An existing reservation is reused as it is, so repeated calls during one charge neither
        // double the meter hold nor re-check energy.
        if (COST_RESERVATIONS.containsKey(player.m_20148_())) {
            return true;
        }
        CostReservation reservation = createCostReservation(player, stats, attack);
        if (reservation == null) {
            // The warning recomputes the cost it displays. A non-finite modifier is printed as
            // 'invalid' rather than multiplied, so building the log line cannot throw on it.
            double modifier = stats.getKiAttackCostModifier();
            BigDecimal base = attack.getCalculatedCostExact(stats);
            LOGGER.warn(
                    "Ultimate rejected: insufficient/invalid cost player={} attack={} energy={}/{} "
                            + "cost={} (base {} x{} x{})",
                    player.m_20148_(), attack.getId(),
                    whole(stats.getResources().getCurrentEnergyExact()),
                    whole(stats.getMaxEnergyExact()),
                    Double.isFinite(modifier)
                            ? whole(base.multiply(BigDecimal.valueOf(
                                    TOTAL_COST_MULTIPLIER * modifier)))
                            : "invalid",
                    whole(base), TOTAL_COST_MULTIPLIER, modifier);
            return false;
        }
        // If the meter refuses, the reservation is discarded without being stored, so nothing
        // needs releasing.
        if (!ChampionsBattleMeterService.reserve(player, reservation.sequence)) {
            return false;
        }
        COST_RESERVATIONS.put(player.m_20148_(), reservation);
        return true;
    }

    /**
     * Drops the player's reservation and releases its meter hold. Energy already taken by
     * commitConfirmation is not returned here; only refundConfirmation does that.
     */
    public static void abandonChargeReservation(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CostReservation reservation = COST_RESERVATIONS.remove(player.m_20148_());
        if (reservation != null) {
            ChampionsBattleMeterService.release(player, reservation.sequence);
        }
    }

    /**
     * Through CostReservation.refundEntry this has the same effect as abandonChargeReservation:
     * the reservation leaves the map and its meter hold is released, while any committed energy
     * stays spent.
     */
    public static void refundChargeReservation(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CostReservation reservation = COST_RESERVATIONS.remove(player.m_20148_());
        if (reservation != null) {
            reservation.refundEntry(player);
        }
    }

    /**
     * Removes the map entry only when it still holds this exact reservation, and does not touch
     * the meter. It is used after refundEntry has already released the hold.
     */
    private static void discardChargeReservation(
            ServerPlayer player, CostReservation reservation) {
        if (player == null || reservation == null) {
            return;
        }
        COST_RESERVATIONS.remove(player.m_20148_(), reservation);
    }

    public static int failedAttemptCooldownTicks() {
        return FAILED_ATTEMPT_COOLDOWN_TICKS;
    }

    /**
     * Player entry point for a real cast. With preview false, skill, power release, cooldown,
     * meter bars and ki are all checked and charged.
     */
    public static boolean beginOpening(ServerPlayer attacker, StatsData stats,
            KiAttackData attack, int targetHintId, int cooldownTicks) {
        return beginOpening(attacker, stats, attack, targetHintId, cooldownTicks, false);
    }

    public static boolean debugPreview(ServerPlayer player, int targetId) {
        return debugPreview(player, targetId, TECHNIQUE_ID);
    }

    /**
     * Development-only preview. It requires a development build and a passing m_20310_(2) check,
     * cancels any opening or session the player has, then starts a preview opening with cooldown 1
     * that charges nothing.
     */
    public static boolean debugPreview(
            ServerPlayer player, int targetId, String techniqueId) {
        if (!ChampionsBuildInfo.isDevelopment() || !player.m_20310_(2)) {
            return false;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        KiAttackData attack = PredefinedTechniques.REGISTRY.get(techniqueId);
        debugCancel(player);
        return beginOpening(player, stats, attack, targetId, 1, true);
    }

    /**
     * Rehearsal of a technique's scene on a chosen victim, for the director's tools: any earlier
     * run of the player is cleared, and the preview starts with cooldown 1 and no costs. The caller
     * checks permissions.
     */
    public static boolean ensaiar(ServerPlayer player, LivingEntity vitima, String techniqueId) {
        if (player == null || vitima == null || techniqueId == null) {
            return false;
        }
        KiAttackData attack = PredefinedTechniques.REGISTRY.get(techniqueId);
        if (attack == null) {
            return false;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Clearing first lets a new rehearsal replace the previous one. beginOpeningInterno would
        // otherwise refuse while an opening or session exists.
        cancelarEnsaio(player);
        return beginOpening(player, stats, attack, vitima.m_19879_(), 1, true);
    }

    /** Ends the player's opening or scene, whatever started it. True if there was one. */
    public static boolean cancelarEnsaio(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Both stages are checked because the player may be in either one. confirmOpening removes
        // the opening as it registers the session, so normally only one is found.
        Opening opening = OPENINGS.get(player.m_20148_());
        if (opening != null) {
            finishOpening(player.m_20194_(), opening, "ensaio_cancel");
        }
        Session session = activeSession(player.m_20148_());
        if (session != null) {
            finish(player.m_20194_(), session, false, "ensaio_cancel");
        }
        return opening != null || session != null;
    }

    public static boolean debugCancel(ServerPlayer player) {
        if (!ChampionsBuildInfo.isDevelopment() || !player.m_20310_(2)) {
            return false;
        }
        Opening opening = OPENINGS.get(player.m_20148_());
        if (opening != null) {
            finishOpening(player.m_20194_(), opening, "debug_cancel");
        }
        Session session = activeSession(player.m_20148_());
        if (session != null) {
            finish(player.m_20194_(), session, false, "debug_cancel");
        }
        return opening != null || session != null;
    }

    /**
     * A runtime failure inside any of the scene services is read as "not in a scene", so one
     * failing check does not block every ultimate.
     */
    private static boolean inFightScene(ServerPlayer player) {
        try {
            return FinisherService.active(player) || fightSceneOwnsBody(player)
                    || PursuitIntercept.active(player);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Wraps the real attempt between UltimatePvpServico.inicioDoAperto and fimDoAperto.
     * fimDoAperto is told whether the attempt was accepted, whether it was a preview, the current
     * meter bars, whether the technique cooldown is set, and whether the region allows combat. The
     * report is skipped when attacker, stats or attack is null.
     */
    private static boolean beginOpening(ServerPlayer attacker, StatsData stats,
            KiAttackData attack, int targetHintId, int cooldownTicks, boolean preview) {
        UltimatePvpServico.inicioDoAperto(attacker);
        boolean accepted = beginOpeningInterno(
                attacker, stats, attack, targetHintId, cooldownTicks, preview);
        if (attacker != null && stats != null && attack != null) {
            UltimatePvpServico.fimDoAperto(attacker, accepted, preview,
                    ChampionsBattleMeterService.bars(attacker),
                    stats.getCooldowns().hasCooldown("TechniqueCooldown_" + attack.getId()),
                    ChampionsRegionApi.isCombatAllowed(attacker));
        }
        return accepted;
    }

    /**
     * Runs its checks in a fixed order: region and fight scene, stale-lease cleanup, attacker
     * state, status and resources, hinted target, blockers in the line of fire, target
     * acquisition, anchor and space, bars, cost reservation, lease, look direction, declaration,
     * and finally the commit. Each early return after the reservation or lease step undoes what
     * that step took.
     */
    private static boolean beginOpeningInterno(ServerPlayer attacker, StatsData stats,
            KiAttackData attack, int targetHintId, int cooldownTicks, boolean preview) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker)) {
            return false;
        }
        // Finishers, heavy cinematics, zanzoken defense and pursuit own the body. Starting an
        // ultimate over them is refused before any cleanup runs.
        if (attacker != null && inFightScene(attacker)) {
            return false;
        }
        if (attacker != null) {
            // With no session or opening in flight, any reservation left from an earlier charge is
            // abandoned, so the attempt below starts from a fresh meter hold.
            if (activeSession(attacker.m_20148_()) == null
                    && !OPENINGS.containsKey(attacker.m_20148_())) {
                abandonChargeReservation(attacker);
            }
            // Releases a stale cinematic lease that has no engine session or opening.
            ChampionsCombatCoordinator.Lease lease =
                    ChampionsCombatCoordinator.lease(attacker.m_20148_());
            if (lease != null
                    && lease.state() == ChampionsCombatCoordinator.State.CINEMATIC_SKILL
                    && ChampionsCombatEngine.byId(lease.session()) == null
                    && !SESSIONS.containsKey(lease.session())
                    && OPENINGS.values().stream().noneMatch(
                            opening -> opening.id.equals(lease.session()))
                    && !inFightScene(attacker)) {
                ChampionsCombatCoordinator.release(
                        attacker.m_20148_(), lease.session(), lease.generation());
                abandonChargeReservation(attacker);
            }
        }
        // Checks the attacker's own state. It must be in a server level, pass each entity check
        // listed here, not be in a beam clash, and have neither a session nor an opening already.
        if (attacker == null || stats == null || !isEnabled()
                || !isTeleportKamehameha(attack)
                || !(attacker.m_9236_() instanceof ServerLevel level)
                || !attacker.m_6084_() || attacker.m_5833_() || attacker.m_20159_()
                || !attacker.m_21205_().m_41619_() || attacker.m_20194_() == null
                || BeamClashManager.isClashing(attacker.m_20148_())
                || activeSession(attacker.m_20148_()) != null
                || OPENINGS.containsKey(attacker.m_20148_())) {
            return false;
        }
        // Staggered or stunned attackers, and fused attackers who are not the leader, never start.
        // The checks for skill level, power release of at least 5, and technique cooldown are
        // skipped for previews.
        if (ChampionsStagger.blocksOffense(attacker)
                || stats.getStatus().isStunned()
                || stats.getStatus().isFused() && !stats.getStatus().isFusionLeader()
                || !preview && stats.getSkills().getSkillLevel("kicontrol") <= 0
                || !preview && stats.getResources().getPowerRelease() < 5
                || !preview && stats.getCooldowns()
                        .hasCooldown("TechniqueCooldown_" + attack.getId())) {
            return false;
        }
        ChampionsUltimateDefinition definition =
                ChampionsUltimateAttacks.definition(attack.getId());
        Entity hintedTarget = level.m_6815_(targetHintId);
        // A hinted target in a region that bars this fight is refused with reason REGIAO before
        // any search, instead of letting acquireTarget fall through to another entity.
        if (hintedTarget != null
                && !ChampionsRegionApi.isCombatAllowed(attacker, hintedTarget)) {
            UltimatePvpServico.motivo(attacker, UltimateMotivo.REGIAO);
            return false;
        }
        if (hintedTarget instanceof ServerPlayer other
                && (other.m_7500_() || other.m_5833_())) {
            return false;
        }
        if (hintedTarget instanceof LivingEntity busy && busy != attacker
                && fightSceneOwnsBody(busy)) {
            return false;
        }
        // Another player within maxRange blocks the start silently when it passes either check in
        // this filter, is visible to the attacker, and has a box, inflated by 0.25, that crosses
        // the ray from the eye out to maxRange.
        Vec3 sightEnd = attacker.m_146892_().m_82549_(
                attacker.m_20252_(1.0f).m_82490_(definition.maxRange()));
        if (level.m_6443_(ServerPlayer.class,
                attacker.m_20191_().m_82400_(definition.maxRange()),
                nearby -> nearby != attacker && (nearby.m_7500_() || nearby.m_5833_())
                        && attacker.m_142582_(nearby) && nearby.m_20191_()
                        .m_82400_(0.25).m_82371_(attacker.m_146892_(), sightEnd)
                        .isPresent()).size() > 0) {
            return false;
        }
        // A capture-protected hint is only reported as PROTEGIDO. acquireTarget skips it, because
        // validAcquisition rejects protected targets, and may still pick someone else on the view
        // ray.
        if (hintedTarget instanceof LivingEntity hintedLiving
                && isCaptureProtected(hintedLiving)) {
            UltimatePvpServico.motivo(attacker, UltimateMotivo.PROTEGIDO);
        }
        LivingEntity selected = acquireTarget(
                attacker, targetHintId, definition.maxRange());
        boolean syntheticTarget = false;
        if (selected == null) {
            UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_ALVO);
            return false;
        }
        // Region and resistsControl are checked again on the chosen target. The reason reported is
        // REGIAO first, then OCUPADO, with SEM_ESPACO as the last fallback.
        if (selected == null
                || !ChampionsRegionApi.isCombatAllowed(attacker, selected)
                || ChampionsStagger.resistsControl(selected)) {
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            if (selected != null) {
                UltimatePvpServico.motivo(attacker,
                        !ChampionsRegionApi.isCombatAllowed(attacker, selected)
                                ? UltimateMotivo.REGIAO
                                : ChampionsStagger.resistsControl(selected)
                                        ? UltimateMotivo.OCUPADO
                                        : UltimateMotivo.SEM_ESPACO);
            }
            return false;
        }
        // With no anchor near the target, the attacker cannot be placed for contact; this is
        // reported as SEM_ESPACO.
        Vec3 anchor = ChampionsCinematicPositioning.approach(level, attacker, selected);
        if (anchor == null) {
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            if (selected != null) {
                UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_ESPACO);
            }
            return false;
        }
        // ultimateResponse is true when the target is itself declaring an ultimate at this
        // attacker. That case skips the authored-space check so the response can meet the first
        // declaration.
        boolean ultimateResponse = reciprocalOpening(attacker, selected);
        // Non-beam families dry-run their whole authored path here through authoredSpaceAvailable.
        // Beams only need the anchor.
        if (!preview && !ultimateResponse
                && definition.family() != Family.BEAM
                && !authoredSpaceAvailable(level, attacker, selected, definition)) {
            UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_ESPACO);
            return false;
        }
        // Real casts need five battle-meter bars. On refusal the meter is re-synced to the client
        // so its display matches the server.
        if (!preview && ChampionsBattleMeterService.bars(attacker) < 5) {
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_BARRA);
            ChampionsBattleMeterService.sync(attacker);
            return false;
        }
        // Snapshot taken before reserving. On later failures only a reservation created by this
        // call is refunded; one that existed before the attempt is left for its owner to settle.
        boolean hadReservation = COST_RESERVATIONS.containsKey(attacker.m_20148_());
        if (!preview && !ensureEntryCostReserved(attacker, stats, attack)) {
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_KI);
            return false;
        }
        // The same id names the lease, the opening and, after confirmation, the session and its
        // engine entry.
        UUID openingId = UUID.randomUUID();
        // The lease fails when another system already holds the attacker. The warning logs the
        // current lease.
        if (!ChampionsCombatCoordinator.tryAcquire(attacker.m_20148_(),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, openingId)) {
            LOGGER.warn("Ultimate rejected: busy player={} lease={}",
                    attacker.m_20148_(),
                    ChampionsCombatCoordinator.lease(attacker.m_20148_()));
            if (!hadReservation) {
                refundChargeReservation(attacker);
            }
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            return false;
        }
        Vec3 direction = attacker.m_20252_(1.0f);
        // A non-finite or near-zero look vector cannot give an opening direction, so the lease is
        // released and any fresh reservation is refunded.
        if (!Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_) || direction.m_82556_() < 1.0E-8) {
            ChampionsCombatCoordinator.releaseSession(openingId);
            if (!hadReservation) {
                refundChargeReservation(attacker);
            }
            if (syntheticTarget && !selected.m_213877_()) {
                selected.m_146870_();
            }
            return false;
        }
        // grounded needs ground contact, the ability flag read here unset, and the fly skill
        // inactive. It selects the opening direction and whether gravity is switched off below.
        boolean grounded = attacker.m_20096_()
                && !attacker.m_150110_().f_35935_
                && !stats.getSkills().isSkillActive("fly");
        direction = ChampionsCinematicGeometry.openingDirection(
                direction, attacker.m_146908_(), grounded);
        // cooldownTicks is clamped to 1..72000, so 0 becomes 1 and 100000 becomes 72000. startedAt
        // is the level clock at creation.
        Opening opening = new Opening(openingId, level, attacker.m_20148_(),
                attack, stats, attacker.m_20182_(),
                Math.max(1, Math.min(72000, cooldownTicks)),
                PoseSnapshot.capture(attacker), level.m_46467_());
        opening.targetUuid = selected.m_20148_();
        opening.targetStart = selected.m_20182_();
        opening.syntheticTarget = syntheticTarget;
        // Senzu cooldowns are recorded now so the finish paths can write them back, keeping the
        // scene from shortening them.
        opening.attackerSenzuCooldown = senzuCooldownRemaining(attacker);
        opening.victimSenzuCooldown = selected instanceof ServerPlayer serverPlayer
                ? senzuCooldownRemaining(serverPlayer)
                : 0;
        opening.preview = preview;
        // A null declaration means UltimateDeclaracao refused, so the lease and any reservation
        // made here are undone.
        opening.ult = UltimateDeclaracao.preparar(attacker, selected, attack,
                definition.maxRange(), ultimateResponse, preview);
        if (opening.ult == null) {
            ChampionsCombatCoordinator.releaseSession(openingId);
            if (!hadReservation) {
                refundChargeReservation(attacker);
            }
            return false;
        }
        // Real casts pay the confirmation energy now. cobrada marks the opening as charged, and
        // paga keeps the reservation even after its map entry is removed. The full cooldown is set
        // immediately; finishOpening replaces it with the failed-attempt cooldown when the policy
        // refunds.
        if (!preview) {
            CostReservation paid = COST_RESERVATIONS.get(attacker.m_20148_());
            if (paid == null || !paid.commitConfirmation(attacker)) {
                opening.ult.abortar();
                ChampionsCombatCoordinator.releaseSession(openingId);
                if (!hadReservation) {
                    refundChargeReservation(attacker);
                }
                UltimatePvpServico.motivo(attacker, UltimateMotivo.SEM_KI);
                return false;
            }
            opening.cobrada = true;
            opening.paga = paid;
            dataSetCinematicCooldown(attacker, attack, opening.cooldownTicks);
        }
        // The opening is registered before declarar, so tickOpening and the event handlers see it
        // as soon as the declaration is public. Gravity is turned off only when the attacker was
        // airborne.
        OPENINGS.put(attacker.m_20148_(), opening);
        prepareEntity(attacker);
        attacker.m_20242_(!grounded);
        sendOpeningMotion(attacker, opening, Vec3.f_82478_, true);
        // For rush declarations the attacker is passed as the excluded player for the three
        // sounds. Otherwise everyone nearby, the attacker included, hears them.
        ServerPlayer semEle = opening.ult.rush() ? attacker : null;
        level.m_5594_(semEle, attacker.m_20183_(),
                MainSounds.CRITICO1.get(), SoundSource.PLAYERS, 0.8F, 1.15F);
        level.m_5594_(semEle, attacker.m_20183_(),
                MainSounds.CHAMPIONS_SUN_PRESSURE.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        level.m_5594_(semEle, attacker.m_20183_(),
                MainSounds.AURA_START.get(), SoundSource.PLAYERS, 0.75F, 1.1F);
        level.m_8767_(MainParticles.PUNCH_PARTICLE.get(),
                attacker.m_20185_(), attacker.m_20188_(), attacker.m_20189_(), 0,
                0.45D, 0.75D, 1.0D, 1.0D);
        opening.ult.declarar();
        return true;
    }

    /**
     * Advances one opening per server tick. A live clash takes over the tick. The opening ends if
     * the attacker is gone, dead, downed, in another level, or has lost its lease. While still
     * declaring, it tries to start a clash; otherwise it follows the UltimateDeclaracao decision.
     */
    private static void tickOpening(MinecraftServer server, Opening opening) {
        // onServerTick iterates a copy of OPENINGS, so this identity check skips an opening that
        // was finished earlier in the same pass.
        if (opening == null || OPENINGS.get(opening.attackerId) != opening) {
            return;
        }
        if (opening.clash != null) {
            tickOpeningClash(server, opening.clash);
            return;
        }
        ServerPlayer attacker = server.m_6846_().m_11259_(opening.attackerId);
        if (attacker == null || attacker.m_9236_() != opening.level || !attacker.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatCoordinator.owns(
                        attacker.m_20148_(), opening.id)) {
            finishOpening(server, opening, "opening_invalid");
            return;
        }
        if (opening.ult == null) {
            finishOpening(server, opening, "opening_invalid");
            return;
        }
        Entity targetEntity = opening.level.m_8791_(opening.targetUuid);
        LivingEntity victim =
                targetEntity instanceof LivingEntity living ? living : null;
        // A clash is attempted only during the declaration, against a real target, outside
        // previews, and while the target is still valid within maxRange plus 4 blocks.
        if (victim != null && opening.ult.emDeclaracao()
                && !opening.syntheticTarget && !opening.preview
                && openingTargetStillValid(opening, attacker, victim,
                        ChampionsUltimateAttacks.definition(opening.attack.getId())
                                .maxRange() + 4.0D)
                && tryOpeningClash(opening, attacker, victim)) {
            return;
        }
        UltimateDeclaracao.Decisao decision =
                opening.ult.tick(attacker, victim);
        // PARADO holds the attacker at its start position. MOVER moves it, through moveRush for
        // rush declarations or a frozen placement otherwise. CAPTURAR attempts the capture. Any
        // other action ends the opening with the decision's own reason.
        switch (decision.acao()) {
            case PARADO -> {
                freezeAndFace(attacker, opening.startPosition, victim);
                sendOpeningSample(attacker, opening, Vec3.f_82478_,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE);
            }
            case MOVER -> {
                if (opening.ult.rush()) {
                    moveRush(attacker, decision.destino(), victim);
                } else {
                    freezeAndFace(attacker, decision.destino(), victim);
                }
                sendOpeningSample(attacker, opening, Vec3.f_82478_,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE);
            }
            case CAPTURAR -> {
                // guarda is stored from the decision and later passed to
                // UltimateOrcamento.daCaptura when the damage budget is fixed.
                opening.guarda = decision.guarda();
                Vec3 anchor = victim == null ? null
                        : ChampionsCinematicPositioning.approach(
                                opening.level, attacker, victim);
                if (anchor == null) {
                    finishOpening(server, opening, "ult_estorno:SEM_ANCORA");
                    return;
                }
                place(attacker, anchor,
                        facingAt(attacker, anchor, victim.m_146892_()));
                // 0.0025 is a squared distance. A placement that lands more than 0.05 blocks from
                // the anchor counts as failed and ends the opening with reason SEM_ANCORA.
                if (attacker.m_20182_().m_82557_(anchor) > 0.0025D) {
                    finishOpening(server, opening, "ult_estorno:SEM_ANCORA");
                    return;
                }
                confirmOpening(server, opening, attacker, victim);
            }
            default -> finishOpening(server, opening, decision.motivo());
        }
    }

    /**
     * The hinted entity wins if it is valid. Otherwise a multipart target in the box inflated by
     * range is kept when its nearest box, inflated by 0.4, crosses the view ray from the eye, and
     * the closest one by squared distance is chosen. Null when none qualifies.
     */
    private static LivingEntity acquireTarget(ServerPlayer attacker, int hint,
            double range) {
        Entity hinted = attacker.m_9236_().m_6815_(hint);
        if (hinted instanceof LivingEntity living
                && validAcquisition(attacker, living, range)) {
            return living;
        }
        Vec3 eye = attacker.m_146892_();
        Vec3 view = attacker.m_20252_(1.0f);
        return MultipartTargeting
                .collectTargets(attacker.m_9236_(), attacker.m_20191_().m_82400_(range))
                .stream()
                .filter(target -> validAcquisition(attacker, target, range))
                .filter(target -> CosmosEntityGeometry.nearestBox(attacker, target)
                        .m_82400_(0.4D)
                        .m_82371_(eye, eye.m_82549_(view.m_82490_(range)))
                        .isPresent())
                .min(Comparator.comparingDouble(attacker::m_20280_))
                .orElse(null);
    }

    /**
     * Real targets get the full openingTargetValid check. Synthetic targets only need to be alive,
     * present, distinct from the attacker, in the same level and within range.
     */
    private static boolean openingTargetStillValid(
            Opening opening, ServerPlayer attacker, LivingEntity victim, double range) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker, victim)) {
            return false;
        }
        if (!opening.syntheticTarget) {
            return openingTargetValid(attacker, victim, range);
        }
        return attacker != null && victim != null
                && victim != attacker && victim.m_6084_() && !victim.m_213877_()
                && attacker.m_9236_() == victim.m_9236_()
                && attacker.m_20270_(victim) <= range;
    }

    /**
     * Operator precedence groups this as (not busy and (no lease or a lease that can yield)) or a
     * reciprocal opening. A busy target is therefore acceptable only when it is declaring back at
     * this attacker.
     */
    private static boolean validAcquisition(
            ServerPlayer attacker, LivingEntity target, double range) {
        return openingTargetValid(attacker, target, range)
                && attacker.m_20270_(target) <= range
                && !ultimateTargetUntouchable(target)
                && !isCaptureProtected(target)
                && (!isActive(target)
                && (ChampionsCombatCoordinator.lease(target.m_20148_()) == null
                || ChampionsHybridNpcService.canYieldToCinematic(target))
                        || reciprocalOpening(attacker, target));
    }

    /**
     * A reciprocal opening is the target's own opening aimed at this attacker. It must be
     * non-preview, non-synthetic and without a clash, and still in its declaration stage (or have
     * no declaration object).
     */
    private static boolean reciprocalOpening(ServerPlayer attacker, LivingEntity target) {
        Opening other = OPENINGS.get(target.m_20148_());
        return other != null && !other.preview && other.clash == null
                && !other.syntheticTarget
                && attacker.m_20148_().equals(other.targetUuid)
                && (other.ult == null || other.ult.emDeclaracao());
    }

    /**
     * Applies the motion to the attacker, raises the two flags, and calls m_183634_. It then sends
     * START for the first sample and UPDATE otherwise.
     */
    private static void sendOpeningMotion(
            ServerPlayer attacker, Opening opening, Vec3 motion, boolean start) {
        attacker.m_20256_(motion);
        attacker.f_19812_ = true;
        attacker.f_19864_ = true;
        attacker.m_183634_();
        ChampionsCombatApproachStateS2C.Phase phase = start
                ? ChampionsCombatApproachStateS2C.Phase.START
                : ChampionsCombatApproachStateS2C.Phase.UPDATE;
        sendOpeningSample(attacker, opening, motion, phase);
    }

    /**
     * The packet carries a unit direction and the speed as separate floats. Motion shorter than
     * 1e-4 blocks (1e-8 squared) is sent as a zero direction.
     */
    private static void sendOpeningSample(
            ServerPlayer attacker, Opening opening, Vec3 motion,
            ChampionsCombatApproachStateS2C.Phase phase) {
        Vec3 direction = motion.m_82556_() < 1.0E-8 ? Vec3.f_82478_ : motion.m_82541_();
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsCombatApproachStateS2C(
                attacker.m_19879_(), opening.id,
                ChampionsCombatApproachStateS2C.Presentation.CINEMATIC_OPENING, phase,
                (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_,
                (float) motion.m_82553_()), attacker);
    }

    /**
     * Checks in this order: region; a distinct, living, non-spectating victim in the same level;
     * no riding or passengers; range; line of sight; extra server and pairwise checks for player
     * victims; instance interaction; the attacker's quest teammates excluded; and finally
     * TargetHelper.canAttack.
     */
    private static boolean openingTargetValid(ServerPlayer attacker,
            LivingEntity victim, double range) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker, victim)) {
            return false;
        }
        return attacker != null && victim != null && victim != attacker
                && victim.m_6084_() && !victim.m_5833_()
                && attacker.m_9236_() == victim.m_9236_()
                && !attacker.m_20159_() && !victim.m_20159_()
                && !victim.m_20160_()
                && attacker.m_20270_(victim) <= range
                && attacker.m_142582_(victim)
                && (!(victim instanceof Player player)
                || attacker.m_20194_() != null && attacker.m_20194_().m_129799_()
                && attacker.m_7099_(player) && !player.m_150110_().f_35934_)
                && ChampionsInstanceService.canInteract(attacker, victim)
                && (!(victim instanceof DBSagasEntity npc)
                        || !npc.isQuestTeammate(attacker))
                && TargetHelper.canAttack(attacker, victim, range);
    }

    /**
     * Sweeps the entity's box from 'from' toward 'desired' in steps of at most 0.1 blocks, so a
     * path 1.0 long gives 10 samples. It returns the last sample whose box is loaded, in bounds
     * and collision-free, and returns 'from' if the first sample is already blocked. Null only for
     * null arguments.
     */
    private static Vec3 safeOpeningMove(ServerLevel level, LivingEntity entity,
            Vec3 from, Vec3 desired) {
        if (level == null || entity == null || from == null || desired == null) {
            return null;
        }
        Vec3 delta = desired.m_82546_(from);
        double length = delta.m_82553_();
        if (length < 1.0E-5) {
            return from;
        }
        Vec3 safe = from;
        int samples = Math.max(1, (int) Math.ceil(length / 0.1D));
        for (int i = 1; i <= samples; i++) {
            Vec3 candidate = from.m_165921_(desired, i / (double) samples);
            AABB volume = entity.m_20191_()
                    .m_82383_(candidate.m_82546_(entity.m_20182_()));
            // The sweep stops at the first blocked sample, so an open gap further along never lets
            // the entity pass through a wall.
            if (!loadedAndInBounds(level, volume)
                    || level.m_186434_(entity, volume).iterator().hasNext()) {
                break;
            }
            safe = candidate;
        }
        return safe;
    }

    /**
     * Turns a captured opening into a session. It re-validates both bodies and takes the victim
     * lease, re-checks space and the reservation, fixes the damage budget, registers the session
     * under both UUIDs, starts the engine entry, commits the confirmation cost if still pending,
     * sets cooldowns and freezes both bodies. Failures release the victim lease and end through
     * finishOpening or finish.
     */
    private static void confirmOpening(MinecraftServer server, Opening opening,
            ServerPlayer attacker, LivingEntity victim) {
        // acquireCinematicVictim runs last in this chain, so the victim lease is taken only after
        // every cheaper check has passed; later failures release it explicitly.
        if (opening == null || attacker == null || victim == null
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !openingTargetStillValid(opening, attacker, victim,
                        ChampionsUltimateAttacks.definition(opening.attack.getId())
                                .maxRange() + 4.0D)
                || !opening.syntheticTarget && ultimateTargetUntouchable(victim)
                || activeSession(attacker.m_20148_()) != null
                || activeSession(victim.m_20148_()) != null
                || !opening.syntheticTarget && isCaptureProtected(victim)
                || !ChampionsHybridNpcService.acquireCinematicVictim(
                        victim, opening.id)) {
            finishOpening(server, opening, "opening_rejected");
            return;
        }
        // The live map entry is preferred, and paga covers the case where only the opening still
        // holds the reservation. Previews carry none.
        CostReservation reservation = opening.preview
                ? null
                : COST_RESERVATIONS.getOrDefault(attacker.m_20148_(), opening.paga);
        ChampionsUltimateDefinition openingDefinition =
                ChampionsUltimateAttacks.definition(opening.attack.getId());
        if (openingDefinition.family() != Family.BEAM
                && !authoredSpaceAvailable(
                        opening.level, attacker, victim, openingDefinition)) {
            ChampionsCombatCoordinator.release(victim.m_20148_(), opening.id);
            finishOpening(server, opening, "insufficient_cinematic_space");
            return;
        }
        if (!opening.preview && reservation == null) {
            ChampionsCombatCoordinator.release(victim.m_20148_(), opening.id);
            finishOpening(server, opening, "opening_cost_failed");
            return;
        }
        // The base depends on the ultimate's damage kind. HYBRID blends 70% strike and 30% ki, so
        // strike 1000 and ki 500 give 850.
        BigDecimal damage;
        try {
            BigDecimal damageBase = switch (ChampionsUltimateAttacks
                    .damageKind(opening.attack.getId())) {
                case STRIKE -> opening.stats.getStrikeDamageExact(victim);
                case HYBRID -> opening.stats.getStrikeDamageExact(victim)
                        .multiply(BigDecimal.valueOf(0.70))
                        .add(opening.stats.getKiDamageExact(victim)
                                .multiply(BigDecimal.valueOf(0.30)));
                case KI -> opening.stats.getKiDamageExact(victim);
            };
            // The budget receives both the boosted ultimate damage and the plain ki formula value,
            // along with the technique id, the victim and the guarda flag from the capture.
            damage = UltimateOrcamento.daCaptura(
                    calculateUltimateDamageExact(opening.attack, damageBase),
                    TechniqueDispatcher.normalizeComputedDamage(TechniqueDispatcher.calculateKiDamageExact(
                            opening.attack, damageBase, 1.0f)),
                    opening.attack.getId(), victim, opening.guarda);
        } catch (IllegalArgumentException invalidDamage) {
            // An invalid damage value aborts the capture. The confirmation energy is returned
            // unless the attacker is in the state that createCostReservation treats as cost-free.
            if (!attacker.m_7500_() && reservation != null) {
                reservation.refundConfirmation(attacker);
            }
            ChampionsCombatCoordinator.release(victim.m_20148_(), opening.id);
            finishOpening(server, opening, "opening_damage_invalid");
            return;
        }
        // Capturing the victim's pose here also clears its airborne stun and hit reactions. The
        // attacker keeps the pose captured when the opening began.
        PoseSnapshot victimPose = PoseSnapshot.capture(victim);
        PoseSnapshot attackerPose = opening.originalPose;
        Vec3 relative = attacker.m_20182_().m_82546_(victim.m_20182_());
        // startAngle is the attacker's direction as seen from the victim in the XZ plane: an
        // attacker 3 blocks along +X gives 0, and along +Z gives π/2. The beam path orbits and
        // retreats along it.
        double startAngle = Math.atan2(relative.f_82481_, relative.f_82479_);
        if (!Double.isFinite(startAngle)) {
            startAngle = 0.0D;
        }
        Session session = new Session(opening.id, opening.level, opening.attackerId,
                victim.m_20148_(), opening.level.m_46467_(), attackerPose, victimPose,
                startAngle, damage, opening.cooldownTicks, opening.attack, opening.stats,
                null, reservation);
        session.victimEntity = victim;
        session.lastSafeAttackerPosition = attacker.m_20182_();
        session.contactPosition = attacker.m_20182_();
        session.teleportFrom = opening.startPosition;
        // Beam sessions start with serial 1 so clients see a teleport from the opening's start
        // position. Authored families start at 0 and count up in Host.teleport.
        session.teleportSerial =
                session.definition.family() == Family.BEAM ? 1 : 0;
        session.preview = opening.preview;
        session.syntheticTarget = opening.syntheticTarget;
        session.attackerSenzuCooldown = opening.attackerSenzuCooldown;
        session.victimSenzuCooldown = opening.victimSenzuCooldown;
        // The session is registered before ChampionsCombatEngine.begin, because the engine's
        // cleanup callback looks it up by id.
        SESSIONS.put(session.id, session);
        BY_PARTICIPANT.put(session.attackerId, session.id);
        BY_PARTICIPANT.put(session.victimId, session.id);
        OPENINGS.remove(opening.attackerId, opening);
        sendOpeningSample(attacker, opening, Vec3.f_82478_,
                ChampionsCombatApproachStateS2C.Phase.STOP);
        try {
            prepareEntity(victim);
            boolean begun = ChampionsCombatEngine.begin(server, session.id,
                    "dragonminez:" + session.definition.id(), "IMPACT_INTRO",
                    participants(attacker, victim), victim.m_20148_(),
                    session.startedAt, session.definition.expiresAt(session.startedAt),
                    session.startedAt, reason -> cleanupFromEngine(session.id, reason));
            // The engine may refuse, or run the cleanup callback during begin and so set closed.
            // Either way the session ends and the meter hold is released.
            if (!begun || session.closed) {
                finish(server, session, false, "session_rejected");
                if (reservation != null) {
                    reservation.refundEntry(attacker);
                }
                discardChargeReservation(attacker, reservation);
                return;
            }
            // commitConfirmation returns true at once when the opening already paid, so this line
            // only charges sessions that reached capture unpaid.
            if (!session.preview && !reservation.commitConfirmation(attacker)) {
                finish(server, session, false, "opening_cost_failed");
                return;
            }
            // From here the session owns the reservation. The map entry is dropped so
            // abandonChargeReservation cannot release a hold the session still relies on.
            if (reservation != null) {
                COST_RESERVATIONS.remove(attacker.m_20148_(), reservation);
            }
            if (!session.preview && !opening.cobrada) {
                dataSetCinematicCooldown(attacker, opening.attack, opening.cooldownTicks);
            }
            prepareEntity(attacker);
            freezeAndFace(attacker, attacker.m_20182_(), victim);
            freezeAndFace(victim, victim.m_20182_(), attacker);
            victim.f_20917_ = 8;
            victim.f_20916_ = 8;
            // The engine records the cooldown end on the level clock: startedAt plus the clamped
            // cooldown.
            ChampionsCombatEngine.commitCooldown(server, session.id,
                    session.startedAt + session.cooldownTicks);
            opening.level.m_5594_(null, victim.m_20183_(),
                    MainSounds.KNOCKBACK_CHARACTER.get(), SoundSource.PLAYERS, 0.8F, 0.9F);
            // Beam sessions broadcast at elapsed 0 right away, since their first timed broadcast
            // only comes with the first step.
            if (session.definition.family() == Family.BEAM) {
                broadcast(session, true, 0);
            }
        } catch (RuntimeException exception) {
            // Any runtime failure after registration ends the session as 'session_exception' and
            // releases the meter hold.
            LOGGER.error("Failed to confirm cinematic session {}", session.id, exception);
            finish(server, session, false, "session_exception");
            if (reservation != null) {
                reservation.refundEntry(attacker);
            }
            discardChargeReservation(attacker, reservation);
        }
    }

    /**
     * Ends an opening that did not become a session. It settles the cost by the refund policy;
     * restores flags, charge, senzu cooldowns and movement; and applies a short recovery plus,
     * when refunded, the failed-attempt cooldown.
     */
    private static void finishOpening(
            MinecraftServer server, Opening opening, String reason) {
        // An opening in an unfinished clash is ended through the clash as a DRAW.
        // finishOpeningClash clears the clash link and calls back here for each side, so returning
        // avoids settling twice.
        if (opening != null && opening.clash != null && !opening.clash.closed) {
            finishOpeningClash(
                    server, opening.clash, ChampionsUltimateClashDuel.Result.DRAW);
            return;
        }
        // The identity removal makes this idempotent: a second call, or a call for an opening
        // already replaced, does nothing.
        if (opening == null || !OPENINGS.remove(opening.attackerId, opening)) {
            return;
        }
        // An unpaid opening is always treated as 'ESTORNO'. A paid one gets whatever policy
        // UltimatePvpServico chooses for the reason; only 'ESTORNO' returns the energy, and 'ERRO'
        // exposes the attacker.
        String ultimatePolicy = opening.cobrada
                ? UltimatePvpServico.politica(reason) : "ESTORNO";
        if (opening.ult != null) {
            cleanupStep(opening.id, () -> opening.ult.encerrar(reason));
        }
        ChampionsCombatCoordinator.releaseSession(opening.id);
        ServerPlayer attacker = server == null ? null
                : server.m_6846_().m_11259_(opening.attackerId);
        LivingEntity target = opening.level.m_8791_(opening.targetUuid)
                instanceof LivingEntity living ? living : null;
        // The map entry is removed unconditionally, and paga is the fallback when the reservation
        // had already left the map.
        CostReservation removedReservation = COST_RESERVATIONS.remove(opening.attackerId);
        CostReservation reservation = removedReservation != null
                ? removedReservation : opening.paga;
        // With the attacker offline nothing can be refunded or restored on it, so only a synthetic
        // target is removed.
        if (attacker == null) {
            if (opening.syntheticTarget && target != null && !target.m_213877_()) {
                target.m_146870_();
            }
            return;
        }
        LOGGER.info("Ultimate opening ended player={} attack={} reason={}",
                attacker.m_20148_(), opening.attack.getId(), reason);
        // Confirmation energy comes back only for a paid opening under 'ESTORNO'. The meter hold
        // from the entry stage is released in every case.
        cleanupStep(opening.id, () -> {
            if (reservation != null) {
                if (opening.cobrada && "ESTORNO".equals(ultimatePolicy)) {
                    reservation.refundConfirmation(attacker);
                }
                reservation.refundEntry(attacker);
            }
        });
        cleanupStep(opening.id, () -> restoreFlags(attacker, opening.originalPose));
        cleanupStep(opening.id, () -> clearCharge(attacker));
        cleanupStep(opening.id, () -> restoreSenzuCooldown(
                attacker, opening.attackerSenzuCooldown));
        if (target instanceof ServerPlayer player) {
            cleanupStep(opening.id, () -> restoreSenzuCooldown(
                    player, opening.victimSenzuCooldown));
        }
        cleanupStep(opening.id, () -> sendOpeningSample(attacker, opening, Vec3.f_82478_,
                ChampionsCombatApproachStateS2C.Phase.STOP));
        // Recovery, the failed-attempt cooldown and UltimateExposto apply only while the attacker
        // is alive in the opening's level. 'ERRO' exposes the attacker instead of refunding.
        if (attacker.m_9236_() == opening.level && attacker.m_6084_()) {
            releaseMovement(attacker, opening.originalPose);
            ChampionsCombatService.applyControlRecovery(
                    attacker, recoveryTicks(OPENING_RECOVERY_TICKS));
            if (!opening.preview && "ESTORNO".equals(ultimatePolicy)) {
                dataSetCinematicCooldown(attacker, opening.attack, FAILED_ATTEMPT_COOLDOWN_TICKS);
            }
            if (!opening.preview && "ERRO".equals(ultimatePolicy)) {
                UltimateExposto.expor(attacker, reason);
            }
        }
        if (opening.syntheticTarget && target != null && !target.m_213877_()) {
            target.m_146870_();
        }
    }

    /**
     * Writes the technique cooldown under 'TechniqueCooldown_' + id, the same key the start checks
     * read, with at least 1 tick. Players without stats are skipped.
     */
    private static void dataSetCinematicCooldown(
            ServerPlayer player, KiAttackData attack, int ticks) {
        if (player == null || attack == null) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> data.getCooldowns().setCooldown(
                        "TechniqueCooldown_" + attack.getId(), Math.max(1, ticks)));
    }

    @Deprecated
    public static boolean tryStart(ServerPlayer attacker, StatsData stats, KiAttackData attack,
            AbstractKiProjectile chargingProjectile, float chargeMultiplier, int cooldownTicks) {
        return false;
    }

    /**
     * Runs at highest priority. Blocked attacks on a session participant also emit the posture
     * service's casting-protection feedback; openings and clashes are cancelled without it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event != null && !event.getEntity().m_9236_().m_5776_()
                && blocksDamage(event.getSource(), event.getEntity())) {
            if (activeSession(event.getEntity().m_20148_()) != null) {
                LivingEntity source = event.getSource().m_7639_() instanceof LivingEntity living
                        ? living : null;
                ChampionsPostureService.emitCastingProtectionFeedback(
                        event.getEntity(), source);
            }
            event.setCanceled(true);
        }
    }

    /**
     * receiveCanceled makes this handler re-check hurt events that other handlers cancelled, so
     * the block holds whatever their order.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event != null && !event.getEntity().m_9236_().m_5776_()
                && blocksDamage(event.getSource(), event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Precedence groups this as: attacker busy, or target busy and not a plain declaring opening.
     * A player who is still declaring can be hit, while anyone in a session or clash cannot be
     * attacked by hand.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event != null && event.getEntity() instanceof ServerPlayer player
                && (isActive(player) || isActive(event.getTarget())
                        && !ultimateArmoredOpening(event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Entity interactions are cancelled when either side is in a session, opening or clash.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event != null && (isActive(event.getEntity()) || isActive(event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(
            PlayerInteractEvent.EntityInteractSpecific event) {
        if (event != null && (isActive(event.getEntity()) || isActive(event.getTarget()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Block clicks are cancelled only for the busy player itself.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event != null && isActive(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event != null && isActive(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * A clash on either side blocks every hit. Otherwise the target's session is used, falling
     * back to the source's, and the hit passes only when one of the thread-local permits covers
     * it. A closed or absent session blocks nothing.
     */
    public static boolean blocksDamage(DamageSource source, LivingEntity target) {
        if (target != null && isUltimateClashing(target.m_20148_())
                || source != null && source.m_7639_() != null
                        && isUltimateClashing(source.m_7639_().m_20148_())) {
            return true;
        }
        Session targetSession = activeSession(target == null ? null : target.m_20148_());
        Entity sourceEntity = source == null ? null : source.m_7639_();
        Session sourceSession = activeSession(sourceEntity == null ? null : sourceEntity.m_20148_());
        Session session = targetSession != null ? targetSession : sourceSession;
        if (session == null || session.closed) {
            return false;
        }
        return !isAuthorizedImpact(source, target);
    }

    /**
     * The authored permit matches only the exact DamageSource instance created in Host.damage,
     * aimed at the session's victim, while both participants still hold their leases. The wave
     * permit needs a wave that has fired and not yet committed its impact, the victim as target,
     * the attacker as causing entity, and the session's own wave as direct entity.
     */
    public static boolean isAuthorizedImpact(DamageSource source, LivingEntity target) {
        AuthoredImpactPermit authored = AUTHORED_IMPACT_PERMIT.get();
        if (authored != null && authored.source == source && target != null
                && !authored.session.closed
                && authored.session.victimId.equals(target.m_20148_())
                && ChampionsCombatCoordinator.owns(
                        authored.session.attackerId, authored.session.id)
                && ChampionsCombatCoordinator.owns(
                        authored.session.victimId, authored.session.id)) {
            return true;
        }
        ImpactPermit permit = IMPACT_PERMIT.get();
        return permit != null && source != null && target != null
                && permit.session.waveFired && !permit.session.impactCommitted
                && permit.session.victimId.equals(target.m_20148_())
                && source.m_7639_() != null
                && permit.session.attackerId.equals(source.m_7639_().m_20148_())
                && source.m_7640_() != null && permit.wave == source.m_7640_();
    }

    /**
     * The session whose permit covers this hit on {@code target}: the authored permit (same
     * source) or the wave permit (isAuthorizedImpact). A null source accepts whichever permit is
     * open for the target on this thread.
     */
    private static Session authorizedSession(DamageSource source, LivingEntity target) {
        if (target == null) return null;
        AuthoredImpactPermit authored = AUTHORED_IMPACT_PERMIT.get();
        if (authored != null && !authored.session.closed
                && authored.session.victimId.equals(target.m_20148_())
                && (source == null || authored.source == source)) {
            return authored.session;
        }
        ImpactPermit permit = IMPACT_PERMIT.get();
        if (permit != null && permit.session.victimId.equals(target.m_20148_())
                && (source == null ? permit.session.waveFired && !permit.session.impactCommitted
                : isAuthorizedImpact(source, target))) {
            return permit.session;
        }
        return null;
    }

    /** Id of the ultimate whose authorized hit this is; null outside an authorized hit. */
    public static String authorizedUltimateId(DamageSource source, LivingEntity target) {
        Session session = authorizedSession(source, target);
        return session == null ? null : session.definition.id();
    }

    /** Total damage budget of the ultimate whose authorized hit this is; null outside one. */
    public static BigDecimal authorizedUltimateBudget(DamageSource source, LivingEntity target) {
        Session session = authorizedSession(source, target);
        return session == null ? null : session.damage;
    }

    /**
     * Gates a KiWaveEntity's damage. A wave with no session deals damage only when its technique
     * is not an ultimate. A session's wave hits only its victim, after firing, before the impact
     * is committed, and not while the runtime is before the CLIMAX tick. The permit exists only
     * during damageAction.
     */
    public static boolean applyAuthorizedWaveDamage(KiWaveEntity wave, LivingEntity target,
            BooleanSupplier damageAction) {
        if (wave == null || target == null || damageAction == null) {
            return false;
        }
        Session session = sessionForWave(wave);
        if (session == null) {
            return !ChampionsUltimateAttacks.isUltimate(wave.getTechniqueId())
                    && damageAction.getAsBoolean();
        }
        if (!session.waveFired || session.closed || session.impactCommitted
                || !session.victimId.equals(target.m_20148_())
                || runtimeThisTick(session) < session.definition.timeline().at(Kind.CLIMAX)) {
            return false;
        }
        if (session.preview) {
            // A preview registers the impact but deals no damage.
            onWaveImpact(wave, target);
            return false;
        }
        IMPACT_PERMIT.set(new ImpactPermit(session, wave));
        try {
            return damageAction.getAsBoolean();
        } finally {
            IMPACT_PERMIT.remove();
        }
    }

    /**
     * Runtime used for the climax check. Without real-time pacing it is level time since
     * startedAt. On a real-time tick it is the stored runtime (at least 0). Otherwise it is the
     * stored runtime plus this tick's steps, so runtime 40 with 3 steps gives 43, and a session
     * not yet stepped gives 0.
     */
    private static long runtimeThisTick(Session session) {
        if (!ChampionsUltimateRealTime.enabled())
            return session.level.m_46467_() - session.startedAt;
        if (ChampionsUltimateRealTime.realTimeTick())
            return Math.max(0L, session.runtime);
        return session.runtime < 0L
                ? 0L : session.runtime + ChampionsUltimateRealTime.stepsThisTick();
    }

    /**
     * Marks the impact as both applied and committed once per session. Later calls see
     * impactCommitted and return without repeating the sound and particles.
     */
    public static void onWaveImpact(KiWaveEntity wave, LivingEntity target) {
        if (wave == null || target == null || wave.m_9236_().m_5776_()) {
            return;
        }
        Session session = sessionForWave(wave);
        if (session == null || session.closed || !session.waveFired
                || session.impactCommitted || !session.victimId.equals(target.m_20148_())) {
            return;
        }
        session.impactApplied = true;
        session.impactCommitted = true;
        session.level.m_5594_(null, target.m_20183_(), MainSounds.KI_EXPLOSION_IMPACT.get(),
                SoundSource.HOSTILE, 0.85F, 0.78F);
        session.level.m_8767_(MainParticles.KI_SPLASH_WAVE.get(), target.m_20185_(),
                target.m_20188_(), target.m_20189_(), 8, 0.4, 0.5, 0.4, 0.08);
    }

    /**
     * The wave's owner must be in a session whose own wave is this exact instance; any other wave
     * from the same owner gives null.
     */
    private static Session sessionForWave(KiWaveEntity wave) {
        if (wave == null || wave.m_19749_() == null) {
            return null;
        }
        Session session = activeSession(wave.m_19749_().m_20148_());
        return session != null && session.wave == wave ? session : null;
    }

    /**
     * Inside a session on a real-time tick, the beam advances by the tick's step count; otherwise
     * by one step.
     */
    public static int beamSteps(KiWaveEntity wave) {
        return sessionForWave(wave) != null && ChampionsUltimateRealTime.realTimeTick()
                ? ChampionsUltimateRealTime.stepsThisTick() : 1;
    }

    /**
     * Pulses when the unit count crosses a multiple of 5. On a real-time tick with 8 units and 3
     * steps, the count reaches 11 and a pulse fires. Otherwise the wave's own tick counter is
     * copied and every fifth value pulses.
     */
    public static boolean beamPulse(KiWaveEntity wave) {
        Session session = sessionForWave(wave);
        if (session != null && ChampionsUltimateRealTime.realTimeTick()) {
            int before = session.beamUnits;
            session.beamUnits += ChampionsUltimateRealTime.stepsThisTick();
            return Math.floorDiv(before, 5) != Math.floorDiv(session.beamUnits, 5);
        }
        if (session != null)
            session.beamUnits = wave.f_19797_;
        return wave.f_19797_ % 5 == 0;
    }

    /**
     * Distance from the wave to the centre of the victim's box, so the beam stops at the victim.
     * Gives 0 with no session or victim.
     */
    public static float beamLimit(KiWaveEntity wave) {
        Session session = sessionForWave(wave);
        LivingEntity target = session == null ? null : resolveVictim(session);
        return target == null ? 0.0F
                : (float) wave.m_20182_().m_82554_(target.m_20191_().m_82399_());
    }

    /**
     * Advances a session to this tick's target runtime one step at a time. Under real-time pacing
     * the target is the stored runtime plus this tick's steps (counted from 0 on the first tick);
     * otherwise it is level time since startedAt. The first step relies on the validation above,
     * each later step validates again, and the loop stops as soon as a step ends the session.
     */
    private static void tickSession(MinecraftServer server, Session session) {
        if (session == null || session.closed || SESSIONS.get(session.id) != session) {
            return;
        }
        ServerLevel level = server.m_129880_(session.level.m_46472_());
        LivingEntity attacker = resolveAttacker(session);
        LivingEntity victim = resolveVictim(session);
        if (!validSession(server, session, level, attacker, victim)) {
            return;
        }
        long target = ChampionsUltimateRealTime.enabled()
                ? session.runtime < 0L ? 0L
                        : session.runtime + ChampionsUltimateRealTime.stepsThisTick()
                : level.m_46467_() - session.startedAt;
        boolean first = true;
        int step = 0;
        while (session.runtime < target) {
            if (!first && !validSession(server, session, level, attacker, victim)) {
                return;
            }
            first = false;
            session.runtime++;
            // Each step is numbered for ChampionsCombatDamageGateway and closed in finally, so an
            // exception cannot leave a step open.
            ChampionsCombatDamageGateway.step(step++);
            try {
                stepSession(server, session, level, attacker, victim, session.runtime);
            } finally {
                ChampionsCombatDamageGateway.endStep();
            }
            if (session.closed || SESSIONS.get(session.id) != session) {
                return;
            }
        }
        if (ChampionsUltimateRealTime.enabled()) {
            extendEngineExpiry(session);
        }
        // On a real-time tick, the state is broadcast once unless a step already broadcast at this
        // runtime.
        if (ChampionsUltimateRealTime.realTimeTick()
                && session.runtime >= 0L && session.broadcastRuntime != session.runtime) {
            broadcast(session, true, session.elapsed);
        }
    }

    /**
     * Ends the session and returns false when either body is missing, dead, in another level or
     * barred from this fight, or a player victim passes either exclusion check. A dead victim is
     * allowed after the impact. It also fails when leases are lost or an unlaunched victim drifted
     * more than 3 blocks (9 squared) from its expected position.
     */
    private static boolean validSession(MinecraftServer server, Session session,
            ServerLevel level, LivingEntity attacker, LivingEntity victim) {
        if (level == null || attacker == null || victim == null
                || attacker.m_9236_() != level || victim.m_9236_() != level
                || !attacker.m_6084_()
                || !ChampionsRegionApi.isCombatAllowed(attacker, victim)
                || !ChampionsInstanceService.canInteract(attacker, victim)
                || victim instanceof ServerPlayer serverVictim
                && (serverVictim.m_7500_() || serverVictim.m_5833_())
                || !(victim.m_6084_() || session.impactCommitted)) {
            finish(server, session, false, "validation_failed");
            return false;
        }
        // Lease ownership is not required once the victim died during authorized contact or combat
        // was released, because both of those paths let the leases go.
        if (!session.victimKilledDuringAuthorizedContact
                && !session.combatReleased
                && (!ChampionsCombatCoordinator.owns(session.attackerId, session.id)
                        || !ChampionsCombatCoordinator.owns(
                                session.victimId, session.id))) {
            finish(server, session, false, "coordination_lost");
            return false;
        }
        Vec3 expectedVictim = session.authoredExecution == null
                ? session.victimPose.position
                : session.authoredExecution.expectedVictimPosition();
        if (!session.victimKilledDuringAuthorizedContact && !session.combatReleased
                && !session.victimLaunched && victim.m_20182_()
                .m_82557_(expectedVictim) > 9.0) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                    "ult displaced id=%s runtime=%d impact=%b applied=%b dist=%.2f "
                            + "expected=%s actual=%s", session.definition.id(),
                    session.runtime, session.impactCommitted, session.impactApplied,
                    Math.sqrt(victim.m_20182_().m_82557_(expectedVictim)),
                    expectedVictim, victim.m_20182_());
            finish(server, session, false, "target_displaced");
            return false;
        }
        return true;
    }

    /**
     * Converts runtime into authored elapsed ticks through ChampionsUltimatePacing, and reaching
     * the timeline duration completes the session. Authored families hand the tick to
     * tickAuthoredSession; beams follow their cues below.
     */
    private static void stepSession(MinecraftServer server, Session session,
            ServerLevel level, LivingEntity attacker, LivingEntity victim, long runtime) {
        long elapsedLong = runtime < 0L ? runtime : (long) ChampionsUltimatePacing.authored(
                session.definition.family(), runtime);
        if (elapsedLong < 0L || elapsedLong >= session.definition.timeline().duration()) {
            finish(server, session,
                    elapsedLong >= session.definition.timeline().duration(), "timeline_complete");
            return;
        }
        int elapsed = (int) elapsedLong;
        session.elapsed = elapsed;
        if (session.definition.family() != Family.BEAM) {
            tickAuthoredSession(server, session, attacker, victim, elapsed, runtime);
            return;
        }
        // The cursor fires every cue between its last position and elapsed. CHARGE and RELEASE
        // raise flags read further down, and TELEPORT moves the attacker around the victim.
        session.cursor.advance(session.definition.timeline(), elapsed, cue -> {
            switch (cue.kind()) {
                case CHARGE -> session.chargeReady = true;
                case TELEPORT -> advanceOrbit(server, session, attacker, victim, cue);
                case RELEASE -> session.releaseReady = true;
                default -> {
                }
            }
        });
        if (session.closed) {
            return;
        }
        // impacted needs an applied impact and elapsed at or past CLIMAX. It launches the victim
        // once and selects the impacted phase names.
        boolean impacted = session.impactApplied && elapsed >= session.definition.timeline().at(Kind.CLIMAX);
        if (impacted && !session.victimLaunched && !session.syntheticTarget) {
            launchVictim(session, attacker, victim);
        }
        // From RECOVERY on, a beam that never applied its impact fails as 'beam_missed'. Otherwise
        // the bodies are released once, and the scene only plays out, broadcasting every 2 elapsed
        // ticks.
        if (elapsed >= session.definition.timeline().at(Kind.RECOVERY)) {
            if (!session.impactApplied && !session.syntheticTarget) {
                finish(server, session, false, "beam_missed");
                return;
            }
            releaseCombat(session);
            setPhase(server, session, "RECOVERY", elapsed);
            if (elapsed % 2 == 0) {
                broadcast(session, true, elapsed);
            }
            return;
        }
        if (!session.victimLaunched) {
            freezeAndFace(victim, session.victimPose.position, attacker);
        }
        // For elapsed 3 to 29 the attacker backs away from the contact point along startAngle by
        // 2.1 × smootherstep((elapsed − 2) / 17); the input reaches 1 at elapsed 19. Only the
        // reachable part of the move is kept, as the next safe position.
        if (elapsed > 2 && elapsed < 30) {
            Vec3 away = new Vec3(Math.cos(session.startAngle), 0.0, Math.sin(session.startAngle));
            double retreat = 2.1D
                    * ChampionsCinematicTimeline.smootherstep((elapsed - 2D) / 17D);
            Vec3 desired = session.contactPosition.m_82549_(away.m_82490_(retreat));
            Vec3 reachable = safeOpeningMove(
                    level, attacker, attacker.m_20182_(), desired);
            session.lastSafeAttackerPosition = reachable;
        }
        // The wave is created on the first tick after CHARGE. If creation failed or the wave is
        // gone, the session ends.
        if (session.chargeReady && !session.waveFired) {
            if (session.wave == null) {
                createChargeWave(session, attacker);
            }
            if (session.wave == null || session.wave.m_213877_()) {
                finish(server, session, false, "wave_create_failed");
                return;
            }
            // Charge progress is clamped to 0..1 between the CHARGE and RELEASE ticks; with CHARGE
            // at 20 and RELEASE at 60, elapsed 40 gives 0.5. Size comes from the definition's orb
            // radius divided by 1.5, and progress is sent to clients every 2 elapsed ticks.
            float progress = (float) Mth.m_14008_((double) (elapsed
                    - session.definition.timeline().at(Kind.CHARGE))
                    / (session.definition.timeline().at(Kind.RELEASE)
                            - session.definition.timeline().at(Kind.CHARGE)), 0.0, 1.0);
            session.wave.setCastSize((float) ChampionsUltimateAttacks
                    .definition(session.attack.getId())
                    .visuals().orbRadius(progress) / 1.5F);
            if (elapsed % 2 == 0) {
                NetworkHandler.sendToTrackingEntityAndSelf(
                        new TechniqueChargeSyncS2C(attacker.m_19879_(), 100.0f * progress, true),
                        attacker);
            }
        }
        // The attacker is re-placed each tick at the last safe position. If that spot is no longer
        // collision-free, the session ends.
        Vec3 anchor = session.lastSafeAttackerPosition;
        if (anchor == null || !safePlacement(level, attacker, anchor)) {
            finish(server, session, false, "no_safe_anchor");
            return;
        }
        freezeAndFace(attacker, anchor, victim);
        // Firing needs a clear block line from the wave to the victim's centre. The wave then gets
        // its full size, the exact damage for this victim, and a life of RECOVERY − RELEASE + 2
        // ticks.
        if (session.releaseReady && !session.waveFired) {
            session.wave.aimCinematicAt(
                    victim.m_20191_().m_82399_());
            HitResult obstruction = level.m_45547_(new ClipContext(
                    session.wave.m_20182_(),
                    victim.m_20191_().m_82399_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
            if (obstruction.m_6662_() != HitResult.Type.MISS) {
                finish(server, session, false, "release_obstructed");
                return;
            }
            session.waveFired = true;
            session.wave.setSize(session.waveSize);
            session.wave.setTargetResolvedKiDamageExact(session.damage, victim);
            session.wave.fireHability(
                    session.definition.timeline().at(Kind.RECOVERY)
                            - session.definition.timeline().at(Kind.RELEASE) + 2);
            session.wave.aimCinematicAt(
                    victim.m_20191_().m_82399_());
            level.m_5594_(null, attacker.m_20183_(),
                    MainSounds.KI_KAME_FIRE.get(), SoundSource.PLAYERS, 1.1F, 0.9F);
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new TechniqueChargeSyncS2C(attacker.m_19879_(), 0.0F, false), attacker);
        }
        // Before firing, the charge follows the attacker. After firing and until the launch, the
        // beam keeps aiming at the victim's centre.
        if (session.wave != null && !session.waveFired) {
            session.wave.refreshCinematicChargePosition();
        }
        if (session.wave != null && session.waveFired && !session.victimLaunched) {
            session.wave.aimCinematicAt(
                    victim.m_20191_().m_82399_());
        }
        // The phase name comes from the definition's choreography time for elapsed, and setPhase
        // ignores repeats.
        setPhase(server, session,
                ChampionsCinematicTimeline.phaseAt(
                        (int) session.definition.choreographyTime(elapsed), impacted),
                elapsed);
        if (elapsed % 2 == 0 || session.definition.timeline().cues().stream()
                .anyMatch(cue -> cue.tick() == elapsed)) {
            broadcast(session, true, elapsed);
        }
    }

    /**
     * Dry-runs an authored ultimate with zero damage along the flattened attacker-to-victim axis.
     * The attacker's path is checked every 2 ticks up to CLIMAX, the victim's path too for rush
     * and victim-path families, and SUPERNOVA and SPIRIT_BOMB also need their orb volumes free.
     * Returns false on any blocked sample or a zero-length axis.
     */
    private static boolean authoredSpaceAvailable(
            ServerLevel level, LivingEntity attacker, LivingEntity victim,
            ChampionsUltimateDefinition definition) {
        Vec3 anchor = victim.m_20182_();
        Vec3 axis = anchor.m_82546_(attacker.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (axis.m_82556_() < 1.0E-8) {
            return false;
        }
        axis = axis.m_82541_();
        ChampionsAuthoredUltimateExecution execution =
                new ChampionsAuthoredUltimateExecution(
                        definition, anchor, axis, BigDecimal.ZERO);
        Vec3 previous = attacker.m_20182_();
        Vec3 previousVictim = victim.m_20182_();
        for (int t = 0; t <= definition.timeline().at(Kind.CLIMAX); t += 2) {
            Vec3 desired = execution.attackerPosition(t);
            Vec3 reachable = safeOpeningMove(level, attacker, previous, desired);
            // Each stretch must be reachable to within 0.05 blocks. The next stretch then starts
            // from the desired point, not from where the sweep stopped.
            if (reachable == null || reachable.m_82557_(desired) > 0.0025D) {
                return false;
            }
            previous = desired;
            if (definition.family() == Family.DRAGON_RUSH
                    || ChampionsWave2UltimateChoreography.isRush(definition.family())
                    || ChampionsWave3UltimateChoreography.hasVictimPath(
                            definition.family())) {
                Vec3 nextVictim = execution.victimPosition(t);
                Vec3 reachableVictim = safeOpeningMove(
                        level, victim, previousVictim, nextVictim);
                if (reachableVictim == null
                        || reachableVictim.m_82557_(nextVictim) > 0.0025D) {
                    return false;
                }
                previousVictim = nextVictim;
            }
        }
        if (definition.family() == Family.SUPERNOVA) {
            Vec3 release = ChampionsWave3UltimateChoreography.supernovaAuthoredRelease();
            // Supernova samples 21 centres, from t = 156 to 236 in steps of 4. Each is a cube 5.2
            // blocks wide that must be loaded, in bounds and collision-free.
            for (int t = 156; t <= 236; t += 4) {
                Vec3 center = ChampionsUltimateDefinition.relative(anchor, axis,
                        ChampionsWave3UltimateChoreography.supernovaCenter(t, release));
                AABB volume = new AABB(center.f_82479_ - 2.6D, center.f_82480_ - 2.6D,
                        center.f_82481_ - 2.6D, center.f_82479_ + 2.6D, center.f_82480_ + 2.6D,
                        center.f_82481_ + 2.6D);
                if (!loadedAndInBounds(level, volume)
                        || level.m_186434_(attacker, volume).iterator().hasNext()) {
                    return false;
                }
            }
        }
        if (definition.family() == Family.SPIRIT_BOMB) {
            Vec3 start = ChampionsUltimateDefinition.relative(anchor, axis,
                    ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
            Vec3 end = anchor.m_82520_(0.0D, 3.4D, 0.0D);
            // Spirit bomb checks 25 evenly spaced cubes 6.4 blocks wide, from the release point to
            // 3.4 blocks above the victim's position.
            for (int i = 0; i <= 24; i++) {
                Vec3 center = start.m_165921_(end, i / 24.0D);
                AABB volume = new AABB(center.f_82479_ - 3.2D, center.f_82480_ - 3.2D,
                        center.f_82481_ - 3.2D, center.f_82479_ + 3.2D, center.f_82480_ + 3.2D,
                        center.f_82481_ + 3.2D);
                if (!loadedAndInBounds(level, volume)
                        || level.m_186434_(attacker, volume).iterator().hasNext()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Drives a non-beam session. The authored execution is built lazily on the first step from the
     * victim's captured position, the scene axis and the damage budget. Every callback it makes
     * goes through the Host below, which keeps movement collision-checked and damage under the
     * authored permit.
     */
    private static void tickAuthoredSession(MinecraftServer server, Session session,
            LivingEntity attacker, LivingEntity victim, int elapsed, long runtime) {
        if (session.authoredExecution == null) {
            session.authoredExecution = new ChampionsAuthoredUltimateExecution(
                    session.definition, session.victimPose.position,
                    sceneAxis(session), session.damage);
        }
        // Until impact or launch, the victim is held in place unless the family's choreography is
        // moving it at this tick. Wave-3 families face the victim in a scripted direction instead
        // of toward the attacker.
        if (!session.impactCommitted && !session.victimLaunched
                && session.definition.family() != Family.DRAGON_RUSH
                && !ChampionsWave2UltimateChoreography.movesVictim(
                        session.definition.family(), elapsed)
                && !ChampionsWave3UltimateChoreography.movesVictim(
                        session.definition.family(), elapsed)) {
            if (ChampionsWave3UltimateChoreography.isWave3(session.definition.family())) {
                freezeAndFaceDirection(victim, session.victimPose.position,
                        ChampionsUltimateDefinition.relative(Vec3.f_82478_, sceneAxis(session),
                                ChampionsWave3UltimateChoreography.victimDirection(
                                        session.definition.family(), elapsed)));
            } else {
                freezeAndFace(victim, session.victimPose.position, attacker);
            }
        }
        // Read before the execution ticks, so teleport() can report where the attacker jumped
        // from.
        Vec3 previousAttacker = attacker.m_20182_();
        session.authoredExecution.tick(elapsed, new ChampionsAuthoredUltimateExecution.Host() {
            // The scene stays active while the attacker lives and either the victim lives, the
            // impact is committed, or the victim died during authorized contact.
            @Override
            public boolean active() {
                return !session.closed && attacker.m_6084_()
                        && (victim.m_6084_() || session.impactCommitted
                                || session.victimKilledDuringAuthorizedContact);
            }

            @Override
            public boolean moveVictim(Vec3 desired) {
                // A dead victim is not moved, but the step still counts as done, so the
                // choreography does not cancel over it.
                if (!victim.m_6084_()) {
                    return true;
                }
                Vec3 reachable = safeOpeningMove(
                        session.level, victim, victim.m_20182_(), desired);
                // A victim move that ends more than 0.05 blocks short reports failure to the
                // execution.
                if (reachable.m_82557_(desired) > 0.0025D) {
                    return false;
                }
                if (ChampionsWave2UltimateChoreography.isWave2(
                        session.definition.family())) {
                    freezeAndFaceDirection(victim, reachable,
                            ChampionsUltimateDefinition.relative(Vec3.f_82478_,
                                    sceneAxis(session),
                                    ChampionsWave2UltimateChoreography.victimDirection(
                                            session.definition.family(), elapsed)));
                } else if (ChampionsWave3UltimateChoreography.isWave3(
                        session.definition.family())) {
                    freezeAndFaceDirection(victim, reachable,
                            ChampionsUltimateDefinition.relative(Vec3.f_82478_,
                                    sceneAxis(session),
                                    ChampionsWave3UltimateChoreography.victimDirection(
                                            session.definition.family(), elapsed)));
                } else {
                    freezeAndFace(victim, reachable, attacker);
                }
                return true;
            }

            @Override
            public void teleport() {
                // The serial is bumped so clients can tell a new teleport from the last one.
                // INSTANT_RUSH teleports play no sound.
                session.teleportFrom = previousAttacker;
                session.teleportSerial++;
                if (session.definition.family()
                        != Family.INSTANT_RUSH) {
                    session.level.m_5594_(null, attacker.m_20183_(),
                            MainSounds.TP_SHORT.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
                }
                broadcast(session, true, elapsed);
            }

            @Override
            public boolean moveAttacker(Vec3 desired) {
                Vec3 reachable;
                // Teleport steps of wave-2 and wave-3 families jump straight to the destination,
                // so only the destination box is checked. Every other move is swept with
                // safeOpeningMove.
                if ((ChampionsWave2UltimateChoreography.isWave2(
                        session.definition.family())
                        || ChampionsWave3UltimateChoreography.isWave3(
                                session.definition.family()))
                        && session.authoredExecution.isTeleportStep()) {
                    AABB destination = attacker.m_20191_()
                            .m_82383_(desired.m_82546_(attacker.m_20182_()));
                    if (!ChampionsCinematicService.loadedAndInBounds(
                            session.level, destination)
                            || session.level.m_186434_(attacker, destination)
                            .iterator().hasNext()) {
                        return false;
                    }
                    reachable = desired;
                } else {
                    reachable = safeOpeningMove(
                            session.level, attacker, attacker.m_20182_(), desired);
                }
                if (reachable.m_82557_(desired) > 0.0025D) {
                    return false;
                }
                // lastSafeAttackerPosition is updated only after a move succeeds, so a failed move
                // keeps the previous safe point.
                session.lastSafeAttackerPosition = reachable;
                if (ChampionsWave2UltimateChoreography.isWave2(
                        session.definition.family())
                        || ChampionsWave3UltimateChoreography.isWave3(
                                session.definition.family())) {
                    ChampionsCinematicService.freezeAndFaceDirection(
                            attacker, reachable, session.authoredExecution.forwardAxis());
                } else if (session.definition.family() == Family.DRAGON_RUSH) {
                    ChampionsCinematicService.freezeAndFaceDirection(
                            attacker, reachable, session.authoredExecution.forwardAxis());
                } else {
                    ChampionsCinematicService.freezeAndFace(attacker, reachable, victim);
                }
                return true;
            }

            @Override
            public boolean damage(BigDecimal amount, boolean strike) {
                return damage(amount, strike, false);
            }

            @Override
            public boolean damage(BigDecimal amount, boolean strike,
                    boolean suppressKnockback) {
                return damage(amount, strike ? DamageKind.STRIKE : DamageKind.KI,
                        suppressKnockback);
            }

            @Override
            public boolean damage(BigDecimal amount, DamageKind kind,
                    boolean suppressKnockback) {
                // Synthetic targets and previews report a hit without dealing damage. A blocked
                // line between the two box centres is checked first, though, so previews still
                // show obstructions.
                if (!active()) {
                    return false;
                }
                if (session.syntheticTarget) {
                    return true;
                }
                Vec3 from = attacker.m_20191_().m_82399_();
                Vec3 to = victim.m_20191_().m_82399_();
                if (session.level.m_45547_(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker))
                        .m_6662_() != HitResult.Type.MISS) {
                    return false;
                }
                if (session.preview) {
                    return true;
                }
                boolean strike = kind == DamageKind.STRIKE;
                DamageSource source = strike ? MainDamageTypes.strikeAttack(
                        session.level, attacker, session.attack.getId())
                        : MainDamageTypes.kiblast(session.level, attacker, attacker);
                // Damage goes through ChampionsCombatDamageGateway with the permit in place. The
                // previous permit is restored rather than cleared, so an outer hit stays
                // authorized.
                AuthoredImpactPermit previous = AUTHORED_IMPACT_PERMIT.get();
                AUTHORED_IMPACT_PERMIT.set(new AuthoredImpactPermit(session, source));
                Vec3 motionBefore = victim.m_20184_();
                boolean impulseBefore = victim.f_19812_;
                try {
                    return ChampionsCombatDamageGateway.hurt(attacker, victim, amount,
                            true, strike ? "STRIKE" : "KI", BigDecimal.ZERO, source);
                } finally {
                    // With suppressKnockback, the victim's motion and its flag are written back,
                    // undoing any knockback the hurt call applied.
                    if (suppressKnockback) {
                        victim.m_20256_(motionBefore);
                        victim.f_19812_ = impulseBefore;
                        victim.f_19864_ = true;
                    }
                    if (previous == null) {
                        AUTHORED_IMPACT_PERMIT.remove();
                    } else {
                        AUTHORED_IMPACT_PERMIT.set(previous);
                    }
                }
            }

            @Override
            public void phase(String phase) {
                ChampionsCinematicService.setPhase(server, session, phase, elapsed);
            }

            @Override
            public void climax() {
                climax(true);
            }

            // Marks the impact once. damageAccepted false gives a visual-only impact, which is
            // logged. A fresh spirit bomb impact spawns its explosion, and a fresh accepted impact
            // on a living, real victim launches it, except for DRAGON_RUSH.
            @Override
            public void climax(boolean damageAccepted) {
                if (session.closed) {
                    return;
                }
                boolean freshImpact = !session.impactCommitted;
                session.impactApplied = damageAccepted;
                session.impactCommitted = true;
                if (!damageAccepted) {
                    LOGGER.info("Ultimate visual impact without damage session={} "
                            + "attack={} elapsed={}", session.id,
                            session.definition.id(), elapsed);
                }
                if (freshImpact && session.definition.family() == Family.SPIRIT_BOMB) {
                    spawnSpiritBombFinalizer(session, victim);
                }
                if (freshImpact && damageAccepted && victim.m_6084_()
                        && !session.syntheticTarget
                        && session.definition.family()
                                != Family.DRAGON_RUSH) {
                    launchVictim(session, attacker, victim);
                }
                setPhase(server, session, "IMPACT", elapsed);
            }

            @Override
            public void recover() {
                releaseCombat(session);
            }

            @Override
            public void cancel(String reason) {
                finish(server, session, false, reason);
            }
        });
        // Authored sessions broadcast on even runtime steps unless the step ended them.
        if (!session.closed && runtime % 2 == 0) {
            broadcast(session, true, elapsed);
        }
    }

    /**
     * Spawns the explosion visual at the victim's box centre, with its sound and particles. Called
     * only on the first impact of a spirit bomb session.
     */
    private static void spawnSpiritBombFinalizer(
            Session session, LivingEntity victim) {
        if (session == null || victim == null || session.level.m_5776_()) {
            return;
        }
        Vec3 center = victim.m_20191_().m_82399_();
        KiExplosionVisualEntity explosion = new KiExplosionVisualEntity(
                MainEntities.KI_EXPLOSION_VISUAL.get(), session.level);
        explosion.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        explosion.setupExplosion(0xA8FFFF, 0x38CDFF, 0xFFFFFF, 6.8F);
        session.level.m_7967_(explosion);
        session.level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                MainSounds.KI_EXPLOSION_IMPACT.get(), SoundSource.HOSTILE, 1.25F, 0.6F);
        session.level.m_8767_(MainParticles.KI_EXPLOSION.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, 0, 7.0D, 0.0D, 0.0D, 1.0D);
        session.level.m_8767_(MainParticles.KI_EXPLOSION_SPLASH.get(), center.f_82479_,
                center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Repeated names are ignored, so the engine and clients hear only about real phase changes,
     * each with a freshly computed expiry.
     */
    private static void setPhase(MinecraftServer server, Session session, String phase, int elapsed) {
        if (phase.equals(session.phase)) {
            return;
        }
        session.phase = phase;
        ChampionsCombatEngine.phase(server, session.id, phase, expiresAt(session));
        broadcast(session, true, elapsed);
    }

    /**
     * Under real-time pacing the expiry must cover the remaining runtime: ceil(paced duration) −
     * runtime is added to the level clock, and 20 ticks of slack are added when that passes the
     * authored expiry. With paced duration 300, runtime 100 and clock 5000, need is 5200, giving
     * 5220 when above base.
     */
    private static long expiresAt(Session session) {
        long base = session.definition.expiresAt(session.startedAt);
        if (ChampionsUltimateRealTime.enabled() && session.runtime >= 0L) {
            long remaining = (long) Math.ceil(ChampionsUltimatePacing.runtime(
                    session.definition.family(), session.definition.timeline().duration()))
                    - session.runtime;
            long need = session.level.m_46467_() + Math.max(0L, remaining);
            return need > base ? need + 20L : base;
        }
        return base;
    }

    /**
     * Only ever moves the engine expiry later; an equal or earlier value is ignored.
     */
    private static void extendEngineExpiry(Session session) {
        long expires = expiresAt(session);
        if (expires <= session.engineExpiry)
            return;
        session.engineExpiry = expires;
        ChampionsCombatEngine.extendExpiry(session.id, expires);
    }

    /**
     * Ends a session once, in this order: local cleanup, then capture protection for a completed
     * scene whose combat was not released, then telling the engine complete or cancel. Without an
     * engine entry the leases are released directly.
     */
    private static void finish(MinecraftServer server, Session session, boolean completed, String reason) {
        if (session == null || session.closed) {
            return;
        }
        cleanup(session, reason);
        if (completed && !session.combatReleased) {
            applySuccessfulExit(server, session);
        }
        if (ChampionsCombatEngine.byId(session.id) != null) {
            if (completed) {
                ChampionsCombatEngine.complete(server, session.id, reason);
            } else {
                ChampionsCombatEngine.cancel(server, session.id, reason);
            }
        } else {
            ChampionsCombatCoordinator.releaseSession(session.id);
        }
    }

    /**
     * Callback handed to the engine. When the engine ends a session it runs only the local
     * cleanup, since the engine already has the result.
     */
    private static void cleanupFromEngine(UUID sessionId, String reason) {
        Session session = SESSIONS.get(sessionId);
        if (session != null && !session.closed) {
            cleanup(session, reason);
        }
    }

    // Each cleanup phase is guarded on its own, so one failing step does not stop the rest.
    private static void cleanup(Session session, String reason) {
        LOGGER.info("Ultimate ended session={} attack={} reason={} elapsed={} "
                + "runtime={} impact={} damage={}", session.id, session.definition.id(),
                reason, session.level.m_46467_() - session.startedAt, session.runtime,
                session.impactCommitted, session.impactApplied);
        // closed is set first, so re-entrant calls from the steps below, and the tick loop, see
        // the session as over.
        session.closed = true;
        SESSIONS.remove(session.id, session);
        BY_PARTICIPANT.remove(session.attackerId, session.id);
        BY_PARTICIPANT.remove(session.victimId, session.id);
        COST_RESERVATIONS.remove(session.attackerId, session.reservation);
        LivingEntity attacker = resolveParticipant(
                session, session.attackerId, resolveAttacker(session));
        LivingEntity victim = resolveParticipant(
                session, session.victimId, resolveVictim(session));
        // A refundable end, as ChampionsCinematicFailurePolicy judges it from the reason, whether
        // the wave fired and whether the impact applied, returns the confirmation energy and sets
        // the 60-tick cooldown, but only for a living attacker in the session's level. The meter
        // hold is released in every case.
        cleanupStep(session.id, () -> {
            if (attacker instanceof ServerPlayer player
                    && session.reservation != null) {
                if (ChampionsCinematicFailurePolicy.refundable(reason,
                        session.waveFired, session.impactApplied)
                        && player.m_6084_() && player.m_9236_() == session.level) {
                    session.reservation.refundConfirmation(player);
                    dataSetCinematicCooldown(player, session.attack,
                            FAILED_ATTEMPT_COOLDOWN_TICKS);
                }
                session.reservation.refundEntry(player);
            }
        });
        // Bodies already released by releaseCombat are left alone here.
        if (!session.combatReleased) {
            cleanupStep(session.id, () -> restoreFlags(attacker, session.attackerPose));
            cleanupStep(session.id, () -> restoreFlags(session.victimEntity, session.victimPose));
            if (attacker != null && attacker.m_9236_() == session.level && attacker.m_6084_()) {
                cleanupStep(session.id,
                        () -> releaseMovement(attacker, session.attackerPose));
            }
            // A launched victim keeps its knockback motion.
            if (!session.victimLaunched && victim != null
                    && victim.m_9236_() == session.level && victim.m_6084_()) {
                cleanupStep(session.id,
                        () -> releaseMovement(victim, session.victimPose));
            }
            cleanupStep(session.id, () -> clearCharge(attacker));
            if (attacker != null) {
                cleanupStep(session.id, () -> NetworkHandler.sendToTrackingEntityAndSelf(
                        new TechniqueChargeSyncS2C(attacker.m_19879_(), 0.0F, false), attacker));
            }
        }
        cleanupStep(session.id, () -> {
            if (session.wave != null && !session.wave.m_213877_()) {
                session.wave.m_146870_();
            }
        });
        // The inactive broadcast tells clients to stop the scene. It is sent even after
        // releaseCombat.
        cleanupStep(session.id, () -> broadcast(session, false,
                session.definition.timeline().duration()));
        cleanupStep(session.id, () -> restoreSenzuCooldown(
                attacker, session.attackerSenzuCooldown));
        if (victim instanceof ServerPlayer player) {
            cleanupStep(session.id, () -> restoreSenzuCooldown(
                    player, session.victimSenzuCooldown));
        }
        if (session.syntheticTarget && victim != null && !victim.m_213877_()) {
            cleanupStep(session.id, victim::m_146870_);
        }
    }

    /**
     * Wraps one cleanup action so a failure is logged and the remaining actions still run.
     */
    private static void cleanupStep(UUID sessionId, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            LOGGER.error("Cinematic cleanup step failed {}", sessionId, failure);
        }
    }

    /**
     * Gives a living, real victim capture protection, using the real-time clock or the level clock
     * with the matching UltimatePvpServico duration, so the next ultimate cannot grab it at once.
     */
    private static void applySuccessfulExit(MinecraftServer server, Session session) {
        if (server == null || session == null) {
            return;
        }
        resolveAttacker(session);
        LivingEntity victim = resolveVictim(session);
        if (!session.syntheticTarget && victim != null && victim.m_9236_() == session.level
                && victim.m_6084_()) {
            CINEMATIC_CAPTURE_PROTECTION.put(victim.m_20148_(),
                    ChampionsUltimateRealTime.enabled()
                            ? ChampionsCombatClock.ticks()
                                    + UltimatePvpServico.protecaoCapturaReal(victim)
                            : session.level.m_46467_()
                                    + UltimatePvpServico.protecaoCaptura(victim));
        }
    }

    /**
     * Frees both bodies at recovery, before the timeline ends. Flags and motion are restored, the
     * wave is removed, participant links are dropped and the engine entry is completed, while the
     * session keeps ticking until its timeline ends. The guard above makes it run only once.
     */
    private static void releaseCombat(Session session) {
        if (session.combatReleased) {
            return;
        }
        LivingEntity attacker = resolveAttacker(session);
        LivingEntity victim = resolveVictim(session);
        restoreFlags(attacker, session.attackerPose);
        restoreFlags(victim, session.victimPose);
        releaseMovement(attacker, session.attackerPose);
        if (!session.victimLaunched) {
            releaseMovement(victim, session.victimPose);
        }
        clearCharge(attacker);
        if (session.wave != null && !session.wave.m_213877_()) {
            session.wave.m_146870_();
        }
        BY_PARTICIPANT.remove(session.attackerId, session.id);
        BY_PARTICIPANT.remove(session.victimId, session.id);
        session.combatReleased = true;
        ChampionsCombatEngine.complete(session.level.m_7654_(), session.id, "attack_complete");
        ChampionsCombatCoordinator.releaseSession(session.id);
        applySuccessfulExit(session.level.m_7654_(), session);
    }

    /**
     * The impulse is the unit vector from the attacker's centre to the victim's centre scaled by
     * 1.65, plus 0.28 upward; straight along +X that is (1.65, 0.28, 0). Player victims also get a
     * motion packet, and non-players are tracked by ChampionsUltimateLaunch.
     */
    private static void launchVictim(Session session, LivingEntity attacker, LivingEntity victim) {
        session.victimLaunched = true;
        restoreFlags(victim, session.victimPose);
        setPhase(session.level.m_7654_(), session, "IMPACT",
                ChampionsUltimateRealTime.enabled() ? session.elapsed
                        : (int) ChampionsUltimatePacing.authored(session.definition.family(),
                                session.level.m_46467_() - session.startedAt));
        Vec3 direction = victim.m_20191_().m_82399_().m_82546_(
                attacker.m_20191_().m_82399_()).m_82541_();
        Vec3 impulse = direction.m_82490_(1.65D).m_82520_(0.0D, 0.28D, 0.0D);
        KnockbackHelper.apply(victim, impulse);
        victim.m_183634_();
        victim.f_19812_ = true;
        victim.f_19864_ = true;
        if (victim instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
        ChampionsCombatService.applyControlRecovery(
                victim, recoveryTicks(12));
        if (!(victim instanceof Player)) {
            ChampionsUltimateLaunch.track(victim);
        }
    }

    /**
     * Clears every charge field in the stats and tells clients to stop the ki animation. An entity
     * without stats still gets the packet.
     */
    private static void clearCharge(LivingEntity player) {
        if (player == null) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            stats.getTechniques().clearTechniqueCharge();
            stats.getStatus().setChargingKi(false);
            stats.getStatus().setActionCharging(false);
            stats.getResources().setActionCharge(0);
        });
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0), player);
    }

    /**
     * Remaining senzu cooldown in ticks: the value read for the senzu item times the configured
     * duration, rounded up and never below 1 while active. 0.25 with a 400-tick duration gives
     * 100.
     */
    private static int senzuCooldownRemaining(ServerPlayer player) {
        if (player == null || !player.m_36335_().m_41519_(MainItems.SENZU_BEAN.get())) {
            return 0;
        }
        int duration = ConfigManager.getServerConfig().getGameplay().getSenzuCooldownTicks();
        return Math.max(1, Mth.m_14167_(player.m_36335_().m_41521_(
                MainItems.SENZU_BEAN.get(), 0.0F) * duration));
    }

    /**
     * Writes the recorded value back only when it was positive, so a player with no cooldown at
     * the start is left alone.
     */
    private static void restoreSenzuCooldown(LivingEntity entity, int remaining) {
        if (entity instanceof ServerPlayer player && remaining > 0) {
            player.m_36335_().m_41524_(MainItems.SENZU_BEAN.get(), remaining);
        }
    }

    // A failing scene check counts as not owning the body.
    private static boolean fightSceneOwnsBody(LivingEntity entity) {
        try {
            return HeavyCine.active(entity) || ZanzokenDefense.active(entity);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Defence test used by startNpcUltimate. A null victim, either entity check, the counter field
     * above 10, a body owned by a fight scene, a busy saga NPC, or blocking stats all count as
     * defended.
     */
    private static boolean openingDefenseActive(LivingEntity victim) {
        if (victim == null || victim.m_20147_() || victim.m_21254_()
                || victim.f_19802_ > 10) {
            return true;
        }
        if (fightSceneOwnsBody(victim)) {
            return true;
        }
        if (victim instanceof DBSagasEntity npc
                && (npc.isTransforming() || npc.isZanzoken() || npc.isEvading()
                        || npc.isComboing())) {
            return true;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, victim)
                .map(stats -> stats.getStatus().isBlocking())
                .orElse(false);
    }

    /**
     * Refuses a null target, the first entity check, players with the ability flag read here,
     * bodies owned by a fight scene, and saga NPCs that are transforming, in zanzoken, evading or
     * comboing.
     */
    private static boolean ultimateTargetUntouchable(LivingEntity victim) {
        if (victim == null || victim.m_20147_()) {
            return true;
        }
        if (victim instanceof Player player && player.m_150110_().f_35934_) {
            return true;
        }
        if (fightSceneOwnsBody(victim)) {
            return true;
        }
        return victim instanceof DBSagasEntity npc && (npc.isTransforming()
                || npc.isZanzoken() || npc.isEvading() || npc.isComboing());
    }

    public static boolean ultimateCaptureProtected(LivingEntity entity) {
        return isCaptureProtected(entity);
    }

    /**
     * Wider busy test for other systems. True when the body is untouchable, protected, in any
     * cinematic stage, in a finisher or pursuit (failures there are ignored), or holds a lease
     * that cannot yield.
     */
    public static boolean ultimateBusyBody(LivingEntity entity) {
        if (entity == null || ultimateTargetUntouchable(entity)
                || isCaptureProtected(entity) || activeSession(entity.m_20148_()) != null
                || OPENING_CLASHES.containsKey(entity.m_20148_())
                || OPENINGS.containsKey(entity.m_20148_())) {
            return true;
        }
        try {
            if (FinisherService.active(entity) || PursuitIntercept.active(entity)) {
                return true;
            }
        } catch (RuntimeException ignored) {
        }
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(entity.m_20148_());
        return lease != null && !ChampionsHybridNpcService.canYieldToCinematic(entity);
    }

    private static boolean ultimateArmoredOpening(Entity entity) {
        // A player still declaring stays hittable; clashes and sessions are not.
        return entity != null && OPENINGS.containsKey(entity.m_20148_())
                && !OPENING_CLASHES.containsKey(entity.m_20148_())
                && activeSession(entity.m_20148_()) == null;
    }

    /**
     * Builds the reservation without touching energy. Players who pass the first check pay
     * nothing. Exact-health players need a positive BigDecimal total they can afford. Others use
     * float math with a 0.0001 tolerance, so energy short of the cost by less than that still
     * covers it. A negative or non-finite modifier, or any runtime failure, gives null.
     */
    private static CostReservation createCostReservation(
            ServerPlayer player, StatsData stats, KiAttackData attack) {
        if (player.m_7500_()) {
            return new CostReservation(false, BigDecimal.ZERO, 0.0f);
        }
        double modifier = stats.getKiAttackCostModifier();
        if (!Double.isFinite(modifier) || modifier < 0.0D) {
            return null;
        }
        try {
            if (ChampionsExactHealthService.isExact(player)) {
                BigDecimal total = ExactNumericPolicy.normalizeComputedDecimal(
                        attack.getCalculatedCostExact(stats)
                                .multiply(BigDecimal.valueOf(TOTAL_COST_MULTIPLIER))
                                .multiply(BigDecimal.valueOf(modifier)));
                return total.signum() > 0
                        && stats.getResources().getCurrentEnergyExact().compareTo(total) >= 0
                                ? new CostReservation(true, total, 0.0f)
                                : null;
            }
            double calculated = attack.getCalculatedCost(stats)
                    * TOTAL_COST_MULTIPLIER * modifier;
            float total = (float) calculated;
            if (!Double.isFinite(calculated) || !Float.isFinite(total)
                    || total <= 0.0f
                    || stats.getResources().getCurrentEnergy() + 0.0001f < total) {
                return null;
            }
            return new CostReservation(false, BigDecimal.ZERO, total);
        } catch (RuntimeException invalidCost) {
            return null;
        }
    }

    /**
     * Rounds half up to a plain whole number for logs; null prints '0'.
     */
    private static String whole(BigDecimal value) {
        return value == null ? "0"
                : value.setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Insertion order keeps the attacker first, and the engine receives each participant's role.
     */
    private static Map<UUID, String> participants(LivingEntity attacker, LivingEntity victim) {
        Map<UUID, String> result = new LinkedHashMap<>();
        result.put(attacker.m_20148_(), "ATTACKER");
        result.put(victim.m_20148_(), "VICTIM");
        return result;
    }

    private static LivingEntity resolveAttacker(Session session) {
        Entity entity = session.level.m_8791_(session.attackerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Falls back to the server's player list when the UUID is not found in the session's level, so
     * cleanup can still settle a player who left it.
     */
    private static LivingEntity resolveParticipant(
            Session session, UUID id, LivingEntity inLevel) {
        if (inLevel == null && id != null && session.level.m_7654_() != null) {
            return session.level.m_7654_().m_6846_().m_11259_(id);
        }
        return inLevel;
    }

    /**
     * NPC counterpart of beginOpening, with no declaration stage. After the target and range
     * checks, mob and victim are leased together and the session starts at once with the given
     * damage and cooldown. It has no stats, reservation or attacker senzu record, so cleanup
     * refunds nothing.
     */
    public static boolean startNpcUltimate(
            Mob attacker, LivingEntity victim, KiAttackData attack,
            BigDecimal damage, int cooldown) {
        if (!ChampionsRegionApi.isCombatAllowed(attacker, victim)) {
            return false;
        }
        if (attacker == null || victim == null || attack == null
                || damage == null || damage.signum() <= 0
                || !(attacker.m_9236_() instanceof ServerLevel level)
                || !isEnabled()
                || !ConfigManager.getCombatConfig().getChampionsCombat()
                        .npcAbilitiesEnabled()
                || !ChampionsUltimateAttacks.isUltimate(attack)
                || !attacker.m_6084_() || attacker.m_21525_()
                || !victim.m_6084_() || victim.m_5833_() || victim.m_20147_()
                || victim instanceof Player player
                && player.m_150110_().f_35934_
                || attacker == victim || attacker.m_9236_() != victim.m_9236_()
                || attacker.m_7307_(victim) || attacker.m_20159_()
                || attacker.m_20160_() || victim.m_20159_() || victim.m_20160_()
                || !attacker.m_142582_(victim)
                || !ChampionsInstanceService.canInteract(attacker, victim)
                || openingDefenseActive(victim)
                || isCaptureProtected(victim)
                || activeSession(attacker.m_20148_()) != null
                || activeSession(victim.m_20148_()) != null) {
            return false;
        }
        ChampionsUltimateDefinition definition =
                ChampionsUltimateAttacks.definition(attack.getId());
        if (attacker.m_20270_(victim) > definition.maxRange()) {
            return false;
        }
        Vec3 anchor =
                ChampionsCinematicPositioning.approach(level, attacker, victim);
        // The anchor is required for every family; only non-beam families also dry-run their path.
        if (anchor == null || definition.family() != Family.BEAM
                && !authoredSpaceAvailable(level, attacker, victim, definition)) {
            return false;
        }
        UUID id = UUID.randomUUID();
        // Both bodies are leased in one call, so the NPC start cannot end up holding only one of
        // them.
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(attacker.m_20148_(), victim.m_20148_()),
                ChampionsCombatCoordinator.State.CINEMATIC_SKILL, id)) {
            return false;
        }
        Vec3 relative = attacker.m_20182_().m_82546_(victim.m_20182_());
        Session session = new Session(id, level, attacker.m_20148_(),
                victim.m_20148_(), level.m_46467_(), PoseSnapshot.capture(attacker),
                PoseSnapshot.capture(victim), Math.atan2(relative.f_82481_, relative.f_82479_),
                damage, cooldown, attack, null, null, null);
        session.victimEntity = victim;
        session.contactPosition = anchor;
        session.lastSafeAttackerPosition = anchor;
        session.teleportFrom = attacker.m_20182_();
        session.victimSenzuCooldown = victim instanceof ServerPlayer player
                ? senzuCooldownRemaining(player) : 0;
        SESSIONS.put(id, session);
        BY_PARTICIPANT.put(attacker.m_20148_(), id);
        BY_PARTICIPANT.put(victim.m_20148_(), id);
        try {
            // Unlike the player path, the cooldown end goes straight into begin. If begin refuses,
            // or runs cleanup, the session ends.
            if (!ChampionsCombatEngine.begin(level.m_7654_(), id,
                    "dragonminez:" + definition.id(), "IMPACT_INTRO",
                    participants(attacker, victim), victim.m_20148_(),
                    session.startedAt, definition.expiresAt(session.startedAt),
                    session.startedAt + cooldown,
                    reason -> cleanupFromEngine(id, reason)) || session.closed) {
                finish(level.m_7654_(), session, false, "session_rejected");
                return false;
            }
            prepareEntity(attacker);
            prepareEntity(victim);
            freezeAndFace(attacker, anchor, victim);
            freezeAndFace(victim, victim.m_20182_(), attacker);
            broadcast(session, true, 0);
            return true;
        } catch (RuntimeException failure) {
            finish(level.m_7654_(), session, false, "npc_start_exception");
            LOGGER.error("NPC cinematic start failed {}", id, failure);
            return false;
        }
    }

    /**
     * After the impact, a victim no longer in the level, such as a killed one, still resolves from
     * the stored reference, so later steps and broadcasts keep working.
     */
    private static LivingEntity resolveVictim(Session session) {
        Entity entity = session.level.m_8791_(session.victimId);
        return entity instanceof LivingEntity living ? living
                : session.impactCommitted ? session.victimEntity : null;
    }

    /**
     * Stale participant links are pruned here: a link whose session is gone is removed on lookup.
     */
    private static Session activeSession(UUID entityId) {
        UUID sessionId = entityId == null ? null : BY_PARTICIPANT.get(entityId);
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null && entityId != null) {
            BY_PARTICIPANT.remove(entityId, sessionId);
        }
        return session;
    }

    /**
     * Converts a tick count to server ticks under real-time pacing; otherwise returns it
     * unchanged.
     */
    private static int recoveryTicks(int ticks) {
        return ChampionsUltimateRealTime.enabled()
                ? ChampionsUltimateRealTime.toServerTicks(ticks) : ticks;
    }

    /**
     * Protection is measured on the combat clock under real-time pacing and on the level clock
     * otherwise. applySuccessfulExit writes expiries on the same clock.
     */
    private static long protectionClock(Level level) {
        return ChampionsUltimateRealTime.enabled()
                ? ChampionsCombatClock.ticks() : level.m_46467_();
    }

    /**
     * Expired entries are removed on read. The two-argument remove leaves alone an entry that was
     * rewritten in the meantime.
     */
    private static boolean isCaptureProtected(LivingEntity player) {
        if (player == null) {
            return false;
        }
        Long until = CINEMATIC_CAPTURE_PROTECTION.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        if (until <= protectionClock(player.m_9236_())) {
            CINEMATIC_CAPTURE_PROTECTION.remove(player.m_20148_(), until);
            return false;
        }
        return true;
    }

    /**
     * Builds a charge wave that is not yet firing, with exact damage resolved for the victim,
     * block destruction off, no homing, and a long life so only the session ends it. Does nothing
     * if a wave already exists or the attacker is in another level.
     */
    private static void createChargeWave(Session session, LivingEntity attacker) {
        if (session == null || attacker == null || session.wave != null
                || attacker.m_9236_() != session.level) {
            return;
        }
        float damage = ExactNumericPolicy.toFloatSaturated(session.damage);
        KiWaveEntity wave = new KiWaveEntity(session.level, attacker);
        wave.setupKiHamePlayer(attacker, damage, session.attack.getSpeed(), session.attack.getSize());
        wave.setKiType(session.attack.getKiType().ordinal());
        wave.setTechniqueId(session.attack.getId());
        wave.setArmorPenetration(session.attack.getArmorPenetration());
        wave.setHeal(session.attack.getEffectiveUtility() == Utility.HEAL);
        wave.setKiDamage(damage);
        wave.setTargetResolvedKiDamageExact(session.damage, resolveVictim(session));
        wave.setFiring(false);
        wave.setMaxLife(99999);
        wave.setBlockDestructionEnabled(false);
        wave.setHomingTarget(-1);
        session.wave = wave;
        session.waveSize = Math.max(0.1F, session.attack.getSize());
        if (!session.level.m_7967_(wave)) {
            // The charge step sees the missing wave and ends the session.
            wave.m_146870_();
            session.wave = null;
        }
    }

    /**
     * Moves a beam attacker at a TELEPORT cue. An authored 'teleport' vector relative to the
     * victim wins; otherwise orbit candidates are built for step index % count + 1, with the last
     * cue using the full count. Each candidate is tried at lifts 0, 0.5, 1 and 1.5. If none is
     * safe, the attacker stays at its last safe point, and the session ends only if its current
     * spot is unsafe too.
     */
    private static void advanceOrbit(MinecraftServer server, Session session, LivingEntity attacker,
            LivingEntity victim, Cue cue) {
        ServerLevel level = session.level;
        int step = cue.index() % ChampionsCinematicTimeline.teleportCount() + 1;
        boolean last = session.definition.timeline().cues().stream()
                .noneMatch(candidate -> candidate.kind() == Kind.TELEPORT
                        && candidate.tick() > cue.tick());
        Vec3 desired = null;
        boolean airborne = true;
        Vec3 authored = session.definition.timeline().sampleVector("teleport", cue.tick(), null);
        List<Vec3> candidates = authored == null
                ? ChampionsCinematicGeometry.orbitCandidates(victim.m_20182_(), session.startAngle,
                        last ? ChampionsCinematicTimeline.teleportCount() : step, attacker.m_20205_(),
                        victim.m_20205_(), airborne)
                : List.of(ChampionsUltimateDefinition.relative(victim.m_20182_(),
                        new Vec3(Math.cos(session.startAngle), 0.0,
                                Math.sin(session.startAngle)), authored));
        for (Vec3 candidate : candidates) {
            for (double lift : new double[] { 0.0, 0.5, 1.0, 1.5 }) {
                Vec3 raised = candidate.m_82520_(0.0, lift, 0.0);
                if (ChampionsCinematicPositioning.safe(level, attacker, victim, raised, false)) {
                    desired = raised;
                    break;
                }
            }
            if (desired != null) {
                break;
            }
        }
        if (desired != null) {
            float cueVolume = last ? 1.0F : 0.62F;
            float cuePitch = last ? 0.92F : 1.0F;
            level.m_5594_(null, attacker.m_20183_(), MainSounds.TP_SHORT.get(),
                    SoundSource.PLAYERS, cueVolume, cuePitch);
            session.teleportFrom = attacker.m_20182_();
            session.teleportSerial++;
            place(attacker, desired, facingAt(attacker, desired, victim.m_146892_()));
            session.lastSafeAttackerPosition = desired;
        } else if (session.lastSafeAttackerPosition != null
                && safePlacement(level, attacker, session.lastSafeAttackerPosition)) {
            freezeAndFace(attacker, session.lastSafeAttackerPosition, victim);
        } else if (!safePlacement(level, attacker, attacker.m_20182_())) {
            finish(server, session, false, "no_safe_anchor");
        }
    }

    /**
     * Safe means finite coordinates and a loaded, in-bounds box with no collisions at the target
     * position.
     */
    private static boolean safePlacement(ServerLevel level, LivingEntity entity, Vec3 position) {
        if (position == null || !Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)) {
            return false;
        }
        AABB moved = entity.m_20191_().m_82383_(position.m_82546_(entity.m_20182_()));
        return loadedAndInBounds(level, moved) && level.m_45756_(entity, moved);
    }

    /**
     * The box must lie between the level's vertical limits, inside the world border, and over
     * loaded chunks at both corners.
     */
    private static boolean loadedAndInBounds(ServerLevel level, AABB moved) {
        return moved.f_82289_ >= level.m_141937_() && moved.f_82292_ <= level.m_151558_()
                && level.m_6857_().m_61935_(moved)
                && level.m_46832_(
                        BlockPos.m_274561_(moved.f_82288_, moved.f_82289_, moved.f_82290_),
                        BlockPos.m_274561_(moved.f_82291_, moved.f_82292_, moved.f_82293_));
    }

    /**
     * Cancels any pending IT capture, stops mob navigation and AI, and zeroes motion with gravity
     * off, so the scene owns the body until restoreFlags.
     */
    private static void prepareEntity(LivingEntity player) {
        CombatITService.cancelForCapture(player);
        if (player instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        player.m_20242_(true);
        player.f_19794_ = false;
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Positions the entity, rotates it toward the target's eyes and zeroes its motion on every
     * call. Connected players get a teleport packet only when the move is more than 1e-4 blocks
     * (1e-8 squared), so a player held still is not sent a packet every tick.
     */
    private static void freezeAndFace(LivingEntity player, Vec3 position, LivingEntity target) {
        float[] rotation = target == null ? new float[] { player.m_146908_(), player.m_146909_() }
                : facingAt(player, position, target.m_146892_());
        if (player instanceof ServerPlayer connected
                && player.m_20182_().m_82557_(position) > 1.0E-8) {
            connected.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_,
                    rotation[0], rotation[1]);
        }
        player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        player.m_146922_(rotation[0]);
        player.m_5616_(rotation[0]);
        player.m_5618_(rotation[0]);
        player.m_146926_(rotation[1]);
        player.f_19859_ = rotation[0];
        player.f_19860_ = rotation[1];
        player.f_20886_ = rotation[0];
        player.f_20884_ = rotation[0];
        player.m_20256_(Vec3.f_82478_);
        player.m_20242_(true);
        player.f_19794_ = false;
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Moves the attacker through CombatTeleport, falling back to a plain position
     * set, and turns it toward the target.
     */
    public static void moveRush(
            ServerPlayer player, Vec3 position, LivingEntity target) {
        float[] rotation = target == null
                ? new float[] { player.m_146908_(), player.m_146909_() }
                : facingAt(player, position, target.m_146892_());
        // A move through CombatTeleport is tried first; when it refuses, the position is set
        // directly.
        if (player.m_20182_().m_82557_(position) > 1.0E-8
                && !CombatTeleport.move(player, position.f_82479_, position.f_82480_, position.f_82481_)) {
            player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        }
        player.m_146922_(rotation[0]);
        player.m_5616_(rotation[0]);
        player.m_5618_(rotation[0]);
        player.m_146926_(rotation[1]);
        player.m_20256_(Vec3.f_82478_);
        player.m_20242_(true);
        player.f_19794_ = false;
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Works like freezeAndFace, but the rotation comes from a direction vector; a zero direction
     * keeps the current rotation.
     */
    private static void freezeAndFaceDirection(
            LivingEntity player, Vec3 position, Vec3 direction) {
        float[] rotation = facingDirection(player, direction);
        if (player instanceof ServerPlayer connected
                && player.m_20182_().m_82557_(position) > 1.0E-8) {
            connected.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_,
                    rotation[0], rotation[1]);
        }
        player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        player.m_146922_(rotation[0]);
        player.m_5616_(rotation[0]);
        player.m_5618_(rotation[0]);
        player.m_146926_(rotation[1]);
        player.f_19859_ = rotation[0];
        player.f_19860_ = rotation[1];
        player.f_20886_ = rotation[0];
        player.f_20884_ = rotation[0];
        player.m_20256_(Vec3.f_82478_);
        player.m_20242_(true);
        player.f_19794_ = false;
        player.f_19812_ = true;
        player.f_19864_ = true;
    }

    /**
     * Places the entity at the position with the given rotation, teleporting
     * connected players so the client agrees.
     */
    private static void place(LivingEntity player, Vec3 position, float[] rotation) {
        if (player == null || position == null) {
            return;
        }
        float yaw = rotation == null ? player.m_146908_() : rotation[0];
        float pitch = rotation == null ? player.m_146909_() : rotation[1];
        if (player instanceof ServerPlayer connected) {
            connected.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        }
        player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        player.m_146926_(pitch);
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.f_20886_ = yaw;
        player.f_20884_ = yaw;
    }

    private static float[] facing(LivingEntity source, Vec3 target) {
        return facingAt(
                source, source == null ? Vec3.f_82478_ : source.m_20182_(), target);
    }

    /**
     * Aims from eye height at 'position', not from the entity's current spot. Yaw is atan2(dz, dx)
     * in degrees minus 90, so a target along +Z gives 0 and along −X gives 90. Pitch is minus
     * atan2(dy, horizontal), so one block up and one across gives −45. Coincident points keep the
     * current rotation.
     */
    private static float[] facingAt(
            LivingEntity source, Vec3 position, Vec3 target) {
        if (source == null || target == null) {
            return new float[] { 0.0F, 0.0F };
        }
        Vec3 delta = target.m_82546_(position.m_82520_(0.0D, source.m_20192_(), 0.0D));
        if (delta.m_82556_() < 1.0E-8) {
            return new float[] { source.m_146908_(), source.m_146909_() };
        }
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875) - 90.0F;
        float horizontal = (float) Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float pitch = (float) (-(Mth.m_14136_(delta.f_82480_, horizontal) * 57.2957763671875));
        return new float[] { yaw, pitch };
    }

    /**
     * Yaw and pitch from a direction, using the same convention as facingAt, after normalizing.
     */
    private static float[] facingDirection(LivingEntity source, Vec3 direction) {
        if (source == null || direction == null || direction.m_82556_() < 1.0E-8) {
            return source == null
                    ? new float[] { 0.0F, 0.0F }
                    : new float[] { source.m_146908_(), source.m_146909_() };
        }
        Vec3 normalized = direction.m_82541_();
        float yaw = (float) (Mth.m_14136_(normalized.f_82481_, normalized.f_82479_) * 57.2957763671875)
                - 90.0F;
        float horizontal = (float) Math.sqrt(
                normalized.f_82479_ * normalized.f_82479_ + normalized.f_82481_ * normalized.f_82481_);
        float pitch = (float) (-(Mth.m_14136_(normalized.f_82480_, horizontal)
                * 57.2957763671875));
        return new float[] { yaw, pitch };
    }

    /**
     * Puts back the AI, gravity and physics flags from the snapshot; position and rotation are not
     * restored.
     */
    private static void restoreFlags(LivingEntity entity, PoseSnapshot pose) {
        if (entity == null || pose == null) {
            return;
        }
        if (entity instanceof Mob mob) {
            mob.m_21557_(pose.noAi);
        }
        entity.m_20242_(pose.noGravity);
        entity.f_19794_ = pose.noPhysics;
    }

    /**
     * Zeroes motion and raises the two flags. The pose is only checked for null.
     */
    private static void releaseMovement(LivingEntity entity, PoseSnapshot pose) {
        if (entity == null || pose == null) {
            return;
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.m_183634_();
        entity.f_19812_ = true;
        entity.f_19864_ = true;
    }

    /**
     * Sends the scene state to each player in the session's level who is a participant, a fused
     * passenger whose partner is one, or within 96 blocks of the victim and able to see the
     * attacker. active=false sends zero elapsed and duration. Missing bodies fall back to their
     * captured poses.
     */
    private static void broadcast(Session session, boolean active, int elapsed) {
        MinecraftServer server = session.level.m_7654_();
        if (server == null) {
            return;
        }
        if (active) {
            // Records the runtime of this broadcast so tickSession can skip a second one at the
            // same runtime.
            session.broadcastRuntime = session.runtime;
        }
        LivingEntity attacker = resolveAttacker(session);
        LivingEntity victim = resolveVictim(session);
        Vec3 attackerPosition = attacker == null ? session.attackerPose.position : attacker.m_20182_();
        Vec3 victimPosition = victim == null ? session.victimPose.position : victim.m_20182_();
        int attackerId = attacker == null ? -1 : attacker.m_19879_();
        int victimId = victim == null ? -1 : victim.m_19879_();
        ChampionsCinematicStateS2C packet = new ChampionsCinematicStateS2C(session.id,
                session.phase, active ? Math.max(0, elapsed) : 0,
                active ? session.definition.timeline().duration() : 0, attackerId, session.attackerId,
                attackerPosition, attacker == null ? session.attackerPose.yaw : attacker.m_146908_(),
                attacker == null ? session.attackerPose.pitch : attacker.m_146909_(), victimId,
                session.victimId,
                victimPosition, victim == null ? session.victimPose.yaw : victim.m_146908_(),
                victim == null ? session.victimPose.pitch : victim.m_146909_(), active,
                session.definition.id(), session.startedAt, session.teleportSerial,
                session.teleportFrom, session.victimPose.position, sceneAxis(session),
                session.temporarySsj);
        Vec3 center = victimPosition.m_82520_(0.0, 0.85, 0.0);
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            if (viewer.m_9236_() != session.level) {
                continue;
            }
            boolean participant = viewer.m_20148_().equals(session.attackerId)
                    || viewer.m_20148_().equals(session.victimId);
            Player fusedBody = FusionControls.partner(viewer);
            if (FusionControls.passenger(viewer) && fusedBody != null) {
                participant |= fusedBody.m_20148_().equals(session.attackerId)
                        || fusedBody.m_20148_().equals(session.victimId);
            }
            if (!participant && viewer.m_20275_(center.f_82479_, center.f_82480_, center.f_82481_)
                    > VIEW_RADIUS * VIEW_RADIUS
                    || !participant && attacker != null
                            && !ChampionsInstanceService.canSee(viewer, attacker)) {
                continue;
            }
            NetworkHandler.sendToPlayer(packet, viewer);
        }
    }

    /**
     * At the END phase of each server tick: prunes capture protection, then ticks openings before
     * sessions, each over a copy so finishing one does not disturb the iteration. A failure ends
     * only the opening or session it came from.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // An entry survives only while its entity is found in some level and its expiry is still
        // ahead on that level's clock.
        CINEMATIC_CAPTURE_PROTECTION.entrySet().removeIf(entry -> {
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(entry.getKey()) != null) {
                    return entry.getValue() <= protectionClock(level);
                }
            }
            return true;
        });
        for (Opening opening : new ArrayList<>(OPENINGS.values())) {
            try {
                tickOpening(server, opening);
            } catch (RuntimeException exception) {
                finishOpening(server, opening, "opening_exception");
                LOGGER.error("Cinematic opening failed {}", opening.id, exception);
            }
        }
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            try {
                tickSession(server, session);
            } catch (RuntimeException exception) {
                finish(server, session, false, "exception");
                LOGGER.error("Cinematic session failed {}", session.id, exception);
            }
        }
    }

    /**
     * A death ends the participant's opening and session and drops a player's reservation. The
     * exceptions are deaths raised inside an authorized hit: during a beam impact, and during
     * authored contact before the climax for families with physical contacts, which only record
     * the kill.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event == null || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // A victim dying inside the wave's damage action leaves the session running; validSession
        // tolerates a dead victim after the impact.
        ImpactPermit permit = IMPACT_PERMIT.get();
        if (permit != null && permit.session.victimId.equals(event.getEntity().m_20148_())) {
            return;
        }
        AuthoredImpactPermit authored = AUTHORED_IMPACT_PERMIT.get();
        if (authored != null && authored.session.victimId.equals(event.getEntity().m_20148_())
                && !authored.session.closed) {
            // elapsed and climax are compared in the same units: the real-time runtime or the
            // level clock since startedAt, against the paced CLIMAX tick.
            long elapsed = ChampionsUltimateRealTime.enabled()
                    ? Math.max(0L, authored.session.runtime)
                    : authored.session.level.m_46467_() - authored.session.startedAt;
            long climax = (long) ChampionsUltimatePacing.runtime(
                    authored.session.definition.family(),
                    authored.session.definition.timeline().at(Kind.CLIMAX));
            if (elapsed >= climax) {
                return;
            }
            if (authored.session.definition.family()
                    == Family.DRAGON_RUSH
                    || ChampionsWave2UltimateChoreography.hasPhysicalContacts(
                            authored.session.definition.family())
                    || ChampionsWave3UltimateChoreography.hasPhysicalContacts(
                            authored.session.definition.family())) {
                // A lethal contact before the climax is recorded instead of ending the session here.
                authored.session.victimKilledDuringAuthorizedContact = true;
                return;
            }
        }
        Opening opening = OPENINGS.get(event.getEntity().m_20148_());
        if (opening != null) {
            finishOpening(event.getEntity().m_20194_(), opening, "opening_dead");
        }
        Session session = activeSession(event.getEntity().m_20148_());
        if (session != null) {
            finish(session.level.m_7654_(), session, false, "participant_dead");
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            abandonChargeReservation(player);
        }
    }

    /**
     * A participant leaving the level ends its session, except a victim who has died after the
     * impact.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Session session = activeSession(event.getEntity().m_20148_());
        // A victim that died after the impact may leave without ending the session.
        if (session != null && session.impactCommitted
                && session.victimId.equals(event.getEntity().m_20148_())
                && !event.getEntity().m_6084_()) {
            return;
        }
        if (session != null) {
            finish(session.level.m_7654_(), session, false, "participant_removed");
        }
    }

    /**
     * Tears down everything the player has in this service when a fusion ends, in order: clash (as
     * a draw), opening, session, reservation and capture protection.
     */
    public static void cancelForFusionEnd(ServerPlayer player) {
        OpeningClash clash = OPENING_CLASHES.get(player.m_20148_());
        if (clash != null) {
            finishOpeningClash(player.f_8924_, clash,
                    ChampionsUltimateClashDuel.Result.DRAW);
        }
        Opening opening = OPENINGS.get(player.m_20148_());
        if (opening != null) {
            finishOpening(player.f_8924_, opening, "fusion_ended");
        }
        Session session = activeSession(player.m_20148_());
        if (session != null) {
            finish(player.f_8924_, session, false, "fusion_ended");
        }
        abandonChargeReservation(player);
        CINEMATIC_CAPTURE_PROTECTION.remove(player.m_20148_());
    }

    /**
     * Clash, opening and session are ended first so their refunds run. Any reservation still in
     * the map and the protection entry are then dropped without a meter release.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        OpeningClash clash = OPENING_CLASHES.get(player.m_20148_());
        if (clash != null) {
            finishOpeningClash(player.m_20194_(), clash,
                    ChampionsUltimateClashDuel.Result.DRAW);
        }
        Opening opening = OPENINGS.get(player.m_20148_());
        if (opening != null) {
            finishOpening(player.m_20194_(), opening, "opening_logout");
        }
        Session session = activeSession(player.m_20148_());
        if (session != null) {
            finish(player.m_20194_(), session, false, "participant_logout");
        }
        COST_RESERVATIONS.remove(player.m_20148_());
        CINEMATIC_CAPTURE_PROTECTION.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        cancelForDimensionChange(player);
    }

    /**
     * Lowest priority plus the isCanceled check means only travel that will really happen ends the
     * scenes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
                || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        // Runs last, so travel already cancelled by other handlers keeps the session.
        cancelForDimensionChange(entity);
    }

    /**
     * Ends clash, opening and session in that order. Finishing the clash first settles each of its
     * openings through finishOpening.
     */
    private static void cancelForDimensionChange(LivingEntity entity) {
        MinecraftServer server = entity.m_20194_();
        OpeningClash clash = OPENING_CLASHES.get(entity.m_20148_());
        if (clash != null) {
            finishOpeningClash(server, clash, ChampionsUltimateClashDuel.Result.DRAW);
        }
        Opening opening = OPENINGS.get(entity.m_20148_());
        if (opening != null) {
            finishOpening(server, opening, "opening_dimension");
        }
        Session session = activeSession(entity.m_20148_());
        if (session != null) {
            finish(server, session, false, "participant_dimension");
        }
    }

    /**
     * Sessions and openings are finished one by one so refunds and restores run, then every map is
     * cleared. The wave permit is removed only for the stopping thread.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            finish(event.getServer(), session, false, "server_stopping");
        }
        SESSIONS.clear();
        BY_PARTICIPANT.clear();
        for (Opening opening : new ArrayList<>(OPENINGS.values())) {
            finishOpening(event.getServer(), opening, "server_stopping");
        }
        OPENINGS.clear();
        OPENING_CLASHES.clear();
        COST_RESERVATIONS.clear();
        CINEMATIC_CAPTURE_PROTECTION.clear();
        IMPACT_PERMIT.remove();
    }

    public static boolean isUltimateClashing(UUID player) {
        return OPENING_CLASHES.containsKey(player);
    }

    /**
     * Presses from the clash's first attacker count for side 0, and any other participant's for
     * side 1. True means the player is in an open clash, whether or not the press registered.
     */
    public static boolean handleUltimateClashPress(ServerPlayer player) {
        OpeningClash clash = OPENING_CLASHES.get(player.m_20148_());
        if (clash == null || clash.closed) {
            return false;
        }
        if (clash.duel.press(player.m_20148_().equals(clash.a.attackerId) ? 0 : 1)) {
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    MainSounds.KI_SPARKS.get(), SoundSource.PLAYERS, 0.3F, 1.12F);
        }
        return true;
    }

    /**
     * Clash power from the caster's stats without a victim: the same strike, hybrid 70/30 or ki
     * base as the capture uses, run through the ki formula at charge 1.0, and at least 1.
     */
    private static BigDecimal openingPower(Opening o) {
        BigDecimal base = switch (ChampionsUltimateAttacks.damageKind(o.attack.getId())) {
            case STRIKE -> o.stats.getStrikeDamageExact();
            case HYBRID -> o.stats.getStrikeDamageExact().multiply(BigDecimal.valueOf(0.70))
                    .add(o.stats.getKiDamageExact().multiply(BigDecimal.valueOf(0.30)));
            case KI -> o.stats.getKiDamageExact();
        };
        return TechniqueDispatcher.normalizeComputedDamage(TechniqueDispatcher.calculateKiDamageExact(
                o.attack, base, 1.0f)).max(BigDecimal.ONE);
    }

    /**
     * Starts a clash in one of two forms. Either the victim has its own reciprocal opening, or the
     * victim fired a clashable beam within 24 blocks that points at the attacker's eyes (direction
     * dot above 0.8, about 37 degrees). Both sides pay their confirmation cost, the beam form
     * leases the victim under this opening's id, and the duel receives both powers.
     */
    private static boolean tryOpeningClash(Opening a, ServerPlayer attacker, LivingEntity victim) {
        if (BeamClashManager.isClashing(victim.m_20148_())) {
            return false;
        }
        Opening b = OPENINGS.get(victim.m_20148_());
        AbstractKiProjectile incoming = null;
        if (b == null) {
            for (AbstractKiProjectile projectile : a.level.m_45976_(
                    AbstractKiProjectile.class, attacker.m_20191_().m_82400_(24.0D))) {
                if (projectile.m_19749_() != victim || projectile.m_213877_()
                        || projectile.isClashLocked() || !projectile.isClashableBeam()) {
                    continue;
                }
                Vec3 direction = Vec3.m_82498_(
                        projectile.getClashPitch(), projectile.getClashYaw());
                Vec3 toward = attacker.m_146892_().m_82546_(projectile.m_20182_());
                // The toward vector must be longer than 0.1 blocks before normalizing, so a beam
                // sitting at the eye is ignored.
                if (toward.m_82556_() > 0.01D
                        && direction.m_82526_(toward.m_82541_()) > 0.80D) {
                    incoming = projectile;
                    break;
                }
            }
            if (incoming == null || !ChampionsCombatCoordinator.tryAcquire(
                    victim.m_20148_(), ChampionsCombatCoordinator.State.CINEMATIC_SKILL, a.id)) {
                return false;
            }
        } else {
            // Only a mutual declaration aimed back at this attacker can clash.
            if (b.clash != null || b.preview || b.syntheticTarget
                    || !attacker.m_20148_().equals(b.targetUuid)) {
                return false;
            }
        }
        CostReservation ca = COST_RESERVATIONS.get(a.attackerId);
        CostReservation cb = b == null ? null : COST_RESERVATIONS.get(b.attackerId);
        ServerPlayer bp = b == null ? null : (ServerPlayer) victim;
        try {
            // Both sides need a reservation; the beam form needs only the attacker's.
            if (ca == null || b != null && cb == null) {
                return false;
            }
            BigDecimal pa = openingPower(a);
            BigDecimal pb = b == null
                    ? incoming.getKiDamageExact().max(BigDecimal.ONE) : openingPower(b);
            if (!ca.commitConfirmation(attacker)) {
                return false;
            }
            // If the second commit fails, the first is refunded, so neither side pays for a clash
            // that did not start.
            if (b != null && !cb.commitConfirmation(bp)) {
                ca.refundConfirmation(attacker);
                return false;
            }
            OpeningClash clash = new OpeningClash(a, b, victim, incoming,
                    new ChampionsUltimateClashDuel(pa, pb, !(victim instanceof ServerPlayer)));
            a.clash = clash;
            if (b != null) {
                b.clash = clash;
            }
            OPENING_CLASHES.put(attacker.m_20148_(), clash);
            OPENING_CLASHES.put(victim.m_20148_(), clash);
            prepareEntity(victim);
            prepareEntity(attacker);
            if (incoming != null) {
                // The incoming beam is locked at half the distance between the two bodies, under
                // the attacker's UUID.
                incoming.setClashLock((float) (attacker.m_20182_().m_82554_(victim.m_20182_()) * 0.5), attacker.m_20148_());
            }
            a.level.m_5594_(null, attacker.m_20183_(), MainSounds.KI_EXPLOSION_IMPACT.get(), SoundSource.PLAYERS, 0.7F, 0.85F);
            dataSetCinematicCooldown(attacker, a.attack, a.cooldownTicks);
            if (b != null) {
                dataSetCinematicCooldown(bp, b.attack, b.cooldownTicks);
            }
            if (a.ult != null) {
                a.ult.clash();
            }
            if (b != null && b.ult != null) {
                b.ult.clash();
            }
            // The first duel tick runs now rather than waiting for the next server tick.
            tickOpeningClash(attacker.m_20194_(), clash);
            return true;
        } catch (RuntimeException failure) {
            // Refunds run only if the clash object was not linked yet; once it is linked,
            // finishOpeningClash owns settlement.
            if (a.clash == null) {
                if (ca != null) {
                    ca.refundConfirmation(attacker);
                }
                if (cb != null) {
                    cb.refundConfirmation(bp);
                }
            }
            throw failure;
        } finally {
            // The beam form's victim lease is released whenever no clash was formed, on every exit
            // including exceptions.
            if (b == null && a.clash == null) {
                ChampionsCombatCoordinator.release(victim.m_20148_(), a.id);
            }
        }
    }

    /**
     * Runs at most once per level tick, guarded by lastTick, because both tickOpening and
     * tryOpeningClash can call it. It ends as a draw when either body is gone, dead, in another
     * level, unleased, excluded or beyond range + 4, or the incoming beam disappeared. Otherwise
     * it holds both bodies and advances the duel by this tick's steps.
     */
    private static void tickOpeningClash(MinecraftServer server, OpeningClash c) {
        if (c.closed || c.lastTick == c.a.level.m_46467_()) {
            return;
        }
        c.lastTick = c.a.level.m_46467_();
        ServerPlayer a = server.m_6846_().m_11259_(c.a.attackerId);
        LivingEntity b = c.opponent;
        if (a == null || !a.m_6084_() || !b.m_6084_() || b.m_213877_()
                || a.m_9236_() != c.a.level || b.m_9236_() != c.a.level
                || !ChampionsCombatCoordinator.owns(a.m_20148_(), c.a.id)
                || !ChampionsCombatCoordinator.owns(b.m_20148_(), c.b == null ? c.a.id : c.b.id)
                || b instanceof ServerPlayer bPlayer && (bPlayer.m_7500_() || bPlayer.m_5833_())
                || a.m_5833_() || !openingTargetValid(a, b,
                        ChampionsUltimateAttacks.definition(c.a.attack.getId()).maxRange() + 4.0D)
                || c.incoming != null && c.incoming.m_213877_()) {
            finishOpeningClash(server, c, ChampionsUltimateClashDuel.Result.DRAW);
            return;
        }
        freezeAndFace(a, c.a.startPosition, b);
        freezeAndFace(b, c.opponentPose.position, a);
        // Senzu cooldowns are rewritten every clash tick so the clash cannot shorten them.
        restoreSenzuCooldown(a, c.a.attackerSenzuCooldown);
        if (b instanceof ServerPlayer bServer) {
            restoreSenzuCooldown(bServer, c.b == null
                    ? c.a.victimSenzuCooldown : c.b.attackerSenzuCooldown);
        }
        if (c.incoming != null) {
            // Keeps the incoming beam alive while the clash runs.
            c.incoming.setMaxLife(c.incoming.f_19797_ + 40);
        }
        int steps = ChampionsUltimateRealTime.stepsThisTick();
        // With no steps this tick, neither the duel nor the client state advances.
        if (steps <= 0) {
            return;
        }
        boolean jets = false;
        boolean spark = false;
        for (int step = 0; step < steps; step++) {
            ChampionsUltimateClashDuel.Result result = c.duel.tick();
            if (result != ChampionsUltimateClashDuel.Result.ACTIVE) {
                finishOpeningClash(server, c, result);
                return;
            }
            // Effects are flagged inside the step loop and shown once per tick: jets when any
            // step's duel age is a multiple of 3, and a spark sound for a multiple of 21.
            jets |= c.duel.age() % 3 == 0;
            spark |= c.duel.age() % 21 == 0;
        }
        sendClashState(a, b, c.duel, 0);
        if (b instanceof ServerPlayer bViewer) {
            sendClashState(bViewer, a, c.duel, 1);
        }
        if (jets) {
            Vec3 from = a.m_146892_();
            Vec3 to = b.m_146892_();
            // The meeting point slides between the two eyes by side 0's advantage, and particles
            // run from each eye to it in 7 samples.
            Vec3 point = from.m_165921_(to, c.duel.advantage(0));
            for (int side = 0; side < 2; side++) {
                for (int i = 1; i <= 7; i++) {
                    Vec3 v = (side == 0 ? from : to).m_165921_(point, i / 7.0D);
                    c.a.level.m_8767_(ParticleTypes.f_175830_,
                            v.f_82479_, v.f_82480_, v.f_82481_, 1, 0.04D, 0.04D, 0.04D, 0.025D);
                }
            }
            c.a.level.m_8767_(MainParticles.KI_SPLASH_WAVE.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.08D, 0.08D, 0.08D, 0.025D);
            if (spark) {
                c.a.level.m_5594_(null, BlockPos.m_274446_(point),
                        MainSounds.KI_SPARKS.get(), SoundSource.PLAYERS, 0.4F, 0.8F);
            }
        }
    }

    private static void sendClashState(ServerPlayer player, LivingEntity opponent,
            ChampionsUltimateClashDuel duel, int side) {
        NetworkHandler.sendToPlayer(new BeamClashStateS2C(true, duel.phase(side),
                0.78F, 0.96F, duel.advantage(side),
                side == 0 ? 0x66DFFF : 0xFFD45A, opponent.m_19879_()), player);
    }

    /**
     * Closes a clash once. It unlinks both openings, removes both map entries, sends inactive
     * state, frees the incoming beam (discarding it unless its owner won), and releases a
     * beam-form victim. Each losing opening ends with its full cooldown, and the winner goes on to
     * confirmOpening from a fresh anchor.
     */
    private static void finishOpeningClash(MinecraftServer server, OpeningClash c,
            ChampionsUltimateClashDuel.Result result) {
        if (c.closed) {
            return;
        }
        c.closed = true;
        c.a.clash = null;
        if (c.b != null) {
            c.b.clash = null;
        }
        OPENING_CLASHES.remove(c.a.attackerId, c);
        OPENING_CLASHES.remove(c.opponent.m_20148_(), c);
        ServerPlayer a = server == null ? null : server.m_6846_().m_11259_(c.a.attackerId);
        ServerPlayer b = c.opponent instanceof ServerPlayer p ? p : null;
        if (a != null) {
            NetworkHandler.sendToPlayer(BeamClashStateS2C.inactive(), a);
        }
        if (b != null) {
            NetworkHandler.sendToPlayer(BeamClashStateS2C.inactive(), b);
        }
        if (c.incoming != null) {
            c.incoming.clearClashLock();
            // B_WINS in the beam form means the victim's beam won, so it is only unlocked and
            // keeps flying.
            if (result != ChampionsUltimateClashDuel.Result.B_WINS) {
                c.incoming.m_146870_();
            }
        }
        if (c.b == null) {
            restoreFlags(c.opponent, c.opponentPose);
            releaseMovement(c.opponent, c.opponentPose);
            ChampionsCombatCoordinator.release(c.opponent.m_20148_(), c.a.id);
        }
        Opening winner = result == ChampionsUltimateClashDuel.Result.A_WINS ? c.a
                : result == ChampionsUltimateClashDuel.Result.B_WINS ? c.b : null;
        // In the beam form c.b is null, so only the attacker's opening can lose; a draw ends both
        // openings.
        for (Opening opening : new Opening[] { c.a, c.b }) {
            if (opening != null && opening != winner) {
                finishOpening(server, opening, "clash_ended");
                ServerPlayer player = server == null ? null
                        : server.m_6846_().m_11259_(opening.attackerId);
                if (player != null) {
                    // Set after finishOpening, so a loser gets the full technique cooldown even if
                    // finishOpening set the shorter failed-attempt one.
                    dataSetCinematicCooldown(player, opening.attack, opening.cooldownTicks);
                }
            }
        }
        if (winner != null) {
            // The winner's opening clock restarts after the clash.
            winner.startedAt = winner.level.m_46467_();
            ServerPlayer player = server.m_6846_().m_11259_(winner.attackerId);
            Entity victim = winner.level.m_8791_(winner.targetUuid);
            if (player != null && victim instanceof LivingEntity living) {
                Vec3 anchor = ChampionsCinematicPositioning.approach(winner.level, player, living);
                if (anchor != null) {
                    place(player, anchor,
                            facingAt(player, anchor, living.m_146892_()));
                    confirmOpening(server, winner, player, living);
                } else {
                    finishOpening(server, winner, "clash_no_safe_anchor");
                }
                // The winner's full cooldown is set whether or not the capture succeeded.
                dataSetCinematicCooldown(player, winner.attack, winner.cooldownTicks);
            } else {
                finishOpening(server, winner, "clash_target_lost");
            }
        }
    }

    /**
     * Horizontal unit axis from the contact point (or the attacker's start when there is none) to
     * the victim's start; coincident points fall back to +X.
     */
    private static Vec3 sceneAxis(Session session) {
        Vec3 axis = session.victimPose.position
                .m_82546_(session.contactPosition == null
                        ? session.attackerPose.position : session.contactPosition)
                .m_82542_(1.0, 0.0, 1.0);
        return axis.m_82556_() < 1.0E-8
                ? new Vec3(1.0, 0.0, 0.0) : axis.m_82541_();
    }

    /**
     * Pairs either two openings (b set) or one opening and an incoming beam (b null, incoming
     * set). The opponent's pose is captured at construction so a beam-form victim can be restored.
     */
    private static final class OpeningClash {
        final Opening a;
        final Opening b;
        final LivingEntity opponent;
        final PoseSnapshot opponentPose;
        final AbstractKiProjectile incoming;
        final ChampionsUltimateClashDuel duel;
        long lastTick = Long.MIN_VALUE;
        boolean closed;

        OpeningClash(Opening a, Opening b, LivingEntity opponent,
                AbstractKiProjectile incoming, ChampionsUltimateClashDuel duel) {
            this.a = a;
            this.b = b;
            this.opponent = opponent;
            this.opponentPose = PoseSnapshot.capture(opponent);
            this.incoming = incoming;
            this.duel = duel;
        }
    }

    /**
     * Per-attacker state between the press and the capture. startedAt is reset when the opening
     * wins a clash, and clash, ult, cobrada, guarda and paga change while it ticks.
     */
    private static final class Opening {
        private final UUID id;
        private final ServerLevel level;
        private final UUID attackerId;
        private final KiAttackData attack;
        private final StatsData stats;
        private final Vec3 startPosition;
        private final int cooldownTicks;
        private final PoseSnapshot originalPose;
        private long startedAt;
        private OpeningClash clash;
        private UltimateDeclaracao ult;
        private boolean cobrada;
        private boolean guarda;
        private CostReservation paga;
        private UUID targetUuid;
        private Vec3 targetStart;
        private boolean preview;
        private boolean syntheticTarget;
        private int attackerSenzuCooldown;
        private int victimSenzuCooldown;

        private Opening(UUID id, ServerLevel level, UUID attackerId,
                KiAttackData attack, StatsData stats, Vec3 startPosition,
                int cooldownTicks, PoseSnapshot originalPose, long startedAt) {
            this.id = id;
            this.level = level;
            this.attackerId = attackerId;
            this.attack = attack;
            this.stats = stats;
            this.startPosition = startPosition;
            this.cooldownTicks = cooldownTicks;
            this.originalPose = originalPose;
            this.startedAt = startedAt;
        }
    }

    /**
     * State of one running scene. Identity, captured poses and budget are fixed at creation, while
     * the progress flags are set as the scene charges, fires, impacts, releases and closes.
     */
    private static final class Session {
        private final UUID id;
        private final ServerLevel level;
        private final UUID attackerId;
        private final UUID victimId;
        private final ChampionsUltimateDefinition definition;
        private ChampionsAuthoredUltimateExecution authoredExecution;
        private final boolean temporarySsj;
        private final ChampionsUltimateTimeline.Cursor cursor =
                new ChampionsUltimateTimeline.Cursor();
        private boolean chargeReady;
        private boolean releaseReady;
        private boolean victimLaunched;
        private boolean preview;
        private Vec3 teleportFrom = Vec3.f_82478_;
        private int teleportSerial;
        private LivingEntity victimEntity;
        private final long startedAt;
        private final PoseSnapshot attackerPose;
        private final PoseSnapshot victimPose;
        private final double startAngle;
        private final BigDecimal damage;
        private final int cooldownTicks;
        private final KiAttackData attack;
        private final StatsData stats;
        private KiWaveEntity wave;
        private float waveSize;
        private final CostReservation reservation;
        private Vec3 lastSafeAttackerPosition;
        private Vec3 contactPosition;
        private String phase = "INTRO";
        private boolean waveFired;
        private boolean impactApplied;
        private boolean impactCommitted;
        /** Instante do primeiro aperto do atacante nesta cena; MIN_VALUE sem aperto. */
        private long apertoMs = Long.MIN_VALUE;
        private boolean victimKilledDuringAuthorizedContact;
        private boolean closed;
        private boolean combatReleased;
        private boolean syntheticTarget;
        private int attackerSenzuCooldown;
        private int victimSenzuCooldown;
        /**
         * -1 means no step has run yet; the first tickSession pass brings it to at least 0.
         */
        private long runtime = -1L;
        private long broadcastRuntime = -1L;
        private int elapsed;
        private int beamUnits;
        private long engineExpiry;

        private Session(UUID id, ServerLevel level, UUID attackerId, UUID victimId,
                long startedAt, PoseSnapshot attackerPose, PoseSnapshot victimPose,
                double startAngle, BigDecimal damage, int cooldownTicks, KiAttackData attack,
                StatsData stats, KiWaveEntity wave, CostReservation reservation) {
            this.id = id;
            this.level = level;
            this.attackerId = attackerId;
            this.victimId = victimId;
            this.startedAt = startedAt;
            this.attackerPose = attackerPose;
            this.victimPose = victimPose;
            this.startAngle = startAngle;
            this.damage = damage;
            this.cooldownTicks = cooldownTicks;
            this.attack = attack;
            // The definition comes from the attack id, so the attack must be non-null whenever a
            // session is built.
            this.definition = ChampionsUltimateAttacks.definition(attack.getId());
            // temporarySsj needs stats, so NPC sessions never get it.
            this.temporarySsj = definition.family() == Family.SPIRIT_BOMB
                    && stats != null && ChampionsGenkiVariant.eligible(stats);
            this.stats = stats;
            this.wave = wave;
            this.waveSize = wave == null ? (attack == null ? 1.0F : attack.getSize())
                    : wave.getSize();
            this.reservation = reservation;
            this.lastSafeAttackerPosition = attackerPose.position;
            this.engineExpiry = definition.expiresAt(startedAt);
        }
    }

    private record ImpactPermit(Session session, KiWaveEntity wave) {
    }

    private record AuthoredImpactPermit(Session session, DamageSource source) {
    }

    /**
     * Two-stage ki cost. The entry stage is only a meter hold keyed by sequence; the confirmation
     * stage removes the energy once and can be undone by refundConfirmation. Reservations for
     * cost-free players commit zero.
     */
    private static final class CostReservation {
        private final boolean exact;
        private final BigDecimal remainderExact;
        private final float remainder;
        private boolean confirmationCommitted;

        // Identifies this reservation at the battle meter.
        private final UUID sequence = UUID.randomUUID();

        private CostReservation(boolean exact, BigDecimal remainderExact, float remainder) {
            this.exact = exact;
            this.remainderExact = remainderExact;
            this.remainder = remainder;
        }

        /**
         * Idempotent: once committed it returns true without charging again. Energy is re-checked
         * and the meter commit must succeed. A failure while removing energy restores the prior
         * energy, rolls the meter back and rethrows.
         */
        private boolean commitConfirmation(ServerPlayer player) {
            if (confirmationCommitted) {
                return true;
            }
            if (player == null) {
                return false;
            }
            Resources resources = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(StatsData::getResources)
                    .orElse(null);
            if (resources == null) {
                return false;
            }
            if (exact ? resources.getCurrentEnergyExact().compareTo(remainderExact) < 0
                    : resources.getCurrentEnergy() + 0.0001f < remainder) {
                return false;
            }
            if (!ChampionsBattleMeterService.commit(player, sequence)) {
                return false;
            }
            BigDecimal before = resources.getCurrentEnergyExact();
            try {
                if (exact) {
                    resources.removeEnergyExact(remainderExact);
                } else {
                    resources.removeEnergy(remainder);
                }
            } catch (RuntimeException failure) {
                resources.setCurrentEnergyExact(before);
                ChampionsBattleMeterService.rollbackCommitted(player, sequence);
                throw failure;
            }
            confirmationCommitted = true;
            return true;
        }

        /**
         * Returns energy only after the meter rollback succeeds. confirmationCommitted is then
         * cleared, so a second refund does nothing.
         */
        private void refundConfirmation(ServerPlayer player) {
            if (!confirmationCommitted || player == null) {
                return;
            }
            Resources resources = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(StatsData::getResources)
                    .orElse(null);
            if (resources == null) {
                return;
            }
            if (!ChampionsBattleMeterService.rollbackCommitted(player, sequence)) {
                return;
            }
            confirmationCommitted = false;
            if (exact) {
                resources.addEnergyExact(remainderExact);
            } else {
                resources.addEnergy(remainder);
            }
        }

        /**
         * Releases the meter hold without touching the committed flag, so refundConfirmation must
         * come first when energy should be returned.
         */
        private void refundEntry(ServerPlayer player) {
            if (player != null) {
                ChampionsBattleMeterService.release(player, sequence);
            }
        }
    }

    /**
     * Captured state of a body. restoreFlags uses only the AI, gravity and physics flags, while
     * position, yaw and pitch also serve as fallbacks in broadcasts and as the victim's expected
     * position in validSession.
     */
    private record PoseSnapshot(Vec3 position, Vec3 motion, boolean noGravity, boolean noPhysics,
            float yaw, float pitch, float headYaw, float bodyYaw, boolean noAi) {
        private static PoseSnapshot capture(LivingEntity player) {
            // Clears airborne stun and hit reactions before the pose is recorded.
            ChampionsAirborneStun.cancel(player);
            HitReactions.release(player);
            return new PoseSnapshot(player.m_20182_(), player.m_20184_(),
                    player.m_20068_(), player.f_19794_,
                    player.m_146908_(), player.m_146909_(), player.m_6080_(), player.f_20883_,
                    player instanceof Mob mob && mob.m_21525_());
        }
    }
}
