// Replacement for the core mod's API: the core's own commands (clans, base cores, the ledger, duels, souls).
package com.dbchampions.core.server;

import com.dbchampions.core.api.ChampionsDuelApi;
import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.soul.SoulService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /clan create <tag> <name>|invite <player>|join <tag>|leave|info},
 * {@code /basecore create}, {@code /ledger balance <resource>}, {@code /ledger give <player>
 * <resource> <amount>} (level 2), {@code /duel challenge|accept <player>}, {@code /duel forfeit},
 * {@code /soul give <player> <definition>} (level 2). Players are named as typed.
 */
public final class CoreCommands {
	private CoreCommands() {
	}

	private static int reply(CommandContext<CommandSourceStack> ctx, boolean ok, String text) {
		if (ok) ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
		else ctx.getSource().m_81352_(Component.m_237113_(text));
		return ok ? 1 : 0;
	}

	private static ServerPlayer named(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11255_(StringArgumentType.getString(ctx, "player"));
		if (p == null) throw CommandSourceStack.f_81287_.create();
		return p;
	}

	public static void register(CommandDispatcher<CommandSourceStack> d) {
		ClanService clans = ClanService.INSTANCE;
		d.register(Commands.m_82127_("clan")
				.then(Commands.m_82127_("create").then(Commands.m_82129_("tag", StringArgumentType.word())
						.then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(ctx -> {
							ClanSnapshot c = clans.create(ctx.getSource().m_81375_().m_20148_(),
									StringArgumentType.getString(ctx, "tag"), StringArgumentType.getString(ctx, "name"));
							return reply(ctx, c != null, c != null ? "Clan [" + c.tag() + "] " + c.name() + " founded."
									: "You already have a clan, or that tag is taken.");
						}))))
				.then(Commands.m_82127_("invite").then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> {
					ServerPlayer who = named(ctx);
					boolean ok = clans.invite(ctx.getSource().m_81375_().m_20148_(), who.m_20148_());
					if (ok) {
						ClanSnapshot c = clans.snapshot(clans.clanOf(ctx.getSource().m_81375_().m_20148_()));
						who.m_213846_(Component.m_237113_("You are invited to [" + c.tag() + "]: /clan join " + c.tag()));
					}
					return reply(ctx, ok, ok ? "Invited " + who.m_36316_().getName() + "." : "Only a clan's leader invites.");
				})))
				.then(Commands.m_82127_("join").then(Commands.m_82129_("tag", StringArgumentType.word()).executes(ctx -> {
					String tag = StringArgumentType.getString(ctx, "tag");
					boolean ok = clans.join(ctx.getSource().m_81375_().m_20148_(), tag);
					return reply(ctx, ok, ok ? "You joined [" + tag + "]." : "No invitation from [" + tag + "], or you have a clan.");
				})))
				.then(Commands.m_82127_("leave").executes(ctx -> {
					boolean ok = clans.leave(ctx.getSource().m_81375_().m_20148_());
					return reply(ctx, ok, ok ? "You left your clan." : "You have no clan.");
				}))
				.then(Commands.m_82127_("info").executes(ctx -> {
					ClanSnapshot c = clans.snapshot(clans.clanOf(ctx.getSource().m_81375_().m_20148_()));
					return reply(ctx, c != null, c == null ? "You have no clan."
							: "[" + c.tag() + "] " + c.name() + ": " + c.members().size() + " member(s)");
				})));
		d.register(Commands.m_82127_("basecore").then(Commands.m_82127_("create").executes(ctx -> {
			ServerPlayer p = ctx.getSource().m_81375_();
			ClanSnapshot c = clans.snapshot(clans.clanOf(p.m_20148_()));
			if (c == null || !c.leader().equals(p.m_20148_())) return reply(ctx, false, "Only a clan's leader places its core.");
			BaseCoreSnapshot core = BaseCoreService.INSTANCE.create(c.id(), p.m_9236_().m_46472_().m_135782_().toString(),
					p.m_20183_());
			return reply(ctx, core != null, core != null ? "Base core of [" + c.tag() + "] placed at " + core.position().m_123344_()
					+ "." : "Your clan has a core, or this ground is another core's.");
		})));
		d.register(Commands.m_82127_("ledger")
				.then(Commands.m_82127_("balance").then(Commands.m_82129_("resource", StringArgumentType.word()).executes(ctx -> {
					String r = StringArgumentType.getString(ctx, "resource");
					return reply(ctx, true, r + ": " + ChampionsResourceBridgeApi.balanceOf(ctx.getSource().m_81375_().m_20148_(), r));
				})))
				.then(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
						.then(Commands.m_82129_("player", StringArgumentType.word())
								.then(Commands.m_82129_("resource", StringArgumentType.word())
										.then(Commands.m_82129_("amount", LongArgumentType.longArg(1)).executes(ctx -> {
											ServerPlayer p = named(ctx);
											String r = StringArgumentType.getString(ctx, "resource");
											ChampionsResourceBridgeApi.credit(p.m_20148_(), r, LongArgumentType.getLong(ctx, "amount"));
											return reply(ctx, true, p.m_36316_().getName() + " " + r + ": "
													+ ChampionsResourceBridgeApi.balanceOf(p.m_20148_(), r));
										}))))));
		d.register(Commands.m_82127_("duel")
				.then(Commands.m_82127_("challenge").then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> {
					ServerPlayer me = ctx.getSource().m_81375_(), other = named(ctx);
					if (other == me) return reply(ctx, false, "You cannot duel yourself.");
					ChampionsDuelApi.challenge(me.m_20149_(), other.m_20149_());
					other.m_213846_(Component.m_237113_(me.m_36316_().getName() + " challenges you: /duel accept "
							+ me.m_36316_().getName()));
					return reply(ctx, true, "You challenged " + other.m_36316_().getName() + ".");
				})))
				.then(Commands.m_82127_("accept").then(Commands.m_82129_("player", StringArgumentType.word()).executes(ctx -> {
					ServerPlayer me = ctx.getSource().m_81375_(), other = named(ctx);
					boolean ok = ChampionsDuelApi.accept(me.m_20149_(), me.m_36316_().getName(), other.m_20149_(),
							other.m_36316_().getName());
					if (ok) other.m_213846_(Component.m_237113_("The duel with " + me.m_36316_().getName() + " begins."));
					return reply(ctx, ok, ok ? "The duel with " + other.m_36316_().getName() + " begins."
							: "No challenge from " + other.m_36316_().getName() + ", or one of you is duelling.");
				})))
				.then(Commands.m_82127_("forfeit").executes(ctx -> {
					ServerPlayer me = ctx.getSource().m_81375_();
					if (endDuel(me, me.m_36316_().getName() + " forfeits the duel.")) return 1;
					return reply(ctx, false, "You are not in a duel.");
				})));
		d.register(Commands.m_82127_("soul").then(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("player", StringArgumentType.word())
						.then(Commands.m_82129_("definition", StringArgumentType.greedyString()).executes(ctx -> {
							ServerPlayer p = named(ctx);
							String id = SoulService.INSTANCE.receber(p.m_20148_(), StringArgumentType.getString(ctx, "definition"));
							return reply(ctx, id != null, id != null ? p.m_36316_().getName() + " received soul " + id + "."
									: "No such soul in the catalogue.");
						})))));
	}

	/** Ends the player's duel, telling both; false when there was none. */
	public static boolean endDuel(ServerPlayer player, String why) {
		String other = ChampionsDuelApi.end(player.m_20149_());
		if (other == null) return false;
		player.m_213846_(Component.m_237113_(why));
		ServerPlayer o = player.f_8924_.m_6846_().m_11259_(java.util.UUID.fromString(other));
		if (o != null) o.m_213846_(Component.m_237113_(why));
		return true;
	}
}
