/*
 * Remembers the last level and the last environment id seen for each player, and emits nivel.mudou
 * or ambiente.mudou only when the new value differs. Both maps are keyed by player UUID and are
 * cleared per player by esquecer and entirely by limpar. Values are recorded only while
 * Avisos.ouvindo returns true for the type, so each comparison is made against the last value
 * recorded while listening.
 */
package com.dragonminez.champions.avisos;

import com.dragonminez.common.stats.StatsData;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class AvisosGanchos {

	public static final String NIVEL = "nivel.mudou";
	public static final String AMBIENTE = "ambiente.mudou";

	private static final Map<UUID, Long> NIVEL_VISTO = new ConcurrentHashMap<>();

	private static final Map<UUID, String> AMBIENTE_VISTO = new ConcurrentHashMap<>();

	private AvisosGanchos() {
	}

	public static void nivel(ServerPlayer jogador, StatsData statsData) {
		if (jogador == null || statsData == null) return;
		if (!Avisos.ouvindo(NIVEL)) return;
		try {
			long nivel = statsData.getLevelLong();
			// put stores the new level and returns the previous one in a single call.
			Long anterior = NIVEL_VISTO.put(jogador.m_20148_(), nivel);
			// The first sighting only records a baseline. The comparison unboxes anterior, so
			// equal levels match by value.
			if (anterior == null || anterior == nivel) return;
			Avisos.emitir(NIVEL, jogador.m_20149_(), jogador.m_36316_().getName(),
					"de", anterior, "para", nivel);
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	public static void ambiente(ServerPlayer jogador, String idAmbiente, float intensidade) {
		if (jogador == null) return;
		if (!Avisos.ouvindo(AMBIENTE)) return;
		try {
			String agora = idAmbiente == null ? "" : idAmbiente;
			String antes = AMBIENTE_VISTO.put(jogador.m_20148_(), agora);
			// For a new player, a first id of "" is stored silently, while a first id of "x" emits
			// a notice with de "".
			boolean mudou = antes == null ? !agora.isEmpty() : !antes.equals(agora);
			if (!mudou) return;
			// Locale.ROOT keeps '.' as the decimal separator, so an intensity of 0.5f is sent as
			// "0.50".
			Avisos.emitir(AMBIENTE, jogador.m_20149_(), jogador.m_36316_().getName(),
					"de", antes == null ? "" : antes, "para", agora,
					"base", base(agora),
					"intensidade", String.format(Locale.ROOT, "%.2f", intensidade));
		} catch (RuntimeException | LinkageError ignorada) {
		}
	}

	// Cuts the id at the first ':' or '@', whichever comes first.
	static String base(String idAmbiente) {
		if (idAmbiente == null) return "";
		int doisPontos = idAmbiente.indexOf(':');
		int arroba = idAmbiente.indexOf('@');
		// For "a@b:c", doisPontos is 3 and arroba is 1, so corte is 1 and the result is "a". With
		// neither character present, corte is -1 and the whole id is returned.
		int corte = doisPontos < 0 ? arroba : (arroba < 0 ? doisPontos : Math.min(doisPontos, arroba));
		return corte < 0 ? idAmbiente : idAmbiente.substring(0, corte);
	}

	public static void esquecer(UUID jogador) {
		if (jogador == null) return;
		NIVEL_VISTO.remove(jogador);
		AMBIENTE_VISTO.remove(jogador);
	}

	public static void limpar() {
		NIVEL_VISTO.clear();
		AMBIENTE_VISTO.clear();
	}
}
