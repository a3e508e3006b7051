package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorMaterial;

/**
 * A cape: worn in the chest slot, but never counted as torso clothing.
 */
public class DbzArmorCapeItem extends DbzArmorTextured {
	public DbzArmorCapeItem(ArmorMaterial material, String itemId, Properties properties) {
		super(material, Type.CHESTPLATE, itemId, properties);
	}
}
