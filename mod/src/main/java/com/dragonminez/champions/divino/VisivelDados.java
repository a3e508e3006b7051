/*
 * Gathers the small integer values and shape marks a mechanic publishes for display, plus a
 * comparison that tells whether anything changed since the last one sent. Values are clamped to
 * 0..VALOR_MAX, and writes outside slots 0..7 are ignored. The count follows the highest slot
 * written, so lower slots that were never written read as 0. Marks clamp their own fields when
 * built, and the list stops accepting at twelve.
 */
package com.dragonminez.champions.divino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sensores públicos canônicos de qualquer divina, preenchidos pela própria mecânica. */
public final class VisivelDados {

    public static final int MAX_VALORES = 8, MAX_MARCAS = 12, MAX_EXTRAS = 6, VALOR_MAX = 65535;
    /**
     * Shape codes stored in Marca.forma.
     */
    public static final int PONTO = 0, CIRCULO = 1, PARAMETROS = 2, LINHA = 3;

    /** Marca de linha de (x, y, z) a (x2, y2, z2); os extras levam o deslocamento e o sentido. */
    public static Marca linha(int id, double x, double y, double z,
                              double x2, double y2, double z2,
                              float largura, long fimMs, int valor, int valorMax,
                              int bits, boolean sentido) {
        // The extras hold the offset to the second endpoint rather than the endpoint itself, then
        // 1 or 0 for the direction; largura becomes the mark's radius and negative bits become 0.
        return new Marca(LINHA, id, x, y, z, largura, fimMs, valor, valorMax, Math.max(0, bits),
            new float[]{(float) (x2 - x), (float) (y2 - y), (float) (z2 - z), sentido ? 1F : 0F});
    }

    /**
     * Marca pública. O construtor limita os campos às faixas permitidas e zera
     * valores não-finitos. O {@code id} diferencia marcas da mesma forma.
     */
    public record Marca(int forma, int id, double x, double y, double z, float raio, long fimMs,
                        int valor, int valorMax, int bits, float[] extras) {
        public Marca {
            forma = Math.max(0, Math.min(255, forma));
            id = Math.max(0, Math.min(255, id));
            if (!Double.isFinite(x)) x = 0D;
            if (!Double.isFinite(y)) y = 0D;
            if (!Double.isFinite(z)) z = 0D;
            raio = Float.isFinite(raio) ? Math.max(0F, Math.min(256F, raio)) : 0F;
            fimMs = Math.max(0L, fimMs);
            valor = Math.max(0, Math.min(VALOR_MAX, valor));
            valorMax = Math.max(0, Math.min(VALOR_MAX, valorMax));
            // The extras array is copied, so later edits to the caller's array do not reach the
            // mark; entries beyond six are dropped.
            extras = extras == null ? new float[0] : Arrays.copyOf(extras, Math.min(MAX_EXTRAS, extras.length));
            for (int i = 0; i < extras.length; i++) if (!Float.isFinite(extras[i])) extras[i] = 0F;
        }

        /**
         * The record's generated equals would compare the extras arrays by reference, so this
         * compares their contents instead.
         */
        public boolean mesma(Marca o) {
            return o != null && forma == o.forma && id == o.id
                && x == o.x && y == o.y && z == o.z && raio == o.raio
                && fimMs == o.fimMs && valor == o.valor && valorMax == o.valorMax
                && bits == o.bits && Arrays.equals(extras, o.extras);
        }
    }

    private final int[] v = new int[MAX_VALORES];
    private int n;
    private final List<Marca> marcas = new ArrayList<>(2);

    public VisivelDados valor(int i, int x) {
        if (i < 0 || i >= MAX_VALORES) return this;
        v[i] = Math.max(0, Math.min(VALOR_MAX, x));
        // Example: writing only slot 5 makes the count 6, and slots 0 to 4 read as 0.
        n = Math.max(n, i + 1);
        return this;
    }

    /** Embala até 16 bandeiras num único valor. */
    public VisivelDados bandeiras(int i, boolean... bits) {
        int s = 0;
        // Flags past the sixteenth are ignored. Example: true, false, true packs to 5.
        for (int b = 0; b < bits.length && b < 16; b++) if (bits[b]) s |= 1 << b;
        return valor(i, s);
    }

    public VisivelDados marca(Marca m) {
        // Null marks and marks beyond MAX_MARCAS are dropped without notice.
        if (m != null && marcas.size() < MAX_MARCAS) marcas.add(m);
        return this;
    }

    public int tamanho() { return n; }
    public int valor(int i) { return i >= 0 && i < MAX_VALORES ? v[i] : 0; }
    public List<Marca> marcas() { return Collections.unmodifiableList(marcas); }
    public boolean vazio() { return n == 0 && marcas.isEmpty(); }

    public boolean mesmo(VisivelDados o) {
        // Only the first n values are compared, and marks must match in the same order.
        if (o == null || o.n != n || o.marcas.size() != marcas.size()) return false;
        for (int i = 0; i < n; i++) if (o.v[i] != v[i]) return false;
        for (int i = 0; i < marcas.size(); i++) if (!marcas.get(i).mesma(o.marcas.get(i))) return false;
        return true;
    }

    /**
     * Returns a copy of the first n values, so the caller cannot alter the stored ones.
     */
    public int[] valores() { return Arrays.copyOf(v, n); }
}
