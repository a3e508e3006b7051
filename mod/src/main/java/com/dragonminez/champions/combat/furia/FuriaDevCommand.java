/*
 * Registers the development-only "dmzchampions furiadev <acao> [jogador]" command for driving the
 * fury state by hand. executar resolves the target player and runs one action through FuriaService
 * or the local energy helpers. It then always prints a status line read back from FuriaService and
 * FuriaRitmo, so every action, even an unknown one, shows the resulting phase, progress, remaining
 * and cooldown values. The energy helpers write exact energy first when the player uses exact
 * values, then the float energy, and report the float reading.
 */
package com.dragonminez.champions.combat.furia;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FuriaDevCommand {
    private FuriaDevCommand() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("furiadev")
                        .requires(s -> ChampionsBuildInfo.isDevelopment())
                        .then(Commands.m_82129_("acao", StringArgumentType.word())
                                .executes(c -> executar(c.getSource(),
                                        StringArgumentType.getString(c, "acao"), null))
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> executar(c.getSource(),
                                                StringArgumentType.getString(c, "acao"),
                                                StringArgumentType.getString(c, "jogador"))))
                        )
                )
        );
    }

    /**
     * furiadev {acao} [jogador]
     */
    private static int executar(CommandSourceStack src, String acao, String nome) {
        // With no jogador argument, the source's own player from m_230896_ is the target; a named
        // player is looked up by that name instead.
        ServerPlayer p = nome == null ? src.m_230896_()
                : src.m_81377_().m_6846_().m_11255_(nome);
        if (p == null) {
            src.m_81352_(Component.m_237113_("furiadev: no player"));
            return 0;
        } else {
            String r;

            // Lowercasing with Locale.ROOT lets "CHEIO" or "Romper" match the same cases whatever
            // the server's default locale is.
            switch (acao.toLowerCase(Locale.ROOT)) {
                case "cheio":
                    r = cheio(p);
                    break;
                case "romper":
                    r = "romper " + FuriaService.romperAgora(p);
                    break;
                case "zerar":
                    FuriaService.zerar(p);
                    r = "zerado";
                    break;
                case "acabar":
                    FuriaService.acabar(p);
                    r = "acabou";
                    break;
                case "meio":
                    r = meio(p);
                    break;
                // An unknown action changes nothing and leaves r empty, yet the status is still
                // printed and the command returns 1.
                default:
                    r = "";
            }

            // Locale.ROOT keeps a dot as the decimal separator in the two-decimal progress value,
            // e.g. 0.75 rather than 0,75.
            String estado = String.format(Locale.ROOT,
                    "furiadev %s %s: fase %s prog %.2f restante %d recarga %d emFuria %s %s",
                    acao, p.m_36316_().getName(), FuriaService.fase(p),
                    FuriaService.progresso(p), FuriaService.restante(p), FuriaService.recarga(p),
                    FuriaRitmo.emFuria(p), r);
            src.m_288197_(() -> Component.m_237113_(estado), false);
            return 1;
        }
    }

    /**
     * Põe a energia em 40% do máximo.
     */
    private static String meio(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) {
            return "no stats";
        } else {
            try {
                // The exact value is written only when the player uses exact energy and has an
                // exact maximum. It is 40% truncated toward zero, e.g. a maximum of 1234567 gives
                // 493826.8, stored as 493826.
                if (ChampionsExactHealthService.isExact(p) && d.getMaxEnergyExact() != null) {
                    d.getResources().setCurrentEnergyExact(d.getMaxEnergyExact()
                            .multiply(BigDecimal.valueOf(0.4)).setScale(0, RoundingMode.DOWN));
                }

                // The float energy is set in every case, e.g. a maximum of 250 gives 100.0.
                d.getResources().setCurrentEnergy((float) (d.getMaxEnergy() * 0.4D));
            } catch (RuntimeException e) {
                return "ki: " + e;
            }

            return "ki " + d.getResources().getCurrentEnergy() + "/" + d.getMaxEnergy();
        }
    }

    /**
     * Enche a energia.
     */
    private static String cheio(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) {
            return "no stats";
        } else {
            try {
                // Same order as meio: exact energy is raised to the exact maximum first, then the
                // float energy to its maximum.
                if (ChampionsExactHealthService.isExact(p) && d.getMaxEnergyExact() != null) {
                    d.getResources().setCurrentEnergyExact(d.getMaxEnergyExact());
                }

                d.getResources().setCurrentEnergy(d.getMaxEnergy());
            } catch (RuntimeException e) {
                return "ki: " + e;
            }

            return "ki " + d.getResources().getCurrentEnergy() + "/" + d.getMaxEnergy();
        }
    }
}
