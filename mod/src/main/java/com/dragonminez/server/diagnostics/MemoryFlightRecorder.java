/*
 * Keeps a rolling on-disk JDK Flight Recorder session and dumps it to a file on request, running
 * every JFR step on one daemon worker thread. ensureStarted schedules creation of the recording.
 * capture schedules a dump of its retained window, at most once per cooldown. stop schedules
 * closing it and resetting the shared flags. The volatile fields pass state between callers and
 * the worker, so capture does nothing until the worker has published a started recording.
 */
package com.dragonminez.server.diagnostics;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

import net.minecraftforge.fml.loading.FMLPaths;

final class MemoryFlightRecorder {
    private static final long MIB = 1024L * 1024L, COOLDOWN_MILLIS = 600_000L;
    private static final int MAX_SNAPSHOTS = 3;
    private static final String PREFIX = "dmz-memory-spike-";
    /**
     * One thread with a two-slot queue; DiscardPolicy silently drops any task submitted while the
     * thread is busy and both slots are full, so a burst of requests never blocks the caller.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2),
            task -> { Thread t = new Thread(task, "dmz-memory-jfr"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.DiscardPolicy());
    private static volatile boolean startRequested;
    private static volatile Recording recording;
    private static volatile long lastCapture;

    private MemoryFlightRecorder() {}

    static void ensureStarted() {
        // The flag is set on the caller's side before the task runs, so repeated calls schedule at
        // most one start until stop clears it, even when JFR turns out to be unavailable.
        if (startRequested) return;
        startRequested = true;
        WORKER.execute(() -> {
            try {
                if (!FlightRecorder.isAvailable()) {
                    LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] JFR unavailable; CSV monitoring continues");
                    return;
                }
                Recording next = new Recording(Configuration.getConfiguration("profile").getSettings());
                next.setName("dmz-memory");
                next.setToDisk(true);
                // The age and size limits make the recording a ring buffer: older data is dropped,
                // so a dump holds about the last five minutes, capped at 64 MiB.
                next.setMaxAge(Duration.ofMinutes(5));
                next.setMaxSize(64L * MIB);
                next.enable("jdk.ObjectAllocationSample").withStackTrace();
                next.start();
                recording = next;
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] Circular JFR active (5 min / 64 MiB); automatic spike captures enabled");
            } catch (Exception | LinkageError error) {
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] Could not start JFR: {}", error.toString());
            }
        });
    }

    static void capture(long now) {
        // The cooldown is ten minutes: with lastCapture=600000, a call at now=1000000 is only
        // 400000 ms later and returns without scheduling anything.
        if (recording == null || now - lastCapture < COOLDOWN_MILLIS) return;
        lastCapture = now;
        WORKER.execute(() -> {
            // Read again inside the task because stop may have cleared the recording after this
            // capture was scheduled.
            Recording active = recording;
            if (active == null) return;
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs/dmz-memory-captures");
            Path output = dir.resolve(PREFIX + now + ".jfr");
            try {
                Files.createDirectories(dir);
                if (Files.getFileStore(dir).getUsableSpace() < 256L * MIB) {
                    LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] JFR capture skipped: less than 256 MiB disk space");
                    return;
                }
                active.dump(output);
                trimOldCaptures(dir);
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] JFR spike capture saved: {} ({} MiB)", output, Files.size(output) / MIB);
            } catch (IOException | IllegalStateException error) {
                LogUtil.warn(Env.SERVER, "[DMZ-MEMORY] JFR capture failed: {}", error.toString());
            }
        });
    }

    static void stop() {
        WORKER.execute(() -> {
            Recording active = recording;
            recording = null;
            if (active != null) active.close();
            startRequested = false;
            lastCapture = 0;
        });
    }

    private static void trimOldCaptures(Path dir) throws IOException {
        List<Path> captures;
        try (Stream<Path> files = Files.list(dir)) {
            captures = files
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        return name.startsWith(PREFIX) && name.endsWith(".jfr") && Files.isRegularFile(path);
                    })
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
        // Names are sorted ascending, so deleting the first size minus three keeps the last three:
        // with five files, indices 0 and 1 are removed, and with three or fewer the loop does not
        // run.
        for (int i = 0; i < captures.size() - MAX_SNAPSHOTS; i++) Files.deleteIfExists(captures.get(i));
    }
}
