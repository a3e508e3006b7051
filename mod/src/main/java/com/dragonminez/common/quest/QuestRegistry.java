package com.dragonminez.common.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * All sagas and quests, by id. The server loads them from the world's {@code dragonminez} folder:
 * <ul>
 *   <li>{@code sagas/<saga>.json}: a saga manifest (id, name, requirements.previousSaga, questFolder);</li>
 *   <li>{@code quests/<questFolder>/*.json}: the saga's quests, played in the order of their ids;</li>
 *   <li>{@code sidequests/<folder>/*.json}: side quests, keyed by their string id.</li>
 * </ul>
 * With {@code createDefaultSagas} on, the default files the mod ships (listed in
 * {@code data/dragonminez/quests/defaults.txt}) are first copied in where missing. The client keeps
 * the copy the server sends it.
 */
public final class QuestRegistry {

    /** Class path resource listing the default quest files, one path under the dragonminez folder a line. */
    static final String DEFAULTS = "data/dragonminez/quests/defaults.txt";
    private static final String DEFAULTS_ROOT = "data/dragonminez/";

    private static volatile Map<String, Saga> sagas = Map.of();
    private static volatile Map<String, Quest> quests = Map.of();
    private static volatile Map<String, Saga> clientSagas = Map.of();
    private static volatile Map<String, Quest> clientQuests = Map.of();

    private QuestRegistry() {
    }

    /** Loads (or reloads) every saga and quest of the server's world. */
    public static void loadAll(MinecraftServer server) {
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez");
        boolean defaults = true;
        try {
            defaults = ConfigManager.getServerConfig().getGameplay().getCreateDefaultSagas();
        } catch (RuntimeException | LinkageError e) {
            LogUtil.warn(Env.SERVER, "Quest defaults: no server config, writing the defaults: {}", e.toString());
        }
        if (defaults) writeDefaults(root);
        loadFrom(root);
    }

    /** Copies the mod's default quest files into {@code root} where they are missing, then the Beerus saga's. */
    static void writeDefaults(Path root) {
        for (String file : defaultFiles()) {
            Path target = root.resolve(file);
            if (Files.exists(target)) continue;
            try (InputStream in = QuestRegistry.class.getClassLoader().getResourceAsStream(DEFAULTS_ROOT + file)) {
                if (in == null) {
                    LogUtil.warn(Env.SERVER, "Missing default quest file {}", file);
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            } catch (IOException e) {
                LogUtil.error(Env.SERVER, "Could not write default quest file {}", target, e);
            }
        }
        try {
            BeerusSagaDefaults.createDefaultQuestFiles(root.resolve("quests"));
            BeerusSideQuestDefaults.createDefaultSideQuestFiles(root.resolve("sidequests"));
        } catch (RuntimeException | LinkageError e) {
            LogUtil.warn(Env.SERVER, "Beerus saga defaults skipped: {}", e.toString());
        }
    }

    private static List<String> defaultFiles() {
        List<String> files = new ArrayList<>();
        try (InputStream in = QuestRegistry.class.getClassLoader().getResourceAsStream(DEFAULTS)) {
            if (in == null) return files;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) files.add(line);
            }
        } catch (IOException e) {
            LogUtil.error(Env.SERVER, "Could not read {}", DEFAULTS, e);
        }
        return files;
    }

    /**
     * Reads the sagas and quests under {@code root} and makes them the registry. A file that does not
     * parse is logged and left out; the rest still loads.
     */
    public static void loadFrom(Path root) {
        Map<String, Saga> newSagas = new LinkedHashMap<>();
        Map<String, Quest> newQuests = new LinkedHashMap<>();
        SagasNivel.carregar(root.resolve(SagasNivel.ARQUIVO));
        for (Path manifestFile : jsonFiles(root.resolve("sagas"))) {
            JsonObject manifest = read(manifestFile);
            if (manifest == null) continue;
            String folder = manifest.has("questFolder") ? manifest.get("questFolder").getAsString() : null;
            String sagaId = manifest.has("id") ? manifest.get("id").getAsString() : null;
            List<Quest> sagaQuests = new ArrayList<>();
            if (folder != null) {
                for (Path questFile : jsonFiles(root.resolve("quests").resolve(folder))) {
                    Quest quest = parse(questFile, sagaId);
                    if (quest != null && quest.isSagaQuest()) sagaQuests.add(quest);
                }
            }
            sagaQuests.sort(Comparator.comparingInt(Quest::getId));
            try {
                Saga saga = QuestParser.parseSaga(manifest, sagaQuests);
                newSagas.put(saga.getId(), saga);
                for (Quest quest : saga.getQuests()) newQuests.put(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()), quest);
            } catch (RuntimeException e) {
                LogUtil.error(Env.SERVER, "Bad saga manifest {}: {}", manifestFile, e.getMessage());
            }
        }
        Path sideRoot = root.resolve("sidequests");
        if (Files.isDirectory(sideRoot)) {
            List<Path> files = new ArrayList<>(jsonFiles(sideRoot));
            try (Stream<Path> folders = Files.list(sideRoot)) {
                for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) files.addAll(jsonFiles(folder));
            } catch (IOException e) {
                LogUtil.error(Env.SERVER, "Could not list {}", sideRoot, e);
            }
            for (Path file : files) {
                Quest quest = parse(file, null);
                if (quest != null && quest.isSideQuest()) newQuests.put(quest.getEffectiveId(), quest);
            }
        }
        SagasNivel.concluir();
        sagas = Collections.unmodifiableMap(newSagas);
        quests = Collections.unmodifiableMap(newQuests);
        LogUtil.info(Env.SERVER, "Loaded {} sagas and {} quests from {}", newSagas.size(), newQuests.size(), root);
    }

    /** The quest of a file; a saga quest first takes its level from sagas_nivel.json. */
    private static Quest parse(Path file, String sagaId) {
        JsonObject json = read(file);
        if (json == null) return null;
        try {
            SagasNivel.aplicar(sagaId, json);
            return QuestParser.parseQuest(json);
        } catch (RuntimeException e) {
            LogUtil.error(Env.SERVER, "Bad quest file {}: {}", file, e.getMessage());
            return null;
        }
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(Env.SERVER, "Could not read {}: {}", file, e.getMessage());
            return null;
        }
    }

    private static List<Path> jsonFiles(Path folder) {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
        } catch (IOException e) {
            LogUtil.error(Env.SERVER, "Could not list {}", folder, e);
            return List.of();
        }
    }

    // Server side

    /** The quest under its key ("saga:number" or a side quest's id), or null. */
    public static Quest getQuest(String key) {
        return key == null ? null : quests.get(key);
    }

    public static Saga getSaga(String id) {
        return id == null ? null : sagas.get(id);
    }

    /** Sagas by id, in load order. */
    public static Map<String, Saga> getAllSagas() {
        return sagas;
    }

    /** Quests by key, saga quests first in saga order, then side quests. */
    public static Map<String, Quest> getAllQuests() {
        return quests;
    }

    // Client side: the copy received from the server

    /** Replaces the client's copy with what the server sent. Saga quests are keyed as on the server. */
    public static void setClientData(Map<String, Saga> sagasFromServer, Map<String, Quest> questsFromServer) {
        Map<String, Saga> newSagas = new LinkedHashMap<>(sagasFromServer == null ? Map.of() : sagasFromServer);
        Map<String, Quest> newQuests = new LinkedHashMap<>();
        for (Saga saga : newSagas.values()) {
            for (Quest quest : saga.getQuests()) newQuests.put(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()), quest);
        }
        if (questsFromServer != null) newQuests.putAll(questsFromServer);
        clientSagas = Collections.unmodifiableMap(newSagas);
        clientQuests = Collections.unmodifiableMap(newQuests);
    }

    public static Quest getClientQuest(String key) {
        return key == null ? null : clientQuests.get(key);
    }

    public static Saga getClientSaga(String id) {
        return id == null ? null : clientSagas.get(id);
    }

    public static Map<String, Saga> getClientSagas() {
        return clientSagas;
    }

    public static Map<String, Quest> getClientQuests() {
        return clientQuests;
    }
}
