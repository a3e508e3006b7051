/*
 * Caches exact-health snapshots sent by the server and applies them only to a client entity whose
 * ID and UUID both match. apply() writes a snapshot straight into the entity's capability when
 * that match exists; otherwise it queues the snapshot in PENDING, and tick() retries queued
 * snapshots until their deadline passes. All maps are static shared state keyed by logical UUID,
 * and IDS links the numeric entity ID to that UUID. beginTracking() and the remove() overloads
 * keep the maps consistent, and hasAuthoritativeHealth() is true only when every index agrees on
 * the same entity object.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.ChampionsExactHealthSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthCapability;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Fail-closed cache for server-owned exact-health snapshots. */
public final class ChampionsExactHealthClientState {
    /**
     * isZero() treats this the same as null, meaning no UUID was supplied.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    /**
     * Game ticks a queued snapshot may wait for its entity: one queued at game time 1000 expires
     * at 1040.
     */
    private static final long PENDING_TICKS = 40L;
    /**
     * Marks a snapshot queued while no level was loaded; tick() replaces it with a real deadline.
     */
    private static final long UNSET_DEADLINE = Long.MAX_VALUE;
    /**
     * Cap on queued snapshots; a 257th distinct UUID evicts the entry with the earliest deadline.
     */
    private static final int MAX_PENDING = 256;
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Highest revision applied per UUID; a snapshot with an older or equal revision is dropped.
     */
    private static final Map<UUID, Long> APPLIED_REVISIONS = new HashMap<>();
    private static final Map<UUID, UUID> APPLIED_INSTANCES = new HashMap<>();
    /**
     * Maps the numeric entity ID to a logical UUID, so when an ID turns up under another UUID the
     * old UUID's state can be cleared.
     */
    private static final Map<Integer, UUID> IDS = new HashMap<>();
    /**
     * Weak references do not keep entities alive, and comparing get() by identity tells a new
     * entity object with the same UUID apart from the recorded one.
     */
    private static final Map<UUID, WeakReference<Entity>> ENTITY_INSTANCES = new HashMap<>();

    private ChampionsExactHealthClientState() {}

    public static void apply(ChampionsExactHealthSyncS2C message) {
        if (message == null) return;
        // Drops malformed snapshots: a negative ID, a missing or zero UUID, or a revision below 1.
        if (message.entityId() < 0 || message.entityUuid() == null || ZERO_UUID.equals(message.entityUuid())
                || message.revision() <= 0L) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(message.entityId());
        // Requiring the UUID to match as well keeps a snapshot off a different entity that holds
        // the same numeric ID.
        if (entity != null && entity.m_20148_().equals(message.entityUuid())) {
            applyTo(entity, message);
            return;
        }

        // Evicts only when a new UUID is being added; entries still without a deadline hold
        // Long.MAX_VALUE, so they are evicted last.
        if (PENDING.size() >= MAX_PENDING && !PENDING.containsKey(message.entityUuid())) {
            UUID oldest = PENDING.entrySet().stream()
                    .min(Map.Entry.comparingByValue(Comparator.comparingLong(Pending::expiresAt)))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest != null) PENDING.remove(oldest);
        }
        Pending old = PENDING.get(message.entityUuid());
        // A lower or equal revision never replaces a queued one, so the newest snapshot wins
        // whatever the arrival order.
        if (old == null || message.revision() > old.message().revision()) {
            PENDING.put(message.entityUuid(), new Pending(message, pendingDeadline(minecraft)));
        }
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null) return;
        long now = now(minecraft);
        // Snapshots queued before a level existed get their 40-tick window starting from now.
        PENDING.replaceAll((uuid, pending) -> pending.expiresAt() == UNSET_DEADLINE
                ? new Pending(pending.message(), now + PENDING_TICKS) : pending);
        // Expiry runs before the retry, so a snapshot whose deadline equals now is dropped without
        // being tried.
        PENDING.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        // Iterates over a copy because matched entries are removed from PENDING inside the loop.
        for (Pending pending : List.copyOf(PENDING.values())) {
            Entity entity = minecraft.f_91073_.m_6815_(pending.message().entityId());
            if (entity != null && entity.m_20148_().equals(pending.message().entityUuid())) {
                applyTo(entity, pending.message());
                PENDING.remove(pending.message().entityUuid());
            }
        }
    }

    /**
     * Rejects a snapshot whose non-zero instance UUID disagrees with the numeric display state or
     * with the last applied instance, and any snapshot whose revision is not newer. A zero
     * instance UUID skips both instance checks.
     */
    private static void applyTo(Entity entity, ChampionsExactHealthSyncS2C message) {
        if (!(entity instanceof LivingEntity living)) return;
        UUID logical = message.entityUuid();
        UUID incomingInstance = message.entityInstanceUuid();
        UUID knownInstance = APPLIED_INSTANCES.get(logical);
        if (!isZero(incomingInstance)) {
            UUID numericInstance = numericInstance(entity);
            if (numericInstance != null && !isZero(numericInstance)
                    && !incomingInstance.equals(numericInstance)) return;
            if (knownInstance != null && !isZero(knownInstance)
                    && !knownInstance.equals(incomingInstance)) return;
        }
        long previousRevision = APPLIED_REVISIONS.getOrDefault(logical, 0L);
        // Example: with revision 5 already applied, an incoming 5 is rejected and a 6 is written.
        if (message.revision() <= previousRevision) return;
        living.getCapability(ChampionsExactHealthCapability.INSTANCE).ifPresent(data -> {
            data.applySnapshot(message.revision(), message.current(), message.maximum(), message.mode());
            // Only EXACT mode is passed on to project(); other modes only update the capability.
            if ("EXACT".equalsIgnoreCase(message.mode())) {
                ChampionsExactHealthService.project(living, data);
            }
            // The bookkeeping runs inside ifPresent, so an entity without the capability leaves
            // every index untouched.
            APPLIED_REVISIONS.put(logical, message.revision());
            if (!isZero(incomingInstance)) APPLIED_INSTANCES.put(logical, incomingInstance);
            // If this ID previously mapped to another UUID, that UUID's revision, instance and
            // entity records are cleared.
            UUID displaced = IDS.put(message.entityId(), logical);
            if (displaced != null && !displaced.equals(logical)) {
                APPLIED_REVISIONS.remove(displaced);
                APPLIED_INSTANCES.remove(displaced);
                ENTITY_INSTANCES.remove(displaced);
            }
            ENTITY_INSTANCES.put(logical, new WeakReference<>(entity));
        });
    }

    /**
     * Re-indexes the entity under its current ID and UUID. Applied state for the UUID is reset
     * unless this exact object was already recorded, so a new object that reuses a UUID must
     * receive a fresh snapshot.
     */
    public static void beginTracking(Entity entity) {
        if (entity == null || entity.m_20148_() == null || isZero(entity.m_20148_())) return;
        UUID uuid = entity.m_20148_();
        UUID indexed = IDS.get(entity.m_19879_());
        WeakReference<Entity> known = ENTITY_INSTANCES.get(uuid);
        boolean same = known != null && known.get() == entity;
        if (indexed != null && !indexed.equals(uuid)) {
            APPLIED_REVISIONS.remove(indexed);
            APPLIED_INSTANCES.remove(indexed);
            ENTITY_INSTANCES.remove(indexed);
        }
        if (!same) {
            APPLIED_REVISIONS.remove(uuid);
            APPLIED_INSTANCES.remove(uuid);
        }
        // Removes older IDs that still point at this UUID, so each UUID is reached from one ID
        // only.
        IDS.entrySet().removeIf(entry -> entry.getValue().equals(uuid) && entry.getKey() != entity.m_19879_());
        IDS.put(entity.m_19879_(), uuid);
        ENTITY_INSTANCES.put(uuid, new WeakReference<>(entity));
        Pending pending = PENDING.get(uuid);
        // A queued snapshot addressed to a different ID can never match in tick(), so it is
        // discarded.
        if (pending != null && pending.message().entityId() != entity.m_19879_()) {
            PENDING.remove(uuid);
        }
    }

    public static void remove(UUID uuid) {
        if (uuid == null) return;
        PENDING.remove(uuid);
        APPLIED_REVISIONS.remove(uuid);
        APPLIED_INSTANCES.remove(uuid);
        ENTITY_INSTANCES.remove(uuid);
        IDS.entrySet().removeIf(entry -> uuid.equals(entry.getValue()));
    }

    public static void remove(int entityId, UUID uuid) {
        if (uuid == null) return;
        UUID indexed = IDS.get(entityId);
        // Returns without doing anything when the ID now maps to another UUID, so a late removal
        // for an old ID cannot wipe the newer entity's state.
        if (indexed != null && !uuid.equals(indexed)) return;
        remove(uuid);
    }

    /**
     * True only when a revision was applied for the UUID, the entity's ID still maps to that UUID,
     * and the recorded reference is this exact object.
     */
    public static boolean hasAuthoritativeHealth(Entity entity) {
        if (entity == null || isZero(entity.m_20148_())) return false;
        if (!APPLIED_REVISIONS.containsKey(entity.m_20148_())) return false;
        if (!entity.m_20148_().equals(IDS.get(entity.m_19879_()))) {
            return false;
        }
        WeakReference<Entity> known = ENTITY_INSTANCES.get(entity.m_20148_());
        return known != null && known.get() == entity;
    }

    public static void clear() {
        PENDING.clear();
        APPLIED_REVISIONS.clear();
        APPLIED_INSTANCES.clear();
        IDS.clear();
        ENTITY_INSTANCES.clear();
    }

    private static UUID numericInstance(Entity entity) {
        ChampionsNumericDisplayClientState.View view = ChampionsNumericDisplayClientState.get(entity);
        return view == null ? null : view.entityInstanceUuid();
    }

    private static boolean isZero(UUID uuid) {
        return uuid == null || ZERO_UUID.equals(uuid);
    }

    private static long now(Minecraft minecraft) {
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private static long pendingDeadline(Minecraft minecraft) {
        return minecraft == null || minecraft.f_91073_ == null
                ? UNSET_DEADLINE : minecraft.f_91073_.m_46467_() + PENDING_TICKS;
    }

    /**
     * A queued snapshot and the game tick at which tick() discards it.
     */
    private record Pending(ChampionsExactHealthSyncS2C message, long expiresAt) {}
}
