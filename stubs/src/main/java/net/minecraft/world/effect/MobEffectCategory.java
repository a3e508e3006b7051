// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.effect;

import net.minecraft.ChatFormatting;

public enum MobEffectCategory {
	BENEFICIAL(ChatFormatting.BLUE),
	HARMFUL(ChatFormatting.RED),
	NEUTRAL(ChatFormatting.BLUE);

	MobEffectCategory(ChatFormatting tooltipFormatting) {
	}

}
