/*
 * Registers the /dmzviagem command tree when Forge fires its command registration event, allowed
 * only for sources that pass admin. Each subcommand reads a target player and sometimes a body id,
 * calls FastTravelService or FastTravelConfig, and echoes the outcome through ok. The command
 * result is a count or 1/0 for success. Body arguments suggest ids from ChampionsCosmosService.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.planet.PlanetJson;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FastTravelCommands {

    private FastTravelCommands() {}

    /**
     * Suggests only definitions marked landable whose kind is also landable, at most 400 ids;
     * typed ids outside this list are still accepted and checked by the service.
     */
    private static final SuggestionProvider<CommandSourceStack> CORPOS = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(ChampionsCosmosService.definitions().stream()
                    .filter(d -> d.landable() && d.kind().landable())
                    .map(d -> d.id()).limit(400L).collect(Collectors.toList()), b);

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) { register(e.getDispatcher()); }

    /**
     * Passes when the source meets m_6761_(2), or when its entity is a ServerPlayer that
     * FastTravelPermissions.admin accepts.
     */
    private static boolean admin(CommandSourceStack s) {
        return s.m_6761_(2)
                || (s.m_81373_() instanceof ServerPlayer p && FastTravelPermissions.admin(p));
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("dmzviagem")
                .requires(FastTravelCommands::admin)
                .then(Commands.m_82127_("lista")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    List<String> ids = FastTravelService.unlockedIds(p);
                                    ok(c, p.m_36316_().getName() + " (" + ids.size() + "): "
                                            + String.join(", ", ids));
                                    // The command result is the number of unlocked ids, for
                                    // example 3 for "Name (3): a, b, c".
                                    return ids.size();
                                })))
                .then(Commands.m_82127_("liberar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("corpo", ResourceLocationArgument.m_106984_())
                                        .suggests(CORPOS)
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                            String body = ResourceLocationArgument.m_107011_(c, "corpo").toString();
                                            // "command" is passed as the unlock reason; a false
                                            // return covers both a body that was already unlocked
                                            // and one that is not valid.
                                            boolean ok = FastTravelService.unlock(p, body, "command");
                                            ok(c, (ok ? "liberado: " : "ja liberado ou invalido: ") + body);
                                            return ok ? 1 : 0;
                                        }))))
                .then(Commands.m_82127_("bloquear")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("corpo", ResourceLocationArgument.m_106984_())
                                        .suggests(CORPOS)
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                            String body = ResourceLocationArgument.m_107011_(c, "corpo").toString();
                                            boolean ok = FastTravelService.lock(p, body);
                                            ok(c, (ok ? "bloqueado: " : "nao estava liberado: ") + body);
                                            return ok ? 1 : 0;
                                        }))))
                .then(Commands.m_82127_("limpar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Returns how many unlocked bodies were removed, so 0 means
                                    // the player had none.
                                    int n = FastTravelService.clear(EntityArgument.m_91474_(c, "jogador"));
                                    ok(c, n + " planetas removidos");
                                    return n;
                                })))
                .then(Commands.m_82127_("cotar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("corpo", ResourceLocationArgument.m_106984_())
                                        .suggests(CORPOS)
                                        .executes(c -> {
                                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                            // Only reports the quote text for the player and body;
                                            // nothing is charged.
                                            ok(c, FastTravelService.quoteText(p,
                                                    ResourceLocationArgument.m_107011_(c, "corpo").toString()));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("iniciar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("corpo", ResourceLocationArgument.m_106984_())
                                        .suggests(CORPOS)
                                        .executes(c -> iniciar(c, false))
                                        .then(Commands.m_82127_("gratis").executes(c -> iniciar(c, true))))))
                .then(Commands.m_82127_("recarga")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(c -> {
                                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                                    // cooldownSeconds is read twice, once for the message and once
                                    // for the command result.
                                    ok(c, "recarga: " + FastTravelService.cooldownSeconds(p) + " s");
                                    return FastTravelService.cooldownSeconds(p);
                                })
                                .then(Commands.m_82127_("zerar").executes(c -> {
                                    FastTravelService.clearCooldown(EntityArgument.m_91474_(c, "jogador"));
                                    ok(c, "recarga zerada");
                                    return 1;
                                }))))
                .then(Commands.m_82127_("ligar").executes(c -> chave(c, true)))
                .then(Commands.m_82127_("desligar").executes(c -> chave(c, false)))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                            // load returns null on success or the error text; on an error the
                            // config falls back to defaults and the command returns 0.
                            String erro = FastTravelConfig.load();
                            ok(c, erro == null ? "fast_travel.json recarregado"
                                    : "ERRO (usando o padrao): " + erro);
                            return erro == null ? 1 : 0;
                        }))
                .then(Commands.m_82127_("sessoes").executes(c -> {
                    List<String> l = FastTravelService.sessions();
                    ok(c, l.isEmpty() ? "nenhuma viagem em andamento" : String.join("\n", l));
                    return l.size();
                })));
    }

    private static int iniciar(CommandContext<CommandSourceStack> c, boolean gratis)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        // The same gratis value goes to both trailing parameters.
        String r = FastTravelService.startFromServer(p,
                ResourceLocationArgument.m_107011_(c, "corpo").toString(), gratis, gratis);
        ok(c, "iniciar: " + r);
        // Only the exact reply "OK" counts as success; any other text is shown to the caller and
        // returns 0.
        return "OK".equals(r) ? 1 : 0;
    }

    private static int chave(CommandContext<CommandSourceStack> c, boolean ligar) {
        // Edits the live Values object that get() returns, so the switch takes effect at once
        // without set(), then writes the whole config to FILE.
        FastTravelConfig.Values v = FastTravelConfig.get();
        v.enabled = ligar;
        PlanetJson.save(FastTravelConfig.FILE, v);
        ok(c, "viagem rapida " + (ligar ? "LIGADA" : "DESLIGADA") + " (salvo em " + FastTravelConfig.FILE + ")");
        return 1;
    }

    private static void ok(CommandContext<CommandSourceStack> c, String msg) {
        // The message is built through a supplier and every line gets the "[Viagem rápida] "
        // prefix.
        c.getSource().m_288197_(() -> Component.m_237113_("[Viagem rápida] " + msg), false);
    }
}
