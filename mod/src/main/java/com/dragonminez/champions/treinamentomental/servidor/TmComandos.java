/*
 * Builds one Brigadier command tree rooted at the literal "treinomental" and turns each subcommand
 * into calls on TmServico, TmArena, TmDados or ChampionsTreinamentoMentalApi, then reports the
 * outcome back to the command source. The bare root and "sair" act on the executing player. Every
 * other branch carries a requires check called with 2, and most of them take a target player
 * argument. Handlers return 1 when the action took effect and 0 otherwise, and most yes/no
 * outcomes go through resposta so the feedback text stays the same. Suggestion providers are
 * static fields, but each one reads its source when suggestions are requested.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.treinamentomental.api.ChampionsTreinamentoMentalApi;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmReacaoCorpo;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /treinomental — admin e debug. */
public final class TmComandos {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private TmComandos() {}

    /**
     * Villain ids are read from the current TmDados snapshot on every suggestion request, so ids
     * loaded by "recarregar" appear without rebuilding the tree.
     */
    private static final SuggestionProvider<CommandSourceStack> VILOES =
            (c, b) -> SharedSuggestionProvider.m_82970_(TmDados.retrato().ids(), b);
    private static final SuggestionProvider<CommandSourceStack> NIVEIS =
            (c, b) -> SharedSuggestionProvider.m_82967_(TmIds.NIVEIS, b);
    /**
     * These values are only suggestions; parar accepts any word and maps it through
     * TmResultado.porNome, with a fallback for unknown names.
     */
    private static final SuggestionProvider<CommandSourceStack> RESULTADOS =
            (c, b) -> SharedSuggestionProvider.m_82967_(new String[]{
                    "vitoria", "derrota", "desistencia", "tempo", "interrompida"}, b);

    /**
     * Attaches every subcommand to raiz and registers the finished tree with the dispatcher only
     * at the end, so each branch must be added before the final register call.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("treinomental")
                .executes(c -> {
                    // The bare command has no target argument and always acts on the player
                    // running it.
                    ServerPlayer p = c.getSource().m_81375_();
                    TmServico.abrirTela(p);
                    return 1;
                });

        // sair — pra jogador
        raiz.then(Commands.m_82127_("sair").executes(c -> {
            ServerPlayer p = c.getSource().m_81375_();
            // Leaving counts as DESISTENCIA; TmServico.parar returning false, for example when the
            // player has no session, leads to the "sem_sessao" failure and a result of 0.
            if (TmServico.parar(p, TmResultado.DESISTENCIA)) {
                c.getSource().m_288197_(() -> Component.m_237115_("treinamento_mental.comando.saiu"), false);
                return 1;
            }
            c.getSource().m_81352_(Component.m_237115_("treinamento_mental.comando.sem_sessao"));
            return 0;
        }));

        // There are three executable depths: "iniciar Ana vilaoX" uses level "normal" without
        // forcing, "iniciar Ana vilaoX dificil" uses the given level, and appending the literal
        // "forcar" passes forcar = true.
        raiz.then(Commands.m_82127_("iniciar").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("vilao", StringArgumentType.word()).suggests(VILOES)
                                .executes(c -> iniciar(c, "normal", false))
                                .then(Commands.m_82129_("nivel", StringArgumentType.word()).suggests(NIVEIS)
                                        .executes(c -> iniciar(c, StringArgumentType.getString(c, "nivel"), false))
                                        .then(Commands.m_82127_("forcar")
                                                .executes(c -> iniciar(c, StringArgumentType.getString(c, "nivel"), true)))))));

        // Without a result word the session ends as "desistencia"; parar maps a typed word to a
        // TmResultado.
        raiz.then(Commands.m_82127_("parar").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> parar(c, "desistencia"))
                        .then(Commands.m_82129_("resultado", StringArgumentType.word()).suggests(RESULTADOS)
                                .executes(c -> parar(c, StringArgumentType.getString(c, "resultado"))))));

        raiz.then(Commands.m_82127_("estado").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(TmComandos::estado)));

        raiz.then(Commands.m_82127_("recarregar").requires(s -> s.m_6761_(2)).executes(c -> {
            // On success the message lists the ids now loaded, and on failure it shows the last
            // error kept by TmDados; the result mirrors ok.
            boolean ok = ChampionsTreinamentoMentalApi.recarregar();
            c.getSource().m_288197_(() -> Component.m_237113_(ok
                    ? "[Treino Mental] recarregado " + TmDados.retrato().ids()
                    : "[Treino Mental] erro: " + TmDados.ultimoErro()), true);
            return ok ? 1 : 0;
        }));

        // ligado — mostra ou define geral.ativo (liga/desliga o treino mental).
        raiz.then(Commands.m_82127_("ligado").requires(s -> s.m_6761_(2))
                .executes(c -> {
                    // With no argument this only reads geral.ativo; the return value is 1 when it
                    // is on and 0 when it is off.
                    boolean on = TmDados.retrato().geral().ativo;
                    c.getSource().m_288197_(() -> Component.m_237113_("[Treino Mental] ligado = " + on), false);
                    return on ? 1 : 0;
                })
                .then(Commands.m_82129_("valor", BoolArgumentType.bool()).executes(c -> {
                    boolean on = BoolArgumentType.getBool(c, "valor");
                    // The setting is written through the API by key; a null or empty return means
                    // success, and any other string is error text shown to the sender.
                    String erro = ChampionsTreinamentoMentalApi.definirValor("geral.ativo", String.valueOf(on), true);
                    if (erro != null && !erro.isEmpty()) {
                        c.getSource().m_81352_(Component.m_237113_("[Treino Mental] erro: " + erro));
                        return 0;
                    }
                    // The value is read back from the snapshot instead of echoing `on`, so the
                    // message shows what was actually stored; the note about running sessions is
                    // added only when turning the setting off.
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "[Treino Mental] ligado = " + TmDados.retrato().geral().ativo
                                    + (on ? "" : " (sessões em curso saem agora)")), true);
                    return 1;
                })));

        raiz.then(Commands.m_82127_("foco").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("valor", DoubleArgumentType.doubleArg(0, 100)).executes(c -> {
                            // The argument type limits foco to 0–100, and the player is passed to
                            // the API by name, not by UUID.
                            boolean ok = ChampionsTreinamentoMentalApi.definirFoco(
                                    EntityArgument.m_91474_(c, "jogador").m_36316_().getName(),
                                    DoubleArgumentType.getDouble(c, "valor"));
                            return resposta(c, ok);
                        }))));

        raiz.then(Commands.m_82127_("vida").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("porcento", DoubleArgumentType.doubleArg(0, 100)).executes(c -> {
                            // The percentage becomes a fraction before it reaches the API: 50
                            // becomes 0.5, and 100 becomes 1.0.
                            boolean ok = ChampionsTreinamentoMentalApi.definirVidaVilao(
                                    EntityArgument.m_91474_(c, "jogador").m_36316_().getName(),
                                    DoubleArgumentType.getDouble(c, "porcento") / 100.0);
                            return resposta(c, ok);
                        }))));

        raiz.then(Commands.m_82127_("fase").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> resposta(c, ChampionsTreinamentoMentalApi.pularFase(
                                EntityArgument.m_91474_(c, "jogador").m_36316_().getName())))));

        // The move name is not checked or suggested here; whether it exists is left to
        // forcarGolpe, and an unknown name should surface as the generic failure.
        raiz.then(Commands.m_82127_("golpe").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("golpe", StringArgumentType.word())
                                .executes(c -> resposta(c, ChampionsTreinamentoMentalApi.forcarGolpe(
                                        EntityArgument.m_91474_(c, "jogador").m_36316_().getName(),
                                        StringArgumentType.getString(c, "golpe")))))));

        raiz.then(Commands.m_82127_("recarga").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("limpar").executes(c -> resposta(c,
                                ChampionsTreinamentoMentalApi.limparRecarga(
                                        EntityArgument.m_91474_(c, "jogador").m_36316_().getName()))))));

        raiz.then(Commands.m_82127_("recordes").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> {
                            // Without "limpar" the API's JSON string is sent as plain text and the
                            // command always returns 1; with "limpar" the records are cleared and
                            // the API result decides the reply.
                            String j = ChampionsTreinamentoMentalApi.recordesJson(
                                    EntityArgument.m_91474_(c, "jogador").m_36316_().getName());
                            c.getSource().m_288197_(() -> Component.m_237113_(j), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("limpar").executes(c -> resposta(c,
                                ChampionsTreinamentoMentalApi.limparRecordes(
                                        EntityArgument.m_91474_(c, "jogador").m_36316_().getName()))))));

        // The player argument comes last and is optional: without it the simulation runs for the
        // executing player, and with it, for the named one.
        raiz.then(Commands.m_82127_("simular").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("vilao", StringArgumentType.word()).suggests(VILOES)
                        .then(Commands.m_82129_("nivel", StringArgumentType.word()).suggests(NIVEIS)
                                .executes(c -> simular(c, c.getSource().m_81375_()))
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .executes(c -> simular(c, EntityArgument.m_91474_(c, "jogador")))))));

        // corpoteste — debug: cria o corpo de ensaio sem arena/vilão e permite
        // ajustar a vida e disparar cada evento na mão.
        raiz.then(Commands.m_82127_("corpoteste").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("criar").executes(c -> {
                            // Creates a test body for the target player with the value 3.0 passed
                            // to criarEnsaio and reports the created body back to the sender.
                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                            CorpoMentalEntity corpo = TmServico.criarEnsaio(p, 3.0);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "[Treino Mental] corpo de ensaio " + corpo.m_19879_()), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("remover").executes(c -> resposta(c,
                                TmServico.removerEnsaios(EntityArgument.m_91474_(c, "jogador").m_20148_()) > 0)))
                        .then(Commands.m_82127_("vida").then(
                                Commands.m_82129_("porcento", IntegerArgumentType.integer(0, 100)).executes(c -> {
                                    // Unlike the villain "vida" branch, this percentage is an
                                    // integer passed as is, without dividing by 100. The
                                    // one-element array gives the lambda a counter it can change,
                                    // so the reply is "ok" only when at least one test body
                                    // belonging to the player was updated.
                                    int pct = IntegerArgumentType.getInteger(c, "porcento");
                                    int[] n = {0};
                                    TmServico.ensaiosDe(EntityArgument.m_91474_(c, "jogador").m_20148_(), k -> {
                                        k.definirVida(pct);
                                        n[0]++;
                                    });
                                    return resposta(c, n[0] > 0);
                                })))
                        .then(Commands.m_82127_("evento")
                                .then(Commands.m_82129_("tipo", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"golpe", "forte", "tensao", "pressente", "exalar",
                                                        "apagar"}, b))
                                        .executes(c -> {
                                            String nome = StringArgumentType.getString(c, "tipo");
                                            // A type byte of 0 is treated as an unknown name.
                                            // "golpe" is handled separately and calls pulsar
                                            // whatever porNome returns for it, while "xyz" fails
                                            // at once without touching any body.
                                            byte tipo = TmReacaoCorpo.porNome(nome);
                                            boolean golpe = "golpe".equals(nome);
                                            if (!golpe && tipo == 0) return resposta(c, false);
                                            int[] n = {0};
                                            // Each of the player's test bodies gets the same
                                            // action; with no bodies the counter stays 0 and the
                                            // reply is the failure message.
                                            TmServico.ensaiosDe(EntityArgument.m_91474_(c, "jogador").m_20148_(), k -> {
                                                if (golpe) k.pulsar();
                                                else k.evento(tipo);
                                                n[0]++;
                                            });
                                            return resposta(c, n[0] > 0);
                                        })))));

        // Shows TmArena's count of occupied slots next to the number of sessions TmServico holds;
        // the two are counted separately.
        raiz.then(Commands.m_82127_("vagas").requires(s -> s.m_6761_(2)).executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("[Treino Mental] vagas ocupadas: "
                    + TmArena.ocupadas() + " · sessões: " + TmServico.sessoes().size()), false);
            return 1;
        }));

        d.register(raiz);
    }

    private static int iniciar(CommandContext<CommandSourceStack> c, String nivel, boolean forcar)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        // TmServico.iniciar signals success with an empty string; any other string is the failure
        // message, which is sent back through the same Component factory used above for the
        // "treinamento_mental.comando" keys.
        String m = TmServico.iniciar(p, StringArgumentType.getString(c, "vilao"), nivel, forcar);
        if (m.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_("[Treino Mental] começou para "
                    + p.m_36316_().getName()), true);
        } else {
            c.getSource().m_81352_(Component.m_237115_(m));
        }
        return m.isEmpty() ? 1 : 0;
    }

    private static int parar(CommandContext<CommandSourceStack> c, String resultado)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        // Unknown words, and any name porNome maps to NENHUM, fall back to DESISTENCIA, so "parar
        // Ana xyz" still ends the session as a withdrawal.
        TmResultado r = TmResultado.porNome(resultado);
        return resposta(c, TmServico.parar(p, r == TmResultado.NENHUM ? TmResultado.DESISTENCIA : r));
    }

    private static int estado(CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
        // The session is looked up by the player's UUID; null means no active session, and the
        // command returns 0.
        TmSessao s = TmServico.sessaoDe(p.m_20148_());
        if (s == null) {
            c.getSource().m_288197_(() -> Component.m_237113_("[Treino Mental] sem sessão"), false);
            return 0;
        }
        // Each summary line goes out as its own feedback message, in the order resumo returns
        // them.
        for (String linha : s.resumo()) {
            c.getSource().m_288197_(() -> Component.m_237113_(linha), false);
        }
        return 1;
    }

    private static int simular(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // The villain and level are passed unchecked to the API, which returns the result as a
        // string that is shown verbatim.
        String j = ChampionsTreinamentoMentalApi.simular(StringArgumentType.getString(c, "vilao"),
                StringArgumentType.getString(c, "nivel"), p.m_36316_().getName());
        c.getSource().m_288197_(() -> Component.m_237113_(j), false);
        return 1;
    }

    /**
     * Shared reply for yes/no handlers: a fixed "ok" on success, otherwise one generic message
     * covering both a missing session and an invalid value; the return value follows the same 1/0
     * rule as the other handlers.
     */
    private static int resposta(CommandContext<CommandSourceStack> c, boolean ok) {
        if (ok) c.getSource().m_288197_(() -> Component.m_237113_("[Treino Mental] ok"), true);
        else c.getSource().m_81352_(Component.m_237113_("[Treino Mental] sem efeito (sem sessão/valor inválido)"));
        return ok ? 1 : 0;
    }
}
