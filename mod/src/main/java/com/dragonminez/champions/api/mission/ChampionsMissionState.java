/*
 * Holds one player's mission state: per-mission objective counters with a status, an ordered set
 * of up to four tracked ids, an optional focused id and a tracker visibility flag. Every public
 * method synchronizes on the instance. After any untrack, drop or terminal status change,
 * repairFocus keeps the focused id among the tracked ids. Apart from start, the lookups use the id
 * exactly as given, so callers must pass the normalized key. The state round-trips through NBT and
 * can be copied from another instance, where copying goes through snapshot so Progress objects are
 * not shared.
 */
package com.dragonminez.champions.api.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraftforge.common.util.INBTSerializable;

public final class ChampionsMissionState implements INBTSerializable<CompoundTag> {
	/**
	 * Both trackKey and deserializeNBT enforce this cap.
	 */
	public static final int MAX_TRACKED = 4;

	public enum Status { ACTIVE, COMPLETE, FAILED }

	private final Map<String, Progress> progress = new LinkedHashMap<>();
	private final LinkedHashSet<String> tracked = new LinkedHashSet<>();
	private boolean trackerVisible = true;
	private String focused = null;

	public synchronized void start(String id, int objectiveCount) {
		String key = ChampionsMissionRegistry.normalize(id, 96, "mission");
		// The objective count is clamped to 1..32, so 0 gives one slot and 40 gives 32.
		Progress value = progress.computeIfAbsent(key, ignored -> new Progress(Math.max(1, Math.min(32, objectiveCount))));
		// Restarting a completed or failed mission wipes its counters. Restarting an active one
		// keeps its progress and only adds missing slots.
		if (value.status != Status.ACTIVE) value.reset(Math.max(1, Math.min(32, objectiveCount)));
		value.status = Status.ACTIVE;
		value.ensureSize(Math.max(1, Math.min(32, objectiveCount)));
	}

	/**
	 * Unlike start, these lookups do not normalize the id, so "Champions:X" will not find
	 * "champions:x".
	 */
	public synchronized boolean contains(String id) { return id != null && progress.containsKey(id); }

	public synchronized Status status(String id) {
		Progress value = progress.get(id);
		return value == null ? null : value.status;
	}

	public synchronized int objectiveProgress(String id, int index) {
		Progress value = progress.get(id);
		return value == null ? 0 : value.get(index);
	}

	public synchronized int objectiveCount(String id) {
		Progress value = progress.get(id);
		return value == null ? 0 : value.values.size();
	}

	/**
	 * Returns -1 for an unknown mission or an index outside 0..31. Otherwise it returns the value
	 * actually stored after clamping.
	 */
	public synchronized int setProgress(String id, int index, int amount) {
		Progress value = progress.get(id);
		if (value == null) return -1;
		return value.set(index, amount);
	}

	public synchronized int addProgress(String id, int index, int amount) {
		Progress value = progress.get(id);
		if (value == null) return -1;
		// A slot past the current size reads as 0. For example, stored 5 with amount -10 is
		// clamped to 0, and the method returns 0.
		return value.set(index, value.get(index) + amount);
	}

	/**
	 * The mission is untracked even when no progress exists for the id.
	 */
	public synchronized void complete(String id) {
		Progress value = progress.get(id);
		if (value != null) value.status = Status.COMPLETE;
		untrackTerminal(id);
	}

	public synchronized void fail(String id) {
		Progress value = progress.get(id);
		if (value != null) value.status = Status.FAILED;
		untrackTerminal(id);
	}

	public synchronized boolean drop(String id) {
		// Dropping removes both the counters and the tracking entry, then moves focus if the
		// dropped id held it.
		boolean removed = progress.remove(id) != null;
		tracked.remove(id);
		repairFocus();
		return removed;
	}

	public synchronized boolean track(String id) {
		if (!progress.containsKey(id)) return false;
		return trackKey(id);
	}

	/**
	 * This skips the progress check that track performs, so ids without stored progress can be
	 * tracked. An id that is already tracked returns true even when all four slots are full.
	 */
	public synchronized boolean trackKey(String id) {
		if (tracked.contains(id)) return true;
		if (tracked.size() >= MAX_TRACKED) return false;
		tracked.add(id);
		return true;
	}

	public synchronized boolean untrack(String id) {
		boolean removed = tracked.remove(id);
		if (removed) repairFocus();
		return removed;
	}

	public synchronized List<String> tracked() { return List.copyOf(tracked); }
	public synchronized String focused() { return focused; }

	public synchronized boolean focus(String id) {
		if (id == null || !tracked.contains(id)) return false;
		focused = id;
		return true;
	}

	public synchronized void clearFocus() { focused = null; }

	private void untrackTerminal(String id) {
		if (id != null && tracked.remove(id)) repairFocus();
	}

	/**
	 * Focus falls back to the earliest tracked id in insertion order, or to null when nothing is
	 * tracked.
	 */
	private void repairFocus() {
		if (focused == null || !tracked.contains(focused))
			focused = tracked.stream().findFirst().orElse(null);
	}

	public synchronized Set<String> missionIds() { return Set.copyOf(progress.keySet()); }

	public synchronized Map<String, Progress> snapshot() {
		Map<String, Progress> copy = new LinkedHashMap<>();
		// Each Progress is copied, so callers and copyFrom never share mutable counters with this
		// state.
		progress.forEach((key, value) -> copy.put(key, new Progress(value)));
		return Collections.unmodifiableMap(copy);
	}

	public synchronized boolean isTrackerVisible() { return trackerVisible; }
	public synchronized void setTrackerVisible(boolean visible) { trackerVisible = visible; }

	/**
	 * With a null source, the state is left emptied but trackerVisible keeps its old value.
	 */
	public synchronized void copyFrom(ChampionsMissionState other) {
		progress.clear();
		tracked.clear();
		focused = null;
		if (other == null) return;
		progress.putAll(other.snapshot());
		tracked.addAll(other.tracked());
		focused = other.focused();
		trackerVisible = other.isTrackerVisible();
	}

	@Override
	public synchronized CompoundTag serializeNBT() {
		CompoundTag root = new CompoundTag();
		root.m_128379_("trackerVisible", trackerVisible);
		ListTag entries = new ListTag();
		for (Map.Entry<String, Progress> entry : progress.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("id", entry.getKey());
			entry.getValue().write(tag);
			entries.add(tag);
		}
		root.m_128365_("missions", entries);
		ListTag trackedTag = new ListTag();
		tracked.forEach(id -> trackedTag.add(StringTag.m_129297_(id)));
		root.m_128365_("tracked", trackedTag);
		// Focus is written only when it is still tracked, so a stale focus never reaches saved
		// data.
		if (focused != null && tracked.contains(focused)) root.m_128359_("focused", focused);
		return root;
	}

	@Override
	public synchronized void deserializeNBT(CompoundTag root) {
		progress.clear();
		tracked.clear();
		focused = null;
		if (root == null) return;
		// An absent key means the tracker is visible, matching the field's default.
		trackerVisible = !root.m_128441_("trackerVisible") || root.m_128471_("trackerVisible");
		// 10 = compound tag type
		ListTag entries = root.m_128437_("missions", 10);
		for (int i = 0; i < entries.size(); i++) {
			CompoundTag tag = entries.m_128728_(i);
			String id = tag.m_128461_("id");
			try {
				// An entry whose id fails normalization is skipped silently. If the same id
				// appears twice, the later entry wins.
				id = ChampionsMissionRegistry.normalize(id, 96, "mission");
				progress.put(id, Progress.read(tag));
			} catch (IllegalArgumentException ignored) { }
		}
		// 8 = string tag type; "native:" entries are kept even without stored progress
		ListTag trackedTag = root.m_128437_("tracked", 8);
		// Missions are read before tracked ids so the progress check works. At most four ids are
		// kept, taken in stored order.
		for (int i = 0; i < trackedTag.size() && tracked.size() < MAX_TRACKED; i++) {
			String id = trackedTag.m_128778_(i);
			if (progress.containsKey(id) || id.startsWith("native:")) tracked.add(id);
		}
		if (root.m_128425_("focused", 8)) {
			String candidate = root.m_128461_("focused");
			if (tracked.contains(candidate)) focused = candidate;
		}
	}

	/**
	 * Progress holds a status and a list of per-objective counters. The list grows on demand, up
	 * to 32 slots, and each value is clamped to 0..1,000,000.
	 */
	public static final class Progress {
		private final List<Integer> values = new ArrayList<>();
		private Status status = Status.ACTIVE;
		public Progress(int count) { ensureSize(count); }
		private Progress(Progress other) { values.addAll(other.values); status = other.status; }

		private void ensureSize(int count) {
			while (values.size() < count) values.add(0);
		}

		private void reset(int count) {
			values.clear();
			ensureSize(count);
		}

		private int get(int index) { return index < 0 || index >= values.size() ? 0 : values.get(index); }
		private int set(int index, int value) {
			// The bound is the fixed 32-slot limit, not the current size, so setting index 5 on a
			// 2-slot mission grows it to 6 slots.
			if (index < 0 || index >= 32) return -1;
			ensureSize(index + 1);
			int next = Math.max(0, Math.min(1_000_000, value));
			values.set(index, next);
			return next;
		}

		public List<Integer> values() { return List.copyOf(values); }
		public Status status() { return status; }

		private void write(CompoundTag tag) {
			tag.m_128359_("status", status.name());
			ListTag list = new ListTag();
			values.forEach(value -> list.add(IntTag.m_128679_(value)));
			tag.m_128365_("values", list);
		}

		private static Progress read(CompoundTag tag) {
			// 3 = int tag type
			ListTag values = tag.m_128437_("values", 3);
			// The result always has at least one slot. Stored values beyond index 31 are ignored,
			// and each value read is clamped like set.
			Progress result = new Progress(Math.max(1, Math.min(32, values.size())));
			for (int i = 0; i < values.size() && i < 32; i++)
				result.values.set(i, Math.max(0, Math.min(1_000_000, values.m_128763_(i))));
			try {
				// A missing or unrecognized status name falls back to ACTIVE.
				result.status = Status.valueOf(tag.m_128461_("status"));
			} catch (IllegalArgumentException ignored) {
				result.status = Status.ACTIVE;
			}
			return result;
		}
	}
}
