package com.dragonminez.common.init.item.weapons;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * Tamagami's sword. A Netherite-tier melee weapon dropped by Tamagami.
 */
public class TamagamiSwordItem extends SwordItem {
	public TamagamiSwordItem() {
		super(Tiers.NETHERITE, 9, -2.4F, new Item.Properties().m_41487_(1));
	}
}
