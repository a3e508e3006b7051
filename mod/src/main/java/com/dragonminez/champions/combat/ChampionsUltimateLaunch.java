package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives launched non-player bodies extra airborne movement steps on server ticks that run
 * more than one ultimate real-time step, until they land or the launch is too old.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsUltimateLaunch {
    /** Ticks after which a tracked launch is dropped. */
    static final int MAX_STEPS = 60;

    /** The launched body and the combat clock tick its launch was tracked on. */
    private static final Map<LivingEntity, Long> LAUNCHED = new IdentityHashMap<>();

    private ChampionsUltimateLaunch() {}

    /** Registers a server-side, non-player body that was just launched, if ultimate real time is enabled. */
    public static void track(LivingEntity entity) {
        // Client-side entities, players, and calls while real time is disabled are ignored.
        if (entity == null || entity.m_9236_().m_5776_() || entity instanceof Player
            || !ChampionsUltimateRealTime.enabled()) return;
        // Re-tracking a body restarts its age from the current tick.
        LAUNCHED.put(entity, ChampionsCombatClock.ticks());
    }

    /** Whether this body's launch is being stepped here (so other flight code leaves it alone). */
    public static boolean tracking(LivingEntity entity) {
        return entity != null && LAUNCHED.containsKey(entity);
    }

    /** One airborne step: gravity (unless disabled), then horizontal drag 0.91 and vertical drag 0.98. */
    static Vec3 airDrag(Vec3 velocity, boolean noGravity) {
        double vy = noGravity ? velocity.f_82480_ : velocity.f_82480_ - 0.08;
        return new Vec3(velocity.f_82479_ * 0.91, vy * 0.98, velocity.f_82481_ * 0.91);
    }

    /** Whether another system currently owns this body's motion. */
    private static boolean taken(LivingEntity entity) {
        try {
            return PursuitIntercept.active(entity) || HeavyCine.active(entity)
                || FinisherService.active(entity) || ZanzokenDefense.active(entity)
                || ChampionsCinematicService.isMotionLocked(entity);
        } catch (RuntimeException ignored) {
            return true; // if ownership can't be determined, leave the body alone
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in END, after the world has already moved each body once this tick.
        if (event.phase != TickEvent.Phase.END || LAUNCHED.isEmpty()) return;
        long tick = ChampionsCombatClock.ticks();
        // That normal step counts as one, so the extra steps are stepsThisTick minus one, or none
        // on a tick that isn't real time.
        int bumps = ChampionsUltimateRealTime.realTimeTick()
            ? ChampionsUltimateRealTime.stepsThisTick() - 1 : 0;
        Iterator<Map.Entry<LivingEntity, Long>> iterator = LAUNCHED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LivingEntity, Long> entry = iterator.next();
            LivingEntity entity = entry.getKey();
            // Removed or dead bodies are dropped, as are launches older than MAX_STEPS ticks and
            // bodies another system currently moves.
            if (entity.m_213877_() || !entity.m_6084_()
                || tick - entry.getValue() > MAX_STEPS || taken(entity)) {
                iterator.remove();
                continue;
            }
            // Stepping stops as soon as the body is on ground, in water or in lava, even partway
            // through the loop.
            for (int i = 0; i < bumps && !entity.m_20096_() && !entity.m_20069_() && !entity.m_20077_(); i++) {
                // Move on the current velocity first, then apply drag, so each step uses the
                // velocity from before its own drag.
                entity.m_6478_(MoverType.SELF, entity.m_20184_());
                entity.m_20256_(airDrag(entity.m_20184_(), entity.m_20068_()));
                entity.f_19812_ = true; // mark the changed velocity for syncing
            }
            // Landed after at least one tick: stop tracking.
            if (entity.m_20096_() && tick - entry.getValue() > 1L) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAUNCHED.clear();
    }
}
