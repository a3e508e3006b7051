package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A great ape (Oozaru): a giant that cannot fly, hits very hard and is slow, with far more health
 * than a fighter of normal size.
 */
public class SagaOzaruEntity extends DBSagasEntity {
	public SagaOzaruEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		setCanFly(false);
		setAllowedCombos(80, ComboType.BASIC);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return DBSagasEntity.createAttributes()
				.m_22268_(Attributes.f_22276_, 1000.0D)
				.m_22268_(Attributes.f_22281_, 20.0D)
				.m_22268_(Attributes.f_22279_, 0.25D)
				.m_22268_(Attributes.f_22278_, 1.0D);
	}
}
