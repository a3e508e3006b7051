// Replacement for the core mod's API: notices (toasts) shown to a player by name.
package com.dbchampions.core.api;

import com.dbchampions.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A notice is a JSON object ({@code id, title, body, icon, severity, seconds}) or a bare
 * translation key. It reaches the online player of that name as a system message: the title,
 * then the body.
 */
public final class ChampionsNoticeApi {
	private ChampionsNoticeApi() {
	}

	public static ResultCode show(String playerName, String notice) {
		if (playerName == null || notice == null || notice.isBlank()) return ResultCode.INVALID;
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		if (core == null) return ResultCode.PROVIDER_UNAVAILABLE;
		ServerPlayer player = core.server().m_6846_().m_11255_(playerName);
		if (player == null) return ResultCode.NOT_FOUND;
		Component text;
		String trimmed = notice.trim();
		if (trimmed.startsWith("{")) {
			JsonObject o;
			try {
				o = JsonParser.parseString(trimmed).getAsJsonObject();
			} catch (RuntimeException bad) {
				return ResultCode.INVALID;
			}
			String title = o.has("title") ? o.get("title").getAsString() : "";
			String body = o.has("body") ? o.get("body").getAsString() : "";
			if (title.isEmpty() && body.isEmpty()) return ResultCode.INVALID;
			text = Component.m_237113_(title.isEmpty() ? body : body.isEmpty() ? title : title + "\n" + body);
		} else {
			text = Component.m_237115_(trimmed);
		}
		player.m_213846_(text);
		return ResultCode.SUCCESS;
	}
}
