/*
 * Registers the staff command dmzinvisivel, whose subcommands read and control InvisivelServico.
 * They print status lines, list recent events from its registry with optional filters, show pair
 * diagnostics in both directions, resend for a pair, resync a player, switch the service on or
 * off, reload its config and clear the event history. Handlers that take names look the players up
 * on the server and report the name they could not find. Every reply goes through dizer, and each
 * handler returns an event count or 1 as the command result.
 */
package com.dragonminez.champions.invisivel;

import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comando de staff /dmzinvisivel: estado do serviço, histórico de eventos e diagnóstico por par de
 * jogadores.
 */
final class InvisivelComando {

    /**
     * Permission node checked at level 2 by ChampionsPermissoes.staff on the root node.
     */
    static final String PERMISSAO = "dragonminez.invisivel";

    private InvisivelComando() {}

    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The bare command and estado both print the status; ver defaults to 15 events and accepts
        // n from 1 to 200.
        d.register(Commands.m_82127_("dmzinvisivel")
            .requires(s -> ChampionsPermissoes.staff(s, PERMISSAO, 2))
            .executes(c -> estado(c.getSource()))
            .then(Commands.m_82127_("estado").executes(c -> estado(c.getSource())))
            .then(Commands.m_82127_("ver")
                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                    .executes(c -> ver(c.getSource(), StringArgumentType.getString(c, "jogador"), 15))
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 200))
                        .executes(c -> ver(c.getSource(),
                            StringArgumentType.getString(c, "jogador"),
                            IntegerArgumentType.getInteger(c, "n"))))))
            .then(tipo("piscadas", "piscou"))
            .then(tipo("presos", "preso"))
            .then(tipo("invisiveis", "invisivel"))
            .then(tipo("sumicos", "sumiu"))
            .then(Commands.m_82127_("par")
                .then(Commands.m_82129_("quem_ve", StringArgumentType.word())
                    .then(Commands.m_82129_("alvo", StringArgumentType.word())
                        .executes(c -> par(c.getSource(),
                            StringArgumentType.getString(c, "quem_ve"),
                            StringArgumentType.getString(c, "alvo"))))))
            .then(Commands.m_82127_("reenviar")
                .then(Commands.m_82129_("quem_ve", StringArgumentType.word())
                    .then(Commands.m_82129_("alvo", StringArgumentType.word())
                        .executes(c -> reenviar(c.getSource(),
                            StringArgumentType.getString(c, "quem_ve"),
                            StringArgumentType.getString(c, "alvo"))))))
            .then(Commands.m_82127_("ressincronizar")
                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                    .executes(c -> ressincronizar(c.getSource(),
                        StringArgumentType.getString(c, "jogador")))))
            .then(Commands.m_82127_("ligar").executes(c -> {
                // ligar and desligar only flip the service flag, which the replies say lasts until
                // the next reload.
                InvisivelServico.ligar(true);
                return dizer(c.getSource(), "§a[Invisivel] ligado (até o próximo recarregar).");
            }))
            .then(Commands.m_82127_("desligar").executes(c -> {
                InvisivelServico.ligar(false);
                return dizer(c.getSource(), "§e[Invisivel] desligado (até o próximo recarregar).");
            }))
            .then(Commands.m_82127_("recarregar").executes(c -> {
                // A non-empty warning list switches the reply from the config summary to the
                // warnings joined with semicolons.
                List<String> avisos = InvisivelServico.recarregar();
                return dizer(c.getSource(), avisos.isEmpty()
                    ? "§a[Invisivel] recarregado: " + InvisivelServico.config().resumo()
                    : "§e[Invisivel] recarregado com avisos: " + String.join("; ", avisos));
            }))
            .then(Commands.m_82127_("limpar").executes(c -> {
                InvisivelServico.REG.limpar();
                return dizer(c.getSource(), "§a[Invisivel] histórico limpo.");
            })));
    }

    /**
     * Builds a subcommand that lists events of one type with no player filter; for example,
     * piscadas lists piscou events, 15 by default.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> tipo(String nome, String evento) {
        return Commands.<CommandSourceStack>m_82127_(nome)
            .executes(c -> listar(c.getSource(), null, evento, 15))
            .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 200))
                .executes(c -> listar(c.getSource(), null, evento,
                    IntegerArgumentType.getInteger(c, "n"))));
    }

    private static int estado(CommandSourceStack s) {
        // Splits the status text on newlines and sends one chat line per piece.
        for (String l : InvisivelServico.estado().split("\n")) dizer(s, "§f[Invisivel] " + l);
        return 1;
    }

    private static int ver(CommandSourceStack s, String jogador, int n) {
        return listar(s, jogador, null, n);
    }

    /**
     * Passes null for an unused filter. The header names only the filters given, and the result is
     * the number of events listed, which is 0 when none match.
     */
    private static int listar(CommandSourceStack s, String jogador, String evento, int n) {
        List<InvisivelRegistro.Evento> es = InvisivelServico.REG.ultimos(n, jogador, evento);
        dizer(s, "§6[Invisivel] " + es.size() + " evento(s)"
            + (jogador == null ? "" : " de " + jogador)
            + (evento == null ? "" : " tipo=" + evento) + ":");
        for (InvisivelRegistro.Evento e : es) dizer(s, "§7" + e.linha());
        return es.size();
    }

    private static int par(CommandSourceStack s, String quemVe, String alvo) {
        // When a name is not found, only one name is reported, and quemVe is checked before alvo.
        ServerPlayer v = s.m_81377_().m_6846_().m_11255_(quemVe);
        ServerPlayer a = s.m_81377_().m_6846_().m_11255_(alvo);
        if (v == null || a == null) {
            return dizer(s, "§c[Invisivel] jogador offline: " + (v == null ? quemVe : alvo));
        }
        // Par dirigido: o diagnóstico sai nos dois sentidos.
        dizer(s, "§f[Invisivel] " + InvisivelServico.diagnosticoPar(v, a));
        dizer(s, "§f[Invisivel] " + InvisivelServico.diagnosticoPar(a, v));
        return 1;
    }

    private static int reenviar(CommandSourceStack s, String quemVe, String alvo) {
        ServerPlayer v = s.m_81377_().m_6846_().m_11255_(quemVe);
        ServerPlayer a = s.m_81377_().m_6846_().m_11255_(alvo);
        if (v == null || a == null) {
            return dizer(s, "§c[Invisivel] jogador offline: " + (v == null ? quemVe : alvo));
        }
        // The reply shows the direction as viewer <- target, followed by the service's result
        // text.
        return dizer(s, "§f[Invisivel] " + quemVe + " <- " + alvo + ": " + InvisivelServico.reenviar(v, a));
    }

    private static int ressincronizar(CommandSourceStack s, String nome) {
        ServerPlayer p = s.m_81377_().m_6846_().m_11255_(nome);
        if (p == null) return dizer(s, "§c[Invisivel] jogador offline: " + nome);
        // The number of body pairs rebuilt comes from the service and is echoed back in the reply.
        int pares = InvisivelServico.ressincronizar(p);
        return dizer(s, "§a[Invisivel] " + nome + ": linha do TAB reenviada e "
            + pares + " par(es) de corpo refeitos.");
    }

    private static int dizer(CommandSourceStack s, String msg) {
        // Sends the message to the command source and returns 1, so handlers can return the result
        // of dizer directly.
        s.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
