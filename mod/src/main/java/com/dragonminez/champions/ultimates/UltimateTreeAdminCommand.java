/*
 * Registers an admin command tree under ROOT for inspecting and editing players' ultimate-tree
 * state through ChampionsUltimateTreeApi. Forge calls the event handler when commands are
 * registered, and it builds the whole tree on the dispatcher. Each player subcommand turns the
 * selected player into a UUID string via name and calls one API method. The outcome then goes
 * through result or reply, which choose the message, send it as success or failure, and return 1
 * or 0 as the command result.
 */
package com.dragonminez.champions.ultimates;

import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimateTreeAdminCommand {

    public static final String ROOT = "ultimatesadmin";

    /**
     * Suggestions call UltimateTreeConfig.get() on every request, so they list starters and then
     * tier entries from the current config, and the first request can trigger the initial load.
     * They only help with typing: word() arguments accept any word, so an unknown id still reaches
     * the API, which reports it through lastError.
     */
    private static final SuggestionProvider<CommandSourceStack> ULTIMATES =
            (c, b) -> SharedSuggestionProvider.m_82970_(UltimateTreeConfig.get().ids(), b);

    private UltimateTreeAdminCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Delegates to the overload so the same tree can be registered on any dispatcher, not only
        // through the Forge event.
        register(event.getDispatcher());
    }

    /**
     * Brigadier enforces the argument bounds before any API call: add takes -9999..9999, set takes
     * 0..9999 and grant points takes -1..50. The receipt argument uses greedyString, so it takes
     * the rest of the input, spaces included, and must stay the last argument of its branch.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires predicate on the root gates every subcommand below it, so no child repeats
        // the check.
        d.register(Commands.m_82127_(ROOT)
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(c -> {
                    // A negative count signals failure; zero or more is the number of players
                    // updated, e.g. n = 3 replies "config reloaded: 3 player(s) updated".
                    int n = ChampionsUltimateTreeApi.reload();
                    return reply(c, n >= 0,
                            n >= 0 ? "config reloaded: " + n + " player(s) updated" : ChampionsUltimateTreeApi.lastError());
                }))
                .then(Commands.m_82127_("tree")
                        .executes(c -> reply(c, true,
                                ChampionsUltimateTreeApi.order() + " | full cost " + ChampionsUltimateTreeApi.fullTreeCost()
                                        + ", earnable " + ChampionsUltimateTreeApi.maxEarnablePoints())))
                .then(Commands.m_82127_("state")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> reply(c, true, ChampionsUltimateTreeApi.stateJson(name(c))))))
                .then(Commands.m_82127_("points")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(-9999, 9999))
                                                .executes(c -> result(c,
                                                        ChampionsUltimateTreeApi.addPoints(name(c), IntegerArgumentType.getInteger(c, "n"))))))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 9999))
                                                .executes(c -> result(c,
                                                        ChampionsUltimateTreeApi.setPoints(name(c), IntegerArgumentType.getInteger(c, "n"))))))))
                .then(Commands.m_82127_("receipts")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> reply(c, true, ChampionsUltimateTreeApi.listReceipts(name(c))))))
                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("points", IntegerArgumentType.integer(-1, 50))
                                        .then(Commands.m_82129_("receipt", StringArgumentType.greedyString())
                                                .executes(c -> result(c,
                                                        ChampionsUltimateTreeApi.grantReceipt(name(c),
                                                                StringArgumentType.getString(c, "receipt"),
                                                                IntegerArgumentType.getInteger(c, "points"))))))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("receipt", StringArgumentType.greedyString())
                                        .executes(c -> result(c,
                                                ChampionsUltimateTreeApi.revokeReceipt(name(c), StringArgumentType.getString(c, "receipt")))))))
                .then(Commands.m_82127_("unlock")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("ultimate", StringArgumentType.word()).suggests(ULTIMATES)
                                        .executes(c -> result(c,
                                                ChampionsUltimateTreeApi.unlock(name(c), StringArgumentType.getString(c, "ultimate")))))))
                .then(Commands.m_82127_("buy")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("ultimate", StringArgumentType.word()).suggests(ULTIMATES)
                                        .executes(c -> result(c,
                                                ChampionsUltimateTreeApi.buy(name(c), StringArgumentType.getString(c, "ultimate")))))))
                .then(Commands.m_82127_("lock")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("ultimate", StringArgumentType.word()).suggests(ULTIMATES)
                                        .executes(c -> {
                                            // lock returns the points refunded, or a negative
                                            // value on failure; e.g. r = 4 replies "removed, 4
                                            // point(s) refunded", while r = -1 shows the API's
                                            // last error.
                                            int r = ChampionsUltimateTreeApi.lock(name(c), StringArgumentType.getString(c, "ultimate"));
                                            return reply(c, r >= 0, r >= 0
                                                    ? "removed, " + r + " point(s) refunded" : ChampionsUltimateTreeApi.lastError());
                                        }))))
                .then(Commands.m_82127_("respec")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Passes the fixed string "admin" to the API and, like lock,
                                    // reads a non-negative result as points refunded and a
                                    // negative one as failure.
                                    int r = ChampionsUltimateTreeApi.respec(name(c), "admin");
                                    return reply(c, r >= 0, r >= 0 ? r + " point(s) refunded" : ChampionsUltimateTreeApi.lastError());
                                }))));
    }

    /** The targeted player's UUID as a string. */
    private static String name(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Resolving the "player" argument can throw CommandSyntaxException, which propagates out
        // of the command, so the failure is reported and no API call runs.
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        return p.m_20148_().toString();
    }

    /**
     * Maps a boolean API outcome to a reply. On false the text is the error the API last recorded,
     * and if that is null or empty, reply falls back to "failed".
     */
    private static int result(CommandContext<CommandSourceStack> c, boolean ok) {
        return reply(c, ok, ok ? "ok" : ChampionsUltimateTreeApi.lastError());
    }

    private static int reply(CommandContext<CommandSourceStack> c, boolean ok, String text) {
        // Every message gets the "[Ultimates] " prefix; with null or empty text it reads "ok" or
        // "failed", e.g. reply(c, false, null) sends "[Ultimates] failed".
        String t = "[Ultimates] " + (text != null && !text.isEmpty() ? text : (ok ? "ok" : "failed"));
        if (ok) {
            // On success the text is passed through a supplier, so the component is built only if
            // the source asks for it; failures go out through a separate call.
            c.getSource().m_288197_(() -> Component.m_237113_(t), true);
        } else {
            c.getSource().m_81352_(Component.m_237113_(t));
        }
        // The 1 or 0 becomes the command's result count, so anything that runs these commands can
        // tell success from failure.
        return ok ? 1 : 0;
    }
}
