/*
 * Plans chunk preloading around a point. chave packs chunk x and z into one long, and disco lists
 * the keys inside a circle, ordered from the centre outwards. A Plano walks that list: passo hands
 * at most a quota of new chunks per call to a Tiquete callback and, once RENOVA_MS has passed,
 * re-sends every chunk already handed out. raio clamps a radius, and vale tells whether a time
 * lies between prevMs before T0 and sustentaMs after the later of T0 and the end.
 */
package com.dragonminez.champions.natal.show.comum;

import java.util.Arrays;

public final class NsPreCarga {

    public static final long RENOVA_MS = 10_000L;

    private NsPreCarga() {}

    public static long chave(int cx, int cz) {
        // The low 32 bits hold cx and the high 32 bits hold cz; masking stops a negative cx from
        // sign-extending over cz. x and z undo this by truncation and by an unsigned shift.
        return (cx & 0xFFFFFFFFL) | ((cz & 0xFFFFFFFFL) << 32);
    }

    public static int x(long chave) { return (int) chave; }

    public static int z(long chave) { return (int) (chave >>> 32); }

    /**
     * Uses the requested radius if it is positive, else metade + 1, then clamps it to [2, max(2,
     * limite)]; raioPedido 0, metade 5 and limite 4 give 4.
     */
    public static int raio(int raioPedido, int metade, int limite) {
        int alvo = raioPedido > 0 ? raioPedido : (metade + 1);
        return Math.max(2, Math.min(Math.max(2, limite), alvo));
    }

    public static long[] disco(int cx, int cz, int raio) {
        // Adding raio to the squared radius keeps cells near the edge: with raio 2, rQ is 6, so
        // (2,1) at d2 5 is in and (2,2) at 8 is out.
        int rQ = raio * raio + raio;
        // Sized for the full square; only the first n slots are filled and copied out.
        long[] chaves = new long[(2 * raio + 1) * (2 * raio + 1)];
        int[] d2De = new int[chaves.length];
        int n = 0;
        for (int dx = -raio; dx <= raio; dx++) {
            for (int dz = -raio; dz <= raio; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > rQ) continue;
                chaves[n]  = chave(cx + dx, cz + dz);
                d2De[n]    = d2;
                n++;
            }
        }

        // Ordena do centro para fora; empates pela chave
        Integer[] ordem = new Integer[n];
        for (int i = 0; i < n; i++) ordem[i] = i;
        Arrays.sort(ordem, (a, b) -> d2De[a] != d2De[b]
                ? Integer.compare(d2De[a], d2De[b])
                : Long.compare(chaves[a], chaves[b]));

        long[] saida = new long[n];
        for (int i = 0; i < n; i++) saida[i] = chaves[ordem[i]];
        return saida;
    }

    public static boolean vale(long agoraMs, long t0Ms, long fimMs, long prevMs, long sustentaMs) {
        return agoraMs >= t0Ms - prevMs
                && agoraMs <= Math.max(t0Ms, fimMs) + sustentaMs;
    }

    public static final class Plano {
        public final String chave;
        public final long[] chunks;

        /**
         * Count of chunks already handed out, which is also the index of the next chunk to send.
         */
        public int feitos;

        /**
         * Time of the last full re-send; it stays 0 until a chunk is first sent.
         */
        public long renovadoMs;

        public Plano(String chave, long[] chunks) {
            this.chave = chave;
            this.chunks  = chunks;
        }

        public boolean completo() { return feitos >= chunks.length; }
    }

    @FunctionalInterface
    public interface Tiquete {
        void por(int cx, int cz);
    }

    public static int passo(Plano plano, long agoraMs, int cotaPorPasso, Tiquete tiquete) {
        if (plano == null || tiquete == null) return 0;

        // Once chunks have gone out and RENOVA_MS has passed since the last renewal, all of them
        // are sent again before any new ones.
        if (plano.feitos > 0 && (agoraMs - plano.renovadoMs) >= RENOVA_MS) {
            for (int i = 0; i < plano.feitos; i++) {
                tiquete.por(x(plano.chunks[i]), z(plano.chunks[i]));
            }
            plano.renovadoMs = agoraMs;
        }

        int enviados = 0;
        while (enviados < cotaPorPasso && plano.feitos < plano.chunks.length) {
            long c = plano.chunks[plano.feitos++];
            tiquete.por(x(c), z(c));
            enviados++;
        }
        // Starts the renewal clock on the first call that sends anything.
        if (enviados > 0 && plano.renovadoMs == 0) plano.renovadoMs = agoraMs;
        return enviados;
    }
}
