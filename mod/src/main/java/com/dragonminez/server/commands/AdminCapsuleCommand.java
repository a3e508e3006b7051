/*
 * Registers the admcapsula criar command, which hands out capsule items configured with an
 * attribute key and a positive whole amount. Both forms, with and without a player selector, route
 * into create. create checks the attribute against STATS, parses the amount through
 * ExactNumericPolicy, then builds one configured stack per target. The source must pass m_6761_(2)
 * to see or run the command.
 */
package com.dragonminez.server.commands;

import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.item.consumables.CapsuleItem;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AdminCapsuleCommand {

	/**
	 * STATS and ITEMS must hold the same keys. A stat that is in STATS but missing from ITEMS
	 * would make ITEMS.get return null in create, and the following get call would throw.
	 */
	private static final Set<String> STATS = Set.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");
	private static final SuggestionProvider<CommandSourceStack> STAT_SUGGESTIONS =
			(ctx, builder) -> SharedSuggestionProvider.m_82970_(STATS, builder);
	/**
	 * These values are only suggestions; any word is accepted here and validated in create.
	 */
	private static final SuggestionProvider<CommandSourceStack> AMOUNT_SUGGESTIONS =
			(ctx, builder) -> SharedSuggestionProvider.m_82970_(List.of("100", "1000", "10000", "1000000"), builder);
	/**
	 * The suppliers delay the item lookup until the command actually runs.
	 */
	private static final Map<String, Supplier<Item>> ITEMS = Map.of(
			"STR", MainItems.RED_CAPSULE::get,
			"SKP", MainItems.PURPLE_CAPSULE::get,
			"RES", MainItems.YELLOW_CAPSULE::get,
			"VIT", MainItems.GREEN_CAPSULE::get,
			"PWR", MainItems.ORANGE_CAPSULE::get,
			"ENE", MainItems.BLUE_CAPSULE::get
	);

	private AdminCapsuleCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("admcapsula")
				.requires(source -> source.m_6761_(2))
				.then(Commands.m_82127_("criar")
						.then(Commands.m_82129_("atributo", StringArgumentType.word()).suggests(STAT_SUGGESTIONS)
								.then(Commands.m_82129_("valor", StringArgumentType.word()).suggests(AMOUNT_SUGGESTIONS)
										.executes(ctx -> create(ctx.getSource(),
												StringArgumentType.getString(ctx, "atributo"),
												StringArgumentType.getString(ctx, "valor"),
												List.of(ctx.getSource().m_81375_())))
										.then(Commands.m_82129_("jogadores", EntityArgument.m_91470_())
												.executes(ctx -> create(ctx.getSource(),
														StringArgumentType.getString(ctx, "atributo"),
														StringArgumentType.getString(ctx, "valor"),
														EntityArgument.m_91477_(ctx, "jogadores"))))))));
	}

	private static int create(CommandSourceStack source, String rawStat, String rawAmount,
							  Collection<ServerPlayer> players) {
		// Input such as "str" becomes "STR" before the check, but the error message repeats the
		// raw text the user typed.
		String stat = rawStat.toUpperCase(Locale.ROOT);
		if (!STATS.contains(stat)) {
			source.m_81352_(Component.m_237110_("command.dragonminez.admcapsula.invalid_stat", rawStat));
			return 0;
		}
		BigInteger amount;
		try {
			// A BigInteger holds amounts past the long range. A string that ExactNumericPolicy
			// rejects with IllegalArgumentException gets the invalid_amount message and a result
			// of 0.
			amount = ExactNumericPolicy.parseInteger(rawAmount);
		} catch (IllegalArgumentException ex) {
			source.m_81352_(Component.m_237110_("command.dragonminez.admcapsula.invalid_amount", rawAmount));
			return 0;
		}
		// Zero and negative amounts, such as "0" or "-5", get the same invalid_amount message as
		// text that does not parse.
		if (amount.signum() <= 0) {
			source.m_81352_(Component.m_237110_("command.dragonminez.admcapsula.invalid_amount", rawAmount));
			return 0;
		}
		for (ServerPlayer player : players) {
			// Each player gets a freshly built stack, so no two players share one ItemStack
			// instance.
			ItemStack stack = new ItemStack(ITEMS.get(stat).get());
			CapsuleItem.configureCustom(stack, stat, amount);
			// When the inventory call returns false, the same stack goes to m_36176_ instead.
			if (!player.m_150109_().m_36054_(stack)) {
				player.m_36176_(stack, false);
			}
		}
		// The result equals the number of targets, so three selected players return 3. The
		// feedback shows the amount as its full decimal string.
		int count = players.size();
		source.m_288197_(
				() -> Component.m_237110_("command.dragonminez.admcapsula.created", count, stat, amount.toString()),
				true);
		return count;
	}
}
