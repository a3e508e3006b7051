package com.dragonminez.champions.colheita.amanhecer;

/**
 * Matemática pura da placa e do HUD do combate.
 */
public final class AmCombateHudCalc {
    private AmCombateHudCalc() {}

    /**
     * A NaN v fails both comparisons and comes back NaN, so ss and eout also return NaN for NaN.
     */
    public static double clamp(double v, double a, double b) { return v < a ? a : v > b ? b : v; }
    public static double ss(double x) { x = clamp(x, 0, 1); return x * x * (3 - 2 * x); }
    public static double eout(double x) { x = clamp(x, 0, 1); double y = 1 - x; return 1 - y * y * y; }

    // saída da placa: segura FICA após o acerto, some em SAI; sem resultado some PERDIDO após dur
    public static final double FICA = 1.25;
    public static final double SAI = 0.35;
    public static final double PERDIDO = 2.5;

    /** Quadros da placa. idade = tempo desde que a placa abriu; dur = duração
     * da janela; r = tempo desde o resultado, ou NaN = sem resultado ainda.
     * "anel" = quanto da janela já passou; "espera" cresce depois de dur. */
    public record Placa(double alfa, double trilho, double abre, double pin,
                 double pout, double brilho, double anel, double bate, double espera) {}

    public static Placa placa(double idade, double dur, double r, boolean falhou) {
        double trilho = eout(idade / 0.18);
        double abre = eout(clamp((idade - 0.04) / 0.26, 0, 1));
        double pin = clamp((idade - 0.08) / 0.30, 0, 1);
        // brilho: começa em idade 0.22 e cresce sem limite
        double brilho = (idade - 0.22) / 0.70;
        // dur is floored at 0.05 so a zero or negative window cannot divide by zero.
        double anel = clamp(idade / Math.max(0.05, dur), 0, 1);
        double bate = 1, espera = 0;
        double alfa = ss(idade / 0.08);
        double pout = 0;
        if (Double.isNaN(r)) {
            // sem resultado: passa a esperar depois de dur e some após PERDIDO
            if (idade > dur) espera = clamp((idade - dur) / 0.25, 0, 1);
            if (idade > dur + PERDIDO) {
                double k = ss((idade - dur - PERDIDO) / SAI);
                alfa *= 1 - k; abre *= 1 - k;
                pout = k;
            }
        } else if (falhou) {
            // falha: some logo após o resultado
            double k = ss(r / SAI);
            alfa *= 1 - k;
            // A failed plate keeps 70% of its opening and all of its rail while fading.
            abre *= 1 - 0.3 * k;
            pout = k;
        } else {
            // acerto: pulso de escala no impacto; depois de FICA a placa some
            bate = 1 + 0.16 * Math.exp(-r * 10) * (r >= 0 ? 1 : 0);
            if (r > FICA) {
                double k = ss((r - FICA) / SAI);
                alfa *= 1 - k; abre *= 1 - k; trilho *= 1 - k;
                pout = k;
            }
        }
        return new Placa(clamp(alfa, 0, 1), clamp(trilho, 0, 1),
                clamp(abre, 0, 1), pin, clamp(pout, 0, 1), brilho, anel, bate, espera);
    }

    /** Entrada do resultado: 0..1 em 0.18s de r; NaN = 0. */
    public static double pinResultado(double r) {
        return Double.isNaN(r) ? 0 : clamp(r / 0.18, 0, 1);
    }

    /** Saída da chamada: três vezes mais rápida que pinResultado. */
    public static double poutChamada(double r) {
        // Complete at r = 0.06.
        return Math.min(1, pinResultado(r) * 3.0);
    }
    /** Pulso "+" ao ganhar força: começa em 1.18 e decai rápido. */
    public static double pulsoMais(double desde) {
        return desde < 0 ? 1 : 1 + 0.18 * Math.exp(-desde * 14);
    }

    /** Eco luminoso da tecla: 1 no toque e decai. */
    public static double tecla(double desde) {
        return Double.isNaN(desde) || desde < 0 ? 0 : Math.exp(-desde * 8);
    }
    /** Entrada do "Você": completa em 0.22s. */
    public static double voce(double desde) {
        return Double.isNaN(desde) || desde < 0 ? 0 : eout(desde / 0.22);
    }

    public static double[] quebra(double r) {
        // Nothing happens in the first 0.12 of r. The shake has amplitude 2 at 70 rad/s and decays
        // by e^(-8q).
        if (Double.isNaN(r) || r < 0.12) return new double[]{0, 0, 0};
        double q = r - 0.12;
        return new double[]{
                eout(q / 0.20),                       // expande (até 1)
                clamp(q / 0.25, 0, 1),                // fade (0.25s)
                Math.sin(q * 70) * Math.exp(-q * 8) * 2.0   // tremor amortecido
        };
    }

    /** Fração de esferas acesas. plateia ≤ 0 = vazio. */
    public static double cheio(int n, int plateia) {
        // An n above plateia still reads as full.
        return plateia <= 0 ? 0 : clamp(n / (double) plateia, 0, 1);
    }
}
