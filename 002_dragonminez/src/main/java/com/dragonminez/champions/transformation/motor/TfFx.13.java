package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TfFx {

    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
                      boolean ocultarClaroes, double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            // NaN luzCorpo and null olho mean the value was not given.
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                   double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    /** Lista crescente de double primitivos, sem boxing. */
    static final class Lista {
        private double[] a = new double[8];
        private int n;
        void add(double v) {
            // Capacity doubles from 8. array() returns a copy trimmed to n.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }
        double[] array() { return Arrays.copyOf(a, n); }
    }

    static double noBraco(double b, double f, double dth, double nb, double rig, double sentido, double om, double tl, double voltas) {
        return b / nb * 6.283185307179586 + rig + sentido * om * (giroNoRaio(f) - 1) * tl * 0.5
                - sentido * voltas * 6.283185307179586 * f + dth;
    }

    static final double[][] ARO_CAMADAS = {{1.6, 0.5}};
    static final double[][] LADOS_CASCA = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}};
    static final double[] RACHA_PADRAO = {1.0, 0.56, 0.82};

    record CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz,
                      String tipo, boolean cabeca, double fora) {
        CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz, String tipo, boolean cabeca) {
            // Boxes built outside the photo path carry NaN as fora.
            this(b, t, ex, ez, hx, hz, tipo, cabeca, Double.NaN);
        }
    }

    static CaixaCasca caixaOrientada(double[] b, double[] t, double hx, double hz, String tipo) {
        double[] w = TfBase.V.norm(TfBase.V.sub(t, b));
        double[] ex = TfBase.V.norm(TfBase.V.sub(new double[]{1, 0, 0}, TfBase.V.mul(w, w[0])));
        // The axis ex has its component along w removed, and ez = ex × w completes the frame.
        return new CaixaCasca(b, t, ex, TfBase.V.norm(TfBase.V.cross(ex, w)), hx, hz, tipo, "cabeca".equals(tipo));
    }

    static boolean semCabeca(JsonObject e) {
        JsonElement c = TfJson.get(e, "cabeca");
        // Only an explicit boolean false removes the head. If the key is absent or holds a string
        // or number, the head stays.
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isBoolean() && !c.getAsBoolean();
    }

    static boolean cabecaEstoura(JsonObject e) {
        JsonElement c = TfJson.get(e, "cabeca");
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isString()
                && "estoura".equals(c.getAsString());
    }

    static boolean caixaContida(TransformacaoCenas.CuboCorpo B, TransformacaoCenas.CuboCorpo A) {
        double[][] ea = {A.x(), A.y(), A.z()};
        double[] la = {TfBase.V.len(ea[0]), TfBase.V.len(ea[1]), TfBase.V.len(ea[2])};
        double[] bc = B.c(), bx = B.x(), by = B.y(), bz = B.z(), ac = A.c();
        // Corners are c ± x ± y ± z, with a, b and c taking −1 and +1.
        for (int a = -1; a <= 1; a += 2) for (int b = -1; b <= 1; b += 2) for (int c = -1; c <= 1; c += 2) {
            double d0 = bc[0] + bx[0] * a + by[0] * b + bz[0] * c - ac[0];
            double d1 = bc[1] + bx[1] * a + by[1] * b + bz[1] * c - ac[1];
            double d2 = bc[2] + bx[2] * a + by[2] * b + bz[2] * c - ac[2];
            for (int x = 0; x < 3; x++) {
                double[] e = ea[x];
                double l = la[x];
                // Each of B's eight corners must project inside A along all three axes. The axes
                // are half-extent vectors, not unit vectors, so d·e is compared with l² instead of
                // l. For example, with l = 2 the limit is 2·2.0001 = 4.0002, which means 2.0001
                // along that axis. The negated form also rejects NaN.
                if (!(Math.abs(d0 * e[0] + d1 * e[1] + d2 * e[2]) <= l * (l + 1E-4))) return false;
            }
        }
        return true;
    }

    static boolean temVolume(TransformacaoCenas.CuboCorpo F) {
        return TfBase.V.len(F.y()) > 1E-4 && TfBase.V.len(F.x()) > 1E-4 && TfBase.V.len(F.z()) > 1E-4;
    }

    private record MemoFoto(java.util.List<TransformacaoCenas.CuboCorpo> foto, boolean low,
                            double fora, java.util.List<CaixaCasca> caixas) {}
    /**
     * The record is read once into a local, so the list and its key always come from the same
     * snapshot. Concurrent misses only recompute.
     */
    private static volatile MemoFoto memoFoto;

    /** Caixas da foto, guardadas para o último pedido igual; em low o cabelo fica de fora. */
    static java.util.List<CaixaCasca> caixasDaFotoMemo(java.util.List<TransformacaoCenas.CuboCorpo> foto, boolean low, double fora) {
        MemoFoto m = memoFoto;
        // The cache key is the list instance, not its contents. Comparing raw bits makes NaN match
        // NaN and keeps 0.0 apart from −0.0.
        if (m == null || m.foto() != foto || m.low() != low || Double.doubleToRawLongBits(m.fora()) != Double.doubleToRawLongBits(fora)) {
            java.util.List<TransformacaoCenas.CuboCorpo> f = foto;
            if (low) {
                f = new java.util.ArrayList<>();
                for (var F : foto) if (!"cabelo".equals(F.p())) f.add(F);
            }
            memoFoto = m = new MemoFoto(foto, low, fora, java.util.Collections.unmodifiableList(caixasDaFoto(f, fora)));
        }
        // Each call gets a fresh mutable copy, so removeIf in caixasCasca never touches the cached
        // list.
        return new java.util.ArrayList<>(m.caixas());
    }

    /**
     * Caixas orientadas a partir das partes da foto. Uma parte inteira dentro de outra da mesma parte
     * (ou cabelo dentro da cabeça) fica de fora; uma parte que contém outra recebe folga menor.
     */
    static java.util.List<CaixaCasca> caixasDaFoto(java.util.List<TransformacaoCenas.CuboCorpo> foto, double fora) {
        java.util.List<CaixaCasca> out = new java.util.ArrayList<>();
        int N = foto.size();
        boolean[] vol = new boolean[N];
        java.util.HashMap<String, java.util.List<Integer>> grupos = new java.util.HashMap<>();
        for (int j = 0; j < N; j++) {
            vol[j] = temVolume(foto.get(j));
            grupos.computeIfAbsent(foto.get(j).p(), x -> new java.util.ArrayList<>()).add(j);
        }
        java.util.List<Integer> cabecas = grupos.getOrDefault("cabeca", java.util.List.of());
        for (int i = 0; i < foto.size(); i++) {
            var F = foto.get(i);
            double L = TfBase.V.len(F.y()), hx = TfBase.V.len(F.x()), hz = TfBase.V.len(F.z());
            // Uses the same test as temVolume, so a part skipped here is never a container either.
            if (!(L > 1E-4 && hx > 1E-4 && hz > 1E-4)) continue;
            boolean fio = "cabelo".equals(F.p());
            boolean contida = false;
            java.util.List<Integer> mesma = grupos.get(F.p());
            java.util.List<Integer> cand = fio ? cabecas : mesma;
            for (int c = 0; c < cand.size() && !contida; c++) {
                int j = cand.get(c);
                if (j == i || !vol[j]) continue;
                var G = foto.get(j);
                // caixas iguais: fica só a primeira
                contida = caixaContida(F, G) && (fio || j <= i || !caixaContida(G, F));
            }
            if (contida) continue;
            double infl = 0;
            if (!fio) for (int c = 0; c < mesma.size(); c++) {
                int j = mesma.get(c);
                if (j == i || !vol[j]) continue;
                var G = foto.get(j);
                if (!caixaContida(G, F)) continue;
                // A container's slack is the smallest margin to the largest box it holds, taken
                // over the three half-extents.
                infl = Math.max(infl, Math.min(hx - TfBase.V.len(G.x()),
                        Math.min(L - TfBase.V.len(G.y()), hz - TfBase.V.len(G.z()))));
            }
            // With fora = 0.035 and infl = 0.03, max(0.005, 0.00525) gives 0.00525. The floor
            // keeps at least 15% of fora. Hair gets 1.2·fora.
            double fK = fio ? fora * 1.2
                    : infl > 0 ? Math.max(fora - infl, fora * 0.15)
                    : fora;
            double[] w = TfBase.V.mul(F.y(), 1 / L);
            double[] ex = TfBase.V.norm(TfBase.V.sub(F.x(), TfBase.V.mul(w, TfBase.V.dot(F.x(), w))));
            // Only the length grows by fK, on both ends. hx and hz keep the part's half-widths.
            double[] ext = TfBase.V.mul(w, L + fK);
            out.add(new CaixaCasca(TfBase.V.sub(F.c(), ext), TfBase.V.add(F.c(), ext),
                    ex, TfBase.V.norm(TfBase.V.cross(ex, w)), hx, hz, F.p(), "cabeca".equals(F.p()) || fio, fK));
        }
        return out;
    }

    static java.util.List<CaixaCasca> caixasCasca(JsonObject e, Ctx ctx) {
        TransformacaoCenas.Ancoras an0 = ctx.cena.ancoras();
        if (parV(e, "foto", true) && an0 != null && an0.corpo() != null && !an0.corpo().isEmpty()) {
            // The default margin is 0.035, scaled by escala(ctx).
            java.util.List<CaixaCasca> cx = caixasDaFotoMemo(an0.corpo(), ctx.low(), par(e, "fora", 0.035) * escala(ctx));
            if (semCabeca(e)) cx.removeIf(CaixaCasca::cabeca);
            return cx;
        }
        double h = alturaCorpo(ctx);
        // The body spans 32 units: legs 0–12, trunk 12–24, head from 24. For example, h = 1.8
        // gives px = 0.05625.
        double px = h / 32.0;
        double dy = elevacaoCorpo(ctx);
        double pa = par(e, "pernas", 0.0) * 0.017453292519943295;
        TransformacaoCenas.Ancoras an = parV(e, "maos", true) ? an0 : null;
        double[] maoD = an != null ? an.maoD() : null, maoE = an != null ? an.maoE() : null;
        java.util.List<CaixaCasca> out = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) { // pernas: do pé até o quadril
            double sx = i == 0 ? 1 : -1;
            // pa is in degrees. At 0 the foot sits at (±2px, dy) straight under the hip, and
            // larger angles swing it outward by 12·sin(pa).
            out.add(caixaOrientada(new double[]{sx * (2 + 12 * Math.sin(pa)) * px, (12 - 12 * Math.cos(pa)) * px + dy, 0},
                    new double[]{sx * 2 * px, 12 * px + dy, 0}, 2 * px, 2 * px, "perna"));
        }
        out.add(caixaOrientada(new double[]{0, 12 * px + dy, 0}, new double[]{0, 24 * px + dy, 0}, 4 * px, 2 * px, "tronco"));
        for (int i = 0; i < 2; i++) { // braços: do ombro até a mão, se ela estiver baixa
            double sx = i == 0 ? 1 : -1;
            double[] m = i == 0 ? maoD : maoE;
            double[] t = {sx * 6 * px, 24 * px + dy, 0};
            // The hand is followed only below 20px, and the box end is pushed 2px beyond it away
            // from the shoulder. Otherwise the arm hangs straight to 12px.
            double[] b = m != null && m[1] < 20 * px + dy
                    ? TfBase.V.add(m, TfBase.V.mul(TfBase.V.norm(TfBase.V.sub(m, t)), 2 * px))
                    : new double[]{sx * 6 * px, 12 * px + dy, 0};
            out.add(caixaOrientada(b, t, 2 * px, 2 * px, "braco"));
        }
        if (!semCabeca(e)) {
            // Head height is at least 4 units and half-width at least 2, whatever the JSON says.
            double ca = Math.max(4, par(e, "cabecaAlto", 8));
            double cl = Math.max(2, par(e, "cabecaLargo", 4));
            out.add(caixaOrientada(new double[]{0, 24 * px + dy, 0}, new double[]{0, (24 + ca) * px + dy, 0},
                    cl * px, cl * px, "cabeca"));
        }
        return out;
    }

    record Elipsoide(double Rh, double Rv, double Lth, double rp) {}
    record QuadroCasca(double phv, double thv, double[] leste, double[] norte, Elipsoide E) {}

    static QuadroCasca quadroCasca(double[] n) { return quadroCasca(n, Double.NaN); }

    /** Perto dos polos, com RB dado, o quadro vem de um elipsoide achatado (Rh = 8·Rv). */
    static QuadroCasca quadroCasca(double[] n, double RB) {
        if (!Double.isNaN(RB) && Math.abs(n[1]) > 0.9) {
            double hz = TfBase.hypot(n[0], n[2]);
            // The floor keeps tan(al) above zero, so 1/(K·tan) stays finite. At 0.0105,
            // atan(1/(8·0.0105)) is about 1.487 rad.
            double al = Math.max(0.0105, Math.atan2(hz, Math.abs(n[1]))); // ângulo fora do polo
            // Exactly on the pole the horizontal direction is undefined, so phv is fixed at 0.
            double K = 8.0, Rv = RB, Rh = K * Rv, phv = hz > 1e-12 ? Math.atan2(n[0], n[2]) : 0;
            double thv = (n[1] >= 0 ? 1 : -1) * Math.atan(1 / (K * Math.tan(al)));
            double sp = Math.sin(phv), cp = Math.cos(phv), st = Math.sin(thv), ct = Math.cos(thv);
            // Lth is the length of the ellipsoid's derivative along thv, so norte comes out unit
            // length. rp = Rh·cos(thv) is the radius of the parallel.
            double Lth = TfBase.hypot(Rh * st, Rv * ct);
            return new QuadroCasca(phv, thv,
                    new double[]{cp, 0, -sp},
                    new double[]{-Rh * st * sp / Lth, Rv * ct / Lth, -Rh * st * cp / Lth},
                    new Elipsoide(Rh, Rv, Lth, Rh * ct));
        }
        // The clamp keeps asin from returning NaN when rounding pushes |n[1]| past 1.
        double phv = Math.atan2(n[0], n[2]), thv = Math.asin(clamp(n[1], -1, 1));
        double sp = Math.sin(phv), cp = Math.cos(phv), st = Math.sin(thv), ct = Math.cos(thv);
        return new QuadroCasca(phv, thv, new double[]{cp, 0, -sp}, new double[]{-st * sp, ct, -st * cp}, null);
    }

    /** Uma placa de quatro cantos (x, y no plano tangente) sobre a esfera de raio RB ou sobre o elipsoide E. */
    static void placaChapada(java.util.List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] P, double phv, double thv,
                             double[] cantos, double RB, double[] cor, double[] luz, double brilho, double alfa,
                             Elipsoide E) {
        if (E != null) {
            double ct = Math.cos(thv), st = Math.sin(thv), sp = Math.sin(phv), cp = Math.cos(phv);
            out.add(new TravessiaFx.Placa(lote,
                    new double[]{P[0] - sp * ct * E.Rh(), P[1] - st * E.Rv(), P[2] - cp * ct * E.Rh()},
                    new double[]{E.Rh(), E.Rv()},
                    new double[]{thv + cantos[1] / E.Lth(), thv + cantos[5] / E.Lth()},
                    new double[]{0, 0, 0, 0},
                    new double[]{phv + cantos[0] / E.rp(), phv + cantos[2] / E.rp(),
                            phv + cantos[4] / E.rp(), phv + cantos[6] / E.rp()},
                    1.0, new double[]{0, 0}, 0.0, new double[]{0, 0},
                    cor, luz, clamp(brilho, 0, 1), alfa));
            return;
        }
        double[] nv = {Math.sin(phv) * Math.cos(thv), Math.sin(thv), Math.cos(phv) * Math.cos(thv)};
        // The cosine floor of 0.2 limits longitude spread near the poles to at most 5× the
        // equatorial value.
        double cth = Math.max(0.2, Math.cos(thv));
        out.add(new TravessiaFx.Placa(lote, TfBase.V.sub(P, TfBase.V.mul(nv, RB)),
                new double[]{RB, RB},
                new double[]{thv + Math.asin(cantos[1] / RB), thv + Math.asin(cantos[5] / RB)},
                new double[]{0, 0, 0, 0},
                new double[]{phv + cantos[0] / (RB * cth), phv + cantos[2] / (RB * cth),
                        phv + cantos[4] / (RB * cth), phv + cantos[6] / (RB * cth)},
                1.0, new double[]{0, 0}, 0.0, new double[]{0, 0},
                cor, luz, clamp(brilho, 0, 1), alfa));
    }

    /** Corta as arestas do polígono pela linha y e devolve o intervalo {min, max} em x. */
    static double[] secaoCasca(double[][] pts, double y) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < pts.length; i++) {
            double[] p = pts[i], q = pts[(i + 1) % pts.length];
            double y0 = Math.min(p[1], q[1]), y1 = Math.max(p[1], q[1]);
            if (y < y0 - 1e-9 || y > y1 + 1e-9) continue;
            if (y1 - y0 < 1e-9) {                       // aresta horizontal
                lo = Math.min(lo, Math.min(p[0], q[0]));
                hi = Math.max(hi, Math.max(p[0], q[0]));
            } else {
                double a = p[0] + (q[0] - p[0]) * (y - p[1]) / (q[1] - p[1]);
                lo = Math.min(lo, a); hi = Math.max(hi, a);
            }
        }
        // If no edge meets y, the result stays {+∞, −∞}.
        return new double[]{lo, hi};
    }

    /** Fatia estreita demais ganha uma largura mínima em torno do meio. */
    static double[] abreFatia(double[] x) {
        // For example, {1.0, 1.0} becomes {0.99999, 1.00001}.
        return x[1] - x[0] < 2e-5 ? new double[]{(x[0] + x[1]) / 2 - 1e-5, (x[0] + x[1]) / 2 + 1e-5} : x;
    }

    /** Fatia o polígono em faixas entre os y distintos dos vértices e emite uma placa por faixa. */
    static void poligonoCasca(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] P, double phv, double thv,
                              double[][] pts, double RB, double[] cor, double[] luz, double brilho, double alfa,
                              Elipsoide E) {
        double[] ys = new double[pts.length];
        for (int i = 0; i < pts.length; i++) ys[i] = pts[i][1];
        Arrays.sort(ys);
        Lista cortes = new Lista();
        double ult = Double.NaN;
        int nc = 0;
        for (double y : ys) {
            // y values closer than 1e-7 count as one cut, so no strip has near-zero height.
            if (nc == 0 || y - ult > 1e-7) {
                cortes.add(y);
                ult = y;
                nc++;
            }
        }
        double[] c = cortes.array();
        // With fewer than two distinct y values the polygon is flat, and nothing is emitted.
        if (c.length < 2) return;
        double[] s0 = abreFatia(secaoCasca(pts, c[0]));
        for (int k = 0; k + 1 < c.length; k++) {
            double[] s1 = abreFatia(secaoCasca(pts, c[k + 1]));
            // Corner order is bottom-left, bottom-right, top-left, top-right. placaChapada reads y
            // only from cantos[1] and cantos[5].
            placaChapada(out, lote, P, phv, thv,
                    new double[]{s0[0], c[k], s0[1], c[k], s1[0], c[k + 1], s1[1], c[k + 1]},
                    RB, cor, luz, brilho, alfa, E);
            // The top section is reused as the next strip's bottom, so neighbouring strips share
            // their edge exactly.
            s0 = s1;
        }
    }

    /** Recorta o polígono ao semiplano (p − m)·d ≤ 0; o ponto onde a aresta sai recebe rot como terceiro valor. */
    static List<double[]> cortaCasca(List<double[]> pol, double mx, double my, double dx, double dy, int rot) {
        List<double[]> out = new ArrayList<>();
        for (int k = 0; k < pol.size(); k++) {
            double[] A = pol.get(k);
            double[] Bv = pol.get((k + 1) % pol.size());
            double fa = (A[0] - mx) * dx + (A[1] - my) * dy;
            double fb = (Bv[0] - mx) * dx + (Bv[1] - my) * dy;
            // Vertices with f ≤ 0 are kept. A crossing gets t in [0, 1). The entry point inherits
            // the edge's starting rot, so every vertex needs a third value.
            if (fa <= 0) {
                out.add(A);
                if (fb > 0) {
                    double t = fa / (fa - fb);
                    out.add(new double[]{A[0] + (Bv[0] - A[0]) * t, A[1] + (Bv[1] - A[1]) * t, rot});
                }
            } else if (fb <= 0) {
                double t = fa / (fa - fb);
                out.add(new double[]{A[0] + (Bv[0] - A[0]) * t, A[1] + (Bv[1] - A[1]) * t, A[2]});
            }
        }
        return out;
    }

    /** Polígono em vetores paralelos (x, y, rot) com espaço de trabalho f. */
    static final class CelulaCasca {
        double[] x = new double[32];
        double[] y = new double[32];
        double[] r = new double[32];
        double[] f = new double[32];

        void cabe(int n) {
            if (x.length < n) {
                int c = Math.max(n, 2 * x.length);
                x = Arrays.copyOf(x, c);
                y = Arrays.copyOf(y, c);
                r = Arrays.copyOf(r, c);
                // f is scratch that cortaCascaV fully overwrites before reading, so it is
                // reallocated rather than copied.
                f = new double[c];
            }
        }
    }

    /** Como cortaCasca, de A para B; devolve o número de vértices em B, ou -1 se nada foi cortado. */
    static int cortaCascaV(CelulaCasca A, int n, CelulaCasca B, double mx, double my, double dx, double dy, int rot) {
        double[] ax = A.x, ay = A.y, ar = A.r, af = A.f;
        double[] bx = B.x, by = B.y, br = B.r;
        boolean corta = false;
        for (int k = 0; k < n; k++) {
            double f = (ax[k] - mx) * dx + (ay[k] - my) * dy;
            af[k] = f;
            // A NaN distance also counts as a cut.
            if (!(f <= 0)) corta = true;
        }
        // A return of −1 means B was not written, and A still holds the polygon.
        if (!corta) return -1;
        int m = 0;
        // B is not grown here. It must already hold up to 2n vertices, since each edge yields at
        // most one kept vertex and one crossing.
        for (int k = 0; k < n; k++) {
            int k1 = k + 1 == n ? 0 : k + 1;
            double fa = af[k], fb = af[k1];
            if (fa <= 0) {
                bx[m] = ax[k];
                by[m] = ay[k];
                br[m] = ar[k];
                m++;
                if (fb > 0) {
                    double t = fa / (fa - fb);
                    bx[m] = ax[k] + (ax[k1] - ax[k]) * t;
                    by[m] = ay[k] + (ay[k1] - ay[k]) * t;
                    br[m] = rot;
                    m++;
                }
            } else if (fb <= 0) {
                double t = fa / (fa - fb);
                bx[m] = ax[k] + (ax[k1] - ax[k]) * t;
                by[m] = ay[k] + (ay[k1] - ay[k]) * t;
                br[m] = ar[k];
                m++;
            }
        }
        return m;
    }
}
