/*
 * Locates JSON files at divino/visual/<section>/<name>.json and reads fields from them leniently.
 * A missing file gives an empty object, while malformed JSON or a non-object root throws
 * IllegalArgumentException naming the source. Each field reader falls back to its default when the
 * key is absent, has the wrong type or fails to convert.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class VisualArquivos {
	public static final String PASTA = "divino/visual";

	private VisualArquivos() {
	}

	public static final List<String> SECOES = List.of(
			"aura", "painel", "sinal", "marcas", "cena");

	public static String caminho(String secao, String nome) {
		return PASTA + "/" + secao + "/" + nome + ".json";
	}

	public static JsonObject ler(Path path, String secao, String nome) {
		Path arquivo = path.resolve(caminho(secao, nome));
		// A missing file is not an error. Only read failures and bad content throw, wrapped with
		// the file path.
		if (!Files.isRegularFile(arquivo)) return new JsonObject();
		try (Reader reader = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
			return objeto(reader, arquivo.toString());
		} catch (IOException e) {
			throw new IllegalArgumentException(arquivo + ": " + e.getMessage(), e);
		}
	}

	public static JsonObject objeto(Reader reader, String origem) {
		JsonElement element;
		try {
			element = JsonParser.parseReader(reader);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(origem + ": JSON inválido: " + e.getMessage(), e);
		}
		// Any root other than an object is rejected here, so callers always receive an object.
		if (element == null || !element.isJsonObject()) {
			throw new IllegalArgumentException(origem + ": a raiz precisa ser um objeto");
		}
		return element.getAsJsonObject();
	}

	public static JsonObject obj(JsonObject base, String chave) {
		return base != null && base.has(chave) && base.get(chave).isJsonObject()
				? base.getAsJsonObject(chave) : new JsonObject();
	}

	public static String texto(JsonObject base, String chave, String padrao) {
		try {
			return base != null && base.has(chave) && base.get(chave).isJsonPrimitive()
					? base.get(chave).getAsString() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	public static boolean bool(JsonObject base, String chave, boolean padrao) {
		try {
			return base != null && base.has(chave) && base.get(chave).isJsonPrimitive()
					? base.get(chave).getAsBoolean() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * NaN and infinite values also fall back to padrao.
	 */
	public static double num(JsonObject base, String chave, double padrao) {
		try {
			double valor = base != null && base.has(chave) && base.get(chave).isJsonPrimitive()
					? base.get(chave).getAsDouble() : padrao;
			return Double.isFinite(valor) ? valor : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * The default is clamped as well, so a padrao outside min..max never escapes.
	 */
	public static double num(JsonObject base, String chave, double padrao, double min, double max) {
		return Math.max(min, Math.min(max, num(base, chave, padrao)));
	}

	public static int cor(JsonObject base, String chave, int padrao) {
		return Cor.hex(texto(base, chave, null), padrao);
	}

	/**
	 * When the key holds an array, the result has exactly tamanho floats. Missing, non-numeric or
	 * non-finite elements take padrao at the same position, or 0, and extra elements are ignored.
	 * Example: tamanho 3, padrao {1, 1, 1} and the array [2, "x"] give {2, 1, 1}. Without an
	 * array, the result is a copy of padrao of whatever length, or null.
	 */
	public static float[] vetor(JsonObject base, String chave, int tamanho, float[] padrao) {
		if (base == null || !base.has(chave) || !base.get(chave).isJsonArray()) {
			return padrao == null ? null : padrao.clone();
		}
		JsonArray arr = base.getAsJsonArray(chave);
		float[] saida = new float[tamanho];
		for (int k = 0; k < tamanho; k++) {
			float valorPadrao = padrao != null && k < padrao.length ? padrao[k] : 0.0f;
			try {
				saida[k] = k < arr.size() ? arr.get(k).getAsFloat() : valorPadrao;
			} catch (RuntimeException e) {
				saida[k] = valorPadrao;
			}
			if (!Float.isFinite(saida[k])) saida[k] = valorPadrao;
		}
		return saida;
	}
}
