// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class FoodData {
	private int foodLevel = 20;
	private float saturationLevel = 5.0F;
	private float exhaustionLevel;

	public void m_38707_(int food, float saturationModifier) {
		this.foodLevel = Math.min(food + foodLevel, 20);
		this.saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
	}

	public int m_38702_() {
		return foodLevel;
	}

	public void m_150378_(float level) {
		this.exhaustionLevel = level;
	}

	public void m_38703_(float amount) {
		this.exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
	}

	public boolean m_38721_() {
		return foodLevel < 20;
	}

	/**
	 * Unlike the game, the food tick timer is neither read here nor written below.
	 */
	public void m_38715_(CompoundTag tag) {
		if (tag.m_128425_("foodLevel", Tag.TAG_ANY_NUMERIC)) {
			foodLevel = tag.m_128451_("foodLevel");
			saturationLevel = tag.m_128457_("foodSaturationLevel");
			exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
		}
	}

	public void m_38719_(CompoundTag tag) {
		tag.m_128405_("foodLevel", foodLevel);
		tag.m_128350_("foodSaturationLevel", saturationLevel);
		tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
	}
}
