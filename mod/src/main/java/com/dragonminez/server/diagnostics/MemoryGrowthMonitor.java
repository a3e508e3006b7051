/*
 * Samples JVM heap, non-heap, buffer-pool, GC, process RSS and container memory, plus player and
 * chunk counts, on server ticks, appends each sample as a row in logs/dmz-memory.csv, and warns
 * when memory grows by 1 GiB or more within about a minute. Server lifecycle and chunk events
 * arrive through Forge subscriptions: chunk events are forwarded to MemoryWorldMetrics, while tick
 * drives heartbeats, world metrics every 5 s and snapshots every 10 s. The snapshot window, the
 * timers and the latest value live in static fields that stop and setEnabled reset, and file
 * writes go to a single background writer thread so the tick never waits on disk.
 */
package com.dragonminez.server.diagnostics;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MemoryGrowthMonitor {
    private static final long MIB = 1024L * 1024L, SAMPLE_MILLIS = 10_000L, SPIKE_WINDOW_MILLIS = 60_000L;
    private static final long SPIKE_MIB = 1024L;
    private static final String HEADER = "timestamp,reason,heapUsedMiB,heapCommittedMiB,heapMaxMiB,nonHeapUsedMiB,nonHeapCommittedMiB,"
            + "processRssMiB,cgroupUsedMiB,directMiB,mappedMiB,gcCount,gcTimeMs,players,chunksTotal,chunksByDimension\n";
    /**
     * Snapshots from about the last minute, oldest first; the first element is the baseline for
     * growth checks.
     */
    private static final ArrayDeque<Snapshot> RECENT = new ArrayDeque<>();
    /**
     * Single writer thread with room for 32 queued rows; when the queue is full, new rows are
     * dropped instead of blocking the server tick.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32),
            task -> { Thread t = new Thread(task, "dmz-memory-log"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy());
    public static final String ENABLE_PROPERTY = "dragonminez.champions.memoryDiagnostics";
    /**
     * True only when the JVM system property is set to true, ignoring case; setEnabled can change
     * it later.
     */
    private static boolean enabled = Boolean.getBoolean(ENABLE_PROPERTY);
    private static long lastSample, lastSpike, lastFileError;
    private static Snapshot latest;
    private static long lastWorldSample, lastProbeError;

    private MemoryGrowthMonitor() {}

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        if (enabled) MemoryTelemetry.start();
    }

    @SubscribeEvent
    public static void startEarly(ServerAboutToStartEvent event) {
        if (enabled) MemoryTelemetry.start();
    }

    @SubscribeEvent
    public static void chunkLoad(ChunkEvent.Load event) {
        // Load posts code 0 for every server-level chunk and also code 3 when the chunk is new,
        // unload posts 1 and save posts 2, all keyed by the same level key string.
        if (event.getLevel() instanceof ServerLevel level) {
            String key = level.m_46472_().m_135782_().toString();
            MemoryWorldMetrics.event(key, 0);
            if (event.isNewChunk()) MemoryWorldMetrics.event(key, 3);
        }
    }

    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) MemoryWorldMetrics.event(level.m_46472_().m_135782_().toString(), 1);
    }

    @SubscribeEvent
    public static void chunkSave(ChunkDataEvent.Save event) {
        if (event.getLevel() instanceof ServerLevel level) MemoryWorldMetrics.event(level.m_46472_().m_135782_().toString(), 2);
    }

    public static String capture() {
        return MemoryIncidentRecorder.capture(System.currentTimeMillis(), "manual", false);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END || !enabled) return;
        long now = System.currentTimeMillis();
        MemoryTelemetry.heartbeat();
        if (now - lastWorldSample >= 5_000L) {
            lastWorldSample = now;
            try {
                MemoryTelemetry.worlds(event.getServer().m_6846_().m_11309_(),
                        MemoryWorldMetrics.sample(event.getServer()));
            } catch (RuntimeException | LinkageError error) {
                // Failures here are logged at most once per minute and never stop the memory
                // sampling below.
                if (now - lastProbeError >= 60_000L) {
                    lastProbeError = now;
                    LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] Chunk metrics unavailable; memory sampling continues: {}",
                            error.toString());
                }
            }
        }
        if (now - lastSample < SAMPLE_MILLIS) return;
        lastSample = now;
        MemoryTelemetry.start();
        Snapshot next = measure(event.getServer(), now);
        latest = next;
        // The baseline is read before pruning, so it can be one interval older than the window.
        // With 10 s samples, at t=70 s it is the t=0 sample, which was kept at t=60 because 60 is
        // not greater than 60, giving a 70 s comparison.
        Snapshot oldest = RECENT.peekFirst();
        RECENT.addLast(next);
        while (!RECENT.isEmpty() && now - RECENT.peekFirst().millis > SPIKE_WINDOW_MILLIS) RECENT.removeFirst();
        queueAppend(next, "periodic");
        // No check runs on the first sample, and there is at most one growth report per 60 s.
        if (oldest == null || now - lastSpike < SPIKE_WINDOW_MILLIS) return;
        long committedDelta = next.heapCommitted - oldest.heapCommitted;
        long heapDelta = next.heapUsed - oldest.heapUsed;
        long rssDelta = difference(next.rss, oldest.rss);
        long cgroupDelta = difference(next.cgroup, oldest.cgroup);
        // Each threshold is 1024 MiB = 1,073,741,824 bytes, and any one delta reaching it triggers
        // the warning.
        if (committedDelta < SPIKE_MIB * MIB && heapDelta < SPIKE_MIB * MIB
                && rssDelta < SPIKE_MIB * MIB && cgroupDelta < SPIKE_MIB * MIB) return;
        lastSpike = now;
        LogUtil.warn(Env.SERVER,
                "[DMZ-MEMORY] growth in {}s: heapUsedDelta={} MiB, heapCommittedDelta={} MiB, rssDelta={} MiB, cgroupDelta={} MiB | {} | logs/dmz-memory.csv",
                (now - oldest.millis) / 1000, mib(heapDelta), mib(committedDelta), mib(rssDelta), mib(cgroupDelta),
                next.summary());
        // Only heap-committed or RSS growth requests an incident capture; heap-used or container
        // growth alone only logs the warning.
        if (committedDelta >= SPIKE_MIB * MIB || rssDelta >= SPIKE_MIB * MIB) {
            MemoryIncidentRecorder.capture(now, "tick-growth", false);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Resets the window and timers so the next server start begins with an empty baseline and
        // samples on its first enabled tick.
        if (MemoryTelemetry.active()) MemoryTelemetry.stop();
        MemoryWorldMetrics.reset();
        lastWorldSample = 0;
        RECENT.clear();
        latest = null;
        lastSample = 0;
        lastSpike = 0;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Clearing the window on enable stops comparisons against snapshots taken before the
        // monitor was switched off, and lastSample=0 makes the next tick sample at once.
        if (value) {
            lastSample = 0;
            RECENT.clear();
            MemoryTelemetry.start();
        }
        else MemoryTelemetry.stop();
    }

    /**
     * Takes a fresh measurement instead of reusing the last periodic one, optionally queues it as
     * a manual CSV row, and returns a one-line report.
     */
    public static String status(MinecraftServer server, boolean save) {
        Snapshot snapshot = measure(server, System.currentTimeMillis());
        if (save) queueAppend(snapshot, "manual");
        return "DMZ memory monitor " + (enabled ? "on" : "off") + " | " + snapshot.summary()
                + " | " + snapshot.chunksByDimension + (save ? " | snapshot saved" : "") + " | " + MemoryTelemetry.status();
    }

    private static Snapshot measure(MinecraftServer server, long now) {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        long direct = 0, mapped = 0;
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            if ("direct".equals(pool.getName())) direct = pool.getMemoryUsed();
            if ("mapped".equals(pool.getName())) mapped = pool.getMemoryUsed();
        }
        long collections = 0, collectionTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // GC MXBeans report -1 when a value is undefined, so only positive figures are summed.
            if (gc.getCollectionCount() > 0) collections += gc.getCollectionCount();
            if (gc.getCollectionTime() > 0) collectionTime += gc.getCollectionTime();
        }
        List<String> chunks = new ArrayList<>();
        int totalChunks = 0;
        // Per-level counts are joined as key=count with | between entries, and their sum becomes
        // chunksTotal.
        for (ServerLevel level : server.m_129785_()) {
            int count = level.m_7726_().m_8482_();
            totalChunks += count;
            chunks.add(level.m_46472_().m_135782_() + "=" + count);
        }
        return new Snapshot(now, heap.getUsed(), heap.getCommitted(), heap.getMax(), nonHeap.getUsed(),
                nonHeap.getCommitted(), readRss(), readCgroup(), direct, mapped, collections, collectionTime,
                server.m_6846_().m_11309_(), totalChunks, String.join("|", chunks));
    }

    private static long readRss() {
        Path status = Path.of("/proc/self/status");
        if (!Files.isReadable(status)) return -1;
        try {
            for (String line : Files.readAllLines(status, StandardCharsets.US_ASCII)) {
                if (line.startsWith("VmRSS:")) {
                    // The VmRSS line is in kB, so "VmRSS:   204800 kB" yields 204800 * 1024 =
                    // 209715200 bytes; -1 means the line was not found or could not be read.
                    return Long.parseLong(line.substring(6).trim().split("\\s+")[0]) * 1024L;
                }
            }
        }
        catch (IOException | NumberFormatException ignored) {
        }
        return -1;
    }

    private static long readCgroup() {
        // Tries the cgroup v2 file first, then the v1 file; the first readable, parseable value
        // wins, otherwise -1.
        List<Path> sources = List.of(Path.of("/sys/fs/cgroup/memory.current"),
                Path.of("/sys/fs/cgroup/memory/memory.usage_in_bytes"));
        for (Path source : sources) {
            try {
                if (Files.isReadable(source)) return Long.parseLong(Files.readString(source).trim());
            }
            catch (IOException | NumberFormatException ignored) {
            }
        }
        return -1;
    }

    private static void queueAppend(Snapshot snapshot, String reason) {
        WRITER.execute(() -> append(snapshot, reason));
    }

    private static void append(Snapshot snapshot, String reason) {
        Path file = FMLPaths.GAMEDIR.get().resolve("logs/dmz-memory.csv");
        try {
            Files.createDirectories(file.getParent());
            // Rotation at 8 MiB shifts .2 to .3 and .1 to .2 before moving the live file to .1, so
            // at most three old files are kept and the oldest is overwritten.
            if (Files.exists(file) && Files.size(file) >= 8L * MIB) {
                for (int old = 2; old >= 1; old--) {
                    Path source = file.resolveSibling(file.getFileName() + "." + old);
                    if (Files.exists(source)) {
                        Files.move(source, file.resolveSibling(file.getFileName() + "." + (old + 1)),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                Files.move(file, file.resolveSibling(file.getFileName() + ".1"), StandardCopyOption.REPLACE_EXISTING);
            }
            // A header is written whenever the file is new or empty, including right after
            // rotation.
            if (Files.notExists(file) || Files.size(file) == 0) {
                Files.writeString(file, HEADER, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            Files.writeString(file, snapshot.csv(reason), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        }
        catch (IOException error) {
            // Throttled by snapshot time, so write failures are logged at most once per minute.
            if (snapshot.millis - lastFileError >= 60_000L) {
                lastFileError = snapshot.millis;
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] Could not write {}: {}", file, error.toString());
            }
        }
    }

    private static long difference(long now, long then) {
        // Either side at -1, meaning RSS or cgroup could not be read, yields 0, so missing sources
        // never count as growth.
        return now >= 0 && then >= 0 ? now - then : 0;
    }

    private static long mib(long bytes) {
        // Any negative value, including a shrinking delta or an undefined heap max, becomes -1
        // instead of a negative MiB figure.
        return bytes < 0 ? -1 : bytes / MIB;
    }

    private record Snapshot(long millis, long heapUsed, long heapCommitted, long heapMax, long nonHeapUsed,
                            long nonHeapCommitted, long rss, long cgroup, long direct, long mapped,
                            long gcCount, long gcTime, int players, int chunksTotal, String chunksByDimension) {
        String summary() {
            return String.format(Locale.ROOT,
                    "heap used/committed/max=%d/%d/%d MiB, nonheap=%d MiB, process RSS=%d MiB, container=%d MiB, direct=%d MiB, mapped=%d MiB, players=%d, chunks=%d",
                    mib(heapUsed), mib(heapCommitted), mib(heapMax), mib(nonHeapUsed), mib(rss), mib(cgroup),
                    mib(direct), mib(mapped), players, chunksTotal);
        }

        String csv(String reason) {
            // The chunk list is wrapped in quotes so it stays one CSV field; all memory columns
            // are whole MiB, truncated by integer division.
            return Instant.ofEpochMilli(millis) + "," + reason + "," + mib(heapUsed) + "," + mib(heapCommitted) + ","
                    + mib(heapMax) + "," + mib(nonHeapUsed) + "," + mib(nonHeapCommitted) + "," + mib(rss) + "," + mib(cgroup) + ","
                    + mib(direct) + "," + mib(mapped) + "," + gcCount + "," + gcTime + "," + players + "," + chunksTotal
                    + ",\"" + chunksByDimension + "\"\n";
        }
    }
}
