/*
 * Computes camera placement for a boss fight. seguir frames one player together with the boss's
 * aim point, and geral frames every fighter together with the boss. Both step the eye outward over
 * a distance range derived from the boss's size until cabe accepts all points inside a
 * margin-shrunk frustum, with focoCentrado aiming at the middle of the point set. When no distance
 * fits, they return a Quadro with coube false that frames fewer points. seguro passes the eye
 * through CameraSegura.resolver, guardaDoQuadro searches upward for a clear height, and the
 * remaining stateless helpers pick target ids, smooth motion and read state strings.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

import java.util.List;
import java.util.Locale;

public final class EcoEnquadra {

    /**
     * Fraction of the lens half-angle tangents that points must stay within in cabe, so 0.8 leaves
     * a border of 20% on every side.
     */
    public static final double MARGEM = 0.8;
    /**
     * Pitch limits in degrees for focoCentrado: the view may tilt at most 28 degrees up and 50
     * degrees down.
     */
    public static final double PITCH_CIMA = 28.0;
    public static final double PITCH_BAIXO = 50.0;
    public static final double ALTURA_LUTADOR = 1.9;
    /**
     * Sideways eye offset per unit of distance in olhoSeguir.
     */
    public static final double LADO = 0.22;
    /**
     * The follow eye rises ALTO_BASE + ALTO_K * d + extra, so d = 10 gives 1.6 + 2.8 = 4.4 before
     * extra.
     */
    public static final double ALTO_BASE = 1.6;
    public static final double ALTO_K = 0.28;

    private EcoEnquadra() {
    }

    static double finito(double v, double fallback) {
        return Double.isFinite(v) ? v : fallback;
    }

    static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * tanV clamps fovV to 20..150 degrees and returns the tangent of half of it, so 70 gives tan
     * 35° ≈ 0.70. tanH scales that by the aspect ratio, floored at 0.5.
     */
    public record Lente(double fovV, double aspecto) {

        public double tanV() {
            double v = Math.max(20.0, Math.min(150.0, fovV));
            return Math.tan(Math.toRadians(v) / 2.0);
        }

        public double tanH() {
            return tanV() * Math.max(0.5, aspecto);
        }
    }

    /**
     * tamanho takes the largest of 2, topo and half of largura, treating non-finite values as 0,
     * so topo 6 and largura 20 give 10.
     */
    public record Boss(double[] base, double mira, double topo, double largura) {

        public double[] miraNoMundo() {
            return new double[]{base[0], base[1] + mira, base[2]};
        }

        public double tamanho() {
            return Math.max(2.0,
                    Math.max(EcoEnquadra.finito(topo, 0.0), EcoEnquadra.finito(largura, 0.0) * 0.5));
        }
    }

    /**
     * coube is true only when the frustum test passed; false marks a fallback framing.
     */
    public record Quadro(double[] olho, double[] foco, double distancia, boolean coube) {
    }

    public record Lutador(String id, double[] pes, boolean caido) {
    }

    /**
     * Follow distance range grows with boss size. Size 2 gives 4.6..16 because the lower clamp of
     * 16 lifts 14.9; size 10 gives 5.0..18.5.
     */
    public static double[] faixaSeguir(Boss boss) {
        double t = boss.tamanho();
        double minD = clamp(4.5 + 0.05 * t, 4.5, 9.0);
        double maxD = clamp(14.0 + 0.45 * t, 16.0, 64.0);
        return new double[]{minD, maxD};
    }

    /**
     * Wider range for the overview shot. Size 10 gives 10..48; size 2 gives 10..41.6 because the
     * minimum clamps up to 10.
     */
    public static double[] faixaGeral(Boss boss) {
        double t = boss.tamanho();
        double minD = clamp(8.0 + 0.2 * t, 10.0, 30.0);
        double maxD = clamp(40.0 + 0.8 * t, 40.0, 100.0);
        return new double[]{minD, maxD};
    }

    /**
     * Unit direction in the XZ plane, or null when the horizontal gap is under 0.5. Callers then
     * substitute a default direction.
     */
    static double[] horizontal(double[] de, double[] para) {
        double dx = para[0] - de[0];
        double dz = para[2] - de[2];
        double n = Math.hypot(dx, dz);
        if (n < 0.5) {
            return null;
        }
        return new double[]{dx / n, 0.0, dz / n};
    }

    /**
     * Measures yaw so that (0,0,1) is 0° and (-1,0,0) is 90°, adds giroGraus and rebuilds a unit
     * vector. Y is dropped, so any horizontal input comes back normalized.
     */
    public static double[] girar(double[] dir, double giroGraus) {
        double ang = Math.toDegrees(Math.atan2(-dir[0], dir[2]));
        double rad = Math.toRadians(ang + giroGraus);
        return new double[]{-Math.sin(rad), 0.0, Math.cos(rad)};
    }

    private static double[] mais(double[] base, double[] dir, double d) {
        return new double[]{base[0] + dir[0] * d, base[1] + dir[1] * d, base[2] + dir[2] * d};
    }

    private static double[] subir(double[] p, double y) {
        return new double[]{p[0], p[1] + y, p[2]};
    }

    /**
     * Degrees above the horizontal from olho to alvo, negative when alvo is lower.
     */
    private static double pitch(double[] olho, double[] alvo) {
        double dx = alvo[0] - olho[0];
        double dy = alvo[1] - olho[1];
        double dz = alvo[2] - olho[2];
        return Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
    }

    /**
     * Requires a non-empty pontos, since pontos[0] sets the focus distance. Angles are taken
     * relative to the first point and wrapped by IEEEremainder into ±π, so points straddling the
     * seam still average correctly. For example, 170° and -170° give ref 170°, rel 20°, yaw 180°.
     * The extremes start at 0 because the reference point itself is at 0.
     */
    public static double[] focoCentrado(double[] olho, double[][] pontos) {
        double menorX = 0.0;
        double maiorX = 0.0;
        double menorP = Double.POSITIVE_INFINITY;
        double maiorP = Double.NEGATIVE_INFINITY;
        double ref = Double.NaN;
        for (double[] p : pontos) {
            double ang = Math.atan2(p[2] - olho[2], p[0] - olho[0]);
            if (Double.isNaN(ref)) {
                ref = ang;
            }
            double rel = Math.IEEEremainder(ang - ref, 2.0 * Math.PI);
            menorX = Math.min(menorX, rel);
            maiorX = Math.max(maiorX, rel);
            double pit = pitch(olho, p);
            menorP = Math.min(menorP, pit);
            maiorP = Math.max(maiorP, pit);
        }
        double yaw = ref + (menorX + maiorX) / 2.0;
        // Midpoint of the extreme pitches, clamped to -PITCH_BAIXO..PITCH_CIMA.
        double pit = Math.toRadians(clamp((menorP + maiorP) / 2.0, -PITCH_BAIXO, PITCH_CIMA));
        double comp = Math.max(1.0, CameraSegura.distancia(olho, pontos[0]));
        double cx = Math.cos(pit);
        return new double[]{
                olho[0] + cx * Math.cos(yaw) * comp,
                olho[1] + Math.sin(pit) * comp,
                olho[2] + cx * Math.sin(yaw) * comp
        };
    }

    // Projects each point into camera space and checks it stays inside the scaled view frustum.
    public static boolean cabe(double[] olho, double[] foco, Lente lente, double[][] pontos,
                               double margem) {
        double fx = foco[0] - olho[0];
        double fy = foco[1] - olho[1];
        double fz = foco[2] - olho[2];
        double fn = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // A focus on the eye has no direction, so nothing can be judged to fit.
        if (fn < 1e-6) {
            return false;
        }
        fx /= fn;
        fy /= fn;
        fz /= fn;
        // Right vector is forward crossed with world up, kept horizontal. It vanishes when looking
        // straight up or down, which is rejected below.
        double rx = -fz;
        double rz = fx;
        double rn = Math.hypot(rx, rz);
        if (rn < 1e-6) {
            return false;
        }
        rx /= rn;
        rz /= rn;
        // Up vector is right crossed with forward, completing the camera basis.
        double ux = -rz * fy;
        double uy = rz * fx - rx * fz;
        double uz = rx * fy;
        double tanH = lente.tanH() * margem;
        double tanV = lente.tanV() * margem;
        for (double[] p : pontos) {
            double px = p[0] - olho[0];
            double py = p[1] - olho[1];
            double pz = p[2] - olho[2];
            double zc = px * fx + py * fy + pz * fz;
            // Points behind the eye or closer than 0.5 in depth fail the fit.
            if (zc < 0.5) {
                return false;
            }
            if (Math.abs((px * rx + pz * rz) / zc) > tanH
                    || Math.abs((px * ux + py * uy + pz * uz) / zc) > tanV) {
                return false;
            }
        }
        return true;
    }

    /**
     * Side vector is frente turned 90° in XZ. For d = 10 and frente (0,0,1), the eye lands 10
     * along +Z and 2.2 along -X, raised 4.4 + extra.
     */
    static double[] olhoSeguir(double[] base, double[] frente, double d, double extra) {
        double[] lado = {-frente[2], 0.0, frente[0]};
        double[] olho = mais(base, frente, d);
        olho = mais(olho, lado, LADO * d);
        return subir(olho, ALTO_BASE + ALTO_K * d + extra);
    }

    public static Quadro seguir(double[] jogador, Boss boss, Lente lente, double giroGraus,
                                double extra) {
        // Direction from boss to player, so the eye sits past the player on the side away from the
        // boss. It defaults to +Z when they overlap horizontally.
        double[] em = horizontal(boss.base(), jogador);
        if (em == null) {
            em = new double[]{0.0, 0.0, 1.0};
        }
        double[] frente = girar(em, giroGraus);
        double[] faixa = faixaSeguir(boss);
        double[] topo = subir(jogador, ALTURA_LUTADOR);
        double[] pes = subir(jogador, 0.1);
        double[] mira = boss.miraNoMundo();
        double[][] pontos = {subir(jogador, 1.3), pes, topo, mira};
        // The 1e-9 tolerance lets the range maximum itself be tried despite accumulated stepping
        // error.
        for (double d = faixa[0]; d <= faixa[1] + 1e-9; d += passo(d)) {
            double[] olho = olhoSeguir(jogador, frente, d, extra);
            double[] foco = focoCentrado(olho, pontos);
            if (cabe(olho, foco, lente, pontos, MARGEM)) {
                return new Quadro(olho, foco, d, true);
            }
        }
        // Fallback distance is capped at 1.4 times the minimum, so 4.6..16 gives 6.44. It frames
        // only the player's points, dropping the boss aim point.
        double maxD = Math.min(faixa[1], faixa[0] * 1.4);
        double[] olho = olhoSeguir(jogador, frente, maxD, extra);
        double[][] deMaos = {subir(jogador, 1.3), pes, topo};
        return new Quadro(olho, focoCentrado(olho, deMaos), maxD, false);
    }

    /**
     * Steps 0.5 up to d ≈ 8.33, then 6% of d.
     */
    private static double passo(double d) {
        return Math.max(0.5, d * 0.06);
    }

    public static Quadro geral(List<double[]> lutadores, Boss boss, double[] frenteAtual,
                               Lente lente, double giroGraus) {
        double[] base = boss.base();
        double[] mira = boss.miraNoMundo();

        double sx = 0.0;
        double sy = 0.0;
        double sz = 0.0;
        // A null list counts as no fighters, and then the boss base replaces the centroid.
        int n = lutadores == null ? 0 : lutadores.size();
        for (int i = 0; i < n; i++) {
            double[] p = lutadores.get(i);
            sx += p[0];
            sy += p[1];
            sz += p[2];
        }
        double[] centro = n == 0 ? null : new double[]{sx / n, sy / n, sz / n};

        double[] em = centro == null ? null : horizontal(base, centro);
        if (em == null) {
            // With no usable centroid direction, the current forward is flattened and normalized
            // if it has horizontal length. Otherwise +Z is used.
            em = frenteAtual != null && Math.hypot(frenteAtual[0], frenteAtual[2]) > 1e-6
                    ? new double[]{frenteAtual[0] / Math.hypot(frenteAtual[0], frenteAtual[2]), 0.0,
                    frenteAtual[2] / Math.hypot(frenteAtual[0], frenteAtual[2])}
                    : new double[]{0.0, 0.0, 1.0};
        }
        double[] lado = girar(em, giroGraus);

        // Eye anchor height moves from the centroid toward the boss base, never below the centroid
        // and at most 20 above it. Centroid y 64 with base 70 gives 70; with base 100 gives 84;
        // with base 60 gives 64.
        double[] candidato =
                centro == null ? base : new double[]{centro[0],
                        Math.max(centro[1], Math.min(base[1], centro[1] + 20.0)), centro[2]};

        // Two boss points followed by feet and head of each fighter, so the length is 2 + 2n.
        double[][] pontos = new double[2 + 2 * n][];
        pontos[0] = mira;
        pontos[1] = subir(base, 0.5);
        for (int i = 0; i < n; i++) {
            pontos[2 + 2 * i] = subir(lutadores.get(i), 0.1);
            pontos[3 + 2 * i] = subir(lutadores.get(i), ALTURA_LUTADOR);
        }
        double[] faixa = faixaGeral(boss);
        // Steps by 8% of d with a floor of 2; the eye is raised 4 + 0.3d.
        for (double d = faixa[0]; d <= faixa[1] + 1e-9; d += Math.max(2.0, d * 0.08)) {
            double[] olho = subir(mais(candidato, lado, d), 4.0 + 0.3 * d);
            double[] foco = focoCentrado(olho, pontos);
            if (cabe(olho, foco, lente, pontos, MARGEM)) {
                return new Quadro(olho, foco, d, true);
            }
        }
        double[] olho = subir(mais(candidato, lado, faixa[1]), 4.0 + 0.3 * faixa[1]);
        // Fallback at the largest distance aims at the boss points and, if there are fighters, one
        // unit above their centroid.
        double[][] deMaos = centro == null ? new double[][]{mira, subir(base, 0.5)}
                : new double[][]{mira, subir(base, 0.5), subir(centro, 1.0)};
        return new Quadro(olho, focoCentrado(olho, deMaos), faixa[1], false);
    }

    public static double[][] seguro(CameraSegura.Mundo mundo, Quadro alvo, double[] foco) {
        return seguro(mundo, alvo, foco, true);
    }

    public static double[][] seguro(CameraSegura.Mundo mundo, Quadro alvo, double[] foco,
                                    boolean bloqueante) {
        // Passes a distance limit of 3 to CameraSegura.resolver when no explicit focus is given or
        // the call is non-blocking, and an effectively unbounded limit otherwise.
        double distMax = (foco == null || !bloqueante) ? 3.0 : 1.0e9;
        CameraSegura.Tomada t =
                CameraSegura.resolver(mundo, alvo.olho(), foco == null ? alvo.foco() : foco,
                        distMax, null);
        if (t == null) {
            return null;
        }
        // The focus moves by the same offset as the eye, so the viewing direction of the target
        // frame is kept.
        double[] focoFinal = {alvo.foco()[0] + t.olho()[0] - alvo.olho()[0],
                alvo.foco()[1] + t.olho()[1] - alvo.olho()[1],
                alvo.foco()[2] + t.olho()[2] - alvo.olho()[2]};
        return new double[][]{t.olho(), focoFinal};
    }

    public static double[] guardaDoQuadro(CameraSegura.Mundo mundo, double[] olho) {
        // Tries 25 heights from 0 to 6 in 0.25 steps. It takes the first free one whose floor is
        // undetectable (NaN) or at least 1.2 below. At offset 0 it returns the caller's own array.
        for (double y = 0.0; y <= 6.0 + 1e-9; y += 0.25) {
            double oy = olho[1] + y;
            if (!CameraSegura.livre(mundo, olho[0], oy, olho[2], 0.4)) {
                continue;
            }
            double piso = CameraSegura.piso(mundo, olho[0], oy, olho[2]);
            if (Double.isNaN(piso) || oy - piso >= 1.2) {
                return y == 0.0 ? olho : new double[]{olho[0], oy, olho[2]};
            }
        }
        return null;
    }

    public static String trocar(List<String> ids, String atual, int direcao) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // Cycles with wrap-around: with [a,b,c], c and +1 gives a, and a and -1 gives c. An
        // unknown or null current gives the first id for direcao >= 0, else the last.
        int i = atual == null ? -1 : ids.indexOf(atual);
        if (i < 0) {
            return direcao >= 0 ? ids.get(0) : ids.get(ids.size() - 1);
        }
        return ids.get(Math.floorMod(i + direcao, ids.size()));
    }

    public static String manter(List<Lutador> vivos, String atual, double[] perto,
                                boolean manterMortoSeUnico) {
        if (vivos == null || vivos.isEmpty()) {
            return null;
        }
        Lutador cur = null;
        // When ids repeat, the last match wins.
        for (Lutador l : vivos) {
            if (l.id().equals(atual)) {
                cur = l;
            }
        }
        // Order of preference: current if standing, or down but the flag is set; then the nearest
        // standing fighter; then current even if down; then the nearest of any.
        if (cur != null && (!cur.caido() || manterMortoSeUnico)) {
            return cur.id();
        }
        Lutador p = maisPerto(vivos, perto, true);
        if (p != null) {
            return p.id();
        }
        if (cur != null) {
            return cur.id();
        }
        Lutador qualquer = maisPerto(vivos, perto, false);
        return qualquer == null ? null : qualquer.id();
    }

    private static Lutador maisPerto(List<Lutador> vivos, double[] perto, boolean soVivos) {
        Lutador melhor = null;
        double melhorD = Double.POSITIVE_INFINITY;
        for (Lutador l : vivos) {
            if (soVivos && l.caido()) {
                continue;
            }
            // Without a reference point every distance is 0, so the first eligible entry wins. The
            // strict comparison keeps the earliest on ties.
            double dd = perto == null ? 0.0 : CameraSegura.distancia(perto, l.pes());
            if (melhor == null || dd < melhorD) {
                melhor = l;
                melhorD = dd;
            }
        }
        return melhor;
    }

    public static double[] aproximar(double[] atual, double[] alvo, double velocidade, double dt) {
        if (atual == null) {
            return alvo.clone();
        }
        // Frame-rate independent smoothing: velocity 5 and dt 0.1 give k = 1 - e^-0.5 ≈ 0.39.
        // Negative dt gives k = 0; a null current snaps to a copy of alvo.
        double k = 1.0 - Math.exp(-Math.max(0.0, dt) * velocidade);
        return new double[]{atual[0] + (alvo[0] - atual[0]) * k,
                atual[1] + (alvo[1] - atual[1]) * k, atual[2] + (alvo[2] - atual[2]) * k};
    }

    public static double passagem(double tempo, double duracao) {
        // Smoothstep on normalized time, with duration floored to avoid dividing by zero. A
        // quarter of the way gives 0.15625.
        double t = clamp(tempo / Math.max(1e-6, duracao), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Plain linear interpolation; t is not clamped, so values outside 0..1 extrapolate.
     */
    public static double[] mistura(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    public static boolean emCurso(String estado, String fimEcho) {
        // A non-empty fimEcho always ends the fight. A missing estado counts as in progress;
        // otherwise only "luta" or "selando" count, ignoring case.
        if (fimEcho != null && !fimEcho.isEmpty()) {
            return false;
        }
        if (estado == null || estado.isEmpty()) {
            return true;
        }
        String e = estado.toLowerCase(Locale.ROOT);
        return e.equals("luta") || e.equals("selando");
    }

    public static boolean antiga(String valor) {
        if (valor == null) {
            return false;
        }
        // Trimmed and lower-cased before matching, so " OFF " matches; null is false.
        String s = valor.trim().toLowerCase(Locale.ROOT);
        return s.equals("antiga") || s.equals("old") || s.equals("0") || s.equals("false")
                || s.equals("off") || s.equals("nao") || s.equals("não");
    }
}
