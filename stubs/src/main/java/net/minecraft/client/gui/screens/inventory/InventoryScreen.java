// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
	private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

	public InventoryScreen(InventoryMenu menu, Inventory inventory) {
		super(menu, inventory, Component.m_237115_("container.crafting"));
	}

	/**
	 * Draws nothing here; the game draws the background.
	 */
	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
	}

	public RecipeBookComponent m_5564_() {
		return recipeBookComponent;
	}

	/**
	 * Empty here; in the game it draws the entity facing the mouse.
	 */
	public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
	}

	public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
	}
}
