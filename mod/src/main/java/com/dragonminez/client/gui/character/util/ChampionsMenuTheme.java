/*
 * Supplies the palette, font choice and drawing helpers that the menu screens share: full-screen
 * chrome, chamfered plates, panels, headers, buttons, a framed stage and truncated labels. The
 * accent colour is looked up from the currently open screen on every call, so the same helper
 * tints differently per screen or active tab without the caller passing a colour. An entrance
 * animation is kept in static state tied to the current screen through a weak reference, and
 * chrome restarts it whenever a different screen is open. Colours are packed 32-bit ARGB ints,
 * combined through mix and alpha.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.champions.diarias.cliente.DiariasTela;
import com.dragonminez.champions.mundo.cliente.MundoCliente;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.common.config.ConfigManager;

import java.lang.ref.WeakReference;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/** Shared client-only presentation styling for the menus. */
public final class ChampionsMenuTheme {
	/**
	 * Palette entries are 0xAARRGGBB with full alpha; ink maps certain source RGB values onto
	 * them.
	 */
	public static final int GOLD = 0xFFEBC568;
	public static final int CYAN = 0xFF94CFE2;
	public static final int TEXT = 0xFFE4EDF3;
	public static final int MUTED = 0xFF8C9DAC;
	public static final ResourceLocation FONT = new ResourceLocation("dragonminez", "champions_ui");
	private static final ResourceLocation VANILLA_FONT = new ResourceLocation("dragonminez", "smooth");

	/** The "DMZ" menu font setting swaps in the smooth font. */
	public static ResourceLocation font() {
		// Comparing from the literal side means a null setting falls back to FONT instead of
		// throwing.
		return "DMZ".equals(ConfigManager.getUserConfig().getMenuFont()) ? VANILLA_FONT : FONT;
	}

	/**
	 * Holds only static members and is never instantiated.
	 */
	private ChampionsMenuTheme() {
	}

	/**
	 * Screen the entrance clock was last started for, held weakly so a closed screen is not kept
	 * reachable by this field.
	 */
	private static WeakReference<Screen> motionScreen = new WeakReference<>(null);
	/**
	 * System.nanoTime stamp taken when the current screen was first seen by entrance().
	 */
	private static long motionStarted;

	/** Active tab accent. */
	public static int accent() {
		// Read on every call, so the colour follows whatever screen is open at draw time.
		Screen screen = Minecraft.getInstance().screen;
		if (screen instanceof UtilityMenuScreen) return 0xFF88D5BC;
		if (screen instanceof DiariasTela) return 0xFFF0A23C;
		// A BaseMenuScreen whose active tab is null falls through to CYAN.
		if (screen instanceof BaseMenuScreen menu && menu.activeTab() != null) {
			return switch (menu.activeTab()) {
				case SKILLS, LINHAGEM, ULTIMATES, COMPENDIO -> CYAN;
				case STATS, ARTIFACTS, TITULOS -> GOLD;
				case PARTY -> 0xFFB6A4E3;
				case QUESTS -> 0xFFEB9B7D;
				case MISSIONS -> 0xFF92CBA8;
				case MINIGAMES -> 0xFFC2A0E7;
				case CONFIG -> 0xFFAABAC9;
				case TORNEIOS -> 0xFFE9845C;
				case ALMAS -> 0xFF9DB2FF;
				// This tab's colour comes from MundoCliente.acento() instead of a fixed value.
				case MUNDO -> MundoCliente.acento();
				case SINTONIA -> 0xFFFFD27A;
				case RANQUEADA -> 0xFFE8C35A;
				case REALIDADES -> 0xFFE07CFF;
			};
		}
		// Any other screen, or no screen at all.
		return CYAN;
	}

	/**
	 * Returns eased progress from 0 to 1 over 420 ms since the open screen was first seen here;
	 * the clock resets on the first call after the screen changes.
	 */
	private static float entrance() {
		Screen screen = Minecraft.getInstance().screen;
		if (motionScreen.get() != screen) {
			motionScreen = new WeakReference<>(screen);
			motionStarted = System.nanoTime();
		}
		// Elapsed nanoseconds over 420,000,000 gives a linear fraction clamped to [0,1]; 210 ms
		// gives 0.5.
		float progress = Math.max(0F, Math.min(1F, (System.nanoTime() - motionStarted) / 420_000_000F));
		// Cubic ease-out 1-(1-p)^3: p=0.5 yields 0.875, so motion starts fast and settles slowly.
		return 1F - (1F - progress) * (1F - progress) * (1F - progress);
	}

	/** Whether the current screen uses this theme. */
	public static boolean active() {
		Screen screen = Minecraft.getInstance().screen;
		return screen instanceof BaseMenuScreen || screen instanceof UtilityMenuScreen
				|| screen instanceof RaceSelectionScreen || screen instanceof CharacterCustomizationScreen;
	}

	/** Strips formatting codes and applies the menu font. */
	public static MutableComponent clean(Component text) {
		// Null text becomes an empty string, and stripping leaves the literal with only the menu
		// font style.
		String content = ChatFormatting.stripFormatting(text == null ? "" : text.getString());
		return Component.literal(content == null ? "" : content)
				.withStyle(Style.EMPTY.withFont(font()));
	}

	/**
	 * Matches on RGB bits only, so alpha is ignored: 0x80FFAA00 becomes GOLD at full alpha.
	 * Colours not listed come back unchanged, alpha included.
	 */
	public static int ink(int sourceColor) {
		return switch (sourceColor & 0xFFFFFF) {
			case 0x2BFFE2, 0x63FFFF, 0x68CCFF -> CYAN;
			case 0xD71432, 0xD7FEF5, 0xFF00FF, 0xFF69B4 -> MUTED;
			case 0xFBC51C, 0xFFAA00, 0xFFFF00 -> GOLD;
			case 0xFFD7AB, 0xFFFFFF -> TEXT;
			default -> sourceColor;
		};
	}

	/** Fills a rectangle with its top-left and bottom-right corners chamfered by {@code cut}. */
	public static void plate(GuiGraphics graphics, int x, int y, int width, int height, int cut, int color) {
		// Nothing is drawn for zero or negative sizes.
		if (width <= 0 || height <= 0) return;
		// The cut is clamped to half the shorter side so the two chamfers never overlap; width 20,
		// height 6, cut 4 gives 3.
		int clipped = Math.max(0, Math.min(cut, Math.min(width, height) / 2));
		graphics.fill(x, y + clipped, x + width, y + height - clipped, color);
		for (int i = 0; i < clipped; i++) {
			// Top row i starts clipped - i pixels in, stepping the top-left corner diagonally; the
			// mirrored bottom row ends the same distance short of the right edge.
			graphics.fill(x + clipped - i, y + i, x + width, y + i + 1, color);
			graphics.fill(x, y + height - i - 1, x + width - clipped + i, y + height - i, color);
		}
	}

	public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
		panel(graphics, x, y, width, height, accent(), 1F);
	}

	public static void panel(GuiGraphics graphics, int x, int y, int width, int height, int accent, float emergence) {
		// Emergence scales every alpha below, so zero or less draws nothing.
		if (emergence <= 0F || width <= 0 || height <= 0) return;
		plate(graphics, x, y, width, height, 4, alpha(0x101B27, 0.94F * emergence));
		graphics.fill(x + 8, y, x + width - 4, y + 1, alpha(accent, 0.24F * emergence));
		// Math.min keeps the left bar and the bright top segment inside small panels.
		graphics.fill(x, y + 6, x + 1, y + Math.min(height - 4, 24), alpha(accent, 0.60F * emergence));
		graphics.fill(x + 5, y, x + Math.min(width - 5, 31), y + 1, alpha(accent, 0.72F * emergence));
	}

	public static void header(GuiGraphics graphics, int x, int y, int width, int height) {
		plate(graphics, x, y, width, height, 3, 0x451F3547);
		// Short accent underline, capped at 27 px from the left, in the current screen's accent.
		graphics.fill(x + 6, y + height - 1, x + Math.min(width - 6, 27), y + height, alpha(accent(), .48F));
	}

	public static void button(GuiGraphics graphics, int x, int y, int width, int height,
	                          float progress, boolean active, boolean hovered) {
		button(graphics, x, y, width, height, progress, active, hovered, accent());
	}

	public static void button(GuiGraphics graphics, int x, int y, int width, int height,
	                          float progress, boolean active, boolean hovered, int accent) {
		// Hover fill blends by progress: 0 gives the first colour, 1 the second.
		int fill = hovered ? mix(0xD5192937, 0xF02B4253, progress) : 0x90131F2A;
		// Only an accent exactly equal to GOLD gets the warmer active fill.
		int activeFill = accent == GOLD ? 0xED302D25 : 0xED253A49;
		// Cut is at most 4 and a third of the height, so a 9 px button gets 3.
		plate(graphics, x, y, width, height, Math.min(4, height / 3), active ? activeFill : fill);
		int edge = active ? accent : mix(0xFF425562, accent, progress);
		// Inactive buttons with progress at or below 0.01 get only the plate.
		if (active || progress > .01F) {
			// The underline grows from x+3 across width-8 by progress; width 108 at progress 0.5
			// gives 50 px.
			int span = Math.max(0, width - 8);
			graphics.fill(x + 3, y + height - 2, x + 3 + Math.round(span * (active ? 1F : progress)),
					y + height - 1, alpha(edge, active ? .95F : .75F * progress));
			graphics.fill(x + 2, y + 4, x + 3, y + height - 4, alpha(edge, active ? .9F : .5F * progress));
			// Short trailing dash at the hover progress point.
			if (hovered && progress > .02F && width > 28) {
				// Same end point as the underline, so the dash rides its growing tip.
				int cursor = x + 3 + Math.round(span * progress);
				graphics.fill(Math.max(x + 3, cursor - 5), y + height - 3, cursor, y + height - 1,
						alpha(edge, .3F * progress));
			}
		}
	}

	/**
	 * Interpolates each ARGB channel linearly with progress clamped to [0,1]; mix(0xFF000000,
	 * 0xFF0000FF, .5F) gives 0xFF000080.
	 */
	public static int mix(int from, int to, float progress) {
		float ratio = Math.max(0F, Math.min(1F, progress));
		int a = Math.round(((from >>> 24) & 255) * (1F - ratio) + ((to >>> 24) & 255) * ratio);
		int r = Math.round(((from >> 16) & 255) * (1F - ratio) + ((to >> 16) & 255) * ratio);
		int g = Math.round(((from >> 8) & 255) * (1F - ratio) + ((to >> 8) & 255) * ratio);
		int b = Math.round((from & 255) * (1F - ratio) + (to & 255) * ratio);
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Replaces the alpha byte with the clamped opacity times 255, discarding the input's own
	 * alpha; alpha(GOLD, .5F) gives 0x80EBC568.
	 */
	public static int alpha(int aarrggbb, float opacity) {
		int alpha = Math.round(Math.max(0F, Math.min(1F, opacity)) * 255F);
		return alpha << 24 | (aarrggbb & 0x00FFFFFF);
	}

	public static void chrome(GuiGraphics graphics, int width, int height, Component title) {
		chrome(graphics, width, height, title, true);
	}

	public static void chrome(GuiGraphics graphics, int width, int height, Component title, boolean showWordmark) {
		// Translucent backdrop with a faint accent wash and a dot grid.
		graphics.fillGradient(0, 0, width, height, 0xE30A111C, 0xF2070D16);
		// Read once per frame; every fade below scales by it.
		float emergence = entrance();
		int color = accent();
		// The wash covers at most the top 180 px and fades to transparent.
		graphics.fillGradient(0, 0, width, Math.min(height / 2, 180), alpha(color, .035F * emergence), alpha(color, 0F));
		// Dots sit every 38 px, kept clear of the header area and footer line.
		for (int x = 24; x < width - 20; x += 38)
			for (int y = 68; y < height - 46; y += 38)
				graphics.fill(x, y, x + 1, y + 1, alpha(color, .055F * emergence));
		// A light sweep runs along the header line as the screen enters.
		int sweep = 22 + Math.round((width - 44) * emergence), lane = 50;
		// The sweep travels from x 22 to width-22 as emergence rises; the sine makes it brightest
		// mid-entrance and invisible at both ends, trailing 12 fading segments 3 px apart.
		float brightness = (float) Math.sin(emergence * Math.PI);
		for (int i = 0; i < 12; i++) {
			int x = sweep - i * 3;
			if (x >= 22 && x < width - 22)
				graphics.fill(x, lane, x + 2, lane + 1, alpha(color, brightness * (1F - i / 12F) * .65F));
		}
		Font font = Minecraft.getInstance().font;
		if (showWordmark)
			graphics.drawString(font, clean(Component.literal("CHAMPIONS")), 22, 15, MUTED, false);
		// The title is truncated to half the screen width minus 24, never below 70 px.
		graphics.drawString(font, fit(font, clean(title), Math.max(70, width / 2 - 24)), 22, 30, TEXT, true);
		// The accent underline grows to 76 px during the entrance; the faint line after it starts
		// at 52.
		graphics.fill(22, 49, 22 + Math.round(76F * emergence), 50, color);
		graphics.fill(52, 49, width - 22, 50, 0x184A6879);
		graphics.fill(22, height - 39, width - 22, height - 38, 0x153D5263);
		// Corner ornament is skipped when the header corner is occupied.
		if (!CantoCabecalho.ocupado(width)) for (int i = 0; i < 3; i++)
			plate(graphics, width - 43 - i * 9, 20 + i * 3, 6, 18 - i * 3, 2, alpha(color, (.10F + i * .06F) * emergence));
		// Side rails on both edges.
		for (int side = 0; side < 2; side++) {
			// Left rail at x 10, right rail mirrored at width-11.
			int x = side == 0 ? 10 : width - 11;
			graphics.fill(x, 64, x + 1, Math.min(height - 48, 94), alpha(color, .24F * emergence));
			for (int i = 0; i < 4; i++) graphics.fill(x, 101 + i * 5, x + 1, 103 + i * 5, alpha(color, .12F * emergence));
		}
	}

	public static void stage(GuiGraphics graphics, int x, int y, int width, int height) {
		stage(graphics, x, y, width, height, 17);
	}

	/** Framed stage with a floor line, perspective lines and rising motes. */
	public static void stage(GuiGraphics graphics, int x, int y, int width, int height, int arenaY) {
		panel(graphics, x, y, width, height);
		graphics.fillGradient(x + 8, y + 8, x + width - 8, y + height - 8, 0x122C6382, 0x002C6382);
		int cx = x + width / 2;
		// The floor offset is clamped between 17 and height-40, with 17 winning when the panel is
		// too short.
		int floor = y + height - Math.max(17, Math.min(height - 40, arenaY));
		for (int i = 1; i < 5; i++) {
			// Lines sit 2, 8, 18 and 32 px above the floor, and any within 32 px of the top are
			// skipped.
			int yy = floor - i * i * 2;
			if (yy > y + 32) graphics.fill(x + 8, yy, x + width - 8, yy + 1, alpha(accent(), .035F + i * .012F));
		}
		for (int side = -2; side <= 2; side++)
			for (int depth = 0; depth < 30; depth++) {
				// Five rays fan out from the centre, 8 px apart per side step and widening by .34
				// px per row over 30 rows above the floor.
				int xx = cx + Math.round(side * (8F + depth * .34F));
				if (xx > x + 8 && xx < x + width - 8)
					graphics.fill(xx, floor - 30 + depth, xx + 1, floor - 29 + depth, alpha(accent(), .07F));
			}
		graphics.fill(cx - width / 4, floor, cx + width / 4, floor + 1, alpha(accent(), .28F));
		for (int i = 0; i < 4; i++) {
			// Four tick pairs run down both edges, spaced at least 8 px apart.
			int yy = y + 44 + i * Math.max(8, (height - 100) / 4);
			if (yy < y + height - 36) {
				graphics.fill(x + 7, yy, x + 11, yy + 1, alpha(accent(), .28F));
				graphics.fill(x + width - 11, yy, x + width - 7, yy + 1, alpha(accent(), .28F));
			}
		}
		// Slowly rising motes above the floor line.
		double time = System.nanoTime() / 1_000_000_000D;
		for (int i = 0; i < 7; i++) {
			// Each mote's phase loops from 0 to 1 about every 13.3 s (1 / .075), offset by .143
			// per index.
			double period = (time * .075D + i * .143D) % 1D;
			// Stepping the index by .381966 modulo 1 spreads the seven motes across the inner
			// width.
			int px = x + 12 + (int) ((width - 24) * ((i * .381966D) % 1D));
			int py = floor - 3 - (int) (period * Math.max(1, floor - y - 34));
			// Opacity peaks at .2 halfway up and is zero at both ends of the rise.
			float life = (float) (Math.sin(period * Math.PI) * .2D);
			graphics.fill(px, py, px + 1, py + 2, alpha(accent(), life));
		}
	}

	/** Cleans the text and truncates it with an ellipsis to fit within the given width. */
	public static Component fit(Font font, Component text, int width) {
		// A non-positive width always yields empty text.
		if (width <= 0) return Component.empty();
		Component clean = clean(text);
		if (font.width(clean) <= width) return clean;
		String value = clean.getString();
		// Drops one code point at a time, so surrogate pairs stay whole, until the text plus an
		// ellipsis fits.
		while (!value.isEmpty() && font.width(clean(Component.literal(value + "\u2026"))) > width)
			value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
		// If even the ellipsis alone is too wide, returns empty text.
		return font.width(clean(Component.literal("\u2026"))) > width
				? Component.empty() : clean(Component.literal(value + "\u2026"));
	}

	/** Large regions draw a themed panel or header instead; small ones blit the texture. */
	public static void blit(GuiGraphics graphics, ResourceLocation texture, int x, int y,
	                        int u, int v, int width, int height, int atlasWidth, int atlasHeight) {
		// At width 64 or more the texture and UVs are ignored: height 30 or more draws a panel,
		// anything shorter a header.
		if (width >= 64 && height >= 30) panel(graphics, x, y, width, height);
		else if (width >= 64) header(graphics, x, y, width, height);
		else graphics.blit(texture, x, y, u, v, width, height, atlasWidth, atlasHeight);
	}

	public static void blit(GuiGraphics graphics, ResourceLocation texture, int x, int y,
	                        int u, int v, int width, int height) {
		// Assumes a 256 by 256 atlas.
		blit(graphics, texture, x, y, u, v, width, height, 256, 256);
	}
}
