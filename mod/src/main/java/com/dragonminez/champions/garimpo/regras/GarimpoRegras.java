/*
 * Static rule helpers with no shared state, apart from the mutable Captura object and the
 * caller-owned holder that reduzido updates. Some build on others: boloKatchin reserves fixed
 * shares and passes the remainder to dividir, Captura.passo takes its rate from velocidadeCaptura,
 * and raioGolpe delegates to raioEsfera after an inside-sphere check. faseEm and fimDaFase read
 * the same Tempos boundaries.
 */
package com.dragonminez.champions.garimpo.regras;

import com.dragonminez.champions.garimpo.comum.GarimpoFase;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GarimpoRegras {
	public static final double KATCHIN_DENTRO = 0.6;
	public static final double KATCHIN_FORA = 1.12;

	private GarimpoRegras() {}

	public record Faixa(String id, int ordem, int maestriaMin, int maestriaMax, long dmzMin, long dmzMax, boolean usarMaior) {}

	/**
	 * Finds the highest-ordem band containing maestria and, separately, the highest-ordem band
	 * containing dmz. The dmz band wins only in two cases: no maestria band matched and the dmz
	 * band has usarMaior set, or the maestria band has usarMaior set and the dmz band has a higher
	 * ordem. With A (ordem 1, usarMaior) matching maestria and B (ordem 2) matching dmz, B's id is
	 * returned.
	 */
	public static String nivelDe(int maestria, long dmz, List<Faixa> faixas) {
		// A non-positive maestria yields an empty id even when dmz would match a band.
		if (maestria <= 0 || faixas == null || faixas.isEmpty()) return "";
		Faixa porMaestria = null;
		Faixa porDmz = null;
		for (Faixa f : faixas) {
			if (maestria >= f.maestriaMin && maestria <= f.maestriaMax && (porMaestria == null || f.ordem > porMaestria.ordem)) porMaestria = f;
			if (dmz >= f.dmzMin && dmz <= f.dmzMax && (porDmz == null || f.ordem > porDmz.ordem)) porDmz = f;
		}
		Faixa escolhida = porMaestria;
		if (porDmz != null) {
			if (escolhida == null ? porDmz.usarMaior : escolhida.usarMaior && porDmz.ordem > escolhida.ordem) escolhida = porDmz;
		}
		return escolhida == null ? "" : escolhida.id;
	}

	/**
	 * Returns how much of pedido still fits under cap, counting a negative acimaDeCasa as zero;
	 * acimaDeCasa 7, cap 10 and pedido 5 give 3.
	 */
	public static int cabeNoTeto(int acimaDeCasa, int cap, int pedido) {
		if (pedido <= 0) return 0;
		if (cap <= 0) return 0;
		return Math.max(0, Math.min(pedido, cap - Math.max(0, acimaDeCasa)));
	}

	/**
	 * Has no separate capacity guard; a non-positive capacidade still gives 0 through the outer
	 * max.
	 */
	public static int cabeNaCarga(int carga, int capacidade, int quer) {
		if (quer <= 0) return 0;
		return Math.max(0, Math.min(quer, capacidade - Math.max(0, carga)));
	}

	/**
	 * Rounds each loss half up, never removing more than the entry holds; 5 at rate 0.3 gives 1.5,
	 * which rounds to 2.
	 */
	public static int[] perdaAoCair(int[] acima, double rouboMorte) {
		int[] resultado = new int[acima.length];
		double x = Math.max(0, Math.min(1, rouboMorte));
		for (int i = 0; i < acima.length; i++) {
			int removido = (int) Math.floor(acima[i] * x + 0.5);
			resultado[i] = Math.min(acima[i], removido);
		}
		return resultado;
	}

	/**
	 * Floors instead, so 5 at 0.3 gives 1.
	 */
	public static int[] recuperavel(int[] acima, double comeback) {
		int[] resultado = new int[acima.length];
		double f = Math.max(0, Math.min(1, comeback));
		for (int i = 0; i < acima.length; i++) resultado[i] = (int) Math.floor(acima[i] * f);
		return resultado;
	}

	/**
	 * Counts past the end reuse the last factor and negative counts use the first; the chosen
	 * factor is clamped to [0, 1].
	 */
	public static double fatorMesmoAlvo(int repeticoes, double[] fatores) {
		if (fatores == null || fatores.length == 0) return 1.0;
		int i = Math.max(0, Math.min(repeticoes, fatores.length - 1));
		return Math.max(0.0, Math.min(1.0, fatores[i]));
	}

	/**
	 * True from fechamento through fechamento + janelaMs inclusive; a non-positive fechamento
	 * never matches.
	 */
	public static boolean saqueador(long agora, long fechamento, long janelaMs) {
		if (fechamento <= 0) return false;
		return agora >= fechamento && (agora - fechamento) <= janelaMs;
	}

	// Proportional split; leftover units go to the largest fractional remainders.
	public static int[] dividir(int total, long[] pesos) {
		int n = pesos.length;
		int[] out = new int[n];
		if (total <= 0 || n == 0) return out;
		double soma = 0;
		for (long p : pesos) if (p > 0) soma += p;
		if (soma <= 0) return out;
		double[] resto = new double[n];
		int distribuido = 0;
		for (int i = 0; i < n; i++) {
			if (pesos[i] <= 0) {
				// -1 keeps non-positive weights out of every leftover round.
				resto[i] = -1;
				continue;
			}
			double exato = total * (pesos[i] / soma);
			out[i] = (int) Math.floor(exato);
			resto[i] = exato - out[i];
			distribuido += out[i];
		}

		// Each pick marks its index with -1, so one pass gives each entry at most one extra unit.
		// Only a strictly larger remainder replaces the current choice, so ties go to the lowest
		// index: total 10 over weights 1,1,1 floors to 3,3,3 and the spare unit goes to index 0.
		while (distribuido < total) {
			int melhor = -1;
			for (int i = 0; i < n; i++) {
				if (resto[i] < 0) continue;
				if (melhor < 0 || resto[i] > resto[melhor]) melhor = i;
			}
			if (melhor < 0) break;
			out[melhor]++;
			resto[melhor] = -1;
			distribuido++;

			boolean algum = false;
			for (double r : resto) if (r >= 0) { algum = true; break; }
			// Once every eligible entry has taken a unit and units remain, the positive-weight
			// entries are reopened for another round.
			if (!algum && distribuido < total) {
				for (int i = 0; i < n; i++) if (pesos[i] > 0) resto[i] = 0;
			}
		}
		return out;
	}

	public static int bonusPortador(int rankeio, double bonusPortadorFracao) {
		if (rankeio <= 0 || bonusPortadorFracao <= 0) return 0;
		// Rounds up, so 10 at 0.25 gives 3.
		return (int) Math.ceil(rankeio * bonusPortadorFracao);
	}

	/**
	 * Splits acimaDeCasa among entries with positive proximidade. Entries at or above a positive
	 * limiarFoco first get an equal fixed share, capped at half the even per-entry share. The
	 * remainder is split by dividir, weighted by the square root of proximidade. With 100,
	 * proximidade [9,4,0] and limiarFoco 9, porFoco is min(100, 25) = 25, and the remaining 75
	 * splits 3000:2000, giving [70, 30, 0].
	 */
	public static int[] boloKatchin(int acimaDeCasa, int[] proximidade, int limiarFoco) {
		int n = proximidade.length;
		int[] out = new int[n];
		if (acimaDeCasa <= 0 || n == 0) return out;
		int conc = 0;
		int perto = 0;
		for (int p : proximidade) {
			if (p > 0) conc++;
			if (limiarFoco > 0 && p >= limiarFoco) perto++;
		}
		if (conc == 0) return out;

		int porFoco = perto == 0 ? 0 : Math.min(acimaDeCasa / perto, (int) Math.floor((double) acimaDeCasa / conc * 0.5));
		int resto = acimaDeCasa;
		for (int i = 0; i < n; i++) {
			if (limiarFoco > 0 && proximidade[i] >= limiarFoco) {
				out[i] = porFoco;
				resto -= porFoco;
			}
		}

		long[] pesos = new long[n];
		// Scaling the root by 1000 keeps fractional roots distinct as integer weights.
		for (int i = 0; i < n; i++) pesos[i] = proximidade[i] <= 0 ? 0 : Math.round(Math.sqrt(proximidade[i]) * 1000);
		int[] fatia = dividir(resto, pesos);
		for (int i = 0; i < n; i++) out[i] += fatia[i];
		return out;
	}

	/**
	 * With 3 players, etapa 5 clamped to 3, base 1, porJogador 0.5 and porEtapa 0.2, the rate is 1
	 * + 0.5 * 2.6 = 2.3, then clamped to [0, cap].
	 */
	public static double velocidadeCaptura(int jogadores, int etapa, double base, double porJogador, double porEtapa, double cap) {
		if (jogadores <= 0) return 0;
		int y = Math.max(0, Math.min(etapa, jogadores));
		return Math.max(0, Math.min(cap, base + porJogador * (jogadores + y * porEtapa - 1)));
	}

	public static final class Captura {
		public String dono = "", capturando = "";
		public double progresso;
		public boolean disputada;
		public double velocidade;

		/**
		 * Advances one tick, reading each map value as {count, etapa}. Returns the key that has
		 * just taken ownership, otherwise an empty string.
		 */
		public String passo(Map<String, int[]> nucleo, long dtMs, double segundos, double base, double porJogador, double porEtapa, double cap) {
			disputada = false;
			velocidade = 0;
			List<String> presentes = new ArrayList<>();
			for (Map.Entry<String, int[]> e : nucleo.entrySet()) if (e.getValue() != null && e.getValue()[0] > 0) presentes.add(e.getKey());
			if (presentes.isEmpty()) {
				capturando = "";
				return "";
			}
			// With two or more present keys, progresso and capturando stay unchanged this tick.
			if (presentes.size() > 1) {
				disputada = true;
				return "";
			}
			String quem = presentes.get(0);
			int[] info = nucleo.get(quem);
			velocidade = velocidadeCaptura(info[0], info[1], base, porJogador, porEtapa, cap);
			// A non-positive segundos makes one tick a full capture. Otherwise, at rate 1 with
			// dtMs 50 and segundos 10, each tick moves progress by 0.005, so a full capture takes
			// 200 ticks.
			double danoMs = segundos <= 0 ? 1.0 : velocidade * dtMs / 1000.0 / segundos;
			if (quem.equals(dono)) {
				capturando = "";
				progresso = Math.min(1, progresso + danoMs);
				return "";
			}
			capturando = quem;
			// A challenger first drains the owner's progress to zero, which clears dono; its own
			// filling starts on later ticks.
			if (!dono.isEmpty()) {
				progresso -= danoMs;
				if (progresso <= 1.0e-9) {
					dono = "";
					progresso = 0;
				}
				return "";
			}
			progresso += danoMs;
			if (progresso >= 1.0 - 1.0e-9) {
				progresso = 1;
				dono = quem;
				capturando = "";
				return quem;
			}
			return "";
		}
	}

	/**
	 * Every vez above 1 gets the same factor, so it does not compound with vez.
	 */
	public static double fatorSuperaquecimento(int vez, double reducaoPorVez) {
		if (vez <= 1) return 1.0;
		return Math.max(0.0, 1.0 - Math.max(0.0, Math.min(1.0, reducaoPorVez)));
	}

	/**
	 * The ratio is clamped to [0.5, 1.6] and divides baseMs, with a 15 s floor; baseMs 60000 with
	 * ratio 3 caps at 1.6, giving 37500.
	 */
	public static long cadenciaCapsulaMs(long baseMs, int radarDisputa, int radarCasa) {
		if (radarCasa <= 0 || radarDisputa <= 0) return baseMs;
		double razao = (double) radarDisputa / radarCasa;
		double f = Math.max(0.5, Math.min(1.6, razao));
		return Math.max(15_000L, Math.round(baseMs / f));
	}

	public static boolean quorum(int jogadores, int minimo) {
		return jogadores >= Math.max(1, minimo);
	}

	/**
	 * Playtime is tested first; a non-positive primeiraVez skips the age check.
	 */
	public static boolean contaOk(long agora, long primeiraVez, long playtimeMs, double minDias, double minHoras) {
		boolean tempo = playtimeMs >= minHoras * 3_600_000.0;
		if (!tempo) return false;
		if (primeiraVez <= 0) return true;
		return (agora - primeiraVez) >= minDias * 86_400_000.0;
	}

	public static boolean ativo(int jogadores, long agora, int minJogadores, long tudoAntesDe) {
		return jogadores >= minJogadores && agora >= tudoAntesDe;
	}

	/**
	 * Names are counted per IP in list order, so the first maxPorIp names on an IP (at least 1)
	 * pass and later ones are barred. Names with no IP, or an exempt one, are never counted.
	 */
	public static Set<String> barradosPorIp(List<String> inscritos, Map<String, String> ipDe, int maxPorIp, Collection<String> ipsLiberados) {
		Set<String> barrados = new HashSet<>();
		Map<String, Integer> contagem = new HashMap<>();
		for (String nome : inscritos) {
			String ip = ipDe.getOrDefault(nome, "");
			if (ip == null || ip.isEmpty() || ipIgnorado(ip, ipsLiberados)) continue;
			int n = contagem.merge(ip, 1, Integer::sum);
			if (n > Math.max(1, maxPorIp)) barrados.add(nome);
		}
		return barrados;
	}

	public static boolean ipIgnorado(String ip, Collection<String> liberados) {
		if (ip == null || ip.isEmpty()) return true;
		// Plain string-prefix checks, so an address is matched only in these exact textual forms.
		if (ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.") || ip.startsWith("0:0:0:0") || ip.equals("localhost")) return true;
		return liberados != null && liberados.contains(ip);
	}

	/**
	 * All values are seconds around offset 0. sinalSeg and portaisSeg run before zero,
	 * katchinAbertoSeg and dobraSeg are durations, and the rest are offsets after zero. faseEm
	 * tests them in order, so a value below an earlier one leaves its phase unreachable.
	 */
	public record Tempos(int sinalSeg, int portaisSeg, int chegadaSeg, int treguaSeg, int extratorasSeg, int katchinSeg, int katchinAbertoSeg, int erupcaoSeg,
					int entradaFechaSeg, int desabamentoSeg, int ultimaRemessaSeg, int fimSeg, int dobraSeg) {
		public static Tempos padrao() {
			return new Tempos(300, 300, 12, 180, 300, 720, 180, 900, 1200, 1500, 1740, 1800, 60);
		}

		public int inicioSinal() {
			return -(sinalSeg + portaisSeg);
		}
	}

	/**
	 * With the defaults, 750000 ms is 750 s: past katchinSeg (720) but below min(900, 900), so the
	 * result is KATCHIN.
	 */
	public static GarimpoFase faseEm(long offsetMs, Tempos t) {
		double s = offsetMs / 1000.0;
		if (s < t.inicioSinal()) return GarimpoFase.DESLIGADO;
		if (s < -t.portaisSeg()) return GarimpoFase.SINAL;
		if (s < 0) return GarimpoFase.PORTAIS;
		if (s < t.chegadaSeg()) return GarimpoFase.CHEGADA;
		if (s < t.treguaSeg()) return GarimpoFase.TREGUA;
		if (s < t.extratorasSeg()) return GarimpoFase.SUPERFICIE;
		if (s < t.katchinSeg()) return GarimpoFase.VEIOS_FUNDOS;
		if (s < Math.min(t.erupcaoSeg(), t.katchinSeg() + t.katchinAbertoSeg())) return GarimpoFase.KATCHIN;
		if (s < t.desabamentoSeg()) return GarimpoFase.ERUPCAO;
		if (s < t.ultimaRemessaSeg()) return GarimpoFase.DESABAMENTO;
		if (s < t.fimSeg()) return GarimpoFase.ULTIMA_REMESSA;
		if (s < t.fimSeg() + t.dobraSeg()) return GarimpoFase.FIM;
		return GarimpoFase.DESLIGADO;
	}

	/**
	 * Must mirror the boundaries in faseEm; DESLIGADO and any unlisted phase return 0.
	 */
	public static int fimDaFase(GarimpoFase f, Tempos t) {
		return switch (f) {
			case SINAL -> -t.portaisSeg();
			case PORTAIS -> 0;
			case CHEGADA -> t.chegadaSeg();
			case TREGUA -> t.treguaSeg();
			case SUPERFICIE -> t.extratorasSeg();
			case VEIOS_FUNDOS -> t.katchinSeg();
			case KATCHIN -> Math.min(t.erupcaoSeg(), t.katchinSeg() + t.katchinAbertoSeg());
			case ERUPCAO -> t.desabamentoSeg();
			case DESABAMENTO -> t.ultimaRemessaSeg();
			case ULTIMA_REMESSA -> t.fimSeg();
			case FIM -> t.fimSeg() + t.dobraSeg();
			default -> 0;
		};
	}

	/**
	 * Interpolates raios linearly over ascending progressos; raios [100, 40] over progressos [0,
	 * 1] at 0.25 give 85. Past the last point, the last radius holds.
	 */
	public static double raioDesabamento(double progresso, double[] raios, double[] progressos) {
		if (raios == null || raios.length == 0) return Double.MAX_VALUE;
		if (progressos == null || progressos.length != raios.length) return raios[0];
		// The negated comparison also sends NaN to the first radius.
		if (!(progresso > progressos[0])) return raios[0];

		for (int i = 1; i < raios.length; i++) {
			if (progresso <= progressos[i]) {
				double span = progressos[i] - progressos[i - 1];
				double t = span <= 0 ? 1.0 : (progresso - progressos[i - 1]) / span;
				return raios[i - 1] + (raios[i] - raios[i - 1]) * t;
			}
		}
		return raios[raios.length - 1];
	}

	/**
	 * Applies hysteresis to tick rate. abaixoDesde is a caller-owned, one-element holder for when
	 * tps first fell below limiarEntrar, with 0 meaning not below. The reduction starts after
	 * esperaMs below limiarEntrar and lasts until tps exceeds limiarSair.
	 */
	public static boolean reduzido(boolean jaReduzido, double tps, long agora,
			long[] abaixoDesde, double limiarEntrar, double limiarSair, long esperaMs) {
		if (tps < limiarEntrar) {
			// max(1, agora) stops a start time of 0 from reading as not below.
			if (abaixoDesde[0] == 0) abaixoDesde[0] = Math.max(1, agora);
		} else {
			abaixoDesde[0] = 0;
		}
		if (jaReduzido) return !(tps > limiarSair);
		return abaixoDesde[0] != 0 && (agora - abaixoDesde[0]) >= esperaMs;
	}

	public static double tps(double mediaMsTick) {
		// Averages at or below 50 ms report 20; an 80 ms average gives 12.5.
		return mediaMsTick <= 50.0 ? 20.0 : 1000.0 / mediaMsTick;
	}

	public static double tpsMedido(long ticks, long msDecorridos) {
		if (msDecorridos <= 0) return 20.0;
		double tps = (double) ticks * 1000.0 / msDecorridos;
		return Math.max(0.0, Math.min(20.0, tps));
	}

	/**
	 * Returns null unless the point is closer to the center than 0.6r - 0.5. Otherwise it returns
	 * the point r * 1.12 + 1 from the center along the same direction; with r 10, a point inside
	 * 5.5 lands at 12.2.
	 */
	public static double[] saidaKatchin(double px, double py, double pz, double cx, double cy, double cz, double r) {
		double dx = px - cx;
		double dy = py - cy;
		double dz = pz - cz;
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (dist >= r * 0.6 - 0.5) return null;
		// A point at the center has no direction, so it is pushed along +y.
		if (dist < 1.0e-6) {
			dx = 0;
			dy = 1;
			dz = 0;
			dist = 1;
		}
		double lado = r * 1.12 + 1.0;
		return new double[]{cx + dx / dist * lado, cy + dy / dist * lado, cz + dz / dist * lado};
	}

	/**
	 * An origin inside or on the sphere counts as a hit at 0.
	 */
	public static double raioGolpe(double ox, double oy, double oz, double dx, double dy, double dz,
			double cx, double cy, double cz, double r, double distanciaMax) {
		double vx = cx - ox;
		double vy = cy - oy;
		double vz = cz - oz;
		if (vx * vx + vy * vy + vz * vz <= r * r) return 0;
		return raioEsfera(ox, oy, oz, dx, dy, dz, cx, cy, cz, r, distanciaMax);
	}

	/**
	 * Returns the distance to the first non-negative hit within distanciaMax, or -1. The
	 * projection terms give true distances only when (dx, dy, dz) has unit length.
	 */
	public static double raioEsfera(double ox, double oy, double oz, double dx, double dy, double dz,
			double cx, double cy, double cz, double r, double distanciaMax) {
		double vx = cx - ox;
		double vy = cy - oy;
		double vz = cz - oz;
		double projecao = vx * dx + vy * dy + vz * dz;
		double distQuad = vx * vx + vy * vy + vz * vz - projecao * projecao;
		double r2 = r * r;
		if (distQuad > r2) return -1;
		double corda = Math.sqrt(r2 - distQuad);
		double t1 = projecao - corda;
		// When the near hit lies behind the origin, the far hit is used.
		double t = t1 >= 0 ? t1 : projecao + corda;
		if (t < 0 || t > distanciaMax) return -1;
		return t;
	}

	/**
	 * cosseno is read as an angle in degrees; 30 needs a similarity of about 0.866. Zero-length
	 * vectors give false.
	 */
	public static boolean naFratura(double px, double py, double pz, double ox, double oy, double oz,
			double dx, double dy, double dz, double cosseno) {
		double vx = px - ox;
		double vy = py - oy;
		double vz = pz - oz;
		double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
		double lenDir = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 1.0e-6 || lenDir < 1.0e-6) return false;
		double similaridade = (vx * dx + vy * dy + vz * dz) / (len * lenDir);
		return similaridade >= Math.cos(Math.toRadians(cosseno));
	}

	/**
	 * Builds epoch-ms times for each entry today and tomorrow in zona and skips entries that fail
	 * to parse. It drops times more than an hour before agora and returns the rest ascending.
	 */
	public static List<Long> proximosHorarios(List<String> horas, ZoneId zona, long agora) {
		List<Long> out = new ArrayList<>();
		LocalDate hoje = ZonedDateTime.ofInstant(Instant.ofEpochMilli(agora), zona).toLocalDate();
		for (int dia = 0; dia <= 1; dia++) {
			LocalDate d = hoje.plusDays(dia);
			for (String h : horas) {
				try {
					String t = h.trim();
					// Pads a single-digit hour, so "9:30" becomes "09:30".
					if (t.length() == 4) t = "0" + t;
					out.add(d.atTime(LocalTime.parse(t)).atZone(zona).toInstant().toEpochMilli());
				} catch (RuntimeException ignored) {
				}
			}
		}
		out.removeIf(m -> m < agora - 3_600_000L);
		out.sort(Long::compare);
		return out;
	}

	/**
	 * Scales nUnit to the total of positive weights and walks their running sum; [1, 0, 3] with
	 * 0.5 gives x = 2, so index 2. Returns -1 when no weight is positive.
	 */
	public static int sortear(double[] pesos, double nUnit) {
		double total = 0;
		for (double p : pesos) if (p > 0) total += p;
		if (total <= 0) return -1;
		double x = nUnit * total;
		double acum = 0;
		for (int i = 0; i < pesos.length; i++) {
			if (pesos[i] <= 0) continue;
			acum += pesos[i];
			if (x < acum) return i;
		}
		// Reached when nUnit is 1 or more or rounding leaves x at the total.
		for (int i = pesos.length - 1; i >= 0; i--) if (pesos[i] > 0) return i;
		return -1;
	}
}
