package com.dragonminez.common.stats.character;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Named cooldowns in ticks. Each tick takes one tick off every cooldown; a cooldown that reaches
 * zero is gone. The length a cooldown was started with is kept as its maximum.
 */
public class Cooldowns {
	private static final String MAXIMUMS = "Maximums";
	/** The cooldown that runs while the character flies by the Saiyan flight. */
	public static final String SAIYAN_FLIGHT = "SaiyanFlight";

	/** Ticks left and the length the cooldown was started with. */
	public record State(int remaining, int maximum) {
	}

	private final Map<String, Integer> cooldowns = new LinkedHashMap<>();
	private final Map<String, Integer> maximums = new LinkedHashMap<>();
	private final Map<String, Integer> view = Collections.unmodifiableMap(cooldowns);

	/** Cooldowns the Champions systems start, all named with the "Champions" prefix. */
	public static boolean isChampionsCooldown(String key) {
		return key != null && key.startsWith("Champions");
	}

	public boolean hasCooldown(String key) {
		return getCooldown(key) > 0;
	}

	public boolean isHasSaiyanFlight() {
		return hasCooldown(SAIYAN_FLIGHT);
	}

	/** Ticks left, or 0 when the cooldown is not running. */
	public int getCooldown(String key) {
		Integer left = key == null ? null : cooldowns.get(key);
		return left == null ? 0 : left;
	}

	/** Starts (or restarts) a cooldown; zero or less removes it. */
	public void setCooldown(String key, int ticks) {
		if (key == null) return;
		if (ticks <= 0) {
			removeCooldown(key);
			return;
		}
		cooldowns.put(key, ticks);
		maximums.put(key, ticks);
	}

	/** Adds ticks to a running cooldown, or starts it. */
	public void addCooldown(String key, int ticks) {
		if (key == null || ticks <= 0) return;
		long total = (long) getCooldown(key) + ticks;
		int value = (int) Math.min(Integer.MAX_VALUE, total);
		cooldowns.put(key, value);
		maximums.merge(key, value, Math::max);
	}

	public void removeCooldown(String key) {
		if (key == null) return;
		cooldowns.remove(key);
		maximums.remove(key);
	}

	/** A copy of the running cooldowns, safe to change while iterating. */
	public Map<String, Integer> getAllCooldowns() {
		return new LinkedHashMap<>(cooldowns);
	}

	/** A read-only live view of the running cooldowns. */
	public Map<String, Integer> activeCooldownsView() {
		return view;
	}

	public State getStateExact(String key) {
		int remaining = getCooldown(key);
		return new State(remaining, Math.max(remaining, maximums.getOrDefault(key, 0)));
	}

	/** One tick passes. Returns whether any cooldown ended. */
	public boolean tick() {
		boolean ended = false;
		var it = cooldowns.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Integer> entry = it.next();
			int left = entry.getValue() - 1;
			if (left <= 0) {
				it.remove();
				maximums.remove(entry.getKey());
				ended = true;
			} else {
				entry.setValue(left);
			}
		}
		return ended;
	}

	public void clear() {
		cooldowns.clear();
		maximums.clear();
	}

	/** Each running cooldown as an int under its name, and their lengths under "Maximums". */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		cooldowns.forEach(tag::m_128405_);
		CompoundTag max = new CompoundTag();
		maximums.forEach(max::m_128405_);
		tag.m_128365_(MAXIMUMS, max);
		return tag;
	}

	public void load(CompoundTag tag) {
		clear();
		if (tag == null) return;
		CompoundTag max = tag.m_128469_(MAXIMUMS);
		for (String key : tag.m_128431_()) {
			if (MAXIMUMS.equals(key) || !tag.m_128425_(key, 99)) continue;
			int left = tag.m_128451_(key);
			if (left <= 0) continue;
			cooldowns.put(key, left);
			maximums.put(key, Math.max(left, max.m_128451_(key)));
		}
	}
}
