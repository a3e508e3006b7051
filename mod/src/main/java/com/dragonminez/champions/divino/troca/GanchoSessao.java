/*
 * Forwards four session events (a hit, a hit taken, a perfect defense and visible data) to at most
 * one listener set through instalar. Each forward does nothing when no listener is set, the
 * session is a training one, or the context has no player, and it swallows RuntimeException and
 * LinkageError thrown by the listener.
 */
package com.dragonminez.champions.divino.troca;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.VisivelDados;

import java.util.UUID;

public final class GanchoSessao {

	public interface Ouvinte {

		void acertou(ContextoDivino caster, GolpeDivino golpe);

		void apanhou(ContextoDivino defesa, GolpeDivino golpe);

		void defesaPerfeita(ContextoDivino apanhou, UUID de);

		void visivel(ContextoDivino caster, VisivelDados dados);
	}

	/**
	 * Volatile so a listener installed on one thread is seen by others; passing null to instalar
	 * removes it.
	 */
	private static volatile Ouvinte ouvinte;

	private GanchoSessao() {
	}

	public static void instalar(Ouvinte o) {
		ouvinte = o;
	}

	public static boolean instalado() {
		return ouvinte != null;
	}

	public static void acertou(SessaoDivina<?> s, ContextoDivino caster, GolpeDivino golpe) {
		// Reading the field once into a local keeps a concurrent instalar(null) from leaving a
		// null between the check and the call.
		Ouvinte o = ouvinte;
		if (o == null || s.treino || caster.jogador() == null) return;
		try {
			o.acertou(caster, golpe);
		} catch (RuntimeException | LinkageError ignored) {
			// ouvinte quebrado não vira queda de servidor bruta
		}
	}

	public static void apanhou(SessaoDivina<?> s, ContextoDivino defesa, GolpeDivino golpe) {
		Ouvinte o = ouvinte;
		if (o == null || s.treino || defesa.jogador() == null) return;
		try {
			o.apanhou(defesa, golpe);
		} catch (RuntimeException | LinkageError ignored) {
			// ouvinte quebrado não vira queda de servidor bruta
		}
	}

	public static void defesaPerfeita(SessaoDivina<?> s, ContextoDivino apanhou, UUID de) {
		Ouvinte o = ouvinte;
		if (o == null || s.treino || apanhou.jogador() == null) return;
		try {
			o.defesaPerfeita(apanhou, de);
		} catch (RuntimeException | LinkageError ignored) {
			// ouvinte quebrado não vira queda de servidor bruta
		}
	}

	/** Repassa ao ouvinte o contexto do conjurador e os dados visíveis. */
	public static void visivel(SessaoDivina<?> s, ContextoDivino caster, VisivelDados dados) {
		Ouvinte o = ouvinte;
		if (o == null || s.treino || caster.jogador() == null) return;
		try {
			o.visivel(caster, dados);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}
}
