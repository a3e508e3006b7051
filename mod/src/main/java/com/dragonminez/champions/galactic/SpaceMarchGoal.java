/*
 * Steers a mob with gravity switched off straight toward a live target, or else toward a
 * destination read from a supplier on every check. It takes the MOVE flag and ticks every game
 * tick. It stops whenever the destination is null or a flying saga entity has a target, leaving
 * the chase to that entity's own flight.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Moves a mob without gravity directly toward its live
 *  target, or otherwise toward the destination. Flying saga
 *  entities with a target use their own flight instead. */
final class SpaceMarchGoal extends Goal {

    private final Mob mob;
    /**
     * Read on every check and tick, so a moving or cleared destination takes effect at once; null
     * stops the goal.
     */
    private final Supplier<Vec3> destination;
    /**
     * Stopping distance from the destination when there is no live target.
     */
    private final double arrival;

    SpaceMarchGoal(Mob mob, Supplier<Vec3> destination, double arrival) {
        this.mob = mob;
        this.destination = destination;
        this.arrival = arrival;
        // With MOVE claimed, other goals that also use MOVE are not run at the same time.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** Whether a flying saga entity is chasing a target with its own flight. */
    private boolean ownFlight() {
        return mob instanceof DBSagasEntity saga && saga.canFly() && mob.m_5448_() != null;
    }

    @Override
    public boolean m_8036_() {
        return destination.get() != null && !ownFlight();
    }

    @Override
    public boolean m_8045_() {
        // Continues under the same conditions it starts on.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    private double speed() {
        if (mob instanceof DBSagasEntity saga && saga.canFly()) {
            // Flying saga entities use 1.2 times their fly speed; other mobs use 1.6 times their
            // movement-speed attribute, or 0.25 when it is missing. Both are floored at 0.2, so an
            // attribute of 0.1 gives 0.16 and then 0.2.
            return Math.max(0.2, saga.getFlySpeed() * 1.2);
        }
        AttributeInstance move = mob.m_21051_(Attributes.f_22279_);
        return Math.max(0.2, (move == null ? 0.25 : move.m_22135_()) * 1.6);
    }

    @Override
    public void m_8037_() {
        if (!mob.m_20068_()) {
            mob.m_20242_(true);
        }
        // A live target gives the current point, the destination is the fallback.
        LivingEntity target = mob.m_5448_();
        Vec3 goal = target != null && target.m_6084_()
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : destination.get();
        if (goal == null) {
            return;
        }
        Vec3 to = goal.m_82546_(mob.m_20182_());
        double distance = to.m_82553_();
        // Near a live target the mob stops at its width plus 1, but never closer than 1.5; inside
        // that range its velocity decays to 60% each tick.
        double stop = target != null && target.m_6084_() ? Math.max(1.5, mob.m_20205_() + 1) : arrival;
        if (distance < stop) {
            mob.m_20256_(mob.m_20184_().m_82490_(0.6));
        } else {
            // The step is capped at the remaining distance. Velocity is half the old plus half the
            // wanted, so from rest with speed 0.4 it goes 0.2, 0.3, 0.35.
            Vec3 wanted = to.m_82490_(Math.min(speed(), distance) / distance);
            mob.m_20256_(mob.m_20184_().m_82490_(0.5).m_82549_(wanted.m_82490_(0.5)));
            mob.f_19812_ = true;
        }
        mob.m_21563_().m_24946_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
        // atan2 measures from +x, and the 90° shift gives the game's yaw, where 0 faces +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90);
        mob.m_146922_(yaw);
        mob.m_5618_(yaw);
    }
}
