/*
 * Defines a GeckoLib-animated mob that carries three pieces of state. The first is a dragon name
 * fixed at construction. The second is a definition id that starts equal to the name and can be
 * replaced later. The third is a granted-wish flag set from outside. Its damage handler turns away
 * every hit.
 */
package com.dragonminez.common.init.entities.dragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A wish dragon (Shenron, Porunga): summoned by the dragon balls, it stays in place, cannot be
 * hurt, and leaves once it has granted the wish.
 */
public class DragonWishEntity extends PathfinderMob implements GeoEntity {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
	/**
	 * Final and set only in the constructor; dragonDefinitionId starts as the same string but can
	 * be replaced through its setter, so the two may differ.
	 */
	private final String dragonName;
	private String dragonDefinitionId;
	/**
	 * Starts false and changes only through setGrantedWish; this class does not write it to NBT.
	 */
	private boolean grantedWish;

	public DragonWishEntity(EntityType<? extends PathfinderMob> type, Level level) {
		// Delegates with "shenron", so a dragon made this way has both its name and its definition
		// id set to "shenron" until setDragonDefinitionId replaces the id.
		this(type, level, "shenron");
	}

	public DragonWishEntity(EntityType<? extends PathfinderMob> type, Level level, String dragonName) {
		super(type, level);
		this.dragonName = dragonName;
		this.dragonDefinitionId = dragonName;
		this.m_20242_(true);
		this.m_21557_(true);
	}

	/**
	 * Overrides one attribute on top of the PathfinderMob defaults.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 1000.0D);
	}

	public void setDragonDefinitionId(String id) {
		this.dragonDefinitionId = id;
	}

	public void setGrantedWish(boolean grantedWish) {
		this.grantedWish = grantedWish;
	}

	/**
	 * Returns false for every source and amount without calling super, so no hit changes the
	 * dragon's health.
	 */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		return false;
	}
}
