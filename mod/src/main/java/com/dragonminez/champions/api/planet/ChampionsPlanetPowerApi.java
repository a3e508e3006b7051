package com.dragonminez.champions.api.planet;

import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.planet.PlanetJson;
import com.dragonminez.champions.planet.PlanetPower;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Strings-based facade to read/calibrate planet power and scale creatures from
 * any scriptable language. Powers are given as plain integers or in short form.
 */
public final class ChampionsPlanetPowerApi {
    private ChampionsPlanetPowerApi() {}

    /** Control level of a body. */
    public static int level(String body) { return PlanetPower.level(body); }

    /** Control level of the planet the player is over (0 = none/offline). */
    public static int levelOf(String playerName) {
        ServerPlayer p = player(playerName);
        String body = p == null ? null : PlanetPower.bodyOf(p);
        // Returns 0 when the player is offline or not over any body.
        return body == null ? 0 : PlanetPower.level(body);
    }

    /** Body id the player is over, or an empty string when outside a planet. */
    public static String planetOf(String playerName) {
        ServerPlayer p = player(playerName);
        String body = p == null ? null : PlanetPower.bodyOf(p);
        return body == null ? "" : body;
    }

    /** The body's climate name, or an empty string. */
    public static String climate(String body) {
        CosmosPlanetClimate climate = PlanetPower.climate(body);
        return climate == null ? "" : climate.name();
    }

    /** The plain integer power of a level, as a string. */
    public static String power(int level) { return PlanetPower.plain(PlanetPower.power(level)); }

    /** The short notation of a level's power. */
    public static String shortPower(int level) { return PlanetPower.shortNumber(PlanetPower.power(level)); }

    /** The training-point reward for a level and factor. */
    public static String rewardTp(int level, double factor) { return PlanetPower.tp(level, factor).toString(); }

    /** A creature level's derived scaling as a JSON object (plain-string values). */
    public static String stats(int level, double healthFactor, double damageFactor, String rank) {
        PlanetPower.Stats s = PlanetPower.creature(level, healthFactor, damageFactor, rank);
        JsonObject o = new JsonObject();
        o.addProperty("health", PlanetPower.plain(s.health()));
        o.addProperty("melee", PlanetPower.plain(s.melee()));
        o.addProperty("ki", PlanetPower.plain(s.ki()));
        o.addProperty("rewardFactor", s.rewardFactor());
        return o.toString();
    }

    /** Live body override; a level of 0 or less clears it. */
    public static void setLevel(String body, int level) {
        // Zero and negative levels become null, which removes the override instead of storing it.
        PlanetPower.setLevel(body, level <= 0 ? null : level);
    }

    /** Derives and applies a tiered scaling to a living entity. */
    public static boolean scaleEntity(String uuid, int level, String kind, String rank,
                                      double healthFactor, double damageFactor) {
        LivingEntity e = living(uuid);
        if (e == null) return false;
        // The body is resolved from the entity's dimension id and block position and may be null.
        String body = PlanetPower.bodyAt(e.m_9236_().m_46472_().m_135782_().toString(), e.m_20183_());
        // The level is clamped to at least 1, so 0 or -5 scale as level 1. The same clamped level
        // feeds both the stats and the mark, so they agree.
        PlanetPower.Stats s = PlanetPower.creature(Math.max(1, level), healthFactor, damageFactor, rank);
        // The mark is written even when applyLive later returns false.
        PlanetPower.mark(e, body, Math.max(1, level), kind, rank, s.rewardFactor());
        return PlanetPower.applyLive(e, s);
    }

    /** Convenience: scale by the level of the body the entity stands on. */
    public static boolean scaleEntityHere(String uuid, String kind, String rank) {
        LivingEntity e = living(uuid);
        if (e == null) return false;
        String body = PlanetPower.bodyAt(e.m_9236_().m_46472_().m_135782_().toString(), e.m_20183_());
        // An entity outside any body scales as level 1. Both factors are neutral at 1.0.
        return scaleEntity(uuid, body == null ? 1 : PlanetPower.level(body), kind, rank, 1D, 1D);
    }

    /** Applies one live configuration key and returns the result. */
    public static String set(String key, String value) { return PlanetPower.set(key, value); }

    /** Persists the live configuration. */
    public static void save() { PlanetPower.save(); }

    /** Reloads the configuration. */
    public static void reload() { PlanetPower.reload(); }

    /** The live configuration as JSON. */
    public static String config() { return PlanetJson.GSON.toJson(PlanetPower.config()); }

    static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The name is matched as given, without trimming.
        return server == null || name == null ? null : server.m_6846_().m_11255_(name);
    }

    static LivingEntity living(String uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || uuid == null) return null;
        UUID id;
        // Surrounding whitespace is tolerated. A malformed UUID yields null instead of an
        // exception.
        try { id = UUID.fromString(uuid.trim()); }
        catch (IllegalArgumentException invalid) { return null; }
        // Every level is searched. A non-living entity with this UUID is skipped, and the first
        // living match is returned.
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e instanceof LivingEntity l) return l;
        }
        return null;
    }
}
