/*
 * Reads flight state from a player's stats capability and turns it into super-dash limits: whether
 * flight is active and in which mode, the fly level, a speed scale, and the caps on momentum and
 * delivery taken from SuperDashRegras. Non-players have no stats here, so they report not flying
 * and level 0 and get ground values. forcarVooDeCombate goes the other way and writes to the
 * stats. It switches a flying victim into mode 1, extends a flight-lock cooldown, and syncs the
 * change.
 */
package com.dragonminez.champions.combat.superdash;

import com.dragonminez.champions.fight.ameaca.AmeacaRelogio;
import com.dragonminez.champions.voo.VooServico;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class SuperDashVoo {

    private SuperDashVoo() {
    }

    /**
     * Returns null for non-players or when the capability is absent. Every caller treats null as
     * not flying.
     */
    static StatsData dados(LivingEntity e) {
        return e instanceof Player p
                ? StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null) : null;
    }

    public static boolean voando(LivingEntity e) {
        StatsData d = dados(e);
        return d != null && d.getSkills().isSkillActive("fly");
    }

    /**
     * Mode 0 is the mode treated as search flight throughout this class, and mode 1 as combat
     * flight.
     */
    public static boolean buscaVoando(LivingEntity e) {
        StatsData d = dados(e);
        return d != null && d.getSkills().isSkillActive("fly")
                && d.getStatus().getFlightMode() == 0;
    }

    public static boolean combateVoando(LivingEntity e) {
        StatsData d = dados(e);
        return d != null && d.getSkills().isSkillActive("fly")
                && d.getStatus().getFlightMode() == 1;
    }

    public static int nivel(LivingEntity e) {
        StatsData d = dados(e);
        return d == null ? 0 : Math.max(0, d.getSkills().getSkillLevel("fly"));
    }

    /**
     * Returns 1.0 when the FLY_SPEED check fails, when the value is not positive (the negated
     * comparison also catches NaN), or when a RuntimeException is thrown.
     */
    public static double escala(LivingEntity e) {
        try {
            if (e == null || !e.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get())) return 1.0;
            double v = e.m_21133_(EntityAttributes.FLY_SPEED.get());
            if (!(v > 0.0)) return 1.0;
            // Fly speed relative to 0.35, clamped to [0.25, 4]
            return Math.max(0.25, Math.min(4.0, v / 0.35));
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    public static SuperDashRegras.Degraus degraus(LivingEntity e, SuperDashRegras.Config cfg) {
        if (!(e instanceof Player)) return SuperDashRegras.degrausSemVoo(cfg);
        return SuperDashRegras.degraus(cfg, nivel(e), escala(e));
    }

    /**
     * Only a server player in mode-0 flight that is boosting or in hiper gets momentum. Hiper wins
     * when both are true.
     */
    public static double embaloDoVoo(LivingEntity e, SuperDashRegras.Config cfg) {
        if (e instanceof ServerPlayer sp && buscaVoando(e)) {
            boolean hiper = VooServico.hiper(sp);
            boolean boost = VooServico.boosting(sp);
            if (!boost && !hiper) return 0.0;
            SuperDashRegras.Maximas mx = SuperDashRegras.maximasVoo(nivel(e), escala(e), cfg);
            return hiper ? mx.hiper() : mx.boost();
        }
        return 0.0;
    }

    /**
     * Checks are ordered: non-player first, then mode 0 (hiper cap), then mode 1 (combat sprint
     * cap), and otherwise the ground value.
     */
    public static double maxEntrega(LivingEntity e, SuperDashRegras.Config cfg) {
        if (!(e instanceof Player)) return cfg.entregaChao;
        SuperDashRegras.Maximas mx = SuperDashRegras.maximasVoo(nivel(e), escala(e), cfg);
        if (buscaVoando(e)) return mx.hiper();
        if (combateVoando(e)) return mx.combateSprint();
        return cfg.entregaChao;
    }

    public static Vec3 rumo(LivingEntity e) {
        Vec3 m = e.m_20184_();
        // Use movement direction when moving fast enough, otherwise the look direction
        if (m.m_82556_() > 0.04) return m.m_82541_();
        return e.m_20154_().m_82541_();
    }

    /**
     * Does nothing for non-server players, non-positive durations or a victim whose fly skill is
     * not active. In those cases even the cooldown is left alone.
     */
    public static void forcarVooDeCombate(LivingEntity vitima, int ticksDeCombate) {
        if (!(vitima instanceof ServerPlayer sp)) return;
        if (ticksDeCombate <= 0) return;
        // Converts combat ticks to server ticks before comparing them with the cooldown.
        int ticks = AmeacaRelogio.paraTicksDoServidor(ticksDeCombate);
        StatsData data = dados(sp);
        if (data == null || !data.getSkills().isSkillActive("fly")) return;
        boolean trocou = false;
        if (data.getStatus().getFlightMode() == 0) {
            data.getStatus().setFlightMode(1);
            trocou = true;
        }
        // Only extends the lock. A longer lock already in place is never shortened.
        if (data.getCooldowns().getCooldown("CombatFlyLock") < ticks) {
            data.getCooldowns().setCooldown("CombatFlyLock", ticks);
        }
        VooServico.parar(sp);
        // A sync is sent only when the flight mode actually changed.
        if (trocou) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(sp), sp);
    }
}
