package com.dragonminez.champions.divino.visual.frostdemon;

import com.dragonminez.champions.divino.visual.logica.Cor;

/**
 * Estado animado da coroa por jogador: cada espira guarda o nível de partida
 * e desde quando anima. Sobe com overshoot, desce com ease-in.
 */
public final class CoroaFreezaAnim {
    /**
     * Durations in ms of one spire's rise and fall; nivel() holds its end value once these elapse.
     */
    public static final int SOBE_MS = 320, DESCE_MS = 220;

    /** Multiplicador de intensidade por zona de Forma. */
    public static final float[] BRILHO = {0.75f, 0.90f, 1.00f};

    private final long[] desdeMs = new long[4];
    private final float[] nivelDe = new float[4];
    private int marcha = -1;

    private boolean visto;
    private float r, g, b, brilho, critico, decreto;
    private long ultimo;
    /** Último instante em que a animação foi usada; a poda remove as antigas. */
    public long ultimoUso;

    public void atualizar(CoroaFreeza freeza, int ativos, int zona, boolean decretoAtivo, boolean criticoAtivo,
                          long agora, CoroaFreeza.Quadro out) {
        // Zone is clamped into zonas, so zonas must hold at least one entry; BRILHO is clamped on
        // its own, so zones past index 2 reuse 1.00.
        int i = Math.max(0, Math.min(freeza.zonas.length - 1, zona));
        int alvoCor = freeza.zonas[i];
        float alvoBrilho = BRILHO[Math.min(BRILHO.length - 1, i)];
        // The critical glow only shows from zone index 2 up.
        float alvoCritico = criticoAtivo && i >= 2 ? 1f : 0f;
        float alvoDecreto = decretoAtivo ? 1f : 0f;
        // At most four spires; negative counts light none.
        int cordas = Math.max(0, Math.min(4, ativos));

        if (!visto) {
            // Primeira vez: começa já no estado final, sem animar a subida.
            visto = true;
            marcha = cordas;
            for (int k = 0; k < desdeMs.length; k++) {
                // Backdating the start by 60 s puts p at 1 in nivel(), so lit spires read 1 and
                // unlit ones 0 right away.
                desdeMs[k] = agora - 60_000L;
                nivelDe[k] = k < cordas ? 1f : 0f;
            }
            r = Cor.r(alvoCor) / 255f;
            g = Cor.g(alvoCor) / 255f;
            b = Cor.b(alvoCor) / 255f;
            brilho = alvoBrilho;
            critico = alvoCritico;
            decreto = alvoDecreto;
        } else {
            if (cordas != marcha) {
                for (int k = 0; k < desdeMs.length; k++) {
                    // Only spires whose lit state changed restart; the others keep their running
                    // animation.
                    boolean acesa = k < cordas, acesaAntes = k < marcha;
                    if (acesa != acesaAntes) {
                        // Ponto de partida = nível atual exato: reverter o sentido
                        // no meio cola sem pulo.
                        nivelDe[k] = nivel(k, agora);
                        desdeMs[k] = agora;
                    }
                }
                marcha = cordas;
            }
            // Aproximação exponencial das cores e do brilho, com dt limitado a 250 ms.
            float dt = Math.max(0L, Math.min(250L, agora - ultimo)) / 1000f;
            // Time constant 0.25 s: a 16 ms frame moves about 6% of the way, a capped 250 ms step
            // about 63%.
            float em = (float) (1.0 - Math.exp(-dt / 0.25));
            r += (Cor.r(alvoCor) / 255f - r) * em;
            g += (Cor.g(alvoCor) / 255f - g) * em;
            b += (Cor.b(alvoCor) / 255f - b) * em;
            brilho += (alvoBrilho - brilho) * em;
            // Linear, 0 to 1 in 0.15 s.
            critico = alvo(critico, alvoCritico, dt / 0.15f);
            // Decree rises fully in 0.12 s and fades in 0.25 s.
            decreto = alvo(decreto, alvoDecreto, dt / (alvoDecreto > decreto ? 0.12f : 0.25f));
        }
        ultimo = agora;
        ultimoUso = agora;

        for (int k = 0; k < 4; k++) out.espira[k] = nivel(k, agora);
        out.corZona = Cor.de01(r, g, b);
        out.brilho = brilho;
        out.critico = critico;
        out.decreto = decreto;
        // Relógio em módulo curto para manter a precisão.
        out.t = (agora % 600_000L) / 1000.0;
    }

    /** Avança {@code atual} rumo ao alvo em no máximo {@code passo}. */
    private static float alvo(float atual, float alvo, float passo) {
        return alvo > atual ? Math.min(alvo, atual + passo) : Math.max(alvo, atual - passo);
    }

    /** Nível animado da espira neste instante. */
    public float nivel(int espira, long agora) {
        if (espira < 0 || espira >= desdeMs.length) return 0f;
        float de = nivelDe[espira];
        if (espira < marcha) {
            float p = clamp01((agora - desdeMs[espira]) / (float) SOBE_MS);
            float s = 1.4f;  // back-out com um toque de overshoot
            float m = p - 1f;
            // Equals 0 at p = 0 and 1 at p = 1, with a peak above 1 in between: at p = 0.75, eased
            // is about 1.05.
            float eased = 1f + (s + 1f) * m * m * m + s * m * m;
            return de + (1f - de) * eased;
        } else {
            float p = clamp01((agora - desdeMs[espira]) / (float) DESCE_MS);
            // Ease-in from the starting level down to 0; at half time the level is still 75% of
            // it.
            return Math.max(0f, de * (1f - p * p));
        }
    }

    private static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
}
