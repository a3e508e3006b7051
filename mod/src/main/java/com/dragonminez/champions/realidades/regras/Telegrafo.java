/*
 * Queues delayed area attacks, either circles or strips along a segment, each carrying the time it
 * fires. tique fires every due entry, removes it whether or not it hits, and damages each player
 * inside through mundo.ferirJogador. A circle hits within its horizontal radius and within max(3,
 * raio) vertically. A strip hits within half its width of the segment horizontally and within 4
 * vertically.
 */
package com.dragonminez.champions.realidades.regras;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Telegrafo {

    private record Circulo(long t, double x, double y, double z, double raio, double dano) { }
    private record Faixa(long t, double x0, double z0, double x1, double z1, double y, double largura, double dano) { }

    private final List<Circulo> circulos = new ArrayList<>();
    private final List<Faixa> faixas = new ArrayList<>();

    void circulo(long t, double x, double y, double z, double raio, double dano) {
        circulos.add(new Circulo(t, x, y, z, raio, dano));
    }

    void faixa(long t, double x0, double z0, double x1, double z1, double y, double largura, double dano) {
        faixas.add(new Faixa(t, x0, z0, x1, z1, y, largura, dano));
    }

    boolean vazio() {
        return circulos.isEmpty() && faixas.isEmpty();
    }

    void limpar() {
        circulos.clear();
        faixas.clear();
    }

    // fires every telegraph whose time has come; returns the number of players hit
    int tique(long agora, Mundo mundo, String uuid, String nome) {
        int hits = 0;
        Iterator<Circulo> ci = circulos.iterator();
        while (ci.hasNext()) {
            Circulo c = ci.next();
            // Entries not yet due stay queued. A due entry is removed even when it hits nobody.
            if (agora < c.t) continue;
            ci.remove();
            for (Jog j : mundo.jogadores()) {
                // distH2 is compared against raio squared. The vertical tolerance for raio 2 is 3,
                // and for raio 5 it is 5.
                if (j.distH2(c.x, c.z) <= c.raio * c.raio && Math.abs(j.y() - c.y) <= Math.max(3, c.raio)) {
                    mundo.ferirJogador(j.uuid(), c.dano, uuid, nome);
                    // Counts per player per telegraph, so one player inside two due telegraphs
                    // adds 2.
                    hits++;
                }
            }
        }
        Iterator<Faixa> fi = faixas.iterator();
        while (fi.hasNext()) {
            Faixa f = fi.next();
            if (agora < f.t) continue;
            fi.remove();
            for (Jog j : mundo.jogadores()) {
                if (Math.abs(j.y() - f.y) <= 4
                        && distSegmento(j.x(), j.z(), f.x0, f.z0, f.x1, f.z1) <= f.largura / 2) {
                    mundo.ferirJogador(j.uuid(), f.dano, uuid, nome);
                    hits++;
                }
            }
        }
        return hits;
    }

    // horizontal distance from point (px, pz) to segment a-b
    static double distSegmento(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // The projection onto the segment is clamped to 0..1, and a near-zero-length segment uses
        // point a. For a=(0,0), b=(10,0): p=(5,3) gives t=0.5 and distance 3, while p=(-4,3)
        // clamps to t=0 and gives 5.
        double t = len2 <= 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len2));
        double ex = ax + t * dx - px;
        double ez = az + t * dz - pz;
        return Math.sqrt(ex * ex + ez * ez);
    }
}
