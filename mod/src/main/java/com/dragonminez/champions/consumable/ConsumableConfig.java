/*
 * Holds the consumable-slot settings read from a JSON file in the config directory and publishes
 * them as one Values snapshot in a volatile field, so readers see a whole normalized object. load
 * replaces that snapshot: it reads and normalizes the file, writes a default file when none
 * exists, and falls back to defaults on any exception. normalized() bounds the raw JSON fields and
 * builds two derived read-only lists, the allowed item ids and the rank tiers, which callers read
 * through get().
 */
package com.dragonminez.champions.consumable;

import com.dragonminez.common.stats.SenzuEffects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ConsumableConfig {

    public static final String FILE = "consumiveis.json";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Starts as normalized defaults, so get() works before load has run.
     */
    private static volatile Values values = new Values().normalized();

    private ConsumableConfig() {}

    public static Values get() {
        return values;
    }

    public static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(FILE);
    }

    /**
     * Being synchronized keeps two reloads from interleaving their file reads and writes. Readers
     * take no lock and simply see either the old or the new snapshot.
     */
    public static synchronized boolean load() {
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                // A file holding JSON null decodes to null and is treated like an empty file:
                // normalized defaults.
                Values decoded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Values.class);
                values = (decoded == null ? new Values() : decoded).normalized();
            } else {
                values = new Values().normalized();
                // The written default is a fresh, un-normalized Values. Its transient fields are
                // skipped by Gson, so only the public settings appear in the file.
                Files.writeString(file, GSON.toJson(new Values()), StandardCharsets.UTF_8);
            }
            return true;
        } catch (Exception failure) {
            values = new Values().normalized();
            LOGGER.error("[Champions Consumables] Could not load {}: {} (defaults in use)",
                    file, failure.toString());
            return false;
        }
    }

    /**
     * One permission-based tier as stored in JSON. Gson maps the public fields, and normalized()
     * converts each Rank into a ConsumableLimits.Tier.
     */
    public static final class Rank {
        public String permission = "";
        public String label = "";
        public String color = "#FFFFFF";
        public int slots = 1;
        public int stackLimit = 5;

        Rank() {}

        /**
         * The tier becomes the permission suffix; for example, fighter gives
         * championscore.rank.fighter.
         */
        Rank(String tier, String label, String color, int slots, int stackLimit) {
            this.permission = "championscore.rank." + tier;
            this.label = label;
            this.color = color;
            this.slots = slots;
            this.stackLimit = stackLimit;
        }
    }

    public static final class Values {

        public int configVersion = 1;
        public boolean enabled = true;

        public List<String> allowedItems = new ArrayList<>(List.of("dragonminez:senzu_bean"));

        public Map<String, String> badgeLabels = new LinkedHashMap<>(Map.of("dragonminez:senzu_bean", "SENZU"));

        public int defaultSlots = 1;
        public int defaultStackLimit = 5;
        public int maxSlots = 8;
        public int maxStackLimit = 64;
        public List<Rank> ranks = new ArrayList<>(List.of(
                new Rank("fighter", "Fighter", "#AAAAAA", 2, 8),
                new Rank("patroller", "Patroller", "#5555FF", 2, 10),
                new Rank("kingkai", "King Kai", "#FF5555", 3, 12),
                new Rank("supremekai", "Supreme Kai", "#FF55FF", 3, 16),
                new Rank("destroyer", "Destroyer", "#AA00AA", 4, 20),
                new Rank("angel", "Angel", "#55FFFF", 4, 25)));

        public boolean autoRefillDefault = false;
        public int useIntervalTicks = 4;
        public int limitCheckSeconds = 10;
        public boolean pauseMenuEntry = true;

        /**
         * Built only in normalized() and marked transient, so Gson neither reads nor writes them;
         * a decoded Values has them empty until normalized() runs.
         */
        private transient List<ConsumableLimits.Tier> tiers = List.of();

        private transient List<String> allowed = List.of();

        /**
         * Mutates this object and returns it. Allowed ids are trimmed and lower-cased, dropped
         * unless they parse and SenzuEffects.supports them, and deduplicated in first-seen order.
         * Blank entries are dropped without a warning, and allowedItems is rewritten to the
         * cleaned list.
         */
        Values normalized() {
            List<String> cleanAllowed = new ArrayList<>();
            if (allowedItems != null) {
                for (String raw : allowedItems) {
                    String id = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
                    ResourceLocation key = ResourceLocation.m_135820_(id);
                    if (key == null || !SenzuEffects.supports(key)) {
                        if (!id.isEmpty()) {
                            LOGGER.warn("[Champions Consumables] '{}' is not a slot consumable "
                                    + "(only the senzu bean and the heart medicine have a slot effect); ignored", raw);
                        }
                        continue;
                    }
                    if (!cleanAllowed.contains(key.toString())) cleanAllowed.add(key.toString());
                }
            }
            allowed = List.copyOf(cleanAllowed);
            allowedItems = new ArrayList<>(cleanAllowed);

            badgeLabels = badgeLabels == null ? new LinkedHashMap<>() : new LinkedHashMap<>(badgeLabels);

            // The maximums are clamped first because the defaults and every rank are then clamped
            // against them. A maxSlots of 12 becomes 8, and a defaultSlots of 10 then becomes 8. A
            // maxStackLimit of 0 becomes 1, which forces every stack limit to 1.
            maxSlots = ConsumableLimits.clamp(maxSlots, 0, 8);
            maxStackLimit = ConsumableLimits.clamp(maxStackLimit, 1, 64);
            defaultSlots = ConsumableLimits.clamp(defaultSlots, 0, maxSlots);
            defaultStackLimit = ConsumableLimits.clamp(defaultStackLimit, 1, maxStackLimit);
            useIntervalTicks = ConsumableLimits.clamp(useIntervalTicks, 1, 200);
            limitCheckSeconds = ConsumableLimits.clamp(limitCheckSeconds, 1, 3600);

            List<ConsumableLimits.Tier> cleanTiers = new ArrayList<>();
            if (ranks != null) {
                for (Rank rank : ranks) {
                    // Null ranks and ranks with a blank permission are skipped. A blank label
                    // falls back to the permission text, and labels are cut to 32 characters.
                    if (rank == null || rank.permission == null || rank.permission.isBlank()) continue;
                    String label = rank.label == null || rank.label.isBlank()
                            ? rank.permission : rank.label.trim();
                    cleanTiers.add(new ConsumableLimits.Tier(
                            rank.permission.trim(),
                            label.length() > 32 ? label.substring(0, 32) : label,
                            color(rank.color),
                            ConsumableLimits.clamp(rank.slots, 0, maxSlots),
                            ConsumableLimits.clamp(rank.stackLimit, 1, maxStackLimit)));
                }
            }
            tiers = List.copyOf(cleanTiers);
            return this;
        }

        public List<ConsumableLimits.Tier> tiers() {
            return tiers;
        }

        public List<String> allowed() {
            return allowed;
        }

        public boolean allows(String itemId) {
            return itemId != null && allowed.contains(itemId);
        }

        /**
         * A configured non-blank label wins, trimmed. Otherwise the text is taken from the parsed
         * id with underscores turned into spaces and then upper-cased. A null or unparsable id
         * gives an empty string.
         */
        public String badgeLabel(String itemId) {
            String label = badgeLabels.get(itemId);
            if (label != null && !label.isBlank()) return label.trim();
            ResourceLocation key = itemId == null ? null : ResourceLocation.m_135820_(itemId);
            return key == null ? "" : key.m_135815_().replace('_', ' ').toUpperCase(Locale.ROOT);
        }

        /**
         * Parses hex text with or without a leading #, keeps the low 24 bits and forces full
         * alpha, so "#55FFFF" gives 0xFF55FFFF. Null or non-hex text gives opaque white,
         * 0xFFFFFFFF.
         */
        private static int color(String hex) {
            try {
                String value = hex == null ? "" : hex.trim();
                if (value.startsWith("#")) value = value.substring(1);
                return 0xFF000000 | (Integer.parseInt(value, 16) & 0x00FFFFFF);
            } catch (RuntimeException invalid) {
                return 0xFFFFFFFF;
            }
        }
    }
}
