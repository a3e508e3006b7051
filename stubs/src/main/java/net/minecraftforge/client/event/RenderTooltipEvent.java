// Stand-in for Forge's client events: an item tooltip being gathered and drawn.
package net.minecraftforge.client.event;

import java.util.List;

import com.mojang.datafixers.util.Either;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {

	protected final ItemStack itemStack;

	protected RenderTooltipEvent(ItemStack itemStack) {
		this.itemStack = itemStack;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	@Cancelable
	public static class GatherComponents extends RenderTooltipEvent {

		private final List<Either<FormattedText, TooltipComponent>> tooltipElements;

		public GatherComponents(ItemStack itemStack, List<Either<FormattedText, TooltipComponent>> tooltipElements) {
			super(itemStack);
			this.tooltipElements = tooltipElements;
		}

		public List<Either<FormattedText, TooltipComponent>> getTooltipElements() {
			return tooltipElements;
		}
	}

	@Cancelable
	public static class Pre extends RenderTooltipEvent {

		private final GuiGraphics graphics;
		/**
		 * x and y have no setters here, unlike Forge's Pre, whose setX and setY move the tooltip.
		 */
		private int x;
		private int y;
		private final int screenWidth;
		private final int screenHeight;

		public Pre(ItemStack stack, GuiGraphics graphics, int x, int y, int screenWidth, int screenHeight) {
			super(stack);
			this.graphics = graphics;
			this.x = x;
			this.y = y;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
		}

		public GuiGraphics getGraphics() {
			return graphics;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}
	}
}
