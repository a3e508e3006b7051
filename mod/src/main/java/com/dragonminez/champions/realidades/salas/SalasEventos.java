package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Eventos do servidor usados pelas salas: mortes, proteção das entidades
 * seguradas e dano recebido ou causado pelos jogadores nas salas.
 */
public final class SalasEventos {
    private SalasEventos() {}

    /**
     * Avisa a morte de entidades da subida e marca chefes derrotados.
     * Mortes canceladas não contam para a subida.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void morte(LivingDeathEvent ev) {
        // Runs at LOWEST and also receives cancelled events. Only uncancelled deaths of
        // non-players tagged "dmz_realidades_subida" reach viuMorrer.
        if (ev.getEntity() == null) return;
        if (!ev.isCanceled() && !(ev.getEntity() instanceof ServerPlayer)
                && ev.getEntity().getPersistentData()
                        .m_128441_("dmz_realidades_subida")) {
            MundoMc.viuMorrer(ev.getEntity().m_20148_());
        }
        // Boss marking runs even for cancelled deaths. The empty check skips the lookup when no
        // bosses are tracked.
        if (ChefeMc.CHEFES.isEmpty()) return;
        ChefeMc c = ChefeMc.CHEFES.get(ev.getEntity().m_20148_());
        if (c != null) c.marcarDerrotado();
    }

    /** Cancela ataques contra ou vindos de uma entidade segurada. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataqueSegurado(LivingAttackEvent ev) {
        // This cheap exit skips all checks when nothing is held.
        if (Segura.ATIVOS.isEmpty()) return;
        // The target and both entities reported by the source are checked, so a held entity
        // neither takes nor deals damage.
        if (Segura.segurado(ev.getEntity()) || Segura.segurado(ev.getSource().m_7639_())
                || Segura.segurado(ev.getSource().m_7640_())) ev.setCanceled(true);
    }

    /** O mesmo para o dano exato do Champions. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exatoSegurado(ChampionsExactDamageEvent ev) {
        if (Segura.ATIVOS.isEmpty()) return;
        // Either side being held cancels the exact damage before it is applied.
        if (Segura.segurado(ev.getTarget()) || Segura.segurado(ev.getAttacker())) {
            ev.setCanceled(true);
        }
    }

    /** Camada final para o dano que chega à entidade segurada ou vem dela. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void feridaSegurado(LivingHurtEvent ev) {
        if (Segura.ATIVOS.isEmpty()) return;
        // Runs at HIGHEST. A hurt cancelled here is not counted by the LOWEST dano handler, which
        // skips cancelled events.
        if (Segura.segurado(ev.getEntity()) || Segura.segurado(ev.getSource().m_7639_())) {
            ev.setCanceled(true);
        }
    }

    /** Entidade segurada não sofre knockback. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void empurraoSegurado(LivingKnockBackEvent ev) {
        // The empty check comes first, so segurado is not called when nothing is held.
        if (!Segura.ATIVOS.isEmpty() && Segura.segurado(ev.getEntity())) {
            ev.setCanceled(true);
        }
    }

    /** Repassa ao Segura as entidades que entram num mundo do servidor. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrou(EntityJoinLevelEvent ev) {
        // Cancelled joins are skipped, and Segura is told only when m_5776_() is false.
        if (!ev.isCanceled() && !ev.getLevel().m_5776_()) Segura.aoEntrar(ev.getEntity());
    }

    /** Dano exato positivo do Champions num jogador de uma sala. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoExato(ChampionsDamageCommittedEvent ev) {
        if (SalasAtivas.vazio()) return;
        // Null, zero and negative amounts are ignored, as are targets that are not ServerPlayer.
        if (ev.getTarget() instanceof ServerPlayer sp && ev.getAmount() != null
                && ev.getAmount().signum() > 0) {
            Sala s = SalasAtivas.doJogador(sp.m_20148_());
            if (s != null) s.aoDanoRecebido(sp.m_20148_());
        }
    }

    /** Dano vanilla não cancelado e positivo num jogador de uma sala. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dano(LivingHurtEvent ev) {
        // Only positive, uncancelled damage to a player in a room counts as damage received.
        if (SalasAtivas.vazio() || ev.isCanceled() || ev.getAmount() <= 0) return;
        if (ev.getEntity() instanceof ServerPlayer sp) {
            Sala s = SalasAtivas.doJogador(sp.m_20148_());
            if (s != null) s.aoDanoRecebido(sp.m_20148_());
        }
    }

    /** Golpe dado por um jogador de uma sala, marcando se foi de Ki. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void golpe(DMZEvent.DamageDealtEvent ev) {
        if (SalasAtivas.vazio() || ev.getAttacker() == null) return;
        Sala s = SalasAtivas.doJogador(ev.getAttacker().m_20148_());
        if (s != null) {
            // The Ki flag is true only for DamageSourceType.KI; every other source type counts as
            // non-Ki.
            s.aoDanoCausado(ev.getAttacker().m_20148_(), ev.getSourceType() == DMZEvent.DamageSourceType.KI);
        }
    }
}
