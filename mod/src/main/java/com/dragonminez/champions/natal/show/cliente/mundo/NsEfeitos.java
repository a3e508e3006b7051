/*
 * Draws the world-space effects of a client-side light show: sky curtains, ground rings and discs,
 * beams, bursts, ice shells on crowd bodies, crowns and drifting shards. All of it becomes quads
 * queued into seven AmPalcoLote batches. Each frame, comecar empties the batches and binds their
 * textures, mundo, ceu and olhos fill them, and terminar draws them in a fixed order. Positions
 * come from named anchors through anc, or from world coordinates through mundoParaPalco. Most
 * strengths come from q.curva keys clamped to 0..1 and skipped below a small threshold. Static
 * scratch arrays are shared by nearly every method, so calls must not interleave.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.colheita.cliente.AmMultidao;
import com.dragonminez.champions.colheita.cliente.AmPalcoLote;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;
import com.dragonminez.champions.natal.show.cliente.NatalShowCliente;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.dragonminez.champions.natal.show.cliente.jogo.NsProva;
import com.dragonminez.champions.natal.show.comum.NsLascas;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
final class NsEfeitos {

	private NsEfeitos() {
	}

	/**
	 * RGB triplets passed directly as colour arguments to the batches. Several channels go above
	 * 1. They are shared read-only palettes that callers index as [0], [1], [2].
	 */
	static final double[] OURO = {1.6, 1.05, 0.38};

	static final double[] GELO = {0.5, 1.0, 1.6};

	static final double[] AUR_V = {0.15, 1.4, 0.85};

	static final double[] AUR_X = {0.75, 0.5, 1.6};

	static final double[] BRANCO = {1.3, 1.45, 1.6};

	static final double[] VERM = {1.6, 0.2, 0.3};

	static final double[] FOGO = {1.6, 0.62, 0.16};

	static final double[] VIOLETA = {0.85, 0.3, 1.6};

	static final double[] MAGENTA = {1.35, 0.35, 1.25};

	/**
	 * Output buffers for mixa. A blended colour stays valid only until the next mixa call on the
	 * same buffer. ceu uses both buffers, and lascas reuses mistaA for every shard.
	 */
	private static final double[] mistaA = new double[3];
	private static final double[] mistaB = new double[3];

	/**
	 * Per-channel linear blend from a (f = 0) to b (f = 1), written into out and returned, with no
	 * clamping of f. Example: mixa(AUR_V, VIOLETA, 0.5) gives a red channel of 0.15 + (0.85 -
	 * 0.15) * 0.5 = 0.5.
	 */
	static double[] mixa(double[] a, double[] b, double f, double[] out) {
		out[0] = a[0] + (b[0] - a[0]) * f;
		out[1] = a[1] + (b[1] - a[1]) * f;
		out[2] = a[2] + (b[2] - a[2]) * f;
		return out;
	}

	/**
	 * Five additive batches, plus L_CORPO and L_ANEL_N, which use ALFA blending. Every drawing
	 * helper below targets one of these seven.
	 */
	static final AmPalcoLote L_BRILHO = new AmPalcoLote("ns_brilho", AmPalcoLote.Mistura.ADITIVO);
	static final AmPalcoLote L_FAISCA = new AmPalcoLote("ns_faisca", AmPalcoLote.Mistura.ADITIVO);
	static final AmPalcoLote L_RASTRO = new AmPalcoLote("ns_rastro", AmPalcoLote.Mistura.ADITIVO);
	static final AmPalcoLote L_FEIXE = new AmPalcoLote("ns_feixe", AmPalcoLote.Mistura.ADITIVO);
	static final AmPalcoLote L_ANEL = new AmPalcoLote("ns_anel", AmPalcoLote.Mistura.ADITIVO);
	static final AmPalcoLote L_CORPO = new AmPalcoLote("ns_corpo", AmPalcoLote.Mistura.ALFA);
	static final AmPalcoLote L_ANEL_N = new AmPalcoLote("ns_anel_n", AmPalcoLote.Mistura.ALFA);

	/**
	 * Must run at the start of each frame, before any effect queues quads. It clears last frame's
	 * geometry and rebinds textures. L_ANEL_N shares the ring texture with L_ANEL but blends
	 * differently, and L_CORPO gets a plain white texture, so its look comes only from vertex
	 * colour.
	 */
	static void comecar() {
		L_BRILHO.limpar();
		L_FAISCA.limpar();
		L_RASTRO.limpar();
		L_FEIXE.limpar();
		L_ANEL.limpar();
		L_CORPO.limpar();
		L_ANEL_N.limpar();
		L_BRILHO.textura(AmPalcoLote.BRILHO());
		L_FAISCA.textura(AmPalcoLote.FAISCA());
		L_RASTRO.textura(AmPalcoLote.RASTRO());
		L_FEIXE.textura(AmPalcoLote.FEIXE());
		L_ANEL.textura(AmPalcoLote.ANEL());
		L_CORPO.textura(AmPalcoLote.branco());
		L_ANEL_N.textura(AmPalcoLote.ANEL());
	}

	/**
	 * The two ALFA batches are drawn first and the additive batches after them, so glows layer
	 * over the solid bodies and dark rings. Changing this order changes how the layers combine.
	 */
	static void terminar(AmPalcoQuadro q) {
		L_ANEL_N.desenhar(q);
		L_CORPO.desenhar(q);
		L_ANEL.desenhar(q);
		L_FEIXE.desenhar(q);
		L_RASTRO.desenhar(q);
		L_BRILHO.desenhar(q);
		L_FAISCA.desenhar(q);
	}

	/**
	 * Sum of queued quads over all seven batches for the current frame.
	 */
	static int quads() {
		return L_BRILHO.quads() + L_FAISCA.quads() + L_RASTRO.quads() + L_FEIXE.quads() + L_ANEL.quads()
				+ L_CORPO.quads() + L_ANEL_N.quads();
	}

	/**
	 * Turns a named anchor plus an offset into stage coordinates by subtracting q.origemShow. The
	 * z result is negated after the offset is added, so a positive dz moves toward negative stage
	 * z. Example: anchor (10, 5, 20), offset dz 2 and a zero origin give (10, 5, -22).
	 */
	static void anc(AmPalcoQuadro q, String nome, double dx, double dy, double dz, double[] out) {
		double[] a = AmCliente.ancora(nome);
		out[0] = a[0] + dx - q.origemShow[0];
		out[1] = a[1] + dy - q.origemShow[1];
		out[2] = -(a[2] + dz - q.origemShow[2]);
	}

	/**
	 * Checks the show's own anchor table first, then the default anchors of the current AmShow.
	 * Returns false when neither has the name or no show is loaded.
	 */
	static boolean temAncora(AmPalcoQuadro q, String nome) {
		if (AmCliente.ancorasShow().containsKey(nome)) return true;
		AmShow s = AmShow.get();
		return s != null && s.ancorasPadrao.containsKey(nome);
	}

	/**
	 * Succeeds only when the event's raw JSON has the key as an array; otherwise out is left
	 * untouched and false tells the caller to skip. ev.pos writes the offset into the shared tmp
	 * and returns an anchor name, and a null name falls back to anchor "o".
	 */
	static boolean evPos(AmPalcoQuadro q, AmShow.Evento ev, String chave, double[] out) {
		if (!ev.cru.has(chave) || !ev.cru.get(chave).isJsonArray()) return false;
		String a = ev.pos(chave, tmp);
		anc(q, a == null ? "o" : a, tmp[0], tmp[1], tmp[2], out);
		return true;
	}

	/**
	 * Subtracts the world origin, then rotates only in the horizontal plane using the x and z
	 * components of the basis rows q.ex and q.ez. Height is only offset, never rotated. Unlike
	 * anc, there is no z negation here; orientation comes entirely from the basis.
	 */
	static void mundoParaPalco(AmPalcoQuadro q, double mx, double my, double mz, double[] out) {
		double ox = mx - q.origemMundo[0];
		double oy = my - q.origemMundo[1];
		double oz = mz - q.origemMundo[2];
		out[0] = q.ex[0] * ox + q.ex[2] * oz;
		out[1] = oy;
		out[2] = q.ez[0] * ox + q.ez[2] * oz;
	}

	/**
	 * Scales a requested particle count through NsQualidade.n and passes it to q.pedir. Callers
	 * loop over the returned count, never the requested one.
	 */
	static int pedir(AmPalcoQuadro q, int n) {
		return q.pedir(NsQualidade.n(n));
	}

	/**
	 * Euclidean distance from the camera's stage position. Used to drop far segments and to pick
	 * cheaper shapes.
	 */
	static double dist(AmPalcoQuadro q, double x, double y, double z) {
		double dx = x - q.cam[0], dy = y - q.cam[1], dz = z - q.cam[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Cache of parsed colour names, capped at 64 entries. Once full, new names are still parsed on
	 * each call but not stored.
	 */
	private static final Map<String, double[]> CORES = new HashMap<>();

	/**
	 * Resolution order: no "cor" field returns padrao, "escuro" and "ouro" map to fixed palettes,
	 * then the cache, then parsing with AmPalcoRuido.lin. If parsing throws a RuntimeException,
	 * padrao is used and stored under that name like a parsed colour.
	 */
	static double[] cor(AmShow.Evento ev, double[] padrao) {
		String nome = ev.str("cor", null);
		if (nome == null) return padrao;
		if ("escuro".equals(nome)) return GELO;
		if ("ouro".equals(nome)) return OURO;
		double[] c = CORES.get(nome);
		if (c == null) {
			try {
				c = AmPalcoRuido.lin(nome, 1.7);
			} catch (RuntimeException e) {
				c = padrao;
			}
			if (CORES.size() < 64) CORES.put(nome, c);
		}
		return c;
	}

	/**
	 * Shared scratch arrays. ancA, ancB and ancC are rewritten by many methods, so a caller must
	 * finish reading them before calling another method that writes them. saida5 receives the five
	 * outputs of NsCalc.lasca.
	 */
	private static final double[] tmp = new double[3];
	private static final double[] ancA = new double[3];
	private static final double[] ancB = new double[3];
	private static final double[] ancC = new double[3];
	private static final double[] saida5 = new double[5];

	/**
	 * Three layered sprites: a coloured halo at 1.6x size and 55% strength, a near-white core at
	 * 0.5x and 80%, and a coloured spark at 2.6x and full strength. Example: tam 10 gives sizes
	 * 16, 5 and 26. Strengths at or below 0.003 are skipped entirely.
	 */
	static void estrela(AmPalcoQuadro q, double x, double y, double z, double tam, double[] cor, double f) {
		if (f <= 0.003) return;
		L_BRILHO.sprite(q, x, y, z, tam * 1.6, cor[0], cor[1], cor[2], f * 0.55);
		L_BRILHO.sprite(q, x, y, z, tam * 0.5, 1.4, 1.4, 1.3, f * 0.8);
		L_FAISCA.sprite(q, x, y, z, tam * 2.6, cor[0], cor[1], cor[2], f);
	}

	/**
	 * A line drawn twice: a coloured glow three times wider at 45% strength, under a thin
	 * near-white beam at 90% strength.
	 */
	static void fio(AmPalcoQuadro q, double x1, double y1, double z1, double x2, double y2, double z2,
					double esp, double[] cor, double f) {
		if (f <= 0.003) return;
		L_BRILHO.traco(q, x1, y1, z1, x2, y2, z2, esp * 3.0, esp * 3.0, cor[0], cor[1], cor[2], f * 0.45);
		L_FEIXE.traco(q, x1, y1, z1, x2, y2, z2, esp, esp, 1.35, 1.4, 1.4, f * 0.9);
	}

	/**
	 * Queues a horizontal square quad at height y with half-side raio / 0.82, so the square is
	 * wider than raio. Example: raio 8.2 gives a square 20 units across. Tiny rings (raio <= 0.05)
	 * and faint ones are skipped.
	 */
	static void anelChao(AmPalcoQuadro q, double x, double y, double z, double raio, double[] cor, double f) {
		if (f <= 0.003 || raio <= 0.05) return;
		double r = raio / 0.82;
		Q0[0] = x - r;
		Q0[1] = y;
		Q0[2] = z + r;
		Q1[0] = x + r;
		Q1[1] = y;
		Q1[2] = z + r;
		Q2[0] = x + r;
		Q2[1] = y;
		Q2[2] = z - r;
		Q3[0] = x - r;
		Q3[1] = y;
		Q3[2] = z - r;
		L_ANEL.quad(q, Q0, Q1, Q2, Q3, cor[0], cor[1], cor[2], f);
	}

	/**
	 * Same square geometry as anelChao, but in the ALFA ring batch with a fixed dark-red colour
	 * instead of a caller colour.
	 */
	static void anelChaoN(AmPalcoQuadro q, double x, double y, double z, double raio, double f) {
		if (f <= 0.003 || raio <= 0.05) return;
		double r = raio / 0.82;
		Q0[0] = x - r;
		Q0[1] = y;
		Q0[2] = z + r;
		Q1[0] = x + r;
		Q1[1] = y;
		Q1[2] = z + r;
		Q2[0] = x + r;
		Q2[1] = y;
		Q2[2] = z - r;
		Q3[0] = x - r;
		Q3[1] = y;
		Q3[2] = z - r;
		L_ANEL_N.quad(q, Q0, Q1, Q2, Q3, 1.15, 0.06, 0.12, f);
	}

	/**
	 * Glow square of half-side exactly raio, with no 0.82 widening. Only the strength is checked,
	 * so a zero radius still queues a degenerate quad.
	 */
	static void discoChao(AmPalcoQuadro q, double x, double y, double z, double raio, double[] cor, double f) {
		if (f <= 0.003) return;
		Q0[0] = x - raio;
		Q0[1] = y;
		Q0[2] = z + raio;
		Q1[0] = x + raio;
		Q1[1] = y;
		Q1[2] = z + raio;
		Q2[0] = x + raio;
		Q2[1] = y;
		Q2[2] = z - raio;
		Q3[0] = x - raio;
		Q3[1] = y;
		Q3[2] = z - raio;
		L_BRILHO.quad(q, Q0, Q1, Q2, Q3, cor[0], cor[1], cor[2], f);
	}

	/**
	 * Corner scratch shared by anelChao, anelChaoN, discoChao, ceu, gelo and ondaVermelha.
	 */
	private static final double[] Q0 = new double[3];
	private static final double[] Q1 = new double[3];
	private static final double[] Q2 = new double[3];
	private static final double[] Q3 = new double[3];

	/**
	 * Crowd snapshot for the current frame, at most 160 rows. Each CORPOS row holds stage x, y, z
	 * plus yaw in slot 3. CORPO_ID and CORPO_FORA are parallel arrays, and only indices below
	 * nCorpos are valid; rows above it hold stale data.
	 */
	static final int MAX_CORPOS = 160;
	static final double[][] CORPOS = new double[MAX_CORPOS][4];
	static final UUID[] CORPO_ID = new UUID[MAX_CORPOS];
	static final boolean[] CORPO_FORA = new boolean[MAX_CORPOS];
	static int nCorpos;

	/**
	 * Refills the snapshot from AmMultidao. Bodies past the 160th are dropped, and the alvo
	 * argument is not stored.
	 */
	static void visitarCorpos(AmPalcoQuadro q) {
		nCorpos = 0;
		AmMultidao.visitar((uuid, mx, my, mz, yaw, fora, alvo) -> {
			if (nCorpos >= MAX_CORPOS) return;
			mundoParaPalco(q, mx, my, mz, CORPOS[nCorpos]);
			CORPOS[nCorpos][3] = yaw;
			CORPO_ID[nCorpos] = uuid;
			CORPO_FORA[nCorpos] = fora;
			nCorpos++;
		});
	}

	/**
	 * Draws two sky layers around the camera, gated by the "ceu" key: aurora curtains driven by
	 * curve a and a bright tear driven by curve r. When the violet curve exceeds 0.01, both
	 * curtain colours blend toward VIOLETA and MAGENTA through mistaA and mistaB.
	 */
	static void ceu(AmPalcoQuadro q, boolean temGelo) {
		if (!NsChaves.ligado("ceu")) return;
		double a = NsCalc.clamp(q.curva("nt.ceu.aurora", 0), 0, 1);
		double r = NsCalc.clamp(q.curva("nt.ceu.rasgo", 0), 0, 1);
		double escuro = q.curva("nt.ceu.escuro", 0);
		double tempo = NsMundo.relogio();
		double cx = q.cam[0], cy = q.cam[1], cz = q.cam[2];

		double viol = NsCalc.clamp(q.curva("nt.ceu.violeta", 0), 0, 1);
		double[] auroraCor = viol > 0.01 ? mixa(AUR_V, VIOLETA, viol, mistaA) : AUR_V;
		double[] xCor = viol > 0.01 ? mixa(AUR_X, MAGENTA, viol * 0.6, mistaB) : AUR_X;
		if (a > 0.02) {
			// In gelo mode the base is 0.55, otherwise 0.85. escuro dims by up to half, and the
			// pulse curve boosts by up to 2.2x. Example: a = 1, escuro 0, pulse 1, no gelo gives
			// 0.85 * 2.2 = 1.87. escuro itself is not clamped.
			double base = (temGelo ? 0.55 : 0.85) * a * (1 - 0.5 * escuro)
					* (1 + 1.2 * NsCalc.clamp(q.curva("nt.ceu.pulso", 0), 0, 1));
			// Twenty-six curtain panels fan out from -78 degrees in 6.2-degree steps, the last at
			// 77 degrees, each wobbling by up to 4 degrees over time. NsCalc.h(i, salt) gives each
			// panel fixed per-index variation in radius, height, width and height span.
			for (int i = 0; i < 26; i++) {
				double ang = Math.toRadians(-78 + i * 6.2 + 4 * Math.sin(tempo * 0.11 + i));
				double raio = 1500 + 120 * NsCalc.h(i, 41);
				double x = cx + Math.sin(ang) * raio;
				double z = cz - Math.cos(ang) * raio;
				double y0 = cy + 180 + 140 * NsCalc.h(i, 42) + 40 * Math.sin(tempo * 0.17 + i * 1.3);
				double largura = 150 + 90 * NsCalc.h(i, 43);
				double altura = 520 + 260 * NsCalc.h(i, 44);
				double fase = base * (0.45 + 0.55 * (0.5 + 0.5 * Math.sin(tempo * 0.4 + i * 2.1)));
				// (cos, sin) is perpendicular to the radial direction (sin, -cos) used for x and
				// z. Each panel is therefore spread sideways, facing the camera horizontally.
				double px = Math.cos(ang) * largura * 0.5, pz = Math.sin(ang) * largura * 0.5;

				Q0[0] = x - px;
				Q0[1] = y0;
				Q0[2] = z - pz;
				Q1[0] = x + px;
				Q1[1] = y0;
				Q1[2] = z + pz;
				Q2[0] = x + px;
				Q2[1] = y0 + altura * 0.62;
				Q2[2] = z + pz;
				Q3[0] = x - px;
				Q3[1] = y0 + altura * 0.62;
				Q3[2] = z - pz;
				// The lower band covers 0 to 62% of the panel height. The upper band below reuses
				// the same x and z corners, changes only y to span 38% to 100%, and overlaps the
				// lower band between 38% and 62%.
				L_FEIXE.quad(q, Q0, Q1, Q2, Q3, auroraCor[0], auroraCor[1], auroraCor[2], fase * 0.5);
				Q0[1] = y0 + altura * 0.38;
				Q1[1] = y0 + altura * 0.38;
				Q2[1] = y0 + altura;
				Q3[1] = y0 + altura;
				L_FEIXE.quad(q, Q0, Q1, Q2, Q3, xCor[0], xCor[1], xCor[2], fase * (0.42 + 0.12 * viol));
			}
		}

		// Forty-five points (k = 0..44) trace an arc from -84 to +84 degrees at radius 1350, about
		// 640 above the camera, with fixed jitter. Each segment joins the previous point to the
		// current one, so k = 0 only seeds the start.
		if (r > 0.02) {
			int seg = 44;
			double px = 0, py = 0, pz = 0;
			for (int k = 0; k <= seg; k++) {
				double t = (double) k / seg;
				double ang = Math.toRadians(-84 + 168 * t);
				double raio = 1350;
				double y = cy + 640 + 70 * Math.sin(ang * 3) + 90 * (NsCalc.h(k, 45) - 0.5) + 30 * (NsCalc.h(k / 3, 46) - 0.5);
				double x = cx + Math.sin(ang) * raio;
				double z = cz - Math.cos(ang) * raio;
				if (k > 0) {
					// centro is 0 at the middle of the arc and 1 at either end, so segments appear
					// from the middle outward as r grows. Example: r = 0.5 allows centro <= 0.52,
					// which is t between 0.24 and 0.76.
					double centro = Math.abs(t - 0.5) * 2;
					if (centro <= r + 0.02) {
						double esp = 10 + 34 * NsCalc.h(k, 47) * (0.6 + 0.4 * Math.sin(tempo * 1.3 + k));
						double f = r * (0.7 + 0.3 * Math.sin(tempo * 2.2 + k * 0.7));
						L_BRILHO.traco(q, px, py, pz, x, y, z, esp * 4, esp * 4, AUR_V[0], AUR_V[1], AUR_V[2], f * 0.35);
						L_BRILHO.traco(q, px, py, pz, x, y, z, esp, esp, 1.3, 1.5, 1.5, f * 0.9);
					}
				}
				// The previous point advances even when a segment is skipped, so visible segments
				// stay joined at their true arc positions.
				px = x;
				py = y;
				pz = z;
			}
		}
	}

	/**
	 * Puts a star on the "olhos" bone of actor "rei" only when that bone exists, the eyes curve
	 * exceeds 0.05 and the face curve exceeds 0.3. The negated comparison also rejects a NaN
	 * curve.
	 */
	static void olhos(AmPalcoQuadro q) {
		double[] olhos = NsAtores.osso("rei", "olhos");
		double ok = q.curva("nt.rei.olhos", 0);
		if (olhos == null || !(ok > 0.05)) return;

		if (q.curva("nt.ceu.rosto", 0) > 0.3) {
			estrela(q, olhos[0], olhos[1], olhos[2], 70, GELO, ok * 0.7);
		}
	}

	/**
	 * Per-frame dispatcher that wraps each effect in NsDisjuntor.roda under a name. The crowd is
	 * visited first because salva, gelo and coroas read CORPOS. The "luz" key gates genericos,
	 * genericos2, casaLuz, mapaLuz and luzVioleta; the other effects have their own keys or none.
	 */
	static void mundo(AmPalcoQuadro q, boolean temGelo) {
		boolean ceuOn = NsChaves.ligado("luz");
		// Reset here as well as inside visitarCorpos, so if the wrapped visit does not run, later
		// effects see zero bodies instead of last frame's count.
		nCorpos = 0;
		NsDisjuntor.roda("corpos", () -> visitarCorpos(q));

		if (ceuOn) {
			NsDisjuntor.roda("genericos", () -> genericos(q));
			NsDisjuntor.roda("genericos2", () -> genericos2(q));
		}
		NsDisjuntor.roda("voc", () -> NsVoc.mundo(q, temGelo));
		if (temGelo) {

			if (NsChaves.ligado("gelo")) NsDisjuntor.roda("gelo", () -> gelo(q));
			if (ceuOn) NsDisjuntor.roda("casaLuz", () -> casaLuz(q));
			if (NsChaves.ligado("tempo")) NsDisjuntor.roda("flocos", () -> NsVoc.flocos(q, true));
		} else {

			// Without gelo, NsVoc.flocos is tried first, and the local flocos draws only when that
			// call returns false.
			if (NsChaves.ligado("tempo")) NsDisjuntor.roda("flocos", () -> {
				if (!NsVoc.flocos(q, false)) flocos(q);
			});
			if (ceuOn) NsDisjuntor.roda("mapaLuz", () -> mapaLuz(q));
			if (ceuOn) NsDisjuntor.roda("luzVioleta", () -> luzVioleta(q));
			if (NsChaves.ligado("lascas")) NsDisjuntor.roda("lascas", () -> lascas(q));
		}

		if (NsChaves.ligado("coroas")) NsDisjuntor.roda("coroas", () -> coroas(q));
	}

	/**
	 * Two stacked glow discs at the lake anchor, radius 52 and 30, the smaller lifted 0.02.
	 * Skipped when the curve is below 0.02 or the anchor is absent from both anchor tables.
	 */
	static void luzVioleta(AmPalcoQuadro q) {
		double amt = NsCalc.clamp(q.curva("nt.luz.violeta", 0), 0, 1);
		if (amt < 0.02 || !temAncora(q, "alt_lago_coracao")) return;
		double[] l = new double[3];
		anc(q, "alt_lago_coracao", 0, 0.12, 0, l);

		discoChao(q, l[0], l[1], l[2], 52, VIOLETA, 0.16 * amt);
		discoChao(q, l[0], l[1] + 0.02, l[2], 30, MAGENTA, 0.09 * amt);
	}

	/**
	 * For each active engine event, u is its age divided by its duration, clamped to 0..1, and is
	 * 1 when the duration is not positive. Events whose position keys fail evPos are skipped
	 * through break. After the engine events, two client-side event lists are also drawn.
	 */
	static void genericos(AmPalcoQuadro q) {
		for (AmMotor.EventoS vev : q.eventos()) {
			AmShow.Evento ev = vev.e();
			double dt = vev.idade();
			double u = ev.dur > 0 ? NsCalc.clamp(dt / ev.dur, 0, 1) : 1;
			switch (ev.tipo) {
				case "raio" -> {
					if (!evPos(q, ev, "de", ancA) || !evPos(q, ev, "para", ancB)) break;
					double[] cor = cor(ev, OURO);

					// pico ramps linearly to 1 over the first third of a second (dt * 3), then
					// fades out as NsCalc.ss(0.8, 1, u) rises near the end of the event.
					double pico = Math.min(1, dt * 3) * (1 - NsCalc.ss(0.8, 1, u));
					L_FEIXE.traco(q, ancA[0], ancA[1], ancA[2], ancB[0], ancB[1], ancB[2], 7.0, 5.0,
							cor[0], cor[1], cor[2], 0.8 * pico);
					L_FEIXE.traco(q, ancA[0], ancA[1], ancA[2], ancB[0], ancB[1], ancB[2], 2.2, 1.6,
							1.4, 1.4, 1.3, 1.0 * pico);
					estrela(q, ancB[0], ancB[1], ancB[2], 9, cor, pico);
				}
				case "onda" -> {
					if (!evPos(q, ev, "pos", ancA)) break;
					double[] cor = cor(ev, BRANCO);
					// Ease-out growth: the radius is 1 + R * (1 - (1 - u)^2). Example: R 30 at u
					// 0.5 gives 1 + 30 * 0.75 = 23.5. A second, fainter ring follows at 86% of
					// that radius.
					double raio = 1.0 + ev.num("raio", 30) * (1 - (1 - u) * (1 - u));
					anelChao(q, ancA[0], ancA[1] + 0.2, ancA[2], raio, cor, (1 - u) * 0.9);
					anelChao(q, ancA[0], ancA[1] + 0.2, ancA[2], raio * 0.86, cor, (1 - u) * 0.35);
				}
				// "estilhacos" and "faiscas" events share the same burst drawing.
				case "estilhacos", "faiscas" -> estouro(q, ev, dt);
			}
		}

		for (AmCliente.EvAtivo ea : AmCliente.eventos("nt_placa_estoura", 1.4)) {
			estouro(q, ea.e(), ea.idade());
		}
		for (AmCliente.EvAtivo ea : AmCliente.eventos("salva", 1.3)) {
			salva(q, ea.e(), ea.idade());
		}
	}

	/**
	 * Spark burst at "pos". At most 120 sparks are requested before quality scaling. Seeding from
	 * the event time (t * 13) keeps each event's pattern identical from frame to frame.
	 */
	static void estouro(AmPalcoQuadro q, AmShow.Evento ev, double dt) {
		if (!evPos(q, ev, "pos", ancA)) return;
		double[] cor = cor(ev, BRANCO);
		double raio = ev.num("raio", 12);
		double dur = ev.dur > 0 ? ev.dur : 1.4;
		double u = NsCalc.clamp(dt / dur, 0, 1);
		// Horizontal spread uses the eased t, while height rises linearly with u and falls by 9 *
		// u^2 * dur^2 / 4. Example: dur 1.4 at u = 1 drops 9 * 1.96 / 4 = 4.41 units.
		double t = 1 - (1 - u) * (1 - u);
		if (u >= 1) return;
		int n = pedir(q, (int) Math.min(120, ev.num("n", 50)));
		int seed0 = (int) (ev.t * 13);
		for (int k = 0; k < n; k++) {
			double ang = NsCalc.h(seed0 + k, 51) * Math.PI * 2;
			double lat = NsCalc.h(seed0 + k, 52) * 1.3;
			double vel = raio * (0.4 + 0.6 * NsCalc.h(seed0 + k, 53));
			double x = ancA[0] + Math.cos(ang) * Math.cos(lat) * vel * t;
			double z = ancA[2] + Math.sin(ang) * Math.cos(lat) * vel * t;
			double y = ancA[1] + Math.sin(lat) * vel * u * 1.2 - 9.0 * u * u * dur * dur / 4;
			L_FAISCA.sprite(q, x, y, z, 0.9 + 1.2 * NsCalc.h(seed0 + k, 54), cor[0], cor[1], cor[2], (1 - u) * 0.9);
		}
		// A flash star covers only the first quarter of the burst, fading as 1 - 4u.
		if (u < 0.25) {
			estrela(q, ancA[0], ancA[1], ancA[2], raio * 0.5, cor, 1 - u * 4);
		}
	}

	/**
	 * Projectiles fly from crowd bodies to "alvo", so nothing is drawn when no bodies were
	 * collected. Each of up to 24 projectiles gets its own start delay and travel time from
	 * NsCalc.h. u = (dt - delay) / travel, and u from 0 to 1 is flight while 1 to 1.25 is the
	 * impact.
	 */
	static void salva(AmPalcoQuadro q, AmShow.Evento ev, double dt) {
		if (nCorpos == 0 || !evPos(q, ev, "alvo", ancA)) return;
		double[] cor = cor(ev, OURO);
		int n = pedir(q, (int) Math.min(24, ev.num("n", 16)));
		int seed0 = (int) (ev.t * 7);
		double area = ev.num("raio", 6);
		for (int k = 0; k < n; k++) {
			double dly = NsCalc.h(seed0 + k, 61) * 0.7;
			double viaj = 0.42 + 0.3 * NsCalc.h(seed0 + k, 62);
			double u = (dt - dly) / viaj;
			if (u < 0 || u > 1.25) continue;
			// The trailing modulo keeps the body index below nCorpos even if the hashed product
			// reaches nCorpos.
			double[] s = CORPOS[(int) (NsCalc.h(seed0 + k, 63) * nCorpos) % nCorpos];
			if (u <= 1) {

				double ux = NsCalc.mix(s[0], ancA[0], u);
				// Starts 1.6 above the body and arcs up by 9 units at mid-flight through sin(u *
				// pi), which is 0 at both ends.
				double uy = NsCalc.mix(s[1] + 1.6, ancA[1], u) + Math.sin(u * Math.PI) * 9;
				double uz = NsCalc.mix(s[2], ancA[2], u);
				// The trail starts 0.07 earlier along the same path, clamped at the launch point.
				double u0 = Math.max(0, u - 0.07);
				double tx = NsCalc.mix(s[0], ancA[0], u0);
				double ty = NsCalc.mix(s[1] + 1.6, ancA[1], u0) + Math.sin(u0 * Math.PI) * 9;
				double tz = NsCalc.mix(s[2], ancA[2], u0);
				L_BRILHO.sprite(q, ux, uy, uz, 1.5, cor[0], cor[1], cor[2], 1.0);
				L_RASTRO.traco(q, tx, ty, tz, ux, uy, uz, 0.5, 0.9, cor[0], cor[1], cor[2], 0.9);
			} else {

				// Impact sparks scatter across a square of side "raio" in x and y at the target
				// depth, fading as (1.25 - u) * 3. Example: u 1.1 gives 0.45.
				L_FAISCA.sprite(q, ancA[0] + (NsCalc.h(seed0 + k, 64) - 0.5) * area,
						ancA[1] + (NsCalc.h(seed0 + k, 65) - 0.5) * area,
						ancA[2], 3.2, 1.4, 1.4, 1.2, (1.25 - u) * 3.0);
			}
		}
	}

	/**
	 * Second pass over the same engine events, for wall, crack, strike and gold-shard types. It
	 * repeats the age and u calculation used in genericos.
	 */
	static void genericos2(AmPalcoQuadro q) {
		for (AmMotor.EventoS vev : q.eventos()) {
			AmShow.Evento ev = vev.e();
			double dt = vev.idade();
			double u = ev.dur > 0 ? NsCalc.clamp(dt / ev.dur, 0, 1) : 1;
			switch (ev.tipo) {
				// Wall height comes from the "nt.muro" curve, not from the event's age.
				case "nt_muro" -> {
					if (evPos(q, ev, "pos", ancA))
						muro(q, ancA, ev.num("larg", 22), ev.num("alt", 18),
								NsCalc.clamp(q.curva("nt.muro", 0), 0, 1));
				}
				// Up to 12 cracks fan out evenly around the position with a small jitter, each a
				// random walk of steps of length raio / 14. The number of steps grows over the
				// first half second. Example: dt 0.25 gives int(14 * 0.5) = 7 steps. Strength
				// falls to 40% as u reaches 1.
				case "racha" -> {
					if (!evPos(q, ev, "pos", ancA)) break;
					double[] cor = cor(ev, GELO);
					int n = (int) Math.min(12, ev.num("n", 8));
					int seed0 = (int) (ev.t * 3);
					double raio = ev.num("raio", 20);
					double cresc = NsCalc.clamp(dt / 0.5, 0, 1);
					for (int k = 0; k < n; k++) {
						double ang0 = (double) k / n * Math.PI * 2 + NsCalc.h(seed0 + k, 71) * 0.4;
						double x = ancA[0], z = ancA[2];
						double ang = ang0;
						int passos = (int) (14 * cresc);
						for (int p = 0; p < passos; p++) {
							ang += (NsCalc.h(seed0 + k * 17 + p, 72) - 0.5) * 0.7;
							double nx = x + Math.cos(ang) * raio / 14;
							double nz = z + Math.sin(ang) * raio / 14;
							fio(q, x, ancA[1] + 0.2, z, nx, ancA[1] + 0.2, nz, 0.35, cor, 0.8 * (1 - 0.6 * u));
							x = nx;
							z = nz;
						}
					}
				}
				// With estilo "raio" the whole drawing is handed to NsVoc.golpeRaio. Otherwise,
				// until em seconds have passed, a telegraph is shown: fixed outer rings plus inner
				// rings growing from 5% to full radius as e goes from 0 to 1. After em, an impact
				// disc and rising streaks fade out over 0.8 seconds.
				case "nt_golpe", "nt_avalanche", "nt_flechas" -> {
					if (!evPos(q, ev, "pos", ancA)) break;

					if ("raio".equals(ev.str("estilo", ""))) {
						NsVoc.golpeRaio(q, ev, dt, ancA);
						break;
					}
					double em = ev.num("em", 1.0);
					double raio = ev.num("raio", 8);
					double e = NsCalc.clamp(dt / em, 0, 1);
					boolean flechas = "nt_flechas".equals(ev.tipo);

					if (dt < em) {
						anelChaoN(q, ancA[0], ancA[1] + 0.14, ancA[2], raio, 0.6);
						anelChaoN(q, ancA[0], ancA[1] + 0.14, ancA[2], raio * Math.max(0.05, e), 0.45);
						anelChao(q, ancA[0], ancA[1] + 0.15, ancA[2], raio, VERM, 0.9);
						anelChao(q, ancA[0], ancA[1] + 0.15, ancA[2], raio * Math.max(0.05, e), VERM, 0.7);
						discoChao(q, ancA[0], ancA[1] + 0.12, ancA[2], raio, VERM, 0.1 + 0.14 * e);
					} else {
						double det = NsCalc.clamp((dt - em) / 0.8, 0, 1);
						// row seeds the streak scatter from the event time, so each event keeps
						// its own layout.
						double row = ev.t * 5;
						discoChao(q, ancA[0], ancA[1] + 0.15, ancA[2], raio * 1.2,
								flechas ? AUR_V : GELO, (1 - det) * 0.7);
						int n = pedir(q, 32);
						for (int k = 0; k < n; k++) {
							double ang = NsCalc.h((int) row + k, 73) * Math.PI * 2;
							double r = raio * Math.sqrt(NsCalc.h((int) row + k, 74));
							double[] c = flechas ? AUR_V : GELO;
							L_RASTRO.traco(q, ancA[0] + Math.cos(ang) * r, ancA[1] + 0.2, ancA[2] + Math.sin(ang) * r,
									ancA[0] + Math.cos(ang) * r, ancA[1] + 0.6 + det * 9 * NsCalc.h((int) row + k, 75),
									ancA[2] + Math.sin(ang) * r, 0.4, 0.9, c[0], c[1], c[2], 1 - det);
						}
					}
					// For "nt_flechas", 20 streaks fall from 40 units up at e = 0 to the position
					// at e = 1, and remain until 0.3 seconds after em.
					if (flechas && dt < em + 0.3) {
						for (int k = 0; k < 20; k++) {
							double ang = NsCalc.h(k * 2 + (int) ev.t, 76) * Math.PI * 2;
							double r = raio * Math.sqrt(NsCalc.h(k * 5 + (int) ev.t, 77));
							double y0 = ancA[1] + 40 * (1 - e) + NsCalc.h(k, 78) * 8;
							L_RASTRO.traco(q, ancA[0] + Math.cos(ang) * r, y0 + 7, ancA[2] + Math.sin(ang) * r,
									ancA[0] + Math.cos(ang) * r, y0, ancA[2] + Math.sin(ang) * r, 0.3, 0.8,
									AUR_V[0], AUR_V[1], AUR_V[2], 0.9);
						}
					}
				}
				// If em > 0.05, the effect is a fall-in ending at em, and nothing is drawn after
				// em. During it a star descends from about 31 units up while a pillar, ring and
				// disc grow. Without em, the effect is a star bobbing by 0.3 above a pillar,
				// fading at the end of the event.
				case "nt_lasca_ouro" -> {
					if (!evPos(q, ev, "pos", ancA)) break;
					double em = ev.num("em", 0);
					if (em > 0.05) {
						if (dt >= em) break;
						double e = NsCalc.clamp(dt / em, 0, 1);
						double fc = Math.min(1, dt * 4);
						L_FEIXE.poste(q, ancA[0], ancA[1], ancA[2], 1.0, 34,
								OURO[0], OURO[1], OURO[2], (0.18 + 0.22 * e) * fc);
						anelChao(q, ancA[0], ancA[1] + 0.06, ancA[2], 2.6 - 1.2 * e, OURO, (0.35 + 0.5 * e) * fc);
						discoChao(q, ancA[0], ancA[1] + 0.04, ancA[2], 2.2 * e, OURO, 0.3 * e * fc);

						estrela(q, ancA[0], ancA[1] + 1.0 + 30 * (1 - NsCalc.ss(0, 1, e)), ancA[2],
								2.6 + 1.4 * e, OURO, fc);
					} else {
						double f = 1 - NsCalc.ss(0.85, 1, u);
						estrela(q, ancA[0], ancA[1] + 1.0 + 0.3 * Math.sin(NsMundo.relogio() * 4), ancA[2],
								3.4, OURO, f);
						L_FEIXE.poste(q, ancA[0], ancA[1], ancA[2], 1.2, 40, OURO[0], OURO[1], OURO[2], 0.35 * f);
					}
				}
			}
		}
	}

	/**
	 * Fourteen posts are centred across the width. Example: larg 22 puts the first post at c - 11
	 * + 0.786. Each post height is topo times fixed variation and a slow flicker. Top sparks
	 * appear only while altura < 0.98, and fade through NsCalc.ss as altura approaches 1.
	 */
	static void muro(AmPalcoQuadro q, double[] c, double larg, double alt, double altura) {
		if (altura <= 0.01) return;
		double topo = alt * altura;
		double tempo = NsMundo.relogio();
		int n = 14;
		for (int i = 0; i < n; i++) {
			double px = c[0] - larg / 2 + (i + 0.5) * larg / n;
			double h = topo * (0.82 + 0.18 * NsCalc.h(i, 81))
					* (0.94 + 0.06 * Math.sin(tempo * 1.7 + i));
			L_FEIXE.poste(q, px, c[1], c[2], larg / n * 2.4, h,
					GELO[0] * 0.8, GELO[1] * 0.8, GELO[2] * 0.8, 0.42);
			L_RASTRO.traco(q, px, c[1], c[2], px, c[1] + h, c[2],
					0.25, 0.7, 1.2, 1.4, 1.5, 0.8);
			if (altura < 0.98) {
				L_FAISCA.sprite(q, px, c[1] + h, c[2], 1.6, GELO[0], GELO[1], GELO[2],
						0.9 * (1 - NsCalc.ss(0.9, 1, altura)));
			}
		}

		fio(q, c[0] - larg / 2, c[1] + topo, c[2], c[0] + larg / 2, c[1] + topo, c[2],
				0.5, GELO, 0.8);
		discoChao(q, c[0], c[1] + 0.15, c[2], larg * 0.6, GELO, 0.25 * altura);
	}

	/**
	 * Two independent parts: a frost-front line driven by "nt.geada.frente", and ice shells on
	 * crowd bodies driven by "nt.casca", whose cracking follows "nt.casca.racha".
	 */
	static void gelo(AmPalcoQuadro q) {
		double frt = q.curva("nt.geada.frente", 0);
		double casca = NsCalc.clamp(q.curva("nt.casca", 0), 0, 1);
		double racha = NsCalc.clamp(q.curva("nt.casca.racha", 0), 0, 1);
		double tempo = NsMundo.relogio();

		// NsCalc.geadaZ gives the front's depth, or NaN when there is none. The front is hidden
		// once frt reaches 0.999. Forty-seven points span dx from -69 to +69 in steps of 3, each
		// pushed by NsCalc.geadaDedo. z subtracts dz to match anc's negated axis.
		double zF = NsCalc.geadaZ(frt);
		if (!Double.isNaN(zF) && frt < 0.999) {
			anc(q, "o", 0, 0.35, 0, ancA);
			double prevX = 0;
			double prevZ = 0;
			boolean temPrev = false;
			for (int i = 0; i <= 46; i++) {
				double dx = -69 + i * 3;
				double dz = zF - NsCalc.geadaDedo(dx);
				double x = ancA[0] + dx;
				double z = ancA[2] - dz;
				// Points more than 170 from the camera are dropped, and temPrev is cleared so no
				// joining line crosses the gap.
				if (dist(q, x, ancA[1], z) > 170) {
					temPrev = false;
					continue;
				}

				double pulso = 0.75 + 0.25 * Math.sin(tempo * 9 + i * 1.9);
				L_RASTRO.traco(q, x, ancA[1], z - 16, x, ancA[1], z, 1.0, 3.4,
						GELO[0], GELO[1], GELO[2], 0.95 * pulso);
				L_FAISCA.sprite(q, x, ancA[1] + 0.3, z, 2.4, 1.2, 1.4, 1.5, 0.8 * pulso);
				discoChao(q, x, ancA[1] - 0.1, z - 14, 9, GELO, 0.16);

				discoChao(q, x, ancA[1] - 0.1, z - 34, 12, GELO, 0.09);
				if (temPrev) {
					fio(q, prevX, ancA[1], prevZ, x, ancA[1], z, 0.4, GELO, 0.7);
				}
				prevX = x;
				prevZ = z;
				temPrev = true;
			}
		}

		// Bodies flagged in CORPO_FORA are skipped. Bodies farther than 60 get a single cheap
		// pillar; near bodies get a four-sided shell narrowing from radius 0.66 at the base to 0.4
		// at the top. frag dims everything by up to 45% as the crack curve rises.
		if (casca > 0.01 && nCorpos > 0) {
			double ch = NsCalc.cascaAltura(casca);
			double frag = 1 - 0.45 * racha;
			for (int i = 0; i < nCorpos; i++) {
				if (CORPO_FORA[i]) continue;
				double[] s = CORPOS[i];
				if (dist(q, s[0], s[1], s[2]) > 60) {

					L_FEIXE.poste(q, s[0], s[1], s[2], 1.6, ch, GELO[0], GELO[1], GELO[2], 0.5 * frag);
					continue;
				}

				// Each shell is turned by the body's yaw plus up to 45 degrees of per-body
				// variation.
				double facesArg = Math.toRadians(s[3] + 45 * NsCalc.h(i, 91));
				double rOut = 0.66, rIn = 0.4;
				double yB = s[1] - 0.05, yT = s[1] + ch;

				// While cracking, the outer corners shake sideways in x. Their hash input changes
				// 14 times per second through int(tempo * 14).
				double desl = racha > 0.02 ? (NsCalc.h(i + (int) (tempo * 14), 92) - 0.5) * 0.05 * racha : 0;

				for (int f = 0; f < 4; f++) {
					double a1 = facesArg + f * Math.PI / 2, a2 = a1 + Math.PI / 2;
					double ax = s[0] + Math.cos(a1) * rOut + desl, az = s[2] + Math.sin(a1) * rOut;
					double bx = s[0] + Math.cos(a2) * rOut + desl, bz = s[2] + Math.sin(a2) * rOut;
					double cxi = s[0] + Math.cos(a1) * rIn, czi = s[2] + Math.sin(a1) * rIn;
					double dxi = s[0] + Math.cos(a2) * rIn, dzi = s[2] + Math.sin(a2) * rIn;
					Q0[0] = ax;
					Q0[1] = yB;
					Q0[2] = az;
					Q1[0] = bx;
					Q1[1] = yB;
					Q1[2] = bz;
					Q2[0] = dxi;
					Q2[1] = yT;
					Q2[2] = dzi;
					Q3[0] = cxi;
					Q3[1] = yT;
					Q3[2] = czi;
					L_BRILHO.quad(q, Q0, Q1, Q2, Q3, GELO[0] * 0.7, GELO[1] * 0.8, GELO[2] * 0.9,
							0.34 * frag);
					L_RASTRO.traco(q, ax, yB, az, cxi, yT, czi, 0.10, 0.22, 1.2, 1.4, 1.5, 0.85 * frag);
					fio(q, cxi, yT, czi, dxi, yT, dzi, 0.07, GELO, 0.7 * frag * NsCalc.ss(0.2, 0.9, casca));
				}

				// NsCalc.cascaTrincas decides how many bright crack strokes each body gets. They
				// sit at radius 0.6, between the shell's inner and outer radii.
				int trincas = NsCalc.cascaTrincas(i, racha);
				for (int k = 0; k < trincas; k++) {
					double ta = facesArg + NsCalc.h(i * 7 + k, 93) * Math.PI * 2;
					double ty = s[1] + ch * (0.2 + 0.6 * NsCalc.h(i * 7 + k, 94));
					double rE = 0.6;
					double ax = s[0] + Math.cos(ta) * rE, az = s[2] + Math.sin(ta) * rE;
					L_FEIXE.traco(q, ax, ty, az, ax + (NsCalc.h(i + k, 95) - 0.5) * 0.5, ty + 0.5 + 0.4 * NsCalc.h(i + k, 96),
							az + (NsCalc.h(i + k, 97) - 0.5) * 0.5, 0.06, 0.06, 1.5, 1.5, 1.5, 0.9);
				}
				// A top sparkle appears only on nearly finished shells, when casca > 0.9.
				if (casca > 0.9) {
					L_FAISCA.sprite(q, s[0], yT + 0.1, s[2], 0.9, 1.3, 1.5, 1.6, 0.5 + 0.5 * Math.sin(tempo * 3 + i));
				}
			}
		}
	}

	/**
	 * Three curve-driven sections: a crack creeping toward anchor "o", a river of light from
	 * "estrela" to the king's right palm, and a ring portal.
	 */
	static void casaLuz(AmPalcoQuadro q) {
		double tempo = NsMundo.relogio();

		double rach = NsCalc.clamp(q.curva("nt.rachadura", 0), 0, 1);
		if (rach > 0.01) {
			anc(q, "o", 0, 0.45, 0, ancA);

			// Up to 130 steps start 300 units behind the anchor on the stage z axis. dx is a
			// random walk damped by 0.9 per step, which keeps the sideways drift bounded. At full
			// rach the last step ends 6 units short, since 130 * 2.2615... = 294. The last four
			// segments are thicker, and the tip star disappears once rach reaches 0.999.
			int passos = (int) (130 * rach);
			double dx = 0, px = ancA[0], pz = ancA[2] - 300;
			for (int i = 1; i <= passos; i++) {
				dx = (dx + (NsCalc.h(i, 101) - 0.5) * 2.6) * 0.9;
				double x = ancA[0] + dx, z = ancA[2] - (300 - i * 2.2615384615384615);
				// Segments farther than 200 from the camera are skipped, but px and pz still
				// advance so the line stays continuous.
				if (dist(q, x, ancA[1], z) < 200) {
					fio(q, px, ancA[1], pz, x, ancA[1], z, i > passos - 4 ? 0.9 : 0.4, GELO,
							0.6 + 0.3 * Math.sin(tempo * 3 + i * 0.3));
				}
				px = x;
				pz = z;
			}
			if (rach < 0.999) estrela(q, px, ancA[1] + 0.3, pz, 2.2, GELO, 0.9);
		}

		double rio = NsCalc.clamp(q.curva("nt.rio", 0), 0, 1);
		if (rio > 0.01) {
			anc(q, "estrela", 0, 0, 0, ancA);

			// Uses the "palma_d" bone when it exists, otherwise a fixed offset from anchor "o",
			// written into ancB before rioDeLuz reads it.
			double[] mao = NsAtores.osso("rei", "palma_d");
			if (mao != null) {
				ancB[0] = mao[0];
				ancB[1] = mao[1];
				ancB[2] = mao[2];
			} else {
				anc(q, "o", -129, 147, 278, ancB);
			}
			rioDeLuz(q, ancA, ancB, rio, tempo, OURO, 220);
			estrela(q, ancA[0], ancA[1], ancA[2], 6, OURO, rio * 0.8);
			estrela(q, ancB[0], ancB[1], ancB[2], 26, OURO, rio * 0.6);
		}

		// Points are split into seven interleaved rings by i % 7. The angle uses i / 280 rather
		// than i / n, so a reduced count from pedir covers fewer turns of the 7-turn spiral
		// instead of thinning it. Each ring is 3 units smaller than the one before, squashed
		// vertically to 22%, and odd rings use AUR_V while even rings use AUR_X.
		double portal = NsCalc.clamp(q.curva("nt.portal", 0), 0, 1);
		if (portal > 0.01) {
			anc(q, "o", 0, 78, 44, ancA);
			int n = pedir(q, 280);
			for (int i = 0; i < n; i++) {
				int anel = i % 7;
				double ang = (i / 280.0) * Math.PI * 14 + tempo * (0.5 + anel * 0.08);
				double raioT = 26 - anel * 3 + 1.5 * Math.sin(ang * 3 + tempo * 2 + anel);
				raioT *= portal;
				double[] cor = anel % 2 == 1 ? AUR_V : AUR_X;
				L_BRILHO.sprite(q, ancA[0] + Math.cos(ang) * raioT,
						ancA[1] + Math.sin(ang) * raioT * 0.22 - anel * 0.8,
						ancA[2] + Math.sin(ang) * raioT,
						4.2 - anel * 0.3, cor[0], cor[1], cor[2], (0.55 - anel * 0.05) * portal);
			}
			L_BRILHO.sprite(q, ancA[0], ancA[1] - 2, ancA[2], 44 * portal, BRANCO[0], BRANCO[1], BRANCO[2], 0.45 * portal);
		}
	}

	/**
	 * Quadratic Bezier from a to b whose control point is 12 units along x from the midpoint and
	 * 34 above the higher end. escala is at least 1.2 and grows with length above 108. Example:
	 * length 180 gives 2.
	 */
	static void rioDeLuz(AmPalcoQuadro q, double[] a, double[] b, double prog, double tempo, double[] cor, int particulas) {

		double mx = (a[0] + b[0]) / 2 + 12, my = Math.max(a[1], b[1]) + 34, mz = (a[2] + b[2]) / 2;
		double comp = Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1])
				+ (b[2] - a[2]) * (b[2] - a[2]));
		double escala = Math.max(1.2, comp / 90.0);

		int seg = 28;
		double px = a[0], py = a[1], pz = a[2];
		// prog reveals the curve: 28 segments are drawn in order and the loop stops at the first t
		// beyond prog. Thickness peaks mid-curve through sin(t * pi).
		for (int i = 1; i <= seg; i++) {
			double t = (double) i / seg;
			if (t > prog) break;
			double u = 1 - t;
			double x = u * u * a[0] + 2 * u * t * mx + t * t * b[0];
			double y = u * u * a[1] + 2 * u * t * my + t * t * b[1];
			double z = u * u * a[2] + 2 * u * t * mz + t * t * b[2];
			double grossura = (0.8 + 1.6 * Math.sin(t * Math.PI)) * escala;
			L_BRILHO.traco(q, px, py, pz, x, y, z, grossura * 3.2, grossura * 3.2,
					cor[0], cor[1], cor[2], 0.40);
			L_FEIXE.traco(q, px, py, pz, x, y, z, grossura, grossura, 1.5, 1.4, 1.1, 0.8);
			px = x;
			py = y;
			pz = z;
		}

		int n = pedir(q, particulas);
		for (int i = 0; i < n; i++) {
			// Particles flow along the curve at 0.16 of its length per second, a full lap every
			// 6.25 seconds. Those beyond prog are hidden, and each is scattered around the curve
			// by the local thickness.
			double t = ((double) i / n + tempo * 0.16) % 1;
			if (t > prog) continue;
			double u = 1 - t;
			double grossura = (0.6 + 1.6 * Math.sin(t * Math.PI)) * escala;
			double x = u * u * a[0] + 2 * u * t * mx + t * t * b[0]
					+ Math.sin(i * 1.7 + tempo * 3) * grossura;
			double y = u * u * a[1] + 2 * u * t * my + t * t * b[1]
					+ Math.cos(i * 2.3 + tempo * 2) * grossura;
			double z = u * u * a[2] + 2 * u * t * mz + t * t * b[2] + Math.sin(i * 0.9) * grossura;
			L_FAISCA.sprite(q, x, y, z, (1.0 + 1.4 * NsCalc.h(i, 111)) * escala,
					cor[0], cor[1], cor[2], 0.8);
		}
	}

	/**
	 * Bookkeeping for flocos: paradoDesde stores when the "nt.tempo" curve last went above 0.5, or
	 * NaN when it is not above, and paradoTotal sums the time spent above. limparTempo resets both
	 * along with the NsVoc and NsChao state.
	 */
	private static double paradoDesde = Double.NaN;
	private static double paradoTotal = 0;

	static void limparTempo() {
		paradoDesde = Double.NaN;
		paradoTotal = 0;
		NsVoc.limpar();
		NsChao.limpar();
	}

	static void flocos(AmPalcoQuadro q) {
		double neve = NsCalc.clamp(q.curva("nt.neve", 0), 0, 1);
		double tempo = NsCalc.clamp(q.curva("nt.tempo", 0), 0, 1);
		double t0 = NsMundo.relogio();
		// This update runs before the early return, so an interval above 0.5 is closed and added
		// to the total even on frames that draw no flakes.
		if (tempo > 0.5) {
			if (Double.isNaN(paradoDesde)) paradoDesde = t0;
		} else if (!Double.isNaN(paradoDesde)) {
			paradoTotal += t0 - paradoDesde;
			paradoDesde = Double.NaN;
		}
		if (neve <= 0.02 && tempo <= 0.02) return;
		double t = NsCalc.relogioFlocos(t0, paradoDesde, paradoTotal, tempo);
		// Flake count is 700 * max(neve, 0.8 * tempo) before quality scaling. Example: neve 0.5
		// and tempo 0 request 350. NsCalc.floco places flake i around the camera at time t and
		// writes its size into out[3].
		int base = (int) (700 * Math.max(neve, tempo * 0.8));
		int n = pedir(q, base);
		double[] out = new double[4];
		double tam = 0.5 + 0.5 * tempo;
		double velInv = 1.0 + 1.2 * tempo;
		for (int i = 0; i < n; i++) {
			NsCalc.floco(i, t, q.cam[0], q.cam[1], q.cam[2], out);
			L_BRILHO.sprite(q, out[0], out[1], out[2], out[3] * 2.2 * velInv,
					BRANCO[0], BRANCO[1], BRANCO[2], tam);
			// Above tempo 0.5, every ninth flake also gets a larger cold spark.
			if (tempo > 0.5 && (i % 9) == 0) {
				L_FAISCA.sprite(q, out[0], out[1], out[2], out[3] * 7.0,
						GELO[0], GELO[1], GELO[2], 0.7 * tempo);
			}
		}
	}

	/**
	 * Collects many curve-driven effects around named anchors. The campfire anchor is written to
	 * ancB before the fog check because the column and clash sections below read ancB even when
	 * the fog curve is zero.
	 */
	static void mapaLuz(AmPalcoQuadro q) {
		double t = NsMundo.relogio();
		double tau = q.est.t;

		double av = NsCalc.clamp(q.curva("nt.avalanche", 0), 0, 1);
		if (av > 0.02) {
			anc(q, "ponte_coroa", 0, 0.3, 0, ancA);
			int n = 14;
			// Fourteen glowing bodies loop down the path, each moving dist from 8 to -32 with a
			// bouncing height. The loop period is 1 / 0.32, about 3.1 seconds.
			for (int i = 0; i < n; i++) {
				double fase = (t * 0.32 + i / (double) n) % 1;
				double dist = 8 - fase * 40;

				double lat = (NsCalc.h(i, 121) - 0.5) * 13;
				double y = ancA[1] + 1.2 + Math.abs(Math.sin(fase * 12 + i)) * 1.3;
				double tam = (2.2 + NsCalc.h(i, 122) * 2.0) * av;
				L_BRILHO.sprite(q, ancA[0] + lat, y, ancA[2] - dist, tam * 1.5, BRANCO[0], BRANCO[1], BRANCO[2], 0.8);
				L_BRILHO.sprite(q, ancA[0] + lat, y, ancA[2] - dist, tam * 0.7, 1.5, 1.5, 1.5, 0.9);
				L_RASTRO.traco(q, ancA[0] + lat, y + 0.4, ancA[2] - dist - 5, ancA[0] + lat, y, ancA[2] - dist,
						tam * 0.5, tam, GELO[0], GELO[1], GELO[2], 0.6);
			}
		}

		double placas = NsCalc.clamp(q.curva("nt.placas", 0), 0, 1);
		if (placas > 0.01) {
			anc(q, "alt_lago_coracao", 0, 0.3, 0, ancA);
			// Nine crack walks start at the lake anchor, one every 40 degrees, with step length
			// 1.8 and int(15 * placas) steps each.
			for (int i = 0; i < 9; i++) {
				double ang = i / 9.0 * Math.PI * 2 + 0.3;
				double raio = 1.8;
				double px = ancA[0], pz = ancA[2];
				double a = ang;
				for (int s = 0; s < (int) (15 * placas); s++) {
					a += (NsCalc.h(i * 17 + s, 123) - 0.5) * 0.8;
					double nx = px + Math.cos(a) * raio;
					double nz = pz + Math.sin(a) * raio;
					fio(q, px, ancA[1], pz, nx, ancA[1], nz, 0.22, GELO, 0.5);
					px = nx;
					pz = nz;
				}
			}
		}

		double flechas = NsCalc.clamp(q.curva("nt.flechas", 0), 0, 1);
		if (flechas > 0.02) {
			anc(q, "alt_lago_coracao", 0, 0.3, 0, ancA);
			int n = pedir(q, 40);
			for (int i = 0; i < n; i++) {
				double x = ancA[0] + (NsCalc.h(i, 124) - 0.5) * 50;
				double z = ancA[2] + (NsCalc.h(i, 125) - 0.5) * 50;
				// Each streak falls from height 60 to 0 at 30 units per second, with a per-streak
				// offset. NsCalc.mod wraps the height back into the 0..60 range.
				double fase = NsCalc.mod(60 - (t * 30 + NsCalc.h(i, 126) * 60), 60);
				L_RASTRO.traco(q, x + 1, ancA[1] + fase + 6, z, x, ancA[1] + fase, z, 0.25, 0.7,
						AUR_V[0], AUR_V[1], AUR_V[2], flechas * 0.7);
			}
		}

		double fl = NsCalc.clamp(q.curva("nt.flecha", 0), 0, 1);
		// Needs both the "nt.flecha" curve and a "nevasca" actor whose visibility exceeds 0.01.
		// Its position is converted with q.doShow, then a beam drops onto it from a point 90 units
		// higher.
		AmMotor.AtorS nvs = fl > 0.01 && q.est != null ? q.est.atores.get("nevasca") : null;
		if (nvs != null && nvs.vis > 0.01) {
			double[] p = q.doShow(nvs.pos);
			double fx = p[0], fy = p[1] + 4, fz = p[2];

			double cx = fx + 6, cy = fy + 90, cz = fz - 30;
			fio(q, cx, cy, cz, fx, fy, fz, 3.2, AUR_X, 0.55 * fl);
			fio(q, cx, cy, cz, fx, fy, fz, 1.2, AUR_V, 0.8 * fl);
			fio(q, fx + 1.5, fy + 14, fz - 4, fx, fy, fz, 0.5, BRANCO, fl);
			estrela(q, fx, fy, fz, 12, AUR_V, fl);
		}

		// Two dispersal clouds: snow rising up to 3 units at "ponte_coroa", and aurora-coloured
		// specks rising up to 40 at the lake anchor.
		desfaz(q, "nt.desfaz.neve", "ponte_coroa", BRANCO, 3);
		desfaz(q, "nt.desfaz.aurora", "alt_lago_coracao", AUR_V, 40);

		double fog = NsCalc.clamp(q.curva("nt.fogueira", 0), 0, 1);
		anc(q, "alt_circulo_fogueira", 0, 0.3, 0, ancB);
		if (fog > 0.01) {
			// The fire circle radius is 12 * fog. The flame streaks around its edge each cycle at
			// their own speed, shrinking as their phase rises.
			double raio = 12 * fog;
			anelChao(q, ancB[0], ancB[1], ancB[2], raio, FOGO, 0.9);
			anelChao(q, ancB[0], ancB[1], ancB[2], raio * 0.93, OURO, 0.5);
			discoChao(q, ancB[0], ancB[1] - 0.05, ancB[2], raio * 1.1, FOGO, 0.16);
			int n = pedir(q, 110);
			for (int i = 0; i < n; i++) {
				double ang = (double) i / n * Math.PI * 2;
				double fase = (t * (1.5 + NsCalc.h(i, 131)) + NsCalc.h(i, 132)) % 1;
				L_RASTRO.traco(q, ancB[0] + Math.cos(ang) * raio, ancB[1], ancB[2] + Math.sin(ang) * raio,
						ancB[0] + Math.cos(ang) * raio, ancB[1] + 0.6 + fase * 3.2,
						ancB[2] + Math.sin(ang) * raio, 0.5, 1.1 * (1 - fase) + 0.2,
						FOGO[0], FOGO[1] + 0.3 * (1 - fase), FOGO[2], 0.8);
			}
		}

		// The pillar is 90 * col high, with sparks climbing it in a loop and twisting by 0.1
		// radians per unit of height.
		double col = NsCalc.clamp(q.curva("nt.coluna", 0), 0, 1);
		if (col > 0.01) {
			L_FEIXE.poste(q, ancB[0], ancB[1], ancB[2], 14.0, 90 * col,
					OURO[0], OURO[1], OURO[2], 0.7 * col);
			L_FEIXE.poste(q, ancB[0], ancB[1], ancB[2], 5.0, 90 * col, 1.5, 1.4, 1.1, 0.8 * col);
			int n = pedir(q, 80);
			for (int i = 0; i < n; i++) {
				double y = ((t * 1.5 + NsCalc.h(i, 133)) % 1) * 90 * col;
				double ang = NsCalc.h(i, 134) * Math.PI * 2 + y * 0.1;
				double raio = 3 + 6 * NsCalc.h(i, 135);
				L_FAISCA.sprite(q, ancB[0] + Math.cos(ang) * raio, ancB[1] + y, ancB[2] + Math.sin(ang) * raio,
						3.2, OURO[0], OURO[1], OURO[2], 0.6 * col);
			}
		}

		// Two beams meet at a clash point: one from 4 above the fire, one from the midpoint of the
		// king's palms, falling back to an anchor offset if either palm is missing. "nt.clash"
		// defaults to 0.5 and slides the meeting point from the fire (0) to the hands (1).
		double fe = NsCalc.clamp(q.curva("nt.feixe", 0), 0, 1);
		if (fe > 0.01) {
			double[] mD = NsAtores.osso("rei", "palma_d"), mE = NsAtores.osso("rei", "palma_e");
			if (mD != null && mE != null) {
				ancC[0] = (mD[0] + mE[0]) / 2;
				ancC[1] = (mD[1] + mE[1]) / 2;
				ancC[2] = (mD[2] + mE[2]) / 2;
			} else {
				anc(q, "alt_lago_coracao", 0, 22, 14, ancC);
			}
			double vai = NsCalc.clamp(q.curva("nt.clash", 0.5), 0, 1);
			double sx = ancB[0], sy = ancB[1] + 4, sz = ancB[2];
			double spx = NsCalc.mix(sx, ancC[0], vai), spy = NsCalc.mix(sy, ancC[1], vai),
					spz = NsCalc.mix(sz, ancC[2], vai);
			double pulso = 0.85 + 0.15 * Math.sin(t * 31);
			L_FEIXE.traco(q, sx, sy, sz, spx, spy, spz, 9, 6, OURO[0], OURO[1], OURO[2], 0.8 * fe * pulso);
			L_FEIXE.traco(q, sx, sy, sz, spx, spy, spz, 2.6, 2.0, 1.5, 1.45, 1.2, 1.0 * fe);
			L_FEIXE.traco(q, ancC[0], ancC[1], ancC[2], spx, spy, spz, 7, 6, GELO[0], GELO[1], GELO[2],
					0.8 * fe * pulso);
			L_FEIXE.traco(q, ancC[0], ancC[1], ancC[2], spx, spy, spz, 2.2, 2.0, 1.3, 1.5, 1.6, 1.0 * fe);
			estrela(q, spx, spy, spz, 11 + 3 * Math.sin(t * 20), BRANCO, fe);
			int nf = pedir(q, 36);
			// rot changes 12 times per second, reshuffling the spark directions at that rate.
			int rot = (int) (t * 12);
			for (int i = 0; i < nf; i++) {
				double ang = NsCalc.h(i + rot, 141) * Math.PI * 2;
				double a2 = NsCalc.h(i + rot, 142) * Math.PI;
				double vel = 6 * NsCalc.h(i + rot, 143);
				double[] cor = (i % 2 == 0) ? OURO : GELO;
				L_FAISCA.sprite(q, spx + Math.cos(ang) * Math.sin(a2) * vel, spy + Math.cos(a2) * vel,
						spz + Math.sin(ang) * Math.sin(a2) * vel, 1.3, cor[0], cor[1], cor[2], fe);
			}
		}

		// Gifts fly from "cofre_encosta" to random spots in a 34-unit square around the pedestal
		// offset. Each starts after a delay of up to 0.55 of pr and takes 0.45 of pr to land.
		// Example: delay 0.2 and pr 0.425 give u 0.5 and eased e 0.75. The flight arcs 60 units
		// high, and colours cycle through four palettes by i % 4.
		double cr = NsCalc.clamp(q.curva("nt.cofre.racha", 0), 0, 1);
		double pr = NsCalc.clamp(q.curva("nt.presentes", 0), 0, 1);
		if (cr > 0.01 || pr > 0.01) {
			anc(q, "cofre_encosta", 0, 0, 0, ancA);
			anc(q, "pedestal_estrela", 0, 0.5, -18, ancC);
			if (cr > 0.01 && pr < 1) {
				estrela(q, ancA[0], ancA[1], ancA[2], 18 * cr * (1 - pr), GELO, cr * (1 - pr));
			}
			if (pr > 0.01) {
				int n = pedir(q, 110);
				for (int i = 0; i < n; i++) {
					double dly = NsCalc.h(i, 151) * 0.55;
					double u = NsCalc.clamp((pr - dly) / 0.45, 0, 1);
					if (u <= 0) continue;
					double e = 1 - (1 - u) * (1 - u);
					double bx = ancC[0] + (NsCalc.h(i, 152) - 0.5) * 34;
					double bz = ancC[2] + (NsCalc.h(i, 153) - 0.5) * 34;
					double x = NsCalc.mix(ancA[0], bx, e);
					double y = NsCalc.mix(ancA[1], ancC[1], e) + Math.sin(u * Math.PI) * 60;
					double z = NsCalc.mix(ancA[2], bz, e);
					double[] cor = switch (i % 4) {
						case 0 -> GELO;
						case 1 -> VERM;
						case 2 -> AUR_V;
						default -> OURO;
					};
					if (u < 1) {
						estrela(q, x, y, z, 1.6, cor, 0.9);
						L_RASTRO.traco(q, NsCalc.mix(ancA[0], bx, Math.max(0, e - 0.04)), y + 3,
								NsCalc.mix(ancA[2], bz, Math.max(0, e - 0.04)), x, y, z, 0.4, 1.0,
								GELO[0], GELO[1], GELO[2], 0.7);
					} else {
						L_BRILHO.sprite(q, x, y + 0.5, z, 1.5, cor[0], cor[1], cor[2], 0.5 + 0.3 * Math.sin(t * 3 + i));
						L_FAISCA.sprite(q, x, y + 0.9, z, 1.0, 1.3, 1.4, 1.5, 0.6);
					}
				}
			}
		}

		// This curve runs 0..2: the first unit fades shard visibility in, the second unit adds
		// gold rain streaks. Example: chv 1.5 gives chv1 1 and chv2 0.5.
		double chv = NsCalc.clamp(q.curva("nt.lascas.chuva", 0), 0, 2);
		double chv1 = Math.min(1, chv);
		double chv2 = NsCalc.clamp(chv - 1, 0, 1);
		if (chv > 0.01) {
			anc(q, "ponte_coroa", 0, 0.3, 0, ancA);
			if (chv2 > 0.01) {
				int n = pedir(q, 40);
				for (int i = 0; i < n; i++) {
					double x = ancA[0] + (NsCalc.h(i, 161) - 0.5) * 30;
					double z = ancA[2] + (NsCalc.h(i, 162) - 0.33) * 46;
					double fase = NsCalc.mod(40 - (t * (5 + 5 * NsCalc.h(i, 163)) + NsCalc.h(i, 164) * 40), 40);
					L_RASTRO.traco(q, x, ancA[1] + fase + 2.2, z, x, ancA[1] + fase, z, 0.2, 0.5,
							OURO[0], OURO[1], OURO[2], chv2 * 0.7);
				}
			}
			// Shards already picked are skipped. fc fades each shard in over its first third of a
			// second and out over the last two thirds of a second before some(). Shard z is
			// subtracted, matching anc's negated axis.
			for (NsLascas.Lasca lc : NsLascas.vivas(AmCliente.blocoMs(), tau, NsProva.plano())) {
				if (NsLascas.pega(lc.id())) continue;
				double idade = tau - lc.nasce();
				double fc = chv1 * Math.min(1, idade * 3) * Math.min(1, (lc.some() - tau) * 1.5);
				double ly = ancA[1] + lc.y() + 0.25 * Math.sin(t * 3 + lc.id());
				if (!(fc <= 0.01)) {
					estrela(q, ancA[0] + lc.x(), ly, ancA[2] - lc.z(), lc.ouro() ? 2.2 : 1.0, OURO, fc);
					if (lc.ouro()) {
						L_FEIXE.poste(q, ancA[0] + lc.x(), ancA[1], ancA[2] - lc.z(), 0.7, 9,
								OURO[0], OURO[1], OURO[2], 0.3 * fc);
					} else if (idade < 0.5) {
						anelChao(q, ancA[0] + lc.x(), ancA[1] + 0.05, ancA[2] - lc.z(),
								0.6 + 1.6 * idade, OURO, 0.45 * (1 - idade / 0.5));
					}
				}
			}

			// Each recent pickup gets a 0.7-second burst. Gold pickups use a larger star and ring
			// and 10 sparks; others use 6.
			for (NsLascas.Pega pg : NsLascas.recentes(tau)) {
				double k = NsCalc.clamp((tau - pg.t()) / 0.7, 0, 1);
				double bx = ancA[0] + pg.x(), bz = ancA[2] - pg.z();
				double[] c2 = pg.ouro() ? OURO : BRANCO;
				estrela(q, bx, ancA[1] + 0.8 + k * 1.2, bz, (pg.ouro() ? 4.5 : 2.4) * (0.4 + k), c2, 1 - k);
				anelChao(q, bx, ancA[1] + 0.06, bz, 0.8 + (pg.ouro() ? 5 : 3) * k, c2, 0.8 * (1 - k));
				for (int p = 0; p < (pg.ouro() ? 10 : 6); p++) {
					double ang = p * Math.PI * 2 / (pg.ouro() ? 10 : 6) + pg.t();
					L_FAISCA.sprite(q, bx + Math.cos(ang) * (0.4 + 1.4 * k),
							ancA[1] + 0.6 + 2.6 * k * (0.6 + 0.4 * NsCalc.h(p, 171)),
							bz + Math.sin(ang) * (0.4 + 1.4 * k), 0.7, c2[0], c2[1], c2[2], 1 - k);
				}
			}
		}
	}

	/**
	 * Draws only while the curve is strictly between about 0.01 and 0.999. 120 specks spread
	 * outward by up to 6 and upward by up to alt as k grows, fading as 1 - k. The anchor is offset
	 * 10 in dz before anc negates z.
	 */
	static void desfaz(AmPalcoQuadro q, String chaveCurva, String osso, double[] cor, double alt) {
		double k = NsCalc.clamp(q.curva(chaveCurva, 0), 0, 1);
		if (k <= 0.01 || k >= 0.999) return;
		anc(q, osso, 0, 0.3, 10, ancA);
		int n = pedir(q, 120);
		for (int i = 0; i < n; i++) {
			double ang = NsCalc.h(i, 171) * Math.PI * 2;
			double raio = 2.5 * NsCalc.h(i, 172) + k * 6.0 * NsCalc.h(i, 173);
			double y = NsCalc.h(i, 174) * 8 + k * alt * NsCalc.h(i, 175);
			L_BRILHO.sprite(q, ancA[0] + Math.cos(ang) * raio, ancA[1] + y,
					ancA[2] + Math.sin(ang) * raio, 1.2, cor[0], cor[1], cor[2], (1 - k) * 0.9);
		}
	}

	/**
	 * Reads q.est.tau, while mapaLuz reads q.est.t. Sections run in order: return river, kingdom
	 * star, break flash, mass shards, nearby shards, and lake arms. ancA and ancB are set once at
	 * the top and shared by all sections.
	 */
	static void lascas(AmPalcoQuadro q) {
		double tempo = NsMundo.relogio();
		double tau = q.est.tau;
		anc(q, "ab_estrela_coracao", 0, 0, 0, ancA);
		anc(q, "alt_lago_coracao", 0, 0.3, 0, ancB);

		double volta = NsCalc.clamp(q.curva("nt.rio.volta", 0), 0, 1);
		double reino = NsCalc.clamp(q.curva("nt.estrela.reino", 0), 0, 1);
		if (volta > 0.01) {
			// Uses the king's "coracao" bone when present, otherwise a point 20 above and 16
			// behind the lake anchor. The river is then drawn fully revealed with prog 1.
			double[] coracao = NsAtores.osso("rei", "coracao");
			if (coracao != null) {
				ancC[0] = coracao[0];
				ancC[1] = coracao[1];
				ancC[2] = coracao[2];
			} else {
				ancC[0] = ancB[0];
				ancC[1] = ancB[1] + 20;
				ancC[2] = ancB[2] - 16;
			}
			rioDeLuz(q, ancC, ancA, 1.0, tempo, OURO, 160);
		}
		if (reino > 0.01) {
			estrela(q, ancA[0], ancA[1], ancA[2], 20 * reino, OURO, reino);
			for (int i = 0; i < 6; i++) {
				double ang = i * Math.PI / 3 + tempo * 0.15;
				double raio = 30 * reino;
				L_RASTRO.traco(q, ancA[0] + Math.cos(ang) * raio, ancA[1] + Math.sin(ang) * raio, ancA[2],
						ancA[0], ancA[1], ancA[2], 0.6, 2.4, OURO[0], OURO[1], OURO[2], 0.5 * reino);
			}
		}

		double queb = NsCalc.clamp(q.curva("nt.estrela.quebra", 0), 0, 1);
		// conv counts from tau 92, and the flash lasts while conv < 1.2. Example: conv 0.6 gives
		// star size 54 and strength 0.5.
		double conv = tau - 92;
		if (queb > 0.01 && conv < 1.2) {
			estrela(q, ancA[0], ancA[1], ancA[2], 60 * (0.3 + conv), BRANCO, Math.max(0, 1 - conv / 1.2));
		}

		double mil = NsCalc.clamp(q.curva("nt.lascas.mil", 0), 0, 1);
		if (mil > 0.01) {
			// NsCalc.lasca fills saida5 with position, size and a mode flag in slot 4. Beyond 55
			// units the size scales with distance, so 110 away doubles it. The red tint applies
			// only with the "lascavz1" key, and varies with horizontal distance from the centre.
			int n = pedir(q, 1400);
			double cx = ancA[0], cy = ancA[1], cz = ancA[2];
			double yChao = ancB[1] - 0.3;

			boolean maldVz = NsChaves.ligado("lascavz1");
			double maldGrande = maldVz ? NsCalc.clamp(q.curva("nt.maldicao", 0), 0, 1) : 0;
			for (int i = 0; i < n; i++) {
				NsCalc.lasca(i, mil, tau, cx, cy, cz, yChao, saida5);
				double d = dist(q, saida5[0], saida5[1], saida5[2]);
				double tam = saida5[3] * Math.max(1, d / 55.0);
				double[] cor = maldGrande > 0.001
						? mixa(OURO, VERM, NsCalc.maldicaoEm(maldGrande,
								Math.hypot(saida5[0] - cx, saida5[2] - cz)), mistaA)
						: OURO;
				// Mode flag above 0.5 draws a soft glow; otherwise a spark is drawn, with a
				// falling streak on every third one.
				if (saida5[4] > 0.5) {

					L_BRILHO.sprite(q, saida5[0], saida5[1], saida5[2], tam * 0.8, cor[0], cor[1], cor[2], 0.55 * mil);
				} else {

					L_FAISCA.sprite(q, saida5[0], saida5[1], saida5[2], tam * 1.6, cor[0], cor[1], cor[2], 0.9 * mil);
					if (i % 3 == 0) {
						L_RASTRO.traco(q, saida5[0], saida5[1] + tam * 4, saida5[2], saida5[0], saida5[1], saida5[2],
								tam * 0.3, tam * 0.7, cor[0], cor[1], cor[2], 0.5 * mil);
					}
				}
			}
		}

		double perto = NsCalc.clamp(q.curva("nt.lascas.perto", 0), 0, 1);
		double maldicao = NsCalc.clamp(q.curva("nt.maldicao", 0), 0, 1);
		if (perto > 0.01) {

			// Blocks whose id starts with "b10" centre the shards on the pedestal offset;
			// otherwise on the lake anchor. Colour moves from gold to red with the curse curve,
			// and blue gains 0.15 at full strength.
			boolean enc = q.est.bloco != null && q.est.bloco.startsWith("b10");
			if (enc) anc(q, "pedestal_estrela", 0, 0.3, -18, ancC);
			else {
				ancC[0] = ancB[0];
				ancC[1] = ancB[1];
				ancC[2] = ancB[2];
			}
			double crR = NsCalc.mix(OURO[0], VERM[0], maldicao);
			double crG = NsCalc.mix(OURO[1], VERM[1], maldicao);
			double crB = NsCalc.mix(OURO[2], VERM[2] + 0.15, maldicao);
			double pintaCorpo = Math.min(1, perto * 2.5);
			boolean maldCorpo = NsChaves.ligado("lascavz1");
			int n = pedir(q, 220);
			for (int i = 0; i < n; i++) {
				double ang = NsCalc.h(i, 181) * Math.PI * 2;
				double raio = Math.sqrt(NsCalc.h(i, 182)) * 46;
				double yRel = NsCalc.lascaPertoY(i, tau - 92, enc);
				double px = ancC[0] + Math.cos(ang) * raio, pz = ancC[2] + Math.sin(ang) * raio;
				// With "lascavz1", low shards become solid bodies placed at the height
				// NsChao.ajustar returns, with a spark above. Without the key they stay sparks at
				// their computed height.
				if (yRel < 0.5 && maldCorpo) {
					// com lascavz1, a lasca baixa ganha corpo solido assente no chao
					double py = NsChao.ajustar(q, px, ancC[1] + yRel - 0.2, pz, 0.0);
					lascaCorpo(q, px, py, pz, 0.62 * (0.75 + 0.5 * NsCalc.h(i, 184)),
							NsCalc.h(i, 185) * Math.PI * 2, 0.45 + 0.75 * NsCalc.h(i, 186),
							maldicao, 0.92 * pintaCorpo);
					L_FAISCA.sprite(q, px, py + 0.3, pz, 0.9 + 0.3 * Math.sin(tempo * 4 + i), crR, crG, crB,
							perto * (0.8 - 0.3 * maldicao));
				} else if (yRel < 0.5) {
					L_FAISCA.sprite(q, px, ancC[1] + yRel, pz, 0.9 + 0.3 * Math.sin(tempo * 4 + i), crR, crG, crB,
							perto * (0.8 - 0.3 * maldicao));
				} else {
					L_BRILHO.sprite(q, px, ancC[1] + yRel, pz, 1.4, crR, crG, crB, perto * 0.8);
				}
			}
			// The close-up shard and the red wave appear only outside "b10" blocks with the key
			// on. The wave is limited to curse values strictly between 0.02 and 0.98.
			if (!enc && maldCorpo) lascaDoClose(q, tau, perto, maldicao, tempo);
			if (!enc && maldCorpo && maldicao > 0.02 && maldicao < 0.98) ondaVermelha(q, maldicao);
		}

		// Lake arms show only in blocks starting with "b9", after the break curve, and when
		// NsVoc.lagoEstrelaVale returns false. NsCalc.lagoPassos sets how many segments each of
		// the six arms has. While it is below 46, the last segment is brighter and the tip carries
		// a star.
		if (queb > 0.01 && q.est.bloco != null && q.est.bloco.startsWith("b9")
				&& !NsVoc.lagoEstrelaVale(q)) {
			int segLago = NsCalc.lagoPassos(tau - 92 - 0.8);
			if (segLago > 0) {
				// Brightness starts at 1.0 at 0.8 seconds past tau 92 and decays toward 0.55.
				// Example: 4 seconds later gives 0.55 + 0.45 * e^-1 = 0.716.
				double lagoF = 0.55 + 0.45 * Math.exp(-(tau - 92 - 0.8) * 0.25);
				double lagoR = NsCalc.mix(OURO[0], VERM[0], maldicao * 0.7);
				double lagoG = NsCalc.mix(OURO[1], 0.45, maldicao * 0.7);
				double lagoB = NsCalc.mix(OURO[2], 0.6, maldicao * 0.7);
				double[] lagoCor = {lagoR, lagoG, lagoB};
				for (int i = 0; i < 6; i++) {
					double b0x = ancB[0], b0z = ancB[2];

					for (int s = 1; s <= segLago; s++) {
						NsCalc.lagoBraco(i, s, tmp);
						double nx = ancB[0] + tmp[0];
						double nz = ancB[2] - tmp[1];
						fio(q, b0x, ancB[1], b0z, nx, ancB[1], nz, tmp[2] * 0.5, lagoCor,
								lagoF * (s == segLago && segLago < 46 ? 1.0 : 0.75));
						b0x = nx;
						b0z = nz;
					}

					if (segLago < 46) estrela(q, b0x, ancB[1] + 0.3, b0z, 3.0, BRANCO, 0.9);
				}
				estrela(q, ancB[0], ancB[1] + 0.5, ancB[2], 9, lagoCor, lagoF);
				discoChao(q, ancB[0], ancB[1] - 0.05, ancB[2], 16, lagoCor, 0.22 * lagoF);
			}
		}
	}

	/**
	 * Room for 8 quads of four corners with three coordinates each, 96 doubles. NsCalc.corpoLasca
	 * reports how many quads it filled.
	 */
	private static final double[] corpoBuf = new double[8 * 12];
	private static final double[] corLasca = new double[3];
	private static final double[] ancLago = new double[3];
	private static final double[] P0 = new double[3];
	private static final double[] P1 = new double[3];
	private static final double[] P2 = new double[3];
	private static final double[] P3 = new double[3];

	/**
	 * Copies each filled quad's 12 values into P0..P3 and queues it in the ALFA body batch.
	 * NsCalc.corLasca picks a colour from the curse value and the face parity.
	 */
	static void lascaCorpo(AmPalcoQuadro q, double x, double y, double z, double tam, double rot,
						   double alt, double maldicao, double f) {
		if (f <= 0.01) return;
		int n = NsCalc.corpoLasca(x, y, z, tam, rot, alt, corpoBuf);
		for (int f2 = 0; f2 < n; f2++) {

			NsCalc.corLasca(maldicao, f2 % 2, corLasca);
			int i = f2 * 12;
			P0[0] = corpoBuf[i];
			P0[1] = corpoBuf[i + 1];
			P0[2] = corpoBuf[i + 2];
			P1[0] = corpoBuf[i + 3];
			P1[1] = corpoBuf[i + 4];
			P1[2] = corpoBuf[i + 5];
			P2[0] = corpoBuf[i + 6];
			P2[1] = corpoBuf[i + 7];
			P2[2] = corpoBuf[i + 8];
			P3[0] = corpoBuf[i + 9];
			P3[1] = corpoBuf[i + 10];
			P3[2] = corpoBuf[i + 11];
			L_CORPO.quad(q, P0, P1, P2, P3, corLasca[0], corLasca[1], corLasca[2], f);
		}
	}

	/**
	 * Before tau 92 and without the lake anchor, nothing is drawn. Height above ground holds at 30
	 * for the first 0.4 seconds, then drops 22 per second, landing about 1.76 seconds in. Until
	 * then only a falling star and trail are drawn, and the method returns early.
	 */
	static void lascaDoClose(AmPalcoQuadro q, double tau, double perto, double maldicao, double tempo) {

		double cl = tau - 92;
		if (cl < 0) return;
		if (!temAncora(q, "alt_lago_coracao")) return;
		double[] a = NsCalc.LASCA_CLOSE;
		anc(q, "alt_lago_coracao", a[0], a[1], a[2], ancLago);

		double chao = NsChao.ajustar(q, ancLago[0], ancLago[1] - 0.4, ancLago[2], 0.0);
		double f = Math.min(1, perto * 2.5);
		double subiu = Math.max(0, 30.0 - Math.max(0, cl - 0.4) * 22.0);
		double[] out = new double[3];
		double[] cor = mixa(OURO, VERM, maldicao, out);
		if (subiu > 0.01) {
			// antes de pousar, a lasca desce do alto ate o chao
			estrela(q, ancLago[0], chao + subiu, ancLago[2], 1.4, OURO, f);
			L_RASTRO.traco(q, ancLago[0], chao + subiu + 5.0, ancLago[2], ancLago[0], chao + subiu,
					ancLago[2], 0.2, 0.6, OURO[0], OURO[1], OURO[2], 0.8 * f);
			return;
		}
		// pousada: corpo solido tingido pela maldicao, com brilho que pulsa no meio da curva
		lascaCorpo(q, ancLago[0], chao, ancLago[2], 1.15, Math.toRadians(315),
				Math.toRadians(55), maldicao, 0.96 * f);
		// pulso = 4m(1 - m) is 0 at curse 0 and 1, and peaks at 1 when the curse is 0.5.
		double pulso = 4.0 * maldicao * (1 - maldicao);
		L_BRILHO.sprite(q, ancLago[0], chao + 0.45, ancLago[2], 1.6 + 1.4 * pulso, cor[0], cor[1],
				cor[2], (0.35 + 0.4 * pulso) * f);
		L_FAISCA.sprite(q, ancLago[0], chao + 0.9, ancLago[2], 1.2 + 0.3 * Math.sin(tempo * 3), cor[0],
				cor[1], cor[2], 0.6 * f);
		discoChao(q, ancLago[0], chao + 0.03, ancLago[2], 0.9 + 0.5 * pulso, cor, 0.3 * f);

		if (pulso > 0.02) {
			anelChao(q, ancLago[0], chao + 0.04, ancLago[2], 0.6 + 2.4 * maldicao, VERM, 0.7 * pulso * f);
		}
	}

	/**
	 * Same square as anelChaoN, but without its radius and strength checks, plus a red ring. fade
	 * is 1.2 * (1 - curse) capped at 1. Example: curse 0.5 gives 0.6.
	 */
	static void ondaVermelha(AmPalcoQuadro q, double maldicao) {

		if (!temAncora(q, "alt_lago_coracao")) return;
		anc(q, "alt_lago_coracao", 0, 0.14, 0, ancLago);
		double raio = NsCalc.ondaVermelhaRaio(maldicao);
		double fade = Math.min(1, (1 - maldicao) * 1.2);

		Q0[0] = ancLago[0] - raio / 0.82;
		Q0[1] = ancLago[1];
		Q0[2] = ancLago[2] + raio / 0.82;
		Q1[0] = ancLago[0] + raio / 0.82;
		Q1[1] = ancLago[1];
		Q1[2] = ancLago[2] + raio / 0.82;
		Q2[0] = ancLago[0] + raio / 0.82;
		Q2[1] = ancLago[1];
		Q2[2] = ancLago[2] - raio / 0.82;
		Q3[0] = ancLago[0] - raio / 0.82;
		Q3[1] = ancLago[1];
		Q3[2] = ancLago[2] - raio / 0.82;
		L_ANEL_N.quad(q, Q0, Q1, Q2, Q3, 1.15, 0.06, 0.12, 0.7 * fade);
		anelChao(q, ancLago[0], ancLago[1] + 0.01, ancLago[2], raio, VERM, 0.9 * fade);
	}

	/**
	 * Cached set of marked player ids, plus the JSON element it was built from.
	 */
	private static final Set<UUID> MARCADOS = new HashSet<>();
	private static JsonElement marcadosDe;

	/**
	 * Rebuilt only when estadoCru returns a different element instance than last time. Entries
	 * that are not valid UUID strings are skipped. A runtime exception leaves whatever was built
	 * so far and returns it.
	 */
	static Set<UUID> marcados() {
		try {
			JsonElement el = NatalShowCliente.estadoCru().get("marcados");
			if (el == marcadosDe) return MARCADOS;
			marcadosDe = el;
			MARCADOS.clear();
			if (el != null && el.isJsonArray()) {
				for (JsonElement e : el.getAsJsonArray()) {
					if (e.isJsonPrimitive()) {
						try { MARCADOS.add(UUID.fromString(e.getAsString())); }
						catch (IllegalArgumentException ignorar) { }
					}
				}
			}
		} catch (RuntimeException ignorar) { }
		return MARCADOS;
	}

	// indices de corpos marcados quando nao ha lista de marcados
	static final int[] SEM_LISTA = {3, 11, 19, 27, 38, 46, 57, 64, 79, 91};

	/**
	 * With collected bodies, marks either the listed ids or, when the list is empty, the fixed
	 * indices in SEM_LISTA, skipping bodies flagged in CORPO_FORA. Without bodies, it falls back
	 * to world players in the list, converted with mundoParaPalco. visivelIdx counts only drawn
	 * crowns, to offset their bob phase.
	 */
	static void coroas(AmPalcoQuadro q) {
		double k = NsCalc.clamp(q.curva("nt.coroas", 0), 0, 1);
		if (k <= 0.01) return;
		Set<UUID> marcados = marcados();
		if (nCorpos > 0) {
			for (int i = 0; i < nCorpos; i++) {
				// sem lista, marca so os indices de SEM_LISTA; com a lista, so os nomeados nela.
				boolean marcado = marcados.isEmpty() ? semLista(i)
						: CORPO_ID[i] != null && marcados.contains(CORPO_ID[i]);
				if (marcado && !CORPO_FORA[i])
					coroa(q, CORPOS[i][0], CORPOS[i][1], CORPOS[i][2], k, i);
			}
		} else if (!marcados.isEmpty()) {
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ == null) return;
			float pt = mc.m_91296_();
			int visivelIdx = 0;
			for (AbstractClientPlayer fisg : mc.f_91073_.m_6907_()) {
				if (!marcados.contains(fisg.m_20148_()) || fisg.m_5833_() || fisg.m_20145_()) continue;
				if (fisg == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
				Vec3 pos = fisg.m_20318_(pt);
				mundoParaPalco(q, pos.f_82479_, pos.f_82480_, pos.f_82481_, ancA);
				coroa(q, ancA[0], ancA[1], ancA[2], k, visivelIdx++);
			}
		}
	}

	/**
	 * Linear scan of the ten fixed indices.
	 */
	static boolean semLista(int i) {
		for (int s : SEM_LISTA) if (s == i) return true;
		return false;
	}

	/**
	 * The crown floats 2.42 above the given position, bobbing by 0.06. Six spikes alternate
	 * between 0.42 and 0.28 tall and rotate at 0.8 radians per second. A glow, a spark and a
	 * 30-unit pillar are all scaled by fade.
	 */
	static void coroa(AmPalcoQuadro q, double px, double py, double pz, double fade, int idx) {
		double tempo = NsMundo.relogio();
		double y = py + 2.42 + 0.06 * Math.sin(tempo * 2 + idx);
		double aro = 0.36 * fade;

		anelChao(q, px, y, pz, aro, GELO, 0.95 * fade);

		for (int k = 0; k < 6; k++) {
			double ang = k * Math.PI / 3 + tempo * 0.8;
			double hx = px + Math.cos(ang) * aro, hz = pz + Math.sin(ang) * aro;
			double h = (k % 2 == 0 ? 0.42 : 0.28) * fade;
			L_RASTRO.traco(q, hx, y + h, hz, hx, y, hz, 0.03, 0.13, 1.2, 1.45, 1.6, 0.95 * fade);
		}
		L_BRILHO.sprite(q, px, y + 0.1, pz, 1.5 * fade, GELO[0], GELO[1], GELO[2], 0.5 * fade);
		L_FAISCA.sprite(q, px, y + 0.45 * fade, pz, 0.9, 1.4, 1.5, 1.6, 0.6 + 0.4 * Math.sin(tempo * 4 + idx));
		L_FEIXE.poste(q, px, y + 0.3, pz, 0.55, 30.0 * fade,
				GELO[0], GELO[1], GELO[2], 0.28 * fade);
	}
}
