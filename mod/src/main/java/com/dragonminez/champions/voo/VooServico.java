/*
 * Keeps per-player flight state on the server in a map keyed by UUID. An entry is created when a
 * client message arrives or when a player tick finds the fly skill active, and it is dropped on
 * logout, death, dimension change, respawn or server stop. Boost, hyper and ascension messages
 * from receber become pending requests that are tried at once and retried on each END player tick
 * until VooRegras decides them; other messages are client effects relayed to trackers only when
 * their channel timer allows. Bank and flag changes are staged in the pending fields and flushed
 * by despacharEstado no more than once every 2 ticks. Every time read goes through agora, so
 * stored timestamps and comparisons share one clock.
 */
package com.dragonminez.champions.voo;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformationFlightRules;
import com.dragonminez.champions.voo.network.VooC2S;
import com.dragonminez.champions.voo.network.VooS2C;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado de voo (boost, hiper, ascensão e repasses) de cada jogador no servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VooServico {

	private VooServico() {
	}

	/**
	 * Ascension request as received: the side from VooRegras.ladoAscensao, the ground bit from bit
	 * 0 of byte 1, the inherit value, and the clock time it arrived. resolverAscensao uses desde
	 * to tell VooRegras whether the request is still at most 5 ticks old.
	 */
	private record PedidoAscensao(int lado, boolean chao, VooRegras.Herda herda, long desde) {
	}

	/**
	 * Mutable state for one player. Timestamps start at Long.MIN_VALUE / 4, which is far in the
	 * past; subtracting it from a clock value cannot overflow a long, and as with the channels
	 * every cooldown is open from the start.
	 */
	private static final class Estado {
		boolean boosting;
		/**
		 * Boost start time; ticks since it feed event validation in evento and the hyper decision.
		 */
		long inicio = Long.MIN_VALUE / 4;
		/**
		 * Next tick at which aoTick charges boost sustain; comecar sets it to 20 ticks after the
		 * start.
		 */
		long proximaCobranca = Long.MIN_VALUE / 4;
		/** Último tick de ignição do boost. */
		long ultimaIgnicao = Long.MIN_VALUE / 4;

		/**
		 * Last use of each relay channel, indexed by VooRegras.Canal ordinal.
		 */
		final long[] ultimoCanal = novoCanais();
		/**
		 * Last time a state packet went out; despacharEstado only runs once at least 2 ticks have
		 * passed since this.
		 */
		long ultimoEstado = Long.MIN_VALUE / 4;
		/**
		 * Bank and flags as last sent to trackers. comecar sets bit 0, desligar clears bits 0, 1
		 * and 7, and bit 0x80 follows the hyper.
		 */
		byte bank;
		byte flags;
		/**
		 * When true, bankPendente and flagsPendentes hold values not yet flushed by
		 * despacharEstado.
		 */
		boolean pendente;
		byte bankPendente;
		byte flagsPendentes;
		/**
		 * Written only by observarVoo; mudancaVoo is the clock time of the last takeoff or
		 * landing, and the channel checks read it.
		 */
		boolean vooAtivo;
		long mudancaVoo = Long.MIN_VALUE / 4;

		/**
		 * Last accepted ascension, stored both in clock ticks and as Util.m_137550_()
		 * milliseconds; both go to passouDesde, and the millisecond value also drives the 2000 ms
		 * window in concedeRapido.
		 */
		long ascUltima = Long.MIN_VALUE / 4;
		long ascUltimaMs = Long.MIN_VALUE / 4;
		PedidoAscensao ascPedido;

		/**
		 * Last time the boost went on or off; boostPodeTrocar checks the ticks since it before a
		 * pending toggle is applied.
		 */
		long ultimaTrocaBoost = Long.MIN_VALUE / 4;

		/** Pedido de boost pendente: -1 nenhum, 0 desligar, 1 ligar. */
		int boostPedido = -1;
		/** Último desligamento do boost por falta de ki. */
		long semKiServidor = Long.MIN_VALUE / 4;

		/** Últimas flags de controle recebidas do cliente. */
		int flagsCliente;

		/**
		 * Hyper grant: acesa reports it, conceder lights it, acabar ends it, and it also limits
		 * estouro and broca uses.
		 */
		final VooRegras.Concessao hiper = new VooRegras.Concessao();
		/**
		 * Hyper held by the client; hiperPedidoDesde is the time of the fresh press, hiperAceite
		 * the last acceptance and hiperFim the last end, all passed to decidirHiper.
		 */
		boolean hiperPedido;
		long hiperPedidoDesde = Long.MIN_VALUE / 4;
		long hiperAceite = Long.MIN_VALUE / 4;
		long hiperFim = Long.MIN_VALUE / 4;

		/**
		 * Next tick for a hyper sustain charge in sustentarHiper.
		 */
		long proximaCobrancaHiper = Long.MIN_VALUE / 4;

		/** Orçamento dos floreios. */
		final VooRegras.Orcamento floreios = new VooRegras.Orcamento();

		/** Última negação enviada e motivo retido, por tipo. */
		final long[] ultimoNegado = {Long.MIN_VALUE / 4, Long.MIN_VALUE / 4, Long.MIN_VALUE / 4};
		/**
		 * Denial retained per type, indexed by NEG_BOOST, NEG_HIPER and NEG_ASCENSAO; -1 means
		 * none is held.
		 */
		final int[] negadoEspera = {-1, -1, -1};

		/**
		 * Sized from VooRegras.Canal so every channel has a slot.
		 */
		private static long[] novoCanais() {
			long[] c = new long[VooRegras.Canal.values().length];
			Arrays.fill(c, Long.MIN_VALUE / 4); /* cada canal abre de imediato */
			return c;
		}
	}

	/**
	 * Player UUID to state. Entries are added in receber and aoTick and removed by the session-end
	 * handlers.
	 */
	private static final Map<UUID, Estado> ESTADOS = new HashMap<>();
	/* índice por tipo de resposta negada */
	private static final int NEG_BOOST = 0, NEG_HIPER = 1, NEG_ASCENSAO = 2;

	/**
	 * False for players without state and on the side the check rejects.
	 */
	public static boolean boosting(Player p) {
		if (p == null || p.m_9236_().f_46443_) return false; /* só o lado do servidor manda */
		Estado e = ESTADOS.get(p.m_20148_());
		return e != null && e.boosting;
	}

	public static boolean hiper(Player p) {
		if (p == null || p.m_9236_().f_46443_) return false;
		Estado e = ESTADOS.get(p.m_20148_());
		return e != null && e.hiper.acesa();
	}

	/**
	 * Verdadeiro com boost, hiper ou pedido ativo, ou logo após uma ascensão.
	 */
	public static boolean concedeRapido(Player p) {
		// Example: an ascension accepted at 10000 ms keeps this true until 11999 ms.
		if (p == null || p.m_9236_().f_46443_) return false;
		Estado e = ESTADOS.get(p.m_20148_());
		if (e == null) return false;
		if (e.boosting || e.hiper.acesa() || e.boostPedido == 1 || e.hiperPedido || e.ascPedido != null) return true;
		return e.ascUltimaMs != Long.MIN_VALUE / 4
				&& Util.m_137550_() - e.ascUltimaMs < 2000L; /* ascensão há menos de 2 s */
	}

	/** Desliga o boost do jogador. */
	public static void parar(ServerPlayer player) {
		// Uses phase 0, the ordinary stop; the call also drops any hyper request or grant.
		Estado e = player == null ? null : ESTADOS.get(player.m_20148_());
		if (e != null) desligar(player, e, (byte) 0);
	}

	// RECEPÇÃO

	public static void receber(ServerPlayer remetente, VooC2S msg) {
		// Messages act on the player returned by FusionControls.movement, which need not be the
		// sender.
		ServerPlayer player = FusionControls.movement(remetente);
		if (player == null || msg == null) return;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null || !data.getStatus().isHasCreatedCharacter()) return;

		long agora = agora(player);
		// State is created here even for players who are not flying; observarVoo runs first so
		// vooAtivo is current for every decision below.
		Estado e = ESTADOS.computeIfAbsent(player.m_20148_(), id -> new Estado());
		observarVoo(player, e, voando(data), agora);
		switch (msg.tipo()) {
			case 0 -> {
				// Any nonzero first byte asks for boost on, zero asks for off.
				e.boostPedido = msg.sb(0) != 0 ? 1 : 0;
				e.negadoEspera[NEG_BOOST] = -1; /* novo pedido descarta a negação retida */
				pedidoDeBoost(player, data, e, agora);
			}
			case 1 -> evento(player, e, msg, agora);
			case 2 -> estado(player, e, msg, agora);
			case 3 -> {
				e.negadoEspera[NEG_ASCENSAO] = -1; /* idem */
				// A new request replaces any pending one, so only the latest press is resolved.
				e.ascPedido = new PedidoAscensao(VooRegras.ladoAscensao(msg.sb(0)),
						(msg.ub(1) & 1) != 0, msg.herda(), agora);
				resolverAscensao(player, data, e, agora);
			}
			case 4 -> acro(player, e, msg, agora);
			case 5 -> parede(player, e, msg, agora);
			case 6 -> quica(player, e, msg, agora);
			case 7 -> {
				e.negadoEspera[NEG_HIPER] = -1;
				// Press and hold keeps the request alive; the release branch below ends the hyper
				// without a notice to the player.
				if (msg.sb(0) != 0) {
					if (!e.hiperPedido) e.hiperPedidoDesde = agora; /* marca só no aperto fresco */
					e.hiperPedido = true;
					pedidoDeHiper(player, data, e, agora);
				} else {
					e.hiperPedido = false;
					acabarHiper(player, e, agora, (byte) 0, false);
				}
			}
			default -> { /* tipo desconhecido: ignora */ }
		}
	}

	// BOOST

	private static void pedidoDeBoost(ServerPlayer player, StatsData data, Estado e, long agora) {
		// -1 means no request is pending.
		if (e.boostPedido < 0) return;
		if (!VooRegras.boostPodeTrocar(VooRegras.ticksDesde(agora, e.ultimaTrocaBoost))) return; /* segura o pedido */
		boolean liga = e.boostPedido == 1;
		// The request is consumed once past the toggle gate, so a denial is not retried on later
		// ticks.
		e.boostPedido = -1;
		if (!liga) {
			desligar(player, e, (byte) 0);
			return;
		}
		if (data == null) return;

		CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
		double base = baseline();
		// Both costs are scaled from baseline(); the sustain cost also enters the ignition
		// decision.
		int ignicao = VooRegras.custoIgnicao(base, cfg.boostIgnitionKiCostPct());
		int sustentacao = VooRegras.custoSustentacao(base, cfg.boostSustainKiCostPct());

		boolean criativo = criativo(player);
		VooRegras.Decisao d = VooRegras.decidirLigar(
				cfg.boostEnabled(), e.vooAtivo,
				data.getStatus().getFlightMode() == 0,
				atordoado(player, data), vivo(player),
				SuperDashService.cortaVoo(player), CosmosNavigationService.active(player), emCena(player),
				data.getResources().getCurrentEnergy(), criativo,
				agora, e.ultimaIgnicao, cfg.boostIgnitionCooldownTicks(),
				e.boosting, ignicao, sustentacao);

		// LIGAR_SEM_IGNICAO starts phase 1 free of charge; IGNICAO charges the ignition, records
		// it for the cooldown and starts phase 2.
		switch (d.acao()) {
			case NEGADO -> negar(player, e, NEG_BOOST, d.motivo(), agora);
			case LIGAR_SEM_IGNICAO -> comecar(player, e, agora, (byte) 1);
			case IGNICAO -> {
				cobrar(player, data, criativo, ignicao);
				e.ultimaIgnicao = agora;
				comecar(player, e, agora, (byte) 2);
			}
			default -> { /* NADA */ }
		}
	}

	/**
	 * Marks the boost on, sets flag bit 0 and announces the phase with the player's look vector to
	 * trackers and self.
	 */
	private static void comecar(ServerPlayer player, Estado e, long agora, byte fase) {
		e.boosting = true;
		e.ultimaTrocaBoost = agora;
		e.inicio = agora;
		e.proximaCobranca = agora + 20L;
		e.flags = (byte) (e.flags | 1);

		Vec3 olhar = player.m_20154_();
		NetworkHandler.sendToTrackingEntityAndSelf(
				VooS2C.boost(player.m_19879_(), fase, (byte) 0,
						(float) olhar.f_82479_, (float) olhar.f_82480_, (float) olhar.f_82481_),
				player);
	}

	/**
	 * Always drops the hyper request and ends a lit hyper, even when the boost is already off.
	 * Phase 4 is the no-ki stop from aoTick; 0 is the normal one.
	 */
	private static void desligar(ServerPlayer player, Estado e, byte fase) {
		long agora = agora(player);
		e.hiperPedido = false;
		if (e.hiper.acabar()) e.hiperFim = agora;
		if (!e.boosting) return;
		e.boosting = false;
		e.ultimaTrocaBoost = agora;
		if (fase == 4) e.semKiServidor = agora; /* para filtrar o eco SEM_KI do cliente */
		e.flags = (byte) (e.flags & 0x7C); /* limpa os bits 0, 1 e 7 */
		// Pending flags are cleared too, so a staged update cannot switch those bits back on at
		// the next flush.
		e.flagsPendentes = (byte) (e.flagsPendentes & 0x7C);
		NetworkHandler.sendToTrackingEntityAndSelf(
				VooS2C.boost(player.m_19879_(), fase, (byte) 0, 0f, 0f, 0f), player);
	}

	/**
	 * The zero check comes before LinhagemServico.custoVoo adjusts the cost; the resource sync
	 * goes to trackers and self.
	 */
	private static void cobrar(ServerPlayer player, StatsData data, boolean criativo, int custo) {
		if (criativo || custo <= 0) return;
		custo = LinhagemServico.custoVoo(player, custo);
		data.getResources().removeEnergy(custo);
		NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
	}

	/**
	 * Denials of each type are throttled by negadoPodeSair; a motive that arrives too soon is held
	 * and sent later by negadosQueEsperam.
	 */
	private static void negar(ServerPlayer player, Estado e, int tipo, byte motivo, long agora) {
		if (!VooRegras.negadoPodeSair(VooRegras.ticksDesde(agora, e.ultimoNegado[tipo]))) {
			e.negadoEspera[tipo] = motivo; /* retém o motivo; o último pedido prevalece */
			return;
		}
		e.negadoEspera[tipo] = -1;
		e.ultimoNegado[tipo] = agora;
		// Boost denials use boost phase 3 with the motive; ascension is the default case for index
		// 2.
		VooS2C c = switch (tipo) {
			case NEG_BOOST -> VooS2C.boost(player.m_19879_(), (byte) 3, motivo, 0f, 0f, 0f);
			case NEG_HIPER -> VooS2C.hiper(player.m_19879_(), (byte) 0, motivo);
			default -> VooS2C.ascensaoNegada(player.m_19879_(), motivo);
		};
		NetworkHandler.sendToPlayer(c, player);
	}

	/** Envia as negações retidas quando o intervalo permite. */
	private static void negadosQueEsperam(ServerPlayer player, Estado e, long agora) {
		// Called every tick from aoTick, so a held motive goes out on the first tick the throttle
		// allows.
		for (int tipo = 0; tipo < e.negadoEspera.length; tipo++) {
			if (e.negadoEspera[tipo] < 0) continue;
			if (VooRegras.negadoPodeSair(VooRegras.ticksDesde(agora, e.ultimoNegado[tipo]))) {
				negar(player, e, tipo, (byte) e.negadoEspera[tipo], agora);
			}
		}
	}

	// HIPER

	/**
	 * Resolve o pedido de hiper; repetido a cada tick enquanto pendente.
	 */
	private static void pedidoDeHiper(ServerPlayer player, StatsData data, Estado e, long agora) {
		// Called from receber on a press and from aoTick while the request stays set.
		if (!e.hiperPedido) return;
		if (data == null) {
			e.hiperPedido = false;
			return;
		}

		CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
		double base = baseline();
		int ignicao = VooRegras.custoIgnicaoHiper(base, cfg.hiperIgnitionKiCostPct());
		int sustentacao = VooRegras.custoSustentacaoHiper(base, cfg.hiperSustainKiCostPct());
		boolean criativo = criativo(player);

		// The fusion passenger check is folded into the blocked flag so it is denied like any
		// other block.
		VooRegras.DecisaoHiper d = VooRegras.decidirHiper(
				cfg.hiperEnabled(), e.hiper.acesa(), e.vooAtivo,
				/* passageiro de fusão conta como bloqueado */
				FusionControls.passenger(player) || VooRegras.bloqueado(e.vooAtivo, atordoado(player, data),
						vivo(player), SuperDashService.cortaVoo(player), CosmosNavigationService.active(player),
						emCena(player)),
				data.getStatus().getFlightMode() == 0,
				e.boosting, e.boostPedido == 1,
				e.boosting ? VooRegras.ticksDesde(agora, e.inicio) : 0,
				(e.flagsCliente & 2) != 0,
				VooRegras.ticksDesde(agora, e.hiperFim), VooRegras.ticksDesde(agora, e.hiperAceite),
				cfg.hiperCooldownTicks(),
				VooRegras.ticksDesde(agora, e.hiperPedidoDesde),
				data.getResources().getCurrentEnergy(), criativo,
				VooRegras.custoPedidoHiper(ignicao, sustentacao));

		// Every outcome except the default clears the request; the default keeps it for the next
		// tick.
		switch (d.acao()) {
			case IGNORAR -> e.hiperPedido = false;
			case NEGADO -> {
				e.hiperPedido = false;
				negar(player, e, NEG_HIPER, d.motivo(), agora);
			}
			case ACEITO -> {
				e.hiperPedido = false;
				cobrar(player, data, criativo, ignicao);
				e.hiper.conceder();
				e.hiperAceite = agora;
				// First hyper sustain charge falls 23 ticks after acceptance, later ones every 20.
				e.proximaCobrancaHiper = agora + 3L + 20L;

				NetworkHandler.sendToTrackingEntityAndSelf(
						VooS2C.hiper(player.m_19879_(), (byte) 1, (byte) 0), player);
				/* reaplica as flags do cliente já com o hiper aceso */
				if ((e.flagsCliente & 0x80) != 0) {
					// Keeps the current bank when nothing is staged, so restaging the flags does
					// not reset it.
					if (!e.pendente) e.bankPendente = e.bank;
					e.flagsPendentes = (byte) VooRegras.sanitizarFlags(e.flagsCliente,
							e.vooAtivo && vivo(player), e.boosting, true);
					e.pendente = true;
				}
			}
			default -> { /* NADA */ }
		}
	}

	/**
	 * Encerra o hiper e, se pedido, avisa o jogador com o motivo.
	 */
	private static void acabarHiper(ServerPlayer player, Estado e, long agora, byte motivo, boolean avisar) {
		// acabar returns false when no hyper is lit, leaving nothing to do.
		if (!e.hiper.acabar()) return;
		e.hiperFim = agora;
		if (avisar) {
			NetworkHandler.sendToPlayer(VooS2C.hiper(player.m_19879_(), (byte) 2, motivo), player);
		}
		/* retira o bit 0x80 das flags em vigor */
		byte f = e.pendente ? e.flagsPendentes : e.flags;
		// If bit 0x80 is already clear nothing is restaged; otherwise the bank is kept and the
		// cleared flags wait for the next flush.
		if ((f & 0x80) == 0) return;
		if (!e.pendente) e.bankPendente = e.bank;
		e.flagsPendentes = (byte) (f & ~0x80);
		e.pendente = true;
	}

	/** Cobra a sustentação do hiper a cada 20 ticks. */
	private static void sustentarHiper(ServerPlayer player, StatsData data, Estado e,
									   long agora, CombatConfig.ChampionsFlightConfig cfg) {
		// Only reached from aoTick while boosting, so hyper sustain stops with the boost.
		if (!e.hiper.acesa()) return;

		if (!cfg.hiperEnabled()) { /* hiper desativado na configuração */
			acabarHiper(player, e, agora, (byte) 4, true);
			return;
		}
		if (agora < e.proximaCobrancaHiper) return;
		e.proximaCobrancaHiper = agora + 20L;

		boolean criativo = criativo(player);
		int custo = VooRegras.custoSustentacaoHiper(baseline(), cfg.hiperSustainKiCostPct());
		// Running out of ki ends only the hyper, with motive 1 and a notice; the boost keeps
		// going.
		if (!VooRegras.podePagar(data.getResources().getCurrentEnergy(), criativo, custo)) {
			acabarHiper(player, e, agora, (byte) 1, true);
		} else if (!criativo && custo > 0) {
			data.getResources().removeEnergy(custo);
			NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
		}
	}

	// ASCENSÃO

	private static void resolverAscensao(ServerPlayer player, StatsData data, Estado e, long agora) {
		// A dead player or missing data is denied with motive 3 without asking VooRegras.
		PedidoAscensao p = e.ascPedido;
		if (p == null) return;
		if (data == null || !vivo(player)) {
			e.ascPedido = null;
			negar(player, e, NEG_ASCENSAO, (byte) 3, agora);
			return;
		}

		CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
		int custo = VooRegras.custoAscensao(baseline(), cfg.ascensionKiCostPct());
		boolean criativo = criativo(player);
		long ms = Util.m_137550_();

		// Freshness example: a request made at tick 100 is still passed as fresh at tick 105 and
		// as stale from 106.
		VooRegras.DecisaoAscensao d = VooRegras.decidirAscensao(
				e.vooAtivo, VooRegras.ticksDesde(agora, p.desde()) <= 5,
				data.getStatus().getFlightMode() == 0,
				atordoado(player, data), vivo(player),
				SuperDashService.cortaVoo(player), CosmosNavigationService.active(player), emCena(player),
				data.getResources().getCurrentEnergy(), criativo,
				VooRegras.passouDesde(agora, e.ascUltima, ms, e.ascUltimaMs),
				cfg.ascensionCooldownTicks(), custo);

		switch (d.acao()) {
			case NEGADA -> {
				e.ascPedido = null;
				negar(player, e, NEG_ASCENSAO, d.motivo(), agora);
			}
			case ACEITA -> {
				e.ascPedido = null;
				cobrar(player, data, criativo, custo);
				e.ascUltima = agora;
				// The millisecond time feeds concedeRapido as well as the next cooldown check.
				e.ascUltimaMs = ms;
				NetworkHandler.sendToTrackingEntityAndSelf(
						VooS2C.ascensao(player.m_19879_(), p.lado(), p.chao(), p.herda(),
								player.m_20185_(), player.m_20186_(), player.m_20189_()),
						player);
			}
			default -> { /* NADA: resolve de novo no próximo tick */ }
		}
	}

	// REPASSES DO CLIENTE

	private static void evento(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		if (!vivo(player)) return;

		// HIPER events go to estouro, which has its own channel and limited uses.
		VooEvento ev = VooEvento.of(msg.ub(0));
		if (ev == VooEvento.HIPER) {
			estouro(player, e, msg, agora);
			return;
		}

		int ticksBoost = e.boosting ? VooRegras.ticksDesde(agora, e.inicio) : 0;
		int canal = VooRegras.Canal.EVENTOS.ordinal();
		if (!VooRegras.eventoValido(ev, e.boosting, ticksBoost, e.vooAtivo,
				VooRegras.ticksDesde(agora, e.mudancaVoo), VooRegras.ticksDesde(agora, e.ultimoCanal[canal]))) {
			return;
		}
		/* ignora o eco do SEM_KI que o próprio servidor causou */
		if (ev == VooEvento.SEM_KI && VooRegras.semKiEco(VooRegras.ticksDesde(agora, e.semKiServidor))) return;
		float[] d = VooRegras.direcao(msg.f(0), msg.f(1), msg.f(2));
		// The channel is marked only after all checks pass, so rejected events do not use up its
		// window.
		e.ultimoCanal[canal] = agora;
		// Goes to trackers through sendToTrackingEntity, not the AndSelf variant that boost
		// packets use.
		NetworkHandler.sendToTrackingEntity(
				VooS2C.evento(player.m_19879_(), (byte) ev.id, (byte) msg.sb(1), d[0], d[1], d[2]), player);
	}

	/** Repassa o estouro do hiper quando permitido. */
	private static void estouro(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		int canal = VooRegras.Canal.HIPER.ordinal();
		// Uses are counted by the hyper grant; each relayed burst calls usarEstouro.
		if (!VooRegras.estouroValido(e.hiper.podeEstouro(), e.vooAtivo, e.boosting,
				VooRegras.ticksDesde(agora, e.ultimoCanal[canal]))) return;
		e.ultimoCanal[canal] = agora;
		e.hiper.usarEstouro();
		float[] d = VooRegras.direcao(msg.f(0), msg.f(1), msg.f(2));
		NetworkHandler.sendToTrackingEntity(
				VooS2C.evento(player.m_19879_(), (byte) VooEvento.HIPER.id, (byte) msg.sb(1), d[0], d[1], d[2]),
				player);
	}

	/** Acrobacia do cliente; floreios têm canal e orçamento próprios. */
	private static void acro(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		// Byte 0 is the move id and byte 1 the signed side; floreio moves take their own path
		// below.
		int id = msg.ub(0);
		int lado = msg.sb(1);
		if (VooRegras.ehFloreio(id)) {
			floreio(player, e, id, lado, agora);
			return;
		}
		if (!vivo(player) || !VooRegras.acroRepassavel(id) || !VooRegras.ladoValido(lado)) return;
		if (!passaNoCanal(e, VooRegras.Canal.ACRO, agora)) return;
		float[] r = VooRegras.direcao(msg.f(0), msg.f(1), msg.f(2));
		NetworkHandler.sendToTrackingEntity(VooS2C.acro(player.m_19879_(), id, lado, r[0], r[1], r[2]), player);
	}

	/**
	 * BROCA spends a hyper use; other floreio channels record into the shared Orcamento budget.
	 */
	private static void floreio(ServerPlayer player, Estado e, int id, int lado, long agora) {
		VooRegras.Canal canal = VooRegras.canalDoFloreio(id);
		if (!vivo(player) || canal == null) return;
		if (!VooRegras.floreioValido(id, lado, e.vooAtivo, e.boosting, VooRegras.ticksDesde(agora, e.ultimoCanal[canal.ordinal()]),
				e.floreios.cabe(agora), e.hiper.podeBroca())) return;
		e.ultimoCanal[canal.ordinal()] = agora;
		if (canal == VooRegras.Canal.BROCA) e.hiper.usarBroca();
		else e.floreios.anotar(agora);
		// Floreios carry a zero vector, unlike other acrobatics, which send the client direction.
		NetworkHandler.sendToTrackingEntity(VooS2C.acro(player.m_19879_(), id, lado, 0f, 0f, 0f), player);
	}

	/**
	 * The mode byte picks the channel; a mode with no channel, or a point not near the player, is
	 * dropped.
	 */
	private static void parede(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		int modo = msg.ub(0);
		VooRegras.Canal canal = VooRegras.canalDaParede(modo);
		if (!vivo(player) || canal == null || !perto(player, msg)) return;
		if (!passaNoCanal(e, canal, agora)) return;
		float[] n = VooRegras.direcao(msg.f(0), msg.f(1), msg.f(2));
		NetworkHandler.sendToTrackingEntity(
				VooS2C.parede(player.m_19879_(), modo, (byte) msg.sb(1), n[0], n[1], n[2],
						msg.d(0), msg.d(1), msg.d(2)),
				player);
	}

	/**
	 * Needs the client point near the player and a free QUICA channel before relaying.
	 */
	private static void quica(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		if (!vivo(player) || !perto(player, msg)) return;
		if (!passaNoCanal(e, VooRegras.Canal.QUICA, agora)) return;
		NetworkHandler.sendToTrackingEntity(
				VooS2C.quica(player.m_19879_(), (byte) msg.sb(0), msg.ub(1) != 0,
						msg.d(0), msg.d(1), msg.d(2)),
				player);
	}

	/** Momento válido e canal livre; marca o uso do canal. */
	private static boolean passaNoCanal(Estado e, VooRegras.Canal canal, long agora) {
		// Shared check for ACRO, wall and QUICA channels; marking the channel here means a passing
		// call also uses it up.
		if (!VooRegras.momentoValido(canal, e.vooAtivo, VooRegras.ticksDesde(agora, e.mudancaVoo),
				VooRegras.ticksDesde(agora, e.ultimoCanal[canal.ordinal()]))) return false;
		e.ultimoCanal[canal.ordinal()] = agora;
		return true;
	}

	/**
	 * Compares the client-sent point with the player's position through VooRegras.pontoPerto.
	 */
	private static boolean perto(ServerPlayer player, VooC2S msg) {
		return VooRegras.pontoPerto(msg.d(0), msg.d(1), msg.d(2),
				player.m_20185_(), player.m_20186_(), player.m_20189_());
	}

	// DASH

	/**
	 * Dash com o strafe tirado do lado do voo.
	 */
	public static void dash(ServerPlayer player, StatsData data, float x, int voo, VooDash.Rota rota) {
		// Side 1 gives strafe -1; any other side gives 1.
		dash(player, data, x, VooDash.lado(voo) == 1 ? -1.0F : 1.0F, voo, rota);
	}

	/**
	 * Variante com o strafe explícito.
	 */
	public static void dash(ServerPlayer player, StatsData data, float x, float z, int voo, VooDash.Rota rota) {
		Estado e = ESTADOS.get(player.m_20148_());
		// Level comes from the current sent flags, or 0 when the player has no state.
		VooDashServico.busca(player, data, x, z, voo, rota, VooDash.nivelDasFlags(e == null ? 0 : e.flags & 0xFF));
	}

	// ESTADO

	private static void estado(ServerPlayer player, Estado e, VooC2S msg, long agora) {
		// Off flight, the bank is forced to 0 and flags are sanitized as not flying.
		boolean voo = e.vooAtivo && vivo(player);
		// Raw client flags are kept so a later hyper acceptance can restage them.
		e.flagsCliente = msg.ub(1) & 0xFF;
		// Example: a bank of -128 becomes -127, so the range is symmetric.
		e.bankPendente = voo ? (byte) Math.max(-127, msg.sb(0)) : 0;
		/* flags sanitizadas contra o estado do servidor */
		e.flagsPendentes = (byte) VooRegras.sanitizarFlags(msg.ub(1), voo, e.boosting, e.hiper.acesa());
		e.pendente = true;
		// If the last send was under 2 ticks ago, aoTick flushes the staged values later.
		if (VooRegras.ticksDesde(agora, e.ultimoEstado) >= 2) despacharEstado(player, e, agora);
	}

	/**
	 * Commits staged values and sends them to trackers; the sender is not included.
	 */
	private static void despacharEstado(ServerPlayer player, Estado e, long agora) {
		e.pendente = false;
		e.ultimoEstado = agora;
		e.bank = e.bankPendente;
		e.flags = e.flagsPendentes;
		NetworkHandler.sendToTrackingEntity(VooS2C.estado(player.m_19879_(), e.bank, e.flags), player);
	}

	// VARREDURA POR TICK

	@SubscribeEvent
	public static void aoTick(TickEvent.PlayerTickEvent event) {
		// Runs once per server player tick, at the END phase only.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

		/* o estado só é criado para quem voa */
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		boolean voo = voando(data);
		Estado e = ESTADOS.get(player.m_20148_());
		if (e == null) {
			// Once created, the entry persists after landing until a session-end handler removes
			// it.
			if (!voo) return;
			e = new Estado();
			ESTADOS.put(player.m_20148_(), e);
		}

		long agora = agora(player);
		observarVoo(player, e, voo, agora);

		// Boost is resolved before hyper so decidirHiper sees a boost started this tick; held
		// denials go out last.
		if (e.ascPedido != null) resolverAscensao(player, data, e, agora);
		if (e.boostPedido >= 0) pedidoDeBoost(player, data, e, agora);
		if (e.hiperPedido) pedidoDeHiper(player, data, e, agora);
		negadosQueEsperam(player, e, agora);

		if (e.boosting) {
			CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
			// Boost is forced off when disabled, off flight mode 0, a fusion passenger, or blocked
			// by VooRegras.bloqueado.
			if (data == null || !cfg.boostEnabled() || data.getStatus().getFlightMode() != 0
					|| FusionControls.passenger(player)
					|| VooRegras.bloqueado(voo, atordoado(player, data), vivo(player),
					SuperDashService.cortaVoo(player),
				CosmosNavigationService.active(player), emCena(player))) {
				desligar(player, e, (byte) 0);
			} else {
				if (agora >= e.proximaCobranca) {
					// Charges every 20 ticks; example: a boost started at tick 100 is first
					// charged at 120, then 140.
					e.proximaCobranca = agora + 20L;

					boolean criativo = criativo(player);
					int custo = VooRegras.custoSustentacao(baseline(), cfg.boostSustainKiCostPct());
					// Unaffordable sustain stops with phase 4, which also records semKiServidor.
					if (!VooRegras.podePagar(data.getResources().getCurrentEnergy(), criativo, custo)) {
						desligar(player, e, (byte) 4); /* sem ki */
					} else {
						if (!criativo && custo > 0) {
							data.getResources().removeEnergy(custo);
							NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
						}
					}
				}
			}

			// Checked again because the block above may have just turned the boost off.
			if (e.boosting && data != null)
				sustentarHiper(player, data, e, agora, cfg);

			/* reenvia o estado a cada 20 ticks durante o boost */
			if (e.boosting && !e.pendente && VooRegras.ticksDesde(agora, e.ultimoEstado) >= 20) {
				// Every 20 ticks of boost with nothing staged, the current values are restaged for
				// a resend.
				e.bankPendente = e.bank;
				e.flagsPendentes = (byte) VooRegras.sanitizarFlags(e.flags & 0xFF, true, true, e.hiper.acesa());
				e.pendente = true;
			}
		}

		// Flushes staged values from any source once 2 ticks have passed.
		if (e.pendente && VooRegras.ticksDesde(agora, e.ultimoEstado) >= 2) despacharEstado(player, e, agora);
	}

	/**
	 * Takeoff only records the time; landing zeroes bank and flags and sends at once, unless both
	 * are already 0 with nothing staged.
	 */
	private static void observarVoo(ServerPlayer player, Estado e, boolean voo, long agora) {
		if (e.vooAtivo == voo) return;
		e.vooAtivo = voo;
		e.mudancaVoo = agora;

		if (voo || (e.bank == 0 && e.flags == 0 && !e.pendente)) return;
		e.bankPendente = 0;
		e.flagsPendentes = 0;
		despacharEstado(player, e, agora); /* zera banco e flags ao pousar */
	}

	// QUEM CHEGOU DEPOIS LEVA O ESTADO

	@SubscribeEvent
	public static void aoComecarAVer(PlayerEvent.StartTracking event) {
		// Sends a late watcher the target's boost, as phase 1 with no look vector, and any nonzero
		// bank or flags.
		if (!(event.getEntity() instanceof ServerPlayer observador)
				|| !(event.getTarget() instanceof ServerPlayer alvo)) return;
		Estado e = ESTADOS.get(alvo.m_20148_());
		if (e == null) return;
		if (e.boosting) NetworkHandler.sendToPlayer(
				VooS2C.boost(alvo.m_19879_(), (byte) 1, (byte) 0, 0f, 0f, 0f), observador);
		if (e.bank != 0 || e.flags != 0)
			NetworkHandler.sendToPlayer(VooS2C.estado(alvo.m_19879_(), e.bank, e.flags), observador);
	}

	// FIM DA SESSÃO

	@SubscribeEvent
	public static void aoSair(PlayerEvent.PlayerLoggedOutEvent event) {
		// Removes the state without sending a boost-off packet, unlike encerrar.
		ESTADOS.remove(event.getEntity().m_20148_());
	}

	/**
	 * Runs at LOWEST priority and skips canceled deaths, so the state ends only when the death
	 * stands.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void aoMorrer(LivingDeathEvent event) {
		if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
		encerrar(player);
	}

	@SubscribeEvent
	public static void aoMudarDeDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) encerrar(player);
	}

	@SubscribeEvent
	public static void aoRenascer(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) encerrar(player);
	}

	@SubscribeEvent
	public static void aoParar(ServerStoppingEvent event) {
		ESTADOS.clear();
	}

	/**
	 * Removes the state and, if the boost was on, sends phase 0 to trackers and self.
	 */
	private static void encerrar(ServerPlayer player) {
		Estado e = ESTADOS.remove(player.m_20148_());
		if (e != null && e.boosting)
			NetworkHandler.sendToTrackingEntityAndSelf(
					VooS2C.boost(player.m_19879_(), (byte) 0, (byte) 0, 0f, 0f, 0f), player);
	}

	// INFRA

	private static boolean voando(StatsData data) {
		// Flying means a created character with the "fly" skill active; null data counts as not
		// flying.
		return data != null && data.getStatus().isHasCreatedCharacter()
				&& data.getSkills().isSkillActive("fly");
	}

	/* ativo por padrão; "false" usa o tick do servidor */
	static final boolean TEMPO_REAL = !"false".equalsIgnoreCase(
			System.getProperty("dragonminez.champions.vooRealTime", "true").trim());

	/** Relógio usado pelos canais e cooldowns. */
	private static long agora(ServerPlayer player) {
		// Both branches give tick counts; the property read once at class load chooses between
		// them.
		return TEMPO_REAL ? ChampionsCombatClock.ticks() : player.f_8924_.m_129921_();
	}

	private static boolean vivo(ServerPlayer player) {
		return player.m_6084_() && !player.m_5833_();
	}

	private static boolean criativo(ServerPlayer player) {
		return player.m_7500_() || player.m_5833_(); /* creative and spectator take no ki */
	}

	/**
	 * Stunned by the effect or by the status flag.
	 */
	private static boolean atordoado(ServerPlayer player, StatsData data) {
		return player.m_21023_(MainEffects.STUN.get()) || data.getStatus().isStunned();
	}

	/** Alguma cena trava o movimento ou toma os controles. */
	static boolean emCena(ServerPlayer player) {
		// The charging check reads the stats capability and counts as false when it is absent.
		return ChampionsCinematicService.isMotionLocked(player)
				|| TravessiaService.busy(player)
				|| CombatITService.travaDaChegada(player)
				|| TransformacaoCinematicService.ocupado(player)
				/* carregando transformação */
				|| StatsProvider.get(StatsCapability.INSTANCE, player)
						.map(dados -> TransformationFlightRules.charging(dados))
						.orElse(false);
	}

	/** Dreno base configurado; 80 se ausente. */
	private static double baseline() {
		// Example: with no baseline configured the result is 80.0; otherwise the integer is
		// widened to double.
		Integer b = ConfigManager.getCombatConfig().getBaselineFormDrain();
		return b == null ? 80.0 : b;
	}
}
