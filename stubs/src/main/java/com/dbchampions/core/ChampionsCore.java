// Replacement for the core mod's API: the core mod itself, so the loader reports "championscore" present.
package com.dbchampions.core;

import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.cosmetics.server.CosmeticsForge;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the core's blocks (the dragon altars) and, when a server starts, runs the cosmetics
 * provider callbacks the mod handed over while it was about to start.
 */
@Mod("championscore")
public class ChampionsCore {
	public ChampionsCore() {
		CoreBlocks.register(FMLJavaModLoadingContext.get().getModEventBus());
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStartingEvent.class,
				e -> CosmeticsForge.start());
	}
}
