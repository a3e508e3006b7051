/*
 * Enemy ranks, each carrying fixed multipliers for threat, health, damage and size, plus a score
 * value. The rank is sent as a byte from its ordinal and read back with de; porId parses config or
 * text ids, including synonyms, and any unknown input falls back to NORMAL.
 */
package com.dragonminez.champions.desafios.comum;

import java.util.Locale;

/**
 * Rank dos inimigos, com multiplicadores de ameaça, vida, dano e escala, e os pontos que valem.
 */
public enum DsRank {
	/**
	 * Constructor arguments, in order: id, threat, health, damage, scale, points.
	 */
	MASSA("massa", 0.6, 0.6, 0.8, 1.0, 10),
	NORMAL("normal", 1.0, 1.0, 1.0, 1.0, 25),
	ELITE("elite", 4.0, 4.0, 1.25, 1.15, 150),
	OURO("ouro", 1.0, 1.5, 1.0, 1.0, 100),
	MINICHEFE("minichefe", 12.0, 1.0, 1.0, 1.0, 600),
	CHEFE("chefe", 20.0, 1.0, 1.0, 1.0, 1500);

	private final String id;
	private final double ameaca;
	private final double vida;
	private final double dano;
	private final double escala;
	private final int pontos;

	DsRank(String id, double ameaca, double vida, double dano, double escala, int pontos) {
		this.id = id;
		this.ameaca = ameaca;
		this.vida = vida;
		this.dano = dano;
		this.escala = escala;
		this.pontos = pontos;
	}

	public String id() {
		return id;
	}

	public double ameaca() {
		return ameaca;
	}

	public double vida() {
		return vida;
	}

	public double dano() {
		return dano;
	}

	public double escala() {
		return escala;
	}

	public int pontos() {
		return pontos;
	}

	public byte codigo() {
		return (byte) ordinal();
	}

	/**
	 * MINICHEFE and CHEFE count as bosses; ELITE and OURO do not.
	 */
	public boolean chefe() {
		return this == MINICHEFE || this == CHEFE;
	}

	public static DsRank de(int ordinal) {
		// Out-of-range codes fall back to NORMAL, not to the first constant, MASSA.
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NORMAL;
	}

	/** Por id (case-insensitive), aceitando sinônimos. Nulo ou desconhecido = NORMAL. */
	public static DsRank porId(String id) {
		if (id == null) return NORMAL;
		// Input is trimmed and lowercased first, so " Guardiao " maps to MINICHEFE; "normal"
		// itself reaches the default branch.
		return switch (id.trim().toLowerCase(Locale.ROOT)) {
			case "massa" -> MASSA;
			case "elite" -> ELITE;
			case "ouro", "dourado" -> OURO;
			case "minichefe", "mini_chefe", "guardiao" -> MINICHEFE;
			case "chefe" -> CHEFE;
			default -> NORMAL;
		};
	}
}
