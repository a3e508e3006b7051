// Replacement for the core mod's API: the clan warehouse, item counts per clan.
package com.dbchampions.core.server.clan;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/**
 * Keeps, per clan, a list of single-item templates with their counts, up to
 * 100000 items in all.
 */
public final class ClanStorage {
	public static final ClanStorage INSTANCE = new ClanStorage();
	private static final long CAPACITY = 100_000L;

	private final Map<UUID, Map<ItemStack, Long>> stored = new ConcurrentHashMap<>();

	private ClanStorage() {
	}

	public boolean enabled() {
		return true;
	}

	/** Puts {@code count} of the template in; returns how many did not fit. */
	public synchronized long insert(UUID clan, ItemStack template, long count, String source) {
		if (clan == null || template == null || count <= 0 || !enabled()) return Math.max(0L, count);
		Map<ItemStack, Long> items = stored.computeIfAbsent(clan, k -> new java.util.LinkedHashMap<>());
		long used = items.values().stream().mapToLong(Long::longValue).sum();
		long fits = Math.max(0L, Math.min(count, CAPACITY - used));
		if (fits > 0) {
			ItemStack key = null;
			for (ItemStack s : items.keySet()) {
				if (ItemStack.m_150942_(s, template)) key = s;
			}
			items.merge(key == null ? template : key, fits, Long::sum);
		}
		return count - fits;
	}
}
