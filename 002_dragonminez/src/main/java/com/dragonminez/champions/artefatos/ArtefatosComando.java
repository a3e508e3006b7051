/*
 * Registers two Brigadier command trees, a player one that opens the artifact screens and an admin
 * one gated by a level-2 permission check, and turns each subcommand into a call on the artifact
 * service, config, account or combat classes. Subcommands that need logic beyond one call
 * (granting with a level, dressing a full set, drop simulation, self-test) go through private
 * helpers. Every admin branch, and every helper except the drop simulator, ends in reply, which
 * prefixes the text, chooses the success or error channel and returns 1 or 0 as the Brigadier
 * result.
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
 * Os dois comandos do sistema. {@code /artefatos} é o do jogador (abrir o menu e a escolha
 * de fonte). Todo o resto vive em {@code /artefatosadmin}, restrito a op nível 2.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosComando {

    /**
     * Literal of the admin root command, also reused when that tree is registered.
     */
    public static final String ADMIN = "artefatosadmin";

    private ArtefatosComando() {
    }

    /**
     * Suggestion providers read the config at suggestion time, so after a reload the tab
     * completion reflects the new sets, slots, rarities and sources with no re-registration.
     */
    private static final SuggestionProvider<CommandSourceStack> CONJUNTOS =
        (c, b) -> SharedSuggestionProvider.m_82970_(ArtefatosConfig.get().idsConjuntos(), b);
    private static final SuggestionProvider<CommandSourceStack> TIPOS =
        (c, b) -> SharedSuggestionProvider.m_82970_(ArtefatosConfig.get().idsSlots(), b);
    private static final SuggestionProvider<CommandSourceStack> RARIDADES =
        (c, b) -> {
            List<String> l = new ArrayList<>();
            for (ArtefatosConfig.Raridade r : ArtefatosConfig.get().raridades) {
                l.add(r.id);
            }
            return SharedSuggestionProvider.m_82970_(l, b);
        };
    private static final SuggestionProvider<CommandSourceStack> FONTES =
        (c, b) -> {
            // Both the canonical id and every alias of each source are offered, since the source
            // commands accept either form as typed.
            List<String> l = new ArrayList<>();
            for (ArtefatosConfig.Fonte f : ArtefatosConfig.get().fontes) {
                l.add(f.id);
                l.addAll(f.aliases);
            }
            return SharedSuggestionProvider.m_82970_(l, b);
        };

    /**
     * Forge entry point; it only hands the event's dispatcher to the overload below, which is
     * package-private so it can be called with any dispatcher.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** Registra os dois comandos no dispatcher. */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // /artefatos — abre a tela do jogador; "recompensa" abre a escolha, com ou sem fonte.
        d.register(Commands.m_82127_("artefatos")
            .executes(c -> {
                // Resolving the player from the source throws a syntax exception if the command
                // was run by a non-player (console or command block), so these player commands
                // fail instead of opening anything.
                ServerPlayer p = c.getSource().m_81375_();
                ArtefatosServico.abrir(p);
                return 1;
            })
            .then(Commands.m_82127_("recompensa")
                .executes(c -> {
                    // An empty source id means the choice screen opens with no source given; the
                    // one-argument form passes the typed word through unchanged.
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

        // /artefatosadmin — tudo o resto, op nível 2.
        d.register(Commands.m_82127_(ADMIN)
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("reload")
                .executes(c -> {
                    // The reload result is a signed count: negative means the JSON could not be
                    // used at all and the jar default is active, zero or more is the number of
                    // validation errors. For example n = 3 replies success with "3 erro(s)" plus
                    // the hint to run 'erros'.
                    int n = ArtefatosApiPonte.recarregar();
                    return reply(c, n >= 0, n < 0
                        ? "artefatos.json quebrado: a sessão usa o padrão do jar (veja 'erros')"
                        : "config recarregada, " + n + " erro(s) de validação"
                        + (n > 0 ? " (veja 'erros')" : ""));
                }))
            .then(Commands.m_82127_("erros")
                .executes(c -> {
                    // Each validation error is sent as its own feedback line; only the empty case
                    // goes through reply, so a config with errors returns 1 without a summary
                    // line.
                    List<String> e = ArtefatosConfig.erros();
                    if (e.isEmpty()) {
                        return reply(c, true, "nenhum erro na config");
                    }
                    for (String x : e) {
                        c.getSource().m_243053_(Component.m_237113_("[Artefatos] " + x));
                    }
                    return 1;
                }))
            .then(Commands.m_82127_("economia")
                .executes(c -> reply(c, true, ArtefatosServico.economiaRegistrada()
                    ? "economia do Skript registrada (" + ArtefatosServico.economiaFonte() + ")"
                    : "economia NÃO registrada: ações com custo externo "
                    + (ArtefatosConfig.get().economia.exigir ? "são recusadas" : "saem sem o custo externo"))))
            // simulador de drop: rola a raridade numa fonte N vezes e imprime a distribuição.
            .then(Commands.m_82127_("simular")
                .then(Commands.m_82129_("fonte", StringArgumentType.word())
                    .suggests(FONTES)
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 100000))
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
                                // nível acumulado: o comando evolui em degraus de 10, para o
                                // admin não precisar de 'evoluir' à mão para peça +25.
                                .executes(c -> dar(c, 0))
                                .then(Commands.m_82129_("nivel", IntegerArgumentType.integer(0, 100))
                                    .executes(c -> dar(c, IntegerArgumentType.getInteger(c, "nivel")))))))))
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
                    .executes(c -> reply(c, true, ArtefatosApiPonte.equipadosJson(
                        EntityArgument.m_91474_(c, "player").m_20148_().toString())))))
            .then(Commands.m_82127_("pecas")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(c -> {
                        // Read-only listing: slot entries print as "[slot] piece", bag pieces as
                        // "[bolsa] piece", then a summary with equipped, bag, fragment and
                        // quarantine counts.
                        ArtefatosConta conta = ArtefatosConta.ler(
                            EntityArgument.m_91474_(c, "player"));
                        for (Map.Entry<String, PecaArtefato> e : conta.slots.entrySet()) {
                            c.getSource().m_243053_(Component.m_237113_(
                                "[" + e.getKey() + "] " + e.getValue()));
                        }
                        for (PecaArtefato x : conta.bolsa) {
                            c.getSource().m_243053_(Component.m_237113_("[bolsa] " + x));
                        }
                        return reply(c, true, conta.slots.size() + " equipada(s), "
                            + conta.bolsa.size() + " na bolsa, " + conta.fragmentos
                            + " fragmento(s), " + conta.quarentena.size() + " em quarentena");
                    })))
            .then(Commands.m_82127_("fragmentos")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("n", LongArgumentType.longArg(
                            -1_000_000_000L, 1_000_000_000L))
                            .executes(c -> reply(c, ArtefatosServico.fragmentos(
                                EntityArgument.m_91474_(c, "player"),
                                LongArgumentType.getLong(c, "n"), false), "ok"))))
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("n", LongArgumentType.longArg(
                            0L, 1_000_000_000L))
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
                        ServerPlayer p = EntityArgument.m_91474_(c, "player");
                        // The stored cooldowns are cleared and written back before the combat
                        // module's per-UUID cooldowns are reset, so both the saved account and the
                        // copy held by combat end up empty.
                        ArtefatosConta conta = ArtefatosConta.ler(p);
                        conta.recargas.clear();
                        conta.gravar(p);
                        ArtefatosCombate.zerarRecargas(p.m_20148_());
                        return reply(c, true, "recargas zeradas");
                    })))
            .then(Commands.m_82127_("limpar")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(c -> {
                        // Resetting goes through the service, which per the reply text keeps the
                        // removed pieces as tombstones in the registry instead of erasing them.
                        ArtefatosServico.limpar(EntityArgument.m_91474_(c, "player"));
                        return reply(c, true, "conta de artefatos zerada (as peças viraram lápide no "
                            + "registro)");
                    })))
            // vestir (ops): um conjunto completo equipado de uma vez, sem rolar um drop.
            .then(Commands.m_82127_("vestir")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("conjunto", StringArgumentType.word())
                        .suggests(CONJUNTOS)
                        .executes(c -> vestir(c, "mitico", 30))
                        .then(Commands.m_82129_("raridade", StringArgumentType.word())
                            .suggests(RARIDADES)
                            .executes(c -> vestir(c, StringArgumentType.getString(c, "raridade"),
                                30))
                            .then(Commands.m_82129_("nivel", IntegerArgumentType.integer(0, 100))
                                .executes(c -> vestir(c, StringArgumentType.getString(c, "raridade"),
                                    IntegerArgumentType.getInteger(c, "nivel"))))))))
            // autoteste: todos os casos ou um só, com relato linha a linha.
            .then(Commands.m_82127_("autoteste")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(c -> autoteste(c, "todos"))
                    .then(Commands.m_82129_("caso", StringArgumentType.word())
                        .executes(c -> autoteste(c, StringArgumentType.getString(c, "caso"))))))
            .then(Commands.m_82127_("quarentena")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(c -> {
                        // Quarantined entries are printed as raw NBT tags, one feedback line each,
                        // followed by the count.
                        ArtefatosConta conta = ArtefatosConta.ler(
                            EntityArgument.m_91474_(c, "player"));
                        for (CompoundTag t : conta.quarentena) {
                            c.getSource().m_243053_(Component.m_237113_(
                                "[quarentena] " + t));
                        }
                        return reply(c, true, conta.quarentena.size() + " entrada(s)");
                    }))));
    }

    /**
     * Grants one piece with an admin origin stamped with the current time, then raises it to the
     * requested level in steps of at most 10, because one evolve call takes at most 10 levels.
     */
    private static int dar(CommandContext<CommandSourceStack> c, int nivel)
        throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        PecaArtefato x = ArtefatosServico.conceder(p,
            StringArgumentType.getString(c, "conjunto"),
            StringArgumentType.getString(c, "tipo"),
            StringArgumentType.getString(c, "raridade"),
            new PecaArtefato.Origem("admin", "", "", System.currentTimeMillis()));
        // A null piece means the grant failed; the service's last error text becomes the failure
        // message.
        if (x == null) {
            return reply(c, false, ArtefatosServico.ultimoErro);
        }
        if (nivel > 0) {
            // Trace for nivel = 25: this first call applies 10, then the loop runs with resto 15
            // (applies 10) and resto 5 (applies 5) and stops at -5, 25 levels in total. For nivel
            // = 7 only this call runs, with 7.
            ArtefatosServico.evoluirAdmin(p, x.id, Math.min(10, nivel));
        }
        for (int resto = nivel - 10; resto > 0; resto -= 10) {
            // demais degraus de até 10 níveis
            ArtefatosServico.evoluirAdmin(p, x.id, Math.min(10, resto));
        }
        // The reply shows the requested level, built from the argument and not from the piece
        // after evolution.
        return reply(c, true, "peça " + x.id + " ("
            + x.conjunto + "/" + x.tipo + " " + x.raridade
            + (nivel > 0 ? " +" + nivel : "") + ")");
    }

    private static int vestir(CommandContext<CommandSourceStack> c, String raridade, int nivel)
        throws CommandSyntaxException {
        // The service returns how many pieces were equipped or a negative value on error. Only a
        // positive count is success; 0 is reported as a failure that reads "0 peça(s)
        // equipada(s)", and a negative value shows the service's last error.
        int n = ArtefatosServico.vestirAdmin(EntityArgument.m_91474_(c, "player"),
            StringArgumentType.getString(c, "conjunto"), raridade, nivel);
        return reply(c, n > 0, n < 0 ? ArtefatosServico.ultimoErro : n + " peça(s) equipada(s)");
    }

    private static int autoteste(CommandContext<CommandSourceStack> c, String caso)
        throws CommandSyntaxException {
        // The self-test is refused unless the runner allows it, and the message names the JVM
        // system property it needs.
        if (!ArtefatosAutoteste.permitido()) {
            return reply(c, false, "o autoteste só roda com -Ddragonminez.champions.combatDebug=true"
                + " (servidor de auditoria)");
        }
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        // Each report line is streamed to the command source as it is produced; the returned
        // string is the final summary line.
        String r = ArtefatosAutoteste.rodar(p, caso, linha ->
            c.getSource().m_243053_(Component.m_237113_("[Artefatos] " + linha)));
        // o próprio relatório carrega a contagem; sucesso = algum ok e nenhuma falha na linha-resumo
        return reply(c, !r.contains(" 0 ok") && r.contains(" 0 falha"), r);
    }

    private static int drop(CommandContext<CommandSourceStack> c)
        throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        // Rolls a real drop from the named source into the player's account; a null result means
        // the roll failed and the service's last error explains why.
        PecaArtefato x = ArtefatosServico.rolarFonte(p,
            StringArgumentType.getString(c, "fonte"));
        return reply(c, x != null, x == null ? ArtefatosServico.ultimoErro
            : "drop: " + x);
    }

    /** Rola a raridade da fonte n vezes e imprime a distribuição observada. */
    private static int simular(CommandContext<CommandSourceStack> c, String fonte, int n) {
        // The source is resolved through the config, which returns null for an unknown id or
        // alias, and then the failure is reported before any rolls.
        ArtefatosConfig.Values cfg = ArtefatosConfig.get();
        ArtefatosConfig.Fonte a = cfg.fonte(fonte);
        if (a == null) {
            return reply(c, false, "fonte desconhecida: " + fonte);
        }
        // A fresh unseeded Random is used for each run, so two simulations with the same n show
        // slightly different shares.
        Random rng = new Random();
        // LinkedHashMap keeps rarities in the order they first appear in the rolls; String.valueOf
        // turns a null roll result into the key "null" instead of throwing.
        Map<String, Integer> h = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            h.merge(String.valueOf(ArtefatosRegras.rolarRaridade(cfg, a, rng, "")), 1, Integer::sum);
        }
        StringBuilder b = new StringBuilder(a.id + " " + a.detalhes + " " + n + " drops:");
        // Each share is hits × 100 / n with two decimals under Locale.ROOT, so the separator is
        // always a dot: 30 hits out of n = 200 print as "15.00%".
        h.forEach((k, v) -> b.append(' ').append(k).append('=')
            .append(String.format(Locale.ROOT, "%.2f%%", v * 100.0 / n)));
        return reply(c, true, b.toString());
    }

    /**
     * Maps an action result to a reply: its ok flag picks the channel, its code is turned into
     * text by the ids helper, and the piece is appended in parentheses.
     */
    private static int res(CommandContext<CommandSourceStack> c, ArtefatosAcoes.Res r) {
        return reply(c, r.ok(), ArtefatosIds.resultado(r.codigo()) + " (" + r.peca() + ")");
    }

    private static int reply(CommandContext<CommandSourceStack> c, boolean ok, String text) {
        // A null or empty text falls back to "ok" or "falhou" by outcome, so callers may pass the
        // service's last error even when it is unset.
        String t = "[Artefatos] " + (text != null && !text.isEmpty() ? text : (ok ? "ok" : "falhou"));
        // Success text is sent through the feedback path with the broadcast flag set to true, and
        // failure text through the error path.
        if (ok) {
            c.getSource().m_288197_(() -> Component.m_237113_(t), true);
        } else {
            c.getSource().m_81352_(Component.m_237113_(t));
        }
        // The 1 or 0 returned here becomes the command result, so any caller reading the result
        // sees the outcome decided above.
        return ok ? 1 : 0;
    }
}
