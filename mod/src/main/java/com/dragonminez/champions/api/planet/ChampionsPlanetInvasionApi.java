package com.dragonminez.champions.api.planet;

import com.dragonminez.champions.invasion.ActiveInvasion;
import com.dragonminez.champions.invasion.InvasionDefinition;
import com.dragonminez.champions.invasion.InvasionService;
import com.dragonminez.champions.planet.PlanetCore;
import com.dragonminez.champions.planet.PlanetPower;
import com.google.gson.JsonArray;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Scriptable planet invasions: data definitions, activation, attached units,
 * schedule, history, live config and command templates. Targets and entities
 * are passed as strings.
 */
public final class ChampionsPlanetInvasionApi {
    private ChampionsPlanetInvasionApi() {}

    /** Definition summaries as a JSON array. */
    public static String definitions() {
        JsonArray out = new JsonArray();
        for (InvasionDefinition d : InvasionService.definitions().values())
            out.add(d.summary());
        return out.toString();
    }

    /** A definition's source JSON, or an empty string. */
    public static String definition(String id) {
        InvasionDefinition d = InvasionService.definition(id);
        return d == null ? "" : d.source().toString();
    }

    /** Registers a definition from JSON and returns the service's result. */
    public static String register(String json) { return InvasionService.register(json); }

    public static boolean unregister(String id) { return InvasionService.unregister(id); }

    /** Persists one registered definition and returns the service's result. */
    public static String save(String id) { return InvasionService.save(id); }

    /** Reloads the invasion catalog and returns validation diagnostics. */
    public static String reload() {
        InvasionService.reload();
        return String.join("\n", InvasionService.errors());
    }

    /**
     * Starts an invasion for the player's planet. A null or blank definition
     * selects the default. Without a clan core on that planet, or for a
     * definition that does not target cores, an ambush on the player starts
     * instead. Returns {@code NO_PLAYER}, {@code UNKNOWN_DEFINITION},
     * {@code NOT_ON_PLANET}, or the service's result.
     */
    public static String start(String definition, String playerName) {
        ServerPlayer p = ChampionsPlanetPowerApi.player(playerName);
        if (p == null) return "NO_PLAYER";
        // Null and blank both become null, which selects the default definition.
        String def = definition == null || definition.isBlank() ? null : definition;

        InvasionDefinition d = def == null ? null : InvasionService.definition(def);
        // An unknown named definition is rejected before the player's planet is looked up.
        if (def != null && d == null) return "UNKNOWN_DEFINITION";
        String body = PlanetPower.bodyOf(p);
        if (body == null) return "NOT_ON_PLANET";

        UUID clan = PlanetCore.clanOf(p);
        // Cores are only searched for when the player belongs to a clan.
        PlanetCore.CoreTarget core = clan == null ? null : coreOn(body, clan);
        // The core start needs a core of the player's clan on this body. It also needs either the
        // default definition or one whose core() is true. Every other case falls back to an ambush
        // on the player.
        return (d == null || d.core()) && core != null
                ? InvasionService.startAtCore(def, core, true)
                : InvasionService.startAmbush(def, p, true);
    }

    /** Starts at an exact core UUID. */
    public static String startAtCore(String definition, String coreUuid) {
        try {
            // A malformed core UUID throws IllegalArgumentException and is reported as INVALID.
            // The definition is normalised the same way as in start.
            return InvasionService.startAtCore(definition == null || definition.isBlank() ? null : definition,
                    PlanetCore.core(UUID.fromString(coreUuid)), true);
        } catch (IllegalArgumentException invalid) { return "INVALID"; }
    }

    /** Force-stops an invasion with the given result. Returns the service's result. */
    public static String stop(String invasion, String result) {
        return InvasionService.stop(invasion, result);
    }

    public static boolean attach(String invasion, String entityUuid, String rank, boolean scale) {
        ActiveInvasion i = InvasionService.active().get(invasion);
        LivingEntity e = ChampionsPlanetPowerApi.living(entityUuid);
        // Returns false for an unknown invasion, a missing entity or a non-Mob entity. Otherwise
        // the invasion's own attach decides.
        return i != null && e instanceof Mob mob && i.attach(mob, rank, scale);
    }

    /** The active invasion id containing the player, or an empty string. */
    public static String invasionOf(String playerName) {
        ServerPlayer p = ChampionsPlanetPowerApi.player(playerName);
        if (p == null) return "";
        // The first active invasion involving the player wins, in the map's iteration order.
        for (ActiveInvasion i : InvasionService.active().values())
            if (i.involves(p)) return i.id();
        return "";
    }

    /** Active invasions as a JSON array. */
    public static String active() {
        JsonArray out = new JsonArray();
        for (ActiveInvasion i : InvasionService.active().values()) out.add(i.describe());
        return out.toString();
    }

    /** One runtime status as an object, or an empty string. */
    public static String status(String invasion) {
        ActiveInvasion i = InvasionService.active().get(invasion);
        return i == null ? "" : i.describe().toString();
    }

    public static long secondsToNext(String body) { return InvasionService.secondsToNext(body); }

    /** Rewrites a body's timer until the next invasion. */
    public static void setSecondsToNext(String body, long seconds) {
        InvasionService.setNext(body, seconds);
    }

    /** The invasion history as returned by the service. */
    public static String history() { return InvasionService.history(); }

    /** Applies one live invasion-config key and returns the service's result. */
    public static String set(String key, String value) { return InvasionService.setConfig(key, value); }

    public static void saveConfig() { InvasionService.saveConfig(); }

    public static void registerHook(String id, Consumer<PlanetInvasionEvent> hook) {
        // A null hook removes the id, the same as unregisterHook. A non-null hook replaces any
        // hook already under that id.
        if (hook == null) InvasionService.HOOKS.remove(id);
        else InvasionService.HOOKS.put(id, hook);
    }

    public static void unregisterHook(String id) { InvasionService.HOOKS.remove(id); }

    /** Sets the teleport command template; null clears it like blank. */
    public static void setTpCommand(String template) {
        // Null is stored as an empty string, so the field never holds null from this setter.
        InvasionService.tpCommand = template == null ? "" : template;
    }

    /**
     * Optional start, wave, victory or defeat command. A null or blank
     * template clears it; an unknown trigger returns {@code INVALID}.
     */
    public static String setCommand(String trigger, String template) {
        // Trigger names must match exactly, including case.
        if (trigger == null || !Set.of("start", "wave", "victory", "defeat").contains(trigger))
            return "INVALID";
        // Clearing removes the key instead of storing an empty template.
        if (template == null || template.isBlank()) InvasionService.COMMANDS.remove(trigger);
        else InvasionService.COMMANDS.put(trigger, template);
        return "OK";
    }

    private static PlanetCore.CoreTarget coreOn(String body, UUID clan) {
        // Returns the first core that belongs to the clan and resolves to the given body.
        for (PlanetCore.CoreTarget c : PlanetCore.cores())
            if (clan.equals(c.clanId()) && body.equals(PlanetPower.bodyAt(c.dimension(), c.position())))
                return c;
        return null;
    }
}
