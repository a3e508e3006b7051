package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.List;

/**
 * A tela rachando em cacos: um Voronoi em anéis ao redor do ponto de impacto,
 * recortado no retângulo da imagem, com cada caco caindo em perspectiva e
 * girando ao redor do próprio eixo, iluminado pela normal girada. Puro: mesma
 * semente, mesmos cacos.
 *
 * Cada caco leva, por vértice, a UV da imagem e zl = 1 no miolo, 0 na aresta
 * do corte.
 */
public final class AmCacos {
    /** Um caco: o polígono no momento do rompimento + o movimento próprio. */
    public static final class Caco {
        /** loc: vértices relativos ao centro do caco (x, y, zl). Animação: vx/vy
         * no plano da tela, vz na profundidade; (ex, ey, ez) é o eixo de giro. */
        public final double[][] loc; public final double[] uv; public final double[] borda;
        /**
         * cx, cy is the vertex average of the cell in screen units (x in 0..asp). dI is its
         * distance to the impact, and atraso is dI*0.22 plus a random 0..0.04.
         */
        public final double cx, cy, dI, atraso, vx, vy, vz, ex, ey, ez, w;
        public final boolean poeira;   // grão de poeira, não caco do Voronoi

        Caco(double[][] loc, double[] uv, double[] borda, double cx, double cy,
             double dI, double atraso, double vx, double vy, double vz,
             double ex, double ey, double ez, double w, boolean poeira) {
            this.loc = loc; this.uv = uv; this.borda = borda; this.cx = cx;
            this.cy = cy; this.dI = dI; this.atraso = atraso; this.vx = vx;
            this.vy = vy; this.vz = vz; this.ex = ex; this.ey = ey; this.ez = ez;
            this.w = w; this.poeira = poeira;
        }
    }

    /** Para onde o emissor gruda os vértices do caco. */
    public interface Saida {
        void vertice(float nx, float ny, float z, float u, float v,
                     float luz, float spec, float trinca, float zl, float borda);
    }

    public final List<Caco> todos = new ArrayList<>();
    /** Total de vértices de todos os cacos. */
    public final int vertices;
    /** Aspecto e ponto de impacto (x em 0..asp, y invertido). */
    public final double asp, ix, iy;

    private AmCacos(double asp, double ix, double iy, List<Caco> l) {
        this.asp = asp; this.ix = ix; this.iy = iy; this.todos.addAll(l);
        int n = 0; for (Caco c : l) n += c.loc.length; this.vertices = n;
    }

    /** polígono ∩ semiplano "mais perto de s que de o" (Sutherland–Hodgman). */
    static List<double[]> cort(List<double[]> P, double[] s, double[] o) {
        double nx = o[0] - s[0], ny = o[1] - s[1];
        double mx = (s[0] + o[0]) / 2, my = (s[1] + o[1]) / 2;
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < P.size(); i++) {
            double[] p = P.get(i), q = P.get((i + 1) % P.size());
            // f <= 0 means p is no farther from s than from o, so points on the bisector are kept.
            // If s equals o, every f is 0 and P comes back whole.
            double fp = (p[0] - mx) * nx + (p[1] - my) * ny;
            double fq = (q[0] - mx) * nx + (q[1] - my) * ny;
            if (fp <= 0) out.add(p);
            if ((fp < 0) != (fq < 0)) {
                // fp and fq differ in sign here, so fp - fq is never 0 and t lies in 0..1.
                double t = fp / (fp - fq);
                out.add(new double[]{p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t});
            }
        }
        // May hold fewer than 3 points once the cell vanishes; callers check the size.
        return out;
    }

    static double[] normal3(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero vector yields the screen normal (0,0,1) instead of NaN.
        return l < 1e-12 ? new double[]{0, 0, 1} : new double[]{x / l, y / l, z / l};
    }

    public static AmCacos gerar(double asp) {
        return gerar(asp, 0.52, 0.5, 0);
    }

    /** Cacos Voronoi em anéis ao redor do impacto (cx, cy em 0..1) mais a poeira;
     *  sem varia as sementes. */
    public static AmCacos gerar(double asp, double cx, double cy, int sem) {
        AmMotor.Mulberry rnd = new AmMotor.Mulberry(830469 + sem);
        double Ix = cx * asp, Iy = 1 - cy;   // ponto de impacto (UV invertido)
        List<double[]> S = new ArrayList<>();
        S.add(new double[]{Ix, Iy});   // caco central
        // Each row is {seed count, radius}, giving 1 + 5 + 9 + 13 + 16 + 12 = 56 seeds. Radii vary
        // by ±20%, so outer seeds can land outside the image.
        double[][] aneis = {{5, 0.045}, {9, 0.130}, {13, 0.270}, {16, 0.480}, {12, 0.800}};
        for (double[] an : aneis) {
            int n = (int) an[0]; double r = an[1];
            double a0 = rnd.proximo() * 6.2832;
            for (int j = 0; j < n; j++) {
                double a = a0 + (j + (rnd.proximo() - 0.5) * 0.6) / n * 6.2832;
                double rr = r * (0.80 + rnd.proximo() * 0.40);
                // anel levemente esticado em x
                S.add(new double[]{Ix + Math.cos(a) * rr * 1.15, Iy + Math.sin(a) * rr});
            }
        }
        List<Caco> L = new ArrayList<>();
        for (int i = 0; i < S.size(); i++) {
            double[] s = S.get(i);
            // Seed i's Voronoi cell is the image rectangle clipped by the bisector with every
            // other seed. The loop stops once the cell has collapsed.
            List<double[]> P = new ArrayList<>(List.of(
                    new double[]{0, 0}, new double[]{asp, 0}, new double[]{asp, 1}, new double[]{0, 1}));
            for (int j = 0; j < S.size() && P.size() >= 3; j++)
                if (j != i) P = cort(P, s, S.get(j));
            // Seeds whose cell misses the rectangle are dropped, so fewer than 56 cacos can
            // result.
            if (P.size() < 3) continue;
            double cx0 = 0, cy0 = 0;
            for (double[] p : P) { cx0 += p[0]; cy0 += p[1]; }
            cx0 /= P.size(); cy0 /= P.size();
            // Motion depends only on the index and sem, not on how many draws earlier cacos
            // consumed.
            AmMotor.Mulberry R = new AmMotor.Mulberry(24301L + i * 7 + sem * 131L);
            double dI = Math.hypot(cx0 - Ix, cy0 - Iy);
            double[] dir = dI > 1e-4 ? new double[]{(cx0 - Ix) / dI, (cy0 - Iy) / dI} : new double[]{0, 1};
            // eixo de giro do caco, mais perto do plano da tela
            double e0 = R.proximo() - 0.5, e1 = R.proximo() - 0.5, e2 = (R.proximo() - 0.5) * 0.4;
            double[] eixo = normal3(e0, e1, e2);
            // The 0.22 factor and the 0.04 range must match posarVidro, which subtracts dI*0.22
            // and divides by 0.04 to recover the random part.
            double atraso = dI * 0.22 + R.proximo() * 0.04;
            double vx = dir[0] * (0.10 + R.proximo() * 0.22);
            // y points up (gravity subtracts from dy), so the extra 0.10..0.25 kicks every caco
            // upward.
            double vy = dir[1] * (0.08 + R.proximo() * 0.18) + 0.10 + R.proximo() * 0.15;
            double vz = 0.25 + R.proximo() * 0.45;
            double w = (1.4 + R.proximo() * 3.2) * (R.proximo() < 0.5 ? -1 : 1);
            L.add(malha(P, cx0, cy0, asp, false, dI, atraso, vx, vy, vz, eixo, w));
        }
        // poeira: 70 grãos triangulares soprados do impacto
        AmMotor.Mulberry R = new AmMotor.Mulberry(53335 + sem);
        for (int i = 0; i < 70; i++) {
            double a = R.proximo() * 6.2832;
            double r = Math.sqrt(R.proximo()) * 0.32;
            double cx0 = Ix + Math.cos(a) * r * 1.2, cy0 = Iy + Math.sin(a) * r;
            double tam = 0.0025 + R.proximo() * 0.0045;
            double b = R.proximo() * 6.2832;
            List<double[]> P = new ArrayList<>();
            for (int j = 0; j < 3; j++) {
                // Corners about 2.1 rad apart with up to 0.5 of jitter. Grains are not clipped, so
                // their UVs can leave 0..1.
                double px = cx0 + Math.cos(b + j * 2.1 + R.proximo() * 0.5) * tam;
                double py = cy0 + Math.sin(b + j * 2.1 + R.proximo() * 0.5) * tam;
                P.add(new double[]{px, py});
            }
            double vx = Math.cos(a) * (0.3 + R.proximo() * 0.5);
            double vy = Math.sin(a) * (0.3 + R.proximo() * 0.5) + 0.2;
            double vz = 0.4 + R.proximo() * 0.8;
            double e0 = R.proximo() - 0.5, e1 = R.proximo() - 0.5, e2 = R.proximo() - 0.5;
            double w = 8 + R.proximo() * 10;
            // For dust, atraso - r*0.22 is always 0.02, so posarVidro reads its random part as
            // exactly 0.5.
            L.add(malha(P, cx0, cy0, asp, true, r, r * 0.22 + 0.02, vx, vy, vz, normal3(e0, e1, e2), w));
        }
        return new AmCacos(asp, Ix, Iy, L);
    }

    /** Leque de triângulos do centro a cada aresta: zl 1 no miolo e 0 na aresta;
     *  borda = distância do centro à aresta (0 na poeira). */
    static Caco malha(List<double[]> P, double cx0, double cy0, double asp,
                    boolean poeira, double dI, double atraso,
                    double vx, double vy, double vz, double[] eixo, double w) {
        int n = P.size();
        // Three vertices per edge and none shared: a five-sided cell gives 15.
        double[][] loc = new double[n * 3][];
        double[] uv = new double[n * 6], bo = new double[n * 3];
        int v = 0;
        for (int j = 0; j < n; j++) {
            double[] a = P.get(j), b = P.get((j + 1) % n);
            double ex = b[0] - a[0], ey = b[1] - a[1], le = Math.hypot(ex, ey);
            // Repeated consecutive points give a zero-length edge; this keeps h finite.
            if (le == 0) le = 1e-6;
            // Distance from the centre to the edge line is |cross| / length. For centre (0,0) and
            // edge (1,-1)→(1,1): |(-1)*2 - 1*0| / 2 = 1.
            double h = Math.abs((cx0 - a[0]) * ey - (cy0 - a[1]) * ex) / le;
            double[][] tri = {{cx0, cy0, 1}, {a[0], a[1], 0}, {b[0], b[1], 0}};
            for (double[] p : tri) {
                uv[v * 2] = p[0] / asp; uv[v * 2 + 1] = p[1];   // x da tela volta a 0..1
                bo[v] = poeira ? 0 : h;
                loc[v] = new double[]{p[0] - cx0, p[1] - cy0, p[2]};
                v++;
            }
        }
        return new Caco(loc, uv, bo, cx0, cy0, dI, atraso, vx, vy, vz,
                eixo[0], eixo[1], eixo[2], w, poeira);
    }

    static final double[] LUZ = normal3(-0.4, 0.55, 0.73);
    /**
     * Half vector between LUZ and the viewer direction (0,0,1), used for the highlight.
     */
    static final double[] MEIO = normal3(LUZ[0], LUZ[1], LUZ[2] + 1);

    /** Pose do rompimento pela idade: a trinca se abre conforme a distância ao
     *  impacto e cada caco cai depois do seu atraso. */
    public void posar(double idade, Saida out) {
        final double G = 2.3;
        for (Caco s : todos) {
            // The crack ramps over 0.05, starting 0.02 before dI*0.22. The fall starts 0.06 after
            // atraso. With dI = 0.5, it cracks between 0.09 and 0.14 and falls from 0.17..0.21.
            double trinca = AmTelaCalc.ss((idade - s.dI * 0.22 + 0.02) / 0.05);
            double ts = Math.max(0, idade - s.atraso - 0.06);
            double ts2 = ts * ts;
            double dx = s.vx * ts, dy = s.vy * ts - 0.5 * G * ts2, dz = s.vz * ts - 0.10 * ts2;
            // Spin ramps from 20% to full speed by ts ≈ 0.13.
            double ang = s.w * ts * Math.min(1, ts * 6 + 0.2);
            // Dust scale is 0 until it falls, collapsing each grain to a point. It reaches full
            // size at ts = 0.1.
            emitir(s, trinca, ts, dx, dy, dz, ang, s.poeira ? Math.min(1, ts * 10) : 1, out);
        }
    }

    /** Variante do vidro: com s < 0 nada cai e a frente abre a trinca; com
     *  s ≥ 0 a trinca está toda aberta e s é o tempo da queda. */
    public void posarVidro(double s, double frente, Saida out) {
        final double G = 2.6;
        for (Caco c : todos) {
            // This is the random part of atraso, in 0..1. It weights the crack from 35% to 100%
            // and delays the fall by up to 0.024.
            double hv = AmTelaCalc.clamp((c.atraso - c.dI * 0.22) / 0.04, 0, 1);
            double trinca = s < 0
                    ? (c.poeira ? 0 : AmTelaCalc.ss((frente - c.dI) / 0.07) * (0.35 + 0.65 * hv))
                    : 1;
            double ts = s < 0 ? 0 : Math.max(0, s - c.dI * 0.10 - (c.atraso - c.dI * 0.22) * 0.6);
            double ts2 = ts * ts;
            double dx = c.vx * 1.4 * ts;
            double dy = c.vy * 1.2 * ts - 0.5 * G * ts2;
            double dz = (c.vz * 1.9 + 0.35) * ts - 0.15 * ts2;   // recuo brusco do vidro
            double ang = c.w * 1.25 * ts * Math.min(1, ts * 7 + 0.15);
            emitir(c, trinca, ts, dx, dy, dz, ang,
                    c.poeira ? (s < 0 ? 0 : Math.min(1, ts * 10)) : 1, out);
        }
    }

    private void emitir(Caco s, double trinca, double ts, double dx, double dy, double dz,
                        double ang, double esc, Saida out) {
        final double D = 1.6;   // distância focal da perspectiva
        // rotação de Rodrigues ao redor do eixo do caco
        double c = Math.cos(ang), sn = Math.sin(ang);
        double kx = s.ex, ky = s.ey, kz = s.ez;
        // normal (0,0,1) girada: sombra difusa e brilho especular
        double nzx = kx * kz * (1 - c) + ky * sn, nzy = ky * kz * (1 - c) - kx * sn, nzz = c + kz * kz * (1 - c);
        // Faces turned away bottom out at 0.72 instead of going dark.
        double luz = 0.72 + 0.28 * Math.max(0, nzz);
        double spec = Math.pow(Math.max(0, nzx * MEIO[0] + nzy * MEIO[1] + nzz * MEIO[2]), 48.0)
                * (ts > 0 ? 1 : 0.3) + (s.poeira ? 0.6 : 0);
        for (int i = 0; i < s.loc.length; i++) {
            // zl only goes to the output; the geometry stays flat.
            double lx = s.loc[i][0] * esc, ly = s.loc[i][1] * esc, lz = 0;   // o giro trata o caco como plano
            double dot = kx * lx + ky * ly + kz * lz;
            double rx = lx * c + (ky * lz - kz * ly) * sn + kx * dot * (1 - c);
            double ry = ly * c + (kz * lx - kx * lz) * sn + ky * dot * (1 - c);
            double rz = lz * c + (kx * ly - ky * lx) * sn + kz * dot * (1 - c);
            double x = s.cx + dx + rx, y = s.cy + dy + ry, z = dz + rz;
            // At z = 0, k = 1 and the caco sits exactly where it was cut; z = 0.4 gives k =
            // 1.6/1.2 ≈ 1.33. The 0.05 floor caps k at 32 and keeps the sign positive past the
            // focal distance.
            double k = D / Math.max(0.05, D - z);
            float nx = (float) ((x - asp / 2) * k / (asp / 2));
            float ny = (float) ((y - 0.5) * k / 0.5);
            // z = 0 gives depth 0 and z = -1.6 gives 0.5. The clamp keeps the value within ±0.99.
            float nz = (float) AmTelaCalc.clamp(-z / D * 0.5, -0.99, 0.99);   // profundidade dentro do recorte
            out.vertice(nx, ny, nz, (float) s.uv[i * 2], (float) s.uv[i * 2 + 1],
                    (float) luz, (float) spec, (float) trinca, (float) s.loc[i][2], (float) s.borda[i]);
        }
    }
}
