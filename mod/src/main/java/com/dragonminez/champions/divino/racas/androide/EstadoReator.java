package com.dragonminez.champions.divino.racas.androide;

import java.util.UUID;

/**
 * O ESTADO PURO do reator do androide.
 *
 * <p>O reator tem TRÊS células (0=ATAQUE, 1=BLINDAGEM, 2=PROPULSÃO) e a carga de cada uma
 * é limitada. Deslocamentos pendentes ficam numa fila; o Reequilibrar move 1 carga da
 * MAIS cheia pra MAIS vazia.
 *
 * <p>O reator também guarda as cargas descarregadas e a sua recarga.
 */
public final class EstadoReator {
	public static final int ATAQUE = 0, BLINDAGEM = 1, PROPULSAO = 2;
	public static final int SISTEMAS = 3;
	/** Sentinela do Reequilibrar na fila de deslocamentos (origem+destino são DERIVADOS). */
	public static final int REEQUILIBRAR = 3;
	/** Tamanho máximo da fila de deslocamentos. */
	public static final int FILA_MAX = 8;
	/** Resultados de {@link #aplicavel}. */
	public static final int OK = 0;
	public static final int CHEIO = 1;
	public static final int VAZIO = 2;
	public static final int NADA = 3;

	public final int[] cel = new int[3];
	/** Célula de DESTINO do deslocamento em curso, ou −1 quando nenhum. */
	public int transitoDestino = -1;
	public long transitoChega;
	/** Duração do trânsito em curso. */
	public long transitoMs;

	/**
	 * Holds cell indices or REEQUILIBRAR; only the first filaN entries are valid.
	 */
	public final int[] fila = new int[FILA_MAX];
	public int filaN;
	public boolean reiniciando;
	public long reinicioAte;
	public long reinicioMs;
	public long proximoRetorno;

	public final int[] pendente = new int[3];
	/** Cargas DESCARREGADAS por célula, à espera de recarga. */
	public final int[] descarregada = new int[3];
	public long proximaRecarga;
	public long impetoAte;
	public long anularAte;
	public long pulsoAte;
	public int pulsoCelulas;
	public long reflexoProntoMs;
	public long arcoProntoMs;
	public UUID ultimoAlvo;
	public long ultimoAlvoMs;
	public int sobrecargaAnunciada;

	public int total() {
		return cel[0] + cel[1] + cel[2];
	}

	public int pendenteTotal() {
		return pendente[0] + pendente[1] + pendente[2];
	}

	/** Reparte {@code base} cargas em rodízio entre as células, até {@code maximo}
	 *  por célula. Zera antes. */
	public void distribuir(int base, int maximo) {
		cel[ATAQUE] = cel[BLINDAGEM] = cel[PROPULSAO] = 0;
		// Clamping to 3*maximo ends the loop once every cell is full. Base 7 with maximo 3 gives
		// {3,2,2}; a negative maximo gives all zeros.
		int restante = Math.max(0, Math.min(base, maximo * 3));
		int i = 0;
		while (restante > 0) {
			if (cel[i] < maximo) { cel[i]++; restante--; }
			i = (i + 1) % 3;
		}
	}

	/** Célula ORIGEM para levar uma carga até {@code excluir}: a menos cheia com carga,
	 *  fora a própria {@code excluir}; −1 se nenhuma. */
	public static int escolherOrigem(int[] simulado, int excluir) {
		int[] prioridade = {PROPULSAO, BLINDAGEM, ATAQUE};
		int origem = -1;
		for (int c : prioridade) {
			// Strict < keeps the earlier entry on ties, so PROPULSAO wins, then BLINDAGEM, then
			// ATAQUE.
			if (c != excluir && simulado[c] > 0 && (origem < 0 || simulado[c] < simulado[origem])) origem = c;
		}
		return origem;
	}

	/** {origem, destino} do reequilibrar (mais cheia → mais vazia), ou null se já boa. */
	public static int[] reequilibrar(int[] simulado) {
		int cheia = -1;
		int vazia = -1;
		for (int c : new int[]{ATAQUE, BLINDAGEM, PROPULSAO}) {
			if (cheia < 0 || simulado[c] > simulado[cheia]) cheia = c;
		}
		for (int c : new int[]{PROPULSAO, BLINDAGEM, ATAQUE}) {
			if (vazia < 0 || simulado[c] < simulado[vazia]) vazia = c;
		}
		// A gap under 2 is left alone, because moving one charge would only swap which cell is
		// ahead. {3,1,1} yields {0,2}; {2,1,1} yields null.
		if (cheia == vazia || simulado[cheia] - simulado[vazia] < 2) return null;
		return new int[]{cheia, vazia};
	}

	/** Razão do intento na simulação: 0=cabe, 1=destino cheio, 2=sem origem com carga,
	 *  3=nada a fazer ou alvo inválido. */
	public static int aplicavel(int[] simulado, int alvo, int cap) {
		// This is checked before the range test, because 3 would otherwise be refused as an
		// invalid cell.
		if (alvo == REEQUILIBRAR) {
			return reequilibrar(simulado) == null ? 3 : 0;
		}
		if (alvo < 0 || alvo >= 3) return 3;
		if (simulado[alvo] >= cap) return 1;
		return escolherOrigem(simulado, alvo) < 0 ? 2 : 0;
	}

	/** Aplica um intento na simulação, movendo 1 carga.
	 *  Devolve {origem,destino} ou null se não cabia. */
	public static int[] mover(int[] simulado, int alvo, int cap) {
		if (aplicavel(simulado, alvo, cap) != 0) return null;
		int[] par = alvo == REEQUILIBRAR ? reequilibrar(simulado) : new int[]{escolherOrigem(simulado, alvo), alvo};
		simulado[par[0]]--;
		simulado[par[1]]++;
		return par;
	}

	/** Projeção: cargas assentadas + o trânsito em curso + a fila pendente. */
	public int[] projetado(int cap) {
		int[] sim = cel.clone();
		if (transitoDestino >= 0) sim[transitoDestino]++;
		// A queued move that no longer fits is skipped without changing sim.
		for (int i = 0; i < filaN; i++) mover(sim, fila[i], cap);
		return sim;
	}

	/** Assenta o trânsito em curso e descarta a fila pendente. */
	public void assentar() {
		if (transitoDestino >= 0) {
			cel[transitoDestino]++;
			transitoDestino = -1;
		}
		// Only the first filaN slots of fila are read, so zeroing the count is enough.
		filaN = 0;
	}

	/** A célula com mais cargas DESCARREGADAS (empate pela ordem
	 *  BLINDAGEM → ATAQUE → PROPULSAO), ou −1. */
	public int proximaDescarregada() {
		int melhor = -1;
		for (int c : new int[]{BLINDAGEM, ATAQUE, PROPULSAO}) {
			if (descarregada[c] > 0 && (melhor < 0 || descarregada[c] > descarregada[melhor])) melhor = c;
		}
		return melhor;
	}

	/** Tira {@code n} cargas, uma a uma da célula mais cheia, e as marca como descarregadas.
	 *  Para antes se não houver mais carga. */
	public void descarregar(int n) {
		while (n-- > 0) {
			int melhor = -1;
			for (int c = 0; c < 3; c++) {
				// Ties go to the lowest index, so ATAQUE comes first.
				if (cel[c] > 0 && (melhor < 0 || cel[c] > cel[melhor])) melhor = c;
			}
			if (melhor < 0) return;
			cel[melhor]--;
			descarregada[melhor]++;
		}
	}

	/** Recarrega até {@code n} cargas descarregadas: cada uma volta à sua célula ou,
	 *  se ela estiver no teto {@code cap}, à célula mais vazia abaixo do teto. */
	public void recarregar(int n, int cap) {
		while (n-- > 0) {
			int origem = proximaDescarregada();
			if (origem < 0) return;
			// The charge leaves descarregada even when every cell is at cap and no destination is
			// found.
			descarregada[origem]--;
			int destino = origem;
			if (cel[destino] >= cap) {
				destino = -1;
				for (int c = 0; c < 3; c++) {
					if (cel[c] < cap && (destino < 0 || cel[c] < cel[destino])) destino = c;
				}
			}
			if (destino >= 0) cel[destino]++;
		}
	}

	/** A célula com carga pendente a retornar PRIMEIRO (mais cargas; empate pela ordem
	 *  BLINDAGEM → ATAQUE → PROPULSAO), ou −1 se não há pendência. */
	public int proximoDoRetorno() {
		int melhor = -1;
		for (int c : new int[]{BLINDAGEM, ATAQUE, PROPULSAO}) {
			if (pendente[c] > 0 && (melhor < 0 || pendente[c] > pendente[melhor])) melhor = c;
		}
		return melhor;
	}

	/** Bitmask das células no teto da carga {@code cap}. */
	public int mascaraSobrecarga(int cap) {
		int mascara = 0;
		// Bit c stands for cell c: cel {3,1,3} with cap 3 gives 0b101 = 5. A cap of 0 or less
		// gives 0.
		for (int c = 0; c < 3; c++) if (cap > 0 && cel[c] >= cap) mascara |= 1 << c;
		return mascara;
	}

	/** Zera TUDO do reator. */
	public void limpar() {
		cel[ATAQUE] = cel[BLINDAGEM] = cel[PROPULSAO] = 0;
		transitoDestino = -1;
		transitoChega = 0;
		transitoMs = 0;
		filaN = 0;
		reiniciando = false;
		reinicioAte = 0;
		reinicioMs = 0;
		proximoRetorno = 0;
		pendente[ATAQUE] = pendente[BLINDAGEM] = pendente[PROPULSAO] = 0;
		pulsoAte = 0;
		anularAte = 0;
		impetoAte = 0;
		pulsoCelulas = 0;
		reflexoProntoMs = 0;
		arcoProntoMs = 0;
		descarregada[ATAQUE] = descarregada[BLINDAGEM] = descarregada[PROPULSAO] = 0;
		proximaRecarga = 0;
		ultimoAlvo = null;
		ultimoAlvoMs = 0;
		sobrecargaAnunciada = 0;
	}
}
