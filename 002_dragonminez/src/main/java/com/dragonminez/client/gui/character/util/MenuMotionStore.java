package com.dragonminez.client.gui.character.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded channel store; the least recently used channels are dropped beyond 128 entries. */
public final class MenuMotionStore {
    /**
     * Access order means each sample refreshes its key. An evicted key later restarts from 0.
     */
    private final Map<Object, MenuMotion> channels = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, MenuMotion> eldest) {
            return size() > 128;
        }
    };

    public float sample(Object key, float target, long now) {
        return channels.computeIfAbsent(key, ignored -> new MenuMotion(0F)).sample(target, now);
    }
}
