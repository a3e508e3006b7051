/*
 * Builds saga fighters from a test entity type and checks three things. The AI tier switches the
 * evasive abilities on, a skill's tier sets its cooldown and damage, and tier and hitbox scale
 * survive a save and reload. Each test gets fresh fighters from fighter, which registers the test
 * type's attributes before creating an entity.
 */
package com.dragonminez.common.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A saga enemy's AI tier decides its evasive abilities; a skill's tier its cooldown and damage. */
class SagaTierTest {
	/**
	 * A test type sized like a standing mob, so fighters can be made without the mod's registered
	 * saga entities.
	 */
	private static final EntityType<DBSagasEntity> SAGA = EntityType.Builder.<DBSagasEntity>m_20704_(DBSagasEntity::new, MobCategory.MONSTER)
			.m_20699_(0.6F, 1.8F).m_20712_("dragonminez:saga_test");

	private static DBSagasEntity fighter() {
		Level level = InitTestWorld.level();
		// Attributes are put only when absent, so later calls in the same run reuse the first
		// registration.
		if (!DefaultAttributes.m_22301_(SAGA)) DefaultAttributes.put(SAGA, DBSagasEntity.createAttributes().m_22265_());
		return SAGA.m_20615_(level);
	}

	@Test
	void theAiTierSetsWhichEvasionsTheFighterUses() {
		DBSagasEntity fighter = fighter();
		// SIMPLE has none of the three abilities, TACTICAL adds evasion only, and ADVANCED adds
		// vanishing and wild sense.
		fighter.setAiTier(DBSagasEntity.AiTier.SIMPLE);
		assertFalse(fighter.championsCanEvade());
		assertFalse(fighter.championsCanVanish());
		assertFalse(fighter.hasWildSense());

		fighter.setAiTier(DBSagasEntity.AiTier.TACTICAL);
		assertTrue(fighter.championsCanEvade());
		assertFalse(fighter.championsCanVanish());
		assertFalse(fighter.hasWildSense());

		// Id 3 resolves to ADVANCED.
		fighter.setAiTierById(3);
		assertEquals(DBSagasEntity.AiTier.ADVANCED, fighter.getAiTier());
		assertTrue(fighter.championsCanVanish());
		assertTrue(fighter.hasWildSense());
	}

	@Test
	void aSkillsTierSetsItsCooldownAndTheAiTierShortensIt() {
		DBSagasEntity fighter = fighter();
		fighter.addKiSkill(DBSagasEntity.KiSkillType.KAMEHAMEHA, 100, 1.0F);
		// The new skill is the first in the pool, since the fresh fighter had none before.
		DBSagasEntity.KiSkill skill = fighter.getSkillPool().get(0);
		// STRONG: 100 x 2 x 0.5
		assertEquals(100, skill.cooldownMax);
		assertEquals(DBSagasEntity.Tier.STRONG, skill.tier);

		fighter.setAiTier(DBSagasEntity.AiTier.ADVANCED);
		// Starting the skill puts the fighter into casting with the skill's type id. It also sets
		// the cooldown to the maximum times the ADVANCED factor, rounded; a factor of 0.8 would
		// turn 100 into 80.
		fighter.startSkill(skill);
		assertTrue(fighter.isCasting());
		assertEquals(DBSagasEntity.KiSkillType.KAMEHAMEHA.getId(), fighter.getSkillType());
		assertEquals(Math.round(100 * DBSagasEntity.AiTier.ADVANCED.getSkillCooldownFactor()), skill.cooldown);
		assertTrue(DBSagasEntity.Tier.STRONG.getDamageMultiplier() > DBSagasEntity.Tier.WEAK.getDamageMultiplier());
	}

	@Test
	void anAdvancedFighterKeepsItsEvasionsAfterReload() {
		DBSagasEntity fighter = fighter();
		fighter.setAiTier(DBSagasEntity.AiTier.ADVANCED);
		DBSagasEntity loaded = fighter();
		// The second fighter loads the first one's saved tag, so the tier must be part of what the
		// entity saves.
		loaded.m_20258_(fighter.m_20240_(new CompoundTag()));
		assertTrue(loaded.championsCanEvade());
		assertTrue(loaded.championsCanVanish());
		assertTrue(loaded.hasWildSense());
	}

	@Test
	void aScaledFightersHitboxKeepsItsScaleAfterReload() {
		DBSagasEntity fighter = fighter();
		fighter.setScaleVal(2.0F);
		DBSagasEntity loaded = fighter();
		loaded.m_20258_(fighter.m_20240_(new CompoundTag()));
		// Width is compared instead of the scale value, so the reload must rebuild the hitbox too,
		// not only restore the number.
		assertEquals(fighter.m_20205_(), loaded.m_20205_(), 1.0E-4F);
	}
}
