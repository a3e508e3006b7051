/*
 * Keeps one MenuMotion per caller-supplied key, each created at 0.0 on first use, so many animated
 * values can be sampled by key.
 */
package com.dragonminez.client.gui.character.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MenuMotionStore {
    // Access-ordered map that drops the least recently used channel beyond 128 entries.
    private final Map<Object, MenuMotion> channels = new LinkedHashMap<Object, MenuMotion>(32, 0.75f, true){
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, MenuMotion> eldest) {
            return this.size() > 128;
        }
    };

    public float sample(Object key, float target, long now) {
        // A key evicted as least recently used starts again from 0.0 when it is next sampled.
        return this.channels.computeIfAbsent(key, ignored -> new MenuMotion(0.0f)).sample(target, now);
    }
}
