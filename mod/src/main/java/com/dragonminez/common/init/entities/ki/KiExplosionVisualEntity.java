package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * The look of a ki explosion only: a coloured blast of a given size that hurts nothing and fades
 * after a short life.
 */
public class KiExplosionVisualEntity extends AbstractKiProjectile {
	public KiExplosionVisualEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.EXPLOSION);
		setMaxLife(20);
	}

	public void setupExplosion(int main, int border, int outline, float size) {
		setColors(main, border, outline);
		setSize(size);
		setFiring(true);
	}

	@Override
	public boolean shouldDamage(net.minecraft.world.entity.Entity target) {
		return false;
	}

	@Override
	public int getMaxHits() {
		return 0;
	}
}
