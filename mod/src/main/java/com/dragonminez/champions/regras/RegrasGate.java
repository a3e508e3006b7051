package com.dragonminez.champions.regras;

import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.divino.troca.servidor.TrocaServico;
import com.dragonminez.champions.regras.rede.RegrasAvisoS2C;
import com.dragonminez.champions.regras.servidor.RegrasCongelamento;
import com.dragonminez.champions.regras.servidor.RegrasFormas;
import com.dragonminez.champions.regras.servidor.RegrasServico;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Portão das Regras de Combate no servidor: consulta {@link RegrasDecisao} pra cada ação do
 * jogador e avisa as recusas. Quem não tem regras nem está congelado passa sem checagem.
 */
public final class RegrasGate {

	/**
	 * One throttle is shared by every gate below. esquecer drops a player's entries from it.
	 */
	private static final RegrasLimiteAvisos AVISOS = new RegrasLimiteAvisos();

	private RegrasGate() {
	}

	/** Sem regra nem congelamento? Então nada neste arquivo pode negar nada. */
	public static boolean livre(UUID jogador) {
		if (jogador == null) {
			return true;
		}
		// When neither service holds any state, no per-player lookup is made.
		if (RegrasServico.vazio() && RegrasCongelamento.vazio()) {
			return true;
		}
		return !RegrasServico.temRegras(jogador) && !RegrasCongelamento.congelado(jogador);
	}

	/** Devolve a chave de recusa (ou {@code null} = pode) e avisa o jogador quando recusa. */
	public static String recusa(ServerPlayer p, Acao acao, String detalhe) {
		if (p == null || acao == null || livre(p.m_20148_())) {
			return null;
		}
		// Tier -1 lets decidir derive the form tier from the detail for TRANSFORMAR.
		String k = decidir(p, acao, detalhe, -1);
		if (k != null) avisar(p, k);
		return k;
	}

	/** Veredito em silêncio, com detalhe: não avisa o jogador. */
	public static boolean permite(ServerPlayer p, Acao acao, String detalhe) {
		return p == null || acao == null || livre(p.m_20148_())
				|| decidir(p, acao, detalhe, -1) == null;
	}

	/** Veredito em silêncio: não avisa o jogador. */
	public static boolean permite(ServerPlayer p, Acao acao) {
		return p == null || acao == null || livre(p.m_20148_())
				|| decidir(p, acao, "", -1) == null;
	}

	static String decidir(ServerPlayer p, Acao acao, String detalhe, int tier) {
		UUID u = p.m_20148_();
		RegrasDeCombate r = RegrasServico.regras(u);
		boolean congelado = RegrasCongelamento.congelado(u);
		// The tier is looked up only when it can change the result. A frozen player is refused
		// anyway, and missing rules allow everything.
		if (acao == Acao.TRANSFORMAR && tier < 0 && r != null && !congelado) {
			tier = RegrasFormas.tierDoDetalhe(dados(p), detalhe);
		}
		return RegrasDecisao.decidir(r, congelado, acao, detalhe,
				RegrasServico.ultimatesUsadas(u), tier);
	}

	/** Envia a recusa ao jogador, limitada por jogador e por chave. */
	public static void avisar(ServerPlayer p, String chave) {
		if (p == null || chave == null || p.f_8906_ == null) return;
		if (!AVISOS.pode(p.m_20148_(), chave, System.currentTimeMillis())) return;
		String arg = RegrasDecisao.argumento(RegrasServico.regras(p.m_20148_()), chave);
		NetworkHandler.sendToPlayer(new RegrasAvisoS2C(chave, arg), p);
	}

	public static void esquecer(UUID jogador) {
		AVISOS.esquecer(jogador);
	}

	// ==================== os portões ====================

	/**
	 * Portão de transformar numa forma, direta ou em pilha. O detalhe leva {@code pilha:} quando
	 * a forma vem da pilha.
	 */
	public static String forma(ServerPlayer p, String grupo, String forma, boolean pilha) {
		// The trade gate runs first, even for players without rules. Its refusal is returned
		// without a warning from this method.
		String troca = TrocaServico.portao(p, grupo, forma, pilha);
		if (troca != null) return troca;
		if (p == null || livre(p.m_20148_())) return null;
		// Example: stacked "kaioken"/"x2" becomes "pilha:kaioken/x2". idLimpo strips "pilha:", so
		// block lists match "kaioken/x2".
		String detalhe = (pilha ? "pilha:" : "") + (grupo == null ? "" : grupo) + "/"
				+ (forma == null ? "" : forma);
		String k;
		// Kaioken em pilha segue a regra de kaioken, não a de formas.
		if (pilha && "kaioken".equalsIgnoreCase(grupo)) {
			k = decidir(p, Acao.KAIOKEN, detalhe, -1);
		} else {
			k = decidir(p, Acao.TRANSFORMAR, detalhe, RegrasFormas.tier(dados(p), grupo, forma, pilha));
		}
		if (k != null) avisar(p, k);
		return k;
	}

	/**
	 * Portão da carga selecionada: resolve a ação pelo modo selecionado e julga como a forma,
	 * a fusão ou outra ação.
	 *
	 * @return {@code null} se pode, ou a chave de recusa (e o aviso).
	 */
	public static String cargaSelecionada(ServerPlayer p, StatsData d) {
		String troca = TrocaServico.portaoCarga(p, d);
		if (troca != null) return troca;
		if (p == null || d == null || livre(p.m_20148_())) return null;
		ActionMode modo = d.getStatus().getSelectedAction();
		if (modo == ActionMode.FORM || modo == ActionMode.STACK) {
			boolean pilha = modo == ActionMode.STACK;
			String alvo;
			// Falha ao resolver a próxima forma não pode derrubar o servidor.
			try {
				alvo = TransformacaoCinematicService.proximaForma(d, pilha);
			} catch (RuntimeException | LinkageError e) {
				alvo = null;
			}
			// When no next form resolves, the player is refused only if frozen, since QUALQUER is
			// otherwise allowed.
			if (alvo == null) return recusa(p, Acao.QUALQUER, modo.name());
			int barra = alvo.indexOf('/');
			// The next form comes as "grupo/forma", and the text before the first '/' is the
			// group.
			return forma(p, alvo.substring(0, barra), alvo.substring(barra + 1), pilha);
		}
		if (modo == ActionMode.FUSION) {
			return recusa(p, Acao.FUSAO, "carga");
		}
		// Demais cargas só são recusadas quando o jogador está congelado.
		return recusa(p, Acao.QUALQUER, modo == null ? "" : modo.name());
	}

	/**
	 * Portão de ligar o voo. Em {@link RegrasDeCombate.Voo#COMBATE} o voo é permitido, mas o
	 * modo de voo 0 passa a 1 e os stats são sincronizados.
	 *
	 * @return {@code null} se pode voar, ou a chave de recusa (e o aviso).
	 */
	public static String voar(ServerPlayer p, StatsData d) {
		if (p == null || livre(p.m_20148_())) return null;
		String k = recusa(p, Acao.VOAR, "ligar");
		if (k != null) return k;
		if (d != null) {
			RegrasDeCombate r = RegrasServico.regras(p.m_20148_());
			// The refusal was checked first, so this runs only when flight is allowed. Only mode 0
			// is raised, other modes stay, and tracking players receive the new stats.
			if (r != null && r.voo() == RegrasDeCombate.Voo.COMBATE
					&& d.getStatus().getFlightMode() == 0) {
				d.getStatus().setFlightMode(1); // voo de combate
				NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
			}
		}
		return null;
	}

	/**
	 * O motivo de não poder voar agora, sem avisar.
	 *
	 * @return {@code null} se pode voar, ou a mensagem traduzível da recusa.
	 */
	public static Component bloqueioDeVoo(StatsData d) {
		if (d == null || !(d.getPlayer() instanceof ServerPlayer p) || livre(p.m_20148_())) return null;
		String k = decidir(p, Acao.VOAR, "", -1);
		// Returns the key as a translatable message, without the numeric argument and without
		// sending a warning.
		return k == null ? null : Component.m_237115_(k);
	}

	/** Portão das armas: nunca durante o carregamento do stagger, e só se a regra de armas permite. */
	public static boolean armasPermitidas(ServerPlayer p) {
		// Stagger charging blocks weapons before any rule check, so it also applies to players
		// without rules. These boolean gates read only the rule flag and ignore freezing.
		if (p != null && ChampionsStagger.carregando(p)) return false;
		if (p == null || RegrasServico.vazio()) return true;
		RegrasDeCombate r = RegrasServico.regras(p.m_20148_());
		return r == null || r.armas();
	}

	/** Portão das passivas raciais. */
	public static boolean passivasRaciaisPermitidas(ServerPlayer p) {
		if (p == null || RegrasServico.vazio()) return true;
		RegrasDeCombate r = RegrasServico.regras(p.m_20148_());
		return r == null || r.passivasRaciais();
	}

	/**
	 * Portão da cura.
	 *
	 * @return {@code true} se a cura deste jogador está proibida agora.
	 */
	public static boolean curaBloqueada(LivingEntity alvo) {
		if (alvo instanceof ServerPlayer p && !RegrasServico.vazio()) {
			RegrasDeCombate r = RegrasServico.regras(p.m_20148_());
			return r != null && r.semCura();
		}
		return false;
	}

	/** Portão dos artefatos. */
	public static boolean artefatosPermitidos(ServerPlayer p) {
		if (p == null) return true;
		RegrasDeCombate r = RegrasServico.regras(p.m_20148_());
		return r == null || r.artefatos();
	}

	/**
	 * Portão da fúria. Só avisa quando carregando com o Ki cheio.
	 */
	public static boolean furiaRecusada(ServerPlayer p, StatsData d, boolean carregando) {
		// Every refusal returns true. The warning is sent only while charging with full Ki, and
		// the FURIA key is throttled to once per 8 s.
		if (p == null || livre(p.m_20148_())) return false;
		String k = decidir(p, Acao.FURIA, "", -1);
		if (k == null) return false;
		if (carregando && d != null && kiCheio(p, d)) avisar(p, k);
		return true;
	}

	/**
	 * Exact-number players compare exact values. Any runtime failure counts as not full, so no
	 * warning is sent.
	 */
	private static boolean kiCheio(ServerPlayer p, StatsData d) {
		try {
			if (ChampionsExactHealthService.isExact(p)) {
				return d.getResources().getCurrentEnergyExact()
						.compareTo(d.getMaxEnergyExact()) >= 0;
			}
			return d.getResources().getCurrentEnergy() >= d.getMaxEnergy();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Null when the player has no stats capability.
	 */
	private static StatsData dados(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
	}
}
