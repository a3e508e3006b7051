package com.dragonminez.common.spacepod;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Space-pod destinations the server offers, read from
 * {@code data/dragonminez/spacepod_destinations.json} as the mod starts, with the campaign routes
 * added ({@link GtCampaignRoutes}). Each destination opens to a player by its unlock expression.
 */
public final class SpacePodDestinationRegistry {

    public static final String RESOURCE = "/data/dragonminez/spacepod_destinations.json";


    private static volatile List<SpacePodDestinationDefinition> destinations = List.of();
    /** Destination ids open to each player, as last synced. */
    private static final Map<UUID, List<String>> SYNCED = new ConcurrentHashMap<>();

    private SpacePodDestinationRegistry() {
    }

    /** Loads the shipped destinations; called once as the mod starts. */
    public static void load() {
        try (InputStream in = SpacePodDestinationRegistry.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LogUtil.warn(Env.COMMON, "[SpacePod] Space pod destinations {} missing", RESOURCE);
                destinations = GtCampaignRoutes.append(List.of());
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                destinations = GtCampaignRoutes.append(decode(JsonParser.parseReader(reader).getAsJsonObject()));
            }
        } catch (Exception e) {
            LogUtil.error(Env.COMMON, "[SpacePod] Space pod destinations {} unreadable", RESOURCE, e);
            destinations = GtCampaignRoutes.append(List.of());
        }
    }

    /** The destinations of a {"destinations": [...]} file; an entry that fails to read is left out. */
    public static List<SpacePodDestinationDefinition> decode(JsonObject root) {
        List<SpacePodDestinationDefinition> out = new ArrayList<>();
        JsonArray array = root.has("destinations") ? root.getAsJsonArray("destinations") : new JsonArray();
        for (JsonElement element : array) {
            try {
                JsonObject o = element.getAsJsonObject();
                String id = o.get("id").getAsString();
                out.add(new SpacePodDestinationDefinition(id,
                        o.has("label") ? o.get("label").getAsString() : "gui.dragonminez.spacepod." + id,
                        !o.has("translatable") || o.get("translatable").getAsBoolean(),
                        o.get("dimension").getAsString(),
                        o.has("iconIndex") ? o.get("iconIndex").getAsInt() : 0,
                        o.has("iconTexture") ? o.get("iconTexture").getAsString() : "",
                        number(o, "x"), number(o, "y"), number(o, "z"),
                        !o.has("visible") || o.get("visible").getAsBoolean(),
                        SpacePodUnlockExpression.parse(o.has("unlock") ? o.get("unlock").getAsString() : "")));
            } catch (RuntimeException e) {
                LogUtil.warn(Env.COMMON, "[SpacePod] Space pod destination skipped: {}", e.toString());
            }
        }
        return out;
    }

    private static Double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : null;
    }

    public static List<SpacePodDestinationDefinition> getServerDestinations() {
        return destinations;
    }

    /** The destination with this id, or null. */
    public static SpacePodDestinationDefinition getServerDestination(String id) {
        if (id == null) return null;
        for (SpacePodDestinationDefinition destination : destinations) {
            if (id.equals(destination.id())) return destination;
        }
        return null;
    }

    /**
     * Whether the pod may fly the player to a cosmos body: the body's pod destination (by its
     * alias, else by its dimension) must be open to the player; a body no destination names is free.
     */
    public static boolean canNavigateToBody(ServerPlayer player, CosmosBodyDefinition body) {
        if (player == null || body == null) return false;
        SpacePodDestinationDefinition destination = null;
        if (body.spacePodAlias() != null && !body.spacePodAlias().isBlank()) {
            destination = getServerDestination(body.spacePodAlias());
        }
        if (destination == null && body.dimension() != null) {
            for (SpacePodDestinationDefinition candidate : destinations) {
                if (body.dimension().equals(candidate.dimension())) {
                    destination = candidate;
                    break;
                }
            }
        }
        return destination == null || destination.unlockRules() == null || destination.unlockRules().test(player);
    }

    /**
     * Works out again which destinations are open to the player (after a quest, a discovery or a
     * change of rules); the player is told of each destination opened since the last time.
     */
    public static void syncToPlayer(ServerPlayer player) {
        if (player == null) return;
        List<SpacePodDestinationDefinition> open = new ArrayList<>();
        for (SpacePodDestinationDefinition destination : destinations) {
            if (destination.unlockRules() == null || destination.unlockRules().test(player)) open.add(destination);
        }
        List<String> before = SYNCED.put(player.m_20148_(), open.stream().map(SpacePodDestinationDefinition::id).toList());
        if (before == null) return;
        for (SpacePodDestinationDefinition destination : open) {
            if (destination.visible() && !before.contains(destination.id())) {
                Component name = destination.translatable() ? Component.m_237115_(destination.label())
                        : Component.m_237113_(destination.label());
                player.m_213846_(Component.m_237110_("message.dragonminez.spacepod.unlocked", name));
            }
        }
    }
}
