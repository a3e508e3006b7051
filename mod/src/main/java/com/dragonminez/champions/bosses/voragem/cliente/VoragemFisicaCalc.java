package com.dragonminez.champions.bosses.voragem.cliente;

/**
 * Calculo puro da velocidade do jogador sob o campo da Voragem.
 */
final class VoragemFisicaCalc {

    private VoragemFisicaCalc() {}

    /** Propriedade de sistema que liga/desliga a fisica da Voragem; "false" desliga. */
    static final String CHAVE = "dragonminez.champions.voragem.gravidade";

    /** Tiques por segundo, para converter velocidade por segundo em velocidade por tique. */
    static final double TIQUES_POR_SEGUNDO = 20.0;

    static boolean ligada() {
        // Trimmed and case-insensitive, so " FALSE " disables. Any other value, including empty,
        // enables.
        return !"false".equalsIgnoreCase(System.getProperty(CHAVE, "true").trim());
    }

    /**
     * Escreve em {@code vel} a velocidade resultante e devolve {@code true} se ela deve ser aplicada.
     * A saida do modelo e sempre preenchida.
     */
    static boolean aplicar(
            com.dragonminez.champions.bosses.voragem.VoragemCampo.Estado c, long agoraMs,
            double px, double py, double pz,
            double vx, double vy, double vz,
            boolean voando, boolean noChao, boolean caido,
            com.dragonminez.champions.bosses.voragem.VoragemCampo.Saida saida, double[] vel) {
        // Preset to the input, so a false return leaves the velocity as given.
        vel[0] = vx;
        vel[1] = vy;
        vel[2] = vz;

        if (c == null || !c.ativa || !ligada()) {
            com.dragonminez.champions.bosses.voragem.VoragemCampo.calcular(null, agoraMs, px, py, pz, vx, vy, vz, voando, noChao, saida);
            return false;
        }
        if (!finito(px, py, pz) || !finito(vx, vy, vz)) {
            // Non-finite input still fills saida, using zero velocity, but nothing is applied.
            com.dragonminez.champions.bosses.voragem.VoragemCampo.calcular(null, agoraMs, px, py, pz, 0, 0, 0, voando, noChao, saida);
            return false;
        }

        if (caido) {
            // Orbe caido: deriva direta em direcao ao centro, parando no horizonte; vertical so em voo.
            com.dragonminez.champions.bosses.voragem.VoragemCampo.calcular(null, agoraMs, px, py, pz, vx, vy, vz, voando, noChao, saida);
            double dx = c.hx - px, dy = c.hy - py, dz = c.hz - pz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            saida.distancia = d;
            saida.horizonte = com.dragonminez.champions.bosses.voragem.VoragemCampo.raioHorizonte(c, agoraMs);
            // For example, d=30, a horizon of 10 and a drift of 40 per second give 2 blocks per
            // tick. The step never exceeds d, so it cannot overshoot the center.
            double m = (d < 0.5 || d <= saida.horizonte) ? 0
                    : Math.min(d, com.dragonminez.champions.bosses.voragem.VoragemCampo.velocidadeDeriva(c, d)
                    / TIQUES_POR_SEGUNDO);
            double s = d < 1e-6 ? 0 : m / d;
            vel[0] = dx * s;
            vel[2] = dz * s;
            // Without flight, the vertical velocity stays as the input gave it.
            if (voando) vel[1] = dy * s;
            return finito(vel[0], vel[1], vel[2]);
        }

        com.dragonminez.champions.bosses.voragem.VoragemCampo.calcular(c, agoraMs, px, py, pz, vx, vy, vz, voando, noChao, saida);
        // Non-finite accelerations or a negative fatorVel leave the velocity untouched.
        if (!finito(saida.ax, saida.ay, saida.az) || saida.fatorVel < 0) return false;

        // Capped at 1, so the field never speeds up existing motion.
        double fator = saida.fatorVel < 1 ? saida.fatorVel : 1.0;
        // No slowing and no push: nothing to apply.
        if (fator == 1.0 && saida.ax == 0 && saida.ay == 0 && saida.az == 0) return false;

        vel[0] = vx * fator + saida.ax;
        vel[1] = vy * fator + saida.ay;
        vel[2] = vz * fator + saida.az;
        return true;
    }

    private static boolean finito(double a, double b, double c) {
        return Double.isFinite(a) && Double.isFinite(b) && Double.isFinite(c);
    }
}
