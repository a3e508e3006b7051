/*
 * Tracks an escort in two phases, walking the path and then making the call, each as a 0–1
 * fraction, plus courage from 0 to 100. Each tick first applies threats, which drain courage and
 * block progress. Only threat-free ticks with cerro > 0 advance. Courage reaching zero is a scare
 * that resets courage and pushes progress back. Each tick returns at most one event, and after
 * CHAMOU nothing changes.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/** Escolta do mensageiro: anda até o destino e então faz a chamada. */
public final class EscoltaDoRecado {

    public static final String ID = "recado";

    public static final class Regras {
        public double distancia = 30.0;
        public double velS = 1.1;
        public double raioJogador = 8.0;
        public double raioSoldado = 5.0;
        public double chamadaS = 28.0;
        public double perdeS = 6.0;
        public double ganhaS = 4.0;
        public double perigo = 35.0;
        public double recuo = 0.12;
        public double voltaPara = 60.0;

        public static Regras ler(JsonObject cfg) {
            Regras r = new Regras();
            if (cfg == null) return r;
            r.distancia = RofLutas.faixa(RofLutas.d(cfg, "distancia", r.distancia), 4, 48);
            r.velS = RofLutas.faixa(RofLutas.d(cfg, "velS", r.velS), 0.2, 8);
            r.raioJogador = RofLutas.faixa(RofLutas.d(cfg, "raioJogador", r.raioJogador), 2, 24);
            r.raioSoldado = RofLutas.faixa(RofLutas.d(cfg, "raioSoldado", r.raioSoldado), 1, 24);
            r.chamadaS = RofLutas.faixa(RofLutas.d(cfg, "chamadaS", r.chamadaS), 3, 180);
            r.perdeS = RofLutas.faixa(RofLutas.d(cfg, "perdeS", r.perdeS), 0.1, 50);
            r.ganhaS = RofLutas.faixa(RofLutas.d(cfg, "ganhaS", r.ganhaS), 0, 50);
            r.perigo = RofLutas.faixa(RofLutas.d(cfg, "perigo", r.perigo), 0, 90);
            r.recuo = RofLutas.faixa(RofLutas.d(cfg, "recuo", r.recuo), 0, 0.9);
            r.voltaPara = RofLutas.faixa(RofLutas.d(cfg, "voltaPara", r.voltaPara), 10, 100);
            return r;
        }
    }

    public enum Evento { NADA, METADE, CHEGOU, ALERTA, SUSTO, CHAMOU }

    public final Regras r;
    private double caminho;
    private double chamada;
    private double coragem = 100.0;
    private boolean metade;
    private boolean chegou;
    private boolean chamou;
    private boolean avisou;
    private boolean andando;
    private int sustos;

    public EscoltaDoRecado(Regras regras) { this.r = regras; }

    public double caminho() { return caminho; }
    public double chamada() { return chamada; }
    public double coragem() { return coragem; }
    public boolean chegou() { return chegou; }
    public boolean chamou() { return chamou; }
    public boolean andando() { return andando; }
    public int sustos() { return sustos; }
    public boolean perigo() { return coragem <= r.perigo; }

    /** cerro > 0 faz o mensageiro avançar; ameacas > 0 tiram coragem e param o avanço. */
    public Evento tick(long dtMs, int cerro, int ameacas) {
        double s = Math.max(0, dtMs) / 1000.0;
        // Cleared every tick and set only when a threat-free tick has cerro > 0.
        andando = false;
        if (chamou) return Evento.NADA;
        if (ameacas > 0) {
            // At most 4 threats count: two threats for 1 s at 6 per second cost 12 courage.
            coragem -= r.perdeS * Math.min(4, ameacas) * s;
            if (coragem <= 0) {
                coragem = r.voltaPara;
                avisou = false;
                sustos++;
                // In the call phase the pushback is doubled. Arrival is never undone, and the
                // METADE flag is not re-armed.
                if (chegou) chamada = Math.max(0, chamada - r.recuo * 2);
                else caminho = Math.max(0, caminho - r.recuo);
                return Evento.SUSTO;
            }
            // ALERTA fires once and re-arms only after courage climbs above perigo + 15, which is
            // 50 by default.
            if (perigo() && !avisou) { avisou = true; return Evento.ALERTA; }
            return Evento.NADA;
        }
        coragem = Math.min(100, coragem + r.ganhaS * s);
        if (coragem > r.perigo + 15) avisou = false;
        if (cerro <= 0) return Evento.NADA;
        andando = true;
        if (!chegou) {
            // With the defaults the walk advances 1.1 / 30 per second, so it takes about 27.3 s.
            caminho = Math.min(1, caminho + r.velS * s / r.distancia);
            if (caminho >= 1) { chegou = true; return Evento.CHEGOU; }
            if (caminho >= 0.5 && !metade) { metade = true; return Evento.METADE; }
            return Evento.NADA;
        }
        // The call fills in chamadaS seconds, 28 by default.
        chamada = Math.min(1, chamada + s / r.chamadaS);
        if (chamada >= 1) { chamou = true; return Evento.CHAMOU; }
        return Evento.NADA;
    }
}
