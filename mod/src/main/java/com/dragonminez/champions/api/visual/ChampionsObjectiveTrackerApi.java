/*
 * Keeps up to eight objective tasks per player name in an ordered list and sends each change to
 * the client as a ChampionsVisualS2C tracker message. Tasks are immutable records, so a progress
 * or state change replaces the entry at its index. Each list is guarded by synchronizing on the
 * list itself. removeByName drops an emptied list from the map only while it holds that lock,
 * which is why showByName checks again that the list it locked is still mapped.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.network.ChampionsVisualNetwork;
import com.dragonminez.champions.network.ChampionsVisualS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Bounded per-player objective tracking with server-driven progress and completion. */
public final class ChampionsObjectiveTrackerApi {
    public record Task(String id, String title, String description, int progress, int required,
                       boolean completed, boolean failed) {}

    private static final Map<String, List<Task>> TASKS = new ConcurrentHashMap<>();

    private ChampionsObjectiveTrackerApi() {}

    public static boolean showByName(String playerName, String id, String title, String description,
                                     int progress, int required) {
        if (invalid(playerName, id)) return false;
        // Progress is floored at 0 and required at 1, so progress -3 with required 0 becomes 0 and
        // 1; the 96-character id cap is enforced in invalid.
        Task task = new Task(id, limit(title), limit(description), Math.max(0, progress), Math.max(1, required), false, false);
        while (true) {
            List<Task> tasks = TASKS.computeIfAbsent(playerName, ignored -> new ArrayList<>());
            synchronized (tasks) {
                // A list dropped from the map in the meantime is not used.
                if (TASKS.get(playerName) != tasks) continue;
                // A task with the same id is removed and the new one appended, so showing it again
                // moves it to the end and resets completed and failed.
                tasks.removeIf(existing -> existing.id().equals(id));
                tasks.add(task);
                trim(tasks);
            }
            break;
        }
        send(playerName, task);
        return true;
    }

    /**
     * Only progress and required change; title, description and the completed and failed flags are
     * kept, and an unknown player or id returns false.
     */
    public static boolean updateByName(String playerName, String id, int progress, int required) {
        List<Task> tasks = TASKS.get(playerName);
        if (tasks == null) return false;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (!tasks.get(i).id().equals(id)) continue;
                Task old = tasks.get(i);
                Task updated = new Task(old.id(), old.title(), old.description(), Math.max(0, progress),
                        Math.max(1, required), old.completed(), old.failed());
                tasks.set(i, updated);
                send(playerName, updated);
                return true;
            }
        }
        return false;
    }

    public static boolean completeByName(String playerName, String id) {
        return state(playerName, id, true, false);
    }

    public static boolean failByName(String playerName, String id) {
        return state(playerName, id, false, true);
    }

    public static boolean removeByName(String playerName, String id) {
        List<Task> tasks = TASKS.get(playerName);
        if (tasks == null) return false;
        boolean removed;
        synchronized (tasks) {
            removed = tasks.removeIf(task -> task.id().equals(id));
            // Because the map entry is removed only if it still maps to this list, and only under
            // its lock, a concurrent showByName cannot write into a list that is no longer mapped.
            if (tasks.isEmpty()) TASKS.remove(playerName, tasks);
            if (removed) sendRaw(playerName, new ChampionsVisualS2C(
                    ChampionsVisualS2C.Kind.TRACKER_REMOVE, id, "", "", 0, 1, false, false, null, 20));
        }
        return removed;
    }

    public static void clearByName(String playerName) {
        if (playerName == null) return;
        TASKS.remove(playerName);
        sendRaw(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TRACKER_CLEAR,
                "", "", "", 0, 1, false, false, null, 20));
    }

    /**
     * Copies under the lock, so the caller gets an unmodifiable snapshot that later changes do not
     * touch.
     */
    public static List<Task> getByName(String playerName) {
        List<Task> tasks = TASKS.get(playerName);
        if (tasks == null) return List.of();
        synchronized (tasks) {
            return List.copyOf(tasks);
        }
    }

    static void forgetByName(String playerName) {
        if (playerName != null) TASKS.remove(playerName);
    }

    static void clearCache() {
        TASKS.clear();
    }

    /**
     * Both flags are set on every call, so failByName after completeByName leaves completed false
     * and failed true; progress and required are kept.
     */
    private static boolean state(String playerName, String id, boolean completed, boolean failed) {
        List<Task> tasks = TASKS.get(playerName);
        if (tasks == null) return false;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (!tasks.get(i).id().equals(id)) continue;
                Task old = tasks.get(i);
                Task updated = new Task(old.id(), old.title(), old.description(), old.progress(),
                        old.required(), completed, failed);
                tasks.set(i, updated);
                send(playerName, updated);
                return true;
            }
            return false;
        }
    }

    private static boolean invalid(String playerName, String id) {
        // Blank names or ids and ids longer than 96 characters are rejected: a 96-character id
        // passes and a 97-character id fails.
        return playerName == null || playerName.isBlank() || id == null || id.isBlank() || id.length() > 96;
    }

    private static String limit(String text) {
        return text == null ? "" : text.substring(0, Math.min(256, text.length()));
    }

    /**
     * Removes from the front, where the oldest tasks sit, so with eight tasks a ninth new id
     * removes the first one added.
     */
    private static void trim(List<Task> tasks) {
        while (tasks.size() > 8) tasks.remove(0);
    }

    private static void send(String playerName, Task task) {
        sendRaw(playerName, new ChampionsVisualS2C(ChampionsVisualS2C.Kind.TRACKER_TASK,
                task.id(), task.title(), task.description(), task.progress(), task.required(),
                task.completed(), task.failed(), null, 20));
    }

    private static void sendRaw(String playerName, ChampionsVisualS2C message) {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer() == null || playerName == null
                ? null : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(playerName);
        ChampionsVisualNetwork.send(player, message);
    }
}
