/*
 * Adds a default Bulma NPC placement, tied to the goku_house structure, to a JSON array of
 * placements in place. It skips this when the array already has an entry with the same id or an
 * enabled bulma entry. Elements that are not objects are ignored.
 */
package com.dragonminez.server.world.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Append builtin Daima NPC placements into a loaded npc-placements list.
 */
public final class DaimaNpcDefaults {

	private DaimaNpcDefaults() {
	}

	/** Adds an enabled Bulma NPC placement at the Goku house structure unless one is already present. */
	public static void appendMissing(JsonArray placements) {
		for (JsonElement element : placements) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject o = element.getAsJsonObject();
			if (o.has("id") && "npc_bulma_daima".equals(o.get("id").getAsString())) {
				return;
			}
			// A bulma entry with no "enabled" key counts as enabled. An entry with enabled set to
			// false does not block the default.
			if (o.has("npc_id") && "bulma".equals(o.get("npc_id").getAsString())
					&& (!o.has("enabled") || o.get("enabled").getAsBoolean())) {
				return;
			}
		}

		JsonObject o = new JsonObject();
		o.addProperty("id", "npc_bulma_daima");
		o.addProperty("entity", "dragonminez:quest_npc");
		o.addProperty("npc_id", "bulma");
		o.addProperty("model", "saga_bulma");
		o.addProperty("texture", "saga_bulma");
		o.addProperty("dimension", "minecraft:overworld");
		o.addProperty("structure", "goku_house");
		o.addProperty("x", 5.0);
		o.addProperty("y", 0.0);
		o.addProperty("z", 5.0);
		o.addProperty("yaw", 225.0);
		o.addProperty("pitch", 0.0);
		o.addProperty("surface", true);
		o.addProperty("relative_to_spawn", false);
		o.addProperty("enabled", true);
		o.addProperty("override", false);
		// The default goes at the end of the caller's array, so earlier entries keep their
		// positions.
		placements.add(o);
	}
}
