/*
 * Registers the operator command tree rooted at "dmzgalactic" when Forge fires the command
 * registration event. Each leaf reads its arguments and hands the work to GalacticService,
 * GalacticModifiers or InvasaoVigia. Every leaf then passes the returned text to say, which echoes
 * it to the command source. The only state the tree touches lives in those services; the commands
 * hold none of their own.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.invasao.InvasaoVigia;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticCommands {

    private GalacticCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The requires predicate sits on the root node, so its level-2 check gates every
        // subcommand below it.
        event.getDispatcher().register(Commands.m_82127_("dmzgalactic")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("list").executes(c -> say(c, GalacticService.summaries().toString())))
                .then(Commands.m_82127_("reload").executes(c -> {
                    // Reload must run before errors() and definitions() are read, so the reply
                    // describes the freshly loaded set. An empty error list is reported as "OK
                    // (n)" with the definition count; otherwise each error goes on its own line.
                    GalacticService.reload();
                    String errors = String.join("\n", GalacticService.errors());
                    return say(c, errors.isEmpty() ? "OK (" + GalacticService.definitions().size() + ")" : errors);
                }))
                .then(Commands.m_82127_("start").then(Commands.m_82129_("definition", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(GalacticService.definitions().keySet(), b))
                        .executes(c -> {
                            // This form starts the invasion at the executing player's dimension id
                            // and exact x, y, z position.
                            ServerPlayer player = c.getSource().m_81375_();
                            return say(c, GalacticService.start(
                                    StringArgumentType.getString(c, "definition"),
                                    player.m_9236_().m_46472_().m_135782_().toString(),
                                    player.m_20185_(), player.m_20186_(), player.m_20189_()));
                        })
                        .then(Commands.m_82129_("body", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"dragonminez:earth",
                                                "dragonminez:namek"}, b))
                                .executes(c -> say(c, GalacticService.startAroundBody(
                                        StringArgumentType.getString(c, "definition"),
                                        ResourceLocationArgument.m_107011_(c, "body").toString(), 120d, 220d)))
                        )))
                .then(Commands.m_82127_("stop")
                        .executes(c -> say(c, GalacticService.stop("cancelled")))
                        .then(Commands.m_82129_("result", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{
                                        "victory", "defeat", "timeout", "breach", "cancelled"}, b))
                                .executes(c -> say(c, GalacticService.stop(StringArgumentType.getString(c, "result"))))))
                .then(Commands.m_82127_("encerrar").executes(c -> say(c, InvasaoVigia.encerrarTudo())))
                .then(Commands.m_82127_("status").executes(c -> {
                    GalacticInvasion invasion = GalacticService.current();
                    // A missing or ended invasion is reported with the translated "none" text
                    // rather than its state.
                    return say(c, invasion == null || invasion.ended() ? Component.m_237115_("dragonminez.galactic.cmd.none").getString() : invasion.state().toString());
                }))
                .then(Commands.m_82127_("report").executes(c -> {
                    var report = GalacticService.lastReport();
                    // "-" stands in for the report until one exists.
                    return say(c, report == null ? "-" : report.toString());
                }))
                .then(Commands.m_82127_("tp").executes(c -> say(c, GalacticService.teleportResult(c.getSource().m_81375_()))))
                .then(Commands.m_82127_("modifier")
                        .then(Commands.m_82127_("clear").executes(c -> {
                            GalacticModifiers.clear();
                            return say(c, "OK");
                        }))
                        .then(Commands.m_82129_("factor", DoubleArgumentType.doubleArg(0.05D, 10D))
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 10080))
                                        .executes(c -> say(c, GalacticModifiers.set(
                                                DoubleArgumentType.getDouble(c, "factor"),
                                                IntegerArgumentType.getInteger(c, "minutes") * 60L, "")))))));
    }

    /**
     * Each subcommand reports success as the count 1, whatever the text says. The false argument
     * keeps the reply to the caller.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }
}
