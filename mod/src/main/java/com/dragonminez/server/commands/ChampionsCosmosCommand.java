/*
 * Registers a command tree under "dmzchampions cosmos" and hands each leaf to a static handler or
 * an inline lambda. The handlers call ChampionsCosmosApi or ChampionsCosmosService, then turn what
 * comes back into feedback lines. Handlers return 1 when they report normally and 0 when they
 * reject input. Actions that return a boolean go through result(), and the cell unstick and
 * confirm leaves share unstick() through a flag.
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
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCosmosCommand {
	private ChampionsCosmosCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The single requires check sits on the root, so every subcommand below inherits it. Each
		// greedyString "id" takes the rest of the input, so it is always the last argument;
		// discover reads the word-typed player before it.
		dispatcher.register(Commands.m_82127_("dmzchampions").requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("cosmos")
						.then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
						.then(Commands.m_82127_("dominion")
								.executes(ctx -> dominions(ctx.getSource()))
								.then(Commands.m_82127_("here").executes(ctx -> dominionHere(ctx.getSource()))))
						.then(Commands.m_82127_("surface")
								.then(Commands.m_82127_("preview").then(Commands.m_82129_("id", StringArgumentType.greedyString())
										.executes(ctx -> {
											// The service's preview text is shown as is, and the
											// command returns 1 whatever that text says.
											String preview = ChampionsCosmosService.previewSurfaceMigration(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"));
											ctx.getSource().m_288197_(() -> Component.m_237113_(preview), false);
											return 1;
										})))
								.then(Commands.m_82127_("apply").then(Commands.m_82129_("id", StringArgumentType.greedyString())
										.executes(ctx -> result(ctx.getSource(), "surface migration",
												ChampionsCosmosService.applySurfaceMigration(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id")))))))
						.then(Commands.m_82127_("devland").requires(source -> ChampionsBuildInfo.isDevelopment())
								.then(Commands.m_82129_("id", StringArgumentType.greedyString()).executes(ctx -> {
									// This branch only registers as usable when
									// ChampionsBuildInfo.isDevelopment() passes its requires
									// check. The status is shown with a "devland: " prefix, and
									// the command returns 1 regardless.
									String status = ChampionsCosmosService.devLand(ctx.getSource().m_81375_(), StringArgumentType.getString(ctx, "id"));
									ctx.getSource().m_288197_(() -> Component.m_237113_("devland: " + status), false);
									return 1;
								})))
						.then(Commands.m_82127_("info").then(Commands.m_82129_("id", StringArgumentType.greedyString())
								.executes(ctx -> info(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
						.then(Commands.m_82127_("cell")
								.then(Commands.m_82127_("status").then(Commands.m_82129_("id", StringArgumentType.greedyString())
										.executes(ctx -> cellStatus(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
								.then(Commands.m_82127_("unstick").then(Commands.m_82129_("id", StringArgumentType.greedyString())
										.executes(ctx -> unstick(ctx.getSource(), StringArgumentType.getString(ctx, "id"), false))))
								.then(Commands.m_82127_("confirm").then(Commands.m_82129_("id", StringArgumentType.greedyString())
										.executes(ctx -> unstick(ctx.getSource(), StringArgumentType.getString(ctx, "id"), true)))))
						.then(Commands.m_82127_("discover").then(Commands.m_82129_("player", StringArgumentType.word())
								.then(Commands.m_82129_("id", StringArgumentType.greedyString()).executes(ctx -> result(ctx.getSource(), "discover",
										ChampionsCosmosApi.discoverByName(StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "id")))))))
						.then(Commands.m_82127_("restore").then(Commands.m_82129_("id", StringArgumentType.greedyString())
								.executes(ctx -> result(ctx.getSource(), "restore", ChampionsCosmosApi.restore(ctx.getSource().m_81368_(), StringArgumentType.getString(ctx, "id"))))))));
	}

	/**
	 * All ids are printed on one line, using the string form of whatever ids() returns.
	 */
	private static int list(CommandSourceStack source) {
		source.m_288197_(() -> Component.m_237113_("Cosmos bodies: " + ChampionsCosmosApi.ids()), false);
		return 1;
	}

	/**
	 * Prints a count header, then one line per entry in all().
	 */
	private static int dominions(CommandSourceStack source) {
		Map<String, ChampionsCosmosDominion.Dominion> all = ChampionsCosmosDominion.all();
		// An empty map is not an error here: the command shows a message and still returns 1.
		if (all.isEmpty()) {
			source.m_288197_(() -> Component.m_237113_("No dominated planets."), false);
			return 1;
		}
		source.m_288197_(() -> Component.m_237113_("Dominated planets: "+ all.size()), false);
		for (ChampionsCosmosDominion.Dominion dominion : all.values()) {
			// The contested flag overrides the stored label as the owner text.
			String owner = dominion.contested() ? "CONTESTED" : dominion.label();
			String line = ChampionsCosmosApi.planetName(dominion.bodyId()) + " (" + dominion.bodyId() + ") - " + owner + " - shield " + (dominion.shield() ? "ON" : "OFF");
			source.m_288197_(() -> Component.m_237113_(line), false);
		}
		return 1;
	}

	private static int dominionHere(CommandSourceStack source) throws CommandSyntaxException {
		String id = ChampionsCosmosApi.dominablePlanetAt(source.m_81375_().m_36316_().getName());
		// A blank id from dominablePlanetAt is taken to mean the player is not on a dominable
		// planet, and the command returns 0.
		if (id.isBlank()) {
			source.m_81352_(Component.m_237113_("You are not on a dominable planet."));
			return 0;
		}
		String tag = ChampionsCosmosApi.dominionTag(id);
		String clan = ChampionsCosmosApi.dominionClan(id);
		// Owner text is chosen in order. A blank clan gives "free", and the clan "contested" gives
		// "CONTESTED". Any other clan is shown with its tag, so tag "ABC" with clan "Red" gives
		// "[ABC] Red".
		String owner = clan.isBlank() ? "free" : clan.equals("contested") ? "CONTESTED" : "[" + tag + "] " + clan;
		source.m_288197_(() -> Component.m_237113_(ChampionsCosmosApi.planetName(id) + " (" + id + ") owner=" + owner + " shield=" + (ChampionsCosmosApi.dominionShield(id) ? "ON" : "OFF") + " state=" + ChampionsCosmosApi.state(id)), false);
		return 1;
	}

	private static int info(CommandSourceStack source, String id) {
		// Unknown ids are rejected before any of the per-field lookups below run.
		if (!ChampionsCosmosApi.exists(id)) {
			source.m_81352_(Component.m_237113_("Unknown cosmos body: " + id));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_(id + " type=" + ChampionsCosmosApi.type(id) + " dimension=" + ChampionsCosmosApi.dimension(id)
				+ " surface=" + ChampionsCosmosApi.surface(id) + " requirement=" + ChampionsCosmosApi.requirement(id)), false);
		return 1;
	}

	/**
	 * Maps a boolean outcome to either an error message with return 0 or a completion message with
	 * return 1.
	 */
	private static int result(CommandSourceStack source, String action, boolean success) {
		if (!success) {
			source.m_81352_(Component.m_237113_("Cosmos command rejected: " + action));
			return 0;
		}
		// Success passes true as the second argument, unlike every other feedback call in this
		// class except a confirmed unstick.
		source.m_288197_(() -> Component.m_237113_("Cosmos command completed: " + action), true);
		return 1;
	}

	/** Prints the status lines reported for the given cell. */
	private static int cellStatus(CommandSourceStack source, String id) {
		// The player is passed to the service unchanged; unstick() shows that this value may be
		// null.
		ServerPlayer player = source.m_230896_();
		for (String line : ChampionsCosmosService.cellStatus(source.m_81377_(), player, id)) {
			source.m_288197_(() -> Component.m_237113_(line), false);
		}
		return 1;
	}

	/**
	 * Previews the unstick plan for a cell or, when confirmed, applies it.
	 */
	private static int unstick(CommandSourceStack source, String id, boolean confirm) {
		ServerPlayer player = source.m_230896_();
		// With no player the actor is recorded as "console"; otherwise it is the string form of
		// the player's m_20148_() value.
		String actor = player == null ? "console" : player.m_20148_().toString();
		// The flag picks between apply and preview; both get the same server, player, actor and
		// id.
		String message = confirm
				? ChampionsCosmosService.applyUnstick(source.m_81377_(), player, actor, id)
				: ChampionsCosmosService.previewUnstick(source.m_81377_(), player, actor, id);
		// The message is sent with the confirm flag as the second argument, so only applied
		// results use true.
		source.m_288197_(() -> Component.m_237113_(message), confirm);
		// The follow-up hint appears only for previews whose message starts with the given prefix.
		// It echoes the confirm command for the same id.
		if (!confirm && message.startsWith("PR\u00c9VIA")) {
			source.m_288197_(() -> Component.m_237113_("Para aplicar: /dmzchampions cosmos cell confirm " + id), false);
		}
		return 1;
	}
}
