package com.dragonminez.champions.natal.contador.comum;

/**
 * Constantes e calculo das colunas da aurora, em comum entre os lados. O topo e a base da
 * cortina sao montados em 65 colunas.
 */
public final class CtAurora {

    private CtAurora() {
    }

    /** Quantas linguas (colunas) a aurora tem. */
    public static final int COLS = 65;

    /** Floats por lingua na tabela: x, yTop, yBot, bord, V. */
    public static final int POR_COLUNA = 5;

    /** Tamanho da tabela de props em floats. */
    public static final int TAMANHO = COLS * POR_COLUNA;

    public static final float V_MEIO = 0.55f;

    /** Largura, em unidades de escala, que uma volta da textura cobre. */
    public static final float H_POR_TEXTURA = 4.5f;

    /** Tamanho da textura do fogo, em pixels. */
    public static final int TEX_L = 3072;
    public static final int TEX_A = 768;

    /**
     * Smoothstep: 0 at or below e0, 1 at or above e1, with zero slope at both ends.
     */
    static float ss(final float e0, final float e1, float x) {
        x = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return x * x * (3f - 2f * x);
    }

    static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Topo plano no miolo que desce perto da parede esquerda. */
    public static float topo(final float xm, final float a, final float H, final float part) {
        float t = H;
        // Inside the band of width part next to the left wall, the top drops one for one. Example:
        // H=1, a=1, part=0.3, xm=-1 gives t=0.7, then 0.64 after the 6% drop.
        if (xm < -a + part) t = H - (part - (xm + a));
        return t - H * 0.06f;
    }

    /** Base plana no miolo que sobe perto da parede direita. */
    public static float base(final float xm, final float a, final float H, final float part) {
        float b = -H;
        // Mirror of topo: the base rises by up to part next to the right wall, then is lifted 6%
        // of H.
        if (xm > a - part) b = -H + (part - (a - xm));
        return b + H * 0.06f;
    }

    /** Peso por lingua: 0 nas bordas, 1 no miolo. */
    public static float lado(final float xm) {
        // 1 for |xm| up to about 0.658 (0.94 - 0.3*0.94), easing to 0 at |xm| = 0.94 and beyond.
        // Squaring makes the edge fall off faster.
        final float side = ss(0f, 1f, (1f - Math.abs(xm) / 0.94f) / 0.3f);
        return side * side;
    }

    /**
     * Preenche a tabela de props: x, topo, base, peso da borda e a coordenada vertical da textura
     * por lingua. {@code vento} e a escala da textura ao longo da largura; {@code ta} e o tempo.
     */
    public static void colunas(final float w, final float h, final float part, final float vento,
                               final double ta, final int lado, final float[] props) {
        // The columns cover 94% of the half-width on each side.
        final float a0 = -w * 0.94f * 1.0f;
        final float a1 =  w * 0.94f * 1.0f;
        final float fase = lado * 2.3f;
        final float spd = lado == 1 ? 0.62f : 1.0f;

        for (int c = 0; c < COLS; c++) {
            // Column 0 sits at a0 and column COLS-1 at a1, evenly spaced.
            final float x = mix(a0, a1, c / (float) (COLS - 1));
            final float xm = x / w;
            // topo: dois senos lentos por coluna, sem passar do topo da caixa
            float yt = Math.min(topo(x, w, h, part), h * (0.66f
                    + 0.20f * (float) Math.sin(xm * 2.7f + ta * 0.31 * spd + fase)
                    + 0.08f * (float) Math.sin(xm * 6.3f - ta * 0.57 * spd + fase)));
            // base: um seno lento, sem descer abaixo da base da caixa
            float yb = Math.max(base(x, w, h, part),
                    h * (-(0.25f + 0.10f * (float) Math.sin(xm * 3.1f - ta * 0.23 * spd + fase))));
            // deriva vertical: avanco constante mod 1, em sentidos opostos por camada
            final double grav = lado == 1 ? -0.006 : 0.011;          // cada camada desliza a sua taxa
            final double deslize = ta * grav;
            // floor keeps the fraction in [0,1) also when grav is negative.
            final double sob = deslize - Math.floor(deslize); // sempre em [0,1)
            // Texture repeats every vento*H_POR_TEXTURA in x. The lado offset keeps the two layers
            // out of phase.
            final float V = (float) ((x / (vento * H_POR_TEXTURA)) + sob + lado * 0.37f);
            final int o = c * POR_COLUNA;
            props[o + 0] = x;
            props[o + 1] = yt;
            props[o + 2] = Math.min(yb, yt);   // base nunca acima do topo
            props[o + 3] = lado(xm);
            props[o + 4] = V;
        }
    }

    /** Hash barato (x, y) -> [0,1). */
    public static float h01(final int x, final int y) {
        // Taking the fractional part with floor keeps the result in [0,1) even when n is negative.
        double n = Math.sin(x * 127.1 + y * 311.7) * 43758.5453;
        return (float) (n - Math.floor(n));
    }

    /** Altura da barra-mestra na coluna x (pixels 0..TEX_L), por uma soma fixa de senos. */
    public static float barraY(final float x) {
        // ph covers exactly 2*pi across the texture, and the harmonics are whole numbers, so
        // barraY(0) equals barraY(TEX_L) and the bar tiles. t stays within 0.66 +/- 0.056, about
        // 464..550 px.
        final double ph = 6.283185307179586 * x / TEX_L;
        final double t = 0.66 + 0.035 * Math.sin(ph * 3 + 1.1) + 0.018 * Math.sin(ph * 7 + 0.4)
                + 0.003 * Math.sin(ph * 19 + 2.3);
        return (float) (TEX_A * t);
    }
}
