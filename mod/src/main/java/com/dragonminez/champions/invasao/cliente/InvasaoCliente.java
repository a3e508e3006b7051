/*
 * Holds the client's copy of invasion state and hands each incoming packet to listeners registered
 * by type. "estado" and "voce" packets replace the stored objects and refresh the receive time
 * that ativo() checks, and "sair" clears everything. Outgoing actions go to the server as JSON
 * text.
 */
package com.dragonminez.champions.invasao.cliente;

import com.dragonminez.champions.invasao.InvasaoAcaoC2S;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Estado da Invasão no cliente e repasse dos pacotes recebidos aos ouvintes registrados. */
@OnlyIn(Dist.CLIENT)
public final class InvasaoCliente {
	private InvasaoCliente() {}

	private static volatile JsonObject estado = new JsonObject();
	private static volatile JsonObject voce = new JsonObject();
	private static volatile long recebidoMs;
	private static final Map<String, List<Consumer<JsonObject>>> OUVINTES = new ConcurrentHashMap<>();

	public static void receber(String tipo, String json) {
		JsonObject j;
		try {
			JsonElement e = JsonParser.parseString(json);
			// Valid JSON that is not an object becomes an empty object. Unparseable text is
			// dropped without notifying anyone.
			j = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException x) {
			return;
		}
		switch (tipo) {
			case "estado" -> {
				estado = j;
				recebidoMs = System.currentTimeMillis();
			}
			case "voce" -> {
				voce = j;
				recebidoMs = System.currentTimeMillis();
			}
			case "sair" -> limpar();
			default -> {}
		}
		// fx packets that carry a "tipo" are also sent to listeners of "fx:<tipo>".
		String chave = "fx".equals(tipo) && j.has("tipo")
				? "fx:" + j.get("tipo").getAsString() : tipo;
		// The loop visits the plain type, then the derived key. The break stops it after one pass
		// when both keys are the same.
		for (String k : new String[]{tipo, chave}) {
			List<Consumer<JsonObject>> l = OUVINTES.get(k);
			// A failing listener is skipped so the rest still run.
			if (l != null) for (Consumer<JsonObject> c : l) try { c.accept(j); } catch (RuntimeException ignorado) {}
			if (k.equals(chave)) break;
		}
	}

	public static void ouvir(String tipo, Consumer<JsonObject> c) {
		OUVINTES.computeIfAbsent(tipo, k -> new CopyOnWriteArrayList<>()).add(c);
	}

	public static boolean ativo() {
		// The state counts as active only if an estado or voce packet arrived in the last 6 s and
		// the state has an "ato".
		return recebidoMs > 0 && System.currentTimeMillis() - recebidoMs < 6_000L && estado.has("ato");
	}

	public static JsonObject estado() { return estado; }
	public static JsonObject voce() { return voce; }
	public static String ato() { return estado.has("ato") ? estado.get("ato").getAsString() : ""; }
	public static void limpar() { estado = new JsonObject(); voce = new JsonObject(); recebidoMs = 0L; }
	public static void enviar(String tipo, JsonObject j) { InvasaoRede.aoServidor(new InvasaoAcaoC2S(tipo, j == null ? "{}" : j.toString())); }
}
