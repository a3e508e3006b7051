package com.dragonminez.champions.client;

import com.dragonminez.champions.api.mission.MissionMarker;
import com.dragonminez.champions.combat.ultimate.client.DanoDivinoTela;
import com.dragonminez.champions.network.ChampionsHudVisualS2C;
import com.dragonminez.champions.network.ChampionsVisualS2C;
import com.dragonminez.champions.network.ChampionsVisualSnapshotS2C;
import com.dragonminez.champions.network.ChampionsWorldVisualS2C;
import com.dragonminez.champions.network.SuperDashFeedbackS2C;
import com.dragonminez.champions.tutorial.cliente.DicasCliente;
import com.dragonminez.champions.tutorial.cliente.JornadaCenas;
import com.dragonminez.champions.tutorial.cliente.JornadaConversas;
import com.dragonminez.champions.tutorial.cliente.JornadaFalas;
import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.client.gui.hud.ChampionsNotificationHUD;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ChampionsVisualClientState {
    public record Task(String id, String title, String description, int progress, int required,
                       boolean completed, boolean failed) {
    }

    public record Marker(String id, MissionMarker marker) {
    }

    public record Toast(String id, String title, String description, long expiresAt) {
    }

    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Marker> MARKERS = new ConcurrentHashMap<>();
    private static final Map<String, Toast> TOASTS = new ConcurrentHashMap<>();
    private static final Map<String, ChampionsVisualData> WORLD =
            new ConcurrentHashMap<>();
    private static final Map<String, ChampionsVisualData> HUD =
            new ConcurrentHashMap<>();
    private static final Map<String, ChampionsVisualData> WORLD_EXITING =
            new ConcurrentHashMap<>();
    private static final Map<String, ChampionsVisualData> HUD_EXITING =
            new ConcurrentHashMap<>();
    private static final int EXIT_FADE_TICKS = 6;
    private static final int MAX_LEGACY_ENTRIES = 256;
    private static final int MAX_VISUAL_ENTRIES = 256;
    private static final Pattern NAMESPACED_ID = Pattern.compile(
            "[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");

    private ChampionsVisualClientState() {
    }

    public static void apply(ChampionsVisualS2C message) {
        switch (message.kind()) {
            case TRACKER_TASK -> putBounded(TASKS, message.id(), new Task(message.id(),
                    message.title(), message.description(), message.progress(),
                    message.required(), message.completed(), message.failed()), MAX_LEGACY_ENTRIES);
            case TRACKER_REMOVE -> TASKS.remove(message.id());
            case TRACKER_CLEAR -> TASKS.clear();
            case MARKER_SHOW -> putBounded(MARKERS, message.id(),
                    new Marker(message.id(), message.marker()), MAX_LEGACY_ENTRIES);
            case MARKER_REMOVE -> MARKERS.remove(message.id());
            case MARKER_CLEAR -> MARKERS.clear();
            case TOAST_SHOW -> {
                if (message.id().startsWith("dica:")) {
                    DicasCliente.doServidor(message.id().substring("dica:".length()),
                            message.title(), message.description(), message.duration());
                    return;
                }
                if (message.id().startsWith("dano_divino:")) {
                    DanoDivinoTela.doServidor(message.id().substring("dano_divino:".length()),
                            message.title(), message.description(), message.progress() > 0);
                    return;
                }
                if (message.id().startsWith("cena:")) {
                    JornadaCenas.doServidor(message.id().substring("cena:".length()));
                    return;
                }
                if (message.id().startsWith("bulma:")) {
                    JornadaFalas.doServidor(message.id().substring("bulma:".length()),
                            message.title(), message.description());
                    return;
                }
                if (message.id().startsWith("conversa:")) {
                    JornadaConversas.doServidor(message.id().substring("conversa:".length()),
                            message.description());
                    return;
                }
                putBounded(TOASTS, message.id(), new Toast(message.id(),
                        message.title(), message.description(),
                        System.currentTimeMillis() + message.duration() * 50L), MAX_LEGACY_ENTRIES);
                ChampionsNotificationHUD.enqueue(message.id(), message.title(),
                        message.description(), message.duration(), -7156824);
            }
            case TOAST_REMOVE -> {
                TOASTS.remove(message.id());
                ChampionsNotificationHUD.remove(message.id());
            }
            case TOAST_CLEAR -> {
                TOASTS.clear();
                ChampionsNotificationHUD.clear();
            }
            default -> {
            }
        }
    }

    public static void applyWorld(ChampionsWorldVisualS2C message) {
        if (message == null) return;
        applyDelta(WORLD, WORLD_EXITING,
                message.action() == null ? "CLEAR" : message.action().name(), message.entry());
    }

    public static void applyHud(ChampionsHudVisualS2C message) {
        if (message == null) return;
        applyDelta(HUD, HUD_EXITING,
                message.action() == null ? "CLEAR" : message.action().name(), message.entry());
    }

    public static void applySnapshot(ChampionsVisualSnapshotS2C message) {
        if (message == null) {
            return;
        }
        WORLD.clear();
        HUD.clear();
        WORLD_EXITING.clear();
        HUD_EXITING.clear();
        for (ChampionsVisualSnapshotS2C.Entry entry : message.world()) {
            if (!valid(entry)) {
                continue;
            }
            String key = key(entry.owner(), entry.visual());
            putBounded(WORLD, key, entry.visual(), MAX_VISUAL_ENTRIES);
        }
        for (ChampionsVisualSnapshotS2C.Entry entry : message.hud()) {
            if (!valid(entry)) {
                continue;
            }
            String key = key(entry.owner(), entry.visual());
            putBounded(HUD, key, entry.visual(), MAX_VISUAL_ENTRIES);
        }
    }

    private static void applyDelta(Map<String, ChampionsVisualData> destination,
            Map<String, ChampionsVisualData> exiting, String action,
            ChampionsVisualSnapshotS2C.Entry entry) {
        if ("UPSERT".equals(action)) {
            if (!valid(entry)) {
                return;
            }
            String key = key(entry.owner(), entry.visual());
            exiting.remove(key);
            putBounded(destination, key, entry.visual(), MAX_VISUAL_ENTRIES);
            return;
        }
        if ("REMOVE".equals(action)) {
            if (entry == null) {
                return;
            }
            String ownerPrefix = ownerPrefix(entry.owner());
            String suffix = ":" + entry.id();
            retireMatching(destination, exiting,
                    value -> value.startsWith(ownerPrefix) && value.endsWith(suffix));
            return;
        }
        if ("CLEAR".equals(action)) {
            if (entry != null && entry.owner() != null) {
                retireMatching(destination, exiting,
                        value -> value.startsWith(entry.owner().toString() + ":"));
            } else {
                retireMatching(destination, exiting,
                        value -> value.startsWith("global:"));
            }
        }
    }

    private static void retireMatching(Map<String, ChampionsVisualData> source,
            Map<String, ChampionsVisualData> exiting, Predicate<String> predicate) {
        long now = System.currentTimeMillis();
        for (String key : List.copyOf(source.keySet())) {
            if (!predicate.test(key)) {
                continue;
            }
            ChampionsVisualData removed = source.remove(key);
            if (removed != null) {
                putBounded(exiting, key, removed.withExpiry(EXIT_FADE_TICKS), MAX_VISUAL_ENTRIES);
            }
        }
    }

    private static boolean valid(ChampionsVisualSnapshotS2C.Entry entry) {
        if (entry == null || entry.visual() == null) {
            return false;
        }
        ChampionsVisualData visual = entry.visual();
        return visual.id() != null
                && NAMESPACED_ID.matcher(visual.id()).matches()
                && visual.id().length() <= 96
                && visual.coordinatesFinite()
                && bounded(visual.text(), 256)
                && bounded(visual.title(), 256)
                && bounded(visual.subtitle(), 256)
                && bounded(visual.icon(), 128)
                && bounded(visual.dimension(), 128)
                && bounded(visual.enUs(), 256)
                && bounded(visual.ptBr(), 256)
                && bounded(visual.frFr(), 256)
                && visual.lines().size() <= 8
                && visual.localizedLines("en_us").size() <= 8
                && visual.localizedLines("pt_br").size() <= 8
                && visual.localizedLines("fr_fr").size() <= 8
                && Float.isFinite(visual.value())
                && Float.isFinite(visual.maximum())
                && visual.maximum() > 0.0F
                && visual.value() >= 0.0F
                && visual.value() <= visual.maximum()
                && Float.isFinite(visual.scale())
                && visual.scale() >= 0.1F
                && visual.scale() <= 8.0F
                && visual.durationTicks() >= 0
                && visual.durationTicks() <= 72000;
    }

    private static boolean bounded(String value, int max) {
        return value != null && value.length() <= max && value.indexOf('\u0000') < 0;
    }

    private static String key(UUID owner, ChampionsVisualData visual) {
        return ownerPrefix(owner) + visual.kind().name() + ":" + visual.id();
    }

    private static String ownerPrefix(UUID owner) {
        return (owner == null ? "global" : owner.toString()) + ":";
    }

    public static List<Task> tasks() {
        return List.copyOf(TASKS.values());
    }

    public static List<Marker> markers() {
        return List.copyOf(MARKERS.values());
    }

    public static List<Toast> toasts() {
        pruneExpired();
        return List.copyOf(TOASTS.values());
    }

    public static List<ChampionsVisualData> worldVisuals() {
        return withExiting(WORLD, WORLD_EXITING);
    }

    public static List<ChampionsVisualData> hudVisuals() {
        return withExiting(HUD, HUD_EXITING);
    }

    private static List<ChampionsVisualData> withExiting(Map<String, ChampionsVisualData> active,
            Map<String, ChampionsVisualData> exiting) {
        long now = System.currentTimeMillis();
        active.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        exiting.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        ArrayList<ChampionsVisualData> values = new ArrayList<>(active.values());
        values.addAll(exiting.values());
        return List.copyOf(values);
    }

    public static void pruneExpired() {
        long now = System.currentTimeMillis();
        TOASTS.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        WORLD.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        HUD.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        WORLD_EXITING.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
        HUD_EXITING.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    private static <T> void putBounded(Map<String, T> map, String key, T value, int limit) {
        if (key == null || value == null) {
            return;
        }
        if (!map.containsKey(key) && map.size() >= limit) {
            String victim = map.keySet().stream().findFirst().orElse(null);
            if (victim != null) map.remove(victim);
        }
        map.put(key, value);
    }

    public static void clear() {
        TASKS.clear();
        MARKERS.clear();
        TOASTS.clear();
        WORLD.clear();
        HUD.clear();
        WORLD_EXITING.clear();
        HUD_EXITING.clear();
    }

    /**
     * Shows a short local feedback toast for a client action under a fixed id; it expires after
     * 2.5 seconds.
     */
    public static void showFeedback(String translationKey, boolean accepted) {
        String title = Component.m_237115_(accepted ? "gui.dragonminez.missions.action_ok"
                : "gui.dragonminez.missions.action_rejected_title").getString();
        String description = Component.m_237115_(translationKey).getString();
        TOASTS.put("mission_feedback", new Toast("mission_feedback", title, description,
                System.currentTimeMillis() + 2500L));
    }

    public static void feedback(SuperDashFeedbackS2C.Reason reason) {
        String name = reason == null ? "unavailable" : reason.name().toLowerCase(Locale.ROOT);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_5661_(
                Component.m_237115_("message.dragonminez.superdash." + name), true);
    }
}
