package com.dragonminez.champions.natal.chefes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Regras puras do evento. Sem acesso ao jogo nem ao relogio do sistema:
 * o tempo e entregue por parametro.
 *
 * <p>A geometria trabalha no plano XZ; nao ha checagem vertical.
 */
public final class ChefesRegras {
	private ChefesRegras() {}

	// ── geometria Y-infinita ────────────────────────────────────────────

	/** Dentro de um circulo de acao, no plano XZ. */
	public static boolean noCirculo(double px, double pz, double cx, double cz, double raio) {
		double dx = px - cx, dz = pz - cz;
		// Compares squared distances, so no square root is needed; a point exactly on the edge
		// counts as inside.
		return dx * dx + dz * dz <= raio * raio;
	}

	/** Dentro do anel entre {@code raioMin} e {@code raioMax}, no plano XZ. */
	public static boolean noAnel(double px, double pz, double cx, double cz, double raioMin, double raioMax) {
		double dx = px - cx, dz = pz - cz;
		double d2 = dx * dx + dz * dz;
		// Both edges are inclusive; if raioMin is larger than raioMax, no point qualifies.
		return d2 >= raioMin * raioMin && d2 <= raioMax * raioMax;
	}

	/** Sobre um segmento (linha de fogo): distancia perpendicular ate {@code largura/2} + 0.6. */
	public static boolean naLinha(double px, double pz,
			double x0, double z0, double x1, double z1, double largura) {
		double dx = x1 - x0, dz = z1 - z0;
		double pxr = px - x0, pzr = pz - z0;
		double comp2 = dx * dx + dz * dz;
		// A segment this short has no usable direction, so no point is on it.
		if (comp2 < 1.0E-9) return false;
		double t = (pxr * dx + pzr * dz) / comp2;
		// t is the point's projection along the segment, so points past either end are outside and
		// the strip has square ends. Example: segment (0,0)-(10,0), largura 2, point (5,1.5) gives
		// t=0.5 and distance 1.5 <= 1.6, a hit.
		if (t < 0 || t > 1) return false;
		double perpX = pxr - dx * t, perpZ = pzr - dz * t;
		// +0.6 de folga alem da meia largura
		return Math.sqrt(perpX * perpX + perpZ * perpZ) <= largura / 2 + 0.6;
	}

	/** Dentro do cone frontal. Perto demais (ou em cima) da origem, vale. */
	public static boolean noCone(double px, double pz, double cx, double cz,
			double dirX, double dirZ, double alcance, double angulo) {
		double dx = px - cx, dz = pz - cz;
		double d = Math.sqrt(dx * dx + dz * dz);
		if (d > alcance) return false;
		if (d < 1.2) return true;
		// Only d is divided out here, so dirX/dirZ must form a unit vector for this to be a
		// cosine.
		double cos = (dx * dirX + dz * dirZ) / d;
		// The clamp is needed because rounding can push cos just past ±1, where acos returns NaN.
		// angulo is the full opening, so each side gets half.
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) <= angulo / 2;
	}

	/** Rotaciona (x, z) em graus. */
	public static double[] girar(double x, double z, double graus) {
		double r = Math.toRadians(graus);
		double c = Math.cos(r), s = Math.sin(r);
		// Standard 2D rotation; with positive graus, +X turns toward +Z.
		return new double[] { x * c - z * s, x * s + z * c };
	}

	// ── escala por jogadores ────────────────────────────────────────────

	/** Multiplicador de vida: acima de 10 jogadores cresce com log; senao (ou k <= 0) nao muda. */
	public static double fatorEscala(int nJogadores, double k) {
		// At exactly 10 players log(1)=0, so the curve starts at 1.0 without a jump. Example: 20
		// players with k=0.5 gives 1 + 0.5*ln 2 ≈ 1.35.
		if (nJogadores <= 10 || k <= 0) return 1.0;
		return 1.0 + k * Math.log(nJogadores / 10.0);
	}

	/** Pausa de fase, comprimida por jogadores — mas nunca abaixo de 45% da base. */
	public static long pausa(long baseMs, int nJogadores, double k) {
		if (nJogadores <= 10 || k <= 0) return baseMs;
		// Divides by the same factor as fatorEscala. Example: baseMs 10000, 20 players, k=0.5
		// gives about 7425 ms, above the 4500 ms floor.
		long comprimida = Math.round(baseMs / (1.0 + k * Math.log(nJogadores / 10.0)));
		return Math.max(Math.round(baseMs * 0.45), comprimida);
	}

	/** Alvos por surto: base +1 a cada {@code porJogador} jogadores, entre 1 e o teto. */
	public static int alvos(int base, int nJogadores, double porJogador, int teto) {
		// A non-positive porJogador would divide by zero or subtract targets, so no extra targets
		// are added.
		if (porJogador <= 0) return Math.max(1, Math.min(teto, base));
		int extra = (int) Math.floor(nJogadores / porJogador);
		// Example: base 2, 25 players, porJogador 10 gives 2 + 2 = 4, then capped by teto. A teto
		// below 1 still yields 1.
		return Math.max(1, Math.min(teto, base + extra));
	}

	// ── atividade ───────────────────────────────────────────────────────

	/** Atividade recente de um jogador na luta. */
	public static final class Atividade {
		double x, y, z;
		float yaw, pitch;
		long ultimo;
		boolean tem;

		/** Registra a amostra se houve movimento ou giro suficiente; a primeira sempre conta. */
		public boolean amostra(double x, double y, double z, float yaw, float pitch, long agora) {
			if (!tem) {
				tem = true;
				this.x = x; this.y = y; this.z = z;
				this.yaw = yaw; this.pitch = pitch;
				ultimo = agora;
				return true;
			}
			double dx = x - this.x, dy = y - this.y, dz = z - this.z;
			// Yaw is wrapped, so turning from 359 to 1 counts as 2 degrees, not 358. Pitch is not
			// wrapped.
			float dy2 = Math.abs(wrap(yaw - this.yaw));
			float dp2 = Math.abs(pitch - this.pitch);
			// Counts only after more than 1 block of movement (squared distance above 1), or more
			// than 8 degrees of yaw or 6 of pitch. The baseline moves only here, so slow drift
			// adds up until it crosses a threshold.
			if (dx * dx + dy * dy + dz * dz > 1.0 || dy2 > 8 || dp2 > 6) {
				this.x = x; this.y = y; this.z = z;
				this.yaw = yaw; this.pitch = pitch;
				ultimo = agora;
				return true;
			}
			return false;
		}

		/** Registra uma acao do jogador no instante dado. */
		public void bateu(long agora) {
			// max stops an older timestamp from moving activity backwards. It also marks the
			// player as seen even if no sample was ever taken.
			ultimo = Math.max(ultimo, agora);
			tem = true;
		}

		public double ociosoSegundos(long agora) {
			// A never-seen player reports 0 idle seconds. A clock earlier than the last activity
			// also gives 0.
			return tem ? Math.max(0.0, (agora - ultimo) / 1000.0) : 0;
		}

		public boolean ativo(long agora, int limiteSeg) {
			// Requires a sample or action first, so a never-seen player is not active despite 0
			// idle seconds.
			return tem && ociosoSegundos(agora) < limiteSeg;
		}

		static float wrap(float a) {
			// Java % keeps the dividend's sign, so both corrections are needed. The result lies in
			// [-180, 180); for example, -190 becomes 170.
			a %= 360;
			if (a >= 180) a -= 360;
			if (a < -180) a += 360;
			return a;
		}
	}

	// ── pontuacao ───────────────────────────────────────────────────────

	/** Stats acumulados de um jogador na luta. */
	public static final class Parte {
		public final String uuid;
		public String nome = "";
		/** IP atual — quem divide IP compete pela MESMA cota. */
		public String ip = "";
		/** Dano causado. */
		public double golpes;
		/** Tempo de pe (ms). */
		public long dePeMs;
		/** Tempo de presenca (ms). */
		public long presencaMs;
		public int esquivas;
		public int revives;
		public int quedas;
		public double ameaca;
		public long ultimoVisto;
		public boolean escalou;
		/** Atividade (anti-AFK) — mantida pela luta. */
		public final Atividade atividade = new Atividade();
		/** Caido ate este instante (ms); 0 = de pe. */
		public long caidoAte;
		/** Contagem de resgate em curso (ms); 0 = nenhum. */
		public long resgateMs;
		/** UUID de quem esta fazendo o resgate ("" = ninguem). */
		public String resgatador = "";

		public Parte(String uuid) {
			this.uuid = uuid;
		}

		public boolean caido(long agora) {
			// The comparison is strict, so the player stands again at exactly caidoAte; 0 means
			// standing for any positive agora.
			return caidoAte > agora;
		}
	}

	/**
	 * Pontos = dano, sobrevivencia, esquiva, reviver e queda, cada um ponderado
	 * e limitado pelo seu teto; nunca negativo.
	 */
	public static double pontos(Parte p, double totalGolpes, long duracaoMs,
			ChefesConfig.Medalhas m) {
		// The floor of 1 avoids dividing by zero when nobody dealt damage. dano uses the player's
		// share of total damage: 300 of 1000 with pDano 50 gives 15, before the tetoDano cap.
		double base = Math.max(1.0, totalGolpes);
		double dano = m.pDano * Math.min(m.tetoDano, p.golpes / base);
		// Zero duration gives no survival points instead of dividing by zero. Standing time counts
		// at most as the whole fight.
		double sobrev = duracaoMs <= 0 ? 0.0
				: m.pSobreviver * Math.min(1.0, (double) p.dePeMs / duracaoMs);
		double esqv = Math.min(m.tetoEsquiva, p.esquivas * m.pEsquiva);
		double rev = Math.min(m.tetoReviver, p.revives * m.pReviver);
		// quedas: limitado por baixo por tetoQueda
		double queda = Math.max(m.tetoQueda, p.quedas * m.pQueda);
		return Math.max(0.0, dano + sobrev + esqv + rev + queda);
	}

	public record Resultado(String uuid, String nome, double pontos, String medalha,
			/** "" se levou medalha; senao o motivo da recusa: presenca/acao/ip/pontos. */
			String motivo) {
		public boolean elegivel() {
			return !medalha.isEmpty();
		}
	}

	/**
	 * The list runs from lowest to highest, and rebaixar depends on this order.
	 */
	static final List<String> DEGRAUS = List.of("bronze", "prata", "ouro");

	// ── vida adaptativa ─────────────────────────────────────────────────

	/**
	 * Fator de vida para a fase atual: 1 se o ritmo atual termina dentro da
	 * janela alvo; senao escala pelo ritmo, limitado a [fatorMin, fatorMax] e
	 * a uma vida ({@code vidaBase * fator}) entre hpMin e hpMax.
	 */
	public static double ajusteVida(double progresso, long decorridoMs,
			long alvoMinMs, long alvoMaxMs, double vidaBase,
			double fatorMin, double fatorMax, double hpMin, double hpMax) {
		// With no elapsed time, or progress within 0.5% of either end, the rate is missing or
		// unstable, so life is left unchanged.
		if (decorridoMs <= 0 || progresso <= 0.005 || progresso >= 0.995) return 1.0;
		double taxa = progresso / decorridoMs;
		// Projected finish time at the current rate. Example: half the life gone after 60 s
		// projects 120 s.
		double previsto = decorridoMs + (1.0 - progresso) / taxa;
		if (previsto >= alvoMinMs && previsto <= alvoMaxMs) return 1.0;
		// progresso que o ritmo atual faria ate o meio da janela (min. 30 s) / progresso que falta
		double alvoMedio = (alvoMinMs + alvoMaxMs) / 2.0;
		// Example: 50% after 60 s with a 300-420 s window gives a middle of 360 s and 300 s left,
		// so fator = (0.5/60000)*300000/0.5 = 5, then limited to fatorMax.
		double fator = Math.max(fatorMin,
				Math.min(fatorMax, taxa * Math.max(30000.0, alvoMedio - decorridoMs) / (1.0 - progresso)));
		double vida = vidaBase * fator;
		// The hp limits are applied last and replace fator, so they win over fatorMin/fatorMax.
		if (vida < hpMin) fator = hpMin / vidaBase;
		if (vida > hpMax) fator = hpMax / vidaBase;
		return fator;
	}

	// ── ranking com cotas ───────────────────────────────────────────────

	/**
	 * Monta o ranking da luta: elegibilidade (presenca/acao → pontos → IP),
	 * medalha por limiar e cota de quem divide IP. Sem vitoria, com
	 * recuoRebaixa, a medalha desce um degrau.
	 */
	public static List<Resultado> resultados(Map<String, Parte> partes, double totalGolpes, long duracaoMs,
			boolean vitoria, ChefesConfig.Medalhas m, int maxPorIp) {
		List<Parte> lista = new ArrayList<>(partes.values());
		// calcula uma vez: o comparador e os resultados usam os mesmos pontos
		Map<String, Double> pontosPorUuid = new HashMap<>();
		for (Parte p : lista) pontosPorUuid.put(p.uuid, pontos(p, totalGolpes, duracaoMs, m));
		// Sorted by descending points, with ties broken by uuid, so the order is stable and higher
		// scorers claim an IP's slots first.
		lista.sort(Comparator.comparingDouble((Parte p) -> -pontosPorUuid.get(p.uuid))
				.thenComparing(p -> p.uuid));

		Map<String, Integer> contagemIp = new HashMap<>();
		List<Resultado> resultados = new ArrayList<>();
		for (Parte p : lista) {
			double pontos = pontosPorUuid.get(p.uuid);
			String motivo = "";
			// Checks run in order: presence, action, points, then IP. motivo keeps the first one
			// that fails. Seconds become milliseconds as a long.
			if (p.presencaMs < m.presencaMinimaSegundos * 1000L) {
				motivo = "presenca";
			} else if (p.golpes < m.golpesMinimos && p.revives <= 0) {
				// revive tambem conta como acao
				motivo = "acao";
			}
			String medalha = motivo.isEmpty() ? medalha(pontos, m) : "";
			if (motivo.isEmpty() && medalha.isEmpty()) {
				// passou os pisos mas ficou abaixo do bronze
				motivo = "pontos";
			}
			// Demotion happens before the IP quota, so a demoted medal still takes a slot.
			if (!medalha.isEmpty() && !vitoria && m.recuoRebaixa) medalha = rebaixar(medalha);
			if (!medalha.isEmpty() && p.ip != null && !p.ip.isEmpty()) {
				// Only medal holders with a non-empty IP count toward the quota; players refused
				// earlier use no slot. A maxPorIp below 1 still allows one.
				int ocupadas = contagemIp.merge(p.ip, 1, Integer::sum);
				// acima da cota do IP, os seguintes (menos pontos) ficam sem medalha
				if (ocupadas > Math.max(1, maxPorIp)) {
					medalha = "";
					motivo = "ip";
				}
			}
			// Only the stored score is rounded to one decimal (12.34 becomes 12.3); the medal was
			// chosen on the unrounded value.
			resultados.add(new Resultado(p.uuid, p.nome, Math.round(pontos * 10) / 10.0, medalha, motivo));
		}
		return resultados;
	}

	public static String medalha(double pontos, ChefesConfig.Medalhas m) {
		// Thresholds are checked from the top, so the highest one met wins.
		if (pontos >= m.ouro) return "ouro";
		if (pontos >= m.prata) return "prata";
		if (pontos >= m.bronze) return "bronze";
		return "";
	}

	public static String rebaixar(String medalha) {
		int i = DEGRAUS.indexOf(medalha);
		// bronze (index 0) and unknown names (index -1) come back unchanged.
		return i <= 0 ? medalha : DEGRAUS.get(i - 1);
	}

	// ── recuo ───────────────────────────────────────────────────────────

	/** Motivo para o chefe recuar ("desligado", "tempo", "vazio"); "" = nao recua. */
	public static String deveRecuar(long agora, long ultimoDano, int maxOciosoSeg,
			long vazioDesde, int maxVazioSeg, boolean ligado) {
		// Only one reason is returned, in priority order: "desligado", then "tempo", then "vazio".
		if (!ligado) return "desligado";
		// Seconds are widened to long before multiplying, so large limits cannot overflow int.
		if (agora - ultimoDano > (long) maxOciosoSeg * 1000L) return "tempo";
		// A vazioDesde of 0 or less means the fight is not empty.
		if (vazioDesde > 0 && agora - vazioDesde > (long) maxVazioSeg * 1000L) return "vazio";
		return "";
	}

	// ── caixa de recompensa ─────────────────────────────────────────────

	/** Porta da economia: credita a recompensa e devolve o valor pago. */
	public interface Pagador {
		long pagar(String uuid, String nome, String luta, String medalha);
	}

	/**
	 * Caixa de UMA luta: cada resultado com medalha e pago NO MAXIMO UMA VEZ.
	 * Sem mundo e sem economia propria (usa o Pagador).
	 */
	public static final class Caixa {
		/**
		 * Insertion order keeps pagos() in the order the payments were made.
		 */
		private final Map<String, Long> pago = new LinkedHashMap<>();
		private final String luta;

		public Caixa(String luta) {
			this.luta = luta;
		}

		public boolean jaPagou(String uuid) {
			return pago.containsKey(uuid);
		}

		public long pago(String uuid) {
			Long x = pago.get(uuid);
			return x == null ? 0L : x;
		}

		public Map<String, Long> pagos() {
			return pago;
		}

		/**
		 * Paga o resultado (se elegivel e ainda nao pago). Um pagador que
		 * lanca excecao conta como 0 pago, e isso fica registrado.
		 */
		public long pagar(Resultado r, Pagador pagador) {
			// Null, ineligible or already recorded results never reach the pagador; the recorded
			// amount is returned instead.
			if (r == null || !r.elegivel() || pago.containsKey(r.uuid())) {
				return pago(r == null ? "" : r.uuid());
			}
			long c;
			try {
				c = pagador.pagar(r.uuid(), r.nome(), luta, r.medalha());
			} catch (RuntimeException e) {
				c = 0L;
			}
			// The entry is recorded even after an exception, so this Caixa never sends that uuid
			// to the pagador again.
			pago.put(r.uuid(), c);
			return c;
		}
	}
}
