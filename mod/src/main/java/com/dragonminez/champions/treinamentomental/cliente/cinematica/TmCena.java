/*
 * Reads one cinematic scene from a JSON object into immutable arrays and maps, all in the
 * constructor; a missing or malformed key falls back to a default or to an empty collection.
 * Timelines such as places and phases become parallel time and name arrays, and lugar and
 * inicioDaFase query them. Named curves are stored as flat number arrays and evaluated by TmCurvas
 * through curva. A nested "curta" object is parsed recursively into a second scene.
 */
package com.dragonminez.champions.treinamentomental.cliente.cinematica;

import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmCurvas;
import com.dragonminez.champions.treinamentomental.cliente.ambiente.TmJson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uma cena da cinemática mental, lida de um objeto JSON.
 */
public final class TmCena {

	public final String id;
	/**
	 * Defaults to 1 when "dur" is absent; id defaults to the empty string.
	 */
	public final double dur;

	/** {t→lugarId} */
	public final double[] lugaresT;
	public final String[] lugares;
	/** {t→fase} */
	public final double[] fasesT;
	public final String[] fases;

	public final TmCurvas.Plano[] camera;
	/**
	 * Index k matches camera[k], because a flag is added only for planes that are kept.
	 */
	public final boolean[] dupla;         // plano com ajuste "dupla"
	public final double[] peso, tremor, abafa;
	public final Ator[] atores;
	/**
	 * Each map holds only even-length arrays of at least two numbers; curvas drops any other
	 * entry.
	 */
	public final Map<String, double[]> olhos, aura, vazio, tela, hud;
	public final Pulso[] pulsos;
	public final Onda[] ondas;
	public final Fx[] fx;
	/** Início e duração da onda da tela; -1 quando não há onda. */
	public final double ondaTelaDe, ondaTelaDur;
	public final Cartao[] cartoes;
	public final Som[] sons;
	public final Musica[] musica;

	public final String vilao;
	public final int de, para;
	public final boolean lacaios;
	/**
	 * Null when "curta" is absent or is not an object.
	 */
	public final TmCena curta;

	public record Ator(String quem, double de, String clipe, boolean loop, int transicao, int fase) {}
	public record Pulso(double t, double forca) {}
	public record Onda(double t, String onde, double forca) {}
	public record Fx(String tipo, double de, double ate, String onde, JsonObject p) {}
	public record Cartao(String tipo, double de, double ate, String chave, boolean compacto, boolean doLider) {}
	public record Som(double t, String som, float vol) {}
	public record Musica(String faixa, String evento, double de, double ate, double inicio,
			float vol, double entra, double sai) {}

	private TmCena(JsonObject o) {
		id = TmJson.str(o, "id", "");
		dur = TmJson.num(o, "dur", 1);

		// Each time is wrapped in a one-element array and only entry 0 is read; the lists are
		// cleared and reused for the phases.
		List<double[]> lt = new ArrayList<>(); List<String> ln = new ArrayList<>();
		pares(o.get("lugares"), lt, ln);
		lugaresT = lt.stream().mapToDouble(v -> v[0]).toArray(); lugares = ln.toArray(new String[0]);
		lt.clear(); ln.clear();
		pares(o.get("fases"), lt, ln);
		fasesT = lt.stream().mapToDouble(v -> v[0]).toArray(); fases = ln.toArray(new String[0]);

		List<TmCurvas.Plano> planos = new ArrayList<>(); List<Boolean> du = new ArrayList<>();
		for (JsonElement e : arr(o, "camera")) {
			JsonObject p = e.getAsJsonObject();
			List<TmCurvas.Chave> ks = new ArrayList<>();
			for (JsonElement k : arr(p, "chaves")) {
				JsonObject ko = k.getAsJsonObject();
				ks.add(new TmCurvas.Chave(TmJson.num(ko, "t", 0), vet(ko, "olho"), vet(ko, "foco"),
						TmJson.num(ko, "fov", 70), TmJson.num(ko, "rolo", 0),
						ko.has("jogador") && ko.get("jogador").getAsBoolean()));
			}
			// A plane with no keys is dropped before its dupla flag is added, which keeps both
			// arrays aligned.
			if (ks.isEmpty()) continue;
			planos.add(new TmCurvas.Plano(TmJson.num(p, "de", 0), TmJson.num(p, "dur", 1),
					TmJson.str(p, "ancora", "arena"), TmJson.str(p, "ease", "linear"),
					ks.toArray(new TmCurvas.Chave[0]), p.has("orbita") && p.get("orbita").getAsBoolean()));
			du.add("dupla".equals(TmJson.str(p, "ajuste", "")));
		}
		camera = planos.toArray(new TmCurvas.Plano[0]);
		dupla = new boolean[du.size()];
		for (int k = 0; k < dupla.length; k++) dupla[k] = du.get(k);

		peso = TmJson.nums(o, "peso"); tremor = TmJson.nums(o, "tremor"); abafa = TmJson.nums(o, "abafa");

		List<Ator> at = new ArrayList<>();
		for (JsonElement e : arr(o, "atores")) {
			JsonObject a = e.getAsJsonObject();
			// fase is -1 when the key is absent.
			at.add(new Ator(TmJson.str(a, "quem", ""), TmJson.num(a, "de", 0), TmJson.str(a, "clipe", ""),
					TmJson.bool(a, "loop", false), TmJson.i(a, "transicao", 0),
					a.has("fase") ? TmJson.i(a, "fase", -1) : -1));
		}
		atores = at.toArray(new Ator[0]);

		olhos = curvas(TmJson.obj(o, "olhos"));
		aura = curvas(TmJson.obj(o, "aura"));
		JsonObject vz = TmJson.obj(o, "vazio");
		vazio = curvas(vz);
		List<Pulso> ps = new ArrayList<>();
		// Pulses live inside the "vazio" object; arr yields an empty array when that object or its
		// key is missing.
		for (JsonElement e : arr(vz, "pulso")) {
			JsonObject p = e.getAsJsonObject();
			ps.add(new Pulso(TmJson.num(p, "t", 0), TmJson.num(p, "forca", 1)));
		}
		pulsos = ps.toArray(new Pulso[0]);
		List<Onda> on = new ArrayList<>();
		for (JsonElement e : arr(o, "ondas")) {
			JsonObject p = e.getAsJsonObject();
			on.add(new Onda(TmJson.num(p, "t", 0), TmJson.str(p, "onde", "jogador"), TmJson.num(p, "forca", 1)));
		}
		ondas = on.toArray(new Onda[0]);
		List<Fx> fs = new ArrayList<>();
		for (JsonElement e : arr(o, "fx")) {
			JsonObject p = e.getAsJsonObject();
			double d0 = TmJson.num(p, "de", 0);
			// "ate" absoluto vence "dur"; sem nenhum dos dois, dura 2.6s.
			double ate = p.has("ate") ? TmJson.num(p, "ate", d0) : d0 + TmJson.num(p, "dur", 2.6);
			fs.add(new Fx(TmJson.str(p, "tipo", ""), d0, ate, TmJson.str(p, "onde", ""), p));
		}
		fx = fs.toArray(new Fx[0]);
		JsonObject tl = TmJson.obj(o, "tela");
		tela = curvas(tl);
		ondaTelaDe = TmJson.num(tl, "onda.de", -1);
		ondaTelaDur = TmJson.num(tl, "onda.dur", 0.4);
		hud = curvas(TmJson.obj(o, "hud"));
		List<Cartao> cs = new ArrayList<>();
		for (JsonElement e : arr(o, "cartoes")) {
			JsonObject p = e.getAsJsonObject();
			cs.add(new Cartao(TmJson.str(p, "tipo", ""), TmJson.num(p, "de", 0), TmJson.num(p, "ate", 0),
					TmJson.str(p, "chave", ""), TmJson.bool(p, "compacto", false), TmJson.bool(p, "doLider", false)));
		}
		cartoes = cs.toArray(new Cartao[0]);
		List<Som> ss = new ArrayList<>();
		for (JsonElement e : arr(o, "sons")) {
			JsonObject p = e.getAsJsonObject();
			ss.add(new Som(TmJson.num(p, "t", 0), TmJson.str(p, "som", ""), TmJson.f(p, "vol", 1)));
		}
		sons = ss.toArray(new Som[0]);

		List<Musica> ms = new ArrayList<>();
		for (JsonElement e : arr(o, "musica")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.has("evento")) continue;  // faixa sem evento é ignorada
			// Unset fields default to ate 9999, vol 0.8, entra 0.3 and sai 0.8.
			ms.add(new Musica(TmJson.str(p, "faixa", ""), TmJson.str(p, "evento", ""),
					TmJson.num(p, "de", 0), TmJson.num(p, "ate", 9999),
					TmJson.num(p, "inicio", 0), TmJson.f(p, "vol", 0.8),
					TmJson.num(p, "entra", 0.3), TmJson.num(p, "sai", 0.8)));
		}
		musica = ms.toArray(new Musica[0]);

		vilao = TmJson.str(o, "vilao", "");
		de = TmJson.i(o, "de", -1); para = TmJson.i(o, "para", -1);
		lacaios = TmJson.bool(o, "lacaios", false);
		JsonElement c = o.get("curta");
		// Recursion allows a short variant with the same structure, which may itself hold a
		// "curta".
		curta = (c != null && c.isJsonObject()) ? new TmCena(c.getAsJsonObject()) : null;
	}

	public static TmCena de(JsonObject o) { return new TmCena(o); }

	public String lugar(double t) {
		// Returns the name of the last entry whose time is at or before t, or the first place when
		// t precedes all entries. With times {0, 5} and places {a, b}, t = 6 gives b and t = -1
		// gives a. With no places it returns "mente". With unsorted times the highest matching
		// index wins.
		String l = lugares.length > 0 ? lugares[0] : "mente";
		for (int k = 0; k < lugaresT.length; k++) if (t >= lugaresT[k]) l = lugares[k];
		return l;
	}

	/** Início de uma fase pelo nome; -1 se a fase não existir. */
	public double inicioDaFase(String fase) {
		// The first phase with that name wins when names repeat.
		for (int k = 0; k < fases.length; k++) if (fases[k].equals(fase)) return fasesT[k];
		return -1;
	}

	/** Curva por nome; sem curva com esse nome, vale o padrão. */
	public double curva(Map<String, double[]> m, String k, double t, double padrao) {
		return TmCurvas.curva(m.get(k), t, padrao);
	}

	/**
	 * A null object, a missing key or a non-array value yields an empty array, so callers' loops
	 * run zero times.
	 */
	private static Iterable<JsonElement> arr(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private static double[] vet(JsonObject o, String k) {
		double[] v = TmJson.nums(o, k);
		// Only the first three numbers are kept; fewer than three, or none, gives the zero vector.
		return v != null && v.length >= 3 ? new double[]{v[0], v[1], v[2]} : new double[]{0, 0, 0};
	}

	private static void pares(JsonElement e, List<double[]> t, List<String> n) {
		if (e == null || !e.isJsonArray()) return;
		// Only arrays with at least two items count; the item at 0 is taken as the time and the
		// item at 1 as the name, and any extra items are ignored.
		for (JsonElement p : e.getAsJsonArray())
			if (p.isJsonArray() && p.getAsJsonArray().size() >= 2) {
				t.add(new double[]{p.getAsJsonArray().get(0).getAsDouble()});
				n.add(p.getAsJsonArray().get(1).getAsString());
			}
	}

	private static Map<String, double[]> curvas(JsonObject o) {
		Map<String, double[]> m = new HashMap<>();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			double[] v = TmJson.nums(e.getValue());
			// An odd-length or shorter array is dropped silently, and the curve then falls back to
			// the caller's default in curva.
			if (v != null && v.length >= 2 && v.length % 2 == 0) m.put(e.getKey(), v);
		}
		return m;
	}
}
