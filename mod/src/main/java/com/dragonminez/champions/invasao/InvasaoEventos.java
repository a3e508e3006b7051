/*
 * Connects the invasion feature to Forge server events. On server start it loads the invasion
 * config and registers the "invasao" combat-music system. During play it rechecks the config file
 * on disk every 100 ticks, passes galactic invasion warning, intro and end events to
 * InvasaoDiretor, and drops per-player network state when a player logs out. Two handlers of the
 * same exact-damage event work together: golpeJusto runs first at LOW priority and rescales damage
 * on regular troops, then golpe runs at LOWEST priority and credits the hit to the matching room
 * unless the event was cancelled. It also registers operator-only /dmzgalactic invasao commands.
 */
package com.dragonminez.champions.invasao;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.galactic.GalacticInvasionEvent;
import com.dragonminez.champions.invasao.construcao.InvasaoConstrucoes;
import com.dragonminez.champions.musica.MusicaCombate;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.mojang.brigadier.context.CommandContext;

import java.math.BigDecimal;
import java.math.MathContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasaoEventos {

    /**
     * Both damage handlers skip a unit whose persistent data has this flag set to true, so such
     * units keep their own damage and hit counting.
     */
    public static final String TAG_CONTA_PROPRIA = "dmz_invasao_conta_propria";

    /**
     * Counts finished server ticks for the periodic disk check.
     */
    private static int tiques;

    private InvasaoEventos() {}

    @SubscribeEvent
    public static void subindo(ServerAboutToStartEvent e) {
        // An empty result means the file was accepted; any other text is the refusal reason, which
        // is appended to the startup log.
        String erro = InvasaoConfig.carregar(InvasaoConfig.arquivoPadrao());
        // The supplier keeps the music system active while the new mode is on or any invasion is
        // running.
        MusicaCombate.sistema("invasao", () -> InvasaoChave.ligada() || InvasaoDiretor.algumaAtiva());
        LoggerFactory.getLogger("DMZ/Invasao").info("[Invasao] modo novo {}{}",
                InvasaoChave.ligada() ? "LIGADO" : "desligado",
                erro.isEmpty() ? "" : " (invasao.json recusado: " + erro + ")");
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        InvasaoDiretor.esquecer();
    }

    /** Confere o invasao.json no disco a cada 100 tiques (uns cinco segundos). */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Server ticks fire in both START and END phases, so ignoring START counts each tick once.
        if (e.phase != TickEvent.Phase.END) return;
        // Because of the pre-increment, the first check happens on tick 100, the next on tick 200,
        // and so on.
        if (++tiques % 100 != 0) return;
        InvasaoConfig.conferirDisco();
    }

    @SubscribeEvent
    public static void aviso(GalacticInvasionEvent.Warning e) {
        InvasaoDiretor.comecou(e.invasion());
    }

    @SubscribeEvent
    public static void intro(GalacticInvasionEvent.Intro e) {
        InvasaoDiretor.abertura(e.invasion());
    }

    @SubscribeEvent
    public static void fim(GalacticInvasionEvent.End e) {
        InvasaoDiretor.fim(e.invasion(), e.result());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        InvasaoRede.esquecer(e.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void golpe(ChampionsExactDamageEvent e) {
        if (!InvasaoDiretor.algumaAtiva()) return;
        if (!(e.attacker() instanceof ServerPlayer p)) return;
        LivingEntity alvo = e.target();
        if (alvo == null || alvo instanceof ServerPlayer) return;
        CompoundTag pd = alvo.getPersistentData();
        // Only mobs tagged with a room id count as troops.
        if (!pd.m_128441_("dmz_galactic") || pd.m_128471_(TAG_CONTA_PROPRIA)) return;
        for (InvasaoSala s : InvasaoDiretor.salas()) {
            // The tag must match a room that has been taken over ("assumida"). Untaken rooms are
            // ignored.
            if (!s.assumida || !s.id().equals(pd.m_128461_("dmz_galactic"))) continue;
            // Each landed hit counts as one "tropa" blow for the player, and only the first
            // matching room is credited.
            s.golpe(p, "tropa", 1.0);
            return;
        }
    }

    /** Tropa comum cai num número fixo de golpes (elite em mais), o chefe fica de fora. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void golpeJusto(ChampionsExactDamageEvent e) {
        if (!InvasaoDiretor.algumaAtiva() || e.isCanceled()) return;
        if (!(e.attacker() instanceof ServerPlayer)) return;
        LivingEntity alvo = e.target();
        if (alvo == null || alvo instanceof ServerPlayer) return;
        CompoundTag pd = alvo.getPersistentData();
        if (!pd.m_128441_("dmz_galactic") || pd.m_128471_(TAG_CONTA_PROPRIA)) return;
        for (InvasaoSala s : InvasaoDiretor.salas()) {
            if (!s.assumida || !s.id().equals(pd.m_128461_("dmz_galactic"))) continue;
            // The rank is looked up by the target's UUID in the room's invasion, and a boss keeps
            // the damage it was dealt.
            String rank = s.inv.ivRank(alvo.m_20148_());
            if ("boss".equals(rank)) return;
            // The room config can override the default hit counts: 20 hits for elite troops and 8
            // for normal ones.
            double golpes = "elite".equals(rank) ? s.num("tropa", "golpesElite", 20.0)
                    : s.num("tropa", "golpesNormal", 8.0);
            BigDecimal max = ChampionsExactHealthService.maximum(alvo);
            // A missing or non-positive max health, or a non-positive hit count, leaves the damage
            // unchanged and avoids dividing by zero.
            if (max == null || max.signum() <= 0 || golpes <= 0) return;
            // For example, max health 800 with 8 hits gives 100 × 1.0001 = 100.01 per hit. That
            // slight excess makes the eighth hit finish the mob despite DECIMAL64 rounding. The
            // original damage amount is discarded.
            e.setAmount(max.divide(BigDecimal.valueOf(golpes), MathContext.DECIMAL64)
                    .multiply(BigDecimal.valueOf(1.0001)));
            return;
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        // The requires check limits every subcommand to sources with permission level 2.
        e.getDispatcher().register(Commands.m_82127_("dmzgalactic")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("invasao")
                        .then(Commands.m_82127_("recarregar").executes(c -> {
                            // An empty result means the reload succeeded. Otherwise the last valid
                            // config stays in effect.
                            String erro = InvasaoConfig.recarregar();
                            return diz(c, erro.isEmpty()
                                    ? "invasao.json relido; modo novo "
                                            + (InvasaoChave.ligada() ? "LIGADO" : "desligado")
                                            + " (a invasão em andamento segue com os números do início)"
                                    : "RECUSADO, segue o último válido: " + erro);
                        }))
                        .then(Commands.m_82127_("estado").executes(c -> {
                            StringBuilder b = new StringBuilder("modo novo "
                                    + (InvasaoChave.ligada() ? "LIGADO" : "desligado"));
                            for (InvasaoSala s : InvasaoDiretor.salas()) {
                                // The band (faixa) is shown 1-based, and the time in the act is
                                // converted from milliseconds to whole seconds.
                                b.append("\n").append(s.id()).append(": ").append(s.ato())
                                        .append(", ").append(s.naZona.size()).append(" na zona, faixa ")
                                        .append(s.faixa() + 1).append(", ")
                                        .append(s.msNoAto() / 1000L).append(" s no ato");
                            }
                            return diz(c, b.toString());
                        }))
                        .then(Commands.m_82127_("chaves").executes(c -> diz(c,
                                InvasaoConfig.listaDeChaves())))
                        .then(Commands.m_82127_("pecas").executes(c -> diz(c,
                                InvasaoConstrucoes.diagnostico())))
                        .then(Commands.m_82127_("encerrar").executes(c -> diz(c,
                                "[Invasao] " + InvasaoVigia.encerrarTudo())))));
    }

    private static int diz(CommandContext<CommandSourceStack> c, String s) {
        // Passing false keeps the reply from being broadcast to other operators.
        c.getSource().m_288197_(() -> Component.m_237113_(s), false);
        // Returns 1 so Brigadier counts the command as having succeeded.
        return 1;
    }
}
