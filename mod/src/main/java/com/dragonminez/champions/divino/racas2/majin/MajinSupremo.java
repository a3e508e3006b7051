package com.dragonminez.champions.divino.racas2.majin;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.divino.MotivoFim;
import com.dragonminez.champions.divino.PainelDados;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.racas2.comum.Contagens;
import com.dragonminez.champions.divino.racas2.comum.CorrenteII;
import com.dragonminez.champions.divino.racas2.comum.MedidasII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A Raça Suprema Majin — esticão, laço e balanço. O DOM prende um alvo à frente no laço, ancora
 * o balanço num bloco na mira ou, com o laço ativo, dispara o estilingue; SEGURAR, com o laço,
 * puxa o alvo.
 *
 * <p>O esticão sobe com o tempo laçado, conforme a faixa de distância, e zera pouco depois sem
 * laço. Impacto forte com o esticão alto rompe o fio e trava o laço por um tempo.
 */
public final class MajinSupremo implements MecanicaDivinaII<EstadoEsticao>, CorrenteII<EstadoEsticao>,
		MedidasII<EstadoEsticao> {

	public static final String R_MAX = "recurso.max", R_LACO_BLOCOS = "recurso.lacoBlocos";
	public static final String R_LACO_S = "recurso.lacoS", R_SEM_LACO_S = "recurso.semLacoS";
	public static final String R_PERTO = "recurso.sobe.pertoBlocos", R_MEIO = "recurso.sobe.meioBlocos";
	public static final String R_MEIO_S = "recurso.sobe.meioPorS", R_LONGE_S = "recurso.sobe.longePorS";
	public static final String R_MULT = "recurso.sobe.mult";
	public static final String D_BASE = "dom.base", D_POR = "dom.porPonto", D_TETO = "dom.teto";
	public static final String D_RECARGA = "dom.recargaS", D_BLOCO_RECARGA = "dom.blocoRecargaS";
	public static final String D_CONE = "dom.cone", D_ALCANCE_GOLPE = "dom.alcanceGolpe";
	public static final String S_PUXA = "domSegurar.puxaBlocos", S_PUXA_CHEFE = "domSegurar.puxaChefe";
	public static final String S_RECARGA = "domSegurar.recargaS";
	public static final String G_FRACAO = "graca.fracao", G_EMPURRAO = "graca.empurrao";
	public static final String G_ESTICAO = "graca.esticao", G_RECARGA = "graca.recargaS";
	public static final String P_ROMPE = "preco.rompeBlocos", P_MIN = "preco.esticaoMin";
	public static final String P_PUXADO = "preco.puxado", P_TRAVA = "preco.travaS";
	public static final String A_ESTICAO = "estadoAlto.esticao", X_NIVEL = "deixa.nivel";
	public static final String X_LAPIDADA = "deixa.lapidada", K_ABRACO = "golpes.abracoEsticao";
	public static final String K_CORRENTE = "golpes.correntePuxa", K_CORRENTE_S = "golpes.correnteIntervaloS";
	public static final String K_PLENO_S = "golpes.plenoS", Q_RICOCHETES = "proezas.ricochetes";
	public static final String Q_BLOCOS = "proezas.blocos", Q_JANELA_S = "proezas.janelaS";

	public static final int EV_LACO = 100;
	public static final int EV_ESTILINGUE = 101;
	public static final int EV_PUXAR = 102;
	public static final int EV_RICOCHETE = 103;
	public static final int EV_FIO_ROMPIDO = 104;
	public static final int EV_LACO_FIM = 105;
	public static final int EV_ABRACO = 106;

	public static final String PROEZA_A = "tres_ricochetes";
	public static final String PROEZA_B = "trinta_blocos";
	public static final String PROEZA_C = "estilingue_pleno_chefe";

	public static final String ID_LACO = "laco", ID_BALANCO = "balanco";

	private static final Map<String, DivinoConfig.Par> PADROES = PonteII.padroes(
			R_MAX, 100, 100, R_LACO_BLOCOS, 14, 14, R_LACO_S, 10, 10, R_SEM_LACO_S, 3, 3,
			R_PERTO, 6, 6, R_MEIO, 10, 10, R_MEIO_S, 12, 12, R_LONGE_S, 25, 25, R_MULT, 1, 1,
			D_BASE, 0.5D, 0.5D, D_POR, 0.008D, 0.008D, D_TETO, 1.3D, 0.7D,
			D_RECARGA, 4, 4, D_BLOCO_RECARGA, 2, 2, D_CONE, 20, 20, D_ALCANCE_GOLPE, 4.5D, 4.5D,
			S_PUXA, 3, 1, S_PUXA_CHEFE, 1, 1, S_RECARGA, 8, 8,
			G_FRACAO, 0.3D, 0.15D, G_EMPURRAO, 2, 1, G_ESTICAO, 15, 15, G_RECARGA, 1.5D, 1.5D,
			P_ROMPE, 16, 16, P_MIN, 50, 50, P_PUXADO, 2, 1, P_TRAVA, 3, 3, A_ESTICAO, 60, 60,
			X_NIVEL, 10, 10, X_LAPIDADA, 15, 15,
			K_ABRACO, 10, 10, K_CORRENTE, 0.3D, 0.3D, K_CORRENTE_S, 0.25D, 0.25D, K_PLENO_S, 0.8D, 0.8D,
			Q_RICOCHETES, 3, 3, Q_BLOCOS, 30, 30, Q_JANELA_S, 10, 10,
			"dom.pvpAtivo", 1, 1, "domSegurar.pvpAtivo", 1, 1,
			"graca.pvpAtivo", 1, 1,
			"preco.pvpAtivo", 1, 1);

	@Override
	public RacaDivina raca() {
		return RacaDivina.MAJIN;
	}

	@Override
	public int esquemaPainel() {
		return 2;
	}

	@Override
	public Map<String, DivinoConfig.Par> numerosPadrao() {
		return PADROES;
	}

	@Override
	public List<String> proezas() {
		return List.of(PROEZA_A, PROEZA_B, PROEZA_C);
	}

	@Override
	public List<String> golpesExclusivos() {
		return List.of("abraco_de_goma", "estilingue");
	}

	@Override
	public String propriedade() {
		return "corrente_presa";
	}

	@Override
	public EstadoEsticao novoEstado(ContextoDivino ctx) {
		EstadoEsticao e = new EstadoEsticao();
		// The degrau stays within 0..3 whatever lapidacao returns.
		e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
		return e;
	}

	@Override
	public void aoPasso(ContextoDivino ctx, EstadoEsticao e, long deltaMs) {
		long agora = ctx.agoraMs();
		// aoGolpeExclusivo has no context, so the abraço is only queued there and carried out here
		// on the next step. The queue is cleared before the call, so a failed prender is not
		// retried every step.
		if (e.abracoPendente != null) {
			UUID alvo = e.abracoPendente;
			e.abracoPendente = null;
			abraco(ctx, e, alvo);
		}
		// The balanço ends here after 700 ms, even though its hook was requested for 1000 ms.
		if (e.lacoPonto != null && agora >= e.balancoAte) {
			ctx.soltarLaco(ID_BALANCO);
			e.lacoPonto = null;
		}
		if (e.lacado()) {
			double dist = ctx.distanciaAte(e.lacoAlvo);
			e.distancia = dist;
			if (Double.isNaN(dist)) {
				fimDoLaco(ctx, e, 2); // perdeu o alvo — fio cortado
				return;
			}
			// Past P_ROMPE (16 blocks by default) the line always ends. With the price enabled it
			// counts as a break with a lockout; otherwise it is a plain end.
			if (dist > ctx.numero(P_ROMPE)) {
				// Fio rompe sozinho por distância.
				if (PonteII.ligada(ctx, ItemKit.PRECO, "preco")) fioRompido(ctx, e, 1);
				else fimDoLaco(ctx, e, 1);
				return;
			}
			if (agora >= e.lacoAte) { // fim do laço: expirou
				fimDoLaco(ctx, e, 1);
				return;
			}
			// A negative delta counts as zero, so neither the time nor the esticão goes backwards.
			e.tempoLacadoMs += Math.max(0L, deltaMs);
			// The gain scales with elapsed time. With the defaults, at 8 blocks (between 6 and 10)
			// the rate is 12 per second, so a 500 ms step adds 6. At 10 blocks or more the rate is
			// 25 per second, so the same step adds 12.5.
			double sobe = sobePorS(ctx, dist) * Math.max(0L, deltaMs) / 1000.0;
			e.esticao = Math.min(ctx.numero(R_MAX), e.esticao + sobe);
		} else {
			e.distancia = Double.NaN;
			// Esticão without a laço, such as the Deixa bonus, survives only until soltoAte. After
			// that it drops straight to zero instead of decaying.
			if (e.esticao > 0.0 && agora >= e.soltoAte) e.esticao = 0.0; // sem laço, zera após o prazo
		}
		// A janela da proeza dos blocos corre mesmo sem o fio.
		double janela = ctx.numero(Q_JANELA_S) * 1000.0;
		while (!e.viagens.isEmpty() && agora - e.viagens.peekFirst()[0] > janela) e.viagens.pollFirst();
	}

	/** Esticão ganho por segundo, pela faixa de distância; abaixo da faixa de perto não sobe. */
	static double sobePorS(ContextoDivino ctx, double dist) {
		if (dist >= ctx.numero(R_PERTO)) {
			return Math.max(0.0, (dist < ctx.numero(R_MEIO) ? ctx.numero(R_MEIO_S) : ctx.numero(R_LONGE_S))
					* ctx.numero(R_MULT));
		}
		return 0.0;
	}

	@Override
	public ResultadoDom aoUsarDom(ContextoDivino ctx, EstadoEsticao e, DomEntrada.Acao acao, int fase) {
		// SEGURAR goes to puxar before the DOM switch is checked, because puxar checks its own
		// "domSegurar" switch.
		if (acao == DomEntrada.Acao.SEGURAR) return puxar(ctx, e);
		if (!PonteII.ligada(ctx, ItemKit.DOM, "dom")) return ResultadoDom.recusado("desligado");
		// With a laço active the lockout is not checked, since only laco() refuses during
		// travaAte.
		if (e.lacado()) return estilingue(ctx, e);
		return laco(ctx, e);
	}

	/** Prende o alvo que está na frente ou, sem alvo, ancora o balanço no bloco na mira. */
	private ResultadoDom laco(ContextoDivino ctx, EstadoEsticao e) {
		long agora = ctx.agoraMs();
		if (agora < e.travaAte) return ResultadoDom.recusado("p2.majin.trava");
		double alcanceLaco = ctx.numero(R_LACO_BLOCOS);
		ContextoDivino.AlvoVisto alvo = ctx.alvoNaFrente(alcanceLaco, ctx.numero(D_CONE));
		if (alvo != null) {
			String e2 = prender(ctx, e, alvo.id());
			// A successful laço has no recharge, so the estilingue can follow at once.
			return e2.isEmpty() ? ResultadoDom.usado(0L) : ResultadoDom.recusado(motivo(e2));
		}
		ContextoDivino.Posicao mira = PonteII.blocoNaMira(ctx, alcanceLaco);
		if (mira != null) {
			String e2 = ctx.prenderLaco(new GanchosII.LacoPedido(null, null, mira, false,
					ctx.numero(P_ROMPE), 1000L, ID_BALANCO));
			if (!e2.isEmpty()) return ResultadoDom.recusado(motivo(e2));
			ContextoDivino.Posicao eu = ctx.posicao();
			e.lacoPonto = mira;
			e.balancoAte = agora + 700L;
			// Without the owner's position, x1/y1/z1 keep their previous values.
			if (eu != null) {
				e.x1 = eu.x();
				e.y1 = eu.y();
				e.z1 = eu.z();
			}
			e.x2 = mira.x();
			e.y2 = mira.y();
			e.z2 = mira.z();
			e.lacoRede = 0;
			// Leva o jogador até perto do bloco; a distância percorrida conta para a proeza dos
			// blocos.
			double recuo = eu == null ? 0.0 : Math.sqrt(eu.distancia2(mira));
			ContextoDivino.Posicao destino = eu == null ? mira : PonteII.passo(eu, mira, Math.max(0.0,
					recuo - 1.2));
			String esticao = ctx.moverDono(destino, 2.5);
			if (esticao.isEmpty()) viajou(ctx, e, Math.max(0.0, recuo - 1.2));
			e.contagens.somar("balanco");
			ctx.evento(EV_LACO, 2, 0);
			return ResultadoDom.usado((long) (ctx.numero(D_BLOCO_RECARGA) * 1000.0));
		}
		return ResultadoDom.recusado("sem_alvo");
	}

	/** Prende o alvo no laço; devolve o erro do pedido ou vazio quando prendeu. */
	String prender(ContextoDivino ctx, EstadoEsticao e, UUID alvo) {
		long agora = ctx.agoraMs();
		// The laço never lasts more than 10 s, whatever R_LACO_S says. The default of 10 already
		// reaches that cap.
		long dur = (long) Math.min(10000.0, ctx.numero(R_LACO_S) * 1000.0);
		String erro = ctx.prenderLaco(new GanchosII.LacoPedido(null, alvo, null, false,
				ctx.numero(P_ROMPE), dur, ID_LACO));
		if (!erro.isEmpty()) return erro;
		ContextoDivino.Posicao eu = ctx.posicao();
		ContextoDivino.Posicao ele = ctx.posicaoDe(alvo);
		e.lacoAlvo = alvo;
		e.lacoPonto = null;
		e.lacoDesde = agora;
		e.lacoAte = agora + dur;
		e.ricochetesNoLaco = 0;
		if (eu != null) {
			e.x1 = eu.x();
			e.y1 = eu.y();
			e.z1 = eu.z();
		}
		if (ele != null) { // o fio marca o corpo, não os pés
			e.x2 = ele.x();
			e.y2 = ele.y() + 1.0;
			e.z2 = ele.z();
		} else {
			// Without the target's position the line collapses onto the owner's point.
			e.x2 = e.x1;
			e.y2 = e.y1;
			e.z2 = e.z1;
		}
		e.lacoRede = PonteII.idRede(ctx, alvo);
		e.distancia = ctx.distanciaAte(alvo); // primeira leitura já neste passo
		// Clears the decay deadline so a running laço cannot be cut by a stale soltoAte.
		e.soltoAte = 0L;
		e.contagens.somar("laco");
		ctx.evento(EV_LACO, 1, 0);
		return "";
	}

	/** DOM com o laço ativo: leva o Majin até o alvo, golpeia com a força do esticão e solta o
	 * laço. Com o esticão cheio o golpe é pleno. */
	private ResultadoDom estilingue(ContextoDivino ctx, EstadoEsticao e) {
		UUID alvo = e.lacoAlvo;
		ContextoDivino.Posicao eu = ctx.posicao();
		ContextoDivino.Posicao ele = ctx.posicaoDe(alvo);
		if (ele == null) {
			fimDoLaco(ctx, e, 2);
			return ResultadoDom.recusado("sem_alvo");
		}
		// The esticão is read before anything else; the event carries it, and it is zeroed only at
		// the end.
		double ativo = e.esticao;
		// The 1e-6 tolerance lets a value accumulated from fractions count as full.
		boolean pleno = ativo >= ctx.numero(R_MAX) - 1e-6;
		double mult = multEstilingue(ctx, ativo);
		if (eu != null) {
			// O Majin desliza até perto do alvo para o golpe.
			double recuo = Math.sqrt(eu.distancia2(ele));
			String esticao = ctx.moverDono(PonteII.passo(eu, ele, Math.max(0.0, recuo - 1.2)), 3.0);
			if (esticao.isEmpty()) viajou(ctx, e, Math.max(0.0, recuo - 1.2));
		}
		ctx.golpear(alvo, mult, TipoGolpe.FORTE,
				pleno ? "estilingue_pleno" : "estilingue",
				ctx.numero(D_ALCANCE_GOLPE));
		long agora = ctx.agoraMs();
		if (pleno) {
			// For K_PLENO_S (0.8 s) reacaoExtra returns 1 against this target.
			e.plenoAlvo = alvo;
			e.plenoAte = agora + (long) (ctx.numero(K_PLENO_S) * 1000.0);
			e.contagens.somar("estilingue_pleno");
			if (PonteII.chefe(ctx, alvo)) PonteII.proeza(ctx, PROEZA_C, alvo);
		}
		e.contagens.somar("estilingue");
		ctx.evento(EV_ESTILINGUE, (int) Math.round(ativo), pleno ? 1 : 0);
		ctx.soltarLaco(ID_LACO);
		limparLaco(e);
		e.esticao = 0.0;
		return ResultadoDom.usado((long) (ctx.numero(D_RECARGA) * 1000.0));
	}

	/** Multiplicador do estilingue pelo esticão, limitado entre zero e o teto. */
	static double multEstilingue(ContextoDivino ctx, double ativo) {
		// With the defaults the multiplier is 0.5 + 0.008 × esticão. At 50 esticão that gives 0.9,
		// and at 100 it gives 1.3, which hits the D_TETO cap.
		return Math.max(0.0, Math.min(ctx.numero(D_TETO), ctx.numero(D_BASE)
				+ ctx.numero(D_POR) * Math.max(0.0, ativo)));
	}

	/** SEGURAR com o laço ativo: puxa o alvo para o dono e solta o laço. Exige maestria 2. */
	private ResultadoDom puxar(ContextoDivino ctx, EstadoEsticao e) {
		// Mastery is checked first, so without it the refusal is always "maestria", whatever the
		// switch or laço.
		if (ctx.nivelKit() < 2) return ResultadoDom.recusado("maestria");
		if (!PonteII.ligada(ctx, ItemKit.DOM, "domSegurar")) return ResultadoDom.recusado("desligado");
		if (!e.lacado()) return ResultadoDom.recusado("p2.majin.sem_laco");
		UUID alvo = e.lacoAlvo;
		double puxa = PonteII.chefe(ctx, alvo) ? ctx.numero(S_PUXA_CHEFE) : ctx.numero(S_PUXA);
		ctx.impulso(alvo, ctx.posicao(), -Math.abs(puxa)); // impulso negativo: na direção do dono
		ctx.soltarLaco(ID_LACO);
		limparLaco(e);
		e.esticao = 0.0;
		e.contagens.somar("puxar");
		ctx.evento(EV_PUXAR, (int) Math.round(puxa), 0);
		return ResultadoDom.usado((long) (ctx.numero(S_RECARGA) * 1000.0));
	}

	/** Dano recebido: golpe forte com o esticão alto rompe o fio; golpe forte corpo a corpo
	 * dispara o ricochete, que devolve parte ao atacante e, com o laço, repõe esticão. */
	@Override
	public void aoApanhar(ContextoDivino ctx, EstadoEsticao e, GolpeDivino g) {
		// Mechanic damage is ignored, so the ricochete's own hit cannot set off another ricochete.
		if (g.daMecanica() || g.atacante() == null) return;
		long agora = ctx.agoraMs();
		// Impacto forte com o fio tenso rompe o laço.
		if (e.lacado() && g.forte() && e.esticao >= ctx.numero(P_MIN, g.pvp())
				&& PonteII.ligada(ctx, ItemKit.PRECO, "preco", g.pvp())) {
			fioRompido(ctx, e, 2);
		}
		if (g.corpoACorpo() && g.forte() && agora >= e.gracaProntaEm
				&& PonteII.ligada(ctx, ItemKit.GRACA, "graca", g.pvp())) {
			ctx.golpear(g.atacante(), ctx.numero(G_FRACAO, g.pvp()), TipoGolpe.CONTRA,
					"ricochete");
			ctx.impulso(g.atacante(), ctx.posicao(), Math.abs(ctx.numero(G_EMPURRAO, g.pvp())));
			// The ricochete then waits G_RECARGA (1.5 s by default).
			e.gracaProntaEm = agora + (long) (ctx.numero(G_RECARGA, g.pvp()) * 1000.0);
			e.contagens.somar("ricochete");
			PonteII.graca(ctx, "ricochete", g.atacante());
			if (e.lacado()) {
				e.esticao = Math.min(ctx.numero(R_MAX), e.esticao
						+ ctx.numero(G_ESTICAO, g.pvp()));
				e.ricochetesNoLaco++;
				// The test uses == and not >=, so the feat fires only once per laço. limparLaco
				// resets the counter for the next one.
				if (e.ricochetesNoLaco == (int) ctx.numero(Q_RICOCHETES)) {
					PonteII.proeza(ctx, PROEZA_A, g.atacante());
				}
			}
			ctx.evento(EV_RICOCHETE, (int) Math.round(e.esticao), 0);
		}
	}

	/** Corpo a corpo no alvo laçado: a corrente o puxa para o dono, com intervalo mínimo. */
	@Override
	public void aoAcertar(ContextoDivino ctx, EstadoEsticao e, GolpeDivino g) {
		if (g.daMecanica() || !g.corpoACorpo() || !e.lacado()) return;
		if (!e.lacoAlvo.equals(g.alvo())) return;
		long agora = ctx.agoraMs();
		// Pulls from the corrente are at least K_CORRENTE_S apart, 250 ms by default.
		if (agora - e.correnteEm < (long) (ctx.numero(K_CORRENTE_S) * 1000.0)) return;
		e.correnteEm = agora;
		ctx.impulso(g.alvo(), ctx.posicao(), -Math.abs(ctx.numero(K_CORRENTE, g.pvp())));
	}

	/** Derrotado o alvo laçado, o laço termina. */
	@Override
	public void aoDerrotar(ContextoDivino ctx, EstadoEsticao e, UUID alvo) {
		if (alvo != null && alvo.equals(e.lacoAlvo)) fimDoLaco(ctx, e, 2);
	}

	@Override
	public void aoTrocarMundo(ContextoDivino ctx, EstadoEsticao e) {
		if (e.lacado()) fimDoLaco(ctx, e, 2);
		e.lacoPonto = null;
	}

	@Override
	public void aoDestransformar(ContextoDivino ctx, EstadoEsticao e, MotivoFim motivo) {
		// O fio nunca sobrevive à transformação.
		if (e.lacado() || e.lacoPonto != null) ctx.soltarLaco("");
		limparLaco(e);
		e.esticao = 0.0;
	}

	/** Fio rompido: solta o laço, puxa o dono um tanto na direção do alvo, zera o esticão e trava
	 * o laço por um tempo. */
	void fioRompido(ContextoDivino ctx, EstadoEsticao e, int tipo) {
		UUID alvo = e.lacoAlvo;
		ContextoDivino.Posicao eu = ctx.posicao();
		ContextoDivino.Posicao ele = alvo == null ? null : ctx.posicaoDe(alvo);
		ctx.soltarLaco(ID_LACO);
		if (eu != null && ele != null) {
			// O dono é puxado pelo tranco na direção do alvo.
			ctx.moverDono(PonteII.passo(eu, ele, Math.abs(ctx.numero(P_PUXADO))), 2.0);
		}
		limparLaco(e);
		e.esticao = 0.0;
		// During P_TRAVA (3 s) neither laco() nor the abraço can start a new laço.
		e.travaAte = ctx.agoraMs() + (long) (ctx.numero(P_TRAVA) * 1000.0);
		e.contagens.somar("fio_rompido");
		ctx.evento(EV_FIO_ROMPIDO, tipo, 0);
		ctx.aviso("message.dragonminez.divino.p2.majin.fio_rompido");
		PonteII.preco(ctx, "fio_rompido");
	}

	/** Fim do laço: solta e zera o esticão. */
	void fimDoLaco(ContextoDivino ctx, EstadoEsticao e, int tipo) {
		ctx.soltarLaco(ID_LACO);
		limparLaco(e);
		e.esticao = 0.0;
		ctx.evento(EV_LACO_FIM, tipo, 0);
	}

	private static void limparLaco(EstadoEsticao e) {
		e.lacoAlvo = null;
		e.lacoAte = 0L;
		e.distancia = Double.NaN;
		e.ricochetesNoLaco = 0;
		e.lacoRede = 0;
	}

	/** A faixa de distância do laço (0 a 3); 0 sem laço. */
	static int faixa(ContextoDivino ctx, EstadoEsticao e) {
		double dist = e.distancia;
		if (!e.lacado() || !Double.isFinite(dist)) return 0;
		// The top band covers the last 2 blocks before the break; with the defaults that is 14 to
		// 16.
		if (dist >= ctx.numero(P_ROMPE) - 2.0) return 3;
		if (dist >= ctx.numero(R_MEIO)) return 2;
		return dist >= ctx.numero(R_PERTO) ? 1 : 0;
	}

	/** Registra o deslocamento para a proeza dos blocos, com teto por viagem. */
	private void viajou(ContextoDivino ctx, EstadoEsticao e, double blocos) {
		long agora = ctx.agoraMs();
		// Each trip counts at most 8 blocks in PvP and 14 otherwise, so a single long pull cannot
		// complete the feat on its own.
		double teto = ctx.emPvp() ? 8.0 : 14.0;
		e.viagens.addLast(new double[]{ agora, Math.max(0.0, Math.min(teto, blocos)) });
		double soma = 0.0;
		for (double[] v : e.viagens) soma += v[1];
		// The window is emptied when the feat is awarded, so the next award needs a fresh 30
		// blocks.
		if (soma >= ctx.numero(Q_BLOCOS)) {
			e.viagens.clear();
			PonteII.proeza(ctx, PROEZA_B, e.lacoAlvo);
		}
	}

	private void abraco(ContextoDivino ctx, EstadoEsticao e, UUID alvo) {
		if (alvo == null) return;
		// On the laced target the abraço adds K_ABRACO. With no laço it tries to start one,
		// provided there is no lockout and the DOM switch is on. In any other case nothing is
		// counted.
		if (e.lacado() && alvo.equals(e.lacoAlvo)) {
			e.esticao = Math.min(ctx.numero(R_MAX), e.esticao + ctx.numero(K_ABRACO));
		} else if (!e.lacado() && ctx.agoraMs() >= e.travaAte
				&& PonteII.ligada(ctx, ItemKit.DOM, "dom")) {
			if (!prender(ctx, e, alvo).isEmpty()) return;
		} else {
			return;
		}
		e.contagens.somar("abraco");
		ctx.evento(EV_ABRACO, (int) Math.round(e.esticao), 0);
	}

	static String motivo(String gancho) {
		if ("sem_gancho".equals(gancho)) return "desligado";
		if ("longe".equals(gancho) || "sem_alvo".equals(gancho)) return gancho;
		return "bloqueado";
	}

	@Override
	public void aoGolpeExclusivo(EstadoEsticao e, String id, UUID alvo, boolean ok, double mult,
			long agoraMs) {
		if ("abraco_de_goma".equals(id) && ok && alvo != null) {
			e.abracoPendente = alvo;
		}
	}

	@Override
	public int reacaoExtra(EstadoEsticao e, UUID alvo, LadoGolpe lado, boolean virado, long agoraMs) {
		if (alvo != null && alvo.equals(e.plenoAlvo) && agoraMs < e.plenoAte) return 1;
		return 0;
	}

	// -------------------------------------------------------------------------
	// Painel e visível
	// -------------------------------------------------------------------------

	@Override
	public void painel(ContextoDivino ctx, EstadoEsticao e, PainelDados d) {
		long agora = ctx.agoraMs();
		double rompe = ctx.numero(P_ROMPE);
		// 0 esticão · 1 máximo · 2 degrau · 3 bandeiras [laçado, travado] · 4 distância×10 ·
		// 5 prazo do laço ou do balanço · 6 trava · 7 rompe (blocos) · 8 faixa (0-3) ·
		// 9 ricochetes no laço · 10 recarga do ricochete · 11 bandeiras [estado alto, pleno,
		// balanço, esticão solto fora do laço].
		d.valor(0, (int) Math.floor(e.esticao))
				.valor(1, (int) ctx.numero(R_MAX))
				.valor(2, e.degrau)
				.bandeiras(3, e.lacado(), agora < e.travaAte)
				.valor(4, e.lacado() && Double.isFinite(e.distancia)
						? (int) Math.round(e.distancia * 10.0) : 0)
				.prazo(5, e.lacado() ? PonteII.prazo(e.lacoAte)
						: e.lacoPonto != null ? PonteII.prazo(e.balancoAte) : 0L)
				.prazo(6, agora < e.travaAte ? PonteII.prazo(e.travaAte) : 0L)
				.valor(7, (int) Math.round(rompe))
				.valor(8, faixa(ctx, e))
				.valor(9, e.ricochetesNoLaco)
				.prazo(10, agora < e.gracaProntaEm ? PonteII.prazo(e.gracaProntaEm) : 0L)
				.bandeiras(11, estadoAlto(ctx, e), e.esticao >= ctx.numero(R_MAX) - 1e-6,
						e.lacoPonto != null, !e.lacado() && e.esticao > 0.0);
	}

	@Override
	public void visivel(ContextoDivino ctx, EstadoEsticao e, VisivelDados d) {
		long agora = ctx.agoraMs();
		// The visible value is rounded down to tens, so 57 shows as 50. The line color uses the
		// same value.
		int bloco = (int) Math.floor(e.esticao / 10.0) * 10;
		d.valor(0, bloco).valor(1, (int) ctx.numero(R_MAX))
				.bandeiras(2, estadoAlto(ctx, e), e.lacado(), agora < e.travaAte)
				.valor(3, faixa(ctx, e))
				.bandeiras(4, e.esticao >= ctx.numero(R_MAX) - 1e-6, e.lacoPonto != null)
				.valor(7, e.degrau);
		// O fio do laço ou do balanço.
		if (e.lacado()) {
			int cor = bloco;
			d.marca(VisivelDados.linha(1,
					e.x1, e.y1 + 1.0, e.z1, e.x2, e.y2, e.z2, 0.08F, e.lacoAte, cor,
					100, e.lacoRede, true));
		} else if (e.lacoPonto != null) {
			d.marca(VisivelDados.linha(1,
					e.x1, e.y1 + 1.0, e.z1, e.x2, e.y2, e.z2, 0.08F, e.balancoAte, 0,
					100, 0, true));
		}
	}

	@Override
	public int recursoII(EstadoEsticao e) {
		// A missing state reads as zero.
		return e == null ? 0 : (int) Math.floor(e.esticao);
	}

	// -------------------------------------------------------------------------
	// Estado alto e Deixa
	// -------------------------------------------------------------------------

	@Override
	public boolean estadoAlto(ContextoDivino ctx, EstadoEsticao e) {
		return e.esticao >= ctx.numero(A_ESTICAO);
	}

	@Override
	public void aplicarBonusDeixa(ContextoDivino ctx, EstadoEsticao e, boolean lapidada,
			boolean pvp) {
		if (ctx.lapidacao() <= 0) return;
		// In PvP the bonus is halved, so a lapidada of 15 gives 7.5. The result is capped at
		// A_ESTICAO, so the Deixa alone can reach the high state but never pass it.
		double valor = ctx.numero(lapidada ? X_LAPIDADA : X_NIVEL, pvp) * (pvp ? 0.5 : 1.0);
		double teto = ctx.numero(A_ESTICAO, pvp);
		if (valor <= 0.0 || e.esticao >= teto) return;
		e.esticao = Math.min(teto, e.esticao + valor);
		// If there is no laço, the bonus decays after R_SEM_LACO_S unless a laço is set in time.
		if (!e.lacado()) e.soltoAte = ctx.agoraMs() + (long) (ctx.numero(R_SEM_LACO_S) * 1000.0);
	}

	// -------------------------------------------------------------------------
	// Preço
	// -------------------------------------------------------------------------

	@Override
	public boolean precoAtivo(ContextoDivino ctx, EstadoEsticao e) {
		return ctx.agoraMs() < e.travaAte;
	}

	@Override
	public long precoRestanteMs(ContextoDivino ctx, EstadoEsticao e) {
		return Math.max(0L, e.travaAte - ctx.agoraMs());
	}

	// -------------------------------------------------------------------------
	// Guardado / restaurado
	// -------------------------------------------------------------------------

	@Override
	public void aoGuardar(ContextoDivino ctx, EstadoEsticao e, double fracao) {
		double r = Double.isFinite(fracao) ? Math.max(0.0, Math.min(1.0, fracao)) : 0.0;
		// O fio nunca atravessa o save; o esticão perde a fração dada.
		limparLaco(e);
		e.lacoPonto = null;
		e.abracoPendente = null;
		// A fraction of 0.3 turns 77 into floor(53.9) = 53. The fraction is limited to 0..1, and a
		// non-finite fraction loses nothing.
		e.esticao = Math.floor(e.esticao * (1.0 - r));
	}

	@Override
	public boolean aoRestaurar(ContextoDivino ctx, EstadoEsticao e, long restanteMs) {
		e.degrau = Math.max(0, Math.min(3, ctx.lapidacao()));
		// Saved esticão has no laço, so the decay timer is re-armed from now.
		e.soltoAte = e.esticao > 0.0
				? ctx.agoraMs() + (long) (ctx.numero(R_SEM_LACO_S) * 1000.0) : 0L;
		return true;
	}

	// -------------------------------------------------------------------------
	// Medidas
	// -------------------------------------------------------------------------

	@Override
	public List<String> valores() {
		return List.of("esticao", "distancia_laco", "lacado", "tempo_lacado_s");
	}

	@Override
	public List<String> eventos() {
		return List.of("laco", "estilingue", "estilingue_pleno", "puxar", "ricochete",
				"fio_rompido", "balanco", "abraco");
	}

	@Override
	public double valor(EstadoEsticao e, String nome) {
		// A null name falls through to NaN, like any unknown name.
		return switch (nome == null ? "" : nome) {
			case "esticao" -> e.esticao;
			case "distancia_laco" -> e.lacado() && Double.isFinite(e.distancia) ? e.distancia : 0.0;
			case "lacado" -> e.lacado() ? 1.0 : 0.0;
			case "tempo_lacado_s" -> e.tempoLacadoMs / 1000.0;
			default -> Double.NaN;
		};
	}

	@Override
	public Contagens contagens(EstadoEsticao e) {
		return e.contagens;
	}
}
