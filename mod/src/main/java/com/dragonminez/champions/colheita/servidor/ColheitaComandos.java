/*
 * Registers the /noiteadm command tree, whose branches parse and range-check arguments and pass
 * them to static calls on ChampionsColheitaApi. Each executable node reports through one of two
 * helpers. res takes an error string returned by the API, where null or empty means success, and
 * shows either that error or a fixed success text. ok shows a text that the API builds itself.
 * Both return 1 on success and res returns 0 on error, and that number is the command's result for
 * Brigadier. The helpers parse, sim and eu turn raw arguments into a stage number, a boolean and
 * the caller's player name.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.api.ChampionsColheitaApi;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Árvore /noiteadm do evento. Todos os subcomandos pedem nível 2; a lógica de
 * cada um vive no ChampionsColheitaApi.
 */
final class ColheitaComandos {
    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private ColheitaComandos() {}

    /**
     * Builds the whole tree in a single register call, so the requirement on the root gates every
     * branch below it. The argument types enforce ranges before any API call runs. barra set needs
     * n of 0 or more and barra meta needs 1 or more, while barra add accepts negatives. pct and
     * mult take 0 to 100, portal aqui takes an offset of -20 to 80 (20 when omitted), mapa ancorar
     * takes any integer rotation from 0 to 270 (0 when omitted), and preview takes a stage of 0 to
     * 4.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Some branches reshape their input first. chefe vida divides its 0.1 to 100 percent by
        // 100, so 50 reaches chefeVida as 0.5. jogador doces passes false as the last argument
        // only for mode 'set', and true for any other word. teste mob without a rank passes an
        // empty rank. Under chefe, the bare boss-name argument sits beside literal children, and
        // Brigadier prefers a matching literal, so 'status' runs the status branch rather than
        // starting a boss. A boss starts in 10 s unless 3 to 3600 seconds are given.
        d.register(Commands.m_82127_("noiteadm").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> ok(c, ChampionsColheitaApi::status)))
                .then(Commands.m_82127_("recarregar").executes(c -> res(c, ChampionsColheitaApi.recarregar(), "config recarregada")))
                .then(Commands.m_82127_("fase")
                        .then(Commands.m_82129_("fase", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // These suggestions are only tab-completion hints. The word
                                    // argument accepts any single word, so a value outside this
                                    // list still reaches definirFase, which decides whether it is
                                    // valid.
                                    for (String f : new String[]{"auto", "desligado", "ativo", "pronto", "final", "epilogo", "encerrado"}) b.suggest(f);
                                    return b.buildFuture();
                                })
                                .executes(c -> res(c, ChampionsColheitaApi.definirFase(StringArgumentType.getString(c, "fase")), "fase definida"))))
                .then(Commands.m_82127_("barra")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("n", LongArgumentType.longArg(0))
                                        .executes(c -> res(c, ChampionsColheitaApi.barraDefinir(LongArgumentType.getLong(c, "n")), "barra definida"))))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("n", LongArgumentType.longArg())
                                        .executes(c -> res(c, ChampionsColheitaApi.barraSomar(LongArgumentType.getLong(c, "n")), "almas somadas"))))
                        .then(Commands.m_82127_("pct")
                                .then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0, 100))
                                        .executes(c -> res(c, ChampionsColheitaApi.barraPercentual(DoubleArgumentType.getDouble(c, "pct")), "barra definida"))))
                        .then(Commands.m_82127_("meta")
                                .then(Commands.m_82129_("n", LongArgumentType.longArg(1))
                                        .executes(c -> res(c, ChampionsColheitaApi.barraMeta(LongArgumentType.getLong(c, "n")), "meta definida"))))
                        .then(Commands.m_82127_("mult")
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(0, 100))
                                        .executes(c -> res(c, ChampionsColheitaApi.barraMultiplicador(DoubleArgumentType.getDouble(c, "x")), "multiplicador definido"))))
                        .then(Commands.m_82127_("ritmo")
                                .then(Commands.m_82129_("ligado", StringArgumentType.word())
                                        .executes(c -> res(c, ChampionsColheitaApi.barraRitmo(sim(c, "ligado")), "ritmo definido"))))
                        .then(Commands.m_82127_("estagio")
                                .then(Commands.m_82129_("e", StringArgumentType.word())
                                        .executes(c -> {
                                            String e = StringArgumentType.getString(c, "e");
                                            // auto becomes -1, and a number is parsed. Any text
                                            // that is not a number also becomes -1 through parse,
                                            // so typing 'abc' behaves exactly like auto.
                                            int v = e.equalsIgnoreCase("auto") ? -1 : parse(e);
                                            // Any v below zero, including a typed -3, is reported
                                            // as automatic, while 2 is reported as 'estágio 2'.
                                            // The value itself reaches estagioForcado unchanged,
                                            // the same call that preview uses with its 0 to 4
                                            // range.
                                            return res(c, ChampionsColheitaApi.estagioForcado(v), "estágio " + (v < 0 ? "automático" : v));
                                        }))))
                .then(Commands.m_82127_("portal")
                        .then(Commands.m_82127_("aqui")
                                .executes(c -> res(c, ChampionsColheitaApi.portalAqui(eu(c), 20), "portal 20 blocos acima de você"))
                                .then(Commands.m_82129_("acima", DoubleArgumentType.doubleArg(-20, 80))
                                        .executes(c -> res(c, ChampionsColheitaApi.portalAqui(eu(c), DoubleArgumentType.getDouble(c, "acima")), "portal posicionado"))))
                        )
                .then(Commands.m_82127_("campo")
                        .then(Commands.m_82127_("gerar")
                                .executes(c -> res(c, ChampionsColheitaApi.campoGerar(false), "campo gerado"))
                                .then(Commands.m_82127_("forcar").executes(c -> res(c, ChampionsColheitaApi.campoGerar(true), "campo refeito"))))
                        .then(Commands.m_82127_("ir").executes(c -> res(c, ChampionsColheitaApi.irAoCampo(eu(c)), "você está no campo")))
                        .then(Commands.m_82127_("limpar").executes(c -> ok(c, () -> ChampionsColheitaApi.limparMobs() + " mob(s) do evento removidos"))))
                .then(Commands.m_82127_("mapa")
                        .then(Commands.m_82127_("status").executes(c -> ok(c, ChampionsColheitaApi::mapaStatus)))
                        .then(Commands.m_82127_("recarregar").executes(c -> res(c, ChampionsColheitaApi.mapaRecarregar(), "MARKERS.json relido")))
                        .then(Commands.m_82127_("desligar").executes(c -> res(c, ChampionsColheitaApi.mapaDesligar(), "campo embutido em uso")))
                        .then(Commands.m_82127_("ancorar")
                                .executes(c -> res(c, ChampionsColheitaApi.mapaAncorar(eu(c), 0), "mapa ancorado aqui (rot 0)"))
                                .then(Commands.m_82129_("rotacao", IntegerArgumentType.integer(0, 270))
                                        .executes(c -> res(c, ChampionsColheitaApi.mapaAncorar(eu(c), IntegerArgumentType.getInteger(c, "rotacao")), "mapa ancorado aqui"))))
                        .then(Commands.m_82127_("ir")
                                .then(Commands.m_82129_("ancora", StringArgumentType.greedyString())
                                        .suggests((c, b) -> {
                                            // Âncoras fixas primeiro, depois as zonas do mapa.
                                            for (String a : new String[]{"chegada", "retorno", "portal", "rei", "monumento"}) b.suggest(a);
                                            // Zones are read from ColheitaMapa each time
                                            // suggestions are requested, so a reloaded map with
                                            // new zones offers them without re-registering; each
                                            // is offered as 'zona:' plus its id. The argument is
                                            // greedy, so the anchor may contain spaces and always
                                            // consumes the rest of the input.
                                            for (ColheitaMapa.Zona z : ColheitaMapa.get().zonas()) b.suggest("zona:" + z.id());
                                            return b.buildFuture();
                                        })
                                        .executes(c -> res(c, ChampionsColheitaApi.mapaIr(eu(c), StringArgumentType.getString(c, "ancora")), "teleportado")))))
                .then(Commands.m_82127_("final")
                        .then(Commands.m_82127_("pronto").executes(c -> res(c, ChampionsColheitaApi.forcarFinalPronto(),
                                "GATILHO disparado: final pronto (barra 100%)")))
                        .then(Commands.m_82127_("reenviar").executes(c -> res(c, ChampionsColheitaApi.reenviarGatilho(),
                                "gatilho reenviado (evento Java + Skript)")))
                        .then(Commands.m_82127_("iniciar").executes(c -> res(c, ChampionsColheitaApi.marcarFinalIniciado(), "fase FINAL (o evento final roda)")))
                        .then(Commands.m_82127_("concluir").executes(c -> res(c, ChampionsColheitaApi.marcarFinalConcluido(), "fase EPÍLOGO (portal atravessável)")))
                        .then(Commands.m_82127_("resetar").executes(c -> res(c, ChampionsColheitaApi.resetarFinal(), "gatilho zerado (fase ATIVO)"))))
                .then(Commands.m_82127_("jogador")
                        .then(Commands.m_82129_("nome", StringArgumentType.word())
                                .then(Commands.m_82127_("info").executes(c -> ok(c, () -> ChampionsColheitaApi.info(StringArgumentType.getString(c, "nome")))))
                                .then(Commands.m_82127_("doces")
                                        .then(Commands.m_82129_("modo", StringArgumentType.word())
                                                .then(Commands.m_82129_("n", LongArgumentType.longArg())
                                                        .executes(c -> res(c, ChampionsColheitaApi.doces(StringArgumentType.getString(c, "nome"),
                                                                LongArgumentType.getLong(c, "n"), !"set".equals(StringArgumentType.getString(c, "modo"))), "doces atualizados")))))
                                .then(Commands.m_82127_("almas")
                                        .then(Commands.m_82129_("n", LongArgumentType.longArg())
                                                .executes(c -> res(c, ChampionsColheitaApi.almasPessoais(StringArgumentType.getString(c, "nome"),
                                                        LongArgumentType.getLong(c, "n")), "almas pessoais somadas"))))
                                .then(Commands.m_82127_("resetar").executes(c -> res(c, ChampionsColheitaApi.resetar(StringArgumentType.getString(c, "nome")), "ficha zerada"))))
                        )
                .then(Commands.m_82127_("preview")
                        .then(Commands.m_82129_("estagio", IntegerArgumentType.integer(0, 4))
                                .executes(c -> res(c, ChampionsColheitaApi.estagioForcado(IntegerArgumentType.getInteger(c, "estagio")),
                                        "estágio forçado (todos veem; /noiteadm barra estagio auto)"))))
                .then(Commands.m_82127_("teste")
                        .then(Commands.m_82127_("pagamentos")
                                .then(Commands.m_82129_("ligado", StringArgumentType.word())
                                        .executes(c -> res(c, ChampionsColheitaApi.testePagamentos(sim(c, "ligado")),
                                                "pagamentos de teste: " + StringArgumentType.getString(c, "ligado")))))
                        .then(Commands.m_82127_("susto")
                                .then(Commands.m_82129_("tipo", IntegerArgumentType.integer(0, 5))
                                        .executes(c -> res(c, ChampionsColheitaApi.testeSusto(eu(c), IntegerArgumentType.getInteger(c, "tipo")), "susto enviado"))))
                        .then(Commands.m_82127_("criatura")
                                .then(Commands.m_82129_("modelo", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // As with the other lists, these are hints only;
                                            // testeCriatura receives whatever word is typed.
                                            for (String m : new String[]{"abobora", "espantalho", "doce", "tumulo", "oco"}) b.suggest(m);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> res(c, ChampionsColheitaApi.testeCriatura(eu(c), StringArgumentType.getString(c, "modelo")), "criatura nascida"))))
                        .then(Commands.m_82127_("mob")
                                .executes(c -> res(c, ChampionsColheitaApi.testeMob(eu(c), ""), "mob nascido"))
                                .then(Commands.m_82129_("rank", StringArgumentType.word())
                                        .executes(c -> res(c, ChampionsColheitaApi.testeMob(eu(c), StringArgumentType.getString(c, "rank")), "mob nascido"))))
                        )
                .then(Commands.m_82127_("roleta")
                        .then(Commands.m_82127_("chances").executes(c -> ok(c, ChampionsColheitaApi::chances))))
                .then(Commands.m_82127_("chefe")
                        .then(Commands.m_82127_("status").executes(c -> ok(c, ChampionsColheitaApi::chefeStatus)))
                        .then(Commands.m_82127_("cancelar").executes(c -> res(c, ChampionsColheitaApi.chefeCancelar(), "chefe cancelado")))
                        .then(Commands.m_82127_("matar").executes(c -> res(c, ChampionsColheitaApi.chefeMatar(), "chefe derrotado (teste)")))
                        .then(Commands.m_82127_("golpes")
                                .then(Commands.m_82129_("nome", StringArgumentType.word())
                                        .then(Commands.m_82129_("n", DoubleArgumentType.doubleArg(0, 10000))
                                                .executes(c -> res(c, ChampionsColheitaApi.chefeGolpes(StringArgumentType.getString(c, "nome"),
                                                        DoubleArgumentType.getDouble(c, "n")), "golpes somados (teste)")))))
                        .then(Commands.m_82127_("vida")
                                .then(Commands.m_82129_("pct", DoubleArgumentType.doubleArg(0.1, 100))
                                        .executes(c -> res(c, ChampionsColheitaApi.chefeVida(DoubleArgumentType.getDouble(c, "pct") / 100.0),
                                                "vida do chefe definida"))))
                        .then(Commands.m_82127_("golpe")
                                .then(Commands.m_82129_("golpe", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Lists attack names for chefeGolpe. An unlisted word
                                            // is still accepted by the parser and passed on.
                                            for (String g : new String[]{"ceifa", "arremesso", "marca", "chicote", "giro", "lanternas", "ultimate"}) b.suggest(g);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> res(c, ChampionsColheitaApi.chefeGolpe(StringArgumentType.getString(c, "golpe")), "golpe forçado"))))
                        .then(Commands.m_82129_("chefe", StringArgumentType.word())
                                .suggests((c, b) -> { b.suggest("ceifador"); b.suggest("lorde"); return b.buildFuture(); })
                                .executes(c -> res(c, ChampionsColheitaApi.chefeIniciar(StringArgumentType.getString(c, "chefe"), 10), "o chefe surge em 10 s"))
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(3, 3600))
                                        .executes(c -> res(c, ChampionsColheitaApi.chefeIniciar(StringArgumentType.getString(c, "chefe"),
                                                IntegerArgumentType.getInteger(c, "segundos")), "chefe agendado"))))));
    }

    /**
     * Turns a stage word into an int. Surrounding spaces are trimmed, so ' 3 ' gives 3. Text that
     * does not parse, including a number beyond int range, gives -1 instead of throwing.
     */
    static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    static boolean sim(CommandContext<CommandSourceStack> c, String arg) {
        // Lowercasing with Locale.ROOT keeps the comparison independent of the server's default
        // locale; under a Turkish locale, for example, 'SIM' would otherwise not become 'sim'.
        String v = StringArgumentType.getString(c, arg).toLowerCase(Locale.ROOT);
        // Only these four words mean true, and anything else, such as 'off' or a typo, means
        // false. teste pagamentos echoes the typed word in its success text rather than this
        // result, so 'talvez' is shown verbatim while the API receives false.
        return v.equals("on") || v.equals("ligar") || v.equals("sim") || v.equals("true");
    }

    /**
     * Returns the executing player's profile name. The declared CommandSyntaxException comes from
     * a source that has no player, such as the console. It propagates, so Brigadier reports the
     * failure and the API call that needed the name never runs.
     */
    static String eu(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().m_81375_().m_36316_().getName();
    }

    static int ok(CommandContext<CommandSourceStack> c, Supplier<String> msg) {
        // The supplier is called once, here, rather than inside the feedback lambda. That way the
        // API work, such as removing mobs for campo limpar, happens every time the command runs,
        // and the command always counts as a success.
        String m = msg.get();
        // The section-sign codes colour the prefix gold and the message body white.
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Colheita] §f" + m), false);
        return 1;
    }

    /**
     * The API call that produces erro is evaluated as an argument before res runs, so its effect
     * has already happened. res only chooses which message to show and whether the command returns
     * 0 or 1.
     */
    static int res(CommandContext<CommandSourceStack> c, String erro, String sucesso) {
        if (erro != null && !erro.isEmpty()) {
            // No colour codes are added here; the failure channel applies its own styling.
            c.getSource().m_81352_(Component.m_237113_("[Colheita] " + erro));
            return 0;
        }
        // Success uses the same prefix and colours as ok, so fixed texts and API-built texts look
        // alike.
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Colheita] §f" + sucesso), false);
        return 1;
    }
}
