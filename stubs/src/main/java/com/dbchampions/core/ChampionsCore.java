// Replacement for the core mod's API: the core mod itself, so the loader reports "championscore" present.
package com.dbchampions.core;

import com.dbchampions.core.api.ChampionsDeathApi;
import com.dbchampions.core.api.ChampionsDuelApi;
import com.dbchampions.core.api.ChampionsProtectionApi;
import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.cosmetics.server.CosmeticsForge;
import com.dbchampions.core.server.BossesPonte;
import com.dbchampions.core.server.CoreSaves;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.dragon.DragonCycleService;
import com.dbchampions.core.server.soul.SoulService;
import com.dbchampions.core.server.soul.expedicao.ExpedicaoServico;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the core's blocks (the dragon altars), the death listener and the
 * protection of base core areas (a stranger's block is not placed or broken there). What the core
 * keeps is loaded when a server is about to start and saved when it has stopped. When a server
 * starts, it runs the cosmetics provider callbacks the mod handed over and hands the game's boss
 * engine its callback; each server tick moves the dragon cycles; a duel ends when a duellist dies
 * or leaves.
 */
@Mod("championscore")
public class ChampionsCore {
	public ChampionsCore() {
		CoreBlocks.register(FMLJavaModLoadingContext.get().getModEventBus());
		CoreSaves.register("ledger", ChampionsResourceBridgeApi.store());
		CoreSaves.register("clans", ClanService.INSTANCE.store());
		CoreSaves.register("basecores", BaseCoreService.INSTANCE.store());
		CoreSaves.register("souls", SoulService.INSTANCE.store());
		CoreSaves.register("expeditions", ExpedicaoServico.INSTANCE.store());
		CoreSaves.register("dragons", DragonCycleService.INSTANCE.store());
		CoreSaves.register("rosters", com.dbchampions.core.server.character.CharacterRosterService.store());
		CoreSaves.register("combattags", com.dbchampions.core.api.ChampionsCombatTagApi.store());
		CoreSaves.register("cosmetics", com.dbchampions.core.cosmetics.server.CosmeticService.INSTANCE.store());
		ChampionsDeathApi.listen();
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerAboutToStartEvent.class,
				e -> {
					DragonCycleService.INSTANCE.reload();
					SoulService.INSTANCE.recarregar();
					ExpedicaoServico.recarregar();
					com.dbchampions.core.api.model.alma.AlmaRegras.carregar();
					CoreSaves.loadAll();
				});
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class,
				e -> CoreSaves.saveAll());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStartingEvent.class,
				e -> CosmeticsForge.start());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStartedEvent.class,
				e -> BossesPonte.configurar());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class, e -> {
			if (e.phase == TickEvent.Phase.END) DragonCycleService.INSTANCE.tick(e.getServer());
		});
		MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, e -> {
			if (e.getEntity() instanceof Player p && !ChampionsProtectionApi.canPlace(p, e.getPos())) e.setCanceled(true);
		});
		MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, BlockEvent.BreakEvent.class, e -> {
			if (e.getPlayer() != null && !ChampionsProtectionApi.canBreak(e.getPlayer(), e.getPos())) e.setCanceled(true);
		});
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, e -> {
			if (e.getEntity() instanceof ServerPlayer p) ChampionsDuelApi.end(p.m_20149_());
		});
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, e -> {
			if (e.getEntity() instanceof ServerPlayer p) ChampionsDuelApi.end(p.m_20149_());
		});
	}
}
