/*
 * Draws the Leviata boss's client-side world effects. During client setup it registers itself as
 * an extra pass in MundoFxRender and adds a full-screen veil painter to FightScreen. On each
 * desenhar call it stores the brush and a visual clock, then um runs for each live body in
 * LeviataCorpoEntity.NO_CLIENTE. um reads the body's choreography output and draws the effects of
 * the current program from shared primitives: beam, chips, smoke, sparks and rings. A per-entity
 * Estado keeps the last choreography sequence and the previous frame's t, so one-shot events fire
 * only when t crosses their instant. The fields pincel, mapa and tempoVisual are frame state that
 * the helpers read, and after the bodies lajes animates the four arena slabs falling.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.cliente.fx.abismo.AbismoCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.bosses.leviata.LeviataCoreo;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.leviata.LeviataFxRegras;
import com.dragonminez.champions.bosses.leviata.LeviataMapa;
import com.dragonminez.champions.bosses.leviata.LeviataRegiao;
import com.dragonminez.champions.bosses.leviata.LeviataRig;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.util.FadeAlpha;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Efectos de mundo del Leviata: brillos de poder (garganta y ojos), los efectos de cada
 * programa, los restos del programa anterior y la caida de las lajas de la arena.
 *
 * <p>Los tiempos se leen de {@link LeviataCoreo}; las reglas compartidas viven en
 * {@link LeviataFxRegras}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LeviataFx implements MundoFxRender.Extra {
	/**
	 * Only the first three entries of each color array are read below, as the color components
	 * passed to glow, nucleo, sprite and ondaAr.
	 */
	private static final double[] AMBAR = FxMat.hexL(0xFFB547);
	private static final double[] VIOL = FxMat.hexL(0xB07CFF);
	private static final double[] VAZ = FxMat.hexL(0xA78BFF);
	private static final double[] CLARO = FxMat.hexL(0xE2DAFF);

	/**
	 * Shared boss frame id, handed to each body through quadroCliente before its effects are read.
	 */
	static long quadro() {
		return BossQuadro.id();
	}
	/**
	 * Runs once at client setup; the veil painter goes through enqueueWork, so FightScreen.paint
	 * is called on the main thread rather than during parallel mod setup.
	 */
	@SubscribeEvent
	public static void subida(final FMLClientSetupEvent event) {
		MundoFxRender.extra(new LeviataFx());
		// Velo de pantalla global del disparo PB: se pinta una sola vez, fuera del loop de entidades.
		event.enqueueWork(() -> FightScreen.paint(DONO_TELA, 850,
			new FightScreen.Painter() {
				// The veil is live only while the wall clock is before pbAte, which um moves
				// forward when t crosses the PB instant.
				@Override public boolean active(final float parcial) {return System.currentTimeMillis() < LeviataFx.pbAte;}
				@Override public void paint(final GuiGraphics g, final float parcial, final int w, final int h) {
					// u runs from 0 when the window opens to 1 at pbAte; with 210 ms left, u = 1 -
					// 210/420 = 0.5.
					final double u = 1.0 - (LeviataFx.pbAte - System.currentTimeMillis()) / (double) VEU_MS;
					// pico rapido y caida cuadratica
					final double a = VEU_ALFA * Math.max(0.0, Math.min(1.0,
						u < 0.12 ? u / 0.12 : Math.pow(1.0 - (u - 0.12) / 0.88, 2.0)));
					// Worked values: at u = 0.06 the rise gives 0.5 × 0.42 = 0.21, and at u = 0.56
					// the fall gives (1 - 0.5)² × 0.42 ≈ 0.105.
					final int al = FadeAlpha.of(a);
					// A veil whose alpha is below 4 is not drawn; otherwise al is shifted into the
					// top byte above the 24-bit color.
					if (al >= 4) g.m_280509_(0, 0, w, h, (al << 24) | 0xE2DAFF);
				}
			}));
	}
	/**
	 * Identity object passed as the painter's owner key to FightScreen.paint.
	 */
	private static final Object DONO_TELA = new Object();
	/** Hasta cuando pinta el velo del disparo PB. */
	private static volatile long pbAte;
	/**
	 * Veil length in milliseconds, used to normalize the time left; um arms pbAte 420 ms ahead,
	 * the same span.
	 */
	static final int VEU_MS = 420;
	/**
	 * Peak veil opacity, reached at 12% of the window.
	 */
	static final double VEU_ALFA = 0.42;
	/**
	 * Per-entity memory that survives between frames, keyed by entity id in estados.
	 */
	private static final class Estado {
		/**
		 * Starts at Long.MIN_VALUE, so a new Estado resets on its first frame unless coreo.seq()
		 * returns that same value.
		 */
		long seq = Long.MIN_VALUE;
		/**
		 * Piece state read from AbismoCliente.peca when the sequence changes; program 6 tests it
		 * through explodePeca.
		 */
		int colunata;
		/**
		 * Same as colunata for the "ruina_oeste" piece, tested in program 7.
		 */
		int ruina;
		/**
		 * Starts far below any instant, so after a reset the first test e.antes < instant passes.
		 */
		double antes = -1e9;   // t del frame anterior, para disparar al cruzar un instante
	}
	/**
	 * Entries are created on demand with computeIfAbsent from the entity's m_19879_ id.
	 */
	private final Map<Integer, Estado> estados = new HashMap<>();
	/**
	 * Scratch buffer filled by rig.pontoEm inside osso; osso copies it out through wp, so callers
	 * never hold this array.
	 */
	private final double[] pontoOsso = new double[3];
	// --- estado del frame --------------------------------------------------------------------
	private PincelFx pincel;
	/**
	 * Set by um for each body before any helper runs, because wp, estilhaco, nuvem, rastroCauda
	 * and lajeCai map model coordinates through it.
	 */
	private LeviataMapa mapa;
	/**
	 * Seconds in [0, 3600), taken from quadroId; it drives every pulse, flicker and helix phase.
	 */
	private double tempoVisual;
	/**
	 * The classe argument is ignored; the pass runs only while bosses are active on the client and
	 * at least one body is listed.
	 */
	@Override
	public boolean ativo(final String classe) {return BossesCliente.ativo() && !LeviataCorpoEntity.NO_CLIENTE.isEmpty();}

	/**
	 * Per-frame entry point: it stores the brush, sets lighting, draws each body's effects and
	 * then the slab falls.
	 */
	@Override
	public void desenhar(final PincelFx fx, final String classe, final long quadroId, final float parcial) {
		// Stored before the early returns, so pincel always holds the brush of the latest call.
		pincel = fx;
		final Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		if (LeviataCena.bossOculto()) return;
		// quadroId modulo 3,600,000 then divided by 1000; for example 3,601,500 gives 1.5.
		tempoVisual = quadroId % 3_600_000L / 1000.0;
		// Fixed light colors handed to the brush once per frame, before any chip is drawn.
		fx.luzLascas(LUZ_AMB, LUZ_SOL, null, LUZ_ZERO, FOGO_ZERO, 0.10);
		for (final LeviataCorpoEntity corpo : LeviataCorpoEntity.NO_CLIENTE) {
			// Skips bodies flagged by m_213877_ or whose m_9236_ is not the client's current
			// f_91073_.
			if (corpo.m_213877_() || corpo.m_9236_() != mc.f_91073_) continue;
			// Called before um reads the body's pose, saida and coreo.
			corpo.quadroCliente(quadro());
			um(corpo, quadroId);
		}
		// Runs once per frame after all bodies, using whatever mapa the last um call left.
		lajes(quadroId);
	}

	/** Todo lo visual de UN Leviata, leido de su salida de coreografia. */
	private void um(final LeviataCorpoEntity corpo, final long agora) {
		// Kept in a field because the drawing helpers read mapa instead of taking it as an
		// argument.
		this.mapa = corpo.mapa;
		final LeviataCoreo.Saida s = corpo.saida;
		final LeviataCoreo coreo = corpo.coreo;
		final int prog = s.programa;
		final double t = s.t;
		// ant splits several programs into a windup (t < ant) and a release; programs 1, 2, 10 and
		// 11 branch on it.
		final double ant = coreo.aviso();
		// Region ordinals index the pose's per-region centres.
		final int iGar = LeviataRegiao.GARGANTA.ordinal();
		final int iOlh = LeviataRegiao.OLHOS.ordinal();

		// --- brilladores de poder ------------------------------------------------------------
		final double x = corpo.pose.centroX(iGar), y = corpo.pose.centroY(iGar), z = corpo.pose.centroZ(iGar);
		// Throat position as an array, passed to the beam, wave and pull helpers.
		final double[] gar = {x, y, z};
		final double[] ojos = {corpo.pose.centroX(iOlh), corpo.pose.centroY(iOlh), corpo.pose.centroZ(iOlh)};

		// Facing direction: the output's fx/fz mapped through mapa into world X/Z, with fy used as
		// is; the sopro waves and the program 11 ring are oriented by it.
		final double dx = mapa.dx(s.fx, s.fz);
		final double dy = s.fy;
		final double dz = mapa.dz(s.fx, s.fz);
		// Oscillates between 0.5 and 1.0 and scales every power glow.
		final double lat = 0.75 + 0.25 * Math.sin(tempoVisual * 8.0);   // el pulso base del poder

		// The throat and eye glows are drawn only when the body is not hidden and quebra is
		// negative.
		if (!s.oculto && s.quebra < 0.0) {
			// In program 12 aberto = 1 enlarges the throat glow and star; in every other program
			// it is 0.
			final double aberto = prog == 12 ? 1.0 : 0.0;
			// aviRaio grows only during the program 10 windup and adds to the glow size and alpha.
			final double aviRaio = prog == 10 && t < ant ? LeviataCoreo.ss(0, ant, t) : 0.0;
			final double paso = LeviataFxRegras.kPF(prog, coreo.param(), aberto > 0.0);
			// Example with lat = 1: program 12 gives (8 + 8) = 16; program 10 with aviRaio 0.5
			// gives 8 + 10 = 18.
			final double esc = ((8 + 8 * aberto) + 20 * aviRaio) * lat;
			// The alpha factor is capped at 1.6 before the 0.80 multiplier, so it peaks at 1.28.
			pincel.sprite(x, y, z, esc, esc, 0, 0.66, 0.5, 1.0, 0.80 * Math.min(1.6, paso + aviRaio));
			pincel.ponto(x, y, z, 1.0, 0.96, 1.0, 1.0, (1.8 + 1.8 * aberto + 4 * aviRaio) * lat);
			pincel.estrela(x, y, z, (11 + 14 * aberto) * lat, (11 + 14 * aberto) * lat,
				tempoVisual * 0.5, 0.80, 0.72, 1.0, 0.80 * paso);
			// los ojos: un punto claro y un brillo chico
			pincel.ponto(ojos[0], ojos[1], ojos[2], 1.0, 0.98, 1.0, 0.9, 1.1 * lat);
			pincel.sprite(ojos[0], ojos[1], ojos[2], 4.6 * lat, 4.6 * lat, 0, 0.66, 0.5, 1.0, 0.5 * paso);
		}

		// Aim point in model coordinates; the names fy, fx2 and fz are kept as used in every
		// program below.
		final double fy = coreo.miraX(), fx2 = coreo.miraY(), fz = coreo.miraZ();
		Estado e = estados.computeIfAbsent(corpo.m_19879_(), i -> new Estado());
		// A new choreography sequence re-reads both pieces and rearms antes, so crossings fire
		// again for the new run.
		if (e.seq != coreo.seq()) {
			e.seq = coreo.seq();
			e.colunata = AbismoCliente.peca("colunata");
			e.ruina = AbismoCliente.peca("ruina_oeste");
			e.antes = -1e9;
		}

		// sacudida de camara al cruzar el instante del tranco
		final double[] tranco = LeviataFxRegras.tranco(prog, ant);
		// Program 12 shifts its instant by 0.30 s, the same offset it uses for d2 below.
		if (tranco != null && prog == 12) tranco[0] += 0.30;
		// Fires once: the previous t must be before the instant and the current t inside [instant,
		// instant + 0.5). For example, with antes 1.98, t 2.01 and instant 2.0 it fires, and the
		// next frame fails because antes is now 2.01. A frame that jumps more than 0.5 s past the
		// instant never kicks.
		if (tranco != null && e.antes < tranco[0] && t >= tranco[0] && t < tranco[0] + 0.5)
			FightCamera.kickNearby((float) tranco[1], (float) tranco[2], 12.0F);
		// A negative result means the program has no PB instant; otherwise it uses the same
		// crossing rule as the kick.
		final double mult = LeviataFxRegras.instantePB(prog, ant);
		if (mult >= 0.0 && e.antes < mult && t >= mult && t < mult + 0.5)
			pbAte = System.currentTimeMillis() + 420L;   // enciende el velo de pantalla
		// Updated after both crossing checks, so each check compares against the previous frame's
		// t.
		e.antes = t;

		// El programa anterior sigue terminando su propio rastro tras el cambio de programa.
		final int retoma = coreo.programaAnterior();
		// Rewrites the current time on the previous program's clock; with t0Anterior 10, t0 14 and
		// t 0.5, st = 4.5.
		final double st = t + coreo.t0() - coreo.t0Anterior();
		final double sant = coreo.avisoAnterior();
		if (LeviataFxRegras.restoVivo(retoma, st, sant)) {
			// Program 1 leaves a beam remnant at its old aim; any other program's remnant is drawn
			// as the sopro residue with the current throat and facing.
			if (retoma == 1) restoFeixe(st, sant, coreo.miraXAnterior(), coreo.miraYAnterior(), coreo.miraZAnterior());
			else restoSopro(st, sant, gar, dx, dy, dz);
		}

		switch (prog) {
			case 1 -> {
				if (t < ant) {   // aviso: concentracion de energia en la garganta
					final double u = LeviataCoreo.ss(0.1, ant, t);
					pincel.sprite(x, y, z, 8 + 26 * u, 8 + 26 * u, 0, 0.60, 0.42, 1.0, 0.80 * u);
					pincel.ponto(x, y, z, 1.0, 0.98, 1.0, 1.0, 2 + 5 * u);
				} else {
					// The beam lasts 0.62 s after ant; u, taken from LeviataCoreo.ss over the
					// elapsed fraction, shrinks the width and the impact spark.
					if (t < ant + 0.62) {
						final double u = 1.0 - LeviataCoreo.ss(0.55, 1.0, (t - ant) / 0.62);
						// The target is raised 0.3 in model Y, and vida starts at 0.2 so feixe's
						// opening factor does not begin at zero.
						feixe(gar, wp(fy, fx2 + 0.3, fz), VAZ, 2.6 * u + 0.2, t - ant + 0.2, 3, u);
					}
					// Called on every release frame; its chips, smoke and ring each gate on their
					// own elapsed time.
					restoFeixe(t, ant, fy, fx2, fz);
				}
			}
			case 2 -> {
				final var alvo = wp(fy, fx2, fz);
				if (t < ant) {   // aviso: cono hacia donde apunta
					final double u = LeviataCoreo.ss(0.0, 0.3, t);
					final double dist = FxMat.dist(gar, alvo);
					// Unit vector from throat to target; Math.max(1, dist) guards the division
					// when the target sits on the throat.
					final double ux = (alvo[0] - x) / Math.max(1, dist), uy = (alvo[1] - y) / Math.max(1, dist), uz = (alvo[2] - z) / Math.max(1, dist);
					// The cone runs 60 units past the target and has three nodes: throat, midpoint
					// and end.
					final double L = dist + 60;
					final double[][] cono = {gar, {x + ux * L * 0.5, y + uy * L * 0.5, z + uz * L * 0.5}, {x + ux * L, y + uy * L, z + uz * L}};
					final boolean foco = t >= ant - 0.32;   // al final del aviso el nucleo se vuelve blanco
					pincel.glow(cono, 3, i -> 7, i -> 0.22 * u, AMBAR[0], AMBAR[1], AMBAR[2], false);
					pincel.nucleo(cono, 3, i -> foco ? 0.50 : 0.25, i -> 0.7 * u, foco ? 1 : AMBAR[0], foco ? 1 : AMBAR[1], foco ? 1 : AMBAR[2], false, true);
					// The warning ring sits at the target and faces back toward the throat through
					// the negated direction.
					anelAr(alvo, 7.0 + 1.2 * Math.sin(tempoVisual * 7), u, -ux, -uy, -uz, AMBAR);
				} else if (t < ant + 0.85) {
					final double u = 1.0 - LeviataCoreo.ss(0.55, 1.0, (t - ant) / 0.85);
					final double dist = FxMat.dist(gar, alvo);
					final double ux = (alvo[0] - x) / Math.max(1, dist), uy = (alvo[1] - y) / Math.max(1, dist), uz = (alvo[2] - z) / Math.max(1, dist);
					final double L = dist + 90;
					feixe(gar, new double[]{x + ux * L, y + uy * L, z + uz * L}, VAZ, 2.2 * u + 0.2, t - ant + 0.2, 7, 0);
				}
			}
			case 3 -> {
				// fim ends the hold of program 3; the debris runs until fim + 1.0.
				final double fim = ant + coreo.fica();
				if (t >= ant && t < fim + 1.0) {
					estilhaco(t, ant, fy, fx2 + 0.6, fz, 240, 52, 61, 1.6, 10, 7, 1.4, 1.5, 2.6, null, 0);
					// A second, smaller chip burst starts 0.03 s later with its own seed, so the
					// two bursts differ.
					estilhaco(t, ant + 0.03, fy, fx2 + 0.6, fz, 90, 26, 62, 0.6, 13, 9, 1.9, 1.2, 1.9, null, 0);
					nuvem(t, ant, fy, fx2, fz, 30, 44, 63, FUMO_M, 0.72, 12, 9, 2.8);
					if (t < ant + 1.0) {
						final double u = t - ant;
						// Example at u = 0.5: radius 8 + 66 × (1 - 0.5^2.4) ≈ 61.5 and alpha 0.6 ×
						// 0.5^1.5 ≈ 0.21.
						anelChao(fy, fx2 + 0.5, fz, 8 + 66 * (1 - Math.pow(1 - u, 2.4)), 0.6 * Math.pow(1 - u, 1.5), 1.1);
					}
				}
				if (t >= ant + 0.1 && t < fim + 0.2) {
					// The arm index is clamped to 0..3 because it indexes LeviataRig.BRACOS and
					// feeds LeviataRig.braco.
					final int braco = Math.max(0, Math.min(3, coreo.param()));
					final int bloco = LeviataRig.braco(braco) + 2;
					// Bones whose name ends in "_l" are drawn with X mirrored inside osso.
					final boolean espelha = LeviataRig.BRACOS[braco].endsWith("_l");
					nosOsso(corpo, bloco, LeviataFxRegras.NOS_MAO, espelha);
					if (t >= ant + 0.88 && t < fim) {
						// Sparks repeat every 0.44 s and show only in the first 40% of each cycle;
						// at t - ant = 1.10, fase = 0.5 and nothing is drawn.
						final double fase = (t - ant - 0.88) / 0.44 % 1.0;
						final double[] mao = osso(corpo, bloco, LeviataFxRegras.FAISCA_MAO, espelha);
						// The seed advances with each cycle, so every burst re-rolls, and forca
						// falls from 1.0 to 0.2 across the visible part.
						if (fase < 0.4) faiscas(mao[0], mao[1], mao[2], new double[]{1.0, 0.8, 0.5}, 9, 3.2, (int) ((t - ant - 0.88) / 0.44) + 5, 1.0 - fase * 2.0, 0.2);
					}
				}
			}
			case 4 -> {
				// Station position in model X, Y, Z; index 0 and 2 go through mapa.x/z and index 1
				// through mapa.y.
				final double[] est = coreo.estacao() == 1 ? new double[]{60, 4, 2} : new double[]{-5, 4, -46};
				// tres anillos de suelo escalonados desde la estacion
				for (int k = 0; k < 3; k++) {
					// Three rings start 0.44 s apart and each lives 1 s, its radius growing from 8
					// toward 158.
					final double u = t - ant - k * 0.44;
					if (u < 0 || u > 1) continue;
					LeviataFxChao.anel(mapa.x(est[0], est[2]), mapa.y(est[1]), mapa.z(est[0], est[2]),
						8 + 150 * (1 - Math.pow(1 - u, 1.6)), 0.9 * (1 - LeviataCoreo.ss(0.72, 1.0, u)));
				}
				if (t >= ant && t < ant + 0.72) {
					// The wave starts 0.02 s after ant, and its progress is taken over 0.60 s.
					final double sat = LeviataCoreo.sat((t - ant - 0.02) / 0.60);
					ondaAr(gar, 6.0 + 110.0 * (1.0 - Math.pow(1.0 - sat, 2.4)), Math.pow(1.0 - sat, 1.5), dx, dy, dz, CLARO);
				}
			}
			case 5 -> {
				// Pebbles jump between 1.32 and 2.3 s; their strength is measured over 1.32..2.2.
				if (t >= 1.32 && t < 2.2 + 0.1) pedrinhas(t, 1.32, 2.2);
				if (t >= 2.2 && t < 7.48) {
					// linea de impactos en el suelo (coordenadas de modelo X Z)
					final double[][] pts = {{-3, -46}, {-1, -29}, {5, -16}, {1, -4}, {-6, 8}, {-14, 20}, {-20, 37}};
					// Seven ground hits, each 0.05 s after the previous one, with seeds 70 + i and
					// 80 + i so no two look alike.
					for (int i = 0; i < pts.length; i++) {
						estilhaco(t, 2.2 + i * 0.05, pts[i][0], 4.5, pts[i][1], 60, 42, 70 + i, 1.4, 6, 8, 1.4, 1.2, 2.4, null, 0);
						nuvem(t, 2.2 + i * 0.05, pts[i][0], 4.0, pts[i][1], 16, 18, 80 + i, FUMO_F, 0.6, 10, 14, 2.6);
					}
				}
			}
			case 6 -> {
				if (t >= ant) {
					// The column burst is tilted by a model direction that mapa turns into world
					// space with weight 1.0.
					if (LeviataFxRegras.explodePeca(e.colunata)) {
						estilhaco(t, ant + 0.22, 47, 10, 10, 420, 64, 88, 2.6, 13, 11, 1.20, 1.10, 2.6, new double[]{-0.8, 0.1, 0.2}, 1.0);
						nuvem(t, ant + 0.22, 46, 4, 10, 30, 34, 89, FUMO_B, 0.66, 11, 11, 2.6);
					}
					estilhaco(t, ant + 0.36, fy, fx2 + 0.5, fz, 120, 46, 91, 1.2, 14, 7, 1.5, 1.0, 2.0, null, 0);
					nuvem(t, ant + 0.34, fy, fx2, fz, 22, 26, 92, FUMO_F, 0.55, 9, 8, 2);
					if (t >= ant + 1.76) {
						// Throat sparks cycle every 0.44 s from 1.76 s after ant, with seed offset
						// 11.
						final double pu = (t - ant - 1.76) / 0.44, fase = pu % 1;
						if (fase < 0.42) faiscas(x, y, z, new double[]{0.8, 0.66, 1}, 12, 5.0, (int) ((t - ant - 1.76) / 0.44) + 11, 1.0 - fase * 2.0, 0.26);
					}
				}
			}
			case 7 -> {
				// Tail bone block 25 gives the spark point, read once per frame for the glow, the
				// chips and the sparks.
				final var pm = osso(corpo, 25, LeviataFxRegras.FAISCA_CAUDA, false);
				final double pmx = pm[0], pmy = pm[1], pmz = pm[2];
				final double fica = coreo.fica();
				// The ground arc is drawn only until 0.60 s after ant.
				if (t < ant + 0.60) LeviataFxChao.arco(corpo, ant, t);
				if (LeviataFxRegras.brilhoMaoCauda(t, ant)) {
					final double u = LeviataCoreo.ss(0.0, 0.6, t), lt = 0.8 + 0.2 * Math.sin(tempoVisual * 11);
					pincel.sprite(pmx, pmy, pmz, 16 * lt, 16 * lt, 0, 1.0, 0.66, 0.30, 0.50 * u);
				}
				final boolean impacto = coreo.estacao() == 2;
				if (t >= ant - 0.05 && t < ant + 0.9) rastroCauda(t, ant, impacto);
				// The ruin burst needs both the piece check and the window [ant, ant + 2.5).
				if (LeviataFxRegras.explodePeca(e.ruina) && t >= ant && t < ant + 2.5) {
					estilhaco(t, ant + 0.56, -39, 9, 16, 180, 24, 95, 2.2, 10, 12, 1.5, 1.2, 2.4, null, 0);
					nuvem(t, ant + 0.56, -39, 4, 16, 20, 26, 96, FUMO_B, 0.60, 9, 8, 2.4);
				}
				if (LeviataFxRegras.estilhacoMaoCauda(t, ant)) {
					// Uses world coordinates directly at the tail point, with its clock offset by
					// 0.2 s.
					estilhacoW(t - ant - 0.2, pmx, pmy, pmz, 70, 40, 97, 0.9, 6.0, 10, 1.5, 1.0, 1.8);
				}
				if (t >= ant + 0.88 && t < ant + fica) {
					nosOsso(corpo, 25, LeviataFxRegras.NOS_CAUDA, false);
					// Same 0.44 s spark cycle as program 3, with seed offset 15.
					final double pv = (t - ant - 0.88) / 0.44, fv = pv % 1;
					if (fv < 0.42) faiscas(pmx, pmy, pmz, new double[]{1, 0.80, 0.50}, 9, 3.2, (int) ((t - ant - 0.88) / 0.44) + 15, 1.0 - fv * 2.0, 0.20);
				}
			}
			case 8 -> chuva(corpo, t, ant);
			case 10 -> {
				if (t < ant) {
					// During the windup the pull's strength comes from LeviataCoreo.ss over the
					// first 0.9 s.
					puxada(gar, LeviataCoreo.ss(0, 0.9, t));
				} else {
					final double m = t - ant;
					// The release beam goes to the fixed model point (0, 4, 8) for 0.5 s,
					// narrowing as the same ss term grows.
					if (m < 0.5) feixe(gar, wp(0, 4, 8), VAZ, 11 * (1 - LeviataCoreo.ss(0.2, 0.5, m)) + 0.2, m + 0.2, 9, 1 - LeviataCoreo.ss(0.2, 0.5, m));
					restoSopro(t, ant, gar, dx, dy, dz);
				}
			}
			case 11 -> {
				if (t < ant) {   // aviso: anillo ambar delante de la garganta
					final double A = LeviataCoreo.ss(0, 0.3, t);
					// The warning ring sits 14 units ahead of the throat along the facing,
					// flickering between 60% and 100% of A.
					anelAr(new double[]{x + dx * 14, y + dy * 14, z + dz * 14}, 16, A * (0.6 + 0.4 * Math.sin(tempoVisual * 11)), dx, dy, dz, AMBAR);
				}
			}
			case 12 -> {
				// Program 12 runs on a clock delayed by 0.3 s.
				final double d2 = t - 0.3;
				if (d2 >= 0 && d2 < 2.2) {
					// tres ondas: {velocidad relativa, color}
					for (final double[] onda : new double[][]{{1.0, 0.0}, {1.45, 1.0}, {0.72, 2.0}}) {
						final double sat = LeviataCoreo.sat(d2 * onda[0] / 1.2);
						if (sat < 1.0) ondaAr(gar, 6.0 + 120.0 * (1.0 - Math.pow(1.0 - sat, 2.4)), Math.pow(1.0 - sat, 1.5), dx, dy, dz,
							onda[1] == 1.0 ? BRANCO_Q : onda[1] == 2.0 ? VAZ : CLARO);
					}
				}
				// The station 2 debris is called every frame; estilhaco and nuvem return until d2
				// reaches 1.34.
				if (coreo.estacao() == 2) {
					estilhaco(d2, 1.34, 0, 5, -30, 260, 46, 140, 1.5, 16, 8, 1.4, 1.2, 2.4, null, 0);
					nuvem(d2, 1.34, 0, 4, -32, 34, 40, 141, FUMO_F, 0.62, 12, 10, 2.6);
				}
				if (d2 >= 2.64) {
					final double fase = (d2 - 2.64) / 0.44 % 1.0;
					// Sparks start 2.64 s into d2, with seed offset 17.
					if (fase < 0.42) faiscas(x, y, z, new double[]{0.8, 0.66, 1.0}, 14, 6.0, (int) ((d2 - 2.64) / 0.44) + 17, 1.0 - fase * 2.0, 0.28);
				}
			}

			default -> {}
		}
	}

	/**
	 * Light colors handed to luzLascas each frame; the zero arrays fill the remaining light and
	 * fire slots.
	 */
	private static final double[] LUZ_AMB = {0.11, 0.10, 0.17};
	private static final double[] LUZ_SOL = {0.90, 0.82, 1.15};
	private static final double[] LUZ_ZERO = {0, 0, 0};
	private static final double[] FOGO_ZERO = {0, 0, 0, 0};
	/** Lo que deja el rayo en el punto de impacto: lascas, humo y un anillo de suelo. */
	private void restoFeixe(final double t, final double ant, final double fy, final double fx2, final double fz) {
		// The chips stop after 2.4 s and the smoke after 2.6 s, both counted from ant.
		estilhaco(t, ant, fy, fx2 + 0.5, fz, 220, 58, 41, 1.5, 9, 5.0, 1.5, 1.4, 2.4, null, 0);
		nuvem(t, ant, fy, fx2, fz, 26, 38, 43, FUMO_V, 0.70, 12, 12, 2.6);
		if (t < ant + 0.9) {
			// Example: 0.45 s after ant, u = 0.5 and the ring radius is 6 + 56 × (1 - 0.5^2.4) ≈
			// 45.
			final double u = (t - ant) / 0.9;
			anelChao(fy, fx2 + 0.5, fz, 6 + 56 * (1 - Math.pow(1 - u, 2.4)), 0.6 * Math.pow(1 - u, 1.5), 1.1);
		}
	}

	/** El residuo del sopro: tres ondas que se expanden + humo y lascas en el suelo. */
	private void restoSopro(final double t, final double ant, final double[] gar, final double dx, final double dy, final double dz) {
		// Three waves at speeds 1.0, 0.72 and 0.5 over 1.1 s; each stops once its sat reaches 1.
		final double s = t - ant;
		final double[][] ondas = {{1.0, 1.0}, {0.72, 0.8}, {0.5, 0.6}};
		for (int i = 0; i < ondas.length; i++) {
			final double sat = LeviataCoreo.sat(s * ondas[i][0] / 1.1);
			// The radius grows from 8 toward 348. The first wave is CLARO and the others are VAZ.
			if (sat < 1.0) ondaAr(gar, 8.0 + 340.0 * (1.0 - Math.pow(1.0 - sat, 1.8)), Math.pow(1.0 - sat, 1.2), dx, dy, dz, i == 0 ? CLARO : VAZ);
		}
		// The smoke and chips sit at fixed model points near (8, 4, 8), not at the aim.
		nuvem(t, ant + 0.04, 8, 4, 8, 74, 58, 120, FUMO_S, 0.62, 15, 16, 2.8);
		estilhaco(t, ant + 0.05, 8, 5, 2, 320, 56, 121, 1.2, 44, 6, 1.1, 0.8, 2.4, null, 0);
	}

	// --- helpers internos --------------------------------------------------------------------

	/** Punto de un hueso en el mundo (espejado o no). */
	private double[] osso(final LeviataCorpoEntity corpo, final int bloco, final double[] p, final boolean espelha) {
		// Scales the bone-local point by 1/8, negating X when espelha, then maps the shared buffer
		// to world through wp.
		corpo.rig.pontoEm(bloco, (espelha ? -p[0] : p[0]) / 8.0, p[1] / 8.0, p[2] / 8.0, pontoOsso);
		return wp(pontoOsso[0], pontoOsso[1], pontoOsso[2]);
	}

	/** Brillo pulsante en cada nudo de un hueso. */
	private void nosOsso(final LeviataCorpoEntity corpo, final int bloco, final double[][] nos, final boolean espelha) {
		for (final var no : nos) {
			final var q = osso(corpo, bloco, no, espelha);
			// Offsetting the phase by the node's X makes the nodes pulse out of step.
			final double lt = 0.75 + 0.25 * Math.sin(tempoVisual * 7.0 + no[0]);
			pincel.sprite(q[0], q[1], q[2], 5.0 * lt, 5.0 * lt, 0, 1.0, 0.74, 0.34, 0.7);
			pincel.ponto(q[0], q[1], q[2], 1.0, 0.94, 0.8, 1.0, 0.9 * lt);
		}
	}

	private static final double[] FUMO_V = {0.040, 0.030, 0.080}, FUMO_M = {0.045, 0.034, 0.080},
		FUMO_F = {0.050, 0.036, 0.090}, FUMO_B = {0.060, 0.045, 0.100}, FUMO_S = {0.050, 0.036, 0.100};
	private static final double[] BRANCO_Q = FxMat.hexL(0xFFE7A6);
	// --- primitivos ---------------------------------------------------------------------------

	/** Punto del MODELO en el mundo, segun el mapa del boss. */
	private double[] wp(final double lx, final double ly, final double lz) {
		// Model X and Z both feed mapa.x and mapa.z, and Y maps alone; a new array is returned on
		// each call.
		return new double[]{mapa.x(lx, lz), mapa.y(ly), mapa.z(lx, lz)};
	}

	// --- feixe -------------------------------------------------------------------------------

	/** El chorro de o a d: eje con perfil ondulado, dos mechas helicoidales, brillo en la base
	 *  y, si {@code foco} > 0, una chispa en el punto de impacto. */
	private void feixe(final double[] o, final double[] d, final double[] cor, final double comp,
					   final double vida, final int seed, final double foco) {
		// Lighter tint halfway to white, clamped to 1; a component of 0.6 becomes 0.8.
		final double[] luz = {Math.min(1.0, cor[0] * 0.5 + 0.5), Math.min(1.0, cor[1] * 0.5 + 0.5), Math.min(1.0, cor[2] * 0.5 + 0.5)};
		final double ex = d[0] - o[0], ey = d[1] - o[1], ez = d[2] - o[2];
		// Floored at 0.001, so a zero-length beam does not divide by zero.
		final double len = Math.max(0.001, Math.sqrt(ex * ex + ey * ey + ez * ez));
		final double[] dd = {ex / len, ey / len, ez / len};
		final double[] olho = pincel.olho();
		// base1 is perpendicular to both the beam and the view line, and base2 completes the
		// frame; the helices are spun in this plane.
		final double[] c1 = FxMat.cruz(dd, FxMat.norm(olho[0] - o[0], olho[1] - o[1], olho[2] - o[2]));
		final double[] base1 = FxMat.norm(c1[0], c1[1], c1[2]);
		final double[] c2 = FxMat.cruz(base1, dd);
		final double[] base2 = FxMat.norm(c2[0], c2[1], c2[2]);
		// Opening factor driven by vida, scaling every layer's width and alpha.
		final double ap = LeviataCoreo.ss(0, 0.1, vida);
		final double ondita = 1.0 + 0.08 * Math.sin(tempoVisual * 31.0);
		final int nodos = 18;

		// 19 evenly spaced nodes from origin to destination.
		final var eixo = new double[nodos + 1][3];
		for (int i = 0; i <= nodos; i++) {
			final double f = (double) i / nodos;
			eixo[i][0] = o[0] + dd[0] * len * f;
			eixo[i][1] = o[1] + dd[1] * len * f;
			eixo[i][2] = o[2] + dd[2] * len * f;
		}
		// perfil de grosor a lo largo del eje, con una ondulacion que viaja
		final PincelFx.F s = i -> {
			final double f = (double) i / nodos;
			// Thickness near the origin: f = 0 gives 0.807, f = 0.05 gives 1.0, and from f ≥
			// 0.1125 on it stays at 0.72.
			final double perfil = 0.72 + 0.28 * Math.sin(Math.PI * Math.min(1.0, f * 8 + 0.1));
			return perfil * (1 + 0.04 * Math.sin(tempoVisual * 19 - f * 26 + seed));
		};
		// opacidad que baja cerca de la camara
		final double[] gw = new double[nodos + 1];
		// Each node's opacity is taken from perto with thresholds 3 × comp and 9 × comp + 6 from
		// the eye.
		for (int i = 0; i <= nodos; i++) gw[i] = perto(eixo[i], olho, 3.0 * comp, 9.0 * comp + 6);
		// Three layers along the same axis: a wide faint glow, a medium glow and a bright core of
		// the lighter tint.
		pincel.glow(eixo, nodos + 1, i -> comp * 5.4 * s.em(i) * ap * ondita, i -> 0.30 * gw[i], cor[0], cor[1], cor[2], false);
		pincel.glow(eixo, nodos + 1, i -> comp * 2.7 * s.em(i) * ap, i -> 0.75 * gw[i], cor[0], cor[1], cor[2], false);
		pincel.nucleo(eixo, nodos + 1, i -> comp * 1.25 * s.em(i) * ap * ondita, i -> gw[i], luz[0], luz[1], luz[2], false, true);

		// dos mechas helicoidales alrededor del eje
		final double stepN = 1.5 * Math.max(0.3, comp);
		// Sample count is clamped to 24..180; with len 100 and comp 2, stepN is 3 and ceil(100 / 3
		// / 0.55) gives 61.
		final int N = (int) Math.max(24, Math.min(180, Math.ceil(len / stepN / 0.55)));
		for (int k = 0; k < 2; k++) {
			final var mecha = new double[N + 1][3];
			for (int n = 0; n <= N; n++) {
				// The phase advances one radian per stepN units of length and scrolls with time; k
				// × π puts the two strands opposite.
				final double v = (double) n / N, fase = v * len / stepN - tempoVisual * 11.0 + k * Math.PI + seed;
				final double rr = comp * (1.08 + 0.10 * Math.sin(v * 40 - tempoVisual * 13));
				final double ca = Math.cos(fase) * rr, sa = Math.sin(fase) * rr;
				mecha[n][0] = o[0] + dd[0] * len * v + base1[0] * ca + base2[0] * sa;
				mecha[n][1] = o[1] + dd[1] * len * v + base1[1] * ca + base2[1] * sa;
				mecha[n][2] = o[2] + dd[2] * len * v + base1[2] * ca + base2[2] * sa;
			}
			pincel.nucleo(mecha, N + 1, i -> 0.12 * Math.max(0.5, comp), i -> 0.6 * ap, cor[0], cor[1], cor[2], false, true);
		}
		// brillo de la base, atenuado cuando la camara esta cerca del origen
		final double ts = LeviataCoreo.ss(2, 12, FxMat.dist(o, olho));
		pincel.sprite(o[0], o[1], o[2], comp * 7.5 * ondita, comp * 7.5 * ondita, 0, cor[0], cor[1], cor[2], (0.18 + 0.57 * ts) * ap);
		pincel.ponto(o[0], o[1], o[2], luz[0], luz[1], luz[2], 0.5 + 0.5 * ts, comp * 3.1 * ap);
		// la chispa de impacto en el destino
		if (foco > 0.01) {
			pincel.sprite(d[0], d[1], d[2], comp * 12, comp * 12, 0, cor[0], cor[1], cor[2], 0.85 * foco * perto(d, olho, 4 * comp, 14 * comp));
			pincel.ponto(d[0], d[1], d[2], luz[0], luz[1], luz[2], 1.0, comp * 4.2 * foco);
		}
	}

	/** Factor de distancia a la camara: 0 a menos de {@code p0}, 1 a mas de {@code p1}. */
	static double perto(final double x, final double y, final double z, final double[] olho, final double p0, final double p1) {
		// Euclidean distance to the eye, passed through LeviataCoreo.ss with p0 and p1.
		return LeviataCoreo.ss(p0, p1,
			Math.sqrt((x - olho[0]) * (x - olho[0]) + (y - olho[1]) * (y - olho[1]) + (z - olho[2]) * (z - olho[2])));
	}
	static double perto(final double[] p, final double[] olho, final double p0, final double p1) {
		return perto(p[0], p[1], p[2], olho, p0, p1);
	}

	// --- lascas -------------------------------------------------------------------------------

	private void estilhaco(final double t, final double ant, final double x, final double y, final double z,
						   final int count, final double vel, final int seed, final double tam, final double espalha, final double gravidade,
						   final double arrasto, final double elev, final double fade, final double[] dir, final double forca) {
		// l is the time since the burst; a positive fade bounds the lifetime, while zero or
		// negative fade never ends it.
		final double l = t - ant;
		if (l < 0 || (fade > 0 && l > fade)) return;
		final double[] p = wp(x, y, z);
		// The optional direction is mapped like a model vector: X/Z through mapa.dx/dz, Y
		// unchanged.
		final double[] dr = dir == null ? null : new double[]{mapa.dx(dir[0], dir[2]), dir[1], mapa.dz(dir[0], dir[2])};
		lascas(l, p[0], p[1], p[2], count, vel, seed, tam, espalha, gravidade, arrasto, elev, fade, dr, forca);
	}

	/** Igual que {@link #estilhaco} pero con coordenadas ya en MUNDO. */
	private void estilhacoW(final double l, final double wx, final double wy, final double wz,
							final int count, final double vel, final int seed, final double tam, final double espalha, final double gravidade,
							final double arrasto, final double elev, final double fade) {
		// Unlike estilhaco, l must be at most fade whatever its sign.
		if (l < 0 || l > fade) return;
		lascas(l, wx, wy, wz, count, vel, seed, tam, espalha, gravidade, arrasto, elev, fade, null, 0);
	}

	/** Dibuja {@code count} lascas lanzadas desde (bx, by, bz): {@code espalha}=desvio inicial,
	 *  {@code gravidade}=caida, {@code arrasto}=frenado, {@code elev}=elevacion maxima, {@code fade}=vida.
	 *  Determinista por seed. El {@code dir} opcional inclina el lanzamiento con peso {@code forca}. */
	private void lascas(final double l, final double bx, final double by, final double bz,
						final int count, final double vel, final int seed, final double tam, final double espalha, final double gravidade,
						final double arrasto, final double elev, final double fade,
						final double[] dir, final double forca) {
		// The fixed seed gives the same sequence every frame, so each chip keeps its path and
		// moves smoothly.
		final FxMat.Sorteio r = new FxMat.Sorteio(seed);
		final double[] olho = pincel.olho();
		// Travel under linear drag, (1 - e^(-a·l)) / a, tending to 1/a; with arrasto 1.5 and l = 1
		// it is about 0.518. arrasto must be nonzero.
		final double fator = (1 - Math.exp(-arrasto * l)) / arrasto;
		final int passo = Math.max(1, pincel.passo());
		for (int k = 0; k < count; k++) {
			// los sorteos se consumen siempre, aunque el LOD salte la lasca
			final double az = r.r() * 6.283, el = elev * r.r() + 0.2;
			double vx = Math.cos(az) * Math.cos(el), vy = Math.sin(el), vz = Math.sin(az) * Math.cos(el);
			if (dir != null) {
				final double[] cv = FxMat.norm(vx + dir[0] * forca, vy + dir[1] * forca, vz + dir[2] * forca);
				vx = cv[0];
				vy = cv[1];
				vz = cv[2];
			}
			final double alcance = vel * (0.25 + 0.75 * r.r());
			// Squaring the draw biases sizes toward the small end, 0.35 to 1.2 of tam.
			final double escala = tam * (0.35 + 0.85 * r.r() * r.r());
			final double[] eixo = FxMat.norm(r.r() - 0.5, r.r() - 0.5, r.r() - 0.5);
			final double giro = 1 + r.r() * 5.0;
			final double tom = r.r();
			final double ox = (r.r() - 0.5) * espalha, oy = r.r() - 0.5, oz = (r.r() - 0.5) * espalha;
			if (k % passo != 0) continue;   // saltada por LOD
			// A chip shrinks over the last quarter of fade and is dropped once its size is below
			// 0.01.
			final double vida = escala * (fade > 0 ? 1.0 - LeviataCoreo.ss(fade * 0.75, fade, l) : 1.0);
			if (vida <= 0.01) continue;
			final double px = bx + ox + vx * alcance * fator;
			// Gravity lowers the chip by gravidade × l², with no one-half factor.
			final double py = by + oy + vy * alcance * fator - gravidade * l * l;
			final double pz = bz + oz + vz * alcance * fator;
			final double w = vida * perto(px, py, pz, olho, 1.5, 7.0);
			if (w <= 0.01) continue;
			// The spin slows with e^(-0.4·l); the axis scaled by sin of the half angle, plus cos
			// of the half angle, is the form of a unit rotation quaternion.
			final double fase = l * giro * Math.exp(-l * 0.4) + az, sf = Math.sin(fase * 0.5);
			pincel.lasca(px, py, pz, w, eixo[0] * sf, eixo[1] * sf, eixo[2] * sf, Math.cos(fase * 0.5), 1.0, 1.0, 1.0, tom, true);
		}
	}

	// --- humo ---------------------------------------------------------------------------------

	/** Nube de humo que crece desde (x, y, z) en MODELO durante {@code duro} segundos. */
	private void nuvem(final double t, final double ant, final double x, final double y, final double z,
					   final double raio, final int count, final int seed, final double[] cor, final double opac, final double ancho, final double alto, final double duro) {
		// Nothing is drawn before ant or after duro seconds.
		final double l = t - ant;
		if (l < 0 || l > duro) return;
		final double[] o = wp(x, y, z);
		final FxMat.Sorteio r = new FxMat.Sorteio(seed);
		// Ease-out cubic growth; f = 0.5 gives 0.875.
		final double f = l / duro, crece = 1.0 - Math.pow(1.0 - f, 3.0);
		final double[] olho = pincel.olho();
		final int passo = Math.max(1, pincel.passo());
		for (int k = 0; k < count; k++) {
			final double az = r.r() * 6.283;
			final double dist = raio * (0.25 + 0.75 * r.r()) * crece;
			final double alt = alto * r.r() * crece;
			final double tam = ancho * (0.50 + r.r()) * (0.50 + 0.90 * crece);
			final double rot = r.r() * 6.283 + l * (r.r() - 0.5) * 0.5;
			// Opacity fades in over the first 5% of the life and out from 35% onward, with a
			// random 35–100% weight per puff.
			final double ala = opac * (1.0 - LeviataCoreo.ss(0.35, 1.0, f)) * (0.35 + 0.65 * r.r())
				* LeviataCoreo.ss(0, 0.05, f);
			// All draws for a puff are taken before this skip, so the LOD stride does not
			// reshuffle the other puffs.
			if (k % passo != 0 || ala <= 0.002) continue;   // saltada por LOD o invisible
			final double px = o[0] + Math.cos(az) * dist, py = o[1] + 0.6 + alt, pz = o[2] + Math.sin(az) * dist;
			final double ajust = ala * perto(px, py, pz, olho, tam * 0.6, tam * 2.0 + 4);   // se desvanece cerca de la camara
			if (ajust <= 0.002) continue;
			// k & 15 gives a variant index from 0 to 15.
			pincel.sopro(px, py, pz, tam, cor[0], cor[1], cor[2], ajust, 0, 0, 0, k & 15, rot, 0, 2.4);
		}
	}

	/** Chispas en direcciones aleatorias alrededor de un punto, con un brillo central. */
	private void faiscas(final double x, final double y, final double z, final double[] cor,
						 final int count, final double radio, final int seed, final double forca, final double tam) {
		// Lighter tint of cor, halfway to white, used for the spark strokes.
		final double[] y2 = {Math.min(1.0, cor[0] * 0.5 + 0.5), Math.min(1.0, cor[1] * 0.5 + 0.5), Math.min(1.0, cor[2] * 0.5 + 0.5)};
		// The seed changes 30 times a second, so the sparks re-roll and flicker; with seed 5 and
		// tempoVisual 2.0 it is 65 + 60 = 125.
		final FxMat.Sorteio r = new FxMat.Sorteio(seed * 13 + (int) Math.floor(tempoVisual * 30));
		for (int k = 0; k < count; k++) {
			final double[] dir = FxMat.norm(r.r() - 0.5, r.r() - 0.5, r.r() - 0.5);
			final double dist = radio * (0.4 + r.r());
			// Each spark has three points at 25%, 62.5% and 100% of its distance; width and alpha
			// taper toward the tip.
			final var ruta = new double[][]{
				{x + dir[0] * dist * 0.25, y + dir[1] * dist * 0.25, z + dir[2] * dist * 0.25},
				{x + dir[0] * dist * 0.625, y + dir[1] * dist * 0.625, z + dir[2] * dist * 0.625},
				{x + dir[0] * dist, y + dir[1] * dist, z + dir[2] * dist}
			};
			// Width tapers from tam to 10% of tam, and alpha from forca to zero at the tip.
			pincel.nucleo(ruta, 3, i -> tam * (1 - i * 0.45), i -> forca * (1 - i * 0.5), y2[0], y2[1], y2[2], false, true);
		}
		// The central glow is 2.6 times the spark radius, at 55% of forca.
		pincel.sprite(x, y, z, radio * 2.6, radio * 2.6, 0, cor[0], cor[1], cor[2], 0.55 * forca);
	}

	// --- anillos ------------------------------------------------------------------------------

	/** Anillo horizontal cerrado en el suelo, centro en MODELO. */
	private void anelChao(final double x, final double y, final double z, final double r, final double alfa, final double larg) {
		final double[] cen = wp(x, y, z);
		// 96 points in a flat ring at the centre's world height; the true argument marks it
		// closed.
		final var ring = new double[96][3];
		for (int i = 0; i < 96; i++) {
			final double g = i / 96.0 * 6.283;
			ring[i][0] = cen[0] + Math.cos(g) * r;
			ring[i][1] = cen[1];
			ring[i][2] = cen[2] + Math.sin(g) * r;
		}
		pincel.glow(ring, 96, i -> larg * 3.0, i -> 0.32 * alfa, AMBAR[0], AMBAR[1], AMBAR[2], true);
		pincel.nucleo(ring, 96, i -> larg * 0.5, i -> 0.85 * alfa, 1, 0.9, 0.72, true, true);
	}

	/** Onda de choque: anillo cerrado perpendicular a la direccion (nx, ny, nz), centro en MUNDO. */
	private void ondaAr(final double[] centro, final double raio, final double brilho,
						final double nx, final double ny, final double nz, final double[] cor) {
		// base del plano perpendicular a la direccion
		final double[] n = {nx, ny, nz};
		// The plane basis is built by crossing the direction with world up, then crossing back to
		// get the second axis.
		final double[] c1 = FxMat.cruz(n, new double[]{0, 1, 0});
		final double[] ax = FxMat.norm(c1[0], c1[1], c1[2]);
		final double[] c2 = FxMat.cruz(ax, n);
		final double[] bz = FxMat.norm(c2[0], c2[1], c2[2]);
		final var ring = new double[96][3];
		for (int i = 0; i < 96; i++) {
			final double g = i / 96.0 * 6.283;
			final double ca = Math.cos(g) * raio, sa = Math.sin(g) * raio;
			ring[i][0] = centro[0] + ax[0] * ca + bz[0] * sa;
			ring[i][1] = centro[1] + ax[1] * ca + bz[1] * sa;
			ring[i][2] = centro[2] + ax[2] * ca + bz[2] * sa;
		}
		// Glow width and core width both grow with the radius: 3 + 0.18r and 0.4 + 0.02r.
		pincel.glow(ring, 96, i -> 3.0 + raio * 0.18, i -> 0.42 * brilho, cor[0], cor[1], cor[2], true);
		pincel.nucleo(ring, 96, i -> 0.4 + raio * 0.02, i -> 0.76 * brilho, cor[0], cor[1], cor[2], true, true);
	}

	/** Igual que {@link #ondaAr} con el brillo reducido. */
	private void anelAr(final double[] centro, final double raio, final double brilho,
						final double nx, final double ny, final double nz, final double[] cor) {
		// Used for the warning rings of programs 2 and 11.
		ondaAr(centro, raio, brilho * 0.8, nx, ny, nz, cor);
	}

	// --- la cauda barriendo -------------------------------------------------------------------

	private void rastroCauda(final double t, final double ant, final boolean h) {
		// The tail tip, offset (-84, -6) from the pivot, is rotated from 0.15 to -1.25 rad during
		// the sweep.
		final double I = 0.15, F = -1.25;
		final double cbx = -84.0, cby = -6.0;   // punta de la cauda relativa al pivote
		final var trama = new double[15][3];
		for (int s = 0; s <= 14; s++) {
			// Each of the 15 samples lags the previous one by 0.022 s, so the polyline traces the
			// recent path of the tip.
			final double sat = LeviataCoreo.sat((t - s * 0.022 - ant) / 0.72);
			final double a = LeviataCoreo.lerp(I, F, LeviataCoreo.ein(sat));
			final double px = cbx * Math.cos(a) - cby * Math.sin(a), py = cbx * Math.sin(a) + cby * Math.cos(a);
			// Height falls from model Y 30 to 11 as the sweep progresses; the rotated offset is
			// scaled by 1.12 around PIV_CAUDA's X and Z.
			final double vv = LeviataCoreo.lerp(30, 11, LeviataCoreo.ss(0.10, 0.8, sat));
			trama[s][0] = mapa.x(LeviataCoreo.PIV_CAUDA[0] + px * 1.12, LeviataCoreo.PIV_CAUDA[2] + py * 1.12);
			trama[s][1] = mapa.y(vv);
			trama[s][2] = mapa.z(LeviataCoreo.PIV_CAUDA[0] + px * 1.12, LeviataCoreo.PIV_CAUDA[2] + py * 1.12);
		}
		// The trail fades once the elapsed fraction of 0.72 s passes 0.75 and is gone by 1.20.
		final double fade = 1.0 - LeviataCoreo.ss(0.75, 1.20, (t - ant) / 0.72);
		// Width and alpha fall linearly from the newest sample to zero at the oldest.
		pincel.glow(trama, 15, i -> (1.0 - i / 14.0) * 9.0, i -> 0.34 * fade * (1.0 - i / 14.0), AMBAR[0], AMBAR[1], AMBAR[2], false);
		pincel.nucleo(trama, 15, i -> (1.0 - i / 14.0) * 1.5, i -> 0.70 * fade * (1.0 - i / 14.0), 1, 0.9, 0.74, false, true);
	}

	// --- piedrillas ---------------------------------------------------------------------------

	/** Piedritas que saltan sobre el suelo real entre {@code ant} y {@code paz}. */
	private static final int[] RUIDO = {5};
	/**
	 * Piedritas saltando sobre el suelo real entre ant y paz. The seed is fixed, so the 120 stones
	 * keep the same places every frame.
	 */
	private void pedrinhas(final double t, final double ant, final double paz) {
		final Minecraft mc = Minecraft.m_91087_();
		final FxMat.Sorteio r = new FxMat.Sorteio(RUIDO[0]);
		final double u = LeviataCoreo.ss(ant, paz, t);
		final int passo = Math.max(1, pincel.passo());
		for (int i = 0; i < 120; i++) {
			// Model area X from -17.8 to 10.2 and Z from -24 to 20.
			final double cxM = -18.0 + r.r() * 28.0 + 0.2, czM = -24.0 + r.r() * 44.0;   // posicion en MODELO
			final double hM = 0.1 + r.r() * r.r() * 0.45, freq = 8.0 + r.r() * 13.0;
			// Every draw is taken before the LOD skip, so the other stones do not shift when the
			// stride changes.
			final double fase = r.r() * 6.28, al = r.r(), rl = r.r(), hl = r.r();   // el azar conserva su orden
			if (i % passo != 0) continue;   // saltada por LOD
			final double cx = mapa.x(cxM, czM), cz = mapa.z(cxM, czM);
			// The ground height comes from the world heightmap at the stone's column.
			final int topo = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(cx), (int) Math.floor(cz));
			if (topo <= mc.f_91073_.m_141937_() + 1) continue;   // sin suelo debajo
			final double b1 = Math.abs(Math.sin(t * freq + fase));
			final double fr = fase + u * b1 * 2.0, n = Math.sin(fr * 0.5);
			// Bounce height is |sin|² × u × (0.2 + 1.1·hl), with a per-stone frequency of 8–21.
			final double oy = b1 * b1 * u * (0.2 + hl * 1.1);
			final double[] dr = FxMat.norm(al - 0.5, rl, al - 0.5);
			pincel.lasca(cx, topo + hM * 0.5 + oy, cz, hM, dr[0] * n, dr[1] * n, dr[2] * n, Math.cos(fr * 0.5), 1, 1, 1, al, true);
		}
	}

	// --- la puxada ----------------------------------------------------------------------------

	/** Rastros de aire que convergen hacia la garganta + escombros del suelo atraidos hacia ella. */
	private void puxada(final double[] g, final double k) {
		// A weak pull draws nothing.
		if (k <= 0.01) return;
		final Minecraft mc = Minecraft.m_91087_();
		final int pass = Math.max(1, pincel.passo());
		// --- rastros de aire ---
		final FxMat.Sorteio r = new FxMat.Sorteio(2737);
		for (int i = 0; i < 70; i++) {
			// Each air streak has its own angle, elevation, reach of 28–118 units, speed and start
			// offset.
			final double a = r.r() * 6.283, el = (r.r() - 0.5) * 2.2, plz = 28 + r.r() * 90, vel = 0.5 + r.r() * 0.9, d = r.r();
			// prog loops from 0 to 1, and d staggers the streaks so they do not move in unison.
			final double prog = (tempoVisual * vel * 0.55 + d) % 1.0;
			if (i % pass != 0) continue;   // saltada por LOD
			// The second model component is at least 0.35 and Y is lowered by 0.40, so the streaks
			// come from one side and from below the throat.
			final double[] dir = FxMat.norm(mapa.dx(Math.cos(a) * Math.cos(el), Math.abs(Math.sin(a)) * Math.cos(el) + 0.35),
				Math.sin(el) - 0.40, mapa.dz(Math.cos(a) * Math.cos(el), Math.abs(Math.sin(a)) * Math.cos(el) + 0.35));
			// The inner end shrinks from plz toward the throat as prog rises, with a segment 3 to
			// 12 units long.
			final double inic = plz * (1.0 - prog), fim = inic + 3.0 + 9.0 * prog;
			final var fan = new double[][]{
				{g[0] + dir[0] * fim, g[1] + dir[1] * fim, g[2] + dir[2] * fim},
				{g[0] + dir[0] * (inic + fim) * 0.5, g[1] + dir[1] * (inic + fim) * 0.5, g[2] + dir[2] * (inic + fim) * 0.5},
				{g[0] + dir[0] * inic, g[1] + dir[1] * inic, g[2] + dir[2] * inic}
			};
			// Alpha follows sin(π·prog), so each streak fades in and out over its loop.
			pincel.nucleo(fan, 3, i4 -> 0.09 + 0.16 * prog, i4 -> 0.55 * k * Math.sin(Math.PI * prog), CLARO[0] * 0.7, CLARO[1] * 0.7, CLARO[2] * 0.8, false, true);
		}
		// --- escombros del suelo ---
		final FxMat.Sorteio r2 = new FxMat.Sorteio(2738);
		for (int i = 0; i < 60; i++) {
			// Debris area in model X from -55 to 55 and Z from -30 to 40.
			final double cxM = (r2.r() - 0.5) * 110.0, czM = -30 + r2.r() * 70.0, lado = r2.r(), tam = 0.2 + r2.r() * r2.r() * 0.9, vel = 0.3 + r2.r() * 0.5;
			final double af = (tempoVisual * vel + lado) % 1.0, nx = r2.r(), ny = r2.r(), nz = r2.r();
			if (i % pass != 0) continue;   // saltada por LOD
			final double x = mapa.x(cxM, czM), z = mapa.z(cxM, czM);
			final int topo = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
			if (topo <= mc.f_91073_.m_141937_() + 1) continue;   // sin suelo debajo
			// Debris travels up to 75% of the way to the throat at full strength, rising by up to
			// 7 units.
			final double viaj = Math.pow(af, 2.4) * k * 0.75;
			final double ph = tempoVisual * (1.0 + lado) * 2.0, n = Math.sin(ph * 0.5);
			final double[] din = FxMat.norm(nx - 0.5, ny, nz - 0.5);
			pincel.lasca(x + (g[0] - x) * viaj, topo + 0.6 + (g[1] - topo - 0.6) * viaj + 7.0 * af * k,
				z + (g[2] - z) * viaj, tam * (1.0 - 0.5 * af),
				din[0] * n, din[1] * n, din[2] * n, Math.cos(ph * 0.5), 1, 1, 1, lado, true);
		}
	}

	/** La lluvia: columnas de piedras cayendo sobre cada punto y el impacto al llegar. */
	private void chuva(final LeviataCorpoEntity corpo, final double t, final double ant) {
		// Flat array of model-space triples; the loop stops at six points or when the array runs
		// out, whichever comes first.
		final var pt = corpo.pontos;
		// instante de impacto de cada punto, sumado a la espera del programa
		final double[] golp = {0.1, 0.5, 0.9, 0.25, 0.7, 1.1};
		for (int i = 0; i < golp.length && i * 3 + 2 < pt.length; i++) {
			final double x = pt[i * 3], y = pt[i * 3 + 1], z = pt[i * 3 + 2];
			// Each point lands at its offset from golp plus the hold time fica.
			final double res = golp[i] + corpo.coreo.fica();
			if (t >= res - 0.42 && t < res) {
				// la columna baja desde lo alto hasta el punto de impacto
				final double alt = LeviataCoreo.lerp(82.0, y + 3.0, LeviataCoreo.ein(LeviataCoreo.sat((t - res + 0.42) / 0.42)));
				for (int s = 0; s < 8; s++) {
					// Eight stones stacked 2.1 units apart along a spiral that tightens as s
					// grows.
					final var bla = wp(x + Math.sin(s * 2.1) * (2.2 - s * 0.22), alt + s * 2.1, z + Math.cos(s * 2.1) * (2.2 - s * 0.22));
					final double b2 = s * 0.70, bn = Math.sin(b2 * 0.5);
					final double[] vv = FxMat.norm(0.3, 1.0, 0.2);
					pincel.lasca(bla[0], bla[1], bla[2], 2.4 - s * 0.2, vv[0] * bn, vv[1] * bn,
						vv[2] * bn, Math.cos(b2 * 0.5), 1, 1, 1, s * 0.1, true);
				}
			}
			if (t >= res) {
				// Seeds 100 + i and 110 + i keep each point's debris distinct.
				estilhaco(t, res, x, y + 0.5, z, 60, 34, 100 + i, 1.0, 5, 9, 1.5, 1.3, 1.8, null, 0);
				nuvem(t, res, x, y, z, 12, 14, 110 + i, FUMO_F, 0.60, 6, 6, 1.8);
			}
		}
	}

	/** Vigila las 4 lajas de la arena: al pasar al estado 2 arranca su animacion de caida. */
	private static final String[] LAJES = {"laje_leste", "laje_oeste", "laje_l2", "laje_o2"};
	/**
	 * Model centres of the four slabs, in the same order as LAJES.
	 */
	private static final double[][] LAJE_C = {{36, 2, -33}, {-30, 0, -37}, {73, -4, -1}, {-71, -4, -4}};
	/**
	 * Static state shared by all instances: the last seen piece state per slab and the time its
	 * fall started.
	 */
	private static final int[] LAJE_ESTADO = new int[LAJES.length];
	private static final long[] LAJE_CAIU = new long[LAJES.length];
	private void lajes(final long agora) {
		for (int i = 0; i < LAJES.length; i++) {
			// A change to state 2 stamps the fall start; any change updates the stored state.
			final int e = AbismoCliente.peca(LAJES[i]);
			if (e != LAJE_ESTADO[i]) {
				if (e == 2) LAJE_CAIU[i] = agora;
				LAJE_ESTADO[i] = e;
			}
			// Zero means the slab is not falling.
			if (LAJE_CAIU[i] == 0) continue;
			final double t = (agora - LAJE_CAIU[i]) / 1000.0;
			// The animation lasts 3.8 s; after that the stamp is cleared, and a time before the
			// stamp draws nothing.
			if (t < 0 || t > 3.8) {
				if (t > 3.8) LAJE_CAIU[i] = 0;
				continue;
			}
			// Skipped until some body has set mapa.
			if (mapa != null) lajeCai(i, t);
		}
	}

	/** Caida de una laja: se inclina hacia el centro y luego se deshace. {@code t} = segundos desde el inicio. */
	private void lajeCai(final int i, final double t) {
		// Falls of the four arena slabs, tilting toward the arena centre and then breaking apart.
		final var c = LAJE_C[i];
		// direccion hacia el centro de la arena, algo elevada
		final double[] dp = FxMat.norm(LeviataCoreo.CENTRO[0] - c[0], 0.15 * Math.hypot(LeviataCoreo.CENTRO[0] - c[0], LeviataCoreo.CENTRO[2] - c[2]), LeviataCoreo.CENTRO[2] - c[2]);
		// The slab's up axis leans by 0.3, toward the side opposite its X sign.
		final double oy = -0.3 * Math.signum(c[0]);
		final double[] qd = FxMat.norm(oy, 1.0, 0.05);
		final double[] cq = FxMat.cruz(qd, dp);
		final double[] nq = FxMat.norm(cq[0], cq[1], cq[2]);
		// The first two slabs are large: 26 rows of length 52, against 18 rows of length 30 at
		// scale 0.7.
		final boolean grande = i < 2;
		final double L = grande ? 52 : 30, sc = grande ? 1.0 : 0.7;
		final var r = new FxMat.Sorteio(187 + i);
		// The slab tips up to 1.32 rad over the first 1.05 s, then breaks over the next 1.6 s.
		final double an = 1.32 * LeviataCoreo.ein(LeviataCoreo.sat((t) / 1.05));   // angulo de vuelco
		final double u2 = LeviataCoreo.sat((t - 1.05) / 1.60);   // progreso de la ruptura
		final double ba = Math.cos(an), bs = Math.sin(an);
		// a and b are qd and dp rotated by the tipping angle within their own plane.
		final double ax = qd[0] * ba + dp[0] * bs, ay = qd[1] * ba + dp[1] * bs, az = qd[2] * ba + dp[2] * bs;
		final double bx = dp[0] * ba - qd[0] * bs, by = dp[1] * ba - qd[1] * bs, bz = dp[2] * ba - qd[2] * bs;
		// The pivot sits 0.32·L below the slab centre along the up axis.
		final double cx0 = c[0] - qd[0] * L * 0.32, cy0 = c[1] - qd[1] * L * 0.32, cz0 = c[2] - qd[2] * L * 0.32;
		final int av = Math.max(1, pincel.passo());
		final int linhas = (int) (26.0 * sc);
		for (int l = 0; l < linhas; l++) {
			for (int lc = -3; lc <= 3; lc++) {
				// All random draws for a tile are taken before the LOD skip, so the pattern stays
				// the same at any stride.
				final double sl = l * 2.6, sw = lc * 2.9 + (r.r() - 0.5) * 1.2, esc = (2.6 + r.r() * 1.2) * sc, e1 = r.r(), e2 = r.r(), e3 = r.r();
				if ((l + lc + 3) % av != 0) continue;   // saltada por LOD
				double lx = cx0 + ax * sl + nq[0] * sw + bx * (e1 - 0.5) * 4.0;
				double ly = cy0 + ay * sl + nq[1] * sw + by * (e1 - 0.5) * 4.0;
				double lz = cz0 + az * sl + nq[2] * sw + bz * (e1 - 0.5) * 4.0;
				if (u2 > 0.0) {   // la laja se rompe y los trozos se dispersan y caen
					lx += (e2 - 0.5) * 26 * u2;
					// Once broken, the pieces arc up and then drop by 8·u2².
					ly += 5 * Math.sin(Math.PI * u2) * e1 - 8 * u2 * u2;
					lz += (e3 - 0.5) * 26 * u2;
				}
				final double fr = an * (0.2 + e1 * 0.4) + u2 * 3.0 * e2, nn = Math.sin(fr * 0.5);
				final double[] dr = FxMat.norm(e2 - 0.5, e3, e1 - 0.5);
				pincel.lasca(mapa.x(lx, lz), mapa.y(ly), mapa.z(lx, lz), esc * (1.0 - 0.3 * u2), dr[0] * nn, dr[1] * nn, dr[2] * nn, Math.cos(fr * 0.5), 1, 1, 1, e2, true);
			}
		}
		// humo y lascas donde golpea la laja
		if (t > 0.95) {
			// Impact point 18 units from the slab toward the centre; the smoke and chips start at
			// 1.05 s.
			final double fx = c[0] + dp[0] * 18, fz = c[2] + dp[2] * 18;
			nuvem(t, 1.05, fx, 4, fz, 36 * sc, 34, 130 + i, FUMO_F, 0.68, 12, 12, 2.6);
			estilhaco(t, 1.05, fx, 5, fz, 180, 40, 131 + i, 1.6, 14, 9, 1.4, 1.2, 2.2, null, 0);
		}
	}
}
