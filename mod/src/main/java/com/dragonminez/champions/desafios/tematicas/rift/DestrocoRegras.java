/*
 * Stateless aiming, collision and timing helpers, plus two small stateful trackers. mirar picks a
 * launch direction, contato tests a swept segment against a box, tiquesDeVoo and velocidadeDoRally
 * turn distance and hit count into flight ticks and speed, and lugar scatters positions around a
 * centre. Recarga and TetoPostura keep per-key timestamps. Their pode checks never record
 * anything, so callers must follow a success with usou or contou.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DestrocoRegras {

    private DestrocoRegras() { }

    // Picks the target direction closest to the look direction inside the cone; falls back to the look direction.
    public static Vec3 mirar(Vec3 de, Vec3 olhar, List<Vec3> monstros,
                             double coneGraus, double maxBlocos) {
        // A null or near-zero look vector falls back to +X, so normalizing never divides by zero.
        Vec3 frente = (olhar == null || olhar.m_82556_() < 1.0E-8)
                ? new Vec3(1, 0, 0) : olhar.m_82541_();
        if (coneGraus <= 0.0 || monstros == null || monstros.isEmpty()) return frente;

        double cosCorte = Math.cos(Math.toRadians(coneGraus));
        Vec3 melhor = null;
        // Starting at the cone's cosine means only targets inside the cone can win. With coneGraus
        // 30 the cut is 0.866, so a target 45 degrees off (0.707) is skipped.
        double melhorCos = cosCorte;

        for (Vec3 m : monstros) {
            Vec3 v = m.m_82546_(de);
            double dist = v.m_82553_();
            // Targets nearer than 0.5 or beyond maxBlocos are ignored, and the >= below lets a
            // later equal-angle target replace an earlier one.
            if (dist < 0.5 || dist > maxBlocos) continue;
            double cos = v.m_82490_(1.0 / dist).m_82526_(frente);
            if (cos >= melhorCos) { melhorCos = cos; melhor = v.m_82490_(1.0 / dist); }
        }
        return melhor != null ? melhor : frente;
    }

    // Segment a->b against the inflated box (slab test): entry fraction in [0, 1], or -1 when it misses.
    public static double contato(Vec3 a, Vec3 b, AABB caixa, double raio) {
        AABB expandida = caixa.m_82400_(Math.max(0.0, raio));
        // A start point already inside the box counts as contact at fraction 0.
        if (expandida.m_82390_(a)) return 0.0;
        double tEntra = 0.0, tSai = 1.0;
        double[] origem = { a.f_82479_, a.f_82480_, a.f_82481_ };
        double[] fim    = { b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_ };
        double[] minimo = { expandida.f_82288_, expandida.f_82289_, expandida.f_82290_ };
        double[] maximo = { expandida.f_82291_, expandida.f_82292_, expandida.f_82293_ };

        for (int eixo = 0; eixo < 3; eixo++) {
            // A segment parallel to this axis can only hit if its start already lies within the
            // slab.
            if (Math.abs(fim[eixo]) < 1.0E-12) {
                if (origem[eixo] < minimo[eixo] || origem[eixo] > maximo[eixo]) return -1.0;
                continue;
            }
            // For example, a (0,0,0), b (10,0,0) and a box spanning x 4..6 that contains the path
            // in y and z, with raio 0, gives t1 0.4 and t2 0.6, so 0.4 is returned.
            double t1 = (minimo[eixo] - origem[eixo]) / fim[eixo];
            double t2 = (maximo[eixo] - origem[eixo]) / fim[eixo];
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tEntra = Math.max(tEntra, t1);
            tSai   = Math.min(tSai,   t2);
            if (tEntra > tSai) return -1.0;
        }
        return tEntra;
    }

    public static int tiquesDeVoo(double distancia, double velocidade, int minimo) {
        // Speed is floored at 0.05. Distance 10 at speed 3 needs ceil(3.33) = 4 ticks, but minimo
        // 6 raises that to 6, and the result is never below 1.
        int viaDistancia = (int) Math.ceil(Math.max(0.0, distancia) / Math.max(0.05, velocidade));
        return Math.max(Math.max(1, minimo), viaDistancia);
    }

    public static double velocidadeDoRally(RiftConfig.Rebate r, int rebatidas) {
        // acelera is floored at 1, so the speed never drops. Speed 1.0 with acelera 1.2 after two
        // rebatidas gives 1.44.
        return r.velocidade() * Math.pow(Math.max(1.0, r.acelera()), Math.max(0, rebatidas));
    }

    public static boolean billsDevolve(RiftConfig.Rebate r, int rebatidasFeitas) {
        return r.ativo() && rebatidasFeitas < r.maximo();
    }

    public static boolean perfeita(long agora, long centro, int lataAntes, int lataDepois) {
        // The window is inclusive and always opens at least one tick early: centro 100, lataAntes
        // 0 and lataDepois 2 accept 99 to 102.
        return agora >= centro - Math.max(1, lataAntes)
                && agora <= centro + Math.max(0, lataDepois);
    }

    public static final class Recarga {
        private final Map<Integer, Double> ultimo = new HashMap<>();

        public boolean pode(int id, double agora, double segundos) {
            Double u = ultimo.get(id);
            return u == null || agora - u >= segundos;
        }

        public void usou(int id, double agora) { ultimo.put(id, agora); }

        public double resta(int id, double agora, double segundos) {
            Double u = ultimo.get(id);
            if (u == null || segundos <= 0) return 0.0;
            // This is the share of the cooldown still left. After a use at 10 with 4 seconds, it
            // reads 0.75 at 11.
            return Math.max(0.0, Math.min(1.0, 1.0 - (agora - u) / segundos));
        }

        public void esquecer(int id) { ultimo.remove(id); }
    }

    // Sliding-window cap on counted hits per player.
    public static final class TetoPostura {
        private final Map<UUID, ArrayDeque<Double>> acertos = new HashMap<>();

        public boolean pode(@Nullable UUID golpeador, double agora, int maxAcertos,
                            double janelaSegundos) {
            // Null players and non-positive caps are refused. Timestamps at least janelaSegundos
            // old are pruned before the count is compared.
            if (golpeador == null || maxAcertos <= 0) return false;
            ArrayDeque<Double> fila = acertos.computeIfAbsent(golpeador,
                    k -> new ArrayDeque<>());
            while (!fila.isEmpty() && agora - fila.peekFirst() >= janelaSegundos)
                fila.removeFirst();
            return fila.size() < maxAcertos;
        }

        public void contou(@Nullable UUID golpeador, double agora) {
            if (golpeador == null) return;
            acertos.computeIfAbsent(golpeador, k -> new ArrayDeque<>()).addLast(agora);
        }

        public int contados(@Nullable UUID golpeador, double agora, double janelaSegundos) {
            ArrayDeque<Double> fila = golpeador == null ? null : acertos.get(golpeador);
            if (fila == null) return 0;
            int n = 0;
            // This counts without pruning, so the stored deque is left as it is.
            for (double t : fila) if (agora - t < janelaSegundos) n++;
            return n;
        }
    }

    public static Vec3 lugar(Vec3 centro, int indice, int total, long semente,
                             double raioMin, double raioMax) {
        // Seeding from semente and indice makes each slot's position repeatable for the same
        // inputs.
        Random rng = new Random(semente * 31L + indice * 7919L);
        // Slots sit 2π/total apart, each jittered by up to a quarter of that spacing either way.
        // With total 4, the base angles are 0, π/2, π and 3π/2, each shifted by at most π/8.
        double angulo = (Math.PI * 2.0 * indice / Math.max(1, total))
                + (rng.nextDouble() - 0.5) * (Math.PI / Math.max(1, total));
        // The radius is uniform from raioMin toward raioMax, and y stays at the centre's height.
        double raio   = raioMin + rng.nextDouble() * Math.max(0.0, raioMax - raioMin);
        return new Vec3(centro.f_82479_ + Math.cos(angulo) * raio, centro.f_82480_,
                        centro.f_82481_ + Math.sin(angulo) * raio);
    }
}
