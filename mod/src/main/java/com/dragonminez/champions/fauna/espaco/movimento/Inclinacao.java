package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Inclinação lateral numa curva: o ângulo nasce da velocidade e da taxa de
 * guinada, inclinação = atan2(v·ω, g), limitada a um máximo. Na reta (ω = 0)
 * sai zero.
 */
public final class Inclinacao {

    private Inclinacao() {}

    /** Gravidade efetiva usada quando a informada não é positiva. */
    public static final double G_PADRAO = 12.0;

    /** Teto padrão da inclinação, em graus. */
    public static final double ROLO_MAX_PADRAO = 50.0;

    /**
     * Inclinação lateral em graus, limitada a ±{@code maxGraus}.
     * {@code taxaYawRadS} é a taxa de guinada em rad/s. Entrada não finita dá 0.
     */
    public static double rolo(double velocidadeBps, double taxaYawRadS, double g, double maxGraus) {
        // Zero, negative or NaN g falls back to G_PADRAO.
        double gg = g > 0 ? g : G_PADRAO;
        double max = Math.max(0, maxGraus);
        if (!Double.isFinite(velocidadeBps) || !Double.isFinite(taxaYawRadS)) return 0;
        // |v| leaves the lean's sign to the yaw rate alone. Example: v=10, ω=1.2 gives atan2(12,
        // 12) = 45°.
        double ang = Math.toDegrees(Math.atan2(Math.abs(velocidadeBps) * taxaYawRadS, gg));
        return ang < -max ? -max : Math.min(ang, max);
    }

    /**
     * Yaw em graus de uma frente: 0 = +Z (sul), 90 = -X (oeste).
     */
    public static double yawGraus(double dirX, double dirZ) {
        // Example: (0,1) gives 0 and (-1,0) gives 90.
        return Math.toDegrees(Math.atan2(-dirX, dirZ));
    }

    /** Arfagem (graus) de uma frente normalizada: negativa olhando pra cima. */
    public static double pitchGraus(double dirY) {
        // The clamp keeps asin from returning NaN when rounding pushes |dirY| just past 1.
        double y = dirY < -1d ? -1d : Math.min(1d, dirY);
        return -Math.toDegrees(Math.asin(y));
    }

    /** Diferença angular a−b normalizada em [-180, 180). */
    public static double difGraus(double a, double b) {
        // Java % keeps the dividend's sign, so d lies in (-360, 360) before folding. Example:
        // a=10, b=350 gives -340, which folds to 20.
        double d = (a - b) % 360d;
        if (d < -180d) d += 360d; else if (d >= 180d) d -= 360d;
        return d;
    }

    /** {@link #difGraus} em radianos, normalizada em [-π, π). */
    public static double difRad(double a, double b) {
        double d = (a - b) % (2 * Math.PI);
        if (d < -Math.PI) d += 2 * Math.PI; else if (d >= Math.PI) d -= 2 * Math.PI;
        return d;
    }

    /**
     * Estado da rolagem ao longo do tempo: a taxa de guinada e a inclinação
     * seguem seus alvos suavizadas exponencialmente.
     */
    public static final class Rolagem {
        private final double g, max;
        private final double tauTaxa, tauRolo;
        private boolean iniciado;
        private double yawAnt, tAnt;
        private double taxa, rolo;

        public Rolagem() { this(G_PADRAO, ROLO_MAX_PADRAO, 0.15, 0.25); }

        public Rolagem(double g, double maxGraus, double tauTaxaS, double tauRoloS) {
            this.g = g; this.max = maxGraus;
            this.tauTaxa = Math.max(1.0e-3, tauTaxaS);
            this.tauRolo = Math.max(1.0e-3, tauRoloS);
        }

        /** Atualiza com o yaw atual (graus), a velocidade e o relógio em
         *  segundos. Devolve o rolo suavizado. */
        public double atualizar(double yawGraus, double velocidadeBps, double agoraS) {
            if (!Double.isFinite(yawGraus) || !Double.isFinite(agoraS)) return rolo;
            // The first valid call only records a baseline.
            if (!iniciado) { iniciado = true; yawAnt = yawGraus; tAnt = agoraS; return rolo; }
            double dt = agoraS - tAnt;
            if (dt <= 0) return rolo;                 // relógio parado ou voltando
            if (dt > 0.5) {                           // pausa longa: recomeça
                yawAnt = yawGraus; tAnt = agoraS; taxa = 0;
                // After a pause the lean decays instead of jumping. Example: dt=1, tau 0.25 leaves
                // about 1.8%.
                rolo *= Math.exp(-dt / tauRolo);
                return rolo;
            }
            // difGraus turns a crossing of ±180 into a small step.
            double instantanea = Math.toRadians(difGraus(yawGraus, yawAnt)) / dt;
            // The factor 1-exp(-dt/tau) makes smoothing independent of call rate. Example:
            // dt=0.05, tau 0.15 gives about 0.28.
            taxa += (instantanea - taxa) * (1.0 - Math.exp(-dt / tauTaxa));
            double alvo = Inclinacao.rolo(velocidadeBps, taxa, g, max);
            rolo += (alvo - rolo) * (1.0 - Math.exp(-dt / tauRolo));
            yawAnt = yawGraus; tAnt = agoraS;
            return rolo;
        }

        public double rolo() { return rolo; }
        public double taxa() { return taxa; }
        /** Volta ao estado inicial. */
        public void zerar() { iniciado = false; taxa = 0; rolo = 0; }
    }
}
