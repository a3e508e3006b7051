package com.dragonminez.champions.microdash;

import com.dragonminez.champions.api.divino.ChampionsDivinoApi;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.cadeia.CadeiaRegras;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.champions.sintonia.servidor.SintoniaGanchos;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.server.events.players.combat.DashHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

//Gerencia o Micro-Dash no lado do servidor: valida o pedido, cobra o custo, aplica os iframes
//e sempre responde ao cliente
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MicroDashServico {

	//Estado do Micro-Dash por jogador
	private static final Map<UUID, MicroDashRegras.Estado> ESTADOS = new HashMap<>();

	//Pedido Micro-Dash em curso enquanto o DashHandler roda, e se ele já foi respondido
	private static MicroDashC2S pedido;
	private static boolean respondido;

	private MicroDashServico() {
	}

	//Estado vivo do Micro-Dash do jogador
	public static MicroDashRegras.Estado estado(ServerPlayer player) {
		// State is created lazily. passoRecente and esquiva use get, so they never create an
		// entry.
		return ESTADOS.computeIfAbsent(player.m_20148_(), id -> new MicroDashRegras.Estado());
	}

	static long agora() {
		return System.currentTimeMillis();
	}

	//Recebe o pedido do cliente: aplica o limite de flood, roda o handleDash e garante uma resposta
	public static void receber(ServerPlayer player, MicroDashC2S msg) {
		MicroDashConfig.Valores valores = MicroDashConfig.get();
		// A flooded request is answered here and never reaches handleDash or the shared request
		// fields.
		if (!MicroDashRegras.ficha(estado(player), agora(), valores)) {
			responder(player, msg.seq(), false, MicroDashRegras.Motivo.FLOOD, 0);
			return;
		}
		// Only one request can be in flight. ramo reads these fields from inside handleDash, and
		// the finally block clears them, so a throw still gets a reply and leaves no stale request
		// behind.
		pedido = msg;
		respondido = false;
		try {
			DashHandler.handleDash(player, msg.x(), msg.z(), false, 0);
		} finally {
			// Any path through handleDash that never reached responder still gets a refusal, so
			// the client never waits forever.
			if (!respondido) responder(player, msg.seq(), false, MicroDashRegras.Motivo.OUTRA_ROTA, 0);
			pedido = null;
			respondido = false;
		}
	}

	//Chamado de dentro do DashHandler. Sem pedido em curso só decide se o R é engolido; com pedido,
	//valida, cobra e executa o Micro-Dash. true = o dash comum não roda
	public static boolean ramo(ServerPlayer player, StatsData statsData, float dx, float dy, int forma) {
		MicroDashC2S msg = pedido;
		if (msg == null) {
			MicroDashConfig.Valores valores = MicroDashConfig.get();
			boolean longo = MicroDashRegras.dashLongo(forma);
			// A long dash never swallows the R. Without a request, only a short dash with the
			// skill at level 1 or more and a weapon routing the R can swallow it.
			boolean r = MicroDashRegras.engoleRSemPedido(longo, valores.ativo,
					statsData.getSkills().getSkillLevel("microdash"), !longo && valores.ativo
					&& statsData.getSkills().getSkillLevel("microdash") >= 1 && armaDoR(player));
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
					"microdash d2 %s rota=%s nivel=%d", player.m_36316_().getName(),
					longo ? "DASH_LONGO" : r ? "R_ENGOLIDO" : "R_DE_SEMPRE",
					statsData.getSkills().getSkillLevel("microdash"));
			return r;
		}
		// A second call for an already answered request does nothing and lets the ordinary dash
		// proceed.
		if (respondido) return false; //pedido já respondido

		//Com arma cedendo, o R só segue para o Micro-Dash se a arma liberar a ação
		Lutador lutador = ArmasServico.lutador(player);
		boolean burst = lutador != null && MicroDashRegras.armaOcupada(lutador.estado,
				lutador.comboIdx, lutador.relogio, lutador.comboFim, lutador.cena != null);
		if (armaDoR(player) && !MicroDashRegras.armaLiberaR(true, burst,
				statsData.getSkills().isSkillActive("fly"), msg.x(), msg.z())) {
			// The weapon blocks the R: reply once, then return false so the ordinary dash path
			// takes over.
			responder(player, msg.seq(), false, MicroDashRegras.Motivo.OUTRA_ROTA, 0);
			return false;
		}
		MicroDashConfig.Valores valores = MicroDashConfig.get();
		MicroDashRegras.Estado estado = estado(player);
		MicroDashRegras.Situacao situacao = situacao(player, statsData, valores);
		long agora = agora();

		//A API divina pode trocar o resultado da avaliação
		MicroDashRegras.Motivo recusa = ChampionsDivinoApi.microDash(player,
				MicroDashRegras.avaliarPedido(estado, agora, situacao, valores));
		if (recusa != MicroDashRegras.Motivo.OK) {
			responder(player, msg.seq(), false, recusa, 0);
			//Engole o R, salvo quando o motivo devolve ao dash normal
			return !recusa.devolveAoDashNormal();
		}

		//Custo cobrado no servidor, escalado pelo fator do motor Divino
		double custo = MicroDashRegras.consumir(estado, agora, situacao, valores)
				* ChampionsDivinoApi.fatorCustoMovimento(player, com.dragonminez.champions.divino.Movimento.MICRO_DASH);
		// The sequence is stored only once the request has been accepted and charged.
		estado.seq = msg.seq();
		if (custo > 0) {
			if (valores.usaKi()) {
				statsData.getResources().removeEnergy((float) custo);
			} else {
				statsData.getResources().removeStamina((float) custo);
				// 20 ticks, about one second, without stamina regeneration.
				statsData.getCooldowns().setCooldown("StaminaPause", 20); //recarga em pausa após gastar
			}
			NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
		}

		// Example: elo 0 sends cadeiaMax for the current level, and elo 2 sends 2.
		int maxCadeia = estado.elo == 0 //elo zero: informa o máximo da cadeia
				? MicroDashRegras.cadeiaMax(situacao.nivel, valores) : estado.elo;
		responder(player, msg.seq(), true, MicroDashRegras.Motivo.OK, maxCadeia);
		//No chão com arma cedendo: marca o fim do dash, o piso e a direção para o Lutador
		if (situacao.noChao && !situacao.voando && lutador != null && ArmasServico.cedeAgora(player)) {
			lutador.microDashFim = MicroDashRegras.dashFimAposMicroDash(true, true,
					lutador.relogio, valores.duracaoTicks * 50.0, lutador.microDashFim);
			lutador.microDashPisoY = player.m_20186_();
			lutador.microDashDir = CadeiaRegras.direcaoDosEixos(dx, dy);
		}

		//Registra a ação no encontro de boss, se ligado
		if (com.dragonminez.champions.bosses.BossesChave.ligada()) {
			EncontroPublico.acaoJogador(player, "dash");
		}

		//Avisa quem acompanha o jogador, com a direção efetiva do dash
		Vec3 dir = direcao(player, msg, dx, dy);
		// Vertical input is forwarded only while flying. On the ground it is sent as 0.
		NetworkHandler.sendToTrackingEntity(MicroDashS2C.remoto(player.m_19879_(), maxCadeia,
				player.m_20185_(), player.m_20186_(), player.m_20189_(),
				(float) dir.f_82479_, (float) dir.f_82481_,
				MicroDashRegras.ladoDoClipe(dx, dy), msg.seq(),
				situacao.voando ? msg.v() : 0, situacao.voando), player);
		return true; //o dash comum não roda no ramo Micro-Dash
	}

	//Roteamento do R pela arma que cede agora
	static boolean armaDoR(ServerPlayer player) {
		boolean cedeAgora = ArmasServico.cedeAgora(player);
		return MicroDashRegras.armaDoR(cedeAgora, cedeAgora && ArmasArma.estiloDivino(player) >= 0);
	}

	//Em voo com pedido em curso: roda o ramo uma vez e garante uma resposta ao cliente
	public static boolean ramoVoo(ServerPlayer player, StatsData statsData, float dx, float dy, int forma, boolean emErez) {
		// This returns true whenever a request is in flight while emErez, even if ramo refused.
		// The flying request is always consumed and answered here.
		if (pedido == null || !emErez) return false;
		if (!respondido) ramo(player, statsData, dx, dy, forma);
		//Se o ramo não respondeu, recusa para o cliente não ficar esperando
		if (!respondido) responder(player, pedido.seq(), false, MicroDashRegras.Motivo.OUTRA_ROTA, 0);
		return true;
	}

	//Verdadeiro durante o passo do Micro-Dash mais uma folga de 8 ticks
	public static boolean passoRecente(ServerPlayer player) {
		MicroDashRegras.Estado estado = ESTADOS.get(player.m_20148_());
		if (estado == null) return false;
		long delta = agora() - estado.inicioMs;
		// Example: duracaoTicks 6 gives a window of (6+8)*50 = 700 ms. A negative delta, from the
		// wall clock going back, never counts.
		return delta >= 0 && delta <= (MicroDashConfig.get().duracaoTicks + 8) * 50L;
	}

	//Monta a situação do jogador no momento da tecla
	static MicroDashRegras.Situacao situacao(ServerPlayer player, StatsData statsData, MicroDashConfig.Valores valores) {
		MicroDashRegras.Situacao s = new MicroDashRegras.Situacao();
		s.nivel = statsData.getSkills().getSkillLevel("microdash");
		s.voando = statsData.getSkills().isSkillActive("fly");
		//Voo em modo de combate (flightMode 1)
		s.vooCombate = s.voando && statsData.getStatus().getFlightMode() == 1;
		s.noChao = player.m_20096_();
		s.criativo = player.m_7500_() || player.m_5833_();
		s.emCombate = emCombate(player, statsData, valores);
		s.preso = preso(player, statsData);
		//Recurso em ki ou stamina, conforme a config; fome baixa zera o recurso fora do criativo
		s.recursoAtual = valores.usaKi() ? statsData.getResources().getCurrentEnergy() : statsData.getResources().getCurrentStamina();
		s.recursoMax = valores.usaKi() ? statsData.getMaxEnergy() : statsData.getMaxStamina();
		if (!s.criativo && player.m_36324_().m_38702_() <= 3) s.recursoAtual = 0;
		return s;
	}

	//Modo batalha: levou/deu dano dentro da janela configurável ou está sob o CombatTimer
	public static boolean emCombate(ServerPlayer player, StatsData statsData, MicroDashConfig.Valores valores) {
		// The most recent of being hurt or hitting something is used. A combateJanelaS of 5 means
		// within 5000 ms.
		long ultimo = Math.max(statsData.getStatus().getLastHurtTime(),
				player.getPersistentData().m_128454_("dmz_last_hit_target_time"));
		return agora() - ultimo <= (long) (valores.combateJanelaS * 1000)
				|| statsData.getCooldowns().hasCooldown("CombatTimer");
	}

	//Incapacitado: atordoado, carregando, montado, em cena, travado em duelo ou bloqueado pelas regras
	static boolean preso(ServerPlayer player, StatsData statsData) {
		if (statsData.getStatus().isStunned() || player.m_21023_(MainEffects.STUN.get())) return true;
		if (statsData.getStatus().isActionCharging() || statsData.getStatus().getPotaraPoseTimer() > 0) return true;
		if (TechniqueDispatcher.isMovementRestrictedKiAttack(player, statsData)) return true;
		if (player.m_20159_() || player.m_21255_() || player.m_5803_()) return true;
		if (ChampionsCinematicService.isMotionLocked(player)) return true;
		if (TransformacaoCinematicService.emCena(player)) return true;
		if (com.dragonminez.champions.fusion.FusionControls.passenger(player)) return true;
		if (DuelCinematicService.locked(player.m_20148_())) return true;
		return !RegrasGate.permite(player, Acao.QUALQUER);
	}

	//Direção efetiva: a vetorial do pedido, ou a inferida pelo direcional na orientação do jogador
	static Vec3 direcao(ServerPlayer player, MicroDashC2S msg, float dx, float dy) {
		// The vector sent by the client is used as it is, without normalizing. Only the fallback
		// below is unit length.
		if (msg.dx() != 0 || msg.dz() != 0) return new Vec3(msg.dx(), 0, msg.dz());
		Vec3 frente = Vec3.m_82498_(0f, player.m_146908_()).m_82541_();
		Vec3 lado = frente.m_82537_(new Vec3(0, 1, 0)).m_82541_();
		// dy scales the forward vector, so a negative value moves backward.
		if (dx == 0 && dy == 0) dy = -1f; //parado = recua
		Vec3 d = frente.m_82490_(dy).m_82549_(lado.m_82490_(dx));
		// A squared length under 1e-6 means the inputs cancelled out.
		return d.m_82556_() < 1.0E-6 ? frente.m_82490_(-1.0) : d.m_82541_(); //vetor nulo = recua
	}

	static void responder(ServerPlayer player, int seq, boolean ok, MicroDashRegras.Motivo motivo, int maxCadeia) {
		// Mark the request as answered before sending, so the finally block in receber and ramoVoo
		// do not send a second reply.
		respondido = true;
		NetworkHandler.sendToPlayer(MicroDashS2C.resposta(seq, ok, motivo, maxCadeia), player);
	}

	//Iframes do Micro-Dash cancelam o ataque
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event) {
		// HIGHEST priority cancels the hit before lower-priority listeners see it.
		if (esquiva(event.getEntity(), event.getSource().m_7639_())) event.setCanceled(true);
	}

	//Impactos do combate Champions passam pela mesma esquiva
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onImpact(com.dragonminez.champions.api.event.ChampionsCombatImpactEvent event) {
		if (esquiva(event.target(), event.attacker())) event.setCanceled(true);
	}

	//Regra da esquiva compartilhada entre LivingAttackEvent e ChampionsCombatImpactEvent
	static boolean esquiva(net.minecraft.world.entity.LivingEntity alvo, net.minecraft.world.entity.Entity origem) {
		// Self-inflicted hits and hits without a source are never dodged.
		if (!(alvo instanceof ServerPlayer vitima) || origem == null || origem == vitima) return false;
		//Só esquiva de entidades vivas ou projéteis
		if (!(origem instanceof net.minecraft.world.entity.LivingEntity)
				&& !(origem instanceof net.minecraft.world.entity.projectile.Projectile)) return false;
		MicroDashRegras.Estado estado = ESTADOS.get(vitima.m_20148_());
		if (estado == null) return false;
		MicroDashConfig.Valores valores = MicroDashConfig.get();
		long agora = agora();
		// Outside the iframe window nothing is dodged. Inside it, every qualifying hit is
		// cancelled, whether or not it is perfect.
		if (!MicroDashRegras.emIframes(estado, agora, valores)) return false;
		if (MicroDashRegras.perfeito(estado, agora, valores)) {
			// The flag is set before the hooks run.
			estado.perfeitoUsado = true;
			com.dragonminez.champions.divino.servidor.DivinoServico.moveu(vitima, com.dragonminez.champions.divino.Movimento.MICRO_DASH_PERFEITO);
			//Esquiva perfeita: avisa os sistemas ligados, reembolsa ki e aplica os efeitos de defesa
			SintoniaGanchos.defesaPerfeita(vitima, origem instanceof LivingEntity l ? l : null, "microdash");
			SagaMotorApi.defesaPerfeita(vitima,
					origem instanceof LivingEntity l ? l
							: origem instanceof Projectile pr
							&& pr.m_19749_() instanceof LivingEntity d ? d : null);
			// Whether the refund applies is decided by reembolsoLivre. The visual is sent either
			// way.
			perfeita(vitima, valores, MicroDashRegras.reembolsoLivre(estado, agora, valores));
			com.dragonminez.champions.artefatos.ArtefatosCombate.defesa(vitima,
					origem instanceof net.minecraft.world.entity.LivingEntity l ? l
							: origem instanceof net.minecraft.world.entity.projectile.Projectile pr
							&& pr.m_19749_() instanceof net.minecraft.world.entity.LivingEntity d ? d : null);
		}
		return true; //esquivou: o golpe é cancelado
	}

	//Reembolso de ki da esquiva perfeita (fora do criativo) e efeito visual para quem acompanha
	static void perfeita(ServerPlayer player, MicroDashConfig.Valores valores, boolean livre) {
		if (livre && valores.perfeitoReembolsoKiPct > 0 && !player.m_7500_()) {
			StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
				// Example: a baseline drain of 25 and a pct of 0.5 give ceil(12.5) = 13, capped
				// below at max energy.
				int refund = (int) Math.ceil(com.dragonminez.common.config.ConfigManager
						.getCombatConfig().getBaselineFormDrain() * valores.perfeitoReembolsoKiPct);
				float cheia = data.getMaxEnergy();
				data.getResources().setCurrentEnergy(Math.min(cheia, data.getResources().getCurrentEnergy() + refund));
				NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
			});
		}
		NetworkHandler.sendToTrackingEntityAndSelf(MicroDashS2C.perfeito(player.m_19879_()), player);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The client gets the server's config on login so both sides apply the same values.
			NetworkHandler.sendToPlayer(MicroDashS2C.config(MicroDashConfig.json(MicroDashConfig.get())), player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// State is dropped on logout. The next call to estado starts from a fresh state.
		ESTADOS.remove(event.getEntity().m_20148_());
	}
}
