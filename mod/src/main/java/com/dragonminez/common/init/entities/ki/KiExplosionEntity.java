package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * A ki explosion around its user: it grows for its cast time, then bursts.
 */
public class KiExplosionEntity extends AbstractKiProjectile {
	private int castExplosion;

	public KiExplosionEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.EXPLOSION);
	}

	public int getCastExplosion() {
		return castExplosion;
	}

	public void setCastExplosion(int castExplosion) {
		this.castExplosion = castExplosion;
	}

	@Override
	public int getMaxHits() {
		return 0;
	}
}
