/*
 * Heat fatigue intensity climbs linearly from 0 to 1 while tick runs, and eating pushes it back
 * down. tick also reports periodic pulses. lentidao and exaustao turn the current intensity into a
 * slowness level and an exhaustion amount.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.google.gson.JsonObject;

/** Fadiga de calor/peso: a intensidade sobe com o tempo e comer alivia. */
public final class CalorEPeso {

    public static final String REGRA = "calor_e_peso";

    public static final class Regras {
        public double subirS = 90.0;
        public double lento1 = 0.35;
        public double lento2 = 0.70;
        public double exaustaoPorS = 0.6;
        public double comerAlivia = 0.35;
        public double pulsoCadaS = 6.0;

        public static Regras ler(JsonObject cfg) {
            Regras r = new Regras();
            if (cfg == null) return r;
            r.subirS = RofLutas.faixa(RofLutas.d(cfg, "subirS", r.subirS), 5, 1800);
            r.lento1 = RofLutas.faixa(RofLutas.d(cfg, "lento1", r.lento1), 0, 1);
            // lento2 is read after lento1, so its lower limit is the already-read lento1.
            r.lento2 = RofLutas.faixa(RofLutas.d(cfg, "lento2", r.lento2), r.lento1, 1);
            r.exaustaoPorS = RofLutas.faixa(RofLutas.d(cfg, "exaustaoPorS", r.exaustaoPorS), 0, 10);
            r.comerAlivia = RofLutas.faixa(RofLutas.d(cfg, "comerAlivia", r.comerAlivia), 0, 1);
            r.pulsoCadaS = RofLutas.faixa(RofLutas.d(cfg, "pulsoCadaS", r.pulsoCadaS), 1, 60);
            return r;
        }
    }

    public final Regras r;
    private double intensidade;
    private long proximoPulso = Long.MIN_VALUE;

    public CalorEPeso(Regras regras) { this.r = regras; }

    public double intensidade() { return intensidade; }

    public boolean tick(long agora, long dtMs) {
        // Full intensity takes subirS seconds: with 90 s, a 50 ms tick adds about 0.00056.
        intensidade = Math.min(1.0, intensidade + dtMs / (r.subirS * 1000.0));
        // The first tick only schedules the first pulse, pulsoCadaS seconds ahead.
        if (proximoPulso == Long.MIN_VALUE) proximoPulso = agora + (long) (r.pulsoCadaS * 1000);
        if (agora >= proximoPulso) {
            proximoPulso = agora + (long) (r.pulsoCadaS * 1000);
            // A pulse is reported only when intensity exceeds 0.05. Otherwise the pulse passes
            // silently and the next one is still scheduled.
            return intensidade > 0.05;
        }
        return false;
    }

    public void comeu() { intensidade = Math.max(0, intensidade - r.comerAlivia); }

    public int lentidao() {
        // With the defaults, 0.35 up to just below 0.70 is level 1, and 0.70 or more is level 2.
        return intensidade >= r.lento2 ? 2 : intensidade >= r.lento1 ? 1 : 0;
    }

    /**
     * For example, intensity 0.5 over 1000 ms at 0.6 per second gives 0.3.
     */
    public float exaustao(long dtMs) { return (float) (r.exaustaoPorS * intensidade * dtMs / 1000.0); }
}
