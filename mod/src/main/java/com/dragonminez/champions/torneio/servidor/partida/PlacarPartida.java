package com.dragonminez.champions.torneio.servidor.partida;

import java.util.ArrayList;
import java.util.List;

/**
 * Placar da partida: vitórias por lado (1 = A, 2 = B), o registro de CADA round
 * (vencedor + motivo + duração) e os motivos das vitórias de cada lado, no
 * máximo {@link #MAX_MOTIVOS}.
 */
final class PlacarPartida {

	/** Máximo de motivos devolvidos por lado. */
	static final int MAX_MOTIVOS = 16;

	private final int melhorDe;
	private final int alvo;
	private final List<PartidaServico.RoundResultado> rounds = new ArrayList<>();
	private int vitoriasA;
	private int vitoriasB;

	PlacarPartida(int melhorDe) {
		// Values out of range are clamped: 0 becomes 1, and 15 becomes 9.
		this.melhorDe = Math.max(1, Math.min(9, melhorDe)); // limitado a [1, 9]
		// Wins needed to win the match: best-of 3 needs 2, 5 needs 3, 9 needs 5, and an even 4
		// needs 2.
		this.alvo = (this.melhorDe + 1) / 2;
	}

	int melhorDe() {
		return melhorDe;
	}

	int alvo() {
		return alvo;
	}

	/** Registra um round decidido; vencedor fora de 1 e 2 só entra na lista de rounds. */
	void registrar(PartidaServico.RoundResultado round) {
		if (round == null) {
			return;
		}
		rounds.add(round);
		// Any winner other than 1 or 2 (for example 0) counts toward jogados() and rounds() but
		// gives no win.
		if (round.vencedor() == 1) {
			vitoriasA++;
		} else if (round.vencedor() == 2) {
			vitoriasB++;
		}
	}

	/** Vitórias do lado 1 (A) ou 2 (B); 0 para outro lado. */
	int vitorias(int lado) {
		return lado == 1 ? vitoriasA : lado == 2 ? vitoriasB : 0;
	}

	/** Motivos das vitórias do lado, em ordem, um por vitória até {@link #MAX_MOTIVOS}. */
	byte[] motivos(int lado) {
		// The fixed 16-slot buffer is trimmed to the real count below.
		byte[] tmp = new byte[MAX_MOTIVOS];
		int n = 0;
		for (PartidaServico.RoundResultado r : rounds) {
			if (r.vencedor() != lado) {
				continue;
			}
			if (n >= MAX_MOTIVOS) {
				break;
			}
			tmp[n++] = r.motivo();
		}
		byte[] out = new byte[n];
		System.arraycopy(tmp, 0, out, 0, n);
		return out;
	}

	/** Vencedor da PARTIDA, ou 0 (vai pro próximo round). */
	byte vencedor() {
		// A is checked first, so if both sides ever reach the target, A is reported.
		if (vitoriasA >= alvo) {
			return 1;
		}
		if (vitoriasB >= alvo) {
			return 2;
		}
		return 0;
	}

	/** Quem lidera agora, ou 0 se empatado. */
	byte lider() {
		if (vitoriasA > vitoriasB) {
			return 1;
		}
		if (vitoriasB > vitoriasA) {
			return 2;
		}
		return 0;
	}

	/** Rounds registrados até agora. */
	int jogados() {
		return rounds.size();
	}

	/** Cópia dos rounds registrados. */
	List<PartidaServico.RoundResultado> rounds() {
		// This is an immutable copy, so callers cannot change the scoreboard's list.
		return List.copyOf(rounds);
	}
}
