package com.dragonminez.champions.divino.patamar2.servidor;

import java.util.UUID;

/** Ponto de instalação da fonte de caprichos; sem fonte instalada tudo fica neutro. */
public final class CaprichosDivinos {

	public static final String RECUSA = "capricho";

	public interface Fonte {
		/** Multiplicador do dreno; fica limitado a [1, 2] e valores não finitos viram 1. */
		double fatorDreno(UUID jogador);
		boolean domToqueBloqueado(UUID jogador);
		default boolean painelOculto(UUID jogador) { return false; }
	}

	private static volatile Fonte fonte;

	private CaprichosDivinos() {}

	public static void instalar(Fonte nova) { fonte = nova; }

	public static boolean instalada() { return fonte != null; }

	private static boolean ligado() {
		return PrimitivasII.ligada(ConfigII.servidor(), PrimitivasII.Id.CAPRICHO, false);
	}

	public static double fatorDreno(UUID jogador) {
		// Read the volatile field once, so a concurrent instalar cannot swap the source between
		// the null check and the call.
		Fonte atual = fonte;
		if (atual == null || jogador == null || !ligado()) return 1.0;
		try {
			double fator = atual.fatorDreno(jogador);
			// For example, 3.5 becomes 2.0, 0.4 becomes 1.0 and NaN becomes 1.0, so a source can
			// never reduce the drain.
			return Double.isFinite(fator) ? Math.max(1.0, Math.min(2.0, fator)) : 1.0;
		} catch (RuntimeException | LinkageError e) { return 1.0; }
	}

	public static boolean domToqueBloqueado(UUID jogador) {
		Fonte atual = fonte;
		if (atual == null || jogador == null || !ligado()) return false;
		// An error in the source means not blocked.
		try { return atual.domToqueBloqueado(jogador); }
		catch (RuntimeException | LinkageError e) { return false; }
	}

	/** Falha aberta: um erro na fonte devolve false. */
	public static boolean painelOculto(UUID jogador) {
		Fonte atual = fonte;
		if (atual == null || jogador == null || !ligado()) return false;
		try { return atual.painelOculto(jogador); }
		catch (RuntimeException | LinkageError e) { return false; }
	}

}
