package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/**
 * Clothing whose texture is found by a mod id and an item id, so other mods can add outfits.
 */
public class DbzArmorItem extends ArmorItem {
	private final String modId;
	private final String itemId;

	public DbzArmorItem(ArmorMaterial material, Type type, String modId, String itemId, Properties properties) {
		super(material, type, properties);
		this.modId = modId;
		this.itemId = itemId;
	}

	public String getModId() {
		return modId;
	}

	public String getItemId() {
		return itemId;
	}
}
