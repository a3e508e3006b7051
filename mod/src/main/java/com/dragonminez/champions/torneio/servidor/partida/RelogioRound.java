package com.dragonminez.champions.torneio.servidor.partida;

/**
 * Relógio de um round: duração definida no round, pause controlado e contador do tempo efetivo em
 * luta. Dá para recomeçar quantas vezes precisar, mas só guarda o restante real do tempo.
 */
final class RelogioRound {

	/**
	 * A zero or negative duration makes a free clock with no deadline; only the fought time is
	 * counted.
	 */
	private long duracaoMs;
	private long restanteMs; // pausado: quanto falta; rodando: a partir do fim registrado
	private long fimMs; // instante em que o relógio zera (0 = parado ou sem tempo)
	private long trechoDesdeMs; // início do trecho rodando (para o contador de luta)
	private long lutadosMs;
	private boolean rodando;
	private boolean iniciado;

	/** prepara um round novo, ainda sem começar */
	void preparar(long duracaoMs) {
		this.duracaoMs = Math.max(0L, duracaoMs);
		this.restanteMs = this.duracaoMs;
		this.fimMs = 0L;
		this.trechoDesdeMs = 0L;
		this.lutadosMs = 0L;
		this.rodando = false;
		this.iniciado = false;
	}

	/** retoma do ponto que parou (no início: toda a duração) */
	void correr(long agora) {
		// A second start while running is ignored, so the current stretch's start time is not
		// reset and no fought time is lost.
		if (rodando) return;
		rodando = true;
		iniciado = true;
		trechoDesdeMs = agora;
		// Resumes from what was left. With 30000 ms left and a resume at 1000, the clock ends at
		// 31000.
		fimMs = duracaoMs > 0 ? agora + restanteMs : 0L;
	}

	/** para onde estiver, grava até onde andou — dá para continuar depois */
	void parar(long agora) {
		if (!rodando) return;
		// The clamp keeps a clock that went backwards from subtracting fought time.
		lutadosMs += Math.max(0L, agora - trechoDesdeMs);
		// Past the end this stores 0, never a negative remainder.
		if (duracaoMs > 0) restanteMs = Math.max(0L, fimMs - agora);
		rodando = false;
		fimMs = 0L;
	}

	boolean rodando() { return rodando; }
	boolean iniciado() { return iniciado; }
	boolean comTempo() { return duracaoMs > 0; }
	long duracaoMs() { return duracaoMs; }
	/** instante em que o relógio zera agora; 0 se estiver livre ou parado */
	long fimMs() { return rodando && duracaoMs > 0 ? fimMs : 0L; }

	/** quanto falta no relógio */
	long restanteMs(long agora) {
		if (duracaoMs <= 0) return 0L;
		return rodando ? Math.max(0L, fimMs - agora) : restanteMs;
	}

	/** terminou o tempo *agora* */
	boolean esgotado(long agora) {
		return rodando && duracaoMs > 0 && agora >= fimMs;
	}

	/** tempo efetivo em luta, incluindo o trecho corrente (para a pausa congelar) */
	long lutadosMs(long agora) {
		return lutadosMs + (rodando ? Math.max(0L, agora - trechoDesdeMs) : 0L);
	}
}
