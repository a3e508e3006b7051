/*
 * Gives string-based callers access to the instance system. It turns player names, entity UUID
 * text and level references into live objects and passes them to ChampionsInstanceService.
 * server() returns a server only when m_18695_ holds. Callers that get no server back receive
 * false, -1, empty text, null or an empty list. The join-or-create and bind-or-create paths
 * normalize ids into the champions namespace and create a missing instance in the current
 * dimension of the player or entity.
 */
package com.dragonminez.champions.api.instance;

import com.dragonminez.champions.instance.ChampionsInstanceConfig;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsInstanceApi {
    private ChampionsInstanceApi() {
    }

    /**
     * Uses the configured default idle timeout and reconnect grace.
     */
    public static boolean create(String id, String dimension) {
        ChampionsInstanceConfig.Values config = ChampionsInstanceConfig.get();
        return create(id, dimension, config.defaultIdleTimeoutTicks, config.defaultReconnectGraceTicks);
    }

    /**
     * The id and dimension reach the service exactly as given, without normalizeId.
     */
    public static boolean create(String id, String dimension, int idleTimeoutTicks, int reconnectGraceTicks) {
        MinecraftServer server = server();
        return server != null && ChampionsInstanceService.create(server, id, dimension,
                idleTimeoutTicks, reconnectGraceTicks);
    }

    /**
     * Ids already in namespace:path form pass through unchanged. Anything else is slugged into the
     * given namespace, so ("champions", "Arena Élite #1") becomes "champions:arena_elite_1". The
     * result is empty text when either part slugs to nothing, and callers treat that as failure.
     */
    public static String normalizeId(String namespace, String legacyId) {
        if (legacyId == null || legacyId.isBlank()) {
            return "";
        }
        String existing = legacyId.trim();
        // The namespace has 1 to 32 characters and no slash. The path has 1 to 64 characters and
        // may contain slashes. Both start with a lowercase letter or a digit.
        if (existing.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}")) {
            return existing;
        }
        String normalizedNamespace = slug(namespace, 32);
        String normalizedPath = slug(legacyId, 64);
        return normalizedNamespace.isEmpty() || normalizedPath.isEmpty()
                ? "" : normalizedNamespace + ':' + normalizedPath;
    }

    public static boolean joinOrCreateByName(String playerName, String id) {
        ServerPlayer player = player(playerName);
        if (player == null || id == null || id.isBlank()) {
            return false;
        }
        String normalized = normalizeId("champions", id);
        if (normalized.isEmpty()) {
            return false;
        }
        // A missing instance is created in the player's current dimension with the configured
        // defaults. If creation fails, nothing is joined.
        if (!ChampionsInstanceService.exists(normalized)) {
            ChampionsInstanceConfig.Values config = ChampionsInstanceConfig.get();
            if (!ChampionsInstanceService.create(player.m_20194_(), normalized,
                    player.m_9236_().m_46472_().m_135782_().toString(),
                    config.defaultIdleTimeoutTicks, config.defaultReconnectGraceTicks)) {
                return false;
            }
        }
        // The false flag joins the player as a participant. observeByName makes the same call with
        // true.
        return ChampionsInstanceService.join(player, normalized, false);
    }

    public static boolean exists(String id) {
        return onServerThread() && ChampionsInstanceService.exists(id);
    }

    public static int count() {
        // -1 marks "no server" and keeps that case apart from a real count of zero. The other
        // queries below use the same pattern.
        return onServerThread() ? ChampionsInstanceService.instanceIds().size() : -1;
    }

    public static String ids() {
        return onServerThread() ? String.join(",", ChampionsInstanceService.instanceIds()) : "";
    }

    public static int playerCount(String id) {
        return onServerThread() ? ChampionsInstanceService.playerCount(id) : -1;
    }

    public static int entityCount(String id) {
        return onServerThread() ? ChampionsInstanceService.entityCount(id) : -1;
    }

    public static ChampionsInstanceSnapshot snapshot(String id) {
        return onServerThread() ? ChampionsInstanceService.snapshot(id) : null;
    }

    public static List<ChampionsInstanceSnapshot> snapshots() {
        return onServerThread() ? ChampionsInstanceService.snapshots() : List.of();
    }

    public static List<ChampionsInstanceReservationSnapshot> reservations() {
        return onServerThread() ? ChampionsInstanceService.reservations() : List.of();
    }

    /**
     * Unlike joinOrCreateByName, this neither normalizes the id nor creates the instance. An
     * unknown player reaches the service as null.
     */
    public static boolean joinByName(String playerName, String id) {
        return ChampionsInstanceService.join(player(playerName), id, false);
    }

    public static boolean leaveByName(String playerName) {
        return ChampionsInstanceService.leave(player(playerName));
    }

    public static boolean observeByName(String playerName, String id) {
        return ChampionsInstanceService.join(player(playerName), id, true);
    }

    public static boolean stopObservingByName(String playerName) {
        ServerPlayer player = player(playerName);
        // Only leaves when the player's current mode is named OBSERVER, so a participant is never
        // removed by this call.
        return player != null && ChampionsInstanceService.membership(player).mode().name().equals("OBSERVER")
                && ChampionsInstanceService.leave(player);
    }

    public static boolean bindEntity(String id, String entityUuid, boolean owned) {
        MinecraftServer server = server();
        // The UUID text is passed to findEntity as given. Without a server the result is false.
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        return entity != null && ChampionsInstanceService.bind(entity, id, owned);
    }

    public static boolean bindEntityOrCreate(String id, String entityUuid, boolean owned) {
        MinecraftServer server = server();
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        // The entity is resolved before the id is normalized. A new instance takes the entity's
        // current dimension.
        String normalized = normalizeId("champions", id);
        if (entity == null || normalized.isEmpty()) {
            return false;
        }
        if (!ChampionsInstanceService.exists(normalized)) {
            ChampionsInstanceConfig.Values config = ChampionsInstanceConfig.get();
            if (!ChampionsInstanceService.create(server, normalized,
                    entity.m_9236_().m_46472_().m_135782_().toString(),
                    config.defaultIdleTimeoutTicks, config.defaultReconnectGraceTicks)) {
                return false;
            }
        }
        return ChampionsInstanceService.bind(entity, normalized, owned);
    }

    public static boolean unbindEntity(String entityUuid) {
        MinecraftServer server = server();
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        return entity != null && ChampionsInstanceService.unbind(entity);
    }

    public static boolean shareEntity(String entityUuid) {
        MinecraftServer server = server();
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        return entity != null && ChampionsInstanceService.share(entity);
    }

    public static boolean unshareEntity(String entityUuid) {
        MinecraftServer server = server();
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        return entity != null && ChampionsInstanceService.unshare(entity);
    }

    public static String instanceOfPlayer(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? "" : ChampionsInstanceService.instanceId(player);
    }

    public static String instanceOfEntity(String entityUuid) {
        MinecraftServer server = server();
        Entity entity = server == null ? null : ChampionsInstanceService.findEntity(server, entityUuid);
        return entity == null ? "" : ChampionsInstanceService.instanceId(entity);
    }

    public static String modeOfPlayer(String playerName) {
        ServerPlayer player = player(playerName);
        return player == null ? "" : ChampionsInstanceService.membership(player).mode().name();
    }

    /**
     * Either argument may be a player name or entity UUID text.
     */
    public static boolean sameInstance(String firstEntityUuid, String secondEntityUuid) {
        MinecraftServer server = server();
        if (server == null) {
            return false;
        }
        Entity first = entityOrPlayer(server, firstEntityUuid);
        Entity second = entityOrPlayer(server, secondEntityUuid);
        if (first == null || second == null) {
            return false;
        }
        ChampionsInstanceMembership left = ChampionsInstanceService.membership(first);
        ChampionsInstanceMembership right = ChampionsInstanceService.membership(second);
        // If either side is GLOBAL, the answer is true only when both are. For example, a GLOBAL
        // player and an instanced entity never match. Otherwise sameGeneration on the two
        // memberships decides.
        if (left.mode().name().equals("GLOBAL") || right.mode().name().equals("GLOBAL")) {
            return left.mode().name().equals("GLOBAL") && right.mode().name().equals("GLOBAL");
        }
        return left.sameGeneration(right);
    }

    public static boolean setAdministrativeViewByName(String playerName, boolean enabled) {
        return ChampionsInstanceService.setAdministrativeView(player(playerName), enabled);
    }

    public static boolean administrativeViewByName(String playerName) {
        return ChampionsInstanceService.hasAdministrativeView(player(playerName));
    }

    public static boolean setBlockInteraction(String id, boolean enabled) {
        return onServerThread() && ChampionsInstanceService.setBlockInteraction(id, enabled);
    }

    public static boolean setPlayerPvp(String id, boolean enabled) {
        return onServerThread() && ChampionsInstanceService.setPlayerPvp(id, enabled);
    }

    public static boolean forceChunk(String id, double x, double z) {
        MinecraftServer server = server();
        return server != null && ChampionsInstanceService.forceChunk(server, id, x, z);
    }

    public static boolean destroy(String id) {
        MinecraftServer server = server();
        return server != null && ChampionsInstanceService.destroy(server, id);
    }

    /**
     * level may be a ServerLevel, a wrapper object or text. -1 means there is no server or the
     * level could not be resolved.
     */
    public static int discardOrphans(Object level) {
        MinecraftServer server = server();
        ServerLevel resolved = server == null ? null : level(server, level);
        return resolved == null ? -1 : ChampionsInstanceService.discardOrphans(resolved);
    }

    public static int discardAllOrphans() {
        MinecraftServer server = server();
        if (server == null) {
            return -1;
        }
        int discarded = 0;
        for (ServerLevel level : server.m_129785_()) {
            // Negative results for a single level count as zero, so -1 is returned only when there
            // is no server.
            discarded += Math.max(0, ChampionsInstanceService.discardOrphans(level));
        }
        return discarded;
    }

    /**
     * Resolution order: a ServerLevel is returned as is. Any other object that is not text is
     * tried through a public getHandle() method by reflection. Text is matched as a full id or as
     * a bare path.
     */
    private static ServerLevel level(MinecraftServer server, Object value) {
        if (value instanceof ServerLevel level) {
            return level;
        }
        if (value == null) {
            return null;
        }
        if (!(value instanceof CharSequence)) {
            // Wrapper objects that expose the underlying level through getHandle()
            try {
                Object handle = value.getClass().getMethod("getHandle").invoke(value);
                return handle instanceof ServerLevel serverLevel ? serverLevel : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                return null;
            }
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Text containing a colon is parsed as a full id and returns on an exact match. A path can
        // never equal text that contains a colon.
        ResourceLocation id = text.indexOf(':') >= 0 ? ResourceLocation.m_135820_(text) : null;
        ServerLevel byPath = null;
        int pathMatches = 0;
        for (ServerLevel candidate : server.m_129785_()) {
            ResourceLocation location = candidate.m_46472_().m_135782_();
            if (location.equals(id)) {
                return candidate;
            }
            // "the_nether" matches a level whose path is the_nether. If two namespaces both have
            // that path, the count reaches 2 and the result is null.
            if (location.m_135815_().equals(text)) {
                byPath = candidate;
                pathMatches++;
            }
        }
        // A bare path only resolves when it is unambiguous
        return pathMatches == 1 ? byPath : null;
    }

    /**
     * Looks up by name only, with no UUID fallback.
     */
    private static ServerPlayer player(String name) {
        MinecraftServer server = server();
        return server == null || name == null || name.isBlank() ? null : server.m_6846_().m_11255_(name.trim());
    }

    private static Entity entityOrPlayer(MinecraftServer server, String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // A matching player name takes precedence. Otherwise the same trimmed text goes to
        // findEntity.
        ServerPlayer player = server.m_6846_().m_11255_(value.trim());
        return player != null ? player : ChampionsInstanceService.findEntity(server, value.trim());
    }

    private static boolean onServerThread() {
        return server() != null;
    }

    /**
     * Returns null both when no server exists and when m_18695_ is false. onServerThread relies on
     * exactly this.
     */
    private static MinecraftServer server() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_() ? server : null;
    }

    /**
     * Builds one part of an id in these steps: trim, NFD-decompose and drop combining marks,
     * lower-case, replace each run of other characters with one underscore, collapse repeated
     * underscores, then strip leading and trailing separators. Cutting to maximumLength can expose
     * a trailing separator, which is stripped again, so the result may be shorter than the limit.
     */
    private static String slug(String value, int maximumLength) {
        if (value == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String slug = decomposed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]+", "_")
                .replaceAll("_+", "_").replaceAll("^[._/-]+|[._/-]+$", "");
        return slug.length() <= maximumLength ? slug : slug.substring(0, maximumLength).replaceAll("[._/-]+$", "");
    }
}
