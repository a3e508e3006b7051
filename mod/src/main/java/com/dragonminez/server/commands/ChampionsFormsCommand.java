/*
 * Lets a holder of DMZPermissions.ADMIN open the forms editor by sending the server's forms
 * catalog to their client as a series of packets. Sources that m_81375_() cannot resolve are
 * refused with a players-only message, and a catalog that cannot be built ends the command with an
 * error before the confirmation.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.network.ChampionsFormsCatalogS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsFormsCommand {

	private ChampionsFormsCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("dmzforms")
			.requires(source -> DMZPermissions.hasPermission(source, DMZPermissions.ADMIN))
			.then(Commands.m_82127_("editor")
				.executes(context -> open(context.getSource()))));
	}

	private static int open(CommandSourceStack source) {
		ServerPlayer player;
		try {
			// Any exception here, not only the checked one, becomes the players-only error and a
			// return of 0.
			player = source.m_81375_();
		} catch (Exception ignored) {
			source.m_81352_(Component.m_237113_("The forms editor is available to players only."));
			return 0;
		}
		try {
			// fromRegistryChunks(true) yields the catalog as packets, each sent separately to the
			// same player. An IllegalArgumentException from building or sending them aborts with
			// its message and returns 0, so the confirmation only follows a full send.
			for (ChampionsFormsCatalogS2C packet : ChampionsFormsCatalogS2C.fromRegistryChunks(true)) {
				NetworkHandler.sendToPlayer(packet, player);
			}
		} catch (IllegalArgumentException exception) {
			source.m_81352_(Component.m_237113_("Could not build the forms catalog: " + exception.getMessage()));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Opening the server forms editor..."), false);
		return 1;
	}
}
