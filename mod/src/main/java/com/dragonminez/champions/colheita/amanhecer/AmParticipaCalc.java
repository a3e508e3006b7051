package com.dragonminez.champions.colheita.amanhecer;

/** Puro atrás da participação: baldes de força, nível pelo segurar/soltar,
 *  entalhes, altura da chama e a decisão da janela de soltar. Sem Minecraft. */
public final class AmParticipaCalc {
    private AmParticipaCalc() {}

    public static final int VERSAO = 1;

    // ─── constantes ─────────────────────────────────────────────────────
    /** Limiares dos baldes: abaixo de META = fraca, abaixo de FORTE = media. */
    public static final double META = 0.40;
    public static final double FORTE = 0.75;
    /** Número de entalhes. */
    public static final int ENTALHES = 4;
    /** Taxa da curva exponencial de {@link #nEm}. */
    public static final double TAXA = 2.6;

    // ─── helpers ────────────────────────────────────────────────────────
    public static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }

    public static double ss(double u) {
        u = clamp(u, 0, 1); return u * u * (3 - 2 * u);
    }

    public static double eout(double u) {
        u = clamp(u, 0, 1);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    /** Balde pela fração: fraca/media/forte. */
    public static String balde(double a) {
        // Boundaries go to the higher bucket: 0.40 is media and 0.75 is forte.
        return a < META ? "fraca" : a < FORTE ? "media" : "forte";
    }

    /** Tamanho pela fração: 0.45–1.30, suavizado. */
    public static double tamanho(double a) {
        // a=0 gives 0.45, 0.5 gives 0.875, 1 gives 1.30.
        return 0.45 + 0.85 * ss(a);
    }

    // ─── SEGURAR E SOLTAR ───────────────────────────────────────────────
    /** Nível 1..3 pela média de segurar e soltar (0..1); combo acima de 10
     *  sobe um nível. */
    public static int nivel(double segurar, double dentroSoltar, double combo) {
        // NaN conta como 0; os insumos são presos em 0..1.
        double a = Double.isNaN(segurar) ? 0 : segurar;
        double b = Double.isNaN(dentroSoltar) ? 0 : dentroSoltar;
        double s = (clamp(a, 0, 1) + clamp(b, 0, 1)) / 2;
        // Example: segurar 0.5 and soltar 0.9 give a mean of 0.7, so level 2; a combo of 11 raises
        // it to 3, which is the cap.
        int n = s < 0.45 ? 1 : s < 0.75 ? 2 : 3;
        double c = Double.isNaN(combo) ? 0 : combo;
        if (c > 10) n = Math.min(3, n + 1);
        return n;
    }

    /** Altura da chama pelos entalhes (0..ENTALHES) e por {@code sol} (0..1). */
    public static double chamaAltura(double nEnt, double sol) {
        double f = clamp(nEnt, 0, ENTALHES) / ENTALHES;
        // nEnt=0, sol=0 gives 0.95; nEnt=4, sol=1 gives 2.4 × 2.1 = 5.04.
        return (0.95 + 1.45 * f) * (1 + clamp(Double.isNaN(sol) ? 0 : sol, 0, 1) * (0.6 + 0.5 * f));
    }

    /** Quantos entalhes estão marcados no bitmask. */
    public static int bits(int m) {
        int n = 0;
        // Only the low ENTALHES bits count; higher bits are ignored.
        for (int i = 0; i < ENTALHES; i++) if ((m & (1 << i)) != 0) n++;
        return n;
    }

    /** Luzes de ouro: de {@code n} até 12 conforme a aurora (0..1). */
    public static double luzesOuro(double n, double aurora) {
        // n=4 with aurora 0.5 gives 8.
        return n + (12 - n) * clamp(Double.isNaN(aurora) ? 0 : aurora, 0, 1);
    }

    /** Resultado da janela de soltar: o instante carimbado, se foi perfeito e
     *  o instante de envio. */
    public record Decisao(double carimbo, boolean perfeito, double envia) {}

    /** Decide a janela [de, ate] pelos {@code n} primeiros keyUps: o primeiro
     *  dentro de [perfA, perfB] é perfeito e envia na hora; senão vale o último
     *  dentro da janela, enviado no fim dela. Nenhum na janela = null. */
    public static Decisao solteDecide(double[] keyUps, int n, double de, double ate,
                                      double perfA, double perfB) {
        double ult = Double.NaN;
        boolean temPerf = !Double.isNaN(perfA) && !Double.isNaN(perfB);
        // n must not exceed keyUps.length. Times outside the window are skipped, and the first
        // perfect one ends the scan, so later ones never count.
        for (int i = 0; i < n; i++) {
            double t = keyUps[i];
            if (t < de || t > ate) continue;
            ult = t;
            if (temPerf && t >= perfA && t <= perfB) return new Decisao(t, true, t);
        }
        return Double.isNaN(ult) ? null : new Decisao(ult, false, ate);
    }

    /** A mesma decisão de {@link #solteDecide}, feita ao vivo. */
    public static final class Solte {
        public final double de, ate, perfA, perfB;
        private double ultimo = Double.NaN;
        private Decisao decidida;
        private int keyUps;

        public Solte(double de, double ate, double perfA, double perfB) {
            this.de = de;
            this.ate = ate;
            this.perfA = perfA;
            this.perfB = perfB;
        }

        public boolean noPerfeito(double t) {
            return !Double.isNaN(perfA) && !Double.isNaN(perfB) && t >= perfA && t <= perfB;
        }

        /** Um keyUp em t; devolve a decisão se foi perfeito. */
        public Decisao soltou(double t) {
            // After a decision, or outside the window, keyUps are neither counted nor stored.
            if (decidida != null || t < de || t > ate) return null;
            keyUps++;
            ultimo = t;
            if (noPerfeito(t)) {
                decidida = new Decisao(t, true, t);
                return decidida;
            }
            return null;
        }

        /** No fim da janela, decide pelo último keyUp (se houve). */
        public Decisao fim(double t) {
            // Returns null before the window ends, after a decision, or when nothing was released.
            if (decidida != null || t < ate) return null;
            if (Double.isNaN(ultimo)) return null;
            decidida = new Decisao(ultimo, false, ate);
            return decidida;
        }

        public Decisao decidida() { return decidida; }
        public double ultimo() { return ultimo; }
        public int keyUps() { return keyUps; }
    }

    /** Quantos dos {@code n} itens já nasceram no tempo {@code t0} de uma
     *  duração {@code tDur}: n·(1−e^(−TAXA·t))/(1−e^(−TAXA·dur)), arredondado,
     *  no máximo n. */
    public static int nEm(int n, double tDur, double t0) {
        if (t0 <= 0) return 0;
        // tDur is floored to keep the denominator nonzero, and times at or past it give all n.
        // Example: n=10, dur 1, t0 0.5 gives 0.728/0.926 ≈ 0.786, so 8.
        double end = Math.max(0.001, tDur);
        double head = n * (1 - Math.exp(-Math.min(t0, end) * TAXA))
                      / (1 - Math.exp(-end * TAXA));
        return (int) Math.min(n, Math.round(head));
    }

    /** Escala para a chama não passar da fração {@code teto} da altura da
     *  tela, pela distância e pelo FOV vertical (graus). 1 = cabe. */
    public static double chamaNaTela(double alturaBlocos, double tamanho, double teto,
                                     double distancia, double fovGraus) {
        double h = Math.max(0, alturaBlocos * tamanho);
        double d = Math.max(0.05, distancia);
        double fov = clamp(fovGraus, 10, 170);
        // frac is the flame's share of the vertical view. Example: height 2, distance 10, FOV 70°
        // gives 2/(20·tan35°) ≈ 0.143; with teto 0.1 the scale is 0.70.
        double frac = h / (2 * d * Math.tan(Math.toRadians(fov) / 2));
        double t = clamp(teto, 0.02, 1);
        // The scale is 1 when the flame already fits or has no height.
        return !(frac <= t) && !(frac <= 0) ? t / frac : 1.0;
    }
}
