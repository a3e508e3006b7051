/*
 * Builds a per-frame snapshot of the Fúria state around the ki bar and paints it from that
 * snapshot. At high priority on the pre-render GUI event, antes reads FuriaHudEstado, FuriaCliente
 * and FightClock into a fresh Pintura. Static fields carry smoothed values between frames. The
 * drawing entry points retrato, retratoPorCima and emBarra then paint that snapshot: the fill, the
 * ready tip, the active outline with its burning fuse, the recharge trail, the key and recharge
 * cards, and the break plate. They use the FuriaShaders.hud shader when it is loaded and
 * vertex-coloured quads otherwise; the first failure is logged and leaves the empty snapshot.
 */
package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.combat.furia.FuriaControleRegras;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered only for the client dist, so Forge calls the static antes handler each frame; the
 * private constructor keeps the class a static holder.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FuriaNaBarra {

	// Paleta quente.
	static final int TINTA = 0x0B0608;
	static final int BRASA_ESCURA = 0x8E2412;
	static final int BRASA = 0xFF5A2A;
	static final int QUENTE = 0xFFB27A;
	static final int CREME = 0xFFE2C6;
	static final int APAGADO = 0x9A8C86;
	static final int QUEBRA = 0xFF6B5E;

	// A trilha da recarga, sob a barra.
	static final int CINZA_BRASA = 0xB8644A;

	static final int TECLA = 0x2B4253;
	static final int TECLA_ACESA = 0x3A2A28;
	static final int TECLA_RECARGA = 0x24303A;

	/**
	 * Sent to the shader as the second component of the "Ponta" uniform; no other use appears
	 * here.
	 */
	public static final int PONTA = 5;
	/**
	 * Right edge at which the portrait layout right-aligns its key and recharge cards.
	 */
	public static final float RETRATO_RAIA_DIREITA = 218f;
	public static final float RETRATO_RAIA_Y = 39f;
	/**
	 * Left clip used as reservaX for the portrait bar; nothing is drawn left of it.
	 */
	public static final float RETRATO_RESERVA = 55f;

	private FuriaNaBarra() {
	}

	/**
	 * One frame's paint values. The defaults mean idle: romp, fimU, quebra and kiAguardando use -1
	 * for "not active", and algo false makes every drawing entry point return at once.
	 */
	static final class Pintura {
		boolean algo;
		float pronta, fill, quente, calor, frio, alfaEnche = 1f, desde, romp = -1f,
				resto = 1f, fimU = -1f, quebra = -1f, quebraPct, pulso, desdeBatida = 9f,
				espinhos, espSem = 1.3f, recVis, rec, laneKey, laneRec, kiAguardando = -1f;
		boolean traco, enchendo, reta, semClarao, reduzido, fagulhas;
		int recSeg;
		String tecla = "";
		float tracoForca, pavio = 1f, escorre, fio = 1f, espMult = 1f;
	}

	/**
	 * Empty snapshot returned when no player or world is loaded and after a failure; the shown
	 * code never writes to it.
	 */
	private static final Pintura VAZIO = new Pintura();
	/**
	 * Written only by antes; read by the drawing methods, raiaNumero and estado.
	 */
	private static Pintura atual = VAZIO;

	/**
	 * Time of the previous calcular call, used for dt; zero marks the first frame, so dt starts at
	 * 0.
	 */
	private static long ultimoNano;
	/**
	 * Stamped each time retrato or emBarra runs, even when nothing is drawn.
	 */
	private static long ancoraNano;

	/**
	 * pronta, laneKey, laneRec and recVis are eased across frames by aproximar, so they must live
	 * outside the per-frame Pintura.
	 */
	private static float pronta;
	private static float laneKey;
	private static float laneRec;
	private static float recVis;
	/**
	 * Displayed fill while ENCHENDO; -1 means reset, so the next fill snaps straight to its target
	 * instead of easing up from zero.
	 */
	private static float mostrado = -1f;
	/**
	 * Set on the first failure so falhou logs only once per session.
	 */
	private static boolean avisou;
	private static final float CARTAO_MAX = 32f;

	/**
	 * True within 250 ms (250_000_000 ns) of the last retrato or emBarra call; a zero stamp means
	 * no draw has happened yet.
	 */
	public static boolean ancoraRecente() {
		return ancoraNano != 0L && System.nanoTime() - ancoraNano < 250_000_000L;
	}

	/**
	 * Returns 1 minus a smoothstep over 0..0.5 of the stronger lane. For example, laneKey 0.25
	 * gives smoothstep 0.5 and a result of 0.5; any lane at 0.5 or above gives 0, and no lane
	 * gives 1.
	 */
	public static float raiaNumero() {
		return 1f - suave(0f, 0.5f, Math.max(atual.laneKey, atual.laneRec));
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void antes(RenderGuiEvent.Pre event) {
		// Catches LinkageError as well as runtime errors, so a missing class or method degrades to
		// the empty snapshot instead of breaking the GUI pass.
		try {
			atual = calcular();
		} catch (RuntimeException | LinkageError e) {
			atual = VAZIO;
			falhou(e);
		}
	}

	/**
	 * Builds a new Pintura each call. Phase checks run in order and later blocks may overwrite
	 * fill, calor, frio and fagulhas: enchendo, then rompante, then break, then the outline.
	 */
	private static Pintura calcular() {
		Minecraft mc = Minecraft.m_91087_();
		long nano = System.nanoTime();
		// dt is in seconds and capped at 0.1, so a 2 s stall advances the eased values by only 0.1
		// s.
		float dt = ultimoNano == 0L ? 0f : Math.min(0.1f, (nano - ultimoNano) / 1_000_000_000f);
		ultimoNano = nano;

		// Without a player or world, the eased state is zeroed so a new session starts hidden.
		if (mc.f_91074_ == null || mc.f_91073_ == null) {
			recVis = 0f;
			laneRec = 0f;
			laneKey = 0f;
			pronta = 0f;
			mostrado = -1f;
			return VAZIO;
		}

		FuriaHudEstado.Estado est = FuriaHudEstado.agora();
		float agora = FightClock.now();
		FuriaCliente.Corpo c = FuriaCliente.corpoDaHud();
		// With no body shown on the HUD, the phase counts as LIVRE.
		FuriaCliente.Fase f = c == null ? FuriaCliente.Fase.LIVRE : FuriaCliente.fase(c, agora);
		FuriaControleRegras.FaseHud fh = est.fase();
		boolean manual = est.modo() == FuriaControleRegras.Modo.MANUAL;

		Pintura r = new Pintura();
		r.reduzido = FuriaTraco.reduzido();
		// No flash in reduced mode, or when the client option read here is on; if that read
		// throws, only the reduced flag counts.
		r.semClarao = r.reduzido;
		try {
			r.semClarao |= mc.f_91066_.m_231935_().m_231551_();
		} catch (RuntimeException ignorado) {
		}

		// Nas fases de carga, rompante e ativa, o pulso segue a batida do coração.
		boolean coracao = c != null
				&& c.batidaEm > -900f
				&& (f == FuriaCliente.Fase.CARGA || f == FuriaCliente.Fase.ROMPANTE
						|| f == FuriaCliente.Fase.ATIVA);
		if (coracao) {
			// agora and batidaEm are in ticks, as the division by 20 shows. The tempo is floored
			// at 0.5, so the beats land at most 2 and 22 ticks after batidaEm. Example: tom 1,
			// batidaEm 100, agora 105 gives lub 4 and dub -6, and the pulse follows only the first
			// beat.
			float tom = Math.max(0.5f, c.batidaTom);
			float lub = agora - (c.batidaEm + 1f / tom);
			float dub = agora - (c.batidaEm + 11f / tom);
			r.pulso = Math.max(FuriaTraco.envelope(lub), 0.55f * FuriaTraco.envelope(dub));

			// Tempo desde a batida, em segundos.
			r.desdeBatida = Math.max(0f, lub / 20f);
		} else {
			double per = 0.9375; // 64 bpm.
			// Without a heartbeat, the phase comes from the nano clock. Times 20 puts it in the
			// tick scale the envelope expects, and a second beat at 0.55 strength follows 0.28 s
			// later.
			double ph = (nano / 1_000_000_000.0) % per;
			r.desdeBatida = (float) ph;
			r.pulso = Math.max(FuriaTraco.envelope((float) ph * 20f),
					0.55f * FuriaTraco.envelope((float) (ph - 0.28) * 20f));
		}
		if (r.reduzido) {
			r.pulso *= 0.5f;
		}

		if (fh == FuriaControleRegras.FaseHud.ENCHENDO) {
			float alvo = est.progresso();
			if (mostrado < 0f) {
				mostrado = alvo;
			} else {
				// Exponential easing at rate 22 per second: dt 0.05 gives k ≈ 0.67. While filling,
				// the shown value can only grow, so a target that drops briefly does not shrink
				// the bar.
				float k = 1f - (float) Math.exp(-22f * dt);
				float m = mostrado + (alvo - mostrado) * k;
				mostrado = est.enchendo() ? Math.max(mostrado, m) : m;
			}
			r.fill = clamp01(mostrado);
			r.enchendo = est.enchendo();
			// Heat ramps from 0 at 70% fill to 1 when full; fill 0.85 gives 0.5.
			r.quente = r.fill >= 0.7f ? (r.fill - 0.7f) / 0.3f : 0f;
			r.calor = 0.12f * r.quente * r.pulso;
			r.fagulhas = r.enchendo && !r.reduzido;
			if (!r.enchendo) {
				// Fora do enchimento, a barra esfria.
				r.frio = 0.35f;
			}
		} else {
			// Reset, so the next fill starts at its first target.
			mostrado = -1f;
		}

		// O rompante abre a ativa: o traço assume a borda.
		if (c != null && c.rompanteEm > -900f) {
			float s = (agora - c.rompanteEm) / 20f;
			if (s >= 0f && s < 0.62f) {
				r.romp = s;
				r.fill = 1f;
				float g = s / 0.15f;
				float x = s - 0.15f;
				// Heat rises linearly to 0.3 over the first 0.15 s, then falls as a squared curve
				// from 0.45 over 0.45 s; it is halved without flash. Example: s 0.3 gives x 0.15,
				// (2/3)² ≈ 0.44 and heat ≈ 0.2.
				r.calor = g < 1f ? 0.3f * g
						: 0.45f * (float) Math.pow(Math.max(0f, 1f - x / 0.45f), 2.0)
								* (r.semClarao ? 0.5f : 1f);
				// desde wipes the fill away from its left edge over 0.34 s after the flash.
				r.desde = x <= 0f ? 0f : (float) Math.pow(suave(0f, 0.34f, x), 0.8);
				r.fagulhas = false;
			}
		}

		if (fh == FuriaControleRegras.FaseHud.QUEBROU && c != null) {
			float s = (agora - c.quebraEm) / 20f;
			if (s >= 0f) {
				r.quebra = s;
				// Accepts either a fraction or a percentage: 65 becomes 0.65, and 0.65 stays as it
				// is.
				float pct = c.quebraPct > 1.001f ? c.quebraPct / 100f : c.quebraPct;
				r.quebraPct = clamp01(pct);
				float u = clamp01(s / 0.3f);
				// Simplifies to pct·(1−u)², so the fill drains quadratically over 0.3 s. Frio
				// reaches 1 at 0.2 s, and the fill alpha fades between 0.25 and 0.5 s.
				r.fill = r.quebraPct * (1f - (1f - (1f - u) * (1f - u)));
				r.frio = clamp01(s / 0.2f);
				r.alfaEnche = 1f - suave(0.25f, 0.5f, s);
				r.fagulhas = false;
			}
		}

		// O traço da ativa: o pavio queima do mesmo tanto que o tempo restante.
		if (fh == FuriaControleRegras.FaseHud.ATIVA || r.romp >= 0.15f) {
			r.traco = true;
			// In ATIVA, the fuse equals the remaining fraction. Under 60 ticks left, the thread
			// pulses between 0.55 and 1 and the spines grow stronger.
			if (fh == FuriaControleRegras.FaseHud.ATIVA && r.romp < 0f) {
				r.resto = clamp01(est.restante());
				r.reta = est.restanteTicks() < 60f;
				r.pavio = r.resto;
				r.fio = r.reta ? 0.55f + 0.45f * r.pulso : 1f;
				r.espinhos = (r.reta ? 0.55f : 0.28f) * r.pulso;
				r.tracoForca = 1f;
			} else {
				// During the rompante after 0.15 s, the stroke fades in over 0.12 s. The spines
				// drop from 1 to 0 over 0.5 s, and the thickness multiplier falls from 2.2 to 1
				// over 0.45 s.
				float x = r.romp - 0.15f;
				r.tracoForca = suave(0f, 0.12f, x);
				r.espinhos = Math.max(0f, 1f - x / 0.5f);
				r.espMult = 1f + 1.2f * Math.max(0f, 1f - x / 0.45f);
				r.fio = 1.6f;
			}
			if (c != null) {
				// Seed for the shader's "Forma" uniform, derived from the beat timestamp, so it
				// changes with each new beat.
				r.espSem = 1.3f + (c.batidaEm % 97f) * 2.17f;
			}
		} else if (f == FuriaCliente.Fase.FIM && c != null) {
			r.traco = true;
			// End phase over 24 ticks: escorre eases out as 1−(1−u)² and fades the outline, and
			// pavio 0 means no fuse is drawn.
			float u = clamp01((agora - c.fimEm()) / 24f);
			r.fimU = u;
			r.pavio = 0f;
			r.escorre = 1f - (1f - u) * (1f - u);
			r.fio = 0.4f * (1f - u);
			r.tracoForca = 1f;
		}

		boolean bloqueada = est.boostBloqueia();
		// The key card appears when the player can trigger (manual mode, holding C, not blocked),
		// is waiting for ki, or is filling manually.
		boolean prontaAgora = manual
				&& !bloqueada
				&& fh == FuriaControleRegras.FaseHud.PRONTA
				&& est.segurandoC();
		boolean aguardando = manual && fh == FuriaControleRegras.FaseHud.AGUARDANDO_KI;
		boolean enchendoManual = manual && !bloqueada && fh == FuriaControleRegras.FaseHud.ENCHENDO
				&& (est.segurandoTecla() || est.intencao());
		boolean emRecarga = est.recargaTicks() > 0;
		// Trying during recharge counts intent or the held key; in non-manual mode, holding C
		// counts too.
		boolean tentando = emRecarga && !bloqueada && fh == FuriaControleRegras.FaseHud.RECARGA
				&& (est.intencao() || est.segurandoTecla() || !manual && est.segurandoC());
		// The recharge trail also stays up for the first 60 ticks after the end of ATIVA.
		boolean logoDepois = emRecarga && c != null && agora - c.fimEm() < 60f;

		// Once the tip is lit, it stays targeted through ENCHENDO; the next line then scales it by
		// 1−3·fill, so it is gone at one-third fill.
		float alvoPronta = prontaAgora
				|| (!bloqueada && fh == FuriaControleRegras.FaseHud.ENCHENDO && pronta > 0.01f)
				? 1f : 0f;
		// Linear ramps: the tip takes 0.25 s to light and 0.2 s to fade.
		pronta = aproximar(pronta, alvoPronta, dt, 0.25f, 0.2f);
		// A ponta some conforme a barra enche.
		r.pronta = pronta * (fh == FuriaControleRegras.FaseHud.ENCHENDO
				? Math.max(0f, 1f - r.fill * 3f) : 1f);
		// The key lane targets 1 only outside the rompante, so it slides out as soon as the burst
		// starts.
		laneKey = aproximar(laneKey, prontaAgora || aguardando || enchendoManual
				? (r.romp < 0f ? 1f : 0f) : 0f, dt, 0.22f, 0.15f);
		laneRec = aproximar(laneRec, tentando ? 1f : 0f, dt, 0.2f, 0.3f);
		recVis = aproximar(recVis, emRecarga && (tentando || logoDepois) ? 1f : 0f,
				dt, 0.3f, 0.6f);
		r.laneKey = laneKey;
		r.laneRec = laneRec;
		r.recVis = recVis;

		r.rec = clamp01(est.recarga());
		// Seconds rounded up: 21 ticks shows "2s".
		r.recSeg = (int) Math.ceil(est.recargaTicks() / 20f);
		if (aguardando) {
			// Set only while waiting for ki; otherwise -1, which raia reads to pick the accent and
			// the underline.
			r.kiAguardando = clamp01(est.ki());
		}
		r.tecla = rotulo(est);
		// True if anything would be visible; otherwise every drawing entry point returns at once.
		r.algo = r.pronta > 0.01f || r.fill > 0.002f
				|| r.romp >= 0f || r.traco || r.recVis > 0.01f
				|| r.laneKey > 0.01f || r.laneRec > 0.01f || r.quebra >= 0f;
		return r;
	}

	/**
	 * Returns the key label in upper case. When C is held and the Fúria key is CONTROL plus the
	 * ki-charge key, only the translated control-modifier text is shown, because C is already
	 * down. Any failure returns "CTRL".
	 */
	static String rotulo(FuriaHudEstado.Estado est) {
		try {
			if (est.semTecla()) {
				return est.tecla().getString().toUpperCase(Locale.ROOT);
			}
			KeyMapping k = FuriaControle.tecla();
			if (est.segurandoC() && k.getKeyModifier() == KeyModifier.CONTROL
					&& k.getKey().equals(KeyBinds.KI_CHARGE.getKey())) {
				return Language.m_128107_()
						.m_6834_("gui.dragonminez.key.modifier.control").toUpperCase(Locale.ROOT);
			}
			return est.tecla().getString().toUpperCase(Locale.ROOT);
		} catch (RuntimeException | LinkageError e) {
			return "CTRL";
		}
	}

	/**
	 * Portrait layout with a fixed bar at 57,40, size 129×10, cut 4, inset 2 and scale 1. The
	 * stamp comes before the algo check, so ancoraRecente reports the call even when the snapshot
	 * is empty.
	 */
	public static void retrato(GuiGraphics g, float fade) {
		Pintura r = atual;
		ancoraNano = System.nanoTime();
		if (!r.algo) {
			return;
		}
		// NaN means no card clips the fill.
		float cartao = r.laneKey > 0.01f || r.laneRec > 0.01f
				? cartaoX(g, r) : Float.NaN;
		desenhar(g, 57f, 40f, 129f, 10f, 4f, 2f, RETRATO_RESERVA, cartao, fade, r, 1f);
	}

	/**
	 * Draws the cards and the break plate in a separate call from retrato, so they can go over the
	 * bar; the plate is centred on the portrait bar's middle.
	 */
	public static void retratoPorCima(GuiGraphics g, float fade) {
		Pintura r = atual;
		if (!r.algo) {
			return;
		}
		raia(g, RETRATO_RAIA_DIREITA, RETRATO_RAIA_Y, 1f, r, fade);
		quebrouPlaca(g, 57f + 129f / 2f, 45f, 1f, r, fade);
	}

	/**
	 * Measures whichever card has the stronger lane and returns its left edge, where the fill must
	 * stop.
	 */
	private static float cartaoX(GuiGraphics g, Pintura r) {
		Font font = Minecraft.m_91087_().f_91062_;
		String s = r.laneRec > r.laneKey ? r.recSeg + "s" : r.tecla;
		return RETRATO_RAIA_DIREITA - larguraCartao(font, s);
	}

	public enum Lado { DIREITA, CIMA }

	/**
	 * Generic bar placement. un turns GUI units into the current pose's units, so cards and the
	 * plate keep one on-screen size at any pose scale. DIREITA puts the cards 3 units right of the
	 * bar, centred on an 11-unit card; CIMA right-aligns them 13 units above. Only DIREITA clips
	 * the fill at the card.
	 */
	public static void emBarra(GuiGraphics g, float x, float y, float w, float h,
			float reservaX, Lado lado, float fade) {
		Pintura r = atual;
		ancoraNano = System.nanoTime();
		if (!r.algo) {
			return;
		}
		float un = unidade(g);

		float kw = larguraCartao(Minecraft.m_91087_().f_91062_,
				r.laneRec > r.laneKey ? r.recSeg + "s" : r.tecla) * un;
		float direita;
		float topo;
		if (lado == Lado.DIREITA) {
			direita = x + w + 3f * un + kw;
			topo = y + h * 0.5f - 5.5f * un;
		} else {
			direita = x + w;
			topo = y - 13f * un;
		}
		float cartao = lado == Lado.DIREITA
				&& (r.laneKey > 0.01f || r.laneRec > 0.01f) ? direita - kw : Float.NaN;

		desenhar(g, x, y, w, h, 0f, 0f, reservaX, cartao, fade, r, un);

		// Push and pop in try/finally keep the pose stack balanced if a draw throws.
		g.m_280168_().m_85836_();
		try {
			g.m_280168_().m_252880_(direita, topo, 0f);
			g.m_280168_().m_85841_(un, un, 1f);
			raia(g, 0f, 0f, 1f, r, fade);
		} finally {
			g.m_280168_().m_85849_();
		}

		g.m_280168_().m_85836_();
		try {
			g.m_280168_().m_252880_(x + w * 0.5f, y + h * 0.5f, 0f);
			g.m_280168_().m_85841_(un, un, 1f);
			quebrouPlaca(g, 0f, 0f, 1f, r, fade);
		} finally {
			g.m_280168_().m_85849_();
		}
	}

	/**
	 * Takes the length of the pose matrix's first row as the horizontal scale and returns its
	 * inverse: a pose scaled 2 gives 0.5. A near-zero scale falls back to 1.
	 */
	private static float unidade(GuiGraphics g) {
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		float s = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
		return s > 0.0001f ? 1f / s : 1f;
	}

	private static void desenhar(GuiGraphics g, float x, float y, float w, float h, float cut,
			float inset, float reservaX, float cartaoX, float fade, Pintura r, float un) {
		// Invisible at this fade, so nothing is drawn.
		if (fade <= 0.01f) {
			return;
		}
		ShaderInstance s = FuriaShaders.hud;
		// Without the shader, the vertex-coloured quads draw instead.
		if (s == null) {
			geometria(g, x, y, w, h, cut, inset, reservaX, cartaoX, fade, r, un);
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// Seconds wrapped at 600 so the float keeps its precision for the shader.
		float tempo = (float) ((System.nanoTime() / 1_000_000_000.0) % 600.0);

		// The quad reaches 14 units past the bar on the left, top and bottom and 34 on the right,
		// for glows. The left edge stops at reservaX, and nothing is drawn if that covers the
		// whole width.
		float x0 = Math.max(reservaX, x - 14f * un);
		float x1 = x + w + 34f * un;
		float y0 = y - 14f * un;
		float y1 = y + h + 14f * un;
		if (x1 <= x0) {
			return;
		}
		g.m_280262_();
		try {
			definir(s, "Barra", x, y, w, h);
			definir(s, "Gui", un, (float) mc.m_91268_().m_85449_() * un / unidade(g),
					tempo, fade);
			definir(s, "Forma", cut, inset, r.espSem, r.reduzido ? 1f : 0f);
			// Edges are given relative to the bar's left side in GUI units; 1e6 stands for no card
			// clip.
			definir(s, "Corte", (reservaX - x) / un,
					Float.isNaN(cartaoX) ? 1e6f : (cartaoX - x) / un, r.pulso, r.desdeBatida);
			definir(s, "Ponta", r.pronta, PONTA,
					r.fill > 0.002f && r.romp < 0f && r.quebra < 0f
							? r.quente * (0.45f + 0.55f * r.pulso) : 0f,
					0f);
			definir(s, "Enche", r.fill, r.calor, r.frio, r.alfaEnche);
			definir(s, "Enche2", r.desde, r.recVis, r.rec, r.quente);
			definir(s, "Traco", r.tracoForca, r.pavio, r.escorre, r.fio);
			definir(s, "Traco2", r.espMult, 0.2f, r.espinhos, r.traco ? 1f : 0f);
			definir(s, "Estouro", r.romp, r.semClarao ? 0.3f : 1f, r.fagulhas ? 1f : 0f, 0f);

			RenderSystem.setShader(() -> s);
			RenderSystem.enableBlend();
			// Premultiplied-alpha blending with the depth test off; the finally block restores
			// default blending and depth even after an error.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
					GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			RenderSystem.disableDepthTest();
			Matrix4f m = g.m_280168_().m_85850_().m_252922_();
			BufferBuilder bb = Tesselator.m_85913_().m_85915_();
			bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
			// Each vertex repeats its x,y as a second attribute, so the shader works in the same
			// coordinates as the bar uniforms.
			bb.m_252986_(m, x0, y0, 0f).m_7421_(x0, y0).m_5752_();
			bb.m_252986_(m, x0, y1, 0f).m_7421_(x0, y1).m_5752_();
			bb.m_252986_(m, x1, y1, 0f).m_7421_(x1, y1).m_5752_();
			bb.m_252986_(m, x1, y0, 0f).m_7421_(x1, y0).m_5752_();
			BufferUploader.m_231202_(bb.m_231175_());
		} catch (RuntimeException | LinkageError e) {
			// On failure the error is logged once and the open builder is closed, so the next draw
			// can begin a new one.
			falhou(e);
			soltarConstrutor();
			return;
		} finally {
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableDepthTest();
		}
	}

	/**
	 * Uniforms the shader does not declare are skipped silently.
	 */
	private static void definir(ShaderInstance s, String nome, float valor1, float valor2,
			float valor3, float valor4) {
		Uniform uniforme = s.m_173348_(nome);
		if (uniforme != null) {
			uniforme.m_5805_(valor1, valor2, valor3, valor4);
		}
	}

	// Se algo falha no meio de desenhar(), o construtor pode ficar aberto; aqui ele é
	// encerrado e descartado.
	private static void soltarConstrutor() {
		try {
			BufferBuilder bb = Tesselator.m_85913_().m_85915_();
			if (bb.m_85732_()) {
				bb.m_231175_().m_231200_();
			}
		} catch (RuntimeException | LinkageError ignorado) {
		}
	}

	/**
	 * Fallback without the shader. The inset rectangle holds the fill, and mid splits it at 36% of
	 * its height for a two-band gradient.
	 */
	static void geometria(GuiGraphics g, float x, float y, float w, float h, float cut,
			float inset, float reservaX, float cartaoX, float fade, Pintura r, float un) {
		VertexConsumer v = g.m_280091_().m_6299_(RenderType.m_285907_());
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();

		float fx0 = x + inset * un;
		float fy0 = y + inset * un;
		float fx1 = x + w - inset * un;
		float fy1 = y + h - inset * un;
		float mid = fy0 + (fy1 - fy0) * 0.36f;
		float span = fx1 - fx0;

		// O enchimento e o brilho param antes do cartão da tecla.
		float limite = Float.isNaN(cartaoX) ? Float.POSITIVE_INFINITY : cartaoX - 1.5f * un;

		if (r.pronta > 0.01f) {
			// Tip alpha runs from about 0.84 to 1 times pronta with the pulse. The glow spans 13
			// to 19 units at the right end, plus 1-unit highlights along the top and bottom over
			// the last 70 units.
			float a = r.pronta * (0.65f + 0.35f * (0.55f + 0.45f * r.pulso)) * fade;
			float comp = (13f + 6f * r.pulso) * un;
			float c0 = Math.max(fx0, fx1 - comp);
			float cm = (c0 + fx1) * 0.5f;
			quad(v, m, c0, fy0, cm, fy0, cm, fy1, c0, fy1,
					cor(0x43D4FA, 0f), cor(CREME, a), cor(CREME, a), cor(0x43D4FA, 0f));
			quad(v, m, cm, fy0, fx1, fy0, fx1, fy1, cm, fy1,
					cor(CREME, a), cor(BRASA, a), cor(BRASA, a), cor(CREME, a));
			float b0 = Math.max(x, x + w - 70f * un);
			float ab = r.pronta * fade * (0.4f + 0.4f * r.pulso);
			quad(v, m, b0, y, x + w, y, x + w, y + un, b0, y + un,
					cor(BRASA, 0f), cor(QUENTE, ab), cor(QUENTE, ab), cor(BRASA, 0f));
			quad(v, m, b0, y + h - un, x + w, y + h - un, x + w, y + h, b0, y + h,
					cor(BRASA, 0f), cor(QUENTE, ab), cor(QUENTE, ab), cor(BRASA, 0f));
		}

		if (r.fill > 0.002f && r.alfaEnche > 0.01f && r.desde < 0.999f) {
			float a = r.alfaEnche * fade;
			// The right end is clipped at the card. The left end moves by span+4 units times
			// desde, so at desde near 1 nothing is left.
			float f1 = Math.min(fx0 + span * r.fill, limite);
			float f0 = fx0 + (span + 4f * un) * r.desde;
			if (f1 > f0) {
				// Heat lightens the top and middle tones toward CREME; the base stays dark.
				int topo = misturar(misturar(QUENTE, CREME, 0.25f), CREME, r.calor);
				int meio = misturar(BRASA, CREME, r.calor * 0.5f);
				int base = misturar(BRASA, TINTA, 0.52f);
				if (r.frio > 0f) {
					// Frio: os três tons escurecem.
					topo = misturar(topo, BRASA_ESCURA, r.frio * 0.8f);
					meio = misturar(meio, BRASA_ESCURA, r.frio * 0.8f);
					base = misturar(base, TINTA, r.frio * 0.8f);
				}
				quad(v, m, f0, fy0, f1, fy0, f1, mid, f0, mid,
						cor(topo, a), cor(topo, a), cor(meio, a), cor(meio, a));
				quad(v, m, f0, mid, f1, mid, f1, fy1, f0, fy1,
						cor(meio, a), cor(meio, a), cor(base, a), cor(base, a));

				// Borda clara na ponta do enchimento.
				if (r.fill < 0.999f) {
					quad(v, m, f1 - 0.5f * un, fy0, f1, fy0, f1, fy1, f1 - 0.5f * un, fy1,
							cor(CREME, 0.8f * a), cor(CREME, 0.8f * a),
							cor(CREME, 0.8f * a), cor(CREME, 0.8f * a));
				}
			}
		}

		// Brilho interno quando a barra está quase cheia.
		if (r.quente > 0f && r.fill > 0.002f && r.romp < 0f) {
			float a = r.quente * (0.45f + 0.55f * r.pulso) * 0.5f * fade;
			// A negative thickness makes contorno draw inside the rectangle, opaque inward and
			// transparent at the edge.
			contorno(v, m, x, y, w, h, -1.2f * un, a, BRASA, reservaX, limite);
		}

		// Contorno da ativa e o pavio que queima com o tempo restante.
		if (r.traco && r.tracoForca > 0.01f) {
			// The outline fades as escorre grows. The fuse runs along the centre line of that
			// outline.
			float a = r.tracoForca * fade * (1f - r.escorre);
			float esp = 1.45f * r.espMult * (1f + 0.45f * r.pulso) * un;
			contorno(v, m, x, y, w, h, esp, 0.9f * a, TINTA, reservaX, Float.POSITIVE_INFINITY);

			float fio = 0.6f * un;
			float lit = r.pavio;
			if (lit > 0.001f && r.fio > 0.01f) {
				pavio(v, m, x - esp * 0.5f, y - esp * 0.5f, w + esp, h + esp, fio, lit,
						Math.min(1f, r.fio) * a, reservaX);
			}
		}

		// A recarga corre sob a barra, uma trilha fina de tempo passando.
		if (r.recVis > 0.01f) {
			float yy = y + h + 1.7f * un;
			float x0 = Math.max(reservaX, x + un);
			float x1 = x + w - 5f * un;
			// rec is treated as the fraction still to go: rec 0.25 fills the first 75% of the
			// trail, and the rest stays dim.
			float pronto = x0 + (x1 - x0) * (1f - r.rec);
			float a = r.recVis * fade;
			quad(v, m, x0, yy - 0.35f * un, pronto, yy - 0.35f * un, pronto, yy + 0.35f * un, x0,
					yy + 0.35f * un, cor(CINZA_BRASA, 0.85f * a), cor(CINZA_BRASA, 0.85f * a),
					cor(CINZA_BRASA, 0.85f * a), cor(CINZA_BRASA, 0.85f * a));
			quad(v, m, pronto, yy - 0.35f * un, x1, yy - 0.35f * un, x1, yy + 0.35f * un, pronto,
					yy + 0.35f * un, cor(APAGADO, 0.3f * a), cor(APAGADO, 0.3f * a),
					cor(APAGADO, 0.3f * a), cor(APAGADO, 0.3f * a));
		}
		g.m_280262_();
	}

	/**
	 * Draws four strips. A positive thickness grows outward and fades to 20% outside; a negative
	 * one stays inside and fades to zero at the edge. A side strip is skipped when reservaX or
	 * limite cuts into it, leaving that end open.
	 */
	private static void contorno(VertexConsumer v, Matrix4f m, float x, float y, float w, float h,
			float esp, float a, int c, float reservaX, float limite) {
		float e = Math.abs(esp);
		float x0 = Math.max(reservaX, x - (esp > 0f ? e : 0f));
		float x1 = Math.min(limite, x + w + (esp > 0f ? e : 0f));
		float y0 = y - (esp > 0f ? e : 0f);
		float y1 = y + h + (esp > 0f ? e : 0f);
		int dentro = cor(c, a);
		int fora = cor(c, esp > 0f ? a * 0.2f : 0f);
		quad(v, m, x0, y0, x1, y0, x1, y0 + e, x0, y0 + e, fora, fora, dentro, dentro);
		quad(v, m, x0, y1 - e, x1, y1 - e, x1, y1, x0, y1, dentro, dentro, fora, fora);
		if (x - e >= reservaX) {
			quad(v, m, x0, y0 + e, x0 + e, y0 + e, x0 + e, y1 - e, x0, y1 - e,
					fora, dentro, dentro, fora);
		}
		if (x + w + e <= limite) {
			quad(v, m, x1 - e, y0 + e, x1, y0 + e, x1, y1 - e, x1 - e, y1 - e,
					dentro, fora, fora, dentro);
		}
	}

	/**
	 * Walks the perimeter from the bottom-right: the bottom leftward, the left side up, the top
	 * rightward, then the right side down. The first (1−lit) of it is skipped and the rest drawn.
	 * Example: w 100, h 10, lit 0.5 gives a perimeter of 220; the bottom and left (110) are
	 * skipped, and the top and right are lit.
	 */
	private static void pavio(VertexConsumer v, Matrix4f m, float x, float y, float w, float h,
			float t, float lit, float a, float reservaX) {
		float[][] seg = {
				{x + w, y + h, x, y + h},
				{x, y + h, x, y},
				{x, y, x + w, y},
				{x + w, y, x + w, y + h}
		};
		float per = 2f * (w + h);
		float resta = per * lit;
		float pula = per * (1f - lit);
		int c = cor(BRASA, a);
		for (float[] s : seg) {
			float len = Math.abs(s[2] - s[0]) + Math.abs(s[3] - s[1]);
			float ini = Math.min(len, pula);
			pula -= ini;
			float fim = Math.min(len, ini + resta);
			resta -= Math.max(0f, fim - ini);
			if (fim <= ini) {
				continue;
			}
			// Each lit piece is an axis-aligned rectangle t thick, cut at reservaX.
			float ax = s[0] + (s[2] - s[0]) * ini / len;
			float ay = s[1] + (s[3] - s[1]) * ini / len;
			float bx = s[0] + (s[2] - s[0]) * fim / len;
			float by = s[1] + (s[3] - s[1]) * fim / len;
			float x0 = Math.max(reservaX, Math.min(ax, bx) - t * 0.5f);
			float x1 = Math.max(ax, bx) + t * 0.5f;
			float y0 = Math.min(ay, by) - t * 0.5f;
			float y1 = Math.max(ay, by) + t * 0.5f;
			if (x1 > x0) {
				quad(v, m, x0, y0, x1, y0, x1, y1, x0, y1, c, c, c, c);
			}
		}
	}

	private static void quad(VertexConsumer v, Matrix4f m, float ax, float ay, float bx, float by,
			float cx, float cy, float dx, float dy, int a, int b, int c, int d) {
		// The corners go out as a, d, c, b, the reverse of the order in the parameters.
		ponto(v, m, ax, ay, a);
		ponto(v, m, dx, dy, d);
		ponto(v, m, cx, cy, c);
		ponto(v, m, bx, by, b);
	}

	private static void ponto(VertexConsumer v, Matrix4f m, float x, float y, int c) {
		// Splits the packed ARGB int into red, green, blue and alpha bytes.
		v.m_252986_(m, x, y, 0f)
				.m_6122_(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24 & 0xFF)
				.m_5752_();
	}

	// Estilo com a fonte do tema do menu.
	private static Style estilo() {
		return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
	}

	/**
	 * Text is shrunk to fit 26 units but never below 0.7, plus 6 of padding. Width 40 gives scale
	 * 0.7 and 34; width 20 gives 26. cartao repeats the same formula, so the measured width
	 * matches the drawn plate.
	 */
	static float larguraCartao(Font font, String s) {
		float tw = font.m_92852_(Component.m_237113_(s).m_130948_(estilo()));
		float esc = Math.max(0.7f, Math.min(1f, 26f / Math.max(1f, tw)));
		return Math.round(tw * esc) + 6;
	}

	private static void raia(GuiGraphics g, float direita, float y, float k, Pintura r, float fade) {
		Font font = Minecraft.m_91087_().f_91062_;
		if (r.laneKey > 0.01f) {
			boolean enchendo = r.fill > 0.002f && r.romp < 0f;
			// The key card slides in from 3 units to the right as its lane rises. Its underline
			// shows ki while waiting, stays full while filling, and otherwise pulses between about
			// 0.8 and 1.
			float a = suave(0.45f, 1f, r.laneKey) * fade;
			float bate = 0.55f + 0.45f * r.pulso;
			float desliza = (1f - r.laneKey) * 3f;
			int acento = r.kiAguardando >= 0f ? 0x43D4FA : enchendo ? QUENTE : BRASA;
			float sub = r.kiAguardando >= 0f ? r.kiAguardando
					: enchendo ? 1f : 0.55f + 0.45f * bate;
			cartao(g, font, r.tecla, direita + desliza, y, acento,
					0xEAF4F7, a, sub, enchendo ? TECLA_ACESA : TECLA);
		}
		if (r.laneRec > 0.01f) {
			// The recharge card shares the same right edge, and its underline grows as the
			// recharge runs out.
			cartao(g, font, r.recSeg + "s", direita, y, CINZA_BRASA, APAGADO,
					suave(0.45f, 1f, r.laneRec) * fade, 1f - r.rec, TECLA_RECARGA);
		}
	}

	private static void cartao(GuiGraphics g, Font font, String rotulo, float direita, float y,
			int acento, int corTexto, float a, float sublinhado, int placa) {
		if (a <= 0.01f) {
			return;
		}
		Component t = Component.m_237113_(rotulo).m_130948_(estilo());
		float tw = font.m_92852_(t);
		float esc = Math.max(0.7f, Math.min(1f, 26f / Math.max(1f, tw)));
		// Plate 11 units high: a 1-unit track on the bottom row, with the accent drawn over it as
		// a fraction of the width.
		int kw = Math.round(tw * esc) + 6;
		int x = Math.round(direita - kw);
		int yy = Math.round(y);
		ChampionsMenuTheme.plate(g, x, yy, kw, 11, 2,
				ChampionsMenuTheme.alpha(0xFF000000 | placa, a));
		g.m_280509_(x + 1, yy + 10, x + kw - 1, yy + 11, ChampionsMenuTheme.alpha(0xFF3A4A55, 0.7f * a));
		g.m_280509_(x + 1, yy + 10, x + 1 + Math.round((kw - 2) * clamp01(sublinhado)), yy + 11,
				ChampionsMenuTheme.alpha(0xFF000000 | acento, 0.9f * a));
		int argb = ChampionsMenuTheme.alpha(0xFF000000 | corTexto, a);
		if (!FadeAlpha.visibleArgb(argb)) {
			return;
		}
		g.m_280168_().m_85836_();
		try {
			// The scaled text drops by (1−esc)·4, so smaller labels stay vertically centred.
			g.m_280168_().m_252880_(x + 3f, yy + 2f + (1f - esc) * 4f, 0f);
			g.m_280168_().m_85841_(esc, esc, 1f);
			g.m_280614_(font, t, 0, 0, argb, false);
		} finally {
			g.m_280168_().m_85849_();
		}
	}

	/**
	 * Shown only for the first 1.6 s of a break. It fades in over 0.08 s and out from 1.2 to 1.6
	 * s.
	 */
	private static void quebrouPlaca(GuiGraphics g, float cx, float cy, float k, Pintura r,
			float fade) {
		if (r.quebra < 0f || r.quebra > 1.6f) {
			return;
		}
		Font font = Minecraft.m_91087_().f_91062_;
		float a = suave(0f, 0.08f, r.quebra) * (1f - suave(1.2f, 1.6f, r.quebra)) * fade;
		if (a <= 0.01f) {
			return;
		}
		Component t = Component.m_237115_("hud.dragonminez.furia.quebrou")
				.m_130948_(estilo());
		int w = font.m_92852_(t) + 10;
		// A horizontal shake of up to 1.2 units decays to nothing by 0.3 s; there is none in
		// reduced mode.
		float tremor = r.reduzido ? 0f
				: (float) Math.sin(r.quebra * 60f) * 1.2f * Math.max(0f, 1f - r.quebra / 0.3f);
		int x = Math.round(cx - w / 2f + tremor);
		int y = Math.round(cy - 6f);
		ChampionsMenuTheme.plate(g, x, y, w, 12, 2, ChampionsMenuTheme.alpha(0xFF1A1016, 0.92f * a));
		g.m_280509_(x + 2, y + 11, x + w - 2, y + 12, ChampionsMenuTheme.alpha(0xFFFF6B5E, 0.85f * a));
		// The text starts mixed 60% toward the lighter colour and returns to the accent over 0.25
		// s.
		float branco = Math.max(0f, 1f - r.quebra / 0.25f) * 0.6f;
		int argb = ChampionsMenuTheme.alpha(
				ChampionsMenuTheme.mix(0xFFFF6B5E, 0xFFFFE6DC, branco), a);
		if (FadeAlpha.visibleArgb(argb)) {
			g.m_280614_(font, t, x + 5, y + 3, argb, true);
		}
	}

	static float clamp01(float v) {
		return v < 0f ? 0f : v > 1f ? 1f : v;
	}

	/**
	 * Smoothstep of x between a and b: suave(0.25, 0.5, 0.375) gives 0.5.
	 */
	static float suave(float a, float b, float x) {
		float t = clamp01((x - a) / (b - a));
		return t * t * (3f - 2f * t);
	}

	/**
	 * Linear move, 1/entra per second up and 1/sai down, that stops at the target; durations are
	 * floored at 0.01. From 0 toward 1 with entra 0.25 and dt 0.05, it gives 0.2.
	 */
	private static float aproximar(float v, float alvo, float dt, float entra, float sai) {
		float passo = dt / Math.max(0.01f, alvo > v ? entra : sai);
		return alvo > v ? Math.min(alvo, v + passo) : Math.max(alvo, v - passo);
	}

	private static int cor(int rgb, float a) {
		// Alpha is clamped to 0..1 and placed in the top byte over the RGB.
		return (Math.round(clamp01(a) * 255f) << 24) | (rgb & 0xFFFFFF);
	}

	private static int misturar(int a, int b, float t) {
		// Mixes both colours as opaque in the theme's mixer and strips alpha, so cor can add its
		// own.
		return ChampionsMenuTheme.mix(0xFF000000 | a, 0xFF000000 | b, t) & 0xFFFFFF;
	}

	private static void falhou(Throwable e) {
		if (avisou) {
			return;
		}
		avisou = true;
		LogUtil.error(Env.CLIENT,
				"[FURIA-HUD14] a Fúria na barra de ki falhou: {}", e.toString());
	}

	/**
	 * One-line debug dump of the current snapshot, including whether a draw happened in the last
	 * 250 ms and whether the shader path is available.
	 */
	public static String estado() {
		Pintura r = atual;
		return String.format(Locale.ROOT,
				"furia-hud algo %s pronta %.2f fill %.2f romp %.2f traco %s pavio %.2f rec %.2f/%d raia %.2f/%.2f tecla '%s' quebra %.2f ancora %s shader %s",
				r.algo, r.pronta, r.fill, r.romp, r.traco, r.pavio, r.recVis, r.recSeg,
				r.laneKey, r.laneRec, r.tecla, r.quebra, ancoraRecente(),
				FuriaShaders.hud != null);
	}
}
