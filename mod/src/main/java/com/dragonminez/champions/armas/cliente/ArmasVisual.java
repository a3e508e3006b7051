/*
 * Turns a fighter's two recorded animation samples into playback times, timeline segments and clip
 * requests. A fraction alfa from 0 to 1 is scaled to 0..50 and split into two halves of 25, each
 * backed by one entry of L.sub. tempo, clipe and seq read a single point, while trechos rebuilds
 * the whole window as at most six linear Trecho segments that ativo searches. misturaEntrada and
 * transicao size a blend in ticks so that it ends by the step's ativo0 time. pedir compares the
 * wanted clip and time with a Pista to decide whether a new Pedido is needed.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Mat;
import com.dragonminez.champions.armas.logica.Passo;

public final class ArmasVisual {

    private ArmasVisual() {}

    public static final double VEL_PARADA = 0.001;

    /**
     * Eases the drawn yaw toward the entity's yaw only in states 0, 2, 4, 7 and 14. Each call
     * closes 35% of the Mat.difAng gap for NPCs and 60% for others; in other states the yaw is
     * left unchanged.
     */
    static void atualizarYawLivre(Lutador L) {
        int e = L.estado;
        if (e == 0 || e == 2 || e == 4 || e == 7 || e == 14) {
            L.yaw += Mat.difAng(L.ent.yaw, L.yaw) * (L.npc ? 0.35 : 0.6);
        }
    }

    /**
     * State 0 while flying never gets a clip. A player without the weapon in hand is refused in
     * the listed states; every other case is allowed.
     */
    static boolean permiteClipe(int estado, boolean jogador, boolean armaNaMao, boolean voando) {

        if (estado == 0 && voando) return false;

        if (jogador && !armaNaMao) {
            return switch (estado) {
                case 0, 1, 2, 3, 4, 7, 10, 13, 14 -> false;
                default -> true;
            };
        }
        return true;
    }

    private static double clamp(double v, double a, double b) { return v < a ? a : v > b ? b : v; }

    /**
     * The order of the checks matters. A half that starts the current sequence ramps from
     * V.tInicio to t1. A half with any other sequence change, or whose time ran backwards, snaps
     * to t1. An anda of zero or less holds t0. Otherwise t0 holds for congela units, then runs
     * linearly over anda. For example, t0 100, t1 200, congela 5, anda 10 and u 10 give 150.
     */
    public static double tempo(Lutador L, double alfa) {
        double x = clamp(alfa, 0, 1) * 50.0;
        int s = x < 25.0 ? 0 : 1;
        Lutador.SubRegistro R = L.sub[s];
        double u = x - s * 25;
        Lutador.Visual V = L.vis;
        if (R.seq1 == V.seq && R.seq0 != R.seq1) return V.tInicio + (R.t1 - V.tInicio) * clamp(u / 25.0, 0, 1);
        if (R.seq0 != R.seq1 || R.t1 < R.t0) return R.t1;
        if (R.anda <= 0) return R.t0;
        return R.t0 + (R.t1 - R.t0) * clamp((u - R.congela) / R.anda, 0, 1);
    }

    /**
     * A half recorded under the current sequence uses the current clip; otherwise the previous
     * clip is used.
     */
    public static String clipe(Lutador L, double alfa) {
        double x = clamp(alfa, 0, 1) * 50.0;
        int s = x < 25.0 ? 0 : 1;
        return L.sub[s].seq1 == L.vis.seq ? L.vis.clipe : L.vis.clipeAnt;
    }

    public static int seq(Lutador L, double alfa) {
        double x = clamp(alfa, 0, 1) * 50.0;
        int s = x < 25.0 ? 0 : 1;
        return L.sub[s].seq1 == L.vis.seq ? L.vis.seq : L.vis.seqAnt;
    }

    /**
     * A linear piece of the timeline: from x = de onward, the time is t0 + vel × (x − de). comeca
     * marks a sequence start, which juntar never merges away.
     */
    public static final class Trecho {
        public String clipe = "";
        public int seq;
        public double de;
        public double t0;
        public double vel;
        public boolean comeca;

        public double mistura;

        void por(double de, String clipe, int seq, double t0, double vel, boolean comeca, double mistura) {
            this.de = de; this.clipe = clipe == null ? "" : clipe; this.seq = seq;
            this.t0 = t0; this.vel = vel; this.comeca = comeca; this.mistura = mistura;
        }

        public double em(double x) { return t0 + vel * (x - de); }

        @Override
        public String toString() {
            return String.format("[%s#%d de %.1f: t0 %.2f vel %.3f%s]",
                    clipe, seq, de, t0, vel, comeca ? " começa" : "");
        }
    }

    /**
     * Six slots are enough for trechos, because each half emits at most three segments: a hold, a
     * ramp and a hold.
     */
    public static Trecho[] novos() {
        Trecho[] t = new Trecho[6];
        for (int i = 0; i < t.length; i++) t[i] = new Trecho();
        return t;
    }

    /**
     * Follows tempo's cases for both halves and appends segments in increasing de, which ativo
     * relies on. For example, congela 5 and anda 10 give a hold at base, a ramp from base + 5 with
     * vel (t1 − t0) / 10, and a hold at t1 from base + 15.
     */
    public static int trechos(Lutador L, Trecho[] out) {
        int n = 0;
        Lutador.Visual V = L.vis;
        for (int s = 0; s < 2; s++) {
            Lutador.SubRegistro R = L.sub[s];
            double base = s * 25;
            String c = R.seq1 == V.seq ? V.clipe : V.clipeAnt;
            int q = R.seq1 == V.seq ? V.seq : V.seqAnt;
            if (R.seq1 == V.seq && R.seq0 != R.seq1) {

                n = juntar(out, n, base, V.clipe, V.seq, V.tInicio,
                        (R.t1 - V.tInicio) / 25.0, true, V.mistura);
            } else if (R.seq0 != R.seq1 || R.t1 < R.t0) {

                n = juntar(out, n, base, c, q, R.t1, 0, R.seq0 != R.seq1, 0);
            } else if (R.anda <= 0) {

                n = juntar(out, n, base, c, q, R.t0, 0, false, 0);
            } else {
                if (R.congela > 0) n = juntar(out, n, base, c, q, R.t0, 0, false, 0);
                n = juntar(out, n, base + Math.max(0, R.congela), c, q, R.t0,
                        (R.t1 - R.t0) / R.anda, false, 0);
                double fim = Math.max(0, R.congela) + R.anda;
                if (fim < 25 - 1e-9) n = juntar(out, n, base + fim, c, q, R.t1, 0, false, 0);
            }
        }
        return n;
    }

    // Appends a segment unless it just continues the previous one; never writes past the array.
    private static int juntar(Trecho[] out, int n, double de, String clipe, int seq,
                              double t0, double vel, boolean comeca, double mistura) {
        if (n > 0 && !comeca) {
            Trecho a = out[n - 1];

            // Merges only when the previous segment, extended to de, already lands on t0 at the
            // same speed, so one steady ramp across both halves stays a single segment.
            if (a.seq == seq && a.clipe.equals(clipe == null ? "" : clipe)
                    && Math.abs(a.vel - vel) < 1e-6 && Math.abs(a.em(de) - t0) < 1e-6) {
                return n;
            }
        }
        // A segment beyond the array's capacity is dropped instead of overflowing it.
        if (n >= out.length) return n;
        out[n].por(de, clipe, seq, t0, vel, comeca, mistura);
        return n + 1;
    }

    public static Trecho ativo(Trecho[] tr, int n, double x) {
        Trecho a = null;
        // Returns the last segment that starts at or before x, or null when x comes before the
        // first one.
        for (int i = 0; i < n; i++) if (tr[i].de <= x + 1e-9) a = tr[i];
        return a;
    }

    /**
     * Caps the blend so that it ends by ativo0. For example, mistura 100, t0 200, ativo0 300 and
     * vel 2 leave 50 units, so the result is 50. A t0 at or past ativo0 gives 0.
     */
    public static double misturaEntrada(double mistura, Passo p, double t0, double vel) {
        if (mistura <= 0) return 0;
        if (p != null && p.ativo0 > 0 && vel > 1e-6) {
            double ate = (p.ativo0 - t0) / vel;
            if (ate <= 0) return 0;
            return Math.min(mistura, ate);
        }
        return mistura;
    }

    public static int transicaoTicks(double misturaMs) {
        // Converts to 50-unit ticks without ever reaching zero for a positive blend: 20 gives 1,
        // 70 gives 1 and 80 gives 2.
        return misturaMs <= 0 ? 0 : (int) Math.max(1, Math.round(misturaMs / 50.0));
    }

    public static int transicao(double misturaMs, Passo p, double t0, double vel) {

        final double BASE = 50;
        int T = transicaoTicks(misturaEntrada(misturaMs, p, t0, Math.max(vel, 1e-6)));
        // Rounding can push the blend past ativo0, so T is floored again. For example, 40 units
        // left at vel 1 gives 50 > 40, and T drops to 0.
        if (T > 0 && p != null && p.ativo0 > 0 && vel > 1e-6 && T * BASE * vel > p.ativo0 - t0) {
            T = (int) Math.floor((p.ativo0 - t0) / (BASE * vel));
        }
        return Math.max(0, T);
    }

    public static final class Pista {
        public String clipe = "";
        public int seq;
        public double t0;
        public double vel;
        public float runAt;
        public float at;
        public boolean tem;

        /**
         * Advances 50 × vel per tick after runAt, and lies behind t0 before runAt.
         */
        public double tempo(float agora) { return t0 + (agora - runAt) * 50.0f * vel; }
        public void limpar() { tem = false; clipe = ""; }
    }

    public record Pedido(float at, float runAt, double from, double vel, int transicao,
                         String clipe, int seq) {}

    public static Pedido pedir(Pista p, float at, String clipe, int seq, double t0, double vel,
                               double misturaMs, Passo passo, double tol) {
        // An empty track, or any change of seq or clip, counts as a fresh start and gets a blend.
        boolean novo = !p.tem || p.seq != seq || !p.clipe.equals(clipe);

        // If the same clip is already within tol of the wanted time at nearly the same speed, no
        // request is needed and null is returned.
        if (!novo && Math.abs(p.tempo(at) - t0) < tol && Math.abs(p.vel - vel) < 0.01) return null;

        // A correction on the same clip keeps only the ticks still left of a pending transition.
        int T = novo ? transicao(misturaMs, passo, t0, vel)
                : (p.runAt > at ? (int) Math.ceil(p.runAt - at) : 0);
        // The clip starts where it will be once the transition ends. For example, t0 100, vel 1
        // and T 2 give from 200, running from at + 2.
        double from = t0 + T * 50.0 * vel;
        p.at = at; p.runAt = at + T; p.t0 = from; p.vel = vel;
        p.clipe = clipe; p.seq = seq; p.tem = true;
        return new Pedido(at, at + T, from, vel, T, clipe, seq);
    }
}
