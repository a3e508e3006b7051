package com.dragonminez.champions.bosses.vigilia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * O que a Vigília manda aos clientes para desenhar os efeitos: listas de números e o farol e a
 * órbita em JSON, nos dois sentidos. Sem o objeto (null), o cliente fica com os valores padrão.
 */
public final class VigiliaFx {

    private VigiliaFx() {}

    /** Os números na ordem dada. */
    public static JsonArray lista(double... v) {
        JsonArray a = new JsonArray();
        if (v != null) for (double d : v) a.add(d);
        return a;
    }

    /** Os inteiros na ordem dada. */
    public static JsonArray lista(int[] v) {
        JsonArray a = new JsonArray();
        if (v != null) for (int i : v) a.add(i);
        return a;
    }

    // ---------- farol ----------

    public static JsonObject farol(VigiliaOlhar.Farol f) {
        JsonObject o = new JsonObject();
        if (f == null) return o;
        o.addProperty("ax", f.ax);
        o.addProperty("az", f.az);
        o.addProperty("oz", f.oz);
        o.addProperty("tx", f.tx);
        o.addProperty("tz", f.tz);
        o.addProperty("r0", f.r0);
        o.addProperty("r1", f.r1);
        o.addProperty("tr", f.tr);
        o.add("ritmo", lista(f.ritmo));
        o.add("raio", lista(f.raio));
        o.addProperty("raioOlho", f.raioOlho);
        o.addProperty("alturaMancha", f.alturaMancha);
        o.addProperty("tTroca", f.tTroca);
        o.addProperty("tau0", f.tau0);
        o.addProperty("ritmoAgora", f.ritmoAgora);
        return o;
    }

    /** O farol lido do JSON; chave ausente fica com o padrão, e null dá o farol padrão. */
    public static VigiliaOlhar.Farol farol(JsonObject o) {
        VigiliaOlhar.Farol f = new VigiliaOlhar.Farol();
        if (o == null) return f;
        f.ax = d(o, "ax", f.ax);
        f.az = d(o, "az", f.az);
        f.oz = d(o, "oz", f.oz);
        f.tx = d(o, "tx", f.tx);
        f.tz = d(o, "tz", f.tz);
        f.r0 = d(o, "r0", f.r0);
        f.r1 = d(o, "r1", f.r1);
        f.tr = d(o, "tr", f.tr);
        f.ritmo = ds(o, "ritmo", f.ritmo);
        f.raio = ds(o, "raio", f.raio);
        f.raioOlho = d(o, "raioOlho", f.raioOlho);
        f.alturaMancha = d(o, "alturaMancha", f.alturaMancha);
        f.tTroca = d(o, "tTroca", f.tTroca);
        f.tau0 = d(o, "tau0", f.tau0);
        f.ritmoAgora = d(o, "ritmoAgora", f.ritmoAgora);
        return f;
    }

    // ---------- órbita ----------

    public static JsonObject orbita(VigiliaOlhar.Orbita r) {
        JsonObject o = new JsonObject();
        if (r == null) return o;
        o.addProperty("raio0", r.raio0);
        o.addProperty("raio1", r.raio1);
        o.addProperty("alt0", r.alt0);
        o.addProperty("alt1", r.alt1);
        o.addProperty("vel0", r.vel0);
        o.addProperty("vel1", r.vel1);
        o.addProperty("sombra0", r.sombra0);
        o.addProperty("sombra1", r.sombra1);
        return o;
    }

    /** A órbita lida do JSON; chave ausente fica com o padrão, e null dá a órbita padrão. */
    public static VigiliaOlhar.Orbita orbita(JsonObject o) {
        VigiliaOlhar.Orbita r = new VigiliaOlhar.Orbita();
        if (o == null) return r;
        r.raio0 = d(o, "raio0", r.raio0);
        r.raio1 = d(o, "raio1", r.raio1);
        r.alt0 = d(o, "alt0", r.alt0);
        r.alt1 = d(o, "alt1", r.alt1);
        r.vel0 = d(o, "vel0", r.vel0);
        r.vel1 = d(o, "vel1", r.vel1);
        r.sombra0 = d(o, "sombra0", r.sombra0);
        r.sombra1 = d(o, "sombra1", r.sombra1);
        return r;
    }

    private static double d(JsonObject o, String k, double padrao) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : padrao;
    }

    private static double[] ds(JsonObject o, String k, double[] padrao) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return padrao;
        JsonArray a = e.getAsJsonArray();
        double[] r = new double[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsDouble();
        return r;
    }
}
