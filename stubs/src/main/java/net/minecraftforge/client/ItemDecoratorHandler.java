// Stand-in for Forge's client: extra decorations drawn over an item in a slot (none here).
package net.minecraftforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class ItemDecoratorHandler {

	private static final ItemDecoratorHandler EMPTY = new ItemDecoratorHandler();

	private ItemDecoratorHandler() {
	}

	public static ItemDecoratorHandler of(ItemStack stack) {
		return EMPTY;
	}

	public void render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset) {
	}
}
