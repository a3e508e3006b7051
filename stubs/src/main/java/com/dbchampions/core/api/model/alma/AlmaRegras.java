// Replacement for the core mod's API: the soul rules shared by server and client.
package com.dbchampions.core.api.model.alma;

/**
 * The rules read the balance in use; the server uses its own, a client uses the one the server
 * sent ({@link #usar}). Stars run from 1 to the length of {@code vinculoTetoPorEstrela}.
 */
public final class AlmaRegras {
	public static final long TP_POR_XP = 10L;
	public static final float CONTRA_CUSTO_CARGA = 0.5f;
	public static final int RECARGA_PVP_SEGUNDOS = 90;
	public static final double SUSPIRO_VIDA = 0.2;
	public static final double DUPLA_ALVO_VIDA = 0.3;
	public static final double PVP_TETO_CHAMADO = 0.15;
	public static final double PVP_TETO_CONTRA = 0.1;
	public static final int SUSPIRO_RECARGA_SEGUNDOS = 300;

	private static volatile AlmaBalanco balanco = new AlmaBalanco();

	private AlmaRegras() {
	}

	/** Which copy a dissolve would take, and what it loses. */
	public record Dissolucao(boolean pode, int indice, int estrelasPerdidas, int vinculoPerdido) {
	}

	public static AlmaBalanco balanco() {
		return balanco;
	}

	/** Uses a valid balance from now on; an invalid one is ignored. */
	public static void usar(AlmaBalanco b) {
		if (b != null && b.validar().isEmpty()) balanco = b;
	}

	public static int estrelasMax() {
		return balanco.vinculoTetoPorEstrela.length;
	}

	private static int porEstrela(int estrelas) {
		return Math.max(0, Math.min(estrelasMax(), estrelas) - 1);
	}

	public static int tetoVinculo(int estrelas) {
		return balanco.vinculoTetoPorEstrela[porEstrela(estrelas)];
	}

	public static double fator(int raridade, int estrelas) {
		double[] r = balanco.fatorPorRaridade;
		return r[Math.max(0, Math.min(r.length - 1, raridade))] + porEstrela(estrelas) * balanco.fatorPorEstrela;
	}

	public static double fatorVinculo(int nivel) {
		return 1.0 + Math.max(0, nivel) * balanco.fatorVinculoPorNivel;
	}

	/** The bond counts only up to the ceiling of the current stars. */
	public static int vinculoEfetivo(int estrelas, int vinculo) {
		return Math.max(0, Math.min(vinculo, tetoVinculo(estrelas)));
	}

	public static int recargaSegundos(int estrelas) {
		AlmaBalanco b = balanco;
		return Math.max(1, b.recargaBaseSegundos - porEstrela(estrelas) * b.recargaPorEstrelaSegundos);
	}

	/** Fragments a dissolved soul gives back, by rarity. */
	public static int dissolver(int raridade) {
		return 10 * (Math.max(0, raridade) + 1);
	}

	/** Mastery: all stars and the bond at its ceiling. */
	public static boolean dominio(int estrelas, int vinculo) {
		return estrelas >= estrelasMax() && vinculo >= tetoVinculo(estrelas);
	}

	/** The main copy (index 0) of a group is kept out of dissolving, as the balance says. */
	public static boolean protegeDissolver() {
		return balanco.protegeDissolver;
	}

	/**
	 * The server's balance: ./config/championscore/almas_balanco.json, written with the defaults
	 * when missing; a file that does not validate leaves the balance in use.
	 */
	public static void carregar() {
		java.nio.file.Path f = java.nio.file.Paths.get("config", "championscore", "almas_balanco.json");
		try {
			if (!java.nio.file.Files.isRegularFile(f)) {
				java.nio.file.Files.createDirectories(f.getParent());
				java.nio.file.Files.writeString(f, com.dbchampions.core.server.CoreSaves.GSON.toJson(new AlmaBalanco()));
			}
			usar(com.dbchampions.core.server.CoreSaves.GSON.fromJson(java.nio.file.Files.readString(f), AlmaBalanco.class));
		} catch (java.io.IOException | RuntimeException falha) {
			com.mojang.logging.LogUtils.getLogger().error("[ChampionsCore] {}: {}", f, falha.toString());
		}
	}

	/** Picks the weakest free copy (fewest stars, then least bond); the main one when protected is skipped. */
	public static Dissolucao escolherDissolucao(int[] estrelas, int[] vinculo, boolean[] livre, boolean protegePrincipal) {
		int escolhida = -1;
		for (int i = protegePrincipal ? 1 : 0; i < estrelas.length; i++) {
			if (!livre[i]) continue;
			if (escolhida < 0 || estrelas[i] < estrelas[escolhida]
					|| estrelas[i] == estrelas[escolhida] && vinculo[i] <= vinculo[escolhida]) escolhida = i;
		}
		return escolhida < 0 ? new Dissolucao(false, -1, 0, 0)
				: new Dissolucao(true, escolhida, Math.max(0, estrelas[escolhida] - 1), vinculo[escolhida]);
	}
}
