/*
 * Draws the screen-space overlay for a travessia session on each frame. draw samples the session's
 * effect tables at the curve time and layers, in order, an aura-tinted vignette, a cloud wash,
 * optional speed lines, a white flash and a one-frame colour inversion, then letterbox bars, the
 * title card and a skip hint. Custom shapes go through quad into the GUI buffer, and g.flush() is
 * called before each switch to fillGradient, text or direct RenderSystem drawing, so that the
 * quads batched earlier are drawn first.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaTabelas;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class TravessiaHud {

	/**
	 * Lengths, in curve-time units, of the title card's fade-in after s.R.cartao() and its
	 * fade-out before s.R.fimC().
	 */
	static final float CARTAO_ENTRA = 0.35f;
	static final float CARTAO_SAI = 0.45f;

	private TravessiaHud() {}

	static void draw(GuiGraphics g, TravessiaClient.Sessao s, float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui) return;
		int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
		boolean efeitos = ConfigManager.getUserConfig().getCinematicScreenEffects();
		TravessiaTabelas.Fx fx = s.R.fx();
		double tc = s.tempoCurva(partial);
		// Falls back to a fixed cyan when there is no local player to read an aura colour from.
		int aura = mc.player == null ? 0x52E6FF : TravessiaClient.corAura(mc.player);

		float carga = (float) TravessiaTabelas.amostra(fx.carga, tc);
		if (carga > 0.01f) vinheta(g, w, h, 0xFF000000 | aura, 0.42f * carga);

		// Clouds never show in a vacuum session, and without a planet visual there is no cloud
		// colour to use.
		float nuvem = s.vacuo ? 0f : (float) TravessiaTabelas.amostra(fx.nuvem, tc);
		if (nuvem > 0.01f && s.visual != null) {
			int cn = 0xFF000000 | s.visual.cloudColor().packedRgb();
			g.fill(0, 0, w, h, ChampionsMenuTheme.alpha(cn, 0.55f * Math.min(1f, nuvem)));
			vinheta(g, w, h, cn, 0.42f * Math.min(1f, nuvem));
		}

		if (efeitos) {
			float linhas = (float) TravessiaTabelas.amostra(fx.linhas, tc);
			if (linhas > 0.01f && FightCamera.speedLinesOn())
				linhas(g, w, h, linhas * 0.75f, (int) Math.floor(tc / 0.05d));
			float clarao = (float) TravessiaTabelas.amostra(fx.clarao, tc) * ChampionsFlash.k();
			if (clarao > 0.003f) g.fill(0, 0, w, h, ChampionsMenuTheme.alpha(0xFFFFFBF2, Math.min(1f, clarao)));
			// The inversion needs impacto above 0.5 and a successful ChampionsFlash.claimFrame();
			// the flush draws everything queued so far first, so the inversion also covers it.
			if (TravessiaTabelas.amostra(fx.impacto, tc) > 0.5d && ChampionsFlash.claimFrame()) {
				g.flush();
				inverter(w, h);
			}
		}

		int bh = Math.round(faixas(w, h) * (float) TravessiaTabelas.amostra(fx.barras, tc));
		if (bh > 0) {
			g.fill(0, 0, w, bh, 0xFF000000);
			g.fill(0, h - bh, w, h, 0xFF000000);
		}

		if (s.emC)
			cartao(g, mc.font, w, h, bh, s, (float) s.tcVisual(partial));

		// The skip hint fades in with the letterbox bars, at most 85% opaque.
		float a = (float) Math.min(1d, TravessiaTabelas.amostra(fx.barras, tc)) * 0.85f;
		if (a > 0.05f) {
			MutableComponent dica = texto(Component.translatable(
					"gui.dragonminez.travessia.pular",
					mc.options.keyShift.getTranslatedKeyMessage()));
			str(g, mc.font, dica, w - mc.font.width(dica) - 12, h - Math.max(12, bh / 2 + 4),
					ChampionsMenuTheme.alpha(0xFF8C9DAC, a));
		}
	}

	/**
	 * Bar height that leaves a 2.35:1 strip between the bars, but never less than 8.5% of the
	 * height; for 480x270 this is (270 - 204.3) / 2 ≈ 32.9 against a floor of 22.9, so 32.9.
	 */
	static float faixas(int w, int h) {
		return Math.max((h - w / 2.35f) / 2f, h * 0.085f);
	}

	/**
	 * The card's alpha is a smoothstep ease-in from ini times an ease-out that ends at fim; with
	 * ini = 1 and tc = 1.175 the ease-in is at x = 0.5, giving 0.5.
	 */
	private static void cartao(GuiGraphics g, Font font, int w, int h, int bh, TravessiaClient.Sessao s, float tc) {
		double ini = s.R.cartao(), fim = s.R.fimC();
		float entra = suave((float) ((tc - ini) / CARTAO_ENTRA));
		float sai = 1f - suave((float) ((tc - (fim - CARTAO_SAI)) / CARTAO_SAI));
		float a = entra * sai;
		if (a <= 0.01f) return;

		String nome = s.nome.getString().toUpperCase(Locale.ROOT);
		String titulo = s.saida ? I18n.get("gui.dragonminez.travessia.orbita_de", nome).toUpperCase(Locale.ROOT) : nome;
		String chave = "gui.dragonminez.travessia.perfil." + s.perfil;
		// Falls back to the generic entry or exit subtitle when the profile is blank or has no
		// translation key.
		String sub = s.perfil.isBlank() || !I18n.exists(chave)
				? I18n.get(s.saida ? "gui.dragonminez.travessia.saida_sub" : "gui.dragonminez.travessia.entrada_sub")
				: I18n.get(chave);
		int destaque = destaque(s);
		float cx = w / 2f, y = bh + h * 0.075f;

		MutableComponent t = texto(Component.literal(espacado(titulo)));
		// The title scale is at least 1, at most 2.6 and w/260, and shrinks so the title fits
		// within 90% of the screen width.
		float esc = Math.max(1f, Math.min(Math.min(2.6f, w / 260f),
				w * 0.9f / Math.max(1, font.width(t))));
		// The title starts 6 px lower and rises into place as the fade-in completes.
		float sobe = (1f - entra) * 6f;
		ChampionsTitleText.titleCentered(g, t, cx, y + sobe, 0xFFE4EDF3, a, esc, 0);
		float tw = ChampionsTitleText.width(font, t, esc);

		// The underline grows outward from the centre with the fade-in, capped at 80% of the
		// width, with a short 14 px accent bar beneath its left end.
		float larg = Math.min(w * 0.8f, tw + 30f) * entra;
		float ly = y + 10f * ChampionsTitleText.snap(esc) + 5f + sobe;
		rect(g, cx - larg / 2f, ly, cx + larg / 2f, ly + 1f, ChampionsMenuTheme.alpha(destaque, 0.9f * a));
		rect(g, cx - larg / 2f, ly + 1f, cx - larg / 2f + Math.min(larg, 14f), ly + 2f,
				ChampionsMenuTheme.alpha(destaque, 0.55f * a));
		g.flush();

		MutableComponent st = texto(Component.literal(espacado(sub.toUpperCase(Locale.ROOT))));
		int sw = font.width(st);
		int px = Math.round(cx - sw / 2f) - 8, py = Math.round(ly + 6f);
		ChampionsMenuTheme.plate(g, px, py, sw + 16, 13, 3, ChampionsMenuTheme.alpha(0xFF101B27, 0.72f * a));
		str(g, font, st, px + 8, py + 3, ChampionsMenuTheme.alpha(0xFF8C9DAC, a));
	}

	/**
	 * Uses a fixed pale blue when there is no visual or its atmosphere strength is below 0.05,
	 * otherwise mixes the atmosphere colour with white at 0.35.
	 */
	private static int destaque(TravessiaClient.Sessao s) {
		PlanetVisualDefinition v = s.visual;
		if (v == null || v.atmosphereStrength() < 0.05f) return 0xFF94CFE2;
		return ChampionsMenuTheme.mix(
				0xFF000000 | v.atmosphereColor().packedRgb(), 0xFFFFFFFF, 0.35f);
	}

	/**
	 * Each edge band fades from the colour at alpha k to the same RGB at zero alpha; the side
	 * bands are 22% of the width and the top and bottom bands are 24% of the height.
	 */
	private static void vinheta(GuiGraphics g, int w, int h, int cor, float k) {
		int borda = ChampionsMenuTheme.alpha(cor, k), nada = cor & 0xFFFFFF;
		float bw = w * 0.22f;
		int bv = (int) (h * 0.24f);
		hgrad(g, 0, 0, bw, h, borda, nada);
		hgrad(g, w - bw, 0, w, h, nada, borda);
		g.flush();
		g.fillGradient(0, 0, w, bv, borda, nada);
		g.fillGradient(0, h - bv, w, h, nada, borda);
	}

	private static void linhas(GuiGraphics g, int w, int h, float k, int fatia) {
		// A linear congruential generator seeded from the slice; each step's top 24 bits divided
		// by 2^24 give a value in [0, 1).
		long semente = 0x7EA55L ^ fatia * 0x9E3779B97F4A7C15L;
		float cx = w / 2f, cy = h / 2f, R0 = (float) Math.hypot(w, h) / 2f;
		for (int i = 0; i < 64; i++) {
			semente = semente * 6364136223846793005L + 1442695040888963407L;
			float r1 = (semente >>> 40) / 16777216f;
			semente = semente * 6364136223846793005L + 1442695040888963407L;
			float r2 = (semente >>> 40) / 16777216f;
			semente = semente * 6364136223846793005L + 1442695040888963407L;
			float r3 = (semente >>> 40) / 16777216f;
			float a = r1 * (float) (Math.PI * 2);
			// Each line is a thin triangle whose tip sits at 38–72% of the half-diagonal and whose
			// base lies past the screen at 1.1 times it; the base width scales with w/320.
			float r0 = R0 * (0.38f + 0.34f * r2);
			float larg = (0.4f + r3 * 1.8f) * (w / 320f);
			float a0 = a - larg / R0, a1 = a + larg / R0;
			int c = ChampionsMenuTheme.alpha(0xFFFFFFFF, (0.22f + 0.5f * r2) * k);
			tri(g, cx + Mth.cos(a) * r0, cy + Mth.sin(a) * r0,
					cx + Mth.cos(a0) * R0 * 1.1f, cy + Mth.sin(a0) * R0 * 1.1f,
					cx + Mth.cos(a1) * R0 * 1.1f, cy + Mth.sin(a1) * R0 * 1.1f, c);
		}
		g.flush();
	}

	/**
	 * A full-screen white quad drawn with the blend state set by ChampionsBlend.invert and no
	 * depth test; default blending and the depth test are restored afterwards.
	 */
	private static void inverter(int w, int h) {
		BufferBuilder b = Tesselator.getInstance().getBuilder();
		b.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		b.vertex(0, h, 0).color(255, 255, 255, 255).endVertex();
		b.vertex(w, h, 0).color(255, 255, 255, 255).endVertex();
		b.vertex(w, 0, 0).color(255, 255, 255, 255).endVertex();
		b.vertex(0, 0, 0).color(255, 255, 255, 255).endVertex();
		ChampionsBlend.invert();
		RenderSystem.disableDepthTest();
		BufferUploader.drawWithShader(b.end());
		RenderSystem.defaultBlendFunc();
		RenderSystem.enableDepthTest();
	}

	static MutableComponent texto(Component c) {
		// Copies the component first, so restyling it to the menu font leaves the caller's
		// component unchanged.
		return c.copy().withStyle(Style.EMPTY.withFont(ChampionsMenuTheme.font()));
	}

	private static void str(GuiGraphics g, Font f, Component c, int x, int y, int cor) {
		// Minecraft's Font treats an alpha below 4 as fully opaque, so a nearly faded string is
		// skipped rather than flashing solid.
		if ((cor >>> 24) < 4) return;
		g.drawString(f, c, x, y, cor, false);
	}

	/**
	 * Puts a space between letters and turns each space into three; "AB C" becomes "A B   C".
	 */
	private static String espacado(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ') { b.append("   "); continue; }
			if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * A smoothstep on x clamped to [0, 1], so an input outside the range holds at 0 or 1.
	 */
	private static float suave(float x) {
		x = Mth.clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	private static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
		quad(g, x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
	}

	private static void hgrad(GuiGraphics g, float x0, float y0, float x1, float y1, int cl, int cr) {
		quad(g, x0, y0, cl, x0, y1, cl, x1, y1, cr, x1, y0, cr);
	}

	private static void tri(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int c) {
		// A triangle is sent as a quad whose last vertex repeats the third.
		quad(g, x0, y0, c, x1, y1, c, x2, y2, c, x2, y2, c);
	}

	private static void quad(GuiGraphics g, float x0, float y0, int c0, float x1, float y1, int c1,
							 float x2, float y2, int c2, float x3, float y3, int c3) {
		// Twice the shoelace signed area; when it is positive, swapping vertices 1 and 3 reverses
		// the order, so every quad reaches the buffer with non-positive signed area whatever order
		// the caller used.
		float area = x0 * y1 - x1 * y0 + (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y0 - x0 * y3);
		if (area > 0) {
			float tx = x1, ty = y1;
			int tcor = c1;
			x1 = x3; y1 = y3; c1 = c3;
			x3 = tx; y3 = ty; c3 = tcor;
		}
		Matrix4f m = g.pose().last().pose();
		VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
		// Unpacks each ARGB int into red, green, blue and alpha bytes.
		vc.vertex(m, x0, y0, 0).color(c0 >> 16 & 0xFF, c0 >> 8 & 0xFF, c0 & 0xFF, c0 >>> 24).endVertex();
		vc.vertex(m, x1, y1, 0).color(c1 >> 16 & 0xFF, c1 >> 8 & 0xFF, c1 & 0xFF, c1 >>> 24).endVertex();
		vc.vertex(m, x2, y2, 0).color(c2 >> 16 & 0xFF, c2 >> 8 & 0xFF, c2 & 0xFF, c2 >>> 24).endVertex();
		vc.vertex(m, x3, y3, 0).color(c3 >> 16 & 0xFF, c3 >> 8 & 0xFF, c3 & 0xFF, c3 >>> 24).endVertex();
	}
}
