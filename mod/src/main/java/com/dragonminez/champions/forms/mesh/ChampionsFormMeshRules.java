package com.dragonminez.champions.forms.mesh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Reglas puras de las mallas de formas de Champions: lectura de la tabla
 * (forms/tabela_formas.json), su selección y los colores. Sin estado global, sin MC/GeckoLib.
 */
public final class ChampionsFormMeshRules {

	private ChampionsFormMeshRules() {}

	/** Una malla pedida por la tabla: hueso ({@code osso}), spec, fuente de color ({@code cor})
	 *  y los filtros so/exceto ({@code null} = sin filtro). */
	public record Pedido(String osso, String spec, String cor, List<String> so, List<String> exceto) {}

	public record Forma(int tier, String id, String customModel, String familia, List<String> geos,
	                    Map<String, String> cores, List<Pedido> malhas) {}

	public record Base(List<String> geos, List<Pedido> malhas) {}

	public record Receita(String chave, String racaJogo, String grupo, Base base, Map<Integer, Forma> formas) {}

	public record Tabela(List<Receita> receitas, Set<String> racasComMalha, Set<String> specs) {
		public static Tabela vazia() { return new Tabela(List.of(), Set.of(), Set.of()); }
		/** Si la raza no tiene NINGUNA malla en la tabla, la selección queda vacía. */
		public boolean temMalhas(String racaJogo) { return racasComMalha.contains(racaJogo); }
	}

	/** Malla seleccionada y la forma de la que vino ({@code null} = base de la raza). */
	public record Ativa(Pedido pedido, Forma forma) {}

	/** Qué color manda sobre una malla: la piel (1ª/2ª/3ª), el cabello, los ojos, el acento,
	 *  el aura, o un HEX fijo ("#RRGGBB"). */
	public enum Fonte { PELE, PELE2, PELE3, CABELO, OLHOS, ACENTO, AURA, FIXA }

	/** Lee la tabla. {@code baseExterna} resuelve una base aparte
	 *  (forms/tabela_&lt;chave&gt;.json); puede ser null. */
	public static Tabela lerTabela(JsonObject raiz, Function<String, JsonObject> baseExterna) {
		List<Receita> receitas = new ArrayList<>();
		Set<String> comMalha = new HashSet<>();
		Set<String> specs = new LinkedHashSet<>();
		JsonObject racas = raiz != null && raiz.has("racas") && raiz.get("racas").isJsonObject()
				? raiz.getAsJsonObject("racas") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : racas.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			String chave = e.getKey();
			JsonObject r = e.getValue().getAsJsonObject();
			// racaJogo defaults to the key and is lowercased. temMalhas and selecionar compare it
			// exactly, so callers must pass the lowercase race.
			String racaJogo = texto(r.get("racaJogo"), chave).toLowerCase(Locale.ROOT);
			String grupo = texto(r.get("grupo"), "");
			JsonObject b = r.has("base") && r.get("base").isJsonObject() ? r.getAsJsonObject("base") : null;
			// An inline base wins. The external base is consulted only when the race has none.
			if (b == null && baseExterna != null) b = baseExterna.apply(chave);
			Base base = b != null ? new Base(textos(b.get("geos")), pedidos(b.get("malhas"))) : null;
			Map<Integer, Forma> formas = new TreeMap<>();
			if (r.has("formas") && r.get("formas").isJsonObject()) {
				for (Map.Entry<String, JsonElement> fe : r.getAsJsonObject("formas").entrySet()) {
					if (!fe.getValue().isJsonObject()) continue;
					JsonObject f = fe.getValue().getAsJsonObject();
					// Tier comes from "tier", else from the key parsed as an int, else 0. Values
					// are rounded, so 2.6 gives 3. A later form with the same tier replaces the
					// earlier one, and the TreeMap keeps forms ordered by tier.
					int tier = inteiro(f.get("tier"), inteiro(fe.getKey(), 0));
					formas.put(tier, new Forma(tier, texto(f.get("id"), ""), texto(f.get("customModel"), "").toLowerCase(Locale.ROOT),
							texto(f.get("familia"), ""), textos(f.get("geos")), cores(f.get("cores")),
							pedidos(f.get("malhas"))));
				}
			}
			Receita rec = new Receita(chave, racaJogo, grupo, base, formas);
			receitas.add(rec);
			// A race enters racasComMalha only if it has at least one pedido. Specs are
			// deduplicated in first-seen order.
			if (base != null) for (Pedido p : base.malhas()) { comMalha.add(racaJogo); specs.add(p.spec()); }
			for (Forma f : formas.values()) for (Pedido p : f.malhas()) { comMalha.add(racaJogo); specs.add(p.spec()); }
		}
		// An unmodifiable view rather than Set.copyOf, so the spec order from the table is kept.
		return new Tabela(List.copyOf(receitas), Set.copyOf(comMalha), Collections.unmodifiableSet(specs));
	}

	private static List<Pedido> pedidos(JsonElement e) {
		if (e == null || !e.isJsonArray()) return List.of();
		List<Pedido> out = new ArrayList<>();
		for (JsonElement el : e.getAsJsonArray()) {
			if (!el.isJsonObject()) continue;
			JsonObject m = el.getAsJsonObject();
			String spec = texto(m.get("spec"), "");
			// A mesh entry without a spec is dropped. The bone defaults to "head" and the color to
			// "pele".
			if (spec.isEmpty()) continue;
			out.add(new Pedido(texto(m.get("osso"), "head"), spec, texto(m.get("cor"), "pele"),
					filtro(m.get("so")), filtro(m.get("exceto"))));
		}
		return List.copyOf(out);
	}

	private static List<String> filtro(JsonElement e) {
		// Null means no filter. An empty array is a real filter: "so": [] never passes, "exceto":
		// [] always passes.
		if (e == null || e.isJsonNull()) return null;
		return e.isJsonArray() ? textos(e) : List.of(e.getAsString());
	}

	private static Map<String, String> cores(JsonElement e) {
		if (e == null || !e.isJsonObject()) return Map.of();
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet())
			if (c.getValue().isJsonPrimitive()) out.put(c.getKey(), c.getValue().getAsString());
		return Collections.unmodifiableMap(out);
	}

	private static List<String> textos(JsonElement e) {
		if (e == null || !e.isJsonArray()) return List.of();
		List<String> out = new ArrayList<>();
		for (JsonElement el : e.getAsJsonArray()) if (el.isJsonPrimitive()) out.add(el.getAsString());
		return List.copyOf(out);
	}

	private static String texto(JsonElement e, String padrao) {
		return e != null && !e.isJsonNull() && e.isJsonPrimitive() ? e.getAsString() : padrao;
	}

	private static int inteiro(JsonElement e, int padrao) {
		// A non-numeric string primitive throws inside getAsDouble and falls back to padrao.
		try { return e != null && e.isJsonPrimitive() ? (int) Math.round(e.getAsDouble()) : padrao; }
		catch (RuntimeException x) { return padrao; }
	}

	private static int inteiro(String s, int padrao) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException x) { return padrao; }
	}

	/** Mallas de ESTE jugador en ESTE plano, en el orden de la tabla. Vacío cuando la tabla
	 *  no cubre la raza. */
	public static List<Ativa> selecionar(Tabela t, String raca, String grupo, int tier, String formaId,
	                                     String modeloEfetivo, String modeloDaRaca, String geo) {
		if (t == null || raca == null || geo == null || !t.temMalhas(raca)) return List.of();
		List<Ativa> out = new ArrayList<>();
		for (Receita r : t.receitas()) {
			if (!r.racaJogo().equals(raca)) continue;
			// Base de la raza: no depende de la forma activa.
			if (r.base() != null && r.base().geos().contains(geo)) {
				List<String> tags2 = etiquetas(geo, null);
				for (Pedido p : r.base().malhas()) if (passaFiltro(p, tags2)) out.add(new Ativa(p, null));
			}
			Forma f = formaAtiva(r, grupo, tier, formaId);
			// The model/geo guard applies only to form meshes. Base meshes are filtered by geo
			// alone.
			if (f == null || f.malhas().isEmpty() || !guarda(f, modeloEfetivo, modeloDaRaca, geo)) continue;
			List<String> tags = etiquetas(geo, f.familia());
			for (Pedido p : f.malhas()) if (passaFiltro(p, tags)) out.add(new Ativa(p, f));
		}
		return out;
	}

	/** La forma de la receta que manda ahora, si el grupo coincide: por tier si es positivo,
	 *  si no por id. null = sin forma. */
	static Forma formaAtiva(Receita r, String grupo, int tier, String formaId) {
		// A group mismatch, compared case-insensitively, means no form even for a valid tier.
		if (grupo == null || grupo.isEmpty() || !grupo.equalsIgnoreCase(r.grupo())) return null;
		// A positive tier wins over the id. A tier with no form gives null without trying the id.
		if (tier > 0) return r.formas().get(tier);
		if (formaId == null || formaId.isEmpty()) return null;
		for (Forma f : r.formas().values()) if (f.id().equalsIgnoreCase(formaId)) return f;
		return null;
	}

	/** La guarda: solo se cuelgan mallas con el modelo esperado (customModel de la forma, o
	 *  el de la raza si no da ninguno) y con un geo permitido por la forma. */
	static boolean guarda(Forma f, String modeloEfetivo, String modeloDaRaca, String geo) {
		// Example: customModel empty and modeloDaRaca null gives "", so only a null or empty
		// modeloEfetivo matches.
		String esperado = f.customModel().isEmpty() ? (modeloDaRaca == null ? "" : modeloDaRaca) : f.customModel();
		if (!esperado.equals(modeloEfetivo == null ? "" : modeloEfetivo)) return false;
		// An empty geos list allows any geo.
		return f.geos().isEmpty() || f.geos().contains(geo);
	}

	/**
	 * "_fem" counts only when a non-word character or the end follows: "x_fem" matches,
	 * "x_fem_rounded" does not. "majin_slim" counts as feminine.
	 */
	private static final Pattern FEMININO = Pattern.compile("female|_fem\\b|_fem$|majin_slim");

	/** Etiquetas de un plano de juego para los filtros so/exceto. */
	public static List<String> etiquetas(String geo, String familia) {
		List<String> t = new ArrayList<>();
		t.add(geo);
		// The family is added only when set and different from the geo, so no duplicate tag
		// appears.
		if (familia != null && !familia.isEmpty() && !familia.equals(geo)) t.add(familia);
		t.add(FEMININO.matcher(geo).find() ? "feminino" : "masculino");
		// Substring checks, so "majin_slim" is tagged both feminino and slim.
		if (geo.contains("rounded")) t.add("arredondado");
		if (geo.contains("slim")) t.add("slim");
		return t;
	}

	public static boolean passaFiltro(Pedido p, List<String> tags) {
		// exceto overrides so: a tag matching both rejects the mesh.
		return (p.so() == null || algum(p.so(), tags)) && (p.exceto() == null || !algum(p.exceto(), tags));
	}

	private static boolean algum(List<String> x, List<String> tags) {
		for (String s : x) if (tags.contains(s)) return true;
		return false;
	}

	/** Nombre corto del geo ("...:geo/models/entity/gokuu_body_albedo.geo.json" →
	 *  "gokuu_body_albedo"). */
	public static String nomeDoGeo(String caminho) {
		if (caminho == null) return "";
		// No slash means lastIndexOf is -1, so the whole string is kept.
		String n = caminho.substring(caminho.lastIndexOf('/') + 1);
		if (n.endsWith(".geo.json")) return n.substring(0, n.length() - ".geo.json".length());
		if (n.endsWith(".json")) return n.substring(0, n.length() - ".json".length());
		return n;
	}

	/** Nunca en el pase de sombra; un invisible solo se dibuja para espectador o fantasma. */
	public static boolean desenharEntidade(boolean invisivel, boolean espectador, boolean fantasma, boolean passeSombra) {
		if (passeSombra) return false;
		return !invisivel || espectador || fantasma;
	}

	/** Se desenha si el hueso no está escondido ni sustituido, y no es la cabeza en primera persona. */
	public static boolean desenharNoOsso(boolean ossoEscondido, boolean substituidoPeloAW,
	                                     boolean primeiraPessoa, boolean naCabeca) {
		return !ossoEscondido && !substituidoPeloAW && !(primeiraPessoa && naCabeca);
	}

	/** Alfa del color de la malla: el espectador se ve como espíritu (0.15). */
	public static float alfa(boolean espectador) {
		return espectador ? 0.15f : 1f;
	}

	public static Fonte fonte(String cor) {
		if (cor == null) return Fonte.PELE;
		// A "#" value that is not valid hex falls back to skin, not FIXA.
		if (cor.startsWith("#")) return hexRgb(cor) != null ? Fonte.FIXA : Fonte.PELE;
		// "pele" and any unknown name map to PELE.
		return switch (cor.toLowerCase(Locale.ROOT)) {
			case "pele2" -> Fonte.PELE2;
			case "pele3" -> Fonte.PELE3;
			case "cabelo" -> Fonte.CABELO;
			case "olhos" -> Fonte.OLHOS;
			case "acento" -> Fonte.ACENTO;
			case "aura" -> Fonte.AURA;
			default -> Fonte.PELE;
		};
	}

	/** Color ACENTO de la forma: el "acento" de la tabla, o su "aura" si falta. null = sin color. */
	public static float[] acentoDaTabela(Forma f) {
		if (f == null) return null;
		float[] a = hexRgb(f.cores().get("acento"));
		return a != null ? a : hexRgb(f.cores().get("aura"));
	}

	/** Si el aura de la forma difiere de la de la tabla, manda la suya; si no, el acento de la tabla. */
	public static float[] acentoComEditor(Forma f, String auraDaForma) {
		if (f == null || auraDaForma == null || auraDaForma.isBlank()) return acentoDaTabela(f);
		float[] daForma = hexRgb(auraDaForma.trim());
		float[] daTabela = hexRgb(f.cores().get("aura"));
		// Example: form aura "#FF0000" and table aura "#FF0000" are equal, so the table accent is
		// used.
		return (daForma != null && daTabela != null && !Arrays.equals(daForma, daTabela))
				? daForma : acentoDaTabela(f);
	}

	/** "#RRGGBB" → rgb 0-1, o null. */
	public static float[] hexRgb(String s) {
		if (s == null) return null;
		// The "#" is optional. Exactly six hex digits are required, so "#FFF" gives null.
		String h = s.startsWith("#") ? s.substring(1) : s;
		if (h.length() != 6) return null;
		try {
			int v = Integer.parseInt(h, 16);
			return new float[] { ((v >> 16) & 0xFF) / 255f, ((v >> 8) & 0xFF) / 255f, (v & 0xFF) / 255f };
		} catch (NumberFormatException e) { return null; }
	}

	/** Pixel de un texel (centro del texel), con la escala de la textura respecto a 64 de ancho,
	 *  recortado a la imagen. */
	public static int[] pixelDoTexel(int largura, int altura, double u, double v) {
		// Both axes use the width-based scale; height only clamps. Example: width 128 and u=10
		// give floor(10.5*2)=21.
		double e = largura / 64.0;
		int x = (int) Math.floor((u + 0.5) * e);
		int y = (int) Math.floor((v + 0.5) * e);
		return new int[] { Math.max(0, Math.min(largura - 1, x)), Math.max(0, Math.min(altura - 1, y)) };
	}

	/** Canal de color por tono, recortado a 0-1. */
	public static float canal(float cor, float tom) {
		float v = cor * tom;
		return v < 0f ? 0f : v > 1f ? 1f : v;
	}

	/** Producto por canal; un lado null cuenta como blanco. Siempre devuelve un array nuevo. */
	public static float[] vezes(float[] a, float[] b) {
		// Copies are returned, so callers may modify the result without touching a or b.
		if (a == null) return b == null ? new float[] { 1f, 1f, 1f } : b.clone();
		if (b == null) return a.clone();
		return new float[] { a[0] * b[0], a[1] * b[1], a[2] * b[2] };
	}
}
