/*
 * Moves an actor along with a target for a few ticks after a vanish, keeping at most one Motion
 * per actor UUID in the static ACTIVE map. begin replaces the actor's earlier Motion, opens a
 * FightNet session with START and takes the first step; the server tick handler then calls advance
 * on each Motion. advance rechecks timing, levels, eligibility and the window supplier, asks
 * VanishFollowThroughRules for a step, checks its sweep and applies it. Any failed check calls
 * stop, which removes the Motion and sends END; attack, damage and logout events also call stop.
 */
package com.dragonminez.champions.fight.pursuit;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatApproach;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightRealTime;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.KnockbackFlightS2C;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class VanishFollowThrough {
    public static final int START = 20;
    public static final int END = 21;
    private static final Map<UUID, Motion> ACTIVE = new HashMap<>();
    private VanishFollowThrough() {}

    /**
     * advance calls this on every step, so the motion ends as soon as any one of these conditions
     * fails, for example when the target's m_20096_() turns true.
     */
    public static boolean eligible(LivingEntity actor, LivingEntity target) {
        return actor != null && target != null && !target.m_20096_()
                && HitReactions.launched(target)
                && ChampionsCombatEligibility.canTarget(actor, target)
                && !ChampionsStagger.blocksOffense(actor);
    }

    /**
     * The supplier is evaluated on every advance, not once, so ChampionsCombatService can withdraw
     * the window partway through and the next tick ends the motion.
     */
    public static void start(ServerPlayer actor, LivingEntity target, UUID window, int strikeTicks) {
        if (!eligible(actor, target)) return;
        begin(actor, target, window, strikeTicks,
                () -> ChampionsCombatService.allowsVanishFollowThrough(actor, target, window));
    }

    static void begin(LivingEntity actor, LivingEntity target, UUID window, int strikeTicks,
                      BooleanSupplier validWindow) {
        // Ends the actor's existing Motion and sends its END packet before the checks below, so a
        // call that then fails eligibility or has strikeTicks <= 0 still leaves the actor with no
        // motion.
        stop(actor.m_20148_(), null);
        if (!eligible(actor, target) || strikeTicks <= 0) return;
        Motion motion = new Motion(actor, target, window, strikeTicks, validWindow);
        // The Motion is stored before open and the first advance, so if either one throws, the
        // stop below can find it and send END.
        ACTIVE.put(actor.m_20148_(), motion);
        try {
            motion.net.open(actor, target, START, 3, motion.duration, actor.m_20182_(), actor.m_146908_());
            advance(motion);
        } catch (RuntimeException ex) {
            stop(actor.m_20148_(), window);
            LogUtils.getLogger()
                    .warn("[Champions] Vanish follow-through unavailable: {}", ex.toString());
        }
    }

    public static void stop(UUID actor, UUID window) {
        Motion motion = ACTIVE.get(actor);
        // A null window ends whatever Motion the actor has; a non-null window ends it only when it
        // matches, so a caller with an old window leaves a newer Motion running.
        if (motion == null || window != null && !window.equals(motion.window)) return;
        ACTIVE.remove(actor, motion);
            try {
                motion.net.next(motion.actor, motion.target, END, 3, 0, motion.actor.m_20182_(), motion.actor.m_146908_());
            } catch (RuntimeException ex) {
                LogUtils.getLogger()
                        .warn("[Champions] Vanish follow-through end packet failed: {}", ex.toString());
            }
    }

    static boolean active(LivingEntity actor) {
        return ACTIVE.containsKey(actor.m_20148_());
    }

    private static final class Motion {
        final LivingEntity actor;
        final LivingEntity target;
        final ServerLevel level;
        final UUID window;
        final long started;
        final int duration;
        final Vec3 offset;
        final BooleanSupplier validWindow;
        final FightNet.Session net;
        Vec3 previousTarget;
        long lastTick = Long.MIN_VALUE;
        final boolean rt = FightRealTime.Scene.VANISH.realTime();

        Motion(LivingEntity actor, LivingEntity target, UUID window, int ticks, BooleanSupplier validWindow) {
            this.actor = actor;
            this.target = target;
            this.window = window;
            this.validWindow = validWindow;
            this.level = (ServerLevel) actor.m_9236_();
            // rt is set by its field initializer, which runs before this constructor body, so
            // started is read on the same clock that advance uses.
            this.started = FightRealTime.now(rt, level);
            // Caps the length at 8: strikeTicks 12 gives 8, and 5 gives 5.
            this.duration = Math.min(ticks, 8);
            this.offset = actor.m_20182_().m_82546_(target.m_20182_());
            this.previousTarget = target.m_20182_();
            this.net = new FightNet.Session(2, UUID.randomUUID(), actor.m_19879_(), target.m_19879_());
        }
    }

    private static void advance(Motion m) {
        long now = FightRealTime.now(m.rt, m.level);
        if (!VanishFollowThroughRules.live(now - m.started, m.duration)
                || m.actor.m_9236_() != m.level || m.target.m_9236_() != m.level
                || !eligible(m.actor, m.target) || !m.validWindow.getAsBoolean()
                || ChampionsCombatCoordinator.isBusy(m.actor.m_20148_())
                || m.actor instanceof ServerPlayer actorPlayer && actorPlayer.m_9232_()
                || m.target instanceof ServerPlayer targetPlayer && targetPlayer.m_9232_()) {
            stop(m.actor.m_20148_(), m.window);
            return;
        }
        // The exit checks above run on every call, but a second advance at the same clock value
        // returns here, so the actor moves at most once for each value of now.
        if (m.lastTick == now) return;
        m.lastTick = now;
        Vec3 travel = m.target.m_20182_().m_82546_(m.previousTarget);
        Vec3 velocity = m.target instanceof ServerPlayer ? travel : m.target.m_20184_();
        // The constructor set previousTarget to the current position, so travel is zero on the
        // first advance; a player target's velocity therefore comes from
        // PursuitIntercept.velocidade, multiplied by max(1, steps) when the PURSUIT scene runs in
        // real time (steps 3 gives a factor of 3).
        if (m.target instanceof ServerPlayer && now == m.started)
            velocity = PursuitIntercept.velocidade(m.target).m_82490_(
                    FightRealTime.Scene.PURSUIT.realTime() ? Math.max(1, FightRealTime.steps(true)) : 1.0);
        // For player actors with steps 3, k is 3, and both the travel passed to the rules and the
        // returned step get the factor 1/3; non-player actors keep k = 1.
        int k = m.actor instanceof ServerPlayer ? Math.max(1, FightRealTime.steps(m.rt)) : 1;
        Vec3 step = VanishFollowThroughRules.step(m.actor.m_20182_(), m.target.m_20182_(), velocity,
                m.offset, k > 1 ? travel.m_82490_(1.0 / k) : travel);
        if (step != null && k > 1) step = step.m_82490_(1.0 / k);
        m.previousTarget = m.target.m_20182_();
        // A null step or a blocked sweep ends the motion instead of applying the step.
        if (step == null || !ChampionsCombatApproach.sweepClear(m.level, m.actor, step)) {
            stop(m.actor.m_20148_(), m.window);
            return;
        }
        m.actor.m_20256_(step);
        m.actor.f_19812_ = true;
        m.actor.f_19864_ = true;
        if (m.actor instanceof ServerPlayer player) {
            NetworkHandler.sendToPlayer(new KnockbackFlightS2C(
                    step.f_82479_, step.f_82480_, step.f_82481_), player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase. It iterates a copy because advance can call stop, and
        // removing from ACTIVE while iterating the HashMap itself would break the loop.
        if (event.phase != TickEvent.Phase.END) return;
        for (Motion motion : List.copyOf(ACTIVE.values())) {
            try {
                advance(motion);
            } catch (RuntimeException ex) {
                // A throwing Motion is removed directly and an END packet is still attempted; a
                // failure in that packet is ignored so the other motions still advance.
                ACTIVE.remove(motion.actor.m_20148_(), motion);
                LogUtils.getLogger()
                        .warn("[Champions] Vanish follow-through ended: {}", ex.toString());
                try {
                    motion.net.next(motion.actor, motion.target, END, 3, 0,
                            motion.actor.m_20182_(), motion.actor.m_146908_());
                } catch (RuntimeException ignored) {}
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends every motion in which the departing player is either the actor or the target.
        for (Motion motion : List.copyOf(ACTIVE.values())) {
            if (motion.actor == event.getEntity() || motion.target == event.getEntity())
                stop(motion.actor.m_20148_(), motion.window);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Drops all motions without sending END packets.
        ACTIVE.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        // Ends the attacker's own motion whenever the level's m_5776_() is false; at HIGHEST
        // priority this happens before other handlers of the event run.
        if (!event.getEntity().m_9236_().m_5776_()) stop(event.getEntity().m_20148_(), null);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void impact(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // Stops only the motions that the attacked entity and the living source entity run as
        // actors; a motion that targets the attacked entity is not looked up here.
        stop(event.getEntity().m_20148_(), null);
        if (event.getSource().m_7639_() instanceof LivingEntity attacker)
            stop(attacker.m_20148_(), null);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exactImpact(ChampionsExactDamageEvent event) {
        if (event.getTarget() != null) stop(event.getTarget().m_20148_(), null);
        if (event.getAttacker() != null) stop(event.getAttacker().m_20148_(), null);
    }
}
