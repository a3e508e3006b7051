package com.dragonminez.champions.planet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** One kill-reward rule. A single rule may grant any mix of:
 * a TP award, item drops, loot-table rolls, console commands and clan rank.
 * Empty lists and zero numerics mean "not present". */
public record PlanetRewardRule(
        // ── TP award ────────────────────────────────────────────────────────────────
        String tp,                    // TP award; defaults to "0"
        boolean scale,                // whether the award scales
        double multiplier,            // non-negative multiplier, defaults to 1
        // ── Item drops ──────────────────────────────────────────────────────────────
        List<Item> items,             // extra drops
        int lootRolls,                // extra loot-table rolls
        // ── External payload ────────────────────────────────────────────────────────
        List<String> commands,        // console commands
        long clanRank,                // clan rank award
        // ── Who receives the payload ────────────────────────────────────────────────
        String share,                 // "killer" or "nearby"
        double shareRadius,           // "nearby" radius in blocks, 1..256
        boolean message,              // whether a kill message is shown
        // ── Conditions ──────────────────────────────────────────────────────────────
        Set<String> planets,          // planet keys the rule applies in; a trailing '*' matches a prefix
                                    // (empty = everywhere)
        Set<String> climates,         // upper-cased climate names (empty = any)
        int minLevel,                 // inclusive victim level gate; 0 = none
        int maxLevel) {               // inclusive victim level gate; 0 = none

    /** One extra drop whose chance and count may grow with the victim's level. */
    public record Item(String item, int count, double chance,
                       double chancePerLevel, double countPerLevel, String nbt) {
        /**
         * Count is raised to at least 1 and countPerLevel to at least 0, so countAt never shrinks
         * below the base count. Chance is clamped to [0, 1], but chancePerLevel may be negative,
         * so chance can fall with level.
         */
        static Item parse(JsonObject o) {
            return new Item(
                    str(o, "item", "minecraft:air"),
                    Math.max(1, num(o, "count", 1).intValue()),
                    clamp01(num(o, "chance", 1).doubleValue()),
                    num(o, "chancePerLevel", 0).doubleValue(),
                    Math.max(0, num(o, "countPerLevel", 0).doubleValue()),
                    str(o, "nbt", ""));
        }

        /**
         * Always writes item, count and chance. Zero per-level growth and blank nbt are left out,
         * because parse restores those as defaults.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("item", item);
            o.addProperty("count", count);
            o.addProperty("chance", chance);
            if (chancePerLevel != 0) o.addProperty("chancePerLevel", chancePerLevel);
            if (countPerLevel != 0) o.addProperty("countPerLevel", countPerLevel);
            if (!nbt.isBlank()) o.addProperty("nbt", nbt);
            return o;
        }

        /**
         * Level 1 and below get the base chance. For example, chance 0.1 with chancePerLevel 0.05
         * at level 5 gives 0.1 + 0.05 × 4 = 0.3, clamped to [0, 1].
         */
        public double chanceAt(int level) {
            return clamp01(chance + chancePerLevel * Math.max(0, level - 1));
        }

        /**
         * Rounds down, then floors at 1. For example, count 1 with countPerLevel 0.5 at level 4
         * gives floor(2.5) = 2.
         */
        public int countAt(int level) {
            return Math.max(1, (int) Math.floor(count + countPerLevel * Math.max(0, level - 1)));
        }
    }

    /** Parse a single rule. Unreadable scalar fields fall back to their defaults. */
    public static PlanetRewardRule parse(JsonObject o) {
        // Unlike the scalar fields, items and commands are read without a catch, so a non-array or
        // a bad element fails the whole parse.
        List<Item> items = new ArrayList<>();
        if (o.has("items")) {
            for (var e : o.getAsJsonArray("items")) items.add(Item.parse(e.getAsJsonObject()));
        }
        List<String> commands = new ArrayList<>();
        if (o.has("commands")) {
            for (var e : o.getAsJsonArray("commands")) commands.add(e.getAsString());
        }
        // Matching ignores case, and any value other than "nearby" becomes "killer".
        String share = str(o, "share", "killer").toLowerCase(Locale.ROOT);
        // List.copyOf keeps the lists unmodifiable. shareRadius defaults to 48 and is clamped to
        // 1..256.
        return new PlanetRewardRule(
                str(o, "tp", "0"),
                bool(o, "scale", true),
                Math.max(0, num(o, "multiplier", 1).doubleValue()),
                List.copyOf(items),
                Math.max(0, num(o, "lootRolls", 0).intValue()),
                List.copyOf(commands),
                num(o, "clanRank", 0).longValue(),
                share.equals("nearby") ? "nearby" : "killer",
                Math.max(1.0, Math.min(256.0, num(o, "shareRadius", 48).doubleValue())),
                bool(o, "message", true),
                set(o, "planets", false),
                set(o, "climates", true),
                Math.max(0, num(o, "minLevel", 0).intValue()),
                Math.max(0, num(o, "maxLevel", 0).intValue()));
    }

    /** Serialise the rule, leaving out optional fields that hold their defaults. */
    public JsonObject toJson() {
        // tp, scale, share and message are always written. Everything else is written only when it
        // differs from what parse would default it to, so the output parses back to an equal rule.
        JsonObject o = new JsonObject();
        o.addProperty("tp", tp);
        o.addProperty("scale", scale);
        if (multiplier != 1) o.addProperty("multiplier", multiplier);
        if (!items.isEmpty()) {
            JsonArray a = new JsonArray();
            items.forEach(i -> a.add(i.toJson()));
            o.add("items", a);
        }
        if (lootRolls > 0) o.addProperty("lootRolls", lootRolls);
        if (!commands.isEmpty()) {
            JsonArray a = new JsonArray();
            commands.forEach(a::add);
            o.add("commands", a);
        }
        if (clanRank != 0) o.addProperty("clanRank", clanRank);
        o.addProperty("share", share);
        // shareRadius only carries meaning for share=nearby; keep files short for the rest.
        if (share.equals("nearby")) o.addProperty("shareRadius", shareRadius);
        o.addProperty("message", message);
        if (!planets.isEmpty()) {
            JsonArray a = new JsonArray();
            planets.forEach(a::add);
            o.add("planets", a);
        }
        if (!climates.isEmpty()) {
            JsonArray a = new JsonArray();
            climates.forEach(a::add);
            o.add("climates", a);
        }
        if (minLevel > 0) o.addProperty("minLevel", minLevel);
        if (maxLevel > 0) o.addProperty("maxLevel", maxLevel);
        return o;
    }

    /** Does this rule apply to a kill at {@code body} (a planet key), the victim's
     * climate {@code climate}, and the victim's {@code level}. */
    public boolean accepts(String body, String climate, int level) {
        // A null body passes only when no planets are listed. A trailing '*' matches by prefix, so
        // "moon*" accepts "moon" and "moon_b", while an entry without '*' must match exactly.
        if (!planets.isEmpty()) {
            if (body == null || planets.stream().noneMatch(p -> p.equals(body)
                    || (p.endsWith("*") && body.startsWith(p.substring(0, p.length() - 1)))))
                return false;
        }
        // Climates are stored upper-cased and compared exactly, so callers must pass the climate
        // upper-cased.
        if (!climates.isEmpty() && (climate == null || !climates.contains(climate))) return false;
        // Both level bounds are inclusive. If minLevel exceeds a non-zero maxLevel, no level
        // passes.
        if (minLevel > 0 && level < minLevel) return false;
        if (maxLevel > 0 && level > maxLevel) return false;
        return true;
    }

    /** Copy with one more item appended. */
    public PlanetRewardRule withItem(Item item) {
        // Copies into a new list and re-freezes it, so the original rule is left unchanged.
        List<Item> grown = new ArrayList<>(items);
        grown.add(item);
        return new PlanetRewardRule(tp, scale, multiplier, List.copyOf(grown), lootRolls, commands, clanRank,
                share, shareRadius, message, planets, climates, minLevel, maxLevel);
    }

    /** Copy with one more console command appended. */
    public PlanetRewardRule withCommand(String command) {
        List<String> grown = new ArrayList<>(commands);
        grown.add(command);
        return new PlanetRewardRule(tp, scale, multiplier, items, lootRolls, List.copyOf(grown), clanRank,
                share, shareRadius, message, planets, climates, minLevel, maxLevel);
    }

    /** Copy with a different tp value. */
    public PlanetRewardRule withTp(String value) {
        return new PlanetRewardRule(value, scale, multiplier, items, lootRolls, commands, clanRank,
                share, shareRadius, message, planets, climates, minLevel, maxLevel);
    }

    /** A rule with every field at its default. */
    public static PlanetRewardRule empty() {
        // Going through parse keeps every default in a single place.
        return parse(new JsonObject());
    }

    // ── defensive JSON field readers (a hand-edited file can hold anything) ─────────

    static String str(JsonObject o, String k, String d) {
        // A JSON null or a non-primitive value yields the default.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; }
        catch (RuntimeException e) { return d; }
    }

    /**
     * Every failure to read a number returns the default. Callers clamp the result themselves.
     */
    static Number num(JsonObject o, String k, double d) {
        try { return o.has(k) ? o.get(k).getAsDouble() : d; }
        catch (RuntimeException e) { return d; }
    }

    static boolean bool(JsonObject o, String k, boolean d) {
        try { return o.has(k) ? o.get(k).getAsBoolean() : d; }
        catch (RuntimeException e) { return d; }
    }

    /**
     * A missing or non-array field gives an empty set, which accepts everything. Duplicates
     * collapse, and a non-string element is not caught.
     */
    static Set<String> set(JsonObject o, String k, boolean upper) {
        Set<String> out = new LinkedHashSet<>();
        if (o.has(k) && o.get(k).isJsonArray()) {
            for (var e : o.getAsJsonArray(k)) out.add(upper
                    ? e.getAsString().toUpperCase(Locale.ROOT) : e.getAsString());
        }
        return Set.copyOf(out);
    }

    /**
     * NaN and infinities map to 0, not to a bound.
     */
    static double clamp01(double v) {
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }
}
