/*
 * Wraps a GuiGraphics with drawing helpers for the title screen: solid fills, plates and panels
 * through ChampionsMenuTheme, two-colour gradients, textured and additive quads, batched
 * untextured geometry, and styled text with measuring, truncation and word wrap. Almost every
 * colour passes through ink, which scales its alpha by the shared field ga, so setting ga before a
 * group of calls fades that whole group; panel instead multiplies its opacity by ga. The tex
 * method and Batch build vertices on the Tesselator's builder themselves, set shader and blend
 * state, and reset the default blend function after uploading. A Batch begins its builder when
 * constructed and must be closed with end() before tex or another Batch takes that builder.
 */
package com.dragonminez.champions.client.title;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

final class ChampionsTitlePaint {

	/**
	 * ARGB colour constants, all with a fully opaque alpha byte of FF.
	 */
	static final int GOLD = 0xFFEBC568;
	static final int CYAN = 0xFF94CFE2;
	static final int TEXT = 0xFFE4EDF3;
	static final int MUTED = 0xFF8C9DAC;
	static final int SALMON = 0xFFEB9B7D;
	static final int GREEN = 0xFF79DFA4;
	static final int KI = 0xFF5FD8FF;

	/**
	 * Alignment codes read from Style.align by text.
	 */
	static final int LEFT = 0;
	static final int CENTER = 1;
	static final int RIGHT = 2;

	final GuiGraphics g;
	final Font font;

	// Alfa global, multiplicado no alfa de toda cor desenhada.
	float ga = 1.0F;

	ChampionsTitlePaint(GuiGraphics graphics) {
		this.g = graphics;
		this.font = Minecraft.m_91087_().f_91062_;
	}

	static int alpha(int color, float a) {
		return ChampionsMenuTheme.alpha(color, a);
	}

	static int mix(int a, int b, float t) {
		return ChampionsMenuTheme.mix(a, b, t);
	}

	/**
	 * Only the alpha byte changes, and ga is clamped to 0..1 so it can't push alpha past 255; for
	 * example 0x80FFFFFF with ga 0.5 gives alpha round(128 * 0.5) = 64, so 0x40FFFFFF.
	 */
	int ink(int argb) {
		int a = Math.round((argb >>> 24 & 0xFF) * Mth.m_14036_(ga, 0.0F, 1.0F));
		return a << 24 | argb & 0x00FFFFFF;
	}

	/**
	 * Corners are rounded to whole pixels first, so x0 = 1.4 and x1 = 1.6 become a 1-pixel strip
	 * from 1 to 2; a rectangle that is empty or inverted after rounding, or a colour faded to zero
	 * alpha, draws nothing.
	 */
	void fill(float x0, float y0, float x1, float y1, int argb) {
		int x = Math.round(x0), y = Math.round(y0);
		int xx = Math.round(x1), yy = Math.round(y1);
		if (xx <= x || yy <= y) {
			return;
		}
		int c = ink(argb);
		if (c >>> 24 == 0) {
			return;
		}
		g.m_280509_(x, y, xx, yy, c);
	}

	void plate(float x, float y, float w, float h, int cut, int argb) {
		int c = ink(argb);
		if (c >>> 24 == 0) {
			return;
		}
		ChampionsMenuTheme.plate(g, Math.round(x), Math.round(y), Math.round(w), Math.round(h), cut, c);
	}

	/**
	 * Unlike the other helpers, the fade is applied by multiplying the opacity argument by ga, not
	 * through ink.
	 */
	void panel(float x, float y, float w, float h, int tint, float opacity) {
		ChampionsMenuTheme.panel(g, Math.round(x), Math.round(y), Math.round(w), Math.round(h), tint, opacity * ga);
	}

	/**
	 * c0 goes on the two left vertices (x0) and c1 on the two right ones, giving a left-to-right
	 * blend.
	 */
	void gradH(float x0, float y0, float x1, float y1, int c0, int c1) {
		int a = ink(c0);
		int b = ink(c1);
		FightScreen.quad(g, x0, y0, a, x0, y1, a, x1, y1, b, x1, y0, b);
		g.m_280262_();
	}

	/**
	 * c0 goes on the two top vertices (y0) and c1 on the two bottom ones, giving a top-to-bottom
	 * blend.
	 */
	void gradV(float x0, float y0, float x1, float y1, int c0, int c1) {
		int a = ink(c0);
		int b = ink(c1);
		FightScreen.quad(g, x0, y0, a, x0, y1, b, x1, y1, b, x1, y0, a);
		g.m_280262_();
	}

	/**
	 * Desenha um quad texturizado direto via Tesselator; com {@code additive}, usa SRC_ALPHA/ONE para o alfa da
	 * textura virar brilho por adição.
	 */
	void tex(ResourceLocation texture, float x0, float y0, float x1, float y1,
			float u0, float v0, float u1, float v1, int argb, boolean additive) {
		// A fully faded colour or an empty or inverted rectangle returns before any render state
		// is touched.
		int c = ink(argb);
		if (c >>> 24 == 0 || x1 <= x0 || y1 <= y0) {
			return;
		}
		g.m_280262_();
		RenderSystem.setShaderTexture(0, texture);
		RenderSystem.setShader(GameRenderer::m_172820_);
		RenderSystem.enableBlend();
		if (additive) {
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		} else {
			RenderSystem.defaultBlendFunc();
		}
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
		// Unpacks the faded colour into 0..255 channels; every vertex gets the same tint, which
		// multiplies the texture colour.
		int r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, bl = c & 0xFF, a = c >>> 24;
		b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_6122_(r, gr, bl, a).m_5752_();
		b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_6122_(r, gr, bl, a).m_5752_();
		b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_6122_(r, gr, bl, a).m_5752_();
		b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_6122_(r, gr, bl, a).m_5752_();
		BufferUploader.m_231202_(b.m_231175_());
		// Resets blending so an additive draw doesn't leave later draws adding light.
		RenderSystem.defaultBlendFunc();
	}

	/**
	 * Halo = quad aditivo centrado em (cx, cy) com raios rx/ry; {@code a} é multiplicado pelo alfa da cor.
	 */
	void halo(ResourceLocation halo, float cx, float cy, float rx, float ry, int argb, float a) {
		// The extra factor a is clamped to 0..1 and multiplied by the colour's own alpha; alpha
		// 0xFF with a = 0.5 yields 0.5, and a of 0 or less draws nothing.
		if (a <= 0.0F) {
			return;
		}
		tex(halo, cx - rx, cy - ry, cx + rx, cy + ry, 0, 0, 1, 1,
				alpha(argb, Mth.m_14036_(a, 0.0F, 1.0F) * ((argb >>> 24) / 255.0F)), true);
	}

	/**
	 * Cells are 16-pixel slots in the atlas; this samples the 12x12 window inset 2 pixels from the
	 * cell corner and draws it as a 12x12 quad at (x, y), normalising by GLIFOS_W and GLIFOS_H.
	 */
	void glyph(ResourceLocation atlas, int[] cell, float x, float y, int argb) {
		float u = cell[0] + 2, v = cell[1] + 2;
		float tw = ChampionsTitleRules.GLIFOS_W, th = ChampionsTitleRules.GLIFOS_H;
		tex(atlas, x, y, x + 12, y + 12, u / tw, v / th, (u + 12) / tw, (v + 12) / th, argb, false);
	}

	/**
	 * Acumula quads coloridos (sem textura) num único BufferBuilder e desenha tudo em {@link #end()};
	 * com {@code additive}, usa SRC_ALPHA/ONE.
	 */
	final class Batch {
		private final BufferBuilder b;
		private final Matrix4f m;
		private final boolean additive;
		/**
		 * Stays true until a quad with visible alpha is recorded, letting end() skip all shader
		 * and blend setup.
		 */
		private boolean empty = true;

		/**
		 * Begins the builder right away in position-colour format, so nothing else may use the
		 * Tesselator's builder until end() runs.
		 */
		Batch(boolean additive) {
			this.additive = additive;
			g.m_280262_();
			// The pose matrix is captured once here; pose pushes or translations made after
			// construction don't move quads added later.
			this.m = g.m_280168_().m_85850_().m_252922_();
			this.b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		}

		Batch rect(float x0, float y0, float x1, float y1, int argb) {
			return quad(x0, y0, x0, y1, x1, y1, x1, y0, argb);
		}

		Batch quad(float ax, float ay, float bx, float by,
				float cx, float cy, float dx, float dy, int argb) {
			// Quads whose faded alpha is zero are never recorded, so they also never clear the
			// empty flag.
			int c = ink(argb);
			if (c >>> 24 == 0) {
				return this;
			}
			int r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, bl = c & 0xFF, a = c >>> 24;
			b.m_252986_(m, ax, ay, 0).m_6122_(r, gr, bl, a).m_5752_();
			b.m_252986_(m, bx, by, 0).m_6122_(r, gr, bl, a).m_5752_();
			b.m_252986_(m, cx, cy, 0).m_6122_(r, gr, bl, a).m_5752_();
			b.m_252986_(m, dx, dy, 0).m_6122_(r, gr, bl, a).m_5752_();
			empty = false;
			return this;
		}

		Batch ring(float cx, float cy, float r, float th, int argb) {
			// Segment count is r / 3 clamped to 24..160: r = 90 gives 30 segments, r = 30 would
			// give 10 and is raised to 24, and r = 600 is capped at 160.
			int n = Mth.m_14045_((int) (r / 3.0F), 24, 160);
			// The inner radius is clamped at 0, so a band thicker than twice the radius turns into
			// a filled disc.
			float ri = Math.max(0.0F, r - th / 2.0F), ro = r + th / 2.0F;
			for (int i = 0; i < n; i++) {
				double a0 = i * Math.PI * 2.0 / n, a1 = (i + 1) * Math.PI * 2.0 / n;
				float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
				float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
				quad(cx + c0 * ri, cy + s0 * ri, cx + c0 * ro, cy + s0 * ro,
						cx + c1 * ro, cy + s1 * ro, cx + c1 * ri, cy + s1 * ri, argb);
			}
			return this;
		}

		Batch disc(float cx, float cy, float r, int argb) {
			int n = Mth.m_14045_((int) (r / 3.0F), 24, 160);
			for (int i = 0; i < n; i++) {
				double a0 = i * Math.PI * 2.0 / n, a1 = (i + 1) * Math.PI * 2.0 / n;
				float x0 = cx + (float) Math.cos(a0) * r, y0 = cy + (float) Math.sin(a0) * r;
				float x1 = cx + (float) Math.cos(a1) * r, y1 = cy + (float) Math.sin(a1) * r;
				// Each slice is a triangle from the centre, sent as a quad whose last two vertices
				// coincide because the builder is in quad mode.
				quad(cx, cy, x0, y0, x1, y1, x1, y1, argb);
			}
			return this;
		}

		void end() {
			// The builder is always finished here; when nothing was recorded, the result is handed
			// back through m_231200_ without drawing.
			BufferBuilder.RenderedBuffer built = b.m_231175_();
			if (empty) {
				built.m_231200_();
				return;
			}
			RenderSystem.setShader(GameRenderer::m_172811_);
			RenderSystem.enableBlend();
			if (additive) {
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
			} else {
				RenderSystem.defaultBlendFunc();
			}
			// Culling is off only for this upload, so quads draw whatever their winding order,
			// then culling and default blending are restored.
			RenderSystem.disableCull();
			BufferUploader.m_231202_(built);
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
		}
	}

	Batch batch(boolean additive) {
		return new Batch(additive);
	}

	Component line(String s) {
		return Component.m_237113_(s).m_130948_(FightScreen.style());
	}

	/**
	 * With spacing, the width is the sum of each code point measured alone plus spacing between
	 * neighbours: "AB" with spacing 2 is width(A) + width(B) + 2. An empty string measures 0.
	 */
	int width(String s, int spacing) {
		if (s.isEmpty()) {
			return 0;
		}
		if (spacing == 0) {
			return font.m_92852_(line(s));
		}
		int w = 0, n = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i), len = Character.charCount(cp);
			w += font.m_92852_(line(s.substring(i, i + len)));
			n++;
			i += len;
		}
		return w + spacing * (n - 1);
	}

	int width(String s) {
		return width(s, 0);
	}

	/**
	 * Estilo de texto: escala (via pose), alinhamento, espaçamento manual entre glifos, sombra/contorno por cópias
	 * deslocadas e um prefixo de no máximo {@code upTo} caracteres (-1 = tudo).
	 */
	record Style(float scale, int align, int spacing, boolean shadow, int outline, int drop, int upTo) {
		/**
		 * Scale 1, left-aligned, no spacing, shadow, outline or drop, and no prefix limit.
		 */
		static final Style PLAIN = new Style(1.0F, LEFT, 0, false, 0, 0, -1);

		Style withShadow() {
			return new Style(scale, align, spacing, true, outline, drop, upTo);
		}

		Style align(int a) {
			return new Style(scale, a, spacing, shadow, outline, drop, upTo);
		}
	}

	static Style style() {
		return Style.PLAIN;
	}

	static Style shadowed() {
		return Style.PLAIN.withShadow();
	}

	static Style centered() {
		return Style.PLAIN.align(CENTER);
	}

	static Style right() {
		return Style.PLAIN.align(RIGHT);
	}

	/**
	 * Returns the scaled full-string width even when nothing is drawn (alpha below 4, or a prefix
	 * of length 0), so callers can lay out text that is still fading or typing in.
	 */
	float text(String s, float x, float y, int argb, Style st) {
		if (s == null || s.isEmpty()) {
			return 0;
		}
		float w = width(s, st.spacing()) * st.scale();
		int c = ink(argb);
		if (c >>> 24 < 4) {
			return w;
		}
		// Alignment uses the scaled width; the pose is then moved to the rounded left edge and
		// scaled there, so offsets inside run are in unscaled font pixels.
		float x0 = st.align() == CENTER ? x - w / 2.0F : st.align() == RIGHT ? x - w : x;
		// upTo counts code points and is clamped to the string's length, so a surrogate pair is
		// never split.
		String shown = st.upTo() < 0 ? s : s.substring(0, s.offsetByCodePoints(0,
				Math.min(st.upTo(), s.codePointCount(0, s.length()))));
		if (shown.isEmpty()) {
			return w;
		}
		int a = c >>> 24;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(Math.round(x0), Math.round(y), 0.0F);
		g.m_280168_().m_85841_(st.scale(), st.scale(), 1.0F);
		// Passes are drawn back to front: the four 1-pixel outline copies, then the drop copy,
		// then the shadow, then the main text on top; outline and drop keep the text's faded
		// alpha.
		if (st.outline() != 0) {
			int o = a << 24 | st.outline() & 0x00FFFFFF;
			run(shown, -1, 0, o, st.spacing());
			run(shown, 1, 0, o, st.spacing());
			run(shown, 0, -1, o, st.spacing());
			run(shown, 0, 1, o, st.spacing());
		}
		if (st.drop() != 0) {
			run(shown, 0, 1, a << 24 | st.drop() & 0x00FFFFFF, st.spacing());
		}
		if (st.shadow()) {
			// Sombra: a cor do texto com um quarto do brilho.
			run(shown, 1, 1, a << 24 | (c & 0xFCFCFC) >> 2, st.spacing());
		}
		run(shown, 0, 0, c, st.spacing());
		g.m_280168_().m_85849_();
		return w;
	}

	/**
	 * With nonzero spacing, each code point is drawn on its own and advanced by its measured width
	 * plus spacing, matching the measurement in width.
	 */
	private void run(String s, int dx, int dy, int argb, int spacing) {
		if (spacing == 0) {
			g.m_280614_(font, line(s), dx, dy, argb, false);
			return;
		}
		int x = dx;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i), len = Character.charCount(cp);
			Component ch = line(s.substring(i, i + len));
			g.m_280614_(font, ch, x, dy, argb, false);
			x += font.m_92852_(ch) + spacing;
			i += len;
		}
	}

	/**
	 * Removes one code point at a time until the text plus an ellipsis fits, stopping at one char;
	 * if even the ellipsis alone is wider than max, the result is the empty string.
	 */
	String fit(String s, int max) {
		if (width(s) <= max) {
			return s;
		}
		String t = s;
		while (t.length() > 1 && width(t + "\u2026") > max) {
			t = t.substring(0, t.offsetByCodePoints(t.length(), -1));
		}
		return width("\u2026") > max ? "" : t + "\u2026";
	}

	/**
	 * Greedy wrap on runs of whitespace; a single word wider than max stays on its own line
	 * unshortened. When more than n lines result, only the first n are kept and the last gets " …"
	 * appended, then is shortened with fit.
	 */
	List<String> wrap(String s, int max, int n) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : s.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			String t = line.length() == 0 ? word : line + " " + word;
			if (width(t) <= max) {
				line.setLength(0);
				line.append(t);
			} else {
				if (line.length() > 0) {
					out.add(line.toString());
				}
				line.setLength(0);
				line.append(word);
			}
		}
		if (line.length() > 0) {
			out.add(line.toString());
		}
		if (out.size() > n) {
			List<String> cut = new ArrayList<>(out.subList(0, n));
			cut.set(n - 1, fit(cut.get(n - 1) + " \u2026", max));
			return cut;
		}
		return out;
	}
}
