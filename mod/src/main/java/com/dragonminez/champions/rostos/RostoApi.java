/*
 * Lets server code and an operator command put a named facial expression on entities for some
 * ticks on one of four channels, or clear a channel. definir checks and normalises the request,
 * then hands a RostoRede.Pacote to RostoRede.enviar, and limpar sends an empty packet the same
 * way. The command tree registered in aoComandos reads targets and options and routes each target
 * through cmd or limparCmd into those two methods. canal turns the typed channel word into a
 * number.
 */
package com.dragonminez.champions.rostos;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RostoApi {

    /**
     * Channel numbers run 1 to 4; definir clamps any channel into this range, and canal maps names
     * and digits onto these values.
     */
    public static final int ESTADO = 1;
    public static final int COMBATE = 2;
    public static final int ULTIMATE = 3;
    public static final int CENA = 4;

    private RostoApi() {
    }

    /**
     * Shortcut for full intensity 1f.
     */
    public static void definir(Entity entidade, String expressao, int ticks, int canal) {
        definir(entidade, expressao, ticks, canal, 1f);
    }

    public static void definir(Entity entidade, String expressao, int ticks, int canal, float intensidade) {
        if (entidade == null || expressao == null) {
            return;
        }
        // Lowercases the id to match the catalogue's lowercase keys; a null entity or expression
        // returns early, and an id over 32 characters is dropped without any message.
        String id = expressao.toLowerCase(Locale.ROOT);
        if (id.length() > 32) {
            return;
        }
        RostoRede.enviar(entidade, new RostoRede.Pacote(entidade.m_19879_(), id,
                Math.max(0, Math.min(ticks, 12000)), Math.max(1, Math.min(4, canal)), intensidade));
    }

    /**
     * Sends an empty id with zero ticks and zero intensity; unlike definir the channel is not
     * clamped, so the -1 used by the bare limpar command reaches the packet unchanged.
     */
    public static void limpar(Entity entidade, int canal) {
        if (entidade == null) {
            return;
        }
        RostoRede.enviar(entidade, new RostoRede.Pacote(entidade.m_19879_(), "", 0, canal, 0f));
    }

    /**
     * Used only for tab suggestions; the expression argument accepts any word, so ids missing from
     * this list still go through definir.
     */
    static final String[] IDS = {
            "neutro", "foco", "concentra", "esforco", "raiva", "furia", "grito", "dor",
            "choque", "confiante", "alegre", "cansado", "ko", "medita", "tensa"
    };

    /**
     * Builds /dmzrosto <alvos> limpar [canal] and /dmzrosto <alvos> <expressao> [ticks [canal
     * [intensidade]]], gated by m_6761_(2). Left-out options default to 40 ticks, CENA and
     * intensity 1, and bare limpar uses channel -1. The argument types bound ticks to 0..12000 and
     * intensity to 0..1.25.
     */
    @SubscribeEvent
    public static void aoComandos(RegisterCommandsEvent ev) {
        ev.getDispatcher().register(Commands.m_82127_("dmzrosto")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("alvos", EntityArgument.m_91460_())
                        .then(Commands.m_82127_("limpar")
                                .executes(c -> limparCmd(c.getSource(), EntityArgument.m_91461_(c, "alvos"), -1))
                                .then(Commands.m_82129_("canal", StringArgumentType.word())
                                        .executes(c -> limparCmd(c.getSource(), EntityArgument.m_91461_(c, "alvos"),
                                                canal(StringArgumentType.getString(c, "canal"))))))
                        .then(Commands.m_82129_("expressao", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    for (String id : IDS) {
                                        b.suggest(id);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> cmd(c.getSource(),
                                        EntityArgument.m_91461_(c, "alvos"),
                                        StringArgumentType.getString(c, "expressao"), 40, CENA, 1f))
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 12000))
                                        .executes(c -> cmd(c.getSource(),
                                                EntityArgument.m_91461_(c, "alvos"),
                                                StringArgumentType.getString(c, "expressao"),
                                                IntegerArgumentType.getInteger(c, "ticks"),
                                                CENA, 1f))
                                        .then(Commands.m_82129_("canal", StringArgumentType.word())
                                                .executes(c -> cmd(c.getSource(),
                                                        EntityArgument.m_91461_(c, "alvos"),
                                                        StringArgumentType.getString(c, "expressao"),
                                                        IntegerArgumentType.getInteger(c, "ticks"),
                                                        canal(StringArgumentType.getString(c, "canal")), 1f))
                                                .then(Commands.m_82129_("intensidade",
                                                        FloatArgumentType.floatArg(0f, 1.25f))
                                                        .executes(c -> cmd(c.getSource(),
                                                                EntityArgument.m_91461_(c, "alvos"),
                                                                StringArgumentType.getString(c, "expressao"),
                                                                IntegerArgumentType.getInteger(c, "ticks"),
                                                                canal(StringArgumentType.getString(c, "canal")),
                                                                FloatArgumentType.getFloat(c, "intensidade")))))))));
    }

    static int canal(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "estado", "1" -> ESTADO;
            case "combate", "2" -> COMBATE;
            case "ultimate", "3" -> ULTIMATE;
            case "todos", "-1" -> -1;
            default -> CENA;
        };
    }

    private static int cmd(CommandSourceStack src, Collection<? extends Entity> alvos, String id, int ticks,
                           int canal, float k) {
        for (Entity e : alvos) {
            definir(e, id, ticks, canal, k);
        }
        src.m_288197_(() -> Component.m_237113_("[rostos] " + id + " (" + ticks + " ticks, canal " + canal
                + ") em " + alvos.size()), false);
        return alvos.size();
    }

    /**
     * Clears the channel on each target the same way and returns the target count, which is 0 for
     * an empty selection.
     */
    private static int limparCmd(CommandSourceStack src, Collection<? extends Entity> alvos, int canal) {
        for (Entity e : alvos) {
            limpar(e, canal);
        }
        src.m_288197_(() -> Component.m_237113_("[rostos] limpo (canal " + canal + ") em " + alvos.size()),
                false);
        return alvos.size();
    }
}
