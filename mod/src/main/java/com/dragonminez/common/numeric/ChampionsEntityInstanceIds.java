/*
 * Gives each living entity instance its own random UUID, separate from the entity's own UUID, held
 * in a weak map so that collected entities drop out. Every access synchronizes on the map, which
 * makes computeIfAbsent and entry-set iteration atomic. Entries can be dropped by instance, by the
 * entity's own UUID, or all at once.
 */
package com.dragonminez.common.numeric;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class ChampionsEntityInstanceIds {
    private static final Map<LivingEntity, UUID> IDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ChampionsEntityInstanceIds() {
    }

    /**
     * The first call for an instance creates a random UUID, and later calls return the same one
     * until it is forgotten. Null gets a new UUID that is never stored.
     */
    public static UUID forEntity(LivingEntity entity) {
        if (entity == null) {
            return new UUID(0L, 0L);
        }
        synchronized (IDS) {
            return IDS.computeIfAbsent(entity, ignored -> UUID.randomUUID());
        }
    }

    public static void forget(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        synchronized (IDS) {
            IDS.remove(entity);
        }
    }

    /**
     * Scans every entry and removes each instance whose own entity UUID matches, so several
     * instances sharing one UUID are all dropped.
     */
    public static void forgetUuid(UUID logicalUuid) {
        if (logicalUuid == null) {
            return;
        }
        synchronized (IDS) {
            Iterator<Map.Entry<LivingEntity, UUID>> iterator = IDS.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<LivingEntity, UUID> entry = iterator.next();
                LivingEntity entity = entry.getKey();
                if (entity != null && logicalUuid.equals(entity.m_20148_())) {
                    iterator.remove();
                }
            }
        }
    }

    public static void clear() {
        synchronized (IDS) {
            IDS.clear();
        }
    }
}
