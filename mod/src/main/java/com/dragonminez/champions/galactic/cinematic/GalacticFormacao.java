package com.dragonminez.champions.galactic.cinematic;

import java.util.ArrayList;
import java.util.List;

/**
 * As posições de pé da onda, em coordenada pura: duas linhas à frente e, atrás delas, arcos em torno do
 * foco até o raio máximo.
 */
public final class GalacticFormacao {

    /** Lugares da primeira linha. */
    public static final int LINHA1 = 7;
    /** Lugares da segunda linha. */
    public static final int FILA2 = 8;
    /** Teto de assentos pedidos. */
    public static final int TETO = 128;
    /** Raio máximo que os arcos podem alcançar. */
    public static final double RAIO_MAX = 32.0;

    /** Distância do foco dos arcos. */
    static final double FOCO = 18.0;
    /** Raio do primeiro arco além do foco. */
    static final double PRIMEIRO_ARCO = 12.8;
    /** Quanto cada arco se afasta do anterior. */
    static final double PASSO = 3.2;
    /** Espaço entre assentos vizinhos. */
    static final double ESPACO = 2.1;
    /** Profundidade da ponta. */
    static final double Z_PONTA = -6.0;

    private GalacticFormacao() {}

    /** Onde sentar {@code n} guerreiros, limitado ao teto. */
    public static List<double[]> assentos(int n) {
        // A negative n counts as zero, and anything above 128 counts as 128.
        return gerar(Math.max(0, Math.min(n, TETO)));
    }

    /** Todos os assentos que a formação comporta, sem o teto. */
    public static List<double[]> reserva() {
        return gerar(Integer.MAX_VALUE);
    }

    /** Até onde o sistema monta, ponto. */
    public static int capacidade() {
        // The whole formation is regenerated on every call.
        return gerar(Integer.MAX_VALUE).size();
    }

    private static List<double[]> gerar(int n) {
        List<double[]> out = new ArrayList<>();
        // Primeira linha: X centrado, Z numa parábola.
        int linha1 = Math.min(n, LINHA1);
        for (int j = 0; j < linha1; j++) {
            // With 7 seats, x runs from -7.5 to 7.5 in steps of 2.5, and the end seats sit at z =
            // -3.375.
            double x = (j - (linha1 - 1) / 2.0) * 2.5;
            out.add(new double[]{x, -0.06 * x * x});
        }
        // Segunda linha: deslocada meio espaço e recuada.
        int resto = n - linha1;
        int m = Math.min(resto, FILA2);
        for (int j = 0; j < m; j++) {
            // With 8 seats, x runs from -6.3 to 8.4, shifted right by 1.05, which is half a
            // spacing.
            double x = (j - (m - 1) / 2.0) * 2.1 + 1.05;
            out.add(new double[]{x, -0.06 * x * x - 3.2});
        }
        // Os arcos: arco i com raio FOCO + PRIMEIRO_ARCO + PASSO*i em torno do foco.
        resto -= m;
        int arco = 0;
        while (resto > 0) {
            double rho = FOCO + PRIMEIRO_ARCO + PASSO * arco;
            double teta = abertura(rho);
            if (teta < 0) break; // o arco passou do raio máximo: o resto não senta
            // Seats spread over 2 × teta radians, ESPACO apart. First arc: rho = 30.8 and teta ≈
            // 0.677 (the point limit), giving 1 + floor(19.86) = 20 seats.
            int cabem = 1 + (int) Math.floor(2.0 * teta * rho / ESPACO);
            int c = Math.min(cabem, resto);
            // Passo angular para manter o espaço entre vizinhos.
            double passo = ESPACO / rho;
            for (int j = 0; j < c; j++) {
                double a = (j - (c - 1) / 2.0) * passo;
                out.add(new double[]{rho * Math.sin(a), FOCO - rho * Math.cos(a)});
            }
            resto -= c;
            arco++;
        }
        return out;
    }

    /**
     * Meio ângulo do arco: o menor entre o limite do raio máximo e o da ponta. -1 quando o arco não cabe
     * no raio máximo.
     */
    private static double abertura(double rho) {
        // noRaio is the cosine at which a seat reaches RAIO_MAX from the origin, and naPonta the
        // cosine at which z reaches Z_PONTA. Arcs fit up to rho = 50.
        double noRaio = (rho * rho + FOCO * FOCO - RAIO_MAX * RAIO_MAX) / (2 * FOCO * rho);
        double naPonta = (FOCO - Z_PONTA) / rho;
        // The tolerance keeps the arc at rho = 50.0 (30.8 + 6 × 3.2), whose cosine is 1 only up to
        // rounding; the min(1, ...) keeps acos defined.
        if (noRaio > 1.000000001) return -1;
        return Math.min(Math.acos(Math.min(1, noRaio)), Math.acos(Math.min(1, naPonta)));
    }
}
