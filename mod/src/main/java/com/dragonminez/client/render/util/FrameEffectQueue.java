/*
 * Collects deferred draw callbacks for one frame, split into world and hand groups. drain()
 * returns the world callbacks before the hand ones and then empties both groups, so each callback
 * runs at most once per drain.
 */
package com.dragonminez.client.render.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FrameEffectQueue {
    private final Map<Object, Runnable> world = new LinkedHashMap<>();
    private final Map<Object, Runnable> hands = new LinkedHashMap<>();

    /**
     * If a key is submitted again, its callback is replaced but keeps its first insertion
     * position, because the map is a LinkedHashMap.
     */
    void submit(Object key, boolean hand, Runnable draw) {
        (hand ? hands : world).put(key, draw);
    }

    List<Runnable> drain() {
        if (world.isEmpty() && hands.isEmpty()) return List.of();
        List<Runnable> draws = new ArrayList<>(world.values());
        draws.addAll(hands.values());
        clear();
        return draws;
    }

    void clear() {
        world.clear();
        hands.clear();
    }
}
