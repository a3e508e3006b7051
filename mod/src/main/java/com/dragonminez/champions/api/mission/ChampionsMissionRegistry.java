/*
 * Keeps the shared catalogue of mission categories and mission definitions in two
 * insertion-ordered maps, guarded by the class lock on every public accessor. Ids are trimmed and
 * lowercased on entry. Mission ids must look like "namespace:path", and category ids must be a
 * single plain token. A mission moves through begin, which creates it or reopens it unpublished,
 * and then publish, which needs at least one objective. Readers get copies or filtered lists of
 * the maps rather than the maps themselves.
 */
package com.dragonminez.champions.api.mission;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ChampionsMissionRegistry {
	/**
	 * LinkedHashMap keeps registration order, so categories() lists the built-in ones first, in
	 * the order the static block adds them.
	 */
	private static final Map<String, MissionCategory> CATEGORIES = new LinkedHashMap<>();
	private static final Map<String, MissionDefinition> MISSIONS = new LinkedHashMap<>();

	static {
		// These seven built-in categories exist as soon as the class loads, before any API call.
		registerCategory("saga");
		registerCategory("side");
		registerCategory("daily");
		registerCategory("weekly");
		registerCategory("monthly");
		registerCategory("goals");
		registerCategory("events");
	}

	private ChampionsMissionRegistry() {}

	public static synchronized MissionCategory registerCategory(String id) {
		String normalized = normalizeCategory(id);
		// computeIfAbsent returns the existing instance, so registering a category twice keeps its
		// text and reset time.
		return CATEGORIES.computeIfAbsent(normalized, MissionCategory::new);
	}

	public static synchronized MissionCategory category(String id) {
		// Lookups only trim and lowercase without validating, so an invalid id simply finds
		// nothing instead of throwing.
		return id == null ? null : CATEGORIES.get(id.trim().toLowerCase(Locale.ROOT));
	}

	public static synchronized MissionDefinition begin(String id, String category) {
		String normalized = normalize(id, 96, "mission");
		// A new mission defaults to the "events" category when none is given. An existing mission
		// keeps its objectives and text, and only its category may change.
		MissionDefinition definition = MISSIONS.computeIfAbsent(normalized, key -> new MissionDefinition(key, category == null ? "events" : category));
		if (category != null && !category.isBlank()) definition.setCategory(category);
		registerCategory(definition.category());
		// Beginning again always unpublishes the mission, so it drops out of publishedMissions()
		// until publish is called again.
		definition.setPublished(false);
		return definition;
	}

	public static synchronized MissionDefinition get(String id) {
		return id == null ? null : MISSIONS.get(id.trim().toLowerCase(Locale.ROOT));
	}

	public static synchronized void publish(String id) {
		MissionDefinition definition = require(id);
		if (definition.objectives().isEmpty()) throw new IllegalStateException("A mission needs at least one objective");
		definition.setPublished(true);
	}

	public static synchronized void unregister(String id) {
		if (id != null) MISSIONS.remove(id.trim().toLowerCase(Locale.ROOT));
	}

	public static synchronized Collection<MissionCategory> categories() {
		// This is a read-only copy, like missionMap().
		return List.copyOf(CATEGORIES.values());
	}

	public static synchronized Collection<MissionDefinition> publishedMissions() {
		// Stream.toList gives an unmodifiable list, taken under the lock as a copy of the current
		// published set.
		return MISSIONS.values().stream().filter(MissionDefinition::published).toList();
	}

	public static synchronized Map<String, MissionDefinition> missionMap() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(MISSIONS));
	}

	/**
	 * For example, " Champions:Daily_Duelist " becomes "champions:daily_duelist", while
	 * "daily_duelist" is rejected because it has no colon. Exactly one colon is allowed, and the
	 * result may hold at most max characters.
	 */
	public static String normalize(String id, int max, String kind) {
		if (id == null) throw new IllegalArgumentException(kind + " id cannot be null");
		String value = id.trim().toLowerCase(Locale.ROOT);
		if (value.isEmpty() || value.length() > max || !value.matches("[a-z0-9_.-]+:[a-z0-9_.-]+"))
			throw new IllegalArgumentException(kind + " id must be namespaced (example: champions:daily_duelist)");
		return value;
	}

	private static String normalizeCategory(String id) {
		if (id == null) throw new IllegalArgumentException("category id cannot be null");
		String value = id.trim().toLowerCase(Locale.ROOT);
		// Category ids may not contain a colon, unlike mission ids, and are limited to 48
		// characters.
		if (value.isEmpty() || value.length() > 48 || !value.matches("[a-z0-9_.-]+"))
			throw new IllegalArgumentException("category id contains invalid characters");
		return value;
	}

	private static MissionDefinition require(String id) {
		MissionDefinition value = get(id);
		if (value == null) throw new IllegalArgumentException("Unknown mission: " + id);
		return value;
	}
}
