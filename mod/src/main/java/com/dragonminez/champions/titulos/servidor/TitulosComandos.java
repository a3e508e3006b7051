/*
 * Registers two command trees on a Brigadier dispatcher: /titulo, where a player opens the menu,
 * lists their titles and equips or unequips their own, and /titulos, a staff tree for granting,
 * removing, inspecting, forcing equips, setting achievement progress, previewing, writing and
 * reloading the catalog. Handlers read definitions, triggers and the active and disabled sets from
 * TitulosCatalogo, and change player data through TitulosServico keyed by the player's id.
 * Suggestion providers query the catalog each time they run, so they follow reloads. Each
 * handler's int is the command result: 0 on failure, otherwise 1 or a count of players or entries
 * affected.
 */
package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Os comandos do sistema de títulos: {@code /titulo} (jogador) e {@code /titulos} (staff). */
public final class TitulosComandos {

    private TitulosComandos() {}

    /* ---------- sugestões ---------- */

    private static final SuggestionProvider<CommandSourceStack> TODOS = (ctx, sb) ->
            SharedSuggestionProvider.m_82970_(TitulosCatalogo.catalogo().keySet(), sb);

    /**
     * Suggests only ids that have a trigger in the current catalog state, which are the only ids
     * the progresso subcommand accepts.
     */
    private static final SuggestionProvider<CommandSourceStack> FEITOS = (ctx, sb) ->
            SharedSuggestionProvider.m_82970_(TitulosCatalogo.estado().gatilhos().keySet(), sb);

    /** O que o próprio jogador tem (e o catálogo ainda conhece). */
    private static final SuggestionProvider<CommandSourceStack> MEUS = (ctx, sb) -> {
        // Null when the source is not a player, such as the console; then nothing is suggested but
        // the builder is still completed.
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p != null) {
            for (TituloMeu m : TitulosServico.lista(p.m_20148_())) {
                // Held titles whose id no longer resolves in the catalog are skipped, so removed
                // or disabled titles are not offered.
                if (TitulosCatalogo.def(m.id()) != null) sb.suggest(m.id());
            }
        }
        return sb.buildFuture();
    };

    /* ---------- registro ---------- */

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Bare /titulo opens the menu; every subcommand here acts on the calling player only,
        // never on another player.
        d.register(Commands.m_82127_("titulo")
                .executes(c -> {
                    TitulosServico.abrir(c.getSource().m_81375_());
                    return 1;
                })
                .then(Commands.m_82127_("lista")
                        .executes(c -> ver(c, c.getSource().m_81375_())))
                .then(Commands.m_82127_("equipar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(MEUS)
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    String id = StringArgumentType.getString(c, "id");
                                    // When equipar returns false the caller gets the nao_tem error
                                    // and the command result is 0, with nothing else changed.
                                    if (!TitulosServico.equipar(p.m_20148_(), id)) {
                                        c.getSource().m_81352_(
                                                Component.m_237115_("titulos.aviso.nao_tem"));
                                        return 0;
                                    }
                                    // The definition is looked up again only for the display name;
                                    // if it is null, nome renders "?" instead of failing.
                                    TituloDef def = TitulosCatalogo.def(id);
                                    c.getSource().m_288197_(() -> Component.m_237110_(
                                            "titulos.aviso.equipado", nome(def, p)), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("remover")
                        .executes(c -> {
                            // Unequips without checking whether anything was equipped, so the
                            // confirmation is sent either way.
                            TitulosServico.desequipar(c.getSource().m_81375_().m_20148_());
                            c.getSource().m_288197_(
                                    () -> Component.m_237115_("titulos.aviso.removido"), false);
                            return 1;
                        })));

        // Every branch below inherits this level-2 requirement from the root node, so no
        // subcommand repeats the check.
        d.register(Commands.m_82127_("titulos")
                .requires(src -> src.m_6761_(2))

                // /titulos dar <jogador> <id> [origem]
                .then(Commands.m_82127_("dar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(TODOS)
                                        .executes(c -> dar(c, true, "Staff"))
                                        .then(Commands.m_82129_("origem", StringArgumentType.greedyString())
                                                .executes(c -> dar(c, true,
                                                        StringArgumentType.getString(c, "origem")))))))

                // /titulos tirar <jogador> <id>
                .then(Commands.m_82127_("tirar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(TODOS)
                                        .executes(c -> dar(c, false, "")))))

                // /titulos ver <jogador>
                .then(Commands.m_82127_("ver")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .executes(c -> {
                                    // The profile argument can resolve to several players, and
                                    // each one gets its own summary block.
                                    for (GameProfile gp : GameProfileArgument.m_94590_(c, "jogador")) {
                                        List<TituloMeu> meus = TitulosServico.lista(gp.getId());
                                        // Shows "-" when the player has nothing equipped.
                                        String eq = TitulosServico.equipado(gp.getId()).orElse("-");
                                        c.getSource().m_288197_(() -> Component.m_237113_(
                                                "[Títulos] " + gp.getName() + " (" + meus.size()
                                                        + "), equipado: " + eq), false);
                                        // Lists every held entry, including ones missing from the
                                        // catalog, which get a flag so staff can see leftovers;
                                        // NOVO marks entries not yet seen.
                                        for (TituloMeu m : meus) {
                                            c.getSource().m_288197_(() -> Component.m_237113_(
                                                    "  " + m.id() + " ×" + m.vezes()
                                                            + (m.origem().isEmpty() ? "" : " · " + m.origem())
                                                            + (m.visto() ? "" : " · NOVO")
                                                            + (TitulosCatalogo.def(m.id()) == null
                                                                    ? " (fora do catálogo ou desligado)" : "")),
                                                    false);
                                        }
                                        // progresso dos feitos iniciados e ainda não ganhos
                                        for (String feito : TitulosCatalogo.estado().gatilhos().keySet()) {
                                            // Only achievements with some progress that are not
                                            // yet held are printed; e.g. progress 3 on a trigger
                                            // whose quantidade is 10 prints "feito x: 3/10".
                                            int atual = TitulosServico.progresso(gp.getId(), feito);
                                            if (atual > 0 && !TitulosServico.tem(gp.getId(), feito)) {
                                                c.getSource().m_288197_(() -> Component.m_237113_(
                                                        "  feito " + feito + ": " + atual + "/"
                                                                + TitulosCatalogo.gatilho(feito).quantidade())
                                                        .m_130940_(ChatFormatting.GRAY), false);
                                            }
                                        }
                                    }
                                    return 1;
                                })))

                // /titulos lista — o catálogo todo, com status
                .then(Commands.m_82127_("lista")
                        .executes(TitulosComandos::lista))

                // /titulos equipar <jogador> <id|nada> — forçar ou arrancar
                .then(Commands.m_82127_("equipar")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests((ctx, sb) -> {
                                            // The literal nada is offered first as a way to clear
                                            // the equipped title; since it is matched
                                            // case-insensitively below, no catalog id spelled nada
                                            // can be forced.
                                            sb.suggest("nada");
                                            return SharedSuggestionProvider.m_82970_(
                                                    TitulosCatalogo.catalogo().keySet(), sb);
                                        })
                                        .executes(c -> {
                                            String id = StringArgumentType.getString(c, "id");
                                            int feitos = 0;
                                            for (GameProfile gp : GameProfileArgument.m_94590_(c, "jogador")) {
                                                boolean ok;
                                                if (id.equalsIgnoreCase("nada")) {
                                                    TitulosServico.desequipar(gp.getId());
                                                    ok = true;
                                                } else {
                                                    ok = TitulosServico.equipar(gp.getId(), id);
                                                }
                                                // A player who does not hold the id counts as a
                                                // failure, but the loop still goes on to the
                                                // remaining players.
                                                if (ok) feitos++;
                                                c.getSource().m_288197_(() -> Component.m_237113_(
                                                        "[Títulos] " + gp.getName() + ": "
                                                                + (ok ? "equipado = " + id
                                                                        : "não tem " + id)), true);
                                            }
                                            // Returns how many players ended in the requested
                                            // state; e.g. three targets with one lacking the title
                                            // gives 2.
                                            return feitos;
                                        }))))

                // /titulos progresso <jogador> <id> <n>
                .then(Commands.m_82127_("progresso")
                        .then(Commands.m_82129_("jogador", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .suggests(FEITOS)
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(0))
                                                .executes(c -> {
                                                    String id = StringArgumentType.getString(c, "id");
                                                    int n = IntegerArgumentType.getInteger(c, "n");
                                                    // Checked once before the loop so an id without a
                                                    // trigger changes no player at all; integer(0)
                                                    // already keeps n from being negative.
                                                    if (TitulosCatalogo.gatilho(id) == null) {
                                                        c.getSource().m_81352_(Component.m_237113_(
                                                                "[Títulos] " + id + " não é um feito ativo"));
                                                        return 0;
                                                    }
                                                    for (GameProfile gp : GameProfileArgument.m_94590_(c, "jogador")) {
                                                        // Only stores the counter; as the reply says, it is
                                                        // checked the next time the event fires, so setting
                                                        // it to the full quantidade does not grant the title
                                                        // at once.
                                                        TitulosServico.definirProgresso(gp.getId(), id, n);
                                                        c.getSource().m_288197_(() -> Component.m_237113_(
                                                                "[Títulos] " + gp.getName() + ": " + id + " = " + n
                                                                        + "/" + TitulosCatalogo.gatilho(id).quantidade()
                                                                        + " (conta na próxima vez que o evento acontecer)"),
                                                                true);
                                                    }
                                                    return 1;
                                                })))))

                // /titulos testar <id> — preview do aviso para si mesmo
                .then(Commands.m_82127_("testar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(TODOS)
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    String id = StringArgumentType.getString(c, "id");
                                    // testar shows the unlock notice to the caller without saving
                                    // anything; false covers ids that are missing or disabled.
                                    if (!TitulosServico.testar(p, id)) {
                                        c.getSource().m_81352_(Component.m_237113_(
                                                "[Títulos] " + id + " não existe (ou está desligado)"));
                                        return 0;
                                    }
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "[Títulos] teste de " + id
                                                    + ": o aviso agora; a revelação ao abrir o menu (nada foi gravado)"),
                                            false);
                                    return 1;
                                })))

                // /titulos gravar — escreve os títulos novos no titulos.json (com backup .bak)
                .then(Commands.m_82127_("gravar")
                        .executes(c -> {
                            // gravarNovos signals success with an empty string and failure with a
                            // message, which is shown as the error.
                            String erro = TitulosCatalogo.gravarNovos();
                            if (!erro.isEmpty()) {
                                c.getSource().m_81352_(Component.m_237113_("[Títulos] " + erro));
                                return 0;
                            }
                            // Reloads right after writing so the newly written file becomes the
                            // live catalog without a separate recarregar.
                            TitulosServico.recarregar();
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "[Títulos] titulos.json gravado com os títulos novos de fábrica "
                                            + "(o de antes ficou em titulos.json.bak-<data>)"), true);
                            return 1;
                        }))

                // /titulos recarregar
                .then(Commands.m_82127_("recarregar")
                        .executes(c -> {
                            // An empty string means the reload worked; otherwise the previous
                            // catalog stays in effect, as the reply tells staff.
                            String erro = TitulosServico.recarregar();
                            if (!erro.isEmpty()) {
                                c.getSource().m_81352_(Component.m_237113_(
                                        "[Títulos] erro: " + erro + " (o catálogo anterior continua valendo)"));
                                return 0;
                            }
                            // Even a successful reload may leave non-fatal warnings in ultimoErro,
                            // which are appended after the counts.
                            String avisos = TitulosCatalogo.ultimoErro();
                            c.getSource().m_288197_(() -> Component.m_237113_("[Títulos] catálogo: "
                                            + TitulosCatalogo.catalogo().size() + " ativo(s), "
                                            + TitulosCatalogo.estado().desligados().size() + " desligado(s), "
                                            + TitulosCatalogo.estado().gatilhos().size() + " feito(s)"
                                            + (avisos.isEmpty() ? "" : " · avisos: " + avisos)),
                                    true);
                            return 1;
                        })));
    }

    /* ---------- saídas ---------- */

    private static int lista(CommandContext<CommandSourceStack> c) {
        // Takes one snapshot so the header, the rows and the result all come from the same active
        // and disabled maps.
        TitulosCatalogo.Estado est = TitulosCatalogo.estado();
        c.getSource().m_288197_(() -> Component.m_237113_("[Títulos] "
                        + est.ativos().size() + " ativo(s), " + est.desligados().size() + " desligado(s)")
                .m_130940_(ChatFormatting.GOLD), false);
        // Active titles come first with a filled green bullet, then disabled ones with a hollow
        // grey bullet.
        for (TituloDef d : est.ativos().values()) linha(c, d, true);
        for (TituloDef d : est.desligados().values()) linha(c, d, false);
        // The result is the number of active titles only, not the total listed.
        return est.ativos().size();
    }

    private static void linha(CommandContext<CommandSourceStack> c, TituloDef d, boolean ativo) {
        // Null when the title has no trigger; the event, filter and quantity part of the row is
        // then left out.
        TitulosGatilho g = TitulosCatalogo.gatilho(d.id());
        // raridade indexes the four-letter string, so it must be 0 to 3; e.g. raridade 2 yields E,
        // and any value outside that range throws.
        String rar = String.valueOf("CREL".charAt(d.raridade()));
        MutableComponent texto = Component.m_237113_(" " + (ativo ? "●" : "○") + " ")
                .m_130940_(ativo ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(d.id())
                        .m_130938_(s -> s.m_178520_(d.cor())))
                .m_7220_(Component.m_237113_(" [" + rar + "] " + d.categoria()
                                + (d.secreto() ? " secreto" : "")
                                + (g == null ? "" : " · " + g.evento()
                                + (g.filtro().isEmpty() ? "" : " " + g.filtro()) + " ×" + g.quantidade())
                                + " · " + TitulosServico.quantosTem(d.id()) + " conta(s)")
                        .m_130940_(ChatFormatting.GRAY));
        // quantosTem adds how many accounts hold this title, which also makes the row show
        // disabled titles still held by players.
        c.getSource().m_288197_(() -> texto, false);
    }

    /**
     * Shared by dar and tirar: the flag picks conceder or remover, and origem is used only when
     * granting, so tirar passes an empty one.
     */
    private static int dar(CommandContext<CommandSourceStack> c, boolean dar, String origem)
            throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "id");
        Collection<GameProfile> alvos = GameProfileArgument.m_94590_(c, "jogador");
        int feitos = 0;
        for (GameProfile gp : alvos) {
            boolean ok = dar
                    ? TitulosServico.conceder(gp.getId(), gp.getName(), id, origem)
                    : TitulosServico.remover(gp.getId(), id);
            // Each target gets its own reply whether or not it succeeded, so one failure does not
            // hide the others.
            if (ok) feitos++;
            c.getSource().m_288197_(() -> Component.m_237113_("[Títulos] " + id
                            + (ok ? (dar ? " dado a " : " tirado de ") + gp.getName()
                            : ": nada feito para " + gp.getName()
                            + (dar ? " (o título não existe no catálogo ou está desligado)"
                            : " (não tinha)"))), true);
        }
        // Returns the number of targets actually changed, so a run where nobody changed returns 0.
        return feitos;
    }

    /* ---------- visualização do próprio jogador ---------- */

    private static int ver(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        List<TituloMeu> meus = TitulosServico.lista(p.m_20148_());
        String equipado = TitulosServico.equipado(p.m_20148_()).orElse("");
        int shown = 0;
        // Counts catalog-known entries first, so a player holding only removed titles gets the
        // empty message and result 0 rather than a bare header.
        for (TituloMeu m : meus) if (TitulosCatalogo.def(m.id()) != null) shown++;
        if (shown == 0) {
            c.getSource().m_288197_(() -> Component.m_237115_("titulos.lista.vazia")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237115_("titulos.lista.cabecalho")
                .m_130940_(ChatFormatting.GOLD), false);
        for (TituloMeu m : meus) {
            TituloDef def = TitulosCatalogo.def(m.id());
            // Skipped here as well, keeping the printed rows in line with the count returned.
            if (def == null) continue; // fora do catálogo
            MutableComponent linha = Component.m_237113_(" • ").m_7220_(nome(def, p));
            // The repeat count is shown only when a title was earned more than once.
            if (m.vezes() > 1) {
                linha.m_7220_(Component.m_237113_(" ×" + m.vezes()).m_130940_(ChatFormatting.GRAY));
            }
            // equipado falls back to an empty string, so no id matches when nothing is equipped.
            if (m.id().equals(equipado)) {
                linha.m_7220_(Component.m_237113_(" ").m_7220_(
                        Component.m_237115_("titulos.lista.equipado").m_130940_(ChatFormatting.GREEN)));
            } else {
                // Titles other than the equipped one get a clickable link that runs /titulo
                // equipar with that id as the player.
                linha.m_7220_(Component.m_237113_(" ").m_7220_(
                        Component.m_237115_("titulos.lista.equipar")
                                .m_130938_(s -> s.m_131140_(ChatFormatting.YELLOW).m_131162_(true)
                                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                "/titulo equipar " + m.id())))));
            }
            c.getSource().m_288197_(() -> linha, false);
        }
        return shown;
    }

    private static MutableComponent nome(TituloDef d, ServerPlayer p) {
        // Callers may pass a null definition; it is shown as "?" so the reply still goes out.
        if (d == null) return Component.m_237113_("?");
        // The name is picked in the player's language as given by TitulosServico.idioma and
        // coloured with the title's own colour.
        return Component.m_237113_(d.nome(TitulosServico.idioma(p)))
                .m_130938_(s -> s.m_178520_(d.cor()));
    }
}
