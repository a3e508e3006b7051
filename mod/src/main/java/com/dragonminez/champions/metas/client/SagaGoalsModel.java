package com.dragonminez.champions.metas.client;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Modelo puro (sin UI ni Minecraft) de la pestaña Recompensas: agrupa las filas por saga nativa,
 * etiqueta cada objetivo ({@code paid} → CLAIMED, {@code archived} → ARCHIVED, {@code pending} →
 * PENDING; si no, según el estado nativo) y calcula filtros y totales. El origen nativo entra por
 * {@link Source}.
 */
public final class SagaGoalsModel {

    // === Estado de un objetivo ===
    public enum State { LOCKED, PROGRESS, READY, CLAIMED, ARCHIVED, PENDING }

    // === Filtros del panel (chips) ===
    public enum Filter {
        ALL, READY, PROGRESS, CLAIMED, LOCKED;

        /**
         * The groupings match totals(): PENDING counts as progress and ARCHIVED as claimed, so
         * count(f) equals the number of goals accepted.
         */
        public boolean accepts(State s) {
            return switch (this) {
                case ALL -> true;
                case READY -> s == State.READY;
                case PROGRESS -> s == State.PROGRESS || s == State.PENDING;
                case CLAIMED -> s == State.CLAIMED || s == State.ARCHIVED;
                case LOCKED -> s == State.LOCKED;
            };
        }
    }

    /** Fila del snapshot; {@code amount} en decimal. */
    public record Row(String key, String sagaKey, String nativeSagaId, int mission, String amount) {}

    /** Estado nativo de la misión, leído del {@code PlayerQuestData} del cliente. */
    public enum Native { NONE, AVAILABLE, ACCEPTED, FAILED, SUCCESS }

    /** Origen nativo (progreso + lectura de la definición). Implementado en el cliente lógico. */
    public interface Source {
        /** Estado nativo de la misión. */
        Native status(String nativeSagaId, int mission);

        /** {objetivos completados, objetivos totales}. */
        int[] progress(String nativeSagaId, int mission);

        /** Título localizado de la misión (o placeholder). */
        String missionTitle(String nativeSagaId, int mission);

        /** Nombre localizado de la saga (fallback: el {@code sagaKey}). */
        String sagaName(String nativeSagaId, String sagaKey);

        /** ¿Saga desbloqueada? */
        boolean sagaUnlocked(String nativeSagaId);
    }

    /** Objetivo ya resuelto para la UI. */
    public record Goal(String key, String sagaKey, String nativeSagaId, int mission, String title,
                       BigInteger amount, State state, int progress, int required, Native nativeStatus) {}

    /** Totales de una lista de objetivos. */
    public record Totals(int count, int ready, int progress, int claimed, int locked,
                         BigInteger readyTp, BigInteger claimedTp, BigInteger totalTp) {
        public static final Totals EMPTY = new Totals(0, 0, 0, 0, 0,
                BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);

        /**
         * Includes archived goals, because they are counted in claimed.
         */
        public int done() {
            return ready + claimed;
        }

        public int count(Filter f) {
            return switch (f) {
                case ALL -> count;
                case READY -> ready;
                case PROGRESS -> progress;
                case CLAIMED -> claimed;
                case LOCKED -> locked;
            };
        }
    }

    public record Saga(String nativeSagaId, String sagaKey, String name, boolean unlocked,
                       List<Goal> goals, Totals totals) {}

    private SagaGoalsModel() {}

    /**
     * Construye el modelo agrupando las filas por saga nativa, con los objetivos en orden de misión.
     */
    public static List<Saga> build(List<Row> rows, Set<String> paid, Set<String> archived,
                                   Set<String> pending, Source source) {
        // The LinkedHashMap keeps sagas in the order their first row arrived.
        Map<String, List<Row>> bySaga = new LinkedHashMap<>();
        for (Row r : rows) bySaga.computeIfAbsent(r.nativeSagaId(), k -> new ArrayList<>()).add(r);
        List<Saga> out = new ArrayList<>();
        for (Map.Entry<String, List<Row>> entry : bySaga.entrySet()) {
            List<Row> list = new ArrayList<>(entry.getValue());
            // Sorts a copy, so the caller's rows keep their order.
            list.sort(Comparator.comparingInt(Row::mission));
            String nativeId = entry.getKey();
            // The entry holds at least one row. sagaKey comes from the row with the lowest
            // mission.
            String sagaKey = list.get(0).sagaKey();
            boolean unlocked = source.sagaUnlocked(nativeId);
            List<Goal> goals = new ArrayList<>();
            for (Row r : list) {
                Native n = source.status(nativeId, r.mission());
                State s = state(r.key(), n, unlocked, paid, archived, pending);
                // Progress is read only for accepted missions; every other state shows 0 of 0.
                int[] p = n == Native.ACCEPTED ? source.progress(nativeId, r.mission()) : new int[]{0, 0};
                // A null or short array from the source, and any negative values, become zeros.
                if (p == null || p.length < 2) p = new int[]{0, 0};
                goals.add(new Goal(r.key(), sagaKey, nativeId, r.mission(),
                        source.missionTitle(nativeId, r.mission()), amount(r.amount()),
                        s, Math.max(0, p[0]), Math.max(0, p[1]), n));
            }
            out.add(new Saga(nativeId, sagaKey, source.sagaName(nativeId, sagaKey), unlocked,
                    List.copyOf(goals), totals(goals)));
        }
        return List.copyOf(out);
    }

    /** Etiqueta de UNA fila (paid > archived > pending > success > accepted/failed > available > locked). */
    static State state(String key, Native n, boolean sagaUnlocked,
                       Set<String> paid, Set<String> archived, Set<String> pending) {
        // The server sets win over native status: paid, then archived, then pending.
        if (paid.contains(key)) return State.CLAIMED;
        if (archived.contains(key)) return State.ARCHIVED;
        if (pending.contains(key)) return State.PENDING;
        if (n == Native.SUCCESS) return State.READY;
        if (n == Native.ACCEPTED || n == Native.FAILED) return State.PROGRESS;
        // Disponible cuenta como progreso solo si la saga está desbloqueada.
        if (n == Native.AVAILABLE && sagaUnlocked) return State.PROGRESS;
        return State.LOCKED;
    }

    public static Totals totals(List<Goal> goals) {
        int ready = 0, progress = 0, claimed = 0, locked = 0;
        BigInteger readyTp = BigInteger.ZERO, claimedTp = BigInteger.ZERO, total = BigInteger.ZERO;
        for (Goal g : goals) {
            // Total TP includes every state, locked goals among them.
            total = total.add(g.amount());
            switch (g.state()) {
                case READY -> { ready++; readyTp = readyTp.add(g.amount()); }
                case PROGRESS, PENDING -> progress++;
                case CLAIMED -> { claimed++; claimedTp = claimedTp.add(g.amount()); }
                // Archived goals add to the claimed count but not to claimedTp. Claimed 100 plus
                // archived 50 gives claimed 2 and claimedTp 100.
                case ARCHIVED -> claimed++;
                case LOCKED -> locked++;
            }
        }
        return new Totals(goals.size(), ready, progress, claimed, locked, readyTp, claimedTp, total);
    }

    public static Totals totalsOf(List<Saga> sagas) {
        List<Goal> all = new ArrayList<>();
        for (Saga s : sagas) all.addAll(s.goals());
        return totals(all);
    }

    /** Objetivos de una saga (o todas) que pasan el filtro, en orden de misión. */
    public static List<Goal> list(List<Saga> sagas, String nativeSagaId, Filter filter) {
        List<Goal> out = new ArrayList<>();
        for (Saga s : sagas) {
            // A null id lists every saga.
            if (nativeSagaId != null && !nativeSagaId.equals(s.nativeSagaId())) continue;
            for (Goal g : s.goals()) if (filter.accepts(g.state())) out.add(g);
        }
        return out;
    }

    /** Llaves de los objetivos listos de todas las sagas. */
    public static List<String> readyKeys(List<Saga> sagas) {
        List<String> out = new ArrayList<>();
        for (Saga s : sagas) for (Goal g : s.goals()) if (g.state() == State.READY) out.add(g.key());
        return out;
    }

    /**
     * Vista inicial del board ({@code [nativeSagaId, filterName]}): con algún objetivo listo, global
     * en READY; si no, la primera saga con un objetivo en progreso; si no, global en ALL.
     */
    public static String[] initialView(List<Saga> sagas) {
        Totals t = totalsOf(sagas);
        if (t.ready() > 0) return new String[]{null, Filter.READY.name()};
        for (Saga s : sagas) {
            // Only PROGRESS selects a saga here; PENDING goals do not.
            for (Goal g : s.goals()) if (g.state() == State.PROGRESS) return new String[]{s.nativeSagaId(), Filter.ALL.name()};
        }
        return new String[]{null, Filter.ALL.name()};
    }

    /** Saga por id nativo (o null). */
    public static Saga saga(List<Saga> sagas, String nativeSagaId) {
        if (nativeSagaId == null) return null;
        for (Saga s : sagas) if (s.nativeSagaId().equals(nativeSagaId)) return s;
        return null;
    }

    /** TP de una cantidad decimal; 0 si vacía o inválida. */
    public static BigInteger amount(String raw) {
        try {
            // "250" gives 250, and null, empty or "abc" give 0. A signed value such as "-5" parses
            // as -5.
            return raw == null || raw.isEmpty() ? BigInteger.ZERO : new BigInteger(raw);
        } catch (NumberFormatException e) {
            return BigInteger.ZERO;
        }
    }

    /** Interpolación lineal entera de la animación de la barra. */
    public static BigInteger lerp(BigInteger from, BigInteger to, float t) {
        // NaN fails both tests and rounds to k = 0, so it returns from.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        BigInteger span = to.subtract(from);
        // t is scaled to millionths. From 100 to 200 at t = 0.25 gives k = 250000, span 100,
        // result 125.
        long k = Math.round(t * 1_000_000.0);
        // BigInteger division truncates toward zero, which also holds when to is below from.
        return from.add(span.multiply(BigInteger.valueOf(k)).divide(BigInteger.valueOf(1_000_000L)));
    }

}
