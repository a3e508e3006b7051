/*
 * Registers the /dmzplanet command tree for sources at permission level 2 and routes each branch
 * to planet power, invasion or reload logic. The power branch reports on the body
 * PlanetPower.bodyOf gives for a player. The invasion branch forwards to
 * ChampionsPlanetInvasionApi and InvasionService and prints their text replies. Reload refreshes
 * several configs and gathers their errors. Three helpers set the command's result: power returns
 * the planet's level, say returns 1 and fail returns 0.
 */
package com.dragonminez.champions.planet;

import com.dragonminez.champions.api.planet.ChampionsPlanetInvasionApi;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.fauna.FaunaConfig;
import com.dragonminez.champions.invasion.InvasionService;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Staff commands for planet power and invasions, under {@code /dmzplanet} at permission level 2.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetCommands {

    private PlanetCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzplanet")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("power")
                        .executes(c -> power(c, c.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> power(c, EntityArgument.m_91474_(c, "player"))))
                        .then(Commands.m_82127_("set").then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 1_000_000))
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    String body = PlanetPower.bodyOf(player);
                                    if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
                                    int level = IntegerArgumentType.getInteger(c, "level");
                                    // Zero is passed as null rather than 0. For example, set 0
                                    // calls setLevel(body, null), and the reply then shows
                                    // whatever level PlanetPower reports afterwards.
                                    PlanetPower.setLevel(body, level <= 0 ? null : level);
                                    return power(c, player);
                                }))))
                .then(Commands.m_82127_("invasion")
                        .then(Commands.m_82127_("list").executes(c -> say(c, ChampionsPlanetInvasionApi.definitions())))
                        .then(Commands.m_82127_("active").executes(c -> say(c, ChampionsPlanetInvasionApi.active())))
                        .then(Commands.m_82127_("history").executes(c -> say(c, ChampionsPlanetInvasionApi.history())))
                        .then(Commands.m_82127_("start")
                                .executes(c -> say(c, ChampionsPlanetInvasionApi.start("",
                                        c.getSource().m_81375_().m_36316_().getName())))
                                .then(Commands.m_82129_("definition", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(InvasionService.definitions().keySet(), b))
                                        .executes(c -> say(c, ChampionsPlanetInvasionApi.start(StringArgumentType.getString(c, "definition"),
                                                c.getSource().m_81375_().m_36316_().getName())))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> say(c, ChampionsPlanetInvasionApi.start(
                                                        StringArgumentType.getString(c, "definition"),
                                                        EntityArgument.m_91474_(c, "player").m_36316_().getName()))))))
                        .then(Commands.m_82127_("stop")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(InvasionService.active().keySet(), b))
                                        .executes(c -> say(c, ChampionsPlanetInvasionApi.stop(StringArgumentType.getString(c, "id"), "cancelled")))
                                        .then(Commands.m_82129_("result", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"victory", "defeat", "cancelled"}, b))
                                                .executes(c -> say(c, ChampionsPlanetInvasionApi.stop(
                                                        StringArgumentType.getString(c, "id"), StringArgumentType.getString(c, "result")))))))
                        .then(Commands.m_82127_("next").then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                .executes(c -> {
                                    var player = c.getSource().m_81375_();
                                    String body = PlanetPower.bodyOf(player);
                                    if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
                                    InvasionService.setNext(body, IntegerArgumentType.getInteger(c, "seconds"));
                                    return say(c, "OK");
                                }))))
                .then(Commands.m_82127_("reload").executes(c -> {
                    // Power, rewards and fauna configs reload before the invasion API, whose
                    // returned error text starts the report. Each non-null load error from power
                    // and rewards is then appended on its own line.
                    PlanetPower.reload();
                    PlanetRewards.reload();
                    FaunaConfig.load();
                    String errors = ChampionsPlanetInvasionApi.reload();
                    StringBuilder all = new StringBuilder(errors);
                    if (PlanetPower.loadError() != null) all.append('\n').append(PlanetPower.loadError());
                    if (PlanetRewards.loadError() != null) all.append('\n').append(PlanetRewards.loadError());
                    // Strip removes the leading newline left when only later parts had errors. For
                    // example, an empty API reply plus a power error x gives a newline followed by
                    // x, which is reported as x.
                    String text = all.toString().strip();
                    if (text.isEmpty()) return say(c, Component.m_237115_("dragonminez.planet.cmd.reloaded").getString());
                    // Any error text is sent as a failure message, and the command returns 0.
                    c.getSource().m_81352_(Component.m_237113_(text));
                    return 0;
                })));
    }

    /**
     * Returns the planet level as the command result, so a report on a level-0 planet also yields
     * 0.
     */
    private static int power(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        String body = PlanetPower.bodyOf(player);
        if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
        int level = PlanetPower.level(body);
        // A missing climate shows as a question mark. Power and tp are shortened with
        // PlanetPower.shortNumber, and tp is computed with 1.0 as its second argument. The last
        // value is InvasionService's seconds until the next invasion on that body.
        CosmosPlanetClimate climate = PlanetPower.climate(body);
        c.getSource().m_288197_(() -> Component.m_237110_("dragonminez.planet.cmd.power",
                body, level, climate == null ? "?" : climate.name(),
                PlanetPower.shortNumber(PlanetPower.power(level)), PlanetPower.shortNumber(PlanetPower.tp(level, 1.0)),
                InvasionService.secondsToNext(body)).m_130940_(ChatFormatting.GOLD), false);
        return level;
    }

    private static int say(CommandContext<CommandSourceStack> c, String text) {
        // Null or blank text shows as a dash, and the command still returns 1.
        c.getSource().m_288197_(() -> Component.m_237113_(text == null || text.isBlank() ? "-" : text), false);
        return 1;
    }

    /**
     * The key is sent as a translatable error message, and returning 0 marks the command as
     * failed.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String key) {
        c.getSource().m_81352_(Component.m_237115_(key));
        return 0;
    }
}
