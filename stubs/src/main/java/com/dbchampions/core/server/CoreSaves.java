// Replacement for the core mod's API: what the core keeps between runs, one JSON file per store under ./world/championscore/.
package com.dbchampions.core.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Each store gives its state as JSON when the server stops and takes it back when the next one
 * is about to start; a world without the file starts the store empty ({@code load(null)}).
 */
public final class CoreSaves {
	private static final Logger LOG = LogUtils.getLogger();
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	public interface Store {
		JsonElement save();

		/** {@code saved} is null for a world that has saved nothing yet. */
		void load(JsonElement saved);
	}

	private static final Map<String, Store> STORES = new LinkedHashMap<>();

	private CoreSaves() {
	}

	public static synchronized void register(String name, Store store) {
		STORES.put(name, store);
	}

	public static Path dir() {
		return Paths.get("world", "championscore");
	}

	public static synchronized void loadAll() {
		for (Map.Entry<String, Store> e : STORES.entrySet()) {
			Path file = dir().resolve(e.getKey() + ".json");
			try {
				e.getValue().load(Files.isRegularFile(file)
						? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)) : null);
			} catch (IOException | RuntimeException failed) {
				LOG.error("[ChampionsCore] could not read {}: {}", file, failed.toString());
			}
		}
	}

	public static synchronized void saveAll() {
		for (Map.Entry<String, Store> e : STORES.entrySet()) {
			Path file = dir().resolve(e.getKey() + ".json");
			try {
				Files.createDirectories(file.getParent());
				Files.writeString(file, GSON.toJson(e.getValue().save()), StandardCharsets.UTF_8);
			} catch (IOException | RuntimeException failed) {
				LOG.error("[ChampionsCore] could not write {}: {}", file, failed.toString());
			}
		}
	}
}
