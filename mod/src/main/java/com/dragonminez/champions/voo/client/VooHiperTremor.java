package com.dragonminez.champions.voo.client;

/** Tremor do hiper e do sonico; reinicia quando a velocidade ou os limites nao sao finitos. */
final class VooHiperTremor {

    private final VooSensacao.Tremor tremor = new VooSensacao.Tremor();

    void reset() { tremor.reset(); }

    double peso() { return tremor.peso(); }

    double[] sample(double tick, boolean allowed, boolean hyper, boolean sonic,
                    double speed, double sonicMax, double hyperMax) {
        // Resets the shake state and stays still until speed and limits are finite again.
        if (!Double.isFinite(speed) || !Double.isFinite(sonicMax) || !Double.isFinite(hyperMax)) {
            tremor.reset();
            return new double[3];
        }
        return tremor.amostra(tick, allowed, VooSensacao.alvoDoTremor(
                hyper, sonic, speed, sonicMax, hyperMax));
    }
}
