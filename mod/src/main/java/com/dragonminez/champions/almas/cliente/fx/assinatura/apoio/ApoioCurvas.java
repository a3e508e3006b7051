package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

/** Envelopes e sorteadores usados pela família apoio. */
final class ApoioCurvas {

    /** Instantes do disparo e do golpe no tempo da cena. */
    static final float U_DISPARO = 7f;
    /**
     * The disparo-to-golpe window is 7 to 9; ponta and gota end at U_GOLPE.
     */
    static final float U_GOLPE = 9f;

    private ApoioCurvas() {}

    static float limita(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    static float rampa(float u, float de, float ate) {
        // When ate <= de this is a hard step at ate. Otherwise it is linear and clamped, e.g.
        // rampa(8, 7, 9) = 0.5.
        return ate <= de ? (u >= ate ? 1f : 0f) : limita((u - de) / (ate - de));
    }

    static float apaga(float u, float de, float ate) {
        return 1f - rampa(u, de, ate);
    }

    /** Suavização cúbica (smoothstep). */
    static float suave(float k) {
        k = limita(k);
        return k * k * (3f - 2f * k);
    }

    /** Abre rápido e desacelera no fim. */
    static float saida(float k) {
        k = limita(k);
        return 1f - (1f - k) * (1f - k);
    }

    static float sino(float u, float de, float ate) {
        // A half sine that is 0 outside (de, ate) and peaks midway, e.g. sino(12, 8, 16) = 1.
        return u <= de || u >= ate ? 0f
                : (float) Math.sin(Math.PI * (u - de) / (ate - de));
    }

    /** Cresce do disparo até o golpe. */
    static float ponta(float u) {
        return rampa(u, U_DISPARO, U_GOLPE);
    }

    /**
     * Grows from fino to cheio between 7 and 9, then is scaled down to 0 from afinaDe to some.
     */
    static float tamanhoFeixe(float u, float fino, float cheio, float afinaDe, float some) {
        float k = ponta(u);
        return (fino + (cheio - fino) * k) * apaga(u, afinaDe, some);
    }

    static float gota(float u, float solta) {
        // The progress reaches 1 exactly at U_GOLPE, whatever the release time.
        float k = rampa(u, solta, U_GOLPE);
        return k * k * (3f - 2f * k);
    }

    /** Valor pseudoaleatório estável em [0, 1] para o índice e o canal. */
    static float sorteio(int i, int canal) {
        // The same i and canal always give the same value, so the effects do not flicker between
        // frames. The low 16 bits over 65535 keep the result in [0, 1].
        int h = i * 0x466F45D ^ canal * 0x127409F;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535f;
    }
}
