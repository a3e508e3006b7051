package com.dragonminez.champions.armas.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A biblioteca de clipes do porte das armas: lê um `.animation.json` (formato Bedrock/Blockbench) e
 * amostra, por tempo ou por fase do ciclo, a rotação e a posição de cada osso, com curva linear ou
 * Catmull-Rom por keyframe.
 *
 * Lê também o bloco opcional `dragonminez_porte` (pegadas, esquerda e cadências por estilo).
 *
 * Puro: sem dependência alguma do Minecraft.
 */
public final class ArmasPorteClipes {

	/** Ossos lidos dos clipes, na ordem que indexa os canais de {@link Clipe} e o bitmask que
	 * {@link Clipe#tempo} devolve (dois bits por osso: rotação e posição). */
	public static final String[] OSSOS = {
			"root", "waist", "head", "right_arm", "left_arm", "right_leg", "left_leg",
			"right_hand_item", "left_hand_item"
	};
	public static final int RAIZ = 0;
	public static final int CINTURA = 1;
	public static final int CABECA = 2;
	public static final int BRACO_D = 3;
	public static final int BRACO_E = 4;
	public static final int PERNA_D = 5;
	public static final int PERNA_E = 6;
	public static final int ITEM_D = 7;
	public static final int ITEM_E = 8;

	public static final int ROT = 0, POS = 1;

	/** Um canal de (osso, eixo): sequência de tempos com o vetor de cada um, e como atravessar do
	 * tempo anterior até ele (linear ou Catmull-Rom, por keyframe). */
	public static final class Canal {
		final double[] t;
		final double[][] v; // [n][x,y,z]
		final boolean[] linear; // true = linear; false = catmullrom (o lerp_mode do keyframe)

		Canal(double[] t, double[][] v, boolean[] linear) {
			this.t = t;
			this.v = v;
			this.linear = linear;
		}

		/** Amostra o vetor no tempo {@code s}; com {@code laco} o tempo enrola na duração. Grava em
		 * {@code out} a partir de {@code o}. */
		void amostrar(double s, double dur, boolean laco, double[] out, int o) {
			int n = t.length;
			// A single key is a constant, returned before any wrapping or clamping.
			if (n == 1) {
				out[o] = v[0][0]; out[o + 1] = v[0][1]; out[o + 2] = v[0][2];
				return;
			}
			// The dur > 0 guard matters because s % 0 would give NaN. Java's remainder keeps the
			// sign of s, so a negative time is shifted into range: s = -0.5 and dur = 2 give 1.5.
			if (laco && dur > 0) {
				s %= dur;
				if (s < 0) s += dur;
			}
			if (s <= t[0]) { copiar(v[0], out, o); return; }
			if (s >= t[n - 1]) { copiar(v[n - 1], out, o); return; }
			// Past the end checks, t[0] < s < t[n-1]. The search stops at n-2, so i+1 is always a
			// valid key and the segment is t[i] ≤ s < t[i+1].
			int i = 0;
			while (i < n - 2 && t[i + 1] <= s) i++;
			double h = t[i + 1] - t[i];
			// Keys closer than 1e-9 count as one instant. u = 0 then returns the earlier key
			// instead of dividing by almost zero.
			double u = h > 1e-9 ? (s - t[i]) / h : 0;
			double[] a = v[i], b = v[i + 1];
			// The curve of a segment comes from the keyframe it arrives at (i+1), not the one it
			// leaves.
			if (linear[i + 1]) {
				for (int k = 0; k < 3; k++) out[o + k] = a[k] + (b[k] - a[k]) * u;
				return;
			}
			// Catmull-Rom pelos dois vizinhos; na borda do clipe, com laço o vizinho vem do outro
			// lado do ciclo, sem laço a ponta se repete.
			double[] p0 = i > 0 ? v[i - 1] : (laco && n > 2 ? v[n - 2] : a);
			double[] p3 = i + 2 < n ? v[i + 2] : (laco && n > 2 ? v[1] : b);
			double u2 = u * u, u3 = u2 * u;
			for (int k = 0; k < 3; k++) {
				// This is uniform Catmull-Rom, which passes through a at u = 0 and b at u = 1. For
				// example, p0 = a = 0, b = p3 = 10 and u = 0.5 give 0.5·(5 + 7.5 − 2.5) = 5.
				out[o + k] = 0.5 * ((2 * a[k]) + (-p0[k] + b[k]) * u
						+ (2 * p0[k] - 5 * a[k] + 4 * b[k] - p3[k]) * u2
						+ (-p0[k] + 3 * a[k] - 3 * b[k] + p3[k]) * u3);
			}
		}

		private static void copiar(double[] a, double[] out, int o) {
			out[o] = a[0];
			out[o + 1] = a[1];
			out[o + 2] = a[2];
		}
	}

	/** Um clipe do `.animation.json`: o nome, a duração, se faz laço e, por osso e por eixo
	 * (rotação/posição), o canal — ou {@code null} se aquele osso não anima aquele eixo. */
	public static final class Clipe {
		public final String nome;
		public final double dur;
		public final boolean laco;
		final Canal[][] canais;

		Clipe(String nome, double dur, boolean laco) {
			this.nome = nome;
			this.dur = dur;
			this.laco = laco;
			this.canais = new Canal[OSSOS.length][2];
		}

		/** O osso anima este eixo ({@link ArmasPorteClipes#ROT} ou {@link ArmasPorteClipes#POS}) no clipe? */
		public boolean tem(int osso, int canal) {
			return canais[osso][canal] != null;
		}

		/** Amostra a pose na fase 0..1 do ciclo (fração da duração). */
		public int fase(double fase, double[][] out) {
			// Phases outside 0..1 wrap only on looping clips. Otherwise they hold the first or
			// last key.
			return tempo(fase * dur, out);
		}

		/** Amostra a pose no tempo {@code s} (segundos), canal por canal:
		 * {@code out[osso][0..2]} é a rotação e {@code out[osso][3..5]} a posição, e o bitmask
		 * de retorno diz quais ossos·canais o clipe fixa. {@code out} precisa de
		 * {@code OSSOS.length} linhas de 6; os canais que o clipe não tem não são tocados. */
		public int tempo(double s, double[][] out) {
			int m = 0;
			for (int b = 0; b < OSSOS.length; b++) {
				for (int c = 0; c < 2; c++) {
					Canal k = canais[b][c];
					if (k != null) {
						k.amostrar(s, dur, laco, out[b], c * 3);
						// Bit index is bone·2 + channel. For example, left_arm (4) position (1)
						// sets bit 9. The nine bones use 18 bits, so int is enough.
						m |= 1 << (b * 2 + c);
					}
				}
			}
			return m;
		}
	}

	private final Map<String, Clipe> clipes = new HashMap<>();
	/** A pegada de cada estilo (o bloco `dragonminez_porte.pegadas`): {h, esq, a}, onde só
	 * {@code h} é obrigatório. */
	private final Map<String, double[][]> pegadas = new HashMap<>();
	/** A cadência de cada estilo — `{andar, correr}` do bloco `dragonminez_porte.cadencias`; o campo
	 * ausente vale 1. */
	private final Map<String, double[]> cadencias = new HashMap<>();
	/** O bloco opcional `dragonminez_porte.esquerda`: estilo → nome. */
	private final Map<String, String> esquerdas = new HashMap<>();

	/** O valor de `esquerda` do estilo, ou {@code null} se o bloco não o traz. */
	public String esquerda(String estilo) { return esquerdas.get(estilo); }

	public Clipe clipe(String nome) {
		return clipes.get(nome);
	}

	/** A pegada do estilo — {h, esq, a} — ou {@code null} se o arquivo não a grava. */
	public double[][] pegada(String estilo) {
		return pegadas.get(estilo);
	}

	/** A cadência do estilo — {andar, correr} — ou {@code null} se o arquivo não a declara. */
	public double[] cadencia(String estilo) {
		return cadencias.get(estilo);
	}

	/** Quantos clipes a biblioteca tem. */
	public int tamanho() {
		return clipes.size();
	}

	/**
	 * This is HashMap's key view, backed by the library, so removing through it drops clips.
	 */
	public Set<String> nomes() {
		return clipes.keySet();
	}

	/** Lê o `.animation.json`. Cada clipe de `animations` é
	 * {"loop", "animation_length", "bones": {osso: {"rotation"/"position": …}}}; o bloco
	 * `dragonminez_porte` é opcional. Na rotação os eixos x e y entram negados; na posição, o x. */
	public static ArmasPorteClipes ler(Reader r) {
		ArmasPorteClipes out = new ArmasPorteClipes();
		JsonObject raiz = JsonParser.parseReader(r).getAsJsonObject();
		JsonObject anims = raiz.getAsJsonObject("animations");
		// Returning here also skips the dragonminez_porte block, so a file without animations
		// yields a library with no clips, grips, cadences or left-hand entries.
		if (anims == null) return out;
		for (Map.Entry<String, JsonElement> e : anims.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject a = e.getValue().getAsJsonObject();
			// Only a JSON boolean true enables looping. Any other loop value, including strings,
			// leaves the clip non-looping.
			boolean laco = a.has("loop") && a.get("loop").isJsonPrimitive()
					&& a.get("loop").getAsJsonPrimitive().isBoolean() && a.get("loop").getAsBoolean();
			// A missing length gives 0, which also turns off wrapping in Canal.amostrar.
			double dur = a.has("animation_length") ? a.get("animation_length").getAsDouble() : 0;
			Clipe c = new Clipe(e.getKey(), dur, laco);
			JsonObject ossos = a.has("bones") && a.get("bones").isJsonObject()
					? a.getAsJsonObject("bones") : new JsonObject();
			for (int b = 0; b < OSSOS.length; b++) {
				// Bones not listed in OSSOS are ignored.
				if (!ossos.has(OSSOS[b]) || !ossos.get(OSSOS[b]).isJsonObject()) continue;
				JsonObject o = ossos.getAsJsonObject(OSSOS[b]);
				c.canais[b][ROT] = canal(o.get("rotation"), true);
				c.canais[b][POS] = canal(o.get("position"), false);
			}
			out.clipes.put(c.nome, c);
		}
		if (raiz.has("dragonminez_porte") && raiz.get("dragonminez_porte").isJsonObject()) {
			JsonObject meta = raiz.getAsJsonObject("dragonminez_porte");
			if (meta.has("pegadas") && meta.get("pegadas").isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("pegadas").entrySet()) {
					if (!e.getValue().isJsonObject()) continue;
					JsonObject o = e.getValue().getAsJsonObject();
					double[] h = o.has("h") ? cru(o.get("h")) : null;
					double[] esq = o.has("esq") ? cru(o.get("esq")) : null;
					double[] a = o.has("a") ? cru(o.get("a")) : null;
					// A style whose h is missing or shorter than three numbers is dropped. esq and
					// a may still be null in the stored array.
					if (h == null) continue;
					out.pegadas.put(e.getKey(), new double[][]{h, esq, a});
				}
			}
			if (meta.has("esquerda") && meta.get("esquerda").isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("esquerda").entrySet()) {
					// Object or array values are skipped. Only primitives are kept, as strings.
					if (e.getValue().isJsonPrimitive())
						out.esquerdas.put(e.getKey(), e.getValue().getAsString());
				}
			}
			if (meta.has("cadencias") && meta.get("cadencias").isJsonObject()) {
				for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("cadencias").entrySet()) {
					if (!e.getValue().isJsonObject()) continue;
					JsonObject o = e.getValue().getAsJsonObject();
					out.cadencias.put(e.getKey(), new double[]{
							o.has("andar") ? o.get("andar").getAsDouble() : 1,
							o.has("correr") ? o.get("correr").getAsDouble() : 1});
				}
			}
		}
		return out;
	}

	private static double[] cru(JsonElement e) {
		// Fewer than three elements give null, and extra elements are ignored.
		if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
		double[] v = new double[3];
		for (int i = 0; i < 3; i++) v[i] = e.getAsJsonArray().get(i).getAsDouble();
		return v;
	}

	/** O canal de um eixo: a forma curta (um vetor fixo, direto ou em {@code vector}), a forma longa
	 * (objeto de keyframes com lerp_mode) ou {@code null} se o osso não anima aquele eixo. De um
	 * keyframe objeto vale o {@code post}, senão o {@code vector}, senão o {@code pre}; chaves que não
	 * são número são ignoradas. */
	private static Canal canal(JsonElement el, boolean rot) {
		if (el == null || el.isJsonNull()) return null;
		TreeMap<Double, double[]> m = new TreeMap<>();
		Map<Double, Boolean> lin = new HashMap<>();
		if (el.isJsonArray()) {
			// The short form becomes a single key at time 0, so the channel is constant.
			m.put(0.0, vetor(el, rot));
		} else if (el.isJsonObject()) {
			JsonObject o = el.getAsJsonObject();
			if (o.has("vector")) {
				m.put(0.0, vetor(o.get("vector"), rot));
			} else {
				for (Map.Entry<String, JsonElement> k : o.entrySet()) {
					double t;
					try {
						t = Double.parseDouble(k.getKey());
					} catch (NumberFormatException x) {
						continue;
					}
					JsonElement v = k.getValue();
					boolean l = false;
					if (v.isJsonObject()) {
						JsonObject vo = v.getAsJsonObject();
						// A missing lerp_mode, or any value other than catmullrom, means linear.
						l = !vo.has("lerp_mode") || !"catmullrom".equals(vo.get("lerp_mode").getAsString());
						// Each key keeps one vector, used for both arriving and leaving. pre is
						// read only when neither post nor vector exists.
						v = vo.has("post") ? vo.get("post") : (vo.has("vector") ? vo.get("vector") : vo.get("pre"));
						if (v != null && v.isJsonObject() && v.getAsJsonObject().has("vector"))
							v = v.getAsJsonObject().get("vector");
					} else {
						l = true;
					}
					if (v == null) continue;
					// Keys that parse to the same time ("0" and "0.0") collapse. The one iterated
					// later wins.
					m.put(t, vetor(v, rot));
					lin.put(t, l);
				}
			}
		}
		// An empty object, or one whose keys are all non-numeric, counts as an absent channel.
		if (m.isEmpty()) return null;
		double[] t = new double[m.size()];
		double[][] v = new double[m.size()][];
		boolean[] l = new boolean[m.size()];
		int i = 0;
		for (Map.Entry<Double, double[]> k : m.entrySet()) {
			t[i] = k.getKey();
			v[i] = k.getValue();
			// The default true is reached only for the short form at 0.0, where one key makes the
			// mode irrelevant.
			l[i] = lin.getOrDefault(k.getKey(), true);
			i++;
		}
		return new Canal(t, v, l);
	}

	/** O vetor [x,y,z] de um keyframe, com eixos negados (rotação: x,y; posição: x). */
	private static double[] vetor(JsonElement e, boolean rot) {
		double[] out = new double[3];
		if (e != null && e.isJsonArray()) {
			for (int i = 0; i < 3 && i < e.getAsJsonArray().size(); i++) {
				JsonElement x = e.getAsJsonArray().get(i);
				// Components beyond the array's size stay 0.
				out[i] = x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber()
						? x.getAsDouble() : 0; // molang não-numérico vira zero
			}
		}
		// The negation is applied after defaults, so absent components stay 0.
		if (rot) {
			out[0] = -out[0];
			out[1] = -out[1];
		} else {
			out[0] = -out[0];
		}
		return out;
	}

	/** Os nomes de {@code nomes} que não têm clipe na biblioteca. */
	public List<String> faltando(String... nomes) {
		List<String> f = new ArrayList<>();
		for (String n : nomes) if (!clipes.containsKey(n)) f.add(n);
		return f;
	}
}
