// Replacement for the core mod's API: which equipped cosmetics a player shows, in the order they are drawn.
package com.dbchampions.core.cosmetics.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CosmeticRenderHooks {
	/** A shown cosmetic: its category, the catalogue item and the selection. */
	public record RenderEntry(String categoryId, Cosmetics.Item item, Cosmetics.Selection selection) {
	}

	private CosmeticRenderHooks() {
	}

	/**
	 * The visible selections of the appearance whose item is in the catalogue and enabled, in
	 * category order of the catalogue; {@code kind} (the item's "kind" asset) narrows them, null
	 * keeps all.
	 */
	public static List<RenderEntry> visible(String kind, Cosmetics.Catalog catalog, Cosmetics.State appearance) {
		List<RenderEntry> out = new ArrayList<>();
		if (catalog == null || appearance == null) return out;
		Map<String, Cosmetics.Selection> equipment = appearance.loadout().equipment();
		List<String> order = new ArrayList<>(catalog.categories().keySet());
		for (String category : equipment.keySet()) if (!order.contains(category)) order.add(category);
		for (String category : order) {
			Cosmetics.Selection s = equipment.get(category);
			if (s == null || !s.visible()) continue;
			Cosmetics.Item item = catalog.items().get(s.itemId());
			if (item == null || !item.enabled()) continue;
			if (kind != null && !kind.equals(item.assets().get("kind"))) continue;
			out.add(new RenderEntry(category, item, s));
		}
		return out;
	}
}
