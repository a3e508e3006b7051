/*
 * Registers the operator command dmzgalactic when Forge fires its command registration event. Each
 * subcommand hands its arguments to GalacticService or GalacticModifiers and sends the returned
 * text back to the caller through say, so no state is kept in this class. Subcommands cover
 * listing and reloading definitions, starting and stopping an invasion, reading its status and
 * last report, teleporting, and setting or clearing a timed modifier.
 */
package com.dragonminez.champions.galactic;

import com.google.gson.JsonObject;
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

    private GalacticCommands() {
    }

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // The requires predicate at level 2 sits on the root literal, so it gates every child
        // below it. Suggestion lists for body and result only propose values: any resource
        // location or single word still parses and is passed through as given. A bare stop always
        // passes the result "cancelled".
        event.getDispatcher().register(Commands.m_82127_("dmzgalactic")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("list").executes(c ->
                        say(c, GalacticService.summaries().toString())))
                .then(Commands.m_82127_("reload").executes(c -> {
                    // Reload runs first so that the error list and definition count read
                    // afterwards reflect the fresh load. With no errors, two loaded definitions
                    // give "OK (2)"; otherwise the errors are shown, one per line.
                    GalacticService.reload();
                    String errors = String.join("\n", GalacticService.errors());
                    return say(c, errors.isEmpty() ? "OK (" + GalacticService.definitions().size() + ")" : errors);
                }))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("definition", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(GalacticService.definitions().keySet(), b))
                                .executes(c -> {
                                    // Without a body argument, the invasion is started at the
                                    // caller's dimension id and exact x, y, z. With the body
                                    // argument, startAroundBody is called instead, with the body
                                    // id and the fixed numbers 120.0 and 220.0, and no player
                                    // position is used.
                                    ServerPlayer p = c.getSource().m_81375_();
                                    return say(c, GalacticService.start(StringArgumentType.getString(c, "definition"),
                                            p.m_9236_().m_46472_().m_135782_().toString(),
                                            p.m_20185_(), p.m_20186_(), p.m_20189_()));
                                })
                                .then(Commands.m_82129_("body", ResourceLocationArgument.m_106984_())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"dragonminez:earth", "dragonminez:namek"}, b))
                                        .executes(c -> say(c, GalacticService.startAroundBody(
                                                StringArgumentType.getString(c, "definition"),
                                                ResourceLocationArgument.m_107011_(c, "body").toString(),
                                                120.0, 220.0))))))
                .then(Commands.m_82127_("stop")
                        .executes(c -> say(c, GalacticService.stop("cancelled")))
                        .then(Commands.m_82129_("result", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                        new String[]{"victory", "defeat", "timeout", "breach", "cancelled"}, b))
                                .executes(c -> say(c, GalacticService.stop(StringArgumentType.getString(c, "result"))))))
                .then(Commands.m_82127_("status").executes(c -> {
                    // If there is no invasion, or it has ended, the caller gets the translated
                    // "none" message; otherwise the text comes from the state's toString.
                    GalacticInvasion i = GalacticService.current();
                    return say(c, (i == null || i.ended()) ? Component.m_237115_("dragonminez.galactic.cmd.none").getString()
                            : i.state().toString());
                }))
                .then(Commands.m_82127_("report").executes(c -> {
                    // Before any report exists, the reply is a single dash rather than an empty
                    // message.
                    JsonObject r = GalacticService.lastReport();
                    return say(c, r == null ? "-" : r.toString());
                }))
                .then(Commands.m_82127_("tp").executes(c -> say(c,
                        GalacticService.teleportResult(c.getSource().m_81375_()))))
                .then(Commands.m_82127_("modifier")
                        .then(Commands.m_82127_("clear").executes(c -> {
                            // Clear answers "OK" without checking whether any modifier was set.
                            // The sibling branch takes a factor in 0.05..10 and a duration in
                            // 1..10080 minutes (at most seven days), converted to seconds before
                            // GalacticModifiers.set; for example, 30 minutes becomes 1800.
                            GalacticModifiers.clear();
                            return say(c, "OK");
                        }))
                        .then(Commands.m_82129_("factor", DoubleArgumentType.doubleArg(0.05, 10.0))
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 10080))
                                        .executes(c -> say(c, GalacticModifiers.set(
                                                DoubleArgumentType.getDouble(c, "factor"),
                                                IntegerArgumentType.getInteger(c, "minutes") * 60L, "")))))));
    }

    /**
     * The feedback supplier wraps the text as a literal component and the broadcast flag is false.
     * The method always returns 1, so Brigadier counts every subcommand as one success, even when
     * the text it shows reports errors.
     */
    private static int say(final CommandContext<CommandSourceStack> c, final String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }
}
