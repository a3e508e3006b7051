package com.dragonminez.champions.ranqueada.nucleo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** O que cada combatente leva de uma luta. Recebe o desfecho, devolve um {@link Pagamento};
 *  atualiza so os contadores de semana e de primeira vitoria da conta. */
public final class Premiacao {

	private Premiacao() {}

	/** O que UM combatente leva. {@code tp} sai como string; {@code "0"} quer dizer "nada". */
	public record Pagamento(int louros, String tp, int passeXp, int gloria, int cla, boolean diaria,
		boolean primeiraDoDia, int lourosElo, List<Elo> elosNovos) {

		public boolean vazio() {
			return louros <= 0 && "0".equals(tp) && passeXp <= 0 && gloria <= 0 && cla <= 0
				&& !diaria && lourosElo <= 0;
		}

		public int lourosTotal() {
			return Math.max(0, louros) + Math.max(0, lourosElo);
		}
	}

	/** {@code tpBase} e a base do TP da primeira vitoria do dia; sem ela, vale o {@code tpFixo}. */
	public static Pagamento calcular(RanqRegras regras, ContaRanq ranq, Escada.Desfecho desfecho,
			boolean vitoria, boolean noSaldo, boolean anulada, long dia, long semana,
			BigInteger tpBase, boolean mesmoCla, int tamanhoEquipe) {
		// A null desfecho gives no new ranks.
		List<Elo> zerado = desfecho == null ? List.of() : List.copyOf(desfecho.elosNovos);
		int lourosElo = 0;
		// Rank louros are counted even when the fight is outside the balance or voided.
		for (Elo elo : zerado) lourosElo += regras.lourosPrimeiraVez(elo);

		/* Fora do saldo ou anulada: so os louros dos elos novos. */
		if (!noSaldo || anulada) return new Pagamento(0, "0", 0, 0, 0, false, false, lourosElo, zerado);

		/* Semana nova: zera o contador de louros da semana. */
		if (ranq.semanaLouros != semana) {
			ranq.semanaLouros = semana;
			ranq.lourosSemana = 0;
		}

		int lourosBruto = vitoria ? regras.premios.louros.vitoria : regras.premios.louros.derrota;
		// This clamps to what is left of the weekly cap and never goes negative. Example: cap 100,
		// 95 already given, 10 for a win gives 5.
		int lourosDados = Math.max(0, Math.min(lourosBruto, regras.premios.louros.tetoSemana - ranq.lourosSemana));
		ranq.lourosSemana += lourosDados;

		/* Derrota paga louro e nada mais. */
		if (!vitoria) return new Pagamento(lourosDados, "0", 0, 0, 0, false, false, lourosElo, zerado);

		// A loss returns before this line, so it never uses up the day's first win. A second win
		// on the same day finds the day already marked.
		boolean primeira = ranq.diaPrimeiraVitoria != dia;
		if (primeira) ranq.diaPrimeiraVitoria = dia;

		/* TP e passe so vem na primeira vitoria do dia, que tambem soma gloria extra. */
		String tp = "0";
		int passeXp = 0;
		int gloria = regras.premios.gloria.ativa ? regras.premios.gloria.porVitoria : 0;
		if (primeira) {
			tp = tpPrimeiraVitoria(regras, tpBase);
			passeXp = regras.premios.primeiraVitoria.passeXp;
			if (regras.premios.gloria.ativa) gloria += regras.premios.primeiraVitoria.gloria;
		}
		/* Cla: so para quem tem cla; time do mesmo cla com mais de um membro multiplica. */
		int cla = 0;
		if (regras.premios.cla.ativo && !ranq.cla.isEmpty()) {
			double repique = regras.premios.cla.porVitoria;
			if (mesmoCla && tamanhoEquipe > 1) repique *= regras.premios.cla.timeMesmoCla;
			// Example: 3 per win x 1.5 for a same-clan team = 4.5, which rounds to 5.
			cla = (int) Math.round(repique);
		}
		return new Pagamento(lourosDados, tp, passeXp, gloria, cla, regras.premios.diaria, primeira, lourosElo, zerado);
	}

	/** O TP da primeira vitoria do dia. Com {@code tpMinutos} ligado, base x tpMinutos/60
	 *  (divisao inteira). Desligado, ou sem base, o {@code tpFixo} da config. */
	public static String tpPrimeiraVitoria(RanqRegras regras, BigInteger tpBase) {
		int min = regras.premios.primeiraVitoria.tpMinutos;
		if (min > 0 && tpBase != null && tpBase.signum() > 0) {
			// The division is integer division. Example: base 120 at 30 minutes gives 60; base 7
			// at 10 minutes gives 70/60 = 1.
			BigInteger cs = tpBase.multiply(BigInteger.valueOf(min)).divide(BigInteger.valueOf(60));
			return cs.toString();
		}
		return regras.premios.primeiraVitoria.tpFixo;
	}

	/** A string que o Skript le: {@code tipo:quantidade} separados por {@code ;}. */
	public static String paraSkript(int louros, String tp, int passeXp, List<String> titulos) {
		List<String> itens = new ArrayList<>();
		if (louros > 0) itens.add("louros:" + louros);
		// Only a run of 1 to 60 digits passes, so no ";" or ":" can reach the string. Anything
		// else is left out.
		if (tp != null && !tp.isEmpty() && !"0".equals(tp) && tp.matches("[0-9]{1,60}")) {
			itens.add("tp:" + tp);
		}
		if (passeXp > 0) itens.add("passe:" + passeXp);
		if (titulos != null) {
			for (String titulo : titulos) {
				// Titles are limited to lowercase letters, digits and "_", so they cannot break
				// the separators.
				if (titulo != null && titulo.matches("[a-z0-9_]{1,64}")) itens.add("titulo:" + titulo);
			}
		}
		return String.join(";", itens);
	}

	/** Quantos pontos do cla ainda cabem hoje, nunca menos que 0. */
	public static int cota(RanqRegras regras, int jaHoje, int pedido) {
		// A negative jaHoje counts as 0. Example: daily quota 50, 45 already, 10 asked gives 5. A
		// negative request gives 0.
		int sobra = regras.premios.cla.cotaDia - Math.max(0, jaHoje);
		return Math.max(0, Math.min(pedido, sobra));
	}
}
