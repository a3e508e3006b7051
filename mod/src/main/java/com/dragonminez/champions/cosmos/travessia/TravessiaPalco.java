package com.dragonminez.champions.cosmos.travessia;

/**
 * O palco da travessia: as posicoes e as cameras de cada trecho, em coordenadas locais do quadro
 * (y para cima, z para a frente do jogador), em funcao do tempo do trecho. Tudo aqui e calculo puro,
 * usado tanto pelo servidor (onde a cena comeca) quanto pelo cliente (o que se ve).
 *
 * <p>Trecho A: a subida (saida) ou o ponto de partida (entrada); trecho B: o palco no alto, com o
 * corpo em voo; trecho C: a orbita (saida) ou a descida ate o pouso (entrada).
 */
public final class TravessiaPalco {

    private TravessiaPalco() {}

    /** Camera de um instante: posicao, alvo, cima (null = cima do mundo), rolo e campo de visao. */
    public record Cam(double[] pos, double[] alvo, double[] cima, double rolo, double fov) {}

    /** Medidas fixas do palco. */
    public record Palco(double alturaA, double recuoC, double alturaC, double distCamera, double fov) {}

    public static final Palco PALCO = new Palco(14.0, 3.0, 48.0, 6.0, 70.0);

    /** Direcao do mergulho da entrada (para baixo e para a frente), unitaria. */
    public static final double[] DIR_MERGULHO = V.norm(new double[]{0, -1, 0.35});

    // curvas dos trechos {tempo, valor}
    private static final double[][] SUBIDA_A = TravessiaTabelas.curva(0, 0, 0.584, -0.4, 0.9, 3.0, 1.4, PALCO.alturaA());
    private static final double[][] RADIAL_C = TravessiaTabelas.curva(0, PALCO.recuoC(), 1.0, 12.0, 3.0, 60.0);
    private static final double[][] ALTURA_C = TravessiaTabelas.curva(0, PALCO.alturaC(), 0.66, 30.0, 2.85, 1.2, 3.2, 0);
    private static final double[][] GIRO_B = TravessiaTabelas.curva(0, 0, 0.6, 0.35, 1.36, Math.PI / 2);

    public static double ease(double t) {
        double k = Math.max(0, Math.min(1, t));
        return k * k * (3 - 2 * k);
    }

    public static double eout(double t) {
        double k = Math.max(0, Math.min(1, t));
        return 1 - (1 - k) * (1 - k);
    }

    /** Lado da camera (+1 ou -1), fixo pela semente da cena. */
    public static int lado(int semente) {
        return (semente & 1) == 0 ? 1 : -1;
    }

    /** Altura do corpo no trecho A da saida. */
    public static double saidaAlturaA(double t) {
        return TravessiaTabelas.amostra(SUBIDA_A, t);
    }

    /** Distancia radial do corpo a partir do pouso no trecho C da saida. */
    public static double saidaRadialC(double tc) {
        return TravessiaTabelas.amostra(RADIAL_C, tc);
    }

    /** Altura do corpo sobre o pouso no trecho C da entrada (multiplicada pela escala). */
    public static double entradaAlturaC(double tc) {
        return TravessiaTabelas.amostra(ALTURA_C, tc);
    }

    /** Giro do corpo (radianos) no trecho B da entrada: deita para o mergulho. */
    public static double entradaGiroB(double t) {
        return TravessiaTabelas.amostra(GIRO_B, t);
    }

    /** Posicao do corpo no trecho B da entrada, no quadro do palco. */
    public static double[] entradaPosB(double t) {
        return V.mul(DIR_MERGULHO, 4.0 * ease(t / 1.36));
    }

    /** Posicao do corpo no palco B no instante t. */
    public static double[] posPalco(boolean saida, double t) {
        if (saida) {
            return new double[]{0, PALCO.alturaA() + 2.0 * eout(Math.max(0, t - 1.4) / 2.0), 0};
        }
        return entradaPosB(t);
    }

    /** Camera do trecho A/B da saida: ao lado e abaixo, olhando o corpo subir. */
    public static Cam saidaCamera(double t, int lado) {
        double[] corpo = t < 1.4 ? new double[]{0, saidaAlturaA(t), 0} : posPalco(true, t);
        double d = PALCO.distCamera() * (1 + 0.5 * ease((t - 1.4) / 2.0));
        double[] pos = V.add(corpo, new double[]{lado * d * 0.6, -2.0 + 1.0 * ease(t / 1.4), -d * 0.8});
        return new Cam(pos, V.add(corpo, new double[]{0, 1.0, 0}), null, lado * 0.05 * ease(t / 1.4),
                PALCO.fov() + 10 * ease((t - 0.584) / 0.3));
    }

    /** Camera do trecho A/B da entrada: acompanha o mergulho por tras. */
    public static Cam entradaCamera(double t, int lado, boolean vacuo) {
        double[] corpo = entradaPosB(t);
        double d = PALCO.distCamera() * (vacuo ? 1.4 : 1.0);
        double[] pos = V.add(corpo, V.add(V.mul(DIR_MERGULHO, -d), new double[]{lado * 1.5, 1.0, 0}));
        return new Cam(pos, V.add(corpo, V.mul(DIR_MERGULHO, 2.0)), null, -lado * 0.08 * ease(t), PALCO.fov() + (vacuo ? 0 : 6));
    }

    /** Camera do trecho C da saida: afasta do planeta seguindo o corpo. */
    public static Cam saidaCameraC(double tc, int lado) {
        double r = saidaRadialC(tc);
        double[] corpo = {0, r, 0};
        double d = PALCO.distCamera() + r * 0.25;
        return new Cam(new double[]{lado * d * 0.5, r - d * 0.4, -d}, corpo, null, 0, PALCO.fov());
    }

    /** Camera do trecho C da entrada: desce com o corpo ate o pouso. */
    public static Cam entradaCameraC(double tc, int lado, double escala) {
        double h = entradaAlturaC(tc) * Math.max(0, escala);
        double[] corpo = {0, h, 0};
        double k = ease((tc - 0.66) / (2.85 - 0.66));
        double d = PALCO.distCamera() * (1.6 - 0.6 * k);
        double[] pos = {lado * d * 0.7, h + 2.0 - 1.0 * k, -d * 0.7};
        return new Cam(pos, V.add(corpo, new double[]{0, 0.9, 0}), null, 0, PALCO.fov() - 5 * k);
    }

    /** Vetores de 3 doubles. */
    public static final class V {
        private V() {}

        public static double[] add(double[] a, double[] b) {
            return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
        }

        public static double[] sub(double[] a, double[] b) {
            return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        }

        public static double[] mul(double[] a, double k) {
            return new double[]{a[0] * k, a[1] * k, a[2] * k};
        }

        public static double[] cross(double[] a, double[] b) {
            return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }

        public static double len(double[] a) {
            return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        }

        /** Unitario; o vetor nulo fica nulo. */
        public static double[] norm(double[] a) {
            double l = len(a);
            return l < 1e-12 ? new double[]{0, 0, 0} : mul(a, 1.0 / l);
        }
    }
}
