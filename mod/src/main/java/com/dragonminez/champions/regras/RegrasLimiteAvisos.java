package com.dragonminez.champions.regras;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Limita a frequência dos avisos de recusa, por jogador e por chave.
 */
public final class RegrasLimiteAvisos {
	public static final long INTERVALO_PADRAO_MS = 1500L;
	public static final long INTERVALO_CONGELADO_MS = 2500L;
	public static final long INTERVALO_FURIA_MS = 8000L;

	private final Map<UUID, Map<String, Long>> ultimos = new ConcurrentHashMap<>();

	/** Registra o envio antes de mandar o aviso; devolve {@code false} se ainda está no intervalo. */
	public boolean pode(UUID jogador, String chave, long agoraMs) {
		if (jogador == null || chave == null) return false;
		Map<String, Long> m = ultimos.computeIfAbsent(jogador, k -> new ConcurrentHashMap<>());
		Long antes = m.get(chave);
		// Example: a key sent at 1000 ms is refused at 2000 ms and passes at 2500 ms. A time
		// earlier than the stored one also passes.
		if (antes != null && agoraMs >= antes && agoraMs - antes < intervalo(chave)) return false;
		// Reaching 64 keys clears the player's whole map, which restarts every window for that
		// player.
		if (m.size() >= 64) m.clear();
		m.put(chave, agoraMs);
		return true;
	}

	public void esquecer(UUID jogador) {
		if (jogador != null) ultimos.remove(jogador);
	}

	public void limpar() {
		ultimos.clear();
	}

	public static long intervalo(String chave) {
		if (RegrasDecisao.CONGELADO.equals(chave)) return INTERVALO_CONGELADO_MS;
		if (RegrasDecisao.chave(Acao.FURIA).equals(chave)) {
			return INTERVALO_FURIA_MS;
		}
		return INTERVALO_PADRAO_MS;
	}
}
