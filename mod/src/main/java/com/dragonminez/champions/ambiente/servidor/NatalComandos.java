/*
 * Builds the single /natalambiente command tree for brigadier and maps each branch to a
 * NatalServico action. registrar is the entry point. chave and the two data methods build the
 * shapes that repeat: on/off switches and a free-text date line. origem and servidor pull
 * arguments and the server out of the command context. Most branches hand the service's answer and
 * a success text to AmbienteComandos.res. status, alinhar and procurar instead give
 * AmbienteComandos.ok a supplier of a text report.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.server.MinecraftServer;

/**
 * Comandos op do {@code /natalambiente}: o Natal do ambiente (fase, datas, degraus, som, textos) e o
 * alinhamento da sua origem com o mapa. Cada ação é uma de {@link NatalServico}, que devolve "" no
 * sucesso ou a mensagem para o operador.
 */
final class NatalComandos {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private NatalComandos() {}

    /**
     * Every branch hangs off the one root, so its op check applies to all subcommands. Switches
     * take a literal on or off.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Argument types already reject some input before the service sees it: transformar seconds
        // and degrau id must be at least 0, and procurar raio at least 1. Bare transformar passes
        // 0.0, which starts the transformation at the show clock's now. rampa, duracao and raio
        // accept any double here, and NatalServico checks rampa > 0 and raio ≥ 16. texto's valor
        // is greedy, so the rest of the line, spaces included, becomes the value. som is built by
        // chave and still takes volume and pausa, because chave returns the literal builder.
        dispatcher.register(Commands.m_82127_("natalambiente")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("status").executes(ctx -> AmbienteComandos.ok(ctx, NatalServico::status)))
                .then(chave("ativo", NatalServico::ligar, "Natal"))
                .then(Commands.m_82127_("pular").executes(ctx -> AmbienteComandos.res(ctx,
                        NatalServico.pular(servidor(ctx)), "transformação pulada")))
                .then(Commands.m_82127_("transformar")
                        .executes(ctx -> AmbienteComandos.res(ctx,
                                NatalServico.transformar(servidor(ctx), 0.0), "transformação começou"))
                        .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(0))
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.transformar(servidor(ctx),
                                        DoubleArgumentType.getDouble(ctx, "segundos")), "transformação marcada"))))
                .then(Commands.m_82127_("reiniciar").executes(ctx -> AmbienteComandos.res(ctx,
                        NatalServico.reiniciar(servidor(ctx)), "Natal de volta a AGUARDANDO")))
                .then(chave("preparar", NatalServico::preparar, "preparar no show"))
                .then(Commands.m_82127_("data").then(data(false)))
                .then(Commands.m_82127_("reserva")
                        .then(Commands.m_82127_("nenhuma").executes(ctx -> AmbienteComandos.res(ctx,
                                NatalServico.reserva(servidor(ctx), "nenhuma", "", ""), "data reserva desligada")))
                        .then(data(true)))
                .then(Commands.m_82127_("degrau")
                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(0))
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.degrau(servidor(ctx),
                                        IntegerArgumentType.getInteger(ctx, "id")), "degrau forçado (0 = automático)"))))
                .then(Commands.m_82127_("rampa")
                        .then(Commands.m_82129_("minutos", DoubleArgumentType.doubleArg())
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.rampa(servidor(ctx),
                                        DoubleArgumentType.getDouble(ctx, "minutos")), "rampa ajustada"))))
                .then(chave("vilao", NatalServico::vilao, "vilão"))
                .then(chave("noite", NatalServico::noite, "noite"))
                .then(chave("contador", NatalServico::contador, "contador"))
                .then(Commands.m_82127_("duracao")
                        .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg())
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.duracao(servidor(ctx),
                                        DoubleArgumentType.getDouble(ctx, "segundos")), "duração ajustada"))))
                .then(Commands.m_82127_("neve")
                        .then(Commands.m_82129_("modo", StringArgumentType.word())
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.neveShow(servidor(ctx),
                                        StringArgumentType.getString(ctx, "modo")), "neve no show ajustada"))))
                .then(chave("arvore", NatalServico::arvore, "árvore no tablado"))
                .then(chave("som", NatalServico::som, "som")
                        .then(Commands.m_82127_("volume")
                                .then(Commands.m_82129_("volume", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.somVolume(servidor(ctx),
                                                DoubleArgumentType.getDouble(ctx, "volume")), "volume ajustado"))))
                        .then(Commands.m_82127_("pausa")
                                .then(Commands.m_82129_("min", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("max", DoubleArgumentType.doubleArg())
                                                .executes(ctx -> AmbienteComandos.res(ctx,
                                                        NatalServico.somPausa(servidor(ctx),
                                                                DoubleArgumentType.getDouble(ctx, "min"),
                                                                DoubleArgumentType.getDouble(ctx, "max")),
                                                        "pausa entre voltas ajustada"))))))
                .then(Commands.m_82127_("texto")
                        .then(Commands.m_82129_("idioma", StringArgumentType.word())
                                .then(Commands.m_82129_("chave", StringArgumentType.word())
                                        .then(Commands.m_82129_("valor", StringArgumentType.greedyString())
                                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.texto(servidor(ctx),
                                                        StringArgumentType.getString(ctx, "idioma"),
                                                        StringArgumentType.getString(ctx, "chave"),
                                                        StringArgumentType.getString(ctx, "valor")), "texto gravado"))))))
                // alinhar and procurar answer with a report, shown as it comes.
                .then(Commands.m_82127_("alinhar").executes(ctx -> AmbienteComandos.ok(ctx,
                        () -> NatalServico.alinhar(servidor(ctx)))))
                .then(Commands.m_82127_("procurar")
                        .then(Commands.m_82129_("raio", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    // The scan runs here, exactly once, before ok is called, and
                                    // the lambda handed to ok only returns the stored report.
                                    String relatorio = NatalServico.procurar(ctx.getSource().m_81375_(),
                                            IntegerArgumentType.getInteger(ctx, "raio"));
                                    // The report is shown as is, whether it says ALINHADO, NÃO
                                    // ALINHADO or lists chunks that were not loaded.
                                    return AmbienteComandos.ok(ctx, () -> relatorio);
                                })))
                .then(Commands.m_82127_("origem")
                        .then(Commands.m_82127_("aqui").executes(ctx -> AmbienteComandos.res(ctx,
                                NatalServico.origemAqui(ctx.getSource().m_81375_()), "origem = onde você está")))
                        .then(Commands.m_82129_("dimensao", ResourceLocationArgument.m_106984_())
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> origem(ctx, null))
                                                        .then(Commands.m_82129_("giro", IntegerArgumentType.integer())
                                                                .executes(ctx -> origem(ctx,
                                                                        IntegerArgumentType.getInteger(ctx, "giro")))))))))
                .then(Commands.m_82127_("raio")
                        .then(Commands.m_82129_("blocos", DoubleArgumentType.doubleArg())
                                .executes(ctx -> AmbienteComandos.res(ctx, NatalServico.raio(servidor(ctx),
                                        DoubleArgumentType.getDouble(ctx, "blocos")), "raio da região ajustado")))));
    }

    /** {@code nome on|off} chamando a ação com true ou false. */
    private static LiteralArgumentBuilder<CommandSourceStack> chave(String nome,
            BiFunction<MinecraftServer, Boolean, String> acao, String dito) {
        // Example: chave("vilao", NatalServico::vilao, "vilão") makes /natalambiente vilao on call
        // vilao(server, true) with the success text "vilão ligado". The bare name has no executes
        // of its own, so on or off must follow it.
        return Commands.m_82127_(nome)
                .then(Commands.m_82127_("on").executes(ctx -> AmbienteComandos.res(ctx,
                        acao.apply(servidor(ctx), true), dito + " ligado")))
                .then(Commands.m_82127_("off").executes(ctx -> AmbienteComandos.res(ctx,
                        acao.apply(servidor(ctx), false), dito + " desligado")));
    }

    /**
     * {@code dd/mm/aaaa hh:mm [fuso]} para a data do evento ou para a reserva. Slashes and colons
     * are not allowed in a plain brigadier word, so the rest of the line is taken and split on
     * spaces.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> data(boolean reserva) {
        // A greedy string takes the rest of the line, so this argument has to be the last in its
        // branch. The event date and the backup date both reuse it, and the flag picks the service
        // method.
        return Commands.m_82129_("quando", StringArgumentType.greedyString())
                .executes(ctx -> data(ctx, reserva));
    }

    private static int data(CommandContext<CommandSourceStack> ctx, boolean reserva) {
        // Splitting a trimmed string always yields at least one element, so partes[0] exists.
        // Tokens after the third are ignored.
        String[] partes = StringArgumentType.getString(ctx, "quando").trim().split("\\s+");
        String data = partes[0];
        // A missing time or zone becomes "", which NatalServico.epoch reads as 00:00 and
        // NatalServico.data and reserva replace with the stored fuso.
        String hora = partes.length > 1 ? partes[1] : "";
        String fuso = partes.length > 2 ? partes[2] : "";
        // A first word such as NENHUMA misses the lowercase literal but still reaches reserva
        // here, and reserva matches it in any case and clears the backup date.
        return reserva
                ? AmbienteComandos.res(ctx, NatalServico.reserva(servidor(ctx), data, hora, fuso), "data reserva marcada")
                : AmbienteComandos.res(ctx, NatalServico.data(servidor(ctx), data, hora, fuso), "data do evento marcada");
    }

    /**
     * giro is null on the branch without it, and NatalServico.origem then keeps the stored yaw.
     * Values that are not multiples of 90 are rejected there.
     */
    private static int origem(CommandContext<CommandSourceStack> ctx, Integer giro) {
        // The dimension goes over as namespace:path text. NatalServico.origem parses it again and
        // answers with an error if no such level exists.
        return AmbienteComandos.res(ctx, NatalServico.origem(servidor(ctx),
                ResourceLocationArgument.m_107011_(ctx, "dimensao").toString(), IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z"), giro),
                "origem marcada");
    }

    private static MinecraftServer servidor(CommandContext<CommandSourceStack> ctx) {
        // Every action gets the server from the command source rather than from a stored
        // reference.
        return ctx.getSource().m_81377_();
    }
}
