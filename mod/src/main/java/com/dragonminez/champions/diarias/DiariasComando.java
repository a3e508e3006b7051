/*
 * Registers the /dmzdiarias admin command tree and turns each subcommand into a call on
 * DiariasServico, reporting the outcome to the command source. Read-only and reload branches go
 * through msg. The dev branches resolve an online player with jogador, call the service and answer
 * through res, where a null error string means success. Every branch that calls jogador declares
 * an argument named "jogador", because that helper reads it by that exact name.
 */
package com.dragonminez.champions.diarias;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /dmzdiarias — administração (permissão 2); os subcomandos dev só existem com {@code DiariasServico.DEV}. */
final class DiariasComando {

    private DiariasComando() {
    }

    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("dmzdiarias").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("estado")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word()).executes(c ->
                                msg(c, DiariasServico.jogador(StringArgumentType.getString(c, "jogador"), "ver", "", "console")))))
                .then(Commands.m_82127_("recarregar")
                        .executes(c -> msg(c, DiariasServico.recarregar())))
                // subcomandos de teste, só com DiariasServico.DEV
                .then(Commands.m_82127_("dev")
                        .requires(s -> DiariasServico.DEV)
                        .then(Commands.m_82127_("dias")
                                .then(Commands.m_82129_("n", DoubleArgumentType.doubleArg(-400, 400))
                                        .executes(c -> res(c, DiariasServico.devAvancar(DoubleArgumentType.getDouble(c, "n")),
                                                "relógio avançado; hoje = " + DiariasServico.hoje()))))
                        .then(Commands.m_82127_("ms")
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(-86_400_000, 86_400_000))
                                        .executes(c -> res(c, DiariasServico.devAvancarMs(IntegerArgumentType.getInteger(c, "n")),
                                                "relógio avançado; hoje = " + DiariasServico.hoje()))))
                        .then(Commands.m_82127_("tempo")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .then(Commands.m_82129_("min", IntegerArgumentType.integer(0, 1440)).executes(c -> {
                                            // jogador has already told the source the player is
                                            // offline, so returning 0 only marks the command as
                                            // failed.
                                            var p = jogador(c); if (p == null) return 0;
                                            // Minutes become seconds, so 90 gives 5400; the 1440
                                            // maximum gives 86,400, which fits easily in an int.
                                            DiariasServico.estado(p).segundosHoje = IntegerArgumentType.getInteger(c, "min") * 60;
                                            // This runs after the write so the call sees the new
                                            // segundosHoje.
                                            DiariasServico.enviar(p, 0, "", null);
                                            return res(c, null, "tempo de hoje = " + IntegerArgumentType.getInteger(c, "min") + " min");
                                        }))))
                        .then(Commands.m_82127_("missao")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .then(Commands.m_82129_("tipo", StringArgumentType.word())
                                                .then(Commands.m_82129_("qtd", IntegerArgumentType.integer(1, 100_000)).executes(c -> {
                                                    var p = jogador(c); if (p == null) return 0;
                                                    DiariasServico.progredir(p, StringArgumentType.getString(c, "tipo"), IntegerArgumentType.getInteger(c, "qtd"));
                                                    return res(c, null, "progresso enviado");
                                                })))))
                        .then(Commands.m_82127_("resgatar")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word()).executes(c -> {
                                    var p = jogador(c); if (p == null) return 0;
                                    // Both flags false with index 0 asks for the plain claim; the
                                    // branches below set the first flag for the weekly chest and
                                    // the second for the monthly one, each with i from 0 to 15.
                                    return res(c, DiariasServico.devResgatar(p, false, false, 0), "resgate pedido (veja o log)");
                                })
                                .then(Commands.m_82127_("semanal").then(Commands.m_82129_("i", IntegerArgumentType.integer(0, 15)).executes(c -> {
                                    var p = jogador(c); if (p == null) return 0;
                                    return res(c, DiariasServico.devResgatar(p, true, false, IntegerArgumentType.getInteger(c, "i")), "baú semanal pedido");
                                })))
                                .then(Commands.m_82127_("mensal").then(Commands.m_82129_("i", IntegerArgumentType.integer(0, 15)).executes(c -> {
                                    var p = jogador(c); if (p == null) return 0;
                                    return res(c, DiariasServico.devResgatar(p, false, true, IntegerArgumentType.getInteger(c, "i")), "baú mensal pedido");
                                })))))
                        .then(Commands.m_82127_("trocar")  // força uma troca
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .then(Commands.m_82129_("i", IntegerArgumentType.integer(0, 5)).executes(c -> {
                                            var p = jogador(c); if (p == null) return 0;
                                            // The 0..5 range covers the six missions that
                                            // DiariasRegras.normalizar allows at most for
                                            // missoesPorDia.
                                            DiariasServico.trocar(p, IntegerArgumentType.getInteger(c, "i"));
                                            return res(c, null, "troca pedida");
                                        })))))
        );
    }

    private static ServerPlayer jogador(CommandContext<CommandSourceStack> c) {
        // This throws if the calling branch has no argument named "jogador".
        var p = DiariasServico.jogadorOnline(StringArgumentType.getString(c, "jogador"));
        // The offline notice is sent here, so callers only need to check for null.
        if (p == null) c.getSource().m_81352_(Component.m_237113_("[Diárias] jogador offline"));
        return p;
    }

    private static int msg(CommandContext<CommandSourceStack> c, String m) {
        // A null message becomes empty, and '&' is turned into '§' so replies can carry colour
        // codes, for example "&aok" becomes "§aok".
        var t = (m == null ? "" : m).replace('&', '§');
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Diárias] §f" + t), false);
        return 1;
    }

    /** @param erro  se não-null, mostra como falha e retorna 0. */
    private static int res(CommandContext<CommandSourceStack> c, String erro, String ok) {
        // A null erro means success: the ok text is shown with the gold prefix and 1 is returned.
        if (erro == null) {
            c.getSource().m_288197_(() -> Component.m_237113_("§6[Diárias] §f" + ok), false);
            return 1;
        }
        // The failure path sends the error text as is, with no '&' translation.
        c.getSource().m_81352_(Component.m_237113_("[Diárias] " + erro));
        return 0;
    }
}
