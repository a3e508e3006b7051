package com.dragonminez.champions.bosses.relojoeiro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/**
 * Lê o geo.json e as animações do Relojoeiro e posa o esqueleto a partir deles: o <b>grupo</b> de
 * cada osso, a <b>ponta</b> de cada um e os {@link #cubo cubos} no mundo.
 *
 * <p><b>Carrega em uma tentativa só.</b> Se não der certo, fica <b>um aviso no log</b> e
 * {@link #padrao()} devolve {@code null} dali em diante.
 */
public final class RelojoeiroPose {

	public static final String GEO = "/assets/dragonminez/geo/entity/relojoeiro.geo.json";
	public static final String ANIM = "/assets/dragonminez/animations/entity/relojoeiro.animation.json";

	/**
	 * These are the values grupo returns. G_OUTRO is used when no bone up the chain has a known
	 * name.
	 */
	public static final int G_COLAR = 0, G_AMPOLA_SUP = 1, G_AMPOLA_INF = 2, G_DISCO = 3;
	public static final int G_PONTEIRO = 4, G_AGULHA = 5, G_PENDULO = 6, G_OUTRO = 7;

	private static final double RAD = Math.PI / 180.0;

	// ── o esqueleto, lido uma vez ──
	final int nOssos;
	final String[] nome;
	final int[] pai;
	final int[] grupo;
	final double[][] base;   // o pivô relativo ao do pai: a posição de repouso
	final double[][] rot0;   // a pose de repouso, em graus
	final java.util.Map<String, Integer> indice = new java.util.HashMap<>();

	// ── os cubos, por osso ──
	final int nCubos;
	final int[] cuboOsso;        // a qual osso o cubo s pertence
	final double[][] cuboL;      // o cubo no frame do osso: m[12], posição em 3,7,11
	final double[][] cuboCentro; // o centro do cubo, relativo ao pivô dele
	final double[][] cuboMeio;   // o meio-tamanho do cubo
	final double[][] ponta;      // a ponta de cada osso no frame dele: a âncora da partícula

	// ── as animações, lidas uma vez ──
	final java.util.Map<String, Clipe> clipes = new java.util.HashMap<>();

	// ── o desenho, refeito a cada pose ──
	/** O mundo de cada osso: rotação e escala nas colunas 0..2, pivô em 3/7/11. */
	final double[][] W;
	/** Osso com escala (quase) zero, ou filho de um: não aparece. */
	final boolean[] oculto;
	private final double[] buffer = new double[12];
	private final double[] amostra = new double[3];
	/** Os ossos com ajuste próprio no posamento. */
	private final int iCorpo, iMostrador, iAgulhaFrente;
	private static RelojoeiroPose padrao;
	private static boolean falhou;

	// ────────────────────────────────── as animações ──

	/** Um canal de animação: tempos e vetores de 3, interpolados linearmente. */
	static final class Canal {
		final double[] t;
		final double[] v;

		Canal(double[] t, double[] v) {
			this.t = t;
			this.v = v;
		}

		void em(double tempo, double[] saida) {
			int n = t.length;
			if (n == 1 || tempo <= t[0]) {
				saida[0] = v[0];
				saida[1] = v[1];
				saida[2] = v[2];
				return;
			}
			if (tempo >= t[n - 1]) {
				saida[0] = v[3 * n - 3];
				saida[1] = v[3 * n - 2];
				saida[2] = v[3 * n - 1];
				return;
			}
			int lo = 0, hi = n - 1;
			while (hi - lo > 1) {
				int meio = (lo + hi) >>> 1;
				if (t[meio] <= tempo) lo = meio;
				else hi = meio;
			}
			// The search keeps t[lo] <= tempo < t[hi], so t[hi] > t[lo] and this never divides by
			// zero. For example, with keys at 0 and 1, values 0 and 10, and tempo 0.25, the result
			// is 2.5.
			double frac = (tempo - t[lo]) / (t[hi] - t[lo]);
			for (int c = 0; c < 3; c++)
				saida[c] = v[3 * lo + c] + (v[3 * hi + c] - v[3 * lo + c]) * frac;
		}
	}

	public static final class Clipe {
		public final String nome;
		public final double dur;
		public final boolean laco;
		/** Por osso: rotação em graus BEDROCK, posição em voxels, escala. Null = não há canal. */
		final Canal[] rot, pos, esc;

		Clipe(String nome, double dur, boolean laco, int i) {
			this.nome = nome;
			this.dur = dur;
			this.laco = laco;
			this.rot = new Canal[i];
			this.pos = new Canal[i];
			this.esc = new Canal[i];
		}
	}

	// ────────────────────────────────── a leitura ──

	private RelojoeiroPose(JsonObject geo, JsonObject anim) {
		JsonArray bonesJ = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");
		nOssos = bonesJ.size();
		nome = new String[nOssos];
		pai = new int[nOssos];
		grupo = new int[nOssos];
		base = new double[nOssos][3];
		rot0 = new double[nOssos][3];
		W = new double[nOssos][12];
		oculto = new boolean[nOssos];
		ponta = new double[nOssos][3];
		double[][] pivoMundo = new double[nOssos][3];

		// os cubos crus, que a ponta de cada osso é a maior das distâncias deles
		java.util.List<double[]> cubosL = new java.util.ArrayList<>();
		java.util.List<double[]> cubosCentro = new java.util.ArrayList<>();
		java.util.List<double[]> cubosMeio = new java.util.ArrayList<>();
		java.util.List<Integer> cubosOsso = new java.util.ArrayList<>();
		double[] maiorDist2 = new double[nOssos];

		for (int i = 0; i < nOssos; i++) {
			JsonObject o = bonesJ.get(i).getAsJsonObject();
			nome[i] = o.get("name").getAsString();
			indice.put(nome[i], i);

			// o x do Bedrock vem espelhado
			double[] pv = vec(o.get("pivot"));
			pivoMundo[i] = new double[]{-pv[0], pv[1], pv[2]};
			// The parent is looked up only among names already put in indice, so a bone must come
			// after its parent in the file. An unknown or later parent gives -1, and the bone is
			// treated as a root.
			pai[i] = o.has("parent") ? indice.getOrDefault(o.get("parent").getAsString(), -1) : -1;
			double[] pp = pai[i] >= 0 ? pivoMundo[pai[i]] : new double[3];
			base[i] = new double[]{pivoMundo[i][0] - pp[0], pivoMundo[i][1] - pp[1], pivoMundo[i][2] - pp[2]};
			if (o.has("rotation")) {
				double[] r = vec(o.get("rotation"));
				// With x mirrored, the x and y rotations change sign and z keeps its sign. The
				// same signs are applied to the animated values in posar.
				rot0[i] = new double[]{-r[0], -r[1], r[2]};
			}

			if (o.has("cubes")) for (JsonElement ce : o.getAsJsonArray("cubes")) {
				JsonObject c = ce.getAsJsonObject();
				// o cubo cru, no espelho do jogo: as faces para -x também se invertem
				double[] origin = vec(c.get("origin"));
				double[] size = vec(c.get("size"));
				double infl = c.has("inflate") ? c.get("inflate").getAsDouble() : 0.0;
				// Mirroring x swaps the cube's min and max. For example, origin x 2, size 3 and
				// inflate 0 give from -5 and to -2.
				double[] from = {-(origin[0] + size[0]) - infl, origin[1] - infl, origin[2] - infl};
				double[] to = {-origin[0] + infl, origin[1] + size[1] + infl, origin[2] + size[2] + infl};

				// pivô e rotação próprios do cubo, se houver
				double[] pivoC = pivoMundo[i];
				double[] rotC = {0, 0, 0};
				if (c.has("pivot")) {
					double[] q = vec(c.get("pivot"));
					pivoC = new double[]{-q[0], q[1], q[2]};
				}
				if (c.has("rotation")) {
					double[] r = vec(c.get("rotation"));
					rotC = new double[]{-r[0], -r[1], r[2]};
				}
				double[] wc = new double[12];
				RelojoeiroPose.euler(rotC[0] * RAD, rotC[1] * RAD, rotC[2] * RAD, wc);
				// o pivô do cubo relativo ao do osso, no repouso
				wc[3] = pivoC[0] - pivoMundo[i][0];
				wc[7] = pivoC[1] - pivoMundo[i][1];
				// Index 11 is the z translation.
				wc[8 + 3] = pivoC[2] - pivoMundo[i][2];

				// centro e meio-tamanho, relativos ao pivô do cubo
				double[] cent = {(from[0] + to[0]) / 2 - pivoC[0], (from[1] + to[1]) / 2 - pivoC[1], (from[2] + to[2]) / 2 - pivoC[2]};
				double[] meio = {(to[0] - from[0]) / 2, (to[1] - from[1]) / 2, (to[2] - from[2]) / 2};

				cubosL.add(wc);
				cubosCentro.add(cent);
				cubosMeio.add(meio);
				cubosOsso.add(i);

				// a ponta: a maior das distâncias dos oito cantos do cubo, no frame do osso
				for (int k = 0; k < 8; k++) {
					double li = (k & 1) == 0 ? -meio[0] : meio[0];
					double lj = (k & 2) == 0 ? -meio[1] : meio[1];
					double lk = (k & 4) == 0 ? -meio[2] : meio[2];
					double x = cent[0] + li, y = cent[1] + lj, z = cent[2] + lk;
					double wx = wc[0] * x + wc[1] * y + wc[2] * z + wc[3];
					double wy = wc[4] * x + wc[5] * y + wc[6] * z + wc[7];
					double wz = wc[8] * x + wc[9] * y + wc[10] * z + wc[11];
					double d2 = wx * wx + wy * wy + wz * wz;
					// The comparison is strict, so a corner exactly on the pivot never replaces
					// the zero tip.
					if (d2 > maiorDist2[i]) {
						maiorDist2[i] = d2;
						ponta[i][0] = wx;
						ponta[i][1] = wy;
						ponta[i][2] = wz;
					}
				}
			}
		}

		nCubos = cubosOsso.size();
		cuboOsso = new int[nCubos];
		cuboL = new double[nCubos][];
		cuboCentro = new double[nCubos][];
		cuboMeio = new double[nCubos][];
		for (int s = 0; s < nCubos; s++) {
			cuboOsso[s] = cubosOsso.get(s);
			cuboL[s] = cubosL.get(s);
			cuboCentro[s] = cubosCentro.get(s);
			cuboMeio[s] = cubosMeio.get(s);
		}
		for (int i = 0; i < nOssos; i++) grupo[i] = grupoDe(i);
		iCorpo = indice.getOrDefault("corpo", -1);
		iMostrador = indice.getOrDefault("mostrador", -1);
		iAgulhaFrente = indice.getOrDefault("agulha_4_1", -1);

		for (java.util.Map.Entry<String, JsonElement> e : anim.getAsJsonObject("animations").entrySet()) {
			JsonObject a = e.getValue().getAsJsonObject();
			// Only a boolean true or the string "loop" makes the clip loop. Any other value plays
			// it once.
			boolean laco = a.has("loop") && a.get("loop").isJsonPrimitive()
					&& (a.get("loop").getAsJsonPrimitive().isBoolean()
					? a.get("loop").getAsBoolean() : "loop".equals(a.get("loop").getAsString()));
			// A missing length gives 0, which turns off the wrap in posar.
			Clipe clipe = new Clipe(e.getKey(), a.has("animation_length") ? a.get("animation_length").getAsDouble() : 0.0, laco, nOssos);
			if (a.has("bones")) for (java.util.Map.Entry<String, JsonElement> be : a.getAsJsonObject("bones").entrySet()) {
				Integer i = indice.get(be.getKey());
				// Bones the geometry does not know are ignored.
				if (i == null || !be.getValue().isJsonObject()) continue;
				JsonObject b = be.getValue().getAsJsonObject();
				clipe.rot[i] = canal(b.get("rotation"));
				clipe.pos[i] = canal(b.get("position"));
				clipe.esc[i] = canal(b.get("scale"));
			}
			clipes.put(e.getKey(), clipe);
		}
	}

	/** O grupo de um osso: o do primeiro osso de nome conhecido, dele mesmo para cima. */
	private int grupoDe(int i) {
		// The walk goes from the bone itself to its ancestors and stops at the first known name,
		// so the closest named bone decides.
		for (int o = i; o >= 0; o = pai[o]) {
			String n = nome[o];
			if (n.startsWith("pendulo_")) return G_PENDULO;
			if (n.startsWith("ponteiro_")) return G_PONTEIRO;
			if (n.startsWith("agulha_")) return G_AGULHA;
			if (n.equals("ampola_sup")) return G_AMPOLA_SUP;
			if (n.equals("ampola_inf")) return G_AMPOLA_INF;
			if (n.equals("mostrador")) return G_DISCO;
			if (n.equals("pescoco")) return G_COLAR;
		}
		return G_OUTRO;
	}

	private static Canal canal(JsonElement e) {
		if (e == null || e.isJsonNull()) return null;
		// A bare array is a constant channel with a single key at time 0.
		if (e.isJsonArray()) return new Canal(new double[]{0}, vec(e));
		if (!e.isJsonObject()) return null;
		java.util.List<double[]> chaves = new java.util.ArrayList<>();
		for (java.util.Map.Entry<String, JsonElement> ce : e.getAsJsonObject().entrySet()) {
			double tt;
			try {
				// Keys that do not parse as numbers are skipped.
				tt = Double.parseDouble(ce.getKey());
			} catch (NumberFormatException x) {
				continue;
			}
			JsonElement valor = ce.getValue();
			if (valor.isJsonObject()) {
				JsonObject o = valor.getAsJsonObject();
				// For a keyframe object, "post" is preferred, then "vector", then "pre".
				valor = o.has("post") ? o.get("post") : o.has("vector") ? o.get("vector") : o.get("pre");
			}
			if (valor == null || !valor.isJsonArray()) continue;
			double[] v = vec(valor);
			chaves.add(new double[]{tt, v[0], v[1], v[2]});
		}
		// A channel with no usable key becomes null rather than empty, so em never sees zero keys.
		if (chaves.isEmpty()) return null;
		// Key times in the file need not be in numeric order, and em's binary search needs them
		// ascending.
		chaves.sort((a, b) -> Double.compare(a[0], b[0]));
		double[] t = new double[chaves.size()];
		double[] v = new double[chaves.size() * 3];
		for (int i = 0; i < chaves.size(); i++) {
			double[] k = chaves.get(i);
			t[i] = k[0];
			v[3 * i] = k[1];
			v[3 * i + 1] = k[2];
			v[3 * i + 2] = k[3];
		}
		return new Canal(t, v);
	}

	private static double[] vec(JsonElement e) {
		JsonArray a = e.getAsJsonArray();
		double[] v = new double[3];
		// Missing or non-numeric components become 0, and components past the third are ignored.
		for (int i = 0; i < 3 && i < a.size(); i++)
			v[i] = a.get(i).isJsonPrimitive() && a.get(i).getAsJsonPrimitive().isNumber()
					? a.get(i).getAsDouble() : 0.0;
		return v;
	}

	// ────────────────────────────────── as fontes ──

	/** Lê o modelo e as animações dos <b>readers</b>. */
	public static RelojoeiroPose ler(Reader geo, Reader anim) {
		return new RelojoeiroPose(JsonParser.parseReader(geo).getAsJsonObject(),
				JsonParser.parseReader(anim).getAsJsonObject());
	}

	/**
	 * Lê dos <b>recursos</b>, <b>uma vez</b>, e guarda. Se falhar, avisa no log e devolve
	 * {@code null} daí em diante, sem tentar de novo.
	 */
	public static synchronized RelojoeiroPose padrao() {
		// falhou keeps a failed load from being retried. synchronized makes the single attempt
		// hold across threads.
		if (padrao == null && !falhou) {
			try (InputStream g = RelojoeiroPose.class.getResourceAsStream(GEO);
				 InputStream a = RelojoeiroPose.class.getResourceAsStream(ANIM)) {
				if (g == null || a == null)
					throw new IllegalStateException("recurso não achado");
				padrao = ler(new InputStreamReader(g, StandardCharsets.UTF_8),
						new InputStreamReader(a, StandardCharsets.UTF_8));
			} catch (Exception | LinkageError e) {
				falhou = true;//uma tentativa só
				try {//o logger também pode faltar
					LoggerFactory.getLogger("DMZ/Bosses")
							.warn("[relojoeiro] luta no ar: modelo não lido ({}); fica o acerto antigo", e.toString());
				} catch (LinkageError ignorado) {
				}
			}
		}
		return padrao;
	}

	// ────────────────────────────────── a consulta ──

	public Clipe clipe(String nome) {
		return nome == null ? null : clipes.get(nome);
	}

	public int osso(String nome) {
		return indice.getOrDefault(nome, -1);
	}

	public int ossos() {
		return nOssos;
	}

	public int cubos() {
		return nCubos;
	}

	public String nomeOsso(int i) {
		return nome[i];
	}

	public int grupo(int i) {
		return grupo[i];
	}

	// ────────────────────────────────── o posamento ──

	/**
	 * Posa o esqueleto no {@code tempo} da animação. Com {@code virado}, o corpo gira 180° (menos no
	 * inverter) e, nos ponteiros, o mostrador é espelhado.
	 */
	public void posar(Clipe clipe, double tempo, boolean virado) {
		// o inverter não leva o giro de 180 do corpo
		boolean inverter = clipe != null && clipe.nome.equals("animation.relojoeiro.inverter");
		// nos ponteiros virados, o mostrador anima espelhado
		boolean reverso = false;
		if (virado && !inverter && clipe != null && clipe.nome.equals("animation.relojoeiro.ponteiros"))
			reverso = true;
		if (clipe != null && clipe.laco && clipe.dur > 0) {
			// This is a modulo that stays positive. For example, tempo -0.5 with dur 2 gives 1.5.
			// Clips that do not loop are held at their ends by em instead.
			tempo = ((tempo % clipe.dur) + clipe.dur) % clipe.dur;
		}
		// This single pass relies on parents coming first. W[pai[i]] and oculto[pai[i]] must
		// already hold this pose's values when bone i is built.
		for (int i = 0; i < nOssos; i++) {
			double rx = rot0[i][0], ry = rot0[i][1], rz = rot0[i][2];
			double px = base[i][0], py = base[i][1], pz = base[i][2];
			double ex = 1, ey = 1, ez = 1;
			boolean espelhado = reverso && i == iMostrador;
			if (clipe != null) {
				if (clipe.rot[i] != null) {
					clipe.rot[i].em(tempo, amostra);
					// espelhado: o x da rotação troca de sinal
					rx -= espelhado ? -amostra[0] : amostra[0];
					ry -= amostra[1];
					rz += amostra[2];
				}
				if (clipe.pos[i] != null) {
					clipe.pos[i].em(tempo, amostra);
					// espelhado: o y da posição troca de sinal
					px -= amostra[0];
					py += espelhado ? -amostra[1] : amostra[1];
					pz += amostra[2];
				}
				if (clipe.esc[i] != null) {
					clipe.esc[i].em(tempo, amostra);
					// Scale replaces 1 outright instead of multiplying the rest pose.
					ex = amostra[0];
					ey = amostra[1];
					ez = amostra[2];
				}
			}
			if (i == iAgulhaFrente) rx += 22;
			if (i == iCorpo && virado && !inverter) rz += 180;

			// buffer and amostra are per-instance scratch arrays, so posar and the poses it leaves
			// in W are for one caller at a time.
			double[] w = buffer;
			RelojoeiroPose.euler(rx * RAD, ry * RAD, rz * RAD, w);
			// escala nos três eixos do osso
			w[0] *= ex;
			w[4] *= ex;
			w[8] *= ex;
			w[1] *= ey;
			w[5] *= ey;
			w[9] *= ey;
			w[2] *= ez;
			w[6] *= ez;
			w[10] *= ez;
			w[3] = px;
			w[7] = py;
			w[11] = pz;
			if (pai[i] >= 0) RelojoeiroPose.mul(W[pai[i]], w, W[i]);
			else System.arraycopy(w, 0, W[i], 0, 12);
			// A bone is hidden when any scale is below 0.01 in magnitude, or when its parent is
			// hidden.
			oculto[i] = pai[i] >= 0 && oculto[pai[i]]
					|| Math.abs(ex) < 0.01 || Math.abs(ey) < 0.01 || Math.abs(ez) < 0.01;
		}

	}

	/** O pivô do osso posado, em coordenada de <b>entidade</b>. */
	public void pivo(int i, double[] out) {
		// This reads W, so it is only meaningful after posar.
		double[] w = W[i];
		out[0] = w[3];
		out[1] = w[7];
		out[2] = w[11];
	}

	/** A ponta do osso posado, em coordenada de entidade. */
	public void ponta(int i, double[] out) {
		// For a bone without cubes, this gives the same point as pivo.
		RelojoeiroPose.aplicar(W[i], ponta[i][0], ponta[i][1], ponta[i][2], out);
	}

	/**
	 * O cubo {@code s} posado, em coordenada de entidade: {@code centro}, {@code eixos} (três eixos
	 * unitários) e {@code meias} (meio-tamanho por eixo, já com a escala). Devolve {@code false} se o
	 * osso dele está oculto. {@code tmp} recebe a matriz do cubo no mundo (12).
	 */
	public boolean cubo(int s, double[] centro, double[] eixos, double[] meias, double[] tmp) {
		int osso = cuboOsso[s];
		if (oculto[osso]) return false;
		// tmp is overwritten with the cube's world matrix.
		double[] m = RelojoeiroPose.mul(W[osso], cuboL[s], tmp);
		double[] c = cuboCentro[s], h = cuboMeio[s];
		centro[0] = m[0] * c[0] + m[1] * c[1] + m[2] * c[2] + m[3];
		centro[1] = m[4] * c[0] + m[5] * c[1] + m[6] * c[2] + m[7];
		centro[2] = m[8] * c[0] + m[9] * c[1] + m[10] * c[2] + m[11];
		for (int a = 0; a < 3; a++) {
			double x = m[a], y = m[4 + a], z = m[8 + a];
			double len = Math.sqrt(x * x + y * y + z * z);
			// eixo degenerado (escala zero): usa o eixo canônico
			if (len < 1e-9) {
				len = 1;
				x = a == 0 ? 1 : 0;
				y = a == 1 ? 1 : 0;
				z = a == 2 ? 1 : 0;
			}
			eixos[3 * a] = x / len;
			eixos[3 * a + 1] = y / len;
			eixos[3 * a + 2] = z / len;
			// The column length carries the scale. For example, length 2 and half-size 1.5 give 3.
			meias[a] = h[a] * len;
		}
		return true;
	}

	/** O osso de cada cubo. */
	public int cuboOsso(int s) {
		return cuboOsso[s];
	}

	// ────────────────────────────────── a matemática ──

	/** A rotação Rz·Ry·Rx, ângulos em radianos, sem translação. */
	static double[] euler(double x, double y, double z, double[] out) {
		double cx = Math.cos(x), sx = Math.sin(x);
		double cy = Math.cos(y), sy = Math.sin(y);
		double cz = Math.cos(z), sz = Math.sin(z);
		out[0] = cz * cy;
		out[1] = cz * sy * sx - sz * cx;
		out[2] = cz * sy * cx + sz * sx;
		out[4] = sz * cy;
		out[5] = sz * sy * sx + cz * cx;
		out[6] = sz * sy * cx - cz * sx;
		out[8] = -sy;
		out[9] = cy * sx;
		out[10] = cy * cx;
		// a translação fica zerada
		out[11] = 0;
		out[7] = 0;
		out[3] = 0;
		return out;
	}

	/** {@code out = a × b}, as duas 4x4 afins do jeito que estão no buffer (a última linha não entra). */
	static double[] mul(double[] a, double[] b, double[] out) {
		double b0 = b[0], b1 = b[1], b2 = b[2], b3 = b[3];
		double b4 = b[4], b5 = b[5], b6 = b[6], b7 = b[7];
		double b8 = b[8], b9 = b[9], b10 = b[10], b11 = b[11];
		// a última linha das duas é 0 0 0 1
		for (int r = 0; r < 3; r++) {
			double a0 = a[r * 4], a1 = a[r * 4 + 1], a2 = a[r * 4 + 2], a3 = a[r * 4 + 3];
			out[r * 4] = a0 * b0 + a1 * b4 + a2 * b8;
			out[r * 4 + 1] = a0 * b1 + a1 * b5 + a2 * b9;
			out[r * 4 + 2] = a0 * b2 + a1 * b6 + a2 * b10;
			out[r * 4 + 3] = a0 * b3 + a1 * b7 + a2 * b11 + a3;
		}
		return out;
	}

	/** Aplica a matriz {@code w} ao ponto (x,y,z). */
	static void aplicar(double[] w, double x, double y, double z, double[] out) {
		out[0] = w[0] * x + w[1] * y + w[2] * z + w[3];
		out[1] = w[4] * x + w[5] * y + w[6] * z + w[7];
		out[2] = w[8] * x + w[9] * y + w[10] * z + w[11];
	}
}
