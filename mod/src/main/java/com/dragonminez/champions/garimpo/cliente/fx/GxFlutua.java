package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.function.IntPredicate;

/**
 * A regra da cápsula flutuando: está no ar quem não tem chão logo abaixo e já saiu da boca de
 * ejeção; no ar ela paira balançando e girando devagar, com pulso de brilho e um anel que cresce.
 */
public final class GxFlutua {
    private GxFlutua() {
    }

    /** Quantos blocos abaixo da cápsula contam como chão. */
    public static final int ALCANCE_CHAO = 3;
    /** Perto da ejeção a cápsula ainda está sendo lançada, não flutuando. */
    public static final double RAIO_EJECAO = 4.0;
    /** Escala da cápsula pairando. */
    public static final double ESCALA = 0.6;

    /** No ar: sem chão e longe do ponto de ejeção. */
    public static boolean flutua(boolean temChao, double distEjecao) {
        return !temChao && distEjecao > RAIO_EJECAO;
    }

    /** Há bloco de chão do bloco de {@code y} até {@link #ALCANCE_CHAO} abaixo? */
    public static boolean temChao(double y, IntPredicate chaoEm) {
        int by = (int) Math.floor(y);
        for (int i = 0; i <= ALCANCE_CHAO; i++) {
            if (chaoEm.test(by - i)) return true;
        }
        return false;
    }

    /** Põe a cápsula na pose de pairar sobre (x, y, z) no tempo {@code t}; a fase vem do id. */
    public static void aplicar(GxCena.Capsula s, double x, double y, double z, double t, int id) {
        double fase = ((id * 0.6180339887) % 1.0) * Math.PI * 2;
        s.x = x;
        s.y = y + 0.5 + 0.25 * Math.sin(t * 1.6 + fase);
        s.z = z;
        if (s.escala <= 0) s.escala = ESCALA;
        s.flutua = 1.0;
        // eixo levemente inclinado, girando; frente gira em volta da vertical
        double inc = 0.15, gi = t * 0.9 + fase;
        double ex = Math.sin(gi) * inc, ey = 1.0, ez = Math.cos(gi) * inc;
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        s.eixo[0] = ex / el; s.eixo[1] = ey / el; s.eixo[2] = ez / el;
        double giro = t * 0.8 + fase;
        double fx = Math.sin(giro), fz = Math.cos(giro);
        // frente ortogonal ao eixo
        double d = fx * s.eixo[0] + fz * s.eixo[2];
        double gx = fx - d * s.eixo[0], gy = -d * s.eixo[1], gz = fz - d * s.eixo[2];
        double gl = Math.sqrt(gx * gx + gy * gy + gz * gz);
        s.frente[0] = gx / gl; s.frente[1] = gy / gl; s.frente[2] = gz / gl;
        s.lado[0] = s.eixo[1] * s.frente[2] - s.eixo[2] * s.frente[1];
        s.lado[1] = s.eixo[2] * s.frente[0] - s.eixo[0] * s.frente[2];
        s.lado[2] = s.eixo[0] * s.frente[1] - s.eixo[1] * s.frente[0];
    }

    /** Pulso do brilho, 0..1. */
    public static double pulso(double t, double semente) {
        return 0.5 + 0.5 * Math.sin(t * 2.4 + semente);
    }

    /** Fase do anel que cresce e some, 0..1, um a cada 1,8 s. */
    public static double anel(double t, double semente) {
        double u = (t + semente) / 1.8;
        return u - Math.floor(u);
    }
}
