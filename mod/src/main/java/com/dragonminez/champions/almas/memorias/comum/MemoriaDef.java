package com.dragonminez.champions.almas.memorias.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uma memória de alma: objetivo, estrelas que a abrem e prêmio. Lida do JSON do
 * perfil da alma e validada nas faixas.
 */
public record MemoriaDef(int n, Tipo tipo, int quantidade, int estrelaProva,
						 int abreEstrelas, long vinculoXp, int fragmentos) {

	/** Teto de fragmentos por memória. */
	public static final int TETO_FRAGMENTOS = 40;

	/** Cada alma tem três memórias, em ordem: o progresso e a coleta indexam pelo
	 * slot n-1. */
	public static final int MEMORIAS_POR_ALMA = 3;

	public enum Tipo {
		ABATES, CHAMADOS, CHAMADO_CHEFES, CONTRAS, SUSPIROS, ESQUIVAS, BLOQUEIOS, TREINOS, PROVA;

		/**
		 * CHAMADO_CHEFES gives "chamado_chefes". This is the form used for the JSON "tipo" and for
		 * the tetoPorHora keys.
		 */
		public String id() { return name().toLowerCase(Locale.ROOT); }

		public static Tipo de(String s) {
			// The match is exact and case-sensitive. An unknown id returns null, and ler turns
			// that into an exception.
			for (var t : values()) if (t.id().equals(s)) return t;
			return null;
		}
	}

	/** A meta do progresso. PROVA é binário: meta 1 e o contador vira feita/não-feita. */
	public int meta() { return tipo == Tipo.PROVA ? 1 : quantidade; }

	/** Chamado de chefes conta só chefes distintos. */
	public boolean distinto() { return tipo == Tipo.CHAMADO_CHEFES; }

	public static List<MemoriaDef> ler(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		JsonArray a = o.getAsJsonArray("memorias");
		List<MemoriaDef> r = new ArrayList<>();
		for (JsonElement e : a) {
			JsonObject m = e.getAsJsonObject();
			JsonObject ob = m.getAsJsonObject("objetivo");
			JsonObject pr = m.getAsJsonObject("premio");
			Tipo t = Tipo.de(ob.get("tipo").getAsString());
			if (t == null) throw new IllegalArgumentException(
					"tipo desconhecido: " + ob.get("tipo"));
			r.add(valida(new MemoriaDef(
					m.get("n").getAsInt(),
					t,
					ob.has("quantidade") ? ob.get("quantidade").getAsInt() : 0,
					ob.has("estrela") ? ob.get("estrela").getAsInt() : 0,
					m.getAsJsonObject("abre").get("estrelas").getAsInt(),
					pr.get("vinculo").getAsLong(),
					pr.get("fragmentos").getAsInt())));
		}
		// Every entry has already passed valida, so a bad field is reported before a wrong count.
		if (r.size() != MEMORIAS_POR_ALMA)
			throw new IllegalArgumentException("esperava 3 memórias, veio " + r.size());
		// Array order must be n = 1, 2, 3, because progress and collection index by slot n-1.
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).n != i + 1)
				throw new IllegalArgumentException("ordem: " + r.get(i).n);
		return List.copyOf(r);
	}

	/** Rejeita a memória fora das faixas, dizendo qual campo falhou. */
	static MemoriaDef valida(MemoriaDef m) {
		if (m.fragmentos < 0 || m.fragmentos > TETO_FRAGMENTOS)
			throw new IllegalArgumentException("fragmentos fora do teto: " + m.fragmentos);
		if (m.vinculoXp < 0 || m.vinculoXp > 1000)
			throw new IllegalArgumentException("vínculo fora do teto: " + m.vinculoXp);
		if (m.abreEstrelas < 1 || m.abreEstrelas > 5)
			throw new IllegalArgumentException("abre: " + m.abreEstrelas);
		// A prova só pede 4 ou 5 estrelas.
		if (m.tipo == Tipo.PROVA) {
			if (m.estrelaProva < 4 || m.estrelaProva > 5)
				throw new IllegalArgumentException("objetivo: " + m);
		} else if (m.quantidade < 1 || m.quantidade > 100_000) {
			throw new IllegalArgumentException("objetivo: " + m);
		}
		return m;
	}
}
