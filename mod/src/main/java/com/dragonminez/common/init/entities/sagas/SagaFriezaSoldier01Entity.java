package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A soldier of Frieza's army: walks, fights in a basic combo and fires small ki shots.
 */
public class SagaFriezaSoldier01Entity extends DBSagasEntity {
	public SagaFriezaSoldier01Entity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		setAllowedCombos(60, ComboType.BASIC);
		addKiSkill(KiSkillType.KI_SMALL, 60, 0.6F);
	}
}
