/*
 * Forge event handlers that pass combat events to the prototypes linked to the player involved.
 * Each handler looks up that player's prototypes through de, takes the time from agora, and calls
 * the matching Prototipo hook for each one. The damage-modify and dash handlers write the
 * prototypes' answers back into the event. The fall handler cancels fall damage when a prototype
 * asks for it. Every handler runs at LOW priority except the fall handler, which runs at HIGH.
 */
package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.dragonminez.common.events.DMZEvent;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Os ganchos por onde os protótipos escutam e modificam os eventos de combate. Todos
 * consultam {@link PrototiposModulo#vazio()} primeiro, para saírem cedo quando não há
 * nenhum protótipo ligado.
 */
public final class PrototiposEventos {

    private PrototiposEventos() {
    }

    /**
     * Returns an empty list when the module has no linked player or when the entity is not a
     * ServerPlayer, which includes a null entity. Otherwise the lookup goes through the player's
     * UUID.
     */
    private static List<Prototipo> de(Entity entidade) {
        PrototiposModulo m = PrototiposModulo.INSTANCIA;
        if (m.vazio() || !(entidade instanceof ServerPlayer p)) return List.of();
        return m.doJogador(p.m_20148_());
    }

    /**
     * A null entity, or one that has no run context, falls back to the global combat clock.
     * Otherwise the run's own clock is used, so prototype timers follow the run's time.
     */
    private static long agora(Entity entidade) {
        SubidaContexto ctx = entidade == null
                ? null : PrototiposModulo.INSTANCIA.contextoDe(entidade.m_20148_());
        return ctx == null ? ChampionsCombatClock.nowMs() : ctx.agoraMs();
    }

    // ---- os que escutam --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void golpe(DMZEvent.DamageDealtEvent ev) {
        List<Prototipo> lista = de(ev.getAttacker());
        if (lista.isEmpty() || ev.getVictim() == null) return;
        // Blocked or parried hits are not passed to aoGolpear; only hits that land count.
        if (ev.isBlocked() || ev.isParried()) return;
        boolean ki = ev.getSourceType() == DMZEvent.DamageSourceType.KI;
        long agora = agora(ev.getAttacker());
        String alvo = ev.getVictim().m_20149_();
        // Iterating over a snapshot means a hook that adds or removes prototypes from the player's
        // list does not disturb this loop.
        for (Prototipo p : List.copyOf(lista)) {
            p.aoGolpear(alvo, ki, agora);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void antesDoDano(DMZEvent.DamageModifyEvent ev) {
        List<Prototipo> lista = de(ev.getAttacker());
        if (lista.isEmpty() || ev.isCanceled()) return;
        boolean ki = ev.getSourceType() == DMZEvent.DamageSourceType.KI;
        long agora = agora(ev.getAttacker());
        for (Prototipo p : List.copyOf(lista)) {
            // r[0] is a damage multiplier and r[1] is extra defense penetration. Multipliers
            // compose across prototypes, so 1.2 and then 1.5 give amount × 1.8. A negative
            // multiplier becomes 0.
            double[] r = p.aoModificarDano(ki, agora);
            if (r == null) continue;
            ev.setAmount(ev.getAmount() * Math.max(0, r[0]));
            if (r[1] > 0) {
                // Penetration adds up but is capped at 1.0. For example, an event at 0.7 plus r[1]
                // = 0.5 ends at 1.0.
                ev.setDefensePenetration(Math.min(1.0, ev.getDefensePenetration() + r[1]));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void dash(DMZEvent.PlayerDashEvent ev) {
        List<Prototipo> lista = de(ev.getPlayer());
        if (lista.isEmpty() || ev.isCanceled()) return;
        boolean noAr = !ev.getPlayer().m_20096_();
        long agora = agora(ev.getPlayer());
        boolean gratis = false;
        for (Prototipo p : List.copyOf(lista)) {
            // Using |= instead of a short-circuit means every prototype's aoDash still runs after
            // one has already granted a free dash. Any single true makes the dash cost no ki.
            gratis |= p.aoDash(noAr, agora);
        }
        if (gratis) ev.setKiCost(0);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void esquiva(DMZEvent.PlayerEvasionEvent ev) {
        List<Prototipo> lista = de(ev.getPlayer());
        if (lista.isEmpty() || ev.isCanceled()) return;
        long agora = agora(ev.getPlayer());
        for (Prototipo p : List.copyOf(lista)) {
            p.aoEsquivar(agora);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void bloqueio(DMZEvent.PlayerBlockEvent ev) {
        // Os protótipos que contam são os da vítima, que é quem bloqueia
        List<Prototipo> lista = de(ev.getVictim());
        // The lookup uses the victim because the victim is the one who blocks.
        if (lista.isEmpty() || ev.isCanceled()) return;
        long agora = agora(ev.getVictim());
        for (Prototipo p : List.copyOf(lista)) {
            // The same hook receives both plain blocks and parries, told apart by the flag.
            p.aoBloquear(ev.isParry(), agora);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void carga(DMZEvent.KiChargeEvent ev) {
        List<Prototipo> lista = de(ev.getPlayer());
        if (lista.isEmpty()) return;
        long agora = agora(ev.getPlayer());
        for (Prototipo p : List.copyOf(lista)) {
            p.aoCarregarKi(agora);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void rajada(DMZEvent.KiAttackFireEvent ev) {
        List<Prototipo> lista = de(ev.getPlayer());
        if (lista.isEmpty()) return;
        long agora = agora(ev.getPlayer());
        for (Prototipo p : List.copyOf(lista)) {
            p.aoDispararKi(agora);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void postura(ChampionsPostureBreakEvent ev) {
        List<Prototipo> lista = de(ev.getTarget());
        if (lista.isEmpty()) return;
        long agora = agora(ev.getTarget());
        // With no attacker, each prototype receives null as the aggressor id.
        String agressor = ev.getAttacker() == null ? null : ev.getAttacker().m_20149_();
        for (Prototipo p : List.copyOf(lista)) {
            p.aoPosturaQuebrada(agressor, agora);
        }
    }

    /** Anula o dano de queda quando algum protótipo do jogador o pede. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void queda(LivingFallEvent ev) {
        List<Prototipo> lista = de(ev.getEntity());
        if (lista.isEmpty()) return;
        long agora = agora(ev.getEntity());
        // Stops at the first prototype that asks, so later prototypes are not asked at all.
        // Zeroing both the multiplier and the distance removes the fall damage.
        for (Prototipo p : lista) {
            if (p.semDanoQueda(agora)) {
                ev.setDamageMultiplier(0f);
                ev.setDistance(0f);
                return;
            }
        }
    }
}
