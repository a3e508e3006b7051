/*
 * Turns the key's state on each tick into a hold signal and an instant trigger. passo finds a new
 * press by comparing with the previous state. With a second hand, a first press held past the
 * window becomes CARGA, while releasing it leads to ESPERA_SEGUNDO, where a second press within
 * the window fires the instant. Without one, passoLegado fires on two presses within 500.
 * sincronizar and zerar put the machine back in LIVRE.
 */
package com.dragonminez.champions.transformation;

/**
 * Máquina de estados do toque duplo no G: o primeiro toque segurado além da janela vira carga; dois
 * toques dentro da janela disparam a instantânea. Sem segunda mão, cai no modo legado com janela fixa.
 */
public final class ToqueDuploG {

	public static final long JANELA_LEGADA_MS = 500L;
	public static final int JANELA_PADRAO_MS = 250;
	public static final int JANELA_MIN_MS = 120;
	public static final int JANELA_MAX_MS = 600;

	/**
	 * A missing or non-positive value gives 250; anything else is clamped, e.g. 90 becomes 120 and
	 * 900 becomes 600.
	 */
	public static long janela(Integer aoVivo) {
		if (aoVivo == null || aoVivo <= 0) return JANELA_PADRAO_MS;
		return Math.max(JANELA_MIN_MS, Math.min(JANELA_MAX_MS, aoVivo));
	}

	public enum Estado {LIVRE, PRIMEIRO_SEGURADO, ESPERA_SEGUNDO, CARGA}

	/** segurar = tratar como tecla segurada · instantanea = disparar a instantânea agora */
	public record Saida(boolean segurar, boolean instantanea) {
		static final Saida NADA = new Saida(false, false);
	}

	private Estado estado = Estado.LIVRE;
	private boolean antes;
	private long primeiroToque;
	private long ultimoToqueLegado;

	public static boolean temEfeito(boolean emProgresso, boolean instantanea, boolean algumaLigada,
			boolean forma1, boolean d1Livre, boolean livreIIEra2) {
		if (!emProgresso && !instantanea) return false;
		if (emProgresso && forma1) return true;
		if (algumaLigada) return false;
		return d1Livre && livreIIEra2;
	}

	public Saida passo(long tick, boolean agora, boolean ocupado, boolean soltouModificador,
			boolean temSegundaMao, long janelaMs, boolean instantaneoNoGatilho) {
		// antes is updated before any early return, so the next call compares against this call's
		// key state.
		boolean novoToque = agora && !antes;
		antes = agora;
		if (soltouModificador) {
			estado = Estado.LIVRE;
			ultimoToqueLegado = 0L;
			return new Saida(agora, false);
		}
		if (!temSegundaMao) return passoLegado(tick, agora, novoToque, ocupado, instantaneoNoGatilho);
		ultimoToqueLegado = 0L;
		if (ocupado && estado != Estado.LIVRE) estado = Estado.LIVRE;
		switch (estado) {
			case PRIMEIRO_SEGURADO -> {
				if (!agora) {
					estado = Estado.ESPERA_SEGUNDO;
					return Saida.NADA;
				}
				// The window is timed from the first press: with 250, a press at 1000 still held
				// at 1250 turns into charge.
				if (tick - primeiroToque >= janelaMs) {
					estado = Estado.CARGA;
					return new Saida(true, false);
				}
				return Saida.NADA;
			}
			case ESPERA_SEGUNDO -> {
				// Past the window, the code goes on after the switch in the same call, so this
				// tick can start a new first press.
				if (tick - primeiroToque > janelaMs) {
					estado = Estado.LIVRE;
				} else if (!novoToque) {
					return Saida.NADA;
				} else if (instantaneoNoGatilho) {
					estado = Estado.LIVRE;
					return new Saida(false, true);
				} else {
					primeiroToque = tick;
					estado = Estado.PRIMEIRO_SEGURADO;
					return Saida.NADA;
				}
			}
			case CARGA -> {
				if (agora) return new Saida(true, false);
				estado = Estado.LIVRE;
				return Saida.NADA;
			}
			default -> { /* livre: segue para o toque novo */ }
		}
		if (novoToque && !ocupado) {
			primeiroToque = tick;
			estado = Estado.PRIMEIRO_SEGURADO;
			return Saida.NADA;
		}
		return new Saida(agora, false);
	}

	private Saida passoLegado(long tick, boolean agora, boolean novoToque, boolean ocupado,
			boolean instantaneoNoGatilho) {
		if (estado == Estado.PRIMEIRO_SEGURADO || estado == Estado.CARGA) estado = Estado.LIVRE;
		if (estado == Estado.ESPERA_SEGUNDO) estado = Estado.LIVRE;
		boolean disparar = false;
		if (novoToque && !ocupado) {
			// ultimoToqueLegado starts at 0, so a first press at a tick above 500 only arms the
			// timer; a pair fires only when instantaneoNoGatilho is set, and the timer resets
			// either way.
			if (tick - ultimoToqueLegado <= JANELA_LEGADA_MS) {
				disparar = instantaneoNoGatilho;
				ultimoToqueLegado = 0L;
			} else {
				ultimoToqueLegado = tick;
			}
		}
		return new Saida(agora, disparar);
	}

	public void sincronizar(boolean agora) {
		antes = agora;
		estado = Estado.LIVRE;
		ultimoToqueLegado = 0L;
	}

	public void zerar() {
		sincronizar(false);
	}

	public Estado estado() {
		return estado;
	}
}
