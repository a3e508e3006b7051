package com.dragonminez.champions.fauna.espaco.entidade;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Final and holding only static data, so the table cannot be extended by subclassing; everything
 * lives in the static block below.
 */
public final class CorposTabela {

	/**
	 * Private so no instance can be created; the map is reached statically and an instance would
	 * carry no state of its own.
	 */
	private CorposTabela() {
	}

	/**
	 * The key put for each entry always equals the id given as the CorpoDef's first argument, and
	 * all fourteen keys are distinct, so no put replaces an earlier one. A repeated key would swap
	 * in the new value but keep the old insertion position, which would quietly change iteration
	 * results. The JVM runs the static block to completion during class initialization, before any
	 * reader can see the field.
	 */
	static final Map<String, CorpoDef> TODOS = new LinkedHashMap<>();

	static {

		// Both the Parte and Ponto lists are empty here, via the immutable List.of(). In every
		// entry the first three array values are each below the matching value among the last
		// three; for this one the spans are -0.399 to 0.399, -1.019 to 1.040 and -1.057 to 1.055.
		// The second float is never below the first in any entry, here both 2.0.
		TODOS.put("mo", new CorpoDef("mo", CorpoDef.Porte.PEQUENA,
			2.000f, 2.000f, 1.125f,
			new float[]{-0.399f, -1.019f, -1.057f, 0.399f, 1.040f, 1.055f},
			List.of(),
			List.of(),
			List.of(
				new CorpoDef.Clipe("vivo", 6.0f, true),
				new CorpoDef.Clipe("rolar", 1.2f, true),
				new CorpoDef.Clipe("salto", 1.5f, false),
				new CorpoDef.Clipe("aviso", 1.1f, false),
				new CorpoDef.Clipe("morde", 1.0f, false),
				new CorpoDef.Clipe("mastiga", 1.0f, true),
				new CorpoDef.Clipe("reage", 0.9f, false),
				new CorpoDef.Clipe("morre", 3.4f, false)
			)));

		// The second PEQUENA entry with no Parte or Ponto data. Its array is lopsided on the
		// second axis, running from -5.587 up to only 2.786, so the values are not assumed
		// symmetric about zero.
		TODOS.put("carpideira", new CorpoDef("carpideira", CorpoDef.Porte.PEQUENA,
			3.000f, 3.000f, 5.592f,
			new float[]{-4.453f, -5.587f, -0.677f, 4.493f, 2.786f, 0.935f},
			List.of(),
			List.of(),
			List.of(
				new CorpoDef.Clipe("paira", 6.0f, true),
				new CorpoDef.Clipe("espiral", 4.0f, true),
				new CorpoDef.Clipe("aviso", 1.0f, false),
				new CorpoDef.Clipe("mergulho", 1.89f, false),
				new CorpoDef.Clipe("foge", 1.2f, true),
				new CorpoDef.Clipe("reage", 0.9f, false),
				new CorpoDef.Clipe("morre", 3.6f, false)
			)));

		// Unlike the other two PEQUENA entries, this one carries eight Parte records and two named
		// points. Its clip list starts with "vivo" and ends with "morre", the same opening and
		// closing names as the entry for "mo", although the durations and the clips in between
		// differ.
		TODOS.put("odre", new CorpoDef("odre", CorpoDef.Porte.PEQUENA,
			3.000f, 4.500f, 10.983f,
			new float[]{-3.388f, -10.975f, -8.180f, 3.245f, 4.994f, 5.567f},
			List.of(
				new CorpoDef.Parte(-0.618f, 1.461f, -0.819f, 7.219f, 4.390f),
				new CorpoDef.Parte(0.787f, -2.887f, 0.811f, 6.231f, 6.240f),
				new CorpoDef.Parte(0.272f, 0.235f, -3.263f, 5.553f, 5.763f),
				new CorpoDef.Parte(-0.005f, -8.487f, 0.121f, 2.052f, 4.977f),
				new CorpoDef.Parte(-1.652f, -0.611f, 0.027f, 6.326f, 6.004f),
				new CorpoDef.Parte(-0.340f, -0.217f, 3.833f, 5.912f, 6.414f),
				new CorpoDef.Parte(0.813f, 1.322f, 0.770f, 6.454f, 4.165f),
				new CorpoDef.Parte(-0.114f, 2.772f, -5.395f, 5.571f, 4.445f)
			),
			List.of(
				new CorpoDef.Ponto("orgao_gargalo", 0.000f, 3.414f, -6.655f, 2.0f),
				new CorpoDef.Ponto("orgao_remendo", 2.220f, 2.295f, 2.107f, 2.299f)
			),
			List.of(
				new CorpoDef.Clipe("vivo", 6.0f, true),
				new CorpoDef.Clipe("mover", 4.0f, true),
				new CorpoDef.Clipe("incha", 1.0f, false),
				new CorpoDef.Clipe("estoura", 3.2f, false),
				new CorpoDef.Clipe("reage", 0.9f, false),
				new CorpoDef.Clipe("morre", 3.2f, false)
			)));

		// Uses the REMADOR Porte, which only this entry and its smaller variant below use. The
		// three points all sit at x 0 with the same fourth value 3.0, and their z values step
		// evenly: -16.5 to -3.275 to 9.95, a gap of 13.225 each time. This is the only entry whose
		// clip list ends with "geme" rather than a "morre" or "quebra" clip.
		TODOS.put("remador", new CorpoDef("remador", CorpoDef.Porte.REMADOR,
			3.000f, 4.500f, 42.834f,
			new float[]{-37.874f, -18.805f, -35.711f, 37.874f, 8.376f, 35.081f},
			List.of(
				new CorpoDef.Parte(3.407f, -0.026f, 20.337f, 29.488f, 9.736f),
				new CorpoDef.Parte(-4.870f, -0.427f, -18.450f, 16.151f, 13.041f),
				new CorpoDef.Parte(25.153f, -10.611f, -1.720f, 37.867f, 16.388f),
				new CorpoDef.Parte(-15.310f, -5.135f, 11.800f, 21.888f, 12.868f),
				new CorpoDef.Parte(15.329f, -4.955f, -18.555f, 26.015f, 14.396f),
				new CorpoDef.Parte(-4.835f, -0.170f, 2.320f, 16.008f, 14.069f),
				new CorpoDef.Parte(-6.485f, 0.532f, -8.956f, 13.344f, 15.689f),
				new CorpoDef.Parte(-24.880f, -10.563f, 2.573f, 25.987f, 16.484f),
				new CorpoDef.Parte(13.193f, -3.195f, 6.644f, 26.122f, 16.748f),
				new CorpoDef.Parte(-23.791f, -9.486f, -16.735f, 25.663f, 15.863f),
				new CorpoDef.Parte(5.359f, 0.576f, -7.944f, 19.794f, 14.834f),
				new CorpoDef.Parte(2.076f, 0.316f, -25.225f, 20.972f, 11.481f)
			),
			List.of(
				new CorpoDef.Ponto("orgao_1", 0.000f, 4.913f, -16.500f, 3.0f),
				new CorpoDef.Ponto("orgao_2", 0.000f, 4.882f, -3.275f, 3.0f),
				new CorpoDef.Ponto("orgao_3", 0.000f, 3.373f, 9.950f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("remar", 4.0f, true),
				new CorpoDef.Clipe("cruzeiro", 8.0f, true),
				new CorpoDef.Clipe("foge", 1.6f, true),
				new CorpoDef.Clipe("pancada", 3.2f, false),
				new CorpoDef.Clipe("geme", 2.4f, false)
			)));

		// The clip list tracks the larger "remador" entry with its first three durations scaled by
		// 0.65, for example 4.0 × 0.65 = 2.6 for "remar", 8.0 × 0.65 = 5.2 for "cruzeiro" and 1.6
		// × 0.65 = 1.04 for "foge". "geme" stays at 2.4, and there is no "pancada" clip. The point
		// z gaps are near equal, about 2.453 each.
		TODOS.put("remador_filhote", new CorpoDef("remador_filhote", CorpoDef.Porte.REMADOR,
			3.000f, 3.000f, 8.718f,
			new float[]{-7.705f, -3.637f, -7.223f, 7.705f, 2.100f, 6.777f},
			List.of(
				new CorpoDef.Parte(2.958f, -0.396f, -3.428f, 6.117f, 3.861f),
				new CorpoDef.Parte(0.000f, 0.142f, 3.283f, 6.988f, 3.158f),
				new CorpoDef.Parte(-2.357f, -0.400f, -4.710f, 6.762f, 3.855f),
				new CorpoDef.Parte(-4.675f, -1.841f, -1.039f, 7.902f, 3.591f),
				new CorpoDef.Parte(4.439f, -1.671f, -0.695f, 7.214f, 3.931f),
				new CorpoDef.Parte(-0.318f, 0.133f, -0.947f, 4.089f, 3.934f)
			),
			List.of(
				new CorpoDef.Ponto("orgao_1", 0.000f, 1.232f, -3.531f, 2.0f),
				new CorpoDef.Ponto("orgao_2", 0.000f, 1.224f, -1.078f, 2.0f),
				new CorpoDef.Ponto("orgao_3", 0.000f, 0.846f, 1.376f, 2.0f)
			),
			List.of(
				new CorpoDef.Clipe("remar", 2.6f, true),
				new CorpoDef.Clipe("cruzeiro", 5.2f, true),
				new CorpoDef.Clipe("foge", 1.04f, true),
				new CorpoDef.Clipe("geme", 2.4f, false)
			)));

		// The first MEDIA entry has a single point placed close to the origin. Its array is almost
		// symmetric on every axis, each span running roughly from -5.9 to 6.1.
		TODOS.put("geodonte", new CorpoDef("geodonte", CorpoDef.Porte.MEDIA,
			3.000f, 4.500f, 7.228f,
			new float[]{-5.632f, -5.885f, -5.544f, 5.862f, 6.095f, 5.817f},
			List.of(
				new CorpoDef.Parte(0.530f, 3.535f, -0.464f, 7.566f, 5.122f),
				new CorpoDef.Parte(-0.265f, 1.651f, 2.769f, 8.049f, 7.434f),
				new CorpoDef.Parte(-1.766f, -2.903f, -1.676f, 7.717f, 5.964f),
				new CorpoDef.Parte(-3.030f, -0.430f, 1.170f, 7.521f, 7.744f),
				new CorpoDef.Parte(2.796f, -0.545f, -0.273f, 7.351f, 6.903f),
				new CorpoDef.Parte(1.682f, 1.363f, -3.204f, 6.530f, 6.894f),
				new CorpoDef.Parte(1.327f, -2.862f, 1.502f, 7.485f, 5.992f),
				new CorpoDef.Parte(-2.186f, 1.941f, -2.095f, 6.290f, 6.764f)
			),
			List.of(
				new CorpoDef.Ponto("coracao_nucleo", 0.000f, 0.000f, 0.563f, 2.0f)
			),
			List.of(
				new CorpoDef.Clipe("fechado", 8.0f, true),
				new CorpoDef.Clipe("abrir", 1.2f, false),
				new CorpoDef.Clipe("bote", 1.3f, false),
				new CorpoDef.Clipe("preso", 3.0f, false),
				new CorpoDef.Clipe("fecha", 1.25f, false),
				new CorpoDef.Clipe("morre", 3.8f, false)
			)));

		// All three Parte records lie on x 0, share a last value of 1.000 and are spread along z.
		// The array mirrors that narrow shape, only ±0.3 on the first axis but -3.5 to 3.569 on
		// the third. The "olho" point sits on the same z line at 1.813.
		TODOS.put("fiandeira", new CorpoDef("fiandeira", CorpoDef.Porte.MEDIA,
			2.000f, 2.500f, 3.573f,
			new float[]{-0.300f, -0.298f, -3.500f, 0.300f, 0.236f, 3.569f},
			List.of(
				new CorpoDef.Parte(0.000f, 0.000f, 0.088f, 1.925f, 1.000f),
				new CorpoDef.Parte(0.000f, 0.000f, -1.969f, 3.063f, 1.000f),
				new CorpoDef.Parte(0.000f, -0.036f, 2.296f, 2.545f, 1.000f)
			),
			List.of(new CorpoDef.Ponto("olho", 0.000f, 0.000f, 1.813f, 2.0f)),
			List.of(
				new CorpoDef.Clipe("costura", 2.8f, true),
				new CorpoDef.Clipe("abre", 1.1f, false),
				new CorpoDef.Clipe("tece", 3.0f, true),
				new CorpoDef.Clipe("estoca", 1.4f, false),
				new CorpoDef.Clipe("reage", 1.0f, false),
				new CorpoDef.Clipe("morre", 3.4f, false)
			)));

		// The third float, 41.375, equals the array's last value, the far end of a z range that
		// starts at -9.692. Parts at x 5.019 and -5.019 match exactly except for the sign, as do
		// points orgao_d and orgao_e at x ±6.996. The pair at x ±4.741 differs in z (-3.545 versus
		// -3.737) and in its fourth value, so it is not an exact mirror.
		TODOS.put("talha_cometa", new CorpoDef("talha_cometa", CorpoDef.Porte.MEDIA,
			3.000f, 4.500f, 41.375f,
			new float[]{-8.877f, -2.013f, -9.692f, 8.877f, 1.584f, 41.375f},
			List.of(
				new CorpoDef.Parte(0.000f, 0.000f, 14.569f, 6.513f, 2.394f),
				new CorpoDef.Parte(-0.271f, 0.154f, -6.881f, 9.084f, 1.262f),
				new CorpoDef.Parte(0.000f, 0.000f, 33.531f, 6.188f, 1.000f),
				new CorpoDef.Parte(0.000f, 0.000f, 38.906f, 4.938f, 1.000f),
				new CorpoDef.Parte(0.000f, 0.000f, 1.674f, 6.340f, 3.167f),
				new CorpoDef.Parte(0.000f, 0.000f, 21.125f, 7.000f, 2.128f),
				new CorpoDef.Parte(5.019f, -1.179f, 3.525f, 8.866f, 1.668f),
				new CorpoDef.Parte(0.000f, 0.000f, 27.427f, 6.396f, 1.580f),
				new CorpoDef.Parte(-5.019f, -1.179f, 3.525f, 8.866f, 1.668f),
				new CorpoDef.Parte(0.000f, 0.000f, 7.906f, 6.938f, 2.913f),
				new CorpoDef.Parte(-4.741f, 0.027f, -3.545f, 8.316f, 1.951f),
				new CorpoDef.Parte(4.741f, 0.027f, -3.737f, 8.698f, 1.951f)
			),
			List.of(
				new CorpoDef.Ponto("orgao_d", 6.996f, -0.238f, -4.379f, 2.876f),
				new CorpoDef.Ponto("orgao_e", -6.996f, -0.238f, -4.379f, 2.876f),
				new CorpoDef.Ponto("nucleo", 0.000f, 0.000f, 0.127f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("plana", 4.0f, true),
				new CorpoDef.Clipe("curva", 2.8f, false),
				new CorpoDef.Clipe("mira", 1.5f, false),
				new CorpoDef.Clipe("passada", 2.4f, false),
				new CorpoDef.Clipe("cansa", 5.0f, false),
				new CorpoDef.Clipe("reage", 1.0f, false),
				new CorpoDef.Clipe("morre", 4.0f, false)
			)));

		// A single "semente" point sits near the origin, while the array is off-centre: x runs
		// from -4.007 to 3.515 and z from -2.911 to 0.854. Its "vivo" duration of 12.0 is twice
		// the 6.0 used by the "vivo" clip of "mo" and "odre".
		TODOS.put("vidraceiro", new CorpoDef("vidraceiro", CorpoDef.Porte.MEDIA,
			3.000f, 3.000f, 4.613f,
			new float[]{-4.007f, -4.167f, -2.911f, 3.515f, 4.167f, 0.854f},
			List.of(
				new CorpoDef.Parte(1.702f, -0.392f, -0.297f, 3.521f, 3.356f),
				new CorpoDef.Parte(-0.374f, -0.289f, -1.556f, 4.382f, 4.698f),
				new CorpoDef.Parte(-2.044f, 0.000f, -0.416f, 3.926f, 4.611f),
				new CorpoDef.Parte(0.940f, 1.893f, -1.452f, 5.150f, 4.548f),
				new CorpoDef.Parte(0.083f, 1.050f, 0.113f, 1.547f, 2.482f),
				new CorpoDef.Parte(1.413f, -2.055f, -0.213f, 4.204f, 4.225f)
			),
			List.of(new CorpoDef.Ponto("semente", 0.000f, 0.000f, -0.052f, 2.0f)),
			List.of(
				new CorpoDef.Clipe("vivo", 12.0f, true),
				new CorpoDef.Clipe("mover", 6.0f, true),
				new CorpoDef.Clipe("alinha", 0.90f, false),
				new CorpoDef.Clipe("devolve", 1.75f, false),
				new CorpoDef.Clipe("abre", 3.8f, false),
				new CorpoDef.Clipe("reage", 0.75f, false),
				new CorpoDef.Clipe("quebra", 5.0f, false)
			)));

		// With nine Clipe records, this entry has the longest clip list in the table. The three
		// "fraca_" points share a fourth value of 3.0 and are scattered on every axis, unlike the
		// evenly spaced rows in other entries.
		TODOS.put("ermitao", new CorpoDef("ermitao", CorpoDef.Porte.MEDIA,
			3.000f, 4.500f, 22.221f,
			new float[]{-16.999f, -9.346f, -20.362f, 17.250f, 10.706f, 12.243f},
			List.of(
				new CorpoDef.Parte(2.285f, -2.344f, -10.131f, 20.461f, 13.002f),
				new CorpoDef.Parte(-11.479f, 1.546f, 1.452f, 10.945f, 12.855f),
				new CorpoDef.Parte(1.413f, 2.935f, 1.361f, 14.278f, 7.380f),
				new CorpoDef.Parte(11.862f, -1.143f, 4.964f, 10.776f, 10.726f),
				new CorpoDef.Parte(-5.131f, 4.448f, -0.602f, 13.237f, 12.517f),
				new CorpoDef.Parte(8.758f, 2.823f, -0.369f, 12.235f, 5.646f),
				new CorpoDef.Parte(12.467f, 3.000f, -1.469f, 11.676f, 6.460f),
				new CorpoDef.Parte(7.047f, 2.992f, 3.596f, 10.689f, 5.984f),
				new CorpoDef.Parte(-8.423f, -0.491f, -8.963f, 22.435f, 15.955f),
				new CorpoDef.Parte(-3.689f, -0.263f, 3.110f, 10.532f, 9.576f),
				new CorpoDef.Parte(2.774f, -2.611f, 5.110f, 14.268f, 13.470f),
				new CorpoDef.Parte(10.525f, -3.511f, -0.996f, 13.301f, 9.030f)
			),
			List.of(
				new CorpoDef.Ponto("fraca_1", -8.169f, 1.261f, -5.102f, 3.0f),
				new CorpoDef.Ponto("fraca_2", -4.652f, 4.782f, 2.923f, 3.0f),
				new CorpoDef.Ponto("fraca_3", 2.529f, 0.989f, 5.567f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("escondido", 6.0f, true),
				new CorpoDef.Clipe("casca", 8.0f, true),
				new CorpoDef.Clipe("levanta", 3.2f, false),
				new CorpoDef.Clipe("anda", 2.4f, true),
				new CorpoDef.Clipe("pancada", 1.6f, false),
				new CorpoDef.Clipe("reage", 0.9f, false),
				new CorpoDef.Clipe("solta", 2.6f, false),
				new CorpoDef.Clipe("corre", 1.2f, true),
				new CorpoDef.Clipe("morre", 2.4f, false)
			)));

		// With eight Ponto records this entry has the most points: four "carretel_" points with
		// fourth value 3.0 and four "amarra_" points with 2.5. Its clips include "fase2", a name
		// found in every GRANDE entry and in no other.
		TODOS.put("mae_tear", new CorpoDef("mae_tear", CorpoDef.Porte.GRANDE,
			3.000f, 4.500f, 27.257f,
			new float[]{-19.232f, -21.150f, -3.588f, 17.595f, 24.279f, 7.366f},
			List.of(
				new CorpoDef.Parte(4.427f, 7.851f, -0.289f, 11.751f, 13.076f),
				new CorpoDef.Parte(-3.219f, -13.765f, -0.106f, 16.165f, 14.770f),
				new CorpoDef.Parte(-11.615f, 13.804f, 0.756f, 15.235f, 10.606f),
				new CorpoDef.Parte(9.539f, -7.425f, -0.212f, 14.732f, 14.977f),
				new CorpoDef.Parte(-7.757f, -2.474f, -0.653f, 9.333f, 13.671f),
				new CorpoDef.Parte(-7.590f, 19.524f, 2.413f, 11.316f, 8.814f),
				new CorpoDef.Parte(-4.809f, 8.423f, -1.037f, 10.646f, 14.521f),
				new CorpoDef.Parte(12.563f, 4.637f, 3.017f, 9.213f, 14.176f),
				new CorpoDef.Parte(-12.748f, 6.529f, 1.789f, 8.724f, 9.367f),
				new CorpoDef.Parte(2.247f, -1.350f, -1.238f, 12.444f, 12.997f),
				new CorpoDef.Parte(0.732f, 18.579f, 1.716f, 13.189f, 10.836f),
				new CorpoDef.Parte(11.463f, 16.945f, 2.324f, 12.265f, 14.669f)
			),
			List.of(
				new CorpoDef.Ponto("carretel_d1", 9.140f, 22.276f, 5.083f, 3.0f),
				new CorpoDef.Ponto("carretel_d5", 15.042f, 5.674f, 5.641f, 3.0f),
				new CorpoDef.Ponto("carretel_e2", -11.445f, 21.302f, 4.479f, 3.0f),
				new CorpoDef.Ponto("carretel_e6", -14.986f, 5.932f, 3.960f, 3.0f),
				new CorpoDef.Ponto("amarra_1_3", 16.225f, 19.705f, -1.564f, 2.5f),
				new CorpoDef.Ponto("amarra_2_3", -17.797f, 16.885f, -2.856f, 2.5f),
				new CorpoDef.Ponto("amarra_3_3", 15.580f, -12.662f, -1.581f, 2.5f),
				new CorpoDef.Ponto("amarra_4_3", -10.066f, -19.810f, -1.532f, 2.5f)
			),
			List.of(
				new CorpoDef.Clipe("tece", 4.0f, true),
				new CorpoDef.Clipe("puxa", 2.4f, false),
				new CorpoDef.Clipe("solta_agulha", 2.2f, false),
				new CorpoDef.Clipe("golpe_dedos", 2.4f, false),
				new CorpoDef.Clipe("fase2", 3.0f, false),
				new CorpoDef.Clipe("quebra", 4.6f, false)
			)));

		// Spans the longest z range in the table, -61.846 to 60.047. respiro_0 and respiro_1 are
		// close mirrors on x (-11.237 against 11.248) but not exact ones, while respiro_2 sits on
		// x 0 far forward at z 31.307.
		TODOS.put("arado", new CorpoDef("arado", CorpoDef.Porte.GRANDE,
			3.000f, 3.000f, 63.574f,
			new float[]{-33.863f, -10.883f, -61.846f, 33.852f, 14.708f, 60.047f},
			List.of(
				new CorpoDef.Parte(-16.738f, 1.649f, -42.211f, 38.467f, 25.065f),
				new CorpoDef.Parte(14.378f, 4.619f, 3.678f, 37.387f, 19.845f),
				new CorpoDef.Parte(1.643f, 4.047f, 25.142f, 28.019f, 18.701f),
				new CorpoDef.Parte(15.958f, 2.371f, -19.851f, 35.788f, 15.350f),
				new CorpoDef.Parte(17.350f, 0.893f, 46.685f, 26.153f, 10.876f),
				new CorpoDef.Parte(-0.654f, 2.336f, 46.250f, 27.794f, 13.856f),
				new CorpoDef.Parte(-6.750f, 3.838f, -27.641f, 37.084f, 18.282f),
				new CorpoDef.Parte(15.567f, 1.525f, -44.064f, 35.565f, 24.804f),
				new CorpoDef.Parte(19.938f, 1.084f, 22.782f, 31.577f, 12.445f),
				new CorpoDef.Parte(-18.358f, 1.023f, 39.941f, 36.458f, 11.311f),
				new CorpoDef.Parte(-15.251f, 2.191f, 14.325f, 32.369f, 14.988f),
				new CorpoDef.Parte(-14.124f, 4.702f, -10.438f, 37.135f, 20.011f)
			),
			List.of(
				new CorpoDef.Ponto("respiro_0", -11.237f, 7.551f, -1.187f, 3.0f),
				new CorpoDef.Ponto("respiro_1", 11.248f, 7.489f, -1.059f, 3.0f),
				new CorpoDef.Ponto("respiro_2", 0.000f, 8.400f, 31.307f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("avanca", 4.0f, true),
				new CorpoDef.Clipe("vira", 4.0f, true),
				new CorpoDef.Clipe("sopro", 3.0f, false),
				new CorpoDef.Clipe("reage", 1.0f, false),
				new CorpoDef.Clipe("fase2", 3.0f, false),
				new CorpoDef.Clipe("quebra", 5.0f, false)
			)));

		// Its third float, 86.438, is the largest in the table, and the array spans more than 140
		// units on both of its first two axes. The three respiro points share z values within 0.01
		// of 18.47 and differ only in x and y.
		TODOS.put("fornalha", new CorpoDef("fornalha", CorpoDef.Porte.GRANDE,
			3.000f, 3.000f, 86.438f,
			new float[]{-70.018f, -74.015f, -35.554f, 74.916f, 72.705f, 39.973f},
			List.of(
				new CorpoDef.Parte(-43.662f, -10.623f, -5.481f, 49.224f, 64.376f),
				new CorpoDef.Parte(23.483f, 3.194f, 11.789f, 42.531f, 56.434f),
				new CorpoDef.Parte(-40.304f, 42.069f, -9.698f, 59.428f, 56.664f),
				new CorpoDef.Parte(-1.214f, 0.233f, -19.544f, 42.190f, 35.292f),
				new CorpoDef.Parte(48.760f, 26.313f, -9.428f, 49.979f, 63.948f),
				new CorpoDef.Parte(14.120f, -46.857f, -6.982f, 57.205f, 52.284f),
				new CorpoDef.Parte(0.408f, 0.454f, 22.943f, 40.128f, 40.450f),
				new CorpoDef.Parte(6.891f, 47.283f, -6.289f, 65.022f, 50.844f),
				new CorpoDef.Parte(46.665f, -24.743f, -7.185f, 56.502f, 57.891f),
				new CorpoDef.Parte(-16.270f, 18.667f, 13.131f, 52.586f, 49.851f),
				new CorpoDef.Parte(-31.026f, -46.460f, -9.424f, 55.713f, 55.111f),
				new CorpoDef.Parte(-7.242f, -20.516f, 13.592f, 54.299f, 41.038f)
			),
			List.of(
				new CorpoDef.Ponto("respiro_0", 34.542f, 5.863f, 18.471f, 3.0f),
				new CorpoDef.Ponto("respiro_1", -11.599f, -32.890f, 18.472f, 3.0f),
				new CorpoDef.Ponto("respiro_2", -21.804f, 26.380f, 18.478f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("gira", 12.0f, true),
				new CorpoDef.Clipe("foca", 2.6f, false),
				new CorpoDef.Clipe("feixe", 4.2f, false),
				new CorpoDef.Clipe("reage", 1.2f, false),
				new CorpoDef.Clipe("fase2", 3.2f, false),
				new CorpoDef.Clipe("quebra", 5.0f, false)
			)));

		// The only entry whose first two floats fall below 2.0, at 0.6 and 1.8; the second is
		// still three times the first, so it keeps the rule that the second is never below the
		// first. The three junta points sit in a row at x 0 and y -20.625 with z -24, 0 and 24,
		// exactly 24 apart. Two clips carry a "_vivo" suffix, "isca_vivo" and "presa_vivo".
		TODOS.put("engodo", new CorpoDef("engodo", CorpoDef.Porte.GRANDE,
			0.600f, 1.800f, 44.039f,
			new float[]{-20.661f, -22.389f, -43.924f, 20.738f, 21.729f, 43.924f},
			List.of(
				new CorpoDef.Parte(-8.060f, -8.578f, -22.172f, 24.423f, 27.622f),
				new CorpoDef.Parte(11.311f, -2.956f, 15.515f, 32.679f, 35.558f),
				new CorpoDef.Parte(-5.760f, -6.735f, -0.445f, 29.802f, 31.309f),
				new CorpoDef.Parte(1.361f, -3.442f, 34.411f, 28.818f, 34.244f),
				new CorpoDef.Parte(3.179f, 0.968f, -35.976f, 22.203f, 24.146f),
				new CorpoDef.Parte(-2.838f, 11.000f, -23.166f, 28.537f, 17.222f),
				new CorpoDef.Parte(11.156f, -4.228f, -18.574f, 37.166f, 33.013f),
				new CorpoDef.Parte(-8.681f, -5.906f, 23.233f, 28.264f, 32.967f),
				new CorpoDef.Parte(-13.815f, 8.193f, -5.440f, 21.375f, 22.649f),
				new CorpoDef.Parte(-3.574f, 13.084f, 15.515f, 30.543f, 16.820f),
				new CorpoDef.Parte(-11.712f, -0.040f, -31.354f, 18.864f, 19.229f),
				new CorpoDef.Parte(5.436f, 12.672f, -5.004f, 32.062f, 18.116f)
			),
			List.of(
				new CorpoDef.Ponto("junta_1", 0.000f, -20.625f, -24.000f, 3.0f),
				new CorpoDef.Ponto("junta_2", 0.000f, -20.625f, 0.000f, 3.0f),
				new CorpoDef.Ponto("junta_3", 0.000f, -20.625f, 24.000f, 3.0f)
			),
			List.of(
				new CorpoDef.Clipe("isca_vivo", 4.0f, true),
				new CorpoDef.Clipe("amolece", 2.0f, false),
				new CorpoDef.Clipe("sobe", 3.4f, false),
				new CorpoDef.Clipe("fecha", 2.2f, false),
				new CorpoDef.Clipe("presa_vivo", 4.0f, true),
				new CorpoDef.Clipe("fase2", 2.6f, false),
				new CorpoDef.Clipe("reage", 0.9f, false),
				new CorpoDef.Clipe("quebra", 4.2f, false)
			)));
	}
}
