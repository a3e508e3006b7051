/*
 * Tuning values for Sono, with defaults in the field initialisers. ler starts from those defaults
 * and replaces each field that the JSON object holds as a readable primitive. sanear then clamps
 * every number into its range, so a missing, malformed or out-of-range field costs only that
 * field. Fields ending in S are seconds, which Sono multiplies by 1000, except embaloPorS, a rate
 * per second.
 */
package com.dragonminez.champions.lutascomuns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SonoRegras {

    /**
     * Embalo gained per second while Sono's silence and emRota conditions hold; clamped to 0..0.2.
     */
    public double embaloPorS = 0.006;

    public double pertoBlocos = 10.0;

    public double silencioS = 3.0;

    public double ruidoForte = 0.07;
    public double ruidoKi = 0.05;
    public double ruidoStrike = 0.08;
    public double ruidoFinalizacao = 0.15;
    public double ruidoAgarrao = 0.10;

    /**
     * Light hits per attacker that a burst must exceed within rajadaJanelaS; 0 turns bursts off.
     */
    public int rajadaGolpes = 6;
    public double rajadaJanelaS = 2.0;

    public double rajadaRuido = 0.04;

    /**
     * A cerca at or below this wakes the sleeper.
     */
    public double acordaEm = 0.02;

    public double recomeco = 0.30;

    public double acordadoS = 4.0;

    public String golpeAcordar = "peteleco";

    /**
     * 0 means no limit, so Sono never reports ESTOUROU.
     */
    public int acordadasMax = 0;

    public boolean posturaDormir = true;

    /**
     * Minimum seconds between embalo payouts.
     */
    public double aplicarCadaS = 0.5;

    public static SonoRegras ler(JsonObject obj) {
        SonoRegras r = new SonoRegras();
        if (obj == null) return r;
        r.embaloPorS = numero(obj, "embaloPorS", r.embaloPorS);
        r.pertoBlocos = numero(obj, "pertoBlocos", r.pertoBlocos);
        r.silencioS = numero(obj, "silencioS", r.silencioS);
        r.ruidoForte = numero(obj, "ruidoForte", r.ruidoForte);
        r.ruidoKi = numero(obj, "ruidoKi", r.ruidoKi);
        r.ruidoStrike = numero(obj, "ruidoStrike", r.ruidoStrike);
        r.ruidoFinalizacao = numero(obj, "ruidoFinalizacao", r.ruidoFinalizacao);
        r.ruidoAgarrao = numero(obj, "ruidoAgarrao", r.ruidoAgarrao);
        // Rounded to the nearest whole count before clamping, so 6.4 becomes 6.
        r.rajadaGolpes = (int) Math.round(numero(obj, "rajadaGolpes", r.rajadaGolpes));
        r.rajadaJanelaS = numero(obj, "rajadaJanelaS", r.rajadaJanelaS);
        r.rajadaRuido = numero(obj, "rajadaRuido", r.rajadaRuido);
        r.acordaEm = numero(obj, "acordaEm", r.acordaEm);
        r.recomeco = numero(obj, "recomeco", r.recomeco);
        r.acordadoS = numero(obj, "acordadoS", r.acordadoS);
        JsonElement golpeAcordar = obj.get("golpeAcordar");
        if (golpeAcordar != null && golpeAcordar.isJsonPrimitive())
            r.golpeAcordar = golpeAcordar.getAsString();
        r.acordadasMax = (int) Math.round(numero(obj, "acordadasMax", r.acordadasMax));
        JsonElement postura = obj.get("posturaDormir");
        if (postura != null && postura.isJsonPrimitive()) {
            try { r.posturaDormir = postura.getAsBoolean(); } catch (RuntimeException ignorado) {}
        }
        r.aplicarCadaS = numero(obj, "aplicarCadaS", r.aplicarCadaS);
        r.sanear();
        return r;
    }

    void sanear() {
        SonoRegras pad = new SonoRegras();
        embaloPorS = lim(embaloPorS, 0.0, 0.2, pad.embaloPorS);
        pertoBlocos = lim(pertoBlocos, 1.0, 128.0, pad.pertoBlocos);
        silencioS = lim(silencioS, 0.0, 60.0, pad.silencioS);
        ruidoForte = lim(ruidoForte, 0.0, 1.0, pad.ruidoForte);
        ruidoKi = lim(ruidoKi, 0.0, 1.0, pad.ruidoKi);
        ruidoStrike = lim(ruidoStrike, 0.0, 1.0, pad.ruidoStrike);
        ruidoFinalizacao = lim(ruidoFinalizacao, 0.0, 1.0, pad.ruidoFinalizacao);
        ruidoAgarrao = lim(ruidoAgarrao, 0.0, 1.0, pad.ruidoAgarrao);
        rajadaGolpes = Math.max(0, Math.min(60, rajadaGolpes));
        rajadaJanelaS = lim(rajadaJanelaS, 0.2, 30.0, pad.rajadaJanelaS);
        rajadaRuido = lim(rajadaRuido, 0.0, 1.0, pad.rajadaRuido);
        acordaEm = lim(acordaEm, 0.0, 0.5, pad.acordaEm);
        // recomeco must sit at least 0.05 above acordaEm, so a wake never resets cerca inside the
        // wake threshold; with acordaEm 0.5 the floor and the fallback are both 0.55.
        recomeco = lim(recomeco, acordaEm + 0.05, 0.9, Math.max(pad.recomeco, acordaEm + 0.05));
        acordadoS = lim(acordadoS, 0.0, 60.0, pad.acordadoS);
        acordadasMax = Math.max(0, Math.min(99, acordadasMax));
        aplicarCadaS = lim(aplicarCadaS, 0.1, 5.0, pad.aplicarCadaS);
        if (golpeAcordar == null) golpeAcordar = "";
    }

    private static double lim(double valor, double min, double max, double padrao) {
        // NaN or infinity falls back to the default instead of being clamped to an end of the
        // range.
        if (Double.isNaN(valor) || Double.isInfinite(valor)) return padrao;
        return Math.max(min, Math.min(max, valor));
    }

    private static double numero(JsonObject obj, String campo, double padrao) {
        JsonElement el = obj.get(campo);
        // A primitive that does not parse as a number, such as a word string, also keeps padrao.
        if (el == null || !el.isJsonPrimitive()) return padrao;
        try {
            return el.getAsDouble();
        } catch (RuntimeException naoENumero) {
            return padrao;
        }
    }
}
