/*
 * Holds the shared rules for a flight feature: message type ids and their per-direction field
 * layouts, phase, reason and flag codes, tick timings, energy costs, and pure decision functions
 * for turning flight on, ascension, hyper boost, flourishes, wall modes and events. Nearly
 * everything is static and takes every input as a parameter, so callers supply clocks, energy and
 * state and act on the returned decision or boolean. Two small stateful helpers, Concessao and
 * Orcamento, keep per-owner grant and rate-limit state. Elapsed time is measured with ticksDesde,
 * which clamps negative gaps to zero and saturates at Integer.MAX_VALUE.
 */
package com.dragonminez.champions.voo;

import com.dragonminez.champions.voo.client.VooFisica;

import java.util.Arrays;
import java.util.List;

public final class VooRegras {

	private VooRegras() {
	}

	/**
	 * Type ids double as row indexes into both layout tables, so a new type needs a row in each
	 * table and a larger TIPOS.
	 */
	public static final byte TIPO_BOOST = 0;
	public static final byte TIPO_EVENTO = 1;
	public static final byte TIPO_ESTADO = 2;
	public static final byte TIPO_ASCENSAO = 3;
	public static final byte TIPO_ACRO = 4;
	public static final byte TIPO_PAREDE = 5;
	public static final byte TIPO_QUICA = 6;
	public static final byte TIPO_HIPER = 7;
	public static final byte TIPO_DASH = 8;
	public static final byte TIPO_DASH_RESPOSTA = 9;
	public static final byte TIPO_DASH_CONFIG = 10;
	public static final int TIPOS = 11;

	/**
	 * One three-entry row per TIPO_ constant, in id order; layout() reads this table when
	 * doServidor is false.
	 */
	private static final int[][] LAYOUT_C2S = {
			{1, 0, 0},
			{2, 3, 0},
			{2, 0, 0},
			{6, 0, 0},
			{2, 3, 0},
			{2, 3, 3},
			{2, 0, 3},
			{1, 0, 0},
			{0, 0, 0},
			{0, 0, 0},
			{0, 0, 0},
	};

	private static final int[][] LAYOUT_S2C = {
			{2, 3, 0},
			{2, 3, 0},
			{2, 0, 0},
			{8, 0, 3},
			{2, 3, 0},
			{2, 3, 3},
			{2, 0, 3},
			{2, 0, 0},
			{3, 3, 3},
			{2, 0, 0},
			{1, 3, 0},
	};

	/**
	 * Returns a clone so callers cannot alter the shared rows, and null for ids outside
	 * 0..TIPOS-1; for example layout(3, true) gives a fresh {8, 0, 3}.
	 */
	public static int[] layout(int tipo, boolean doServidor) {
		if (tipo < 0 || tipo >= TIPOS) return null;
		return (doServidor ? LAYOUT_S2C : LAYOUT_C2S)[tipo].clone();
	}

	public static final byte FASE_DESLIGADO = 0;
	public static final byte FASE_LIGADO = 1;
	public static final byte FASE_IGNICAO = 2;
	public static final byte FASE_NEGADO = 3;
	public static final byte FASE_SEM_KI = 4;

	public static final byte ASC_NEGADA = 0;
	public static final byte ASC_ACEITA = 1;
	/**
	 * Distinct single bits (1 and 2), so both can be set in one value.
	 */
	public static final int ASC_BIT_CHAO = 1;
	public static final int ASC_BIT_HERDA = 2;

	public static final byte HIPER_NEGADO = 0;
	public static final byte HIPER_ACEITO = 1;
	public static final byte HIPER_CORTADO = 2;

	/**
	 * Reason codes carried by the negative decisions below; MOTIVO_NENHUM accompanies every
	 * non-negative decision.
	 */
	public static final byte MOTIVO_NENHUM = 0;
	public static final byte MOTIVO_SEM_KI = 1;
	public static final byte MOTIVO_MODO_COMBATE = 2;
	public static final byte MOTIVO_BLOQUEADO = 3;
	public static final byte MOTIVO_DESATIVADO = 4;
	public static final byte MOTIVO_RECARGA = 5;
	public static final byte MOTIVO_CEDO = 6;

	public static final int FLAG_BOOST = 1;
	public static final int FLAG_SUPERSONICO = 2;
	public static final int FLAG_RAPIDO = 4;
	public static final int FLAG_FREIO = 8;
	public static final int FLAG_GIRO = 16;
	public static final int FLAG_STRAFE_E = 32;
	public static final int FLAG_STRAFE_D = 64;
	public static final int FLAG_HIPER = 128;
	/**
	 * FLAGS_VALIDAS covers exactly the eight flag bits above; FLAGS_DO_BOOST is 1|2|128 = 131.
	 */
	public static final int FLAGS_VALIDAS = 0xFF;
	public static final int FLAGS_DO_BOOST = FLAG_BOOST | FLAG_SUPERSONICO | FLAG_HIPER;

	/**
	 * Forwards unchanged to VooFisica.dashDirecao.
	 */
	public static VooFisica.DashDir dashDirecao(boolean s, boolean a,
			boolean d, boolean espaco, boolean shift, double[] olhar) {
		return VooFisica.dashDirecao(s, a, d, espaco, shift, olhar);
	}

	/**
	 * Only the sign matters, so -5 gives FLAG_STRAFE_E and 0 gives no flag.
	 */
	public static int flagsDoStrafe(int strafe) {
		return strafe < 0 ? FLAG_STRAFE_E
				: strafe > 0 ? FLAG_STRAFE_D : 0;
	}

	public static int strafeDasFlags(int flags) {
		boolean e = (flags & FLAG_STRAFE_E) != 0;
		boolean d = (flags & FLAG_STRAFE_D) != 0;
		// Both strafe bits set, or neither, decode as 0, so a contradictory pair cancels out.
		return e == d ? 0 : e ? -1 : 1;
	}

	/**
	 * List order defines the numeric ids: "ascensao" sits at index 3 to match ACRO_ASCENSAO,
	 * FLOREIO_PRIMEIRO (3 + 9 = 12) is "rolamento", and the brocas resolve to 16 and 17, so
	 * reordering or inserting names shifts every id.
	 */
	public static final List<String> ACROS = List.of(
			"virada", "pirueta", "parafuso", "ascensao", "parafuso_duplo",
			"mortal_tras", "mortal_duplo", "mortal_frente", "estrela",
			"piao", "giro_triplo", "looping", "rolamento", "asa",
			"espiral", "rolamento_duplo", "broca", "broca_curta");
	public static final int ACRO_ASCENSAO = 3;

	public static final int FLOREIO_PRIMEIRO = ACRO_ASCENSAO + 9;
	public static final int FLOREIO_BROCA = ACROS.indexOf("broca");
	public static final int FLOREIO_BROCA_CURTA = ACROS.indexOf("broca_curta");

	public static final List<String> MODOS_PAREDE = List.of("rebote", "raspa");
	public static final int PAREDE_REBOTE = 0;
	public static final int PAREDE_RASPA = 1;

	/**
	 * Durations here are in ticks; PONTO_MAX is a distance, and EXPIRA_REMOTO works out to 40.
	 */
	public static final int INTERVALO_EVENTOS = 3;
	public static final int BARREIRA_MIN_TICKS = 8;
	public static final int GRACA_VOO = 10;

	public static final int INTERVALO_ESTADO = 2;
	public static final int INTERVALO_BOOST = 4;
	public static final int KEEPALIVE_ESTADO = 20;
	public static final int DELTA_BANK = 2;

	public static final int SUSTENTACAO_TICKS = 20;
	public static final int EXPIRA_REMOTO = SUSTENTACAO_TICKS * 2;

	public static final int GRACA_ASCENSAO = 5;
	public static final int MARGEM_RECARGA_ASCENSAO = 5;
	public static final double PONTO_MAX = 12.0;
	public static final int HERDA_DUR_MAX = 64;

	public static final int HIPER_BOOST_MIN = 14;
	public static final int INTERVALO_HIPER = 20;
	public static final int MARGEM_RECARGA_HIPER = 5;
	public static final int HIPER_RECARGA_MIN = 20;
	public static final int HIPER_CARGA = 3;
	public static final int HIPER_ESPERA = 10;
	public static final int SEM_KI_ECO = 20;

	public static final int FLOREIO_ORCAMENTO = 3;
	public static final int FLOREIO_JANELA = 40;
	public static final int INTERVALO_NEGADO = 10;
	/**
	 * A quarter of Long.MIN_VALUE leaves room for agora - NUNCA to stay positive without overflow,
	 * so ticksDesde against it saturates to Integer.MAX_VALUE and an unset timestamp always looks
	 * long past.
	 */
	public static final long NUNCA = Long.MIN_VALUE / 4;

	/**
	 * All five cost helpers apply the same custo formula to their own percentage.
	 */
	public static int custoIgnicao(double baselineFormDrain, double pct) {
		return custo(baselineFormDrain, pct);
	}

	public static int custoSustentacao(double baselineFormDrain, double pct) {
		return custo(baselineFormDrain, pct);
	}

	public static int custoAscensao(double baselineFormDrain, double pct) {
		return custo(baselineFormDrain, pct);
	}

	public static int custoIgnicaoHiper(double baselineFormDrain, double pct) {
		return custo(baselineFormDrain, pct);
	}

	public static int custoSustentacaoHiper(double baselineFormDrain, double pct) {
		return custo(baselineFormDrain, pct);
	}

	/**
	 * Negative parts count as zero, so the total is never negative.
	 */
	public static int custoPedidoHiper(int ignicaoHiper, int sustentacaoHiper) {
		return Math.max(0, ignicaoHiper) + Math.max(0, sustentacaoHiper);
	}

	/**
	 * Floors the cooldown at HIPER_RECARGA_MIN, so 8 becomes 20 while 35 stays 35.
	 */
	public static int recargaHiperCliente(int hiperCooldownTicks) {
		return Math.max(HIPER_RECARGA_MIN, hiperCooldownTicks);
	}

	/**
	 * A non-finite or non-positive pct makes the action free, and a non-finite or negative base
	 * counts as 0; any positive pct otherwise costs at least 1. The 1e-9 keeps near-exact products
	 * from rounding up: base 40 and pct 0.05 give 2.0000000001, which becomes 2, not 3.
	 */
	private static int custo(double base, double pct) {
		if (!Double.isFinite(pct) || pct <= 0) return 0;
		double b = Double.isFinite(base) ? Math.max(0, base) : 0;
		return Math.max(1, (int) Math.ceil(b * pct - 1e-9));
	}

	public static boolean podePagar(double energia, boolean criativo, int custo) {
		// Creative mode or a zero or negative cost always passes; otherwise energy must reach the
		// cost, inclusive.
		return criativo || custo <= 0 || energia >= custo;
	}

	/**
	 * liga() treats both turning-on actions alike; IGNICAO differs only in that the caller was
	 * charged the ignition cost.
	 */
	public enum Acao { IGNORAR, NEGADO, LIGAR_SEM_IGNICAO, IGNICAO }

	public record Decisao(Acao acao, byte motivo) {
		public static final Decisao IGNORAR = new Decisao(Acao.IGNORAR, MOTIVO_NENHUM);
		public static final Decisao LIGAR_SEM_IGNICAO = new Decisao(Acao.LIGAR_SEM_IGNICAO, MOTIVO_NENHUM);
		public static final Decisao IGNICAO = new Decisao(Acao.IGNICAO, MOTIVO_NENHUM);

		public static Decisao negado(byte motivo) {
			return new Decisao(Acao.NEGADO, motivo);
		}

		public boolean liga() {
			return acao == Acao.LIGAR_SEM_IGNICAO || acao == Acao.IGNICAO;
		}
	}

	/**
	 * Check order fixes which reason is reported: an already-on request is ignored silently, then
	 * disabled, blocked, combat mode, then energy. Inside the recharge window only the sustain
	 * cost is checked and no ignition happens; for example agora 105, ultimaIgnicao 100 and
	 * recargaTicks 20 leave 5 ticks elapsed, so with enough energy for custoSustentacao the result
	 * is LIGAR_SEM_IGNICAO.
	 */
	public static Decisao decidirLigar(
			boolean ativado, boolean vooAtivo, boolean modoBusca, boolean atordoado,
			boolean vivo, boolean superDash, boolean cosmos, boolean cena,
			double energia, boolean criativo, long agora, long ultimaIgnicao,
			int recargaTicks, boolean jaLigado, int custoIgnicao, int custoSustentacao) {
		if (jaLigado) return Decisao.IGNORAR;
		if (!ativado) return Decisao.negado(MOTIVO_DESATIVADO);
		if (bloqueado(vooAtivo, atordoado, vivo, superDash, cosmos, cena))
			return Decisao.negado(MOTIVO_BLOQUEADO);
		if (!modoBusca) return Decisao.negado(MOTIVO_MODO_COMBATE);
		boolean naRecarga = dentroDaRecarga(agora, ultimaIgnicao, recargaTicks);
		if (!podePagar(energia, criativo,
				naRecarga ? custoSustentacao : custoIgnicao)) return Decisao.negado(MOTIVO_SEM_KI);
		return naRecarga ? Decisao.LIGAR_SEM_IGNICAO : Decisao.IGNICAO;
	}

	public static boolean bloqueado(
			boolean vooAtivo, boolean atordoado, boolean vivo,
			boolean superDash, boolean cosmos, boolean cena) {
		return !vooAtivo || atordoado || !vivo || superDash || cosmos || cena;
	}

	/**
	 * False when recargaTicks is 0 or less, or when ultimaIgnicao lies in the future; the window
	 * is half-open, so exactly recargaTicks elapsed counts as outside.
	 */
	public static boolean dentroDaRecarga(long agora, long ultimaIgnicao, int recargaTicks) {
		long passou = agora - ultimaIgnicao;
		return recargaTicks > 0 && passou >= 0 && passou < recargaTicks;
	}

	public enum AcaoAscensao { ACEITA, NEGADA, ESPERAR }

	public record DecisaoAscensao(AcaoAscensao acao, byte motivo) {
		public static final DecisaoAscensao ACEITA = new DecisaoAscensao(AcaoAscensao.ACEITA, MOTIVO_NENHUM);
		public static final DecisaoAscensao ESPERAR = new DecisaoAscensao(AcaoAscensao.ESPERAR, MOTIVO_NENHUM);

		public static DecisaoAscensao negada(byte motivo) {
			return new DecisaoAscensao(AcaoAscensao.NEGADA, motivo);
		}
	}

	/**
	 * bloqueado gets true for vooAtivo so flight state is ignored there; flight being off is
	 * handled after the combat-mode check, waiting while dentroDaGraca holds and otherwise denying
	 * as blocked. Recharge, then energy, are checked last.
	 */
	public static DecisaoAscensao decidirAscensao(
			boolean vooAtivo, boolean dentroDaGraca, boolean modoBusca, boolean atordoado,
			boolean vivo, boolean superDash, boolean cosmos, boolean cena,
			double energia, boolean criativo, int passou,
			int recargaTicks, int custo) {
		if (bloqueado(true, atordoado, vivo, superDash, cosmos, cena))
			return DecisaoAscensao.negada(MOTIVO_BLOQUEADO);
		if (!modoBusca) return DecisaoAscensao.negada(MOTIVO_MODO_COMBATE);
		if (!vooAtivo) return dentroDaGraca ? DecisaoAscensao.ESPERAR : DecisaoAscensao.negada(MOTIVO_BLOQUEADO);
		if (!foraDaRecargaAscensao(passou, recargaTicks))
			return DecisaoAscensao.negada(MOTIVO_RECARGA);
		if (!podePagar(energia, criativo, custo)) return DecisaoAscensao.negada(MOTIVO_SEM_KI);
		return DecisaoAscensao.ACEITA;
	}

	/**
	 * Accepts MARGEM_RECARGA_ASCENSAO ticks early: with recargaTicks 30, passou 25 already passes.
	 */
	public static boolean foraDaRecargaAscensao(int passou, int recargaTicks) {
		return passou >= recargaTicks - MARGEM_RECARGA_ASCENSAO;
	}

	/**
	 * Takes the larger of the tick gap and the wall-clock gap counted in 50 ms units, so a stalled
	 * tick counter still registers time; 3 ticks but 400 ms gives 8. A zero or negative
	 * millisecond gap adds nothing.
	 */
	public static int passouDesde(long agoraTick, long ultimaTick, long agoraMs, long ultimaMs) {
		long ms = agoraMs - ultimaMs;
		int pelaParede = ms <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, ms / 50);
		return Math.max(ticksDesde(agoraTick, ultimaTick), pelaParede);
	}

	/**
	 * Zero and positive both map to 1, so only a negative side yields -1.
	 */
	public static int ladoAscensao(int lado) {
		return lado < 0 ? -1 : 1;
	}

	public static boolean ladoValido(int lado) {
		return lado >= -1 && lado <= 1;
	}

	public record Herda(int tipo, int lado, int dur, int t0) {
		/**
		 * Returns null rather than throwing on bad input: tipo must be an acro id from 0 to 11
		 * other than 3, lado in -1..1, dur in 1..HERDA_DUR_MAX and t0 in 0..dur. The canonical
		 * constructor skips these checks.
		 */
		public static Herda de(int tipo, int lado, int dur, int t0) {
			if (tipo < 0 || tipo >= FLOREIO_PRIMEIRO
					|| tipo == ACRO_ASCENSAO || !ladoValido(lado)) return null;
			if (dur < 1 || dur > HERDA_DUR_MAX || t0 < 0 || t0 > dur) return null;
			return new Herda(tipo, lado, dur, t0);
		}
	}

	public enum AcaoHiper { IGNORAR, ESPERAR, NEGADO, ACEITO }

	public record DecisaoHiper(AcaoHiper acao, byte motivo) {
		public static final DecisaoHiper IGNORAR = new DecisaoHiper(AcaoHiper.IGNORAR, MOTIVO_NENHUM);
		public static final DecisaoHiper ESPERAR = new DecisaoHiper(AcaoHiper.ESPERAR, MOTIVO_NENHUM);
		public static final DecisaoHiper ACEITO = new DecisaoHiper(AcaoHiper.ACEITO, MOTIVO_NENHUM);

		public static DecisaoHiper negado(byte motivo) {
			return new DecisaoHiper(AcaoHiper.NEGADO, motivo);
		}
	}

	/**
	 * Anything already lit, disabled, grounded, blocked or outside search mode is ignored
	 * silently. Without boosting it waits only for a pending boost, up to HIPER_ESPERA waits.
	 * Fewer than HIPER_BOOST_MIN boost ticks or no supersonic is denied as too early. Cooldown
	 * (with a 5-tick margin) or fewer than INTERVALO_HIPER ticks since the last accept leads to
	 * waiting, then silence after HIPER_ESPERA. Energy is checked last.
	 */
	public static DecisaoHiper decidirHiper(
			boolean ativado, boolean jaAceso, boolean vooAtivo, boolean bloqueado, boolean modoBusca,
			boolean boosting, boolean boostPendente, int ticksBoost, boolean supersonico,
			int passouDoFim, int passouDoAceite, int recargaTicks,
			int esperando, double energia, boolean criativo, int custo) {
		if (jaAceso || !ativado || !vooAtivo || bloqueado || !modoBusca) return DecisaoHiper.IGNORAR;
		if (!boosting) {
			return boostPendente && esperando < HIPER_ESPERA ? DecisaoHiper.ESPERAR : DecisaoHiper.IGNORAR;
		}
		if (ticksBoost < HIPER_BOOST_MIN || !supersonico) return DecisaoHiper.negado(MOTIVO_CEDO);
		if (!foraDaRecargaHiper(passouDoFim, recargaTicks) || passouDoAceite < INTERVALO_HIPER) {
			return esperando < HIPER_ESPERA ? DecisaoHiper.ESPERAR : DecisaoHiper.IGNORAR;
		}
		if (!podePagar(energia, criativo, custo)) return DecisaoHiper.negado(MOTIVO_SEM_KI);
		return DecisaoHiper.ACEITO;
	}

	public static boolean foraDaRecargaHiper(int passouDoFim, int recargaTicks) {
		return passouDoFim >= recargaTicks - MARGEM_RECARGA_HIPER;
	}

	/**
	 * Tracks one grant: estouro can be used only while lit, broca only after estouro, and each at
	 * most once per grant. conceder resets both uses, acabar clears everything and reports whether
	 * a grant was lit, and the usar methods do nothing when unlit.
	 */
	public static final class Concessao {

		private boolean acesa;
		private boolean estouro;
		private boolean broca;

		public void conceder() {
			acesa = true;
			estouro = false;
			broca = false;
		}

		public boolean acabar() {
			boolean era = acesa;
			broca = false;
			estouro = false;
			acesa = false;
			return era;
		}

		public boolean acesa() {
			return acesa;
		}

		public boolean estourou() {
			return estouro;
		}

		public boolean podeEstouro() {
			return acesa && !estouro;
		}

		public void usarEstouro() {
			if (acesa) estouro = true;
		}

		public boolean podeBroca() {
			return acesa && estouro && !broca;
		}

		public void usarBroca() {
			if (acesa) broca = true;
		}
	}

	/**
	 * Keeps the acceptance ticks of the last FLOREIO_ORCAMENTO flourishes. Callers must ask cabe
	 * before anotar, because anotar always records. With accepts at 100, 110 and 120, cabe(139) is
	 * false since all three fall within 40 ticks; cabe(140) is true because 100 is exactly
	 * FLOREIO_JANELA old.
	 */
	public static final class Orcamento {

		private final long[] aceitos = new long[FLOREIO_ORCAMENTO];

		public Orcamento() {
			limpar();
		}

		/**
		 * Slots holding NUNCA never count; timestamps in the future clamp to 0 ticks and count as
		 * inside.
		 */
		public boolean cabe(long agora) {
			int dentro = 0;
			for (long t : aceitos) {
				if (ticksDesde(agora, t) < FLOREIO_JANELA) dentro++;
			}
			return dentro < FLOREIO_ORCAMENTO;
		}

		/**
		 * Overwrites the smallest, that is oldest, timestamp, so NUNCA slots are filled first.
		 */
		public void anotar(long agora) {
			int velho = 0;
			for (int i = 1; i < aceitos.length; i++) {
				if (aceitos[i] < aceitos[velho]) velho = i;
			}
			aceitos[velho] = agora;
		}

		public void limpar() {
			Arrays.fill(aceitos, NUNCA);
		}
	}

	/**
	 * Ids 12 to 17, from "rolamento" to the end of ACROS.
	 */
	public static boolean ehFloreio(int id) {
		return id >= FLOREIO_PRIMEIRO && id < ACROS.size();
	}

	public static boolean ehBroca(int id) {
		return id == FLOREIO_BROCA || id == FLOREIO_BROCA_CURTA;
	}

	public static boolean floreioRepassavel(int id, int lado) {
		return ehFloreio(id) && (lado == -1 || lado == 1);
	}

	/**
	 * The two broca ids use the BROCA channel, other flourishes FLOREIO, and anything else gives
	 * null.
	 */
	public static Canal canalDoFloreio(int id) {
		return !ehFloreio(id) ? null : ehBroca(id) ? Canal.BROCA : Canal.FLOREIO;
	}

	/**
	 * Requires a flourish id with lado exactly -1 or 1 (0 fails), active flight and boosting, then
	 * the channel gap: 1 tick for FLOREIO, 2 for BROCA. Brocas are gated by brocaLiberada, other
	 * flourishes by the budget.
	 */
	public static boolean floreioValido(int id, int lado, boolean vooAtivo,
			boolean boosting, int ticksDesdeUltimoDoCanal,
			boolean noOrcamento, boolean brocaLiberada) {
		Canal c = canalDoFloreio(id);
		if (c == null || !floreioRepassavel(id, lado) || !vooAtivo || !boosting)
			return false;
		if (ticksDesdeUltimoDoCanal < c.intervalo) return false;
		return c == Canal.BROCA ? brocaLiberada : noOrcamento;
	}

	/**
	 * Uses the HIPER channel gap, 2 ticks.
	 */
	public static boolean estouroValido(boolean podeEstouro, boolean vooAtivo,
			boolean boosting, int ticksDesdeUltimoDoCanal) {
		return podeEstouro && vooAtivo && boosting
				&& ticksDesdeUltimoDoCanal >= Canal.HIPER.intervalo;
	}

	/**
	 * Most gaps derive from INTERVALO_EVENTOS: EVENTOS 3, REBOTE and QUICA 5, RASPA, HIPER and
	 * BROCA 2. ACRO (8) and FLOREIO (1) are fixed.
	 */
	public enum Canal {
		EVENTOS(INTERVALO_EVENTOS),
		ACRO(8),
		REBOTE(INTERVALO_EVENTOS + 2),
		RASPA(INTERVALO_EVENTOS - 1),
		QUICA(INTERVALO_EVENTOS + 2),
		HIPER(INTERVALO_EVENTOS - 1),
		FLOREIO(1),
		BROCA(INTERVALO_EVENTOS - 1);

		public final int intervalo;

		Canal(int intervalo) {
			this.intervalo = intervalo;
		}
	}

	/**
	 * Ids other than the two wall modes give null, which momentoValido rejects.
	 */
	public static Canal canalDaParede(int modo) {
		return modo == PAREDE_REBOTE ? Canal.REBOTE
				: modo == PAREDE_RASPA ? Canal.RASPA : null;
	}

	/**
	 * A null event gives null; HIPER has its own channel and every other event shares EVENTOS.
	 */
	public static Canal canalDoEvento(VooEvento e) {
		return e == null ? null : e == VooEvento.HIPER ? Canal.HIPER : Canal.EVENTOS;
	}

	/**
	 * Events marked doServidor are rejected, as are events closer than INTERVALO_EVENTOS ticks
	 * apart. Take-off, landing and no-energy also pass within the grace window after a flight
	 * change. BARREIRA needs at least 8 boosting ticks, brake and turns need active flight, and
	 * unlisted events fail.
	 */
	public static boolean eventoValido(VooEvento e, boolean boosting,
			int ticksBoosting, boolean vooAtivo, int ticksDesdeMudancaVoo,
			int ticksDesdeUltimoEvento) {
		if (e == null || e.doServidor()) return false;
		if (ticksDesdeUltimoEvento < INTERVALO_EVENTOS) return false;
		return switch (e) {
			case DECOLAGEM, POUSO, SEM_KI -> noVooOuNaGraca(vooAtivo, ticksDesdeMudancaVoo);
			case BARREIRA -> boosting && ticksBoosting >= BARREIRA_MIN_TICKS;
			case FREIO, GIRO_E, GIRO_D -> vooAtivo;
			default -> false;
		};
	}

	/**
	 * True for the first SEM_KI_ECO ticks, 0 to 19, after a server no-energy notice.
	 */
	public static boolean semKiEco(int ticksDesdeSemKiDoServidor) {
		return ticksDesdeSemKiDoServidor < SEM_KI_ECO;
	}

	public static boolean momentoValido(Canal canal, boolean vooAtivo,
			int ticksDesdeMudancaVoo, int ticksDesdeUltimoDoCanal) {
		if (canal == null || ticksDesdeUltimoDoCanal < canal.intervalo) return false;
		return noVooOuNaGraca(vooAtivo, ticksDesdeMudancaVoo);
	}

	/**
	 * The grace window is inclusive from 0 to GRACA_VOO ticks; a negative gap never qualifies.
	 */
	private static boolean noVooOuNaGraca(boolean vooAtivo, int ticksDesdeMudancaVoo) {
		return vooAtivo || (ticksDesdeMudancaVoo >= 0
				&& ticksDesdeMudancaVoo <= GRACA_VOO);
	}

	/**
	 * The same id set that Herda.de accepts: 0 to 11 without ascension.
	 */
	public static boolean acroRepassavel(int id) {
		return id >= 0 && id < FLOREIO_PRIMEIRO && id != ACRO_ASCENSAO;
	}

	/**
	 * Unknown names give -1 through indexOf, as does null.
	 */
	public static int acroId(String nome) {
		return nome == null ? -1 : ACROS.indexOf(nome);
	}

	public static String acroNome(int id) {
		return id >= 0 && id < ACROS.size() ? ACROS.get(id) : null;
	}

	public static int modoParedeId(String modo) {
		return modo == null ? -1 : MODOS_PAREDE.indexOf(modo);
	}

	public static String modoParedeNome(int id) {
		return id >= 0 && id < MODOS_PAREDE.size() ? MODOS_PAREDE.get(id) : null;
	}

	/**
	 * A non-finite probe point fails. Squared distances are compared against 144 to avoid a square
	 * root, so exactly 12 units away still counts as near.
	 */
	public static boolean pontoPerto(double px, double py, double pz,
			double x, double y, double z) {
		if (!(Double.isFinite(px) && Double.isFinite(py) && Double.isFinite(pz))) return false;
		double dx = px - x;
		double dy = py - y;
		double dz = pz - z;
		return dx * dx + dy * dy + dz * dz <= PONTO_MAX * PONTO_MAX;
	}

	public static byte bankParaByte(float graus) {
		if (!Float.isFinite(graus)) return 0;
		// Rounds to whole degrees clamped to ±127, so -128 never appears; 200.4 becomes 127, and
		// NaN or infinity becomes 0.
		return (byte) Math.max(-127, Math.min(127, Math.round(graus)));
	}

	public static byte forcaParaByte(float forca01) {
		float f = Float.isFinite(forca01) ? Math.max(0f, Math.min(1f, forca01)) : 0f;
		// Clamps to 0..1 and scales to 0..255; the byte cast turns 255 into -1, which forcaDeByte
		// reads back unsigned, so 1.0 round-trips exactly and 0.5 returns as 128/255.
		return (byte) Math.round(f * 255f);
	}

	public static float forcaDeByte(byte b) {
		return (b & 0xFF) / 255f;
	}

	public static float[] direcao(float x, float y, float z) {
		if (!(Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)))
			return new float[]{0, 0, 0};
		// Length is computed in double to limit rounding; vectors shorter than 0.001, or
		// non-finite, become zero instead of being blown up.
		double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (len < 0.001) return new float[]{0, 0, 0};
		return new float[]{(float) (x / len), (float) (y / len), (float) (z / len)};
	}

	/**
	 * Grounded means no flags at all. Bits above the eight flags are dropped, non-boosting strips
	 * boost, supersonic and hiper, and boosting forces FLAG_BOOST while keeping HIPER only when
	 * hiper holds; 0x1FF with boosting and no hiper yields 0x7F.
	 */
	public static int sanitizarFlags(int flags, boolean vooAtivo,
			boolean boosting, boolean hiper) {
		if (!vooAtivo) return 0;
		int f = flags & FLAGS_VALIDAS;
		if (!boosting) return f & ~FLAGS_DO_BOOST;
		return hiper ? f | FLAG_BOOST : (f | FLAG_BOOST) & ~FLAG_HIPER;
	}

	/**
	 * Never sends within INTERVALO_ESTADO ticks. A flag change or a bank shift of DELTA_BANK or
	 * more sends at once; otherwise a keepalive goes out every KEEPALIVE_ESTADO ticks only while
	 * flags are set or the bank is 2 degrees or more, so a neutral state stops resending.
	 */
	public static boolean deveMandarEstado(int bank, int flags, int bankEnviado,
			int flagsEnviadas, long ticksDesdeEnvio) {
		if (ticksDesdeEnvio < INTERVALO_ESTADO) return false;
		if (flags != flagsEnviadas || Math.abs(bank - bankEnviado) >= DELTA_BANK) {
			return true;
		}
		return (flags != 0 || Math.abs(bank) >= DELTA_BANK)
				&& ticksDesdeEnvio >= KEEPALIVE_ESTADO;
	}

	public static boolean boostPodeTrocar(int ticksDesdeTroca) {
		return ticksDesdeTroca >= INTERVALO_BOOST;
	}

	public static boolean negadoPodeSair(int ticksDesdeUltimoNegado) {
		return ticksDesdeUltimoNegado >= INTERVALO_NEGADO;
	}

	/**
	 * A zero or negative gap gives 0, and huge gaps saturate at Integer.MAX_VALUE instead of
	 * wrapping when cast to int.
	 */
	public static int ticksDesde(long agora, long antes) {
		long d = agora - antes;
		return d <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, d);
	}
}
