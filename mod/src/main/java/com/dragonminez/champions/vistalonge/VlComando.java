/*
 * Registers the /vistalonge command tree on the Forge event bus and turns each subcommand into a
 * call on VistaLonge, VlServico, VlConfig or VlCache. Handlers that take coordinates read them as
 * Brigadier arguments and use the dimension of the command source, so a region is always created
 * where the operator stands. Optional trailing arguments work by adding a second executes on a
 * deeper node, so the short form passes a fixed default. Every handler sends its result string
 * through ok, which treats an empty or "ok"-prefixed text as success and any other text as an
 * error.
 */
package com.dragonminez.champions.vistalonge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comandos /vistalonge (OP2): status, testar, criar, raio, auto, alcance, publico, jogador,
 * prioridade, ligar, desligar, remover, reassar, cena, recarregar, limpar, bench.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VlComando {

    private VlComando() {
    }

    /**
     * Runs on each RegisterCommandsEvent, so the whole tree, including the BENCH check, is rebuilt
     * every time the dispatcher is refilled.
     */
    @SubscribeEvent
    public static void comandosVistaLonge(RegisterCommandsEvent evento) {
        registrar(evento.getDispatcher());
    }

    /** Responde no chat (vermelho se a mensagem não começar com "ok") e registra no log. */
    static int ok(CommandContext<CommandSourceStack> ctx, String msg) {
        // Only a non-empty message that does not start with "ok" counts as an error. Because
        // VistaLonge calls return an empty string on success, success needs no extra text from
        // them.
        boolean ruim = msg != null && !msg.isEmpty() && !msg.startsWith("ok");
        // Null or empty becomes the literal "ok". For example, a successful VistaLonge.desligar
        // that returns "" is shown as "[VistaLonge] ok" in gold.
        String texto = msg == null || msg.isEmpty() ? "ok" : msg;
        // The message is sent back to the command source with the "[VistaLonge] " prefix, in red
        // for errors and gold otherwise.
        ctx.getSource().m_288197_(() -> Component.m_237113_("[VistaLonge] " + texto)
                .m_130940_(ruim ? ChatFormatting.RED : ChatFormatting.GOLD), false);
        VlServico.LOG.info("[VistaLonge] /vistalonge: {}", texto);
        // Brigadier result: 1 for success and 0 for an error, so command blocks and chained
        // commands see a failed request as a failure.
        return ruim ? 0 : 1;
    }

    /**
     * Gives the text form of the dimension key of the source's level. It is the dimension passed
     * to VlRegiao and VistaLonge.detectar.
     */
    static String dim(CommandContext<CommandSourceStack> ctx) {
        return ctx.getSource().m_81372_().m_46472_().m_135782_().toString();
    }

    /**
     * Every subcommand that names a vista uses the argument name "id". With
     * StringArgumentType.string(), ids with spaces must be quoted.
     */
    static String id(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "id");
    }

    // criar, raio e auto usam folga 1 quando o argumento não vem
    static void registrar(CommandDispatcher<CommandSourceStack> disp) {
        // The root node is limited to sources with permission level 2, and every child inherits
        // that limit.
        LiteralArgumentBuilder<CommandSourceStack> raiz = Commands.m_82127_("vistalonge")
                .requires(f -> f.m_6761_(2));

        // The status replies are prefixed with "ok ", so they always count as success. The empty
        // id asks for the general status.
        raiz.then(Commands.m_82127_("status")
                .executes(ctx -> ok(ctx, "ok " + VlServico.status(ctx.getSource().m_81377_(), "")))
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .executes(ctx -> ok(ctx, "ok " + VlServico.status(ctx.getSource().m_81377_(), id(ctx))))));

        // testar takes block corners and an optional duration. Without it, 0 seconds is passed,
        // which ligar takes as no deadline.
        raiz.then(Commands.m_82127_("testar")
                .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                .executes(ctx -> testar(ctx, 0))
                                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(1, 86400))
                                                        .executes(ctx -> testar(ctx, IntegerArgumentType.getInteger(ctx, "segundos")))))))));

        // If the folga argument is left out, a margin of 1 is used. The folga range 0..16 is the
        // same here and in raio and auto.
        raiz.then(Commands.m_82127_("criar")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("x1", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z1", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("x2", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("z2", IntegerArgumentType.integer())
                                                        .executes(ctx -> criar(ctx, 1))
                                                        .then(Commands.m_82129_("folga", IntegerArgumentType.integer(0, 16))
                                                                .executes(ctx -> criar(ctx, IntegerArgumentType.getInteger(ctx, "folga"))))))))));

        // The radius is given in blocks, from 16 to 2048, around a decimal centre point.
        raiz.then(Commands.m_82127_("raio")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("raioBlocos", IntegerArgumentType.integer(16, 2048))
                                                .executes(ctx -> raio(ctx, 1))
                                                .then(Commands.m_82129_("folga", IntegerArgumentType.integer(0, 16))
                                                        .executes(ctx -> raio(ctx, IntegerArgumentType.getInteger(ctx, "folga")))))))));

        // If the arguments are left out, auto searches up to 1024 blocks with margin 1.
        // raioMaxBlocos cannot go below 64.
        raiz.then(Commands.m_82127_("auto")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                        .executes(ctx -> auto(ctx, 1024, 1))
                                        .then(Commands.m_82129_("raioMaxBlocos", IntegerArgumentType.integer(64, 2048))
                                                .executes(ctx -> auto(ctx, IntegerArgumentType.getInteger(ctx, "raioMaxBlocos"), 1))
                                                .then(Commands.m_82129_("folga", IntegerArgumentType.integer(0, 16))
                                                        .executes(ctx -> auto(ctx, IntegerArgumentType.getInteger(ctx, "raioMaxBlocos"),
                                                                IntegerArgumentType.getInteger(ctx, "folga")))))))));

        // The chunk range stops at VlCalc.RAIO_TETO (48), the largest radius VlCalc allows.
        raiz.then(Commands.m_82127_("alcance")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("chunks", IntegerArgumentType.integer(0, VlCalc.RAIO_TETO))
                                .executes(ctx -> ok(ctx, VistaLonge.alcance(id(ctx), IntegerArgumentType.getInteger(ctx, "chunks")))))));

        // Four audience modes. perto with no margem passes -1. tag uses StringArgumentType.word(),
        // so the tag must be a single unquoted word.
        raiz.then(Commands.m_82127_("publico")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82127_("perto")
                                .executes(ctx -> ok(ctx, VistaLonge.publicoPerto(id(ctx), -1)))
                                .then(Commands.m_82129_("margem", IntegerArgumentType.integer(0, 64))
                                        .executes(ctx -> ok(ctx, VistaLonge.publicoPerto(id(ctx), IntegerArgumentType.getInteger(ctx, "margem"))))))
                        .then(Commands.m_82127_("lista")
                                .executes(ctx -> ok(ctx, VistaLonge.publicoLista(id(ctx)))))
                        .then(Commands.m_82127_("todos")
                                .executes(ctx -> ok(ctx, VistaLonge.publicoTodos(id(ctx)))))
                        .then(Commands.m_82127_("tag")
                                .then(Commands.m_82129_("tag", StringArgumentType.word())
                                        .executes(ctx -> ok(ctx, VistaLonge.publicoTag(id(ctx), StringArgumentType.getString(ctx, "tag"))))))));

        // add and tirar share the jogadores handler and differ only in the boolean flag.
        raiz.then(Commands.m_82127_("jogador")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                        .executes(ctx -> jogadores(ctx, true))))
                        .then(Commands.m_82127_("tirar")
                                .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                                        .executes(ctx -> jogadores(ctx, false))))));

        // The range -1000..1000 is the same as the clamp in VlCalc.ordem, so no value typed here
        // gets flattened there.
        raiz.then(Commands.m_82127_("prioridade")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(-1000, 1000))
                                .executes(ctx -> ok(ctx, VistaLonge.prioridade(id(ctx), IntegerArgumentType.getInteger(ctx, "n")))))));

        // ligar sem segundos liga sem prazo
        raiz.then(Commands.m_82127_("ligar")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .executes(ctx -> ok(ctx, VistaLonge.ligar(id(ctx), 0L, true)))
                        .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(1, 86400))
                                .executes(ctx -> ok(ctx, VistaLonge.ligar(id(ctx),
                                        IntegerArgumentType.getInteger(ctx, "segundos") * 1000L, true))))));
        // desligar, remover and reassar each take only an id and send VistaLonge's result straight
        // to ok.
        raiz.then(Commands.m_82127_("desligar")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .executes(ctx -> ok(ctx, VistaLonge.desligar(id(ctx))))));
        // remover follows the same pattern as desligar: an empty return is shown as "ok", any
        // other text as an error.
        raiz.then(Commands.m_82127_("remover")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .executes(ctx -> ok(ctx, VistaLonge.remover(id(ctx))))));

        // reassar also passes its VistaLonge result through ok without changing it.
        raiz.then(Commands.m_82127_("reassar")
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .executes(ctx -> ok(ctx, VistaLonge.reassar(id(ctx))))));

        // cena: raio até 512 blocos, por até uma hora
        raiz.then(Commands.m_82127_("cena")
                .then(Commands.m_82129_("alvos", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("raioBlocos", IntegerArgumentType.integer(16, 512))
                                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(1, 3600))
                                                        .executes(VlComando::cena)))))));

        // recarregar: relê a config e as vistas fixas
        raiz.then(Commands.m_82127_("recarregar")
                .executes(ctx -> {
                    // carregar returns null on success, or an error text that is put into the
                    // reply.
                    var erro = VlConfig.carregar();
                    // Fixed vistas are reloaded after the config, even when carregar reported an
                    // error.
                    VistaLonge.carregarFixas();
                    return ok(ctx, erro == null
                            ? "ok config relida (" + VlConfig.get().fixas.size() + " fixas)"
                            : "config com erro, rodando com os padr\u00f5es: " + erro);
                }));

        // limpar: esvazia o cache
        raiz.then(Commands.m_82127_("limpar")
                .executes(ctx -> {
                    // Clears VlCache. No vista state is reset here.
                    VlCache.limpar();
                    return ok(ctx, "ok cache vazio");
                }));

        // BENCH is read only while the tree is being built, so the bench branch exists only if the
        // flag was true at that moment.
        if (VlServico.BENCH) raiz.then(Commands.m_82127_("bench")
                .then(Commands.m_82127_("rede")
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 500))
                                .executes(ctx -> ok(ctx, "ok " + VlServico.benchRede(IntegerArgumentType.getInteger(ctx, "n"))))))
                .then(Commands.m_82127_("jogadores")
                        .then(Commands.m_82129_("id", StringArgumentType.string())
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 300))
                                        .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(5, 600))
                                                .executes(ctx -> ok(ctx, "ok " + VlServico.benchJogadores(
                                                        ctx.getSource().m_81377_(), id(ctx),
                                                        IntegerArgumentType.getInteger(ctx, "n"),
                                                        IntegerArgumentType.getInteger(ctx, "segundos"))))))))
                .then(Commands.m_82127_("lag")
                        .then(Commands.m_82129_("ms", IntegerArgumentType.integer(0, 200))
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(1, 300))
                                        .executes(ctx -> ok(ctx, "ok " + VlServico.benchLag(
                                                IntegerArgumentType.getInteger(ctx, "ms"),
                                                IntegerArgumentType.getInteger(ctx, "segundos"))))))));

        // Registration happens once, after all the branches are attached to raiz. A branch added
        // to raiz later would not be part of the registered command.
        disp.register(raiz);
    }

    /**
     * Quick test: replaces the fixed vista id "teste" with the given rectangle (margin 1), then
     * makes it public for nearby players, sets priority 10 and turns it on.
     */
    static int testar(CommandContext<CommandSourceStack> ctx, int segundos) {
        String dim = dim(ctx);
        VlRegiao r = VlRegiao.deBlocos(dim,
                IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2"), 1);
        // definir returns an empty string on success. Any other text stops the sequence before the
        // vista is turned on.
        String erro = VistaLonge.definir("teste", r, "comando");
        if (!erro.isEmpty()) return ok(ctx, erro);
        // The results of publicoPerto and prioridade are not checked. Only the result of ligar
        // decides the reply.
        VistaLonge.publicoPerto("teste", -1);
        VistaLonge.prioridade("teste", 10);
        // 0 seconds gives 0 ms. The largest value, 86400 s, gives 86,400,000 ms, and the long
        // multiply keeps it from overflowing.
        String liga = VistaLonge.ligar("teste", segundos * 1000L, true);
        return ok(ctx, liga.isEmpty() ? "ok vista \"teste\" ligada: " + VistaLonge.vista("teste").regiao().texto() : liga);
    }

    /**
     * n is the search radius in blocks. The reply only confirms that detection started and points
     * to status for the result.
     */
    static int auto(CommandContext<CommandSourceStack> ctx, int n, int folga) {
        String erro = VistaLonge.detectar(id(ctx), dim(ctx),
                DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "z"),
                n, folga, "comando");
        return ok(ctx, erro.isEmpty()
                ? "ok detectando a build em volta do ponto (at\u00e9 " + n + " blocos); veja /vistalonge status " + id(ctx)
                : erro);
    }

    /**
     * The two corners are block coordinates. VlRegiao.deBlocos gets them together with the chosen
     * margin.
     */
    static int criar(CommandContext<CommandSourceStack> ctx, int folga) {
        String dim = dim(ctx);
        VlRegiao r = VlRegiao.deBlocos(dim,
                IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2"), folga);
        return ok(ctx, VistaLonge.definir(id(ctx), r, "comando"));
    }

    /**
     * Builds the region from a centre and a radius in blocks, not from two corners.
     */
    static int raio(CommandContext<CommandSourceStack> ctx, int folga) {
        String dim = dim(ctx);
        VlRegiao r = VlRegiao.deRaio(dim,
                DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "z"),
                IntegerArgumentType.getInteger(ctx, "raioBlocos"), folga);
        return ok(ctx, VistaLonge.definir(id(ctx), r, "comando"));
    }

    /**
     * Fails with a CommandSyntaxException when the target selector cannot be resolved to players.
     */
    static int jogadores(CommandContext<CommandSourceStack> ctx, boolean adicionar)
            throws CommandSyntaxException {
        String ultimo = "";
        // responde com o último erro, ou "ok" se não houve nenhum
        for (ServerPlayer alvo : EntityArgument.m_91477_(ctx, "alvos")) {
            // Each target is added or removed on its own, by UUID.
            String e = VistaLonge.jogador(id(ctx), alvo.m_20148_(), adicionar);
            // A later error replaces an earlier one. With three targets where the first and third
            // fail, only the third error is shown, and if none fail, "" becomes "ok".
            if (!e.isEmpty()) ultimo = e;
        }
        return ok(ctx, ultimo);
    }

    /**
     * Starts a timed scene for each target player around the same point, radius and duration, and
     * counts how many scenes were started.
     */
    static int cena(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String dim = dim(ctx);
        double x = DoubleArgumentType.getDouble(ctx, "x");
        double z = DoubleArgumentType.getDouble(ctx, "z");
        int raio = IntegerArgumentType.getInteger(ctx, "raioBlocos");
        // At most 3600 s, which is 3,600,000 ms.
        long ms = IntegerArgumentType.getInteger(ctx, "segundos") * 1000L;
        int n = 0;
        for (ServerPlayer alvo : EntityArgument.m_91477_(ctx, "alvos")) {
            // n counts the targets whose cena call returned a non-empty string.
            if (!VistaLonge.cena(alvo, "comando", dim, x, z, raio, ms, 50).isEmpty()) n++;
        }
        // When n is 0 the reply does not start with "ok", so it is shown in red and the command
        // returns 0.
        return ok(ctx, n > 0 ? "ok cena para " + n + " jogador(es)" : "nenhuma cena (motor desligado?)");
    }

}
