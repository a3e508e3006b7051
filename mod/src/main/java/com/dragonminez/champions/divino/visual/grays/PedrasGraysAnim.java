package com.dragonminez.champions.divino.visual.grays;

/** Estado das pedras por jogador: luz amortecida, deslize eased das 12 posições, plantio e olhar. */
public final class PedrasGraysAnim {

    public static final int SOBE_MS = 720;
    public static final int CAI_MS = 430;
    public static final int PLANTA_MS = 320;
    public static final int OLHAR_MS = 110;

    /**
     * One slot per bit 0–11 of the mask.
     */
    private final long[] desde = new long[12];
    private final float[] de = new float[12];
    private int ligadas;
    private boolean visto;

    private float plantado = 1f;
    private float olhar;
    private long ultimo;
    public long ultimoUso;

    /** Rotação lenta do anel (rad) e abertura das fissuras (0 fechada … 1 aberta). */
    public double giro;
    private float abertura;

    /** Sem giro e com as fissuras apagadas. */
    public void atualizar(int mascara, boolean plantar, boolean olhar, long agora) {
        // aberturaMs is only read when vontade is true, so 420 has no effect here.
        atualizar(mascara, plantar, olhar, agora, 0f, false, 420);
    }

    /** Assinatura completa: a velocidade gira o anel e a vontade acende as fissuras. */
    public void atualizar(int mascara, boolean plantar, boolean olhar, long agora, float giroVel,
                          boolean vontade, int aberturaMs) {
        // dt is 0 on the first call and capped at 250 ms after pauses.
        long dt = visto ? Math.max(0, Math.min(250, agora - ultimo)) : 0;
        // 6283.185… is 1000 × 2π. Wrapping at a multiple of 2π keeps giro bounded without a jump
        // in the angle.
        giro = (giro + giroVel * dt / 1000.0) % 6283.185307179586;
        if (!visto) {
            abertura = vontade ? 1f : 0f; // primeira vista já no estado atual, sem animar a entrada
            luzFissuras = vontade ? 1f : 0f;
        } else if (vontade) {
            luzFissuras = Math.min(1f, luzFissuras + dt / 120f); // acende rápido
            abertura = Math.min(1f, abertura + dt / (float) Math.max(60, aberturaMs));
        } else {
            luzFissuras = Math.max(0f, luzFissuras - dt / 220f); // apaga mais devagar do que acende
            // While the light is fading, the opening holds its value; it only drops to 0 once the
            // light reaches 0.
            if (luzFissuras <= 0f) abertura = 0f;                // SÓ apagada volta a fechar
        }
        // Must run last: the dt above reads the old ultimo and visto, and atualizar0 overwrites
        // them.
        atualizar0(mascara, plantar, olhar, agora);
    }

    public float abertura() {
        return abertura;
    }

    /** Intensidade presente da linha: vem DA VONTADE direta, sem o decaimento da abertura. */
    private float luzFissuras;

    public float luzFissuras() {
        return luzFissuras;
    }

    private void atualizar0(int mascara, boolean plantar, boolean olhar, long agora) {
        if (!visto) {
            visto = true;
            ligadas = mascara;
            for (int i = 0; i < desde.length; i++) {
                // Back-dating by 60 s makes the first view count as already settled, so animando
                // is false.
                desde[i] = agora - 60_000L;
                de[i] = (mascara >> i & 1) != 0 ? 1f : 0f;
            }
            plantado = plantar ? 1f : 0f;
            this.olhar = olhar ? 1f : 0f;
        } else {
            if (mascara != ligadas) {
                int mudou = mascara ^ ligadas;
                for (int i = 0; i < desde.length; i++) {
                    if ((mudou >> i & 1) != 0) {
                        // nivel still reads the old ligadas here, so the new slide starts from
                        // where the stone actually was. ligadas must change only after this loop.
                        de[i] = nivel(i, agora); // parte da posição que estava
                        desde[i] = agora;
                    }
                }
                ligadas = mascara;
            }
            long dt = Math.max(0, Math.min(250, agora - ultimo));
            plantado = ir(plantado, plantar ? 1f : 0f, dt / (float) PLANTA_MS);
            this.olhar = ir(this.olhar, olhar ? 1f : 0f, dt / (float) OLHAR_MS);
        }
        ultimo = agora;
        ultimoUso = agora;
    }

    private static float ir(float de, float para, float dt) {
        return para > de ? Math.min(para, de + dt) : Math.max(para, de - dt);
    }

    private boolean ligada(int i) {
        return (ligadas >> i & 1) != 0;
    }

    /** Altura/raio cheio: easeOutBack ao acender, contração quadrática ao apagar. */
    public float nivel(int i, long agora) {
        if (i < 0 || i >= desde.length) return 0f;
        float de = this.de[i];
        if (ligada(i)) {
            float t = Math.max(0f, Math.min(1f, (agora - desde[i]) / (float) SOBE_MS));
            float c1 = 1.25f;
            float c3 = c1 + 1f;
            // easeOutBack gives 0 at t = 0 and 1 at t = 1, overshooting above 1 in between.
            float eased = 1f + c3 * (t - 1f) * (t - 1f) * (t - 1f) + c1 * (t - 1f) * (t - 1f);
            return de + (1f - de) * eased;
        }
        float t = Math.max(0f, Math.min(1f, (agora - desde[i]) / (float) CAI_MS));
        return Math.max(0f, de * (1f - t * t));
    }

    /** Envelope de vida da pedra: sobe logo, sustenta ao cair e some no fim da queda. */
    public float presenca(int i, long agora) {
        if (i < 0 || i >= desde.length) return 0f;
        long idade = agora - desde[i];
        if (ligada(i)) {
            float a = Math.max(0f, Math.min(1f, idade / 360f));
            // A stone that was already partly up (de > 0.05) stays fully present; otherwise it
            // fades in from 0.3 over 360 ms.
            return Math.max(de[i] > 0.05f ? 1f : 0f, 0.3f + 0.7f * (1f - (1f - a) * (1f - a)));
        }
        float a = Math.max(0f, Math.min(1f, idade / (float) CAI_MS));
        // Only a fall that started from nothing reaches exactly 0 at the end.
        if (de[i] <= 0.01f && a >= 1f) return 0f;
        // Presence holds at 1 for 72% of the fall (about 310 ms of 430) and then drops linearly to
        // 0.
        return a < 0.72f ? 1f : Math.max(0f, 1f - (a - 0.72f) / 0.28f);
    }

    public float plantado() {
        return plantado;
    }

    public float olhar() {
        return olhar;
    }

    public boolean animando(long agora) {
        for (int i = 0; i < desde.length; i++) {
            // True while any stone changed within the last 720 ms.
            if (agora - desde[i] < Math.max(SOBE_MS, CAI_MS)) return true;
        }
        return false;
    }
}
