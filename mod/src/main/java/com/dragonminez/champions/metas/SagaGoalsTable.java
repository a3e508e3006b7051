package com.dragonminez.champions.metas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The natural Saga mission that unlocks each visual goal.
 *
 * <p>The operator declares the pairing that already exists in Saga; this mod
 * never completes a mission. The only question we ever ask Saga is
 * {@code StatsData#isQuestCompleted(nativeSaga + ":" + mission)}.</p>
 *
 * <p>The live references are replaced whole on publish, so a rebuild never
 * serves readers half of it.</p>
 */
public final class SagaGoalsTable {
    /** Upper bound on staged rows. */
    public static final int MAX_ROWS = 512;

    /**
     * One pairing. {@code amount} is a base-unit decimal string with leading
     * zeros stripped; it is never converted to a number here.
     */
    public record Goal(String key, String sagaKey, String nativeSagaId, int mission, String amount) {
        /** What {@code StatsData#isQuestCompleted} expects. */
        public String nativeQuestKey() {
            // This uses nativeSagaId, while the goal key uses sagaKey; for example "abc_1" and
            // mission 7 give "abc_1:7".
            return nativeSagaId + ":" + mission;
        }
    }

    /** Staged rows, until the batch is published whole. */
    private static final List<Goal> staged = new ArrayList<>();
    private static volatile List<Goal> live = List.of();
    private static volatile Map<String, Goal> byKey = Map.of();
    /** Bumped on every publish/clear. */
    private static volatile int revision;

    private SagaGoalsTable() {
    }

    /**
     * Discards only staged rows. The live table is untouched until publish.
     */
    public static synchronized void begin() {
        staged.clear();
    }

    /**
     * Stages one row. Rejection leaves the live table intact.
     */
    public static synchronized boolean define(String sagaKey, String nativeSagaId, int mission, String amount) {
        if (!validSagaKey(sagaKey) || !validNativeId(nativeSagaId)) return false;
        // The range 1..999 matches the mission part accepted by validKey.
        if (mission < 1 || mission > 999) return false;
        if (!validAmount(amount)) return false;
        // The 513th row is rejected, and so is every row after it.
        if (staged.size() >= MAX_ROWS) return false;

        String key = key(sagaKey, mission);
        // The key is sagaKey plus mission, so the first row with that key wins even if its native
        // id differs.
        for (Goal existing : staged) {
            if (existing.key().equals(key)) return false;
        }

        staged.add(new Goal(key, sagaKey, nativeSagaId, mission, stripZeros(amount)));
        return true;
    }

    /**
     * Publishes the staged batch whole. Returns how many rows went live.
     */
    public static synchronized int publish() {
        // The immutable copy gives readers a snapshot, so staged can be cleared and reused.
        List<Goal> rows = List.copyOf(staged);

        Map<String, Goal> map = new LinkedHashMap<>();
        // Keys are unique because define rejects duplicates. LinkedHashMap keeps registration
        // order.
        for (Goal goal : rows) map.put(goal.key(), goal);

        live = rows;
        byKey = Collections.unmodifiableMap(map);
        // Every push carries the revision.
        revision++;
        staged.clear();
        // Publishing an empty stage empties the live table, which makes the service report status
        // 0.
        return rows.size();
    }

    /** Drops both the staged and the live rows. */
    public static synchronized void clear() {
        staged.clear();
        live = List.of();
        byKey = Map.of();
        revision++;
    }

    /* READ ----------------------------------------------------------- */

    /** Live snapshot. Order is registration order. */
    public static List<Goal> goals() {
        return live;
    }

    public static Goal get(String key) {
        // The guard matters while byKey is Map.of(), whose get(null) throws NullPointerException.
        return key == null ? null : byKey.get(key);
    }

    /** True when no rows are live. */
    public static boolean isEmpty() {
        return live.isEmpty();
    }

    public static int revision() {
        return revision;
    }

    /* VALIDATION ----------------------------------------------------- */

    public static String key(String sagaKey, int mission) {
        return sagaKey + ":" + mission;
    }

    public static boolean validSagaKey(String value) {
        return value != null && value.matches("[a-z0-9]{1,24}");
    }

    public static boolean validNativeId(String value) {
        return value != null && value.matches("[a-z0-9_]{1,48}");
    }

    public static boolean validKey(String value) {
        return value != null && value.length() <= 32
                && value.matches("[a-z0-9]{1,24}:[1-9][0-9]{0,2}");
    }

    /**
     * Exact base-unit positive integer: decimal digits, no sign/decimal
     * point, at least one non-zero digit, max 48 characters. The mod never
     * touches this value arithmetically.
     */
    public static boolean validAmount(String value) {
        if (value == null || value.isEmpty() || value.length() > 48) return false;
        boolean nonZero = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') return false;
            if (ch != '0') nonZero = true;
        }
        return nonZero;
    }

    private static String stripZeros(String amount) {
        int i = 0;
        while (i < amount.length() - 1 && amount.charAt(i) == '0') i++;
        return amount.substring(i);
    }
}
