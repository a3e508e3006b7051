// Replacement for the core mod's API: the script-style cosmetics calls (ids and JSON as text), over the service.
package com.dbchampions.core.api;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.server.CosmeticService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each call answers true on success; otherwise {@link #lastError()} tells why (reset to "" by a
 * success). Players are named by their UUID as text.
 */
public final class ChampionsCosmeticsScriptApi {
	private static volatile String lastError = "";

	private ChampionsCosmeticsScriptApi() {
	}

	public static String lastError() {
		return lastError;
	}

	private static boolean result(String error) {
		lastError = error == null ? "" : error;
		return error == null;
	}

	private static UUID player(String uuid) {
		try {
			return uuid == null ? null : UUID.fromString(uuid);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean has(String uuid, String itemId) {
		UUID p = player(uuid);
		if (p == null) return result("invalid_player");
		return CosmeticService.INSTANCE.owns(p, itemId) ? result(null) : result("not_owned");
	}

	public static boolean give(String uuid, String itemId) {
		UUID p = player(uuid);
		return result(p == null ? "invalid_player" : CosmeticService.INSTANCE.give(p, itemId));
	}

	public static boolean revoke(String uuid, String itemId) {
		UUID p = player(uuid);
		return result(p == null ? "invalid_player" : CosmeticService.INSTANCE.revoke(p, itemId));
	}

	public static boolean equip(String uuid, String categoryId, String itemId) {
		UUID p = player(uuid);
		return result(p == null ? "invalid_player" : CosmeticService.INSTANCE.equip(p, categoryId, itemId));
	}

	/** A category as JSON: id, name (default the id), enabled (default true). */
	public static boolean upsertCategory(String json) {
		try {
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			String id = o.get("id").getAsString();
			return result(CosmeticService.INSTANCE.upsertCategory(new Cosmetics.Category(id, string(o, "name", id),
					bool(o, "enabled", true))));
		} catch (RuntimeException e) {
			return result("invalid_json: " + e.getMessage());
		}
	}

	/**
	 * An item as JSON: id, name, categoryId, provider (default the built-in one), description,
	 * enabled (default true), tintable, permission, occupiedSlots (array) and assets (object; values
	 * kept as text).
	 */
	public static boolean upsertItem(String json) {
		try {
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			String id = o.get("id").getAsString();
			List<String> slots = new ArrayList<>();
			if (o.has("occupiedSlots")) for (JsonElement e : o.getAsJsonArray("occupiedSlots")) slots.add(e.getAsString());
			Map<String, String> assets = new LinkedHashMap<>();
			if (o.has("assets")) {
				for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("assets").entrySet()) {
					JsonElement v = e.getValue();
					assets.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
			}
			return result(CosmeticService.INSTANCE.upsertItem(new Cosmetics.Item(id, string(o, "name", id),
					string(o, "categoryId", ""), string(o, "provider", CosmeticService.NATIVE), string(o, "description", ""),
					bool(o, "enabled", true), bool(o, "tintable", false), string(o, "permission", ""), List.copyOf(slots),
					Map.copyOf(assets))));
		} catch (RuntimeException e) {
			return result("invalid_json: " + e.getMessage());
		}
	}

	private static String string(JsonObject o, String key, String otherwise) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : otherwise;
	}

	private static boolean bool(JsonObject o, String key, boolean otherwise) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : otherwise;
	}
}
