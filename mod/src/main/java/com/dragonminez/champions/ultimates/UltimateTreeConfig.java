/*
 * Loads, sanitizes and caches the ultimate-tree configuration: a JSON file in the Forge config
 * directory, merged with a default bundled in the jar. Values and its nested types mirror the
 * JSON, and normalized drops or clamps anything outside the limits and regexes declared here. The
 * current Values lives in static volatile fields: get loads lazily, and load, use and changed each
 * bump revision so readers can notice a new tree. A failed load falls back to the jar default and
 * clears fileOk, which blocks save until a later load succeeds. Callers that edit the object from
 * get in place must call changed afterwards.
 */
package com.dragonminez.champions.ultimates;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class UltimateTreeConfig {

    /**
     * normalized overwrites schemaVersion with this value, and merge treats a file holding any
     * other version as needing a rewrite.
     */
    public static final int SCHEMA = 1;
    public static final String FILE = "ultimate_tree.json";
    public static final String DEFAULT = "/assets/dragonminez/ultimate_tree/ultimate_tree_default.json";

    /**
     * These caps are applied by normalized in input order: the first valid items are kept and
     * later ones are dropped, e.g. a ninth tier is discarded.
     */
    public static final int MAX_TIERS = 8;
    public static final int MAX_PER_TIER = 8;
    public static final int MAX_STARTERS = 8;
    public static final int MAX_REQUIRES = 8;
    public static final int MAX_RACES = 16;
    public static final int MAX_COST = 99;
    public static final int MAX_POINTS_PER_SOURCE = 50;

    /**
     * Checked after trimming and lowercasing, so ids are 1 to 64 characters of lowercase letters,
     * digits and underscores.
     */
    static final String ID = "[a-z0-9_]{1,64}";

    /**
     * Pretty printing keeps the written file readable; with HTML escaping disabled, characters
     * such as '<' or '=' are written literally instead of as escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * volatile lets get() read without locking while every write happens inside a synchronized
     * method; this also keeps revision++ from racing, since use, load and changed are all
     * synchronized.
     */
    private static volatile Values values;
    private static volatile boolean loaded;
    private static volatile boolean fileOk = true;
    private static volatile int revision;

    private UltimateTreeConfig() {
    }

    public static final class Starter {
        public String id;
        /**
         * Default origin; normalized also resets origin to it when the value is blank or fails the
         * 1–32 character pattern.
         */
        public String origin = "treino";
    }

    /**
     * Gson fills a new instance through the implicit constructor, so fields missing from the JSON
     * keep these initial values.
     */
    public static final class Entry {
        public String id;
        public int cost = 1;
        public boolean enabled = true;
        public boolean keystone = false;
        public List<String> requires = new ArrayList<>();
        public List<String> races = new ArrayList<>();
    }

    public static final class Tier {
        public String key;
        public int requiresFromPrevious = 0;
        /**
         * Empty, or normalized into "#" plus six hex digits; anything else becomes empty.
         */
        public String color = "";
        public List<Entry> ultimates = new ArrayList<>();
    }

    /**
     * Each map goes from a source key to the points it awards, and LinkedHashMap keeps file order.
     * normalized requires story keys of the form "x:y" and mastery and prestige keys of one to
     * three digits.
     */
    public static final class Points {
        public Map<String, Integer> story = new LinkedHashMap<>();
        public Map<String, Integer> mastery = new LinkedHashMap<>();
        public Map<String, Integer> prestige = new LinkedHashMap<>();
    }

    public static final class Values {
        public int schemaVersion = SCHEMA;
        public boolean enabled = true;
        public boolean respectRaceRestrictions = true;
        public List<Starter> starters = new ArrayList<>();
        public List<Tier> tiers = new ArrayList<>();
        public Points points = new Points();

        /** Sanitizes ids, keys and limits in place; ids are unique across starters and all tiers. */
        public Values normalized() {
            // Forced so a normalized value always reports the current schema; load restores the
            // file's own version afterwards for merge.
            schemaVersion = SCHEMA;

            // One set spans starters and all tiers, so the first occurrence of an id wins and a
            // tier entry reusing a starter id is dropped.
            Set<String> seen = new HashSet<>();
            List<Starter> s = new ArrayList<>();
            if (starters != null) {
                for (Starter st : starters) {
                    if (st == null) continue;
                    st.id = id(st.id);
                    // seen.add runs before the size check, so a starter dropped for exceeding
                    // MAX_STARTERS still reserves its id, and a later tier entry with that id is
                    // also dropped.
                    if (st.id == null || !seen.add(st.id) || s.size() >= MAX_STARTERS) continue;
                    st.origin = st.origin == null || st.origin.isBlank() ? "treino" : st.origin.trim().toLowerCase(Locale.ROOT);
                    if (!st.origin.matches("[a-z0-9_]{1,32}")) st.origin = "treino";
                    s.add(st);
                }
            }
            starters = s;

            List<Tier> ts = new ArrayList<>();
            if (tiers != null) {
                for (Tier t : tiers) {
                    if (t == null || ts.size() >= MAX_TIERS) continue;
                    // A blank key gets a positional name: the third tier kept becomes "tier3".
                    // Keys are not deduplicated, so two tiers can share one.
                    t.key = t.key == null || t.key.isBlank() ? "tier" + (ts.size() + 1) : t.key.trim().toLowerCase(Locale.ROOT);
                    if (!t.key.matches("[a-z0-9_]{1,32}")) t.key = "tier" + (ts.size() + 1);
                    // Clamped to 0..MAX_STARTERS, e.g. 12 becomes 8 and -3 becomes 0.
                    t.requiresFromPrevious = UltimateTreeConfig.clamp(t.requiresFromPrevious, 0, MAX_STARTERS);
                    t.color = t.color == null ? "" : t.color.trim();
                    if (!t.color.isEmpty() && !t.color.matches("#[0-9a-fA-F]{6}")) t.color = "";
                    List<Entry> es = new ArrayList<>();
                    if (t.ultimates != null) {
                        for (Entry e : t.ultimates) {
                            if (e == null) continue;
                            e.id = id(e.id);
                            // Same ordering as for starters: the id is recorded in seen even when
                            // this tier is already full.
                            if (e.id == null || !seen.add(e.id) || es.size() >= MAX_PER_TIER) continue;
                            e.cost = UltimateTreeConfig.clamp(e.cost, 0, MAX_COST);
                            e.requires = idList(e.requires, MAX_REQUIRES);
                            // A self-reference is removed after cleaning; other required ids are
                            // not checked against existing entries.
                            e.requires.remove(e.id);
                            e.races = races(e.races);
                            es.add(e);
                        }
                    }
                    t.ultimates = es;
                    ts.add(t);
                }
            }
            tiers = ts;

            // Keys that fail their pattern are dropped, values are clamped to 0..50, and keys that
            // collide after lowercasing keep the later value, e.g. a mastery key "abc" is removed
            // and "7" = 80 becomes "7" = 50.
            if (points == null) points = new Points();
            points.story = pontos(points.story, "[a-z0-9_.-]{1,48}:[a-z0-9_.-]{1,16}");
            points.mastery = pontos(points.mastery, "[0-9]{1,3}");
            points.prestige = pontos(points.prestige, "[0-9]{1,3}");
            return this;
        }

        /**
         * Searches tier entries only, not starters, and returns null for an unknown id; it assumes
         * a normalized instance, where tiers and ids are non-null.
         */
        public Entry entry(String id) {
            for (Tier t : tiers) {
                for (Entry e : t.ultimates) {
                    if (e.id.equals(id)) return e;
                }
            }
            return null;
        }

        /** 0 for starters, 1-based tier index for tier entries, -1 if unknown. */
        public int tierOf(String id) {
            for (Starter s : starters) if (s.id.equals(id)) return 0;
            for (int i = 0; i < tiers.size(); i++) {
                for (Entry e : tiers.get(i).ultimates) {
                    if (e.id.equals(id)) return i + 1;
                }
            }
            return -1;
        }

        public Starter starter(String id) {
            for (Starter s : starters) if (s.id.equals(id)) return s;
            return null;
        }

        /**
         * Starters first, then entries in tier order; the admin command's suggestions come from
         * this list.
         */
        public List<String> ids() {
            List<String> l = new ArrayList<>();
            for (Starter s : starters) l.add(s.id);
            for (Tier t : tiers) {
                for (Entry e : t.ultimates) l.add(e.id);
            }
            return l;
        }
    }

    public static Values get() {
        // get itself is not synchronized: two threads that both see loaded as false each call
        // load, one after the other, and both reload.
        if (!loaded) load();
        return values;
    }

    public static int revision() {
        return revision;
    }

    public static boolean fileOk() {
        return fileOk;
    }

    /**
     * Installs a tree without touching the file or fileOk; a null argument installs an empty
     * normalized Values, not the jar default.
     */
    public static synchronized void use(Values v) {
        values = (v == null ? new Values() : v).normalized();
        loaded = true;
        revision++;
    }

    public static synchronized boolean reload() {
        // Clearing loaded first makes a concurrent get() call load as well, rather than returning
        // the old values as if loaded.
        loaded = false;
        return load();
    }

    public static synchronized boolean load() {
        Values def = defaults();
        // revision rises even when the load later fails, so readers re-read the fallback tree too.
        revision++;
        Path path;
        boolean ok;
        try {
            path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(FILE);
            ok = true;
        } catch (RuntimeException | LinkageError noFml) {
            // Outside a Forge environment: run on the bundled defaults only.
            values = def;
            loaded = true;
            fileOk = true;
            return true;
        }
        try {
            // The directory is created before the existence check, so writing the default on first
            // run cannot fail for lack of a folder.
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                // fromJson already normalizes, so invalid entries are gone before merge runs;
                // malformed JSON surfaces as IllegalArgumentException and lands in the catch
                // below.
                Values read = fromJson(json);
                // fromJson forces the current schema, so the version stored in the file is restored
                // here for merge to compare.
                Values raw = GSON.fromJson(json, Values.class);
                if (raw != null) read.schemaVersion = raw.schemaVersion;
                // merge mutates read in place, adding default starters, entries and point sources
                // it lacks.
                boolean missing = merge(def, read);
                values = read.normalized();
                // The file is rewritten only when merge added something or the schema differed;
                // otherwise it stays as written, and entries dropped by normalization stay in the
                // file but are ignored.
                if (missing) Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            } else {
                values = def;
                Files.writeString(path, GSON.toJson(values), StandardCharsets.UTF_8);
            }
        } catch (Exception broken) {
            LOG.warn("[Ultimates] {} is invalid ({}); using the jar default", FILE, broken.toString());
            // The jar default is read again instead of reusing def, because merge can copy def's
            // starter and tier objects into the file values and normalize them there. The broken
            // file is not overwritten.
            values = defaults();
            ok = false;
        }
        fileOk = ok;
        loaded = true;
        return ok;
    }

    public static synchronized boolean save() {
        // Refuses after a failed load, so the file that failed to parse is not replaced by the
        // defaults held in memory.
        if (!fileOk) return false;
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(FILE);
            Files.createDirectories(path.getParent());
            // get() may itself trigger a load before the current values are written.
            Files.writeString(path, GSON.toJson(get()), StandardCharsets.UTF_8);
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * For callers that edited the object from get() in place: it re-applies all limits and bumps
     * revision, but does not save.
     */
    public static synchronized void changed() {
        Values v = get();
        v.normalized();
        revision++;
    }

    public static Values defaults() {
        // A missing resource gives an empty normalized Values; a malformed bundled file throws
        // IllegalArgumentException, which the catch logs before the same fallback.
        try (InputStream in = UltimateTreeConfig.class.getResourceAsStream(DEFAULT)) {
            if (in != null) return fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.warn("[Ultimates] default {} unreadable: {}", DEFAULT, e.toString());
        }
        return new Values().normalized();
    }

    public static Values fromJson(String json) {
        try {
            // Gson returns null for empty input or the literal null, which becomes an empty Values
            // instead of a failure.
            Values v = GSON.fromJson(json, Values.class);
            return (v == null ? new Values() : v).normalized();
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJson(Values v) {
        return GSON.toJson(v);
    }

    /** Adds default starters, entries and point sources absent from the file; returns whether anything was added. */
    public static boolean merge(Values def, Values file) {
        // A different schema version alone is enough to make load rewrite the file with the
        // current SCHEMA.
        boolean missing = file.schemaVersion != SCHEMA;
        if (file.starters == null) {
            file.starters = new ArrayList<>(def.starters);
            missing = true;
        }
        // An empty tier list is replaced whenever the default has tiers, so a file cannot keep an
        // empty tree while the jar default is non-empty.
        if (file.tiers == null || (file.tiers.isEmpty() && !def.tiers.isEmpty())) {
            file.tiers = new ArrayList<>(def.tiers);
            missing = true;
        }
        // Normalized before the lookups so that ids are compared in cleaned form.
        file.normalized();

        // An id counts as present wherever the file has it, so a default entry the file has moved
        // to another tier, or made a starter, is not added again.
        Set<String> mentioned = new HashSet<>(file.ids());
        for (Starter s : def.starters) {
            if (mentioned.contains(s.id)) continue;
            Starter c = new Starter();
            c.id = s.id;
            c.origin = s.origin;
            // When the file's starters are full, the default starter is skipped and does not count
            // as missing.
            if (file.starters.size() < MAX_STARTERS) {
                file.starters.add(c);
                mentioned.add(c.id);
                missing = true;
            }
        }
        for (Tier dt : def.tiers) {
            for (Entry de : dt.ultimates) {
                if (mentioned.contains(de.id)) continue;
                // Same-key tier in the file, otherwise its last tier.
                Tier alvo = null;
                // Without a break, the last tier with a matching key wins; with no tiers in the
                // file, the entry is skipped.
                for (Tier t : file.tiers) if (t.key.equals(dt.key)) alvo = t;
                if (alvo == null && !file.tiers.isEmpty()) alvo = file.tiers.get(file.tiers.size() - 1);
                if (alvo != null && alvo.ultimates.size() < MAX_PER_TIER) {
                    // Fields are copied, not the object, so the file's tree and the default do not
                    // share Entry instances; load normalizes the result afterwards.
                    Entry c = new Entry();
                    c.id = de.id;
                    c.cost = de.cost;
                    c.enabled = de.enabled;
                    c.keystone = de.keystone;
                    c.requires = new ArrayList<>(de.requires);
                    c.races = new ArrayList<>(de.races);
                    alvo.ultimates.add(c);
                    mentioned.add(c.id);
                    missing = true;
                }
            }
        }

        // Only a missing points object counts as missing; a null sub-map is replaced and then
        // filled by the loops below, which set the flag.
        if (file.points == null) {
            file.points = new Points();
            missing = true;
        }
        if (file.points.story == null) file.points.story = new LinkedHashMap<>();
        if (file.points.mastery == null) file.points.mastery = new LinkedHashMap<>();
        if (file.points.prestige == null) file.points.prestige = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : def.points.story.entrySet()) {
            // Existing keys keep the file's value: with a default "a:b" = 3, a file holding 1
            // keeps 1, and a file without the key gets 3 and sets missing.
            if (file.points.story.putIfAbsent(e.getKey(), e.getValue()) == null) missing = true;
        }
        for (Map.Entry<String, Integer> e : def.points.mastery.entrySet()) {
            if (file.points.mastery.putIfAbsent(e.getKey(), e.getValue()) == null) missing = true;
        }
        for (Map.Entry<String, Integer> e : def.points.prestige.entrySet()) {
            if (file.points.prestige.putIfAbsent(e.getKey(), e.getValue()) == null) missing = true;
        }
        return missing;
    }

    /**
     * Trims and lowercases, then validates, e.g. " Fire_Ball " gives "fire_ball" while "fire-ball"
     * or null gives null.
     */
    static String id(String s) {
        if (s == null) return null;
        String v = s.trim().toLowerCase(Locale.ROOT);
        return v.matches(ID) ? v : null;
    }

    /**
     * Invalid and duplicate ids are skipped and the list stops growing at max, so the first valid
     * ones are kept; null input gives an empty list.
     */
    private static List<String> idList(List<String> in, int max) {
        List<String> out = new ArrayList<>();
        if (in == null) return out;
        for (String s : in) {
            String v = id(s);
            if (v == null || out.contains(v) || out.size() >= max) continue;
            out.add(v);
        }
        return out;
    }

    /**
     * Same pattern as idList but allowing 1 to 32 characters and at most MAX_RACES names; null
     * items are skipped.
     */
    private static List<String> races(List<String> in) {
        List<String> out = new ArrayList<>();
        if (in == null) return out;
        for (String s : in) {
            if (s == null) continue;
            String v = s.trim().toLowerCase(Locale.ROOT);
            if (v.matches("[a-z0-9_]{1,32}") && !out.contains(v) && out.size() < MAX_RACES) out.add(v);
        }
        return out;
    }

    /**
     * Null keys or values are skipped, keys are lowercased before matching, and values are clamped
     * to 0..MAX_POINTS_PER_SOURCE.
     */
    private static Map<String, Integer> pontos(Map<String, Integer> in, String regex) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (in == null) return out;
        for (Map.Entry<String, Integer> e : in.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String k = e.getKey().trim().toLowerCase(Locale.ROOT);
            if (!k.matches(regex)) continue;
            out.put(k, UltimateTreeConfig.clamp(e.getValue(), 0, MAX_POINTS_PER_SOURCE));
        }
        return out;
    }

    static int clamp(int v, int min, int max) {
        // e.g. clamp(120, 0, 99) gives 99 and clamp(-5, 0, 99) gives 0.
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Sums every story, mastery and prestige value, e.g. story {"a:b"=3} plus mastery {"10"=5}
     * gives 8; it expects normalized maps, which are non-null.
     */
    public static int maxEarnable(Values v) {
        int n = 0;
        for (int p : v.points.story.values()) n += p;
        for (int p : v.points.mastery.values()) n += p;
        for (int p : v.points.prestige.values()) n += p;
        return n;
    }

    /**
     * Starters add nothing, and disabled entries are skipped: entries costing 2 and 3, with the
     * second disabled, give 2.
     */
    public static int fullCost(Values v) {
        int n = 0;
        for (Tier t : v.tiers) {
            for (Entry e : t.ultimates) if (e.enabled) n += e.cost;
        }
        return n;
    }
}
