package com.dragonminez.champions.combat;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Real-time combat clock plus a development TPS throttle. At the start of every server tick the
 * measured real time is converted into a batch of 50 ms combat steps, exposed as a span. When
 * the debug feature is enabled, the end of each tick can be padded by sleeping so the server
 * runs at the throttled rate, and a periodic rate report is logged.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatClock {
    /**
     * Each combat step stands for 50 ms of real time.
     */
    public static final int TICK_MS = 50;
    private ChampionsCombatClock() {}

    /**
     * Static state outlives a server run, which is why onServerStopped resets it.
     */
    private static final RealTimeSteps SERVER = new RealTimeSteps();

    // Development TPS throttle (0 = off).
    private static volatile int lagTps;
    private static long tickStartNs;

    // Debug report accumulators, logged roughly every 5 seconds.
    private static long reportStartNs;
    private static long reportTicks;
    private static long reportSteps;

    public static long ticks() { return SERVER.total(); }
    public static int steps() { return SERVER.steps(); }
    public static long spanStartNs() { return SERVER.spanStartNs(); }
    public static long spanEndNs() { return SERVER.spanEndNs(); }

    /** Current real-time instant in milliseconds. */
    public static long nowMs() { return System.nanoTime() / 1_000_000L; }

    /** Millisecond view of an instant captured with [System.nanoTime] (0 when unknown = now). */
    public static long msOf(long capturedNs) {
        // 0 is the "unknown" marker, so a captured value of exactly 0 reads as now.
        return capturedNs == 0L ? nowMs() : capturedNs / 1_000_000L;
    }

    public static int lagTps() { return lagTps; }

    /** Sets the development throttle (clamped to 0..20); a no-op returning false when the feature is
     * disabled. */
    public static boolean setLagTps(int tps) {
        if (!ChampionsCombatDebug.enabled()) return false;
        // 50 becomes 20, -3 becomes 0 (off).
        lagTps = Math.max(0, Math.min(20, tps));
        LogUtils.getLogger().info("[combat-clock] development throttle: {}",
            lagTps <= 0 ? "off" : lagTps + " TPS");
        return true;
    }

    /** HIGHEST: advance before every gameplay listener of the tick observes simulation state. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        long now = System.nanoTime();
        if (event.phase == TickEvent.Phase.START) {
            tickStartNs = now;
            // Advancing in START makes the step count cover real time up to this tick before other
            // listeners run.
            int steps = SERVER.advance(now);
            if (ChampionsCombatDebug.enabled()) report(now, steps);
            return;
        }
        // END phase: sleep out the rest of the throttled tick length.
        int tps = lagTps;
        if (tps <= 0 || !ChampionsCombatDebug.enabled()) return;
        // At 10 TPS the budget is 100 ms; a tick that took 30 ms sleeps 70 ms.
        long remainingNs = 1_000_000_000L / tps - (now - tickStartNs);
        if (remainingNs <= 0L) return;
        try {
            // Thread.sleep takes milliseconds plus a nanosecond remainder.
            Thread.sleep(remainingNs / 1_000_000L, (int)(remainingNs % 1_000_000L));
        } catch (InterruptedException e) {
            // Restore the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Development-only: one log line every ~5 s so per-second rates read straight off the console. */
    private static void report(long now, int steps) {
        // The first call only sets the start of the window; that tick is not counted.
        if (reportStartNs == 0L) { reportStartNs = now; return; }
        reportTicks++;
        reportSteps += steps;
        double seconds = (now - reportStartNs) / 1e9;
        if (seconds < 5.0) return;
        LogUtils.getLogger().info("[combat-clock] {} s: {} server ticks ({} TPS), {} combat steps ({}/s){}",
            String.format(Locale.ROOT, "%.1f", seconds),
            reportTicks, String.format(Locale.ROOT, "%.1f", reportTicks / seconds),
            reportSteps, String.format(Locale.ROOT, "%.1f", reportSteps / seconds),
            lagTps > 0 ? " throttle=" + lagTps : "");
        // Start a fresh window after each report.
        reportStartNs = now; reportTicks = 0; reportSteps = 0;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so the next server start does not inherit the old clock or throttle.
        SERVER.reset();
        lagTps = 0;
        reportStartNs = 0L;
        reportTicks = 0;
        reportSteps = 0;
    }
}
