/*
 * Keeps a player's melee state on the player itself. The mixin adds the current swing and the
 * combo count, both read and written only through the interface getters and setters, and it rolls
 * criticals from a random draw on the player.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.common.combat.logic.player.PlayerAttackProperties;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** The player's melee: the swing it throws, its place in the combo and the critical roll. */
@Mixin(Player.class)
public abstract class PlayerMeleeMixin implements Player_DMZ, PlayerAttackProperties {

	/**
	 * Null until the first setCurrentAttack; nothing here clears it.
	 */
	@Unique
	private AttackHand dragonminez$currentAttack;
	/**
	 * Starts at 0 and changes only through setComboCount, which keeps no bound.
	 */
	@Unique
	private int dragonminez$comboCount;

	@Override
	public AttackHand getCurrentAttack() {
		return dragonminez$currentAttack;
	}

	@Override
	public void setCurrentAttack(AttackHand attack) {
		this.dragonminez$currentAttack = attack;
	}

	@Override
	public boolean rollAndGetCriticalStatus(double chance) {
		// Critical when the draw falls below chance, so a larger chance passes more rolls.
		return ((Player) (Object) this).m_217043_().m_188500_() < chance;
	}

	@Override
	public int getComboCount() {
		return dragonminez$comboCount;
	}

	@Override
	public void setComboCount(int comboCount) {
		this.dragonminez$comboCount = comboCount;
	}
}
