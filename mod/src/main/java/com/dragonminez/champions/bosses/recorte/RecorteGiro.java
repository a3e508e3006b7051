/*
 * Tracks a yaw over time in milliseconds. The yaw is either a steady spin from a base angle at a
 * fixed rate, or a fixed heading reached through RecorteEstalo's eased snap. yawEm derives the
 * current angle from the base, rate and elapsed time, or from the snap curve while the rate is
 * zero and a snap is running. girar, fixar and estalar re-anchor the base at the call time, so the
 * angle does not jump. proximoEstaloMs holds a scheduled snap time that querEstalo compares
 * against, and girar with a nonzero rate clears it.
 */
package com.dragonminez.champions.bosses.recorte;

public final class RecorteGiro {

    private double yawBase;

    private double grausPorSeg;

    private long baseMs;

    /**
     * Long.MAX_VALUE means no snap is scheduled.
     */
    private long proximoEstaloMs = Long.MAX_VALUE;

    private double estaloDe;
    private double estaloDelta;

    /**
     * Long.MIN_VALUE means no snap is in progress.
     */
    private long estaloMs = Long.MIN_VALUE;

    public RecorteGiro(double yaw, long agoraMs) {
        this.yawBase = RecorteRegras.normalizar(yaw);
        this.baseMs = agoraMs;
    }

    public double yawEm(long agoraMs) {
        if (grausPorSeg == 0.0 && estalando(agoraMs)) {
            double t = (agoraMs - estaloMs) / 1000.0;
            return RecorteRegras.normalizar(estaloDe + RecorteEstalo.curva(estaloDelta, t));
        }
        // Elapsed time below zero is clamped to 0. For a base of 10, a rate of 90 deg/s and 500 ms
        // elapsed, the result is 55.
        return RecorteRegras.normalizar(yawBase + grausPorSeg * Math.max(0L, agoraMs - baseMs) / 1000.0);
    }

    public double alvo(long agoraMs) {
        // While the rate is zero this returns the final heading even in mid-snap, whereas yawEm
        // returns the animated angle.
        return grausPorSeg == 0.0 ? yawBase : yawEm(agoraMs);
    }

    public double grausPorSeg() {
        return grausPorSeg;
    }

    public boolean girando() {
        return grausPorSeg != 0.0;
    }

    public boolean estalando(long agoraMs) {
        // A snap lasts round(1.06 × 1000) = 1060 ms, so it is active for times in [estaloMs,
        // estaloMs + 1060).
        return estaloMs != Long.MIN_VALUE
                && agoraMs >= estaloMs
                && agoraMs - estaloMs < Math.round(RecorteEstalo.duracao() * 1000.0);
    }

    public long estaloDesde() {
        return estaloMs;
    }

    public void girar(double grausPorSeg, long agoraMs) {
        // The current angle is read before the rate changes, so a new spin starts from wherever a
        // spin or snap currently has the yaw. A zero rate leaves any scheduled snap in place.
        this.yawBase = yawEm(agoraMs);
        this.baseMs = agoraMs;
        this.grausPorSeg = grausPorSeg;
        this.estaloMs = Long.MIN_VALUE;
        if (grausPorSeg != 0.0) this.proximoEstaloMs = Long.MAX_VALUE;
    }

    public void fixar(double yaw, long agoraMs) {
        this.yawBase = RecorteRegras.normalizar(yaw);
        this.baseMs = agoraMs;
        this.grausPorSeg = 0.0;
        this.estaloMs = Long.MIN_VALUE;
    }

    public void estalar(double yaw, long agoraMs) {
        double deAgora = yawEm(agoraMs);
        double giro = RecorteRegras.diferenca(deAgora, yaw);

        // Turns under 6 degrees skip the animation and jump straight to the target.
        if (Math.abs(giro) < RecorteEstalo.MINIMO_GRAUS) {
            fixar(yaw, agoraMs);
            return;
        }
        // The animation starts from the angle shown now, not from the old base.
        this.estaloDe = deAgora;
        this.estaloDelta = giro;
        this.estaloMs = agoraMs;
        // The base is set to the target so that alvo returns it at once and yawEm settles on it
        // when the snap ends.
        this.yawBase = RecorteRegras.normalizar(yaw);
        this.baseMs = agoraMs;
        this.grausPorSeg = 0.0;
    }

    public void proximoEstalo(long ms) {
        this.proximoEstaloMs = ms;
    }

    public long proximoEstalo() {
        return proximoEstaloMs;
    }

    /**
     * This does not reset proximoEstaloMs. Once the 1060 ms snap ends, it is true again unless
     * proximoEstalo or girar has moved the schedule.
     */
    public boolean querEstalo(long agoraMs) {
        return grausPorSeg == 0.0
                && agoraMs >= proximoEstaloMs
                && !estalando(agoraMs);
    }
}
