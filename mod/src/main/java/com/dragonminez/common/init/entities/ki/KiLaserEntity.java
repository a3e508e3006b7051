package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * A thin, fast ki laser (Dodonpa and the like). It hits once and is removed.
 */
public class KiLaserEntity extends AbstractKiProjectile {
	private float beamLength;

	public KiLaserEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.LASER);
	}

	public KiLaserEntity(Level level, LivingEntity owner) {
		this(MainEntities.KI_LASER.get(), level);
		this.m_5602_(owner);
	}

	/** A Dodonpa: power, speed and a cast time before it fires. */
	public void setupKiDodonpa(LivingEntity owner, float damage, float speed, int castTime) {
		setupFrom(owner, damage, speed, 0.3F);
		setCastTime(castTime);
		setFiring(castTime <= 0);
	}

	public float getBeamLength() {
		return beamLength;
	}

	@Override
	public void m_8119_() {
		if (!this.m_9236_().f_46443_ && !isFiring()) {
			if (this.f_19797_++ >= getCastTime()) setFiring(true);
			return;
		}
		beamLength += (float) this.m_20184_().m_82553_();
		super.m_8119_();
	}
}
