/*
 * Simulates an ultimate rush toward a moving victim step by step, with no game objects. Collision
 * is asked of a Mundo callback and geometry is handed to SuperDashRegras. passo changes an Estado:
 * it ramps speed toward topo, steers at the victim's predicted position, and returns a Passo that
 * flags contact or a run of stuck steps. passosAteContato replays passo on a copy to count steps.
 * The names "subida", "contorno" and "travado" it writes are the ones UltimateCena.modo encodes.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.superdash.SuperDashRegras;
import com.dragonminez.champions.combat.ultimate.UltimateRegras.Vec;

/** Simulação pura da investida, passo a passo. */
public final class UltimateInvestida {

    private UltimateInvestida() {}

    public static final class Numeros {
        public double vMin = 5.0, vFator = 1.25, vMax = 6.0;
        public double raioChoque = 2.2, ignicao = 0.7, aproxima = 0.7;
        public double giro = 22.0, giroPerto = 70.0, perto = 6.0;
        public int degrauMax = 2;
        public int travadoErro = 3;
        public double deslizaMin = 0.25;
        public double travadoFracao = 0.1;
        public int horizonte = 30;
    }

    public interface Mundo {
        boolean passa(Vec origem, Vec delta);
    }

    /**
     * k counts steps taken, travados counts consecutive stuck steps, and forma holds the last
     * movement name.
     */
    public static final class Estado {
        public Vec pos;
        public Vec dir = Vec.ZERO;
        public double v;
        public int k;
        public int travados;
        public String forma;

        /**
         * passo only reassigns these fields, so the copy can be stepped without moving the
         * original.
         */
        public Estado copia() {
            Estado e = new Estado();
            e.pos = pos; e.dir = dir; e.v = v; e.k = k; e.travados = travados; e.forma = forma;
            return e;
        }
    }

    public record Passo(Vec pos, String modo, double v, boolean contato, boolean parede) {}

    public static Estado novo(Vec pes) {
        Estado e = new Estado();
        e.pos = pes;
        return e;
    }

    public static double topo(Numeros n, Vec w) {
        double vw = w == null ? 0.0 : w.len();
        // Target speed is vFator times the victim speed, clamped between min(vMin, vMax) and vMax.
        // With the defaults, speed 2 gives 5.0, 4.5 gives 5.625 and 10 gives 6.0.
        return Math.min(n.vMax, Math.max(Math.min(n.vMin, n.vMax), n.vFator * vw));
    }

    public static Passo passo(Numeros n, Estado e, Vec vit, Vec w, Mundo mundo) {
        double top = topo(n, w);
        // The first step starts at no less than ignicao times top, 3.5 for top 5. Later steps
        // close aproxima of the gap, so 3.5 becomes 4.55.
        e.v = (e.k == 0) ? Math.max(e.v, n.ignicao * top) : e.v + (top - e.v) * n.aproxima;
        e.v = Math.min(n.vMax, e.v);

        Vec ate = vit.sub(e.pos);
        double dist = ate.len();
        double tc = SuperDashRegras.tempoContato(arr(e.pos), arr(vit), arr(w),
                Math.max(top, 0.1), n.raioChoque, n.horizonte);
        // Aims at the victim's position after tc steps of its velocity; top is floored at 0.1 for
        // the contact-time estimate.
        Vec pred = new Vec(vit.x() + w.x() * tc, vit.y() + w.y() * tc, vit.z() + w.z() * tc);
        Vec quer = pred.sub(e.pos);
        if (quer.len() > 1e-6) {
            double[] qn = SuperDashRegras.norm(arr(quer));
            // The first step, or one with no prior direction, snaps to the target. Later steps
            // turn by at most giro, or giroPerto within distance perto. If the prediction sits on
            // the position, the old direction is kept.
            double[] d = (e.k == 0 || e.dir.len() < 1e-9)
                    ? qn
                    : SuperDashRegras.girar(arr(e.dir), qn, dist <= n.perto ? n.giroPerto : n.giro);
            e.dir = vec(d);
        }

        Vec delta = mul(e.dir, e.v);
        e.k++;
        // Fraction of this step at which the path enters the impact sphere: 0 when already inside,
        // negative when it never enters.
        double s = entrada(e.pos, delta, vit, n.raioChoque);
        if (s >= 0.0) {
            // The shortened step is resolved without climbing. If obstacles leave the attacker
            // outside raioChoque, the step counts as stuck instead of a hit.
            SuperDashRegras.Obstaculo r = resolver(n, mundo, e.pos, mul(delta, s), false);
            e.pos = add(e.pos, vec(r.passo()));
            if (e.pos.dist(vit) > n.raioChoque + 1e-6) {
                e.forma = "travado";
                e.travados++;
                return new Passo(e.pos, "travado", e.v, false, e.travados >= n.travadoErro);
            }
            e.forma = "reto";
            e.travados = 0;
            return new Passo(e.pos, "reto", e.v, true, false);
        }

        SuperDashRegras.Obstaculo r = resolver(n, mundo, e.pos, delta, true);
        Vec feito = vec(r.passo());
        // Ratio of achieved to requested movement; a zero-length request counts as full progress.
        double prog = delta.len() > 1e-9 ? feito.len() / delta.len() : 1.0;
        String modo = r.forma() == null ? "reto"
                : ("sobe".equals(r.forma()) ? "subida"
                : ("desliza".equals(r.forma()) ? "contorno" : r.forma()));
        // A step counts as stuck when resolution reports travado or it covers less than
        // travadoFracao, e.g. 0.4 of 5.0 is 0.08. Any other step resets the run, and parede is
        // raised once travadoErro steps in a row are stuck.
        if ("travado".equals(modo) || prog < n.travadoFracao) e.travados++;
        else e.travados = 0;
        e.pos = add(e.pos, feito);
        e.forma = modo;
        return new Passo(e.pos, modo, e.v, false, e.travados >= n.travadoErro);
    }

    public static int passosAteContato(Numeros n, Estado e, Vec vit, Vec w, Mundo mundo) {
        // Works on a copy and moves the victim by w before each step. Returns the step number of
        // contact, or horizonte when a wall is flagged or no contact comes within horizonte steps.
        Estado s = e.copia();
        Vec v = vit;
        for (int j = 1; j <= n.horizonte; j++) {
            v = add(v, w);
            Passo p = passo(n, s, v, w, mundo);
            if (p.contato()) return j;
            if (p.parede()) return n.horizonte;
        }
        return n.horizonte;
    }

    /**
     * Solves |m + s·d|² = r² for the first entry along the segment. For example, o at origin, d =
     * (10,0,0), centre (5,0,0) and r 2 give s = 0.3, entering at x 3. Returns -1 for a near-zero
     * d, no real root, or a root outside [0,1].
     */
    public static double entrada(Vec o, Vec d, Vec c, double r) {
        Vec m = o.sub(c);
        double cc = dot(m, m) - r * r;
        if (cc <= 0.0) return 0.0;
        double a = dot(d, d);
        if (a < 1e-12) return -1.0;
        double b = 2.0 * dot(m, d);
        double disc = b * b - 4.0 * a * cc;
        if (disc < 0.0) return -1.0;
        double s = (-b - Math.sqrt(disc)) / (2.0 * a);
        return (s >= 0.0 && s <= 1.0) ? s : -1.0;
    }

    private static SuperDashRegras.Obstaculo resolver(Numeros n, Mundo mundo, Vec pes, Vec passo, boolean subir) {
        // Carries degrauMax and deslizaMin into SuperDashRegras' config. A null mundo treats every
        // move as free.
        SuperDashRegras.Config c = new SuperDashRegras.Config();
        c.degrauMax = n.degrauMax;
        c.deslizaMin = n.deslizaMin;
        return SuperDashRegras.resolverObstaculo(c, new SuperDashRegras.Mundo() {
            @Override public boolean livre(double[] olho, double[] delta) {
                return mundo == null || mundo.passa(vec(olho), vec(delta));
            }
            @Override public String resolver() { return "NADA"; }
        }, arr(pes), arr(passo), subir);
    }

    static double[] arr(Vec v) { return new double[]{v.x(), v.y(), v.z()}; }
    static Vec vec(double[] a) { return new Vec(a[0], a[1], a[2]); }
    static Vec add(Vec a, Vec b) { return new Vec(a.x() + b.x(), a.y() + b.y(), a.z() + b.z()); }
    static Vec mul(Vec a, double k) { return new Vec(a.x() * k, a.y() * k, a.z() * k); }
    static double dot(Vec a, Vec b) { return a.x() * b.x() + a.y() * b.y() + a.z() * b.z(); }
}
