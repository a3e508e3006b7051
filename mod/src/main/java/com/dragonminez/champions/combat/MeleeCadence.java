package com.dragonminez.champions.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-side cadence for player melee: per-player schedules that pace strikes on a
 * wall-clock interval, a weapon lock that parks presses while a swing owns the arms,
 * and a hold buffer that fires a parked press once the gate opens.
 */
public final class MeleeCadence {
    /** Early allowance when checking a strike against its due time. */
    public static final long TOLERANCE_MS = 50L;

    /** How close the gate must be to opening for a press to be parked instead of dropped. */
    public static final long HOLD_MS = 200L;

    public static final long OPEN_LOCK_MS = 150L;

    private MeleeCadence() {
    }

    /** Ticks clamped to [2, 200], rounded up; a non-finite value gives 200. */
    public static int ticks(float configuredTicks) {
        // Without this, NaN would cast to 0 and end up as 2. Examples: 3.2 gives 4, 0.5 gives 2,
        // 500 gives 200.
        if (!Float.isFinite(configuredTicks)) {
            return 200;
        }
        return Math.max(2, Math.min(200, (int) Math.ceil(configuredTicks)));
    }

    /** Whether {@code now} is at least {@code interval} past {@code last}. No previous
     * strike (sentinel) or a clock that went backwards both count as ready. */
    public static boolean ready(long now, long last, int interval) {
        // The sentinel test comes first because now - MIN_VALUE would overflow.
        return last == Long.MIN_VALUE || now < last || now - last >= interval;
    }

    public static final class Schedule {
        /**
         * Long.MIN_VALUE in these fields means never set.
         */
        private long baseMs = Long.MIN_VALUE;
        private long nextMs = Long.MIN_VALUE;
        /**
         * The hand of the last accepted strike. keyed stays false until the first accept.
         */
        private int key;
        private boolean keyed;
        private long weaponFreeMs = Long.MIN_VALUE;
        private int freshKey;
        private boolean freshKnown;

        /** The due time for the last used hand; MIN_VALUE when nothing was accepted yet. */
        public long dueMs(long intervalMs) {
            return dueMs(intervalMs, key);
        }

        /** The due time for {@code arm}; under the swap gate it also waits for the weapon lock. */
        public long dueMs(long intervalMs, int arm) {
            long own = ownDueMs(intervalMs, arm);
            return swapGate ? Math.max(own, weaponFreeMs) : own;
        }

        private long ownDueMs(long intervalMs, int arm) {
            if (baseMs == Long.MIN_VALUE) {
                return Long.MIN_VALUE;
            }
            // Under the swap gate a change of hand waits for the full chained due time;
            // otherwise the interval may be shortened to the current one.
            return swapGate && keyed && (arm != key)
                    ? nextMs
                    : Math.min(nextMs, baseMs + Math.max(0L, intervalMs));
        }

        public boolean ready(long nowMs, long intervalMs) {
            return ready(nowMs, intervalMs, key);
        }

        public boolean ready(long nowMs, long intervalMs, int arm) {
            long due = dueMs(intervalMs, arm);
            // With due 1500, a press at 1450 is ready. The MIN_VALUE test comes first, so the
            // subtraction never overflows.
            return due == Long.MIN_VALUE || nowMs >= due - TOLERANCE_MS;
        }

        /** Accepts a strike and chains the clock on the due time rather than on
         * {@code nowMs}, so a late poll does not push every later strike back. */
        public void accept(long nowMs, long intervalMs) {
            accept(nowMs, intervalMs, key);
        }

        /** Accepts a strike with {@code arm}, chaining the clock on the due time. */
        public void accept(long nowMs, long intervalMs, int arm) {
            long due = dueMs(intervalMs, arm);
            // A strike accepted early within the tolerance is booked at its due time. Due 1500 and
            // accepted at 1460 gives base 1500 and next 2000 at 500 ms. A late strike is booked at
            // nowMs.
            baseMs = due == Long.MIN_VALUE ? nowMs : Math.max(nowMs, due);
            nextMs = baseMs + Math.max(0L, intervalMs);
            key = arm;
            keyed = true;
        }

        /** The instant a press may be held until while the weapon lock is about to end;
         * MIN_VALUE when there is nothing to hold for (no lock, lock nearly over, the
         * hand's own clock still closed, or the lock ends more than {@link #HOLD_MS} away). */
        public long holdMs(long nowMs, long intervalMs, int arm) {
            // The MIN_VALUE check runs before the subtraction. A lock ending within the tolerance
            // needs no hold, because ready() already passes.
            if (!swapGate || weaponFreeMs == Long.MIN_VALUE || nowMs >= weaponFreeMs - TOLERANCE_MS) {
                return Long.MIN_VALUE;
            }
            long own = ownDueMs(intervalMs, arm);
            if (own != Long.MIN_VALUE && nowMs < own - TOLERANCE_MS) {
                return Long.MIN_VALUE;
            }
            // With the lock ending at 2000, a press at 1850 is held until 2000 and a press at 1700
            // gets MIN_VALUE.
            return weaponFreeMs - nowMs <= HOLD_MS ? weaponFreeMs : Long.MIN_VALUE;
        }

        /** Locks the arms until {@code untilMs}. */
        public void weaponLock(long untilMs) {
            this.weaponFreeMs = untilMs;
        }

        /** The instant the weapon lock ends; MIN_VALUE when the swap gate is off. */
        public long weaponFreeMs() {
            return swapGate ? weaponFreeMs : Long.MIN_VALUE;
        }

        /** The chained next due time; MIN_VALUE when nothing was accepted or the swap gate is off. */
        public long dmzFreeMs() {
            return swapGate && baseMs != Long.MIN_VALUE ? nextMs : Long.MIN_VALUE;
        }

        /** Records the hand of the latest swing. */
        public void fresh(int arm) {
            this.freshKey = arm;
            this.freshKnown = true;
        }

        /** True under the swap gate when {@code arm} differs from the recorded fresh hand. */
        public boolean stale(int arm) {
            return swapGate && freshKnown && arm != freshKey;
        }
    }

    /**
     * Hold buffer for a press that arrives while the gate is closed: if the gate opens
     * within {@link #HOLD_MS} the press is kept and fires once it opens, otherwise it is
     * dropped. The press's finisher bit is carried through to the fire.
     */
    public static final class Hold {
        private long untilMs = Long.MIN_VALUE;
        private boolean finisher;
        private boolean lastFinisher;

        /**
         * @param edge        true for a new press; false to poll a held one
         * @param finisherBit whether the new press is a finisher
         * @param nowMs       current time
         * @param freeMs      when the gate opens, MIN_VALUE if it is open
         * @return true if the caller should fire now.
         */
        public boolean pass(boolean edge, boolean finisherBit, long nowMs, long freeMs) {
            boolean open = freeMs == Long.MIN_VALUE || nowMs >= freeMs;
            if (edge) {
                if (open) {
                    untilMs = Long.MIN_VALUE;
                    lastFinisher = finisherBit;
                    return true;
                }
                // Only hold a press when the gate opens soon; anything further out is dropped.
                if (HOLD_MS >= freeMs - nowMs) {
                    this.untilMs = freeMs;
                    this.finisher = finisherBit;
                } else {
                    this.untilMs = Long.MIN_VALUE;
                }
                return false;
            }
            if (untilMs == Long.MIN_VALUE) {
                return false;
            }
            if (open) {
                untilMs = Long.MIN_VALUE;
                // Fires with the finisher bit saved on the press. finisherBit is ignored when
                // polling.
                lastFinisher = finisher;
                return true;
            }
            // If the gate is still closed more than HOLD_MS after untilMs, for example at 2201
            // with untilMs 2000, the held press is dropped.
            if (nowMs > untilMs + HOLD_MS) {
                untilMs = Long.MIN_VALUE;
            }
            return false;
        }

        /** Whether the last fired press was a finisher. */
        public boolean finisher() {
            return lastFinisher;
        }

        public boolean holding() {
            return untilMs != Long.MIN_VALUE;
        }

        public void clear() {
            // lastFinisher is kept, so finisher() still reports the last fire.
            untilMs = Long.MIN_VALUE;
            finisher = false;
        }
    }

    /**
     * Read once at class load. Any value other than "false" (case ignored), including no value,
     * turns the gate on. The field is volatile so a later toggle is seen by every thread.
     */
    private static volatile boolean swapGate = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.swapCadence"));

    /** Whether the swap-spanning cadence is in force (default on; off with
     * {@code -Ddragonminez.champions.swapCadence=false}). */
    public static boolean swapGate() {
        return swapGate;
    }

    public static void swapGate(boolean on) {
        swapGate = on;
    }

    /**
     * A schedule lives until forget() or clearAll().
     */
    private static final Map<UUID, Schedule> SCHEDULES = new ConcurrentHashMap<>();

    public static Schedule schedule(UUID player) {
        // Unlike existing(), this does not take a null id, because ConcurrentHashMap rejects null
        // keys.
        return SCHEDULES.computeIfAbsent(player, id -> new Schedule());
    }

    public static Schedule existing(UUID player) {
        return player == null ? null : SCHEDULES.get(player);
    }

    public static void forget(UUID player) {
        if (player != null) {
            SCHEDULES.remove(player);
        }
    }

    public static void clearAll() {
        SCHEDULES.clear();
    }

    public static long intervalMs(int ticks) {
        // At 50 ms per tick, 4 ticks give 200 ms. The cast to long comes before the multiply.
        return (long) ticks * 50L;
    }
}
