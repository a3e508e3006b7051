/*
 * A deterministic pseudo-random generator whose whole state is one long. Each draw adds GAMA to
 * the state and scrambles it with mix, so equal seeds give equal sequences. Uniform doubles,
 * bounded integers, chances, list picks and weighted picks all build on u(). Static helpers turn
 * strings and run ids into seeds, and derivar gives each named use its own seed from a shared one.
 */
package com.dragonminez.champions.desafios.servidor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DsAleatorio {
    private static final long GAMA      = 0x9E3779B97F4A7C15L;
    private static final long FNV_BASE  = 0xCBF29CE484222325L;
    private static final long FNV_PRIMO = 0x100000001B3L;

    private long estado;

    public DsAleatorio(long semente) {
        this.estado = semente;
    }

    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // Próximo bruto: o estado avança GAMA e passa pelo mix.
    public long proximo() {
        estado += GAMA;
        return mix(estado);
    }

    public double u() {
        // Keeps the top 53 bits and scales them by 2^-53, so the result is in [0, 1) and can be
        // exactly 0.
        return (proximo() >>> 11) * (1.0 / (1L << 53));
    }

    // Inteiro em [0, n).
    public int inteiro(int n) {
        // An n of 1, zero or a negative value gives 0 without using a draw.
        if (n <= 1) return 0;
        return (int) Math.floor(u() * n);
    }

    public int faixa(int min, int max) {
        if (max <= min) return min;
        // Both ends are inclusive: faixa(3, 5) draws inteiro(3) and gives 3, 4 or 5.
        return min + inteiro(max - min + 1);
    }

    public boolean chance(double p) {
        // chance(0) is never true and chance(1) is always true, because u() is at least 0 and
        // below 1.
        return u() < p;
    }

    public <T> T um(List<T> lista) {
        if (lista == null || lista.isEmpty()) return null;
        return lista.get(inteiro(lista.size()));
    }

    // Roda de peso sobre pesos inteiros. Entrada que soma zero devolve null.
    public String peso(Map<String, Integer> pesos) {
        if (pesos == null || pesos.isEmpty()) return null;
        double total = 0.0;
        for (Integer v : pesos.values())
            if (v != null && v > 0) total += v;
        if (total <= 0.0) return null;
        // Entries with a null or non-positive weight are skipped in both passes. For {a=1, b=3},
        // total is 4, and r = 2.5 passes a at acc 1 and returns b at acc 4. If no running sum
        // exceeds r, the last positive key is returned.
        double r = u() * total;
        double acc = 0.0;
        String ultimo = null;
        for (Map.Entry<String, Integer> e : pesos.entrySet()) {
            Integer v = e.getValue();
            if (v == null || v <= 0) continue;
            acc += v;
            ultimo = e.getKey();
            if (r < acc) return e.getKey();
        }
        return ultimo;
    }

    // A mesma roda, para pesos reais.
    public String pesoD(Map<String, Double> pesos) {
        if (pesos == null || pesos.isEmpty()) return null;
        double total = 0.0;
        for (Double v : pesos.values())
            if (v != null && v > 0.0) total += v;
        if (total <= 0.0) return null;
        double r = u() * total;
        double acc = 0.0;
        String ultimo = null;
        for (Map.Entry<String, Double> e : pesos.entrySet()) {
            Double v = e.getValue();
            if (v == null || v <= 0.0) continue;
            acc += v;
            ultimo = e.getKey();
            if (r < acc) return e.getKey();
        }
        return ultimo;
    }

    public static long hash(String texto) {
        long h = FNV_BASE;
        if (texto != null)
            for (int i = 0; i < texto.length(); i++) {
                // Each character is XORed into the hash before multiplying by FNV_PRIMO; a null
                // text returns FNV_BASE unchanged.
                h ^= texto.charAt(i);
                h *= FNV_PRIMO;
            }
        return h;
    }

    public static long derivar(long semente, String nome) {
        return mix(semente ^ hash(nome));
    }

    // A semente sai do run id; um id que não é UUID passa pelo hash.
    public static long sementeDe(String run) {
        if (run == null) return 0L;
        try {
            // The text is trimmed before parsing. A valid UUID mixes its two halves, any other
            // text is hashed, and null gives 0.
            UUID u = UUID.fromString(run.trim());
            return mix(u.getMostSignificantBits() ^ mix(u.getLeastSignificantBits()));
        } catch (IllegalArgumentException naoEUuid) {
            return mix(hash(run));
        }
    }
}
