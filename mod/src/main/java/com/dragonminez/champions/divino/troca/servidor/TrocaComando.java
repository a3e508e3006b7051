/*
 * Registers an admin command tree under dmzdivino whose branches take a one-word player name, look
 * that player up and hand the work to the troca service from Patamar2Portas, to TrocaServico or to
 * ResquicioServico. Every handler resolves the player first through jogador, which already reports
 * a missing player, so a handler just returns 0 then. Trigger and force calls return a refusal key
 * that responder turns into success or error feedback.
 */
package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.troca.Resquicio;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comandos de administração da troca (permissão 2) sob {@code /dmzdivino}: {@code troca <jogador>}
 * aciona a troca, {@code <jogador> estado} mostra o estado, {@code <jogador> zerar} zera a recarga,
 * {@code <jogador> <lado>} força um lado ({@code semcusto} sem custo) e {@code resquicio <jogador>}
 * mostra o resquício restante. Os acionamentos passam por {@link Patamar2Portas#troca()}, com um
 * operador staff nomeado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TrocaComando {

    private TrocaComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // The lado argument accepts only 1 or 2, and appending semcusto runs the same forcar path
        // with semCusto set to true.
        event.getDispatcher().register(Commands.m_82127_("dmzdivino")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("troca")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        ctx.getSource().m_5982_(), b))
                                .executes(ctx -> trocar(ctx.getSource(), nome(ctx)))
                                .then(Commands.m_82127_("estado")
                                        .executes(ctx -> estado(ctx.getSource(), nome(ctx))))
                                .then(Commands.m_82127_("zerar")
                                        .executes(ctx -> zerar(ctx.getSource(), nome(ctx))))
                                .then(Commands.m_82129_("lado", IntegerArgumentType.integer(1, 2))
                                        .executes(ctx -> forcar(ctx.getSource(), nome(ctx),
                                                IntegerArgumentType.getInteger(ctx, "lado"), false))
                                        .then(Commands.m_82127_("semcusto")
                                                .executes(ctx -> forcar(ctx.getSource(), nome(ctx),
                                                        IntegerArgumentType.getInteger(ctx, "lado"), true))))))
                .then(Commands.m_82127_("resquicio")
                        .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        ctx.getSource().m_5982_(), b))
                                .executes(ctx -> resquicio(ctx.getSource(), nome(ctx))))));
    }

    private static String nome(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "jogador");
    }

    /**
     * Returns null when the lookup finds no player, after sending the sem_jogador error with the
     * name, so callers stop without a message of their own.
     */
    private static ServerPlayer jogador(CommandSourceStack src, String nome) {
        ServerPlayer p = src.m_81377_().m_6846_().m_11255_(nome);
        if (p == null) src.m_81352_(Component.m_237110_("patamar2.troca.cmd.sem_jogador", new Object[]{nome}));
        return p;
    }

    /**
     * An empty recusa means the action went through and gives result 1. Any other value is nested
     * as a translated component with the key patamar2.troca.recusa plus recusa, so abc becomes
     * patamar2.troca.recusa.abc, and the result is 0.
     */
    private static int responder(CommandSourceStack src, String nome, String recusa) {
        if (recusa.isEmpty()) {
            src.m_288197_(() -> Component.m_237110_("patamar2.troca.cmd.feito", new Object[]{nome}), true);
            return 1;
        }
        src.m_81352_(Component.m_237110_("patamar2.troca.cmd.recusado", new Object[]{nome,
                Component.m_237115_("patamar2.troca.recusa." + recusa)}));
        return 0;
    }

    private static int trocar(CommandSourceStack src, String nome) {
        ServerPlayer p = jogador(src, nome);
        // The origin passed to the service is the fixed label comando.
        return p == null ? 0 : responder(src, nome, Patamar2Portas.troca().trocar(p, "comando", op("troca", nome)));
    }

    private static int forcar(CommandSourceStack src, String nome, int lado, boolean semCusto) {
        ServerPlayer p = jogador(src, nome);
        return p == null ? 0 : responder(src, nome,
                Patamar2Portas.troca().forcarLado(p, lado, semCusto, op("troca", nome)));
    }

    private static int estado(CommandSourceStack src, String nome) {
        ServerPlayer p = jogador(src, nome);
        if (p == null) return 0;
        // The state is shown as raw JSON text prefixed by the player name, as a literal rather
        // than a translated message.
        String json = Patamar2Portas.troca().estadoJson(p);
        src.m_288197_(() -> Component.m_237113_(nome + ": " + json), false);
        return 1;
    }

    private static int zerar(CommandSourceStack src, String nome) {
        ServerPlayer p = jogador(src, nome);
        if (p == null) return 0;
        // Resetting the cooldown returns no refusal, so success is reported whenever the player
        // was found.
        TrocaServico.zerarRecarga(p);
        src.m_288197_(() -> Component.m_237110_("patamar2.troca.cmd.zerada", new Object[]{nome}), true);
        return 1;
    }

    private static int resquicio(CommandSourceStack src, String nome) {
        ServerPlayer p = jogador(src, nome);
        if (p == null) return 0;
        Resquicio r = Resquicio.de(p.m_20148_());
        long restanteMs = ResquicioServico.restanteMs(p.m_20148_());
        // A residue is shown only when the record exists and time remains. A missing record or a
        // restanteMs of zero or less gives sem_resquicio, still with result 1.
        if (r == null || restanteMs <= 0L) {
            src.m_288197_(() -> Component.m_237110_("patamar2.troca.cmd.sem_resquicio", new Object[]{nome}), false);
            return 1;
        }
        // Milliseconds become seconds with one decimal, and Locale.ROOT keeps the separator a dot,
        // so 12500 prints as 12.5.
        String seg = String.format(Locale.ROOT, "%.1f", restanteMs / 1000.0);
        src.m_288197_(() -> Component.m_237110_(
                r.limpo ? "patamar2.troca.cmd.resquicio_limpo" : "patamar2.troca.cmd.resquicio",
                new Object[]{nome, seg}), false);
        return 1;
    }

    /**
     * For action troca and name N, the tag reads staff:troca:N: followed by the current epoch
     * milliseconds, so calls made in different milliseconds get different tags.
     */
    private static String op(String acao, String nome) {
        return "staff:" + acao + ":" + nome + ":" + System.currentTimeMillis();
    }
}
