package com.dragonminez.common.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Classic saga's default quests: the {@code quests/saga_classic/} files the mod ships, as named in
 * {@link QuestRegistry#DEFAULTS}, in the order listed there (quest-id order).
 */
final class ClassicSagaDefaults {

    static final String PASTA = "quests/saga_classic/";

    private ClassicSagaDefaults() {
    }

    /** Each Classic quest file name with its JSON, in saga order. A file that does not read is left out. */
    static Map<String, JsonObject> definitions() {
        Map<String, JsonObject> arquivos = new LinkedHashMap<>();
        ClassLoader loader = ClassicSagaDefaults.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(QuestRegistry.DEFAULTS)) {
            if (in == null) return arquivos;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.startsWith(PASTA) || !line.endsWith(".json")) continue;
                JsonObject quest = read(loader, "data/dragonminez/" + line);
                if (quest != null) arquivos.put(line.substring(PASTA.length()), quest);
            }
        } catch (IOException e) {
            LogUtil.error(Env.SERVER, "Could not read {}", QuestRegistry.DEFAULTS, e);
        }
        return arquivos;
    }

    private static JsonObject read(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                LogUtil.warn(Env.SERVER, "Missing default quest file {}", resource);
                return null;
            }
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(Env.SERVER, "Could not read {}: {}", resource, e.getMessage());
            return null;
        }
    }
}
