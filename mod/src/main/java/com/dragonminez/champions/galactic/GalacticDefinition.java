/*
 * Turns one event JSON object into an immutable definition with nested waves, units, landing,
 * objective and scaling settings. The s, i, d and b helpers return the given fallback when a key
 * is missing or has the wrong type, and the parse methods then clamp each value. parse throws
 * IllegalArgumentException only for a bad id or when no wave has units. count scales a unit's
 * spawn count by player number, and wavePoints weights those counts by each unit's points. A deep
 * copy of the input JSON is kept in source.
 */
package com.dragonminez.champions.galactic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One event JSON, parsed defensively: every value falls back to its default
 * when missing or malformed and is clamped to a sane range.
 */
public record GalacticDefinition(
        String id, String name, Map<String, String> names,
        int prepareSeconds, int introSeconds, int timeLimitSeconds, int breachSeconds, int maxAlive,
        Landing landing, Objective objective, Scaling scaling,
        int level, boolean autoLevel, double levelFactor, int minLevel, int maxLevel,
        List<Wave> waves, JsonObject source) {

    public record Unit(String entity, int count, double countPerPlayer, String rank, int level,
                       double healthFactor, double damageFactor, String health, String melee,
                       String ki, int points, String name, String nbt, int aiTier,
                       boolean canTransform, boolean glowing) {
        static Unit parse(JsonObject o) {
            // An explicit rank wins, and without one the boolean boss flag picks boss, otherwise
            // normal. Any rank other than boss or elite becomes normal.
            String rank = rankOf(s(o, "rank", b(o, "boss", false) ? "boss" : "normal"));
            int points = i(o, "points", -1);
            // A missing or negative points value takes the rank default: boss 20, elite 4,
            // everything else 1.
            if (points < 0) {
                points = switch (rank) { case "boss" -> 20; case "elite" -> 4; default -> 1; };
            }
            // count is clamped to 0..200, and countPerPlayer keeps -1 as a marker that count()
            // treats as using the scaling default. healthFactor has a tiny positive floor, so it
            // never reaches zero.
            return new Unit(s(o, "entity", "dragonminez:saga_friezasoldier01"),
                    Math.max(0, Math.min(200, i(o, "count", 1))), d(o, "countPerPlayer", -1.0),
                    rank, i(o, "level", -1),
                    Math.max(1e-09, d(o, "healthFactor", 1.0)),
                    Math.max(0.0, d(o, "damageFactor", 1.0)),
                    s(o, "health", ""), s(o, "melee", ""), s(o, "ki", ""),
                    Math.max(0, points), s(o, "name", ""), s(o, "nbt", ""),
                    i(o, "aiTier", 0), b(o, "canTransform", false), b(o, "glowing", false));
        }
        public boolean boss() { return rank.equals("boss"); }
    }

    public record Wave(int delaySeconds, List<Unit> units, String announce) {
        static Wave parse(JsonObject o) {
            List<Unit> units = new ArrayList<>();
            if (o.has("units")) for (JsonElement e : o.getAsJsonArray("units")) units.add(Unit.parse(e.getAsJsonObject()));
            // A negative delay becomes 0, and the unit list is made unmodifiable.
            return new Wave(Math.max(0, i(o, "delaySeconds", 0)), List.copyOf(units), s(o, "announce", ""));
        }
        public boolean boss() { return units.stream().anyMatch(Unit::boss); }
    }

    public record Landing(int minDistance, int maxDistance, int groups) {
        static Landing parse(JsonObject o) {
            // maxDistance is clamped to at most 64 but never below min, so minDistance 100 yields
            // 100..100. groups is kept within 1..8.
            int min = Math.max(4, i(o, "minDistance", 18));
            return new Landing(min, Math.max(min, Math.min(64, i(o, "maxDistance", 46))),
                    Math.max(1, Math.min(8, i(o, "groups", 4))));
        }
    }

    /** Objective settings; enabled only with both a capacity and a pressure per unit. */
    public record Objective(double radius, double capacity, double pressurePerUnit) {
        static Objective parse(JsonObject o) {
            // radius is at least 2, and capacity and pressure are floored at 0, so a negative
            // value disables the objective.
            return new Objective(Math.max(2, d(o, "radius", 10)), Math.max(0, d(o, "capacity", 600)),
                    Math.max(0, d(o, "pressurePerUnit", 1)));
        }
        public boolean enabled() { return capacity > 0 && pressurePerUnit > 0; }
    }

    public record Scaling(double healthPerPlayer, double damagePerPlayer,
                          double countPerPlayer, double playerRadius) {
        static Scaling parse(JsonObject o) {
            // Per-player factors cannot go negative, and playerRadius is at least 16.
            return new Scaling(Math.max(0, d(o, "healthPerPlayer", 0.25)),
                    Math.max(0, d(o, "damagePerPlayer", 0.08)),
                    Math.max(0, d(o, "countPerPlayer", 0.5)),
                    Math.max(16, d(o, "playerRadius", 160)));
        }
        /**
         * The first player adds nothing, for example 0.25 per player with 4 players gives 1 + 0.25
         * * 3 = 1.75.
         */
        public double health(int players) { return 1.0 + healthPerPlayer * Math.max(0, players - 1); }
        public double damage(int players) { return 1.0 + damagePerPlayer * Math.max(0, players - 1); }
    }

    public static GalacticDefinition parse(JsonObject o) {
        // The id is trimmed and lowercased before validation, so " Raid_1 " becomes "raid_1".
        // Unicode letters are not allowed by the pattern.
        String id = s(o, "id", "").trim().toLowerCase(Locale.ROOT);
        if (!id.matches("[a-z0-9_.-]{1,64}")) throw new IllegalArgumentException("invalid id '" + id + "'");
        List<Wave> waves = new ArrayList<>();
        if (o.has("waves")) for (JsonElement e : o.getAsJsonArray("waves")) waves.add(Wave.parse(e.getAsJsonObject()));
        // At least one wave must contain units, and waves with empty unit lists are still kept.
        if (waves.isEmpty() || waves.stream().allMatch(w -> w.units().isEmpty()))
            throw new IllegalArgumentException("no waves with units");
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        String n = id;
        if (o.has("name") && o.get("name").isJsonObject()) {
            // Language keys are lowercased, so lookups through name(String) need lowercase codes.
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("name").entrySet()) names.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
            // The display name prefers en_us, then the first entry in JSON order, then the id.
            n = names.getOrDefault("en_us", names.values().stream().findFirst().orElse(id));
        } else if (o.has("name")) {
            n = o.get("name").getAsString();
        }
        // Either "level": "auto" or "autoLevel": true turns on auto levelling, and the stored
        // level is then minLevel.
        boolean auto = "auto".equalsIgnoreCase(s(o, "level", "")) || b(o, "autoLevel", false);
        int minLevel = Math.max(1, i(o, "minLevel", 1));
        // maxLevel is capped at 5000 but never below minLevel, so minLevel 6000 gives maxLevel
        // 6000.
        int maxLevel = Math.max(minLevel, Math.min(5000, i(o, "maxLevel", 2000)));
        return new GalacticDefinition(id, n, Map.copyOf(names),
                Math.max(0, Math.min(3600, i(o, "prepareSeconds", 60))),
                Math.max(0, Math.min(120, i(o, "introSeconds", 6))),
                Math.max(60, Math.min(14400, i(o, "timeLimitSeconds", 900))),
                Math.max(0, Math.min(3600, i(o, "breachSeconds", 0))),
                Math.max(4, Math.min(120, i(o, "maxAlive", 40))),
                Landing.parse(obj(o, "landing")), Objective.parse(obj(o, "objective")),
                Scaling.parse(obj(o, "scaling")),
                auto ? minLevel : Math.max(1, i(o, "level", 1)), auto,
                Math.max(0.001, Math.min(1000, d(o, "levelFactor", 1.0))),
                minLevel, maxLevel, List.copyOf(waves), o.deepCopy());
    }

    /**
     * Lookup order is the exact language, then en_us, then the parsed display name.
     */
    public String name(String language) { return names.getOrDefault(language, names.getOrDefault("en_us", name)); }

    public int wavePoints(int index, int players) {
        int sum = 0;
        // Throws IndexOutOfBoundsException for an index outside waves.
        for (Unit u : waves.get(index).units()) sum += u.points() * count(u, players);
        return sum;
    }

    public int count(Unit u, int players) {
        // A unit's own non-negative countPerPlayer overrides the scaling default.
        double per = u.countPerPlayer() >= 0 ? u.countPerPlayer() : scaling.countPerPlayer();
        // Boss units do not grow with players. For example, count 3 with 0.5 per extra player and
        // 4 players gives round(3 + 1.5) = 5.
        int c = (int) Math.round(u.count() + (u.boss() ? 0 : per) * Math.max(0, players - 1));
        // A unit with count 0 always spawns none. Any other unit spawns between 1 and 200.
        return u.count() > 0 ? Math.max(1, Math.min(200, c)) : 0;
    }

    public JsonObject summary() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("waves", waves.size());
        o.addProperty("prepareSeconds", prepareSeconds);
        o.addProperty("introSeconds", introSeconds);
        o.addProperty("timeLimitSeconds", timeLimitSeconds);
        if (breachSeconds > 0) o.addProperty("breachSeconds", breachSeconds);
        o.addProperty("boss", waves.stream().anyMatch(Wave::boss));
        // The level is reported as a string: "auto" or the fixed number.
        o.addProperty("level", autoLevel ? "auto" : Integer.toString(level));
        return o;
    }

    static String rankOf(String raw) {
        String r = raw == null ? "normal" : raw.toLowerCase(Locale.ROOT);
        return r.equals("boss") || r.equals("elite") ? r : "normal";
    }

    private static JsonObject obj(JsonObject o, String k) {
        // A missing or non-object value yields an empty object, so the nested parse falls back
        // entirely to defaults.
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }
    private static String s(JsonObject o, String k, String f) {
        try { return o.has(k) ? o.get(k).getAsString() : f; } catch (RuntimeException e) { return f; }
    }
    private static int i(JsonObject o, String k, int f) {
        try { return o.has(k) ? o.get(k).getAsInt() : f; } catch (RuntimeException e) { return f; }
    }
    private static double d(JsonObject o, String k, double f) {
        // Non-finite numbers are rejected as well as unreadable ones, so the d helper only returns
        // finite values or the fallback.
        try { double v = o.has(k) ? o.get(k).getAsDouble() : f; return Double.isFinite(v) ? v : f; }
        catch (RuntimeException e) { return f; }
    }
    private static boolean b(JsonObject o, String k, boolean f) {
        try { return o.has(k) ? o.get(k).getAsBoolean() : f; } catch (RuntimeException e) { return f; }
    }
}
