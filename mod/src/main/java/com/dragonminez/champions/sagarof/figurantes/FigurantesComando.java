/*
 * Registers the /dmzfigurante command tree for sources with permission level 2, with four
 * subcommands: lista, criar, clipe and limpar. Each subcommand goes to a handler that checks its
 * arguments, calls ChampionsFigurantesApi, and replies with translated messages whose keys start
 * with K. Suggestions strip the "rof_fig_" prefix from ids, and everything up to the first dot
 * from clip paths. Each handler returns the number of figurantes listed, created, retargeted or
 * removed, and that becomes the command result, 0 on failure.
 */
package com.dragonminez.champions.sagarof.figurantes;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /dmzfigurante — lista as fichas, cria figurantes com clipe e duração em segundos, troca o
 * clipe de figurantes existentes e limpa os do mundo. Exige OP nível 2.
 *
 * <p>Toda mensagem passa por traduções {@code dmz_saga_rof_figurantes.comando.*}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FigurantesComando {

    /**
     * Each message key is this prefix plus a suffix such as "criado" or "sem_id".
     */
    private static final String K = "dmz_saga_rof_figurantes.comando.";

    private FigurantesComando() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent evento) {
        // The bare criar form passes an empty clip and 0 seconds, and the API turns 0 into
        // segundosPadrao. The typed segundos must be at least 1. Bare limpar passes -1, which
        // means the whole world, and a typed radius must lie between 1 and 512.
        evento.getDispatcher().register(Commands.m_82127_("dmzfigurante")
                .requires(fonte -> fonte.m_6761_(2))
                .then(Commands.m_82127_("lista")
                        .executes(ctx -> lista(ctx)))
                .then(Commands.m_82127_("criar")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((ctx, sb) -> SharedSuggestionProvider.m_82981_(
                                        ChampionsFigurantesApi.ids().stream()
                                                .map(i -> i.substring("rof_fig_".length())), sb))
                                .executes(ctx -> criar(ctx, "", 0))
                                .then(Commands.m_82129_("clipe", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider.m_82981_(
                                                curtos(StringArgumentType.getString(ctx, "id")), sb))
                                        .executes(ctx -> criar(ctx,
                                                StringArgumentType.getString(ctx, "clipe"), 0))
                                        .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(1))
                                                .executes(ctx -> criar(ctx,
                                                        StringArgumentType.getString(ctx, "clipe"),
                                                        IntegerArgumentType.getInteger(ctx, "segundos")))))))
                .then(Commands.m_82127_("clipe")
                        .then(Commands.m_82129_("quem", EntityArgument.m_91460_())
                                .then(Commands.m_82129_("clipe", StringArgumentType.word())
                                        .executes(FigurantesComando::clipe))))
                .then(Commands.m_82127_("limpar")
                        .executes(ctx -> limpar(ctx, -1))
                        .then(Commands.m_82129_("raio", DoubleArgumentType.doubleArg(1, 512))
                                .executes(ctx -> limpar(ctx, DoubleArgumentType.getDouble(ctx, "raio"))))));
    }

    /** Caminhos curtos de uma ficha (o que se digita no comando). */
    private static Stream<String> curtos(String id) {
        // Drops everything up to and including the first dot: "x.andar" becomes "andar". A path
        // with no dot stays whole, because indexOf gives -1 and the substring then starts at 0.
        return ChampionsFigurantesApi.clipes(id).stream()
                .map(c -> c.substring(c.indexOf('.') + 1));
    }

    /**
     * Sends one line per ficha with its short clip names, without broadcasting to other operators,
     * and returns the number of fichas.
     */
    private static int lista(CommandContext<CommandSourceStack> ctx) {
        for (var ficha : RofFigurantes.fichas()) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(K + "linha",
                    ficha.id(), String.join(", ", curtos(ficha.id()).toList())), false);
        }
        return RofFigurantes.fichas().size();
    }

    private static int criar(CommandContext<CommandSourceStack> ctx, String clipeCurto, int segundos) {
        var fonte = ctx.getSource();
        String id = StringArgumentType.getString(ctx, "id");
        var ficha = RofFigurantes.ficha(id);
        if (ficha == null) {
            fonte.m_81352_(Component.m_237110_(K + "sem_id", id));
            return 0;
        }
        // The clip is checked here as well as in the API, so that the error can list the ficha's
        // valid short names. In the bare form the empty clip passes only if ficha.clipe("") finds
        // a path.
        if (ficha.clipe(clipeCurto) == null) {
            fonte.m_81352_(Component.m_237110_(K + "sem_clipe", clipeCurto,
                    String.join(", ", curtos(id).toList())));
            return 0;
        }
        // Spawns at the source's position, using the second component of the m_81376_ vector as
        // the yaw.
        var fig = ChampionsFigurantesApi.criar(fonte.m_81372_(), id, fonte.m_81371_(),
                fonte.m_81376_().f_82471_, clipeCurto, segundos);
        // Every null from the API gets the "cheio" message with the configured maximoPorMundo.
        if (fig == null) {
            fonte.m_81352_(Component.m_237110_(K + "cheio",
                    com.dragonminez.champions.sagarof.figurantes.FigurantesConfig.atual().maximoPorMundo()));
            return 0;
        }
        // Converts the stored ticks back to seconds. A request of 0 uses the default of 60 s,
        // which is 1200 ticks and shows 60. A request of 5000 is capped at 1800 by default.
        fonte.m_288197_(() -> Component.m_237110_(K + "criado",
                fig.m_5446_(), fig.vida() / 20), true);
        return 1;
    }

    /**
     * Entities that are not figurantes, or whose ficha lacks the clip, are skipped. If none play
     * it, the handler reports an error and returns 0.
     */
    private static int clipe(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String clipeCurto = StringArgumentType.getString(ctx, "clipe");
        int tocados = 0;
        for (Entity e : EntityArgument.m_91461_(ctx, "quem")) {
            if (e instanceof FiguranteEntity fig && fig.tocar(clipeCurto)) tocados++;
        }
        if (tocados == 0) {
            ctx.getSource().m_81352_(Component.m_237110_(K + "ninguem", clipeCurto));
            return 0;
        }
        // Copied into a final local because the lambda below cannot capture tocados, which is
        // reassigned.
        final int qtd = tocados;
        ctx.getSource().m_288197_(() -> Component.m_237110_(K + "tocando", qtd, clipeCurto), true);
        return tocados;
    }

    /**
     * A negative r passes no position, so the whole world is cleared; otherwise only figurantes
     * within r of the source are removed.
     */
    private static int limpar(CommandContext<CommandSourceStack> ctx, double r) {
        var fonte = ctx.getSource();
        int qtd = ChampionsFigurantesApi.limpar(fonte.m_81372_(),
                r < 0 ? null : fonte.m_81371_(), r);
        fonte.m_288197_(() -> Component.m_237110_(K + "limpos", qtd), true);
        return qtd;
    }
}
