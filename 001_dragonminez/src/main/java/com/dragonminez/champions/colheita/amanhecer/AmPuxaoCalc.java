package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cálculos puros do puxão: as fendas que o show abre num bloco (onde nascem, quando abrem, puxam
 * e fecham, para onde levam) lidas do JSON do bloco, e as funções de forma que os desenhos usam.
 *
 * <p>Estático, sem Minecraft.
 */
public final class AmPuxaoCalc {

    private AmPuxaoCalc() {
    }

    /** Quantas fendas inválidas foram descartadas na leitura dos shows. */
    public static volatile int DESCARTADAS = 0;
    /** O motivo da última descartada. */
    public static volatile String ULTIMO_ERRO = "";

    public static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Suaviza u em [0,1] (smoothstep), preso nas pontas. */
    public static double ease(double u) {
        double x = clamp(u, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Uma fenda do bloco: id, a âncora onde nasce (e o deslocamento x/z dela), os instantes (s no
     * bloco) nasce ≤ abre ≤ puxa ≤ t ≤ fecha, a forma e a entrada, o destino, quanto antes de t a
     * puxada começa ({@code dentro}), a semente e as contagens de visíveis.
     */
    public static final class Fenda {
        public final String id;
        public final String posAnc;
        public final double x, z;
        public final double nasce, abre, puxa, t, fecha;
        public final String forma;
        public final String entrada;
        public final String destino;
        public final double dentro;
        public final long semente;
        public final int visiveis, visiveisSaida;
        public final JsonElement chuva;
        public final JsonObject cru;

        Fenda(JsonObject o) {
            this.cru = o;
            this.id = str(o, "id", "");
            this.posAnc = str(o, "posAnc", str(o, "anc", "o"));
            this.x = num(o, "x", 0.0);
            this.z = num(o, "z", 0.0);
            this.t = num(o, "t", Double.NaN);
            this.nasce = num(o, "nasce", t - 4.0);
            this.abre = num(o, "abre", nasce + 0.5);
            this.puxa = num(o, "puxa", abre);
            this.fecha = num(o, "fecha", t + 3.0);
            this.forma = str(o, "forma", "fenda");
            this.entrada = o.has("entrada") && o.get("entrada").isJsonPrimitive()
                    && o.get("entrada").getAsJsonPrimitive().isBoolean()
                    ? (o.get("entrada").getAsBoolean() ? "fenda" : "false")
                    : str(o, "entrada", "fenda");
            this.destino = o.has("destino") && o.get("destino").isJsonPrimitive() ? o.get("destino").getAsString() : null;
            this.dentro = Math.max(0.0, num(o, "dentro", 0.6));
            this.semente = (long) num(o, "semente", Math.abs((long) this.id.hashCode()));
            this.visiveis = (int) num(o, "visiveis", -1);
            this.visiveisSaida = (int) num(o, "visiveisSaida", -1);
            this.chuva = o.has("chuva") && !o.get("chuva").isJsonNull() ? o.get("chuva") : null;
        }

        /** A entrada está desligada ("entrada": false). */
        public boolean entradaFalse() {
            return "false".equals(entrada);
        }

        /** A fenda puxa alguém (tem destino ou uma puxada antes de t). */
        public boolean temPuxao() {
            return destino != null || dentro > 0;
        }

        /** Viva no instante t do bloco. */
        public boolean viva(double tb) {
            return tb >= nasce && tb < fecha;
        }

        /** Lê as fendas do array do bloco; as inválidas são descartadas e contadas. */
        public static Fenda[] lerTodas(JsonArray arr) {
            if (arr == null) return new Fenda[0];
            List<Fenda> out = new ArrayList<>();
            for (JsonElement e : arr) {
                try {
                    if (!e.isJsonObject()) throw new IllegalArgumentException("não é objeto");
                    Fenda f = new Fenda(e.getAsJsonObject());
                    if (Double.isNaN(f.t)) throw new IllegalArgumentException(f.id + ": sem t");
                    if (!(f.nasce <= f.abre && f.abre <= f.t && f.t <= f.fecha)) {
                        throw new IllegalArgumentException(f.id + ": épocas fora de ordem");
                    }
                    out.add(f);
                } catch (RuntimeException ex) {
                    DESCARTADAS++;
                    ULTIMO_ERRO = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                }
            }
            return out.toArray(new Fenda[0]);
        }
    }

    static String str(JsonObject o, String k, String d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    static double num(JsonObject o, String k, double d) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()
                    ? o.get(k).getAsDouble() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }
}
