/*
 * Registers two Brigadier command roots and turns each matched subcommand into a call on
 * ArvoreDivinaServico. Staff handlers under dmzdivino arvore first resolve a named online player,
 * then call the service and reply with a localized failure or success line. Player handlers under
 * sintonia arvore act on the source's own player, and most of them pass through acao as a numeric
 * code plus node, type and slot. Service calls signal success with an empty string and failure
 * with a reason code, which falhar turns into text through ArvoreTextos. Handlers return 1 on
 * success and 0 on failure.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Duas raízes: /dmzdivino arvore (gestão da equipe) e /sintonia (atalho do jogador).
 * Respostas seguem a língua de quem executa.
 */
public final class ArvoreComando {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private ArvoreComando() {
    }

    /**
     * Offers node ids from the tree of the source player's race via ArvoreCatalogo.arvoreDe. It
     * falls back to ArvoreDivinaIds.nativos() when m_230896_ gives no player or raca gives null.
     * These are suggestions only, and a typed id is not checked here.
     */
    private static final SuggestionProvider<CommandSourceStack> NOS = (c, b) -> {
        ServerPlayer sp = c.getSource().m_230896_();
        RacaDivina r = sp == null ? null : ArvoreDivinaServico.raca(sp);
        List<String> ids = new ArrayList<>();
        if (r != null) {
            for (NoDivino n : ArvoreCatalogo.arvoreDe(r)) ids.add(n.id());
        } else {
            for (NoDivino n : ArvoreDivinaIds.nativos()) ids.add(n.id());
        }
        return SharedSuggestionProvider.m_82970_(ids, b);
    };

    /**
     * The jogador argument is a plain word, so any name can still be typed; online() resolves it
     * later and reports an unknown name.
     */
    private static final SuggestionProvider<CommandSourceStack> JOGADORES = (c, b) ->
            SharedSuggestionProvider.m_82970_(c.getSource().m_5982_(), b);

    /**
     * These two words are the ones tipo() maps through TipoNo.porId to 1 and 2.
     */
    private static final SuggestionProvider<CommandSourceStack> TIPOS = (c, b) ->
            SharedSuggestionProvider.m_82970_(List.of("habilidade", "preceito"), b);

    /**
     * The permission check is repeated on the arvore node under the staff root. Argument ranges
     * are enforced by Brigadier before any handler runs: pd takes 1 to 45. Without devolverPd,
     * resetar passes true.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("dmzdivino").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("arvore").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("status")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .suggests(JOGADORES)
                                        .executes(c -> status(c.getSource(), jogador(c)))))
                        .then(Commands.m_82127_("pd")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .suggests(JOGADORES)
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 45))
                                                .executes(c -> pd(c.getSource(), jogador(c),
                                                        IntegerArgumentType.getInteger(c, "n"))))))
                        .then(Commands.m_82127_("liberar")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .suggests(JOGADORES)
                                        .then(Commands.m_82129_("no", StringArgumentType.word())
                                                .suggests(NOS)
                                                .executes(c -> liberar(c.getSource(), jogador(c),
                                                        StringArgumentType.getString(c, "no"))))))
                        .then(Commands.m_82127_("resetar")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .suggests(JOGADORES)
                                        .executes(c -> resetar(c.getSource(), jogador(c), true))
                                        .then(Commands.m_82129_("devolverPd", BoolArgumentType.bool())
                                                .executes(c -> resetar(c.getSource(), jogador(c),
                                                        BoolArgumentType.getBool(c, "devolverPd"))))))
                        .then(Commands.m_82127_("recarregar")
                                .executes(c -> recarregar(c.getSource())))));

        // This root has no requires, so any source can reach it. Each handler takes the player
        // from m_81375_, and the handlers that declare CommandSyntaxException let it propagate.
        // Codes passed to acao: comprar 1, equipar 2, desequipar 3, conjunto salvar 4, conjunto
        // usar 5, doutrina 6, demonstrar 7. Codes 4 and 5 put the set number, 1 to 3, in the vaga
        // parameter with tipo 0, and codes 3 to 5 send an empty node.
        d.register(Commands.m_82127_("sintonia")
                .then(Commands.m_82127_("arvore").executes(c -> abrir(c.getSource()))
                        .then(Commands.m_82127_("ver")
                                .executes(c -> ver(c.getSource(), c.getSource().m_81375_())))
                        .then(Commands.m_82127_("comprar")
                                .then(Commands.m_82129_("no", StringArgumentType.word()).suggests(NOS)
                                        .executes(c -> acao(c, 1, StringArgumentType.getString(c, "no"), 0, 0))))
                        .then(Commands.m_82127_("demonstrar")
                                .then(Commands.m_82129_("no", StringArgumentType.word()).suggests(NOS)
                                        .executes(c -> acao(c, 7, StringArgumentType.getString(c, "no"), 0, 0))))
                        .then(Commands.m_82127_("equipar")
                                .then(Commands.m_82129_("tipo", StringArgumentType.word()).suggests(TIPOS)
                                        .then(Commands.m_82129_("vaga", IntegerArgumentType.integer(1, 2))
                                                .then(Commands.m_82129_("no", StringArgumentType.word()).suggests(NOS)
                                                        .executes(c -> acao(c, 2,
                                                                StringArgumentType.getString(c, "no"), tipo(c),
                                                                IntegerArgumentType.getInteger(c, "vaga")))))))
                        .then(Commands.m_82127_("desequipar")
                                .then(Commands.m_82129_("tipo", StringArgumentType.word()).suggests(TIPOS)
                                        .then(Commands.m_82129_("vaga", IntegerArgumentType.integer(1, 2))
                                                .executes(c -> acao(c, 3, "", tipo(c),
                                                        IntegerArgumentType.getInteger(c, "vaga"))))))
                        .then(Commands.m_82127_("conjunto")
                                .then(Commands.m_82127_("salvar")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                                                .executes(c -> acao(c, 4, "", 0,
                                                        IntegerArgumentType.getInteger(c, "n")))))
                                .then(Commands.m_82127_("usar")
                                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                                                .executes(c -> acao(c, 5, "", 0,
                                                        IntegerArgumentType.getInteger(c, "n"))))))
                        .then(Commands.m_82127_("doutrina")
                                .then(Commands.m_82129_("no", StringArgumentType.word()).suggests(NOS)
                                        .executes(c -> acao(c, 6, StringArgumentType.getString(c, "no"), 0, 0))))));
    }

    /**
     * Reads the jogador argument that all four per-player staff subcommands declare under this
     * same name.
     */
    private static String jogador(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "jogador");
    }

    /**
     * Gives 1 for HABILIDADE, 2 for PRECEITO and 0 for anything else. An unrecognised word reaches
     * lerPedido as 0, which decides whether to reject it.
     */
    private static int tipo(CommandContext<CommandSourceStack> c) {
        TipoNo t = TipoNo.porId(StringArgumentType.getString(c, "tipo"));
        return t == TipoNo.HABILIDADE ? 1 : t == TipoNo.PRECEITO ? 2 : 0;
    }

    /**
     * Used for staff replies. A source without a player, such as the console, gets pt_br.
     */
    private static String lingua(CommandSourceStack src) {
        ServerPlayer sp = src.m_230896_();
        return sp == null ? "pt_br" : ArvoreTextos.lingua(sp);
    }

    /**
     * Sends texto as a literal component, so callers must pass text that is already localized.
     */
    private static void dizer(CommandSourceStack src, String texto) {
        src.m_288197_(() -> Component.m_237113_(texto), false);
    }

    /**
     * Wraps the localized reason for codigo in the arvore.cmd.falhou template. It returns 0 so
     * callers can end with return falhar(...).
     */
    private static int falhar(CommandSourceStack src, String lingua, String codigo) {
        src.m_81352_(Component.m_237113_(
                ArvoreTextos.t(lingua, "arvore.cmd.falhou", ArvoreTextos.motivo(lingua, codigo))));
        return 0;
    }

    /**
     * Looks the name up among the server's players. On null it reports sem_jogador itself, so
     * callers just return 0 without calling falhar.
     */
    private static ServerPlayer online(CommandSourceStack src, String nome) {
        ServerPlayer sp = src.m_81377_().m_6846_().m_11255_(nome);
        if (sp == null) {
            src.m_81352_(Component.m_237113_(
                    ArvoreTextos.t(lingua(src), "arvore.cmd.sem_jogador", nome)));
        }
        return sp;
    }

    /** Marca de auditoria das ações da equipe. */
    private static String op(String acao, String jogador) {
        // The marker is built from the action, the player name and the current epoch milliseconds.
        // For example op("pd", "abc") yields "staff:pd:abc:" followed by that number. Two calls in
        // the same millisecond produce the same marker.
        return "staff:" + acao + ":" + jogador + ":" + System.currentTimeMillis();
    }

    /**
     * Shows the config summary, the player's points and doutrina, the node list and the recent
     * history. A missing state stops the command with sem_personagem.
     */
    private static int status(CommandSourceStack src, String nome) {
        ServerPlayer sp = online(src, nome);
        if (sp == null) return 0;
        String l = lingua(src);
        ArvoreEstado st = ArvoreArmazem.ler(sp);
        if (st == null) return falhar(src, l, "sem_personagem");
        ArvoreConfig cfg = ArvoreConfig.servidor();
        RacaDivina raca = ArvoreDivinaServico.raca(sp);
        // The branch is only looked up when the race is known. Without it the doutrina shows "-"
        // and its change count shows 0.
        ArvoreEstado.Ramo r = raca == null ? null : st.ramoSe(raca);

        dizer(src, ArvoreTextos.t(l, "arvore.cmd.config",
                cfg.ativa, cfg.habilidadesAtivo, cfg.problemas.size(),
                ArvoreCatalogo.mecanicasRegistradas(), ArvoreCatalogo.extras().size()));
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.status",
                sp.m_36316_().getName(), st.pd, st.ganhos,
                raca == null ? "-" : raca.id,
                r == null || r.doutrina.isEmpty() ? "-" : r.doutrina,
                r == null ? 0 : r.trocasDoutrina));
        listar(src, l, sp, st, cfg, raca);
        // Prints at most the last five history entries, newest first. With 8 entries de is 3 and i
        // runs from 7 down to 3. With 3 entries de is 0 and all three are printed.
        int de = Math.max(0, st.hist.size() - 5);
        for (int i = st.hist.size() - 1; i >= de; i--) {
            ArvoreEstado.Mov m = st.hist.get(i);
            dizer(src, ArvoreTextos.t(l, "arvore.cmd.hist", m.pd, m.fonte, m.op));
        }
        return 1;
    }

    /**
     * quantia is already limited to 1 to 45 by the argument. The reported total is read after
     * darPontos, so it includes the grant.
     */
    private static int pd(CommandSourceStack src, String nome, int quantia) {
        ServerPlayer sp = online(src, nome);
        if (sp == null) return 0;
        String l = lingua(src);
        String e = ArvoreDivinaServico.INSTANCIA.darPontos(sp, quantia, "staff", op("pd", nome));
        if (!e.isEmpty()) return falhar(src, l, e);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.pd", nome, quantia,
                ArvoreDivinaServico.INSTANCIA.pontos(sp)));
        return 1;
    }

    /**
     * The node id is passed through as typed. Whether it exists or can be unlocked is decided by
     * the service, whose reason code comes back in e.
     */
    private static int liberar(CommandSourceStack src, String nome, String idNo) {
        ServerPlayer sp = online(src, nome);
        if (sp == null) return 0;
        String l = lingua(src);
        String e = ArvoreDivinaServico.INSTANCIA.liberar(sp, idNo, op("liberar", nome));
        if (!e.isEmpty()) return falhar(src, l, e);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.liberado", nome, idNo));
        return 1;
    }

    /**
     * The total shown after resetting is read after the reset, so it reflects any points returned
     * when devolver is true.
     */
    private static int resetar(CommandSourceStack src, String nome, boolean devolver) {
        ServerPlayer sp = online(src, nome);
        if (sp == null) return 0;
        String l = lingua(src);
        String e = ArvoreDivinaServico.INSTANCIA.resetar(sp, devolver, op("resetar", nome));
        if (!e.isEmpty()) return falhar(src, l, e);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.resetado", nome, devolver,
                ArvoreDivinaServico.INSTANCIA.pontos(sp)));
        return 1;
    }

    /**
     * A reload failure prints the returned text as-is through recarregar_falhou, not as a reason
     * code through falhar.
     */
    private static int recarregar(CommandSourceStack src) {
        String l = lingua(src);
        String e = ArvoreDivinaServico.INSTANCIA.recarregar();
        if (!e.isEmpty()) {
            src.m_81352_(Component.m_237113_(
                    ArvoreTextos.t(l, "arvore.cmd.recarregar_falhou", e)));
            return 0;
        }
        ArvoreConfig cfg = ArvoreConfig.servidor();
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.recarregado",
                cfg.presente, cfg.ativa, cfg.problemas.size()));
        // Only the first five problems are printed, while the summary line above carries the full
        // count.
        for (int i = 0; i < Math.min(5, cfg.problemas.size()); i++) {
            dizer(src, "  " + cfg.problemas.get(i));
        }
        return 1;
    }

    /**
     * Refuses players without stored state, then calls enviar with true and reports the current
     * points.
     */
    private static int abrir(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer sp = src.m_81375_();
        String l = ArvoreTextos.lingua(sp);
        ArvoreEstado st = ArvoreArmazem.ler(sp);
        if (st == null) return falhar(src, l, "sem_personagem");
        ArvoreDivinaServico.enviar(sp, true);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.pagina", st.pd));
        return 1;
    }

    /**
     * Unlike status, this refuses a missing race with sem_raca before listing anything.
     */
    private static int ver(CommandSourceStack src, ServerPlayer sp) {
        String l = ArvoreTextos.lingua(sp);
        ArvoreEstado st = ArvoreArmazem.ler(sp);
        if (st == null) return falhar(src, l, "sem_personagem");
        RacaDivina raca = ArvoreDivinaServico.raca(sp);
        if (raca == null) return falhar(src, l, "sem_raca");
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.ver.titulo", raca.id, st.pd));
        listar(src, l, sp, st, ArvoreConfig.servidor(), raca);
        return 1;
    }

    /** Lista os nós com estado e custo, e depois o que está equipado. */
    private static void listar(CommandSourceStack src, String l, ServerPlayer sp,
                               ArvoreEstado st, ArvoreConfig cfg, RacaDivina raca) {
        // Returns silently without a race. That lets status still finish when the race is unknown.
        if (raca == null) return;
        ArvoreRegras.Requisitos req = ArvoreDivinaServico.requisitos(sp);
        for (NoDivino n : ArvoreCatalogo.arvoreDe(raca)) {
            EstadoNo es = ArvoreRegras.estado(st, cfg, req, n);
            // The missing-requirements text is computed only for TRANCADO and DISPONIVEL nodes.
            // Every other state gets an empty string.
            String falta = es == EstadoNo.TRANCADO || es == EstadoNo.DISPONIVEL
                    ? ArvoreTextos.falta(l, ArvoreRegras.falta(st, cfg, req, n)) : "";
            // A null state prints an empty label rather than failing on es.id().
            dizer(src, ArvoreTextos.t(l, "arvore.cmd.no",
                    ArvoreTextos.nome(l, n), n.id(),
                    ArvoreTextos.t(l, "arvore.tipo." + n.tipo().id()),
                    n.anel().numero, cfg.custo(n),
                    es == null ? "" : ArvoreTextos.t(l, "arvore.estado." + es.id()), falta));
        }
        // The equipment line shows two habilidade slots, two preceito slots and the doutrina. An
        // absent branch or an empty slot prints "-".
        ArvoreEstado.Ramo r = st.ramoSe(raca);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.equip",
                r == null || r.hab[0].isEmpty() ? "-" : r.hab[0],
                r == null || r.hab[1].isEmpty() ? "-" : r.hab[1],
                r == null || r.prec[0].isEmpty() ? "-" : r.prec[0],
                r == null || r.prec[1].isEmpty() ? "-" : r.prec[1],
                r == null || r.doutrina.isEmpty() ? "-" : r.doutrina));
    }

    /**
     * Takes the player from the source rather than an argument, so these actions only ever change
     * the caller.
     */
    private static int acao(CommandContext<CommandSourceStack> ctx, int codigo, String no, int tipo, int vaga)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        String l = ArvoreTextos.lingua(sp);
        ArvoreDivinaServico.Pedido p = ArvoreDivinaServico.lerPedido(codigo, no, tipo, vaga);
        // lerPedido returning null means the combination of code, node, type and slot was not
        // accepted. The service is then never called.
        if (p == null) return falhar(src, l, "valor_invalido");
        String e = ArvoreDivinaServico.INSTANCIA.executar(sp, p);
        // sujar runs right after executar, whether or not it failed, and before any error is
        // reported to the player.
        ArvoreDivinaServico.sujar(sp);
        if (!e.isEmpty()) return falhar(src, l, e);
        dizer(src, ArvoreTextos.t(l, "arvore.cmd.ok"));
        return 1;
    }
}
