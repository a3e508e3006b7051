/*
 * Layers node mechanics over GoldenII. Each player gets a Jogador that holds absolute-ms timers
 * and counters, where 0 means a timer is inactive. habilidade starts SEM_MAOS, APOSTA and FIADO.
 * passo expires those timers and does per-second accounting, and aoEvento reacts to numbered
 * events. The @PorCima hooks wrap GoldenII's hit, hurt, defeat and target-reaction handlers.
 * numero swaps config numbers that the base mechanic reads for node values. Esplendor changes go
 * through GoldenII's own ganhoOuPerda and mudar, reached via the GANHO and MUDAR handles, or are
 * written directly to the Estado.
 */
package com.dragonminez.champions.divino.arvore.racas.frostdemon;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.JogadorNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.PorCima;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Privado;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.frostdemon.GoldenII;
import com.dragonminez.champions.divino.racas2.frostdemon.PonteGolden;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class GoldenNos extends MecanicaNos<GoldenII.Estado, GoldenII, GoldenNos.Jogador> {

	public static final String SEM_MAOS = "sem_as_maos";
	public static final String FERIDO = "ouro_ferido";
	public static final String APOSTA = "aposta_dourada";
	public static final String ALHEIO = "ouro_alheio";
	public static final String FIADO = "ouro_fiado";
	public static final String POSE = "pose_ensaiada";
	public static final String DANCA = "danca_da_presa";
	public static final String DEDO = "dedo_do_imperador";

	/**
	 * These event ids are listed by eventosDosNos and passed to provou, contar and falhou when a
	 * node's condition is met or missed.
	 */
	public static final String E_SEM_MAOS = "sem_as_maos_ok";
	public static final String E_FERIDO = "ouro_ferido_volta";
	public static final String E_APOSTA = "aposta_ganha";
	public static final String E_ALHEIO = "brilho_segundo";
	public static final String E_FIADO = "ouro_fiado_ok";
	public static final String E_POSE = "pose_errou";
	public static final String E_DEDO = "raio_acerto";

	/**
	 * These are refusal codes that habilidade returns instead of "" when an ability cannot start.
	 */
	static final String R_APAGADO = "na_ouro_apagado";
	static final String R_SEM_ESPLENDOR = "na_sem_esplendor";

	/**
	 * Integer codes passed as the last argument to GANHO for gains from SEM_MAOS, FERIDO and
	 * APOSTA. DEDO and POSE pass the literals 3 and 5.
	 */
	public static final int G_SEM_MAOS = 6;
	public static final int G_FERIDO = 7;
	public static final int G_APOSTA = 8;

	/**
	 * These handles name GoldenII methods by name and parameter types (ContextoDivino, Estado,
	 * double, int). PRIVADOS exposes both of them.
	 */
	static final Privado GANHO = Privado.metodo(GoldenII.class, "ganhoOuPerda",
			ContextoDivino.class, GoldenII.Estado.class, double.class, int.class);
	static final Privado MUDAR = Privado.metodo(GoldenII.class, "mudar",
			ContextoDivino.class, GoldenII.Estado.class, double.class, int.class);
	public static final List<Privado> PRIVADOS = List.of(GANHO, MUDAR);

	public static final class Jogador extends JogadorNos<GoldenII.Estado> {
		long semMaosAte;
		int smUsos;
		boolean fosco;

		long apostaAte;
		int apostaAcoes;

		long brilhoMs;

		long fiadoAte;
		long fiadoSairAte;
		double fiadoPiso;
		boolean fiadoDerrotou;

		boolean poseAmeaca;
		boolean poseGanhou;

		boolean apanhandoPerto;

		/**
		 * Holds the time of the last death-beam hit per target, used to stop DEDO from paying
		 * twice inside the mesmoRaioS window.
		 */
		final Map<UUID, Long> raios = new HashMap<>(4);

		Jogador(UUID uuid) {
			super(uuid);
		}

		@Override
		protected void limparModos() {
			fiadoSairAte = 0L;
			fiadoAte = 0L;
			brilhoMs = 0L;
			apostaAte = 0L;
			semMaosAte = 0L;
			apostaAcoes = 0;
			smUsos = 0;
			fiadoPiso = 0;
			apanhandoPerto = false;
			poseGanhou = false;
			poseAmeaca = false;
			fiadoDerrotou = false;
			fosco = false;
			raios.clear();
		}
	}

	public GoldenNos(PonteGolden base) {
		super(new GoldenII(base), tabela());
	}

	@Override
	protected Jogador novoJogador(UUID uuid) {
		return new Jogador(uuid);
	}

	@Override
	public List<String> eventosDosNos() {
		return List.of(E_SEM_MAOS, E_FERIDO, E_APOSTA, E_ALHEIO, E_FIADO, E_POSE, E_DEDO);
	}

	/**
	 * Each node maps keys to two numbers per key. LinkedHashMap keeps the nodes in insertion
	 * order.
	 */
	private static Map<String, Map<String, DivinoConfig.Par>> tabela() {
		Map<String, Map<String, DivinoConfig.Par>> t = new LinkedHashMap<>();
		t.put(SEM_MAOS, numeros(
				"recargaS", 18, 22, "duracaoS", 5, 4,
				"esplendor", 2, 2,
				"demo.de", 40, 40, "demo.ate", 90, 90, "demo.usos", 2, 2));
		t.put(FERIDO, numeros("foscoDano", 0, 0, "leve", 2, 1));
		t.put(APOSTA, numeros(
				"recargaS", 20, 25, "minimo", 40, 40, "aposta", 25, 25,
				"duracaoS", 6, 4, "acoes", 2, 2, "premio", 50, 35));
		t.put(ALHEIO, numeros("queda", 0.5, 0.75));
		t.put(FIADO, numeros(
				"recargaS", 30, 40, "minimo", 25, 25, "salto", 95, 95,
				"duracaoS", 4, 3, "conta", 20, 20, "demo.sairS", 8, 8));
		t.put(POSE, numeros("errou", 14, 8));
		t.put(DANCA, numeros("ganho", 1.5, 1.25, "golpe", -20, -20, "travaExtraS", 2, 2));
		t.put(DEDO, numeros(
				"raio", 5, 3, "longe", 0, 0, "perto", 0, 0,
				"esquiva", 5, 5, "golpePerto", -16, -16,
				"pertoBlocos", 3, 3, "mesmoRaioS", 0.30, 0.30, "demo.piso", 25, 25));
		return t;
	}

	@Override
	protected double numero(Jogador j, String chave, boolean pvp, double basal) {
		return switch (chave) {
			case "faixas.foscoDano" -> vale(j, FERIDO, pvp) ? n(pvp, FERIDO, "foscoDano") : basal;
			// Queda scales the drop only while GoldenII's brilhoAte lies in the future: basal 4
			// times 0.5 gives 2.
			case "recurso.quedaPorS" -> j.s != null && j.real() != null
					&& j.s.brilhoAte > j.real().agoraMs() && vale(j, ALHEIO, pvp)
					? basal * n(pvp, ALHEIO, "queda") : basal;
			case "recurso.esquivaSemRevidar" ->
					vale(j, DEDO, pvp) ? Math.min(basal, n(pvp, DEDO, "esquiva")) : danca(j, pvp, basal);
			case "recurso.pertoDoMaiorPorS" ->
					vale(j, DEDO, pvp) ? n(pvp, DEDO, "perto") : danca(j, pvp, basal);
			case "recurso.punirErro", "recurso.cauda", "recurso.raioDaMorteDerrota" ->
					danca(j, pvp, basal);
			case "recurso.longeDe12PorS" -> vale(j, DEDO, pvp) ? n(pvp, DEDO, "longe") : basal;
			// DANCA takes precedence. DEDO's golpePerto needs apanhandoPerto, which is only true
			// during aoApanhar's call into the base.
			case "recurso.golpe" ->
					vale(j, DANCA, pvp) ? n(pvp, DANCA, "golpe")
							: (j.apanhandoPerto && vale(j, DEDO, pvp) ? n(pvp, DEDO, "golpePerto") : basal);
			case "preco.travaS" ->
					vale(j, DANCA, pvp) ? basal + n(pvp, DANCA, "travaExtraS") : basal;
			default -> basal;
		};
	}

	private double danca(Jogador j, boolean pvp, double basal) {
		return vale(j, DANCA, pvp) ? basal * n(pvp, DANCA, "ganho") : basal;
	}

	@Override
	protected boolean guardaDesligada(Jogador j, boolean pvp) {
		// The guard is always off in PvP. Otherwise it is off only while the SEM_MAOS window is
		// open.
		return pvp || j.real() != null
				&& aberto(SEM_MAOS, j.semMaosAte, j.real().agoraMs(), j.real().emPvp());
	}

	@Override
	protected void aoEvento(ContextoDivino base, GoldenII.Estado s, Jogador j,
							int tipo, int e1, int e2) {
		long agora = base.agoraMs();
		switch (tipo) {
			// Event 100 with e1 0 records whether apagadoAte has passed. A later 100 with e2 0
			// pays FERIDO if that was true and counts E_FIADO if the post-fiado window is still
			// open, then clears both.
			case 100 -> {
				if (e1 == 0) j.fosco = s.apagadoAte <= agora;
				else if (e2 == 0) {
					if (j.fosco && vale(base, j, FERIDO)) provou(j, s, FERIDO, E_FERIDO, agora);
					j.fosco = false;
					if (j.fiadoSairAte > 0 && agora <= j.fiadoSairAte) contar(s, E_FIADO);
					j.fiadoSairAte = 0L;
				}
			}
			case 101 -> {
				// Only e2 codes 0, 1, 2, 3 and 5 count toward the bet's action total, and only
				// while the bet runs.
				if (j.apostaAte > agora && (e2 == 0 || e2 == 1 || e2 == 2 || e2 == 3 || e2 == 5))
					j.apostaAcoes++;
			}
			case 111 -> j.fiadoPiso = 0;
			// Event 130 drops the pending fosco and fiado-exit state and fails E_FERIDO.
			case 130 -> {
				j.fosco = false;
				j.fiadoSairAte = 0L;
				falhou(j, E_FERIDO);
			}
			// passo emits 150 with e1 1 when a pose starts, which resets the flags. An e1 2 after
			// a threat with no payout yet triggers the miss payout.
			case 150 -> {
				if (e1 == 1) {
					j.poseGanhou = false;
					j.poseAmeaca = false;
				} else if (e1 == 2 && j.poseAmeaca && !j.poseGanhou)
					errouNaPose(base, s, j);
			}
			default -> {}
		}
	}

	private void errouNaPose(ContextoDivino dono, GoldenII.Estado s, Jogador j) {
		// The flag is set before the node check, so a second trigger in the same pose pays nothing
		// even if POSE is off.
		j.poseGanhou = true;
		if (!vale(dono, j, POSE)) return;
		GANHO.chamar(base, dono, s, n(dono, POSE, "errou"), 5);
		contar(s, E_POSE);
		tela(dono, POSE, 3);
	}

	@Override
	protected void passo(ContextoDivino d, GoldenII.Estado s, Jogador j,
						 long agora, long dtMs, boolean segundo) {
		// When segundo is false, the tick handles expiries and pose starts, then returns. When it
		// is true, the tick does per-second work.
		if (!segundo) {
			if (j.semMaosAte > 0 && !aberto(SEM_MAOS, j.semMaosAte, agora, d.emPvp())) fimSemMaos(d, s, j);
			if (j.fiadoAte > 0) fiado(d, s, j, agora);
			if (s.posePedida && s.faixa == 1 && s.poseAte <= agora && vale(d, j, POSE)) {
				s.posePedida = false;
				s.poseAcertada = false;
				// The pose window lasts at least 100 ms, even if golpes.poseMs is smaller or
				// negative.
				s.poseAte = agora + Math.max(100L, Math.round(d.numero("golpes.poseMs")));
				contar(s, "pose");
				d.evento(150, 1, 0);
			}
			return;
		}
		// The fiado floor is reapplied on per-second ticks as well.
		if (j.fiadoAte > agora && j.fiadoPiso > 0) s.esplendor = Math.max(s.esplendor, j.fiadoPiso);
		if (j.apostaAte > 0 && agora >= j.apostaAte)
			fimAposta(d, s, j, j.apostaAcoes >= ni(d, APOSTA, "acoes"), agora);
		if (s.brilhoAte > agora && vale(d, j, ALHEIO)) {
			// Elapsed time accumulates, whole seconds are counted, and the rest is kept: 2300 ms
			// counts 2 and leaves 300.
			j.brilhoMs += dtMs;
			if (j.brilhoMs >= 1000) {
				contar(s, E_ALHEIO, j.brilhoMs / 1000);
				j.brilhoMs %= 1000;
			}
		}
		// smUsos above zero means SEM_MAOS began at low esplendor. Climbing to demo.ate counts
		// E_SEM_MAOS once and resets the counter.
		if (j.smUsos > 0 && s.esplendor >= n(d, SEM_MAOS, "demo.ate")) {
			j.smUsos = 0;
			contar(s, E_SEM_MAOS);
		}
		// DEDO is failed on every per-second tick spent below demo.piso.
		if (vale(d, j, DEDO) && s.esplendor < n(d, DEDO, "demo.piso")) falhou(j, E_DEDO);
	}

	private void fimSemMaos(ContextoDivino d, GoldenII.Estado s, Jogador j) {
		j.semMaosAte = 0L;
		// The guard stays off while a pose window is still running.
		d.guardaDesligada(s.poseAte > d.agoraMs());
		tela(d, SEM_MAOS, 2);
	}

	private void fimAposta(ContextoDivino d, GoldenII.Estado s, Jogador j,
						   boolean ganhou, long agora) {
		j.apostaAte = 0L;
		if (ganhou) {
			GANHO.chamar(base, d, s, n(d, APOSTA, "premio"), G_APOSTA);
			provou(j, s, APOSTA, E_APOSTA, agora);
		} else falhou(j, E_APOSTA);
		tela(d, APOSTA, ganhou ? 3 : 2);
	}

	private void fiado(ContextoDivino d, GoldenII.Estado s, Jogador j, long agora) {
		// While fiado runs, esplendor is floored at fiadoPiso. At expiry, esplendor is capped at
		// conta, and the exit window opens only if a defeat was recorded during fiado.
		if (agora < j.fiadoAte) {
			if (j.fiadoPiso > 0) s.esplendor = Math.max(s.esplendor, j.fiadoPiso);
			return;
		}
		j.fiadoAte = 0L;
		j.fiadoPiso = 0;
		s.esplendor = Math.min(s.esplendor, n(d, FIADO, "conta"));
		j.fiadoSairAte = j.fiadoDerrotou ? agora + ms(d, FIADO, "demo.sairS") : 0L;
		tela(d, FIADO, 2);
	}

	@PorCima
	public void aoAcertar(ContextoDivino d, GoldenII.Estado s, GolpeDivino golpe) {
		Jogador j = j(d);
		long agora = d.agoraMs();
		if (golpe == null) {
			base.aoAcertar(d, s, golpe);
			return;
		}
		// forcou marks the player's own combo hit. pediuEmpurrao marks a player melee hit during
		// SEM_MAOS.
		boolean forcou = !golpe.daMecanica() && golpe.tipo() == TipoGolpe.COMBO;
		boolean pediuEmpurrao = !golpe.daMecanica() && golpe.corpoACorpo()
				&& aberto(SEM_MAOS, j.semMaosAte, agora, d.emPvp());
		GolpeDivino entrega = golpe;
		// During esquivaAte, a melee hit that is not a combo is rebuilt as COMBO, with the other
		// fields copied.
		if (pediuEmpurrao && !forcou && s.esquivaAte > agora)
			entrega = new GolpeDivino(golpe.atacante(), golpe.alvo(), TipoGolpe.COMBO,
					golpe.pvp(), golpe.lado(), golpe.valor(), false,
					golpe.habilidade(), golpe.limpo(), golpe.chefe(),
					golpe.feixe(), golpe.anguloGraus());
		base.aoAcertar(d, s, entrega);
		// The esplendor gain is paid after the base has handled the hit.
		if (pediuEmpurrao) GANHO.chamar(base, d, s, n(d, SEM_MAOS, "esplendor"), G_SEM_MAOS);
		if (forcou && s.faixa == 0 && vale(d, j, FERIDO))
			GANHO.chamar(base, d, s, n(d, FERIDO, "leve"), G_FERIDO);
		// Death-beam hits pay DEDO at most once per target within the mesmoRaioS window. A repeat
		// inside that window pays nothing.
		if (golpe.alvo() != null && raio(golpe.habilidade()) && vale(d, j, DEDO)) {
			Long debaixo = j.raios.get(golpe.alvo());
			if (debaixo == null || agora - debaixo >= ms(d, DEDO, "mesmoRaioS")) {
				// The map is cleared outright past 16 entries to bound its size.
				if (j.raios.size() > 16) j.raios.clear();
				j.raios.put(golpe.alvo(), agora);
				GANHO.chamar(base, d, s, n(d, DEDO, "raio"), 3);
				provou(j, s, DEDO, E_DEDO, agora);
			}
		}
	}

	/**
	 * Matches the ability name by lowercase substring. Null or blank names return false.
	 */
	static boolean raio(String nome) {
		if (nome == null || nome.isBlank()) return false;
		String n = nome.toLowerCase(Locale.ROOT);
		return n.contains("raio_da_morte") || n.contains("dedo_da_morte")
				|| n.contains("deathbeam") || n.contains("death_beam");
	}

	@PorCima
	public void aoApanhar(ContextoDivino d, GoldenII.Estado s, GolpeDivino golpe) {
		Jogador j = j(d);
		// A missing attacker gives NaN distance, which compares false. The finally block resets
		// apanhandoPerto even if the base throws. A clean hit also ends the SEM_MAOS chain and
		// loses any running bet.
		if (golpe != null && golpe.limpo()) {
			long agora = d.agoraMs();
			double de = golpe.atacante() == null ? Double.NaN : d.distanciaAte(golpe.atacante());
			j.apanhandoPerto = de <= n(d, DEDO, "pertoBlocos");
			try {
				base.aoApanhar(d, s, golpe);
			} finally {
				j.apanhandoPerto = false;
			}
			j.smUsos = 0;
			if (j.apostaAte > agora) fimAposta(d, s, j, false, agora);
			return;
		}
		base.aoApanhar(d, s, golpe);
	}

	@PorCima
	public void aoDerrotar(ContextoDivino d, GoldenII.Estado s, UUID alvo) {
		Jogador j = j(d);
		long agora = d.agoraMs();
		// fiadoDerrotou is set only while fiado runs, when the target's last-hit record has first
		// value 1 and is at most 1500 ms old.
		long[] ulti = alvo == null ? null : s.ultimoGolpe.get(alvo);
		if (j.fiadoAte > agora && ulti != null && ulti[0] == 1L
				&& agora - ulti[1] <= 1500L) j.fiadoDerrotou = true;
		base.aoDerrotar(d, s, alvo);
	}

	@PorCima
	public void aoReacaoAlvo(ContextoDivino d, GoldenII.Estado s, GanchosII.ReacaoAlvo reacao) {
		Jogador j = j(d);
		base.aoReacaoAlvo(d, s, reacao);
		// Target reactions matter only while the pose window is open.
		if (reacao == null || s.poseAte <= d.agoraMs()) return;
		if (reacao.reacao() == GanchosII.Reacao.GOLPE_ERROU) {
			if (!j.poseGanhou && !s.poseAcertada) errouNaPose(d, s, j);
		} else if (reacao.reacao() == GanchosII.Reacao.GOLPE_INICIO) j.poseAmeaca = true;
	}

	@PorCima
	public void aoTecnicaDoAlvo(ContextoDivino d, GoldenII.Estado s, GanchosII.TecnicaUsada usada) {
		base.aoTecnicaDoAlvo(d, s, usada);
		if (usada == null || s.poseAte <= d.agoraMs()) return;
		switch (usada.categoria()) {
			case GOLPE, GOLPE_FORTE, TECNICA -> j(d).poseAmeaca = true;
			default -> {}
		}
	}

	@Override
	protected String habilidade(ContextoDivino d, GoldenII.Estado s, Jogador j,
								String habilidade, int slot, long agora) {
		switch (habilidade) {
			case SEM_MAOS -> {
				j.semMaosAte = agora + ms(d, SEM_MAOS, "duracaoS");
				// The chain starts at 1 only when esplendor is at most demo.de + 0.5 (40.5 by
				// default) and grows up to demo.usos. With usos 2 the sequence is 1, 2, then the
				// count is recomputed from esplendor.
				if (j.smUsos > 0 && j.smUsos < ni(d, SEM_MAOS, "demo.usos"))
					j.smUsos++;
				else
					j.smUsos = s.esplendor <= n(d, SEM_MAOS, "demo.de") + 0.5 ? 1 : 0;
				d.guardaDesligada(true);
				return "";
			}
			case APOSTA -> {
				if (s.apagadoAte > agora) return R_APAGADO;
				if (s.esplendor < n(d, APOSTA, "minimo")) return R_SEM_ESPLENDOR;
				// The stake is clamped to zero or more. It also lowers an active fiado floor, so
				// the next floor pass does not raise esplendor back up.
				double aposta = Math.max(0, n(d, APOSTA, "aposta"));
				MUDAR.chamar(base, d, s, -aposta, -1);
				if (j.fiadoPiso > 0) j.fiadoPiso = Math.max(0, j.fiadoPiso - aposta);
				j.apostaAte = agora + ms(d, APOSTA, "duracaoS");
				j.apostaAcoes = 0;
				return "";
			}
			case FIADO -> {
				if (s.apagadoAte > agora) return R_APAGADO;
				if (s.esplendor < n(d, FIADO, "minimo")) return R_SEM_ESPLENDOR;
				// The floor is salto capped by base.max(d), and it raises esplendor immediately.
				j.fiadoPiso = Math.min(base.max(d), n(d, FIADO, "salto"));
				s.esplendor = Math.max(s.esplendor, j.fiadoPiso);
				s.zeroArmado = true;
				j.fiadoAte = agora + ms(d, FIADO, "duracaoS");
				j.fiadoDerrotou = false;
				j.fiadoSairAte = 0L;
				return "";
			}
			default -> {
				return "sem_mecanica";
			}
		}
	}

	@Override
	protected void aoSair(ContextoDivino d, Jogador j, GoldenII.Estado s) {
		// Leaving during fiado applies the conta cap. Leaving during SEM_MAOS turns the guard back
		// on.
		if (j.fiadoAte > 0) s.esplendor = Math.min(s.esplendor, n(d, FIADO, "conta"));
		if (j.semMaosAte > 0) {
			j.semMaosAte = 0L;
			d.guardaDesligada(false);
		}
	}
}
