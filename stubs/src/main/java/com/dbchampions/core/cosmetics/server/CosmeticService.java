// Replacement for the core mod's API: the cosmetics catalogue, who owns what and what each player wears.
package com.dbchampions.core.cosmetics.server;

import com.dbchampions.core.cosmetics.api.CosmeticProvider;
import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Items belong to an existing category and to a registered provider (the built-in
 * {@link #NATIVE} always is). A player wears, per category, one item they own; a change of loadout
 * goes through every provider (prepare, commit, save) and is undone when one fails. The effective
 * state leaves out selections whose item is gone, disabled or no longer owned, or whose provider
 * is unavailable for the player. An item with a permission is worn only by an online player who
 * holds it; without a permissions plugin, as here, a permission is held by operators (level 2).
 * Errors are short reason codes. Change listeners hear the player whose items or
 * loadout changed, or null when the catalogue changed.
 */
public final class CosmeticService {
	public static final CosmeticService INSTANCE = new CosmeticService();
	public static final String NATIVE = "champions:native";

	private final Map<String, Cosmetics.Category> categories = new LinkedHashMap<>();
	private final Map<String, Cosmetics.Item> items = new LinkedHashMap<>();
	private final Map<String, CosmeticProvider> providers = new LinkedHashMap<>();
	private final Map<UUID, Set<String>> owned = new HashMap<>();
	private final Map<UUID, Map<String, Cosmetics.Selection>> loadouts = new HashMap<>();
	private final List<Consumer<UUID>> listeners = new CopyOnWriteArrayList<>();

	private CosmeticService() {
	}

	private record Saved(Map<UUID, Set<String>> owned, Map<UUID, Map<String, Cosmetics.Selection>> loadouts) {
	}

	/** Who owns what and what each wears, saved under ./world/championscore/cosmetics.json. */
	public com.dbchampions.core.server.CoreSaves.Store store() {
		return new com.dbchampions.core.server.CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				synchronized (CosmeticService.this) {
					return com.dbchampions.core.server.CoreSaves.GSON.toJsonTree(new Saved(owned, loadouts));
				}
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				Saved s = saved == null ? null : com.dbchampions.core.server.CoreSaves.GSON.fromJson(saved, Saved.class);
				synchronized (CosmeticService.this) {
					owned.clear();
					loadouts.clear();
					if (s != null && s.owned() != null) s.owned().forEach((p, o) -> owned.put(p, new LinkedHashSet<>(o)));
					if (s != null && s.loadouts() != null) s.loadouts().forEach((p, l) -> loadouts.put(p, new LinkedHashMap<>(l)));
				}
			}
		};
	}

	public void onChange(Consumer<UUID> listener) {
		if (listener != null) listeners.add(listener);
	}

	private void changed(UUID player) {
		for (Consumer<UUID> l : listeners) l.accept(player);
	}

	public synchronized void registerProvider(CosmeticProvider provider) {
		providers.put(Cosmetics.id(provider.id()), provider);
	}

	public synchronized Cosmetics.Catalog catalog() {
		return new Cosmetics.Catalog(Map.copyOf(categories), Map.copyOf(items));
	}

	public synchronized Cosmetics.State state(UUID player) {
		return new Cosmetics.State(Set.copyOf(owned.getOrDefault(player, Set.of())),
				new Cosmetics.Loadout(Map.copyOf(loadouts.getOrDefault(player, Map.of()))));
	}

	public synchronized Cosmetics.State effectiveState(UUID player) {
		Set<String> mine = owned.getOrDefault(player, Set.of());
		Map<String, Cosmetics.Selection> out = new LinkedHashMap<>();
		for (Map.Entry<String, Cosmetics.Selection> e : loadouts.getOrDefault(player, Map.of()).entrySet()) {
			Cosmetics.Item item = items.get(e.getValue().itemId());
			Cosmetics.Category category = categories.get(e.getKey());
			if (item == null || !item.enabled() || category == null || !category.enabled() || !mine.contains(item.id()))
				continue;
			CosmeticProvider provider = providers.get(item.provider());
			if (provider != null && !provider.status(player).available()) continue;
			out.put(e.getKey(), e.getValue());
		}
		return new Cosmetics.State(Set.copyOf(mine), new Cosmetics.Loadout(Map.copyOf(out)));
	}

	/** Adds or replaces a category; null, or the reason it is refused. */
	public synchronized String upsertCategory(Cosmetics.Category category) {
		if (category == null) return "invalid_category";
		categories.put(Cosmetics.id(category.id()), category);
		changed(null);
		return null;
	}

	public synchronized String upsertItem(Cosmetics.Item item) {
		if (item == null) return "invalid_item";
		Cosmetics.id(item.id());
		if (!categories.containsKey(item.categoryId())) return "unknown_category";
		if (!NATIVE.equals(item.provider()) && !providers.containsKey(item.provider())) return "unknown_provider";
		items.put(item.id(), item);
		changed(null);
		return null;
	}

	public synchronized boolean owns(UUID player, String itemId) {
		return owned.getOrDefault(player, Set.of()).contains(itemId);
	}

	public synchronized String give(UUID player, String itemId) {
		if (!items.containsKey(itemId)) return "unknown_item";
		owned.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(itemId);
		changed(player);
		return null;
	}

	/** Takes an item back; a category wearing it is emptied first. */
	public synchronized String revoke(UUID player, String itemId) {
		if (!owns(player, itemId)) return "not_owned";
		Map<String, Cosmetics.Selection> after = new LinkedHashMap<>(loadouts.getOrDefault(player, Map.of()));
		if (after.values().removeIf(s -> itemId.equals(s.itemId()))) {
			String error = change(player, after);
			if (error != null) return error;
		}
		owned.get(player).remove(itemId);
		changed(player);
		return null;
	}

	/** Wears an owned item of the category, visible and untinted. */
	public synchronized String equip(UUID player, String categoryId, String itemId) {
		Cosmetics.Category category = categories.get(categoryId);
		if (category == null || !category.enabled()) return "unknown_category";
		Cosmetics.Item item = items.get(itemId);
		if (item == null) return "unknown_item";
		if (!item.enabled()) return "item_disabled";
		if (!categoryId.equals(item.categoryId())) return "wrong_category";
		if (!owns(player, itemId)) return "not_owned";
		if (item.permission() != null && !item.permission().isBlank()) {
			net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
			net.minecraft.server.level.ServerPlayer online = server == null ? null : server.m_6846_().m_11259_(player);
			if (online == null || !online.m_20310_(2)) return "no_permission";
		}
		Cosmetics.Selection selection = new Cosmetics.Selection(itemId, null, true);
		CosmeticProvider provider = providers.get(item.provider());
		if (provider != null) {
			Cosmetics.ProviderStatus status = provider.status(player);
			if (!status.available()) return status.reason();
			String refused = provider.validate(player, item, selection);
			if (refused != null) return refused;
		}
		Map<String, Cosmetics.Selection> after = new LinkedHashMap<>(loadouts.getOrDefault(player, Map.of()));
		after.put(categoryId, selection);
		return change(player, after);
	}

	private String change(UUID player, Map<String, Cosmetics.Selection> after) {
		Cosmetics.Catalog catalog = catalog();
		Cosmetics.Loadout before = state(player).loadout();
		Cosmetics.Loadout next = new Cosmetics.Loadout(Map.copyOf(after));
		List<CosmeticProvider.Prepared> done = new ArrayList<>();
		try {
			for (CosmeticProvider provider : providers.values()) {
				CosmeticProvider.Prepared prepared = provider.prepare(player, catalog, before, next);
				prepared.commit();
				done.add(prepared);
			}
		} catch (RuntimeException e) {
			for (int i = done.size() - 1; i >= 0; i--) done.get(i).rollback();
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
		loadouts.put(player, new LinkedHashMap<>(after));
		for (CosmeticProvider.Prepared prepared : done) prepared.afterSave();
		changed(player);
		return null;
	}
}
