package com.dragonminez.champions.desafios.comum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Vagas por corrida, reservadas por dono com prazo {@link #VALIDADE}; vagas vencidas somem sozinhas.
 */
public final class DsRajadaVagas {

	/** Duração de uma reserva. */
	public static final long VALIDADE = 400L;

	/**
	 * The deadline is exclusive: a vaga whose ate equals the current time is already expired.
	 */
	private record Vaga(UUID corrida, long ate) {
	}

	/**
	 * One vaga per owner. The plain HashMap has no synchronization, so concurrent use needs
	 * outside locking.
	 */
	private final Map<UUID, Vaga> porDono = new HashMap<>();

	/** Vagas vivas ocupadas na corrida (limpa as vencidas de passada). */
	public int ocupadas(UUID corrida, long agora) {
		if (corrida == null) return 0;
		int n = 0;
		Iterator<Vaga> it = porDono.values().iterator();
		while (it.hasNext()) {
			Vaga v = it.next();
			// Expired vagas are removed for every corrida, not only the one being counted.
			if (v.ate() <= agora) { it.remove(); continue; }
			if (v.corrida().equals(corrida)) n++;
		}
		return n;
	}

	/** Cabe mais uma? maxRajada<=0 = sem teto. */
	public boolean livre(UUID corrida, int maxRajada, long agora) {
		// A null corrida is reported as free even though ocupar rejects it.
		return maxRajada <= 0 || corrida == null || ocupadas(corrida, agora) < maxRajada;
	}

	/** Reserva uma vaga para o dono.
	 * @return false = recusada (corrida ou dono nulos, ou teto estourado). */
	public boolean ocupar(UUID corrida, UUID dono, int maxRajada, long agora) {
		if (corrida == null || dono == null) return false;
		Vaga ja = porDono.get(dono);
		// A live vaga is kept as is, even if it belongs to another corrida or the ceiling is full.
		// Its deadline is not extended.
		if (ja != null && ja.ate() > agora) return true; // o dono já tem vaga viva
		if (!livre(corrida, maxRajada, agora)) return false;
		// Example: reserving at time 1000 holds until 1400. Any expired vaga of this owner is
		// replaced.
		porDono.put(dono, new Vaga(corrida, agora + VALIDADE));
		return true;
	}

	/** Devolve a vaga do dono. Faltando, não faz nada. */
	public void liberar(UUID dono) {
		if (dono != null) porDono.remove(dono);
	}

	/** Joga fora as vagas de uma corrida inteira. */
	public void encerrar(UUID corrida) {
		if (corrida != null) porDono.values().removeIf(v -> v.corrida().equals(corrida));
	}

	public int total() {
		return porDono.size();
	}

	public void limpar() {
		porDono.clear();
	}
}
