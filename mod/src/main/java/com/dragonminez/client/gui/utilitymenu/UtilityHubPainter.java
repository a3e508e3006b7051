/*
 * Paints a 70 by 84 housing centred on (cx, cy). The housing helper lays out the stepped shape
 * twice, first the outer layer and then one pixel inside it. draw then adds edge accents, four
 * faint rows near the bottom and three small marks. Unless the user config's cinematic shake
 * intensity is zero or below, it also adds four specks whose height and alpha follow seconds.
 */
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Renders the utility hub housing with its stepped outline, accent marks and rising
 * pixels. The pixels are skipped at zero cinematic shake intensity.
 */
public final class UtilityHubPainter {
	private UtilityHubPainter() {
	}

	public static void draw(GuiGraphics g, int cx, int cy, double seconds) {
		int x = cx - 35;
		int y = cy - 42;
		int w = 70;
		int h = 84;

		// Outer and inner housing, built from pixel steps instead of a round mask.
		housing(g, x, y, w, h, 13, 0x753F6972);
		// Inset by one pixel with a cut one smaller, so the inner steps stay one pixel inside the
		// outer steps.
		housing(g, x + 1, y + 1, w - 2, h - 2, 12, 0xD50F1C27);
		g.m_280509_(cx - 12, y, cx + 12, y + 1, 0xC188D5BC);
		g.m_280509_(x, y + 29, x + 1, y + 42, 0x8859A0A9);
		g.m_280509_(x + w - 1, y + 42, x + w, y + 55, 0x8859A0A9);
		g.m_280509_(cx - 12, y + h - 1, cx + 12, y + h, 0x6659A0A9);

		for (int row = 0; row < 4; row++) {
			// Insets are 13, 15, 17 and 19, and each row sits 4 pixels above the last, so the rows
			// narrow upward.
			int inset = 13 + row * 2;
			g.m_280509_(x + inset, y + h - 9 - row * 4, x + w - inset, y + h - 8 - row * 4, 0x12488793);
		}
		for (int i = 0; i < 3; i++) {
			g.m_280509_(cx - 5 + i * 4, y + h - 4, cx - 3 + i * 4, y + h - 3, 0x4459A0A9);
		}
		if (ConfigManager.getUserConfig().getCinematicShakeIntensity() <= 0D) {
			return;
		}

		for (int i = 0; i < 4; i++) {
			// The phase wraps every 6.25 seconds, and the 0.247 offset staggers the specks.
			double phase = seconds * 0.16D + i * 0.247D;
			float t = (float) (phase - Math.floor(phase));
			// Alpha is 0 at both ends of the cycle and peaks at 0.38 at t = 0.5, where py = y +
			// 42.
			float a = (float) Math.sin(Math.PI * t) * 0.38F;
			// Even-numbered specks use the left column at x + 7, and odd-numbered specks use the
			// right column at x + 62.
			int px = i % 2 == 0 ? x + 7 : x + w - 8;
			int py = y + 64 - Math.round(t * 44F);
			g.m_280509_(px - 1, py - 1, px + 2, py + 2, ChampionsMenuTheme.alpha(0x66B7B8, a * 0.12F));
			g.m_280509_(px, py, px + 1, py + 1, ChampionsMenuTheme.alpha(0xA6E2D3, a));
		}
	}

	private static void housing(GuiGraphics g, int x, int y, int w, int h, int cut, int color) {
		// The middle band has height h - 2 * cut, so h must be at least 2 * cut. Each step row i
		// is then inset by cut - i, for example 13 at the top row when cut is 13.
		g.m_280509_(x, y + cut, x + w, y + h - cut, color);
		for (int i = 0; i < cut; i++) {
			int inset = cut - i;
			g.m_280509_(x + inset, y + i, x + w - inset, y + i + 1, color);
			g.m_280509_(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
		}
	}
}
