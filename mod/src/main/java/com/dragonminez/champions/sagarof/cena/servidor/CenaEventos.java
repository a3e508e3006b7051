/*
 * Forge hooks that drive CenaServico, which holds all scene state while this class only routes
 * events to it. On the mod bus, common setup installs the service on the main-thread work queue.
 * On the game bus, server start loads the config and builds scenes in the background, the END
 * phase of each server tick advances the service, and logout, dimension change and death end a
 * player's scene. The remaining handlers run at HIGHEST priority to freeze scenes. They cancel
 * actions by a player in a scene, and damage, knockback, fall and targeting aimed at an entity the
 * service reports as protected.
 */
package com.dragonminez.champions.sagarof.cena.servidor;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.sagarof.cena.RegistroCenas;
import com.dragonminez.champions.sagarof.cena.logica.CenasRof;
import com.dragonminez.common.events.DMZEvent;
import com.mojang.logging.LogUtils;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Os ganchos de Forge das cenas: subida e descida do servidor, o passo de cada tick, o fim da cena
 * de quem sai, muda de dimensao ou morre, e o congelamento de quem esta numa cena.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CenaEventos {

	private CenaEventos() {}

	/**
	 * FMLCommonSetupEvent is posted on the mod bus, so it needs this nested subscriber rather than
	 * the outer class, which listens on the game bus.
	 */
	@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Subida {

		private Subida() {}

		@SubscribeEvent
		public static void preparar(FMLCommonSetupEvent evento) {
			// enqueueWork runs the install on the main thread after parallel setup. A failure is
			// logged and the missions carry on without scenes.
			evento.enqueueWork(() -> {
				try { CenaServico.instalar(); }
				catch (RuntimeException | LinkageError e) {
					LogUtils.getLogger().error("[sf9 cenas] as cenas da saga ficam de fora (as missoes seguem sem elas)", e);
				}
			});
		}
	}

	/**
	 * Sobe a config. Com as cenas ligadas, monta todas em segundo plano para avisar logo de quem nao monta.
	 */
	@SubscribeEvent
	public static void subiu(ServerAboutToStartEvent e) {
		// carregar returns an empty string on success. On any error the earlier values stay active
		// and the warning below names the file.
		String r = CenasRofConfig.carregar();
		if (!r.isEmpty()) LogUtils.getLogger().warn("[sf9 cenas] {}: {} (fica a config anterior)", CenasRofConfig.ARQUIVO, r);
		// The warm-up runs only when scenes are switched on in the JVM and in the config.
		if (CenasRofConfig.ativa(""))
			Util.m_183991_().execute(CenaEventos::aquecer);
	}

	private static void aquecer() {
		try {
			// Building every scene up front forces each one to assemble now, so a broken scene
			// shows in the log at startup instead of when a player reaches it.
			for (String id : CenasRof.ids()) {
				if (CenasRof.de(id) == null)
					LogUtils.getLogger().warn("[sf9 cenas] {} nao monta (a missao segue sem ela): {}",
						id, CenasRof.motivo(id));
			}
		} catch (RuntimeException | LinkageError err) {
			LogUtils.getLogger().error("[sf9 cenas] aquecer", err);
		}
	}

	@SubscribeEvent
	public static void desceu(ServerStoppingEvent e) {
		CenaServico.EU.descer();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent e) {
		// Server tick events fire in both START and END phases. Filtering to END runs passo once
		// per tick, after the world update.
		if (e.phase != TickEvent.Phase.END) return;
		try { CenaServico.EU.passo(e.getServer()); }
		catch (RuntimeException | LinkageError err) { LogUtils.getLogger().error("[sf9 cenas] passo", err); }
	}

	@SubscribeEvent
	public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) CenaServico.EU.saiu(p);
	}

	@SubscribeEvent
	public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) CenaServico.EU.fim(p, RegistroCenas.Motivo.DIMENSAO);
	}

	/**
	 * LOWEST priority runs after every other death listener. A death they cancel does not reach
	 * this handler by default, so the scene then keeps going.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void morreu(LivingDeathEvent e) {
		if (e.getEntity() instanceof ServerPlayer p) CenaServico.EU.fim(p, RegistroCenas.Motivo.MORREU);
	}

	@SubscribeEvent
	public static void passouAVer(PlayerEvent.StartTracking e) {
		// Passes to CenaServico each entity a player starts tracking.
		if (e.getEntity() instanceof ServerPlayer p) CenaServico.passouAVer(p, e.getTarget());
	}

	@SubscribeEvent
	public static void comandos(RegisterCommandsEvent e) {
		CenaComando.registrar(e.getDispatcher());
	}

	// ---- congela ---------------------------------------------------------------------------------

	private static boolean naCena(Entity e) {
		// A null or non-player entity is never "in a scene", so damage without an attacking entity
		// fails this half of the test.
		return e instanceof ServerPlayer p && CenaServico.emCena(p);
	}

	/** Cancela o evento quando pedido, se ele for cancelavel. */
	private static void corta(Event e, boolean cortar) {
		// Calling setCanceled on an event that is not cancelable throws, hence the isCancelable
		// check.
		if (cortar && e.isCancelable()) e.setCanceled(true);
	}

	/** Alguns tipos de dano passam sempre; o resto e cortado para quem esta protegido ou vem de quem esta em cena. */
	private static void dano(Event e, DamageSource fonte, LivingEntity alvo) {
		// These three exemptions skip both tests below, so that damage lands even on a protected
		// target or from a player in a scene.
		if (fonte.m_276093_(DamageTypes.f_268724_)
			|| fonte.m_276093_(DamageTypes.f_286979_)
			|| fonte.m_269533_(DamageTypeTags.f_268738_)) return;
		// Damage is cut when either side matches. For example, a player in a scene hitting a mob
		// is cut even though the mob is not protected.
		corta(e, CenaServico.protegido(alvo) || naCena(fonte.m_7639_()));
	}

	/**
	 * The same test runs at each of the three damage stages, attack, hurt and damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void ataque(LivingAttackEvent e) {
		dano(e, e.getSource(), e.getEntity());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fere(LivingHurtEvent e) { dano(e, e.getSource(), e.getEntity()); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fereMesmo(LivingDamageEvent e) {
		dano(e, e.getSource(), e.getEntity());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void exato(ChampionsExactDamageEvent e) {
		corta(e, CenaServico.protegido(e.target()) || naCena(e.attacker()));
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void empurrao(LivingKnockBackEvent e) { corta(e, CenaServico.protegido(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void queda(LivingFallEvent e) { corta(e, CenaServico.protegido(e.getEntity())); }

	/**
	 * Cancels a mob's choice of a protected entity as its new target.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void alvo(LivingChangeTargetEvent e) { corta(e, CenaServico.protegido(e.getNewTarget())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bate(AttackEntityEvent e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void quebra(BlockEvent.BreakEvent e) { corta(e, naCena(e.getPlayer())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void poe(BlockEvent.EntityPlaceEvent e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usa(PlayerInteractEvent.RightClickItem e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usaBloco(PlayerInteractEvent.RightClickBlock e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void bateBloco(PlayerInteractEvent.LeftClickBlock e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usaEnte(PlayerInteractEvent.EntityInteract e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void usaEnteAqui(PlayerInteractEvent.EntityInteractSpecific e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void comeca(LivingEntityUseItemEvent.Start e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void perola(EntityTeleportEvent.EnderPearl e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void fruta(EntityTeleportEvent.ChorusFruit e) { corta(e, naCena(e.getEntity())); }

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void pega(EntityItemPickupEvent e) {
		corta(e, naCena(e.getEntity()));
	}

	/**
	 * Only mounting is blocked. Dismounting, where isMounting is false, still passes, so a player
	 * in a scene can get off.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void monta(EntityMountEvent e) { corta(e, e.isMounting() && naCena(e.getEntityMounting())); }

	/**
	 * Largar, em cena, cancela o drop e devolve o item ao inventario.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void larga(ItemTossEvent e) {
		// Not routed through corta, because the item must also be handed back. Canceling keeps the
		// item entity out of the world, and the stack has already left the inventory, so it is
		// added back here.
		if (e.getPlayer() instanceof ServerPlayer p && CenaServico.emCena(p)) {
			e.setCanceled(true);
			p.m_150109_().m_150079_(e.getEntity().m_32055_());
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void funde(DMZEvent.FusionEvent e) { corta(e, naCena(e.getInitiator()) || naCena(e.getTarget())); }
}
