/*
 * Tracks a fusion sync made of timed steps. A step advances while the distance stays beyond raio
 * and is reset by staying within raio too long. Each tick returns at most one event. After a
 * fault, a breather window pauses progress. teto caps life until every step is done.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/** Sincronia de fusão em passos cronometrados. */
public final class DancaDaFusao {

    public static final String ID = "cabecada";

    public static final class Regras {
        public int passos = 3;
        public double passoS = 14.0;
        public double raio = 5.5;
        public double folegoS = 2.5;
        public double pisoVida = 0.12;
        public double atras = 6.0;
        public long toleranciaMs = 900;

        public static Regras ler(JsonObject cfg) {
            Regras r = new Regras();
            if (cfg == null) return r;
            r.passos = (int) RofLutas.faixa(RofLutas.i(cfg, "passos", r.passos), 1, 6);
            r.passoS = RofLutas.faixa(RofLutas.d(cfg, "passoS", r.passoS), 2, 120);
            r.raio = RofLutas.faixa(RofLutas.d(cfg, "raio", r.raio), 2, 14);
            r.folegoS = RofLutas.faixa(RofLutas.d(cfg, "folegoS", r.folegoS), 0, 20);
            r.pisoVida = RofLutas.faixa(RofLutas.d(cfg, "pisoVida", r.pisoVida), 0.01, 0.9);
            r.atras = RofLutas.faixa(RofLutas.d(cfg, "atras", r.atras), 0, 20);
            r.toleranciaMs = (long) RofLutas.faixa(RofLutas.d(cfg, "toleranciaMs", r.toleranciaMs), 100, 10000);
            return r;
        }
    }

    public enum Evento { NADA, PASSO, ERRO, ERRO_FUSAO, PRONTA }

    public final Regras r;
    private int passo;
    private int erros;
    private double feitoMs;
    private long perto;
    private long folegoAte = Long.MIN_VALUE;

    public DancaDaFusao(Regras regras) { this.r = regras; }

    public int passo() { return passo; }
    public int erros() { return erros; }
    public boolean pronta() { return passo >= r.passos; }
    public boolean ameaca() { return perto > 0; }
    /**
     * Progress of the current step: 7000 ms of a 14 s step gives 0.5.
     */
    public double fracao() { return pronta() ? 1.0 : RofLutas.faixa(feitoMs / (r.passoS * 1000.0), 0, 1); }

    /** Perto demais por tempo demais conta erro; longe, fora do fôlego, o passo avança. */
    public Evento tick(long agora, long dtMs, double distancia) {
        if (pronta()) return Evento.NADA;
        long dt = Math.max(0, dtMs);
        if (distancia <= r.raio) {
            // Closeness keeps accumulating during the breather, so an error fires as soon as the
            // breather ends if the pair is still close.
            perto += dt;
            if (perto >= r.toleranciaMs && agora >= folegoAte) {
                // ERRO_FUSAO marks a fault on the last step after progress on that step had
                // started.
                boolean perdeu = passo == r.passos - 1 && feitoMs > 0;
                // A fault wipes only the current step's progress; steps already passed stay
                // counted.
                perto = 0; feitoMs = 0; erros++;
                folegoAte = agora + (long) (r.folegoS * 1000);
                return perdeu ? Evento.ERRO_FUSAO : Evento.ERRO;
            }
            return Evento.NADA;
        }
        // Stepping out resets the closeness timer, but progress waits until the breather ends.
        perto = 0;
        if (agora < folegoAte) return Evento.NADA;
        feitoMs += dt;
        if (feitoMs < r.passoS * 1000.0) return Evento.NADA;
        // Milliseconds beyond the step length are dropped, not carried into the next step.
        feitoMs = 0; passo++;
        return pronta() ? Evento.PRONTA : Evento.PASSO;
    }

    /** Antes de pronta, limita a vida a hp menos o piso; depois, sem limite. */
    public double teto(double hp, double max) {
        if (pronta()) return Double.MAX_VALUE;
        // For example, hp 50, max 100 and pisoVida 0.12 give 38.
        return Math.max(0, hp - r.pisoVida * max);
    }
}
