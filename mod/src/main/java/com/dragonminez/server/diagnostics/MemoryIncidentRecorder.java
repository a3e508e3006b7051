/*
 * Keeps one disk-backed JFR recording running and, on request, saves an incident in two steps: a
 * BEFORE dump with a context file, then an AFTER dump and a summary 30 seconds later. The
 * synchronized entry points check state and hand all slow work to a single daemon worker thread,
 * so dumps, closes and trims run one at a time. A generation counter, bumped by stop, lets queued
 * or scheduled worker tasks see that the monitor was stopped and drop their work. The busy flag
 * and the cooldown timestamps keep a new incident from starting while one is in flight.
 */
package com.dragonminez.server.diagnostics;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.loading.FMLPaths;

final class MemoryIncidentRecorder {
    private static final long MIB = 1024L * 1024L;
    /**
     * One thread, so queued tasks run one after another in submission order; daemon, so it cannot
     * keep the JVM alive.
     */
    private static final java.util.concurrent.ScheduledThreadPoolExecutor WORKER =
            new java.util.concurrent.ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "dmz-memory-jfr");
                t.setDaemon(true);
                return t;
            });
    /**
     * Matches only the file names that capture and finish produce; group 1 is the trigger
     * timestamp that trim groups files by.
     */
    private static final java.util.regex.Pattern OWN_FILE =
            java.util.regex.Pattern.compile("dmz-incident-(\\d+)-(before\\.jfr|after\\.jfr|context\\.ndjson|summary\\.txt)");

    /**
     * Volatile because the worker writes these fields while synchronized methods on other threads
     * read them.
     */
    private static volatile jdk.jfr.Recording recording;
    private static volatile String state = "not-started";
    private static volatile String lastFile = "none";
    private static volatile String lastError = "none";
    private static volatile boolean starting;
    private static volatile boolean busy;
    private static volatile long lastCapture;
    private static volatile long lastAttempt;
    /**
     * Incremented by each stop; worker tasks compare it with the value they captured and give up
     * on a mismatch.
     */
    private static volatile long generation;
    /**
     * Trigger time of the first BEFORE saved since the last stop, or 0; trim never picks this
     * incident's group for deletion.
     */
    private static volatile long firstIncident;
    /**
     * Read and written only while holding the class lock.
     */
    private static ScheduledFuture<?> afterTask;

    static {
        // Cancelled AFTER tasks leave the worker queue at once instead of waiting until their
        // delay ends.
        WORKER.setRemoveOnCancelPolicy(true);
    }

    private MemoryIncidentRecorder() {
    }

    /**
     * Returns at once when the monitor is off, a recording exists, a start is already queued, or
     * the last attempt was under 60 s ago, so a failing start is retried at most once a minute.
     */
    static synchronized void ensureStarted() {
        if (!MemoryTelemetry.active() || recording != null || starting
                || System.currentTimeMillis() - lastAttempt < 60_000L) {
            return;
        }

        starting = true;
        lastAttempt = System.currentTimeMillis();
        // If stop runs while the worker is building the recording, the generation check below
        // closes the new recording instead of publishing it.
        long session = generation;
        WORKER.execute(() -> {
            jdk.jfr.Recording r = null;
            try {
                if (!jdk.jfr.FlightRecorder.isAvailable()) {
                    throw new IllegalStateException("JFR unavailable");
                }

                r = new jdk.jfr.Recording(jdk.jfr.Configuration.getConfiguration("profile"));
                r.setName("dmz-memory-diag3");
                r.setToDisk(true);
                // Disk-backed ring buffer: data older than 6 minutes or beyond 64 MiB is dropped,
                // so each dump holds at most that window.
                r.setMaxAge(Duration.ofMinutes(6));
                r.setMaxSize(64L * MIB);

                r.enable("jdk.ObjectAllocationSample")
                        .withStackTrace()
                        .with("throttle", "150/s");
                r.enable("jdk.ThreadAllocationStatistics").withPeriod(Duration.ofSeconds(2));
                r.enable("jdk.GCHeapSummary");
                r.enable("jdk.GarbageCollection");
                r.enable("jdk.GCPhasePause");
                r.enable("jdk.CPULoad").withPeriod(Duration.ofSeconds(2));
                // A zero cutoff leaves no time for searching reference chains back to GC roots.
                r.enable("jdk.OldObjectSample").withStackTrace().with("cutoff", "0 ns");
                r.disable("jdk.Deoptimization");
                r.disable("jdk.JavaExceptionThrow");
                r.enable("dmz.MemorySample").withoutStackTrace();
                r.start();

                // Rechecks under the lock because stop may have run during the slow setup above.
                synchronized (MemoryIncidentRecorder.class) {
                    if (session != generation || !MemoryTelemetry.active()) {
                        r.close();
                        return;
                    }
                    recording = r;
                    state = "recording";
                    lastError = "none";
                }
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] diag3 active: 2s telemetry, "
                        + "JFR 6min/64MiB; memory pressure/growth triggers, BEFORE+AFTER. No forced GC.");
            } catch (Exception | LinkageError e) {
                if (r != null) {
                    r.close();
                }
                lastError = e.toString();
                state = "unavailable";
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] JFR start failed: {}", lastError);
            } finally {
                // Always cleared, so a later ensureStarted can retry once the 60 s throttle has
                // passed.
                starting = false;
            }
        });
    }

    /**
     * Returns a status string at once; the dumps happen later on the worker. A pressure trigger
     * uses a 60 s cooldown and a growth trigger 120 s.
     */
    static synchronized String capture(long now, String reason, boolean pressure) {
        if (!MemoryTelemetry.active()) {
            return "monitor off";
        }
        if (recording == null) {
            ensureStarted();
            return "JFR not ready: " + state;
        }
        if (busy) {
            return "incident already in progress";
        }
        long cooldown = pressure ? 60_000L : 120_000L;
        if (now - lastCapture < cooldown) {
            // Rounds the remaining time up to whole seconds: with 60000 ms cooldown and 45500 ms
            // elapsed, (14500 + 999) / 1000 = 15 s.
            return "capture cooldown: " + ((cooldown - (now - lastCapture)) + 999L) / 1000L + "s";
        }

        busy = true;
        // Set before the worker runs, so a failed BEFORE still uses up the cooldown.
        lastCapture = now;
        long session = generation;
        state = "capturing-before";
        WORKER.execute(() -> {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs/dmz-memory-captures");
            String stem = "dmz-incident-" + now;
            try {
                Files.createDirectories(dir);
                // BEFORE needs 384 MiB of usable space; finish later needs only 256 MiB for AFTER.
                if (Files.getFileStore(dir).getUsableSpace() < 384L * MIB) {
                    throw new IllegalStateException("Less than 384 MiB free disk");
                }
                // Reads the volatile once, so stop nulling the field mid-task cannot change which
                // recording is dumped.
                jdk.jfr.Recording active = recording;
                if (active == null || session != generation) {
                    throw new IllegalStateException("Monitor stopped");
                }

                Path before = dir.resolve(stem + "-before.jfr");
                active.dump(before);
                lastFile = before.toString();
                if (firstIncident == 0) {
                    firstIncident = now;
                }
                // The context file starts with a trigger line followed by the context; finish
                // later appends its own phase line to the same file.
                Files.writeString(dir.resolve(stem + "-context.ndjson"),
                        MemoryTelemetry.json(Map.of("trigger", reason, "triggerEpochMs", now,
                                "phase", "before", "version", "memory-diag3"))
                                + "\n" + MemoryTelemetry.context());
                // Passes this incident's stem so its own files survive the trim.
                trim(dir, stem);

                state = "waiting-after";
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] {}: BEFORE saved {}; "
                        + "AFTER scheduled in 30s. No heap dump needed.", reason, before);
                // Scheduling under the lock closes the gap with stop: either stop ran first and
                // the generation differs here, or afterTask is already set when stop cancels it.
                synchronized (MemoryIncidentRecorder.class) {
                    if (session != generation || recording == null) {
                        // No AFTER will run for this incident, so busy is released here.
                        busy = false;
                        return;
                    }
                    afterTask = WORKER.schedule(() -> finish(dir, stem, reason, now, session),
                            30L, TimeUnit.SECONDS);
                }
            } catch (Exception | Error e) {
                lastError = e.toString();
                state = recording == null ? "stopped" : "recording";
                busy = false;
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] BEFORE failed: {}", lastError);
            }
        });
        return "incident queued: " + now + " (before now, after in 30s)";
    }

    /**
     * Runs on the worker 30 s after BEFORE; an early return on stop still passes through the
     * finally block, which clears busy.
     */
    private static void finish(Path dir, String stem, String reason, long trigger, long session) {
        try {
            jdk.jfr.Recording active = recording;
            if (active == null || session != generation) {
                return;
            }
            if (Files.getFileStore(dir).getUsableSpace() < 256L * MIB) {
                throw new IllegalStateException("Insufficient space for AFTER");
            }
            state = "capturing-after";
            Path after = dir.resolve(stem + "-after.jfr");
            active.dump(after);
            lastFile = after.toString();
            Files.writeString(dir.resolve(stem + "-context.ndjson"),
                    MemoryTelemetry.json(Map.of("phase", "after", "epochMs", System.currentTimeMillis()))
                            + "\n" + MemoryTelemetry.context(), StandardOpenOption.APPEND);
            Path summary = dir.resolve(stem + "-summary.txt");
            // When analysis is not judged safe, the recording is not parsed and a fixed note is
            // written as the summary.
            if (MemoryTelemetry.analysisSafe()) {
                MemoryIncidentReport.write(after, summary, trigger, reason);
            } else {
                Files.writeString(summary, "Automatic allocation ranking skipped under memory pressure. "
                        + "BEFORE/AFTER JFR and context preserved for offline analysis. This is not a causal diagnosis.\n");
            }
            trim(dir, stem);
            lastError = "none";
            LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] Incident complete: {}; "
                    + "send matching before/after JFR, context and summary.", summary);
        } catch (Exception | LinkageError e) {
            lastError = e.toString();
            LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] AFTER/report failed (BEFORE preserved): {}", lastError);
        } finally {
            busy = false;
            state = recording == null ? "stopped" : "recording";
        }
    }

    static synchronized String status() {
        return "JFR=" + state + " busy=" + busy + " last=" + lastFile + " error=" + lastError;
    }

    /**
     * Resets the throttle and cooldown timestamps so the next start and capture are not delayed.
     * It closes the old recording on the worker, so any task already running there finishes first.
     */
    static synchronized void stop() {
        generation++;
        if (afterTask != null) {
            // False means an AFTER dump that has already begun is not interrupted.
            afterTask.cancel(false);
        }
        state = "stopped";
        busy = false;
        lastCapture = 0;
        lastAttempt = 0;
        firstIncident = 0;
        jdk.jfr.Recording old = recording;
        recording = null;
        WORKER.execute(() -> {
            if (old != null) {
                old.close();
            }
        });
    }

    /**
     * Groups own files by trigger timestamp in ascending TreeMap order. While more than three
     * incidents remain, it deletes the oldest group that is not firstIncident. Example: groups 100
     * (first), 200, 300 and 400 lose 200.
     */
    private static void trim(Path directory, String active) throws Exception {
        java.util.TreeMap<Long, java.util.List<Path>> groups = new java.util.TreeMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(directory)) {
            files.filter(file -> Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                    .forEach(file -> {
                        java.util.regex.Matcher match = OWN_FILE.matcher(file.getFileName().toString());
                        if (match.matches()) {
                            groups.computeIfAbsent(Long.parseLong(match.group(1)),
                                    k -> new java.util.ArrayList<>()).add(file);
                        }
                    });
        }
        while (groups.size() > 3) {
            Long removable = groups.keySet().stream().filter(k -> k != firstIncident).findFirst().orElseThrow();
            for (Path p : groups.remove(removable)) {
                // The active incident's files are never deleted, yet its key is still removed from
                // the map, so the loop keeps shrinking and ends.
                if (!p.getFileName().toString().startsWith(active + "-")) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }
}
