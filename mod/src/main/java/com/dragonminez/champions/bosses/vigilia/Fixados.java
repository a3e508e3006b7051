/*
 * Tracks which keys are currently held and, after release, until when each key is immune to being
 * held again. prender starts a hold with a deadline. passo is called repeatedly to add up how long
 * the same ally has stayed beside the held key, and it releases the key when that reaches the ally
 * duration or when the deadline passes. soltar grants the immunity window, varrer drops expired
 * immunities, and vencidos lists holds that are past their deadline plus a tolerance.
 */
package com.dragonminez.champions.bosses.vigilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Fixados {

	public enum Fim { NADA, TEMPO, ALIADO }

	public static final class Estado {
		public final long inicioMs;
		public long fimMs;
		public long seguradoMs;
		public long ultimoMs;
		public String segurando = "";
		public final boolean sozinho;

		Estado(long inicioMs, long fimMs, boolean sozinho) {
			this.inicioMs = inicioMs;
			this.fimMs = fimMs;
			this.ultimoMs = inicioMs;
			this.sozinho = sozinho;
		}
	}

	private final Map<String, Estado> presos = new LinkedHashMap<>();
	private final Map<String, Long> imuneAte = new HashMap<>();

	public boolean prender(String key, long agoraMs, long duracaoMs, boolean sozinho) {
		if (presos.containsKey(key)) return false;
		if (duracaoMs <= 0) return false;
		// Refuses while the key is immune. A key that was never released has no entry, so the
		// Long.MIN_VALUE default always lets it through.
		if (agoraMs < imuneAte.getOrDefault(key, Long.MIN_VALUE)) return false;
		presos.put(key, new Estado(agoraMs, agoraMs + duracaoMs, sozinho));
		return true;
	}

	public boolean preso(String key) {
		return presos.containsKey(key);
	}

	public Estado estado(String key) {
		return presos.get(key);
	}

	public Collection<String> contas() {
		return presos.keySet();
	}

	public boolean vazio() {
		return presos.isEmpty();
	}

	public long imuneAte(String key) {
		return imuneAte.getOrDefault(key, 0L);
	}

	public boolean imune(String key, long agoraMs) {
		return agoraMs < imuneAte.getOrDefault(key, Long.MIN_VALUE);
	}

	public double progresso(String key, long duracaoAliadaMs) {
		Estado e = presos.get(key);
		if (e == null || duracaoAliadaMs <= 0) return 0.0;
		return Math.max(0.0, Math.min(1.0, (double) e.seguradoMs / duracaoAliadaMs));
	}

	public Fim passo(String key, String aliadoAoLado, long agoraMs, long duracaoAliadaMs, long imunidadeMs) {
		Estado e = presos.get(key);
		if (e == null) return Fim.NADA;

		// Clamped so a clock that goes backwards adds no time.
		long delta = Math.max(0, agoraMs - e.ultimoMs);
		e.ultimoMs = agoraMs;

		boolean temAliado = aliadoAoLado != null && !aliadoAoLado.isEmpty();
		// Switching to a different ally, or having none, resets the count. For example, ally A for
		// 800 ms followed by ally B restarts the count at 0.
		if (temAliado && aliadoAoLado.equals(e.segurando)) {
			e.seguradoMs += delta;
		} else {
			e.seguradoMs = 0;
			e.segurando = temAliado ? aliadoAoLado : "";
		}

		// The ally release is checked before the deadline, so when both are met on the same step
		// the result is ALIADO.
		if (temAliado && e.seguradoMs >= duracaoAliadaMs) {
			soltar(key, agoraMs, imunidadeMs);
			return Fim.ALIADO;
		}
		if (agoraMs >= e.fimMs) {
			soltar(key, agoraMs, imunidadeMs);
			return Fim.TEMPO;
		}
		return Fim.NADA;
	}

	public void soltar(String key, long agoraMs, long imunidadeMs) {
		// Immunity is granted only if the key was actually held.
		if (presos.remove(key) != null) imuneAte.put(key, agoraMs + Math.max(0L, imunidadeMs));
	}

	public void limpar() {
		presos.clear();
		imuneAte.clear();
	}

	public void varrer(long agoraMs) {
		Iterator<Long> it = imuneAte.values().iterator();
		while (it.hasNext()) {
			if (agoraMs >= it.next()) it.remove();
		}
	}

	/**
	 * The tolerance is clamped at zero, so a negative value cannot pull the cutoff earlier than
	 * fimMs.
	 */
	public List<String> vencidos(long agoraMs, long toleranciaMs) {
		List<String> fora = new ArrayList<>();
		for (Map.Entry<String, Estado> en : presos.entrySet()) {
			if (agoraMs >= en.getValue().fimMs + Math.max(0L, toleranciaMs)) fora.add(en.getKey());
		}
		return fora;
	}
}
