package com.dragonminez.common.config;

import com.dragonminez.champions.combat.ChampionsCombatSkillRegistry;
import com.dragonminez.champions.combat.SuperDashSkillRegistry;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.microdash.MicroDashSkillRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import org.slf4j.Logger;

/**
 * Reads and writes the mod's settings, which live as JSON files under config/dragonminez:
 * general-user, general-server, combat, skills, training, techniques and numeric (applied to the
 * numeric policy as it is read), one folder per race
 * (races/&lt;race&gt;/character, races/&lt;race&gt;/stats and races/&lt;race&gt;/forms/&lt;group&gt;) and the stack form
 * groups (forms/&lt;group&gt;).
 *
 * <p>A missing file is written with its defaults: the settings classes' own values, or for forms,
 * races and skills the data the mod ships under config-defaults/dragonminez. A value of the wrong
 * type in a file takes its default; the rest of the file is kept. Once the server's settings reach
 * a client ({@link #applyServerConfig}), that client uses them instead of its own files.</p>
 */
public final class ConfigManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Default data shipped with the mod; index.txt lists its files, one path a line. */
    private static final String DEFAULTS = "/config-defaults/dragonminez/";

    static final String USER = "general-user";
    static final String SERVER = "general-server";
    static final String COMBAT = "combat";
    static final String SKILLS = "skills";
    static final String TRAINING = "training";
    static final String TECHNIQUES = "techniques";
    static final String NUMERIC = "numeric";

    private static volatile Path directory;
    private static volatile GeneralUserConfig userConfig = new GeneralUserConfig();
    private static volatile GeneralServerConfig serverConfig = new GeneralServerConfig();
    private static volatile CombatConfig combatConfig = new CombatConfig();
    private static volatile SkillsConfig skillsConfig = new SkillsConfig();
    private static volatile TrainingConfig trainingConfig = new TrainingConfig();
    private static volatile TechniqueConfig techniqueConfig = new TechniqueConfig();
    private static volatile Map<String, RaceCharacterConfig> raceCharacters = Map.of();
    private static volatile Map<String, RaceStatsConfig> raceStats = Map.of();
    private static volatile Map<String, Map<String, FormConfig>> racialForms = Map.of();
    private static volatile Map<String, FormConfig> stackForms = Map.of();
    private static volatile boolean serverSync;

    private ConfigManager() {
    }

    /** Loads every config file from the game's config folder, writing the missing ones. Called as the mod starts. */
    public static void load() {
        load(FMLPaths.CONFIGDIR.get().resolve("dragonminez"));
    }

    /** Loads every config file from the given folder, writing the missing ones. */
    static synchronized void load(Path folder) {
        directory = folder;
        serverSync = false;
        try {
            Files.createDirectories(folder);
            writeMissingDefaults(folder);
            userConfig = read(USER, GeneralUserConfig.class);
            serverConfig = read(SERVER, GeneralServerConfig.class);
            combatConfig = read(COMBAT, CombatConfig.class);
            skillsConfig = readSkills();
            trainingConfig = read(TRAINING, TrainingConfig.class);
            techniqueConfig = read(TECHNIQUES, TechniqueConfig.class);
            read(NUMERIC, NumericConfig.class).apply();
            loadRaces(folder);
            loadStackForms(folder);
        } catch (IOException e) {
            LOGGER.error("Could not load the configs in {}", folder, e);
        }
        invalidateForms();
    }

    public static GeneralUserConfig getUserConfig() {
        return userConfig;
    }

    public static GeneralServerConfig getServerConfig() {
        return serverConfig;
    }

    public static CombatConfig getCombatConfig() {
        return combatConfig;
    }

    public static SkillsConfig getSkillsConfig() {
        return skillsConfig;
    }

    public static TrainingConfig getTrainingConfig() {
        return trainingConfig;
    }

    public static TechniqueConfig getTechniqueConfig() {
        return techniqueConfig;
    }

    /** Writes the player's preferences back to general-user.json. */
    public static void saveGeneralUserConfig() {
        try {
            write(file(USER), GSON.toJson(userConfig));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save {}.json", USER, e);
        }
    }

    /** The race's look and racial data, or null for a race that has no config. */
    public static RaceCharacterConfig getRaceCharacter(String race) {
        return race == null ? null : raceCharacters.get(normalize(race));
    }

    /** The race's class stats, or null for a race that has no config. */
    public static RaceStatsConfig getRaceStats(String race) {
        return race == null ? null : raceStats.get(normalize(race));
    }

    /** The races that have a config, in load order. */
    public static List<String> getLoadedRaces() {
        return List.copyOf(raceCharacters.keySet());
    }

    /** Racial form groups as the files (or the server's copies) hold them, by race then group. */
    public static Map<String, Map<String, FormConfig>> getAllFormsLegacy() {
        return racialForms;
    }

    /** Stack form groups as the files (or the server's copies) hold them. */
    public static Map<String, FormConfig> getAllStackFormsLegacy() {
        return stackForms;
    }

    /** The race's form groups as the game uses them (files with the story progression and published edits). */
    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        return ChampionsFormsRegistry.effectiveRacialForms().getOrDefault(normalize(race), Map.of());
    }

    public static Map<String, FormConfig> getAllStackForms() {
        return ChampionsFormsRegistry.effectiveStackForms();
    }

    /** A racial form group, or null. */
    public static FormConfig getFormGroup(String race, String group) {
        return group == null ? null : getAllFormsForRace(race).get(normalize(group));
    }

    /** A racial form, or null. */
    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig config = getFormGroup(race, group);
        return config == null ? null : config.getForm(form);
    }

    /** A stack form group, or null. */
    public static FormConfig getStackFormGroup(String group) {
        return group == null ? null : getAllStackForms().get(normalize(group));
    }

    /** A stack form, or null. */
    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig config = getStackFormGroup(group);
        return config == null ? null : config.getForm(form);
    }

    /** True on a client that uses the server's settings instead of its own files. */
    public static boolean isServerSyncActive() {
        return serverSync;
    }

    /**
     * The config names that exist as files, e.g. "general-server" or "races/saiyan/forms/ssj"
     * (relative paths without ".json").
     */
    public static List<String> getAvailableConfigFiles() {
        Path folder = directory;
        if (folder == null || !Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json"))
                    .map(path -> {
                        String relative = folder.relativize(path).toString().replace('\\', '/');
                        return relative.substring(0, relative.length() - 5);
                    })
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** The text of one config file, or null when it does not exist or cannot be read. */
    public static String getSpecificConfigJson(String name) {
        try {
            Path path = file(name);
            return Files.isRegularFile(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes the given text as one config file. The text must be a JSON object; otherwise, or when
     * the write fails, the file is left as it was and false is returned. The new values take effect
     * on {@link #reloadSpecificConfig}.
     */
    public static boolean saveRawConfig(String name, String json) {
        try {
            if (json == null || !JsonParser.parseString(json).isJsonObject()) return false;
            write(file(name), json);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save config {}", name, e);
            return false;
        }
    }

    /** Reads one config file again (writing its defaults if it went missing) and uses its values. */
    public static synchronized void reloadSpecificConfig(String name) throws IOException {
        String key = key(name);
        Path folder = directory;
        if (folder == null) throw new IOException("The configs are not loaded yet");
        switch (key) {
            case USER -> userConfig = read(USER, GeneralUserConfig.class);
            case SERVER -> serverConfig = read(SERVER, GeneralServerConfig.class);
            case COMBAT -> combatConfig = read(COMBAT, CombatConfig.class);
            case SKILLS -> {
                writeDefault(folder, SKILLS + ".json");
                skillsConfig = readSkills();
            }
            case TRAINING -> trainingConfig = read(TRAINING, TrainingConfig.class);
            case TECHNIQUES -> techniqueConfig = read(TECHNIQUES, TechniqueConfig.class);
            case NUMERIC -> read(NUMERIC, NumericConfig.class).apply();
            default -> reloadData(folder, key);
        }
    }

    /**
     * On a client: uses the server's copy of one config (same names as the files) instead of the
     * client's own file, until {@link #clearServerSync()}. A form group sent without forms removes
     * that group.
     */
    public static synchronized void applyServerConfig(String name, String json) {
        String key = key(name);
        JsonElement tree = JsonParser.parseString(json);
        switch (key) {
            case SERVER -> serverConfig = lenient(tree, GeneralServerConfig.class);
            case COMBAT -> combatConfig = lenient(tree, CombatConfig.class);
            case SKILLS -> skillsConfig = withSkillEntries(lenient(tree, SkillsConfig.class));
            case TRAINING -> trainingConfig = lenient(tree, TrainingConfig.class);
            case TECHNIQUES -> techniqueConfig = lenient(tree, TechniqueConfig.class);
            case USER -> throw new IllegalArgumentException("The player's own settings are never synced");
            default -> applyData(key, lenient(tree, dataType(key)));
        }
        serverSync = true;
        invalidateForms();
    }

    /** On a client leaving a server: goes back to the client's own files. */
    public static void clearServerSync() {
        Path folder = directory;
        if (folder != null) load(folder);
    }

    private static void reloadData(Path folder, String key) throws IOException {
        Class<?> type = dataType(key);
        writeDefault(folder, key + ".json");
        Path path = file(key);
        Object value = Files.isRegularFile(path) ? lenient(JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)), type) : null;
        if (value == null) throw new IOException("No config file " + path);
        applyData(key, value);
        invalidateForms();
    }

    private static Class<?> dataType(String key) {
        String[] parts = key.split("/");
        if (parts.length == 3 && parts[0].equals("races") && parts[2].equals("character")) return RaceCharacterConfig.class;
        if (parts.length == 3 && parts[0].equals("races") && parts[2].equals("stats")) return RaceStatsConfig.class;
        if (parts.length == 4 && parts[0].equals("races") && parts[2].equals("forms")) return FormConfig.class;
        if (parts.length == 2 && parts[0].equals("forms")) return FormConfig.class;
        throw new IllegalArgumentException("Unknown config: " + key);
    }

    private static void applyData(String key, Object value) {
        String[] parts = key.split("/");
        if (value instanceof RaceCharacterConfig character) {
            Map<String, RaceCharacterConfig> copy = new LinkedHashMap<>(raceCharacters);
            copy.put(parts[1], character);
            raceCharacters = Collections.unmodifiableMap(copy);
        } else if (value instanceof RaceStatsConfig stats) {
            Map<String, RaceStatsConfig> copy = new LinkedHashMap<>(raceStats);
            copy.put(parts[1], stats);
            raceStats = Collections.unmodifiableMap(copy);
        } else if (value instanceof FormConfig group && parts[0].equals("races")) {
            Map<String, Map<String, FormConfig>> copy = new LinkedHashMap<>(racialForms);
            Map<String, FormConfig> groups = new LinkedHashMap<>(copy.getOrDefault(parts[1], Map.of()));
            if (group.getForms().isEmpty()) groups.remove(parts[3]);
            else groups.put(parts[3], group);
            copy.put(parts[1], Collections.unmodifiableMap(groups));
            racialForms = Collections.unmodifiableMap(copy);
        } else if (value instanceof FormConfig group) {
            Map<String, FormConfig> copy = new LinkedHashMap<>(stackForms);
            if (group.getForms().isEmpty()) copy.remove(parts[1]);
            else copy.put(parts[1], group);
            stackForms = Collections.unmodifiableMap(copy);
        }
    }

    private static void loadRaces(Path folder) throws IOException {
        Map<String, RaceCharacterConfig> characters = new LinkedHashMap<>();
        Map<String, RaceStatsConfig> stats = new LinkedHashMap<>();
        Map<String, Map<String, FormConfig>> forms = new LinkedHashMap<>();
        for (String race : raceOrder(folder)) {
            Path raceFolder = folder.resolve("races").resolve(race);
            RaceCharacterConfig character = readData(raceFolder.resolve("character.json"), RaceCharacterConfig.class);
            if (character == null) continue;
            characters.put(race, character);
            RaceStatsConfig raceStat = readData(raceFolder.resolve("stats.json"), RaceStatsConfig.class);
            if (raceStat != null) stats.put(race, raceStat);
            forms.put(race, Collections.unmodifiableMap(readGroups(raceFolder.resolve("forms"))));
        }
        raceCharacters = Collections.unmodifiableMap(characters);
        raceStats = Collections.unmodifiableMap(stats);
        racialForms = Collections.unmodifiableMap(forms);
    }

    private static void loadStackForms(Path folder) throws IOException {
        stackForms = Collections.unmodifiableMap(readGroups(folder.resolve("forms")));
    }

    /** The races the mod ships first, in their listed order, then any other race folder by name. */
    private static List<String> raceOrder(Path folder) throws IOException {
        List<String> races = new ArrayList<>();
        for (String entry : defaultIndex()) {
            String[] parts = entry.split("/");
            if (parts.length >= 3 && parts[0].equals("races") && !races.contains(parts[1])) races.add(parts[1]);
        }
        Path raceRoot = folder.resolve("races");
        if (Files.isDirectory(raceRoot)) {
            try (Stream<Path> children = Files.list(raceRoot)) {
                children.filter(Files::isDirectory).map(path -> normalize(path.getFileName().toString())).sorted()
                        .forEach(race -> { if (!races.contains(race)) races.add(race); });
            }
        }
        return races;
    }

    private static Map<String, FormConfig> readGroups(Path formsFolder) throws IOException {
        Map<String, FormConfig> groups = new LinkedHashMap<>();
        if (!Files.isDirectory(formsFolder)) return groups;
        List<Path> files;
        try (Stream<Path> children = Files.list(formsFolder)) {
            files = children.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".json")).sorted().toList();
        }
        for (Path path : files) {
            String name = path.getFileName().toString();
            FormConfig group = readData(path, FormConfig.class);
            if (group != null) groups.put(normalize(name.substring(0, name.length() - 5)), group);
        }
        return groups;
    }

    private static <T> T readData(Path path, Class<T> type) {
        if (!Files.isRegularFile(path)) return null;
        try {
            return lenient(JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)), type);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not read {}", path, e);
            return null;
        }
    }

    private static SkillsConfig readSkills() throws IOException {
        return withSkillEntries(read(SKILLS, SkillsConfig.class));
    }

    /** Adds the skills the mod's systems need but the file may lack; entries in the file win. */
    private static SkillsConfig withSkillEntries(SkillsConfig config) {
        try {
            ChampionsCombatSkillRegistry.apply(config);
            SuperDashSkillRegistry.apply(config);
            MicroDashSkillRegistry.apply(config);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Could not add the mod's skill entries", e);
        }
        return config;
    }

    /** Reads one of the main files; a missing file is written with the class's defaults first. */
    private static <T> T read(String name, Class<T> type) throws IOException {
        Path path = file(name);
        if (!Files.isRegularFile(path)) {
            if (!writeDefault(directory, name + ".json")) write(path, GSON.toJson(newInstance(type)));
            LOGGER.info("Wrote the default {}", path);
        }
        String text = Files.readString(path, StandardCharsets.UTF_8);
        try {
            return lenient(JsonParser.parseString(text), type);
        } catch (RuntimeException malformed) {
            LOGGER.error("{} is not valid JSON; using its defaults", path, malformed);
            return newInstance(type);
        }
    }

    private static void writeMissingDefaults(Path folder) throws IOException {
        for (String entry : defaultIndex()) writeDefault(folder, entry);
    }

    /** Copies a shipped default file into the config folder unless a file is already there. */
    private static boolean writeDefault(Path folder, String entry) throws IOException {
        Path target = folder.resolve(entry);
        if (Files.exists(target)) return true;
        try (InputStream in = ConfigManager.class.getResourceAsStream(DEFAULTS + entry)) {
            if (in == null) return false;
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
            return true;
        }
    }

    private static List<String> defaultIndex() throws IOException {
        try (InputStream in = ConfigManager.class.getResourceAsStream(DEFAULTS + "index.txt")) {
            if (in == null) return List.of();
            List<String> entries = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String entry = line.trim();
                if (!entry.isEmpty() && !entry.startsWith("#") && !entry.contains("..")) entries.add(entry);
            }
            return entries;
        }
    }

    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The file of a config name such as "combat" or "races/saiyan/forms/ssj" (".json" optional). */
    private static Path file(String name) {
        Path folder = directory;
        if (folder == null) folder = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        return folder.resolve(key(name) + ".json");
    }

    private static String key(String name) {
        String key = name == null ? "" : name.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (key.endsWith(".json")) key = key.substring(0, key.length() - 5);
        if (key.isEmpty() || key.startsWith("/") || key.contains("..")) throw new IllegalArgumentException("Bad config name: " + name);
        return key;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static void invalidateForms() {
        try {
            ChampionsFormsRegistry.invalidateSnapshots();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("Form snapshots not reset", e);
        }
    }

    /**
     * Builds a settings object from JSON, value by value: a missing value, a null, or one of the
     * wrong type keeps the default; nested settings, and maps or lists of them, are read the same
     * way entry by entry.
     */
    static <T> T lenient(JsonElement json, Class<T> type) {
        T value = newInstance(type);
        if (json != null && json.isJsonObject()) merge(json.getAsJsonObject(), value);
        return value;
    }

    private static void merge(JsonObject json, Object target) {
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                JsonElement element = json.get(jsonName(field));
                if (element == null || element.isJsonNull()) continue;
                try {
                    field.setAccessible(true);
                    Object read = readValue(element, field.getGenericType(), field.get(target));
                    if (read != null) field.set(target, read);
                } catch (RuntimeException | IllegalAccessException bad) {
                    LOGGER.warn("Config value {} of {} is not valid ({}); using its default", jsonName(field),
                            target.getClass().getSimpleName(), bad.getMessage());
                }
            }
        }
    }

    private static Object readValue(JsonElement element, Type type, Object current) {
        Class<?> raw = rawType(type);
        if (isSettings(raw)) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("expected an object");
            Object section = current != null ? current : newInstance(raw);
            merge(element.getAsJsonObject(), section);
            return section;
        }
        if (Map.class.isAssignableFrom(raw) && type instanceof ParameterizedType parameterized
                && isSettings(rawType(parameterized.getActualTypeArguments()[1]))) {
            if (!element.isJsonObject()) throw new IllegalArgumentException("expected an object");
            Class<?> entryType = rawType(parameterized.getActualTypeArguments()[1]);
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonObject()) map.put(entry.getKey(), lenient(entry.getValue(), entryType));
            }
            return map;
        }
        if (List.class.isAssignableFrom(raw) && type instanceof ParameterizedType parameterized
                && isSettings(rawType(parameterized.getActualTypeArguments()[0]))) {
            if (!element.isJsonArray()) throw new IllegalArgumentException("expected a list");
            Class<?> entryType = rawType(parameterized.getActualTypeArguments()[0]);
            List<Object> list = new ArrayList<>();
            for (JsonElement entry : element.getAsJsonArray()) {
                if (entry.isJsonObject()) list.add(lenient(entry, entryType));
            }
            return list;
        }
        if ((raw == String.class || raw == Boolean.class || raw == boolean.class) && !element.isJsonPrimitive()) {
            throw new IllegalArgumentException("expected a single value");
        }
        if ((raw == Boolean.class || raw == boolean.class) && !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("expected true or false");
        }
        if (isNumber(raw)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("expected a number");
            if (isWholeNumber(raw)) {
                BigDecimal number = element.getAsBigDecimal();
                if (number.stripTrailingZeros().scale() > 0) throw new IllegalArgumentException("expected a whole number");
                BigDecimal limit = BigDecimal.valueOf(raw == Long.class || raw == long.class ? Long.MAX_VALUE : Integer.MAX_VALUE);
                if (number.abs().compareTo(limit) > 0) throw new IllegalArgumentException("number out of range");
            }
        }
        Object read = GSON.fromJson(element, type);
        if (read instanceof Double number && !Double.isFinite(number)) throw new IllegalArgumentException("not a finite number");
        if (read instanceof Float number && !Float.isFinite(number)) throw new IllegalArgumentException("not a finite number");
        return read;
    }

    private static boolean isNumber(Class<?> type) {
        return isWholeNumber(type) || type == Double.class || type == double.class || type == Float.class || type == float.class;
    }

    private static boolean isWholeNumber(Class<?> type) {
        return type == Integer.class || type == int.class || type == Long.class || type == long.class;
    }

    /** Settings classes are the mod's own non-enum classes; their values are read one by one. */
    private static boolean isSettings(Class<?> type) {
        return type.getName().startsWith("com.dragonminez.") && !type.isEnum() && !type.isArray() && !type.isInterface();
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class<?> plain) return plain;
        if (type instanceof ParameterizedType parameterized) return (Class<?>) parameterized.getRawType();
        return Object.class;
    }

    private static String jsonName(Field field) {
        SerializedName name = field.getAnnotation(SerializedName.class);
        return name != null ? name.value() : field.getName();
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
