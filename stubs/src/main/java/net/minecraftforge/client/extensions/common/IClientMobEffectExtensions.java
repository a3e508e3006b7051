// Stand-in for Forge's client extensions: how a mob effect's icon is drawn.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {

	IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
	};

	static IClientMobEffectExtensions of(MobEffectInstance instance) {
		return DEFAULT;
	}

	/** Draws the icon itself and returns true, or returns false to let the game draw it. */
	default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
			GuiGraphics guiGraphics, int x, int y, int blitOffset) {
		return false;
	}
}
