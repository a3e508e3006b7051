package com.dragonminez.common.stats.skills;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** A character's skills by name (lower case), each with a level, a maximum and an on/off state. */
public class Skills {
	/** Maximum level a skill gets when it is first set without a registered maximum. */
	public static final int DEFAULT_MAX_LEVEL = 50;

	private final Map<String, Skill> skills = new LinkedHashMap<>();

	private static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	/** The skill, or null when the character does not have it. */
	public Skill getSkill(String name) {
		return skills.get(key(name));
	}

	public boolean hasSkill(String name) {
		return skills.containsKey(key(name));
	}

	/** The level, or 0 when the character does not have the skill. */
	public int getSkillLevel(String name) {
		Skill skill = getSkill(name);
		return skill == null ? 0 : skill.getLevel();
	}

	public int getMaxSkillLevel(String name) {
		Skill skill = getSkill(name);
		return skill == null ? 0 : skill.getMaxLevel();
	}

	/** Whether the skill has reached the given level. */
	public boolean isUnlockedAtLevel(String name, int level) {
		return getSkillLevel(name) >= level;
	}

	/** Active only when the character has the skill at level 1 or more and it is switched on. */
	public boolean isSkillActive(String name) {
		Skill skill = getSkill(name);
		return skill != null && skill.isActive() && skill.getLevel() > 0;
	}

	public void setSkillActive(String name, boolean active) {
		Skill skill = getSkill(name);
		if (skill != null) skill.setActive(active);
	}

	/** Sets a level, adding the skill if needed; the maximum rises to the level if it is below. */
	public void setSkillLevel(String name, int level) {
		String key = key(name);
		if (key.isEmpty()) return;
		Skill skill = skills.computeIfAbsent(key, k -> new Skill(k, 0, Math.max(DEFAULT_MAX_LEVEL, level), false));
		if (skill.getMaxLevel() < level) skill.setMaxLevel(level);
		skill.setLevel(level);
	}

	/** Adds the skill at level 0 with the given maximum, unless the character has it already. */
	public void registerDefaultSkill(String name, int maxLevel) {
		String key = key(name);
		if (!key.isEmpty()) skills.putIfAbsent(key, new Skill(key, 0, maxLevel, false));
	}

	public void removeSkill(String name) {
		skills.remove(key(name));
	}

	/**
	 * Brings skill names saved in other spellings (case, spaces) to their lower-case key; when two
	 * spellings meet, the higher level and maximum are kept and the skill stays on if either was.
	 */
	public void repairSkillNames() {
		Map<String, Skill> repaired = new LinkedHashMap<>();
		for (Skill skill : skills.values()) {
			String key = key(skill.getName()).replace(' ', '_');
			if (key.isEmpty()) continue;
			Skill existing = repaired.get(key);
			if (existing == null) {
				repaired.put(key, new Skill(key, skill.getLevel(), skill.getMaxLevel(), skill.isActive()));
			} else {
				existing.setMaxLevel(Math.max(existing.getMaxLevel(), skill.getMaxLevel()));
				existing.setLevel(Math.max(existing.getLevel(), skill.getLevel()));
				existing.setActive(existing.isActive() || skill.isActive());
			}
		}
		skills.clear();
		skills.putAll(repaired);
	}

	public Map<String, Skill> getAllSkills() {
		return skills;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		ListTag list = new ListTag();
		for (Skill skill : skills.values()) list.add(skill.save());
		tag.m_128365_("SkillsList", list);
		return tag;
	}

	public void load(CompoundTag tag) {
		skills.clear();
		if (tag == null) return;
		ListTag list = tag.m_128437_("SkillsList", 10);
		for (int i = 0; i < list.size(); i++) {
			Skill skill = Skill.load(list.m_128728_(i));
			if (!skill.getName().isEmpty()) skills.put(skill.getName(), skill);
		}
	}
}
