/*
 * Runs a race where our side scores one point per tick that reports aderiu. The other side's
 * counter fills from 0 to 100 at a rate set by the soldier count. Whichever side finishes first
 * fixes the result in fim, and causado turns that result into a multiplier. ponto places each
 * point from its order alone.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/** Disputa de pontos: nós passamos por pontos, eles avançam com soldados. */
public final class CorridaDaEsfera {

    public static final String ID = "ultima_esfera";

    public static final class Regras {
        public int pontos = 8;
        public double raio = 3.5;
        public double afastamento = 12.0;
        public double baseS = 0.35;
        public double porSoldadoS = 0.30;
        public double porAbate = 4.0;
        public double venceu = 0.85;
        public double perdeu = 1.15;
        public double alturaLivre = 14.0;

        public static Regras ler(JsonObject cfg) {
            Regras r = new Regras();
            if (cfg == null) return r;
            r.pontos = (int) RofLutas.faixa(RofLutas.i(cfg, "pontos", r.pontos), 2, 8);
            r.raio = RofLutas.faixa(RofLutas.d(cfg, "raio", r.raio), 1.5, 10);
            r.afastamento = RofLutas.faixa(RofLutas.d(cfg, "afastamento", r.afastamento), 4, 30);
            r.baseS = RofLutas.faixa(RofLutas.d(cfg, "baseS", r.baseS), 0, 20);
            r.porSoldadoS = RofLutas.faixa(RofLutas.d(cfg, "porSoldadoS", r.porSoldadoS), 0, 20);
            r.porAbate = RofLutas.faixa(RofLutas.d(cfg, "porAbate", r.porAbate), 0, 50);
            r.venceu = RofLutas.faixa(RofLutas.d(cfg, "venceu", r.venceu), 0.3, 1);
            r.perdeu = RofLutas.faixa(RofLutas.d(cfg, "perdeu", r.perdeu), 1, 1.5);
            r.alturaLivre = RofLutas.faixa(RofLutas.d(cfg, "alturaLivre", r.alturaLivre), 2, 64);
            return r;
        }
    }

    public enum Evento { NADA, PASSOU, ELES_PERTO, NOS, ELES }

    public final Regras r;
    private int feitos;
    private double eles;
    private boolean avisou;
    private Evento fim = Evento.NADA;

    public CorridaDaEsfera(Regras regras) { this.r = regras; }

    public int feitos() { return feitos; }
    public double nos() { return feitos / (double) r.pontos; }
    public double eles() { return eles / 100.0; }
    public boolean acabou() { return fim != Evento.NADA; }
    public boolean venceu() { return fim == Evento.NOS; }
    /**
     * The multiplier is 0.85 after our win and 1.15 after theirs by default, and 1.0 while the
     * race runs.
     */
    public double causado() { return fim == Evento.NOS ? r.venceu : fim == Evento.ELES ? r.perdeu : 1.0; }

    public void abate() {
        // Each kill pushes their counter back by porAbate, floored at 0.
        if (!acabou()) eles = Math.max(0, eles - r.porAbate);
    }

    /** Roda um tick da disputa e diz o que aconteceu. */
    public Evento tick(long dtMs, int soldados, boolean aderiu) {
        // Once finished, every tick returns NADA instead of repeating the final event.
        if (acabou()) return Evento.NADA;
        // A passed point uses the whole tick, so their counter does not advance on that tick.
        if (aderiu) {
            feitos++;
            if (feitos >= r.pontos) { fim = Evento.NOS; return fim; }
            return Evento.PASSOU;
        }
        if (soldados > 0) {
            // The rate per second is baseS plus porSoldadoS per soldier: 3 soldiers with the
            // defaults give 1.25 per second, filling from 0 in 80 s.
            eles = Math.min(100, eles + (r.baseS + r.porSoldadoS * soldados) * Math.max(0, dtMs) / 1000.0);
        }
        if (eles >= 100) { fim = Evento.ELES; return fim; }
        // The warning at 70 fires only once per race.
        if (eles >= 70 && !avisou) { avisou = true; return Evento.ELES_PERTO; }
        return Evento.NADA;
    }

    /** Posição do ponto de dada ordem: desvio lateral e distância. */
    public static double[] ponto(Regras regras, int ordem) {
        // For a non-negative ordem, the lateral offset stays within -60 to 60. Ordem 1 gives 7,
        // and with afastamento 12 its distance is 12 × 0.8 = 9.6.
        double desvio = ((ordem * 67) % 121) - 60;
        double x = desvio;
        double alvo = regras.afastamento * (0.6 + 0.2 * (ordem % 3));
        return new double[]{x, alvo};
    }
}
