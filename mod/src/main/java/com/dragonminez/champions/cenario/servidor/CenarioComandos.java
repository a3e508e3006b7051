package com.dragonminez.champions.cenario.servidor;

import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * O admin MANDA sem abrir o JSON. Tudo por id, sempre uma linha legível, e
 * TODA mudança manda o payload novo pra todo mundo na hora. O registro dos
 * subcomandos vive em {@link CenarioComandos#registrar} e é OP-only (nível 2):
 *
 * <ul>
 *   <li>{@code marcar <id>} - marca o ponto de um cenário nos SEUS pés (o
 *       bloco onde você está, na dimensão atual) e MANDA.</li>
 *   <li>{@code origem <id> <x> <y> <z> [giro]} - planta o ponto por
 *       coordenada sem ir lá (na dimensão já gravada, ou na sua atual se não
 *       houver). Sem {@code giro} mantém o que já tinha.</li>
 *   <li>{@code ligar}/{@code desligar <id>} - só a flag (a marcação fica).</li>
 *   <li>{@code desmarcar <id>} - tira o ponto: o cenário some pra todos; o
 *       resto da configuração fica.</li>
 *   <li>{@code giro <id> <0|90|180|270>} - quanto o cenário gira.</li>
 *   <li>{@code raio <id> <16..1024>} - o raio do anel.</li>
 *   <li>{@code lista}/{@code status [id]} - cada cenário com ponto, giro,
 *       nº de renders e raio; com id, os renders por tipo e os problemas.</li>
 *   <li>{@code tudo ligar}/{@code tudo desligar} - a chave geral, pra mandar
 *       nos cenários todos de uma vez.</li>
 *   <li>{@code recarregar} - relê os cenários (jar + config) e manda a todos.</li>
 * </ul>
 */
final class CenarioComandos {

    private CenarioComandos() {
    }

    /** Sugere os ids dos cenários conhecidos (resolvidos agora). */
    static final SuggestionProvider<CommandSourceStack> IDS = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(
                    CenarioConfig.resolvidos().stream().map(c -> c.id), builder);

    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // "status" without an id runs the same handler as "lista". In "origem", giro is an
        // optional trailing argument, and its absence reaches the handler as null.
        dispatcher.register(Commands.m_82127_("dmzcenario")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("lista").executes(CenarioComandos::lista))
                .then(Commands.m_82127_("status").executes(CenarioComandos::lista)
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(IDS).executes(ctx -> status(ctx, id(ctx)))))
                .then(Commands.m_82127_("marcar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests(IDS).executes(CenarioComandos::marcar)))
                .then(Commands.m_82127_("origem")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("y", IntegerArgumentType.integer(-2048, 4096))
                                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                        .executes(ctx -> origem(ctx, null))
                                                        .then(Commands.m_82129_("giro", IntegerArgumentType.integer(0, 270))
                                                                .executes(ctx -> origem(ctx, IntegerArgumentType.getInteger(ctx, "giro")))))))))
                .then(Commands.m_82127_("giro")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .then(Commands.m_82129_("graus", IntegerArgumentType.integer(0, 270))
                                        .executes(CenarioComandos::giro))))
                .then(Commands.m_82127_("ligar")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(ctx -> ligar(ctx, true))))
                .then(Commands.m_82127_("desligar")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(ctx -> ligar(ctx, false))))
                .then(Commands.m_82127_("desmarcar")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .executes(CenarioComandos::desmarcar)))
                .then(Commands.m_82127_("raio")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(IDS)
                                .then(Commands.m_82129_("blocos", DoubleArgumentType.doubleArg(16.0, 1024.0))
                                        .executes(CenarioComandos::raio))))
                .then(Commands.m_82127_("tudo")
                        .then(Commands.m_82127_("ligar").executes(ctx -> tudo(ctx, true)))
                        .then(Commands.m_82127_("desligar").executes(ctx -> tudo(ctx, false))))
                .then(Commands.m_82127_("recarregar").executes(ctx -> {
                    // There is no id check here: it rereads every scenario, pushes them to all
                    // players, then confirms.
                    CenarioServico.recarregar(ctx.getSource().m_81377_());
                    return ok(ctx, "cenarios relidos (jar + config/dragonminez/cenarios.json) e enviados a todos");
                }))
        );
    }

    /** Id vindo do palavra-argumento, canonicalizado. */
    static String id(CommandContext<CommandSourceStack> ctx) {
        // The canonicalized id can come back empty, and conhecido treats that as unknown.
        return CenarioDef.idValido(StringArgumentType.getString(ctx, "id"));
    }

    /** Resposta de sucesso no chat. */
    static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("§b[Cenário] §f" + msg), true);
        return 1;
    }

    /** Resposta de erro. */
    static int erro(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_81352_(Component.m_237113_("[Cenário] " + msg));
        return 0;
    }

    /** Confere o id e já manda o erro certo se não existir. */
    static boolean conhecido(CommandContext<CommandSourceStack> ctx, String id) {
        // The empty check comes first, so an id that canonicalizes to nothing is rejected without
        // a lookup.
        if (!id.isEmpty() && CenarioConfig.existe(id)) return true;
        // The error echoes the raw typed word, not the canonical id, so the admin sees exactly
        // what was entered.
        erro(ctx, "cenário desconhecido: " + StringArgumentType.getString(ctx, "id")
                + " (veja /dmzcenario lista)");
        return false;
    }

    /** Interruptor global + uma linha legível por cenário, + avisos do parse. */
    static int lista(CommandContext<CommandSourceStack> ctx) {
        List<CenarioDef> todos = CenarioConfig.resolvidos();
        StringBuilder sb = new StringBuilder("chave geral ")
                .append(CenarioConfig.get().ativo ? "LIGADA" : "DESLIGADA")
                .append(" | ").append(todos.size()).append(" cenário(s)");
        for (CenarioDef c : todos) sb.append("\n- ").append(linha(c));
        for (String a : CenarioConfig.avisos()) sb.append("\n§eaviso: ").append(a);
        return ok(ctx, sb.toString());
    }

    /** A linha de um cenário: nome, estado, ponto e giro, nº de renders, raio e tema. */
    static String linha(CenarioDef c) {
        // origem is stored as double, so it is floored before the int cast: -0.5 shows as -1, not
        // 0.
        String ponto = c.marcado()
                ? String.format(Locale.ROOT, "marcado em %s %d %d %d giro %d",
                        c.dimensao, (int) Math.floor(c.origem[0]),
                        (int) Math.floor(c.origem[1]), (int) Math.floor(c.origem[2]), c.giro)
                : "SEM PONTO (use /dmzcenario marcar " + c.id + ")";
        // raio with %.0f is rounded only for display: 64.6 shows as "65".
        return String.format(Locale.ROOT, "%s (%s): %s, %s, %d render(s), raio %.0f%s",
                c.id, c.nome.isEmpty() ? "-" : c.nome,
                c.ativo ? "ligado" : "desligado", ponto,
                c.renders.size(), c.raio, c.tema.isEmpty() ? "" : ", tema " + c.tema);
    }

    /** O diagnóstico de um cenário: a linha, os renders por tipo e os problemas. */
    static int status(CommandContext<CommandSourceStack> ctx, String id) {
        if (!conhecido(ctx, id)) return 0;
        CenarioDef c = CenarioConfig.resolvido(id);
        StringBuilder sb = new StringBuilder(linha(c));
        // quantos de cada tipo (os desligados contados à parte)
        Map<String, Integer> porTipo = new TreeMap<>();
        for (CenarioDef.Render r : c.renders) {
            porTipo.merge(r.tipo + (r.ativo ? "" : "(desligado)"), 1, Integer::sum);
        }
        sb.append("\nrenders: ").append(porTipo);
        for (String p : c.problemas()) {
            // Problems starting with "ERRO" are coloured red, everything else yellow.
            sb.append("\n").append(p.startsWith("ERRO") ? "§c" : "§e").append(p);
        }
        return ok(ctx, sb.toString());
    }

    /**
     * Marca o ponto de colagem NOS PÉS do admin: o bloco onde está parado,
     * na dimensão onde está. O giro fica como estava; quem precisar ajusta
     * com /dmzcenario giro depois.
     */
    static int marcar(CommandContext<CommandSourceStack> ctx) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        ServerPlayer pf = ctx.getSource().m_230896_();
        // A source with no player, such as the console, cannot stand on a block, so it must use
        // origem with coordinates.
        if (pf == null) return erro(ctx, "use em jogo, de pé no ponto de colagem (ou /dmzcenario origem " + id + " x y z)");
        BlockPos p = pf.m_20183_();
        CenarioConfig.Sobre e = CenarioConfig.sobre(id);
        // Block position components are already integers, so no floor is needed here.
        e.origem = new double[]{p.m_123341_(), p.m_123342_(), p.m_123343_()};
        e.dimensao = pf.m_284548_().m_46472_().m_135782_().toString();
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, "ponto de " + id + " marcado nos seus pés: " + e.dimensao + " "
                + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_()
                + " (giro " + CenarioConfig.resolvido(id).giro + "). Enviado a todos.");
    }

    /** Planta/move o ponto por coordenada (na dimensão gravada, ou na atual do admin se não houver). */
    static int origem(CommandContext<CommandSourceStack> ctx, Integer giro) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        // The argument already limits giro to 0..270. This rejects values in between, such as 45.
        if (giro != null && giro % 90 != 0) return erro(ctx, "giro inválido (use 0, 90, 180 ou 270)");
        CenarioConfig.Sobre e = CenarioConfig.sobre(id);
        e.origem = new double[]{IntegerArgumentType.getInteger(ctx, "x"),
                IntegerArgumentType.getInteger(ctx, "y"), IntegerArgumentType.getInteger(ctx, "z")};
        // sem dimensão prévia: usa a dimensão onde o admin está
        if (e.dimensao == null) {
            ServerPlayer pf = ctx.getSource().m_230896_();
            if (pf != null) e.dimensao = pf.m_284548_().m_46472_().m_135782_().toString();
        }
        // null means the giro argument was omitted, so the previous rotation stays.
        if (giro != null) e.giro = giro;
        // manda o payload novo a todo mundo
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, "ponto de " + id + ": " + linha(CenarioConfig.resolvido(id)));
    }

    /** Diz quanto gira o cenário (múltiplo de 90, igual ao //rotate da colagem). */
    static int giro(CommandContext<CommandSourceStack> ctx) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        int graus = IntegerArgumentType.getInteger(ctx, "graus");
        // Same rule as in origem: the argument allows 0..270, then only multiples of 90 pass.
        if (graus % 90 != 0) return erro(ctx, "giro inválido (use 0, 90, 180 ou 270)");
        CenarioConfig.sobre(id).giro = graus;
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, id + " com giro " + graus + "° (o mesmo do //rotate da colagem)");
    }

    /** Só a flag de um cenário: marcação fica, aparece/some pra todo mundo na hora. */
    static int ligar(CommandContext<CommandSourceStack> ctx, boolean ativo) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        // This is the scenario's own flag; the scenario still shows only while the global key is
        // on.
        CenarioConfig.sobre(id).ativo = ativo;
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, id + (ativo ? " ligado" : " desligado (some para todos na hora)"));
    }

    /** Tira o ponto: o cenário some pra todo mundo; o resto da configuração fica. */
    static int desmarcar(CommandContext<CommandSourceStack> ctx) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        // Only origem is cleared. Dimension, giro, raio and tema stay for the next marking.
        CenarioConfig.sobre(id).origem = null;
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, id + " sem ponto: some para todos (o resto da configuração fica)");
    }

    /** Ajusta o raio do anel (16 a 1024 blocos). */
    static int raio(CommandContext<CommandSourceStack> ctx) {
        String id = id(ctx);
        if (!conhecido(ctx, id)) return 0;
        CenarioConfig.sobre(id).raio = DoubleArgumentType.getDouble(ctx, "blocos");
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, linha(CenarioConfig.resolvido(id)));
    }

    /** A chave geral: mata (ou acende) todos os cenários de uma vez, na hora. */
    static int tudo(CommandContext<CommandSourceStack> ctx, boolean ativo) {
        // Only the global flag changes. Each scenario's own ativo is untouched, so turning the key
        // back on restores the previous individual states.
        CenarioConfig.get().ativo = ativo;
        CenarioServico.mudou(ctx.getSource().m_81377_());
        return ok(ctx, "chave geral dos cenários " + (ativo
                ? "LIGADA" : "DESLIGADA (nenhum cenário aparece para ninguém)"));
    }
}
