package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoLimites;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.patamar2.MecanicaDivinaII;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.troca.TrocaLadoI;
import com.dragonminez.common.stats.StatsData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Static bridge from the swap logic to a player's divine session. Every query returns a neutral
 * value (0, false or "") when there is no session or the session is in training.
 */
public final class PonteTroca {

	private PonteTroca() {
	}

	/** Contexto da sessão ativa, ou null sem sessão ou em treino. */
	private static Ctx ctx(ServerPlayer sp) {
		Ctx c = sp == null ? null : DivinoServico.ctx(sp.m_20148_());
		if (c == null || c.sessao == null) return null;
		if (c.sessao.treino) return null;
		// Refreshes the shared context's clock on every lookup, so callers always read the current
		// time.
		c.agora = DivinoServico.agora();
		return c;
	}

	/** Lado que chega a lutar: 0 sem mecânica ativa. */
	public static int lado(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c == null ? 0 : c.patamar;
	}

	public static boolean temSegundoRito(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c != null && c.temSegundoRito;
	}

	/** Degrau de lapidação do jogador (0 sem contexto). */
	public static int degrau(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c == null ? 0 : c.lapidacao;
	}

	public static boolean emPvp(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c != null && c.emPvp();
	}

	/** Em caso de falha ao consultar, trata como em cena. */
	public static boolean emCena(ServerPlayer sp) {
		Ctx c = ctx(sp);
		try {
			return c != null && c.emCena();
		} catch (RuntimeException | LinkageError e) {
			return true; // não sabemos dizer que está longe -> trata como em cena
		}
	}

	public static int ping(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c == null ? 0 : c.pingMs();
	}

	public static boolean bloqueado(UUID alvo) {
		return DivinoServico.bloqueado(alvo, DivinoServico.agora());
	}

	public static String raca(ServerPlayer sp) {
		Ctx c = ctx(sp);
		return c == null ? "" : c.sessao.raca.id;
	}

	public static void antesDeTrocar(ServerPlayer sp) {
		Ctx c = ctx(sp);
		if (c == null) return;
		// The side-one hook runs before pending charges are delivered, so it sees the state before
		// any charge.
		if (c.sessao.mecanica instanceof TrocaLadoI) antes(c, c.sessao);
		if (!c.sessao.temCobrancas()) return;
		// Cobranças pendentes são entregues enquanto o jogador segue vivo e nenhuma
		// morte foi evitada no meio.
		int letal = c.sessao.mortesEvitadas;
		// The guard compares against the count read just above. A charge that throws is logged, so
		// one failure does not abort the rest.
		SessaoDivina.entregar(c.sessao.tirarCobrancas(), cobranca -> {
			try {
				DivinoDano.cobrar(c, cobranca, false);
			} catch (RuntimeException e) {
				DivinoServico.falha("cobrarTroca", e);
			}
		}, () -> c.sessao.mortesEvitadas == letal && c.jogador.m_6084_() && !c.jogador.m_213877_());
	}

	/**
	 * The type parameter ties s.estado to the mechanic's state type. Failures are logged, never
	 * propagated to the swap.
	 */
	private static <S> void antes(Ctx c, SessaoDivina<S> s) {
		try {
			((TrocaLadoI) s.mecanica).antesDeTrocar(c, s.estado);
		} catch (RuntimeException e) {
			DivinoServico.falha("antesDeTrocar", e);
		}
	}

	/** Aplica o bônus da deixa no patamar 2 com lapidação a partir de 1. */
	public static void bonusDeixa(ServerPlayer sp, boolean jaEsgotMorte) {
		Ctx c = ctx(sp);
		if (c == null || c.patamar != 2 || c.lapidacao < 1) return;
		if (c.sessao.mecanica instanceof MecanicaDivinaII) bonus(c, c.sessao, jaEsgotMorte);
	}

	private static <S> void bonus(Ctx c, SessaoDivina<S> s, boolean jaEsgotMorte) {
		// Lapidation 3 or higher is passed as the upgraded-bonus flag.
		try {
			((MecanicaDivinaII) s.mecanica).aplicarBonusDeixa(c, s.estado,
					c.lapidacao >= 3, jaEsgotMorte);
		} catch (RuntimeException e) {
			DivinoServico.falha("bonusDeixa", e);
		}
		// The panel is sent even if the bonus threw, so the client still gets the current state.
		DivinoServico.enviarPainel(c, true);
	}

	/** Devolve parte da perda ao trocar (só no patamar 1). */
	public static void devolverPerda(ServerPlayer sp, double perdaInicio) {
		Ctx c = ctx(sp);
		if (c == null || c.patamar != 1 || !(c.sessao.mecanica instanceof TrocaLadoI)) return;
		devolver(c, c.sessao, perdaInicio);
	}

	private static <S> void devolver(Ctx c, SessaoDivina<S> s, double perdaInicio) {
		try {
			((TrocaLadoI) s.mecanica).devolverPerda(c, s.estado, perdaInicio);
		} catch (RuntimeException e) {
			DivinoServico.falha("devolverPerda", e);
		}
		// The panel is sent even when the refund fails.
		DivinoServico.enviarPainel(c, true);
	}

	/** Aplica a Exaustão com a duração limitada pelo teto do servidor. */
	public static void exaurir(ServerPlayer sp, long duracao) {
		// A zero or negative duration applies nothing.
		if (sp == null || duracao <= 0) return;
		long maxAplicado = DivinoLimites.exausto(Divino.servidor(), duracao);
		// The server ceiling may return 0, which skips the effect. Otherwise the stored value is
		// an absolute deadline.
		if (maxAplicado > 0) {
			DivinoEfeitos.exaurir(sp.m_20148_(), DivinoServico.agora() + maxAplicado);
		}
	}

	public static void semGuarda(ServerPlayer sp, boolean on) {
		if (sp == null) return;
		// Reads the context without the training filter, so an applied guard in any session keeps
		// the flag on.
		Ctx c = DivinoServico.ctx(sp.m_20148_());
		DivinoEfeitos.semGuarda(sp.m_20148_(), on || (c != null && c.guardaAplicada));
		if (!on) return;
		// libera o bloqueio em curso ao ligar
		try {
			StatsData d = DivinoServico.dados(sp);
			if (d != null && d.getStatus().isBlocking())
				ChampionsCombatService.acknowledgeBlockRelease(sp);
		} catch (RuntimeException | LinkageError ignored) {
		}
	}

	public static void enviarPainel(ServerPlayer sp) {
		Ctx c = ctx(sp);
		if (c == null) return;
		try {
			DivinoServico.enviarPainel(c, true);
		} catch (RuntimeException e) {
			DivinoServico.falha("painelTroca", e);
		}
	}

	/** Multiplicador de dreno do próprio lado (1 sem contexto); no patamar 2 inclui a lapidação. */
	public static double drenoProprio(UUID alvo) {
		// Skips the training filter. For example, a factor of 1.2 with a lapidation factor of 1.5
		// on side 2 gives 1.8.
		Ctx c = DivinoServico.ctx(alvo);
		if (c == null || c.sessao == null) return 1.0;
		double e = c.sessao.fatorDreno;
		if (c.patamar == 2) e *= ConfigII.servidor().fatorDrenoLapidacao(c.lapidacao);
		return e;
	}

	public static void falha(String acao, Throwable t) {
		// Non-runtime throwables are wrapped because DivinoServico.falha takes a RuntimeException.
		DivinoServico.falha("troca " + acao, t instanceof RuntimeException r ? r : new RuntimeException(t));
	}
}
