package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Dragon Fist: a golden dragon of ki that flies from its user's fist through everything in
 * its path.
 */
public class SPDragonFistEntity extends AbstractKiProjectile implements GeoEntity {
	private final AnimatableInstanceCache geoCache = new SingletonAnimatableInstanceCache(this);

	public SPDragonFistEntity(EntityType<? extends Projectile> type, Level level) {
		super(type, level);
		setKiType(KiType.WAVE);
	}

	public SPDragonFistEntity(Level level, LivingEntity owner) {
		this(MainEntities.SP_DRAGON_FIST.get(), level);
		this.m_5602_(owner);
	}

	public void setupDragonFist(LivingEntity owner, float damage, float size) {
		setupFrom(owner, damage, 1.2F, size);
		setColors(0xFFD700, 0xFF8C00, 0x995400);
		setFiring(true);
	}

	/** The yaw the dragon is drawn facing: its flight direction. */
	public float getLockedYaw() {
		return this.m_146908_();
	}

	/** The pitch the dragon is drawn facing: its flight direction. */
	public float getLockedPitch() {
		return this.m_146909_();
	}

	@Override
	public int getMaxHits() {
		return 0;
	}

	/** The dragon loops its flight animation while it travels. */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "controller", 0,
				state -> state.setAndContinue(RawAnimation.begin().thenLoop("idle"))));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.geoCache;
	}
}
