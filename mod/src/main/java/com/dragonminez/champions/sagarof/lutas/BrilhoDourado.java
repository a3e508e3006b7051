/*
 * Models a gold gauge that drains over time and with actions. When it reaches zero it switches to
 * a tired state until a recovery cycle refills it. Build Regras with ler, optionally adjust it
 * with comRegra, then pass it to the constructor. The caller drives tick and the hit methods,
 * polls pedeRecupera, and reports the outcome through recuperaTerminou. consumirMudanca says
 * whether anything visible changed since the last poll. recebido and lento depend only on the
 * tired state.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/** Barra do ouro: cai com o tempo e com golpes; zerada, fica cansada até recuperar. */
public final class BrilhoDourado {

    public static final String CARIMBO_CANSA = "o_ouro_cansa";
    public static final String CARIMBO_VOLTA = "o_ouro_volta";

    /**
     * The gauge holds this object by reference, so comRegra calls made on it after construction
     * are seen by the gauge.
     */
    public static final class Regras {
        public double max = 100.0;
        public double decaiPorS = 0.6;
        public double porGolpe = 0.6;
        public double porForte = 4.0;
        public double porFinalizacao = 8.0;
        public double porKi = 2.0;
        public double porDefesa = 8.0;
        public double porQuebra = 12.0;
        public double porGolpeDele = 3.0;
        public double recebidoBrilhando = 0.60;
        public double recebidoCansado = 1.35;
        public double recuperaCadaS = 20.0;
        public double recuperaPara = 40.0;
        public boolean comecaCansado = false;
        public boolean semFraqueza = false;
        public boolean lentidaoCansado = true;

        /**
         * Each key falls back to the current default and is passed to RofLutas.faixa with the
         * limits shown. A null config returns all defaults. recuperaPara is read after max because
         * its upper limit is the already-read max.
         */
        public static Regras ler(JsonObject cfg) {
            Regras r = new Regras();
            if (cfg == null) return r;
            r.max = RofLutas.faixa(RofLutas.d(cfg, "max", r.max), 10, 1000);
            r.decaiPorS = RofLutas.faixa(RofLutas.d(cfg, "decaiPorS", r.decaiPorS), 0, 50);
            r.porGolpe = RofLutas.faixa(RofLutas.d(cfg, "porGolpe", r.porGolpe), 0, 100);
            r.porForte = RofLutas.faixa(RofLutas.d(cfg, "porForte", r.porForte), 0, 100);
            r.porFinalizacao = RofLutas.faixa(RofLutas.d(cfg, "porFinalizacao", r.porFinalizacao), 0, 100);
            r.porKi = RofLutas.faixa(RofLutas.d(cfg, "porKi", r.porKi), 0, 100);
            r.porDefesa = RofLutas.faixa(RofLutas.d(cfg, "porDefesa", r.porDefesa), 0, 100);
            r.porQuebra = RofLutas.faixa(RofLutas.d(cfg, "porQuebra", r.porQuebra), 0, 100);
            r.porGolpeDele = RofLutas.faixa(RofLutas.d(cfg, "porGolpeDele", r.porGolpeDele), 0, 100);
            r.recebidoBrilhando = RofLutas.faixa(RofLutas.d(cfg, "recebidoBrilhando", r.recebidoBrilhando), 0.1, 1.0);
            r.recebidoCansado = RofLutas.faixa(RofLutas.d(cfg, "recebidoCansado", r.recebidoCansado), 1, 3);
            r.recuperaCadaS = RofLutas.faixa(RofLutas.d(cfg, "recuperaCadaS", r.recuperaCadaS), 5, 300);
            r.recuperaPara = RofLutas.faixa(RofLutas.d(cfg, "recuperaPara", r.recuperaPara), 1, r.max);
            r.comecaCansado = RofLutas.b(cfg, "comecaCansado", false);
            r.lentidaoCansado = RofLutas.b(cfg, "lentidaoCansado", true);
            return r;
        }

        public Regras comRegra(String regra) {
            // This rule removes the tired penalties and shortens recovery by a quarter, never
            // below 5 s: the default 20 becomes 15.
            if ("sem_fraqueza_do_ouro".equals(regra)) { semFraqueza = true; recebidoCansado = 1.0; lentidaoCansado = false; recuperaCadaS = Math.max(5, recuperaCadaS * 0.75); }
            if ("ouro_descansado".equals(regra)) comecaCansado = false;
            return this;
        }
    }

    public final Regras r;
    private double valor;
    private boolean cansado;
    private int rachaduras;
    private String carimbo = "";
    private long proximaRecupera = Long.MAX_VALUE;
    private boolean mudou = true;

    public BrilhoDourado(Regras regras, long agora) {
        this.r = regras;
        // Starting tired means an empty gauge at crack level 3, with the first recovery request
        // already scheduled recuperaCadaS seconds ahead.
        this.valor = regras.comecaCansado ? 0 : regras.max;
        this.cansado = regras.comecaCansado;
        this.rachaduras = regras.comecaCansado ? 3 : 0;
        if (cansado) { carimbo = CARIMBO_CANSA; proximaRecupera = agora + (long) (regras.recuperaCadaS * 1000); }
    }

    public double valor() { return valor; }
    public double max() { return r.max; }
    public boolean cansado() { return cansado; }
    public int rachaduras() { return rachaduras; }
    public String carimbo() { return carimbo; }
    /**
     * Read-and-clear flag. It starts true, so the first poll always reports a change.
     */
    public boolean consumirMudanca() { boolean q = mudou; mudou = false; return q; }

    public void tick(long agora, long dtMs) {
        if (cansado) return;
        // Decay is per second, scaled by elapsed milliseconds: 0.6 per second over 500 ms removes
        // 0.3.
        baixar(r.decaiPorS * dtMs / 1000.0, agora);
    }

    public void golpe(String mov, long agora) {
        if (cansado) return;
        double dano;
        // A null move is matched as the empty string, so it costs porGolpe like any unlisted move.
        switch (mov == null ? "" : mov) {
            case "FORTE": case "STRIKE": case "CONTRA": case "AGARRAO": dano = r.porForte; break;
            case "FINALIZACAO": dano = r.porFinalizacao; break;
            case "KI": dano = r.porKi; break;
            default: dano = r.porGolpe;
        }
        baixar(dano, agora);
    }

    public void defesaPerfeita(long agora) { if (!cansado) baixar(r.porDefesa, agora); }
    public void quebra(long agora) { if (!cansado) baixar(r.porQuebra, agora); }
    public void golpeDele(long agora) { if (!cansado) baixar(r.porGolpeDele, agora); }

    private void baixar(double quanto, long agora) {
        if (quanto <= 0) return;
        double antes = valor;
        valor = Math.max(0, valor - quanto);
        // Crack levels follow quarters of max: with max 100, a value of 60 gives level 1 and 20
        // gives level 3.
        int nivel = valor <= r.max * 0.25 ? 3 : valor <= r.max * 0.50 ? 2 : valor <= r.max * 0.75 ? 1 : 0;
        if (nivel != rachaduras) { rachaduras = nivel; mudou = true; }
        // Crossing a whole number also marks a change, so small decay steps only report when the
        // integer part moves.
        if (Math.floor(antes) != Math.floor(valor)) mudou = true;
        // Reaching zero enters the tired state once and schedules the first recovery request.
        if (valor <= 0 && !cansado) {
            cansado = true;
            carimbo = CARIMBO_CANSA;
            proximaRecupera = agora + (long) (r.recuperaCadaS * 1000);
            mudou = true;
        }
    }

    /**
     * Returns true at most once per scheduled time. The deadline moves to Long.MAX_VALUE until
     * recuperaTerminou sets a new one.
     */
    public boolean pedeRecupera(long agora) {
        if (!cansado || agora < proximaRecupera) return false;
        proximaRecupera = Long.MAX_VALUE;
        return true;
    }

    public void recuperaTerminou(boolean soldados, long agora) {
        if (!cansado) return;
        // If soldiers are still present, another attempt is scheduled recuperaCadaS later.
        // Otherwise the gauge refills to recuperaPara and the cracks are recomputed: 40 of 100
        // gives level 2.
        if (soldados) {
            proximaRecupera = agora + (long) (r.recuperaCadaS * 1000);
            mudou = true;
            return;
        }
        cansado = false;
        valor = r.recuperaPara;
        rachaduras = valor <= r.max * 0.25 ? 3 : valor <= r.max * 0.50 ? 2 : valor <= r.max * 0.75 ? 1 : 0;
        carimbo = CARIMBO_VOLTA;
        mudou = true;
    }

    /**
     * Multiplier for what is received: 0.60 by default while shining, 1.35 while tired.
     */
    public double recebido() { return cansado ? r.recebidoCansado : r.recebidoBrilhando; }
    public boolean lento() { return cansado && r.lentidaoCansado; }
}
