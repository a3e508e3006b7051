/*
 * Registers the /salas command tree: one subcommand any player can use to leave a room, and
 * staff-only subcommands that list the configured rooms, show live rooms and pending returns,
 * reload salas.json, send oneself to a room, force another player back, and import a room's
 * schematic as an arena model. Each executor hands the work to SalasConfig, SalasApi, SalasServico
 * or SalasImportar and reports back through responder. Executors return 1 on success and 0
 * otherwise. The room-id suggestions read the current catalogue on every request, so a reload
 * changes them without registering the tree again.
 */
package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.mojang.brigadier.CommandDispatcher;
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

/**
 * O {@code /salas}: sair de uma sala, e para a staff listar, ver as ativas, recarregar o
 * {@code salas.json}, levar, devolver e importar.
 */
final class SalasComandos {
    private SalasComandos() {}

    /** Sugestões com os ids que o {@code salas.json} ATUAL conhece — não uma lista fixa. */
    private static final SuggestionProvider<CommandSourceStack> SALAS =
            (ctx, builder) -> SharedSuggestionProvider.m_82970_(SalasConfig.get().salas().keySet(), builder);

    /**
     * Builds the whole tree in one register call; every subcommand after sair carries a requires
     * predicate, so a source that fails it neither sees nor runs it.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("salas")
                // /salas sair — qualquer jogador
                .then(Commands.m_82127_("sair").executes(SalasComandos::sair))
                .then(Commands.m_82127_("listar").requires(s -> s.m_6761_(2))
                        .executes(SalasComandos::listar))
                .then(Commands.m_82127_("ativas").requires(s -> s.m_6761_(2))
                        .executes(SalasComandos::ativas))
                .then(Commands.m_82127_("recarregar").requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // carregar returns an empty string when the file was read or is
                            // absent, and the refusal reason otherwise; on refusal the previous
                            // catalogue stays in force, which is what the reply states.
                            String erro = SalasConfig.carregar();
                            responder(ctx, erro.isEmpty()
                                    ? "salas.json lido (" + SalasConfig.get().salas().size()
                                    + " salas; ativo=" + SalasConfig.get().ativo() + ")"
                                    : "salas.json recusado (fica o anterior): " + erro);
                            return erro.isEmpty() ? 1 : 0;
                        }))
                // ir/devolver: ações da staff
                .then(Commands.m_82127_("ir").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("sala", StringArgumentType.word()).suggests(SALAS)
                                .executes(ctx -> {
                                    // The player running the command is the one sent, and the
                                    // origin string "staff:" plus their name records who asked.
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    SalasApi.Pedido pedido = SalasApi.levar(sp,
                                            StringArgumentType.getString(ctx, "sala"),
                                            "staff:" + sp.m_36316_().getName(), null, null);
                                    // The reply always starts with the result, adds the reason in
                                    // parentheses only when it is non-empty, and adds the room id
                                    // only when the request carries a room; for example, an empty
                                    // reason and room "r1" give "<result> r1".
                                    responder(ctx, pedido.resultado()
                                            + (pedido.motivo().isEmpty() ? "" : " (" + pedido.motivo() + ")")
                                            + (pedido.sala() == null ? "" : " " + pedido.sala().id()));
                                    // Success is judged by naSala, so any outcome that leaves the
                                    // player outside the room returns 0.
                                    return pedido.naSala() ? 1 : 0;
                                })))
                .then(Commands.m_82127_("devolver").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("alvo", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ServerPlayer alvo = EntityArgument.m_91474_(ctx, "alvo");
                            // A false result is reported as the target not being in a room.
                            boolean ok = SalasServico.forcarVolta(alvo);
                            // Logged on every run, whether the forced return worked or not.
                            SalasServico.LOG.info("[Salas] {} forçou a volta de {}",
                                    ctx.getSource().m_81368_(), alvo.m_36316_().getName());
                            responder(ctx, ok
                                    ? "volta pedida para " + alvo.m_36316_().getName()
                                    : alvo.m_36316_().getName() + " não está numa sala");
                            return ok ? 1 : 0;
                        })))
                // importa o schematic da sala como modelo de arena
                .then(Commands.m_82127_("importar").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("sala", StringArgumentType.word()).suggests(SALAS)
                                .executes(ctx -> {
                                    String resposta = SalasImportar.importar(
                                            StringArgumentType.getString(ctx, "sala"));
                                    SalasServico.LOG.info("[Salas] importar por {}: {}",
                                            ctx.getSource().m_81368_(), resposta);
                                    responder(ctx, resposta);
                                    // importar's reply begins with "ok" only after a successful
                                    // save, so that prefix is the status.
                                    return resposta.startsWith("ok") ? 1 : 0;
                                }))));
    }

    /**
     * Unlike the other subcommands, this one has no permission gate, so any player can leave.
     */
    private static int sair(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        // conta também quem ainda tem a âncora da sala (volta pendente)
        if (SalasApi.salaDe(sp.m_20148_()).isEmpty() && !AncoraSala.tem(sp)) {
            sp.m_5661_(Component.m_237115_("salas.aviso.fora_de_sala"), false);
            return 0;
        }
        // The check above already established that the player is in a room or still holds its
        // anchor, so the result of forcarVolta is not consulted and 1 is returned.
        SalasServico.forcarVolta(sp);
        return 1;
    }

    /**
     * Prints a header with the active flag and pularSalaoNoLogin, then one line per configured
     * room, then the last load error if there is one.
     */
    private static int listar(CommandContext<CommandSourceStack> ctx) {
        responder(ctx, "salas (ativo=" + SalasConfig.get().ativo()
                + ", pularSalaoNoLogin=" + SalasConfig.get().pularSalaoNoLogin() + "):");
        for (var e : SalasConfig.get().salas().entrySet()) {
            SalaDef s = e.getValue();
            // Mind rooms show "mente"; other rooms show "arena:" plus modeloOu(key). The "SEM
            // MODELO" note is added only while the rooms system is active and the arenas API has
            // no model under that id.
            String tipo = s.mente() ? "mente"
                    : "arena:" + s.modeloOu(e.getKey())
                            + (SalasApi.ativo() && ChampionsArenasApi.modelo(
                            s.modeloOu(e.getKey())).isEmpty() ? " (SEM MODELO: mundo aberto)" : "");
            // For example, a room "torre" with limit 4 and no schematic prints " • torre —
            // arena:<model>, <mode> até 4".
            responder(ctx, " • " + e.getKey() + " — " + tipo + ", " + s.modo
                    + " até " + s.limite()
                    + (s.schematic.isEmpty() ? "" : ", schematic " + s.schematic));
        }
        // Shows a refused reload even though the older catalogue is still listed above.
        if (!SalasConfig.ultimoErro().isEmpty()) {
            responder(ctx, " ! salas.json: " + SalasConfig.ultimoErro());
        }
        return 1;
    }

    private static int ativas(CommandContext<CommandSourceStack> ctx) {
        // Even when both collections are empty this answers 1, because an empty state is a valid
        // answer.
        if (SalasServico.SALAS.isEmpty() && SalasServico.PENDENTES.isEmpty()) {
            responder(ctx, "nenhuma sala viva, nenhuma volta pendente");
            return 1;
        }
        for (SalaViva sala : SalasServico.salas()) {
            responder(ctx, " • " + sala.descricao());
        }
        // Pending returns are reported only as a count, not per player.
        if (!SalasServico.PENDENTES.isEmpty()) {
            responder(ctx, " • voltas pendentes: " + SalasServico.PENDENTES.size());
        }
        return 1;
    }

    /**
     * Every reply in this class goes through here as a plain-text Component sent back to the
     * command source.
     */
    private static void responder(CommandContext<CommandSourceStack> ctx, String texto) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(texto), false);
    }
}
