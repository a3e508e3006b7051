/*
 * Runs the eight demon clause nodes on top of a shared node mechanic, which calls these hooks to
 * change numbers, strikes, target recharges, life payments and dom use. State for each combatant
 * lives in `X`: identity sets that mark specific live clauses, debts and their installments, and
 * the pledged word. `antesDoPasso` snapshots the clause list into `x.antes` as its last step, so
 * that `fGolpe` can tell which clause vanished when a pact-break strike fires. `depoisDoPasso`
 * then reissues broken clauses, charges installments that are due and prunes marks and old
 * records. `aoUsarDom` and the hooks for techniques and received hits wrap their `super` calls,
 * reshaping the clause list around them and putting it back afterwards.
 */
package com.dragonminez.champions.divino.arvore.racas.demon;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.DomEntrada;
import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.divino.ItemKit;
import com.dragonminez.champions.divino.Movimento;
import com.dragonminez.champions.divino.PedidosDano;
import com.dragonminez.champions.divino.ResultadoDom;
import com.dragonminez.champions.divino.VisivelDados;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.ContextoComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.EstadoNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.Golpe;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MundoNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;
import com.dragonminez.champions.divino.racas2.demon.DeusDemonio;
import com.dragonminez.champions.divino.racas2.demon.EstadoClausulas;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** As 8 cláusulas. */
public final class DemonNos extends MecanicaComNos<EstadoClausulas, DemonNos.X> {

	public static final String MULTA = "multa";
	public static final String EM_KI = "pagar_em_ki";
	public static final String MIUDA = "letra_miuda";
	public static final String REINCIDENCIA = "reincidencia";
	public static final String PALAVRA = "palavra_empenhada";
	public static final String JUROS = "juros_compostos";
	public static final String CODIGO = "codigo_makai";
	public static final String VITALICIO = "contrato_vitalicio";

	/**
	 * Node ids in the order that `nos()` reports them.
	 */
	public static final List<String> NOS = List.of(MULTA, EM_KI, MIUDA, REINCIDENCIA, PALAVRA,
		JUROS, CODIGO, VITALICIO);

	// tipos de cláusula.
	static final int REPETICAO = 1;
	static final int FUGA = 2;
	static final int FORTE = 3;

	/**
	 * Refusal key that `multa` and `miuda` return when there is no usable clause.
	 */
	static final String SEM_CLAUSULA = "b.sem_clausula";
	/**
	 * Strike id that `fGolpe` reacts to; `aoAcertar` also looks for it after a colon inside a
	 * hit's ability name.
	 */
	static final String QUEBRA = "quebra_de_pacto";
	/**
	 * Mark kinds that `visivel` sends: one for the pledged word and one line for a lifelong
	 * clause.
	 */
	static final int MARCA_PALAVRA = 4;
	static final int MARCA_VITALICIO = 5;

	/**
	 * One-hour lease given to lifelong clauses. `vitalicio` re-applies it from the clause start on
	 * every step, so these clauses only lose it when the node stops applying.
	 */
	static final long SEM_RELOGIO_MS = 3600_000L;
	/**
	 * In `aoAcertar`, a repeated hit with the same key breaks a repetition pledge only when at
	 * least this long has passed since the first hit in that run.
	 */
	static final long MESMA_ACAO_MS = 1_500L;

	/**
	 * Last action of a target, keyed by target in `X.acoes`. `tipo` is the clause type that action
	 * matches, and `chave` tells one repeated move from another.
	 */
	private record Acao(int tipo, String chave, long em) {}

	/** Dívida guardada ao quebrar a cláusula. {@code tecnica} é preenchida pela recarga aplicada ao alvo. */
	public static final class Divida {
		public final UUID alvo;
		public final int tipo;
		public final boolean jogador;
		public final long em;
		/**
		 * Stays empty unless `fRecargaAlvo` stamps it; `cobrar` skips the extra recharge when it
		 * is empty.
		 */
		public String tecnica = "";

		/**
		 * Copies target, type and player flag, so the debt still holds them after the clause
		 * object has left the live list.
		 */
		Divida(EstadoClausulas.Clausula c, long em) {
			this.alvo = c.alvo;
			this.tipo = c.tipo;
			this.jogador = c.jogador;
			this.em = em;
		}
	}

	/** Parcela a ser cobrada: {@code velha} é a dívida anterior; {@code nova} a que a seguia. */
	public record Parcela(Divida velha, Divida nova, long em) {}

	/**
	 * These sets compare by reference, so two clauses with equal fields stay separate members and
	 * each mark follows one exact object.
	 */
	private static <T> Set<T> identidade() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/** Estado por combatente. Marcas identificam cláusula viva específica, não apenas alvo. */
	public static final class X extends EstadoNos {
		/**
		 * Snapshot of the live list taken before a step or hook. `quebradaAgora` removes entries
		 * as it matches them.
		 */
		public final List<EstadoClausulas.Clausula> antes = new ArrayList<>(6);
		/**
		 * Clauses broken outside a seal, waiting for `depois` to consider reissuing them.
		 */
		public final List<EstadoClausulas.Clausula> quebradas = new ArrayList<>(6);
		/**
		 * True only during the `super` call inside `selar`. It suppresses debts in `fGolpe` and
		 * caps `recurso.alvosMax` in `fNumero`.
		 */
		public boolean selando;

		/**
		 * Clauses reissued by reincidência. They are exempt from `umaPorAlvo` and are removed once
		 * `ate` passes.
		 */
		public final Set<EstadoClausulas.Clausula> voltas = identidade();
		public final Set<EstadoClausulas.Clausula> miudas = identidade();
		public final Set<EstadoClausulas.Clausula> vitalicias = identidade();

		/**
		 * Entries older than 30 s are dropped in `depoisDoPasso`; `miuda` reads this map.
		 */
		public final Map<UUID, Acao> acoes = new HashMap<>();
		/**
		 * At most one debt per target. A debt older than 20 s is dropped, so it can no longer
		 * compound.
		 */
		public final Map<UUID, Divida> dividas = new HashMap<>();
		/**
		 * Debt just created by `fGolpe`, waiting for the next `fRecargaAlvo` to stamp its
		 * technique.
		 */
		public Divida correndo;
		public final List<Parcela> parcelas = new ArrayList<>(2);

		/**
		 * Count of the "honrada" counter at the start of the step, used to find how many honours
		 * happened during the step.
		 */
		public long honradas;
		public final ArrayDeque<Long> honras = new ArrayDeque<>();

		/**
		 * Zero means no clause has been created yet; `palavra` refuses in that case.
		 */
		public int ultimoTipo;
		public UUID ultimoAlvo;
		/**
		 * Clause type that the pledged word currently binds, or zero when there is no pledge;
		 * `juroAte` is its deadline.
		 */
		public int juro;
		public long juroAte;
		/**
		 * Time and distance to the last target recorded when moving under an escape pledge;
		 * `antesDoPasso` checks them 250 ms later.
		 */
		public long dashEm;
		public double dashDist = Double.NaN;
		public String ultimaAcao = "";
		public long ultimaAcaoEm;
		/**
		 * Type of a word honoured most recently. The next clause break uses it up to raise its
		 * multiplier, then `reforcoAcertando` and `reforcoAlvo` wait for the matching hit in
		 * `aoAcertar`.
		 */
		public int reforco;
		public int reforcoAcertando;
		public UUID reforcoAlvo;
		/**
		 * Zero means lifelong payments are not armed; otherwise it holds the time of the next
		 * payment.
		 */
		public long proximoPago;
		public boolean abaixo40;
	}

	public DemonNos(DeusDemonio deus) { super(deus); }

	@Override public List<String> nos() { return NOS; }
	@Override protected X novoX() { return new X(); }

	@Override protected List<String> eventosDosNos() { return List.of(
		"clausula_fechada", "honras_4", "miuda_quebra", "reincidencia_quebrada",
		"palavra_honrada", "palavra_repeticao_quebra", "palavra_fuga_quebra", "palavra_forte_quebra",
		"juros_composto", "selado_duplo", "vitalicio_quebra", "vida_40", "pacto_triplice_duas",
		"dia_cobranca_choque"); }
	/**
	 * Default pair for each node: 12/16 for MULTA, 14/18 for MIUDA, 20/26 for every other node.
	 */
	@Override public double[] recargaPadrao(String nó) {
		return switch (nó) { case MULTA -> new double[]{12, 16}; case MIUDA -> new double[]{14, 18}; default -> new double[]{20, 26}; };
	}

	/**
	 * Keeps list order. A null target yields an empty list instead of failing in `equals`.
	 */
	private static List<EstadoClausulas.Clausula> de(EstadoClausulas c, UUID alvo) {
		List<EstadoClausulas.Clausula> out = new ArrayList<>(2);
		if (alvo == null) return out;
		for (EstadoClausulas.Clausula x : c.clausulas) if (x.alvo.equals(alvo)) out.add(x);
		return out;
	}

	private static void fotografar(EstadoClausulas c, X x) {
		x.antes.clear();
		x.antes.addAll(c.clausulas);
	}

	/**
	 * Compares by reference, matching the identity sets, not by `equals`.
	 */
	private static boolean tem(List<EstadoClausulas.Clausula> clausulas, EstadoClausulas.Clausula alvo) {
		for (EstadoClausulas.Clausula c : clausulas) if (c == alvo) return true;
		return false;
	}

	/**
	 * Returns the first snapshotted clause on this target that is no longer live, and removes it
	 * from the snapshot. With clauses A and B on the same target both gone, the first call returns
	 * A and the second returns B.
	 */
	private static EstadoClausulas.Clausula quebradaAgora(EstadoClausulas c, X x, UUID alvo) {
		for (int i = 0; i < x.antes.size(); i++) {
			EstadoClausulas.Clausula velha = x.antes.get(i);
			if (velha.alvo.equals(alvo) && !tem(c.clausulas, velha)) return x.antes.remove(i);
		}
		return null;
	}

	/**
	 * Copies target, player flag, net id and position from the old clause. The start time and the
	 * distance reference are reset to now.
	 */
	private static EstadoClausulas.Clausula nova(ContextoDivino d, EstadoClausulas.Clausula velha, int tipo, long ate) {
		EstadoClausulas.Clausula c = new EstadoClausulas.Clausula(velha.alvo, tipo, velha.jogador, d.agoraMs(), ate);
		c.rede = velha.rede;
		c.x = velha.x;
		c.y = velha.y;
		c.z = velha.z;
		c.distRef = d.distanciaAte(velha.alvo);
		c.distRefEm = d.agoraMs();
		return c;
	}

	/**
	 * Converts the configured seconds to ms; for example, 8 becomes 8000.
	 */
	private static long dura(ContextoDivino d, boolean pvp) { return (long) (d.numero("dom.duracaoS", pvp) * 1000.0); }

	/**
	 * Only MULTA, MIUDA and PALAVRA are active; any other id answers "sem_mecanica".
	 */
	@Override protected String habilidade(ContextoComNos<EstadoClausulas, X> ctx,
			EstadoClausulas eco, X x, String id, int seg) {
		return switch (id) {
			case MULTA -> multa(ctx, eco);
			case MIUDA -> miuda(ctx, eco, x);
			case PALAVRA -> palavra(ctx, eco, x);
			default -> "sem_mecanica";
		};
	}

	/**
	 * Closes the clause that expires soonest, preferring clauses on the target in front, and
	 * strikes that clause's target with the range extended by 4.
	 */
	private String multa(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e) {
		if (e.clausulas.isEmpty()) return SEM_CLAUSULA;
		ContextoDivino.AlvoVisto vis = ctx.alvoNaFrente(ctx.numero("dom.alcance"), ctx.numero("dom.cone"));
		List<EstadoClausulas.Clausula> mias = vis == null ? List.of() : de(e, vis.id());
		if (mias.isEmpty()) mias = e.clausulas;
		EstadoClausulas.Clausula pior = mias.get(0);
		for (EstadoClausulas.Clausula c : mias) if (c.ate < pior.ate) pior = c;
		// The clause is removed before the strike, so it is already gone when any hook that the
		// strike triggers runs.
		e.clausulas.remove(pior);
		ctx.golpear(pior.alvo, num(MULTA, "mult", pior.jogador, 0.4, 0.25), TipoGolpe.KI, MULTA,
			ctx.numero("dom.alcance", pior.jogador) + 4.0);
		conta(e, "clausula_fechada");
		return "";
	}

	/**
	 * Rewrites a clause on the target in front into the type of that target's last action,
	 * provided the action happened within `lembraS` seconds.
	 */
	private String miuda(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		ContextoDivino.AlvoVisto vis = ctx.alvoNaFrente(ctx.numero("dom.alcance"), ctx.numero("dom.cone"));
		if (vis == null) return "b.sem_alvo";
		List<EstadoClausulas.Clausula> mias = de(e, vis.id());
		if (mias.isEmpty()) return SEM_CLAUSULA;
		long m = ctx.agoraMs();
		Acao ultima = x.acoes.get(vis.id());
		if (ultima == null || m - ultima.em > ms(num(MIUDA, "lembraS", vis.jogador(), 10, 10))) return "b.sem_acao";
		EstadoClausulas.Clausula antiga = mias.get(0);
		// Takes the last clause whose type matches the action, or the first clause when none
		// matches.
		for (EstadoClausulas.Clausula c : mias) if (c.tipo == ultima.tipo) antiga = c;
		boolean vitalicia = x.vitalicias.contains(antiga);
		// A lifelong clause keeps the one-hour lease; any other clause gets the normal duration
		// from now.
		EstadoClausulas.Clausula nova = nova(ctx, antiga, ultima.tipo, m + (vitalicia ? SEM_RELOGIO_MS : dura(ctx, antiga.jogador)));
		nova.ultima = ultima.tipo == REPETICAO ? ultima.chave : "";
		// Replaces the clause at the same index. The old object leaves the identity sets at the
		// `retainAll` step in `depoisDoPasso`.
		e.clausulas.set(e.clausulas.indexOf(antiga), nova);
		x.miudas.add(nova);
		if (vitalicia) x.vitalicias.add(nova);
		ctx.evento(100, ultima.tipo, e.clausulas.size());
		return "";
	}

	/**
	 * Pledges on the type of the last clause created, for `duracaoS`. Dash and action tracking are
	 * reset, so moves and hits made before the pledge cannot break it.
	 */
	private String palavra(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		if (x.ultimoTipo == 0) return "b.sem_pacto";
		x.juro = x.ultimoTipo;
		x.juroAte = ctx.agoraMs() + ms(num(PALAVRA, "duracaoS", ctx.emPvp(), 6, 4));
		x.dashEm = 0L;
		x.ultimaAcao = "";
		return "";
	}

	/**
	 * The pledge becomes a reinforcement for the next break, and every non-lifelong clause gets
	 * `somaS` seconds added to its `ate`.
	 */
	private void palavraHonrada(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		x.reforco = x.juro;
		x.juro = 0;
		for (EstadoClausulas.Clausula c : e.clausulas) if (!x.vitalicias.contains(c))
			c.ate += ms(num(PALAVRA, "somaS", c.jogador, 3, 3));
		conta(e, "palavra_honrada");
	}

	private void palavraQuebrada(ContextoComNos<EstadoClausulas, X> ctx, X x) {
		x.juro = 0;
		boolean pvp = ctx.emPvp();
		pagar(ctx, num(PALAVRA, "vida", pvp, 4, 4), num(PALAVRA, "piso", pvp, 15, 15));
	}

	/**
	 * Both values are percentages of maximum life, with negatives clamped to zero. For example,
	 * max 1000 with pct 4 and piso 15 passes 40 and 150.
	 */
	private static void pagar(ContextoComNos<EstadoClausulas, X> ctx, double pct, double piso) {
		BigDecimal max = ctx.vidaMaxima();
		if (max == null || max.signum() <= 0) return;
		ctx.base.pagarVida(max.multiply(BigDecimal.valueOf(Math.max(0, pct) / 100.0)),
			max.multiply(BigDecimal.valueOf(Math.max(0, piso) / 100.0)));
	}

	@Override protected double fNumero(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, String chave, boolean pvp, double atual) {
		return switch (chave) {
			case "recurso.alvosMax" -> {
				// VITALICIO is checked first and caps targets at 1; only without it does sealing
				// cap them at 2.
				if (ctx.vale(VITALICIO, pvp)) yield Math.min(atual, num(VITALICIO, "alvos", pvp, 1, 1));
				if (x.selando && ctx.vale(CODIGO, pvp)) yield Math.min(atual, num(CODIGO, "selado", pvp, 2, 2));
				yield atual;
			}
			case "dom.honrarVidaPct" -> ctx.vale(CODIGO, pvp) ? atual * num(CODIGO, "honrarMult", pvp, 1.5, 1.5) : atual;
			case "preco.honradas" -> ctx.vale(CODIGO, pvp) ? Math.min(atual, num(CODIGO, "honradas", pvp, 2, 2)) : atual;
			case "dom.enfraquece" -> ctx.vale(VITALICIO, pvp) ? Math.max(atual, num(VITALICIO, "enfraquece", pvp, 0.45, 0.45)) : atual;
			case "dom.puxaFuga" -> ctx.vale(VITALICIO, pvp) ? num(VITALICIO, "puxaFuga", pvp, 3, 1) : atual;
			default -> atual;
		};
	}

	/**
	 * Works only on pact-break strikes whose clause disappeared during this step. The multiplier
	 * comes from the lifelong rule, then reincidência, which overrides it, and is finally scaled
	 * by a pending reinforcement. With the first defaults, a reissued clause broken while
	 * reinforced gives 0.5 × 1.5 = 0.75.
	 */
	@Override protected Golpe fGolpe(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, Golpe g) {
		if (!QUEBRA.equals(g.id())) return g;
		EstadoClausulas.Clausula velha = quebradaAgora(e, x, g.alvo());
		if (velha == null) return g;
		boolean pvp = velha.jogador;
		long agora = ctx.agoraMs();
		double mult = g.mult();
		conta(e, "clausula_fechada");
		if (x.vitalicias.contains(velha)) {
			mult = num(VITALICIO, "quebra", pvp, 1.6, 0.9);
			conta(e, "vitalicio_quebra");
		}
		if (x.voltas.contains(velha)) {
			mult = num(REINCIDENCIA, "quebra", pvp, 0.5, 0.3);
			conta(e, "reincidencia_quebrada");
		}
		if (x.miudas.contains(velha)) conta(e, "miuda_quebra");
		if (x.reforco != 0) {
			mult *= num(PALAVRA, "quebra", pvp, 1.5, 1.25);
			x.reforcoAcertando = x.reforco;
			x.reforcoAlvo = g.alvo();
			x.reforco = 0;
		}
		// Cleared first, so that a seal break cannot leave an earlier debt waiting for a technique
		// stamp.
		x.correndo = null;
		// Breaks during a seal create neither a debt nor a candidate for reincidência.
		if (!x.selando) {
			x.quebradas.add(velha);
			endividar(ctx, x, new Divida(velha, agora));
		}
		return g.comMult(mult);
	}

	/**
	 * The old debt on the target is always taken out. If it is at most `janelaS` older than the
	 * new one and compound interest applies, the two become an installment due `parcelaS` later.
	 * For example, breaks at 0 and 6000 ms give an installment at 7500. Otherwise the new debt
	 * replaces the old one.
	 */
	private static void endividar(ContextoComNos<EstadoClausulas, X> ctx, X x, Divida now) {
		x.correndo = now;
		Divida old = x.dividas.remove(now.alvo);
		boolean composta = old != null && now.em - old.em <= ms(num(JUROS, "janelaS", now.jogador, 10, 10))
			&& vale(ctx, now.jogador);
		if (composta) x.parcelas.add(new Parcela(old, now, now.em + ms(num(JUROS, "parcelaS", now.jogador, 1.5, 1.5))));
		else x.dividas.put(now.alvo, now);
	}

	/**
	 * Requires both the JUROS node and the linked "graca" kit item.
	 */
	private static boolean vale(ContextoComNos<EstadoClausulas, X> c, boolean pvp) {
		return c.vale(JUROS, pvp) && PonteII.ligada(c, ItemKit.GRACA, "graca", pvp);
	}

	/**
	 * Leaves the recharge unchanged. It only stamps the technique onto the fresh debt when the
	 * target matches, and always clears `correndo`.
	 */
	@Override protected long fRecargaAlvo(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, UUID alvo, String tecnica, long atual) {
		if (x.correndo != null && x.correndo.alvo.equals(alvo) && tecnica != null) x.correndo.tecnica = tecnica;
		x.correndo = null;
		return atual;
	}

	private void cobrar(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		long m = ctx.agoraMs();
		// While suppressed or in a scene, nothing is charged and installments keep waiting.
		if (x.parcelas.isEmpty() || ctx.suprimido() || ctx.emCena()) return;
		// Iterates over a copy because due installments are removed inside the loop.
		for (Parcela p : copia(x.parcelas)) {
			if (m < p.em) continue;
			// A due installment is removed before the checks, so one whose rule lapsed or whose
			// target has an unknown distance is dropped, not retried.
			x.parcelas.remove(p);
			Divida velha = p.velha;
			if (!vale(ctx, velha.jogador) || Double.isNaN(ctx.distanciaAte(velha.alvo))) continue;
			// An escape debt gives a negative impulse relative to our own position. Any other type
			// marks weakening until `validadeS` from now, keeping the later deadline when a mark
			// already exists.
			if (velha.tipo == FUGA) ctx.impulso(velha.alvo, ctx.posicao(), -Math.abs(num(JUROS, "puxa", velha.jogador, 2, 1)));
			else e.enfraquecer.merge(velha.alvo, m + ms(num(JUROS, "validadeS", velha.jogador, 4, 3)), Math::max);
			// True only if the old debt has a technique that differs from the newer one and
			// `somarRecargaAlvo` returns an empty result. Event 104 carries this flag.
			boolean mudou = !velha.tecnica.isEmpty() && !velha.tecnica.equals(p.nova.tecnica)
				&& ctx.base.somarRecargaAlvo(velha.alvo, velha.tecnica, ms(num(JUROS, "recargaAlvoS", velha.jogador, 3, 1.5))).isEmpty();
			conta(e, "juros_composto");
			ctx.evento(104, mudou ? 1 : 0, velha.tipo);
		}
	}

	/**
	 * With EM_KI, the life cost is converted to ki as its fraction of maximum life times `vezes`;
	 * for example, 40 of 1000 with 5 gives 0.2. It returns true only when `pagarKi` reports the ki
	 * as paid.
	 */
	@Override protected boolean fPagarVida(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, BigDecimal vida, BigDecimal piso) {
		if (!ctx.vale(EM_KI) || vida == null || vida.signum() <= 0) return false;
		BigDecimal max = ctx.vidaMaxima();
		if (max == null || max.signum() <= 0) return false;
		double ki = vida.doubleValue() / max.doubleValue() * num(EM_KI, "vezes", ctx.emPvp(), 5, 6);
		return Double.isFinite(ki) && MundoNos.pagarKi(ctx.base, ki);
	}

	/**
	 * Reissues each broken clause once, for `duracaoS`, unless it was itself a reissue, the node
	 * does not apply, the target has no position, or the target already has a clause of the same
	 * type.
	 */
	private void depois(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		if (x.quebradas.isEmpty()) return;
		for (EstadoClausulas.Clausula c : x.quebradas) {
			if (x.voltas.contains(c) || !ctx.vale(REINCIDENCIA, c.jogador) || ctx.posicaoDe(c.alvo) == null) continue;
			boolean mesma = false;
			for (EstadoClausulas.Clausula d : de(e, c.alvo)) mesma |= d.tipo == c.tipo;
			if (mesma) continue;
			EstadoClausulas.Clausula nova = nova(ctx, c, c.tipo, ctx.agoraMs() + ms(num(REINCIDENCIA, "duracaoS", c.jogador, 3, 2)));
			nova.ultima = c.ultima;
			nova.renovada = true;
			x.voltas.add(nova);
			e.clausulas.add(nova);
			ctx.evento(100, nova.tipo, e.clausulas.size());
		}
		x.quebradas.clear();
	}

	@Override protected void antesDoPasso(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, long pulso) {
		// Order matters: sync honours, expire reissues, deduplicate, maintain lifelong clauses,
		// settle the word, and take the snapshot last, so that `fGolpe` compares against this
		// state.
		long m = ctx.agoraMs();
		x.honradas = e.contagens.de("honrada");
		e.clausulas.removeIf(c -> x.voltas.contains(c) && m >= c.ate);
		// Unless CODIGO applies in either mode, only one clause per target is kept, with reissued
		// clauses exempt.
		if (!ctx.vale(CODIGO, false) && !ctx.vale(CODIGO, true)) umaPorAlvo(e, x);
		vitalicio(ctx, e, x, m);
		if (x.juro != 0) {
			// An escape pledge breaks when, 250 ms after a move, the distance to the last target
			// has grown by more than one block; for example, from 5.0 to 6.5.
			boolean dash = x.dashEm != 0L && m - x.dashEm >= 250L;
			if (dash) {
				double d = x.ultimoAlvo == null ? Double.NaN : ctx.distanciaAte(x.ultimoAlvo);
				x.dashEm = 0L;
				dash = Double.isFinite(d) && Double.isFinite(x.dashDist) && d > x.dashDist + 1.0;
			}
			if (dash) palavraQuebrada(ctx, x);
			else if (m >= x.juroAte) palavraHonrada(ctx, e, x);
		}
		fotografar(e, x);
	}

	@Override protected void depoisDoPasso(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, long pulso) {
		long m = ctx.agoraMs();
		depois(ctx, e, x);
		cobrar(ctx, e, x);
		// Each honour since the step began adds a timestamp. Four of them within 60 s count
		// "honras_4" and reset the queue.
		for (long n = e.contagens.de("honrada") - x.honradas; n > 0L; n--) {
			x.honras.addLast(m);
			while (m - x.honras.peekFirst() > 60_000L) x.honras.pollFirst();
			if (x.honras.size() == 4) {
				conta(e, "honras_4");
				x.honras.clear();
			}
		}
		// Drops marks for clauses that are no longer on the field; the identity sets are what make
		// this a check by reference.
		x.voltas.retainAll(soNoCampo(e));
		x.miudas.retainAll(soNoCampo(e));
		x.vitalicias.retainAll(soNoCampo(e));
		x.dividas.values().removeIf(d -> m - d.em > 20_000L);
		x.acoes.values().removeIf(a -> m - a.em > 30_000L);
		double vida = ctx.fracaoVida();
		// Counts "vida_40" once each time life drops below 40%. A reading of 40% or more, or a
		// negative one, re-arms it.
		if (vida >= 0 && vida < 0.40) {
			if (!x.abaixo40) {
				x.abaixo40 = true;
				conta(e, "vida_40");
			}
		} else x.abaixo40 = false;
	}

	private static Set<EstadoClausulas.Clausula> soNoCampo(EstadoClausulas e) {
		Set<EstadoClausulas.Clausula> atuais = identidade();
		atuais.addAll(e.clausulas);
		return atuais;
	}

	/**
	 * Keeps the earliest clause for each target. It scans backwards from the end, so removals do
	 * not shift indices it has yet to visit.
	 */
	private static void umaPorAlvo(EstadoClausulas e, X x) {
		for (int i = 0; i < e.clausulas.size(); i++) {
			EstadoClausulas.Clausula a = e.clausulas.get(i);
			for (int j = e.clausulas.size() - 1; j > i; j--) {
				EstadoClausulas.Clausula b = e.clausulas.get(j);
				if (b.alvo.equals(a.alvo) && !x.voltas.contains(b) && !x.voltas.contains(a))
					e.clausulas.remove(j);
			}
		}
	}

	/**
	 * A lifelong clause whose node stopped applying gets a normal timer back and loses its mark.
	 * Others renew their lease and are dropped beyond `blocos` of distance; an unknown (NaN)
	 * distance keeps them.
	 */
	private void vitalicio(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e,
			X x, long m) {
		boolean algum = false;
		boolean pvp = false;
		for (EstadoClausulas.Clausula c : copia(e.clausulas)) {
			if (!x.vitalicias.contains(c)) continue;
			if (!ctx.vale(VITALICIO, c.jogador)) {
				x.vitalicias.remove(c);
				c.ate = m + dura(ctx, c.jogador);
				continue;
			}
			c.ate = c.inicio + SEM_RELOGIO_MS;
			if (ctx.distanciaAte(c.alvo) > num(VITALICIO, "blocos", c.jogador, 30, 30)) e.clausulas.remove(c);
			else {
				algum = true;
				pvp |= c.jogador;
			}
		}
		if (!algum) {
			x.proximoPago = 0L;
			return;
		}
		// The first step with lifelong clauses only arms the timer. Payment then happens every
		// `pagaS`, using PvP numbers if any kept clause is on a player.
		long janela = ms(num(VITALICIO, "pagaS", pvp, 3, 2));
		if (x.proximoPago == 0L) {
			x.proximoPago = m + janela;
			return;
		}
		if (m < x.proximoPago) return;
		x.proximoPago = m + janela;
		if (PonteII.ligada(ctx, ItemKit.PRECO, "preco", pvp))
			pagar(ctx, num(VITALICIO, "vida", pvp, 1, 1), num(VITALICIO, "piso", pvp, 15, 15));
	}

	/**
	 * Resets the tracking that this mechanic owns; the clause list itself is not changed here.
	 */
	@Override protected void limpar(ContextoComNos<EstadoClausulas, X> ctx, EstadoClausulas e, X x) {
		x.juro = 0;
		x.reforco = 0;
		x.voltas.clear();
		x.miudas.clear();
		x.vitalicias.clear();
		x.quebradas.clear();
		x.antes.clear();
		x.acoes.clear();
		x.proximoPago = 0L;
		x.dividas.clear();
		x.parcelas.clear();
		x.correndo = null;
	}

	@Override public ResultadoDom aoUsarDom(ContextoDivino d, EstadoClausulas e, DomEntrada.Acao acao, int slot) {
		ContextoComNos<EstadoClausulas, X> ctx = k(d, e);
		X x = x(d, e);
		// A hold input goes to sealing instead of creating a clause.
		if (acao == DomEntrada.Acao.SEGURAR) return selar(d, ctx, e, x, slot);
		EstadoClausulas.Clausula pior = null;
		if (ctx.vale(CODIGO) && !e.clausulas.isEmpty()) {
			ContextoDivino.AlvoVisto vis = ctx.alvoNaFrente(ctx.numero("dom.alcance"), ctx.numero("dom.cone"));
			List<EstadoClausulas.Clausula> mias = vis == null ? List.of() : de(e, vis.id());
			if (!mias.isEmpty()) {
				// Under CODIGO, a second clause on the target in front is refused when the list is
				// full, when the target already has `porAlvo` clauses, or when its first clause
				// already has the requested type. Slot 2 requests escape, slots 3 and 4 request
				// strong, and any other slot requests repetition.
				if (e.clausulas.size() >= Math.min((int) ctx.numero("recurso.alvosMax"), (int) ctx.numero("recurso.max"))) return ResultadoDom.recusado("cheio");
				int pedido = slot == 2 ? FUGA : slot == 3 || slot == 4 ? FORTE : REPETICAO;
				if (mias.size() >= (int) num(CODIGO, "porAlvo", vis.jogador(), 2, 2) || mias.get(0).tipo == pedido)
					return ResultadoDom.recusado("p2.demon.ja_tem");
				pior = mias.get(0);
			}
		}
		int posicao = pior == null ? -1 : e.clausulas.indexOf(pior);
		// Hides the existing clause while the base runs, so the base does not see the target as
		// taken; `finally` restores it at the same index.
		if (pior != null) e.clausulas.remove(posicao);
		long antes = e.contagens.de("clausula");
		ResultadoDom r;
		try { r = super.aoUsarDom(d, e, acao, slot); }
		finally { if (pior != null) e.clausulas.add(posicao, pior); }
		// A change in the "clausula" counter signals that a clause was made, and the newest clause
		// is taken from the end of the list.
		if (e.contagens.de("clausula") != antes && !e.clausulas.isEmpty()) {
			EstadoClausulas.Clausula feita = e.clausulas.get(e.clausulas.size() - 1);
			x.ultimoTipo = feita.tipo;
			x.ultimoAlvo = feita.alvo;
			if (ctx.vale(VITALICIO, feita.jogador)) {
				feita.ate = feita.inicio + SEM_RELOGIO_MS;
				x.vitalicias.add(feita);
			}
		}
		return r;
	}

	/**
	 * Notes whether any target had two clauses, snapshots the list and flags sealing for the
	 * `super` call, then counts "selado_duplo" if the seal counter went up.
	 */
	private ResultadoDom selar(ContextoDivino d, ContextoComNos<EstadoClausulas, X> ctx,
			EstadoClausulas e, X x, int slot) {
		boolean duplo = false;
		for (EstadoClausulas.Clausula c : e.clausulas)
			duplo |= de(e, c.alvo).size() >= 2;
		long antes = e.contagens.de("selado");
		fotografar(e, x);
		x.selando = true;
		ResultadoDom r;
		try { r = super.aoUsarDom(d, e, DomEntrada.Acao.SEGURAR, slot); }
		finally { x.selando = false; }
		if (duplo && e.contagens.de("selado") > antes) conta(e, "selado_duplo");
		return r;
	}

	@Override public void aoTecnicaDoAlvo(ContextoDivino d, EstadoClausulas e, GanchosII.TecnicaUsada t) {
		ContextoComNos<EstadoClausulas, X> ctx = k(d, e);
		X x = x(d, e);
		// Runs the base once for each clause on the target, then reissues broken clauses. It then
		// records the action `miuda` will use: strong attacks give FORTE, dash and teleport give
		// FUGA, and a technique with an id gives REPETICAO.
		cadaClausula(e, x, t.alvo(), () -> super.aoTecnicaDoAlvo(d, e, t));
		depois(ctx, e, x);
		Acao feita = switch (t.categoria()) {
			case GOLPE_FORTE -> new Acao(FORTE, "forte", d.agoraMs());
			case DASH -> new Acao(FUGA, "dash", d.agoraMs());
			case TELEPORTE -> new Acao(FUGA, "teleporte", d.agoraMs());
			case TECNICA -> t.id() != null && !t.id().isEmpty() ? new Acao(REPETICAO, "t:" + t.id(), d.agoraMs()) : null;
			default -> null;
		};
		if (feita != null && t.alvo() != null) x.acoes.put(t.alvo(), feita);
	}

	// Com duas ou mais cláusulas no mesmo alvo, roda a chamada uma vez para cada uma,
	// deixando só ela em campo; as que se gastarem saem da lista no fim.
	private static void cadaClausula(EstadoClausulas e, X x, UUID alvo, Runnable principal) {
		// With fewer than two clauses it just snapshots the list and runs once.
		List<EstadoClausulas.Clausula> mias = de(e, alvo);
		if (mias.size() < 2) {
			fotografar(e, x);
			principal.run();
			return;
		}
		// The final list is rebuilt from this copy, in its original order, minus the clauses that
		// were spent.
		List<EstadoClausulas.Clausula> todas = copia(e.clausulas);
		Set<EstadoClausulas.Clausula> gastas = identidade();
		Long forte = e.forteVisto.get(alvo);
		for (EstadoClausulas.Clausula minha : mias) {
			e.clausulas.removeIf(c -> c != minha && c.alvo.equals(alvo));
			// Puts this clause back if an earlier run removed it.
			if (!tem(e.clausulas, minha)) e.clausulas.add(minha);
			// Restores the recorded strong-attack time before each run, so every run starts from
			// the same value.
			if (forte == null) e.forteVisto.remove(alvo);
			else e.forteVisto.put(alvo, forte);
			fotografar(e, x);
			principal.run();
			if (!tem(e.clausulas, minha)) gastas.add(minha);
		}
		e.clausulas.clear();
		for (EstadoClausulas.Clausula c : todas) if (!gastas.contains(c)) e.clausulas.add(c);
	}

	/**
	 * Same per-clause handling as techniques. Hits that come from the mechanic or have no attacker
	 * are not recorded. KI hits count as repetition only outside PvP.
	 */
	@Override public void contribuirRecebido(ContextoDivino d, EstadoClausulas e, GolpeDivino g, PedidosDano x) {
		ContextoComNos<EstadoClausulas, X> ctx = k(d, e);
		X demon = x(d, e);
		cadaClausula(e, demon, g.atacante(), () -> super.contribuirRecebido(d, e, g, x));
		depois(ctx, e, demon);
		if (g.daMecanica() || g.atacante() == null) return;
		Acao feita = null;
		if (g.tipo() == TipoGolpe.FORTE) feita = new Acao(FORTE, "forte", d.agoraMs());
		else if (g.tipo() == TipoGolpe.STRIKE || g.tipo() == TipoGolpe.AGARRAO || g.tipo() == TipoGolpe.FINALIZACAO
			|| (g.tipo() == TipoGolpe.KI && !g.pvp())) feita = new Acao(REPETICAO,
			"g:" + g.tipo().name() + ":" + g.habilidade(), d.agoraMs());
		if (feita != null) demon.acoes.put(g.atacante(), feita);
	}

	/**
	 * Forgets the defeated target's clauses, debt and pending installments.
	 */
	@Override public void aoDerrotar(ContextoDivino d, EstadoClausulas e, UUID alvo) {
		super.aoDerrotar(d, e, alvo);
		if (alvo == null) return;
		e.clausulas.removeIf(c -> c.alvo.equals(alvo));
		X x = x(d, e);
		x.dividas.remove(alvo);
		x.parcelas.removeIf(p -> p.velha.alvo.equals(alvo));
	}

	@Override public void aoAcertar(ContextoDivino d, EstadoClausulas e, GolpeDivino g) {
		ContextoComNos<EstadoClausulas, X> ctx = k(d, e);
		X x = x(d, e);
		super.aoAcertar(d, e, g);
		// A pact-break hit on the reinforced target counts the reinforcement's type once, then
		// clears it.
		if (g.daMecanica()) {
			if (x.reforcoAcertando != 0 && g.habilidade().contains(":" + QUEBRA) && g.alvo().equals(x.reforcoAlvo)) {
				conta(e, x.reforcoAcertando == FUGA ? "palavra_fuga_quebra"
					: x.reforcoAcertando == FORTE ? "palavra_forte_quebra" : "palavra_repeticao_quebra");
				x.reforcoAcertando = 0;
			}
			return;
		}
		// A strong hit breaks a strong pledge.
		if (x.juro == FORTE && g.forte()) {
			palavraQuebrada(ctx, x);
			return;
		}
		TipoGolpe tipo = g.tipo();
		if (x.juro != REPETICAO || tipo == TipoGolpe.COMBO || tipo == TipoGolpe.OUTRO
			|| tipo == TipoGolpe.AMBIENTE || tipo == TipoGolpe.CONTRA) return;
		String chave = tipo.name() + ":" + g.habilidade();
		long m = d.agoraMs();
		// The timestamp resets only when the key changes or a break happens. With key K at 0, 1000
		// and 1600 ms, the hit at 1000 does nothing and the hit at 1600 breaks the pledge.
		boolean igual = chave.equals(x.ultimaAcao) && m - x.ultimaAcaoEm >= MESMA_ACAO_MS;
		if (!chave.equals(x.ultimaAcao) || igual) x.ultimaAcaoEm = m;
		x.ultimaAcao = chave;
		if (igual) palavraQuebrada(ctx, x);
	}

	@Override public void aoMover(ContextoDivino d, EstadoClausulas e, Movimento mov) {
		super.aoMover(d, e, mov);
		X x = x(d, e);
		// Only escape pledges with a known last target record moves.
		if (x.juro != FUGA || x.ultimoAlvo == null) return;
		x.dashEm = d.agoraMs();
		x.dashDist = d.distanciaAte(x.ultimoAlvo);
	}

	@Override public void visivel(ContextoDivino d, EstadoClausulas e, VisivelDados v) {
		super.visivel(d, e, v);
		X x = x(d, e);
		if (x.juro != 0) {
			// The pledge mark is sent only when the player's net id is nonzero.
			int rede = PonteII.idRede(d, d.jogadorId());
			if (rede != 0) v.marca(new VisivelDados.Marca(0, MARCA_PALAVRA, 0.0, 0.0, 0.0, 0.5F,
				PonteII.prazo(x.juroAte), x.juro, 3, rede, null));
		}
		// At most one lifelong line is sent, for the first marked clause that has a net id.
		for (EstadoClausulas.Clausula c : e.clausulas) if (x.vitalicias.contains(c) && c.rede != 0) {
			v.marca(VisivelDados.linha(MARCA_VITALICIO, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.06F,
				PonteII.prazo(c.ate), 0, 0, c.rede, true));
			break;
		}
	}
}
