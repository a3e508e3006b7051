/*
 * Describes how an asteroid can be mined: health, whether punches or ki may damage it, damage
 * multipliers and a loot table. Every instance passes through the compact constructor, which
 * substitutes defaults for null numbers and enforces ranges. It can be built either from fixed
 * defaults or from a JSON object keyed by a resource location. Missing JSON fields take the same
 * values as the defaults, malformed numbers throw, and malformed booleans fall back silently.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import net.minecraft.resources.ResourceLocation;

public record CosmosAsteroidMiningProfile(
        String id,
        boolean enabled,
        BigDecimal maxHealth,
        boolean allowPunch,
        boolean allowKi,
        BigDecimal punchDamageMultiplier,
        BigDecimal kiDamageMultiplier,
        ResourceLocation lootTable,
        boolean dropsEnabled) {

    /**
     * Null numbers become 1 here instead of failing. Out-of-range values throw, and the reassigned
     * values become the stored components.
     */
    public CosmosAsteroidMiningProfile {
        // Ids must be non-blank and at most 128 characters.
        if (id == null || id.isBlank() || id.length() > 128) throw new IllegalArgumentException("Invalid asteroid mining profile id");
        maxHealth = finitePositive(maxHealth, "maxHealth");
        punchDamageMultiplier = finiteNonNegative(punchDamageMultiplier, "punchDamageMultiplier");
        kiDamageMultiplier = finiteNonNegative(kiDamageMultiplier, "kiDamageMultiplier");
        if (lootTable == null) throw new IllegalArgumentException("Missing asteroid loot table");
    }

    /**
     * A null id becomes dragonminez:asteroid, with health 1000, both attack types allowed,
     * multipliers of 1 and drops on.
     */
    public static CosmosAsteroidMiningProfile defaults(String id) {
        ResourceLocation loot = ResourceLocation.fromNamespaceAndPath("dragonminez", "cosmos/asteroid");
        return new CosmosAsteroidMiningProfile(id == null ? "dragonminez:asteroid" : id,
                true, BigDecimal.valueOf(1000L), true, true, BigDecimal.ONE, BigDecimal.ONE,
                loot, true);
    }
    public static CosmosAsteroidMiningProfile fromJson(ResourceLocation key, JsonObject json) {
        // The id comes from the resource key, not from any field in the JSON.
        String id = key == null ? "dragonminez:asteroid" : key.toString();
        boolean enabled = bool(json, "enabled", true);
        BigDecimal health = decimal(json, "max_health", "1000");
        BigDecimal punch = decimal(json, "punch_damage_multiplier", "1");
        BigDecimal ki = decimal(json, "ki_damage_multiplier", "1");
        // An absent or JSON-null loot_table falls back to the asteroid table; a null result from
        // the parse is rejected on the next line.
        ResourceLocation loot = ResourceLocation.m_135820_(text(json, "loot_table", "dragonminez:cosmos/asteroid"));
        if (loot == null) throw new IllegalArgumentException("Invalid asteroid loot table");
        return new CosmosAsteroidMiningProfile(id, enabled, health,
                bool(json, "allow_punch", true), bool(json, "allow_ki", true),
                punch, ki, loot, bool(json, "drops_enabled", true));
    }
    private static String text(JsonObject object, String key, String fallback) {
        // Missing keys and explicit JSON nulls both yield the fallback. A present non-null value
        // is read through getAsString.
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        // Any failure reading the value, such as a non-boolean, quietly returns the fallback
        // rather than rejecting the profile.
        try { return object == null || !object.has(key) ? fallback : object.get(key).getAsBoolean(); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static BigDecimal decimal(JsonObject object, String key, String fallback) {
        // Unlike booleans, a bad number fails the whole profile. For example "abc" throws from the
        // BigDecimal parse and is rethrown naming the key.
        try { return ExactNumericPolicy.requireDecimal(new BigDecimal(text(object, key, fallback))); }
        catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid asteroid mining value '" + key + "'", exception);
        }
    }

    private static BigDecimal finitePositive(BigDecimal value, String name) {
        BigDecimal safe = ExactNumericPolicy.requireDecimal(value == null ? BigDecimal.ONE : value);
        // Accepts values above zero up to 1E+30 inclusive. 0 and 2E+30 throw, and compareTo
        // ignores scale, so "1000.00" passes.
        if (safe.signum() <= 0 || safe.compareTo(new BigDecimal("1E+30")) > 0)
            throw new IllegalArgumentException("Invalid asteroid mining " + name);
        return safe;
    }

    private static BigDecimal finiteNonNegative(BigDecimal value, String name) {
        BigDecimal safe = ExactNumericPolicy.requireDecimal(value == null ? BigDecimal.ONE : value);
        // Zero is allowed here, and the cap is 1E+6 inclusive, so 1000001 throws.
        if (safe.signum() < 0 || safe.compareTo(new BigDecimal("1E+6")) > 0)
            throw new IllegalArgumentException("Invalid asteroid mining " + name);
        return safe;
    }
}
