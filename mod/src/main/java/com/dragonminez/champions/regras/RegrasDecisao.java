package com.dragonminez.champions.regras;

import java.util.List;
import java.util.Locale;

/**
 * Decisão das Regras de Combate: diz se uma ação é permitida ou devolve a chave de idioma
 * da recusa.
 */
public final class RegrasDecisao {

	/** Prefixo comum das chaves de recusa. */
	public static final String PREFIXO = "regras.recusa.";
	/** Recusa de quem está congelado; vence qualquer regra. */
	public static final String CONGELADO = PREFIXO + "congelado";
	public static final String SUFIXO_LIMITE = ".limite";
	public static final String SUFIXO_BLOQUEADA = ".bloqueada";
	public static final String SUFIXO_TETO = ".teto";

	private RegrasDecisao() {
	}

	public static String chave(Acao acao) {
		return PREFIXO + acao.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Decide se o jogador PODE {@code acao}. {@code null} = pode; uma chave = recusa.
	 * O congelamento vence tudo.
	 *
	 * @param detalhe recurso da ação como id; um prefixo até ':' é descartado.
	 * @param ultimatesUsadas quantas ultimates usou no round em curso - só o eixo POR_ROUND olha.
	 * @param tierForma tier da forma alvo, usado só em {@link Acao#TRANSFORMAR}.
	 */
	public static String decidir(RegrasDeCombate regras, boolean congelado, Acao acao,
								 String detalhe, int ultimatesUsadas, int tierForma) {
		// Order matters here. A null action is allowed even for a frozen player. Freezing is
		// checked before null rules, so a frozen player is refused even without rules.
		if (acao == null) return null;
		if (congelado) return CONGELADO;
		if (regras == null) return null;
		// The id is cleaned here, and bloqueada cleans each list entry the same way. So
		// "pilha:Kaioken/X" matches the entry "kaioken/x".
		String id = idLimpo(detalhe);
		return switch (acao) {
			case ULTIMATE -> ultimate(regras, id, ultimatesUsadas);
			case TECNICA -> bloqueada(regras.tecnicasBloqueadas(), id) ? chave(Acao.TECNICA) : null;
			// SEM_KI refuses with the TECNICA_KI key, while a blocked technique is refused with
			// the plain TECNICA key.
			case TECNICA_KI -> regras.tecnicas() == RegrasDeCombate.Tecnicas.SEM_KI ? chave(Acao.TECNICA_KI)
					: bloqueada(regras.tecnicasBloqueadas(), id) || personalizadaBloqueada(regras, id)
					? chave(Acao.TECNICA) : null;
			case TRANSFORMAR -> forma(regras, tierForma);
			case KAIOKEN -> regras.kaioken() ? null : chave(acao);
			case VOAR -> regras.voo() == RegrasDeCombate.Voo.PROIBIDO ? chave(acao) : null;
			// Only LIVRE allows fast flight. COMBATE allows VOAR but refuses VOO_RAPIDO.
			case VOO_RAPIDO -> regras.voo() == RegrasDeCombate.Voo.LIVRE ? null : chave(acao);
			case TRANSMISSAO -> regras.transmissao() ? null : chave(acao);
			case ZANZOKEN -> regras.zanzoken() ? null : chave(acao);
			case SUPER_DASH -> regras.superDash() ? null : chave(acao);
			case AGARRAO -> regras.agarrao() ? null : chave(acao);
			case FUSAO -> regras.fusao() ? null : chave(acao);
			// Even with consumables allowed, semCura refuses them under the CURA key.
			case CONSUMIVEL -> !regras.consumiveis() ? chave(acao)
					: regras.semCura() ? chave(Acao.CURA) : null;
			case ARMA -> regras.armas() ? null : chave(acao);
			case FURIA -> regras.furia() ? null : chave(acao);
			case CURA -> regras.semCura() ? chave(acao) : null;
			case QUALQUER -> null;
		};
	}

	/**
	 * The checks run in this order: forbidden (or POR_ROUND with a limit of 0), then ".bloqueada",
	 * then ".limite". With ultimatesPorRound 2, usadas 2 gives ".limite" and usadas 1 passes.
	 */
	private static String ultimate(RegrasDeCombate r, String id, int usadas) {
		boolean porRound = r.ultimates() == RegrasDeCombate.Ultimates.POR_ROUND;
		if (r.ultimates() == RegrasDeCombate.Ultimates.PROIBIDAS || (porRound && r.ultimatesPorRound() <= 0)) {
			return chave(Acao.ULTIMATE);
		}
		// As listas de bloqueio de técnica também valem pra ultimate.
		if (bloqueada(r.ultimatesBloqueadas(), id) || bloqueada(r.tecnicasBloqueadas(), id)
				|| personalizadaBloqueada(r, id)) {
			return chave(Acao.ULTIMATE) + SUFIXO_BLOQUEADA;
		}
		if (porRound && usadas >= r.ultimatesPorRound()) {
			return chave(Acao.ULTIMATE) + SUFIXO_LIMITE;
		}
		return null;
	}

	private static String forma(RegrasDeCombate r, int tierMira) {
		if (tierMira <= 0) return null; // forma base: nunca recusada
		return switch (r.formas()) {
			case LIVRES -> null;
			case PROIBIDAS -> chave(Acao.TRANSFORMAR);
			// Example: formaTierMax 3 allows tier 3 and refuses tier 4 with ".teto". ATE with a
			// max of 0 refuses every non-base form.
			case ATE -> tierMira > r.formaTierMax()
					? chave(Acao.TRANSFORMAR) + SUFIXO_TETO : null;
		};
	}

	/** Argumento numérico da mensagem de recusa (limite de ultimates ou teto de forma). */
	public static String argumento(RegrasDeCombate regras, String chave) {
		if (regras == null || chave == null) return "";
		// The number is chosen by key suffix, so a new key should use these suffixes only when it
		// needs the same argument.
		if (chave.endsWith(SUFIXO_LIMITE)) return Integer.toString(regras.ultimatesPorRound());
		if (chave.endsWith(SUFIXO_TETO)) return Integer.toString(regras.formaTierMax());
		return "";
	}

	/** Normaliza o detalhe: minúsculo, sem espaços nas pontas e sem o prefixo até ':'. */
	public static String idLimpo(String s) {
		if (s == null) return "";
		// Only the first ':' is cut, so " Pilha: A:B " becomes "a:b".
		String t = s.trim().toLowerCase(Locale.ROOT);
		int i = t.indexOf(':');
		return i >= 0 ? t.substring(i + 1).trim() : t;
	}

	static boolean personalizadaBloqueada(RegrasDeCombate r, String id) {
		// Listing "#personalizadas" blocks every id outside the predefined catalog. The marker
		// itself never counts as a blocked id.
		if (id == null || id.isEmpty() || id.equals("#personalizadas")) return false;
		if (!bloqueada(r.tecnicasBloqueadas(), "#personalizadas")) return false;
		// O bloqueio de "#personalizadas" não alcança as técnicas predefinidas.
		return !RegrasCatalogo.predefinida(id);
	}

	static boolean bloqueada(List<String> lista, String id) {
		if (id == null || id.isEmpty() || lista == null || lista.isEmpty()) return false;
		for (String s : lista) {
			if (idLimpo(s).equals(id)) return true;
		}
		return false;
	}

}
