/*
 * Registers the admmundo administration command tree on the command dispatcher and sends each
 * subcommand to a world service. Config toggles and reloads go to MundoConfig and the other
 * config-owning services. Per-player actions go to the universe, faction, candidature, tab and
 * legacy services. Most handlers turn the service's returned text into feedback through ok, which
 * yields 1, while rejected input goes through falha, which yields 0. Handlers that change settings
 * (reload, toggles, tab edits) also write an audit record through MundoArquivos, and reloads and
 * system toggles push the general config to every player.
 */
package com.dragonminez.champions.mundo;

import com.dragonminez.champions.mundo.faccoes.FaccaoServico;
import com.dragonminez.champions.mundo.legado.LegadoCenaServico;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.patrulha.PatrulhaConfig;
import com.dragonminez.champions.mundo.patrulha.PatrulhaServico;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Comando de administração da aba do Mundo: /admmundo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MundoComando {

    /**
     * Private constructor, because the class only offers static registration and helpers and needs
     * no instances.
     */
    private MundoComando() {}

    /**
     * Runs when Forge fires the command registration event through the bus subscription on the
     * class, and only passes the event's dispatcher to the package-private overload that builds
     * the tree.
     */
    @SubscribeEvent public static void registrar(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    /**
     * Builds the whole tree in a single register call, so the requires predicate on the root
     * guards every branch beneath it. Optional trailing words are modelled by putting an executes
     * at each depth. For example, "universos <jogador> <acao>" calls admin with a1 and a2 as empty
     * strings, and adding one more word fills only the third parameter.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("admmundo")
            .requires(fonte -> fonte.m_6761_(2))
            .then(Commands.m_82127_("status").executes(ctx -> ok(ctx, status())))
            .then(Commands.m_82127_("ligar")
                .then(Commands.m_82129_("sistema", StringArgumentType.word())
                    .executes(ctx -> definir(ctx, true))))
            .then(Commands.m_82127_("desligar")
                .then(Commands.m_82129_("sistema", StringArgumentType.word())
                    .executes(ctx -> definir(ctx, false))))
            .then(Commands.m_82127_("recarregar")
                .executes(ctx -> {
                    // The general config is reloaded from the Forge config directory first. The
                    // broadcast to all players comes only after every service has reloaded, so
                    // players receive the values just loaded.
                    MundoConfig.carregar(FMLPaths.CONFIGDIR.get());
                    // Recarrega também as configs de Universos e Facções.
                    UniversoServico.recarregarConfig();
                    FaccaoServico.recarregarConfig();
                    // The patrol config reports a failure through its return value, and null
                    // counts as no error. It is therefore appended separately from the loop that
                    // reads the static error fields.
                    String erroPatrulha = PatrulhaConfig.carregar(FMLPaths.CONFIGDIR.get());
                    // Pushes the freshly loaded general config to every connected player before
                    // the reply is built.
                    MundoServico.enviarGeralATodos(ctx.getSource().m_81377_());
                    // The reload audit entry carries an empty argument, since the command takes
                    // none.
                    auditar(ctx, "recarregar", "");
                    // Junta os erros das configs que foram recusadas.
                    StringBuilder recusados = new StringBuilder();
                    // Collects the last error each config keeps in a static field. A null or empty
                    // value is skipped, and each remaining one is appended after a " | "
                    // separator, so two failures give " | errA | errB" at the end of the reply.
                    for (String erro : new String[]{MundoConfig.ultimoErro(),
                                UniversoServico.ultimoErroConfig, CandidaturaServico.ultimoErroConfig,
                                FaccaoServico.ultimoErroConfig}) {
                        if (erro != null && !erro.isEmpty()) recusados.append(" | ").append(erro);
                    }
                    // The reply always lists every config as reloaded. Any refusals follow as
                    // suffixes: the patrol error comes first, then the collected errors.
                    return ok(ctx, "config recarregada: geral, legado, universos, candidatura, facções, patrulha"
                            + (erroPatrulha == null ? "" : " | patrulha: " + erroPatrulha) + recusados);
                }))
            // Resumo da telemetria dos últimos dias (padrão: 14).
            .then(Commands.m_82127_("telemetria")
                .executes(ctx -> ok(ctx, MundoServico.resumoTelemetria(14)))
                .then(Commands.m_82129_("dias", IntegerArgumentType.integer(1, 35))
                    .executes(ctx -> ok(ctx, MundoServico.resumoTelemetria(
                            IntegerArgumentType.getInteger(ctx, "dias"))))))
            .then(Commands.m_82127_("universos")
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("acao", StringArgumentType.word())
                        .executes(ctx -> ok(ctx, UniversoServico.admin(
                                EntityArgument.m_91474_(ctx, "jogador"),
                                StringArgumentType.getString(ctx, "acao"), "", "")))
                        .then(Commands.m_82129_("a1", StringArgumentType.word())
                            .executes(ctx -> ok(ctx, UniversoServico.admin(
                                    EntityArgument.m_91474_(ctx, "jogador"),
                                    StringArgumentType.getString(ctx, "acao"),
                                    StringArgumentType.getString(ctx, "a1"), "")))
                            .then(Commands.m_82129_("a2", StringArgumentType.word())
                                .executes(ctx -> ok(ctx, UniversoServico.admin(
                                        EntityArgument.m_91474_(ctx, "jogador"),
                                        StringArgumentType.getString(ctx, "acao"),
                                        StringArgumentType.getString(ctx, "a1"),
                                        StringArgumentType.getString(ctx, "a2")))))))))
            .then(Commands.m_82127_("faccoes")
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("acao", StringArgumentType.word())
                        .executes(ctx -> ok(ctx, FaccaoServico.admin(
                                EntityArgument.m_91474_(ctx, "jogador"),
                                StringArgumentType.getString(ctx, "acao"), "", "")))
                        .then(Commands.m_82129_("a1", StringArgumentType.word())
                            .executes(ctx -> ok(ctx, FaccaoServico.admin(
                                    EntityArgument.m_91474_(ctx, "jogador"),
                                    StringArgumentType.getString(ctx, "acao"),
                                    StringArgumentType.getString(ctx, "a1"), "")))
                            .then(Commands.m_82129_("a2", StringArgumentType.word())
                                .executes(ctx -> ok(ctx, FaccaoServico.admin(
                                        EntityArgument.m_91474_(ctx, "jogador"),
                                        StringArgumentType.getString(ctx, "acao"),
                                        StringArgumentType.getString(ctx, "a1"),
                                        StringArgumentType.getString(ctx, "a2")))))))))
            // Campo da aba em palavra curta: u | c | e | f.
            .then(Commands.m_82127_("tab")
                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .executes(ctx -> ok(ctx, MundoTab.ver(EntityArgument.m_91474_(ctx, "jogador").m_20148_())))
                    .then(Commands.m_82129_("campo", StringArgumentType.word())
                        .then(Commands.m_82129_("valor", StringArgumentType.word()).executes(ctx -> {
                            // Maps the long field name the admin types to the one-letter key
                            // passed to MundoTab.definir. Any other name maps to an empty string.
                            // For example, "faccao" becomes "f", while "tier" becomes "" and is
                            // rejected on the next step.
                            String campo = switch (StringArgumentType.getString(ctx, "campo")) {
                                case "universo" -> "u";
                                case "caminho" -> "c";
                                case "estado" -> "e";
                                case "faccao" -> "f";
                                default -> "";
                            };
                            // An unknown field returns 0 before the player's tab is touched or
                            // anything is audited.
                            if (campo.isEmpty()) return falha(ctx, "campo: universo | caminho | estado | faccao");
                            ServerPlayer alvo =
                                    EntityArgument.m_91474_(ctx, "jogador");
                            // The value is stored exactly as typed, as a single word, because the
                            // argument type does not accept spaces.
                            MundoTab.definir(ctx.getSource().m_81377_(), alvo.m_20148_(), campo,
                                    StringArgumentType.getString(ctx, "valor"));
                            // The audit argument reads as "<profile name> <key>=<value>", using
                            // the short key, for example "Steve f=vermelho".
                            auditar(ctx, "tab", alvo.m_36316_().getName() + " " + campo + "="
                                    + StringArgumentType.getString(ctx, "valor"));
                            // The reply re-reads the tab after the change, so the admin sees the
                            // stored state and not just an echo of the input.
                            return ok(ctx, MundoTab.ver(alvo.m_20148_()));
                        })))))
            .then(Commands.m_82127_("caminho")
                .then(Commands.m_82129_("acao", StringArgumentType.word())
                    // Sugere as ações conhecidas ao completar com tab.
                    .suggests((ctx, construtor) -> SharedSuggestionProvider
                            .m_82967_(new String[]{"ver", "degrau", "candidato", "resetar"}, construtor))
                    .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(ctx -> ok(ctx, CandidaturaServico.admin(
                                EntityArgument.m_91474_(ctx, "jogador"),
                                StringArgumentType.getString(ctx, "acao"), "")))
                        .then(Commands.m_82129_("valor", StringArgumentType.word())
                            .executes(ctx -> ok(ctx, CandidaturaServico.admin(
                                    EntityArgument.m_91474_(ctx, "jogador"),
                                    StringArgumentType.getString(ctx, "acao"),
                                    StringArgumentType.getString(ctx, "valor"))))))))
            .then(Commands.m_82127_("legado")
                .then(Commands.m_82127_("ver").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .executes(ctx -> ok(ctx, LegadoServico.estadoJson(
                            EntityArgument.m_91474_(ctx, "jogador")).toString()))))
                .then(Commands.m_82127_("pontos")
                    .executes(ctx -> ok(ctx, LegadoServico.auditarPontosLivres())))
                .then(Commands.m_82127_("historico").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .executes(ctx -> ok(ctx, LegadoServico.listar(
                            EntityArgument.m_91474_(ctx, "jogador"))))))
                .then(Commands.m_82127_("estagio").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("n", IntegerArgumentType.integer(0, 99))
                        .executes(ctx -> {
                            // The argument type has already limited n to 0..99, so out-of-range
                            // stages are rejected by the parser before this body runs. autor
                            // supplies the executing source's name for the legacy record.
                            ServerPlayer alvo =
                                    EntityArgument.m_91474_(ctx, "jogador");
                            return ok(ctx, LegadoServico.definirEstagio(
                                    alvo, IntegerArgumentType.getInteger(ctx, "n"), autor(ctx)));
                        }))))
                .then(Commands.m_82127_("reverter").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("runId", StringArgumentType.word())
                        .then(Commands.m_82129_("motivo", StringArgumentType.greedyString())
                            .executes(ctx -> ok(ctx, LegadoServico.reverter(
                                    EntityArgument.m_91474_(ctx, "jogador"),
                                    StringArgumentType.getString(ctx, "runId"), autor(ctx),
                                    StringArgumentType.getString(ctx, "motivo"))))))))
                // Dispara a cena do estágio informado (padrão: 1).
                .then(Commands.m_82127_("cena").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .executes(ctx -> cena(ctx, 1))
                    .then(Commands.m_82129_("estagio", IntegerArgumentType.integer(1, 99))
                        .executes(ctx -> cena(ctx, IntegerArgumentType.getInteger(ctx, "estagio"))))))
                .then(Commands.m_82127_("comprar").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("buff", StringArgumentType.word())
                        .executes(ctx -> {
                            // Unlike the other legacy branches, the result of LegadoServico.acao
                            // is not read here.
                            ServerPlayer alvo =
                                    EntityArgument.m_91474_(ctx, "jogador");
                            // A compra segue pelo mesmo caminho da aba.
                            LegadoServico.acao(alvo, "comprar", StringArgumentType.getString(ctx, "buff"));
                            // The reply only confirms that the request was sent and points the
                            // admin to "legado ver" to check the outcome.
                            return ok(ctx, "pedido enviado pelo caminho da aba (Skript 65/87); veja /admmundo legado ver");
                        }))))
                .then(Commands.m_82127_("renascer").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                    .executes(ctx -> ok(ctx, LegadoServico.renascer(
                            EntityArgument.m_91474_(ctx, "jogador"))))))));
    }

    /** Prévia da cena do estágio; a mensagem depende de a cena ter começado. */
    private static int cena(CommandContext<CommandSourceStack> contexto, int estagio)
            throws CommandSyntaxException {
        // Resolves the target, then asks LegadoCenaServico.previa to start the given stage. A true
        // result gives "cena iniciada", and a false one gives the hint about fights, other scenes
        // or crossings. Both go through ok, so the command returns 1 either way.
        ServerPlayer alvo = EntityArgument.m_91474_(contexto, "jogador");
        return ok(contexto, LegadoCenaServico.previa(alvo, estagio)
                ? "cena iniciada" : "a cena não pôde começar agora (luta/outra cena/travessia)");
    }

    /**
     * Builds a multi-line report. The first line shows the master switch and telemetry. Next come
     * each system in SISTEMAS order and each piece in PECAS order. After those are the legacy
     * Skript presence, the legacy requirement, the faction status, an optional patrol warning and
     * the tab summary.
     */
    private static String status() {
        StringBuilder sb = new StringBuilder("[Mundo] aba ")
                .append(MundoConfig.geral().ativo ? "LIGADA" : "desligada")
                .append(" | telemetria ").append(MundoConfig.geral().telemetria ? "on" : "off").append('\n');
        // Reads the on/off state of each system in the order of MundoConfig.SISTEMAS, with entries
        // separated by two spaces.
        for (String sistema : MundoConfig.SISTEMAS) {
            sb.append(sistema).append(": ")
              .append(MundoConfig.ligado(sistema) ? "LIGADO" : "desligado").append("  ");
        }
        sb.append("\npeças: ");
        for (String peca : MundoConfig.PECAS) {
            sb.append(peca).append(": ")
              .append(MundoConfig.pecaLigada(peca) ? "LIGADA" : "desligada").append("  ");
        }
        // When the legacy service is not configured, the status names the script file it expects.
        sb.append("\nSkript do Legado: ").append(LegadoServico.configurado() ? "ok" : "AUSENTE (87_champions_legado.sk)");
        sb.append("\nLegado exige: ").append(MundoConfig.legado().exigencia());
        sb.append('\n').append(FaccaoServico.statusTexto());
        // Com a patrulha ligada, mostra o aviso de pontos, se houver.
        if (MundoConfig.ligado("patrulha") && !PatrulhaServico.avisoPontos().isEmpty()) {
            // The patrol warning appears only while the patrol system is on and its text is
            // non-empty. avisoPontos is called once for the test and once for the text.
            sb.append('\n').append(PatrulhaServico.avisoPontos());
        }
        sb.append('\n').append(MundoTab.resumo());
        return sb.toString();
    }

    /**
     * First tries the name as a MundoConfig system. If definir returns false, the name is passed
     * to the Bandeiras pieces with any "bandeiras." prefix removed, so "bandeiras.escaramuca"
     * arrives as "escaramuca". A null from pecaBandeiras means neither kind matched.
     */
    private static int definir(CommandContext<CommandSourceStack> ctx, boolean ativar) {
        String sistema = StringArgumentType.getString(ctx, "sistema");
        if (!MundoConfig.definir(sistema, ativar)) {
            // Nome que não é sistema: tenta como peça das Bandeiras; se também
            // não for, lista tudo o que existe.
            String bandeira = FaccaoServico.pecaBandeiras(
                    sistema.startsWith("bandeiras.") ? sistema.substring("bandeiras.".length()) : sistema, ativar);
            // An unknown name returns 0 with a hint listing the accepted systems, pieces and
            // Bandeiras pieces. Nothing is audited or broadcast in that case.
            if (bandeira == null) {
                return falha(ctx, "sistema desconhecido: " + sistema
                        + " (mundo, legado, patrulha, universos, oficios, faccoes; peças: "
                        + String.join(", ", MundoConfig.PECAS)
                        + "; Bandeiras: setores, setorQuente, contratosDiarios, escaramuca, operacao, contribuicao, faixas, semFogoAmigo, marcos, colunas)");
            }
            // The audit always records a Bandeiras piece under the "bandeiras." prefix, whether or
            // not the admin typed it, so both spellings log the same entry.
            auditar(ctx, ativar ? "ligar" : "desligar", "bandeiras."
                    + (sistema.startsWith("bandeiras.") ? sistema.substring("bandeiras.".length()) : sistema));
            // The reply uses the name as typed and appends the text returned by pecaBandeiras
            // right after "ligada" or "desligada".
            return ok(ctx, "Bandeiras: peça " + sistema + (ativar ? " ligada" : " desligada") + bandeira);
        }
        // Only a system toggle reaches this broadcast; a Bandeiras piece toggle has already
        // returned above.
        MundoServico.enviarGeralATodos(ctx.getSource().m_81377_());
        auditar(ctx, ativar ? "ligar" : "desligar", sistema);
        // Toggling any system other than "mundo" while the master switch is off still succeeds.
        // The reply then adds a reminder of the command that turns "mundo" back on.
        String aviso = !MundoConfig.geral().ativo && !"mundo".equals(sistema)
                ? " (a chave mestra 'mundo' está desligada: /admmundo ligar mundo)" : "";
        // Ao ligar a patrulha, quem liga já vê o aviso de pontos.
        if (ativar && "patrulha".equals(sistema) && !PatrulhaServico.avisoPontos().isEmpty()) {
            // Only turning the patrol on adds the points warning, and only when that warning has
            // text.
            aviso += "\n" + PatrulhaServico.avisoPontos();
        }
        return ok(ctx, sistema + (ativar ? " ligado" : " desligado") + aviso);
    }

    /**
     * Each audit record goes to MundoArquivos under the "mundo" category with the event name, the
     * executor's name and a free argument string.
     */
    private static void auditar(CommandContext<CommandSourceStack> ctx, String evento, String arg) {
        JsonObject dados = new JsonObject();
        dados.addProperty("autor", autor(ctx));
        dados.addProperty("arg", arg);
        MundoArquivos.auditar("mundo", evento, dados);
    }

    /** Nome de quem executou o comando, para a auditoria. */
    private static String autor(CommandContext<CommandSourceStack> ctx) {
        // Returns the name of the command source, which is used both in audit records and as the
        // author passed to the legacy service.
        return ctx.getSource().m_81368_();
    }

    /**
     * Sends msg to the source as feedback, passing false as the second flag. It returns 1, the
     * result Brigadier reports for a command that ran.
     */
    private static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Sends msg to the source as an error and returns 0, so the command reports that nothing was
     * done.
     */
    private static int falha(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
