/*
 * Tracks server tick health and sets how many scene steps each tick advances. At the START phase
 * of every server tick, System.nanoTime goes into a 20-slot Health buffer. If the mean interval
 * exceeds 52.5 ms, the tick counts as slow and steps come from ChampionsCombatClock.steps, clamped
 * to 0..5; otherwise it is 1. Results sit in static fields read through the accessors.
 */
package com.dragonminez.champions.combat;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsUltimateRealTime {
    public static final String SWITCH = "dragonminez.champions.ultimateRealTime";

    /**
     * The switch is read once at class load. Only the text false, in any case with spaces trimmed,
     * disables it; stepsThisTick then reports 1 and realTimeTick reports false.
     */
    private static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty(SWITCH, "true").trim());

    private ChampionsUltimateRealTime() {}

    public static boolean enabled() {
        return ENABLED;
    }

    /** Rolling server tick-interval monitor. */
    public static final class Health {
        public static final int WINDOW = 20;
        public static final double HEALTHY_NS = 52_500_000.0;
        private final long[] marks = new long[WINDOW];
        private int count;
        private int next;

        public void sample(long ns) {
            marks[next] = ns;
            next = (next + 1) % WINDOW;
            if (count < WINDOW) count++;
        }

        public double meanNs() {
            // Fewer than two stamps give no interval, so the nominal 50 ms is assumed, which
            // counts as healthy.
            if (count < 2) return 50_000_000.0;
            int last = (next - 1 + WINDOW) % WINDOW;
            // Once the buffer is full, slot next holds the oldest stamp. For example, 20 stamps
            // spanning 1,045 ms give 1045 / 19 = 55 ms, which is unhealthy.
            int first = count < WINDOW ? 0 : next;
            return (marks[last] - marks[first]) / (double) (count - 1);
        }

        public boolean healthy() {
            return meanNs() <= HEALTHY_NS;
        }

        public void reset() {
            count = 0;
            next = 0;
        }
    }

    /** Pure decision behind the sampler; real steps are charged only while lagging. */
    public static int steps(boolean healthy, int realSteps) {
        // Zero is allowed while lagging, so a scene can stand still for a tick.
        return healthy ? 1 : Math.max(0, Math.min(5, realSteps));
    }

    private static final Health HEALTH = new Health();

    private static int stepsThisTick = 1;
    private static boolean slowTick;
    private static long sceneTicks;
    private static int sceneSteps = 1;

    public static int stepsThisTick() {
        return ENABLED ? stepsThisTick : 1;
    }

    public static boolean realTimeTick() {
        return ENABLED && slowTick;
    }

    public static long sceneTicks() {
        return sceneTicks;
    }

    public static int sceneSteps() {
        return sceneSteps;
    }

    public static boolean sceneSlow() {
        return slowTick;
    }

    public static int toServerTicks(int realTicks) {
        return toServerTicks(realTicks, !slowTick, HEALTH.meanNs());
    }

    public static int toServerTicks(int realTicks, boolean healthy, double meanNs) {
        if (realTicks <= 0) return 0;
        // Scales real ticks by the nominal interval over the measured one: 20 real ticks at a 100
        // ms mean become 10. The result is at least 1, and a healthy server passes counts through
        // unchanged.
        if (!healthy && meanNs > 0.0) {
            return Math.max(1, (int) Math.round(
                    realTicks * 50_000_000.0 / meanNs));
        }
        return realTicks;
    }

    /**
     * HIGH priority runs this ahead of normal-priority listeners on the same tick that read the
     * step values.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        HEALTH.sample(System.nanoTime());
        boolean healthy = HEALTH.healthy();
        slowTick = !healthy;
        sceneSteps = steps(healthy, ChampionsCombatClock.steps());
        sceneTicks += sceneSteps;
        stepsThisTick = ENABLED ? sceneSteps : 1;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HEALTH.reset();
        stepsThisTick = 1;
        sceneSteps = 1;
        slowTick = false;
    }
}
