/*
 * Gathers per-dimension statistics on how cosmos geometry requests are served and logs them at
 * INFO once a window of at least 200 ticks has passed. staleReason names why a cached snapshot
 * could not be reused, record counts each served request and triggers flush, and epochChanged
 * tallies the call sites that changed the epoch. All state is static; only EPOCH_CALLERS is
 * accessed under a lock, while record and flush change STATS and windowStart without one.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Diagnóstico da geometria do cosmos, emitido em INFO a cada janela de ticks. */
final class CosmosGeometryDebug {
    /**
     * A flush happens only inside record, on the first request whose tick is at least this far
     * past the window start, so a period with no requests produces no log.
     */
    private static final long WINDOW_TICKS = 200L;
    /**
     * Caps how many unresolved ids are printed per dimension; the full count is still logged.
     */
    private static final int MAX_IDS = 8;

    static long resolutions;

    /**
     * MIN_VALUE marks that no window is open yet, and the first record opens one.
     */
    private static long windowStart = Long.MIN_VALUE;
    private static boolean announced;
    /**
     * Insertion order makes dimensions appear in the log in the order they were first seen.
     */
    private static final Map<String, Stats> STATS = new LinkedHashMap<>();
    private static final Map<String, Integer> EPOCH_CALLERS = new LinkedHashMap<>();

    /**
     * Counters add up across a window, but cellsHere, cellsTotal and unresolved are overwritten on
     * each request, so the log shows the values from the window's last request.
     */
    private static final class Stats {
        int requests;        // pedidos servidos
        int fresh;           // builds novos
        int reusedUnresolved; // snapshot reusado sem definições resolvidas
        int cellsHere;
        int cellsTotal;
        long nanos;          // tempo total dos pedidos
        long freshNanos;     // tempo gasto em builds novos
        final Map<String, Integer> reasons = new TreeMap<>();
        List<String> unresolved = List.of();
    }

    private CosmosGeometryDebug() {
    }

    /** Razão que forçou rebuild, ou "none" se valeria reusar. */
    static String staleReason(CosmosEntityGeometry.Cache previous, String dimension, ChampionsCosmosSavedData data,
                              Object epoch, String spaceDimension, Map<String, String> overrides,
                              Object space, boolean reuse) {
        // Checks run in a fixed order and the first mismatch is returned.
        if (!reuse) {
            return "uncached";
        }
        if (previous == null) {
            return "first";
        }
        if (!previous.dimension().equals(dimension)) {
            return "dimension";
        }
        // Data, epoch and space level are compared by identity, so an equal but distinct object
        // still counts as stale.
        if (previous.data().get() != data) {
            return "data";
        }
        if (previous.geometryRevision() != data.geometryRevision()) {
            return "revision";
        }
        if (previous.catalogEpoch() != epoch) {
            return "epoch";
        }
        if (!Objects.equals(previous.spaceDimension(), spaceDimension)
                || !Objects.equals(previous.dimensionOverrides(), overrides)) {
            return "config";
        }
        if (previous.spaceLevel().get() != space) {
            return "space";
        }
        // At this point every input matches, yet a snapshot still missing definitions is reported
        // as stale.
        if (!previous.definitionsResolved()) {
            return "unresolved";
        }
        return "none";
    }

    /** Registra um pedido servido por build novo ou (fresh=false) por snapshot reusado. */
    static void record(long tick, ChampionsCosmosSavedData data, CosmosEntityGeometry.Cache snapshot,
                       String reason, boolean fresh, long nanos) {
        // The configuration line is logged once per class load. snapshots is true unless that
        // system property is set to true.
        if (!announced) {
            announced = true;
            LogUtil.info(Env.SERVER,
                    "[COSMOS-GEOMETRY-DEBUG] on: resolveToken={} rebuildKeys={} snapshots={}",
                    CosmosEntityGeometry.RESOLVE_TOKEN, CosmosEntityGeometry.REBUILD_KEYS,
                    !Boolean.getBoolean("dragonminez.champions.cosmosGeometryUncached"));
        }
        Stats stats = STATS.computeIfAbsent(snapshot.dimension(), ignored -> new Stats());
        stats.requests++;
        stats.nanos += nanos;
        // Only fresh builds record a reason. Reused snapshots are counted as reusedUnresolved when
        // their definitions are unresolved.
        if (fresh) {
            stats.fresh++;
            stats.freshNanos += nanos;
            stats.reasons.merge(reason, 1, Integer::sum);
        } else if (!snapshot.definitionsResolved()) {
            stats.reusedUnresolved++;
        }
        stats.cellsHere = snapshot.cells().size();
        stats.cellsTotal = data.cellSnapshot().size();
        stats.unresolved = snapshot.unresolved();
        // If the first request comes at tick 1000, a request at tick 1199 is only counted, while
        // one at 1200 or later triggers a flush.
        if (windowStart == Long.MIN_VALUE) {
            windowStart = tick;
        }
        if (tick - windowStart >= WINDOW_TICKS) {
            flush(tick);
        }
    }

    /** Conta quem mudou a época, pelos dois primeiros frames fora desta classe e de invalidateCanonicalSurfaces. */
    static void epochChanged() {
        // Frames from this class and from any method named invalidateCanonicalSurfaces are
        // skipped. The next two frames are joined nearest-first as Class.method:line <-
        // Class.method:line, so each distinct pair of call sites becomes its own key.
        String caller = StackWalker.getInstance().walk(frames -> frames
                .filter(frame -> !frame.getClassName().equals(CosmosGeometryDebug.class.getName())
                        && !frame.getMethodName().equals("invalidateCanonicalSurfaces"))
                .limit(2)
                .map(frame -> simpleName(frame.getClassName()) + "." + frame.getMethodName() + ":" + frame.getLineNumber())
                .collect(Collectors.joining(" <- ")));
        synchronized (EPOCH_CALLERS) {
            EPOCH_CALLERS.merge(caller, 1, Integer::sum);
        }
    }

    private static void flush(long tick) {
        // The printed window is the real number of elapsed ticks, which exceeds WINDOW_TICKS when
        // requests are sparse.
        long window = tick - windowStart;
        for (Map.Entry<String, Stats> entry : STATS.entrySet()) {
            Stats stats = entry.getValue();
            List<String> ids = stats.unresolved;
            // Lists longer than MAX_IDS print their first eight ids followed by ..., while the
            // bracketed count stays the full size.
            LogUtil.info(Env.SERVER,
                    "[COSMOS-GEOMETRY-DEBUG] dim={} window={}t requests={} fresh={} reusedUnresolved={} reasons={}"
                            + " timeUs={} freshUs={} cellsHere={} cellsTotal={} unresolved({})={}",
                    entry.getKey(), window, stats.requests, stats.fresh, stats.reusedUnresolved, stats.reasons,
                    stats.nanos / 1000L, stats.freshNanos / 1000L,
                    stats.cellsHere, stats.cellsTotal, ids.size(),
                    ids.size() <= MAX_IDS ? ids : ids.subList(0, MAX_IDS) + "...");
        }
        // Epoch counts are summed over all callers, logged once per flush and reset together with
        // STATS, so each log line covers one window.
        synchronized (EPOCH_CALLERS) {
            int total = EPOCH_CALLERS.values().stream().mapToInt(Integer::intValue).sum();
            LogUtil.info(Env.SERVER, "[COSMOS-GEOMETRY-DEBUG] epochChanges={} callers={}", total, EPOCH_CALLERS);
            EPOCH_CALLERS.clear();
        }
        STATS.clear();
        // The next window starts at this flush's tick rather than at the next request.
        windowStart = tick;
    }

    /**
     * Keeps only the text after the last dot, so a nested class stays Outer$Inner and a name
     * without a package is returned as is.
     */
    private static String simpleName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }
}
