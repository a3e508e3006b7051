package com.dragonminez.champions.ultimates.divinas.familias;

/**
 * Estado visual do aperto por cima do jogo, compactado num int para o pacote de rede.
 */
public record AtoNaCena(Estado estado, int tick, int duracaoMs) {
	/**
	 * The ordinal is packed into 3 bits. NADA must stay at ordinal 0 and there can be at most 8
	 * states, so reordering changes the wire format.
	 */
	public enum Estado {
		NADA,
		SOZINHO,
		ESPERA,
		ABERTA,
		ACERTOU,
		PERDEU
	}

	public static final AtoNaCena NADA = new AtoNaCena(Estado.NADA, 0, 0);
	/** Aro aparece 12 ticks antes do marcador para chegar ao centro exatamente nele. */
	public static final int ANTES = 12;
	private static final int DEPOIS = 24;

	/**
	 * Clamping keeps the fields inside their bits: tick is 10 bits (0..1023) and duration is at
	 * most 2000, within 11 bits.
	 */
	public AtoNaCena { estado = estado == null ? Estado.NADA : estado; tick = Math.max(0, Math.min(1023, tick)); duracaoMs = Math.max(0, Math.min(2000, duracaoMs)); }

	/** Bits 0-2: estado; 3-12: tick; 13-23: duração em ms. */
	public int pacote() { return estado == Estado.NADA ? 0 : (estado.ordinal() | (tick << 3) | (duracaoMs << 13)); }
	/**
	 * Ordinal 0 or an unknown ordinal decodes as NADA. For example, ABERTA with tick 100 and 320
	 * ms packs as 3 | 800 | 2621440 = 2622243.
	 */
	public static AtoNaCena de(final int pacote) { final int o = pacote & 7; return o <= 0 || o >= Estado.values().length ? NADA : new AtoNaCena(Estado.values()[o], (pacote >> 3) & 1023, (pacote >> 13) & 2047); }

	/** Se, no tick dado, o aperto é aceito (só em ESPERA ou ABERTA). */
	public boolean pedeAperto(final double ticks) {
		// Presses are accepted from 12 ticks before the marker to the duration in ticks plus 2.
		// For 320 ms (6.4 ticks), that is tick-12 .. tick+8.4.
		return (estado == Estado.ESPERA || estado == Estado.ABERTA) && ticks >= tick - ANTES
			&& ticks <= tick + (duracaoMs / 50d) + 2.0;
	}

	/** Progresso suavizado do aro: 0 a {@link #ANTES} ticks do marcador, 1 no marcador. */
	public double aro(final double ticks) {
		final double j = Math.max(0, Math.min(1, (ticks - (tick - ANTES)) / (double) ANTES));
		// This smoothstep curve starts and ends with zero slope.
		return j * j * (3 - 2 * j);
	}

	/** Opacidade: entra em 4 ticks a partir do nascimento do aro e sai em 4 ticks até o fim do estado. */
	public double alfa(final double ticks) {
		// Alpha fades in over 4 ticks from the moment the ring appears.
		final double entrada = (ticks - (tick - ANTES)) / 4.0;
		final double fim = switch (estado) {
			// NADA makes alpha always 0.
			case NADA -> Double.NEGATIVE_INFINITY;
			case SOZINHO, ACERTOU -> tick + DEPOIS;
			case ESPERA, ABERTA -> tick + (duracaoMs / 50d) + 4.0;
			// PERDEU stays visible 2 ticks longer than ESPERA or ABERTA.
			case PERDEU -> tick + (duracaoMs / 50d) + 6.0;
		};
		return Math.max(0, Math.min(1, Math.min(entrada, (fim - ticks) / 4.0)));
	}

	/** Brilho da borda após o marcador em {@code ACERTOU} ou {@code SOZINHO}, sumindo em {@link #DEPOIS} ticks. */
	public double borda(final double ticks) {
		if ((estado != Estado.ACERTOU && estado != Estado.SOZINHO) || ticks < tick) return 0;
		final double j = (ticks - tick) / DEPOIS;
		// Brightness ramps up over 2 ticks and then decays quadratically. Twelve ticks after the
		// marker it is 1 * 0.5² = 0.25.
		return j >= 1 ? 0 : Math.min(1, (ticks - tick) / 2.0) * (1 - j) * (1 - j);
	}
}
