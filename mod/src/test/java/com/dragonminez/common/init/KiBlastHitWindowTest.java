/*
 * Fires ki blasts of power 4, 6 and 5 into one bare zombie, then a 5 into a zombie under
 * Resistance, and checks the health lost. Inside the hit window the 4 lands, the 6 adds its
 * difference of 2 and the 5 adds nothing, for 6 in all. Resistance at amplifier 0 takes a fifth
 * off, so the 5 becomes 4.
 */
package com.dragonminez.common.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Ki blasts that hit a target just hit: a stronger one takes only what it adds; Resistance takes a fifth off a hit. */
class KiBlastHitWindowTest {
	/**
	 * A test-only entity type, so a blast can be created without the mod's registered type.
	 */
	private static final EntityType<KiBlastEntity> KI_BLAST = EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC)
			.m_20699_(0.5F, 0.5F).m_20712_("dragonminez:ki_blast_window_test");

	/** A zombie without armor, four blocks south of its attacker. */
	private static Zombie target(Level level) {
		Zombie target = EntityType.f_20501_.m_20615_(level);
		target.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
		target.m_6034_(0.0D, 64.0D, 4.0D);
		level.m_7967_(target);
		return target;
	}

	/**
	 * Ticks the blast at most ten times and stops once it is removed. Starting at z 1 and moving
	 * along z, it reaches the target at z 4 within that budget.
	 */
	private static void fire(Level level, Zombie owner, float power) {
		KiBlastEntity blast = new KiBlastEntity(KI_BLAST, level);
		blast.m_5602_(owner);
		blast.setKiDamage(power);
		blast.setFiring(true);
		blast.m_6034_(0.0D, 65.0D, 1.0D);
		blast.m_20256_(new Vec3(0.0D, 0.0D, 1.0D));
		level.m_7967_(blast);
		for (int i = 0; i < 10 && !blast.m_213877_(); i++) blast.m_8119_();
	}

	@Test
	void aStrongerBlastInTheWindowAddsItsDifferenceAndResistanceTakesAFifth() {
		Level level = InitTestWorld.level();
		Zombie owner = EntityType.f_20501_.m_20615_(level);
		owner.m_6034_(0.0D, 64.0D, 0.0D);
		level.m_7967_(owner);

		Zombie struck = target(level);
		float full = struck.m_21223_();
		fire(level, owner, 4.0F);
		fire(level, owner, 6.0F);
		fire(level, owner, 5.0F);
		assertEquals(full - 6.0F, struck.m_21223_(), 1.0E-4F);
		// The first target is discarded so the next blast can only meet the resistant zombie.
		struck.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);

		Zombie resistant = target(level);
		resistant.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 0));
		fire(level, owner, 5.0F);
		// full comes from the first zombie and is reused here, since both are fresh zombies of the
		// same type.
		assertEquals(full - 4.0F, resistant.m_21223_(), 1.0E-4F);
	}
}
