/*
 * Builds the whole /torneio Brigadier command tree and turns each executed command into a call on
 * the tournament services, reporting the resulting text back to the sender. registrar assembles
 * the player actions, the level-2 administration, the per-tournament settings, and the fee and
 * schedule branches, then attaches the community subtree built by comunidade(). Most handlers
 * follow the same path: resolve a Torneio by an explicit id or by a fallback, stop early when the
 * service is not ready, call one service method that returns a result string, and map empty text
 * or a success word to 1 and anything else to 0. Suggestion providers read live service state or
 * the current config snapshot each time they run, so they follow reloads without re-registration.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.titulos.servidor.TitulosCatalogo;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeServico;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dados.TorneioDados;
import com.dragonminez.champions.torneio.servidor.dominio.Agenda;
import com.dragonminez.champions.torneio.servidor.dominio.Colocacao;
import com.dragonminez.champions.torneio.servidor.dominio.Confronto;
import com.dragonminez.champions.torneio.servidor.dominio.DevolucaoPendente;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Pote;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.Quando;
import com.dragonminez.champions.torneio.servidor.dominio.TabelaPremios;
import com.dragonminez.champions.torneio.servidor.dominio.TaxaPaga;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Os comandos do torneio (/torneio): ações de jogador, administração (nível 2) e a comunidade.
 * Nada decide regra: só repassa para o serviço. */
public final class TorneioComandos {

    /**
     * Private constructor: the class only holds static command builders and handlers and is never
     * instantiated.
     */
    private TorneioComandos() {}

    /**
     * Only tournaments whose state reports active are offered for completion; any id of 1 or more
     * can still be typed by hand and is resolved by the handler.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS = (c, b) -> {
        for (Torneio t : TorneioServico.torneios()) if (t.estado.ativo()) b.suggest(t.id);
        return b.buildFuture();
    };
    /**
     * Preset names here and prize table names below are read from TorneioDados.retrato() each time
     * a suggestion is asked for, so a config reload changes what is offered without registering
     * the commands again.
     */
    private static final SuggestionProvider<CommandSourceStack> PRESETS = (c, b) -> SharedSuggestionProvider.m_82970_(
            TorneioDados.retrato().presets().keySet(), b);
    private static final SuggestionProvider<CommandSourceStack> TABELAS = (c, b) -> SharedSuggestionProvider.m_82970_(
            TorneioDados.retrato().premios().keySet(), b);
    /**
     * Placement keys come from Colocacao.ORDEM, but every prize command still runs the typed value
     * through Colocacao.normalizar, so this list only guides completion.
     */
    private static final SuggestionProvider<CommandSourceStack> POSICOES = (c, b) -> SharedSuggestionProvider.m_82970_(
            Colocacao.ORDEM, b);
    /**
     * These five words match the types named in premioAdicionar's error text; the real parsing is
     * Premio.Tipo.porNome, so this array only feeds completion.
     */
    private static final SuggestionProvider<CommandSourceStack> TIPOS = (c, b) -> SharedSuggestionProvider.m_82967_(
            new String[]{"tp", "lumens", "titulo", "item", "comando"}, b);
    /**
     * Suggests every slot id of the current agenda snapshot, switched off or not, because both
     * ligar and desligar need to name them.
     */
    private static final SuggestionProvider<CommandSourceStack> HORARIOS = (c, b) -> {
        for (Agenda.Horario h : TorneioDados.retrato().agenda().horarios) b.suggest(h.id());
        return b.buildFuture();
    };
    /**
     * Suggests the names of players currently on the server; it is used on plain word arguments,
     * so a name that is not online can still be typed.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE = (c, b) -> SharedSuggestionProvider.m_82967_(
            c.getSource().m_81377_().m_7641_(), b);

    /**
     * Every branch is chained onto raiz first and the single root literal is handed to the
     * dispatcher only at the end, so nothing is visible to players until d.register runs.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("torneio")
                .executes(c -> {
                    // Bare /torneio needs a player sender and opens the hub on the current
                    // official tournament, passing -1 when there is none.
                    ServerPlayer p = c.getSource().m_81375_();
                    Torneio t = TorneioServico.oficialAtual();
                    TorneioServico.abrirHub(p, t == null ? -1 : t.id);
                    return 1;
                });

        // --- jogador: inscrição, abandono, confirmação, a chave, as duplas e a assistência ---
        raiz.then(jogador("inscrever", (byte) 1, false));
        // Unlike inscrever above (oDele false, straight to the official tournament when no id is
        // given), sair, confirmar and desistir pass oDele true, so they first look for the
        // tournament the player is already entered in.
        raiz.then(jogador("sair", (byte) 2, true));
        raiz.then(jogador("confirmar", (byte) 3, true));
        raiz.then(jogador("desistir", (byte) 6, true));
        // Without an id, chave receives -1, which chave() turns into the player's own tournament,
        // then the official one, and finally the board's tournament.
        raiz.then(Commands.m_82127_("chave").executes(c -> chave(c, -1))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS)
                        .executes(c -> chave(c, IntegerArgumentType.getInteger(c, "id")))));
        // convidar needs a target name and may take an id after it; aceitar, recusar and desfazer
        // share duplaSimples. The bytes 9, 10, 11 and 14 pick the branch inside dupla() and are
        // also handed to responder with the result.
        raiz.then(Commands.m_82127_("dupla")
                .then(Commands.m_82127_("convidar")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(ONLINE)
                                .executes(c -> dupla(c, (byte) 9, -1))
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS)
                                        .executes(c -> dupla(c, (byte) 9,
                                                IntegerArgumentType.getInteger(c, "id"))))))
                .then(duplaSimples("aceitar", (byte) 10))
                .then(duplaSimples("recusar", (byte) 11))
                .then(duplaSimples("desfazer", (byte) 14)));
        // Without a target, assistir watches the highlighted fight; the literal sair sits next to
        // the entity argument, and Brigadier prefers a matching literal, so typing "sair" runs the
        // subcommand instead of searching for a player.
        raiz.then(Commands.m_82127_("assistir")
                .executes(c -> assistir(c, null))
                .then(Commands.m_82127_("sair").executes(c -> {
                    ServerPlayer p = c.getSource().m_81375_();
                    // The player is fetched before the readiness test, so a non-player source
                    // fails first; when the service is not ready the command returns 0 without any
                    // message.
                    if (!TorneioServico.pronto()) { return 0; }
                    String r = TorneioServico.sairAssistir(p);
                    TorneioServico.responder(p, null, (byte) 12, r);
                    // sairAssistir reports success with the word "pronto"; any other text is still
                    // passed to responder but counts as failure.
                    return "pronto".equals(r) ? 1 : 0;
                }))
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> assistir(c, EntityArgument.m_91474_(c, "jogador")))));

        // --- administração ---
        raiz.then(adm("criar").then(Commands.m_82129_("preset", StringArgumentType.word())
                .suggests(PRESETS)
                .then(Commands.m_82129_("inicio_e_nome", StringArgumentType.greedyString())
                        .executes(TorneioComandos::criar))));
        // Without forcar, abrir calls TorneioServico.abrir(t, false); the extra forcar literal
        // calls abrir(t, true). Both go through simples, which resolves the id and prints the
        // service's error text or the given success text.
        raiz.then(adm("abrir").then(id().executes(c -> simples(c, (t, s) -> TorneioServico.abrir(t, false), "inscrições abertas"))
                .then(Commands.m_82127_("forcar").executes(c -> simples(c,
                        (t, s) -> TorneioServico.abrir(t, true), "inscrições abertas (forçado)")))));
        // iniciar forces an immediate start through iniciarAgora, with the same error handling as
        // every simples branch.
        raiz.then(adm("iniciar").then(id().executes(c -> simples(c,
                (t, s) -> TorneioServico.iniciarAgora(t), "início forçado"))));
        // cancelar returns a boolean, so it is adapted to simples' error convention: true becomes
        // the empty string (success) and false becomes the "already finished" text; the reason
        // passed is "admin" and the time comes from the service clock.
        raiz.then(adm("cancelar").then(id().executes(c -> simples(c,
                (t, s) -> TorneioServico.cancelar(t, "admin", TorneioServico.agora()) ? "" : "o torneio já terminou",
                "cancelado"))));
        raiz.then(adm("pausar").then(id().executes(c -> simples(c,
                (t, s) -> TorneioServico.pausar(t), "pausado"))));
        raiz.then(adm("retomar").then(id().executes(c -> simples(c,
                (t, s) -> TorneioServico.retomar(t), "retomado"))));
        // info without an id reports the current official tournament; with an id, that tournament.
        // lista below takes no arguments.
        raiz.then(adm("info").executes(c -> info(c, -1))
                .then(id().executes(c -> info(c, IntegerArgumentType.getInteger(c, "id")))));
        raiz.then(adm("lista").executes(TorneioComandos::lista));

        // --- ajustes de um torneio ---
        raiz.then(adm("premios").then(id()
                .executes(c -> premiosVer(c))
                .then(Commands.m_82127_("ver").executes(c -> premiosVer(c)))
                .then(Commands.m_82127_("tabela").then(Commands.m_82129_("tabela", StringArgumentType.word())
                        .suggests(TABELAS).executes(c -> simples(c, (t, s) -> {
                            // The table is looked up by name in the current snapshot; an unknown
                            // name changes nothing and returns an error that lists the existing
                            // table names.
                            TabelaPremios tab = TorneioDados.retrato().tabela(StringArgumentType.getString(s, "tabela"));
                            return tab == null ? "a tabela não existe; tabelas: "
                                    + TorneioDados.retrato().premios().keySet()
                                    : TorneioServico.definirPremios(t, tab);
                        }, "prêmios trocados"))))
                .then(Commands.m_82127_("adicionar")
                        .then(Commands.m_82129_("posicao", StringArgumentType.word()).suggests(POSICOES)
                                .then(Commands.m_82129_("tipo", StringArgumentType.word()).suggests(TIPOS)
                                        .then(Commands.m_82129_("resto", StringArgumentType.greedyString())
                                                .executes(TorneioComandos::premioAdicionar)))))
                .then(Commands.m_82127_("limpar").executes(c -> simples(c,
                        (t, s) -> TorneioServico.definirPremios(t, TabelaPremios.VAZIA), "prêmios apagados"))
                        .then(Commands.m_82129_("posicao", StringArgumentType.word()).suggests(POSICOES)
                                .executes(c -> simples(c, (t, s) -> {
                                    // A single placement is cleared by rebuilding the table
                                    // without that key through t.premios.sem and saving it with
                                    // definirPremios; an unrecognised placement is refused before
                                    // anything changes.
                                    String pos = Colocacao.normalizar(StringArgumentType.getString(s, "posicao"));
                                    return pos == null ? "colocação desconhecida"
                                            : TorneioServico.definirPremios(t, t.premios.sem(pos));
                                }, "prêmios da colocação apagados"))))));
        // The model list is split on any run of commas or whitespace, for example "arena1, arena2
        // arena3" becomes [arena1, arena2, arena3], and the whole list is handed to definirArenas.
        raiz.then(adm("arena").then(id().then(Commands.m_82129_("modelos", StringArgumentType.greedyString())
                .executes(c -> simples(c, (t, s) -> TorneioServico.definirArenas(t,
                        Arrays.asList(StringArgumentType.getString(s, "modelos").split("[,\\s]+"))), "arena definida")))));
        // vagas accepts 2 to 128; Brigadier rejects values outside that range while parsing,
        // before the service sees them.
        raiz.then(adm("vagas").then(id().then(Commands.m_82129_("n", IntegerArgumentType.integer(2, 128))
                .executes(c -> simples(c, (t, s) -> TorneioServico.definirVagas(t,
                        IntegerArgumentType.getInteger(s, "n")), "vagas alteradas")))));
        // Only the 2..128 range is checked here; the number reaches definirMinimo as typed, with
        // no comparison against the current vagas in this code.
        raiz.then(adm("minimo").then(id().then(Commands.m_82129_("n", IntegerArgumentType.integer(2, 128))
                .executes(c -> simples(c, (t, s) -> TorneioServico.definirMinimo(t,
                        IntegerArgumentType.getInteger(s, "n")), "mínimo alterado")))));
        raiz.then(adm("horario").then(id().then(Commands.m_82129_("inicio", StringArgumentType.greedyString())
                .executes(c -> simples(c, (t, s) -> {
                    // The text is parsed relative to the current moment in the configured time
                    // zone, so relative forms such as "+45m" count from when the command runs.
                    long ms = Quando.interpretar(StringArgumentType.getString(s, "inicio"),
                            Instant.now().atZone(TorneioServico.geral().zona()));
                    // Quando.interpretar signals unparsable text with a negative value; the
                    // message then shows the accepted forms and no change is made.
                    return ms < 0 ? "não entendi o horário (ex.: 20:30, +45m, sab-20:00, 25/10-20:00)"
                            : TorneioServico.definirHorario(t, ms);
                }, "horário alterado")))));

        // --- forçar o resultado de um confronto: lado a/1, b/2, qualquer outro = nenhum ---
        raiz.then(adm("forcar").then(id().then(Commands.m_82129_("confronto", IntegerArgumentType.integer(1))
                .then(Commands.m_82129_("lado", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"a", "b"}, b))
                        .executes(c -> simples(c, (t, s) -> {
                            // toLowerCase with Locale.ROOT keeps the comparison independent of the
                            // server locale: "A" becomes "a" and maps to 1, "2" maps to 2, and "x"
                            // maps to 0; the byte goes to forcar together with the match number.
                            String lado = StringArgumentType.getString(s, "lado").toLowerCase(Locale.ROOT);
                            byte l = ("a".equals(lado) || "1".equals(lado)) ? (byte) 1
                                    : ("b".equals(lado) || "2".equals(lado)) ? (byte) 2 : (byte) 0;
                            return TorneioServico.forcar(t, IntegerArgumentType.getInteger(s, "confronto"), l);
                        }, "resultado definido"))))));
        // --- inscreve um jogador online no torneio ---
        raiz.then(adm("adicionar").then(id().then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                .executes(c -> simples(c, (t, s) -> {
                    // The BiFunction cannot throw checked exceptions, so the selector's
                    // CommandSyntaxException (for instance, no matching player) is caught and its
                    // message returned as the error text that simples prints.
                    try {
                        return TorneioServico.adicionar(t, EntityArgument.m_91474_(s, "jogador"));
                    } catch (CommandSyntaxException e) {
                        return e.getMessage();
                    }
                }, "jogador inscrito")))));
        // --- inscritos de teste, N de uma vez ---
        raiz.then(adm("teste").then(id().then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 127))
                .executes(c -> simples(c, (t, s) -> TorneioServico.adicionarFalsos(t,
                        IntegerArgumentType.getInteger(s, "n")), "inscritos de teste adicionados")))));
        // --- parear: forma uma dupla entre dois inscritos ---
        SuggestionProvider<CommandSourceStack> inscritos = (c, b) -> {
            // Reads the id already typed on the line; while "id" is not yet in the context,
            // getInteger throws IllegalArgumentException and the catch leaves the suggestions
            // empty. An unknown id also gives no names.
            try {
                Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
                if (t != null) for (Inscricao i : t.inscritos) b.suggest(i.nome);
            } catch (IllegalArgumentException ignorar) { }
            return b.buildFuture();
        };
        // parear takes two entrant names as plain words and forwards them unchanged; the service
        // returns the error text, or an empty string when the pair is formed.
        raiz.then(adm("parear").then(id()
                .then(Commands.m_82129_("a", StringArgumentType.word()).suggests(inscritos)
                        .then(Commands.m_82129_("b", StringArgumentType.word()).suggests(inscritos)
                                .executes(c -> simples(c, (t, s) -> TorneioServico.parear(t,
                                        StringArgumentType.getString(s, "a"),
                                        StringArgumentType.getString(s, "b")), "dupla formada"))))));
        // --- entrega os prêmios pendentes de um jogador ---
        raiz.then(adm("entregar").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                .executes(c -> {
                    // The target must be online, since it is an entity argument. The delivered
                    // count is also the command's return value, and the message adds how many
                    // prizes still wait for that player's UUID.
                    ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                    int n = TorneioPremios.entregarPendentes(c.getSource().m_81377_(), p);
                    // The true flag also shows this message to other operators, while the plain
                    // listing lines elsewhere use false and reach only the sender.
                    c.getSource().m_288197_(() -> Component.m_237113_("[Torneio] " + n
                            + " prêmio(s) pendente(s) entregue(s) a " + p.m_36316_().getName()
                            + "; ainda pendentes: " + TorneioPremios.pendentesDe(p.m_20148_())), true);
                    return n;
                })));

        // --- a taxa: devoluções pendentes, nova tentativa por jogador, e ver/definir a taxa de um torneio ---
        raiz.then(adm("taxa").then(Commands.m_82127_("pendentes").executes(TorneioComandos::taxaPendentes))
                .then(Commands.m_82127_("tentar").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> {
                            ServerPlayer p = EntityArgument.m_91474_(c, "jogador");
                            // Retries the fee refunds of one online player at the current service
                            // time and gets back how many went through; the remaining count is
                            // then found by filtering the full pending list by that player's UUID.
                            int n = TorneioTaxas.tentar(p.m_20148_(), TorneioServico.agora());
                            int resta = 0;
                            for (DevolucaoPendente dv : TorneioTaxas.pendentes(-1))
                                if (dv.uuid().equals(p.m_20148_())) resta++;
                            // resta changes inside the loop and so is not effectively final;
                            // copying it into r lets the message lambda capture the value.
                            int r = resta;
                            c.getSource().m_288197_(() -> Component
                                    .m_237113_("[Torneio] " + n + " taxa(s) devolvida(s) a "
                                            + p.m_36316_().getName() + "; ainda esperando: " + r), true);
                            return n;
                        })))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS)
                        .executes(TorneioComandos::taxaVer)
                        .then(Commands.m_82129_("valor", LongArgumentType.longArg(0, 1_000_000_000L))
                                .executes(c -> simples(c, (t, s) -> TorneioServico.definirTaxa(t,
                                        LongArgumentType.getLong(s, "valor"), ""), "taxa definida"))
                                .then(Commands.m_82129_("divisao", StringArgumentType.greedyString())
                                        .executes(c -> simples(c, (t, s) -> TorneioServico.definirTaxa(t,
                                                LongArgumentType.getLong(s, "valor"),
                                                StringArgumentType.getString(s, "divisao")), "taxa definida"))))));

        // --- a agenda: liga/desliga a agenda inteira ou um horário; o agenda.json guarda a escolha ---
        raiz.then(adm("agenda")
                .executes(TorneioComandos::agendaListar)
                .then(Commands.m_82127_("listar").executes(TorneioComandos::agendaListar))
                .then(Commands.m_82127_("ligar").executes(c -> agenda(c, null, true))
                        .then(Commands.m_82129_("horario", StringArgumentType.word()).suggests(HORARIOS)
                                .executes(c -> agenda(c, StringArgumentType.getString(c, "horario"), true))))
                .then(Commands.m_82127_("desligar").executes(c -> agenda(c, null, false))
                        .then(Commands.m_82129_("horario", StringArgumentType.word()).suggests(HORARIOS)
                                .executes(c -> agenda(c, StringArgumentType.getString(c, "horario"), false)))));

        // --- recarregar: relê a config e mostra o resumo e os avisos ---
        raiz.then(adm("recarregar").executes(c -> {
            // An empty string means the reload worked; otherwise the error is shown, the message
            // states that the previous config stays in force, and 0 is returned without reading
            // the snapshot.
            String erro = TorneioServico.recarregar();
            if (!erro.isEmpty()) {
                c.getSource().m_81352_(Component.m_237113_(
                        "[Torneio] erro: " + erro + " (a config anterior continua valendo)"));
                return 0;
            }
            // The snapshot is taken once after the reload, so the summary, the warnings and the
            // title check all describe the same config.
            TorneioDados.Retrato r = TorneioDados.retrato();
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "[Torneio] config relida: " + r.presets().size() + " preset(s), "
                            + r.premios().size() + " tabela(s) de prêmio, agenda "
                            + (r.agenda().ativa ? "LIGADA" : "desligada")
                            + (r.geral().ativo ? "" : " · SISTEMA DESLIGADO (ativo=false)")
                            + " · comunidade " + (r.comunidade().ativo() ? "ligada" : "DESLIGADA")
                            + (r.avisos().isEmpty() ? " · sem avisos"
                            : " · " + r.avisos().size() + " aviso(s):")), true);
            // Each warning goes out as its own line with false, so only the summary line above is
            // broadcast to operators.
            for (String a : r.avisos())
                c.getSource().m_288197_(() -> Component.m_237113_("[Torneio]   " + a), false);
            // o título de fim da comunidade precisa existir no catálogo de títulos
            String titulo = r.comunidade().fim().titulo();
            // An empty end title means none is configured and is not checked; a non-empty title
            // missing from TitulosCatalogo only adds a warning line, and the reload still returns
            // 1.
            if (!titulo.isEmpty() && TitulosCatalogo.def(titulo) == null)
                c.getSource().m_288197_(() -> Component.m_237113_("[Torneio]   comunidade.json: fim.titulo '"
                        + titulo + "' não existe no catálogo de títulos (titulos.json): ninguém vai ganhar"), false);
            return 1;
        }));

        // --- comunidade ---
        raiz.then(comunidade());

        // The community subtree was attached just above, so it is registered together with
        // everything else under /torneio.
        d.register(raiz);
    }

    // =========================================================================
    // Comunidade: o /torneio comunidade. Sem id, age no torneio de que o jogador é anfitrião.
    private static final SuggestionProvider<CommandSourceStack> IDS_COMUNIDADE = (c, b) -> {
        // Same as IDS, but restricted to community tournaments whose state is active.
        for (Torneio t : TorneioServico.torneios()) if (t.comunidade() && t.estado.ativo()) b.suggest(t.id);
        return b.buildFuture();
    };

    private static LiteralArgumentBuilder<CommandSourceStack> comunidade() {
        // Player-facing community commands fall back to the tournament the sender hosts when no id
        // is given, while the staff nodes carry requires(staffComunidade) and are hidden from
        // other senders.
        LiteralArgumentBuilder<CommandSourceStack> r = Commands.m_82127_("comunidade");
        // criar needs a player sender and a ready service, then opens the creation flow at the
        // current service time.
        r.then(Commands.m_82127_("criar").executes(c -> {
            ServerPlayer p = c.getSource().m_81375_();
            if (!TorneioServico.pronto()) return 0;
            ComunidadeServico.abrirCriacao(p, TorneioServico.agora());
            return 1;
        }));
        // painel without an id opens the panel of the tournament the sender hosts; with an id, the
        // tournament given, limited in suggestions to active community ones.
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("painel").executes(c -> painelComunidade(c, -1)))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS_COMUNIDADE)
                        .executes(c -> painelComunidade(c, IntegerArgumentType.getInteger(c, "id")))));
        // o anfitrião encerra o próprio; a staff encerra qualquer um e pode dar o motivo
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("cancelar")
                .executes(c -> cancelarComunidade(c, -1, null)))
                .then(((RequiredArgumentBuilder) Commands.m_82129_("id",
                        IntegerArgumentType.integer(1)).suggests(IDS_COMUNIDADE)
                        .executes(c -> cancelarComunidade(c, IntegerArgumentType.getInteger(c, "id"), null)))
                        .then(((RequiredArgumentBuilder) Commands.m_82129_("motivo",
                                StringArgumentType.greedyString()).requires(TorneioComandos::staffComunidade))
                                .executes(c -> cancelarComunidade(c, IntegerArgumentType.getInteger(c, "id"),
                                        StringArgumentType.getString(c, "motivo"))))));
        // divulgar takes an optional id, while pausar, retomar, adiar and recado always pass -1
        // and so act on the sender's hosted tournament. The bytes 18 to 23 travel inside a
        // TorneioAcaoC2S to ComunidadeServico.acao.
        r.then(Commands.m_82127_("divulgar")
                .executes(c -> acaoAnfitriao(c, (byte) 18, -1, ""))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS_COMUNIDADE)
                        .executes(c -> acaoAnfitriao(c, (byte) 18, IntegerArgumentType.getInteger(c, "id"), ""))));
        // pausar without minutes sends an empty argument; with minutes, the value 1..120 is sent
        // as decimal text, for example 15 becomes "15".
        r.then(Commands.m_82127_("pausar")
                .executes(c -> acaoAnfitriao(c, (byte) 19, -1, ""))
                .then(Commands.m_82129_("minutos", IntegerArgumentType.integer(1, 120))
                        .executes(c -> acaoAnfitriao(c, (byte) 19, -1,
                                String.valueOf(IntegerArgumentType.getInteger(c, "minutos"))))));
        r.then(Commands.m_82127_("retomar").executes(c -> acaoAnfitriao(c, (byte) 20, -1, "")));
        // adiar requires minutes from 1 to 1440, converted to text the same way as in pausar.
        r.then(Commands.m_82127_("adiar")
                .then(Commands.m_82129_("minutos", IntegerArgumentType.integer(1, 1440))
                        .executes(c -> acaoAnfitriao(c, (byte) 22, -1,
                                String.valueOf(IntegerArgumentType.getInteger(c, "minutos"))))));
        // recado takes the rest of the line as the message and hands it over unchanged as the
        // action argument.
        r.then(Commands.m_82127_("recado")
                .then(Commands.m_82129_("texto", StringArgumentType.greedyString())
                        .executes(c -> acaoAnfitriao(c, (byte) 23, -1, StringArgumentType.getString(c, "texto")))));
        // sugere os inscritos do torneio de que quem digita é anfitrião
        SuggestionProvider<CommandSourceStack> inscritosDoMeu = (c, b) -> {
            // Only a player sender gets suggestions; names come from the tournament that player
            // hosts, and other sources get an empty list.
            if (c.getSource().m_81373_() instanceof ServerPlayer p) {
                Torneio t = ComunidadeServico.doAnfitriao(p.m_20148_());
                if (t != null) for (Inscricao i : t.inscritos) b.suggest(i.nome);
            }
            return b.buildFuture();
        };
        // expulsar needs both a name and a reason; expulsarComunidade turns the name into an
        // entrant before anything is sent.
        r.then(Commands.m_82127_("expulsar")
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(inscritosDoMeu)
                        .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                .executes(TorneioComandos::expulsarComunidade))));
        // a staff: a lista e os poderes com alvo
        r.then(Commands.m_82127_("lista").requires(TorneioComandos::staffComunidade).executes(c -> {
            // Each line from ComunidadeServico.lista is sent separately and only to the sender.
            for (String s : ComunidadeServico.lista(TorneioServico.agora()))
                c.getSource().m_288197_(() -> Component.m_237113_("[Torneio] " + s), false);
            return 1;
        }));
        // Same lookup as the admin parear suggestions: it reads the id typed earlier and stays
        // empty while there is none.
        SuggestionProvider<CommandSourceStack> inscritos = (c, b) -> {
            try {
                Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
                if (t != null) for (Inscricao i : t.inscritos) b.suggest(i.nome);
            } catch (IllegalArgumentException ignorar) {
                // sem id no contexto ainda: nenhuma sugestão
            }
            return b.buildFuture();
        };
        // remover lets staff name any tournament id and entrant; the reason is optional and
        // defaults to an empty string.
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("remover").requires(TorneioComandos::staffComunidade))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS_COMUNIDADE)
                        .then(((RequiredArgumentBuilder) Commands.m_82129_("jogador",
                                StringArgumentType.word()).suggests(inscritos)
                                .executes(c -> removerComunidade(c, "")))
                                .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                        .executes(c -> removerComunidade(c, StringArgumentType.getString(c, "motivo")))))));
        // bloquear takes the name as a plain word, so offline players can be named, and a duration
        // of 1 to 3650 days; the reason is optional.
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("bloquear").requires(TorneioComandos::staffComunidade))
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(ONLINE)
                        .then(((RequiredArgumentBuilder) Commands.m_82129_("dias",
                                IntegerArgumentType.integer(1, 3650))
                                .executes(c -> bloquearComunidade(c, "")))
                                .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                        .executes(c -> bloquearComunidade(c, StringArgumentType.getString(c, "motivo")))))));
        // desbloquear and liberar both pass the server and the typed name; the service's error
        // text, or empty on success, is turned into the reply by respostaStaff.
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("desbloquear").requires(TorneioComandos::staffComunidade))
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(ONLINE).executes(c -> {
                    String nome = StringArgumentType.getString(c, "jogador");
                    String e = ComunidadeServico.desbloquear(c.getSource().m_81377_(), nome);
                    return respostaStaff(c, e, nome + " pode organizar torneios de novo");
                })));
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("liberar").requires(TorneioComandos::staffComunidade))
                .then(Commands.m_82129_("jogador", StringArgumentType.word()).suggests(ONLINE).executes(c -> {
                    String nome = StringArgumentType.getString(c, "jogador");
                    String e = ComunidadeServico.liberar(c.getSource().m_81377_(), nome);
                    return respostaStaff(c, e, "espera e contador de 24 h de " + nome + " zerados");
                })));
        // teste is staff-only, accepts n from 1 to 16, checks readiness first and broadcasts the
        // service's summary line.
        r.then(((LiteralArgumentBuilder) Commands.<CommandSourceStack>m_82127_("teste").requires(TorneioComandos::staffComunidade))
                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 16)).executes(c -> {
                    if (!TorneioServico.pronto()) return 0;
                    String s = ComunidadeServico
                            .teste(IntegerArgumentType.getInteger(c, "n"), TorneioServico.agora());
                    c.getSource().m_288197_(() -> Component.m_237113_("[Torneio] " + s), true);
                    return 1;
                })));
        return r;
    }

    /** Staff da comunidade segundo o serviço; se a checagem falhar, vale o nível 2. */
    private static boolean staffComunidade(CommandSourceStack s) {
        // Any RuntimeException or LinkageError from the service check, including a class that
        // fails to load or initialise, falls back to permission level 2, so operators keep access
        // to the staff commands.
        try {
            return ComunidadeServico.staff(s);
        } catch (RuntimeException | LinkageError erro) {
            return s.m_6761_(2);
        }
    }

    /** Erro não vazio vai como falha; senão a mensagem de OK. */
    private static int respostaStaff(CommandContext<CommandSourceStack> c, String erro, String ok) {
        // Both null and empty count as success: "" sends the OK text to the sender and operators
        // and returns 1, while any other text is sent as a failure and returns 0.
        if (erro != null && !erro.isEmpty()) {
            c.getSource().m_81352_(Component.m_237113_("[Torneio] " + erro));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] " + ok), true);
        return 1;
    }

    private static Torneio torneioComunidade(ServerPlayer p, int id) {
        // A positive id is looked up directly in the service and returned as is; without one, the
        // tournament hosted by the player's UUID is used, or null when no player sent the command.
        if (id > 0) return TorneioServico.torneio(id);
        return p == null ? null : ComunidadeServico.doAnfitriao(p.m_20148_());
    }

    private static int painelComunidade(CommandContext<CommandSourceStack> c, int id)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        Torneio t = torneioComunidade(p, id);
        // A missing tournament becomes the not-found key; otherwise the panel call returns an
        // empty string on success or a translation key, and any non-empty key is shown to the
        // player as a translatable message.
        String r = t == null ? "torneio.comunidade.recusa.nao_encontrado"
                : ComunidadeServico.abrirPainel(p, t.id, TorneioServico.agora());
        if (!r.isEmpty()) TorneioTextos.para(p, Component.m_237115_(r));
        return r.isEmpty() ? 1 : 0;
    }

    private static int acaoAnfitriao(CommandContext<CommandSourceStack> c, byte acao, int id, String arg)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        // Only the existence of a tournament is checked here; whether the sender may act on it is
        // not decided in this method.
        Torneio t = torneioComunidade(p, id);
        if (t == null) {
            TorneioTextos.para(p, Component.m_237115_("torneio.comunidade.recusa.nao_encontrado"));
            return 0;
        }
        // Wraps the code, tournament id and argument in the TorneioAcaoC2S type from the network
        // package and hands it to ComunidadeServico.acao; its outcome is not read, so 1 means only
        // that the action was passed on.
        ComunidadeServico.acao(p, new TorneioAcaoC2S(acao, t.id, arg), TorneioServico.agora());
        return 1;
    }

    /** O expulsar: o nome digitado resolve para o inscrito do torneio do anfitrião; a ação leva
     * o uuid e o motivo. */
    private static int expulsarComunidade(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        Torneio t = torneioComunidade(p, -1);
        // The typed name is resolved against the entrants only when a hosted tournament exists;
        // otherwise alvo stays null.
        Inscricao alvo = t == null ? null
                : TorneioServico.inscritoPorNome(t, StringArgumentType.getString(c, "jogador"));
        // Two distinct keys tell "no tournament" apart from "no such entrant"; the same message is
        // never shown for both.
        if (t == null || alvo == null) {
            TorneioTextos.para(p, Component.m_237115_(t == null
                    ? "torneio.comunidade.recusa.nao_encontrado" : "torneio.comunidade.recusa.expulsar_alvo"));
            return 0;
        }
        // The action argument packs the target's UUID and the reason with a "|" separator, and id
        // is the resolved tournament, so acaoAnfitriao repeats the lookup by explicit id.
        return acaoAnfitriao(c, (byte) 21, t.id,
                alvo.uuid + "|" + StringArgumentType.getString(c, "motivo"));
    }

    private static int cancelarComunidade(CommandContext<CommandSourceStack> c, int id, String motivo) {
        if (!TorneioServico.pronto()) return 0;
        // Unlike the other host actions, a non-player source is allowed here with p left null; it
        // can only succeed through the staff path below.
        ServerPlayer p = c.getSource().m_81373_() instanceof ServerPlayer x ? x : null;
        Torneio t = torneioComunidade(p, id);
        if (t == null || !t.comunidade()) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] nenhum torneio da comunidade" + (id > 0 ? " #" + id : " seu ativo")));
            return 0;
        }
        long agora = TorneioServico.agora();
        // The staff check comes first, so a staff member cancelling a tournament they host is
        // recorded as a staff cancellation with their name; a null reason is sent as an empty
        // string.
        if (staffComunidade(c.getSource())) {
            String quem = p == null ? "console" : p.m_36316_().getName();
            String r = ComunidadeServico.cancelarPelaStaff(t.id, motivo == null ? "" : motivo, quem, agora);
            // The staff result is mapped by respostaStaff, so a success is also echoed to
            // operators.
            return respostaStaff(c, r.isEmpty() ? "" : r, "#" + t.id + " " + t.nome + " encerrado pela staff");
        }
        // A sender that is neither staff nor a player cannot be a host and fails without a
        // message.
        if (p == null) return 0;
        // The host path replies with a translation key, shown to the player only when the result
        // is not empty.
        String r = ComunidadeServico.cancelarPeloAnfitriao(p, t.id, agora);
        if (!r.isEmpty()) {
            TorneioTextos.para(p, Component.m_237115_(r));
        }
        return r.isEmpty() ? 1 : 0;
    }

    private static int removerComunidade(CommandContext<CommandSourceStack> c, String motivo) {
        // The tournament goes to remover even when the id is unknown (null); in that case the
        // success text shows "#?" instead of a number.
        Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
        // The acting name is the player's profile name, or "console" for any other source such as
        // a command block.
        String quem = c.getSource().m_81373_() instanceof ServerPlayer p
                ? p.m_36316_().getName() : "console";
        String nome = StringArgumentType.getString(c, "jogador");
        String e = ComunidadeServico.remover(t, nome, motivo, quem);
        return respostaStaff(c, e, nome + " tirado do #" + (t == null ? "?" : t.id));
    }

    private static int bloquearComunidade(CommandContext<CommandSourceStack> c, String motivo) {
        String nome = StringArgumentType.getString(c, "jogador");
        // The days value is already range-checked by the argument type; the success text repeats
        // it, for example 7 gives "por 7 dia(s)".
        int dias = IntegerArgumentType.getInteger(c, "dias");
        String quem = c.getSource().m_81373_() instanceof ServerPlayer p
                ? p.m_36316_().getName() : "console";
        String e = ComunidadeServico.bloquear(c.getSource().m_81377_(),
                nome, dias, motivo, quem);
        return respostaStaff(c, e, nome + " não pode organizar torneios por " + dias + " dia(s)");
    }

    // =========================================================================
    // a administração: nível 2
    private static LiteralArgumentBuilder<CommandSourceStack> adm(String nome) {
        // Every admin literal is gated on permission level 2 through requires, which also hides it
        // from suggestions for lower senders.
        return Commands.<CommandSourceStack>m_82127_(nome).requires(s -> s.m_6761_(2));
    }

    /**
     * Shared id argument: an integer of at least 1, suggested from active tournaments; simples
     * reads it back by the name "id", so each branch built with simples must sit under this node.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> id() {
        return Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS);
    }

    // =========================================================================
    // ações de jogador

    /** {@code oDele}: sem id explícito, tenta primeiro o torneio em que o jogador está e, sem
     * nenhum, o oficial de agora. */
    private static LiteralArgumentBuilder<CommandSourceStack> jogador(String nome, byte acao, boolean oDele) {
        // The same literal runs either with no id (-1, which triggers the fallback in acaoJogador)
        // or with an explicit id.
        return Commands.<CommandSourceStack>m_82127_(nome)
                .executes(c -> acaoJogador(c, acao, -1, oDele))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS)
                        .executes(c -> acaoJogador(c, acao, IntegerArgumentType.getInteger(c, "id"), oDele)));
    }

    private static int acaoJogador(CommandContext<CommandSourceStack> c, byte acao, int id, boolean oDele)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        // An explicit id bypasses the fallback entirely, even when it names a tournament the
        // player is not in.
        Torneio t = id > 0 ? TorneioServico.torneio(id) : padrao(p, oDele);
        // A tournament still in RASCUNHO gets the same not-found reply as a missing one, so drafts
        // stay invisible to player actions.
        if (t == null || t.estado == EstadoTorneio.RASCUNHO) {
            TorneioServico.responder(p, null, acao, "torneio.bloqueio.nao_encontrado");
            return 0;
        }
        // Only codes 1, 2 and 3 are listed; any other code, here only 6 from desistir, falls to
        // desistir.
        String r = switch (acao) {
            case 1 -> TorneioServico.inscrever(p, t);
            case 2 -> TorneioServico.sair(p, t);
            case 3 -> TorneioServico.confirmar(p, t);
            default -> TorneioServico.desistir(p, t);
        };
        TorneioServico.responder(p, t, acao, r);
        // The service returns an empty string on success; any other text is an error already
        // passed to responder above.
        return r.isEmpty() ? 1 : 0;
    }

    /** Sem id: o torneio do jogador (se {@code oDele}) ou, sem nenhum, o oficial atual. */
    private static Torneio padrao(ServerPlayer p, boolean oDele) {
        // With oDele true, the tournament holding the player's UUID wins over the official one;
        // with false, or when the player is in none, oficialAtual is used, and that may also be
        // null.
        if (oDele) {
            Torneio t = TorneioServico.torneioDe(p.m_20148_());
            if (t != null) return t;
        }
        return TorneioServico.oficialAtual();
    }

    private static int chave(CommandContext<CommandSourceStack> c, int id)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        // The board's tournament is only tried when nothing was found at all: a draft found by id
        // or fallback is not replaced by it and still gets the not-found reply.
        Torneio t = id > 0 ? TorneioServico.torneio(id) : padrao(p, true);
        if (t == null || t.estado == EstadoTorneio.RASCUNHO) {
            // sem torneio, cai no torneio do quadro
            if (t == null) t = TorneioServico.torneioDoQuadro();
            // Code 4 tells responder that the reply belongs to a bracket request.
            if (t == null || t.estado == EstadoTorneio.RASCUNHO) {
                TorneioServico.responder(p, null, (byte) 4, "torneio.bloqueio.nao_encontrado");
                return 0;
            }
        }
        TorneioServico.abrirChave(p, t);
        return 1;
    }

    /** Os convites de dupla: aceitar/recusar/desfazer, com id opcional. */
    private static LiteralArgumentBuilder<CommandSourceStack> duplaSimples(String nome, byte acao) {
        // Same shape as jogador(): the node runs with -1 or with an explicit id, and the byte
        // selects the branch in dupla().
        return Commands.<CommandSourceStack>m_82127_(nome)
                .executes(c -> dupla(c, acao, -1))
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1)).suggests(IDS)
                        .executes(c -> dupla(c, acao, IntegerArgumentType.getInteger(c, "id"))));
    }

    private static int dupla(CommandContext<CommandSourceStack> c, byte acao, int id)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        // An explicit id that matches nothing leaves t null with id above zero, so neither
        // fallback below runs and the not-found reply is sent.
        Torneio t = id > 0 ? TorneioServico.torneio(id) : null;
        // aceitar/recusar sem id: o primeiro torneio ativo com convite para o jogador
        boolean buscarConvite = t == null && id <= 0
                && (acao == 10 || acao == 11);
        // Scans the tournaments in the order torneios() returns them and stops at the first active
        // one holding an invitation for this player; with invitations in #3 and #5, whichever
        // comes first in that order is chosen.
        if (buscarConvite) {
            for (Torneio x : TorneioServico.torneios()) {
                if (x.estado.ativo() && x.conviteDe(p.m_20148_()) != null) {
                    t = x;
                    break;
                }
            }
        }
        // convidar, desfazer, and aceitar or recusar with no invitation found fall back to the
        // player's own tournament, then to the official one.
        if (t == null && id <= 0) t = padrao(p, true);
        if (t == null || t.estado == EstadoTorneio.RASCUNHO) {
            TorneioServico.responder(p, null, acao, "torneio.bloqueio.nao_encontrado");
            return 0;
        }
        String r = switch (acao) {
            case 9 ->
                    TorneioServico.convidar(p, t, StringArgumentType.getString(c, "jogador"));
            case 10 -> TorneioServico.aceitarConvite(p, t);
            case 11 -> TorneioServico.recusarConvite(p, t);
            default -> TorneioServico.desfazerDupla(p, t);
        };
        TorneioServico.responder(p, t, acao, r);
        // Success is either the word "pronto" or an empty string; any other text counts as
        // failure.
        return "pronto".equals(r) || r.isEmpty() ? 1 : 0;
    }

    /**
     * /torneio assistir [jogador]: sem alvo, assiste o destaque; com um jogador, a luta dele.
     */
    private static int assistir(CommandContext<CommandSourceStack> c, ServerPlayer alvo)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        if (!TorneioServico.pronto()) return 0;
        // No target means the highlighted fight; a target means that player's fight.
        String r = alvo == null ? TorneioServico.assistirDestaque(p)
                : TorneioServico.assistirJogador(p, alvo);
        // The not-fighting key is formatted with the target's name, so it is sent directly as a
        // translatable message instead of through responder.
        if ("torneio.assistir.nao_luta".equals(r)) {
            TorneioTextos.para(p, Component.m_237110_(r, alvo.m_36316_().getName()));
        } else {
            TorneioServico.responder(p, null, (byte) 7, r);
        }
        // Only the result "partida" returns 1; every other result, including the not-fighting key,
        // returns 0.
        return "partida".equals(r) ? 1 : 0;
    }

    // =========================================================================
    // ações de administração

    /** Acha o torneio pelo "id", aplica {@code f} (que devolve o erro ou vazio) e responde. */
    private static int simples(CommandContext<CommandSourceStack> c,
                               BiFunction<Torneio, CommandContext<CommandSourceStack>, String> f,
                               String ok) {
        // A miss means the tournament is not in memory; the message notes that tournaments
        // finished longer ago exist only on disk.
        Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
        if (t == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] não achei o torneio #" + IntegerArgumentType.getInteger(c, "id")
                            + " (os terminados há mais tempo só estão no disco)"));
            return 0;
        }
        // f receives both the tournament and the context, so each lambda reads its own arguments;
        // a null or empty return means success.
        String erro = f.apply(t, c);
        if (erro != null && !erro.isEmpty()) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] #" + t.id + ": " + erro));
            return 0;
        }
        // The success line is broadcast and shows the state after the change, so an operator sees
        // at once whether the action moved the tournament.
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] #" + t.id + " " + t.nome + ": " + ok + " · estado " + t.estado), true);
        return 1;
    }

    private static int criar(CommandContext<CommandSourceStack> c) {
        if (!TorneioServico.pronto()) return 0;
        // The greedy text is split once on whitespace: "20:30 Copa de Sábado" gives the start
        // "20:30" and the name "Copa de Sábado", while "+45m" alone leaves an empty name.
        String resto = StringArgumentType.getString(c, "inicio_e_nome").trim();
        String[] partes = resto.split("\\s+", 2);
        // The start is parsed against the current time in the configured zone; a negative value
        // means it was not understood and nothing is created.
        long inicio = Quando.interpretar(partes[0], Instant.now().atZone(TorneioServico.geral().zona()));
        if (inicio < 0) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] não entendi o horário '" + partes[0] + "' (ex.: 20:30, +45m, sab-20:00, 25/10-20:00)"));
            return 0;
        }
        String nome = partes.length > 1 ? partes[1] : "";
        // One-slot array: after criar returns null, the failure text is read from erro[0] and
        // printed.
        String[] erro = {""};
        // quem cria por comando vira o anfitrião; o console fica sem nome
        String anfitriao = c.getSource().m_81373_() instanceof ServerPlayer p
                ? p.m_36316_().getName() : "";
        Torneio t = TorneioServico.criar(StringArgumentType.getString(c, "preset"), inicio, nome, anfitriao, erro);
        if (t == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] " + erro[0]));
            return 0;
        }
        ConfigGeral g = TorneioServico.geral();
        // Arena problems do not block creation; a non-empty text from validarArenas is only
        // appended to the reply as a warning.
        String arena = TorneioServico.validarArenas(t);
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] rascunho #" + t.id + " «" + t.nome + "» criado (" + t.preset + "), início "
                        + TorneioTextos.data(t.inicioMs, g.zona()) + " " + TorneioTextos.hora(t.inicioMs, g.zona())
                        + ". Ajuste arena/prêmios/vagas e use /torneio abrir " + t.id
                        + (arena.isEmpty() ? "" : ". Atenção: " + arena)), true);
        return 1;
    }

    private static int premioAdicionar(CommandContext<CommandSourceStack> c) {
        // Everything runs inside simples, so the tournament id must resolve before the placement,
        // type and value are even checked.
        return simples(c, (t, s) -> {
            String pos = Colocacao.normalizar(StringArgumentType.getString(s, "posicao"));
            if (pos == null) return "colocação desconhecida (" + Colocacao.ORDEM + ")";
            Premio.Tipo tipo = Premio.Tipo.porNome(StringArgumentType.getString(s, "tipo"));
            if (tipo == null) return "tipo desconhecido (tp, lumens, titulo, item, comando)";
            // o resto: valor [quantidade] [ | texto]; em comando, o valor é a linha toda
            String resto = StringArgumentType.getString(s, "resto").trim();
            String texto = "";
            // The text part is split off by " | " with spaces on both sides: "minecraft:diamond 3
            // | campeão" gives texto "campeão" and resto "minecraft:diamond 3", while a bare "|"
            // without spaces stays in the value.
            int barra = resto.indexOf(" | ");
            if (barra >= 0) {
                texto = resto.substring(barra + 3).trim();
                resto = resto.substring(0, barra).trim();
            }
            String valor = resto;
            int quantidade = 1;
            // For command prizes the whole remaining line is the value and the quantity stays 1,
            // so "give @p x 2" is kept intact.
            if (tipo != Premio.Tipo.COMANDO) {
                // Other types take the first word as the value and an optional second word as the
                // quantity; further words are ignored, for example "5000 2 x" gives value "5000"
                // and quantity 2.
                String[] p = resto.split("\\s+");
                valor = p[0];
                if (p.length > 1) {
                    try {
                        // A non-numeric quantity stops here with an error naming the bad word;
                        // without a second word the default 1 stands.
                        quantidade = Integer.parseInt(p[1]);
                    } catch (NumberFormatException e) {
                        return "quantidade inválida: " + p[1];
                    }
                }
            }
            String[] erro = {""};
            // Premio.criar builds the prize; null means it was refused, and the reason is read
            // from erro[0].
            Premio pr = Premio.criar(tipo, valor, quantidade, texto, erro);
            if (pr == null) return erro[0];
            // título que não existe no catálogo é recusado na hora
            if (tipo == Premio.Tipo.TITULO && TitulosCatalogo.def(pr.valor()) == null)
                return "o título '" + pr.valor() + "' não existe no catálogo (config/dragonminez/titulos/titulos.json)";
            // com returns the same instance when the placement cannot take another prize, so the
            // identity comparison detects the limit; otherwise the new table is saved through
            // definirPremios.
            TabelaPremios nova = t.premios.com(pos, pr);
            if (nova == t.premios) return "essa colocação já tem o máximo de prêmios";
            return TorneioServico.definirPremios(t, nova);
        }, "prêmio adicionado");
    }

    private static int premiosVer(CommandContext<CommandSourceStack> c) {
        // Unlike simples, a miss here prints a short not-found message without the id.
        Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
        if (t == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] torneio não encontrado"));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] prêmios de #" + t.id + " " + t.nome + ":"), false);
        // An empty table prints "(nenhum)"; otherwise one line per placement follows, in the map's
        // iteration order.
        if (t.premios.vazia()) {
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "  (nenhum)"), false);
        }
        for (Map.Entry<String, List<Premio>> e : t.premios.mapa().entrySet()) {
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "  " + e.getKey() + ": " + descrever(e.getValue())), false);
        }
        return 1;
    }

    /**
     * Package-visible helper: one short phrase per prize, joined with commas; the quantity is
     * shown only for items, and a non-empty text is appended in «», for example a TP prize of
     * value 500 with text "bônus" gives "500 TP («bônus»)".
     */
    static String descrever(List<Premio> l) {
        List<String> r = new ArrayList<>();
        for (Premio p : l) {
            String descricao = switch (p.tipo()) {
                case TP -> p.valor() + " TP";
                case LUMENS -> p.valor() + " Lúmens";
                case TITULO -> "título " + p.valor();
                case ITEM -> "item " + p.valor() + " ×" + p.quantidade();
                case COMANDO -> "comando /" + p.valor();
            };
            r.add(p.texto().isEmpty() ? descricao : descricao + " («" + p.texto() + "»)");
        }
        return String.join(", ", r);
    }

    // --- a taxa ---

    private static int taxaVer(CommandContext<CommandSourceStack> c) {
        // Prints a header with the fee, split, pot and payer count, one line per paid fee with its
        // state id and optional reason, and finally the tables from geral.json with the usage
        // hint.
        Torneio t = TorneioServico.torneio(IntegerArgumentType.getInteger(c, "id"));
        if (t == null) {
            c.getSource().m_81352_(Component.m_237113_("[Torneio] torneio inexistente"));
            return 0;
        }
        List<String> l = new ArrayList<>();
        l.add("#" + t.id + " «" + t.nome + "»: taxa " + t.taxa + " Lúmens · divisão "
                + Pote.descreverDivisao(t) + " · pote " + t.pote() + " · pagantes " + t.pagantes());
        for (TaxaPaga p : t.taxas) {
            l.add("  " + p.nome + ": " + p.valor + " · " + p.estado.id()
                    + (p.motivo.isEmpty() ? "" : " (" + p.motivo + ")"));
        }
        l.add("tabelas do geral.json: " + TorneioTaxas.tabelas(TorneioServico.geral().taxa)
                + ". Mudar (só no rascunho): /torneio taxa " + t.id + " <valor> [tabela | 70,20,10]");
        for (String s : l) c.getSource().m_288197_(() ->
                Component.m_237113_("[Torneio] " + s), false);
        return 1;
    }

    /** Lista as devoluções de taxa que esperam o jogador. */
    private static int taxaPendentes(CommandContext<CommandSourceStack> c) {
        // The list is read once, so the count line and the detail lines agree; pendentes(-1) is
        // the same call used above to count one player's leftovers.
        List<DevolucaoPendente> l = TorneioTaxas.pendentes(-1);
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] " + l.size() + " devolução(ões) de taxa esperando o jogador"), false);
        for (DevolucaoPendente d : l) {
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "  #" + d.torneioId() + " " + d.nome() + ": " + d.valor() + " " + d.recurso()
                            + " (" + d.motivo() + ", " + d.tentativas() + " tentativa(s), transação "
                            + d.transacao() + ")"), false);
        }
        // The return value is the number of pending refunds, so with nothing pending the command
        // reports 0.
        return l.size();
    }

    // --- info e lista ---

    private static int info(CommandContext<CommandSourceStack> c, int id) {
        // Unlike the simples branches, info without an id falls back to the official tournament.
        Torneio t = id > 0 ? TorneioServico.torneio(id) : TorneioServico.oficialAtual();
        if (t == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] nenhum torneio" + (id > 0 ? " #" + id : " ativo")));
            return 0;
        }
        ConfigGeral g = TorneioServico.geral();
        List<String> l = new ArrayList<>();
        l.add("#" + t.id + " «" + t.nome + "» · " + t.estado + " · preset " + t.preset
                + " · regras " + t.regras.codigo() + " · " + Torneio.nomeFormato(t.formato) + " · "
                + TorneioServico.descreverChave(t)
                + (t.horario.isEmpty() ? " · manual" : " · agenda " + t.horario));
        if (t.duplas()) {
            // Pairs are counted from unidades(); sozinhos counts entrants with no partner, for
            // example 5 entrants with 2 pairs gives 1 alone.
            int duplas = t.unidades().size();
            int sozinhos = 0;
            for (Inscricao i : t.inscritos) if (i.parceiro == null) sozinhos++;
            l.add("duplas formadas: " + duplas + " · sem dupla: " + sozinhos
                    + " · convites esperando resposta: " + t.convites.size());
        }
        // The Batalha Real line adds the pillar only when its seconds are positive, and the
        // ring-out note only when ring-out eliminates.
        if (t.batalhaReal()) {
            l.add("Batalha Real: pontos " + t.ffa.pontosColocacao() + " + " + t.ffa.pontoPorKo()
                    + " por K.O. · baterias de " + t.ffa.bateriaMinima() + " a " + t.tamanhoBateria()
                    + " · decisiva " + t.tamanhoDecisiva()
                    + (t.ffa.pilarSegundos() > 0 ? " · pilar " + t.ffa.pilarSegundos() + " s" : "")
                    + (t.ffa.ringOutElimina() ? " · ring-out elimina" : ""));
        }
        l.add("início " + TorneioTextos.data(t.inicioMs, g.zona()) + " " + TorneioTextos.hora(t.inicioMs, g.zona())
                + " (check-in " + TorneioTextos.hora(t.checkinMs, g.zona()) + ") · inscritos " + t.inscritos.size()
                + "/" + t.vagas + " (mín. " + t.minimo + ", confirmados " + t.confirmados() + ")");
        l.add("arena: " + (t.arenas.isEmpty() ? "NENHUMA" : String.join(", ", t.arenas)) + " · melhor de "
                + t.partida.melhorDe() + " (final " + t.partida.melhorDeFinal() + ") · "
                + (t.partida.segundosRound() > 0 ? t.partida.segundosRound() + " s" : "sem tempo") + " · ring-out "
                + (t.partida.ringOut() ? "sim" : "não") + " · cura " + t.partida.curaEntreRoundsPercent()
                + "%" + (t.sementePorPoder ? " · semeado por poder" : "")
                + (t.sagaExigida.isEmpty() ? "" : " · exige " + t.sagaExigida));
        String arena = TorneioServico.validarArenas(t);
        // The arena warning is listed only while the tournament is active.
        if (!arena.isEmpty() && t.estado.ativo()) l.add("ATENÇÃO: " + arena);
        if (!t.premios.vazia()) {
            List<String> ps = new ArrayList<>();
            for (Map.Entry<String, List<Premio>> e : t.premios.mapa().entrySet()) {
                ps.add(e.getKey() + ": " + descrever(e.getValue()));
            }
            l.add("prêmios: " + String.join(" | ", ps));
        } else {
            l.add("prêmios: nenhum");
        }
        // The fee line appears when the tournament charges a fee or already has fee records, so a
        // fee removed after payments still shows.
        if (t.cobraTaxa() || !t.taxas.isEmpty()) {
            // dev[0] = quantas devoluções esperam, dev[1] = soma em Lúmens
            long[] dev = TorneioTaxas.pendentesDo(t);
            // The house and host percentages are shown only when their sum is positive; the
            // pending refund total in Lúmens only when at least one refund waits.
            l.add("taxa: " + t.taxa + " Lúmens · divisão " + Pote.descreverDivisao(t) + " · pote "
                    + t.pote() + " de " + t.pagantes() + " pagante(s) · mínimo de reais " + t.taxaMinimoReais
                    + (t.taxaCasaPercent + t.taxaAnfitriaoPercent > 0
                    ? " · casa " + t.taxaCasaPercent + "% anfitrião " + t.taxaAnfitriaoPercent + "%" : "")
                    + " · devoluções esperando: " + dev[0]
                    + (dev[0] > 0L ? " (" + dev[1] + " Lúmens)" : "") + (t.poteEntregue ? " · pote pago" : ""));
        }
        if (t.chave != null) {
            List<String> noAr = new ArrayList<>();
            Set<String> fases = new LinkedHashSet<>();
            // Walks the current round's matches: each unfinished one adds its phase name with the
            // "torneio.rodada." prefix removed, kept once and in first-seen order by the
            // LinkedHashSet; matches in progress are listed, state 2 as live and any other as
            // called.
            for (Confronto x : t.chave.daRodada(t.rodadaAtual)) {
                if (!x.concluido()) {
                    fases.add(TorneioTextos.chaveRodada(t.chave, x).replace("torneio.rodada.", ""));
                }
                if (x.emVoo()) {
                    noAr.add("#" + x.id + " " + TorneioServico.descrever(x)
                            + (x.estado == 2 ? " (ao vivo)" : " (chamada)"));
                }
            }
            // rodadaAtual is zero-based, so index 0 prints "onda 1/N".
            l.add("onda " + (t.rodadaAtual + 1) + "/" + t.totalRodadas()
                    + (fases.isEmpty() ? "" : " (" + String.join(", ", fases) + ")") + " · no ar: "
                    + (noAr.isEmpty() ? "nenhuma" : String.join("; ", noAr)));
        }
        // The last six lines of the tournament's log are appended, indented under the summary.
        for (String s : t.ultimasLinhas(6)) l.add("  " + s);
        for (String s : l) c.getSource().m_288197_(() ->
                Component.m_237113_("[Torneio] " + s), false);
        return 1;
    }

    private static int lista(CommandContext<CommandSourceStack> c) {
        ConfigGeral g = TorneioServico.geral();
        // An empty memory returns 0; otherwise one line per tournament is followed by a footer
        // with board, sign and pending prize counts.
        if (TorneioServico.torneios().isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "[Torneio] nenhum torneio na memória"), false);
            return 0;
        }
        for (Torneio t : TorneioServico.torneios()) {
            String s = "#" + t.id + " «" + t.nome + "» " + t.estado + " · " + t.inscritos.size() + "/"
                    + t.vagas + " · início " + TorneioTextos.data(t.inicioMs, g.zona()) + " "
                    + TorneioTextos.hora(t.inicioMs, g.zona());
            c.getSource().m_288197_(() -> Component.m_237113_("[Torneio] " + s), false);
        }
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] quadros registrados: " + TorneioSync.quadrosRegistrados()
                        + " · placas: " + TorneioSync.placasRegistradas()
                        + " · prêmios pendentes: " + TorneioPremios.pendentes()), false);
        return 1;
    }

    // --- a agenda ---

    private static int agendaListar(CommandContext<CommandSourceStack> c) {
        TorneioDados.Retrato r = TorneioDados.retrato();
        ConfigGeral g = r.geral();
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] agenda " + (r.agenda().ativa ? "LIGADA" : "desligada")
                        + " · fuso " + g.fusoHorario + (g.ativo ? "" : " · SISTEMA DESLIGADO (geral.json ativo=false)")), false);
        // Each slot's next occurrence is computed from the current moment in the configured zone,
        // and the preset is chosen for that date.
        ZonedDateTime agora = Instant.now().atZone(g.zona());
        for (Agenda.Horario h : r.agenda().horarios) {
            ZonedDateTime prox = Agenda.proximaOcorrencia(h, agora);
            String preset = Agenda.presetDaSemana(h, prox.toLocalDate());
            // The occurrence is turned into epoch milliseconds because the TorneioTextos date and
            // hour helpers take that form.
            long ms = prox.toInstant().toEpochMilli();
            String s = h.id() + (h.ativo() ? "" : " (desligado)") + ": "
                    + Agenda.nomeDia(h.dia()) + " " + h.hora()
                    + " · presets " + h.presets()
                    + " · próximo: " + TorneioTextos.data(ms, g.zona()) + " " + TorneioTextos.hora(ms, g.zona())
                    + " com " + preset + " · inscrições abrem " + h.inscricoesAbremHorasAntes() + " h antes";
            c.getSource().m_288197_(() ->
                    Component.m_237113_("[Torneio]   " + s), false);
        }
        return 1;
    }

    /** Liga/desliga a agenda inteira (horario == null) ou um horário (id). Regrava o agenda.json. */
    private static int agenda(CommandContext<CommandSourceStack> c, String horario, boolean ligar) {
        TorneioDados.Retrato r = TorneioDados.retrato();
        // Without a slot the whole agenda is switched; with one, comHorarioAtivo returns null for
        // an unknown id, which is reported before anything is written.
        Agenda nova = horario == null ? r.agenda().comAtiva(ligar) : r.agenda().comHorarioAtivo(horario, ligar);
        if (nova == null) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] o horário '" + horario + "' não existe"));
            return 0;
        }
        // The new agenda is written to agenda.json; a non-empty error aborts with 0, and on
        // success the change is broadcast.
        String erro = TorneioDados.gravarAgenda(nova);
        if (!erro.isEmpty()) {
            c.getSource().m_81352_(Component.m_237113_(
                    "[Torneio] não consegui gravar a agenda: " + erro));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237113_(
                "[Torneio] " + (horario == null ? "agenda" : "horário " + horario) + " "
                        + (ligar ? "ligado" : "desligado") + " (agenda.json gravado)"), true);
        return 1;
    }
}
