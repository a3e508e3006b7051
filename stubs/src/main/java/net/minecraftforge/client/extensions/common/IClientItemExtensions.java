// Stand-in for Forge's client extensions: how an item is drawn (its custom renderer, if any).
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {

	/** The renderer for items drawn by code; none unless an item gives its own. */
	default BlockEntityWithoutLevelRenderer getCustomRenderer() {
		return null;
	}
}
