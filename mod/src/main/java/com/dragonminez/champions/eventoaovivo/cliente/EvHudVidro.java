/*
 * Copies the screen once without and once with the game's HUD, and during timed windows from the
 * event script turns the pixels that differ into glass plates that fall away and later fly back
 * into place. antesDaGui decides from the sampled time whether this frame needs a capture or an
 * erase, and copies the screen into semHud. camada refreshes that copy just before the hotbar
 * overlay and holds back the event's own overlay. depoisDosHuds, a listener added once at runtime,
 * copies into comHud, starts a background cut that packs plates into an atlas, restores hidden HUD
 * areas from semHud, and then draws the held-back overlay. Later GUI events install a finished cut
 * as a texture, and desenhar locks a mode for each phase and draws the pieces and crack glints.
 * All state is static and shared across frames; falhou turns the glass off until zerar runs once
 * the event is inactive.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * O HUD de vidro do evento ao vivo: copia a tela sem e com o HUD do jogo,
 * recorta a diferença em placas e desenha os cacos caindo e voltando.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvHudVidro {
	
	private EvHudVidro() {}

	/**
	 * Id of the event's own overlay; camada cancels it on capture frames and desenharEvento draws
	 * it after the with-HUD copy and the erase.
	 */
	private static final ResourceLocation EVENTO_HUD =
		new ResourceLocation("dragonminez", "evento_hud");
	/**
	 * Location the atlas DynamicTexture is registered under; instalar releases it and registers a
	 * new texture for each cut.
	 */
	private static final ResourceLocation TEXTURA =
		new ResourceLocation("dragonminez", "evento/hud_vidro");

	/**
	 * Seed fed to every hs call through Corte, so the same screen always yields the same pieces,
	 * cracks and motions.
	 */
	private static final int SEMENTE = 1013;

	// Janelas de tempo, em segundos
	private static final double COPIA_CAI = 0.5;
	/**
	 * The erase window opens this many seconds before r0; liberandoHud uses the same bound, and
	 * antesDaGui re-arms the return phase once time is more than 0.05 s earlier than it.
	 */
	private static final double LIBERA = 0.9;
	/**
	 * Length of the capture window before r0, and the offset used to derive r0 from hud_volta when
	 * the script has no "hudDoJogo" entry.
	 */
	private static final double COPIA_VOLTA = 0.6;

	/** Cópia da tela antes do HUD do jogo. */
	private static TextureTarget semHud;
	/** Cópia da tela depois do HUD do jogo. */
	private static TextureTarget comHud;

	/**
	 * Texture holding the latest installed atlas; it is replaced on every install, never updated
	 * in place.
	 */
	private static DynamicTexture atlas;

	/**
	 * Cut from the last installed job; it belongs to the phase named in pronto.
	 */
	private static EvHudVidro.Corte.Resultado corte;
	/**
	 * Phase ("cai" or "volta") whose cut is installed in corte; empty when none is ready.
	 */
	private static String pronto = "";
	/**
	 * Phase of the latest with-HUD copy; travar uses it to fall back to the hotbar band when the
	 * cut is late.
	 */
	private static String copiaDe = "";
	/**
	 * Mode locked for each phase by travar ("placas", "faixa" or "nada"); empty means not decided
	 * yet.
	 */
	private static String modoCai = "";
	private static String modoVolta = "";
	/**
	 * Fallback hotbar-band result built by travar over the comHud texture.
	 */
	private static EvHudVidro.Corte.Resultado faixa;
	/**
	 * Set by falha; stops capture and drawing until zerar clears it.
	 */
	private static boolean falhou;

	/**
	 * True once depoisDosHuds is registered; nothing is captured before that.
	 */
	private static boolean tarde;
	/**
	 * One capture per window: these stay set until time moves back before the window.
	 */
	private static boolean capturouCai;
	private static boolean capturouVolta;
	/**
	 * Phase to capture this frame; set in antesDaGui and always cleared in depoisDosHuds.
	 */
	private static String capturando = "";
	/**
	 * True only when semHud was copied this frame, so camada acts only on those frames.
	 */
	private static boolean capturouSem;
	/**
	 * Set when camada cancelled the event overlay this frame, so depoisDosHuds must draw it.
	 */
	private static boolean adiouEvento;
	/**
	 * True while the erase window is open this frame; depoisDosHuds then calls apagar.
	 */
	private static boolean apagando;

	/**
	 * Timeline derived from the script: fall start and length, return start r0, landing time per
	 * slot, and end of the return.
	 */
	private record Linha(double cai, double caiDur, double r0,
			double[] pousos, double voltaFim) {}

	/**
	 * Cache key and value for linha(R); the key is compared by identity.
	 */
	private static EvRoteiro linhaDe;
	private static EvHudVidro.Linha linha;

	/**
	 * Makes desenharEvento log its failure only once.
	 */
	private static boolean avisouEvento;

	/**
	 * Builds the timeline only when a different script instance arrives. Example: hud_volta at v =
	 * 10 with no "hudDoJogo" gives r0 = 9.4; beats later than 9.45 fill the landing slots in
	 * script order, and the slots left over step on by BATIDA.
	 */
	private static EvHudVidro.Linha linha(EvRoteiro R) {
		if (R == linhaDe) return linha;
		// The key is stored before the null checks, so a script without HUD caches null and is not
		// parsed again.
		linhaDe = R;
		linha = null;

		if (R == null || R.hud == null) return null;

		// NaN marks an effect missing from the script; durations default to 1.2 s and 1.4 s, and
		// the last matching effect wins.
		double c = Double.NaN, cd = 1.2, v = Double.NaN, vd = 1.4;
		for (EvRoteiro.Efeito x : R.hud.efeitos) {
			if ("hud_cai".equals(x.tipo()))   { c = x.t(); cd = x.dur(); }
			else if ("hud_volta".equals(x.tipo())) { v = x.t(); vd = x.dur(); }
		}

		double r0 = Double.NaN;
		
		// A missing member or a wrong type ends in a runtime exception, which leaves r0 NaN.
		try {
			JsonObject j = R.raiz.getAsJsonObject("HUD").getAsJsonObject("hudDoJogo");
			r0 = j.get("de").getAsDouble();
		} catch (RuntimeException e) {
			// Sem "hudDoJogo", o início vem do hud_volta
		}
		if (Double.isNaN(r0) && !Double.isNaN(v)) r0 = v - COPIA_VOLTA;

		// Six landing slots, the same count as Corte.VEZES.
		double[] p = new double[6];
		int k = 0;
		if (!Double.isNaN(r0)) {
			for (double b : R.batidas) {
				// Only beats more than 0.05 s after r0 count, and the first six of them in list
				// order are kept; with no r0 no beat is taken.
				if (b > r0 + 0.05 && k < p.length) p[k++] = b;
			}
		}
		// Unfilled slots follow the previous one by one beat. Example: r0 = 9.4 and one beat at 10
		// give 10, 10.43, 10.86 and so on; with r0 NaN every slot stays NaN.
		for (; k < p.length; k++) {
			p[k] = (k == 0 ? r0 : p[k - 1]) + Corte.BATIDA;
		}

		// With no hud_volta the return ends six beats after r0; for r0 = 9.4 that is about 11.97.
		linha = new EvHudVidro.Linha(c, cd, r0, p,
			Double.isNaN(v) ? r0 + Corte.BATIDA * p.length : v + vd);
		return linha;
	}

	private static double pouso(EvHudVidro.Linha L, EvHudVidro.Corte.Placa p) {
		// Landing time for a plate's slot, with vez clamped to 0..5.
		return L.pousos[Math.max(0, Math.min(p.vez, L.pousos.length - 1))];
	}

	private static double fimVolta(EvHudVidro.Linha L, EvHudVidro.Corte.Resultado r) {
		// Extends the return so each plate's crack glint, which lasts up to 0.12 s after its
		// landing, can finish.
		double f = L.voltaFim;
		if (r != null) {
			for (EvHudVidro.Corte.Placa p : r.placas) {
				f = Math.max(f, pouso(L, p) + Corte.RACHA + 0.04);
			}
		}
		return f;
	}

	private static Corte.Resultado res(String modo) {
			// Maps a locked mode to its result; "nada" or an empty mode gives null.
			return "placas".equals(modo) ? corte : "faixa".equals(modo) ? faixa : null;
	}

	// --------------------------------------------------------------

	public static boolean substitui() { return true; }

	public static boolean liberandoHud() {
		// True from LIBERA seconds before r0 until the end of the return; false before the late
		// listener exists, after a failure, or when the script yields no r0.
		if (falhou || !tarde || !EvCliente.ativo()) return false;
		EvHudVidro.Linha L = linha(EvCliente.roteiro());
		EvMotor.Amostra S = EvCliente.amostra();
		return L != null && S != null && !Double.isNaN(L.r0)
			&& S.t >= L.r0 - LIBERA && S.t < fimVolta(L, resVolta());
	}

	/**
	 * Runs at highest priority on each GUI pre event. The per-frame flags are reset first, so a
	 * frame that returns early never carries a capture over from the previous frame.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void antesDaGui(RenderGuiEvent.Pre e) {
		capturando = "";
		apagando = false;
		adiouEvento = false;
		capturouSem = false;

		if (!EvCliente.ativo()) {
			// Leaving the event clears locked modes, the installed cut and the failure, so the
			// next run starts fresh; textures and any running job stay.
			if (!pronto.isEmpty() || !copiaDe.isEmpty() || falhou) zerar();
			return;
		}
		registrarTarde();
		// A finished job is installed before the capture decision, so job is null again when a new
		// capture is considered.
		instalar();

		if (falhou || !tarde) return;
		EvHudVidro.Linha L = linha(EvCliente.roteiro());
		EvMotor.Amostra S = EvCliente.amostra();
		if (L == null || S == null) return;
		double t = S.t;

		// Antes das janelas, libera uma nova captura
		if (t < L.cai - COPIA_CAI - 0.05) {
			// Time earlier than a window by more than 0.05 s re-arms that phase: its capture flag
			// and locked mode clear, and a ready cut for it is dropped.
			capturouCai = false;
			modoCai = "";
			if ("cai".equals(pronto)) pronto = "";
		}
		if (t < L.r0 - LIBERA - 0.05) {
			capturouVolta = false;
			modoVolta = "";
			if ("volta".equals(pronto)) pronto = "";
		}

		// Only one cut runs at a time, and the fall phase wins when both windows hold. Example:
		// cai = 5 allows a fall capture for t in [4.5, 5).
		if (job == null && !capturouCai && t >= L.cai - COPIA_CAI && t < L.cai) {
			capturando = "cai";
		} else if (job == null && !capturouVolta && t >= L.r0 - COPIA_VOLTA && t < L.r0) {
			capturando = "volta";
		}
		// The erase window runs to fimVolta for the current return result, so it grows once plates
		// are known.
		apagando = t >= L.r0 - LIBERA && t < fimVolta(L, resVolta());

		// The copy is taken only when a capture or an erase needs it, and it happens before the
		// GUI draws, so it has no HUD.
		if (capturando.isEmpty() && !apagando) return;
		try {
			semHud = copiar(semHud);
			capturouSem = true;
		} catch (RuntimeException | LinkageError x) { falha(x); }
	}

	private static EvHudVidro.Corte.Resultado resVolta() {
		// Before the return mode is locked, an installed cut for "volta" is used so erasing
		// already follows its plates.
		return !modoVolta.isEmpty() ? res(modoVolta)
			: "volta".equals(pronto) ? corte : null;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void camada(RenderGuiOverlayEvent.Pre e) {
		// Acts only on frames where antesDaGui copied semHud.
		if (!capturouSem) return;
		ResourceLocation id = e.getOverlay().id();

		if (id.equals(VanillaGuiOverlay.HOTBAR.id())) {
			// Re-copies semHud as the screen stands just before the hotbar, so overlays drawn
			// earlier are treated as part of the background.
			try { semHud = copiar(semHud); }
			catch (RuntimeException | LinkageError x) { falha(x); }
		} else if (id.equals(EVENTO_HUD)) {
			// O HUD do evento é desenhado depois da cópia com o HUD
			e.setCanceled(true);
			adiouEvento = true;
		}
	}

	private static void registrarTarde() {
		// The listener is added once; a failure here disables the glass through falha.
		if (tarde) return;
		try {
			MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
				RenderGuiEvent.Post.class, EvHudVidro::depoisDosHuds);
			tarde = true;
		} catch (RuntimeException | LinkageError x) { falha(x); }
	}

	/**
	 * The steps run in order: copy with the HUD, mark the phase as captured, start the cut, then
	 * erase. The finally block clears capturando and draws the held-back event overlay even when a
	 * step threw.
	 */
	private static void depoisDosHuds(RenderGuiEvent.Post e) {
		try {
			if (capturouSem && !falhou) {
				if (!capturando.isEmpty()) {
					comHud = copiar(comHud);
					copiaDe = capturando;
					// Any phase other than "cai" is marked as the return capture.
					if ("cai".equals(capturando)) capturouCai = true; else capturouVolta = true;
					comecar(capturando);
				}
				if (apagando) apagar();
			}
		} catch (RuntimeException | LinkageError x) {
			falha(x);
		} finally {
			capturando = "";
			if (adiouEvento) {
				adiouEvento = false;
				desenharEvento(e);
			}
		}
	}

	// --------------------------------------------------------------

	/** Repõe a tela sem HUD onde as placas ainda não pousaram. */
	private static void apagar() {
		// Restores from semHud either the whole screen or only the rectangles of plates still in
		// flight. The whole screen is used when there is no cut, no plate, or the size differs
		// from the cut's copy; in band mode it is used until its single plate lands.
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		EvHudVidro.Corte.Resultado r = resVolta();
		EvHudVidro.Linha L = linha(EvCliente.roteiro());
		EvMotor.Amostra S = EvCliente.amostra();

		if (r == null || L == null || S == null || r.placas.isEmpty()
			|| semHud.f_83915_ != main.f_83915_ || semHud.f_83916_ != main.f_83916_) {
			blit(semHud, main);
		} else if ("faixa".equals(r.modo)) {
			if (S.t < pouso(L, r.placas.get(0))) blit(semHud, main);
		} else {
			// Scales cut pixels to target pixels, with a PAD margin around each plate. Example:
			// same width and x0 = 100 give a rectangle starting at 98.
			double sx = (double) main.f_83915_ / r.w;
			double sy = (double) main.f_83916_ / r.h;
			for (EvHudVidro.Corte.Placa p : r.placas) {
				// A landed plate is no longer covered, so the real HUD shows there from then on.
				if (S.t >= pouso(L, p)) continue;
				blitRet(semHud, main,
					(int) Math.floor((p.x0 - Corte.PAD) * sx),
					(int) Math.floor((p.y0 - Corte.PAD) * sy),
					(int) Math.ceil((p.x1 + Corte.PAD) * sx),
					(int) Math.ceil((p.y1 + Corte.PAD) * sy));
			}
		}
		main.m_83947_(false);
	}

	private static void desenharEvento(RenderGuiEvent.Post e) {
		try {
			// Draws only the event overlay, with default blending and the Forge GUI; it does
			// nothing if the overlay is not found or the GUI is not a ForgeGui.
			Minecraft mc = Minecraft.m_91087_();
			NamedGuiOverlay o = GuiOverlayManager.findOverlay(EVENTO_HUD);
			if (o == null || !(mc.f_91065_ instanceof ForgeGui gui)) return;
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			o.overlay().render(gui, e.getGuiGraphics(), e.getPartialTick(),
				mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
		} catch (RuntimeException | LinkageError x) {
			// The failure is logged once, and later frames keep trying quietly.
			if (!avisouEvento) {
				EvCliente.LOG.warn("[EventoAoVivo] o HUD do evento (adiado pelo HUD de vidro) falhou: {}", x.toString());
			}
			avisouEvento = true;
		}
	}

	private static void falha(Throwable x) {
		// Logs only the first failure; once falhou is set, capture and drawing stop until zerar.
		if (!falhou) {
			EvCliente.LOG.warn("[EventoAoVivo] o HUD de verdade não pôde ser copiado ({}): o HUD só some e volta, sem vidro", x.toString());
		}
		falhou = true;
	}

	private static void zerar() {
		// Clears the locked modes, the installed cut, the fallback and the capture flags;
		// textures, copies and any job are kept.
		pronto = "";
		copiaDe = "";
		modoCai = "";
		modoVolta = "";
		corte = null;
		faixa = null;
		capturouVolta = false;
		capturouCai = false;
		falhou = false;
	}

	// --------------------------------------------------------------

	/** Copia a tela principal para {@code t}, recriando-o se o tamanho mudou. */
	private static TextureTarget copiar(TextureTarget t) {
		// The old target is destroyed before it is replaced, so callers must store the returned
		// target in place of the one passed.
		RenderTarget main = Minecraft.m_91087_().m_91385_();
		if (t == null || t.f_83915_ != main.f_83915_ || t.f_83916_ != main.f_83916_) {
			if (t != null) t.m_83930_();
			t = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
		}
		blit(main, t);
		main.m_83947_(false);
		return t;
	}

	/**
	 * Copies the whole of de into the whole of para, stretching when their sizes differ.
	 */
	private static void blit(RenderTarget de, RenderTarget para) {
		GlStateManager._glBindFramebuffer(36008, de.f_83920_);
		GlStateManager._glBindFramebuffer(36009, para.f_83920_);
		GlStateManager._glBlitFrameBuffer(0, 0, de.f_83915_, de.f_83916_, 0, 0, para.f_83915_, para.f_83916_,
			16384, 9728);
		GlStateManager._glBindFramebuffer(36160, 0);
	}

	private static void blitRet(RenderTarget de, RenderTarget para, int x0, int y0, int x1, int y1) {
		// The rectangle is given in top-down screen pixels and is clamped to para; an empty result
		// draws nothing.
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(para.f_83915_, x1);
		y1 = Math.min(para.f_83916_, y1);
		if (x1 <= x0 || y1 <= y0) return;
		// O framebuffer conta y de baixo para cima
		int g0 = para.f_83916_ - y1;
		int g1 = para.f_83916_ - y0;
		GlStateManager._glBindFramebuffer(36008, de.f_83920_);
		GlStateManager._glBindFramebuffer(36009, para.f_83920_);
		GlStateManager._glBlitFrameBuffer(x0, g0, x1, g1, x0, g0, x1, g1,
			16384, 9728);
		GlStateManager._glBindFramebuffer(36160, 0);
	}

	// --------------------------------------------------------------

	private record Montado(String qual, EvHudVidro.Corte.Resultado r, NativeImage atlas) {}

	/**
	 * Background cut in flight; null when idle, and taken by instalar on the render thread.
	 */
	private static CompletableFuture<Montado> job;
	/**
	 * Start time of the job, used only for the timing in the log.
	 */
	private static long jobNs;

	/**
	 * One daemon worker, so cuts and dumps run one after another and the thread does not keep the
	 * JVM alive.
	 */
	private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DMZ evento: HUD de vidro");
		t.setDaemon(true);
		return t;
	});

	/** Baixa as duas cópias e recorta em segundo plano. */
	private static void comecar(String qual) {
		// Reads both copies into CPU images on the render thread, then cuts on the worker. The
		// crosshair position is multiplied by the GUI scale to turn it into screen pixels; the
		// screen centre is used when none is given.
		if (job != null || semHud == null || comHud == null) return;
		Minecraft mc = Minecraft.m_91087_();
		int w = semHud.f_83915_, h = semHud.f_83916_;
		double gs = mc.m_91268_().m_85449_();

		// Posição da mira em pixels da tela
		double mx = w / 2.0, my = h / 2.0;
		try {
			float[] ret = ChampionsCrosshair.reticle();
			if (ret != null) { mx = ret[0] * gs; my = ret[1] * gs; }
		} catch (RuntimeException | LinkageError ignored) {}

		NativeImage a = baixar(semHud);
		NativeImage b = baixar(comHud);
		// When this environment variable is set, the source images, the atlas and a plate list are
		// written to that folder.
		String dump = System.getenv("CHAMPIONS_HALLOWEEN_OUT");
		jobNs = System.nanoTime();
		double ax = mx, ay = my;

		CompletableFuture<Montado> j = CompletableFuture
			.supplyAsync(() -> recortar(qual, a, b, w, h, gs, ax, ay), EXEC);
		job = j;
		// Runs on the same worker after recortar, so a and b are closed only after the cut has
		// read them; dump errors are ignored.
		j.whenCompleteAsync((r, x) -> {
			try {
				if (dump != null && r != null) {
					a.m_85066_(Path.of(dump, "hudvidro_" + qual + "_sem.png"));
					b.m_85066_(Path.of(dump, "hudvidro_" + qual + "_com.png"));
					// The atlas image is rebuilt only for the dump and closed right after.
					try (NativeImage at = imagem(r.r())) {
						at.m_85066_(Path.of(dump, "hudvidro_" + qual + "_atlas.png"));
					}
					StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
						"modo %s %dx%d gs %.2f componentes %d descartados %d mira %.0f,%.0f%n",
						r.r().modo, r.r().w, r.r().h, r.r().gs,
						r.r().componentes, r.r().descartados, ax, ay));
					for (EvHudVidro.Corte.Placa p : r.r().placas) {
						sb.append(String.format(Locale.ROOT,
							"placa %d caixa %d,%d %dx%d pixels %d pecas %d rachas %d vez %d%n",
							p.id, p.x0, p.y0, p.x1 - p.x0, p.y1 - p.y0,
							p.pixels, p.pecas.size(), p.racha.length / 4, p.vez + 1));
					}
					Files.writeString(Path.of(dump, "hudvidro_" + qual + "_placas.txt"), sb.toString());
				}
			} catch (Exception ignored) {
			} finally {
				a.close();
				b.close();
			}
		}, EXEC);
	}

	private static EvHudVidro.Montado recortar(String qual, NativeImage a, NativeImage b,
			int w, int h, double gs, double mx, double my) {
		// With the flag true, the cut reads source rows in reverse, so its masks and boxes are
		// top-down.
		EvHudVidro.Corte.Resultado r = EvHudVidro.Corte.cortar(a.m_266370_(), b.m_266370_(),
			w, h, gs, true, mx, my, SEMENTE);
		return new EvHudVidro.Montado(qual, r, imagem(r));
	}

	private static NativeImage imagem(EvHudVidro.Corte.Resultado r) {
		// Builds an image of at least 1x1 from the packed atlas pixels; with no atlas it stays
		// blank.
		NativeImage at = new NativeImage(NativeImage.Format.RGBA, Math.max(1, r.aw), Math.max(1, r.ah), false);
		if (r.atlas != null) {
			for (int y = 0; y < r.ah; y++) {
				for (int x = 0; x < r.aw; x++) at.m_84988_(x, y, r.atlas[y * r.aw + x]);
			}
		}
		return at;
	}

	private static void instalar() {
		// Returns until the job is done; the job is cleared before join, so a failed cut is not
		// retried.
		if (job == null || !job.isDone()) return;
		var j = job;
		job = null;
		Montado m;
		try {
			m = j.join();
		} catch (RuntimeException x) {
			EvCliente.LOG.warn("[EventoAoVivo] HUD de vidro: o recorte falhou ({}): a faixa da hotbar cai como uma placa", x.toString());
			// On failure pronto keeps its old value, so travar falls back to the hotbar band for
			// this phase.
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// The previous texture is released before the new one is registered under the same
		// location.
		if (atlas != null) mc.m_91097_().m_118513_(TEXTURA);
		atlas = new DynamicTexture(m.atlas());
		atlas.m_117960_(true, false); // bilinear, mipmapeia não
		mc.m_91097_().m_118495_(TEXTURA, atlas);
		corte = m.r();
		pronto = m.qual();
		int tris = 0;
		for (EvHudVidro.Corte.Placa p : corte.placas) {
			// A piece with n vertices is drawn as a fan of n - 2 triangles, matching pecas.
			for (EvHudVidro.Corte.Peca k : p.pecas) tris += k.x.length - 2;
		}
		EvCliente.LOG.info("[EventoAoVivo] HUD de vidro ({}): {}x{} px, modo {}, {} componentes ({} descartados), {} placas, {} triângulos, pronto em {} ms (t = {})",
			m.qual(), corte.w, corte.h, corte.modo, corte.componentes, corte.descartados,
			corte.placas.size(), tris, (System.nanoTime() - jobNs) / 1_000_000L,
			String.format(Locale.ROOT, "%.2f", EvCliente.t()));
	}

	private static NativeImage baixar(TextureTarget t) {
		// Reads the target's colour texture into a new CPU image that the caller must close.
		NativeImage img = new NativeImage(t.f_83915_, t.f_83916_, false);
		RenderSystem.bindTexture(t.m_83975_());
		img.m_85045_(0, false);
		return img;
	}

	// --------------------------------------------------------------

	public static void desenhar(GuiGraphics g) {
		// The fall phase is drawn for cai <= t < cai + caiDur + 0.4; otherwise the return phase is
		// drawn from COPIA_VOLTA seconds before r0 until fimVolta. Example: cai = 5 and caiDur =
		// 1.2 give [5, 6.6).
		if (falhou || !EvCliente.ativo()) return;
		EvHudVidro.Linha L = linha(EvCliente.roteiro());
		EvMotor.Amostra S = EvCliente.amostra();
		if (L == null || S == null) return;
		double t = S.t;

		if (!Double.isNaN(L.cai) && t >= L.cai && t < L.cai + L.caiDur + 0.4) {
			// The mode is locked on the first fall frame and stays until antesDaGui re-arms the
			// phase.
			if (modoCai.isEmpty()) modoCai = travar("cai");
			EvHudVidro.Corte.Resultado r = res(modoCai);
			if (r != null) pecas(g, r, true, t - L.cai, L.caiDur + 0.4, L);
		} else if (!Double.isNaN(L.r0) && t >= L.r0 - COPIA_VOLTA) {
			// The return mode is locked only once t reaches r0; before that, pieces of an
			// installed "volta" cut have u <= 0 and are skipped.
			if (t >= L.r0 && modoVolta.isEmpty()) modoVolta = travar("volta");
			EvHudVidro.Corte.Resultado r = resVolta();
			if (r != null && t < fimVolta(L, r)) pecas(g, r, false, t, 0, L);
		}
	}

	/** Decide o modo de uma fase: placas prontas, faixa da hotbar ou nada. */
	private static String travar(String qual) {
		// The cut is used only if it was made for this phase and has plates.
		if (qual.equals(pronto) && corte != null && !corte.placas.isEmpty()) return "placas";
		// If this phase was captured but its cut is not ready, the band is cut over the comHud
		// texture at once; otherwise nothing is drawn.
		if (qual.equals(copiaDe) && comHud != null) {
			faixa = EvHudVidro.Corte.faixaTela(comHud.f_83915_, comHud.f_83916_,
				Minecraft.m_91087_().m_91268_().m_85449_(), SEMENTE);
			EvCliente.LOG.warn("[EventoAoVivo] HUD de vidro ({}): o recorte não ficou pronto a tempo: a faixa da hotbar vai como uma placa", qual);
			return "faixa";
		}
		return "nada";
	}

	// --------------------------------------------------------------

	private static void pecas(GuiGraphics g, EvHudVidro.Corte.Resultado r, boolean cai,
			double tl, double fim, EvHudVidro.Linha L) {
		// Draws the pieces and crack glints in GUI units, scaling cut pixels by GUI size over cut
		// size. The first pass gathers poses, the second draws textured triangles, the third draws
		// glint quads, and render state is restored in finally.
		Minecraft mc = Minecraft.m_91087_();
		// Example: a GUI 480 wide over a cut 1920 wide gives 0.25.
		float sx = (float) mc.m_91268_().m_85445_() / r.w;
		float sy = (float) mc.m_91268_().m_85446_() / r.h;

		List<EvHudVidro.Corte.Peca> ks = new ArrayList<>();
		List<float[]> poses = new ArrayList<>();
		List<EvHudVidro.Corte.Placa> brilham = new ArrayList<>();
		List<Float> brilhos = new ArrayList<>();

		for (EvHudVidro.Corte.Placa p : r.placas) {
			// Return progress runs from 0 one beat before landing to 1 at landing. Example:
			// landing at 10 and t = 9.786 give u = 0.5.
			double u = cai ? 0 : (tl - (pouso(L, p) - Corte.BATIDA)) / Corte.BATIDA;
			// Glints are timed from the start of the fall, or in the return from the plate's
			// landing.
			float gl = EvHudVidro.Corte.brilhoRacha(cai ? tl : tl - pouso(L, p));
			if (gl > 0.01f && p.racha.length > 0) {
				brilham.add(p);
				brilhos.add(gl);
			}
			// In the return, only plates in flight are drawn; the glint may still show after
			// landing.
			if (!cai && (u <= 0 || u >= 1)) continue;
			for (EvHudVidro.Corte.Peca k : p.pecas) {
				float[] pose = cai
					? EvHudVidro.Corte.poseCai(p, k, tl, r.h, fim)
					: EvHudVidro.Corte.poseVolta(k, u);
				// Pieces at nearly zero alpha are skipped.
				if (pose[4] <= 0.003f) continue;
				ks.add(k);
				poses.add(pose);
			}
		}
		if (ks.isEmpty() && brilham.isEmpty()) return;

		g.m_280262_();
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();

		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		try {
			if (!ks.isEmpty()) {
				RenderSystem.setShader(GameRenderer::m_172820_);
				// A band without atlas samples the comHud copy itself; placa flipped its v
				// coordinates for that.
				if (r.atlas == null && comHud != null) {
					RenderSystem.setShaderTexture(0, comHud.m_83975_());
				} else {
					RenderSystem.setShaderTexture(0, TEXTURA);
				}
				BufferBuilder b = Tesselator.m_85913_().m_85915_();
				b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
				for (int i = 0; i < ks.size(); i++) {
					EvHudVidro.Corte.Peca k = ks.get(i);
					float[] pose = poses.get(i);
					float[] q = EvHudVidro.Corte.pontos(k, pose);
					float br = pose[3];
					float al = pose[4];
					// Leque de triângulos a partir do vértice 0
					for (int v = 1; v + 1 < k.x.length; v++) {
						for (int n : new int[]{0, v, v + 1}) {
							b.m_252986_(m, q[2 * n] * sx, q[2 * n + 1] * sy, 0)
								.m_7421_(k.u[n], k.v[n])
								.m_85950_(br, br, br, al)
								.m_5752_();
						}
					}
				}
				BufferUploader.m_231202_(b.m_231175_());
			}

			if (!brilham.isEmpty()) {
				// Half-width of half a screen pixel, turned into GUI units by dividing by the GUI
				// scale.
				float lw = 0.5f / (float) mc.m_91268_().m_85449_();
				RenderSystem.setShader(GameRenderer::m_172811_);
				// Additive blending, so glints only brighten what is under them.
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				BufferBuilder l = Tesselator.m_85913_().m_85915_();
				l.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
				for (int i = 0; i < brilham.size(); i++) {
					float[] c = brilham.get(i).racha;
					float a = brilhos.get(i);
					for (int s = 0; s + 3 < c.length; s += 4) {
						float x0 = c[s] * sx, y0 = c[s + 1] * sy;
						float x1 = c[s + 2] * sx, y1 = c[s + 3] * sy;
						// Perpendicular to the segment, scaled to lw; the quad is 2 lw wide.
						// Example: a horizontal segment gives a vertical offset.
						float nx = y0 - y1, ny = x1 - x0;
						float len = (float) Math.max(0.001, Math.hypot(nx, ny));
						nx = nx / len * lw;
						ny = ny / len * lw;
						l.m_252986_(m, x0 - nx, y0 - ny, 0).m_85950_(0.93f, 0.97f, 1f, a).m_5752_();
						l.m_252986_(m, x1 - nx, y1 - ny, 0).m_85950_(0.93f, 0.97f, 1f, a).m_5752_();
						l.m_252986_(m, x1 + nx, y1 + ny, 0).m_85950_(0.93f, 0.97f, 1f, a).m_5752_();
						l.m_252986_(m, x0 + nx, y0 + ny, 0).m_85950_(0.93f, 0.97f, 1f, a).m_5752_();
					}
				}
				BufferUploader.m_231202_(l.m_231175_());
			}
		} finally {
			// Blend, cull and depth go back to their defaults even if drawing threw.
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableCull();
			RenderSystem.enableDepthTest();
			ChampionsBlend.restoreVanillaCache();
		}
	}

	// --------------------------------------------------------------
	// O CORTE.
	// --------------------------------------------------------------

	static final class Corte {
		private Corte() {}

		/**
		 * One beat in seconds: the step between landing slots and the length of each plate's
		 * flight back.
		 */
		static final double BATIDA = 0.42857142857142855;
		/**
		 * Delay between the crack and the start of the fall, also part of the return's end margin.
		 */
		static final double RACHA = 0.08;
		/**
		 * Seconds for falling pieces to darken to 60% and finish their spin.
		 */
		static final double ESCURECE = 0.9;
		static final double SUBIDA = 0.42857142857142855;
		/**
		 * Gravity as a multiple of the cut height per second squared, so the fall looks the same
		 * at any resolution.
		 */
		static final double GRAVIDADE = 2.2;
		/**
		 * Number of landing slots that ordenarVolta spreads plates over.
		 */
		static final int VEZES = 6;

		/** Diferença mínima de cor, por canal, para contar como HUD. */
		static final int LIMIAR = 2;
		/**
		 * Above this many plates, all of them become one "inteiro" plate.
		 */
		static final int MAX_PLACAS = 40;

		/** Margem em volta de cada placa no atlas. */
		private static final int PAD = 2;

		/** Hash determinístico em [0, 1]. */
		static float hs(int s, int a, int b) {
			// Int overflow wraps, so the mix is deterministic; the low 24 bits over 16777215 give
			// a value from 0 to 1 inclusive.
			int x = s * 739982445 + a * 374761393 + b * 668265263;
			x = (x ^ (x >>> 13)) * 1274126177;
			x ^= x >>> 16;
			return (x & 0xFFFFFF) / 16777215f;
		}

		/**
		 * Builds a mask of pixels that changed, closes it and fills small holes, labels
		 * 8-connected components, drops full-screen veils and crosshair blobs, then merges
		 * side-by-side groups, thin strips and small bits. Each remaining root becomes a plate
		 * box, a single box when there are too many, and the boxes are shelf-packed into an atlas
		 * and split into pieces. With no difference or no box left, the hotbar band is used
		 * instead.
		 */
		static EvHudVidro.Corte.Resultado cortar(int[] sem, int[] com, int w, int h, double gs,
				boolean deBaixo, double miraX, double miraY, int semente) {

			// Máscara do que mudou entre a tela sem e com o HUD
			final int n = w * h;
			byte[] m = new byte[n];
			int brutos = 0;
			for (int yt = 0; yt < h; yt++) {
				// The source row may be reversed, but the mask row is always yt, so the mask is
				// top-down.
				int o = (deBaixo ? h - 1 - yt : yt) * w;
				int q = yt * w;
				for (int x = 0; x < w; x++) {
					int a = sem[o + x];
					int b = com[o + x];
					if (a == b) continue;
					// Alpha is ignored; a pixel counts when any colour channel differs by more
					// than LIMIAR. Example: a difference of 2 is ignored, 3 counts.
					int d = Math.max(Math.abs((a & 0xFF) - (b & 0xFF)),
						Math.max(Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)),
						Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))));
					if (d > LIMIAR) {
						m[q + x] = 1;
						brutos++;
					}
				}
			}
			if (brutos == 0) return faixa(com, w, h, gs, deBaixo, semente);

			// The closing radius is the rounded GUI scale, at least 1, and holes up to (24 gs)²
			// pixels are filled. Example: gs = 2 gives r = 2 and up to 2304 pixels.
			int r = Math.max(1, (int) Math.round(gs));
			fechar(m, w, h, r);
			encherBuracos(m, w, h, (int) Math.round(24 * gs * 24 * gs));

			// Componentes 8-conexos
			int[] rot = new int[n];
			// Breadth-first queue; each pixel enters it once, so n slots are enough.
			int[] fila = new int[n];
			// Labels start at 1, so 0 in rot means "no component".
			List<int[]> cs = new ArrayList<>(); cs.add(null); // rótulo 0 = sem componente
			for (int i = 0; i < n; i++) {
				if (m[i] == 0 || rot[i] != 0) continue;
				int id = cs.size();
				int cab = 0, cau = 0, area = 0;
				int x0 = w, y0 = h, x1 = -1, y1 = -1;
				fila[cau++] = i; rot[i] = id;
				while (cab < cau) {
					int p = fila[cab++];
					int px = p % w, py = p / w;
					area++;
					if (px < x0) x0 = px; if (px > x1) x1 = px;
					if (py < y0) y0 = py; if (py > y1) y1 = py;
					for (int dy = -1; dy <= 1; dy++) {
						int yy = py + dy;
						if (yy < 0 || yy >= h) continue;
						for (int dx = -1; dx <= 1; dx++) {
							int xx = px + dx;
							if (xx < 0 || xx >= w) continue;
							int qq = yy * w + xx;
							if (m[qq] == 0 || rot[qq] != 0) continue;
							rot[qq] = id; fila[cau++] = qq;
						}
					}
				}
				// Each component is stored as {area, x0, y0, x1, y1}, with x1 and y1 exclusive.
				cs.add(new int[]{area, x0, y0, x1 + 1, y1 + 1});
			}

			int nc = cs.size() - 1;
			// Union-find over component labels, plus a flag for dropped components.
			int[] pai = new int[nc + 1];
			boolean[] fora = new boolean[nc + 1];
			for (int i = 1; i <= nc; i++) pai[i] = i;
			// All thresholds scale with the GUI scale. Example: gs = 2 gives mira 28, lado 12,
			// fino 8, junta 48, ilha 256 and poeira 36.
			double mira = 14 * gs;
			double lado = 6 * gs;
			double fino = 4 * gs;
			double junta = 24 * gs;
			int ilha = (int) Math.round(64 * gs * gs);
			int poeira = (int) Math.round(9 * gs * gs);

			// Descarta véus sobre a tela toda e o que cabe na mira
			int descartados = 0;
			for (int i = 1; i <= nc; i++) {
				int[] c = cs.get(i);
				// A veil is a box covering more than half the screen; a crosshair blob lies wholly
				// within mira of the crosshair, and a NaN crosshair turns that test off.
				boolean veu = (double) (c[3] - c[1]) * (c[4] - c[2]) > 0.5 * n;
				boolean naMira = !Double.isNaN(miraX)
					&& c[1] >= miraX - mira && c[3] <= miraX + mira
					&& c[2] >= miraY - mira && c[4] <= miraY + mira;
				if (veu || naMira) { fora[i] = true; descartados++; }
			}

			// Junta grupos lado a lado na mesma altura, até não haver mais junção
			boolean junto = true;
			// After each merge the groups are recomputed and the scan restarts. Pairs join when
			// their horizontal gap is at most lado and their vertical overlap is at least 60% of
			// the shorter height. Example: heights 20 and 30 with 12 rows shared do join.
			while (junto) {
				junto = false;
				int[][] g = grupos(cs, pai, fora, ilha, nc);
				for (int i = 1; i <= nc && !junto; i++) {
					for (int j = i + 1; j <= nc && !junto; j++) {
						int[] a = g[i], b = g[j];
						if (a == null || b == null) continue;
						int gx = Math.max(0, Math.max(a[1], b[1]) - Math.min(a[3], b[3]));
						int sobreY = Math.min(a[4], b[4]) - Math.max(a[2], b[2]);
						if (gx <= lado && sobreY >= 0.6 * Math.min(a[4] - a[2], b[4] - b[2])) {
							unir(pai, i, j);
							junto = true;
						}
					}
				}
			}

			// Grupos finos vão para o grupo maior logo acima ou abaixo
			int[][] g = grupos(cs, pai, fora, ilha, nc);
			// Groups no taller than fino join the nearest larger group within fino vertically that
			// spans at least 80% of their width; these groups are computed once for the whole
			// pass.
			for (int i = 1; i <= nc; i++) {
				int[] a = g[i];
				if (a == null || a[4] - a[2] > fino) continue;
				int melhor = -1; double gm = Double.MAX_VALUE;
				for (int j = 1; j <= nc; j++) {
					int[] b = g[j];
					if (j == i || b == null || b[0] <= a[0]) continue;
					int gy = Math.max(0, Math.max(a[2], b[2]) - Math.min(a[4], b[4]));
					int sobreX = Math.min(a[3], b[3]) - Math.max(a[1], b[1]);
					if (gy <= fino && sobreX >= 0.8 * (a[3] - a[1]) && gy < gm) {
						gm = gy; melhor = j;
					}
				}
				if (melhor > 0) unir(pai, i, melhor);
			}

			// Componentes pequenos vão para o maior mais próximo; a poeira é descartada
			for (int i = 1; i <= nc; i++) {
				// A component smaller than ilha joins the nearest large one if the gap between
				// their boxes is at most junta; otherwise, if below poeira, it is dropped, and if
				// not it keeps its own plate.
				int[] a = cs.get(i);
				if (fora[i] || a[0] >= ilha) continue;
				int melhor = -1; double dm = Double.MAX_VALUE;
				for (int j = 1; j <= nc; j++) {
					int[] b = cs.get(j);
					if (j == i || fora[j] || b[0] < ilha) continue;
					double gx = Math.max(0, Math.max(a[1], b[1]) - Math.min(a[3], b[3]));
					double gy = Math.max(0, Math.max(a[2], b[2]) - Math.min(a[4], b[4]));
					double dd = Math.hypot(gx, gy);
					if (dd < dm) { dm = dd; melhor = j; }
				}
				if (melhor > 0 && dm <= junta) unir(pai, i, melhor);
				else if (a[0] < poeira) { fora[i] = true; descartados++; }
			}

			// Uma caixa por placa
			int[] placaDe = new int[nc + 1];
			// Plate index per root, 1-based; each plate box grows with every member and sums its
			// pixel areas.
			List<int[]> caixas = new ArrayList<>(); // {x0, y0, x1, y1, pixels}
			for (int i = 1; i <= nc; i++) {
				if (fora[i]) continue;
				int raiz = achar(pai, i);
				if (placaDe[raiz] == 0) {
					caixas.add(new int[]{w, h, 0, 0, 0});
					placaDe[raiz] = caixas.size();
				}
				int[] c = cs.get(i);
				int[] k = caixas.get(placaDe[raiz] - 1);
				k[0] = Math.min(k[0], c[1]);
				k[1] = Math.min(k[1], c[2]);
				k[2] = Math.max(k[2], c[3]);
				k[3] = Math.max(k[3], c[4]);
				k[4] += c[0];
			}
			// Copies each root's plate to all of its labels; dropped labels get 0.
			for (int i = 1; i <= nc; i++) placaDe[i] = fora[i] ? 0 : placaDe[achar(pai, i)];
			if (caixas.isEmpty()) return faixa(com, w, h, gs, deBaixo, semente);

			// Placas demais: tudo vira uma placa só
			String modo = "placas";
			// The combined box spans every plate, and every kept label maps to plate 1.
			if (caixas.size() > MAX_PLACAS) {
				int[] t = {w, h, 0, 0, 0};
				for (int[] k : caixas) {
					t[0] = Math.min(t[0], k[0]);
					t[1] = Math.min(t[1], k[1]);
					t[2] = Math.max(t[2], k[2]);
					t[3] = Math.max(t[3], k[3]);
					t[4] += k[4];
				}
				caixas.clear();
				caixas.add(t);
				for (int i = 1; i <= nc; i++) if (placaDe[i] != 0) placaDe[i] = 1;
				modo = "inteiro";
			}

			// Empacota as caixas no atlas em faixas, das mais altas para as mais baixas
			final int np = caixas.size();
			// Shelf packing, tallest boxes first: each box takes its size plus 4, and a row wraps
			// when it would pass w + 4, so any box up to the screen width fits. Example: w = 100
			// with boxes 60 and 50 wide gives 64 + 54 > 104, so the second goes on a new row.
			Integer[] ordem = new Integer[np];
			for (int i = 0; i < np; i++) ordem[i] = i;
			Arrays.sort(ordem, (p, q) ->
				Integer.compare(caixas.get(q)[3] - caixas.get(q)[1], caixas.get(p)[3] - caixas.get(p)[1]));
			final int aw = w + 4;
			int cx = 0, cy = 0, alturaFaixa = 0;
			int[][] pos = new int[np][];
			for (int oi : ordem) {
				int[] k = caixas.get(oi);
				int bw = k[2] - k[0] + 4, bh = k[3] - k[1] + 4;
				if (cx + bw > aw) { cx = 0; cy += alturaFaixa; alturaFaixa = 0; }
				pos[oi] = new int[]{cx, cy};
				cx += bw;
				alturaFaixa = Math.max(alturaFaixa, bh);
			}
			final int ah = cy + alturaFaixa;
			int[] atlas = new int[aw * ah];

			List<Placa> placas = new ArrayList<>();
			for (int p = 0; p < np; p++) {
				int[] k = caixas.get(p);
				int bw = k[2] - k[0];
				int bh = k[3] - k[1];
				byte[] local = new byte[bw * bh];
				for (int y = 0; y < bh; y++) {
					int yt = k[1] + y;
					int o = (deBaixo ? h - 1 - yt : yt) * w;
					for (int x = 0; x < bw; x++) {
						int i = yt * w + k[0] + x;
						// Only pixels whose label belongs to this plate enter its local mask and
						// the atlas; their alpha is forced opaque.
						if (rot[i] == 0 || placaDe[rot[i]] != p + 1) continue;
						local[y * bw + x] = 1;
						atlas[(pos[p][1] + PAD + y) * aw + pos[p][0] + PAD + x]
							= com[o + k[0] + x] | 0xFF000000;
					}
				}
				placas.add(placa(p, k[0], k[1], k[2], k[3], local, k[4],
					pos[p][0] + PAD, pos[p][1] + PAD, aw, ah, w, h, gs, semente));
			}

			// Sets the landing slots before the result is returned.
			ordenarVolta(placas);
			return new Resultado(modo, w, h, gs, placas, atlas, aw, ah, nc, descartados);
		}

		/** Uma placa só, com a faixa da hotbar copiada para o atlas. */
		static EvHudVidro.Corte.Resultado faixa(int[] com, int w, int h, double gs, boolean deBaixo, int semente) {
			// Copies every pixel of the hotbar box without a mask, so coverage counts all of them.
			final int[] k = caixaFaixa(w, h, gs);
			final int bw = k[2] - k[0];
			final int bh = k[3] - k[1];
			final int aw = bw + 4;
			final int ah = bh + 4;
			int[] atlas = new int[aw * ah];
			for (int y = 0; y < bh; y++) {
				int yt = k[1] + y;
				int o = (deBaixo ? h - 1 - yt : yt) * w;
				for (int x = 0; x < bw; x++) {
					atlas[(PAD + y) * aw + PAD + x] = com[o + k[0] + x] | 0xFF000000;
				}
			}
			List<Placa> l = new ArrayList<>();
			l.add(placa(0, k[0], k[1], k[2], k[3], null, bw * bh, PAD, PAD, aw, ah, w, h, gs, semente));
			ordenarVolta(l);
			return new Resultado("faixa", w, h, gs, l, atlas, aw, ah, 0, 0);
		}

		/** Como {@link #faixa}, mas sem atlas: a textura é a própria cópia da tela. */
		static EvHudVidro.Corte.Resultado faixaTela(int w, int h, double gs, int semente) {
			// Atlas position -1 tells placa to map texture coordinates onto the screen copy.
			int[] k = caixaFaixa(w, h, gs);
			List<Placa> l = new ArrayList<>();
			l.add(placa(0, k[0], k[1], k[2], k[3], null, (k[2] - k[0]) * (k[3] - k[1]), -1, -1, w, h, w, h, gs, semente));
			ordenarVolta(l);
			return new Resultado("faixa", w, h, gs, l, null, w, h, 0, 0);
		}

		/** Caixa da hotbar, em pixels da tela. */
		static int[] caixaFaixa(int w, int h, double gs) {
			// A box 224 gs wide, centred, from 52 gs above the bottom. Example: 1920x1080 with gs
			// = 2 gives x 736..1184 and y 976..1080.
			int x0 = Math.max(0, (int) Math.round(w / 2.0 - 112 * gs));
			int x1 = Math.min(w, (int) Math.round(w / 2.0 + 112 * gs));
			return new int[]{x0, Math.max(0, (int) Math.round(h - 52 * gs)), x1, h};
		}

		/** Ordena as placas de cima para baixo e da esquerda para a direita e reparte as vezes de pouso. */
		static void ordenarVolta(List<Placa> ps) {
			// Sorts a copy by vertical centre, then by left edge; only vez is written, so the
			// caller's list keeps its order.
			List<Placa> l = new ArrayList<>(ps);
			l.sort((a, b) -> a.y0 + a.y1 != b.y0 + b.y1
				? Integer.compare(a.y0 + a.y1, b.y0 + b.y1)
				: Integer.compare(a.x0, b.x0));
			int n = l.size();
			// Up to six plates get one slot each; more share slots. Example: ten plates give
			// 0,0,1,1,2,3,3,4,4,5.
			for (int i = 0; i < n; i++) l.get(i).vez = n <= VEZES ? i : i * VEZES / n;
		}

		/**
		 * Number of landing slots in use: highest vez plus one, 0 for an empty list.
		 */
		static int vezes(List<Placa> ps) { int v = 0; for (Placa p : ps) v = Math.max(v, p.vez + 1); return v; }

		// ---- União e busca ---------------------------------------

		static int[][] grupos(List<int[]> cs, int[] pai, boolean[] fora, int ilha, int nc) {
			// Sums area and joins boxes per root over kept components of at least ilha pixels;
			// only root indices hold a group.
			int[][] g = new int[nc + 1][];
			for (int i = 1; i <= nc; i++) {
				int[] c = cs.get(i);
				if (fora[i] || c[0] < ilha) continue;
				int r = achar(pai, i);
				if (g[r] == null) g[r] = new int[]{0, c[1], c[2], c[3], c[4]};
				int[] k = g[r];
				k[0] += c[0];
				k[1] = Math.min(k[1], c[1]);
				k[2] = Math.min(k[2], c[2]);
				k[3] = Math.max(k[3], c[3]);
				k[4] = Math.max(k[4], c[4]);
			}
			return g;
		}

		static int achar(int[] pai, int i) {
			// Path halving: each step links a node to its grandparent.
			while (pai[i] != i) { pai[i] = pai[pai[i]]; i = pai[i]; }
			return i;
		}

		static void unir(int[] pai, int a, int b) {
			a = achar(pai, a); b = achar(pai, b);
			// The smaller label becomes the root, so a root is always the lowest label in its set.
			if (a != b) pai[Math.max(a, b)] = Math.min(a, b);
		}

		// ---- Morfologia ------------------------------------------

		/** Fechamento: dilata e depois erode (dilatando o complemento). */
		static void fechar(byte[] m, int w, int h, int r) {
			// Joins gaps up to about 2r pixels wide without growing the shape's outer edge.
			byte[] d = dilatar(m, w, h, r);
			for (int i = 0; i < d.length; i++) d[i] = (byte) (1 - d[i]);
			byte[] e = dilatar(d, w, h, r);
			for (int i = 0; i < m.length; i++) m[i] = (byte) (1 - e[i]);
		}

		/** Dilatação quadrada de raio r, separável, com somas prefixas. */
		static byte[] dilatar(byte[] m, int w, int h, int r) {
			// The window is x - r..x + r clamped to the image, done per row and then per column.
			// Example: r = 1 marks a pixel if any of its three neighbours along the axis is set.
			byte[] t = new byte[m.length];
			byte[] o = new byte[m.length];
			int[] soma = new int[Math.max(w, h) + 1];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) soma[x + 1] = soma[x] + m[y * w + x];
				for (int x = 0; x < w; x++) {
					if (soma[Math.min(w, x + r + 1)] - soma[Math.max(0, x - r)] > 0) t[y * w + x] = 1;
				}
			}
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) soma[y + 1] = soma[y] + t[y * w + x];
				for (int y = 0; y < h; y++) {
					if (soma[Math.min(h, y + r + 1)] - soma[Math.max(0, y - r)] > 0) o[y * w + x] = 1;
				}
			}
			return o;
		}

		/** Enche os buracos que não tocam a borda e têm no máximo {@code maxArea} pixels. */
		static void encherBuracos(byte[] m, int w, int h, int maxArea) {
			// Background pixels 4-connected to the border are flooded first; each other background
			// region is then flooded on its own and filled only if it has at most maxArea pixels.
			int n = w * h;
			byte[] vis = new byte[n];
			int[] fila = new int[n];
			int cau = 0;
			for (int x = 0; x < w; x++) {
				cau = semear(m, vis, fila, cau, x);
				cau = semear(m, vis, fila, cau, (h - 1) * w + x);
			}
			for (int y = 0; y < h; y++) {
				cau = semear(m, vis, fila, cau, y * w);
				cau = semear(m, vis, fila, cau, y * w + w - 1);
			}
			// O fundo ligado à borda
			inundar(m, vis, fila, 0, cau, w, h);
			for (int i = 0; i < n; i++) {
				if (m[i] != 0 || vis[i] != 0) continue;
				cau = 0;
				int c0 = 0;
				cau = semear(m, vis, fila, cau, i);
				int fim = inundar(m, vis, fila, c0, cau, w, h);
				if (fim <= maxArea) for (int k = 0; k < fim; k++) m[fila[k]] = 1;
			}
		}

		/**
		 * Marks an unvisited background pixel and appends it to the queue.
		 */
		private static int semear(byte[] m, byte[] vis, int[] fila, int cau, int i) {
			if (m[i] == 0 && vis[i] == 0) { vis[i] = 1; fila[cau++] = i; }
			return cau;
		}

		/**
		 * Returns the new queue tail; starting from 0, that tail is the size of the region.
		 */
		private static int inundar(byte[] m, byte[] vis, int[] fila, int cab, int cau, int w, int h) {
			while (cab < cau) {
				int p = fila[cab++];
				int x = p % w, y = p / w;
				if (x > 0) cau = semear(m, vis, fila, cau, p - 1);
				if (x < w - 1) cau = semear(m, vis, fila, cau, p + 1);
				if (y > 0) cau = semear(m, vis, fila, cau, p - w);
				if (y < h - 1) cau = semear(m, vis, fila, cau, p + w);
			}
			return cau;
		}

		// ---- Placas e peças --------------------------------------

		static EvHudVidro.Corte.Placa placa(int id, int x0, int y0, int x1, int y1, byte[] local,
				int pixels, int ax, int ay, int aw, int ah, int w, int h, double gs, int semente) {

			// Splits the plate box into up to alvo convex pieces with seeded straight cuts, keeps
			// the parts of cuts that pass over HUD pixels as cracks, and gives each piece its fall
			// and return motion.
			int bw = x1 - x0, bh = y1 - y0;
			double lg = Math.max(bw, bh) / gs;
			// Example: a box 400 pixels long at gs = 2 gives lg = 200 and 3 pieces; under 20 it
			// stays one piece, otherwise it gets 2 to 5.
			int alvo = lg < 20 ? 1 : Math.max(2, Math.min(5, 1 + (int) Math.round(lg / 100)));

			List<float[][]> pol = new ArrayList<>();
			pol.add(new float[][]{{x0, x1, x1, x0}, {y0, y0, y1, y1}});
			List<int[]> cobre = new ArrayList<>();
			cobre.add(new int[]{pixels});
			List<float[]>	cordas = new ArrayList<>();
			// The first cut starts in the middle band of the box.
			double ix = x0 + bw * (0.25 + 0.5 * hs(semente, id, 13));
			double iy = y0 + bh * (0.3  + 0.4 * hs(semente, id, 14));

			// Divide sempre o polígono que cobre mais pixels
			for (int tent = 0; pol.size() < alvo && tent < 48; tent++) {
				// Each try, failed or not, uses one of 48, so the loop always ends.
				int im = 0;
				for (int i = 1; i < pol.size(); i++) if (cobre.get(i)[0] > cobre.get(im)[0]) im = i;
				float[][] P = pol.get(im);
				float[] cx = centro(P);
				float px0 = min(P[0]), px1 = max(P[0]), py0 = min(P[1]), py1 = max(P[1]);
				boolean largo = (px1 - px0) >= (py1 - py0);
				float r1 = hs(semente, id * 97 + tent, 11);
				float r2 = hs(semente, id * 97 + tent, 12);
				// Na maioria das vezes a nova racha parte de uma racha anterior
				double[] ramo = (cordas.isEmpty() || (tent % 4) == 3) ? null : ramo(P, cordas, r2);
				double ang, ox, oy;
				if (ramo != null) {
					ox = ramo[0];
					oy = ramo[1];
					// A branch turns 40 to 85 degrees off the earlier cut, to the side chosen by
					// r1.
					double a = ramo[2] + (r1 < 0.5 ? 1 : -1)
						* Math.toRadians(40 + 90 * Math.abs(r1 - 0.5));
					ang = a;
				} else {
					// A fresh cut runs roughly across the longer side, within ±35 degrees, and is
					// the first cut or every fourth try.
					ang = (largo ? Math.PI / 2 : 0) + (r1 - 0.5) * 2 * Math.toRadians(35);
					double jit = (r2 - 0.5) * 0.4;
					ox = cordas.isEmpty() ? ix : cx[0] + (largo ? jit * (px1 - px0) : 0);
					oy = cordas.isEmpty() ? iy : cx[1] + (largo ? 0 : jit * (py1 - py0));
				}
				double ex = Math.cos(ang), ey = Math.sin(ang);
				float[][][] dois = new float[2][][];
				// The normal passed is perpendicular to the direction (ex, ey).
				float[] corda = dividir(P, ox, oy, -ey, ex, dois);
				if (corda == null) continue;
				int c1 = cobertura(dois[0], local, x0, y0, bw, bh);
				int c2 = cobertura(dois[1], local, x0, y0, bw, bh);
				double aP = area(P);
				// A cut is rejected if a half has under 20% of the area, fewer than max(4, 6% of
				// pixels) HUD pixels, or is thinner than 6 gs.
				if (Math.min(area(dois[0]), area(dois[1])) < 0.20 * aP) continue;
				if (Math.min(c1, c2) < Math.max(4, 0.06 * pixels)) continue;
				if (Math.min(espessura(dois[0]), espessura(dois[1])) < 6 * gs) continue;
				pol.set(im, dois[0]); cobre.set(im, new int[]{c1});
				pol.add(dois[1]);     cobre.add(new int[]{c2});
				cordas.add(corda);
			}

			// Segmentos das cordas que passam sobre o HUD viram as rachas visíveis
			List<Float> rs = new ArrayList<>();
			// Each cut is walked in about 1-pixel steps; runs of at least three samples over the
			// HUD become crack segments, and the extra final step closes a run that reaches the
			// end.
			for (float[] c : cordas) {
				double L = Math.hypot(c[2] - c[0], c[3] - c[1]);
				int passos = Math.max(1, (int) Math.ceil(L));
				int ini = -1;
				for (int s = 0; s <= passos + 1; s++) {
					boolean sim = s <= passos && sobre(local, x0, y0, bw, bh,
						c[0] + (c[2] - c[0]) * s / passos, c[1] + (c[3] - c[1]) * s / passos);
					if (sim && ini < 0) ini = s;
					else if (!sim && ini >= 0) {
						if (s - 1 - ini >= 2) {
							rs.add(c[0] + (c[2] - c[0]) * ini / passos);
							rs.add(c[1] + (c[3] - c[1]) * ini / passos);
							rs.add(c[0] + (c[2] - c[0]) * (s - 1) / passos);
							rs.add(c[1] + (c[3] - c[1]) * (s - 1) / passos);
						}
						ini = -1;
					}
				}
			}
			float[] racha = new float[rs.size()];
			for (int i = 0; i < racha.length; i++) racha[i] = rs.get(i);

			float pcx = (x0 + x1) / 2f, pcy = (y0 + y1) / 2f;
			float hw = Math.max(1f, bw / 2f), hh = Math.max(1f, bh / 2f);
			// Small plates jump high, plates near the bottom jump medium, and others only hop; the
			// jump is a fraction of the height per second.
			boolean salta = lg < 40 || bh / gs < 12;
			boolean embaixo = y1 > 0.8 * h;
			float deriva = (hs(semente, id, 21) - 0.5f) * 0.06f * h;
			float atrasoPlaca = 0.05f * hs(semente, id, 22);

			List<Peca> pecas = new ArrayList<>();
			for (int i = 0; i < pol.size(); i++) {
				if (cobre.get(i)[0] <= 0) continue;
				float[][] P = pol.get(i);
				int nv = P[0].length;
				float[] u = new float[nv];
				float[] v = new float[nv];
				for (int k = 0; k < nv; k++) {
					if (ax < 0) { // sem atlas: coordenadas na cópia da tela, de cabeça para baixo
						u[k] = P[0][k] / w;
						v[k] = 1f - P[1][k] / h;
					} else {
						// Maps the vertex, taken relative to the plate box, into the plate's atlas
						// slot and normalises it by the atlas size.
						u[k] = (ax + P[0][k] - x0) / aw;
						v[k] = (ay + P[1][k] - y0) / ah;
					}
				}
				float[] c = centro(P);
				float nx = (c[0] - pcx) / hw;
				float ny = (c[1] - pcy) / hh;
				float r1 = hs(semente, id * 31 + i, 1);
				float r2 = hs(semente, id * 31 + i, 2);
				float r3 = hs(semente, id * 31 + i, 3);
				float r4 = hs(semente, id * 31 + i, 4);

				float pulo = (salta ? 0.55f + 0.25f * r1 : embaixo ? 0.30f + 0.20f * r1 : 0.04f + 0.08f * r1) * h;
				float vx = (nx * (0.05f + 0.05f * r2) + (r3 - 0.5f) * 0.04f) * h + deriva;
				// Screen y grows downward, so a negative vy is upward.
				float vy = -pulo + ny * 0.03f * h;
				// Spins away from the plate centre; pieces near the centre get a random side.
				float lado = Math.abs(nx) > 0.05f ? Math.signum(nx) : (r4 < 0.5f ? -1 : 1);
				float giro = lado * (float) Math.toRadians(10 + 15 * r4);

				// Return offset that puts the piece's top at the bottom edge, plus 5 to 20% of the
				// height.
				float longe = h - min(P[1]) + (0.05f + 0.15f * r3) * h;

				// Each piece also gets its own fall delay of up to 0.03 s.
				pecas.add(new EvHudVidro.Corte.Peca(P[0], P[1], u, v, c[0], c[1], vx, vy, giro, 0.03f * r2, longe));
			}
			return new Placa(id, x0, y0, x1, y1, pixels, pecas, racha, atrasoPlaca);
		}

		/**
		 * Acha a aresta mais longa do polígono que fica sobre uma corda já feita.
		 *
		 * @return <code>{ox, oy, angulo da corda}</code> ou <code>null</code>.
		 */
		static double[] ramo(float[][] P, List<float[]> cordas, double t) {
			// An edge lies on a cut when both ends are within 0.75 pixel of its line; the longest
			// such edge wins, and the origin sits 30 to 70% along it.
			int n = P[0].length;
			double melhor = 0;
			double[] r = null;
			for (int i = 0; i < n; i++) {
				float ax = P[0][i], ay = P[1][i];
				float bx = P[0][(i + 1) % n], by = P[1][(i + 1) % n];
				double L = Math.hypot(bx - ax, by - ay);
				if (L <= melhor) continue;
				for (float[] c : cordas) {
					double cl = Math.hypot(c[2] - c[0], c[3] - c[1]);
					if (cl < 1e-3) continue;
					double da = Math.abs((c[2] - c[0]) * (ay - c[1]) - (c[3] - c[1]) * (ax - c[0])) / cl;
					double db = Math.abs((c[2] - c[0]) * (by - c[1]) - (c[3] - c[1]) * (bx - c[0])) / cl;
					if (da < 0.75 && db < 0.75) {
						double k = 0.30 + 0.40 * t;
						melhor = L;
						r = new double[]{ax + (bx - ax) * k, ay + (by - ay) * k,
							Math.atan2(c[3] - c[1], c[2] - c[0])};
						break;
					}
				}
			}
			return r;
		}

		/**
		 * Area over the longer box side approximates thickness. Example: a 100x10 rectangle gives
		 * 10.
		 */
		static double espessura(float[][] P) {
			return area(P) / Math.max(1e-3, Math.max(max(P[0]) - min(P[0]), max(P[1]) - min(P[1])));
		}

		/**
		 * Corta um polígono convexo pela reta que passa por (ox, oy) com normal (nx, ny).
		 *
		 * @param out <code>out[0]</code>/<code>out[1]</code> ficam os dois pedaços.
		 * @return a corda do corte, ou <code>null</code> se a reta não divide o polígono.
		 */
		static float[] dividir(float[][] P, double ox, double oy, double nx, double ny, float[][][] out) {
			int n = P[0].length;
			List<float[]> a = new ArrayList<>();
			List<float[]> b = new ArrayList<>();
			List<float[]> corte = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				float px = P[0][i], py = P[1][i];
				float qx = P[0][(i + 1) % n], qy = P[1][(i + 1) % n];
				double sp = (px - ox) * nx + (py - oy) * ny;
				double sq = (qx - ox) * nx + (qy - oy) * ny;
				if (sp >= 0) a.add(new float[]{px, py});
				if (sp <= 0) b.add(new float[]{px, py});
				// Only a strict sign change makes a crossing, and vertices on the line go to both
				// halves; a line through a vertex yields fewer than two crossings and no split.
				if (sp * sq < 0) {
					double t = sp / (sp - sq);
					float[] x = {(float) (px + (qx - px) * t), (float) (py + (qy - py) * t)};
					a.add(x); b.add(x); corte.add(x);
				}
			}
			// Anything other than exactly two crossings means the line misses the polygon or only
			// touches it.
			if (a.size() < 3 || b.size() < 3 || corte.size() != 2) return null;
			out[0] = poli(a);
			out[1] = poli(b);
			return new float[]{corte.get(0)[0], corte.get(0)[1], corte.get(1)[0], corte.get(1)[1]};
		}

		private static float[][] poli(List<float[]> l) {
			float[][] p = new float[2][l.size()];
			for (int i = 0; i < l.size(); i++) { p[0][i] = l.get(i)[0]; p[1][i] = l.get(i)[1]; }
			return p;
		}

		/**
		 * Shoelace formula; vertex order does not matter.
		 */
		static double area(float[][] P) {
			double s = 0;
			int n = P[0].length;
			for (int i = 0; i < n; i++) s += P[0][i] * P[1][(i + 1) % n] - P[0][(i + 1) % n] * P[1][i];
			return Math.abs(s) / 2;
		}

		static float[] centro(float[][] P) {
			double s = 0, cx = 0, cy = 0;
			int n = P[0].length;
			for (int i = 0; i < n; i++) {
				double c = P[0][i] * P[1][(i + 1) % n] - P[0][(i + 1) % n] * P[1][i];
				s += c;
				cx += (P[0][i] + P[0][(i + 1) % n]) * c;
				cy += (P[1][i] + P[1][(i + 1) % n]) * c;
			}
			// A polygon with almost no area falls back to its first vertex to avoid dividing by
			// zero.
			if (Math.abs(s) < 1e-6) return new float[]{P[0][0], P[1][0]};
			return new float[]{(float) (cx / (3 * s)), (float) (cy / (3 * s))};
		}

		static float min(float[] a) { float m = a[0]; for (float x : a) m = Math.min(m, x); return m; }
		static float max(float[] a) { float m = a[0]; for (float x : a) m = Math.max(m, x); return m; }

		/** Conta os pixels do HUD (ou todos, sem máscara) dentro do polígono. */
		static int cobertura(float[][] P, byte[] local, int x0, int y0, int bw, int bh) {
			// Scans only the polygon's box and tests each pixel centre against every edge, using
			// the winding sign so either vertex order works.
			int n = P[0].length;
			int c = 0;
			int ix0 = Math.max(0, (int) Math.floor(min(P[0])) - x0);
			int ix1 = Math.min(bw, (int) Math.ceil(max(P[0])) - x0);
			int iy0 = Math.max(0, (int) Math.floor(min(P[1])) - y0);
			int iy1 = Math.min(bh, (int) Math.ceil(max(P[1])) - y0);
			// Sentido do polígono, para o teste de lado das arestas
			double sinal = 0;
			for (int i = 0; i < n; i++) sinal += P[0][i] * P[1][(i + 1) % n] - P[0][(i + 1) % n] * P[1][i];
			for (int y = iy0; y < iy1; y++) {
				for (int x = ix0; x < ix1; x++) {
					if (local != null && local[y * bw + x] == 0) continue;
					double px = x0 + x + 0.5, py = y0 + y + 0.5;
					boolean dentro = true;
					for (int i = 0; i < n && dentro; i++) {
						double cr = (P[0][(i + 1) % n] - P[0][i]) * (py - P[1][i])
							- (P[1][(i + 1) % n] - P[1][i]) * (px - P[0][i]);
						if (cr * sinal < 0) dentro = false;
					}
					if (dentro) c++;
				}
			}
			return c;
		}

		/** Se o ponto está sobre o HUD, com um pixel de folga. */
		static boolean sobre(byte[] local, int x0, int y0, int bw, int bh, double px, double py) {
			// With no mask, any point inside the box counts.
			int x = (int) Math.floor(px) - x0;
			int y = (int) Math.floor(py) - y0;
			if (local == null) return x >= 0 && y >= 0 && x < bw && y < bh;
			for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
				int xx = x + dx, yy = y + dy;
				if (xx >= 0 && yy >= 0 && xx < bw && yy < bh && local[yy * bw + xx] != 0) return true;
			}
			return false;
		}

		// ---- Poses ------------------------------------------------

		/** @return {@code [dx, dy, rot, brilho, alfa]} da peça caindo. */
		static float[] poseCai(EvHudVidro.Corte.Placa p, EvHudVidro.Corte.Peca k, double tl, int h, double fim) {
			// Time since this piece starts moving, after the crack delay and the plate and piece
			// delays.
			double s = tl - RACHA - p.atraso - k.atraso;
			double dx = 0, dy = 0, rot = 0;
			if (s > 0) {
				// Ballistic motion. Example: h = 1000, s = 0.5 and vy = -100 give dy = -50 + 0.5 *
				// 2200 * 0.25 = 225.
				double g = GRAVIDADE * h;
				double q = Math.min(1, s / ESCURECE);
				dx = k.vx * s;
				dy = k.vy * s + 0.5 * g * s * s;
				// Rotation eases toward giro and reaches it at ESCURECE.
				rot = k.giro * (1 - (1 - q) * (1 - q));
			}
			double brilho = 1 - 0.4 * Math.min(1, Math.max(0, tl) / ESCURECE);
			// Fades out over the last 0.3 s before fim.
			double alfa = Math.max(0, Math.min(1, (fim - tl) / 0.3));
			return new float[]{(float) dx, (float) dy, (float) rot, (float) brilho, (float) alfa};
		}

		/**
		 * @param u progresso da volta (0 longe, 1 no lugar)
		 * @return {@code [dx, dy, rot, brilho, alfa]} da peça voltando.
		 */
		static float[] poseVolta(EvHudVidro.Corte.Peca k, double u) {
			// At or past landing the piece sits in place, fully lit and opaque.
			if (u >= 1) return new float[]{0, 0, 0, 1, 1};
			// Offsets shrink as (1 - u)². Example: u = 0.5 gives a quarter of longe, brightness
			// 0.9 and full alpha, which is reached at u = 1/6.
			double f = (1 - Math.max(0, u)) * (1 - Math.max(0, u));
			double e = 1 - f;
			return new float[]{
				(float) (k.vx * 0.35 * f),
				(float) (k.longe * f),
				(float) (k.giro * f),
				(float) (0.6 + 0.4 * e),
				(float) Math.min(1, Math.max(0, u) * 6),
			};
		}

		/** Brilho do clarão da racha, {@code t} segundos depois dela. */
		static float brilhoRacha(double t) {
			// Rises over 0.012 s, holds until 0.05 s, then fades out by 0.1 s. Example: t = 0.075
			// gives 0.5.
			if (t < 0 || t > 0.1) return 0;
			return (float) (t < 0.012 ? t / 0.012 : t < 0.05 ? 1 : Math.max(0, 1 - (t - 0.05) / 0.05));
		}

		/** Vértices da peça girados em volta do centro e deslocados pela pose. */
		static float[] pontos(EvHudVidro.Corte.Peca k, float[] pose) {
			// Rotates each vertex about the piece centroid, then adds the pose offset.
			int n = k.x.length;
			float[] o = new float[n * 2];
			float cs = (float) Math.cos(pose[2]);
			float sn = (float) Math.sin(pose[2]);
			for (int i = 0; i < n; i++) {
				float ox = k.x[i] - k.cx;
				float oy = k.y[i] - k.cy;
				o[i * 2] = k.cx + ox * cs - oy * sn + pose[0];
				o[i * 2 + 1] = k.cy + ox * sn + oy * cs + pose[1];
			}
			return o;
		}

		// ---- Dados ------------------------------------------------

		static final class Placa {
			/**
			 * Box in top-down cut pixels with x1 and y1 exclusive; vez, the landing slot, is the
			 * only field that changes, set by ordenarVolta.
			 */
			final int id;
			final int x0, y0, x1, y1;
			final int pixels;
			final List<Peca> pecas;
			/** Segmentos da racha: {@code x0,y0,x1,y1} em sequência. */
			final float[] racha;
			/** Atraso da queda, em segundos. */
			final float atraso;
			/** Ordem de pouso na volta. */
			int vez;

			Placa(int id, int x0, int y0, int x1, int y1, int pixels, List<Peca> pecas,
					float[] racha, float atraso) {
				this.id = id;
				this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
				this.pixels = pixels;
				this.pecas = pecas;
				this.racha = racha;
				this.atraso = atraso;
			}
		}

		/**
		 * Convex polygon in cut pixels with texture coordinates per vertex, its centroid, starting
		 * velocity in pixels per second, final spin in radians, fall delay in seconds and return
		 * offset.
		 */
		static final class Peca {
			final float[] x, y, u, v;
			final float cx, cy;
			final float vx, vy;
			final float giro;
			final float atraso;
			final float longe;

			Peca(float[] x, float[] y, float[] u, float[] v, float cx, float cy,
					float vx, float vy, float giro, float atraso, float longe) {
				this.x = x; this.y = y; this.u = u; this.v = v;
				this.cx = cx; this.cy = cy;
				this.vx = vx; this.vy = vy;
				this.giro = giro; this.atraso = atraso; this.longe = longe;
			}
		}

		/**
		 * Mode is "placas", "inteiro" or "faixa"; w and h are the cut size, aw and ah the atlas
		 * size, and componentes the number of labels found.
		 */
		static final class Resultado {
			final String modo;
			final int w, h;
			final double gs;
			final List<Placa> placas;
			/** {@code null} quando a textura é a própria cópia da tela. */
			final int[] atlas;
			final int aw, ah;
			final int componentes, descartados;

			Resultado(String modo, int w, int h, double gs, List<Placa> placas, int[] atlas,
					int aw, int ah, int componentes, int descartados) {
				this.modo = modo; this.w = w; this.h = h; this.gs = gs;
				this.placas = placas; this.atlas = atlas;
				this.aw = aw; this.ah = ah;
				this.componentes = componentes; this.descartados = descartados;
			}
		}
	
	}
}
