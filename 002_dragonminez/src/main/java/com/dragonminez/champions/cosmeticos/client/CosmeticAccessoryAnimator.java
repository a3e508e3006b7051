/*
 * Tracks when each cosmetic's animation started so an equip clip plays once and then hands over to
 * the regular clip. Timelines are keyed by player, preview flag and category, and live in one
 * access-ordered map capped at 128, where the least recently sampled entry is evicted first.
 * Callers sample every frame and call retain with the currently equipped items to drop stale
 * timelines. The same file also resolves attachment placement from config values, and re-anchors
 * back-mounted pieces to torso bounds.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Keeps one bounded playback timeline for every equipped accessory under its category. */
public final class CosmeticAccessoryAnimator {
    /**
     * Eviction in sample removes the first key in iteration order, which is the least recently
     * read or written entry because the map is access-ordered.
     */
    static final int MAX_TIMELINES = 128;

    private CosmeticAccessoryAnimator() {
    }

    /**
     * A preview render and a live render of the same player keep separate timelines because the
     * preview flag is part of the key.
     */
    private record Key(UUID player, boolean preview, String category) {
    }

    /**
     * The item, a copy of the assets and the library's identity are stored so that sample can
     * detect a change and restart; start is when playback began and last is the latest sampled
     * time.
     */
    private static final class Timeline {
        final String item;
        final Map<String, String> assets;
        final NumericPoseSampler library;
        double start;
        double last;

        Timeline(String item, Map<String, String> assets, NumericPoseSampler library, double time) {
            this.item = item;
            this.assets = Map.copyOf(assets);
            this.library = library;
            this.last = time;
            this.start = time;
        }
    }

    /**
     * The third constructor argument true makes iteration order follow access, so get and put both
     * move an entry to the end.
     */
    private static final Map<Key, Timeline> TIMELINES = new LinkedHashMap<>(32, .75F, true);

    public static void reset() {
        TIMELINES.clear();
    }

    static int tracked() {
        return TIMELINES.size();
    }

    public static void retain(UUID player, boolean preview, String item) {
        // A null item becomes an empty map, so every timeline of this player in this preview mode
        // is dropped.
        retain(player, preview, item == null ? Map.of() : Map.of("champions:accessory", item));
    }

    /**
     * Removes only this player's timelines in this preview mode whose category is absent from
     * active or maps to a different item; other players are untouched.
     */
    public static void retain(UUID player, boolean preview, Map<String, String> active) {
        TIMELINES.entrySet().removeIf(candidate -> candidate.getKey().player().equals(player)
                && candidate.getKey().preview() == preview
                && !candidate.getValue().item.equals(active.get(candidate.getKey().category())));
    }

    /** Accessory-only overload using the default accessory category. */
    public static NumericPoseSampler.Pose sample(UUID player, boolean preview, String item, Map<String, String> assets,
                                                 NumericPoseSampler library, double seconds, boolean reduced) {
        return sample(player, preview, "champions:accessory", item, assets, library, seconds, reduced);
    }

    /**
     * Plays the equip clip once per timeline, then the regular clip; the timeline restarts when the item,
     * assets or library change or when time runs backwards.
     */
    public static NumericPoseSampler.Pose sample(UUID player, boolean preview, String category, String item,
                                                 Map<String, String> assets, NumericPoseSampler library, double seconds, boolean reduced) {
        Key key = new Key(player, preview, category);
        // A non-finite or negative time discards the timeline and returns the regular pose at 0
        // (or the still pose when reduced), so the next valid time starts a fresh equip.
        if (!Double.isFinite(seconds) || seconds < 0.0) { TIMELINES.remove(key); return sample(assets, library, 0.0, reduced); }
        var state = TIMELINES.get(key);
        if (state == null || !state.item.equals(item) || !state.assets.equals(assets)
                || state.library != library || seconds < state.last) {
            state = new Timeline(item, assets, library, seconds);
            TIMELINES.put(key, state);
            while (TIMELINES.size() > MAX_TIMELINES) TIMELINES.remove(TIMELINES.keySet().iterator().next());
        }
        state.last = seconds;
        String equip = assets.getOrDefault("clip_equip", "");
        // A missing or unknown clip_equip gives length 0, which skips the equip phase.
        double length = library.names().contains(equip) ? library.length(equip) : 0.0;
        if (reduced) {
            // Moving start back by the equip length means that when reduced motion is turned off,
            // the equip clip is already over and the regular clip restarts from about 0.
            state.start = seconds - length;
            return sample(assets, library, 0.0, true);
        }
        double elapsed = Math.max(0.0, seconds - state.start);
        if (length > 0.0 && elapsed < length) return library.sample(equip, elapsed);
        // Example: a 1.5 s equip clip and a timeline started at 10.0. At 11.0 elapsed is 1.0, so
        // the equip clip plays at 1.0; at 12.0 elapsed is 2.0, so the regular clip plays at 0.5.
        return sample(assets, library, Math.max(0.0, elapsed - length), false);
    }

    public record Attachment(double anchorX, double anchorY, double anchorZ,
                             double offsetX, double offsetY, double offsetZ, double scale) {
    }

    public static Attachment attachment(Map<String, String> config) {
        // Each field is read through v with its default and bounds; for example anchorY defaults
        // to 24 within -128..128, and scale defaults to 1 within 0.1..4.
        return new Attachment(v(config, "anchorX", 0, -128, 128), v(config, "anchorY", 24, -128, 128),
                v(config, "anchorZ", 0, -128, 128), v(config, "offsetX", 0, -64, 64),
                v(config, "offsetY", 0, -64, 64), v(config, "offsetZ", 0, -64, 64),
                v(config, "scale", 1, .1, 4));
    }

    public record BodyBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Valid only when all six values are finite and each max is strictly greater than its min,
         * so flat or inverted boxes are rejected.
         */
        boolean valid() {
            return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                    && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ)
                    && maxX > minX && maxY > minY && maxZ > minZ;
        }
    }

    /** Back-mounted accessories are re-anchored to the torso bounds relative to the given pivot. */
    public static Attachment attachment(Map<String, String> config, double pivotX, double pivotY, double pivotZ,
                                        BodyBounds torso) {
        Attachment bind = attachment(config);
        // Non-back mounts, missing or invalid bounds, or a non-finite pivot return the plain
        // config attachment unchanged.
        if (!"back".equals(config.get("mount")) || torso == null || !torso.valid()
                || !Double.isFinite(pivotX) || !Double.isFinite(pivotY) || !Double.isFinite(pivotZ)) return bind;
        double dx = (torso.minX() + torso.maxX()) * 0.5 - pivotX;
        double dy = torso.maxY() - pivotY;
        // Example: torso x -4..4, maxY 24, maxZ 2, pivot (0,12,0), scale 1 gives dx 0, dy 12, dz
        // 0, so only offsetY grows by 12; the 2×scale term pulls larger items back toward the
        // torso.
        double dz = torso.maxZ() - pivotZ - 2.0 * bind.scale();
        return new Attachment(bind.anchorX(), bind.anchorY(), bind.anchorZ(),
                bind.offsetX() - dx, bind.offsetY() + dy, bind.offsetZ() + dz, bind.scale());
    }

    /**
     * Reads the key from the config with the given default and range by delegating to
     * CosmeticTrailHistory.value.
     */
    private static double v(Map<String, String> c, String k, double d, double min, double max) {
        return CosmeticTrailHistory.value(c, k, d, min, max);
    }

    public static NumericPoseSampler.Pose sample(Map<String, String> assets, NumericPoseSampler library,
                                                 double seconds, boolean reduced) {
        // Reduced motion prefers clip_still and falls back to the regular clip.
        String clip = reduced ? assets.getOrDefault("clip_still", assets.getOrDefault("clip", ""))
                : assets.getOrDefault("clip", "");
        // A blank clip name or one the library lacks yields an empty pose instead of failing.
        if (clip.isBlank() || !library.names().contains(clip))
            return new NumericPoseSampler.Pose(java.util.Map.of());
        // Reduced motion always samples frame 0; otherwise a non-finite or negative time becomes
        // 0.
        return library.sample(clip, reduced ? 0.0 : Math.max(0.0, Double.isFinite(seconds) ? seconds : 0.0));
    }
}
