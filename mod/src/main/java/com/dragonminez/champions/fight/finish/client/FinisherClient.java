/*
 * Client side of the finisher. Scene messages from the server arrive in accept and do one of four
 * things: mark a victim with a broken-posture state, clear a mark, start a directed two-body
 * scene, or end one. Marks live in MARCAS keyed by victim id, and scenes live in CENAS keyed by
 * attacker id. The client tick advances each scene's timeline events and contacts, places both
 * bodies on the timeline path and purges stale entries; the camera plan, the input lock and the
 * Tela painter read the same maps. A local hit on a marked target sends the held movement key to
 * the server, and logout or a missing level clears all state and releases camera claims.
 */
package com.dragonminez.champions.fight.finish.client;

import com.dragonminez.champions.armas.cliente.cena.ArmasCenaCliente;
import com.dragonminez.champions.armas.integracao.cliente.ArmasMaoCliente;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.CombatStatusPopup;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightAfterimages;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightBodies;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClientNet;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.fight.client.FightSounds;
import com.dragonminez.champions.fight.finish.FinisherHudGate;
import com.dragonminez.champions.fight.finish.FinisherMath;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.finish.FinisherTimelines;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Finalização — cliente: marca de postura quebrada, cena dirigida dos dois
 * personagens, câmera, efeitos, sons e tela.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FinisherClient {

	/**
	 * Static handlers and shared maps only; never instantiated.
	 */
	private FinisherClient() {
	}

	/**
	 * Registered with FightAnimator in Setup; the clip names played below come from this file.
	 */
	public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "animations/entity/races/finalizacoes.animation.json");

	/**
	 * Every spawned effect uses this set, with keys prefixed "finalizacoes_fx.".
	 */
	private static final FightEffects.FxSet FX = FightEffects.FxSet.of("finalizacoes_fx");
	/**
	 * Priority shared by the scene animation channels, the camera claim and the screen painter.
	 * The broken-posture pose uses the lower QUEBRA, so scene channels outrank it.
	 */
	public static final int PRIORIDADE = 45;
	public static final int QUEBRA = 24; // prioridade da pose de postura quebrada

	// Cores do prompt e da tela
	private static final int OURO = 0xEBC568;
	private static final int CLARO = 0xE4EDF3;
	private static final int VERMELHO = 0xE08A7A;
	private static final int CINZA = 0x8C9DAC;
	private static final int CONTORNO = 0x0B1218;
	/**
	 * Tint of the afterimage echoes spawned by timeline event type 0.
	 */
	private static final int ECO = 0x5AA8FF;

	/**
	 * Effect lifetimes in ticks. The five-argument efeito silently skips keys missing here, and
	 * marca reads "quebra" to delay the looping pose.
	 */
	private static final Map<String, Integer> FX_DUR = Map.of(
			"marca", 24, "quebra", 14, "golpe", 8, "final", 18,
			"ki_bola", 18, "ki_tiro", 18, "rastro", 8);
	/** Saída do efeito da marca. */
	private static final float SAIDA_MARCA = 3f;
	private static final float TOMA_TELA = 1f;
	/** Teclas aceitas por placa: clique, quatro direções (uma dupla), pular e agachar. */
	private static final int[][] PLACAS = {{0}, {1}, {2}, {3, 4}, {5}, {6}};
	/** Nomes curtos na legenda de cada placa. */
	private static final String[] PLACA_NOME =
			{"estomago", "lobo", "queima", "zanzoken", "meteoro", "dragao"};

	// ====================================================================== //
	//  Marca
	// ====================================================================== //

	private record Marca(int quebrou, float ate) {
	}

	/**
	 * Channel key for the broken-posture pose. Records compare by field value, so a fresh
	 * Quebra(id) built in fimDaMarca or inicio equals the one passed in marca.
	 */
	private record Quebra(int vitima) {
	}

	/**
	 * Victim id to Marca, where quebrou holds msg.b() and ate holds the expiry tick. Entries leave
	 * on event 2, when a scene starts on the victim, 10 ticks after expiry in the client tick, or
	 * when limpar runs.
	 */
	private static final Map<Integer, Marca> MARCAS = new HashMap<>();

	/**
	 * True while an entry exists, which includes up to 10 ticks past ate because the tick purge
	 * waits that long.
	 */
	public static boolean marcado(Entity entity) {
		return entity != null && MARCAS.containsKey(entity.m_19879_());
	}

	/**
	 * Há uma marca viva à frente deste jogador (até 5.5 blocos e dentro do
	 * cone de visão)?
	 */
	public static boolean marcadoAFrente(Entity caster) {
		// An empty map or a missing level returns false before any geometry work.
		if (caster == null || MARCAS.isEmpty()) return false;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return false;
		Vec3 frente = caster.m_20252_(1.0f);
		Vec3 olho = caster.m_146892_();
		for (Integer id : MARCAS.keySet()) {
			Entity alvo = level.m_6815_(id);
			// Skips ids with no entity, the caster itself, and targets failing m_6084_.
			if (alvo == null || alvo == caster || !alvo.m_6084_()) continue;
			// Mira no centro da caixa mais próxima do alvo.
			Vec3 para = CosmosEntityGeometry.nearestBox(caster, alvo)
					.m_82399_().m_82546_(olho);
			double d = para.m_82553_();
			// para is divided by d before m_82526_ against frente, with 0.5 as the threshold.
			// Below 1.0 the direction test is skipped, which also avoids dividing by a near-zero
			// d. Anything at d of 5.5 or more never counts.
			if (d < 5.5
					&& (d < 1.0
					|| frente.m_82526_(para.m_82490_(1.0 / d))
					> 0.5)) {
				return true;
			}
		}
		return false;
	}

	/** Se o pedido de finalização ou a postura quebrada estão na tela agora. */
	public static boolean promptShowing() {
		// Same window as Tela.claimsCenter: from pedidoAt until 3 ticks after pedidoAte, or 26
		// ticks after quebreiAt. Example: pedidoAt 100 and pedidoAte 160 give true from 100 up to
		// 163. The -99 defaults keep it false until set.
		float t = FightClock.now();
		return (TELA.pedidoDe >= 0 && t >= TELA.pedidoAt
				&& t < TELA.pedidoAte + 3f) || (t - TELA.quebreiAt) < 26f;
	}

	/** Se a entidade é atacante ou vítima de uma cena em curso. */
	public static boolean emCena(Entity entity) {
		// Only scenes whose fim is still NaN count. Ended scenes that linger in CENAS for up to 8
		// ticks are ignored.
		if (entity == null) return false;
		for (Cena cena : CENAS.values()) {
			if (Float.isNaN(cena.fim)
					&& (cena.atk == entity.m_19879_() || cena.vit == entity.m_19879_()))
				return true;
		}
		return false;
	}

	/** Atacante da cena em curso contra esta vítima, ou -1. */
	public static int atacanteDe(int vitimaId) {
		// If several running scenes share a victim, the HashMap iteration order decides which
		// attacker is returned.
		for (Cena cena : CENAS.values()) {
			if (Float.isNaN(cena.fim) && cena.vit == vitimaId) return cena.atk;
		}
		return -1;
	}

	// ====================================================================== //
	//  Cena
	// ====================================================================== //

	/**
	 * Uma finalização em curso. Posições e yaws vêm da timeline local e são
	 * levadas ao mundo por {@link FinisherMath#toWorld} no eixo do ataque.
	 */
	private static final class Cena {
		/**
		 * CENAS is keyed by atk, so an attacker has at most one scene at a time.
		 */
		final int atk, vit;
		/**
		 * Timeline index, clamped in inicio. It indexes DUR, SOLTA, EVENTOS, CONTATOS, CAMERAS and
		 * NOMES in FinisherTimelines.
		 */
		final int i;
		/**
		 * Clock tick at which the scene started; every timeline time is an offset from it.
		 */
		final float at;
		/**
		 * msg.pos(), the origin of the scene's local frame.
		 */
		final Vec3 origem;
		/**
		 * Built by FinisherService.saida(msg.extra()) and passed only to the attacker position,
		 * yaw and anchor functions.
		 */
		final Vec3 inicio;
		/**
		 * Built as (-sin yaw, cos yaw), so it has unit length. Example: yaw 0 gives (0, 1) and yaw
		 * 90 gives (-1, 0).
		 */
		final double fx, fz; // frente horizontal do ataque no MUNDO
		/**
		 * Fixed at start: the local player is the attacker or the victim. It gates the camera,
		 * full-strength shakes, the cinema bars and screen takeover.
		 */
		final boolean participa;

		/** Próximo evento e próximo contato da timeline. */
		int ev, ct;
		/**
		 * NaN while running. Set to the end tick by fim() or by an error in onClientTick; every
		 * check uses Float.isNaN.
		 */
		float fim = Float.NaN;
		/**
		 * Set only for event 4 or a tick error. Cancelled scenes stop both bodies at once and are
		 * removed from CENAS immediately.
		 */
		boolean cancelada;
		/** Cortada: terminou antes da duração sem ser cancelada. */
		boolean cortada;

		Cena(int atk, int vit, int i, float at, Vec3 origem,
		             double fx, double fz, Vec3 inicio, boolean participa) {
			this.atk = atk;
			this.vit = vit;
			this.i = i;
			this.at = at;
			this.origem = origem;
			this.fx = fx;
			this.fz = fz;
			this.inicio = inicio;
			this.participa = participa;
		}

		/**
		 * Maps timeline-local coordinates into the world through origem and the forward axis.
		 */
		Vec3 mundo(Vec3 local) {
			return FinisherMath.toWorld(origem, fx, fz, local);
		}

		/**
		 * Expects at least three elements, read as x, y, z.
		 */
		Vec3 mundo(float[] p) {
			return FinisherMath.toWorld(origem, fx, fz, p[0], p[1], p[2]);
		}

		/**
		 * t is in ticks since at. All four pose functions take local timeline values and rotate
		 * them into the world.
		 */
		Vec3 posAtk(double t) { return mundo(FinisherMath.atkLocal(i, t, inicio)); }

		Vec3 posVit(double t) { return mundo(FinisherMath.vitLocal(i, t)); }

		float yawAtk(double t) { return FinisherMath.yawToWorld(fx, fz, FinisherMath.atkYaw(i, t, inicio)); }

		float yawVit(double t) { return FinisherMath.yawToWorld(fx, fz, FinisherMath.vitYaw(i, t)); }

		/**
		 * Horizontal forward of the attack, used as the direction for ki and trail effects.
		 */
		Vec3 frente() {
			return new Vec3(fx, 0, fz);
		}
	}

	/**
	 * Attacker id to scene. Ended scenes stay here until onClientTick removes them, unless they
	 * were cancelled.
	 */
	private static final Map<Integer, Cena> CENAS = new HashMap<>();

	// ====================================================================== //
	//  Setup
	// ====================================================================== //
	private final static FinisherClient.Tela TELA = new FinisherClient.Tela();

	/**
	 * Runs on the MOD bus, and enqueueWork defers the body to the main thread. It registers the
	 * animations, the handler for fight channel 11 and the Tela painter at PRIORIDADE.
	 */
	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {

		private Setup() {
		}

		@SubscribeEvent
		public static void onClientSetup(final FMLClientSetupEvent event) {
			event.enqueueWork(() -> {
				FightAnimator.registerAnimations(ANIMACOES);
				// Channel 11 is also the id sent back in FightInputC2S from onAttackHit.
				FightClientNet.register(11, FinisherClient::accept);
				FightScreen.paint(TELA, PRIORIDADE, TELA);
			});
		}
	}

	/**
	 * Event codes: 1 mark, 2 mark end, 3 scene start, 4 cancel, 5 natural end. Unknown codes and
	 * messages arriving with no level are dropped.
	 */
	public static void accept(FightSceneS2C msg) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return;
		float now = FightClock.tick();
		switch (msg.event()) {
			case 1 -> marca(level, msg, now);
			case 2 -> fimDaMarca(msg.a(), now);
			case 3 -> inicio(level, msg, now);
			case 4 -> fim(msg.a(), now, true);
			case 5 -> fim(msg.a(), now, false);
			default -> {
			}
		}
	}

	// --- marca e quebra
	private static void marca(ClientLevel level, FightSceneS2C msg, float now) {
		// A missing or non-living target is ignored, and no mark is stored.
		if (!(level.m_6815_(msg.a()) instanceof LivingEntity vitima))
			return;
		int id = vitima.m_19879_();

		// Lasts at least 1 tick even for zero or negative values. Example: now 100 with value 40
		// gives 140; value 0 gives 101.
		float ate = now + Math.max(1, msg.value());
		// This exact instance is captured by the effect supplier below, which can then tell when
		// the mark is replaced.
		Marca marcada = new Marca(msg.b(), ate);
		MARCAS.put(id, marcada);
		Quebra sustentar = new Quebra(id);
		// "fin_quebra" no impacto; "fin_quebrada" em loop até a marca acabar.
		FightAnimator.play(id, sustentar, QUEBRA, now,
				FightAnimator.hold("combat.fin_quebra", 2));
		FightAnimator.play(id, sustentar, QUEBRA,
				now + FX_DUR.get("quebra"),
				FightAnimator.loop("combat.fin_quebrada", 3));
		FightAnimator.stop(id, sustentar, ate);

		float sc = escala(vitima);
		efeito(now, "quebra", peito(vitima, 1f), frenteDe(vitima, 1f), sc);
		// O efeito da marca entra 4 ticks depois da quebra e segue a vítima
		// enquanto esta marca durar.
		float depois = now + 4f;
		// A mark shorter than 4 ticks gets the break effect but no following mark effect.
		if (ate > depois) {
			FightEffects.spawn(depois, FX, "finalizacoes_fx.marca", ate - depois,
					0.95 * sc, t -> {
				// Reference comparison: once this Marca is replaced or removed, or the victim
				// fails m_6084_, the supplier yields null instead of a position.
				if (MARCAS.get(id) != marcada || !vitima.m_6084_()) return null;
				Vec3 f = frenteDe(vitima, t);
				// Sits 0.26 times the scale ahead of the chest along the victim's facing, with
				// that facing as direction.
				return new Vec3[]{peito(vitima, t).m_82549_(f.m_82490_(0.26 * sc)), f};
			}, FX_DUR.get("marca"), SAIDA_MARCA);
		}
		sons(now, "MARCA", vitima.m_20182_());

		// The victim gets the stamp and a strong kick, then returns early, so the victim never
		// sees the finish request.
		LocalPlayer eu = Minecraft.m_91087_().f_91074_;
		if (eu == null) return;
		if (eu.m_19879_() == id) {
			TELA.quebrei(now);
			FightCamera.kick(1.2f, 0.03f, 8f);
			return;
		}
		// d is the square root of m_20280_. Beyond 12 nothing happens. Inside 12, the gate decides
		// the request, the msg.b() player gets a 1.0 kick, and other viewers get a 0.5 nearby kick
		// only inside 6.
		double d = (float) Math.sqrt(eu.m_20280_(vitima));
		if (d < 12f) {
			if (FinisherHudGate.pedido(eu.m_19879_(), id, msg.b(), d))
				TELA.pedido(id, now, ate);
			if (eu.m_19879_() == msg.b()) {
				FightCamera.kick(1.0f, 0f, 8f);
			} else if (d < 6f) {
				FightCamera.kickNearby(0.5f, 0f, 8f);
			}
		}
	}

	/**
	 * Removes the mark and stops the pose now. semPedido pulls pedidoAte to now, so the request
	 * fades out over the next 3 ticks.
	 */
	private static void fimDaMarca(int targetId, float now) {
		MARCAS.remove(targetId);
		FightAnimator.stop(targetId, new Quebra(targetId), now);
		TELA.semPedido(targetId, now);
	}

	/**
	 * Golpe do jogador local num alvo marcado envia a escolha ao servidor,
	 * com a tecla segurada no momento.
	 */
	@SubscribeEvent
	public static void onAttackHit(DMZClientEvent.PlayerAttackHit event) {
		// Cheap exit when nothing is marked anywhere.
		if (MARCAS.isEmpty()) return;
		// Quem já ataca numa cena não escolhe outra.
		if (event.getPlayer() == null
				|| CENAS.containsKey(event.getPlayer().m_19879_())) return;
		List<Entity> alvos = event.getTargets();
		if (alvos == null) return;
		// Only the first marked target matters, and one message goes per hit. The message carries
		// only the key code, not the target.
		for (Entity alvo : alvos) {
			if (alvo != null && MARCAS.containsKey(alvo.m_19879_())) {
				NetworkHandler.sendToServer(new FightInputC2S(
						11, tecla(Minecraft.m_91087_().f_91066_)));
				return;
			}
		}
	}

	/**
	 * Tecla de movimento segurada fisicamente no momento do golpe
	 * (1 a 6, ou 0 se nenhuma).
	 */
	private static int tecla(Options op) {
		// Checked in a fixed order, so when several keys are held the earliest match wins.
		// Example: holding the bindings for codes 1 and 5 yields 5. Null Options or no key held
		// give 0. Code 0 matches placa 0 and codes 3 and 4 share placa 3 in PLACAS.
		if (op == null) return 0;
		if (KeyBinds.isPhysicallyDown(op.f_92089_)) return 5;
		if (KeyBinds.isPhysicallyDown(op.f_92090_)) return 6;
		if (KeyBinds.isPhysicallyDown(op.f_92086_)) return 3;
		if (KeyBinds.isPhysicallyDown(op.f_92088_)) return 4;
		if (KeyBinds.isPhysicallyDown(op.f_92087_)) return 2;
		if (KeyBinds.isPhysicallyDown(op.f_92085_)) return 1;
		return 0;
	}

	// --- início
	private static void inicio(ClientLevel level, FightSceneS2C msg,
	                           float now) {
		// Both ids must resolve to living entities, or the scene is not created.
		if (!(level.m_6815_(msg.a()) instanceof LivingEntity atk)
				|| !(level.m_6815_(msg.b()) instanceof LivingEntity vit))
			return;

		// Values outside the timeline list are clamped: negative picks index 0, and too large
		// picks the last.
		int i = Mth.m_14045_(msg.value(), 0,
				FinisherTimelines.IDS.length - 1);
		// msg.yaw() is in degrees; the forward axis below follows the same sin/cos convention as
		// frenteDe.
		double yaw = Math.toRadians(msg.yaw());
		LocalPlayer eu = Minecraft.m_91087_().f_91074_;
		boolean participa = eu != null
				&& (eu.m_19879_() == atk.m_19879_() || eu.m_19879_() == vit.m_19879_());

		Cena cena = new Cena(atk.m_19879_(), vit.m_19879_(), i, now,
				msg.pos(), -Math.sin(yaw), Math.cos(yaw),
				FinisherService.saida(msg.extra()), participa);
		// A new scene replaces the attacker's previous one, whose camera claim is released right
		// away.
		Cena cenaAnterior = CENAS.put(atk.m_19879_(), cena);
		if (cenaAnterior != null) FightCamera.release(cenaAnterior);

		// A marca foi consumida pela cena.
		MARCAS.remove(vit.m_19879_());
		// Stops the broken-posture channel and cuts the request, the same as fimDaMarca does for
		// the same victim.
		FightAnimator.stop(vit.m_19879_(), new Quebra(vit.m_19879_()), now);
		TELA.semPedido(vit.m_19879_(), now);

		// Pose dirigida nos dois papéis.
		FightAnimator.stopFrom(atk.m_19879_(), 10, now);
		FightAnimator.stopFrom(vit.m_19879_(), 10, now);
		FightAnimator.clearAdditive(vit.m_19879_());
		// Attacker schedule: the scene clip at now, the end clip at DUR, the idle loop at DUR+1
		// and the channel stop at DUR+5. Example: at 100 with DUR 60 gives 100, 160, 161 and 165.
		// The idle choice reads m_20096_ once, here.
		FightAnimator.play(atk.m_19879_(), cena, PRIORIDADE, now,
				FightAnimator.hold(FinisherTimelines.clipeAtk(i), 0));
		FightAnimator.play(atk.m_19879_(), cena, PRIORIDADE,
				now + FinisherTimelines.DUR[i],
				FightAnimator.hold(FinisherTimelines.clipeFim(i), 0));
		// Volta ao idle um tick depois do fim e solta o canal.
		FightAnimator.play(atk.m_19879_(), cena, PRIORIDADE,
				now + FinisherTimelines.DUR[i] + 1f,
				FightAnimator.loop(atk.m_20096_() ? "base.idle"
						: "base.fly_idle", 4));
		FightAnimator.stop(atk.m_19879_(), cena,
				now + FinisherTimelines.DUR[i] + 1f + 4f);
		// The yaw supplier reads the clock on each call, so facing tracks the timeline until DUR
		// without per-tick scheduling.
		FightAnimator.face(atk.m_19879_(), cena, PRIORIDADE, now,
				now + FinisherTimelines.DUR[i],
				() -> cena.yawAtk(FightClock.now() - cena.at));
		// The victim is directed only until SOLTA, its release time, which can be before DUR.
		FightAnimator.play(vit.m_19879_(), cena, PRIORIDADE, now,
				FightAnimator.hold(FinisherTimelines.clipeVit(i), 1));
		FightAnimator.stop(vit.m_19879_(), cena,
				now + FinisherTimelines.SOLTA[i]);
		FightAnimator.face(vit.m_19879_(), cena, PRIORIDADE, now,
				now + FinisherTimelines.SOLTA[i],
				() -> cena.yawVit(FightClock.now() - cena.at));

		// Entrada: primeiro quadro já na âncora da timeline.
		colocar(atk, cena.posAtk(1f), cena.yawAtk(1f), true);
		colocar(vit, cena.posVit(1f), cena.yawVit(1f), true);

		// Fires tick-0 events and contacts now; later ticks are driven from onClientTick.
		avancar(cena, level, 0);
		// Only participants get the directed camera; the HUD scene depends on FinisherHudGate, so
		// spectators may see it too.
		if (participa) cinema(cena);
		if (eu != null && FinisherHudGate.cena(eu.m_19879_(), atk.m_19879_(), vit.m_19879_()))
			TELA.cena(cena);
	}

	// --- cancelamento e fim natural
	private static void fim(int attackerId, float now, boolean cancelada) {
		// Unknown attackers and scenes that already ended are ignored, so a repeated end message
		// has no effect.
		Cena cena = CENAS.get(attackerId);
		if (cena == null || !Float.isNaN(cena.fim)) return;
		cena.fim = now;
		cena.cancelada = cancelada;
		// Cortada = terminou antes da duração sem ser cancelada.
		cena.cortada = !cancelada
				&& now - cena.at < FinisherTimelines.DUR[cena.i] - 1f;
		// A natural end on time leaves the attacker's end and idle clips running; facing is always
		// released.
		if (cancelada || cena.cortada)
			FightAnimator.stop(cena.atk, cena, now);
		FightAnimator.unface(cena.atk, cena, now);

		// A cut scene frees the camera but stays in CENAS until the tick purge, and its victim
		// channel keeps its scheduled stop.
		if (cena.cortada) FightCamera.release(cena);
		// A cancel stops both bodies and removes the scene now, although Tela may still hold it
		// until its own 8-tick check.
		if (cancelada) {
			FightAnimator.stop(cena.vit, cena, now);
			FightAnimator.unface(cena.vit, cena, now);
			FightCamera.release(cena);
			CENAS.remove(attackerId);
		}
	}

	// ====================================================================== //
	//  Avanço: partículas, ecos, contatos, sons
	// ====================================================================== //

	private static void avancar(Cena cena, ClientLevel level, int t) {
		// The cursors make each event and contact fire once. The loops stop at the first entry
		// later than t, so entries fire in array order, and an entry listed after a later one
		// waits for it. Skipped ticks fire together.
		int i = cena.i;
		Entity atk = level.m_6815_(cena.atk);
		Entity vit = level.m_6815_(cena.vit);
		// Scales fall back to 1 when an entity is missing or not living.
		float sa = atk instanceof LivingEntity a ? escala(a) : 1f;
		float sv = vit instanceof LivingEntity v ? escala(v) : 1f;

		FinisherTimelines.Evento[] ev = FinisherTimelines.EVENTOS[i];
		while (cena.ev < ev.length && ev[cena.ev].t() <= t)
			disparar(cena, ev[cena.ev++], atk, sa);

		FinisherTimelines.Contato[] ct = FinisherTimelines.CONTATOS[i];
		while (cena.ct < ct.length && ct[cena.ct].t() <= t)
			contato(cena, ct[cena.ct++], sv);
	}

	private static void disparar(Cena cena, FinisherTimelines.Evento ev, Entity atk, float sc) {
		// Effects are timed from the timeline offset, not the tick of firing, so a late batch
		// still schedules at the intended moment.
		float now = cena.at + ev.t();
		int i = cena.i;
		switch (ev.tipo()) {
			// At time 0 the echo uses the attacker's actual pose, which the entrance placement has
			// already set; later echoes use the timeline pose. The echo clip frame is one tick
			// earlier, never below 0.
			case 0 -> {
				Vec3 p = ev.t() == 0 && atk != null
						? atk.m_20182_() : cena.posAtk(ev.t());
				float yaw = ev.t() == 0 && atk != null
						? atk.m_146908_() : cena.yawAtk(ev.t());
				FightAfterimages.spawn(new FightAfterimages.Echo(now, p, yaw,
						FinisherTimelines.clipeAtk(i), Math.max(0, ev.t() - 1),
						ECO, 0.55f, 10f, sc, cena.vit));
				sons(now, "SOME", p);
			}
			case 1 ->
					sons(now, "APARECE", cena.posAtk(ev.t()));
			case 2 -> {
				Vec3 g = cena.mundo(ev.ponto());
				// The ki ball lasts from the event time until ate, at least 1 tick.
				efeito(now, "ki_bola", g, cena.frente(), ev.escala() * sc,
						Math.max(1, ev.ate() - ev.t()));
				sons(now, "KI_CARGA", g);
			}
			case 3 -> {
				Vec3 g = cena.mundo(ev.ponto());
				// Without an explicit dir the shot points opposite the attack's forward.
				efeito(now, "ki_tiro", g,
						ev.dir() == null ? cena.frente().m_82490_(-1)
								: FinisherMath.dirToWorld(cena.fx, cena.fz,
								ev.dir()[0], ev.dir()[1], ev.dir()[2]),
						1.3 * sc);
				sons(now, "KI_TIRO", g);
			}
			case 4 -> {
				// The trail supplier reads the attacker's live position on each call, so it
				// follows the body.
				if (atk != null) // segue a posição do atacante
					FightEffects.spawn(now, FX, "finalizacoes_fx.rastro",
							FX_DUR.get("rastro"), sc,
							t -> new Vec3[]{atk.m_20318_(t), cena.frente()});
				sons(now, "SUBIDA", cena.posAtk(ev.t()));
			}
			case 5 ->
					sons(now, "MERGULHO", cena.posAtk(ev.t()));
			case 6 ->
					FightSounds.schedule(now,
							new FightSounds.Cue[]{new FightSounds.Cue(0f, "champions_dash_comet", 0.35f, 1.4f)},
							cena.posAtk(ev.t()));
			default -> {
			}
		}
	}

	/**
	 * Contact height is scaled by the victim's size around the victim's local foot height, clamped
	 * to SOLTA; x and z are not scaled. Example: foot y 0, point y 1.2 and sv 1.5 give 1.8.
	 */
	private static void contato(Cena cena, FinisherTimelines.Contato ct, float sv) {
		float now = cena.at + ct.t();
		Vec3 pes = FinisherMath.vitLocal(cena.i,
				Math.min(ct.t(), FinisherTimelines.SOLTA[cena.i]));
		float[] pt = ct.ponto();
		float[] dn = ct.dir();
		Vec3 g = cena.mundo(new Vec3(pt[0],
				pes.f_82480_ + (pt[1] - pes.f_82480_) * sv, pt[2]));
		Vec3 d = FinisherMath.dirToWorld(cena.fx, cena.fz, dn[0], dn[1], dn[2]);

		// forca 2 is the final hit at full victim scale; 1 is heavy and anything else is light,
		// both at 0.7.
		boolean fim = ct.forca() == 2;
		efeito(now, fim ? "final" : "golpe", g, d, fim ? sv : 0.7 * sv);
		sons(now, fim ? "FINAL" : ct.forca() == 1 ? "PESADO" : "LEVE", g);
		if (ct.cratera()) sons(now, "CRATERA", g);
		// Tela counts the hit only if this is the scene it is showing.
		TELA.golpe(cena, now, fim);

		// Tremor de câmera: participantes sentem todo golpe; espectadores
		// só o final, mais fraco com a distância.
		LocalPlayer eu = Minecraft.m_91087_().f_91074_;
		if (eu == null) return;
		// Participant kicks are 3.2 for the final, 1.4 for heavy and 0.8 for light. Spectators
		// feel only the final, within 24 of g, falling off linearly. Example: 12 away gives 1.2 ×
		// 0.5 = 0.6.
		if (cena.participa) {
			FightCamera.kick(fim ? 3.2f
					: ct.forca() == 1 ? 1.4f : 0.8f,
					fim ? 0.05f : 0.02f, 10f);
		} else if (fim) {
			double d2 = eu.m_20182_().m_82554_(g);
			if (d2 < 24.0)
				FightCamera.kickNearby((float) (1.2 * (1.0 - d2 / 24.0)), 0f, 10f);
		}
	}

	// ====================================================================== //
	//  Câmera
	// ====================================================================== //

	private static void cinema(Cena cena) {
		// Any runtime error while planning yields null for that frame instead of reaching the
		// camera code.
		FightCamera.direct(cena, PRIORIDADE, (now, partial) -> {
			try {
				return plano(cena, now, partial);
			} catch (RuntimeException e) {
				return null;
			}
		});
	}

	/**
	 * Returns null before the start, more than 6 ticks past DUR, for a cancelled scene, or when
	 * the timeline has no cut at this time.
	 */
	private static FightCamera.Plan plano(Cena cena, float now, float partial) {
		int i = cena.i;
		double t = now - cena.at;
		if (t < 0 || t > FinisherTimelines.DUR[i] + 6 || cena.cancelada)
			return null;
		// Tracks are sampled at most at DUR, so during the 6-tick fade-out the shot holds its last
		// framing.
		double tq = Math.min(t, FinisherTimelines.DUR[i]);
		int c = FinisherMath.cut(i, tq);
		if (c < 0) return null; // sem corte neste instante
		FinisherTimelines.Corte cam = FinisherTimelines.CAMERAS[i][c];

		double[] po = FinisherMath.track(cam.olho(), tq, 3);
		double[] pf = FinisherMath.track(cam.foco(), tq, 3);
		Vec3 olho = cena.mundo(ancora(cena, cam.olhoAncora(), tq, partial)
				.m_82520_(po[0], po[1], po[2]));
		Vec3 foco = cena.mundo(ancora(cena, cam.focoAncora(), tq, partial)
				.m_82520_(pf[0], pf[1], pf[2]));
		float fov = (float) FinisherMath.track(cam.fov(), tq, 1)[0];
		// Entra nos 3 primeiros ticks e sai em 6 ticks depois da duração.
		float fade = t < 3 ? FightScreen.smooth((float) t / 3f)
				: t > FinisherTimelines.DUR[i]
				? 1f - FightScreen.smooth((float) (t - FinisherTimelines.DUR[i]) / 6f)
				: 1f;
		return new FightCamera.Plan(olho, foco, fov, c + 1, fade, 0f);
	}

	/**
	 * Before SOLTA, and for other kinds, the anchor comes straight from the timeline. Afterwards
	 * kinds 0 and 2 follow the victim's drawn body, since it is no longer placed by the scene.
	 */
	private static Vec3 ancora(Cena cena, int kind, double t, float partial) {
		Vec3 loc = FinisherMath.anchor(cena.i, kind, t, cena.inicio);
		// Depois de soltar a vítima, as âncoras 0 e 2 puxam para o corpo real dela.
		if ((kind == 0
				|| kind == 2)
				&& t > FinisherTimelines.SOLTA[cena.i]) {
			ClientLevel level = Minecraft.m_91087_().f_91073_;
			Entity vit = level == null ? null : level.m_6815_(cena.vit);
			if (vit == null) return loc;
			Vec3 npc = FinisherMath.vitLocal(cena.i, t);
			Vec3 shown = FinisherMath.toLocal(cena.origem, cena.fx, cena.fz,
					CosmosEntityGeometry.nearestPosition(vit.m_9236_(),
							cena.origem, vit.m_20318_(partial)));
			// Weight 0.75 toward the shown position, which is converted into the scene's local
			// frame through nearestPosition relative to origem.
			Vec3 corpo = npc.m_165921_(shown, 0.75);
			if (kind == 0) return corpo;
			// meio caminho entre vítima e atacante
			return corpo.m_165921_(FinisherMath.atkLocal(cena.i, t, cena.inicio), 0.5);
		}
		return loc;
	}

	// ====================================================================== //
	//  Pose dirigida nos avatares + expurgo
	// ====================================================================== //

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Runs once per tick at END. A missing level clears all marks, scenes and screen state.
		if (event.phase != TickEvent.Phase.END) return;
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			if (!CENAS.isEmpty() || !MARCAS.isEmpty()) limpar();
			return;
		}
		float now = FightClock.tick();

		// Marcas expiradas há mais de 10 ticks saem.
		if (!MARCAS.isEmpty())
			MARCAS.values().removeIf(m -> m.ate() + 10f < now);

		if (CENAS.isEmpty()) return;
		// Ids are collected and removed after the loop so CENAS is not changed while iterating.
		List<Integer> ca = new ArrayList<>();
		for (Cena cena : CENAS.values()) {
			int i = cena.i;
			float t = now - cena.at;

			if (Float.isNaN(cena.fim)) {
				try {
					// t is truncated, so events fire on the first tick at or after their time.
					avancar(cena, level, (int) t);
					// Posiciona um tick à frente enquanto cada papel é dirigido.
					Entity atk = t + 1f <= FinisherTimelines.DUR[i]
							? level.m_6815_(cena.atk) : null;
					if (atk instanceof LivingEntity v)
						colocar(v, cena.posAtk(t + 1f), cena.yawAtk(t + 1f), false);
					Entity vit2 = t + 1f <= FinisherTimelines.SOLTA[i]
							? level.m_6815_(cena.vit) : null;
					if (vit2 instanceof LivingEntity v)
						colocar(v, cena.posVit(t + 1f), cena.yawVit(t + 1f), false);
				} catch (RuntimeException bug) {
					cena.fim = now;
					cena.cancelada = true;
					ca.add(cena.atk);
					continue;
				}
			}

			// Scenes leave 8 ticks past DUR, or 8 ticks after an end message, whichever comes
			// first.
			if (t > FinisherTimelines.DUR[i] + 8
					|| (!Float.isNaN(cena.fim) && now - cena.fim > 8f))
				ca.add(cena.atk);
		}
		for (Integer id : ca) {
			Cena cena = CENAS.remove(id);
			if (cena != null) FightCamera.release(cena);
		}
	}

	/**
	 * Coloca o avatar na âncora da cena. O jogador local é posto direto;
	 * os outros interpolam se estão perto, senão são encaixados.
	 */
	private static void colocar(LivingEntity desenhado, Vec3 alvo,
			float yaw, boolean tirar) {
		// The local player is set directly every tick, including the yaw fields, with no
		// interpolation.
		LocalPlayer local = Minecraft.m_91087_().f_91074_;
		if (desenhado == local) {
			desenhado.m_6034_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
			desenhado.m_183634_();
			desenhado.m_146922_(yaw);
			desenhado.m_5616_(yaw);
			desenhado.f_20883_ = yaw;
			return;
		}

		// Encaixe na entrada ou quando o salto passa de 1.5 blocos.
		if (tirar || desenhado.m_20182_().m_82557_(CosmosEntityGeometry.nearestPosition(desenhado.m_9236_(),
				desenhado.m_20182_(), alvo)) > 1.5 * 1.5) {
			FightBodies.snap(desenhado, alvo, yaw);
		} else {
			desenhado.m_6034_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_);
			desenhado.m_6453_(alvo.f_82479_, alvo.f_82480_, alvo.f_82481_, yaw, desenhado.m_146909_(), 1, false);
			desenhado.m_146922_(yaw);
			desenhado.f_20883_ = yaw;
			desenhado.f_20885_ = yaw;
		}
	}

	@SubscribeEvent
	public static void onInput(MovementInputUpdateEvent event) {
		// Only the local player's input is touched, and only while the scene is unended and the
		// player is the attacker within DUR or the victim within SOLTA. All movement values and
		// flags are cleared.
		if (CENAS.isEmpty()) return;
		if (event.getEntity() != Minecraft.m_91087_().f_91074_) return;
		int id = event.getEntity().m_19879_();
		float now = FightClock.tick();
		for (Cena cena : CENAS.values()) {
			// Trava o movimento enquanto o jogador local é dirigido pela cena.
			boolean vivo = Float.isNaN(cena.fim)
					&& ((cena.atk == id
					&& now - cena.at <= FinisherTimelines.DUR[cena.i])
					|| (cena.vit == id
					&& now - cena.at <= FinisherTimelines.SOLTA[cena.i]));
			if (vivo) {
				Input in = event.getInput();
				in.f_108567_ = 0f;
				in.f_108566_ = 0f;
				in.f_108571_ = false;
				in.f_108570_ = false;
				in.f_108569_ = false;
				in.f_108568_ = false;
				in.f_108572_ = false;
				in.f_108573_ = false;
				return;
			}
		}
	}

	/**
	 * Leaving a server drops all marks and scenes and releases their camera claims.
	 */
	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		limpar();
	}

	/**
	 * Releases each scene's camera claim before clearing the map, so no claim is left without its
	 * scene.
	 */
	private static void limpar() {
		for (Cena cena : CENAS.values()) FightCamera.release(cena);
		CENAS.clear();
		MARCAS.clear();
		TELA.limpar();
	}

	// ====================================================================== //
	//  Tela (prioridade 45)
	// ====================================================================== //

	/**
	 * Tela da finalização: carimbo de postura quebrada, pedido com as placas
	 * de teclas, barras e contador da cena e nome do golpe final.
	 */
	private static final class Tela implements FightScreen.Painter {
		/**
		 * -1 means no request. The -99 times keep every "now − x < window" test false until first
		 * set.
		 */
		int pedidoDe = -1;
		float pedidoAt = -99f, pedidoAte = -99f, quebreiAt = -99f, impacto = -99f, golpeAt = -99f;
		Cena cena;
		int golpes;
		final FightScreen.Counter contador = new FightScreen.Counter();

		void pedido(int de, float at, float ate) {
			pedidoDe = de;
			pedidoAt = at;
			pedidoAte = ate;
		}

		/**
		 * Only shortens the window, and only for the target the request is about.
		 */
		void semPedido(int id, float t) {
			if (pedidoDe == id) pedidoAte = Math.min(pedidoAte, t);
		}

		void quebrei(float t) {
			quebreiAt = t;
		}

		void cena(Cena cena) {
			this.cena = cena;
			golpes = 0;
			contador.reset();
			// Pushes the stamp at least 20 ticks before the scene start, cutting its 26-tick
			// window. Example: quebreiAt 95 and at 100 give 80, so the stamp ends at 106 instead
			// of 121.
			quebreiAt = Math.min(quebreiAt, cena.at - 20f);
		}

		/**
		 * Counts hits only for the current scene; the impact frame is armed only for a
		 * participant's final hit.
		 */
		void golpe(Cena cena, float t, boolean fim) {
			if (this.cena != cena) return;
			golpes++;
			golpeAt = t;
			if (fim && cena.participa) impacto = t;
		}

		/**
		 * Resets the request, stamp and impact times and drops the scene; the hit count and
		 * counter start over on the next cena() call.
		 */
		void limpar() {
			pedidoDe = -1;
			impacto = quebreiAt = pedidoAte = -99f;
			cena = null;
			contador.reset();
		}

		@Override
		public boolean active(float now) {
			// Stays active 4 ticks past the request, 26 past the stamp, 1.2 past an impact, or up
			// to DUR+40 after a scene starts.
			return now < pedidoAte + 4f || (now - quebreiAt) < 26f
					|| (now - impacto) < 1.2f
					|| (cena != null
					&& now - cena.at < FinisherTimelines.DUR[cena.i] + 40);
		}

		@Override
		public boolean claimsCenter(float now) {
			// Same window as promptShowing.
			return (pedidoDe >= 0 && now >= pedidoAt && now < pedidoAte + 3f)
					|| (now - quebreiAt) < 26f;
		}

		/** Toma a tela no quadro de impacto e durante a cena de quem participa. */
		@Override
		public boolean takesOver(float now) {
			// Impact frames take the screen for 1.2 ticks when enabled. Otherwise only an uncut,
			// uncancelled participant scene takes it, from 1 tick after start until DUR.
			if (now >= impacto && now - impacto < 1.2f
					&& FightScreen.impactFramesOn())
				return true;
			Cena cena = this.cena;
			return cena != null && cena.participa && !cena.cancelada
					&& !cena.cortada && now >= cena.at + 1f
					&& now - cena.at < FinisherTimelines.DUR[cena.i];
		}

		@Override
		public void paint(GuiGraphics g, float now, int sw, int sh) {
			// Draw order: impact frame, stamp, request (hidden during a local ArmasCenaCliente
			// scene), then scene layers.
			float center = sh * 0.46f, cx = sw / 2f;
			if (now >= impacto && now - impacto < 1.2f
					&& FightScreen.impactFramesOn()) {
				FightScreen.impactFrame(g, sw, sh, cx, center);
			}
			float dq = now - quebreiAt;
			if (dq >= 0f && dq < 26f) {
				// The stamp is placed relative to the reticle. If it has to move above it, it
				// becomes a headline with that headline's alpha.
				float[] ret = mira(sw, sh);
				float cxMira = ret[0], yMira = ret[1], q = 1f;
				// Acima da mira vira manchete.
				float yq = abaixoDaMira(yMira, 0f);
				if (yq < yMira) {
					FightScreen.headline(quebreiAt);
					q = FightScreen.headlineAlpha(quebreiAt, now);
				}
				carimbo(g, dq, 26f, "gui.dragonminez.finalizacao.postura_quebrada", 1.6f, VERMELHO, sw, cxMira, yq, q);
			}

			if (pedidoDe >= 0 && now >= pedidoAt
					&& now < pedidoAte + 3f
					&& !ArmasCenaCliente.emCenaLocal())
				pedido(g, now, sw, sh);
			if (cena != null) cena(g, now, sw, sh);
		}

		/**
		 * Altura do texto abaixo da mira; sobe para acima da mira se colidir
		 * com a hotbar ou com o slot "combat_status".
		 */
		private static float abaixoDaMira(float my, float empurra) {
			// Example: my 120 with empurra 0 gives y 154; if 164 passes 2 above the hotbar
			// reservation, or the text overlaps the combat_status box, it returns 92.
			float y = my + 34f;
			OverlayPacking.Box bossPos = ChampionsOverlayFrame.slot("combat_status");
			Window window = Minecraft.m_91087_().m_91268_();
			if (y + empurra + 10f > ChampionsHotbarLayout.reservation(window.m_85445_(), window.m_85446_()).y() - 2f)
					return my - 28f - empurra;
			return bossPos == null || y + empurra + 10f <= bossPos.y()
					|| y - 10f >= bossPos.y() + bossPos.height()
					? y : my - 28f - empurra;
		}

		private static float[] mira(int sw, int sh) {
			float[] recicle = ChampionsCrosshair.reticle();
			// Without a reticle the screen center is used.
			return recicle == null
					? new float[]{sw / 2f, sh / 2f} : recicle;
		}

		private void pedido(GuiGraphics g, float now, int sw, int sh) {
			// Mode 2 hides the request entirely; mode 1 shows only the title.
			int modo = ArmasMaoCliente.modoDoPedido();
			if (modo == 2) return;
			// Fades in over 2 ticks and out over 3 after pedidoAte. Example: pedidoAt 100 and
			// pedidoAte 140 give 0.5 at 101 and at 141.5.
			float fim = now >= pedidoAte ? 1f - (now - pedidoAte) / 3f : 1f;
			float sai = Mth.m_14036_((now - pedidoAt) / 2f, 0f, 1f)
					* Mth.m_14036_(fim, 0f, 1f);
			if (sai <= 0.02f) return;
			Font f = Minecraft.m_91087_().f_91062_;
			Options op = Minecraft.m_91087_().f_91066_;

			float[] ret = mira(sw, sh);
			float cx = ret[0];
			float y0 = abaixoDaMira(ret[1], 34f);
			if (y0 < ret[1]) {
				FightScreen.headline(pedidoAt);
				sai *= FightScreen.headlineAlpha(pedidoAt, now);
				if (sai <= 0.02f) return;
			}

			// Escala do FINALIZAR: entra grande, assenta e pulsa.
			float st = 1.3f - 0.3f
					* FightScreen.smooth((now - pedidoAt) / 4f)
					+ 0.05f * Mth.m_14031_(now * 0.9f);
			FightScreen.title(g, FightScreen.text("gui.dragonminez.finalizacao.finalizar"), cx, y0, 1.6f, st, OURO, CONTORNO, sai, sw * 0.6f);

			// Modo 1: só o título, sem placas.
			if (modo == 1) return;

			// The held key lights every placa whose PLACAS entry contains it, using the same code
			// order as the one sent to the server.
			int hot = tecla(op);
			// total starts at −gap so the row width is the sum of the widths plus n−1 gaps.
			int n = PLACAS.length, h = 13, gap = 4, total = -gap;
			Component[] tag = new Component[n], leg = new Component[n];
			int[] w = new int[n];
			for (int p = 0; p < n; p++) {
				// Placa 0 shows a fixed text, placa 3 joins two bindings with "/", and the others
				// show one binding each.
				tag[p] = p == 0 ? FightScreen.text("gui.dragonminez.finalizacao.clique")
						: p == 3 ? Component.m_237113_(
						FightScreen.key(op.f_92086_).getString() + "/"
								+ FightScreen.key(op.f_92088_).getString())
						.m_130948_(FightScreen.style())
						: FightScreen.key(p == 1 ? op.f_92085_ : p == 2 ? op.f_92087_
						: p == 4 ? op.f_92089_ : op.f_92090_);
				leg[p] = FightScreen.text("gui.dragonminez.finalizacao.curto." + PLACA_NOME[p]);
				// Each width fits the key tag plus 12, or the legend at 0.6 scale plus 8,
				// whichever is wider.
				w[p] = Math.max(f.m_92852_(tag[p]) + 12,
						Math.round(f.m_92852_(leg[p]) * 0.6f) + 8);
				total += w[p] + gap;
			}
			// Keeps the row 4 pixels from both edges; a row wider than the screen starts at 4.
			float left0 = Mth.m_14036_(cx - total / 2f, 4f,
					Math.max(4f, sw - 4f - total)), y = y0 + 16f;
			float pulso = 0.5f + 0.5f * Mth.m_14031_(now * 1.6f);
			float left = left0;
			for (int pl = 0; pl < n; pl++) {
				boolean on = false;
				for (int t : PLACAS[pl]) on |= t == hot;
				FightScreen.choice(g, Math.round(left), Math.round(y), w[pl], h, on, sai, pulso, OURO);
				FightScreen.label(g, tag[pl], left + w[pl] / 2f, y + h / 2f + 0.5f, 0.8f, on ? CLARO : CINZA, -1, sai);
				FightScreen.label(g, leg[pl], left + w[pl] / 2f, y + h + 6f, 0.6f, on ? OURO : CINZA, CONTORNO, sai * (on ? 1f : 0.8f));
				left += w[pl] + gap;
			}
		}

		private void cena(GuiGraphics g, float now, int sw, int sh) {
			Cena cena = this.cena;
			int id = cena.i;
			float t = now - cena.at;
			// A cancelled scene stops drawing 8 ticks after its end and is dropped from the
			// painter.
			if (cena.cancelada && !Float.isNaN(cena.fim) && now - cena.fim > 8f) {
				this.cena = null;
				return;
			}
			// Barras de cinema, vinheta e linhas de velocidade para quem participa.
			if (cena.participa) {
				// For cut or cancelled scenes the fade runs from the end tick; otherwise it runs
				// from DUR.
				float out = !Float.isNaN(cena.fim) && (cena.cancelada || cena.cortada)
						? now - cena.fim : t - FinisherTimelines.DUR[id];
				// Ramps in from t −2 to 3 and fades out over 8 ticks. The bars take up to 8.5% of
				// the screen height each.
				float pres = FightScreen.smooth((t + 2f) / 5f)
						* (out < 0 ? 1f : 1f - FightScreen.smooth(out / 8f));
				if (pres > 0.001f) {
					float f = sh * 0.085f * pres;
					int preta = FightScreen.argb(0.92f, 0x05070A);
					FightScreen.rect(g, 0, 0, sw, f, preta);
					FightScreen.rect(g, 0, sh - f, sw, sh, preta);
					if (FightScreen.effects()) {
						FightScreen.vignette(g, sw, sh, 0.35f * pres);
						float v = velocidade(id, t);
						if (v > 0.02f && !FightCamera.reducedMotion())
							FightScreen.speedLines(g, sw, sh, v * pres, cena.at);
					}
				}
			}
			// Contador de golpes, só a partir do segundo golpe.
			boolean mostra = cena.participa && !cena.cancelada
					&& !cena.cortada && FinisherTimelines.CONTATOS[id].length > 2
					&& golpes > 1 && t < FinisherTimelines.DUR[id] - 3f;
			float k = contador.step(now, mostra, golpes);
			if (k > 0.004f) {
				// Grows 30% on each hit and settles over 4 ticks.
				float bate = 1f + 0.3f * (1f - FightScreen.smooth((now - golpeAt) / 4f));
				// If the counter could not be drawn, its state is reset.
				if (!FightScreen.hitCounter(g, "fight_finisher_hits", sw, sh, contador.value(), FightScreen.text("gui.dragonminez.heavy.golpes"), null, CLARO, CONTORNO, CLARO, bate, 0.9f * k, false))
					contador.reset();
			}

			if (cena.cancelada) return;
			FinisherTimelines.Contato last = null;
			// Picks the last contact with forca 2.
			for (FinisherTimelines.Contato c : FinisherTimelines.CONTATOS[id])
				if (c.forca() == 2) last = c;
			// Nome do golpe a partir do contato final.
			FinisherTimelines.Contato fim = last;
			// The name shows from 1 tick before the final contact until 34 after it.
			if (fim == null || t < fim.t() - 1 || t >= fim.t() + 34)
				return;
			float k2 = t - fim.t();
			// Fades in over the first 3 ticks and out from 26 to 34.
			float a = FightScreen.smooth((k2 + 1) / 3)
					* (1 - FightScreen.smooth((k2 - 26) / 8));
			float sx = 1.25f - 0.25f * FightScreen.smooth(k2 / 4);
			float ny = sh * 0.77f;
			// Limite inferior: o slot "combat_status", ou a barra do jogador.
			OverlayPacking.Box box = ChampionsOverlayFrame.slot("combat_status");
			int hb = CombatStatusPopup.maxRequestHeight();
			// The lower limit is the combat_status slot when it is in the lower half. Without the
			// slot, participants use 76 plus the popup height above the bottom. Spectators are
			// also held above the hotbar.
			float teto = box != null
					? (box.y() > sh / 2f ? Math.min(box.y(), box.y() + box.height() - hb) : Float.MAX_VALUE)
					: cena.participa ? (sh - 76f - hb) : Float.MAX_VALUE;
			if (!cena.participa)
				teto = Math.min(teto, ChampionsHotbarLayout.reservation(sw, sh).y() - 4f);
			if (ny + 26f > teto) {
				// Sobe acima do limite, ou vira manchete se não couber na metade de baixo.
				if (teto - 26f >= sh / 2f + 30f) ny = teto - 26f;
				else {
					float q = cena.at + fim.t();
					ny = FightScreen.headlineY(q, sw, sh, sh * 0.28f, 2f, 25f);
					FightScreen.headline(q);
					a *= FightScreen.headlineAlpha(q, now);
				}
			}
			FightScreen.title(g, FightScreen.text(FinisherTimelines.NOMES[id]), sw / 2f, ny, 2f, sx, OURO, CONTORNO, a, sw * 0.85f);
			FightScreen.label(g, FightScreen.text("gui.dragonminez.finalizacao.finalizacao"), sw / 2f, ny + 20f, 0.9f, CLARO, CONTORNO, a * 0.85f);
		}

		/** Intensidade 0..1 das linhas de velocidade pelos eventos de movimento. */
		private static float velocidade(int id, float t) {
			float v = 0f;
			for (FinisherTimelines.Evento e : FinisherTimelines.EVENTOS[id]) {
				// Type 6 lasts 4 ticks at 0.45, type 4 lasts 8 and type 5 lasts 10 at 0.8, each
				// decaying linearly; overlaps take the maximum. Example: type 4 at 10 and t 12
				// give 0.75 × 0.8 = 0.6.
				float k = t - e.t(), j = e.tipo() == 6
						? 4f
						: e.tipo() == 4 ? 8f
						: e.tipo() == 5 ? 10f : 0f;
				if (j > 0f && k >= 0 && k < j)
				v = Math.max(v, (1f - k / j)
						* (e.tipo() == 6
						? 0.45f
						: 0.8f));
			}
			return v;
		}

		private static void carimbo(GuiGraphics g, float dt, float dur, String key, float base, int cor, int sw, float cx, float y, float q) {
			// Fades in over the first 8% and out over the last 40%, shrinking from 1.25 to 1.0 in
			// the first quarter. Example: dur 26 and dt 2 give a ≈ 0.96.
			float p = dt / dur, a = p < 0.08f ? p / 0.08f : 1f - FightScreen.smooth((p - 0.6f) / 0.4f);
			float sc = 1.25f - 0.25f * FightScreen.smooth(p / 0.25f);
			FightScreen.title(g, FightScreen.text(key), cx, y, base, sc,
					cor, CONTORNO, a * q, sw * 0.8f);
		}
	}

	// ====================================================================== //
	//  Helpers geométricos
	// ====================================================================== //

	/** Escala do avatar (altura da caixa / 1.8, mínimo 0.6). */
	private static float escala(LivingEntity e) {
		// Example: height 3.6 gives 2.0; height 0.9 gives 0.5, raised to 0.6.
		return Math.max(0.6f, e.m_20206_() / 1.8f);
	}

	/**
	 * A point at 0.69 of the height above the interpolated position.
	 */
	private static Vec3 peito(LivingEntity e, float partial) {
		return e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.69, 0);
	}

	private static Vec3 frenteDe(LivingEntity e, float partial) {
		// Interpolates between f_20884_ and f_20883_ by partial, with the same sin/cos convention
		// as the scene's forward axis.
		double yaw = Math.toRadians(Mth.m_14189_(partial, e.f_20884_, e.f_20883_));
		return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
	}

	private static void efeito(float now, String key, Vec3 pos, Vec3 dir, double sc) {
		// Keys absent from FX_DUR produce no effect.
		Integer dur = FX_DUR.get(key);
		if (dur != null) efeito(now, key, pos, dir, sc, dur);
	}

	private static void efeito(float now, String key, Vec3 pos, Vec3 dir, double sc, float dur) {
		FightEffects.spawn(now, FX, "finalizacoes_fx." + key, dur, sc,
				FightEffects.fixed(pos, dir));
	}

	private static void sons(float now, String cue, Vec3 pos) {
		// Unknown cues are ignored; each Som becomes a Cue with its own offset, id, volume and
		// pitch, all scheduled from now at pos.
		FinisherTimelines.Som[] som = FinisherTimelines.SONS.get(cue);
		if (som == null) return;
		FightSounds.Cue[] out = new FightSounds.Cue[som.length];
		for (int i = 0; i < som.length; i++)
			out[i] = new FightSounds.Cue(som[i].t(), som[i].id(),
					som[i].volume(), som[i].tom());
		FightSounds.schedule(now, out, pos);
	}
}
