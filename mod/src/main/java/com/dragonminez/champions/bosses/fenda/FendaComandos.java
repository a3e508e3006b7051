/*
 * Registers the admfenda admin command tree when Forge fires its command-registration event. Each
 * subcommand reads its arguments, hands the work to FendaServico, ChampionsBossesApi or
 * RadarMarca, and echoes the outcome to the command source as a chat line. Executors return 1 on
 * success and 0 on refusal, so the command result matches what happened.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.api.bosses.ChampionsBossesApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Comandos de administração da Fenda. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FendaComandos {
    private FendaComandos() {}

    /**
     * Only offered as tab suggestions for the ir subcommand; the typed word is not checked against
     * this list here, so FendaServico.levar alone decides whether a place is valid.
     */
    private static final String[] LUGARES = {"anel", "dentro", "perto", "frente", "longe",
            "longe3k", "longe7k", "longe25k", "atras", "lado", "saida",
            "ancora0", "ancora1", "ancora2"};

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent e) {
        // The requires predicate sits on the root literal, so while BossesChave.ligada() is false
        // no admfenda subcommand is available at all.
        e.getDispatcher().register(Commands.m_82127_("admfenda")
                .requires(s -> s.m_6761_(2) && BossesChave.ligada())
                .then(Commands.m_82127_("status").executes(c -> {
                    // Global status lines are sent first and do not need a player, so a console
                    // source still gets them; the per-player line below is added only when the
                    // source entity is a ServerPlayer.
                    for (String l : FendaServico.statusTexto())
                        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
                    Entity ent = c.getSource().m_81373_();
                    if (ent instanceof ServerPlayer p) {
                        String l = FendaServico.statusDe(p);
                        c.getSource().m_288197_(() -> Component.m_237113_(l), false);
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("rota").executes(c -> {
                    // Passes null as the second argument to FendaServico.pedirRota.
                    boolean ok = FendaServico.pedirRota(c.getSource().m_81375_(), null);
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "[fenda] rota: " + (ok ? "saiu" : "recusada")), false);
                    return ok ? 1 : 0;
                }))
                .then(Commands.m_82127_("rastro")
                        .then(Commands.m_82129_("planeta", ResourceLocationArgument.m_106984_())
                        .then(Commands.m_82129_("minutos", DoubleArgumentType.doubleArg(0.1, 180))
                        .executes(c -> {
                            // The deadline is absolute wall-clock milliseconds: for 2.5 minutes
                            // the current time plus 150000 is sent. The argument type already
                            // limits input to 0.1 to 180 minutes.
                            long ate = System.currentTimeMillis()
                                    + (long) (DoubleArgumentType.getDouble(c, "minutos") * 60_000);
                            boolean ok = ChampionsBossesApi.rastroPlaneta(
                                    ResourceLocationArgument.m_107011_(c, "planeta").toString(), ate);
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "[fenda] marca do Rastro: " + (ok ? "ligada" : "recusada")), false);
                            return ok ? 1 : 0;
                        }))))
                .then(Commands.m_82127_("marca")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                        .then(Commands.m_82129_("minutos", DoubleArgumentType.doubleArg(0, 600))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            String id = StringArgumentType.getString(c, "id");
                            double minutos = DoubleArgumentType.getDouble(c, "minutos");
                            // The argument range is 0 to 600, so zero is the only value that
                            // reaches the removal branch; any positive value shows the mark for
                            // that many minutes, such as 1.5 becoming 90000 ms.
                            if (minutos <= 0) {
                                RadarMarca.tirar(p, id);
                            } else {
                                // 300 blocos à frente, na direção do olhar do jogador.
                                Vec3 a = p.m_20182_()
                                        .m_82549_(p.m_20154_().m_82490_(300));
                                // The target point is computed once from position plus view
                                // direction, so the mark stays fixed if the player later moves or
                                // turns.
                                RadarMarca.mostrar(p, id, "Marca " + id, 0xFFB347,
                                        p.m_9236_().m_46472_().m_135782_().toString(),
                                        a.f_82479_, a.f_82480_, a.f_82481_,
                                        (long) (minutos * 60_000));
                            }
                            c.getSource().m_288197_(() -> Component.m_237113_("[fenda] marca " + id + ": "
                                    + (minutos <= 0 ? "tirada" : "300 blocos à frente, " + minutos + " min")), false);
                            return 1;
                        }))))
                .then(Commands.m_82127_("ir")
                        .then(Commands.m_82129_("lugar", StringArgumentType.word())
                        .suggests((c, sugest) ->
                                SharedSuggestionProvider.m_82967_(LUGARES, sugest))
                        .executes(c -> {
                            CommandSourceStack s = c.getSource();
                            ServerPlayer p = s.m_81375_();
                            String r = FendaServico.levar(p, StringArgumentType.getString(c, "lugar"));
                            // A null result covers both no open rift and an unknown place name; it
                            // is reported as an error and the command returns 0.
                            if (r == null) {
                                s.m_81352_(Component.m_237113_("[fenda] sem fenda aberta ou lugar desconhecido"));
                                return 0;
                            }
                            s.m_288197_(() -> Component.m_237113_("[fenda] " + r), false);
                            return 1;
                        }))));
    }
}
