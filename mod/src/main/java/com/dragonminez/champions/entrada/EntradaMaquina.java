/*
 * Drives a player's entry into a session through the hall, language, character creation and slot
 * selection phases, then the timed entering phase that ends in release. Each event method checks
 * the current Estado, may change the shared fields and returns an Efeito that tells the caller
 * what to do next. FORA_DE_HORA means the event did not fit the current state, and nothing is
 * changed. tick is called once per tick and counts down prazo in the timed states. It also counts
 * esperaCriado while creation is open.
 */
package com.dragonminez.champions.entrada;

public final class EntradaMaquina {

	public enum Estado {
		VOLTANDO,
		SALAO,
		IDIOMA,
		CRIACAO,
		SELECAO,
		ENTRANDO,
		SAIU
	}

	public enum Efeito {
		NADA,

		FORA_DE_HORA,

		CHEGAR_AO_SALAO,

		FASE_IDIOMA,

		FASE_CRIACAO,

		FASE_SELECAO,

		GRAVAR_IDIOMA,

		TROCAR,

		CRIAR_SLOT,

		COMECAR_ENTRAR,

		SOLTAR
	}

	public record Tempos(int entrar,
						 int entrarRapido,
						 int nascimento,
						 int voltar,
						 int esperaPronto,
						 int esperaCriado) {
		public static final Tempos PADRAO = new Tempos(64, 48, 60, 30, 600, 100);

		/**
		 * Every time is clamped to 0..1200, so 2000 becomes 1200 and -5 becomes 0. esperaPronto is
		 * raised to at least 20 and esperaCriado to at least 1, so 5 becomes 20 and 0 becomes 1.
		 */
		public Tempos {
			entrar = limite(entrar);
			entrarRapido = limite(entrarRapido);
			nascimento = limite(nascimento);
			voltar = limite(voltar);
			esperaPronto = Math.max(20, limite(esperaPronto));
			esperaCriado = Math.max(1, limite(esperaCriado));
		}

		private static int limite(int t) {
			return Math.max(0, Math.min(t, 1200));
		}
	}

	public final boolean voltouDoEsc;

	public final boolean teste;

	private final Tempos t;
	private Estado estado;
	private int prazo;
	private int esperaCriado;
	private int slotPedido = -1;
	private boolean primeiraVez;
	private boolean rapida;
	private boolean nascimento;

	public EntradaMaquina(boolean voltouDoEsc, boolean teste, boolean rapida, Tempos t) {
		this.voltouDoEsc = voltouDoEsc;
		this.teste = teste;
		this.rapida = rapida;
		this.t = t == null ? Tempos.PADRAO : t;
		// Returning from the escape screen starts in VOLTANDO with the voltar countdown; otherwise
		// it starts in the hall with the esperaPronto countdown.
		this.estado = voltouDoEsc ? Estado.VOLTANDO : Estado.SALAO;
		this.prazo = voltouDoEsc ? this.t.voltar() : this.t.esperaPronto();
	}

	public Estado estado() { return estado; }

	public boolean primeiraVez() { return primeiraVez; }

	public boolean rapida() { return rapida; }

	public boolean nascimento() { return nascimento; }

	public int slotPedido() { return slotPedido; }

	public int prazo() { return prazo; }

	public boolean noSalao() {
		return estado != Estado.SAIU;
	}

	public boolean permiteCriacao() {
		return estado == Estado.CRIACAO && !teste;
	}

	/**
	 * The order of checks matters: a call that is not permitted is rejected before the state is
	 * read. In SELECAO the call only repeats the phase and changes nothing.
	 */
	public Efeito cancelarCriacao(boolean personagemCriado, boolean permitido) {
		if (!permitido) {
			return Efeito.FORA_DE_HORA;
		}

		if (estado == Estado.SELECAO) {
			return Efeito.FASE_SELECAO;
		}

		if (estado != Estado.CRIACAO) {
			return Efeito.FORA_DE_HORA;
		}

		// A character already created outside test mode skips selection and enters with the birth
		// time added.
		if (personagemCriado && !teste) {
			return comecar(true);
		}

		estado = Estado.SELECAO;
		primeiraVez = false;
		nascimento = false;
		prazo = 0;
		esperaCriado = 0;
		slotPedido = -1;
		return Efeito.FASE_SELECAO;
	}

	public void chegou() {
		estado = Estado.SALAO;
		prazo = t.esperaPronto();
	}

	/**
	 * Only the hall moves forward here; from any other state this just reports the current phase.
	 * Test mode, or a missing creation permission, always goes through IDIOMA first. For example,
	 * with no character and creation allowed, primeiraVez becomes true and the state becomes
	 * CRIACAO.
	 */
	public Efeito pronto(boolean temPersonagem, boolean criacaoLiberada) {
		if (estado == Estado.SALAO) {
			primeiraVez = teste || !temPersonagem;

			estado = (!teste && criacaoLiberada)
					? (primeiraVez ? Estado.CRIACAO : Estado.SELECAO)
					: Estado.IDIOMA;
			esperaCriado = 0;
		}
		return faseAtual();
	}

	private Efeito faseAtual() {
		return switch (estado) {
			case IDIOMA -> Efeito.FASE_IDIOMA;
			case CRIACAO -> Efeito.FASE_CRIACAO;
			case SELECAO -> Efeito.FASE_SELECAO;
			default -> Efeito.NADA;
		};
	}

	public Efeito idioma(boolean confirmado) {
		if (estado != Estado.IDIOMA) return Efeito.FORA_DE_HORA;

		if (!confirmado) {
			return Efeito.NADA;
		}

		estado = primeiraVez ? Estado.CRIACAO : Estado.SELECAO;
		esperaCriado = 0;
		return Efeito.GRAVAR_IDIOMA;
	}

	/**
	 * Leaving is accepted only from SALAO, IDIOMA or SELECAO, not during creation or entering.
	 */
	public Efeito sair() {
		if (estado != Estado.SALAO && estado != Estado.IDIOMA && estado != Estado.SELECAO) {
			return Efeito.FORA_DE_HORA;
		}

		estado = Estado.SAIU;
		return Efeito.SOLTAR;
	}

	/**
	 * Only records the requested slot; the caller performs the swap and reports back through
	 * trocou.
	 */
	public Efeito entrar(int slotPedido) {
		if (estado != Estado.SELECAO) {
			return Efeito.FORA_DE_HORA;
		}

		this.slotPedido = slotPedido;
		return Efeito.TROCAR;
	}

	/**
	 * Returns true if any condition holds. A negative slot counts as the same slot, so for example
	 * saved, slot 2 and last slot 2 give true.
	 */
	public static boolean exigeGuarda(boolean salvo,
									  boolean ondaTestes,
									  boolean busca,
									  int slotPedido,
									  int ultimoSlotPedido,
									  boolean voltouDoEsc) {
		boolean mesmo = slotPedido < 0 || slotPedido == ultimoSlotPedido;
		return !salvo || ondaTestes || busca || mesmo || voltouDoEsc;
	}

	public Efeito trocou(boolean temPersonagem) {
		if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;

		// An empty slot opens creation with no timer; an occupied one enters with no birth time.
		primeiraVez = !temPersonagem;

		if (temPersonagem) {
			return comecar(false);
		}

		estado = Estado.CRIACAO;
		esperaCriado = 0;
		return Efeito.FASE_CRIACAO;
	}

	public Efeito criar(int slotPedido) {
		if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
		this.slotPedido = slotPedido;
		return Efeito.CRIAR_SLOT;
	}

	public Efeito criacaoAberta() {
		if (estado != Estado.SELECAO) return Efeito.FORA_DE_HORA;
		primeiraVez = true;
		estado = Estado.CRIACAO;
		esperaCriado = 0;
		return Efeito.FASE_CRIACAO;
	}

	public Efeito criado(boolean sucesso) {
		if (estado != Estado.CRIACAO) {
			return Efeito.FORA_DE_HORA;
		}

		// Outside test mode a failed creation leaves the state in CRIACAO so it can be retried. In
		// test mode a failure still proceeds to entering.
		if (!sucesso && !teste) return Efeito.NADA;

		return comecar(true);
	}

	private Efeito comecar(boolean nascimento) {
		this.nascimento = nascimento;
		estado = Estado.ENTRANDO;
		// With the default times, a normal entry with birth is 64 + 60 = 124 ticks, and a quick
		// entry without birth is 48.
		prazo = (rapida ? t.entrarRapido() : t.entrar()) + (nascimento ? t.nascimento() : 0);
		return Efeito.COMECAR_ENTRAR;
	}

	/**
	 * Lets the entering phase end early with the same release as when the timer runs out.
	 */
	public Efeito pular() {
		if (estado != Estado.ENTRANDO) {
			return Efeito.NADA;
		}
		estado = Estado.SAIU;
		return Efeito.SOLTAR;
	}

	/**
	 * Undoes a release that the caller could not complete, going back to selection.
	 */
	public Efeito saidaRecusada() {
		if (estado != Estado.SAIU) return Efeito.FORA_DE_HORA;
		estado = Estado.SELECAO;
		return Efeito.FASE_SELECAO;
	}

	public void rapida(boolean rapida) {
		this.rapida = rapida;
	}

	public Efeito tick(boolean temPersonagem, boolean criacaoLiberada) {
		switch (estado) {
			case VOLTANDO -> {
				// The state stays VOLTANDO, so every later tick returns CHEGAR_AO_SALAO again
				// until chegou moves it to the hall.
				if (--prazo <= 0) return Efeito.CHEGAR_AO_SALAO;
			}
			case SALAO -> {
				if (--prazo <= 0) return pronto(temPersonagem, criacaoLiberada);
			}
			// Counts consecutive ticks in which a character exists. It resets on any tick without
			// one, and it never counts in test mode. With the default of 100, entry starts on the
			// 100th such tick.
			case CRIACAO -> {
				if (!temPersonagem || teste) {
					esperaCriado = 0;
				} else if (++esperaCriado >= t.esperaCriado()) {
					return comecar(true);
				}
			}
			case ENTRANDO -> {
				if (--prazo <= 0) {
					estado = Estado.SAIU;
					return Efeito.SOLTAR;
				}
			}
			default -> {}
		}
		return Efeito.NADA;
	}
}
