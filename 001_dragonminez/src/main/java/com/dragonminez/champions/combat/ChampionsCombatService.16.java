package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.defesa.ContraRegras;
import com.dragonminez.champions.fight.tempo.JanelaReal;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * Default approach parameters for a counter step when none are given.
     */
    private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH =
            new ChampionsCombatApproach.Parameters(0.42, 1.4, 1.55, 0.14, 24.0);

    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}
    private static final class ParryFollowup {
        final UUID id;
        final UUID attacker;
        final long openedAt;
        final long expiresAt;

        final boolean tempoReal;
        final boolean perfeito;
        final long fimMs;
        final long folgaMs;
        boolean visibleClosed;
        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt) {
            // Tick-mode followup: not real-time, not perfect, and no millisecond end or grace.
            this(id, attacker, openedAt, expiresAt, false, false, 0L, 0L);
        }
        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt,
                      boolean tempoReal, boolean perfeito, long fimMs, long folga) {
            this.id = id;
            this.attacker = attacker;
            this.openedAt = openedAt;
            this.expiresAt = expiresAt;
            this.tempoReal = tempoReal;
            this.perfeito = perfeito;
            this.fimMs = fimMs;
            // A negative grace is clamped to 0, so the acceptance window is never shorter than
            // fimMs.
            this.folgaMs = Math.max(0L, folga);
        }
        /**
         * The grace is read from config on every call, and a negative value counts as 0. For
         * example, expiresAt 200 with a grace of 3 gives 203.
         */
        long graceExpiresAt() {
            CombatConfig.ChampionsCombatConfig cfg =
                    ConfigManager.getCombatConfig().getChampionsCombat();
            return expiresAt + Math.max(0, cfg.followupPacketGraceTicks());
        }
        boolean visivelVencida(long agora) {
            // In real-time mode the check uses the current tick's start in milliseconds against
            // fimMs with no grace. In tick mode the followup stops being visible once the tick
            // counter passes expiresAt.
            return tempoReal ? ContraRegras.removivel(inicioTickMs(), fimMs, 0L) : agora > expiresAt;
        }

        boolean aceitaVencida(long agora) {
            // This differs from visivelVencida only by the grace: folgaMs in real-time mode, or
            // the configured packet grace in tick mode. So a followup can stop being shown while
            // it still accepts input.
            return tempoReal
                    ? ContraRegras.removivel(inicioTickMs(), fimMs, folgaMs)
                    : agora > graceExpiresAt();
        }

        boolean aceitaChegada(long agora) {
            // This always uses the millisecond rule, whether tempoReal is set or not. A followup
            // built with the four-argument constructor has fimMs and folgaMs of 0 here.
            return ContraRegras.aceita(agora, fimMs, folgaMs);
        }
        String prazo(long agora) {
            return tempoReal
                    ? String.format(Locale.ROOT, "ms now=%d tickStart=%d end=%d grace=%d perfect=%s",
                    ChampionsCombatClock.nowMs(), inicioTickMs(), fimMs, folgaMs, perfeito)
                    : String.format(Locale.ROOT, "ticks now=%d expires=%d grace=%d",
                    agora, expiresAt, graceExpiresAt());
        }
        private static long inicioTickMs() {
            long inicioNs = ChampionsCombatClock.spanEndNs();
            // spanEndNs of 0 means no span end is recorded, so the current clock is used instead.
            // Otherwise nanoseconds become milliseconds, e.g. 5_000_000_000 ns gives 5000 ms.
            return inicioNs == 0L ? ChampionsCombatClock.nowMs() : inicioNs / 1_000_000L;
        }
    }
    private record CombatStatusSnapshot(boolean present, boolean actionCharging,
                                        boolean chargingKi, boolean blocking,
                                        boolean stunEffect, boolean knockedDown,
                                        boolean strikeLocked, int flightMode,
                                        long transformationRevision) {
        /**
         * Used when no status was captured: present is false and the transformation revision is
         * -1.
         */
        private static final CombatStatusSnapshot EMPTY =
                new CombatStatusSnapshot(false, false, false, false, false, false, false, 0, -1L);
    }
    private enum FlowPhase { APPROACH, EXCHANGE, FINISHER }
    private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }
    private static final class FlowSession {
        final UUID id;
        final UUID first;
        final UUID second;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot firstSnapshot;
        Snapshot secondSnapshot;
        Vec3 firstAnchor;
        Vec3 secondAnchor;
        Vec3 flowAxis;
        FlowPresentation.Track presentation;
        long startedClock;
        /**
         * Starts at -1 and is set when the approach arrives.
         */
        long arrivedClock = -1L;
        long processedClock;
        Vec3 dashAxis;
        boolean contact;
        FlowRules.Exit exit;
        final Map<UUID, ArrayDeque<Long>> pulses;
        int hits;
        int damageAuthorizationBeat;
        boolean gatewayClaimed;
        DamageSource damageSource;
        FlowPhase phase = FlowPhase.APPROACH;
        long phaseStartedAt;

        long nextBeatAt;

        boolean finisherApplied;
        boolean restored;
        boolean closed;
        final float reservedStamina;
        final float reservedEnergy;
        boolean resourcesPaid;
        boolean committed;
        boolean visualStarted;

        FlowSession(UUID id, UUID first, UUID second,
                    ResourceKey<net.minecraft.world.level.Level> dimension,
                    long startedAt, Snapshot firstSnapshot, Snapshot secondSnapshot,
                    Vec3 firstAnchor, Vec3 secondAnchor,
                    Map<UUID, ArrayDeque<Long>> pulses, int hits, boolean contact,
                    boolean committed, float reservedStamina, float reservedEnergy,
                    boolean resourcesPaid) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.firstSnapshot = firstSnapshot;
            this.secondSnapshot = secondSnapshot;
            this.firstAnchor = firstAnchor;
            this.secondAnchor = secondAnchor;
            this.pulses = pulses;
            this.hits = hits;
            // The first phase, APPROACH, is timed from the session start.
            this.phaseStartedAt = startedAt;
            // Reserved amounts are never negative, so a refund or payment of them cannot go below
            // zero.
            this.reservedStamina = Math.max(0f, reservedStamina);
            this.reservedEnergy = Math.max(0f, reservedEnergy);
            this.resourcesPaid = resourcesPaid;
        }
    }
    private static final class GrabSession {
        final UUID id;
        final UUID holder;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot holderSnapshot;
        final Snapshot victimSnapshot;
        final CombatStatusSnapshot victimStatusSnapshot;
        final int[] escapeKeys;
        /**
         * These start at Long.MIN_VALUE, below any real timestamp, until the first strike or
         * breakout.
         */
        long lastStrikeAt = Long.MIN_VALUE;
        long lastBreakoutAt = Long.MIN_VALUE;
        int lastBreakoutSequence;
        final ArrayDeque<Long> breakoutPulses = new ArrayDeque<>();
        long chargeStartedAt = -1L;

        long contactAt;
        float reservedStamina;
        float reservedEnergy;
        boolean resourcesPaid;
        boolean connected;
        boolean committed;
        int strikeCount;
        int breakout;
        int anchorFailureStreak;
        boolean technicalFailure;
        boolean resourcesRefunded;
        boolean visualStarted;
        int lastHolderHurtTime;
        int lastVictimHurtTime;
        long arrivalGraceUntil;
        AABB previousVictimBox;
        Vec3 lastSafeAnchor;
        Vec3 lastHolderPosition;
        long lastVictimCorrectionAt = Long.MIN_VALUE;
        boolean closed;
        long spinStartedAt = -1L;
        boolean spinReal;
        long spinLastT = -1L;

        float spinYaw;
        int spinCharge;
        long tossAt = -1L;
        Vec3 tossVelocity;
        long pendingStrikeAt = -1L;
        int pendingStrikeKind;

        /**
         * Spin and toss times are -1 while unset. Setting either one marks the grab as a throw.
         */
        boolean throwing() { return spinStartedAt >= 0L || tossAt >= 0L; }

        GrabSession(UUID id, UUID holder, UUID victim,
                    ResourceKey<net.minecraft.world.level.Level> dimension,
                    long startedAt, Snapshot holderSnapshot, Snapshot victimSnapshot,
                    CombatStatusSnapshot victimStatusSnapshot, int[] escapeKeys) {
            this.id = id;
            this.holder = holder;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.holderSnapshot = holderSnapshot;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // A null or empty key list becomes a single key 0, so escapeKeys always has at least
            // one entry. Otherwise the array is cloned, and later changes to the caller's array do
            // not reach the session.
            this.escapeKeys = escapeKeys == null || escapeKeys.length == 0 ? new int[]{0} : escapeKeys.clone();
        }
    }
    private static final class ThrowState {
        final UUID victim;
        final UUID holder;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        Vec3 previous;
        final Snapshot victimSnapshot;
        final CombatStatusSnapshot victimStatusSnapshot;
        final UUID sessionId;
        ThrowState(UUID victim, UUID holder,
                   ResourceKey<net.minecraft.world.level.Level> dimension,
                   long startedAt, Vec3 previous, Snapshot victimSnapshot,
                   CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
            this.victim = victim;
            this.holder = holder;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.previous = previous;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // sessionId is never null; a null argument is replaced with a fixed UUID.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }
    private static final class LaunchWindow {
        final UUID id;
        final UUID sourceSessionId;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final ChampionsCombatStateS2C.Kind kind;
        long openedAt;
        long visibleUntil;
        long inputAcceptUntil;
        boolean visibleClosed;
        int linksUsed;
        boolean pursuitActive;
        boolean strikeReady;
        long strikeReadyUntil;
        boolean recoveryUsed;
        boolean defensiveUsed;
        final boolean real;
        LaunchWindow(UUID id, UUID sourceSessionId, UUID attacker, UUID victim,
                     ResourceKey<net.minecraft.world.level.Level> dimension,
                     ChampionsCombatStateS2C.Kind kind, long openedAt,
                     int visibleTicks, int acceptTicks, boolean real) {
            this.id = id;
            this.sourceSessionId = sourceSessionId;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.kind = kind;
            this.real = real;
            reopenInput(openedAt, visibleTicks, acceptTicks);
        }

        /**
         * When real is set, every stored time in this window is in milliseconds. Otherwise it is
         * in ticks. All values compared with these fields must use the same unit.
         */
        long dur(int ticks) { return real ? JanelaReal.ms(ticks) : ticks; }

        long abrir(long agora) { return real ? TempoCombate.agoraMs() : agora; }

        long entrada(long agora) { return real ? TempoCombate.entradaMs() : agora; }

        long leitura(long agora) { return real ? TempoCombate.inicioDoTickMs() : agora; }

        long golpe(long agora, long tick) { return real ? TempoCombate.chegadaOuTick(tick) : agora; }
        void reopenInput(long openedAt, int visibleTicks, int acceptTicks) {
            this.openedAt = openedAt;
            // The visible part always lasts at least one tick, and the accept part follows it. In
            // tick mode, openedAt 100 with visibleTicks 0 and acceptTicks 3 gives visibleUntil 101
            // and inputAcceptUntil 104.
            this.visibleUntil = openedAt + dur(Math.max(1, visibleTicks));
            this.inputAcceptUntil = visibleUntil + dur(Math.max(0, acceptTicks));
            // Reopening clears any strike that was armed, so input is accepted again.
            this.visibleClosed = false;
            this.strikeReady = false;
            this.strikeReadyUntil = 0L;
        }
        /**
         * Arming a strike closes the visible window. From here on the strike deadline, at least
         * one tick away, replaces the input deadline.
         */
        void openStrike(long now, int ticks) {
            this.strikeReady = true;
            this.strikeReadyUntil = now + dur(Math.max(1, ticks));
            this.visibleClosed = true;
        }
        boolean acceptsInput(long now) {
            if (real) return !pursuitActive && !strikeReady && JanelaReal.aceita(now, inputAcceptUntil);
            // In tick mode the stored deadlines become tick lengths again for the policy. A
            // visible length below 1 becomes 1, and a negative accept length becomes 0.
            return !pursuitActive && !strikeReady && ChampionsDashIntentPolicy.acceptsInput(now, openedAt,
                    (int) Math.max(1L, visibleUntil - openedAt),
                    (int) Math.max(0L, inputAcceptUntil - visibleUntil));
        }
        boolean acceptsRecovery(long now) {
            // Unlike acceptsInput, recovery is still allowed while a strike is ready, up to
            // strikeReadyUntil.
            return !pursuitActive && (strikeReady ? now <= strikeReadyUntil : now <= inputAcceptUntil);
        }
        long remaining(long now) {
            // While a pursuit runs, the window reports no time left yet never expires.
            if (pursuitActive) return 0L;
            return Math.max(0L, (strikeReady ? strikeReadyUntil : inputAcceptUntil) - now);
        }
        /**
         * This is true only until visibleClosed is set, so the visible expiry is reported once per
         * opening.
         */
        boolean visibleExpired(long now) { return !visibleClosed && now > visibleUntil; }
        boolean expired(long now) {
            if (pursuitActive) return false;
            return strikeReady ? now > strikeReadyUntil : now > inputAcceptUntil;
        }
    }
    private static final class PendingDashIntent {
        final UUID player;
        final UUID sourceSession;
        final boolean backwards;
        final ResourceKey<Level> dimension;
        final long capturedAt;
        final long expiresAt;
        final boolean real;
        PendingDashIntent(UUID player, UUID sourceSession, boolean backwards,
                          ResourceKey<Level> dimension, long capturedAt,
                          long expiresAt, boolean real) {
            this.player = player;
            this.sourceSession = sourceSession;
            this.backwards = backwards;
            this.dimension = dimension;
            this.capturedAt = capturedAt;
            this.expiresAt = expiresAt;
            this.real = real;
        }

        boolean vencido(long now) {
            long atual = real ? TempoCombate.inicioDoTickMs() : now;
            // The intent counts as expired at exactly expiresAt, but removivel drops it only after
            // that time. For one instant it is stale but still kept.
            return expiresAt <= atual;
        }
        
        boolean removivel(long now) {
            return (real ? TempoCombate.inicioDoTickMs() : now) > expiresAt;
        }
    }
    private static final class PursuitState {
        final UUID id;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final boolean vanish;
        final int linkIndex;
        final float reservedStamina;
        final float reservedEnergy;
        final int travelBudget;
        final Vec3 vanishBehind;
        boolean arrived;
        boolean committed;
        boolean visualStarted;
        ApproachTerminal terminal;
        boolean closed;
        ChampionsCombatApproach.Result previousResult;
        ChampionsCombatApproach.Result lastResult;
        double lastDistance;
        Vec3 lastDestination;
        PursuitState(UUID id, UUID attacker, UUID victim,
                     ResourceKey<net.minecraft.world.level.Level> dimension,
                     long startedAt, Snapshot snapshot, boolean vanish,
                     int linkIndex, float reservedStamina, float reservedEnergy,
                     int travelBudget, Vec3 vanishBehind) {
            this.id = id;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            this.vanish = vanish;
            this.linkIndex = linkIndex;
            this.reservedStamina = Math.max(0f, reservedStamina);
            this.reservedEnergy = Math.max(0f, reservedEnergy);
            // The travel budget is clamped to 8..30, so 3 becomes 8 and 40 becomes 30.
            this.travelBudget = Math.max(8, Math.min(30, travelBudget));
            this.vanishBehind = vanishBehind;
        }
    }
    private static final class CounterStepState {
        final UUID id;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final CombatAttackRequestC2S request;
        final float reservedStamina;
        final int travelBudget;
        final boolean perfeito;
        final ChampionsCombatApproach.Parameters approach;
        boolean committed;
        boolean visualStarted;
        ApproachTerminal terminal;
        boolean closed;
        CounterStepState(UUID id, UUID attacker, UUID victim,
                         ResourceKey<net.minecraft.world.level.Level> dimension,
                         long startedAt, Snapshot snapshot,
                         CombatAttackRequestC2S request,
                         float reservedStamina, int travelBudget,
                         boolean perfeito,
                         ChampionsCombatApproach.Parameters approach) {
            this.id = id;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            this.request = request;
            this.reservedStamina = Math.max(0f, reservedStamina);
            // The same 8..30 clamp applies as in PursuitState.
            this.travelBudget = Math.max(8, Math.min(30, travelBudget));
            this.perfeito = perfeito;
            // A null approach falls back to the shared counter-step parameters.
            this.approach = approach == null ? COUNTER_STEP_APPROACH : approach;
        }
    }
    private static final class RecoveryState {
        final UUID id;
        final UUID entity;
        final ResourceKey<net.minecraft.world.level.Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final int durationTicks;
        Vec3 destination;
        boolean teleported;
        boolean reactionRecovery;
        boolean closed;
        RecoveryState(UUID id, UUID entity,
                      ResourceKey<net.minecraft.world.level.Level> dimension,
                      long startedAt, Snapshot snapshot, int durationTicks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // The duration is at least one tick.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

}
