/*
 * Bends a polyline route so it keeps clear of a set of spheres. desviar copies each point and
 * pushes it out to sphere radius plus clearance. It then walks the edges: primeiroCorte finds the
 * sphere an edge enters earliest, and pontoDeDesvio builds a side point outside that sphere. The
 * side point is inserted before the edge's end, and the shortened edge is checked again.
 * menorFolga is a separate check that samples a curve and reports its smallest distance to any
 * bounding sphere.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.ArrayList;
import java.util.List;

/** Desvio de rota contra corpos esfericos. Pontos internos recebem
 *  repulsao radial e cada aresta que cruza uma esfera ganha um ponto-guia
 *  lateral, dentro de um orcamento limitado. */
public final class DesvioRota {

    private DesvioRota() {
    }

    /**
     * @param pontos rota original
     * @param corpos esferas a evitar
     * @param folga distancia somada ao raio de cada esfera
     * @param maxInseridos orcamento duro de waypoints inseridos
     */
    public static double[][] desviar(double[][] pontos, Esferas corpos,
                                     double folga, int maxInseridos) {
        // Work list of copies, so the caller's point arrays are never modified; the four spare
        // slots leave room for a few inserted guides.
        List<double[]> l = new ArrayList<>(pontos.length + 4);
        for (double[] p : pontos) {
            l.add(empurrarFora(new double[]{p[0], p[1], p[2]}, corpos, folga));
        }
        int inseridos = 0;
        int i = 0;
        // Guide points sit 25% further out than the clearance the cut test uses, e.g. folga 2
        // gives 2.5, so the new edges tend to pass the next test.
        double alvo = folga * 1.25;
        while (i < l.size() - 1 && inseridos < maxInseridos) {
            double[] a = l.get(i);
            double[] b = l.get(i + 1);
            int k = primeiroCorte(a, b, corpos, folga);
            // Only a clear edge advances i; after an insertion the edge from a to the guide is
            // tested again, so one crossing may take several guides, bounded by maxInseridos.
            if (k < 0) {
                i++;
                continue;
            }
            double[] d = pontoDeDesvio(a, b, corpos, k, alvo);
            l.add(i + 1, d);
            inseridos++;
        }
        return l.toArray(new double[0][]);
    }

    /**
     * Menor distancia a superficie das esferas, amostrada ao longo da curva
     * entre t0 e t1.
     */
    public static double menorFolga(Curva c, double t0, double t1, int amostras, Esferas corpos) {
        double[] p = new double[3];
        double menor = Double.POSITIVE_INFINITY;
        // At least two intervals, so at least three samples including both ends; with no spheres
        // the result stays positive infinity, and a negative result means a sample lies inside a
        // bounding sphere.
        int n = Math.max(2, amostras);
        for (int i = 0; i <= n; i++) {
            c.posicao(t0 + (t1 - t0) * i / n, p);
            for (int k = 0; k < corpos.tamanho(); k++) {
                menor = Math.min(menor, corpos.distanciaSuperficie(k, p[0], p[1], p[2]));
            }
        }
        return menor;
    }

    /**
     * Moves p in place onto the surface of radius raio plus folga for each sphere it is inside,
     * checking spheres once in index order; a point at a center is pushed along +y.
     */
    private static double[] empurrarFora(double[] p, Esferas corpos, double folga) {
        for (int k = 0; k < corpos.tamanho(); k++) {
            double dx = p[0] - corpos.x(k);
            double dy = p[1] - corpos.y(k);
            double dz = p[2] - corpos.z(k);
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double r = corpos.raio(k) + folga;
            if (d >= r) {
                continue;
            }
            if (d < 1.0e-9) {
                dx = 0;
                dy = 1;
                dz = 0;
                d = 1;
            }
            p[0] = corpos.x(k) + dx / d * r;
            p[1] = corpos.y(k) + dy / d * r;
            p[2] = corpos.z(k) + dz / d * r;
        }
        return p;
    }

    private static int primeiroCorte(double[] a, double[] b, Esferas corpos, double folga) {
        double ex = b[0] - a[0];
        double ey = b[1] - a[1];
        double ez = b[2] - a[2];
        double e2 = ex * ex + ey * ey + ez * ez;
        int melhor = -1;
        double melhorS = Double.POSITIVE_INFINITY;
        for (int k = 0; k < corpos.tamanho(); k++) {
            double wx = corpos.x(k) - a[0];
            double wy = corpos.y(k) - a[1];
            double wz = corpos.z(k) - a[2];
            // Parameter of the segment point nearest the center, clamped to [0,1]; a
            // near-zero-length edge uses a itself.
            double s = e2 < 1.0e-12 ? 0 : Math.max(0, Math.min(1, (wx * ex + wy * ey + wz * ez) / e2));
            double qx = a[0] + ex * s - corpos.x(k);
            double qy = a[1] + ey * s - corpos.y(k);
            double qz = a[2] + ez * s - corpos.z(k);
            double r = corpos.raio(k) + folga;
            // The 1e-6 slack keeps points lying exactly on the surface, as empurrarFora leaves
            // them, from counting as a cut.
            if (qx * qx + qy * qy + qz * qz >= r * r - 1.0e-6) {
                continue;
            }
            // Of all cut spheres, the one whose nearest approach comes first along a to b wins.
            if (s < melhorS) {
                melhorS = s;
                melhor = k;
            }
        }
        return melhor;
    }

    /**
     * Projects the sphere center onto the edge and places the guide along the direction from the
     * center to that nearest point, at raio plus the given clearance (desviar passes alvo), then
     * pushes it out of any sphere.
     */
    private static double[] pontoDeDesvio(double[] a, double[] b, Esferas corpos, int k, double folga) {
        double ex = b[0] - a[0];
        double ey = b[1] - a[1];
        double ez = b[2] - a[2];
        double e2 = ex * ex + ey * ey + ez * ez;
        double cx = corpos.x(k);
        double cy = corpos.y(k);
        double cz = corpos.z(k);
        double s = e2 < 1.0e-12 ? 0 : Math.max(0,
                Math.min(1, ((cx - a[0]) * ex + (cy - a[1]) * ey + (cz - a[2]) * ez) / e2));
        double dx = a[0] + ex * s - cx;
        double dy = a[1] + ey * s - cy;
        double dz = a[2] + ez * s - cz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1.0e-6) {
            // A corda atravessa o centro: usa a perpendicular horizontal a corda.
            double el = Math.sqrt(e2);
            // Horizontal perpendicular (-ez, 0, ex); for a vertical edge its length is zero and
            // the check below falls back to the x axis.
            dx = el < 1.0e-9 ? 1 : -ez / el;
            dy = 0;
            dz = el < 1.0e-9 ? 0 : ex / el;
            d = Math.sqrt(dx * dx + dz * dz);
            if (d < 1.0e-9) {
                dx = 1;
                dz = 0;
                d = 1;
            }
        }
        double r = corpos.raio(k) + folga;
        double[] p = {cx + dx / d * r, cy + dy / d * r, cz + dz / d * r};
        return empurrarFora(p, corpos, folga);
    }
}
