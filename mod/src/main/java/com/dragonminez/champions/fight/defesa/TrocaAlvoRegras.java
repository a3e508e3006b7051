/*
 * Pure rules for a single-key target switch. gesto classifies a press by how long it was held.
 * Tecla is the per-key state machine, fed by clique on each press and by tick on each update.
 * escolher filters victim positions by range and view cone, and ordem arranges the survivors into
 * switch order. The only mutable state is in Tecla instances; everything else works on the arrays
 * passed in and returns indexes into them.
 */
package com.dragonminez.champions.fight.defesa;

import java.util.Arrays;

/** Regras puras do toque único de troca de alvo. */
public final class TrocaAlvoRegras {

    /**
     * Width in degrees of a yaw band, so offsets from -2 up to just under 2 fall into band 0.
     */
    public static final double FAIXA_GRAUS = 4.0;
    /**
     * Reason codes stored in Escolha.motivos; OK equals the array default, so accepted victims
     * keep 0.
     */
    public static final int OK = 0;
    public static final int LONGE = 1;
    public static final int FORA_DO_CONE = 2;

    private TrocaAlvoRegras() {}

    /** Resultado de uma pressão depois que a tecla foi solta ou passou a janela de segurar. */
    public enum Gesto { NADA, TROCA, SOLTA }

    public static Gesto gesto(long apertouEm, long agora, boolean aindaSegurando, long janelaMs) {
        // A clock running backwards counts as 0 elapsed. With janelaMs 250: released at 100 gives
        // TROCA, still holding at 100 gives NADA, and held until 300 gives SOLTA.
        long decorrido = Math.max(0L, agora - apertouEm);
        if (aindaSegurando) return decorrido >= janelaMs ? Gesto.SOLTA : Gesto.NADA;
        return decorrido < janelaMs ? Gesto.TROCA : Gesto.SOLTA;
    }

    public static final class Tecla {
        public enum Acao { NADA, TRAVAR, ARMOU, TROCA, SOLTA }

        /**
         * pendente means a press is armed and awaiting a gesture, esperaSoltar ignores input until
         * the key is released, and drenar is a one-shot flag read by drenar().
         */
        private boolean pendente;
        private boolean esperaSoltar;
        private boolean drenar;
        private long apertouMs;

        public Acao clique(long agoraMs, boolean autorizada) {
            if (pendente || esperaSoltar) return Acao.NADA; // autoRepeat enquanto segura não conta outra vez
            // An unauthorized press reports TRAVAR at once and then waits for the release, so it
            // never arms a switch.
            if (!autorizada) {
                esperaSoltar = true;
                return Acao.TRAVAR;
            }
            pendente = true;
            apertouMs = agoraMs;
            return Acao.ARMOU;
        }

        public Acao tick(long agoraMs, boolean segurando, boolean autorizada, long janelaMs) {
            if (esperaSoltar) {
                if (!segurando) {
                    esperaSoltar = false;
                    drenar = true;
                }
                return Acao.NADA;
            }
            if (!pendente) return Acao.NADA;
            // Losing authorization during an armed press cancels it without reporting anything.
            if (!autorizada) { pendente = false; return Acao.NADA; }
            Gesto g = gesto(apertouMs, agoraMs, segurando, janelaMs);
            if (g == Gesto.NADA) return Acao.NADA;
            pendente = false;
            // After a hold the release is still pending, so drenar is raised later in the
            // esperaSoltar branch; a quick release raises it now.
            if (segurando) esperaSoltar = true;
            else drenar = true;
            return g == Gesto.TROCA ? Acao.TROCA : Acao.SOLTA;
        }

        public void cancelar() { pendente = false; }

        /**
         * Reads and clears the flag, so each release is reported once.
         */
        public boolean drenar() {
            boolean v = drenar;
            drenar = false;
            return v;
        }

        public boolean pendente() { return pendente; }
        public boolean esperandoSoltar() { return esperaSoltar; }
    }

    public static boolean noCone(double cos, int gradosDoCone) {
        // NaN or infinite cosines are rejected. The angle is clamped to 0..180, and a small slack
        // admits rounding at the edge; for example, 60 accepts cos ≥ 0.5.
        if (!Double.isFinite(cos)) return false;
        int grados = Math.max(0, Math.min(180, gradosDoCone));
        return cos >= Math.cos(Math.toRadians(grados)) - 1.0e-9;
    }

    /** Candidatos aceitos na ordem de troca e o motivo (OK, LONGE ou FORA_DO_CONE) de cada vítima. */
    public record Escolha(int[] ordem, int[] motivos) {}

    public static double guinada(double dx, double dz) {
        // Horizontal yaw of a direction in degrees: dx 0, dz 1 gives 0, and dx 1, dz 0 gives -90.
        return Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
    }

    public static Escolha escolher(double[] olho, double[] olhar, double[] posAtual, double[][] vitimas,
                                   double alcance, int gradosDoCone) {
        int n = vitimas.length;
        int[] motivos = new int[n];
        double vx = olhar[0], vy = olhar[1], vz = olhar[2];
        double vNorma = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (!(vNorma > 1.0e-9)) { vx = 0; vy = 0; vz = 1; vNorma = 1; } // olho sem ângulo: cone degenera, mas nada quebra
        // Offsets are measured from the yaw toward posAtual, and dAtual is compared with each
        // victim's distance in ordem.
        double dxAtual = posAtual[0] - olho[0];
        double dyAtual = posAtual[1] - olho[1];
        double dzAtual = posAtual[2] - olho[2];
        double gAtual = guinada(dxAtual, dzAtual);
        double dAtual = Math.sqrt(dxAtual * dxAtual + dyAtual * dyAtual + dzAtual * dzAtual);
        double[] offs = new double[n];
        double[] distV = new double[n];
        int[] idxV = new int[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            double dx = vitimas[i][0] - olho[0], dy = vitimas[i][1] - olho[1], dz = vitimas[i][2] - olho[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A victim almost exactly at the eye also counts as LONGE.
            if (d < 1.0e-6 || d > alcance) { motivos[i] = LONGE; continue; }
            double cos = (dx * vx + dy * vy + dz * vz) / (d * vNorma);
            if (!noCone(cos, gradosDoCone)) { motivos[i] = FORA_DO_CONE; continue; }
            idxV[k] = i;
            offs[k] = angulo(gAtual, guinada(dx, dz));
            distV[k] = d;
            k++;
        }
        // ordem sees only the k accepted victims, and mapa turns its positions back into indexes
        // of vitimas.
        int[] ord = ordem(Arrays.copyOf(offs, k), Arrays.copyOf(distV, k), dAtual);
        int[] mapa = new int[k];
        for (int i = 0; i < k; i++) mapa[i] = idxV[ord[i]];
        return new Escolha(mapa, motivos);
    }

    public static double angulo(double atual, double alvo) {
        // Java's % keeps the sign, so both corrections are needed: atual 170 and alvo -170 give
        // -340, which becomes 20.
        double d = (alvo - atual) % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d <= -180.0) d += 360.0;
        return d;
    }

    static int faixa(double offSigned) {
        // Rounds to the nearest band: 1.9 gives 0, 2 gives 1, -2 gives 0 and -2.1 gives -1.
        return (int) Math.floor((offSigned + 0.5 * FAIXA_GRAUS) / FAIXA_GRAUS);
    }

    public static int[] ordem(double[] offsSignedAValvo, double[] distsAValvo, double distAtual) {
        // Only the shorter array's length is used.
        int n = Math.min(offsSignedAValvo.length, distsAValvo.length);
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // Candidates sort by band, then by distance, then by index, so the order is total and
        // repeatable.
        Arrays.sort(idx, (a, b) -> {
            int fa = faixa(offsSignedAValvo[a]);
            int fb = faixa(offsSignedAValvo[b]);
            if (fa != fb) return Integer.compare(fa, fb);
            int c = Double.compare(distsAValvo[a], distsAValvo[b]);
            return c != 0 ? c : Integer.compare(a, b);
        });
        int[] out = new int[n];
        int o = 0;
        // Two passes give a wraparound: first the candidates after the current one, then the rest,
        // in the same sorted order.
        for (Integer i : idx) {
            if (depois(offsSignedAValvo[i], distsAValvo[i], distAtual)) out[o++] = i;
        }
        for (Integer i : idx) {
            if (!depois(offsSignedAValvo[i], distsAValvo[i], distAtual)) out[o++] = i;
        }
        return out;
    }

    private static boolean depois(double off, double dist, double distAtual) {
        int f = faixa(off);
        // In band 0 a candidate at equal distance counts as after, so with dAtual 5 a victim at 5
        // comes before one at 4.
        return f > 0 || (f == 0 && dist >= distAtual);
    }
}
