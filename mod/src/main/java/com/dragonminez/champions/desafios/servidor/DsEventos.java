/*
 * Routes Forge server events into the challenge system: the server tick drives DsService and the
 * arena audits, non-player deaths and damage feed active challenges, and attacks by blocked
 * players are cancelled. Damage arrives through two channels, ChampionsDamageCommittedEvent for
 * entities whose health Champions manages and LivingDamageEvent for the rest, so each hit is
 * counted once. Login, logout, command registration and server start and stop are forwarded as
 * well, and the API ready flag is set on start and cleared on stop.
 */
package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.comando.DsComando;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Amarrações de evento dos desafios.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DsEventos {

	private DsEventos() {
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		// Handling only the END phase runs the challenge logic once per server tick.
		if (e.phase != TickEvent.Phase.END || e.getServer() == null) {
			return;
		}
		DsService.tick(e.getServer());
		DsArenas.tickAuditorias(e.getServer());
	}

	/** Morte de entidade não-jogador no servidor, repassada ao service. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void morte(LivingDeathEvent e) {
		LivingEntity v = e.getEntity();
		// Client-side entities and players are skipped, leaving only server-side deaths of
		// non-players.
		if (v == null || v.m_9236_().m_5776_() || v instanceof ServerPlayer) {
			return;
		}
		DsService.morte(v, e.getSource());
	}

	/** Dano efetivamente aplicado pelo Champions, acumulado nos desafios ativos. */
	@SubscribeEvent
	public static void danoExato(ChampionsDamageCommittedEvent e) {
		// Events with no target or no amount are dropped before the amount is read.
		if (e.getTarget() == null || e.getAmount() == null) {
			return;
		}
		DsService.dano(e.getTarget(), e.getAttacker(), e.getAmount().doubleValue());
	}

	/**
	 * Dano vanilla em entidades cuja vida não é gerida pelo Champions (essas já chegam pelo
	 * {@code ChampionsDamageCommittedEvent}). Não toca o fluxo: só lê.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void danoVanilla(LivingDamageEvent e) {
		LivingEntity v = e.getEntity();
		// Entities managed by Champions are skipped here because their damage already arrives
		// through danoExato.
		if (v == null || v.m_9236_().m_5776_() || ChampionsExactHealthService.isManaged(v)) {
			return;
		}
		// The attacker is the source's entity only when it is living; otherwise the damage is
		// recorded with a null attacker.
		LivingEntity a = e.getSource().m_7639_() instanceof LivingEntity le ? le : null;
		DsService.dano(v, a, e.getAmount());
	}

	/** Cancela ataques de jogadores que o service marca como bloqueados. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void ataque(LivingAttackEvent e) {
		if (e.getSource().m_7639_() instanceof ServerPlayer p && DsService.bloqueado(p)) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			DsService.login(p);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) {
			DsService.logout(p);
		}
	}

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent e) {
		DsComando.registrar(e.getDispatcher());
	}

	@SubscribeEvent
	public static void iniciado(ServerStartedEvent e) {
		// The ready flag is set before pending data is loaded; on stop it is cleared before all
		// runs are stopped.
		ChampionsDesafiosApi.definirPronto(true);
		DsPendentes.carregar();
	}

	@SubscribeEvent
	public static void parando(ServerStoppingEvent e) {
		ChampionsDesafiosApi.definirPronto(false);
		DsService.pararTudo();
	}
}
