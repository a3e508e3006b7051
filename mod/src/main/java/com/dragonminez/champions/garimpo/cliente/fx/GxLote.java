package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.Arrays;

/**
 * Lote de triângulos para sprites orientados à câmera e fitas. Cada vértice tem 10 floats:
 * posição, uv (−1..1), cor rgb, alfa e tipo.
 */
public final class GxLote {

    /** Floats por vértice. */
    public static final int PASSO = 10;
    public static final int HALO = 0;
    public static final int FITA = 1;
    public static final int NUVEM = 2;
    public static final int FAISCA = 3;
    public static final int ARO = 4;

    /**
     * Initial room for 12288 vertices. n counts floats, not vertices.
     */
    float[] dados = new float[12288 * 10];
    int n;
    private final double[] dir = new double[3], cima = new double[3];
    /** Multiplica a cor de tudo que vier. */
    public float mult = 1;

    /** Começa o frame com os eixos da câmera. */
    public void comecar(double[] dir, double[] cima) {
        // mult goes back to 1 every frame. The axes are copied, so the caller may reuse its
        // arrays.
        n = 0;
        mult = 1;
        System.arraycopy(dir, 0, this.dir, 0, 3);
        System.arraycopy(cima, 0, this.cima, 0, 3);
    }

    public int vertices() {
        return n / 10;
    }

    private void cabe(int verts) {
        // Grows to at least double the size, so repeated appends stay amortised.
        if (n + verts * 10 > dados.length) dados = Arrays.copyOf(dados, Math.max(dados.length * 2, n + verts * 10));
    }

    /** Um vértice; a cor é multiplicada por {@link #mult}. */
    private void v(double x, double y, double z, double u, double w, double cr, double cg, double cb, double a, int tipo) {
        dados[n++] = (float) x; dados[n++] = (float) y; dados[n++] = (float) z;
        dados[n++] = (float) u; dados[n++] = (float) w;
        // Only rgb is scaled by mult; alpha and type are written as given.
        dados[n++] = (float) cr * mult; dados[n++] = (float) cg * mult; dados[n++] = (float) cb * mult;
        dados[n++] = (float) a; dados[n++] = tipo;
    }

    /** Quad virado para a câmera, meio lado = {@code raio}. */
    public void sprite(double x, double y, double z, double raio,
                       double r, double g, double b, double a, int tipo) {
        // A non-positive size emits nothing.
        if (raio <= 0) return;
        cabe(6);
        double hx = dir[0] * raio, hy = dir[1] * raio, hz = dir[2] * raio;
        double ux = cima[0] * raio, uy = cima[1] * raio, uz = cima[2] * raio;
        // Two triangles with uv corners (−1,−1),(1,−1),(1,1) and (−1,−1),(1,1),(−1,1). dir spans u
        // and cima spans v.
        v(x - hx - ux, y - hy - uy, z - hz - uz, -1, -1, r, g, b, a, tipo);
        v(x + hx - ux, y + hy - uy, z + hz - uz,  1, -1, r, g, b, a, tipo);
        v(x + hx + ux, y + hy + uy, z + hz + uz,  1,  1, r, g, b, a, tipo);

        v(x - hx - ux, y - hy - uy, z - hz - uz, -1, -1, r, g, b, a, tipo);
        v(x + hx + ux, y + hy + uy, z + hz + uz,  1,  1, r, g, b, a, tipo);
        v(x - hx + ux, y - hy + uy, z - hz + uz, -1,  1, r, g, b, a, tipo);
    }

    /** Halo com a cor {@code rgb} escalada por {@code esp}. */
    public void halo(double x, double y, double z, double raio, float[] rgb, double esp) {
        // Alpha is always written as 0 here.
        sprite(x, y, z, raio, rgb[0] * esp, rgb[1] * esp, rgb[2] * esp, 0, HALO);
    }

    public void nuvem(double x, double y, double z, double raio, double a, double b, double c, double d) {
        sprite(x, y, z, raio, a, b, c, d, NUVEM);
    }

    /**
     * Fita que segue a polilinha de {@code n} pontos. Meia largura e intensidade da cor por ponto
     * ({@code w}, {@code ao}) ou escalares ({@code ew}, {@code eo}) quando os vetores são nulos.
     */
    public void fita(double[] p, int n, double[] w, double ew, double[] ao, double eo,
                     float[] rgb, int tipo) {
        // Inside this method n is the point count. It shadows the float counter field, which v()
        // and cabe() still use.
        if (n < 2) return;
        // Reserves exactly six vertices per segment. p needs 3n values, and w and ao need at least
        // n values when given.
        cabe((n - 1) * 6);
        double ax0 = 0, ay0 = 0, az0 = 0, ax1 = 0, ay1 = 0, az1 = 0;
        double aoAnt = 0, uAnt = 0;
        for (int i = 0; i < n; i++) {
            double px = p[i * 3], py = p[i * 3 + 1], pz = p[i * 3 + 2];
            // The tangent is a central difference between neighbours, one-sided at the two ends.
            int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
            double tx = p[b * 3] - p[a * 3], ty = p[b * 3 + 1] - p[a * 3 + 1], tz = p[b * 3 + 2] - p[a * 3 + 2];
            // tangent × (−p) is perpendicular to both the tangent and the line from the point to
            // the origin.
            double sx = ty * -pz - tz * -py, sy = tz * -px - tx * -pz, sz = tx * -py - ty * -px;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Falls back to the first camera axis when the tangent lies along that line or the
            // point is at the origin. Setting len = 1 keeps hm equal to the raw half width.
            if (len < 1e-9) { sx = dir[0]; sy = dir[1]; sz = dir[2]; len = 1; }
            double hm = (w != null ? w[i] : ew) / len;
            double ox = sx * hm, oy = sy * hm, oz = sz * hm;
            double ai = ao != null ? ao[i] : eo;
            double xa = px - ox, ya = py - oy, za = pz - oz;
            double xb = px + ox, yb = py + oy, zb = pz + oz;
            // u runs from 0 at the first point to 1 at the last, and v is −1 or +1 across the
            // strip.
            double u = i / (double) (n - 1);
            if (i > 0) {   // quad entre o ponto anterior e o atual
                v(ax0, ay0, az0, uAnt, -1, rgb[0] * aoAnt, rgb[1] * aoAnt, rgb[2] * aoAnt, 0, tipo);
                v(xa, ya, za, u, -1, rgb[0] * ai, rgb[1] * ai, rgb[2] * ai, 0, tipo);
                v(xb, yb, zb, u,  1, rgb[0] * ai, rgb[1] * ai, rgb[2] * ai, 0, tipo);

                v(ax0, ay0, az0, uAnt, -1, rgb[0] * aoAnt, rgb[1] * aoAnt, rgb[2] * aoAnt, 0, tipo);
                v(xb, yb, zb, u,  1, rgb[0] * ai, rgb[1] * ai, rgb[2] * ai, 0, tipo);
                v(ax1, ay1, az1, uAnt,  1, rgb[0] * aoAnt, rgb[1] * aoAnt, rgb[2] * aoAnt, 0, tipo);
            }
            ax0 = xa;
            ay0 = ya;
            az0 = za;
            ax1 = xb;
            ay1 = yb;
            az1 = zb;

            aoAnt = ai;
            uAnt = u;
        }
    }

    private final double[] seg = new double[6];

    /** Uma faixa reta entre dois pontos, com largura e intensidade escalares. */
    public void linha(double x1, double y1, double z1, double x2, double y2, double z2,
                      double largura, float[] rgb, double lin, int tipo) {
        // seg is one shared scratch buffer, so calls to linha on one instance must not overlap.
        seg[0] = x1;
        seg[1] = y1;
        seg[2] = z1;
        seg[3] = x2;
        seg[4] = y2;
        seg[5] = z2;
        fita(seg, 2, null, largura, null, lin, rgb, tipo);
    }

}
