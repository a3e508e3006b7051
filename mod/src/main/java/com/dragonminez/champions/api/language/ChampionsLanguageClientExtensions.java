package com.dragonminez.champions.api.language;

import com.dragonminez.champions.ChampionsLanguagePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Client-side Champions integration points. Callbacks are keyed by lower-cased owner name;
 * exceptions they throw are ignored.
 */
public final class ChampionsLanguageClientExtensions {
    private static final Map<String, Consumer<Object>> ACCESSORIES = new ConcurrentHashMap<>();
    private static final Map<String, Consumer<String>> LISTENERS = new ConcurrentHashMap<>();

    private ChampionsLanguageClientExtensions() {}

    /** Registers a callback that receives the pause screen. */
    public static void registerPauseAccessory(String owner, Consumer<Object> callback) {
        if (owner == null || owner.isBlank() || callback == null) return;
        // Owner keys are trimmed and lower-cased, so "Foo " and "foo" replace each other. Each
        // owner has at most one accessory.
        ACCESSORIES.put(owner.trim().toLowerCase(Locale.ROOT), callback);
    }

    /** Passes the pause screen to every registered accessory. */
    public static void attachPauseAccessories(Object pauseScreen) {
        if (pauseScreen == null) return;
        // The loop iterates over a snapshot, so callbacks may register or replace entries during
        // the loop. A throwing callback does not stop the rest.
        for (Consumer<Object> callback : List.copyOf(ACCESSORIES.values())) {
            try { callback.accept(pauseScreen); } catch (RuntimeException ignored) {}
        }
    }

    /** Registers a callback for Champions language changes. */
    public static void registerLanguageListener(String owner, Consumer<String> callback) {
        if (owner == null || owner.isBlank() || callback == null) return;
        LISTENERS.put(owner.trim().toLowerCase(Locale.ROOT), callback);
    }

    public static void notifyLanguageChanged(String languageCode) {
        // Listeners always receive the normalized code, never the raw argument.
        String normalized = ChampionsLanguagePreference.normalize(languageCode);
        for (Consumer<String> callback : List.copyOf(LISTENERS.values())) {
            try { callback.accept(normalized); } catch (RuntimeException ignored) {}
        }
    }

    /** Returns the owners of all registered accessories and listeners. */
    public static List<String> registeredOwners() {
        // An owner registered in both maps appears twice in the result.
        List<String> owners = new ArrayList<>(ACCESSORIES.keySet());
        owners.addAll(LISTENERS.keySet());
        return List.copyOf(owners);
    }
}
