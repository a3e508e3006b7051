package com.dragonminez.common.init.item.weapons;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * Tamagami's trident. A Netherite-tier melee weapon dropped by Tamagami.
 */
public class TamagamiTridentItem extends SwordItem {
	public TamagamiTridentItem() {
		super(Tiers.NETHERITE, 10, -2.8F, new Item.Properties().m_41487_(1));
	}
}
