/*
 * Paints the themed survival inventory: an optional side wing, the main plate, a decorated stage
 * behind the player model, every active slot tile, the crafting-result socket with its chevron, a
 * rule between the main grid and the hot slots, and the title label. background() draws these in a
 * fixed order and returns true once drawn, or false when there is no local player. The stage
 * rectangle in background() and the preview bounds in model() are computed separately from the
 * same offsets, so the two must change together. The helper glyphs bookGlyph and magnifier are
 * public to the package and are used by the recipe book style and the recipe button.
 */
package com.dragonminez.champions.client.inventory;

import com.dragonminez.champions.client.hotbar.ChampionsTiles;
import com.dragonminez.champions.consumable.client.ConsumableInventoryPanel;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;

public final class ChampionsInventoryPainter {

	private static final int NAVY = 0x101B27;
	private static final int RAIL = 0x425562;
	private static final int WELL = 0x070D14;
	private static final int CYAN = 0xFF94CFE2;
	private static final int GOLD = 0xFFEBC568;

	// Recipe book icon: '#' is the outline, '.' enclosed by the outline is page fill.
	private static final String[] BOOK = new String[]{
		".###.....###.",
		"#...##.##...#",
		"#.....#.....#",
		"#.##..#..##.#",
		"#.....#.....#",
		"#.##..#..##.#",
		"#.....#.....#",
		".####.#.####.",
		".....###....."
	};

	private ChampionsInventoryPainter() {
	}

	/**
	 * Draws back to front: the wing first, then the panel, the stage and the slots, with the model
	 * last so it lies over everything else. It also collects the slot bounds needed for the
	 * separator as it goes.
	 */
	static boolean background(InventoryScreen screen, GuiGraphics g, int mouseX, int mouseY, Slot hovered) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return false;
		}
		int left = screen.getGuiLeft();
		int top = screen.getGuiTop();
		int xSize = screen.getXSize();
		int ySize = screen.getYSize();

		// The wing is skipped only when the recipe book is open and the screen width field is
		// below 379, so both conditions must hold together to hide it.
		boolean recipeBookOpen = screen.m_5564_().m_100385_();
		boolean recipeNarrow = screen.f_96543_ < 379;

		boolean pinTheWing = !recipeBookOpen || !recipeNarrow;
		int[] wing = pinTheWing ? ConsumableInventoryPanel.wing() : null;
		if (wing != null) {
			wing(g, wing[0], wing[1], wing[2], wing[3]);
		}
		panel(g, left, top, xSize, ySize);
		// The stage is 50x70 at (left+26, top+8) with its foot one row under top+75, the model's
		// feet line; model() rebuilds this same box for its preview bounds.
		stage(g, left + 26, top + 8, 50, 70, top + 75 + 1, reducedMotion());

		Inventory inventory = player.m_150109_();
		Slot chamber = null;
		// The sentinels mean no slot of that group was seen. They are checked before the separator
		// is placed, so an empty group draws no separator.
		int mainEnd = Integer.MIN_VALUE;
		int hotTop = Integer.MAX_VALUE;
		int hotLeft = Integer.MAX_VALUE;
		int hotRight = Integer.MIN_VALUE;
		for (Slot slot : screen.m_6262_().f_38839_) {
			if (!slot.m_6659_()) {
				continue;
			}
			int sx = left + slot.f_40220_;
			int sy = top + slot.f_40221_;
			boolean playerSlot = slot.f_40218_ == inventory;
			int idx = slot.m_150661_();
			// Slots that pass the index check widen the hot* box: each adds a 16 px tile. Player
			// slots 9 to 35 only push down the bottom edge of the main grid.
			if (playerSlot && Inventory.m_36045_(idx)) {
				hotTop = Math.min(hotTop, slot.f_40221_);
				hotLeft = Math.min(hotLeft, slot.f_40220_);
				hotRight = Math.max(hotRight, slot.f_40220_ + 16);
			} else if (playerSlot && idx >= 9 && idx < 36) {
				mainEnd = Math.max(mainEnd, slot.f_40221_ + 16);
			}
			// Only a ResultSlot that holds an item counts as ready. If several result slots exist,
			// chamber keeps the last one found.
			boolean ready = slot instanceof ResultSlot && slot.m_6657_();
			if (slot instanceof ResultSlot) {
				chamber = slot;
				socket(g, sx, sy, ready);
			}
			// The hovered highlight wins over the lit tile. A slot is lit when it is a ready
			// result, or a hot slot whose index equals inventory.f_35977_.
			if (slot == hovered) {
				ChampionsTiles.slot(g, sx, sy, 16, true, 1F);
			} else if (ready || (playerSlot && Inventory.m_36045_(idx) && idx == inventory.f_35977_)) {
				ChampionsTiles.tile(g, sx, sy, 16, 2, true, 1F);
			} else {
				ChampionsTiles.slot(g, sx, sy, 16, false, 1F);
			}
		}
		if (chamber != null) {
			// The chevron ends just left of the result tile: it starts 19 px to the left and sits
			// on the tile's vertical middle, 8 px into its 16 px height.
			chevron(g, left + chamber.f_40220_ - 19, top + chamber.f_40221_ + 8, chamber.m_6657_());
		}
		// Both groups must exist before the separator's y is taken from ChampionsInventoryLayout.
		// A negative result from the layout also suppresses it.
		int separator = mainEnd != Integer.MIN_VALUE && hotTop != Integer.MAX_VALUE
			? ChampionsInventoryLayout.separatorY(mainEnd, hotTop) : -1;
		if (separator >= 0) {
			separator(g, left + hotLeft, top + separator, hotRight - hotLeft);
		}
		// (left+51, top+75) is the model's centre x and feet y; model() subtracts 51 and 75 from
		// these to get back to the stage box.
		model(g, player, left + 51, top + 75, mouseX, mouseY);
		return true;
	}

	/**
	 * A null title draws as empty text. The width budget is 176 - titleX - 7, so a titleX of 8
	 * leaves 161 px. The method always returns true.
	 */
	static boolean labels(GuiGraphics g, Component title, int titleX, int inventoryY) {
		Font font = Minecraft.m_91087_().f_91062_;
		String text = title == null ? "" : title.getString().toUpperCase(Locale.ROOT);
		Component label = ChampionsMenuTheme.fit(font, Component.m_237113_(text), 176 - titleX - 7);
		g.m_280614_(font, label, titleX + 1, inventoryY, CYAN, false);
		return true;
	}

	static void panel(GuiGraphics g, int x, int y, int w, int h) {
		ChampionsMenuTheme.plate(g, x, y, w, h, 5, ChampionsMenuTheme.alpha(NAVY, .96f));
		g.m_280024_(x + 5, y + 1, x + w - 1, y + 46,
			ChampionsMenuTheme.alpha(CYAN, .06f), ChampionsMenuTheme.alpha(CYAN, 0f));
		g.m_280509_(x + 8, y, x + w - 4, y + 1, ChampionsMenuTheme.alpha(CYAN, .24f));
		g.m_280509_(x + 6, y, x + 34, y + 1, ChampionsMenuTheme.alpha(CYAN, .72f));
		g.m_280509_(x, y + 7, x + 1, y + 26, ChampionsMenuTheme.alpha(CYAN, .60f));
		g.m_280509_(x + w - 36, y + h - 1, x + w - 8, y + h, ChampionsMenuTheme.alpha(CYAN, .30f));
	}

	/**
	 * The plate starts 8 px left of x, so the wing's rounded edge overlaps the area it is attached
	 * to, while its accents stay inside the given x..x+w.
	 */
	static void wing(GuiGraphics g, int x, int y, int w, int h) {
		ChampionsMenuTheme.plate(g, x - 8, y, w + 8, h, 5, ChampionsMenuTheme.alpha(NAVY, .96f));
		g.m_280024_(x + 1, y + 1, x + w - 1, y + Math.min(h - 2, 34),
			ChampionsMenuTheme.alpha(GOLD, .045f), ChampionsMenuTheme.alpha(GOLD, 0f));
		g.m_280509_(x + 4, y, x + w - 2, y + 1, ChampionsMenuTheme.alpha(GOLD, .24f));
		g.m_280509_(x + 6, y, x + Math.min(w - 4, 34), y + 1, ChampionsMenuTheme.alpha(GOLD, .72f));
		g.m_280509_(x, y + 6, x + 1, y + h - 6, ChampionsMenuTheme.alpha(RAIL, .55f));
	}

	/**
	 * Draws static layers first (well, glow, floor lines, perspective bars, foot rails, rivets),
	 * then the animated motes unless reduced is set.
	 */
	static void stage(GuiGraphics g, int x, int y, int w, int h, int footY, boolean reduced) {
		ChampionsMenuTheme.plate(g, x, y, w, h, 3, ChampionsMenuTheme.alpha(WELL, .94f));
		g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, 0x182C6382, 0x002C6382);
		g.m_280509_(x + 4, y, x + w, y + 1, ChampionsMenuTheme.alpha(CYAN, .16f));

		int centerX = x + w / 2;
		// Floor lines sit 2*coil² above footY: 2, 8, 18 and 32 px for coils 1 to 4. Each is
		// brighter than the last, and a line is dropped if it would fall within 10 px of the top.
		for (int coil = 1; coil < 5; coil++) {
			int lineY = footY - coil * coil * 2;
			if (lineY > y + 10) {
				g.m_280509_(x + 3, lineY, x + w - 3, lineY + 1, ChampionsMenuTheme.alpha(CYAN, .035f + coil * .012f));
			}
		}
		for (int bar = -2; bar <= 2; bar++) {
			for (int depth = 0; depth < 18; depth++) {
				// Bars fan out as depth grows. With bar=2 the offset goes from 10 px at depth 0 to
				// round(2*10.44)=21 px at depth 17. Pixels too close to the side edges are
				// skipped.
				int barX = centerX + Math.round(bar * (5f + depth * .32f));
				if (barX > x + 2 && barX < x + w - 3) {
					g.m_280509_(barX, footY - 18 + depth, barX + 1, footY - 17 + depth, ChampionsMenuTheme.alpha(CYAN, .07f));
				}
			}
		}
		g.m_280509_(centerX - w / 4 - 3, footY, centerX + w / 4 + 3, footY + 1, ChampionsMenuTheme.alpha(CYAN, .36f));
		g.m_280509_(centerX - w / 6, footY + 1, centerX + w / 6, footY + 2, ChampionsMenuTheme.alpha(CYAN, .12f));

		for (int rivet = 0; rivet < 3; rivet++) {
			int ry = y + 16 + rivet * 9;
			g.m_280509_(x + 2, ry, x + 5, ry + 1, ChampionsMenuTheme.alpha(CYAN, .26f));
			g.m_280509_(x + w - 5, ry, x + w - 2, ry + 1, ChampionsMenuTheme.alpha(CYAN, .26f));
		}
		// Returning here leaves only the static stage, so the reduced-motion setting removes every
		// moving pixel.
		if (reduced) {
			return;
		}
		double now = System.nanoTime() / 1.0e9;
		for (int mote = 0; mote < 5; mote++) {
			// Each mote loops from 0 to 1 about every 13.3 s (1/0.075). Their phases are offset by
			// 0.2, so the five motes are evenly staggered.
			double rise = (now * .075 + mote * .2) % 1.0;
			// Horizontal slots come from the fraction of mote*0.381966: mote 2 gives 0.764 and
			// mote 3 gives 0.146. This scatters the motes instead of lining them up.
			int mx = x + 5 + (int) ((w - 10) * ((mote * .381966) % 1.0));
			// The climb height is clamped to at least 1, so a stage whose foot lies near its top
			// cannot give a zero or negative range.
			int my = footY - 2 - (int) (rise * Math.max(1, footY - y - 8));
			g.m_280509_(mx, my, mx + 1, my + 2,
				ChampionsMenuTheme.alpha(CYAN, (float) (Math.sin(rise * Math.PI) * .22)));
		}
	}

	/**
	 * Draws a 22x22 plate 3 px out from the 16 px slot, with a gold top rail that is brighter when
	 * filled.
	 */
	static void socket(GuiGraphics g, int x, int y, boolean filled) {
		ChampionsMenuTheme.plate(g, x - 3, y - 3, 22, 22, 4, ChampionsMenuTheme.alpha(WELL, .90f));
		g.m_280509_(x + 1, y - 3, x + 19, y - 2, ChampionsMenuTheme.alpha(GOLD, filled ? .50f : .22f));
	}

	/**
	 * Three 2 px dashes lead into a 5-row upper arm and a 4-row lower arm. The arms share the tip
	 * row at midY, so the point is not drawn twice. The colours switch to gold when lit.
	 */
	static void chevron(GuiGraphics g, int x, int midY, boolean lit) {
		int glyph = lit ? GOLD : ChampionsMenuTheme.alpha(CYAN, .55f);
		int trace = lit ? ChampionsMenuTheme.alpha(GOLD, .55f) : ChampionsMenuTheme.alpha(CYAN, .28f);
		for (int i = 0; i < 3; i++) {
			g.m_280509_(x + i * 3, midY, x + i * 3 + 2, midY + 1, trace);
		}
		for (int i = 0; i < 5; i++) {
			g.m_280509_(x + 9 + i, midY - 4 + i, x + 11 + i, midY - 3 + i, glyph);
			if (i < 4) {
				g.m_280509_(x + 9 + i, midY + 4 - i, x + 11 + i, midY + 5 - i, glyph);
			}
		}
	}

	static void separator(GuiGraphics g, int x, int y, int w) {
		g.m_280509_(x, y, x + w, y + 1, ChampionsMenuTheme.alpha(RAIL, .40f));
		g.m_280509_(x, y, x + 10, y + 1, ChampionsMenuTheme.alpha(CYAN, .50f));
		g.m_280509_(x + w - 10, y, x + w, y + 1, ChampionsMenuTheme.alpha(CYAN, .50f));
	}

	/**
	 * Centres the 13x9 BOOK pattern on (cx, cy) by shifting left 6 and up 4, using integer halves.
	 * The paper is drawn first so the outline covers it.
	 */
	static void bookGlyph(GuiGraphics g, int cx, int cy, int color) {
		int ox = cx - BOOK[0].length() / 2;
		int oy = cy - BOOK.length / 2;
		// The paper alpha follows the caller's alpha: for a fully opaque colour it is 0.18, and
		// for a half-transparent one it is about 0.09.
		int paper = ChampionsMenuTheme.alpha(color, .18f * ((color >>> 24) / 255f));
		// The first and last rows are skipped. Only '.' cells strictly between a row's outermost
		// '#' marks are filled, so the dots outside the outline stay empty.
		for (int y = 1; y < BOOK.length - 1; y++) {
			String row = BOOK[y];
			int first = row.indexOf('#');
			int last = row.lastIndexOf('#');
			for (int x = first + 1; x < last; x++) {
				if (row.charAt(x) == '.') {
					g.m_280509_(ox + x, oy + y, ox + x + 1, oy + y + 1, paper);
				}
			}
		}
		// Each unbroken run of '#' is drawn as one rectangle. The top row ".###.....###."
		// therefore takes two fills, not six.
		for (int y = 0; y < BOOK.length; y++) {
			String row = BOOK[y];
			for (int x = 0; x < row.length(); ) {
				if (row.charAt(x) != '#') {
					x++;
					continue;
				}
				int end = x;
				while (end < row.length() && row.charAt(end) == '#') {
					end++;
				}
				g.m_280509_(ox + x, oy + y, ox + end, oy + y + 1, color);
				x = end;
			}
		}
	}

	/**
	 * Draws a 5x5 ring with open corners and a two-step diagonal handle, fitting in a 7x7 box
	 * anchored at (x, y).
	 */
	static void magnifier(GuiGraphics g, int x, int y, int color) {
		g.m_280509_(x + 1, y, x + 4, y + 1, color);
		g.m_280509_(x, y + 1, x + 1, y + 4, color);
		g.m_280509_(x + 4, y + 1, x + 5, y + 4, color);
		g.m_280509_(x + 1, y + 4, x + 4, y + 5, color);
		g.m_280509_(x + 4, y + 5, x + 6, y + 6, color);
		g.m_280509_(x + 5, y + 6, x + 7, y + 7, color);
	}

	private static void model(GuiGraphics g, LocalPlayer player, int cx, int feet, int mouseX, int mouseY) {
		// The scale stays 1 by 1 if the stats are absent, the scaling array is short or has null
		// entries, or the lookup throws.
		float[] body = {1f, 1f};
		try {
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
				Float[] scaling = data.getCharacter().getResolvedModelScaling();
				if (scaling != null && scaling.length >= 2 && scaling[0] != null && scaling[1] != null) {
					body[0] = scaling[0];
					body[1] = scaling[1];
				}
			});
		} catch (RuntimeException ignored) {
		}
		int scale = ChampionsInventoryLayout.modelScale(body[0], body[1]);
		// The look target is the model's eye height above the feet, so the head follows the mouse
		// relative to its eyes, not its feet.
		int lookY = feet - ChampionsInventoryLayout.eyesAbove(scale);
		// These undo background()'s offsets to recover the stage box, then inset it by 1 px so the
		// preview stays inside the stage border.
		int panelLeft = cx - 51 + 26;
		int panelTop = feet - 75 + 8;
		var bounds = new InventoryPreview.Bounds(panelLeft + 1, panelTop + 1,
			panelLeft + 50 - 1, panelTop + 70 - 1);
		InventoryPreview.draw(g, bounds, gfx -> InventoryPreview.withPlayer(player, () ->
			PortraitRenderContext.run(() -> InventoryScreen.m_274545_(gfx, cx, feet, scale,
				(float) (cx - mouseX), (float) (lookY - mouseY), player))));
	}

	/**
	 * Any runtime failure while reading the user config is treated as motion allowed.
	 */
	static boolean reducedMotion() {
		try {
			return ConfigManager.getUserConfig().isChampionsReducedMotion();
		} catch (RuntimeException ignored) {
			return false;
		}
	}
}
