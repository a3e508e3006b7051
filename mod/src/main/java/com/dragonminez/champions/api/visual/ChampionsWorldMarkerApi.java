/*
 * Keeps a server-side map of mission markers for each player name and mirrors each change to that
 * player's client with ChampionsVisualS2C messages. Show methods store the marker and send
 * MARKER_SHOW. Removal sends MARKER_REMOVE only when something was actually removed, and clearing
 * sends MARKER_CLEAR. The stored copy lets updateFixedByName reuse a marker's look and lets
 * callers list or read markers later. Entries for a name stay until they are removed or cleared,
 * or until forgetByName or clearCache drops them on logout or server stop.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Place and remove private world markers for players.
 */
public final class ChampionsWorldMarkerApi {
    /**
     * A player can hold at most 256 marker ids, but replacing an id that is already present is
     * still allowed once the limit is reached.
     */
    private static final int MAX_MARKERS_PER_PLAYER = 256;
    /**
     * Keyed by player name, then by marker id. Both levels are ConcurrentHashMaps, so keys must be
     * non-null, which invalid() checks before any show.
     */
    private static final Map<String, Map<String, MissionMarker>> MARKERS = new ConcurrentHashMap<>();

    private ChampionsWorldMarkerApi() {
    }

    public static boolean showFixedByName(String playerName, String markerId, String dimension, double x,
                                          double y, double z, int color, String icon, boolean beam,
                                          double arrivalRadius) {
        if (invalid(playerName, markerId)) {
            return false;
        }
        Map<String, MissionMarker> markers = MARKERS.computeIfAbsent(playerName, ignored -> new ConcurrentHashMap<>());
        // Example: with 256 ids stored, showing an existing id updates it, while a 257th new id
        // returns false.
        if (!markers.containsKey(markerId) && markers.size() >= MAX_MARKERS_PER_PLAYER) {
            return false;
        }
        MissionMarker marker = new MissionMarker(dimension, x, y, z, null, color, icon, beam, arrivalRadius);
        // storeMarker uses compute, so if the player's map was removed after the size check, a new
        // map is created rather than writing into the dropped one.
        storeMarker(playerName, markerId, marker);
        send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.MARKER_SHOW,
                markerId, "", "", 0, 1, false, false, marker, 20));
        return true;
    }

    public static boolean showEntityByName(String playerName, String markerId, String entityId, int color,
                                           String icon, boolean beam, double arrivalRadius) {
        if (invalid(playerName, markerId)) {
            return false;
        }
        try {
            Map<String, MissionMarker> markers = MARKERS.computeIfAbsent(playerName,
                    ignored -> new ConcurrentHashMap<>());
            if (!markers.containsKey(markerId) && markers.size() >= MAX_MARKERS_PER_PLAYER) {
                return false;
            }
            // A malformed entityId makes UUID.fromString throw IllegalArgumentException, which the
            // catch turns into false before anything is stored or sent.
            MissionMarker marker = new MissionMarker(null, 0, 0, 0, UUID.fromString(entityId),
                    color, icon, beam, arrivalRadius);
            storeMarker(playerName, markerId, marker);
            send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.MARKER_SHOW,
                    markerId, "", "", 0, 1, false, false, marker, 20));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean updateFixedByName(String playerName, String markerId, String dimension, double x,
                                            double y, double z) {
        // Keeps the colour, icon, beam and arrival radius from the stored marker and resends
        // through showFixedByName. A name or id with no stored marker returns false.
        MissionMarker old = getByName(playerName, markerId);
        return old != null && showFixedByName(playerName, markerId, dimension, x, y, z, old.color(),
                old.icon(), old.beam(), old.arrivalRadius());
    }

    public static boolean removeByName(String playerName, String markerId) {
        Map<String, MissionMarker> markers = MARKERS.get(playerName);
        boolean removed = markers != null && markers.remove(markerId) != null;
        // Drops the player's map once it is empty. The emptiness check runs atomically against
        // whichever map the name maps to at that moment.
        if (markers != null && markers.isEmpty()) {
            MARKERS.computeIfPresent(playerName, (ignored, current) -> current.isEmpty() ? null : current);
        }
        if (removed) {
            send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.MARKER_REMOVE,
                    markerId, "", "", 0, 1, false, false, null, 20));
        }
        return removed;
    }

    public static void clearByName(String playerName) {
        // MARKER_CLEAR is sent even when the player had no stored markers.
        if (playerName != null) {
            MARKERS.remove(playerName);
            send(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.MARKER_CLEAR,
                    "", "", "", 0, 1, false, false, null, 20));
        }
    }

    public static List<String> getIdsByName(String playerName) {
        Map<String, MissionMarker> markers = MARKERS.get(playerName);
        return markers == null ? List.of() : List.copyOf(markers.keySet());
    }

    public static MissionMarker getByName(String playerName, String markerId) {
        Map<String, MissionMarker> markers = MARKERS.get(playerName);
        return markers == null ? null : markers.get(markerId);
    }

    /**
     * Drops the stored markers without messaging the client, for a player who is logging out.
     */
    static void forgetByName(String playerName) {
        if (playerName != null) {
            MARKERS.remove(playerName);
        }
    }

    static void clearCache() {
        MARKERS.clear();
    }

    private static void storeMarker(String playerName, String markerId, MissionMarker marker) {
        MARKERS.compute(playerName, (ignored, current) -> {
            Map<String, MissionMarker> target = current == null ? new ConcurrentHashMap<>() : current;
            target.put(markerId, marker);
            return target;
        });
    }

    private static boolean invalid(String playerName, String markerId) {
        // Marker ids may be any non-blank string of up to 96 characters; they are not held to the
        // namespaced pattern in VisualApiSupport.
        return playerName == null || playerName.isBlank() || markerId == null
                || markerId.isBlank() || markerId.length() > 96;
    }

    private static void send(String playerName, ChampionsVisualS2C payload) {
        // Looks the player up by name in the current server's list via m_6846_().m_11255_. When no
        // server is running, the player passed on is null.
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer() == null
                || playerName == null
                ? null
                : ServerLifecycleHooks.getCurrentServer()
                        .m_6846_().m_11255_(playerName);
        ChampionsVisualNetwork.send(player, payload);
    }
}
