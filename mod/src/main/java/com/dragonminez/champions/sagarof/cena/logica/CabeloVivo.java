package com.dragonminez.champions.sagarof.cena.logica;

/**
 * Contas do cabelo por vértice, sem estado: quanto o ponto está na ponta,
 * o deslocamento pelo movimento, o fator de cor e a borda do gradiente.
 */
public final class CabeloVivo {

    private CabeloVivo() {}

    /** 0 dentro da caixa da raiz, 1 a 0.55 ou mais dela. */
    public static double ponta(double x, double y, double z) {
        // The root box is |x| <= 0.25, 0 <= y <= 0.5, |z| <= 0.25. A point at (0, 1.05, 0) is 0.55
        // above it, which gives 1.
        double ax = Math.max(0.0, Math.abs(x) - 0.25);
        double ay = Math.max(0.0, Math.max(-y, y - 0.5));
        double az = Math.max(0.0, Math.abs(z) - 0.25);
        return Math.min(1.0, Math.sqrt(ax * ax + ay * ay + az * az) / 0.55);
    }

    public static double suave(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3.0 - 2.0 * c);
    }

    /** Grava em {@code saida} o vértice com subida, vento e tremor aplicados. */
    public static void mover(double x, double y, double z, Ator.Cabelo c, double[] saida) {
        double p = suave(ponta(x, y, z));
        double drift = Math.sin(x * 7.1 + y * 3.7 + z * 5.3 + c.sobe() * 9.0);
        // vento.y is used here only as the tremor's phase, never as a displacement.
        double frit = c.treme() * p * Math.sin(x * 41.0 + y * 23.0 + z * 31.0 + c.vento().f_82480_ * 97.0);
        saida[0] = x + p * c.vento().f_82479_ * (0.70 + 0.30 * drift) + frit;
        saida[1] = y + p * c.sobe() * (0.85 + 0.15 * drift);
        saida[2] = z + p * c.vento().f_82481_ * (0.70 + 0.30 * drift);
    }

    /** Fator da cor do vértice (0..1): com frente, d = frente*1.3 - ponta em passo de 0.25;
     *  frente < 0 = cor uniforme pelo fator suavizado. */
    public static double cor(double x, double y, double z, Ator.Cabelo c) {
        if (c.frente() < 0) return suave(c.fator());
        // For frente 0.5 the edge is at 0.65. Points with ponta of 0.4 or less get 1, and points
        // at 0.65 or more get 0.
        double d = c.frente() * 1.3 - ponta(x, y, z);
        return Math.max(0.0, Math.min(1.0, d / 0.25));
    }

    /** Borda de largura 0.14, com pico 0.12 para dentro da junção do gradiente. */
    public static double borda(double x, double y, double z, Ator.Cabelo c) {
        // At either end of the gradient there is no junction to outline.
        if (c.frente() <= 0.002 || c.frente() >= 0.998) return 0.0;
        double alvo = c.frente() * 1.3 - 0.12;
        double t = Math.abs(alvo - ponta(x, y, z)) / 0.14;
        // The peak of 0.42 sits on alvo and falls off squared to 0 at 0.14 away.
        return t >= 1.0 ? 0.0 : 0.42 * (1.0 - t) * (1.0 - t);
    }
}
