package com.dragonminez.common.init.item.weapons;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * Tamagami's hammer. A Netherite-tier melee weapon dropped by Tamagami.
 */
public class TamagamiHammerItem extends SwordItem {
	public TamagamiHammerItem() {
		super(Tiers.NETHERITE, 12, -3.2F, new Item.Properties().m_41487_(1));
	}
}
