/*
 * Samples JVM, process and cgroup memory about every two seconds on one daemon thread. Each sample
 * is written as a JSON line to a rotating log file and to a JFR event, and the incident recorder
 * is asked to capture when pressure or 60-second growth is detected. start registers GC
 * notification listeners whose latest heap before/after summary is folded into each sample; stop
 * cancels the schedule, removes those listeners and clears shared state on the sampler thread.
 * Game code feeds heartbeats and world snapshots through volatile fields that the sampler reads,
 * and context reads back the bounded in-memory history.
 */
package com.dragonminez.server.diagnostics;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.ListenerNotFoundException;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import net.minecraftforge.fml.loading.FMLPaths;

final class MemoryTelemetry {
    static final String VERSION = "memory-diag3";
    static final long MIB = 1024L * 1024L;
    private static final Gson JSON = new Gson();
    /**
     * A single thread runs every queued and scheduled task, so ALLOCATED and lastNanos are touched
     * only by sampler-thread tasks and need no locking; being a daemon, it does not keep the JVM
     * alive.
     */
    private static final ScheduledExecutorService SAMPLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "dmz-memory-sampler");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Rolling window capped at 180 samples, roughly six minutes at the 2-second delay; it is
     * guarded by its own monitor because context reads it from other threads.
     */
    private static final Deque<Sample> HISTORY = new ArrayDeque<>();
    /**
     * Last cumulative allocated-bytes reading per thread id, the baseline for per-interval deltas
     * in allocations.
     */
    private static final Map<Long, Long> ALLOCATED = new HashMap<>();
    /**
     * Holds each emitter with the exact listener instance given to it, so stop can remove that
     * same instance; it is only touched inside the synchronized start and stop.
     */
    private static final Map<NotificationEmitter, NotificationListener> LISTENERS = new java.util.HashMap<>();
    private static volatile boolean running;
    private static ScheduledFuture<?> task;
    private static volatile long heartbeat;
    private static volatile long worldTime;
    private static volatile int players;
    private static volatile List<Map<String, Object>> worlds = List.of();
    private static volatile Map<String, Object> lastGc = Map.of();
    private static volatile Sample latest;
    /**
     * Time of the last logged sampler error, used to limit warnings to one per minute.
     */
    private static long lastError;
    /**
     * Monotonic time of the previous sample; start resets it so the first interval is measured
     * from start.
     */
    private static long lastNanos;
    /**
     * Null when the platform bean lacks the com.sun extension; every use checks for null first.
     */
    private static final ThreadMXBean THREADS =
            ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean ? bean : null;
    private static final OperatingSystemMXBean OS =
            ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean ? bean : null;

    /**
     * Keeps the numbers needed for threshold checks and growth baselines next to the already
     * serialized line that context replays.
     */
    private record Sample(long millis, long heap, long committed, long rss, long container, long limit, String json) {}

    /**
     * JFR event carrying the same JSON line as the log file; it is committed only when a recording
     * enables it.
     */
    @Name("dmz.MemorySample")
    @Label("DMZ memory and chunk correlation")
    @Category("DMZ")
    @StackTrace(false)
    static final class SampleEvent extends Event { public String json; }

    static boolean active() { return running; }
    static void heartbeat() { heartbeat = System.currentTimeMillis(); }
    /**
     * The stored timestamp becomes worldSnapshotAgeMs in each sample, so a stale snapshot shows up
     * as a growing age.
     */
    static void worlds(int online, List<Map<String, Object>> snapshot) { players = online; worlds = snapshot; worldTime = System.currentTimeMillis(); }

    /**
     * The running flag makes repeated calls no-ops. The reset task is queued before the first
     * sample, so the single sampler thread runs it first.
     */
    static synchronized void start() {
        if (running) return;
        running = true;
        SAMPLER.execute(() -> { lastNanos = System.nanoTime(); ALLOCATED.clear(); });
        // If enabling fails, allocations later reports available=false instead of deltas.
        if (THREADS != null && THREADS.isThreadAllocatedMemorySupported()) {
            try { THREADS.setThreadAllocatedMemoryEnabled(true); } catch (RuntimeException ignored) {}
        }
        // Heap pool names are gathered once so the GC listener sums only heap pools. For example,
        // young 400 MiB plus old 1 GiB before and young 0 plus old 1.1 GiB after gives beforeBytes
        // 1.4 GiB and afterBytes 1.1 GiB.
        Set<String> heapPools = new HashSet<>();
        for (var pool : ManagementFactory.getMemoryPoolMXBeans()) if (pool.getType() == MemoryType.HEAP) heapPools.add(pool.getName());
        for (var gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (!(gc instanceof NotificationEmitter emitter)) continue;
            NotificationListener listener = (notification, handback) -> {
                // Notifications arriving after stop, or ones that are not GC notifications, are
                // ignored.
                if (!running || !notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) return;
                try {
                    var info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                    var detail = info.getGcInfo();
                    long before = detail.getMemoryUsageBeforeGc().entrySet().stream().filter(entry -> heapPools.contains(entry.getKey())).mapToLong(entry -> entry.getValue().getUsed()).sum();
                    long after = detail.getMemoryUsageAfterGc().entrySet().stream().filter(entry -> heapPools.contains(entry.getKey())).mapToLong(entry -> entry.getValue().getUsed()).sum();
                    // Replaced as a whole immutable map, so the sampler reading the volatile field
                    // sees one consistent GC record.
                    lastGc = Map.of("observedAt", System.currentTimeMillis(), "collector", info.getGcName(), "cause", info.getGcCause(), "action", info.getGcAction(), "durationMs", detail.getDuration(), "beforeBytes", before, "afterBytes", after);
                } catch (RuntimeException ignored) {}
            };
            emitter.addNotificationListener(listener, null, null);
            LISTENERS.put(emitter, listener);
        }
        MemoryIncidentRecorder.ensureStarted();
        // With a fixed delay, the next run starts 2 s after the previous one ends, so a slow
        // sample never overlaps itself; the first run has no delay.
        task = SAMPLER.scheduleWithFixedDelay(MemoryTelemetry::sampleSafely, 0L, 2L, TimeUnit.SECONDS);
    }

    /**
     * running is cleared first so pending sampleSafely runs and GC listeners return early.
     * cancel(false) lets an in-progress sample finish, and clearing is queued on the sampler
     * thread so it cannot interleave with sample.
     */
    static synchronized void stop() {
        running = false;
        if (task != null) task.cancel(false);
        LISTENERS.forEach((emitter, listener) -> {
            try { emitter.removeNotificationListener(listener); } catch (ListenerNotFoundException ignored) {}
        });
        LISTENERS.clear();
        SAMPLER.execute(() -> { ALLOCATED.clear(); synchronized (HISTORY) { HISTORY.clear(); } latest = null; worlds = List.of(); lastGc = Map.of(); });
        MemoryIncidentRecorder.stop();
    }

    static String json(Object value) { return JSON.toJson(value); }
    /**
     * Builds newline-delimited JSON: one metadata line, then every retained sample line oldest
     * first. A flag that cannot be read becomes "unavailable"; if the diagnostic bean itself
     * fails, jvmFlags stays empty.
     */
    static String context() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("diagnosticVersion", VERSION);
        metadata.put("java", System.getProperty("java.version"));
        metadata.put("os", System.getProperty("os.name"));
        metadata.put("arch", System.getProperty("os.arch"));
        metadata.put("availableProcessors", Runtime.getRuntime().availableProcessors());
        metadata.put("pid", ProcessHandle.current().pid());
        metadata.put("uptimeMs", ManagementFactory.getRuntimeMXBean().getUptime());
        metadata.put("growthTriggerBytes", MemoryPressureSignals.GROWTH_BYTES);
        Map<String, String> flags = new LinkedHashMap<>();
        try {
            var vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            for (String flag : List.of("UseCompressedOops", "UseG1GC", "MaxHeapSize", "InitialHeapSize", "ParallelGCThreads", "ConcGCThreads", "NativeMemoryTracking")) {
                try { flags.put(flag, vm.getVMOption(flag).getValue()); } catch (RuntimeException ignored) { flags.put(flag, "unavailable"); }
            }
        } catch (RuntimeException ignored) {}
        metadata.put("jvmFlags", flags);
        StringBuilder text = new StringBuilder(JSON.toJson(metadata)).append('\n');
        // Iterating under the HISTORY lock keeps a concurrent sample append from breaking the
        // loop.
        synchronized (HISTORY) { for (Sample s : HISTORY) text.append(s.json).append('\n'); }
        return text.toString();
    }
    /**
     * sampleAgeMs is -1 before the first sample and after stop clears latest.
     */
    static String status() { Sample s = latest; return VERSION + " sampler=" + running + " sampleAgeMs=" + (s == null ? -1 : System.currentTimeMillis() - s.millis) + " | " + MemoryIncidentRecorder.status(); }
    /**
     * True only with a sample whose heap is under 75% of max heap, container usage under 85% of
     * the limit (or either unknown), and process CPU under 65%. For example, with an 8 GiB max
     * heap and a 10 GiB limit, heap must stay below 6 GiB and container below 8.5 GiB; a negative
     * CPU load, meaning unavailable, passes.
     */
    static boolean analysisSafe() { Sample s = latest; return s != null && s.heap < Runtime.getRuntime().maxMemory() * 0.75 && (s.limit <= 0 || s.container < 0 || s.container < s.limit * 0.85) && (OS == null || OS.getProcessCpuLoad() < 0.65); }

    /**
     * Catching Exception and LinkageError keeps an exception from suppressing all later runs of
     * the fixed-delay schedule; warnings go out at most once per 60 s.
     */
    private static void sampleSafely() { if (!running) return; try { sample(); } catch (Exception | LinkageError error) { long now = System.currentTimeMillis(); if (now - lastError > 60_000L) { lastError = now; LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] sampler error: {}", error.toString()); } } }

    private static void sample() throws Exception {
        long now = System.currentTimeMillis(), nano = System.nanoTime();
        // The 1 ms floor keeps bytesPerSecond finite; an interval of 2.05e9 ns gives 2.05 seconds.
        double seconds = Math.max(0.001, (nano - lastNanos) / 1_000_000_000D); lastNanos = nano;
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage(), nonheap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        // The cgroup v2 file is tried before the v1 file. Unreadable or non-numeric content yields
        // -1, which includes v2's literal "max" limit.
        long rss = readRss(), container = number("/sys/fs/cgroup/memory.current", "/sys/fs/cgroup/memory/memory.usage_in_bytes"), limit = number("/sys/fs/cgroup/memory.max", "/sys/fs/cgroup/memory/memory.limit_in_bytes");
        // An unlimited cgroup reports a huge value; treat it as no limit.
        if (limit > Long.MAX_VALUE / 2) limit = -1;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("time", Instant.ofEpochMilli(now).toString()); m.put("epochMs", now); m.put("heapUsed", heap.getUsed()); m.put("heapCommitted", heap.getCommitted());
        m.put("heapMax", heap.getMax()); m.put("nonHeapUsed", nonheap.getUsed()); m.put("rss", rss); m.put("containerUsed", container); m.put("containerLimit", limit);
        m.put("processMemory", processMemory());
        m.put("memoryStat", text("/sys/fs/cgroup/memory.stat", "/sys/fs/cgroup/memory/memory.stat")); m.put("memoryEvents", text("/sys/fs/cgroup/memory.events", "/sys/fs/cgroup/memory/memory.failcnt"));
        m.put("cpuStat", text("/sys/fs/cgroup/cpu.stat", "/sys/fs/cgroup/cpu/cpu.stat")); m.put("cpuMax", text("/sys/fs/cgroup/cpu.max", "/sys/fs/cgroup/cpu/cpu.cfs_quota_us"));
        m.put("processCpuLoad", OS == null ? -1 : OS.getProcessCpuLoad()); m.put("processCpuNanos", OS == null ? -1 : OS.getProcessCpuTime());
        // -1 means never reported; clamping at 0 hides small negative ages if the clock steps
        // back.
        m.put("heartbeatAgeMs", heartbeat == 0 ? -1 : Math.max(0, now - heartbeat)); m.put("worldSnapshotAgeMs", worldTime == 0 ? -1 : Math.max(0, now - worldTime));
        m.put("players", players); m.put("worlds", worlds); m.put("lastGc", lastGc);
        Map<String, Long> buffers = new LinkedHashMap<>();
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) buffers.put(pool.getName(), pool.getMemoryUsed());
        m.put("buffers", buffers);
        Map<String, Object> allocation = allocations(seconds); m.put("allocation", allocation);
        String line = JSON.toJson(m);
        Sample s = new Sample(now, heap.getUsed(), heap.getCommitted(), rss, container, limit, line); latest = s;
        Sample baseline = null;
        // History is oldest first, so the baseline is the oldest retained sample at most 60 s old,
        // about 30 samples back at this cadence. It is chosen before the current sample is
        // appended and the deque is trimmed.
        synchronized (HISTORY) { for (Sample prior : HISTORY) if (now - prior.millis <= 60_000L) { baseline = prior; break; } HISTORY.addLast(s); while (HISTORY.size() > 180) HISTORY.removeFirst(); }
        append(line + '\n');
        SampleEvent event = new SampleEvent(); if (event.isEnabled()) { event.json = line; event.commit(); }
        // Pressure takes precedence, and growth is checked only when a baseline exists. The reason
        // embeds GROWTH_BYTES in whole MiB, so 300 MiB would read "growth-300MiB-60s".
        boolean pressure = MemoryPressureSignals.pressure(heap.getUsed(), heap.getMax(), container, limit);
        String reason = pressure ? "pressure-85pct" : null;
        if (reason == null && baseline != null && MemoryPressureSignals.growth(s.heap, baseline.heap, s.committed, baseline.committed, rss, baseline.rss, container, baseline.container)) {
            reason = "growth-" + MemoryPressureSignals.GROWTH_BYTES / MIB + "MiB-60s";
        }
        if (reason != null) MemoryIncidentRecorder.capture(now, reason, pressure);
        MemoryIncidentRecorder.ensureStarted();
    }

    /**
     * Diffs cumulative per-thread allocation counters against the previous readings. A thread seen
     * for the first time only records a baseline, and negative readings are skipped. For example,
     * 100 MiB last time and 160 MiB now over 2 s adds 60 MiB to bytes and 30 MiB to
     * bytesPerSecond. More than 4096 threads skips the scan.
     */
    private static Map<String, Object> allocations(double seconds) {
        if (THREADS == null || !THREADS.isThreadAllocatedMemorySupported() || !THREADS.isThreadAllocatedMemoryEnabled()) return Map.of("available", false);
        long[] ids = THREADS.getAllThreadIds();
        if (ids.length > 4096) return Map.of("available", false, "reason", "thread-limit");
        long[] values = THREADS.getThreadAllocatedBytes(ids);
        Set<Long> live = new HashSet<>(); List<long[]> deltas = new ArrayList<>(); long total = 0L;
        for (int i = 0; i < ids.length; i++) {
            if (values[i] < 0) continue; live.add(ids[i]); Long before = ALLOCATED.put(ids[i], values[i]);
            if (before != null) { long delta = Math.max(0L, values[i] - before); total += delta; deltas.add(new long[]{ids[i], delta}); }
        }
        // Dropping ids that did not report this time keeps the map bounded to live threads; deltas
        // are then sorted largest first for the top six.
        ALLOCATED.keySet().retainAll(live); deltas.sort((a, b) -> Long.compare(b[1], a[1]));
        List<Map<String, Object>> top = new ArrayList<>();
        // A depth of 0 asks for no stack frames; null info means the thread ended after its
        // counter was read.
        for (int i = 0; i < Math.min(6, deltas.size()); i++) { long[] d = deltas.get(i); ThreadInfo info = THREADS.getThreadInfo(d[0], 0); top.add(Map.of("id", d[0], "name", info == null ? "terminated" : info.getThreadName(), "bytes", d[1])); }
        return Map.of("available", true, "intervalSeconds", seconds, "bytes", total, "bytesPerSecond", total / seconds, "topThreads", top, "note", "New/terminated threads between samples may be missed");
    }

    /**
     * Returns 0 when either reading is unknown (negative): rise(500, -1) is 0 and rise(500, 200)
     * is 300.
     */
    static long rise(long a, long b) { return a >= 0 && b >= 0 ? a - b : 0; }
    /**
     * A failed read returns "unavailable", which fails parsing just like a non-numeric file and
     * yields -1.
     */
    static long number(String... paths) { try { return Long.parseLong(text(paths).trim()); } catch (NumberFormatException e) { return -1; } }
    /**
     * The first readable path wins, a read error falls through to the next path, content is capped
     * at 16384 characters, and "unavailable" is returned when every path fails.
     */
    static String text(String... paths) { for (String path : paths) { try { Path p = Path.of(path); if (Files.isReadable(p)) { String s = Files.readString(p); return s.length() > 16384 ? s.substring(0, 16384) : s; } } catch (Exception ignored) {} } return "unavailable"; }
    /**
     * VmRSS is reported in kB, so "VmRSS:  123456 kB" becomes 123456 * 1024 = 126418944 bytes; -1
     * when the line is missing.
     */
    static long readRss() { String s = text("/proc/self/status"); for (String line : s.split("\n")) if (line.startsWith("VmRSS:")) try { return Long.parseLong(line.substring(6).trim().split("\\s+")[0]) * 1024L; } catch (NumberFormatException ignored) {} return -1; }

    private static Map<String, String> processMemory() {
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> keys = Set.of("VmRSS", "RssAnon", "RssFile", "RssShmem", "VmSwap", "VmSize", "Threads");
        // Values are kept as raw text, units included, such as "123456 kB" or a plain thread
        // count.
        for (String line : text("/proc/self/status").split("\n")) { int split = line.indexOf(':'); if (split > 0 && keys.contains(line.substring(0, split))) result.put(line.substring(0, split), line.substring(split + 1).trim()); }
        return result;
    }
    /**
     * At 8 MiB the file rotates: .2 moves to .3 and .1 to .2 first, then the current file moves to
     * .1. Moving from the highest number down means no file is overwritten before it has moved,
     * and the old .3 is discarded.
     */
    private static void append(String line) throws Exception {
        Path file = FMLPaths.GAMEDIR.get().resolve("logs/dmz-memory-detail.ndjson"); Files.createDirectories(file.getParent());
        if (Files.exists(file) && Files.size(file) >= 8L * MIB) { for (int i = 2; i >= 1; i--) { Path old = file.resolveSibling(file.getFileName() + "." + i); if (Files.exists(old)) Files.move(old, file.resolveSibling(file.getFileName() + "." + (i + 1)), StandardCopyOption.REPLACE_EXISTING); } Files.move(file, file.resolveSibling(file.getFileName() + ".1"), StandardCopyOption.REPLACE_EXISTING); }
        Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
