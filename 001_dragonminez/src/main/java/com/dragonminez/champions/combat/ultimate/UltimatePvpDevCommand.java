/*
 * Registers a development-only diagnostic command tree for PVP Ultimate tests, with three branches
 * that each resolve players by name through jogador. The barras branch writes battle-meter points
 * and syncs them. The ult branch clears a technique's cooldown, picks a target and asks the
 * cinematic service to open the Ultimate. The estado branch prints one line with health and the
 * combat flags kept by the related services. Handlers return 1 when they act and 0 when they
 * refuse.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.combat.ChampionsBattleMeterService;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.fight.ameaca.AmeacaApi;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Comando de diagnóstico PVP da Ultimate, disponível apenas em builds de desenvolvimento. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimatePvpDevCommand {
    private UltimatePvpDevCommand() {}

    /**
     * Two source checks guard the tree: one on the root, with level 2, and
     * ChampionsBuildInfo.isDevelopment() on ultpvpdev, so the whole branch is hidden outside
     * development builds. barras without pontos uses 500, which is also the top of the accepted
     * 0–500 range. ult without tecnica uses "wolf_fang_ultimate".
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("ultpvpdev")
                        .requires(source -> ChampionsBuildInfo.isDevelopment())
                        .then(Commands.m_82127_("barras")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> barras(c.getSource(),
                                                StringArgumentType.getString(c, "jogador"),
                                                500))
                                        .then(Commands.m_82129_("pontos", IntegerArgumentType.integer(
                                                0, 500))
                                                .executes(c -> barras(c.getSource(),
                                                        StringArgumentType.getString(c, "jogador"),
                                                        IntegerArgumentType.getInteger(c, "pontos"))))))
                        .then(Commands.m_82127_("ult")
                                .then(Commands.m_82129_("atacante", StringArgumentType.word())
                                        .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                                .executes(c -> ult(c.getSource(),
                                                        StringArgumentType.getString(c, "atacante"),
                                                        StringArgumentType.getString(c, "alvo"),
                                                        "wolf_fang_ultimate"))
                                                .then(Commands.m_82129_("tecnica", StringArgumentType.word())
                                                        .executes(c -> ult(c.getSource(),
                                                                StringArgumentType.getString(c, "atacante"),
                                                                StringArgumentType.getString(c, "alvo"),
                                                                StringArgumentType.getString(c, "tecnica")))))))
                        .then(Commands.m_82127_("estado")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> estado(c.getSource(),
                                                StringArgumentType.getString(c, "jogador")))))));
    }

    /**
     * Looks the name up on the server's player list. Callers treat null as "not online": barras
     * and estado report an error, and ult refuses an unknown attacker.
     */
    private static ServerPlayer jogador(CommandSourceStack source, String nome) {
        return source.m_81377_().m_6846_().m_11255_(nome);
    }

    /**
     * Takes the points unchanged from the command argument, so the reply shows whatever bar count
     * ChampionsBattleMeterService derives from them.
     */
    private static int barras(CommandSourceStack source, String nome, int pontos) {
        ServerPlayer player = jogador(source, nome);
        if (player == null) {
            source.m_81352_(Component.m_237113_("ultpvpdev barras: no player " + nome));
            return 0;
        }
        // Points are set before sync so the synced state already holds the new value, and the
        // reply reads bars only after both calls.
        ChampionsBattleMeterService.setPoints(player, pontos);
        ChampionsBattleMeterService.sync(player);
        source.m_288197_(() -> Component.m_237113_("ultpvpdev barras " + nome + ": "
                + ChampionsBattleMeterService.bars(player)), false);
        return 1;
    }

    /**
     * Refuses when the attacker, its StatsData or the technique id is missing. The failure message
     * names the attacker and the technique, but not the target.
     */
    private static int ult(CommandSourceStack source, String nome, String alvo, String tecnica) {
        ServerPlayer player = jogador(source, nome);
        StatsData data = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        KiAttackData attack = PredefinedTechniques.REGISTRY.get(tecnica);
        if (player == null || data == null || attack == null) {
            source.m_81352_(Component.m_237113_("ultpvpdev ult: player/technique missing (" + nome + ", "
                    + tecnica + ")"));
            return 0;
        }

        // "auto" yields no entity. "npc" takes the living non-player entity nearest to the
        // attacker, excluding the attacker, from a 24.0 area around it. Any other word is looked
        // up as a player name. An unknown name gives null and so behaves like "auto".
        LivingEntity entity = switch (alvo) {
            case "auto" -> null;
            case "npc" -> player.m_9236_().m_6443_(LivingEntity.class,
                            player.m_20191_().m_82400_(24.0),
                            e -> e != player && !(e instanceof Player) && e.m_6084_()).stream()
                    .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            default -> jogador(source, alvo);
        };

        /* Limpa a recarga da técnica para que o teste possa ser repetido. */
        data.getCooldowns().removeCooldown("TechniqueCooldown_" + attack.getId());
        // -1 means no explicit target was chosen. UltimatePvpServico.alvoDaUltimate turns the
        // request into the final target id.
        int pedido = entity == null ? -1 : entity.m_19879_();
        int alvoFinal = UltimatePvpServico.alvoDaUltimate(player, pedido);
        // Integer.MIN_VALUE from alvoDaUltimate means the target was rejected. The && then skips
        // beginOpening entirely and reports "refused".
        boolean ok = alvoFinal != Integer.MIN_VALUE && ChampionsCinematicService.beginOpening(
                player, data, attack, alvoFinal, UltimatePvpServico.recarga(player.m_7500_()));
        source.m_288197_(() -> Component.m_237113_("ultpvpdev ult " + nome + " -> " + alvo + " ("
                + tecnica + "): " + (ok ? "declared" : "refused")), false);
        return ok ? 1 : 0;
    }

    /**
     * Health comes from ChampionsExactHealthService when it marks the player exact, printed as
     * plain BigDecimal strings such as "1500/3000". Otherwise the float health and max health are
     * printed with one decimal, for example "18.5/20.0".
     */
    private static int estado(CommandSourceStack source, String nome) {
        ServerPlayer player = jogador(source, nome);
        if (player == null) {
            source.m_81352_(Component.m_237113_("ultpvpdev estado: no player " + nome));
            return 0;
        }
        boolean exato = ChampionsExactHealthService.isExact(player);
        String vida = exato
                ? ChampionsExactHealthService.current(player).toPlainString() + "/"
                        + ChampionsExactHealthService.maximum(player).toPlainString()
                : String.format(Locale.ROOT, "%.1f/%.1f",
                        player.m_21223_(), player.m_21233_());
        // Locale.ROOT keeps the decimal point fixed regardless of the server locale, so the
        // key=value line stays stable for comparison between runs.
        String linha = String.format(Locale.ROOT,
                "ultpvpdev estado %s: hp=%s bars=%d ultExposed=%s sdExposed=%s threatened=%s ult=%s protected=%s dash=%s",
                nome, vida, ChampionsBattleMeterService.bars(player),
                UltimateExposto.exposto(player), SuperDashService.exposto(player),
                AmeacaApi.ameacada(player), ChampionsCinematicService.isActive(player),
                ChampionsCinematicService.ultimateCaptureProtected(player), SuperDashService.isActive(player));
        source.m_288197_(() -> Component.m_237113_(linha), false);
        return 1;
    }
}
