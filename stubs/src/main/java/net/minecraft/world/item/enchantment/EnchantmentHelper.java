// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

/** The stand-in knows no enchantment kinds: stacks carry none, so bonuses are zero. */
public class EnchantmentHelper {
	private EnchantmentHelper() {
	}

	public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
		return new LinkedHashMap<>();
	}

	public static float m_44833_(ItemStack stack, MobType type) {
		return 0.0F;
	}
}
