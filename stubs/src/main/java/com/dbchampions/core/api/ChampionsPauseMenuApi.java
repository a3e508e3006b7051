// Replacement for the core mod's API: entries other mods add to the pause (ESC) menu.
package com.dbchampions.core.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * An entry is a JSON object with at least {@code id}, {@code title} and an {@code action} of
 * type "command" whose value starts with "/". Contributing the same id again replaces it.
 */
public final class ChampionsPauseMenuApi {
	private static final Map<String, JsonObject> ENTRIES = new LinkedHashMap<>();
	private static final Map<String, String> BADGES = new LinkedHashMap<>();

	private ChampionsPauseMenuApi() {
	}

	/** Why the entry would be refused; "" when it is accepted. */
	public static String diagnoseContribution(String json) {
		JsonObject o;
		try {
			o = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException | Error bad) {
			return "json: not an object";
		}
		if (!o.has("id") || o.get("id").getAsString().isBlank()) return "id: missing";
		if (!o.has("title") || o.get("title").getAsString().isBlank()) return "title: missing";
		if (!o.has("action") || !o.get("action").isJsonObject()) return "action: missing";
		JsonObject a = o.getAsJsonObject("action");
		if (!"command".equals(a.has("type") ? a.get("type").getAsString() : "")) return "action.type: not command";
		if (!a.has("value") || !a.get("value").getAsString().startsWith("/")) return "action.value: not a command";
		return "";
	}

	public static synchronized ResultCode contribute(String json) {
		if (json == null) return ResultCode.INVALID;
		if (!diagnoseContribution(json).isEmpty()) return ResultCode.INVALID;
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		ENTRIES.put(o.get("id").getAsString(), o);
		return ResultCode.SUCCESS;
	}

	public static synchronized boolean withdraw(String id) {
		BADGES.remove(id);
		return ENTRIES.remove(id) != null;
	}

	/** A short badge text on the player's entry; empty text clears it. */
	public static synchronized ResultCode setBadge(ServerPlayer player, String id, String badge) {
		if (player == null || !ENTRIES.containsKey(id)) return ResultCode.NOT_FOUND;
		String key = player.m_20148_() + "|" + id;
		if (badge == null || badge.isEmpty()) BADGES.remove(key);
		else BADGES.put(key, badge);
		return ResultCode.SUCCESS;
	}
}
