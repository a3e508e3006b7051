/*
 * Draws the pieces of a boss-fight HUD through a Pincel. Colour constants and the alfa/mix helpers
 * feed small primitives: rectangles, diamond crystals, a 16x16 pixel medal and a segmented
 * progress ring. The public widgets compose these primitives: boss bar, party list, downed and
 * revive prompts, attack prompt, portal and result cards. Text goes through tx and lw, where a
 * size of 9 means scale 1, and a string containing SEP is split and drawn piece by piece. Titles
 * go through titulo, escalaQueCabe, caberTitulo and ajusteVertical to shrink, shorten and re-align
 * them. The only shared state is constant data, with the medal grid built once when the class
 * loads.
 */
package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;

public final class BossHudPecas {

	/**
	 * Colours are ARGB ints with a full alpha byte; alfa and mix derive translucent or blended
	 * variants from them at draw time.
	 */
	public static final int TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC, DIM = 0xFF5E6E7C, GOLD = 0xFFEBC568;
	public static final int GOLD_HI = 0xFFFFE7A6;
	public static final int CYAN = 0xFF94CFE2, GREEN = 0xFF8EDB8C;
	public static final int BRASA = 0xFFFF7A4D, BRASA_HI = 0xFFFFD2B8;
	public static final int CHEFE = 0xFFE0524A, RASTRO = 0xFFF4E3C8;
	public static final int VAZIO = 0xFFA78BFF, VAZIO_HI = 0xFFE2DAFF, VERMELHO = 0xFFE86A5A;
	public static final int LEVANTAR = 0xFF6FE3A1, TRILHO = 0xFF22323F, TECLA = 0xFF2B4253;

	public static final String TEX_FENDA = "textures/gui/bosses/icone_fenda.png";
	public static final String TEX_TP    = "textures/gui/bosses/icone_tp.png";
	/**
	 * Width-to-height ratio of the rift icon; iconeFenda multiplies the requested height by it to
	 * get the drawn width.
	 */
	private static final double FENDA_ASPECTO = 1.1363636363636365;

	private BossHudPecas() {}

	/**
	 * Rows are medal levels 0..2, which medalha clamps to; columns are the five shades 0..4 that
	 * the medal grid stores, from dark to light.
	 */
	static final int[][] RAMPA_MED = {
		{ 0xFF4A2613, 0xFF7E4522, 0xFFB76F35, 0xFFE3A266, 0xFFFFD6AE },
		{ 0xFF414D5B, 0xFF72879A, 0xFFAFBFCC, 0xFFDDE7EF, 0xFFFFFFFF },
		{ 0xFF6E4410, 0xFFAB7420, 0xFFEBC568, 0xFFFFE7A6, 0xFFFFF8E0 },
	};
	/**
	 * One pair of ribbon shades per medal level; grid value 10 picks column 0 and 11 picks column
	 * 1.
	 */
	static final int[][] FITA_MED = {
		{ 0xFF2F6B58, 0xFF4F9C80 },
		{ 0xFF2C5F96, 0xFF4F9BE0 },
		{ 0xFF9E2F2A, 0xFFE0524A },
	};
	/**
	 * One accent per medal level. Callers index it directly with a level, so a non-negative level
	 * must be at most 2; negative levels are mapped to MUTED by the callers instead.
	 */
	public static final int[] COR_MED = { 0xFFE3A266, 0xFFDDE7EF, 0xFFFFE7A6 };

	private static final int[][] GRADE_MED = gradeMedalha();
	/**
	 * Marker that splits a string into pieces; tx draws a small square in the gap where each
	 * marker stood.
	 */
	private static final String SEP = " · ";
	/**
	 * Shared by botao, botaoX and botaoY so the close button's drawn box and its computed position
	 * agree.
	 */
	public static final int BOTAO_W = 92, BOTAO_H = 16;

	/**
	 * Replaces the alpha byte with a, clamped to 0..1 and rounded; the colour's old alpha is
	 * discarded. Example: alfa(GOLD, 0.5) gives alpha round(127.5) = 128, so 0x80EBC568.
	 */
	static int alfa(int cor, double a) {
		int x = (int) Math.round(255d * Math.max(0d, Math.min(1d, a)));
		return (x << 24) | (cor & 0xFFFFFF);
	}

	/**
	 * Interpolates each channel, alpha included, with t clamped to 0..1; >>> keeps the alpha byte
	 * from turning negative. Example: mix(0xFF000000, 0xFFFFFFFF, 0.25) gives 0xFF404040, since
	 * 255 * 0.25 = 63.75 rounds to 64.
	 */
	static int mix(int a, int b, double t) {
		t = Math.max(0d, Math.min(1d, t));
		int aa = (int) Math.round((a >>> 24) * (1 - t) + (b >>> 24) * t);
		int rr = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
		int gg = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
		int bb = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return (aa << 24) | (rr << 16) | (gg << 8) | bb;
	}

	/**
	 * Position and size are rounded separately, so the drawn width is always round(w), whatever
	 * fraction x has.
	 */
	private static void rect(Pincel g, double x, double y, double w, double h, int cor) {
		int x0 = (int) Math.round(x);
		int y0 = (int) Math.round(y);
		g.fill(x0, y0, x0 + (int) Math.round(w), y0 + (int) Math.round(h), cor);
	}

	/**
	 * Converts a text size into a scale factor, with 9 as the base: 9 gives 1.0 and 11 gives about
	 * 1.22.
	 */
	static float escala(double largura) {
		return (float) (largura / 9d);
	}

	/**
	 * Width of the gap that replaces a separator, for example 11 px at size 9.
	 */
	private static int sepW(double cam) {
		return (int) Math.round(cam) + 2;
	}

	/**
	 * Measures text exactly as tx advances: each piece's scaled width is rounded on its own and a
	 * sepW gap is added between pieces. txC and txD depend on this match to align text. The -1
	 * limit in split keeps empty trailing pieces, so a trailing SEP still counts one gap.
	 */
	public static int lw(Pincel g, String s, double cam) {
		if (s == null || s.isEmpty()) return 0;
		float k = escala(cam);
		if (!s.contains(SEP)) {
			return Math.round(g.largura(s) * k);
		}
		int w = 0;
		String[] partes = s.split(SEP, -1);
		for (int i = 0; i < partes.length; i++) {
			w += Math.round(g.largura(partes[i]) * k);
			if (i < partes.length - 1) w += sepW(cam);
		}
		return w;
	}

	/**
	 * When the scaled width exceeds maxW, asks g.caber to fit the text into maxW / k unscaled
	 * pixels. Nothing is drawn, and 0 is returned, when the fitted result is empty or only an
	 * ellipsis. Size 9 uses the unscaled texto call. The return value is the drawn width.
	 */
	private static int umPedaco(Pincel g, String pedaco, double x, double y, double cam, int cor, double maxW) {
		if (pedaco.isEmpty() || maxW <= 0d) return 0;
		float k = escala(cam);
		String enc = g.largura(pedaco) * k > maxW ? g.caber(pedaco, (int) (maxW / k)) : pedaco;
		if (enc.isEmpty() || enc.equals("…")) return 0;
		if (cam == 9d) g.texto(enc, (float) x, (float) y, cor, false, 0);
		else g.textoEscala(enc, (float) x, (float) y, k, cor, false, 0);
		return Math.round(g.largura(enc) * k);
	}

	// Pieces joined by SEP are drawn apart, with a small square standing in for the separator.
	public static int tx(Pincel g, String s, double x, double y, double cam, int cor, double maxW) {
		if (s == null || s.isEmpty()) return 0;
		if (!s.contains(SEP)) {
			return umPedaco(g, s, x, y, cam, cor, maxW);
		}
		double cx = x;
		String[] partes = s.split(SEP, -1);
		// The remaining budget is shared across all pieces, so later pieces are shortened or
		// dropped once earlier ones use up maxW.
		double sobra = maxW;
		for (int i = 0; i < partes.length; i++) {
			int w = umPedaco(g, partes[i], cx, y, cam, cor, sobra);
			cx += w;
			sobra -= w;
			if (i < partes.length - 1) {
				int sw = sepW(cam);
				// Dot size grows with the text size but is at least 2 px: cam 11 gives round(2.2)
				// = 2, and cam 15 gives 3.
				int d = Math.max(2, (int) Math.round(cam / 5d));
				// The dot is drawn only when more than the gap plus 8 px remain. The gap itself is
				// still advanced, which keeps the advance equal to lw.
				if (sobra > sw + 8) {
					// The dot sits centred in the gap at 42% of the text height, with 75% of the
					// text colour's own alpha.
					rect(g, Math.round(cx + sw / 2d - d / 2d), Math.round(y + cam * 0.42), d, d,
						alfa(cor, 0.75 * ((cor >>> 24) / 255d)));
				}
				cx += sw;
				sobra -= sw;
			}
		}
		return (int) Math.round(cx - x);
	}

	/**
	 * The measured width is capped at maxW, so text that tx will shorten still centres on cx.
	 * Example: lw 120 and maxW 100 start the text at cx - 50.
	 */
	public static void txC(Pincel g, String s, double cx, double y, double cam, int cor, double maxW) {
		int w = Math.min(lw(g, s, cam), (int) maxW);
		tx(g, s, Math.round(cx - w / 2d), y, cam, cor, maxW);
	}

	/**
	 * Same as txC, but the text's right edge lands on dx.
	 */
	public static void txD(Pincel g, String s, double dx, double y, double cam, int cor, double maxW) {
		int w = Math.min(lw(g, s, cam), (int) maxW);
		tx(g, s, Math.round(dx - w), y, cam, cor, maxW);
	}

	/**
	 * Picks a scale that fits, shortens the text with an ellipsis if it still overflows, then
	 * centres it on cx by its title width. The y position is shifted by ajusteVertical for the
	 * scale actually used. The shadow is passed without its alpha byte.
	 */
	static void titulo(Pincel g, String s, double cx, double y, float tam, int cor, int sombra, double maxW) {
		float k = escalaQueCabe(g, s, tam, maxW);
		String enc = caberTitulo(g, s, k, maxW);
		long x = Math.round(cx - g.larguraTitulo(enc, k) / 2f);
		g.titulo(enc, x, (float) y + ajusteVertical(g, enc, k, tam), k, cor, 1f, sombra & 0xFFFFFF);
	}

	/**
	 * Only ever drops an enlarged scale back to 1, and only when the title is too wide; any
	 * overflow that remains is left to caberTitulo.
	 */
	static float escalaQueCabe(Pincel g, String s, float escalaBase, double maxW) {
		if (escalaBase > 1f && g.larguraTitulo(s, escalaBase) > maxW) return 1f;
		return escalaBase;
	}

	/**
	 * Ratio of the title's rendered width to its plain width. When the plain width is 0 or less,
	 * for example on an empty string, it returns the requested scale.
	 */
	static float escalaReal(Pincel g, String enc, float escalaBase) {
		int lp = g.largura(enc);
		return lp <= 0 ? escalaBase : (float) g.larguraTitulo(enc, escalaBase) / (float) lp;
	}

	/**
	 * Moves text down by 3.5 px for each unit by which the measured scale falls short of the
	 * nominal one. Example: a measured scale of 1.0 against a nominal 1.5 shifts the text 1.75 px
	 * down.
	 */
	static float ajusteVertical(Pincel g, String enc, float tam, float nominal) {
		float kReal = escalaReal(g, enc, tam);
		return 3.5f * (nominal - kReal);
	}

	/**
	 * Removes one code point at a time, so surrogate pairs stay whole, until the text plus an
	 * ellipsis fits. Trailing spaces are stripped before the ellipsis is added. Returns "" when
	 * not even one character fits. This costs one width check per removed character.
	 */
	static String caberTitulo(Pincel g, String s, float k, double maxW) {
		if (g.larguraTitulo(s, k) <= maxW) return s;
		String enc = s;
		while (!enc.isEmpty() && g.larguraTitulo(enc + "…", k) > maxW) {
			enc = enc.substring(0, enc.offsetByCodePoints(enc.length(), -1));
		}
		return enc.isEmpty() ? "" : enc.stripTrailing() + "…";
	}

	// Word wrap; lines beyond the limit are merged into the last one.
	static List<String> quebrar(Pincel g, String s, int maxW, int max) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (String w : s.split(" ")) {
			String teste = cur.isEmpty() ? w : cur + " " + w;
			if (g.largura(teste) <= maxW || cur.isEmpty()) {
				cur = new StringBuilder(teste);
			} else {
				out.add(cur.toString());
				cur = new StringBuilder(w);
			}
		}
		if (!cur.isEmpty()) out.add(cur.toString());
		if (out.size() > max) {
			String sobra = String.join(" ", out.subList(max - 1, out.size()));
			out = new ArrayList<>(out.subList(0, max - 1));
			out.add(sobra);
		}
		return out;
	}

	/**
	 * Draws a dark plate first, then accent strokes over it: a faint full top line, a bright top
	 * segment of at most 34 px, a left edge segment and a bottom-right segment. Each width is
	 * clamped so short plates stay inside their bounds.
	 */
	static void placa(Pincel g, int x, int y, int w, int h, int raio, int acento) {
		g.plate(x, y, w, h, raio, alfa(0xFF101B27, 0.94));
		g.fill(x + raio + 2, y, x + w - 4, y + 1, alfa(acento, 0.24));
		g.fill(x + raio, y, x + raio + Math.min(w - 5 - raio, 34), y + 1, alfa(acento, 0.85));
		g.fill(x, y + raio + 1, x + 1, y + Math.min(h - 2, raio + 16), alfa(acento, 0.65));
		g.fill(x + w - Math.min(w - 5, 26), y + h - 1, x + w - raio, y + h, alfa(acento, 0.5));
	}

	/**
	 * Like placa with a fixed radius of 4, except every alpha is multiplied by tom; grupo passes
	 * 0.92 to dim the whole panel.
	 */
	static void painel(Pincel g, int x, int y, int w, int h, int acento, double tom) {
		int base = 0xFF101B27;
		g.plate(x, y, w, h, 4, alfa(base, 0.94 * tom));
		g.fill(x + 8, y, x + w - 4, y + 1, alfa(acento, 0.24 * tom));
		g.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alfa(acento, 0.6 * tom));
		g.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alfa(acento, 0.72 * tom));
	}

	// 16x16 medal map: -1 empty, 0..4 shade index into RAMPA_MED, 10/11 ribbon index into FITA_MED.
	private static int[][] gradeMedalha() {
		int[][] out = new int[16][16];
		for (int py = 0; py < 16; py++) {
			for (int px = 0; px < 16; px++) {
				// The centre sits at (7.5, 6), so the disc is placed high and the ribbons hang
				// from rows 10 to 15. r blends Chebyshev distance with scaled Manhattan distance,
				// which gives an octagonal outline.
				double cx = px - 7.5d, cy = py - 6d;
				double r = Math.max(Math.max(Math.abs(cx), Math.abs(cy)), (Math.abs(cx) + Math.abs(cy)) * 0.7071d);
				int ink = -1;
				// Ribbon columns 3..6 and 9..12 each lose one bottom pixel to notch the tails. The
				// outer two columns of each ribbon take shade 11 and the inner two take shade 10.
				boolean fitaEsq = py >= 10 && px >= 3 && px <= 6 && !(py == 15 && px == 5);
				boolean fitaDir = py >= 10 && px >= 9 && px <= 12 && !(py == 15 && px == 10);
				if (fitaEsq) ink = 10 + (px == 3 || px == 4 ? 1 : 0);
				if (fitaDir) ink = 10 + (px == 9 || px == 10 ? 1 : 0);
				// The disc is tested after the ribbons, so it overwrites them where they overlap.
				if (r <= 6.4d) {
					// luz is positive toward the upper left, so pixels there take lighter shades.
					double luz = (-cx - cy) / 9d;
					// The rim, beyond r 5, starts at shade 3 with a steeper light response; the
					// interior starts at shade 2.
					int tom = r > 5d ? 3 + (int) Math.round(luz * 1.6d) : 2 + (int) Math.round(luz * 1.1d);
					// A central diamond plus a horizontal and a vertical bar form an embossed
					// cross. Example: pixel (7,6) has cx -0.5 and cy 0, so it falls in the diamond
					// and takes shade 4.
					boolean relevo = Math.abs(cx) + Math.abs(cy) <= 1.6d
						|| (Math.abs(cx) <= 0.5d && Math.abs(cy) <= 3.1d)
						|| (Math.abs(cy) <= 0.5d && Math.abs(cx) <= 3.1d);
					if (relevo) {
						tom = Math.abs(cx) + Math.abs(cy) <= 1.0d ? 4 : 3 + (luz > -0.1d ? 1 : 0);
					} else if (r <= 4.6d && r > 3.6d) {
						tom = Math.max(0, tom - 1);
					}
					ink = Math.max(0, Math.min(4, tom));
				}
				out[py][px] = ink;
			}
		}
		return out;
	}

	/**
	 * The level is clamped to 0..2 for colours, while a negative level also draws at 40% alpha.
	 * Each grid cell is tam / 16 pixels, at least 1, so the drawn size is 16 cells of that size;
	 * tam 48 gives 3 px cells and a 48 px medal.
	 */
	public static void medalha(Pincel g, double cx, double cy, int tam, int nivel) {
		int nv = Math.max(0, Math.min(2, nivel));
		double alfa = nivel < 0 ? 0.4d : 1d;
		int px = Math.max(1, tam / 16);
		int ox = (int) Math.round(cx - tam / 2d);
		int oy = (int) Math.round(cy - tam / 2d);
		for (int py = 0; py < 16; py++) {
			for (int x = 0; x < 16; x++) {
				int ink = GRADE_MED[py][x];
				if (ink < 0) continue;
				int cor = ink >= 10 ? FITA_MED[nv][ink - 10] : RAMPA_MED[nv][ink];
				g.fill(ox + x * px, oy + py * px, ox + (x + 1) * px, oy + (py + 1) * px, alfa(cor, alfa));
			}
		}
	}

	// Progress ring starting at the top, going clockwise.
	public static void anel(Pincel g, double cx, double cy, double r, double grossura,
							double prog, int acesa, int apagada) {
		// Uses at least 32 segments, or 5 per pixel of radius: r 13 gives 65. Each quad spans 1.02
		// segments so neighbours overlap and hide seams.
		int segmentos = Math.max(32, (int) (r * 5d));
		for (int i = 0; i < segmentos; i++) {
			double a0 = i / (double) segmentos, a1 = (i + 1.02d) / (double) segmentos;
			double ang0 = -Math.PI / 2d + a0 * Math.PI * 2d;
			double ang1 = -Math.PI / 2d + a1 * Math.PI * 2d;
			// A segment is lit when its midpoint fraction is at most prog. Example: with 64
			// segments and prog 0.5, segment 31 (midpoint 0.492) is lit and segment 32 (midpoint
			// 0.508) is not, so exactly 32 are lit.
			int cor = (a0 + 0.5d / segmentos) <= prog ? acesa : apagada;
			double rInt = r - grossura;
			double xa = cx + Math.cos(ang0) * rInt, ya = cy + Math.sin(ang0) * rInt;
			double xb = cx + Math.cos(ang1) * rInt, yb = cy + Math.sin(ang1) * rInt;
			// Corners run inner start, inner end, outer end, outer start, so the quad covers the
			// ring's thickness along that arc.
			g.quad((float) xa, (float) ya, (float) xb, (float) yb,
				(float) (cx + Math.cos(ang1) * r), (float) (cy + Math.sin(ang1) * r),
				(float) (cx + Math.cos(ang0) * r), (float) (cy + Math.sin(ang0) * r),
				cor);
		}
	}

	/**
	 * Fills a diamond one row at a time. Each row is 2 * (meia - |dy|) + 1 wide; meia 3 gives rows
	 * of 1, 3, 5, 7, 5, 3 and 1 px.
	 */
	static void cristal(Pincel g, double cx, double cy, int meia, int cor) {
		int x = (int) Math.round(cx), y = (int) Math.round(cy);
		for (int dy = -meia; dy <= meia; dy++) {
			int lar = meia - Math.abs(dy);
			g.fill(x - lar, y + dy, x + lar + 1, y + dy + 1, cor);
		}
	}

	/**
	 * A lit life diamond adds a smaller highlight raised 1 px, but only when meia is at least 3.
	 * tom becomes the alpha of every colour here.
	 */
	static void vida(Pincel g, double cx, double cy, int meia, boolean acesa, double tom) {
		if (acesa) {
			cristal(g, cx, cy, meia, alfa(GOLD, tom));
			if (meia >= 3) cristal(g, cx, cy - 1, meia - 2, alfa(GOLD_HI, tom));
		} else {
			cristal(g, cx, cy, meia, alfa(0xFF243140, tom));
		}
	}

	/**
	 * A lit anchor is drawn in the cold colour with a hot core of at least half-size 1. An unlit
	 * anchor is dark, tinted 18% toward the cold colour.
	 */
	static void ancora(Pincel g, double cx, double cy, int meia, boolean acesa, int fria, int quente) {
		if (acesa) {
			cristal(g, cx, cy, meia, alfa(fria, 1d));
			cristal(g, cx, cy - 1, Math.max(1, meia - 2), alfa(quente, 1d));
		} else {
			cristal(g, cx, cy, meia, alfa(mix(0xFF1A2230, fria, 0.18), 1d));
		}
	}

	/**
	 * A pixel figure made of head, shoulders and body, with a faded second figure to its right.
	 * The whole group is about 12 px wide; placaPortal advances 15 px past it.
	 */
	static void gente(Pincel g, double x, double y, int cor) {
		rect(g, x + 3, y, 3, 3, cor);
		rect(g, x + 1, y + 4, 7, 4, cor);
		rect(g, x + 2, y + 3, 5, 1, cor);
		rect(g, x + 9, y + 1, 2, 2, alfa(cor, 0.55));
		rect(g, x + 9, y + 4, 3, 4, alfa(cor, 0.55));
	}

	static void pontoVivo(Pincel g, double cx, double cy, int cor) {
		// Pulses with g.agoraMs on a period of 2π * 250 ms, about 1.57 s. The halo radius swings
		// between 7 and 9 and its alpha between 0.35 and 0.6.
		double pulso = 0.5 + 0.5 * Math.sin(g.agoraMs() / 250d);
		g.halo((float) cx, (float) cy, (float) (7 + 2 * pulso), (float) ((7 + 2 * pulso) * 0.8), cor, (float) (0.35 + 0.25 * pulso));
		// A solid 4 px core, lightened 25% toward white, is drawn over the halo.
		rect(g, cx - 2, cy - 2, 4, 4, alfa(mix(cor, 0xFFFFFFFF, 0.25), 1d));
	}

	static void iconeFenda(Pincel g, double cx, double cy, double h) {
		double w = h * FENDA_ASPECTO;
		// The icon is centred on (cx, cy); its width comes from the height and the fixed aspect.
		g.imagem(TEX_FENDA, Math.round(cx - w / 2d), Math.round(cy - h / 2d), (float) w, (float) h, 0xFFFFFFFF);
	}

	// Draws a small pixel "x" and returns the width it takes.
	static int xis(Pincel g, double x, double y, double cam, int cor) {
		// b is the cell size, rounded from cam / 9 and at least 1: size 9 gives 1 and size 18
		// gives 2. The cross starts 2 cells below y. Skipping i == 2 draws the shared centre cell
		// only once. The returned 6 cells leave a 1-cell gap after the 5-cell glyph.
		int b = (int) Math.max(1, Math.round(cam / 9d));
		for (int i = 0; i < 5; i++) {
			rect(g, x + i * b, y + i * b + 2 * b, b, b, cor);
			if (i != 2) rect(g, x + (4 - i) * b, y + i * b + 2 * b, b, b, cor);
		}
		return 6 * b;
	}

	/**
	 * A card of fixed 36 px height: a 1.5-scale title in acento2 with an acento shadow, an accent
	 * underline 90 px long, and centred size-9 subtext. Both text lines leave 8 px margins.
	 */
	public static void alerta(Pincel g, int x, int y, int w, String titulo, String sub, int acento, int acento2) {
		int h = 36;
		int cx = x + w / 2;
		placa(g, x, y, w, h, 5, acento);
		g.fill(x + 6, y + h - 2, x + 96, y + h - 1, alfa(acento, 0.8));
		titulo(g, titulo, cx, y + 5, 1.5f, acento2, acento, w - 16);
		txC(g, sub, cx, y + 23, 9d, TEXT, w - 16);
	}

	/**
	 * Convenience form with watermark 0, which disables the sweeping highlight.
	 */
	public static void barra(Pincel g, int x, int y, int w, String nome, String valor, int max, int acesas,
							 float frac, float fracOmbra, float granulado, String etiqueta, int cor, boolean moido) {
		barra(g, x, y, w, nome, valor, max, acesas, frac, fracOmbra, granulado, etiqueta, cor, moido, 0);
	}

	/**
	 * The 34 px boss card. Life crystals sit at the top right, the value sits left of them, and
	 * the name and an optional tag badge fill the rest. Below are the main bar with a damage trail
	 * and quarter ticks, and a thin granulado strip.
	 */
	public static void barra(Pincel g, int x, int y, int w, String nome, String valor, int max, int acesas,
							 float frac, float fracOmbra, float granulado, String etiqueta, int cor, boolean moido,
							 int watermark) {
		int h = 34;
		placa(g, x, y, w, h, 6, cor);
		int direita = x + w - 10;

		// Crystal i is drawn at direita - (max - 1 - i) * 10 - 3, so i 0 is the leftmost. Example:
		// max 3 and acesas 1 give crystal 0 lit in MUTED, crystal 1 enlarged in the accent as the
		// next one, and crystal 2 dark.
		for (int i = max - 1; i >= 0; i--) {
			double cxp = direita - (max - 1 - i) * 10 - 3;
			boolean acesa = i < acesas;
			boolean proxima = i == acesas;
			cristal(g, cxp, y + 10, proxima ? 4 : 3,
				acesa ? alfa(MUTED, 1d) : proxima ? alfa(cor, 1d) : 0xFF425562);
		}
		// The value ends 3 px left of the first crystal and is drawn at size 11, at most 40 px
		// wide.
		int xValor = direita - max * 10 - 3;
		int wValor = lw(g, valor, 11d);
		txD(g, valor, xValor, y + 5, 11d, TEXT, 40);
		// The name limit uses the value's unclamped measured width.
		int limiteNome = xValor - wValor - 6;

		int wEtq = (etiqueta != null && !etiqueta.isEmpty()) ? lw(g, etiqueta, 9d) + 10 : 0;
		// The name budget is clamped to 40..150 px after reserving the tag's width plus a 6 px
		// gap.
		int wNome = Math.max(40, Math.min(150, limiteNome - (x + 9) - (wEtq > 0 ? wEtq + 6 : 0)));
		// The name drops to size 9 when its size-10 width exceeds min(132, wNome).
		double escalaNome = lw(g, nome, 10d) > Math.min(132, wNome) ? 9d : 10d;
		int usadoNome = tx(g, nome, x + 9, y + 6, escalaNome, mix(cor, 0xFFFFFFFF, 0.35), wNome);

		int livre = limiteNome - (x + 9 + usadoNome + 6);
		// The tag is drawn only when at least 24 px remain after the name.
		if (wEtq > 0 && livre >= 24) {
			int ew = Math.min(wEtq, livre);
			// The tag aims 12 px right of the card's centre, but is clamped between the end of the
			// name and the name limit.
			int ex = Math.max(x + 9 + usadoNome + 6, Math.min(limiteNome - ew, x + w / 2 - ew / 2 + 12));
			int fundo = moido ? mix(0xE0101B27, GREEN, 0.22) : mix(0xE0101B27, cor, 0.22);
			g.plate(ex, y + 4, ew, 12, 2, fundo);
			tx(g, etiqueta, ex + 5, y + 6, 9d, moido ? GREEN : mix(cor, 0xFFFFFFFF, 0.5), ew - 8);
		}
		// The main bar is 6 px high, 18 px below the top, with 9 px side margins.
		int ex = x + 9, ey = y + 18, ew = w - 18, eh = 6;
		g.plate(ex, ey, ew, eh, 1, TRILHO);
		// The trail is drawn first and only when it exceeds frac, so the live fill covers all but
		// the lost portion. Example: ew 200, frac 0.4 and fracOmbra 0.55 give a RASTRO strip to
		// 110 px under a 80 px fill.
		int fim = Math.round(ew * fracOmbra);
		int larg = Math.round(ew * frac);
		if (fracOmbra > frac) {
			g.fill(ex, ey, ex + fim, ey + eh, alfa(RASTRO, 0.8));
		}
		if (larg > 0) {
			g.plate(ex, ey, larg, eh, 1, moido ? 0xFF7E8C98 : CHEFE);
			g.fill(ex, ey, ex + larg, ey + 1, alfa(0xFFFFFFFF, 0.25));
			// The sweep runs only for a non-zero watermark colour and never when moido is set.
			if (watermark != 0 && !moido) {
				brilhoQueSobe(g, ex, ey, larg, watermark);
			}
		}
		// The tick marks are drawn after the fill so they stay visible over it.
		int[] marcas = {75, 50, 25};
		for (int pct : marcas) {
			int mx = ex + (ew * pct / 100);
			g.fill(mx, ey, mx + 1, ey + eh, alfa(0xFF070E17, 0.85));
		}

		// A separate 2 px strip, 8 px below the bar, shows granulado clamped to 0..1 in
		// near-white.
		g.fill(ex, ey + 8, ex + ew, ey + 10, TRILHO);
		g.fill(ex, ey + 8, ex + Math.round(ew * Math.max(0f, Math.min(1f, granulado))), ey + 10,
			alfa(0xFFFFFFFF, 0.9));
	}

	/**
	 * Adds motion over a filled bar: an accent top line, a gradient streak up to 18 px long
	 * trailing the moving head, and a pulsing halo and cap at the fill's end.
	 */
	static void brilhoQueSobe(Pincel g, int ex, int ey, int ew, int acento) {
		long ms = g.agoraMs();
		g.fill(ex, ey, ex + ew, ey + 1, alfa(acento, 0.7));
		int jan = Math.min(18, ew);

		// Bright streak sweeping along the bar every 700 ms.
		int cabeca = ex + Math.round(ew * ((ms % 700L) / 700f));
		// The streak is skipped while its head is within 2 px of the bar start, which avoids a
		// zero-width gradient.
		if (cabeca - ex > 2) {
			g.gradH(Math.max(ex, cabeca - jan), ey - 1, cabeca, ey + 1, alfa(acento, 0.0), alfa(mix(acento, 0xFFFFFFFF, 0.3), 0.95));
		}

		// The pulse swings from 0.5 to 1.0, scaling the alpha of the halo and the end cap.
		float pulso = 0.75f + 0.25f * (float) Math.sin(ms / 110d);
		g.halo(ex + ew - 1, ey + 3, 10f, 7f, acento, 0.32f * pulso);
		g.fill(ex + ew - 2, ey - 1, ex + ew, ey + 7, alfa(mix(acento, 0xFFFFFFFF, 0.35), 0.95 * pulso));
	}

	/**
	 * A 20 px variant with a 3 px bar. Unlike barra, it clamps both fractions before drawing. The
	 * label's budget subtracts the value's width and padding.
	 */
	public static void barraCompacta(Pincel g, int x, int y, int w, String rotulo, String valor,
									 float frac, float fracOmbra, int cor) {
		int h = 20;
		placa(g, x, y, w, h, 4, cor);
		int wValor = lw(g, valor, 9d);
		txD(g, valor, x + w - 9, y + 4, 9d, TEXT, 40);
		tx(g, rotulo, x + 9, y + 4, 9d, mix(cor, 0xFFFFFFFF, 0.35), Math.max(0, w - 18 - wValor - 8));
		int ex = x + 9, ey = y + 14, ew = w - 18, eh = 3;
		float f = Math.max(0f, Math.min(1f, frac));
		float om = Math.max(0f, Math.min(1f, fracOmbra));
		int larg = Math.round(ew * f);
		int ombra = Math.round(ew * om);
		g.fill(ex, ey, ex + ew, ey + eh, TRILHO);
		if (om > f) g.fill(ex, ey, ex + ombra, ey + eh, alfa(RASTRO, 0.8));
		if (larg > 0) {
			g.fill(ex, ey, ex + larg, ey + eh, CHEFE);
			g.fill(ex, ey, ex + larg, ey + 1, alfa(0xFFFFFFFF, 0.25));
		}
	}

	public record LinhaParte(int pos, String nome, int golpes, boolean eu) {}

	/**
	 * Header height 44, plus 11 px per ranking row, plus 4 px of bottom padding; 3 rows give 81.
	 */
	public static int alturaSuaParte(int linhas) {
		return 44 + linhas * 11 + 4;
	}

	/**
	 * A fixed 150 px panel. A ring of radius 13, coloured by fase clamped to 0..2, surrounds a 16
	 * px medal. A scale-2 hit count and the part label sit to the right, and the ranking rows
	 * follow from y + 45. The player's own row gets a gold highlight, and each name's budget
	 * subtracts the width of that row's count.
	 */
	public static void suaParte(Pincel g, int x, int y, String label, String parte,
								int golpes, int nivel, int fase, float frac, List<LinhaParte> rank) {
		int w = 150;
		painel(g, x, y, w, alturaSuaParte(rank.size()), GOLD, 1.0);

		tx(g, label, x + 8, y + 5, 9d, GOLD, w - 16);

		double cx = x + 22, cy = y + 29;
		anel(g, cx, cy, 13d, 2.5, frac, COR_MED[Math.max(0, Math.min(2, fase))], TRILHO);
		medalha(g, cx, cy, 16, nivel);

		g.titulo(Integer.toString(golpes), x + 42, y + 17, 2.0f, 0xFFFFFFFF, 1f, 0xBFD0DC);
		tx(g, parte, x + 42, y + 34, 9d, MUTED, w - 50);

		int ln = y + 45;
		for (LinhaParte l : rank) {
			if (l.eu()) g.plate(x + 4, ln - 1, w - 8, 11, 2, alfa(GOLD, 0.16));
			int cor = l.eu() ? GOLD_HI : MUTED;
			String g2 = Integer.toString(l.golpes());
			int largG = lw(g, g2, 9d);
			tx(g, Integer.toString(l.pos()), x + 8, ln, 9d, l.eu() ? GOLD_HI : DIM, 14);
			tx(g, l.nome(), x + 22, ln, 9d, l.eu() ? GOLD_HI : TEXT, w - 8 - 22 - largG - 4);
			txD(g, g2, x + w - 8, ln, 9d, cor, 60);
			ln += 11;
		}
	}

	public record Membro(String nome, float vida, int vidas, boolean caido, float levantar, boolean eu,
						 int vidasMax) {
		/**
		 * A member built without a maximum gets vidasMax 0, which makes losangos fall back to 4
		 * diamonds.
		 */
		public Membro(String nome, float vida, int vidas, boolean caido, float levantar, boolean eu) {
			this(nome, vida, vidas, caido, levantar, eu, 0);
		}

		/**
		 * With a known maximum, shows max(vidasMax, min(5, vidas)) diamonds, capped at 5. Example:
		 * vidasMax 3 and vidas 4 give 4, while vidasMax 7 gives 5.
		 */
		int losangos() {
			return vidasMax > 0 ? Math.min(5, Math.max(vidasMax, Math.min(5, vidas))) : 4;
		}
	}

	/**
	 * 14 px per row plus 6 px of padding.
	 */
	public static int alturaGrupo(int membros) {
		return 6 + 14 * membros;
	}

	public static void grupo(Pincel g, int x, int y, List<Membro> membros, String rodape, int acento) {
		int w = 118;
		// A non-empty footer counts as one more row when sizing the panel.
		painel(g, x, y, w, alturaGrupo(membros.size() + ((rodape != null && !rodape.isEmpty()) ? 1 : 0)), acento, 0.92);
		int ln = y + 4;
		for (Membro m : membros) {
			tx(g, m.nome(), x + 7, ln, 9d, m.eu() ? GOLD : TEXT, 70);
			// A negative life count hides the diamonds.
			if (m.vidas() >= 0) {
				int total = m.losangos();
				for (int i = 0; i < total; i++) {
					boolean cheio = i < m.vidas();
					double tom = cheio ? 1d : 0.55d;
					// Diamond 0 is the rightmost at x + w - 9, and the rest step 6 px to the left.
					// Empty diamonds use 55% alpha.
					vida(g, x + w - 9 - i * 6, ln + 4, 2, cheio, tom);
				}
			}
			int bx = x + 7, by = ln + 10, bw = 60, bh = 2;
			int efeito = Math.round(bw * Math.max(0f, Math.min(1f, m.vida())));
			g.fill(bx, by, bx + bw, by + bh, TRILHO);

			// A downed member gets a red bar and a small ring. The ring shows revive progress in
			// green when levantar is positive, and a full red ring otherwise.
			if (m.caido()) {
				g.fill(bx, by, bx + efeito, by + bh, VERMELHO);
				double cx = x + w - 40, cy = ln + 6;
				anel(g, cx, cy, 4d, 1.5, m.levantar() > 0 ? m.levantar() : 1d,
					m.levantar() > 0 ? LEVANTAR : VERMELHO, TRILHO);
			} else {
				// A standing member's bar turns red below 30% health.
				g.fill(bx, by, bx + efeito, by + bh, m.vida() < 0.3f ? VERMELHO : LEVANTAR);
			}
			ln += 14;
		}
		if (rodape != null && !rodape.isEmpty()) tx(g, rodape, x + 7, ln + 2, 9d, MUTED, w - 12);
	}

	public static int larguraCaido(Pincel g, String topo, String indicador, String desfecho) {
		int lTopo = g.larguraTitulo(topo, 1.5f);
		int lInd = lw(g, indicador, 9d);
		int lDes = lw(g, desfecho, 9d);
		// The width needed is the larger of the 1.5-scale title plus 8 and the widest text line
		// plus 20.
		return Math.max(lTopo + 8, Math.max(lInd, lDes) + 20);
	}

	public static void caido(Pincel g, int x, int y, int w, String topo, String indicador, String desfecho,
							 float frac) {
		caido(g, x, y, w, topo, indicador, desfecho, frac, null, 0f);
	}

	/**
	 * A ring of radius 12 with the timer, the title below it, and a 26 px plate from y + 50. A
	 * non-empty indicadorVida replaces the two text lines with a label over a health bar.
	 */
	public static void caido(Pincel g, int x, int y, int w, String topo, String indicador, String desfecho,
							 float frac, String indicadorVida, float vidaFrac) {
		int cx = x + w / 2;
		boolean comVida = indicadorVida != null && !indicadorVida.isEmpty();

		anel(g, cx, y + 12, 12d, 3d, frac, VERMELHO, 0xCC22323F);
		titulo(g, topo, cx, y + 32, 1.5f, 0xFFFFD2C8, VERMELHO, w);
		g.plate(x, y + 50, w, 26, 3, 0xC0101B27);
		if (comVida) {
			txC(g, indicadorVida, cx, y + 53, 9d, mix(LEVANTAR, 0xFFFFFFFF, 0.25), w - 8);

			int bx = x + 6, bw = w - 12, by = y + 66, bh = 7;
			// The fill uses the bar's inner width bw - 2. Example: w 120 gives bw 108, and
			// vidaFrac 0.5 gives round(53) = 53 px.
			int cheio = Math.round((bw - 2) * Math.max(0f, Math.min(1f, vidaFrac)));
			g.plate(bx, by, bw, bh, 2, 0xCC1A2733);
			if (cheio > 0) {
				g.gradH(bx + 1, by + 1, bx + 1 + cheio, by + bh - 1,
					alfa(mix(LEVANTAR, 0xFF000000, 0.25), 1d), alfa(mix(LEVANTAR, 0xFFFFFFFF, 0.3), 1d));
				// A 2 px white marker shows where the fill ends.
				g.fill(bx + cheio, by, bx + cheio + 2, by + bh, alfa(0xFFFFFFFF, 0.9));
			}
		} else {
			txC(g, indicador, cx, y + 53, 9d, TEXT, w - 8);
			txC(g, desfecho, cx, y + 64, 9d, MUTED, w - 8);
		}
	}

	public static int larguraLevantar(Pincel g, String texto) {
		// Text width plus 7 px of padding on each side.
		return lw(g, texto, 9d) + 14;
	}

	/**
	 * A revive ring of radius 8 above a 15 px text plate, with the text centred in w - 6.
	 */
	public static void levantar(Pincel g, int x, int y, int w, String texto, float frac) {
		int cx = x + w / 2;
		anel(g, cx, y + 8, 8d, 2d, frac, LEVANTAR, 0xCC22323F);
		g.plate(x, y + 20, w, 15, 3, 0xC0101B27);
		txC(g, texto, cx, y + 23, 9d, TEXT, w - 6);
	}

	public static int larguraAssistir(Pincel g, String indicador) {
		// Reserves 30 px beyond the text for the three diamonds and the padding that assistir
		// draws before it.
		return lw(g, indicador, 9d) + 30;
	}

	public static void assistir(Pincel g, int x, int y, int w, String indicador) {
		g.plate(x, y, w, 18, 3, 0xC0101B27);
		for (int v = 0; v < 3; v++) vida(g, x + 8 + v * 6, y + 9, 2, false, 1.0);
		tx(g, indicador, x + 24, y + 5, 9d, MUTED, w - 26);
	}

	/**
	 * The cap is tinted 45% toward the accent while pulsa is set, and has an accent bottom edge.
	 * When the measured scale comes out at 1.5, the label sits 2 px from the top; otherwise it is
	 * centred using a 7 px glyph height times the measured scale.
	 */
	private static void teclaCap(Pincel g, int x, int y, int w, int h, String rotulo, int acento, boolean pulsa) {
		g.plate(x, y, w, h, 2, pulsa ? mix(TECLA, acento, 0.45) : TECLA);
		g.fill(x + 1, y + h - 1, x + w - 1, y + h, alfa(acento, 0.9));

		float k = escalaReal(g, rotulo, 1.5f);
		float ty = Math.abs(k - 1.5f) < 0.01f ? y + 2 : y + (h - 7f * k) / 2f;
		g.titulo(rotulo, Math.round(x + w / 2f - g.larguraTitulo(rotulo, 1.5f) / 2f), ty, 1.5f, 0xFFEAF4F7, 1f, 0);
	}

	/**
	 * A 62 px card: a header row with the label, the name or title, a key cap and the hit count,
	 * then a gradient progress bar and a time line. A non-empty titulo replaces the name and
	 * removes the key cap.
	 */
	public static void golpe(Pincel g, int x, int y, int w, String rotulo, String nome, String tecla,
							 String hits, String tempo, float frac, boolean segurando, int acento, int acento2,
							 String titulo) {
		int h = 62;
		int cx = x + w / 2;
		placa(g, x, y, w, h, 6, acento);
		boolean comTitulo = titulo != null && !titulo.isEmpty();
		String norte = comTitulo ? titulo : nome;
		int lHits = g.larguraTitulo(hits, 1.5f);
		int teclaW = comTitulo ? 0 : Math.max(22, g.larguraTitulo(tecla, 1.5f) + 10);
		// The space for the name subtracts 36 px of margins, the hit-count width twice so the name
		// stays centred, and the key cap with its gap. Example: w 200, lHits 20 and teclaW 22 give
		// 200 - 36 - 40 - 28 = 96.
		int sobra = w - 36 - 2 * lHits - (comTitulo ? 0 : (6 + teclaW));
		float k = escalaQueCabe(g, norte, 1.5f, sobra);
		int lN = g.larguraTitulo(norte, k);
		// The name and the key cap are centred on cx together as one group.
		int nx = cx - (comTitulo ? lN : (lN + 6 + teclaW)) / 2;
		float dy = y + 6 + ajusteVertical(g, norte, k, 1.5f);
		if (comTitulo) {
			g.titulo(norte, nx, dy, k, 0xFFFFD2C8, 1f, 0xE86A5A);
		} else {
			g.titulo(norte, nx, dy, k, acento2, 1f, acento & 0xFFFFFF);
			teclaCap(g, nx + lN + 6, y + 4, teclaW, 17, tecla, acento, segurando);
		}
		// The label on the left is limited to the space ending 6 px before the name.
		tx(g, rotulo, x + 12, y + 9, 9d, mix(acento, 0xFFFFFFFF, 0.35), Math.max(0, nx - x - 18));
		g.titulo(hits, x + w - 12 - lHits, y + 7 + ajusteVertical(g, hits, 1.5f, 1.5f), 1.5f, TEXT, 1f, 0);
		int bx = x + 12, by = y + 26, bw = w - 24, bh = 10;
		// The fill uses the inner width bw - 2 and is clamped to 0..1; a white marker follows its
		// end.
		int larg = Math.round((bw - 2) * Math.max(0f, Math.min(1f, frac)));
		g.plate(bx, by, bw, bh, 2, 0xFF1A2733);
		if (larg > 0) {
			g.gradH(bx + 1, by + 1, bx + 1 + larg, by + bh - 1, alfa(mix(acento, 0xFF000000, 0.2), 1d), alfa(acento2, 1d));
			g.fill(bx + 1, by + 1, bx + 1 + larg, by + 2, alfa(0xFFFFFFFF, 0.35));
			g.fill(bx + larg, by, bx + larg + 2, by + bh, alfa(0xFFFFFFFF, 0.9));
		}
		txC(g, tempo, cx, y + 44, 9d, TEXT, w - 24);
	}

	/**
	 * golpes serves as the medal level: -1 gives MUTED and a faded medal, and a non-negative value
	 * indexes COR_MED, so it must be at most 2. pendencia switches the title to ember colours. The
	 * bottom line shows razao clamped to 0..1 across w - 74 px.
	 */
	public static void resultadoMundo(Pincel g, int x, int y, int w, String titulo, String sub,
									  String ritmo, int golpes, float razao, boolean pendencia) {
		int h = 66;
		int acento = golpes >= 0 ? COR_MED[golpes] : MUTED;
		placa(g, x, y, w, h, 6, acento);
		g.halo(x + 32, y + 33, 30f, 24f, acento, 0.25f);
		medalha(g, x + 32, y + 33, 48, golpes);
		int esq = x + 62;
		float k = escalaQueCabe(g, titulo, 1.5f, w - 72);
		String encTitulo = caberTitulo(g, titulo, k, w - 72);
		g.titulo(encTitulo, esq, y + 7 + ajusteVertical(g, encTitulo, k, 1.5f), k,
			pendencia ? BRASA_HI : TEXT, 1f, (pendencia ? BRASA : MUTED) & 0xFFFFFF);
		tx(g, sub, esq, y + 28, 9d, acento, w - 72);
		tx(g, ritmo, esq, y + 41, 9d, MUTED, w - 72);
		g.fill(esq, y + 55, x + w - 12, y + 57, TRILHO);
		g.fill(esq, y + 55, esq + Math.round((w - 74) * Math.max(0f, Math.min(1f, razao))), y + 57, alfa(acento, 0.9));
	}

	public static void placaPortal(Pincel g, int x, int y, int w, String nome, String status, String aceso,
								   int abertas, int portas, int acento, int quente) {
		int h = 26;

		// The door count is clamped to 0..5, and this clamp drives both the anchor row and the
		// space reserved for it.
		portas = Math.max(0, Math.min(5, portas));
		placa(g, x, y, w, h, 6, acento);
		g.halo(x + 12, y + 13, 9f, 7.2f, acento, 0.4f);
		iconeFenda(g, x + 12, y + 13, 18d);
		int rodovia = x + w - 8 - 2;
		// The anchor row spans (portas - 1) * 12 + 4 px, ending 10 px from the right edge.
		int tSeta = portas > 0 ? (portas - 1) * 12 + 4 : 0;
		int xPortas = portas > 0 ? (rodovia - tSeta - 6) : x + w - 8;
		int nx = x + 22;
		int wStatus = lw(g, status, 11d);
		int ePlaca = xPortas - nx - 8;

		int ySub = wStatus + 7 + 4;
		// The name's budget is what is left of the plate after 15 px for the people icon, the
		// aceso width plus 5, and the status width plus 11. It is capped at 130 and at least 10 px
		// when passed to tx.
		int subDisp = ePlaca - 15 - lw(g, aceso, 9d) - 5 - ySub;
		int nomeDisp = Math.min(130, subDisp);
		int pos = nx + tx(g, nome, nx, y + 9, 9d, MUTED, Math.max(10, nomeDisp)) + 5;
		pos += tx(g, status, pos, y + 8, 11d, quente, 40) + 7;
		rect(g, pos, y + 12, 2, 2, alfa(MUTED, 0.7));
		pos += 8;
		gente(g, pos, y + 9, MUTED);
		pos += 15;
		tx(g, aceso, pos, y + 9, 9d, TEXT, Math.max(0, xPortas - pos));
		// Anchors step 12 px from the right, and the first abertas of them are lit.
		for (int i = 0; i < portas; i++) {
			int px = x + w - 8 - 2 - (portas - 1 - i) * 12;
			ancora(g, px, y + 13, 4, i < abertas, acento, quente);
		}
	}

	/**
	 * A green pulsing dot is followed by an inline row: tag, dot, name, side, dot, time. The
	 * optional remate is right-aligned in gold.
	 */
	public static void placaFora(Pincel g, int x, int y, int w, String talCom, String nome, String side,
								 String tempo, String remate, int acento, int remateCor) {
		int h = 26;
		int wRemate = remate == null ? 0 : lw(g, remate, 9d);
		placa(g, x, y, w, h, 6, acento);
		pontoVivo(g, x + 12, y + 13, GREEN);
		int rodovia = x + w - 9;
		int fimRemate = rodovia - wRemate - (wRemate > 0 ? 6 : 0);
		int wTal = lw(g, talCom, 9d);
		int wNome = lw(g, nome, 9d);
		int wTempo = lw(g, tempo, 9d);
		int wSide = lw(g, side, 10d);
		int gt = 15;
		int larguraTudo = (x + 20 + wTal + gt + wNome + 4 + wSide + gt + wTempo);
		// curto is set when the row at normal spacing would cross the remate's area; it switches
		// the pads from 7/8 to 3/5 and the name gap from 4 to 3.
		boolean curto = larguraTudo > fimRemate;
		int pad = curto ? 3 : 7;
		int padSide = curto ? 5 : 8;
		int cursor = x + 20;
		cursor += tx(g, talCom, cursor, y + 9, 9d, remateCor, 120) + pad;
		rect(g, cursor, y + 12, 2, 2, alfa(MUTED, 0.7));
		cursor += padSide;
		// The name takes what remains after the side, the time and the pads, and is always at
		// least 16 px.
		int wPrinc = Math.max(16, fimRemate - cursor - (wSide + (curto ? 3 : 4)) - pad - padSide - wTempo);
		cursor += tx(g, nome, cursor, y + 9, 9d, TEXT, wPrinc) + (curto ? 3 : 4);
		int wTela = 36;
		cursor += tx(g, side, cursor, y + 8, 10d, mix(CHEFE, 0xFFFFFFFF, 0.4), wTela) + pad;
		rect(g, cursor, y + 12, 2, 2, alfa(MUTED, 0.7));
		cursor += padSide;
		tx(g, tempo, cursor, y + 9, 9d, TEXT, Math.max(0, fimRemate - cursor));
		if (wRemate > 0) {
			int rx = x + w - 9;
			txD(g, remate, rx, y + 9, 9d, GOLD_HI, 50);
		}
	}

	/**
	 * Callback that draws a prize icon. The default 6-argument form ignores the texture and calls
	 * the 5-argument form, so an implementation needs only that one; premios always calls the
	 * 6-argument form.
	 */
	public interface PintaItem {
		void item(Pincel g, String enc, int x, int y, int tam);

		default void item(Pincel g, String enc, String tex, int x, int y, int tam) {
			item(g, enc, x, y, tam);
		}
	}

	public record ItemPremio(String enc, int qtd, String tex) {
		/**
		 * Without a texture the item gets "", which texturaDoPremio turns back into "".
		 */
		public ItemPremio(String enc, int qtd) {
			this(enc, qtd, "");
		}
	}

	// Accepts only a safe "namespace:path.png" texture location; anything else yields "".
	public static String texturaDoPremio(String tex) {
		if (tex == null) return "";
		// The input is trimmed first; blank input or input over 200 characters is rejected.
		String t = tex.trim();
		if (t.isEmpty() || t.length() > 200) return "";
		// A path without a colon gets a default namespace prefix before checking.
		if (t.indexOf(':') < 0) t = "dragonminez:" + t;
		// Only lowercase letters, digits and _ . - are allowed, plus / in the path, and the path
		// must end in .png. The "..", "//" and ":/" checks reject traversal-like paths the pattern
		// alone would let through. Example: "x:Gui.png" yields "" because of the uppercase letter.
		return t.matches("[a-z0-9_.-]+:[a-z0-9_./-]+\\.png")
			&& !t.contains("..") && !t.contains("//") && !t.contains(":/") ? t : "";
	}

	public record LinhaTop(int pos, String nome, int golpes, boolean eu) {}

	/**
	 * All texts for the room result card. med ranges from -1 to 2. An empty frente hides its row,
	 * and a non-empty avisoPremio replaces the prize list.
	 */
	public record DadosSala(
		String titulo, String sub, int med, String medNome, String nGolpes,
		String tempoRot, String tempo, String frenteRot, String frente,
		String papelRot, String papel,
		String topRot, String golpesRot,
		List<LinhaTop> top,
		String premiosRot, String tp, List<ItemPremio> itens,
		String fechar, boolean vitoria, String avisoPremio
	) {}

	public static int botaoX(int x, int w) {
		// The close button sits 8 px in from the card's right edge.
		return x + w - 8 - BOTAO_W;
	}

	public static int botaoY(int y, int h) {
		// The close button sits 8 px up from the card's bottom edge.
		return y + h - 8 - BOTAO_H;
	}

	/**
	 * Title and subtitle span the top. The left column, from x + 16, shows the medal, the medal
	 * name, the hit count, time, front and a wrapped role. The right column, from x + 116 and w -
	 * 132 wide, shows the top list and the prizes. prog drives the 120 px line at the bottom left
	 * and granulado the close button's fill.
	 */
	public static void resultadoSala(Pincel g, int x, int y, int w, int h, DadosSala d, float prog, float granulado, PintaItem item) {
		int acento = d.vitoria() ? GOLD : VERMELHO;
		int cx = x + w / 2;
		placa(g, x, y, w, h, 7, acento);

		titulo(g, d.titulo(), cx, y + 10, 2.0f, d.vitoria() ? GOLD_HI : 0xFFFFD2C8, acento, w - 30);
		txC(g, d.sub(), cx, y + 30, 9d, MUTED, w - 40);

		int ex = x + 16;
		int mc = d.med() >= 0 ? COR_MED[d.med()] : MUTED;
		g.halo(ex + 40, y + 74, 40f, 32f, mc, 0.28f);
		medalha(g, ex + 40, y + 74, 48, d.med());
		txC(g, d.medNome(), ex + 40, y + 100, 11d, mc, 88);
		txC(g, d.nGolpes(), ex + 40, y + 113, 9d, TEXT, 88);
		int ry = y + 130;
		// Each value is right-aligned to ex + 84, 1 px higher and at size 10.
		tx(g, d.tempoRot(), ex, ry, 9d, MUTED, 44); txD(g, d.tempo(), ex + 84, ry - 1, 10d, TEXT, 40); ry += 13;
		if (d.frente() != null && !d.frente().isEmpty()) {
			tx(g, d.frenteRot(), ex, ry, 9d, MUTED, 72); txD(g, d.frente(), ex + 84, ry - 1, 10d, TEXT, 20); ry += 13;
		}
		tx(g, d.papelRot(), ex, ry + 1, 9d, MUTED, 86); ry += 12;
		// The role wraps to at most 3 lines; the joined last line is then shortened by tx at 88
		// px.
		for (String l : quebrar(g, d.papel(), 88, 3)) { tx(g, l, ex, ry, 9d, CYAN, 88); ry += 10; }

		int qx = x + 116, qw = w - 132, ty = y + 46;
		g.plate(qx, ty, qw, 13, 3, 0xE61A2733);
		int gw = lw(g, d.golpesRot(), 9d);
		tx(g, d.topRot(), qx + 5, ty + 2, 9d, MUTED, qw - gw - 14);
		txD(g, d.golpesRot(), qx + qw - 5, ty + 2, 9d, MUTED, 70);
		int rr = ty + 15;
		for (LinhaTop l : d.top()) {
			if (l.eu()) g.plate(qx, rr - 2, qw, 12, 3, 0xB21F2E3B);
			int cor = l.eu() ? GOLD : TEXT;
			String g2 = Integer.toString(l.golpes());
			tx(g, Integer.toString(l.pos()), qx + 4, rr, 9d, l.eu() ? GOLD : DIM, 12);
			tx(g, l.nome(), qx + 16, rr, 9d, cor, qw - 16 - 9 - lw(g, g2, 9d));
			txD(g, g2, qx + qw - 5, rr, 9d, cor, 70);
			rr += 13;
		}

		// Prizes start 8 px below the last ranking row, so their position moves with the length of
		// the list.
		premios(g, d, qx, qw, rr + 8, item);

		int ry2 = botaoY(y, h);
		g.fill(x + 16, ry2 + 7, x + 16 + 120, ry2 + 7 + 2, TRILHO);
		g.fill(x + 16, ry2 + 7, x + 16 + Math.round(120 * Math.max(0f, Math.min(1f, prog))),
			ry2 + 7 + 2, alfa(MUTED, 1d));
		botao(g, botaoX(x, w), ry2, d.fechar(), granulado, CYAN);
	}

	private static void premios(Pincel g, DadosSala d, int x, int w, int y, PintaItem item) {
		// A notice takes precedence: it is drawn alone in a 22 px box, and the tp line and items
		// are skipped.
		boolean semPremios = d.avisoPremio() != null && !d.avisoPremio().isEmpty();
		boolean apostila = d.tp() != null && !d.tp().isEmpty();
		// With no notice, no tp and no items, nothing is drawn, not even the prize label.
		if (!semPremios && !apostila && d.itens().isEmpty()) return;
		int ry = y;
		tx(g, d.premiosRot(), x, ry, 9d, GOLD, 120);
		ry += 11;

		if (semPremios) {
			g.plate(x, ry, w, 22, 3, 0xD3202018);
			tx(g, d.avisoPremio(), x + 6, ry + 7, 9d, MUTED, w - 12);
			return;
		}

		g.plate(x, ry, w, 54, 3, 0xD3202018);
		if (apostila) {
			g.imagem(TEX_TP, x + 6, ry + 6, 14f, 14f, 0xFFFFFFFF);
			tx(g, d.tp(), x + 24, ry + 7, 12d, GOLD_HI, w - 30);
		}

		int bx = x + 6, fim = x + w - 6;
		for (int i = 0; i < d.itens().size(); i++) {
			ItemPremio it = d.itens().get(i);
			String nq = Integer.toString(it.qtd());
			// Each cell is a 24 px slot, 8 px for the x mark and gap, and the count's width; cells
			// advance by that plus 8. Example: a count 12 px wide gives wc 44 and a step of 52.
			int wc = 24 + 8 + lw(g, nq, 9d);
			if (bx + wc > fim) {
				// Items that do not fit are summarised as "+N".
				int sobra = d.itens().size() - i;
				tx(g, "+" + sobra, bx, ry + 33, 9d, MUTED, Math.max(0, fim - bx));
				break;
			}
			g.plate(bx, ry + 26, 24, 24, 3, 0xC00B141D);
			item.item(g, it.enc(), it.tex(), bx + 2, ry + 28, 20);
			int nx = bx + 26, nyy = ry + 26 + 7;
			// xis returns 6 px at size 9, and the count follows right after it.
			nx += xis(g, nx, nyy, 9d, MUTED);
			tx(g, nq, nx, nyy, 9d, MUTED, 28);
			bx += wc + 8;
		}
	}

	/**
	 * fita blends the base toward a lighter shade. Above 0.01 it also draws an underline growing
	 * with fita and a faint left mark, with their alpha scaled by fita.
	 */
	private static void botao(Pincel g, int x, int y, String texto, float fita, int acento) {
		g.plate(x, y, BOTAO_W, BOTAO_H, Math.min(4, 5), mix(0xD5192937, 0xF02B4253, fita));
		if (fita > 0.01f) {
			g.fill(x + 3, y + BOTAO_H - 2, x + 3 + Math.round((BOTAO_W - 8) * fita), y + BOTAO_H - 1, alfa(acento, fita * 0.75));
			g.fill(x + 2, y + 4, x + 3, y + BOTAO_H - 4, alfa(acento, fita * 0.5));
		}
		txC(g, texto, x + BOTAO_W / 2d, y + 4, 9d, TEXT, BOTAO_W - 4);
	}
}
