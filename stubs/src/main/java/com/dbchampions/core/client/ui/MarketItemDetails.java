// Replacement for the core mod's API: the market detail panel's line sources and looks (plain stand-in: registrations kept).
package com.dbchampions.core.client.ui;

import com.dbchampions.core.api.portal.ItemDetailLine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Sources give an item's detail lines (null when the item is not theirs; the boolean asks for the
 * full detail); looks draw an item's preview. The registrations are kept for the core's market
 * panel, which is not part of this replacement (plain stand-in).
 */
public final class MarketItemDetails {
	/** Draws a preview of items it has, lending them to the player while drawn. */
	public interface Look {
		boolean has(ItemStack stack);

		int draw(GuiGraphics g, ItemStack stack, float x, float y, float w, float h, float yaw, float partialTick);

		void lent(Player player, boolean lent);
	}

	private static final Map<String, BiFunction<ItemStack, Boolean, List<ItemDetailLine>>> SOURCES = new LinkedHashMap<>();
	private static final List<Look> LOOKS = new ArrayList<>();

	private MarketItemDetails() {
	}

	public static synchronized void source(String id, BiFunction<ItemStack, Boolean, List<ItemDetailLine>> source) {
		if (id != null && source != null) SOURCES.put(id, source);
	}

	public static synchronized void look(Look look) {
		if (look != null) LOOKS.add(0, look);
	}
}
