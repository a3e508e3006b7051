/*
 * Registers two command trees on the Forge command event: a player command that opens the artefact
 * screens, and an admin tree that reloads or writes the config, inspects and edits a player's
 * account, rolls drops, and runs rarity simulations and self-tests. Each executor hands the real
 * work to ArtefatosServico, ArtefatosConfig, ArtefatosConta, ArtefatosApiPonte or
 * ArtefatosCombate. It then passes the outcome through reply, which adds the "[Artefatos] "
 * prefix, sends it as success or failure feedback and returns 1 or 0 as the command result. The
 * suggestion providers query the current config each time they are asked, so a reload changes what
 * is offered without registering the commands again.
 */
package com.dragonminez.champions.artefatos;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os comandos dos artefatos.
 *
 * <ul>
 *   <li>/artefatos: abre os artefatos do jogador.
 *   <li>/artefatos recompensa [fonte]: abre a escolha de recompensa, da fonte
 *       pedida ou da padrão.
 *   <li>/artefatosadmin reload, gravar, erros, economia, simular, dar, fonte,
 *       duelo, ver, pecas, fragmentos, equipar, evoluir, revelar, recargas,
 *       limpar, vestir, autoteste, quarentena: a autoridade sobre a config e a
 *       conta. "gravar" escreve as mudanças no artefatos.json; "reload" relê a
 *       config.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosComando {

    /**
     * Root literal of the admin tree, kept public so other code can refer to the same name.
     */
    public static final String ADMIN = "artefatosadmin";

    /**
     * Set ids are read from the config on every suggestion request, not captured when the command
     * is registered.
     */
    private static final SuggestionProvider<CommandSourceStack> CONJUNTOS =
            (ctx, sb) -> SharedSuggestionProvider.m_82970_(
                    ArtefatosConfig.get().idsConjuntos(), sb);
    /**
     * Slot ids, also read live from the config.
     */
    private static final SuggestionProvider<CommandSourceStack> TIPOS =
            (ctx, sb) -> SharedSuggestionProvider.m_82970_(
                    ArtefatosConfig.get().idsSlots(), sb);
    /**
     * Rarity ids are collected from the config's rarity list in its own order.
     */
    private static final SuggestionProvider<CommandSourceStack> RARIDADES = (ctx, sb) -> {
        List<String> s = new ArrayList<>();
        for (ArtefatosConfig.Raridade r : ArtefatosConfig.get().raridades) s.add(r.id);
        return SharedSuggestionProvider.m_82970_(s, sb);
    };
    /** Fontes cadastradas + aliases. */
    private static final SuggestionProvider<CommandSourceStack> FONTES = (ctx, sb) -> {
        // Each source contributes its id followed by all of its aliases, so tab completion also
        // offers the alternative names.
        List<String> s = new ArrayList<>();
        for (ArtefatosConfig.Fonte f : ArtefatosConfig.get().fontes) {
            s.add(f.id);
            s.addAll(f.aliases);
        }
        return SharedSuggestionProvider.m_82970_(s, sb);
    };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ArtefatosComando() {}

    /**
     * Forge calls this through the class-level subscriber annotation. It passes the event's
     * dispatcher to the overload below, which can also be called directly with any dispatcher.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        register(e.getDispatcher());
    }

    /**
     * Registers the player tree first and then the admin tree. The two share no nodes, so their
     * order does not matter.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("artefatos")
                .executes(c -> {
                    // With no arguments, the artefact screen opens for the player running the
                    // command.
                    ArtefatosServico.abrir(c.getSource().m_81375_());
                    return 1;
                })
                /* Sem fonte usa a padrão; com fonte abre a escolha daquela fonte. */
                .then(Commands.m_82127_("recompensa")
                        .executes(c -> {
                            // An empty string, not null, stands for the missing source argument.
                            ArtefatosServico.abrirEscolha(c.getSource().m_81375_(), "");
                            return 1;
                        })
                        .then(Commands.m_82129_("fonte", StringArgumentType.word())
                                .suggests(FONTES)
                                .executes(c -> {
                                    ArtefatosServico.abrirEscolha(c.getSource().m_81375_(),
                                            StringArgumentType.getString(c, "fonte"));
                                    return 1;
                                }))));

        // The requires check sits on the root literal, so it gates every admin subcommand below
        // it. The fragment "add" amount allows negatives down to -1,000,000,000, while "set"
        // starts at 0.
        dispatcher.register(Commands.m_82127_(ADMIN)
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("reload").executes(c -> {
                    // A negative return means the json could not be used at all. Zero or more is a
                    // count of validation errors. For example, 3 gives "config recarregada, 3
                    // erro(s) de validação (veja 'erros')" and still replies as a success, while
                    // -1 replies as a failure.
                    int erros = ArtefatosApiPonte.recarregar();
                    String msg = erros < 0
                            ? "artefatos.json quebrado: a sessão usa o padrão do jar (veja 'erros')"
                            : "config recarregada, " + erros + " erro(s) de validação"
                                    + (erros > 0 ? " (veja 'erros')" : "");
                    return reply(c, erros >= 0, msg);
                }))
                .then(Commands.m_82127_("gravar").executes(c -> {
                    // Writes pending changes and gets back a record with a written flag, a backup
                    // and a message. Only a real write triggers the reload. A result with no
                    // backup whose message contains "nada a gravar" still counts as success.
                    ArtefatosConfig.Gravacao g = ArtefatosConfig.gravar();
                    /* Gravou: relê para a sessão usar o que acabou de sair. */
                    if (g.gravou()) ArtefatosApiPonte.recarregar();
                    // Um "nada a gravar" sem backup é sucesso: não tinha o que escrever.
                    return reply(c, g.gravou() || (g.backup() == null && g.mensagem().contains("nada a gravar")), g.mensagem());
                }))
                .then(Commands.m_82127_("erros").executes(c -> {
                    // Each error goes out as its own feedback line. With errors present, the
                    // command returns 1 directly and sends no summary line.
                    List<String> erros = ArtefatosConfig.erros();
                    if (erros.isEmpty()) return reply(c, true, "nenhum erro na config");
                    for (String e : erros) c.getSource().m_243053_(
                            Component.m_237113_("[Artefatos] " + e));
                    return 1;
                }))
                .then(Commands.m_82127_("economia").executes(c -> reply(c, true,
                        ArtefatosServico.economiaRegistrada()
                                ? "economia do Skript registrada (" + ArtefatosServico.economiaFonte() + ")"
                                : "economia NÃO registrada: ações com custo externo "
                                + (ArtefatosConfig.get().economia.exigir ? "são recusadas" : "saem sem o custo externo"))))
                .then(Commands.m_82127_("simular")
                        .then(Commands.m_82129_("fonte", StringArgumentType.word())
                                .suggests(FONTES)
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 100_000))
                                        .executes(c -> simular(c,
                                                StringArgumentType.getString(c, "fonte"),
                                                IntegerArgumentType.getInteger(c, "n"))))))
                .then(Commands.m_82127_("dar")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("conjunto", StringArgumentType.word())
                                        .suggests(CONJUNTOS)
                                        .then(Commands.m_82129_("tipo", StringArgumentType.word())
                                                .suggests(TIPOS)
                                                .then(Commands.m_82129_("raridade", StringArgumentType.word())
                                                        .suggests(RARIDADES)
                                                        .executes(c -> dar(c, 0))
                                                        .then(Commands.m_82129_("nivel",
                                                                IntegerArgumentType.integer(0, 100))
                                                                .executes(c -> dar(c,
                                                                        IntegerArgumentType.getInteger(c, "nivel")))))))))
                .then(Commands.m_82127_("fonte")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("fonte", StringArgumentType.word())
                                        .suggests(FONTES)
                                        .executes(ArtefatosComando::drop))))
                .then(Commands.m_82127_("duelo")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("fonte", StringArgumentType.word())
                                        .suggests(FONTES)
                                        .executes(ArtefatosComando::drop))))
                .then(Commands.m_82127_("ver")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> reply(c, true,
                                        ArtefatosApiPonte.equipadosJson(
                                                EntityArgument.m_91474_(c, "player").m_20148_().toString())))))
                .then(Commands.m_82127_("pecas")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Reads the target player's account and lists equipped pieces,
                                    // then bag pieces, then one summary line with four counts.
                                    ArtefatosConta conta = ArtefatosConta.ler(
                                            EntityArgument.m_91474_(c, "player"));
                                    // Equipped entries are printed as "[slot] piece", in the map's
                                    // iteration order.
                                    for (Map.Entry<String, PecaArtefato> e : conta.slots.entrySet())
                                        c.getSource().m_243053_(Component.m_237113_(
                                                "[" + e.getKey() + "] " + e.getValue()));
                                    // Bag pieces are printed after the equipped ones, one line
                                    // each.
                                    for (PecaArtefato p : conta.bolsa)
                                        c.getSource().m_243053_(Component.m_237113_("[bolsa] " + p));
                                    // The summary counts equipped pieces, bag pieces, fragments
                                    // and quarantine entries, read from the same account object
                                    // just printed.
                                    return reply(c, true,
                                            conta.slots.size() + " equipada(s), "
                                                    + conta.bolsa.size() + " na bolsa, "
                                                    + conta.fragmentos + " fragmento(s), "
                                                    + conta.quarentena.size() + " em quarentena");
                                })))
                .then(Commands.m_82127_("fragmentos")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("add")
                                        .then(Commands.m_82129_("n", LongArgumentType.longArg(-1_000_000_000L, 1_000_000_000L))
                                                .executes(c -> reply(c, ArtefatosServico.fragmentos(
                                                        EntityArgument.m_91474_(c, "player"),
                                                        LongArgumentType.getLong(c, "n"), false), "ok"))))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("n", LongArgumentType.longArg(0, 1_000_000_000L))
                                                .executes(c -> reply(c, ArtefatosServico.fragmentos(
                                                        EntityArgument.m_91474_(c, "player"),
                                                        LongArgumentType.getLong(c, "n"), true), "ok"))))))
                .then(Commands.m_82127_("equipar")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("uuid", StringArgumentType.word())
                                        .executes(c -> res(c, ArtefatosServico.equiparAdmin(
                                                EntityArgument.m_91474_(c, "player"),
                                                StringArgumentType.getString(c, "uuid")))))))
                .then(Commands.m_82127_("evoluir")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("uuid", StringArgumentType.word())
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 10))
                                                .executes(c -> res(c, ArtefatosServico.evoluirAdmin(
                                                        EntityArgument.m_91474_(c, "player"),
                                                        StringArgumentType.getString(c, "uuid"),
                                                        IntegerArgumentType.getInteger(c, "n"))))))))
                .then(Commands.m_82127_("revelar")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("uuid", StringArgumentType.word())
                                        .executes(c -> res(c, ArtefatosServico.revelarAdmin(
                                                EntityArgument.m_91474_(c, "player"),
                                                StringArgumentType.getString(c, "uuid")))))))
                .then(Commands.m_82127_("recargas")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Resolves the target once, because the same player is used
                                    // for the account write and for the combat-side reset.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                    // The cooldown list is cleared and written back to the
                                    // account, and the combat-side record keyed by the player's
                                    // UUID is reset as well. Both places are reset so neither
                                    // keeps the old cooldowns.
                                    ArtefatosConta conta = ArtefatosConta.ler(p);
                                    conta.recargas.clear();
                                    conta.gravar(p);
                                    // The combat-side reset runs only after the account has been
                                    // written.
                                    ArtefatosCombate.zerarRecargas(p.m_20148_());
                                    return reply(c, true, "recargas zeradas");
                                })))
                .then(Commands.m_82127_("limpar")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // The reply text says the pieces become tombstones in the
                                    // registry. That part happens inside the service call.
                                    ArtefatosServico.limpar(EntityArgument.m_91474_(c, "player"));
                                    return reply(c, true, "conta de artefatos zerada "
                                            + "(as peças viraram lápide no registro)");
                                })))
                .then(Commands.m_82127_("vestir")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("conjunto", StringArgumentType.word())
                                        .suggests(CONJUNTOS)
                                        .executes(c -> vestir(c, "mitico", 30))
                                        .then(Commands.m_82129_("raridade", StringArgumentType.word())
                                                .suggests(RARIDADES)
                                                .executes(c -> vestir(c,
                                                        StringArgumentType.getString(c, "raridade"), 30))
                                                .then(Commands.m_82129_("nivel",
                                                        IntegerArgumentType.integer(0, 100))
                                                        .executes(c -> vestir(c,
                                                                StringArgumentType.getString(c, "raridade"),
                                                                IntegerArgumentType.getInteger(c, "nivel"))))))))
                .then(Commands.m_82127_("autoteste")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> autoteste(c, "todos"))
                                .then(Commands.m_82129_("caso", StringArgumentType.word())
                                        .executes(c -> autoteste(c,
                                                StringArgumentType.getString(c, "caso"))))))
                .then(Commands.m_82127_("quarentena")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Quarantined entries are raw tags, printed as they are with a
                                    // "[quarentena] " prefix, followed by a count.
                                    ArtefatosConta conta = ArtefatosConta.ler(
                                            EntityArgument.m_91474_(c, "player"));
                                    for (CompoundTag t : conta.quarentena)
                                        c.getSource().m_243053_(Component.m_237113_(
                                                "[quarentena] " + t));
                                    return reply(c, true,
                                            conta.quarentena.size() + " entrada(s)");
                                }))));
    }

    /**
     * nivel is 0 on the branch without a level argument, so that path only grants the piece. A
     * level argument is limited to 0..100 by the command.
     */
    private static int dar(CommandContext<CommandSourceStack> c, int nivel)
            throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        // Grants a piece of the chosen set, slot type and rarity, with an origin stamped "admin"
        // and the current wall-clock time.
        PecaArtefato peca = ArtefatosServico.conceder(p,
                StringArgumentType.getString(c, "conjunto"),
                StringArgumentType.getString(c, "tipo"),
                StringArgumentType.getString(c, "raridade"),
                new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis()));
        // On failure the message comes from the service's static ultimoErro, read right after the
        // failed call.
        if (peca == null) return reply(c, false, ArtefatosServico.ultimoErro);
        /* Evolui de 10 em 10 níveis, o máximo por chamada. */
        if (nivel > 0) ArtefatosServico.evoluirAdmin(p, peca.id, Math.min(10, nivel));
        // Evolves in steps of at most 10, the same bound the "evoluir" command enforces. For nivel
        // 25, the first call adds 10, then the loop runs with falta 15 (adds 10) and falta 5 (adds
        // 5), 25 in total. For nivel 7, the first call adds 7 and the loop does not run because
        // falta is -3. The results of these evolve calls are not checked.
        for (int falta = nivel - 10; falta > 0; falta -= 10)
            ArtefatosServico.evoluirAdmin(p, peca.id, Math.min(10, falta));
        // The reply names the new piece id, set, type and rarity, plus "+nivel" when a level was
        // asked for.
        return reply(c, true, "peça " + peca.id + " (" + peca.conjunto + "/" + peca.tipo
                + " " + peca.raridade + (nivel > 0 ? " +" + nivel : "") + ")");
    }

    /**
     * The command supplies defaults. With only a set, rarity is "mitico" at level 30. With a
     * rarity but no level, the level is 30 too.
     */
    private static int vestir(CommandContext<CommandSourceStack> c, String raridade, int nivel)
            throws CommandSyntaxException {
        // The service returns the number of pieces equipped, or a negative value on error.
        int n = ArtefatosServico.vestirAdmin(EntityArgument.m_91474_(c, "player"),
                StringArgumentType.getString(c, "conjunto"), raridade, nivel);
        // Only a negative result uses ultimoErro. A result of 0 still replies as a failure, but
        // with the text "0 peça(s) equipada(s)".
        return reply(c, n > 0, n < 0 ? ArtefatosServico.ultimoErro : n + " peça(s) equipada(s)");
    }

    private static int autoteste(CommandContext<CommandSourceStack> c, String caso)
            throws CommandSyntaxException {
        // The self-test refuses to run unless permitido() allows it, and the reply names the
        // system property that must be set.
        if (!ArtefatosAutoteste.permitido())
            return reply(c, false, "o autoteste só roda com "
                    + "-Ddragonminez.champions.combatDebug=true (servidor de auditoria)");
        // Each report line is streamed to the command source as the test produces it. The returned
        // text is the final summary.
        String relatorio = ArtefatosAutoteste.rodar(EntityArgument.m_91474_(c, "player"), caso,
                linha -> c.getSource().m_243053_(Component.m_237113_("[Artefatos] " + linha)));
        // Success is decided from the summary text: it must contain " 0 falha" and must not
        // contain " 0 ok". A run with no failures but also no passing cases therefore counts as a
        // failure.
        return reply(c, !relatorio.contains(" 0 ok") && relatorio.contains(" 0 falha"), relatorio);
    }

    /**
     * Shared by the "fonte" and "duelo" subcommands: both roll the named source for the target
     * player and report the piece that dropped.
     */
    private static int drop(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        PecaArtefato peca = ArtefatosServico.rolarFonte(EntityArgument.m_91474_(c, "player"),
                StringArgumentType.getString(c, "fonte"));
        return reply(c, peca != null,
                peca == null ? ArtefatosServico.ultimoErro : "drop: " + peca);
    }

    /* Rola a raridade da fonte N vezes e mostra a porcentagem de cada resultado. */
    private static int simular(CommandContext<CommandSourceStack> c, String fonteId, int n) {
        // Reads the config once, so every roll in this run uses the same snapshot even if a reload
        // happens meanwhile.
        ArtefatosConfig.Values v = ArtefatosConfig.get();
        ArtefatosConfig.Fonte f = v.fonte(fonteId);
        // An unknown id, which may be a name that is neither a source nor one of its aliases,
        // fails before any roll.
        if (f == null) return reply(c, false, "fonte desconhecida: " + fonteId);
        // A new unseeded Random on each call, so two runs with the same arguments can give
        // different percentages.
        Random rng = new Random();
        // A LinkedHashMap keeps results in the order each rarity first appeared, not sorted.
        // String.valueOf turns a null roll into the key "null" instead of throwing.
        Map<String, Integer> conta = new LinkedHashMap<>();
        // Only the rarity is rolled here. No piece is built and nothing is granted.
        for (int i = 0; i < n; i++)
            conta.merge(String.valueOf(ArtefatosRegras.rolarRaridade(v, f, rng, "")), 1, Integer::sum);
        // The header carries the source id, its details field and the number of rolls asked for.
        StringBuilder out = new StringBuilder(f.id + " " + f.detalhes + " " + n + " drops:");
        // Each share is count × 100 / n, formatted with two decimals in the root locale so the
        // separator is always a dot. For example, 50 hits out of n = 200 prints "=25.00%".
        conta.forEach((r, k) -> out.append(' ').append(r).append('=')
                .append(String.format(Locale.ROOT, "%.2f%%", k * 100.0D / n)));
        return reply(c, true, out.toString());
    }

    /**
     * Turns an action result into a reply. The code is translated to text by ArtefatosIds, the
     * piece is appended in parentheses, and the result's ok flag decides success or failure.
     */
    private static int res(CommandContext<CommandSourceStack> c, ArtefatosAcoes.Res r) {
        return reply(c, r.ok(), ArtefatosIds.resultado(r.codigo())
                + " (" + r.peca() + ")");
    }

    /**
     * Every admin executor ends here. A null or empty message becomes "ok" or "falhou", depending
     * on the flag.
     */
    private static int reply(CommandContext<CommandSourceStack> c, boolean ok, String msg) {
        String t = "[Artefatos] " + (msg == null || msg.isEmpty() ? (ok ? "ok" : "falhou") : msg);
        // Success text is passed through a supplier together with the boolean flag true. Failure
        // text goes through the source's error-feedback call.
        if (ok) c.getSource().m_288197_(() -> Component.m_237113_(t), true);
        else c.getSource().m_81352_(Component.m_237113_(t));
        // The return value is the command result: 1 on success, 0 on failure.
        return ok ? 1 : 0;
    }
}
