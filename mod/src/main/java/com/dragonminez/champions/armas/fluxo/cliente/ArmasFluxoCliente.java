package com.dragonminez.champions.armas.fluxo.cliente;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.armas.fluxo.ArmasFluxoTempos;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Toca os clipes das armas do fluxo nos jogadores: lê a animação de captura, de fluxo ou de clash
 * que o jogo já tocou, traduz por {@link ArmasFluxo} e toca o resultado pelo {@link FightAnimator}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasFluxoCliente {

	private ArmasFluxoCliente() {
	}

	/** Arquivo de animações das armas do fluxo. */
	public static final ResourceLocation ANIMACOES =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/armas_fluxo.animation.json");

	/** Registra o arquivo de animações no setup do cliente. */
	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Setup {

		private Setup() {
		}

		@SubscribeEvent
		public static void aoSetup(FMLClientSetupEvent event) {
			// The load is queued with enqueueWork, so it runs on the main thread after the
			// parallel setup work and not on a setup worker thread.
			event.enqueueWork(() -> FightAnimator.registerAnimations(ANIMACOES));
		}
	}

	/** Dono das pistas deste módulo no {@link FightAnimator}. */
	public static final Object DONO = new Object();

	/** Prioridade das pistas no {@link FightAnimator}. */
	public static final int PRIORIDADE = 40;

	/** Clipe tocando para um jogador. */
	private static final class Pista {
		Object origem;     // clipe do jogo que originou a pista
		String nome;       // nome do clipe tocado
		float inicio;      // FightClock.now() no início
		float dur;         // duração em ticks
		boolean laco;      // clipe em laço
		boolean soltando;  // pista já sendo solta
	}

	/** entityId → Pista. */
	private static final Map<Integer, Pista> PISTAS = new HashMap<>();

	/** Nome do clipe tocando para a entidade, ou null se não há pista ou ela está sendo solta. */
	public static String clipe(Entity e) {
		// A null entity and an entity without a track both give null.
		Pista p = e == null ? null : PISTAS.get(e.m_19879_());
		return p == null || p.soltando ? null : p.nome;
	}

	/**
	 * A cada quadro de render: atualiza as pistas de todos os jogadores e solta as de entidades que
	 * sumiram do mundo. Sem mundo, solta tudo.
	 */
	@SubscribeEvent
	public static void aoQuadro(TickEvent.RenderTickEvent event) {
		// This runs only in the START phase, so tracks change once per frame before anything is
		// drawn.
		if (event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		ClientLevel nivel = mc.f_91073_;
		if (nivel == null) {
			// With no level, every track is stopped at time 0 and the map is emptied.
			limpar();
			return;
		}
		float agora = FightClock.now();
		List<AbstractClientPlayer> jogadores = nivel.m_6907_();
		for (AbstractClientPlayer p : jogadores) {
			try {
				// Each player is guarded separately, so one failing player does not stop the
				// others from updating.
				atualizar(p, jogadores, agora);
			} catch (RuntimeException | LinkageError falha) {
				// falha ao atualizar: solta a pista na hora
				soltar(p.m_19879_(), agora, true);
			}
		}
		// entidades que sumiram do mundo: solta e remove a pista
		Iterator<Map.Entry<Integer, Pista>> it = PISTAS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Pista> en = it.next();
			// If the id no longer resolves in the level, the track is stopped now. Removing
			// through the iterator avoids a ConcurrentModificationException.
			if (nivel.m_6815_(en.getKey()) == null) {
				FightAnimator.stop(en.getKey(), DONO, agora);
				it.remove();
			}
		}
	}

	/**
	 * Escolhe o clipe de um jogador: primeiro a captura, depois o fluxo, depois o clash. Trocar de
	 * clipe corta o anterior; mesma origem e mesmo clipe não fazem nada.
	 */
	private static void atualizar(Player p, List<AbstractClientPlayer> todos, float agora) {
		Object origem = null;
		String nome = null;
		// This stays 0 when no game clip is found.
		int transicao = 0;
		GrabAnimationClient.Clip g = GrabAnimationClient.clipFor(p);
		if (g != null) {
			origem = g;
			transicao = g.transition();
			String mod = nomeDe(g.animation());
			// clipe com prefixo combat.grab_ é o de quem agarra; sem ele, o de quem é agarrado
			nome = ArmasFluxo.grab(mod, familiaDoGrab(p, mod, todos),
					mod != null && !mod.startsWith("combat.grab_"));
		} else {
			FlowAnimationClient.Clip f = FlowAnimationClient.clipFor(p);
			if (f != null) {
				origem = f;
				transicao = f.transition();
				nome = ArmasFluxo.flow(f.name(), ArmasFluxo.familia(p));
			} else {
				DashClashAnimationClient.Clip c = DashClashAnimationClient.clipFor(p);
				if (c != null) {
					origem = c;
					transicao = c.transition();
					// a trava só toca se o parceiro do clash também tem família
					Player outro = parceiroDoClash(p, todos);
					// With no partner, or a partner without a family, nome is null. Because origem
					// is set, the track is then released at once.
					if (outro == null || ArmasFluxo.familia(outro) == null) {
						nome = null;
					} else {
						nome = ArmasFluxo.trava(c.name(), ArmasFluxo.familia(p));
					}
				}
			}
		}

		Pista pi = PISTAS.get(p.m_19879_());
		if (nome == null) {
			// sem clipe: solta a pista, na hora se ainda há origem
			if (pi != null) {
				// If the game clip still exists but maps to no weapon clip, the track is cut now.
				// If the game clip is gone, a non-looping clip is allowed to finish.
				soltar(p.m_19879_(), agora, origem != null);
			}
			return;
		}
		// origem is compared by identity. A new Clip object with the same name still restarts the
		// track.
		if (pi != null && !pi.soltando && pi.origem == origem && nome.equals(pi.nome)) {
			return;
		}
		ArmasFluxoTempos.Tempo t = ArmasFluxoTempos.de(nome);
		if (pi == null) {
			pi = new Pista();
			PISTAS.put(p.m_19879_(), pi);
		}
		// corta o clipe anterior antes de tocar o novo
		FightAnimator.cut(p.m_19879_(), DONO, agora);
		pi.origem = origem;
		pi.nome = nome;
		pi.inicio = agora;
		pi.dur = t.ticks();
		pi.laco = t.laco();
		pi.soltando = false;
		FightAnimator.play(p.m_19879_(), DONO, PRIORIDADE, agora, FightAnimator.clip(nome, t.laco(), transicao));
	}

	/**
	 * Solta a pista do jogador. Na hora se pedido ou se o clipe é em laço; senão espera o clipe
	 * terminar.
	 */
	private static void soltar(int id, float agora, boolean naHora) {
		Pista pi = PISTAS.get(id);
		// A track that is already being released keeps its first end time.
		if (pi == null || pi.soltando) {
			return;
		}
		pi.soltando = true;
		float fim;
		if (naHora || pi.laco) {
			fim = agora;
		} else {
			// Example: inicio 100, dur 20. If agora is 110, the clip stops at 120. If agora is
			// 130, it stops at 130.
			fim = Math.max(agora, pi.inicio + pi.dur);
		}
		FightAnimator.stop(id, DONO, fim);
	}

	private static void limpar() {
		for (Integer id : PISTAS.keySet()) {
			FightAnimator.stop(id, DONO, 0f);
		}
		PISTAS.clear();
	}

	/** Ao sair do servidor, descarta as pistas e libera o dono no {@link FightAnimator}. */
	@SubscribeEvent
	public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
		// The tracks are dropped without stop calls, because release frees everything owned by
		// DONO.
		PISTAS.clear();
		FightAnimator.release(DONO);
	}

	/** Nome da primeira etapa da animação, ou null se ela é nula ou vazia. */
	static String nomeDe(RawAnimation animacao) {
		if (animacao == null || animacao.getAnimationStages().isEmpty()) {
			return null;
		}
		// Only the first stage's name is used.
		return animacao.getAnimationStages().get(0).animationName();
	}

	/**
	 * Família da captura: a do próprio jogador se o clipe é de quem agarra; senão a do agarrador mais
	 * próximo (distância ao quadrado abaixo de 16).
	 */
	private static String familiaDoGrab(Player agarrador, String mod, List<AbstractClientPlayer> todos) {
		if (mod == null) {
			return null;
		}
		if (mod.startsWith("combat.grab_")) {
			return ArmasFluxo.familia(agarrador);
		}
		Player quem = null;
		// A player counts only if d is strictly below 16. On a tie, the first player found is
		// kept.
		double melhor = 16.0;
		for (AbstractClientPlayer o : todos) {
			if (o == agarrador) {
				continue;
			}
			GrabAnimationClient.Clip c = GrabAnimationClient.clipFor(o);
			String n = c == null ? null : nomeDe(c.animation());
			if (n == null || !n.startsWith("combat.grab_")) {
				continue;
			}
			double d = o.m_20280_(agarrador);
			if (d < melhor) {
				melhor = d;
				quem = o;
			}
		}
		return quem == null ? null : ArmasFluxo.familia(quem);
	}

	/** O parceiro do clash: o outro jogador em clash mais próximo (distância ao quadrado abaixo de 16). */
	private static Player parceiroDoClash(Player eu, List<AbstractClientPlayer> todos) {
		Player quem = null;
		double melhor = 16.0;
		for (AbstractClientPlayer o : todos) {
			// A partner must have its own clash clip. Without one, the trava is never played.
			if (o == eu || DashClashAnimationClient.clipFor(o) == null) {
				continue;
			}
			double d = o.m_20280_(eu);
			if (d < melhor) {
				melhor = d;
				quem = o;
			}
		}
		return quem;
	}
}
