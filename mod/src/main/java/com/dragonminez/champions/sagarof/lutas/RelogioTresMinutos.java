/*
 * Counts down a fight timer in ms, driven by tick calls, and reports threshold crossings as Evento
 * values. Each tick takes passo times fator off the countdown. At zero it enters a rewind that
 * lasts rebobinarMs of the caller's clock, then refills to totalS and counts again, with voltas
 * counting the resets. Regras supplies the limits from JSON and can be sped up by comRegra.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

public final class RelogioTresMinutos {

    public final Regras r;
    private double faltaMs;
    private boolean rebobinando;
    private boolean coracao;
    private boolean alerta;
    private long rebobinarAte;
    private int voltas;

    public enum Evento {
        NADA,
        CORACAO,
        ALERTA,
        ZEROU,
        VOLTOU
    }

    public static final class Regras {
        public double totalS = 180;
        public double coracaoS = 30;
        public double alertaS = 10;
        public double rebobinarMs = 2500;
        public double fator = 1.0;

        public static Regras ler(JsonObject ext) {
            Regras regras = new Regras();
            if (ext == null) return regras;
            regras.totalS = RofLutas.faixa(RofLutas.d(ext, "totalS", regras.totalS), 20, 3600);
            // The bounds are chained: coracaoS is clamped to totalS and alertaS to coracaoS, so
            // the alert threshold never lies above the heartbeat one.
            regras.coracaoS = RofLutas.faixa(RofLutas.d(ext, "coracaoS", regras.coracaoS), 0, regras.totalS);
            regras.alertaS = RofLutas.faixa(RofLutas.d(ext, "alertaS", regras.alertaS), 0, regras.coracaoS);
            regras.rebobinarMs = RofLutas.faixa(RofLutas.d(ext, "rebobinarMs", regras.rebobinarMs), 500, 10000);
            regras.fator = RofLutas.faixa(RofLutas.d(ext, "fator", regras.fator), 1.0, 3.0);
            return regras;
        }

        public Regras comRegra(String regra, double v) {
            // Only raises fator. v is clamped to 0..1, so this rule gives at most 2.0, and a lower
            // value keeps the current fator.
            if ("relogio_mais_rapido".equals(regra)) fator = Math.max(fator, 1.0 + RofLutas.faixa(v, 0, 1));
            return this;
        }
    }

    public RelogioTresMinutos(Regras regras) {
        this.r = regras;
        this.faltaMs = regras.totalS * 1000.0;
    }

    public long faltaMs() { return Math.max(0, Math.round(faltaMs)); }

    public boolean rebobinando() { return rebobinando; }

    public long rebobinarMs() { return (long) r.rebobinarMs; }

    public int voltas() { return voltas; }

    /**
     * The checks run in a fixed order: rewind, then zero, then alert, then heartbeat. One tick
     * reports at most one event. A step crossing both thresholds reports only ALERTA, which also
     * marks coracao so CORACAO is skipped.
     */
    public Evento tick(long agora, long passo) {
        if (rebobinando) {
            if (agora < rebobinarAte) return Evento.NADA;
            rebobinando = false;
            faltaMs = r.totalS * 1000.0;
            alerta = false;
            coracao = false;
            return Evento.VOLTOU;
        }
        // Example: passo 50 and fator 1.5 take 75 ms off the 180000 ms default.
        faltaMs -= passo * r.fator;
        if (faltaMs <= 0) {
            faltaMs = 0;
            rebobinando = true;
            rebobinarAte = agora + (long) r.rebobinarMs;
            voltas++;
            return Evento.ZEROU;
        }
        if (!alerta && faltaMs <= r.alertaS * 1000.0) {
            coracao = true;
            alerta = true;
            return Evento.ALERTA;
        }
        if (!coracao && faltaMs <= r.coracaoS * 1000.0) {
            coracao = true;
            return Evento.CORACAO;
        }
        return Evento.NADA;
    }

    /**
     * Reads as full while rewinding.
     */
    public double fracao() { return rebobinando ? 1.0 : faltaMs / (r.totalS * 1000.0); }

    public String texto() {
        // Rounds up to whole seconds: 61001 ms gives 62 s and shows 1:02, and 0 shows 0:00.
        long s = (faltaMs() + 999) / 1000;
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
