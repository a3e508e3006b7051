/*
 * Tracks a flame that burns down from elapsed time and from burns, goes out into an interior phase
 * for a fixed window, then relights with a new duration. Callers feed tick with elapsed time, and
 * postura, perfeita or queimar with burn events. Each call returns at most one Evento. While
 * interior is true, the getters report zeroed values.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

public final class ChamaRegras {

    public enum Evento { NADA, APAGOU, REACENDEU }

    private final RiftConfig.Chama cfg;
    private boolean interior;
    private double resta;
    private double max;
    private double janela;
    private int apagou;
    private int reacendeu;

    public ChamaRegras(RiftConfig.Chama cfg) {
        this.cfg = cfg;
        this.max = cfg.duracao();
        this.resta = max;
    }

    public boolean arde()                 { return !interior; }
    public boolean interior()             { return interior; }
    public double  resta()                { return interior ? 0.0 : resta; }
    public double  max()                  { return max; }
    /**
     * While interior, this is the remaining window as a share of cfg.interior(). Otherwise it is
     * resta over max, clamped to 0..1 with max floored at 0.01, so duracao 10 after tick(4) gives
     * 0.6.
     */
    public double  fracao()               { return interior ? Math.max(0, janela / cfg.interior())
                                                            : Math.max(0, Math.min(1.0, resta / Math.max(0.01, max))); }
    public double  janela()               { return interior ? janela : 0.0; }
    public int     vezesApagou()          { return apagou; }
    public int     vezesReacendeu()       { return reacendeu; }
    public double  reducao()              { return interior ? 0.0 : cfg.reducaoDano(); }
    public boolean ritmo()                { return !interior && cfg.ritmo(); }

    public Evento tick(double dt) {
        // Zero, negative and NaN steps all do nothing.
        if (!(dt > 0)) return Evento.NADA;
        if (!interior) {
            resta -= dt;
            return resta <= 0 ? apagar() : Evento.NADA;
        }
        janela -= dt;
        // Time left over past the window is dropped, and relighting uses duracaoReacesa rather
        // than duracao.
        if (janela <= 0) {
            interior = false;
            max = cfg.duracaoReacesa();
            resta = max;
            reacendeu++;
            return Evento.REACENDEU;
        }
        return Evento.NADA;
    }

    public Evento postura()  { return queimar(cfg.queimaPostura()); }
    public Evento perfeita() { return queimar(cfg.queimaPerfeita()); }

    public Evento queimar(double quantia) {
        if (interior || !(quantia > 0)) return Evento.NADA;
        resta -= quantia;
        return resta <= 0 ? apagar() : Evento.NADA;
    }

    private Evento apagar() {
        interior = true;
        // Overshoot is discarded, so burning 7 from resta 6 still starts a full cfg.interior()
        // window.
        resta = 0.0;
        janela = cfg.interior();
        apagou++;
        return Evento.APAGOU;
    }
}
