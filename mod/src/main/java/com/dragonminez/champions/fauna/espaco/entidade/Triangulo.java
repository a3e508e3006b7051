/*
 * Tests whether a point lies inside a thickened 3D triangle and measures how far it is from the
 * triangle's edges, with static, stateless methods that take vertices as {x, y, z} arrays. dentro
 * first rejects points too far from the plane, then checks barycentric weights. distanciaAoFio
 * takes the minimum of segmento over the three edges.
 */
package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * Geometria de um triângulo 3D: teste de pertinência com espessura e distância às arestas.
 */
public final class Triangulo {

    private Triangulo() {}

    /** Coordenadas baricêntricas dão a região; a distância ao plano limita a espessura. */
    public static boolean dentro(double px, double py, double pz, double[][] t, double meiaEspessura) {
        if (t == null || t.length < 3) return false;
        double[] a = t[0];
        double[] b = t[1];
        double[] c = t[2];

        double abx = b[0] - a[0];
        double aby = b[1] - a[1];
        double abz = b[2] - a[2];

        double acx = c[0] - a[0];
        double acy = c[1] - a[1];
        double acz = c[2] - a[2];

        // The cross product of AB and AC is the plane normal, and its length is twice the
        // triangle's area.
        double nx = aby * acz - abz * acy;
        double ny = abz * acx - abx * acz;
        double nz = abx * acy - aby * acx;
        double n2 = nx * nx + ny * ny + nz * nz;
        if (n2 < 1.0E-9) return false; // vértices quase alinhados

        double apx = px - a[0];
        double apy = py - a[1];
        double apz = pz - a[2];
        // Signed distance from the plane, found by projecting AP onto the unit normal; a negative
        // half-thickness is clamped to 0, so only points on the plane pass.
        double dist = (apx * nx + apy * ny + apz * nz) / Math.sqrt(n2);
        if (Math.abs(dist) > Math.max(0, meiaEspessura)) return false;

        double d00 = abx * abx + aby * aby + abz * abz;
        double d01 = abx * acx + aby * acy + abz * acz;
        double d11 = acx * acx + acy * acy + acz * acz;
        double d20 = apx * abx + apy * aby + apz * abz;
        double d21 = apx * acx + apy * acy + apz * acz;
        double den = d00 * d11 - d01 * d01;
        if (Math.abs(den) < 1.0E-12) return false;

        // v and w solve AP = v·AB + w·AC; e.g. a=(0,0,0), b=(1,0,0), c=(0,1,0) and point
        // (0.25,0.25,0) give v=0.25, w=0.25, u=0.5, so the point is inside; a zero weight (on an
        // edge) also counts.
        double v = (d11 * d20 - d01 * d21) / den;
        double w = (d00 * d21 - d01 * d20) / den;
        double u = 1.0 - v - w;
        return u >= 0 && v >= 0 && w >= 0;
    }

    /** Menor distância do ponto às arestas do triângulo. */
    public static double distanciaAoFio(double px, double py, double pz, double[][] t) {
        if (t == null || t.length < 3) return Double.POSITIVE_INFINITY;
        return Math.min(segmento(px, py, pz, t[0], t[1]),
                Math.min(segmento(px, py, pz, t[1], t[2]), segmento(px, py, pz, t[2], t[0])));
    }

    public static double segmento(double px, double py, double pz, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double l2 = dx * dx + dy * dy + dz * dz;
        // u is the projection of AP onto AB, clamped to [0,1] so the nearest point stays on the
        // segment; a zero-length segment uses a.
        double u = l2 < 1.0E-12 ? 0
                : Math.max(0, Math.min(1, ((px - a[0]) * dx + (py - a[1]) * dy + (pz - a[2]) * dz) / l2));
        double qx = a[0] + dx * u - px;
        double qy = a[1] + dy * u - py;
        double qz = a[2] + dz * u - pz;
        return Math.sqrt(qx * qx + qy * qy + qz * qz);
    }
}
