/*
 * Reads the "estados" array of a JSON definition into state definitions, each turning one visible
 * value into a small integer by one bit, by a count of thresholds passed, or by a clamp. Callers
 * compute current state values with valores or deCrus, test condition chains built by quando
 * against them with vale, and fold them into one long with chave. The validation methods only
 * collect messages and never throw.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;

public final class SinalEstados {
	public static final int VARIANTES_MAX = 64;
	public static final int VALORES_VISIVEIS = 8;
	public static final int QUANDO_MAX = 4;

	/**
	 * A bit of 0 or more takes precedence over degraus, and max is the top state value, which ler
	 * derives from whichever mode applies.
	 */
	public record Def(String id, int valor, int bit, int[] degraus, int max,
					  int padrao, boolean troca) {
		/**
		 * Negative input counts as 0. Examples: bit 1 with input 6 gives (6 >> 1) & 1 = 1; degraus
		 * {10, 50, 100} with input 60 gives 2; clamp mode with max 3 and input 9 gives 3.
		 */
		public int de(int entrada) {
			int positivo = Math.max(0, entrada);
			if (bit >= 0) return (positivo >> bit) & 1;
			if (degraus != null) {
				int contagem = 0;
				for (int degrau : degraus) if (positivo >= degrau) contagem++;
				return contagem;
			}
			return Math.min(max, positivo);
		}
	}

	/** Condição encadeada: {@code e} é a próxima condição que também precisa valer. */
	public record Quando(String estado, int min, int max, Quando e) {
		public Quando(String estado, int min, int max) {
			this(estado, min, max, null);
		}
	}

	public static final SinalEstados VAZIO = new SinalEstados(List.of());
	private final List<Def> defs;

	private SinalEstados(List<Def> defs) {
		this.defs = Collections.unmodifiableList(defs);
	}

	public List<Def> defs() {
		return defs;
	}

	public static SinalEstados ler(JsonObject base) {
		List<Def> defs = new ArrayList<>();
		if (base != null && base.has("estados") && base.get("estados").isJsonArray()) {
			for (JsonElement elemento : base.getAsJsonArray("estados")) {
				// Entries that are not objects, or that lack a non-blank id, are skipped here, so
				// validar never sees them.
				if (!elemento.isJsonObject()) continue;
				JsonObject entrada = elemento.getAsJsonObject();
				String id = VisualArquivos.texto(entrada, "id", null);
				if (id == null || id.isBlank()) continue;

				int bit = (int) VisualArquivos.num(entrada, "bit", -1);
				int[] degraus = null;
				if (entrada.has("degraus") && entrada.get("degraus").isJsonArray()) {
					JsonArray arr = entrada.getAsJsonArray("degraus");
					degraus = new int[arr.size()];
					for (int k = 0; k < degraus.length; k++) {
						try {
							degraus[k] = arr.get(k).getAsInt();
						} catch (RuntimeException ruim) {
							// A step that is not an integer becomes Integer.MAX_VALUE and is
							// passed only by an input of exactly that value.
							degraus[k] = Integer.MAX_VALUE;
						}
					}
				}
				// Only clamp mode reads "max" (default 1). A single bit gives 0..1 and n steps
				// give 0..n, and padrao is then forced into 0..max.
				int max = bit >= 0 ? 1 : degraus != null ? degraus.length
						: (int) VisualArquivos.num(entrada, "max", 1);
				int padrao = Math.max(0, Math.min(max, (int) VisualArquivos.num(entrada, "padrao", 0)));

				defs.add(new Def(id.trim(), (int) VisualArquivos.num(entrada, "valor", 0),
						bit, degraus, max, padrao, VisualArquivos.bool(entrada, "troca", false)));
			}
		}
		return defs.isEmpty() ? VAZIO : new SinalEstados(defs);
	}

	public static Quando quando(JsonObject base) {
		if (base == null || !base.has("quando")) return null;
		JsonElement elemento = base.get("quando");
		if (elemento.isJsonArray()) {
			JsonArray arr = elemento.getAsJsonArray();
			Quando resultado = null;
			// The loop runs backward so that the first array entry ends up as the head of the
			// chain. It reads QUANDO_MAX + 1 entries, one over the limit, so validarQuando can
			// still report the excess; skipped entries simply drop out.
			for (int i = Math.min(arr.size(), QUANDO_MAX + 1) - 1; i >= 0; i--) {
				if (!arr.get(i).isJsonObject()) continue;
				Quando q = um(arr.get(i).getAsJsonObject(), resultado);
				if (q != null) resultado = q;
			}
			return resultado;
		}
		return elemento.isJsonObject() ? um(elemento.getAsJsonObject(), null) : null;
	}

	private static Quando um(JsonObject base, Quando proximo) {
		String estado = VisualArquivos.texto(base, "estado", null);
		if (estado == null) return null;
		// A condition with only "estado" holds for any value, since min defaults to 0 and max to
		// Integer.MAX_VALUE.
		return new Quando(estado.trim(), (int) VisualArquivos.num(base, "min", 0),
				(int) VisualArquivos.num(base, "max", Integer.MAX_VALUE), proximo);
	}

	public int indice(String id) {
		for (int i = 0; i < defs.size(); i++) if (defs.get(i).id.equals(id)) return i;
		return -1;
	}

	/**
	 * The operator maps each def.valor index to a raw visible value, which de then converts.
	 * atuais is reused and returned when its length matches, and a null operator yields the
	 * defaults.
	 */
	public int[] valores(IntUnaryOperator operator, int[] atuais) {
		int[] saida = atuais != null && atuais.length == defs.size()
				? atuais : new int[defs.size()];
		for (int i = 0; i < saida.length; i++) {
			Def def = defs.get(i);
			saida[i] = operator == null ? def.padrao : def.de(operator.applyAsInt(def.valor));
		}
		return saida;
	}

	/**
	 * Works like valores but indexes crus directly. A null crus yields the defaults, and an index
	 * outside crus reads as raw 0.
	 */
	public int[] deCrus(int[] crus, int[] reaproveitar) {
		int[] resultado = reaproveitar != null && reaproveitar.length == defs.size()
				? reaproveitar : new int[defs.size()];
		for (int i = 0; i < resultado.length; i++) {
			Def def = defs.get(i);
			resultado[i] = crus == null ? def.padrao : def.de(
					def.valor >= 0 && def.valor < crus.length ? crus[def.valor] : 0);
		}
		return resultado;
	}

	public boolean vale(Quando quando, int[] valores) {
		for (Quando atual = quando; atual != null; atual = atual.e) {
			int indice = indice(atual.estado);
			// An undeclared state, or a values array too short for its index, fails the whole
			// chain; a null chain holds.
			if (indice < 0 || valores == null || indice >= valores.length) return false;
			if (valores[indice] < atual.min || valores[indice] > atual.max) return false;
		}
		return true;
	}

	// Combina os valores numa chave única, em base mista (max + 1 por estado).
	public long chave(int[] valores) {
		// Example: maxes 1 and 2 with values {1, 2} give (0 × 2 + 1) × 3 + 2 = 5, inside
		// 0..variantes() − 1 = 0..5. The values array needs at least defs.size() entries.
		long resultado = 0;
		for (int i = 0; i < defs.size(); i++) {
			resultado = resultado * (defs.get(i).max + 1L)
					+ Math.max(0, Math.min(defs.get(i).max, valores[i]));
		}
		return resultado;
	}

	public long variantes() {
		long total = 1;
		for (Def def : defs) total *= def.max + 1L;
		return total;
	}

	public List<String> validar(String prefixo) {
		List<String> erros = new ArrayList<>();
		for (int i = 0; i < defs.size(); i++) {
			Def def = defs.get(i);
			if (def.valor < 0 || def.valor >= VALORES_VISIVEIS) erros.add(prefixo
					+ ": estado '" + def.id + "' lê o valor visível " + def.valor
					+ " (existem 0.." + (VALORES_VISIVEIS - 1) + ")");
			if (def.bit > 15) erros.add(prefixo + ": estado '" + def.id
					+ "' lê o bit " + def.bit + " (os valores visíveis têm 16 bits)");
			if (def.max < 1 || def.max > 16) erros.add(prefixo + ": estado '" + def.id
					+ "' com faixa 0.." + def.max + " (use 1..16)");
			if (def.degraus != null) for (int k = 1; k < def.degraus.length; k++) {
				if (def.degraus[k] <= def.degraus[k - 1]) erros.add(prefixo
						+ ": estado '" + def.id + "' com degraus fora de ordem");
			}
			// A duplicate id gets one message for each earlier entry with the same id.
			for (int k = 0; k < i; k++) if (defs.get(k).id.equals(def.id)) erros.add(prefixo
					+ ": estado '" + def.id + "' declarado duas vezes");
		}
		return erros;
	}

	public void validarVariantes(String prefixo, List<String> erros) {
		// Example: three states of range 0..3 give 4 × 4 × 4 = 64, exactly at the cap.
		if (variantes() > VARIANTES_MAX) erros.add(prefixo + ": " + variantes()
				+ " variantes (o teto é " + VARIANTES_MAX + "): junte estados ou use degraus");
	}

	public void validarQuando(Quando quando, String prefixo, List<String> erros) {
		int n = 0;
		for (Quando atual = quando; atual != null; atual = atual.e) {
			// Counting stops at the first condition beyond QUANDO_MAX, so only one overflow
			// message is added.
			if (++n > QUANDO_MAX) {
				erros.add(prefixo + ": 'quando' com mais de " + QUANDO_MAX + " condições");
				return;
			}
			int indice = indice(atual.estado);
			if (indice < 0) erros.add(prefixo + ": 'quando' usa o estado '"
					+ atual.estado + "', que não está em 'estados'");
			else if (atual.min > defs.get(indice).max || atual.max < 0 || atual.min > atual.max) {
				erros.add(prefixo + ": 'quando' nunca vale (" + atual.min + ".." + atual.max
						+ " fora de 0.." + defs.get(indice).max + ")");
			}
		}
	}
}
