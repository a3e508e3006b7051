package com.dragonminez.common.init.entities.goals;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Makes a saga fighter cast a ready ki skill at its target when it is not already casting,
 * comboing, stunned or down, and the target is in range but not in melee reach.
 */
public class SagasUseSkillGoal extends Goal {
	private final DBSagasEntity fighter;

	public SagasUseSkillGoal(DBSagasEntity fighter) {
		this.fighter = fighter;
		this.m_7021_(EnumSet.of(Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		LivingEntity target = fighter.m_5448_();
		if (target == null || !target.m_6084_()) return false;
		if (fighter.isCasting() || fighter.isComboing() || fighter.isStunned() || fighter.isDowned()
				|| fighter.isInSkillGracePeriod() || !fighter.hasSkillReady()) return false;
		double distance = fighter.m_20280_(target);
		double melee = fighter.m_20205_() * 2.0D + target.m_20205_();
		return distance > melee * melee && distance < 48.0D * 48.0D;
	}

	@Override
	public boolean m_8045_() {
		return fighter.isCasting();
	}

	@Override
	public void m_8056_() {
		fighter.startFirstAvailableSkill();
	}
}
