package com.dragonminez.server.commands;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /dmztech give &lt;targets&gt; &lt;technique&gt;: teaches players one of the techniques every server
 * knows ({@link PredefinedTechniques}). The ultimate tree grants its unlocks through
 * {@link #grantPredefined} as well.
 */
public final class TechCommand {
	private TechCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.m_82127_("dmztech")
			.requires(source -> DMZPermissions.hasPermission(source, DMZPermissions.ADMIN))
			.then(Commands.m_82127_("give")
				.then(Commands.m_82129_("targets", EntityArgument.m_91470_())
					.then(Commands.m_82129_("technique", StringArgumentType.word())
						.suggests((context, builder) -> SharedSuggestionProvider.m_82970_(ids(), builder))
						.executes(context -> give(context.getSource(),
							EntityArgument.m_91477_(context, "targets"),
							StringArgumentType.getString(context, "technique")))))));
	}

	private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, String id)
			throws CommandSyntaxException {
		if (template(id) == null) {
			source.m_81352_(Component.m_237113_("Unknown technique: " + id));
			return 0;
		}
		int granted = 0;
		for (ServerPlayer player : targets) {
			if (grantPredefined(player, id)) granted++;
		}
		int count = granted;
		source.m_288197_(() -> Component.m_237113_("Gave technique " + id + " to " + count + " player(s)"), true);
		return count;
	}

	/**
	 * Teaches the player the predefined technique with this id: a copy of the registered one, so
	 * the player's own state (slots, charge) never touches the shared template. False when the id
	 * is unknown or the player has no stats; a technique the player already knows is replaced by a
	 * fresh copy and counts as granted.
	 */
	public static boolean grantPredefined(ServerPlayer player, String id) {
		TechniqueData template = template(id);
		if (player == null || template == null) return false;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) return false;
		TechniqueData copy = template instanceof KiAttackData ? new KiAttackData() : new StrikeAttackData();
		copy.load(template.save());
		data.getTechniques().unlockTechnique(copy);
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		return true;
	}

	private static TechniqueData template(String id) {
		if (id == null) return null;
		TechniqueData ki = PredefinedTechniques.REGISTRY.get(id);
		return ki != null ? ki : PredefinedTechniques.STRIKE_REGISTRY.get(id);
	}

	private static List<String> ids() {
		List<String> ids = new ArrayList<>(PredefinedTechniques.REGISTRY.keySet());
		ids.addAll(PredefinedTechniques.STRIKE_REGISTRY.keySet());
		return ids;
	}
}
