/*
 * Builds the Brigadier command trees for the code feature and turns each service reply into one
 * chat line. registrar registers one player command per accepted name, the fixed "codigo" plus
 * valid config aliases, and one admin tree whose leaves call CodigosServico directly. Each admin
 * leaf passes the returned string to responder, where an "erro:" prefix becomes a failure with
 * result 0 and anything else a success with result 1. Aliases are read from the config when
 * registrar runs, so a later config change adds or drops no command until it runs again.
 */
package com.dragonminez.champions.codigos.servidor;

import com.dragonminez.champions.codigos.comum.CodigosLivro;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Os comandos dos codigos. O jogador: {@code /codigo [codigo]} (e os apelidos da config) abre a
 * tela, ja com o codigo digitado. O admin ({@code /codigosadmin}, operador nivel 2; o segredo pede 4):
 * recarregar, status, listar, info, estatistica, criar, lote, pessoal, ligar, desligar, anunciar,
 * pendentes, receber e segredo rotacionar|aposentar. Cada um responde numa linha.
 */
final class CodigosComandos {

    private CodigosComandos() {
    }

    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Insertion order keeps "codigo" first, and the set drops an alias that equals it or
        // repeats in the config, so each name is registered once.
        Set<String> nomes = new LinkedHashSet<>();
        nomes.add("codigo");
        for (String a : CodigosServico.config().entrada.apelidos) {
            // Only 1 to 32 lowercase letters, digits or underscores pass, and "codigosadmin" is
            // refused so an alias cannot claim the admin name; "resgatar" passes, while
            // "Resgatar", "meu-codigo" or a null entry is skipped.
            if (a != null && a.matches("[a-z0-9_]{1,32}") && !"codigosadmin".equals(a)) nomes.add(a);
        }
        for (String nome : nomes) dispatcher.register(resgate(nome));

        // The segredo branch adds its own requires on top of the tree's check, so both levels
        // apply; lote's integer argument rejects values below 1 before the service is called.
        dispatcher.register(Commands.m_82127_("codigosadmin")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("recarregar")
                        .executes(ctx -> responder(ctx, CodigosServico.recarregar())))
                .then(Commands.m_82127_("status")
                        .executes(CodigosComandos::status))
                .then(Commands.m_82127_("listar")
                        .executes(CodigosComandos::listar))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, vazio(CodigosServico.apiInfo(id(ctx)))))))
                .then(Commands.m_82127_("estatistica")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, vazio(CodigosServico.apiEstatistica(id(ctx)))))))
                .then(Commands.m_82127_("criar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("texto", StringArgumentType.greedyString())
                                        .executes(ctx -> responder(ctx, CodigosServico.apiCriar(id(ctx),
                                                StringArgumentType.getString(ctx, "texto"), quem(ctx)))))))
                .then(Commands.m_82127_("lote")
                        .then(Commands.m_82129_("quantos", IntegerArgumentType.integer(1))
                                .then(Commands.m_82129_("texto", StringArgumentType.greedyString())
                                        .executes(ctx -> responder(ctx, CodigosServico.apiGerarLoteArquivo(
                                                IntegerArgumentType.getInteger(ctx, "quantos"),
                                                StringArgumentType.getString(ctx, "texto"), quem(ctx)))))))
                .then(Commands.m_82127_("pessoal")
                        .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                .then(Commands.m_82129_("texto", StringArgumentType.greedyString())
                                        .executes(ctx -> responder(ctx, CodigosServico.apiGerarPessoal(
                                                StringArgumentType.getString(ctx, "alvo"),
                                                StringArgumentType.getString(ctx, "texto"), quem(ctx)))))))
                .then(Commands.m_82127_("ligar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, CodigosServico.apiLigar(id(ctx), true, quem(ctx))))))
                .then(Commands.m_82127_("desligar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, CodigosServico.apiLigar(id(ctx), false, quem(ctx))))))
                .then(Commands.m_82127_("anunciar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, CodigosServico.anunciarLink(
                                        ctx.getSource().m_81377_(), id(ctx), quem(ctx))))))
                .then(Commands.m_82127_("pendentes")
                        .then(Commands.m_82129_("nick", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, "pendentes: " + CodigosServico.apiPendentes(
                                        StringArgumentType.getString(ctx, "nick"))))))
                .then(Commands.m_82127_("receber")
                        .then(Commands.m_82129_("nick", StringArgumentType.word())
                                .executes(ctx -> responder(ctx, "entregues: " + CodigosServico.apiReceber(
                                        StringArgumentType.getString(ctx, "nick"))))))
                .then(Commands.m_82127_("segredo")
                        .requires(s -> s.m_6761_(4))
                        .then(Commands.m_82127_("rotacionar")
                                .executes(ctx -> responder(ctx, CodigosServico.rotacionarSegredo(quem(ctx)))))
                        .then(Commands.m_82127_("aposentar")
                                .then(Commands.m_82129_("chave", StringArgumentType.word())
                                        .executes(ctx -> responder(ctx, CodigosServico.aposentarSegredo(
                                                StringArgumentType.getString(ctx, "chave"), quem(ctx))))))));
    }

    /** {@code /<nome> [codigo]}: abre a tela do jogador. */
    private static LiteralArgumentBuilder<CommandSourceStack> resgate(String nome) {
        // Without an argument the screen opens with an empty code; greedyString takes the rest of
        // the line, so a code containing spaces arrives whole.
        return Commands.m_82127_(nome)
                .executes(ctx -> abrir(ctx, ""))
                .then(Commands.m_82129_("codigo", StringArgumentType.greedyString())
                        .executes(ctx -> abrir(ctx, StringArgumentType.getString(ctx, "codigo"))));
    }

    private static int abrir(CommandContext<CommandSourceStack> ctx, String codigo) {
        ServerPlayer player = ctx.getSource().m_230896_();
        // A source that is not a player gets a failure message and result 0 instead of a screen.
        if (player == null) {
            ctx.getSource().m_81352_(Component.m_237113_("so jogadores abrem a tela de codigos"));
            return 0;
        }
        // Trimmed here, so spaces typed around the code never reach the screen.
        CodigosServico.abrirTela(player, codigo == null ? "" : codigo.trim());
        return 1;
    }

    private static int listar(CommandContext<CommandSourceStack> ctx) {
        List<String> ids = CodigosServico.apiListar();
        // The count leads the joined ids; ids a and b give "2: a, b".
        return responder(ctx, ids.isEmpty() ? "nenhum codigo" : ids.size() + ": " + String.join(", ", ids));
    }

    /** Mecanica ligada ou nao, o problema pendente, a ponte de pagamento e o freio global. */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CodigosLivro livro = CodigosServico.livro();
        // A null livro reads as "solto" rather than failing, and this reply never starts with
        // "erro:", so status always counts as a success.
        return responder(ctx, "mecânica " + (CodigosServico.ligada() ? "LIGADA" : "DESLIGADA")
                + "; problema: " + (CodigosServico.problema().isEmpty() ? "nenhum" : CodigosServico.problema())
                + "; ponte: " + (CodigosServico.temPonte() ? "sim" : "não")
                + "; freio global: " + (livro != null && livro.freio().freioGlobal(CodigosServico.agora()) ? "puxado" : "solto"));
    }

    private static String id(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "id");
    }

    /** Quem mandou, para a auditoria. */
    private static String quem(CommandContext<CommandSourceStack> ctx) {
        // The source's text name, passed to each changing service call as the actor for the audit.
        return ctx.getSource().m_81368_();
    }

    private static String vazio(String s) {
        // Turns a null or empty lookup from info or estatistica into a not-found failure.
        return s == null || s.isEmpty() ? "erro:nao achei" : s;
    }

    /** Uma linha de resposta; "erro:..." sai como falha. */
    private static int responder(CommandContext<CommandSourceStack> ctx, String resposta) {
        // A null reply becomes empty and goes out as an empty success.
        String r = resposta == null ? "" : resposta;
        // Replies from pendentes and receber carry a label prefix, so they never take this branch.
        if (r.startsWith("erro:")) {
            // Strips the five-character "erro:" prefix, so "erro:nao achei" shows as "nao achei".
            ctx.getSource().m_81352_(Component.m_237113_(r.substring(5)));
            return 0;
        }
        // The false flag keeps the success line to the sender instead of echoing it to other
        // operators.
        ctx.getSource().m_288197_(() -> Component.m_237113_(r), false);
        return 1;
    }
}
