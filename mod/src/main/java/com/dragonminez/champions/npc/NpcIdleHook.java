package com.dragonminez.champions.npc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The check a server hook (the Arclight entity tick) asks before ticking a hybrid NPC.
 * It keeps counts of what it answered for the periodic report.
 */
public final class NpcIdleHook {

    private static final AtomicLong CHECKS = new AtomicLong();
    private static final AtomicLong ASLEEP = new AtomicLong();

    private NpcIdleHook() {}

    /** True when the NPC must tick: the gate is off or it does not find the NPC idle. */
    public static boolean hybridAwake(boolean enabled, int tick, NpcIdleGate.Facts facts) {
        CHECKS.incrementAndGet();
        boolean acordado = NpcIdleGate.evaluate(enabled, tick, facts) != NpcIdleGate.Verdict.IDLE;
        if (!acordado) ASLEEP.incrementAndGet();
        return acordado;
    }

    /** "checks=N skipped=M" since the last report; the counts start again from zero. */
    public static String reportAndReset() {
        return "checks=" + CHECKS.getAndSet(0) + " skipped=" + ASLEEP.getAndSet(0);
    }
}
