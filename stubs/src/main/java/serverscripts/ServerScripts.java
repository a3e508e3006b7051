// Stand-in for the outside server scripts whose console commands the game sends (tournament and Christmas prizes, tournament announcements).
package serverscripts;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * {@code cctorneiopremio tp|lumens <uuid> <amount> <key>} credits the amount to the player's ledger
 * balance of that resource in the core; {@code cctorneiopremio item <uuid> <item id> <key> <count>}
 * puts the items in the online player's inventory. Each key pays once (a repeat answers as paid).
 * {@code cctorneiocomunidade <words...>} takes the tournament's announcements and logs them.
 * {@code ccnatalpremio <player> <uuid> moeda|cosmetico <id> <count> <key>} credits the count to the
 * player's ledger balance of that currency, or gives him the core's cosmetic; other kinds (titles)
 * are not the core's, and are refused. Console (level 2) only.
 */
@Mod.EventBusSubscriber
public final class ServerScripts {
	private static final Logger LOG = LogUtils.getLogger();
	private static final Set<String> PAID = new HashSet<>();

	private ServerScripts() {
	}

	@SubscribeEvent
	public static void register(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("cctorneiopremio").requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("args", StringArgumentType.greedyString()).executes(ServerScripts::prize)));
		event.getDispatcher().register(Commands.m_82127_("ccnatalpremio").requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("args", StringArgumentType.greedyString()).executes(ServerScripts::christmas)));
		event.getDispatcher().register(Commands.m_82127_("cctorneiocomunidade").requires(s -> s.m_6761_(2))
				.then(Commands.m_82129_("words", StringArgumentType.greedyString()).executes(ctx -> {
					LOG.info("[scripts] tournament: {}", StringArgumentType.getString(ctx, "words"));
					return 1;
				})));
	}

	private static synchronized int christmas(CommandContext<CommandSourceStack> ctx) {
		String[] args = StringArgumentType.getString(ctx, "args").trim().split("\\s+");
		if (args.length < 6) {
			ctx.getSource().m_81352_(Component.m_237113_("ccnatalpremio <player> <uuid> <kind> <id> <count> <key>"));
			return 0;
		}
		String kind = args[2], id = args[3], key = "natal:" + args[5];
		UUID player;
		long count;
		try {
			player = UUID.fromString(args[1]);
			count = Long.parseLong(args[4]);
		} catch (IllegalArgumentException bad) {
			ctx.getSource().m_81352_(Component.m_237113_("ccnatalpremio: bad uuid or count"));
			return 0;
		}
		if (PAID.contains(key)) return 1;
		String refused = switch (kind) {
			case "moeda" -> ChampionsResourceBridgeApi.credit(player, id, count) ? null : "bad amount";
			case "cosmetico" -> com.dbchampions.core.cosmetics.server.CosmeticService.INSTANCE.give(player, id);
			default -> "kind " + kind + " is not paid here";
		};
		if (refused != null) {
			ctx.getSource().m_81352_(Component.m_237113_("ccnatalpremio: " + refused));
			return 0;
		}
		PAID.add(key);
		LOG.info("[scripts] christmas prize {} paid: {} {} x{} to {}", key, kind, id, count, player);
		return 1;
	}

	private static synchronized int prize(CommandContext<CommandSourceStack> ctx) {
		String[] args = StringArgumentType.getString(ctx, "args").trim().split("\\s+");
		if (args.length < 4) {
			ctx.getSource().m_81352_(Component.m_237113_("cctorneiopremio <type> <uuid> <value> <key> [count]"));
			return 0;
		}
		String type = args[0], value = args[2], key = args[3];
		int count;
		try {
			count = args.length > 4 ? Integer.parseInt(args[4]) : 1;
		} catch (NumberFormatException bad) {
			count = 0;
		}
		UUID player;
		try {
			player = UUID.fromString(args[1]);
		} catch (IllegalArgumentException bad) {
			ctx.getSource().m_81352_(Component.m_237113_("cctorneiopremio: bad uuid"));
			return 0;
		}
		if (PAID.contains(key)) return 1;
		switch (type) {
			case "tp", "lumens" -> {
				long amount;
				try {
					amount = Long.parseLong(value);
				} catch (NumberFormatException bad) {
					ctx.getSource().m_81352_(Component.m_237113_("cctorneiopremio: bad amount " + value));
					return 0;
				}
				if (!ChampionsResourceBridgeApi.credit(player, type, amount)) return 0;
			}
			case "item" -> {
				ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11259_(player);
				ResourceLocation id = ResourceLocation.m_135820_(value);
				Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
				if (p == null || item == null || item == Items.f_41852_ || count <= 0) {
					ctx.getSource().m_81352_(Component.m_237113_("cctorneiopremio: cannot give " + value));
					return 0;
				}
				p.m_150109_().m_36054_(new ItemStack(item, count));
			}
			default -> {
				ctx.getSource().m_81352_(Component.m_237113_("cctorneiopremio: unknown type " + type));
				return 0;
			}
		}
		PAID.add(key);
		LOG.info("[scripts] tournament prize {} paid: {} {} to {}", key, type, value, player);
		return 1;
	}
}
