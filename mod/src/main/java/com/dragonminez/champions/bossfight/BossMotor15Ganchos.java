/*
 * Routes combat events to the 1.5 motor of a boss encounter: landed exact damage becomes a hit or
 * a received blow, cancelled exact damage becomes an attempt, parries become a perfect defense,
 * and breaks are passed in by the caller. Each path resolves the encounter of the boss body
 * through comMotor and acts only if the player is in that encounter's cast. Times are the
 * encounter clock in milliseconds, and most runtime failures are logged at debug level and
 * dropped.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.divino.servidor.DivinoDano;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ganchos do motor 1.5 nos eventos de combate: o golpe, a esquiva, a defesa perfeita e a quebra.
 * Gate único por elenco: sem encontro com motor, não toca em nada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossMotor15Ganchos {
    private BossMotor15Ganchos() {}

    /**
     * Multiplies the encounter clock by 50, the milliseconds in a server tick; 40 ticks give 2000.
     */
    private static long ms(BossEncounter encontro) {
        return BossFightClock.agora(encontro.nivel.m_7654_(), encontro.tempoReal) * 50L;
    }

    /**
     * Gives null both for a body with no encounter and for an encounter without a motor, so
     * callers need one null check.
     */
    private static BossEncounter comMotor(Entity corpo) {
        BossEncounter encontro = BossFightService.encontroDoCorpo(corpo);
        return (encontro == null || encontro.motor15 == null) ? null : encontro;
    }

    /**
     * Without receiveCanceled this sees only damage that went through; cancelled damage is left to
     * desviado.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void exato(ChampionsExactDamageEvent ev) {
        try {
            if (ev.getAttacker() instanceof ServerPlayer jogador) {
                BossEncounter encontro = comMotor(ev.getTarget());
                if (encontro == null || !encontro.elenco.contains(jogador.m_20148_())) return;
                encontro.motor15.golpe(jogador, ev.getSource(), ev.getAbility(), ms(encontro));
            } else if (ev.getTarget() instanceof ServerPlayer jogador
                    && ev.getAttacker() != null && !DivinoDano.emCobrancaAdiada()) {
                // The player is the target here, so the attacker's body picks the encounter and
                // the active blow is passed on; nothing is reported while
                // DivinoDano.emCobrancaAdiada() is true.
                BossEncounter encontro = comMotor(ev.getAttacker());
                if (encontro == null || !encontro.elenco.contains(jogador.m_20148_())) return;
                encontro.motor15.apanhou(jogador, encontro.golpes.ativo(), ms(encontro));
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ saga_motor] golpe: {}", e.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void desviado(ChampionsExactDamageEvent ev) {
        // Only cancelled damage, such as a dodged hit, counts as an attempt.
        if (!ev.isCanceled()) return;
        try {
            if (!(ev.getAttacker() instanceof ServerPlayer jogador)) return;
            BossEncounter encontro = comMotor(ev.getTarget());
            if (encontro == null || !encontro.elenco.contains(jogador.m_20148_())) return;
            encontro.motor15.tentativa(jogador, ev.getSource(), ev.getAbility(), ms(encontro));
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[DMZ saga_motor] desvio: {}", e.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bloqueio(DMZEvent.PlayerBlockEvent ev) {
        // Plain blocks are ignored; only parries reach the perfect-defense path.
        if (!ev.isParry()) return;
        defesaPerfeita(ev.getVictim(), ev.getAttacker());
    }

    /** Defesa perfeita: avisa o BossRof15 e o motor 1.5 no mesmo parry. */
    public static void defesaPerfeita(ServerPlayer victim, LivingEntity attacker) {
        if (victim == null || attacker == null) return;
        try {
            // BossRof15 runs first and its failure is caught, so the motor still gets the parry;
            // the motor call is not guarded.
            BossRof15.defesa(victim, attacker);
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[sf7 lutas] defesa: {}", e.toString());
        }
        BossEncounter encontro = comMotor(attacker);
        if (encontro != null && encontro.elenco.contains(victim.m_20148_())) {
            encontro.motor15.defesa(victim, ms(encontro));
        }
    }

    static void quebra(BossEncounter encontro, DBSagasEntity corpo) {
        try {
            BossRof15.quebra(encontro, corpo);
        } catch (RuntimeException e) {
            LogUtils.getLogger().debug("[sf7 lutas] quebra: {}", e.toString());
        }
        if (encontro == null || encontro.motor15 == null) return;
        // The break goes to whoever corpo.m_21188_() returns if that is a player; otherwise the
        // motor gets null.
        ServerPlayer jogador = corpo != null && corpo.m_21188_() instanceof ServerPlayer p ? p : null;
        encontro.motor15.quebra(jogador, ms(encontro));
    }
}
