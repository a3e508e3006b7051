/*
 * Client view of reprise state parsed from JSON: flags, a serial, up to 32 bosses with clamped
 * stars, star bits, record time and text, plus a seen flag. VAZIA has chegou false. Every parsed
 * object has chegou true, so callers can tell "no data" from an empty list. Blank text, bad JSON
 * or a non-object root all give VAZIA.
 */
package com.dragonminez.champions.sagarof.cliente.codice;

import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public record RepriseVista(
	boolean chegou,
	boolean ativo,
	boolean aberta,
	int serial,
	List<RepriseVista.Chefe> chefes,
	boolean visto
) {

	public static final RepriseVista VAZIA = new RepriseVista(false, false, false, 0, List.of(), false);

	public record Chefe(
		String id,
		String regra,
		boolean vencido,
		int estrelas,
		int bits,
		long recordeMs,
		int tempoS,
		String corpo
	) {
		public String curto() {
			// Strips a leading "rof_", so "rof_x" becomes "x"; other ids are returned as is.
			return id.startsWith("rof_") ? id.substring(4) : id;
		}

		// sem bits, conta as primeiras estrelas; com bits, cada bit marca uma estrela
		public boolean estrela(int indice) {
			// Index is 1-based: bits 0b101 lights stars 1 and 3, while bits 0 with estrelas 2
			// lights indexes 1 and 2.
			return bits == 0 ? indice <= estrelas : (bits & (1 << (indice - 1))) != 0;
		}
	}

	public static RepriseVista de(String json) {
		if (json == null || json.isBlank()) {
			return VAZIA;
		}
		try {
			JsonElement raiz = JsonParser.parseString(json);
			return raiz.isJsonObject() ? de(raiz.getAsJsonObject()) : VAZIA;
		} catch (RuntimeException ignorado) {
			return VAZIA;
		}
	}

	public static RepriseVista de(JsonObject raiz) {
		if (raiz == null) {
			return VAZIA;
		}
		List<Chefe> lista = new ArrayList<>();
		// Skips entries that are not objects or lack an id, and anything after the 32nd kept boss.
		for (JsonElement item : RecorteSaga.arr(raiz, "chefes")) {
			if (!item.isJsonObject() || lista.size() >= 32) {
				continue;
			}
			JsonObject obj = item.getAsJsonObject();
			String id = RecorteSaga.txt(obj, "id");
			if (id.isEmpty()) {
				continue;
			}
			// estrelas is clamped to 0..3, bits keeps only the low three bits (one per star), and
			// both times are floored at zero.
			lista.add(new Chefe(
				id,
				RecorteSaga.txt(obj, "regra"),
				RecorteSaga.bool(obj, "vencido", false),
				Math.max(0, Math.min(3, (int) RecorteSaga.num(obj, "estrelas", 0.0))),
				(int) RecorteSaga.num(obj, "bits", 0.0) & 0b111,
				Math.max(0L, (long) RecorteSaga.num(obj, "recordeMs", 0.0)),
				Math.max(0, (int) RecorteSaga.num(obj, "tempoS", 0.0)),
				RecorteSaga.txt(obj, "corpo")
			));
		}
		// ativo defaults to true and aberta to false when missing; the boss list is stored as an
		// unmodifiable copy.
		return new RepriseVista(
			true,
			RecorteSaga.bool(raiz, "ativo", true),
			RecorteSaga.bool(raiz, "aberta", false),
			(int) RecorteSaga.num(raiz, "serial", 0.0),
			List.copyOf(lista),
			RecorteSaga.bool(raiz, "vistoPeloWhis", false)
		);
	}

	public int estrelas() {
		int total = 0;
		for (Chefe chefe : chefes) {
			total += chefe.estrelas();
		}
		return total;
	}

	public int total() {
		// Three stars per boss, so 4 bosses give 12.
		return chefes.size() * 3;
	}
}
