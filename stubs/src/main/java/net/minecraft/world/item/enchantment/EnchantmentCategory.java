// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;

public enum EnchantmentCategory {
	ARMOR,
	ARMOR_FEET,
	ARMOR_LEGS,
	ARMOR_CHEST,
	ARMOR_HEAD,
	WEAPON,
	DIGGER,
	FISHING_ROD,
	TRIDENT,
	BREAKABLE,
	BOW,
	WEARABLE,
	CROSSBOW,
	VANISHABLE;
}
