package com.dragonminez.champions.invasion;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Ведёт моба к точке назначения, пока у него нет цели атаки. Путь пересчитывается
 * раз в 20–29 тиков (разброс — чтобы пачка не пересчитывала путь в один тик). Если
 * точка дальше 40 блоков по горизонтали, моб идёт к промежуточной точке в 36 блоках
 * в её сторону.
 */
public final class InvasionMarchGoal extends Goal {

    private final Mob mob;
    private final Supplier<Vec3> destino;
    private final double chegada;
    private int repath;

    public InvasionMarchGoal(Mob mob, Supplier<Vec3> destino, double chegada) {
        this.mob = mob;
        this.destino = destino;
        this.chegada = chegada;
        // The goal claims only the MOVE flag, so goals that do not need MOVE can run alongside it.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        var alvo = destino.get();
        // Нет точки, есть цель атаки или точка уже достигнута — цель не работает.
        return alvo != null && mob.m_5448_() == null
                && mob.m_20182_().m_82557_(alvo) > chegada * chegada;
    }

    @Override
    public boolean m_8045_() {
        // The same check keeps the goal running, so it stops once a target appears, the point is
        // gone, or the mob is within chegada.
        return m_8036_();
    }

    @Override
    public void m_8056_() {
        // Первый путь — сразу, без единого тика простоя.
        repath = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // repath counts down every tick. A path is only rebuilt at 0, after which the next rebuild
        // waits 20..29 ticks.
        if (--repath > 0) {
            return;
        }
        repath = 20 + mob.m_217043_().m_188503_(10);
        var alvo = destino.get();
        if (alvo == null) {
            return;
        }
        var point = alvo;
        var delta = alvo.m_82546_(mob.m_20182_());
        // 40 * 40 = 1600 is compared against the squared distance.
        if (delta.m_165925_() > 40.0D * 40.0D) {
            // Слишком далеко: идём к промежуточной точке в 36 блоках.
            point = mob.m_20182_().m_82549_(delta.m_82541_().m_82490_(36.0D));
        }
        if (!mob.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.15D)) {
            // Путь не нашёлся: движемся напрямую.
            mob.m_21566_().m_6849_(point.f_82479_, point.f_82480_, point.f_82481_, 1.15D);
        }
    }
}
