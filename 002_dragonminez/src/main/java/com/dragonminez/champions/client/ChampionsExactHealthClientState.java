/*
 * Holds exact-health snapshots sent from the server and applies each one to the capability of the
 * matching living entity in the client level. apply() applies a message at once when its entity id
 * resolves to an entity with the same uuid; otherwise it queues the message, and tick() retries
 * queued messages until they match or expire. The applied revision and instance uuid are kept per
 * logical uuid so that older snapshots, or snapshots from another instance, are rejected.
 * beginTracking() and the remove() overloads keep the id-to-uuid bindings and that kept state
 * consistent when entity ids are reused.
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

public final class ChampionsExactHealthClientState {
    /**
     * All-zero uuid; isZero() treats it like null, meaning no uuid, and apply() rejects it as an
     * entity uuid.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    /**
     * Lifetime of a queued message: one queued when the level's m_46467_ reads 1000 gets deadline
     * 1040, and the first tick() whose now() reads 1040 or later drops it.
     */
    private static final long PENDING_TICKS = 40L;
    /**
     * Marks a message queued while no level was loaded. Because it is the largest long, such
     * entries are also the last to be chosen for eviction.
     */
    private static final long UNSET_DEADLINE = Long.MAX_VALUE;
    private static final int MAX_PENDING = 256;
    /**
     * At most one queued message per logical uuid, always the highest revision seen for it.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Highest revision applied per logical uuid; applyTo() accepts only a strictly greater one.
     */
    private static final Map<UUID, Long> APPLIED_REVISIONS = new HashMap<>();
    private static final Map<UUID, UUID> APPLIED_INSTANCES = new HashMap<>();
    /**
     * Entity id to logical uuid, used to notice an id that now belongs to a different entity.
     */
    private static final Map<Integer, UUID> IDS = new HashMap<>();
    /**
     * Held weakly so that beginTracking() can tell whether the very same object is tracked again
     * without keeping it alive.
     */
    private static final Map<UUID, WeakReference<Entity>> ENTITY_INSTANCES = new HashMap<>();

    private ChampionsExactHealthClientState() {}

    public static void apply(ChampionsExactHealthSyncS2C message) {
        if (message == null) return;
        // Revisions must be at least 1, which keeps them above the 0 default that applyTo()
        // compares with.
        if (message.entityId() < 0 || message.entityUuid() == null || ZERO_UUID.equals(message.entityUuid())
                || message.revision() <= 0L) return;

        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        var entity = level == null ? null : level.m_6815_(message.entityId());
        // Both id and uuid must match, because a reused id can point to another entity. A matching
        // message is never queued, even when applyTo() rejects it.
        if (entity != null && entity.m_20148_().equals(message.entityUuid())) {
            applyTo(entity, message);
            return;
        }

        // Replacing an existing uuid does not grow the map, so eviction is needed only for a new
        // key at the cap.
        if (PENDING.size() >= MAX_PENDING && !PENDING.containsKey(message.entityUuid())) {
            var oldest = PENDING.entrySet().stream()
                    .min(Map.Entry.comparingByValue(Comparator.comparingLong(Pending::expiresAt)))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest != null) PENDING.remove(oldest);
        }
        var previous = PENDING.get(message.entityUuid());
        // An equal or older revision leaves the queued one in place. A newer one replaces it and
        // restarts its deadline.
        if (previous == null || message.revision() > previous.message().revision()) {
            PENDING.put(message.entityUuid(), new Pending(message, pendingDeadline(minecraft)));
        }
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null) return;
        long now = now(minecraft);
        // Messages queued while no level was loaded get their deadline once a level is available.
        PENDING.replaceAll((uuid, pending) -> pending.expiresAt() == UNSET_DEADLINE
                ? new Pending(pending.message(), now + PENDING_TICKS)
                : pending);
        // Expiry runs before the retry loop, so a message whose deadline equals now is dropped
        // unapplied.
        PENDING.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);

        // The loop iterates over a copy because it removes entries from PENDING. A matched message
        // is removed even when applyTo() rejects it.
        for (var pending : List.copyOf(PENDING.values())) {
            var entity = minecraft.f_91073_.m_6815_(pending.message().entityId());
            if (entity != null && entity.m_20148_().equals(pending.message().entityUuid())) {
                applyTo(entity, pending.message());
                PENDING.remove(pending.message().entityUuid());
            }
        }
    }

    private static void applyTo(Entity entity, ChampionsExactHealthSyncS2C message) {
        if (!(entity instanceof LivingEntity living)) return;
        UUID logicalUuid = message.entityUuid();
        UUID incomingInstance = message.entityInstanceUuid();
        UUID knownInstance = APPLIED_INSTANCES.get(logicalUuid);
        // The instance checks run only when the message carries an instance uuid. The message is
        // dropped if that uuid differs from the instance the numeric display state reports, or
        // from the instance last applied for this uuid.
        if (!isZero(incomingInstance)) {
            UUID numericInstance = numericInstance(entity);
            if (numericInstance != null && !isZero(numericInstance)
                    && !incomingInstance.equals(numericInstance)) {
                return;
            }
            if (knownInstance != null && !isZero(knownInstance)
                    && !knownInstance.equals(incomingInstance)) {
                return;
            }
        }
        long knownRevision = APPLIED_REVISIONS.getOrDefault(logicalUuid, 0L);
        // For example, once revision 5 is applied, revisions 4 and 5 are ignored and 6 is
        // accepted.
        if (message.revision() <= knownRevision) return;

        // All bookkeeping happens only when the capability is present, so an entity without it
        // records nothing.
        living.getCapability(ChampionsExactHealthCapability.INSTANCE).ifPresent(data -> {
            data.applySnapshot(message.revision(), message.current(), message.maximum(), message.mode());
            // Only EXACT mode projects the snapshot onto the vanilla health values.
            if ("EXACT".equalsIgnoreCase(message.mode())) {
                ChampionsExactHealthService.project(living, data);
            }
            APPLIED_REVISIONS.put(logicalUuid, message.revision());
            if (!isZero(incomingInstance)) APPLIED_INSTANCES.put(logicalUuid, incomingInstance);
            // If this entity id was bound to another logical entity, drop that entity's state.
            UUID oldUuid = IDS.put(message.entityId(), logicalUuid);
            if (oldUuid != null && !oldUuid.equals(logicalUuid)) {
                APPLIED_REVISIONS.remove(oldUuid);
                APPLIED_INSTANCES.remove(oldUuid);
                ENTITY_INSTANCES.remove(oldUuid);
            }
            ENTITY_INSTANCES.put(logicalUuid, new WeakReference<>(entity));
        });
    }

    public static void beginTracking(Entity entity) {
        if (entity == null || entity.m_20148_() == null || isZero(entity.m_20148_())) return;
        var uuid = entity.m_20148_();
        var previousUuid = IDS.get(entity.m_19879_());
        var previousEntity = ENTITY_INSTANCES.get(uuid);
        // This is false when nothing was stored, when the reference was cleared, or when it holds
        // another object.
        boolean sameInstance = previousEntity != null && previousEntity.get() == entity;

        if (previousUuid != null && !previousUuid.equals(uuid)) {
            APPLIED_REVISIONS.remove(previousUuid);
            APPLIED_INSTANCES.remove(previousUuid);
            ENTITY_INSTANCES.remove(previousUuid);
        }
        // A new object under the same uuid starts with no applied revision or instance, so its
        // first snapshot is not compared with an earlier object's state.
        if (!sameInstance) {
            APPLIED_REVISIONS.remove(uuid);
            APPLIED_INSTANCES.remove(uuid);
        }
        // Each uuid keeps a single id: any other id bound to it is unbound first.
        IDS.entrySet().removeIf(entry -> entry.getValue().equals(uuid) && entry.getKey() != entity.m_19879_());
        IDS.put(entity.m_19879_(), uuid);
        ENTITY_INSTANCES.put(uuid, new WeakReference<>(entity));
        var pending = PENDING.get(uuid);
        // A queued message addressed to another id could never resolve to this entity.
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

    /** Removes only when the entity id is not bound to a different uuid. */
    public static void remove(int entityId, UUID entityUuid) {
        if (entityUuid == null) return;
        var activeUuid = IDS.get(entityId);
        // For example, if id 7 now belongs to uuid B, a late remove(7, A) does nothing and B's
        // state survives.
        if (activeUuid == null || entityUuid.equals(activeUuid)) {
            remove(entityUuid);
        }
    }

    public static void clear() {
        PENDING.clear();
        APPLIED_REVISIONS.clear();
        APPLIED_INSTANCES.clear();
        IDS.clear();
        ENTITY_INSTANCES.clear();
    }

    private static UUID numericInstance(Entity entity) {
        var numeric = ChampionsNumericDisplayClientState.get(entity);
        return numeric == null ? null : numeric.entityInstanceUuid();
    }

    private static boolean isZero(UUID value) {
        // Null counts as zero.
        return value == null || ZERO_UUID.equals(value);
    }

    private static long now(Minecraft minecraft) {
        // Returns 0 without a level; tick() returns before calling it in that case.
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private static long pendingDeadline(Minecraft minecraft) {
        return minecraft == null || minecraft.f_91073_ == null
                ? UNSET_DEADLINE
                : minecraft.f_91073_.m_46467_() + PENDING_TICKS;
    }

    private record Pending(ChampionsExactHealthSyncS2C message, long expiresAt) {}
}
