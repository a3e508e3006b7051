package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * A pista de um bote: partida, direcao e comprimento, percorrida num tempo fixo.
 *
 * A direcao eh unitaria: progresso*comprimento eh a distancia andada ao longo da pista.
 */
public final class Corredor {

    public final double ox, oy, oz;
    public final double dx, dy, dz;
    public final double comprimento;
    public final long inicioMs;
    public final long duracaoMs;

    public Corredor(double ox, double oy, double oz, double dx, double dy, double dz,
                    double comprimento, long inicioMs, long duracaoMs) {
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        // direcao nula vira +Z
        this.dx = l < 1e-9 ? 0 : dx / l;
        this.dy = l < 1e-9 ? 0 : dy / l;
        this.dz = l < 1e-9 ? 1 : dz / l;
        this.comprimento = Math.max(0, comprimento);
        this.inicioMs = inicioMs;
        // Kept at 1 ms or more so progresso() never divides by zero.
        this.duracaoMs = Math.max(1, duracaoMs);
    }

    /** Quantos ms o corredor leva a uma velocidade em b/t (50 ms por tick). */
    public static long duracaoPara(double comprimento, double velBt) {
        double v = Double.isFinite(velBt) && velBt > 0 ? velBt : 1;
        // 30 blocks at 1.6 b/t is 18.75 ticks, or 938 ms. A non-finite or non-positive speed
        // counts as 1 b/t, and the result is never below one tick.
        return Math.max(50, Math.round(Math.max(0, comprimento) / v * 50.0));
    }

    /** Progresso em [0,1] no instante dado. */
    public double progresso(long agoraMs) {
        // Clamped: 0 before inicioMs, and 1 from the end onward.
        return Math.max(0, Math.min(1, (double) (agoraMs - inicioMs) / duracaoMs));
    }

    public boolean acabou(long agoraMs) {
        return agoraMs - inicioMs >= duracaoMs;
    }

    /** O ponto no corredor no instante dado. */
    public double[] ponto(long agoraMs) {
        double u = progresso(agoraMs) * comprimento;
        return new double[]{ox + dx * u, oy + dy * u, oz + dz * u};
    }

    /** A coordenada de um ponto ao longo do corredor (em blocos a partir da origem). */
    public double projecao(double px, double py, double pz) {
        // Signed and in blocks because the direction is unit length. A negative value means the
        // point is behind the origin.
        return (px - ox) * dx + (py - oy) * dy + (pz - oz) * dz;
    }

    /** Se a frente do corredor, com folga de meio corpo, ja passou pelo ponto. */
    public boolean alcancou(double px, double py, double pz, long agoraMs, double meioCorpo) {
        // Points behind the origin always count as reached.
        return projecao(px, py, pz) <= progresso(agoraMs) * comprimento + Math.max(0, meioCorpo);
    }

    public double velocidadeBt() {
        // The inverse of duracaoPara up to its rounding: 30 blocks over 938 ms is about 1.6 b/t.
        return comprimento / (duracaoMs / 50.0);
    }
}
