/*
 * Registers the op-only /dmzambiente command tree and turns each branch into a call on
 * ChampionsAmbienteApi. Most API calls return an error string, and res turns it into a chat reply:
 * null or empty means success and shows a fixed confirmation, while anything else is shown as a
 * failure. Branches that act on the caller get the executing player's name through eu, so they
 * fail for non-player sources. The espaco branches also parse a theme text, start a 120-second
 * preview and offer a clickable region-flag suggestion.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.api.ChampionsAmbienteApi;
import com.dragonminez.champions.ambiente.comum.AmbienteTema;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/** Comandos op do {@code /dmzambiente}: preview, contador, lua, global, espaço e ambiente por jogador. */
final class AmbienteComandos {

    private AmbienteComandos() {}

    static void registrar(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The whole tree needs permission level 2. Brigadier range-checks numeric arguments before
        // any handler runs: preview seconds 1–3600, contador aqui offset −20–60, contador em
        // 5–32,000,000, teste 0–3600 and terra radius 0.5–40. preview parar stops by sending an
        // empty theme with 0 seconds. preview without seconds uses 120, and contador aqui without
        // an offset uses 6 blocks.
        dispatcher.register(Commands.m_82127_("dmzambiente")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("status").executes(ctx -> ok(ctx, ChampionsAmbienteApi::status)))
                .then(Commands.m_82127_("recarregar").executes(ctx -> res(ctx, ChampionsAmbienteApi.recarregar(), "config recarregada")))
                .then(Commands.m_82127_("preview")
                        .then(Commands.m_82127_("parar").executes(ctx -> res(ctx,
                                ChampionsAmbienteApi.previewAmbiente(eu(ctx), "", 0.0), "preview encerrado")))
                        .then(Commands.m_82129_("tema", StringArgumentType.word())
                                .executes(ctx -> res(ctx,
                                        ChampionsAmbienteApi.previewAmbiente(eu(ctx), StringArgumentType.getString(ctx, "tema"), 120.0),
                                        "preview por 120 s"))
                                .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(1, 3600))
                                        .executes(ctx -> res(ctx, ChampionsAmbienteApi.previewAmbiente(eu(ctx),
                                                StringArgumentType.getString(ctx, "tema"),
                                                DoubleArgumentType.getDouble(ctx, "segundos")), "preview ligado")))))
                .then(Commands.m_82127_("contador")
                        .then(Commands.m_82127_("aqui")
                                .executes(ctx -> res(ctx,
                                        ChampionsAmbienteApi.contadorAqui(eu(ctx), 6.0), "contador 6 blocos acima de você"))
                                .then(Commands.m_82129_("acima", DoubleArgumentType.doubleArg(-20, 60))
                                        .executes(ctx -> res(ctx, ChampionsAmbienteApi.contadorAqui(eu(ctx),
                                                DoubleArgumentType.getDouble(ctx, "acima")), "contador posicionado"))))
                        .then(Commands.m_82127_("ligar").executes(ctx -> res(ctx,
                                ChampionsAmbienteApi.contadorLigar(true), "contador ligado")))
                        .then(Commands.m_82127_("desligar").executes(ctx -> res(ctx,
                                ChampionsAmbienteApi.contadorLigar(false), "contador desligado")))
                        .then(Commands.m_82127_("em")
                                .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(5, 32_000_000))
                                        .executes(ctx -> res(ctx, ChampionsAmbienteApi.contadorEmSegundos(
                                                DoubleArgumentType.getDouble(ctx, "segundos")), "alvo marcado (zero REAL)"))))
                        .then(Commands.m_82127_("teste")
                                .then(Commands.m_82129_("segundos", DoubleArgumentType.doubleArg(0, 3600))
                                        .executes(ctx -> res(ctx, ChampionsAmbienteApi.contadorPreview(eu(ctx),
                                                DoubleArgumentType.getDouble(ctx, "segundos")),
                                                "contador de teste só para você")))))
                .then(Commands.m_82127_("lua")
                        .then(Commands.m_82127_("aqui").executes(ctx -> res(ctx,
                                ChampionsAmbienteApi.luaAqui(eu(ctx)), "a lua foi para onde você olha"))))
                .then(Commands.m_82127_("global")
                        .then(Commands.m_82129_("tema", StringArgumentType.word()).executes(ctx -> {
                            // Only "nenhum", in any case, becomes the empty global theme; unlike
                            // the jogador branch, "none" is passed on as a theme name. The reply
                            // echoes the typed word, e.g. "global = nenhum".
                            String tema = StringArgumentType.getString(ctx, "tema");
                            return res(ctx, ChampionsAmbienteApi.definirGlobal(
                                    (tema.equalsIgnoreCase("nenhum") ? "" : tema), ""), "global = " + tema);
                        })))
                .then(Commands.m_82127_("espaco")
                        .then(Commands.m_82127_("ver")
                                .executes(ctx -> espaco(ctx, "espaco"))
                                .then(Commands.m_82129_("parametros", StringArgumentType.greedyString())
                                        .executes(ctx -> espaco(ctx, "espaco:" + StringArgumentType.getString(ctx, "parametros")))))
                        .then(Commands.m_82127_("terra")
                                .executes(ctx -> espaco(ctx, ChampionsAmbienteApi.espacoTerraAqui(eu(ctx), 0.0)))
                                .then(Commands.m_82129_("raio", DoubleArgumentType.doubleArg(0.5, 40))
                                        .executes(ctx -> espaco(ctx,
                                                ChampionsAmbienteApi.espacoTerraAqui(eu(ctx),
                                                        DoubleArgumentType.getDouble(ctx, "raio"))))))
                        .then(Commands.m_82127_("girar")
                                .executes(ctx -> espaco(ctx, ChampionsAmbienteApi.espacoGiradoAqui(eu(ctx))))))
                // Ambiente por jogador; "nenhum"/"none" volta ao da região.
                .then(Commands.m_82127_("jogador")
                        .then(Commands.m_82129_("nome", StringArgumentType.word())
                                .then(Commands.m_82129_("valor", StringArgumentType.greedyString()).executes(ctx -> {
                                    String nome = StringArgumentType.getString(ctx, "nome");
                                    // The value is a greedy string and may contain spaces;
                                    // trimming lets an input like "  none " still match the reset
                                    // words below.
                                    String valor = StringArgumentType.getString(ctx, "valor").trim();
                                    // Either reset word, in any case, is sent as the empty string,
                                    // and the reply reports it as going back to the region's
                                    // ambience.
                                    boolean volta = valor.equalsIgnoreCase("nenhum")
                                            || valor.equalsIgnoreCase("none");
                                    return res(ctx, ChampionsAmbienteApi.definirAmbienteJogador(nome,
                                            volta ? "" : valor), nome + ": "
                                            + (volta ? "volta ao da região" : valor));
                                })))));
    }

    /**
     * Liga uma prévia de 120 s do tema {@code espaco} e mostra no chat a linha clicável
     * da flag de região com o mesmo tema.
     */
    static int espaco(CommandContext<CommandSourceStack> ctx, String texto) throws CommandSyntaxException {
        // Resolved first, so a non-player source fails before any parsing or preview.
        String nome = eu(ctx);
        // For ver, texto is "espaco" or "espaco:" plus the raw parameters; terra and girar pass
        // whatever string the API built.
        String tema = AmbienteTema.analisar(texto).tema();
        // Null or blank text, or a text whose parsed theme is empty, is rejected with result 0 and
        // no preview is started.
        if (texto == null || texto.isBlank() || tema.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("[Ambiente] valor inválido: " + texto));
            return 0;
        }
        // The preview gets the parsed theme, not the raw text, and always lasts 120 seconds; a
        // non-empty return value is an API error.
        String erro = ChampionsAmbienteApi.previewAmbiente(nome, tema, 120.0);
        if (erro != null && !erro.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("[Ambiente] " + erro));
            return 0;
        }
        // Clicar sugere o comando da flag de região com o tema já preenchido.
        String flag = "/rg flag <região> dmz-ambience " + tema;
        // The success line is not broadcast to other ops. Its click event only suggests the flag
        // command into the chat box, leaving the region placeholder for the admin to fill in.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§5[Ambiente] §fprévia de 120 s: §b" + tema
                + "§f  (clique para a linha da região)").m_130938_(estilo ->
                estilo.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        flag))), false);
        return 1;
    }

    /**
     * Returns the executing player's profile name. Resolving the source as a player is what can
     * raise the declared CommandSyntaxException, so console or command-block sources get a command
     * error.
     */
    static String eu(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return ctx.getSource().m_81375_().m_36316_().getName();
    }

    /**
     * For read-only queries. The supplier is called once, before the reply lambda is built, so the
     * shown text is fixed at that point; always returns 1.
     */
    static int ok(CommandContext<CommandSourceStack> ctx, Supplier<String> fala) {
        String texto = fala.get();
        ctx.getSource().m_288197_(() -> Component.m_237113_("§5[Ambiente] §f" + texto), false);
        return 1;
    }

    /**
     * Shared reply contract: a null or empty erro means success, so dito is shown and 1 returned.
     * Otherwise erro is sent as a failure and 0 is returned, which Brigadier counts as no success.
     */
    static int res(CommandContext<CommandSourceStack> ctx, String erro, String dito) {
        if (erro != null && !erro.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("[Ambiente] " + erro));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("§5[Ambiente] §f" + dito), false);
        return 1;
    }
}
