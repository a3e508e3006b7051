/*
 * Reads one JFR file and keeps only events that start between 60 s before and 35 s after the
 * trigger, five seconds beyond the AFTER dump. Allocation samples are summed by weight per class,
 * per stack string and per 5-second bucket, and GC events are counted with their durations added
 * up. Parsing stops after 8 s of wall time, the class and stack maps are capped, and the weight
 * refused by the stack cap is reported. The text then lists the top 20 stacks and top 15 classes,
 * followed by the buckets.
 */
package com.dragonminez.server.diagnostics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordedStackTrace;

/** Summarises allocation and GC events of a JFR recording around an incident trigger. */
final class MemoryIncidentReport {
    static void write(Path recording, Path output, long trigger, String reason) throws Exception {
        // 8_000_000_000 ns is 8 s, measured with the monotonic nanoTime clock.
        long deadline = System.nanoTime() + 8_000_000_000L;
        long total = 0, samples = 0, dropped = 0, gcs = 0;
        Map<String, Long> stacks = new HashMap<>();
        Map<String, Long> classes = new HashMap<>();
        // Sorted as strings, so bucket keys with the same digit count come out in numeric order.
        Map<String, Long> buckets = new TreeMap<>();
        // For example, a trigger at 1,000,000 ms keeps events from 940,000 to 1,035,000 ms.
        Instant from = Instant.ofEpochMilli(trigger - 60_000L);
        Instant until = Instant.ofEpochMilli(trigger + 35_000L);
        Instant first = null;
        Instant last = null;
        double gcMillis = 0;
        boolean truncated = false;
        try (jdk.jfr.consumer.RecordingFile reader =
                new jdk.jfr.consumer.RecordingFile(recording)) {
            while (reader.hasMoreEvents()) {
                if (System.nanoTime() > deadline) {
                    truncated = true;
                    break;
                }
                jdk.jfr.consumer.RecordedEvent e = reader.readEvent();
                Instant at = e.getStartTime();
                if (at.isBefore(from) || at.isAfter(until)) {
                    continue;
                }
                // Tracked as a minimum and a maximum, so events need not arrive in time order.
                if (first == null || at.isBefore(first)) {
                    first = at;
                }
                if (last == null || at.isAfter(last)) {
                    last = at;
                }
                String type = e.getEventType().getName();
                if (type.equals("jdk.GarbageCollection")) {
                    gcs++;
                    gcMillis += e.getDuration().toNanos() / 1_000_000.0;
                }
                if (!type.equals("jdk.ObjectAllocationSample")) {
                    continue;
                }

                // The weight is the estimated number of bytes this sample stands for.
                long weight = e.getLong("weight");
                total += weight;
                samples++;
                String clazz = e.getClass("objectClass").getName();
                // At most 512 distinct classes; weight for a class refused by the cap is not
                // counted anywhere.
                bounded(classes, clazz, weight, 512);
                // Floors to a 5-second boundary, e.g. epoch second 1234567 lands in bucket
                // 1234565.
                buckets.merge(Long.toString(at.getEpochSecond() / 5 * 5), weight, Long::sum);

                RecordedStackTrace trace = e.getStackTrace();
                StringBuilder stack = new StringBuilder(clazz).append(" | ");
                // The first frame whose declaring type starts with com.dragonminez. is added as a
                // DMZ caller prefix, then the labelled break leaves the search. The key is
                // therefore the class, the optional caller and up to 18 frames.
                frameSearch: {
                    if (trace != null) {
                        for (RecordedFrame f : trace.getFrames()) {
                            if (f.getMethod().getType().getName().startsWith("com.dragonminez.")) {
                                stack.append("DMZ caller: ")
                                        .append(f.getMethod().getType().getName()).append('.')
                                        .append(f.getMethod().getName()).append(':')
                                        .append(f.getLineNumber()).append(" | ");
                                break frameSearch;
                            }
                        }
                    }
                }
                if (trace != null) {
                    int n = 0;
                    for (RecordedFrame f : trace.getFrames()) {
                        // Only the first 18 frames, top of stack first, go into the key.
                        if (n++ >= 18) {
                            break;
                        }
                        stack.append(f.getMethod().getType().getName()).append('.')
                                .append(f.getMethod().getName()).append(':')
                                .append(f.getLineNumber()).append(" <- ");
                    }
                } else {
                    stack.append("no recorded stack");
                }
                // A new distinct stack beyond 2048 keys is refused and its weight goes into
                // dropped.
                if (!bounded(stacks, stack.toString(), weight, 2048)) {
                    dropped += weight;
                }
            }
        }

        StringBuilder text = new StringBuilder("DMZ MEMORY INCIDENT memory-diag3\n");
        text.append("Trigger: ").append(reason).append(" at ")
                .append(Instant.ofEpochMilli(trigger)).append('\n');
        // Both ends print as null when no event fell inside the window.
        text.append("Recorded window observed: ").append(first).append(" .. ")
                .append(last).append('\n');
        text.append("Allocation samples: ").append(samples)
                .append("; estimated allocated bytes (NOT retained): ").append(total).append('\n');
        text.append("GC events: ").append(gcs)
                .append("; sum of GC event durations ms (NOT all stop-the-world): ").append(gcMillis).append('\n');
        text.append("Analysis time-limited: ").append(truncated)
                .append("; weight excluded by distinct-stack cap: ").append(dropped).append('\n');
        text.append("IMPORTANT: allocation pressure is not a heap leak diagnosis. Compare heapUsed/")
                .append("committed/RSS/container, lastGc and world queues. Young GC does not prove ")
                .append("full liveness. Async lighting stacks do not identify which aura or terrain ")
                .append("request caused them. No GC-root traversal requested.\n");

        top(text, "TOP ALLOCATION STACKS (estimated bytes)", stacks, 20);
        top(text, "TOP CLASSES (estimated bytes)", classes, 15);
        text.append("\n5-second allocation weight buckets, epoch seconds:\n");
        buckets.forEach((k, v) -> text.append(k).append(' ').append(v).append('\n'));
        Files.writeString(output, text);
    }

    /** Returns false once a new distinct identity is rejected by the cap. */
    private static boolean bounded(Map<String, Long> m, String k, long n, int cap) {
        if (!m.containsKey(k) && m.size() >= cap) {
            return false;
        }
        m.merge(k, n, Long::sum);
        return true;
    }

    private static void top(StringBuilder b, String title, Map<String, Long> values, int n) {
        b.append('\n').append(title).append('\n');
        // Sorts by value, largest first; the order of equal values follows HashMap iteration and
        // is not fixed.
        values.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(n)
                .forEach(e -> b.append(e.getValue()).append(" : ").append(e.getKey()).append('\n'));
    }
}
