/*
 * Caches per-entity numeric display snapshots sent by the server, keyed by entity UUID, and
 * decides which snapshot a caller may read. apply screens each incoming message and then either
 * promotes it into STATES when the matching entity is already loaded, queues it in PENDING, or
 * routes a removal. prune must run regularly: it gives queued messages deadlines, drops expired
 * ones, promotes those whose entity has appeared, drops stale id mappings and sends throttled
 * resync requests. Seven static maps share this state, with TERMINAL_REVISIONS acting as
 * tombstones so that older messages cannot revive a dropped entity.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsNumericDisplayResyncRequestC2S;
import com.dragonminez.champions.network.ChampionsNumericDisplayStateS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Revision-guarded cache for server-approved numeric display snapshots. */
public final class ChampionsNumericDisplayClientState {
    /**
     * Treated as "no UUID" by every check in this class, the same as null.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    /**
     * A message queued at tick 100 gets expiresAt 140, and prune drops it once now reaches 140
     * without the entity having loaded.
     */
    private static final long PENDING_TICKS = 40L;
    /**
     * Marks a message queued while f_91073_ was null; prune swaps it for now + PENDING_TICKS the
     * first time it runs with f_91073_ set.
     */
    private static final long UNSET_DEADLINE = Long.MAX_VALUE;
    /**
     * Shared cap for PENDING, TERMINAL_REVISIONS and RESYNC_REQUESTS, each kept at no more than
     * 256 entries after an insert.
     */
    private static final int MAX_PENDING = 256;
    private static final Map<UUID, View> STATES = new HashMap<>();
    private static final Map<Integer, UUID> IDS = new HashMap<>();
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Highest revision known for each UUID whose state was dropped; apply, promote and queue
     * reject any message at or below it.
     */
    private static final Map<UUID, Long> TERMINAL_REVISIONS = new HashMap<>();
    /**
     * Tick of the last resync request per UUID, used for throttling and cleared whenever a
     * snapshot is applied or confirmed.
     */
    private static final Map<UUID, Long> RESYNC_REQUESTS = new HashMap<>();
    private static final Map<UUID, Long> LAST_APPLIED_TICKS = new HashMap<>();
    /**
     * Weak references keep the cache from holding entities alive; reads compare the referent by
     * identity, not equality.
     */
    private static final Map<UUID, WeakReference<Entity>> ENTITY_INSTANCES = new HashMap<>();
    private static final long RESYNC_INTERVAL_TICKS = 40L;

    private ChampionsNumericDisplayClientState() { }

    /**
     * Runs valid non-remove messages through the tombstone check, then promotes them if the entity
     * is loaded now or queues them for prune.
     */
    public static void apply(ChampionsNumericDisplayStateS2C message) {
        if (message == null) return;
        // Negative ids, missing or zero UUIDs and non-positive revisions are dropped silently,
        // because revision 0 is what the resync request uses to mean "nothing cached".
        if (message.entityId() < 0 || message.entityUuid() == null || ZERO_UUID.equals(message.entityUuid())
                || message.revision() <= 0L) {
            return;
        }
        if (message.remove()) {
            remove(message.entityId(), message.entityUuid(), message.revision());
            return;
        }
        Long terminal = TERMINAL_REVISIONS.get(message.entityUuid());
        if (terminal != null && message.revision() <= terminal) return;
        Minecraft minecraft = Minecraft.m_91087_();
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(message.entityId());
        // The id must resolve to an entity whose m_20148_ equals the message UUID; a reused id
        // that now belongs to another entity sends the message to the queue instead.
        if (entity != null && message.entityUuid().equals(entity.m_20148_())) {
            promote(message);
            return;
        }
        queue(message, pendingDeadline(minecraft));
    }

    /**
     * Stores a decoded View only if it is newer than both the tombstone and the current View, and
     * only if the instance UUIDs agree.
     */
    private static void promote(ChampionsNumericDisplayStateS2C message) {
        Long terminal = TERMINAL_REVISIONS.get(message.entityUuid());
        if (terminal != null && message.revision() <= terminal) return;
        View previous = STATES.get(message.entityUuid());
        if (previous != null && message.revision() <= previous.revision()) {
            // An equal revision is treated as a confirmation: with stored rev 5, an incoming rev 5
            // from a compatible instance only refreshes the applied tick and clears the resync
            // throttle. A zero or null instance UUID on either side counts as compatible.
            if (message.revision() == previous.revision()
                    && (isZero(message.entityInstanceUuid())
                    || isZero(previous.entityInstanceUuid())
                    || message.entityInstanceUuid().equals(previous.entityInstanceUuid()))) {
                LAST_APPLIED_TICKS.put(message.entityUuid(), now(Minecraft.m_91087_()));
                RESYNC_REQUESTS.remove(message.entityUuid());
            }
            return;
        }
        // A higher revision for a different entity instance is refused, so the old instance's
        // snapshot stays until a removal, beginTracking or prune clears it.
        if (previous != null && !isZero(message.entityInstanceUuid()) && !isZero(previous.entityInstanceUuid())
                && !message.entityInstanceUuid().equals(previous.entityInstanceUuid())) {
            return;
        }
        // Every map write comes after the View is built, so an IllegalArgumentException here
        // leaves all maps unchanged.
        try {
            View next = new View(message.entityUuid(), message.revision(), message.mode(),
                    decimal(message.battlePower()), decimal(message.strength()), decimal(message.strikePower()),
                    decimal(message.resistance()), decimal(message.vitality()), decimal(message.kiPower()),
                    decimal(message.energy()), decimal(message.trainingPoints()),
                    decimal(message.pendingAttributePoints()), decimal(message.currentHealth()),
                    decimal(message.maxHealth()), decimal(message.currentKi()), decimal(message.maxKi()),
                    decimal(message.currentStamina()), decimal(message.maxStamina()), decimal(message.currentPoise()),
                    decimal(message.maxPoise()), decimal(message.meleeDamage()), decimal(message.maxMeleeDamage()),
                    decimal(message.strikeDamage()), decimal(message.maxStrikeDamage()), decimal(message.kiDamage()),
                    decimal(message.maxKiDamage()), decimal(message.defense()), decimal(message.maxDefense()),
                    decimal(message.healthRegeneration()), decimal(message.staminaRegeneration()),
                    decimal(message.energyRegeneration()), decimal(message.healthDrain()),
                    decimal(message.staminaDrain()), decimal(message.energyDrain()), decimal(message.staminaPerHit()),
                    message.entityInstanceUuid(), decimal(message.postureAccumulated()),
                    decimal(message.posturePercent()), message.postureBroken(), message.postureBrokenTicks(),
                    message.postureProtectionTicks(), decimal(message.lastPostureDamage()),
                    message.lastPostureHit(), message.postureDamagedTick(), message.lastPostureAttacker());
            // An accepted newer revision supersedes any earlier tombstone for this UUID.
            TERMINAL_REVISIONS.remove(message.entityUuid());
            // If this id was mapped to a different UUID, that UUID is tombstoned at its highest
            // known revision and all of its state is dropped.
            UUID displaced = IDS.put(message.entityId(), message.entityUuid());
            if (displaced != null && !displaced.equals(message.entityUuid())) {
                rememberTerminal(displaced, terminalRevision(displaced));
                STATES.remove(displaced);
                PENDING.remove(displaced);
                LAST_APPLIED_TICKS.remove(displaced);
                ENTITY_INSTANCES.remove(displaced);
            }
            STATES.put(message.entityUuid(), next);
            // The instance is pinned only when the entity is loaded; when it is not, get(Entity)
            // skips the identity check.
            Entity loaded = Minecraft.m_91087_().f_91073_ == null ? null
                    : Minecraft.m_91087_().f_91073_.m_6815_(message.entityId());
            if (loaded != null && message.entityUuid().equals(loaded.m_20148_())) {
                ENTITY_INSTANCES.put(message.entityUuid(), new WeakReference<>(loaded));
            }
            LAST_APPLIED_TICKS.put(message.entityUuid(), now(Minecraft.m_91087_()));
            RESYNC_REQUESTS.remove(message.entityUuid());
            PENDING.remove(message.entityUuid());
        } catch (IllegalArgumentException ignored) {
            // The snapshot is dropped without storing partial state.
        }
    }

    /**
     * Keeps at most one queued message per UUID, always the highest revision seen.
     */
    private static void queue(ChampionsNumericDisplayStateS2C message, long expiresAt) {
        Long terminal = TERMINAL_REVISIONS.get(message.entityUuid());
        if (terminal != null && message.revision() <= terminal) return;
        Pending previous = PENDING.get(message.entityUuid());
        if (previous != null && previous.message().revision() >= message.revision()) return;
        // At the cap, a new UUID evicts the entry with the earliest deadline; UNSET_DEADLINE
        // entries hold Long.MAX_VALUE and are evicted last.
        if (PENDING.size() >= MAX_PENDING && previous == null) {
            UUID oldest = PENDING.entrySet().stream()
                    .min(Map.Entry.comparingByValue(Comparator.comparingLong(Pending::expiresAt)))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest != null) PENDING.remove(oldest);
        }
        PENDING.put(message.entityUuid(), new Pending(message, expiresAt));
    }

    /**
     * Handles a server removal; it applies only if its revision is at least the highest stored,
     * queued or tombstoned revision.
     */
    private static void remove(int entityId, UUID entityUuid, long revision) {
        if (entityId < 0 || entityUuid == null || ZERO_UUID.equals(entityUuid) || revision <= 0L) return;
        View current = STATES.get(entityUuid);
        Pending pending = PENDING.get(entityUuid);
        // Example: a stored View at rev 7 and a queued rev 9 give knownRevision 9, so a removal at
        // rev 8 is ignored and one at rev 9 is accepted.
        long knownRevision = Math.max(current == null ? 0L : current.revision(),
                pending == null ? 0L : pending.message().revision());
        Long terminal = TERMINAL_REVISIONS.get(entityUuid);
        boolean accepted = revision >= knownRevision && (terminal == null || revision >= terminal);
        if (!accepted) return;
        rememberTerminal(entityUuid, revision);
        STATES.remove(entityUuid);
        LAST_APPLIED_TICKS.remove(entityUuid);
        // The id is unmapped only if it still points to this UUID, so a mapping already reused by
        // another entity survives.
        if (entityUuid.equals(IDS.get(entityId))) {
            IDS.remove(entityId);
        }
        if (pending == null || revision >= pending.message().revision()) {
            PENDING.remove(entityUuid);
        }
    }

    /**
     * Unlike get(Entity), this lookup has side effects: if the id no longer resolves to an entity
     * with the indexed UUID, the mapping is tombstoned and dropped.
     */
    public static View get(int entityId) {
        UUID uuid = IDS.get(entityId);
        if (uuid == null) return null;
        Minecraft minecraft = Minecraft.m_91087_();
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entityId);
        if (entity == null || !uuid.equals(entity.m_20148_())) {
            IDS.remove(entityId);
            rememberTerminal(uuid, terminalRevision(uuid));
            STATES.remove(uuid);
            LAST_APPLIED_TICKS.remove(uuid);
            ENTITY_INSTANCES.remove(uuid);
            return null;
        }
        WeakReference<Entity> instance = ENTITY_INSTANCES.get(uuid);
        // A different object carrying the same UUID gets null, and the cached state is left in
        // place.
        if (instance != null && instance.get() != entity) return null;
        return STATES.get(uuid);
    }

    /** Returns only when the snapshot still belongs to this loaded local instance. */
    public static View get(Entity entity) {
        if (entity == null) return null;
        // No lookup through f_91073_ and no eviction here; the id index and the pinned instance
        // must both agree with the given entity.
        UUID indexed = IDS.get(entity.m_19879_());
        if (!entity.m_20148_().equals(indexed)) return null;
        WeakReference<Entity> instance = ENTITY_INSTANCES.get(entity.m_20148_());
        if (instance != null && instance.get() != entity) return null;
        return STATES.get(entity.m_20148_());
    }

    /**
     * Returns by UUID alone, with no id or instance check.
     */
    public static View get(UUID entityUuid) {
        return entityUuid == null ? null : STATES.get(entityUuid);
    }

    /** Binds cached state to the actual loaded entity instance. */
    public static void beginTracking(Entity entity) {
        // Re-indexes the entity's id to its UUID, pins this object, and keeps the old snapshot
        // only when both the id mapping and the pinned object already match.
        if (entity == null || entity.m_20148_() == null || ZERO_UUID.equals(entity.m_20148_())) return;
        UUID uuid = entity.m_20148_();
        UUID indexed = IDS.get(entity.m_19879_());
        boolean alreadyIndexedForEntity = uuid.equals(indexed);
        WeakReference<Entity> knownInstance = ENTITY_INSTANCES.get(uuid);
        boolean sameLoadedInstance = knownInstance != null && knownInstance.get() == entity;

        // Another UUID held this id, so its state is tombstoned and cleared.
        if (indexed != null && !alreadyIndexedForEntity) {
            rememberTerminal(indexed, terminalRevision(indexed));
            STATES.remove(indexed);
            PENDING.remove(indexed);
            LAST_APPLIED_TICKS.remove(indexed);
            ENTITY_INSTANCES.remove(indexed);
        }
        // Stale ids that still point at this UUID are removed, leaving the current id as the only
        // one.
        IDS.entrySet().removeIf(entry -> entry.getValue().equals(uuid) && entry.getKey() != entity.m_19879_());
        // A new id or a different object means the cached snapshot describes something else, so it
        // is dropped until the server sends a new one.
        if (!alreadyIndexedForEntity || !sameLoadedInstance) {
            STATES.remove(uuid);
            LAST_APPLIED_TICKS.remove(uuid);
        }
        ENTITY_INSTANCES.put(uuid, new WeakReference<>(entity));
        Pending pending = PENDING.get(uuid);
        // A queued message keyed to another id could never match this entity, so it is discarded;
        // one for the current id stays for prune to promote.
        if (pending != null && pending.message().entityId() != entity.m_19879_()) {
            PENDING.remove(uuid);
        }
        // Lifting the tombstone lets any positive revision apply again for this freshly tracked
        // entity.
        TERMINAL_REVISIONS.remove(uuid);
    }

    /**
     * Drops everything for whichever UUID the id mapped to, tombstoning it at its highest known
     * revision.
     */
    public static void remove(int entityId) {
        UUID uuid = IDS.remove(entityId);
        if (uuid == null) return;
        rememberTerminal(uuid, terminalRevision(uuid));
        STATES.remove(uuid);
        PENDING.remove(uuid);
        LAST_APPLIED_TICKS.remove(uuid);
        ENTITY_INSTANCES.remove(uuid);
    }

    /** UUID-aware cleanup; does nothing when the id is indexed to a different entity. */
    public static void remove(int entityId, UUID entityUuid) {
        if (entityUuid == null || ZERO_UUID.equals(entityUuid)) return;
        UUID indexed = IDS.get(entityId);
        if (indexed != null && !entityUuid.equals(indexed)) return;
        // With no mapping for the id, the UUID's state is still cleared.
        if (entityUuid.equals(indexed)) IDS.remove(entityId);
        rememberTerminal(entityUuid, terminalRevision(entityUuid));
        STATES.remove(entityUuid);
        PENDING.remove(entityUuid);
        LAST_APPLIED_TICKS.remove(entityUuid);
        ENTITY_INSTANCES.remove(entityUuid);
    }

    /**
     * Order matters: deadlines are assigned before expiry so unset ones are never removed, and
     * expired messages are dropped before promotion so they cannot be applied late.
     */
    public static void prune(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null) return;
        long now = now(minecraft);
        PENDING.replaceAll((pendingUuid, existing) -> existing.expiresAt() == UNSET_DEADLINE
                ? new Pending(existing.message(), now + PENDING_TICKS)
                : existing);
        PENDING.entrySet().removeIf(pendingEntry -> pendingEntry.getValue().expiresAt() <= now);
        // Iterates over a copy because promote removes entries from PENDING.
        for (Pending pending : List.copyOf(PENDING.values())) {
            Entity entity = minecraft.f_91073_.m_6815_(pending.message().entityId());
            if (entity != null && entity.m_20148_().equals(pending.message().entityUuid())) {
                promote(pending.message());
            }
        }
        // Any id whose entity is gone or now has another UUID is tombstoned and removed along with
        // that UUID's state.
        IDS.entrySet().removeIf(indexEntry -> {
            Entity indexedEntity = minecraft.f_91073_.m_6815_(indexEntry.getKey());
            if (indexedEntity != null && indexedEntity.m_20148_().equals(indexEntry.getValue())) return false;
            rememberTerminal(indexEntry.getValue(), terminalRevision(indexEntry.getValue()));
            STATES.remove(indexEntry.getValue());
            LAST_APPLIED_TICKS.remove(indexEntry.getValue());
            ENTITY_INSTANCES.remove(indexEntry.getValue());
            return true;
        });
        // Only EXACT snapshots are refreshed. Example: applied at tick 100, the age at tick 111 is
        // 11 > 10, so a request is sent, and requestResync blocks repeats until tick 140.
        for (Map.Entry<UUID, View> entry : Map.copyOf(STATES).entrySet()) {
            View view = entry.getValue();
            if (!view.exact()) continue;
            Long applied = LAST_APPLIED_TICKS.get(entry.getKey());
            long age = applied == null ? Long.MAX_VALUE : now - applied;
            if (!shouldRefreshValidatedSnapshot(true, age)) continue;
            UUID uuid = entry.getKey();
            // Linear search of IDS for the id mapped to this UUID; an unmapped UUID is skipped.
            Integer id = IDS.entrySet().stream()
                    .filter(index -> uuid.equals(index.getValue()))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            if (id == null) continue;
            Entity loaded = minecraft.f_91073_.m_6815_(id);
            if (loaded != null && uuid.equals(loaded.m_20148_())) {
                requestResync(loaded);
            }
        }
    }

    /**
     * Sends a resync request carrying the cached revision (0 if none), at most once per
     * RESYNC_INTERVAL_TICKS per UUID.
     */
    public static void requestResync(Entity entity) {
        if (entity == null || entity.m_20148_() == null || ZERO_UUID.equals(entity.m_20148_())) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // No request is sent while f_91073_ or f_91074_ is null or while m_5833_ returns true.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()) return;
        long now = minecraft.f_91073_.m_46467_();
        UUID uuid = entity.m_20148_();
        Long previous = RESYNC_REQUESTS.get(uuid);
        if (previous != null && now - previous < RESYNC_INTERVAL_TICKS) return;
        RESYNC_REQUESTS.put(uuid, now);
        // Over the cap, it evicts whichever key the HashMap iterator yields first, which may be
        // the UUID just added.
        if (RESYNC_REQUESTS.size() > MAX_PENDING) {
            UUID oldest = RESYNC_REQUESTS.keySet().iterator().next();
            RESYNC_REQUESTS.remove(oldest);
        }
        View view = STATES.get(uuid);
        NetworkHandler.sendToServer(new ChampionsNumericDisplayResyncRequestC2S(entity.m_19879_(), uuid,
                view == null ? 0L : view.revision()));
    }

    /** True when no validated snapshot is cached for this entity instance. */
    public static boolean isSnapshotUnavailable(Entity entity) {
        // Goes through get(Entity), so a snapshot bound to another instance also counts as
        // unavailable.
        return entity != null && shouldRenderUnavailable(get(entity) != null);
    }

    /** True only for a cached snapshot whose last application is older than the refresh age. */
    public static boolean isRefreshDue(Entity entity) {
        // Needs a snapshot that get(Entity) accepts; a missing applied tick gives age
        // Long.MAX_VALUE, which is always due.
        if (entity == null || get(entity) == null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return false;
        Long applied = LAST_APPLIED_TICKS.get(entity.m_20148_());
        long age = applied == null ? Long.MAX_VALUE : minecraft.f_91073_.m_46467_() - applied;
        return shouldRefreshValidatedSnapshot(true, age);
    }

    static boolean shouldRenderUnavailable(boolean hasValidatedSnapshot) {
        return !hasValidatedSnapshot;
    }

    /**
     * The threshold is exclusive: an age of exactly 10 ticks is not yet due.
     */
    static boolean shouldRefreshValidatedSnapshot(boolean hasValidatedSnapshot, long ageTicks) {
        return hasValidatedSnapshot && ageTicks > 10L;
    }

    /**
     * Same result as isSnapshotUnavailable.
     */
    @Deprecated(forRemoval = false)
    public static boolean needsResync(Entity entity) {
        return isSnapshotUnavailable(entity);
    }

    /**
     * Also forgets tombstones, so old revisions are accepted again afterwards.
     */
    public static void clear() {
        STATES.clear();
        IDS.clear();
        PENDING.clear();
        TERMINAL_REVISIONS.clear();
        RESYNC_REQUESTS.clear();
        LAST_APPLIED_TICKS.clear();
        ENTITY_INSTANCES.clear();
    }

    /**
     * Highest revision known for a UUID across its tombstone, stored View and queued message, or 0
     * if none.
     */
    private static long terminalRevision(UUID uuid) {
        long revision = TERMINAL_REVISIONS.getOrDefault(uuid, 0L);
        View view = STATES.get(uuid);
        if (view != null) revision = Math.max(revision, view.revision());
        Pending pending = PENDING.get(uuid);
        if (pending != null) revision = Math.max(revision, pending.message().revision());
        return revision;
    }

    private static boolean isZero(UUID uuid) {
        return uuid == null || ZERO_UUID.equals(uuid);
    }

    /**
     * Only raises a tombstone: recording rev 4 over an existing rev 6 does nothing; zero or
     * negative revisions are ignored.
     */
    private static void rememberTerminal(UUID uuid, long revision) {
        if (uuid == null || ZERO_UUID.equals(uuid) || revision <= 0L) return;
        Long previous = TERMINAL_REVISIONS.get(uuid);
        if (previous != null && previous >= revision) return;
        // A new UUID at the cap evicts the first key from the HashMap iterator.
        if (previous == null && TERMINAL_REVISIONS.size() >= MAX_PENDING) {
            UUID oldest = TERMINAL_REVISIONS.keySet().iterator().next();
            TERMINAL_REVISIONS.remove(oldest);
        }
        TERMINAL_REVISIONS.put(uuid, revision);
    }

    /**
     * Falls back to tick 0 when f_91073_ is null.
     */
    private static long now(Minecraft minecraft) {
        return minecraft == null || minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private static long pendingDeadline(Minecraft minecraft) {
        return minecraft == null || minecraft.f_91073_ == null
                ? UNSET_DEADLINE
                : minecraft.f_91073_.m_46467_() + PENDING_TICKS;
    }

    /**
     * Blank or undecodable fields become null, so one bad field does not drop the whole snapshot.
     */
    private static BigDecimal decimal(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return ExactDecimalWireCodec.decode(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A queued message with its expiry tick, or UNSET_DEADLINE.
     */
    private record Pending(ChampionsNumericDisplayStateS2C message, long expiresAt) { }

    /** Decoded snapshot; values that were missing or failed to decode are null. */
    public record View(UUID entityUuid, long revision, String mode, BigDecimal battlePower,
            BigDecimal strength, BigDecimal strikePower, BigDecimal resistance,
            BigDecimal vitality, BigDecimal kiPower, BigDecimal energy,
            BigDecimal trainingPoints, BigDecimal pendingAttributePoints,
            BigDecimal currentHealth, BigDecimal maxHealth,
            BigDecimal currentKi, BigDecimal maxKi,
            BigDecimal currentStamina, BigDecimal maxStamina,
            BigDecimal currentPoise, BigDecimal maxPoise,
            BigDecimal meleeDamage, BigDecimal maxMeleeDamage,
            BigDecimal strikeDamage, BigDecimal maxStrikeDamage,
            BigDecimal kiDamage, BigDecimal maxKiDamage,
            BigDecimal defense, BigDecimal maxDefense,
            BigDecimal healthRegeneration, BigDecimal staminaRegeneration, BigDecimal energyRegeneration,
            BigDecimal healthDrain, BigDecimal staminaDrain, BigDecimal energyDrain,
            BigDecimal staminaPerHit, UUID entityInstanceUuid,
            BigDecimal postureAccumulated, BigDecimal posturePercent, boolean postureBroken,
            long postureBrokenTicks, long postureProtectionTicks, BigDecimal lastPostureDamage,
            UUID lastPostureHit, long postureDamagedTick, UUID lastPostureAttacker) {
        /**
         * Mode comparison ignores case; only EXACT snapshots get periodic resyncs from prune.
         */
        public boolean exact() {
            return "EXACT".equalsIgnoreCase(mode);
        }

        /** Health is usable only with both values present and a positive maximum. */
        public boolean hasHealth() {
            return currentHealth != null && maxHealth != null && maxHealth.signum() > 0;
        }

        /**
         * Unlike battlePowerKnown, this rejects a decoded negative value.
         */
        public boolean hasBattlePower() {
            return battlePower != null && battlePower.signum() >= 0;
        }

        public boolean battlePowerKnown() {
            return battlePower != null;
        }

        public boolean healthKnown() {
            return currentHealth != null && maxHealth != null;
        }

        public boolean kiKnown() {
            return currentKi != null && maxKi != null;
        }

        public boolean staminaKnown() {
            return currentStamina != null && maxStamina != null;
        }

        public boolean poiseKnown() {
            return currentPoise != null && maxPoise != null;
        }

        /**
         * Posture remaining and maximum share the poise fields.
         */
        public BigDecimal postureRemaining() {
            return currentPoise;
        }

        public BigDecimal postureMaximum() {
            return maxPoise;
        }

        public boolean staminaPerHitKnown() {
            return staminaPerHit != null;
        }

        public boolean postureAccumulatedKnown() {
            return postureAccumulated != null;
        }

        /**
         * Needs both accumulated posture and maxPoise.
         */
        public boolean postureStateKnown() {
            return postureAccumulated != null && maxPoise != null;
        }

        /**
         * True only when all six base stats decoded.
         */
        public boolean statsKnown() {
            return strength != null && strikePower != null && resistance != null
                    && vitality != null && kiPower != null && energy != null;
        }

        /**
         * Requires both current and max values for ki, stamina and poise.
         */
        public boolean resourcesKnown() {
            return kiKnown() && staminaKnown() && poiseKnown();
        }
    }
}
