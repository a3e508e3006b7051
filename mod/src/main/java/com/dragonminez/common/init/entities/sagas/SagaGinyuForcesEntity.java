package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The Ginyu Force.
 */
public final class SagaGinyuForcesEntity {
	private SagaGinyuForcesEntity() {
	}

	/** Captain Ginyu: flies, fights in close combos and fires ki volleys. */
	public static class SagaGinyuEntity extends DBSagasEntity {
		public SagaGinyuEntity(EntityType<? extends Monster> type, Level level) {
			super(type, level);
			setCanFly(true);
			setAllowedCombos(50, ComboType.BASIC, ComboType.AIR);
			addKiSkill(KiSkillType.KI_VOLLEY, 80, 0.8F);
		}
	}
}
