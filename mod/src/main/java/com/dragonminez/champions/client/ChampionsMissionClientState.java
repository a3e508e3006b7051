/*
 * Holds the latest mission snapshot from the server for client code, with a revision counter that
 * rises on every apply or clear so readers can detect changes by comparing ints. A null snapshot
 * and clear both install an empty default built from two empty lists, true and null. Each accessor
 * reads the reference anew, so a caller that needs consistent fields should take snapshot() once.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.MissionSnapshotS2C;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ChampionsMissionClientState {
    private static final AtomicReference<MissionSnapshotS2C> SNAPSHOT = new AtomicReference<>(new MissionSnapshotS2C(List.of(), List.of(), true, null));
    private static final AtomicInteger REVISION = new AtomicInteger();

    private ChampionsMissionClientState() {
    }

    public static void apply(MissionSnapshotS2C snapshot) {
        SNAPSHOT.set(snapshot == null ? new MissionSnapshotS2C(List.of(), List.of(), true, null) : snapshot);
        REVISION.incrementAndGet();
    }

    public static MissionSnapshotS2C snapshot() {
        return SNAPSHOT.get();
    }

    public static List<MissionSnapshotS2C.WireMission> missions() {
        return SNAPSHOT.get().missions();
    }

    public static List<String> tracked() {
        return SNAPSHOT.get().tracked();
    }

    public static String focused() {
        return SNAPSHOT.get().focused();
    }

    public static boolean trackerVisible() {
        return SNAPSHOT.get().trackerVisible();
    }

    public static void clear() {
        SNAPSHOT.set(new MissionSnapshotS2C(List.of(), List.of(), true, null));
        REVISION.incrementAndGet();
    }

    public static int revision() {
        return REVISION.get();
    }

    /**
     * Returns the first mission whose id equals the argument, or null if none matches.
     */
    public static MissionSnapshotS2C.WireMission find(String id) {
        return missions().stream().filter(mission -> mission.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Lookup order is the selected language, then en_us, then the first non-blank value in map
     * iteration order, else the empty string; with pt_br selected and {pt_br=" ", en_us="Hello"}
     * the result is Hello, and a null map gives "".
     */
    public static String selectedText(Map<String, String> values) {
        String language = ChampionsLanguageManager.selectedCode();
        String value = values == null ? null : values.get(language);
        if (value == null || value.isBlank()) value = values == null ? null : values.get("en_us");
        if (value == null || value.isBlank()) value = values == null ? "" : values.values().stream().filter(text -> text != null && !text.isBlank()).findFirst().orElse("");
        return value;
    }
}
