// Replacement for the core mod's API: one corner chip of the pause menu.
package com.dbchampions.core.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record ChampionsCantoChip(String id, int ordem, String icone, String estado, double fracao, int cor,
		List<String> dica, String comando, int contador) {

	/** Reads a chip from its JSON; null when the id is missing. */
	public static ChampionsCantoChip fromJson(JsonObject o) {
		if (o == null || !o.has("id") || o.get("id").getAsString().isBlank()) return null;
		List<String> dica = new ArrayList<>();
		if (o.has("dica") && o.get("dica").isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray("dica")) dica.add(e.getAsString());
		}
		int cor = 0xFFFFFFFF;
		if (o.has("cor")) {
			JsonElement c = o.get("cor");
			String s = c.getAsString();
			cor = s.startsWith("#") ? 0xFF000000 | Integer.parseUnsignedInt(s.substring(1), 16) : c.getAsInt();
		}
		return new ChampionsCantoChip(o.get("id").getAsString(),
				o.has("ordem") ? o.get("ordem").getAsInt() : 50,
				o.has("icone") ? o.get("icone").getAsString() : "",
				o.has("estado") ? o.get("estado").getAsString() : "ativo",
				o.has("fracao") ? o.get("fracao").getAsDouble() : 0.0,
				cor, List.copyOf(dica),
				o.has("comando") ? o.get("comando").getAsString() : "",
				o.has("contador") ? o.get("contador").getAsInt() : 0);
	}
}
