package com.dragonminez.champions.cenario.comum;

/** Matematica pura do cenario. Testavel sem Minecraft. */
public final class CenarioCalc {

    private CenarioCalc() {}

    /** Fator de dia em [0,1]; valor nao finito conta como dia pleno. */
    public static double dia(double c) {
        if (!Double.isFinite(c)) return 1.0;
        // Maps c linearly so that 0.20 or less gives 0 and 1.0 gives 1. For example, c = 0.60
        // gives 0.40 / 0.80 = 0.5.
        return clamp((c - 0.20) / 0.80, 0.0, 1.0);
    }

    /** Direcao do sol (normalizada) para o angulo dado. */
    public static double[] sol(double angulo) {
        return norm(new double[]{-Math.sin(angulo), Math.cos(angulo), 0.15});
    }

    /** Luz efetiva: o sol quando esta acima do horizonte; a direcao oposta quando desce. */
    public static double[] luz(double angulo) {
        double[] l = sol(angulo);
        // The sun stays the light source until its y drops below -0.05. After that the whole
        // vector is flipped, so the light never points from below the horizon.
        if (l[1] > -0.05) return l;
        return new double[]{-l[0], -l[1], -l[2]};
    }

    /** Pulso global dos olhos (seno lento em torno de 0.88). */
    public static double pulsoOlhos(double t) {
        return 0.88 + 0.12 * Math.sin(t * 1.30);
    }

    /** Intensidade dos olhos: base 0.55 somada ao fator de luz, vezes o brilho e o pulso. */
    public static double olhos(double luzFx, double brilhoOlhos, double t) {
        // The pulse swings between 0.76 and 1.00. With luzFx = 0, the result is 0.55 * brilhoOlhos
        // * pulse, so the eyes never go fully dark unless brilhoOlhos is 0.
        return (0.55 + 0.45 * clamp(luzFx, 0.0, 1.0)) * brilhoOlhos * pulsoOlhos(t);
    }

    /** Alcance efetivo: o menor entre o da habilidade e o raio somado a folga, mais a folga. */
    public static boolean noAlcance(double distancia, double alcanceSkill, double raio, double depositoMax) {
        // The slack is counted twice. For example, skill 300, raio 256 and depositoMax 16 give
        // min(300, 272) = 272, and the check is distancia <= 288.
        double alcance = Math.min(alcanceSkill, raio + depositoMax);
        return distancia <= alcance + depositoMax;
    }

    /** Efeitos visuais so ligados com o jogador perto do centro. */
    public static boolean efeitosPerto(double distanciaCentro, double alcanceEfeitos) {
        return distanciaCentro <= alcanceEfeitos;
    }

    /** Posicao (x,y,z) e angulo em radianos da esfera k; cada esfera ocupa 11 floats em lin. */
    public static void esfera(float[] lin, int k, double t, double[] out) {
        // Slots read here: 0..2 position, 5 phase, 6 bob amplitude, 7 base angle, 8 swing
        // amplitude, 9 swing period, 10 swing flag (above 0.5 means swing).
        int b = k * 11;
        double fase = lin[b + 5];
        double z = t + fase * 17.0;
        out[0] = lin[b];
        out[1] = lin[b + 1] + lin[b + 6] * Math.sin(z * 0.55);
        out[2] = lin[b + 2];
        if (lin[b + 10] > 0.5) {
            // A period of at least 1 keeps the division finite when slot 9 is 0 or negative.
            double p = Math.max(lin[b + 9], 1.0);
            out[3] = lin[b + 7] + lin[b + 8] * Math.sin(z * 2.0 * Math.PI / p);
        } else {
            out[3] = z * 0.16 + fase * 2.0 * Math.PI;
        }
    }

    /** Giro das estrelas em graus a partir da direcao (x,z), deslocado de 180. */
    public static float giroEstrelas(double x, double z) {
        return (float) (Math.toDegrees(Math.atan2(x, z)) + 180.0);
    }

    /** Filtro de tema: "" vale pra todo mundo; com ':' compara ao evento ativo; sem ':' a dimensao. */
    public static boolean temaCasa(String tema, String evtAtivo, String dimAtual) {
        if (tema == null || tema.isEmpty()) return true;
        return tema.indexOf(':') >= 0 ? tema.equals(evtAtivo) : tema.equals(dimAtual);
    }

    /** Nanos decorridos -> segundos (nunca negativo). */
    public static double segundos(long agoraNanos, long inicioNanos) {
        // A start later than now yields 0 instead of a negative time.
        return Math.max(0L, agoraNanos - inicioNanos) / 1.0e9;
    }

    public static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }

    // --- Vetores como double[3] ---

    static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero vector falls back to straight up instead of dividing into NaN.
        if (l < 1e-12) return new double[]{0, 1, 0};
        return new double[]{v[0] / l, v[1] / l, v[2] / l};
    }
}
