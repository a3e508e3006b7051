/*
 * Adds the "instance" branch under "dmzchampions", gated by m_6761_(2), and forwards each
 * subcommand to ChampionsInstanceApi. Each id and dimension argument is parsed as a resource
 * location and handed on as its toString() text, and selected players are reduced to m_6302_(), so
 * every value passed to the API is a string. The state-changing actions report through result,
 * which turns the API's boolean into a completed or rejected message and a return of 1 or 0.
 */
package com.dragonminez.server.commands;

import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsInstanceCommand {
	private ChampionsInstanceCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Create takes two resource locations, the instance id and the dimension, and both reach
		// ChampionsInstanceApi.create as strings; destroy needs only the id.
		dispatcher.register(Commands.m_82127_("dmzchampions")
			.requires(source -> source.m_6761_(2))
			.then(Commands.m_82127_("instance")
				.then(Commands.m_82127_("create")
					.then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
						.then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_()).executes(ctx ->
							result(ctx.getSource(), "create", ChampionsInstanceApi.create(ResourceLocationArgument.m_107011_(ctx, "id").toString(), ResourceLocationArgument.m_107011_(ctx, "dimension").toString()))))))
				.then(Commands.m_82127_("join")
					.then(Commands.m_82129_("player", EntityArgument.m_91466_())
						.then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx ->
							membership(ctx.getSource(), "join", EntityArgument.m_91474_(ctx, "player"), ResourceLocationArgument.m_107011_(ctx, "id").toString(), false)))))
				.then(Commands.m_82127_("observe")
					.then(Commands.m_82129_("player", EntityArgument.m_91466_())
						.then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx ->
							membership(ctx.getSource(), "observe", EntityArgument.m_91474_(ctx, "player"), ResourceLocationArgument.m_107011_(ctx, "id").toString(), true)))))
				.then(Commands.m_82127_("leave")
					.then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(ctx ->
						leave(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
				.then(Commands.m_82127_("info")
					.then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx ->
						info(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "id").toString()))))
				.then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
				.then(Commands.m_82127_("destroy")
					.then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_()).executes(ctx ->
						result(ctx.getSource(), "destroy", ChampionsInstanceApi.destroy(ResourceLocationArgument.m_107011_(ctx, "id").toString()))))))
		);
	}
	/**
	 * The selected player is handed to the API by name, not as an entity. observer selects
	 * observeByName over joinByName. The reply names both sides, e.g. "Instance command completed:
	 * join <name> -> arena:duel_1".
	 */
	private static int membership(CommandSourceStack source, String action, ServerPlayer player, String id, boolean observer) {
		boolean ok = observer ? ChampionsInstanceApi.observeByName(player.m_6302_(), id) : ChampionsInstanceApi.joinByName(player.m_6302_(), id);
		return result(source, action + " " + player.m_6302_() + " -> " + id, ok);
	}
	/**
	 * Leave takes no id, because the API looks the player up by name alone; the reply reads "leave
	 * <name>".
	 */
	private static int leave(CommandSourceStack source, ServerPlayer player) { return result(source, "leave " + player.m_6302_(), ChampionsInstanceApi.leaveByName(player.m_6302_())); }
	private static int info(CommandSourceStack source, String id) {
		// An unknown id is reported as a rejection through result, "Instance command rejected:
		// info <id>", so the counts are only queried for instances that exist.
		if (!ChampionsInstanceApi.exists(id)) return result(source, "info " + id, false);
		source.m_288197_(() -> Component.m_237113_(id + ": players=" + ChampionsInstanceApi.playerCount(id) + ", entities=" + ChampionsInstanceApi.entityCount(id)), false);
		return 1;
	}
	private static int list(CommandSourceStack source) {
		// Shows the count next to the raw ids() text, e.g. "Instances (2): " followed by that
		// value.
		source.m_288197_(() -> Component.m_237113_("Instances (" + ChampionsInstanceApi.count() + "): " + ChampionsInstanceApi.ids()), false);
		return 1;
	}
	/**
	 * Same reply rule as in the cosmos command but with an "Instance" prefix: false gives an error
	 * and 0, true gives the completion message with m_288197_'s second argument set to true and 1.
	 */
	private static int result(CommandSourceStack source, String action, boolean ok) {
		if (!ok) { source.m_81352_(Component.m_237113_("Instance command rejected: " + action)); return 0; }
		source.m_288197_(() -> Component.m_237113_("Instance command completed: " + action), true);
		return 1;
	}
}
