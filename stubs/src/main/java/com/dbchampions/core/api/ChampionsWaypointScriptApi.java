// Replacement for the core mod's API: waypoints set from script JSON by player name.
package com.dbchampions.core.api;

import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.api.waypoint.WaypointOptions;
import com.dbchampions.core.api.waypoint.WaypointPresentation;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The JSON holds {@code id} ("namespace:path"), {@code x, y, z}, and optionally {@code title,
 * subtitle} (translation keys), {@code icon, color, opacity, beamHeight, arrivalRadius,
 * maxDistance, pulse, throughWalls, priority, focused, lifetimeTicks}. The waypoint is placed in
 * the player's current dimension.
 */
public final class ChampionsWaypointScriptApi {
	private ChampionsWaypointScriptApi() {
	}

	private static ServerPlayer player(String name) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		return core == null || name == null ? null : core.server().m_6846_().m_11255_(name);
	}

	public static ResultCode show(String playerName, String json) {
		ServerPlayer player = player(playerName);
		if (player == null) return ResultCode.NOT_FOUND;
		JsonObject o;
		ResourceLocation id;
		try {
			o = JsonParser.parseString(json).getAsJsonObject();
			id = ResourceLocation.m_135820_(o.get("id").getAsString());
		} catch (RuntimeException bad) {
			return ResultCode.INVALID;
		}
		if (id == null || !o.has("x") || !o.has("y") || !o.has("z")) return ResultCode.INVALID;
		WaypointOptions options = new WaypointOptions(
				o.has("color") ? o.get("color").getAsInt() : 0xFFFFFFFF,
				o.has("opacity") ? o.get("opacity").getAsFloat() : 1.0F,
				o.has("beamHeight") ? o.get("beamHeight").getAsFloat() : 0.0F,
				o.has("arrivalRadius") ? o.get("arrivalRadius").getAsFloat() : 1.0F,
				o.has("maxDistance") ? o.get("maxDistance").getAsDouble() : 100_000.0,
				o.has("pulse") && o.get("pulse").getAsBoolean(),
				o.has("title"),
				!o.has("throughWalls") || o.get("throughWalls").getAsBoolean(),
				true);
		WaypointPresentation presentation = new WaypointPresentation(
				o.has("subtitle") ? Component.m_237115_(o.get("subtitle").getAsString()) : Component.m_237119_(),
				o.has("icon") ? o.get("icon").getAsString() : "minecraft:compass", 0.0, null,
				o.has("priority") ? o.get("priority").getAsInt() : 0,
				o.has("focused") && o.get("focused").getAsBoolean(),
				o.has("lifetimeTicks") ? o.get("lifetimeTicks").getAsInt() : 0);
		ChampionsWaypointApi.show(player, id, new Waypoint(player.m_9236_().m_46472_(),
				new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()),
				o.has("title") ? Component.m_237115_(o.get("title").getAsString()) : Component.m_237119_(),
				options, presentation));
		return ResultCode.SUCCESS;
	}

	public static ResultCode remove(String playerName, String id) {
		ServerPlayer player = player(playerName);
		ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
		if (player == null || rl == null) return ResultCode.NOT_FOUND;
		return ChampionsWaypointApi.removeIfShown(player, rl) ? ResultCode.SUCCESS : ResultCode.NOT_FOUND;
	}
}
