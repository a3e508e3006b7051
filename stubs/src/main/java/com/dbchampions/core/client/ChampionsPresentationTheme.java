// Replacement for the core mod's API: the look (font, panel drawing) another mod lends the core's presentations.
package com.dbchampions.core.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class ChampionsPresentationTheme {
	/** The lent look. */
	public interface Adapter {
		ResourceLocation font();

		void panel(GuiGraphics g, int x, int y, int w, int h, int color, float alpha);
	}

	private ChampionsPresentationTheme() {
	}

	/** The latest registration wins. */
	public static void register(Adapter value) {
	}
}
