/*
 * Phases a challenge run passes through, with predicates that group them by what they mean for
 * playback, skipping, HUD updates, combat and the end of the run. Each phase travels as a byte
 * taken from its ordinal, and de maps it back, so reordering or inserting constants changes the
 * wire codes.
 */
package com.dragonminez.champions.desafios.comum;

public enum DsFase {
	NENHUMA,
	ENTRADA,
	DESPERTAR,
	EXPLORACAO,
	SALA,
	PASSAGEM,
	ALTAR,
	GUARDIAO_ENTRADA,
	CHEFE_ENTRADA,
	CHEFE,
	CHEFE_FASE,
	CHEFE_MORTE,
	LS_ABERTURA,
	ONDA,
	RESPIRO,
	ESCOLHA,
	MINICHEFE_ENTRADA,
	ULTIMA_ENTRADA,
	VITORIA,
	DERROTA,
	SAIDA;

	/**
	 * Cached once, because values() makes a new array on every call.
	 */
	private static final DsFase[] TODAS = values();

	public static DsFase de(int ordinal) {
		// Any unknown code decodes to NENHUMA, the only phase for which ativa() is false.
		return ordinal >= 0 && ordinal < TODAS.length ? TODAS[ordinal] : NENHUMA;
	}

	public byte codigo() {
		return (byte) ordinal();
	}

	public boolean ativa() {
		return this != NENHUMA;
	}

	public boolean cinematica() {
		return switch (this) {
			case ENTRADA, DESPERTAR, PASSAGEM, GUARDIAO_ENTRADA, CHEFE_ENTRADA, CHEFE_FASE, CHEFE_MORTE,
				 LS_ABERTURA, MINICHEFE_ENTRADA, ULTIMA_ENTRADA, VITORIA, DERROTA, SAIDA -> true;
			default -> false;
		};
	}

	public boolean pulavel() {
		return switch (this) {
			// Every skippable phase is also cinematic, but not every cinematic phase can be
			// skipped.
			case ENTRADA, GUARDIAO_ENTRADA, CHEFE_ENTRADA, CHEFE_MORTE, LS_ABERTURA, ULTIMA_ENTRADA -> true;
			default -> false;
		};
	}

	public boolean enviaHud() {
		return switch (this) {
			case SALA, EXPLORACAO, ALTAR, CHEFE, ONDA, RESPIRO, ESCOLHA -> true;
			default -> false;
		};
	}

	public boolean emCombate() {
		// All three combat phases also return true from enviaHud.
		return this == SALA || this == CHEFE || this == ONDA;
	}

	public boolean terminal() {
		return this == VITORIA || this == DERROTA || this == SAIDA;
	}

	public boolean doChefe() {
		return this == CHEFE_ENTRADA || this == CHEFE || this == CHEFE_FASE || this == CHEFE_MORTE;
	}
}
