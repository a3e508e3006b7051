/*
 * Reads Gson trees by dotted paths such as "pocas.raio": el walks the path, and each typed getter
 * returns its default when a step is missing or not an object, when the value is not a primitive,
 * or when conversion fails. Arrays become double[] with unreadable entries set to 0. Colours come
 * from 3- or 4-number arrays, and rgb unpacks an 0xRRGGBB int into 0-1 floats.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class TmJson {
	private TmJson() {}

	/**
	 * Returns null when a step before the last is absent or not an object; the last step may be
	 * any element, including JsonNull.
	 */
	public static JsonElement el(JsonObject o, String caminho) {
		if (o == null || caminho == null) return null;
		JsonElement e = o;
		for (String p : caminho.split("\\.")) {
			if (e == null || !e.isJsonObject()) return null;
			e = e.getAsJsonObject().get(p);
		}
		return e;
	}

	public static JsonObject obj(JsonObject o, String caminho) {
		JsonElement e = el(o, caminho);
		// Gives a new empty object instead of null, so further reads simply return their defaults.
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	public static double num(JsonObject o, String caminho, double padrao) {
		JsonElement e = el(o, caminho);
		try {
			// getAsDouble throws on a non-numeric string; the catch turns that into the default.
			return e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
		} catch (RuntimeException x) {
			return padrao;
		}
	}

	public static float f(JsonObject o, String caminho, double padrao) {
		return (float) num(o, caminho, padrao);
	}

	public static int i(JsonObject o, String caminho, int padrao) {
		// Rounds half up: 2.5 gives 3.
		return (int) Math.round(num(o, caminho, padrao));
	}

	public static String str(JsonObject o, String caminho, String padrao) {
		JsonElement e = el(o, caminho);
		try {
			return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
		} catch (RuntimeException x) {
			return padrao;
		}
	}

	public static boolean bool(JsonObject o, String caminho, boolean padrao) {
		JsonElement e = el(o, caminho);
		try {
			return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : padrao;
		} catch (RuntimeException x) {
			return padrao;
		}
	}

	/**
	 * Returns null only for a missing or non-array element; an empty array gives a zero-length
	 * result.
	 */
	public static double[] nums(JsonElement e) {
		if (e == null || !e.isJsonArray()) return null;
		JsonArray a = e.getAsJsonArray();
		double[] out = new double[a.size()];
		for (int k = 0; k < out.length; k++) {
			try {
				out[k] = a.get(k).getAsDouble();
			} catch (RuntimeException x) {
				out[k] = 0;
			}
		}
		return out;
	}

	public static double[] nums(JsonObject o, String caminho) {
		return nums(el(o, caminho));
	}

	public static float[] cor(JsonObject o, String caminho, float r, float g, float b) {
		double[] v = nums(o, caminho);
		return v != null && v.length >= 3
				? new float[]{(float) v[0], (float) v[1], (float) v[2]} : new float[]{r, g, b};
	}

	public static float[] cor4(JsonObject o, String caminho, float r, float g, float b, float a) {
		double[] v = nums(o, caminho);
		// Fewer than three numbers returns the full default, while exactly three keeps the default
		// alpha.
		if (v == null || v.length < 3) return new float[]{r, g, b, a};
		return new float[]{(float) v[0], (float) v[1], (float) v[2], v.length > 3 ? (float) v[3] : a};
	}

	public static float[] rgb(int cor) {
		// For example, 0xFF8000 gives (1, ≈0.502, 0); bits above the low 24 are ignored.
		return new float[]{((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f};
	}
}
