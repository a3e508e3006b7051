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

	/** Whether the effect shows in the inventory: yes, unless an extension hides it. */
	default boolean isVisibleInInventory(MobEffectInstance instance) {
		return true;
	}

	/** Draws the effect's text itself and returns true, or returns false to let the game draw it. */
	default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
			GuiGraphics guiGraphics, int x, int y, int blitOffset) {
		return false;
	}

	/** Draws the icon itself and returns true, or returns false to let the game draw it. */
	default boolean renderInventoryIcon(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen,
			GuiGraphics guiGraphics, int x, int y, int blitOffset) {
		return false;
	}
}
