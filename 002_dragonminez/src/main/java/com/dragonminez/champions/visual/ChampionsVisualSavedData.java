/*
 * Stores the server's persistent holograms in one saved-data file, keyed by id in insertion order.
 * load decodes and filters the stored list, and the save override writes it back with the current
 * schema. put, remove and clear mark the data as changed only when the map changes. Both load and
 * put keep only persistent HOLOGRAM entries that have a well-formed id, finite coordinates and
 * values inside valid's bounds.
 */
package com.dragonminez.champions.visual;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-side persistence. Only persistent holograms are stored. */
public final class ChampionsVisualSavedData extends SavedData {
	private static final String FILE_NAME = "dragonminez_champions_visuals";
	private static final int SCHEMA = 3;

	private final Map<String, ChampionsVisualData> holograms = new LinkedHashMap<>();

	public static ChampionsVisualSavedData get(MinecraftServer server) {
		// Without a server or that level, a detached empty instance is returned, and anything put
		// into it is not stored.
		if (server == null || server.m_129880_(Level.f_46428_) == null) return new ChampionsVisualSavedData();
		return server.m_129880_(Level.f_46428_).m_8895_().m_164861_(
				ChampionsVisualSavedData::load, ChampionsVisualSavedData::new, FILE_NAME);
	}

	public static ChampionsVisualSavedData load(CompoundTag tag) {
		ChampionsVisualSavedData data = new ChampionsVisualSavedData();
		if (tag.m_128451_("Schema") > SCHEMA) return data; // Unknown future data is ignored safely.
		ListTag list = tag.m_128437_("Holograms", 10);
		// Every stored entry is loaded. If an id repeats, the later entry replaces the value but
		// keeps the first one's position in the map.
		for (int i = 0; i < list.size(); i++) {
			// decode returns null for entries it cannot read, and the filter below drops them
			// without failing the whole load.
			ChampionsVisualData value = decode(list.m_128728_(i), tag.m_128451_("Schema"));
			if (value != null && value.kind() == ChampionsVisualData.Kind.HOLOGRAM && value.persistent()
					&& validId(value.id()) && value.coordinatesFinite() && valid(value)) {
				data.holograms.put(value.id(), value);
			}
		}
		return data;
	}

	/**
	 * Writes the current schema first so that load can reject newer files and decode can migrate
	 * older styles.
	 */
	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("Schema", SCHEMA);
		ListTag list = new ListTag();
		for (ChampionsVisualData value : this.holograms.values()) list.add(encode(value));
		tag.m_128365_("Holograms", list);
		return tag;
	}

	/**
	 * Returns the backing map itself rather than a copy.
	 */
	public Map<String, ChampionsVisualData> values() {
		return this.holograms;
	}

	/**
	 * Values that fail the filter are dropped silently, with no error and no change mark.
	 */
	public void put(ChampionsVisualData value) {
		if (value != null && value.kind() == ChampionsVisualData.Kind.HOLOGRAM && value.persistent()
				&& validId(value.id()) && value.coordinatesFinite() && valid(value)) {
			this.holograms.put(value.id(), value);
			this.m_77762_();
		}
	}

	public ChampionsVisualData remove(String id) {
		ChampionsVisualData removed = this.holograms.remove(id);
		// Removing an unknown id changes nothing, so it does not mark the data as changed.
		if (removed != null) this.m_77762_();
		return removed;
	}

	public void clear() {
		if (!this.holograms.isEmpty()) {
			this.holograms.clear();
			this.m_77762_();
		}
	}

	private static boolean validId(String id) {
		// The id must be a lower-case namespace:path, with a namespace of 1 to 32 characters and a
		// path of 1 to 64 characters. For example, dmz:hub/board.1 passes, while DMZ:hub fails on
		// the capitals.
		return id != null && id.length() <= 96 && id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");
	}

	private static boolean valid(ChampionsVisualData value) {
		// The constructor already clamps negatives and scale, so these checks mainly catch what it
		// cannot: maximum must be above zero and value at most maximum. Value 5 with maximum 3 is
		// refused, and so is maximum 0.
		return value.lines().size() <= 8 && value.localizedLines("en_us").size() <= 8
				&& value.localizedLines("pt_br").size() <= 8 && value.localizedLines("fr_fr").size() <= 8
				&& Float.isFinite(value.value()) && Float.isFinite(value.maximum())
				&& value.maximum() > 0F && value.value() >= 0F && value.value() <= value.maximum()
				&& Float.isFinite(value.scale()) && value.scale() >= 0.1F && value.scale() <= 8F
				&& value.durationTicks() >= 0 && value.durationTicks() <= 72_000;
	}

	private static CompoundTag encode(ChampionsVisualData value) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Id", value.id());
		// Kind is stored by ordinal, so reordering the Kind constants would change what saved
		// entries decode to.
		tag.m_128344_("Kind", (byte) value.kind().ordinal());
		tag.m_128359_("Text", value.text());
		tag.m_128359_("Title", value.title());
		tag.m_128359_("Subtitle", value.subtitle());
		tag.m_128359_("Icon", value.icon());
		tag.m_128359_("Dimension", value.dimension());
		if (value.entity() != null) tag.m_128362_("Entity", value.entity());
		tag.m_128347_("X", value.x()); tag.m_128347_("Y", value.y()); tag.m_128347_("Z", value.z());
		tag.m_128405_("Color", value.color());
		tag.m_128350_("Value", value.value());
		tag.m_128350_("Maximum", value.maximum());
		tag.m_128350_("Scale", value.scale());
		tag.m_128405_("Duration", value.durationTicks());
		tag.m_128356_("Expires", value.expiresAt());
		tag.m_128405_("Priority", value.priority());
		tag.m_128379_("ThroughWalls", value.throughWalls());
		tag.m_128379_("Shrink", value.shrink());
		tag.m_128379_("Persistent", value.persistent());
		tag.m_128359_("EnUs", value.enUs()); tag.m_128359_("PtBr", value.ptBr()); tag.m_128359_("FrFr", value.frFr());
		tag.m_128359_("TextStyle", value.textStyle().name());
		return tag;
	}

	private static ChampionsVisualData decode(CompoundTag tag, int sourceSchema) {
		try {
			int kind = tag.m_128445_("Kind");
			// An ordinal outside Kind's range makes the entry unreadable instead of throwing.
			if (kind < 0 || kind >= ChampionsVisualData.Kind.values().length) return null;
			UUID entity = tag.m_128403_("Entity") ? tag.m_128342_("Entity") : null;
			ChampionsVisualData.TextStyle style = ChampionsVisualData.TextStyle.parse(tag.m_128461_("TextStyle"));
			// Data from older schemas: NATIVE_SHADOW is migrated to NONE.
			if (sourceSchema < 3 && style == ChampionsVisualData.TextStyle.NATIVE_SHADOW) style =
					ChampionsVisualData.TextStyle.NONE;
			// The record's constructor clamps the decoded fields and fills in defaults, so
			// out-of-range numbers are bounded before load validates them.
			return new ChampionsVisualData(tag.m_128461_("Id"), ChampionsVisualData.Kind.values()[kind],
					tag.m_128461_("Text"), tag.m_128461_("Title"), tag.m_128461_("Subtitle"), tag.m_128461_("Icon"),
					tag.m_128461_("Dimension"), entity, tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"),
					tag.m_128451_("Color"), tag.m_128457_("Value"), tag.m_128457_("Maximum"), tag.m_128457_("Scale"),
					tag.m_128451_("Duration"), tag.m_128454_("Expires"), tag.m_128451_("Priority"),
					tag.m_128471_("ThroughWalls"), tag.m_128471_("Shrink"), tag.m_128471_("Persistent"),
					tag.m_128461_("EnUs"), tag.m_128461_("PtBr"), tag.m_128461_("FrFr"), style);
		} catch (RuntimeException ignored) {
			// Any runtime failure while building the entry becomes null, which load skips.
			return null;
		}
	}
}
