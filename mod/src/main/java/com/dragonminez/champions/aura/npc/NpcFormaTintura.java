/*
 * Dresses an NPC texture with the head area of a pattern texture. cabeca reads Bedrock-style
 * geometry JSON and collects the UV rectangles, normalised to 0..1, of every cube whose bone is
 * "head" or lies under it. mascara turns those rectangles into a per-pixel mask for a given size.
 * vestir brings both images to a common size and copies masked pattern pixels onto the target. On
 * the way it recolours hair-hue and eye-hue pixels with the requested colours, scaled by their
 * brightness, and rescales skin pixels so they match the target's average skin colour.
 */
package com.dragonminez.champions.aura.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NpcFormaTintura {

	/**
	 * Hue bands in degrees as produced by hsv. The skin band [8, 36) lies below the hair band, so
	 * skin and hair never match the same pixel.
	 */
	static final double CABELO_DE = 38.0, CABELO_ATE = 78.0;
	static final double OLHO_DE = 120.0, OLHO_ATE = 215.0;
	static final double PELE_DE = 8.0, PELE_ATE = 36.0;

	private NpcFormaTintura() {}

	/**
	 * Pixels are packed ARGB ints in row-major order. p is expected to hold w*h entries.
	 */
	public record Imagem(int w, int h, int[] p) {
		public int em(int x, int y) {
			return this.p[y * this.w + x];
		}

		/** Nearest-neighbour resize. */
		public Imagem para(int w2, int h2) {
			if (w2 == this.w && h2 == this.h) return this;
			int[] o = new int[w2 * h2];
			for (int y = 0; y < h2; y++) {
				// Source row and column are found by integer scaling: shrinking 64 rows to 32 maps
				// row 5 to source row 10, and enlarging repeats source pixels.
				int sy = y * this.h / h2;
				for (int x = 0; x < w2; x++) o[y * w2 + x] = this.p[sy * this.w + x * this.w / w2];
			}
			return new Imagem(w2, h2, o);
		}
	}

	public record Regiao(double x0, double y0, double x1, double y1) {}

	/** UV regions (normalised to 0..1) of every cube under the "head" bone. */
	public static List<Regiao> cabeca(JsonObject geometria) {
		JsonArray gs = geometria == null ? null : geometria.getAsJsonArray("minecraft:geometry");
		if (gs == null || gs.isEmpty()) return List.of();
		// Only the first geometry entry and its texture_width/texture_height are used.
		JsonObject g = gs.get(0).getAsJsonObject();
		JsonObject desc = g.getAsJsonObject("description");
		double tw = desc.get("texture_width").getAsDouble();
		double th = desc.get("texture_height").getAsDouble();
		Map<String, JsonObject> ossos = new HashMap<>();
		// Bones are keyed by name, so a later bone with a duplicate name replaces the earlier one.
		for (JsonElement b : g.getAsJsonArray("bones")) ossos.put(b.getAsJsonObject().get("name").getAsString(), b.getAsJsonObject());
		List<Regiao> regs = new ArrayList<>();
		for (JsonObject b : ossos.values()) {
			if (!daCabeca(b, ossos) || !b.has("cubes")) continue;
			for (JsonElement ce : b.getAsJsonArray("cubes")) {
				JsonObject cb = ce.getAsJsonObject();
				JsonElement uv = cb.get("uv");
				if (uv == null) continue;
				if (uv.isJsonArray()) {
					// box UV: top/bottom strip and side strip
					JsonArray sz = cb.getAsJsonArray("size");
					// Box UV layout for a cube of size (x, y, z) at uv (u, v): the top/bottom
					// strip starts at (u+z, v), spans 2x by z, and the side strip starts at (u,
					// v+z), spans 2(x+z) by y. An 8x8x8 head at [0,0] on a 64x64 texture gives
					// (0.125,0)-(0.375,0.125) and (0,0.125)-(0.5,0.25).
					double cx = Math.floor(sz.get(0).getAsDouble());
					double cy = Math.floor(sz.get(1).getAsDouble());
					double cz = Math.floor(sz.get(2).getAsDouble());
					double ux = uv.getAsJsonArray().get(0).getAsDouble(), uyy = uv.getAsJsonArray().get(1).getAsDouble();
					regs.add(reg(ux + cz, uyy, ux + cz + 2 * cx, uyy + cz, tw, th));
					regs.add(reg(ux, uyy + cz, ux + 2 * (cx + cz), uyy + cz + cy, tw, th));
				} else {
					// per-face UV
					for (Map.Entry<String, JsonElement> f : uv.getAsJsonObject().entrySet()) {
						JsonArray u = f.getValue().getAsJsonObject().getAsJsonArray("uv");
						JsonArray s = f.getValue().getAsJsonObject().getAsJsonArray("uv_size");
						if (u == null || s == null) continue;
						// uv_size can be negative for mirrored faces, so min/max put the corners
						// in order.
						double a = u.get(0).getAsDouble(), b0 = u.get(1).getAsDouble();
						double dw = a + s.get(0).getAsDouble(), dh = b0 + s.get(1).getAsDouble();
						regs.add(reg(Math.min(a, dw), Math.min(b0, dh), Math.max(a, dw), Math.max(b0, dh), tw, th));
					}
				}
			}
		}
		return regs;
	}

	/** Walks up the parent chain (at most 32 steps) looking for the "head" bone. */
	private static boolean daCabeca(JsonObject osso, Map<String, JsonObject> ossos) {
		JsonObject c = osso;
		// The 32-step cap ends the walk if parent links form a cycle.
		for (int i = 0; c != null && i < 32; i++) {
			if ("head".equals(c.get("name").getAsString())) return true;
			c = c.has("parent") ? ossos.get(c.get("parent").getAsString()) : null;
		}
		return false;
	}

	private static Regiao reg(double ax, double ay, double bx, double by, double tw, double th) {
		// Values outside the texture are clamped to 0..1, so mascara never indexes outside the
		// image.
		return new Regiao(c01(ax / tw), c01(ay / th), c01(bx / tw), c01(by / th));
	}

	private static double c01(double v) {
		return Math.max(0.0, Math.min(1.0, v));
	}

	public static boolean[] mascara(List<Regiao> regioes, int w, int h) {
		boolean[] m = new boolean[w * h];
		for (Regiao r : regioes) {
			// The 1e-6 nudges keep edges lying exactly on a pixel boundary from spreading an extra
			// pixel. For example, 0.125..0.375 at width 64 covers pixels 8 to 23.
			int ux0 = (int) Math.floor(r.x0 * w + 1e-6), uy0 = (int) Math.floor(r.y0 * h + 1e-6);
			int ux1 = (int) Math.ceil(r.x1 * w - 1e-6), uy1 = (int) Math.ceil(r.y1 * h - 1e-6);
			for (int v = uy0; v < Math.min(h, uy1); v++)
				for (int u = ux0; u < Math.min(w, ux1); u++) m[v * w + u] = true;
		}
		return m;
	}

	/**
	 * Copies the head of the pattern texture onto the target texture, tinting hair and eye tones
	 * and matching the skin tone of the target.
	 */
	public static Imagem vestir(Imagem destino, List<Regiao> regDest, Imagem padrao, List<Regiao> regPad, int corCabelo, int corOlho) {
		// Each dimension takes the larger of the two images, so neither image loses detail in the
		// resize.
		int w = Math.max(destino.w, padrao.w), h = Math.max(destino.h, padrao.h);
		destino = destino.para(w, h);
		padrao = padrao.para(w, h);
		boolean[] mDest = mascara(regDest, w, h);
		boolean[] mPad = mascara(regPad, w, h);
		double[] pd = pele(destino, mDest), pp = pele(padrao, mPad);
		double[] peleK = {1, 1, 1};
		if (pd != null && pp != null)
			for (int c = 0; c < 3; c++) peleK[c] = Math.max(0.75, Math.min(1.3, pd[c] / Math.max(1.0, pp[c])));
		double refCabelo = referencia(padrao, mPad, CABELO_DE, CABELO_ATE);
		double refOlho = referencia(padrao, mPad, OLHO_DE, OLHO_ATE);
		// The output starts as a copy of the target, so pixels outside the pattern's head mask
		// keep the target's colours.
		int[] out = destino.p.clone();
		double[] hsv = new double[3];
		for (int i = 0; i < out.length; i++) {
			if (!mPad[i]) continue;
			int p = padrao.p[i];
			// Fully transparent pattern pixels are copied as they are, which clears the target
			// there.
			if (p >>> 24 == 0) {
				out[i] = p;
				continue;
			}
			hsv(p, hsv);
			// Hair is tested before eyes, and a negative colour turns that tint off. A pixel that
			// matches neither hue band nor skin is copied unchanged.
			if (corCabelo >= 0 && ehTom(hsv, CABELO_DE, CABELO_ATE)) out[i] = tinge(p, corCabelo, refCabelo);
			else if (corOlho >= 0 && ehTom(hsv, OLHO_DE, OLHO_ATE)) out[i] = tinge(p, corOlho, refOlho);
			else if (ehPele(hsv)) out[i] = escala(p, peleK);
			else out[i] = p;
		}
		return new Imagem(w, h, out);
	}

	private static boolean ehTom(double[] hsv, double de, double ate) {
		// Grey pixels have hue -1, so they never fall in a band. Minimum saturation and value also
		// keep dull, dark pixels out.
		return hsv[0] >= de && hsv[0] <= ate && hsv[1] >= 0.16 && hsv[2] >= 0.12;
	}

	private static boolean ehPele(double[] hsv) {
		return hsv[0] >= PELE_DE && hsv[0] < PELE_ATE
				&& hsv[1] >= 0.15 && hsv[1] <= 0.75 && hsv[2] >= 0.4;
	}

	/** Average RGB of skin-toned opaque pixels in the region, or null if none. */
	private static double[] pele(Imagem img, boolean[] regiao) {
		double r = 0, g = 0, b = 0;
		int n = 0;
		double[] hsv = new double[3];
		for (int i = 0; i < regiao.length; i++) {
			// Only pixels with alpha of at least 128 count toward the average.
			if (!regiao[i] || img.p[i] >>> 24 < 128) continue;
			hsv(img.p[i], hsv);
			if (!ehPele(hsv)) continue;
			r += img.p[i] >> 16 & 0xFF;
			g += img.p[i] >> 8 & 0xFF;
			b += img.p[i] & 0xFF;
			n++;
		}
		return n == 0 ? null : new double[]{r / n, g / n, b / n};
	}

	/** Luminance reached by the brightest 3% of pixels in the hue range (at least 24). */
	private static double referencia(Imagem img, boolean[] regiao, double de, double ate) {
		int[] hist = new int[256];
		int total = 0;
		double[] hsv = new double[3];
		for (int i = 0; i < regiao.length; i++) {
			if (!regiao[i] || img.p[i] >>> 24 < 128) continue;
			hsv(img.p[i], hsv);
			if (!ehTom(hsv, de, ate)) continue;
			hist[(int) Math.round(luz(img.p[i]))]++;
			total++;
		}
		// With no matching pixels the reference is 255, so tinge darkens each tinted pixel by its
		// own luminance over 255.
		if (total == 0) return 255.0;
		// alvo is 3% of the matches, rounded, with a minimum of 1. With 200 hair pixels, alvo is
		// 6, and the scan from 255 downward returns the first level at which 6 pixels have been
		// counted, but never below 24.
		int acc = 0, alvo = Math.max(1, (int) Math.round(total * 0.03));
		for (int l = 255; l >= 0; l--) {
			acc += hist[l];
			if (acc >= alvo) return Math.max(24, l);
		}
		return 255.0;
	}

	static double luz(int rgb) {
		return 0.299 * (rgb >> 16 & 0xFF) + 0.587 * (rgb >> 8 & 0xFF) + 0.114 * (rgb & 0xFF);
	}

	static int tinge(int rgb, int tom, double ref) {
		// The ratio is capped at 1, so pixels brighter than the reference get the full tone.
		// Luminance 100 against a reference of 200 gives k = 0.5, and tone (255,0,0) becomes
		// (128,0,0). Alpha is kept.
		double k = Math.min(1.0, luz(rgb) / ref);
		return rgb & 0xFF000000 | (int) Math.round((tom >> 16 & 0xFF) * k) << 16
				| (int) Math.round((tom >> 8 & 0xFF) * k) << 8
				| (int) Math.round((tom & 0xFF) * k);
	}

	private static int escala(int rgb, double[] k) {
		return rgb & 0xFF000000 | sat((rgb >> 16 & 0xFF) * k[0]) << 16
				| sat((rgb >> 8 & 0xFF) * k[1]) << 8 | sat((rgb & 0xFF) * k[2]);
	}

	private static int sat(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Hue in degrees (-1 for grey), saturation and value in 0..1. */
	static void hsv(int rgb, double[] out) {
		double r = (rgb >> 16 & 0xFF) / 255.0, g = (rgb >> 8 & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
		double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn;
		// Java's % keeps the sign, so a negative hue from the red sector is shifted by 360 on the
		// next line.
		double h = d == 0 ? -1 : mx == r ? 60 * (((g - b) / d) % 6)
				: mx == g ? 60 * ((b - r) / d + 2) : 60 * ((r - g) / d + 4);
		out[0] = d == 0 ? -1 : h < 0 ? h + 360 : h;
		out[1] = mx == 0 ? 0 : d / mx;
		out[2] = mx;
	}

	public static int cor(String s) {
		String h = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
		if (h.startsWith("#")) h = h.substring(1);
		// Unlike AuraSilhuetaPaletaIds.hex, there is no "0x" prefix. Uppercase input works because
		// it is lowercased first, and anything else gives -1.
		return h.matches("[0-9a-f]{6}") ? Integer.parseInt(h, 16) : -1;
	}
}
