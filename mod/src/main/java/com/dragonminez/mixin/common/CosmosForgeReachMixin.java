/*
 * Replaces Forge's reach test so distance is measured to the target's box placed by
 * CosmosEntityGeometry.nearestBox.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgePlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
public abstract class CosmosForgeReachMixin implements IForgePlayer {

	public boolean isCloseEnough(Entity target, double reach) {
		Player self = (Player) (Object) this;
		AABB nearest = CosmosEntityGeometry.nearestBox(self, target);
		// The box is inflated by the target's pick radius and the squared distance is taken from
		// the eye. It is compared to reach squared, so reach 3 allows a squared distance below 9.
		double distance = nearest.m_82400_(target.m_6143_()).m_272282_(self.m_146892_());
		return distance < reach * reach;
	}
}
