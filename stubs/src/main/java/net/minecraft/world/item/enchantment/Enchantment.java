// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public abstract class Enchantment {
	/**
	 * Arguments are dropped; the game keeps them.
	 */
	protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
	}

	public int m_6586_() {
		return 1;
	}

	public String m_44704_() {
		ResourceLocation key = BuiltInRegistries.f_256876_.m_7981_(this);
		return key == null ? "enchantment.unregistered" : "enchantment." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
	}

	public Component m_44700_(int level) {
		// The game also styles this: red for curses, else gray.
		MutableComponent name = Component.m_237115_(m_44704_());
		if (level != 1 || m_6586_() != 1) name.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("enchantment.level." + level));
		return name;
	}

	public enum Rarity {
		COMMON(10),
		UNCOMMON(5),
		RARE(2),
		VERY_RARE(1);

		Rarity(int weight) {
		}
	}
}
