/*
 * Finds GeckoLib bones by name in baked models through cached name-to-bone maps. The cache is tied
 * to the identity of GeckoLibCache's baked-model map: when a different map object is seen, all
 * entries are dropped and rebuilt with each model's resource key. A model is served from the index
 * only while it still sits under its key in the current map; any other model falls back to its own
 * getBone. clear and invalidate let callers drop everything or one model's index.
 */
package com.dragonminez.client.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.bernie.geckolib.GeckoLib;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/** Resolves baked-model bones with an identity-keyed, resource-generation-aware index. */
public final class BakedBoneLookup {
    private static final Cache CACHE = new Cache();

    private BakedBoneLookup() {
    }

    public static Optional<GeoBone> getBone(BakedGeoModel model, String name) {
        // Before GeckoLib has initialized, no cache is built and the model's own lookup is used.
        if (!GeckoLib.hasInitialized) return model.getBone(name);
        return CACHE.getBone(model, name, GeckoLibCache.getBakedModels());
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void invalidate(BakedGeoModel model) {
        CACHE.invalidate(model);
    }

    static final class Cache {
        /**
         * Compared by reference, so a replaced map resets the cache even when its contents are
         * equal.
         */
        private Map<?, BakedGeoModel> resources;
        /**
         * Keys compare by reference, so each baked model instance has its own entry.
         */
        private final IdentityHashMap<BakedGeoModel, Entry> entries = new IdentityHashMap<>();

        Optional<GeoBone> getBone(BakedGeoModel model, String name, Map<?, BakedGeoModel> current) {
            if (resources != current) {
                clear();
                resources = current;
                // putIfAbsent keeps the first key when the same model appears under several keys.
                current.forEach((key, baked) -> entries.putIfAbsent(baked, new Entry(key)));
            }
            Entry entry = entries.get(model);
            // Unknown models, or models no longer stored under their key, use the uncached lookup.
            if (entry == null || current.get(entry.resourceKey) != model)
                return model.getBone(name);
            // The index is built lazily on the first lookup, and again after invalidate.
            if (entry.bones == null) entry.bones = index(model.topLevelBones());
            return Optional.ofNullable(entry.bones.get(name));
        }

        void clear() {
            entries.clear();
            resources = null;
        }

        void invalidate(BakedGeoModel model) {
            Entry entry = entries.get(model);
            // Only the index is discarded; the resource key stays, so the next lookup rebuilds the
            // index.
            if (entry != null) entry.bones = null;
        }
    }

    private static final class Entry {
        final Object resourceKey;
        Map<String, GeoBone> bones;

        Entry(Object resourceKey) {
            this.resourceKey = resourceKey;
        }
    }

    /**
     * Walks the bone tree depth-first in preorder. putIfAbsent lets the first bone in that order
     * win when names repeat.
     */
    private static Map<String, GeoBone> index(List<GeoBone> roots) {
        Map<String, GeoBone> result = new HashMap<>();
        ArrayDeque<GeoBone> pending = new ArrayDeque<>();
        pushReverse(pending, roots);
        while (!pending.isEmpty()) {
            GeoBone bone = pending.pop();
            result.putIfAbsent(bone.getName(), bone);
            pushReverse(pending, bone.getChildBones());
        }
        return result;
    }

    private static void pushReverse(ArrayDeque<GeoBone> pending, List<GeoBone> bones) {
        // Pushing in reverse makes pop return the bones in list order.
        for (int i = bones.size() - 1; i >= 0; i--) pending.push(bones.get(i));
    }
}
