package com.dragonminez.common.stats.skills;

import net.minecraft.nbt.CompoundTag;

/** One skill of a character: its level (0 up to its maximum) and whether it is switched on. */
public class Skill {
	private final String name;
	private int level;
	private int maxLevel;
	private boolean active;

	public Skill(String name, int level, int maxLevel, boolean active) {
		this.name = name;
		this.maxLevel = Math.max(0, maxLevel);
		this.level = Math.max(0, Math.min(this.maxLevel, level));
		this.active = active;
	}

	public String getName() { return name; }
	public int getLevel() { return level; }
	/** Sets the level, kept between 0 and the maximum level. */
	public void setLevel(int level) { this.level = Math.max(0, Math.min(maxLevel, level)); }
	public int getMaxLevel() { return maxLevel; }
	/** Sets the maximum level; a level above it comes down to it. */
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = Math.max(0, maxLevel);
		if (level > this.maxLevel) level = this.maxLevel;
	}
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Name", name);
		tag.m_128405_("Level", level);
		tag.m_128405_("MaxLevel", maxLevel);
		tag.m_128379_("IsActive", active);
		return tag;
	}

	public static Skill load(CompoundTag tag) {
		return new Skill(tag.m_128461_("Name"), tag.m_128451_("Level"), tag.m_128451_("MaxLevel"), tag.m_128471_("IsActive"));
	}
}
