/*
 * Implements the node mechanics for a race whose shared state is a list of ground cicatrizes kept
 * in EstadoCicatrizes, layered on MecanicaComNos. Three nodes have active abilities (riscar_chao,
 * chao_que_puxa, catapulta); the others change numbers in fNumero or act inside the step and hit
 * hooks. Per-player data lives in X. antesDoPasso applies dono_chao holds, ends drags and detects
 * catapulta landings, and depoisDoPasso arms the tranco, prunes X's per-cicatriz maps to live ids
 * and counts crossings. Hit and DOM callbacks set short-lived flags on X around the super call so
 * fNumero can see them, and clear them in finally blocks.
 */
package com.dragonminez.champions.divino.arvore.racas.grays;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.ContextoComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.EstadoNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.grays.EstadoCicatrizes;
import com.dragonminez.champions.divino.racas2.grays.ForcaAbsoluta;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * X is the per-player node state; the first type argument is the shared cicatriz state that every
 * hook receives.
 */
public final class GraysNos extends MecanicaComNos<EstadoCicatrizes, GraysNos.X> {

	public static final String RISCAR = "riscar_chao", PESO = "peso_que_fica", PUXA = "chao_que_puxa";
	public static final String BEIRA = "beira_quente", CATAPULTA = "catapulta";
	public static final String FUNDA = "cicatriz_funda", DONO = "dono_chao", ESTOPIM = "estopim";
	/**
	 * The eight node ids, in the order nos() reports them.
	 */
	public static final List<String> NOS = List.of(RISCAR, PESO, PUXA, BEIRA, CATAPULTA, FUNDA,
			DONO, ESTOPIM);

	/**
	 * Refusal code from puxar when there is no cicatriz at all.
	 */
	static final String SEM_CICATRIZ = "b.sem_cicatriz";
	/**
	 * Extra distance beyond a cicatriz's radius that still counts as standing on it; used by
	 * emCima, sob and the beira_quente margin.
	 */
	static final double FOLGA = 0.4;
	/**
	 * Marker id passed to VisivelDados for the drag start.
	 */
	static final int MARCA_RISCO = 5;
	static final int DE_NO = 5;
	/** expiry pushed out to while a cicatriz is held by dono_chao. */
	static final long PARADA_MS = 3_600_000L;
	/**
	 * Minimum gap between zone re-opens for a held cicatriz.
	 */
	static final long REABRIR_MS = 10_000L;

	/**
	 * falta is the expiry time in ms banked when a hold starts; pedida is when the zone was last
	 * requested for it.
	 */
	private static final class Parada {
		long falta;
		long pedida;
	}

	/**
	 * Maps and sets keyed by cicatriz id are pruned to live ids in depoisDoPasso and emptied in
	 * limpar.
	 */
	public static final class X extends EstadoNos {
		/**
		 * riscoDe is the drag start and is null when no drag runs; riscoAte is when the drag ends;
		 * riscoTravado records whether travarDono returned an empty result.
		 */
		public ContextoDivino.Posicao riscoDe;
		public long riscoAte;
		public boolean riscoTravado;
		/**
		 * Cicatriz id from a drag to the opponent ids seen on it in the previous step.
		 */
		public final Map<String, Set<UUID>> riscadas = new HashMap<>();
		/**
		 * Targets of the latest successful pull, and those of them hit since.
		 */
		public final Set<UUID> puxados = new HashSet<>();
		public final Set<UUID> puxadosAcertados = new HashSet<>();
		public long puxaEm;
		public long punhoEm;
		/**
		 * saltoEm is the catapulta launch time, with 0 meaning no landing is pending; dirX and
		 * dirZ hold the unit launch direction.
		 */
		public long saltoEm;
		public long quedaEm;
		public double dirX, dirZ;
		/**
		 * Keeps catapulta_acertou to one count per landing.
		 */
		public boolean quedaContou;
		/** set while a strong hit with cicatriz_funda may open a cicatriz. */
		public boolean abrindoFunda;
		/**
		 * Set only during a DOM use whose nearest cicatriz came from cicatriz_funda; fNumero then
		 * raises dom.impulso.
		 */
		public boolean erguendoFunda;
		/**
		 * Ids of cicatrizes opened during a strong hit with cicatriz_funda on.
		 */
		public final Set<String> fundas = new HashSet<>();
		/**
		 * Set during a hit while dono_chao is on and the limit is reached; fNumero then returns
		 * 1E09 for recurso.intervaloS.
		 */
		public boolean cheio;
		/** cicatriz id -> the time left that is banked while it is held. */
		public final Map<String, Parada> paradas = new HashMap<>();
		/** set while the hits of a detonation are being dealt. */
		public boolean detonando;
	}

	public GraysNos(ForcaAbsoluta base) {
		super(base);
	}

	@Override
	public List<String> nos() {
		return NOS;
	}

	@Override
	protected X novoX() {
		return new X();
	}

	@Override
	protected List<String> eventosDosNos() {
		return List.of("atravessou_risco", "puxa_quatro_punho", "tranco_golpe", "catapulta_acertou",
				"erguer_funda_4", "cicatriz_venceu", "detonou", "impacto_tranco_tres",
				"mundo_peso_cinco");
	}

	/**
	 * Returns a two-value pair per node: 16/20 for riscar_chao, 14/18 for chao_que_puxa, 15/20 for
	 * the rest.
	 */
	@Override
	public double[] recargaPadrao(String no) {
		return switch (no) {
		case RISCAR -> new double[]{16, 20};
		case PUXA -> new double[]{14, 18};
		default -> new double[]{15, 20};
		};
	}

	/**
	 * Cicatriz limit, never below 1; the int cast truncates, so 2.9 gives 2 and 0 gives 1.
	 */
	private static int max(ContextoDivino c) {
		return Math.max(1, (int) c.numero("recurso.max"));
	}

	/**
	 * A null position is never on a cicatriz.
	 */
	private static boolean nela(ContextoDivino.Posicao p, EstadoCicatrizes.Cicatriz c, double folga) {
		return p != null && PonteII.distanciaAoSegmento(p, c.a(), c.b()) <= c.raio() + folga;
	}

	/** opens a cicatriz. null if the zone could not be opened. */
	private static EstadoCicatrizes.Cicatriz abrir(ContextoDivino c, EstadoCicatrizes e,
			ContextoDivino.Posicao a, ContextoDivino.Posicao b) {
		if (a == null)
			return null;
		long agora = c.agoraMs();
		// Seconds to ms, e.g. 6.5 s gives 6500.
		long durMs = (long) (c.numero("recurso.duracaoS") * 1000.0);
		double largura = c.numero("recurso.largura");
		// The id comes from the incremented e.seq, so seq rises on every attempt, even a refused
		// one; aoAcertar compares seq before and after.
		String gate = "cic" + (++e.seq);
		// A non-empty result means the zone was refused; nothing is stored and seq stays raised.
		if (!c.abrirZona(new GanchosII.ZonaPedido(a, b, largura, durMs, "cicatriz", gate)).isEmpty())
			return null;
		// Evicts oldest-first until one slot is free, closing each evicted zone; with a limit of 3
		// and 3 stored, index 0 goes once.
		while (e.cicatrizes.size() >= max(c)) {
			EstadoCicatrizes.Cicatriz velha = e.cicatrizes.remove(0);
			c.fecharZona(velha.id());
			e.emCimaPor.remove(velha.id());
		}
		// The stored radius is capped at 12 and the stored expiry at 18 s even if the zone lasts
		// longer, e.g. duracaoS 25 gives a 25000 ms zone but ate = now + 18000.
		EstadoCicatrizes.Cicatriz cic = new EstadoCicatrizes.Cicatriz(gate, a, b,
				Math.min(12.0, largura), agora + Math.min(durMs, 18_000L));
		e.cicatrizes.add(cic);
		e.ultimaCicatriz = agora;
		e.contagens.somar("cicatriz");
		c.evento(100, e.cicatrizes.size(), 5);
		e.proximaConferencia = 0;
		return cic;
	}

	/**
	 * Removes the cicatriz from the list, drops its standing-on entry and closes its zone.
	 */
	private static void fechar(ContextoDivino c, EstadoCicatrizes e, EstadoCicatrizes.Cicatriz cic) {
		e.cicatrizes.remove(cic);
		e.emCimaPor.remove(cic.id());
		c.fecharZona(cic.id());
	}

	/** opponents standing on the cicatriz right now. */
	private static List<ContextoDivino.AlvoVisto> emCima(ContextoDivino c, EstadoCicatrizes.Cicatriz cic) {
		List<ContextoDivino.AlvoVisto> gente = new ArrayList<>();
		// The search circle around the centre covers the whole segment plus the radius, and nela
		// then keeps only those within FOLGA of the segment.
		for (ContextoDivino.AlvoVisto a : c.oponentesPerto(cic.centro(),
				cic.meioComprimento() + cic.raio() + 1.0, 8)) {
			if (nela(a.posicao(), cic, FOLGA))
				gente.add(a);
		}
		return gente;
	}

	/**
	 * Returns the first match in list order, so where cicatrizes overlap the oldest wins.
	 */
	private static EstadoCicatrizes.Cicatriz sob(EstadoCicatrizes e, ContextoDivino.Posicao p) {
		for (EstadoCicatrizes.Cicatriz cic : e.cicatrizes) {
			if (nela(p, cic, FOLGA))
				return cic;
		}
		return null;
	}

	/**
	 * Nearest cicatriz within dom.alcance. The range shrinks to the best distance so far, and <=
	 * lets a later equal one win: with range 10 and distances 6 then 6, the second is chosen. With
	 * no own position every distance is 0, so the last cicatriz wins.
	 */
	private static EstadoCicatrizes.Cicatriz maisPerto(ContextoDivino c, EstadoCicatrizes e) {
		ContextoDivino.Posicao me = c.posicao();
		EstadoCicatrizes.Cicatriz melhor = null;
		double alcance = c.numero("dom.alcance");
		for (EstadoCicatrizes.Cicatriz cic : e.cicatrizes) {
			double d = me == null ? 0 : PonteII.distanciaAoSegmento(me, cic.a(), cic.b());
			if (d <= alcance) {
				alcance = d;
				melhor = cic;
			}
		}
		return melhor;
	}

	/**
	 * Only three nodes have an active ability. An empty string means success and any other value
	 * is a refusal code.
	 */
	@Override
	protected String habilidade(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e,
			X x, String no, int id) {
		return switch (no) {
		case RISCAR -> riscar(c, x);
		case PUXA -> puxar(c, e, x);
		case CATAPULTA -> catapulta(c, e, x);
		default -> "sem_mecanica";
		};
	}

	/**
	 * Needs a known position and ground contact. The drag lasts arrastaS seconds, and fimDoRisco
	 * opens the cicatriz when it ends.
	 */
	private String riscar(ContextoComNos<EstadoCicatrizes, X> c, X x) {
		ContextoDivino.Posicao de = c.posicao();
		if (de == null || !c.movimento().noChao())
			return "b.no_chao";
		x.riscoDe = de;
		long s = ms(num("riscar_chao", "arrastaS", c.emPvp(), 2, 2));
		x.riscoAte = c.agoraMs() + s;
		x.riscoTravado = c.travarDono(s, 0).isEmpty();
		return "";
	}

	/** the drag is over: opens a cicatriz from its start toward where the user now stands. */
	private void fimDoRisco(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x) {
		ContextoDivino.Posicao de = x.riscoDe, ate = c.posicao();
		x.riscoDe = null;
		if (de == null || ate == null)
			return;
		// The current position is taken at the start's height before PonteII.passo builds the end
		// point from it and the blocos count.
		double tanto = num("riscar_chao", "blocos", c.emPvp(), 8, 6);
		ContextoDivino.Posicao a = PonteII.passo(de, new ContextoDivino.Posicao(ate.x(), de.y(),
				ate.z()), tanto);
		// An end within 0.5 block of the start opens a point-like cicatriz with a null end.
		EstadoCicatrizes.Cicatriz cic = abrir(c, e, de, dist(de, a) < 0.5 ? null : a);
		// An empty set makes everyone found on it in the next step count as a crossing.
		if (cic != null)
			x.riscadas.put(cic.id(), new HashSet<>());
	}

	/**
	 * Each target is pulled once, by the first cicatriz in list order it stands on, since
	 * alvos.add rejects repeats.
	 */
	private String puxar(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x) {
		if (e.cicatrizes.isEmpty())
			return SEM_CICATRIZ;
		ContextoDivino.Posicao eu = c.posicao();
		long agora = c.agoraMs();
		Set<UUID> alvos = new HashSet<>();
		for (EstadoCicatrizes.Cicatriz cic : e.cicatrizes) {
			// pull toward the end nearer the user.
			ContextoDivino.Posicao ponta = cic.a();
			if (cic.b() != null && eu != null
					&& eu.distancia2(cic.b()) < eu.distancia2(cic.a()))
				ponta = cic.b();
			for (ContextoDivino.AlvoVisto alvo : emCima(c, cic)) {
				if (!alvos.add(alvo.id()))
					continue;
				// Bosses use puxaChefe with the pvp flag false; others use puxa keyed on whether
				// the target is a player.
				double forca = PonteII.chefe(c, alvo.id())
						? num("chao_que_puxa", "puxaChefe", false, 1, 1)
						: num("chao_que_puxa", "puxa", alvo.jogador(), 3, 1);
				c.impulso(alvo.id(), ponta, -forca);
				// Heavy until now plus recurso.pesadoS, which fNumero raises with peso_que_fica; 3
				// s gives agora + 3000.
				e.pesadoAte.put(alvo.id(), agora + (long) (c.numero("recurso.pesadoS",
						alvo.jogador()) * 1000));
			}
		}
		// A pull that reaches nobody keeps the previous puxados and pull time.
		if (alvos.isEmpty())
			return "b.ninguem_em_cima";
		x.puxados.clear();
		x.puxados.addAll(alvos);
		x.puxadosAcertados.clear();
		x.puxaEm = agora;
		return "";
	}

	/** launches along the cicatriz (or toward the target), flipped so it points forward. */
	private String catapulta(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x) {
		ContextoDivino.Posicao eu = c.posicao();
		EstadoCicatrizes.Cicatriz cic = eu == null ? null : sob(e, eu);
		if (cic == null)
			return "b.fora_da_cicatriz";
		// The direction is the a-to-b axis, else toward the target ahead, else zero, which the
		// next check turns into +x.
		double ux = 0, uz = 0;
		ContextoDivino.AlvoVisto oponente = c.alvoNaFrente(20, 45);
		ContextoDivino.Posicao alvo = oponente == null ? null : oponente.posicao();
		if (cic.b() != null) {
			ux = cic.b().x() - cic.a().x();
			uz = cic.b().z() - cic.a().z();
		} else if (alvo != null) {
			ux = alvo.x() - eu.x();
			uz = alvo.z() - eu.z();
		}
		double n = Math.hypot(ux, uz);
		// The negated test also catches NaN.
		if (!(n > 1.0e-6)) {
			ux = 1;
			uz = 0;
			n = 1;
		}
		ux /= n;
		uz /= n;
		// Projects the target, or else the centre, onto the direction and flips it when behind:
		// with direction (1,0) and the target 5 blocks toward -x, adiante is -5, giving (-1,0).
		double adiante = alvo != null ? ux * (alvo.x() - eu.x()) + uz * (alvo.z() - eu.z())
				: cic.b() == null ? 1
				: ux * (cic.centro().x() - eu.x()) + uz * (cic.centro().z() - eu.z());
		if (adiante < 0) {
			ux = -ux;
			uz = -uz;
		}
		double tanto = num("catapulta", "blocos", c.emPvp(), 6, 6);
		// If the move is refused the cicatriz stays; it is closed only after the move is accepted.
		if (!c.moverDono(new ContextoDivino.Posicao(eu.x() + ux * tanto, eu.y()
				+ num("catapulta", "sobe", c.emPvp(), 3, 3), eu.z() + uz * tanto), 2).isEmpty())
			return "b.sem_caminho";
		fechar(c, e, cic);
		x.dirX = ux;
		x.dirZ = uz;
		x.saltoEm = c.agoraMs();
		return "";
	}

	/** catapulta landing: opens a cicatriz across the jump direction and strikes around the landing. */
	private void queda(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x) {
		long agora = c.agoraMs();
		// No launch pending.
		if (x.saltoEm == 0)
			return;
		if (agora - x.saltoEm > 4_000L) {
			x.saltoEm = 0; // no landing in time: give up on it.
			return;
		}
		// A landing counts only from 300 ms after launch and while on the ground.
		if (agora - x.saltoEm < 300L || !c.movimento().noChao())
			return;
		x.saltoEm = 0;
		x.quedaEm = agora;
		x.quedaContou = false;
		ContextoDivino.Posicao eu = c.posicao();
		if (eu == null)
			return;
		double linha = num("catapulta", "linha", c.emPvp(), 6, 6);
		// Opens a cicatriz across the jump, centred on the landing: with direction (1,0) and linha
		// 6 it runs from z-3 to z+3 at the landing x.
		abrir(c, e, new ContextoDivino.Posicao(eu.x() + x.dirZ * linha / 2, eu.y(),
						eu.z() - x.dirX * linha / 2),
				new ContextoDivino.Posicao(eu.x() - x.dirZ * linha / 2, eu.y(),
						eu.z() + x.dirX * linha / 2));
		double raio = num("catapulta", "raio", c.emPvp(), 2.5, 2.5);
		List<ContextoDivino.AlvoGolpe> golpes = new ArrayList<>();
		// Each opponent within raio gets a player or non-player multiplier; the reach passed on is
		// raio + 2.
		for (ContextoDivino.AlvoVisto a : c.oponentesPerto(eu, raio, 8))
			golpes.add(new ContextoDivino.AlvoGolpe(a.id(),
					num("catapulta", "mult", a.jogador(), 0.6, 0.3)));
		bater(c, golpes, CATAPULTA, raio + 2);
	}

	/** strikes all targets as one batch, falling back to one hit each if the batch is refused. */
	private static void bater(ContextoDivino c, List<ContextoDivino.AlvoGolpe> golpes,
			String habilidade, double alcance) {
		if (golpes.isEmpty())
			return;
		// A false batch result falls back to one golpear call per target.
		if (!c.golpearLote(golpes, TipoGolpe.STRIKE, habilidade, alcance)) {
			for (ContextoDivino.AlvoGolpe g : golpes)
				c.golpear(g.alvo(), g.mult(), TipoGolpe.STRIKE, habilidade, alcance);
		}
	}

	/** closes the cicatriz and strikes everyone on it, plus the origin target if it was not seen there. */
	private void detonar(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x,
			EstadoCicatrizes.Cicatriz cic, UUID origem, boolean pvp) {
		List<ContextoDivino.AlvoGolpe> golpes = new ArrayList<>();
		boolean viu = false;
		// Reach starts at 8, grows to the farthest target's distance plus 2 and is capped at 48: a
		// target 30 blocks away gives 32.
		double alcance = 8;
		ContextoDivino.Posicao a = c.posicao();
		for (ContextoDivino.AlvoVisto alvo : emCima(c, cic)) {
			viu |= alvo.id().equals(origem);
			golpes.add(new ContextoDivino.AlvoGolpe(alvo.id(),
					num("estopim", "mult", alvo.jogador(), 0.4, 0.2)));
			double d = dist(a, alvo.posicao());
			if (Double.isFinite(d))
				alcance = Math.max(alcance, d + 2.0);
		}
		// A hit target not found on the cicatriz is added first, with the hit's pvp flag.
		if (origem != null && !viu)
			golpes.add(0, new ContextoDivino.AlvoGolpe(origem, num("estopim", "mult", pvp, 0.4, 0.2)));
		fechar(c, e, cic);
		conta(e, "detonou");
		// finally clears the flag even if a hit throws.
		x.detonando = true;
		try {
			bater(c, golpes, ESTOPIM, Math.min(48.0, alcance));
		} finally {
			x.detonando = false;
		}
	}

	/**
	 * Adjusts numbers by node and flag. recurso.duracaoS is capped by estopim (base 15, estopim 5
	 * gives 5), recurso.blocos is raised during a funda hit, and dom cooldowns are multiplied by
	 * 1.5 under dono_chao.
	 */
	@Override
	protected double fNumero(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x,
			String campo, boolean pvp, double base) {
		return switch (campo) {
		case "recurso.duracaoS" -> c.vale(ESTOPIM, pvp)
				? Math.min(base, num("estopim", "duracaoS", pvp, 5, 5)) : base;
		case "recurso.intervaloS" -> x.cheio ? 1E09 : base;
		case "recurso.blocos" -> x.abrindoFunda
				? Math.max(base, num("cicatriz_funda", "blocos", pvp, 9, 7)) : base;
		case "recurso.pesadoS" -> c.vale(PESO, pvp)
				? Math.max(base, num(PESO, "pesadoS", pvp, 8, 3)) : base;
		case "dom.recargaS", "domSegurar.recargaS" -> c.vale(DONO, pvp)
				? base * num(DONO, "recargaMult", pvp, 1.5, 1.5) : base;
		case "dom.impulso" -> x.erguendoFunda && !pvp
				? Math.max(base, num(FUNDA, "impulso", false, 3, 1)) : base;
		default -> base;
		};
	}

	/**
	 * dono_chao runs first, so held cicatrizes already carry a far expiry when expiry is checked.
	 */
	@Override
	protected void antesDoPasso(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x, long passo) {
		long agora = c.agoraMs();
		donoDoChao(c, e, x, agora);
		// Counts every still-listed cicatriz past its expiry, once per step while it remains
		// listed.
		for (EstadoCicatrizes.Cicatriz s : e.cicatrizes) {
			if (agora >= s.ate())
				conta(e, "cicatriz_venceu");
		}
		// With dono_chao on and the limit reached, a pending pisada is dropped.
		if (e.pisadaPendente != null && cheia(c, e))
			e.pisadaPendente = null;
		// A finished drag opens its cicatriz; a drag whose node was turned off is dropped instead.
		if (x.riscoDe != null && agora >= x.riscoAte)
			fimDoRisco(c, e, x);
		else if (x.riscoDe != null && !habilidadeVale(c, RISCAR)) {
			// the node was switched off mid-drag: drop the drag and release the lock.
			x.riscoDe = null;
			if (x.riscoTravado)
				c.travarDono(0L, 0L);
		}
		queda(c, e, x);
	}

	@Override
	protected void depoisDoPasso(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x, long passo) {
		// beira_quente: standing at the edge of any cicatriz arms the tranco.
		{
			// estopim disarms the tranco; otherwise it is armed within FOLGA plus blocos of any
			// cicatriz, e.g. 0.4 + 1 = 1.4 past the radius.
			if (c.vale(ESTOPIM)) {
				e.tranco = false;
			} else if (!e.tranco && !e.cicatrizes.isEmpty() && c.vale(BEIRA)) {
				ContextoDivino.Posicao me = c.posicao();
				double margem = FOLGA + num(BEIRA, "blocos", c.emPvp(), 1, 0.5);
				for (EstadoCicatrizes.Cicatriz s : e.cicatrizes) {
					if (nela(me, s, margem)) {
						e.tranco = true;
						break;
					}
				}
			}
		}
		// Skips pruning when nothing is tracked.
		if (x.riscadas.isEmpty() && x.fundas.isEmpty() && x.paradas.isEmpty())
			return;
		Set<String> vivas = new HashSet<>();
		for (EstadoCicatrizes.Cicatriz s : e.cicatrizes)
			vivas.add(s.id());
		x.riscadas.keySet().retainAll(vivas);
		x.fundas.retainAll(vivas);
		x.paradas.keySet().retainAll(vivas);
		// Each id on a drag cicatriz that was absent in the previous snapshot counts one crossing,
		// and then the snapshot is replaced.
		for (Map.Entry<String, Set<UUID>> l : x.riscadas.entrySet()) {
			List<UUID> agora = e.emCimaPor.getOrDefault(l.getKey(), List.of());
			for (UUID novo : agora) {
				if (!l.getValue().contains(novo))
					conta(e, "atravessou_risco");
			}
			l.getValue().clear();
			l.getValue().addAll(agora);
		}
	}

	/** dono_chao is on and the cicatriz limit is reached. */
	private static boolean cheia(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e) {
		return c.vale(DONO) && e.cicatrizes.size() >= max(c);
	}

	/** dono_chao: a cicatriz near the user stops expiring; its remaining time is restored once the
	 *  user moves away, and its zone is re-opened periodically while it is held. */
	private void donoDoChao(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x, long agora) {
		boolean dono = c.vale(DONO);
		// With the node off this still runs while holds exist, so each one is released because
		// dentro is false.
		if (!dono && x.paradas.isEmpty())
			return;
		ContextoDivino.Posicao eu = c.posicao();
		double r = num("dono_chao", "blocos", c.emPvp(), 8, 8);
		for (int i = 0; i < e.cicatrizes.size(); i++) {
			EstadoCicatrizes.Cicatriz s = e.cicatrizes.get(i);
			Parada p = x.paradas.get(s.id());
			boolean dentro = dono && eu != null
					&& PonteII.distanciaAoSegmento(eu, s.a(), s.b()) <= r;
			// Only unexpired cicatrizes start a hold. With ate at agora + 7000, falta is 7000 and
			// ate becomes agora + one hour; leaving at time T sets ate to T + 7000.
			if (dentro && p == null && s.ate() > agora) {
				p = new Parada();
				p.falta = s.ate() - agora; // banks the time actually left.
				p.pedida = agora;
				x.paradas.put(s.id(), p);
				e.cicatrizes.set(i, new EstadoCicatrizes.Cicatriz(s.id(), s.a(), s.b(), s.raio(),
						agora + PARADA_MS));
			} else if (!dentro && p != null) {
				x.paradas.remove(s.id());
				e.cicatrizes.set(i, new EstadoCicatrizes.Cicatriz(s.id(), s.a(), s.b(), s.raio(),
						agora + p.falta)); // resumes with the time that was left.
			} else if (dentro && p != null && agora - p.pedida >= REABRIR_MS) {
				// re-open the zone with the cicatriz's own radius while it is held.
				p.pedida = agora;
				c.base.fecharZona(s.id());
				c.base.abrirZona(new GanchosII.ZonaPedido(s.a(), s.b(), s.raio(),
						(long) (c.base.numero("recurso.duracaoS") * 1000.0), "cicatriz", s.id()));
			}
		}
	}

	/**
	 * Banked time is restored before paradas is cleared, so no cicatriz keeps its hour-long
	 * expiry.
	 */
	@Override
	protected void limpar(ContextoComNos<EstadoCicatrizes, X> c, EstadoCicatrizes e, X x) {
		x.riscoDe = null;
		x.saltoEm = 0;
		x.riscadas.clear();
		x.fundas.clear();
		long agora = c.agoraMs();
		for (int i = 0; i < e.cicatrizes.size(); i++) {
			EstadoCicatrizes.Cicatriz s = e.cicatrizes.get(i);
			Parada p = x.paradas.get(s.id());
			if (p != null)
				e.cicatrizes.set(i, new EstadoCicatrizes.Cicatriz(s.id(), s.a(), s.b(), s.raio(),
						agora + p.falta)); // resumes with the time that was left.
		}
		x.paradas.clear();
		x.puxados.clear();
	}

	/** DOM: with estopim it detonates the nearest cicatriz; otherwise it defers to super, marking
	 *  a lift from a cicatriz_funda. */
	@Override
	public ResultadoDom aoUsarDom(ContextoDivino c, EstadoCicatrizes e, DomEntrada.Acao a, int st) {
		ContextoComNos<EstadoCicatrizes, X> k = k(c, e);
		X x = x(c, e);
		if (a == DomEntrada.Acao.SEGURAR)
			return super.aoUsarDom(c, e, a, st);
		EstadoCicatrizes.Cicatriz cic = maisPerto(k, e);
		if (k.vale(ESTOPIM)) {
			if (!PonteII.ligada(k, ItemKit.DOM, "dom"))
				return ResultadoDom.recusado("desligado");
			if (cic == null)
				return ResultadoDom.recusado("p2.grays.sem_cicatriz");
			detonar(k, e, x, cic, null, false);
			return ResultadoDom.usado((long) (k.numero("dom.recargaS") * 1000));
		}
		x.erguendoFunda = cic != null && x.fundas.contains(cic.id())
				&& k.vale(FUNDA);
		boolean frame = x.erguendoFunda;
		long antes = e.contagens.de("erguer_lancou");
		ResultadoDom r;
		try {
			r = super.aoUsarDom(c, e, a, st);
		} finally {
			x.erguendoFunda = false;
		}
		if (frame && e.contagens.de("erguer_lancou") - antes >= 4)
			conta(e, "erguer_funda_4");
		return r;
	}

	/**
	 * Mechanic hits go to super and count catapulta_acertou once, within 1.5 s of a landing.
	 */
	@Override
	public void aoAcertar(ContextoDivino c, EstadoCicatrizes e, GolpeDivino g) {
		ContextoComNos<EstadoCicatrizes, X> k = k(c, e);
		X x = x(c, e);
		long agora = c.agoraMs();
		if (g.daMecanica()) {
			super.aoAcertar(c, e, g);
			if (!x.quedaContou && x.quedaEm != 0 && agora - x.quedaEm <= 1_500L
					&& g.habilidade().contains(":" + CATAPULTA)) {
				x.quedaContou = true;
				conta(e, "catapulta_acertou");
			}
			return;
		}
		// A hit ends a drag that holds no lock.
		if (x.riscoDe != null && !x.riscoTravado)
			x.riscoDe = null;
		if (e.tranco)
			conta(e, "tranco_golpe");
		// The cicatriz under the target is found before super runs, since super may open new
		// cicatrizes or evict old ones.
		EstadoCicatrizes.Cicatriz sob = k.vale(ESTOPIM, g.pvp())
				? sob(e, c.posicaoDe(g.alvo())) : null;
		int visto = e.seq;
		x.abrindoFunda = g.tipo() == TipoGolpe.FORTE && k.vale(FUNDA, g.pvp());
		x.cheio = cheia(k, e);
		boolean frame = x.abrindoFunda;
		try {
			super.aoAcertar(c, e, g);
		} finally {
			x.abrindoFunda = false;
			x.cheio = false;
		}
		// When seq grew during a funda hit, the newest cicatriz is marked as funda.
		if (frame && e.seq > visto && !e.cicatrizes.isEmpty())
			x.fundas.add(e.cicatrizes.get(e.cicatrizes.size() - 1).id());
		// Detonates only if that cicatriz survived super.
		if (sob != null && e.cicatrizes.contains(sob))
			detonar(k, e, x, sob, g.alvo(), g.pvp());
		// a hit on a pulled target shortly after the pull and the punch.
		if (x.puxados.size() >= 4 && agora - x.puxaEm <= 1_500L
				&& agora - x.punhoEm <= 700L && x.puxados.contains(g.alvo()))
			acertouPuxado(e, x, g.alvo());
	}

	/**
	 * Counts distinct pulled targets hit; the third one fires and resets. With 4 pulled and hits
	 * on A, A, B, C, it fires at C.
	 */
	private void acertouPuxado(EstadoCicatrizes e, X x, UUID alvo) {
		if (x.puxadosAcertados.add(alvo) && x.puxadosAcertados.size() >= 3) {
			conta(e, "puxa_quatro_punho");
			x.puxados.clear();
			x.puxadosAcertados.clear();
		}
	}

	/**
	 * Records the punch time that aoAcertar checks within 700 ms; in pvp the punch itself also
	 * counts as a hit on a pulled target.
	 */
	@Override
	public void aoGolpeExclusivo(EstadoCicatrizes e, String id, UUID alvo, boolean pvp,
			double mult, long agora) {
		super.aoGolpeExclusivo(e, id, alvo, pvp, mult, agora);
		X x = nosDe(e);
		if (x == null)
			return;
		if ("punho_que_racha".equals(id)) {
			x.punhoEm = agora;
			// the punch itself hitting a pulled target counts too.
			if (pvp && alvo != null && x.puxados.size() >= 4 && agora - x.puxaEm <= 1_500L
					&& x.puxados.contains(alvo))
				acertouPuxado(e, x, alvo);
		}
	}

	/**
	 * During a drag it marks the start as a zero-length line lasting until riscoAte, only when the
	 * player's network id is non-zero.
	 */
	@Override
	public void visivel(ContextoDivino c, EstadoCicatrizes e, VisivelDados d) {
		super.visivel(c, e, d);
		X x = x(c, e);
		if (x.riscoDe == null)
			return;
		ContextoDivino.Posicao de = x.riscoDe;
		// marks the start of the running drag until it ends.
		int rede = PonteII.idRede(c, c.jogadorId());
		if (rede != 0)
			d.marca(VisivelDados.linha(MARCA_RISCO, de.x(), de.y(), de.z(),
					de.x(), de.y(), de.z(), 0.3f, PonteII.prazo(x.riscoAte), 0, 0, rede, false));
	}
}
