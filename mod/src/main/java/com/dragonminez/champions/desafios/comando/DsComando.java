/*
 * Registers the admin command tree "desafiosadm" on a Brigadier dispatcher. Each subcommand reads
 * its arguments and calls the server helpers (DsAdmin, DsDados, DsArenas, DsService, the API),
 * then replies through ok or erro. The achar method turns a run argument into a DsCorrida by
 * trying a player name first, then an exact id, then a run prefix. ok sends multi-line text as one
 * message per line and returns 1. erro sends one error message and returns 0. The class keeps no
 * state of its own, so every subcommand reads and changes only what the services hold.
 */
package com.dragonminez.champions.desafios.comando;

import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.desafios.servidor.DsAdmin;
import com.dragonminez.champions.desafios.servidor.DsArenas;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsRecordes;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.npc.DsClonePonte;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comandos admin {@code /desafiosadm}.
 */
public final class DsComando {

    private DsComando() {}

    /**
     * The requires check sits on the root literal, so Brigadier applies it to every subcommand
     * below it as well.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("desafiosadm")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // DsClonePonte and DsRecordes forget their data before DsDados.recarregar
                    // runs. The text the reload returns is then echoed back line by line.
                    DsClonePonte.esquecer(); DsRecordes.esquecer();
                    return ok(c, DsDados.recarregar());
                }))
                .then(Commands.m_82127_("salas").executes(c -> ok(c, DsAdmin.salas())))
                .then(Commands.m_82127_("estado")
                        .executes(c -> {
                            // With no argument the command uses the caller's own run. A source
                            // without a player, or a player who is in no run, gets the room list
                            // from DsAdmin.salas instead.
                            ServerPlayer p = c.getSource().m_230896_();
                            DsCorrida x = p == null ? null : DsService.corridaDe(p);
                            return ok(c, x == null ? DsAdmin.salas() : DsAdmin.estado(x));
                        })
                        .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                .executes(c -> ok(c, DsAdmin.estado(achar(c, "alvo"))))))
                .then(Commands.m_82127_("semente")
                        .then(Commands.m_82129_("run", StringArgumentType.word())
                                .executes(c -> {
                                    // The reply is the seed, two spaces, then the plan JSON when a
                                    // plan exists. For example, seed 42 with no plan prints "42
                                    // ".
                                    DsCorrida x = achar(c, "run");
                                    return x == null ? erro(c, "sem corrida")
                                            : ok(c, x.semente() + "  "
                                                    + (x.plano() == null ? "" : x.plano().json().toString()));
                                })))
                .then(Commands.m_82127_("forcar")
                        .then(Commands.m_82129_("run", StringArgumentType.word())
                        .then(Commands.m_82129_("oque", StringArgumentType.greedyString())
                                .executes(c -> {
                                    // The "oque" argument is a greedy string, so it can hold
                                    // spaces. DsAdmin.forcar returns an empty string on success,
                                    // and any other text is shown as the error.
                                    String r = DsAdmin.forcar(achar(c, "run"), StringArgumentType.getString(c, "oque"));
                                    return r.isEmpty() ? ok(c, "ok") : erro(c, r);
                                }))))
                .then(Commands.m_82127_("vida")
                        .then(Commands.m_82129_("run", StringArgumentType.word())
                        .then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0, 100))
                                .executes(c -> {
                                    // The argument type already limits pct to 0..100 before
                                    // DsAdmin.vidaChefe sees it. The empty-string-means-success
                                    // rule is the same as in forcar.
                                    String r = DsAdmin.vidaChefe(
                                            achar(c, "run"), DoubleArgumentType.getDouble(c, "pct"));
                                    return r.isEmpty() ? ok(c, "ok") : erro(c, r);
                                }))))
                .then(Commands.m_82127_("simular")
                        .then(Commands.m_82129_("catalogo", StringArgumentType.word())
                        .then(Commands.m_82129_("jogadores", IntegerArgumentType.integer(0, 5))
                                .executes(c -> ok(c, DsAdmin.simular(
                                        StringArgumentType.getString(c, "catalogo"),
                                        IntegerArgumentType.getInteger(c, "jogadores"), 3.0)))
                                .then(Commands.m_82129_("ttk", DoubleArgumentType.doubleArg(0.5, 30))
                                        .executes(c -> ok(c, DsAdmin.simular(
                                                StringArgumentType.getString(c, "catalogo"),
                                                IntegerArgumentType.getInteger(c, "jogadores"),
                                                DoubleArgumentType.getDouble(c, "ttk"))))))))
                .then(Commands.m_82127_("auditar")
                        .then(Commands.m_82129_("arena", StringArgumentType.word())
                                .executes(c -> ok(c, DsArenas.auditar(StringArgumentType.getString(c, "arena"),
                                        DsDados.retrato().encontros(), c.getSource().m_230896_())))))
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82129_("run", StringArgumentType.word())
                                .executes(c -> {
                                    // The command needs both a resolved run and a player caller.
                                    // The toggle is keyed by the run id and p's id, and a true
                                    // result means debug is now on.
                                    DsCorrida x = achar(c, "run");
                                    ServerPlayer p = c.getSource().m_230896_();
                                    if (x == null || p == null) return erro(c, "sem corrida (ou não é um jogador)");
                                    return ok(c, ChampionsDesafiosApi.alternarDebug(x.run(), p.m_20148_())
                                            ? "debug ligado (uma linha a cada 5 s)" : "debug desligado");
                                })))
                .then(Commands.m_82127_("cena")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(c -> cena(c, false))
                                .then(Commands.m_82127_("curta").executes(c -> cena(c, true))))))
                // Sem o segundo argumento mostra o valor; com ele, grava o novo valor.
                .then(Commands.m_82127_("valor")
                        .then(Commands.m_82129_("caminho", StringArgumentType.word())
                                .executes(c -> ok(c, DsDados.valor(
                                        StringArgumentType.getString(c, "caminho"))))
                                .then(Commands.m_82129_("json", StringArgumentType.greedyString())
                                        .executes(c -> {
                                            // The json argument is greedy, so values with spaces
                                            // arrive whole. The third argument, true, is always
                                            // passed from this command. An empty result means
                                            // success.
                                            String r = DsDados.definirValor(
                                                    StringArgumentType.getString(c, "caminho"),
                                                    StringArgumentType.getString(c, "json"), true);
                                            return r.isEmpty() ? ok(c, "ok (gravado; as corridas em andamento seguem "
                                                    + "com o retrato delas)") : erro(c, r);
                                        })))));
    }

    /**
     * Finds the online player named by "jogador". The "curta" literal branch calls this with curta
     * true, and the plain branch calls it with false.
     */
    private static int cena(CommandContext<CommandSourceStack> c, boolean curta) {
        ServerPlayer p = c.getSource().m_81377_().m_6846_()
                .m_11255_(StringArgumentType.getString(c, "jogador"));
        if (p == null) return erro(c, "jogador offline");
        DsAdmin.cena(p, StringArgumentType.getString(c, "id"), curta);
        return ok(c, "cena enviada");
    }

    /** Resolve o argumento por nick de jogador, id exato da sala ou prefixo do run. */
    @Nullable
    private static DsCorrida achar(CommandContext<CommandSourceStack> c, String arg) {
        // The player name wins over run ids. If q names an online player, that player's run is
        // returned even when it is null, and the id lookups are skipped.
        String q = StringArgumentType.getString(c, arg);
        ServerPlayer p = c.getSource().m_81377_().m_6846_().m_11255_(q);
        if (p != null) return DsService.corridaDe(p);
        DsCorrida exata = DsService.corrida(q);
        if (exata != null) return exata;
        // The prefix match returns the first hit in the iteration order of DsService.corridas().
        // An ambiguous prefix therefore picks whichever run comes first, and no match returns
        // null.
        for (DsCorrida x : DsService.corridas()) if (x.run().startsWith(q)) return x;
        return null;
    }

    /* Envia cada linha do texto como uma mensagem separada. */
    private static int ok(CommandContext<CommandSourceStack> c, String texto) {
        // A null text becomes "", which splits into one empty line. Trailing newlines are dropped
        // by split, so "a\n" sends only "a".
        for (String linha : (texto == null ? "" : texto).split("\n")) {
            c.getSource().m_288197_(() -> Component.m_237113_(linha), false);
        }
        return 1;
    }

    private static int erro(CommandContext<CommandSourceStack> c, String texto) {
        // A null text is replaced by "erro". The 0 return is the failure count that Brigadier
        // reports.
        c.getSource().m_81352_(Component.m_237113_(texto == null ? "erro" : texto));
        return 0;
    }
}
