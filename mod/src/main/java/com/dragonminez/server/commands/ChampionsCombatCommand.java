/*
 * Defines the dmzcombat command tree, whose handlers hand off to cinematic, duel, prestige and
 * combat APIs and turn each boolean answer into a 1 or 0 result plus a feedback line. Unlike the
 * dev command class, register here takes the dispatcher as a parameter and has no event
 * subscription of its own. status and clear are available on any build, while the other branches
 * also check isDevelopment. duelPreview assembles a JSON spec in memory and passes it as a single
 * string, and duel cancel later takes a match key as a plain word.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.api.combat.ChampionsCombatApi;
import com.dragonminez.champions.api.duel.ChampionsDuelCinematicApi;
import com.dragonminez.champions.api.prestige.ChampionsPrestigeApi;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEngine;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Operator combat commands: status and clear, plus development-only previews and lag simulation. */
public final class ChampionsCombatCommand {
	private ChampionsCombatCommand() {}

	/**
	 * target is an int taken from the selected entity, not the entity itself. A false answer
	 * covers every rejection reason, so the message lists them all.
	 */
	private static int preview(CommandSourceStack source, int target, String technique)
			throws CommandSyntaxException {
		boolean ok = ChampionsCinematicService.debugPreview(source.m_81375_(),
				target, technique);
		source.m_288197_(() -> Component.m_237113_(ok
				? "Ultimate preview: no Ki/stock cost or damage."
				: "Preview rejected: technique, target, space or combat state invalid."), false);
		return ok ? 1 : 0;
	}

	/**
	 * Builds a one-clan spec whose only member is the caller. The boss block comes from the chosen
	 * entity's id, name and position, and the clan block comes from the caller's position.
	 */
	private static int duelPreview(CommandSourceStack source, Entity boss,
								   boolean markedTile) throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		JsonObject spec = new JsonObject();
		// The match key contains only letters, digits and hyphens, so it can be typed as the
		// single-word match argument of duel cancel.
		spec.addProperty("match", "dev-duel-" + player.m_20194_().m_129921_());
		spec.addProperty("instance", "");
		spec.addProperty("dimension", player.m_9236_().m_46472_().m_135782_().toString());
		spec.addProperty("arena", "pvp_1");
		JsonObject bossSpec = new JsonObject();
		bossSpec.addProperty("uuid", boss.m_20148_().toString());
		bossSpec.addProperty("name", boss.m_7755_().getString());
		bossSpec.addProperty("x", boss.m_20185_());
		bossSpec.addProperty("y", boss.m_20186_());
		bossSpec.addProperty("z", boss.m_20189_());
		spec.add("boss", bossSpec);
		JsonObject clan = new JsonObject();
		clan.addProperty("slot", 1);
		clan.addProperty("name", "Teste");
		clan.addProperty("tag", "DEV");
		clan.addProperty("x", player.m_20185_());
		clan.addProperty("y", player.m_20186_());
		clan.addProperty("z", player.m_20189_());
		JsonArray members = new JsonArray();
		members.add(player.m_20149_());
		clan.add("members", members);
		// With marcado the clan gets a spots array holding one entry at index 0. Without it, the
		// spots key is absent altogether.
		if (markedTile) {
			// Spot 4 blocks to the side of the player, perpendicular to the horizontal line toward the boss
			Vec3 toBoss = boss.m_20182_().m_82546_(player.m_20182_()).m_82542_(1D, 0D, 1D).m_82541_();
			JsonObject spot = new JsonObject();
			spot.addProperty("i", 0);
			spot.addProperty("x", player.m_20185_() - toBoss.f_82481_ * 4D);
			spot.addProperty("y", player.m_20186_());
			spot.addProperty("z", player.m_20189_() + toBoss.f_82479_ * 4D);
			JsonArray spots = new JsonArray();
			spots.add(spot);
			clan.add("spots", spots);
		}
		JsonArray clans = new JsonArray();
		clans.add(clan);
		spec.add("clans", clans);
		// spec.toString() yields the JSON text that opening parses, and its boolean picks the
		// feedback line.
		boolean ok = ChampionsDuelCinematicApi.opening(spec.toString());
		source.m_288197_(() -> Component.m_237113_(ok
				? "Duel opening preview." : "Duel opening rejected."), false);
		return ok ? 1 : 0;
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Each development branch repeats the root's m_6761_(2) predicate and adds isDevelopment,
		// so only status and clear remain on other builds. Running ultimate preview without a
		// technique uses teleport_kamehameha.
		dispatcher.register(Commands.m_82127_("dmzcombat")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("ultimate")
						.requires(source -> source.m_6761_(2) && ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82127_("preview")
								.then(Commands.m_82129_("target", EntityArgument.m_91449_())
										.executes(ctx -> preview(ctx.getSource(), EntityArgument.m_91452_(ctx,
												"target").m_19879_(), "teleport_kamehameha"))
										.then(Commands.m_82129_("technique", StringArgumentType.word())
												.executes(ctx -> preview(ctx.getSource(), EntityArgument.m_91452_(ctx,
														"target").m_19879_(), StringArgumentType.getString(ctx, "technique"))))))
						.then(Commands.m_82127_("cancel").executes(ctx ->
								ChampionsCinematicService.debugCancel(ctx.getSource().m_81375_()) ? 1 : 0)))
				.then(Commands.m_82127_("prestige")
						.requires(source -> source.m_6761_(2) && ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82127_("preview").executes(ctx -> ChampionsPrestigeApi.playCinematic(
								ctx.getSource().m_81375_().m_36316_().getName(),
								1, "30", "") ? 1 : 0)))
				.then(Commands.m_82127_("lag")
						.requires(source -> source.m_6761_(2) && ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82129_("ms", IntegerArgumentType.integer(0, 500)).executes(ctx -> {
							// Giving only ms sets jitter to 0. Both values are limited to 0
							// through 500 by the parser.
							ChampionsDevServerLag.set(IntegerArgumentType.getInteger(ctx, "ms"), 0);
							return 1;
						}).then(Commands.m_82129_("jitter", IntegerArgumentType.integer(0, 500)).executes(ctx -> {
							ChampionsDevServerLag.set(IntegerArgumentType.getInteger(ctx, "ms"),
									IntegerArgumentType.getInteger(ctx, "jitter"));
							return 1;
						}))))
				.then(Commands.m_82127_("duel")
						.requires(source -> source.m_6761_(2) && ChampionsBuildInfo.isDevelopment())
						.then(Commands.m_82127_("preview")
								.then(Commands.m_82129_("boss", EntityArgument.m_91449_())
										.executes(ctx -> duelPreview(ctx.getSource(),
												EntityArgument.m_91452_(ctx, "boss"), false))
										.then(Commands.m_82127_("marcado")
												.executes(ctx -> duelPreview(ctx.getSource(),
														EntityArgument.m_91452_(ctx, "boss"), true)))))
						.then(Commands.m_82127_("cancel")
								.then(Commands.m_82129_("match", StringArgumentType.word())
										.executes(ctx -> {
											// Returns 1 without checking whether any match with
											// that key existed.
											ChampionsDuelCinematicApi.cancel(
													StringArgumentType.getString(ctx, "match"));
											return 1;
										}))))
				.then(Commands.m_82127_("status")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
				.then(Commands.m_82127_("clear")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(ctx -> clear(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))));
	}

	private static int status(CommandSourceStack source, ServerPlayer player) {
		// Both lookups use the player's UUID. When a session exists it is reported even if a lease
		// is also present, and the lease is shown only when there is no session.
		ChampionsCombatEngine.Session session = ChampionsCombatEngine.byParticipant(player.m_20148_());
		ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
		if (session == null && lease == null) {
			source.m_288197_(() -> Component.m_237113_(player.m_6302_() + ": idle"), false);
			return 1;
		}
		// In the lease branch, lease cannot be null, because the both-null case has already
		// returned idle.
		String value = session == null
				? "lease=" + lease.state() + ", session=" + lease.session()
				: "ability=" + session.ability() + ", phase=" + session.phase()
						+ ", session=" + session.id() + ", target=" + session.target();
		source.m_288197_(() -> Component.m_237113_(player.m_6302_() + ": " + value), false);
		return 1;
	}

	private static int clear(CommandSourceStack source, ServerPlayer player) {
		// Clears by the player's m_6302_ name rather than by UUID. A false answer is sent through
		// m_81352_ and gives a result of 0.
		boolean cleared = ChampionsCombatApi.clearStaleStateByName(player.m_6302_());
		if (!cleared) {
			source.m_81352_(Component.m_237113_("Unable to clear combat state for "
					+ player.m_6302_()));
			return 0;
		}
		source.m_288197_(() -> Component.m_237113_("Combat state cleared for "
				+ player.m_6302_()), true);
		return 1;
	}
}
