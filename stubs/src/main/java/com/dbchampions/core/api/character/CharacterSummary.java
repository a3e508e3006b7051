// Replacement for the core mod's API: the card of one character slot, filled in by the data providers.
package com.dbchampions.core.api.character;

import net.minecraft.nbt.CompoundTag;

public final class CharacterSummary {
	private final String name;
	private final String raceKey;
	private final String raceLabel;
	private final long level;
	private final CompoundTag appearance;

	private CharacterSummary(Builder b) {
		this.name = b.name;
		this.raceKey = b.raceKey;
		this.raceLabel = b.raceLabel;
		this.level = b.level;
		this.appearance = b.appearance;
	}

	public String name() {
		return name;
	}

	public String raceKey() {
		return raceKey;
	}

	public String raceLabel() {
		return raceLabel;
	}

	public int level() {
		return (int) Math.min(Integer.MAX_VALUE, level);
	}

	public long levelLong() {
		return level;
	}

	public String levelText() {
		return Long.toString(level);
	}

	public CompoundTag appearance() {
		return appearance;
	}

	/**
	 * Providers write into the builder. The class, power and saga labels are shown by the core's own
	 * roster menu, which this replacement does not have, so the builder takes them and keeps nothing.
	 */
	public static final class Builder {
		private String name = "";
		private String raceKey = "";
		private String raceLabel = "";
		private long level;
		private CompoundTag appearance;

		public Builder(String name) {
			this.name = name == null ? "" : name;
		}

		public Builder raceKey(String v) {
			raceKey = v == null ? "" : v;
			return this;
		}

		public Builder raceLabel(String v) {
			raceLabel = v == null ? "" : v;
			return this;
		}

		public Builder classLabel(String v) {
			return this;
		}

		public Builder level(int v) {
			level = Math.max(0, v);
			return this;
		}

		public Builder powerLevel(long v) {
			return this;
		}

		public Builder powerLabel(String v) {
			return this;
		}

		public Builder sagaLabel(String v) {
			return this;
		}

		public Builder appearance(CompoundTag v) {
			appearance = v == null ? null : v.m_6426_();
			return this;
		}

		public CharacterSummary build() {
			return new CharacterSummary(this);
		}
	}
}
