/*
 * Registers the developer-only `ultpvpdev` branch under `dmzchampions`. The root needs permission
 * level 2, and the branch is hidden unless the build reports development. Each handler looks up
 * online players by exact name and reports through the command source. Handlers return 1 on
 * success and 0 when a player or technique is missing or the ultimate is refused. `barras` writes
 * and syncs battle meter points. `ult` clears the technique cooldown, asks `UltimatePvpServico`
 * for the final target and opens the cinematic. `estado` only reads state and prints one line.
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

/**
 * Comandos de teste da ultimate PvP: op nivel >= 2 e so em build de desenvolvimento
 * ({@code isDevelopment()}); fora disso o sub-comando some do brigadier via {@code requires}.
 *
 * <ul>
 *   <li>{@code dmzchampions ultpvpdev barras <jogador> [pontos]} — seta os pontos (0-500).</li>
 *   <li>{@code dmzchampions ultpvpdev ult <atacante> <alvo> [tecnica]} — declara a ultimate pelo
 *       caminho real ({@link ChampionsCinematicService#beginOpening}), alvo
 *       {@code auto}/{@code npc} (mais proximo)/nome de jogador, bypass so da checagem de cooldown.</li>
 *   <li>{@code dmzchampions ultpvpdev estado <jogador>} — dump de HP, barras, sinalizacoes
 *       ({@code UltimateExposto}/{@code SuperDashService}), ameaca e estado da ultimate.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UltimatePvpDevCommand {

    private UltimatePvpDevCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Omitting the optional argument gives `barras` a default of 500 points and `ult` the
        // `wolf_fang_ultimate` technique. The IntegerArgumentType bound rejects points outside
        // 0–500 before `barras` runs.
        event.getDispatcher().register(Commands.m_82127_("dmzchampions")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("ultpvpdev")
                		.requires(source -> ChampionsBuildInfo.isDevelopment())
                        .then(Commands.m_82127_("barras")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> barras(c.getSource(), StringArgumentType.getString(c, "jogador"), 500))
                                        .then(Commands.m_82129_("pontos", IntegerArgumentType.integer(0, 500))
                                                .executes(c -> barras(c.getSource(), StringArgumentType.getString(c, "jogador"),
                                                        IntegerArgumentType.getInteger(c, "pontos"))))))
                        .then(Commands.m_82127_("ult")
                                .then(Commands.m_82129_("atacante", StringArgumentType.word())
                                        .then(Commands.m_82129_("alvo", StringArgumentType.word())
                                                .executes(c -> ult(c.getSource(), StringArgumentType.getString(c, "atacante"),
                                                        StringArgumentType.getString(c, "alvo"), "wolf_fang_ultimate"))
                                                .then(Commands.m_82129_("tecnica", StringArgumentType.word())
                                                        .executes(c -> ult(c.getSource(), StringArgumentType.getString(c, "atacante"),
                                                                StringArgumentType.getString(c, "alvo"),
                                                                StringArgumentType.getString(c, "tecnica")))))))
                        .then(Commands.m_82127_("estado")
                                .then(Commands.m_82129_("jogador", StringArgumentType.word())
                                        .executes(c -> estado(c.getSource(), StringArgumentType.getString(c, "jogador")))))));
    }

    /**
     * Returns null when no online player has that name, and every caller checks for this before
     * using the result.
     */
    private static ServerPlayer jogador(CommandSourceStack s, String nome) {
        return s.m_81377_().m_6846_().m_11255_(nome);
    }

    /**
     * Points are synced right after being set so the client sees the new meter. The feedback shows
     * the bar count derived from the points, not the raw points.
     */
    private static int barras(CommandSourceStack s, String nome, int pontos) {
        ServerPlayer p = jogador(s, nome);
        if (p == null) {
            s.m_81352_(Component.m_237113_("ultpvpdev barras: no player " + nome));
            return 0;
        }
        ChampionsBattleMeterService.setPoints(p, pontos);
        ChampionsBattleMeterService.sync(p);
        s.m_288197_(() -> Component.m_237113_("ultpvpdev barras " + nome + ": "
                + ChampionsBattleMeterService.bars(p)), false);
        return 1;
    }

    private static int ult(CommandSourceStack s, String nome, String alvo, String tecnica) {
        ServerPlayer p = jogador(s, nome);
        // Stats are only looked up once the player is found; a missing capability gives null and
        // falls into the same error message.
        StatsData data = p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        KiAttackData attack = PredefinedTechniques.REGISTRY.get(tecnica);
        if (p == null || data == null || attack == null) {
            s.m_81352_(Component.m_237113_("ultpvpdev ult: player/technique missing (" + nome + ", " + tecnica + ")"));
            return 0;
        }
        // "auto" means no explicit target. "npc" picks the living non-player entity nearest by
        // squared distance inside the player's box grown by 24 in every direction. Any other word
        // is a player name. A name with no online player also yields null, so it behaves like
        // "auto".
        LivingEntity entity = switch (alvo) {
            case "auto" -> null;
            case "npc" -> p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(24.0D),
                    e -> e != p && !(e instanceof Player) && e.m_6084_()).stream()
                    .min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
            default -> jogador(s, alvo);
        };
        // bypass so da checagem de cooldown da ultimate.
        data.getCooldowns().removeCooldown("TechniqueCooldown_" + attack.getId());
        // -1 is the id passed when there is no target entity.
        int id = entity == null ? -1 : entity.m_19879_();
        // The requested id can come back unchanged, switched to the attacker of a pending ultimate
        // threat, or as `RECUSADO`. On refusal the `&&` short-circuits, so `beginOpening` never
        // runs. Recharge is 60 ticks in creative, otherwise the configured value.
        int pedido = UltimatePvpServico.alvoDaUltimate(p, id);
        boolean ok = pedido != UltimatePvpServico.RECUSADO && ChampionsCinematicService.beginOpening(p, data, attack, pedido,
                UltimatePvpServico.recarga(p.m_7500_()));
        // Feedback goes out even on refusal, without broadcasting to other operators. The return
        // value of 0 is what marks the failure.
        s.m_288197_(() -> Component.m_237113_("ultpvpdev ult " + nome + " -> " + alvo + " (" + tecnica + "): "
                + (ok ? "declared" : "refused")), false);
        return ok ? 1 : 0;
    }

    private static int estado(CommandSourceStack s, String nome) {
        ServerPlayer p = jogador(s, nome);
        if (p == null) {
            s.m_81352_(Component.m_237113_("ultpvpdev estado: no player " + nome));
            return 0;
        }
        // Exact-health players print their BigDecimal current and maximum in plain notation. Other
        // players print the float values with one decimal, using Locale.ROOT so the separator is
        // always a dot.
        boolean exato = ChampionsExactHealthService.isExact(p);
        String vida = exato
                ? ChampionsExactHealthService.current(p).toPlainString() + "/"
                + ChampionsExactHealthService.maximum(p).toPlainString()
                : String.format(Locale.ROOT, "%.1f/%.1f", p.m_21223_(), p.m_21233_());
        // Combines every flag the handler reads into one line: bars, both exposure checks, whether
        // the player is threatened, whether an ultimate is active, capture protection and super
        // dash.
        String linha = String.format(Locale.ROOT,
                "ultpvpdev estado %s: hp=%s bars=%d ultExposed=%s sdExposed=%s threatened=%s "
                        + "ult=%s protected=%s dash=%s",
                nome, vida, ChampionsBattleMeterService.bars(p),
                UltimateExposto.exposto(p), SuperDashService.exposto(p), AmeacaApi.ameacada(p),
                ChampionsCinematicService.isActive(p),
                ChampionsCinematicService.ultimateCaptureProtected(p),
                SuperDashService.isActive(p));
        s.m_288197_(() -> Component.m_237113_(linha), false);
        return 1;
    }
}
