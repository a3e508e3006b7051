package com.dragonminez.champions.corposdivinos.logica;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Registro puro de ações por aluno. Não conhece Minecraft, player ou scheduler;
 * apenas guarda a ordem de ações por aluno e responde perguntas matemáticas
 * simples. Quem chama fornece o clock.
 */
public final class Leitura {
	private final int janela;

	public record Registro(int seguidas, int distintas, int naJanela, boolean repetido) {}

	private static final class Jog {
		final Deque<String> ultimas = new ArrayDeque<>();
		String ultima = "";
		int seguidas;
	}

	private final Map<UUID, Jog> jogadores = new HashMap<>();
	/**
	 * This timer is shared by all players, so an action from any one of them resets it. MIN_VALUE
	 * means not started.
	 */
	private long ultimaAcaoMs = Long.MIN_VALUE;

	public Leitura(int janela) { this.janela = Math.max(2, janela); }

	public Registro registrar(UUID jogador, String acao, long agoraMs, int repeticoesMin) {
		Jog estado = jogadores.computeIfAbsent(
				jogador == null ? new UUID(0L, 0L) : jogador, k -> new Jog());
		// Null or blank actions are stored as "?", so they still count as repeats of one another.
		String chave = acao == null || acao.isBlank() ? "?" : acao;
		estado.seguidas = chave.equals(estado.ultima) ? estado.seguidas + 1 : 1;
		estado.ultima = chave;
		estado.ultimas.addLast(chave);
		while (estado.ultimas.size() > this.janela) estado.ultimas.removeFirst();
		Set<String> distintas = new HashSet<>(estado.ultimas);
		ultimaAcaoMs = agoraMs;
		return new Registro(estado.seguidas, distintas.size(), estado.ultimas.size(),
				estado.seguidas >= Math.max(2, repeticoesMin));
	}

	/** Reseta a régua do passivo sem registrar ação de nenhum aluno. */
	public void agiu(long agoraMs) { ultimaAcaoMs = agoraMs; }

	public boolean passivo(long agoraMs, double limiarS) {
		// Before the first action or comecar, or with a threshold of 0 or less, no one counts as
		// passive.
		if (ultimaAcaoMs == Long.MIN_VALUE || limiarS <= 0.0d) return false;
		// Example: limiarS 2.5 requires 2500 ms since the last action.
		return agoraMs - ultimaAcaoMs >= (long) (limiarS * 1000.0d);
	}

	/** Inicia a régua do passivo, se ainda não iniciada. */
	public void comecar(long agoraMs) { if (ultimaAcaoMs == Long.MIN_VALUE) ultimaAcaoMs = agoraMs; }

	public long ultimaAcaoMs() { return ultimaAcaoMs; }
	public void esquecer(UUID jogador) { jogadores.remove(jogador); }
	/**
	 * Unlike esquecer, this also stops the passive timer.
	 */
	public void limpar() { jogadores.clear(); ultimaAcaoMs = Long.MIN_VALUE; }
}
