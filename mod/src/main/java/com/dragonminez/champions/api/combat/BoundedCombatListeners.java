/*
 * Keeps up to a fixed number of id-keyed listeners in insertion order and calls each with a value.
 * Dispatch iterates an immutable snapshot rebuilt after each change, so registrations made during
 * a pass take effect only on the next one. A listener that throws is unregistered and reported to
 * the failure callback, and dispatch then continues with the remaining listeners.
 */
package com.dragonminez.champions.api.combat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class BoundedCombatListeners<T> {
    private record Entry<T>(String id, Consumer<T> listener) {}

    private final int limit;
    private final Map<String, Consumer<T>> registered = new LinkedHashMap<>();
    private List<Entry<T>> snapshot = List.of();

    BoundedCombatListeners(int limit) { this.limit = limit; }

    boolean put(String id, Consumer<T> callback) {
        // Replacing an existing id is allowed even at the limit; a new id is refused once limit
        // entries exist, and so is a null callback.
        if (callback == null || !registered.containsKey(id) && registered.size() >= limit) return false;
        registered.put(id, callback);
        refresh();
        return true;
    }

    void remove(String id) {
        if (registered.remove(id) != null) refresh();
    }

    void clear() {
        registered.clear();
        snapshot = List.of();
    }

    boolean isEmpty() { return snapshot.isEmpty(); }

    private void refresh() {
        snapshot = registered.entrySet().stream().map(e -> new Entry<>(e.getKey(), e.getValue())).toList();
    }

    void dispatch(T value, BiConsumer<String, RuntimeException> failure) {
        for (Entry<T> entry : snapshot) {
            try { entry.listener().accept(value); }
            catch (RuntimeException ex) {
                // The removal succeeds only if the id still maps to the same callback, so a
                // listener re-registered under that id during dispatch is kept.
                if (registered.remove(entry.id(), entry.listener())) refresh();
                failure.accept(entry.id(), ex);
            }
        }
    }
}
