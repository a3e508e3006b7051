package com.dragonminez.common.combat.player;

import com.dragonminez.common.combat.weapon.WeaponAttributes;

import net.minecraft.world.item.ItemStack;

/**
 * One melee swing as the player is about to throw it: the attack of the combo, its place in the
 * combo, the hand it comes from, the attributes of the weapon and the stack that swings.
 */
public record AttackHand(WeaponAttributes.Attack attack, ComboState combo, boolean isOffHand,
		WeaponAttributes attributes, ItemStack itemStack) {
}
