/*
 * Decides, from the JSON snapshots the client already holds, which Champion guide decisions are
 * pending and which single step to show next. The predicates read the "meu" and "candidatura"
 * sub-objects through lenient accessors, so null or malformed snapshots mean "not applicable"
 * instead of throwing. pendentes counts the five actionable predicates. proximo checks those same
 * five in a fixed priority, then locked sagas, then the nearest contract, then EM_DIA.
 * avisoDoAgora condenses the result into a 0/1/2 level.
 */
package com.dragonminez.champions.mundo.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Regras do Guia de Champion, puras e testaveis. Recebem os snapshots que ja estao no cliente (universos,
 * faccoes, legado) e devolvem o que esta pendente e o que fazer agora.
 */
public final class MundoGuiaRegras {

	private MundoGuiaRegras() {}

	public enum Passo { UNIVERSO, LADO, CAMINHO, PROVACAO, LEGADO, SAGA_UNIVERSO, SAGA_LADO, CONTRATO, EM_DIA }

	public record Proximo(Passo passo, String pagina, String saga, int feitas, int total, JsonObject contrato) {
		/**
		 * True only for the five steps that pendentes counts; saga, contract and EM_DIA results
		 * are informational.
		 */
		public boolean acionavel() {
			return passo == Passo.UNIVERSO || passo == Passo.LADO || passo == Passo.CAMINHO
					|| passo == Passo.PROVACAO || passo == Passo.LEGADO;
		}
	}

	/**
	 * The catch covers getAsInt on a non-numeric string primitive, which throws, so such a value
	 * reads as 0. obj and arr below return new empty containers when the key is absent, so writes
	 * to them never reach the snapshot.
	 */
	static int num(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : 0; } catch (RuntimeException e) { return 0; } }
	static boolean bool(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean(); } catch (RuntimeException e) { return false; } }
	static String str(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : ""; } catch (RuntimeException e) { return ""; } }
	static JsonObject obj(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
	static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }

	public static boolean podeEscolherUniverso(List<String> liberados, JsonObject estadoU) {
		JsonObject meu = obj(estadoU, "meu");
		// A missing "u" key yields false, so an unloaded snapshot is not mistaken for "no universe
		// yet". A value of 0 or less means none is chosen.
		return liberados.contains("universos") && meu.has("u") && num(meu, "u") <= 0 && bool(meu, "sagaOk");
	}

	/** Escolha de universo travada ate a saga ser concluida. */
	public static boolean universoTravado(List<String> liberados, JsonObject estadoU) {
		JsonObject meu = obj(estadoU, "meu");
		// Differs from podeEscolherUniverso only in sagaOk, which must be present and false. If
		// sagaOk is absent, both predicates return false.
		return liberados.contains("universos") && meu.has("u") && num(meu, "u") <= 0 && meu.has("sagaOk") && !bool(meu, "sagaOk");
	}

	public static boolean podeEscolherLado(List<String> liberados, JsonObject estadoF) {
		JsonObject meu = obj(estadoF, "meu");
		// Same pattern as the universe check, with an empty faction string "f" meaning no side
		// chosen.
		return liberados.contains("faccoes") && meu.has("f") && str(meu, "f").isEmpty() && bool(meu, "sagaOk");
	}

	/** Escolha de lado travada ate a saga ser concluida. */
	public static boolean ladoTravado(List<String> liberados, JsonObject estadoF) {
		JsonObject meu = obj(estadoF, "meu");
		return liberados.contains("faccoes") && meu.has("f") && str(meu, "f").isEmpty() && meu.has("sagaOk") && !bool(meu, "sagaOk");
	}

	/** Universo escolhido mas caminho ainda nao. */
	public static boolean podeEscolherCaminho(List<String> liberados, JsonObject estadoU) {
		// There is no has("u") guard here; a missing "u" reads as 0 and blocks the path choice.
		return liberados.contains("caminho") && num(obj(estadoU, "meu"), "u") > 0
				&& str(obj(estadoU, "candidatura"), "caminho").isEmpty();
	}

	/** Ainda sem universo: o caminho fica travado. */
	public static boolean caminhoTravado(List<String> liberados, JsonObject estadoU) {
		// A missing "u" counts as locked here, unlike universoTravado, which needs the key.
		return liberados.contains("caminho") && num(obj(estadoU, "meu"), "u") <= 0;
	}

	/** Caminho escolhido e provacao liberada. */
	public static boolean provacaoLiberada(List<String> liberados, JsonObject estadoU) {
		JsonObject cand = obj(estadoU, "candidatura");
		return liberados.contains("caminho") && num(obj(estadoU, "meu"), "u") > 0
				&& !str(cand, "caminho").isEmpty() && bool(cand, "provacao");
	}

	public static boolean podeRenascer(List<String> liberados, JsonObject estadoL) {
		// A null or empty legacy snapshot reads as false.
		return liberados.contains("legado") && bool(estadoL, "pode");
	}

	/**
	 * Returns 0 to 5. CAMINHO and PROVACAO exclude each other, because one needs an empty caminho
	 * and the other a non-empty one.
	 */
	public static int pendentes(List<String> liberados, JsonObject estadoU, JsonObject estadoF, JsonObject estadoL) {
		int total = 0;
		if (podeEscolherUniverso(liberados, estadoU)) total++;
		if (podeEscolherLado(liberados, estadoF)) total++;
		if (podeEscolherCaminho(liberados, estadoU)) total++;
		if (provacaoLiberada(liberados, estadoU)) total++;
		if (podeRenascer(liberados, estadoL)) total++;
		return total;
	}

	public static JsonObject contratoMaisPerto(JsonObject estadoF) {
		JsonObject melhor = null;
		// Starting at -1 lets an open contract with zero progress still be picked.
		float melhorProgresso = -1F;
		for (JsonElement elemento : arr(estadoF, "contratos")) {
			if (!elemento.isJsonObject()) continue;
			JsonObject contrato = elemento.getAsJsonObject();
			if (bool(contrato, "ok")) continue;
			// Math.max avoids division by zero when alvo is 0 or missing. For example, prog 3 of
			// alvo 4 gives 0.75, which beats 5 of 10 at 0.5. Strict > keeps the first contract on
			// ties.
			float progresso = (float) num(contrato, "prog") / Math.max(1, num(contrato, "alvo"));
			if (progresso > melhorProgresso) { melhorProgresso = progresso; melhor = contrato; }
		}
		// Null when there are no open contracts.
		return melhor;
	}

	/**
	 * The order of these checks is the priority: the first true predicate wins, so a pending
	 * universe choice hides every later step.
	 */
	public static Proximo proximo(List<String> liberados, JsonObject estadoU, JsonObject estadoF, JsonObject estadoL) {
		JsonObject minhaU = obj(estadoU, "meu");
		JsonObject minhaF = obj(estadoF, "meu");
		if (podeEscolherUniverso(liberados, estadoU)) return new Proximo(Passo.UNIVERSO, "universos", "", 0, 0, null);
		if (podeEscolherLado(liberados, estadoF)) return new Proximo(Passo.LADO, "faccoes", "", 0, 0, null);
		if (podeEscolherCaminho(liberados, estadoU)) return new Proximo(Passo.CAMINHO, "caminho", "", 0, 0, null);
		if (provacaoLiberada(liberados, estadoU)) return new Proximo(Passo.PROVACAO, "caminho", "", 0, 0, null);
		if (podeRenascer(liberados, estadoL)) return new Proximo(Passo.LEGADO, "legado", "", 0, 0, null);
		if (universoTravado(liberados, estadoU))
			return new Proximo(Passo.SAGA_UNIVERSO, "", str(minhaU, "saga"), num(minhaU, "sagaFeitas"), num(minhaU, "sagaTotal"), null);
		if (ladoTravado(liberados, estadoF))
			return new Proximo(Passo.SAGA_LADO, "", str(minhaF, "saga"), num(minhaF, "sagaFeitas"), num(minhaF, "sagaTotal"), null);
		// Contracts are suggested only once a faction is chosen; feitas and total then carry the
		// contract's prog and alvo.
		if (liberados.contains("faccoes") && !str(minhaF, "f").isEmpty()) {
			JsonObject contrato = contratoMaisPerto(estadoF);
			if (contrato != null) return new Proximo(Passo.CONTRATO, "faccoes", "", num(contrato, "prog"), num(contrato, "alvo"), contrato);
		}
		return new Proximo(Passo.EM_DIA, "", "", 0, 0, null);
	}

	/** 0 = nada a avisar, 1 = alguma decisao pede acao, 2 = algo esta travado. */
	public static int avisoDoAgora(List<String> liberados, JsonObject estadoU, JsonObject estadoF, JsonObject estadoL) {
		// A pending action outranks a lock, so the result is 2 only when nothing is actionable.
		if (pendentes(liberados, estadoU, estadoF, estadoL) > 0) return 1;
		if (universoTravado(liberados, estadoU) || ladoTravado(liberados, estadoF)) return 2;
		return 0;
	}
}
