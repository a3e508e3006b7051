/*
 * Keeps two client-side melee deadlines in monotonic milliseconds, one for the DMZ swing and one
 * for the weapon. While MeleeCadence.swapGate is on, each side's wait is taken from the other
 * side's deadline, and Long.MIN_VALUE means no deadline.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.MeleeCadence;

public final class ChampionsSwapCadenceClient {

    private ChampionsSwapCadenceClient() {
    }

    private static long dmzFreeMs = Long.MIN_VALUE;

    private static long weaponFreeMs = Long.MIN_VALUE;

    private static final MeleeCadence.Hold HOLD = new MeleeCadence.Hold();

    public static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    public static void dmzSwing(long intervalMs) {
        dmzFreeMs = nowMs() + Math.max(0L, intervalMs);
    }

    public static void weaponLock(double ms) {
        long now = nowMs();
        // A zero, negative or NaN value clears the lock, and infinity becomes 150 ms. Anything
        // else is rounded up, so 120.3 gives now + 121.
        weaponFreeMs = !(ms > 0.0) ? Long.MIN_VALUE
                : Double.isInfinite(ms) ? now + 150L : now + (long) Math.ceil(ms);
    }

    public static int dmzWaitTicks() {
        if (!MeleeCadence.swapGate() || weaponFreeMs == Long.MIN_VALUE) {
            return 0;
        }
        long wait = weaponFreeMs - nowMs();
        // Converts at 50 ms per tick, rounding up, so 120 ms left gives 3 ticks.
        return wait <= 0L ? 0 : (int) Math.ceil(wait / 50.0);
    }

    public static boolean weaponEdge(boolean edge, boolean finisherBit) {
        return HOLD.pass(edge, finisherBit, nowMs(),
                MeleeCadence.swapGate() ? dmzFreeMs : Long.MIN_VALUE);
    }

    public static boolean weaponFinisher() {
        return HOLD.finisher();
    }

    public static void dropWeaponClick() {
        HOLD.clear();
    }

    public static void reset() {
        dmzFreeMs = Long.MIN_VALUE;
        weaponFreeMs = Long.MIN_VALUE;
        HOLD.clear();
    }
}
