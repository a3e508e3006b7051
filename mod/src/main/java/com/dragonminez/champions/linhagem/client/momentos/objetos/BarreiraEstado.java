package com.dragonminez.champions.linhagem.client.momentos.objetos;

/**
 * O estado visual de uma barreira: guarda ate {@link #IMPACTOS} impactos (cada um uma onda que se
 * espalha e some), a racha acumulada e o clarao da "perfeita".
 *
 * <p>O brilho de um ponto da barreira e <b>pura funcao</b> ({@link #brilho}); o desenho fica com quem
 * usa estes dados.</p>
 */
public final class BarreiraEstado {

    /** Quantos impactos ficam guardados. */
    public static final int IMPACTOS = 4;

    /** Cada impacto: {dx, dy, dz, t0}: direcao unitaria + relogio do impacto. */
    final float[][] imps = new float[IMPACTOS][];
    /**
     * Eased toward rachAlvo in atualizar.
     */
    float rach;       // acumulado seguindo rachAlvo
    float rachAlvo;
    float tPerf = -1f; // relogio da "perfeita"
    /**
     * -1 means no earlier value, so the first call never counts as a hit.
     */
    float hpAntes = -1f; // a vida anterior (detectar o hit)
    float tUlt = Float.NaN; // relogio da ultima atualizacao
    int n;

    /** Onde esta a barreira no mundo. */
    public double x, y, z;
    /** Raio da barreira. */
    public float raio = 3f;
    /** Relogio da ultima vez em que foi vista. */
    public float visto = -1e9f;

    public BarreiraEstado() {
        // Empty slots start at t0 -999, so brilho always skips them.
        for (int i = 0; i < IMPACTOS; i++) imps[i] = new float[]{0, 1, 0, -999f};
    }

    /**
     * Nova vida da barreira: se caiu, registra um impacto na direcao (ax, ay, az); abaixo de 30% a
     * barreira comeca a rachar. Devolve se a vida caiu.
     */
    public boolean hp(float hp, float max, float t, float ax, float ay, float az) {
        // The 1e-3 tolerance keeps float noise from counting as a hit.
        boolean caiu = hpAntes >= 0 && hp < hpAntes - 1e-3f;
        hpAntes = hp;
        if (caiu) impacto(t, ax, ay, az);
        // Below 30% the target is raised to at least 0.55 and never lowered.
        if (max > 0 && hp / max < 0.30f) rachAlvo = Math.max(rachAlvo, 0.55f);
        return caiu;
    }

    /** Registra um impacto (direcao levemente desviada por um hash do contador). */
    public void impacto(float t, float ax, float ay, float az) {
        float ang = Contas.hash(n, 3) - 0.5f;
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        float dx = ax * c + az * s, dz = -ax * s + az * c;
        float dy = ay + (Contas.hash(n, 5) - 0.4f) * 0.6f;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Falls back to straight up when the direction has no length.
        if (l < 1e-5f) { dx = 0; dy = 1; dz = 0; l = 1; }
        // Shifts the older impacts one slot; the oldest is dropped.
        System.arraycopy(imps, 0, imps, 1, IMPACTOS - 1);
        imps[0] = new float[]{dx / l, dy / l, dz / l, t};
        n++;
        // Only deepens a crack already started, by 0.15 per impact, capped at 1.
        if (rachAlvo > 0) rachAlvo = Math.min(1f, rachAlvo + 0.15f); // cada impacto aprofunda a racha ja aberta
    }

    public void perfeita(float t) { tPerf = t; }

    /** A racha alvo so sobe. */
    public void rachar(float forca) { rachAlvo = Math.max(rachAlvo, forca); }

    /** Aproxima a racha do alvo conforme o tempo passado desde a ultima atualizacao. */
    public void atualizar(float t) {
        // The first call moves nothing, and time going backwards counts as zero.
        float dt = Float.isNaN(tUlt) ? 0 : Math.max(0, t - tUlt);
        tUlt = t;
        // Each tick keeps 0.75^3, about 42% of the gap; one tick closes about 58%.
        rach += (rachAlvo - rach) * (1f - (float) Math.pow(0.75, dt * 3f));
    }

    public float rach() { return rach; }

    /** Limiar fixo da celula em [0, 1), deterministico por celula. */
    public static float limiar(int celula) {
        // Fractional part of a large sine, always in [0, 1).
        double v = Math.sin(celula * 12.9898) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /** A celula esta rachada quando o limiar dela fica abaixo de 85% da racha. */
    public static boolean rachada(int celula, float rach) {
        // Even at rach 1 only cells below 0.85 crack.
        return limiar(celula) < rach * 0.85f;
    }

    /**
     * Brilho de um ponto {@code c} (direcao unitaria) da celula: soma das ondas dos impactos, o clarao
     * da "perfeita" e o pisca das celulas rachadas. Sem rng: so hash por celula.
     */
    public float brilho(float[] c, int celula, float t) {
        float b = 0f;
        for (float[] im : imps) {
            float tau = t - im[3];
            // Each wave lives 14 ticks; impacts timed after t are skipped.
            if (tau < 0 || tau >= 14f) continue;
            // Clamped so acos never gets a value outside [-1, 1].
            double dot = Math.max(-1, Math.min(1, c[0] * im[0] + c[1] * im[1] + c[2] * im[2]));
            float ang = (float) Math.acos(dot);
            // The front travels 1.9 radians in 9 ticks.
            float rho = tau / 9f * 1.9f; // raio da frente da onda
            float q = (ang - rho) / 0.2f;
            b += (float) Math.exp(-q * q) * (1f - tau / 14f)        // a onda (espalha e some)
                    + (1f - smoothstep(0f, 0.34f, ang)) * Math.max(0, 1f - tau / 5f) * 1.6f; // brilho no ponto do impacto
        }
        // Flash of 1.3 fading out over 9 ticks.
        if (tPerf >= 0 && t - tPerf >= 0 && t - tPerf < 9f) b += (1f - (t - tPerf) / 9f) * 1.3f; // clarao da perfeita
        if (rachada(celula, rach)) {
            // pisca por celula, trocando a cada 2 ticks (hash derivado, sem rng)
            double v = Math.sin(Math.floor(t * 0.5) * 7.13 + celula) * 917.3;
            if (v - Math.floor(v) >= 0.5) b += 0.55f;
        }
        return b;
    }

    static float smoothstep(float a, float b, float x) {
        float u = Contas.clamp((x - a) / (b - a), 0, 1);
        return u * u * (3f - 2f * u);
    }

    /**
     * Opacidade do miolo: mais forte de lado (fresnel) e com o brilho; metade nas celulas rachadas.
     */
    public static float miolo(float brilho, float ndotv, boolean rachada) {
        // Edge-on (ndotv 0) gives f 1; facing the view gives 0.
        float f = (float) Math.pow(1f - Math.abs(ndotv), 2.2);
        // Brightness counts at most 2. Example: brilho 1, f 0 gives 0.585, halved on a cracked
        // cell.
        return (0.035f + 0.5f * f + 0.55f * Math.min(brilho, 2f)) * (rachada ? 0.5f : 1f);
    }
}
