/*
 * Keeps a short movement history for each player with an active trail and hands out immutable Path
 * snapshots of it. update() restarts a player's track when item, dimension or settings change,
 * when time goes backwards or when the position jumps beyond teleportDistance; otherwise it
 * appends a sample once movement reaches minDistance. Samples older than lifetime are dropped
 * lazily by update(), paths() and path(), and a track needs two samples before it yields a path.
 * Settings parsing with clamping, the opacity and frame curves and a deterministic preview path
 * also live here.
 */
package com.dragonminez.champions.cosmeticos.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Bounded per-player movement history for active trails. */
public final class CosmeticTrailHistory {
    /**
     * Caps on tracked players and on samples kept per track.
     */
    public static final int MAX_PLAYERS = 128;
    public static final int MAX_POINTS = 32;

    public record Point(double x, double y, double z) {
        public Point {
            // One sum test rejects NaN or infinity in any coordinate.
            if (!Double.isFinite(x + y + z)) throw new IllegalArgumentException("non_finite_trail_point");
        }

        public double distance(Point other) {
            return Math.sqrt(Math.pow(x - other.x, 2)
                    + Math.pow(y - other.y, 2) + Math.pow(z - other.z, 2));
        }
    }

    public record Settings(double width, double alpha, double lifetime, double minDistance,
                           double teleportDistance, double offsetY, int frames, double fps,
                           int particleFrames, int ribbons, double ribbonSpacing, double waveAmplitude,
                           double waveFrequency, int particleCount, double particleSize, double particleSpread,
                           double particleRise, double particleSpin) {
        /**
         * The canonical constructor is written out in full so that it can validate. Its ranges
         * match the clamps in read(), so read() never triggers the exception, while direct
         * construction with, say, width 0.6 does.
         */
        public Settings(double width, double alpha, double lifetime, double minDistance,
                        double teleportDistance, double offsetY, int frames, double fps,
                        int particleFrames, int ribbons, double ribbonSpacing, double waveAmplitude,
                        double waveFrequency, int particleCount, double particleSize, double particleSpread,
                        double particleRise, double particleSpin) {
            if (!Double.isFinite(width + alpha + lifetime + minDistance + teleportDistance + offsetY + fps
                    + ribbonSpacing + waveAmplitude + waveFrequency + particleSize + particleSpread
                    + particleRise + particleSpin)
                    || width < 0.02 || width > 0.5 || alpha < 0.0 || alpha > 0.85
                    || lifetime < 0.15 || lifetime > 1.2 || minDistance < 0.02 || minDistance > 0.5
                    || teleportDistance < 1.0 || teleportDistance > 8.0 || offsetY < 0.0 || offsetY > 3.0
                    || frames < 1 || frames > 16 || fps < 1.0 || fps > 30.0
                    || particleFrames < 1 || particleFrames > 16
                    || ribbons < 0 || ribbons > 3 || ribbonSpacing < 0.0 || ribbonSpacing > 0.3
                    || waveAmplitude < 0.0 || waveAmplitude > 0.16
                    || waveFrequency < 0.5 || waveFrequency > 10.0
                    || particleCount < 0 || particleCount > 24
                    || particleSize < 0.02 || particleSize > 0.22
                    || particleSpread < 0.0 || particleSpread > 0.45
                    || particleRise < -0.5 || particleRise > 0.8
                    || particleSpin < -6.0 || particleSpin > 6.0)
                throw new IllegalArgumentException("invalid_trail_settings");
            this.width = width;
            this.alpha = alpha;
            this.lifetime = lifetime;
            this.minDistance = minDistance;
            this.teleportDistance = teleportDistance;
            this.offsetY = offsetY;
            this.frames = frames;
            this.fps = fps;
            this.particleFrames = particleFrames;
            this.ribbons = ribbons;
            this.ribbonSpacing = ribbonSpacing;
            this.waveAmplitude = waveAmplitude;
            this.waveFrequency = waveFrequency;
            this.particleCount = particleCount;
            this.particleSize = particleSize;
            this.particleSpread = particleSpread;
            this.particleRise = particleRise;
            this.particleSpin = particleSpin;
        }

        public Settings(double width, double alpha, double lifetime, double minDistance,
                        double teleportDistance, double offsetY, int frames, double fps) {
            // Defaults: one particle frame, one ribbon, no wave and no particles.
            this(width, alpha, lifetime, minDistance, teleportDistance, offsetY, frames, fps,
                    1, 1, 0.12, 0.0, 3.0, 0, 0.12, 0.2, 0.18, 1.5);
        }

        /**
         * Missing, unparsable or non-finite values take the fallback, and other values are
         * clamped: a "width" of "0.9" becomes 0.5 and one of "abc" becomes 0.16. Integer fields
         * are truncated after clamping, so frames "2.7" gives 2.
         */
        public static Settings read(Map<String, String> values) {
            return new Settings(value(values, "width", 0.16, 0.02, 0.5),
                    value(values, "alpha", 0.65, 0.0, 0.85),
                    value(values, "lifetime", 0.55, 0.15, 1.2),
                    value(values, "minDistance", 0.07, 0.02, 0.5),
                    value(values, "teleportDistance", 4.0, 1.0, 8.0),
                    value(values, "offsetY", 0.85, 0.0, 3.0),
                    (int) value(values, "frames", 1, 1, 16),
                    value(values, "fps", 12, 1, 30),
                    (int) value(values, "particleFrames", 1, 1, 16),
                    (int) value(values, "ribbons", 1, 0, 3),
                    value(values, "ribbonSpacing", 0.12, 0.0, 0.3),
                    value(values, "waveAmplitude", 0.0, 0.0, 0.16),
                    value(values, "waveFrequency", 3.0, 0.5, 10.0),
                    (int) value(values, "particleCount", 0, 0, 24),
                    value(values, "particleSize", 0.12, 0.02, 0.22),
                    value(values, "particleSpread", 0.2, 0.0, 0.45),
                    value(values, "particleRise", 0.18, -0.5, 0.8),
                    value(values, "particleSpin", 1.5, -6.0, 6.0));
        }
    }

    /**
     * time is in seconds, on the same clock as update() and paths().
     */
    public record Sample(Point point, double time) {}
    public record Path(UUID player, String itemId, Settings settings, List<Sample> samples) {
        public Path {
            // Copying makes a Path an immutable snapshot that later updates to the track cannot
            // change.
            samples = List.copyOf(samples);
        }
    }

    /**
     * time always holds the latest update; observed does too, except while points is empty and the
     * movement since observed stays below minDistance. points holds only samples that passed the
     * distance threshold.
     */
    private static final class Track {
        /**
         * item, dimension and settings identify the trail session; a change to any of them
         * restarts the track.
         */
        final String item, dimension;
        final Settings settings;
        final ArrayDeque<Sample> points = new ArrayDeque<>();
        Point observed;
        double time;

        Track(String item, String dimension, Settings settings, Point point, double time) {
            this.item = item;
            this.dimension = dimension;
            this.settings = settings;
            this.observed = point;
            this.time = time;
            // A new track starts with its first position as its one sample, which alone is not
            // enough for a path.
            points.add(new Sample(point, time));
        }
    }

    /** Converts world ticks plus the partial tick to seconds. */
    static double worldSeconds(long ticks, float partial) {
        return (ticks + (double) partial) / 20.0;
    }

    /**
     * Insertion order decides eviction; replacing an existing player's track keeps that player's
     * place in the order.
     */
    private final Map<UUID, Track> tracks = new LinkedHashMap<>();

    public void update(UUID player, String item, String dimension, Point point, double time,
                       Settings settings, boolean active) {
        // Removal runs before the null checks, so deactivating needs no valid point or settings.
        if (!active || !Double.isFinite(time)) { tracks.remove(player); return; }
        Objects.requireNonNull(player); Objects.requireNonNull(item);
        Objects.requireNonNull(dimension); Objects.requireNonNull(point); Objects.requireNonNull(settings);
        Track track = tracks.get(player);
        // The teleport test measures from observed, not from the last stored sample.
        if (track == null || !track.item.equals(item) || !track.dimension.equals(dimension)
                || !track.settings.equals(settings) || time < track.time
                || point.distance(track.observed) > settings.teleportDistance()) {
            tracks.put(player, new Track(item, dimension, settings, point, time));
            if (tracks.size() > MAX_PLAYERS) tracks.remove(tracks.keySet().iterator().next()); // Evicts the oldest track.
            return;
        }
        // Expires samples against the incoming time before deciding whether to append.
        expire(track, time);
        double step = point.distance(track.observed);
        Sample last = track.points.peekLast();
        // Spacing is measured from the last stored sample. With minDistance 0.07, a point 0.05
        // from it adds nothing, but a later point 0.07 or more from it does, however many small
        // updates came between.
        if (last != null && point.distance(last.point()) >= settings.minDistance()) {
            track.points.addLast(new Sample(point, time));
        } else if (last == null && step >= settings.minDistance()) {
            // Keep the last observed point as the origin of the first new segment.
            track.points.addLast(new Sample(track.observed, track.time));
            // track.time still holds the previous update's time here, since it is only advanced at
            // the end.
            track.points.addLast(new Sample(point, time));
        }
        while (track.points.size() > MAX_POINTS) track.points.removeFirst();
        // When samples were stored, observed follows every update. When there were none, observed
        // moves only once step reaches minDistance, so small moves are measured against the same
        // point.
        if (last != null || step >= settings.minDistance()) track.observed = point;
        track.time = time;
    }

    /**
     * Drops samples from the front only, which works because they are appended in nondecreasing
     * time order. With lifetime 0.55 at time 10.0, a sample from 9.4 goes and one from 9.5 stays.
     */
    private static void expire(Track track, double time) {
        while (!track.points.isEmpty() && time - track.points.peekFirst().time() > track.settings.lifetime())
            track.points.removeFirst();
    }

    /**
     * Expires every track as a side effect. Tracks with fewer than two samples are skipped because
     * one point forms no segment.
     */
    public List<Path> paths(double time) {
        if (!Double.isFinite(time)) return List.of();
        ArrayList<Path> result = new ArrayList<>();
        for (Map.Entry<UUID, Track> entry : tracks.entrySet()) {
            Track track = entry.getValue();
            expire(track, time);
            if (track.points.size() > 1)
                result.add(new Path(entry.getKey(), track.item, track.settings, new ArrayList<>(track.points)));
        }
        return List.copyOf(result);
    }

    /**
     * Returns null for a non-finite time, an unknown player or fewer than two samples.
     */
    public Path path(UUID player, double time) {
        if (!Double.isFinite(time)) return null;
        Track track = tracks.get(player);
        if (track == null) return null;
        expire(track, time);
        return track.points.size() > 1
                ? new Path(player, track.item, track.settings, new ArrayList<>(track.points))
                : null;
    }
    /**
     * Drops the tracks of players absent from the given set.
     */
    public void retain(Set<UUID> players) { tracks.keySet().retainAll(players); }
    public void remove(UUID player) { tracks.remove(player); }
    public void clear() { tracks.clear(); }
    public int players() { return tracks.size(); }
    /**
     * Counts stored samples without expiring them first.
     */
    public int points() { return tracks.values().stream().mapToInt(track -> track.points.size()).sum(); }

    /**
     * Fades from alpha to zero over lifetime along remain^1.35. With alpha 0.65, lifetime 0.55 and
     * age 0.275, the result is 0.65·0.5^1.35 ≈ 0.255; a negative age clamps to full alpha.
     */
    public static double opacity(Settings settings, double age) {
        double remain = Math.max(0.0, Math.min(1.0, 1.0 - age / settings.lifetime()));
        return settings.alpha() * Math.pow(remain, 1.35);
    }

    public static int frame(Settings settings, double time) {
        // floorMod keeps negative times in range; with fps 12 and 4 frames, 1.0 s gives frame 0
        // and 1.1 s gives frame 1.
        return Math.floorMod((int) Math.floor(time * settings.fps()), settings.frames());
    }

    /** Deterministic synthetic movement for previews; empty under reduced motion. */
    public static Path preview(UUID player, String item, Settings settings, double seconds, boolean reducedMotion) {
        // Reduced motion, a non-finite time or a negative time all give a path with no samples.
        if (reducedMotion || !Double.isFinite(seconds)) return new Path(player, item, settings, List.of());
        if (seconds < 0.0) return new Path(player, item, settings, List.of());
        // Each 4.6 s lap moves for 3.1 s at 2.2 units per second and then pauses for 1.5 s; at 5.0
        // s, travel is (3.1 + 0.4)·2.2 = 7.7.
        double travel = previewDistance(seconds);
        ArrayList<Sample> samples = new ArrayList<>();
        long latest = (long) Math.floor(seconds * 20.0);
        // Sample the lap at 20 Hz.
        for (long tick = Math.max(0, latest - MAX_POINTS + 1); tick <= latest; tick++) {
            double at = tick / 20.0;
            double age = seconds - at;
            double phase = at % 4.6;
            // Ticks in the pause part of a lap or older than lifetime are skipped; the 1e-9
            // tolerance keeps the tick at 3.1 despite rounding in the modulo.
            if (phase > 3.1 + 1e-9 || age > settings.lifetime()) continue;
            double distance = previewDistance(at);
            // Subtracting the sway at travel places the lap's position at seconds near x 0 and y
            // offsetY, with z growing for older samples.
            double x = Math.sin(distance * 0.7) * 0.18 - Math.sin(travel * 0.7) * 0.18;
            double y = settings.offsetY() + Math.sin(distance * 0.5) * 0.025
                    - Math.sin(travel * 0.5) * 0.025;
            Point point = new Point(x, y, travel - distance); // Relative to the current head of the lap.
            // Thins samples with the same minDistance rule that update() applies.
            if (samples.isEmpty() || point.distance(samples.get(samples.size() - 1).point()) >= settings.minDistance())
                samples.add(new Sample(point, at));
        }
        return new Path(player, item, settings, samples);
    }

    private static double previewDistance(double seconds) {
        // Each completed lap adds 3.1 s, the current lap adds its moving part, and the total is
        // multiplied by 2.2.
        return (Math.floor(seconds / 4.6) * 3.1 + Math.min(seconds % 4.6, 3.1)) * 2.2;
    }

    /**
     * A missing key parses the fallback's string form. "NaN" or "Infinity" parse but fail the
     * finite test, and the fallback itself is returned unclamped.
     */
    static double value(Map<String, String> values, String key, double fallback, double min, double max) {
        try {
            double v = Double.parseDouble(values.getOrDefault(key, Double.toString(fallback)));
            return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : fallback;
        } catch (NumberFormatException bad) { return fallback; }
    }
}
