package com.dragonminez.champions.bosses.executor;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;

/**
 * Trajetoria da lamina em voo: levanta, vem em arco ate pairar 6 blocos acima do alvo, cai, crava e volta.
 * Vetores de trabalho pre-alocados (zero alocacao por tick).
 */
public final class ExecutorLaminaVoo {

    private ExecutorLaminaVoo() {
    }

    public static final double ALTURA_PAIRA = 6.0;
    /** Duracao da volta. */
    public static final double VOLTA_S = 0.65;
    /** Duracao da cravada. */
    public static final double CRAVA_S = 0.12;

    // Fracoes da duracao do voo: fim do levanta e fim da chegada (depois paira).
    public static final double LEVANTA_U = 0.12;
    public static final double CHEGA_U = 0.45;
    public static final double LEVANTA_BLOCOS = 2.5;
    public static final double ARCO_BLOCOS = 3.0;
    /** Velocidade de giro enquanto paira, em graus/segundo. */
    public static final double GIRO_GRAUS_SEG = 200.0;

    /* Escratch pre-alocado (zero alocacao por tick). */
    private static final double[] ALVO = new double[3];
    private static final double[] EIXO = new double[3];
    private static final double[] CIMA = {0, 1, 0};
    public static final double CAI_ALTURA = 34.0;
    public static final double CAI_INCLINA = 9.0;

    /**
     * Voo ate pairar acima do alvo. Escreve posOut/dirOut.
     * @param dirIni direcao inicial da lamina
     * @param alvo   ponto-alvo (mundo)
     * @return 1 ao levantar, cai a 0 enquanto vem, 0 ao pairar
     */
    public static double voo(double tempo, double duracao, double[] posIni, double[] dirIni, double[] alvo, double[] posOut, double[] dirOut) {
        // A duration of 1e-6 or less jumps straight to the hover. Negative time counts as 0.
        double u = duracao > 1e-6 ? Math.min(1.0, Math.max(0, tempo) / duracao) : 1.0;
        double ax = alvo[0], ay = alvo[1] + ALTURA_PAIRA, az = alvo[2];
        double hdx = ax - posIni[0], hdz = az - posIni[2];
        double dl = Math.sqrt(hdx * hdx + hdz * hdz);
        // When the target is straight above, +z is used so the heading stays a unit vector.
        if (dl < 1e-3) { hdx = 0; hdz = 1; } else { hdx /= dl; hdz /= dl; }

        // Phases as fractions of the duration: rise until 0.12, arc until 0.45, then hover. With 2
        // s that is 0.24 s and 0.9 s.
        if (u < LEVANTA_U) {
            // LEVANTA na vertical; a direcao gira para cima.
            double su = AnimMat.su(u / LEVANTA_U);
            posOut[0] = posIni[0];
            posOut[1] = posIni[1] + LEVANTA_BLOCOS * su;
            posOut[2] = posIni[2];
            AnimMat.slerpDir(dirIni, CIMA, su, EIXO, dirOut);
            return 1.0;
        }
        if (u < CHEGA_U) {
            // VEM em arco ate acima do alvo; a direcao gira meia volta de cima para baixo.
            double v = (u - LEVANTA_U) / (CHEGA_U - LEVANTA_U), su5 = AnimMat.su5(v);
            double ang = Math.PI * su5;
            posOut[0] = AnimMat.lerp(posIni[0], ax, su5);
            // sin(pi v) adds up to 3 blocks at mid-arc and is 0 at both ends.
            posOut[1] = AnimMat.lerp(posIni[1] + LEVANTA_BLOCOS, ay, su5) + ARCO_BLOCOS * Math.sin(Math.PI * v);
            posOut[2] = AnimMat.lerp(posIni[2], az, su5);
            dirOut[0] = hdx * Math.sin(ang);
            dirOut[1] = Math.cos(ang);
            dirOut[2] = hdz * Math.sin(ang);
            return 1.0 - su5;
        }
        // PAIRA acima do alvo, apontando para baixo e oscilando de leve.
        double pr = Math.max(0, tempo) - CHEGA_U * duracao;
        posOut[0] = ax;
        posOut[1] = ay + 0.3 * Math.sin(pr * 5.0);
        posOut[2] = az;
        dirOut[0] = 0;
        dirOut[1] = -1;
        dirOut[2] = 0;
        return 0.0;
    }

    /**
     * CAI de 34 blocos acima da origem, inclinada 9 graus contra (rdx, rdz); termina vertical na origem.
     */
    public static void cai(double tempo, double duracao, double[] origem, double rdx, double rdz, double[] posOut, double[] dirOut) {
        double u = duracao > 1e-6 ? Math.min(1.0, Math.max(0, tempo) / duracao) : 1.0;
        // Height falls as 1 - u squared and the tilt fades as 1 - u to the fourth, so at u = 1 the
        // blade is vertical at the origin.
        double w = u * u, w2 = w * w;
        double incl = Math.toRadians(CAI_INCLINA) * (1.0 - w2);
        // The start is offset 34 * tan(9 degrees), about 5.4 blocks, against (rdx, rdz). That
        // holds only for a unit vector.
        posOut[0] = origem[0] - rdx * CAI_ALTURA * Math.tan(Math.toRadians(CAI_INCLINA)) * (1.0 - w);
        posOut[1] = origem[1] + CAI_ALTURA * (1.0 - w);
        posOut[2] = origem[2] - rdz * CAI_ALTURA * Math.tan(Math.toRadians(CAI_INCLINA)) * (1.0 - w);
        dirOut[0] = rdx * Math.sin(incl);
        dirOut[1] = -Math.cos(incl);
        dirOut[2] = rdz * Math.sin(incl);
    }

    /** Giro em graus enquanto paira (0 antes de pairar). */
    public static double giroPairando(double tempo, double duracao) {
        double tCha = CHEGA_U * duracao;
        double pr = Math.max(0, tempo) - tCha;
        // Wraps at 360: 2 s of hover gives 400, reported as 40.
        return pr <= 0 ? 0.0 : (pr * GIRO_GRAUS_SEG) % 360.0;
    }

    /** CRAVA: estocada curta ate o alvo, virando para baixo. */
    public static void cravar(double tempo, double[] posIni, double[] dirIni, double[] alvo, double[] posOut, double[] dirOut) {
        // Quadratic ease-in: at 0.06 s, u = 0.25.
        double u = tempo >= CRAVA_S ? 1.0 : (tempo <= 0 ? 0.0 : (tempo / CRAVA_S) * (tempo / CRAVA_S)); // ease-in
        for (int i = 0; i < 3; i++) {
            posOut[i] = AnimMat.lerp(posIni[i], alvo[i], u);
        }
        // Rewritten on every call because ALVO is shared scratch.
        ALVO[0] = 0;
        ALVO[1] = -1;
        ALVO[2] = 0;
        AnimMat.slerpDir(dirIni, ALVO, u, EIXO, dirOut);
    }

    /**
     * VOLTA da lamina ate alvoPos/alvoDir em arco.
     * @return progresso 0..1
     */
    public static double volta(double tempo, double[] posIni, double[] dirIni, double[] alvoPos, double[] alvoDir, double[] posOut, double[] dirOut) {
        // Returns the linear u while position and direction use the eased su5.
        double u = Math.min(1.0, Math.max(0, tempo) / VOLTA_S), su5 = AnimMat.su5(u);
        for (int i = 0; i < 3; i++) {
            posOut[i] = AnimMat.lerp(posIni[i], alvoPos[i], su5);
        }
        // The arc is 0 at both ends, so the blade still lands on alvoPos.
        posOut[1] += ARCO_BLOCOS * Math.sin(Math.PI * u);
        AnimMat.slerpDir(dirIni, alvoDir, su5, EIXO, dirOut);
        return u;
    }
}
