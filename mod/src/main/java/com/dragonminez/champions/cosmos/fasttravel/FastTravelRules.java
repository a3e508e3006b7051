package com.dragonminez.champions.cosmos.fasttravel;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/** Regras puras do fast-travel: preço, listas, recarga, desfechos e rotas de chegada. */
public final class FastTravelRules {

    private FastTravelRules() {}

    /** Distância até a casca de entrada do planeta; zero quando já está dentro dela. */
    public static double distanceToShell(Vec3 astronaut, Vec3 center, double outerR) {
        // A null vector or a non-finite radius counts as already inside; a negative radius is
        // treated as zero.
        if (astronaut == null || center == null || !Double.isFinite(outerR)) return 0.0;
        double d = astronaut.m_82554_(center) - Math.max(0.0, outerR);
        return Double.isFinite(d) ? Math.max(0.0, d) : 0.0;
    }

    /** Obstáculo esférico próximo: centro e raio. */
    public record Obstacle(double x, double y, double z, double r) {
        /**
         * The comparison is strict, so a segment passing exactly at r + extra still counts as
         * clear.
         */
        boolean hits(Vec3 start, Vec3 end, double extra) {
            return segmentDistance(start, end, new Vec3(x, y, z)) < r + extra;
        }
    }

    /**
     * Custo da viagem pela distância em blocos, limitado entre mínimo e máximo.
     * O total é arredondado para cima no passo configurado.
     */
    public static long price(double distanceBlocks, FastTravelConfig.Cost cost) {
        // The resource "none" makes the trip free and skips the configured minimum as well.
        if (cost == null || "none".equals(cost.resource)) return 0L;
        // A NaN or negative distance counts as 0 km; for example, 2500 blocks gives 2.5 km.
        double km = Double.isNaN(distanceBlocks) ? 0.0 : Math.max(0.0, distanceBlocks) / 1000.0;
        double exact = cost.base + cost.perKm * km;
        if (!Double.isFinite(exact)) exact = cost.max;
        exact = Math.max(cost.min, Math.min(cost.max, exact));
        long quantum = Math.max(1, cost.roundTo);
        // Example: an exact cost of 123.4 with roundTo 50 gives ceil(2.468) = 3, so 150. A roundTo
        // of zero or less acts as 1. Rounding up can pass max, so the result is capped again.
        long rounded = (long) Math.ceil(exact / quantum) * quantum;
        return rounded > cost.max ? cost.max : Math.max(0, rounded);
    }

    /** Exibição em quilômetros com uma casa decimal. */
    public static double km(double distanceBlocks) {
        // Example: 1234 blocks gives 12.34, which rounds to 12 and shows as 1.2 km. Negative
        // distances show as 0.
        return Math.round(Math.max(0.0, distanceBlocks) / 100.0) / 10.0;
    }

    /**
     * Casa um corpo contra IDs ou prefixos com asterisco final.
     *
     * <p>Entradas nulas ou em branco são ignoradas.</p>
     */
    public static boolean listed(String body, List<String> patterns) {
        if (body == null || patterns == null) return false;
        String id = body.trim().toLowerCase(Locale.ROOT);
        for (String raw : patterns) {
            if (raw == null || raw.isBlank()) continue;
            String p = raw.trim().toLowerCase(Locale.ROOT);
            // Both sides are trimmed and lowercased, so matching ignores case. A trailing asterisk
            // turns the pattern into a prefix match.
            if (p.endsWith("*") ? id.startsWith(p.substring(0, p.length() - 1)) : id.equals(p)) return true;
        }
        return false;
    }

    /** Tempo restante de recarga em milissegundos, limitado a um dia. */
    public static long cooldownLeft(long until, long now) {
        // 86,400,000 ms is 24 hours, so a far-future deadline never reports more than a day left.
        return until <= now ? 0L : Math.min(until - now, 86_400_000L);
    }

    /** Milissegundos convertidos em segundos, arredondados para cima. */
    public static int seconds(long leftMs) {
        if (leftMs <= 0L) return 0;
        // Example: 1001 ms shows as 2 s and 1000 ms as 1 s. Huge values saturate at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (leftMs + 999L) / 1000L);
    }

    public enum Event {
        CANCEL,
        SKIP,
        HIT,
        DEATH,
        LOGOUT,
        COMBAT,
        SCENE,
        MOVED,
        VETO,
        SERVER_STOP,
        CLIENT_DONE
    }

    public enum Outcome {
        CANCEL_REFUND,
        COMPLETE,
        CONCLUDE,
        PROTECT,
        NONE
    }

    /** Desfecho de um evento conforme a viagem já foi cobrada e/ou o teleporte já ocorreu. */
    public static Outcome outcome(Event e, boolean committed, boolean teleported) {
        // The switch has no default, so a new Event fails to compile until it gets a case. VETO
        // always refunds. Once charged, CANCEL, COMBAT and SCENE do nothing and HIT protects.
        // LOGOUT and SERVER_STOP complete the trip if it is charged but not yet teleported.
        return switch (e) {
            case CANCEL -> committed ? Outcome.NONE : Outcome.CANCEL_REFUND;
            case SKIP -> teleported ? Outcome.CONCLUDE : Outcome.COMPLETE;
            case HIT -> committed ? Outcome.PROTECT : Outcome.CANCEL_REFUND;
            case DEATH -> teleported ? Outcome.CONCLUDE : Outcome.CANCEL_REFUND;
            case LOGOUT, SERVER_STOP -> !committed ? Outcome.CANCEL_REFUND : !teleported ? Outcome.COMPLETE : Outcome.NONE;
            case COMBAT, SCENE -> committed ? Outcome.NONE : Outcome.CANCEL_REFUND;
            case MOVED -> teleported ? Outcome.NONE : Outcome.CANCEL_REFUND;
            case VETO -> Outcome.CANCEL_REFUND;
            case CLIENT_DONE -> teleported ? Outcome.CONCLUDE : Outcome.NONE;
        };
    }

    /** Menor distância entre o ponto e o segmento a→b. */
    static double segmentDistance(Vec3 a, Vec3 b, Vec3 center) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        // A zero-length segment measures from a. Clamping u to [0, 1] keeps the nearest point on
        // the segment instead of the infinite line.
        double u = len2 < 1.0e-12 ? 0.0 : Math.max(0.0, Math.min(1.0, center.m_82546_(a).m_82526_(ab) / len2));
        return a.m_82549_(ab.m_82490_(u)).m_82554_(center);
    }

    /**
     * Returns a unit vector tilted deg degrees away from axis and turned around degrees about it.
     */
    static Vec3 cone(Vec3 axis, double deg, double around) {
        Vec3 a = axis.m_82541_();
        // If the axis is nearly parallel to the first reference, the second one is used so the
        // cross products below do not collapse.
        Vec3 ref = Math.abs(a.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = a.m_82537_(ref).m_82541_(), v = a.m_82537_(u);
        double t = Math.toRadians(deg), p = Math.toRadians(around);
        return a.m_82490_(Math.cos(t)).m_82549_(u.m_82490_(Math.sin(t) * Math.cos(p))).m_82549_(v.m_82490_(Math.sin(t) * Math.sin(p))).m_82541_();
    }

    /**
     * Direção livre de obstáculos para o avanço: primeiro o alvo exato, depois anéis de 12 direções
     * inclinados a 10°, 20°, 30° e 40°. Retorna null se nenhuma estiver livre.
     */
    public static Vec3 dashDirection(Vec3 origin, Vec3 target, List<Obstacle> nearby) {
        Vec3 to = target.m_82546_(origin);
        // When origin and target coincide, the probe falls back to a fixed axis.
        if (to.m_82556_() < 1.0e-8) to = new Vec3(1, 0, 0);
        Vec3 axis = to.m_82541_();
        double dist = 42.5;
        // This gives 49 candidates in total: the direct axis plus 4 rings of 12. Each one probes
        // 42.5 blocks with an 8.5-block margin.
        for (double tilt : new double[] {0, 10, 20, 30, 40}) {
            int steps = tilt == 0 ? 1 : 12;
            for (int i = 0; i < steps; i++) {
                Vec3 dir = tilt == 0 ? axis : cone(axis, tilt, 360.0 * i / steps);
                Vec3 end = origin.m_82549_(dir.m_82490_(dist));
                boolean clear = true;
                if (nearby != null) for (Obstacle o : nearby) if (o.hits(origin, end, 8.5)) { clear = false; break; }
                if (clear) return dir;
            }
        }
        return null;
    }

    /** Lado de chegada escolhido: direção, portal de saída e fim do planeio. */
    public record Arrival(Vec3 n, Vec3 portal, Vec3 glide) {}

    /**
     * Avalia 129 direções ao redor do planeta e escolhe a de menor pontuação, favorecendo
     * a direção de origem, um ângulo de 45° com o sol e pouca inclinação vertical.
     */
    public static Arrival arrival(Vec3 center, double entryR, Vec3 origin, Vec3 sunDir, List<Obstacle> nearby) {
        Vec3 low = origin == null ? null : origin.m_82546_(center);
        // A missing or coincident origin falls back to the same fixed axis.
        Vec3 base = low == null || low.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : low.m_82541_();
        Vec3 sun = sunDir == null ? null : sunDir.m_82546_(center);
        if (sun != null && sun.m_82556_() < 1.0e-8) sun = null;
        if (sun != null) sun = sun.m_82541_();
        double portalR = entryR + FastTravelTimeline.EXIT_OUT;
        double glideR  = entryR + FastTravelTimeline.GLIDE_END;
        Vec3 best = null; double score = Double.MAX_VALUE;
        int n = 128;
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        // k < n walks a golden-angle spiral of 128 points, and k == n adds the origin direction
        // itself, for 129 candidates.
        for (int k = 0; k <= n; k++) {
            Vec3 d;
            if (k == n) d = base; else {
                double y = 1.0 - (k + 0.5) / n * 2.0, rr = Math.sqrt(Math.max(0, 1 - y * y)), th = golden * k;
                d = new Vec3(Math.cos(th) * rr, y, Math.sin(th) * rr);
                // Squashing the vertical part to 0.7 and renormalising tilts the candidates toward
                // the horizontal.
                d = new Vec3(d.f_82479_, y * 0.7, d.f_82481_).m_82541_();
            }
            Vec3 portal = center.m_82549_(d.m_82490_(portalR)), glide = center.m_82549_(d.m_82490_(glideR));
            boolean gameplayUnderground = Math.min(portal.f_82480_, glide.f_82480_) - 2.0 < FastTravelTimeline.ARRIVAL_MIN_Y;
            boolean clear = true;
            if (nearby != null) for (Obstacle o : nearby)
                if (o.hits(portal.m_82549_(d.m_82490_(FastTravelTimeline.ALEM + 10.0)), glide, 18.0)) { clear = false; break; }
            if (!clear) continue;
            // Example: a candidate 20° from base scores 7. A sun angle of 90° adds 45. A vertical
            // component of 0.5 adds 10.
            double sc = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, d.m_82526_(base))))) * 0.35;
            if (sun != null) sc += Math.abs(Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, d.m_82526_(sun))))) - 45.0);
            sc += Math.abs(d.f_82480_) * 20.0;
            // Chegadas abaixo do Y mínimo recebem uma penalidade alta, sem serem descartadas.
            if (gameplayUnderground) sc += 10_000.0;
            if (sc < score) { score = sc; best = d; }
        }
        // If every candidate is obstructed, the origin direction is used anyway.
        if (best == null) best = base;
        return new Arrival(best, center.m_82549_(best.m_82490_(portalR)), center.m_82549_(best.m_82490_(glideR)));
    }
}
