/*
 * Connects Forge server events to the tournament services: lifecycle, ticks, logins, logouts,
 * command registration and damage. Start and stopping go to TorneioServico, and TorneioSync stops
 * only once the server has fully stopped. Damage reaches TorneioDano by two paths: the
 * committed-damage event, and Forge's LivingDamageEvent. The Forge path is skipped in EXACT
 * numeric mode, which leaves the committed event as the only source in that mode.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeServico;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TorneioEventos {

    private TorneioEventos() {}

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent evento) {
        TorneioServico.iniciarServidor(evento.getServer());
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent evento) {
        TorneioServico.pararServidor();
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        // This runs after pararServidor has already run during the stopping phase.
        TorneioSync.parar();
    }

    /** Roda no fim de cada tick do servidor. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        // Server ticks fire in both START and END phases, so filtering on END makes tique run once
        // per tick.
        if (evento.phase == TickEvent.Phase.END) TorneioServico.tique();
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        if (evento.getEntity() instanceof ServerPlayer jogador) TorneioServico.aoEntrar(jogador);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // The logging-out player's UUID is removed from both the sync state and the community
        // service.
        TorneioSync.sair(evento.getEntity().m_20148_());
        ComunidadeServico.sair(evento.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        TorneioComandos.registrar(evento.getDispatcher());
    }

    // Soma o dano confirmado entre jogadores enquanto houver lutadores sob vigia.
    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent evento) {
        // Returns early when no fighter is being watched, so ordinary damage costs almost nothing.
        if (TorneioDano.vazio()) return;
        // Only player-versus-player hits are counted.
        if (evento.getAttacker() instanceof ServerPlayer a && evento.getTarget() instanceof ServerPlayer alvo) {
            TorneioDano.golpe(a.m_20148_(), alvo.m_20148_(), evento.getAmount());
        }
    }

    // Dano do evento do Forge, usado so fora do modo numerico exato.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegado(LivingDamageEvent evento) {
        // LOWEST priority means the amount is read after other handlers have adjusted it; the
        // !(amount > 0f) test also rejects NaN as well as zero and negative values.
        if (TorneioDano.vazio() || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                || !(evento.getAmount() > 0f)) return;
        // The target must be a player, and so must the entity returned by the source's m_7639_.
        if (evento.getEntity() instanceof ServerPlayer alvo
                && evento.getSource().m_7639_() instanceof ServerPlayer a) {
            // The float amount is widened and wrapped in a BigDecimal, so a 2.5f hit is added as
            // 2.5.
            TorneioDano.golpe(a.m_20148_(), alvo.m_20148_(), BigDecimal.valueOf(evento.getAmount()));
        }
    }
}
