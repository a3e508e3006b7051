package com.dragonminez.mixin.client;

import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * A client player's animation state: the ki animation it plays, the mod's flight and, for the
 * local player, the melee swing under way.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerAnimationMixin implements IPlayerAnimatable {

	/** The ki animation playing, or null. */
	@Unique
	private String dragonminez$kiAnimation;

	@Override
	public String dragonminez$getCurrentPlayingAnimation() {
		return dragonminez$kiAnimation;
	}

	@Override
	public boolean dragonminez$isFlying() {
		return FlySkillEvent.isFlying((AbstractClientPlayer) (Object) this);
	}

	@Override
	public boolean dragonminez$isShootingKi() {
		return dragonminez$kiAnimation != null;
	}

	@Override
	public boolean dragonminez$isPlayingCombatAnimation() {
		Minecraft mc = Minecraft.m_91087_();
		// Only the local player's swing is known here.
		return mc.f_91074_ == (Object) this && mc instanceof Minecraft_DMZ dmz && dmz.getSwingProgress() < 1.0F;
	}

	@Override
	public float dragonminez$getCombatPlacementWeight() {
		return dragonminez$isPlayingCombatAnimation() ? 1.0F : 0.0F;
	}

	/** An empty name stops the ki animation; a loop or not, it plays until another replaces it. */
	@Override
	public void dragonminez$playKiAnimation(String animation, boolean loop) {
		this.dragonminez$kiAnimation = animation == null || animation.isEmpty() ? null : animation;
	}
}
