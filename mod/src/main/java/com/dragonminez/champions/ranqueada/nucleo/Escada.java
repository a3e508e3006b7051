package com.dragonminez.champions.ranqueada.nucleo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * As contas da ranqueada. Nao le relogio nem grava nada: recebe a ficha, altera e devolve o
 * desfecho dizendo o que mudou.
 */
public final class Escada {

	private Escada() {}

	/** Uma parcela do delta de PDL da partida. */
	public record Parcela(String tipo, int valor) {}

	/**
	 * Tudo que o calculo precisa saber sobre a partida, ja resolvido.
	 */
	public record Contexto(boolean venceu, double notaOponente, int sequenciaOponente,
						   boolean distante, boolean semValor, boolean ausente, boolean porWo,
						   boolean parado, long agora, List<String> oponentes,
						   String oponenteNome, int oponenteDegrau, boolean oponenteCelestial,
						   String formato, String motivo, long partida) {

		public Contexto {
			// A null list becomes empty and the rest is copied, so later changes by the caller do
			// not reach it.
			oponentes = oponentes == null ? List.of() : List.copyOf(oponentes);
			oponenteNome = oponenteNome == null ? "" : oponenteNome;
			formato = formato == null ? "1v1" : formato;
			motivo = motivo == null ? "" : motivo;
		}
	}

	/** O que a partida fez. E o que entra no historico. */
	public static final class Desfecho {
		public int degrauAntes, pdlAntes, degrauDepois, pdlDepois;
		public boolean celestialAntes;
		public double notaAntes, notaDepois;

		public final List<Parcela> parcelas = new ArrayList<>();
		public final List<String> eventos = new ArrayList<>();

		public boolean subiuElo() {
			return eventos.contains("subiu_elo");
		}

		/** soma das parcelas, o delta de PDL aplicado. */
		public int total;

		/** false quando o mesmo par nao vale nada e o placar nao andou. Nota nao perde, nao ganha. */
		public boolean contou;

		public boolean provaAtiva;
		public int provaV, provaD;
		public boolean colocado;
		public int colocacao;
		public int sequencia;
		public boolean zebra, quebra, rival;

		/** Elos pagos a primeira vez nessa partida. So preenche depois da colocacao. */
		public final List<Elo> elosNovos = new ArrayList<>();
	}

	/** nota esperada de uma posicao na escada. */
	public static double notaEsperada(RanqRegras cfg, int degrau, int pdl) {
		// With base 1000, step 100 and 100 PDL per division, degree 5 with 50 PDL expects 1550.
		return cfg.nota.base + (degrau + (double) pdl / cfg.pdl.porDivisao) * cfg.nota.passo;
	}

	/** corrige o quanto o jogador ja anda acima ou abaixo do nivel dele. */
	public static int ajuste(RanqRegras cfg, ContaRanq.EstadoFila c) {
		// Positive when the rating runs ahead of the ladder position. With a gap of 150 and a
		// divisor of 50 this gives 3, clamped to plus or minus ajusteMax.
		int diff = (int) Math.round((c.nota - notaEsperada(cfg, c.degrau, c.pdl)) / cfg.pdl.ajusteDivisor);
		return Math.max(-cfg.pdl.ajusteMax, Math.min(cfg.pdl.ajusteMax, diff));
	}

	/** chance de VENCER dada a diferenca de rating (formula da escala de ELO). */
	public static double esperado(double minha, double oponente) {
		// An opponent rated 400 above gives 1/(1+10), about 0.09.
		return 1.0 / (1.0 + Math.pow(10.0, (oponente - minha) / 400.0));
	}

	/** K efetivo, mais generoso pra quem ainda nao tem colocacao. */
	public static int k(RanqRegras cfg, ContaRanq.EstadoFila c) {
		// Only an account that is placed and past the novice match count uses the normal K.
		return c.partidasConta >= cfg.nota.partidasNovato && c.colocado ? cfg.nota.k : cfg.nota.kNovato;
	}

	/** converte nota crua em (degrau, pdl). */
	public static int[] posicaoDaNota(RanqRegras cfg, double nota, int teto) {
		double bruto = (nota - cfg.nota.base) / cfg.nota.passo;
		if (!Double.isFinite(bruto) || bruto < 0) {
			return new int[]{0, 0};
		}
		// A rating at or beyond the cap lands on teto with 0 PDL. NaN, infinity or a rating below
		// base gives 0/0.
		if (bruto >= teto) {
			return new int[]{teto, 0};
		}
		int degrau = (int) Math.floor(bruto);
		int pdl = (int) Math.round((bruto - degrau) * cfg.pdl.porDivisao);
		// Rounding can reach porDivisao (4.996 with 100 rounds to 100), so PDL is clamped to 99.
		return new int[]{degrau, Math.max(0, Math.min(cfg.pdl.porDivisao - 1, pdl))};
	}

	/**
	 * Aplica uma partida concluida. Devolve o desfecho completo.
	 */
	public static Desfecho aplicar(RanqRegras cfg, ContaRanq.EstadoFila c, Contexto x, int teto) {
		Desfecho d = new Desfecho();
		d.degrauAntes = c.degrau;
		d.pdlAntes = c.pdl;

		d.celestialAntes = c.celestial;
		d.notaAntes = c.nota;
		registrarEncontros(cfg, c, x);

		// O mesmo par num espaco curto conta menos, ate zero.
		double ponderacao = x.semValor() ? Math.max(0d, Math.min(1d, cfg.antiAbuso.mesmoParFator)) : 1d;

		// When the same pair is worth nothing, only the encounter list, the history line and the
		// snapshot change. The rating, match counters, streak and scoreboard stay as they were,
		// and total stays 0.
		if (x.semValor() && ponderacao <= 0d) {
			d.parcelas.add(new Parcela("mesmo_par", 0));
			fechar(cfg, c, x, d, false);
			return d;
		}

		d.contou = true;
		int ganhoBase = baseVitoria(cfg, c);
		int perdaBase = baseDerrota(cfg, c);

		boolean conta = !x.ausente() && !x.porWo() && !x.parado();
		if (conta) {
			double esperado = esperado(c.nota, x.notaOponente());
			// With K 32, an even match (expected 0.5) and a win, the rating goes up by 16. A
			// same-pair weighting of 0.5 halves that to 8.
			c.nota += k(cfg, c) * ponderacao * ((x.venceu() ? 1.0 : 0.0) - esperado);
		}
		// This counts toward leaving the novice K even when the rating did not move (absent,
		// walkover or idle).
		c.partidasConta++;

		c.partidas++;
		c.partidasMs.add(x.agora());
		c.ultimaPartidaMs = x.agora();
		if (x.venceu()) {
			c.vitorias++;
		} else {
			c.derrotas++;
		}

		// A walkover or idle win neither extends nor breaks the streak. Only a loss resets it.
		boolean limpa = x.venceu() && !x.porWo() && !x.parado();
		if (limpa) {
			c.sequencia++;
		} else if (!x.venceu()) {
			c.sequencia = 0;
		}
		c.maiorSequencia = Math.max(c.maiorSequencia, c.sequencia);
		c.reserva = Math.min(cfg.decaimento.reservaMax, c.reserva + 1);

		// During placement no PDL moves and total stays 0. The position comes from the rating
		// alone, and only on the last placement match.
		if (!c.colocado) {
			c.colocacao++;
			d.parcelas.add(new Parcela("colocacao", 0));
			d.eventos.add("colocacao");
			if (c.colocacao >= cfg.temporada.colocacaoPartidas) {
				c.colocado = true;
				c.colocadoEm = x.agora();
				int[] pos = posicaoDaNota(cfg, c.nota, cfg.tetoColocacao(teto));
				c.degrau = pos[0];
				c.pdl = pos[1];
				d.eventos.add("colocado");
				marcarAlcance(c, d);
			}
			fechar(cfg, c, x, d, true);
			return d;
		}

		int delta = 0;
		if (x.venceu()) {
			if (x.parado()) {
				d.parcelas.add(new Parcela("afk", 0));
			} else if (x.porWo()) {
				int wo = cfg.antiAbuso.woVencedorPdl ? ganhoBase : 0;
				d.parcelas.add(new Parcela("vitoria", wo));
				delta = wo;
			} else {
				d.parcelas.add(new Parcela("vitoria", ganhoBase));
				delta = ganhoBase;

				int bonus = cfg.bonusSequencia(c.sequencia);
				if (bonus > 0) {
					d.parcelas.add(new Parcela("sequencia", bonus));
					delta += bonus;
				}
				if (x.sequenciaOponente() >= cfg.pdl.quebraMinimo && cfg.pdl.quebraSequencia > 0) {
					d.parcelas.add(new Parcela("quebra", cfg.pdl.quebraSequencia));
					delta += cfg.pdl.quebraSequencia;
					d.quebra = true;
					c.quebras++;
					d.eventos.add("quebra");
				}
				// a zebra mede a nota de antes do K mexer nela nessa partida.
				if (x.notaOponente() - d.notaAntes >= cfg.pdl.zebraNota && cfg.pdl.zebra > 0) {
					d.parcelas.add(new Parcela("zebra", cfg.pdl.zebra));
					delta += cfg.pdl.zebra;
					d.zebra = true;
					c.zebras++;
					d.eventos.add("zebra");
				}
			}
		} else {
			d.parcelas.add(new Parcela("derrota", -perdaBase));
			delta = -perdaBase;
			if (x.ausente() && cfg.antiAbuso.woPdl > 0) {
				d.parcelas.add(new Parcela("wo", -cfg.antiAbuso.woPdl));
				delta -= cfg.antiAbuso.woPdl;
			}
		}

		// Distance scales first, and the same-pair factor then scales that result, with each step
		// rounded. Each parcel records the difference, so the parcels still add up to total. For
		// example, 20 with factor 0.5 becomes 10 and adds a "distante" parcel of -10.
		if (x.distante() && delta != 0) {
			int menor = (int) Math.round(delta * cfg.fila.fatorDistante);
			d.parcelas.add(new Parcela("distante", menor - delta));
			delta = menor;
		}
		// o mesmo par encolhe tambem o delta de PDL, alem da nota.
		if (x.semValor() && delta != 0 && ponderacao < 1d) {
			int menor = (int) Math.round(delta * ponderacao);
			d.parcelas.add(new Parcela("mesmo_par", menor - delta));
			delta = menor;
		}

		if (limpa && c.sequencia > 1) {
			d.eventos.add("sequencia");
		}
		d.total = delta;
		mover(cfg, c, delta, x.venceu(), d);
		marcarAlcance(c, d);
		fechar(cfg, c, x, d, true);
		return d;
	}

	static int baseVitoria(RanqRegras cfg, ContaRanq.EstadoFila c) {
		return Math.max(cfg.pdl.vitoriaMin, Math.min(cfg.pdl.vitoriaMax, cfg.pdl.vitoria + ajuste(cfg, c)));
	}

	static int baseDerrota(RanqRegras cfg, ContaRanq.EstadoFila c) {
		// The adjustment is subtracted, so a player ahead of their position loses less on a
		// defeat.
		return Math.max(cfg.pdl.derrotaMin, Math.min(cfg.pdl.derrotaMax, cfg.pdl.derrota - ajuste(cfg, c)));
	}

	/**
	 * Move a posicao na escada. Na divisao 1 de um elo abaixo do ASTRAL, a subida passa pela prova.
	 */
	static void mover(RanqRegras cfg, ContaRanq.EstadoFila c, int delta, boolean venceu, Desfecho d) {
		int por = cfg.pdl.porDivisao;
		boolean venceuProva = false;

		// While the trial is on, delta is ignored and PDL stays pinned at porDivisao. With
		// provaPartidas 5 and provaVitorias 3, the third win passes and the third loss fails.
		if (c.provaAtiva) {
			if (venceu) {
				c.provaV++;
			} else {
				c.provaD++;
			}
			d.eventos.add("prova_passo");
			d.parcelas.add(new Parcela("prova", 0));

			int ganhar = cfg.pdl.provaVitorias;
			int perder = cfg.pdl.provaPartidas - cfg.pdl.provaVitorias;
			if (c.provaV >= ganhar) {
				c.provaAtiva = false;
				// Degree 29 is the top of the ladder.
				c.degrau = Math.min(29, c.degrau + 1);
				c.pdl = 0;
				c.protecao = cfg.pdl.protecaoPartidas;
				venceuProva = true;
				d.eventos.add("prova_venceu");
				d.eventos.add("subiu_elo");
			} else if (c.provaD > perder) {
				c.provaAtiva = false;
				c.pdl = cfg.pdl.provaVoltaPdl;
				d.eventos.add("prova_perdeu");
			} else {
				c.pdl = por;
			}
			d.provaV = c.provaV;
			d.provaD = c.provaD;
		} else if (delta >= 0) {
			c.pdl += delta;
			// A large delta can climb several divisions in one call. At degree 29 the leftover PDL
			// may stay at porDivisao or above.
			while (c.degrau < 29 && c.pdl >= por) {
				// na divisao 1 de um elo abaixo do ASTRAL nao sobe direto: entra na prova.
				boolean entraNaProva = Elo.divisaoDoDegrau(c.degrau) == 1
						&& Elo.doDegrau(c.degrau).ordinal() < Elo.ASTRAL.ordinal();
				if (entraNaProva) {
					c.pdl = por;
					c.provaAtiva = true;
					c.provaV = 0;
					c.provaD = 0;
					d.eventos.add("prova_inicio");
					break;
				}
				Elo antes = Elo.doDegrau(c.degrau);
				c.degrau++;
				c.pdl -= por;
				d.eventos.add(Elo.doDegrau(c.degrau) != antes ? "subiu_elo" : "subiu_divisao");
			}
		} else if (c.pdl > 0) {
			c.pdl = Math.max(0, c.pdl + delta);
		} else if (c.degrau == 0) {
			c.pdl = 0;
		} else if (c.protecao > 0) {
			d.eventos.add("protegido");
			d.parcelas.add(new Parcela("protecao", 0));
		} else {
			Elo antes = Elo.doDegrau(c.degrau);
			c.degrau--;
			c.pdl = cfg.pdl.quedaPdl;
			c.celestial = false;
			d.eventos.add(Elo.doDegrau(c.degrau) != antes ? "caiu_elo" : "caiu_divisao");
		}
		// a protecao recem ganha na prova nao gasta na mesma partida.
		if (!venceuProva && c.protecao > 0) {
			c.protecao--;
		}
		d.provaAtiva = c.provaAtiva;
	}

	/**
	 * Andar PDL e subir degrau por dentro. Usado onde nao existe partida de verdade. Nao entra
	 * na prova e nao protege.
	 */
	public static void andarPdl(RanqRegras cfg, ContaRanq.EstadoFila c, int ganho, int temporadaDeDegrau) {
		int por = cfg.pdl.porDivisao;
		if (ganho >= 0) {
			c.pdl += ganho;
			while (c.degrau < 29 && c.pdl >= por) {
				boolean entraNaProva = Elo.divisaoDoDegrau(c.degrau) == 1
						&& Elo.doDegrau(c.degrau).ordinal() < Elo.ASTRAL.ordinal();
				if (entraNaProva) {
					// Without a real match there is no trial, so PDL stops one point short of it.
					c.pdl = Math.min(c.pdl, por - 1);
					break;
				}
				c.degrau++;
				c.pdl -= por;
			}
			return;
		}
		// desce no mesmo eixo do andar, sem passar do piso: tirou 33 num degrau 7_80, sobraram 47.
		// Protecao nao segura essa queda.
		c.provaAtiva = false;
		c.pdl += ganho;
		// Each borrowed division adds porDivisao back. The floor is the higher of 0 and
		// temporadaDeDegrau, and a degree already below that floor is left where it is.
		while (c.pdl < 0) {
			int piso = Math.max(0, temporadaDeDegrau);
			if (c.degrau <= piso) {
				c.degrau = Math.min(c.degrau, piso);
				c.pdl = 0;
				break;
			}
			c.degrau--;
			c.pdl += por;
		}
		// Only degree 29 keeps the celestial flag.
		if (c.degrau < 29) {
			c.celestial = false;
		}
	}

	/**
	 * Takes fugaPdl from the PDL and never drops a degree. Returns the change, zero or negative:
	 * with PDL 10 and fugaPdl 15 it leaves 0 and returns -10.
	 */
	public static int fuga(RanqRegras cfg, ContaRanq.EstadoFila c) {
		if (!c.colocado || c.provaAtiva || cfg.antiAbuso.fugaPdl <= 0) {
			return 0;
		}
		int antes = c.pdl;
		c.pdl = Math.max(0, c.pdl - cfg.antiAbuso.fugaPdl);
		return c.pdl - antes;
	}

	/**
	 * Alcance so sobe: marca como pagos os elos ate o do maior degrau ja alcancado.
	 */
	static void marcarAlcance(ContaRanq.EstadoFila c, Desfecho d) {
		if (!c.colocado) {
			return;
		}
		c.maiorDegrau = Math.max(c.maiorDegrau, c.degrau);
		Elo alcance = Elo.doDegrau(c.maiorDegrau);

		// um salto de varios elos paga todos os do caminho, em ordem.
		for (Elo elo : Elo.values()) {
			// This stops instead of skipping, so no elo ordered after CELESTIAL is marked here
			// either.
			if (elo.ordinal() > alcance.ordinal() || elo == Elo.CELESTIAL) {
				break;
			}
			// One bit per ordinal in an int. Ordinals of 32 and above would wrap onto low bits.
			int bit = 1 << elo.ordinal();
			if ((c.elosPagos & bit) == 0) {
				c.elosPagos |= bit;
				d.elosNovos.add(elo);
			}
		}
		// A first-time BRONZE by itself does not raise elo_novo.
		if (!d.elosNovos.isEmpty() && d.elosNovos.get(d.elosNovos.size() - 1).ordinal() > Elo.BRONZE.ordinal()) {
			d.eventos.add("elo_novo");
		}
	}

	/**
	 * CELESTIAL fica fora de marcarAlcance. Devolve false se ja estava pago.
	 */
	public static boolean marcarCelestial(ContaRanq.EstadoFila c) {
		c.celestialAlcancado = true;
		int bit = 1 << Elo.CELESTIAL.ordinal();
		if ((c.elosPagos & bit) != 0) {
			return false;
		}
		c.elosPagos |= bit;
		return true;
	}

	private static void registrarEncontros(RanqRegras cfg, ContaRanq.EstadoFila c, Contexto x) {
		// a janela nunca e menor que um dia, mesmo com a config zerada.
		long passado = Math.min(
				x.agora() - Math.max(1, cfg.celestial.oponentesDias) * 86_400_000L,
				x.agora() - 86_400_000L);

		Iterator<ContaRanq.Encontro> e = c.encontros.iterator();
		while (e.hasNext()) {
			// Pruning happens before the current opponents are added, so they always stay.
			if (e.next().t < passado) {
				e.remove();
			}
		}

		// so guarda as partidas dos ultimos 14 dias.
		Iterator<Long> p = c.partidasMs.iterator();
		while (p.hasNext()) {
			Long t = p.next();
			if (t == null || t < x.agora() - 14L * 86_400_000L) {
				p.remove();
			}
		}

		for (String oponente : x.oponentes()) {
			if (oponente != null && !oponente.isEmpty()) {
				c.encontros.add(new ContaRanq.Encontro(oponente, x.agora()));
			}
		}

		// teto bruto, pra lista nao crescer sem limite.
		while (c.encontros.size() > 400) {
			// This drops from the head, the oldest when entries are appended in time order.
			c.encontros.remove(0);
		}
	}

	private static void fechar(RanqRegras cfg, ContaRanq.EstadoFila c, Contexto x,
							   Desfecho d, boolean contou) {
		boolean rival = false;
		if (contou) {
			// so partida que contou entra no placar.
			for (String oponente : x.oponentes()) {
				if (oponente == null || oponente.isEmpty()) {
					continue;
				}
				// Layout is wins, losses, then the time of the last match in ms.
				long[] placar = c.confrontos.computeIfAbsent(oponente, nome -> new long[3]);
				if (x.venceu()) {
					placar[0]++;
				} else {
					placar[1]++;
				}
				placar[2] = x.agora();
				if (rival(placar)) {
					rival = true;
				}
			}
		}

		// o mapa nao cresce sem limite: sai o confronto mais antigo.
		while (c.confrontos.size() > 64) {
			String ranco = null;
			long ramenor = Long.MAX_VALUE;
			for (Map.Entry<String, long[]> e : c.confrontos.entrySet()) {
				if (e.getValue()[2] < ramenor) {
					ramenor = e.getValue()[2];
					ranco = e.getKey();
				}
			}
			if (ranco == null) {
				break;
			}
			c.confrontos.remove(ranco);
		}

		d.rival = rival;
		d.degrauDepois = c.degrau;
		d.pdlDepois = c.pdl;
		d.notaDepois = c.nota;
		d.colocado = c.colocado;
		d.colocacao = c.colocacao;
		d.sequencia = c.sequencia;
		d.provaAtiva = c.provaAtiva;
		d.provaV = c.provaV;
		d.provaD = c.provaD;

		ContaRanq.Linha linha = new ContaRanq.Linha();
		linha.t = x.agora();
		linha.partida = x.partida();
		linha.r = x.venceu() ? "v" : "d";
		linha.delta = d.total;
		linha.parcelas = parcelasTexto(d.parcelas);
		linha.oponente = x.oponenteNome();
		linha.oponenteUuid = x.oponentes().isEmpty() ? "" : x.oponentes().get(0);
		linha.oponenteDegrau = x.oponenteDegrau();
		linha.oponenteCelestial = x.oponenteCelestial();
		linha.rival = rival;
		linha.zebra = d.zebra;
		linha.formato = x.formato();
		linha.motivo = x.motivo();
		linha.degrauDepois = c.degrau;
		linha.pdlDepois = c.pdl;
		// Newest first, and only the last 10 are kept.
		c.historico.add(0, linha);
		while (c.historico.size() > 10) {
			c.historico.remove(c.historico.size() - 1);
		}
	}

	/** rival: pelo menos 3 confrontos e placar com diferenca de no maximo 1. */
	public static boolean rival(long[] placar) {
		// A 2-1 score is a rivalry, 3-1 is not, and 2-0 has too few matches.
		return placar != null && placar[0] + placar[1] >= 3 && Math.abs(placar[0] - placar[1]) <= 1;
	}

	public static String parcelasTexto(List<Parcela> parcelas) {
		StringBuilder s = new StringBuilder();
		for (Parcela p : parcelas) {
			if (s.length() > 0) {
				s.append(',');
			}
			s.append(p.tipo()).append(':').append(p.valor());
		}
		return s.toString();
	}

}
