package com.dragonminez.champions.bosses.cliente;

/**
 * Regras puras (sem rede/cliente) para os sons do evento:
 *
 * <ol>
 *   <li><b>Zona de mundial</b>: o jogador está dentro do raio (mais {@link #MARGEM}) de um evento
 *       mundial vivo na mesma dimensão.</li>
 *   <li><b>Abismo</b>: a dimensão é {@code dragonminez:fenda}.</li>
 * </ol>
 */
public final class SonsEventoRegras {

	/** Folga (blocos) somada ao raio da zona do mundial. */
	public static final double MARGEM = 32.0;

	/** Dimensão do Abismo. */
	public static final String ABISMO = "dragonminez:fenda";

	/** Fases em que um evento mundial conta como vivo. */
	static final java.util.Set<String> FASES_MUNDIAL =
			java.util.Set.of("pressagio", "queda", "luta", "golpe_conjunto", "rastro");

	/** Forma do pacote de eventos lido da rede. */
	static final class Pacote {
		java.util.List<com.dragonminez.champions.bosses.comum.BossVisao> eventos = new java.util.ArrayList<>();
	}

	private SonsEventoRegras() {}

	/**
	 * Eventos do pacote que contam como mundiais vivos: categoria {@code mundial}, fase em
	 * {@link #FASES_MUNDIAL}, dimensão preenchida e raio positivo. Qualquer falha de leitura dá lista vazia.
	 */
	public static java.util.List<com.dragonminez.champions.bosses.comum.BossVisao> mundiaisVivos(String json) {
		if (json == null || json.isEmpty()) return java.util.List.of();
		try {
			// Any RuntimeException from parsing lands in the catch below and gives an empty list.
			Pacote p = com.dragonminez.champions.bosses.rede.BossesRede.ler(json, Pacote.class);
			if (p == null || p.eventos == null) return java.util.List.of();
			java.util.List<com.dragonminez.champions.bosses.comum.BossVisao> out = new java.util.ArrayList<>();
			for (com.dragonminez.champions.bosses.comum.BossVisao e : p.eventos) {
				// An event with a phase outside FASES_MUNDIAL, an empty dim or raioZona 0 is
				// dropped.
				if (e != null && "mundial".equals(e.categoria)
						&& e.fase != null && FASES_MUNDIAL.contains(e.fase)
						&& e.dim != null && !e.dim.isEmpty()
						&& e.raioZona > 0f) {
					out.add(e);
				}
			}
			return out;
		} catch (RuntimeException ignored) {
			return java.util.List.of();
		}
	}

	/**
	 * O jogador está dentro do disco (raio + folga) de algum mundial, na mesma dimensão?
	 */
	public static boolean emZonaDeMundial(String dimAtual, double x, double z,
	                                      java.util.List<com.dragonminez.champions.bosses.comum.BossVisao> mundiais) {
		if (dimAtual == null || dimAtual.isEmpty() || mundiais == null) return false;
		// NaN or infinite coordinates are never inside a zone.
		if (!Double.isFinite(x) || !Double.isFinite(z)) return false;
		for (com.dragonminez.champions.bosses.comum.BossVisao m : mundiais) {
			if (!dimAtual.equals(m.dim)) continue;
			// Repeats the mundiaisVivos filter, because this method accepts any list.
			if (m.raioZona <= 0f) continue; // sem raio, sem zona
			double r = m.raioZona + MARGEM;
			double dx = x - m.x, dz = z - m.z;
			// Squared distance avoids sqrt, and the edge counts as inside. Only x/z are used, so
			// height is ignored. Example: raioZona 48 gives r 80. dx 60, dz 50 gives 6100 <= 6400,
			// which is inside.
			if (dx * dx + dz * dz <= r * r) return true;
		}
		return false;
	}

	/** A dimensão é o ABISMO? */
	public static boolean abismo(String dim) {
		return ABISMO.equals(dim);
	}

	/**
	 * A troca entre a origem e o destino envolve o evento? Sim se uma das dimensões é o abismo,
	 * ou se uma das posições ({@code [x, z]}) está em zona de mundial.
	 */
	public static boolean trocaDeEvento(String dimAntes, double[] posAntes, String dimDepois, double[] posDepois,
	                                    java.util.List<com.dragonminez.champions.bosses.comum.BossVisao> mundiais) {
		// The abyss check comes first, so positions may be null when either dimension is the
		// abyss.
		if (abismo(dimAntes) || abismo(dimDepois)) return true;
		// An array with fewer than 2 entries counts as outside any zone.
		return (posAntes != null && posAntes.length >= 2 && emZonaDeMundial(dimAntes, posAntes[0], posAntes[1], mundiais))
				|| (posDepois != null && posDepois.length >= 2
						&& emZonaDeMundial(dimDepois, posDepois[0], posDepois[1], mundiais));
	}

	/** O som (com ou sem namespace) é de transição ({@code travessia_*})? */
	public static boolean somDeTransicao(String som) {
		if (som == null) return false;
		// Only text after the first ':' is tested, so "dragonminez:travessia_a" and "travessia_a"
		// both match.
		int i = som.indexOf(':');
		String corpo = i >= 0 ? som.substring(i + 1) : som;
		return corpo.startsWith("travessia_");
	}
}
