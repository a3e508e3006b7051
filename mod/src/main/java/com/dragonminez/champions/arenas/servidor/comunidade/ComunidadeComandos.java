/*
 * Builds two Brigadier command subtrees and hangs them under a root that the caller supplies:
 * "minha", where players edit and manage their own community arenas, and "revisao", where
 * reviewers handle the submission queue and published arenas. Most player subcommands go through
 * acao, which sends a numeric action code, an id and a text argument to
 * ArenasComunidadeServico.executar, relays the replies and then refreshes the author's view. Staff
 * subcommands go through staff, which runs the action as the player or, from the console, calls
 * the ComunidadeModelos decisions directly. The suggestion providers read live config, drafts and
 * model lists each time they are asked. The listing commands format their output here and return a
 * count, or 0 when there is nothing to show.
 */
package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.dragonminez.champions.arenas.comum.Caixa;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.edicao.Rascunho;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Comandos das arenas da comunidade: {@code minha} para os criadores e {@code revisao} para a staff.
 */
public final class ComunidadeComandos {
    /**
     * Never instantiated; the class exposes only static registration and helpers.
     */
    private ComunidadeComandos() {
    }

    /**
     * Lets only sources whose entity is a server player see or run "minha", which keeps the
     * console and command blocks out of the player-only handlers below.
     */
    private static final Predicate<CommandSourceStack> JOGADOR = s -> s.m_81373_() instanceof ServerPlayer;
    /**
     * Reads the config on every test, so changes to the review permission or op level apply
     * without re-registering the commands.
     */
    private static final Predicate<CommandSourceStack> REVISOR = s -> {
        final ArenasComunidadeConfig.Revisao r = ArenasComunidadeConfig.get().revisao();
        return ChampionsPermissoes.staff(s, r.permissao(), r.nivelOp());
    };

    /**
     * Offers the marker names that ComunidadeRegras allows for the configured maximum number of
     * spectators, recomputed on each request.
     */
    private static final SuggestionProvider<CommandSourceStack> PONTOS =
            (c, b) -> SharedSuggestionProvider.m_82970_(
                    ComunidadeRegras.marcadoresPermitidos(ArenasComunidadeConfig.get()
                            .validacao().espectadoresMaximos()), b);

    /**
     * Offers only the marker keys already in the player's draft, so desmarcar suggests removable
     * points; with no player or no draft it offers nothing.
     */
    private static final SuggestionProvider<CommandSourceStack> MARCADOS =
            (c, b) -> {
                final Entity fonte = c.getSource().m_81373_();
                final Rascunho r = fonte instanceof ServerPlayer p
                        ? RascunhosServico.de(p.m_20148_()) : null;
                return SharedSuggestionProvider.m_82970_(r == null
                        ? java.util.List.of() : r.marcadores.keySet(), b);
            };

    /**
     * Offers the ids of the models whose author is the source player's UUID; a non-player source
     * gets an empty list.
     */
    private static final SuggestionProvider<CommandSourceStack> MINHAS =
            (c, b) -> {
                final List<String> l = new ArrayList<>();
                final Entity fonte = c.getSource().m_81373_();
                if (fonte instanceof ServerPlayer p)
                    for (ModeloDados d : ComunidadeModelos.doAutor(p.m_20148_())) l.add(d.id);
                return SharedSuggestionProvider.m_82970_(l, b);
            };

    /**
     * Offers queued ids in the order filaOrdenada returns them; aprovar, rejeitar, ver and origem
     * use it.
     */
    private static final SuggestionProvider<CommandSourceStack> FILA =
            (c, b) -> {
                final List<String> l = new ArrayList<>();
                for (ComunidadeModelos.ItemFila i : ComunidadeModelos.filaOrdenada())
                    l.add(i.modelo().id);
                return SharedSuggestionProvider.m_82970_(l, b);
            };

    private static final SuggestionProvider<CommandSourceStack> PUBLICADAS =
            (c, b) -> {
                final List<String> l = new ArrayList<>();
                for (ModeloDados d : ComunidadeModelos.publicadas()) l.add(d.id);
                return SharedSuggestionProvider.m_82970_(l, b);
            };

    /**
     * These are only hints: the argument is a greedy string, so any text reaches the service
     * unchecked here.
     */
    private static final SuggestionProvider<CommandSourceStack> FORMATOS =
            (c, b) -> SharedSuggestionProvider.m_82970_(
                    List.of("1v1", "2v2", "ffa", "1v1,2v2", "1v1,2v2,ffa"), b);

    /**
     * "minha" requires a player source, while "revisao" requires only the reviewer permission, so
     * the console can use the staff side.
     */
    public static void registrar(LiteralArgumentBuilder<CommandSourceStack> raiz) {
        raiz.then(minha());
        raiz.then(revisao());
    }

    private static LiteralArgumentBuilder<CommandSourceStack> minha() {
        final var m = Commands.m_82127_("minha").requires(JOGADOR)
                .executes(ComunidadeComandos::abrir);

        m.then(Commands.m_82127_("ajuda").executes(ComunidadeComandos::ajuda));

        // A greedy string lets the name contain spaces, which is why it has to be the last
        // argument.
        m.then(Commands.m_82127_("nova").then(Commands.m_82129_("nome", StringArgumentType.greedyString())
                .executes(c -> acao(c, (byte) 1, "", StringArgumentType.getString(c, "nome")))));
        m.then(Commands.m_82127_("kit")
                .executes(c -> acao(c, (byte) 2, "", "")));
        m.then(canto("canto", "modelo"));
        // "piso canto" reuses the corner builder with the target "piso", so floor corners reach
        // the service as action 3 with a "piso:" prefix.
        m.then(Commands.m_82127_("piso")
                .then(canto("canto", "piso"))
                .then(Commands.m_82127_("adicionar")
                        .executes(c -> acao(c, (byte) 4, "", "")))
                .then(Commands.m_82127_("remover")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1))
                                .executes(c -> acao(c, (byte) 5, "",
                                        String.valueOf(IntegerArgumentType.getInteger(c, "n"))))))
                .then(Commands.m_82127_("limpar")
                        .executes(c -> acao(c, (byte) 5, "", "todos"))));
        m.then(Commands.m_82127_("limites").then(canto("canto", "limites"))
                .then(Commands.m_82127_("padrao")
                        .executes(c -> acao(c, (byte) 6, "", ""))));
        m.then(Commands.m_82127_("marcar").then(Commands.m_82129_("ponto", StringArgumentType.word())
                .suggests(PONTOS)
                .executes(c -> acao(c, (byte) 7, "",
                        StringArgumentType.getString(c, "ponto")))));
        m.then(Commands.m_82127_("desmarcar").then(Commands.m_82129_("ponto", StringArgumentType.word())
                .suggests(MARCADOS)
                .executes(c -> acao(c, (byte) 8, "",
                        StringArgumentType.getString(c, "ponto")))));
        m.then(Commands.m_82127_("formatos").then(
                Commands.m_82129_("lista", StringArgumentType.greedyString())
                        .suggests(FORMATOS)
                        .executes(c -> acao(c, (byte) 9, "",
                                StringArgumentType.getString(c, "lista")))));
        m.then(Commands.m_82127_("nome").then(
                Commands.m_82129_("nome", StringArgumentType.greedyString())
                        .executes(c -> acao(c, (byte) 10, "",
                                StringArgumentType.getString(c, "nome")))));
        m.then(Commands.m_82127_("ver").executes(ComunidadeComandos::ver));
        m.then(Commands.m_82127_("enviar")
                .executes(c -> acao(c, (byte) 11, "", "")));
        m.then(Commands.m_82127_("descartar")
                .executes(c -> acao(c, (byte) 12, "", "")));
        m.then(Commands.m_82127_("lista").executes(ComunidadeComandos::lista));
        // The four per-arena subcommands put the typed id in the id slot and send an empty
        // argument.
        m.then(daArena("testar", (byte) 16));
        m.then(daArena("editar", (byte) 14));
        m.then(daArena("retirar", (byte) 13));
        m.then(daArena("apagar", (byte) 15));
        m.then(Commands.m_82127_("sair")
                .executes(c -> acao(c, (byte) 17, "", "")));
        return m;
    }

    /**
     * Marca o canto 1 ou 2 de {@code alvo}; com {@code olhar}, usa o bloco para onde o jogador olha.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> canto(String literal, String alvo) {
        // Encodes the corner as "alvo:n" or "alvo:n:olhar". For example, "piso canto 2 olhar"
        // sends action 3 with "piso:2:olhar". The range (1, 2) rejects any other corner number
        // during parsing.
        return Commands.m_82127_(literal).then(Commands.m_82129_("n",
                IntegerArgumentType.integer(1, 2))
                .executes(c -> acao(c, (byte) 3, "",
                        alvo + ":" + IntegerArgumentType.getInteger(c, "n")))
                .then(Commands.m_82127_("olhar").executes(c -> acao(c, (byte) 3, "",
                        alvo + ":" + IntegerArgumentType.getInteger(c, "n") + ":olhar"))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> daArena(String literal, byte acao) {
        // The id is passed exactly as typed; unlike staff, it is not trimmed or lowercased here.
        return Commands.m_82127_(literal).then(Commands.m_82129_("id", StringArgumentType.word())
                .suggests(MINHAS)
                .executes(c -> acao(c, acao, StringArgumentType.getString(c, "id"), "")));
    }

    /**
     * Runs one player action. The player lookup throws a CommandSyntaxException when the source is
     * not a player. It stamps the action with the current time and sends every returned message in
     * order.
     */
    private static int acao(CommandContext<CommandSourceStack> c, byte acao, String id, String arg)
            throws CommandSyntaxException {
        final ServerPlayer p = c.getSource().m_81375_();
        final List<MensagemVista> r = ArenasComunidadeServico
                .executar(p, acao, id, arg, System.currentTimeMillis());
        boolean erro = false;
        for (MensagemVista m : r) {
            erro |= m.erro();
            p.m_213846_(ArenasComunidadeServico.texto(m));
        }
        // Runs after all the messages, whether or not any of them is an error, so the author's
        // view is refreshed even when the action fails.
        ArenasComunidadeServico.atualizarAutor(p);
        // Gives 0 if any message is an error and 1 otherwise, so an empty reply list also counts
        // as success.
        return erro ? 0 : 1;
    }

    private static int abrir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Always reports success; a missing player makes the getter throw before this point.
        ArenasComunidadeServico.enviarMinhas(c.getSource().m_81375_(), true);
        return 1;
    }

    /**
     * Public, so other command trees can reuse the same help text. The lines are the translation
     * keys "arenas.minha.ajuda.1" to "arenas.minha.ajuda.6", gold for the first and gray for the
     * rest.
     */
    public static int ajuda(CommandContext<CommandSourceStack> c) {
        // Seis linhas de ajuda; a primeira é o título.
        for (int i = 1; i <= 6; i++) {
            // The loop counter is not effectively final, so the lambda needs this copy.
            final int n = i;
            // false keeps the help out of the operator broadcast and the log.
            c.getSource().m_288197_(
                    () -> Component.m_237115_("arenas.minha.ajuda." + n)
                            .m_130940_(n == 1
                                    ? net.minecraft.ChatFormatting.GOLD
                                    : net.minecraft.ChatFormatting.GRAY),
                    false);
        }
        return 1;
    }

    /**
     * Summarises the player's current draft. It refuses with 0 when the player has no draft or
     * when the draft's jogador flag is false.
     */
    private static int ver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        final ServerPlayer p = c.getSource().m_81375_();
        final Rascunho r = RascunhosServico.de(p.m_20148_());
        if (r == null || !r.jogador) {
            p.m_213846_(ArenasComunidadeServico.texto(MensagemVista.de(true,
                    "arenas.comunidade.recusa.sem_rascunho")));
            return 0;
        }
        final Caixa cx = r.caixa();
        p.m_213846_(Component.m_237110_("arenas.minha.ver.titulo", r.nome)
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        // Shows the box as X×Y×Z, or a dash while caixa() is null, together with the formats and
        // the number of floor entries.
        p.m_213846_(Component.m_237110_("arenas.minha.ver.caixa",
                        cx == null ? "—" : cx.tamX() + "×" + cx.tamY() + "×" + cx.tamZ(),
                        String.join(", ", r.formatos), r.piso.size())
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        p.m_213846_(Component.m_237110_("arenas.minha.ver.pontos",
                r.marcadores.size(), String.join(", ", r.marcadores.keySet()))
                .m_130940_(net.minecraft.ChatFormatting.GRAY));

        // Runs the quick check with the community config and the maximum community size from
        // ArenasConfig. An empty result prints a green OK, and otherwise each finding is sent as a
        // bulleted line.
        final List<MensagemVista> l = com.dragonminez.champions.arenas.servidor.comunidade.Conferencia
                .rapida(r, ArenasComunidadeConfig.get(),
                        com.dragonminez.champions.arenas.servidor.ArenasConfig.get()
                                .tamanhoMaxComunidade);
        if (l.isEmpty()) {
            p.m_213846_(Component.m_237115_("arenas.minha.ver.ok")
                    .m_130940_(net.minecraft.ChatFormatting.GREEN));
        } else {
            for (MensagemVista m : l)
                p.m_213846_(Component.m_237113_(" • ").m_7220_(ArenasComunidadeServico.texto(m)));
        }
        // Returns 1 even when the check finds problems, because reporting them is the command's
        // normal outcome.
        return 1;
    }

    /**
     * Lists the author's models with the count out of the configured maxTotal. It returns 0 when
     * the list is empty and the count otherwise, so three models give 3.
     */
    private static int lista(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        final ServerPlayer p = c.getSource().m_81375_();
        final List<ModeloDados> l = ComunidadeModelos.doAutor(p.m_20148_());
        if (l.isEmpty()) {
            p.m_213846_(Component.m_237115_("arenas.minha.lista.vazia")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
            return 0;
        }
        p.m_213846_(Component.m_237110_("arenas.minha.lista.titulo", l.size(),
                        ArenasComunidadeConfig.get().enviar().maxTotal())
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        for (ModeloDados d : l) {
            // The status is shown through a translation key built from the status value,
            // "arenas.status." followed by the status.
            final MutableComponent linha = Component.m_237110_("arenas.minha.lista.linha",
                    d.id, d.nome, Component.m_237115_("arenas.status." + d.status), d.versao)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            // Marks models for which the repository holds a newer revision.
            if (ModelosRepositorio.temRevisao(d.id))
                linha.m_7220_(Component.m_237115_("arenas.minha.lista.versao_nova")
                        .m_130940_(net.minecraft.ChatFormatting.AQUA));
            p.m_213846_(linha);
            // The staff note appears only when it contains non-whitespace text.
            if (!d.observacao.isBlank())
                p.m_213846_(Component.m_237110_("arenas.minha.lista.recado", d.observacao)
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
            // Lists where the arena is currently in use, as ChampionsArenasApi.usosDe reports it.
            final List<String> usos = ChampionsArenasApi.usosDe(d.id);
            if (!usos.isEmpty())
                p.m_213846_(Component.m_237110_("arenas.minha.lista.em_uso", String.join(", ", usos))
                        .m_130940_(net.minecraft.ChatFormatting.GRAY));
        }
        return l.size();
    }

    // -------------------------------------------------------------------------------------------
    // O lado da staff
    // -------------------------------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> revisao() {
        // Running "revisao" with no subcommand shows the queue. aprovar takes an optional note
        // (code 21), but rejeitar requires a reason (code 22).
        final var r = Commands.m_82127_("revisao").requires(REVISOR).executes(ComunidadeComandos::fila);
        r.then(Commands.m_82127_("aprovar")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FILA)
                        .executes(c -> staff(c, (byte) 21, ""))
                        .then(Commands.m_82129_("recado", StringArgumentType.greedyString())
                                .executes(c -> staff(c, (byte) 21,
                                        StringArgumentType.getString(c, "recado"))))));
        r.then(Commands.m_82127_("rejeitar")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FILA)
                        .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                .executes(c -> staff(c, (byte) 22,
                                        StringArgumentType.getString(c, "motivo"))))));
        r.then(Commands.m_82127_("ver")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FILA)
                        .executes(c -> staff(c, (byte) 23, ""))));
        r.then(Commands.m_82127_("origem")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(FILA)
                        .executes(c -> staff(c, (byte) 24, ""))));
        // Both despublicar branches require a reason. "forcar" sends code 26 and a plain reason
        // sends 25. Brigadier prefers a matching literal, so a reason whose first word is "forcar"
        // takes the forced branch.
        r.then(Commands.m_82127_("despublicar")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(PUBLICADAS)
                        .then(Commands.m_82127_("forcar")
                                .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                        .executes(c -> staff(c, (byte) 26,
                                                StringArgumentType.getString(c, "motivo")))))
                        .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                                .executes(c -> staff(c, (byte) 25,
                                        StringArgumentType.getString(c, "motivo"))))));
        r.then(Commands.m_82127_("publicadas").executes(ComunidadeComandos::publicadas));
        return r;
    }

    private static int staff(CommandContext<CommandSourceStack> c, byte acao, String arg)
            throws CommandSyntaxException {
        // The id is trimmed and lowercased with Locale.ROOT, so "Arena" and "arena" name the same
        // model whatever the server's locale.
        final String id = StringArgumentType.getString(c, "id").trim().toLowerCase(Locale.ROOT);
        final CommandSourceStack s = c.getSource();
        final List<MensagemVista> r;
        if (s.m_81373_() instanceof ServerPlayer p) {
            // When a player runs it, the action goes through acaoStaff with the player, the time
            // and a false flag.
            r = ArenasComunidadeServico.acaoStaff(p, acao, id, arg, System.currentTimeMillis(), false);
        } else {
            // Sem jogador (console): só as decisões sobre a fila e as publicadas.
            final long agora = System.currentTimeMillis();
            final var srv = s.m_81377_();
            // The console has no player, so only the four decisions are applied directly, recorded
            // as "console". Codes 23 and 24 (ver, origem) and any other code get the so_staff
            // refusal.
            r = switch (acao) {
                case 21 -> ArenasComunidadeServico.decisao(srv,
                        ComunidadeModelos.aprovar(id, arg, "console", agora));
                case 22 -> ArenasComunidadeServico.decisao(srv,
                        ComunidadeModelos.rejeitar(id, arg, "console", agora));
                case 25 -> ArenasComunidadeServico.decisao(srv,
                        ComunidadeModelos.despublicar(id, arg, false, "console", agora,
                                ArenasComunidadeServico.ouvinteDespublicada));
                // Code 26 passes true to despublicar and code 25 passes false; this is the only
                // difference between the forced and the normal branch.
                case 26 -> ArenasComunidadeServico.decisao(srv,
                        ComunidadeModelos.despublicar(id, arg, true, "console", agora,
                                ArenasComunidadeServico.ouvinteDespublicada));
                default -> List.of(MensagemVista.de(true, "arenas.comunidade.recusa.so_staff"));
            };
        }
        boolean erro = false;
        for (MensagemVista m : r) {
            erro |= m.erro();
            // Error messages go to the failure channel, and the rest are sent as success without
            // broadcasting.
            if (m.erro()) s.m_81352_(ArenasComunidadeServico.texto(m));
            else s.m_288197_(() -> ArenasComunidadeServico.texto(m), false);
        }
        // As in acao, a single error makes the whole command return 0.
        return erro ? 0 : 1;
    }

    private static int fila(CommandContext<CommandSourceStack> c) {
        final CommandSourceStack s = c.getSource();
        // A player also gets the review panel; after that the text queue is printed for any kind
        // of source.
        if (s.m_81373_() instanceof ServerPlayer p) ArenasComunidadeServico.enviarRevisao(p, true);
        final List<ComunidadeModelos.ItemFila> l = ComunidadeModelos.filaOrdenada();
        if (l.isEmpty()) {
            s.m_288197_(() -> Component.m_237115_("arenas.revisao.vazia")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
            // An empty queue returns 0, so the result equals the number of entries listed.
            return 0;
        }
        final long agora = System.currentTimeMillis();
        s.m_288197_(() -> Component.m_237110_("arenas.revisao.titulo", l.size())
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        for (ComunidadeModelos.ItemFila i : l) {
            final ModeloDados d = i.modelo();
            // Minutes waiting, using integer division and clamped at 0. For example, 150000 ms
            // since quando gives 2, and a timestamp in the future gives 0 rather than a negative
            // number.
            final long min = Math.max(0L, (agora - ComunidadeModelos.quando(d)) / 60_000L);
            final MutableComponent linha = Component.m_237110_("arenas.revisao.linha",
                    d.id, d.nome, d.autor, d.versao,
                    d.tamX() + "×" + d.tamY() + "×" + d.tamZ(), d.blocos, min)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            // Queue items flagged as revisao get an extra tag, shown in aqua.
            if (i.revisao()) linha.m_7220_(Component.m_237115_("arenas.revisao.linha_versao")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
            s.m_288197_(() -> linha, false);
        }
        // A hint footer is printed after the entries, only when the queue is not empty.
        s.m_288197_(() -> Component.m_237115_("arenas.revisao.dica")
                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY), false);
        return l.size();
    }

    /**
     * Unlike fila, the header is printed even when there is nothing published. The return value is
     * the number of published models, 0 included.
     */
    private static int publicadas(CommandContext<CommandSourceStack> c) {
        final CommandSourceStack s = c.getSource();
        final List<ModeloDados> l = ComunidadeModelos.publicadas();
        s.m_288197_(() -> Component.m_237110_("arenas.revisao.publicadas", l.size())
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        for (ModeloDados d : l) {
            final List<String> usos = ChampionsArenasApi.usosDe(d.id);
            final MutableComponent linha = Component.m_237110_("arenas.revisao.publicada_linha",
                    d.id, d.nome, d.autor, d.versao)
                    .m_130940_(net.minecraft.ChatFormatting.GRAY);
            // Usage is appended in yellow only for arenas that are currently in use.
            if (!usos.isEmpty())
                linha.m_7220_(Component.m_237110_("arenas.revisao.em_uso", String.join(", ", usos))
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW));
            s.m_288197_(() -> linha, false);
        }
        return l.size();
    }

    /** Diz se a origem tem a permissão de revisor configurada. */
    public static boolean revisor(CommandSourceStack s) {
        // Uses the same predicate that gates "revisao", so this check and the command tree always
        // agree.
        return REVISOR.test(s);
    }
}
