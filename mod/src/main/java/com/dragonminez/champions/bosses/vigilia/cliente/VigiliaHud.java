/*
 * Draws the Vigilia boss HUD on the client: a witness meter panel, a short-lived action capsule,
 * and a full-screen flash centred on the boss pupil. desenhar runs each frame and returns early
 * when the fight state is inactive or the HUD is hidden. Otherwise medidor and acao each measure
 * their text, try candidate positions through ChampionsOverlayFrame.placeExact, and draw through
 * one shared PincelGui that is flushed at the end. Displayed values ease through static
 * MolaCritica instances stepped with the frame dt, so they carry over between frames until limpar
 * resets them. clarao is a separate entry point that emits raw triangles with the position-colour
 * shader.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.cliente.hud.BossHudPecas;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;
import com.dragonminez.champions.bosses.vigilia.VigiliaPontes;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Static-only holder; the eased values and the fixed-period latch below are the only state it
 * keeps between frames.
 */
final class VigiliaHud {

	private static final String SLOT = "bosses.vigilia.medidor";
	private static final String SLOT_ACAO = "bosses.vigilia.acao";
	/**
	 * The fixed layout is taller because it adds a hint row at y+27 and a release bar at y+40
	 * below the countdown.
	 */
	private static final int H = 30, H_FIXADO = 50, ACAO_H = 30;

	static final int ACENTO = 0xFFF2DFA0;
	static final int LUZ = 0xFFC4DFFF;
	static final int LUZ_FUNDA = 0xFF84B6FF;
	static final int AMBAR = 0xFFFFB547;
	static final int PROTEGE = 0xFF5FE3F0;
	static final int FUNDO = 0xFF101B27;
	static final int ESCURO = 0xFF070B12;
	private static final String K = "bosses.vigilia.hud.";

	private static final MolaCritica testMostrado = new MolaCritica();
	private static final MolaCritica alfa = new MolaCritica(0.0);
	private static final MolaCritica altura = new MolaCritica(H);
	private static final MolaCritica soltandoMostrado = new MolaCritica();
	private static final MolaCritica cargaMostrada = new MolaCritica();
	/**
	 * Latch for the countdown: when a new fixadoAte arrives, fixadoDesde records the moment it was
	 * first seen, so the bar starts full and drains to the deadline.
	 */
	private static long fixadoDesde, fixadoAteVisto;

	private VigiliaHud() {
	}

	/**
	 * Alpha restarts at 0 so the panel fades back in. Clearing fixadoAteVisto forces the next
	 * fixed period to be latched again; fixadoDesde is simply overwritten then.
	 */
	static void limpar() {
		testMostrado.esquecer();
		alfa.por(0.0);
		altura.por(H);
		soltandoMostrado.esquecer();
		cargaMostrada.esquecer();
		fixadoAteVisto = 0;
	}

	private static boolean fechada(Minecraft mc) {
		return mc.f_91074_ == null || TabListGate.hidesHud()
				|| ChampionsCinematicClientState.isLocalHudHidden() || !ChampionsOverlayFrame.visible();
	}

	private static int corComAlfa(int rgb, double a) {
		// Clamps alpha to [0,1] and replaces rgb's own alpha byte, e.g. a=0.94 gives
		// round(239.7)=240, i.e. 0xF0.
		return ((int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24) | (rgb & 0xFFFFFF);
	}

	private static int mistura(int a, int b, double t) {
		t = Math.max(0, Math.min(1, t));
		// Per-channel linear blend with opaque output; e.g. red 0xE8=232 toward white at t=0.25
		// gives round(237.75)=238.
		return 0xFF000000
				| ((int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t) << 16)
				| ((int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t) << 8)
				| (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
	}

	static void clarao(GuiGraphics gfx) {
		// Skips when the envelope is negligible, when the pupil screen position was last written
		// more than one frame ago (stale), or when there is no player.
		if (VigiliaFxMundo.claraoEnvelope <= 0.003 || BossQuadro.id() - VigiliaFxMundo.pupilaQuadro > 1
				|| Minecraft.m_91087_().f_91074_ == null) {
			return;
		}
		float intensidade = (float) VigiliaLuz.clarao(VigiliaFxMundo.claraoEnvelope, VigiliaFxMundo.pupilaAngulo,
				70.0, reducedMotion());
		if (intensidade <= 0.004f) {
			return;
		}
		int larguraTela = gfx.m_280182_();
		int alturaTela = gfx.m_280206_();
		float cx = VigiliaFxMundo.pupilaTelaX * larguraTela;
		float cy = VigiliaFxMundo.pupilaTelaY * alturaTela;
		// Half the screen diagonal; the outer ring at 2.40 of it reaches 1.2 diagonals, so it
		// covers every corner from any pupil position on screen.
		float r = (float) Math.hypot(larguraTela, alturaTela) * 0.5f;
		Matrix4f m = gfx.m_280168_().m_85850_().m_252922_();
		gfx.m_280262_();
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableDepthTest();
		RenderSystem.setShader(GameRenderer::m_172811_);
		BufferBuilder buf = Tesselator.m_85913_().m_85915_();
		buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
		// Five rings between six radii, 28 sectors each, two triangles per sector: 5*28*6 = 840
		// vertices. Alpha is set per vertex from quedaClarao, so the GPU interpolates a smooth
		// falloff.
		int lados = 28;
		float[] raios = { 0f, 0.18f, 0.40f, 0.70f, 1.10f, 2.40f };
		for (int a = 0; a < raios.length - 1; a++) {
			float rInterno = raios[a] * r, rExterno = raios[a + 1] * r;
			float brilhoInterno = intensidade * (float) VigiliaLuz.quedaClarao(raios[a]);
			float brilhoExterno = intensidade * (float) VigiliaLuz.quedaClarao(raios[a + 1]);
			for (int s = 0; s < lados; s++) {
				double a1 = Math.PI * 2 * s / lados;
				double a2 = Math.PI * 2 * (s + 1) / lados;
				float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
				float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
				// Two triangles (inner1, outer1, outer2) and (inner1, outer2, inner2) fill one
				// ring sector.
				luz(buf, m, cx + c1 * rInterno, cy + s1 * rInterno, brilhoInterno);
				luz(buf, m, cx + c1 * rExterno, cy + s1 * rExterno, brilhoExterno);
				luz(buf, m, cx + c2 * rExterno, cy + s2 * rExterno, brilhoExterno);
				luz(buf, m, cx + c1 * rInterno, cy + s1 * rInterno, brilhoInterno);
				luz(buf, m, cx + c2 * rExterno, cy + s2 * rExterno, brilhoExterno);
				luz(buf, m, cx + c2 * rInterno, cy + s2 * rInterno, brilhoInterno);
			}
		}
		Tesselator.m_85913_().m_85914_();
		// Depth testing is turned back on and the blend cache restored because this method changed
		// both for the raw draw.
		RenderSystem.enableDepthTest();
		ChampionsBlend.restoreVanillaCache();
	}

	/**
	 * If FightCamera fails at runtime or cannot be linked, the flash still draws, with reduced
	 * motion off.
	 */
	private static boolean reducedMotion() {
		try {
			return FightCamera.reducedMotion();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	private static void luz(BufferBuilder buf, Matrix4f m, float x, float y, float a) {
		// Colour is a fixed pale blue; only alpha carries the brightness.
		buf.m_252986_(m, x, y, 0).m_85950_(0.92f, 0.955f, 1f, a).m_5752_();
	}

	static void desenhar(GuiGraphics gfx) {
		Minecraft mc = Minecraft.m_91087_();
		VigiliaEstadoCliente e = VigiliaEstadoCliente.EU;
		if (!e.ativo() || fechada(mc) || VigiliaPontes.bossOculto()) {
			return;
		}
		double now = VigiliaRelogio.agoraMs(), dt = BossQuadro.dt();
		int largura = gfx.m_280182_(), alturaTela = gfx.m_280206_();
		// One brush serves both panels; descarregar at the end submits what they queued.
		PincelGui p = new PincelGui(gfx, 1f, (long) now);
		medidor(p, e, largura, alturaTela, now, dt);
		acao(p, mc, e, largura, alturaTela, now, dt);
		p.descarregar();
	}

	private static void medidor(Pincel p, VigiliaEstadoCliente e, int largura, int alturaTela, double now, double dt) {
		// The meter counts as active only when this player has one and t0 is set; fixado means the
		// fixed deadline lies in the future.
		boolean ativo = e.temMeu && e.t0 > 0;
		boolean fixado = ativo && e.fixadoAte > now;
		double test = testMostrado.passo(ativo ? e.test : 0, 0.07, dt);
		boolean visivel = fixado || test > 0.01 || e.vista || e.imuneAte > now;
		// Alpha target is 0 when inactive, 1 when there is something to report, and 0.5 for an
		// idle meter. All the eased values are stepped before the early return, so they keep
		// moving while the panel is invisible.
		double a = alfa.passo(!ativo ? 0.0 : (visivel ? 1.0 : 0.5), 0.09, dt);
		double h = altura.passo(fixado ? H_FIXADO : H, 0.06, dt);
		int hi = (int) Math.round(h);
		if (a < 0.02) {
			return;
		}
		// Widths are measured with a three-digit count, so the panel keeps its width while the
		// seconds tick down from up to 999.
		int w = VigiliaHudMedida.medidor(
				t(p, K + "testemunhado"),
				Math.max(Math.max(t(p, K + "vista"), t(p, K + "oculto")), t(p, K + "imune", "999")),
				t(p, K + "fixado", "999"),
				t(p, K + "fixado.dica"),
				largura);
		OverlayPacking.Box box = null;
		// Candidates are tried in order: centred at the base height, centred above it, then left
		// and right margins. The first that placeExact accepts is used.
		for (int[] c : VigiliaHudMedida.candidatos(largura, alturaTela, w, hi)) {
			if ((box = ChampionsOverlayFrame.placeExact(SLOT, w, hi, c[0], c[1])) != null) {
				break;
			}
		}
		if (box == null) {
			// Sem lugar livre: nada se desenha neste quadro.
			return;
		}
		if (fixado && e.fixadoAte != fixadoAteVisto) {
			fixadoAteVisto = e.fixadoAte;
			fixadoDesde = (long) now;
		}
		int x = box.x(), y = box.y();
		// Alert starts at 75% witnessed, unless fixed. The pulse swings between 0.5 and 1.0 at 12
		// rad/s, about 1.9 Hz.
		boolean alerta = test >= 0.75 && !fixado;
		double pulso = alerta ? 0.75 + 0.25 * Math.sin(now / 1000.0 * 12.0) : 1.0;
		int acento = fixado ? LUZ : (alerta ? 0xFFE86A5A : ACENTO);
		p.comAlfa((float) a, () -> {
			placa(p, x, y, w, hi, acento);

			// Eye sits at the centre of the 42 px left column (ESQ); it shows fully open while
			// fixed.
			olho(p, x + 21, y + 15,
					fixado ? 1.0 : test, fixado, e.vista, alerta ? pulso : 1.0);

			int tx = x + 42, bw = w - 48;
			if (fixado) {
				double rest = e.fixadoAte - now;
				// Clamped to 1 ms so a same-instant latch cannot divide by zero; e.g. 5000 ms
				// total with 2000 ms left gives a bar at 0.4.
				double total = Math.max(1, e.fixadoAte - fixadoDesde);
				BossHudPecas.tx(p, I18n.m_118938_(K + "fixado", segundos(rest)), tx, y + 5, 9, 0xFFFFFFFF, bw);
				barra(p, tx, y + 17, bw, 4, rest / total, LUZ, 1.0);
				BossHudPecas.tx(p, I18n.m_118938_(K + "fixado.dica"), x + 8, y + 27, 9, 0xFFE4EDF3, w - 16);

				double sol = soltandoMostrado.passo(e.soltando, 0.06, dt);
				// The release bar dims to 0.45 alpha while nearly empty, so the empty track stays
				// visible.
				barra(p, x + 8, y + 40, w - 16, 4, sol, 0xFF6FE3A1, sol > 0.01 ? 1.0 : 0.45);
			} else {
				boolean imune = e.imuneAte > now;
				String info = imune ? I18n.m_118938_(K + "imune", segundos(e.imuneAte - now))
						: I18n.m_118938_(K + (e.vista ? "vista" : "oculto"));
				int corInfo = imune ? 0xFF8EDB8C : (e.vista ? LUZ : 0xFF8C9DAC);
				// Status text is right-aligned in ww px; the title gets the remaining bw-ww-4.
				int ww = lw(p, info) + 2;
				BossHudPecas.tx(p, I18n.m_118938_(K + "testemunhado"), tx, y + 5, 9,
						alerta ? mistura(0xFFE86A5A, 0xFFFFFFFF, 1.0 - pulso) : 0xFFE4EDF3, bw - ww - 4);
				BossHudPecas.txD(p, info, x + w - 6, y + 5, 9, corInfo, ww);
				barra(p, tx, y + 18, bw, 5, test, alerta ? 0xFFE86A5A : mistura(LUZ_FUNDA, LUZ, test), 1.0);
			}
		});
	}

	/**
	 * Plate at 0.94 opacity with accent strokes: a faint full top line, a bright top segment up to
	 * 34 px, a left edge up to 16+r tall, and a bottom-right segment up to 26 px.
	 */
	private static void placa(Pincel p, int x, int y, int w, int h, int acento) {
		int r = 5;
		p.plate(x, y, w, h, r, corComAlfa(FUNDO, 0.94));
		p.fill(x + r + 2, y, x + w - 4, y + 1, corComAlfa(acento, 0.24));
		p.fill(x + r, y, x + r + Math.min(w - 2 * r, 34), y + 1, corComAlfa(acento, 0.85));
		p.fill(x, y + r + 1, x + 1, y + Math.min(h - 2, 16 + r), corComAlfa(acento, 0.65));
		p.fill(x + w - Math.min(w - r, 26), y + h - 1, x + w - r, y + h, corComAlfa(acento, 0.50));
	}

	private static void barra(Pincel p, int x, int y, int w, int h, double f, int acento, double a) {
		p.fill(x, y, x + w, y + h, corComAlfa(0xFF22323F, a));
		// Fill lies inside a 1 px border, e.g. w=100, f=0.5 gives 49 px; the next fill draws a
		// white 1 px tick on the fill's last column.
		int cheio = (int) Math.round((w - 2) * Math.max(0, Math.min(1, f)));
		if (cheio > 0) {
			p.fill(x + 1, y + 1, x + 1 + cheio, y + h - 1, corComAlfa(acento, a));
			p.fill(x + cheio, y + 1, x + 1 + cheio, y + h - 1, corComAlfa(0xFFFFFFFF, 0.80 * a));
		}
	}

	/**
	 * Scanline eye of 17 rows; the half-width is 15(1-(dy/8.5)^2), so 15 at dy=0 and round(1.71)=2
	 * at dy=±8. The outline row is drawn one pixel wider on each side than the interior.
	 */
	private static void olho(Pincel p, int cx, int cy, double abertura, boolean redimido, boolean vista, double pulso) {
		int acento = redimido ? LUZ : ACENTO;
		int pap = 8;
		double re = 8.5;
		// Rows whose centre dy+0.5 exceeds lim are lit, so the eye fills from the bottom up:
		// openness 0 gives lim 8.5 and no row; 0.5 gives lim 0, rows dy>=0; 1 lights every row.
		double lim = re - 2 * re * Math.max(0, Math.min(1, abertura));
		for (int dy = -pap; dy <= pap; dy++) {
			double t = dy / re;
			int rx = (int) Math.round(15.0 * (1 - t * t));
			p.fill(cx - rx - 1, cy + dy, cx + rx + 2, cy + dy + 1, corComAlfa(acento, 0.95));
			if (rx >= 1) {
				boolean iris = dy + 0.5 > lim;
				int cor = !iris ? ESCURO
						: mistura(LUZ_FUNDA, LUZ, 0.5 + 0.5 * (pap - dy) / 16.0);
				p.fill(cx - rx + 1, cy + dy, cx + rx, cy + dy + 1,
						corComAlfa(cor, iris ? pulso : 1.0));
			}
		}
		// Dark diamond of radius 4 with an inner diamond of radius 2: white when fixed, light when
		// seen, grey otherwise.
		int rp = 4;
		int corPup = redimido ? 0xFFFFFFFF : (vista ? LUZ : 0xFF2A3644);
		for (int dy = -rp; dy <= rp; dy++) {
			int rx = rp - Math.abs(dy);
			p.fill(cx - rx, cy + dy, cx + rx + 1, cy + dy + 1, corComAlfa(ESCURO, 1.0));
		}
		for (int dy = -rp + 2; dy <= rp - 2; dy++) {
			int rx = rp - 2 - Math.abs(dy);
			p.fill(cx - rx, cy + dy, cx + rx + 1, cy + dy + 1, corComAlfa(corPup, 1.0));
		}
	}

	private static int lw(Pincel p, String s) {
		return BossHudPecas.lw(p, s, 9);
	}

	private static int t(Pincel p, String key, Object... args) {
		return lw(p, I18n.m_118938_(key, args));
	}

	private static String segundos(double ms) {
		// Rounds up and never goes negative: 1200 ms gives "2"; zero or less gives "0".
		return Integer.toString((int) Math.max(0, Math.ceil(ms / 1000.0)));
	}

	/**
	 * At most one prompt is shown per frame, in priority order: the flash window, the total-gaze
	 * window, then the marked strike. With none, the eased charge is cleared so a later strike
	 * does not start from a stale value.
	 */
	private static void acao(Pincel p, Minecraft mc, VigiliaEstadoCliente e, int largura, int alturaTela, double now, double dt) {
		String txt;
		double carga;
		int cor;
		VigiliaEstadoCliente.Clarao c = e.clarao;
		VigiliaEstadoCliente.OlharTotal o = e.olharTotal;
		VigiliaEstadoCliente.Marcado mk = e.marcadoGolpe;
		if (c != null && now >= c.inicia && now <= c.fecha) {
			// Counts as dodged when the view points at least 70 away from the pupil, the same 70
			// passed to VigiliaLuz.clarao.
			boolean ok = anguloDaPupila(mc) >= 70.0;
			txt = ok ? I18n.m_118938_(K + "desvie.ok") : "";
			// Ring drains from 1 to 0 over the warning; e.g. inicia 1000, abre 2000, now 1500
			// gives 0.5. It stays full once the window opens.
			carga = now < c.abre ? 1.0 - (now - c.inicia) / Math.max(1, c.abre - c.inicia) : 1.0;
			cor = ok ? 0xFF8EDB8C : (now >= c.abre ? 0xFFE86A5A : AMBAR);
		} else if (o != null && now >= o.inicia && now <= o.fecha) {
			txt = now >= o.abre
					? I18n.m_118938_(K + (e.vista ? "vista" : "oculto"))
					: "";
			// Ring drains twice: over the warning, then again over the open window until fecha.
			carga = now < o.abre ? 1.0 - (now - o.inicia) / Math.max(1, o.abre - o.inicia)
					: 1.0 - (now - o.abre) / Math.max(1, o.fecha - o.abre);
			cor = now < o.abre ? AMBAR : (e.vista ? 0xFFE86A5A : 0xFF8EDB8C);
		} else if (mk != null && mk.olho >= 0 && now >= mk.inicia - 600 && now <= mk.ate + 400) {
			// k is treated as at least 1, so the threshold is reached once encarando reaches it.
			boolean marca = mk.encarando >= Math.max(1, mk.k);
			txt = I18n.m_118938_(K + "encarando", Integer.toString(mk.encarando), Integer.toString(Math.max(1, mk.k)));
			carga = cargaMostrada.passo(mk.carga, 0.12, dt);
			cor = marca ? PROTEGE : (carga > 0.8 ? 0xFFE86A5A : AMBAR);
		} else {
			cargaMostrada.esquecer();
			return;
		}

		// Empty text measures 0, so the capsule shrinks to ACAO_MIN and shows only the ring.
		int txw = txt.isEmpty() ? 0 : lw(p, txt);
		int w = VigiliaHudMedida.acao(txw, largura);
		OverlayPacking.Box b = null;
		// The first candidate sits just above where the meter would be at its fixed height, so the
		// two panels do not overlap when the meter grows.
		for (int[] pos : VigiliaHudMedida.candidatosAcao(largura, alturaTela, w, ACAO_H)) {
			if ((b = ChampionsOverlayFrame.placeExact(SLOT_ACAO, w, ACAO_H, pos[0], pos[1])) != null) {
				break;
			}
		}
		if (b == null) {
			return;
		}
		int x = b.x(), y = b.y();
		placa(p, x, y, w, ACAO_H, cor);
		BossHudPecas.anel(p, x + 21, y + 15, 12, 3, Math.max(0, Math.min(1, carga)),
				cor, 0xFF22323F);
		int csize = 3;
		for (int dy = -csize; dy <= csize; dy++) {
			int rx = csize - Math.abs(dy);
			p.fill(x + 21 - rx, y + 15 + dy, x + 21 + rx + 1, y + 15 + 1 + dy, corComAlfa(cor, 1.0));
		}
		if (!txt.isEmpty()) {
			// Text width w-48 matches the 42 px left column plus the right inset.
			BossHudPecas.tx(p, txt, x + 42, y + 10, 9, 0xFFE4EDF3, w - 42 - 10 + 4);
		}
	}

	/**
	 * Returns 180 when the body or player is missing, which counts as dodged. Otherwise it
	 * measures from the eye position along the view vector at the partial tick, aiming at the foot
	 * position when the client has one, else the entity position, raised 5 units.
	 */
	private static double anguloDaPupila(Minecraft mc) {
		VigiliaCorpoEntity corpo = VigiliaCliente.corpo();
		if (corpo == null || mc.f_91074_ == null) {
			return 180;
		}
		VigiliaCorpoCliente cc = VigiliaCorpoCliente.de(corpo);
		float pt = mc.m_91296_();
		Vec3 olho = mc.f_91074_.m_20299_(pt);
		Vec3 olhar = mc.f_91074_.m_20252_(pt);
		double px = cc.temPe ? cc.peX : corpo.m_20185_();
		double py = (cc.temPe ? cc.peY : corpo.m_20186_()) + 5.0;
		double pz = cc.temPe ? cc.peZ : corpo.m_20189_();
		return VigiliaOlhar.anguloPara(olhar.f_82479_, olhar.f_82480_, olhar.f_82481_,
				olho.f_82479_, olho.f_82480_, olho.f_82481_, px, py, pz);
	}
}
