package com.dragonminez.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the mod's commands of this package with the server's dispatcher as it starts. The
 * commands that subscribe to the event themselves (ChampionsCombatDevCommand) are not repeated
 * here. ChampionsInstanceCommand and ChampionsCosmosCommand both add under "dmzchampions", which
 * the dispatcher merges into one literal.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DMZCommands {
	private DMZCommands() {}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		TechCommand.register(dispatcher);
		AdminCapsuleCommand.register(dispatcher);
		ChampionsFormsCommand.register(dispatcher);
		ChampionsCombatCommand.register(dispatcher);
		ChampionsInstanceCommand.register(dispatcher);
		ChampionsCosmosCommand.register(dispatcher);
		MemoryDiagnosticsCommand.register(dispatcher);
	}
}
