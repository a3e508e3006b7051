package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Poses disparadas quando a vida cruza cada limiar; uma pose completa dá buff de dano por {@code buffMs},
 * e certos golpes a interrompem.
 */
public final class PosesGinyu {

    public static final class Regras {
        /** Frações de vida que disparam cada pose, em ordem decrescente. */
        public final List<Double> limiares = new ArrayList<>(List.of(0.75, 0.50, 0.25));
        /** Duração da pose (ms). */
        public double durMs = 1600;
        /** Bônus de vida da pose. */
        public double bonusVida = 0.04;
        /** Duração do buff após a pose (ms). */
        public double buffMs = 10000;
        /** Multiplicador de dano durante o buff. */
        public double buffDano = 1.15;

        public static Regras ler(JsonObject j) {
            var r = new Regras();
            if (j == null) return r;
            // valores inválidos da lista são ignorados
            if (j.get("limiares") != null && j.get("limiares").isJsonArray()) {
                // An empty or all-invalid array leaves no thresholds, so limiar() always returns
                // −1.
                r.limiares.clear();
                for (var el : j.getAsJsonArray("limiares")) {
                    try {
                        r.limiares.add(RofLutas.faixa(el.getAsDouble(), 0.01, 0.99));
                    } catch (RuntimeException ignored) {}
                }
                // Sorted highest first so limiar() only needs to check the next unused threshold.
                r.limiares.sort((a, b) -> Double.compare(b, a));
            }
            r.durMs = RofLutas.faixa(RofLutas.d(j, "durMs", r.durMs), 400, 6000);
            r.bonusVida = RofLutas.faixa(RofLutas.d(j, "bonusVida", r.bonusVida), 0, 0.25);
            r.buffMs = RofLutas.faixa(RofLutas.d(j, "buffMs", r.buffMs), 0, 60000);
            r.buffDano = RofLutas.faixa(RofLutas.d(j, "buffDano", r.buffDano), 1.0, 3.0);
            return r;
        }

        /** Aplica a regra extra {@code poses_rapidas}: poses 30% mais curtas, mínimo 400 ms. */
        public Regras comRegra(String regra) {
            // For example, 1600 ms becomes 1120 ms. Changes this object in place.
            if ("poses_rapidas".equals(regra)) durMs = Math.max(400, durMs * 0.7);
            return this;
        }
    }

    public enum Resultado {
        NADA, COMPLETA
    }

    public final Regras r;

    /** Pose em curso, ou -1. */
    private int pose = -1;
    private long fim;

    /** Quantos limiares já foram usados. */
    private int feitas;

    /** Até quando vale o buff de dano. */
    private long buffAte = Long.MIN_VALUE;

    public PosesGinyu(Regras r) {this.r = r;}

    public boolean posando() {return pose >= 0;}
    public int pose() {return pose;}
    /** Duração da pose (ms). */
    public long durMs() {return (long) r.durMs;}

    /**
     * A pose cujo limiar a vida cruzou agora; cada limiar vale uma vez.
     *
     * @return o índice da pose, ou -1
     */
    public int limiar(double hpFrac) {
        if (posando() || feitas >= r.limiares.size()) return -1;
        // Only one threshold fires per call. If HP drops from 0.8 to 0.2, pose 0 fires now, and
        // poses 1 and 2 fire on later calls after each pose ends.
        return hpFrac <= r.limiares.get(feitas) ? feitas : -1;
    }

    /** Inicia a pose e marca o limiar como usado. */
    public void comecar(int pose, long agora) {
        this.pose = pose;
        // max keeps an earlier index from making a used threshold available again.
        this.feitas = Math.max(feitas, pose + 1);
        this.fim = agora + (long) r.durMs;
    }

    /**
     * @return {@link Resultado#COMPLETA} quando a pose termina, iniciando o buff
     */
    public Resultado tick(long agora) {
        // The buff is only given when a pose runs to the end. An interrupted pose gives none, and
        // its threshold stays used.
        if (posando() && agora >= fim) {
            pose = -1;
            // A new completion replaces the buff deadline; buffs do not stack.
            buffAte = agora + (long) r.buffMs;
            return Resultado.COMPLETA;
        }
        return Resultado.NADA;
    }

    /**
     * @return {@code true} se o golpe interrompeu a pose em curso
     */
    public boolean golpe(String nome) {
        // The null check must come before contains, because Set.of sets throw NullPointerException
        // on contains(null). Names must match exactly, including case.
        if (!posando() || nome == null || !INTERROMPEM.contains(nome)) return false;
        pose = -1;
        return true;
    }

    /** Golpes que interrompem a pose. */
    public static final java.util.Set<String> INTERROMPEM = java.util.Set.of(
            "FORTE", "KI", "STRIKE", "CONTRA", "FINALIZACAO", "AGARRAO", "QUEBRA");

    /**
     * @return o multiplicador de dano vigente
     */
    public double causado(long agora) {
        return agora < buffAte ? r.buffDano : 1.0;
    }
}
