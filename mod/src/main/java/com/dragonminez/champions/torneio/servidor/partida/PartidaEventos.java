package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ganchos de ciclo de vida da partida: o tique da agenda, o bloqueio de dano para
 * protegidos e aliados, o registro do dano entre jogadores, a entrada de um jogador
 * no servidor e a parada do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PartidaEventos {

    private PartidaEventos() {
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // The tick event fires in both START and END phases. Filtering on END advances the match
        // schedule once per server tick, not twice.
        if (e.phase == TickEvent.Phase.END) {
            PartidaServico.tique();
        }
    }

    /**
     * Cancela o ataque (evento vanilla) contra quem está protegido ou vindo de um
     * aliado da vítima. O caminho da API ({@link #danoExato}) recebe o mesmo tratamento.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        // Only players are guarded; other entities take attacks normally.
        if (!(e.getEntity() instanceof ServerPlayer vitima)) return;
        // A protected victim is shielded from every source. An allied attacker is blocked even
        // when the victim is not protected. HIGHEST priority makes this cancel run before
        // normal-priority listeners.
        if (PartidaServico.protegido(vitima.m_20148_())
                || (e.getSource().m_7639_() instanceof ServerPlayer ag
                && PartidaServico.aliados(ag.m_20148_(), vitima.m_20148_()))) {
            e.setCanceled(true);
        }
    }

    /** Antes de aplicar: protegido ou aliado não recebe o dano exato. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent e) {
        if (!(e.target() instanceof ServerPlayer vitima)) return;
        if (PartidaServico.protegido(vitima.m_20148_())
                || (e.attacker() instanceof ServerPlayer ag
                && PartidaServico.aliados(ag.m_20148_(), vitima.m_20148_()))) {
            e.setCanceled(true);
        }
    }

    /** Dano confirmado pela API entre dois jogadores é repassado à partida. */
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent e) {
        if (e.getAttacker() instanceof ServerPlayer ag
                && e.getTarget() instanceof ServerPlayer vt) {
            PartidaServico.dano(ag.m_20148_(), vt.m_20148_(), e.getAmount());
        }
    }

    /**
     * Fora do modo {@code exact}, o dano vanilla não cancelado e positivo entre dois
     * jogadores também é repassado à partida.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegado(LivingDamageEvent e) {
        // In EXACT mode, damage reaches the match only through danoConfirmado, so each hit is
        // counted by one path. LOWEST priority plus the cancel check records only damage that
        // survived earlier listeners. The negated comparison also drops NaN.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT || e.isCanceled()
                || !(e.getAmount() > 0.0F)) return;
        if (e.getEntity() instanceof ServerPlayer vt
                && e.getSource().m_7639_() instanceof ServerPlayer ag) {
            // BigDecimal.valueOf widens the float to double first, so 0.1F is recorded as
            // 0.10000000149011612.
            PartidaServico.dano(ag.m_20148_(), vt.m_20148_(), BigDecimal.valueOf(e.getAmount()));
        }
    }

    /** Jogador que entra no servidor é repassado à partida. */
    @SubscribeEvent
    public static void entrouNoServidor(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer jogador) {
            PartidaServico.login(jogador.m_20148_());
        }
    }

    /** Parada do servidor: cancela todas as partidas. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void parando(ServerStoppingEvent e) {
        // Matches are cancelled while the server is still stopping; all state is then dropped in
        // parou.
        PartidaServico.cancelarTodas("o servidor está parando");
    }

    /** Servidor parado: descarta todo o estado das partidas. */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        PartidaServico.esquecerTudo();
    }
}
