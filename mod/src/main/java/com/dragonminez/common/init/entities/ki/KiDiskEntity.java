package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * A cutting ki disk (Kienzan): it cuts through what it meets instead of stopping at the first
 * target, and is removed when its life runs out.
 */
public class KiDiskEntity extends AbstractKiProjectile {
	public KiDiskEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.DISK);
	}

	@Override
	public int getMaxHits() {
		return 0;
	}
}
