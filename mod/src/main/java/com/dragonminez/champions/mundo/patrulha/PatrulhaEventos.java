/*
 * Connects Forge server events to the patrol service, with the ready flag gating every handler.
 * pronta becomes true only after PatrulhaServico.iniciar returns without throwing, and it is
 * cleared on stop. Entities tagged "dmz_patrulha" in their persistent data are screened on join,
 * reported on death and measured on damage through PatrulhaDiretor. Damage arrives as a fraction
 * of maximum health by one of two paths, and exato() decides which one reports so the same hit is
 * not counted twice.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.RelogioReal;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ponte entre os eventos do forge e o servico da Patrulha; cada handler confere se o servico ta no ar
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PatrulhaEventos {
	/**
	 * Throttles the per-tick handler to one call every 1000 ms of wall time.
	 */
	private static final RelogioReal RELOGIO = new RelogioReal(1000L);
	private static boolean pronta;

	private PatrulhaEventos() {}

	@SubscribeEvent
	public static void iniciado(ServerStartedEvent e) {
		// If iniciar throws, pronta stays false and every other handler remains inert.
		try { PatrulhaServico.iniciar(e.getServer()); pronta = true; }
		catch (RuntimeException ex) { MundoServico.LOG.error("[Patrulha] falhou ao carregar", ex); }
	}

	@SubscribeEvent
	public static void parando(ServerStoppingEvent e) {
		// pronta is cleared even when parar throws, so nothing runs against a half-stopped
		// service.
		if (!pronta) return;
		try { PatrulhaServico.parar(e.getServer()); }
		catch (RuntimeException ex) { MundoServico.LOG.error("[Patrulha] falhou ao parar", ex); }
		pronta = false;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		// Only the END phase proceeds, which keeps it to one check per server tick.
		if (e.phase != TickEvent.Phase.END || !pronta) return;
		// roda uma vez por segundo de tempo real, nao por contagem de ticks
		if (!RELOGIO.passou(System.currentTimeMillis())) return;
		try { PatrulhaServico.segundo(e.getServer()); }
		catch (RuntimeException ex) { MundoServico.LOG.error("[Patrulha] tick falhou", ex); }
	}

	@SubscribeEvent
	public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
		if (pronta && e.getEntity() instanceof ServerPlayer p) PatrulhaServico.entrou(p);
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
		if (pronta && e.getEntity() instanceof ServerPlayer p) PatrulhaServico.saiu(p);
	}

	// entidade marcada da patrulha so entra no mundo se o diretor aceitar
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void entidade(EntityJoinLevelEvent e) {
		if (e.getLevel().m_5776_()) return;
		Entity x = e.getEntity();
		if (!x.getPersistentData().m_128441_("dmz_patrulha")) return;
		// Tagged entities are cancelled whenever the service is not ready or the director refuses
		// them; untagged ones already returned above.
		if (!pronta || !PatrulhaDiretor.aceitarEntrada(x)) e.setCanceled(true);
	}

	// morte de entidade marcada vai pro diretor, com o jogador responsavel quando houver
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void morte(LivingDeathEvent e) {
		if (!pronta || e.isCanceled() || e.getEntity().m_9236_().m_5776_()) return;
		LivingEntity v = e.getEntity();
		// Requires both the tag and the "patrulha" switch in MundoConfig.
		if (!v.getPersistentData().m_128441_("dmz_patrulha") || !MundoConfig.ligado("patrulha")) return;
		// Projectile kills are credited to their owner through jogador. Failing that, the victim's
		// m_21232_() is used if it is a ServerPlayer; otherwise null is passed to the director.
		ServerPlayer killer = jogador(e.getSource().m_7639_());
		if (killer == null && v.m_21232_() instanceof ServerPlayer k) killer = k;
		PatrulhaDiretor.morreu(v.m_20194_(), v, killer, System.currentTimeMillis());
	}

	// dano em entidade marcada, como fracao da vida maxima
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void dano(LivingHurtEvent e) {
		if (!pronta || e.isCanceled() || e.getEntity().m_9236_().m_5776_()) return;
		if (!e.getEntity().getPersistentData().m_128441_("dmz_patrulha")) return;
		// em modo exato quem mede e o danoExato
		if (exato()) return;
		ServerPlayer p = jogador(e.getSource().m_7639_());
		// Amount is capped at m_21223_() and divided by m_21233_() floored at 1: a 30 hit with 20
		// and 100 gives 0.2, and a divisor of 0.5 is raised to 1.
		if (p != null) PatrulhaDiretor.dano(e.getEntity(), p,
				Math.min(e.getAmount(), e.getEntity().m_21223_()) / Math.max(1F, e.getEntity().m_21233_()),
				System.currentTimeMillis());
	}

	// modo exato: a fracao e calculada sobre o maximo exato
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void danoExato(ChampionsDamageCommittedEvent e) {
		if (!pronta || e.getTarget() == null || e.getTarget().m_9236_().m_5776_()
				|| e.getAmount() == null) return;
		if (!e.getTarget().getPersistentData().m_128441_("dmz_patrulha") || !exato()) return;
		ServerPlayer p = jogador(e.getAttacker());
		if (p == null) return;
		BigDecimal max = ChampionsExactHealthService.maximum(e.getTarget());
		// A missing or non-positive maximum is skipped, since BigDecimal division by zero throws.
		if (max == null || max.signum() <= 0) return;
		// DECIMAL64 keeps 16 significant digits: 250 against a maximum of 1000 gives 0.25. This
		// path does not cap the amount the way dano does.
		PatrulhaDiretor.dano(e.getTarget(), p,
				e.getAmount().divide(max, MathContext.DECIMAL64).doubleValue(),
				System.currentTimeMillis());
	}

	/**
	 * Any RuntimeException or LinkageError counts as non-exact mode, which leaves the vanilla hurt
	 * path doing the measuring.
	 */
	private static boolean exato() {
		try {
			return ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT;
		} catch (RuntimeException | LinkageError ignored) { return false; }
	}

	/**
	 * Direct players are returned as they are, projectiles resolve to their ServerPlayer owner,
	 * and anything else gives null.
	 */
	private static ServerPlayer jogador(Entity e) {
		if (e instanceof ServerPlayer p) return p;
		if (e instanceof Projectile pr && pr.m_19749_() instanceof ServerPlayer dono) return dono;
		return null;
	}
}
