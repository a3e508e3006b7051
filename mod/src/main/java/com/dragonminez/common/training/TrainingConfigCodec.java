/*
 * Converts a training configuration to and from JSON with Gson, with a 16,384-character bound in
 * both directions so that anything encode accepts can also be decoded. Decoding parses to a tree
 * first, requires a JSON object, maps it, and then checks that each game id in TrainingGame.IDS
 * has a settings section.
 */
package com.dragonminez.common.training;

import com.dragonminez.common.config.TrainingConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class TrainingConfigCodec {
    private static final Gson JSON = new Gson();
    private TrainingConfigCodec() {}
    public static String encode(TrainingConfig config) {
        if (config == null) throw new IllegalArgumentException("Missing training configuration");
        String encoded = JSON.toJson(config);
        if (encoded.length() > 16_384) throw new IllegalArgumentException("Training configuration exceeds packet limit");
        return encoded;
    }

    public static TrainingConfig decode(String json) {
        if (json == null || json.length() > 16_384) throw new IllegalArgumentException("Invalid training configuration size");
        JsonElement tree = JsonParser.parseString(json);
        if (!tree.isJsonObject()) throw new IllegalArgumentException("Training configuration must be an object");
        TrainingConfig value = JSON.fromJson(tree, TrainingConfig.class);
        // A null section for any id fails here, rather than later when a game with that id reads
        // its settings.
        for (String id : TrainingGame.IDS) if (value.getSettings(id) == null) {
            throw new IllegalArgumentException("Missing training section: " + id);
        }
        return value;
    }
}
