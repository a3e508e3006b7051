/*
 * Registers two command trees for the cajado. The staff tree under dmzsintonia can reload, show
 * status JSON, grant a grade, reset and set the capricho. The player tree under sintonia opens the
 * page, starts an exercise, exam or round, retries, or leaves. Most handlers call PortaCajado or
 * CajadoServico, which return a String that is empty on success and otherwise names the refusal;
 * that string picks the success or refused message. dizer turns the outcome into chat feedback and
 * a result of 1 or 0.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;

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
public final class CajadoComando {
    private CajadoComando() { }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // The whole staff tree sits behind a source check at level 2; the player tree further down
        // has no such check.
        event.getDispatcher().register(Commands.m_82127_("dmzsintonia").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("cajado")
                        .then(Commands.m_82127_("recarregar").executes(context -> {
                            // An empty reason means the reload went through; otherwise the reason
                            // becomes the argument of the refused message.
                            String qual = PortaCajado.INSTANCIA.recarregar();
                            return dizer(context, qual.isEmpty(), qual.isEmpty() ? "cajado.staff.recarregado" : "cajado.staff.recusado", qual);
                        }))
                        .then(Commands.m_82127_("status").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .executes(context -> {
                                    ServerPlayer jogador = EntityArgument.m_91474_(context, "jogador");
                                    // The state goes back as raw JSON text to the caller only,
                                    // with broadcast off.
                                    context.getSource().m_288197_(() -> Component.m_237113_(PortaCajado.INSTANCIA.estadoJson(jogador)), false);

                                    return 1;
                                })))
                        .then(Commands.m_82127_("conceder").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("nivel", IntegerArgumentType.integer(1, 3))
                                        .then(Commands.m_82129_("nota", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(Arrays.stream(NotaExame.values()).map(nota -> nota.id), builder))
                                                .executes(CajadoComando::conceder)))))
                        .then(Commands.m_82127_("zerar").then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(context -> {
                            ServerPlayer jogador = EntityArgument.m_91474_(context, "jogador");
                            SintoniaEstado estado = SintoniaServico.estado(CajadoServico.dados(jogador));
                            // With no sintonia state the reset count is 0, and the command still
                            // reports success with that count.
                            int resets = estado == null ? 0 : CajadoProgresso.zerar(estado, null);

                            // Both the cajado screen and the full sintonia state are resent, so
                            // the client sees the reset.
                            CajadoTela.enviar(jogador);
                            SintoniaServico.enviarEstado(jogador, true);

                            return dizer(context, true, "cajado.staff.zerado", jogador.m_36316_().getName(), resets);
                        })))
                        .then(Commands.m_82127_("capricho").then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(Arrays.stream(Capricho.values()).map(Capricho::id), builder))
                                .executes(context -> {
                                    String qual = PortaCajado.INSTANCIA.definirCapricho(StringArgumentType.getString(context, "id"));

                                    // On success the message names the requested id; on refusal it
                                    // names the reason.
                                    return dizer(context, qual.isEmpty(), qual.isEmpty() ? "cajado.staff.capricho" : "cajado.staff.recusado",
                                            qual.isEmpty() ? StringArgumentType.getString(context, "id") : qual);
                                })))));

        // Bare "sintonia cajado" and "entrar" without an exercise both open the page. An exercise
        // typed with dots has them turned into underscores before comecar, so "demo.x" also hits
        // the demo refusal.
        event.getDispatcher().register(Commands.m_82127_("sintonia")
                .then(Commands.m_82127_("cajado")
                        .executes(CajadoComando::pagina)
                        .then(Commands.m_82127_("entrar").executes(CajadoComando::pagina)
                                .then(Commands.m_82129_("exercicio", StringArgumentType.word()).executes(context -> comecar(context,
                                        MaquinaCajado.Tipo.EXERCICIO, StringArgumentType.getString(context, "exercicio").replace('.', '_'), 0, 0, false))))
                        .then(Commands.m_82127_("exame").then(Commands.m_82129_("nivel", IntegerArgumentType.integer(1, 3)).executes(context -> comecar(context,
                                        MaquinaCajado.Tipo.EXAME, "", IntegerArgumentType.getInteger(context, "nivel"), 0, false))
                                .then(Commands.m_82127_("capricho").executes(context -> comecar(context,
                                        MaquinaCajado.Tipo.EXAME, "", IntegerArgumentType.getInteger(context, "nivel"), 0, true)))))
                        .then(Commands.m_82127_("rodada").then(Commands.m_82129_("nivel", IntegerArgumentType.integer(1, 3))
                                .then(Commands.m_82129_("rodada", IntegerArgumentType.integer(1, 3)).executes(context -> comecar(context,
                                        MaquinaCajado.Tipo.RODADA, "", IntegerArgumentType.getInteger(context, "nivel"),
                                        IntegerArgumentType.getInteger(context, "rodada"), false)))))
                        .then(Commands.m_82127_("denovo").executes(context -> deNovo(context, false)))
                        .then(Commands.m_82127_("checkpoint").executes(context -> deNovo(context, true)))
                        .then(Commands.m_82127_("sair").executes(context -> CajadoServico.parar(context.getSource().m_81375_())
                                ? 1 : dizer(context, false, "cajado.recusa.sem_sessao")))));
    }

    /**
     * Always returns 1; the page step runs before enviar, so the screen that is sent reflects it.
     */
    private static int pagina(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer jogador = context.getSource().m_81375_();
        CajadoTela.pagina(jogador);
        CajadoTela.enviar(jogador);

        return 1;
    }

    /** Inicia o treino pedido; uma recusa sempre volta ao jogador com sua pagina. */
    private static int comecar(CommandContext<CommandSourceStack> context, MaquinaCajado.Tipo tipo, String exercicio,
                               int nivel, int rodada, boolean comCapricho) throws CommandSyntaxException {
        // Exercicios de demonstracao nao podem ser iniciados por comando.
        if (exercicio.startsWith("demo_")) return dizer(context, false, "cajado.recusa.exercicio_desconhecido");
        ServerPlayer jogador = context.getSource().m_81375_();
        // exercicio is empty for exams and rounds, and rodada is 0 outside rounds. comCapricho is
        // set only by the "exame <nivel> capricho" branch.
        String qual = CajadoServico.iniciar(jogador, tipo, exercicio, nivel, rodada, comCapricho, false);

        // The refusal view is built before responder sees qual and is passed either way.
        // responder's boolean becomes the result of 1 or 0.
        return PortaCajado.responder(jogador, qual, CajadoTela.recusa(jogador, tipo, exercicio, nivel, comCapricho, qual)) ? 1 : 0;
    }

    /**
     * The checkpoint branch passes true for incluirRemessas and denovo passes false; otherwise
     * this mirrors comecar.
     */
    private static int deNovo(CommandContext<CommandSourceStack> context, boolean incluirRemessas) throws CommandSyntaxException {
        ServerPlayer jogador = context.getSource().m_81375_();
        String qual = CajadoServico.deNovo(jogador, incluirRemessas);

        return PortaCajado.responder(jogador, qual, CajadoTela.recusaDeNovo(jogador, qual)) ? 1 : 0;
    }

    /** Concessao de staff; a chave leva o nome do jogador e o instante da concessao. */
    private static int conceder(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer jogador = EntityArgument.m_91474_(context, "jogador");
        // An unknown grade id gives null and is refused with "nota" as the reason argument.
        NotaExame nota = NotaExame.porId(StringArgumentType.getString(context, "nota"));

        if (nota == null) return dizer(context, false, "cajado.staff.recusado", "nota");
        // Because the key carries CajadoServico.agora(), grants of the same level and grade at
        // different instants produce different keys.
        String key = "staff:conceder:" + jogador.m_36316_().getName() + ":" + CajadoServico.agora();
        String qual = PortaCajado.INSTANCIA.conceder(jogador, IntegerArgumentType.getInteger(context, "nivel"), nota, key);

        return dizer(context, qual.isEmpty(), qual.isEmpty() ? "cajado.staff.concedido" : "cajado.staff.recusado",
                qual.isEmpty() ? jogador.m_36316_().getName() : qual);
    }

    private static int dizer(CommandContext<CommandSourceStack> context, boolean ok, String chave, Object... args) {
        // Success uses the success path with broadcast on, so other operators can see it too;
        // failure goes to the caller as an error. The returned 1 or 0 is the command's result
        // count.
        if (ok) context.getSource().m_288197_(() -> Component.m_237110_(chave, args), true);
        else context.getSource().m_81352_(Component.m_237110_(chave, args));

        return ok ? 1 : 0;
    }
}
