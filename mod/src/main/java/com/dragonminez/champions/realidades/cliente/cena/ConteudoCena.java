package com.dragonminez.champions.realidades.cliente.cena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Os arquivos descritivos das realidades (o que tem em cada uma: cenário, chefe, retrato, falas e a conversa
 * entre os atos) e as rotas (a ordem das realidades em cada rota).
 *
 * <p>Só lê.</p>
 */
public final class ConteudoCena {

	private ConteudoCena() {}

	public static final String RAIZ = "/data/dragonminez/realidades/";

	/** Uma fala do diálogo de uma entrada: quem fala e a chave do texto dela. */
	public record Linha(String quem, String chave) {}

	public record Info(String id, String rota, int posicao, String tipo, String cenario, String chefe, String corpo,
			String retrato, List<String> falasEntrada, List<String> falasVitoria, Map<String, List<Linha>> dialogo) {

		/** Conversa de um momento da realidade. Sem, vem vazio. */
		public List<Linha> dialogo(String quando) {
			return dialogo.getOrDefault(quando, List.of());
		}

		public boolean finalDaRota() {
			// A realidade counts as final either by its type or by sitting at position 5.
			return "final".equals(tipo) || posicao == 5;
		}
	}

	private static final Map<String, Info> CACHE = new HashMap<>();
	private static JsonObject rotas;
	private static boolean rotasLidas;
	/** Fonte dos JSONs – o classpath por padrão; trocável. */
	public static Function<String, JsonObject> fonte = ConteudoCena::doClasspath;

	/** Esquece tudo lido até aqui. */
	public static synchronized void esquecer() {
		CACHE.clear();
		rotas = null;
		rotasLidas = false;
	}

	public static synchronized Info info(String id) {
		if (id == null || id.isEmpty()) return null;
		Info cached = CACHE.get(id);
		// containsKey tells a cached missing file (null) apart from an id that was never read.
		if (cached != null || CACHE.containsKey(id)) return cached;
		JsonObject dados = fonte.apply(RAIZ + "realidades/" + id + ".json");
		Info lido = dados == null ? null : ler(id, dados);
		CACHE.put(id, lido); // null também fica em cache – não relê arquivo faltando a cada chamada
		return lido;
	}

	private static Info ler(String id, JsonObject dados) {
		String rota = Roteiro.str(dados, "rota", "");
		// A fractional posicao is truncated.
		int pos = (int) Roteiro.num(dados, "posicao", 0);
		String tipo = Roteiro.str(dados, "tipo", "realidade");
		String cenario = Roteiro.str(dados, "cenario", "");

		String chefe = "", corpo = "";
		// A missing or non-object "salas" leaves chefe and corpo empty.
		JsonObject salas = dados.has("salas") && dados.get("salas").isJsonObject() ? dados.getAsJsonObject("salas") : new JsonObject();
		if (salas.has("chefe") && salas.get("chefe").isJsonObject()) {
			JsonObject c = salas.getAsJsonObject("chefe");
			chefe = Roteiro.str(c, "id", "");
			corpo = Roteiro.str(c, "corpo", "");
		}

		String retrato = "";
		if (dados.has("cartao") && dados.get("cartao").isJsonObject())
			retrato = Roteiro.str(dados.getAsJsonObject("cartao"), "retrato", "");

		List<String> entrada = new ArrayList<>(), vitoria = new ArrayList<>();
		if (dados.has("falas") && dados.get("falas").isJsonObject()) {
			JsonObject falas = dados.getAsJsonObject("falas");
			for (JsonElement e : Roteiro.arr(falas, "entrada")) entrada.add(e.getAsString());
			for (JsonElement e : Roteiro.arr(falas, "vitoria")) vitoria.add(e.getAsString());
		}

		Map<String, List<Linha>> conversa = new HashMap<>();
		if (dados.has("dialogo") && dados.get("dialogo").isJsonObject())
			for (Map.Entry<String, JsonElement> momento : dados.getAsJsonObject("dialogo").entrySet()) {
				if (!momento.getValue().isJsonArray()) continue;
				List<Linha> linhas = new ArrayList<>();
				for (JsonElement e : momento.getValue().getAsJsonArray()) {
					// Pairs with fewer than 2 items are skipped, and items after the second are
					// ignored.
					if (!e.isJsonArray() || e.getAsJsonArray().size() < 2) continue;
					JsonArray par = e.getAsJsonArray();
					linhas.add(new Linha(par.get(0).getAsString(), par.get(1).getAsString()));
				}
				// Each moment's list is read-only, like the other lists in Info.
				conversa.put(momento.getKey(), Collections.unmodifiableList(linhas));
			}

		return new Info(id, rota, pos, tipo, cenario, chefe, corpo, retrato,
				Collections.unmodifiableList(entrada), Collections.unmodifiableList(vitoria), Collections.unmodifiableMap(conversa));
	}

	private static synchronized JsonObject rotas() {
		// The flag, not the value, marks that the file was read, so a missing rotas.json (null) is
		// not looked up again until esquecer.
		if (!rotasLidas) {
			rotas = fonte.apply(RAIZ + "rotas.json");
			rotasLidas = true;
		}
		return rotas;
	}

	/** As falas da Bulma para um momento, lidas de rotas.json. */
	public static List<String> bulma(String momento) {
		JsonObject dados = rotas();
		if (dados == null || !dados.has("bulma") || !dados.get("bulma").isJsonObject()) return List.of();
		List<String> falas = new ArrayList<>();
		for (JsonElement e : Roteiro.arr(dados.getAsJsonObject("bulma"), momento)) falas.add(e.getAsString());
		return falas;
	}

	/** As realidades da rota, em ordem, com a final no fim. */
	public static List<String> realidadesDaRota(String rota) {
		JsonObject dados = rotas();
		List<String> ids = new ArrayList<>();
		if (dados == null || !dados.has("rotas") || !dados.get("rotas").isJsonArray()) return ids;
		// Several entries with the same id have their orders concatenated.
		for (JsonElement e : dados.getAsJsonArray("rotas")) {
			if (!e.isJsonObject()) continue;
			JsonObject r = e.getAsJsonObject();
			if (!rota.equals(Roteiro.str(r, "id", ""))) continue;
			for (JsonElement id : Roteiro.arr(r, "ordem")) ids.add(id.getAsString());
			String fim = Roteiro.str(r, "final", "");
			if (!fim.isEmpty()) ids.add(fim);
		}
		return ids;
	}

	/** Os cenários da rota, na ordem das realidades. */
	public static List<String> cenariosDaRota(String rota) {
		List<String> cenarios = new ArrayList<>();
		for (String id : realidadesDaRota(rota)) {
			Info info = info(id);
			if (info != null && !info.cenario().isEmpty()) cenarios.add(info.cenario());
		}
		// Falls back only for "verdadeiro". The recursion asks only for the other three routes, so
		// it never loops.
		if (cenarios.isEmpty() && "verdadeiro".equals(rota)) {
			// sem cenários próprios na rota verdadeira: o último de cada rota, e o laboratório da 9.
			for (String r : new String[]{"maquina", "magia", "poder"}) {
				List<String> da = cenariosDaRota(r);
				if (!da.isEmpty()) cenarios.add(da.get(da.size() - 1));
			}
			cenarios.add("lab_realidade9");
		}
		return cenarios;
	}

	/** Local da textura do cenário. */
	public static String foto(String cenario) {
		return "dmz_realidades:textures/" + "cenarios/" + cenario + ".png";
	}

	/** A cor de destaque da rota. */
	public static int corRota(String rota) {
		// Null and "magia" both get the default color.
		return switch (rota == null ? "" : rota) {
			case "maquina" -> 0x5FB7E8;
			case "poder" ->   0xF2B035;
			case "verdadeiro" -> 0xB8FFF2;
			default ->        0xE07CFF;
		};
	}

	static JsonObject doClasspath(String caminho) {
		try (InputStream in = ConteudoCena.class.getResourceAsStream(caminho)) {
			if (in == null) return null;
			// A parse error, or a top level that is not an object, ends up as null through the
			// catch, so the caller treats it as a missing file.
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception ignorado) {
			return null;
		}
	}
}
