package com.dragonminez.champions.bosses.multidao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Os contadores juntos, por corpo e por lutador. As cadencias nao guardam o relogio: recebem.
 */
final class CortesEstado {

	/**
	 * The values returned by displayObservadores.
	 */
	static final int DISPLAY_NORMAL = 0;
	static final int DISPLAY_SO_DONO = 1;
	static final int DISPLAY_DEVIDO = 2;

	/** Os ajustes dos cortes, com os valores padrao. */
	static final class Ajustes {
		/**
		 * These defaults match the CortesRegras constants. Fields ending in Ms are compared with
		 * the caller's millisecond clock, and fields ending in Ticks are counts of ticks.
		 */
		boolean cortes = true;
		long vidaMs = 250;
		long syncGolpeMs = 500;
		long observadoresMs = 1000;
		long lutadorMs = 10000;
		int fullObservadoresTicks = 300;
		int reacaoTicks = 10;
		int limiarReduzido = 60;
		double somPorSeg = 8.0;
		double somRajada = 8.0;
		double particulaPorSeg = 15.0;
		double particulaRajada = 15.0;
		double swingPorSeg = 10.0;
		double swingRajada = 10.0;
	}

	/** Tudo o que e do corpo: a vida e o som de todos, e so ele. */
	private static final class Corpo {
		final CortesRegras.Cadencia vida = new CortesRegras.Cadencia();
		final CortesRegras.Cadencia danoVanilla = new CortesRegras.Cadencia();
		final CortesRegras.Balde som = new CortesRegras.Balde();
		final CortesRegras.Balde particula = new CortesRegras.Balde();
		final CortesRegras.Balde swing = new CortesRegras.Balde();
		/** Teve golpe que a cadencia adiou. */
		boolean vidaPendente;
		long revisaoPublicada;
		/**
		 * Recounted only in podar, so between prunes this value can lag behind reality.
		 */
		int lutadores;
	}

	private static final class Lutador {
		final CortesRegras.Cadencia syncGolpe = new CortesRegras.Cadencia();
		final CortesRegras.Cadencia observadores = new CortesRegras.Cadencia();
		long ultimoGolpeMs;
		UUID corpo;
		boolean deveDisplay;
		/** Ultima versao da arena vista por este lutador. */
		int arenaVersao;
	}

	final Ajustes a = new Ajustes();
	private final Map<UUID, Corpo> corpos = new HashMap<>();
	private final Map<UUID, Lutador> lutadores = new HashMap<>();

	/**
	 * Creates the entry on demand, so even a query can add a body. Bodies that no longer exist are
	 * dropped in podar.
	 */
	private Corpo corpo(UUID id) {
		return corpos.computeIfAbsent(id, k -> new Corpo());
	}

	private double fator(Corpo c) {
		return CortesRegras.fatorLotacao(c.lutadores, a.limiarReduzido);
	}

	private Lutador lutador(UUID jogador) {
		return lutadores.computeIfAbsent(jogador, k -> new Lutador());
	}

	/**
	 * A null fighter is inactive. A hit at 0 keeps the fighter active through 9999 ms with the
	 * default 10000.
	 */
	private boolean ativo(Lutador l, long agora) {
		return l != null && agora - l.ultimoGolpeMs < a.lutadorMs;
	}

	/** Pacote de vida do corpo. true so marca o corpo como devedor do timer. */
	boolean seguraVida(UUID id, long agora) {
		Corpo c = corpo(id);
		if (c.vida.pode(agora, a.vidaMs)) {
			c.vidaPendente = false;
			return false;
		}
		c.vidaPendente = true;
		return true;
	}

	void publicouVida(UUID id, long revisao) {
		corpo(id).revisaoPublicada = revisao;
	}

	/** A revisao que o impacto publica: a ultima publicada, se houver. */
	long revisaoDoImpacto(UUID id, long atual) {
		Corpo c = corpos.get(id);
		return c == null || c.revisaoPublicada <= 0 ? atual : c.revisaoPublicada;
	}

	/** Quem tem pacote adiado e ja pode receber o atual. So o que esta devendo. */
	List<UUID> vidasDevidas(long agora) {
		if (corpos.isEmpty()) {
			return List.of();
		}
		List<UUID> l = null;
		for (Map.Entry<UUID, Corpo> e : corpos.entrySet()) {
			Corpo c = e.getValue();
			if (c.vidaPendente && c.vida.vencida(agora)) {
				if (l == null) {
					l = new ArrayList<>();
				}
				l.add(e.getKey());
			}
		}
		return l == null ? List.of() : l;
	}

	void pagouVida(UUID id) {
		Corpo c = corpos.get(id);
		if (c != null) {
			c.vidaPendente = false;
		}
	}

	/** Cadencia do dano vanilla do corpo, no mesmo periodo da vida. */
	boolean seguraDanoVanilla(UUID id, long agora) {
		// A separate cadence from life, so a life packet never uses up the damage slot.
		return !corpo(id).danoVanilla.pode(agora, a.vidaMs);
	}

	/** Vale para todos, porque o som e de todos. */
	boolean somParaTodos(UUID id, long agora) {
		// Above the crowd threshold the refill rate halves, for example from 8/s to 4/s, while the
		// burst stays at 8.
		Corpo c = corpo(id);
		return c.som.pedir(agora, a.somPorSeg * fator(c), a.somRajada);
	}

	boolean particulaParaTodos(UUID id, long agora) {
		Corpo c = corpo(id);
		return c.particula.pedir(agora, a.particulaPorSeg * fator(c), a.particulaRajada);
	}

	int lutadoresNoCorpo(UUID id) {
		Corpo c = corpos.get(id);
		return c == null ? 0 : c.lutadores;
	}

	/** Registra o golpe, matricula o atacante no corpo, e diz se a arena mudou desde a ultima vez. */
	boolean aoGolpe(UUID atacante, UUID corpoId, long agora, int arenaVersao) {
		Lutador l = lutador(atacante);
		l.ultimoGolpeMs = agora;
		l.corpo = corpoId;
		corpo(corpoId);
		if (l.arenaVersao == arenaVersao) {
			return false;
		}
		l.arenaVersao = arenaVersao;
		return true;
	}

	/** Mantem a matricula e o atacante ativo, e diz se o sync deste golpe deve esperar. */
	boolean seguraSyncDoGolpe(UUID atacante, UUID corpoId, long agora) {
		Lutador l = lutador(atacante);
		l.ultimoGolpeMs = agora;
		l.corpo = corpoId;
		return !l.syncGolpe.pode(agora, a.syncGolpeMs);
	}

	/**
	 * Only an active fighter enrolled in a tracked body is ever held. Everyone else always passes.
	 */
	boolean seguraSwing(UUID jogador, long agora) {
		Lutador l = lutadores.get(jogador);
		if (l == null || l.corpo == null || !ativo(l, agora)) {
			return false;
		}
		Corpo c = corpos.get(l.corpo);
		return c != null && !c.swing.pedir(agora, a.swingPorSeg * fator(c), a.swingRajada);
	}

	/** Lutador ativo recebe o full dos observadores com intervalo de pelo menos fullObservadoresTicks. */
	int fullObservadores(UUID jogador, int padrao, long agora) {
		// For example, a default of 100 becomes 300 while active, and 400 stays 400.
		return ativo(lutadores.get(jogador), agora) ? Math.max(padrao, a.fullObservadoresTicks) : padrao;
	}

	/** Diz se o pacote de observadores de um lutador ativo deve esperar a cadencia. */
	boolean seguraObservadores(UUID jogador, long agora) {
		Lutador l = lutadores.get(jogador);
		return ativo(l, agora) && !l.observadores.pode(agora, a.observadoresMs);
	}

	/**
	 * Como mostrar os observadores a este jogador: 0 normal, 1 so ao dono (a cadencia adiou e
	 * fica devendo), 2 entregar o que estava devido.
	 */
	int displayObservadores(UUID jogador, boolean mudou, long agora) {
		// When a fighter goes inactive, an owed display is delivered once (2), unless this same
		// call already carries a change.
		Lutador l = lutadores.get(jogador);
		if (l == null) {
			return 0;
		}
		if (!ativo(l, agora)) {
			boolean devia = l.deveDisplay;
			l.deveDisplay = false;
			return devia && !mudou ? 2 : 0;
		}
		if (mudou) {
			if (l.observadores.pode(agora, a.observadoresMs)) {
				l.deveDisplay = false;
				return 0;
			}
			l.deveDisplay = true;
			return 1;
		}
		if (l.deveDisplay && l.observadores.pode(agora, a.observadoresMs)) {
			l.deveDisplay = false;
			return 2;
		}
		return 0;
	}

	/** Reconta lutadores por corpo e tira defunto e lutador que desistiu. */
	void podar(long agora, Predicate<UUID> corpoExiste) {
		for (Corpo c : corpos.values()) {
			c.lutadores = 0;
		}
		Iterator<Lutador> it = lutadores.values().iterator();
		while (it.hasNext()) {
			Lutador l = it.next();
			boolean vale = ativo(l, agora);
			// Inactive fighters are kept while they still owe a display, so it can be delivered
			// later.
			if (!vale && !l.deveDisplay) {
				it.remove();
				continue;
			}
			Corpo c = l.corpo == null ? null : corpos.get(l.corpo);
			// Only active fighters count toward crowding.
			if (c != null && vale) {
				c.lutadores++;
			}
		}
		// Dropping a body also drops its pending life packet.
		corpos.keySet().removeIf(corpoExiste.negate());
	}

	void saiu(UUID corpoId) {
		corpos.remove(corpoId);
	}

	void limpar() {
		corpos.clear();
		lutadores.clear();
	}

	int quantosLutadores() {
		return lutadores.size();
	}

	int quantosCorpos() {
		return corpos.size();
	}
}
