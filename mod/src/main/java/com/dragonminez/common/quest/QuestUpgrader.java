package com.dragonminez.common.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the default quest files the mod generates. A file already on disk is kept as it is (it
 * may have been edited by hand); only a file that no longer parses is replaced by the default.
 */
final class QuestUpgrader {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

    private QuestUpgrader() {
    }

    /**
     * Writes {@code json} to {@code file} when the file is missing or unreadable. {@code root} is the
     * world's dragonminez folder, used in the log.
     */
    static void upgradeOrWrite(Path root, Path file, JsonObject json) throws IOException {
        if (Files.exists(file) && read(file) != null) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        LogUtil.debug(Env.SERVER, "Wrote default quest file {} under {}", file.getFileName(), root);
    }

    /** Whether the file on disk holds something other than the default. */
    static boolean difereDoPadrao(Path file, JsonObject json) {
        JsonElement onDisk = read(file);
        return onDisk == null || !onDisk.equals(json);
    }

    private static JsonElement read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
