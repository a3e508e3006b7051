/*
 * Builds the "cosmos" branch of the "dmzchampions" command, gated by m_6761_(2), and turns each
 * subcommand into a call on ChampionsCosmosApi, ChampionsCosmosService or ChampionsCosmosDominion.
 * The read-only branches (list, dominion, info) print what those calls return. The action branches
 * (surface apply, discover, restore) pass the API's boolean to result, which picks the reply and
 * the return value. Handlers return 1 on success and 0 when they reject, and the devland branch
 * can only be used while ChampionsBuildInfo.isDevelopment() is true.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class ChampionsCosmosCommand {
	private ChampionsCosmosCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// ChampionsInstanceCommand registers under the same root name with the same m_6761_(2)
		// gate, so a change to the gate here should be mirrored there. Discover passes the player
		// argument to the API as a plain word, not as a selected entity, and restore passes
		// m_81368_() of the source rather than a player.
		dispatcher.register(Commands.m_82127_("dmzchampions")
			.requires(source -> source.m_6761_(2))
			.then(Commands.m_82127_("cosmos")
				.then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
				.then(Commands.m_82127_("dominion")
					.executes(context -> dominions(context.getSource()))
					.then(Commands.m_82127_("here").executes(context -> dominionHere(context.getSource()))))
				.then(Commands.m_82127_("surface")
					.then(Commands.m_82127_("preview").then(Commands.m_82129_("id", StringArgumentType.word()).executes(context -> {
						// Preview only reports: the service's text is shown unchanged and the
						// command always returns 1, while apply with the same id goes through
						// result and can be rejected.
						String report = ChampionsCosmosService.previewSurfaceMigration(context.getSource().m_81375_(), StringArgumentType.getString(context, "id"));
						context.getSource().m_288197_(() -> Component.m_237113_(report), false);
						return 1;
					})))
					.then(Commands.m_82127_("apply").then(Commands.m_82129_("id", StringArgumentType.word()).executes(context ->
						result(context.getSource(), "surface migration", ChampionsCosmosService.applySurfaceMigration(context.getSource().m_81375_(), StringArgumentType.getString(context, "id"))))))
				)
				.then(Commands.m_82127_("devland")
					.requires(source -> ChampionsBuildInfo.isDevelopment())
					.then(Commands.m_82129_("id", StringArgumentType.greedyString()).executes(context -> {
						// Unlike the other id arguments, devland takes a greedy string, so the id
						// may contain spaces; the service's report is shown prefixed with
						// "devland: ".
						String report = ChampionsCosmosService.devLand(context.getSource().m_81375_(), StringArgumentType.getString(context, "id"));
						context.getSource().m_288197_(() -> Component.m_237113_("devland: " + report), false);
						return 1;
					})))
				.then(Commands.m_82127_("info").then(Commands.m_82129_("id", StringArgumentType.word()).executes(context ->
					info(context.getSource(), StringArgumentType.getString(context, "id")))))
				.then(Commands.m_82127_("discover").then(Commands.m_82129_("player", StringArgumentType.word()).then(Commands.m_82129_("id", StringArgumentType.word()).executes(ctx ->
					result(ctx.getSource(), "discover", ChampionsCosmosApi.discoverByName(StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "id")))))))
				.then(Commands.m_82127_("restore").then(Commands.m_82129_("id", StringArgumentType.word()).executes(ctx ->
					result(ctx.getSource(), "restore", ChampionsCosmosApi.restore(ctx.getSource().m_81368_(), StringArgumentType.getString(ctx, "id")))))))
		);
	}

	private static int list(CommandSourceStack source) {
		// The ids are printed as whatever ChampionsCosmosApi.ids() renders as in string
		// concatenation; no formatting is done here.
		source.m_288197_(() -> Component.m_237113_("Cosmos bodies: " + ChampionsCosmosApi.ids()), false);
		return 1;
	}

	private static int dominions(CommandSourceStack source) {
		Map<String, ChampionsCosmosDominion.Dominion> all = ChampionsCosmosDominion.all();
		// An empty map gets its own message and still counts as success, returning 1.
		if (all.isEmpty()) {
			source.m_288197_(() -> Component.m_237113_("No dominated planets."), false);
			return 1;
		}
		source.m_288197_(() -> Component.m_237113_("Dominated planets: " + all.size()), false);
		for (ChampionsCosmosDominion.Dominion d : all.values()) {
			// A contested dominion shows CONTESTED in place of its label, and each one becomes a
			// line such as "<planet name> (<bodyId>) - CONTESTED - shield OFF".
			String owner = d.contested() ? "CONTESTED" : d.label();
			String line = ChampionsCosmosApi.planetName(d.bodyId()) + " (" + d.bodyId() + ") - " + owner + " - shield " + (d.shield() ? "ON" : "OFF");
			source.m_288197_(() -> Component.m_237113_(line), false);
		}
		return 1;
	}

	private static int dominionHere(CommandSourceStack source) throws CommandSyntaxException {
		// The planet lookup is keyed by the player's profile name
		String id = ChampionsCosmosApi.dominablePlanetAt(source.m_81375_().m_36316_().getName());
		// A blank id is how the API answers that the player stands on no dominable planet; it is
		// reported as an error and returns 0.
		if (id.isBlank()) {
			source.m_81352_(Component.m_237113_("You are not on a dominable planet."));
			return 0;
		}
		String tag = ChampionsCosmosApi.dominionTag(id);
		String clan = ChampionsCosmosApi.dominionClan(id);
		// A blank clan gives "free", the literal clan "contested" gives "CONTESTED", and anything
		// else joins tag and clan, e.g. tag "RR" with clan "Ribbon" gives "[RR] Ribbon".
		String owner = clan.isBlank() ? "free" : (clan.equals("contested") ? "CONTESTED" : "[" + tag + "] " + clan);
		source.m_288197_(() -> Component.m_237113_(ChampionsCosmosApi.planetName(id) + " (" + id + ") owner=" + owner
			+ " shield=" + (ChampionsCosmosApi.dominionShield(id) ? "ON" : "OFF") + " state=" + ChampionsCosmosApi.state(id)), false);
		return 1;
	}

	private static int info(CommandSourceStack source, String id) {
		// The existence check comes first, so the type, dimension, surface and requirement getters
		// are only queried for known bodies.
		if (!ChampionsCosmosApi.exists(id)) {
			source.m_81352_(Component.m_237113_("Unknown cosmos body: " + id));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_(id + " type=" + ChampionsCosmosApi.type(id) + " dimension=" + ChampionsCosmosApi.dimension(id)
			+ " surface=" + ChampionsCosmosApi.surface(id) + " requirement=" + ChampionsCosmosApi.requirement(id)), false);
		return 1;
	}

	/**
	 * Shared reply for the boolean API calls: false sends an error naming the action and returns
	 * 0. True sends the completion message with m_288197_'s second argument set to true, unlike
	 * the informational replies, and returns 1.
	 */
	private static int result(CommandSourceStack source, String action, boolean success) {
		if (!success) {
			source.m_81352_(Component.m_237113_("Cosmos command rejected: " + action));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Cosmos command completed: " + action), true);
		return 1;
	}
}
