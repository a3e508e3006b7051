/*
 * Drives animation poses and placement for cosmetic accessories. Per player, preview flag and
 * category it keeps a timeline that remembers when the current item started. An equip clip plays
 * first and the idle clip follows, and the timeline restarts when the item, assets, sampler or
 * clock changes. The attachment overloads build the placement in stages. First come base anchor,
 * offset and scale values, either from the cached rules reading or computed here. A back-mount
 * seat derived from body bounds is added next, and a per-model offset goes on last.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CosmeticAccessoryAnimator {
    /**
     * Upper bound on stored timelines; past it the least recently used ones are evicted.
     */
    static final int MAX_TIMELINES = 128;

    private CosmeticAccessoryAnimator() {
    }

    /**
     * Preview and in-world rendering of the same player keep separate timelines, as do separate
     * categories.
     */
    private record Key(UUID player, boolean preview, String category) {
    }

    /**
     * start is the clock value from which elapsed time is measured, and last is the most recent
     * clock seen, used to detect time running backwards.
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
            this.library = library; this.last = time; this.start = time;
        }
    }

    /**
     * The true flag makes this map access-ordered, so every get or put moves the key to the end
     * and the first key in iteration order is the least recently used one.
     */
    private static final Map<Key, Timeline> TIMELINES = new LinkedHashMap<>(32, 0.75F, true);

    public static void reset() {
        TIMELINES.clear();
    }

    static int tracked() {
        return TIMELINES.size();
    }

    /**
     * A null accessory gives an empty map, so every timeline of that player and preview flag is
     * dropped.
     */
    public static void retain(UUID uuid, boolean preview, String accessory) {
        retain(uuid, preview, accessory == null ? Map.of() : Map.of("champions:accessory", accessory));
    }

    /**
     * A category that is absent from the map yields null, which never equals the stored item, so
     * its timeline is removed too.
     */
    public static void retain(UUID uuid, boolean preview, Map<String, String> map) {
        // Descarta os timelines do jogador cujo item não é mais o equipado na categoria.
        TIMELINES.entrySet().removeIf(entry -> entry.getKey().player().equals(uuid)
                && entry.getKey().preview() == preview
                && !entry.getValue().item.equals(map.get(entry.getKey().category())));
    }

    public static NumericPoseSampler.Pose sample(UUID uuid, boolean preview, String item,
                                                 Map<String, String> map, NumericPoseSampler sampler,
                                                 double time, boolean still) {
        return sample(uuid, preview, "champions:accessory", item, map, sampler, time, still);
    }

    /**
     * Elapsed time is measured from timeline.start. For example, with an equip clip 0.5 long and a
     * start of 10.0, a time of 10.3 plays the equip clip at 0.3, while 11.0 plays the idle clip at
     * 0.5.
     */
    public static NumericPoseSampler.Pose sample(UUID uuid, boolean preview, String category,
                                                 String item, Map<String, String> map,
                                                 NumericPoseSampler sampler, double last, boolean still) {
        Key key = new Key(uuid, preview, category);
        // A non-finite or negative clock cannot be timed against, so the timeline is discarded and
        // the idle pose at time zero is returned.
        if (!Double.isFinite(last) || last < 0.0D) {
            TIMELINES.remove(key);
            return sample(map, sampler, 0.0D, still);
        }
        Timeline timeline = TIMELINES.get(key);
        // The timeline restarts on a new item, changed assets, a different sampler instance
        // (checked by identity) or a clock earlier than the last one seen. Each of these replays
        // the equip clip.
        if (timeline == null || !timeline.item.equals(item) || !timeline.assets.equals(map)
                || timeline.library != sampler || last < timeline.last) {
            // The put moves this key to the newest position, and the loop then removes the oldest
            // keys until at most MAX_TIMELINES remain.
            timeline = new Timeline(item, map, sampler, last);
            TIMELINES.put(key, timeline);
            while (TIMELINES.size() > MAX_TIMELINES) TIMELINES.remove(TIMELINES.keySet().iterator().next());
        }
        timeline.last = last;
        String clip = map.getOrDefault("clip_equip", "");
        // An equip clip that the sampler does not list counts as zero length, so the idle clip
        // plays from the start.
        double clipLength = sampler.names().contains(clip) ? sampler.length(clip) : 0.0D;
        // O clip de equipar toca primeiro; com clip ausente o idle começa imediatamente.
        if (still) { timeline.start = last - clipLength; return sample(map, sampler, 0.0D, true); }
        // The clamp keeps elapsed at zero or above, so the equip clip never receives a negative
        // time.
        double elapsed = Math.max(0.0D, last - timeline.start);
        if (clipLength > 0.0D && elapsed < clipLength) return sampler.sample(clip, elapsed);
        return sample(map, sampler, Math.max(0.0D, elapsed - clipLength), false);
    }

    public record Attachment(double anchorX, double anchorY, double anchorZ,
                             double offsetX, double offsetY, double offsetZ, double scale) {
    }

    /**
     * Maps accepted by the rules cache return their precomputed base attachment. Any other map is
     * computed fresh through conta.
     */
    public static Attachment attachment(Map<String, String> map) {
        Attachment attachment = map == null ? null : CosmeticAccessoryRules.baseAttachment(map);
        return attachment != null ? attachment : conta(map);
    }

    /**
     * Defaults are anchor (0, 24, 0), offset (0, 0, 0) and scale 1. Each key goes to
     * CosmeticTrailHistory.value with its own bounds.
     */
    static Attachment conta(Map<String, String> map) {
        // Tudo opcional e limitado; sem dados cai no ponto padrão.
        return new Attachment(
                v(map, "anchorX", 0.0D, -128.0D, 128.0D), v(map, "anchorY", 24.0D, -128.0D, 128.0D),
                v(map, "anchorZ", 0.0D, -128.0D, 128.0D), v(map, "offsetX", 0.0D, -64.0D, 64.0D),
                v(map, "offsetY", 0.0D, -64.0D, 64.0D), v(map, "offsetZ", 0.0D, -64.0D, 64.0D),
                v(map, "scale", 1.0D, 0.1D, 4.0D));
    }

    // Limites do corpo do modelo, em coordenadas de modelo.
    public record BodyBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Requires every bound to be finite and each axis to have a positive extent.
         */
        boolean valid() {
            return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                    && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ)
                    && maxX > minX && maxY > minY && maxZ > minZ;
        }
    }

    // Acessórios montados nas costas são encostados atrás do topo do corpo.
    public static Attachment attachment(Map<String, String> map, double pivotX, double pivotY, double pivotZ,
                                        BodyBounds bounds) {
        Attachment attachment = attachment(map);
        // Only a "back" mount with valid bounds and a finite pivot is seated. Every other case
        // returns the plain attachment.
        if (!"back".equals(map.get("mount")) || bounds == null || !bounds.valid()
                || !Double.isFinite(pivotX) || !Double.isFinite(pivotY) || !Double.isFinite(pivotZ)) {
            return attachment;
        }
        // A margem escala com o próprio acessório.
        double offX = (bounds.minX() + bounds.maxX()) * 0.5D - pivotX;
        double offY = bounds.maxY() - pivotY;
        double offZ = bounds.maxZ() - pivotZ - 2.0D * attachment.scale();
        return new Attachment(attachment.anchorX(), attachment.anchorY(), attachment.anchorZ(),
                attachment.offsetX() - offX, attachment.offsetY() + offY, attachment.offsetZ() + offZ,
                attachment.scale());
    }

    // Deslocamento por modelo, aplicado depois do assento nas costas.
    public static Attachment attachment(Map<String, String> map, double pivotX, double pivotY, double pivotZ,
                                        BodyBounds bounds, String modelName) {
        // The per-model offset is added on top of the seated result, so it shifts the accessory
        // relative to the back seat.
        Attachment attachment = attachment(map, pivotX, pivotY, pivotZ, bounds);
        if (modelName == null || modelName.isEmpty()) return attachment;
        double[] offset = CosmeticAccessoryRules.modelOffset(map, modelName);
        if (offset == null) return attachment;
        double dx = offset[0], dy = offset[1], dz = offset[2];
        // An all-zero offset returns the existing attachment instance without building a new
        // record.
        if (dx == 0.0D && dy == 0.0D && dz == 0.0D) return attachment;
        return new Attachment(attachment.anchorX(), attachment.anchorY(), attachment.anchorZ(),
                attachment.offsetX() + dx, attachment.offsetY() + dy, attachment.offsetZ() + dz,
                attachment.scale());
    }

    /**
     * Delegates to the shared bounded reader used by the trail code.
     */
    private static double v(Map<String, String> map, String key, double fallback, double min, double max) {
        return CosmeticTrailHistory.value(map, key, fallback, min, max);
    }

    public static NumericPoseSampler.Pose sample(Map<String, String> map, NumericPoseSampler sampler,
                                                 double time, boolean still) {
        // A still pose prefers clip_still and falls back to clip, and a moving pose uses clip
        // only.
        String clip = still ? map.getOrDefault("clip_still", map.getOrDefault("clip", "")) : map.getOrDefault("clip", "");
        // A blank clip, or one the sampler does not know, yields a pose with no entries rather
        // than an error.
        if (clip.isBlank() || !sampler.names().contains(clip)) return new NumericPoseSampler.Pose(Map.of());
        // Still poses are always frame zero. A non-finite or negative time becomes zero.
        return sampler.sample(clip, still ? 0.0D : Math.max(0.0D, Double.isFinite(time) ? time : 0.0D));
    }
}
