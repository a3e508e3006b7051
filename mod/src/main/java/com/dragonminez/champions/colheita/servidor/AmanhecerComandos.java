/*
 * Registers the server commands that drive the dawn event: an admin tree under "amanheceradm" and
 * a player tree under "amanhecer". Almost every admin branch calls one ChampionsAmanhecerApi
 * operation and hands its string result to res, which turns an empty result into a translated ok
 * message and anything else into a translated error. The status branch instead prints the lines
 * built by AmanhecerStatus. After a successful schedule or start, res may add an extra line about
 * the Christmas service. The player tree calls AmanhecerServico directly.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.ambiente.servidor.NatalServico;
import com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The subscriber annotation lets the event bus find registrar and call it when commands are
 * registered; nothing else here needs wiring.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmanhecerComandos {

    /**
     * All members are static, so the class is never instantiated.
     */
    private AmanhecerComandos() {
    }

    /**
     * Holds the block names of the stages whose show() is true, in enum declaration order,
     * computed once when the class loads.
     */
    static final String[] BLOCOS = Arrays.stream(AmanhecerServico.Etapa.values())
            .filter(AmanhecerServico.Etapa::show)
            .map(AmanhecerServico.Etapa::bloco).toArray(String[]::new);

    /**
     * Offers BLOCOS as completions for the bloco argument of both pular and forcar. It only
     * suggests: the word argument still accepts any token, and checking the name is left to the
     * API call.
     */
    static final SuggestionProvider<CommandSourceStack> SUGERE_BLOCO =
            (c, b) -> SharedSuggestionProvider.m_82967_(BLOCOS, b);

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // Two roots are registered: the admin tree, gated by the requires check on the source, and
        // the ungated player tree.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        // Argument ranges bound the API inputs. agendar em takes 0.25 to 20160 minutes, and 20160
        // minutes is 14 days. iniciar with no argument schedules 0.5 minutes. With seconds from 15
        // to 3600, it divides by 60D so fractions survive: 90 s gives 1.5 minutes, not 1. semente
        // n runs from 1 to 0xFFFFFFFF. teste ensaio defaults to 8 seconds and accepts 2 to 120, so
        // parar's ensaio(0) is the only way to pass zero.
        d.register(Commands.m_82127_("amanheceradm").requires(s -> s.m_6761_(2))

                .then(Commands.m_82127_("status").executes(AmanhecerComandos::status))

                .then(Commands.m_82127_("recarregar")
                        .executes(c -> res(c, ChampionsAmanhecerApi.recarregar(), "recarregar")))

                .then(Commands.m_82127_("agendar")
                        .then(Commands.m_82127_("em").then(Commands.m_82129_("minutos", DoubleArgumentType.doubleArg(0.25, 20160))
                                .executes(c -> res(c, ChampionsAmanhecerApi.agendarEmMinutos(DoubleArgumentType.getDouble(c, "minutos")), "agendar"))))

                        .then(AmanhecerAgendaArgs.dataHora(c -> res(c, ChampionsAmanhecerApi.agendar(
                                StringArgumentType.getString(c, "data"), StringArgumentType.getString(c, "hora")), "agendar"))))

                .then(Commands.m_82127_("iniciar")
                        .executes(c -> res(c, ChampionsAmanhecerApi.agendarEmMinutos(0.5), "iniciar"))
                        .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(15, 3600))
                                .executes(c -> res(c, ChampionsAmanhecerApi.agendarEmMinutos(IntegerArgumentType.getInteger(c, "segundos") / 60D), "iniciar"))))

                .then(Commands.m_82127_("cancelar")
                        .executes(c -> res(c, ChampionsAmanhecerApi.cancelar(), "cancelar")))

                .then(Commands.m_82127_("pular")
                        .executes(c -> res(c, ChampionsAmanhecerApi.pular(), "pular"))
                        .then(Commands.m_82129_("bloco", StringArgumentType.word()).suggests(SUGERE_BLOCO)
                                .executes(c -> res(c, ChampionsAmanhecerApi.pularAte(StringArgumentType.getString(c, "bloco")), "pular"))))

                .then(Commands.m_82127_("forcar")
                        .then(Commands.m_82129_("bloco", StringArgumentType.word()).suggests(SUGERE_BLOCO)
                                .executes(c -> res(c, ChampionsAmanhecerApi.forcar(StringArgumentType.getString(c, "bloco")), "forcar"))))

                .then(Commands.m_82127_("semente")
                        .then(Commands.m_82127_("sortear").executes(c -> res(c, ChampionsAmanhecerApi.sortearSemente(), "semente")))
                        .then(Commands.m_82129_("n", LongArgumentType.longArg(1, 0xFFFFFFFFL))
                                .executes(c -> res(c, ChampionsAmanhecerApi.fixarSemente(LongArgumentType.getLong(c, "n")), "semente"))))

                .then(Commands.m_82127_("volta")
                        .then(Commands.m_82127_("aqui").executes(c -> res(c,
                                ChampionsAmanhecerApi.voltaAqui(c.getSource().m_81375_()), "volta")))
                        .then(Commands.m_82127_("padrao").executes(c -> res(c, ChampionsAmanhecerApi.voltaPadrao(), "volta"))))

                .then(Commands.m_82127_("fecho")
                        .then(Commands.m_82127_("aqui").executes(c -> res(c,
                                ChampionsAmanhecerApi.fechoAqui(c.getSource().m_81375_()), "fecho")))
                        .then(Commands.m_82127_("padrao").executes(c -> res(c, ChampionsAmanhecerApi.fechoPadrao(), "fecho")))
                        .then(Commands.m_82127_("desligar").executes(c -> res(c, ChampionsAmanhecerApi.fechoDesligar(), "fecho"))))

                .then(Commands.m_82127_("aurora")
                        .then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0, 100))
                                .executes(c -> res(c, ChampionsAmanhecerApi.auroraPercentual(DoubleArgumentType.getDouble(c, "pct")), "aurora"))))

                .then(Commands.m_82127_("ficha")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .then(Commands.m_82129_("golpes", DoubleArgumentType.doubleArg(0))
                                        .then(Commands.m_82129_("lumes", DoubleArgumentType.doubleArg(0))
                                                .then(Commands.m_82129_("presenca", DoubleArgumentType.doubleArg(0))
                                                        .executes(c -> res(c, ChampionsAmanhecerApi.fichaTeste(
                                                                StringArgumentType.getString(c, "jogador"),
                                                                DoubleArgumentType.getDouble(c, "golpes"),
                                                                DoubleArgumentType.getDouble(c, "lumes"),
                                                                DoubleArgumentType.getDouble(c, "presenca")), "ficha")))))))

                .then(Commands.m_82127_("premiar")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .executes(c -> res(c, ChampionsAmanhecerApi.premiar(StringArgumentType.getString(c, "jogador")), "premiar"))))

                .then(Commands.m_82127_("resetar")
                        .executes(c -> res(c, ChampionsAmanhecerApi.resetar(), "resetar")))

                .then(Commands.m_82127_("teste")
                        .then(Commands.m_82127_("vida")
                                .then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0.1, 100))
                                        .executes(c -> res(c, ChampionsAmanhecerApi.vidaGuardiao(DoubleArgumentType.getDouble(c, "pct")), "vida"))))
                        .then(Commands.m_82127_("gatilho")
                                .executes(c -> res(c, ChampionsAmanhecerApi.gatilhoTeste(), "gatilho")))
                        .then(Commands.m_82127_("ensaio")
                                .executes(c -> res(c, ChampionsAmanhecerApi.ensaio(8), "ensaio"))
                                .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(2, 120))
                                        .executes(c -> res(c, ChampionsAmanhecerApi.ensaio(DoubleArgumentType.getDouble(c, "segundos")), "ensaio"))))
                        .then(Commands.m_82127_("parar")
                                .executes(c -> res(c, ChampionsAmanhecerApi.ensaio(0), "parar")))
                        .then(Commands.m_82127_("engasgo")
                                .then(Commands.m_82129_("ms", IntegerArgumentType.integer(1, 10000))
                                        .executes(c -> res(c, ChampionsAmanhecerApi.engasgo(IntegerArgumentType.getInteger(c, "ms")), "engasgo"))))));

        // The player root: ir acts for the calling player, and status is read-only.
        d.register(Commands.m_82127_("amanhecer")
                .then(Commands.m_82127_("ir").executes(c -> {
                    // ir returns an empty string on success, or otherwise a translation key that
                    // is shown as the failure text.
                    String p = AmanhecerServico.ir(c.getSource().m_81375_());
                    if (!p.isEmpty()) c.getSource().m_81352_(Component.m_237115_(p));
                    // The command result mirrors the outcome: 1 on success, 0 when a key was
                    // reported.
                    return p.isEmpty() ? 1 : 0;
                }))
                .then(Commands.m_82127_("status").executes(c -> {
                    // The stage name is lower-cased with Locale.ROOT so the translation key stays
                    // the same whatever the server's default locale; a Turkish locale, for
                    // example, would otherwise turn "I" into a dotless "ı". The start time goes
                    // through AmanhecerServico.quando for display.
                    c.getSource().m_288197_(() -> Component.m_237110_("colheita.amanhecer.status",
                            AmanhecerServico.quando(ChampionsAmanhecerApi.t0Ms()),
                            Component.m_237115_("colheita.amanhecer.etapa." + ChampionsAmanhecerApi.etapa().toLowerCase(Locale.ROOT))), false);
                    return 1;
                })));
    }

    /**
     * Prefers the server instance held by AmanhecerServico and falls back to the command source's
     * server when that is null, so status still works before the service has stored one.
     */
    static int status(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = AmanhecerServico.servidor();
        if (server == null) {
            server = c.getSource().m_81377_();
        }
        // Each status line is sent as its own message, with the flag set to false.
        for (Component linha : AmanhecerStatus.linhas(server)) {
            c.getSource().m_288197_(() -> linha, false);
        }
        return 1;
    }

    // An empty result means success; otherwise it is "key" or "key|arg" naming the error message.
    static int res(CommandContext<CommandSourceStack> c, String res, String acao) {
        // A null result counts the same as an empty one, so an API method that returns null is
        // still reported as success.
        if (res == null || res.isEmpty()) {
            // The ok message key is built from acao, so every action name passed to res needs a
            // matching "adm.ok." translation.
            c.getSource().m_288197_(() -> Component.m_237115_("colheita.amanhecer.adm.ok." + acao), true);
            // Only the two scheduling actions check for the Christmas notice.
            if ("agendar".equals(acao) || "iniciar".equals(acao)) {
                String aviso;
                // Any runtime or linkage failure from NatalServico is swallowed and treated as no
                // notice, so a problem there never turns a successful scheduling into a failed
                // command.
                try {
                    aviso = NatalServico.avisoParaOShow();
                } catch (RuntimeException | LinkageError e) {
                    aviso = "";
                }
                if (!aviso.isEmpty()) {
                    // The notice string only decides whether a line is shown; the text displayed
                    // comes from AmanhecerStatus.natal().
                    Component linha = AmanhecerStatus.natal();
                    c.getSource().m_288197_(() -> linha, false);
                }
            }
            return 1;
        }
        // The limit of 2 splits only at the first pipe: "k|x|y" gives key "k" and the single
        // argument "x|y", so the argument may itself contain pipes.
        String[] p = res.split("\\|", 2);
        c.getSource().m_81352_(p.length > 1
                ? Component.m_237110_("colheita.amanhecer.adm.erro." + p[0], p[1])
                : Component.m_237115_("colheita.amanhecer.adm.erro." + p[0]));
        // A reported error returns 0, so the command counts as failed.
        return 0;
    }
}
