// Replacement for the core mod's API: the cosmetics model (catalogue, items, selections, loadouts) as values.
package com.dbchampions.core.cosmetics.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Cosmetics {
	private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");

	private Cosmetics() {
	}

	/** Checks an id (lower case, digits, "_", "-", ".", an optional namespace); a bad one throws. */
	public static String id(String id) {
		if (id == null || !ID.matcher(id).matches()) throw new IllegalArgumentException("invalid_id: " + id);
		return id;
	}

	public record Category(String id, String name, boolean enabled) {
	}

	/** An item of the catalogue; {@code assets} are the provider's own keys (kind, texture, awSkin...). */
	public record Item(String id, String name, String categoryId, String provider, String description, boolean enabled,
			boolean tintable, String permission, List<String> occupiedSlots, Map<String, String> assets) {
	}

	/** What a category wears: the item, its tint ("#RRGGBB" or null) and whether it shows. */
	public record Selection(String itemId, String tint, boolean visible) {
	}

	/** The selections by category id. */
	public record Loadout(Map<String, Selection> equipment) {
		public static final Loadout EMPTY = new Loadout(Map.of());
	}

	public record Catalog(Map<String, Category> categories, Map<String, Item> items) {
	}

	/** A player's owned items and loadout. */
	public record State(Set<String> owned, Loadout loadout) {
	}

	public record ProviderStatus(boolean available, String reason) {
	}
}
