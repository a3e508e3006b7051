/*
 * Keeps a server-side registry of champion visuals in four scopes and mirrors changes to clients
 * as world or HUD packets. Private visuals are held per player UUID, session globals in memory,
 * persistent globals in ChampionsVisualSavedData, and instance visuals per generation UUID from
 * ChampionsInstanceService; builders hold drafts that are not sent. Show paths validate the
 * visual, apply a 256-key cap per map via canInsert, store it under its kind:id key, then send an
 * UPSERT to the players allowed to see it. Login, dimension change and membership change resend a
 * full snapshot, and a sweep every 20 ticks expires timed entries.
 */
package com.dragonminez.champions.visual;

import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsHudVisualS2C;
import com.dragonminez.champions.network.ChampionsVisualSnapshotS2C;
import com.dragonminez.champions.network.ChampionsWorldVisualS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsVisualService {
    /**
     * Each cap counts keys in one map: one player's private map, one generation's map, the session
     * globals or the builders. Replacing a key that is already present is allowed even at the cap.
     */
    private static final int MAX_PRIVATE_VISUALS = 256;
    private static final int MAX_SESSION_GLOBALS = 256;
    private static final int MAX_INSTANCE_VISUALS = 256;
    private static final int MAX_BUILDERS = 256;
    /**
     * Ids must be lowercase namespace:path, with a namespace of 1 to 32 characters and a path of 1
     * to 64 that may also contain '/'. For example "dragonminez:arena/title" matches,
     * "Arena:title" fails on the capital letter and "arena" fails for lack of a colon.
     */
    private static final Pattern NAMESPACED_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");
    /**
     * Keyed by player UUID, then by mapKey, so one player can hold the same id under several kinds
     * at once.
     */
    private static final Map<UUID, Map<String, ChampionsVisualData>> PRIVATE = new ConcurrentHashMap<>();
    /**
     * Non-persistent globals keyed by mapKey; persistent globals live in ChampionsVisualSavedData,
     * keyed there by bare id.
     */
    private static final Map<String, ChampionsVisualData> SESSION_GLOBALS = new ConcurrentHashMap<>();
    /**
     * Drafts keyed by bare id rather than kind:id.
     */
    private static final Map<String, ChampionsVisualData> BUILDERS = new ConcurrentHashMap<>();
    /**
     * Keyed by the generation UUID that ChampionsInstanceService returns for an instance id, not
     * by the instance id itself.
     */
    private static final Map<UUID, Map<String, ChampionsVisualData>> INSTANCES = new ConcurrentHashMap<>();

    private ChampionsVisualService() {
    }

    /**
     * Returns null when no server is running or the name is null; otherwise it returns whatever
     * the server's lookup by name yields.
     */
    public static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || name == null ? null : server.m_6846_().m_11255_(name);
    }

    /**
     * Steps run as validate, cap check, store, then send to this player only; false means nothing
     * was stored or sent. Showing an existing kind:id again overwrites it, so this also serves as
     * an upsert.
     */
    public static boolean showPrivate(ServerPlayer player, ChampionsVisualData visual) {
        if (player == null || visual == null || !valid(visual)) return false;
        Map<String, ChampionsVisualData> values = PRIVATE.computeIfAbsent(player.m_20148_(), ignored -> new ConcurrentHashMap<>());
        String key = mapKey(visual);
        if (!canInsert(values, key, MAX_PRIVATE_VISUALS)) return false;
        values.put(key, visual);
        sendPrivate(player, visual);
        return true;
    }

    /**
     * A global lives in one store at a time: a persistent visual is dropped from the session map
     * before it is saved, and a session visual first removes any saved visual with the same id.
     * Every online player then gets an UPSERT with a null owner.
     */
    public static boolean showGlobal(MinecraftServer server, ChampionsVisualData visual) {
        if (server == null || visual == null || !valid(visual)) return false;
        ChampionsVisualSavedData saved = ChampionsVisualSavedData.get(server);
        String key = mapKey(visual);
        if (visual.persistent()) {
            SESSION_GLOBALS.remove(key);
            saved.put(visual);
        } else {
            // The cap check comes before the saved-data removal, so with 256 other session keys a
            // new key returns false and saved data is left unchanged.
            if (!canInsert(SESSION_GLOBALS, key, MAX_SESSION_GLOBALS)) return false;
            // Saved data is keyed by bare id, so a persistent visual with this id is removed
            // whatever its kind.
            saved.remove(visual.id());
            SESSION_GLOBALS.put(key, visual);
        }
        broadcast(server, visual);
        return true;
    }

    /**
     * An instance id without a generation returns false. Players viewing their own generation
     * receive every kind, while players with administrative view receive only the world kinds.
     * Each entry carries the generation as its owner.
     */
    public static boolean showInstance(MinecraftServer server, String instanceId, ChampionsVisualData visual) {
        if (server == null || visual == null || !valid(visual)) return false;
        var generation = ChampionsInstanceService.generation(instanceId);
        if (generation == null) return false;
        Map<String, ChampionsVisualData> values = INSTANCES.computeIfAbsent(generation, ignored -> new ConcurrentHashMap<>());
        String key = mapKey(visual);
        if (!canInsert(values, key, MAX_INSTANCE_VISUALS)) return false;
        values.put(key, visual);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            boolean ownGeneration = ChampionsInstanceService.canViewOwnGeneration(player, generation);
            boolean administrativeWorldView = ChampionsInstanceService.hasAdministrativeView(player) && !isHud(visual.kind());
            if (ownGeneration || administrativeWorldView) sendScoped(player, visual, generation);
        }
        return true;
    }

    /**
     * Succeeds only when the same kind:id is already stored for the instance's generation; it then
     * reuses showInstance, so a new kind:id cannot be added through this path.
     */
    public static boolean updateInstance(MinecraftServer server, String instanceId, ChampionsVisualData visual) {
        var generation = ChampionsInstanceService.generation(instanceId);
        Map<String, ChampionsVisualData> values = generation == null ? null : INSTANCES.get(generation);
        return values != null && values.containsKey(mapKey(visual)) && showInstance(server, instanceId, visual);
    }

    /**
     * Removes by bare id, so every kind sharing the id goes at once. Because the kind is not
     * known, REMOVE is sent on both channels to players that canViewGeneration accepts, which is a
     * different check from the one showInstance uses.
     */
    public static boolean removeInstance(MinecraftServer server, String instanceId, String id) {
        if (server == null || id == null) return false;
        var generation = ChampionsInstanceService.generation(instanceId);
        Map<String, ChampionsVisualData> values = generation == null ? null : INSTANCES.get(generation);
        if (values == null) return false;
        // The keys are gathered into a list first so that the map is not modified while its entry
        // stream is running.
        List<String> keys = values.entrySet().stream()
                .filter(entry -> id.equals(entry.getValue().id()))
                .map(Map.Entry::getKey)
                .toList();
        if (keys.isEmpty()) return false;
        keys.forEach(values::remove);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (ChampionsInstanceService.canViewGeneration(player, generation)) sendScopedRemove(player, id, generation);
        }
        return true;
    }

    /**
     * Removes every visual registered for an instance generation. With a null server only the
     * stored visuals are dropped and no player is notified.
     */
    public static void clearInstance(UUID generation, MinecraftServer server) {
        if (generation == null) return;
        INSTANCES.remove(generation);
        if (server == null) return;
        // Every online player receives the CLEAR, whether or not they could see this generation.
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendScopedClear(player, generation);
    }

    /**
     * Resends the full snapshot instead of a diff, so the client's instance visuals follow the
     * player's current generation.
     */
    public static void onInstanceMembershipChanged(ServerPlayer player) {
        sendSnapshot(player);
    }

    /**
     * Follows the same pattern as updateInstance: it only overwrites a kind:id that the player
     * already holds, then delegates to showPrivate for validation and sending.
     */
    public static boolean updatePrivate(ServerPlayer player, ChampionsVisualData visual) {
        if (player == null || visual == null) return false;
        Map<String, ChampionsVisualData> values = PRIVATE.get(player.m_20148_());
        if (values == null || !values.containsKey(mapKey(visual))) return false;
        return showPrivate(player, visual);
    }

    public static boolean updateGlobal(MinecraftServer server, ChampionsVisualData visual) {
        if (server == null || visual == null) return false;
        // Presence is checked by kind:id in the session map but by bare id in saved data.
        // Afterwards showGlobal moves the visual into the store that matches visual.persistent().
        if (!SESSION_GLOBALS.containsKey(mapKey(visual)) && !ChampionsVisualSavedData.get(server).values().containsKey(visual.id())) return false;
        return showGlobal(server, visual);
    }

    public static boolean existsPrivate(ServerPlayer player, String id) {
        // Matches on bare id across every kind the player holds; a player with no map is treated
        // as holding nothing.
        return player != null && id != null && PRIVATE.getOrDefault(player.m_20148_(), Map.of()).values().stream().anyMatch(value -> id.equals(value.id()));
    }

    public static boolean existsGlobal(MinecraftServer server, String id) {
        return server != null && id != null && (SESSION_GLOBALS.values().stream().anyMatch(value -> id.equals(value.id())) || ChampionsVisualSavedData.get(server).values().containsKey(id));
    }

    public static ChampionsVisualData privateValue(ServerPlayer player, String id) {
        if (player == null || id == null) return null;
        // When several kinds share the id, which one findFirst returns depends on the concurrent
        // map's iteration order.
        return PRIVATE.getOrDefault(player.m_20148_(), Map.of()).values().stream().filter(value -> id.equals(value.id())).findFirst().orElse(null);
    }

    public static ChampionsVisualData globalValue(MinecraftServer server, String id) {
        if (server == null || id == null) return null;
        ChampionsVisualData session = SESSION_GLOBALS.values().stream().filter(value -> id.equals(value.id())).findFirst().orElse(null);
        // A session global takes precedence over a saved visual with the same id.
        return session != null ? session : ChampionsVisualSavedData.get(server).values().get(id);
    }

    /**
     * Removes every kind stored under this id for the player, then sends REMOVE on both channels
     * to that player only. It returns false, with nothing sent, when nothing matched.
     */
    public static boolean removePrivate(ServerPlayer player, String id) {
        if (player == null || id == null) return false;
        Map<String, ChampionsVisualData> values = PRIVATE.get(player.m_20148_());
        if (values == null) return false;
        List<String> keys = values.entrySet().stream().filter(entry -> id.equals(entry.getValue().id())).map(Map.Entry::getKey).toList();
        if (keys.isEmpty()) return false;
        keys.forEach(values::remove);
        sendPrivateRemove(player, id);
        return true;
    }

    /**
     * Returns true and sends a REMOVE on both channels to every online player when either the
     * session map or saved data gave back a removed entry. Otherwise it returns false and sends
     * nothing.
     */
    public static boolean removeGlobal(MinecraftServer server, String id) {
        if (server == null || id == null) return false;
        List<String> sessionKeys = SESSION_GLOBALS.entrySet().stream()
                .filter(entry -> id.equals(entry.getValue().id()))
                .map(Map.Entry::getKey)
                .toList();
        boolean removed = sessionKeys.stream().map(SESSION_GLOBALS::remove).anyMatch(value -> value != null);
        ChampionsVisualSavedData saved = ChampionsVisualSavedData.get(server);
        // The compound |= still runs the saved-data removal even when the session removal already
        // succeeded.
        removed |= saved.remove(id) != null;
        if (!removed) return false;
        broadcastRemove(server, id);
        return true;
    }

    /**
     * Drops the player's whole private map and sends a CLEAR, with the player's UUID as owner, to
     * that player alone.
     */
    public static void clearPrivate(ServerPlayer player) {
        if (player == null) return;
        PRIVATE.remove(player.m_20148_());
        sendPrivateClear(player);
    }

    /**
     * Wipes both global stores, including saved data, and sends a null-owner CLEAR to each online
     * player. Private and instance maps are left untouched.
     */
    public static void clearGlobal(MinecraftServer server) {
        if (server == null) return;
        SESSION_GLOBALS.clear();
        ChampionsVisualSavedData.get(server).clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) sendGlobalClear(player);
    }

    /**
     * Builds one packet in a fixed order: globals, then private, then instance visuals. Since
     * addEntry stops at 64 entries in total, the later groups are cut first. For example, with 60
     * live globals and 10 private visuals, only 4 private visuals and no instance visuals are
     * included.
     */
    public static void sendSnapshot(ServerPlayer player) {
        if (player == null) return;
        List<ChampionsVisualSnapshotS2C.Entry> world = new ArrayList<>(), hud = new ArrayList<>();
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        for (ChampionsVisualData visual : allGlobals(server)) {
            if (!visual.isExpired(System.currentTimeMillis())) addEntry(visual, null, world, hud);
        }
        for (ChampionsVisualData visual : PRIVATE.getOrDefault(player.m_20148_(), Map.of()).values()) {
            addEntry(visual, player.m_20148_(), world, hud);
        }
        var generation = ChampionsInstanceService.membership(player).generation();
        // Administrators get the world visuals of every instance plus the HUD visuals of their own generation; other players only those of their own generation.
        if (ChampionsInstanceService.hasAdministrativeView(player)) {
            for (var scoped : INSTANCES.entrySet()) for (ChampionsVisualData visual : scoped.getValue().values()) {
                if ((!isHud(visual.kind()) || ChampionsInstanceService.canViewOwnGeneration(player, scoped.getKey())) && !visual.isExpired(System.currentTimeMillis())) addEntry(visual, scoped.getKey(), world, hud);
            }
        } else if (generation != null) {
            // A player without administrative view and without a generation gets no instance
            // visuals.
            for (ChampionsVisualData visual : INSTANCES.getOrDefault(generation, Map.of()).values()) {
                if (!visual.isExpired(System.currentTimeMillis())) addEntry(visual, generation, world, hud);
            }
        }
        NetworkHandler.sendToPlayer(new ChampionsVisualSnapshotS2C(world, hud), player);
    }

    public static ChampionsVisualData builder(String id) {
        return id == null ? null : BUILDERS.get(id);
    }

    /**
     * An existing id is reset to a fresh HOLOGRAM text draft with empty strings and zero
     * coordinates, because canInsert lets existing keys through. Drafts are not checked by valid()
     * here.
     */
    public static boolean beginBuilder(String id) {
        if (!validId(id)) return false;
        if (!canInsert(BUILDERS, id, MAX_BUILDERS)) return false;
        BUILDERS.put(id, ChampionsVisualData.text(id, ChampionsVisualData.Kind.HOLOGRAM, "", "", 0, 0, 0, 0xCC0A1638, 1F, 0, false, false, false, null));
        return true;
    }

    /**
     * Only replaces a draft that beginBuilder created. The value is stored as given, even if its
     * own id differs from the key.
     */
    public static boolean setBuilder(String id, ChampionsVisualData value) {
        if (!validId(id) || value == null || !BUILDERS.containsKey(id)) return false;
        BUILDERS.put(id, value);
        return true;
    }

    public static boolean discardBuilder(String id) {
        return id != null && BUILDERS.remove(id) != null;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The snapshot sent on login replaces whatever the client held before.
        if (event.getEntity() instanceof ServerPlayer player) sendSnapshot(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sendSnapshot(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only private visuals are tied to the session; globals and instance visuals stay stored
        // across a relog.
        if (event.getEntity() instanceof ServerPlayer player) PRIVATE.remove(player.m_20148_());
    }

    /**
     * Only the in-memory maps are cleared here; ChampionsVisualSavedData is not touched, so
     * persistent globals remain in it.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PRIVATE.clear();
        SESSION_GLOBALS.clear();
        BUILDERS.clear();
        INSTANCES.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The sweep runs only in the END phase and when the server's m_129921_() value is a
        // multiple of 20, such as 20, 40 or 60; every other tick returns at once.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        long now = System.currentTimeMillis();
        // Ids are collected before any removal because removeGlobal changes the map being
        // streamed. The distinct step means an id held under two kinds is handled once.
        List<String> expiredGlobals = SESSION_GLOBALS.entrySet().stream()
                .filter(entry -> entry.getValue().isExpired(now))
                .map(entry -> entry.getValue().id())
                .distinct()
                .toList();
        for (String id : expiredGlobals) {
            removeGlobal(event.getServer(), id);
        }
        // Saved data is keyed by id, so its keys can be passed straight to removeGlobal, which
        // also broadcasts the removal.
        List<String> expiredPersistent = ChampionsVisualSavedData.get(event.getServer()).values().entrySet().stream()
                .filter(entry -> entry.getValue().isExpired(now))
                .map(Map.Entry::getKey)
                .toList();
        for (String id : expiredPersistent) removeGlobal(event.getServer(), id);
        for (var entry : PRIVATE.entrySet()) {
            List<String> expired = entry.getValue().entrySet().stream()
                    .filter(value -> value.getValue().isExpired(now))
                    .map(value -> value.getValue().id())
                    .distinct()
                    .toList();
            // Expiry goes through removePrivate, which needs a ServerPlayer to send to. When
            // m_11259_ returns null for the UUID, that player's expired entries stay in the map.
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            for (String id : expired) {
                if (player != null) removePrivate(player, id);
            }
        }
        // Expired instance visuals are removed from the generation's map by key; no packet is sent
        // from this loop.
        for (var entry : INSTANCES.entrySet()) {
            List<String> expired = entry.getValue().entrySet().stream()
                    .filter(value -> value.getValue().isExpired(now))
                    .map(Map.Entry::getKey)
                    .toList();
            expired.forEach(entry.getValue()::remove);
        }
    }

    /**
     * Saved visuals are re-keyed from bare id to kind:id, then session entries are laid over them.
     * A session HOLOGRAM:a:b therefore replaces a saved HOLOGRAM with id a:b, but a session
     * BOSS_BAR with id a:b appears alongside it. The result is an unmodifiable copy.
     */
    private static List<ChampionsVisualData> allGlobals(MinecraftServer server) {
        Map<String, ChampionsVisualData> values = new LinkedHashMap<>();
        ChampionsVisualSavedData.get(server).values().forEach((id, value) -> values.put(mapKey(value), value));
        values.putAll(SESSION_GLOBALS);
        return List.copyOf(values.values());
    }

    private static void addEntry(ChampionsVisualData visual, UUID owner, List<ChampionsVisualSnapshotS2C.Entry> world, List<ChampionsVisualSnapshotS2C.Entry> hud) {
        // The limit counts both lists together, so once there are 64 entries in total every
        // further visual is skipped without notice.
        if (world.size() + hud.size() >= 64) return;
        ChampionsVisualSnapshotS2C.Entry entry = new ChampionsVisualSnapshotS2C.Entry(visual, owner);
        if (isHud(visual.kind())) hud.add(entry);
        else world.add(entry);
    }

    /**
     * These eight kinds travel on the HUD packet; every other kind is sent as a world visual.
     */
    private static boolean isHud(ChampionsVisualData.Kind kind) {
        return kind == ChampionsVisualData.Kind.PROGRESS_BAR
                || kind == ChampionsVisualData.Kind.RESOURCE_BAR
                || kind == ChampionsVisualData.Kind.STATUS_HUD
                || kind == ChampionsVisualData.Kind.BOSS_BAR
                || kind == ChampionsVisualData.Kind.CAST_BAR
                || kind == ChampionsVisualData.Kind.OVERLAY_TEXT
                || kind == ChampionsVisualData.Kind.ALERT
                || kind == ChampionsVisualData.Kind.SCREEN_EFFECT;
    }

    /**
     * Every check must pass. Text fields must be non-null because bounded rejects null, and each
     * language may have at most 8 lines. For example, a value of 5 with a maximum of 10 passes, a
     * maximum of 0 fails, and a value of 11 fails. Scale must lie in 0.1 to 8, and durationTicks
     * may be 72000 but not 72001.
     */
    private static boolean valid(ChampionsVisualData value) {
        return value != null
                && value.kind() != ChampionsVisualData.Kind.RESERVED_LEGACY_TEXT
                && validId(value.id())
                && value.coordinatesFinite()
                && bounded(value.text(), 256)
                && bounded(value.title(), 256)
                && bounded(value.subtitle(), 256)
                && bounded(value.icon(), 128)
                && bounded(value.dimension(), 128)
                && bounded(value.enUs(), 256)
                && bounded(value.ptBr(), 256)
                && bounded(value.frFr(), 256)
                && value.lines().size() <= 8
                && value.localizedLines("en_us").size() <= 8
                && value.localizedLines("pt_br").size() <= 8
                && value.localizedLines("fr_fr").size() <= 8
                && Float.isFinite(value.value())
                && Float.isFinite(value.maximum())
                && value.maximum() > 0F
                && value.value() >= 0F
                && value.value() <= value.maximum()
                && Float.isFinite(value.scale())
                && value.scale() >= 0.1F
                && value.scale() <= 8F
                && value.durationTicks() >= 0
                && value.durationTicks() <= 72000;
    }

    /** Rejects null strings, strings longer than {@code max} and strings containing NUL characters. */
    private static boolean bounded(String value, int max) {
        return value != null && value.length() <= max && value.indexOf('\0') < 0;
    }

    private static boolean validId(String id) {
        return id != null && NAMESPACED_ID.matcher(id).matches();
    }

    private static boolean canInsert(Map<?, ?> values, Object key, int maximum) {
        // Existing keys always pass, so updates work at the cap. A new key needs fewer than
        // maximum entries: with 255 stored a new key fits, and with 256 it is refused.
        return values.containsKey(key) || values.size() < maximum;
    }

    private static String mapKey(ChampionsVisualData visual) {
        // For a HOLOGRAM with id "dragonminez:arena" the key is "HOLOGRAM:dragonminez:arena", so
        // the same id under two kinds gives two separate entries.
        return visual.kind().name() + ':' + visual.id();
    }

    /**
     * Private entries carry the player's own UUID as owner.
     */
    private static void sendPrivate(ServerPlayer player, ChampionsVisualData visual) {
        if (isHud(visual.kind())) {
            NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.UPSERT, new ChampionsVisualSnapshotS2C.Entry(visual, player.m_20148_())), player);
        } else {
            NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.UPSERT, new ChampionsVisualSnapshotS2C.Entry(visual, player.m_20148_())), player);
        }
    }

    private static void sendScoped(ServerPlayer player, ChampionsVisualData visual, UUID generation) {
        // Instance entries carry the generation UUID as owner instead of a player UUID.
        ChampionsVisualSnapshotS2C.Entry entry = new ChampionsVisualSnapshotS2C.Entry(visual, generation);
        if (isHud(visual.kind())) NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.UPSERT, entry), player);
        else NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.UPSERT, entry), player);
    }

    private static void sendScopedRemove(ServerPlayer player, String id, UUID generation) {
        // Only the id is known at this point, not the kind, so the removal is sent on both the
        // world and HUD channels.
        ChampionsVisualSnapshotS2C.Entry entry = new ChampionsVisualSnapshotS2C.Entry(id, generation);
        NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.REMOVE, entry), player);
        NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.REMOVE, entry), player);
    }

    private static void sendScopedClear(ServerPlayer player, UUID generation) {
        ChampionsVisualSnapshotS2C.Entry entry = new ChampionsVisualSnapshotS2C.Entry("", generation);
        // Sent on both channels, each with the generation as owner.
        NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.CLEAR, entry), player);
        NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.CLEAR, entry), player);
    }

    /**
     * Global entries carry a null owner, unlike private entries (player UUID) and instance entries
     * (generation).
     */
    private static void broadcast(MinecraftServer server, ChampionsVisualData visual) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isHud(visual.kind())) {
                NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.UPSERT, new ChampionsVisualSnapshotS2C.Entry(visual, null)), player);
            } else {
                NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.UPSERT, new ChampionsVisualSnapshotS2C.Entry(visual, null)), player);
            }
        }
    }

    private static void broadcastRemove(MinecraftServer server, String id) {
        // Both channels get the REMOVE because removeGlobal may have dropped visuals of any kind
        // under this id.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.REMOVE, new ChampionsVisualSnapshotS2C.Entry(id, null)), player);
            NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.REMOVE, new ChampionsVisualSnapshotS2C.Entry(id, null)), player);
        }
    }

    private static void sendPrivateRemove(ServerPlayer player, String id) {
        // The owner is the player's UUID, matching the entries that sendPrivate created.
        NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.REMOVE, new ChampionsVisualSnapshotS2C.Entry(id, player.m_20148_())), player);
        NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.REMOVE, new ChampionsVisualSnapshotS2C.Entry(id, player.m_20148_())), player);
    }

    private static void sendPrivateClear(ServerPlayer player) {
        // Both channels are cleared with the player's UUID as owner.
        NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.CLEAR, new ChampionsVisualSnapshotS2C.Entry("", player.m_20148_())), player);
        NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.CLEAR, new ChampionsVisualSnapshotS2C.Entry("", player.m_20148_())), player);
    }

    private static void sendGlobalClear(ServerPlayer player) {
        // Both channels are cleared with a null owner, the same owner that broadcast uses for
        // globals.
        NetworkHandler.sendToPlayer(new ChampionsWorldVisualS2C(ChampionsWorldVisualS2C.Action.CLEAR, new ChampionsVisualSnapshotS2C.Entry("", null)), player);
        NetworkHandler.sendToPlayer(new ChampionsHudVisualS2C(ChampionsHudVisualS2C.Action.CLEAR, new ChampionsVisualSnapshotS2C.Entry("", null)), player);
    }
}
