/*
 * Builds the dragon scene's effect geometry for one frame: ribbons, additive glow sprites, flat
 * rings, streaks and dark mist, all pushed into AmMundoLote layers. desenhar is the entry point.
 * It creates the layers once, resets the per-frame particle budget, then uses scene time t and the
 * config flags to call the builders (trancado, chaoAceso, auras, raiz, fagulhas, eventos,
 * velocidade, polimento). Those builders draw through fita, sprite, anel, risco and nuvem, which
 * convert colors with luz and count into particulas. Randomness comes from the stateless hash h
 * through Sorte, so a given seed yields the same values every frame. Static scratch arrays (A, B,
 * COR, QQ, QV, E_ANTES) are overwritten on each use, so their contents must be read before the
 * next drawing call.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmDragaoCalc;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Efeitos do dragão: fitas, brilhos, anéis, riscos e névoa, desenhados como
 * malha sobre o {@link AmMundoLote}.
 *
 * @see AmDragao
 */
final class AmDragaoFx {

	private AmDragaoFx() {}

	/**
	 * Bounds of the draw-order range used here; the orders given to the layers in camadas (6025 to
	 * 6040) lie inside it.
	 */
	static final int ORDEM_DE = 6000;
	static final int ORDEM_ATE = 7000;

	/**
	 * The five layers stay null until camadas runs; desenhar calls it before any drawing.
	 */
	static AmMundoLote.Camada L_FITA;
	static AmMundoLote.Camada L_BRILHO;
	static AmMundoLote.Camada L_ONDA;
	static AmMundoLote.Camada L_RISCO;
	/** Névoa escura, sem soma aditiva. Veja {@link #nuvem}. */
	static AmMundoLote.Camada L_NUVEM;

	/** Contagem de elementos desenhados no quadro atual. */
	static int particulas;

	/** Teto de partículas por quadro; {@code 0} ou menos desliga o limite. */
	static int teto;
	/**
	 * Particles already reserved through pedir in this frame; desenhar resets it to 0 along with
	 * teto, and teto only limits requests that go through pedir.
	 */
	static int pedidos;

	static void camadas() {
		// Only L_FITA is tested, which works because all five layers are assigned together in this
		// method, so one non-null means all exist.
		if (L_FITA != null) return;
		// The mist layer is the only one created with the flag false, matching the non-additive
		// nuvem, and it has the lowest order value of the five.
		L_NUVEM = AmMundoLote.camada("dg.nuvem", ColheitaArte.BRILHO, false, 6025);
		L_BRILHO = AmMundoLote.camada("dg.brilho", ColheitaArte.BRILHO, true, 6030);
		L_FITA = AmMundoLote.camada("dg.fita", AmMundoArte.FEIXE, true, 6033);
		L_ONDA = AmMundoLote.camada("dg.anel", AmMundoArte.ONDA, true, 6034);
		L_RISCO = AmMundoLote.camada("dg.risco", AmMundoArte.RISCO, true, 6040);
	}

	/**
	 * Reserva até {@code n} partículas do saldo do quadro e devolve quantas
	 * couberam. Sem teto devolve {@code n}.
	 */
	static int pedir(int n) {
		// Example: teto 100, pedidos 90, n 28 gives k = min(28, 10) = 10 and pedidos becomes 100,
		// so every later request in this frame gets 0. Without a limit, pedidos is not advanced at
		// all.
		if (n <= 0) return 0;
		if (teto <= 0) return n;
		int k = Math.max(0, Math.min(n, teto - pedidos));
		pedidos += k;
		return k;
	}

	// =========================================================
	// Cores
	// =========================================================

	/** Ouro fundido, em cor HDR (acima de 1). */
	static final double[] OURO = {2.0, 1.25, 0.38};

	/** Ciano do próprio jogador. */
	static final double[] EU_COR = {0.5, 1.5, 2.4};

	/** Paleta das auras, em RGB sRGB. */
	static final int[] AURAS_HEX = {16765514, 6277375, 11820287, 16734794,
			8257418, 16777215, 16751162, 16739024};

	/** Canal sRGB de {@code c} deslocado por {@code sh}, convertido para linear. */
	static double lin(int c, int sh) {
		// Extracts one 8-bit channel (shift 16 red, 8 green, 0 blue) and applies the
		// sRGB-to-linear transfer: channel 255 gives 1.0, channel 0 gives 0, and small values use
		// the linear segment s / 12.92.
		double s = ((c >> sh) & 0xFF) / 255.0;
		return s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
	}

	/** Mistura o ouro com a cor {@code j} da paleta, com os pesos dados. */
	static double[] aura(int j, double kOuro, double kAura) {
		// j % 8 wraps the index, so the fibrils in raiz (j up to 14) and the auras (j up to 9)
		// reuse palette entries. Each linear channel is boosted by 1.2 before weighting; with
		// kOuro 0.25 and kAura 0.75 the red result is 0.5 + 0.9 * lin(red).
		int c = AURAS_HEX[j % 8];
		return new double[] {kOuro * OURO[0] + kAura * lin(c, 16) * 1.2,
				kOuro * OURO[1] + kAura * lin(c, 8) * 1.2,
				kOuro * OURO[2] + kAura * lin(c, 0) * 1.2};
	}

	/**
	 * Passa a cor HDR pela curva de tela junto com o fundo e subtrai o que a
	 * curva dá ao fundo sozinho, sobrando só a contribuição da luz.
	 */
	static float[] luz(double r, double g, double b, float[] o) {
		float[] a = new float[3];
		float[] z = new float[3];
		// The same base color is added to both calls, so a - z is what the light adds on top of
		// that base after the curve; negative differences are clamped to 0. The result is written
		// into o and also returned, so callers passing the shared COR get a value the next luz
		// call overwrites.
		AmPalcoRuido.tela(0.04 + r, 0.02 + g, 0.015 + b, 1.45, a);
		AmPalcoRuido.tela(0.04, 0.02, 0.015, 1.45, z);
		o[0] = Math.max(0f, a[0] - z[0]);
		o[1] = Math.max(0f, a[1] - z[1]);
		o[2] = Math.max(0f, a[2] - z[2]);
		return o;
	}

	// =========================================================
	// Hash
	// =========================================================

	/** Hash de três inteiros para um double em [0, 1). */
	static double h(long a, long b, long c) {
		// Multiplies each input by its own odd constant, xors them, then applies three
		// xor-shift/multiply rounds; the top 53 bits divided by 2^53 give a double in [0, 1).
		// Equal inputs always give equal outputs, which is what lets effects be recomputed every
		// frame without stored state.
		long x = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL
				^ c * 0x165667B19E3779F1L;
		x ^= x >>> 33;
		x *= 0xFF51AFD7ED558CCDL;
		x ^= x >>> 33;
		x *= 0xC4CEB9FE1A85EC55L;
		x ^= x >>> 33;
		return (x >>> 11) / (double) (1L << 53);
	}

	/** Aleatoriedade determinística: a mesma semente dá a mesma sequência. */
	static final class Sorte {
		final long s;
		/**
		 * Counts calls; each next() hashes (s, i) and then increments i, so the k-th value depends
		 * only on the seed and k. Builders create a new Sorte per particle per frame, so particle
		 * j redraws the same numbers every frame and motion comes only from t added afterwards.
		 */
		int i;
		Sorte(long s) { this.s = s; }
		double next() { return h(s, i++, 0x5A17); }
	}

	// =========================================================
	// A fita
	// =========================================================

	@FunctionalInterface
	interface Curva {
		/**
		 * Writes the curve point for parameter u into o; fita calls it with u from 0 to 1 in SEG
		 * steps.
		 */
		void em(double u, double[] o);
	}

	/**
	 * Width of the ribbon at parameter u; fita scales it by 2.2 for the strip and uses it to size
	 * the travelling glow.
	 */
	@FunctionalInterface
	interface Largura {
		double em(double u);
	}

	/**
	 * A and B hold the start and end of the current ribbon segment inside fita; COR is the shared
	 * output buffer for luz used by sprite, anel, risco and the fita glow.
	 */
	private static final double[] A = new double[3];
	private static final double[] B = new double[3];
	private static final double[] T3 = new double[3];
	private static final float[] COR = new float[3];

	/** Quadro reaproveitado pelas curvas de {@link #auras}. */
	private static final AmDragaoCalc.Quadro QQ = new AmDragaoCalc.Quadro();

	/** Segmentos por fita. */
	static final int SEG = 34;

	/**
	 * Per-frame entry point; resets the particle counters, derives shared time factors, and runs
	 * each builder only inside its scene window and when its config flag and audit bit allow it.
	 */
	static void desenhar(AmDragao.Quadro q) {
		camadas();
		particulas = 0;
		// Negative config values become 0, which pedir treats as no limit.
		teto = Math.max(0, q.cfg.teto());
		pedidos = 0;
		AmDragaoCalc M = q.M;
		AmDragaoCalc.Tempos T = M.T;
		double t = q.t;
		boolean red = q.reduzido;
		// Bits de auditDesligar: 8 desliga as fitas, 0x10 os efeitos, 0x20 os eventos.
		boolean fitas = q.cfg.fitas() && (AmDragao.auditDesligar & 8) == 0;
		boolean fx = q.cfg.fx() && (AmDragao.auditDesligar & 0x10) == 0;
		// Fraction of the vanish phase: 0 before CRAVA, then linear up to 1 at SOME. For example,
		// CRAVA 40, SOME 42 and t 41 give 0.5; at 0.999 the body effects stop.
		double fora = t >= T.CRAVA ? AmDragaoCalc.clamp((t - T.CRAVA) / (T.SOME - T.CRAVA), 0, 1) : 0;
		double[] Mw = new double[3];
		// Crowd position relative to the camera, computed once and shared by the builders that
		// anchor to the crowd.
		AmDragao.rel(q, AmDragaoCalc.MULTIDAO[0], AmDragaoCalc.MULTIDAO[1], AmDragaoCalc.MULTIDAO[2], Mw);
		// The window stays open 0.45 past MORDE so the fade-out inside trancado (0.42 after MORDE)
		// can finish.
		if (fitas && t >= T.TRANCA && t < T.MORDE + 0.45) trancado(q, Mw, red);
		if (fx && t >= T.TRANCA && t < T.ROMPE + 0.4) chaoAceso(q, Mw);
		boolean visivel = t >= T.ROMPE - 0.02 && fora < 0.999;
		// Fase do último aperto em curso; -1 quando nenhum.
		double pulsoU = -1;
		// Each squeeze time tk opens a window from tk - 0.42 to tk + 0.126 where x runs from 0 to
		// 1.3; for tk 20 and t 19.79, x = 0.21 / 0.42 = 0.5. When windows overlap, the later
		// squeeze in the array wins.
		for (double tk : M.apertos) {
			double x = (t - (tk - 0.42)) / 0.42;
			if (x >= 0 && x < 1.3) pulsoU = x;
		}
		// Reads elements 0 and 11, so apertos must hold at least 12 entries.
		boolean emJanela = t >= M.apertos[0] - 0.5 && t < M.apertos[11] + 0.3;
		if (visivel) {
			if (fitas) {
				auras(q, red, emJanela, pulsoU);
				raiz(q, Mw, red, emJanela, pulsoU);
			}
			if (fx) fagulhas(q, red);
		}
		// Events are drawn whether or not the body is visible, since they are driven by the event
		// list and not by visivel.
		if (fx && (AmDragao.auditDesligar & 0x20) == 0) eventos(q, Mw, red);
		if (fx) velocidade(q, red);
		if (q.pol && fx) polimento(q, Mw, red);
	}

	/**
	 * Percorre uma curva com largura variável na cor dada.
	 * {@code no} (0..1) acende um ponto andando pela curva; negativo desliga.
	 */
	static void fita(Curva f, Largura w, double[] corHdr, double alfa, double no) {
		// Nearly invisible ribbons are skipped before any color work or curve evaluation.
		if (alfa <= 0.004) return;
		// A fresh array is used instead of COR because the glow inside the loop calls luz with
		// COR, which would otherwise overwrite the ribbon color mid-ribbon.
		float[] c = luz(corHdr[0], corHdr[1], corHdr[2], new float[3]);

		f.em(0, A);
		for (int s = 1; s <= SEG; s++) {
			double u = s / (double) SEG;
			double um = (s - 0.5) / SEG;
			f.em(u, B);

			double wa = w.em((s - 1) / (double) SEG);
			double wb = w.em(u);
			L_FITA.faixa((float) A[0], (float) A[1], (float) A[2], (float) B[0], (float) B[1], (float) B[2],
					(float) (wa * 2.2), (float) (wb * 2.2),
					0.4f, 0.6f, c[0], c[1], c[2], (float) Math.min(1, alfa));

			if (no >= 0) {
				// Gaussian of the distance from the segment midpoint to no, with width 0.035:
				// 0.035 away gives about 0.37, and beyond about 0.061 it falls under 0.05 and no
				// glow is drawn. The glow sits at the segment end B and counts in particulas but
				// not in pedir.
				double k = Math.exp(-Math.pow((um - no) / 0.035, 2));
				if (k > 0.05) {
					float[] cn = luz(2.6 * k, 1.7 * k, 0.6 * k, COR);
					L_BRILHO.sprite((float) B[0], (float) B[1], (float) B[2], (float) (wb * 1.6 + 0.3),
							cn[0], cn[1], cn[2], (float) Math.min(1, alfa + 0.4));
					particulas++;
				}
			}
			// B becomes the next segment's start; without this copy every segment would start at u
			// = 0.
			A[0] = B[0];
			A[1] = B[1];
			A[2] = B[2];
		}
	}

	/** Sprite aditivo, para faísca, poeira e clarão. */
	static void sprite(double x, double y, double z, double tam, double r, double g, double b, double a) {
		// Skips sprites too faint or too small to matter; the size passed on is half of tam.
		if (a <= 0.004 || tam <= 0.01) return;
		float[] c = luz(r, g, b, COR);
		L_BRILHO.sprite((float) x, (float) y, (float) z, (float) (tam * 0.5),
				c[0], c[1], c[2], (float) Math.min(1, a));
		particulas++;
	}

	// =========================================================
	// Fitas presas à cabeça do Rei
	// =========================================================

	static void trancado(AmDragao.Quadro q, double[] Mw, boolean red) {
		// Skips the ribbons while the king is hidden or when the head bone index is outside either
		// the matrix or the bone array.
		if (!AmMundoRei.visivel) return;
		int iCab = AmMundoRei.iCabeca;
		if (iCab < 0 || AmMundoRei.mats.length <= iCab || AmMundoRei.ossos.length <= iCab) return;
		AmDragaoCalc.Tempos T = q.M.T;
		double t = q.t;
		// Fade-in over 0.30 after TRANCA multiplied by a fade-out over 0.42 after MORDE, used as
		// the ribbon alpha.
		double k = AmDragaoCalc.ss((t - T.TRANCA) / 0.30) * (1.0 - AmDragaoCalc.ss((t - T.MORDE) / 0.42));
		double desce = AmMundo.eout((t - T.TRANCA) / 0.42);
		// Level 2 and above uses three head holes, otherwise two, so FUROS and FUROS_DIR must have
		// at least nF entries.
		int nF = q.nivel >= 2 ? 3 : 2;
		GeoBone cab = AmMundoRei.ossos[iCab];

		for (int i = 0; i < nF; i++) {
			double[] P0 = ossoRel(q, cab, iCab, AmDragaoCalc.FUROS[i]);
			double[] d0 = ossoDir(iCab, AmDragaoCalc.FUROS_DIR[i]);
			// Control point a is 50 units out along the hole direction and b is 46 above the
			// crowd, so each ribbon leaves the head outward and drops onto the crowd at Mw.
			double[] a = {P0[0] + d0[0] * 50, P0[1] + d0[1] * 50, P0[2] + d0[2] * 50};
			double[] b = {Mw[0], Mw[1] + 46, Mw[2]};
			// Copied into an effectively final local so the lambdas can use it.
			int ii = i;
			fita((u, o) -> {
				// Bézier cúbica do furo até a multidão, revelada por "desce".
				double w = u * desce;
				// desce scales u, so while desce is below 1 the ribbon only reaches part of the
				// way toward the crowd.
				double W_ = 1 - w;
				for (int c = 0; c < 3; c++)
					o[c] = W_ * W_ * W_ * P0[c] + 3 * W_ * W_ * w * a[c]
							+ 3 * W_ * w * w * b[c] + w * w * w * Mw[c];
				// Espiral em volta do caminho.
				double ang = ii * 2.094 + w * 8.0 - t * 6.0;
				// The radius is zero at both ends (sin 0 and sin π), so the spiral never moves the
				// anchored endpoints. The three ribbons are offset by about a third of a turn and
				// rotate at 6 rad/s.
				double rr = 5.0 * Math.sin(Math.PI * Math.min(1, w));
				o[0] += Math.cos(ang) * rr;
				o[2] += Math.sin(ang) * rr;
			}, u -> 1.15 * (1 - 0.4 * u) * (nF == 3 && ii == 2 ? 1.25 : 1), OURO, k, -1);
		}
	}

	/** Ponto {@code p} (em unidades de modelo) do osso, relativo à câmera. */
	static double[] ossoRel(AmDragao.Quadro q, GeoBone b, int i, double[] p) {
		// Bone pivot plus the offset p, divided by 16 before the bone matrix, then mapped by
		// AmMundoRei.mundo and shifted by the camera position.
		Vector3f v = new Vector3f((float) ((b.getPivotX() + p[0]) / 16.0),
				(float) ((b.getPivotY() + p[1]) / 16.0),
				(float) ((b.getPivotZ() + p[2]) / 16.0));
		AmMundoRei.mats[i].transformPosition(v);
		double[] o = new double[3];
		AmMundoRei.mundo(v.x, v.y, v.z, o, 0);
		o[0] -= q.camX;
		o[1] -= q.camY;
		o[2] -= q.camZ;
		return o;
	}

	/** Direção {@code d} do osso no mundo, normalizada. */
	static double[] ossoDir(int i, double[] d) {
		Vector3f v = new Vector3f((float) d[0], (float) d[1], (float) d[2]);
		// JOML's transformDirection ignores translation, so only the bone's rotation and scale
		// apply before the PX/PY/PZ rows map the result.
		AmMundoRei.mats[i].transformDirection(v);
		double x = AmMundoRei.PX[0] * v.x + AmMundoRei.PX[1] * v.y + AmMundoRei.PX[2] * v.z;
		double y = AmMundoRei.PY[0] * v.x + AmMundoRei.PY[1] * v.y + AmMundoRei.PY[2] * v.z;
		double z = AmMundoRei.PZ[0] * v.x + AmMundoRei.PZ[1] * v.y + AmMundoRei.PZ[2] * v.z;
		// The tiny addend keeps a zero-length direction from dividing by zero; such a direction
		// comes back as a zero vector.
		double l = Math.sqrt(x * x + y * y + z * z) + 1e-12;
		return new double[] {x / l, y / l, z / l};
	}

	/** O chão em volta da multidão acende entre {@code TRANCA} e {@code ROMPE}. */
	static void chaoAceso(AmDragao.Quadro q, double[] Mw) {
		AmDragaoCalc.Tempos T = q.M.T;
		double t = q.t;
		// Rises over 0.42 after TRANCA and falls over 0.30 starting 0.1 after ROMPE; the central
		// glow grows from 18 to 40 as it rises.
		double kL = AmDragaoCalc.ss((t - T.TRANCA) / 0.42)
				* (1.0 - AmDragaoCalc.ss((t - T.ROMPE - 0.1) / 0.30));
		if (kL <= 0.01) return;
		double y0 = Mw[1];
		sprite(Mw[0], y0 + 1.6, Mw[2], 18 + 22 * kL, 1.9 * kL, 1.1 * kL, 0.3 * kL, 0.72);
		// Brasas girando e fechando para o centro.
		int n = pedir((28));
		for (int j = 0; j < n; j++) {
			Sorte R = new Sorte((3434) + j);
			// Each ember's phase advances 1.7 cycles per second from its own random offset; r0
			// shrinks from 28 to 0 over a cycle and then jumps back out. A fractional phase of
			// 0.25 gives r0 = 21.
			double ph = t * 1.7 + R.next();
			double r0 = 28 * (1 - (ph - Math.floor(ph)));
			double a = R.next() * 6.283 + t * 1.5;
			sprite(Mw[0] + Math.cos(a) * r0, y0 + 0.8 + R.next() * 4.0,
					Mw[2] + Math.sin(a) * r0, 1.2,
					2.2 * kL, 1.3 * kL, 0.35 * kL, 0.9);
		}
	}

	// =========================================================
	// Auras em espiral sobre o corpo
	// =========================================================

	/**
	 * Cada aura é um fio em espiral sobre a casca do corpo, com raio seguindo
	 * a escala da seção e afinando para o rabo. O fio 0 é o do jogador.
	 */
	static void auras(AmDragao.Quadro q, boolean red, boolean emJanela, double pulsoU) {
		AmDragaoCalc M = q.M;
		double t = q.t;
		double comido = M.comido(t);
		double corpo = M.corpo;
		int nAuras = q.nivel >= 3 ? 9 : q.nivel == 2 ? 6 : 3;
		if (red) nAuras = Math.min(nAuras, 3);
		// +1 fio para o próprio jogador.
		for (int j = 0; j < nAuras + 1; j++) {
			// Thread 0 is the player's cyan line, drawn wider (×1.7) and fully opaque; the others
			// use the palette mixed 25% gold and 62% alpha.
			boolean eu = j == 0;
			double[] c = eu ? EU_COR : aura(j, 0.25, 0.75);
			Sorte R = new Sorte((61818) + j);
			double fase = R.next() * 6.283;
			// Alterna o sentido da espiral.
			double sentido = (j % 2 == 1) ? 1 : -1;
			// Pitch, radius and phase come from the per-thread seed, so each thread keeps the same
			// shape across frames.
			double passoH = 74 + R.next() * 30;
			double raio = 7.5 + R.next() * 2.5;
			fita((u, o) -> {
				// For comido between 0 and corpo the thread runs from the eaten point to the tail:
				// corpo 200 and comido 50 give d from 50 to 200.
				double d = comido + u * Math.min(corpo, corpo - comido);
				// Fills the shared QQ with the body frame at d; it is read at once, before the
				// next curve point overwrites it.
				M.quadro(q.E, d, QQ);
				double gs = Math.max(0.05, M.escalaSecao(q.E, d));
				double tp = (1 - 0.72 * u) * gs;
				// One full turn every passoH units along the body, shifted by t at 2.2 rad/s;
				// sentido flips the winding for odd and even threads.
				double a = fase + sentido * (d / passoH * 6.283 - t * 2.2);
				double rx = raio * tp;
				double ca = Math.cos(a), sa = Math.sin(a);
				// Circle in the plane of the frame axes R and C around the spine point P, radius
				// tapering to 28% at the tail.
				AmDragao.rel(q,
						QQ.P[0] + (QQ.R[0] * ca + QQ.C[0] * sa) * rx,
						QQ.P[1] + (QQ.R[1] * ca + QQ.C[1] * sa) * rx,
						QQ.P[2] + (QQ.R[2] * ca + QQ.C[2] * sa) * rx,
						o);
			}, u -> (eu ? 1.7 : 1.0) * (1 - 0.55 * u), c, eu ? 1.0 : 0.62,
					emJanela && eu ? 1 - AmDragaoCalc.clamp(pulsoU, 0, 1) : -1);
		}
	}

	// =========================================================
	// Raízes
	// =========================================================

	/** Três raízes torcidas do chão até o rabo, e fibrilas do chão até o peito. */
	static void raiz(AmDragao.Quadro q, double[] Mw, boolean red, boolean emJanela, double pulsoU) {
		AmDragaoCalc M = q.M;
		AmDragaoCalc.Tempos T = M.T;
		double t = q.t;
		// Starts at the fixed time 30.8 rather than a Tempos mark, and fades out over 1.2 starting
		// 0.2 after CRAVA.
		double kR = AmDragaoCalc.ss((t - 30.8) / 0.4) * (1.0 - AmDragaoCalc.ss((t - T.CRAVA - 0.2) / 1.2));
		if (kR <= 0.01) return;

		double[] cauda = new double[3];
		AmDragaoCalc.naEspinha(q.E, M.corpo, cauda);
		double[] tw = new double[3];
		AmDragao.rel(q, cauda[0], cauda[1], cauda[2], tw);
		double[] base = {Mw[0], Mw[1] + 0.5, Mw[2]};

		// Com o rabo baixo, as raízes sobem só um pouco acima da base.
		boolean altoCauda = cauda[1] > 2.0;
		// A tail at height 2.0 or below replaces the target with a point 8 above the base.
		double[] alto = altoCauda ? tw :
				new double[] {base[0], base[1] + 8, base[2]};
		// Only when the roots climb more than 40 do they get an extra arch of 26 × 0.2 = 5.2 at
		// mid-length.
		double sobe = alto[1] - base[1] > 40 ? 0.2 : 0;
		for (int j = 0; j < 3; j++) {
			double a0 = j * 2.094;
			fita((u, o) -> {
				o[0] = base[0] + (alto[0] - base[0]) * u;
				o[1] = base[1] + (alto[1] - base[1]) * u + 26 * Math.sin(Math.PI * u) * sobe;
				o[2] = base[2] + (alto[2] - base[2]) * u;
				// Cada raiz enrola em torno do seu eixo.
				double ang = a0 + u * 9.0 - t * 5.0;
				double rr = 3.2 * Math.sin(Math.PI * Math.min(1, u * 1.05));
				o[0] += Math.cos(ang) * rr;
				o[2] += Math.sin(ang) * rr;
			}, u -> 1.9, OURO, 0.95 * kR, emJanela ? AmDragaoCalc.clamp(pulsoU * 1.05, 0, 1) : -1);
		}

		// Fibrilas: do chão (a 0, do jogador) até um ponto acima da base.
		int nL = red ? 6 : (q.nivel >= 3 ? 14 : q.nivel == 2 ? 9 : 5);
		// All fibrils converge on one point 14 above the base; thread 0 starts at the player's
		// position from euRel.
		double[] P1 = {base[0], base[1] + 14, base[2]};
		double[] eu = euRel(q);
		for (int j = 0; j < nL + 1; j++) {
			boolean ehEu = j == 0;
			Sorte R = new Sorte((2737) + j);
			double a = R.next() * 6.283;
			double r0 = 7 + R.next() * 15;
			double[] P0 = (ehEu && eu != null) ? eu :
					new double[] {base[0] + Math.cos(a) * r0, Mw[1] + 1.3, base[2] + Math.sin(a) * r0 * 0.85};
			double[] cor = ehEu ? EU_COR : aura(j, 0.4, 0.6);
			fita((u, o) -> {
				o[0] = P0[0] + (P1[0] - P0[0]) * u;
				// The arch 7·sin(πu)·(1−u) peaks before mid-length: 4.04 at u = 1/3 against 3.5 at
				// u = 0.5.
				o[1] = P0[1] + (P1[1] - P0[1]) * u + 7 * Math.sin(Math.PI * u) * (1 - u);
				o[2] = P0[2] + (P1[2] - P0[2]) * u;
			}, u -> (ehEu ? 0.95 : 0.55) * 1, cor, (ehEu ? 1.0 : 0.7) * kR, emJanela ? AmDragaoCalc.clamp(pulsoU * 1.3, 0, 1) : -1);
		}
		// Ground glow under the roots, sized and colored by the same fade kR.
		sprite(base[0], base[1] + 0.4, base[2], 30 * kR, 1.2 * kR, 0.72 * kR, 0.2 * kR, 0.6);
	}

	/**
	 * Posição do próprio jogador relativa à câmera: o corpo marcado como meu
	 * na multidão, senão o jogador local se estiver perto da multidão, senão
	 * a posição do herói.
	 */
	static double[] euRel(AmDragao.Quadro q) {
		try {
			// The first body flagged eu and not oc wins, raised 1.4 to chest height.
			for (AmMultidao.Corpo c : AmMultidao.LISTA) {
				if (c.eu && !c.oc) return new double[] {
						c.desenho[0] - q.camX,
						c.desenho[1] + 1.4 - q.camY,
						c.desenho[2] - q.camZ};
			}
			// Otherwise it takes the client player's position from the calls below, maps it with
			// AmCliente.show and compares it horizontally with MULTIDAO; within 90 units the
			// unmapped position is used, raised 1.4.
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91074_ != null && !mc.f_91074_.m_5833_()) {
				Vec3 w = mc.f_91074_.m_20318_(mc.m_91296_());
				double[] s = AmCliente.show(w.f_82479_, w.f_82480_, w.f_82481_);
				if (Math.hypot(s[0] - AmDragaoCalc.MULTIDAO[0], s[2] - AmDragaoCalc.MULTIDAO[2]) < 90)
					return new double[] {w.f_82479_ - q.camX, w.f_82480_ + 1.4 - q.camY, w.f_82481_ - q.camZ};
			}
		} catch (RuntimeException | LinkageError ignore) { /* cai no herói */ }
		// Fallback at fixed height 1.6 above the hero's x and z, also used when any of the lookups
		// above throws.
		double[] h = q.D.heroi;
		double[] o = new double[3];
		AmDragao.rel(q, h[0], 1.6, h[2], o);
		return o;
	}

	// =========================================================
	// Faíscas do corpo
	// =========================================================

	/** Faíscas que nascem ao longo do corpo ainda não comido e sobem. */
	static void fagulhas(AmDragao.Quadro q, boolean red) {
		AmDragaoCalc M = q.M;
		double t = q.t;
		double comido = M.comido(t);
		// Requests 84 sparks, or 36 in reduced mode; sparks skipped below still use up their
		// budget.
		int n = pedir((red ? 36 : 84));
		double[] p = new double[3];
		double[] w = new double[3];
		for (int j = 0; j < n; j++) {
			Sorte R = new Sorte((4009) + j);
			double per = (0.6 + R.next() * 0.5);
			// The integer part of x0 numbers the spark's cycle and the fraction is its phase:
			// period 0.8, t 10 and offset 0.3 give x0 12.8, cycle 12, phase 0.8.
			double x0 = t / per + R.next();
			double ph = x0 - Math.floor(x0);
			long lote = (long) Math.floor(x0);
			// Ponto do corpo sorteado por ciclo.
			double d = h(lote, j, 0) * M.corpo;
			// Each new cycle hashes a new body position; spots already eaten or sections thinner
			// than 0.5 produce nothing that cycle.
			if (d < comido || M.escalaSecao(q.E, d) < 0.5) continue;
			AmDragaoCalc.naEspinha(q.E, d, p);
			double dx = h(lote, j, 1) - 0.5, dy = h(lote, j, 2) - 0.5, dz = h(lote, j, 3) - 0.5;
			// Scatter grows with phase and narrows toward the tail to 35%; brightness falls with
			// (1−ph)² while the spark rises 3 units per cycle.
			double ra = (8 + ph * 11) * (1 - 0.65 * d / M.corpo);
			double a = (1 - ph) * (1 - ph);
			AmDragao.rel(q, p[0] + dx * ra * 2, p[1] + dy * ra * 2 + ph * 3,
					p[2] + dz * ra * 2, w);
			sprite(w[0], w[1], w[2], 1.25 * (1 - 0.5 * ph), 2.2 * a, 1.3 * a, 0.4 * a, 1);
		}
	}

	// =========================================================
	// Eventos
	// =========================================================

	/** Anel plano no ponto {@code P}, perpendicular à normal {@code n}. */
	static void anel(double[] P, double[] n, double r, double a, double cr, double cg, double cb) {
		if (a <= 0.004 || r <= 0.05) return;
		// A zero normal gives no plane, so the ring is dropped.
		double nl = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (nl < 1e-6) return;
		double nx = n[0] / nl;
		double ny = n[1] / nl;
		double nz = n[2] / nl;
		// Eixo u perpendicular à normal; v = n x u.
		double ux = Math.abs(ny) < 0.9 ? -nz : 1;
		double uy = 0;
		double uz = Math.abs(ny) < 0.9 ? nx : 0;
		double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
		ux /= ul;
		uy /= ul;
		uz /= ul;
		double vx = ny * uz - nz * uy;
		double vy = nz * ux - nx * uz;
		double vz = nx * uy - ny * ux;
		float[] c = luz(cr, cg, cb, COR);
		// The same value is passed for both half extents with UVs 0 to 1, so the ring texture
		// spans r / 0.9 along u and v.
		float h = (float) (r / 0.9);
		L_ONDA.quad((float) P[0], (float) P[1], (float) P[2], (float) ux, (float) uy, (float) uz,
				(float) vx, (float) vy, (float) vz, h, h, 0f, 0f, 1f, 1f,
				c[0], c[1], c[2], (float) Math.min(1, a));
		particulas++;
	}

	/**
	 * Draws one burst per active event of each kind, driven by the event's age (idade) and, for
	 * some kinds, its progress u().
	 */
	static void eventos(AmDragao.Quadro q, double[] Mw, boolean red) {
		AmDragaoCalc M = q.M;
		double t = q.t;
		AmDragaoCalc.Cabeca c = q.c;
		double[] cam = {0, 0, 0};
		double[] w = new double[3];
		double[] f = new double[3];

		// --- APERTO: anel horizontal e faíscas da coroa de chamas ---
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_aperto", 0.0)) {
			double idade = ev.idade();
			// Ring radius grows from 26 to 100 above the point K while its alpha falls with
			// (1−x)².
			double x = AmMundo.eout(idade / 0.5);
			double a = (1 - x) * (1 - x);
			double[] K = q.E.K;
			AmDragao.rel(q, K[0], K[1] + 28, K[2] + 3, w);
			anel(w, new double[] {0, 1, 0},
					26 + 74 * x, 0.8 * a, 2.2, 1.30, 0.36);
			// Chama da coroa correspondente ao aperto i.
			int i = (int) ev.e().num("i", 0.0);
			double[] P = new double[3];
			// Squeeze i lights crown flame 11 − i; if that bone is not found, the sparks and flash
			// are skipped, and they stop after age 0.5.
			if (idade < 0.5 && AmMundoRei.osso("coroa_chama_" + (11 - i), P)) {
				P[0] -= q.camX;
				P[1] -= q.camY;
				P[2] -= q.camZ;
				int nS = pedir((red ? 8 : 18));
				double ax = 1 - idade / 0.5;
				for (int j = 0; j < nS; j++) {
					// The seed includes i, so each crown flame gets its own spark pattern.
					Sorte R = new Sorte(3082L + i * 37L + j);
					double dx = R.next() - 0.5, dy = 0.3 + R.next(), dz = R.next() - 0.5;
					double dl = Math.sqrt(dx * dx + dy * dy + dz * dz), vv = 18 + R.next() * 26;
					// Sparks fly along their unit direction at 18 to 44 units per age unit and
					// drop by 12·idade².
					sprite(P[0] + dx / dl * vv * idade, P[1] + dy / dl * vv * idade - 12 * idade * idade,
							P[2] + dz / dl * vv * idade, 1.5 * (1 - idade), 2.4 * ax, 1.4 * ax, 0.36 * ax, 1);
				}
				// Central flash whose size reaches 0 at age 0.556 and brightness at 0.5.
				double k2 = Math.max(0, 1 - idade * 2);
				sprite(P[0], P[1], P[2], 16 * Math.max(0, 1 - idade * 1.8), 2.2 * k2, 1.2 * k2, 0.28 * k2, 0.8);
			}
		}

		// --- MORDIDA: onda de choque + chuva de brasas ---
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_mordida", 0.0)) {
			double idade = ev.idade();
			double u = ev.u();
			// Bite point 15 units, scaled by M.k, along the head's forward axis.
			AmDragao.rel(q, c.P[0] + c.F[0] * M.k * 15, c.P[1] + c.F[1] * M.k * 15,
					c.P[2] + c.F[2] * M.k * 15, w);
			int nn = pedir((red ? 16 : 34));
			for (int j = 0; j < nn; j++) {
				Sorte R = new Sorte((45438) + j);
				double dx = R.next() - 0.5, dy = R.next() - 0.3, dz = R.next() - 0.5;
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9, vv = 10 + R.next() * 26;
				// Each ember lives 0.5 to 1.1 age units; expired ones are skipped but were already
				// counted by pedir.
				double a = AmDragaoCalc.clamp(1 - idade / (0.5 + R.next() * 0.6), 0, 1);
				if (a <= 0) continue;
				sprite(w[0] + dx / dl * vv * idade, w[1] + dy / dl * vv * idade, w[2] + dz / dl * vv * idade,
						1.6 * a + 0.3, 2.3 * a, 1.35 * a, 0.36 * a, 1);
			}
			// With w camera-relative, −w points from the ring center to the camera, so the shock
			// ring faces the viewer as it grows from 8 to 48.
			anel(w, new double[] {-w[0], -w[1], -w[2]}, 8 + 40 * AmMundo.eout(u),
					0.42 * (1 - u) * (1 - u), 2.2, 1.30, 0.36);
		}

		// --- RUGE: quatro anéis andando para a frente + riscos ---
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_ruge", 0.0)) {
			double idade = ev.idade();
			AmDragao.rel(q, c.P[0] + c.F[0] * 30, c.P[1] + c.F[1] * 30, c.P[2] + c.F[2] * 30, w);
			// f serves as both the rings' travel direction and their normal.
			AmDragao.dir(c.F[0], c.F[1], c.F[2], f);
			for (int k = 0; k < 4; k++) {
				if (idade < k * 0.31) continue;
				// Rings start 0.31 apart and repeat every 1.24, so after all four have started one
				// launches every 0.31. At age 1.0, ring 2 has tt ≈ 0.306: 15.9 units ahead with
				// radius 21.1.
				double tt = ((idade - k * 0.31) % 1.24) / 1.24;
				anel(new double[] {w[0] + f[0] * tt * 52, w[1] + f[1] * tt * 52, w[2] + f[2] * tt * 52},
						f, 7 + tt * 46, 0.55 * (1 - tt) * (1 - tt), 2.2, 1.30, 0.36);
			}
			// Riscos saindo da boca na direção da cabeça, com dispersão.
			int nr = pedir(22);
			for (int j = 0; j < nr; j++) {
				Sorte R = new Sorte((266) + j);
				double per = (0.5 + R.next() * 0.3);
				double x0 = idade / per + R.next();
				double ph = x0 - Math.floor(x0);
				// Adds ±0.35 jitter to the forward direction and renormalizes; each streak travels
				// 55 units per cycle with length 7 × 0.8 = 5.6.
				double dx = (R.next() - 0.5) * 0.7 + f[0], dy = (R.next() - 0.5) * 0.7 + f[1],
						dz = (R.next() - 0.5) * 0.7 + f[2];
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
				dx /= dl; dy /= dl; dz /= dl;
				double a = 1 - ph;
				risco(w[0] + dx * 55 * ph, w[1] + dy * 55 * ph, w[2] + dz * 55 * ph,
						dx, dy, dz, 7, 0.8, 2.0 * a, 1.15 * a, 0.30 * a);
			}
		}

		// --- ROMPE: faíscas subindo da multidão ---
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_rompe", 0.0)) {
			double idade = ev.idade();
			int nn = pedir((red ? 22 : 54));
			for (int j = 0; j < nn; j++) {
				Sorte R = new Sorte((224) + j);
				// The ring of sparks widens to 8–30 units while height follows idade·(2−idade),
				// which peaks at age 1.
				double a0 = R.next() * 6.283, rr = (8 + R.next() * 22) * AmMundo.eout(idade / 0.6);
				double a = AmDragaoCalc.clamp(1 - idade / (0.4 + R.next() * 0.5), 0, 1);
				if (a <= 0) continue;
				sprite(Mw[0] + Math.cos(a0) * rr, Mw[1] + 1 + (6 + R.next() * 30) * idade * (2 - idade),
						Mw[2] + Math.sin(a0) * rr, 1.5 * a + 0.3, 2.3 * a, 1.35 * a, 0.34 * a, 1);
			}
		}

		// --- CRAVA: explosão de faíscas e anel no ponto final do Rei ---
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_crava", 0.0)) {
			double idade = ev.idade();
			double u = ev.u();
			// Burst centered 40 above the king's end point; the facing ring grows from 20 to 170.
			AmDragao.rel(q, AmDragaoCalc.REI_FIM[0], AmDragaoCalc.REI_FIM[1] + 40, AmDragaoCalc.REI_FIM[2], w);
			int nn = pedir((red ? 24 : 60));
			for (int j = 0; j < nn; j++) {
				Sorte R = new Sorte((51966) + j);
				double dx = R.next() - 0.5, dy = R.next() - 0.5, dz = R.next() - 0.5;
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9, vv = 30 + R.next() * 80;
				double a = AmDragaoCalc.clamp(1 - idade / (0.7 + R.next() * 0.8), 0, 1);
				if (a <= 0) continue;
				sprite(w[0] + dx / dl * vv * idade, w[1] + dy / dl * vv * idade, w[2] + dz / dl * vv * idade,
						2.2 * a + 0.6, 2.4 * a, 1.45 * a, 0.4 * a, 1);
			}
			anel(w, new double[] {-w[0], -w[1], -w[2]}, 20 + 150 * AmMundo.eout(u),
					0.7 * (1 - u) * (1 - u), 2.2, 1.30, 0.36);
		}
	}

	/**
	 * Risco centrado em (x, y, z) ao longo da direção (dx, dy, dz), com
	 * comprimento {@code larg * fator}.
	 */
	static void risco(double x, double y, double z, double dx, double dy, double dz,
	                  double fator, double larg,
	                  double r, double g, double b) {
		float[] c = luz(r, g, b, COR);
		// Half length, so the streak spans larg·fator centered on (x, y, z); its width tapers from
		// larg to 0.6·larg and the fade is carried by the color, alpha being 1.
		double L = larg * fator * 0.5;
		L_RISCO.faixa((float) (x + dx * L), (float) (y + dy * L), (float) (z + dz * L),
				(float) (x - dx * L), (float) (y - dy * L), (float) (z - dz * L),
				(float) larg, (float) larg * 0.6f, 0f, 1f, c[0], c[1], c[2], 1f);
		particulas++;
	}

	// =========================================================
	// Velocidade
	// =========================================================

	/** Riscos passando em volta da câmera durante o arrasto e o bote. */
	static void velocidade(AmDragao.Quadro q, boolean red) {
		AmDragaoCalc.Tempos T = q.M.T;
		double t = q.t;
		double kV = 0;
		// Drag window with 0.3 ramps at both ends; in the strike window intensity starts at half
		// and rises to full after PINO.
		if (t >= T.ARRASTA && t < T.ENROLA)
			kV = AmDragaoCalc.ss((t - T.ARRASTA) / 0.3) * (1.0 - AmDragaoCalc.ss((t - (T.ENROLA - 0.3)) / 0.3));
		else if (t >= T.BOTE && t < T.CRAVA)
			kV = AmDragaoCalc.ss((t - T.BOTE) / 0.2) * (0.5 + 0.5 * AmDragaoCalc.ss((t - T.PINO) / 0.5));
		if (kV <= 0.02) return;

		Vector3f fr = ColheitaDraw.frente;
		double fx = fr.x(), fy = fr.y(), fz = fr.z();
		// Horizontal right axis perpendicular to the camera forward; the addend avoids dividing by
		// zero when looking straight up or down.
		double rl = Math.sqrt(fx * fx + fz * fz) + 1e-9;
		double rx = -fz / rl, rz = fx / rl;   // lateral (horizontal)
		double ux = fy * rz, uy = fz * rx - fx * rz, uz = -fy * rx; // cima = frente x lateral
		// Streak count scales with kV and is rounded, so a low intensity can request none.
		int nn = pedir(((int) Math.round((red ? 12 : 30) * kV)));
		for (int j = 0; j < nn; j++) {
			Sorte R = new Sorte((24301) + j);
			double per = (0.35 + R.next() * 0.20);
			double x0 = t / per + R.next();
			double ph = x0 - Math.floor(x0);
			double a0 = R.next() * 6.283;
			double rr = 12 + R.next() * 34;
			// Each streak starts 70 ahead along the view, passes the camera and ends 20 behind, on
			// a circle of radius 12 to 46 around the view axis.
			double k = 70 - ph * 90;     // passa e fica para trás
			double ca = Math.cos(a0) * rr, sa = Math.sin(a0) * rr;
			double px = fx * k + rx * ca + ux * sa;
			double py = fy * k + uy * sa;
			double pz = fz * k + rz * ca + uz * sa;
			// sin(π·ph) fades each streak in and out within its cycle.
			double a = Math.sin(Math.PI * ph) * kV;
			risco(px, py, pz, fx, fy, fz, 12, 0.7, 1.9 * a, 1.10 * a, 0.30 * a);
		}
	}

	// =========================================================
	// Polimento
	// =========================================================

	/** Cor da névoa escura. */
	static final float[] NUVEM = {0.23921569f, 0.18431373f, 0.32156864f};

	static double mix(double a, double b, double k) {
		return a + (b - a) * k;
	}

	/** Intensidade do brilho dos olhos ao longo da cena. */
	static double kOlho(AmDragao.Quadro q) {
		AmDragaoCalc.Tempos T = q.M.T;
		double t = q.t;
		// The steps run in order and later ones overwrite k: ramp 0.5→1 from ROMPE to MORDE, a
		// 1.35 spike for 0.15 after MORDE and then decay to 0.55, rise back toward 1 from RUGE −
		// 0.5, a spike at PINO followed by decay to 0.5, and a fade to 0 over 0.6 after CRAVA.
		if (t < T.ROMPE) return 0;
		double k = mix(0.5, 1.0, AmDragaoCalc.ss((t - T.ROMPE) / (T.MORDE - T.ROMPE)));
		if (t >= T.MORDE)
			k = t < T.MORDE + 0.15 ? 1.35 : mix(1.0, 0.55, AmDragaoCalc.ss((t - T.MORDE - 0.15) / 0.8));
		if (t >= T.RUGE - 0.5 && t < T.PINO + 0.1)
			k = Math.max(k, mix(0.55, 1.0, AmDragaoCalc.ss((t - (T.RUGE - 0.5)) / 0.5)));
		if (t >= T.PINO && t < T.PINO + 0.15)
			k = 1.35;
		else if (t >= T.PINO + 0.15)
			k = mix(1.0, 0.5, AmDragaoCalc.ss((t - T.PINO - 0.15) / 0.8));
		if (t >= T.CRAVA)
			k *= 1.0 - AmDragaoCalc.ss((t - T.CRAVA) / 0.6);
		return k;
	}

	/** Clarão dos eventos recentes de mordida, aperto e crava. */
	static double flare(AmDragao.Quadro q) {
		// Keeps the strongest of the decaying flashes: bites last 0.5 at full strength, squeezes
		// 0.3 at half, and crava 0.6 peaking at 1.2.
		double f = 0;
		try {
			for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_mordida", 0.0))
				if (ev.idade() < 0.5) f = Math.max(f, 1 - ev.idade() / 0.5);
			for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_aperto", 0.0))
				if (ev.idade() < 0.3) f = Math.max(f, 0.5 * (1 - ev.idade() / 0.3));
			for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_crava", 0.0))
				if (ev.idade() < 0.6) f = Math.max(f, 1.2 * (1 - ev.idade() / 0.6));
		} catch (RuntimeException | LinkageError ignore) { /* sem eventos: sem clarão */ }
		return f;
	}

	/** Ponto no espaço local da cabeça (lado, cima, frente), relativo à câmera. */
	static void pontoCabeca(AmDragao.Quadro q, double x, double y, double z, double[] o) {
		AmDragaoCalc.Cabeca c = q.c;
		double k = q.M.k;
		// x, y and z are scaled by M.k and laid along the head's R, C and F axes from the head
		// point P.
		AmDragao.rel(q,
				c.P[0] + k * (x * c.R[0] + y * c.C[0] + z * c.F[0]),
				c.P[1] + k * (x * c.R[1] + y * c.C[1] + z * c.F[1]),
				c.P[2] + k * (x * c.R[2] + y * c.C[2] + z * c.F[2]),
				o);
	}

	/** Sprite de névoa escura, sem soma aditiva. */
	static void nuvem(double x, double y, double z, double tam, double a) {
		// Same skip thresholds as sprite, but the color is the fixed NUVEM and only alpha varies.
		if (a <= 0.004 || tam <= 0.01) return;
		L_NUVEM.sprite((float) x, (float) y, (float) z, (float) (tam * 0.5),
				NUVEM[0], NUVEM[1], NUVEM[2], (float) Math.min(1, a));
		particulas++;
	}

	/**
	 * Scratch for the spine 0.05 earlier and for the wake frames; overwritten on every polimento
	 * call.
	 */
	private static final AmDragaoCalc.Espinha E_ANTES = new AmDragaoCalc.Espinha();
	private static final AmDragaoCalc.Quadro QV = new AmDragaoCalc.Quadro();

	static void polimento(AmDragao.Quadro q, double[] Mw, boolean red) {
		AmDragaoCalc M = q.M;
		AmDragaoCalc.Tempos T = M.T;
		double t = q.t;
		double k = M.k;
		double comido = M.comido(t);
		// Same vanish fraction as in desenhar, used here to fade the mouth glow.
		double fora = t >= T.CRAVA ? AmDragaoCalc.clamp((t - T.CRAVA) / (T.SOME - T.CRAVA), 0, 1) : 0;
		AmDragaoCalc.Cabeca c = q.c;
		double[] O = new double[3];
		double[] d3 = new double[3];
		double ko = kOlho(q);
		if (q.cabeca && ko > 0.01) {
			// Olhos.
			for (int lado = -1; lado <= 1; lado += 2) {
				// Eyes sit 2.8 to each side, 2.5 up and 10.9 forward in head units; each gets a
				// bright core and a wide halo.
				pontoCabeca(q, 2.8 * lado, 2.5, 10.9, O);
				sprite(O[0], O[1], O[2], 4.6 * (0.8 + 0.2 * ko), 2.4 * ko, 0.95 * ko, 0.18 * ko, 1);
				sprite(O[0], O[1], O[2], 16 * ko, 1.1 * ko, 0.24 * ko, 0.04 * ko, 0.55);
			}
			// Rastro dos olhos: velocidade da cabeça por diferença de 0.05 s.
			M.espinha(t - 0.05, E_ANTES);
			// The head position 0.05 earlier gives a finite-difference speed: moving 2 units gives
			// 40 units/s, above the 20 threshold, and a trail length of min(42, 5.6) = 5.6.
			AmDragaoCalc.Cabeca c1 = M.cabeca(t - 0.05, E_ANTES);
			double vx = (c.P[0] - c1.P[0]) / 0.05;
			double vy = (c.P[1] - c1.P[1]) / 0.05;
			double vz = (c.P[2] - c1.P[2]) / 0.05;
			double vv = Math.sqrt(vx * vx + vy * vy + vz * vz);
			if (vv > 20) {
				AmDragao.dir(vx / vv, vy / vv, vz / vv, d3);
				double L = Math.min(42, vv * 0.14);
				for (int lado = -1; lado <= 1; lado += 2) {
					pontoCabeca(q, 2.8 * lado, 2.5, 10.9, O);
					// Centered L/2 behind the eye with length 2.2 × L / 2.2 = L, so each trail
					// runs from the eye back L units against the motion.
					risco(O[0] - d3[0] * L / 2, O[1] - d3[1] * L / 2, O[2] - d3[2] * L / 2,
							d3[0], d3[1], d3[2], L / 2.2, 2.2,
							2.3 * ko * 0.95, 0.8 * ko * 0.95, 0.12 * ko * 0.95);
				}
			}
			// Brilho da boca e brasas saindo dela.
			double b = c.boca;
			// The mouth glow takes the strongest of opening × 0.8, roar × 1.1 and, between ROMPE
			// and MORDE, opening × 0.9, then fades with the vanish fraction.
			double ru = c.rugido;
			double kB = Math.max(Math.max(b * 0.8, ru * 1.1), t < T.MORDE && t >= T.ROMPE ? 0.9 * b : 0)
					* (1 - fora);
			if (kB > 0.02) {
				// The mouth point drops as the jaw opens; embers spawn only when the opening
				// exceeds 0.25.
				pontoCabeca(q, 0, -3 - 2.5 * b, 17, O);
				sprite(O[0], O[1], O[2], 10 + 12 * b, 1.9 * kB, 0.62 * kB, 0.12 * kB, 0.9);
				if (b > 0.25) {
					int nb = pedir((red ? 5 : 10));
					double[] Ff = new double[3];
					double[] Cc = new double[3];
					double[] Rr = new double[3];
					AmDragao.dir(c.F[0], c.F[1], c.F[2], Ff);
					AmDragao.dir(c.C[0], c.C[1], c.C[2], Cc);
					AmDragao.dir(c.R[0], c.R[1], c.R[2], Rr);
					for (int j = 0; j < nb; j++) {
						Sorte R = new Sorte((46320) + j);
						double per = (0.5 + R.next() * 0.3);
						double x0 = t / per + R.next();
						double ph = x0 - Math.floor(x0);
						double a = 1 - ph;
						// Embers move 4→26 forward and 2→8 up with jitter, and spread sideways
						// more as the phase grows.
						double fF = 4 + 22 * ph;
						double fC = 2 + 6 * ph + (R.next() - 0.5) * 4;
						double fR = (R.next() - 0.5) * 8 * ph;
						sprite(O[0] + Ff[0] * fF + Cc[0] * fC + Rr[0] * fR,
								O[1] + Ff[1] * fF + Cc[1] * fC + Rr[1] * fR,
								O[2] + Ff[2] * fF + Cc[2] * fC + Rr[2] * fR,
								0.9 + 0.6 * a, 2.0 * a * kB, 0.75 * a * kB, 0.14 * a * kB, 1);
					}
				}
			}
		}

		// Mordida (tipo 0) e crava (tipo 1): anéis, riscos e faíscas.
		for (int tipo = 0; tipo < 2; tipo++) {
			// Bites burst 15 forward of the head at scale 1; crava bursts 40 above the king's end
			// point at scale 1.6.
			boolean crava = tipo == 1;
			for (AmCliente.EvAtivo ev : AmCliente.eventos(crava ? "dg_crava" : "dg_mordida", 0.0)) {
				double idade = ev.idade();
				double esc = crava ? 1.6 : 1.0;
				double[] P0 = new double[3];
				if (crava)
					AmDragao.rel(q, AmDragaoCalc.REI_FIM[0], AmDragaoCalc.REI_FIM[1] + 40, AmDragaoCalc.REI_FIM[2], P0);
				else
					pontoCabeca(q, 0, 0, 15, P0);
				// Two delayed rings: a horizontal one starting at age 0.07 for 0.9, and one facing
				// the camera starting at 0.16 for 0.8.
				double u2 = AmDragaoCalc.clamp((idade - 0.07) / 0.9, 0, 1);
				double u3 = AmDragaoCalc.clamp((idade - 0.16) / 0.8, 0, 1);
				if (idade > 0.07 && u2 < 1)
					anel(P0, new double[] {0, 1, 0}, (12 + 64 * AmMundo.eout(u2)) * esc,
							0.5 * (1 - u2) * (1 - u2), 1.9, 0.85, 0.2);
				if (idade > 0.16 && u3 < 1)
					anel(P0, new double[] {-P0[0], -P0[1], -P0[2]}, (14 + 56 * AmMundo.eout(u3)) * esc,
							0.42 * (1 - u3) * (1 - u3), 1.6, 0.5, 0.1);

				// Detritos com arrasto e gravidade, desenhados como riscos na direção da velocidade.
				int nD = pedir((int) Math.round((red ? 17 : 34) * (crava ? 1.3 : 1.0)));
				for (int j = 0; j < nD; j++) {
					Sorte R = new Sorte((crava ? 57008 : 57009) + j);
					double vida = 0.6 + R.next() * 0.45;
					if (idade > vida) continue;
					double dx = R.next() - 0.5, dy = R.next() * 0.8 - 0.2, dz = R.next() - 0.5;
					double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
					dx /= dl; dy /= dl; dz /= dl;
					double v0 = (30 + R.next() * 45) * esc;
					double x = idade;
					// Speed decays as v0·e^(−2.2x), so distance is v0/2.2·(1 − e^(−2.2x)); v0 44
					// at x 0.5 gives about 13.3. The −15x² drop matches the −30x gravity term in
					// the velocity.
					double fr = Math.exp(-2.2 * x);
					double w = x / vida;
					double a = 1 - w;
					double s = v0 / 2.2 * (1 - fr);
					double px = P0[0] + dx * s;
					double py = P0[1] + dy * s - 15 * x * x;
					double pz = P0[2] + dz * s;
					double ux = dx * v0 * fr;
					double uy = dy * v0 * fr - 30 * x;
					double uz = dz * v0 * fr;
					double ul = Math.sqrt(ux * ux + uy * uy + uz * uz) + 1e-9;
					// Streak length is esc·(3 + 0.1·speed), so fast debris draws longer; color
					// fades from gold toward dark red over its life.
					risco(px, py, pz, ux / ul, uy / ul, uz / ul, (3 + ul * 0.1) / 1.5, 1.5 * esc,
							mix(2.4, 1.3, w) * a, mix(1.3, 0.25, w) * a, mix(0.35, 0.05, w) * a);
				}

				// Faíscas cintilantes.
				int nE = pedir((red ? 7 : 14));
				for (int j = 0; j < nE; j++) {
					Sorte R = new Sorte((crava ? 58288 : 58289) + j);
					double vida = 0.9 + R.next() * 0.6;
					if (idade > vida) continue;
					double dx = R.next() - 0.5, dy = R.next() * 0.6, dz = R.next() - 0.5;
					double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
					double v0 = (12 + R.next() * 20) * esc;
					double x = idade;
					double w = x / vida;
					double a = (1 - w) * (0.6 + 0.4 * Math.sin(x * 40 + j));
					sprite(P0[0] + dx / dl * v0 * x, P0[1] + dy / dl * v0 * x - 9 * x * x,
							P0[2] + dz / dl * v0 * x, 0.8 + 0.6 * (1 - w), 2.2 * a, 0.9 * a, 0.18 * a, 1);
				}
			}
		}

		// Rompe: anel de poeira escura se abrindo.
		for (AmCliente.EvAtivo ev : AmCliente.eventos("dg_rompe", 0.0)) {
			double idade = ev.idade();
			// Dust ends after age 1.6, when the fade below reaches 0.
			if (idade > 1.6) continue;
			int n = pedir((red ? 11 : 22));
			for (int j = 0; j < n; j++) {
				Sorte R = new Sorte((36865) + j);
				// Angles are spaced by j / n, so even a budget-reduced count still spreads evenly
				// around the circle.
				double a0 = (double) j / n * 6.283 + R.next() * 0.25;
				double r = 4 + 38 * AmMundo.eout(idade / 1.2) * (0.8 + 0.4 * R.next());
				// Alpha steps down 0.42, 0.26, 0.12 with age, then fades to 0 between 1.15 and
				// 1.6.
				double al = (idade < 0.5 ? 0.42 : idade < 0.95 ? 0.26 : 0.12)
						* (1 - AmDragaoCalc.ss((idade - 1.15) / 0.45));
				nuvem(Mw[0] + Math.cos(a0) * r, Mw[1] + 1 + 7 * idade + R.next() * 3, Mw[2] + Math.sin(a0) * r,
						8 + 10 * idade, al);
			}
		}

		// Esteira de névoa ao longo do corpo enquanto ele se move.
		double kW = 0;
		// Wake strength: 0.8 from ROMPE until 0.2 past MORDE, and the larger of that and the
		// ramped drag or strike values in their windows.
		if (t >= T.ROMPE && t < T.MORDE + 0.2) kW = 0.8;
		if (t >= T.ARRASTA && t < T.ENROLA)
			kW = Math.max(kW,
					AmDragaoCalc.ss((t - T.ARRASTA) / 0.3) * (1.0 - AmDragaoCalc.ss((t - (T.ENROLA - 0.3)) / 0.3)));
		if (t >= T.BOTE && t < T.CRAVA)
			kW = Math.max(kW, AmDragaoCalc.ss((t - T.BOTE) / 0.2));
		if (kW > 0.02) {
			int nE = red ? 7 : 14;
			double[] p = new double[3];
			double[] base = new double[3];
			for (int j = 0; j < nE; j++) {
				// Samples sit at the midpoints of nE equal spans along the body; eaten spots and
				// sections thinner than 0.3 get no puffs.
				double d = (j + 0.5) / nE * M.corpo;
				if (d < comido) continue;
				M.quadro(q.E, d, QV);
				double gs = M.escalaSecao(q.E, d);
				if (gs < 0.3) continue;
				// Each sample turns 2.4 rad further around the body, so puffs do not line up on
				// one side.
				double th = j * 2.4;
				double ct = Math.cos(th), st = Math.sin(th);
				AmDragao.dir(QV.R[0] * ct + QV.C[0] * st, QV.R[1] * ct + QV.C[1] * st,
						QV.R[2] * ct + QV.C[2] * st, d3);
				double dl = Math.sqrt(d3[0] * d3[0] + d3[1] * d3[1] + d3[2] * d3[2]) + 1e-9;
				AmDragao.rel(q, QV.P[0], QV.P[1], QV.P[2], base);
				// Two puffs per sample, half a cycle apart with period 0.55; once the budget is
				// spent later samples get none.
				int nm = pedir(2);
				for (int m = 0; m < nm; m++) {
					Sorte R = new Sorte(1952L + j * 7L + m);
					double x0 = t / 0.55 + R.next() + m * 0.5;
					double ph = x0 - Math.floor(x0);
					// Puffs drift outward from about 9·gs + 4 to 12 units beyond that, fading in
					// three steps.
					double off = 9 * gs + 4 + 12 * ph;
					double al = kW * (ph < 0.4 ? 0.32 : ph < 0.75 ? 0.18 : 0.08) * 1.2;
					nuvem(base[0] + d3[0] / dl * off, base[1] + d3[1] / dl * off, base[2] + d3[2] / dl * off,
							10 + 12 * ph, al);
				}
			}
		}

		// Ponta comida do corpo ardendo enquanto some.
		if (t >= T.CRAVA && t < T.SOME + 0.3) {
			double[] pe = new double[3];
			double[] Pe = new double[3];
			AmDragaoCalc.naEspinha(q.E, Math.min(M.corpo, comido), pe);
			AmDragao.rel(q, pe[0], pe[1], pe[2], Pe);
			double kS = 1 - AmDragaoCalc.ss((t - T.SOME) / 0.3);
			sprite(Pe[0], Pe[1], Pe[2], 14, 1.6 * kS, 0.5 * kS, 0.08 * kS, 0.7);
			int nb = pedir((red ? 10 : 20));
			for (int j = 0; j < nb; j++) {
				Sorte R = new Sorte((1441) + j);
				double per = (0.55 + R.next() * 0.4);
				double x0 = t / per + R.next();
				double ph = x0 - Math.floor(x0);
				double dx = R.next() - 0.5, dy = 0.4 + R.next() * 0.6, dz = R.next() - 0.5;
				double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
				double rr = 3 + 18 * ph;
				double a = (1 - ph) * kS;
				sprite(Pe[0] + dx / dl * rr, Pe[1] + dy / dl * rr, Pe[2] + dz / dl * rr, 1.2 * (1 - ph) + 0.3,
						mix(2.2, 1.2, ph) * a, mix(0.9, 0.2, ph) * a, mix(0.18, 0.04, ph) * a, 1);
			}
		}
	}
}
