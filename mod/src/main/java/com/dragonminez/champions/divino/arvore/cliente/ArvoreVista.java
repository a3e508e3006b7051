/*
 * Turns a JSON snapshot of a skill tree into an immutable client-side view record. Blank,
 * malformed or non-object input falls back to the empty VAZIA value. The JsonObject overload reads
 * each section through RecorteSaga helpers, supplying a default for each key, caps list sizes and
 * stores lists with List.copyOf. The instance methods then search those lists linearly, while
 * demos separately builds a map of per-node demo settings from its own object.
 */
package com.dragonminez.champions.divino.arvore.cliente;

import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record ArvoreVista(
	boolean ativa, boolean habilidades, String raca, int pd, int ganhos, int possiveis, int inteira, boolean rito,
	List<Anel> aneis, List<No> nos, String[] hab, String[] prec, String doutrina, List<Conjunto> conjuntos,
	int trocas, long proximaZeni, boolean mestre, String demoNo, int esperaS, boolean sala, Ultimo ultimo, boolean abrir) {

	/**
	 * Holds the same defaults the parser uses for missing keys (possiveis 45, inteira 43), and
	 * two-slot string arrays so callers can index 0 and 1 directly.
	 */
	public static final ArvoreVista VAZIA = new ArvoreVista(false, false, "", 0, 0, 45, 43, false, List.of(), List.of(),
		new String[]{"", ""}, new String[]{"", ""}, "", List.of(), 0, 0L, false, "", 0, false, new Ultimo(0, "", ""), false);

	/**
	 * Any RuntimeException thrown while parsing yields VAZIA rather than propagating, and valid
	 * JSON that is not an object, such as an array, also yields VAZIA.
	 */
	public static ArvoreVista de(String json) {
		if (json == null || json.isBlank()) return VAZIA;
		try {
			JsonElement el = JsonParser.parseString(json);
			return el.isJsonObject() ? de(el.getAsJsonObject()) : VAZIA;
		} catch (RuntimeException ignored) { return VAZIA; }
	}

	public static ArvoreVista de(JsonObject r) {
		if (r == null) return VAZIA;
		List<Anel> aneis = new ArrayList<>();
		for (JsonElement e : RecorteSaga.arr(r, "aneis")) {
			// Keeps at most four rings. A ring without "n" takes its 1-based position among
			// accepted rings, so the third accepted ring gets 3.
			if (e.isJsonObject() && aneis.size() < 4) {
				JsonObject o = e.getAsJsonObject();
				aneis.add(new Anel((int) RecorteSaga.num(o, "n", aneis.size() + 1), RecorteSaga.txt(o, "id"),
					RecorteSaga.txt(o, "req"), RecorteSaga.bool(o, "aberto", false)));
			}
		}
		List<No> nos = new ArrayList<>();
		for (JsonElement e : RecorteSaga.arr(r, "nos")) {
			// Keeps at most 64 nodes, and each node keeps at most eight primitive "falta" entries.
			// Node positions are upper-cased here, which the U1/U2 checks and pos lookups depend
			// on.
			if (e.isJsonObject() && nos.size() < 64) {
				JsonObject o = e.getAsJsonObject();
				List<String> falta = new ArrayList<>();
				for (JsonElement f : RecorteSaga.arr(o, "falta")) {
					if (f.isJsonPrimitive() && falta.size() < 8) falta.add(f.getAsString());
				}
				// pvp: -1 when the key is absent, otherwise 1 or 0
				nos.add(new No(RecorteSaga.txt(o, "id"), RecorteSaga.txt(o, "tipo"), (int) RecorteSaga.num(o, "anel", 1),
					RecorteSaga.txt(o, "pos").toUpperCase(Locale.ROOT), (int) RecorteSaga.num(o, "custo", 0),
					RecorteSaga.txt(o, "estado"), RecorteSaga.bool(o, "ativo", true),
					o.has("pvp") ? (RecorteSaga.bool(o, "pvp", true) ? 1 : 0) : -1, List.copyOf(falta),
					(int) RecorteSaga.num(o, "eq", 0), RecorteSaga.bool(o, "demo", false), RecorteSaga.txt(o, "ult")));
			}
		}
		JsonObject sel = RecorteSaga.obj(r, "equip");
		JsonObject dou = RecorteSaga.obj(r, "doutrina");
		JsonObject dm = RecorteSaga.obj(r, "demo");
		JsonObject ult = RecorteSaga.obj(r, "ultimo");
		List<Conjunto> conjuntos = new ArrayList<>();
		for (JsonElement e : RecorteSaga.arr(r, "conjuntos")) {
			// Keeps only the first three sets. Unlike rings and nodes, a non-object entry still
			// adds a set, with par receiving null.
			if (conjuntos.size() >= 3) break;
			JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
			conjuntos.add(new Conjunto(par(o, "hab"), par(o, "prec")));
		}
		// The JSON key arvoreInteira fills the inteira component, and ultimo is rebuilt from its
		// acao, no and r keys.
		return new ArvoreVista(RecorteSaga.bool(r, "ativa", false), RecorteSaga.bool(r, "habilidades", false),
			RecorteSaga.txt(r, "raca"), (int) RecorteSaga.num(r, "pd", 0), (int) RecorteSaga.num(r, "ganhos", 0),
			(int) RecorteSaga.num(r, "possiveis", 45), (int) RecorteSaga.num(r, "arvoreInteira", 43), RecorteSaga.bool(r, "rito", false),
			List.copyOf(aneis), List.copyOf(nos), par(sel, "hab"), par(sel, "prec"), RecorteSaga.txt(sel, "doutrina"),
			List.copyOf(conjuntos), (int) RecorteSaga.num(dou, "trocas", 0), (long) RecorteSaga.num(dou, "proximaZeni", 0),
			RecorteSaga.bool(dou, "mestre", false), RecorteSaga.txt(dm, "no"), (int) RecorteSaga.num(dm, "esperaS", 0),
			RecorteSaga.bool(r, "sala", false), new Ultimo((int) RecorteSaga.num(ult, "acao", 0), RecorteSaga.txt(ult, "no"),
			RecorteSaga.txt(ult, "r")), RecorteSaga.bool(r, "abrir", false));
	}

	/**
	 * Returns a fresh two-element array from the first two entries, leaving "" for missing or
	 * non-primitive slots and ignoring extras, so ["a"] gives {"a", ""}.
	 */
	private static String[] par(JsonObject o, String chave) {
		String[] out = {"", ""};
		JsonArray a = RecorteSaga.arr(o, chave);
		for (int i = 0; i < 2 && i < a.size(); i++) if (a.get(i).isJsonPrimitive()) out[i] = a.get(i).getAsString();
		return out;
	}

	/**
	 * The LinkedHashMap preserves JSON key order and is capped at 128 demos. s is clamped to 0..8
	 * while t and n are floored at 0, so "s": 12 becomes 8 and "t": -5 becomes 0. A null object
	 * gives an empty map.
	 */
	public static Map<String, Demo> demos(JsonObject obj) {
		Map<String, Demo> out = new LinkedHashMap<>();
		if (obj == null) return out;
		for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
			if (e.getValue().isJsonObject() && out.size() < 128) {
				JsonObject o = e.getValue().getAsJsonObject();
				out.put(e.getKey(), new Demo(RecorteSaga.txt(o, "op"), Math.max(0, Math.min(8, (int) RecorteSaga.num(o, "s", 0))),
					Math.max(0, (int) RecorteSaga.num(o, "t", 0)), Math.max(0, (int) RecorteSaga.num(o, "n", 0))));
			}
		}
		return out;
	}

	public record Anel(int n, String id, String req, boolean aberto) {}

	public record No(String id, String tipo, int anel, String pos, int custo, String estado, boolean ativo, int pvp,
		List<String> falta, int eq, boolean demo, String ult) {
		public boolean liberado() { return "liberado".equals(estado); }
		public boolean aprendendo() { return "aprendendo".equals(estado); }
		public boolean disponivel() { return "disponivel".equals(estado); }
		/**
		 * A node counts as bought once it is either unlocked or being learned.
		 */
		public boolean comprado() { return liberado() || aprendendo(); }
		public boolean ultimate() { return "ultimate".equals(tipo); }
		/**
		 * Only inactive nodes whose falta list holds "em_breve" qualify.
		 */
		public boolean emBreve() { return !ativo && falta.contains("em_breve"); }
		/**
		 * Covers ultimate nodes outside positions U1 and U2; because positions were upper-cased, a
		 * JSON "u1" is excluded too.
		 */
		public boolean comum() { return ultimate() && !"U1".equals(pos) && !"U2".equals(pos); }
		/**
		 * Rings 1 and 2, or any lower number, count as the left side.
		 */
		public boolean esquerda() { return anel <= 2; }
	}

	public record Conjunto(String[] hab, String[] prec) {
		/**
		 * Empty only when all four slots are empty strings.
		 */
		public boolean vazio() { return hab[0].isEmpty() && hab[1].isEmpty() && prec[0].isEmpty() && prec[1].isEmpty(); }
	}

	public record Demo(String oponente, int sombras, int limiteS, int vezes) {
		public static final Demo NENHUMA = new Demo("", 0, 0, 0);
		/**
		 * Ignores vezes, so a demo with only a use count still reads as empty.
		 */
		public boolean vazia() { return oponente.isEmpty() && sombras == 0 && limiteS == 0; }
	}

	public record Ultimo(int acao, String no, String r) {}

	/**
	 * Returns the first node with a matching id, or null at once for a null or empty id.
	 */
	public No no(String id) { if (id == null || id.isEmpty()) return null; for (No n : nos) if (n.id().equals(id)) return n; return null; }

	/**
	 * Compares exactly, so a lower-case position never matches the stored upper-case ones.
	 */
	public No pos(String posicao) { for (No n : nos) if (n.pos().equals(posicao)) return n; return null; }

	public No comum(boolean esquerda) { for (No n : nos) if (n.comum() && n.esquerda() == esquerda) return n; return null; }

	public Anel anel(int numero) { for (Anel a : aneis) if (a.n() == numero) return a; return null; }

	/**
	 * Prefers the first node being learned, then the first available one, then the first node, and
	 * returns "" when there are no nodes.
	 */
	public String sugestao() {
		for (No n : nos) if (n.aprendendo()) return n.id();
		for (No n : nos) if (n.disponivel()) return n.id();
		return nos.isEmpty() ? "" : nos.get(0).id();
	}
}
