/*
 * Builds the /admfauna command tree and turns each subcommand's result into a chat reply. Every
 * executing branch goes through diga, which runs a supplier that produces a string, turns a
 * RuntimeException into a failure message, sends the text to the command source and returns 1. The
 * subcommands hand the real work to FaunaEspacoServico, the Materializador and FaunaEspacoAdmin,
 * while status only reads state from those and from FaunaEspacoConfig. The nascer branch has an
 * optional count, and when it is left out the count passed on is 0.
 */
package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comandos administrativos da fauna do espaço ({@code /admfauna}): status, ligar, desligar,
 * recarregar, limpar e nascer.
 */
public final class FaunaEspacoComandos {
    private FaunaEspacoComandos() {}

    /** Registra a raiz {@code admfauna}, exigindo op nível 2. */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(
                Commands.m_82127_("admfauna")
                        .requires(s -> s.m_6761_(2))

                        .then(Commands.m_82127_("status").executes(c -> diga(c, FaunaEspacoComandos::status)))

                        .then(Commands.m_82127_("desligar").executes(c -> diga(c,
                                () -> "[fauna] " + FaunaEspacoServico.desligar())))
                        .then(Commands.m_82127_("ligar").executes(c -> diga(c,
                                () -> "[fauna] " + FaunaEspacoServico.ligar())))

                        .then(Commands.m_82127_("recarregar").executes(c -> diga(c,
                                () -> "[fauna] recarregar: " + FaunaEspacoServico.recarregar())))

                        .then(Commands.m_82127_("limpar").executes(c -> diga(c, () -> {
                            // The materializer is null when the motor is stopped, and in that case
                            // nothing is cleared and the reply says so.
                            Materializador m = FaunaEspacoServico.materializador();
                            if (m == null) return "[fauna] motor parado";
                            // The count is read before limparTudo runs, so the reply reports how
                            // many bodies existed before clearing.
                            int n = m.corpos();
                            m.limparTudo("limpar");
                            return "[fauna] limpos " + n + " corpos (voltam pela popula\u00e7\u00e3o, perto de jogador)";
                        })))

                        .then(Commands.m_82127_("nascer")
                                .then(Commands.m_82129_("especie", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Only species whose porte reports doMotor are
                                            // suggested, but the typed word is not checked against
                                            // this list here and reaches nascerPerto as is.
                                            for (var e : Especies.todas())
                                                if (e.porte().doMotor()) b.suggest(e.id());
                                            return b.buildFuture();
                                        })

                                        .executes(c -> nascer(c, 0))

                                        .then(Commands.m_82129_("quantos", IntegerArgumentType.integer(1, 16))
                                                .executes(c -> nascer(c, IntegerArgumentType.getInteger(c, "quantos")))))));
    }

    /** Nasce a espécie perto do jogador que roda o comando. */
    private static int nascer(CommandContext<CommandSourceStack> c, int quantos)
            throws CommandSyntaxException {
        // Any CommandSyntaxException thrown while the player or the argument is resolved escapes
        // to Brigadier, because diga only catches what the supplier throws.
        ServerPlayer p = c.getSource().m_81375_();
        String id = StringArgumentType.getString(c, "especie");

        // From the branch without a count, quantos arrives as 0, and the 1 to 16 range applies
        // only when the count is typed.
        return diga(c, () -> "[fauna] nascer: " + FaunaEspacoAdmin.nascerPerto(p, id, quantos));
    }

    /** Resumo do estado da fauna para o comando status. */
    private static String status() {
        StringBuilder sb = new StringBuilder("[fauna] chave ").append(FaunaEspacoChave.ligada() ? "LIGADA" : "desligada");

        if (FaunaEspacoChave.vetadaNaJvm()) sb.append(" (JVM veta)");

        // A null config path is shown as "-", otherwise only the file name is shown, not the full
        // path.
        sb.append(" · arquivo ").append(FaunaEspacoConfig.arquivo() == null ? "-" : FaunaEspacoConfig.arquivo().getFileName())
                .append(" ativo=").append(FaunaEspacoConfig.ativoNoArquivo());

        // The error segment appears only when ultimoErro is non-empty, so ultimoErro must not
        // return null here.
        if (!FaunaEspacoConfig.ultimoErro().isEmpty()) sb.append(" · ERRO: ").append(FaunaEspacoConfig.ultimoErro());

        // só as espécies desligadas são listadas
        List<String> desligadas = Especies.chaves().stream()
                .filter(e -> !FaunaEspacoConfig.habilitada(e)).toList();

        // The list prints in its toString form, for example "[a, b]".
        sb.append(" · esp\u00e9cies desligadas ").append(desligadas.isEmpty() ? "nenhuma" : desligadas);

        Materializador m = FaunaEspacoServico.materializador();

        sb.append("\n").append(m == null ? "motor parado" : m.status());

        ServerLevel s = FaunaEspacoServico.espaco();

        // With no space level loaded, the player count shows 0 instead of failing.
        sb.append("\njogadores no espa\u00e7o ").append(s == null ? 0 : s.m_6907_().size());

        sb.append("\nregistros: ").append(FaunaEspaco.resumo());

        return sb.toString();
    }

    /** Monta a resposta e devolve ao source. Exceção vira texto na resposta. */
    private static int diga(CommandContext<CommandSourceStack> c, Supplier<String> texto) {
        String t;

        try {
            t = texto.get();
        } catch (RuntimeException x) {
            // Only RuntimeException is caught, and Errors still propagate; the exception's
            // toString carries its class name and message.
            t = "[fauna] falhou: " + x;
        }

        String s = t; // lambda exige efetivamente final

        c.getSource().m_288197_(() -> Component.m_237113_(s), true);

        // Returns 1 even when the supplier failed, so Brigadier counts every run as a success.
        return 1;
    }
}
