package com.dragonminez.champions.colheita.cliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import static java.lang.Math.*;

/**
 * Geometry kit da Serpente: helpers de transforms (matrizes 3x4 row-major) + primitivas
 * paramétricas geradas em memória (indexada: vértices p/n/uv + índices).
 */
final class AmReinoSerpenteGeo {

    private AmReinoSerpenteGeo() {}

    // Tipos de curva de uma Forma (valor em [0] de cada curva).
    static final int RETA = 0, QUAD = 1, ARCO = 2;

    // ---------- Transforms (row-major vec3 -> mat3x4) ----------

    static double[] ident() {
        return new double[]{1,0,0,0, 0,1,0,0, 0,0,1,0};
    }

    /**
     * Affine 3×4 product with an implied bottom row 0,0,0,1. b acts first: its translation is
     * turned by a's 3×3 part, then a's translation is added.
     */
    static double[] mul(double[] a, double[] b) {
        double[] o = new double[12];
        for (int r = 0; r < 3; r++) {
            int i = r * 4;
            for (int c = 0; c < 3; c++) o[i + c] = a[i] * b[c] + a[i + 1] * b[4 + c] + a[i + 2] * b[8 + c];
            // Example: mul(trans(1,0,0), escala(2,2,2)) sends (1,0,0) to (3,0,0), while the
            // reverse order sends it to (4,0,0).
            o[i + 3] = a[i] * b[3] + a[i + 1] * b[7] + a[i + 2] * b[11] + a[i + 3];
        }
        return o;
    }

    /** Composição de três matrizes (A·B·C, aplicadas da direita p/ esquerda no ponto). */
    static double[] mul(double[] a, double[] b, double[] c) { return mul(a, mul(b, c)); }

    static double[] trans(double x, double y, double z) {
        return new double[]{1,0,0,x, 0,1,0,y, 0,0,1,z};
    }
    static double[] trans(double[] p) { return trans(p[0], p[1], p[2]); }
    static double[] rotX(double a) {
        double c = cos(a), s = sin(a);
        return new double[]{1,0,0,0, 0,c,-s,0, 0,s,c,0};
    }
    static double[] rotY(double a) {
        double c = cos(a), s = sin(a);
        // Example: rotY(π/2) sends (1,0,0) to (0,0,−1).
        return new double[]{c,0,s,0, 0,1,0,0, -s,0,c,0};
    }
    static double[] rotZ(double a) {
        double c = cos(a), s = sin(a);
        return new double[]{c,-s,0,0, s,c,0,0, 0,0,1,0};
    }
    static double[] escala(double x, double y, double z) {
        return new double[]{x,0,0,0, 0,y,0,0, 0,0,z,0};
    }

    /** Rotação euler (rad) na ordem RY·RX·RZ. */
    static double[] euler(double rx, double ry, double rz) { return mul(rotY(ry), mul(rotX(rx), rotZ(rz))); }

    /** TRS de peça a partir de {trans, rot[X,Y,Z] em rad, escala}; rot/escala podem ser null. */
    static double[] peca(double[] p, double[] r, double[] s) {
        // The result is T·R·S, so scale is applied first, then rotation, then translation.
        // Example: p (1,0,0) with scale 2 sends (1,0,0) to (3,0,0).
        double[] m = trans(p);
        if (r != null) m = mul(m, euler(r[0], r[1], r[2]));
        if (s != null) m = mul(m, escala(s[0], s[1], s[2]));
        return m;
    }

    /** Aplica transform a um ponto (com translação). */
    static double[] ponto(double[] m, double x, double y, double z) {
        return new double[]{
            m[0] * x + m[1] * y + m[2] * z + m[3],
            m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11],
        };
    }

    /** Base ortonormal em row-major (colunas X,Y,Z) com Y = {@code cima}, Z = {@code frente}
     *  ortogonalizada por Gram-Schmidt, e origem em {@code pos}. */
    static double[] base(double[] pos, double[] cima, double[] frente) {
        // frente must not be parallel to cima. The Gram-Schmidt step needs a nonzero remainder to
        // build the Z axis.
        double[] u = norm(cima);
        double d = dot(frente, u);
        double[] f = norm(new double[]{frente[0] - u[0] * d, frente[1] - u[1] * d, frente[2] - u[2] * d});
        double[] r = norm(cross(u, f));
        return new double[]{r[0], u[0], f[0], pos[0], r[1], u[1], f[1], pos[1], r[2], u[2], f[2], pos[2]};
    }

    /** Matriz de cofatores (proporcional à inversa-transposta, p/ normais com escala não-uniforme). */
    static double[] normais(double[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6],
               g = m[8], h = m[9], i = m[10];
        // Cofactors of the 3×3 part, which equal det·(m⁻¹)ᵀ; translation is ignored.
        // a·k[0]+b·k[1]+c·k[2] is the determinant. Example: escala(-1,1,1) has det −1 and
        // cofactors diag(1,−1,−1), and the sign flip turns them into diag(−1,1,1), its inverse
        // transpose.
        double[] k = {
            e * i - f * h, -(d * i - f * g), d * h - e * g,
            -(b * i - c * h), a * i - c * g, -(a * h - b * g),
            b * f - c * e, -(a * f - c * d), a * e - b * d,
        };
        // determinante negativo: inverte o sinal para manter as normais para fora
        if (a * k[0] + b * k[1] + c * k[2] < 0) for (int j = 0; j < 9; j++) k[j] = -k[j];
        return k;
    }

    static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
    static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        // A zero-length input returns (0,1,0) rather than dividing by zero.
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }
    static double[] norm(double x, double y, double z) { return norm(new double[]{x, y, z}); }
    static double[] v3(double x, double y, double z) { return new double[]{x, y, z}; }

    // ---------- Geometry em memória ----------

    /** Buffer de mesh: vértices (p/n/uv) + quads e/ou triângulos; os arrays crescem sob demanda. */
    static final class Ind {
        /**
         * p and n hold 64 vertices and uv holds 64 too (128 = 64·2). Since all three double
         * together, checking p alone is enough.
         */
        double[] p = new double[192], n = new double[192], uv = new double[128];
        int nv;
        int[] q = new int[128], t = new int[96];
        int nq, nt;

        int v(double x, double y, double z, double nx, double ny, double nz, double u, double vv) {
            // Vertices are added one at a time, so a single doubling always makes room.
            if (nv * 3 + 3 > p.length) { p = Arrays.copyOf(p, p.length * 2); n = Arrays.copyOf(n, n.length * 2); uv = Arrays.copyOf(uv, uv.length * 2); }
            p[nv * 3] = x; p[nv * 3 + 1] = y; p[nv * 3 + 2] = z;
            n[nv * 3] = nx; n[nv * 3 + 1] = ny; n[nv * 3 + 2] = nz;
            uv[nv * 2] = u; uv[nv * 2 + 1] = vv;
            return nv++;
        }
        void quad(int a, int b, int c, int d) {
            if (nq * 4 + 4 > q.length) q = Arrays.copyOf(q, q.length * 2);
            q[nq * 4] = a; q[nq * 4 + 1] = b; q[nq * 4 + 2] = c; q[nq * 4 + 3] = d; nq++;
        }
        void tri(int a, int b, int c) {
            if (nt * 3 + 3 > t.length) t = Arrays.copyOf(t, t.length * 2);
            t[nt * 3] = a; t[nt * 3 + 1] = b; t[nt * 3 + 2] = c; nt++;
        }
        /** Aplica um TRS in-place (posições via m, normais via cofatores + renormalização). */
        Ind transformar(double[] m) {
            double[] k = normais(m);
            for (int i = 0; i < nv; i++) {
                double x = p[i * 3], y = p[i * 3 + 1], z = p[i * 3 + 2];
                double nx = n[i * 3], ny = n[i * 3 + 1], nz = n[i * 3 + 2];
                p[i * 3] = m[0] * x + m[1] * y + m[2] * z + m[3];
                p[i * 3 + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
                p[i * 3 + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
                double ax = k[0] * nx + k[1] * ny + k[2] * nz, ay = k[3] * nx + k[4] * ny + k[5] * nz,
                       az = k[6] * nx + k[7] * ny + k[8] * nz;
                double l = Math.sqrt(ax * ax + ay * ay + az * az);
                // A normal that collapses to zero length is stored as transformed, without
                // normalizing.
                if (l > 1e-12) { ax /= l; ay /= l; az /= l; }
                n[i * 3] = ax; n[i * 3 + 1] = ay; n[i * 3 + 2] = az;
            }
            return this;
        }
    }

    /**
     * Esfera com controle de ângulo — THREE.SphereGeometry (phi/theta).
     * Subdivisões mínimas: 3 em volta, 2 na altura. {@code phi0/phiL} = ângulo em
     * volta do eixo Y; {@code theta0/thetaL} = do polo de cima (0) ao de baixo (π).
     * Nos polos as faces viram triângulos. Default (0,2π,0,π) é a esfera inteira.
     */
    static Ind esfera(double r, int ws, int hs, double phi0, double phiL, double theta0, double thetaL) {
        ws = Math.max(3, ws);
        hs = Math.max(2, hs);
        // thetaFim is clamped so a sweep past the south pole still closes there. The checks below
        // compare with PI exactly.
        double thetaFim = Math.min(theta0 + thetaL, PI);
        Ind g = new Ind();
        // ws+1 columns: the seam column repeats the first position with u = 1. Example: ws 8, hs 6
        // gives 63 vertices.
        int[][] grade = new int[hs + 1][ws + 1];
        for (int iy = 0; iy <= hs; iy++) {
            double v = iy / (double) hs;
            // linha do polo: u deslocado meio passo (+0.5/ws norte, -0.5/ws sul)
            double uOff = 0;
            // Only pole rows get the half-step shift. It applies when the sweep really reaches the
            // pole (theta0 0 or thetaFim π).
            if (iy == 0 && theta0 == 0) uOff = 0.5 / ws;
            else if (iy == hs && thetaFim == PI) uOff = -0.5 / ws;
            for (int ix = 0; ix <= ws; ix++) {
                double u = ix / (double) ws;
                double st = sin(theta0 + v * thetaL);
                double x = -r * cos(phi0 + u * phiL) * st;
                double y = r * cos(theta0 + v * thetaL);
                double z = r * sin(phi0 + u * phiL) * st;
                double l = sqrt(x * x + y * y + z * z);
                if (l < 1e-12) l = 1;
                grade[iy][ix] = g.v(x, y, z, x / l, y / l, z / l, u + uOff, 1 - v);
            }
        }
        for (int iy = 0; iy < hs; iy++) {
            for (int ix = 0; ix < ws; ix++) {
                int a = grade[iy][ix + 1], b = grade[iy][ix], c = grade[iy + 1][ix], d = grade[iy + 1][ix + 1];
                // Rows touching a pole collapse to triangles because their pole-side edge has zero
                // length. A partial sweep away from the poles keeps quads.
                boolean cima = iy != 0 || theta0 > 0;
                boolean baixo = iy != hs - 1 || thetaFim < PI;
                if (cima && baixo) g.quad(a, b, c, d);
                else if (cima) g.tri(a, b, d);          // anel do polo sul -> tri (a,b,d)
                else if (baixo) g.tri(b, c, d);         // anel do polo norte -> tri (b,c,d)
            }
        }
        return g;
    }

    /** Esfera completa (phi 0..2π, theta 0..π). */
    static Ind esfera(double r, int ws, int hs) { return esfera(r, ws, hs, 0, 2 * PI, 0, PI); }

    /** Caixa w×h×d em 6 faces planas (um quad por face). uv 0..1 por face. */
    static Ind caixa(double w, double h, double d) {
        Ind g = new Ind();
        // uv 0..1 em cada face, mapeando a própria (largura, altura)
        plano(g, 2, 1, 0, -1, -1, d, h, w);   // +x  u=z v=y  (d×h)
        plano(g, 2, 1, 0, +1, -1, d, h, -w);  // -x
        plano(g, 0, 2, 1, +1, +1, w, d, h);   // +y  u=x v=z  (w×d)
        plano(g, 0, 2, 1, +1, -1, w, d, -h);  // -y
        plano(g, 0, 1, 2, +1, -1, w, h, d);   // +z  u=x v=y  (w×h)
        plano(g, 0, 1, 2, -1, -1, w, h, -d);  // -z
        return g;
    }

    /** Uma face da caixa: eixos (u, v, normal) + sentidos, uv 0..1 na própria extensão. */
    static void plano(Ind g, int eu, int ev, int ew, double udir, double vdir, double largura, double altura, double prof) {
        int base = g.nv;
        for (int iy = 0; iy < 2; iy++) for (int ix = 0; ix < 2; ix++) {
            double x = ix * largura - largura / 2, y = iy * altura - altura / 2;
            double[] p = new double[3], nn = new double[3];
            p[eu] = x * udir; p[ev] = y * vdir; p[ew] = prof / 2;
            // The normal sign comes from the sign of prof. Callers pass a negative depth for the
            // −axis faces.
            nn[ew] = prof > 0 ? 1 : -1;
            g.v(p[0], p[1], p[2], nn[0], nn[1], nn[2], ix, 1 - iy);
        }
        // Corners are stored as (0,0), (1,0), (0,1), (1,1). This picks them in the order (0,0),
        // (0,1), (1,1), (1,0).
        g.quad(base, base + 2, base + 3, base + 1);
    }

    /** Plano w×h com normal +Z, centrado na origem (THREE PlaneGeometry), uv 0..1. */
    static Ind plano(double w, double h) {
        Ind g = new Ind();
        g.v(-w / 2, h / 2, 0, 0, 0, 1, 0, 1);
        g.v(w / 2, h / 2, 0, 0, 0, 1, 1, 1);
        g.v(-w / 2, -h / 2, 0, 0, 0, 1, 0, 0);
        g.v(w / 2, -h / 2, 0, 0, 0, 1, 1, 0);
        // Top-left, bottom-left, bottom-right, top-right: counterclockwise seen from +Z, matching
        // the normal.
        g.quad(0, 2, 3, 1);
        return g;
    }

    /** Tronco de {@code lados} com topo {@code rTopo}, base {@code rBase}, altura
     *  {@code altura} (centrado em Y) — THREE CylinderGeometry/ConeGeometry (uv 0..1,
     *  costura com {@code lados+1} colunas, normais inclinadas). Raio 0 vira ponta em triângulos. */
    static Ind cilindro(double rTopo, double rBase, double altura, int lados, int segs, boolean aberto) {
        Ind g = new Ind();
        // Example: rTopo 0, rBase 1, altura 2 give incl 0.5, so the side normal at θ = 0 is (0,
        // 0.447, 0.894).
        double meia = altura / 2, incl = (rBase - rTopo) / altura;
        int[][] fila = new int[segs + 1][lados + 1];
        for (int y = 0; y <= segs; y++) {
            double v = y / (double) segs;
            // v = 0 is the top ring (y = +meia, radius rTopo) and v = 1 is the bottom ring.
            double raio = v * (rBase - rTopo) + rTopo;
            for (int x = 0; x <= lados; x++) {
                double u = x / (double) lados;
                double th = u * PI * 2;
                double s = sin(th), c = cos(th), nl = sqrt(s * s + incl * incl + c * c);
                fila[y][x] = g.v(raio * s, -v * altura + meia, raio * c, s / nl, incl / nl, c / nl, u, 1 - v);
            }
        }
        for (int x = 0; x < lados; x++) for (int y = 0; y < segs; y++) {
            int a = fila[y][x], b = fila[y + 1][x], c = fila[y + 1][x + 1], d = fila[y][x + 1];
            // Only a radius exactly 0 collapses into triangles. A tiny positive radius keeps
            // zero-area quads and, if closed, gets a cap.
            if (y == 0 && rTopo == 0) g.tri(b, c, d);       // topo colapsa -> tri (b, c, d)
            else if (y == segs - 1 && rBase == 0) g.tri(a, b, d);
            else g.quad(a, b, c, d);
        }
        if (!aberto) {
            if (rTopo > 0) tampa(g, true, rTopo, meia, lados);
            if (rBase > 0) tampa(g, false, rBase, meia, lados);
        }
        return g;
    }

    /** Tampa plana de um cilindro, normal ao eixo (uv = (cos,sin)*.5+.5). */
    static void tampa(Ind g, boolean topo, double raio, double meia, int lados) {
        double sinal = topo ? 1 : -1;
        int centro0 = g.nv;
        // One centre vertex per slice, all at the same point, so each fan triangle owns its
        // centre.
        for (int x = 1; x <= lados; x++) g.v(0, meia * sinal, 0, 0, sinal, 0, .5, .5);
        int anel0 = g.nv;
        for (int x = 0; x <= lados; x++) {
            double u = x / (double) lados, th = u * PI * 2, c = cos(th), s = sin(th);
            // The bottom cap mirrors v (s·sinal), matching its reversed winding below.
            g.v(raio * s, meia * sinal, raio * c, 0, sinal, 0, c * .5 + .5, s * .5 * sinal + .5);
        }
        for (int x = 0; x < lados; x++) {
            int c = centro0 + x, i = anel0 + x;
            if (topo) g.tri(i, i + 1, c); else g.tri(i + 1, i, c);
        }
    }

    /** Cone (topo raio 0) — atalho sobre {@link #cilindro}. */
    static Ind cone(double r, double h, int lados) { return cilindro(0, r, h, lados, 1, false); }

    /**
     * Toro (anel) no plano XY — THREE TorusGeometry.
     * uv u=i/nTub v=j/nRad; normais apontam do círculo central do tubo p/ o ponto.
     */
    static Ind toro(double raio, double tubo, int nRad, int nTub) {
        Ind g = new Ind();
        // Grid of (nRad+1)·(nTub+1) vertices with repeated seams. Example: nRad 4, nTub 8 give 45
        // vertices and 32 quads.
        for (int j = 0; j <= nRad; j++) for (int i = 0; i <= nTub; i++) {
            double u = i / (double) nTub * PI * 2, v = j / (double) nRad * PI * 2;
            double x = (raio + tubo * cos(v)) * cos(u), y = (raio + tubo * cos(v)) * sin(u), z = tubo * sin(v);
            // (nx, ny, z) points from the tube's centre circle at angle u to the vertex.
            double nx = x - raio * cos(u), ny = y - raio * sin(u);
            double l = sqrt(nx * nx + ny * ny + z * z);
            if (l < 1e-12) l = 1;
            g.v(x, y, z, nx / l, ny / l, z / l, i / (double) nTub, j / (double) nRad);
        }
        for (int j = 1; j <= nRad; j++) for (int i = 1; i <= nTub; i++) {
            // Row j, column i is stored at (nTub+1)·j + i, matching the vertex loop above.
            int a = (nTub + 1) * j + i - 1, b = (nTub + 1) * (j - 1) + i - 1,
                c = (nTub + 1) * (j - 1) + i, d = (nTub + 1) * j + i;
            g.quad(a, b, c, d);
        }
        return g;
    }

    /** Disco no plano XY, normal +Z, centrado na origem — THREE CircleGeometry. */
    static Ind circulo(double raio, int seg) {
        Ind g = new Ind();
        // centro uv(.5,.5), borda uv = (cos,sin)*.5+.5, normais +Z
        g.v(0, 0, 0, 0, 0, 1, .5, .5);
        // seg+1 rim points: the last one repeats the first, and index 0 is the centre.
        for (int s = 0; s <= seg; s++) {
            double a = s / (double) seg * PI * 2;
            double x = raio * cos(a), y = raio * sin(a);
            g.v(x, y, 0, 0, 0, 1, (x / raio + 1) / 2, (y / raio + 1) / 2);
        }
        for (int i = 1; i <= seg; i++) g.tri(i, i + 1, 0);
        return g;
    }

    /**
     * Icosaedro subdividido — THREE IcosahedronGeometry ({@code detalhe} subdivisões por face).
     * Vértices projetados na esfera de raio {@code raio}; uv = 0; normais radiais.
     */
    static Ind icosaedro(double raio, int detalhe) {
        double t = (1 + sqrt(5)) / 2;
        double[] V = {-1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0,
            0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
            t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1};
        int[] I1 = {0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
            1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
            3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
            4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1};
        Ind g = new Ind();
        // grade triangular por face: cols+1 linhas (i), cada uma com rows=cols-i passos (j)
        int cols = detalhe + 1;
        for (int f = 0; f < I1.length; f += 3) {
            double[] a = {V[I1[f] * 3], V[I1[f] * 3 + 1], V[I1[f] * 3 + 2]};
            double[] b = {V[I1[f + 1] * 3], V[I1[f + 1] * 3 + 1], V[I1[f + 1] * 3 + 2]};
            double[] c = {V[I1[f + 2] * 3], V[I1[f + 2] * 3 + 1], V[I1[f + 2] * 3 + 2]};
            double[][][] v = new double[cols + 1][][];
            for (int i = 0; i <= cols; i++) {
                double[] aj = lerp(a, c, i / (double) cols);
                double[] bj = lerp(b, c, i / (double) cols);
                int rows = cols - i;
                v[i] = new double[rows + 1][];
                // The last row (i = cols) holds a single point and rows = 0, so lerp would divide
                // 0 by 0 there. aj is taken directly instead.
                for (int j = 0; j <= rows; j++) v[i][j] = j == 0 && i == cols ? aj : lerp(aj, bj, j / (double) rows);
            }
            // Row i yields 2·(cols−i)−1 triangles, cols² per face. With detalhe 1 that is 4 per
            // face: 80 triangles and 240 vertices, none shared.
            for (int i = 0; i < cols; i++) for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                int k = j / 2;
                double[][] tri = j % 2 == 0
                    ? new double[][]{v[i][k + 1], v[i + 1][k], v[i][k]}
                    : new double[][]{v[i][k + 1], v[i + 1][k + 1], v[i + 1][k]};
                int i0 = g.nv;
                for (double[] p : tri) {
                    double l = sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
                    // Each triangle gets three vertices of its own, pushed onto the sphere. The
                    // normal is the unit position.
                    g.v(p[0] / l * raio, p[1] / l * raio, p[2] / l * raio, p[0] / l, p[1] / l, p[2] / l, 0, 0);
                }
                g.tri(i0, i0 + 1, i0 + 2);
            }
        }
        return g;
    }

    static double[] lerp(double[] a, double[] b, double k) {
        return new double[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** Lathe genérico (THREE LatheGeometry): gira o perfil [raioX, y] em volta de Y.
     *  uv u=θ/2π v=j/(N-1); normais por face acumuladas por vértice e renormalizadas. */
    static Ind torno(double[][] pts, int seg) {
        Ind g = new Ind();
        int np = pts.length;
        double inv = 1 / (double) seg, fiL = 2 * PI;
        // Vertex index is j + i·np. The profile needs at least two points, since v divides by
        // np−1.
        for (int i = 0; i <= seg; i++) {
            double fi = i * inv * fiL, s = sin(fi), c = cos(fi);
            for (int j = 0; j <= np - 1; j++)
                g.v(pts[j][0] * s, pts[j][1], pts[j][0] * c, 0, 0, 0, i / (double) seg, j / (double) (np - 1));
        }
        for (int i = 0; i < seg; i++) for (int j = 0; j < np - 1; j++) {
            int b0 = j + i * np;
            g.quad(b0, b0 + np, b0 + np + 1, b0 + 1);
        }
        // Face-accumulated normals leave the seam columns apart, because u = 0 and u = 1 are
        // separate vertices.
        normaisDaMalha(g);
        // colunas de costura u=0 e u=1 partilham a mesma normal (somadas + renormalizadas)
        int ult = seg * np;
        for (int j = 0; j < np; j++) {
            double x = g.n[j * 3] + g.n[(ult + j) * 3], y = g.n[j * 3 + 1] + g.n[(ult + j) * 3 + 1],
                z = g.n[j * 3 + 2] + g.n[(ult + j) * 3 + 2];
            double l = sqrt(x * x + y * y + z * z);
            if (l > 1e-12) { x /= l; y /= l; z /= l; }
            g.n[j * 3] = x; g.n[(ult + j) * 3] = x; g.n[j * 3 + 1] = y; g.n[(ult + j) * 3 + 1] = y; g.n[j * 3 + 2] = z; g.n[(ult + j) * 3 + 2] = z;
        }
        return g;
    }

    /** Normais por vértice = soma ponderada por área das faces (= soma dos normais NÃO
     *  normalizados, como o THREE.computeVertexNormals) + normalize. */
    static void normaisDaMalha(Ind g) {
        // Zeroing first lets the function run again after positions change.
        Arrays.fill(g.n, 0, g.nv * 3, 0);
        for (int k = 0; k < g.nq; k++) {
            int a = g.q[k * 4], b = g.q[k * 4 + 1], c = g.q[k * 4 + 2], d = g.q[k * 4 + 3];
            acum(g, a, b, d);        // tris (a,b,d) e (b,c,d)
            acum(g, b, c, d);
        }
        for (int k = 0; k < g.nt; k++) acum(g, g.t[k * 3], g.t[k * 3 + 1], g.t[k * 3 + 2]);
        for (int i = 0; i < g.nv; i++) {
            double x = g.n[i * 3], y = g.n[i * 3 + 1], z = g.n[i * 3 + 2];
            double l = sqrt(x * x + y * y + z * z);
            // A vertex in no face, or whose face normals cancel, keeps a zero normal.
            if (l > 1e-12) { g.n[i * 3] = x / l; g.n[i * 3 + 1] = y / l; g.n[i * 3 + 2] = z / l; }
        }
    }
    static void acum(Ind g, int a, int b, int c) {
        double ax = g.p[a * 3], ay = g.p[a * 3 + 1], az = g.p[a * 3 + 2];
        double bx = g.p[b * 3], by = g.p[b * 3 + 1], bz = g.p[b * 3 + 2];
        double cx = g.p[c * 3], cy = g.p[c * 3 + 1], cz = g.p[c * 3 + 2];
        double ux = cx - bx, uy = cy - by, uz = cz - bz, vx = ax - bx, vy = ay - by, vz = az - bz;
        // (c−b)×(a−b) has twice the triangle area as its length, which gives the area weighting. A
        // counterclockwise a, b, c gives the positive side: (0,0), (1,0), (0,1) in XY yield +Z.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        g.n[a * 3] += nx; g.n[a * 3 + 1] += ny; g.n[a * 3 + 2] += nz;
        g.n[b * 3] += nx; g.n[b * 3 + 1] += ny; g.n[b * 3 + 2] += nz;
        g.n[c * 3] += nx; g.n[c * 3 + 1] += ny; g.n[c * 3 + 2] += nz;
    }

    /** Reescreve as normais dos triângulos com a normal plana de cada face
     *  (vértices por face, como THREE toNonIndexed + computeVertexNormals). */
    static void normaisPlanas(Ind g) {
        // A vertex shared by several triangles ends with the normal of the last one written. Quads
        // are left untouched.
        for (int k = 0; k < g.nt; k++) {
            int a = g.t[k * 3], b = g.t[k * 3 + 1], c = g.t[k * 3 + 2];
            double ux = g.p[c * 3] - g.p[b * 3], uy = g.p[c * 3 + 1] - g.p[b * 3 + 1],
                   uz = g.p[c * 3 + 2] - g.p[b * 3 + 2];
            double vx = g.p[a * 3] - g.p[b * 3], vy = g.p[a * 3 + 1] - g.p[b * 3 + 1],
                   vz = g.p[a * 3 + 2] - g.p[b * 3 + 2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double l = sqrt(nx * nx + ny * ny + nz * nz);
            if (l > 1e-20) { nx /= l; ny /= l; nz /= l; }
            for (int i : new int[]{a, b, c}) { g.n[i * 3] = nx; g.n[i * 3 + 1] = ny; g.n[i * 3 + 2] = nz; }
        }
    }

    /**
     * Telhado chinês: pirâmide truncada com as abas curvadas e os cantos do beiral
     * erguidos ({@code ponta}) + espessura opcional. {@code fiadas}/{@code colunas}
     * ajustam o repeat V/U do uv.
     */
    static Ind telhadoChines(double larg, double prof, double alt, double topoL, double topoP,
                             double ponta, int nu, int nv, double fiadas, double colunas) {
        return telhadoChines(larg, prof, alt, topoL, topoP, ponta, nu, nv, fiadas, colunas, 0);
    }

    static Ind telhadoChines(double larg, double prof, double alt, double topoL, double topoP,
                             double ponta, int nu, int nv, double fiadas, double colunas, double espessura) {
        double L2 = larg / 2, P2 = prof / 2, tl = topoL / 2, tp = topoP / 2;
        // E holds the eave corners and T the top corners, in the same order. Each side s runs from
        // corner s to corner s+1.
        double[][] E = {{-L2, P2}, {L2, P2}, {L2, -P2}, {-L2, -P2}};
        double[][] T = {{-tl, tp}, {tl, tp}, {tl, -tp}, {-tl, -tp}};
        Ind g = new Ind();
        int camadas = espessura > 0 ? 2 : 1;
        int[][] bases = new int[2][4];
        for (int baixo = 0; baixo < camadas; baixo++) for (int s = 0; s < 4; s++) {
            double[] e0 = E[s], e1 = E[(s + 1) % 4], t0 = T[s], t1 = T[(s + 1) % 4];
            int base = g.nv;
            bases[baixo][s] = base;
            double compr = hypot(e1[0] - e0[0], e1[1] - e0[1]);
            for (int j = 0; j <= nv; j++) for (int i = 0; i <= nu; i++) {
                double u = i / (double) nu, v = j / (double) nv;
                // w mixes horizontally from eave (v 0) to top (v 1) faster than the height
                // alt·v^1.75 rises, which curves the slope.
                double w = pow(v, .78);
                double ex = e0[0] + (e1[0] - e0[0]) * u, ez = e0[1] + (e1[1] - e0[1]) * u;
                double tx = t0[0] + (t1[0] - t0[0]) * u, tz = t0[1] + (t1[1] - t0[1]) * u;
                // Lift is nonzero only within 0.2 of a side's end and fades to 0 at the top.
                // Examples: u 0, v 0 gives 1 (full ponta), u 0.1 gives about 0.22, u 0.5 gives 0.
                double canto = pow(max(max(1 - u / .2, 0), (u - .8) / .2), 2.2) * pow(1 - v, 2.4);
                g.v(ex + (tx - ex) * w, alt * pow(v, 1.75) + ponta * canto - baixo * espessura,
                    ez + (tz - ez) * w, 0, 0, 0, u * compr / colunas, v * fiadas);
            }
            for (int j = 0; j < nv; j++) for (int i = 0; i < nu; i++) {
                int a = base + j * (nu + 1) + i, b = a + nu + 1;
                if (baixo == 0) g.quad(a, b, b + 1, a + 1);
                else g.quad(a, a + 1, b + 1, b);  // camada de baixo: ordem invertida
            }
        }
        if (espessura > 0) {
            for (int s = 0; s < 4; s++) {
                int b0 = g.nv;
                // Joins the eave rows (j = 0) of both layers. Vertices alternate upper, lower, and
                // v is 0 on the upper layer and .25 on the lower.
                for (int i = 0; i <= nu; i++) for (int k = 0; k < 2; k++) {
                    int q = bases[k][s] + i;
                    g.v(g.p[q * 3], g.p[q * 3 + 1], g.p[q * 3 + 2], 0, 0, 0, g.uv[q * 2], k == 0 ? 0 : .25);
                }
                for (int i = 0; i < nu; i++) {
                    int a = b0 + i * 2, b = a + 2;
                    g.tri(a, b, a + 1);
                    g.tri(b, b + 1, a + 1);
                }
            }
            for (int k = 0; k < 2; k++) {
                int[] borda = new int[4 * nu];
                // Row j = nv is each side's top edge. At v 1 canto is 0 and w is 1, so this ring
                // is the flat rectangle T, coplanar with c0. i stops before nu because that point
                // is the next side's first.
                for (int s = 0; s < 4; s++) for (int i = 0; i < nu; i++)
                    borda[s * nu + i] = bases[k][s] + nv * (nu + 1) + i;
                int c0 = g.v(0, alt - k * espessura, 0, 0, 0, 0, 0, 0);
                int A = borda[0], B = borda[1];
                double exx = g.p[A * 3] - g.p[c0 * 3], exz = g.p[A * 3 + 2] - g.p[c0 * 3 + 2];
                double eyx = g.p[B * 3] - g.p[c0 * 3], eyz = g.p[B * 3 + 2] - g.p[c0 * 3 + 2];
                // ny is the Y of (A−c0)×(B−c0), the sign a triangle (c0, a, b) gets from acum.
                // quer asks for −Y on the cap of k = 0 and +Y on the cap of k = 1.
                double ny = exz * eyx - exx * eyz;
                double quer = k == 1 ? 1 : -1;
                for (int q = 0; q < borda.length; q++) {
                    int a = borda[q], b = borda[(q + 1) % borda.length];
                    if (ny * quer > 0) g.tri(c0, a, b); else g.tri(c0, b, a);
                }
            }
        }
        // All positions are final at this point. Every normal, including those of the strips and
        // caps, comes from the faces.
        normaisDaMalha(g);
        return g;
    }

    // ---------- 2D Shape / extrude com chanfro ----------

    static final double EPS = Math.ulp(1.0);

    /**
     * THREE.Shape — contorno 2D: moveTo/lineTo/quadraticCurveTo/absarc. Uma curva é um
     * double[] com o tipo em [0] (0=linha, 1=quadrática, 2=arco [centro, raio, a0, a1, horário])
     * e o cursor é rastreado p/ ligar um arco solto com uma reta.
     */
    static final class Forma {
        final List<double[]> curvas = new ArrayList<>();
        double cx, cy;

        Forma moveTo(double x, double y) { cx = x; cy = y; return this; }

        Forma lineTo(double x, double y) {
            curvas.add(new double[]{0, cx, cy, x, y});
            cx = x; cy = y;
            return this;
        }

        Forma quadTo(double qx, double qy, double x, double y) {
            curvas.add(new double[]{1, cx, cy, qx, qy, x, y});
            cx = x; cy = y;
            return this;
        }

        Forma absarc(double ax, double ay, double r, double a0, double a1, boolean horario) {
            double[] c = {2, ax, ay, r, a0, a1, horario ? 1 : 0};
            // The joining line is added only when some curve already exists. An absarc straight
            // after moveTo starts the outline at the arc's own first point and ignores the cursor.
            double[] p0 = ponto(c, 0);
            if (!curvas.isEmpty() && (p0[0] != cx || p0[1] != cy)) lineTo(p0[0], p0[1]);  // curva solta: reta automática
            curvas.add(c);
            double[] p1 = ponto(c, 1);
            cx = p1[0]; cy = p1[1];
            return this;
        }

        /** Ponto paramétrico t∈[0,1] de uma curva. */
        static double[] ponto(double[] c, double t) {
            switch ((int) c[0]) {
                case 0 -> {                               // linha: em t=1 devolve exatamente o último ponto
                    // Returning the stored endpoint makes it bit-equal to the cursor, which
                    // becomes the next curve's start, so pontos drops the repeat.
                    if (t == 1) return new double[]{c[3], c[4]};
                    return new double[]{(c[3] - c[1]) * t + c[1], (c[4] - c[2]) * t + c[2]};
                }
                case 1 -> {                               // Bézier quadrática
                    double k = 1 - t;
                    return new double[]{k * k * c[1] + 2 * (1 - t) * t * c[3] + t * t * c[5],
                                        k * k * c[2] + 2 * (1 - t) * t * c[4] + t * t * c[6]};
                }
                default -> {                              // arco: centro + raio*(cos/sin)
                    double T = 2 * Math.PI, dif = c[5] - c[4];
                    boolean mesmos = Math.abs(dif) < EPS;
                    while (dif < 0) dif += T;
                    while (dif > T) dif -= T;
                    // dif now lies in [0, 2π]. Equal angles give an empty arc, while a nonzero
                    // span that reduced to about 0 is a full turn.
                    if (dif < EPS) dif = mesmos ? 0 : T;
                    if (c[6] > .5 && !mesmos) dif = dif == T ? -T : dif - T;  // horário = gira NEGATIVO
                    // Example: a0 = 0, a1 = π/2 clockwise turns dif π/2 into −3π/2, so the arc
                    // runs the long way through negative angles.
                    double ang = c[4] + t * dif;
                    // StrictMath gives the same bits on every platform. pontos, extrudar and
                    // absarc compare points for exact equality, so this matters.
                    return new double[]{c[1] + c[3] * StrictMath.cos(ang), c[2] + c[3] * StrictMath.sin(ang)};
                }
            }
        }

        /**
         * Polígono amostrado: arco em 2×divisoes passos, linha em 1, quadrática em divisoes.
         * Pontos consecutivos repetidos são pulados.
         */
        List<double[]> pontos(int divisoes) {
            List<double[]> out = new ArrayList<>();
            double[] ult = null;
            for (double[] c : curvas) {
                int res = c[0] == 2 ? divisoes * 2 : (c[0] == 0 ? 1 : divisoes);
                for (int d = 0; d <= res; d++) {
                    double[] p = ponto(c, d / (double) res);
                    // The check is exact equality, so only points from the exact same arithmetic
                    // merge. Near-misses stay as separate points.
                    if (ult == null || ult[0] != p[0] || ult[1] != p[1]) { out.add(p); ult = p; }  // pula ponto coincidente
                }
            }
            return out;
        }
    }

    /** ShapeUtils.area — área assinada (positiva = anti-horário). */
    static double area(List<double[]> c) {
        int n = c.size();
        double a = 0;
        // Shoelace sum over closing pairs. Example: (0,0), (1,0), (1,1), (0,1) gives +1.
        for (int p = n - 1, q = 0; q < n; p = q++) a += c.get(p)[0] * c.get(q)[1] - c.get(q)[0] * c.get(p)[1];
        return a * .5;
    }

    /**
     * ExtrudeGeometry — extrusão de uma {@link Forma} em Z de 0 a {@code prof}, com chanfro
     * opcional ({@code espessura}, {@code tamanho}, {@code segs}). As tampas triangulam o
     * contorno (uv = x,y); as paredes ligam anéis consecutivos. Normais planares por triângulo.
     * {@code chanfro=false} zera o chanfro.
     */
    static Ind extrudar(Forma forma, int curvaSeg, double prof, boolean chanfro,
                        double espessura, double tamanho, int segs) {
        int passos = 1;
        if (!chanfro) { segs = 0; espessura = 0; tamanho = 0; }
        List<double[]> V = forma.pontos(curvaSeg);
        // A zero area, such as an outline with fewer than three distinct points, also triggers the
        // reverse.
        if (!(area(V) < 0)) Collections.reverse(V);  // garante contorno horário (área < 0)
        int l0 = V.size();
        // The size check keeps a two-point outline whole. Only a closing point equal to the first
        // is removed, so later rings hold each corner once.
        if (l0 > 2 && V.get(l0 - 1)[0] == V.get(0)[0] && V.get(l0 - 1)[1] == V.get(0)[1])
            V.remove(l0 - 1);  // remove o ponto final repetido do contorno fechado
        int[][] faces = triangular(V);
        // vetores de chanfro por vértice do contorno (vizinhos com índice circular)
        int L = V.size();
        double[][] mov = new double[L][];
        int i = 0, j = L - 1, k = 1;
        while (i < L) {
            // j and k are the previous and next contour indices and wrap around. At i = 0, j is
            // L-1.
            if (j == L) j = 0; if (k == L) k = 0;
            mov[i] = vecChanfro(V.get(i), V.get(j), V.get(k));
            i++; j++; k++;
        }
        // anéis em ordem: chanfro de trás, base (z=0), topo (z=prof), chanfro da frente
        List<double[]> ph = new ArrayList<>();
        // Ring order in ph is segs back-bevel rings, the base ring, one top ring, then segs
        // front-bevel rings: L·(2·segs+2) points. With chanfro the solid spans z from −espessura
        // to prof+espessura.
        for (int b = 0; b < segs; b++) {          // chanfro de trás (z de -espessura até perto de 0)
            double t = b / (double) segs;
            // At b = 0, z = espessura and bs = 0, so the outermost ring is the raw contour at
            // −espessura. As b grows, z falls toward 0 and the outward push toward tamanho.
            double z = espessura * StrictMath.cos(t * PI / 2);
            double bs = tamanho * StrictMath.sin(t * PI / 2);
            for (i = 0; i < L; i++) ph.add(new double[]{mov[i][0] * bs + V.get(i)[0], mov[i][1] * bs + V.get(i)[1], -z});
        }
        // With chanfro, the base and top rings are pushed out by the full tamanho along mov.
        // Without it they are the raw contour.
        double bs0 = tamanho;
        for (i = 0; i < L; i++) ph.add(chanfro
            ? new double[]{mov[i][0] * bs0 + V.get(i)[0], mov[i][1] * bs0 + V.get(i)[1], 0}
            : new double[]{V.get(i)[0], V.get(i)[1], 0});
        for (int s = 1; s <= passos; s++) for (i = 0; i < L; i++)
            ph.add(chanfro
                ? new double[]{mov[i][0] * bs0 + V.get(i)[0], mov[i][1] * bs0 + V.get(i)[1], prof / passos * s}
                : new double[]{V.get(i)[0], V.get(i)[1], prof / passos * s});
        for (int b = segs - 1; b >= 0; b--) {     // chanfro da frente, do topo para a borda
            double t = b / (double) segs;
            double z = espessura * StrictMath.cos(t * PI / 2);
            double bs = tamanho * StrictMath.sin(t * PI / 2);
            for (i = 0; i < L; i++) ph.add(new double[]{mov[i][0] * bs + V.get(i)[0], mov[i][1] * bs + V.get(i)[1], prof + z});
        }
        Ind g = new Ind();
        // Start index of the last ring: L·(2·segs+1) with chanfro, L without. The front cap uses
        // this ring, the back cap ring 0.
        int topo = chanfro ? L * (1 + segs * 2) : L * (1);
        // tampa de trás (ordem invertida) e tampa da frente
        for (int[] f : faces) tampaTri(g, ph.get(f[2]), ph.get(f[1]), ph.get(f[0]));
        for (int[] f : faces) tampaTri(g, ph.get(f[0] + topo), ph.get(f[1] + topo), ph.get(f[2] + topo));
        // Each wall column joins contour point i with its predecessor k1 across the 2·segs+1
        // strips between consecutive rings.
        for (i = L - 1; i >= 0; i--) {
            int k1 = i - 1;
            if (k1 < 0) k1 = L - 1;
            int sl = 1 + segs * 2;
            for (int s = 0; s < sl; s++)
                parede(g, ph.get(i + L * s), ph.get(k1 + L * s), ph.get(k1 + L * (s + 1)), ph.get(i + L * (s + 1)));
        }
        // Every triangle added above owns its three vertices, so normaisPlanas here gives truly
        // flat faces. The (0,0,1) passed in is only a placeholder.
        normaisPlanas(g);   // toda face = normal plana (tampas e paredes)
        return g;
    }

    /** Triângulo de tampa do ExtrudeGeometry: normal (0,0,1), uv = (x,y). */
    static void tampaTri(Ind g, double[] a, double[] b, double[] c) {
        int i0 = g.v(a[0], a[1], a[2], 0, 0, 1, a[0], a[1]);
        g.v(b[0], b[1], b[2], 0, 0, 1, b[0], b[1]);
        g.v(c[0], c[1], c[2], 0, 0, 1, c[0], c[1]);
        g.tri(i0, i0 + 1, i0 + 2);
    }

    /** Quad da parede do ExtrudeGeometry em dois triângulos. */
    static void parede(Ind g, double[] a, double[] b, double[] c, double[] d) {
        boolean porX = Math.abs(a[1] - b[1]) < .01;
        // uvs: U = x ou y conforme a direção da aresta, V = 1 - z
        double[][] P = {a, b, d, b, c, d};
        int i0 = g.nv;
        for (double[] p : P) g.v(p[0], p[1], p[2], 0, 0, 1, porX ? p[0] : p[1], 1 - p[2]);
        g.tri(i0, i0 + 1, i0 + 2);
        g.tri(i0 + 3, i0 + 4, i0 + 5);
    }

    /** Vetor de chanfro de um vértice (interseção dos lados adjacentes deslocados;
     *  magnitude ao quadrado limitada a 2 — evita o spike no ângulo agudo). */
    static double[] vecChanfro(double[] p, double[] prev, double[] next) {
        double ax = p[0] - prev[0], ay = p[1] - prev[1];
        double bx = next[0] - p[0], by = next[1] - p[1];
        double h = ax * ax + ay * ay;
        double col = ax * by - ay * bx, tx, ty, enc;
        if (Math.abs(col) > EPS) {             // não colinear: interseção dos lados adjacentes
            double la = sqrt(h), lb = sqrt(bx * bx + by * by);
            double px = prev[0] - ay / la, py = prev[1] + ax / la;
            // f locates the crossing of the previous edge and the next edge, each shifted one unit
            // to its left. t is the vector from p to that crossing.
            double f = ((next[0] - by / lb - px) * by - (next[1] + bx / lb - py) * bx) / (ax * by - ay * bx);
            tx = px + ax * f - p[0]; ty = py + ay * f - p[1];
            double g2 = tx * tx + ty * ty;
            // Example: prev (0,0), p (1,0), next (1,1) gives t = (−1,1). Its squared length is
            // exactly 2, so it is returned unchanged. Sharper corners are cut to length √2.
            if (g2 <= 2) return new double[]{tx, ty};
            enc = sqrt(g2 / 2);                // reduz a magnitude para sqrt(2)
        } else {
            boolean mesma = false;             // colinear: mesma direção -> perpendicular
            if (ax > EPS) { if (bx > EPS) mesma = true; }
            else if (ax < -EPS) { if (bx < -EPS) mesma = true; }
            else if (Math.signum(ay) == Math.signum(by)) mesma = true;
            // Same direction gives the unit left normal of the edge. A reversal (the path doubles
            // back) gives a vector of length √2 along the incoming edge.
            if (mesma) { tx = -ay; ty = ax; enc = sqrt(h); }
            else { tx = ax; ty = ay; enc = sqrt(h / 2); }
        }
        return new double[]{tx / enc, ty / enc};
    }

    /** Ear clipping do contorno: corta primeiro vértices degenerados (área ~0, colineares);
     *  senão a primeira orelha convexa sem vértice dentro; sem nenhuma, corta o índice 0.
     *  Retorna triângulos como trios de índices de {@code V}. */
    static int[][] triangular(List<double[]> V) {
        int n = V.size();
        List<int[]> out = new ArrayList<>();
        int[] idx = new int[n];                  // lista viva de índices, em ordem inversa
        // The live list runs over V backwards. extrudar always hands in a clockwise contour, so
        // walking it in reverse is counterclockwise, and a positive cross at b below marks a
        // convex corner.
        for (int i = 0; i < n; i++) idx[i] = n - 1 - i;
        int m = n;
        double esc = 0; for (double[] p : V) esc = Math.max(esc, Math.max(Math.abs(p[0]), Math.abs(p[1])));
        // Example: a contour reaching 10 gives eps 1e-10. Anything inside the unit box keeps
        // 1e-12.
        double eps = 1e-12 * Math.max(1.0, esc * esc);   // tolerância relativa à escala do contorno
        for (; m > 3; m--) {
            int corte = -1;
            for (int i = 0; i < m && corte < 0; i++) {     // 1º: degenerado (área ~ 0)
                double[] a = V.get(idx[(i + m - 1) % m]), b = V.get(idx[i]), c = V.get(idx[(i + 1) % m]);
                if (Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) <= eps) corte = i;
            }
            for (int i = 0; i < m && corte < 0; i++) {     // 2º: orelha convexa sem vértice dentro
                int ia = idx[(i + m - 1) % m], ib = idx[i], ic = idx[(i + 1) % m];
                double[] a = V.get(ia), b = V.get(ib), c = V.get(ic);
                // A turn of eps or less is flat or reflex and is never taken as an ear here. The
                // lado tests below are strict, so a point lying exactly on an edge of the
                // candidate does not block it.
                if ((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) <= eps) continue;
                boolean dentro = false;
                for (int j = 0; j < m && !dentro; j++) {
                    int ij = idx[j];
                    if (ij == ia || ij == ib || ij == ic) continue;
                    double[] p = V.get(ij);
                    dentro = lado(a, b, p) > eps && lado(b, c, p) > eps && lado(c, a, p) > eps;
                }
                if (!dentro) corte = i;
            }
            // This fallback guarantees that each pass removes one vertex, so n points always yield
            // n-2 triangles even for a self-crossing outline.
            if (corte < 0) corte = 0;                     // sem orelha válida
            out.add(new int[]{idx[(corte + m - 1) % m], idx[corte], idx[(corte + 1) % m]});
            // Shifts the entries after corte one slot left, which drops the cut vertex. Slots from
            // m-1 onward become stale, and the loop never reads them because m drops by one.
            System.arraycopy(idx, corte + 1, idx, corte, m - corte - 1);  // remove o vértice cortado
        }
        // With fewer than three points the loop never runs and no triangle is produced.
        if (m == 3) out.add(new int[]{idx[0], idx[1], idx[2]});
        return out.toArray(new int[0][]);
    }

    /** Produto vetorial AB × AP (> 0 = P à esquerda de A→B). */
    static double lado(double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }

    // ---------- Caminho: spline Catmull-Rom centrípeta com pontas fantasmas,
    // comprimento de arco em 200 passos e tangentes por diferença finita ----------

    /** CatmullRom centrípeta + comprimento de arco. p ≥ 2 pontos. */
    static final class CatmullRom {
        final double[][] p;            // [x,y,z]
        private double[] comp;         // comprimentos acumulados em 200 passos

        CatmullRom(double[][] pts) { this.p = pts; }

        /** Ponto por t∈[0,1] (segmento = t·(N-1)). */
        double[] ponto(double t) {
            int l = p.length;
            double pp = (l - 1) * t;
            int ip = (int) Math.floor(pp);
            double w = pp - ip;
            // t = 1 would land on the last point with no segment after it. It maps to the end of
            // the last segment (w = 1) instead.
            if (w == 0 && ip == l - 1) { ip = l - 2; w = 1; }
            // ponto fantasma nas pontas = p0 - p1 + p0
            double[] p0 = ip > 0 ? p[ip - 1] : new double[]{p[0][0] - p[1][0] + p[0][0], p[0][1] - p[1][1] + p[0][1], p[0][2] - p[1][2] + p[0][2]};
            double[] p1 = p[ip], p2 = p[ip + 1];
            double[] p3 = ip + 2 < l ? p[ip + 2] : new double[]{p[l - 1][0] - p[l - 2][0] + p[l - 1][0], p[l - 1][1] - p[l - 2][1] + p[l - 1][1], p[l - 1][2] - p[l - 2][2] + p[l - 1][2]};
            // Knot spacing is the square root of distance (fourth root of the squared one).
            // Near-zero gaps fall back to the middle spacing, or to 1.
            double dt0 = Math.pow(d2(p0, p1), 0.25), dt1 = Math.pow(d2(p1, p2), 0.25), dt2 = Math.pow(d2(p2, p3), 0.25);
            if (dt1 < 1e-4) dt1 = 1.0;
            if (dt0 < 1e-4) dt0 = dt1;
            if (dt2 < 1e-4) dt2 = dt1;
            double[] o = new double[3];
            for (int k = 0; k < 3; k++) {
                double x0 = p0[k], x1 = p1[k], x2 = p2[k], x3 = p3[k];
                double t1 = (x1 - x0) / dt0 - (x2 - x0) / (dt0 + dt1) + (x2 - x1) / dt1;
                double t2 = (x2 - x1) / dt1 - (x3 - x1) / (dt1 + dt2) + (x3 - x2) / dt2;
                // Tangents are rescaled from the non-uniform knot spacing to the local parameter w
                // ∈ [0,1] before the cubic Hermite form.
                t1 *= dt1; t2 *= dt1;
                double c0 = x1, c1 = t1, c2 = -3 * x1 + 3 * x2 - 2 * t1 - t2, c3 = 2 * x1 - 2 * x2 + t1 + t2;
                double w2 = w * w, w3 = w2 * w;
                o[k] = c0 + c1 * w + c2 * w2 + c3 * w3;
            }
            return o;
        }

        static double d2(double[] a, double[] b) {
            double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
            return x * x + y * y + z * z;
        }

        /** Comprimentos acumulados amostrados em 200 passos (guardados após o 1º cálculo). */
        double[] comprimentos() {
            // The cache is filled once. It does not change if the points in p are altered
            // afterwards, since p is the caller's array.
            if (comp != null) return comp;
            comp = new double[201];
            double[] ult = ponto(0);
            double soma = 0;
            for (int i = 1; i <= 200; i++) {
                double[] c = ponto(i / 200.0);
                soma += Math.sqrt(d2(c, ult));
                comp[i] = soma;
                ult = c;
            }
            return comp;
        }

        double comprimento() { double[] c = comprimentos(); return c[c.length - 1]; }

        /** u uniforme no arco → t (re-parametrização por comprimento, busca binária). */
        double uParaT(double u) {
            double[] a = comprimentos();
            int il = a.length;
            // u must lie in [0,1]; a target beyond the total length would read past the table. The
            // search leaves hi at the last entry not above alvo.
            double alvo = u * a[il - 1];
            int lo = 0, hi = il - 1;
            while (lo <= hi) {
                int i = lo + (hi - lo) / 2;
                double cmp = a[i] - alvo;
                if (cmp < 0) lo = i + 1;
                else if (cmp > 0) hi = i - 1;
                else { hi = i; break; }
            }
            int i = hi;
            if (a[i] == alvo) return i / (double) (il - 1);
            double antes = a[i], depois = a[i + 1];
            // Example: a[1] = 1, a[2] = 2.5 and alvo 1.75 give (1 + 0.75/1.5)/200 = 0.0075.
            return (i + (alvo - antes) / (depois - antes)) / (il - 1);
        }

        /** Tangente unitária em t (diferença finita ±0.0001 + normalize). */
        double[] tangente(double t) {
            double t1 = t - 1e-4, t2 = t + 1e-4;
            // At the ends the difference becomes one-sided. Coinciding points make norm return
            // (0,1,0).
            if (t1 < 0) t1 = 0;
            if (t2 > 1) t2 = 1;
            double[] a = ponto(t1), b = ponto(t2);
            return norm(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        }

        /**
         * Amostras espaçadas ~ds ao longo do arco (mínimo 2 intervalos):
         * [px,py,pz,tx,ty,tz,dist] (dist = distância acumulada no arco).
         */
        List<double[]> amostrar(double ds) {
            double c = comprimento();
            // Example: length 10 and ds 3 give n = 4, so 5 samples at distances 0, 2.5, 5, 7.5 and
            // 10. dist is the target arc length, not a re-measured one.
            int n = Math.max(2, (int) Math.ceil(c / ds));
            List<double[]> out = new ArrayList<>();
            for (int i = 0; i <= n; i++) {
                double u = i / (double) n;
                double t = uParaT(u);
                double[] q = ponto(t);
                double[] tg = tangente(t);
                out.add(new double[]{q[0], q[1], q[2], tg[0], tg[1], tg[2], c * u});
            }
            return out;
        }
    }

    // ---------- Extrude de perfil 2D ao longo de um caminho ----------

    /** Recebe um vértice e devolve o seu índice. */
    interface Vertice {
        int v(double x, double y, double z, double nx, double ny, double nz, double u);
    }
    /** Recebe um triângulo por índices. */
    interface Triangulo {
        void tri(int a, int b, int c);
    }

    /** Extrude sem tampas. */
    static Ind extrudarCaminho(List<double[]> am, double[][] perfil, double repete,
                               IntToDoubleFunction escala) {
        return extrudarCaminho(am, perfil, repete, escala, false);
    }

    /**
     * Extrude perfil 2D ao longo de {@code am} (amostras do {@link CatmullRom#amostrar}).
     * uv u = comprimento relativo no perfil, v = distância / {@code repete} (8 se
     * {@code repete ≤ 0}). {@code escala(amostra)} escala o perfil ({@code null} = 1).
     * {@code tampas} fecha as duas pontas.
     */
    static Ind extrudarCaminho(List<double[]> am, double[][] perfil, double repete,
                               IntToDoubleFunction escala, boolean tampas) {
        Ind g = new Ind();
        int np = perfil.length;
        double[] perC = new double[np];
        for (int j = 1; j < np; j++)
            perC[j] = perC[j - 1] + Math.hypot(perfil[j][0] - perfil[j - 1][0], perfil[j][1] - perfil[j - 1][1]);
        double totP = perC[np - 1] > 0 ? perC[np - 1] : 1;
        for (int i = 0; i < am.size(); i++) {
            double[] a = am.get(i);
            double tx = a[3], ty = a[4], tz = a[5];
            // frame sem torção: right = normalize(-tz, 0, tx) (ou +X se a tangente for vertical);
            // up = right × t
            double rx = -tz, ry = 0, rz = tx;
            // The right axis is horizontal and perpendicular to the tangent. It depends only on
            // the current tangent, so no twist accumulates, but it swaps to +X when the tangent is
            // near vertical.
            if (rx * rx + ry * ry + rz * rz < 1e-6) { rx = 1; ry = 0; rz = 0; }
            double rl = Math.sqrt(rx * rx + ry * ry + rz * rz); rx /= rl; ry /= rl; rz /= rl;
            // Example: tangent (1,0,0) gives right (0,0,1) and up (0,1,0), so profile y maps to
            // world up.
            double ux = ry * tz - rz * ty, uy = rz * tx - rx * tz, uz = rx * ty - ry * tx;   // up = right × t
            double ul = Math.sqrt(ux * ux + uy * uy + uz * uz); if (ul > 0) { ux /= ul; uy /= ul; uz /= ul; }
            double esc = escala == null ? 1.0 : escala.applyAsDouble(i);
            for (int j = 0; j < np; j++) {
                double x = perfil[j][0], y = perfil[j][1];
                // normal 2D do perfil = perpendicular (ddy, -ddx) à tangente do perfil
                int j0 = Math.max(0, j - 1), j1 = Math.min(np - 1, j + 1);
                // Central difference inside the profile and one-sided at its ends. The side the
                // normal faces depends on which way the profile is drawn.
                double ddx = perfil[j1][0] - perfil[j0][0], ddy = perfil[j1][1] - perfil[j0][1];
                double nx = ddy, ny = -ddx;
                double nl = Math.hypot(nx, ny); if (nl == 0) nl = 1;
                // Vertex index is i·np + j. The quads below rely on this layout.
                g.v(a[0] + (rx * x + ux * y) * esc, a[1] + (ry * x + uy * y) * esc, a[2] + (rz * x + uz * y) * esc,
                    (rx * nx + ux * ny) / nl, (ry * nx + uy * ny) / nl, (rz * nx + uz * ny) / nl,
                    perC[j] / totP, a[6] / (repete > 0 ? repete : 8.0));
            }
        }
        for (int i = 0; i + 1 < am.size(); i++) for (int j = 0; j + 1 < np; j++) {
            int a = i * np + j, b = a + np;
            g.quad(a, b, b + 1, a + 1);
        }
        // A single sample has no tangent span, so no caps are added. tampasMalha applies the same
        // rule.
        if (tampas && am.size() > 1) {
            for (int ponta = 0; ponta < 2; ponta++) {
                int i = ponta == 0 ? 0 : am.size() - 1;
                double[] a = am.get(i);
                double[] q = quadroDoCaminho(a);
                double esc = escala == null ? 1.0 : escala.applyAsDouble(i);
                tampa(perfil, a, q, esc, ponta == 0 ? -1 : 1, (x, y, z, nx, ny, nz, u) -> g.v(x, y, z, nx, ny, nz, u,
                    a[6] / (repete > 0 ? repete : 8.0)), (c, b, e) -> g.tri(c, b, e));
            }
        }
        return g;
    }

    /** Frame de uma amostra do caminho — o mesmo do {@link #extrudarCaminho}:
     *  {right x,y,z, up x,y,z}. */
    static double[] quadroDoCaminho(double[] a) {
        double tx = a[3], ty = a[4], tz = a[5];
        // Must stay identical to the frame built inline in extrudarCaminho, or the caps will not
        // line up with the walls.
        double rx = -tz, ry = 0, rz = tx;
        if (rx * rx + ry * ry + rz * rz < 1e-6) { rx = 1; ry = 0; rz = 0; }
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz); rx /= rl; ry /= rl; rz /= rl;
        double ux = ry * tz - rz * ty, uy = rz * tx - rx * tz, uz = rx * ty - ry * tx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz); if (ul > 0) { ux /= ul; uy /= ul; uz /= ul; }
        return new double[]{rx, ry, rz, ux, uy, uz};
    }

    /**
     * Tampa plana de um extrude por caminho: leque a partir do centroide do perfil.
     * A normal segue a tangente ({@code sentido} = +1 fim / −1 início, corrigida pela
     * orientação do perfil) e a ordem dos triângulos segue a normal. Saída via
     * {@link Vertice} e {@link Triangulo}.
     */
    static void tampa(double[][] perfil, double[] a, double[] q, double esc, int sentido,
                      Vertice vtx, Triangulo tri) {
        int np = perfil.length;
        // A profile whose ends coincide within 1e-6 counts as closed, and its repeated last point
        // is left out of the fan.
        boolean fechado = Math.hypot(perfil[0][0] - perfil[np - 1][0], perfil[0][1] - perfil[np - 1][1]) < 1e-6;
        int m = fechado ? np - 1 : np;   // perfil fechado: ignora o ponto final repetido
        double cx = 0, cy = 0, area = 0;
        double[] perC = new double[np];
        for (int j = 1; j < np; j++) perC[j] = perC[j - 1] + Math.hypot(
            perfil[j][0] - perfil[j - 1][0], perfil[j][1] - perfil[j - 1][1]);
        double totP = perC[np - 1] > 0 ? perC[np - 1] : 1;
        for (int j = 0; j < m; j++) {
            // The centre is the average of the points, not the area centroid. The fan is only
            // correct when that average can see every edge.
            cx += perfil[j][0]; cy += perfil[j][1];
            double[] p2 = perfil[(j + 1) % m];
            area += perfil[j][0] * p2[1] - p2[0] * perfil[j][1];   // área assinada (×2)
        }
        cx /= m; cy /= m;
        int fora = area > 0 ? 1 : -1;
        // The normal is the tangent, negated at the start (sentido −1) and negated again when the
        // profile is clockwise.
        double nx = a[3] * sentido * fora, ny = a[4] * sentido * fora, nz = a[5] * sentido * fora;
        double[][] P = new double[m + 1][];
        P[0] = new double[]{a[0] + (q[0] * cx + q[3] * cy) * esc, a[1] + (q[1] * cx + q[4] * cy) * esc,
            a[2] + (q[2] * cx + q[5] * cy) * esc};   // centroide, uv 0.5
        for (int j = 0; j < m; j++) {
            double x = perfil[j][0], y = perfil[j][1];
            P[j + 1] = new double[]{a[0] + (q[0] * x + q[3] * y) * esc, a[1] + (q[1] * x + q[4] * y) * esc,
                a[2] + (q[2] * x + q[5] * y) * esc};
        }
        // soma das áreas do leque projetadas na normal: decide a ordem dos triângulos
        double s = 0;
        // s is the fan's total area projected on the normal. Its sign picks the winding, so the
        // triangles face the same way as nx, ny, nz.
        for (int j = 0; j < m; j++) {
            double[] b = P[j + 1], e = P[(j + 1) % m + 1];
            double ux = b[0] - P[0][0], uy = b[1] - P[0][1], uz = b[2] - P[0][2],
                   vx = e[0] - P[0][0], vy = e[1] - P[0][1], vz = e[2] - P[0][2];
            s += (uy * vz - uz * vy) * nx + (uz * vx - ux * vz) * ny + (ux * vy - uy * vx) * nz;
        }
        int c0 = vtx.v(P[0][0], P[0][1], P[0][2], nx, ny, nz, 0.5);
        int[] idx = new int[m];
        for (int j = 0; j < m; j++)
            idx[j] = vtx.v(P[j + 1][0], P[j + 1][1], P[j + 1][2], nx, ny, nz, perC[j] / totP);
        for (int j = 0; j < m; j++) {
            int b = idx[j], e = idx[(j + 1) % m];
            if (s >= 0) tri.tri(c0, b, e); else tri.tri(c0, e, b);
        }
    }

    /** Escreve as duas tampas de um extrude por caminho direto numa {@link AmPalcoGl.MalhaB}:
     *  cada triângulo vira um quad com o último vértice repetido. uv = (u, distância / repete). */
    static void tampasMalha(AmPalcoGl.MalhaB b, List<double[]> am, double[][] perfil,
                            double repete, IntToDoubleFunction escala) {
        // Fewer than two samples: no caps, matching extrudarCaminho.
        if (am.size() < 2) return;
        for (int ponta = 0; ponta < 2; ponta++) {
            int i = ponta == 0 ? 0 : am.size() - 1;
            double[] a = am.get(i);
            double[] q = quadroDoCaminho(a);
            double esc = escala == null ? 1.0 : escala.applyAsDouble(i);
            double v = a[6] / (repete > 0 ? repete : 8.0);
            List<double[]> vs = new ArrayList<>();
            tampa(perfil, a, q, esc, ponta == 0 ? -1 : 1, (x, y, z, nx, ny, nz, u) -> {
                vs.add(new double[]{x, y, z, nx, ny, nz, u});
                return vs.size() - 1;
            }, (ca, cb, ce) -> {
                // The buffer takes quads, so each triangle is sent as four vertices with the last
                // one repeated.
                for (int k : new int[]{ca, cb, ce, ce}) {
                    double[] dd = vs.get(k);
                    // The calls here pass position, then uv, then normal. This order differs from
                    // Ind.v, which takes the normal before uv.
                    b.v(dd[0], dd[1], dd[2], dd[6], v, dd[3], dd[4], dd[5]);
                }
            });
        }
    }

    /** Derrama uma {@link Ind} numa {@link AmPalcoGl.MalhaB} com o transform {@code m};
     *  cor = {r,g,b}, enviada como raiz quadrada de cada canal. */
    static void por(AmPalcoGl.MalhaB b, Ind g, double[] m, double[] cor) {
        double[] k = normais(m);
        // Negative channels clamp to 0. Example: 0.25 is sent as 0.5.
        b.cor(Math.sqrt(Math.max(0, cor[0])), Math.sqrt(Math.max(0, cor[1])), Math.sqrt(Math.max(0, cor[2])), 1);
        // Index order comes straight from the Ind, so winding is kept.
        for (int f = 0; f < g.nq; f++) for (int j = 0; j < 4; j++) vert(b, g, g.q[f * 4 + j], m, k);
        for (int f = 0; f < g.nt; f++) {
            int a = g.t[f * 3], bb = g.t[f * 3 + 1], c = g.t[f * 3 + 2];
            // triângulo emitido como quad degenerado: o último vértice se repete
            vert(b, g, a, m, k); vert(b, g, bb, m, k); vert(b, g, c, m, k); vert(b, g, c, m, k);
        }
    }

    static void vert(AmPalcoGl.MalhaB b, Ind g, int i, double[] m, double[] k) {
        double x = g.p[i * 3], y = g.p[i * 3 + 1], z = g.p[i * 3 + 2];
        double nx = g.n[i * 3], ny = g.n[i * 3 + 1], nz = g.n[i * 3 + 2];
        // For a pure rotation k equals the rotation, so unit normals stay unit. Any scale in m
        // changes their length, as no renormalization happens here.
        b.v(m[0] * x + m[1] * y + m[2] * z + m[3], m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11], g.uv[i * 2], g.uv[i * 2 + 1],
            k[0] * nx + k[1] * ny + k[2] * nz, k[3] * nx + k[4] * ny + k[5] * nz, k[6] * nx + k[7] * ny + k[8] * nz);
    }
}
