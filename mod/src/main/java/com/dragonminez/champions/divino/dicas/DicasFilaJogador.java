package com.dragonminez.champions.divino.dicas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A fila de dicas de um jogador: o que ainda espera para ser mostrado e quanto
 * já se mostrou neste login. Uma dica por vez, com folga entre elas. Pura:
 * sabe a hora e contar, e nunca toca em jogador.
 */
final class DicasFilaJogador {

	/** Um pedido na fila. Os campos já passaram por DicasCatalogo.limpo. */
	record Espera(String id, String raca, Map<String, String> campos, boolean extra) {}

	private final List<Espera> fila = new ArrayList<>();
	private int mostradas;
	private long proximaMs;
	/** Desde quando o jogador está livre; -1 enquanto está ocupado. */
	private long pazMs = -1;

	DicasFilaJogador(final long agoraMs, final int esperaLoginS) {
		// Example: esperaLoginS 30 puts the first tip no earlier than agoraMs + 30000.
		this.proximaMs = agoraMs + esperaLoginS * 1000L;
	}

	/**
	 * Põe a dica na fila. Já na fila não entra de novo. Com a fila cheia, uma
	 * extra não entra e uma de base toma o lugar da última extra.
	 *
	 * @return {@code false} quando a dica não entrou.
	 */
	boolean entrar(final Espera novo, final int limite) {
		for (final Espera espera : this.fila) {
			if (espera.id().equals(novo.id()) && espera.raca().equals(novo.raca())) return false;
		}
		if (this.fila.size() >= limite) {
			if (novo.extra()) return false;
			// Example: with limite 3 and [base, extra, base], a new base removes the extra and is
			// appended. With only base entries it is refused.
			int ponto = this.fila.size() - 1;
			while (ponto >= 0 && !this.fila.get(ponto).extra()) ponto--;
			if (ponto < 0) return false;
			this.fila.remove(ponto);
		}
		this.fila.add(novo);
		return true;
	}

	/** O jogador já viu esta dica: ela sai da fila sem gastar o intervalo dela. */
	boolean tirar(final String id) {
		return this.fila.removeIf(e -> e.id().equals(id));
	}

	/**
	 * A dica que deve aparecer agora, se o jogador está livre há tempo bastante e
	 * o intervalo já passou. Prefere a primeira de base; sem nenhuma, a primeira
	 * da fila. A dica escolhida <em>sai</em> da fila.
	 */
	Espera proxima(final long agoraMs, final boolean ocupado, final DicasCatalogo catalogo) {
		if (ocupado) {
			this.pazMs = -1;
			return null;
		}
		// Peace counts from the first free pass, so after any busy pass the full esperaPazS is
		// waited again.
		if (this.pazMs < 0) this.pazMs = agoraMs;

		if (acabou(catalogo)) return null;
		if (agoraMs < this.proximaMs) return null;
		if (agoraMs - this.pazMs < catalogo.esperaPazS * 1000L) return null;

		int ponto = 0;
		while (ponto < this.fila.size() && this.fila.get(ponto).extra()) ponto++;
		// When every entry is extra, ponto reaches size and index 0 is taken. The queue is
		// non-empty here because acabou was checked.
		return this.fila.remove(ponto < this.fila.size() ? ponto : 0);
	}

	/** Contabiliza uma dica mostrada: vale o limite do login e o intervalo. */
	void mostrou(final long agoraMs, final DicasCatalogo catalogo) {
		this.mostradas++;
		// mostradas never resets here. Each login builds a new queue.
		this.proximaMs = agoraMs + catalogo.intervaloS * 1000L;
	}

	/** A fila está vazia ou esgotou as dicas deste login. */
	boolean acabou(final DicasCatalogo catalogo) {
		return this.fila.isEmpty() || this.mostradas >= catalogo.porLogin;
	}

	List<Espera> esperando() {
		// A copy, so callers can iterate while entrar or tirar change the list.
		return List.copyOf(this.fila);
	}

	int mostradas() {
		return this.mostradas;
	}
}
