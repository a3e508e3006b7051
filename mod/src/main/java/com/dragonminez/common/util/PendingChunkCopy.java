/*
 * Tracks chunk tags marked as queued in a weak-key map and wraps read futures so that a tracked
 * tag in a read result is handed out as the result of m_6426_ on it, with each such replacement
 * counted. ENABLED turns off both the marking and the wrapping.
 */
package com.dragonminez.common.util;

import com.google.common.collect.MapMaker;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;

/** Safety copy for chunk tags: tags marked as queued are copied before a read result is handed out. */
public final class PendingChunkCopy {
    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.perf.ioWorkerCopy", "true").trim());

    /**
     * Guava weak keys compare by identity, so only the exact tag object passed to queued matches,
     * and entries drop once that tag is garbage collected.
     */
    private static final ConcurrentMap<CompoundTag, Boolean> QUEUED = new MapMaker().weakKeys().makeMap();
    private static final AtomicLong COPIES = new AtomicLong();

    private PendingChunkCopy() {}

    public static void queued(CompoundTag tag) {
        if (ENABLED && tag != null) QUEUED.put(tag, Boolean.TRUE);
    }

    public static CompletableFuture<Optional<CompoundTag>> guard(
            CompletableFuture<Optional<CompoundTag>> read) {
        // A null future or disabled switch is returned unchanged.
        return !ENABLED || read == null ? read : read.thenApply(PendingChunkCopy::detach);
    }

    static Optional<CompoundTag> detach(Optional<CompoundTag> result) {
        // Null and empty results pass through untouched.
        if (result == null || result.isEmpty()) return result;
        CompoundTag tag = result.get();
        if (!QUEUED.containsKey(tag)) return result;
        COPIES.incrementAndGet();
        return Optional.of(tag.m_6426_());
    }

    public static long copies() {
        return COPIES.get();
    }
}
