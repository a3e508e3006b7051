/*
 * Holds one fight's combat rules as an immutable record. Every construction clamps the numbers,
 * replaces null enums with their unrestricted values and turns both block lists into sorted,
 * deduplicated, lowercase lists. paraJson writes each field to JSON, and deJson reads it back,
 * taking any missing or unreadable field from LIVRE, so a partial or malformed object still yields
 * valid rules. codigo hashes the paraJson text into a short code, and livre compares the rules
 * against LIVRE.
 */
package com.dragonminez.champions.regras;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * As regras de combate de uma luta, como valor imutável. O construtor canônico normaliza os
 * campos (limites numéricos, enums nulos e listas de bloqueio).
 */
public record RegrasDeCombate(
		Poder poder,
		int tetoPercent,
		Formas formas,
		int formaTierMax,
		boolean kaioken,
		Ultimates ultimates,
		int ultimatesPorRound,
		List<String> ultimatesBloqueadas,
		Tecnicas tecnicas,
		List<String> tecnicasBloqueadas,
		Voo voo,
		boolean transmissao,
		boolean zanzoken,
		boolean superDash,
		boolean agarrao,
		boolean artefatos,
		boolean passivasRaciais,
		boolean furia,
		boolean armas,
		boolean consumiveis,
		boolean fusao,
		/** Sem cura: quem tentar se curar recebe recusa. */
		boolean semCura
) {

	public enum Poder { LIVRE, IGUALADO, TETO }

	public enum Formas { LIVRES, ATE, PROIBIDAS }

	public enum Ultimates { LIVRES, POR_ROUND, PROIBIDAS }

	public enum Tecnicas { LIVRES, SEM_KI, LISTA }

	public enum Voo { LIVRE, COMBATE, PROIBIDO }

	/** Regras sem nenhuma trava. */
	public static final RegrasDeCombate LIVRE = new RegrasDeCombate(
			Poder.LIVRE, 120, Formas.LIVRES, 0, true,
			Ultimates.LIVRES, 1, List.of(),
			Tecnicas.LIVRES, List.of(),
			Voo.LIVRE, true, true, true, true, true, true,
			true, true, true, true
	);

	/** Construtor sem a regra de cura (fica desligada). */
	public RegrasDeCombate(Poder poder, int tetoPercent, Formas formas, int formaTierMax,
			boolean kaioken, Ultimates ultimates, int ultimatesPorRound,
			List<String> ultimatesBloqueadas, Tecnicas tecnicas, List<String> tecnicasBloqueadas,
			Voo voo, boolean transmissao, boolean zanzoken, boolean superDash, boolean agarrao,
			boolean artefatos, boolean passivasRaciais, boolean furia, boolean armas,
			boolean consumiveis, boolean fusao) {
		// Passes semCura as false, so rules built through this shorter constructor allow healing.
		this(poder, tetoPercent, formas, formaTierMax, kaioken, ultimates, ultimatesPorRound,
				ultimatesBloqueadas, tecnicas, tecnicasBloqueadas, voo, transmissao, zanzoken,
				superDash, agarrao, artefatos, passivasRaciais, furia, armas, consumiveis, fusao, false);
	}

	public RegrasDeCombate {
		poder = poder == null ? Poder.LIVRE : poder;
		// Keeps the value between 100 and 1000. For example, 50 becomes 100, 5000 becomes 1000,
		// and LIVRE's 120 stays unchanged.
		tetoPercent = Math.max(100, Math.min(1000, tetoPercent));
		formas = formas == null ? Formas.LIVRES : formas;
		formaTierMax = Math.max(0, Math.min(64, formaTierMax));
		ultimates = ultimates == null ? Ultimates.LIVRES : ultimates;
		// A zero here under POR_ROUND makes RegrasDecisao refuse every ultimate before it counts
		// any uses.
		ultimatesPorRound = Math.max(0, Math.min(32, ultimatesPorRound));
		// Because the lists are normalized here, two records with the same ids in a different
		// order or case are equal and give the same codigo. For example, ["B", " a"] and ["a",
		// "b"] produce identical rules.
		ultimatesBloqueadas = normaliza(ultimatesBloqueadas);
		tecnicas = tecnicas == null ? Tecnicas.LIVRES : tecnicas;
		tecnicasBloqueadas = normaliza(tecnicasBloqueadas);
		voo = voo == null ? Voo.LIVRE : voo;
	}

	/** Cópia com a regra de cura ligada/desligada. */
	public RegrasDeCombate comSemCura(boolean semCura) {
		return new RegrasDeCombate(poder, tetoPercent, formas, formaTierMax, kaioken, ultimates,
				ultimatesPorRound, ultimatesBloqueadas, tecnicas, tecnicasBloqueadas, voo,
				transmissao, zanzoken, superDash, agarrao, artefatos, passivasRaciais, furia,
				armas, consumiveis, fusao, semCura);
	}

	/**
	 * Skips null and blank ids, then trims and lowercases the rest. The TreeSet sorts them and
	 * drops duplicates, and the result is an unmodifiable copy. Once 128 distinct ids are stored,
	 * any further ids are ignored. For example, [" Kamehameha", "kamehameha", null] becomes
	 * ["kamehameha"].
	 */
	private static List<String> normaliza(List<String> ids) {
		if (ids == null || ids.isEmpty()) return List.of();
		TreeSet<String> s = new TreeSet<>();
		for (String id : ids) {
			if (id == null || id.isBlank() || s.size() >= 128) continue;
			s.add(id.trim().toLowerCase(Locale.ROOT));
		}
		return List.copyOf(s);
	}

	public JsonObject paraJson() {
		JsonObject o = new JsonObject();
		o.addProperty("poder", poder.name());
		o.addProperty("tetoPercent", tetoPercent);
		o.addProperty("formas", formas.name());
		o.addProperty("formaTierMax", formaTierMax);
		o.addProperty("kaioken", kaioken);
		o.addProperty("ultimates", ultimates.name());
		o.addProperty("ultimatesPorRound", ultimatesPorRound);
		o.add("ultimatesBloqueadas", lista(ultimatesBloqueadas));
		o.addProperty("tecnicas", tecnicas.name());
		o.add("tecnicasBloqueadas", lista(tecnicasBloqueadas));
		o.addProperty("voo", voo.name());
		o.addProperty("transmissao", transmissao);
		o.addProperty("zanzoken", zanzoken);
		o.addProperty("superDash", superDash);
		o.addProperty("agarrao", agarrao);
		o.addProperty("artefatos", artefatos);
		o.addProperty("passivasRaciais", passivasRaciais);
		o.addProperty("furia", furia);
		o.addProperty("armas", armas);
		o.addProperty("consumiveis", consumiveis);
		o.addProperty("fusao", fusao);
		// Só o "ligado" vai pro JSON.
		if (semCura) o.addProperty("semCura", true);
		return o;
	}

	public static RegrasDeCombate deJson(JsonObject o) {
		// A null object returns the shared LIVRE instance itself. Otherwise the values read here
		// still pass through the compact constructor, so an out-of-range tetoPercent of 9999 ends
		// up as 1000.
		if (o == null) return LIVRE;
		RegrasDeCombate p = LIVRE;
		return new RegrasDeCombate(
				en(o, "poder", Poder.class, p.poder),
				in(o, "tetoPercent", p.tetoPercent),
				en(o, "formas", Formas.class, p.formas),
				in(o, "formaTierMax", p.formaTierMax),
				bo(o, "kaioken", p.kaioken),
				en(o, "ultimates", Ultimates.class, p.ultimates),
				in(o, "ultimatesPorRound", p.ultimatesPorRound),
				ls(o, "ultimatesBloqueadas"),
				en(o, "tecnicas", Tecnicas.class, p.tecnicas),
				ls(o, "tecnicasBloqueadas"),
				en(o, "voo", Voo.class, p.voo),
				bo(o, "transmissao", p.transmissao),
				bo(o, "zanzoken", p.zanzoken),
				bo(o, "superDash", p.superDash),
				bo(o, "agarrao", p.agarrao),
				bo(o, "artefatos", p.artefatos),
				bo(o, "passivasRaciais", p.passivasRaciais),
				bo(o, "furia", p.furia),
				bo(o, "armas", p.armas),
				bo(o, "consumiveis", p.consumiveis),
				bo(o, "fusao", p.fusao),
				// Sem o campo, a cura fica liberada.
				bo(o, "semCura", p.semCura)
		);
	}

	/** Código curto estável: os três primeiros bytes do SHA-256 do JSON, como "XXXX-XX". */
	public String codigo() {
		// The field order in paraJson is fixed and the lists are normalized, so equal rules always
		// hash to the same code.
		try {
			byte[] h = MessageDigest.getInstance("SHA-256")
					.digest(paraJson().toString().getBytes(StandardCharsets.UTF_8));
			// Formats the first three digest bytes as six uppercase hex digits and splits them
			// four and two. For example, the bytes 0x1A, 0x2B and 0xF0 give "1A2B-F0", because
			// %02X prints a negative byte as its unsigned value.
			String hex = String.format(Locale.ROOT, "%02X%02X%02X", h[0], h[1], h[2]);
			return hex.substring(0, 4) + "-" + hex.substring(4);
		} catch (NoSuchAlgorithmException e) {
			// This constant is returned only when the platform cannot provide SHA-256.
			return "0000-00";
		}
	}

	public boolean livre() {
		// The record's equals compares all components, including semCura, so a record that differs
		// from LIVRE only by having semCura on is not free.
		return equals(LIVRE);
	}

	private static JsonArray lista(List<String> ids) {
		JsonArray a = new JsonArray();
		for (String s : ids) a.add(s);
		return a;
	}

	/**
	 * Trims and uppercases the text, so " teto " maps to TETO. An unknown name, or an element that
	 * is not a primitive, throws, and the default is used instead.
	 */
	private static <E extends Enum<E>> E en(JsonObject o, String k, Class<E> tipo, E padrao) {
		try {
			JsonElement e = o.get(k);
			return e == null || e.isJsonNull() ? padrao
					: Enum.valueOf(tipo, e.getAsString().trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	private static int in(JsonObject o, String k, int padrao) {
		try {
			JsonElement e = o.get(k);
			// A value that cannot be read as an int falls back to the default. A readable but
			// out-of-range value is left for the constructor to clamp.
			return e == null || e.isJsonNull() ? padrao : e.getAsInt();
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	private static boolean bo(JsonObject o, String k, boolean padrao) {
		try {
			JsonElement e = o.get(k);
			return e == null || e.isJsonNull() ? padrao : e.getAsBoolean();
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * A missing key or a non-array value yields an empty list. If an item cannot be read as a
	 * string, the exception ends the loop, and the list keeps only the items read before it.
	 */
	private static List<String> ls(JsonObject o, String k) {
		List<String> r = new ArrayList<>();
		try {
			JsonElement e = o.get(k);
			if (e != null && e.isJsonArray()) {
				for (JsonElement x : e.getAsJsonArray()) r.add(x.getAsString());
			}
		} catch (RuntimeException ignored) {
		}
		return r;
	}
}
