package com.dragonminez.champions.divino.visual.patamar2.logica;

import java.util.Arrays;

/**
 * Poses em duas camadas: BASE para as pernas e TOPO por cima, mais a fila dos
 * golpes soltos.
 */
public final class DuploPose {

    /**
     * Facing modes read by olhar().
     */
    public static final int LADO = 0, CERCO = 1, GUARDA = 2;
    /**
     * States index the BASE and TOPO rows; ESTADOS is their count.
     */
    public static final int PARADO = 0, NO_AR = 1, BLOQUEIO = 2, ANDANDO = 3, CORRENDO = 4, ESTADOS = 5;
    /** Atraso padrão de um golpe na fila. */
    public static final int ECO_MS = 400;
    public static final int FUNDE_MS = 120;
    public static final float ANDA = 1.1f;
    public static final float CORRE = 4.9f;
    public static final float FOLGA = 0.6f;
    public static final int MAX_CORPOS = 24;
    public static final int MAX_POSES = 8;
    public static final int DIST = 96;
    public static final int DIST_LUZ = 40;

    private DuploPose() {
    }

    private static final String LD = "combat.ld_namekian_";
    /**
     * One row per state, in constant order. PARADO has no leg clip.
     */
    private static final String[][] BASE = {
            new String[0],
            {"base.fly_idle"}, {"base.idle"}, {"base.walk"},
            {"base.run", "base.walk"}
    };
    private static final String[][] TOPO = {
            {LD + "guarda", "base.idle"},
            {LD + "guarda_ar", "base.fly_idle", "base.idle"},
            {LD + "def_bloqueio", "base.block", "base.idle"},
            {LD + "porte_andar"},
            {LD + "porte_correr"}
    };

    public static String[] base(int estado) {
        // An out-of-range state is clamped to 0..4, so no index error is possible.
        return BASE[Math.max(0, Math.min(4, estado))];
    }

    public static String[] topo(int estado) {
        return TOPO[Math.max(0, Math.min(4, estado))];
    }

    /**
     * Estado do corpo pela velocidade, com folga no limite do estado anterior
     * para não oscilar entre andar e correr.
     */
    public static int estado(int modoAnterior, int olhar, boolean noAr, float vel) {
        // A non-finite speed counts as standing still, and being in the air overrides speed.
        float v = Float.isFinite(vel) ? vel : 0f;
        if (noAr) return NO_AR;
        // Hysteresis: once running, the body keeps running down to 4.3 instead of 4.9, and a
        // moving body keeps walking down to 0.5 (1.1 - 0.6). At 4.5, a running body stays running
        // and a walking one stays walking.
        float corre = modoAnterior == CORRENDO ? 4.3f : CORRE;
        if (v > corre) return CORRENDO;
        float anda = (modoAnterior == ANDANDO || modoAnterior == CORRENDO) ? ANDA - FOLGA : ANDA;
        if (v > anda) return ANDANDO;
        return olhar == BLOQUEIO ? BLOQUEIO : PARADO;
    }

    private static final String[] NAO_GOLPE = {"guarda", "porte", "_def_", "desejo", "_dash_", "_fin_", "_sd_", "rodeio",
            "recuo", "_zan_", "_per_", "_ulp_", "carga", "_cine_", "_grab_", "_flow_"};

    /**
     * É golpe? Só clipes de combate com prefixo de golpe; o coro sempre conta, e os
     * que contêm algum trecho de NAO_GOLPE não.
     */
    public static boolean golpe(String clipe) {
        if (clipe == null) return false;
        if (!(clipe.startsWith("combat.golpe_") || clipe.startsWith("combat.ld_") || clipe.startsWith("combat.ld2_"))) return false;
        // The coro check must come before NAO_GOLPE, since every coro clip contains "_fin_".
        if (coro(clipe)) return true;
        for (String junta : NAO_GOLPE) {
            if (clipe.contains(junta)) return false;
        }
        return true;
    }

    /**
     * Ataque final ({@code _fin_} ... {@code _atk}) de um clipe {@code combat.ld}.
     */
    public static boolean coro(String clipe) {
        return clipe != null && clipe.startsWith("combat.ld") && clipe.contains("_fin_") && clipe.endsWith("_atk");
    }

    /**
     * Atraso do clipe na fila: o coro sai na hora, o resto espera {@link #ECO_MS}.
     */
    public static int atraso(String clipe) {
        return coro(clipe) ? 0 : ECO_MS;
    }

    /**
     * Fila circular de golpes soltos: o pronto mais recente vence e os outros
     * prontos são descartados.
     */
    public static final class Fila {

        /**
         * Six slots. A seventh release overwrites the oldest slot whether or not it has played.
         */
        private static final int N = 6;
        private final String[] clipe = new String[N];
        private final float[] velocidade = new float[N];
        private final long[] em = new long[N];
        private int proximo;

        public void limpar() {
            // em and velocidade are left as they are; a null clip marks a free slot and soltou()
            // rewrites both.
            Arrays.fill(clipe, null);
            proximo = 0;
        }

        public void soltou(String c, float vel, long agora, int atraso) {
            if (!golpe(c)) return;
            clipe[proximo] = c;
            // Speed is clamped to 0.1..4, and a non-finite speed becomes 1.
            velocidade[proximo] = Float.isFinite(vel) ? Math.max(0.1f, Math.min(4f, vel)) : 1f;
            // A negative delay counts as zero, so the clip is due immediately.
            em[proximo] = agora + Math.max(0, atraso);
            proximo = (proximo + 1) % N;
        }

        /** Índice do golpe pronto mais recente, apagando os outros prontos. */
        public int agora(long t) {
            int melhor = -1;
            for (int i = 0; i < N; i++) {
                if (clipe[i] == null || em[i] > t) continue;
                // On equal due times the higher slot wins, not necessarily the later release.
                if (melhor < 0 || em[i] >= em[melhor]) melhor = i;
            }
            // Every other clip that is due is dropped; clips not yet due are kept. Returns -1 when
            // none is due.
            for (int i = 0; i < N; i++) if (i != melhor && clipe[i] != null && em[i] <= t) clipe[i] = null;
            return melhor;
        }

        public long em(int i) {
            return i < 0 ? 0L : em[i];
        }

        public String clipe(int i) {
            return i < 0 ? null : clipe[i];
        }

        public float tique(int i, long t) {
            // One tick every 50 ms scaled by speed, e.g. 500 ms at speed 2 gives 20. This is never
            // negative.
            return i < 0 ? 0f : Math.max(0f, (t - em[i]) / 50f * velocidade[i]);
        }

        public void acabou(int i) {
            if (i >= 0) clipe[i] = null;
        }
    }

    /** Azimute em graus da direção (dx, dz); o atual se ela for quase nula. */
    public static float rumo(double dx, double dz, float atual) {
        if (dx * dx + dz * dz < 1.0e-6) return atual;
        // atan2(-dx, dz): +z gives 0 degrees and +x gives -90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Rumo do corpo a cada tique. {@link #GUARDA} encara o alvo; {@link #CERCO}
     * segue a velocidade quando o corpo se move; o resto mantém o atual.
     */
    public static float olhar(int olhar, float atual, boolean corpoConde, double vx, double vz, double alvoX,
                              double alvoZ) {
        if (olhar == GUARDA) {
            // A target within 0.2 (0.04 squared) keeps the current heading.
            return alvoX * alvoX + alvoZ * alvoZ < 0.04 ? atual : rumo(alvoX, alvoZ, atual);
        }
        if (olhar != CERCO || !corpoConde) return atual;
        return rumo(vx, vz, atual);
    }

    /** Vira o corpo em direção ao rumo, pelo menor ângulo. */
    public static float girar(float atual, float alvo, float passo) {
        // Java's % keeps the sign, so the difference is folded into -180..180. From 350 to 10:
        // -340 becomes 20.
        float dif = (alvo - atual) % 360f;
        if (dif > 180f) dif -= 360f;
        if (dif < -180f) dif += 360f;
        // passo limitado a [0, 1]
        float fator = 1f - (float) Math.exp(-Math.max(0f, Math.min(1f, passo)) * 11f);
        return atual + dif * fator;
    }

    /**
     * Os dois valores da silhueta na fase da troca, vestindo ou não.
     */
    public static void silhueta(boolean vestiu, float fase, float[] out) {
        // When dressing, k reaches 1 at phase 0.52 and out[0] falls from 1.25 to 0 along a
        // smoothstep. Otherwise k starts at phase 0.34 and out[0] rises from 0 to 1.35, easing
        // out.
        float k = sat(vestiu ? fase / 0.52f : (fase - 0.34f) / 0.66f);
        out[0] = vestiu ? 1.25f * (1f - k * k * (3f - 2f * k)) : 1.35f * (1f - (1f - k) * (1f - k));
        out[1] = 0.62f * (vestiu
                ? TrocaTempo.suave(0f, 0.12f, k) * (1f - TrocaTempo.suave(0.82f, 1f, k))
                : TrocaTempo.suave(0f, 0.1f, k) * (1f - TrocaTempo.suave(0.35f, 1f, k)));
    }

    private static float sat(float v) {
        // NaN and infinities map to 0.
        return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 0f;
    }
}
