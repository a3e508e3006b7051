/*
 * Routes damage-debug messages about players to observers and, when a JVM system property is set,
 * to the log and to chat. watch ties an observer to one target player and gives it a fresh queue;
 * report appends each message about that target to every matching observer's queue; poll drains a
 * queue whole and pollLine takes one line. The two maps are plain HashMaps and every method
 * touches them without a lock.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public final class ChampionsDamageTrace {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once, when the class loads.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("dragonminez.champions.limitDamageDebug");
    private static final Map<UUID, UUID> WATCHES = new HashMap<>();
    private static final Map<UUID, ArrayDeque<String>> QUEUES = new HashMap<>();

    private ChampionsDamageTrace() {}

    public static boolean enabled() {
        // True while the property is set or while any observer is watching.
        return ENABLED || !WATCHES.isEmpty();
    }

    public static boolean active(LivingEntity target) {
        return target instanceof ServerPlayer player
                && (ENABLED || WATCHES.containsValue(player.m_20148_()));
    }

    public static void record(LivingEntity target, String message) {
        report(target, message);
    }

    /**
     * A null target stops the watch and drops its queue; a new watch replaces the queue,
     * discarding lines not yet polled. Returns true for any non-null observer.
     */
    public static boolean watch(ServerPlayer observer, ServerPlayer target) {
        if (observer == null) return false;
        if (target == null) {
            WATCHES.remove(observer.m_20148_());
            QUEUES.remove(observer.m_20148_());
        } else {
            WATCHES.put(observer.m_20148_(), target.m_20148_());
            QUEUES.put(observer.m_20148_(), new ArrayDeque<>());
        }
        return true;
    }

    public static String[] poll(ServerPlayer observer) {
        if (observer == null) return new String[0];
        ArrayDeque<String> queue = QUEUES.get(observer.m_20148_());
        if (queue == null || queue.isEmpty()) return new String[0];
        // Copies the lines oldest first and then empties the queue.
        String[] lines = queue.toArray(String[]::new);
        queue.clear();
        return lines;
    }

    public static String pollLine(ServerPlayer observer) {
        if (observer == null) return "";
        ArrayDeque<String> queue = QUEUES.get(observer.m_20148_());
        if (queue == null || queue.isEmpty()) return "";
        String line = queue.pollFirst();
        return line == null ? "" : line;
    }

    public static String taken(ServerPlayer player) {
        // Falls back to "capability-missing" when the player has no stats capability.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getCommittedDamageTaken().toPlainString())
                .orElse("capability-missing");
    }

    public static String entity(Entity entity) {
        return entity == null ? "null"
                : entity.m_6095_() + "/" + entity.m_7755_().getString();
    }

    /**
     * Queues receive the bare message, while the log and chat get the prefixed line with the
     * player's name; log and chat output happen only when the property is set.
     */
    public static void report(LivingEntity target, String message) {
        if (!enabled() || !(target instanceof ServerPlayer player)) return;
        String line = "[LimitBreakDebug] " + player.m_36316_().getName() + " " + message;
        for (var watch : WATCHES.entrySet()) {
            if (!watch.getValue().equals(player.m_20148_())) continue;
            ArrayDeque<String> queue = QUEUES.get(watch.getKey());
            if (queue != null) {
                // Each queue holds at most 200 lines, the oldest dropped first.
                if (queue.size() >= 200) queue.removeFirst();
                queue.addLast(message);
            }
        }
        if (!ENABLED) return;
        LOGGER.info(line);
        Component chat = Component.m_237113_(line);
        for (ServerPlayer viewer : player.f_8924_.m_6846_().m_11314_()) {
            // Only viewers passing m_20310_(2) receive the chat line.
            if (viewer.m_20310_(2)) viewer.m_213846_(chat);
        }
    }
}
