package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.ameaca.AmeacaService;
import com.dragonminez.champions.fight.defesa.ContraRegras;
import com.dragonminez.champions.fight.defesa.GuardaJuiz;
import com.dragonminez.champions.fight.tempo.JanelaReal;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaDefenseConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Logger LOGGER = LogUtils.getLogger();

    public enum DashIntentResult {
        /**
         * Every outcome except NOT_APPLICABLE claims the input, including REJECTED, so a refused
         * combat dash is still consumed here.
         */
        NOT_APPLICABLE(false), BUFFERED(true), ACCEPTED(true), REJECTED(true);
        private final boolean claimsInput;
        DashIntentResult(boolean claimsInput) { this.claimsInput = claimsInput; }
        public boolean claimsInput() { return claimsInput; }
    }

    private static final class ThrowState {
        final UUID victim; final UUID holder; final ResourceKey<Level> dimension; final long startedAt;
        /**
         * previous is the only field reassigned after construction; the victim and the snapshots
         * are fixed for the throw's lifetime.
         */
        Vec3 previous; final Snapshot victimSnapshot; final CombatStatusSnapshot victimStatusSnapshot; final UUID sessionId;
        ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt,
                Vec3 previous, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID session) {
            this.victim = victim; this.holder = holder; this.dimension = dimension; this.startedAt = startedAt;
            this.previous = previous; this.victimSnapshot = victimSnapshot; this.victimStatusSnapshot = victimStatusSnapshot;
            // sessionId is never null; a missing session is replaced by a fixed UUID.
            this.sessionId = session == null ? new UUID(0L, 0L) : session;
        }
    }

    private static final class PendingDashIntent {
        final UUID player; final UUID sourceSession; final boolean backwards; final ResourceKey<Level> dimension;
        final long capturedAt; final long expiresAt; final boolean real;
        PendingDashIntent(UUID player, UUID sourceSession, boolean backwards, ResourceKey<Level> dimension,
                long capturedAt, long expiresAt, boolean real) {
            this.player = player; this.sourceSession = sourceSession; this.backwards = backwards; this.dimension = dimension;
            this.capturedAt = capturedAt; this.expiresAt = expiresAt; this.real = real;
        }

        // Real-time intents compare against the tick start in milliseconds instead of the game tick.
        boolean vencido(long now) {
            long reference = real ? TempoCombate.inicioDoTickMs() : now;
            // An intent counts as expired once the reference reaches expiresAt, but removivel only
            // turns true one step later. At reference == expiresAt the intent is already stale for
            // reuse yet still not removable.
            return expiresAt <= reference;
        }

        boolean removivel(long now) {
            return (real ? TempoCombate.inicioDoTickMs() : now) > expiresAt;
        }
    }

    private static final class RecoveryState {
        final UUID id; final UUID entity; final ResourceKey<Level> dimension; final long startedAt;
        final Snapshot snapshot; final int durationTicks;
        /**
         * These fields change during the recovery, while identity, start and duration are fixed at
         * creation.
         */
        Vec3 destination; boolean teleported; boolean reactionRecovery; boolean closed;
        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) {
            this.id = id; this.entity = entity; this.dimension = dimension; this.startedAt = startedAt;
            this.snapshot = snapshot;
            // A duration below 1 is raised to 1, so 0 or -5 ticks both become 1.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();

    private static final class ExactResourceReservation {
        final BigDecimal stamina;
        final BigDecimal energy;
        boolean paid;

        ExactResourceReservation(BigDecimal staminaCost, BigDecimal energyCost, boolean paid) {
            // Null or negative costs are stored as zero, so a reservation never holds a negative
            // amount.
            this.stamina = staminaCost == null ? BigDecimal.ZERO : staminaCost.max(BigDecimal.ZERO);
            this.energy = energyCost == null ? BigDecimal.ZERO : energyCost.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

    private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
    private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
    private static final long BLOCK_REACTIVATION_GRACE_TICKS = 3L;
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
    private static String lastWatchdogFingerprint = "";

    private static final int FLOW_MAX_TICKS = 120;
    private static final int FLOW_APPROACH_TICKS = 12;
    private static final int FLOW_EXCHANGE_TICKS = 28;
    private static final int FLOW_FINISHER_TICKS = 8;

    /**
     * Parameter order is acceleration, max speed, standoff, arrival distance, max distance.
     * Pursuit stands off farthest (2.4) and reaches furthest (40).
     */
    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH = new ChampionsCombatApproach.Parameters(0.32, 1.35, 2.4, 0.12, 40.0);

    private static final double VANISH_REAR_DISTANCE = 1.3;
    private static final double VANISH_REAR_FALLBACK_DISTANCE = 1.6;
    private static final double VANISH_REAR_MAX_DISTANCE = 2.4;

    /**
     * Grab closes in tighter than any other approach, with a standoff of 0.55.
     */
    private static final ChampionsCombatApproach.Parameters GRAB_APPROACH = new ChampionsCombatApproach.Parameters(0.40, 1.15, 0.55, 0.16, 12.0);
    private static final ChampionsCombatApproach.Parameters FLOW_APPROACH = new ChampionsCombatApproach.Parameters(0.30, 1.25, 1.30, 0.12, 24.0);
    /**
     * Only a perfect counter with a live config is scaled, and only acceleration and max speed
     * change. Standoff, arrival and max distance stay as in COUNTER_STEP_APPROACH.
     */
    private static ChampionsCombatApproach.Parameters counterStepApproach(boolean perfectCounter) {
        LutaDefenseConfig config = GuardaJuiz.ligada();
        if (!perfectCounter || config == null) {
            return COUNTER_STEP_APPROACH;
        }
        double scale = config.counterPerfectSpeed();
        return new ChampionsCombatApproach.Parameters(
                ContraRegras.escala(COUNTER_STEP_APPROACH.acceleration(), true, scale),
                ContraRegras.escala(COUNTER_STEP_APPROACH.maxSpeed(), true, scale),
                COUNTER_STEP_APPROACH.standoff(), COUNTER_STEP_APPROACH.arrivalDistance(),
                COUNTER_STEP_APPROACH.maxDistance());
    }
    private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH = new ChampionsCombatApproach.Parameters(0.42, 1.40, 1.55, 0.14, 24.0);

    private static final double GRAB_CONTACT_MARGIN = 0.20;
    private static final int GRAB_ARRIVAL_GRACE_TICKS = 2;
    private static final int GRAB_VICTIM_CORRECTION_INTERVAL_TICKS = 10;

    private ChampionsCombatService() {}

    public static DashIntentResult handleDashIntent(ServerPlayer player, float strafe, float forward) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return DashIntentResult.NOT_APPLICABLE;
        if (!Float.isFinite(strafe) || !Float.isFinite(forward)) return DashIntentResult.NOT_APPLICABLE;
        long gameTime = player.m_9236_().m_46467_();
        // Only a clear backward press counts as backwards: forward must be below -0.5, so -0.4 is
        // treated as a rush.
        boolean retroceder = forward < -0.5F;
        if (retroceder) {
            // For a backward dash the duel route takes precedence, and any non-null result is
            // returned as-is.
            DashIntentResult amtduelo = AmeacaService.rotaDoDash(player);
            if (amtduelo != null) return amtduelo;
        }

        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
            "dash intent player=%s x=%.2f z=%.2f backwards=%s window=%s windowKind=%s active=%s",
            player.m_20148_(), strafe, forward, retroceder,
            window == null ? null : window.id,
            window == null ? null : window.kind,
            window != null && window.pursuitActive);
        // A launch window only applies in its own dimension. From elsewhere the dash skips it and
        // may be buffered instead.
        if (window != null && player.m_9236_().m_46472_().equals(window.dimension)) {
            if (window.attacker.equals(player.m_20148_())) {
                // Stagger returns NOT_APPLICABLE, which leaves the input unclaimed. A fusion body
                // returns REJECTED, which consumes it.
                if (ChampionsStagger.blocksOffense(player)) return DashIntentResult.NOT_APPLICABLE;
                if (FusionControls.body(player)) return DashIntentResult.REJECTED;
                // The acceptance check is only logged; whether the dash happens is decided by
                // pursue alone.
                boolean accepted = window.acceptsInput(window.entrada(gameTime));
                boolean triggered = pursue(player, entityId(player.m_284548_(), window.victim), retroceder);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "dash route=%s player=%s session=%s target=%s tick=%d windowAccept=%s active=%s stunned=%s result=%s",
                    retroceder ? "VANISH" : "RUSH", player.m_20148_(), window.id,
                    window.victim, gameTime, accepted, window.pursuitActive,
                    ChampionsCombatService.isDashStunned(player), triggered ? "accepted" : "rejected");
                return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
            }
            if (window.victim.equals(player.m_20148_()) && retroceder) {
                // While the pursuit is active or the strike is ready, a backward dash by the
                // victim goes to Zanzoken. Otherwise it becomes a defensive vanish.
                if (window.pursuitActive || window.strikeReady) {
                    boolean triggered = ZanzokenDefense.defend(
                            player, living(player.m_284548_(), window.attacker), window.id);
                    ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                        "dash route=ZANZOKEN player=%s session=%s attacker=%s tick=%d active=%s strike=%s result=%s",
                        player.m_20148_(), window.id, window.attacker, gameTime, window.pursuitActive,
                        window.strikeReady, triggered ? "accepted" : "rejected");
                    return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
                }
                boolean accepted = window.acceptsInput(window.entrada(gameTime));
                boolean stunned = ChampionsCombatService.isDashStunned(player);
                boolean triggered = ChampionsCombatService.defensiveVanish(player);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                    "dash route=DEFENSIVE_VANISH player=%s session=%s attacker=%s tick=%d windowAccept=%s stunned=%s result=%s",
                    player.m_20148_(), window.id, window.attacker, gameTime, accepted, stunned,
                    triggered ? "accepted" : "rejected");
                return triggered ? DashIntentResult.ACCEPTED : DashIntentResult.REJECTED;
            }
            // Any other player in the window's dimension, including the victim dashing forward,
            // falls through to vanilla handling and nothing is buffered.
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                "dash route=VANILLA player=%s session=%s reason=victim_plain_r tick=%d",
                player.m_20148_(), window.id, gameTime);
            return DashIntentResult.NOT_APPLICABLE;
        }

        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
        // Dashes are buffered only while the lease is in one of the follow-up source states.
        // Without a lease the input is left unclaimed.
        if (lease == null || !eligibleFollowupSource(lease.state())) return DashIntentResult.NOT_APPLICABLE;
        PendingDashIntent existing = PENDING_DASH_INTENTS.get(player.m_20148_());
        // Only one unexpired intent is kept per player. A second dash inside that span reports
        // BUFFERED without replacing it, so the first direction and source session win.
        if (existing != null && !existing.vencido(gameTime)) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
                "dash duplicate-buffer ignored player=%s existingSession=%s newSession=%s tick=%d expires=%d",
                player.m_20148_(), existing.sourceSession, lease.session(), gameTime, existing.expiresAt);
            return DashIntentResult.BUFFERED;
        }
        boolean real = TempoCombate.janelas();
        long now = real ? TempoCombate.entradaMs() : gameTime;
        PendingDashIntent pending = new PendingDashIntent(player.m_20148_(), lease.session(),
            retroceder, player.m_9236_().m_46472_(), now,
            now + (real ? JanelaReal.ms(followupInputBufferTicks(player))
                : followupInputBufferTicks(player)), real);
        PENDING_DASH_INTENTS.put(player.m_20148_(), pending);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
            "dash buffered route=%s player=%s sourceSession=%s state=%s tick=%d expires=%d",
            retroceder ? "VANISH" : "RUSH", player.m_20148_(), lease.session(),
            lease.state(), gameTime, pending.expiresAt);
        return DashIntentResult.BUFFERED;
    }

    private static int followupInputBufferTicks(ServerPlayer player) {
        // A negative configured buffer is clamped to 0. In tick mode expiresAt then equals
        // gameTime, so the intent is already expired in the same tick it is stored.
        return Math.max(0, ConfigManager.getCombatConfig().getChampionsCombat().followupInputBufferTicks());
    }

    private static boolean isDashStunned(ServerPlayer player) {
        if (player == null) return false;
        // Either the stun effect or the stats status counts as stunned. A player without the stats
        // capability is not stunned by that check.
        return player.m_21023_(MainEffects.STUN.get()) || StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> ((StatsData)data).getStatus().isStunned()).orElse(false);
    }

    private static boolean eligibleFollowupSource(ChampionsCombatCoordinator.State state) {
        return state == ChampionsCombatCoordinator.State.SUPER_DASH
                || state == ChampionsCombatCoordinator.State.DASH_CLASH
                || state == ChampionsCombatCoordinator.State.FLOW_COMBAT
                || state == ChampionsCombatCoordinator.State.GRAB_HOLDER
                || state == ChampionsCombatCoordinator.State.GRAB_VICTIM
                || state == ChampionsCombatCoordinator.State.MELEE_CLASH;
    }

    private static int grabMaxTicks() {
        // This always yields 80 ticks.
        return Math.max(1, 80);
    }

    private static float flowStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        // The float costs return Float.MAX_VALUE when data or config is null, whereas the exact
        // variants below return zero in the same case.
        if (data == null || config == null) return Float.MAX_VALUE;
        // Cost is the larger of the flat amount and the percentage of max. For example, flat 20,
        // max 1000 and percent 0.05 give 50. An infinite product is capped at Float.MAX_VALUE.
        return Math.min(Float.MAX_VALUE, Math.max(config.flowStaminaCost(),
                data.getMaxStamina() * config.flowStaminaCostPercent()));
    }

    private static float flowEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return Float.MAX_VALUE;
        return Math.min(Float.MAX_VALUE, Math.max(config.flowEnergyCost(),
                data.getMaxEnergy() * config.flowEnergyCostPercent()));
    }

    private static BigDecimal exactMaxPercent(BigDecimal max, double percent) {
        // A null max, or a non-finite or negative percent, yields zero rather than propagating.
        if (max == null || !Double.isFinite(percent) || percent < 0.0) return BigDecimal.ZERO;
        return max.multiply(BigDecimal.valueOf(percent));
    }

    private static BigDecimal exactFlowStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        // A negative flat cost is clamped to 0 before comparing it with the percentage part.
        return BigDecimal.valueOf(Math.max(0.0, config.flowStaminaCost()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.flowStaminaCostPercent()));
    }

    private static BigDecimal exactFlowEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.flowEnergyCost()))
                .max(exactMaxPercent(data.getMaxEnergyExact(), config.flowEnergyCostPercent()));
    }

    private static BigDecimal exactGrabStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.grabStaminaMinimum()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.grabStaminaCostPercent()));
    }

    private static BigDecimal exactPursuitStaminaCost(CombatConfig.ChampionsCombatConfig config,
            boolean vanish, float cm) {
        // Stamina scales linearly with cm. For example, base 10 and cm 1.5 give 15. A negative or
        // non-finite cm costs nothing.
        if (config == null || !Float.isFinite(cm) || cm < 0.0F) return BigDecimal.ZERO;
        double base = vanish
                ? config.followupVanishStaminaCost() : config.followupRushStaminaCost();
        return BigDecimal.valueOf(Math.max(0.0, base)).multiply(BigDecimal.valueOf(cm));
    }

    private static BigDecimal exactPursuitEnergyCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config, boolean vanish, float cm) {
        // Only the vanish route costs energy; a rush is always zero.
        if (!vanish || data == null || config == null || !Float.isFinite(cm) || cm < 0.0F) {
            return BigDecimal.ZERO;
        }
        return exactMaxPercent(data.getMaxEnergyExact(), config.followupVanishEnergyPercent())
                .multiply(BigDecimal.valueOf(cm));
    }

    private static BigDecimal exactCounterStaminaCost(StatsData data,
            CombatConfig.ChampionsCombatConfig config) {
        if (data == null || config == null) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Math.max(0.0, config.parryFollowupStaminaMinimum()))
                .max(exactMaxPercent(data.getMaxStaminaExact(), config.parryFollowupStaminaPercent()));
    }

}
