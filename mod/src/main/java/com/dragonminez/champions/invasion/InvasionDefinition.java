/*
 * Turns one JSON object into an immutable invasion definition and decides whether a parsed
 * definition may run on a given planet. parse reads the root fields through the small s, i, d, b,
 * list, set and obj readers, which fall back to a default on a missing or mistyped value, and
 * hands each nested section to its record's own parse. obj supplies an empty object for a missing
 * section, so every nested field then takes its default. The id, waves and target checks throw
 * IllegalArgumentException on bad input. fits filters a definition by planet, climate, level, core
 * level and defender count, and summary builds a short JSON view.
 */
package com.dragonminez.champions.invasion;

import com.dragonminez.champions.planet.PlanetRewardRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Одно определение атаки, прочитанное из JSON. Неизвестные поля игнорируются,
 * значения зажимаются в допустимые пределы; исходный json хранится в {@code source}.
 */
public record InvasionDefinition(
        String id,
        /** Запасное имя. Отображаемое см. {@link #name(String)}. */
        String name,
        /** code языка (en_us, it_it, es_es) -> перевод. Пусто = только {@link #name}. */
        Map<String, String> names,
        boolean enabled,
        double weight,
        String target,
        int minLevel,
        int maxLevel,
        Set<String> climates,
        Set<String> planets,
        int minCoreLevel,
        int minDefenders,
        int prepareSeconds,
        int timeLimitSeconds,
        Landing landing,
        Breach breach,
        Scaling scaling,
        List<Wave> waves,
        Rewards rewards,
        Penalties penalties,
        JsonObject source) {

    /**
     * A wave carries its own start delay and announcement text; parse clamps delaySeconds to at
     * least 0 and stores the units as an unmodifiable copy.
     */
    public record Wave(int delaySeconds, List<Unit> units, String announce) {

        /**
         * A wave counts as a boss wave when at least one unit has rank boss; a wave with no units
         * is never a boss wave.
         */
        public boolean boss() {
            return units.stream().anyMatch(Unit::boss);
        }

        static Wave parse(JsonObject json) {
            var list = new ArrayList<Unit>();
            // A missing units key leaves the wave empty, which the root parse accepts as long as
            // some other wave has units; a units value that is not an array, or an element that is
            // not an object, throws out of parse.
            if (json.has("units")) {
                for (JsonElement element : json.getAsJsonArray("units")) {
                    list.add(Unit.parse(element.getAsJsonObject()));
                }
            }
            return new Wave(
                    Math.max(0, i(json, "delaySeconds", 0)),
                    List.copyOf(list),
                    s(json, "announce", ""));
        }
    }

    /**
     * {@code rank} — boss, elite или normal. {@code boss()} — производное от
     * {@code rank == boss}; старое поле {@code boss} в JSON задаёт rank по умолчанию.
     */
    public record Unit(
            String entity,
            int count,
            double countPerDefender,
            double healthFactor,
            double damageFactor,
            String rank,
            String health,
            String melee,
            String ki,
            String name,
            String nbt,
            int aiTier,
            boolean canTransform,
            boolean glowing) {

        public boolean boss() {
            return rank.equals("boss");
        }

        /**
         * Missing fields take defaults: count 1 clamped to at least 0, healthFactor clamped to at
         * least 1.0E-9 so it stays positive, and damageFactor at least 0. The rank string wins
         * over the boss flag: boss true alone gives rank boss, but rank elite with boss true gives
         * elite.
         */
        static Unit parse(JsonObject json) {
            return new Unit(
                    s(json, "entity", "dragonminez:saga_friezasoldier01"),
                    Math.max(0, i(json, "count", 1)),
                    d(json, "countPerDefender", -1.0D),
                    Math.max(1.0E-9D, d(json, "healthFactor", 1.0D)),
                    Math.max(0.0D, d(json, "damageFactor", 1.0D)),
                    rankOf(s(json, "rank", b(json, "boss", false) ? "boss" : "normal")),
                    s(json, "health", ""),
                    s(json, "melee", ""),
                    s(json, "ki", ""),
                    s(json, "name", ""),
                    s(json, "nbt", ""),
                    i(json, "aiTier", 0),
                    b(json, "canTransform", false),
                    b(json, "glowing", false));
        }
    }

    /**
     * {@code minDistance}/{@code maxDistance} — кольцо появления (minDistance не меньше 4,
     * maxDistance не меньше minDistance); {@code groups} зажимается в [1,8].
     */
    public record Landing(int minDistance, int maxDistance, int groups, String effect) {

        static Landing parse(JsonObject json) {
            // Example: minDistance 2 and maxDistance 3 become 4 and 4, because the maximum is
            // raised to the clamped minimum; groups 12 becomes 8 and groups 0 becomes 1.
            int min = Math.max(4, i(json, "minDistance", 26));
            return new Landing(min, Math.max(min, i(json, "maxDistance", 48)),
                    Math.max(1, Math.min(8, i(json, "groups", 3))),
                    s(json, "effect", "pod").toLowerCase(Locale.ROOT));
        }
    }

    public record Breach(double radius, double pressurePerUnit, double capacity) {

        /**
         * Defaults are 7, 1 and 180; the floors keep radius at least 2, pressure per unit at least
         * 0 and capacity at least 1.
         */
        static Breach parse(JsonObject json) {
            return new Breach(
                    Math.max(2.0D, d(json, "radius", 7.0D)),
                    Math.max(0.0D, d(json, "pressurePerUnit", 1.0D)),
                    Math.max(1.0D, d(json, "capacity", 180.0D)));
        }
    }

    public record Scaling(
            double healthPerWave,
            double healthPerDefender,
            double healthPerCoreLevel,
            double damagePerWave,
            double damagePerDefender,
            double countPerDefender) {

        /**
         * Each term grows only with how far its input is past 1, so wave 1, one defender and core
         * level 1 give exactly 1.0. With defaults, wave 3, two defenders and core level 1 give 1 +
         * 0.35*2 + 0.5*1 = 2.2. Negative factors can pull the result down, but never below 0.01.
         */
        public double health(int wave, int defenders, int coreLevel) {
            return Math.max(0.01D, 1.0D
                    + healthPerWave * Math.max(0, wave - 1)
                    + healthPerDefender * Math.max(0, defenders - 1)
                    + healthPerCoreLevel * Math.max(0, coreLevel - 1));
        }

        /**
         * Same pattern without a core-level term and with a floor of 0; with defaults, wave 3 and
         * two defenders give 1 + 0.15*2 + 0.2*1 = 1.5.
         */
        public double damage(int wave, int defenders) {
            return Math.max(0.0D, 1.0D + damagePerWave * Math.max(0, wave - 1)
                    + damagePerDefender * Math.max(0, defenders - 1));
        }

        /**
         * Values are taken as written with no clamping, so negative factors are allowed here; the
         * floors are applied in health and damage.
         */
        static Scaling parse(JsonObject json) {
            return new Scaling(
                    d(json, "healthPerWave", 0.35D),
                    d(json, "healthPerDefender", 0.50D),
                    d(json, "healthPerCoreLevel", 0.20D),
                    d(json, "damagePerWave", 0.15D),
                    d(json, "damagePerDefender", 0.20D),
                    d(json, "countPerDefender", 0.50D));
        }
    }

    /**
     * items читаются через {@link PlanetRewardRule#parse}.
     */
    public record Rewards(
            String tp,
            double tpMultiplier,
            List<PlanetRewardRule.Item> items,
            boolean storage,
            long rankPoints,
            List<String> commands) {

        /**
         * Items come from PlanetRewardRule.parse over the same rewards object, so its item fields
         * sit beside tp, storage and commands. rankPoints is read as a double and cast, so 30.9
         * becomes 30 and -0.5 becomes 0.
         */
        static Rewards parse(JsonObject json) {
            var items = new ArrayList<PlanetRewardRule.Item>();
            var dnd = PlanetRewardRule.parse(json);
            items.addAll(dnd.items());
            return new Rewards(
                    s(json, "tp", "auto"),
                    Math.max(0.0D, d(json, "tpMultiplier", 20.0D)),
                    List.copyOf(items),
                    b(json, "storage", true),
                    (long) d(json, "rankPoints", 30.0D),
                    list(json, "commands"));
        }
    }

    public record Penalties(
            double coreDamagePercent,
            double miningLossPercent,
            long rankPoints,
            List<String> commands) {

        /**
         * Both percentages are clamped to 0..100, so 150 becomes 100; rankPoints defaults to -20
         * and is truncated toward zero like the reward points.
         */
        static Penalties parse(JsonObject json) {
            return new Penalties(
                    Math.max(0.0D, Math.min(100.0D, d(json, "coreDamagePercent", 15.0D))),
                    Math.max(0.0D, Math.min(100.0D, d(json, "miningLossPercent", 30.0D))),
                    (long) d(json, "rankPoints", -20.0D),
                    list(json, "commands"));
        }
    }

    public static InvasionDefinition parse(JsonObject root) {
        // Example: " Raid.One " becomes "raid.one", which passes; a missing or empty id, a space
        // inside it or more than 48 characters fails.
        var id = s(root, "id", "").trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_.-]{1,48}")) {
            throw new IllegalArgumentException("invalid id '" + id + "'");
        }
        var waves = new ArrayList<Wave>();
        if (root.has("waves")) {
            for (JsonElement element : root.getAsJsonArray("waves")) {
                waves.add(Wave.parse(element.getAsJsonObject()));
            }
        }
        if (waves.isEmpty()) {
            throw new IllegalArgumentException(id + ": no waves");
        }
        // A single wave may be empty, but at least one wave must hold a unit.
        if (waves.stream().allMatch(wave -> wave.units().isEmpty())) {
            throw new IllegalArgumentException(id + ": no units");
        }
        // target is matched case-insensitively, so "Player" is accepted and stored as "player".
        var target = s(root, "target", "core").toLowerCase(Locale.ROOT);
        if (!target.equals("core") && !target.equals("player")) {
            throw new IllegalArgumentException(id + ": target must be core or player");
        }
        // name: либо {язык: текст} (запасное имя — en_us или первый перевод), либо обычная строка.
        var names = new LinkedHashMap<String, String>();
        if (root.has("name") && root.get("name").isJsonObject()) {
            for (var entry : root.getAsJsonObject("name").entrySet()) {
                // Each value must read as a string; an object or array value makes getAsString
                // throw out of parse.
                names.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // For a plain string name, names stays empty and that string is used. For an empty name
        // object, names is also empty and s cannot read the object as a string, so the id becomes
        // the name. With translations but no en_us, the first key in JSON order wins, because
        // names keeps insertion order.
        var n = names.isEmpty() ? s(root, "name", id)
                : names.getOrDefault("en_us", names.values().iterator().next());
        return new InvasionDefinition(
                id, n, Map.copyOf(names),
                b(root, "enabled", true),
                Math.max(0.0D, d(root, "weight", 10.0D)),
                target,
                Math.max(0, i(root, "minLevel", 0)),
                Math.max(0, i(root, "maxLevel", 0)),
                set(root, "climates", true),
                set(root, "planets", false),
                Math.max(0, i(root, "minCoreLevel", 0)),
                Math.max(0, i(root, "minDefenders", 0)),
                Math.max(0, i(root, "prepareSeconds", target.equals("core") ? 45 : 6)),
                Math.max(60, i(root, "timeLimitSeconds", target.equals("core") ? 900 : 420)),
                Landing.parse(obj(root, "landing")),
                Breach.parse(obj(root, "breach")),
                Scaling.parse(obj(root, "scaling")),
                List.copyOf(waves),
                Rewards.parse(obj(root, "rewards")),
                Penalties.parse(obj(root, "penalties")),
                root.deepCopy());
    }

    public boolean core() {
        return target.equals("core");
    }

    /** Название на языке игрока; запасной вариант — en_us, затем {@link #name}. */
    public String name(String language) {
        // Example: with en_us and it_it translations, language es_es falls back to en_us; with no
        // translations at all, the fallback name is returned.
        return names.getOrDefault(language, names.getOrDefault("en_us", name));
    }

    public boolean fits(String planet, String climate, int planetLevel, int coreLevel, int defenders) {
        // A disabled definition, or one with weight 0, never fits; after that each failing check
        // returns false.
        if (!enabled || weight <= 0.0D) {
            return false;
        }
        if (minLevel > 0 && planetLevel < minLevel) {
            return false;
        }
        if (maxLevel > 0 && planetLevel > maxLevel) {
            return false;
        }
        // A non-empty climate list rejects a null climate; an empty list accepts any climate, null
        // included.
        if (!climates.isEmpty() && (climate == null || !climates.contains(climate))) {
            return false;
        }
        // A pattern ending in * matches by prefix, so "namek*" accepts both "namek_2" and "namek";
        // any other pattern needs an exact match.
        if (!planets.isEmpty() && (planet == null || planets.stream().noneMatch(pattern ->
                pattern.equals(planet) || (pattern.endsWith("*") && planet.startsWith(pattern.substring(0, pattern.length() - 1)))))) {
            return false;
        }
        // The core-level floor applies only to core invasions; player-target invasions ignore
        // coreLevel.
        if (core() && minCoreLevel > 0 && coreLevel < minCoreLevel) {
            return false;
        }
        return defenders >= minDefenders;
    }

    /**
     * Returns a fresh empty object when the key is missing or is not an object, so the nested
     * parsers fall back to all their defaults.
     */
    static JsonObject obj(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    static String s(JsonObject root, String key, String fallback) {
        try {
            // An explicit JSON null, a missing key or a value that cannot be read as a string
            // gives the fallback; numbers and booleans come back as their text.
            return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static int i(JsonObject root, String key, int fallback) {
        try {
            // A missing key or an unreadable value, including JSON null or a non-numeric string,
            // gives the fallback through the caught exception; d and b below work the same way.
            return root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static double d(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static boolean b(JsonObject root, String key, boolean fallback) {
        try {
            return root.has(key) ? root.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static List<String> list(JsonObject root, String key) {
        var out = new ArrayList<String>();
        // A value that is not an array gives an empty list; each element must read as a string, or
        // the exception leaves parse.
        if (root.has(key) && root.get(key).isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray(key)) {
                out.add(element.getAsString());
            }
        }
        return List.copyOf(out);
    }

    static Set<String> set(JsonObject root, String key, boolean upper) {
        var out = new LinkedHashSet<String>();
        if (root.has(key) && root.get(key).isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray(key)) {
                // upper is true only for climates; duplicates collapse, including values that
                // differ only in case once upper-cased.
                out.add(upper ? element.getAsString().toUpperCase(Locale.ROOT) : element.getAsString());
            }
        }
        return Set.copyOf(out);
    }

    /** Неизвестное значение {@code rank} → normal (опечатка не роняет тир). */
    public static String rankOf(String raw) {
        // Example: "BOSS" gives "boss", "Elite" gives "elite", and null or "champion" gives
        // "normal".
        var value = raw == null ? "normal" : raw.toLowerCase(Locale.ROOT);
        return value.equals("boss") || value.equals("elite") ? value : "normal";
    }

    /**
     * A reduced JSON view: waves appear only as a count and names only when translations exist,
     * while planets, timings, rewards and penalties are left out.
     */
    public JsonObject summary() {
        var o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        if (!names.isEmpty()) {
            var n = new JsonObject();
            names.forEach(n::addProperty);
            o.add("names", n);
        }
        o.addProperty("enabled", enabled);
        o.addProperty("weight", weight);
        o.addProperty("target", target);
        o.addProperty("waves", waves.size());
        o.addProperty("minLevel", minLevel);
        o.addProperty("maxLevel", maxLevel);
        var c = new JsonArray();
        climates.forEach(c::add);
        o.add("climates", c);
        return o;
    }
}
