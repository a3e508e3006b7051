/*
 * Registers a development-only operator command that takes a free-form line "<player> <action>
 * [args]" and drives the soul combat backend for one online player. executar resolves the player,
 * passes the split line to acao, and reports failures. acao changes state through AlmasCombate,
 * ChampionsExactHealthService or the combat config, and every branch then returns
 * AlmasCombate.resumo for that player. Sheet actions first make an AlmaFonteFicha the active
 * combat source through ficha().
 */
package com.dragonminez.champions.almas.servidor.combate;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.almas.comum.AlmaCombateConfig;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Comando de op próprio do backend de Almas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AlmasDevCommand {
    private AlmasDevCommand() {
    }

    @SubscribeEvent
    public static void registrar(RegisterCommandsEvent event) {
        // The root literal requires permission level 2, and the almasdev branch exists only when
        // ChampionsBuildInfo reports a development build. The greedy string keeps the rest of the
        // line, spaces included, for executar to split.
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                        .requires(origem -> origem.m_6761_(2))
                .then(Commands.m_82127_("almasdev")
                .requires(origem -> ChampionsBuildInfo.isDevelopment())
                .then(Commands.m_82129_("linha", StringArgumentType.greedyString())
                        .executes(ctx -> executar(ctx.getSource(),
                                StringArgumentType.getString(ctx, "linha"))))));
    }

    /**
     * Returns 1 on success and 0 on failure. Missing arguments raise
     * ArrayIndexOutOfBoundsException and bad numbers raise NumberFormatException inside acao; both
     * are caught here and become an error message.
     */
    private static int executar(CommandSourceStack src, String linha) {
        String[] partes = linha.trim().split("\\s+");
        // The first token is looked up as an online player name. An unknown name gets the same
        // usage message as a line with no action.
        ServerPlayer jogador = partes.length == 0 ? null : src.m_81377_().m_6846_()
                .m_11255_(partes[0]);
        if (jogador == null || partes.length < 2) {
            src.m_81352_(Component.m_237113_("almasdev: <jogador> <acao>"));
            return 0;
        }
        String resultado;
        try {
            resultado = acao(src, jogador, partes);
        } catch (RuntimeException falha) {
            src.m_81352_(Component.m_237113_("almasdev: " + falha));
            return 0;
        }
        LogUtils.getLogger().info("[almas-dev] {} -> {}", linha, resultado);
        src.m_288197_(() -> Component.m_237113_(resultado), false);
        return 1;
    }

    /**
     * Reuses the active source when it is already an AlmaFonteFicha, so earlier grants stay in
     * place. Otherwise it installs a fresh one and replaces whatever source was active.
     */
    private static AlmaFonteFicha ficha() {
        if (AlmasCombate.fonte() instanceof AlmaFonteFicha atual) {
            return atual;
        }
        AlmaFonteFicha nova = new AlmaFonteFicha();
        AlmasCombate.usarFonte(nova);
        return nova;
    }

    private static String acao(CommandSourceStack src, ServerPlayer jogador, String[] partes) {
        switch (partes[1].toLowerCase(Locale.ROOT)) {
            case "ficha" -> {
                // A bare id gets the championscore namespace, so "goku" becomes
                // "championscore:goku" while "x:y" is kept as it is. The next three tokens must
                // parse as integers.
                String def = partes[2].contains(":") ? partes[2] : "championscore:" + partes[2];
                ficha().dar(jogador.m_20148_(), def, Integer.parseInt(partes[3]),
                        Integer.parseInt(partes[4]), Integer.parseInt(partes[5]));
                AlmasCombate.refrescar(jogador);
            }
            case "sem" -> {
                ficha().tirar(jogador.m_20148_());
                AlmasCombate.refrescar(jogador);
            }
            case "eco" -> {
                String def = partes[2].contains(":") ? partes[2] : "championscore:" + partes[2];
                // An argument of "-" passes null instead of a definition.
                ficha().eco(jogador.m_20148_(),
                        "-".equals(partes[2]) ? null : def, 3, 3);
            }
            case "alvovida" -> {
                // Scans mobs in the player's box grown by 32 in every direction and changes only
                // those under exact health management. The argument is a fraction of the maximum:
                // a maximum of 1000 with "0.25" gives 250, and "0" is raised to 1.
                for (Mob mob : jogador.m_9236_().m_45976_(Mob.class,
                        jogador.m_20191_().m_82400_(32.0))) {
                    if (ChampionsExactHealthService.isManaged(mob)) {
                        ChampionsExactHealthService.setCurrent(mob, ChampionsExactHealthService
                                .maximum(mob).multiply(new BigDecimal(partes[2])).max(BigDecimal.ONE));
                    }
                }
            }
            case "carga" -> AlmasCombate.definirCarga(jogador, Float.parseFloat(partes[2]));
            case "vida" -> {
                BigDecimal valor = ChampionsExactHealthService.maximum(jogador)
                        .multiply(new BigDecimal(partes[2]));
                if (ChampionsExactHealthService.isManaged(jogador)) {
                    ChampionsExactHealthService.setCurrent(jogador, valor.max(BigDecimal.ONE));
                } else {
                    // A player outside exact management gets the plain float health instead, with
                    // the same floor of 1.
                    jogador.m_21153_(Math.max(1f, valor.floatValue()));
                }
            }
            case "pvp" -> {
                AlmaCombateConfig config = AlmasCombateConfig.get();
                // Any value other than "on" (case-insensitive) turns PvP off. The changed config
                // is then handed back through usar.
                config.pvpLigado = "on".equalsIgnoreCase(partes[2]);
                AlmasCombateConfig.usar(config);
            }
            case "zerar" -> {
                if (AlmasCombate.fonte() instanceof AlmaFonteFicha atual) {
                    atual.zerarRecargas();
                }
                AlmasCombate.refrescar(jogador);
            }
            case "esquiva" -> {
                // If the argument is not an online player's name, the target is the nearest mob in
                // a box grown by 24 around the player.
                ServerPlayer outro = src.m_81377_().m_6846_().m_11255_(partes[2]);
                LivingEntity alvo = outro != null ? outro : jogador.m_9236_().m_45963_(Mob.class,
                        TargetingConditions.m_148353_().m_148355_(), jogador,
                        jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                        jogador.m_20191_().m_82400_(24.0));
                AlmasCombate.esquivaPerfeita(jogador, alvo);
            }
            case "suspiro" -> AlmasCombate.suspiroAgora(jogador);
            case "blindar" -> {
                for (Mob mob : jogador.m_9236_().m_45976_(Mob.class,
                        jogador.m_20191_().m_82400_(32.0))) {
                    if (!ChampionsExactHealthService.isManaged(mob)) {
                        continue;
                    }
                    // Each managed mob in the 32-block range gets the given maximum and is then
                    // fully healed.
                    ChampionsExactHealthService.setMaximum(mob, new BigDecimal(partes[2]));
                    ChampionsExactHealthService.fullHeal(mob);
                }
            }
            case "aviso" -> NetworkHandler.sendToPlayer(new AlmaAvisoS2C(3,
                    "championscore:goku_ssj", 0), jogador);
            case "core" -> {
                AlmasCombate.usarFonte(null);
                AlmasCombateConfig.recarregar();
            }
            // Changes nothing and only reads back the summary below.
            case "estado" -> {
            }
            // An unknown action throws, and executar reports that as a failure.
            default -> throw new IllegalArgumentException("acao " + partes[1]);
        }
        return AlmasCombate.resumo(jogador);
    }
}
