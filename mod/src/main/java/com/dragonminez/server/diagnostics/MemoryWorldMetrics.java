/*
 * Counts chunk events per dimension in lock-free adders while MemoryTelemetry is active and builds
 * one metrics map per level on request. Each map combines chunk-map collection sizes, read
 * reflectively through a cached field lookup, with that dimension's four event counters. reset
 * clears the counters.
 */
package com.dragonminez.server.diagnostics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

final class MemoryWorldMetrics {
    /**
     * Four adders per dimension, indexed by kind: 0 load, 1 unload, 2 save, 3 new-chunk load,
     * matching the labels in sample. At most 256 dimensions are tracked.
     */
    private static final Map<String, LongAdder[]> EVENTS = new ConcurrentHashMap<>();
    /**
     * Caches reflective lookups keyed by class name and readable name; Optional.empty records a
     * miss so it is not searched again.
     */
    private static final Map<String, Optional<Field>> FIELDS = new HashMap<>();

    static void event(String dimension, int kind) {
        if (!MemoryTelemetry.active()) return;
        LongAdder[] counters = EVENTS.get(dimension);
        // The second lookup under the lock keeps two threads from installing separate arrays and
        // losing increments. Once 256 dimensions exist, events for new ones are dropped, and a
        // kind outside 0..3 throws.
        if (counters == null) synchronized (EVENTS) {
            counters = EVENTS.get(dimension);
            if (counters == null) { if (EVENTS.size() >= 256) return; counters = new LongAdder[]{new LongAdder(), new LongAdder(), new LongAdder(), new LongAdder()}; EVENTS.put(dimension, counters); }
        }
        counters[kind].increment();
    }
    static void reset() { EVENTS.clear(); }
    /**
     * Walks up the class hierarchy, trying the readable name and then the srg name at each level
     * and skipping fields that cannot be made accessible. It returns null for a null owner, a
     * missing field, a new key once 256 are cached, or an access failure. A null chunkMap
     * therefore makes every size below -1.
     */
    static Object field(Object owner, String named, String srg) {
        if (owner == null) return null;
        String key = owner.getClass().getName() + "/" + named;
        if (FIELDS.size() >= 256 && !FIELDS.containsKey(key)) return null;
        Optional<Field> cached = FIELDS.computeIfAbsent(key, k -> {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) for (String name : new String[]{named, srg}) try { Field f = c.getDeclaredField(name); if (!f.trySetAccessible()) continue; return Optional.of(f); } catch (NoSuchFieldException | SecurityException ignored) {}
            return Optional.empty();
        });
        try { return cached.isPresent() ? cached.get().get(owner) : null; } catch (IllegalAccessException e) { return null; }
    }
    /**
     * Concurrent linked queues and deques report -1 because their size() walks every element; null
     * or unknown types also give -1.
     */
    static int size(Object o) { return o instanceof ConcurrentLinkedQueue<?> || o instanceof ConcurrentLinkedDeque<?> ? -1 : o instanceof Map<?, ?> m ? m.size() : o instanceof Collection<?> c ? c.size() : -1; }
    static List<Map<String, Object>> sample(MinecraftServer server) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            // After 128 worlds, a marker entry is added, so the list holds at most 129 entries.
            if (result.size() >= 128) { result.add(Map.of("worldsTruncated", true, "limit", 128)); break; }
            Map<String, Object> w = new LinkedHashMap<>(); String dimension = level.m_46472_().m_135782_().toString(); w.put("world", dimension); w.put("loadedChunks", level.m_7726_().m_8482_());
            Object map = field(level.m_7726_(), "chunkMap", "f_8325_");
            w.put("pendingUnloads", size(field(map, "pendingUnloads", "f_140131_")));
            w.put("toDrop", size(field(map, "toDrop", "f_140139_")));
            w.put("unloadCallbacks", size(field(map, "unloadQueue", "f_140125_")));
            w.put("updatingHolders", size(field(map, "updatingChunkMap", "f_140129_")));
            w.put("visibleHolders", size(field(map, "visibleChunkMap", "f_140130_")));
            w.put("trackedEntities", size(field(map, "entityMap", "f_140150_")));
            LongAdder[] counts = EVENTS.get(dimension);
            // False only when this dimension has no counters because the 256-dimension cap was
            // already reached, so its zeros mean events were dropped.
            w.put("eventCountersAvailable", counts != null || EVENTS.size() < 256);
            w.put("loadEvents", counts == null ? 0L : counts[0].sum());
            w.put("unloadEvents", counts == null ? 0L : counts[1].sum());
            w.put("saveEvents", counts == null ? 0L : counts[2].sum());
            w.put("newChunkLoadEvents", counts == null ? 0L : counts[3].sum());
            result.add(w);
        }
        return result;
    }
}
