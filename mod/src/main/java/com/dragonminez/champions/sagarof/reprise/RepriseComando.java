/*
 * Registers an operator command (permission level 2) for the Whis reprise when Forge fires
 * RegisterCommandsEvent. The branch "/dmzsaga reprise <jogador> <chefe>" opens a boss reprise for
 * the chosen player through RepriseServico.iniciar. Adding a star count of 1 to 3 grants stars
 * instead, through RepriseServico.conceder. Both handlers treat an empty error string as success,
 * report the outcome to the command source, and return 1 on success or 0 on refusal.
 */
package com.dragonminez.champions.sagarof.reprise;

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

/**
 * Comando de operador (nível 2) para a Reprise do Whis: abre a reprise de um
 * chefe para um jogador ou concede estrelas diretamente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RepriseComando {

    private RepriseComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        // The chefe argument only suggests names from the current rules; any single word is
        // accepted and validation is left to RepriseServico. Brigadier limits estrelas to 1..3
        // before dar runs.
        evento.getDispatcher().register(Commands.literal("dmzsaga")
                .requires(origem -> origem.hasPermission(2))
                .then(Commands.literal("reprise")
                        .then(Commands.argument("jogador", EntityArgument.player())
                                .then(Commands.argument("chefe", StringArgumentType.word())
                                        .suggests((contexto, geradora) -> SharedSuggestionProvider.suggest(
                                                RepriseServico.regras().chefes(), geradora))
                                        .executes(RepriseComando::abrir)
                                        .then(Commands.argument("estrelas", IntegerArgumentType.integer(1, 3))
                                                .executes(RepriseComando::dar))))));
    }

    /**
     * Passes true as the third argument to iniciar; the returned text is a refusal reason, or
     * empty when the reprise opened.
     */
    private static int abrir(CommandContext<CommandSourceStack> contexto) throws CommandSyntaxException {
        ServerPlayer escolhido = EntityArgument.getPlayer(contexto, "jogador");
        String chefe = StringArgumentType.getString(contexto, "chefe");
        String erro = RepriseServico.iniciar(escolhido, chefe, true);
        if (erro.isEmpty()) {
            // With true as the second argument, the success message is also broadcast to other
            // operators.
            contexto.getSource().sendSuccess(() -> Component.literal(
                            "[Reprise do Whis] " + chefe + " aberta para " + escolhido.getGameProfile().getName()),
                    true);
        } else {
            contexto.getSource().sendFailure(Component.literal("[Reprise do Whis] recusada: " + erro));
        }
        return erro.isEmpty() ? 1 : 0;
    }

    private static int dar(CommandContext<CommandSourceStack> contexto) throws CommandSyntaxException {
        ServerPlayer escolhido = EntityArgument.getPlayer(contexto, "jogador");
        String chefe = StringArgumentType.getString(contexto, "chefe");
        int estrelas = IntegerArgumentType.getInteger(contexto, "estrelas");
        // The operation id joins player name, boss, star count and the current time in
        // milliseconds, so separate runs of the same grant get distinct ids.
        String op = "staff:reprise:" + escolhido.getGameProfile().getName()
                + ":" + chefe + ":" + estrelas + ":" + System.currentTimeMillis();
        // Uses a fresh RepriseServico instance because conceder is an instance method, unlike the
        // static iniciar.
        String erro = new RepriseServico().conceder(escolhido, chefe, estrelas, op);
        if (erro.isEmpty()) {
            contexto.getSource().sendSuccess(() -> Component.literal(
                            "[Reprise do Whis] " + estrelas + " estrela(s) em " + chefe
                                    + " para " + escolhido.getGameProfile().getName()),
                    true);
        } else {
            contexto.getSource().sendFailure(Component.literal("[Reprise do Whis] recusada: " + erro));
        }
        // A return of 0 reports the command as failed to Brigadier.
        return erro.isEmpty() ? 1 : 0;
    }
}
