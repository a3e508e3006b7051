/*
 * Spawns a ki blast between an owner and a bare zombie and ticks it until it hits. It checks that
 * the target loses exactly the blast's power, the owner keeps full health and the blast is
 * removed. A second test sends a blast through empty air with a life of 5.
 */
package com.dragonminez.common.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A ki blast flies at a target, takes its power off the target's health and is gone. */
class KiProjectileTest {
	/**
	 * A test-only type with a half-block hitbox, so the blast needs no entry in the mod's
	 * registry.
	 */
	private static final EntityType<KiBlastEntity> KI_BLAST = EntityType.Builder.<KiBlastEntity>m_20704_(KiBlastEntity::new, MobCategory.MISC)
			.m_20699_(0.5F, 0.5F).m_20712_("dragonminez:ki_blast_test");

	@Test
	void hittingATargetDamagesItByItsPowerAndRemovesIt() {
		Level level = InitTestWorld.level();
		Zombie owner = EntityType.f_20501_.m_20615_(level);
		Zombie target = EntityType.f_20501_.m_20615_(level);
		owner.m_6034_(0.0D, 64.0D, 0.0D);
		target.m_6034_(0.0D, 64.0D, 4.0D);
		// A bare target: ki damage does not bypass armor, and a zombie's natural 2 points would take 1.6% of the hit.
		target.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
		level.m_7967_(owner);
		level.m_7967_(target);
		float before = target.m_21223_();

		KiBlastEntity blast = new KiBlastEntity(KI_BLAST, level);
		blast.m_5602_(owner);
		blast.setKiDamage(6.0F);
		blast.setFiring(true);
		blast.m_6034_(0.0D, 65.0D, 1.0D);
		blast.m_20256_(new Vec3(0.0D, 0.0D, 1.0D));
		level.m_7967_(blast);
		// Ten ticks cover the distance from z 1 to the target at z 4. The loop ends early once the
		// hit has removed the blast.
		for (int i = 0; i < 10 && !blast.m_213877_(); i++) {
			blast.m_8119_();
		}

		assertTrue(blast.m_213877_(), "the blast stays after its hit");
		assertEquals(before - 6.0F, target.m_21223_(), 1.0E-4F);
		assertEquals(owner.m_21233_(), owner.m_21223_(), "the owner is never hit by its own blast");
	}

	@Test
	void aBlastThatMeetsNobodyIsRemovedWhenItsLifeRunsOut() {
		Level level = InitTestWorld.level();
		KiBlastEntity blast = new KiBlastEntity(KI_BLAST, level);
		// With a maximum life of 5 the blast is still present after five ticks and removed on the
		// sixth. At y 100 there is nothing for it to hit.
		blast.setMaxLife(5);
		blast.m_6034_(0.0D, 100.0D, 0.0D);
		blast.m_20256_(new Vec3(1.0D, 0.0D, 0.0D));
		level.m_7967_(blast);
		for (int i = 0; i < 5; i++) blast.m_8119_();
		assertFalse(blast.m_213877_());
		blast.m_8119_();
		assertTrue(blast.m_213877_());
	}
}
