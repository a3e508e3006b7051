// Replacement for the core mod's API: the core's cosmetics screen hooks, thumbnails and badges (plain stand-in: no drawing).
package com.dbchampions.core.cosmetics.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Other mods replace how an item's thumbnail is drawn and which badges a card shows. The
 * catalogue's own badges come from the item's "badges" asset: "Label:RRGGBB" entries separated by
 * commas (a bad colour gives white).
 */
public final class CosmeticsScreen {
	/** Draws an item's thumbnail in a box. */
	public interface ThumbnailRenderer {
		void render(GuiGraphics g, Cosmetics.Item item, int x, int y, int w, int h, float partialTick);
	}

	/** A label on an item card, with its colour (RGB). */
	public record Badge(String label, int color) {
	}

	private static ThumbnailRenderer thumbnailRenderer = (g, item, x, y, w, h, partialTick) -> {
	};

	private CosmeticsScreen() {
	}

	public static synchronized void thumbnailRenderer(ThumbnailRenderer renderer) {
		if (renderer != null) thumbnailRenderer = renderer;
	}

	public static synchronized void badgeProvider(Function<Cosmetics.Item, List<Badge>> provider) {
	}

	public static List<Badge> catalogBadges(Cosmetics.Item item) {
		List<Badge> out = new ArrayList<>();
		String spec = item == null ? null : item.assets().get("badges");
		if (spec == null || spec.isBlank()) return out;
		for (String part : spec.split(",")) {
			String p = part.trim();
			if (p.isEmpty()) continue;
			int i = p.lastIndexOf(':');
			String label = i < 0 ? p : p.substring(0, i).trim();
			int color = 0xFFFFFF;
			if (i >= 0) {
				try {
					color = Integer.parseInt(p.substring(i + 1).trim().replace("#", ""), 16) & 0xFFFFFF;
				} catch (NumberFormatException e) {
					color = 0xFFFFFF;
				}
			}
			if (!label.isEmpty()) out.add(new Badge(label, color));
		}
		return out;
	}
}
