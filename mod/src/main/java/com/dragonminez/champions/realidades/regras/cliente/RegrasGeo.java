/*
 * Builds flat, soft-edged translucent shapes as triangle lists in a growable float buffer, with
 * seven floats per vertex. Each shape routine computes world-space points, mostly on a horizontal
 * plane at a fixed height, and passes them with per-vertex alpha factors to Malha.quad or
 * Malha.tri, which drop fully transparent triangles and append the rest. Borders fade because
 * their outer or inner vertices get alpha zero. A caller clears a Malha with limpar, adds shapes,
 * then reads the first vertices()*7 floats of dados(). Small helpers blend packed colors and shape
 * time-based pulses and easing.
 */
package com.dragonminez.champions.realidades.regras.cliente;

import java.util.Arrays;

public final class RegrasGeo {
    private RegrasGeo() {}

    public static final class Malha {
        // 7 floats per vertex: x, y, z, r, g, b, a
        float[] buffer = new float[5376];
        /**
         * Counts floats written, not vertices, so vertices() divides by 7.
         */
        int count;

        public int vertices() { return this.count / 7; }
        /**
         * Returns the backing array itself, which is usually longer than the valid data and is
         * replaced when vert grows it, so it should be fetched after all shapes are added.
         */
        public float[] dados() { return this.buffer; }
        /**
         * Keeps the allocated capacity; stale floats past count are simply ignored.
         */
        public void limpar() { this.count = 0; }

        /**
         * Takes a packed ARGB color; only the alpha byte is scaled by alfa, and RGB pass through.
         * Example: cor 0x80FF0000 with alfa 0.5 gives r=1, g=0, b=0, a=128/255*0.5≈0.251.
         */
        void vert(double x, double y, double z, int cor, double alfa) {
            // Each call adds exactly 7 floats to a buffer whose length is a multiple of 7, so one
            // doubling always makes room.
            if (this.count + 7 > this.buffer.length) {
                this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
            }
            // The unsigned shift keeps the alpha byte positive; the clamp holds alpha in [0,1]
            // even when alfa exceeds 1 or is negative.
            final float a = (float) Math.max(0.0, Math.min(1.0, ((cor >>> 24) & 0xFF) / 255.0 * alfa));
            this.buffer[this.count++] = (float) x;
            this.buffer[this.count++] = (float) y;
            this.buffer[this.count++] = (float) z;
            this.buffer[this.count++] = ((cor >> 16) & 0xFF) / 255.0f;
            this.buffer[this.count++] = ((cor >> 8) & 0xFF) / 255.0f;
            this.buffer[this.count++] = (cor & 0xFF) / 255.0f;
            this.buffer[this.count++] = a;
        }

        public void tri(double[] a, int cA, double aA, double[] b, int cB, double aB, double[] c, int cC, double aC) {
            // The skip test uses only the alpha factors, not the color's own alpha byte, so a
            // triangle with a zero-alpha color is still emitted.
            if (aA <= 0.001 && aB <= 0.001 && aC <= 0.001) return;
            vert(a[0], a[1], a[2], cA, aA);
            vert(b[0], b[1], b[2], cB, aB);
            vert(c[0], c[1], c[2], cC, aC);
        }

        /**
         * Splits a-b-c-d into a-b-c and a-c-d, so the four points must go around the quad in
         * order; each half is tested for transparency separately.
         */
        public void quad(double[] a, double aA, double[] b, double aB, double[] c, double aC, double[] d, double aD, int cor) {
            tri(a, cor, aA, b, cor, aB, c, cor, aC);
            tri(a, cor, aA, c, cor, aC, d, cor, aD);
        }
    }

    /**
     * Ten segments per unit of radius, clamped to 40..160: radius 2 gives 40, radius 8 gives 80,
     * radius 30 gives 160.
     */
    static int segmentos(double raio) {
        return (int) Math.max(40, Math.min(160, Math.round(raio * 10.0)));
    }

    static double[] ponto(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /**
     * Draws a ring in the XZ plane at height cy as two bands per segment: full alfa on the circle
     * of radius raio, fading to zero inward to rIn and outward to rOut. rIn is clamped at zero, so
     * a thickness larger than the radius turns the inner band into a fan toward the center.
     */
    public static void anelSuave(Malha malha, double cx, double cy, double cz, double raio, double espessura, int cor, double alfa) {
        final int segs = segmentos(raio);
        final double rIn = Math.max(0.0, raio - espessura);
        final double rOut = raio + espessura;
        for (int i = 0; i < segs; i++) {
            final double a0 = Math.PI * 2.0 * i / segs;
            final double a1 = Math.PI * 2.0 * (i + 1) / segs;
            final double c0 = Math.cos(a0), s0 = Math.sin(a0);
            final double c1 = Math.cos(a1), s1 = Math.sin(a1);
            final double[] in0 = ponto(cx + c0 * rIn, cy, cz + s0 * rIn);
            final double[] in1 = ponto(cx + c1 * rIn, cy, cz + s1 * rIn);
            final double[] pr0 = ponto(cx + c0 * raio, cy, cz + s0 * raio);
            final double[] pr1 = ponto(cx + c1 * raio, cy, cz + s1 * raio);
            final double[] out0 = ponto(cx + c0 * rOut, cy, cz + s0 * rOut);
            final double[] out1 = ponto(cx + c1 * rOut, cy, cz + s1 * rOut);
            malha.quad(in0, 0.0, in1, 0.0, pr1, alfa, pr0, alfa, cor);
            malha.quad(pr0, alfa, pr1, alfa, out1, 0.0, out0, 0.0, cor);
        }
    }

    /**
     * Fans triangles from the center (alfaCentro) to the rim (alfaBorda); a positive franja adds
     * an outer band fading from alfaBorda to zero.
     */
    public static void disco(Malha malha, double cx, double cy, double cz, double raio, double franja, int cor, double alfaCentro, double alfaBorda) {
        final int segs = segmentos(raio);
        final double[] centro = ponto(cx, cy, cz);
        for (int i = 0; i < segs; i++) {
            final double a0 = Math.PI * 2.0 * i / segs;
            final double a1 = Math.PI * 2.0 * (i + 1) / segs;
            final double[] p0 = ponto(cx + Math.cos(a0) * raio, cy, cz + Math.sin(a0) * raio);
            final double[] p1 = ponto(cx + Math.cos(a1) * raio, cy, cz + Math.sin(a1) * raio);
            malha.tri(centro, cor, alfaCentro, p0, cor, alfaBorda, p1, cor, alfaBorda);
            if (franja > 0) {
                final double[] f0 = ponto(cx + Math.cos(a0) * (raio + franja), cy, cz + Math.sin(a0) * (raio + franja));
                final double[] f1 = ponto(cx + Math.cos(a1) * (raio + franja), cy, cz + Math.sin(a1) * (raio + franja));
                malha.quad(p0, alfaBorda, p1, alfaBorda, f1, 0.0, f0, 0.0, cor);
            }
        }
    }

    /**
     * Angles here are in degrees. The arc is at least 0.5 degrees, so angB at or below angA still
     * draws a sliver. Slices are the arc's share of segmentos(rOut), clamped to 8..96: rOut 10
     * gives 100 segments, and a 90-degree arc gives 25 slices.
     */
    public static void setor(Malha malha, double cx, double cy, double cz, double rIn, double rOut, double angA, double angB, double espessura, int cor, double alfa) {
        final double arco = Math.max(0.5, angB - angA);
        final int fatias = (int) Math.max(8, Math.min(96, Math.round(arco / 360.0 * segmentos(rOut))));
        // Converts the feather length into the angle it spans at rOut, with the radius floored at
        // 1. Example: espessura 0.5 at rOut 10 is 0.05 rad, about 2.86 degrees.
        final double featherDeg = Math.toDegrees(espessura / Math.max(1.0, rOut));
        // Four radii form three radial bands: an inner fade, a solid band from rIn to rOut, and an
        // outer fade.
        final double[] raios = {Math.max(0.0, rIn - espessura), rIn, rOut, rOut + espessura};
        final double[] alfas = {0.0, alfa, alfa, 0.0};
        // Slices -1 and fatias are extra caps outside the arc whose angular factor runs 0 to 1 and
        // 1 to 0, softening both straight ends.
        for (int fatia = -1; fatia <= fatias; fatia++) {
            final double a0, a1;
            final double pe0, pe1;
            if (fatia == -1) {
                a0 = angA - featherDeg;
                a1 = angA;
                pe0 = 0.0;
                pe1 = 1.0;
            } else if (fatia == fatias) {
                a0 = angA + arco;
                a1 = angA + arco + featherDeg;
                pe0 = 1.0;
                pe1 = 0.0;
            } else {
                a0 = angA + arco * fatia / fatias;
                a1 = angA + arco * (fatia + 1) / fatias;
                pe0 = 1.0;
                pe1 = 1.0;
            }
            final double r0 = Math.toRadians(a0);
            final double r1 = Math.toRadians(a1);
            for (int faixa = 0; faixa < 3; faixa++) {
                final double rA = raios[faixa];
                final double rB = raios[faixa + 1];
                final double[] p0 = ponto(cx + Math.cos(r0) * rA, cy, cz + Math.sin(r0) * rA);
                final double[] p1 = ponto(cx + Math.cos(r1) * rA, cy, cz + Math.sin(r1) * rA);
                final double[] p2 = ponto(cx + Math.cos(r1) * rB, cy, cz + Math.sin(r1) * rB);
                final double[] p3 = ponto(cx + Math.cos(r0) * rB, cy, cz + Math.sin(r0) * rB);
                // Each corner's alpha is its radial alpha times the angular factor of its edge; p0
                // and p3 lie on angle a0 and so use pe0.
                malha.quad(p0, alfas[faixa] * pe0, p1, alfas[faixa] * pe1, p2, alfas[faixa + 1] * pe1, p3, alfas[faixa + 1] * pe0, cor);
            }
        }
    }

    /**
     * Draws a strip from (x0,z0) to (x1,z1) at height y. Across its width, five bands go from
     * alpha 0 to alfa at the edges and dip to 0.22*alfa in the core. Example: largura 2 gives meio
     * 1 and feather 0.22, so the cross-section stops are -1.22, -1, -0.6, 0.6, 1, 1.22.
     */
    public static void faixa(Malha malha, double x0, double z0, double x1, double z1, double y, double largura, int cor, double alfa, double brilho, int corBrilho) {
        final double dx = x1 - x0;
        final double dz = z1 - z0;
        // The floor avoids dividing by zero; for a zero-length strip ux and uz become 0 and every
        // point collapses onto the start.
        final double comprimento = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        final double ux = dx / comprimento;
        final double uz = dz / comprimento;
        // Rotates the direction 90 degrees in the XZ plane to get the sideways axis.
        final double px = -uz, pz = ux;
        final double meio = largura / 2.0;
        final double feather = Math.max(0.15, meio * 0.22);
        final double[] xs = {-meio - feather, -meio, -meio * 0.6, meio * 0.6, meio, meio + feather};
        final double[] al = {0.0, alfa, alfa * 0.22, alfa * 0.22, alfa, 0.0};
        for (int i = 0; i < xs.length - 1; i++) {
            final double l0 = xs[i], l1 = xs[i + 1];
            malha.quad(ponto(x0 + px * l0, y, z0 + pz * l0), al[i], ponto(x1 + px * l0, y, z1 + pz * l0), al[i],
                    ponto(x1 + px * l1, y, z1 + pz * l1), al[i + 1], ponto(x0 + px * l1, y, z0 + pz * l1), al[i + 1], cor);
        }
        // The glow runs from the start along brilho (capped at 1) of the length, is 0.7*meio wide
        // each side, and peaks at 0.55*alfa on the centerline. Example: length 50 and brilho 0.5
        // give reach 25, fade length min(25, max(0.8, 2)) = 2, and distances 0, 23, 25.
        if (brilho <= 0.0) return;
        final double alcBrilho = comprimento * Math.min(1.0, brilho);
        final double ate = Math.min(alcBrilho, Math.max(0.8, comprimento * 0.04));
        final double centro = meio * 0.7;
        final double alCentro = alfa * 0.55;
        final double[] lats = {-centro, 0.0, centro};
        final double[] lAl = {0.0, alCentro, 0.0};
        final double[] dists = {0.0, alcBrilho - ate, alcBrilho};
        final double[] alongFade = {1.0, 1.0, 0.0};
        for (int i = 0; i < 2; i++) {
            for (int f = 0; f < 2; f++) {
                final double d0 = dists[i], d1 = dists[i + 1];
                // Raises the glow by 0.01 so it lies just above the strip instead of in the same
                // plane.
                final double[] a = ponto(x0 + ux * d0 + px * lats[f], y + 0.01, z0 + uz * d0 + pz * lats[f]);
                final double[] b = ponto(x0 + ux * d1 + px * lats[f], y + 0.01, z0 + uz * d1 + pz * lats[f]);
                final double[] c = ponto(x0 + ux * d1 + px * lats[f + 1], y + 0.01, z0 + uz * d1 + pz * lats[f + 1]);
                final double[] d = ponto(x0 + ux * d0 + px * lats[f + 1], y + 0.01, z0 + uz * d0 + pz * lats[f + 1]);
                malha.quad(a, lAl[f] * alongFade[i], b, lAl[f] * alongFade[i + 1], c, lAl[f + 1] * alongFade[i + 1], d, lAl[f + 1] * alongFade[i], corBrilho);
            }
        }
    }

    /**
     * Unlike setor, angles here are in radians. voltas arms start 2π/voltas apart from angIni;
     * each arm takes 48 steps from rIn to rOut while turning by giro, and its half-width grows
     * from 0.25 to 1.55. With voltas at zero or below, nothing is drawn.
     */
    public static void espiral(Malha malha, double cx, double cy, double cz, double rIn, double rOut, int voltas, double angIni, double giro, int cor, double alturaBase) {
        final int passos = 48;
        for (int v = 0; v < voltas; v++) {
            final double offset = angIni + Math.PI * 2.0 * v / voltas;
            double[] eAnt = null, dAnt = null, cAnt = null;
            double alAnt = 0.0;
            for (int i = 0; i <= passos; i++) {
                final double t = (double) i / passos;
                final double r = rIn + (rOut - rIn) * t;
                final double ang = offset + t * giro;
                final double wid = 0.25 + t * 1.3;
                // Offsets sideways along the circle's tangent at ang, not along the arm's actual
                // path direction.
                final double nx = -Math.sin(ang), nz = Math.cos(ang);
                // Centerline alpha starts at zero, peaks, then reaches zero near t≈0.87 once
                // t*1.15 hits 1 and stays there, so the outer end of each arm drops out as
                // transparent.
                final double al = alturaBase * Math.pow(Math.sin(Math.PI * Math.min(1.0, t * 1.15)), 0.8) * (1.0 - 0.6 * t);
                final double x = cx + Math.cos(ang) * r;
                final double z = cz + Math.sin(ang) * r;
                final double[] e = ponto(x + nx * wid, cy, z + nz * wid);
                final double[] d = ponto(x - nx * wid, cy, z - nz * wid);
                final double[] c = ponto(x, cy, z);
                // The first step only records points; later steps join the current cross-section
                // to the previous one.
                if (cAnt != null) {
                    malha.quad(eAnt, 0.0, e, 0.0, c, al, cAnt, alAnt, cor);
                    malha.quad(cAnt, alAnt, c, al, d, 0.0, dAnt, 0.0, cor);
                }
                eAnt = e; dAnt = d; cAnt = c; alAnt = al;
            }
        }
    }

    /**
     * Raises a wall along the polyline with alpha alfa at yBase fading to zero at yBase+altura.
     * fechado adds the segment from the last point back to the first. zs must be at least as long
     * as xs.
     */
    public static void cortina(Malha malha, double[] xs, double[] zs, boolean fechado, double yBase, double altura, int cor, double alfa) {
        final int n = xs.length;
        final int limite = fechado ? n : n - 1;
        for (int i = 0; i < limite; i++) {
            final int j = (i + 1) % n;
            final double[] b0 = ponto(xs[i], yBase, zs[i]);
            final double[] b1 = ponto(xs[j], yBase, zs[j]);
            final double[] t0 = ponto(xs[i], yBase + altura, zs[i]);
            malha.quad(b0, alfa, b1, alfa, ponto(xs[j], yBase + altura, zs[j]), 0.0, t0, 0.0, cor);
        }
    }

    /**
     * Returns {xs, zs} with seg points per side, each side starting at its corner in order (-,-),
     * (+,-), (+,+), (-,+). The last point stops short of the first corner, so closing the loop
     * needs fechado true in cortina. segs below 1 is treated as 1.
     */
    public static double[][] quadrado(double cx, double cz, double metade, int segs) {
        final int seg = Math.max(1, segs);
        final int total = 4 * seg;
        final double[] xs = new double[total];
        final double[] zs = new double[total];
        final double[][] cantos = {{cx - metade, cz - metade}, {cx + metade, cz - metade}, {cx + metade, cz + metade}, {cx - metade, cz + metade}};
        for (int lado = 0; lado < 4; lado++) {
            double[] a = cantos[lado];
            double[] b = cantos[(lado + 1) % 4];
            for (int s = 0; s < seg; s++) {
                final double t = (double) s / seg;
                xs[lado * seg + s] = a[0] + (b[0] - a[0]) * t;
                zs[lado * seg + s] = a[1] + (b[1] - a[1]) * t;
            }
        }
        return new double[][]{xs, zs};
    }

    /**
     * Outlines a square of half-size metade with full alfa on the perimeter, fading to zero inward
     * by largura and outward by largura.
     */
    public static void bordaQuadrado(Malha malha, double cx, double y, double cz, double metade, double largura, int cor, double alfa) {
        final double[][] in = {{cx - metade + largura, cz - metade + largura}, {cx + metade - largura, cz - metade + largura},
                {cx + metade - largura, cz + metade - largura}, {cx - metade + largura, cz + metade - largura}};
        final double[][] pm = {{cx - metade, cz - metade}, {cx + metade, cz - metade}, {cx + metade, cz + metade}, {cx - metade, cz + metade}};
        final double[][] out = {{cx - metade - largura, cz - metade - largura}, {cx + metade + largura, cz - metade - largura},
                {cx + metade + largura, cz + metade + largura}, {cx - metade - largura, cz + metade + largura}};
        for (int i = 0; i < 4; i++) {
            final int j = (i + 1) % 4;
            malha.quad(ponto(in[i][0], y, in[i][1]), 0.0, ponto(in[j][0], y, in[j][1]), 0.0,
                    ponto(pm[j][0], y, pm[j][1]), alfa, ponto(pm[i][0], y, pm[i][1]), alfa, cor);
            malha.quad(ponto(pm[i][0], y, pm[i][1]), alfa, ponto(pm[j][0], y, pm[j][1]), alfa,
                    ponto(out[j][0], y, out[j][1]), 0.0, ponto(out[i][0], y, out[i][1]), 0.0, cor);
        }
    }

    /**
     * Fills the band between half-sizes mIn and mOut, going from alfa on the inner edge to
     * 0.4*alfa on the outer; unlike bordaQuadrado, it never fades to zero.
     */
    public static void molduraQuadrada(Malha malha, double cx, double y, double cz, double mIn, double mOut, int cor, double alfa) {
        final double[][] a = {{cx - mIn, cz - mIn}, {cx + mIn, cz - mIn}, {cx + mIn, cz + mIn}, {cx - mIn, cz + mIn}};
        final double[][] b = {{cx - mOut, cz - mOut}, {cx + mOut, cz - mOut}, {cx + mOut, cz + mOut}, {cx - mOut, cz + mOut}};
        for (int i = 0; i < 4; i++) {
            final int j = (i + 1) % 4;
            malha.quad(ponto(a[i][0], y, a[i][1]), alfa, ponto(a[j][0], y, a[j][1]), alfa,
                    ponto(b[j][0], y, b[j][1]), alfa * 0.4, ponto(b[i][0], y, b[i][1]), alfa * 0.4, cor);
        }
    }

    /**
     * Draws a disc centered at (cx,cy,cz) whose plane faces the target point. Nothing is drawn
     * when the target is within 0.0001 of the center.
     */
    public static void orbe(Malha malha, double cx, double cy, double cz, double raio, int cor, double alfa, double alvoX, double alvoY, double alvoZ) {
        double ux = alvoX - cx, uy = alvoY - cy, uz = alvoZ - cz;
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (len < 0.0001) return;
        ux /= len; uy /= len; uz /= len;
        double sx = 0.0, sy = 1.0, sz = 0.0;
        // Uses X as the helper axis instead of Y when the view direction is nearly vertical, so
        // the cross product below keeps a usable length.
        if (Math.abs(uy) > 0.98) {
            sx = 1.0; sy = 0.0;
        }
        // r = s × u and v = u × r give two unit axes perpendicular to u, spanning the disc's
        // plane.
        double rx = sy * uz - sz * uy;
        double ry = sz * ux - sx * uz;
        double rz = sx * uy - sy * ux;
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl; ry /= rl; rz /= rl;
        double vx = uy * rz - uz * ry;
        double vy = uz * rx - ux * rz;
        double vz = ux * ry - uy * rx;
        final int segs = 32;
        final double[] centro = ponto(cx, cy, cz);
        // A core at 45% of the radius fans from alfa at the center to 0.55*alfa, and an outer band
        // then fades to zero at raio.
        final double raioMiolo = raio * 0.45;
        for (int i = 0; i < segs; i++) {
            final double a0 = Math.PI * 2.0 * i / segs;
            final double a1 = Math.PI * 2.0 * (i + 1) / segs;
            final double c0 = Math.cos(a0), s0 = Math.sin(a0);
            final double c1 = Math.cos(a1), s1 = Math.sin(a1);
            final double[] mo0 = ponto(cx + (rx * c0 + vx * s0) * raioMiolo, cy + (ry * c0 + vy * s0) * raioMiolo, cz + (rz * c0 + vz * s0) * raioMiolo);
            final double[] mo1 = ponto(cx + (rx * c1 + vx * s1) * raioMiolo, cy + (ry * c1 + vy * s1) * raioMiolo, cz + (rz * c1 + vz * s1) * raioMiolo);
            final double[] bo0 = ponto(cx + (rx * c0 + vx * s0) * raio, cy + (ry * c0 + vy * s0) * raio, cz + (rz * c0 + vz * s0) * raio);
            final double[] bo1 = ponto(cx + (rx * c1 + vx * s1) * raio, cy + (ry * c1 + vy * s1) * raio, cz + (rz * c1 + vz * s1) * raio);
            malha.tri(centro, cor, alfa, mo0, cor, alfa * 0.55, mo1, cor, alfa * 0.55);
            malha.quad(mo0, alfa * 0.55, mo1, alfa * 0.55, bo1, 0.0, bo0, 0.0, cor);
        }
    }

    /**
     * Blends all four bytes, alpha included, linearly with t clamped to [0,1]. Example:
     * mix(0xFF000000, 0xFFFFFFFF, 0.5) gives 0xFF808080, since 127.5 rounds to 128.
     */
    public static int mix(int corA, int corB, double t) {
        double tt = Math.max(0.0, Math.min(1.0, t));
        int saida = 0;
        for (int b = 0; b <= 24; b += 8) {
            final int ca = (corA >>> b) & 0xFF;
            final int cb = (corB >>> b) & 0xFF;
            saida |= ((int) Math.round(ca + (cb - ca) * tt) & 0xFF) << b;
        }
        return saida;
    }

    /**
     * Oscillates between 0 and 1 with period 1/velocidade in tempoGlobal units; the static case
     * holds the midpoint 0.5.
     */
    public static double pulso(double tempoGlobal, double velocidade, boolean estatico) {
        return estatico ? 0.5 : 0.5 + 0.5 * Math.sin(tempoGlobal * Math.PI * 2.0 * velocidade);
    }

    /**
     * Smoothstep 3c²−2c³ on t clamped to [0,1], with zero slope at both ends; 0.25 maps to
     * 0.15625.
     */
    public static double suave(double t) {
        final double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3.0 - 2.0 * c);
    }
}
