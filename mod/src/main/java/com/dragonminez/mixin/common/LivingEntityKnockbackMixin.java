package com.dragonminez.mixin.common;

import com.dragonminez.common.combat.logic.knockback.ConfigurableKnockback;
import com.dragonminez.common.util.IHealthFixable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A living entity's knockback scale and the saved health put back once its maximum is restored.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityKnockbackMixin implements ConfigurableKnockback, IHealthFixable {

	@Unique
	private float dragonminez$knockbackMultiplier = 1.0F;
	/** Health read from the save above the maximum then known; negative for none. */
	@Unique
	private float dragonminez$healthRestorePoint = -1.0F;

	@Override
	public void setKnockbackMultiplier(float multiplier) {
		this.dragonminez$knockbackMultiplier = multiplier;
	}

	@Override
	public void dragonminez$setHealthRestorePoint(float health) {
		this.dragonminez$healthRestorePoint = health;
	}

	/** Scales the strength of every knockback the entity takes. */
	@ModifyVariable(method = "m_147240_", at = @At("HEAD"), argsOnly = true, ordinal = 0)
	private double dragonminez$scaleKnockback(double strength) {
		return strength * dragonminez$knockbackMultiplier;
	}

	/** The saved health the game clamped to a maximum not yet restored is kept for the next tick. */
	@Inject(method = "m_7378_", at = @At("TAIL"))
	private void dragonminez$keepSavedHealth(CompoundTag tag, CallbackInfo ci) {
		LivingEntity self = (LivingEntity) (Object) this;
		if (tag.m_128425_("Health", 99) && tag.m_128457_("Health") > self.m_21223_()) {
			this.dragonminez$healthRestorePoint = tag.m_128457_("Health");
		}
	}

	@Inject(method = "m_8119_", at = @At("HEAD"))
	private void dragonminez$restoreSavedHealth(CallbackInfo ci) {
		if (dragonminez$healthRestorePoint < 0.0F) return;
		((LivingEntity) (Object) this).m_21153_(dragonminez$healthRestorePoint);
		this.dragonminez$healthRestorePoint = -1.0F;
	}
}
