/*
 * Rewards a skill level: the skill id and target level are stored, the description shows both, and
 * grant raises the player's skill only when it is below the target.
 */
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsData;

import java.util.Set;

import net.minecraft.network.chat.Component;

/** Raises a skill to a level (never lowers it). The level does not scale with difficulty. */
public class SkillReward extends QuestReward {
	private final String skill;
	private final int level;

	public SkillReward(String skill, int level, Set<Difficulty> difficulties) {
		super(RewardType.SKILL, difficulties);
		this.skill = skill == null ? "" : skill;
		// A level below 1 is stored as 1, so a reward made with level 0 grants level 1.
		this.level = Math.max(1, level);
	}

	public String getSkill() {
		return skill;
	}

	public int getLevel() {
		return level;
	}

	@Override
	public Component getDescription(double multiplier) {
		// The multiplier is ignored, so the level shown is the same at every difficulty.
		return Component.m_237110_("quest.dragonminez.reward.skill", skill, level);
	}

	@Override
	public void grant(StatsData stats, double multiplier) {
		// An empty skill id grants nothing, and a skill already at or above the level is left as
		// it is.
		if (!skill.isEmpty() && stats.getSkills().getSkillLevel(skill) < level) {
			stats.getSkills().setSkillLevel(skill, level);
		}
	}
}
