// Replacement for the core mod's API: player corpses and ghosts of the death system.
package com.dbchampions.core.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * While enabled, a player who dies leaves a corpse where they fell and is a ghost until their
 * corpses are gone. The core adds the death listener to the Forge bus when it is constructed.
 */
public final class ChampionsDeathApi {
	private record Corpse(UUID id, UUID owner, String dimension, double x, double y, double z, long at) {
	}

	private static final Map<UUID, Corpse> CORPSES = new LinkedHashMap<>();
	private static volatile boolean enabled = true;

	private ChampionsDeathApi() {
	}

	public static void listen() {
		MinecraftForge.EVENT_BUS.addListener(ChampionsDeathApi::onDeath);
	}

	private static void onDeath(LivingDeathEvent event) {
		if (!enabled || !(event.getEntity() instanceof ServerPlayer p)) return;
		Corpse c = new Corpse(UUID.randomUUID(), p.m_20148_(), p.m_9236_().m_46472_().m_135782_().toString(),
				p.m_20185_(), p.m_20186_(), p.m_20189_(), System.currentTimeMillis());
		synchronized (CORPSES) {
			CORPSES.put(c.id(), c);
		}
	}

	public static boolean enabled() {
		return enabled;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/** The player's corpses: {"id","owner","dimension","x","y","z","at"} each. */
	public static JsonArray corpses(UUID owner) {
		JsonArray out = new JsonArray();
		synchronized (CORPSES) {
			for (Corpse c : CORPSES.values()) {
				if (!c.owner().equals(owner)) continue;
				JsonObject o = new JsonObject();
				o.addProperty("id", c.id().toString());
				o.addProperty("owner", c.owner().toString());
				o.addProperty("dimension", c.dimension());
				o.addProperty("x", c.x());
				o.addProperty("y", c.y());
				o.addProperty("z", c.z());
				o.addProperty("at", c.at());
				out.add(o);
			}
		}
		return out;
	}

	/** Removes a corpse; {@code revive} true also counts as the owner recovering it. */
	public static boolean removeCorpse(UUID id, boolean revive) {
		synchronized (CORPSES) {
			return id != null && CORPSES.remove(id) != null;
		}
	}

	public static boolean isGhost(UUID player) {
		synchronized (CORPSES) {
			return enabled && CORPSES.values().stream().anyMatch(c -> c.owner().equals(player));
		}
	}
}
