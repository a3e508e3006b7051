/*
 * Registers the /linhagemadmin command tree when Forge fires its command registration event. Each
 * subcommand that names a player turns that argument into the player's UUID text through nome and
 * passes it to ChampionsLinhagemApi. Calls returning a boolean go through resultado, which uses
 * lastError as the failure text. Calls returning text, and the reload count, go straight to
 * responder. responder prefixes the message, sends it as feedback or as an error, and returns 1 or
 * 0 as the command result.
 */
package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comandos de administracao da linhagem (/linhagemadmin), restritos a OP nivel 2.
 * Todo erro volta escrito com a mensagem da API.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class LinhagemComandoServidor {
    /**
     * Root word of the command, under which every subcommand is attached.
     */
    public static final String RAIZ = "linhagemadmin";

    /**
     * Only static members are used, so instances are never created.
     */
    private LinhagemComandoServidor() { }

    /**
     * The event handler only hands the event's dispatcher to the package-visible overload below,
     * which accepts any dispatcher.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        registrar(event.getDispatcher());
    }

    /**
     * Brigadier enforces the argument bounds before any handler runs. somar accepts -999..999,
     * definir accepts 0..999 and conceder's pr accepts -1..14, so out-of-range numbers never reach
     * the API. The node name is a single word, while recibo is a greedy string that takes the rest
     * of the line, which is why it is the last argument of conceder. info and recibos always
     * answer as success with the API text, redistribuir passes the fixed reason "admin", and ligar
     * and suspender differ only in the flag they pass.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_(RAIZ)
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("recarregar")
                        .executes(c -> {
                            int n = ChampionsLinhagemApi.reload();
                            // A negative count is treated as failure and the message comes from
                            // lastError. A count such as 3 gives "config recarregada: 3
                            // jogador(es) atualizado(s)".
                            return responder(c, n >= 0,
                                    n >= 0
                                            ? "config recarregada: " + n + " jogador(es) atualizado(s)"
                                            : ChampionsLinhagemApi.lastError());
                        }))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> responder(c, true,
                                        ChampionsLinhagemApi.stateJson(nome(c))))))
                .then(Commands.m_82127_("pontos")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("somar")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(-999, 999))
                                                .executes(c -> resultado(c,
                                                        ChampionsLinhagemApi.addPoints(nome(c),
                                                                IntegerArgumentType.getInteger(c, "n"))))))
                                .then(Commands.m_82127_("definir")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 999))
                                                .executes(c -> resultado(c,
                                                        ChampionsLinhagemApi.setPoints(nome(c),
                                                                IntegerArgumentType.getInteger(c, "n"))))))))
                .then(Commands.m_82127_("desbloquear")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("no", StringArgumentType.word())
                                        .executes(c -> resultado(c,
                                                ChampionsLinhagemApi.unlockNode(nome(c),
                                                        StringArgumentType.getString(c, "no")))))))
                .then(Commands.m_82127_("bloquear")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("no", StringArgumentType.word())
                                        .executes(c -> resultado(c,
                                                ChampionsLinhagemApi.lockNode(nome(c),
                                                        StringArgumentType.getString(c, "no")))))))
                .then(Commands.m_82127_("recibos")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> responder(c, true,
                                        ChampionsLinhagemApi.listReceipts(nome(c))))))
                .then(Commands.m_82127_("conceder")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("pr", IntegerArgumentType.integer(-1, 14))
                                        .then(Commands.m_82129_("recibo", StringArgumentType.greedyString())
                                                .executes(c -> resultado(c,
                                                        ChampionsLinhagemApi.grantReceipt(nome(c),
                                                                StringArgumentType.getString(c, "recibo"),
                                                                IntegerArgumentType.getInteger(c, "pr"))))))))
                .then(Commands.m_82127_("revogar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("recibo", StringArgumentType.greedyString())
                                        .executes(c -> resultado(c,
                                                ChampionsLinhagemApi.revokeReceipt(nome(c),
                                                        StringArgumentType.getString(c, "recibo")))))))
                .then(Commands.m_82127_("ligar")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> resultado(c,
                                        ChampionsLinhagemApi.setEnabledForPlayer(nome(c), true)))))
                .then(Commands.m_82127_("suspender")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> resultado(c,
                                        ChampionsLinhagemApi.setEnabledForPlayer(nome(c), false)))))
                .then(Commands.m_82127_("redistribuir")
                        .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(c -> resultado(c,
                                        ChampionsLinhagemApi.respec(nome(c), "admin"))))));
    }

    /** UUID do jogador do argumento "jogador", em texto. */
    private static String nome(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // If the player argument cannot be resolved, a CommandSyntaxException propagates out of
        // executes, so no API call is made for that command.
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        // The API is always addressed by the player's UUID string, not by the player's name.
        return p.m_20148_().toString();
    }

    private static int resultado(CommandContext<CommandSourceStack> c, boolean ok) {
        // On failure the text is whatever lastError holds right after the call, so it depends on
        // the API having set it during that same call.
        return responder(c, ok, ok ? "ok" : ChampionsLinhagemApi.lastError());
    }

    private static int responder(CommandContext<CommandSourceStack> c, boolean ok, String texto) {
        // Null or empty text falls back to "ok" or "falhou" by outcome, so a failure with no
        // lastError still shows "[Linhagem] falhou".
        String t = "[Linhagem] " + (texto == null || texto.isEmpty() ? (ok ? "ok" : "falhou") : texto);
        if (ok) {
            c.getSource().m_288197_(() -> Component.m_237113_(t), true);
        } else {
            c.getSource().m_81352_(Component.m_237113_(t));
        }
        // Brigadier takes this as the command result, so 1 reports one success and 0 reports none.
        return ok ? 1 : 0;
    }
}
