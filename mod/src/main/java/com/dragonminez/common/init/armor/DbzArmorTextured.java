package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/**
 * Clothing whose texture is found by its item id in the "dragonminez" namespace.
 */
public class DbzArmorTextured extends ArmorItem {
	private final String itemId;

	public DbzArmorTextured(ArmorMaterial material, Type type, String itemId, Properties properties) {
		super(material, type, properties);
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
