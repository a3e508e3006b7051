/*
 * Registers the staff subcommands under dmzsaga dicas when the command registration event fires,
 * and each one hands its work to DicasDivinas to reload the catalogue, show a player's tip state,
 * send one tip or clear a player's history. Replies go through two helpers: dizer sends a
 * translated message built from a key and arguments and returns 1, while recusar sends it as a
 * failure and returns 0. The executors return whatever the helper returns, so that result becomes
 * the command's result. testar fills in sample field values from the target's race so that any tip
 * can be previewed on a real player.
 */
package com.dragonminez.champions.divino.dicas;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Os comandos da staff para as dicas, sob {@code /dmzsaga dicas} (nível de
 * permissão 2):
 * <ul>
 *   <li>{@code /dmzsaga dicas recarregar} — relê as dicas e responde com
 *       quantas valeram e ON/OFF, ou com o erro se a leitura falhou.</li>
 *   <li>{@code /dmzsaga dicas estado <jogador>} — mostra o estado das dicas
 *       do jogador.</li>
 *   <li>{@code /dmzsaga dicas testar <jogador> <id>} — manda uma dica na
 *       hora.</li>
 *   <li>{@code /dmzsaga dicas esquecer <jogador>} — apaga o histórico de
 *       dicas do jogador.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DicasComando {

    private DicasComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // The permission check sits on the root node, so it gates every subcommand below it.
        event.getDispatcher().register(Commands.m_82127_("dmzsaga")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("dicas")

                        .then(Commands.m_82127_("recarregar").executes(ctx -> {
                            // An empty string means the reload worked, and any other text is the
                            // error to show to the staff member.
                            String erro = DicasDivinas.recarregar();
                            if (!erro.isEmpty())
                                return recusar(ctx, "divino.dica.staff.recusado", erro);
                            // The count and the ON/OFF flag are read after the reload, so they
                            // describe the catalogue that is now active.
                            return dizer(ctx, "divino.dica.staff.recarregado",
                                    DicasDivinas.ids().size(),
                                    DicasDivinas.ligada() ? "ON" : "OFF");
                        }))

                        .then(Commands.m_82127_("estado")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(ctx -> {
                                    // The state text comes back already built and is sent as a
                                    // literal, not as a translation key.
                                    String bula = DicasDivinas.estado(EntityArgument.m_91474_(ctx, "jogador"));
                                    ctx.getSource()
                                            .m_288197_(() -> Component.m_237113_(bula), false);
                                    return 1;
                                })))

                        .then(Commands.m_82127_("testar")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("id", StringArgumentType.string())
                                                .suggests((ctx, b) -> SharedSuggestionProvider
                                                        .m_82970_(DicasDivinas.ids(), b))
                                                .executes(DicasComando::testar))))

                        .then(Commands.m_82127_("esquecer")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_()).executes(ctx -> {
                                    ServerPlayer alvo = EntityArgument.m_91474_(ctx, "jogador");
                                    DicasDivinas.esquecer(alvo);
                                    return dizer(ctx, "divino.dica.staff.esqueceu",
                                            alvo.m_36316_().getName());
                                })))));
    }

    private static int testar(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer alvo = EntityArgument.m_91474_(ctx, "jogador");
        // An unknown id gives null, so the command refuses and names the id it could not find.
        DicasCatalogo.Dica dica = DicasDivinas.dica(StringArgumentType.getString(ctx, "id"));
        if (dica == null)
            return recusar(ctx, "divino.dica.staff.invalida", StringArgumentType.getString(ctx, "id"));

        // Usa a raça do jogador (ou saiyan, se ele não tem uma) e valores de
        // exemplo para os outros campos.
        RacaDivina raca = ArvoreDivinaServico.raca(alvo);
        String ra = raca == null ? "saiyan" : raca.id;
        // Map.of rejects null values, so every entry must be non-null, which is why proeza falls
        // back to an empty string when the race has no entry. Any field a tip uses that is missing
        // here becomes empty text when DicasCatalogo.trocar fills in the arguments.
        DicasDivinas.enviar(alvo, dica, Map.of(
                "raca", ra, "nivel", "I", "lapidacao", "nivel_i",
                "proeza", DicasOuvinte.PROEZA.getOrDefault(ra, "")));
        return dizer(ctx, "divino.dica.staff.mandou", dica.id(), alvo.m_36316_().getName());
    }

    /**
     * Returning 1 lets the executors pass this value straight back as a successful result.
     */
    private static int dizer(CommandContext<CommandSourceStack> ctx, String chave, Object... args) {
        ctx.getSource().m_288197_(() -> Component.m_237110_(chave, args), true);
        return 1;
    }

    /**
     * Returning 0 marks the command as not having done its work, after the translated message is
     * sent as an error.
     */
    private static int recusar(CommandContext<CommandSourceStack> ctx, String chave, Object... args) {
        ctx.getSource().m_81352_(Component.m_237110_(chave, args));
        return 0;
    }
}
