/*
 * Loads a fixed list of item definitions from a JSON resource bundled with the mod and groups them
 * by category. Both lists are built once during class initialization, and any fault in the
 * resource makes that initialization fail with an IllegalStateException. Lists are immutable and
 * keep the file's entry order.
 */
package com.dragonminez.champions.item;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ChampionsVisualItemCatalog {
	/**
	 * The resource must contain exactly this many entries, or loading fails.
	 */
	public static final int EXPECTED_COUNT = 890;
	private static final String RESOURCE = "/META-INF/champions/visual-items.json";
	/**
	 * Must stay above BY_CATEGORY: static fields initialize in textual order, and group reads
	 * ENTRIES.
	 */
	private static final List<Definition> ENTRIES = load();
	private static final Map<Category, List<Definition>> BY_CATEGORY = group(ENTRIES);

	private ChampionsVisualItemCatalog() {}

	public enum Category {
		GEMS_FRAGMENTS,
		MENUS,
		EVENTS,
		ARMORS,
		MISC,
		RUPTURAS,
		SOULS
	}

	public record Definition(String id, String legacyId, String texture, Category category) {}

	public static List<Definition> entries() {
		return ENTRIES;
	}

	public static List<Definition> entries(Category category) {
		return BY_CATEGORY.getOrDefault(category, List.of());
	}

	private static List<Definition> load() {
		try (InputStream input = ChampionsVisualItemCatalog.class.getResourceAsStream(RESOURCE)) {
			// A missing resource throws at once, without reaching the parser.
			if (input == null) throw new IllegalStateException("Missing visual item catalog " + RESOURCE);
			CatalogFile file = new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), CatalogFile.class);
			if (file == null || file.items == null || file.items.size() != EXPECTED_COUNT) {
				throw new IllegalStateException("Visual item catalog must contain exactly " + EXPECTED_COUNT + " entries");
			}
			List<Definition> checked = new ArrayList<>(file.items.size());
			Set<String> ids = new HashSet<>();
			for (RawDefinition raw : file.items) {
				// Every field must be present; one null entry or field rejects the whole catalog.
				if (raw == null || raw.id == null || raw.legacyId == null || raw.texture == null || raw.category == null) {
					throw new IllegalStateException("Visual item catalog contains an incomplete entry");
				}
				// Both the id and the texture are checked as locations in the "dragonminez"
				// namespace; a null result from either rejects the entry.
				ResourceLocation id = ResourceLocation.m_135820_("dragonminez:" + raw.id);
				ResourceLocation texture = ResourceLocation.m_135820_("dragonminez:" + raw.texture);
				// HashSet.add returns false for an id already seen, which is how duplicates are
				// rejected.
				if (id == null || texture == null || !ids.add(raw.id)) {
					throw new IllegalStateException("Invalid or duplicate visual item id " + raw.id);
				}
				// The category is matched case-insensitively, so "souls" maps to SOULS. An unknown
				// name makes valueOf throw IllegalArgumentException, which the catch below wraps.
				Category category = Category.valueOf(raw.category.toUpperCase(Locale.ROOT));
				checked.add(new Definition(raw.id, raw.legacyId, raw.texture, category));
			}
			return List.copyOf(checked);
		} catch (IOException | JsonParseException | IllegalArgumentException exception) {
			throw new IllegalStateException("Could not load Champions visual item catalog", exception);
		}
	}

	private static Map<Category, List<Definition>> group(List<Definition> entries) {
		Map<Category, List<Definition>> grouped = new EnumMap<>(Category.class);
		// Every category gets a list first, so a category with no entries maps to an empty list
		// rather than being absent.
		for (Category category : Category.values()) grouped.put(category, new ArrayList<>());
		for (Definition entry : entries) grouped.get(entry.category()).add(entry);
		grouped.replaceAll((ignored, values) -> List.copyOf(values));
		return Map.copyOf(grouped);
	}

	private static final class CatalogFile {
		List<RawDefinition> items;
	}

	private static final class RawDefinition {
		String id;
		String legacyId;
		String texture;
		String category;
	}
}
