package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.Arrays;

/**
 * A casca do Katchin, em <b>espaço do modelo</b>: uma grade de raios por latitude e longitude,
 * amostrada a partir da malha. Não depende de mundo nem de OpenGL.
 */
public final class GxKatchinCasca {

    /** Resolução da grade: 48 faixas de latitude × 96 meridianos. */
    public static final int LAT = 48;
    /**
     * With LON = 2 × LAT every cell spans the same angle both ways: π/48, about 0.065 rad.
     */
    public static final int LON = 96;

    /** Raio do corpo que a casca empurra. */
    public static final double RAIO_CORPO = 0.35;

    /** Alturas, acima da posição, em que o corpo consulta a casca. */
    static final double[] ALTURAS = {0.30, 0.90, 1.50};

    /** Acima disto (componente y da normal) o contato conta como apoio. */
    public static final double CHAO = 0.55;

    /** Raio da casca por célula da grade (latitude × longitude). */
    final float[] r = new float[LAT * LON];

    /** Menor e maior raio da grade. */
    private double min = Double.MAX_VALUE;
    /**
     * Only de() sets min and max; any other instance keeps MAX_VALUE and 0 here.
     */
    private double max;

    /** Resultados de {@link #corrigir}. */
    public static final int LIVRE = 0;
    public static final int EMPURROU = 1;
    public static final int APOIADO = 2;

    /** Raio da casca na direção dada, interpolado bilinearmente na grade. */
    public double fator(double rx, double ry, double rz) {
        // Expects a unit direction. The clamp stops rounding just past ±1 from making asin return
        // NaN.
        double lat = Math.asin(Math.max(-1, Math.min(1, ry)));
        double lon = Math.atan2(rz, rx);
        // The −0.5 puts cell centres on whole numbers, matching the floor binning in amostrar. For
        // example, ry = 0 gives gy = 23.5, an even blend of rows 23 and 24.
        double gy = (lat + Math.PI / 2) / Math.PI * LAT - 0.5;
        double gx = (lon + Math.PI) / (2 * Math.PI) * LON - 0.5;
        int y0 = (int) Math.floor(gy);
        int x0 = (int) Math.floor(gx);
        double fy = gy - y0;
        double fx = gx - x0;
        // Latitude clamps at the poles. Longitude wraps, so the seam at ±π blends columns 95 and
        // 0.
        int yA = Math.max(0, Math.min(LAT - 1, y0));
        int yB = Math.max(0, Math.min(LAT - 1, y0 + 1));
        int xA = Math.floorMod(x0, LON);
        int xB = Math.floorMod(x0 + 1, LON);
        double norte = r[yA * LON + xA] * (1 - fx) + r[yA * LON + xB] * fx;
        double sul = r[yB * LON + xA] * (1 - fx) + r[yB * LON + xB] * fx;
        return norte * (1 - fy) + sul * fy;
    }

    /** Menor raio da grade. */
    public double minimo() {
        return min;
    }

    /** Maior raio da grade. */
    public double maximo() {
        return max;
    }

    public static GxKatchinCasca padrao() {
        return de(GxMalha.katchin());
    }

    /**
     * Grade a partir da malha: placas e núcleo são amostrados em {@code r}; células vazias recebem
     * o maior vizinho (até 24 passadas); por fim, valores mais de 0,02 abaixo da mediana 3×3 dos
     * vizinhos são trocados por ela.
     */
    public static GxKatchinCasca de(GxMalha.Katchin m) {
        GxKatchinCasca g = new GxKatchinCasca();
        float[] crua = new float[LAT * LON];
        amostrar(m.placas, crua);
        amostrar(m.nucleo, crua);
        // Preenche células vazias com o maior vizinho.
        for (int passo = 0; passo < 24; passo++) {
            boolean falta = false;
            // Writes go to a copy, so each pass grows filled areas by one ring only. Latitude does
            // not wrap here. Cells still at 0 after 24 passes stay 0.
            float[] prox = crua.clone();
            for (int i = 0; i < LAT; i++)
                for (int j = 0; j < LON; j++) {
                    if (crua[i * LON + j] > 0) continue;
                    float melhor = 0;
                    for (int di = -1; di <= 1; di++)
                        for (int dj = -1; dj <= 1; dj++) {
                            int a = i + di;
                            if (a < 0 || a >= LAT) continue;
                            melhor = Math.max(melhor, crua[a * LON + Math.floorMod(j + dj, LON)]);
                        }
                    if (melhor > 0) prox[i * LON + j] = melhor; else falta = true;
                }
            crua = prox;
            if (!falta) break;
        }
        float[] janela = new float[8];
        for (int i = 0; i < LAT; i++)
            for (int j = 0; j < LON; j++) {
                int n = 0;
                for (int di = -1; di <= 1; di++)
                    for (int dj = -1; dj <= 1; dj++) {
                        if (di == 0 && dj == 0) continue;
                        int a = Math.max(0, Math.min(LAT - 1, i + di));
                        janela[n++] = crua[a * LON + Math.floorMod(j + dj, LON)];
                    }
                Arrays.sort(janela);
                // The window holds the 8 neighbours without the centre. With an even count, the
                // median is the mean of the 4th and 5th sorted values. Rows past a pole repeat the
                // edge row.
                float mediana = (janela[3] + janela[4]) / 2;
                float t = crua[i * LON + j];
                // Only dips are raised; peaks above the median are kept. Reading crua and writing
                // g.r stops the filter from feeding on its own output.
                float valor = t < mediana - 0.02f ? mediana : t;
                g.r[i * LON + j] = valor;
                g.min = Math.min(g.min, valor);
                g.max = Math.max(g.max, valor);
            }
        return g;
    }

    /** Projeta os triângulos da malha (12 floats por vértice) na grade, guardando o maior raio por célula. */
    private static void amostrar(float[] verts, float[] grade) {
        final int st = 12;
        // The vertices are unindexed triangles of three consecutive vertices, with the position in
        // the first three floats. A trailing incomplete triangle is skipped.
        int n = verts.length / st;
        for (int t = 0; t + 2 < n; t += 3) {
            int a = t * st, b = (t + 1) * st, c = (t + 2) * st;
            double x1 = verts[a], y1 = verts[a + 1], z1 = verts[a + 2];
            double ux = verts[b] - x1, uy = verts[b + 1] - y1, uz = verts[b + 2] - z1;
            double vx = verts[c] - x1, vy = verts[c + 1] - y1, vz = verts[c + 2] - z1;
            double comp = Math.sqrt(ux * ux + uy * uy + uz * uz);
            double arco = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Passo de 0,02 no maior lado, entre 1 e 48 subdivisões.
            int divs = (int) Math.min(LAT, Math.max(1, Math.ceil(Math.max(comp, arco) / 0.020)));
            for (int i = 0; i <= divs; i++)
                for (int j = 0; i + j <= divs; j++) {
                    double fu = i / (double) divs, fv = j / (double) divs;
                    double px = x1 + ux * fu + vx * fv;
                    double py = y1 + uy * fu + vy * fv;
                    double pz = z1 + uz * fu + vz * fv;
                    double raio = Math.sqrt(px * px + py * py + pz * pz);
                    // Skips the origin, where py / raio and the direction are undefined.
                    if (raio < 1e-6) continue;
                    double lat = Math.asin(py / raio);
                    double lon = Math.atan2(pz, px);
                    // There is no −0.5 here, so a point falls in the cell whose span contains it.
                    // The min catches lat = π/2 and lon = π, which would give indices 48 and 96.
                    int iy = Math.min(LAT - 1, (int) ((lat + Math.PI / 2) / Math.PI * LAT));
                    int ix = Math.min(LON - 1, (int) ((lon + Math.PI) / (2 * Math.PI) * LON));
                    int k = iy * LON + ix;
                    // Keeps the outermost surface per cell, so sampling placas before or after
                    // nucleo gives the same grid.
                    if (raio > grade[k]) grade[k] = (float) raio;
                }
        }
    }

    /** Escala do Katchin para o nível dado (limitado a 0–1). */
    public static double escala(double nv) {
        // The result runs from 1.012 at nv ≤ 0 to 1.078 at nv ≥ 1.
        return 1.012 + 0.066 * Math.max(0, Math.min(1, nv));
    }

    /** Distância do ponto à casca (positiva fora), com a casca girada por {@code spin} e escalada por {@code nv·escala}. */
    public double folga(double px, double py, double pz, double nv, double spin, double escala) {
        double len = Math.sqrt(px * px + py * py + pz * pz);
        // At the centre the direction is undefined, so this reports the depth below the smallest
        // radius.
        if (len < 1e-9) return -nv * min * escala;
        double c = Math.cos(spin), s = Math.sin(spin);
        double ux = px / len, uy = py / len, uz = pz / len;
        // Turns the direction about y by spin. corrigir and fMundo use the same rotation, and all
        // three must stay identical.
        double laRx = c * ux - s * uz;
        double laRz = s * ux + c * uz;
        return len - fator(laRx, uy, laRz) * nv * escala;
    }

    /**
     * Empurra a posição para fora da casca, conferindo cada altura de {@link #ALTURAS} e usando a
     * maior penetração, em até 4 voltas. A componente da velocidade que entra pela direção do
     * empurrão é removida; diz se houve empurrão ou apoio.
     */
    public int corrigir(double[] pos, double[] vel, double nx, double ny, double nz, double nv, double spin, double escala) {
        int rotulo = 0;
        double c = Math.cos(spin), s = Math.sin(spin);
        // A push at one height can leave another height inside, hence the repeated rounds. The
        // loop stops early once every height is clear.
        for (int volta = 0; volta < 4; volta++) {
            double folga = 0, x = 0, y = 0, z = 0;
            for (double altura : ALTURAS) {
                double tx = pos[0] - nx, ey = pos[1] + altura - ny, tz = pos[2] - nz;
                double len = Math.sqrt(tx * tx + ey * ey + tz * tz);
                double ax, ay, az;
                // Exactly at the centre, the push goes straight up.
                if (len < 1e-6) { ax = 0; ay = 1; az = 0; } else { ax = tx / len; ay = ey / len; az = tz / len; }
                double laRx = c * ax - s * az;
                double laRz = s * ax + c * az;
                double f = fator(laRx, ay, laRz) * nv * escala + RAIO_CORPO - len;
                if (f > folga) { folga = f; x = ax; y = ay; z = az; }
            }
            if (folga <= 1e-6) break;
            // The extra 1e-4 leaves the body just outside, so the next round does not find the
            // same contact.
            pos[0] += x * (folga + 1e-4);
            pos[1] += y * (folga + 1e-4);
            pos[2] += z * (folga + 1e-4);
            // Remove só a parte da velocidade que entra na casca.
            double mata = vel[0] * x + vel[1] * y + vel[2] * z;
            // mata < 0 means moving toward the centre. Outward and tangential motion are left
            // intact.
            if (mata < 0) { vel[0] -= mata * x; vel[1] -= mata * y; vel[2] -= mata * z; }
            // N is a per-instance buffer, so calls to corrigir on one instance must not overlap.
            normal(x, y, z, c, s, N);
            if (N[1] > CHAO) {
                // Once set, APOIADO is kept through later rounds. EMPURROU is returned only when
                // no round found support.
                rotulo = APOIADO;
                if (vel[1] < 0) vel[1] = 0;
            } else if (rotulo == LIVRE) {
                rotulo = EMPURROU;
            }
        }
        return rotulo;
    }

    /** Normal de trabalho de {@link #corrigir}. */
    private final double[] N = new double[3];

    /** Normal da casca na direção dada, por diferenças centrais ao longo de duas tangentes. */
    void normal(double px, double py, double pz, double c, double s, double[] out) {
        // Eixo auxiliar que não degenera perto dos polos.
        double ax = Math.abs(py) < 0.9 ? 0 : 1, ay = Math.abs(py) < 0.9 ? 1 : 0;
        // t1 = a × p with a = (ax, ay, 0), and t2 = p × t1. For a unit p, both are unit length and
        // perpendicular to p.
        double t1x = ay * pz - 0, t1y = 0 - ax * pz, t1z = ax * py - ay * px;
        double m1 = Math.sqrt(t1x * t1x + t1y * t1y + t1z * t1z);
        t1x /= m1;
        t1y /= m1;
        t1z /= m1;
        double t2x = py * t1z - pz * t1y, t2y = pz * t1x - px * t1z, t2z = px * t1y - py * t1x;
        // 0.05 rad is under one cell's span of about 0.065 rad.
        final double eps = 0.05;
        double f0 = fMundo(px, py, pz, c, s);
        double dx = (fMundo(px + t1x * eps, py + t1y * eps, pz + t1z * eps, c, s) -
                fMundo(px - t1x * eps, py - t1y * eps, pz - t1z * eps, c, s)) / (2 * eps);
        double dy = (fMundo(px + t2x * eps, py + t2y * eps, pz + t2z * eps, c, s) -
                fMundo(px - t2x * eps, py - t2y * eps, pz - t2z * eps, c, s)) / (2 * eps);
        // The surface r = f(u) has a normal along u minus the tangential gradient of f divided by
        // f. The nv·escala factor cancels in that ratio, so raw grid radii are enough.
        double gx = px - (dx * t1x + dy * t2x) / f0;
        double gy = py - (dx * t1y + dy * t2y) / f0;
        double gz = pz - (dx * t1z + dy * t2z) / f0;
        double glen = Math.sqrt(gx * gx + gy * gy + gz * gz);
        out[0] = gx / glen;
        out[1] = gy / glen;
        out[2] = gz / glen;
    }

    private double fMundo(double px, double py, double pz, double c, double s) {
        // Normalizes first, so offset points off the unit sphere still read the grid at their own
        // direction.
        double len = Math.sqrt(px * px + py * py + pz * pz);
        double ux = px / len, uy = py / len, uz = pz / len;
        return fator(c * ux - s * uz, uy, s * ux + c * uz);
    }
}
