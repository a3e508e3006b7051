/*
 * Registers a development-only command that applies one Furia action to the caller or a named
 * player and then prints that player's Furia meter state. registrar builds the command tree, and
 * both executing branches call executar. executar resolves the player, sends the lowercased action
 * to FuriaService or to the local Ki helpers, and then reports the state it reads after the
 * action. cheio and meio rewrite the player's Ki, writing the exact BigDecimal value first when
 * the player is on the exact tier and the float value after it.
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

/**
 * /dmzchampions furiadev cheio|meio|zerar|romper|acabar [jogador] — dev tool
 * (op 2 + build dev gate) that drives the unified Furia meters so they can be
 * verified server-side.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FuriaDevCommand {
    private FuriaDevCommand() {}

    /**
     * Both executing branches go to executar; the action-only branch passes null for the player
     * name, which executar takes as targeting the source's own player.
     */
    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // /dmzchampions requires op level 2; the 'furiadev' child additionally
        // requires a development build.
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("furiadev")
                        .requires(s -> ChampionsBuildInfo.isDevelopment())
                        .then(Commands.m_82129_("acao", StringArgumentType.word())
                                .executes(c -> executar(c.getSource(), StringArgumentType.getString(c, "acao"), null))
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> executar(c.getSource(), StringArgumentType.getString(c, "acao"),
                                                StringArgumentType.getString(c, "jogador"))))))
        );
    }

    private static int executar(CommandSourceStack src, String acao, String nome) {
        ServerPlayer p = nome == null ? src.m_230896_()
                : src.m_81377_().m_6846_().m_11255_(nome);
        // With no player, an error is reported and 0 is returned before any action runs, so no
        // meter changes.
        if (p == null) {
            src.m_81352_(Component.m_237113_("furiadev: no player"));
            return 0;
        }
        String r;
        // Locale.ROOT keeps case folding independent of the server locale, so CHEIO and cheio both
        // match.
        switch (acao.toLowerCase(Locale.ROOT)) {
            case "cheio"   -> r = cheio(p);
            case "romper"  -> r = "romper " + FuriaService.romperAgora(p);
            case "zerar"   -> { FuriaService.zerar(p); r = "zerado"; }
            case "acabar"  -> { FuriaService.acabar(p); r = "acabou"; }
            case "meio"    -> r = meio(p);
            // An unrecognized action changes nothing but still reaches the status line and returns
            // 1, so the command can also serve as a plain state query.
            default        -> r = "";
        }
        // Every value is read after the action ran, so the line shows the action's effect.
        String estado = String.format(Locale.ROOT,
                "furiadev %s %s: fase %s prog %.2f restante %d recarga %d emFuria %s %s",
                acao, p.m_36316_().getName(),
                FuriaService.fase(p), FuriaService.progresso(p), FuriaService.restante(p),
                FuriaService.recarga(p), FuriaRitmo.emFuria(p), r);
        src.m_288197_(() -> Component.m_237113_(estado), false);
        return 1;
    }

    /** Sets Ki to 40% of max, also on the exact resource when on exact tier. */
    private static String meio(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return "no stats";
        try {
            if (ChampionsExactHealthService.isExact(p) && d.getMaxEnergyExact() != null) {
                // The exact value is truncated to a whole number: a max of 999 gives 999 × 0.4 =
                // 399.6, stored as 399.
                d.getResources().setCurrentEnergyExact(
                        d.getMaxEnergyExact()
                                .multiply(BigDecimal.valueOf(0.40))
                                .setScale(0, RoundingMode.DOWN));
            }
            // The float Ki is written on every tier; a max of 1000 gives 400.
            d.getResources().setCurrentEnergy((float) (d.getMaxEnergy() * 0.40));
        } catch (RuntimeException e) {
            // A runtime failure comes back as text in the status line instead of failing the
            // command; if the exact write threw, the float write is skipped.
            return "ki: " + e;
        }
        // The report shows the float Ki and max, not the exact values.
        return "ki " + d.getResources().getCurrentEnergy() + "/" + d.getMaxEnergy();
    }

    /** Fills Ki to max, also on the exact resource when on exact tier. */
    private static String cheio(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return "no stats";
        try {
            if (ChampionsExactHealthService.isExact(p) && d.getMaxEnergyExact() != null) {
                d.getResources().setCurrentEnergyExact(d.getMaxEnergyExact());
            }
            // As in meio, the float Ki is set on every tier after the optional exact write.
            d.getResources().setCurrentEnergy(d.getMaxEnergy());
        } catch (RuntimeException e) {
            return "ki: " + e;
        }
        return "ki " + d.getResources().getCurrentEnergy() + "/" + d.getMaxEnergy();
    }
}
