package com.dragonminez.champions.divino.visual.logica;

import java.util.Locale;
import java.util.function.ToIntFunction;

/** O estado do círculo do Dom, resolvido uma vez por leitura. */
public record PainelDom(Modo modo, float recarga, String tecla) {
	public enum Modo {OCULTO, TRAVADO, RECARGA, SEM_RECURSO, PRONTO, ATIVO}

	public static PainelDom de(PainelLeitura l, PainelVista vista, boolean cenaFechada,
							   boolean menuAberto, float progressoRecarga, String tecla) {
		// The checks run in priority order: hidden, then locked, active, recharging, and finally
		// ready or no resource.
		if (cenaFechada || menuAberto) return new PainelDom(Modo.OCULTO, 0f, "");
		if (l.kit() < 1) return new PainelDom(Modo.TRAVADO, 0f, "");
		if (vista.domAtivo()) return new PainelDom(Modo.ATIVO, 1f, tecla);
		if (l.domFaltaMs() > 0) {
			return new PainelDom(Modo.RECARGA, Math.max(0f, Math.min(1f, progressoRecarga)), tecla);
		}
		// Reached only when no recharge time remains.
		return new PainelDom(vista.domPode() ? Modo.PRONTO : Modo.SEM_RECURSO, 1f, tecla);
	}

	public boolean pronto() {
		return modo == Modo.PRONTO;
	}

	/** Nome reduzido até caber em {@code aparar}, na cadeia: nome inteiro →
	 * iniciais de palavra (palavras só de dígitos entram inteiras) →
	 * 1–2 caracteres → único caractere → {@code ?}. */
	public static String abreviar(String nome, ToIntFunction<String> larguraTexto, int aparar) {
		String limpo = nome == null ? "" : nome.trim().toUpperCase(Locale.ROOT);
		if (limpo.isEmpty()) return "?";
		if (cabe(limpo, larguraTexto, aparar)) return limpo;

		StringBuilder iniciais = new StringBuilder();
		// Whitespace, +, _, . and - separate words. For example, "SUPER SAIYAN 2" becomes "SS2".
		for (String palavra : limpo.split("[\\s+_.-]+")) {
			if (!palavra.isEmpty()) {
				boolean soNumero = palavra.chars().allMatch(Character::isDigit);
				iniciais.append(soNumero ? palavra : palavra.substring(0, palavra.offsetByCodePoints(0, 1)));
			}
		}
		String iniciaisTxt = iniciais.toString();
		// A single initial is not accepted here; it falls through to the shorter forms.
		if (iniciaisTxt.length() >= 2 && cabe(iniciaisTxt, larguraTexto, aparar)) return iniciaisTxt;

		String juntaNome = limpo.replaceAll("[\\s+_.-]+", "");
		if (juntaNome.isEmpty()) return "?";
		int pontos = juntaNome.codePointCount(0, juntaNome.length());
		// Up to two code points, measured with offsetByCodePoints so surrogate pairs stay whole.
		String curto = juntaNome.substring(0, juntaNome.offsetByCodePoints(0, Math.min(2, pontos)));
		if (cabe(curto, larguraTexto, aparar)) return curto;

		String unica = juntaNome.substring(0, juntaNome.offsetByCodePoints(0, 1));
		return cabe(unica, larguraTexto, aparar) ? unica : "?";
	}

	/** Cabe pela largura medida, ou, com até 3 caracteres, pela largura apertada. */
	static boolean cabe(String rotulo, ToIntFunction<String> larguraTexto, int aparar) {
		// The measured width less 1 must fit in aparar.
		if (larguraTexto.applyAsInt(rotulo) - 1 <= aparar) return true;
		// The tight width is tried only for labels of up to 3 code points.
		if (rotulo.codePointCount(0, rotulo.length()) <= 3) {
			return apertada(rotulo, larguraTexto) <= aparar;
		}
		return false;
	}

	/** Soma, por caractere, da largura medida menos 1 (no mínimo 1 por caractere). */
	public static int apertada(String rotulo, ToIntFunction<String> larguraTexto) {
		int total = 0;
		for (int i = 0; i < rotulo.length(); ) {
			int prox = rotulo.offsetByCodePoints(i, 1);
			// For example, "AB" with each letter 6 wide gives 5 + 5 = 10.
			total += Math.max(1, larguraTexto.applyAsInt(rotulo.substring(i, prox)) - 1);
			i = prox;
		}
		return total;
	}
}
