/*
 * Registers the /dmzplanet operator command tree. It covers viewing or overriding a planet's power
 * level, listing, starting, stopping and scheduling invasions, and reloading planet, reward, fauna
 * and invasion config. Planet subcommands get the body from the player through PlanetPower.bodyOf
 * and fail with an off-planet message when it returns null. Invasion subcommands print whatever
 * text the invasion API returns. The say and fail helpers return 1 and 0 as the command result,
 * while power returns the level itself.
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
 * Listens on the Forge event bus, so the tree is added whenever RegisterCommandsEvent fires.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetCommands {

    private PlanetCommands() {
    }

    /**
     * Tree shape: power [player | set <level>]; invasion list | active | history | start
     * [definition [player]] | stop <id> [result] | next <seconds>; and reload. start without a
     * definition passes an empty string and the executing player's name. stop without a result
     * sends "cancelled". The definition and id arguments suggest names from InvasionService, and
     * the result argument suggests victory, defeat and cancelled, but each of these accepts any
     * single word and passes it to the API unchanged.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // A single requires check at the root, at level 2, guards every subcommand.
        event.getDispatcher().register(Commands.m_82127_("dmzplanet")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("power")
                        .executes(c -> power(c, c.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> power(c, EntityArgument.m_91474_(c, "player"))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 1_000_000))
                                        .executes(c -> {
                                            // set always works on the executing player's own
                                            // planet, never on a target player.
                                            ServerPlayer p = c.getSource().m_81375_();
                                            String body = PlanetPower.bodyOf(p);
                                            if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
                                            int level = IntegerArgumentType.getInteger(c, "level");
                                            // A level of 0 is passed as null rather than 0. The
                                            // argument only accepts 0 to 1,000,000. The new power
                                            // is then shown as confirmation.
                                            PlanetPower.setLevel(body, level <= 0 ? null : level);
                                            return power(c, p);
                                        }))))
                .then(Commands.m_82127_("invasion")
                        .then(Commands.m_82127_("list")
                                .executes(c -> say(c, ChampionsPlanetInvasionApi.definitions())))
                        .then(Commands.m_82127_("active")
                                .executes(c -> say(c, ChampionsPlanetInvasionApi.active())))
                        .then(Commands.m_82127_("history")
                                .executes(c -> say(c, ChampionsPlanetInvasionApi.history())))
                        .then(Commands.m_82127_("start")
                                .executes(c -> say(c, ChampionsPlanetInvasionApi.start(
                                        "",
                                        c.getSource().m_81375_().m_36316_().getName())))
                                .then(Commands.m_82129_("definition", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                InvasionService.definitions().keySet(), b))
                                        .executes(c -> say(c, ChampionsPlanetInvasionApi.start(
                                                StringArgumentType.getString(c, "definition"),
                                                c.getSource().m_81375_().m_36316_().getName())))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(c -> say(c, ChampionsPlanetInvasionApi.start(
                                                        StringArgumentType.getString(c, "definition"),
                                                        EntityArgument.m_91474_(c, "player")
                                                                .m_36316_().getName()))))))
                        .then(Commands.m_82127_("stop")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                InvasionService.active().keySet(), b))
                                        .executes(c -> say(c, ChampionsPlanetInvasionApi.stop(
                                                StringArgumentType.getString(c, "id"),
                                                "cancelled")))
                                        .then(Commands.m_82129_("result", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                        new String[]{"victory", "defeat", "cancelled"}, b))
                                                .executes(c -> say(c, ChampionsPlanetInvasionApi.stop(
                                                        StringArgumentType.getString(c, "id"),
                                                        StringArgumentType.getString(c, "result")))))))
                        .then(Commands.m_82127_("next")
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                        .executes(c -> {
                                            // Uses the executing player's body and passes the
                                            // seconds count straight to InvasionService.setNext.
                                            // Zero is accepted.
                                            String body = PlanetPower.bodyOf(c.getSource().m_81375_());
                                            if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
                                            InvasionService.setNext(body, IntegerArgumentType.getInteger(c, "seconds"));
                                            return say(c, "OK");
                                        }))))
                .then(Commands.m_82127_("reload")
                        .executes(c -> {
                            // Reloads in a fixed order. It then gathers the invasion API's error
                            // text together with any load error from PlanetPower and
                            // PlanetRewards, one per line.
                            PlanetPower.reload();
                            PlanetRewards.reload();
                            FaunaConfig.load();
                            String errors = ChampionsPlanetInvasionApi.reload();
                            StringBuilder all = new StringBuilder(errors);
                            if (PlanetPower.loadError() != null)
                                all.append('\n').append(PlanetPower.loadError());
                            if (PlanetRewards.loadError() != null)
                                all.append('\n').append(PlanetRewards.loadError());
                            // Stripping removes the leading newline when the invasion errors are
                            // empty but another loader failed. It also makes an all-empty result
                            // count as success.
                            String text = all.toString().strip();
                            if (text.isEmpty()) {
                                // The success message is resolved to a string here and sent on as
                                // plain text.
                                return say(c, Component.m_237115_("dragonminez.planet.cmd.reloaded").getString());
                            }
                            // Any error text is sent back as a failure message, and the command
                            // result is 0.
                            c.getSource().m_81352_(Component.m_237113_(text));
                            return 0;
                        })));
    }

    /**
     * Reports, in gold, the planet's name and level, its climate ("?" if there is none), the
     * short-formatted power and TP for that level at factor 1.0, and the seconds until the next
     * invasion. The return value is the level, so a level-0 planet gives a command result of 0.
     */
    private static int power(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        String body = PlanetPower.bodyOf(p);
        if (body == null) return fail(c, "dragonminez.planet.cmd.off_planet");
        int level = PlanetPower.level(body);
        CosmosPlanetClimate climate = PlanetPower.climate(body);
        c.getSource().m_288197_(() -> Component.m_237110_("dragonminez.planet.cmd.power",
                        new Object[]{body, level, climate == null ? "?" : climate.name(),
                        PlanetPower.shortNumber(PlanetPower.power(level)),
                        PlanetPower.shortNumber(PlanetPower.tp(level, 1.0)),
                        InvasionService.secondsToNext(body)})
                .m_130940_(ChatFormatting.GOLD), false);
        return level;
    }

    /**
     * Echoes text, turning null or blank into "-" so the sender always sees a reply. The result is
     * always 1.
     */
    private static int say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(
                text == null || text.isBlank() ? "-" : text), false);
        return 1;
    }

    /**
     * Sends the translation key as an error and returns 0, so the command counts as failed.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String key) {
        c.getSource().m_81352_(Component.m_237115_(key));
        return 0;
    }
}
