/*
 * Builds a per-entity snapshot of exact numeric state (health, battle power, player attributes and
 * resources, combat values and posture), encodes each value as wire text and sends it to clients
 * in a ChampionsNumericDisplayStateS2C packet with a per-entity revision. Mutations call
 * markDirty, which queues a weak reference; flushDirty later drains that queue, adjusts a player's
 * current ki, stamina and poise to changed maxima, and publishes through syncToTracking.
 * syncToTracking compares the new snapshot with the stored one to decide whether the revision
 * advances and who receives it, while syncTo sends the current state to a single observer. All
 * state sits in static maps keyed by entity UUID, and forget, forgetEntity and clear remove it.
 * With the memo switch on, snapshot opens a thread-bound encode window so each encoded field
 * reuses cached text from the same slot of the entity's memo.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.bosses.multidao.BossCortes;
import com.dragonminez.champions.network.ChampionsNumericDisplayStateS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.PerfR2;
import com.dragonminez.server.events.players.StatsSyncGate;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Server-authored numeric display transport. */
public final class ChampionsNumericDisplayService {
    /**
     * Last snapshot built for each entity. syncToTracking compares against it to spot an unchanged
     * payload, and flushOne reads a player's previous maxima from it before republishing.
     */
    private static final Map<UUID, Snapshot> LAST_SNAPSHOT = new ConcurrentHashMap<>();
    /**
     * Revision last assigned per entity, advanced only through nextRevision or first set by
     * syncTo; forget and clear drop it, so the next sync starts again at max(1, authority
     * revision).
     */
    private static final Map<UUID, Long> REVISIONS = new ConcurrentHashMap<>();
    /**
     * Entities waiting for flushDirty. This is a plain HashMap, so every read and write is done
     * while holding the map's own lock. A weak reference lets a queued entity that nothing else
     * holds be collected; the flush then skips it.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> DIRTY = new HashMap<>();
    // Runtime switches, default on; disable via the system properties.
    private static final boolean SAFE_PUBLISH =
        !"false".equalsIgnoreCase(System.getProperty("dragonminez.perf.numericDisplaySafe", "true").trim());
    /**
     * The memo needs safe publishing to be on, and also the numericEncodeMemo switch read through
     * PerfR2.on.
     */
    private static final boolean ENCODE_MEMO = SAFE_PUBLISH && PerfR2.on("numericEncodeMemo");
    /**
     * Per-entity encode memos, created lazily by activeEncodeMemo on the first encode inside a
     * window.
     */
    private static final Map<UUID, EncodeMemo> ENCODE_MEMOS = new ConcurrentHashMap<>();
    // Transient encode window identity (set only while a snapshot is being built).
    private static Thread activeThread;
    private static UUID activeUuid;
    private static EncodeMemo activeMemo;
    /**
     * Counts the memo-backed encodes made so far in the open window, so each field gets its slot
     * from its position in buildSnapshot's evaluation order.
     */
    private static int activeSlot;
    /**
     * Entities whose flush failure was already logged, so each entity produces at most one error
     * line until it is forgotten or cleared.
     */
    private static final Set<UUID> FLUSH_FAILURES_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Server tick of each player's last publishable flush, read by flushedThisTick.
     */
    private static final Map<UUID, Long> FLUSHED_TICK = new ConcurrentHashMap<>();

    private ChampionsNumericDisplayService() {}

    /**
     * With safe publishing off, every entity passes, null included. Otherwise the entity must sit
     * in a ServerLevel, and the result of level.m_7654_().m_18695_() is passed in as the
     * serverThread flag.
     */
    public static boolean publishable(LivingEntity entity) {
        if (!SAFE_PUBLISH) return true;
        return entity != null && entity.m_9236_() instanceof ServerLevel level
            && publishable(true, level.m_7654_().m_18695_(), entity.isAddedToWorld(), entity.m_213877_());
    }

    /** Side-effect free publishability decision. */
    static boolean publishable(boolean serverLevel, boolean serverThread,
                               boolean addedToWorld, boolean removed) {
        // All four conditions must hold. Keeping this overload free of entity access lets the
        // decision be evaluated from plain flags.
        return serverLevel && serverThread && addedToWorld && !removed;
    }

    /** True when safe publication mode is enabled. */
    public static boolean safePublishEnabled() {
        return SAFE_PUBLISH;
    }

    /**
     * Any dirty reservation is dropped first because this call publishes the current state, so a
     * queued flush would only repeat it. A null snapshot means the exact health data is not
     * initialized yet, and nothing is stored or sent.
     */
    public static void syncToTracking(LivingEntity entity) {
        if (!eligible(entity) || !publishable(entity)) return;
        synchronized (DIRTY) { DIRTY.remove(entity.m_20148_()); }
        Snapshot snapshot = snapshot(entity);
        if (snapshot == null) return;
        // The new snapshot replaces the old one even when the payload is the same, so the stored
        // authority revision is always the newest.
        Snapshot previous = LAST_SNAPSHOT.put(entity.m_20148_(), snapshot);
        boolean sameTransaction = previous != null && snapshot.samePayload(previous);
        // Worked example: stored revision 4 and authority revision 2. A changed payload gives 5,
        // and an unchanged one keeps max(4, 2) = 4. If the authority revision is 9, both cases
        // give 9.
        long revision = REVISIONS.compute(
            entity.m_20148_(),
            (uuid, current) -> nextRevision(current, snapshot.authorityRevision(), !sameTransaction)
        );
        // Boss observer policy: 2 always publishes to trackers, 1 restricts a
        // changed payload to the owning player.
        int corte = BossCortes.displayObservadores(entity, !sameTransaction);
        // Policy 2 sends even an unchanged payload to the trackers, reusing the current revision.
        if (corte == 2) {
            NetworkHandler.sendToTrackingEntity(packet(entity, snapshot, revision), entity);
            return;
        }
        // For any other policy value, an unchanged payload sends nothing.
        if (sameTransaction) return;
        if (corte == 1
            && entity instanceof ServerPlayer owner) {
            NetworkHandler.sendToPlayer(packet(entity, snapshot, revision), owner);
            return;
        }
        // A changed payload under any other policy goes to every tracker and to the entity itself.
        NetworkHandler.sendToTrackingEntityAndSelf(packet(entity, snapshot, revision), entity);
    }

    /** Initial deterministic state for one observer, including an owner. */
    public static void syncTo(LivingEntity entity, ServerPlayer observer) {
        // The first call for an entity makes its snapshot the baseline, with revision max(1,
        // authority). A later call with a differing payload publishes it through syncToTracking
        // first, so the trackers get the change and the observer the same revision they saw.
        if (!eligible(entity) || observer == null || !publishable(entity)) return;
        Snapshot snapshot = snapshot(entity);
        if (snapshot == null) return;
        // putIfAbsent keeps an existing baseline, so the comparison below measures against what
        // the trackers last received rather than against this new snapshot.
        Snapshot previous = LAST_SNAPSHOT.putIfAbsent(entity.m_20148_(), snapshot);
        long revision = REVISIONS.computeIfAbsent(
            entity.m_20148_(), uuid -> Math.max(1L, snapshot.authorityRevision()));
        if (previous != null && !snapshot.samePayload(previous)) {
            syncToTracking(entity);
            // syncToTracking has advanced the stored revision. It is re-read so the observer gets
            // the same number the trackers got, and the earlier value is the fallback if nothing
            // is stored.
            revision = REVISIONS.getOrDefault(entity.m_20148_(), revision);
        }
        NetworkHandler.sendToPlayer(packet(entity, snapshot, revision), observer);
    }

    /**
     * Clears display state by UUID alone, for callers without the entity object, and also drops
     * the UUID's instance id through forgetUuid.
     */
    public static void forget(UUID entityUuid) {
        if (entityUuid != null) {
            forgetDisplayState(entityUuid);
            ChampionsEntityInstanceIds.forgetUuid(entityUuid);
        }
    }

    /**
     * Entity-based form of forget; the instance id is dropped through
     * ChampionsEntityInstanceIds.forget instead of forgetUuid.
     */
    public static void forgetEntity(LivingEntity entity) {
        if (entity != null) {
            forgetDisplayState(entity.m_20148_());
            ChampionsEntityInstanceIds.forget(entity);
        }
    }

    /**
     * Removes the entity from every per-entity map. Missing one would leave a stale baseline, memo
     * or flush tick for a later entity with the same UUID.
     */
    private static void forgetDisplayState(UUID entityUuid) {
        LAST_SNAPSHOT.remove(entityUuid);
        ENCODE_MEMOS.remove(entityUuid);
        REVISIONS.remove(entityUuid);
        synchronized (DIRTY) { DIRTY.remove(entityUuid); }
        FLUSH_FAILURES_LOGGED.remove(entityUuid);
        FLUSHED_TICK.remove(entityUuid);
    }

    /** Removes a stale dirty reservation without creating a snapshot. */
    public static void clearDirty(LivingEntity entity) {
        if (entity != null) {
            synchronized (DIRTY) { DIRTY.remove(entity.m_20148_()); }
        }
    }

    /**
     * Wipes all state, instance ids included. The next sync of any entity therefore counts as a
     * change and starts from a fresh baseline.
     */
    public static void clear() {
        LAST_SNAPSHOT.clear();
        ENCODE_MEMOS.clear();
        REVISIONS.clear();
        synchronized (DIRTY) { DIRTY.clear(); }
        FLUSH_FAILURES_LOGGED.clear();
        FLUSHED_TICK.clear();
        ChampionsEntityInstanceIds.clear();
    }

    /** Coalesce server-side numeric mutations until the next flushDirty. */
    public static void markDirty(LivingEntity entity) {
        // Skips null entities, entities with no level, levels where m_5776_() is true, and LEGACY
        // mode. Marking an entity again only replaces its reference, so many mutations in one tick
        // become one publication.
        if (entity == null
            || entity.m_9236_() == null
            || entity.m_9236_().m_5776_()
            || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) return;
        synchronized (DIRTY) {
            DIRTY.put(entity.m_20148_(), new WeakReference<>(entity));
        }
    }

    /** Publishes the final value of every entity marked dirty since the last flush. */
    public static void flushDirty() {
        // The queue is copied and cleared while the lock is held, so entities marked while the
        // flush runs stay queued and are not lost.
        Map<UUID, WeakReference<LivingEntity>> pending;
        synchronized (DIRTY) {
            if (DIRTY.isEmpty()) return;
            pending = new HashMap<>(DIRTY);
            DIRTY.clear();
        }
        pending.values().forEach(reference -> {
            // A collected reference returns null. That entity, and any entity that is removed or
            // has no usable level, is skipped without publishing.
            LivingEntity entity = reference.get();
            // A failing entity is skipped without stopping the rest of the
            // flush, and its failure is logged only once.
            if (entity != null && !entity.m_213877_()
                    && entity.m_9236_() != null && !entity.m_9236_().m_5776_()) {
                try {
                    flushOne(entity);
                } catch (RuntimeException failure) {
                    // The failure happened before flushOne's own DIRTY removal.
                    synchronized (DIRTY) { DIRTY.remove(entity.m_20148_()); }
                    // add returns true only for the first failure of an entity, which limits
                    // logging to one line per entity.
                    if (FLUSH_FAILURES_LOGGED.add(entity.m_20148_())) {
                        LogUtils.getLogger().error("[F-SEC1] Numeric/stat sync failed for {} ({}); skipped this tick, logged once per entity",
                            entity.m_7755_().getString(), entity.m_20148_(), failure);
                    }
                }
            }
        });
    }

    /**
     * The previous snapshot must be read before syncToTracking replaces it, because its maxima are
     * the old values that reconcileResources compares against. Non-players skip the stats steps
     * and only publish.
     */
    private static void flushOne(LivingEntity entity) {
        Snapshot previous = entity instanceof ServerPlayer
            ? LAST_SNAPSHOT.get(entity.m_20148_()) : null;
        if (entity instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                // Caches are invalidated before any maximum is read, so reconcileResources and the
                // health sync see recomputed values.
                stats.invalidateExactCaches();
                // Current ki, stamina and poise are adjusted before the derived maximum health is
                // applied and before the snapshot is built, so the published values already
                // include the adjustment.
                reconcileResources(stats, previous, ENCODE_MEMO ? ENCODE_MEMOS.get(entity.m_20148_()) : null);
                ChampionsExactHealthService.syncPlayerDerivedMaximumSilently(
                    player, stats.getMaxHealthExact()
                );
            });
            // The player's stats transaction is published under a fresh sync revision before the
            // numeric display packet goes out.
            long syncRevision = PlayerSyncRevision.next(player);
            StatsSyncGate.publishTransaction(player, syncRevision, true);
        }
        syncToTracking(entity);
        // Removes reservations that the flush's own mutations added after syncToTracking cleared
        // the entry, since the published snapshot already contains those changes.
        synchronized (DIRTY) { DIRTY.remove(entity.m_20148_()); }
        // Record the server tick of a publishable player flush.
        if (entity instanceof ServerPlayer player && publishable(entity)) {
            FLUSHED_TICK.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
        }
    }

    /**
     * Whether {@code flushDirty} flushed this player during the given server
     * tick and the player has not been marked dirty again since.
     */
    public static boolean flushedThisTick(ServerPlayer player, long tick) {
        // True only when the recorded tick equals the given tick and the player has not been
        // marked dirty again since that flush.
        if (player == null) return false;
        Long flushedAt = FLUSHED_TICK.get(player.m_20148_());
        if (flushedAt == null || flushedAt != tick) return false;
        synchronized (DIRTY) { return !DIRTY.containsKey(player.m_20148_()); }
    }

    /**
     * Nothing is adjusted without a previous snapshot, as on a player's first flush. The old
     * maxima come from the previous snapshot's text, decoded through memo slots 0, 1 and 2. A
     * resource is left alone when either its old or its new maximum is missing, for example when
     * its text was empty or its getter threw.
     */
    private static void reconcileResources(StatsData stats, Snapshot previous, EncodeMemo memo) {
        if (stats == null || previous == null) return;
        BigDecimal oldKi = decode(memo, 0, previous.maxKi());
        BigDecimal oldStamina = decode(memo, 1, previous.maxStamina());
        BigDecimal oldPoise = decode(memo, 2, previous.maxPoise());
        BigDecimal newKi = safeValue(stats::getMaxEnergyExact);
        BigDecimal newStamina = safeValue(stats::getMaxStaminaExact);
        BigDecimal newPoise = safeValue(stats::getMaxPoiseExact);
        if (oldKi != null && newKi != null) {
            stats.getResources().setCurrentEnergyExact(
                preserveMaximumDelta(stats.getResources().getCurrentEnergyExact(), oldKi, newKi));
        }
        if (oldStamina != null && newStamina != null) {
            stats.getResources().setCurrentStaminaExact(preserveMaximumDelta(
                stats.getResources().getCurrentStaminaExact(), oldStamina, newStamina));
        }
        if (oldPoise != null && newPoise != null) {
            stats.getResources().setCurrentPoiseExact(preserveMaximumDelta(
                stats.getResources().getCurrentPoiseExact(), oldPoise, newPoise));
        }
    }

    /**
     * A rise in the maximum is added to the current value, and a fall only caps it. Example:
     * current 80, old max 100, new max 150 gives delta 50, so 130 (within 150). If the max drops
     * to 60, the result is min(80, 60) = 60. A null current counts as 0, and a negative new
     * maximum is clamped to 0.
     */
    private static BigDecimal preserveMaximumDelta(BigDecimal current,
                                                   BigDecimal previousMaximum,
                                                   BigDecimal newMaximum) {
        BigDecimal safeCurrent = current == null ? BigDecimal.ZERO : current;
        BigDecimal safePrevious = previousMaximum == null ? BigDecimal.ZERO
            : previousMaximum;
        BigDecimal safeNew = newMaximum == null ? BigDecimal.ZERO
            : newMaximum.max(BigDecimal.ZERO);
        BigDecimal delta = safeNew.subtract(safePrevious);
        return delta.signum() > 0 ? safeCurrent.add(delta).min(safeNew)
            : safeCurrent.min(safeNew);
    }

    /**
     * Null, blank or unparseable text gives null, which makes reconcileResources skip that
     * resource.
     */
    private static BigDecimal decode(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return ExactDecimalWireCodec.decode(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Memoized decode: a slot's cached value is reused while the text is the
     * same reference or content-equal to the one that produced it.
     */
    static BigDecimal decode(EncodeMemo memo, int slot, String value) {
        // Without a memo every call decodes directly. With one, the slot's cached result is
        // returned when the text matches. Two null texts also count as a match and give the cached
        // null.
        if (memo == null) return decode(value);
        Decoded last = memo.decoded.get(slot);
        if (last != null
                && (last.text() == value || (value != null && value.equals(last.text())))) {
            return last.value();
        }
        BigDecimal decoded = decode(value);
        // The result is stored even when it is null, so the same bad text is not decoded again on
        // later flushes.
        memo.decoded.set(slot, new Decoded(value, decoded));
        return decoded;
    }

    /**
     * Requires a non-null entity whose level answers false to m_5776_(), a mode other than LEGACY,
     * and that ChampionsExactHealthCapability accepts the entity as a candidate.
     */
    private static boolean eligible(LivingEntity entity) {
        return entity != null && !entity.m_9236_().m_5776_()
            && ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY
            && ChampionsExactHealthCapability.isCandidate(entity);
    }

    private static Snapshot snapshot(LivingEntity entity) {
        if (!ENCODE_MEMO) return buildSnapshot(entity);
        // Opens the entity's encode window for this thread; the previous
        // window is saved and restored so nested use stays correct.
        Thread outerThread = activeThread;
        UUID outerUuid = activeUuid;
        EncodeMemo outerMemo = activeMemo;
        int outerSlot = activeSlot;
        activeThread = Thread.currentThread();
        activeUuid = entity.m_20148_();
        // The memo is looked up lazily on the first encode, and slot numbering restarts at 0 for
        // this entity.
        activeMemo = null;
        activeSlot = 0;
        try {
            return buildSnapshot(entity);
        } finally {
            activeThread = outerThread;
            activeUuid = outerUuid;
            activeMemo = outerMemo;
            activeSlot = outerSlot;
        }
    }

    private static Snapshot buildSnapshot(LivingEntity entity) {
        // ensure runs before data is read, so the first snapshot of an entity can initialize its
        // exact health. If the data is still missing or uninitialized, the result is null and
        // nothing is published.
        ChampionsExactHealthService.ensure(entity);
        ChampionsExactHealthData exact = ChampionsExactHealthService.data(entity);
        if (exact == null || !exact.initialized()) return null;
        ChampionsPostureService.ensureInitialized(entity);
        StatsData stats = entity instanceof ServerPlayer player
            ? StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null) : null;
        // Battle power sources are tried in order, each only while the value is still null: the
        // hybrid NPC resolved value, the exact-data override, player stats unless the player is
        // android-upgraded, IBattlePower for non-players, then the hybrid NPC profile.
        BigDecimal battlePower = ChampionsHybridNpcService.resolvedBattlePower(entity);
        if (battlePower == null) battlePower = exact.battlePowerOverride();
        if (battlePower == null && stats != null && !stats.getStatus().isAndroidUpgraded()) {
            battlePower = safeValue(stats::getBattlePowerExactValue);
        }
        if (battlePower == null && !(entity instanceof ServerPlayer)
                && entity instanceof IBattlePower powerEntity) {
            battlePower = finiteDecimal(powerEntity.getBattlePower());
        }
        if (battlePower == null) {
            ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(entity);
            if (profile != null) battlePower = finiteDecimal(profile.battlePower());
        }

        // Every field starts as empty text, and each encoder below returns empty text instead of
        // null. That keeps every String field non-null for samePayload's equals calls, and a field
        // with no source is published as empty text.
        String strength = "";
        String strikePower = "";
        String resistance = "";
        String vitality = "";
        String kiPower = "";
        String energy = "";
        String trainingPoints = "";
        String pendingAttributePoints = "";
        String currentKi = "";
        String maxKi = "";
        String currentStamina = "";
        String maxStamina = "";
        String currentPoise = "";
        String maxPoise = "";
        String meleeDamage = "";
        String maxMeleeDamage = "";
        String strikeDamage = "";
        String maxStrikeDamage = "";
        String kiDamage = "";
        String maxKiDamage = "";
        String defense = "";
        String maxDefense = "";
        String healthRegeneration = "";
        String staminaRegeneration = "";
        String energyRegeneration = "";
        String healthDrain = "";
        String staminaDrain = "";
        String energyDrain = "";
        String staminaPerHit = "";
        // Player path: attributes and point totals use the strict integer encoder, while
        // resources, damage, regeneration and drains use computed normalization. A getter that
        // throws blanks only its own field.
        if (stats != null) {
            strength = safeInteger(stats.getStats()::getStrengthExact);
            strikePower = safeInteger(stats.getStats()::getStrikePowerExact);
            resistance = safeInteger(stats.getStats()::getResistanceExact);
            vitality = safeInteger(stats.getStats()::getVitalityExact);
            kiPower = safeInteger(stats.getStats()::getKiPowerExact);
            energy = safeInteger(stats.getStats()::getEnergyExact);
            trainingPoints = safeInteger(stats.getResources()::getTrainingPointsExact);
            pendingAttributePoints = safeInteger(stats.getResources()::getPendingAttributePointsExact);
            currentKi = safeDecimal(stats.getResources()::getCurrentEnergyExact);
            maxKi = safeDecimal(stats::getMaxEnergyExact);
            currentStamina = safeDecimal(stats.getResources()::getCurrentStaminaExact);
            maxStamina = safeDecimal(stats::getMaxStaminaExact);
            currentPoise = safeDecimal(stats.getResources()::getCurrentPoiseExact);
            maxPoise = safeDecimal(stats::getMaxPoiseExact);
            meleeDamage = safeDecimal(stats::getMeleeDamageExact);
            maxMeleeDamage = safeDecimal(stats::getMaxMeleeDamageExact);
            strikeDamage = safeDecimal(stats::getStrikeDamageExact);
            maxStrikeDamage = safeDecimal(stats::getMaxStrikeDamageExact);
            kiDamage = safeDecimal(stats::getKiDamageExact);
            maxKiDamage = safeDecimal(stats::getMaxKiDamageExact);
            defense = safeDecimal(stats::getFlatMitigationExact);
            maxDefense = safeDecimal(stats::getMaxFlatMitigationExact);
            healthRegeneration = safeDecimal(stats::getHealthRegenPerSecondExact);
            staminaRegeneration = safeDecimal(stats::getStaminaRegenPerSecondExact);
            energyRegeneration = safeDecimal(() -> stats.getEnergyRegenPerSecondExact(false));
            healthDrain = safeDecimal(stats::getEffectiveHealthDrainExact);
            staminaDrain = safeDecimal(stats::getEffectiveStaminaDrainExact);
            energyDrain = safeDecimal(stats::getEffectiveEnergyDrainExact);
            staminaPerHit = safeDecimal(stats::getStaminaPerHitExact);
        } else {
            // Non-player path: ki and poise come from the hybrid NPC resources. Without those, a
            // posture participant gets poise from the posture service, but only when its maximum
            // is positive. Stamina stays empty on this path.
            ChampionsHybridNpcService.NumericResourceSnapshot resources =
                ChampionsHybridNpcService.numericResources(entity);
            if (resources != null) {
                currentKi = canonical(resources.currentKi());
                maxKi = canonical(resources.maxKi());
                currentPoise = canonical(resources.currentPoise());
                maxPoise = canonical(resources.maxPoise());
            } else if (entity.getPersistentData().m_128471_("ChampionsPostureParticipant")) {
                BigDecimal participantMax = ChampionsPostureService.maximum(entity);
                if (participantMax.signum() > 0) {
                    currentPoise = canonical(ChampionsPostureService.remaining(entity));
                    maxPoise = canonical(participantMax);
                }
            }
            ChampionsHybridNpcService.NumericCombatSnapshot combat =
                ChampionsHybridNpcService.numericCombat(entity);
            // NPC combat provides a single value per stat, so each max field repeats its current
            // value. A missing ranged value leaves both strike fields empty.
            if (combat != null) {
                meleeDamage = canonical(combat.meleeDamage());
                maxMeleeDamage = meleeDamage;
                strikeDamage = rangedOrEmpty(combat.rangedDamage());
                maxStrikeDamage = strikeDamage;
                kiDamage = canonical(combat.kiDamage());
                maxKiDamage = kiDamage;
                defense = canonical(combat.defense());
                maxDefense = defense;
                healthRegeneration = computedCanonical(combat.healthRegeneration());
            }
        }
        var postureAccumulatedValue = ChampionsPostureService.accumulated(entity);
        ChampionsPostureService.maximum(entity);
        var posturePercentValue = ChampionsPostureService.percent(entity);
        // Memo slots are handed out in evaluation order. The constructor arguments here are
        // encoded after all fields above, so changing the order of either part moves values to
        // other slots. A moved value only causes cache misses, because a hit also needs an equal
        // input.
        return new Snapshot(
            exact.revision(), ExactNumericPolicy.mode().name(),
            canonical(battlePower), strength, strikePower, resistance, vitality, kiPower,
            energy, trainingPoints, pendingAttributePoints,
            canonical(exact.current()), canonical(exact.maximum()),
            currentKi, maxKi, currentStamina, maxStamina,
            currentPoise, maxPoise,
            meleeDamage, maxMeleeDamage, strikeDamage, maxStrikeDamage,
            kiDamage, maxKiDamage, defense, maxDefense,
            healthRegeneration, staminaRegeneration, energyRegeneration,
            healthDrain, staminaDrain, energyDrain, staminaPerHit, entityInstanceUuid(entity),
            canonical(postureAccumulatedValue),
            canonical(posturePercentValue),
            ChampionsPostureService.isBroken(entity),
            ChampionsPostureService.brokenTicksRemaining(entity),
            ChampionsPostureService.protectionTicksRemaining(entity),
            canonical(ChampionsPostureService.lastDamage(entity)),
            ChampionsPostureService.lastHitId(entity),
            entity.getPersistentData().m_128454_("ChampionsPostureDamagedAt"),
            ChampionsPostureService.lastAttackerUuid(entity));
    }

    /**
     * Copies every snapshot field into a new packet together with the given revision, so each send
     * gets its own packet object.
     */
    private static ChampionsNumericDisplayStateS2C packet(
        LivingEntity entity, Snapshot snapshot, long revision) {
        return new ChampionsNumericDisplayStateS2C(
            entity.m_19879_(), entity.m_20148_(), revision, false,
            snapshot.mode(), snapshot.battlePower(), snapshot.strength(),
            snapshot.strikePower(), snapshot.resistance(), snapshot.vitality(),
            snapshot.kiPower(), snapshot.energy(), snapshot.trainingPoints(),
            snapshot.pendingAttributePoints(), snapshot.currentHealth(),
            snapshot.maxHealth(), snapshot.currentKi(), snapshot.maxKi(),
            snapshot.currentStamina(), snapshot.maxStamina(),
            snapshot.currentPoise(), snapshot.maxPoise(),
            snapshot.meleeDamage(), snapshot.maxMeleeDamage(),
            snapshot.strikeDamage(), snapshot.maxStrikeDamage(),
            snapshot.kiDamage(), snapshot.maxKiDamage(), snapshot.defense(),
            snapshot.maxDefense(),
            snapshot.healthRegeneration(), snapshot.staminaRegeneration(),
            snapshot.energyRegeneration(), snapshot.healthDrain(), snapshot.staminaDrain(),
            snapshot.energyDrain(), snapshot.staminaPerHit(), snapshot.entityInstanceUuid(),
            snapshot.postureAccumulated(), snapshot.posturePercent(),
            snapshot.postureBroken(), snapshot.postureBrokenTicks(),
            snapshot.postureProtectionTicks(), snapshot.lastPostureDamage(),
            snapshot.lastPostureHit(), snapshot.postureDamagedTick(),
            snapshot.lastPostureAttacker());
    }

    private static UUID entityInstanceUuid(LivingEntity entity) {
        return ChampionsEntityInstanceIds.forEntity(entity);
    }

    /**
     * Strict encoding: requireDecimal plus the wire codec. Inside an open window it uses the next
     * memo slot as a STRICT entry.
     */
    private static String canonical(BigDecimal value) {
        if (value == null) return "";
        EncodeMemo memo = activeEncodeMemo();
        if (memo != null) return memo.encode(activeSlot++, EncodeMemo.STRICT, value);
        return strictText(value);
    }

    /** Strict wire encoder shared with the memo's miss path. */
    static String strictText(BigDecimal value) {
        try {
            return ExactDecimalWireCodec.encode(ExactNumericPolicy.requireDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Integers are converted to BigDecimal and then use the strict decimal path, including its
     * memo slot.
     */
    private static String canonical(BigInteger value) {
        if (value == null) return "";
        try {
            return canonical(new BigDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Empty text for a missing ranged value. */
    private static String rangedOrEmpty(BigDecimal value) {
        return value == null ? "" : canonical(value);
    }

    /**
     * A throwing getter or a null result gives empty text, so one bad stat cannot stop the
     * snapshot from being built.
     */
    private static String safeDecimal(Supplier<BigDecimal> getter) {
        if (getter == null) return "";
        try {
            return computedCanonical(getter.get());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Normalized encode for computed aggregates. */
    private static String computedCanonical(BigDecimal value) {
        // Unlike canonical, the value goes through normalizeComputedDecimal before encoding, and
        // memo entries are stamped COMPUTED so a strict entry for the same value in that slot does
        // not count as a hit.
        if (value == null) return "";
        EncodeMemo memo = activeEncodeMemo();
        if (memo != null) return memo.encode(activeSlot++, EncodeMemo.COMPUTED, value);
        return computedText(value);
    }

    /** Computed-mode encoder shared with the memo's miss path. */
    static String computedText(BigDecimal value) {
        try {
            return ExactDecimalWireCodec.encode(
                ExactNumericPolicy.normalizeComputedDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Returns empty text for a null value as well as for a getter that throws.
     */
    private static String safeInteger(Supplier<BigInteger> getter) {
        if (getter == null) return "";
        try {
            BigInteger value = getter.get();
            return value == null ? "" : canonical(value);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Returns a normalized decimal rather than text. It feeds battle power and the new maxima in
     * reconcileResources, where null means no value.
     */
    private static BigDecimal safeValue(Supplier<BigDecimal> getter) {
        if (getter == null) return null;
        try {
            BigDecimal value = getter.get();
            return value == null ? null : ExactNumericPolicy.normalizeComputedDecimal(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * NaN and infinite values give null, so the next battle power source is tried.
     */
    private static BigDecimal finiteDecimal(double value) {
        return Double.isFinite(value) ? BigDecimal.valueOf(value) : null;
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing, and a changed payload never gets a
     * revision below 1. Example: no stored value, authority revision 0 and a changed payload gives
     * max(max(1, 1), 0) = 1.
     */
    private static long nextRevision(Long current, long authorityRevision, boolean changed) {
        long revision = current == null ? 0L : current;
        if (!changed) return Math.max(revision, authorityRevision);
        long next = revision >= Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L;
        return Math.max(Math.max(1L, next), authorityRevision);
    }

    /** The open window's memo, if {@code snapshot} targets the windowed entity. */
    private static EncodeMemo activeEncodeMemo() {
        // Calls from another thread, or made while no window is open, get no memo and encode
        // directly. The memo found on the first call is kept in activeMemo for the rest of the
        // window.
        if (activeThread != Thread.currentThread() || activeUuid == null) return null;
        EncodeMemo memo = activeMemo;
        if (memo == null) {
            memo = ENCODE_MEMOS.computeIfAbsent(activeUuid, uuid -> new EncodeMemo());
            activeMemo = memo;
        }
        return memo;
    }

    /** Whether this UUID has a memo. */
    static boolean hasEncodeMemo(UUID entityUuid) {
        return entityUuid != null && ENCODE_MEMOS.containsKey(entityUuid);
    }

    /** True while the per-entity encode+decode memo is active. */
    static boolean encodeMemoEnabled() {
        return ENCODE_MEMO;
    }

    /** Memoized previous-payload decode with its invalidation key. */
    private record Decoded(String text, BigDecimal value) {}

    /**
     * Per-entity memo of snapshot encodes, keyed by field position and stamped
     * with the digit-model parameters, plus the three decoded previous maxima
     * of {@code reconcileResources}.
     */
    static final class EncodeMemo {
        static final int STRICT = 0;
        static final int COMPUTED = 1;
        /**
         * Slots at or beyond this limit are still encoded but never cached.
         */
        private static final int SLOTS = 64;
        private final Entry[] entries = new Entry[SLOTS];
        /**
         * One slot each for the previous maximum of ki (0), stamina (1) and poise (2), matching
         * reconcileResources.
         */
        private final AtomicReferenceArray<Decoded> decoded = new AtomicReferenceArray<>(3);

        private record Entry(int kind, BigDecimal input, int maxIntegerDigits,
                             int decimalScale, int guardDigits, String text) {}

        /**
         * A hit needs the same kind, the same three policy parameters and an equal input.
         * BigDecimal equals also compares scale, so 1.0 and 1.00 miss each other but still encode
         * correctly.
         */
        String encode(int slot, int kind, BigDecimal value) {
            int digits = ExactNumericPolicy.maxIntegerDigits();
            int scale = ExactNumericPolicy.decimalScale();
            int guard = ExactNumericPolicy.guardDigits();
            boolean inRange = slot >= 0 && slot < SLOTS;
            if (inRange) {
                Entry entry = this.entries[slot];
                if (entry != null
                        && entry.kind() == kind
                        && entry.maxIntegerDigits() == digits
                        && entry.decimalScale() == scale
                        && entry.guardDigits() == guard
                        && (entry.input() == value || entry.input().equals(value))) {
                    return entry.text();
                }
            }
            // On a miss, the text comes from the same encoder used without a memo, so cached and
            // uncached output are always the same.
            String text = kind == COMPUTED
                ? ChampionsNumericDisplayService.computedText(value)
                : strictText(value);
            // Never store a miss encoded under parameters that moved mid-call.
            if (inRange
                    && digits == ExactNumericPolicy.maxIntegerDigits()
                    && scale == ExactNumericPolicy.decimalScale()
                    && guard == ExactNumericPolicy.guardDigits()) {
                // Storing replaces whatever the slot held, so each slot keeps only the most recent
                // encode.
                this.entries[slot] = new Entry(kind, value, digits, scale, guard, text);
            }
            return text;
        }
    }

    /**
     * authorityRevision is carried but left out of samePayload, so a change only to the exact-data
     * revision does not count as a payload change. nextRevision still raises the revision to it.
     */
    private record Snapshot(
        long authorityRevision, String mode, String battlePower, String strength,
        String strikePower, String resistance, String vitality, String kiPower,
        String energy, String trainingPoints, String pendingAttributePoints,
        String currentHealth, String maxHealth, String currentKi, String maxKi,
        String currentStamina, String maxStamina, String currentPoise,
        String maxPoise, String meleeDamage, String maxMeleeDamage,
        String strikeDamage, String maxStrikeDamage, String kiDamage,
        String maxKiDamage, String defense, String maxDefense, String healthRegeneration,
        String staminaRegeneration, String energyRegeneration,
        String healthDrain, String staminaDrain, String energyDrain,
        String staminaPerHit, UUID entityInstanceUuid, String postureAccumulated,
        String posturePercent, boolean postureBroken,
        long postureBrokenTicks, long postureProtectionTicks,
        String lastPostureDamage, UUID lastPostureHit,
        long postureDamagedTick, UUID lastPostureAttacker) {
        /**
         * Compares every field except authorityRevision. The two attacker and hit UUIDs go through
         * Objects.equals because they may be null.
         */
        private boolean samePayload(Snapshot other) {
            return other != null && mode.equals(other.mode)
                && battlePower.equals(other.battlePower)
                && strength.equals(other.strength)
                && strikePower.equals(other.strikePower)
                && resistance.equals(other.resistance)
                && vitality.equals(other.vitality)
                && kiPower.equals(other.kiPower)
                && energy.equals(other.energy)
                && trainingPoints.equals(other.trainingPoints)
                && pendingAttributePoints.equals(other.pendingAttributePoints)
                && currentHealth.equals(other.currentHealth)
                && maxHealth.equals(other.maxHealth)
                && currentKi.equals(other.currentKi) && maxKi.equals(other.maxKi)
                && currentStamina.equals(other.currentStamina)
                && maxStamina.equals(other.maxStamina)
                && currentPoise.equals(other.currentPoise)
                && maxPoise.equals(other.maxPoise)
                && meleeDamage.equals(other.meleeDamage)
                && maxMeleeDamage.equals(other.maxMeleeDamage)
                && strikeDamage.equals(other.strikeDamage)
                && maxStrikeDamage.equals(other.maxStrikeDamage)
                && kiDamage.equals(other.kiDamage)
                && maxKiDamage.equals(other.maxKiDamage)
                && defense.equals(other.defense)
                && maxDefense.equals(other.maxDefense)
                && healthRegeneration.equals(other.healthRegeneration)
                && staminaRegeneration.equals(other.staminaRegeneration)
                && energyRegeneration.equals(other.energyRegeneration)
                && healthDrain.equals(other.healthDrain)
                && staminaDrain.equals(other.staminaDrain)
                && energyDrain.equals(other.energyDrain)
                && staminaPerHit.equals(other.staminaPerHit)
                && entityInstanceUuid.equals(other.entityInstanceUuid)
                && postureAccumulated.equals(other.postureAccumulated)
                && posturePercent.equals(other.posturePercent)
                && postureBroken == other.postureBroken
                && postureBrokenTicks == other.postureBrokenTicks
                && postureProtectionTicks == other.postureProtectionTicks
                && lastPostureDamage.equals(other.lastPostureDamage)
                && Objects.equals(lastPostureHit,
                    other.lastPostureHit)
                && postureDamagedTick == other.postureDamagedTick
                && Objects.equals(lastPostureAttacker,
                    other.lastPostureAttacker);
        }
    }
}
