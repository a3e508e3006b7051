// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.effect;

import net.minecraft.ChatFormatting;

public enum MobEffectCategory {
	BENEFICIAL(ChatFormatting.BLUE),
	HARMFUL(ChatFormatting.RED),
	NEUTRAL(ChatFormatting.BLUE);

	private final ChatFormatting tooltipFormatting;

	MobEffectCategory(ChatFormatting tooltipFormatting) {
		this.tooltipFormatting = tooltipFormatting;
	}

}
